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
import app.text.TextLayout;
import app.tiles.TileMap;
import app.tiles.TileTable;
import app.ui.Listener;
import app.ui.UiScreen;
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
  static boolean active2;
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
  SweepPainter bubbleBar;
  SweepPainter secondaryPainter;
  TileTransition animator;
  static GameScene game;
  static UiScreen animator2;
  UiScreen backgroundPainter;
  public static KeyMapper fontRenderer;
  public static TileMap playerStats;
  public static UnitMover battleSystem;
  public static BlockSearch 道具表_pad;
  public static WeaponController player;
  public static TileTable roleTable;
  public static CommandExecutor audio;
  public static SpriteSlots hud;
  public static UnitController2 effects;
  static GameScreen gameMenu;
  public static byte mode2 = 0;
  public static final byte PHASE_0 = 0;
  public static final byte PHASE_1 = 1;
  public static final byte PHASE_2 = 2;
  public static final byte PHASE_3 = 3;
  public static final byte PHASE_4 = 4;
  public static final byte PHASE_5 = 5;
  public static final byte PHASE_6 = 6;
  private boolean startPending = false;
  byte pendingItem;
  static boolean paused = false;
  static boolean busy = false;
  byte animStep;
  short[] itemCosts = {
      28, 15, 14, 999, 19, 999, 21, 7, 1000, 22, 1000, 17, 5, 20, 9, 30, 999, 
      18, 38, 30, 1000, 999, 18, 15, 99, 999, 999, 999, 999, 2 };
  
  ResourceCursor cursorMenu;
  ResourceCursor bagSlots;
  ResourceCursor shopPanel;
  ResourceCursor bankPanel;
  static ChainGrid inventory;
  final byte startLevel;
  final short startGold;
  final byte startMode;
  final byte maxLevel;
  
  static short iconSetId;
  short optionSetId;
  short iconFrame;
  short avatarSlot;
  
  static short yzIndex;
  static short ui4Index;
  
  static short faceIndex;
  static short aimIndex;
  ImageSprite titleSprite;
  static ImageSprite fontImage;
  static ImageSprite bufferSprite;
  static ImageSprite panelSprite;
  short[][] bubbleFrames;
  short[][] attributeText;
  short[][] mapText;
  short[][] faceImages;
  short[][] dialogImages;
  short[][] iconImages2;
  short[][] altIconImages;
  short[][] beginText;
  short[][] buttonImages;
  short[][] frames;
  short[][] bitmaps;
  static short[][] nameText;
  byte animFrame;
  byte menuPage;
  byte subState3;
  byte mode;
  byte slotIndex;
  byte cursorRow;
  byte cursorCol;
  int scrollOffset2;
  int tick;
  boolean pending;
  byte exitCode;
  static byte currentWeapon;
  boolean dirty;
  byte frame;
  static short hitX;
  static short hitY;
  short[] positions;
  static byte[] levelTable = {
      1, 1, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5, 6, 6, 6, 7, 
      7, 8, 2, 2, 2, 3, 3, 3, 4, 4, 4, 3, 3, 4, 5, 5, 5, 5, 
      5, 5, 5, 6, 6, 6, 6, 7, 8, 8, 8, 8, 8, 8 };
  
  byte[] counters;
  short[] itemOffsets;
  byte[] actionFlags;
  static boolean[] locked;
  static boolean[] animating;
  static boolean[] done;
  static byte comboCount = 0;
  static byte missCount = 0;
  static byte hp = 0;
  static byte mp = 0;
  static int[] exp = new int[51];
  static short atk = 0;
  static short def = 0;
  static short agi = 0;
  static short spr = 0;
  static short spd = 0;
  static short statTotal;
  /**
   * slideOffset starts at this same value, 200.
   */
  static final short LIMIT = 200;
  static short slideOffset = 200;
  static byte hover;
  static byte phaseTimer;
  short blinkTimer;
  byte idleTicks;
  boolean showHud;
  static boolean active;
  static boolean busy2;
  static boolean busyFlag;
  boolean bossMode;
  short[][] images;
  byte state;
  short bgWidth;
  byte blinkTick;
  byte focusState;
  byte quantity;
  int price;
  short[] currentImage;
  static byte kind;
  static short blinkCounter;
  /**
   * Starts at half the screen height as given by GameScene.
   */
  static short awayY = GameScene.HALF_SCREEN_HEIGHT;
  static short itemCount;
  static short blinkCount;
  static short sprite1Id;
  static short cursorX;
  static short sprite3Id;
  boolean powerShown;
  static short powerValue;
  static short cursorY;
  static short[][] over1Text;
  static short[][] over2Text;
  static short[][] panelFrames;
  static short[][] itemNames;
  short[][] goodNameText;
  short[][] panelSprites;
  short[][] helpAjText;
  short[][] helpGzText;
  short[][] helpWqText;
  short[] iconImages;
  short[][] taskTable;
  static boolean cheatUsed;
  int confirmState;
  byte moveCount;
  byte scrollOffset;
  byte hintLevel;
  byte selectedIndex;
  byte flashTimer;
  final byte barCount;
  byte cursor;
  final byte initA;
  final byte initB;
  final byte initC;
  final byte initD;
  final byte initE;
  final byte initF;
  final byte initG;
  final byte initH;
  byte subState2;
  byte menuIndex;
  byte[] menuItems;
  byte[] optionOffsets;
  byte ringIndex;
  final byte lineCount;
  static boolean bonusUsed;
  byte reserveCount;
  static boolean hudVisible;
  static byte frameCounter;
  static byte lockLevel;
  static byte lockCount;
  static short elapsed;
  static boolean fadeDirection;
  static boolean overlayActive;
  static boolean overlayPending;
  static boolean overlayDone;
  static boolean overlayFinished;
  static int levelTicks;
  static boolean popupVisible;
  static int popupFrame;
  static byte popupPhase = 0;
  static short popupHeight;
  static short popupOffset;
  /**
   * The five text arrays are parallel and share one slot index from 0 to 4, so a slot's flag,
   * timer, frame, image and value must be written together.
   */
  static boolean[] textActive = new boolean[5];
  static byte[] textTimers = new byte[5];
  static byte[] textFrames = new byte[5];
  static byte[] textImages = new byte[5];
  static int[] textValues = new int[5];
  static byte wordIndex;
  static boolean 文字即时消失_pad;
  static short lastScore;
  static byte textLifetime = 30;
  static byte flashCount;
  static byte soundIndex;
  /**
   * Parallel arrays like the text slots, five entries each, indexed by the same bubble slot.
   */
  static boolean[] bubbleActive = new boolean[5];
  static short[] bubbleOffsets = new short[5];
  static byte[] bubbleImages = new byte[5];
  static int[] bubbleValues = new int[5];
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
  static SpriteSwarm[] 动画精灵组_图块;
  static ImageSprite[] 图片图块;
  boolean particlesLoaded;
  byte bossPhase;
  /**
   * Used as the prefix of the record store name; initScene opens saveName + "_SMS".
   */
  static String saveName = "HXWJT";
  static boolean assetsReady;
  static byte musicState;
  byte wrapCount;
  byte shakeCount;
  byte subState;
  boolean waiting;
  static int nextMode;
  static byte resetFlag;
  static boolean pendingSave = false;
  static boolean hasKey;
  static boolean smsSecond;
  static boolean smsThird;
  static boolean smsFourth;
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
    reserveCount = 5;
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
  public static void showMessage(String message) { audio.actionTable.load(message);audio.actionTable.jumpTo(message, false); }
  

  /**
   * The order of construction matters: game is assigned before any subsystem that takes it, and
   * 道具表_pad is created before battleSystem, which receives both game.frameSet and 道具表_pad.
   */
  protected void initScene(GameScreen screen, GameScene scene)
  {
    gameMenu = screen;
    game = scene;
    
    effects = new UnitController2(game);
    // effects is attached to game.frameSet right after it is built, so the frame set can reach it
    // from the first frame.
    game.frameSet.attach(effects);
    game.setSpawnEnabled();
    fontRenderer = new KeyMapper(game);
    fontRenderer.init();
    
    playerStats = new TileMap();
    animator2 = new UiScreen(game);
    backgroundPainter = new UiScreen(game);
    道具表_pad = new BlockSearch(game);
    battleSystem = new UnitMover(game.frameSet, 道具表_pad);
    
    bubbleBar = new SweepPainter();
    bubbleBar.setSize(100, 100);
    bubbleBar.setFill(200, 1186594);
    
    animator = new TileTransition(GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
    
    hud = new SpriteSlots(game.viewport);
    hud.allocate(20);
    
    roleTable = new TileTable();
    // An IOException from any load skips the rest of this block, including the creation of audio,
    // and execution goes on after the stack trace is printed.
    try {
      animator2.load("UISystem.dat");
      backgroundPainter.load("UIMap.dat");
      MathUtil.loadSqrt("/gd/sqrt.dat");
      MathUtil.loadSin("/gd/sin.dat");
      ItemData.init();
      ItemData.load("/gd/item.str");
      game.actorSet.init();
      playerStats.load("/gd/property.dat");
      playerStats.prepare((short)50);
      battleSystem.allocate((short)200);
      roleTable.loadRoles("/gd/role.dat");
      roleTable.loadLoss("/gd/loss.dat");
      roleTable.loadNpcs("/gd/npc.dat");
      
      audio = new CommandExecutor(gameMenu, game);
      // The debug script runs only when runState is 1 and the config has been loaded; otherwise
      // audio starts with no script.
      if ((DebugConfig.runState == 1) && (DebugConfig.configLoaded)) {
        audio.actionTable.load(DebugConfig.scriptName);
        audio.actionTable.jumpTo(DebugConfig.scriptSegmentName, false);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    // mode2 is reset here, so the first updateState after initScene does not take the mode2 == 1
    // branch unless something sets it in between.
    mode2 = 0;
    
    // 15 by 15 matches the tile size that applyRoundState restores when no tile 23 is found.
    game.viewport.setTileSize((short)15, (short)15);
    
    // Assets and init run before WeaponController is built, because the controller receives this
    // and may read what they prepare.
    loadAssets();
    init();
    
    player = new WeaponController(game, this);
    player.init();
    
    // With soundOn, the saved game is loaded and bonusUsed is set while startPending stays false,
    // so the next updateState loads map 100. Otherwise startPending makes it load
    // DebugConfig.sceneId instead. Both paths read the "_SMS" record if it exists.
    if (MenuScreen.soundOn) {
      loadGame();
      MenuScreen.recordStore.open(saveName + "_SMS");
      
      if (MenuScreen.recordStore.exists(saveName + "_SMS")) {
        loadSms();
      }
      
      bonusUsed = true;
      startPending = false;
    } else {
      startPending = true;
      MenuScreen.recordStore.open(saveName + "_SMS");
      
      if (MenuScreen.recordStore.exists(saveName + "_SMS")) {
        loadSms();
      }
      
      MenuScreen.recordStore.close();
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
    player.onPause();
    hud.release();
    game.viewport.release();
    roleTable.clear();
    roleTable.release();
    roleTable.reset();
    fontRenderer.release();
    game.clear();
    game.actorSet.release();
    battleSystem.release();
    playerStats.release();
    effects = null;
    animator2.release();
    backgroundPainter.release();
    MathUtil.clear();MathUtil.release();
    releaseResources();
    bubbleBar.release();bubbleBar.clear();bubbleBar = null;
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
      game.viewport.loadMap((short)(byte)DebugConfig.sceneId, DebugConfig.conditionId);
      resetStage();
    } else if (mode2 == 1) {
      // pendingItem is used as the map id; the stage is reset and saved right after loading.
      game.viewport.loadMap((short)pendingItem, (byte)0);
      resetStage();
      saveGame();
    } else if (bonusUsed) {
      game.viewport.loadMap((short)100, (byte)0);
      saveGame();
      addBubble((byte)64, 0);
    } else {
      game.viewport.loadDefault();
    }
    
    TextLayout.configure(14, 14, MenuScreen.colorTable);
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
      battleSystem.load(game.viewport.getMapId(), game.viewport.getEntryId());
      hud.selectSlot(game.viewport.getMapId(), game.viewport.getEntryId());
    } catch (IOException e) {
      e.printStackTrace();
    }
    
    // Every per-round player flag is cleared so that nothing from the previous map, such as
    // firing, stun or charge level, carries over.
    player.firing = false;
    player.charging = false;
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
    player.blocking = false;
    player.invincible = false;
    player.falling = false;
    player.climbing = false;
    player.attacking = false;
    player.comboCount = 0;
    player.knockedBack = false;
    player.reloading = false;
    player.aiming = false;
    player.chargeLevel = 0;
    UnitController2.aiEnabled = true;
    effects.visible = false;
    
    hudVisible = false;
    active2 = false;
    
    active = false;
    
    audio.scrollActive = false;
    player.resetShot();
    
    loadIcons();
    
    game.viewport.resetCamera();
    game.viewport.resetObjects();
    
    // Map 100 uses state 1 and hides the HUD, and map 0 uses state 5. Maps 2 and 66 get free
    // movement and a fixed start at the horizontal centre, 100 pixels above the bottom edge. All
    // other maps use state 0.
    if (game.viewport.getMapId() == 100) {
      setState((byte)1);
      showHud = false;
      player.freeMove = false;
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
      player.freeMove = false;
      showHud = false;
    }
    else if (game.viewport.getMapId() == 2) {
      setState((byte)0);
      player.freeMove = true;
      showHud = false;
      game.viewport.setFacing(1, (byte)0);
      game.viewport.setAction(1, (byte)0);
      game.viewport.place(GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 100, 15, 15);
    }
    else if (game.viewport.getMapId() == 3) {
      setState((byte)0);
      showHud = true;
      player.freeMove = false;
    }
    else if (game.viewport.getMapId() == 66) {
      setState((byte)0);
      player.freeMove = true;
      showHud = false;
      game.viewport.setFacing(1, (byte)0);
      game.viewport.setAction(1, (byte)0);
      game.viewport.place(GameScene.HALF_SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - 100, 15, 15);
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
      player.freeMove = false;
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
      if (game.frameSet.getTile(game.layerCount, game.mapId) == 23) {
        game.viewport.setPosition((short)game.layerCount, game.mapId);
        game.viewport.moveTo(game.frameSet.tileX(game.layerCount, game.mapId), game.frameSet.tileY(game.layerCount, game.mapId));
        game.frameSet.setTile(game.layerCount, game.mapId, (byte)playerStats.getBuffer(WeaponController.playerId)[133]);
        player.m = true;
        player.fireMode = 0;
      } else {
        game.viewport.setPosition((short)game.layerCount, game.mapId);
        game.viewport.setTileSize((short)15, (short)15);
        player.m = false;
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
    
    // Particle type 0 goes with HUD bounds (0, SCREEN_HEIGHT, 1) and type 1 with (0, 0, 1). Maps
    // in neither list, for example 0, get no initParticles call.
    if ((game.viewport.getMapId() == 30) || (game.viewport.getMapId() == 31) || (game.viewport.getMapId() == 32) || 
      (game.viewport.getMapId() == 36) || (game.viewport.getMapId() == 37) || (game.viewport.getMapId() == 38) || 
      (game.viewport.getMapId() == 59) || (game.viewport.getMapId() == 62) || (game.viewport.getMapId() == 64) || 
      (game.viewport.getMapId() == 69)) {
      initParticles((byte)0);
      setHudBounds(0, GameScene.SCREEN_HEIGHT, 1);
    }
    else if ((game.viewport.getMapId() == 14) || (game.viewport.getMapId() == 15) || (game.viewport.getMapId() == 16) || (game.viewport.getMapId() == 17) || (game.viewport.getMapId() == 21) || (game.viewport.getMapId() == 22) || (game.viewport.getMapId() == 23) || (game.viewport.getMapId() == 24) || (game.viewport.getMapId() == 27) || (game.viewport.getMapId() == 56) || (game.viewport.getMapId() == 57) || (game.viewport.getMapId() == 60) || (game.viewport.getMapId() == 61) || (game.viewport.getMapId() == 67)) {
      initParticles((byte)1);
      setHudBounds(0, 0, 1);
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
    hud.release();
    
    game.frameSet.clear();
    game.stringTable.clear();
    game.spriteBanks.clear();
    game.actorSet.reset();
    battleSystem.clear();
    // Resets the player stats with argument 1 instead of releasing them, since dispose is the only
    // place here that calls playerStats.release.
    playerStats.reset((short)1);
    // The script is stopped before its queue is cleared and reset, so no queued command runs
    // against the map being dropped.
    audio.actionTable.stop();
    audio.actionTable.clearQueue();
    audio.actionTable.reset();
  }
}
