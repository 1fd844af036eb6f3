import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The player beaten on map 0 (one game start, the story takes about 25 s): the enemies' hits
 * take hit points, by at most their damage less the armour (stat 14) each, down to 0; the results then
 * open on the failure page (hover 4), and the left soft key returns to the hub with nothing settled,
 * unlocked or marked done. The hit points are lowered by test code first, so two hits end it.
 */
public class DeathPhoneTest {
    static int num(Object o) { return ((Number) o).intValue(); }
    static Object hub(Phone p, String field) { return HubPhoneTest.hub(p, field); }

    @Test
    public void onMap0EnemyHitsBeatThePlayerIntoTheFailurePageAndBackToTheHub() {
        Phone phone = CombatPhoneTest.play();
        try {
            short[] stats = CombatPhoneTest.stats(phone);
            int damage = num(phone.call(CombatPhoneTest.sprites(phone), "getAttribute", (byte) 1, (short) 0, (byte) 8));
            int perHit = damage - stats[14];
            assertTrue("a hit gets through the armour", perHit > 0);
            int money = HubPhoneTest.stamp(phone), score = num(phone.get("TokenCodes", "score"));
            boolean[] locked = ((boolean[]) hub(phone, "locked")).clone(), done = ((boolean[]) hub(phone, "done")).clone();
            int hits = num(phone.get("GameState", "damageBase"));
            stats[8] = (short) (2 * perHit);

            assertTrue("the hit points fall", Phone.until(30000, () -> stats[8] < 2 * perHit));
            int fall = 2 * perHit - stats[8], counted = num(phone.get("GameState", "damageBase")) - hits;
            assertTrue("by at most the damage less armour a hit: " + fall + " in " + counted, fall <= perHit * counted);
            assertTrue("the results", Phone.until(30000, () -> num(phone.get("GameState", "mode2")) == 4));
            assertEquals("0 hit points", 0, stats[8]);
            assertTrue("the failure page", Phone.until(5000, () -> num(phone.get("GameState", "hover")) == 4));
            assertEquals("no settled score", 0, num(phone.get("GameState", "bonus")));
            assertEquals(score, num(phone.get("TokenCodes", "score")));

            PlayPhoneTest.key(phone, Phone.SOFT_LEFT);
            assertTrue("the hub", Phone.until(10000, () -> PlayPhoneTest.playing(phone, 1) && PlayPhoneTest.map(phone) == 100));
            assertEquals("no award", money, HubPhoneTest.stamp(phone));
            assertEquals(score, num(phone.get("TokenCodes", "score")));
            assertArrayEquals("nothing marked done", done, (boolean[]) hub(phone, "done"));
            assertArrayEquals("nothing unlocked", locked, (boolean[]) hub(phone, "locked"));
        } finally {
            phone.stop();
        }
    }
}
