/*
 * Presses Back once start-up loading is seen running in a state from 1 to 4, then waits until the
 * bridge no longer reports this app as the current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartBackTest extends Harness
{
  @Test
  public void backWhileStartUpLoadsEndsTheProgram() throws Exception
  {
    start();
    boolean[] pressed = { false };
    while (!pressed[0]) {
      run(() -> {
        if (app.config.isRunning() && PunApp.gameState >= 1 && PunApp.gameState <= 4) {
          app.runner.keyPressed(BACK);
          pressed[0] = true;
        }
      });
    }
    waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
  }
}
