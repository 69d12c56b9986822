/**
 * The pictures of Level7Data.txt: the top and bottom half of the map, then the scenery.
 */
public class Level7Loader extends AssetLoader
{
  public Level7Loader()
  {
    super(new String[] { "/res/level7top.png", "/res/level7bottom.png", "/res/level7crate.png", "/res/level7car.png" },
          new String[0]);
  }
}
