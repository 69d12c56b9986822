/**
 * The path of a resource in the jar, such as a sound that MidiPlayer plays.
 */
public class ResourcePath
{
  private String path;

  public ResourcePath(String path)
  {
    this.path = path;
  }

  public String getPath()
  {
    return this.path;
  }
}
