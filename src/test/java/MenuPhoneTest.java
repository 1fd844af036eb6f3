import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The main menu's rows and the pause page, each from a fresh start of MainMid in the
 * headless phone: splash skipped, music declined, title passed, then the menu rows are keyed in as
 * a player does. Menu rows (mode 1, sms.dat byte 0 = 0): 0 new game, 1 continue, 2 game centre,
 * 3 user info, 4 ranking, 5 music, 6 help, 7 about, 8 exit; the right soft key opens more games.
 */
public class MenuPhoneTest {
    static final int MENU = 5;
    Phone phone;

    @Before public void toMenu() {
        phone = Phone.start("MainMid");
        toTitle(phone, Phone.SOFT_RIGHT);
        key(Phone.FIRE, () -> menuState(phone) == MENU && num(menu(phone), "phase") == 2);
    }

    @After public void stop() { phone.stop(); }

    // --- helpers, also used by StartPhoneTest

    static Object menu(Phone p) {
        Object game = p.get(p.midlet(), "screen.game");
        return game == null ? null : p.get(game, "menu");
    }

    static int menuState(Phone p) { Object m = menu(p); return m == null ? -1 : num(p, m, "state"); }
    static int gameState(Phone p) { return ((Number) p.get("GameScreen", "state")).intValue(); }
    static int num(Phone p, Object target, String path) { return ((Number) p.get(target, path)).intValue(); }
    int num(Object target, String path) { return num(phone, target, path); }

    /** From the start: skips the splash logos (any key), answers the music prompt, waits out the title's fade-in. */
    static void toTitle(Phone p, int answer) {
        Phone.await("the menu screen", () -> menuState(p) >= 0);
        for (int i = 0; i < 20 && !Phone.until(100, () -> menuState(p) == 2); i++) p.key(Phone.FIRE);
        Phone.await("the music prompt", () -> menuState(p) == 2);
        p.key(answer);
        Phone.await("the title, faded in", () -> menuState(p) == 4 && num(p, menu(p), "fadeAlpha") == 0);
    }

    /** One key, then waits for its effect: the game keeps only the latest key of a frame. */
    void key(int code, java.util.function.BooleanSupplier effect) {
        phone.key(code);
        Phone.await("the effect of key " + code, effect);
    }

    int row() { return num(menu(phone), "spriteIndex"); }

    /** Moves the cursor down to the row and confirms it with the left soft key. */
    void open(int row, int state) {
        while (row() != row) { int from = row(); key(Phone.DOWN, () -> row() != from); }
        key(Phone.SOFT_LEFT, () -> menuState(phone) == state);
    }

    // MenuScreen.textPanel: the text the help, about and online pages show.
    int textOffset() { return ((Number) phone.get("MenuScreen", "textPanel.pageOffset")).intValue(); }
    Object textCodes() { return phone.get("MenuScreen", "textPanel.codes"); }
    String text() { char[] c = (char[]) phone.get("MenuScreen", "textPanel.chars"); return c == null ? null : new String(c); }

    // --- the menu

    @Test public void menuHasTenEntriesAndTheCursorWraps() {
        Object menu = menu(phone);
        assertArrayEquals(new byte[] {0, 1, 10, 8, 9, 3, 4, 5, 6, 2}, (byte[]) phone.get(menu, "itemOrder"));
        assertFalse("music was declined", (Boolean) phone.get("MenuScreen", "linkOpen"));
        key(Phone.UP, () -> row() == 8);
        key(Phone.DOWN, () -> row() == 0);
        key(Phone.DOWN, () -> row() == 1);
    }

    @Test public void musicOptionStartsAndStopsTheMidiPlayer() {
        open(5, 6);
        Object player = phone.get("MidiPlayer", "player");
        // The game thread sets linkOpen before it starts or stops the player: wait for both.
        key(Phone.SOFT_LEFT, () -> (Boolean) phone.get("MenuScreen", "linkOpen") && phone.call(player, "getState").equals(400));
        assertEquals("STARTED", 400, phone.call(player, "getState"));
        key(Phone.SOFT_LEFT, () -> !(Boolean) phone.get("MenuScreen", "linkOpen") && phone.call(player, "getState").equals(300));
        assertEquals("stopped (PREFETCHED)", 300, phone.call(player, "getState"));
        key(Phone.SOFT_RIGHT, () -> menuState(phone) == MENU);
    }

    @Test public void helpHasThreeTopicsThatScroll() {
        open(6, 7);
        Object menu = menu(phone);
        String[] topics = {"helpAJText", "helpGZText", "helpWQText"};
        for (int topic = 0; topic < 3; topic++) {
            key(Phone.SOFT_LEFT, () -> num(menu, "listState") == 1);
            assertSame(topics[topic], ((short[][]) phone.get(menu, topics[topic]))[0], textCodes());
            key(Phone.DOWN, () -> textOffset() > 0);
            key(Phone.SOFT_RIGHT, () -> num(menu, "listState") == 0);
            int next = (topic + 1) % 3;
            key(Phone.DOWN, () -> num(menu, "pageIndex") == next);
        }
        key(Phone.SOFT_RIGHT, () -> menuState(phone) == MENU);
    }

    @Test public void aboutShowsTheTextBuiltFromSmsDatAndScrolls() {
        open(7, 8);
        String about = text();
        assertEquals(phone.get("AppLoader", "aboutText"), about);
        assertTrue(about, about.contains("Publisher") && about.contains("10000") && about.contains("mail@localhost"));
        key(Phone.DOWN, () -> textOffset() > 0);
        key(Phone.UP, () -> textOffset() == 0);
        key(Phone.SOFT_RIGHT, () -> menuState(phone) == MENU);
    }

    @Test public void moreGamesPagesCycleAndConfirmOpensTheirLink() {
        key(Phone.SOFT_RIGHT, () -> menuState(phone) == 21);
        Object menu = menu(phone);
        for (int page : new int[] {1, 2, 0}) key(Phone.DOWN, () -> num(menu, "selected") == page);
        key(Phone.UP, () -> num(menu, "selected") == 2);
        key(Phone.SOFT_LEFT, () -> num(menu, "viewMode") == 1);
        key(Phone.SOFT_LEFT, phone::destroyed);
        assertEquals("http://localhost/more/3", phone.lastUrl());
    }

    @Test public void gameCentreRowOpensGameCenterUrl() {
        open(2, 9);
        key(Phone.SOFT_LEFT, phone::destroyed);
        assertEquals("http://localhost/gamecenter", phone.lastUrl());
    }

    @Test public void onlineRowsShowTheCommunityAnswerOrItsFailure() {
        Object forum = phone.get("AppLoader", "splashScreen");
        open(3, 13);
        Phone.await("the user info answer", () -> text() != null);
        assertEquals("no accounts: failure", 1, phone.call(forum, "getResultState"));
        assertEquals(phone.call(forum, "getAnswer"), text());
        assertFalse(text().isEmpty());
        key(Phone.SOFT_RIGHT, () -> menuState(phone) == MENU);

        phone.call(forum, "uploadUserData", 1234, "ME", 0, 0, "", "", ""); // a score uploaded earlier
        open(4, 13);
        Phone.await("the ranking", () -> text() != null);
        assertEquals(0, phone.call(forum, "getResultState"));
        assertEquals("ME#t1234#r", text());
    }

    @Test public void exitConfirmEndsTheLoopAndDestroysTheMidlet() {
        open(8, 11);
        key(Phone.SOFT_LEFT, phone::destroyed);
        assertFalse((Boolean) phone.get(phone.midlet(), "screen.running"));
    }

    @Test public void hidingShowsThePausePageAndAKeyResumes() {
        key(Phone.DOWN, () -> row() == 1);
        key(Phone.DOWN, () -> row() == 2);
        phone.hide();
        Phone.await("the pause page", () -> gameState(phone) == 0);
        phone.show();
        key(Phone.FIRE, () -> gameState(phone) == 2);
        assertEquals(MENU, menuState(phone));
        assertEquals(2, row());
    }

    @Test public void newGameReachesTheLoadingScreenIntoTheGame() {
        Object game = phone.get(phone.midlet(), "screen.game");
        key(Phone.SOFT_LEFT, () -> gameState(phone) == 1 && num(game, "targetState") == 3);
        Phone.await("the menu freed", () -> phone.get(game, "menu") == null);
    }

    @Test public void continueWithoutSaveShowsNoRecord() { // a harmless mistake
        open(1, 10); // the "no record" page
        key(Phone.SOFT_RIGHT, () -> menuState(phone) == MENU);
    }
}
