/*
 * Routes each command id to the screen named by exitCode, so the same id acts differently from
 * screen to screen. In state 0, direction commands move the static selection currentWeapon across
 * a fixed graph of entries 0 to 49, 12 tries to open the selected entry, and 13 opens a main menu
 * (state 1). From the menu, a confirm press reads the value under cursor in menuItems and makes it
 * the new exitCode, 2 to 7. States 2 and 3 pass every command on to other handlers. The help,
 * options, quit and score screens handle their own keys, and 13 takes each of them back to 1.
 * Static fields hold the selection, the lock table and the mode flags, and MenuScreen.textPanel is
 * reset on most screen changes.
 */
import app.data.ResourceCursor;
import app.text.TextLayout;

/**
 * Receives both UI and slot callbacks, but all key handling below goes through handleKey3. An
 * exitCode with no branch there ignores every key, so each new screen value needs its own branch.
 */
public class GameState implements app.ui.Listener, app.data.SlotListener {

    /**
     * Set true whenever an entry opens from the grid state, and the same press stores that entry's
     * status in pendingItem; nothing in this class clears it.
     */
    static boolean busy = false;

    /**
     * Index of the selected grid entry, 0 to 49. It is static, so every instance shares one
     * selection, and each move made below is followed by resetCounters.
     */
    static byte currentWeapon;
    /**
     * Indexed by currentWeapon, which can reach 49, so it needs at least 50 entries or a confirm
     * on a high entry throws ArrayIndexOutOfBoundsException. An entry can open only when its flag
     * here is true.
     */
    static boolean[] locked;
    /**
     * When AppLoader.mode is not 0, entries 2, 20 and 21 open only if this is true; while it is
     * false, a confirm on those entries sets nextMode to 9 instead.
     */
    static boolean forceAccess;
    /**
     * Written only when a guarded entry is refused, and always with 9, just before refreshView is
     * called.
     */
    static int nextMode;
    /**
     * Result of getStatus for the entry opened last; a refused or blocked confirm leaves the old
     * value in place.
     */
    byte pendingItem;
/** Which menu screen key input is routed to. */
    byte exitCode;
    /**
     * Help screen level: 0 shows the three-topic list driven by menuIndex, and 1 shows the chosen
     * topic's text. Back from level 1 drops to 0 before a second back leaves the help screen.
     */
    byte subState2;
    /**
     * Row of menuItems under the main-menu cursor. It wraps at both ends and is set to 0 each time
     * the grid's back command opens the menu.
     */
    byte cursor;
    /**
     * This field and the four after it are only zeroed when the menu opens from the grid;
     * handleKey3 reads none of them.
     */
    byte moveCount;
    byte scrollOffset;
    byte hintLevel;
    byte selectedIndex;
    byte flashTimer;
    /**
     * Target of the quit call once leaving is confirmed; it is static, so all GameState instances
     * share it.
     */
    static GameScreen gameMenu;

    /**
     * Each time the screen for menu value 2 opens, its selection is cleared with select((byte) -1)
     * and then refreshed.
     */
    ResourceCursor shopPanel;
    /**
     * Menu entries stored as screen codes: on confirm, a value from 2 to 7 under cursor becomes
     * exitCode, and any other value leaves the menu as it is. The array must not be empty, or the
     * first confirm reads past its end.
     */
    byte[] menuItems;
    /**
     * Set to 0 on entering the score screen and to 1 once the request is sent, so repeated confirm
     * presses send only one request per visit.
     */
    int confirmState;
    /**
     * Help topic, 0 to 2, choosing which of the three help tables fills the text panel. It wraps
     * from 0 up to 2 and from 2 down to 0.
     */
    byte menuIndex;
    /**
     * Of this table and the two below it, only row 0 is read, when its topic is opened.
     */
    short[][] helpAjText;
    short[][] helpGzText;
    short[][] helpWqText;

    /**
     * Handles one command id according to exitCode. Command 12 confirms and 13 goes back in each
     * state this method handles itself, and the menu, help and options screens also take 4 and 18
     * as confirm. States 2 and 3 hand every command on without looking at it.
     */
    protected void handleKey3(int commandId) {
        // Grid state: the switch moves the selection first, and the checks after it then open the
        // entry or leave for the menu.
        if (exitCode == 0) {
            // Move the selection between linked entries; 2/16, 3/17, 0/14 and 1/15 are the four directions.
            switch (currentWeapon) {
            // Entry 0 has one exit: 1/15 leads to 1, and 1's 0/14 leads back. A direction with no
            // link breaks out without calling resetCounters, so both the selection and the
            // counters stay as they were.
            case 0:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 1;
                    resetCounters();
                }
                break;

            // Entry 1 has all four exits: 20 and 21 on the side directions, and 0 and 2 on the
            // 0/14 and 1/15 axis. For example, command 16 from 1 selects 20, and 17 from 20
            // returns to 1.
            case 1:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 20;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 21;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 0;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 2;
                    resetCounters();
                }
                break;

            // Entry 2 links sideways to 22 and 23. Together with 20 and 21, which are reached from
            // 1, these form a small cluster, and 2, 20 and 21 are the entries guarded by
            // forceAccess below.
            case 2:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 22;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 23;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 1;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 3;
                    resetCounters();
                }
                break;

            // The 2/16 direction is blocked here. 1/15 enters 24, the start of the chain 24, 25,
            // 26, 27, which joins the grid again at 30 through 26.
            case 3:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 4;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 2;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 24;
                    resetCounters();
                }
                break;

            // Entry 4 has no 1/15 branch, so that direction falls to the closing break and changes
            // nothing, just like an explicitly blocked one.
            case 4:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 3;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 5;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 23;
                    resetCounters();
                    break;
                }
                break;

            // 0/14 is blocked at 5. 1/15 leads to 29, and 29's 0/14 returns here.
            case 5:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 4;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 6;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 29;
                    resetCounters();
                }
                break;

            // Entry 6 links sideways to 5 and 34, and along the axis to 28 and 7.
            case 6:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 5;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 34;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 28;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 7;
                    resetCounters();
                }
                break;

            case 7:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 29;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 33;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 6;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 8;
                    resetCounters();
                }
                break;

            // Entry 8 has four exits: 30, 9, 7 and 31. 30's 3/17 and 31's 0/14 both lead back
            // here.
            case 8:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 30;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 9;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 7;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 31;
                    resetCounters();
                }
                break;

            // From 9, 1/15 reaches 32. Entries 31 and 32 sit side by side below 8 and 9: 31's 3/17
            // goes to 32, and 32's 2/16 goes back to 31.
            case 9:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 8;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 10;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 33;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 32;
                    resetCounters();
                }
                break;

            // 3/17 jumps to 45, and 45's 2/16 comes back here. There is no 1/15 branch.
            case 10:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 9;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 45;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 11;
                    resetCounters();
                    break;
                }
                break;

            // Entry 11 links sideways to 33 and 44, and along the axis to 12 (0/14) and 10 (1/15).
            case 11:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 33;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 44;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 12;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 10;
                    resetCounters();
                }
                break;

            // 3/17 goes to 19, and 19's 2/16 returns to 12.
            case 12:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 34;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 19;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 13;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 11;
                    resetCounters();
                }
                break;

            case 13:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 35;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 40;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 14;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 12;
                    resetCounters();
                }
                break;

            // 0/14 leads to 37, the first of the row 37, 38, 39. Each entry in that row returns to
            // 14, 15 and 16 respectively by 1/15.
            case 14:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 36;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 15;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 37;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 13;
                    resetCounters();
                }
                break;

            // Here 1/15 goes to 40, not to the next number up.
            case 15:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 14;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 16;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 38;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 40;
                    resetCounters();
                }
                break;

            // 3/17 is blocked at 16. 0/14 reaches 39 and 1/15 reaches 17.
            case 16:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 15;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 39;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 17;
                    resetCounters();
                }
                break;

            case 17:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 40;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 41;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 16;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 18;
                    resetCounters();
                }
                break;

            // Entry 18 links to 19, 42, 17 and 43. 42's 2/16, 43's 0/14, 19's 3/17 and 17's 1/15
            // all lead back to 18.
            case 18:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 19;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 42;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 17;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 43;
                    resetCounters();
                }
                break;

            case 19:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 12;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 18;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 40;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 44;
                    resetCounters();
                }
                break;

            // Entries 20 to 23 connect only to 1, 2 and each other. For example, 20's 1/15 goes to
            // 22, and 22's 0/14 returns to 20.
            case 20:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 1;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 22;
                    resetCounters();
                }
                break;

            case 21:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 1;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 23;
                    resetCounters();
                }
                break;

            case 22:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 2;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 20;
                    resetCounters();
                    break;
                }
                break;

            case 23:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 2;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 21;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 4;
                    resetCounters();
                }
                break;

            // Both side directions are blocked, so from 24 the only moves are to 3 (0/14) and 25
            // (1/15).
            case 24:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 3;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 25;
                    resetCounters();
                }
                break;

            case 25:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 26;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 24;
                    resetCounters();
                    break;
                }
                break;

            case 26:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 25;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 30;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 27;
                    resetCounters();
                }
                break;

            // Dead end: only 0/14, back to 26, moves the selection. The other three directions are
            // explicit breaks.
            case 27:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 26;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    break;
                }
                break;

            case 28:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 35;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 6;
                    resetCounters();
                }
                break;

            // From 29, 3/17 reaches 7, 0/14 returns to 5 and 1/15 reaches 30. 2/16 is blocked.
            case 29:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 7;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 5;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 30;
                    resetCounters();
                }
                break;

            case 30:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 26;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 8;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 29;
                    resetCounters();
                    break;
                }
                break;

            case 31:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 32;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 8;
                    resetCounters();
                    break;
                }
                break;

            case 32:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 31;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 9;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    break;
                }
                break;

            // Entry 33 has four exits, 7, 11, 34 and 9, and each of them links back to 33 by the
            // opposite direction.
            case 33:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 7;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 11;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 34;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 9;
                    resetCounters();
                }
                break;

            // Entry 34 sits between 6 and 12 on the sides and between 35 and 33 on the axis, and
            // each of those four links back.
            case 34:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 6;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 12;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 35;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 33;
                    resetCounters();
                }
                break;

            case 35:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 28;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 13;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 36;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 34;
                    resetCounters();
                }
                break;

            // Only 3/17 (to 14) and 1/15 (to 35) move the selection. The other two directions are
            // explicit breaks.
            case 36:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 14;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 35;
                    resetCounters();
                }
                break;

            case 37:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 38;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 14;
                    resetCounters();
                }
                break;

            case 38:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 37;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 39;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 15;
                    resetCounters();
                }
                break;

            case 39:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 38;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 16;
                    resetCounters();
                }
                break;

            // 40 is reached from 13, 15, 17 and 19 and leads back to each. For example, 15's 1/15
            // reaches 40, and 40's 0/14 returns to 15.
            case 40:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 13;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 17;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 15;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 19;
                    resetCounters();
                }
                break;

            case 41:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 17;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 42;
                    resetCounters();
                }
                break;

            case 42:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 18;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 41;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    break;
                }
                break;

            case 43:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 44;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 18;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 46;
                    resetCounters();
                }
                break;

            // Entry 44 has four exits: 11, 43, 19 and 45.
            case 44:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 11;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 43;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 19;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 45;
                    resetCounters();
                }
                break;

            // No 1/15 branch: from 45 that direction keeps the current selection.
            case 45:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 10;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 46;
                    resetCounters();
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 44;
                    resetCounters();
                    break;
                }
                break;

            case 46:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 45;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 43;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 47;
                    resetCounters();
                }
                break;

            // Entries 47 to 49 end the grid: 46's 1/15 reaches 47, 47's 1/15 reaches 48, and 48's
            // 2/16 reaches 49.
            case 47:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 46;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    currentWeapon = 48;
                    resetCounters();
                }
                break;

            case 48:
                if (commandId == 2 || commandId == 16) {
                    currentWeapon = 49;
                    resetCounters();
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    break;
                }
                if (commandId == 0 || commandId == 14) {
                    currentWeapon = 47;
                    resetCounters();
                    break;
                }
                if ((commandId == 1 || commandId == 15)) {
                    break;
                }
                break;

            // 49 has one exit, 3/17 back to 48. The switch has no default, so a currentWeapon
            // outside 0 to 49 matches no case and stays as it is.
            case 49:
                if (commandId == 2 || commandId == 16) {
                    break;
                }
                if (commandId == 3 || commandId == 17) {
                    currentWeapon = 48;
                    resetCounters();
                    break;
                }
                break;
            }

            // Checked after the switch for the same command. 12 and 13 are not direction codes, so
            // the switch left the selection unchanged for them.
            if (commandId == 12) {
                // A true flag lets the entry open; when it is false, confirm does nothing at all.
                if (locked[currentWeapon]) {
                    // In mode 0, every entry whose flag allows it opens. In any other mode,
                    // entries 2, 20 and 21 also need forceAccess. For example, mode 1, entry 20
                    // and forceAccess false set nextMode to 9 and call refreshView instead of
                    // opening.
                    if (AppLoader.mode == 0) {
                        busy = true;
                        // Since 12 moves nothing, getStatus receives the entry that was selected
                        // before the press.
                        pendingItem = getStatus(currentWeapon);
                    } else if (!(currentWeapon == 2 || currentWeapon == 20 || currentWeapon == 21)) {
                        busy = true;
                        pendingItem = getStatus(currentWeapon);
                    } else if (forceAccess) {
                        busy = true;
                        pendingItem = getStatus(currentWeapon);
                    } else {
                        nextMode = 9;
                        refreshView();
                    }
                }
            } else if (commandId == 13) {
                // initLevels runs before exitCode changes to 1, and then the cursor and counters
                // restart at 0. menuIndex and subState2 keep their values, so the help screen
                // reopens on the last topic viewed.
                initLevels();
                exitCode = 1;
                cursor = 0;
                moveCount = 0;
                scrollOffset = 0;
                hintLevel = 0;
                selectedIndex = 0;
                flashTimer = 0;
            }
        } else if (exitCode == 1) {
            // Confirm accepts 12, 4 or 18 here. Each branch sets exitCode to the same number as
            // the menu value it matched, so the order of menuItems decides which row opens which
            // screen.
            if (commandId == 12 || commandId == 4 || commandId == 18) {
                if (menuItems[cursor] == 2) {
                    // The shared text panel is reset and the shop panel's selection is cleared to
                    // -1 before the switch. The println only writes a label to standard output, as
                    // in the sibling branches.
                    MenuScreen.textPanel.reset();
                    shopPanel.select((byte) -1);
                    shopPanel.refresh();
                    exitCode = 2;
                    System.out.println("神秘商店");
                } else if (menuItems[cursor] == 3) {
                    // enterLevel(17) is called before exitCode becomes 3, so it finishes before
                    // onKeyPressed receives any key.
                    enterLevel(17);
                    exitCode = 3;
                    System.out.println("武器商店");
                } else if (menuItems[cursor] == 4) {
                    exitCode = 4;
                    // confirmState returns to 0 on every entry, which allows one score request per
                    // visit.
                    confirmState = 0;
                    MenuScreen.textPanel.reset();
                    System.out.println("上传积分");
                } else if (menuItems[cursor] == 5) {
                    MenuScreen.textPanel.reset();
                    exitCode = 5;
                    System.out.println("游戏帮助");
                } else if (menuItems[cursor] == 6) {
                    MenuScreen.textPanel.reset();
                    exitCode = 6;
                    System.out.println("游戏选项");
                } else if (menuItems[cursor] == 7) {
                    exitCode = 7;
                    System.out.println("退出游戏");
                }
            } else if (commandId == 13) {
                // Back from the menu returns to the grid without calling resetCounters or moving
                // the selection, so the grid shows the entry that was selected before.
                exitCode = 0;
            } else if (commandId == 0 || commandId == 14) {
                // The pre-decrement writes the field first. With 6 items, cursor 0 becomes -1 and
                // is replaced by 5; any other value keeps its decremented result.
                cursor = (byte) (--cursor < 0 ? menuItems.length - 1 : cursor);
            } else if (commandId == 1 || commandId == 15) {
                // Mirror of the line above: with 6 items, cursor 5 becomes 6, which exceeds 5, so
                // it wraps to 0.
                cursor = ++cursor > menuItems.length - 1 ? (byte) 0 : cursor;
            }
        } else if (exitCode == 2) {
            // Every command in this state, including 13, goes to onCommand, and this branch itself
            // never returns to the menu.
            onCommand(commandId);
        } else if (exitCode == 3) {
            // Likewise, every command here goes to onKeyPressed, and this branch changes no state
            // on its own.
            onKeyPressed(commandId);
        } else if (exitCode == 4) {
            // Only 12 confirms here, not 4 or 18.
            if (commandId == 12) {
                // The confirmState check limits the submit call to the first press of each visit.
                if (confirmState == 0) {
                    confirmState = 1;
                    AppLoader.splashScreen.submit(TokenCodes.uploadScore, "", 0, 0, "", "", "");
                }
            } else if (commandId == 13) {
                // setMetrics is applied before the text panel is reset and the menu comes back.
                // confirmState stays as it is until the screen is entered again.
                TextLayout.setMetrics(14, 14, MenuScreen.colorTable);
                MenuScreen.textPanel.reset();
                exitCode = 1;
            }
        } else if (exitCode == 5) {
            // The first back closes the topic text (subState2 goes from 1 to 0), and a second back
            // returns to the menu.
            if (commandId == 13) {
                if (subState2 == 0) {
                    exitCode = 1;
                } else {
                    subState2 = 0;
                }
            } else if (commandId == 12 || commandId == 4 || commandId == 18) {
                // Confirm acts only on the topic list; while text is shown, 12, 4 and 18 do
                // nothing.
                if (subState2 == 0) {
                    subState2 = 1;
                    MenuScreen.textPanel.reset();
                    // Paging is turned off, then the codes and a size of 150 by 150 are set, and
                    // layout runs last.
                    MenuScreen.textPanel.setPaging(false);
                    // A menuIndex outside 0 to 2 would match none of these branches and leave the
                    // panel's codes unset after the reset. The wrap logic below keeps it inside
                    // that range.
                    if (menuIndex == 0) {
                        MenuScreen.textPanel.setCodes(helpAjText[0]);
                    } else if (menuIndex == 1) {
                        MenuScreen.textPanel.setCodes(helpGzText[0]);
                    } else if (menuIndex == 2) {
                        MenuScreen.textPanel.setCodes(helpWqText[0]);
                    }
                    MenuScreen.textPanel.setSize(150, 150);
                    MenuScreen.textPanel.layout();
                }
            } else if (commandId == 0 || commandId == 14) {
                if (subState2 == 0) {
                    // The topic list wraps: from 0, the pre-decrement gives -1, so the topic
                    // becomes 2.
                    menuIndex = --menuIndex < 0 ? (byte) 2 : menuIndex;
                } else {
                    // In the text view, the same key scrolls the panel instead of changing the
                    // topic.
                    MenuScreen.textPanel.scrollUp();
                }
            } else if (commandId == 1 || commandId == 15) {
                if (subState2 == 0) {
                    // From 2, the pre-increment gives 3, which exceeds 2, so the topic wraps to 0.
                    menuIndex = ++menuIndex > 2 ? (byte) 0 : menuIndex;
                } else {
                    // In the text view, down moves the panel forward with advancePage.
                    if (MenuScreen.textPanel.advancePage()) {
                    }
                }
            }
        } else if (exitCode == 6) {
            if (commandId == 12 || commandId == 4 || commandId == 18) {
                // Each confirm flips linkOpen and then starts or stops sound to match the new
                // value, which keeps the flag and the sound in step.
                MenuScreen.linkOpen = !MenuScreen.linkOpen;
                if (MenuScreen.linkOpen) {
                    MenuScreen.startSound();
                } else {
                    MenuScreen.stopSound();
                }
            } else if (commandId == 13) {
                // Back returns to the menu and keeps whatever toggle was made here.
                exitCode = 1;
            }
        } else if (exitCode == 7) {
            // Only 12 confirms leaving. handleKey3Exit runs before gameMenu.quit(), so it
            // completes before the quit call.
            if (commandId == 12) {
                handleKey3Exit();
                gameMenu.quit();
            } else if (commandId == 13) {
                // Back cancels leaving and returns to the menu.
                exitCode = 1;
            }
        }
    }
}
