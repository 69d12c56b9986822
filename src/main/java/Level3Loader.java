/**
 * The pictures of Level3Data.txt: the top and bottom half of the map, then the scenery.
 */
public class Level3Loader extends AssetLoader
{
  public Level3Loader()
  {
    super(new String[] { "/res/level3top.png", "/res/level3bottom.png", "/res/level3crate.png", "/res/level3car.png" },
          new String[0]);
  }
}
