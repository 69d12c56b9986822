/**
 * Level of kind 1 with 200 health, fresh center and size points, and null flash and icon.
 */
public class Base extends Level
{
  public long timeLeft;
  public int health;
  public Bitmap flash;
  public Bitmap icon;
  public Point center;
  public Point size;

  public Base()
  {
    this.kind = 1;
    this.flash = null;
    this.icon = null;
    this.health = 200;
    this.center = new Point();
    this.size = new Point();
  }
}
