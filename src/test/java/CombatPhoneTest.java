import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play on map 0 through the real MIDlet with the shipped data (one game start: the story captions take
 * about 25 s and no key skips them): walk, dash, fire, enemies that act, pickups, the quick slot and
 * the exit cell; and on mission 1's first area (map 3): aim, the kill popup, the achievement and drops.
 */
public class CombatPhoneTest {
    static int num(Object o) { return ((Number) o).intValue(); }
    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    static Object sprites(Phone phone) { return phone.get(phone.midlet(), "screen.game.animator.frameSet"); }
    static int x(Phone phone) { return num(phone.call(sprites(phone), "getX", (byte) 2, (short) 0)); }
    static int y(Phone phone) { return num(phone.call(sprites(phone), "getY", (byte) 2, (short) 0)); }
    static int part(Phone phone) { return num(phone.call(sprites(phone), "getPartIndex", (byte) 2, (short) 0)); }
    /** The player's stats record (8 hit points, 9 their cap, 14 armour). */
    static short[] stats(Phone phone) {
        Object player = phone.get("GameState", "player");
        return (short[]) phone.call(phone.get("GameState", "playerStats"), "getValues", (short) num(phone.get(player, "playerId")));
    }
    static Object battle(Phone phone) { return phone.get(phone.midlet(), "screen.game.battle"); }

    /** Holds a key for a number of 55 ms frames (the game keeps one key event per frame). */
    static void hold(Phone phone, int code, long ms) { phone.press(code); sleep(ms); phone.release(code); sleep(150); }

    static Phone play() {
        Phone phone = Phone.start("MainMid");
        PlayPhoneTest.menu(phone);
        PlayPhoneTest.key(phone, Phone.FIRE); // new game
        assertTrue("the story", Phone.until(20000, () -> PlayPhoneTest.playing(phone, 5)));
        assertTrue("the story pages", Phone.until(40000, () -> num(phone.get("GameState", "kind")) == 0));
        for (int page = 0; page < 3; page++) PlayPhoneTest.key(phone, Phone.SOFT_RIGHT);
        assertTrue("play on map 0", Phone.until(5000, () -> PlayPhoneTest.playing(phone, 0)));
        assertTrue("the start script", Phone.until(5000, () -> !(Boolean) phone.get("CommandExecutor", "cutsceneActive")));
        return phone;
    }

    @Test
    public void onMap0ThePlayerWalksCollectsUsesAQuickSlotAndLeaves() {
        Phone phone = play();
        try {
            Object inventory = phone.get("GameState", "inventory");

            // Job 2: each direction moves the player that way while held. Walking up passes the pickup.
            int x0 = x(phone), y0 = y(phone);
            hold(phone, Phone.UP, 600);
            assertTrue("up walks up: " + y0 + " -> " + y(phone), y(phone) < y0 - 20);
            int y1 = y(phone);
            hold(phone, Phone.DOWN, 900);
            assertTrue("down walks down: " + y1 + " -> " + y(phone), y(phone) > y1 + 10);
            hold(phone, Phone.LEFT, 900);
            assertTrue("left walks left", x(phone) < x0 - 10);
            int x1 = x(phone);
            hold(phone, Phone.RIGHT, 900);
            assertTrue("right walks right: " + x1 + " -> " + x(phone), x(phone) > x1 + 10);
            // The double tap: two presses of one direction within 300 ms with full power (32).
            sleep(500);
            assertEquals(32, num(phone.get("GameState", "player.power")));
            phone.press(Phone.DOWN);
            sleep(80);
            phone.release(Phone.DOWN);
            sleep(60);
            phone.press(Phone.DOWN);
            assertTrue("the dash (part 4)", Phone.until(500, () -> part(phone) == 4));
            phone.release(Phone.DOWN);
            assertTrue("the dash drains power", Phone.until(1000, () -> num(phone.get("GameState", "player.power")) < 32));

            // Job 4: the pickup (part 18) gave item 33; the enemies walk up and hit the player.
            assertEquals("the pickup gives item 33", 1, num(phone.call(inventory, "countItems", (short) 33)));
            assertTrue("the enemies attack", Phone.until(5000, () -> num(phone.get("GameState", "damageBase")) > 0));

            // Job 5: the bag (status page 2) puts item 33 on quick slot 0; '*' below full HP drinks it.
            short[] stats = stats(phone);
            PlayPhoneTest.key(phone, Phone.SOFT_RIGHT);
            assertTrue("the status menu", Phone.until(2000, () -> num(phone.get("GameState", "mode2")) == 3));
            for (int k : new int[] {Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE}) PlayPhoneTest.key(phone, k);
            assertTrue("quick slot 0 holds item 33", Phone.until(2000, () -> num(phone.call(inventory, "getSlot", (byte) 0)) == 33));
            for (int page = 0; page < 3; page++) PlayPhoneTest.key(phone, Phone.SOFT_RIGHT);
            assertTrue("back to play", Phone.until(2000, () -> num(phone.get("GameState", "mode2")) == 0));
            int half = stats[9] / 2;
            stats[8] = (short) half; // hits taken (at full HP the potion is kept with message 42)
            PlayPhoneTest.key(phone, '*');
            assertTrue("the potion heals", Phone.until(2000, () -> stats[8] > half));
            assertEquals("the potion is used", 0, num(phone.call(inventory, "countItems", (short) 33)));
            assertEquals("the slot is cleared", -1, num(phone.call(inventory, "getSlot", (byte) 0)));

            // Job 8: the exit cell (column 7, row 2) loads scene 100.
            hold(phone, Phone.UP, 4000);
            assertTrue("the exit loads map 100", Phone.until(5000, () -> PlayPhoneTest.map(phone) == 100));
        } finally {
            phone.stop();
        }
    }

    /** Job 3: the pistol's fire frame spawns shots (object 41, layer 4) that kill enemy 0 (a kind-1 boss: the mission ends). */
    @Test
    public void onMap0AShotKillsAnEnemy() {
        Phone phone = play();
        try {
            hold(phone, Phone.UP, 2000); // level with enemy 0 at (60, 100)
            hold(phone, Phone.LEFT, 100); // face it
            phone.press(Phone.FIRE);
            assertTrue("shots fly", Phone.until(1000, () -> PlayPhoneTest.units(phone, 4) > 0));
            assertTrue("a kill is counted", Phone.until(3000, () -> num(phone.get("GameState", "killCount2")) == 1));
            phone.release(Phone.FIRE);
            assertEquals("enemy 0 has no hit points left", 0, num(phone.call(sprites(phone), "getAttribute", (byte) 1, (short) 0, (byte) 3)));
            assertTrue("the boss kill ends the mission", Phone.until(2000, () -> num(phone.get("GameState", "mode2")) == 4));
            Object view = phone.get(phone.midlet(), "screen.game.animator.viewport");
            assertTrue("its shake settles", Phone.until(3000, () -> num(phone.get(view, "shakeX")) == 0 && num(phone.get(view, "shakeY")) == 0));
        } finally {
            phone.stop();
        }
    }

    /** Job 3: keys 1 (reload), 3 (switch weapon), 7 (rage, gauge filled here), 9 (power move) and 0 (barrage). */
    @Test
    public void onMap0TheWeaponKeysWork() {
        Phone phone = play();
        try {
            Object player = phone.get("GameState", "player");
            short[] stats = stats(phone);
            phone.press(Phone.FIRE); // one pistol shot: the clip (stat 22) drops below its cap (stat 23)
            assertTrue("a shot", Phone.until(1000, () -> stats[22] < stats[23]));
            phone.release(Phone.FIRE);
            assertTrue("back to stand", Phone.until(3000, () -> part(phone) == 0));
            phone.key('1');
            assertTrue("reload (part 29)", Phone.until(1000, () -> part(phone) == 29));
            assertTrue("the clip is refilled from reserve", Phone.until(3000, () -> stats[22] == stats[23] && part(phone) == 0));
            hold(phone, '3', 100);
            assertEquals("weapon slot 1", 1, num(phone.get(player, "weaponIndex")));
            hold(phone, '3', 100);
            assertEquals("slot 2 is empty: back to slot 0", 0, num(phone.get(player, "weaponIndex")));
            byte[] slots = (byte[]) phone.get(player, "weaponSlots");
            byte slot1 = slots[1];
            slots[1] = 3; // weapon 3 (ammo in stat 46) on slot 1
            stats[46] = 20;
            hold(phone, '3', 100);
            phone.press(Phone.FIRE);
            assertTrue("weapon 3 fires", Phone.until(1000, () -> part(phone) != 0));
            phone.release(Phone.FIRE);
            assertTrue("and stops on release", Phone.until(3000, () -> part(phone) == 0));
            slots[1] = slot1;
            hold(phone, '3', 100);
            assertEquals("back to slot 0", 0, num(phone.get(player, "weaponIndex")));
            stats[11] = stats[12]; // a full gauge (kills fill it one by one)
            phone.key('7');
            assertTrue("rage (part 17)", Phone.until(1000, () -> part(phone) == 17));
            assertTrue("the rage charges (holding)", Phone.until(3000, () -> (Boolean) phone.get(player, "holding")));
            assertTrue("the rage drains the gauge", Phone.until(3000, () -> stats[11] < stats[12]));
            assertTrue("the rage ends", Phone.until(20000, () -> part(phone) == 0));
            assertTrue("power back to 32", Phone.until(10000, () -> num(phone.get(player, "power")) == 32));
            phone.key('9');
            assertTrue("power move (part 4)", Phone.until(1000, () -> part(phone) == 4));
            assertTrue("it drains power", Phone.until(1000, () -> num(phone.get(player, "power")) < 32));
            assertTrue("back to stand", Phone.until(20000, () -> part(phone) == 0));
            int charges = stats[138];
            phone.key('0');
            assertTrue("the barrage starts", Phone.until(1000, () -> (Boolean) phone.get(player, "exiting")));
            assertEquals("it uses a charge", charges - 1, stats[138]);
            assertTrue("it locks input", (Boolean) phone.get("CommandExecutor", "cutsceneActive"));
            assertTrue("it spawns shots (layer 6)", Phone.until(2000, () -> PlayPhoneTest.units(phone, 6) > 0));
            assertTrue("it ends", Phone.until(8000, () -> !(Boolean) phone.get(player, "exiting") && !(Boolean) phone.get("CommandExecutor", "cutsceneActive")));
        } finally {
            phone.stop();
        }
    }

    /**
     * Jobs 3 and 4 on map 3, through the hub (its unlock of entry 1 set up as in GatePhoneTest): facing
     * up, the auto-aim picks kind-24 unit 0, 22 px off the line of fire, and the pistol's shot kills it;
     * the kill counts towards the kill popup and achievement 4; the unit drops item 33 (drop table 1)
     * and a coin worth its gold (3 x 100).
     */
    @Test
    public void onMap3AnAimedShotKillsAUnitThatDropsAnItemAndGold() {
        Phone phone = Phone.start("MainMid");
        try {
            HubPhoneTest.toHub(phone);
            GatePhoneTest.toMission1(phone);
            Object inventory = phone.get("GameState", "inventory");
            int money = num(phone.get(inventory, "stamp")), score = num(phone.get("TokenCodes", "score"));

            // Left of unit 0 at (70, 120), off its line of fire (16 px) but in the aiming cone when facing up.
            for (int i = 0; i < 10 && x(phone) >= 70 - 16; i++) hold(phone, Phone.LEFT, 200);
            assertTrue("left of unit 0: " + x(phone), x(phone) < 70 - 16 && x(phone) > 20);
            hold(phone, Phone.UP, 60);
            assertTrue("aimed at unit 0", Phone.until(1000, () -> num(phone.get("UnitController2", "bestIndex")) == 0));
            phone.set("GameState", "levelTicks", 29); // 29 kills before this one
            phone.press(Phone.FIRE);
            assertTrue("the kill", Phone.until(3000, () -> num(phone.get("GameState", "killCount2")) == 1));
            phone.release(Phone.FIRE);
            assertEquals(30, num(phone.get("GameState", "levelTicks")));
            assertTrue("achievement 4", ((boolean[]) phone.get("GameState", "player.achievements"))[4]);
            assertEquals(score + 3000, num(phone.get("TokenCodes", "score")));
            assertTrue("the kill popup", (Boolean) phone.get("GameState", "popupVisible"));
            assertTrue("it slides in and out", Phone.until(8000, () -> !(Boolean) phone.get("GameState", "popupVisible")));
            assertEquals("counted once", 1, num(phone.get("GameState", "killCount2")));

            // The drops: item 33 where the unit stood (layer 1), the coin 20 px above it (layer 11).
            hold(phone, Phone.RIGHT, 300);
            hold(phone, Phone.UP, 3000);
            assertTrue("the item", Phone.until(2000, () -> num(phone.call(inventory, "countItems", (short) 33)) == 1));
            assertTrue("the gold", Phone.until(2000, () -> num(phone.get(inventory, "stamp")) == money + 300));
        } finally {
            phone.stop();
        }
    }
}
