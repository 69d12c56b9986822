/*
 * Base MIDlet that owns the canvas, resource loader and MIDI player, and leaves drawing, input and
 * lifecycle hooks to subclasses. The first startApp starts the canvas runner thread and calls
 * init; later starts call resume. Each tick measures the time since the previous one. While
 * exitCode is 0 or 5, it either waits on a running load and passes the loader to setScreen, or
 * passes the elapsed time to onTick. Any other exitCode calls destroyApp and notifyDestroyed.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet
{
  public GameCanvas runner;
  public LoadRunner config;
  public boolean soundOn;
  public int exitCode;
  public int state;
  private boolean firstStart;
  private long lastTick;
  private boolean paused;
  public MidiPlayer midiPlayer;

  public GameMidlet()
  {
    this.firstStart = true;
    String baseUrl = getAppProperty("RES-Url");
    // A missing RES-Url property is replaced, so LoadRunner never gets null.
    if (null == baseUrl) {
      baseUrl = "";
    }
    this.exitCode = 0;
    this.paused = false;
    this.state = 0;
    this.runner = new GameCanvas(this);
    this.config = new LoadRunner(baseUrl);
    this.midiPlayer = new MidiPlayer();
  }

  public abstract void draw();

  public abstract void onKeyPress(int keyCode);

  public abstract void onKeyRelease(int keyCode);

  public abstract boolean isKeyDown(int keyCode);

  public abstract void init();

  public abstract void shutdown();

  public abstract void pause();

  public abstract void resume();

  public int playSound(ResourcePath r)
  {
    if (this.soundOn) {
      return this.midiPlayer.play(r);
    }
    return 0;
  }

  public int getSoundPosition()
  {
    return this.midiPlayer.getPosition();
  }

  public void startApp()
    throws MIDletStateChangeException
  {
    if (this.firstStart)
    {
      this.firstStart = false;
      this.lastTick = System.currentTimeMillis();
      new Thread(this.runner).start();
      init();
    }
    else
    {
      resume();
    }
  }

  public void pauseApp()
  {
    pause();
  }

  public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException
  {
    shutdown();
  }

  public abstract void setScreen(AssetLoader loader);

  public abstract void onTick(long elapsed);

  public void tick()
  {
    if (PunApp.splashActive) {
      // lastTick is not updated during the splash, so the first tick after it gets a delta that
      // covers the whole splash.
      return;
    }
    long newTick = System.currentTimeMillis();
    long delta = newTick - this.lastTick;
    this.lastTick = newTick;
    if ((this.exitCode == 0) || (this.exitCode == 5))
    {
      if (this.config.isRunning())
      {
        this.exitCode = this.config.waitForLoad(500L);
        setScreen(this.config.loader);
      }
      else
      {
        // Math.max keeps the elapsed time at least 1 when two ticks fall in the same millisecond.
        onTick(Math.max(1L, delta));
      }
    }
    else
    {
      try
      {
        destroyApp(true);
      }
      catch (MIDletStateChangeException e) {
      }
      notifyDestroyed();
    }
  }
}
