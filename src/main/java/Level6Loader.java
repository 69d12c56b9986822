/**
 * The pictures of Level6Data.txt: the top and bottom half of the map, then the scenery.
 */
public class Level6Loader extends AssetLoader
{
  public Level6Loader()
  {
    super(new String[] { "/res/level6top.png", "/res/level6bottom.png", "/res/level6crate.png", "/res/level6car.png" },
          new String[0]);
  }
}
