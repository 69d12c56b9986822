/**
 * An enemy that walks in along its waypoints (x, y pairs in map coordinates), then aims and shoots
 * at the player until it is killed. Its Base holds a strip of eight poses: 0 and 1 walking right,
 * 2 and 3 walking left, 4 aiming, 5 hit, 6 shooting, 7 down. Its order follows its y, so that
 * the enemies nearer the bottom are drawn over the others.
 */
public class CarSprite extends Enemy
{
  // 16.16 pixels per ms: 0.024 px, 24 px a second.
  private static final long SPEED = 1573L;
  // The markers' columns by row (above, on, below the screen) and column (left, on, right).
  private static final int[] SIDES = { 7, 0, 1, 6, 8, 2, 5, 4, 3 };

  public int exitSide;
  public Point exitPoint;
  private Base base;
  private short[] waypoints;
  private int nextPoint;
  private long fixedX;
  private long fixedY;
  private int startOrder;
  private int startY;
  private int state;
  private int stateTime;
  private int walkTime;
  private boolean facingLeft;
  private int health;
  private int landed;

  public CarSprite(int order, int x, int y, short[] waypoints, Base base)
  {
    super(order, x, y, base);
    this.base = base;
    this.waypoints = waypoints;
    this.nextPoint = 0;
    this.fixedX = Fixed.toFixed(x);
    this.fixedY = Fixed.toFixed(y);
    this.startOrder = order;
    this.startY = y;
    this.state = 0;
    this.health = base.health;
    this.landed = 0;
    this.exitSide = 8;
    this.exitPoint = new Point();
  }

  /**
   * 0 walking, 2 aiming, 3 shooting, 4 hit, 5 down.
   */
  public int getState()
  {
    return this.state;
  }

  // The shots landed on the player since the last call.
  public int consumeHits()
  {
    int shots = this.landed;
    this.landed = 0;
    return shots;
  }

  // Time spent aiming before each shot: timeLeft tenths of a second.
  private int aimTime()
  {
    return Fixed.toInt(Fixed.mul(this.base.timeLeft, Fixed.toFixed(100)));
  }

  private int getPose()
  {
    switch (this.state)
    {
      case 0:
        return (this.facingLeft ? 2 : 0) + (this.walkTime / 200) % 2;
      case 2:
        return 4;
      case 3:
        return 6;
      case 4:
        return 5;
      default:
        return 7;
    }
  }

  // Walks, aims, shoots and falls; true only if the order changed.
  public boolean update(int elapsed)
  {
    this.stateTime -= elapsed;
    switch (this.state)
    {
      case 0:
        walk(elapsed);
        break;
      case 2:
        if (this.stateTime <= 0)
        {
          this.state = 3;
          this.stateTime = 300;
          this.landed++;
        }
        break;
      case 3:
        if (this.stateTime <= 0)
        {
          this.state = 2;
          this.stateTime = aimTime();
        }
        break;
      case 4:
        if (this.stateTime <= 0)
        {
          this.state = 5;
          this.dead = true;
        }
        break;
      default:
        break;
    }
    int newOrder = this.startOrder - (this.pos.y - this.startY);
    if (newOrder == this.order) {
      return false;
    }
    this.order = newOrder;
    return true;
  }

  private void walk(int elapsed)
  {
    this.walkTime += elapsed;
    if (this.nextPoint + 1 >= this.waypoints.length)
    {
      this.state = 2;
      this.stateTime = aimTime();
      return;
    }
    long dx = Fixed.toFixed(this.waypoints[this.nextPoint]) - this.fixedX;
    long dy = Fixed.toFixed(this.waypoints[this.nextPoint + 1]) - this.fixedY;
    long distance = Fixed.sqrt(Fixed.mul(dx, dx) + Fixed.mul(dy, dy));
    long move = Fixed.mul(SPEED, Fixed.toFixed(elapsed));
    if (dx != 0) {
      this.facingLeft = dx < 0;
    }
    if (move >= distance)
    {
      this.fixedX += dx;
      this.fixedY += dy;
      this.nextPoint += 2;
    }
    else
    {
      this.fixedX += Fixed.div(Fixed.mul(dx, move), distance);
      this.fixedY += Fixed.div(Fixed.mul(dy, move), distance);
    }
    this.pos.setPosition(Fixed.toInt(this.fixedX), Fixed.toInt(this.fixedY));
  }

  // The damage comes off its health; at zero it shows the hit pose, then goes down.
  public void takeDamage(int damage)
  {
    if (this.state < 4)
    {
      this.health -= damage;
      if (this.health <= 0)
      {
        this.state = 4;
        this.stateTime = 500;
      }
    }
  }

  /**
   * -1 for a miss or once its health is gone, else how far the point is from the perfect hit, 0 to
   * 100: the larger of the two distances from center, as a share of size.
   */
  public int hitTest(Point point)
  {
    Rect region = new Rect(this.base.regions[getPose()]);
    int top = this.pos.y - this.type.background.getHeight2();
    region.offset(this.pos.x, top);
    if (this.health <= 0 || !region.contains(point)) {
      return -1;
    }
    int dx = Math.abs(point.x - (this.pos.x + this.base.center.x)) * 100 / this.base.size.x;
    int dy = Math.abs(point.y - (top + this.base.center.y)) * 100 / this.base.size.y;
    return Math.min(100, Math.max(dx, dy));
  }

  // Draws the pose, the muzzle flash while shooting, and sets the marker for when it is off screen.
  public void draw(GameCanvas canvas, Point origin)
  {
    Bitmap strip = this.type.background;
    int width = strip.getWidth2() / 8;
    int height = strip.getHeight2();
    int pose = getPose();
    Point p = new Point(origin.x + this.pos.x, origin.y + this.pos.y - height);
    canvas.drawClippedSprite(strip, new Rect(p, width, height), new Point(pose * width, 0));
    if (this.state == 3)
    {
      Bitmap flash = this.base.flash;
      Point muzzle = this.base.points[pose];
      canvas.drawSprite(flash, new Point(p.x + muzzle.x - flash.getWidth2() / 2, p.y + muzzle.y - flash.getHeight2() / 2));
    }
    int x = p.x + width / 2;
    int y = p.y + height / 2;
    int column = (x < 0) ? 0 : ((x >= canvas.getWidth()) ? 2 : 1);
    int row = (y < 19) ? 0 : ((y >= canvas.getHeight()) ? 2 : 1);
    this.exitSide = SIDES[row * 3 + column];
    this.exitPoint = new Point(Math.max(6, Math.min(x, canvas.getWidth() - 6)), Math.max(25, Math.min(y, canvas.getHeight() - 6)));
  }
}
