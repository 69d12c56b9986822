/**
 * Builds the fixed table of sprite types that the levels share: three tower bases from pool
 * entries 2, 3 and 4, each with hit regions, points and a flash image, plus impact and pickup
 * types. LevelManager picks a tower for each spawned car from wave slot column 4, where values 0
 * to 2 map to towerA to towerC and any other value maps to spare. spawnPickup chooses one of the
 * three pickup types at random. All images come from the one ImagePool created here.
 */
public class Assets
{
  public ImagePool pool = new ImagePool();
  public Base towerA;
  public Base towerB;
  public Base towerC;
  public Base spare;
  public Level[] impactTypes;
  public Level[] pickupTypes;
  public BitmapFont digitFont;
  public BitmapFont textRenderer = null;

  public Assets()
  {
    this.digitFont = null;
    this.towerA = new Base();
    this.towerB = new Base();
    this.towerC = new Base();
    // spare stays null until LevelManager.buildLevel creates it for the last level when
    // randomizing, and LevelManager.reset sets it back to null.
    this.spare = null;
    

    this.towerA.background = pool.getEntry(2);
    // All three towers share pool entry 1 as their flash image.
    this.towerA.flash = pool.getEntry(1);
    // These set the Points that Base's constructor created; towerC instead replaces them with new
    // Points, which has the same effect.
    this.towerA.center.setPosition(13, 9);
    this.towerA.size.setPosition(15, 19);
    // With count 1, Enemy.hitTest checks only regions[0], although eight regions are filled.
    this.towerA.count = 1;
    this.towerA.regions = new Rect[8];
    this.towerA.regions[0] = new Rect(12, 0, 19, 30);
    this.towerA.regions[1] = new Rect(11, 0, 21, 30);
    this.towerA.regions[2] = new Rect(3, 0, 21, 30);
    this.towerA.regions[3] = new Rect(4, 0, 19, 30);
    this.towerA.regions[4] = new Rect(9, 0, 17, 30);
    this.towerA.regions[5] = new Rect(11, 9, 16, 26);
    this.towerA.regions[6] = new Rect(9, 0, 17, 30);
    this.towerA.regions[7] = new Rect(0, 0, 0, 0);
    this.towerA.points = new Point[8];
    this.towerA.points[0] = new Point(25, 4);
    this.towerA.points[1] = new Point(23, 2);
    this.towerA.points[2] = new Point(11, 2);
    this.towerA.points[3] = new Point(9, 4);
    this.towerA.points[4] = new Point(16, 2);
    this.towerA.points[5] = new Point(18, 11);
    this.towerA.points[6] = new Point(18, 2);
    this.towerA.points[7] = new Point(3, 30);
    // Each tower gets its own timeLeft value, while Base's constructor gives all three a health of
    // 200.
    this.towerA.timeLeft = 1872457L;
    
    this.towerB.background = pool.getEntry(3);
    this.towerB.flash = pool.getEntry(1);
    this.towerB.center.setPosition(10, 6);
    this.towerB.size.setPosition(8, 13);
    this.towerB.count = 1;
    this.towerB.regions = new Rect[8];
    this.towerB.regions[0] = new Rect(8, 0, 14, 21);
    this.towerB.regions[1] = new Rect(6, 0, 16, 21);
    this.towerB.regions[2] = new Rect(3, 0, 16, 21);
    this.towerB.regions[3] = new Rect(3, 0, 14, 21);
    this.towerB.regions[4] = new Rect(7, 0, 12, 21);
    this.towerB.regions[5] = new Rect(6, 7, 12, 18);
    this.towerB.regions[6] = new Rect(7, 0, 12, 21);
    this.towerB.regions[7] = new Rect(0, 0, 0, 0);
    this.towerB.points = new Point[8];
    this.towerB.points[0] = new Point(18, 3);
    this.towerB.points[1] = new Point(16, 2);
    this.towerB.points[2] = new Point(7, 2);
    this.towerB.points[3] = new Point(6, 3);
    this.towerB.points[4] = new Point(12, 2);
    this.towerB.points[5] = new Point(11, 8);
    this.towerB.points[6] = new Point(12, 1);
    this.towerB.points[7] = new Point(2, 22);
    this.towerB.timeLeft = 2621440L;

    this.towerC.background = pool.getEntry(4);
    this.towerC.flash = pool.getEntry(1);
    this.towerC.center = new Point(7, 4);
    this.towerC.size = new Point(5, 9);
    this.towerC.count = 1;
    this.towerC.regions = new Rect[8];
    this.towerC.regions[0] = new Rect(6, 0, 10, 16);
    this.towerC.regions[1] = new Rect(5, 0, 11, 16);
    this.towerC.regions[2] = new Rect(3, 0, 11, 16);
    this.towerC.regions[3] = new Rect(2, 0, 10, 16);
    this.towerC.regions[4] = new Rect(5, 0, 8, 16);
    this.towerC.regions[5] = new Rect(6, 5, 8, 13);
    this.towerC.regions[6] = new Rect(5, 0, 8, 16);
    this.towerC.regions[7] = new Rect(0, 0, 0, 0);
    this.towerC.points = new Point[8];
    this.towerC.points[0] = new Point(13, 2);
    this.towerC.points[1] = new Point(12, 1);
    this.towerC.points[2] = new Point(5, 1);
    this.towerC.points[3] = new Point(4, 2);
    this.towerC.points[4] = new Point(8, 1);
    this.towerC.points[5] = new Point(9, 6);
    this.towerC.points[6] = new Point(8, 2);
    this.towerC.points[7] = new Point(2, 15);
    this.towerC.timeLeft = 3640888L;
    


    // Slots 0 and 1 share the same instance.
    this.impactTypes = new Level[3];
    // Setting background or kind on slot 0 also sets slot 1.
    this.impactTypes[0] = (this.impactTypes[1] = new Level());
    this.impactTypes[2] = new Level();

    this.impactTypes[0].background = this.pool.getEntry(7);
    this.impactTypes[2].background = this.pool.getEntry(8);
    // Kind 4 makes Enemy.draw show a 5 by 5 cell of the image, taken from column frame * 5.
    this.impactTypes[0].kind = 4;
    this.impactTypes[2].kind = 4;

    this.pickupTypes = new Level[3];
    this.pickupTypes[0] = new Level();
    // The pickups share background image 15 and differ only in the player image (5, 13 or 14),
    // which Enemy.draw centres over the background for kind 2.
    this.pickupTypes[0].background = this.pool.getEntry(15);
    this.pickupTypes[0].player = pool.getEntry(5);
    this.pickupTypes[0].kind = 2;
    this.pickupTypes[0].count = 1;
    this.pickupTypes[0].regions = new Rect[1];
    // One 12 by 12 hit region at the sprite's top-left corner, which Enemy.hitTest places at pos.x
    // and at pos.y minus the background height.
    this.pickupTypes[0].regions[0] = new Rect(0, 0, 12, 12);
    this.pickupTypes[1] = new Level();
    this.pickupTypes[1].background = this.pool.getEntry(15);
    this.pickupTypes[1].player = pool.getEntry(13);
    this.pickupTypes[1].kind = 2;
    this.pickupTypes[1].count = 1;
    // All three pickup types share one region array, so editing it changes all of them.
    this.pickupTypes[1].regions = this.pickupTypes[0].regions;
    this.pickupTypes[2] = new Level();
    this.pickupTypes[2].background = this.pool.getEntry(15);
    this.pickupTypes[2].player = pool.getEntry(14);
    this.pickupTypes[2].kind = 2;
    this.pickupTypes[2].count = 1;
    this.pickupTypes[2].regions = this.pickupTypes[0].regions;
  }
}
