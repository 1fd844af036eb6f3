import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A countdown mission running out (the failure page; one game start, the story takes about 25 s).
 * Hub entry 23 (Down, Down, Right from entry 0, past 1 and 2) is map 43, whose clock starts at 5:00; its unlock,
 * which an earlier mission's results grant, is set up by reflection. Once the clock is seen running, it is set
 * to its last seconds (standing for the wait). At 0:00 the results open on the failure page (hover 4), and the
 * left soft key returns to the hub with nothing settled, unlocked or marked done.
 */
public class TimerPhoneTest {
    static int num(Object o) { return ((Number) o).intValue(); }
    static void key(Phone p, int code) { PlayPhoneTest.key(p, code); }
    static Object hub(Phone p, String field) { return HubPhoneTest.hub(p, field); }
    static Object state(Phone p, String field) { return p.get("GameState", field); }
    static int clock(Phone p) { return 60 * num(state(p, "lockLevel")) + num(state(p, "lockCount")); }

    @Test
    public void theClockRunsOutIntoTheFailurePageAndBackToTheHub() {
        Phone phone = Phone.start("MainMid");
        try {
            HubPhoneTest.toHub(phone);
            boolean[] locked = (boolean[]) hub(phone, "locked");
            locked[23] = true; // an earlier mission's results
            boolean[] unlocks = locked.clone();
            for (int k : new int[] {Phone.DOWN, Phone.DOWN, Phone.RIGHT}) key(phone, k);
            assertEquals(23, num(hub(phone, "currentWeapon")));
            key(phone, Phone.SOFT_LEFT);
            GatePhoneTest.playOn(phone, 43);

            // The mm:ss clock shows and counts down from 5:00.
            assertTrue("the clock", (Boolean) state(phone, "hudVisible"));
            int start = clock(phone);
            assertTrue("from 5:00: " + start, start > 240 && start <= 300);
            assertTrue("the clock runs", Phone.until(5000, () -> clock(phone) < start));

            int money = HubPhoneTest.stamp(phone), score = num(phone.get("TokenCodes", "score"));
            phone.set("GameState", "lockLevel", (byte) 0); // time passes: the last two seconds
            phone.set("GameState", "lockCount", (byte) 2);
            assertTrue("the results", Phone.until(10000, () -> num(state(phone, "mode2")) == 4));
            assertEquals("0:00", 0, clock(phone));
            assertTrue("the failure page", Phone.until(5000, () -> num(state(phone, "hover")) == 4));
            assertFalse("cheatUsed consumed", (Boolean) state(phone, "cheatUsed"));
            assertEquals("no settled score", 0, num(state(phone, "bonus")));
            assertEquals(score, num(phone.get("TokenCodes", "score")));

            key(phone, Phone.SOFT_LEFT);
            assertTrue("the hub", Phone.until(10000, () -> PlayPhoneTest.playing(phone, 1) && PlayPhoneTest.map(phone) == 100));
            assertEquals("no award", money, HubPhoneTest.stamp(phone));
            assertEquals(score, num(phone.get("TokenCodes", "score")));
            assertFalse("not done", ((boolean[]) hub(phone, "done"))[23]);
            assertEquals("no best score", 0, ((int[]) state(phone, "bestScores"))[23]);
            PlayPhoneTest.sleep(1000);
            assertArrayEquals("nothing unlocked", unlocks, (boolean[]) hub(phone, "locked"));
        } finally {
            phone.stop();
        }
    }
}
