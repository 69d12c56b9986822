/**
 * Mutable integer x/y pair; setPosition changes it in place, while translate returns a new Point
 * and leaves this one unchanged.
 */
public class Point
{
  
  public int x;
  public int y;

  public Point()
  {
    this.x = 0;
    this.y = 0;

  }

  public Point(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public Point(Point point)
  {
    this.x = point.x;
    this.y = point.y;
  }

  public void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public Point translate(int dx, int dy)
  {
    return new Point(this.x + dx, this.y + dy);
  }
}
