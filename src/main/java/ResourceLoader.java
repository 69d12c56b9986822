/**
 * The first load: the logo, the digit strip and the strings of the start-up screens. Strings 0 and
 * 1 build the BitmapFont: its glyphs and the width of one glyph in the strip.
 */
public class ResourceLoader extends AssetLoader
{
  public ResourceLoader()
  {
    super(new String[] { "/res/logo.png", "/res/digits.png" },
          new String[] { "0123456789-", "6", "正在载入...", "提示", "请按任意键继续." });
  }
}
