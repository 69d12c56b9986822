/**
 * A list of pictures that LoadRunner loads one at a time, and the strings that go with them. The
 * Bitmap holders exist from construction, so they can be handed out before they are loaded.
 */
public abstract class AssetLoader
{
  private String[] paths;
  private Bitmap[] entries;
  private String[] strings;
  private int loaded;

  protected AssetLoader(String[] paths, String[] strings)
  {
    this.paths = paths;
    this.strings = strings;
    this.entries = new Bitmap[paths.length];
    for (int i = 0; i < paths.length; i++) {
      this.entries[i] = new Bitmap();
    }
    this.loaded = 0;
  }

  // Percent of the pictures loaded; a list without pictures is complete.
  public int getProgress()
  {
    if (this.paths.length == 0) {
      return 100;
    }
    return this.loaded * 100 / this.paths.length;
  }

  /**
   * Loads the next picture and returns Bitmap.load's code: 0, or 5 when it is missing.
   */
  public int loadNext(String baseUrl)
  {
    return this.entries[this.loaded].load(this.paths[this.loaded++], baseUrl);
  }

  public Bitmap getEntry(int index)
  {
    return this.entries[index];
  }

  public String getString(int index)
  {
    return this.strings[index];
  }

  // Releases the pictures, so a later load starts over.
  public void reset()
  {
    for (int i = 0; i < this.entries.length; i++) {
      this.entries[i].release();
    }
    this.loaded = 0;
  }
}
