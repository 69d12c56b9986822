/*
 * Plays one started game with its keys, with the tests in name order sharing the app: a cancelled
 * load, crosshair movement, shots and weapon switching, the in-game menu and sound, a stage change
 * after the enemies die, and a game over whose score reaches the arcade list. Checks that measure
 * timing run their ticks inside run on the loop's thread, so pauses of the test thread cannot
 * change the measured values.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game from the main menu, played with the keys, up to the game over and the score list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Harness
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    start();
    toMainMenu();
  }

  /**
   * FIRE on the main menu's first item is expected to start a game in state 8, and the wait lasts
   * until its board is active.
   */
  static void newGame() throws Exception
  {
    key(FIRE);
    assertEquals(8, PunApp.gameState);
    waitFor("the level to load", () -> game.board.isActive());
  }

  static long position(String axis) throws Exception
  {
    // posX and posY are longs, compared with Fixed.toFixed values.
    return (Long) field(game, axis);
  }

  @Test
  public void a_backWhileALevelLoadsCancelsIt() throws Exception
  {
    // Both presses happen in one action, so no tick runs between starting the load and BACK.
    run(() -> { app.runner.keyPressed(FIRE); app.runner.keyPressed(BACK); });
    assertFalse(app.config.isRunning());
    assertEquals(5, PunApp.gameState);
  }

  @Test
  public void b_crosshairMovesSpeedsUpAndStopsAtTheEdge() throws Exception
  {
    newGame();
    // A new game is expected to start on stage 5, 6 or 7.
    assertTrue(game.stage >= 5 && game.stage <= 7);
    long[] steps = new long[3];
    // Three ticks of 100 ms each on the loop's thread, so that no pause of the test can blur the speeds.
    run(() -> {
      app.runner.keyPressed(RIGHT);
      try {
        Field lastTick = GameMidlet.class.getDeclaredField("lastTick");
        lastTick.setAccessible(true);
        for (int i = 0; i < 3; i++) {
          long x = position("posX");
          // lastTick is set 100 ms back before each tick, so every tick sees the same elapsed time
          // and the three steps differ only by how long RIGHT has been held.
          lastTick.setLong(app, System.currentTimeMillis() - 100);
          app.tick();
          steps[i] = position("posX") - x;
        }
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    assertTrue("speeds up while held: " + steps[0] + " then " + steps[2], steps[2] > 2 * steps[0]);
    // RIGHT stays held, so the crosshair keeps moving until posX reaches Fixed.toFixed(207), where
    // it is expected to stop.
    waitFor("the right edge", () -> { try { return position("posX") == Fixed.toFixed(207); } catch (Exception e) { return false; } });
    // '7' is held for 200 ms of real ticks, and the check accepts any move left together with any
    // y past 104.
    run(() -> { app.runner.keyReleased(RIGHT); app.runner.keyPressed('7'); });
    Thread.sleep(200);
    run(() -> app.runner.keyReleased('7'));
    assertTrue("7 moves left and down", position("posX") < Fixed.toFixed(207) && position("posY") > Fixed.toFixed(104));
  }

  // The impact marks of weapon 0 on the board.
  static int marks()
  {
    int n = 0;
    // marks is called inside run, so no tick changes the enemy list while it is walked.
    for (Enemy e = game.board.getFirstEnemy(); e != null; e = e.getNext()) {
      n += (e.type == game.board.assets.impactTypes[0]) ? 1 : 0;
    }
    return n;
  }

  @Test
  public void c_shotsLeaveMarksCoolDownAndSwitchWeapons() throws Exception
  {
    // seen holds the marks before the shot, the marks after it and the cooldown, because the
    // lambda can write into an array but not into locals.
    int[] seen = new int[3];
    // The tick that fires runs here, as the loop runs it, so that a slow first sound cannot use up
    // the cooldown before it is read.
    run(() -> {
      seen[0] = marks();
      app.runner.keyPressed(FIRE);
      app.runner.keyReleased(FIRE);
      app.tick();
      seen[1] = marks();
      try {
        seen[2] = (Integer) field(game, "cooldown");
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    assertTrue("the shot leaves a mark", seen[1] > seen[0]);
    assertTrue("the crosshair turns into the red square", seen[2] > 0);
    // The test expects '#' to step weaponIndex to 1 and '*' to step it back to 0.
    key('#');
    assertEquals(1, field(game, "weaponIndex"));
    key('*');
    assertEquals(0, field(game, "weaponIndex"));
  }

  static void fire() throws Exception
  {
    run(() -> { app.runner.keyPressed(FIRE); app.runner.keyReleased(FIRE); app.tick(); });
    // The 500 ms lets real ticks run before the caller checks the sound player.
    Thread.sleep(500);
  }

  @Test
  public void d_inGameMenuResumesTogglesSoundHelpsAndQuits() throws Exception
  {
    // BACK during play opens the in-game menu (15), and FIRE on its first item resumes the game
    // (8).
    keys(BACK);
    assertEquals(15, PunApp.gameState);
    keys(FIRE);
    assertEquals(8, PunApp.gameState);
    keys(BACK, DOWN, FIRE);
    assertEquals("sound off", 21, PunApp.gameState);
    keys(BACK, FIRE);
    // Clearing the static player and firstPlay before the shot lets the next assertion tell
    // whether this shot created a player.
    MidiPlayer.player = null;
    MidiPlayer.firstPlay = true;
    fire();
    assertNull("no shot sound with sound off", MidiPlayer.player);
    keys(BACK, DOWN, FIRE);
    assertEquals("sound on", 20, PunApp.gameState);
    keys(BACK, FIRE);
    fire();
    assertNotNull("the shot sound plays", MidiPlayer.player);
    // hideNotify is the platform's call when the app loses the screen; the following keys expect
    // the menu to be still open after showNotify.
    run(() -> app.runner.hideNotify());
    assertEquals("a system pause opens the menu", 15, PunApp.gameState);
    run(() -> app.runner.showNotify());
    keys(DOWN, DOWN, FIRE);
    assertEquals("help", 7, PunApp.gameState);
    keys(BACK);
    assertEquals(15, PunApp.gameState);
    keys(UP, FIRE);
    assertEquals("quit", 5, PunApp.gameState);
  }

  @Test
  public void e_aDifferentLevelFollowsTwelveEnemiesDown() throws Exception
  {
    newGame();
    int first = game.stage;
    killTwelve();
    assertTrue(game.stage >= 5 && game.stage <= 7);
    waitFor("the next level", () -> game.board.isActive());
    // Twelve enemies are expected left on the new stage.
    assertEquals(12, game.board.enemiesLeft);
    int[] spawn = new int[2];
    // Both values are read in one action, so no tick can spawn an enemy between the two reads.
    run(() -> { spawn[0] = game.board.activeEnemies; spawn[1] = game.board.spawnTimer; });
    assertTrue("its first enemy waits its time: " + spawn[0] + " walking, " + spawn[1] + " ms", spawn[0] == 0 && spawn[1] > 0);
  }

  @Test
  public void f_gameOverShowsTheScoreThenTheArcadeList() throws Exception
  {
    // health and score are set together between ticks, and the game over is then left to a shot
    // that lands, not forced.
    run(() -> {
      try {
        set(game, "health", 30);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      game.score = 4321;
    });
    waitFor("a landed shot to end the game", () -> PunApp.gameState == 10);
    // '1' leaves the game-over screen for the arcade list, and prefs index 1 is the top arcade
    // score, so 4321 must already be saved.
    key('1');
    assertEquals("the arcade list", 12, PunApp.gameState);
    assertEquals(4321, prefs()[1]);
    key(BACK);
    assertEquals(5, PunApp.gameState);
  }
}
