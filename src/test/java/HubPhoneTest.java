import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/**
 * The hub (map 100) after a new game's return to base: the stage graph, the option list, the
 * weapon shop, the mystery shop's goods behind the trial gate, entering a stage (which saves),
 * quitting to the title (which saves), and Continue restoring money and unlocks into the hub.
 */
public class HubPhoneTest {
    static int num(Object o) { return ((Number) o).intValue(); }
    static void key(Phone p, int code) { PlayPhoneTest.key(p, code); }
    static Object hub(Phone p, String field) { return p.get(p.get(p.midlet(), "screen.game.battle"), field); }
    static int stamp(Phone p) { return num(hub(p, "inventory.stamp")); }

    /** New game, the story, play on map 0, then the pause popup's return to base. */
    static void toHub(Phone p) { toHub(p, Phone.SOFT_RIGHT); }

    static void toHub(Phone p, int soundKey) {
        PlayPhoneTest.menu(p, soundKey);
        key(p, Phone.FIRE);
        assertTrue(Phone.until(20000, () -> PlayPhoneTest.playing(p, 5)));
        assertTrue(Phone.until(40000, () -> num(p.get("GameState", "kind")) == 0));
        for (int page = 0; page < 3; page++) key(p, Phone.SOFT_RIGHT);
        assertTrue(Phone.until(5000, () -> PlayPhoneTest.playing(p, 0)));
        key(p, Phone.SOFT_LEFT); key(p, Phone.DOWN); key(p, Phone.FIRE); key(p, Phone.SOFT_LEFT);
        assertTrue("the hub", Phone.until(10000, () -> PlayPhoneTest.playing(p, 1) && PlayPhoneTest.map(p) == 100));
        ready(p);
    }

    /** Keys reach the hub once its opening fade is over. */
    static void ready(Phone p) {
        assertTrue("input", Phone.until(10000, () -> !(Boolean) p.get("GameState", "busy") && !(Boolean) p.get("GameState", "paused")));
        sleep(300);
    }

    static void sleep(long ms) { PlayPhoneTest.sleep(ms); }

    @Test
    public void hubShopsGateQuitAndContinue() {
        Phone phone = Phone.start("MainMid");
        RecordStoreManager records = phone.recordStores;
        int money;
        try {
            toHub(phone);
            // The stage graph; entry 0 leads down to 1 and back; right has no link from 0.
            assertEquals(0, num(hub(phone, "currentWeapon")));
            key(phone, Phone.RIGHT);
            assertEquals(0, num(hub(phone, "currentWeapon")));
            key(phone, Phone.DOWN);
            assertEquals(1, num(hub(phone, "currentWeapon")));
            key(phone, Phone.SOFT_LEFT); // entry 1 is still locked: nothing opens
            assertEquals(1, num(phone.get("GameState", "mode2")));
            assertFalse((Boolean) phone.get("GameState", "busy"));
            key(phone, Phone.UP);
            assertEquals(0, num(hub(phone, "currentWeapon")));
            // The option list: mystery shop, weapon shop, help, options, quit.
            key(phone, Phone.SOFT_RIGHT);
            assertEquals(1, num(hub(phone, "exitCode")));
            assertArrayEquals(new byte[] {2, 3, 5, 6, 7}, (byte[]) hub(phone, "menuItems"));

            // The mystery shop's goods say "cannot open before activation"; nothing is granted.
            money = stamp(phone);
            key(phone, Phone.SOFT_LEFT);
            assertEquals(2, num(hub(phone, "exitCode")));
            key(phone, Phone.SOFT_LEFT);
            assertEquals("the offer overlay", 4, num(phone.get("GameScreen", "state")));
            assertEquals("cannot open before activation", -1, num(phone.get("GameState", "musicState")));
            key(phone, Phone.SOFT_RIGHT);
            assertTrue(Phone.until(2000, () -> num(phone.get("GameScreen", "state")) == 3));
            assertEquals(money, stamp(phone));
            assertFalse((Boolean) phone.get("GameState", "forceAllowed"));
            key(phone, Phone.SOFT_RIGHT);
            assertEquals(1, num(hub(phone, "exitCode")));

            // The weapon shop sells item 33 (price 100) with enough money, refuses 99 of it.
            key(phone, Phone.DOWN);
            key(phone, Phone.SOFT_LEFT);
            assertEquals(3, num(hub(phone, "exitCode")));
            assertTrue(Phone.until(3000, () -> num(hub(phone, "state")) == 1));
            key(phone, Phone.DOWN);                       // item 33
            key(phone, Phone.SOFT_LEFT);                  // quantity 1
            key(phone, Phone.SOFT_LEFT);                  // price box
            assertEquals(100, num(hub(phone, "price")));
            key(phone, Phone.SOFT_LEFT);                  // buy
            assertEquals(money - 100, stamp(phone));
            short[][] texts = (short[][]) hub(phone, "images");
            assertArrayEquals("success", texts[2], (short[]) hub(phone, "currentImage"));
            key(phone, Phone.SOFT_LEFT);                  // close the message
            key(phone, Phone.SOFT_LEFT);                  // quantity picker
            key(phone, Phone.LEFT);                       // 1 wraps to 99
            key(phone, Phone.SOFT_LEFT);                  // price box: 9900
            key(phone, Phone.SOFT_LEFT);                  // too little money
            assertEquals(money - 100, stamp(phone));
            assertArrayEquals("failure", texts[3], (short[]) hub(phone, "currentImage"));
            money = stamp(phone);
            key(phone, Phone.SOFT_RIGHT);
            key(phone, Phone.SOFT_RIGHT);
            assertTrue(Phone.until(3000, () -> num(hub(phone, "exitCode")) == 1));

            // Quit (row 4) saves and shows the title screen.
            for (int row = 1; row < 4; row++) key(phone, Phone.DOWN);
            key(phone, Phone.SOFT_LEFT);
            assertEquals(7, num(hub(phone, "exitCode")));
            key(phone, Phone.SOFT_LEFT);
            assertTrue("the title", Phone.until(10000, () -> num(phone.get("GameScreen", "state")) == 2
                    && num(phone.get(phone.midlet(), "screen.game.menu.state")) == 4));
            assertNull(phone.get(phone.midlet(), "screen.game.battle"));
            assertTrue(Arrays.asList(records.listRecordStores()).contains("HXWJT"));
        } finally {
            phone.stop();
        }

        Phone again = Phone.start("MainMid", records);
        try {
            PlayPhoneTest.menu(again);
            key(again, Phone.DOWN);
            key(again, Phone.FIRE); // continue
            assertTrue("the hub", Phone.until(20000, () -> PlayPhoneTest.playing(again, 1) && PlayPhoneTest.map(again) == 100));
            assertEquals("money restored", money, stamp(again));
            assertTrue("unlocks restored", ((boolean[]) hub(again, "locked"))[0]);
            ready(again);
            // Entering unlocked entry 0 loads map 0 and saves at stage entry.
            key(again, Phone.SOFT_LEFT);
            assertTrue("map 0", Phone.until(10000, () -> PlayPhoneTest.playing(again, 5) && PlayPhoneTest.map(again) == 0));
        } finally {
            again.stop();
        }
    }
}
