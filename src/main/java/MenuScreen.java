/*
 * Runs a menu front end as a state machine. The value in `state` picks both the painter that
 * `onPaint` calls and the handler that `onKey` calls, and handlers change screens only by
 * assigning `state`, so a change takes effect on the next paint or key. The static `init` must run
 * first: it loads fonts, text metrics and shared tables. After that, `enter` chooses the splash or
 * the title screen and calls `loadResources`, which loads images and string tables and builds the
 * menu layout in `loadTrail`. From the splash the flow passes a black frame, a two-key panel and
 * the fading title, then reaches the sliding menu, whose rows lead to record-store checks, help
 * and about pages, online pages, an image pager and pages that open an app-property URL and exit.
 * Fields such as `spriteIndex`, `blinkTimer` and `textPanel` are shared between screens, so
 * transitions reset the values the next screen reads.
 */
import javax.microedition.lcdui.Graphics;

import app.anim.res.GameScene;
import app.collections.MathUtil;
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.font.SaveStore;
import app.render.sweep.SweepPainter;
import app.text.BitmapFont;
import app.text.TextLayout;
import app.ui.Listener;
import app.ui.UiScreen;

public class MenuScreen implements Listener {

	SweepPainter background;
	/**
	 * Created in init; menu rows 0 and 1 open it under recordName, query it with refresh and close
	 * it again each time they are chosen.
	 */
	static SaveStore recordStore;
	// GameState saves and loads its game through this store.
	static SaveStore store = new SaveStore();
	/**
	 * Record store name used by both record checks in handleMenuKey.
	 */
	static String recordName = "HXWJT";

	static TextLayout textPanel;

	/**
	 * Palette handed to TextLayout.setMetrics in init, loadAboutText and handleHelpText, so every
	 * layout shares it.
	 */
	static int[] colorTable = new int[] { 0, 0xffffff, 0xff0000, 0xffff00, 0xff, 0xff00, 0xff00ff, 0xffff,
			0xd2d2d2 };
	/**
	 * Set false when a game starts through menu row 0 or the credits panel, and true when it
	 * starts through menu row 1.
	 */
	static boolean soundOn = false;
	/**
	 * Set by the panel after the black frame: key 12 makes it true and starts the music, key 13
	 * makes it false. The help list page toggles it, starting or stopping the music, and shows
	 * titleText[18] or [19] depending on it.
	 */
	static boolean linkOpen = false;
	/**
	 * slideX is subtracted from every menu row's x and drops from 105 to 0 while phase is 0;
	 * shakeX and shakeY hold random offsets in -5..5 while phase is 1.
	 */
	byte slideX = 105, shakeX, shakeY;
	byte reserved;
	short titleText[][], menuText[][], itemText[][], stateTable[][], aboutText[][];
	short helpAJText[][], helpGZText[][], helpWQText[][];
	final byte ITEM_BASE = 0;
	final byte ITEM_FIRST = 1;
	byte listState;
	/**
	 * Its value 16 is the title row that mode 0 puts third in itemOrder; handleMenuKey uses it as
	 * a case label.
	 */
	final byte ROW_COUNT = 16;

	final byte COL_COUNT = 3;
	final byte ICON_ID = 4;
	final byte ICON_ROW = 5;
	final byte ICON_COL = 6;
	final byte ITEM_SPACING = 10;
	final byte HIGHLIGHT_INDEX = 8;
	final byte ANIM_FRAMES = 9;
	final byte HALF_GAP = 2;
	GameScreen midlet;

	/**
	 * Holds one of the values 0 to 13 below, or the bare literal 21; any new state needs a case in
	 * both onKey and onPaint.
	 */
	private byte state = 0;
	private final byte STATE_SPLASH = 0;
	private final byte STATE_FADE = 1;
	private final byte STATE_HELP = 2;
	private final byte STATE_ABOUTEND = 3;
	private final byte STATE_ABOUT = 4;
	private final byte STATE_MENU = 5;
	private final byte STATE_HELPLIST = 6;
	private final byte STATE_ABOUTPAGE = 7;
	private final byte STATE_HELPTEXT = 8;
	private final byte STATE_HELPLINK = 9;
	private final byte STATE_EXIT = 10;
	private final byte STATE_GALLERY = 11;
	private final byte STATE_CREDITS = 12;
	private final byte STATE_NONE = 13;
	private final byte KEY_NUM8 = 20;
	private final byte KEY_NUM7 = 21;
	/**
	 * Static, so only the first enter in the process shows the splash; later entries start at the
	 * fading title.
	 */
	private static boolean firstRun = true;

	/**
	 * spriteCount, spriteFrames and loadedSprites exist only during the splash: the first splash
	 * paint creates them and releaseSprites drops them when the splash ends.
	 */
	private byte spriteCount = 0;
	private byte spriteFrames[][];
	private ImageSprite loadedSprites[];

	private final byte MAX_ITEM = 10;
	/**
	 * Maps each menu position to a titleText row and to the action case in handleMenuKey. The last
	 * entry is drawn in the corner and lies outside the cursor's range.
	 */
	byte itemOrder[];
	private int frameTimer = 0;
	/**
	 * Counts splash steps, then, after being reset to 0 at the end of the splash, serves as the
	 * menu cursor; paintNone also reads it to find the chosen row.
	 */
	private byte spriteIndex = 0;
	/**
	 * Menu animation phase: 0 slides the rows in, 1 shakes them, and 2 is idle, the only phase in
	 * which handleMenuKey acts.
	 */
	byte phase;
	ImageSprite titleSprites[], trailSprites[], pendingSprite;
	ImageSprite[] menuSprites;
	static short loadingText[][], sharedText[][];
	/**
	 * Alpha handed to background.fill on the title screen; it starts at 0xff and falls by 5 per
	 * frame.
	 */
	int fadeAlpha = 0;
	/**
	 * Drives the title prompt blink and counts the frames of the menu shake; handleKeyFire zeroes
	 * it before the menu opens.
	 */
	byte blinkTimer = 0;
	/**
	 * Y of the first menu row: 80 in mode 0 and 10 in modes 1 and 2, with rows 35 pixels apart.
	 */
	int startY = 0;
	GameScene canvas;
	UiScreen uiFrame;
	static short uiStyle;
	public String helpUrls[] = {
		"\u534e\u4e3d\u7684\u6280\u80fd\uff0c\u72ec\u7279\u7684\u53cc\u6b66\u5668\uff0c\u5168\u65b0\u7684\u4f53\u9a8c\u5c3d\u5728\u6076\u9b54\u730e\u624b\uff01",
		"\u79c9\u627f\u6076\u9b54\u730e\u624b1\u4ee3\u7cbe\u534e\uff0c\u6dfb\u52a0\u65b0\u9c9c\u5143\u7d20\uff0c\u5feb\u6765\u4f53\u9a8c\u5168\u65b0\u7684\u611f\u53d7\u5427\uff01",
		"\u8840\u8207\u8594\u8587\u7684\u83ef\u9e97\u6d17\u79ae\uff0c\u8c6a\u83ef\u552f\u7f8e\u7684\u5438\u8840\u9b3c\u4e4b\u4f5c"};
	/**
	 * Image index for state 21, wrapping within 0..2; selected + 1 also forms the app property
	 * name of the link.
	 */
	public byte selected;
	int unusedCounter;
	/**
	 * In state 21, 0 shows the image pager and 1 shows the confirm page.
	 */
	public int viewMode = 0;
	public String[] serviceIds = new String[] {
		"APP_ID_1", "APP_ID_2"};
	/**
	 * Cursor on the about list, wrapping within 0..2; it picks the helpAJ, helpGZ or helpWQ table.
	 */
	byte pageIndex;
	int unusedTotal;

	public MenuScreen() {
		super();
	}

	/**
	 * Static setup that must precede enter: textPanel and recordStore, which the menu and pages
	 * use, are created only here. It also sets the global 14 by 14 text metrics that
	 * handleHelpText restores later.
	 */
	public static void init() {
		recordStore = new SaveStore();
		textPanel = new TextLayout();
		BitmapFont.load(12, 12);
		TextLayout.setMetrics(14, 14, colorTable);
		GameScreen.tables = BitmapFont.loadTable("/string/soft.str");
		loadingText = BitmapFont.loadTable("/string/loading.str");
	}

	protected void enter(GameScreen midlet, GameScene scene) {
		this.midlet = midlet;
		canvas = scene;
		// The first entry shows the splash sequence; every later one starts the title fade at full
		// alpha.
		if (firstRun) {
			firstRun = false;
			state = STATE_SPLASH;
		} else {
			state = STATE_ABOUT;
			fadeAlpha = 0xff;
		}
		playSound("/game1.mid");
		onShown();
		loadResources();
	}

	/**
	 * Resets phase to 0 so the menu slides in again. It loads images, panel data and string
	 * tables, and builds the menu last.
	 */
	public void loadResources() {
		phase = 0;
		uiFrame = new UiScreen(canvas); // 框架
		titleSprites = new ImageSprite[3];
		titleSprites[0] = ImageSprite.loadDataImage("title0.dat"); // 标题封面
		titleSprites[1] = ImageSprite.loadDataImage("title1.dat"); // 标题文字
		titleSprites[2] = ImageSprite.loadDataImage("tm.dat"); // Tm标志
		uiFrame.load("UISystem.dat");
		// The returned bank index is kept in uiStyle so paintAbout can fetch this bank and draw
		// its cursor frame.
		uiStyle = canvas.spriteBanks.acquire(
			"UI1", (byte) 1); // 加载精灵图A（界面）
		// titleText must be loaded before loadTrail runs, because itemText rows are taken from it
		// by index.
		titleText = BitmapFont.loadTable("/string/title.str");
		menuText = BitmapFont.loadTable("/string/system.str");
		helpAJText = BitmapFont.loadTable("/string/helpAJ.str");
		helpGZText = BitmapFont.loadTable("/string/helpGZ.str");
		helpWQText = BitmapFont.loadTable("/string/helpWQ.str");
		background = new SweepPainter();
		background.setSize(100, 100); // 画布
		// Fills the 100 by 100 buffer with 0x121b22 at alpha 0xff; paintTitleBar draws it over the
		// title image and refills it with the falling alpha each frame.
		background.fill(0xff, 0x121b22);
		loadTrail();
	}

	/**
	 * Drops menu images and help tables, resets and recycles the background buffer before clearing
	 * the reference, then asks for a collection.
	 */
	public void release() {
		titleSprites = null;
		menuText = null;
		menuSprites = null;
		helpAJText = null;
		helpGZText = null;
		helpWQText = null;
		background.reset();
		background.recycle();
		background = null;
		System.gc();
	}

	public void onShown() {
	}

	/**
	 * Each of the sound helpers swallows any exception from MidiPlayer, so a failing player never
	 * interrupts the menu flow.
	 */
	public static void playSound(String name) {
		try {
			MidiPlayer.playFile(name);
		} catch (Exception e) {
		}
	}

	public static void startSound() {
		try {
			MidiPlayer.playMusic(true, 50);
		} catch (Exception e) {
		}
	}

	public static void stopSound() {
		try {
			MidiPlayer.stopMusic();
		} catch (Exception e) {
		}
	}

	public static void resumeSound() {
		try {
			MidiPlayer.releaseMusic();
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the menu resources and drops the reference to the owning screen.
	 */
	protected void destroy() {
		release();
		midlet = null;
	}

	/**
	 * Sends a key to the handler for the current state. State 21 is set as a plain
	 * number elsewhere, so case 21 must stay in step with that literal.
	 */
	protected void onKey(int key) {

		switch (state) {
			case STATE_SPLASH :
				advanceSprite(key);
				break;
			case STATE_FADE :
				handleFadeKey(key);
				break;
			case STATE_HELP :
				handleAboutKey(key);
				break;
			case STATE_ABOUTEND :
				onKeyDone(key);
				break;
			case STATE_ABOUT :
				handleKeyFire(key);
				break;
			case STATE_MENU :
				handleMenuKey(key);
				break;
			case STATE_HELPLIST :
				handleHelpKey(key);
				break;
			case STATE_ABOUTPAGE :
				handleAboutPage(key);
				break;
			case STATE_HELPTEXT :
				handleHelpText(key);
				break;
			case STATE_HELPLINK :
				handleLink(key);
				break;
			case STATE_EXIT :
				handleExit(key);
				break;
			case STATE_GALLERY :
				handleGallery(key);
				break;
			case STATE_CREDITS :
				handleCredits(key);
				break;
			case STATE_NONE :
				handleNone(key);
				break;
			case 21 :
				handleServiceKey(key);
				break;
		}
	}

	protected void onPaint(CanvasPainter g) {


		// Several painters also assign state (paintFade, paintTitleEnd and the end of the splash),
		// so those states last exactly one frame.
		switch (state) {

			case STATE_SPLASH :
				paintSprites(g);
				break;
			case STATE_FADE :
				paintFade(g);
				break;
			case STATE_HELP :
				paintHelpPanel(g);
				break;
			case STATE_ABOUTEND :
				paintTitleEnd(g);
				break;
			case STATE_ABOUT :
				paintTitleBar(g);
				break;
			case STATE_MENU :
				paintMenuItems(g);
				break;
			case STATE_HELPLIST :
				paintHelpList(g);
				break;
			case STATE_ABOUTPAGE :
				paintAbout(g);
				break;
			case STATE_HELPTEXT :
				paintHelpText(g);
				break;
			case STATE_HELPLINK :
				paintLink(g);
				break;
			case STATE_EXIT :
				paintExit(g);
				break;
			case STATE_GALLERY :
				paintGallery(g);
				break;
			case STATE_CREDITS :
				paintCredits(g);
				break;
			case STATE_NONE :
				paintNone(g);
				break;
			case 21 :
				paintService(g);

				break;
		}
	}

	/**
	 * spriteCount 3 sets how many splash steps run before the black frame. The zeroed spriteFrames
	 * rows supply the RGB that step 1 clears to, which is black.
	 */
	void loadSpriteFrames() {

		spriteCount = 3;
		loadedSprites = new ImageSprite[spriteCount];
		loadedSprites[0] = ImageSprite.loadDataImage("sphinx.dat");
		loadedSprites[1] = ImageSprite.loadDataImage("ez2d.dat");

		spriteFrames = new byte[spriteCount][3];
		for (int i = 0; i < spriteFrames.length; i++) {
			for (int j = 0; j < spriteFrames[i].length; j++) {
				spriteFrames[i][j] = 0;
			}
		}
	}

	/**
	 * Clears every splash image reference, including AppLoader.logo, so the images can be
	 * collected once the splash ends.
	 */
	void releaseSprites() {

		if (loadedSprites != null) {
			for (int i = 0; i < loadedSprites.length; i++) {
				if (loadedSprites[i] != null) {
					loadedSprites[i] = null;
				}
			}
			loadedSprites = null;
			AppLoader.logo = null;
		}
		if (spriteFrames != null) {
			for (int i = 0; i < spriteFrames.length; i++) {
				if (spriteFrames[i] != null) {
					spriteFrames[i] = null;
				}
			}
			spriteFrames = null;
		}
		AppLoader.logo = null;
	}

	private void paintSprites(CanvasPainter g) {

		// The images load lazily on the first splash paint, so enter does not pay for them when
		// the splash is skipped.
		if (loadedSprites == null)
			loadSpriteFrames();
		switch (spriteIndex) {

			case 0 :

				// Step 0 clears the screen with an RGB taken from three AppLoader fields, then
				// centres AppLoader.logo.
				g.setRgbAndResetClip(
					AppLoader.pricePoints, AppLoader.trialLimit,
					AppLoader.trialTime);
				GameScreen2.graphics.drawImage(
					AppLoader.logo, GameScene.HALF_SCREEN_WIDTH,
					GameScene.HALF_SCREEN_HEIGHT,
					Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 1 :

				g.setRgbAndResetClip(
					spriteFrames[spriteIndex][0], spriteFrames[spriteIndex][1],
					spriteFrames[spriteIndex][2]);
				g.drawFrameAt(
					loadedSprites[0], GameScene.HALF_SCREEN_WIDTH,
					(GameScene.HALF_SCREEN_HEIGHT >> 1) + 30,
					Graphics.VCENTER | Graphics.HCENTER);
				g.drawFrameAt(
					loadedSprites[1], GameScene.HALF_SCREEN_WIDTH,
					GameScene.HALF_SCREEN_HEIGHT
						+ (GameScene.HALF_SCREEN_HEIGHT >> 1),
					Graphics.HCENTER | Graphics.VCENTER);
				break;
		}
		// Each step lasts 11 paints: frameTimer rises from 0 to 10, and the next paint moves to
		// the next step. Step 2 draws nothing. At 3 the splash ends, and spriteIndex returns to 0
		// because the menu reuses it as its cursor.
		if (spriteIndex >= spriteCount) {

			frameTimer = 0;
			spriteIndex = 0;
			releaseSprites();
			onSpriteDone();
			state = STATE_FADE;
		}
		else if (frameTimer < 10) {
			frameTimer++;
		}
		else {

			if (spriteIndex < spriteCount) {

				frameTimer = 0;
				spriteIndex++;
			}
		}
	}

	/**
	 * Any key skips to the next step and restarts its timer; a count above spriteCount still ends
	 * the splash because the end test uses >=.
	 */
	private void advanceSprite(int key) {

		frameTimer = 0;
		spriteIndex++;
	}

	private void onSpriteDone() {
	}

	/**
	 * Clears the screen to black for one frame, then moves on to the two-key panel.
	 */
	private void paintFade(CanvasPainter g) {

		g.setRgbAndResetClip(0, 0, 0);
		state = STATE_HELP;
	}

	/**
	 * Handles a key that arrives before the black frame is painted: key 12 moves on as the paint
	 * would, and key 13 exits the program.
	 */
	private void handleFadeKey(int key) {

		if (key == 12) {
			state = STATE_HELP;
			stateTable = null;
		}
		else if (key == 13) {

			midlet.exit();
		}
	}

	/**
	 * Centres a 170 by 200 panel; on a 240 by 320 screen panelX is 35 and panelY is 60.
	 */
	private void paintHelpPanel(CanvasPainter g) {

		final int w = 170;
		final int h = 200;
		final int panelX = (GameScene.SCREEN_WIDTH - w) >> 1;
		final int panelY = (GameScene.SCREEN_HEIGHT - h) >> 1;

		g.setColorRgb(40, 59, 62);
		g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		uiFrame.draw(g, this, 12, panelX, panelY, 0);
		g.setColorRgb(255, 255, 255);
		BitmapFont.drawString(
				g, titleText[17],
				GameScene.HALF_SCREEN_WIDTH,
				GameScene.HALF_SCREEN_HEIGHT - 20,
				Graphics.HCENTER | Graphics.TOP);
		GameScreen.drawSoftKeys(
			g, (byte) STATE_HELP, (byte) 3, panelX, panelY,
			w, h);

	}

	/**
	 * Both keys lead to the title, with the fade restarted at full alpha; they differ only in
	 * whether linkOpen is set and the music started.
	 */
	private void handleAboutKey(int key) {

		if (key == 12) {

			linkOpen = true;
			startSound();
			state = STATE_ABOUTEND;
			fadeAlpha = 0xff;
			pendingSprite = null;
		}
		else if (key == 13) {

			linkOpen = false;
			state = STATE_ABOUTEND;
			fadeAlpha = 0xff;
			pendingSprite = null;
		}
	}

	/**
	 * A pass-through state: whichever comes first, the next paint or key, moves on to the title
	 * screen.
	 */
	private void paintTitleEnd(CanvasPainter g) {

		state = STATE_ABOUT;
	}

	private void onKeyDone(int key) {

		state = STATE_ABOUT;
	}

	/**
	 * Draws the title image with the fading overlay on top. Only once the overlay is fully gone do
	 * the blinking prompt and the logo at the bottom appear.
	 */
	private void paintTitleBar(CanvasPainter g) {


		g.drawFrameAt(titleSprites[0], 0, 0, 0);
		background.drawPixels(
			g, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		background.fill(fadeAlpha, 0x121b22);
		// Starting from 0xff, 51 frames bring the alpha to 0; the clamp keeps it from going
		// negative between steps of 5.
		fadeAlpha -= 5;
		if (fadeAlpha < 0) {
			fadeAlpha = 0;
		}
		if (fadeAlpha == 0) {

			// counts up and wraps to 0 once it passes 100
			blinkTimer = (blinkTimer++) > 100 ? 0 : blinkTimer;
			// blinkTimer % 4 equal to 0 or 1 gives two frames shown, then two hidden. The prompt
			// is drawn in red, then in white one pixel up and left, to give a shadow.
			if (blinkTimer % 4 == 1 || blinkTimer % 4 == 0) {

				g.setColorRgb(255, 0, 0);
				BitmapFont.drawString(
						g, titleText[13],
						GameScene.HALF_SCREEN_WIDTH,
						GameScene.SCREEN_HEIGHT - 50,
						Graphics.HCENTER | Graphics.TOP);
				g.setColorRgb(255, 255, 255);
				BitmapFont.drawString(
						g, titleText[13],
						GameScene.HALF_SCREEN_WIDTH - 1,
						GameScene.SCREEN_HEIGHT - 50 - 1,
						Graphics.HCENTER | Graphics.TOP);
			}
			g.drawFrameAt(
				titleSprites[2], GameScene.HALF_SCREEN_WIDTH,
				GameScene.SCREEN_HEIGHT - 10,
				Graphics.BOTTOM | Graphics.HCENTER);
		}

	}

	/**
	 * Keys 18 and 4 are ignored until the fade finishes. Opening the menu restarts the slide from
	 * 105 and zeroes the counter used by the shake.
	 */
	private void handleKeyFire(int key) {


		if ((key == 18 || key == 4) && fadeAlpha == 0) {

			state = STATE_MENU;
			slideX = 105;
			blinkTimer = 0;
			phase = 0;
		}
	}

	/**
	 * Loads the three pager images and logs any load failure. It then builds itemOrder and
	 * itemText for the current AppLoader.mode. For any mode other than 0, 1 and 2 both arrays are
	 * left as they were.
	 */
	public void loadTrail() {

		try {

			trailSprites = new ImageSprite[3];
			trailSprites[0] = ImageSprite.loadDataImage("t1.dat");
			trailSprites[1] = ImageSprite.loadDataImage("t2.dat");
			trailSprites[2] = ImageSprite.loadDataImage("t3.dat");
		}
		catch (Exception e) {

			e.printStackTrace();
		}
		// Mode 0 gives 7 entries: 6 cursor rows starting at y 80, and entry 6 in the corner.
		if (AppLoader.mode == 0) {

			startY = 80;
			itemOrder = new byte[7];
			itemOrder[0] = 0;
			itemOrder[1] = 1;
			itemOrder[2] = 16;
			itemOrder[3] = 3;
			itemOrder[4] = 4;
			itemOrder[5] = 5;
			itemOrder[6] = 6;
			itemText = new short[7][];
			for (int i = 0; i < itemText.length; i++) {
				itemText[i] = titleText[itemOrder[i]];
			}
		}
		else if (AppLoader.mode == 1) {

			startY = 10;
			// Mode 1 without optionOne gives 6 entries, with entry 6 in the corner. With optionOne
			// it gives 10 entries, the online rows 10, 8 and 9, and entry 2 in the corner.
			if (AppLoader.optionOne == false) {

				itemOrder = new byte[6];
				itemOrder[0] = 0;
				itemOrder[1] = 1;
				itemOrder[2] = 3;
				itemOrder[3] = 4;
				itemOrder[4] = 5;
				itemOrder[5] = 6;
				itemText = new short[6][];
				for (int i = 0; i < itemText.length; i++) {
					itemText[i] = titleText[itemOrder[i]];
				}
			}
			else {

				itemOrder = new byte[10];
				itemOrder[0] = 0;
				itemOrder[1] = 1;
				itemOrder[2] = 10;
				itemOrder[3] = 8;
				itemOrder[4] = 9;
				itemOrder[5] = 3;
				itemOrder[6] = 4;
				itemOrder[7] = 5;
				itemOrder[8] = 6;
				itemOrder[9] = 2;
				itemText = new short[10][];
				for (int i = 0; i < itemText.length; i++) {
					itemText[i] = titleText[itemOrder[i]];
				}
			}
		} else if (AppLoader.mode == 2) {
			startY = 10;
			
			// Mode 2 gives 9 entries, including the online rows 8 and 9 and row 2, with entry 6 in
			// the corner.
			itemOrder = new byte[9];
			itemOrder[0] = 0;
			itemOrder[1] = 1;
			itemOrder[2] = 8;
			itemOrder[3] = 9;
			itemOrder[4] = 2;
			itemOrder[5] = 3;
			itemOrder[6] = 4;
			itemOrder[7] = 5;
			itemOrder[8] = 6;
			itemText = new short[9][];
			for (int i = 0; i < itemText.length; i++) {
				itemText[i] = titleText[itemOrder[i]];
			}
		}
		
	}

	private void paintMenuItems(CanvasPainter g) {

		final int slideAmount = -70;
		final int textOffsetX = 50;
		g.setColor(0x6dceff);
		g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		g.drawFrameAt(titleSprites[0], 0, 0, 0);
		// the last entry is not listed; it is drawn in the corner below
		for (int i = 0; i < itemOrder.length - 1; i++) {

			int j = 0;
			// The row under the cursor is pushed 30 pixels right, but only in phase 2, so nothing
			// is highlighted while the rows slide or shake.
			if (spriteIndex == i && phase != 0 && phase != 1) {
				j = 30;
			}
			else {
				j = 0;
			}
			// Row x is -70 + highlight - slideX + shakeX; on the first slide frame this is -175,
			// and once settled it is -70. Row y is startY + 35 * i; in mode 0 row 2 sits at y 150.
			g.drawFrameAt(
				titleSprites[1], (slideAmount + j) - slideX + shakeX, startY
						+ (i * 35) + shakeY,
				0);


			// Rows 8, 9, 2 and 10 have their text drawn in red; all other rows use light blue.
			if (itemOrder[i] != 8 && itemOrder[i] != 9
					&& itemOrder[i] != 2 && itemOrder[i] != 10) {
				g.setColorRgb(85, 184, 241);
			}
			else {
				g.setColorRgb(255, 0, 0);
			}
			BitmapFont.drawString(
					g, itemText[i], (textOffsetX + j) - slideX + shakeX,
					startY + 10 + (i * 35) + shakeY,
					Graphics.HCENTER | Graphics.TOP);
		}
		// The slide runs 105, 85, 65, 45, 25, 5, then -15, which is clamped to 0; so six frames
		// after opening, phase becomes 2 and keys are accepted.
		if (phase == 0) {
			slideX -= 20;
			if (slideX < 0) {
				slideX = 0;
				phase = 2;
			}
		}
		else if (phase == 1) {

			shakeY = (byte) MathUtil.randomInRange(-5, 5);
			shakeX = (byte) MathUtil.randomInRange(-5, 5);
			blinkTimer++;
			if (blinkTimer > 10) {

				phase = 2;
				blinkTimer = 0;
				shakeY = 0;
				shakeX = 0;
				slideX = 0;
			}
		}
		g.setColorRgb(255, 0, 0);
		BitmapFont.drawString(
				g, itemText[itemText.length - 1], GameScene.SCREEN_WIDTH - 2,
				GameScene.SCREEN_HEIGHT - 2,
				Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Acts only in phase 2. Four keys move the cursor up, four move it down, three activate the
	 * current row, key 13 opens the image pager and key 5 starts the shake.
	 */
	private void handleMenuKey(int key) {

		if (phase != 2) {
			return;
		}
		if (key == 2 || key == 16 || key == 0 || key == 14) {
			// The cursor wraps within 0..length-2, so the corner entry is never selected; in mode
			// 0, moving up from 0 lands on 5.
			spriteIndex = (byte) ((--spriteIndex) < 0 ? itemOrder.length - 2
																								: spriteIndex);

		} else if (key == 3 || key == 17 || key == 1 || key == 15) {
			spriteIndex = (byte) ((++spriteIndex) > itemOrder.length - 2 ? 0
																																							: spriteIndex);

		} else if (key == 12 || key == 18 || key == 4) {
			switch (itemOrder[spriteIndex]) {


				// Row 0: if the record check succeeds, the credits panel asks first; otherwise the
				// game starts at once. Any exception is swallowed and leaves the state unchanged.
				case 0 : 
				try {
					recordStore.openStore(recordName);
					if (recordStore.refresh(recordName)) {
						state = STATE_CREDITS;
					} else {
						midlet.startGame();
						soundOn = false;
					}
					recordStore.closeStore();
				} catch (Exception e) {}
				break;
				// Row 1 is the reverse of row 0: a successful check starts the game with soundOn
				// true, and a failed one shows the exit panel.
				case ITEM_FIRST + 0 : // 读RMS
				try {
					recordStore.openStore(recordName);
					if (recordStore.refresh(recordName)) {
						midlet.startGame();
						soundOn = true;
					} else {
						state = STATE_EXIT;
					}
					recordStore.closeStore();
				} catch (Exception e) {}
				break;
				// Opens the image pager as it was last left; selected and viewMode are not reset
				// on this path.
				case 2 :
					state = 21;
					break;
				case 3 :
					state = STATE_HELPLIST;
					break;
				// releaseTrail has an empty body, so the pager images stay loaded.
				case 4 :
					releaseTrail();
					state = STATE_ABOUTPAGE;
					break;
				case 5 :
					loadAboutText();
					state = STATE_HELPTEXT;
					break;
				case 6 :
					state = STATE_GALLERY;
					break;
				case 8 :
					AppLoader.splashScreen
												 .handleAction(ForumSession.ACTION_REFRESH_USER);
					// The community stand-in has no screens of its own: ask for the data and show the
					// answer, or its failure, on the online page (state 13).
					textPanel.reset();
					AppLoader.splashScreen.requestUserInfo();
					state = STATE_NONE;
					break;
				case 9 :
					AppLoader.splashScreen
												 .handleAction(
													 ForumSession.ACTION_REFRESH_PLAYERS);
					// Clearing the panel here lets paintNone recognise that the new answer has not
					// yet been laid out.
					textPanel.reset();
					AppLoader.splashScreen.requestRankData(1);
					state = STATE_NONE;
					break;
				case 10 :
					state = STATE_HELPLINK;
					break;
				case ROW_COUNT :
					state = STATE_HELPLINK;
					break;
				default :
					break;
			}
		} else if (key == 13) {
			// Key 13 opens the image pager at its first image.
			selected = 0;
			state = 21;
		} else if (key == 5) {
			phase = 1;
		}
	}

	public void paintEmpty(CanvasPainter g) {
	}

	public void onKeyEvent(int key) {

		if (key == 13) {
			state = STATE_MENU;
		}
	}

	/**
	 * In mode 0 it shows the chosen pager image with an "n/3" counter and two labels at the bottom
	 * corners. In mode 1 it shows a two-line confirm page.
	 */
	public void paintService(CanvasPainter g) {

		if (viewMode == 0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
			g.setColor(0xffffff);
			g.drawFrameAt(
				trailSprites[selected], GameScene.HALF_SCREEN_WIDTH, 20,
				Graphics.HCENTER | Graphics.TOP);
			g.drawString(
				"" + (1 + selected) + "/" + trailSprites.length,
				GameScene.HALF_SCREEN_WIDTH,
				GameScene.SCREEN_HEIGHT - 30, Graphics.HCENTER
						| Graphics.TOP);
			// When GameScreen reports the soft keys as swapped, the two labels trade corners so
			// each stays over its key.
			if (GameScreen.softKeysSwapped) {

				g.drawString(
					"\u514d\u8d39\u4e0b\u8f7d", 10,
					GameScene.SCREEN_HEIGHT , Graphics.LEFT
							| Graphics.BOTTOM);
				g.drawString(
					"\u8fd4\u56de\u83dc\u5355",
					GameScene.SCREEN_WIDTH,
					GameScene.SCREEN_HEIGHT, Graphics.RIGHT
							| Graphics.BOTTOM);
			}
			else {

				g.drawString(
					"\u8fd4\u56de\u83dc\u5355", 10,
					GameScene.SCREEN_HEIGHT, Graphics.LEFT
							| Graphics.BOTTOM);
				g.drawString(
					"\u514d\u8d39\u4e0b\u8f7d",
					GameScene.SCREEN_WIDTH,
					GameScene.SCREEN_HEIGHT, Graphics.RIGHT
							| Graphics.BOTTOM);
			}
		}
		else {

			g.setColor(0x000000);
			g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
			g.setColor(0xffffff);
			g.drawString(
				"\u94fe\u63a5\u7f51\u7edc",
				GameScene.HALF_SCREEN_WIDTH,
				GameScene.HALF_SCREEN_HEIGHT - 30, Graphics.HCENTER
						| Graphics.TOP);
			g.drawString(
				"\u6e38\u620f\u5c06\u5173\u95ed",
				GameScene.HALF_SCREEN_WIDTH,
				GameScene.HALF_SCREEN_HEIGHT, Graphics.HCENTER
						| Graphics.TOP);
			GameScreen.drawSoftKeys(
				g, (byte) STATE_SPLASH, (byte) STATE_FADE, 0, 0,
				GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		}
	}

	/**
	 * Key 12 is tested in its own if, ahead of the else-if chain, so the two key-12 steps run on
	 * separate presses: the first opens the confirm page, the second opens the URL and exits. Key
	 * 13 backs out one level at a time.
	 */
	public void handleServiceKey(int key) {
		if (key == 12) {
			if (viewMode == 0) {
				viewMode = 1;
			} else {
				// The property name is built from selected, so image 2 opens the URL stored under
				// "Tj3Url".
				midlet.game.midlet
						.openUrl(midlet.game.midlet.getAppProperty("Tj" + (selected + 1) + "Url"));

				midlet.exit();

			}
		}
		if (key == 13) {
			if (viewMode == 0) {
				state = STATE_MENU;
			} else {
				viewMode = 0;
			}
		} else if ((key == 14 || key == 0 || key == 16 || key == 2)) {
			// Both directions wrap within 0..2, which matches the three pager images.
			if (selected > 0) {
				selected--;
			} else {
				selected = 2;
			}
		} else if (key == 15 || key == 1 || key == 17 || key == 3) {
			if (selected < 2) {
				selected++;
			} else {
				selected = 0;
			}
		}
	}

	private void paintHelpList(CanvasPainter g) {

		final int w = 170;
		final int h = 200;
		final int panelX = (GameScene.SCREEN_WIDTH - w) >> 1;
		final int panelY = (GameScene.SCREEN_HEIGHT - h) >> 1;
		g.setColorRgb(40, 59, 62);
		g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		uiFrame.draw(g, this, 12, panelX, panelY, 0);
		g.setColorRgb(255, 255, 255);
		BitmapFont.drawString(
				g, titleText[17],
				GameScene.HALF_SCREEN_WIDTH,
				panelY + 3,
				Graphics.HCENTER | Graphics.TOP);
		if (linkOpen) {
			BitmapFont.drawString(
					g, titleText[18],
					GameScene.HALF_SCREEN_WIDTH,
					GameScene.HALF_SCREEN_HEIGHT,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		else {
			BitmapFont.drawString(
					g, titleText[19],
					GameScene.HALF_SCREEN_WIDTH,
					GameScene.HALF_SCREEN_HEIGHT,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setColorRgb(255, 255, 255);
		GameScreen.drawSoftKeys(
			g, (byte) STATE_HELPLIST, (byte) STATE_FADE,
			panelX, panelY, w, h);

	}

	/**
	 * Key 12 toggles linkOpen and starts or stops the music to match; key 13 returns to the menu.
	 */
	private void handleHelpKey(int key) {


		if (key == 12) {

			linkOpen = !linkOpen;
			if (linkOpen) {
				startSound();
			}
			else {
				stopSound();
			}
		}
		else if (key == 13) {

			state = STATE_MENU;
		}
	}

	private void releaseTrail() {

	}

	/**
	 * With listState 0 it draws a three-line list with a cursor frame; otherwise it draws the
	 * laid-out help text, with a page counter when there is more than one page.
	 */
	private void paintAbout(CanvasPainter g) {

		final int w = 170;
		final int h = 200;
		final int panelX = (GameScene.SCREEN_WIDTH - w) >> 1;
		final int panelY = (GameScene.SCREEN_HEIGHT - h) >> 1;
		g.setColorRgb(40, 59, 62);
		g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		if (listState == 0) {
			uiFrame.draw(g, this, 20 + STATE_MENU, panelX, panelY, 0);
			g.setColor(0xffffff);
			BitmapFont.drawString(
					g, menuText[2], GameScene.HALF_SCREEN_WIDTH,
					panelY + 6,
					Graphics.HCENTER | Graphics.TOP);
			BitmapFont.drawString(
					g, menuText[5],
					GameScene.HALF_SCREEN_WIDTH + 5,
					panelY + 45,
					Graphics.HCENTER | Graphics.TOP);
			BitmapFont.drawString(
					g, menuText[6],
					GameScene.HALF_SCREEN_WIDTH + 5,
					panelY + 45 + 23,
					Graphics.HCENTER | Graphics.TOP);
			BitmapFont.drawString(
					g, menuText[7],
					GameScene.HALF_SCREEN_WIDTH + 5,
					panelY + 45 + 46,
					Graphics.HCENTER | Graphics.TOP);
			// The cursor y is panelY + 44 + 23 * pageIndex; for pageIndex 1 that is panelY + 67,
			// one pixel above the second line at panelY + 68.
			canvas.spriteBanks.getEntry(uiStyle).drawFrame(g, 28, panelX + 38, panelY + 44
																																										 + pageIndex * 23, 0);
			GameScreen.drawSoftKeys(
				g, (byte) STATE_SPLASH, (byte) STATE_FADE, panelX,
				panelY, w, h);
		}
		else {

			uiFrame.draw(g, this, 12, panelX, panelY, 0);
			g.setColor(0xffffff);
			BitmapFont.drawString(
					g, menuText[2], GameScene.HALF_SCREEN_WIDTH,
					panelY + 6,
					Graphics.HCENTER | Graphics.TOP);
			textPanel.draw(g, panelX + 9, panelY + 24 + 1);
			if (textPanel.getPageCount() > 1) {
				g.drawString(
					textPanel.getPageIndex() + " / "
							+ textPanel.getPageCount(), GameScene
																											 .HALF_SCREEN_WIDTH,
					GameScene.SCREEN_HEIGHT - 80, Graphics.HCENTER
																												 | Graphics.TOP);
			}
			GameScreen.drawSoftKeys(
				g, (byte) -1, (byte) STATE_FADE, panelX, panelY, w,
				h);
		}
	}

	/**
	 * Key 13 goes back one level, from the text to the list and from the list to the menu. Key 12
	 * lays out the chosen text. The up and down keys move the list cursor or scroll the text.
	 */
	private void handleAboutPage(int key) {

		if (key == 13) {
			if (listState == 0) {
				state = STATE_MENU;
			}
			else {
				listState = 0;
			}
		}
		else if (key == 12) {

			if (listState == 0) {

				listState = 1;
				textPanel.reset(); 
				textPanel.setPaging(false); 
				// Only row 0 of the chosen help table is laid out, in a 150 by 150 box.
				if (pageIndex == 0) {
					textPanel.setCodes(helpAJText[0]);
				} else if (pageIndex == 1) {
					textPanel.setCodes(helpGZText[0]);
				} else if (pageIndex == 2) {
					textPanel.setCodes(helpWQText[0]);
				}
				textPanel.setSize(
					150, 150);
				textPanel.layout(); 
			}
		}
		else if (key == 0 || key == 14) {

			if (listState == 0) {
				// Wraps within 0..2; moving up from 0 gives 2.
				pageIndex = (byte) ((--pageIndex) < 0 ? 2
																																								 : pageIndex);

			} else {
				// Scrolling happens only when textPanel reports there is room, so the keys do
				// nothing at either end of the text.
				if (textPanel.isScrolledDown() == true) {
					textPanel.scrollUp();

				}
			}
		}
		else if (key == 1 || key == 15) {
			if (listState == 0) {

				pageIndex = (byte) ((++pageIndex) > 2 ? 0
																																								: pageIndex);

			} else {
				if (textPanel.canScroll() == true) {
					textPanel.scrollDown();

				}
			}
		}
	}

	/**
	 * Switches the global text metrics to 22 by 20 before the layout; handleHelpText puts back 14
	 * by 14 on leaving, and every other layout relies on that.
	 */
	private void loadAboutText() {

		// Mode 0 reloads the text from /about.dat on each visit; other modes use whatever
		// AppLoader.aboutText already holds.
		if (AppLoader.mode == 0) {

			AppLoader.loadStrings("/about.dat");
			AppLoader.aboutText = AppLoader.dataStrings[0];
		}
		TextLayout.setMetrics(22, 20, colorTable);
		textPanel.reset();
		textPanel.setPaging(false);
		textPanel.setText(AppLoader.aboutText);
		textPanel.setSize(
			150, 150);
		textPanel.layout();
	}

	private void paintHelpText(CanvasPainter g) {

		final int w = 170;
		final int h = 200;
		final int panelX = (GameScene.SCREEN_WIDTH - w) >> 1;
		final int panelY = (GameScene.SCREEN_HEIGHT - h) >> 1;
		g.setColorRgb(40, 59, 62);
		g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		uiFrame.draw(g, this, 12, panelX, panelY, 0);
		g.setColorRgb(255, 255, 255);
		BitmapFont.drawString(
				g, titleText[5], GameScene.HALF_SCREEN_WIDTH,
				panelY + 4, Graphics.HCENTER | Graphics.TOP);
		textPanel.draw(g, panelX + 9, panelY + 24 + 1);
		if (textPanel.getPageCount() > 1) {
			g.drawString(
				textPanel.getPageIndex() + " / " + textPanel.getPageCount(),
				GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT
																															 - 30, Graphics.HCENTER
																																			| Graphics.TOP);
		}
		GameScreen.drawSoftKeys(
			g, (byte) -1, (byte) STATE_FADE, panelX, panelY, w, h);
	}

	/**
	 * Key 13 must restore the same metrics that init sets, or every later layout would keep the 22
	 * by 20 sizes.
	 */
	private void handleHelpText(int key) {


		if (key == 12) {
			// the confirm key does nothing on this page
		}
		else if (key == 13) {

			state = STATE_MENU;
			aboutText = null;
			TextLayout.setMetrics(14, 14, colorTable);
		}
		else if (key == 14 || key == 0 || key == 16 || key == 2) {

			if (textPanel.isScrolledDown() == true) {

				textPanel.scrollUp();
			}
		}
		else if (key == 15 || key == 1 || key == 17 || key == 3) {

			if (textPanel.canScroll() == true) {
				textPanel.scrollDown();
			}
		}
	}

	/**
	 * A full black page with two lines of text and soft keys; it is reached from menu rows 10 and
	 * 16.
	 */
	private void paintLink(CanvasPainter g) {

		g.setRgbAndResetClip(0, 0, 0);
		g.setColorRgb(255, 255, 255);
		g.drawString(
			"\u8bbf\u95eeQQ\u6e38\u620f\u4e2d\u5fc3",
			GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT
																														- 30, Graphics.HCENTER
																																		 | Graphics.TOP);
		g.drawString(
			"\u5e76\u9000\u51fa\u6e38\u620f",
			GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT,
			Graphics.HCENTER | Graphics.TOP);
		GameScreen.drawSoftKeys(
			g, (byte) STATE_SPLASH, (byte) STATE_FADE, 0, 0,
			GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
	}

	/**
	 * Key 12 opens the URL in the "GameCenterUrl" app property and then exits the program.
	 */
	private void handleLink(int key) {

		if (key == 12) {

			midlet.game.midlet
					.openUrl(midlet.game.midlet.getAppProperty("GameCenterUrl"));
			midlet.exit();
		}
		else if (key == 13) {

			state = STATE_MENU;
		}
	}

	/**
	 * Shown when menu row 1's record check fails; only key 13 is handled, returning to the menu.
	 */
	private void paintExit(CanvasPainter g) {

		final int w = 170;
		final int h = 200;
		final int panelX = (GameScene.SCREEN_WIDTH - w) >> 1;
		final int panelY = (GameScene.SCREEN_HEIGHT - h) >> 1;
		g.setColorRgb(40, 59, 62);
		g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		uiFrame.draw(g, this, 12, panelX, panelY, 0);
		g.setColorRgb(255, 255, 255);
		BitmapFont.drawString(
				g, titleText[14], GameScene.HALF_SCREEN_WIDTH,
				panelY + 3,
				Graphics.HCENTER | Graphics.TOP);
		GameScreen.drawSoftKeys(
			g, (byte) -1, (byte) STATE_FADE, panelX, panelY, w, h);

	}

	private void handleExit(int key) {

		if (key == 13) {

			state = STATE_MENU;
		}
	}

	private void paintGallery(CanvasPainter g) {

		final int w = 170;
		final int h = 200;
		final int panelX = (GameScene.SCREEN_WIDTH - w) >> 1;
		final int panelY = (GameScene.SCREEN_HEIGHT - h) >> 1;
		g.setColorRgb(40, 59, 62);
		g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		uiFrame.draw(g, this, 12, panelX, panelY, 0);
		g.setColorRgb(255, 255, 255);
		BitmapFont.drawString(
				g, titleText[15], GameScene.HALF_SCREEN_WIDTH,
				GameScene.HALF_SCREEN_HEIGHT - 20,
				Graphics.HCENTER | Graphics.TOP);
		GameScreen.drawSoftKeys(
			g, (byte) STATE_SPLASH, (byte) STATE_FADE, panelX, panelY,
			w, h);

	}

	/**
	 * Key 12 exits the program; key 13 returns to the menu.
	 */
	private void handleGallery(int key) {


		if (key == 12) {

			midlet.exit();
		}
		else if (key == 13) {

			state = STATE_MENU;
		}
	}

	/**
	 * Shown when menu row 0's record check succeeds; key 12 starts the game with soundOn false.
	 */
	private void paintCredits(CanvasPainter g) {

		final int w = 170;
		final int h = 200;
		final int panelX = (GameScene.SCREEN_WIDTH - w) >> 1;
		final int panelY = (GameScene.SCREEN_HEIGHT - h) >> 1;
		g.setColorRgb(40, 59, 62);
		g.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		uiFrame.draw(g, this, 12, panelX, panelY, 0);
		g.setColorRgb(255, 255, 255);
		BitmapFont.drawString(
				g, titleText[11], GameScene.HALF_SCREEN_WIDTH,
				GameScene.HALF_SCREEN_HEIGHT - 20,
				Graphics.HCENTER | Graphics.TOP);
		BitmapFont.drawString(
				g, titleText[12], GameScene.HALF_SCREEN_WIDTH,
				GameScene.HALF_SCREEN_HEIGHT,
				Graphics.HCENTER | Graphics.TOP);
		GameScreen.drawSoftKeys(
			g, (byte) STATE_SPLASH, (byte) STATE_FADE, panelX, panelY,
			w, h);
	}

	private void handleCredits(int key) {


		if (key == 12) {

			midlet.startGame();
			soundOn = false;
		}
		else if (key == 13) {

			state = STATE_MENU;

		}
	}

	/**
	 * The online page of rows 8 and 9: the row's name, then the community's answer, laid out once it
	 * has come. Back returns to the menu.
	 */
	private void paintNone(CanvasPainter g) {
		g.setRgbAndResetClip(0, 0, 0);
		g.setColorRgb(255, 255, 255);
		// The heading uses spriteIndex, which still points at the row that was activated, since
		// the cursor cannot move on this page.
		BitmapFont.drawString(
				g, titleText[itemOrder[spriteIndex]], GameScene.HALF_SCREEN_WIDTH, 10,
				Graphics.HCENTER | Graphics.TOP);
		// The answer is laid out only once, on the first paint after it arrives, while the panel
		// is still empty after the reset in handleMenuKey.
		if (textPanel.isEmpty() && AppLoader.splashScreen.isResponded()) {
			textPanel.setText(AppLoader.splashScreen.getAnswer());
			textPanel.setSize(200, 240);
			textPanel.layout();
		}
		if (!textPanel.isEmpty()) {
			textPanel.draw(g, 20, 40);
		}
		GameScreen.drawSoftKeys(
			g, (byte) -1, (byte) STATE_FADE, 0, 0,
			GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
	}

	private void handleNone(int key) {
		if (key == 13) {
			state = STATE_MENU;
		}
	}

	/**
	 * No-op callbacks: they draw nothing and keep no state.
	 */
	public void onSaladReady(
		CanvasPainter a, int x, int y, int z, int w, int q, int h, int g,
		int l, int k, int p, int m, int s) {
	}

	public void paintSaladRow(CanvasPainter a, int x, int y, int z){}

	public void onEvent(int x, int y, int z){}

	/**
	 * Paints the same backdrop and 170 by 200 panel frame as the other pages, with no text or soft
	 * keys.
	 */
	public void drawPower(CanvasPainter a) {
		final int w = 170;
		final int h = 200;
		final int panelX = (GameScene.SCREEN_WIDTH - w) >> 1;
		final int panelY = (GameScene.SCREEN_HEIGHT - h) >> 1;
		a.setColorRgb(40, 59, 62);
		a.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
		uiFrame.draw(a, this, 12, panelX, panelY, 0);
	}

}
