/**
 * The pictures of Level2Data.txt: the top and bottom half of the map, then the scenery.
 */
public class Level2Loader extends AssetLoader
{
  public Level2Loader()
  {
    super(new String[] { "/res/level2top.png", "/res/level2bottom.png", "/res/level2crate.png", "/res/level2car.png" },
          new String[0]);
  }
}
