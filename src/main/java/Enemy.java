/**
 * One object on the map, linked into LevelManager's list through next and prev and ordered there
 * by order. Its Level type supplies the image, kind and hit regions. pos is the bottom-left point,
 * since drawing and hit testing subtract the image height to get the top. update ages timed
 * objects and moves slowed ones, and hitTest records where a point struck.
 */
public class Enemy
{
  public int frame;
  public Level type;
  public Point pos;
  public int order;
  public boolean dead;
  public int timer;
  public Enemy next;
  public Enemy prev;
  public boolean slowed;
  private Point offset;

  public Enemy(int delay, int x, int y, Level type)
  {
    this.type = type;
    this.pos = new Point(x, y);
    this.order = delay;
    this.next = null;
    this.prev = null;
    this.dead = false;
    this.offset = new Point(0, 0);
    // A timer of -1 means no countdown; spawnPickup sets 10000 for pickups.
    this.timer = -1;
    this.slowed = false;
    this.frame = 0;
  }

  // Slowed enemies drift left; others count down their timer and die when it runs out.
  public boolean update(int elapsed)
  {
    int distance;

    if (!this.slowed)
    {
      if (-1 != this.timer)
      {
        this.timer -= elapsed;
        if (this.timer <= 0) {
          this.dead = true;
        }
      }
    }
    else if (0 != this.pos.x)
    {
      distance = Fixed.toInt(Fixed.mul(6553L, Fixed.toFixed(elapsed)));
      this.pos.x -= distance;
      if (this.pos.x < 0) {
        // pos.x is clamped at 0, and once there the object stops moving.
        this.pos.x = 0;
      }
    }
    // Always false here, so LevelManager.update never re-sorts this class.
    return false;
  }

  public void takeDamage(int damage)
  {
  }

  public int hitTest(Point point)
  {
    int result = -1;
    if (!this.dead)
    {
      result = -1;
      for (int n = 0;n < this.type.count; n++)
      {
        Rect region = new Rect(this.type.regions[n]);
        region.offset(this.pos.x, this.pos.y - this.type.background.getHeight2());
        if (region.contains(point))
        {
          // offset keeps the hit relative to the top-left: pos (50, 100) with image height 20 and
          // point (55, 85) gives (5, 5).
          this.offset.x = (point.x - this.pos.x);
          this.offset.y = (point.y - (this.pos.y - this.type.background.getHeight2()));
          result = 1;
          break;
        }
      }
    }
    return result;
  }

  public Enemy getNext()
  {
    return this.next;
  }

  public int getKind()
  {
    return this.type.kind;
  }

  public void draw(GameCanvas canvas, Point origin)
  {
    Point p = new Point(origin.x + this.pos.x, origin.y + this.pos.y - this.type.background.getHeight2());
    
    switch (this.type.kind) {
      case 2:
        Bitmap b = this.type.background;
        canvas.drawSprite(b, p);
        // Pickups centre the player image: a background 16 wide and a player 10 wide give a shift
        // of 3.
        int pW = (b.getWidth2() - this.type.player.getWidth2()) / 2;
        int pH = (b.getHeight2() - this.type.player.getHeight2()) / 2;
        canvas.drawSprite(this.type.player, p.translate(pW, pH));
        break;
      case 4:
        canvas.drawClippedSprite(this.type.background, new Rect(p.x - 2, p.y + 3, 5, 5), new Point(this.frame * 5, 0));
        break;
      default:
        canvas.drawSprite(this.type.background, p);
    }
  }
}
