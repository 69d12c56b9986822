/**
 * Runs one AssetLoader at a time. The loading is done in steps by waitForLoad on the game loop's
 * thread, and the runner stays running until a waitForLoad has seen the load finish.
 */
public class LoadRunner
{
  public AssetLoader loader;
  private String baseUrl;
  private boolean running;

  public LoadRunner(String baseUrl)
  {
    this.baseUrl = baseUrl;
    this.loader = null;
    this.running = false;
  }

  // A null loader, a level that has no pictures, runs and ends at once.
  public void start(AssetLoader loader, long delay)
  {
    this.loader = loader;
    this.running = true;
  }

  public boolean isRunning()
  {
    return this.running;
  }

  /**
   * Loads pictures until the loader is complete or ms have passed. Returns 0, or 5 when a picture
   * was missing.
   */
  public int waitForLoad(long ms)
  {
    long end = System.currentTimeMillis() + ms;
    int result = 0;
    while ((this.loader != null) && (this.loader.getProgress() < 100) && (System.currentTimeMillis() < end)) {
      result = Math.max(result, this.loader.loadNext(this.baseUrl));
    }
    if ((this.loader == null) || (this.loader.getProgress() == 100)) {
      this.running = false;
    }
    return result;
  }

  public void cancel()
  {
    this.running = false;
  }
}
