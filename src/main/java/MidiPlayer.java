/*
 * Plays a MIDI classpath resource through one static Player shared by all instances. A play call
 * with firstPlay set rebuilds the player, and other calls stop and start the existing one. Any
 * caught failure stores a label in status and sets firstPlay again, so the next call rebuilds.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements PlayerListener {
    public static Player player;
    public static String status = "NULL";

    /**
     * Static, so it is shared by all instances; true means the next play call builds a new player.
     */
    public static boolean firstPlay = true;
    private MidiPlayerSlot[] slots = new MidiPlayerSlot[6];
    private int activeSlot;

    public MidiPlayer() {
        for (int i = 0; i < 6; i++) {
            slots[i] = new MidiPlayerSlot(this);
        }
        activeSlot = -1;
    }

    /**
     * The path is read only when a player is built and is otherwise ignored; the method always
     * returns 0.
     */
    public int play(ResourcePath path) {
        if(firstPlay) {
            firstPlay = false;
            String file = path.getPath();
            try {
                releasePlayer();
                player = Manager.createPlayer(this.getClass().getResourceAsStream(file), "audio/midi");
                player.realize();
                player.prefetch();
                player.addPlayerListener(this);
                player.start();
            } catch (IOException e) {
                status = "firstIO";
                firstPlay = true;
            } catch (MediaException e) {
                status = "firstMedia";
                firstPlay = true;
            } catch (RuntimeException e) {
                status = "firstRuntime";
                firstPlay = true;
            }
        } else {
            try {
                // Stop then start resumes from the current media time rather than rewinding to the
                // beginning.
                player.stop();
                player.start();
            } catch (MediaException e) {
                status = "notfirstMedia";
                firstPlay = true;
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * A failed stop is only recorded, and deallocate and close still run before the field is
     * cleared.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
                firstPlay = true;
                status = "stopMedia";
            }
            player.deallocate();
            player.close();
            player = null;
        }
    }

    public void playerUpdate(Player p, String event, Object eventData) {


    }
    public int getPosition() {
        return 0;
    }

}
