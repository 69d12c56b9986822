/**
 * The ending picture, shown after the last stage.
 */
public class ImageLoader extends AssetLoader
{
  public ImageLoader()
  {
    super(new String[] { "/res/ending.png" }, new String[0]);
  }
}
