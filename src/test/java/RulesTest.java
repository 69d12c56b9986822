/*
 * Exercises the play rules directly on boards, stages and sprites rather than through the menus.
 * The app is started once, its loaded assets are taken by reflection into a shared field, and
 * helpers build a level or a whole stage synchronously through a fresh LoadRunner. Tests advance
 * time with explicit millisecond updates and read results through the linked enemy list, reflected
 * private fields and the drawing buffer.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the play rests on, each on boards and stages built from the game's loaded assets.
 */
public class RulesTest extends Harness
{
  static Assets assets;

  @BeforeClass
  public static void startGame() throws Exception
  {
    start();
    toMainMenu();
    assets = (Assets) field(app, "assets");
    app.soundOn = false;
  }

  /**
   * Waits up to 5000 ms for the load so that buildLevel sees the whole file; the story flag
   * selects the story build.
   */
  static LevelManager level(int number, boolean story)
  {
    LevelManager board = new LevelManager(assets, new MersenneRandom());
    LoadRunner runner = new LoadRunner("");
    board.loadLevel(runner, number);
    runner.waitForLoad(5000);
    board.buildLevel(story);
    return board;
  }

  /**
   * Like level, but through Stage.start so the weapons, health and score exist too; cutscene is
   * static, so it is cleared to keep a stage from starting the next test in a cutscene.
   */
  static Stage play(boolean story, int number)
  {
    Stage stage = new Stage(assets, new MersenneRandom());
    LoadRunner runner = new LoadRunner("");
    stage.start(runner, story, number);
    runner.waitForLoad(5000);
    stage.board.buildLevel(story);
    Stage.cutscene = false;
    return stage;
  }

  static List<Enemy> list(LevelManager board)
  {
    List<Enemy> all = new ArrayList<>();
    for (Enemy e = board.getFirstEnemy(); e != null; e = e.getNext()) {
      all.add(e);
    }
    return all;
  }

  @Test
  public void enemiesStaySortedByDescendingOrderAndAreReSortedWhenTheyMove()
  {
    LevelManager board = new LevelManager(assets, new MersenneRandom());
    Enemy a = new Enemy(5, 0, 0, assets.impactTypes[0]);
    Enemy b = new Enemy(9, 0, 0, assets.impactTypes[0]);
    Enemy c = new Enemy(5, 0, 0, assets.impactTypes[0]);
    Enemy d = new Enemy(1, 0, 0, assets.impactTypes[0]);
    for (Enemy e : new Enemy[] { a, b, c, d }) {
      board.addEnemy(e);
    }
    // Orders 5, 9, 5, 1 were added as a, b, c, d: the list runs from highest to lowest, and of the
    // two 5s the later one, c, goes first.
    assertEquals("the newest of a tie first", List.of(b, c, a, d), list(board));
    assertSame(a, d.prev);
    CarSprite car = new CarSprite(8, 0, 100, new short[] { 0, 200 }, assets.towerC);
    board.addEnemy(car);
    assertEquals(List.of(b, car, c, a, d), list(board));
    // After a second of walking the car's order drops below d's 1, so update must move it to the
    // tail, and lastEnemy with it.
    board.update(1000);
    assertTrue("walking down it comes nearer", car.order < d.order);
    assertEquals(List.of(b, c, a, d, car), list(board));
    assertSame(car, board.lastEnemy);
  }

  @Test
  public void levelFilesAreReadInFull()
  {
    // Each row is for levels 5, 6 and 7 in turn: enemies listed after building, waypoints, wave
    // slots, pickup spots, then the three values of the last spot.
    int[][] sizes = { { 4, 3, 4, 3, 230, 150, 70 }, { 5, 3, 5, 2, 150, 40, 150 }, { 7, 3, 5, 3, 240, 170, 60 } };
    for (int n = 0; n < 3; n++) {
      LevelManager board = level(5 + n, false);
      int[] s = sizes[n];
      assertEquals(s[0], list(board).size());
      assertEquals(s[1], board.waypoints.length);
      assertEquals(s[2], board.waveSlots.length);
      short[] last = board.pickupSpots[s[3] - 1];
      assertArrayEquals(new short[] { (short) s[4], (short) s[5], (short) s[6] }, last);
      assertEquals(208, board.mapTop.getWidth2());
    }
    LevelManager story = level(7, true);
    assertEquals("the boss slot", 6, story.waveSlots.length);
    assertTrue("the car that drives off", list(story).stream().anyMatch(e -> e.slowed && e.pos.x == 208 && e.pos.y == 196));
  }

  @Test
  public void aShotAtAPickupHitsItAtEverySpotOfEveryLevel()
  {
    for (int n = 0; n < 8; n++) {
      LevelManager board = level(n, false);
      // Each spot holds an order, x and y; findHit must return the pickup for a point 6 px right
      // of and 6 px above x, y, so nothing else in a level may cover it.
      for (short[] spot : board.pickupSpots) {
        Enemy pickup = new Enemy(spot[0], spot[1], spot[2], assets.pickupTypes[0]);
        board.addEnemy(pickup);
        assertSame("stage " + n + " at " + spot[1] + "," + spot[2], pickup, board.findHit(spot[1] + 6, spot[2] - 6, new int[1]));
      }
    }
  }

  static List<CarSprite> walking(LevelManager board)
  {
    List<CarSprite> cars = new ArrayList<>();
    for (Enemy e : list(board)) {
      if (e instanceof CarSprite) {
        cars.add((CarSprite) e);
      }
    }
    return cars;
  }

  @Test
  public void spawnsComeOnTheTimerAtMostTwoAtATimeWithTheBossLast()
  {
    LevelManager board = level(7, true);
    // The first spawn is due at 3000 ms in total: 2999 leaves none, one more brings it.
    board.update(2999);
    assertEquals(0, walking(board).size());
    board.update(1);
    assertEquals(1, walking(board).size());
    // At 11999 ms one is still active; the 20000 ms after the next step would cover several
    // intervals, yet no more than two walk at once.
    board.update(8999);
    assertEquals(1, board.activeEnemies);
    board.update(1);
    board.update(20000);
    assertEquals("at most two", 2, walking(board).size());
    List<CarSprite> spawned = new ArrayList<>(walking(board));
    while (board.spawnsLeft > 0) {
      for (CarSprite car : walking(board)) {
        car.takeDamage(100000);
      }
      board.update(600);
      for (CarSprite car : walking(board)) {
        if (!spawned.contains(car)) {
          spawned.add(car);
          // Ordinary spawns start at a wave slot's x from the level file, 0, 208 or 120; the boss,
          // kind 3, is exempt.
          assertTrue("from a slot of the file", car.getKind() == 3 || List.of(0, 208, 120).contains(car.pos.x));
        }
      }
    }
    assertEquals(12, spawned.size());
    CarSprite boss = spawned.get(11);
    assertEquals(3, boss.getKind());
    boss.takeDamage(100000);
    board.update(600);
    assertEquals("the boss is down", 5, boss.getState());
    assertTrue("and stays listed", list(board).contains(boss));
    assertFalse(boss.dead);
    assertTrue(board.isOver());
  }

  @Test
  public void anEnemyWalksAimsShootsAndGoesDownOnce()
  {
    CarSprite car = new CarSprite(50, 0, 50, new short[] { 24, 50 }, assets.towerB);
    // Starting at 0, 50 with 24, 50 given, the car is at x 12 after 500 ms, so it moves 24 px a
    // second; y is unchanged, so update reports no change of order.
    assertFalse("its order follows only y", car.update(500));
    assertEquals(12, car.pos.x);
    car.update(1000);
    // The 1000 ms step finishes the walk; one more ms and the car is aiming, state 2, which towerB
    // holds for 4000 ms.
    car.update(1);
    assertEquals("aiming", 2, car.getState());
    car.update(3999);
    assertEquals("towerB aims 4 s", 2, car.getState());
    car.update(1);
    assertEquals("shooting", 3, car.getState());
    assertEquals(1, car.consumeHits());
    assertEquals(0, car.consumeHits());
    assertEquals("perfect", 0, car.hitTest(new Point(34, 31)));
    assertEquals(37, car.hitTest(new Point(31, 31)));
    assertEquals(-1, car.hitTest(new Point(24, 31)));
    // towerB starts at 200 health: 199 damage leaves it shooting, the last point puts it into the
    // hit state, 4, where hitTest stops scoring.
    car.takeDamage(199);
    assertEquals(3, car.getState());
    car.takeDamage(1);
    assertEquals("hit", 4, car.getState());
    assertEquals("no score once down", -1, car.hitTest(new Point(34, 40)));
    // The hit state lasts 500 ms before dead is set, and it is set only on that step, so clearing
    // it by hand keeps it clear.
    car.update(499);
    assertFalse(car.dead);
    car.update(1);
    assertTrue("down", car.dead);
    assertEquals(-1, car.hitTest(new Point(34, 31)));
    car.dead = false;
    car.update(1000);
    assertFalse("dead is set once", car.dead);
  }

  @Test
  public void weaponsSpendRoundsAndSwitchingSkipsEmptyOnes() throws Exception
  {
    Stage stage = play(false, 0);
    // Each true canFire spends a round: weapon 0 never runs out, weapon 1 holds 25.
    for (int i = 0; i < 100; i++) {
      assertTrue("weapon 0 is unlimited", stage.canFire());
    }
    stage.nextWeapon();
    for (int i = 0; i < 25; i++) {
      assertTrue(stage.canFire());
    }
    assertFalse("weapon 1 is empty", stage.canFire());
    stage.nextWeapon();
    for (int i = 0; i < 10; i++) {
      assertTrue(stage.canFire());
    }
    // Weapon 2 held 10, so now 1 and 2 are both empty and every switch lands back on 0.
    stage.prevWeapon();
    assertEquals("empty weapon 1 is skipped", 0, field(stage, "weaponIndex"));
    stage.nextWeapon();
    assertEquals(0, field(stage, "weaponIndex"));
    stage.prevWeapon();
    assertEquals(0, field(stage, "weaponIndex"));
  }

  // One shot of the held fire key at the crosshair, which starts at 104, 104.
  static void shoot(Stage stage) throws Exception
  {
    // Key 5 is released and 400 ms pass before the press, so each call makes a fresh press that
    // the 1 ms update then handles.
    stage.onKeyReleased(5);
    stage.update(400, app);
    stage.onKeyPressed(5);
    stage.update(1, app);
  }

  @Test
  public void aHitCutsTheDamageByHalfItsDistanceAndTheScoreByAll() throws Exception
  {
    Stage stage = play(false, 0);
    CarSprite car = new CarSprite(0, 88, 130, new short[0], assets.towerA);
    stage.board.addEnemy(car);
    shoot(stage);
    // The shot lands 3 px off a 15 px area, a 20 percent miss: damage loses half of that, 100 to
    // 90, so 200 health falls to 110, and the score loses all of it, 100 to 80.
    assertEquals("3 px off a size of 15 is 20: 100 * 90 / 100", 110, field(car, "health"));
    assertEquals(80, stage.score);
    Enemy mark = car.next;
    assertEquals(car.order - 1, mark.order);
    assertEquals("a bang", 1, mark.frame);
    stage.update(1000, app);
    assertFalse("marks vanish after a second", list(stage.board).contains(mark));
  }

  @Test
  public void pickupsHealOrRefillUpToTheMaximumAndVanish() throws Exception
  {
    Stage stage = play(false, 0);
    set(stage, "health", 800);
    stage.board.addEnemy(new Enemy(0, 98, 110, assets.pickupTypes[0]));
    shoot(stage);
    assertEquals(1000, field(stage, "health"));
    stage.board.addEnemy(new Enemy(0, 98, 110, assets.pickupTypes[1]));
    shoot(stage);
    // The other pickup refills weapon 1's rounds, held in column 3 of attackTable, to 35.
    assertEquals(35, ((int[][]) field(stage, "attackTable"))[1][3]);

    LevelManager board = level(5, false);
    // A fixed seed makes the pickup rolls repeat; with spawns used up, twenty tries still add only
    // one, which lasts 10000 ms.
    board.random.seed(1);
    board.spawnsLeft = 0;
    int before = list(board).size();
    for (int i = 0; i < 20; i++) {
      board.spawnPickup();
    }
    assertEquals("one bonus a level", before + 1, list(board).size());
    board.update(9999);
    assertEquals(before + 1, list(board).size());
    board.update(1);
    assertEquals("gone after 10 s", before, list(board).size());
  }

  @Test
  public void eachLandedShotBurns30Health() throws Exception
  {
    Stage stage = play(false, 0);
    CarSprite car = new CarSprite(0, 10, 10, new short[0], assets.towerA);
    stage.board.addEnemy(car);
    // These two updates bring the car from its start to its first shot, so one landed hit waits;
    // each burns 30 health and turns on the red frame.
    stage.board.update(1);
    stage.board.update(2857);
    stage.applyBurn();
    assertEquals(970, field(stage, "health"));
    assertTrue("the red frame", stage.board.playerHit);
    stage.applyBurn();
    assertEquals(970, field(stage, "health"));
  }

  @Test
  public void textKeepsItsLastLineCutsALongRunAndStandsOnABoxOfItsWidth() throws Exception
  {
    TextPager pager = new TextPager();
    // A backslash in the text forces a break, giving two lines though 999 px would hold both.
    assertEquals(2, pager.wrapText("ab\\cd", Menu.plainFont, 999));
    assertEquals(List.of("ab", "cd"), new ArrayList<Object>(TextPager.lines));
    String run = "x".repeat(100);
    assertEquals(2, pager.wrapText(run, Menu.plainFont, 999));
    assertEquals("no character lost", run, TextPager.lines.elementAt(0) + "" + TextPager.lines.elementAt(1));
    int[] box = new int[2];
    // On a white screen the box behind each text must be black at its last pixel for text drawn
    // from x 10, and at its first for text centred on x 88; both pixels are read from the runner's
    // buffer.
    run(() -> {
      int width = Menu.plainFont.stringWidth("....");
      app.runner.setCurrentColor(0xffffff);
      app.runner.fillRect(app.runner.getBounds());
      assets.textRenderer.drawText(app.runner, "....", 10, 100, Menu.plainFont, 0xffffff, 0);
      assets.textRenderer.drawTextShadow(app.runner, "....", 88, 150, Menu.plainFont, 0xffffff, 0);
      try {
        Image buffer = (Image) field(app.runner, "buffer");
        buffer.getRGB(box, 0, 1, 10 + width - 1, 100, 1, 1);
        buffer.getRGB(box, 1, 1, 88 - width / 2, 150, 1, 1);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    assertEquals("the box ends where the text does", 0, box[0] & 0xffffff);
    assertEquals("and starts where centred text does", 0, box[1] & 0xffffff);
  }

  @Test(timeout = 5000)
  public void aSquareRootIsRoundedDownAndAlwaysReturns()
  {
    // In 16.16 fixed point 65538 is just above 1.0; its exact root lies between 65536 and 65537,
    // and rounding down gives 65536.
    assertEquals("just over 1.0, where the estimate once went back and forth", 65536, Fixed.sqrt(65538));
    assertEquals(Fixed.toFixed(3), Fixed.sqrt(Fixed.toFixed(9)));
  }

  @Test
  public void aClearedLevelChangesTheStageAndNoHealthEndsTheGame() throws Exception
  {
    Stage story = play(true, 5);
    story.board.enemiesLeft = 0;
    assertFalse(story.update(1, app));
    assertEquals(6, story.stage);
    assertTrue("its cutscene", Stage.cutscene);
    Stage arcade = play(false, 0);
    int first = arcade.stage;
    arcade.board.enemiesLeft = 0;
    arcade.update(1, app);
    assertNotEquals(first, arcade.stage);
    Stage over = play(false, 0);
    set(over, "health", 0);
    assertTrue(over.update(1, app));
  }

  @Test
  public void aScoreGoesIntoItsPlaceInTheTopFive() throws Exception
  {
    Object saved = field(app, "saveData");
    int[] scores = (int[]) field(saved, "scores");
    System.arraycopy(new int[] { 900, 700, 500, 300, 100 }, 0, scores, 0, 5);
    key(FIRE);
    waitFor("the level", () -> game.board.isActive());
    run(() -> {
      try {
        game.score = 500;
        set(game, "health", 0);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    waitFor("the game over", () -> PunApp.gameState == 10);
    assertArrayEquals("a tie goes after the equal one", new int[] { 900, 700, 500, 500, 300 }, scores);
  }
}
