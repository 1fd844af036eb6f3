/*
 * Drives a fresh MIDlet through start-up: the loading screen, both splash pages, the music prompt
 * and the title, then the main menu. Game and menu states are read through MenuPhoneTest's
 * helpers, and each step waits by polling until the expected state shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start-up: loading screen, splash logos, music prompt, title. */
public class StartPhoneTest {
    final Phone phone = Phone.start("MainMid");

    @After public void stop() { phone.stop(); }

    int menuState() { return MenuPhoneTest.menuState(phone); }

    @Test public void loadingSplashAndMusicPromptLeadToTheTitle() {
        Phone.await("the loading screen", () -> MenuPhoneTest.gameState(phone) == 1);
        Phone.await("the splash", () -> MenuPhoneTest.gameState(phone) == 2 && menuState() == 0);
        Object menu = MenuPhoneTest.menu(phone);
        Phone.await("the second splash page", () -> MenuPhoneTest.num(phone, menu, "spriteIndex") == 1);
        Phone.await("the music prompt", () -> menuState() == 2);
        phone.key(Phone.SOFT_LEFT); // yes (the menu tests answer no)
        Phone.await("the title", () -> menuState() == 4);
        assertTrue((Boolean) phone.get("MenuScreen", "linkOpen"));
        // Answering yes at the prompt is what makes the MIDI player reach the started state
        // checked here.
        assertEquals("STARTED", 400, phone.call(phone.get("MidiPlayer", "player"), "getState"));
    }

    @Test public void fireOnTheTitleOpensTheMainMenu() {
        MenuPhoneTest.toTitle(phone, Phone.SOFT_RIGHT);
        phone.key(Phone.FIRE);
        Phone.await("the main menu", () -> menuState() == MenuPhoneTest.MENU);
    }
}
