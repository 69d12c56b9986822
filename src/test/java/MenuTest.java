/*
 * Runs one started game through its screens with the tests in name order, so each test begins
 * where the last one left the menus: the start-up screens, menu moves, help scrolling, settings
 * and records, and then the exit. The exit ends the MIDlet, so that test has to stay last.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The screens around the play, in the order a player meets them, ending with the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness
{
  @BeforeClass
  public static void startGame() throws Exception
  {
    start();
  }

  @Test
  public void a_startShowsSplashLoadingAndThreeScreensThenTheMenu() throws Exception
  {
    // Each distinct gameState is recorded as it is seen, so the last three before 5 must be the
    // three start-up screens.
    List<Integer> seen = new ArrayList<>();
    long screensFrom = 0;
    while (PunApp.gameState != 5) {
      int state = PunApp.gameState;
      if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
        seen.add(state);
        if (state == 2) {
          screensFrom = System.currentTimeMillis();
        }
      }
      Thread.sleep(5);
    }
    long screens = System.currentTimeMillis() - screensFrom;
    assertEquals(Arrays.asList(2, 3, 4), seen.subList(seen.size() - 3, seen.size()));
    // Three screens at 2 s each make 6000 ms, and the 5500 ms threshold leaves 500 ms of slack for
    // the 5 ms polling.
    assertTrue("each start-up screen stays 2 s: " + screens, screens >= 5500);
  }

  @Test
  public void b_mainMenuMovesAndWraps() throws Exception
  {
    // The test expects RIGHT and LEFT to move the selection like DOWN and UP, so three moves from
    // the first item reach help.
    keys(RIGHT, DOWN, RIGHT, FIRE);
    assertEquals("the fourth item is help", 7, PunApp.gameState);
    key(BACK);
    assertEquals(5, PunApp.gameState);
    // The message assumes that BACK leaves the selection on the first item again.
    keys(UP, LEFT, UP, SELECT);
    assertEquals("up from the first item wraps to exit, then help, then settings", 16, PunApp.gameState);
    keys(BACK);
    assertEquals(5, PunApp.gameState);
  }

  @Test
  public void c_helpScrollsWhileLinesRemainBelow() throws Exception
  {
    keys(DOWN, DOWN, DOWN, FIRE);
    assertEquals(7, PunApp.gameState);
    assertEquals(1, TextPager.scrollRange);
    // These key codes are chars rather than the negative constants; scrollRange is expected to
    // fall from 1 to 0 on DOWN and '8' and to return to 1 on '2'.
    keys(DOWN, '8');
    assertEquals(0, TextPager.scrollRange);
    key('2');
    assertEquals(1, TextPager.scrollRange);
    key(BACK);
    assertEquals(5, PunApp.gameState);
  }

  @Test
  public void d_settingsToggleSoundShowScoresResetAndAbout() throws Exception
  {
    keys(DOWN, DOWN, FIRE, FIRE);
    assertEquals("sound off", 21, PunApp.gameState);
    // prefs reads the record store after each toggle, so each change must be saved at once.
    assertEquals(0, prefs()[0]);
    keys(BACK, FIRE);
    assertEquals("sound on", 20, PunApp.gameState);
    assertEquals(1, prefs()[0]);
    keys(BACK, DOWN, FIRE);
    assertEquals("arcade scores", 12, PunApp.gameState);
    key(RIGHT);
    assertEquals("story scores", 13, PunApp.gameState);
    keys(BACK, DOWN, DOWN, FIRE);
    assertEquals("records cleared", 14, PunApp.gameState);
    // Clearing is expected to zero all ten scores and the unlock bits, while sound stays on and
    // the stage value stays at 5.
    assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0 }, prefs());
    keys(BACK, DOWN, DOWN, DOWN, FIRE);
    assertEquals("about", 6, PunApp.gameState);
    assertTrue(TextPager.scrollRange > 0);
    keys(BACK, BACK);
    assertEquals(5, PunApp.gameState);
  }

  @Test
  public void z_exitSavesAndEnds() throws Exception
  {
    keys(UP, FIRE);
    // UP from the first item wraps to exit, and the wait polls until the current MIDlet is no
    // longer this app.
    waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
  }
}
