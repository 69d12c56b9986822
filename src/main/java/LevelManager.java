/*
 * Runs one level of play on a single doubly linked list of Enemy objects. loadLevel resets the
 * level state, reads that level's text file and starts its loader through LoadRunner. buildLevel
 * then parses the text with readShort into object types, map objects, waypoint lists, wave slots
 * and pickup spots, so it needs the view and text that loadLevel set. addEnemy keeps the list
 * sorted by descending order; draw paints it head to tail over the scrolled map, and findHit tests
 * it tail to head. update advances every object, removes dead ones, counts kills and spawns cars
 * from the shuffled wave slots until isOver sees enemiesLeft reach 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class LevelManager
{
  public Assets assets;
  public MersenneRandom random;
  public Bitmap mapTop;
  public Bitmap mapBottom;
  public Level[] objectTypes;
  public Enemy firstEnemy;
  public Enemy lastEnemy;
  public boolean playerHit;
  public int tick;
  public int spawnsLeft;
  public int enemiesLeft;
  public int activeEnemies;
  /**
   * Each row holds delay, x and y for a pickup, passed to the Enemy constructor in that order.
   */
  public short[][] pickupSpots;
  public boolean pickupSpawned;
  public int spawnInterval;
  public int spawnTimer;
  /**
   * Jagged lists read from the level text; wave slot column 3 picks which list a car gets.
   */
  public short[][] waypoints;
  /**
   * Each row holds five values: the first three go to the CarSprite constructor, column 3 indexes
   * waypoints, and column 4 picks the base (0 to 2 a tower, other values the spare).
   */
  public short[][] waveSlots;
  /**
   * Twelve wave slot indexes, one per spawn, read from the last entry down as spawnsLeft counts
   * from 12 to 0.
   */
  private int[] spawnOrder;
  public int speedLevel;
  public AssetLoader view;
  private String levelText;
  private int level;

  public LevelManager(Assets a, MersenneRandom rng)
  {
    this.assets = a;
    this.random = rng;
    this.spawnInterval = 9000;
    // The first spawn comes after a third of the interval, 3000 of 9000.
    this.spawnTimer = this.spawnInterval / 3;
    this.speedLevel = 0;
    this.spawnOrder = new int[12];
  }

  /**
   * Drops the enemy list, pickup spots, view and spare base so the next level starts empty.
   */
  public void reset()
  {
    Enemy s = this.firstEnemy;
    while (null != s) 
    {
      s = s.next;
    }
    this.firstEnemy = null;
    this.lastEnemy = null;
    this.pickupSpots = null;
    if (null != this.view)
    {
      this.view.reset();
      this.view = null;
    }
    this.assets.spare = null;
  }
  private String readResource(String filename)
  {
    // Any exception while reading, including a missing resource that gives a null stream, makes
    // this return an empty string instead of throwing.
    InputStream in = getClass().getResourceAsStream(filename);
    ByteArrayOutputStream out = new ByteArrayOutputStream(64);
    byte[] buf = new byte[32];
    try
    {
      int counter;
      while ((counter = in.read(buf)) > 0)
        out.write(buf, 0, counter);

      in.close();
    }
    catch (Exception e)
    {
      return "";
    }
    return new String(out.toByteArray());
  }

  /**
   * Levels 0 to 7 pick a loader, and the data file number is one higher. Any other number leaves
   * view null.
   */
  public void loadLevel(LoadRunner cfg, int levelNumber)
  {
    this.enemiesLeft = 12;
    this.spawnsLeft = 12;
    // Each level's first spawn comes after a third of the interval, as the first level's does.
    this.spawnTimer = this.spawnInterval / 3;
    this.activeEnemies = 0;
    this.pickupSpawned = false;
    this.playerHit = false;
    this.tick = 0;
    this.pickupSpots = null;
    this.firstEnemy = null;
    this.lastEnemy = null;
    this.mapTop = null;
    this.mapBottom = null;
    if (null != this.view) {
      this.view.reset();
      this.view = null;
    }
    this.level = levelNumber;
    switch (this.level) 
    {
      case 0:
    	this.levelText = readResource("res/Level1Data.txt");
        this.view = new Level1Loader();
        break;
      case 1:
    	this.levelText = readResource("res/Level2Data.txt");
        this.view = new Level2Loader();
        break;
      case 2:
    	this.levelText = readResource("res/Level3Data.txt");
        this.view = new Level3Loader();
        break;
      case 3:
    	this.levelText = readResource("res/Level4Data.txt");
        this.view = new Level4Loader();
        break;
      case 4:
    	this.levelText = readResource("res/Level5Data.txt");
        this.view = new Level5Loader();
        break;
      case 5:
    	this.levelText = readResource("res/Level6Data.txt");
        this.view = new Level6Loader();
        break;
      case 6:
    	this.levelText = readResource("res/Level7Data.txt");
        this.view = new Level7Loader();
        break;
      case 7:
    	this.levelText = readResource("res/Level8Data.txt");
        this.view = new Level8Loader();
    }

    cfg.start(this.view, 0L);
  }

  // Reads the next space-separated number from the level text.
  public short readShort()
  {
    // Example: the text "12 3 4" returns 12 and leaves "3 4"; the final token has no trailing
    // space and is parsed whole.
    int i = this.levelText.indexOf(" ");
    short value;
    if (-1 != i) {
      value = Short.parseShort(this.levelText.substring(0, i));
      this.levelText = this.levelText.substring(i + 1);
    }
    else {
      value = 	Short.parseShort(this.levelText);
      this.levelText = this.levelText.substring(i + 1);
    }
    return value;
  }

  /**
   * Reads in this exact order: type count, then per type an image entry, a region count and x, y,
   * width, height per region. Then enemy count and type, delay, x, y each, the waypoint lists, the
   * wave slot count with 5 values each, and the pickup spot count with 3 values each.
   */
  public void buildLevel(boolean randomize)
  {
    if ((randomize) && (this.level == 7))
    {
      // The spare base for the last level mixes values: towerA's image, regions and points (the
      // same arrays, not copies), towerB's center, size and timeLeft, 1400 health, kind 3, and
      // pool entry 0 as its icon.
      this.assets.spare = new Base();
      this.assets.spare.background = this.assets.pool.getEntry(2);
      this.assets.spare.flash = this.assets.pool.getEntry(1);
      this.assets.spare.center.setPosition(10, 6);
      this.assets.spare.size.setPosition(8, 13);
      this.assets.spare.count = 1;
      this.assets.spare.regions = this.assets.towerA.regions;
      this.assets.spare.points = this.assets.towerA.points;
      this.assets.spare.timeLeft = 2621440L;
      this.assets.spare.health = 1400;
      this.assets.spare.kind = 3;
      this.assets.spare.icon = this.assets.pool.getEntry(0);
    }
    // The map halves are entries 0 and 1 of the loader, so view must have been set by loadLevel.
    this.mapTop = this.view.getEntry(0);
    this.mapBottom = this.view.getEntry(1);

    short t = readShort();
    this.objectTypes = new Level[t];
    int i = 0;
    while (i < t)
    {
      this.objectTypes[i] = new Level();
      short index = readShort();
      this.objectTypes[i].background = this.view.getEntry(index);
      this.objectTypes[i].count = readShort();
      // The region count read here sizes the array, and Enemy.hitTest later loops up to it.
      this.objectTypes[i].regions = new Rect[this.objectTypes[i].count];
      int j = 0;
      while (j < this.objectTypes[i].count)
      {
        short x = readShort();
        short y = readShort();
        short width = readShort();
        short height = readShort();
        this.objectTypes[i].regions[j] = new Rect(x, y, width, height);
        j++;
      }
      i++;
    }
    short count = readShort();
    i = 0;
    while (i < count)
    {
      short type = readShort();
      short delay = readShort();
      short x = readShort();
      short y = readShort();
      // The type number indexes objectTypes, so it must be below the type count read above; delay
      // becomes the list order.
      Enemy sprite = new Enemy(delay, x, y, this.objectTypes[type]);
      // The seventh enemy is moved and slowed, so update drifts it left.
      if ((randomize) && (this.level == 7) && (i == 6))
      {
        sprite.pos.setPosition(208, 196);
        sprite.slowed = true;
      }
      addEnemy(sprite);
      i++;
    }
    short n = readShort();
    this.waypoints = new short[n][];
    int _n = 0;
    while (_n < n)
    {
      short m = readShort();
      this.waypoints[_n] = new short[m];
      int j = 0;
      while (j < m)
      {
        this.waypoints[_n][j] = readShort();
        j++;
      }
      _n++;
    }
    short wave = readShort();
    if ((randomize) && (this.level == 7)) 
    {
      // The extra row at index wave is filled here, before the file rows. The loop below reads
      // only rows 0 to wave minus 1, so this row keeps these values, including base choice 3,
      // which selects the spare.
      this.waveSlots = new short[wave + 1][5];
      this.waveSlots[wave][0] = 25;
      this.waveSlots[wave][1] = 78;
      this.waveSlots[wave][2] = 187;
      this.waveSlots[wave][3] = 2;
      this.waveSlots[wave][4] = 3;
    }
    else  {
      this.waveSlots = new short[wave][5];
    }
    int ei = 0;
    while (ei < wave)
    {
      this.waveSlots[ei][0] = readShort();
      this.waveSlots[ei][1] = readShort();
      this.waveSlots[ei][2] = readShort();
      this.waveSlots[ei][3] = readShort();
      this.waveSlots[ei][4] = readShort();
      ei++;
    }
    int k = 0;
    while (k < 12)
    {
      // Fills slot indexes in rotation: with 5 wave slots the order is 0, 1, 2, 3, 4, 0, 1, 2, 3,
      // 4, 0, 1. The wave count must be at least 1, since k % 0 throws ArithmeticException.
      this.spawnOrder[k] = (k % wave);
      k++;
    }
    int q = 0;
    while (q < 12)
    {
      // Each position swaps with a random one of all 12, so the number of entries per slot stays
      // as filled above.
      int r = (int)this.random.nextInt(12L);
      int temp = this.spawnOrder[r];
      this.spawnOrder[r] = this.spawnOrder[q];
      this.spawnOrder[q] = temp;
      q++;
    }
    if ((randomize) && (this.level == 7)) 
    {
      // Index 0 is read by the twelfth and last spawn, so when randomizing the last level, the
      // final car uses the extra slot and the spare base.
      this.spawnOrder[0] = wave;
    }
    short p = readShort();
    this.pickupSpots = new short[p][3];
    int j = 0;
    while (j < p)
    {
      this.pickupSpots[j][0] = readShort();
      this.pickupSpots[j][1] = readShort();
      this.pickupSpots[j][2] = readShort();
      j++;
    }
    // Dropping the text lets it be collected; readShort cannot be used again until loadLevel reads
    // a new file.
    this.levelText = null;
  }

  public boolean isActive()
  {
    return this.view.getProgress() == 100;
  }

  public Enemy getFirstEnemy()
  {
    return this.firstEnemy;
  }

  // Inserts before the first enemy whose order is not greater, keeping the list sorted by descending order.
  public void addEnemy(Enemy enemy)
  {
    if (null != this.firstEnemy)
    {
      // Example: with orders 9, 5, 2, a new 5 goes before the old 5, giving 9, 5, 5, 2; a new 1
      // finds no order smaller or equal and is appended.
      int inserted = 0;
      for (Enemy s = this.firstEnemy; null != s; s = s.next)
      {
        if (s.order <= enemy.order)
        {
          if (null == s.prev)
          {
            enemy.next = this.firstEnemy;
            enemy.prev = null;
            this.firstEnemy.prev = enemy;
            this.firstEnemy = enemy;
          }
          else
          {
            enemy.next = s;
            enemy.prev = s.prev;
            enemy.prev.next = enemy;
            s.prev = enemy;
          }
          inserted = 1;
          break;
        }
      }
      if (inserted == 0)
      {
        this.lastEnemy.next = enemy;
        enemy.prev = this.lastEnemy;
        enemy.next = null;
        this.lastEnemy = enemy;
      }
    }
    else
    {
      this.firstEnemy = enemy;
      this.firstEnemy.next = null;
      this.lastEnemy = enemy;
      this.firstEnemy.prev = null;
    }
  }

  public Enemy findHit(int x, int y, int[] out)
  {
    // Walks tail to head, the reverse of draw, so the object drawn last is tested first. out[0]
    // gets hitTest's 1 or -1, and a null return means no hit.
    Enemy s = this.lastEnemy;
    while (s != null)
    {
      out[0] = s.hitTest(new Point(x, y));
      if ( out[0] != -1)
      {
        return s;
      }
      s = s.prev;
    }
    return null;
  }

  public void draw(GameCanvas canvas, int scrollX, int scrollY, boolean targeted)
  {
    // The top 19 pixels are left out of the play area.
    Rect bounds = new Rect(0, 19, canvas.getWidth(), canvas.getHeight() - 19);
    Point origin = new Point((bounds.getWidth() >> 1) - scrollX + bounds.topLeft.x, (bounds.getHeight() >> 1) - scrollY + bounds.topLeft.y);
    Point crosshair = new Point((bounds.getWidth() >> 1) + bounds.topLeft.x, (bounds.getHeight() >> 1) + bounds.topLeft.y);
    // The scroll point is put at the centre, then clamped so the map covers the area, and the
    // crosshair moves off centre by the clamped amount. Example: width 176 and scrollX 20 give
    // origin.x 68, which is clamped to 0, so the crosshair moves from 88 to 20.
    if (origin.x > bounds.topLeft.x)
    {
      crosshair.x -= origin.x - bounds.topLeft.x;
      origin.x = bounds.topLeft.x;
    }
    else if (origin.x < bounds.getWidth() - this.mapTop.getWidth2() + bounds.topLeft.x)
    {
      crosshair.x -= origin.x - (bounds.getWidth() - this.mapTop.getWidth2()) - bounds.topLeft.x;
      origin.x = (bounds.getWidth() - this.mapTop.getWidth2() + bounds.topLeft.x);
    }
    // The vertical limit counts the map as two mapTop heights, since mapBottom is drawn directly
    // below mapTop.
    if (origin.y > bounds.topLeft.y)
    {
      crosshair.y -= origin.y - bounds.topLeft.y;
      origin.y = bounds.topLeft.y;
    }
    else if (origin.y < bounds.getHeight() - this.mapTop.getHeight2() * 2 + bounds.topLeft.y)
    {
      crosshair.y -= origin.y - (bounds.getHeight() - this.mapTop.getHeight2() * 2) - bounds.topLeft.y;
      origin.y = (bounds.getHeight() - this.mapTop.getHeight2() * 2 + bounds.topLeft.y);
    }
    canvas.drawSprite(this.mapTop, origin);
    canvas.drawSprite(this.mapBottom, new Point(origin.x, origin.y + this.mapTop.getHeight2()));
    for (Enemy s = this.firstEnemy; null != s; s = s.next) {
      s.draw(canvas, origin);
    }
    // targeted draws a 7 by 7 square border; otherwise it draws a 7-pixel cross, each line paired
    // with a second line one pixel over in colour 0.
    if (targeted)
    {
      canvas.setCurrentColor(16711680);
      canvas.drawRectBorder(new Rect(crosshair.x - 3, crosshair.y - 3, 7, 7));
    }
    else
    {
      canvas.setCurrentColor(65280);
      canvas.drawHorizontalLine(crosshair.y, crosshair.x - 3, 7);
      canvas.setCurrentColor(0);
      canvas.drawHorizontalLine(crosshair.y + 1, crosshair.x - 3, 7);
      canvas.setCurrentColor(65280);
      canvas.drawVerticalLine(crosshair.x, crosshair.y - 3, 7);
      canvas.setCurrentColor(0);
      canvas.drawVerticalLine(crosshair.x + 1, crosshair.y - 3, 3);
      canvas.drawVerticalLine(crosshair.x + 1, crosshair.y + 1, 3);
    }
    if (this.playerHit)
    {
      canvas.setCurrentColor(16711680);
      Rect r = new Rect(bounds.topLeft.x, bounds.topLeft.y, bounds.getWidth(), bounds.getHeight());
      Rect r2 = new Rect(bounds.topLeft.x + 1, bounds.topLeft.y + 1, bounds.getWidth() - 2, bounds.getHeight() - 2);
      canvas.drawRectBorder(r);
      canvas.drawRectBorder(r2);
    }
    // tick cycles 1, 2, 3, 0, and blinking markers switch to row 11 of the image while tick is 0
    // or 1, which is half of every four draws.
    this.tick = (++this.tick % 4);
    for (Enemy s = this.firstEnemy; s != null; s = s.next)
    {
      // Objects of kind 1 or 3 are cast to CarSprite, so any such object in the list must be one.
      if ((s.getKind() == 1) || (s.getKind() == 3))
      {
        // exitSide 8 and state 5 skip the marker; otherwise an 11 by 11 cell near exitPoint is cut
        // from pool entry 6 at column exitSide * 11.
        int side = ((CarSprite)s).exitSide;
        if (side == 8) {
          continue;
        }
        int c = ((CarSprite)s).getState();
        if (c == 5) {
          continue;
        }
        Rect d = new Rect(((CarSprite)s).exitPoint, 11, 11);
        d.offset(-6, -6);
        Bitmap a = this.assets.pool.getEntry(6);
        Point p = new Point(side * 11, 0);
        boolean blink = (c == 2) || (c == 3);
        if (blink && (this.tick < 2)) {
          p.y = 11;
        }
        canvas.drawClippedSprite(a, d, p);
      }
    }
  }

  public void update(int delta)
  {
    this.playerHit = false;
    Enemy s = this.firstEnemy;
    Enemy t;
    while (null != s)
    {
      // An update that returns true re-sorts the object: s moves on first, the node is unlinked,
      // and addEnemy re-inserts it, overwriting both its links.
      if (s.update(delta))
      {
        t = s;
        s = s.next;
        if (t == this.lastEnemy) {
          this.lastEnemy = t.prev;
        }
        if (t == this.firstEnemy) {
          this.firstEnemy = t.next;
        }
        if (null != t.prev) {
          t.prev.next = t.next;
        }
        if (null != t.next) {
          t.next.prev = t.prev;
        }
        addEnemy(t);
        continue;
      }
      s = s.next;
    }
    s = this.firstEnemy;
    while (null != s)
    {
      // Kind 1 counts one off enemiesLeft, frees an active slot, may add a pickup and is then
      // unlinked. Kind 3 counts one off too but stays listed with dead cleared. Other kinds are
      // unlinked at no cost.
      if (s.dead)
      {
        if (s.getKind() == 1)
        {
          spawnPickup();
          this.enemiesLeft -= 1;
          this.activeEnemies -= 1;
        }
        if (s.getKind() == 3)
        {
          this.enemiesLeft -= 1;
          this.activeEnemies -= 1;
          s.dead = false;
          s = s.next;
          continue;
        }
        if (s == this.lastEnemy) {
          this.lastEnemy = s.prev;
        }
        if (s == this.firstEnemy) {
          this.firstEnemy = s.next;
        }
        if (null != s.prev) {
          s.prev.next = s.next;
        }
        if (null != s.next) {
          s.next.prev = s.prev;
        }
        s = s.next;
      }
      else
      {
        s = s.next;
      }
    }
    this.spawnTimer -= delta;
    // At most one spawn per call, and only while fewer than 2 cars are active.
    if ((this.spawnTimer <= 0) && (this.spawnsLeft > 0) && (this.activeEnemies < 2))
    {
      this.spawnsLeft -= 1;
      // spawnsLeft is decremented first, so spawnOrder is read from index 11 down to 0.
      int slot = this.spawnOrder[this.spawnsLeft];
      Base base;
      switch (this.waveSlots[slot][4])
      {
        case 0: 
          base = this.assets.towerA;
          break;
        case 1: 
          base = this.assets.towerB;
          break;
        case 2: 
          base = this.assets.towerC;
          break;
        default: 
          base = this.assets.spare;
      }
      addEnemy(new CarSprite(this.waveSlots[slot][0], this.waveSlots[slot][1], this.waveSlots[slot][2], this.waypoints[this.waveSlots[slot][3]], base));
      this.activeEnemies += 1;
      // Adding to the timer keeps any overshoot. With speedLevel 10 the next gap is 9000 - 2000 =
      // 7000, and setSpeed's cap of 30 keeps the gap at least 3000.
      this.spawnTimer += this.spawnInterval - this.speedLevel * 200;
    }
  }

  /**
   * At most once per level, when nextInt(100) is below 60. Nothing spawns if there are no pickup
   * spots.
   * The timer of 10000 makes it die after that much elapsed time.
   */
  public void spawnPickup()
  {
    int count = this.pickupSpots.length;
    if ((!this.pickupSpawned) && (count > 0) && (this.random.nextInt(100L) < 60L))
    {
      this.pickupSpawned = true;
      // The spot index and one of the three pickup types are both drawn from the same generator.
      int p = (int)this.random.nextInt(count);
      int type = (int)this.random.nextInt(3L);
      Enemy s = new Enemy(this.pickupSpots[p][0], this.pickupSpots[p][1], this.pickupSpots[p][2], this.assets.pickupTypes[type]);
      s.timer = 10000;
      addEnemy(s);
    }
  }

  public boolean isOver()
  {
    // enemiesLeft starts at 12 and drops by 1, so this tests exactly zero.
    return this.enemiesLeft == 0;
  }

  public void setSpeed(int speedLevel)
  {
    this.speedLevel = Math.min(speedLevel, 30);
  }

  // Draws a bar filled to the given percentage of its length, with a black frame around it.
  public static void drawBar(GameCanvas canvas, int x, int y, int length, int thickness, int color, int percent, boolean horizontal)
  {
    if (length <= 0) {
      return;
    }
    if (percent < 0) {
      percent = 0;
    }
    if (percent > 0)
    {
      // Example: length 50 at 40 percent fills 20 pixels; a vertical bar fills from its bottom,
      // starting at y + 30.
      int p = length * percent / 100;
      Rect r;
      if (horizontal) {
        r = new Rect(x, y, p, thickness);
      }
      else {
        r = new Rect(x, y + (length - p), thickness, p);
      }
      canvas.setCurrentColor(color);
      canvas.fillRect(r);
    }
    // The black frame sits one pixel outside the bar on every side.
    canvas.setCurrentColor(0);
    if (horizontal) {
      canvas.drawRectBorder(new Rect(x - 1, y - 1, length + 2, thickness + 2));
    }
    else {
      canvas.drawRectBorder(new Rect(x - 1, y - 1, thickness + 2, length + 2));
    }
  }
}
