/**
 * The pictures of Level8Data.txt: the top and bottom half of the map, then the scenery.
 */
public class Level8Loader extends AssetLoader
{
  public Level8Loader()
  {
    super(new String[] { "/res/level8top.png", "/res/level8bottom.png", "/res/level8crate.png", "/res/level8car.png" },
          new String[0]);
  }
}
