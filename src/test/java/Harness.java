import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts PunApp once in this JVM in the runtime's headless mode, then drives it on the runtime's
 * event thread, where its own loop ticks and paints.
 */
public class Harness
{
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -21, SELECT = -22;
  public static PunApp app;
  public static Stage game;
  public static String rms = "memory";

  public static PunApp start(String... extra) throws Exception
  {
    String[] args = { "--device", "punapp/device.xml", "--rms", rms, "--appclassloader", "system", "PunApp" };
    String[] all = new String[args.length + extra.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(extra, 0, all, args.length, extra.length);
    Headless.main(all);
    app = (PunApp) MIDletBridge.getCurrentMIDlet();
    game = (Stage) field(app, "game");
    return app;
  }

  // Runs the action between two ticks of the game loop.
  public static void run(Runnable action) throws Exception
  {
    CountDownLatch done = new CountDownLatch(1);
    Display.getDisplay(app).callSerially(() -> { try { action.run(); } finally { done.countDown(); } });
    if (!done.await(10, TimeUnit.SECONDS)) {
      throw new AssertionError("the game loop did not run the action");
    }
  }

  public static void key(int code) throws Exception
  {
    run(() -> { app.runner.keyPressed(code); app.runner.keyReleased(code); });
  }

  public static void keys(int... codes) throws Exception
  {
    for (int code : codes) {
      key(code);
    }
  }

  public static void waitFor(String what, BooleanSupplier condition) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }

  // Skips the start-up screens with a key each.
  public static void toMainMenu() throws Exception
  {
    while (PunApp.gameState != 5) {
      run(() -> {
        if (PunApp.gameState >= 2 && PunApp.gameState <= 4 && !app.config.isRunning()) {
          app.runner.keyPressed(FIRE);
        }
      });
      Thread.sleep(20);
    }
  }

  // Kills each enemy as it walks in, until the stage changes.
  static void killTwelve() throws Exception
  {
    int first = game.stage;
    while (game.stage == first) {
      run(() -> {
        // The stage may have changed since the loop's test; the next level is left alone.
        if (game.stage != first) {
          return;
        }
        game.board.spawnTimer = 0;
        for (Enemy e = game.board.getFirstEnemy(); e != null; e = e.getNext()) {
          e.takeDamage(100000);
        }
      });
      Thread.sleep(50);
    }
  }

  // The saved record: sound (1 for on), five arcade scores, five story scores, stage, unlock bits.
  public static int[] prefs() throws Exception
  {
    int[] values = new int[13];
    run(() -> {
      try {
        RecordStore store = RecordStore.openRecordStore("prefs", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        values[0] = in.readBoolean() ? 1 : 0;
        for (int i = 1; i < 13; i++) {
          values[i] = in.readInt();
        }
        store.closeRecordStore();
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    return values;
  }

  // A private field of the game, read as the player would see its effect.
  public static Object field(Object owner, String name) throws Exception
  {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  // Sets a private field, as rounds played before the test would have.
  public static void set(Object owner, String name, Object value) throws Exception
  {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(owner, value);
  }
}
