import static org.junit.Assert.*;

import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import org.junit.Test;

/**
 * Music per stage with music on: each map's load picks its track (GameState.selectMusic)
 * and the player starts it; the pause popup's music row stops it. The MIDI player is MicroEmulator's, on
 * Java Sound with the tests' silent audio line (SilentAudio). The silent /gameN.mid files differ only in
 * length, N bars of 384 ticks, which is how a test tells them apart.
 */
public class MusicPhoneTest {
    static final int STARTED = 400, PREFETCHED = 300; // javax.microedition.media.Player states

    static int num(Object o) { return ((Number) o).intValue(); }
    static void key(Phone p, int code) { PlayPhoneTest.key(p, code); }
    static Object player(Phone p) { return p.get("MidiPlayer", "player"); }
    static int state(Phone p) { Object player = player(p); return player == null ? -1 : num(p.call(player, "getState")); }
    static Sequencer sequencer(Phone p) { return (Sequencer) p.get(player(p), "sequencer"); }

    /** Which /gameN.mid the player holds: N. */
    static long track(Phone p) { return ((Sequence) p.get(player(p), "sequence")).getTickLength() / 384; }

    static void assertPlaying(Phone p, int track) {
        assertTrue("started", Phone.until(5000, () -> state(p) == STARTED));
        assertEquals("/game" + track + ".mid", track, track(p));
        assertTrue("the sequencer runs", Phone.until(2000, () -> sequencer(p).isRunning()));
    }

    @Test
    public void eachStagePlaysItsTrackAndTheMusicRowStopsIt() {
        Phone phone = Phone.start("MainMid");
        try {
            HubPhoneTest.toHub(phone, Phone.SOFT_LEFT); // the sound prompt answered yes
            assertTrue("music on", (Boolean) phone.get("MenuScreen", "linkOpen"));
            assertPlaying(phone, 1); // the hub, map 100
            GatePhoneTest.toMission1(phone);
            assertPlaying(phone, 2);

            // The pause popup's music row (4) turns music off and stops the track.
            key(phone, Phone.SOFT_LEFT);
            GatePhoneTest.popupRow(phone, 4);
            key(phone, Phone.FIRE);
            assertFalse("music off", (Boolean) phone.get("MenuScreen", "linkOpen"));
            assertEquals("stopped", PREFETCHED, state(phone));
            assertFalse(sequencer(phone).isRunning());
        } finally {
            phone.stop();
        }
    }
}
