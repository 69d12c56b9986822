/**
 * The three pictures of the start-up screens.
 */
public class MenuScreen extends AssetLoader
{
  public MenuScreen()
  {
    super(new String[] { "/res/screen1.png", "/res/screen2.png", "/res/screen3.png" }, new String[0]);
  }
}
