/**
 * The pictures of Level5Data.txt: the top and bottom half of the map, then the scenery.
 */
public class Level5Loader extends AssetLoader
{
  public Level5Loader()
  {
    super(new String[] { "/res/level5top.png", "/res/level5bottom.png", "/res/level5crate.png", "/res/level5car.png" },
          new String[0]);
  }
}
