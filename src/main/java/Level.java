/**
 * Holds one level's background, regions, points, player bitmap, count and kind; all start empty or
 * zero.
 */
public class Level
{

  public Bitmap background;
  public Rect[] regions;
  public Point[] points;
  public Bitmap player;
  public int count;
  public int kind;

  public Level()
  {
    this.kind = 0;
    this.background = null;
    this.regions = null;
    this.points = null;
    this.count = 0;
    this.player = null;
  }
}
