import javax.microedition.lcdui.Font;

/**
 * Text in a MIDP Font, and digits from a strip of equally wide glyphs.
 */
public class BitmapFont
  implements TextRenderer
{
  private String glyphs;
  private int glyphWidth;
  private Bitmap strip;

  // glyphWidth is the width of one glyph in the strip, in decimal digits.
  public BitmapFont(String glyphs, String glyphWidth, Bitmap strip)
  {
    this.glyphs = glyphs;
    this.glyphWidth = Integer.parseInt(glyphWidth);
    this.strip = strip;
  }

  public int textWidth(String text)
  {
    return Menu.plainFont.stringWidth(text);
  }

  public int drawText(GameCanvas canvas, String text, int x, int y, Font font, int color, int backColor)
  {
    canvas.drawTextLeft(text, x, y, font, color, backColor);
    return font.stringWidth(text);
  }

  public int drawTextShadow(GameCanvas canvas, String text, int x, int y, Font font, int color, int backColor)
  {
    canvas.drawTextCentered(text, x, y, font, color, backColor);
    return font.stringWidth(text);
  }

  public int getLineCount()
  {
    return 1;
  }

  public int getLineHeight()
  {
    return Menu.plainFont.getHeight();
  }

  /**
   * Draws glyphs from the strip with y at their bottom: align 0 starts at x, align 1 ends at x.
   * Characters that are not glyphs are skipped.
   */
  public int drawText(GameCanvas canvas, String text, int x, int y, int align)
  {
    int width = text.length() * this.glyphWidth;
    if (align == 1) {
      x -= width;
    }
    int height = this.strip.getHeight2();
    for (int i = 0; i < text.length(); i++)
    {
      int glyph = this.glyphs.indexOf(text.charAt(i));
      if (glyph >= 0) {
        canvas.drawClippedSprite(this.strip, new Rect(x + i * this.glyphWidth, y - height, this.glyphWidth, height), new Point(glyph * this.glyphWidth, 0));
      }
    }
    return width;
  }
}
