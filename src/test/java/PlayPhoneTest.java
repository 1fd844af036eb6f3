import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/**
 * New game and continue through the real MIDlet with the shipped data: the story captions and pages,
 * play on map 0 (player, two enemies, a pickup), the pause popup's return to base (hub map 100, which
 * saves), and Continue from that saved record into the hub.
 */
public class PlayPhoneTest {
    static int num(Object o) { return ((Number) o).intValue(); }
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    /** Presses a key and gives the game a few frames (it keeps one key per 55 ms frame). */
    static void key(Phone phone, int code) { phone.key(code); sleep(250); }

    static int map(Phone phone) { return num(phone.get(phone.midlet(), "screen.game.animator.viewport.sceneId")); }

    static boolean playing(Phone phone, int mode2) {
        return num(phone.get("GameScreen", "state")) == 3 && phone.get(phone.midlet(), "screen.game.battle") != null
                && num(phone.get("GameState", "mode2")) == mode2;
    }

    /** Sprites on a layer of the scene. */
    static int units(Phone phone, int layer) {
        Object[] layers = (Object[]) phone.get(phone.midlet(), "screen.game.animator.frameSet.layers");
        return num(phone.get(layers[layer], "count"));
    }

    /** From the start through the sound prompt (music off) and the title to the main menu with its rows settled. */
    static Object menu(Phone phone) { return menu(phone, Phone.SOFT_RIGHT); }

    /** The same, answering the sound prompt with a soft key: left turns music on, right off. */
    static Object menu(Phone phone, int soundKey) {
        Phone.await("the menu screen", () -> num(phone.get("GameScreen", "state")) == 2);
        Object menu = phone.get(phone.midlet(), "screen.game.menu");
        assertTrue("the sound prompt", Phone.until(10000, () -> num(phone.get(menu, "state")) == 2));
        key(phone, soundKey);
        assertTrue("the main menu", Phone.until(15000, () -> {
            if (num(phone.get(menu, "state")) == 4) key(phone, Phone.FIRE);
            return num(phone.get(menu, "state")) == 5 && num(phone.get(menu, "phase")) == 2;
        }));
        return menu;
    }

    @Test
    public void newGamePlaysMap0ThenReturnsToBaseAndContinueOpensTheHub() {
        Phone phone = Phone.start("MainMid");
        RecordStoreManager records = phone.recordStores;
        try {
            menu(phone);
            key(phone, Phone.FIRE); // row 0: new game
            assertTrue("the story on map 0", Phone.until(20000, () -> playing(phone, 5)));
            assertEquals(0, map(phone));
            // Four captions fade in and out by themselves, then the right soft key turns the pages.
            assertTrue("the story pages", Phone.until(40000, () -> num(phone.get("GameState", "kind")) == 0));
            for (int page = 0; page < 3; page++) key(phone, Phone.SOFT_RIGHT);
            assertTrue("play on map 0", Phone.until(5000, () -> playing(phone, 0)));
            // The start zone under the player runs /st/s0 "start", which ends the cutscene.
            assertTrue("the start script", Phone.until(5000, () -> !(Boolean) phone.get("CommandExecutor", "cutsceneActive")));
            assertEquals(0, map(phone));
            assertEquals("the player", 1, units(phone, 2));
            assertTrue("two enemies", units(phone, 1) >= 2);
            assertEquals("a pickup", 1, units(phone, 11));

            // Pause popup (left soft key), row 1 "return to base", confirm: the hub loads and is saved.
            key(phone, Phone.SOFT_LEFT);
            assertEquals(2, num(phone.get("GameState", "mode2")));
            key(phone, Phone.DOWN);
            key(phone, Phone.FIRE);
            key(phone, Phone.SOFT_LEFT);
            assertTrue("the hub", Phone.until(10000, () -> playing(phone, 1) && map(phone) == 100));
            assertTrue("the save record", Arrays.asList(records.listRecordStores()).contains("HXWJT"));
        } finally {
            phone.stop();
        }

        Phone again = Phone.start("MainMid", records);
        try {
            menu(again);
            key(again, Phone.DOWN);
            key(again, Phone.FIRE); // row 1: continue
            assertTrue("the hub from the save", Phone.until(20000, () -> playing(again, 1) && map(again) == 100));
            assertTrue("continue loaded the save", (Boolean) again.get("MenuScreen", "soundOn"));
        } finally {
            again.stop();
        }
    }
}
