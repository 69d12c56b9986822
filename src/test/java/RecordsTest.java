/*
 * Checks that records survive a restart with a file-backed record store: it sets scores, stage and
 * flags, turns sound off, exits, starts the game again, and then reads both the raw record and the
 * loaded save data.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordsTest extends Harness
{
  @Test
  public void recordsComeBackAfterARestart() throws Exception
  {
    // A fresh user.home and rms set to file come before start, which passes rms as --rms; rms is
    // static, so later starts in this JVM also use the file store.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    rms = "file";
    start();
    toMainMenu();
    Object saved = field(app, "saveData");
    run(() -> {
      try {
        ((int[]) field(saved, "scores"))[0] = 1234;
        ((int[]) field(saved, "altScores"))[0] = 567;
        set(saved, "maxStage", 7);
        set(saved, "flags", 3);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    keys(DOWN, DOWN, FIRE, FIRE, BACK, BACK);
    assertFalse("sound is off", app.soundOn);
    keys(UP, FIRE);
    waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);

    start();
    toMainMenu();
    assertFalse("sound stays off", app.soundOn);
    // In the order prefs reads them: sound off, the scores at indexes 1 and 6, stage 7 and flags
    // 3.
    assertArrayEquals(new int[] { 0, 1234, 0, 0, 0, 0, 567, 0, 0, 0, 0, 7, 3 }, prefs());
    Object loaded = field(app, "saveData");
    assertEquals(1234, ((int[]) field(loaded, "scores"))[0]);
    assertEquals(567, ((int[]) field(loaded, "altScores"))[0]);
    assertEquals(7, field(loaded, "maxStage"));
    assertEquals(3, field(loaded, "flags"));
  }
}
