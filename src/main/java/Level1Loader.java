/**
 * The pictures of Level1Data.txt: the top and bottom half of the map, then the scenery.
 */
public class Level1Loader extends AssetLoader
{
  public Level1Loader()
  {
    super(new String[] { "/res/level1top.png", "/res/level1bottom.png", "/res/level1crate.png", "/res/level1car.png" },
          new String[0]);
  }
}
