import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.util.RecordStoreImpl;

/**
 * Mission 1 from the hub to its end, then the trial gate (one game start: the story takes about 25 s).
 * The unlock of hub entry 1, which mission 0's results grant, is set up by reflection. Map 3's exit,
 * one cell above the start, leads to map 7, whose exit ends the mission: the results pages, the
 * unlock of entry 2, and the hub. Entry 2 then opens the activation offer, not the stage; the
 * stand-in set paid by this test only grants and saves activation.
 */
public class GatePhoneTest {
    static int num(Object o) { return ((Number) o).intValue(); }
    static void key(Phone p, int code) { PlayPhoneTest.key(p, code); }
    static Object hub(Phone p, String field) { return HubPhoneTest.hub(p, field); }
    static Object state(Phone p, String field) { return p.get("GameState", field); }

    /** Play on the map with the input free. */
    static void playOn(Phone p, int map) {
        assertTrue("map " + map, Phone.until(15000, () -> PlayPhoneTest.playing(p, 0) && PlayPhoneTest.map(p) == map
                && !(Boolean) state(p, "busy") && !(Boolean) p.get("CommandExecutor", "cutsceneActive")));
        PlayPhoneTest.sleep(300);
    }

    /** From the hub into mission 1 (entry 1; its unlock, which mission 0's results grant, set up by reflection): map 3. */
    static void toMission1(Phone p) {
        ((boolean[]) hub(p, "locked"))[1] = true;
        key(p, Phone.DOWN);
        key(p, Phone.SOFT_LEFT);
        playOn(p, 3);
    }

    /** In the popup, moves to a row and confirms it. */
    static void popupRow(Phone p, int row) {
        while (num(hub(p, "cursorCol")) != row) key(p, Phone.DOWN);
        key(p, Phone.FIRE);
    }

    /** Holds Up for a few 55 ms frames, a few times (the player may stand a moment after a load), until done. */
    static void walkUp(Phone p, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
            p.press(Phone.UP); PlayPhoneTest.sleep(600); p.release(Phone.UP); PlayPhoneTest.sleep(150);
        }
    }

    /** When the main save record was last written. */
    static long saved(Phone p) throws Exception {
        return ((RecordStoreImpl) p.recordStores.openRecordStore("HXWJT", false)).getLastModified();
    }

    @Test
    public void missionEndsWithResultsAndUnlockThenTheGateHoldsUntilPaid() throws Exception {
        Phone phone = Phone.start("MainMid");
        try {
            HubPhoneTest.toHub(phone);
            toMission1(phone);

            // Job 6: the status menu on the right soft key; Right turns its pages up to the SMS shop (6).
            key(phone, Phone.SOFT_RIGHT);
            assertEquals("the status menu", 3, num(state(phone, "mode2")));
            for (int page = 1; page <= 6; page++) {
                key(phone, Phone.RIGHT);
                assertEquals("page " + page, page, num(hub(phone, "menuPage")));
            }
            key(phone, Phone.SOFT_RIGHT);
            assertEquals("closed", 0, num(state(phone, "mode2")));

            // Job 7: the pause popup (left soft key): help opens a topic, music toggles, RSK resumes.
            key(phone, Phone.SOFT_LEFT);
            assertEquals("the popup", 2, num(state(phone, "mode2")));
            popupRow(phone, 2);
            assertEquals("help", 2, num(hub(phone, "cursorRow")));
            key(phone, Phone.SOFT_LEFT);
            assertEquals("a help topic", 1, num(hub(phone, "subState2")));
            key(phone, Phone.SOFT_RIGHT);
            key(phone, Phone.SOFT_RIGHT);
            popupRow(phone, 4);
            boolean music = (Boolean) phone.get("MenuScreen", "linkOpen");
            key(phone, Phone.FIRE);
            assertEquals("music toggled", !music, phone.get("MenuScreen", "linkOpen"));
            key(phone, Phone.FIRE);
            assertEquals(music, phone.get("MenuScreen", "linkOpen"));
            key(phone, Phone.SOFT_RIGHT);
            key(phone, Phone.SOFT_RIGHT);
            assertEquals("resumed", 0, num(state(phone, "mode2")));

            // Job 8: the exit above the start loads map 7, whose exit ends the mission.
            walkUp(phone, () -> (Boolean) state(phone, "busy") || PlayPhoneTest.map(phone) != 3);
            playOn(phone, 7);
            walkUp(phone, () -> num(state(phone, "mode2")) != 0);

            // Job 9: the results slide in (hover 2: kills, time, hits, score), then the award page
            // (hover 3) and the score page (hover 5); the right soft key unlocks and returns to base.
            assertTrue("the results", Phone.until(10000, () -> num(state(phone, "mode2")) == 4
                    && num(state(phone, "hover")) == 2));
            int score = num(state(phone, "bonus"));
            key(phone, Phone.SOFT_LEFT);
            assertEquals("the award page", 3, num(state(phone, "hover")));
            assertEquals("best score kept", score, ((int[]) state(phone, "bestScores"))[1]);
            key(phone, Phone.SOFT_LEFT);
            assertEquals("the score page", 5, num(state(phone, "hover")));
            int money = HubPhoneTest.stamp(phone);
            key(phone, Phone.SOFT_RIGHT);
            assertTrue("the hub", Phone.until(10000, () -> PlayPhoneTest.playing(phone, 1) && PlayPhoneTest.map(phone) == 100));
            assertEquals("the award", money + score, HubPhoneTest.stamp(phone));
            assertTrue("done", ((boolean[]) hub(phone, "done"))[1]);
            assertTrue("entry 2 unlocked", Phone.until(10000, () -> ((boolean[]) hub(phone, "locked"))[2]));
            HubPhoneTest.ready(phone);

            // Entry 2 opens the activation offer, not the stage.
            assertEquals(1, num(hub(phone, "currentWeapon")));
            key(phone, Phone.DOWN);
            assertEquals(2, num(hub(phone, "currentWeapon")));
            key(phone, Phone.SOFT_LEFT);
            assertEquals("the offer overlay", 4, num(phone.get("GameScreen", "state")));
            assertEquals(9, num(state(phone, "nextMode")));
            assertEquals("the offer, not a refusal", 0, num(state(phone, "musicState")));
            assertFalse("no stage", (Boolean) state(phone, "busy"));
            assertEquals(100, PlayPhoneTest.map(phone));
            // Through the offer pages to the confirmation: the stand-in sends nothing, nothing is granted.
            Object engine = phone.get("AppLoader", "engine");
            assertTrue("the engine's pages", Phone.until(3000, () -> {
                if (num(state(phone, "musicState")) == 0) key(phone, Phone.SOFT_LEFT);
                return num(state(phone, "musicState")) == 1;
            }));
            key(phone, Phone.SOFT_LEFT);
            assertEquals("confirm", 3, num(phone.get(engine, "state")));
            key(phone, Phone.SOFT_LEFT);
            assertEquals("not paid", 5, num(phone.get(engine, "state")));
            assertFalse((Boolean) state(phone, "forceAllowed"));
            key(phone, Phone.SOFT_LEFT);
            assertTrue("back to the hub", Phone.until(2000, () -> num(phone.get("GameScreen", "state")) == 3));
            assertFalse((Boolean) state(phone, "forceAllowed"));

            // The stand-in set paid by this test; the reward grants and saves activation.
            HubPhoneTest.ready(phone);
            key(phone, Phone.SOFT_LEFT);
            assertEquals(4, num(phone.get("GameScreen", "state")));
            assertTrue("the engine's pages", Phone.until(3000, () -> {
                if (num(state(phone, "musicState")) == 0) key(phone, Phone.SOFT_LEFT);
                return num(state(phone, "musicState")) == 1;
            }));
            phone.set(engine, "state", phone.get(engine, "doneState"));
            assertTrue("activated", Phone.until(2000, () -> (Boolean) state(phone, "forceAllowed")));
            assertTrue("saved", Phone.until(2000, () -> java.util.Arrays.asList(phone.recordStores.listRecordStores()).contains("HXWJT_SMS")));
            PlayPhoneTest.sleep(300);
            RecordStoreImpl sms = (RecordStoreImpl) phone.recordStores.openRecordStore("HXWJT_SMS", false);
            sms.setOpen(true);
            byte[] flags = sms.getRecord(1);
            assertEquals("the saved activation flag (0 is true)", 0, flags[4]);
            key(phone, Phone.SOFT_LEFT);
            assertTrue("out of the offer", Phone.until(2000, () -> num(phone.get("GameScreen", "state")) == 3
                    && num(state(phone, "musicState")) == 0));

            // Job 14: quit from the popup (row 5) in mission 1 releases and saves the game; the title shows.
            HubPhoneTest.ready(phone);
            key(phone, Phone.UP);
            key(phone, Phone.SOFT_LEFT);
            playOn(phone, 3);
            long entered = saved(phone);
            key(phone, Phone.SOFT_LEFT);
            popupRow(phone, 5);
            assertEquals("the quit confirmation", 4, num(hub(phone, "cursorRow")));
            key(phone, Phone.FIRE);
            assertTrue("the title", Phone.until(10000, () -> num(phone.get("GameScreen", "state")) == 2
                    && num(phone.get(phone.midlet(), "screen.game.menu.state")) == 4));
            assertNull(phone.get(phone.midlet(), "screen.game.battle"));
            assertTrue("saved at the quit", saved(phone) > entered);
        } finally {
            phone.stop();
        }
    }
}
