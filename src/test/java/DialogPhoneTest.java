import static org.junit.Assert.*;

import org.junit.Test;

/**
 * On map 7 (mission 1's second area) a zone three cells left of the start runs script
 * s70, a dialog of three pages; Fire turns its pages and closes it after the last, which frees the input.
 */
public class DialogPhoneTest {
    static int num(Object o) { return ((Number) o).intValue(); }
    static Object state(Phone p, String field) { return p.get("GameState", field); }
    static boolean open(Phone p) { return (Boolean) state(p, "audio.menuReady"); }
    static int page(Phone p) { return num(state(p, "audio.menu.pageIndex")); }
    static boolean cutscene(Phone p) { return (Boolean) p.get("CommandExecutor", "cutsceneActive"); }

    @Test
    public void aZoneOpensADialogWhosePagesFireTurnsUntilItCloses() {
        Phone phone = Phone.start("MainMid");
        try {
            HubPhoneTest.toHub(phone);
            GatePhoneTest.toMission1(phone);
            GatePhoneTest.walkUp(phone, () -> (Boolean) state(phone, "busy") || PlayPhoneTest.map(phone) != 3);
            GatePhoneTest.playOn(phone, 7);

            // Walking left from the start reaches the zone: the script locks the input and opens the dialog.
            assertFalse(open(phone));
            // Held in bursts: the player may stand a moment after a load (as GatePhoneTest.walkUp).
            boolean opened = false;
            for (int i = 0; i < 8 && !opened; i++) {
                phone.press(Phone.LEFT);
                opened = Phone.until(600, () -> open(phone));
                phone.release(Phone.LEFT);
                PlayPhoneTest.sleep(150);
            }
            assertTrue("the dialog opened", opened);
            assertTrue("input locked", cutscene(phone));
            assertEquals("page 1", 1, page(phone));
            int pages = num(state(phone, "audio.menu.pageCount"));
            assertEquals("three pages", 3, pages);

            // Fire finishes a page still being revealed, then turns it.
            for (int p = 2; p <= pages; p++) {
                int next = p;
                assertTrue("page " + p, Phone.until(3000, () -> {
                    if (page(phone) != next) PlayPhoneTest.key(phone, Phone.FIRE);
                    return page(phone) == next;
                }));
                assertTrue(open(phone));
                assertTrue(cutscene(phone));
            }

            // Fire after the last page closes the dialog; the script ends and frees the input.
            assertTrue("closed", Phone.until(3000, () -> {
                if (open(phone)) PlayPhoneTest.key(phone, Phone.FIRE);
                return !open(phone);
            }));
            assertTrue("input free", Phone.until(2000, () -> !cutscene(phone)));
            assertEquals(-1, num(phone.get("CommandExecutor", "pendingMenuId")));
            assertEquals(7, PlayPhoneTest.map(phone));
            assertEquals(0, num(state(phone, "mode2")));
            int x = CombatPhoneTest.x(phone);
            CombatPhoneTest.hold(phone, Phone.RIGHT, 600);
            assertTrue("the player walks again", CombatPhoneTest.x(phone) > x);
        } finally {
            phone.stop();
        }
    }
}
