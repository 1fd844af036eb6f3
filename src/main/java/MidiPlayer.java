/*
 * Plays one MIDI resource at a time through a single static Player shared by all callers. playFile
 * must come first: it stops and closes any earlier player and creates a new one from the resource
 * stream. playMusic, setVolume, stopMusic and releaseMusic then act on that player.
 */
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener {

    static Player player;
    static final String MIDI_MIME_TYPE = "audio/midi";
    static InputStream midiStream;

    public static void playFile(String path) {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
            midiStream = Thread.currentThread().getClass().getResourceAsStream(path);
            player = Manager.createPlayer(midiStream, MIDI_MIME_TYPE);
            midiStream.reset();
        } catch (Exception ex) {
            System.out.println("midi init fail");
        }
    }

    /**
     * Only the first VolumeControl found gets the level; with no player this does nothing.
     */
    static void setVolume(int level) {
        if (player == null) {
            return;
        }
        Control[] controls = player.getControls();
        for (int index = 0; index < controls.length; index++) {
            if (controls[index] instanceof VolumeControl) {
                ((VolumeControl) controls[index]).setLevel(level);
                return;
            }
        }
    }

    public static void playMusic(boolean loop, int volume) {
        try {
            // A loop count of -1 repeats without end and 1 plays once; only looping playback is
            // prefetched before start.
            player.setLoopCount(loop ? -1 : 1);
            if (loop) {
                player.prefetch();
            }
            player.start();
            // The volume is applied after start, once the player is running.
            setVolume(volume);
        } catch (Exception ex) {
            System.out.println("midi play fail");
            ex.printStackTrace();
        }
    }

    public static void stopMusic() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ex) {
        }
    }

    /**
     * After this the player is gone, so playFile must run again before playMusic.
     */
    public static void releaseMusic() {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.close();
            player = null;
        } catch (Exception ex) {
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
    }
}
