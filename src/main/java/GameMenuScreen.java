/*
 * Drives the game's front-end screens as one byte-valued state machine: an intro slideshow, a
 * start prompt, a sound choice, a blinking press-key screen, a cyclic main menu and its
 * sub-screens for help, about, music, credits and several prompts. dispatchPaint and dispatchKey
 * both switch on the same state field, and some painters change state themselves, so a screen can
 * last a single paint. initStatics must run before the menu opens help or about or checks the
 * record store, because it creates the shared pageViewer and recordStore. showScreen loads the
 * title strings that loadFrameOrder and every painter index into. Menu items are titleStrings
 * indexes chosen per GameData.mode, and the same index picks the action when an item is selected.
 */
import engine.core.platform.DrawCanvas;
import engine.core.platform.RecordStore;
import engine.core.platform.SpriteImage;
import engine.core.text.layout.DrawUtil;
import engine.core.text.layout.GameState;
import engine.core.display.GameContext;

public class GameMenuScreen {
    /**
     * Nine int values handed to GameState.configure both at start-up and when the about screen
     * changes its settings, so both calls share this one table.
     */
    static int[] PALETTE = new int[]{0x00000000, 0x00FFFFFF, 0x00FF0000,
            0x00FFFF00, 0x000000FF, 0x0000FF00, 0x00FF00FF, 0x0000FFFF, 0x00D2D2D2};
    /**
     * These constants carry the same values that loadFrameOrder puts into frameOrder, but
     * loadFrameOrder and handleMainMenuKey write and compare the literal numbers themselves.
     */
    final byte KEY_INDEX_ZERO = 0;
    final byte KEY_INDEX_ONE = 1;
    final byte KEY_INDEX_SIXTEEN = 16;
    final byte KEY_INDEX_THREE = 3;
    final byte KEY_INDEX_FOUR = 4;
    final byte KEY_INDEX_FIVE = 5;
    final byte KEY_INDEX_SIX = 6;
    final byte KEY_INDEX_TEN = 10;
    final byte KEY_INDEX_EIGHT = 8;
    final byte KEY_INDEX_NINE = 9;
    final byte KEY_INDEX_TWO = 2;

    short[][] systemStrings;
    short[][] helpStrings;
    short[][] spareStrings;
    short[][] cachedStrings;
    static short[][] pageStrings;
    static short[][] sharedStrings;
    short[][] aboutStrings;

    /**
     * Current screen. Several handlers assign plain numbers instead of these constants: 5 is
     * STATE_MAIN_MENU, 2 is STATE_TITLE, 3 is STATE_SOUND_CHOICE and 4 is STATE_LOADING.
     * Renumbering a constant therefore means updating those literals too.
     */
    private byte state = 0;
    private final byte STATE_INTRO = 0;
    private final byte STATE_PENDING = 1;
    private final byte STATE_TITLE = 2;
    private final byte STATE_SOUND_CHOICE = 3;
    private final byte STATE_LOADING = 4;
    private final byte STATE_MAIN_MENU = 5;
    private final byte STATE_MUSIC_TOGGLE = 6;
    private final byte STATE_PAGES = 7;
    private final byte STATE_ABOUT = 8;

    private final byte STATE_GAME_CENTER = 9;
    private final byte STATE_CONFIRM_EXIT = 10;

    private final byte STATE_WARNING = 11;
    private final byte STATE_YES_NO = 12;
    private final byte STATE_IDLE = 13;
    /**
     * Values 20 and 21 sit outside the 0 to 13 run, and both switches list every state by hand, so
     * a new state needs a case in each switch.
     */
    private final byte STATE_BLANK = 20;
    private final byte STATE_CREDITS = 21;

    /**
     * Static, so the intro slideshow plays only on the first showScreen in the life of the class;
     * later calls start at the press-key screen.
     */
    private static boolean firstRun = true;
    /**
     * Number of intro slides. paintIntro advances frameIndex until it reaches this count, and it
     * is also the length of slotTable and slotSprites.
     */
    private byte spriteCount = 0;
    private byte[][] slotTable;
    private SpriteImage[] slotSprites;
    private final byte MAX_INDEX = 10;
    /**
     * Paint calls spent on the current intro slide; it is reset to 0 whenever a slide advances.
     */
    private int tickCount = 0;
    /**
     * Shared by two screens: the intro uses it as the slide number and the main menu as the cursor
     * into frameOrder and frames. paintIntro resets it to 0 when the intro ends, so the menu opens
     * on its first item.
     */
    private byte frameIndex = 0;
    int volumeLevel = 0;

    /**
     * Counter for the blinking prompt and the menu side strings; it wraps back to 0 once it passes
     * 100.
     */
    byte animTick = 0;
    int frameDelay = 0;
    /**
     * titleStrings indexes of the main menu items in display order. The value of the selected
     * entry, not its position, decides the action in handleMainMenuKey.
     */
    byte frameOrder[];
    short[][] titleStrings;
    /**
     * frames[i] is titleStrings[frameOrder[i]], the text shown for menu position i.
     */
    short[][] frames;

    SpriteImage[] menuSprites;
    byte pendingAction;
    byte initialLevel = 105;
    byte scrollPos = 0;
    byte cursorPos = 0;

    SpriteImage cursorSprite;
    SpriteImage[] extraSprites;

    byte exitRequested;
    byte pauseTimer;
    static short state_password = 0;

    static GameState pageViewer;
    /**
     * Set next to game.switchToMenu. It is true when menu value 1 found the stored record, and
     * false on the paths from value 0 or from the yes/no prompt.
     */
    static boolean recordValid = false;

    /**
     * Menu music switch shared by all instances. The sound choice screen sets it and the music
     * screen flips it.
     */
    static boolean musicOn = false;

    byte skipFlag;

    GameContext canvas;

    public GameMenuScreen() {
    }

    /**
     * Creates the shared record store and page viewer, sets text metrics and loads the tile
     * strings into GameStateMachine. Help, about and the record check use pageViewer and
     * recordStore without null checks, so this must run first.
     */
    public static void initStatics() {
        recordStore = new RecordStore();
        pageViewer = new GameState();

        DrawUtil.setCharSize(12, 12);
        GameState.configure(14, 14, PALETTE);
        GameStateMachine.tileData = DrawUtil.loadStrings("/string/soft.str");
    }

    /**
     * Picks the starting state, loads the menu music, then calls loadTitleData to fill
     * titleStrings, which loadFrameOrder and every painter read.
     */
    protected void showScreen(GameStateMachine game, GameContext canvas) {
        this.game = game;
        this.canvas = canvas;

        // The first call shows the intro. Later calls skip straight to the press-key screen at
        // STATE_LOADING with volumeLevel set to 255.
        if (firstRun) {
            firstRun = false;
            state = STATE_INTRO;
        } else {
            state = STATE_LOADING;
            volumeLevel = 255;
        }

        playMusic("/game1.mid");
        onIdle();
        loadTitleData();
    }

    /**
     * Loads the two title sprites and three string tables, then builds the menu order.
     * loadFrameOrder must come last because it copies rows out of titleStrings.
     */
    public void loadTitleData() {

        skipFlag = 0;

        menuSprites = new SpriteImage[2];
        menuSprites[0] = SpriteImage.load("title0.dat");
        menuSprites[1] = SpriteImage.load("tm.dat");

        titleStrings = DrawUtil.loadStrings("/string/title.str");
        systemStrings = DrawUtil.loadStrings("/string/system.str");
        helpStrings = DrawUtil.loadStrings("/string/helpAJ_sony.str");

        loadFrameOrder();
    }

    /**
     * Drops the sprite and string references other than titleStrings, frames and frameOrder, then
     * asks the VM to collect. Afterwards the help screen would index a null systemStrings and
     * helpStrings.
     */
    public void releaseData() {
        menuSprites = null;
        systemStrings = (short[][]) null;
        extraSprites = null;
        helpStrings = (short[][]) null;
        spareStrings = (short[][]) null;
        cachedStrings = (short[][]) null;
        System.gc();
    }

    public void onIdle() {
    }

    /**
     * The four MidiPlayer wrappers below swallow every exception, so a missing file or a player
     * failure leaves the menu running without sound.
     */
    public static void playMusic(String filename) {
        try {
            MidiPlayer.loadMidi(filename);
        } catch (Exception e) {
        }
    }

    public static void playLoopMusic() {
        try {
            MidiPlayer.play(true, 50);
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        try {
            MidiPlayer.stop();
        } catch (Exception e) {
        }
    }

    public static void pauseMusic() {
        try {
            MidiPlayer.release();
        } catch (Exception e) {
        }
    }

    /**
     * Sets up the intro slideshow with three slots, of which only slot 0 gets an image. It also
     * builds a 3 by 3 table of zeros whose row is passed to clear on slide 1.
     */
    void loadSpriteSheet() {
        spriteCount = 3;
        slotSprites = new SpriteImage[spriteCount];
        slotSprites[0] = SpriteImage.load("sphinx.dat");

        slotTable = new byte[spriteCount][3];
        for (byte i = 0; i < slotTable.length; i = (byte) (i + 1)) {
            for (byte j = 0; j < slotTable[i].length; j = (byte) (j + 1)) {
                slotTable[i][j] = 0;
            }
        }
    }

    /**
     * Frees the intro sprites, the table and the shared logo image, so slide 0 cannot be painted
     * again afterwards. paintIntro calls it once the last slide has passed.
     */
    void releaseSlots() {

        if (slotSprites != null) {
            for (byte i = 0; i < slotSprites.length; i = (byte) (i + 1)) {
                if (slotSprites[i] != null) {
                    slotSprites[i] = null;
                }
            }
            slotSprites = null;
            GameData.logoImage = null;
        }
        if (slotTable != null) {
            for (byte i = 0; i < slotTable.length; i = (byte) (i + 1)) {
                if (slotTable[i] != null) {
                    slotTable[i] = null;
                }
            }
            slotTable = (byte[][]) null;
        }
        GameData.logoImage = null;
    }

    /**
     * Loads the slides on first use, paints the current one, then advances. Each slide lasts 11
     * paints: tickCount climbs from 0 to 10 over ten calls and the eleventh moves on. With
     * spriteCount 3, slides 0 and 1 draw and slide 2 draws nothing. When frameIndex reaches 3, the
     * slots are freed and the state moves to STATE_PENDING.
     */
    private void paintIntro(DrawCanvas drawCanvas) {
        if (slotSprites == null) {
            loadSpriteSheet();
        }
        switch (frameIndex) {
            case 0:
                drawCanvas.clear(GameData.rewardA, GameData.rewardB, GameData.rewardC);
                // Slide 0 draws through GameCanvas.graphics rather than the canvas passed in, at
                // the centre coordinates.
                GameCanvas.graphics.drawImage(GameData.logoImage, GameContext.centerX, GameContext.centerY, 3);
                break;
            case 1:
                drawCanvas.clear(slotTable[frameIndex][0], slotTable[frameIndex][1], slotTable[frameIndex][2]);
                drawCanvas.drawImage(slotSprites[0], GameContext.centerX, (GameContext.centerY >> 1) + 30, 3);
                break;
            default:
                break;
        }
        // Checked before counting, so a key press that pushed frameIndex to or past spriteCount
        // ends the intro on the next paint.
        if (frameIndex >= spriteCount) {
            tickCount = 0;
            frameIndex = 0;
            releaseSlots();
            onIntroEnd();
            state = STATE_PENDING;
        } else if (tickCount < 10) {
            tickCount++;
        } else if (frameIndex < spriteCount) {
            tickCount = 0;
            frameIndex = (byte) (frameIndex + 1);
        }
    }

    /**
     * Any key cuts the current slide short: the tick count resets and the next slide starts.
     */
    private void onIntroKey(int key) {
        tickCount = 0;
        frameIndex = (byte) (frameIndex + 1);
    }

    private void onIntroEnd() {
    }


    /**
     * Clears to black and moves straight to the title state, so this screen lasts one paint.
     * handleStartKey only acts if a key arrives before that paint.
     */
    private void paintPending(DrawCanvas drawCanvas) {
        drawCanvas.clear(0, 0, 0);
        state = 2;
    }

    /**
     * Key 12 moves on to the title state and drops creditStrings, key 13 calls
     * game.disableRepaint, and other keys do nothing.
     */
    private void handleStartKey(int key) {
        if (key == 12) {
            state = 2;
            creditStrings = (short[][]) null;
        } else if (key == 13) {
            game.disableRepaint();
        }
    }


    /**
     * Shows the prompt from titleStrings[17] with the soft key sprite; handleSoundChoice handles
     * its keys.
     */
    private void paintTitle(DrawCanvas drawCanvas) {
        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setColor(255, 255, 255);
        DrawUtil.drawText(drawCanvas, titleStrings[17], GameContext.centerX, GameContext.centerY - 20, 17);
        GameStateMachine.drawSprite(drawCanvas, (byte) 2, (byte) 3, 0, 0, GameContext.width, GameContext.height);
    }

    /**
     * Key 12 turns menu music on and starts looping playback, and key 13 leaves it off. Either way
     * the state becomes 3, which the next paint or key turns into STATE_LOADING.
     */
    private void handleSoundChoice(int i) {
        if (i == 12) {
            musicOn = true;
            playLoopMusic();
            state = 3;
            cursorSprite = null;
        } else if (i == 13) {
            musicOn = false;
            state = 3;
            cursorSprite = null;
        }
    }

    /**
     * State 3 only passes through: painting it moves to state 4 without drawing anything.
     */
    private void advanceToLoading(DrawCanvas drawCanvas) {
        state = 4;
    }

    private void advanceFromKey(int i) {
        state = 4;
    }

    /**
     * Press-key screen with the logo at the top, a blinking prompt near the bottom and the second
     * sprite at the bottom edge.
     */
    private void paintLoading(DrawCanvas drawCanvas) {

        drawCanvas.setColor(0, 0, 0);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);

        drawCanvas.drawImage(menuSprites[0], GameContext.centerX, 5, 17);

        // animTick++ yields the old value and the ternary then reads the incremented one. The
        // result is therefore old + 1, or 0 when the old value was above 100: 5 becomes 6, and 101
        // becomes 0.
        animTick = (byte) (animTick++ > 100 ? 0 : animTick);
        // Drawn on two of every four paints (animTick % 4 of 0 or 1), which makes it blink. The
        // red copy is drawn first and the white copy one pixel up and left on top of it.
        if (animTick % 4 == 1 || animTick % 4 == 0) {
            drawCanvas.setColor(255, 0, 0);
            DrawUtil.drawText(drawCanvas, titleStrings[13], GameContext.centerX, GameContext.height - 30, 17);

            drawCanvas.setColor(255, 255, 255);
            DrawUtil.drawText(drawCanvas, titleStrings[13], GameContext.centerX - 1, GameContext.height - 30 - 1, 17);
        }

        drawCanvas.drawImage(menuSprites[1], GameContext.centerX, GameContext.height - 5, 33);
    }

    /**
     * Only keys 18 and 4 open the main menu; the blink counter and skipFlag are reset on the way.
     */
    private void handleLoadingKey(int key) {
        if (key == 18 || key == 4) {
            state = 5;
            animTick = 0;
            skipFlag = 0;
        }
    }

    /**
     * Picks which titleStrings rows become menu items for GameData.mode. Mode 0 gives 7 items with
     * 16 third. Mode 1 gives 6 items, or 7 with 10 third when GameData.musicOn is set. Mode 2
     * gives 9 items with 8, 9 and 2 after the first two. Any other mode leaves frameOrder and
     * frames as they were.
     */
    public void loadFrameOrder() {
        if (GameData.mode == 0) {
            frameDelay = 80;
            frameOrder = new byte[7];
            frameOrder[0] = 0;
            frameOrder[1] = 1;
            frameOrder[2] = 16;
            frameOrder[3] = 3;
            frameOrder[4] = 4;
            frameOrder[5] = 5;
            frameOrder[6] = 6;
            frames = new short[7][];
            for (byte i = 0; i < frames.length; i = (byte) (i + 1)) {
                frames[i] = titleStrings[frameOrder[i]];
            }
        } else if (GameData.mode == 1) {
            frameDelay = 80;
            if (!GameData.musicOn) {
                frameOrder = new byte[6];
                frameOrder[0] = 0;
                frameOrder[1] = 1;
                frameOrder[2] = 3;
                frameOrder[3] = 4;
                frameOrder[4] = 5;
                frameOrder[5] = 6;
                frames = new short[6][];
                for (byte i = 0; i < frames.length; i = (byte) (i + 1)) {
                    frames[i] = titleStrings[frameOrder[i]];
                }
            } else {
                frameOrder = new byte[7];
                frameOrder[0] = 0;
                frameOrder[1] = 1;
                frameOrder[2] = 10;
                frameOrder[3] = 3;
                frameOrder[4] = 4;
                frameOrder[5] = 5;
                frameOrder[6] = 6;
                frames = new short[7][];
                for (byte i = 0; i < frames.length; i = (byte) (i + 1)) {
                    frames[i] = titleStrings[frameOrder[i]];
                }
            }
        } else if (GameData.mode == 2) {
            frameDelay = 10;
            frameOrder = new byte[9];
            frameOrder[0] = 0;
            frameOrder[1] = 1;
            frameOrder[2] = 8;
            frameOrder[3] = 9;
            frameOrder[4] = 2;
            frameOrder[5] = 3;
            frameOrder[6] = 4;
            frameOrder[7] = 5;
            frameOrder[8] = 6;
            frames = new short[9][];
            for (byte i = 0; i < frames.length; i = (byte) (i + 1)) {
                frames[i] = titleStrings[frameOrder[i]];
            }
        }
    }

    /**
     * Shows one item at a time: the current entry is centred, with titleStrings[20] and [21]
     * either side drifting outward by animTick % 4, which is 0 to 3 pixels.
     */
    private void paintMainMenu(DrawCanvas drawCanvas) {

        drawCanvas.setColor(0, 0, 0);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);

        drawCanvas.drawImage(menuSprites[0], GameContext.centerX, 10, 17);

        // The entry with value 10 is drawn in red and all others in the second colour.
        if (frameOrder[frameIndex] == 10) {
            drawCanvas.setColor(255, 0, 0);
        } else {
            drawCanvas.setColor(255, 245, 211);
        }
        DrawUtil.drawText(drawCanvas, frames[frameIndex], GameContext.centerX, GameContext.height - 30, 17);

        DrawUtil.drawText(drawCanvas, titleStrings[20], GameContext.centerX - 40 - animTick % 4, GameContext.height - 30, 17);
        DrawUtil.drawText(drawCanvas, titleStrings[21], GameContext.centerX + 40 + animTick % 4, GameContext.height - 30, 17);
        animTick = (byte) (animTick++ > 100 ? 0 : animTick);
    }

    private void handleMainMenuKey(int key) {
        if (key == 2 || key == 16 || key == 0 || key == 14) {
            // Pre-decrement, then wrap: from position 0 the index becomes -1 and is replaced by
            // the last position, e.g. 6 for seven items.
            frameIndex = (byte) (--frameIndex < 0 ? frameOrder.length - 1 : frameIndex);
        } else if (key == 3 || key == 17 || key == 1 || key == 15) {
            // Pre-increment, then wrap: one past the last position, e.g. 7 with seven items, goes
            // back to 0.
            frameIndex = (byte) (++frameIndex > frameOrder.length - 1 ? 0 : frameIndex);
        } else if (key == 12 || key == 18 || key == 4) {
            // Switches on the item's titleStrings index, so each value keeps its action in every
            // mode whatever its position. Values with no case, such as 8 in mode 2, do nothing.
            switch (frameOrder[frameIndex]) {
                case 0:
                    // Value 0 looks for the record named recordName. If it exists the yes/no
                    // prompt asks first; otherwise the game switches with recordValid false. An
                    // exception inside the try leaves the state unchanged.
                    try {
                        recordStore.open(recordName);
                        if (recordStore.hasRecord(recordName)) {
                            state = STATE_YES_NO;
                        } else {
                            game.switchToMenu();
                            recordValid = false;
                        }
                        recordStore.close();
                    } catch (Exception e) {
                    }
                    break;
                case 1:
                    // Value 1 is the reverse check: a stored record switches to the game with
                    // recordValid true, and a missing one shows the titleStrings[14] notice in
                    // STATE_CONFIRM_EXIT.
                    try {
                        recordStore.open(recordName);
                        if (recordStore.hasRecord(recordName)) {
                            game.switchToMenu();
                            recordValid = true;
                        } else {
                            state = STATE_CONFIRM_EXIT;
                        }
                        recordStore.close();
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    state = STATE_CREDITS;
                    break;
                case 3:
                    state = STATE_MUSIC_TOGGLE;
                    break;
                case 4:
                    // The page viewer is filled before the state changes because the next paint
                    // reads it.
                    showHelp();
                    state = STATE_PAGES;
                    break;
                case 5:
                    // showAbout also changes GameState settings, which handleAboutKey restores on
                    // the way out.
                    showAbout();
                    state = STATE_ABOUT;
                    break;
                case 6:
                    state = STATE_WARNING;
                    break;
                case 9:
                    state = STATE_BLANK;
                    pendingAction = 0;
                    break;
                case 10:
                    state = STATE_GAME_CENTER;
                    break;
                case 16:
                    state = STATE_GAME_CENTER;
                    break;
            }
        } else if (key == 5) {
            // Key 5 only raises skipFlag; loadTitleData and handleLoadingKey clear it again.
            skipFlag = 1;
        }
    }

    public void paintBlank(DrawCanvas drawCanvas) {
    }

    public void onBlankKey(int i) {
        if (i == 13) {
            state = 5;
        }
    }


    /**
     * Credits screen with the heading from titleStrings[2]; only key 13 returns to the main menu.
     */
    public void paintCredits(DrawCanvas drawCanvas) {
        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setRgbColor(0xFFFF00);
        DrawUtil.drawText(drawCanvas, titleStrings[2], GameContext.centerX, 5, 17);
        GameStateMachine.drawSprite(drawCanvas, (byte) ~0, (byte) 1, 0, 0, GameContext.width, GameContext.height);
    }

    public void handleCreditsKey(int i) {
        if (i == 13) {
            state = 5;
        }
    }

    short[][] creditStrings;

    /**
     * Shows the heading from titleStrings[17] and the current setting: titleStrings[18] when music
     * is on, [19] when it is off.
     */
    private void paintMusicToggle(DrawCanvas drawCanvas) {
        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setColor(255, 255, 255);
        DrawUtil.drawText(drawCanvas, titleStrings[17], GameContext.centerX, 5, 17);
        if (musicOn) {
            DrawUtil.drawText(drawCanvas, titleStrings[18], GameContext.centerX, GameContext.centerY, 33);
        } else {
            DrawUtil.drawText(drawCanvas, titleStrings[19], GameContext.centerX, GameContext.centerY, 33);
        }
        drawCanvas.setColor(255, 255, 255);
        GameStateMachine.drawSprite(drawCanvas, (byte) 6, (byte) 1, 0, 0, GameContext.width, GameContext.height);
    }

    /**
     * Key 12 flips musicOn and starts or stops playback at once to match. Key 13 returns to the
     * menu and keeps the choice.
     */
    private void handleMusicToggleKey(int key) {
        if (key == 12) {
            musicOn = !musicOn;
            if (musicOn) {
                playLoopMusic();
            } else {
                stopMusic();
            }
        } else if (key == 13) {
            state = 5;
        }
    }

    /**
     * Resets the shared page viewer and lays out the first help string in an area 15 pixels
     * narrower and 50 shorter than the screen. layout is called after the text and size are set.
     */
    private void showHelp() {
        pageViewer.reset();
        pageViewer.setScrollable(false);
        pageViewer.setText(helpStrings[0]);
        pageViewer.setSize(GameContext.width - 15, GameContext.height - 50);
        pageViewer.layout();
    }

    /**
     * Help page screen with the heading systemStrings[1] and the current page at (5, 25). A
     * counter such as "2 / 3" appears only when the text spans more than one page.
     */
    private void paintPageCount(DrawCanvas drawCanvas) {
        int dialogW = 170;
        int dialogH = 200;
        int dialogX = GameContext.width - dialogW >> 1;
        int dialogY = GameContext.height - dialogH >> 1;

        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setRgbColor(16777215);
        DrawUtil.drawText(drawCanvas, systemStrings[1], GameContext.centerX, 5, 17);
        pageViewer.paint(drawCanvas, 5, 25);
        if (pageViewer.getPageCount() > 1) {
            drawCanvas.drawString(pageViewer.getCurrentPage() + " / " + pageViewer.getPageCount(), GameContext.centerX, GameContext.height - 30, 17);
        }
        GameStateMachine.drawSprite(drawCanvas, (byte) ~0, (byte) 1, 0, 0, GameContext.width, GameContext.height);
    }

    /**
     * Key 13 returns to the menu unless exitRequested is non-zero, in which case that press only
     * clears the flag. Keys 0 and 14 page back and 1 and 15 page forward, and the has checks stop
     * at the first and last page.
     */
    private void handlePageKey(int key) {
        if (key == 13) {
            if (exitRequested == 0) {
                state = 5;
            } else {
                exitRequested = 0;
            }
        } else if (key == 0 || key == 14) {
            if (pageViewer.hasPreviousPage()) {
                pageViewer.previousPage();
            }
        } else if (key == 1 || key == 15) {
            if (pageViewer.hasNextPage()) {
                pageViewer.nextPage();
            }
        }
    }

    GameStateMachine game;

    /**
     * Mode 0 reads the about text from /about.dat on every visit; other modes use whatever
     * GameData.aboutText already holds. GameState switches to the 22, 20 settings here, and only
     * key 13 in handleAboutKey puts back the 14, 14 settings from initStatics.
     */
    private void showAbout() {

        if (GameData.mode == 0) {
            GameData.loadConfig("/about.dat");
            GameData.aboutText = GameData.configStrings[0];
        }

        GameState.configure(22, 20, PALETTE);

        pageViewer.reset();
        pageViewer.setScrollable(false);
        pageViewer.setText(GameData.aboutText);
        pageViewer.setSize(150, 150);
        pageViewer.layout();
    }

    /**
     * Same layout as the help screen, but with the heading titleStrings[5] and the text at (10,
     * 35) in a 150 by 150 box.
     */
    private void paintAbout(DrawCanvas drawCanvas) {
        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setColor(255, 255, 255);
        DrawUtil.drawText(drawCanvas, titleStrings[5], GameContext.centerX, 5, 17);
        pageViewer.paint(drawCanvas, 10, 35);
        if (pageViewer.getPageCount() > 1) {
            drawCanvas.drawString(pageViewer.getCurrentPage() + " / " + pageViewer.getPageCount(), GameContext.centerX, GameContext.height - 30, 17);
        }
        GameStateMachine.drawSprite(drawCanvas, (byte) ~0, (byte) 1, 0, 0, GameContext.width, GameContext.height);
    }

    /**
     * Key 13 restores the start-up GameState settings before returning. Paging accepts 14, 0, 16
     * and 2 for back and 15, 1, 17 and 3 for forward, more keys than the help screen takes.
     */
    private void handleAboutKey(int key) {
        if (key == 13) {
            state = 5;
            aboutStrings = (short[][]) null;
            GameState.configure(14, 14, PALETTE);
        } else if (key == 14 || key == 0 || key == 16 || key == 2) {
            if (pageViewer.hasPreviousPage()) {
                pageViewer.previousPage();
            }
        } else if (key == 15 || key == 1 || key == 17 || key == 3) {
            if (pageViewer.hasNextPage()) {
                pageViewer.nextPage();
            }
        }
    }

    /**
     * Draws a fixed two-line prompt from string literals rather than from the string tables.
     */
    private void paintGameCenter(DrawCanvas drawCanvas) {
        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setColor(255, 255, 255);

        drawCanvas.drawString("访问QQ游戏中心", GameContext.centerX, GameContext.centerY - 30, 17);
        drawCanvas.drawString("并退出游戏", GameContext.centerX, GameContext.centerY, 17);
        GameStateMachine.drawSprite(drawCanvas, (byte) 0, (byte) 1, 0, 0, GameContext.width, GameContext.height);
    }

    /**
     * Key 12 opens the address stored in the GameCenterUrl application property through the
     * midlet, then calls game.disableRepaint. Key 13 returns to the menu.
     */
    private void handleGameCenterKey(int key) {

        if (key == 12) {
            game.canvas.midlet.openUrl(game.canvas.midlet.getAppProperty("GameCenterUrl"));
            game.disableRepaint();
        } else if (key == 13) {
            state = 5;
        }
    }

    /**
     * Notice shown when value 1 finds no stored record; only key 13 leaves it.
     */
    private void paintConfirmExit(DrawCanvas drawCanvas) {
        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setColor(255, 255, 255);
        DrawUtil.drawText(drawCanvas, titleStrings[14], GameContext.centerX, GameContext.centerY, 33);
        GameStateMachine.drawSprite(drawCanvas, (byte) ~0, (byte) 1, 0, 0, GameContext.width, GameContext.height);
    }

    private void handleConfirmExitKey(int key) {
        if (key == 13) {
            state = 5;
        }
    }


    private void paintWarning(DrawCanvas drawCanvas) {
        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setColor(255, 255, 255);
        DrawUtil.drawText(drawCanvas, titleStrings[15], GameContext.centerX, GameContext.centerY, 33);
        GameStateMachine.drawSprite(drawCanvas, (byte) 0, (byte) 1, 0, 0, GameContext.width, GameContext.height);
    }

    /**
     * Key 12 calls game.disableRepaint and key 13 goes back to the menu.
     */
    private void handleWarningKey(int key) {
        if (key == 12) {
            game.disableRepaint();
        } else if (key == 13) {
            state = 5;
        }
    }

    /**
     * Two-line prompt from titleStrings[11] and [12], reached when value 0 finds an existing
     * record.
     */
    private void paintYesNo(DrawCanvas drawCanvas) {
        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
        drawCanvas.setColor(255, 255, 255);
        DrawUtil.drawText(drawCanvas, titleStrings[11], GameContext.centerX, GameContext.centerY - 20, 17);
        DrawUtil.drawText(drawCanvas, titleStrings[12], GameContext.centerX, GameContext.centerY, 17);

        GameStateMachine.drawSprite(drawCanvas, (byte) 0, (byte) 1, 0, 0, GameContext.width, GameContext.height);

    }

    /**
     * Key 12 goes ahead just as value 0 does when no record exists, switching with recordValid
     * false.
     */
    private void handleYesNoKey(int key) {
        if (key == 12) {
            game.switchToMenu();
            recordValid = false;
        } else if (key == 13) {
            state = 5;
        }
    }
    private void paintIdle(DrawCanvas drawCanvas) {
    }

    private void handleIdleKey(int key) {
    }

    /**
     * Releases the loaded data and drops the game reference. The handlers that call game cannot be
     * used until showScreen sets it again.
     */
    protected void releaseAll() {
        releaseData();
        game = null;
    }

    /**
     * Routes a key to the handler of the current state, and unknown states ignore it. A handler
     * may change state, but the new screen only sees the next key.
     */
    protected void dispatchKey(int keyCode) {
        switch (state) {
            case STATE_INTRO: // 0
                onIntroKey(keyCode);
                break;

            case STATE_PENDING: // 1
                handleStartKey(keyCode);
                break;

            case STATE_TITLE: // 2
                handleSoundChoice(keyCode);
                break;

            case STATE_SOUND_CHOICE: // 3
                advanceFromKey(keyCode);
                break;

            case STATE_LOADING: // 4
                handleLoadingKey(keyCode);
                break;

            case STATE_MAIN_MENU: // 5
                handleMainMenuKey(keyCode);
                break;

            case STATE_MUSIC_TOGGLE: // 6
                handleMusicToggleKey(keyCode);
                break;

            case STATE_PAGES: // 7
                handlePageKey(keyCode);
                break;

            case STATE_ABOUT: // 8
                handleAboutKey(keyCode);
                break;

            case STATE_GAME_CENTER: // 9
                handleGameCenterKey(keyCode);
                break;

            case STATE_CONFIRM_EXIT: // 10
                handleConfirmExitKey(keyCode);
                break;
            case STATE_WARNING: // 11
                handleWarningKey(keyCode);
                break;
            case STATE_YES_NO: // 12
                handleYesNoKey(keyCode);
                break;
            case STATE_IDLE: // 13
                handleIdleKey(keyCode);
                break;
            case STATE_BLANK: // 20
                onBlankKey(keyCode);
                break;
            case STATE_CREDITS: // 21
                handleCreditsKey(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Routes painting the same way. The intro, pending and state-3 painters change state
     * themselves, so those screens advance even with no key input.
     */
    protected void dispatchPaint(DrawCanvas drawCanvas) {
        switch (state) {
            case STATE_INTRO: // 0
                paintIntro(drawCanvas);
                break;
            case STATE_PENDING: // 1
                paintPending(drawCanvas);
                break;
            case STATE_TITLE: // 2
                paintTitle(drawCanvas);
                break;
            case STATE_SOUND_CHOICE: // 3
                advanceToLoading(drawCanvas);
                break;
            case STATE_LOADING: // 4
                paintLoading(drawCanvas);
                break;
            case STATE_MAIN_MENU: // 5
                paintMainMenu(drawCanvas);
                break;
            case STATE_MUSIC_TOGGLE: // 6
                paintMusicToggle(drawCanvas);
                break;
            case STATE_PAGES: // 7
                paintPageCount(drawCanvas);
                break;
            case STATE_ABOUT: // 8
                paintAbout(drawCanvas);
                break;
            case STATE_GAME_CENTER: // 9
                paintGameCenter(drawCanvas);
                break;
            case STATE_CONFIRM_EXIT: // 10
                paintConfirmExit(drawCanvas);
                break;
            case STATE_WARNING: // 11
                paintWarning(drawCanvas);
                break;
            case STATE_YES_NO: // 12
                paintYesNo(drawCanvas);
                break;
            case STATE_IDLE: // 13
                paintIdle(drawCanvas);
                break;
            case STATE_BLANK: // 20
                paintBlank(drawCanvas);
                break;
            case STATE_CREDITS: // 21
                paintCredits(drawCanvas);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the whole screen with the same backdrop colour the sub-screens paint first.
     */
    public void paintBackground(DrawCanvas drawCanvas) {
        int dialogW = 170;
        int dialogH = 200;
        int dialogX = GameContext.width - dialogW >> 1;
        int dialogY = GameContext.height - dialogH >> 1;

        drawCanvas.setColor(40, 59, 62);
        drawCanvas.fillRect(0, 0, GameContext.width, GameContext.height);
    }

    /**
     * Created in initStatics. recordName is used both to open the store and as the record looked
     * up in it.
     */
    static RecordStore recordStore;
    static String recordName = "HXWJT128";
}
