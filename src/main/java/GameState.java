/*
 * Runs the in-game session. initScene builds the shared subsystems, keeps them in static fields
 * and loads data files, then chooses how the first map will start. updateState loads a map picked
 * by pending flags and calls applyRoundState, which clears per-round player flags and sets
 * map-specific options from the map id. unloadScene drops per-map data but keeps the subsystems
 * for the next updateState, and dispose saves and then releases everything. Most state is static,
 * so the call order is initScene, then any number of updateState/unloadScene pairs, then dispose.
 */
import java.io.IOException;

import app.data.ChainGrid;
import app.data.ItemData;
import app.data.ResourceCursor;
import app.data.SlotListener;
import app.input.KeyMapper;
import app.render.sweep.SweepPainter;
import app.sprite.SpriteSlots;
import app.text.BitmapFont;
import app.text.TextLayout;
import app.tiles.TileMap;
import app.tiles.TileTable;
import app.ui.Listener;
import app.ui.UiScreen;
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.collections.MathUtil;
import app.anim.res.GameScene;
import codec.search.basic.BlockSearch;

/**
 * Static fields such as game, audio, player and hud are shared by every instance, so creating a
 * second GameState and calling initScene on it replaces the first one's subsystems.
 */
public class GameState
  implements Listener, SlotListener
{
  SmsPaymentScreen smsScreen;
  /**
   * Set to true at the end of setBounds and to false by hide, so it tells whether the last view
   * call opened or closed the viewport.
   */
  static boolean active2;
  /**
   * posX, posY, sizeW and sizeH hold the last rectangle given to setBounds, narrowed from int to
   * short; a value above 32767 wraps, for example 40000 is stored as -25536, while the viewport
   * itself received the full int.
   */
  static short posX = 0;
  static short posY = 0;
  static short sizeW = 0;
  static short sizeH = 0;
  static short extraShort;
  static final byte SPAWN_LIMIT = 20;
  static final byte GRID_SIZE = 8;
  static final byte STEP_0 = 0;
  static final byte STEP_1 = 1;
  static final byte STEP_2 = 2;
  static final byte STEP_3 = 3;
  static final byte STEP_4 = 4;
  static final byte STEP_5 = 5;
  static final byte STEP_6 = 6;
  static final byte STEP_7 = 7;
  /**
   * Overlay painted across the equipment page whenever stat buffer entry 151 is not 4.
   */
  SweepPainter bubbleBar;
  SweepPainter secondaryPainter;
  TileTransition winScale;
  /**
   * Shared scene whose spriteBanks supply the selection marker, frame 28 of bank iconSetId.
   *
   * Its viewport field is opened through setView in setBounds and closed through clearView in hide.
   */
  static GameScene game;
  /**
   * Draws the framed panel backdrops in paintPanel and paintResult; the third argument of draw
   * picks the layout, which is 12, 24 or 25 here.
   */
  static UiScreen animator2;
  /**
   * Draws paintPanel's full background before any icon or text, so everything else lands on top
   * of it.
   */
  UiScreen backgroundPainter;
  public static KeyMapper fontRenderer;
  /**
   * Stat table: getBuffer(playerId) returns a row whose indexes are the stat keys that
   * ItemData.getStatKey yields.
   *
   * Shared statically, so every GameState instance reads and writes the same stats table and
   * weapon controller.
   *
   * Public and static, so other code can swap it; drawGlyph calls getBuffer on it again for
   * every value, so a change between frames shows up on the next draw.
   */
  public static TileMap playerStats;
  public static UnitMover battleSystem;
  public static BlockSearch blockSearch;
  /**
   * Shared player whose equipped array holds item type numbers per slot, with -1 meaning the slot
   * is empty.
   */
  public static WeaponController player;
  public static TileTable roleTable;
  public static CommandExecutor audio;
  public static SpriteSlots hud;
  public static UnitController2 effects;
  /**
   * Target of the quit call once leaving is confirmed; it is static, so all GameState instances
   * share it.
   */
  static GameScreen gameMenu;
  /**
   * Selects the active page. drawScene and handleKey2 both branch on it: 0, 1, 2, 3, 4 and 6
   * pick a page painter and key handler, and 5 replaces the whole scene with drawStage.
   *
   * mode2 decides what happens once the shop has slid out: 1 sets exitCode to 1, and any other
   * value calls setState(0).
   *
   * drawForeground draws stars only while this is 0.
   *
   * Panel mode read by the shop cell renderer: when it is 1, the shop shows the selection marker
   * and description even while subState3 is 0.
   *
   * Copied into AppLoader.flagByte by refreshView and read back by resetGame, so its value
   * carries across the reward screen.
   */
  public static byte mode2 = 0;
  public static final byte PHASE_0 = 0;
  public static final byte PHASE_1 = 1;
  public static final byte PHASE_2 = 2;
  public static final byte PHASE_3 = 3;
  public static final byte PHASE_4 = 4;
  public static final byte PHASE_5 = 5;
  public static final byte PHASE_6 = 6;
  private boolean startPending = false;
  /**
   * Result of getStatus for the entry opened last; a refused or blocked confirm leaves the old
   * value in place.
   */
  byte pendingItem;
  /**
   * When either paused or busy is set, handleKey2 and handleTap ignore input and per-frame
   * counters stop; busy also switches drawScene to overlay drawing.
   *
   * updateTimers stops counting while paused, busy or busy2 is true; handleAction sets busy on
   * several exit paths.
   *
   * Set while the forward transition in drawFade runs; drawStage, drawLevelPopup and drawForeground
   * return early while it is set.
   */
  static boolean paused = false;
  /**
   * Set true whenever an entry opens from the grid state, and the same press stores that entry's
   * status in pendingItem; handleKey3 never clears it.
   *
   * Set together with bonusUsed when row 1 is confirmed; both are static, so every instance sees
   * them.
   *
   * Set by one key in onKeyPressed; drawFade then runs the transition backward and clears it
   * before restarting the menu.
   *
   * tickTimers and initLayout advance only while busy, busy2 and paused are all false.
   */
  static boolean busy = false;
  byte animStep;
  /**
   * Indexed by itemId - 40 in useItem, so the 30 entries cover ids 40 to 69; for example id 42
   * reads index 2 and needs 14 kills.
   */
  short[] itemCosts = {
      28, 15, 14, 999, 19, 999, 21, 7, 1000, 22, 1000, 17, 5, 20, 9, 30, 999, 
      18, 38, 30, 1000, 999, 18, 15, 99, 999, 999, 999, 999, 2 };
  
  /**
   * All four cursors are created in loadAssets and reset and set to null in releaseResources, so
   * they are null outside that window.
   *
   * Panel drawn on the equipment page; its selected index also picks the highlighted entry and
   * frame style of that page's popup list.
   */
  ResourceCursor cursorMenu;
  ResourceCursor bagSlots;
  /**
   * Option list drawn by paintResult; onCommand moves, clears and reads its selection.
   *
   * Each time the screen for menu value 2 opens, its selection is cleared with select((byte) -1)
   * and then refreshed.
   */
  ResourceCursor shopPanel;
  ResourceCursor bankPanel;
  /** Item slots: 0 and 1 hold usable items, 2 to 5 hold equipment. */
  /**
   * Created in loadAssets with stamp 200; checkStageRewards awards achievement 8 once stamp
   * reaches 100000.
   *
   * inventory is static and shared; its stamp field is the balance that shop purchases spend and
   * that triggerEvent adds to.
   *
   * Inventory grid shared by all instances; supplies slot contents, slot counts and the stamp
   * number shown on the inventory page.
   */
  static ChainGrid inventory;
  final byte startLevel;
  final short startGold;
  final byte startMode;
  final byte maxLevel;
  
  /**
   * Sprite bank that supplies paintState's backdrop (sprite 30) and the selector arrow in the
   * exitCode 5 list (sprite 28).
   */
  static short iconSetId;
  short optionSetId;
  short iconFrame;
  short avatarSlot;
  
  /**
   * yzIndex, ui4Index and faceIndex hold sprite-bank indexes returned by loadIndex, not stat values.
   */
  static short yzIndex;
  static short ui4Index;
  
  static short faceIndex;
  static short aimIndex;
  ImageSprite iconImage;
  /**
   * Passed to every drawNumber and drawFrame call, so it supplies both the digit glyphs and the
   * frames with indices 10 and 21.
   */
  static ImageSprite fontImage;
  static ImageSprite tempData;
  static ImageSprite endingImage;
  short[][] bubbleFrames;
  short[][] attributeText;
  /**
   * Encoded text lines for BitmapFont.drawString, read at fixed indexes: 0 to 7 for the icon
   * panel, 8 to 13 for option labels, 14 to 17 for the score screen.
   */
  short[][] mapText;
  /**
   * Name line per icon, indexed by currentWeapon.
   */
  short[][] faceImages;
  /**
   * Description line per icon; paintPanel scrolls it inside a 96-pixel window.
   */
  short[][] dialogImages;
  short[][] iconImages2;
  short[][] altIconImages;
  short[][] beginText;
  /**
   * Titles and messages for the exitCode 5 to 7 screens.
   *
   * Encoded labels by slot: 0 to 4 and 13 are main-list items, 5 to 7 are help topics, and 8,
   * 10, 11 and 12 are sub-screen bodies.
   */
  short[][] buttonImages;
  short[][] frames;
  short[][] bitmaps;
  static short[][] nameText;
  /**
   * Blink counter: it cycles 0..51, and bit 2 of it swaps cursor sprite frames every two calls.
   */
  byte animFrame;
  /**
   * Page selector, 0 to 6; it also offsets the animator2 background frame, drawn as 2+menuPage.
   *
   * Current menu page, from 0 to menuCount; left and right wrap at both ends.
   */
  byte menuPage;
  /**
   * Sub-view within the current page; its meaning differs per page, for example a cursor row on
   * the stat page or a popup kind on the inventory page.
   *
   * Depth or row inside the current page. 0 means the page list itself, and the higher values are
   * nested lists and dialogs whose meaning depends on menuPage.
   */
  byte subState3;
  /**
   * On the equipment page, 0 or 1 shows slots 1 and 2 and puts the cursor on that row; any other
   * value shows slots 2 and 3.
   *
   * Slot cursor used on page 1 in sub-state 3; it stays between 0 and 2, and the chosen weapon is
   * written to slotWeapons[mode + 1], so only slots 1 to 3 are set here.
   */
  byte mode;
  /**
   * Cursor position inside the inventory popups, counted in item cells or in text rows.
   *
   * Option cursor for the page 2 dialogs: it wraps over 0..3 in the equip dialog, 0..2 in the
   * consumable dialog and 0..1 in the quick-slot picker.
   */
  byte slotIndex;
  // main menu:
  byte cursorRow;
  /**
   * Main-list selection, 0 to 5; it also sets the marker's y position.
   */
  byte cursorCol;
  /**
   * Horizontal offset subtracted from the x of the clipped description line, so raising it slides
   * the text left.
   */
  int scrollOffset2;
  int tick;
  boolean pending;
  /** Which menu screen key input is routed to. */
  /**
   * In mode 1, layer 8 is drawn inside the panel branch only while this is 0.
   *
   * Chooses paintPanel's screen: 0 icon details, 1 sliding option list, 2 result, 3 shop, 4
   * score and upload, 5 sub-menu, 6 and 7 message panels; any other value draws only the
   * background, icons and labels.
   */
  byte exitCode;
  /**
   * Matched against saladId in onSaladReady and used as the weaponBase index in resetStage.
   *
   * Selected icon index; it indexes faceImages, dialogImages, locked and done, so it must stay
   * below each of their lengths.
   *
   * Index of the selected grid entry, 0 to 49. It is static, so every instance shares one
   * selection, and each move made in handleKey3 is followed by resetCounters.
   *
   * Indexes bestScores, done and altIconImages, so it must stay below the length of each of them
   * (51 for bestScores).
   */
  static byte currentWeapon;
  /**
   * When set, paintPanel shows mapText[7] in cycling colors and clears the flag itself once
   * frame passes 50.
   */
  boolean dirty;
  byte frame;
  /**
   * Last position reported by onSaladReady for the entry whose id equals currentWeapon.
   */
  static short hitX;
  static short hitY;
  /**
   * Icon coordinates stored as x,y pairs: icon i reads positions[2i] and positions[2i+1], so the
   * array needs twice as many entries as locked.
   */
  short[] positions;
  static byte[] weaponBase = {
      1, 1, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 7, 
      7, 8, 2, 2, 2, 3, 3, 3, 4, 4, 4, 3, 3, 4, 5, 5, 5, 5, 
      5, 5, 5, 6, 6, 6, 6, 7, 8, 8, 8, 8, 8, 8 };
  
  /**
   * Per-icon tick counters for the unlock flash; set back to 0 when the flash ends.
   */
  byte[] counters;
  short[] itemOffsets;
  byte[] actionFlags;
  /**
   * locked, animating and done are parallel 50-entry arrays allocated by init(). A true entry in
   * locked stops triggerEvent from starting that index, animating marks an index as started
   * (with its slot in counters zeroed), and done records which event ids have already been
   * handled.
   *
   * A locked icon is drawn steadily; an icon in animating is still flashing and becomes locked
   * after 31 ticks.
   *
   * Indexed by currentWeapon, which can reach 49, so it needs at least 50 entries or a confirm
   * on a high entry throws ArrayIndexOutOfBoundsException. An entry can open only when its flag
   * here is true.
   */
  static boolean[] locked;
  static boolean[] animating;
  /**
   * checkBonuses reads entries 19, 49 and 38 to award achievements 1, 2 and 3.
   *
   * For a locked icon, chooses between mapText[4] (done) and mapText[5] (not done) on the
   * details screen.
   */
  static boolean[] done;
  static byte comboCount = 0;
  static byte missCount = 0;
  static byte minutesPart = 0;
  static byte reserved = 0;
  /**
   * Holds 51 ints, each saved and loaded as 4 bytes, so this length feeds straight into
   * computeSaveSize.
   */
  static int[] bestScores = new int[51];
  /**
   * killCount rises only for specific kill codes in viewport modes 54 and 59, while killCount2
   * rises on every recordKill call.
   */
  static short killCount = 0;
  static short killCount2 = 0;
  static short totalDamage = 0;
  static short damageBase;
  /**
   * bonus is added to inventory.stamp on every triggerEvent call, before the per-event branch
   * runs.
   */
  static short bonus = 0;
  static short baseScore;
  /**
   * slideOffset starts at this same value, 200.
   */
  static final short LIMIT = 200;
  /**
   * Horizontal offset of the results panel; starting at 200 and dropping by 20 per frame, it
   * reaches 0 after 10 frames.
   */
  static short slideOffset = LIMIT;
  /**
   * Phase of the results screen: 0 waits, 1 slides the panel in, 2 shows stats, 3 shows the score
   * page, 4 is the alternate page after cheatUsed, and 5 hands drawing to paintState.
   */
  static byte hover;
  static byte phaseTimer;
  /**
   * Frame counter for the intro flash; the update in drawScene cycles it through 0 to 81.
   *
   * Drives the border blink phase in paintGame; particles spawn on the frame it equals 1.
   */
  short blinkTimer;
  byte idleTicks;
  boolean showHud;
  /**
   * Turns on the blinking red border in paintGame.
   */
  static boolean active;
  static boolean busy2;
  static boolean busyFlag;
  boolean bossMode;
  short[][] images;
  /**
   * state drives the shop panel: 0 slides it in, 1 accepts input and draws the contents, and 2
   * slides it out and then closes it.
   */
  byte state;
  short bgWidth;
  byte blinkTick;
  /**
   * focusState selects the overlay box shown in state 1: 0 is none (browsing the list), 1 is a
   * message from currentImage, 2 is a quantity picker and 3 is a price confirmation.
   *
   * onCommand acts on a confirm key only while this is 0.
   */
  byte focusState;
  byte quantity;
  /**
   * paintShop recomputes price on every frame while focusState is 3, and handleShopKey reads it,
   * so a purchase charges the value from the last painted frame.
   */
  int price;
  short[] currentImage;
  /**
   * Story screen selector: -4 to -1 are fading intro captions, 0 to 2 are scrolling text pages,
   * 3 is the ending art, 4 is a rising panel, 5 is the final caption.
   */
  static byte kind;
  static short blinkCounter;
  /**
   * Starts at half the screen height as given by GameScene.
   *
   * Vertical position of the text panel in kinds 0 to 3; it shrinks by one line height after
   * each 15-frame blink run. Kind 4 instead uses it as a rise distance.
   */
  static short menuHeight = GameScene.HALF_SCREEN_HEIGHT;
  static short itemCount;
  static short blinkCount;
  static short sprite1Id;
  static short cursorX;
  static short sprite3Id;
  /**
   * The second power bar in drawPower is drawn only while powerShown is true and powerValue is
   * nonzero, filled by powerValue out of cursorY.
   */
  boolean powerShown;
  static short powerValue;
  static short cursorY;
  static short[][] over1Text;
  static short[][] over2Text;
  static short[][] panelFrames;
  static short[][] itemNames;
  short[][] goodNameText;
  short[][] panelSprites;
  /**
   * Of this table and the two below it, only row 0 is read, when its topic is opened.
   *
   * Only element 0 of each help array is used, handed to textPanel when its topic opens.
   */
  short[][] helpAjText;
  short[][] helpGzText;
  short[][] helpWqText;
  short[] iconImages;
  short[][] taskTable;
  /**
   * Set when a stage ends in failure (a lock-gated id in useItem, the clock running out, a lost
   * match, the player beaten): the results then open on the failure page and settle no score.
   */
  static boolean cheatUsed;
  /**
   * Read by WeaponController.applyDamage in a versus match; nothing here sets it.
   */
  static boolean damageEnabled;
  /**
   * Stage of paintState: 0 score, 1 waiting for the upload, 2 reply text, 3 timed out.
   *
   * Set to 0 on entering the score screen and to 1 once the request is sent, so repeated confirm
   * presses send only one request per visit.
   *
   * Sub-step of results phase 5: values 0 and 3 open the result dialog and set it to 1, and 2
   * leads to the exit screen.
   */
  int confirmState;
  /**
   * This field and the four after it are only zeroed when the menu opens from the grid;
   * handleKey3 reads none of them.
   */
  byte moveCount;
  byte scrollOffset;
  byte hintLevel;
  byte selectedIndex;
  byte flashTimer;
  final byte barCount;
  /**
   * Highlighted row in the exitCode 1 option list.
   *
   * Row of menuItems under the main-menu cursor. It wraps at both ends and is set to 0 each time
   * the grid's back command opens the menu.
   */
  byte cursor;
  final byte initA;
  final byte initB;
  final byte initC;
  final byte initD;
  final byte initE;
  final byte initF;
  final byte initG;
  final byte initH;
  // help menu
  /**
   * In the exitCode 5 screen, 0 shows the three-entry list and any other value shows the paged
   * text.
   *
   * Help screen level: 0 shows the three-topic list driven by menuIndex, and 1 shows the chosen
   * topic's text. Back from level 1 drops to 0 before a second back leaves the help screen.
   */
  byte subState2;
  /**
   * Selected row of the exitCode 5 list; each step moves the arrow 23 pixels.
   *
   * Help topic, 0 to 2, choosing which of the three help tables fills the text panel. It wraps
   * from 0 up to 2 and from 2 down to 0.
   *
   * Help topic selection, 0 to 2.
   */
  byte menuIndex;
  /**
   * Option ids 2 to 7 built by initLevels; id n is labelled with mapText[n + 6].
   *
   * Menu entries stored as screen codes: on confirm, a value from 2 to 7 under cursor becomes
   * exitCode, and any other value leaves the menu as it is. The array must not be empty, or the
   * first confirm reads past its end.
   */
  byte[] menuItems;
  /**
   * Per-row slide offsets for the option list, raised by 5 each frame until each row reaches its
   * target.
   */
  byte[] optionOffsets;
  byte ringIndex;
  final byte lineCount;
  static boolean bonusUsed;
  byte menuCount;
  static boolean hudVisible;
  static byte frameCounter;
  /**
   * Both lockLevel and lockCount must be 0 for the lock-gated ids in useItem to end the stage.
   */
  static byte lockLevel;
  static byte lockCount;
  /**
   * Shared frame counter: fade brightness 0..255 in the intro captions, and the horizontal shift
   * of the dotted lines in kind 3.
   */
  static short elapsed;
  static boolean outroActive;
  static boolean overlayActive;
  static boolean overlayPending;
  static boolean overlayDone;
  static boolean overlayFinished;
  /**
   * Counts recordKill calls; from the second call on it shows the popup, and exactly 30 and
   * exactly 50 award achievements 4 and 5.
   */
  static int levelTicks;
  /**
   * recordKill opens the popup at phase 0, height 0 and offset -40; if it is already visible,
   * only the phase restarts.
   */
  static boolean popupVisible;
  static int popupFrame;
  static byte popupPhase = 0;
  static short popupHeight;
  static short popupOffset;
  /**
   * The five text arrays are parallel and share one slot index from 0 to 4, so a slot's flag,
   * timer, frame, image and value must be written together.
   *
   * Five message rows: rows 0 to 2 form a scrolling list with the newest line at row 2, row 3 is
   * centred on screen, and row 4 floats above a map cell.
   */
  static boolean[] textActive = new boolean[5];
  static byte[] textTimers = new byte[5];
  static byte[] textFrames = new byte[5];
  static byte[] textImages = new byte[5];
  static int[] textValues = new int[5];
  /**
   * Static color index, so a new notice continues the color cycle from where the last one
   * stopped.
   *
   * Rotating index into MenuScreen.colorTable, stepped once per drawn frame to cycle the title
   * colour.
   */
  static byte wordIndex;
  static boolean 文字即时消失_pad;
  static short lastScore;
  /**
   * Rows expire once their timer passes this value, so a row stays up for 31 frames.
   */
  static byte textLifetime = 30;
  static byte flashCount;
  static byte soundIndex;
  /**
   * Parallel arrays like the text slots, five entries each, indexed by the same bubble slot.
   *
   * Five bubble slots that scroll right to left through a band near the top of the screen.
   */
  static boolean[] bubbleActive = new boolean[5];
  static short[] bubbleOffsets = new short[5];
  static byte[] bubbleImages = new byte[5];
  static int[] bubbleValues = new int[5];
  /**
   * While true, checkStageRewards and the mode-1 checks in checkBonuses award nothing.
   */
  static boolean loadedFlag;
  static byte panelPhase;
  static byte panelTimer;
  static short panelOffset;
  static byte panelIndex;
  public ImageSprite[] yuanImages;
  public static boolean ready = false;
  
  public boolean spawnEnabled;
  
  public boolean layoutDone;
  
  public int initTicks;
  public int[][] frameMap;
  public int stageId;
  int offsetTop;
  int offsetBottom;
  int gapTop;
  int gapBottom;
  int offsetLeft;
  int offsetRight;
  int marginLeft;
  int marginRight;
  static SpriteSwarm[] particles;
  static ImageSprite[] lzImages;
  boolean particlesLoaded;
  byte bossPhase;
  /**
   * Used as the prefix of the record store name; initScene opens saveName + "_SMS".
   *
   * Base record name; the main save, the "_Fast" and "_ItemBag" inventory records and the "_SMS"
   * flags record all derive their names from it.
   */
  static String saveName = "HXWJT";
  static boolean assetsReady;
  /**
   * Set by refreshView to 0 for mode 9 or when forceAllowed is true, and to -1 otherwise;
   * handleKey5 sets it to 0 when key 13 is pressed in engine state 1.
   */
  static byte musicState;
  byte wrapCount;
  byte shakeCount;
  byte subState;
  boolean waiting;
  /**
   * Selection accepted by onCommand, stored before refreshView runs.
   *
   * Written only when a guarded entry is refused, and always with 9, just before refreshView is
   * called.
   *
   * Shop entry the player picked, stored just before refreshView is called.
   *
   * Chooses the reward in applyStageBonus, the title and start mode in refreshView, and whether
   * setupBonusStage does anything; resetGame sets it back to 0.
   */
  static int nextMode;
  static byte resetFlag;
  static boolean pendingSave = false;
  /**
   * Together with player.owned[12], blocks option 2 in onCommand.
   */
  static boolean hasKey;
  static boolean smsSecond;
  static boolean smsThird;
  static boolean smsFourth;
  /**
   * When AppLoader.mode is not 0, entries 2, 20 and 21 open only if this is true; while it is
   * false, a confirm on those entries sets nextMode to 9 instead.
   */
  static boolean forceAllowed;
  
  /**
   * Fills the final fields and fixed tables. positions holds 100 shorts, itemOffsets 12,
   * actionFlags 50 strictly increasing values, and frameMap five rows of two ints.
   */
  public GameState() {
    startLevel = 1;
    startGold = 100;
    startMode = 1;
    maxLevel = 6;
    positions = new short[] {
        64, 72, 64, 88, 64, 104, 64, 120, 80, 120, 96, 120, 112, 120, 112, 136, 112, 152, 128, 152, 
        144, 152, 144, 136, 144, 120, 144, 104, 144, 88, 160, 88, 176, 88, 176, 104, 176, 120, 160, 120, 48, 88, 
        80, 88, 48, 104, 80, 104, 64, 136, 64, 152, 80, 152, 80, 168, 112, 104, 96, 136, 96, 152, 112, 168, 128, 
        168, 128, 136, 128, 120, 128, 104, 128, 88, 144, 72, 160, 72, 176, 72, 160, 104, 192, 104, 192, 120, 
        176, 136, 160, 136, 160, 152, 176, 152, 176, 168, 176, 184, 160, 184 };
    itemOffsets = new short[] { 10, 10, 111, 10, 31, 14, 51, 17, 71, 17, 91, 14 };
    actionFlags = new byte[] {
        0, 3, 6, 8, 9, 11, 13, 14, 16, 19, 20, 22, 25, 27, 28, 31, 33, 36, 37, 38, 40, 41, 42, 43, 44, 
        45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69 };
    blinkTick = 0;
    quantity = 1;
    confirmState = 0;
    barCount = 5;
    initA = 0;
    initB = 1;
    initC = 2;
    initD = 3;
    initE = 4;
    initF = 5;
    initG = 6;
    initH = 7;
    lineCount = 5;
    menuCount = 5;
    initTicks = 0;
    frameMap = new int[][] {
        {1, 2}, 
        {2, 3}, 
        {3, 4}, 
        {3, 4}, 
        {3, 4}
        };
    offsetTop = 0;
    offsetBottom = 0;
    gapTop = 0;
    gapBottom = 0;
    offsetLeft = 0;
    offsetRight = 0;
    marginLeft = 0;
    marginRight = 0;
  }
  
  /**
   * Loads the script named by message and then jumps to the segment of the same name. It needs
   * audio to be non-null, so it works only after initScene has created it and before dispose sets
   * it to null.
   */
  public static void showMessage(String message) { audio.actionTable.addScript(message);audio.actionTable.resolveName(message, false); }
  

  /**
   * The order of construction matters: game is assigned before any subsystem that takes it, and
   * blockSearch is created before battleSystem, which receives both game.frameSet and blockSearch.
   */
  protected void initScene(GameScreen screen, GameScene scene)
  {
    gameMenu = screen;
    game = scene;
    
    effects = new UnitController2(game);
    // effects is attached to game.frameSet right after it is built, so the frame set can reach it
    // from the first frame.
    game.frameSet.setListener(effects);
    game.loadMapEntries();
    fontRenderer = new KeyMapper(game);
    fontRenderer.load();
    
    playerStats = new TileMap();
    animator2 = new UiScreen(game);
    backgroundPainter = new UiScreen(game);
    blockSearch = new BlockSearch(game);
    battleSystem = new UnitMover(game.frameSet, blockSearch);
    
    bubbleBar = new SweepPainter();
    bubbleBar.setSize(100, 100);
    bubbleBar.fill(200, 1186594);
    
    winScale = new TileTransition(GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
    
    hud = new SpriteSlots(game.viewport);
    hud.allocate(20);
    
    roleTable = new TileTable();
    // An IOException from any load skips the rest of this block, including the creation of audio,
    // and execution goes on after the stack trace is printed.
    try {
      animator2.load("UISystem.dat");
      backgroundPainter.load("UIMap.dat");
      MathUtil.loadSqrtTable("/gd/sqrt.dat");
      MathUtil.loadSinTable("/gd/sin.dat");
      ItemData.load();
      ItemData.loadNames("/gd/item.str");
      game.actorSet.loadResident();
      playerStats.load("/gd/property.dat");
      playerStats.prepare((short)50);
      battleSystem.loadAi((short)200);
      roleTable.loadRoles("/gd/role.dat");
      roleTable.loadLoss("/gd/loss.dat");
      roleTable.loadNpcs("/gd/npc.dat");
      
      audio = new CommandExecutor(gameMenu, game);
      // The debug script runs only when runState is 1 and the config has been loaded; otherwise
      // audio starts with no script.
      if ((DebugConfig.runState == 1) && (DebugConfig.configLoaded)) {
        audio.actionTable.addScript(DebugConfig.scriptName);
        audio.actionTable.resolveName(DebugConfig.scriptSegmentName, false);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    // mode2 is reset here, so the first updateState after initScene does not take the mode2 == 1
    // branch unless something sets it in between.
    mode2 = 0;
    
    // 15 by 15 matches the tile size that applyRoundState restores when no tile 23 is found.
    game.viewport.setScrollSpeed((short)15, (short)15);
    
    // Assets and init run before WeaponController is built, because the controller receives this
    // and may read what they prepare.
    loadAssets();
    init();
    
    player = new WeaponController(game, this);
    player.initialize();
    
    // With soundOn, the saved game is loaded and bonusUsed is set while startPending stays false,
    // so the next updateState loads map 100. Otherwise startPending makes it load
    // DebugConfig.sceneId instead. Both paths read the "_SMS" record if it exists.
    if (MenuScreen.soundOn) {
      loadGame();
      MenuScreen.recordStore.openStore(saveName + "_SMS");
      
      if (MenuScreen.recordStore.refresh(saveName + "_SMS")) {
        loadSms();
      }
      
      bonusUsed = true;
      startPending = false;
    } else {
      startPending = true;
      MenuScreen.recordStore.openStore(saveName + "_SMS");
      
      if (MenuScreen.recordStore.refresh(saveName + "_SMS")) {
        loadSms();
      }
      
      MenuScreen.recordStore.closeStore();
    }
  }
  
  /**
   * saveGame comes first so the state is written while the objects it reads still exist. audio and
   * effects are nulled at the end, so showMessage and initScene-dependent calls must not run after
   * this.
   */
  protected void dispose()
  {
    saveGame();
    reset();
    releaseImages();
    player.dispose();
    hud.clear();
    game.viewport.reset();
    roleTable.clear();
    roleTable.release();
    roleTable.reset();
    fontRenderer.unload();
    game.clearMapEntries();
    game.actorSet.dispose();
    battleSystem.unload();
    playerStats.release();
    effects = null;
    animator2.release();
    backgroundPainter.release();
    MathUtil.releaseSqrtTable();MathUtil.releaseSinTable();
    releaseResources();
    bubbleBar.recycle();bubbleBar.reset();bubbleBar = null;
    audio.release();
    audio = null;
  }
  
  // Levels below 39 map to tiers by threshold; from 39 on the tier is level - 20.
  public void setLevelTier(int level)
  {
    // The thresholds are checked in increasing order, so the first matching bound wins. Level 10
    // fails the tests for 3, 6, 8 and 9 and stops at 11, giving 4. A negative level gives 0.
    if (level < 3) {
      currentWeapon = 0;
    } else if (level < 6) {
      currentWeapon = 1;
    } else if (level < 8) {
      currentWeapon = 2;
    } else if (level < 9) {
      currentWeapon = 3;
    } else if (level < 11) {
      currentWeapon = 4;
    } else if (level < 13) {
      currentWeapon = 5;
    } else if (level < 14) {
      currentWeapon = 6;
    } else if (level < 16) {
      currentWeapon = 7;
    } else if (level < 19) {
      currentWeapon = 8;
    } else if (level < 20) {
      currentWeapon = 9;
    } else if (level < 22) {
      currentWeapon = 10;
    } else if (level < 25) {
      currentWeapon = 11;
    } else if (level < 27) {
      currentWeapon = 12;
    } else if (level < 28) {
      currentWeapon = 13;
    } else if (level < 31) {
      currentWeapon = 14;
    } else if (level < 33) {
      currentWeapon = 15;
    } else if (level < 36) {
      currentWeapon = 16;
    } else if (level < 37) {
      currentWeapon = 17;
    } else if (level < 38) {
      currentWeapon = 18;
    } else if (level < 39) {
      currentWeapon = 19;
    } else {
      // The byte cast wraps large levels: 45 gives 25, but 148 gives (byte)128, which is -128.
      currentWeapon = (byte)(level - 20);
    }
  }
  
  protected void updateState()
  {
    // The branches are checked in priority order: startPending, then mode2 == 1, then bonusUsed,
    // then the default map. startPending clears itself here, and applyRoundState clears bonusUsed,
    // so each one-shot load happens once.
    if (startPending) {
      startPending = false;
      // sceneId is narrowed to a byte before widening, so values outside -128..127 wrap.
      game.viewport.loadSceneFile((short)(byte)DebugConfig.sceneId, DebugConfig.conditionId);
      resetStage();
    } else if (mode2 == 1) {
      // pendingItem is used as the map id; the stage is reset and saved right after loading.
      game.viewport.loadSceneFile(pendingItem, (byte)0);
      resetStage();
      saveGame();
    } else if (bonusUsed) {
      game.viewport.loadSceneFile((short)100, (byte)0);
      saveGame();
      addBubble((byte)64, 0);
    } else {
      game.viewport.loadScene();
    }
    
    TextLayout.setMetrics(14, 14, MenuScreen.colorTable);
    // This has to come after the map load, because selectMusic and applyRoundState both read the
    // new map id.
    selectMusic(game.viewport.getMapId());
    applyRoundState();
    // Toggles between 0 and 1; any nonzero value becomes 0.
    animStep = (byte)(animStep == 0 ? 1 : 0);
    busy = false;paused = true;
  }
  
  public void applyRoundState()
  {
    // The HUD slots are reallocated before selectSlot fills them for the new map and entry. If
    // battleSystem.load throws, selectSlot is skipped.
    hud.allocate(20);
    try
    {
      battleSystem.loadScene(game.viewport.getMapId(), game.viewport.getSceneVariant());
      hud.selectSlot(game.viewport.getMapId(), game.viewport.getSceneVariant());
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    // Every per-round player flag is cleared so that nothing from the previous map, such as
    // firing, stun or charge level, carries over.
    player.rightHeld = false;
    player.leftHeld = false;
    player.hit = false;
    player.dashing = false;
    player.jumping = false;
    player.shielded = false;
    player.stunned = false;
    player.targetIndex = -1;
    player.locked = false;
    
    cheatUsed = false;loadedFlag = false;
    
    ready = false;
    bonusUsed = false;
    player.dead = false;
    player.ready = false;
    player.aimFired = false;
    player.falling = false;
    player.climbing = false;
    player.attacking = false;
    player.comboCount = 0;
    player.knockedBack = false;
    player.alarmPlayed = false;
    player.aimLocked = false;
    player.chargeLevel = 0;
    UnitController2.aiEnabled = true;
    effects.visible = false;
    
    hudVisible = false;
    active2 = false;
    
    active = false;
    
    audio.scrollActive = false;
    player.resetShot();
    
    loadIcons();
    
    game.viewport.resetScroll();
    game.viewport.stopMotion();
    
    // Map 100 uses state 1 and hides the HUD, and map 0 uses state 5. Maps 2 and 66 get free
    // movement and a fixed start at the horizontal centre, 100 pixels above the bottom edge. All
    // other maps use state 0.
    if (game.viewport.getMapId() == 100) {
      setState((byte)1);
      showHud = false;
      player.ready = false;
    }
    else if (game.viewport.getMapId() == 0) {
      setState((byte)5);
      // assetsReady is static and is never cleared here, so beginText[3] with -4 is shown only the
      // first time map 0 is entered; later entries use beginText[0] with 0.
      if (!assetsReady) {
        startStage(beginText[3], (byte)-4);
        assetsReady = true;
      } else {
        startStage(beginText[0], (byte)0);
      }
      player.ready = false;
      showHud = false;
    }
    else if (game.viewport.getMapId() == 2) {
      setState((byte)0);
      player.ready = true;
      showHud = false;
      game.viewport.setAnimSpanY(1, (byte)0);
      game.viewport.setAnimModeY(1, (byte)0);
      game.viewport.setOrigin(GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 100, 15, 15);
    }
    else if (game.viewport.getMapId() == 3) {
      setState((byte)0);
      showHud = true;
      player.ready = false;
    }
    else if (game.viewport.getMapId() == 66) {
      setState((byte)0);
      player.ready = true;
      showHud = false;
      game.viewport.setAnimSpanY(1, (byte)0);
      game.viewport.setAnimModeY(1, (byte)0);
      game.viewport.setOrigin(GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 100, 15, 15);
    }
    else {
      // Chooses the HUD from the map id: map 12 falls in the 4..13 range and shows it, while map
      // 14 matches no range and hides it.
      if (((game.viewport.getMapId() > 3) && (game.viewport.getMapId() <= 13)) || (
        (game.viewport.getMapId() >= 18) && (game.viewport.getMapId() <= 20)) || (game.viewport.getMapId() == 25) || (game.viewport.getMapId() == 26) || (game.viewport.getMapId() == 28) || (game.viewport.getMapId() == 29) || (
        (game.viewport.getMapId() >= 33) && (game.viewport.getMapId() <= 35)) || (
        (game.viewport.getMapId() >= 40) && (game.viewport.getMapId() <= 55)) || (game.viewport.getMapId() == 58) || (game.viewport.getMapId() == 63) || (game.viewport.getMapId() == 65) || (game.viewport.getMapId() == 68)) {
        showHud = true;
      }
      else {
        showHud = false;
      }
      setState((byte)0);
      player.ready = false;
    }
    
    // The later checks override this one, so map 7 is first set true and then false. Maps that
    // match none of the three checks, such as 30, keep the previous cutsceneActive value.
    if ((game.viewport.getMapId() <= 22) || (game.viewport.getMapId() == 25) || (game.viewport.getMapId() == 27) || (game.viewport.getMapId() == 28) || (game.viewport.getMapId() == 33) || (game.viewport.getMapId() >= 40)) {
      CommandExecutor.cutsceneActive = true;
    }
    if ((game.viewport.getMapId() == 7) || (game.viewport.getMapId() == 12) || (game.viewport.getMapId() == 15) || (game.viewport.getMapId() == 17)) {
      CommandExecutor.cutsceneActive = false;
    }
    if (game.viewport.getMapId() == 100) {
      CommandExecutor.cutsceneActive = false;
    }
    
    // Note that game.mapId, not viewport.getMapId(), indexes the frame set together with
    // game.layerCount.
    if (game.viewport.getMapId() != 100) {
      loadTask(game.viewport.getMapId());
      // When that tile is 23, the viewport moves to the tile's coordinates and the tile is
      // replaced with entry 133 of the current player's stats buffer, so the check will not match
      // there again.
      if (game.frameSet.getResourceIndex(game.layerCount, game.mapId) == 23) {
        game.viewport.followEntity(game.layerCount, game.mapId);
        game.viewport.moveTo(game.frameSet.getX(game.layerCount, game.mapId), game.frameSet.getY(game.layerCount, game.mapId));
        game.frameSet.setPartType(game.layerCount, game.mapId, (byte)playerStats.getBuffer(WeaponController.playerId)[133]);
        player.alternate = true;
        player.fireMode = 0;
      } else {
        game.viewport.followEntity(game.layerCount, game.mapId);
        game.viewport.setScrollSpeed((short)15, (short)15);
        player.alternate = false;
      }
    }
    
    // bossMode and powerShown are recomputed on every round from fixed id lists.
    if ((game.viewport.getMapId() == 8) || (game.viewport.getMapId() == 13) || (game.viewport.getMapId() == 27) || (game.viewport.getMapId() == 36) || (game.viewport.getMapId() == 37) || (game.viewport.getMapId() == 38) || (game.viewport.getMapId() == 47) || (game.viewport.getMapId() == 52) || (game.viewport.getMapId() == 69)) {
      bossMode = true;
    } else {
      bossMode = false;
    }
    if ((game.viewport.getMapId() == 19) || (game.viewport.getMapId() == 33) || (game.viewport.getMapId() == 35)) {
      powerShown = true;
    } else {
      powerShown = false;
    }
    
    // Particle type 0 starts with a spawnParticles(0, SCREEN_HEIGHT, 1) burst and type 1 with (0, 0, 1). Maps
    // in neither list, for example 0, get no initParticles call.
    if ((game.viewport.getMapId() == 30) || (game.viewport.getMapId() == 31) || (game.viewport.getMapId() == 32) || 
      (game.viewport.getMapId() == 36) || (game.viewport.getMapId() == 37) || (game.viewport.getMapId() == 38) || 
      (game.viewport.getMapId() == 59) || (game.viewport.getMapId() == 62) || (game.viewport.getMapId() == 64) || 
      (game.viewport.getMapId() == 69)) {
      initParticles((byte)0);
      spawnParticles(0, GameScene.SCREEN_HEIGHT, 1);
    }
    else if ((game.viewport.getMapId() == 14) || (game.viewport.getMapId() == 15) || (game.viewport.getMapId() == 16) || (game.viewport.getMapId() == 17) || (game.viewport.getMapId() == 21) || (game.viewport.getMapId() == 22) || (game.viewport.getMapId() == 23) || (game.viewport.getMapId() == 24) || (game.viewport.getMapId() == 27) || (game.viewport.getMapId() == 56) || (game.viewport.getMapId() == 57) || (game.viewport.getMapId() == 60) || (game.viewport.getMapId() == 61) || (game.viewport.getMapId() == 67)) {
      initParticles((byte)1);
      spawnParticles(0, 0, 1);
    }
    
    // Maps 21, 56 and 67 are also in the particle type 1 list, so they get both particles and
    // yuanImages.
    if ((game.viewport.getMapId() == 21) || (game.viewport.getMapId() == 56) || (game.viewport.getMapId() == 67))
    {
      loadYuanImages();
    }
    
    // Sets the lock level for the map: 5 for 43 to 46 and 54, 3 for 56, 65 and 67, and 2 for 61.
    // Other maps keep hudVisible false from earlier in this method and leave frameCounter,
    // lockLevel and lockCount unchanged.
    if ((game.viewport.getMapId() == 43) || (game.viewport.getMapId() == 44) || 
      (game.viewport.getMapId() == 45) || (game.viewport.getMapId() == 46) || (game.viewport.getMapId() == 54))
    {
      hudVisible = true;
      frameCounter = 0;
      lockLevel = 5;
      lockCount = 0;
    }
    else if ((game.viewport.getMapId() == 56) || (game.viewport.getMapId() == 65) || (game.viewport.getMapId() == 67))
    {
      hudVisible = true;
      frameCounter = 0;
      lockLevel = 3;
      lockCount = 0;
    }
    else if (game.viewport.getMapId() == 61)
    {
      hudVisible = true;
      frameCounter = 0;
      lockLevel = 2;
      lockCount = 0;
    }
  }
  

  /**
   * Releases only what belongs to the current map: images, HUD slots, frames, strings, sprite
   * banks, actors and the running script. The subsystems stay allocated so that the next
   * updateState can load another map without calling initScene again.
   */
  protected void unloadScene()
  {
    reset();
    releaseImages();
    hud.clear();
    
    game.frameSet.resetLayers();
    game.stringTable.releaseUnused();
    game.spriteBanks.freeUnused();
    game.actorSet.restoreSaved();
    battleSystem.clearLayers();
    // Resets the player stats with argument 1 instead of releasing them, since dispose is the only
    // place here that calls playerStats.release.
    playerStats.reset((short)1);
    // The script is stopped before its queue is cleared and reset, so no queued command runs
    // against the map being dropped.
    audio.actionTable.stopAll();
    audio.actionTable.freeDeadScripts();
  }
  
  /*
   * Runs the in-game screen: it paints each frame, routes key input, awards achievements from play
   * counters, counts kills toward a stage-end bonus, and loads and frees the assets those steps use.
   * The static byte mode2 picks which page drawScene paints and which handler handleKey2 calls.
   * setState is where this section changes mode2, and it sets the busy flags that change how layers are
   * drawn and whether counters tick. loadAssets must run before enterLevel or releaseResources,
   * because those two use cursor objects that only loadAssets creates. The static fields are shared
   * by the static methods recordKill, settleScore and setState.
   *
   * Acts as both a Listener and a SlotListener; the cursors and the inventory grid built in
   * loadAssets get this object as their callback target.
   */
    /**
     * Paints one frame in a fixed order: viewport, intro flash, map layers, the page for mode2,
     * layer 8, then the panel and messages on top. Mode 5 skips all of this and calls only
     * drawStage.
     */
    protected void drawScene(CanvasPainter painter) {
        if (mode2 != 5) {
            game.viewport.updateScroll();
            game.viewport.paint(painter);
            if (player.cameraTwo) {
                // the intro flashes white and black in turns of two frames
                if ((blinkTimer & 3) == 0 || (blinkTimer & 3) == 1) {
                    painter.setColor(0xFFFFFF);
                } else {
                    painter.setColor(0);
                }
                painter.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
                // The timer is read before this frame's increment, so the intro ends on the frame
                // that reads 79.
                if (player.cameraTwo && 78 < blinkTimer) {
                    player.cameraTwo = false;
                }
            }
            // The post-increment returns the old value: at 80 the test fails and the timer becomes
            // 81, and at 81 it passes and the timer resets to 0, giving an 82-frame cycle.
            blinkTimer = 80 < blinkTimer++ ? 0 : blinkTimer;
            // While a non-game mode is up (busyFlag) or busy is set, no layer advances: layers 0,
            // 9, 3, 11, 4, 5 and 6 go through drawLayerOverlay, and layers 1, 10, 2 and 7 are only
            // queued for drawSortedList.
            if (busyFlag || busy) {
                game.frameSet.drawLayerOverlay(painter, (byte) 0, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 9, 0, 0);
                game.frameSet.updateActiveSprites((byte) 1);
                game.frameSet.updateActiveSprites((byte) 10);
                game.frameSet.updateActiveSprites((byte) 2);
                game.frameSet.updateActiveSprites((byte) 7);
                game.frameSet.drawSortedList(painter, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 3, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 11, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 4, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 5, 0, 0);
                game.frameSet.drawLayerOverlay(painter, (byte) 6, 0, 0);
            } else {
                // During the intro, layers 0, 9 and 3 are skipped, and layers 10 and 7 are not
                // queued for drawSortedList.
                if (!player.cameraTwo) {
                    game.frameSet.drawLayer(painter, (byte) 0, 0, 0);
                    game.frameSet.drawLayer(painter, (byte) 9, 0, 0);
                    game.frameSet.updateLayer((byte) 10);
                    game.frameSet.updateLayer((byte) 7);
                }
                game.frameSet.updateLayer((byte) 1);
                game.frameSet.updateLayer((byte) 2);
                game.frameSet.drawSortedList(painter, 0, 0);
                if (!player.cameraTwo) {
                    game.frameSet.drawLayer(painter, (byte) 3, 0, 0);
                }
                game.frameSet.drawLayer(painter, (byte) 11, 0, 0);
                game.frameSet.drawLayer(painter, (byte) 4, 0, 0);
                game.frameSet.drawLayer(painter, (byte) 5, 0, 0);
                game.frameSet.drawLayer(painter, (byte) 6, 0, 0);
            }
            // HUD and action counters advance only when gameplay is live; busy2 is cleared only by
            // setState(0).
            if (!busy2 && !busy && !paused) {
                hud.tickCounters();
                audio.actionTable.tick();
            }
            if (mode2 == 0) {
                paintGame(painter);
            } else if (mode2 == 1) {
                paintPanel(painter);
                if (exitCode == 0) {
                    game.frameSet.drawLayer(painter, (byte) 8, 0, 0);
                }
            } else if (mode2 == 2) {
                // The status strip is drawn unless the current layer state is 0x17, the same value
                // that makes setState zero the player's target.
                if (game.frameSet.getResourceIndex(game.layerCount, game.mapId) != 0x17) {
                    drawStatus(painter);
                }
                paint(painter);
            } else if (mode2 == 3) {
                if (game.frameSet.getResourceIndex(game.layerCount, game.mapId) != 0x17) {
                    drawStatus(painter);
                }
                drawMenu(painter);
            } else if (mode2 == 4) {
                drawResult(painter);
            } else if (mode2 == 6) {
                paintShop(painter);
            }
            // Every page except mode 1 gets layer 8 drawn after the page, so it sits above the
            // page content.
            if (mode2 != 1) {
                game.frameSet.drawLayer(painter, (byte) 8, 0, 0);
            }
            drawPanel(painter);
            drawMessages(painter);
        } else {
            drawStage(painter);
        }
    }

    /**
     * Each achievement is awarded once: its flag is checked, set, the score is raised and
     * beginPanel opens with the same index. Several can fire in one call; for example, if stats
     * entry 142 is 850 and neither 9 nor 10 has been earned, both are awarded for 8000 points, and
     * panels 9 then 10 are opened.
     */
    protected void checkStageRewards() {
        if (!loadedFlag) {
            if (!player.achievements[6] && playerStats.getBuffer(WeaponController.playerId)[141] >= 13) {
                player.achievements[6] = true;
                TokenCodes.score += 1000;
                beginPanel((byte) 6);
            }
            if (!player.achievements[8] && inventory.stamp >= 100000) {
                player.achievements[8] = true;
                TokenCodes.score += 8000;
                beginPanel((byte) 8);
            }
            if (!player.achievements[9] && playerStats.getBuffer(WeaponController.playerId)[142] >= 300) {
                player.achievements[9] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 9);
            }
            if (!player.achievements[10] && playerStats.getBuffer(WeaponController.playerId)[142] >= 800) {
                player.achievements[10] = true;
                TokenCodes.score += 5000;
                beginPanel((byte) 10);
            }
            if (!player.achievements[11] && playerStats.getBuffer(WeaponController.playerId)[143] >= 200) {
                player.achievements[11] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 11);
            }
            if (!player.achievements[12] && playerStats.getBuffer(WeaponController.playerId)[144] >= 200) {
                player.achievements[12] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 12);
            }
            if (!player.achievements[13] && playerStats.getBuffer(WeaponController.playerId)[145] >= 200) {
                player.achievements[13] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 13);
            }
            if (!player.achievements[14] && playerStats.getBuffer(WeaponController.playerId)[146] >= 200) {
                player.achievements[14] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 14);
            }
            if (!player.achievements[15] && playerStats.getBuffer(WeaponController.playerId)[147] >= 10) {
                player.achievements[15] = true;
                TokenCodes.score += 10000;
                beginPanel((byte) 15);
            }
        }
    }

    /**
     * Tests the cell under the player. Result 0 either sets busy or ends the stage into mode 4,
     * depending on the viewport mode. Result 1 is passed to the HUD. Any exception is printed and
     * swallowed, so it never escapes to processTurn.
     */
    protected void checkCollision() {
        try {
            final int result = game.viewport.selectObjectAt(game.frameSet.getX(game.layerCount, game.mapId), game.frameSet.getY(game.layerCount, game.mapId));
            if (result == 0) {
                // A cutscene leaves result 0 with no effect.
                if (CommandExecutor.cutsceneActive) {
                    return;
                }
                if (game.viewport.getMode() == 2 || game.viewport.getMode() == 66) {
                    game.viewport.setFrozen(true);
                }
                // Listed modes, and every mode of 40 or above, end the stage; other modes below 40
                // only set busy. For example, mode 3 sets busy, while mode 5 or 45 goes to mode 4.
                // Mode 2 also sets the flag above first.
                if (game.viewport.getMode() != 2 
                        && game.viewport.getMode() != 5 
                        && game.viewport.getMode() != 7 
                        && game.viewport.getMode() != 10 
                        && game.viewport.getMode() != 12 
                        && game.viewport.getMode() != 13 
                        && game.viewport.getMode() != 15 
                        && game.viewport.getMode() != 18 
                        && game.viewport.getMode() != 19 
                        && game.viewport.getMode() != 21 
                        && game.viewport.getMode() != 24 
                        && game.viewport.getMode() != 26 
                        && game.viewport.getMode() != 27 
                        && game.viewport.getMode() != 30 
                        && game.viewport.getMode() != 32 
                        && game.viewport.getMode() != 35 
                        && game.viewport.getMode() != 36 
                        && game.viewport.getMode() != 37 
                        && game.viewport.getMode() != 38 
                        && game.viewport.getMode() < 40) {
                    busy = true;
                } else {
                    reset2();
                    setState((byte) 4);
                    // A spawn is queued only when neither pending value is set.
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                    if (!player.achievements[0]) {
                        player.achievements[0] = true;
                        beginPanel((byte) 0);
                        TokenCodes.score += 1000;
                    }
                }
            } else if (result == 1 && (DebugConfig.runState != 1 || !DebugConfig.configLoaded)) {
                // Skipped only when DebugConfig.runState is 1 and its config has loaded.
                hud.emitIfMatch(audio.actionTable, result);
            }
        } catch (Exception anyException) {
            anyException.printStackTrace();
        }
    }

    protected void pressKey(int keyCode) {
        player.keyPressed(keyCode);
    }

    protected void releaseKey(int keyCode) {
        player.onKeyReleased(keyCode);
    }

    protected void selectOption(int index) {
        player.onKeyRepeat(index);
    }

    /**
     * audio.onStep sees every unblocked key, even during a cutscene. Mode 5 keys reach
     * onKeyPressed before the cutscene check, and the other modes are dispatched after it.
     */
    protected void handleKey2(int keyCode) {
        if (!busy && !paused) {
            audio.onStep(keyCode);
            if (mode2 == 5) {
                onKeyPressed(keyCode);
            }
            if (CommandExecutor.cutsceneActive) {
                return;
            }
            if (mode2 == 0) {
                handleKey(keyCode);
            } else if (mode2 == 1) {
                handleKey3(keyCode);
            } else if (mode2 == 2) {
                handleKey4(keyCode);
            } else if (mode2 == 3) {
                handleKey7(keyCode);
            } else if (mode2 == 4) {
                handleAction(keyCode);
            } else if (mode2 == 6) {
                handleShopKey(keyCode);
            }
        }
    }

    /**
     * Only mode 0 passes releases on to the player, and only outside cutscenes.
     */
    protected void handleTap(int keyCode) {
        if (!busy && !paused) {
            if (CommandExecutor.cutsceneActive) {
                return;
            }
            if (mode2 == 0) {
                releaseKey(keyCode);
            }
        }
    }

    /**
     * Mode 0 runs the stat-based checks. Mode 1 checks the done flags, and only when input is
     * unblocked and loadedFlag is false.
     */
    protected void checkBonuses() {
        if (mode2 == 0) {
            checkStageRewards();
        } else if (mode2 == 1) {
            if (!busy && !paused && !loadedFlag) {

                if (!player.achievements[1] && done[19]) {
                    player.achievements[1] = true;
                    TokenCodes.score += 5000;
                    beginPanel((byte) 1);
                }
                if (!player.achievements[2] && done[49]) {
                    player.achievements[2] = true;
                    TokenCodes.score += 2000;
                    beginPanel((byte) 2);
                }
                if (!player.achievements[3] && done[38]) {
                    player.achievements[3] = true;
                    TokenCodes.score += 5000;
                    beginPanel((byte) 3);
                }
            }
        }
    }

    /**
     * checkCollision may already have switched to mode 4, but useItem still runs afterwards with
     * the same viewport mode.
     */
    protected void processTurn() {
        if (mode2 == 0) {
            checkCollision();
            useItem(game.viewport.getMode());
        }
    }

    /**
     * itemId is the viewport mode passed in by processTurn. Kill-threshold ids compare killCount2,
     * or killCount for 57, with itemCosts[itemId - 40]. Lock-gated ids need lockCount and
     * lockLevel both 0. Any id that passes ends the stage into mode 4. Ids 48, 50, 53, 60, 63 and
     * any id not listed do nothing.
     */
    public void useItem(final int itemId) {
        switch (itemId) {
            case 40:
            case 41:
            case 42:
            case 47:
            case 49:
            case 51:
            case 52:
            case 55:
            case 58:
            case 59:
            case 62:
            case 64:
                // For example, id 40 reads itemCosts[0] = 28, so the stage ends once killCount2
                // reaches 28.
                if (killCount2 >= itemCosts[itemId - 40]) {
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 43:
            case 44:
            case 45:
            case 46:
                if (lockCount == 0 && lockLevel == 0) {
                    cheatUsed = true;
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 48:
            case 53:
                return;
            case 50:
            case 60:
            case 63:
                return;
            case 54:
                if (lockCount == 0 && lockLevel == 0) {
                    cheatUsed = true;
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                // Id 54 runs both the lock check and this kill check, so it can end the stage
                // twice in one call; its threshold is itemCosts[14] = 9.
                if (killCount >= itemCosts[itemId - 40]) {
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 56:
            case 65:
            case 67:
                if (lockCount == 0 && lockLevel == 0) {
                    cheatUsed = true;
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 57:
                // Id 57 reads itemCosts[17] = 18 against killCount, not killCount2.
                if (killCount >= itemCosts[itemId - 40]) {
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            case 61:
                if (lockCount == 0 && lockLevel == 0) {
                    cheatUsed = true;
                    reset2();
                    setState((byte) 4);
                    bonusUsed = true;
                    if (game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                        game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                    }
                }
                return;
            default:
        }
    }

    /**
     * effects update before the scene is painted, so this frame shows their new state; the
     * fade transition is drawn last.
     */
    protected void paintFrame(CanvasPainter painter) {
        effects.update();
        drawScene(painter);
        drawFade(painter);
    }

    /**
     * Listener callback with an empty body, so row paint requests have no effect here.
     */
    public void paintSaladRow(CanvasPainter painter, int profileId, int itemId, int count) {}

    public void onSaladReady(CanvasPainter painter, int profileId, int saladId, int layerIndex, int frameIndex, int x,
            int y, int resourceAId, int resourceBId, int width, int height, int direction, int flags) {
        // The coordinates are narrowed to short when stored.
        if (saladId == currentWeapon) {
            hitX = (short) x;
            hitY = (short) y;
        }
    }

    public void onEvent(int eventType, int eventId, int paramIndex) {}

    /**
     * Called per kill. It raises stats entry 11 up to the cap in entry 12; for example, with 10/10
     * it goes to 11 and is clamped back to 10. It also drives the popup and kill-count
     * achievements and adds damage to the stage total.
     */
    public static void recordKill(final int damage, final int code) {
        if (game.viewport.getMode() == 54) {
            if (code == 0x1C) {
                killCount++;
            }
        } else if (game.viewport.getMode() == 59) {
            if (code == 0x1B) {
                killCount++;
            }
        }
        playerStats.getBuffer(WeaponController.playerId)[11]++;
        if (playerStats.getBuffer(WeaponController.playerId)[11] >= playerStats.getBuffer(WeaponController.playerId)[12]) {
            playerStats.getBuffer(WeaponController.playerId)[11] = playerStats.getBuffer(WeaponController.playerId)[12];
        }
        levelTicks++;
        if (levelTicks > 1) {
            if (!popupVisible) {
                popupVisible = true;
                popupPhase = 0;
                popupHeight = 0;
                popupOffset = -40;
            } else {
                popupPhase = 0;
            }
        }
        if (levelTicks == 30) {
            if (!player.achievements[4]) {
                player.achievements[4] = true;
                TokenCodes.score += 3000;
                beginPanel((byte) 4);
            }
        } else if (levelTicks == 50) {
            if (!player.achievements[5]) {
                player.achievements[5] = true;
                TokenCodes.score += 5000;
                beginPanel((byte) 5);
            }
        }
        killCount2++;
        // The sum is cast to short, so a total past 32767 wraps to a negative value.
        totalDamage = (short) (totalDamage + damage);
    }

    /**
     * For example, baseScore 300, totalDamage 500, damageBase 0, minutesPart 2 and missCount 25
     * give 300 + 500 - 0 - 12 - 2 = 786, since 25 / 10 is 2 in integer division.
     */
    public static void settleScore() {
        bonus = (short) (baseScore + totalDamage - damageBase - minutesPart * 6 - missCount / 10);
        TokenCodes.score += bonus;
    }

    /**
     * Zeroes the stage counters and sets baseScore to 100 times the weaponBase entry for
     * currentWeapon. It then copies stats entry 9 into entry 8, and entry 135 into entry 134,
     * which refills the bar that drawPower reads.
     */
    public void resetStage() {
        damageBase = totalDamage = bonus = killCount2 = killCount = 0;
        baseScore = (short) (100 * weaponBase[currentWeapon]);
        missCount = minutesPart = reserved = comboCount = 0;
        playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
        playerStats.getBuffer(WeaponController.playerId)[134] = playerStats.getBuffer(WeaponController.playerId)[135];
    }

    public void drawPower(CanvasPainter painter) {
        if (!player.alternate) {
            return;
        }
        final short POWER_TOTAL = 193;
        // Integer math: with entry 134 at 50 and entry 135 at 100, power is 9650 / 100 = 96, so
        // the fill covering the spent part is 97 pixels tall from y 82.
        final short power = (short) (POWER_TOTAL * playerStats.getBuffer(WeaponController.playerId)[134] / playerStats.getBuffer(WeaponController.playerId)[135]);
        game.spriteBanks.getEntry(iconSetId).drawFrame(painter, 24, 0, 80, 0);
        painter.setColor(0x808);
        painter.fillRect(2, 82, 5, POWER_TOTAL - power);

        if (powerShown && powerValue != 0) {
            final short power2 = (short) (POWER_TOTAL * powerValue / cursorY);
            // The right-hand bar is placed using frame 25's getFrameHeight value as its offset
            // from the right screen edge.
            game.spriteBanks.getEntry(iconSetId).drawFrame(painter, 25, GameScene.SCREEN_WIDTH - game.spriteBanks.getEntry(iconSetId).getFrameValue3(25), 10, 0);
            painter.setColor(0x808);
            painter.fillRect(GameScene.SCREEN_WIDTH - game.spriteBanks.getEntry(iconSetId).getFrameValue3(25) + 2, 12, 5, POWER_TOTAL - power2);
        }
    }

    /**
     * Sets the mode and its side effects. Any mode other than 0 raises busy2 and busyFlag, stops
     * the player and clears tile selection. Mode 5 also starts the ending text for viewport mode
     * 38 or 69. Mode 0 lowers both flags and, in viewport mode 2 or 66, may spawn. busy itself is
     * not touched here.
     */
    public static void setState(final byte mode) {
        mode2 = mode;
        if (CommandExecutor.pendingMenuId != -1 && mode2 == 4) {
            game.frameSet.removeEntity((byte) 8, CommandExecutor.pendingMenuId);
        }
        if (mode2 != 0) {
            busy2 = true;
            busyFlag = true;
            if (mode2 == 5) {
                if (game.viewport.getMode() == 38) {
                    startStage(over1Text[0], (byte) 0);
                } else if (game.viewport.getMode() == 69) {
                    // Only viewport mode 69 loads this image before its text starts.
                    endingImage = ImageSprite.loadDataImage("over.dat");
                    startStage(over2Text[0], (byte) 3);
                }
            }
            if (player.cutsceneFlag) {
                game.frameSet.setPartType(game.layerCount, game.mapId, (byte) 0);
                game.viewport.followEntity(game.layerCount, game.mapId);
                player.cutsceneFlag = false;
                player.moveStep = 0;
            }
            player.moveSent = false;
            player.attacking = false;
            player.aimLocked = false;
            // Layer state 0x17 sends the player's target and the viewport position back to 0,0.
            if (game.frameSet.getResourceIndex(game.layerCount, game.mapId) == 0x17) {
                player.targetX = 0;
                player.targetY = 0;
                game.viewport.moveTo((short) player.targetX, (short) player.targetY);
            }
            if (game.viewport.getMode() == 2 || game.viewport.getMode() == 66) {
                game.viewport.setFrozen(true);
                game.viewport.stopShake();
            }
        } else {
            busy2 = false;
            busyFlag = false;
            if (game.viewport.getMode() == 2 || game.viewport.getMode() == 66) {
                game.viewport.setFrozen(false);
                // A spawn on return to play needs active to be true and nothing pending.
                if (active && game.viewport.getPendingA() == 0 && game.viewport.getPendingB() == 0) {
                    game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
                }
            }
        }
    }

    /**
     * Drops the sprite and text references and resets each cursor before nulling it. itemNames,
     * over1Text, over2Text, panelFrames and goodNameText stay loaded, so setState can still read
     * the ending text afterwards.
     */
    public void releaseResources() {
        endingImage = null;
        tempData = null;
        fontImage = null;
        iconImage = null;

        attributeText = (short[][]) null;
        bubbleFrames = (short[][]) null;
        mapText = (short[][]) null;
        faceImages = (short[][]) null;
        dialogImages = (short[][]) null;
        iconImages2 = (short[][]) null;
        altIconImages = (short[][]) null;
        beginText = (short[][]) null;
        nameText = (short[][]) null;
        images = (short[][]) null;
        buttonImages = (short[][]) null;
        frames = (short[][]) null;
        bitmaps = (short[][]) null;
        helpAjText = (short[][]) null;
        helpGzText = (short[][]) null;
        helpWqText = (short[][]) null;
        panelSprites = (short[][]) null;

        cursorMenu.reset();
        cursorMenu = null;
        bagSlots.reset();
        bagSlots = null;
        shopPanel.reset();
        shopPanel = null;
        bankPanel.reset();
        bankPanel = null;
    }

    /**
     * The sprite indexes come first, then the four cursors and the inventory grid, each with this
     * object as listener, then the text tables. Cursor ids 0, 2, 3 and 4 and grid id 1 are
     * distinct. bagSlots is not filled here; enterLevel fills it for each level.
     */
    protected void loadAssets() {
        fontImage = ImageSprite.loadDataImage("size.dat");
        iconImage = game.tileSets.getImage(game.spriteBanks.loadIndex("icon1", (byte) 1));

        iconFrame = game.spriteBanks.loadIndex("icon", (byte) 1);

        avatarSlot = game.spriteBanks.loadIndex("weapon", (byte) 1);
        yzIndex = game.spriteBanks.loadIndex("yz", (byte) 1);
        ui4Index = game.spriteBanks.loadIndex("UI4", (byte) 1);
        faceIndex = game.spriteBanks.loadIndex("face", (byte) 1);
        iconSetId = game.spriteBanks.loadIndex("UI1", (byte) 1);
        optionSetId = game.spriteBanks.loadIndex("UI3", (byte) 1);
        aimIndex = game.spriteBanks.loadIndex("miaozhun", (byte) 1);

        cursorMenu = new ResourceCursor(this, (byte) 0, 13);
        cursorMenu.setBounds((byte) 1, (byte) 3);
        cursorMenu.filterBy((byte) -1);
        cursorMenu.loadFromFile(0);
        bagSlots = new ResourceCursor(this, (byte) 2, 20);
        bagSlots.setBounds((byte) 1, (byte) 5);
        bagSlots.filterBy((byte) -1);

        shopPanel = new ResourceCursor(this, (byte) 3, 13);
        shopPanel.setBounds((byte) 1, (byte) 5);
        shopPanel.filterBy((byte) -1);
        shopPanel.loadFromFile(18);
        bankPanel = new ResourceCursor(this, (byte) 4, 20);
        bankPanel.setBounds((byte) 1, (byte) 5);
        bankPanel.filterBy((byte) -1);
        bankPanel.loadFromFile(19);

        inventory = new ChainGrid(this, (byte) 1, (short) 100, (byte) 1, (byte) 2);
        inventory.setBounds((byte) 7, (byte) 4);
        inventory.filterBy((byte) -1);
        inventory.allocateSlots((byte) 6);
        inventory.stamp = 200;

        attributeText = BitmapFont.loadTable("/string/attribute.str");
        bubbleFrames = BitmapFont.loadTable("/string/cue.str");
        mapText = BitmapFont.loadTable("/string/map.str");
        faceImages = BitmapFont.loadTable("/string/passName.str");
        dialogImages = BitmapFont.loadTable("/string/passDescribe.str");
        iconImages2 = BitmapFont.loadTable("/string/statistics.str");
        altIconImages = BitmapFont.loadTable("/string/awardName.str");
        beginText = BitmapFont.loadTable("/string/begin.str");
        nameText = BitmapFont.loadTable("/string/name.str");
        images = BitmapFont.loadTable("/string/shop.str");
        buttonImages = BitmapFont.loadTable("/string/system.str");
        frames = BitmapFont.loadTable("/string/moto.str");
        bitmaps = BitmapFont.loadTable("/string/gunName.str");
        helpAjText = BitmapFont.loadTable("/string/helpAJ.str");
        helpGzText = BitmapFont.loadTable("/string/helpGZ.str");
        helpWqText = BitmapFont.loadTable("/string/helpWQ.str");
        goodNameText = BitmapFont.loadTable("/string/goodName.str");
        panelSprites = BitmapFont.loadTable("/string/success.str");

        itemNames = BitmapFont.loadTable("/string/state.str");
        over1Text = BitmapFont.loadTable("/string/over1.str");
        over2Text = BitmapFont.loadTable("/string/over2.str");
        panelFrames = BitmapFont.loadTable("/string/staff.str");

        assetsReady = false;
    }

    /**
     * Loads the whole task table, keeps only the row for taskIndex and drops the table reference;
     * an index outside the table throws ArrayIndexOutOfBoundsException.
     */
    public void loadTask(final int taskIndex) {
        taskTable = BitmapFont.loadTable("/string/task.str");
        iconImages = taskTable[taskIndex];
        taskTable = null;
    }

    /**
     * Resets the page state and width, clears the shared text panel, then refills bagSlots from
     * the file for this level with clear, load and finish in that order.
     */
    public void enterLevel(final int level) {
        state = 0;
        bgWidth = GameScene.SCREEN_WIDTH;
        MenuScreen.textPanel.reset();
        bagSlots.clearAll();
        bagSlots.loadFromFile(level);
        bagSlots.rewind();

    }

  
  /*
   * Drives an in-game shop panel and a table of numbered progression events, using state shared
   * through static fields. paintShop and handleShopKey work as a pair. Painting slides the panel in
   * and out and draws the overlay chosen by focusState. Key presses change focusState, quantity and
   * the selected slot, and complete purchases against inventory.stamp using the price computed by
   * the last paint. triggerEvent grants balance, items and player-buffer changes, and marks entries
   * in the locked, animating, counters and done arrays, which init must allocate first. The
   * remaining methods set up the shared MenuScreen.textPanel for stages and menu pages, run an idle
   * timer that spawns viewport effects, and advance a delayed text scroll.
   */
	// -------------------------------------------------------------------------
	// 商店渲染 & 输入
	// -------------------------------------------------------------------------
	public void paintShop(CanvasPainter painter) {
				// Panel and box sizes are fixed; each position centers its box by halving the
				// leftover screen space. For example, a 240-wide screen gives panelX = (240 - 170)
				// >> 1 = 35.
				int panelW = 170;
				int panelH = 200;
				int panelX = (GameScene.SCREEN_WIDTH - panelW) >> 1;
				int panelY = (GameScene.SCREEN_HEIGHT - panelH) >> 1;

				int boxW = 117;
				int boxH = 53;
				int boxX = (GameScene.SCREEN_WIDTH - boxW) >> 1;
				int boxY = (GameScene.SCREEN_HEIGHT - boxH) >> 1;

				// The background is drawn at bgWidth rather than at panelX, so it follows the
				// slide animation in states 0 and 2.
				animator2.draw(painter, this, 22, bgWidth, panelY, 0);

				// blinkTick++ yields the old value, so the counter runs from 0 to 51. From 50 it
				// becomes 51, and on the next frame the old value 51 exceeds 50, so it resets to
				// 0.
				blinkTick = (blinkTick++ > 50) ? 0 : blinkTick;

				// The panel slides in by 20 pixels per frame and is clamped to panelX, because the
				// 20-pixel step does not necessarily land exactly on panelX.
				if (state == 0) {
					bgWidth -= 20;
					if (bgWidth < panelX) {
						bgWidth = (short) panelX;
						state = 1;
					}
				} else if (state == 1) {
					painter.setColor(0xFFFFFF);
					BitmapFont.drawString(painter, images[0],
							GameScene.HALF_SCREEN_WIDTH, panelY + 5, 0x11);
					bagSlots.visit(painter, (short) panelX, (short) panelY,
							(byte) 0, (byte) 0, (short) 0, (short) 0);

					BitmapFont.drawNumber(painter, inventory.stamp,
							panelX + 60, panelY + 183,
							digitCount(inventory.stamp), false);

					GameScreen.drawSoftKeys(painter, (byte) 14, (byte) 15,
							panelX, panelY, panelW, panelH);

					// Overlays are drawn after the list and the panel border, so they appear on
					// top of both.
					if (focusState != 0) {
						if (focusState == 1) {
							animator2.draw(painter, this, 23, boxX, boxY, 0);
							GameScreen.drawSoftKeys(painter, (byte) 0, (byte) 15,
									boxX, boxY, boxW, boxH);
							painter.setColor(0xFFFFFF);
							BitmapFont.drawString(painter, currentImage,
									GameScene.HALF_SCREEN_WIDTH, boxY + 10, 0x11);

						} else if (focusState == 2) {
							animator2.draw(painter, this, 23, boxX, boxY, 0);
							game.spriteBanks.getEntry(iconFrame).drawFrame(painter, 6,
									boxX + 65, boxY + 12, 3);
							game.spriteBanks.getEntry(iconFrame).drawFrame(painter, 6,
									boxX + 100, boxY + 12, 0);

							painter.setColor(0x00FF00);
							BitmapFont.drawNumber(painter, quantity,
									boxX + 80, boxY + 10,
									digitCount(quantity), false);

							painter.setColor(0xFFFFFF);
							BitmapFont.drawString(painter, images[1],
									boxX + 5, boxY + 10, 0);

							GameScreen.drawSoftKeys(painter, (byte) 14, (byte) 15,
									boxX, boxY, boxW, boxH);

						} else if (focusState == 3) {
							// Price is the unit price times the chosen quantity, e.g. 25 * 4 =
							// 100. For slots 13–32 the picker is skipped, so the quantity left
							// from the previous purchase is used.
							price = ItemData.getPrice(
									bagSlots.getSelected()) * quantity;

							animator2.draw(painter, this, 23, boxX, boxY, 0);

							painter.setColor(0x00FF00);
							BitmapFont.drawNumber(painter, price,
									boxX + 80, boxY + 10,
									digitCount(price), false);

							painter.setColor(0xFFFFFF);
							BitmapFont.drawString(painter, images[5],
									boxX + 5, boxY + 10, 0);

							GameScreen.drawSoftKeys(painter, (byte) 14, (byte) 15,
									boxX, boxY, boxW, boxH);
						}
					}
				} else if (state == 2) {
					// The panel slides out until it is entirely past the left edge (below
					// -panelW). Then bgWidth is reset to panelX and the exit runs once.
					bgWidth -= 20;
					if (bgWidth < -panelW) {
						bgWidth = (short) panelX;

						System.out.println("退出商店");

						if (mode2 == 1) {
							exitCode = (byte) 1;
						} else {
							setState((byte) 0);
						}

						bagSlots.clearAll();
					}
				}
			}

			/**
			 * Keys are handled only in state 1. Key codes are grouped so that several codes share
			 * one behavior, and the action taken depends on focusState.
			 */
			public void handleShopKey(int keyCode) {
				if (state == 1) {
					// Codes 12, 18 and 4 advance the dialog. When browsing, slots below 13 unlock
					// directly, slots 13–32 go straight to the price box, and higher slots open
					// the quantity picker first.
					if (keyCode == 12 || keyCode == 18 || keyCode == 4) {

						System.out.println("11xxx1111xxx111" + bagSlots.getSelected());

						if (focusState == 0) {
							if (bagSlots.getSelected() < 13) {
								// Each slot unlocks only once; selecting a slot that is already
								// unlocked shows images[6] and changes nothing. This path never
								// charges the balance.
								if (!player.owned[bagSlots.getSelected()]) {
									player.owned[bagSlots.getSelected()] = true;
									// Buffer entry 141 of the player is incremented once for each
									// newly unlocked slot; slots 1 and 4 also change equipped
									// or buffer entries 54–56.
									playerStats.getBuffer(WeaponController.playerId)[141]++;
									if (bagSlots.getSelected() == 1) {
										System.out.println("靠你大爷");

										player.equipped[1] = 1;
									} else if (bagSlots.getSelected() == 4) {
										playerStats.getBuffer(WeaponController.playerId)[54] = playerStats.getBuffer(WeaponController.playerId)[55];
										playerStats.getBuffer(WeaponController.playerId)[56] += 10;

										System.out.println("靠你大爷");
									}

									currentImage = images[2];
								} else {
									currentImage = images[6];
								}

								focusState = 1;
							} else if (bagSlots.getSelected() >= 13 && bagSlots.getSelected() <= 32) {
								focusState = 3;
							} else {
								focusState = 2;
							}
						} else if (focusState == 1) {
							focusState = 0;
						} else if (focusState == 2) {
							// Confirming in the picker moves to the price box, where paintShop
							// computes price for the chosen quantity.
							focusState = 3;
						} else if (focusState == 3) {
							// The purchase succeeds only if the balance covers price. On success
							// the cost is deducted before the item is applied. Either outcome
							// returns to a message box showing images[2] or images[3].
							if (inventory.stamp >= price) {
								inventory.stamp -= price;

								// Slots 33–40 are added to inventory. Slots 41–51 raise a stat in
								// the player buffer by the item's value times quantity, e.g. value
								// 5 and quantity 3 add 15. Other slots only have their cost
								// deducted.
								if (bagSlots.getSelected() >= 33 && bagSlots.getSelected() <= 40) {
									inventory.addItems((short) bagSlots.getSelected(), (short) quantity);
								} else if (bagSlots.getSelected() >= 41 && bagSlots.getSelected() <= 51) {
									System.out.println("==========" + ItemData.getStatKey(bagSlots.getSelected(), 0));

									if (bagSlots.getSelected() == 50) {
										System.out.println("手雷==" + bagSlots.getSelected());
										System.out.println("手雷==" + quantity);

										// Slot 50 also adds quantity to buffer entry 104, on top
										// of the general stat increase below.
										playerStats.getBuffer(WeaponController.playerId)[104] += quantity;
									}

									playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(bagSlots.getSelected(), 0)] += ItemData.getStatValue(bagSlots.getSelected(), 0) * quantity;
								}

								focusState = 1;
								currentImage = images[2];
							} else {
								focusState = 1;
								currentImage = images[3];
							}
						}
					} else if (keyCode == 13) {
						if (focusState == 0) {
							state = 2;
						} else if (focusState == 1) {
							focusState = 0;
						} else if (focusState == 2) {
							focusState = 0;
						} else if (focusState == 3) {
							focusState = 2;
						} else {
							focusState = 0;
						}
					} else if (keyCode == 14 || keyCode == 0) {
						// The selection moves only while browsing; the text panel is reset so that
						// the description restarts for the new selection.
						if (focusState == 0) {
							bagSlots.retreatCurrent();
							MenuScreen.textPanel.reset();
						}
					} else if (keyCode == 15 || keyCode == 1) {
						if (focusState == 0) {
							bagSlots.advanceCurrent();
							MenuScreen.textPanel.reset();
						}
					} else if (keyCode != 16 && keyCode != 2) {
						if (keyCode == 17 || keyCode == 3) {
							if (focusState != 0 && focusState != 1) {
								if (focusState == 2) {
									if (quantity < 99) {
										quantity++;
									} else {
										quantity = 1;
									}
								}
							}
						}
					} else if (focusState != 0 && focusState != 1) {
						if (focusState == 2) {
							if (quantity > 1) {
								quantity--;
							} else {
								quantity = 99;
							}
						}
					}
				}
			}

			/**
			 * Returns the actionFlags entry for slot, so slot must be a valid index into
			 * actionFlags.
			 */
			public byte getStatus(byte slot) {
				return actionFlags[slot];
			}

			// 发放事件奖励，并解锁后续条目
			public void triggerEvent(byte eventId) {
				// Text metrics are set on every call, before any event-specific work.
				TextLayout.setMetrics(14, 14, MenuScreen.colorTable);

				// bonus is credited on every call, even for ids with no branch or for events
				// already handled.
				inventory.stamp += bonus;

				// Events 0–19 mostly start the entry one index above their id when it is not
				// locked, sometimes along with extra entries. They zero the matching counters,
				// call resetFlag and mark themselves done. They check locked but not done, so
				// calling one again repeats its start and any item grant.
				if (eventId == 0) {
					if (!locked[1]) {
						animating[1] = true;

						counters[1] = 0;

						resetFlag();

						done[0] = true;

						// Event 0 also switches currentWeapon to 1.
						currentWeapon = 1;
					}
				} else if (eventId == 1) {
					if (!locked[2]) {
						animating[2] = true;

						counters[2] = 0;

						animating[20] = true;

						counters[20] = 0;

						animating[21] = true;

						counters[21] = 0;

						resetFlag();

						done[1] = true;
					}
				} else if (eventId == 2) {
					if (!locked[3]) {
						animating[3] = true;

						counters[3] = 0;

						animating[22] = true;

						counters[22] = 0;

						animating[23] = true;

						counters[23] = 0;

						resetFlag();

						done[2] = true;
					}
				} else if (eventId == 3) {
					if (!locked[4]) {
						animating[4] = true;

						counters[4] = 0;

						animating[24] = true;

						counters[24] = 0;

						resetFlag();

						inventory.addItems((short) 16, (short) 1);

						done[3] = true;
					}
				} else if (eventId == 4) {
					if (!locked[5]) {
						animating[5] = true;

						counters[5] = 0;

						resetFlag();

						done[4] = true;
					}
				} else if (eventId == 5) {
					if (!locked[6]) {
						animating[6] = true;

						counters[6] = 0;

						resetFlag();

						done[5] = true;
					}
				} else if (eventId == 6) {
					if (!locked[7]) {
						animating[7] = true;

						counters[7] = 0;

						animating[28] = true;

						counters[28] = 0;

						resetFlag();

						inventory.addItems((short) 18, (short) 1);

						done[6] = true;
					}
				} else if (eventId == 7) {
					if (!locked[8]) {
						animating[8] = true;

						counters[8] = 0;

						animating[29] = true;

						counters[29] = 0;

						resetFlag();

						done[7] = true;
					}
				} else if (eventId == 8) {
					// Events 8 and 29 together start entry 30. Each checks whether the other is
					// already done, so entry 30 starts when the second of the two arrives, in
					// either order. Event 8 marks itself done only when locked[9] is clear, so it
					// can run again while index 9 is locked.
					if (!done[8]) {
						if (!locked[9]) {
							animating[9] = true;

							counters[9] = 0;

							resetFlag();

							done[8] = true;
						}

						if (done[29]) {
							animating[30] = true;

							counters[30] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 9) {
					if (!locked[10]) {
						animating[10] = true;

						counters[10] = 0;

						animating[32] = true;

						counters[32] = 0;

						resetFlag();

						inventory.addItems((short) 25, (short) 1);

						done[9] = true;
					}
				} else if (eventId == 10) {
					if (!locked[11]) {
						animating[11] = true;

						counters[11] = 0;

						resetFlag();

						done[10] = true;
					}
				} else if (eventId == 11) {
					// Events 11 and 31 pair the same way around entry 33. As with event 8,
					// done[11] is set only when locked[12] is clear.
					if (!done[11]) {
						if (!locked[12]) {
							animating[12] = true;

							counters[12] = 0;

							resetFlag();

							done[11] = true;
						}

						if (done[31]) {
							animating[33] = true;

							counters[33] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 12) {
					// Here done[12] is set after both checks whatever locked[13] holds, so event
					// 12 acts only once. It pairs with event 33 to start entry 34.
					if (!done[12]) {
						if (!locked[13]) {
							animating[13] = true;

							counters[13] = 0;

							resetFlag();
						}

						if (done[33]) {
							animating[34] = true;

							counters[34] = 0;

							resetFlag();
						}

						done[12] = true;
					}
				} else if (eventId == 13) {
					if (!locked[14]) {
						animating[14] = true;

						counters[14] = 0;

						animating[35] = true;

						counters[35] = 0;

						resetFlag();

						inventory.addItems((short) 26, (short) 1);

						done[13] = true;
					}
				} else if (eventId == 14) {
					// Events 14 and 34 pair to start entry 36, and events 15 and 37 below pair to
					// start entry 38, the same way as event 12.
					if (!done[14]) {
						if (!locked[15]) {
							animating[15] = true;

							counters[15] = 0;

							resetFlag();
						}

						if (done[34]) {
							animating[36] = true;

							counters[36] = 0;

							resetFlag();
						}

						done[14] = true;
					}
				} else if (eventId == 15) {
					if (!done[15]) {
						if (!locked[16]) {
							animating[16] = true;

							counters[16] = 0;

							resetFlag();
						}

						if (done[37]) {
							animating[38] = true;

							counters[38] = 0;

							resetFlag();
						}

						done[15] = true;
					}
				} else if (eventId == 16) {
					if (!locked[17]) {
						animating[17] = true;

						counters[17] = 0;

						animating[39] = true;

						counters[39] = 0;

						resetFlag();

						done[16] = true;
					}
				} else if (eventId == 17) {
					if (!locked[18]) {
						animating[18] = true;

						counters[18] = 0;

						animating[40] = true;

						counters[40] = 0;

						animating[41] = true;

						counters[41] = 0;

						resetFlag();

						// Events 17, 18, 22, 24 and 26 credit fixed amounts to the balance (500,
						// 500, 300, 500 and 800). Events 22, 24 and 26 credit it before their done
						// check, so they pay on every call.
						inventory.stamp += 500;

						done[17] = true;
					}
				} else if (eventId == 18) {
					if (!locked[19]) {
						animating[19] = true;

						counters[19] = 0;

						animating[42] = true;

						counters[42] = 0;

						animating[43] = true;

						counters[43] = 0;

						resetFlag();

						inventory.stamp += 500;

						done[18] = true;
					}
				} else if (eventId == 19) {
					if (!locked[44]) {
						animating[44] = true;

						counters[44] = 0;

						resetFlag();

						inventory.addItems((short) 30, (short) 1);

						done[19] = true;
					}
				} else if (eventId == 20) {
					// Events such as 20, 21 and 23 grant one item the first time only, because
					// done is checked first.
					if (!done[20]) {
						done[20] = true;

						inventory.addItems((short) 21, (short) 1);
					}
				} else if (eventId == 21) {
					if (!done[21]) {
						done[21] = true;

						inventory.addItems((short) 22, (short) 1);
					}
				} else if (eventId == 22) {
					inventory.stamp += 300;

					if (!done[22]) {
						done[22] = true;
					}
				} else if (eventId == 23) {
					if (!done[23]) {
						done[23] = true;

						inventory.addItems((short) 24, (short) 1);
					}
				} else if (eventId == 24) {
					inventory.stamp += 500;

					if (!done[24]) {
						done[24] = true;

						if (!locked[25]) {
							animating[25] = true;

							counters[25] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 25) {
					if (!done[25]) {
						done[25] = true;

						inventory.addItems((short) 23, (short) 1);

						if (!locked[26]) {
							animating[26] = true;

							counters[26] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 26) {
					// Event 26 starts entry 27 outside its done check, so it restarts that entry
					// on every call while index 27 is not locked.
					inventory.stamp += 800;

					if (!done[26]) {
						done[26] = true;
					}

					if (!locked[27]) {
						animating[27] = true;

						counters[27] = 0;

						resetFlag();
					}
				} else if (eventId == 27) {
					if (!done[27]) {
						done[27] = true;

						inventory.addItems((short) 13, (short) 1);
					}
				} else if (eventId == 28) {
					if (!done[28]) {
						done[28] = true;

						inventory.addItems((short) 19, (short) 1);
					}
				} else if (eventId == 29) {
					if (!done[29]) {
						done[29] = true;

						// Events 29–38 overwrite buffer entry 133 with the values 1 to 8. The
						// value is assigned, not added, so the last of these events handled
						// decides it. Some of these events also add to entries 135 or 136.
						playerStats.getBuffer(WeaponController.playerId)[133] = 1;

						if (done[8] && !locked[30]) {
							animating[30] = true;

							counters[30] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 30) {
					if (!done[30]) {
						done[30] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 2;

						playerStats.getBuffer(WeaponController.playerId)[135] += 10;

						animating[31] = true;

						counters[31] = 0;

						resetFlag();
					}
				} else if (eventId == 31) {
					if (!done[31]) {
						done[31] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 3;

						if (done[11] && !locked[33]) {
							animating[33] = true;

							counters[33] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 32) {
					if (!done[32]) {
						done[32] = true;

						inventory.addItems((short) 14, (short) 1);
					}
				} else if (eventId == 33) {
					if (!done[33]) {
						done[33] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 4;

						playerStats.getBuffer(WeaponController.playerId)[135] += 15;

						if (done[12] && !locked[34]) {
							animating[34] = true;

							counters[34] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 34) {
					if (!done[34]) {
						done[34] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 5;

						if (done[14] && !locked[36]) {
							animating[36] = true;

							counters[36] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 35) {
					if (!done[35]) {
						done[35] = true;

						inventory.addItems((short) 15, (short) 1);
					}
				} else if (eventId == 36) {
					if (!done[36]) {
						done[36] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 6;

						playerStats.getBuffer(WeaponController.playerId)[136] += 2;

						if (!locked[37]) {
							animating[37] = true;

							counters[37] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 37) {
					if (!done[37]) {
						done[37] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 7;

						if (done[15] && !locked[38]) {
							animating[38] = true;

							counters[38] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 38) {
					if (!done[38]) {
						done[38] = true;

						playerStats.getBuffer(WeaponController.playerId)[133] = 8;
					}
				} else if (eventId == 39) {
					if (!done[39]) {
						done[39] = true;

						inventory.addItems((short) 17, (short) 1);
					}
				} else if (eventId == 40) {
					if (!done[40]) {
						done[40] = true;

						inventory.addItems((short) 27, (short) 1);
					}
				} else if (eventId == 41) {
					if (!done[41]) {
						done[41] = true;

						inventory.addItems((short) 28, (short) 1);
					}
				} else if (eventId == 42) {
					if (!done[42]) {
						done[42] = true;

						inventory.addItems((short) 29, (short) 1);
					}
				} else if (eventId == 43) {
					if (!done[43]) {
						done[43] = true;

						inventory.addItems((short) 20, (short) 1);
					}
				} else if (eventId == 44) {
					if (!done[44]) {
						done[44] = true;

						if (!locked[45]) {
							animating[45] = true;

							counters[45] = 0;

							// Event 44 also unlocks weapon slot 12 and bumps buffer entry 141, as
							// a shop unlock does, but only when index 45 is not locked.
							if (!player.owned[12]) {
								player.owned[12] = true;

								playerStats.getBuffer(WeaponController.playerId)[141]++;
							}

							resetFlag();
						}
					}
				} else if (eventId == 45) {
					// Events 45–48 form a simple chain, each starting the next entry (46–49) once;
					// event 49 only marks itself done.
					if (!done[45]) {
						done[45] = true;

						if (!locked[46]) {
							animating[46] = true;

							counters[46] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 46) {
					if (!done[46]) {
						done[46] = true;

						if (!locked[47]) {
							animating[47] = true;

							counters[47] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 47) {
					if (!done[47]) {
						done[47] = true;

						if (!locked[48]) {
							animating[48] = true;

							counters[48] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 48) {
					if (!done[48]) {
						done[48] = true;

						if (!locked[49]) {
							animating[49] = true;

							counters[49] = 0;

							resetFlag();
						}
					}
				} else if (eventId == 49) {
					if (!done[49]) {
						done[49] = true;
					}
				}
			}

			/**
			 * The timer runs only while not busy, not paused and active. idleTicks counts calls,
			 * and once it passes 30 (every 31st call) one round runs and the count restarts at 0,
			 * so the byte never overflows.
			 */
			public void updateTimer() {
				if (!busy && !paused && active) {
					idleTicks++;

					if (idleTicks > 30) {
						idleTicks = 0;

						// A viewport effect is started only when both viewport offsets are zero.
						if (game.viewport.getEffectTimer() == 0 && game.viewport.getEffectCount() == 0) {
							game.viewport.startShake(game.viewport.SHAKE_FADE, (byte) 0, (byte) 5, (short) 0);
						}

						// A spawn happens only while the viewport reports fewer than two effects.
						// Its position is a random point between 10 and the screen size minus 10
						// on each axis, shifted by the viewport position.
						if (game.viewport.getEffectCount() < 3 && game.viewport.getEffectCount() < 2) {
							game.frameSet.spawn((byte) 6, (short) 0, (byte) 2, (byte) 0,
									(short) (game.viewport.getCameraX()
											+ MathUtil.randomInRange(10, GameScene.SCREEN_WIDTH - 10)),
									(short) (game.viewport.getCameraY()
											+ MathUtil.randomInRange(10, GameScene.SCREEN_HEIGHT - 10)), (short) 0);
						}
					}
				}
			}

			/**
			 * Sets up the shared MenuScreen.textPanel statically. The panel is reset before the
			 * new codes are set and laid out, so no text from a previous stage remains. Kind 3
			 * gets a menuHeight of 180 and every other kind gets 140; the blink counters and
			 * elapsed restart at 0.
			 */
			public static void startStage(short[] codes, byte stageKind) {
				kind = stageKind;

				MenuScreen.textPanel.reset();
				MenuScreen.textPanel.setCodes(codes);
				MenuScreen.textPanel.setPaging(true);
				MenuScreen.textPanel.setSize(220, 320);
				MenuScreen.textPanel.layout();

				// itemCount holds the number of codes, e.g. a 12-element array gives 12.
				itemCount = (short) codes.length;

				blinkCounter = 0;

				if (kind == 3) {
					menuHeight = 180;
				} else {
					menuHeight = 140;
				}

				blinkCount = 0;
				elapsed = 0;
			}

			/**
			 * init must run before triggerEvent, because it allocates the four 50-entry arrays
			 * that every event indexes. Calling it again discards all recorded progress; only
			 * index 0 starts locked.
			 */
			public void init() {
				locked = new boolean[50];
				animating = new boolean[50];
				counters = new byte[50];
				done = new boolean[50];

				locked[0] = true;

				currentWeapon = 0;
			}

			/**
			 * Marks the state dirty and rewinds frame to 0; triggerEvent calls this after each
			 * entry it starts.
			 */
			public void resetFlag() {
				dirty = true;
				frame = 0;
			}

			/**
			 * Settles the score unless cheatUsed is set. It then restores hover, phaseTimer and
			 * slideOffset to their starting values, with slideOffset back at 200, and clears the
			 * cutscene flag.
			 */
			public static void reset2() {
				if (!cheatUsed) {
					settleScore();
				}

				hover = 0;
				phaseTimer = 0;
				slideOffset = LIMIT;
				CommandExecutor.cutsceneActive = false;
			}

			// 按 menuPage 布置文本面板
			public void setupMenu() {
				// Clears the scroll state, sets menuCount to 5 in config mode 0 and to 6
				// otherwise, then reloads the shared text panel for menuPage. Page 1, and any page
				// outside 2–6, leaves the panel reset with no new codes.
				subState3 = 0;

				resetCounters();

				if (GameScene.currentMode == 0) {
					menuCount = 5;
				} else {
					menuCount = 6;
				}

				MenuScreen.textPanel.reset();

				if (menuPage != 1) {
					if (menuPage == 2) {
						// Pages 2, 3, 5 and 6 take their text from attributeText at the page
						// index, so attributeText needs at least 7 rows. Page 4 uses iconImages
						// instead, with a taller 70-pixel panel.
						MenuScreen.textPanel.setCodes(attributeText[menuPage]);
						MenuScreen.textPanel.setSize(140, 42);
						MenuScreen.textPanel.layout();
						// Page 2 also clears the inventory selection by passing -1. Page 5 opens
						// bankPanel and page 6 opens shopPanel, each after the text is laid out.
						inventory.filterBy((byte) -1);
					} else if (menuPage == 3) {
						MenuScreen.textPanel.setCodes(attributeText[menuPage]);
						MenuScreen.textPanel.setSize(140, 28);
						MenuScreen.textPanel.layout();
					} else if (menuPage == 4) {
						MenuScreen.textPanel.setCodes(iconImages);
						MenuScreen.textPanel.setSize(140, 70);
						MenuScreen.textPanel.layout();
					} else if (menuPage == 5) {
						MenuScreen.textPanel.setCodes(attributeText[menuPage]);
						MenuScreen.textPanel.setSize(140, 28);
						MenuScreen.textPanel.layout();
						bankPanel.rewind();
					} else if (menuPage == 6) {
						MenuScreen.textPanel.setCodes(attributeText[menuPage]);
						MenuScreen.textPanel.setSize(140, 28);
						MenuScreen.textPanel.layout();
						shopPanel.rewind();
					}
				}
			}

			/**
			 * Returns updateScroll to its waiting phase, with the offset and tick both at zero.
			 */
			public void resetCounters() {
				scrollOffset2 = 0;
				tick = 0;
				pending = false;
			}

			// 等待 limit 帧后开始滚动，超出文本宽度时回到 -step
			protected void updateScroll(int limit, int step, short[] text) {
				// Until tick passes limit, each call only advances tick; after that, pending turns
				// on and each call moves scrollOffset2 by 2. When the offset passes the measured
				// width of text it jumps to -step. For example, with limit 30, step 100 and a
				// 60-pixel string, it waits 31 calls, scrolls from 2 up to 60, then the next step
				// exceeds 60 and restarts at -100.
				if (!pending) {
					tick++;
					if (tick > limit) {
						pending = true;
						tick = 0;
					}
				} else {
					if (subState3 == 0) {
						scrollOffset2 += 2;
						if (scrollOffset2 > BitmapFont.measureString(text)) {
							scrollOffset2 = -step;
						}
					} else {
						scrollOffset2 += 2;
						if (scrollOffset2 > BitmapFont.measureString(text)) {
							scrollOffset2 = -step;
						}
					}
				}
			}
  
  /*
   * Applies item and equipment effects to the current player's stats, draws the in-game frame and a
   * panel with several screens, and routes key and menu commands. Every stat change reads and writes
   * playerStats.getBuffer(WeaponController.playerId) in place, a shared static array indexed by stat
   * key. In that array, index 8 is a value capped by index 9. Equipment changes go through
   * updateSlots, which calls removeEquipBonus before an item leaves a slot and applyEquipBonus after
   * one enters, so base stats and paired set bonuses are added and taken back in step. paintPanel
   * picks its screen from exitCode, which onCommand sets among others, while paintGame layers the
   * field, HUD, warning border and menus in a fixed back-to-front order.
   *
   * Mixes per-instance screen state (cursors, panel mode, slide and flash counters) with static
   * state that every instance shares, such as the inventory, the stat table and the per-icon lock
   * flags.
   */
    public boolean addToStats(int itemId) {
        if(itemId < 36) {//消耗品
            if(playerStats.getBuffer(WeaponController.playerId)[8] == playerStats.getBuffer(WeaponController.playerId)[9]) {
                addTextLine((byte) 42, (byte) 1, 0);
                return false;
            } else {
                playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(itemId, 0)] += ItemData.getStatValue(itemId, 0);
                if(playerStats.getBuffer(WeaponController.playerId)[8] > playerStats.getBuffer(WeaponController.playerId)[9]) {
                    playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
                }
            }
            return true;
        }
        //装备
        for(int k = 0; k < ItemData.getByteValue(itemId, 3); k++) {
            playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(itemId, k)] += ItemData.getStatValue(itemId, k);
        }
        return true;
    }

    /**
     * Walks equipment slots 2 to 5; kind names the slot to fill. That slot is filled when it holds
     * -1. When it holds something other than inventory.getEmptyValue(), the old item's bonus comes
     * off first and then the slot is refilled. The removal must come before fillSlot, since
     * afterwards the old id is no longer in the slot. Any other slot whose content equals
     * getEmptyValue() loses that item's bonus and is reset to -1.
     */
    public void updateSlots(byte kind) {
        for(int slot = 2; slot < 6; slot++) {
            if(slot == kind) {
                if(inventory.getSlot((byte) slot) == -1) {//传入的种类还没有放入
                    inventory.fillSlot(kind);
                    // The id is read back from the slot because fillSlot decides what goes into
                    // it.
                    applyEquipBonus(inventory.getSlot(kind));
                } else if(inventory.getSlot((byte) slot) != inventory.getEmptyValue()) {//数组里的位置有数据
                    if(inventory.getSlot((byte) slot) != -1) {
                        removeEquipBonus(inventory.getSlot((byte) slot));
                    }
                    inventory.fillSlot(kind);
                    applyEquipBonus(inventory.getSlot(kind));
                }
            } else {
                if(inventory.getSlot((byte) slot) == inventory.getEmptyValue()) {
                    removeEquipBonus(inventory.getSlot((byte) slot));
                    inventory.setSlot((byte) slot, (short) -1);
                }
            }
        }
    }

    /**
     * Adds every listed stat of the item, then a set bonus when its partner (21/22, 23/24 and so
     * on up to 31/32) is already in slots 2 to 5. Only the piece that arrives second finds its
     * partner, so each pair's bonus is added once. The pairs add 6 to stat 14, 10 to stat 13 or 30
     * to cap stat 9, set stat 149 to 10 or stat 148 to 1, or, for 29/30, double stat 29 (40
     * becomes 80).
     */
    public void applyEquipBonus(int itemId) {
        for(int k = 0; k < ItemData.getByteValue(itemId, 3); k++) {
            playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(itemId, k)] += ItemData.getStatValue(itemId, k);
        }
        if(itemId == 21) {
            if(hasEquipped((byte) 22)) {
                playerStats.getBuffer(WeaponController.playerId)[14] += 6;
            }
        } else if(itemId == 22) {
            if(hasEquipped((byte) 21)) {
                playerStats.getBuffer(WeaponController.playerId)[14] += 6;
            }
        } else if(itemId == 23) {
            if(hasEquipped((byte) 24)) {
                playerStats.getBuffer(WeaponController.playerId)[13] += 10;
            }
        } else if(itemId == 24) {
            if(hasEquipped((byte) 23)) {
                playerStats.getBuffer(WeaponController.playerId)[13] += 10;
            }
        } else if(itemId == 25) {
            if(hasEquipped((byte) 26)) {
                playerStats.getBuffer(WeaponController.playerId)[149] = 10;
            }
        } else if(itemId == 26) {
            if(hasEquipped((byte) 25)) {
                playerStats.getBuffer(WeaponController.playerId)[149] = 10;
            }
        } else if(itemId == 27) {
            if(hasEquipped((byte) 28)) {
                playerStats.getBuffer(WeaponController.playerId)[9] += 30;
            }
        } else if(itemId == 28) {
            if(hasEquipped((byte) 27)) {
                playerStats.getBuffer(WeaponController.playerId)[9] += 30;
            }
        } else if(itemId == 29) {
            if(hasEquipped((byte) 30)) {
                playerStats.getBuffer(WeaponController.playerId)[29] += playerStats.getBuffer(WeaponController.playerId)[29];
            }
        } else if(itemId == 30) {
            if(hasEquipped((byte) 29)) {
                playerStats.getBuffer(WeaponController.playerId)[29] += playerStats.getBuffer(WeaponController.playerId)[29];
            }
        } else if(itemId == 31) {
            if(hasEquipped((byte) 32)) {
                playerStats.getBuffer(WeaponController.playerId)[148] = 1;
            }
        } else if(itemId == 32) {
            if(hasEquipped((byte) 31)) {
                playerStats.getBuffer(WeaponController.playerId)[148] = 1;
            }
        }
    }

    /**
     * Compares the content of each equipment slot with the argument, so the argument is an item
     * id; slots 0 and 1 are never checked.
     */
    public boolean hasEquipped(byte kind) {
        for(int slot = 2; slot < 6; slot++) {
            if(inventory.getSlot((byte) slot) == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the stat bonus from the selected equip before it leaves the slot.
     */
    public void removeEquipBonus(int itemId) {
        for(int k = 0; k < ItemData.getByteValue(itemId, 3); k++) {
            playerStats.getBuffer(WeaponController.playerId)[ItemData.getStatKey(itemId, k)] -= ItemData.getStatValue(itemId, k);
        }
        // A set bonus is taken back only while the partner is still equipped, matching the single
        // add in applyEquipBonus; stat 149 drops to 5 and stat 148 to 0.
        if(itemId == 21) {
            if(hasEquipped((byte) 22)) {
                playerStats.getBuffer(WeaponController.playerId)[14] -= 6;
            }
        } else if(itemId == 22) {
            if(hasEquipped((byte) 21)) {
                playerStats.getBuffer(WeaponController.playerId)[14] -= 6;
            }
        } else if(itemId == 23) {
            if(hasEquipped((byte) 24)) {
                playerStats.getBuffer(WeaponController.playerId)[13] -= 10;
            }
        } else if(itemId == 24) {
            if(hasEquipped((byte) 23)) {
                playerStats.getBuffer(WeaponController.playerId)[13] -= 10;
            }
        } else if(itemId == 25) {
            if(hasEquipped((byte) 26)) {
                playerStats.getBuffer(WeaponController.playerId)[149] = 5;
            }
        } else if(itemId == 26) {
            if(hasEquipped((byte) 25)) {
                playerStats.getBuffer(WeaponController.playerId)[149] = 5;
            }
        } else if(itemId == 27) {
            if(hasEquipped((byte) 28)) {
                // Lowering the cap can leave stat 8 above it, so it is clamped: at 100 of 100,
                // removing a pair piece gives a cap of 70 and a value of 70.
                playerStats.getBuffer(WeaponController.playerId)[9] -= 30;
                if(playerStats.getBuffer(WeaponController.playerId)[8] > playerStats.getBuffer(WeaponController.playerId)[9]) {
                    playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
                }
            }
        } else if(itemId == 28) {
            if(hasEquipped((byte) 27)) {
                playerStats.getBuffer(WeaponController.playerId)[9] -= 30;
                if(playerStats.getBuffer(WeaponController.playerId)[8] > playerStats.getBuffer(WeaponController.playerId)[9]) {
                    playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
                }
            }
        } else if(itemId == 29) {
            if(hasEquipped((byte) 30)) {
                playerStats.getBuffer(WeaponController.playerId)[29] -= playerStats.getBuffer(WeaponController.playerId)[29];
            }
        } else if(itemId == 30) {
            if(hasEquipped((byte) 29)) {
                playerStats.getBuffer(WeaponController.playerId)[29] -= playerStats.getBuffer(WeaponController.playerId)[29];
            }
        } else if(itemId == 31) {
            if(hasEquipped((byte) 32)) {
                playerStats.getBuffer(WeaponController.playerId)[148] = 0;
            }
        } else if(itemId == 32) {
            if(hasEquipped((byte) 31)) {
                playerStats.getBuffer(WeaponController.playerId)[148] = 0;
            }
        }
    }

    /**
     * Draws one frame back to front: effects update and player trail first, then the backdrop, the
     * status or power bar, board, gauges and HUD, then particles, the warning border, foreground,
     * effects and overlay, and the audio scroll and menu last so they sit on top. updateTimer and
     * tickTimers run here, so the timers advance once per painted frame.
     */
    protected void paintGame(CanvasPainter painter) {
        effects.update();
        player.drawOverlay(painter);
        player.drawTarget(painter);
        drawCursor(painter);
        updateTimer();
        tickTimers();
        drawBackground(painter, 0);
        // The power display replaces the status display only while the frame at the current layer
        // and map is 23.
        if(game.frameSet.getResourceIndex(game.layerCount, game.mapId) != 23) {
            drawStatus(painter);
        } else {
            drawPower(painter);
        }
        drawBoard(painter);
        player.drawGauge(painter);
        player.drawHitMarker(painter);
        drawHud(painter);
        if(particlesLoaded) {
            // Particles spawn only on the frame blinkTimer equals 1: with bossPhase 0 from y =
            // SCREEN_HEIGHT with third argument 0, otherwise from y = 0 with 1.
            if(blinkTimer == 1) {
                if(bossPhase == 0) {
                    spawnParticles(0, GameScene.SCREEN_HEIGHT, 0);
                } else {
                    spawnParticles(0, 0, 1);
                }
            }
            drawParticles(painter);
        }
        // Blinking red border while the warning is active
        if(game.viewport.getSceneId() == 0 || game.viewport.getSceneId() == 1) {
            if(active) {
                // Remainders 2 and 3 draw and 0 and 1 skip, so the border shows for two frames and
                // hides for two.
                if(blinkTimer % 4 != 0 && blinkTimer % 4 != 1) {
                    painter.setColor(0xFF0000);
                    // Each rectangle is inset one pixel and two pixels smaller, giving a border
                    // three pixels thick.
                    painter.drawRect(0, 0, GameScene.SCREEN_WIDTH - 1, GameScene.SCREEN_HEIGHT - 1);
                    painter.drawRect(1, 1, GameScene.SCREEN_WIDTH - 3, GameScene.SCREEN_HEIGHT - 3);
                    painter.drawRect(2, 2, GameScene.SCREEN_WIDTH - 5, GameScene.SCREEN_HEIGHT - 5);
                }
            }
        }
        drawForeground(painter);
        effects.paint(painter);
        drawOverlay(painter);
        audio.drawScroll(painter);
        audio.paintMenu(painter);
    }

    /**
     * Ignored during a cutscene. Key 12 opens state 2 with the cursor at row and column 0. Key 13
     * opens state 3 on page 0. Keys 11 and 10 use the item in slot 1 or 0. Every other key goes to
     * pressKey.
     */
    protected void handleKey(int key) {
        if(CommandExecutor.cutsceneActive) {
            return;
        }
        if(key == 12) {
            cursorRow = 0;
            cursorCol = 0;
            setState((byte) 2);
        } else if(key == 13) {
            menuPage = 0;
            setState((byte) 3);
            setupMenu();
        } else if(key == 11) {
            // An item is spent only when the slot holds one, its count is positive and addToStats
            // accepts it; a slot that reaches zero is cleared to -1, so later presses stop at the
            // first check.
            if(inventory.getSlot((byte) 1) != -1) {
                if(inventory.getSlotCount((byte) 1) > 0) {
                    if(addToStats(inventory.getSlot((byte) 1))) {
                        inventory.removeItems((short) inventory.getSlot((byte) 1), (short) 1);
                        if(inventory.getSlotCount((byte) 1) == 0) {
                            inventory.setSlot((byte) 1, (short) -1);
                        }
                    }
                }
            }
        } else if(key == 10) {
            if(inventory.getSlot((byte) 0) != -1) {
                if(inventory.getSlotCount((byte) 0) > 0) {
                    if(addToStats(inventory.getSlot((byte) 0))) {
                        inventory.removeItems((short) inventory.getSlot((byte) 0), (short) 1);
                        if(inventory.getSlotCount((byte) 0) == 0) {
                            inventory.setSlot((byte) 0, (short) -1);
                        }
                    }
                }
            }
        } else {
            pressKey(key);
        }
    }

    /**
     * Draws sprite 30 as a backdrop, then the stage chosen by confirmState. Stage 0 shows the
     * score lines. Stage 1 shows an uploading notice and polls AppLoader.splashScreen every frame,
     * moving to 2 on ready or 3 on failure. Stage 2 shows the returned text. Stage 3 shows a
     * timeout notice with a retry label.
     */
    public void paintState(CanvasPainter painter) {
        game.spriteBanks.getEntry(iconSetId).drawFrame(painter, 30, 0, 0, 0);
        System.out.println("JFState===" + confirmState);
        if(confirmState == 0) {
            painter.setColor(0xFFFFFF);
            BitmapFont.drawString(painter, mapText[14], GameScene.HALF_SCREEN_WIDTH, 30, 17);
            BitmapFont.drawString(painter, mapText[15], GameScene.HALF_SCREEN_WIDTH, 80, 17);
            painter.setColor(0xFF00);
            drawText(painter, TokenCodes.score + "", 120, 55, 0x10 | 1);
            painter.setColor(0xFFEA3A);
            BitmapFont.drawString(painter, mapText[16], GameScene.HALF_SCREEN_WIDTH, 235, 17);
            BitmapFont.drawString(painter, mapText[17], GameScene.HALF_SCREEN_WIDTH, 255, 17);
            GameScreen.drawFrame(painter, (byte) 17, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        } else if(confirmState == 1) {
            if(AppLoader.splashScreen.isResponded() && AppLoader.splashScreen.getResultState() == ForumSession.RESULT_OK) {
                confirmState = 2;
            } else if(AppLoader.splashScreen.isResponded() || AppLoader.splashScreen.isTimedOut()) {
                confirmState = 3;
            }
            painter.setColor(0xFFFFFF);
            painter.drawString("上传中", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
            GameScreen.drawFrame(painter, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        } else if(confirmState == 2) {
            painter.setColor(0xFFFFFF);
            // The text panel is laid out once, while empty: 160 by 150 pixels, no paging, filled
            // with the pending text; later frames reuse that layout.
            if(MenuScreen.textPanel.isEmpty()) {
                TextLayout.setMetrics(22, 20, MenuScreen.colorTable);
                MenuScreen.textPanel.setPaging(false);
                MenuScreen.textPanel.setText(AppLoader.splashScreen.getUploadDescription());
                MenuScreen.textPanel.setSize(160, 150);
                MenuScreen.textPanel.layout();
            }
            MenuScreen.textPanel.drawClipped(painter, 40, 40, -1, 20, true);
            GameScreen.drawFrame(painter, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            painter.drawString("QQ社区", 4, GameScene.SCREEN_HEIGHT, 36);
        } else if(confirmState == 3) {
            painter.setColor(0xFFFFFF);
            painter.drawString("上传超时", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
            GameScreen.drawFrame(painter, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            painter.drawString("重新上传", 4, GameScene.SCREEN_HEIGHT, 36);
        }
    }

    /**
     * Draws the background and icon grid, the labels of currentWeapon, the screen chosen by
     * exitCode, and last the timed notice. Panels of 170 by 200 are centered by halving the spare
     * space, so a 240-wide screen gives panelX = (240 - 170) >> 1 = 35.
     */
    protected void paintPanel(CanvasPainter painter) {
        int baseX = 0;
        int baseY = 0;
        int tileX = 154;
        int tileY = 252;
        int rowGap = 18;
        int panelW = 170;
        int panelH = 200;
        int panelX = (GameScene.SCREEN_WIDTH - panelW) >> 1;
        int panelY = (GameScene.SCREEN_HEIGHT - panelH) >> 1;
        backgroundPainter.draw(painter, this, 0, baseX, baseY, 0);
        for(int i = 0; i < locked.length; i++) {
            if(animating[i]) {
                // Counters hold still while busy or paused, so a flash pauses with the game.
                if(!busy && !paused) {
                    counters[i]++;
                }
                // The icon is visible when the low two bits are 1 or 2, so it shows for two ticks
                // and hides for two.
                if((counters[i] & 3) == 2 || (counters[i] & 3) == 1) {
                    // Sprite 3 for indexes above 19, sprite 5 for 3, 6, 9, 13, 17 and 19, sprite 4
                    // for all others.
                    if(i > 19) {
                        game.spriteBanks.getEntry(iconFrame).drawFrame(painter, 3, positions[i * 2], positions[i * 2 + 1], 0);
                    } else if(i == 19 || i == 3 || i == 6 || i == 9 || i == 13 || i == 17) {
                        game.spriteBanks.getEntry(iconFrame).drawFrame(painter, 5, positions[i * 2], positions[i * 2 + 1], 0);
                    } else {
                        game.spriteBanks.getEntry(iconFrame).drawFrame(painter, 4, positions[i * 2], positions[i * 2 + 1], 0);
                    }
                }
                // After 31 ticks the flash ends; the icon turns locked, and the check below draws
                // it steadily in this same frame.
                if(counters[i] > 30) {
                    counters[i] = 0;
                    animating[i] = false;
                    locked[i] = true;
                }
            }
            if(locked[i]) {
                if(i > 19) {
                    game.spriteBanks.getEntry(iconFrame).drawFrame(painter, 3, positions[i * 2], positions[i * 2 + 1], 0);
                } else if(i == 19 || i == 3 || i == 6 || i == 9 || i == 13 || i == 17) {
                    game.spriteBanks.getEntry(iconFrame).drawFrame(painter, 5, positions[i * 2], positions[i * 2 + 1], 0);
                } else {
                    game.spriteBanks.getEntry(iconFrame).drawFrame(painter, 4, positions[i * 2], positions[i * 2 + 1], 0);
                }
            }
        }
        painter.setColor(0xA7DCEB);
        // Icons above 19 use mapText[3] instead of mapText[0] for the first label.
        if(currentWeapon > 19) {
            BitmapFont.drawString(painter, mapText[3], (baseX + 40), (baseY + 208), 0);
        } else {
            BitmapFont.drawString(painter, mapText[0], (baseX + 40), (baseY + 208), 0);
        }
        BitmapFont.drawString(painter, mapText[1], (baseX + 40), (baseY + 208 + 14), 0);
        BitmapFont.drawString(painter, mapText[2], (baseX + 40), (baseY + 208 + 28), 0);
        BitmapFont.drawString(painter, faceImages[currentWeapon], (baseX + 40 + 60), (baseY + 208), 0);
        if(locked[currentWeapon]) {
            // The clip limits the scrolled description to a 96 by 15 window; it is reset to the
            // full screen so later drawing is not cut off.
            painter.setClip((baseX + 40 + 60), (baseY + 208 + 28), 96, 15);
            BitmapFont.drawString(painter, dialogImages[currentWeapon], (baseX + 40 + 60) - scrollOffset2, (baseY + 208 + 28), 0);
            painter.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        }
        if(exitCode == 0) {
            // The scroll advances only on screen 0, and its width of 96 matches the clip window.
            updateScroll(30, 96, dialogImages[currentWeapon]);
            painter.setColor(0x25D66E);
            if(locked[currentWeapon]) {
                if(!done[currentWeapon]) {
                    BitmapFont.drawString(painter, mapText[5], GameScene.HALF_SCREEN_WIDTH, baseY + 255, 17);
                } else {
                    BitmapFont.drawString(painter, mapText[4], GameScene.HALF_SCREEN_WIDTH, baseY + 255, 17);
                }
                GameScreen.drawFrame(painter, (byte) 12, (byte) 13, 33, 51, 175, 220);
            } else {
                BitmapFont.drawString(painter, mapText[6], GameScene.HALF_SCREEN_WIDTH, baseY + 255, 17);
                GameScreen.drawFrame(painter, (byte) -1, (byte) 13, 33, 51, 175, 220);
            }
        } else if(exitCode == 1) {
            // Row i is drawn at y = tileY - rowGap - optionOffsets[i]; its label index is 8 + id -
            // 2, so ids 2 to 7 read mapText 8 to 13.
            for(int i = 0; i < menuItems.length; i++) {
                game.spriteBanks.getEntry(optionSetId).drawFrame(painter, 3, tileX, (tileY - rowGap - optionOffsets[i]), 0);
                // Id 2 is green only when cursor is 0 and yellow otherwise; other rows are green
                // when the cursor is on them and white elsewhere.
                if(menuItems[i] == 2) {
                    if(cursor == 0) {
                        painter.setColor(0x42E022);
                    } else {
                        painter.setColor(0xffff00);
                    }
                } else {
                    if(cursor == i) {
                        painter.setColor(0x42E022);
                    } else {
                        painter.setColor(0xFFFFFF);
                    }

                }
                BitmapFont.drawString(painter, mapText[8 + menuItems[i] - 2], (tileX + 3), tileY + 3 - rowGap - optionOffsets[i], 0);
            }
            // Slide the options up until each reaches its row
            for(int i = 0; i < optionOffsets.length; i++) {
                // Row i targets rowGap * (n - 1 - i). With n = 6, the first row targets 90 and the
                // last 0. At 5 per frame the first row needs 18 frames, and any overshoot is set
                // back to the target.
                if(optionOffsets[i] < (byte) (rowGap * (optionOffsets.length - 1 - i))) {
                    optionOffsets[i] += 5;
                } else {
                    optionOffsets[i] = (byte) (rowGap * (optionOffsets.length - 1 - i));
                }
            }
            GameScreen.drawFrame(painter, (byte) 0, (byte) 1, 33, 51, 175, 220);
        } else if(exitCode == 2) {
            paintResult(painter);
        } else if(exitCode == 3) {
            paintShop(painter);
        } else if(exitCode == 4) {
            paintState(painter);
        } else if(exitCode == 5) {
            if(subState2 == 0) {
                animator2.draw(painter, this, 25, panelX, panelY, 0);
                painter.setColor(0xFFFFFF);
                BitmapFont.drawString(painter, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, panelY + 6, 17);
                BitmapFont.drawString(painter, buttonImages[5], GameScene.HALF_SCREEN_WIDTH + 5, panelY + 45, 17);
                BitmapFont.drawString(painter, buttonImages[6], GameScene.HALF_SCREEN_WIDTH + 5, panelY + 45 + 23, 17);
                BitmapFont.drawString(painter, buttonImages[7], GameScene.HALF_SCREEN_WIDTH + 5, panelY + 45 + 46, 17);
                // The arrow's y of panelY + 44 + menuIndex * 23 follows the 23-pixel spacing of
                // the three labels at 45, 68 and 91.
                game.spriteBanks.getEntry(iconSetId).drawFrame(painter, 28, panelX + 38, panelY + 44 + menuIndex * 23, 0);
                GameScreen.drawFrame(painter, (byte) 0, (byte) 1, panelX, panelY, panelW, panelH);
            } else {
                animator2.draw(painter, this, 12, panelX, panelY, 0);
                painter.setColor(0xFFFFFF);
                BitmapFont.drawString(painter, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, panelY + 6, 17);
                MenuScreen.textPanel.draw(painter, panelX + 9, panelY + 25);
                painter.setColor(0xFFFFFF);
                // The page counter appears only when the text spans more than one page.
                if(MenuScreen.textPanel.getPageCount() > 1) {
                    painter.drawString(MenuScreen.textPanel.getPageIndex() + " / " + MenuScreen.textPanel.getPageCount(), GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 62, 33);
                }
                GameScreen.drawFrame(painter, (byte) -1, (byte) 1, panelX, panelY, panelW, panelH);
            }
        } else if(exitCode == 6) {
            animator2.draw(painter, this, 12, panelX, panelY, 0);
            painter.setColor(0xFFFFFF);
            BitmapFont.drawString(painter, buttonImages[3], GameScene.HALF_SCREEN_WIDTH, panelY + 6, 17);

            // linkOpen selects between buttonImages[11] and buttonImages[12].
            if(MenuScreen.linkOpen) {
                BitmapFont.drawString(painter, buttonImages[11], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
            } else {
                BitmapFont.drawString(painter, buttonImages[12], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
            }
            GameScreen.drawFrame(painter, (byte) 0, (byte) 1, panelX, panelY, panelW, panelH);
        } else if(exitCode == 7) {
            animator2.draw(painter, this, 12, panelX, panelY, 0);
            painter.setColor(0xFFFFFF);
            BitmapFont.drawString(painter, buttonImages[4], GameScene.HALF_SCREEN_WIDTH, panelY + 6, 17);
            BitmapFont.drawString(painter, buttonImages[10], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 17);
            GameScreen.drawFrame(painter, (byte) 0, (byte) 1, panelX, panelY, panelW, panelH);
        }
        // Color-cycling notice shown for 50 frames
        if(dirty) {
            // Wraps to 0 after the last color table entry so the index stays in range.
            wordIndex++;
            if(wordIndex > MenuScreen.colorTable.length - 1) {
                wordIndex = 0;
            }
            painter.setColor(MenuScreen.colorTable[wordIndex]);
            BitmapFont.drawString(painter, mapText[7], GameScene.HALF_SCREEN_WIDTH, baseY + 280, 17);
            frame++;
            // frame is set back to 0 here, so the next notice runs its full length.
            if(frame > 50) {
                frame = 0;
                dirty = false;
            }
        }
    }

    /**
     * Builds the option ids from AppLoader.mode: mode 2 gets all of 2 to 7, mode 1 drops 4, and
     * any other mode drops 2 and 4. optionOffsets is a new zeroed array of the same length, so the
     * rows restart their slide. This must run before screen 1 is drawn, which reads both arrays.
     */
    public void initLevels() {
        if(AppLoader.mode == 2) {
            optionOffsets = new byte[6];
            menuItems = new byte[6];
            menuItems[0] = 2;
            menuItems[1] = 3;
            menuItems[2] = 4;
            menuItems[3] = 5;
            menuItems[4] = 6;
            menuItems[5] = 7;
        } else if(AppLoader.mode == 1) {
            optionOffsets = new byte[5];
            menuItems = new byte[5];
            menuItems[0] = 2;
            menuItems[1] = 3;
            menuItems[2] = 5;
            menuItems[3] = 6;
            menuItems[4] = 7;
        } else {
            optionOffsets = new byte[4];
            menuItems = new byte[4];
            menuItems[0] = 3;
            menuItems[1] = 5;
            menuItems[2] = 6;
            menuItems[3] = 7;
        }
    }

    /**
     * Draws panel layout 24 and shopPanel at the centered panel origin, then the frame with styles
     * 14 and 15.
     */
    public void paintResult(CanvasPainter painter) {
        int panelW = 170;
        int panelH = 200;
        int panelX = (GameScene.SCREEN_WIDTH - panelW) >> 1;
        int panelY = (GameScene.SCREEN_HEIGHT - panelH) >> 1;
        animator2.draw(painter, this, 24, panelX, panelY, 0);
        shopPanel.visit(painter, (short) panelX, (short) panelY, (byte) 0, (byte) 0, (short) 0, (short) 0);
        GameScreen.drawFrame(painter, (byte) 14, (byte) 15, panelX, panelY, panelW, panelH);
    }

    /**
     * Keys 15 and 1 advance the shopPanel selection, and 14 and 0 clear it; both reset the text
     * panel so its scroll restarts. Keys 12, 18 and 4 confirm. Key 13 sets exitCode to 1,
     * switching paintPanel to the option list.
     */
    public void onCommand(int key) {
        switch(key) {
            case 15:
            case 1:
                shopPanel.advanceCurrent();
                MenuScreen.textPanel.reset();
                break;
            case 14:
            case 0:
                shopPanel.retreatCurrent();
                MenuScreen.textPanel.reset();
                break;
            case 12:
            case 18:
            case 4:
                // Each selection has a gate. When the gate passes, the selection is saved in
                // nextMode before refreshView; otherwise bubble 60 to 63 is shown. Example:
                // selection 3 is accepted while stat 138 is below 100 and refused with bubble 63
                // at 100.
                if(focusState == 0) {
                    if(shopPanel.getSelection() == 0) {
                        if(inventory.stamp < 200000) {
                            nextMode = shopPanel.getSelection();
                            refreshView();
                        } else {
                            addBubble((byte) 60, 0);
                        }
                    } else if(shopPanel.getSelection() == 1) {
                        if(playerStats.getBuffer(WeaponController.playerId)[150] != 4) {
                            nextMode = shopPanel.getSelection();
                            refreshView();
                        } else {
                            addBubble((byte) 61, 0);
                        }
                    } else if(shopPanel.getSelection() == 2) {
                        // Option 2 is refused only when both player.owned[12] and hasKey are set.
                        if(!player.owned[12] || !hasKey) {
                            nextMode = shopPanel.getSelection();
                            refreshView();
                        } else {
                            addBubble((byte) 62, 0);
                        }
                    } else if(shopPanel.getSelection() == 3) {
                        if(playerStats.getBuffer(WeaponController.playerId)[138] < 100) {
                            nextMode = shopPanel.getSelection();
                            refreshView();
                        } else {
                            addBubble((byte) 63, 0);
                        }
                    } else if(shopPanel.getSelection() == 4) {
                        // Option 4 has no gate and is always accepted.
                        nextMode = shopPanel.getSelection();
                        refreshView();
                    }
                } else {
                    if(focusState == 1) {

                    } else if(focusState == 2) {

                    } else if(focusState == 3) {

                    }
                }
                break;
            case 13:
                exitCode = 1;
                break;
        }
    }

  
  /*
   * Routes each command id to the screen named by exitCode, so the same id acts differently from
   * screen to screen. In state 0, direction commands move the static selection currentWeapon across
   * a fixed graph of entries 0 to 49, 12 tries to open the selected entry, and 13 opens a main menu
   * (state 1). From the menu, a confirm press reads the value under cursor in menuItems and makes it
   * the new exitCode, 2 to 7. States 2 and 3 pass every command on to other handlers. The help,
   * options, quit and score screens handle their own keys, and 13 takes each of them back to 1.
   * Static fields hold the selection, the lock table and the mode flags, and MenuScreen.textPanel is
   * reset on most screen changes.
   *
   * Receives both UI and slot callbacks, but all key handling below goes through handleKey3. An
   * exitCode with no branch there ignores every key, so each new screen value needs its own branch.
   */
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
            // forceAllowed below.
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
                    // entries 2, 20 and 21 also need forceAllowed. For example, mode 1, entry 20
                    // and forceAllowed false set nextMode to 9 and call refreshView instead of
                    // opening.
                    if (AppLoader.mode == 0) {
                        busy = true;
                        // Since 12 moves nothing, getStatus receives the entry that was selected
                        // before the press.
                        pendingItem = getStatus(currentWeapon);
                    } else if (!(currentWeapon == 2 || currentWeapon == 20 || currentWeapon == 21)) {
                        busy = true;
                        pendingItem = getStatus(currentWeapon);
                    } else if (forceAllowed) {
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
                    shopPanel.filterBy((byte) -1);
                    shopPanel.rewind();
                    exitCode = 2;
                    System.out.println("神秘商店");
                } else if (menuItems[cursor] == 3) {
                    // enterLevel(17) is called before exitCode becomes 3, so it finishes before
                    // handleShopKey receives any key.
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
            // Likewise, every command here goes to handleShopKey, and this branch changes no state
            // on its own.
            handleShopKey(commandId);
        } else if (exitCode == 4) {
            // Only 12 confirms here, not 4 or 18.
            if (commandId == 12) {
                // The confirmState check limits the submit call to the first press of each visit.
                if (confirmState == 0) {
                    confirmState = 1;
                    AppLoader.splashScreen.uploadUserData(TokenCodes.score, "", 0, 0, "", "", "");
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
            // Only 12 confirms leaving. saveGame runs before gameMenu.enterMenu(), so it
            // completes before the quit call.
            if (commandId == 12) {
                saveGame();
                gameMenu.enterMenu();
            } else if (commandId == 13) {
                // Back cancels leaving and returns to the menu.
                exitCode = 1;
            }
        }
    }
  
  /*
   * Draws and drives a centred pop-up menu: a main list of six entries plus four sub-screens, with
   * cursorRow choosing which one is shown. paint lays out a 170x200 panel, draws an animator2
   * background frame for the current screen, then its labels from buttonImages and its soft keys.
   * handleKey4 turns action codes into moves: on the main list it wraps cursorCol over 0 to 5, and
   * on confirm it calls setState, switches cursorRow, or shows another screen. Sub-screens return to
   * row 0 on action 13. The help screen keeps its own step in subState2 and menuIndex and shares
   * MenuScreen.textPanel for paged text.
   */
	protected void paint(CanvasPainter canvas) {
		int h = 200, w = 170;
		// Centres the panel: with a 240-wide screen, (240 - 170) >> 1 gives x = 35.
		int x = (GameScene.SCREEN_WIDTH - w) >> 1;
		int y = (GameScene.SCREEN_HEIGHT - h) >> 1;
		if(cursorRow == 0) {
			animator2.draw(canvas, this, 11, x, y, 0);
			
			int yy =  30;
			
			// Main items start 30 below the panel top and sit 19 apart, so item i is drawn at y +
			// 30 + 19i.
			int spaceh = 19;
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[0], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
			BitmapFont.drawString(canvas, buttonImages[1], GameScene.HALF_SCREEN_WIDTH, y + yy + spaceh, 17);
			BitmapFont.drawString(canvas, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, y + yy + 2 * spaceh, 17);
			
			canvas.setColor(0xFF0000);
			// The fourth list position uses label 13, not 3, so label slots and cursorCol values
			// differ from position 3 on.
			BitmapFont.drawString(canvas, buttonImages[13], GameScene.HALF_SCREEN_WIDTH, y + yy + 3 * spaceh, 17);
			
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[3], GameScene.HALF_SCREEN_WIDTH, y + yy + 4 * spaceh, 17);
			BitmapFont.drawString(canvas, buttonImages[4], GameScene.HALF_SCREEN_WIDTH, y + yy + 5 * spaceh, 17);
			
			// selection marker next to the current item
	        game.spriteBanks.getEntry(iconSetId).drawFrame(canvas, 28, x + 28, y + yy - 2 + cursorCol * spaceh, 0);
	        
			GameScreen.drawSoftKeys(canvas, (byte) 0, (byte) 1, x, y, w, h);
		} else if(cursorRow == 1) {
			animator2.draw(canvas, this, 12, x, y, 0);
			
	        int yy = 6;
	        
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[1], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
			BitmapFont.drawString(canvas, buttonImages[8], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 17);
			
			GameScreen.drawSoftKeys(canvas, (byte) 0, (byte) 1, x, y, w, h);
		} else if(cursorRow == 2) {
			if(subState2 == 0) {
				animator2.draw(canvas, this, 25, x, y, 0);
				
		        int yy = 6;
		        
				canvas.setColor(0xffffff);
				BitmapFont.drawString(canvas, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
				BitmapFont.drawString(canvas, buttonImages[5], GameScene.HALF_SCREEN_WIDTH + 5, y + yy + 39, 17);
				BitmapFont.drawString(canvas, buttonImages[6], GameScene.HALF_SCREEN_WIDTH + 5, y + yy + 39 + 23, 17);
				BitmapFont.drawString(canvas, buttonImages[7], GameScene.HALF_SCREEN_WIDTH + 5, y + yy + 39 + 2 * 23, 17);
				
		        // The help marker lands at y + 44 + 23 * menuIndex, one pixel above each topic
		        // line at y + 45 + 23i.
		        game.spriteBanks.getEntry(iconSetId).drawFrame(canvas, 28, x + 38, y + yy + 38 + menuIndex * 23, 0);
		        
				GameScreen.drawSoftKeys(canvas, (byte) 0, (byte) 1, x, y, w, h);
			} else {
				animator2.draw(canvas, this, 12, x, y, 0);
		        int yy = 6;
				canvas.setColor(0xffffff);
				BitmapFont.drawString(canvas, buttonImages[2], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
				MenuScreen.textPanel.draw(canvas, x + 9, y + 25);
				canvas.setColor(0xffffff);
				// page counter, only when the text spans several pages
				if(MenuScreen.textPanel.getPageCount() > 1) {
					canvas.drawString(MenuScreen.textPanel.getPageIndex() + " / " + MenuScreen.textPanel.getPageCount(), GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 62, 33);
				}
	        
				// While topic text is shown, the left soft key is -1 instead of 0.
				GameScreen.drawSoftKeys(canvas, (byte) -1, (byte) 1, x, y, w, h);
			}
		} else if(cursorRow == 3) {
			animator2.draw(canvas, this, 12, x, y, 0);
			
	        int yy = 6;
	        
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[3], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
			// linkOpen is flipped in handleKey4, so this label always matches the current toggle.
			if(MenuScreen.linkOpen) {
				BitmapFont.drawString(canvas, buttonImages[11], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
			} else {
				BitmapFont.drawString(canvas, buttonImages[12], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
			}
			
			GameScreen.drawSoftKeys(canvas, (byte) 6, (byte) 1, x, y, w, h);
		} else if(cursorRow == 4) {
			animator2.draw(canvas, this, 12, x, y, 0);
			
	        int yy = 6;
	        
			canvas.setColor(0xffffff);
			BitmapFont.drawString(canvas, buttonImages[4], GameScene.HALF_SCREEN_WIDTH, y + yy, 17);
			BitmapFont.drawString(canvas, buttonImages[10], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
			
			GameScreen.drawSoftKeys(canvas, (byte) 0, (byte) 1, x, y, w, h);
		}
	}
    
	
	/**
	 * Actions 0 and 14 step the selection back, 1 and 15 step it forward, 12, 4 and 18 confirm,
	 * and 13 goes back one level.
	 */
	protected void handleKey4(int action) {
		if(cursorRow == 0) {
			switch (action) {
				case 0:
				case 14:
					// Decrement then wrap: from 0 the byte becomes -1, which is below 0, so it
					// resets to 5.
					cursorCol = --cursorCol < 0 ? (byte)5 : cursorCol;
				break;
				case 1:
				case 15:
					cursorCol = ++cursorCol > 5 ? (byte)0 : cursorCol;
				break;
				case 12:
				case 4:
				case 18:
					if(cursorCol == 0) {
						setState((byte) 0);
					} else if(cursorCol == 1) {
						cursorRow = 1;
					} else if(cursorCol == 2) {
						cursorRow = 2;
					} else if(cursorCol == 3) {
						// Slot 3 leaves cursorRow unchanged and shows a different screen instead.
						AppLoader.splashScreen.handleAction(ForumSession.ACTION_REFRESH_USER);
					} else if(cursorCol == 4) {
						cursorRow = 3;
					} else if(cursorCol == 5) {
						cursorRow = 4;
					}
				break;
				case 13:
					setState((byte) 0);
				break;
			}
		} else if (cursorRow == 1) {
			switch (action) {
				case 12:
				case 4:
				case 18:
					// Confirming here only sets the static flags; the screen stays on row 1.
					busy = true;
					bonusUsed = true;
				break;
				case 13:
					cursorRow = 0;
				break;
			}
		} else if(cursorRow == 2) {
			switch (action) {
				case 13:
					if(subState2 == 0) {
						cursorRow = 0;
					} else {
						subState2 = 0;
					}
				break;
				// Only action 12 opens a topic in this row; 4 and 18 do nothing here. The panel is
				// reset before the text and size are set, and layout runs last so it sees both.
				case 12:
					if(subState2 == 0) {
						subState2 = 1;
						MenuScreen.textPanel.reset();
						MenuScreen.textPanel.setPaging(false);
						if(menuIndex == 0) {
							MenuScreen.textPanel.setCodes(helpAjText[0]);
						} else if(menuIndex == 1) {
							MenuScreen.textPanel.setCodes(helpGzText[0]);
						} else if(menuIndex == 2) {
							MenuScreen.textPanel.setCodes(helpWqText[0]);
						}
						MenuScreen.textPanel.setSize(150, 150);
						MenuScreen.textPanel.layout();
					}
				break;
				case 0:
				case 14:
					if(subState2 == 0) {
						menuIndex = --menuIndex < 0 ? (byte)2 : menuIndex;
					} else if(MenuScreen.textPanel.isScrolledDown()) {
						MenuScreen.textPanel.scrollUp();
					}
				break;
				case 1:
				case 15:
					if(subState2 == 0) {
						menuIndex = ++menuIndex > 2 ? (byte)0 : menuIndex;
					} else if(MenuScreen.textPanel.canScroll()) {
						MenuScreen.textPanel.scrollDown();
					}
				break;
			}
		} else if(cursorRow == 3) {
			switch (action) {
				case 12:
				case 4:
				case 18:
					// Toggling starts or stops sound to match the new value.
					MenuScreen.linkOpen = !MenuScreen.linkOpen;
					if(MenuScreen.linkOpen) {
						MenuScreen.startSound();
					} else {
						MenuScreen.stopSound();
					}
				break;
				case 13:
					cursorRow = 0;
				break;
			}
		} else if(cursorRow == 4) {
			switch (action) {
				case 12:
				case 4:
				case 18:
					// Confirm is passed on to gameMenu.enterMenu, and cursorRow stays at 4.
					gameMenu.enterMenu();
				break;
				case 13:
					cursorRow = 0;
				break;
			}
		}
	}
    
  
  /*
   * Draws a centered in-game menu window whose content depends on menuPage: a stat sheet, a view of
   * two equipment slots, an inventory grid with slot popups, a seven-row progress list, and text,
   * bank and shop panels. Numbers come from the current player's stat buffer, fetched from the
   * shared TileMap by WeaponController.playerId, and equipped item types come from the shared
   * WeaponController. Within each page, subState3 picks a sub-view such as a scrolling description,
   * a cursor row or a popup, while mode, slotIndex and scrollOffset2 place rows, cursors and scrolled text. Each
   * call advances animFrame, which makes cursors blink, so drawMenu runs once per frame.
   *
   * Renders through static scene, screen, stats and player objects shared by every instance, and
   * passes itself to animator2.draw for each background or popup frame.
   */
  protected void drawMenu(CanvasPainter g) {
    int width = 170, height = 200;
    // Centers the 170x200 window; for example, a screen width of 240 gives i = (240-170)>>1 = 35.
    short i = (short) ((GameScene.SCREEN_WIDTH - width) >> 1), j = (short) ((GameScene.SCREEN_HEIGHT - height) >> 1);
    int w3=133;
    int h3=156;
    // Same centering for the smaller 133x156 popup used by the equipment page's list.
    short x4 = (short) ((GameScene.SCREEN_WIDTH - w3) >> 1), y4 = (short) ((GameScene.SCREEN_HEIGHT - h3) >> 1);
    animator2.draw(g, this, 2+menuPage, i, j, 0);
    // The old value is compared before the increment is kept, so 50 becomes 51 and 51 resets to 0,
    // giving values 0..51.
    animFrame = (animFrame++) > 50 ? 0 : animFrame;
    if (menuPage ==0) {
      int dw=7;
      int dh=9;
      int mw=17;
      int p=76;
      int q=80;
      int r=84;
      int s=157;
      int t=43;
      // Stat rows start at j+43 and are mw=17 px apart; pairs [8]/[9] and [11]/[12] sit on either
      // side of separator frame 10 at i+80.
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[8],fontImage,0,dw,dh,i+p,j+t,24);
      g.drawFrame(fontImage, 10, i+q, j+t+mw*0+1,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[9],fontImage,0,dw,dh,i+r,j+t,20);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[10],fontImage,0,dw,dh,i+q,j+t+mw*1,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[11],fontImage,0,dw,dh,i+p,j+t+mw*2,24);
      g.drawFrame(fontImage, 10, i+q, j+t+mw*2+1,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[12],fontImage,0,dw,dh,i+r,j+t+mw*2,20);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[16],fontImage,0,dw,dh,i+q,j+t+mw*3,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[13],fontImage,0,dw,dh,i+q,j+t+mw*4,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[14],fontImage,0,dw,dh,i+q,j+t+mw*5,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[15],fontImage,0,dw,dh,i+q,j+t+mw*6,17);

      // Right column at i+157 lists buffer entries 1 to 7, one per row, with the same 17 px
      // spacing.
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[1],fontImage,0,dw,dh,i+s,j+t,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[2],fontImage,0,dw,dh,i+s,j+t+mw*1,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[3],fontImage,0,dw,dh,i+s,j+t+mw*2,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[4],fontImage,0,dw,dh,i+s,j+t+mw*3,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[5],fontImage,0,dw,dh,i+s,j+t+mw*4,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[6],fontImage,0,dw,dh,i+s,j+t+mw*5,17);
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[7],fontImage,0,dw,dh,i+s,j+t+mw*6,17);
      g.setColor(0xb0dca8);
      BitmapFont.drawString(g,attributeText[15],i+40,j+184,0);
      // Bottom line uses the small 4x5 glyph set at frame 11; entry 19 goes left of the separator
      // and a derived value goes right of it.
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[19],fontImage,11,4,5,i+100-4,j+189,24);
      g.drawFrame(fontImage, 10, i+100,j+189-2,17);
      // The right value is 5n*n+5n+10 for n = buffer entry 0; for example n = 2 gives 20+10+10 =
      // 40.
      g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[0]*5*playerStats.getBuffer(WeaponController.playerId)[0]+5*playerStats.getBuffer(WeaponController.playerId)[0]+10,fontImage,11,4,5,i+100+4,j+189,20);

      // With no row selected the page's own description scrolls; otherwise row subState3 shows
      // attributeText[6+subState3] and a cursor.
      if(subState3 == 0) {
        // Clipping to a 144x20 strip hides the parts of the shifted text that fall outside the
        // description area.
        g.setClip(i + 10, j + 165, 144, 20);
        g.setColor(0xffffff);
        BitmapFont.drawString(g, attributeText[menuPage], i + 10-scrollOffset2, j + 165, 0);
        // The clip is restored before anything else is drawn, or later sprites and the frame would
        // be cut to the strip.
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        updateScroll(30, 150, attributeText[menuPage]);
      }else {
        g.setClip(i + 10, j + 165, 144, 20);
        g.setColor(0xffffff);
        BitmapFont.drawString(g, attributeText[6+subState3], i + 10-scrollOffset2, j + 165, 0);
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        // The cursor sits on row subState3-1, 17 px per row; for example subState3 3 puts it at
        // j+43+3+34.
        game.spriteBanks.getEntry(iconFrame).drawFrame(g,6+(animFrame & 2), i+3,j+t+3+(subState3-1)*mw, 0);
        updateScroll(30, 144, attributeText[6+subState3]);
      }
      // Frame is drawn last so its border overlaps everything painted inside the window.
      GameScreen.drawSoftKeys(g, (byte) -1, (byte) 1, i, j, width, height);
    } else if (menuPage ==1) {
      int p=3;
      int q=6;
      int bar3w = 166;
      int iy=40;
      int iy2=70;
      int ix=5;
      int ix2=51;
      int ix3=62;
      int ix4=110;
      int ix5=60;
      int ix6=159;
      // Equipment panel background comes first; the slot rows below are painted over it.
      cursorMenu.visit(g, i, j, (byte) 0, (byte) 0, (short) 0, (short) 0);

      // stat rows of two equipment slots; type 12 shows placeholders, types 10 and 11 repeat one stat
      if(mode == 0 || mode == 1) {
        // Each slot owns eight buffer entries starting at 20+type*8; for example type 3 reads
        // entries 44 to 51.
        if (player.equipped[1] != -1) {
          game.spriteBanks.getEntry(avatarSlot).drawFrame(g, player.equipped[1], i + ix,
              j+iy, 0);
          // Type 12 has no numbers, so frame 21 is drawn in the three spots that other types fill
          // with values.
          if(player.equipped[1]==12)
          {
            g.drawFrame(fontImage, 21, i + ix3,j+iy,17);
            g.drawFrame(fontImage, 21, i + ix5,j+iy+q+p,17);
            g.drawFrame(fontImage, 21, i + ix4,j+iy+20,17);
          } else if(player.equipped[1]==10||player.equipped[1]==11) {
            // Types 10 and 11 show their entry at offset 4 in all three spots.
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 4],fontImage,11,4,5,i + ix3,j+iy,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 4],fontImage,11,4,5,i + ix2,j+iy+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 4],fontImage,11,4,5,i + ix4,j+iy+20,17);
          }else{
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 2],fontImage,11,4,5,i + ix3,j+iy,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 4],fontImage,11,4,5,i + ix2,j+iy+q+p,20);
            // Offset 3 gets a bonus of value>>shift, with the shift taken from entry 124; a shift
            // of 0 means no bonus rather than doubling. Example: value 40 and shift 2 draw 40+10 =
            // 50.
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 3]+(playerStats.getBuffer(WeaponController.playerId)[124]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 3]>>playerStats.getBuffer(WeaponController.playerId)[124]),fontImage,11,4,5,i + ix4,j+iy+20,17);
          }
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 0],fontImage,11,4,5,i + ix4,j+iy+4,17);
          // Offsets 1 and 5 get the same kind of bonus, with shifts from entries 126 and 125.
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 1]+(playerStats.getBuffer(WeaponController.playerId)[126]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 1]>>playerStats.getBuffer(WeaponController.playerId)[126]),fontImage,11,4,5,i + ix6,j+iy+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 5]+(playerStats.getBuffer(WeaponController.playerId)[125]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[1]*8 + 5]>>playerStats.getBuffer(WeaponController.playerId)[125]),fontImage,11,4,5,i + ix6,j+iy+20,17);
        }
        // Second row repeats the layout 30 px lower, at iy2=70.
        if (player.equipped[2] != -1) {
          game.spriteBanks.getEntry(avatarSlot).drawFrame(g, player.equipped[2], i + ix,
              j+iy2, 0);
          if(player.equipped[2]==12)
          {
            g.drawFrame(fontImage, 21, i + ix3,j+iy2,17);
            g.drawFrame(fontImage, 21, i + ix5,j+iy2+q+p,17);
            g.drawFrame(fontImage, 21, i + ix4,j+iy2+20,17);
          }else if(player.equipped[2]==10||player.equipped[2]==11) {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix3,j+iy2,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix2,j+iy2+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix4,j+iy2+20,17);
          }else {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 2],fontImage,11,4,5,i + ix3,j+iy2,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix2,j+iy2+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 3]+(playerStats.getBuffer(WeaponController.playerId)[124]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 3]>>playerStats.getBuffer(WeaponController.playerId)[124]),fontImage,11,4,5,i + ix4,j+iy2+20,17);
          }
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 0],fontImage,11,4,5,i + ix4,j+iy2+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 1]+(playerStats.getBuffer(WeaponController.playerId)[126]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 1]>>playerStats.getBuffer(WeaponController.playerId)[126]),fontImage,11,4,5,i + ix6,j+iy2+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 5]+(playerStats.getBuffer(WeaponController.playerId)[125]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 5]>>playerStats.getBuffer(WeaponController.playerId)[125]),fontImage,11,4,5,i + ix6,j+iy2+20,17);
        }
      }else{
        // Other modes shift the view down one slot: slot 2 moves to the top row and slot 3 fills
        // the bottom row.
        if (player.equipped[2] != -1) {
          game.spriteBanks.getEntry(avatarSlot).drawFrame(g, player.equipped[2], i + ix,
              j+iy, 0);
          if(player.equipped[2]==12)
          {
            g.drawFrame(fontImage, 21, i + ix3,j+iy,17);
            g.drawFrame(fontImage, 21, i + ix5,j+iy+q+p,17);
            g.drawFrame(fontImage, 21, i + ix4,j+iy+20,17);
          }else if(player.equipped[2]==10||player.equipped[2]==11) {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix3,j+iy,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix2,j+iy+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix4,j+iy+20,17);
          }else {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 2],fontImage,11,4,5,i + ix3,j+iy,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 4],fontImage,11,4,5,i + ix2,j+iy+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 3]+(playerStats.getBuffer(WeaponController.playerId)[124]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 3]>>playerStats.getBuffer(WeaponController.playerId)[124]),fontImage,11,4,5,i + ix4,j+iy+20,17);
          }
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 0],fontImage,11,4,5,i + ix4,j+iy+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 1]+(playerStats.getBuffer(WeaponController.playerId)[126]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 1]>>playerStats.getBuffer(WeaponController.playerId)[126]),fontImage,11,4,5,i + ix6,j+iy+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 5]+(playerStats.getBuffer(WeaponController.playerId)[125]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[2]*8 + 5]>>playerStats.getBuffer(WeaponController.playerId)[125]),fontImage,11,4,5,i + ix6,j+iy+20,17);
        }
        if (player.equipped[3] != -1) {
          game.spriteBanks.getEntry(avatarSlot).drawFrame(g, player.equipped[3], i + ix,
              j+iy2, 0);
          if(player.equipped[3]==12)
          {
            g.drawFrame(fontImage, 21, i + ix3,j+iy2,17);
            g.drawFrame(fontImage, 21, i + ix5,j+iy2+q+p,17);
            g.drawFrame(fontImage, 21, i + ix4,j+iy2+20,17);
          }else if(player.equipped[3]==10||player.equipped[3]==11) {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 4],fontImage,11,4,5,i + ix3,j+iy2,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 4],fontImage,11,4,5,i + ix2,j+iy2+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 4],fontImage,11,4,5,i + ix4,j+iy2+20,17);
          }else {
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 2],fontImage,11,4,5,i + ix3,j+iy2,17);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 4],fontImage,11,4,5,i + ix2,j+iy2+q+p,20);
            g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 3]+(playerStats.getBuffer(WeaponController.playerId)[124]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 3]>>playerStats.getBuffer(WeaponController.playerId)[124]),fontImage,11,4,5,i + ix4,j+iy2+20,17);
          }
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 0],fontImage,11,4,5,i + ix4,j+iy2+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 1]+(playerStats.getBuffer(WeaponController.playerId)[126]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 1]>>playerStats.getBuffer(WeaponController.playerId)[126]),fontImage,11,4,5,i + ix6,j+iy2+4,17);
          g.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 5]+(playerStats.getBuffer(WeaponController.playerId)[125]==0 ?0:playerStats.getBuffer(WeaponController.playerId)[20+player.equipped[3]*8 + 5]>>playerStats.getBuffer(WeaponController.playerId)[125]),fontImage,11,4,5,i + ix6,j+iy2+20,17);
        }
      }
      if(playerStats.getBuffer(WeaponController.playerId)[151]!=4)
        bubbleBar.drawPixels(g,i+2,j+69,bar3w,31);
      // Below the slots, subState3 0 scrolls the page text, 1 shows fixed text 14, 2 opens a list
      // popup and 3 shows a row cursor.
      if(subState3 == 0) {
        g.setClip(i + 10, j + 165, 144, 20);
        g.setColor(0xffffff);
        BitmapFont.drawString(g, attributeText[menuPage], i + 10-scrollOffset2, j + 165, 0);
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        updateScroll(30, 144, attributeText[menuPage]);
      }else if(subState3 == 1) {
        g.setColor(0xffffff);
        BitmapFont.drawString(g, attributeText[14], i + 10, j + 165, 0);
      }else if(subState3 == 2) {
        // The popup is centered with x4,y4 and lists bitmaps[13] to [18] at 20 px per row.
        animator2.draw(g, this, 19, x4, y4, 0);
        g.setColor(0xffffff);
        int dh=20;
        for (int k = 0; k < 6; k++) {
          BitmapFont.drawString(g, bitmaps[k+13], x4+8, y4+13+k*dh, 0);
        }
        // The highlight follows cursorMenu's selected index, so the panel and popup share one
        // selection.
        drawGlyph(g,cursorMenu.getSelectedIndex(),x4,y4,dh);
        // The alternate frame style 9 is used only for an unlocked entry other than index 0; every
        // other case gets style -1.
        if(player.owned[cursorMenu.getSelectedIndex()]) {
          if (cursorMenu.getSelectedIndex() == 0)
            GameScreen.drawSoftKeys(g, (byte) -1, (byte) 1, x4, y4, w3, h3);
          else
            GameScreen.drawSoftKeys(g, (byte) 9, (byte) 1, x4, y4, w3, h3);
        }else
          GameScreen.drawSoftKeys(g, (byte) -1, (byte) 1, x4, y4, w3, h3);
      }else if(subState3 == 3) {
        // For modes 0 and 1 the cursor lands on row mode at 31 px per row; other modes always
        // point at the second row, j+79.
        if(mode == 0 || mode == 1)
          game.spriteBanks.getEntry(iconFrame).drawFrame(g, 6+(animFrame & 2), i+1,j+48+mode*31, 0);
        else
          game.spriteBanks.getEntry(iconFrame).drawFrame(g, 6+(animFrame & 2), i+1,j+48+31, 0);
      }
      if(subState3 >= 1);
      // The outer frame is drawn for every sub-view and last, so it covers the slot rows and
      // popups.
      GameScreen.drawSoftKeys(g, (byte) 0, (byte) 1, i, j, width, height);
    } else if(menuPage ==2){
      // The inventory grid fills the window; the stamp figure is then drawn 35 px right of its
      // label, using as many digits as digitCount returns.
      inventory.visit(g, i, j, (byte) 0, (byte) 0, (short)0, (short)0);
      g.setColor(0xb0dca8);
      BitmapFont.drawString(g,attributeText[16],i+40,j+184,0);
      BitmapFont.drawNumber(g,inventory.stamp,i+40+35,j+184,digitCount(inventory.stamp),false);
      // For this page, 0 shows paged text, 1 adds nothing, 2 and 4 open slot popups, and 3 opens a
      // three-line choice box.
      if (subState3 == 0) {
        g.setColor(0xffffff);
        MenuScreen.textPanel.drawClipped(g, i+ 10, j+128, - 1, 30, true);

      } else if(subState3 == 1){

      } else if(subState3 == 2){
        animator2.draw(g, this, 13, i+26, j+75, 0);
        // The cursor steps 28 px per slotIndex while the item cells are 29 px apart, starting at i+40
        // for slot 2.
        game.spriteBanks.getEntry(iconFrame).drawFrame(g, 9+(animFrame & 2), i+26+15+slotIndex*28, j+75+3, 0);
        // Slots 2 to 5 are drawn left to right, and an empty slot (-1) leaves its cell blank.
        if(inventory.getSlot((byte) 2) != -1)
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 2)),i+26+43-29, j+75+8+9, 3);
        if(inventory.getSlot((byte) 3) != -1)
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 3)),i+26+43, j+75+8+9, 3);
        if(inventory.getSlot((byte) 4) != -1)
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 4)),i+26+43+29, j+75+8+9, 3);
        if(inventory.getSlot((byte) 5) != -1)
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 5)),i+26+43+58, j+75+8+9, 3);
        GameScreen.drawSoftKeys(g, (byte) 9, (byte) 1, i+26, j+75,117,53);
      }else if(subState3 == 3){
        // Small box centered on the screen with three labels 15 px apart; slotIndex moves the cursor
        // from row to row.
        g.setColor(0x0f151b);
        g.fillRect(GameScene.HALF_SCREEN_WIDTH-15, GameScene.HALF_SCREEN_HEIGHT-25,31,51);
        g.setColor(0x617158);
        g.drawRect(GameScene.HALF_SCREEN_WIDTH-14, GameScene.HALF_SCREEN_HEIGHT-24,28,48);
        g.setColor(0xffffff);
        BitmapFont.drawString(g,GameScreen.tables[10],GameScene.HALF_SCREEN_WIDTH,GameScene.HALF_SCREEN_HEIGHT-20,17);
        BitmapFont.drawString(g,GameScreen.tables[11],GameScene.HALF_SCREEN_WIDTH,GameScene.HALF_SCREEN_HEIGHT-20+15,17);
        BitmapFont.drawString(g,GameScreen.tables[8],GameScene.HALF_SCREEN_WIDTH,GameScene.HALF_SCREEN_HEIGHT-20+15+15,17);
        game.spriteBanks.getEntry(iconFrame).drawFrame(g, 6+(animFrame & 2), GameScene.HALF_SCREEN_WIDTH-18, GameScene.HALF_SCREEN_HEIGHT-15+slotIndex*15, 0);
      }else if(subState3 == 4){
        // Second popup shows slots 0 and 1 side by side, each with its item count drawn under the
        // icon.
        animator2.draw(g, this, 20, i+26, j+75, 0);
        game.spriteBanks.getEntry(iconFrame).drawFrame(g, 9+(animFrame & 2), i+26+43+slotIndex*29, j+75+3, 0);
        if(inventory.getSlot((byte) 0) != -1) {
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 0)),i+26+43, j+75+8+9, 3);
          g.drawNumber(inventory.getSlotCount((byte) 0),fontImage,11,4,5,i+26+43+10,j+75+8+18,40);
        }
        if(inventory.getSlot((byte) 1) != -1) {
          g.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) 1)), i + 26 + 43 + 29, j + 75 + 8 + 9, 3);
          g.drawNumber(inventory.getSlotCount((byte) 1),fontImage,11,4,5,i+26+43+39,j+75+8+18,40);
        }
        GameScreen.drawSoftKeys(g, (byte) 11, (byte) 1, i+26,j+75,117,53);}
      // Outer frame drawn last over the grid and any popup.
      GameScreen.drawSoftKeys(g, (byte) 0, (byte) 1, i, j, width, height);
    } else if (menuPage ==3) {
      g.setColor(0xffffff);
      // The clip is set for the description line and reset in both branches below, so the row list
      // is drawn unclipped.
      g.setClip(i + 10, j + 165, 144, 20);
      int dh=16;
      int ix=6;
      int iy=42;
      int ix2=125;
      int tab1=26;
      int tab2=50;
      if (subState3 == 0) {
        BitmapFont.drawString(g, attributeText[menuPage], i + 10-scrollOffset2, j + 165, 0);
        updateScroll(30, 150, attributeText[menuPage]);
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
      }else{
        // Description for sub-view s is frames[8+s], and the cursor points at row s-1, 16 px per
        // row.
        BitmapFont.drawString(g, frames[8+subState3], i + 10-scrollOffset2, j + 165, 0);
        updateScroll(30, 144, frames[8+subState3]);
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        // Sub-view 8 selects an entry below the seven visible rows, so the list shifts down by one
        // and the cursor stays on the last row.
        if(subState3!=8)
          game.spriteBanks.getEntry(iconFrame).drawFrame(g, 6+(animFrame & 2), i, j+iy+ix+(subState3-1)*dh, 0);
        else
          game.spriteBanks.getEntry(iconFrame).drawFrame(g, 6+(animFrame & 2), i, j+iy+ix+6*dh, 0);
      }
      if(subState3 != 8) {
        for (int k = 0; k < 7; k++) {
          // Entry 133 counts the rows marked done: row k gets marker frames[17] when k < that
          // count, otherwise frames[18]. For example, a count of 3 marks rows 0, 1 and 2.
          if (playerStats.getBuffer(WeaponController.playerId)[133] - 1 >= k) {
            g.setColor(0x2ac644);
            BitmapFont.drawString(g, frames[17], i + ix2, j + iy + k * dh, 0);
          } else {
            g.setColor(0x777977);
            BitmapFont.drawString(g, frames[18], i + ix2, j + iy + k * dh, 0);
          }
          BitmapFont.drawString(g, frames[0], i + ix, j + iy + k * dh, 0);
          BitmapFont.drawNumber(g, k+1, i + ix+tab1, j + iy + k * dh, 1, false);
          BitmapFont.drawString(g, frames[k+1], i + tab2, j + iy + k * dh, 0);
        }
      }else {
        // Shifted list: rows show entries 2 to 8 with names frames[2] to frames[8] but are laid
        // out from the top row.
        for (int k = 1; k < 8; k++) {
            if (playerStats.getBuffer(WeaponController.playerId)[133] - 1 >= k) {
                g.setColor(0x2ac644);
                BitmapFont.drawString(g, frames[17], i + ix2, j + iy + (k-1)*dh, 0);
            } else {
                g.setColor(0x777977);
                BitmapFont.drawString(g, frames[18], i + ix2, j + iy + (k-1)*dh, 0);
            }
            BitmapFont.drawString(g, frames[0], i + ix, j + iy + (k-1)*dh, 0);
            BitmapFont.drawNumber(g, k+1, i + ix+tab1, j + iy + (k-1)*dh, 1, false);
            BitmapFont.drawString(g, frames[k+1], i + tab2, j + iy + (k-1)*dh, 0);
        }
      }
      GameScreen.drawSoftKeys(g, (byte) 0, (byte) 1, i, j, width, height);
    } else if(menuPage ==4){
      g.setColor(0xffffff);
      // This page is only a text panel inside the standard frame.
      MenuScreen.textPanel.draw(g, i+ 10, j+45);
      GameScreen.drawSoftKeys(g, (byte) 0, (byte) 1, i, j, width, height);
    }else if(menuPage ==5){
      g.setColor(0xffffff);
      // Paged text is shown only while subState3 is 0; the bank panel draws on top in every state.
      if(subState3 ==0) 
        MenuScreen.textPanel.drawClipped(g, i+ 10, j+150, - 1, 30, true);
      bankPanel.visit(g, i, j, (byte) 0, (byte) 0, (short)0, (short)0);
      GameScreen.drawSoftKeys(g, (byte) 0, (byte) 1, i, j, width, height);
    } else if(menuPage ==6){
      g.setColor(0xffffff);
      if(subState3 ==0)
        MenuScreen.textPanel.drawClipped(g, i+ 10, j+150, - 1, 30, true);
      // Shop page follows the same pattern as the bank page but uses shopPanel.
      shopPanel.visit(g, i, j, (byte) 0, (byte) 0, (short)0, (short)0);
      GameScreen.drawSoftKeys(g, (byte) 0, (byte) 1, i, j, width, height);
    }
  }
  
  /*
   * Runs a paged pause menu, an end-of-mission results sequence and a two-part countdown shown on
   * the HUD. Key codes come into handleKey7, which branches on menuPage and then on the nested
   * subState3 to move the cursors of cursorMenu, inventory, bankPanel or shopPanel, to assign weapon
   * slots and to open sub-dialogs; switching pages always resets subState3 to 0 and calls setupMenu.
   * The results screen is a state machine held in the static hover field: drawResult moves it from 0
   * to 1 and then to 2 or 4 frame by frame while sliding the panel in, and handleAction moves it from 2
   * to 3 to 5 and then through confirmState to dialogs or scene exits. drawHud paints lockLevel and
   * lockCount as two-digit numbers and then calls updateTimers, so the countdown only advances on
   * frames where the HUD is drawn.
   */
   // 2/16 and 3/17 switch pages, 0/14 and 1/15 move inside a page, 12/4/18 confirm, 13 backs out
   protected void handleKey7(int key) {
      if(key != 2 && key != 16) {
         if(key != 3 && key != 17) {
            if(key != 0 && key != 14) {
               if(key != 1 && key != 15) {
                  if(key != 12 && key != 4 && key != 18) {
                     // The back key unwinds one level of the current page, or leaves the menu with
                     // setState(0) when already at level 0.
                     if(key == 13) {
                        if(this.menuPage == 0) {
                           if(this.subState3 != 0) {
                              this.subState3 = 0;
                              MenuScreen.textPanel.refresh();
                           } else {
                              setState((byte)0);
                           }
                        } else if(this.menuPage == 1) {
                           // Page 1 steps back one level per press, e.g. 3 to 2 to 1 to 0, and
                           // only the next press exits.
                           if(this.subState3 > 0) {
                              --this.subState3;
                              MenuScreen.textPanel.refresh();
                           } else {
                              setState((byte)0);
                           }
                        } else if(this.menuPage == 2) {
                           // On page 2 the equip, consumable and quick-slot dialogs (2, 3, 4) all
                           // fall back to the bag list at 1, and leaving the bag rebuilds the page
                           // with setupMenu instead of a plain refresh.
                           if(this.subState3 == 0) {
                              setState((byte)0);
                           } else if(this.subState3 == 1) {
                              this.subState3 = 0;
                              setupMenu();
                           } else if(this.subState3 == 2) {
                              this.subState3 = 1;
                           } else if(this.subState3 == 3) {
                              this.subState3 = 1;
                           } else if(this.subState3 == 4) {
                              this.subState3 = 1;
                           }
                        } else if(this.subState3 != 0) {
                           this.subState3 = 0;
                           MenuScreen.textPanel.refresh();
                        } else {
                           setState((byte)0);
                        }

                        // Runs after every back press: unless the cell at layerCount/mapId holds
                        // 23, the held move and fire flags are cleared, and if stat 104 is
                        // positive the cell is overwritten with the value of the weapon in the
                        // current slot.
                        if(game.frameSet.getResourceIndex(game.layerCount, game.mapId) != 23) {
                           player.holding = false;
                           player.flameOn = false;
                           if(playerStats.getBuffer(WeaponController.playerId)[104] > 0) {
                              game.frameSet.setPartType(game.layerCount, game.mapId, player.weaponIds[player.equipped[player.weaponIndex]]);
                           }

                           // trapPlaced is consumed here, so removeMarkers runs at most once
                           // per placed trap.
                           if(player.trapPlaced) {
                              player.removeMarkers();
                              player.trapPlaced = false;
                           }
                        }
                     } else if(key == 5 && this.menuPage == 1) {
                     }
                  } else if(this.menuPage == 1) {
                     // Page 1 confirm walks a chain: 0 enters the weapon list, 1 needs an owned
                     // weapon under the cursor to reach 2, 2 also rejects id 0 before reaching 3,
                     // and 3 stores the pick. For example, mode 1 with id 5 selected sets
                     // slotWeapons[2] to 5 and returns to 1.
                     if(this.subState3 == 0) {
                        this.subState3 = 1;
                        this.resetCounters();
                     } else if(this.subState3 == 1) {
                        if(player.ownedWeapons[this.cursorMenu.currentValue()]) {
                           this.subState3 = 2;
                        }
                     } else if(this.subState3 == 2) {
                        if(player.ownedWeapons[this.cursorMenu.currentValue()] && this.cursorMenu.currentValue() != 0) {
                           this.subState3 = 3;
                        }
                     } else if(this.subState3 == 3) {
                        player.slotWeapons[this.mode + 1] = (byte)this.cursorMenu.currentValue();
                        this.subState3 = 1;
                     }
                  } else if(this.menuPage == 2) {
                     // Page 2 confirm at level 0 opens the bag with its cursor back at the start.
                     if(this.subState3 == 0) {
                        this.subState3 = 1;
                        inventory.rewind();
                        MenuScreen.textPanel.refresh();
                        this.resetCounters();
                     } else if(this.subState3 == 1) {
                        System.out.println(new StringBuffer().append("mBag.se_getSelectCellId()=====").append(inventory.currentValue()).toString());
                        // An empty cell (id 0) does nothing; ids 13 to 32 open the equip dialog
                        // (2) and all other ids open the consumable dialog (3), each starting at
                        // option 0.
                        if(inventory.currentValue() != 0) {
                           if(inventory.currentValue() >= 13 && inventory.currentValue() <= 32) {
                              System.out.println("此物品是装备   弹出装备的界面");
                              this.subState3 = 2;
                              this.slotIndex = 0;
                           } else {
                              System.out.println("此物品是消耗品，弹出设置快捷键的界面");
                              this.subState3 = 3;
                              this.slotIndex = 0;
                           }
                        }
                     } else if(this.subState3 == 2) {
                        // The equip option is shifted by 2 before it reaches updateSlots, so
                        // options 0..3 become 2..5; the dialog stays open at sub-state 2.
                        updateSlots((byte)(this.slotIndex + 2));
                        this.addTextLine((byte)4, (byte)1, 0);
                     } else if(this.subState3 == 3) {
                        // Consumable dialog: option 0 uses the item and spends one unit only when
                        // addToStats accepts it, then returns to the bag; option 1 opens the
                        // quick-slot picker; option 2 goes back without change.
                        if(this.slotIndex == 0) {
                           if(this.addToStats(inventory.currentValue())) {
                              inventory.consumeUnits((short)1);
                              MenuScreen.textPanel.refresh();
                           }

                           this.subState3 = 1;
                        } else if(this.slotIndex == 1) {
                           this.subState3 = 4;
                           this.slotIndex = 0;
                        } else if(this.slotIndex == 2) {
                           this.subState3 = 1;
                           this.slotIndex = 0;
                        }
                     } else if(this.subState3 == 4) {
                        // Fills quick slot 0 or 1 with the selected item; the picker stays at
                        // sub-state 4.
                        inventory.fillSlot(this.slotIndex);
                        System.out.println("设置快捷键啊啊。。。");
                        this.addTextLine((byte)3, (byte)1, 0);
                     }
                  } else if(this.menuPage != 3 && this.menuPage == 6 && this.subState3 != 0) {
                     if(shopPanel.getSelectedIndex() == 0) {
                        // Entry 0 is refused once inventory.stamp reaches 200000.
                        if(inventory.stamp < 200000) {
                           nextMode = shopPanel.getSelectedIndex();
                           refreshView();
                        } else {
                           this.addBubble((byte)60, 0);
                           System.out.println("金钱满了");
                        }
                     } else if(shopPanel.getSelectedIndex() == 1) {
                        // Entry 1 is refused when stat 150 equals 4.
                        if(playerStats.getBuffer(WeaponController.playerId)[150] != 4) {
                           nextMode = shopPanel.getSelectedIndex();
                           refreshView();
                        } else {
                           this.addBubble((byte)61, 0);
                           System.out.println("经验双倍已开启");
                        }
                     } else if(shopPanel.getSelectedIndex() == 2) {
                        // Entry 2 is refused only when weapon 12 is owned and hasKey is set;
                        // either one alone still lets the purchase through.
                        if(player.ownedWeapons[12] && hasKey) {
                           this.addBubble((byte)62, 0);
                           System.out.println("神枪OZ已开启");
                        } else {
                           nextMode = shopPanel.getSelectedIndex();
                           refreshView();
                        }
                     } else if(shopPanel.getSelectedIndex() == 3) {
                        // Entry 3 is refused once stat 138 reaches 100, and entry 4 has no cap.
                        if(playerStats.getBuffer(WeaponController.playerId)[138] < 100) {
                           nextMode = shopPanel.getSelectedIndex();
                           refreshView();
                        } else {
                           this.addBubble((byte)63, 0);
                           System.out.println("数量已满");
                        }
                     } else if(shopPanel.getSelectedIndex() == 4) {
                        nextMode = shopPanel.getSelectedIndex();
                        refreshView();
                        System.out.println("买药");
                        System.out.println("买子弹");
                     }
                  }
               } else if(this.menuPage == 0) {
                  // Page 0 rows cycle from 1 to 7: the increment happens first and anything past 7
                  // wraps to 1, so 0 goes to 1 and 7 goes to 1.
                  this.subState3 = (byte)(++this.subState3 > 7?1:this.subState3);
                  this.resetCounters();
               } else if(this.menuPage == 1) {
                  // Down on page 1 enters the list at the top from level 0 and moves the cursor at
                  // level 1.
                  if(this.subState3 == 0) {
                     this.cursorMenu.rewind();
                     this.subState3 = 1;
                     this.resetCounters();
                  } else if(this.subState3 == 1) {
                     this.cursorMenu.advanceAll();
                  } else if(this.subState3 == 3) {
                     // In slot choice, moving to the next slot needs stat 151 to equal 4 and the
                     // slot now pointed at (slotWeapons[mode + 1]) to hold a weapon rather than
                     // -1; mode stops at 2.
                     if(this.mode < 1) {
                        if(playerStats.getBuffer(WeaponController.playerId)[151] == 4 && player.slotWeapons[this.mode + 1] != -1) {
                           ++this.mode;
                        }
                     } else if(this.mode == 1 && playerStats.getBuffer(WeaponController.playerId)[151] == 4 && player.slotWeapons[this.mode + 1] != -1) {
                        ++this.mode;
                     }
                  }
               } else if(this.menuPage == 2) {
                  if(this.subState3 == 0) {
                     this.subState3 = 1;
                     inventory.rewind();
                     MenuScreen.textPanel.refresh();
                     this.resetCounters();
                  } else if(this.subState3 == 1) {
                     inventory.advanceAll();
                     MenuScreen.textPanel.refresh();
                  } else if(this.subState3 == 3) {
                     // Consumable dialog options wrap over 0..2.
                     this.slotIndex = (byte)(++this.slotIndex > 2?0:this.slotIndex);
                  }
               } else if(this.menuPage == 3) {
                  if(this.subState3 == 0) {
                     this.subState3 = 1;
                     inventory.rewind();
                     MenuScreen.textPanel.refresh();
                     this.resetCounters();
                  } else {
                     // Page 3 rows cycle from 1 to 8 in the same pre-increment way as page 0.
                     this.subState3 = (byte)(++this.subState3 > 8?1:this.subState3);
                     this.resetCounters();
                  }
               } else if(this.menuPage == 5) {
                  if(this.subState3 == 0) {
                     this.subState3 = 1;
                     bankPanel.rewind();
                     MenuScreen.textPanel.refresh();
                     this.resetCounters();
                  } else {
                     bankPanel.advanceAll();
                     MenuScreen.textPanel.refresh();
                  }
               } else if(this.menuPage == 6) {
                  if(this.subState3 == 0) {
                     this.subState3 = 1;
                     shopPanel.rewind();
                     MenuScreen.textPanel.refresh();
                     this.resetCounters();
                  } else {
                     shopPanel.advanceAll();
                     MenuScreen.textPanel.refresh();
                  }
               }
            } else if(this.menuPage == 0) {
               // Page 0 rows wrap downward from 1 to 7; from level 0 the decrement gives -1, which
               // also lands on 7.
               this.subState3 = (byte)(--this.subState3 < 1?7:this.subState3);
               this.resetCounters();
            } else if(this.menuPage == 1) {
               // Unlike the down key, entering page 1 with up does not call resetCounters.
               if(this.subState3 == 0) {
                  this.cursorMenu.rewind();
                  this.subState3 = 1;
               } else if(this.subState3 == 1) {
                  this.cursorMenu.retreatAll();
               } else if(this.subState3 == 3 && this.mode != 0) {
                  --this.mode;
               }
            } else if(this.menuPage == 2) {
               if(this.subState3 != 0) {
                  if(this.subState3 == 1) {
                     inventory.retreatAll();
                     MenuScreen.textPanel.refresh();
                  } else if(this.subState3 == 3) {
                     this.slotIndex = (byte)(--this.slotIndex < 0?2:this.slotIndex);
                  }
               }
            } else if(this.menuPage == 3) {
               if(this.subState3 != 0) {
                  // Page 3 wraps from 1 to 8, but at level 0 the up key is ignored, so only down
                  // enters this page.
                  this.subState3 = (byte)(--this.subState3 < 1?8:this.subState3);
                  this.resetCounters();
               }
            } else if(this.menuPage == 5) {
               if(this.subState3 != 0) {
                  bankPanel.retreatAll();
                  MenuScreen.textPanel.refresh();
               }
            } else if(this.menuPage == 6 && this.subState3 != 0) {
               shopPanel.retreatAll();
               MenuScreen.textPanel.refresh();
            }
         } else if(this.menuPage == 2) {
            if(this.subState3 == 0) {
               // Past menuCount the page wraps to 0, so menuCount is the last valid page index;
               // e.g. with menuCount 6, page 6 goes to 0.
               this.menuPage = (byte)(++this.menuPage > this.menuCount?0:this.menuPage);
               this.subState3 = 0;
               this.setupMenu();
            } else if(this.subState3 == 1) {
               inventory.advanceCurrent();
               MenuScreen.textPanel.refresh();
            } else if(this.subState3 == 2) {
               this.slotIndex = (byte)(++this.slotIndex > 3?0:this.slotIndex);
            } else if(this.subState3 == 3) {
               this.slotIndex = (byte)(++this.slotIndex > 2?0:this.slotIndex);
            } else if(this.subState3 == 4) {
               this.slotIndex = (byte)(++this.slotIndex > 1?0:this.slotIndex);
            }
         } else {
            // Every other page switches pages on the right key at any level, dropping back to
            // level 0.
            this.menuPage = (byte)(++this.menuPage > this.menuCount?0:this.menuPage);
            this.subState3 = 0;
            this.setupMenu();
         }
      } else if(this.menuPage == 2) {
         if(this.subState3 == 0) {
            // Moving left from page 0 wraps to menuCount.
            this.menuPage = (byte)(--this.menuPage < 0?this.menuCount:this.menuPage);
            this.subState3 = 0;
            this.setupMenu();
         } else if(this.subState3 == 1) {
            inventory.retreatCurrent();
            MenuScreen.textPanel.refresh();
         } else if(this.subState3 == 2) {
            this.slotIndex = (byte)(--this.slotIndex < 0?3:this.slotIndex);
         } else if(this.subState3 == 3) {
            this.slotIndex = (byte)(--this.slotIndex < 0?2:this.slotIndex);
         } else if(this.subState3 == 4) {
            this.slotIndex = (byte)(--this.slotIndex < 0?1:this.slotIndex);
         }
      } else {
         this.menuPage = (byte)(--this.menuPage < 0?this.menuCount:this.menuPage);
         this.subState3 = 0;
         this.setupMenu();
      }

   }

   private void drawText(CanvasPainter painter, String text, int x, int y, int anchor) {
      painter.drawString(text, x, y, anchor);
   }

   /**
    * Results panel is 133 by 156 and centred. The x position adds slideOffset, so at 200 it starts
    * off to the right and lands centred at 0. Shift binds looser than minus, so x is (SCREEN_WIDTH
    * - 133) >> 1 plus the offset.
    */
   protected void drawResult(CanvasPainter painter) {
      int panelWidth = 133;
      int panelHeight = 156;
      short panelX = (short)((GameScene.SCREEN_WIDTH - panelWidth >> 1) + slideOffset);
      short panelY = (short)(GameScene.SCREEN_HEIGHT - panelHeight >> 1);
      int lineTop = 40;
      int lineSpacing = 20;
      int textX = 120;
      int anchor = 17;
      // Phase 5 hands all drawing to paintState and skips the phase stepping below, so the screen
      // only leaves it through handleAction.
      if(hover == 5) {
         this.paintState(painter);
      } else {
         // Stats text is placed at a fixed x of 120 rather than panelX, so it does not move with
         // the slide. The colour index wraps once it passes the last colorTable entry.
         if(hover == 2) {
            game.spriteBanks.getEntry(iconSetId).drawFrame(painter, 30, 0, 0, 0);
            painter.setColor(MenuScreen.colorTable[wordIndex = (byte)(++wordIndex > MenuScreen.colorTable.length - 1?0:wordIndex)]);
            this.drawText(painter, "任务完成", textX, panelY - 10, anchor);
            painter.setColorRgb(71, 208, 108);
            this.drawText(painter, new StringBuffer().append("杀敌：").append(killCount2).append("人").toString(), textX, panelY + lineTop - 8, anchor);
            // minutesPart is printed as minutes and missCount as seconds.
            this.drawText(painter, new StringBuffer().append("耗时：").append(minutesPart).append("分").append(missCount).append("秒").toString(), textX, panelY + lineTop + lineSpacing - 4, anchor);
            this.drawText(painter, new StringBuffer().append("受伤：").append(damageBase).append("次").toString(), textX, panelY + lineTop + lineSpacing * 2, anchor);
            // Shows the stored best for currentWeapon next to this run's bonus; handleAction updates
            // the best only when leaving this phase.
            this.drawText(painter, new StringBuffer().append("最高分：").append(bestScores[currentWeapon]).append(">").append(bonus).toString(), textX, panelY + lineTop + lineSpacing * 3 + 4, anchor);
            painter.setColorRgb(214, 221, 39);
            GameScreen.drawSoftKeys(painter, (byte)0, (byte)-1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
         } else if(hover == 3) {
            game.spriteBanks.getEntry(iconSetId).drawFrame(painter, 30, 0, 0, 0);
            painter.setColor(MenuScreen.colorTable[wordIndex = (byte)(++wordIndex > MenuScreen.colorTable.length - 1?0:wordIndex)]);
            BitmapFont.drawString(painter, this.iconImages2[0], panelX + 42, panelY + 10, 0);
            painter.setColorRgb(71, 208, 108);
            BitmapFont.drawString(painter, this.iconImages2[12], panelX + 42, panelY + lineTop, 0);
            BitmapFont.drawString(painter, this.iconImages2[5], panelX + 42, panelY + lineTop + lineSpacing * 2, 0);
            painter.setColorRgb(214, 221, 39);
            // Weapons 22, 24 and 26 always show their altIconImages entry, and the others switch
            // to iconImages2[13] once done[currentWeapon] is set.
            if(currentWeapon != 22 && currentWeapon != 24 && currentWeapon != 26) {
               if(done[currentWeapon]) {
                  BitmapFont.drawString(painter, this.iconImages2[13], GameScene.HALF_SCREEN_WIDTH, panelY + lineTop + lineSpacing, 17);
               } else {
                  BitmapFont.drawString(painter, this.altIconImages[currentWeapon], GameScene.HALF_SCREEN_WIDTH, panelY + lineTop + lineSpacing, 17);
               }
            } else {
               BitmapFont.drawString(painter, this.altIconImages[currentWeapon], GameScene.HALF_SCREEN_WIDTH, panelY + lineTop + lineSpacing, 17);
            }

            // Centres the bonus assuming 6 pixels per digit: with bonus 250 (3 digits) the x is
            // panelX + ((133 - 18) >> 1), which is panelX + 57.
            BitmapFont.drawNumber(painter, bonus, panelX + (panelWidth - digitCount(bonus) * 6 >> 1), panelY + lineTop + lineSpacing * 3, digitCount(bonus), false);
            GameScreen.drawSoftKeys(painter, (byte)0, (byte)-1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
         } else if(hover == 4) {
            // Alternate page reached only through cheatUsed; it draws UI element 19 at the sliding
            // panel position.
            animator2.draw(painter, this, 19, panelX, panelY, 0);
            painter.setColor(MenuScreen.colorTable[wordIndex = (byte)(++wordIndex > MenuScreen.colorTable.length - 1?0:wordIndex)]);
            BitmapFont.drawString(painter, this.iconImages2[14], panelX + 42, panelY + 60, 0);
            GameScreen.drawSoftKeys(painter, (byte)0, (byte)-1, panelX, panelY, panelWidth, panelHeight);
         }

         // Short pause, then the panel slides in before the results appear
         if(hover == 0) {
            // Phase 0 lasts 16 frames, because the timer must pass 15, and it then resets the
            // viewport before the slide starts.
            ++phaseTimer;
            if(phaseTimer > 15) {
               phaseTimer = 0;
               hover = 1;
               game.viewport.reset();
            }
         } else if(hover == 1) {
            // The slide takes 10 frames from 200 to 0. At 0, cheatUsed is consumed and picks phase
            // 4; otherwise phase 2 follows.
            if(slideOffset > 0) {
               slideOffset = (short)(slideOffset - 20);
            } else {
               slideOffset = 0;
               if(cheatUsed) {
                  hover = 4;
                  cheatUsed = false;
               } else {
                  hover = 2;
               }
            }
         }
      }

   }

   protected void handleAction(int key) {
      // Key 12 moves the results forward one phase per press.
      if(key == 12) {
         if(hover == 2) {
            // Leaving the stats page records bonus as the new best for currentWeapon only if it is
            // strictly higher.
            hover = 3;
            if(bonus > bestScores[currentWeapon]) {
               bestScores[currentWeapon] = bonus;
            }
         } else if(hover == 3) {
            // Entering phase 5 restarts its confirm sequence at 0.
            this.confirmState = 0;
            hover = 5;
         } else if(hover == 5) {
            if(key == 12) {
               // Confirm values 0 and 3 both upload the score and move to 1, value 2 opens the
               // community, and value 1 is ignored by this key.
               if(this.confirmState == 0) {
                  MenuScreen.textPanel.refresh();
                  this.confirmState = 1;
                  AppLoader.splashScreen.uploadUserData(TokenCodes.score, "", 0, 0, "", "", "");
               } else if(this.confirmState == 3) {
                  MenuScreen.textPanel.refresh();
                  this.confirmState = 1;
                  AppLoader.splashScreen.uploadUserData(TokenCodes.score, "", 0, 0, "", "", "");
               } else if(this.confirmState == 2) {
                  MenuScreen.textPanel.refresh();
                  AppLoader.splashScreen.handleAction(ForumSession.ACTION_REQUEST_RANK);
               }
            }
         } else if(hover == 4) {
            // Setting busy also freezes updateTimers.
            bonusUsed = true;
            busy = true;
         }
      } else if(key == 13 && hover == 5) {
         if(this.confirmState == 2) {
            MenuScreen.textPanel.refresh();
            // At confirm value 2 the text metrics go back to 14 by 14 with the menu colour table.
            TextLayout.setMetrics(14, 14, MenuScreen.colorTable);
         }

         // Five scene ids each close the menu, clear bossMode and show their own message before
         // triggerEvent; any other scene sets bonusUsed and busy instead. triggerEvent gets
         // currentWeapon on every path.
         if(game.viewport.getSceneId() == 8) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s81");
            triggerEvent(currentWeapon);
         } else if(game.viewport.getSceneId() == 27) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s271");
            triggerEvent(currentWeapon);
         } else if(game.viewport.getSceneId() == 35) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s350");
            triggerEvent(currentWeapon);
         } else if(game.viewport.getSceneId() == 38) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s381");
            triggerEvent(currentWeapon);
         } else if(game.viewport.getSceneId() == 69) {
            setState((byte)0);
            this.bossMode = false;
            showMessage("s691");
            triggerEvent(currentWeapon);
         } else {
            bonusUsed = true;
            busy = true;
            triggerEvent(currentWeapon);
         }
      }

   }

   // Every 15 frames one unit of lockCount runs out; when it is used up, lockLevel pays for another 59
   protected void updateTimers() {
      // All three flags must be false for the countdown to run.
      if(!busy2 && !busy && !paused) {
         ++frameCounter;
         if(frameCounter >= 15) {
            --lockCount;
            frameCounter = 0;
         }

         // Checked on every call, so the refill happens on the frame the count reaches 0. E.g.
         // lockLevel 2 with lockCount 0 becomes 1 and 59; at level 0 the count is held at 0, so
         // the display stays at 00.
         if(lockCount <= 0) {
            if(lockLevel > 0) {
               --lockLevel;
               lockCount = 59;
            } else {
               lockCount = 0;
            }
         }
      }

   }

   public void drawHud(CanvasPainter painter) {
      // When the HUD is hidden or a cutscene runs, nothing is drawn and updateTimers is not
      // called, so the countdown also pauses.
      if(hudVisible && !CommandExecutor.cutsceneActive) {
         int digitWidth = 7;
         int digitHeight = 9;
         int hudX = 200;
         painter.drawFrame(fontImage, 22, hudX, 1, 24);
         painter.drawFrame(fontImage, 23, hudX + 20, 5, 24);
         // Values below 10 get a leading 0 drawn at hudX + 1 and their digit one digit width (7)
         // to the right; e.g. lockLevel 5 draws 0 at x 201 and 5 at x 208.
         if(lockLevel < 10) {
            painter.drawNumber(0, fontImage, 0, digitWidth, digitHeight, hudX + 1, 3, 20);
            painter.drawNumber(lockLevel, fontImage, 0, digitWidth, digitHeight, hudX + 8, 3, 20);
         } else {
            painter.drawNumber(lockLevel, fontImage, 0, digitWidth, digitHeight, hudX + 1, 3, 20);
         }

         // The count uses the same padding, 21 pixels right of the level.
         if(lockCount < 10) {
            painter.drawNumber(0, fontImage, 0, digitWidth, digitHeight, hudX + 22, 3, 20);
            painter.drawNumber(lockCount, fontImage, 0, digitWidth, digitHeight, hudX + 29, 3, 20);
         } else {
            painter.drawNumber(lockCount, fontImage, 0, digitWidth, digitHeight, hudX + 22, 3, 20);
         }

         // The timer ticks after painting, so the digits show the value from before this frame's
         // tick.
         this.updateTimers();
         return;
      }
   }
  
  /*
   * Draws the in-game presentation layers and moves each one forward by a frame every time it is
   * drawn. These layers are the opening captions, the story and ending panels, the status bar, the
   * boss gauges, the item board, and the pop-ups, messages and scrolling bubbles. Almost all state
   * lives in static fields, so static adders such as addTextLine, addBubble and beginPanel can fill
   * slots from anywhere, and the instance draw methods later consume them. `kind` selects the story
   * screen that drawStage shows, and onKeyPressed advances it. The `busy` and `paused` flags hide
   * most layers while drawFade plays the `winScale` transition forward or backward.
   *
   * Implements both Listener and SlotListener. Most fields are static, so every instance shares the
   * same message, bubble, popup and panel slots.
   */
    /**
     * Clears the screen, then draws the story screen picked by `kind` and moves its animation one
     * step. A caption fades up by 5 per frame until it passes 255, where it is clamped. It then
     * fades down by 5 and hands over to the next kind once it drops below 0. For example, 52 steps
     * up (260 clamped to 255) plus 52 steps down gives each caption about 104 frames.
     */
    protected void drawStage(CanvasPainter canvas) {
        canvas.setColor(0);
        canvas.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        // The screen is already filled, so during a transition only the background is shown.
        if (busy || paused) {
            return;
        }
        // Negative kinds are the fading intro captions, each one leading to the next
        if (kind == -4) {
            // Only the red channel follows `elapsed`, so this caption fades through red. The -3
            // and -2 captions fade through grey, and the -1 caption through green.
            canvas.setColorRgb(elapsed, 0, 0);
            BitmapFont.drawString(canvas, beginText[3], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT, 33);
            if (!outroActive) {
                elapsed += 5;
                if (elapsed > 255) {
                    elapsed = 255;
                    outroActive = true;
                }
            } else {
                elapsed -= 5;
                if (elapsed < 0) {
                    elapsed = 0;
                    outroActive = false;
                    kind = -3;
                }
            }
        } else if (kind == -3) {
            canvas.setColorRgb(elapsed, elapsed, elapsed);
            BitmapFont.drawString(canvas, beginText[4], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT, 33);
            BitmapFont.drawString(canvas, beginText[5], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT + 5, 17);
            if (!outroActive) {
                elapsed += 5;
                if (elapsed > 255) {
                    elapsed = 255;
                    outroActive = true;
                }
            } else {
                elapsed -= 5;
                if (elapsed < 0) {
                    elapsed = 0;
                    outroActive = false;
                    kind = -2;
                }
            }
        } else if (kind == -2) {
            canvas.setColorRgb(elapsed, elapsed, elapsed);
            BitmapFont.drawString(canvas, beginText[6], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT, 33);
            if (!outroActive) {
                elapsed += 5;
                if (elapsed > 255) {
                    elapsed = 255;
                    outroActive = true;
                }
            } else {
                elapsed -= 5;
                if (elapsed < 0) {
                    elapsed = 0;
                    // Resets the blink counter so the text page started by kind -1 begins its
                    // blink run from zero.
                    blinkCount = 0;
                    outroActive = false;
                    kind = -1;
                }
            }
        } else if (kind == -1) {
            canvas.setColorRgb(0, elapsed, 0);
            BitmapFont.drawString(canvas, beginText[7], GameScene.HALF_SCREEN_WIDTH,
                    GameScene.HALF_SCREEN_HEIGHT, 33);
            if (!outroActive) {
                elapsed += 5;
                if (elapsed > 255) {
                    elapsed = 255;
                    outroActive = true;
                }
            } else {
                elapsed -= 5;
                if (elapsed < 0) {
                    elapsed = 0;
                    blinkCount = 0;
                    outroActive = false;
                    // The last caption ends the intro by starting the first text page through
                    // startStage with the first entry of beginText.
                    startStage(beginText[0], (byte) 0);
                    if (MenuScreen.linkOpen) {
                        MenuScreen.startSound();
                    }
                }
            }
        } else if (kind == 0 || kind == 1 || kind == 2) {
            canvas.setColor(3205910);
            // The clip keeps the scrolling panel out of the top strip above y=14 and left of x=10.
            canvas.setClip(10, 14, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            MenuScreen.textPanel.draw(canvas, 10, menuHeight);
            canvas.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
            // Only the first itemCount frames blink; after that the panel stays still.
            if (blinkCount < itemCount) {

                // Draws the cover square on two frames out of every four, which makes the cell
                // blink. Its x steps 14 px per counter value, so a counter of 14 puts it at 24 +
                // 196 = 220.
                if ((blinkCounter & 0x3) == 0 || (blinkCounter & 0x3) == 1) {
                    canvas.setColor(3205910);
                    canvas.fillRect(24 + blinkCounter * 14, 140, 14, 14);
                }
                blinkCount++;
                blinkCounter++;
                // After 15 cells (counter 0 to 14) the counter wraps and the panel scrolls up by
                // one text line.
                if (blinkCounter > 14) {
                    blinkCounter = 0;
                    menuHeight = (short) (menuHeight - MenuScreen.textPanel.getLineHeight());
                }
            }
        } else if (kind == 3) {
            if (endingImage != null) {
                canvas.setColor(3205910);
                // The clip starts below the ending art and its dotted line, so the scrolling text
                // never covers the picture.
                canvas.setClip(10, 40 + endingImage.getHeight2() + 18, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
                MenuScreen.textPanel.draw(canvas, 10, menuHeight);
                canvas.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
                if (blinkCount < itemCount) {

                    if ((blinkCounter & 0x3) == 0 || (blinkCounter & 0x3) == 1) {
                        canvas.setColor(3205910);
                        canvas.fillRect(24 + blinkCounter * 14, 180, 14, 14);
                    }
                    blinkCount++;
                    blinkCounter++;
                    if (blinkCounter > 14) {
                        blinkCounter = 0;
                        menuHeight = (short) (menuHeight - MenuScreen.textPanel.getLineHeight());
                    }
                }
                canvas.setColor(16777215);
                // Draws 50 dots 10 px apart above and below the art, all shifted left by
                // `elapsed`, which makes both rows crawl to the left.
                for (int i = 0; i < 50; i++) {

                    canvas.fillRect(0 + i * 10 - elapsed, 30, 5, 5);
                    canvas.fillRect(0 + i * 10 - elapsed, 40 + endingImage.getHeight2() + 5, 5, 5);
                }
                elapsed++;
                // Wraps the shift once it passes the screen width, which restarts the crawl.
                if (elapsed > GameScene.SCREEN_WIDTH) {
                    elapsed = 0;
                }


                canvas.drawFrameAt(endingImage, 0, 40, 0);
            }
        } else if (kind == 4) {
            canvas.setColor(3205910);
            // Draws at SCREEN_HEIGHT minus menuHeight, so growing menuHeight by 2 per frame raises
            // the panel from the bottom. It stops at y=10, once menuHeight is clamped to
            // SCREEN_HEIGHT - 10.
            MenuScreen.textPanel.draw(canvas, 10, GameScene.SCREEN_HEIGHT - menuHeight);
            if (menuHeight < GameScene.SCREEN_HEIGHT - 10) {
                menuHeight += 2;
            } else {
                menuHeight = (short) (GameScene.SCREEN_HEIGHT - 10);
            }
        } else if (kind == 5) {
            canvas.setColor(3205910);
            canvas.drawString("全剧终", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
        }
        // The intro captions (negative kinds) skip the screen fade; every other story screen gets
        // it on top.
        if (kind >= 0) {
            GameScreen.drawSoftKeys(canvas, (byte) -1, (byte) 4, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        }
    }

    /**
     * Reacts only to event 13, and then branches on the viewport's pressed key. Key 0 cycles the
     * three text pages 0→1→2 and then hands off through setState. Key 38 starts the busy
     * transition and marks the bonus as used. Key 69 steps the ending 3→4→5 and then closes the
     * menu.
     */
    protected void onKeyPressed(int event) {
        if (event == 13) {

            if (game.viewport.getPressedKey() == 0) {
                if (kind == 0) {
                    kind = 1;
                    startStage(beginText[1], (byte) 1);
                } else if (kind == 1) {
                    kind = 2;
                    startStage(beginText[2], (byte) 2);
                } else if (kind == 2) {
                    kind = 0;
                    setState((byte) 0);
                }
            } else if (game.viewport.getPressedKey() == 38) {
                busy = true;
                bonusUsed = true;
            } else if (game.viewport.getPressedKey() == 69) {

                if (kind == 3) {
                    // Resets menuHeight to 0 so the kind 4 panel starts its rise just off the
                    // bottom edge.
                    menuHeight = 0;
                    kind = 4;
                    startStage(panelFrames[0], (byte) 4);
                } else if (kind == 4) {
                    kind = 5;
                } else if (kind == 5) {
                    gameMenu.enterMenu();
                }
            }

        }
    }

    /**
     * Plays the winScale transition for the overlay flags. It draws the mirrored form when
     * animStep is 0. It steps forward while overlayActive and sets overlayDone on completion;
     * otherwise, while only pending, it steps back and sets overlayFinished. It never clears the
     * flags it sets, so the caller must reset them.
     */
    protected void drawOverlay(CanvasPainter canvas) {
        if ((overlayActive) || (overlayPending)) {
            if (this.animStep == 0) {
                this.winScale.drawMirrored(canvas);
            } else {
                this.winScale.draw(canvas);
            }
            if (overlayActive) {
                if (this.winScale.stepForward()) {
                    overlayDone = true;
                }
            } else if (this.winScale.stepBack()) {
                overlayFinished = true;
            }
        }
    }

    /**
     * Shares winScale with drawOverlay. `paused` runs it forward and `busy` runs it backward, and
     * each flag is cleared only when its direction reports completion, so both cannot finish in
     * the same frame.
     */
    protected void drawFade(CanvasPainter canvas) {
        if ((paused) || (busy)) {
            if (this.animStep == 0) {
                this.winScale.drawMirrored(canvas);
            } else {
                this.winScale.draw(canvas);
            }
            if (paused) {
                if (this.winScale.stepForward()) {
                    paused = false;
                    // When the forward transition ends, sound restarts if the link is open. With
                    // pressed key 0 it restarts only when on the first text page (kind 0).
                    if (game.viewport.getPressedKey() != 0) {
                        if (MenuScreen.linkOpen) {
                            MenuScreen.startSound();
                        }
                    } else if ((kind == 0) &&
                            (MenuScreen.linkOpen)) {
                        MenuScreen.startSound();
                    }
                    // Pressed keys 2 and 66 also deactivate the viewport once the transition ends.
                    if ((game.viewport.getPressedKey() == 2) || (game.viewport.getPressedKey() == 66)) {
                        game.viewport.setFrozen(false);
                    }
                }
            } else if (this.winScale.stepBack()) {
                busy = false;
                gameMenu.reenterBattle();
            }
        }
    }

    /**
     * Draws gauges only in boss mode. Under pressed key 69 there are two vertical bars, one at
     * each screen edge; otherwise there is one horizontal bar near the bottom. Each bar is scaled
     * by frame value 3 over frame value 4, and the empty part is covered with a dark rectangle.
     */
    protected void drawCursor(CanvasPainter canvas) {
        if (!bossMode) {
            return;
        }
        short s;
        if (game.viewport.getPressedKey() == 69) {
            // Scales the ratio to the 193 px bar: values 50 and 100 give s=96, so the cover hides
            // 97 px of the bar.
            s = (short) (193 * game.frameSet.getAttribute((byte) 1, (short) 0, (byte) 3) / game.frameSet.getAttribute((byte) 1, (short) 0, (byte) 4));
            game.spriteBanks.getEntry(iconSetId).drawFrame(canvas, 25, 0, 60, 0);
            canvas.setColor(2056);
            canvas.fillRect(2, 62, 5, 193 - s);
            s = (short) (193 * game.frameSet.getAttribute((byte) 1, (short) 1, (byte) 3) / game.frameSet.getAttribute((byte) 1, (short) 1, (byte) 4));
            // The right bar is placed by sprite 25's extent so it sits flush with the right edge;
            // the cover is inset 2 px from the same point.
            game.spriteBanks.getEntry(iconSetId).drawFrame(canvas, 25, GameScene.SCREEN_WIDTH - game.spriteBanks.getEntry(iconSetId).getFrameValue3(25), 60, 0);
            canvas.setColor(2056);
            canvas.fillRect(GameScene.SCREEN_WIDTH - game.spriteBanks.getEntry(iconSetId).getFrameValue3(25) + 2, 62, 5, 193 - s);
        } else {
            int i = 50;
            // Same ratio on a 205 px horizontal bar, with the cover starting at 18 + s.
            s = (short) (205 * game.frameSet.getAttribute((byte) 1, (short) 0, (byte) 3) / game.frameSet.getAttribute((byte) 1, (short) 0, (byte) 4));
            animator2.draw(canvas, this, 21, 0, GameScene.SCREEN_HEIGHT - i, 0);
            canvas.setColor(2056);
            canvas.fillRect(18 + s, GameScene.SCREEN_HEIGHT - i + 2, 205 - s, 9);
        }
    }

    /**
     * Draws the player status bar from the player's stats buffer. This covers the health bar with
     * a low-health blink, the weapon icon, and per-weapon ammo numbers read at 20 + level*8 + 2
     * and + 4. It also draws a counter, the gauge width bar and a 34 px gauge that blinks when
     * full. It then chains into drawLevelPopup.
     */
    protected void drawStatus(CanvasPainter canvas) {
        short s1 = 0;
        // Skips the division when the maximum is zero, which leaves s1 at 0.
        if (playerStats.getBuffer(WeaponController.playerId)[9] != 0) {
            // Health ratio over an 87 px bar: 40 of 80 gives s1=43, so the cover starts at x=98
            // and is 44 px wide.
            s1 = (short) (87 * playerStats.getBuffer(WeaponController.playerId)[8] / playerStats.getBuffer(WeaponController.playerId)[9]);
        }
        // At 10 px or less the bar art alternates between sprites 1 and 0 on two of every four
        // blinkTimer frames.
        if (s1 > 10) {
            animator2.draw(canvas, this, 0, 0, 0, 0);
        } else if (((this.blinkTimer & 0x3) == 0) || ((this.blinkTimer & 0x3) == 1)) {
            animator2.draw(canvas, this, 1, 0, 0, 0);
        } else {
            animator2.draw(canvas, this, 0, 0, 0, 0);
        }
        canvas.setColor(2056);
        canvas.fillRect(55 + s1, 5, 87 - s1, 9);
        game.spriteBanks.getEntry(avatarSlot).drawFrame(canvas, player.equipped[player.weaponIndex], 52, 18, 0);
        canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[0], fontImage, 11, 4, 5, 45, 7, 17);
        // Each weapon level owns an 8-entry block starting at 20; level 3, for example, reads
        // entries 46 and 48. Level 0 shows entry +2 with a frame, levels 10 and 11 show entry +4
        // twice, and level 12 shows frames only.
        if (player.equipped[player.weaponIndex] == 0) {
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.equipped[player.weaponIndex] * 8 + 2], fontImage, 11, 4, 5, 104, 19, 17);
            canvas.drawFrame(fontImage, 21, 94, 28, 20);
        } else if ((player.equipped[player.weaponIndex] == 10) || (player.equipped[player.weaponIndex] == 11)) {
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.equipped[player.weaponIndex] * 8 + 4], fontImage, 11, 4, 5, 101, 19, 17);
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.equipped[player.weaponIndex] * 8 + 4], fontImage, 11, 4, 5, 94, 28, 20);
        } else if (player.equipped[player.weaponIndex] == 12) {
            canvas.drawFrame(fontImage, 21, 100, 19, 20);
            canvas.drawFrame(fontImage, 21, 94, 28, 20);
        } else {
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.equipped[player.weaponIndex] * 8 + 2], fontImage, 11, 4, 5, 104, 19, 17);
            canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[20 + player.equipped[player.weaponIndex] * 8 + 4], fontImage, 11, 4, 5, 94, 28, 20);
        }
        canvas.drawNumber(playerStats.getBuffer(WeaponController.playerId)[138], fontImage, 11, 4, 5, 188, 15, 24);
        canvas.setColor(16315448);
        canvas.fillRect(113, 18, player.power, 3);
        short s2 = 0;
        if (playerStats.getBuffer(WeaponController.playerId)[12] != 0) {
            // Gauge fill over 34 px from entries 11 and 12; a zero maximum leaves it empty.
            s2 = (short) (34 * playerStats.getBuffer(WeaponController.playerId)[11] / playerStats.getBuffer(WeaponController.playerId)[12]);
        }
        // A full gauge blinks
        if (playerStats.getBuffer(WeaponController.playerId)[11] == playerStats.getBuffer(WeaponController.playerId)[12]) {
            // Cycles three colours on the low two bits of blinkTimer, and the third colour covers
            // both values 2 and 3.
            if ((this.blinkTimer & 0x3) == 0) {
                canvas.setColor(16711680);
            } else if ((this.blinkTimer & 0x3) == 1) {
                canvas.setColor(0);
            } else {
                canvas.setColor(65322);
            }
        } else {
            canvas.setColor(65322);
        }
        canvas.fillRect(112, 29, s2, 3);
        drawLevelPopup(canvas);
    }

    /**
     * Slides the level popup in from the right, holds it, and slides it out, moving one step per
     * call. It stays hidden during transitions and ends by clearing popupVisible. Phase 0 first
     * grows popupHeight by 20 up to tile 64's stat, then grows popupOffset by 10 up to popupHeight
     * - 40. With a stat of 100 the height runs 0, 20 … 100 and the offset settles at 60.
     */
    public void drawLevelPopup(CanvasPainter canvas) {
        if ((busy) || (paused)) {
            return;
        }
        if (popupVisible) {
            canvas.drawFrame(game.tileSets.getTileSet(iconSetId), 64, GameScene.SCREEN_WIDTH - popupHeight, 60, 0);
            canvas.drawFrame(game.tileSets.getTileSet(iconSetId), 65, GameScene.SCREEN_WIDTH - popupOffset, 67, 0);
            // levelTicks is drawn with tile 66 onward as digits, following the number box.
            canvas.drawNumber(levelTicks, game.tileSets.getTileSet(iconSetId), 66, 11, 11, GameScene.SCREEN_WIDTH - popupOffset, 68, 24);
            // Slide in, hold, then slide out
            if (popupPhase == 0) {
                if (popupHeight < game.tileSets.getTileSet(iconSetId).getFrameWidth(64)) {
                    popupHeight += 20;
                } else {
                    popupHeight = (short) game.tileSets.getTileSet(iconSetId).getFrameWidth(64);
                    if (popupOffset < popupHeight - 40) {
                        popupOffset += 10;
                    } else {
                        popupOffset = (short) (popupHeight - 40);
                        popupPhase = 1;
                        popupFrame = 0;
                    }
                }
            } else if (popupPhase == 1) {
                popupFrame += 1;
                // Holds for 51 frames, since popupFrame must exceed 50.
                if (popupFrame > 50) {
                    popupFrame = 0;
                    popupPhase = 2;
                }
            } else if (popupPhase == 2) {
                // The slide-out can take popupHeight below zero, for example 30, 10, -10; the next
                // frame clamps it back to 0.
                if (popupHeight > 0) {
                    popupHeight -= 20;
                } else {
                    popupHeight = 0;
                }
                if (popupOffset > 0) {
                    popupOffset -= 15;
                } else {
                    // Parks the offset at -40 and resets the phase, so the next display starts
                    // fresh once popupVisible is set again.
                    popupOffset = -40;
                    popupPhase = 0;
                    popupFrame = 0;
                    popupVisible = false;
                }
            }
        }
    }

    /**
     * Draws the item board centred at the bottom, with one icon per filled slot and a count for
     * the first two slots only. The two corner buttons swap sides depending on game.FLAG_BIT_TWO.
     */
    protected void drawBoard(CanvasPainter canvas) {
        // Subtraction binds before the shift, so this centres a 121 px board: a width of 240 gives
        // x=59.
        short s = (short) (GameScene.SCREEN_WIDTH - 121 >> 1);
        short i = (short) (GameScene.SCREEN_HEIGHT - 27);
        animator2.draw(canvas, this, 14, s, i, 0);
        for (int j = 0; j < 6; j++) {
            // -1 marks an empty slot. itemOffsets stores an (x, y) pair per slot, relative to the
            // board's corner.
            if (inventory.getSlot((byte) j) != -1) {
                canvas.drawFrame(iconImage, ItemData.getCategory(inventory.getSlot((byte) j)), s + this.itemOffsets[(j * 2)], i + this.itemOffsets[(j * 2 + 1)], 3);
                if ((j == 0) || (j == 1)) {
                    canvas.drawNumber(inventory.getSlotCount((byte) j), fontImage, 11, 4, 5, s + this.itemOffsets[(j * 2)] + 9, i + this.itemOffsets[(j * 2 + 1)] + 7, 40);
                }
            }
        }
        if (game.FLAG_BIT_TWO) {
            animator2.draw(canvas, this, 17, 0, GameScene.SCREEN_HEIGHT - 18, 0);
            animator2.draw(canvas, this, 18, GameScene.SCREEN_WIDTH - 36, GameScene.SCREEN_HEIGHT - 18, 0);
        } else {
            animator2.draw(canvas, this, 18, 0, GameScene.SCREEN_HEIGHT - 18, 0);
            animator2.draw(canvas, this, 17, GameScene.SCREEN_WIDTH - 36, GameScene.SCREEN_HEIGHT - 18, 0);
        }
    }

    /**
     * Adds a message line. slotType 0 appends to the three-row list, where the newest line always
     * goes to row 2 and older lines shift up, dropping row 0's old content. Type 1 replaces the
     * centred row 3, and any other type replaces the floating row 4. For those two rows `value` is
     * not stored, so textValues keeps whatever it held before.
     */
    public static void addTextLine(byte textId, byte slotType, int value) {
        if (slotType == 0) {
            // Slots 0..2 scroll upwards as new lines are added
            if (textActive[1]) {
                textActive[0] = true;
                textTimers[0] = textTimers[1];
                textFrames[0] = textFrames[1];
                textImages[0] = textImages[1];
                textValues[0] = textValues[1];
                textActive[1] = true;
                textTimers[1] = textTimers[2];
                textFrames[1] = textFrames[2];
                textImages[1] = textImages[2];
                textValues[1] = textValues[2];
                textActive[2] = true;
                textTimers[2] = 0;
                textFrames[2] = 0;
                textImages[2] = textId;
                textValues[2] = value;
            } else if (textActive[2]) {
                textActive[1] = true;
                textTimers[1] = textTimers[2];
                textFrames[1] = textFrames[2];
                textImages[1] = textImages[2];
                textValues[1] = textValues[2];
                textActive[2] = true;
                textTimers[2] = 0;
                textFrames[2] = 0;
                textImages[2] = textId;
                textValues[2] = value;
            } else {
                textActive[2] = true;
                textTimers[2] = 0;
                textFrames[2] = 0;
                textImages[2] = textId;
                textValues[2] = value;
            }
        } else if (slotType == 1) {
            textActive[3] = true;
            textTimers[3] = 0;
            textFrames[3] = 0;
            textImages[3] = textId;
        } else {
            textActive[4] = true;
            textTimers[4] = 0;
            textFrames[4] = 0;
            textImages[4] = textId;
        }
    }

    /**
     * Puts a bubble into the first free slot of five, with offset 0 meaning not yet moving. When
     * all five are busy the bubble is silently dropped.
     */
    public static void addBubble(byte textId, int value) {
        if (bubbleActive[0] == false) {
            bubbleActive[0] = true;
            bubbleImages[0] = textId;
            bubbleOffsets[0] = 0;
            bubbleValues[0] = value;
        } else if (bubbleActive[1] == false) {
            bubbleActive[1] = true;
            bubbleImages[1] = textId;
            bubbleOffsets[1] = 0;
            bubbleValues[1] = value;
        } else if (bubbleActive[2] == false) {
            bubbleActive[2] = true;
            bubbleImages[2] = textId;
            bubbleOffsets[2] = 0;
            bubbleValues[2] = value;
        } else if (bubbleActive[3] == false) {
            bubbleActive[3] = true;
            bubbleImages[3] = textId;
            bubbleOffsets[3] = 0;
            bubbleValues[3] = value;
        } else if (bubbleActive[4] == false) {
            bubbleActive[4] = true;
            bubbleImages[4] = textId;
            bubbleOffsets[4] = 0;
            bubbleValues[4] = value;
        }
    }

    /**
     * Draws the bubble band at y=35, 18 px tall, then moves each active bubble 10 px left per
     * frame from the right edge. A zero value shows text only; otherwise the number is drawn right
     * after the text's measured width. A bubble is freed once its offset passes screen width plus
     * text width, which means it has fully left the screen.
     */
    public void drawBubbles(CanvasPainter canvas) {
        if ((bubbleActive[0] == false) && (bubbleActive[1] == false) && (bubbleActive[2] == false) && (bubbleActive[3] == false) && (bubbleActive[4] == false)) {
            return;
        }
        int i = 35;
        this.bubbleBar.drawPixels(canvas, 0, i, GameScene.SCREEN_WIDTH, 18);
        canvas.setColorRgb(97, 113, 88);
        canvas.drawLine(0, i + 1, GameScene.SCREEN_WIDTH, i + 1);
        canvas.drawLine(0, i + 16, GameScene.SCREEN_WIDTH, i + 16);
        canvas.setColor(16777215);
        for (int j = 0; j < bubbleActive.length; j++) {
            if (bubbleActive[j] != false) {
                if (bubbleValues[j] == 0) {
                    BitmapFont.drawString(canvas, bubbleFrames[bubbleImages[j]], GameScene.SCREEN_WIDTH - bubbleOffsets[j], i + 3, 0);
                } else {
                    BitmapFont.drawString(canvas, bubbleFrames[bubbleImages[j]], GameScene.SCREEN_WIDTH - bubbleOffsets[j], i + 3, 0);
                    BitmapFont.drawNumber(canvas, bubbleValues[j], GameScene.SCREEN_WIDTH + BitmapFont.measureString(bubbleFrames[bubbleImages[j]]) - bubbleOffsets[j], i + 3, digitCount(bubbleValues[j]), false);
                }
                // A new bubble waits until the one before it has moved far enough
                if (j > 0) {
                    if (bubbleOffsets[j] == 0) {
                        if (bubbleActive[(j - 1)]) {
                            if (bubbleOffsets[(j - 1)] >= 100) {
                                bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                            }
                        } else {
                            bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                        }
                    } else {
                        bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                    }
                } else if (bubbleOffsets[j] == 0) {
                    if (bubbleActive[(bubbleActive.length - 1)]) {
                        if (bubbleOffsets[(bubbleActive.length - 1)] >= 100) {
                            bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                        }
                    } else {
                        bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                    }
                } else {
                    bubbleOffsets[j] = (short) (bubbleOffsets[j] + 10);
                }
                if (bubbleOffsets[j] > GameScene.SCREEN_WIDTH + BitmapFont.measureString(bubbleFrames[bubbleImages[j]])) {
                    bubbleActive[j] = false;
                }
            }
        }
    }

    /**
     * Starts the panel slide for the given label index. drawPanel does nothing until this sets
     * loadedFlag.
     */
    public static void beginPanel(byte index) {
        loadedFlag = true;
        panelPhase = 0;
        panelTimer = 0;
        panelOffset = 0;
        panelIndex = index;
    }

    /**
     * Slides sprite 26 in from the right at 20 px per frame until its offset equals the sprite's
     * extent. It then holds for 41 frames, since the timer must exceed 40, and slides back out.
     * The fixed label panelSprites[16] is drawn 40 px in, and panelSprites[panelIndex] is drawn 95
     * px in.
     */
    public void drawPanel(CanvasPainter canvas) {
        if (!loadedFlag) {
            return;
        }
        game.spriteBanks.getEntry(iconSetId).drawFrame(canvas, 26, GameScene.SCREEN_WIDTH - panelOffset, 35, 0);
        canvas.setColor(4382754);
        BitmapFont.drawString(canvas, panelSprites[16], GameScene.SCREEN_WIDTH - panelOffset + 40, 37, 0);
        canvas.setColor(16777215);
        BitmapFont.drawString(canvas, panelSprites[panelIndex], GameScene.SCREEN_WIDTH - panelOffset + 95, 37, 0);
        if (panelPhase == 0) {
            panelOffset = (short) (panelOffset + 20);
            if (panelOffset >= game.spriteBanks.getEntry(iconSetId).getFrameValue3(26)) {
                panelOffset = (short) game.spriteBanks.getEntry(iconSetId).getFrameValue3(26);
                panelPhase = 1;
            }
        } else if (panelPhase == 1) {
            panelTimer = (byte) (panelTimer + 1);
            if (panelTimer > 40) {
                panelTimer = 0;
                panelPhase = 2;
            }
        } else if (panelPhase == 2) {
            panelOffset = (short) (panelOffset - 20);
            // The panel retires only once the offset goes below zero; it is reset to 0 for the
            // next beginPanel.
            if (panelOffset < 0) {
                loadedFlag = false;
                panelOffset = 0;
                panelPhase = 0;
            }
        }
    }

    /**
     * Draws every active message row and then the bubbles. Each frame a row advances its flash
     * colour index, wrapping at the end of MenuScreen.flashColors, and its timer. It expires once
     * the timer passes textLifetime, which clears timer, image and frame but leaves the value.
     */
    protected void drawMessages(CanvasPainter canvas) {
        for (int i = 0; i < textActive.length; i++) {
            if (textActive[i]) {
                textFrames[i] = (byte) (textFrames[i] + 1);
                if (textFrames[i] > MenuScreen.colorTable.length - 1) {
                    textFrames[i] = 0;
                }
                canvas.setColor(MenuScreen.colorTable[textFrames[i]]);
                if (i == 3) {
                    BitmapFont.drawString(canvas, bubbleFrames[textImages[i]], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 3);
                } else if (i == 4) {
                    // Row 4 follows the map: it is drawn 50 px above the screen position of the
                    // frameSet cell for the current layer and map.
                    BitmapFont.drawString(canvas, bubbleFrames[textImages[i]], game.viewport.worldToLocalX(game.frameSet.getX(game.layerCount, game.mapId)), game.viewport.worldToLocalY(game.frameSet.getY(game.layerCount, game.mapId)) - 50, 3);
                } else if (textValues[i] == 0) {
                    // List rows stack 15 px apart from SCREEN_HEIGHT - 100. A non-zero value adds
                    // a number 10 px right of the centre.
                    BitmapFont.drawString(canvas, bubbleFrames[textImages[i]], GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 100 + i * 15, 17);
                } else {
                    BitmapFont.drawString(canvas, bubbleFrames[textImages[i]], GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 100 + i * 15, 24);
                    BitmapFont.drawNumber(canvas, textValues[i], GameScene.HALF_SCREEN_WIDTH + 10, GameScene.SCREEN_HEIGHT - 100 + i * 15, digitCount(textValues[i]), false);
                }
                textTimers[i] = (byte) (textTimers[i] + 1);
                if (textTimers[i] > textLifetime) {
                    textActive[i] = false;
                    textTimers[i] = 0;
                    textImages[i] = 0;
                    textFrames[i] = 0;
                }
            }
        }
        drawBubbles(canvas);
    }

    /**
     * Draws the star field only when the HUD is shown, mode2 is 0 and no transition is running;
     * renderMode is set to 1 before every draw.
     */
    protected void drawForeground(CanvasPainter canvas) {
        if (busy || paused) {
            return;
        }
        if ((showHud) && (mode2 == 0)) {
            StarField.renderMode = 1;
            StarField.drawStars(canvas, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        }
    }
  
  /*
   * Draws a numbered stat panel for one of thirteen ids and controls the visible area of a shared
   * scene. drawGlyph looks up an int array for WeaponController.playerId in the static TileMap
   * playerStats, chooses a block of slots by id, and draws the values as digit glyphs and separator
   * frames from the shared fontImage through a CanvasPainter. setBounds and hide open and close the
   * view on the static game scene's viewport, recording the rectangle and an active flag in static
   * fields. digitCount is a separate helper that counts decimal digits. game, playerStats and fontImage
   * are read here but assigned elsewhere, so they must be set before drawGlyph, setBounds or hide run.
   *
   * Every field is static, so all instances share one view rectangle, one scene, one map and one
   * font image; a setBounds on any instance is seen by all of them.
   */
    // Draws the stat rows for the weapon with the given index; h is the row height.
    protected void drawGlyph(CanvasPainter p, int id, int x, int y, int h){
		// player here is the stat table playerStats; it shadows the WeaponController field.
		TileMap player = playerStats;
		// num_w and num_h are handed to every drawNumber call as the width and height arguments,
		// so changing them changes all rows at once.
		int num_w = 7;
		int num_h = 9;
		// countX and countY place the value column relative to (x, y); extra is 0 and adds
		// nothing, but the left number, frame and right number of each pair row are all placed
		// relative to it, so raising it shifts the whole pair together.
		int countX = 85;
		int countY = 15;
		int extra  = 0;
		
		// Each id reads its own block of eight buffer slots starting at 20 + 8 * id, e.g. id 0
		// uses 20 to 27, id 3 uses 44 to 51 and id 12 uses 116 to 123, with slot 124 shared by
		// all; an id outside 0 to 12 matches no branch and draws nothing.
		if( id == 0 ){
			// Row n of the panel is drawn at y + countY + h * n, so row 0 sits at y + 15 and with
			// h = 12 row 5 sits at y + 75.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[20], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			// Rows 1 and 5 show a pair: one number placed 4 pixels left of the column with
			// argument 24, frame 10 on the column one pixel lower, and a second number 4 pixels
			// right with argument 20; for x = 10 those columns are 91, 95 and 99.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[22], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			// The right value of row 1 is raised by itself shifted right by slot 124, e.g. 40 with
			// slot 124 = 2 shows 40 + 10 = 50; the zero test is needed because 40 >> 0 is 40,
			// which would double the value instead of leaving it unchanged.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[23] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[23] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[21], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			// Row 3 takes the slot at offset 5 of the block, here 25; offset 4 is not read for id
			// 0.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[25], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			// For id 0, row 4 shows frame 21 instead of a number, nudged 3 pixels right and 3 down
			// from the column.
			p.drawFrame (fontImage, 21, x + countX + 3, y + countY + 3 + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[26], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[27], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==1){
			// Id 1 follows the same layout with slots 28 to 35, and unlike id 0 fills row 4 with a
			// number from offset 4, here 32.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[28], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[30], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[31] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[31] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[29], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[33], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[32], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[34], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[35], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==2){
			// Ids 2 to 9 repeat the id 1 layout with their own eight slots; row 3 still takes
			// offset 5 and row 4 offset 4, even where the calls are written in the other order.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[36], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[38], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[39] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[39] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[37], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			// Written before the row 3 call, but its h * 4 places it on row 4, so the drawn order
			// of rows does not follow the order of these lines.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[40], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[41], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[42], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[43], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);

		} else if(id==3){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[44], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[46], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[47] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[47] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[45], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[48], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[49], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[50], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[51], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==4){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[52], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[54], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[55] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[55] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[53], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[56], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[57], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[58], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[59], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==5){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[60], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[62], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[63] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[63] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[61], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[64], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[65], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[66], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[67], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==6){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[68], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[70], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[71] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[71] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[69], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[72], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[73], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[74], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[75], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
			
		} else if(id==7){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[76], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[78], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[79] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[79] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[77], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[80], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[81], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[82], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[83], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==8){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[84], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[86], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[87] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[87] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[85], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[89], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[88], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[90], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[91], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==9){
			p.drawNumber (player.getBuffer(WeaponController.playerId)[92], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[94], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[95] + (player.getBuffer(WeaponController.playerId)[124] == 0 ? 0 : player.getBuffer(WeaponController.playerId)[95] >> player.getBuffer(WeaponController.playerId)[124]), fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[93], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[97], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[96], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[98], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[99], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==10){
			// Id 10 reads slot 104 for both numbers of row 1 and again for row 4, and leaves out
			// the slot 124 adjustment that ids 0 to 9 apply to the right value of row 1; slots 102
			// and 103 are not read.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[100], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[104], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[104], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[101], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[105], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[104], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[106], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[107], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==11){
			// Id 11 uses the same pattern as id 10, shifted by eight: slot 112 fills both sides of
			// row 1 and row 4, and slots 110 and 111 are not read.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[108], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[112], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*1, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[112], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*1, 20);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[109], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[113], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[112], fontImage, 0, num_w, num_h, x + countX, y + countY + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[114], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[115], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		
		} else if(id==12){
			// Id 12 draws numbers only on rows 0, 2, 3 and 5; rows 1 and 4 each show frame 21
			// placed like the one in id 0, and slots 118 to 120 are not read.
			p.drawNumber (player.getBuffer(WeaponController.playerId)[116], fontImage, 0, num_w, num_h, x + countX, y + countY, 17);
			p.drawFrame (fontImage, 21, x + countX + 3, y + countY + 3 + h*1, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[117], fontImage, 0, num_w, num_h, x + countX, y + countY + h*2, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[121], fontImage, 0, num_w, num_h, x + countX, y + countY + h*3, 17);
			p.drawFrame (fontImage, 21, x + countX + 3, y + countY + 3 + h*4, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[122], fontImage, 0, num_w, num_h, x + countX + extra - 4, y + countY + h*5, 24);
			p.drawFrame (fontImage, 10, x + countX + extra, y + countY + 1 + h*5, 17);
			p.drawNumber (player.getBuffer(WeaponController.playerId)[123], fontImage, 0, num_w, num_h, x + countX + extra + 4, y + countY + h*5, 20);
		}
	}
    // Sets the visible area of the scene and remembers it.
    public void setBounds(int X,int Y, int W, int H){
    	// The viewport is set first from the full int values; the short copies below are only
    	// bookkeeping and do not feed back into the view.
    	game.viewport.computeScrollRange(X, Y, W, H);
    	posX=(short)X;
    	posY=(short)Y;
    	sizeW=(short)W;
    	sizeH=(short)H;
    	
    	// Raised only after the view and rectangle are stored, so any reader that checks active2
    	// finds the new bounds already in place.
    	active2=true;
    }
    public void hide(){
    	// Only the view and the flag are reset; posX, posY, sizeW and sizeH keep the last
    	// rectangle, so they stay readable after hide but no longer match a visible area.
    	game.viewport.resetScroll();
    	active2=false;
    }
 
    /**
     * Counts decimal digits by comparing against thresholds from the top down and returning at the
     * first one exceeded, e.g. 1000 passes 999 and returns 4, while 999 returns 3.
     */
    public byte digitCount(int i){
        // Any value above 999999 returns 7, so 12345678 also gives 7; zero and every negative
        // value fall through all tests and return 1, and the result fits in a byte because it
        // never exceeds 7.
        if (i>999999) return 7;
        else if (i > 99999) return 6;
        else if (i > 9999) return 5;
        else if (i > 999) return 4;
        else if (i > 99) return 3;
        else if (i > 9) return 2;
        else return 1;
    }
  
  /*
   * Renders and persists the player-facing game state: list-cell callbacks for the beast, inventory,
   * bag, shop and bank panels, a framed backdrop with dark fill outside it, a particle burst, and
   * the start screen with its key handling. A grid widget drives onVisit once per visible cell, and
   * the lazily filled MenuScreen.textPanel carries the selected item's description between frames.
   * saveGame and loadGame write and read one record in a fixed field order, then two inventory
   * records. loadSms and saveSms handle a separate five-flag record whose flags adjust stats and
   * items once they are read. Much of the state is static, so every instance shares it.
   */
    // play-time counter: 15 ticks per step, then 60 per step twice
    protected void tickTimers() {
        // While a cutscene runs, no counter moves at all, so cutscene time is never counted.
        if (CommandExecutor.cutsceneActive) {
            return;
        }
        // Carries roll over in cascade: 15 calls raise missCount by one, 900 calls raise
        // minutesPart, and 54000 calls raise reserved.
        if (!busy2 && (!busy && (!paused))) {
            comboCount = (byte) (comboCount + 1);
            if (comboCount >= 15) {
                missCount = (byte) (missCount + 1);
                comboCount = 0;
            }
            if (missCount >= 60) {
                minutesPart = (byte) (minutesPart + 1);
                missCount = 0;
            }
            if (minutesPart >= 60) {
                reserved = (byte) (reserved + 1);
                minutesPart = 0;
            }
        }
    }


    protected void loadIcons() {
        // All three sprites are added at the origin and all use the same type and id; the third
        // differs from the first two only in its third argument (0 instead of 1).
        sprite1Id = game.frameSet.addSprite((byte) 3, (short) 20, (byte) 1, (byte) 0, (short) 0, (short) 0, (short) 0);
        cursorX = game.frameSet.addSprite((byte) 3, (short) 20, (byte) 1, (byte) 0, (short) 0, (short) 0, (short) 0);
        sprite3Id = game.frameSet.addSprite((byte) 3, (short) 20, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0);
    }



    public void onSet(byte b1,short s1,short s2) {
    }

    /**
     * For kind 1 the value comes from the ItemData byte table at (s1, s2); every other kind yields
     * 1.
     */
    public short pickNext(byte b1,short s1,short s2) {
         if(b1 == 1){
              return (short) ItemData.getByteValue(s1,s2);

        }
        return 1;

    }
    /**
     * Accepts every request; kind 1 also clears the inventory selection by passing -1 first.
     */
    public boolean accepts(byte b1,byte b2,short s){

        if(b1==1){
           inventory.filterBy((byte) -1);

        }
        return true;
    }
  /**
   * Per-cell draw callback: type picks the panel (0 beasts, 1 inventory grid, 2 bag, 3 shop, 4
   * bank), i and j are the cell's column and row, value is the entry index and flag marks the
   * focused cell. Cells sit 20 px apart horizontally and 20 or 21 px apart vertically, depending
   * on the panel.
   */
  public void onVisit(CanvasPainter g, byte type, short x, short y, byte i, byte j, short value, boolean flag, byte state, byte item, short data, short data_lv) {

    if (type == 0) {

            if (flag && subState3 == 1) {
                // animFrame & 2 is either 0 or 2, so the marker alternates between frames 6 and 8,
                // changing every two steps of animFrame.
                game.spriteBanks.getEntry(avatarSlot).drawFrame(g, 6 + (animFrame & 2), x + 1 + i * 20, y + 111 + j * 20, 0);
            }

            g.setColor(0x00FFFFFF);
            // This draws the scroll marker, and its y offset is 52 * index / 12 in integer math;
            // at index 6 it is 312 / 12 = 26 px below y + 104.
            g.fillRect(x + 162, y + 104 + 52 * cursorMenu.currentSelected() / 12, 2, 2);

            // A beast that is not owned is drawn in grey and gets a bubble overlay further down.
            if (!player.beastOwned[value]) {
                g.setColor(0x777977);
            } else {
                g.setColor(0x00FFFFFF);
            }

            BitmapFont.drawString(g,bitmaps[value], x + 56 + i * 20, y + 105 + j * 20, 0);

            BitmapFont.drawString(g,bitmaps[13], x + 120 + i * 20, y + 105 + j * 20, 0);

            // Each beast owns eight stat slots starting at index 20, and this shows the first of
            // them; beast 2, for example, reads buffer[36].
            BitmapFont.drawNumber(g,playerStats.getBuffer(WeaponController.playerId)[20 + value * 8 + 0], x + 150 + i * 20, y + 105 + j * 20, 1, false);


            game.spriteBanks.getEntry(iconFrame).drawFrame(g, value, x + 8 + i * 20, y + 102 + j * 20, 0);

            if (!player.beastOwned[value]) {
                bubbleBar.drawPixels(g, x + 4 + i * 20, y + 102 + j * 20, 50, 18);
            }

        } else if (type == 1) {

            if (flag) {

                if (subState3 != 0) {
                    g.setColor(0x00FFFF00);
                    // Pre-increments wordIndex and wraps it to 0 once it passes the last index, so
                    // the border colour steps through colorTable once per draw; with four colours,
                    // index 3 goes to 4, which exceeds 3 and becomes 0.
                    g.setColor(MenuScreen.colorTable[wordIndex = ++wordIndex > MenuScreen.colorTable.length - 1 ? (byte) 0 : wordIndex]);

                    g.drawRect(11 + x + i * 21, y + 39 + j * 20, 20, 19);

                    g.setColor(0x00FFFFFF);
                    // The description is loaded and sized in one frame and displayed from the
                    // next, so it appears one frame after the panel is emptied.
                    if (MenuScreen.textPanel.isEmpty()) {
                        // Description rows are indexed by item id minus 13, so this assumes the
                        // selected item's id is at least 13.
                        MenuScreen.textPanel.setCodes(itemNames[inventory.currentValue() - 13]);
                        MenuScreen.textPanel.setSize(140, 42);
                        MenuScreen.textPanel.layout();
                    } else {
                        MenuScreen.textPanel.drawClipped(g, x + 8, y + 128, -1, 30, true);
                    }
                }
            }

            // The icon is centred on the cell (anchor 3) by adding half of the 20 px cell to each
            // coordinate.
            g.drawFrame(iconImage, ItemData.getCategory(inventory.getItem(value)), 11 + x + 10 + i * 21, y + 39 + 10 + j * 20, 3);

            // Ids 34 to 40 show a stack count drawn with fontImage glyphs. An id that matches one
            // of the inventory's slots 2 to 5 gets marker frame 21 instead.
            if (inventory.getItem(value) > 32 && inventory.getItem(value) < 41) {
                g.drawNumber(inventory.countItems((short) inventory.getItem(value)), fontImage, 11, 4, 5, 11 + x + 20 + i * 21, y + 39 + 19 + j * 20, 40);
            } else if (isPotionItem(inventory.getItem(value))) {
                g.drawFrame(fontImage, 21, 11 + x + 20 + i * 21, y + 39 + 19 + j * 20, 40);
            }

        } else if (type == 2) {

            if(flag){

                // Here the blink source is blinkTick, whereas the shop and bank panels use
                // blinkTimer.
                game.spriteBanks.getEntry(avatarSlot).drawFrame(g, 6 + (blinkTick & 2), x + 1 + i * 20, y + 47 + j * 21, 0);

                g.setColor(0xFFFFFF);
                 // The description is only shown for ids 13 and above, the range that itemNames
                 // covers once 13 is subtracted.
                 if(bagSlots.getItem(value) >= 13){
                if (MenuScreen.textPanel.isEmpty()) {
                    MenuScreen.textPanel.setCodes(itemNames[bagSlots.currentValue() - 13]);
                    MenuScreen.textPanel.setSize(140, 30);
                    MenuScreen.textPanel.layout();
                }else{
                         MenuScreen.textPanel.drawClipped(g, x + 8, y + 145, -1, 30, true);
            }
            }
          }

          // Ids below 13 are drawn from the iconFrame sprite set with their name only. Higher ids
          // get a category icon, their name and a green price, which is right-aligned to its digit
          // count.
          if(bagSlots.getItem(value) < 13){
                 game.spriteBanks.getEntry(iconFrame).drawFrame(g,bagSlots.getItem(value), x + 8 + i * 20, y + 40 + j * 21, 0);

                g.setColor(0x00FFFFFF);
                BitmapFont.drawString(g,goodNameText[bagSlots.getItem(value)], x + 56 + i * 20, y + 40 + j * 21, 0);

            }else{
                 g.drawFrame(iconImage,ItemData.getCategory(bagSlots.getItem(value)) , 8+x + 10 + i * 20, y + 40  + 8 + j * 21, 3);

                  g.setColor(0x00FFFFFF);
                BitmapFont.drawString(g,goodNameText[bagSlots.getItem(value)], x + 56 + i * 20, y + 40 + j * 21, 0);
                g.setColor(0x0000FF00);
                BitmapFont.drawNumber(g,ItemData.getPrice(bagSlots.getItem(value)), x + 125 , y + 40 + j * 21,digitCount( ItemData.getPrice(bagSlots.getItem(value))), false);
            }


        } else if (type == 3) {

            if (flag) {
                 // The selection marker and description also appear while subState3 is 0, as long
                 // as mode2 is 1.
                 if (mode2 == 1 || subState3 != 0){

                         game.spriteBanks.getEntry(avatarSlot).drawFrame(g, 6 + (blinkTimer & 2), x + 1 + i * 20, y + 47 + j * 21, 0);

                     g.setColor(0x00FFFFFF);
                    if (MenuScreen.textPanel.isEmpty()) {
                        MenuScreen.textPanel.setCodes(itemNames[shopPanel.currentValue() - 13]);
                        MenuScreen.textPanel.setSize(140, 30);
                        MenuScreen.textPanel.layout();
                    }else{
                         MenuScreen.textPanel.drawClipped(g, x + 8, y + 145, -1, 30, true);
            }
                }


            }

            // Shop cells draw only a category icon and a name; unlike the bag and bank cells, they
            // show no price.
            g.drawFrame(iconImage,ItemData.getCategory(shopPanel.getItem(value)) , 8+x + 8 + i * 20, y + 40 + 8 + j * 21, 3);
                 g.setColor(0x00FFFFFF);
                 BitmapFont.drawString(g,goodNameText[shopPanel.getItem(value)], 8+x + 57 + i * 20, y + 40  + j * 21, 0);

        } else if (type == 4) {

            if (flag) {

                if (subState3 != 0) {

                    game.spriteBanks.getEntry(avatarSlot).drawFrame(g, 6 + (blinkTimer & 2), x + 1 + i * 20, y + 47 + j * 21, 0);

                    g.setColor(0x00FFFFFF);
                    if (MenuScreen.textPanel.isEmpty()) {
                        MenuScreen.textPanel.setCodes(itemNames[bankPanel.currentValue() - 13]);
                        MenuScreen.textPanel.setSize(140, 30);
                        MenuScreen.textPanel.layout();
                    }else{
                    MenuScreen.textPanel.drawClipped(g, x + 8, y + 145, -1, 30, true);
                    }
                }
            }

                // Every bank cell starts from frame 29 of the iconSetId set. Entries whose
                // spoilFlags entry is false get a bubble overlay and grey text.
                game.spriteBanks.getEntry(iconSetId).drawFrame(g, 29, x + 6 + i * 20, y + 41 + j * 21, 0);
            if (player.spoilFlags[value]) {
                g.setColor(0x00FFFFFF);
            } else {
                bubbleBar.drawPixels(g, x + 6 + i * 20, y + 41 + j * 21, 18, 12);
                g.setColor(0x777977);
            }


            BitmapFont.drawString(g,goodNameText[bankPanel.getItem(value)], x + 35 + i * 20, y + 40 + j * 21, 0);
            // Between the name and the price, row 17 of attributeText is drawn as a fixed label.
            BitmapFont.drawString(g,attributeText[17], x + 98 + i * 20, y + 40 + j * 21, 0);


            BitmapFont.drawNumber(g,ItemData.getPrice(bankPanel.getItem(value)), x + 125, y + 40 + j * 21, digitCount(ItemData.getPrice(bankPanel.getItem(value))), false);



        }
    }

    /**
     * Reports whether the id equals the item held in any of the inventory's slots 2 to 5; the loop
     * bound is exclusive, so it checks four slots.
     */
    public boolean isPotionItem(int id) {
        for(int j=2;j<6;j++){
            if(inventory.getSlot((byte)j)==id){
                return true;
            }
        }
        return false;

    }
    /**
     * Dropping the array makes the six backdrop images collectable, and System.gc only asks the VM
     * to reclaim them. drawBackground copes with the null array afterwards.
     */
    public void releaseImages() {
        yuanImages = null;
        System.gc();
    }

    /**
     * Loads yuan0.dat through yuan5.dat, so every value in frameMap must fall between 0 and 5.
     */
    public void loadYuanImages() {
        yuanImages = new ImageSprite[6];
        for (int i = 0; i < yuanImages.length; i++) {
            yuanImages[i] = ImageSprite.loadDataImage("yuan" + i + ".dat");
        }
    }

    /**
     * Does nothing until ready is set. anchorX is the anchor's screen x and anchorY is
     * its screen y minus 15.
     */
    public void drawBackground(CanvasPainter g,int yuan){
        if (!ready) {
            return;
        }

        int anchorX = game.viewport.worldToLocalX(game.frameSet.getX(game.layerCount, game.mapId));

        int anchorY = game.viewport.worldToLocalY(game.frameSet.getY(game.layerCount, game.mapId))-15;

        int width = 0;
        int height= 0;
        int index;
        // Odd and even blinkTimer values pick column 1 or 0 of frameMap[yuan], which switches
        // between two images as the timer moves.
        if(blinkTimer%2==0){
            index=0;
        }else{
            index=1;
        }
        // Without images, width and height stay 0, so the dark fills below frame only the offset
        // margins around the anchor.
        if(yuanImages != null){

            // The image at frameMap[yuan][index] is drawn four times, once near each corner of the
            // anchor, each with its own anchor and mode argument.
            width = yuanImages[frameMap[yuan][index]].getWidth2();
            height = yuanImages[frameMap[yuan][index]].getHeight2();
            g.drawFrameAt(yuanImages[frameMap[yuan][index]], anchorX-offsetLeft, anchorY-offsetTop, 40);

            g.drawFrameMode(yuanImages[frameMap[yuan][index]], anchorX+offsetRight, anchorY-offsetTop, 36, 5);
            g.drawFrameMode(yuanImages[frameMap[yuan][index]], anchorX-offsetLeft, anchorY+offsetBottom, 24, 6);
            g.drawFrameMode(yuanImages[frameMap[yuan][index]], anchorX+offsetRight, anchorY+offsetBottom, 20, 3);
        }
            // Everything above, below, left and right of the framed area is then filled with dark
            // grey (20, 20, 20).
            g.setColorRgb(20, 20, 20);

            g.fillRect(0, 0, GameScene.SCREEN_WIDTH, anchorY - height-offsetTop);
            g.fillRect(0, anchorY + height + offsetBottom, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT-(anchorY+height));

            g.fillRect(0, 0, anchorX-width-offsetLeft, GameScene.SCREEN_HEIGHT);
            g.fillRect(anchorX+width+offsetRight, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);

    }

     /**
      * Runs only once: it counts calls while neither busy nor paused, and on exactly the tenth it
      * measures margins from frameMap[3][1] and sets layoutDone. It therefore needs yuanImages
      * loaded and frameMap filled by that tenth call.
      */
     public void initLayout() {
        if (layoutDone) {
            return;
        }
        if (!busy && !paused) {
        	initTicks++;
        }
        if (initTicks == 10) {

            final int anchorX = game.viewport.worldToLocalX(game.frameSet.getX(game.layerCount, game.mapId));

            int anchorY = game.viewport.worldToLocalY(game.frameSet.getY(game.layerCount, game.mapId));

            int width = yuanImages[frameMap[3][1]].getWidth2();
            int height = yuanImages[frameMap[3][1]].getHeight2();
            gapTop=anchorY-height;         //圖片與邊框之間的距離

            gapBottom=GameScene.SCREEN_HEIGHT-(anchorY+height);
            marginLeft=anchorX-width;              //圖片與邊框之間的寬度
            marginRight=GameScene.SCREEN_WIDTH;
            layoutDone = true;
        }
    }

    public void drawImage(ImageSprite e1,CanvasPainter g,int  x,int y,int y1,int index){

         g.drawFrameMode(e1, x, y, y1, index);

    }
    /**
     * Clears particles, lz images and every StarField star array and flag, so that initParticles and
     * the stars can load again from scratch.
     */
    public void reset(){

        particlesLoaded = false;

        particles = null;

        lzImages = null;

        StarField.starX = null;
        StarField.starY = null;
        StarField.starDrift = null;
        StarField.starSize = null;
        StarField.starsInitialized = false;

    }

 public void initParticles(byte select) {

        particlesLoaded = true;

        bossPhase = select;

        // Builds 20 swarms, each constructed with 10, 10, 0 and the selected phase, and then loads
        // the images lz0.dat to lz3.dat.
        particles = new SpriteSwarm[5 * 4];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new SpriteSwarm(10, 10, 0, bossPhase);

        }
        lzImages = new ImageSprite[4];
        for (int i = 0; i < lzImages.length; i++) {
            lzImages[i] = ImageSprite.loadDataImage("lz" + i + ".dat");
        }
    }

   /**
    * Needs initParticles to have run first. Each swarm's origin index is i * 12, so the 20 swarms
    * use 0, 12, ... 228, and all of them start with a life of 500.
    */
   public static  void spawnParticles(int dir, int originY, int speed) {
        for (int i = 0; i < particles.length; i++) {

            particles[i].setOrigin(i * 12, originY, speed);

            particles[i].setLife(500);

        }
    }

    private void drawParticle(CanvasPainter g, int i) {
        // A swarm keeps updating and rendering until its life falls to -maxLife or below; after
        // that it is skipped, and no memory is freed.
        if (particles[i].life > -particles[i].maxLife) {
             particles[i].update();
            particles[i].render(g);
        }
    }

    public void drawParticles(CanvasPainter g) {
        for (int i = 0; i < particles.length; i++) {
            drawParticle(g, i);
        }
    }

   // booleans are stored as 0 for true, 1 for false
   public static void saveGame() {

        // The record is sized up front by computeSaveSize, so every field written below must match
        // that sum; the main record ends with 13 bytes of single values.
        final int size = computeSaveSize();


        MenuScreen.store.createStore(saveName, size);


        // Stat indices 0 to 151 make 152 values, each written as a 4-byte int.
        for (int ii = 0; ii <= 151; ii++) {

            MenuScreen.store.writeInt(playerStats.getBuffer(WeaponController.playerId)[ii]);
        }
        for (int ii = 0; ii < locked.length; ii++) {

            MenuScreen.store.writeByte((byte) (locked[ii] ? 0 : 1));
        }
        for (int ii = 0; ii < animating.length; ii++) {

            MenuScreen.store.writeByte((byte) (animating[ii] ? 0 : 1));
        }
        for (int ii = 0; ii < done.length; ii++) {

            MenuScreen.store.writeByte((byte) (done[ii] ? 0 : 1));
        }

        // The rank values are stored as raw bytes rather than with the inverted boolean encoding.
        for (int ii = 0; ii < player.rank.length; ii++) {

            MenuScreen.store.writeByte(player.rank[ii]);
        }
        for (int ii = 0; ii < player.beastOwned.length; ii++) {

            MenuScreen.store.writeByte((byte) (player.beastOwned[ii] ? 0 : 1));
        }
        for (int ii = 0; ii < player.spoilFlags.length; ii++) {

            MenuScreen.store.writeByte((byte) (player.spoilFlags[ii] ? 0 : 1));
        }

        for (int ii = 0; ii < bestScores.length; ii++) {

            MenuScreen.store.writeInt(bestScores[ii]);
        }


        MenuScreen.store.writeByte(currentWeapon);

        MenuScreen.store.writeInt(inventory.stamp);

        MenuScreen.store.writeByte((byte) (player.helpShown ? 0 : 1));
        MenuScreen.store.writeByte((byte) (player.scriptRun ? 0 : 1));
        MenuScreen.store.writeByte((byte) (player.secondHelp ? 0 : 1));

        MenuScreen.store.writeByte((byte) (assetsReady ? 0 : 1));

        MenuScreen.store.writeInt(TokenCodes.score);


        // The main record is closed before the two inventory records are written under their own
        // names.
        MenuScreen.store.closeStore();


        inventory.saveSlots(saveName +"_Fast");
        inventory.save(saveName +"_ItemBag");
    }

    /**
     * Reads fields in the exact order saveGame wrote them. The arrays must already exist with the
     * same lengths as at save time, or every later field is read from the wrong offset.
     */
    public static void loadGame() {


        MenuScreen.store.openStore(saveName );

        for (int ii = 0; ii <= 151; ii++) {
            // Stats are stored as ints but cast back to short, so values outside the short range
            // do not survive the round trip.
            playerStats.getBuffer(WeaponController.playerId)[ii] = (short) MenuScreen.store.readInt();
        }
        for (int ii = 0; ii < locked.length; ii++) {
            locked[ii] = MenuScreen.store.readByte() == 0;
        }
        for (int ii = 0; ii < animating.length; ii++) {
            animating[ii] = MenuScreen.store.readByte() == 0;
        }
        for (int ii = 0; ii < done.length; ii++) {
            done[ii] = MenuScreen.store.readByte() == 0;
        }

        for (int ii = 0; ii < player.rank.length; ii++) {
            player.rank[ii] = MenuScreen.store.readByte();
        }
        for (int ii = 0; ii < player.beastOwned.length; ii++) {
            player.beastOwned[ii] = MenuScreen.store.readByte() == 0;
        }
        for (int ii = 0; ii < player.spoilFlags.length; ii++) {
            player.spoilFlags[ii] = MenuScreen.store.readByte() == 0;
        }

        for (int ii = 0; ii < bestScores.length; ii++) {
            bestScores[ii] = MenuScreen.store.readInt();
        }

        currentWeapon = MenuScreen.store.readByte();

        inventory.stamp=MenuScreen.store.readInt();

        player.helpShown =MenuScreen.store.readByte()==0;
        player.scriptRun = MenuScreen.store.readByte() == 0;
        player.secondHelp = MenuScreen.store.readByte() == 0;
        assetsReady=MenuScreen.store.readByte()==0;
        TokenCodes.score=MenuScreen.store.readInt();



        MenuScreen.store.closeStore();


        // The inventory is restored from its own two records only after the main record has been
        // closed.
        inventory.loadSlots(saveName +"_Fast");
        inventory.load(saveName +"_ItemBag");



    }

      /**
       * The size is 608 bytes for the stats, plus one byte per boolean and rank entry, 4 per best
       * score, then 1 + 4 + 4 + 4 = 13 for the single values that follow.
       */
      public static int computeSaveSize() {
        // 608: the 152 stat values at 4 bytes each
        final int size = 608
                + locked.length
                + animating.length
                + done.length
                + player.rank.length
                + player.beastOwned.length
                + player.spoilFlags.length
                + bestScores.length * 4
                + 1
                + 4
                + 4
                + 4;

        System.out.println("aLength:=============" + size);
        return size;
    }
      /**
       * Frame 30 of the iconSetId set is the backdrop. musicState then decides what goes on top: a
       * two-line blocking message with an overlay (-1), the HUD menu (0) or the loading view (1).
       */
      public static void drawStartScreen(CanvasPainter g) {

          game.spriteBanks.getEntry(iconSetId).drawFrame(g,30, 0, 0, 0);

        switch (musicState) {
            case -1:

                g.drawString("正版激活前", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 33);
                g.drawString("无法开启", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT + 30, 33);

                GameScreen.drawSoftKeys(g, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
                break;
            case 0:

                AppLoader.drawHud(g, nextMode, true);
                break;
            case 1:
                drawLoading(g);
                break;
            default:
                break;
        }
    }


    /**
     * Key handling for the start screen, keyed on musicState. Key 13 leaves through resetGame and
     * setupBonusStage, while key 12 in state 0 with a menu selection starts the engine on nextMode
     * and moves to state 1.
     */
    public static void handleKey6(int keyCode) {
        switch (musicState) {
            case -1:
                if (keyCode == 13) {
                    resetGame();
                    setupBonusStage();
                }
                    break;
            case 0:
                if (keyCode == 12) {

                    if (AppLoader.hud.advancePage()) {
                        musicState = 1;
                        AppLoader.engine.start(nextMode, 0);
                    }
                } else {
                     if (keyCode == 13) {

                        if (nextMode == 0) {
                            resetGame();
                            setupBonusStage();
                        } else if (nextMode == 1) {
                            resetGame();
                            setupBonusStage();
                        } else if (nextMode == 2) {
                            resetGame();
                            setupBonusStage();
                        } else if (nextMode == 8) {
                            // In mode 8 the order is reversed: the bonus stage is set up before
                            // resetGame. The cutscene flag is then cleared, input is reset if the
                            // player is uninitialised, and state 4 is forced.
                            setupBonusStage();
                            resetGame();
                            CommandExecutor.cutsceneActive = false;

                            if (!player.endFlag) {
                                player.updateWeapon((byte)3);
                            }
                            cheatUsed=true;
                            reset2();
                            setState((byte) 4);
                             // Script 5 is started only when no scripts are pending or running, so
                             // a script that is already queued is not duplicated.
                             if(game.viewport.getEffectTimer()==0&& game.viewport.getEffectCount()==0){
                                  game.viewport.startShake(game.viewport.SHAKE_RANDOM,(byte)0,(byte)5, (short)5);
                             }

                        } else {
                            resetGame();
                            setupBonusStage();
                        }
                    }
                }
                break;
            case 1:
                // When handleKey5 reports true during loading, musicState goes back to 0 and the
                // menu returns.
                if (handleKey5(keyCode)) {
                    resetState();
                }
                break;
            default:
                break;
        }
    }

    public static void resetState() {
        musicState = 0;
    }

     /**
      * Clears the screen to black and sets the colour to white. Every subState falls to the
      * default branch, which draws the full-screen overlay.
      */
     public void drawIntro(CanvasPainter g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameScene.SCREEN_WIDTH,GameScene.SCREEN_HEIGHT);

        g.setColor(0x00ffffff);

        switch (subState) {



            default:

                GameScreen.drawSoftKeys(g, (byte) -1, (byte) 1, 0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);

                break;

        }

    }

    /**
     * Releasing key 13 clears waiting.
     */
    public void onKeyReleased(int keyCode)
    {
        if(keyCode==13){
            waiting=false;
        }
    }

    /**
     * Reads five flags in the order saveSms writes them, with 0 meaning true. Each flag then
     * alters stats or items as it is applied.
     */
    public static void loadSms(){

        MenuScreen.store.openStore(saveName+"_SMS");

        hasKey=MenuScreen.store.readByte()==0;
        smsSecond=MenuScreen.store.readByte()==0;
        smsThird=MenuScreen.store.readByte()==0;
        smsFourth=MenuScreen.store.readByte()==0;
        forceAllowed=MenuScreen.store.readByte()==0;
        MenuScreen.store.closeStore();
        // Items 31 and 32 are added every time this runs with hasKey set and sound off, so
        // repeated loads add them again.
        if(hasKey && !MenuScreen.soundOn){
            inventory.addItems((short)31, (short)1);
            inventory.addItems((short)32, (short)1);
        }
        if(smsSecond){
            playerStats.getBuffer(WeaponController.playerId)[150]=4;
        }
        // Beast 12 is granted only if it is not owned yet, so stat 141 is raised at most once
        // however often the flags are reloaded.
        if(smsThird){
            if(!player.beastOwned[12]){
                   player.beastOwned[12]=true;
                   playerStats.getBuffer(WeaponController.playerId)[141]++;
            }

        }
        if(smsFourth){
            playerStats.getBuffer(WeaponController.playerId)[151]=4;
        }
        if(forceAllowed){

        }
    }

    /**
     * Writes a fixed five-byte record, one byte per flag in loadSms order, with 0 for true and 1
     * for false.
     */
    public static void saveSms(){
         int size = 5;

         MenuScreen.store.createStore(saveName+"_SMS",size);
         MenuScreen.store.writeByte((byte) (hasKey  ? 0 : 1));
         MenuScreen.store.writeByte((byte) (smsSecond  ? 0 : 1));
         MenuScreen.store.writeByte((byte) (smsThird  ? 0 : 1));
         MenuScreen.store.writeByte((byte) (smsFourth  ? 0 : 1));
         MenuScreen.store.writeByte((byte) (forceAllowed  ? 0 : 1));
         MenuScreen.store.closeStore();

    }
     public static void drawLoading(CanvasPainter painter)
    {
        AppLoader.engine.draw(painter);

        // The engine is switched to its idle state before applyStageBonus runs, so the bonus is
        // applied once per completed load and not on every frame afterwards.
        if(AppLoader.engine.state==AppLoader.engine.doneState)
        {
            AppLoader.engine.state=AppLoader.engine.idleState;
            applyStageBonus();
        }


    }
  
  /*
   * Holds game-wide static state shared by the menu, inventory, player controller and stats, and
   * runs a reward screen keyed by nextMode. refreshView shows the menu and HUD with the title for
   * nextMode, starts the engine in that mode and stores mode2 in AppLoader.flagByte. handleKey5
   * routes keys by engine state, and in state 5 key 12 calls resetGame, which hides the menu and
   * reads mode2 back from AppLoader.flagByte. applyStageBonus grants the reward for nextMode and
   * then saves. selectMusic maps a stage number to one of five MIDI tracks.
   */
   // Grants the reward that belongs to the selected mode, then saves.
   public static void applyStageBonus() {
      // Modes 5, 6 and any value without a branch grant nothing, but the save calls at the end
      // still run.
      if(nextMode == 0) {
         inventory.stamp += 10000;
      } else if(nextMode == 1) {
         smsSecond = true;
         // Mode 1 writes 4 into slot 150 of the player's buffer; mode 7 writes 4 into slot 151 in
         // the same way.
         playerStats.getBuffer(WeaponController.playerId)[150] = 4;
      } else if(nextMode == 2) {
         smsThird = true;
         player.owned[12] = true;
         // Slot 141 goes up by one on each application, so applying mode 2 twice leaves it two
         // higher, and items 31 and 32 are added once each time.
         ++playerStats.getBuffer(WeaponController.playerId)[141];
         hasKey = true;
         inventory.addItems((short)31, (short)1);
         inventory.addItems((short)32, (short)1);
      } else if(nextMode == 3) {
         playerStats.getBuffer(WeaponController.playerId)[138] += 2;
      } else if(nextMode == 4) {
         inventory.addItems((short)35, (short)5);
         inventory.addItems((short)37, (short)5);
         inventory.addItems((short)38, (short)5);
         inventory.addItems((short)39, (short)5);
         playerStats.getBuffer(WeaponController.playerId)[32] += 300;
         playerStats.getBuffer(WeaponController.playerId)[40] += 60;
         playerStats.getBuffer(WeaponController.playerId)[48] += 1000;
         playerStats.getBuffer(WeaponController.playerId)[56] += 30;
         playerStats.getBuffer(WeaponController.playerId)[64] += 500;
         playerStats.getBuffer(WeaponController.playerId)[72] += 40;
         playerStats.getBuffer(WeaponController.playerId)[80] += 20;
         playerStats.getBuffer(WeaponController.playerId)[88] += 20;
         playerStats.getBuffer(WeaponController.playerId)[96] += 20;
         playerStats.getBuffer(WeaponController.playerId)[104] += 10;
         playerStats.getBuffer(WeaponController.playerId)[112] += 10;
      } else if(nextMode == 7) {
         smsFourth = true;
         playerStats.getBuffer(WeaponController.playerId)[151] = 4;
      } else if(nextMode == 8) {
         player.levelUp();
         player.levelUp();
         // Slot 8 is read after both levelUp calls, so it takes slot 9 as it stands after them.
         playerStats.getBuffer(WeaponController.playerId)[8] = playerStats.getBuffer(WeaponController.playerId)[9];
         player.noEnemyActive = true;
         player.noEnemyTicks = 0;
         player.noEnemyTime = 10;
      } else if(nextMode == 9) {
         forceAllowed = true;
      }

      // Runs for every mode, so the flags and buffer changes above are written out together.
      saveSms();
      saveGame();
   }

   public static void refreshView() {
      // The sound is stopped before the menu opens; resetGame starts it again under the same
      // linkOpen check.
      if(MenuScreen.linkOpen) {
         MenuScreen.stopSound();
      }

      gameMenu.pauseGame();
      TextLayout.setMetrics(GameScreen2.textFont.cellWidth, GameScreen2.textFont.lineHeight, MenuScreen.colorTable);
      AppLoader.hud.reset();
      AppLoader.hud.setText(AppLoader.engine.getTitle(nextMode));
      AppLoader.hud.setPaging(false);
      AppLoader.hud.setSize(GameScene.SCREEN_WIDTH - 30, GameScene.SCREEN_HEIGHT - 50);
      AppLoader.hud.layout();
      // For example, nextMode 9 gives musicState 0 whatever forceAllowed holds, while nextMode 3
      // with forceAllowed false gives -1.
      if(nextMode == 9) {
         musicState = 0;
      } else if(forceAllowed) {
         musicState = 0;
      } else {
         musicState = -1;
      }

      AppLoader.engine.start(nextMode, 0);
      AppLoader.flagByte = mode2;
   }

   public static void setupBonusStage() {
      if(nextMode == 8) {
         CommandExecutor.cutsceneActive = false;
         // updateWeapon is skipped when input is already locked.
         if(!player.endFlag) {
            player.updateWeapon((byte)3);
         }

         cheatUsed = true;
         reset2();
         setState((byte)4);
         TextLayout.setMetrics(14, 14, MenuScreen.colorTable);
         // The scroll runs only when the viewport sits at 0,0 on both axes, so an already scrolled
         // view is left where it is.
         if(game.viewport.getEffectTimer() == 0 && game.viewport.getEffectCount() == 0) {
            game.viewport.startShake(game.viewport.SHAKE_RANDOM, (byte)0, (byte)5, (short)5);
         }
      }

   }

   public static void resetGame() {
      AppLoader.hud.reset();
      gameMenu.unpauseGame();
      mode2 = AppLoader.flagByte;
      resetFlag = 1;
      nextMode = 0;
      resetFlag = 0;
      if(MenuScreen.linkOpen) {
         MenuScreen.startSound();
      }

      game.frameSet.setPartType(game.layerCount, game.mapId, (byte)0);
      TextLayout.setMetrics(14, 14, MenuScreen.colorTable);
   }

   public static boolean handleKey5(int key) {
      // Returns true only for key 13 in states 1 and 3 and key 12 in state 5; all other keys and
      // states return false.
      switch(AppLoader.engine.state) {
      case 1:
         // Keys 14 and 0 move back, and keys 15 and 1 move forward, through the engine's
         // selection.
         if(key == 14 || key == 0) {
            AppLoader.engine.selectPrevious();
         } else if(key == 15 || key == 1) {
            AppLoader.engine.selectNext();
         } else if(key == 12) {
            // Key 12 restores the state saved in returnState and resets the payment screen's
            // paging.
            AppLoader.engine.state = AppLoader.engine.returnState;
            SmsPaymentScreen.resetPaging();
         } else if(key == 13) {
            musicState = 0;
            return true;
         }
      case 2:
      case 4:
      default:
         break;
      case 3:
         if(key == 12) {
            AppLoader.engine.confirm();
         } else if(key == 13) {
            AppLoader.engine.cancel();
            return true;
         }
         break;
      // Whatever nextMode is, resetGame runs, then addBubble(64, 0) is called.
      case 5:
         if(key == 12) {
            if(nextMode == 0) {
               resetGame();
            } else if(nextMode == 1) {
               resetGame();
            } else if(nextMode == 2) {
               resetGame();
            } else if(nextMode == 8) {
               resetGame();
            } else {
               resetGame();
            }

            addBubble((byte)64, 0);
            return true;
         }
      }

      return false;
   }

   // Picks the background track for the given stage.
   public void selectMusic(int stage) {
      // A stage in none of these lists makes no playSound call.
      if(stage == 0 || stage == 1 || stage == 2 || stage == 65 || stage == 66 || stage == 67 || stage == 68 || stage == 100) {
         MenuScreen.playSound("/game1.mid");
      } else if(stage == 3 || stage == 4 || stage == 5 || stage == 6 || stage == 7 || stage == 9 || stage == 10 || stage == 11 || stage == 12 || stage == 14 || stage == 15 || stage == 16 || stage == 17 || stage == 20 || stage == 25 || stage == 26 || stage == 28 || stage == 29 || stage == 33 || stage == 34 || stage == 35 || stage == 49 || stage == 50 || stage == 51 || stage == 53 || stage == 54 || stage == 56 || stage == 57 || stage == 58) {
         MenuScreen.playSound("/game2.mid");
      } else if(stage == 8 || stage == 13 || stage == 19 || stage == 27 || stage == 36 || stage == 37 || stage == 38) {
         MenuScreen.playSound("/game3.mid");
      } else if(stage == 18 || stage == 21 || stage == 22 || stage == 23 || stage == 24) {
         MenuScreen.playSound("/game4.mid");
      } else if(stage == 30 || stage == 31 || stage == 32 || stage == 40 || stage == 41 || stage == 42 || stage == 43 || stage == 44 || stage == 45 || stage == 46 || stage == 47 || stage == 48 || stage == 41 || stage == 52 || stage == 55 || stage == 59 || stage == 60 || stage == 61 || stage == 62 || stage == 63 || stage == 64 || stage == 69) {
         MenuScreen.playSound("/game5.mid");
      }

   }
}
