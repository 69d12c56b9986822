/**
 * The pictures of Level4Data.txt: the top and bottom half of the map, then the scenery.
 */
public class Level4Loader extends AssetLoader
{
  public Level4Loader()
  {
    super(new String[] { "/res/level4top.png", "/res/level4bottom.png", "/res/level4crate.png", "/res/level4car.png" },
          new String[0]);
  }
}
