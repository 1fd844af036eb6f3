/*
 * Maps numeric script command ids onto game actions so that a script engine can drive the camera,
 * sprites, dialogue menus, timed waits and screen effects. The ScriptManager is built with this
 * object as its resolver, and it calls back in three ways: resolveInt for computed values,
 * lookupFlags to start a command, and checkCondition to poll whether a started command has
 * finished. Starting and polling share instance state, such as the menu, wait, scroll and loop
 * fields, so a command's completion test only makes sense after its start branch has run. onStep
 * and the two paint methods are driven from outside each frame; they advance or signal that same
 * state.
 */
import app.anim.res.GameScene;
import app.font.CanvasPainter;
import app.collections.MathUtil;
import app.script.engine.ScriptManager;
import app.script.engine.ValueResolver;
import app.text.BitmapFont;
import app.text.TextLayout;

public class CommandExecutor
  implements ValueResolver
{
  final byte cellSizeA = 5;

  final byte cellSizeB = 5;

  final byte cellSizeC = 5;

  final byte maxSlots = 15;

  /**
   * Owns the running scripts; argument getters on it are indexed by the global slot the engine
   * passes in, with the argument position as the second byte.
   */
  ScriptManager actionTable;

  GameScreen scene;

  GameScene context;

  /**
   * Becomes true only when checkMenuConfirm sees the last page confirmed; closeMenu waits for it
   * before tearing the menu down.
   */
  private boolean menuActive = false;

  /**
   * Set by showMenu or showTextMenu and cleared by closeMenu; drawMenu and checkMenuConfirm do
   * nothing while it is false.
   */
  private boolean menuReady = false;

  /**
   * Layout selector taken from the show command's argument: -1 and -2 pick portrait-less boxes, 0
   * and any other value pick a box with a portrait and a speaker name indexed by this value.
   */
  private byte menuMode = 0;

  private final short screenBaseX = 240;

  private final short screenBaseY = 58;

  private TextLayout menu;

  /**
   * Static id of the sprite added on layer 8 when a menu opens, or -1 when none is held; closeMenu
   * removes that sprite and resets this to -1.
   */
  public static short pendingMenuId = -1;

  /**
   * Frame index into the ui4 sprite bank: 0 for mode -1, 1 for mode -2 or 0, 2 for any other mode.
   */
  public byte menuType;

  /**
   * Horizontal slide distance of the portrait, reset to 0 on each show and grown by drawMenu.
   */
  private short menuScroll;

  public static boolean cutsceneActive = false;

  public static boolean paused = false;

  /**
   * Wait state for command 29: startWait arms it, checkWait sets waitDone when onStep reports the
   * matching value, and tickWait clears all four fields on completion.
   */
  private boolean waitingFor = false;

  private boolean waitDone = false;

  private short waitCount = 0;

  private int waitTarget = 0;

  /**
   * Same pattern as the wait fields but with no counter: startCount arms, checkCountTarget
   * signals, checkCount consumes.
   */
  private boolean countingActive = false;

  private boolean countDone = false;

  private int countTarget = 0;

  /**
   * Letterbox bar state: command 37 starts growing bars toward scrollTarget, command 102 sets
   * scrollReverse so drawScroll shrinks them and then turns scrollActive off.
   */
  boolean scrollActive;

  boolean scrollReverse;

  int scrollOffset;

  int scrollTarget;

  /**
   * Counter for command 103: startLoopCount sets the total and advanceLoop counts polls up to it.
   */
  int loopCount;

  int loopTotal;

  boolean loopActive;

  /**
   * Remembered by the six-argument createSprite so that command 107 can remove the same sprite
   * later; a second create overwrites them.
   */
  byte spriteLayer;

  short spriteId;

  /**
   * Id from the last setBulletSprite call, removed from layer 6 by releaseBullet.
   */
  short bulletId;

  public CommandExecutor(GameScreen scene, GameScene context)
  {
    this.context = context;

    this.actionTable = new ScriptManager();

    // Passes this object to the manager before scene is assigned, so the script engine reaches
    // this class's resolver methods from the start.
    this.actionTable.init(this, (byte)20, (byte)10, (byte)30, false, 
      false);
    this.scene = scene;
    this.menu = new TextLayout();
  }

  /**
   * Stops scripts before freeing them and resetting the manager; afterwards actionTable and scene
   * are null, so any further command or resolve call on this object throws a NullPointerException.
   */
  public void release()
  {
    this.actionTable.stopAll();
    this.actionTable.freeDeadScripts();
    this.actionTable.reset();
    this.actionTable = null;
    this.scene = null;
  }

  /**
   * Ids 9 to 11 read raw arguments 0 and 1; 10 and 11 treat them as layer and island to look up a
   * sprite's x or y. Any other id yields 0.
   */
  public int resolveInt(byte scriptId, byte globalSlot)
  {
    if (scriptId == 9)
    {
      return randomInRange(this.actionTable.getRawArg(globalSlot, (byte)0), this.actionTable.getRawArg(globalSlot, (byte)1));
    }if (scriptId == 10)
    {
      return getSpriteX((byte)this.actionTable.getRawArg(globalSlot, (byte)0), this.actionTable.getRawArg(globalSlot, (byte)1));
    }if (scriptId == 11)
    {
      return getSpriteY((byte)this.actionTable.getRawArg(globalSlot, (byte)0), this.actionTable.getRawArg(globalSlot, (byte)1));
    }
    return 0;
  }

  /**
   * Polled repeatedly after lookupFlags started a command with the same id; true means the command
   * is finished.
   */
  public boolean checkCondition(byte scriptId, byte globalSlot)
  {
    if ((scriptId == 1) || (scriptId == 7))
    {
      // Ids 1 and 7 start viewport motion through moveHero and selectItem, so they finish once the
      // viewport reports it has stopped.
      if (this.context.viewport.isStopped())
        return true;
    }
    else
    {
      // Argument 5 is the delay: once the engine's wait count for this slot reaches it, the sprite
      // found from arguments 0 and 1 is deactivated. With delay 10 the check fails for counts 0 to
      // 9 and succeeds at 10.
      if (scriptId == 3)
        return trySpawn((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, 
          (byte)5), this.actionTable.getWaitCount(globalSlot));
      if (scriptId == 19)
        return closeMenu();
      if (scriptId == 29)
        return tickWait(this.actionTable.getIntArg(globalSlot, (byte)1));
      if (scriptId == 103)
        return advanceLoop();
      if (scriptId == 108)
        return fireBullet(globalSlot);
      if (scriptId == 111)
        return isDone();
      if (scriptId == 112) {
        return isAttackReady();
      }
    }
    return false;
  }

  // Runs the script command with the given id
  public byte lookupFlags(byte scriptId, byte globalSlot)
  {
    // Stays 0 for commands that finish immediately; commands needing a later checkCondition poll
    // set it to 1 or 3 through their helpers, and id 18 sets 1 directly.
    byte result = 0;

    if (scriptId == 1)
      result = moveHero(this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, 
        (byte)2));
    else if (scriptId == 2)
      moveCursor(this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1));
    else if (scriptId == 7)
      result = selectItem((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, 
        (byte)1));
    else if (scriptId == 8)
      setItemRotation((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, 
        (byte)1));
    else if (scriptId == 3)
      result = createSprite((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, 
        (byte)2), this.actionTable.getIntArg(globalSlot, (byte)3), this.actionTable.getIntArg(globalSlot, 
        (byte)4));
    else if (scriptId == 4)
      setSpriteX((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, 
        (byte)2));
    else if (scriptId == 5)
      setSpriteColumn((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, 
        (byte)3));
    else if (scriptId == 6)
      setSpriteRow((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, 
        (byte)3));
    else if (scriptId == 32)
      placeSprite((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, 
        (byte)3), this.actionTable.getIntArg(globalSlot, (byte)4));
    else if (scriptId == 12)
      setSpriteAttrs((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, 
        (byte)2), this.actionTable.getIntArg(globalSlot, (byte)3), this.actionTable.getIntArg(globalSlot, 
        (byte)4), this.actionTable.getIntArg(globalSlot, (byte)5));
    else if (scriptId == 13)
      setPlayerPos(this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1));
    else if (scriptId == 14)
      resetHeroState();
    else if (scriptId == 15)
      spawnMany(globalSlot, this.actionTable.getIntArg(globalSlot, (byte)0));
    else if (scriptId == 16)
      spawnManyAt(globalSlot, this.actionTable.getIntArg(globalSlot, (byte)0));
    else if (scriptId == 17)
    {
      // Clears all four overlay flags that commands 111 and 112 set and poll, so a pending overlay
      // from an earlier script does not satisfy a new poll.
      this.actionTable.markDirty(globalSlot);
      GameState.overlayActive = false;
      GameState.overlayPending = false;
      GameState.overlayDone = false;
      GameState.overlayFinished = false;
      // Only when the entity at context.layerCount and context.mapId has resource index 23 is the
      // viewport jumped to it and its part type taken from player stats data.
      if (this.context.frameSet.getResourceIndex(this.context.layerCount, this.context.mapId) == 23)
      {
        this.context.viewport.moveTo(this.context.frameSet.getX(this.context.layerCount, this.context.mapId), this.context.frameSet.getY(this.context.layerCount, this.context.mapId));
        this.context.frameSet.setPartType(this.context.layerCount, this.context.mapId, (byte)GameState.playerStats.getData(WeaponController.playerId)[133]);
      }
    }
    else if (scriptId == 18)
      result = 1;
    else if (scriptId == 19)
      result = showMenu(this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getShortArray(globalSlot, (byte)1));
    else if (scriptId == 20)
      runSceneA(this.actionTable.getIntArg(globalSlot, (byte)0));
    else if (scriptId == 21)
      runSceneB(this.actionTable.getIntArg(globalSlot, (byte)0));
    else if (scriptId == 22)
      endCutscene();
    else if (scriptId == 23)
      clearCutscene();
    else if (scriptId == 25)
      unpause();
    else if (scriptId == 26)
      pause();
    else if (scriptId == 29)
      result = startWait(this.actionTable.getIntArg(globalSlot, (byte)0));
    else if (scriptId == 30)
      moveSprite(this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, (byte)2), this.actionTable.getIntArg(globalSlot, (byte)3));
    else if (scriptId == 31)
      resetMovement();
    else if (scriptId == 33)
      setSpriteFrame((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, (byte)5), this.actionTable.getIntArg(globalSlot, (byte)3), this.actionTable.getIntArg(globalSlot, (byte)4));
    else if (scriptId == 34)
      clearSprite((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1));
    else if (scriptId == 35)
      setSpriteFrameB((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, (byte)5), this.actionTable.getIntArg(globalSlot, (byte)3), this.actionTable.getIntArg(globalSlot, (byte)4));
    else if (scriptId == 36)
      GameState.active = true;
    else if (scriptId == 37)
    {
      // Growth restarts from zero with the target height from argument 0; the bars appear only
      // through drawScroll.
      this.scrollActive = true;
      this.scrollReverse = false;
      this.scrollOffset = 0;
      this.scrollTarget = this.actionTable.getIntArg(globalSlot, (byte)0);
    }
    else if (scriptId == 100)
      GameState.player.endFlag = true;
    else if (scriptId == 101)
    {
      GameState.player.endFlag = false;
      // Clearing endFlag happens for every scene, but the animation settings on Y index 1 change
      // only for scene ids 2 and 66.
      if ((this.context.viewport.getSceneId() == 2) || (this.context.viewport.getSceneId() == 66))
      {
        this.context.viewport.setAnimModeY(1, (byte)2);
        this.context.viewport.setAnimSpanY(1, (byte)8);
      }
    }
    else if (scriptId == 102)
      this.scrollReverse = true;
    else if (scriptId == 103)
      result = startLoopCount(this.actionTable.getIntArg(globalSlot, (byte)0));
    else if (scriptId == 104)
      UnitController2.aiEnabled = true;
    else if (scriptId == 105)
      UnitController2.aiEnabled = false;
    else if (scriptId == 106)
      createSprite((byte)this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, (byte)2), this.actionTable.getIntArg(globalSlot, (byte)3), this.actionTable.getIntArg(globalSlot, (byte)4), this.actionTable.getIntArg(globalSlot, (byte)5));
    else if (scriptId == 107)
      releaseSprite();
    else if (scriptId == 108)
      result = setBulletPos(this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, (byte)2), this.actionTable.getIntArg(globalSlot, (byte)3), this.actionTable.getIntArg(globalSlot, (byte)4));
    else if (scriptId == 109)
      setBulletSprite(this.actionTable.getIntArg(globalSlot, (byte)0), this.actionTable.getIntArg(globalSlot, (byte)1), this.actionTable.getIntArg(globalSlot, (byte)2));
    else if (scriptId == 110)
      releaseBullet();
    else if (scriptId == 111)
      result = setTalkFlag();
    else if (scriptId == 112)
      result = setBattleFlag();
    else if (scriptId == 113)
    {
      GameState.bonusUsed = true;
      GameState.busy = true;
    }
    else if (scriptId == 114)
    {
      GameState.ready = true;
    }
    else if (scriptId == 115)
    {
      GameState.ready = false;
    }
    else if (scriptId == 116)
    {
      this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte)this.actionTable.getIntArg(globalSlot, (byte)0), (byte)this.actionTable.getIntArg(globalSlot, (byte)1), (short)0);
    }
    else if (scriptId == 117)
    {
      this.context.viewport.stopShake();
    }
    else if (scriptId == 118)
    {
      GameState.setState((byte)5);
    }
    else if (scriptId == 119)
    {
      // Starts the exit sequence: timer reset, cutscene flag raised and AI disabled together with
      // a fading viewport shake.
      GameState.player.exitTimer = 0;
      GameState.player.exiting = true;
      cutsceneActive = true;
      UnitController2.aiEnabled = false;
      this.context.viewport.startShake(this.context.viewport.SHAKE_FADE, (byte)5, (byte)5, (short)0);
    }
    return result;
  }

  /**
   * Returns 3 so the engine polls id 111, which completes once another part of the game sets
   * GameState.overlayDone.
   */
  private byte setTalkFlag()
  {
    GameState.overlayActive = true;
    return 3;
  }

  private byte setBattleFlag()
  {
    GameState.overlayPending = true;
    return 3;
  }

  /**
   * Completion test for command 111; command 17 resets the flag it reads.
   */
  public boolean isDone()
  {
    return GameState.overlayDone;
  }

  public boolean isAttackReady()
  {
    return GameState.overlayFinished;
  }

  /**
   * Activates a sprite by layer and island, then sets its part type from argument 5 and velocity
   * from arguments 3 and 4, as command 33 passes them.
   */
  public void setSpriteFrame(byte layer, int island, int animState, int frame, int visible)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.frameSet.setActive(layer, id, (byte)1);
    this.context.frameSet.setPartType(layer, id, (byte)animState);
    this.context.frameSet.setVelocity(layer, id, (byte)frame, (byte)visible);
  }

  /**
   * Like setSpriteFrame, but argument 5 goes to the lifetime instead of the part type, and
   * velocity is set before it.
   */
  public void setSpriteFrameB(byte layer, int island, int animState, int dir, int frame)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.frameSet.setActive(layer, id, (byte)1);
    this.context.frameSet.setVelocity(layer, id, (byte)dir, (byte)frame);
    this.context.frameSet.setLifeTime(layer, id, (byte)animState);
  }

  public void clearSprite(byte layer, int island)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.frameSet.setActive(layer, id, (byte)0);
  }

  public void paintMenu(CanvasPainter g)
  {
    drawMenu(g);
  }

  /**
   * The same input value is offered to all three listeners: 4 may confirm the menu, and any value
   * may match an armed wait or count target.
   */
  public void onStep(int param)
  {
    checkMenuConfirm(param);
    checkWait(param);
    checkCountTarget(param);
  }

  private int compareInts(int a, int b)
  {
    if (a > b)
      return 1;
    if (a < b) {
      return -1;
    }
    return 0;
  }

  /**
   * Destination is given relative to the viewport origin. The per-step delta is the distance
   * divided by step. With origin 0, camera 40, target 100 and step 10, dx is 6; with target 45 the
   * quotient is 0, so compareInts forces 1 and the camera still creeps toward the target. A step
   * of 0 throws an ArithmeticException.
   */
  private byte moveHero(int destX, int destY, int step)
  {
    int targetX = destX + this.context.viewport.getOriginX();
    int targetY = destY + this.context.viewport.getOriginY();

    // The byte cast keeps only the low 8 bits, so quotients outside -128 to 127 wrap around.
    byte dx = (byte)((targetX - (this.context.viewport.getCameraX() + this.context.viewport.getOriginX())) / step);
    byte dy = (byte)((targetY - (this.context.viewport.getCameraY() + this.context.viewport.getOriginY())) / step);

    // A zero delta only stays 0 when the target equals the current position on that axis.
    if (dx == 0)
      dx = (byte)compareInts(targetX, this.context.viewport.getCameraX() + this.context.viewport.getOriginX());
    if (dy == 0)
      dy = (byte)compareInts(targetY, this.context.viewport.getCameraY() + this.context.viewport.getOriginY());

    this.context.viewport.startMoveTo(targetX, targetY, dx, dy);
    return 1;
  }

  private void moveCursor(int dx, int dy)
  {
    int targetX = dx + this.context.viewport.getOriginX();
    int targetY = dy + this.context.viewport.getOriginY();

    this.context.viewport.moveTo(targetX, targetY);
  }

  /**
   * Points the viewport at the sprite with a fixed velocity of 15 on both axes; command 7's poll
   * waits for the viewport to stop.
   */
  private byte selectItem(byte layer, int island)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.viewport.setTargetWithVelocity(layer, id, (short)15, (short)15);
    return 1;
  }

  private void setItemRotation(byte layer, int island)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.viewport.followEntity(layer, id);
  }

  /**
   * Arguments 3 and 4 go to velocity and argument 2 to part type after activation; the returned 1
   * leads the engine to poll id 3 through trySpawn.
   */
  private byte createSprite(byte layer, int island, int animState, int frame, int visible)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.frameSet.setActive(layer, id, (byte)1);
    this.context.frameSet.setVelocity(layer, id, (byte)frame, (byte)visible);
    this.context.frameSet.setPartType(layer, id, (byte)animState);
    return 1;
  }

  /**
   * Deactivates the sprite only on the poll where counter has reached delay, so the sprite stays
   * visible for that long.
   */
  private boolean trySpawn(byte layer, int island, int delay, int counter)
  {
    if (counter >= delay) {
      short id = this.context.frameSet.findSprite(layer, island);
      this.context.frameSet.setActive(layer, id, (byte)0);
      return true;
    }

    return false;
  }

  private void setSpriteX(byte layer, int island, int animId)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.frameSet.setPartType(layer, id, (byte)animId);
  }

  private void setSpriteColumn(byte layer, int island, int frame)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.frameSet.setLifeTime(layer, id, (byte)frame);
  }

  private void setSpriteRow(byte layer, int island, int animTypeId)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.frameSet.setDirection(layer, id, (byte)animTypeId);
  }

  private void placeSprite(byte layer, int island, int personalityId, int npcId)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    this.context.frameSet.setPosition(layer, id, (short)personalityId, (short)npcId);
  }

  private int randomInRange(int min, int max)
  {
    return MathUtil.randomInRange(min, max);
  }

  private int getSpriteX(byte layer, int island)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    return this.context.frameSet.getX(layer, id);
  }

  private int getSpriteY(byte layer, int island)
  {
    short id = this.context.frameSet.findSprite(layer, island);
    return this.context.frameSet.getY(layer, id);
  }

  /**
   * Adds a new sprite rather than finding one; note the argument order: argument 1 is the type, 4
   * and 5 go to the two bytes, 2 and 3 to the two coordinate shorts.
   */
  private void setSpriteAttrs(byte layer, int propId, int activateWhenLessThan, int doorId, int personalityId, int npcId)
  {
    this.context.frameSet.addSprite(layer, (short)propId, (byte)personalityId, (byte)npcId, (short)activateWhenLessThan, (short)doorId, (short)0);
  }

  /**
   * Starts a random viewport shake using the first argument for both byte parameters and the
   * second as the short one; command 14 stops it.
   */
  private void setPlayerPos(int entityType, int entityId)
  {
    this.context.viewport.startShake(this.context.viewport.SHAKE_RANDOM, (byte)entityType, (byte)entityType, (short)entityId);
  }

  private void resetHeroState()
  {
    this.context.viewport.stopShake();
  }

  /**
   * Argument 0 holds the count, so names are read from argument positions 1 to count and each is
   * added as a script.
   */
  private void spawnMany(int param, int count)
  {
    for (byte i = 0; i < count; i = (byte)(i + 1))
      this.actionTable.addScript(this.actionTable.getStringArg((byte)param, (byte)(i + 1)));
  }

  private void spawnManyAt(int param, int count)
  {
    for (byte i = 0; i < count; i = (byte)(i + 1))
      this.actionTable.resolveName(this.actionTable.getStringArg((byte)param, (byte)(i + 1)), false);
  }

  /**
   * Builds the menu text from codes, picks layout and frame from param, and adds a layer 8 sprite
   * 15 left of and 10 above the bottom-right corner of the current camera view. Returns 3 so
   * command 19 is polled through closeMenu.
   */
  private byte showMenu(int param, short[] codes)
  {
    this.menuReady = true;
    this.menuActive = false;
    this.menuMode = (byte)param;
    this.menuScroll = 0;
    // Mode -1 is the narrow box without paging (180 wide), every other mode is 210 wide with
    // paging.
    if (this.menuMode == -1) {
      this.menuType = 0;
      this.menu.reset();
      this.menu.setPaging(false);
      this.menu.setCodes(codes);
      this.menu.setSize(180, 30);
      this.menu.layout();
    } else if (this.menuMode == -2) {
      this.menuType = 1;
      this.menu.reset();
      this.menu.setPaging(true);
      this.menu.setCodes(codes);
      this.menu.setSize(210, 30);
      this.menu.layout();
    } else {
      if (this.menuMode == 0)
        this.menuType = 1;
      else
        this.menuType = 2;
      this.menu.reset();
      this.menu.setPaging(true);
      this.menu.setCodes(codes);
      this.menu.setSize(210, 30);
      this.menu.layout();
    }

    pendingMenuId = this.context.frameSet.addSprite((byte)8, (short)32, (byte)5, (byte)3, 
      (short)(this.context.viewport.getCameraX() + GameScene.SCREEN_WIDTH - 15), 
      (short)(this.context.viewport.getCameraY() + GameScene.SCREEN_HEIGHT - 10), (short)0);

    return 3;
  }

  /**
   * Same setup as showMenu but the layout takes a plain string instead of an array of codes.
   */
  private byte showTextMenu(int param, String text)
  {
    this.menuReady = true;
    this.menuActive = false;
    this.menuMode = (byte)param;
    this.menuScroll = 0;
    if (this.menuMode == -1) {
      this.menuType = 0;
      this.menu.reset();
      this.menu.setPaging(false);
      this.menu.setText(text);
      this.menu.setSize(180, 30);
      this.menu.layout();
    } else if (this.menuMode == -2) {
      this.menuType = 1;
      this.menu.reset();
      this.menu.setPaging(true);
      this.menu.setText(text);
      this.menu.setSize(210, 30);
      this.menu.layout();
    } else {
      if (this.menuMode == 0)
        this.menuType = 1;
      else
        this.menuType = 2;
      this.menu.reset();
      this.menu.setPaging(true);
      this.menu.setText(text);
      this.menu.setSize(210, 30);
      this.menu.layout();
    }

    pendingMenuId = this.context.frameSet.addSprite((byte)8, (short)32, (byte)5, (byte)3, 
      (short)(this.context.viewport.getCameraX() + GameScene.SCREEN_WIDTH - 15), 
      (short)(this.context.viewport.getCameraY() + GameScene.SCREEN_HEIGHT - 10), (short)0);

    return 3;
  }

  /**
   * Succeeds only after the player confirmed the last page; until then the command keeps polling
   * false and the menu stays up.
   */
  private boolean closeMenu()
  {
    if (this.menuActive)
    {
      this.menuActive = false;
      this.menuReady = false;
      this.menu.reset();
      this.context.frameSet.removeEntity((byte)8, pendingMenuId);
      pendingMenuId = -1;
      return true;
    }

    return false;
  }

  /**
   * Draws only while a menu is shown. Mode -1 draws a centered box, mode -2 a bottom box, and
   * every other mode adds a sliding portrait and a speaker name before the text.
   */
  private void drawMenu(CanvasPainter g)
  {
    int cx = 0;
    if (this.menuReady) {
      if (this.menuMode == -1) {
        // Centering: with a screen width of 240 and a frame width of 200, x is (240 - 200) >> 1 =
        // 20; the subtraction binds before the shift.
        short x = (short)(GameScene.SCREEN_WIDTH - this.context.spriteBanks.getEntry(GameState.ui4Index).getFrameValue3(this.menuType) >> 1);
        short y = (short)(GameScene.SCREEN_HEIGHT - this.context.spriteBanks.getEntry(GameState.ui4Index).getFrameValue4(this.menuType));
        this.context.spriteBanks.getEntry(GameState.ui4Index).drawFrame(g, this.menuType, x, y, 0);
        g.setColorRgb(0, 0, 0);
        this.menu.draw(g, x + 20, y + 25);
      } else if (this.menuMode == -2) {
        cx = 0;
        short y = (short)(GameScene.SCREEN_HEIGHT - 58);
        this.context.spriteBanks.getEntry(GameState.ui4Index).drawFrame(g, this.menuType, 0, GameScene.SCREEN_HEIGHT - this.context.spriteBanks.getEntry(GameState.ui4Index).getFrameValue4(this.menuType), 0);
        g.setColor(3205910);
        this.menu.draw(g, cx + 15, y + 10);
      } else {
        cx = 0;
        short y = (short)(GameScene.SCREEN_HEIGHT - 58);
        g.setColor(3205910);
        // Mode 0 draws the portrait at menuScroll minus its width, so it starts fully off the left
        // edge; other modes draw it at screen width minus menuScroll, entering from the right.
        if (this.menuMode == 0)
          this.context.spriteBanks.getEntry(GameState.faceIndex).drawFrame(g, this.menuMode, 
            this.menuScroll - this.context.spriteBanks.getEntry(GameState.faceIndex).getFrameValue3(this.menuMode), y + 7, 0);
        else {
          this.context.spriteBanks.getEntry(GameState.faceIndex).drawFrame(g, this.menuMode, GameScene.SCREEN_WIDTH - this.menuScroll, 
            y + 7, 0);
        }

        this.context.spriteBanks.getEntry(GameState.ui4Index).drawFrame(g, this.menuType, 0, GameScene.SCREEN_HEIGHT - this.context.spriteBanks.getEntry(GameState.ui4Index).getFrameValue4(this.menuType), 0);
        if (this.menuMode == 0)
          BitmapFont.drawString(g, GameState.nameText[this.menuMode], 63, y - 6, 17);
        else {
          BitmapFont.drawString(g, GameState.nameText[this.menuMode], GameScene.SCREEN_WIDTH - 60, 
            y - 6, 17);
        }

        this.menu.draw(g, cx + 15, y + 10);

        // Slide the portrait in until it is fully visible
        if (this.menuScroll < this.context.spriteBanks.getEntry(GameState.faceIndex).getFrameValue3(this.menuMode))
          this.menuScroll = (short)(this.menuScroll + 20);
        else
          this.menuScroll = (short)this.context.spriteBanks.getEntry(GameState.faceIndex).getFrameValue3(this.menuMode);
      }
    }
  }

  /**
   * The menu counts as confirmed only when input 4 arrives and advancePage reports true; earlier
   * presses just page through the text.
   */
  private void checkMenuConfirm(int param)
  {
    if (this.menuReady)
      if ((param == 4) && 
        (this.menu.advancePage()))
        this.menuActive = true;
  }

  private void runSceneA(int param)
  {
    this.scene.beginFadeIn((byte)param, 0);
  }

  private void runSceneB(int param)
  {
    this.scene.beginFadeOut((byte)param, 0);
  }

  /**
   * Raises the cutscene flag and clears the player's mode and attack flags, so play input state
   * does not carry into the cutscene.
   */
  private void endCutscene()
  {
    cutsceneActive = true;
    GameState.player.mode2 = false;
    GameState.player.mode3 = false;
    GameState.player.mode0 = false;
    GameState.player.mode1 = false;
    GameState.player.flameOn = false;
    // The entity's part type is reset to 0 only when its part index is 1 or 15.
    if ((this.context.frameSet.getPartIndex(this.context.layerCount, this.context.mapId) == 1) || 
      (this.context.frameSet.getPartIndex(this.context.layerCount, this.context.mapId) == 15))
      this.context.frameSet.setPartType(this.context.layerCount, this.context.mapId, (byte)0);
    // Placed markers are removed only when the selected weapon slot holds 12 and a trap is placed.
    if ((GameState.player.weaponSlots[GameState.player.weaponIndex] == 12) && 
      (GameState.player.trapPlaced))
    {
      GameState.player.removeMarkers();
      GameState.player.trapPlaced = false;
    }
    GameState.player.attacking = false;
  }

  private void clearCutscene()
  {
    cutsceneActive = false;
  }

  private void unpause()
  {
    paused = false;
  }

  private void pause()
  {
    paused = true;
  }

  /**
   * Argument 0 is the value onStep must report to end the wait early; command 29's poll reads
   * argument 1 as a separate tick limit.
   */
  private byte startWait(int targetEffect)
  {
    this.waitingFor = true;
    this.waitDone = false;
    this.waitCount = 0;
    this.waitTarget = targetEffect;
    return 3;
  }

  /**
   * Each poll with a nonzero limit counts one tick; with limit 3 the fourth poll makes the count
   * 4, above 3, and ends the wait. A limit of 0 never counts, so only a matching onStep signal can
   * finish it.
   */
  private boolean tickWait(int targetEffect)
  {
    if (targetEffect != 0)
      this.waitCount = (short)(this.waitCount + 1);
    if (this.waitCount > targetEffect) {
      this.waitingFor = false;
      this.waitDone = false;
      this.waitCount = 0;
      this.waitTarget = 0;

      return true;
    }if (this.waitDone) {
      this.waitingFor = false;
      this.waitDone = false;
      this.waitCount = 0;
      this.waitTarget = 0;

      return true;
    }

    return false;
  }

  /**
   * Signals completion only while a wait is armed and the reported value equals its target; other
   * values are ignored.
   */
  private void checkWait(int targetEffect)
  {
    if ((this.waitingFor) && (this.waitTarget == targetEffect))
      this.waitDone = true;
  }

  /**
   * Arms the count with the value checkCountTarget must see; returns 3 like the other polled
   * commands.
   */
  private byte startCount(int targetEffect)
  {
    this.countingActive = true;
    this.countDone = false;
    this.countTarget = targetEffect;
    return 3;
  }

  /**
   * Consumes the signal: on success all count fields are cleared, so the next call returns false
   * until the count is armed again.
   */
  private boolean checkCount()
  {
    if (this.countDone) {
      this.countingActive = false;
      this.countDone = false;
      this.countTarget = 0;

      return true;
    }

    return false;
  }

  private void checkCountTarget(int targetEffect)
  {
    if ((this.countingActive) && (this.countTarget == targetEffect))
      this.countDone = true;
  }

  /**
   * Coordinates are in tiles and are converted to pixels; the extra two values are passed on
   * unchanged.
   */
  private void moveSprite(int sx, int sy, int extra1, int extra2)
  {
    this.context.viewport.computeScrollRange(sx * this.context.viewport.getTileWidth(), sy * this.context.viewport.getTileHeight(), extra1, extra2);
  }

  private void resetMovement()
  {
    this.context.viewport.resetScroll();
  }

  /**
   * Called every frame; grows or shrinks two black bars from the top and bottom edges by one
   * twentieth of the target per frame.
   */
  public void drawScroll(CanvasPainter g)
  {
    if (!this.scrollActive) {
      return;
    }int step = this.scrollTarget / 20;

    // Target 100 gives step 5, reaching full height after 20 frames; a target below 20 gives step
    // 0, so the height stays where it is.
    if (!this.scrollReverse) {
      if (this.scrollOffset < this.scrollTarget)
        this.scrollOffset += step;
      else
        this.scrollOffset = this.scrollTarget;
    }
    else if (this.scrollOffset > 0)
      this.scrollOffset -= step;
    else {
      // Reached on the frame after the offset drops to zero or below; the bars are still drawn
      // once more with zero height.
      this.scrollOffset = 0;
      this.scrollActive = false;
    }

    g.setColor(0);

    // The bottom bar starts scrollOffset above the screen bottom, so both bars are the same
    // height.
    g.fillRect(0, 0, GameScene.SCREEN_WIDTH, this.scrollOffset);
    g.fillRect(0, GameScene.SCREEN_HEIGHT - this.scrollOffset, GameScene.SCREEN_WIDTH, this.scrollOffset);
  }

  /**
   * Returns 3 so the engine polls command 103 through advanceLoop.
   */
  public byte startLoopCount(int targetEffect)
  {
    this.loopCount = 0;
    this.loopTotal = targetEffect;
    this.loopActive = true;

    return 3;
  }

  /**
   * With a total of 3, polls return false three times while counting 0 to 3, then true from the
   * fourth poll on.
   */
  public boolean advanceLoop()
  {
    if (this.loopCount < this.loopTotal) {
      this.loopCount += 1;

      return false;
    }

    return true;
  }

  /**
   * Positions are offsets from the camera, so the new sprite appears at the same spot on screen
   * regardless of scroll.
   */
  private void createSprite(byte layer, int windUp, int animState, int frame, int visible, int xWiggle)
  {
    this.spriteLayer = layer;

    this.spriteId = this.context.frameSet.addSprite(this.spriteLayer, (short)windUp, (byte)visible, (byte)xWiggle, (short)(animState + this.context.viewport.getCameraX()), (short)(frame + this.context.viewport.getCameraY()), (short)0);
  }

  private void releaseSprite()
  {
    this.context.frameSet.removeEntity(this.spriteLayer, this.spriteId);
  }

  /**
   * Converts a tile rectangle given by two corners into pixel position and size stored in
   * GameState; with 16-pixel tiles, corners (2,3) and (6,5) give position (32,48) and size 64 by
   * 32. The last argument becomes GameState.extraShort, which fireBullet checks.
   */
  private byte setBulletPos(int param, int index, int extra1, int y, int hp)
  {
    GameState.posX = (short)(param * this.context.viewport.getTileWidth());

    GameState.posY = (short)(index * this.context.viewport.getTileHeight());

    GameState.sizeW = (short)((extra1 - param) * this.context.viewport.getTileWidth());

    GameState.sizeH = (short)((y - index) * this.context.viewport.getTileHeight());
    GameState.active2 = true;
    GameState.extraShort = (short)hp;

    this.context.viewport.computeScrollRange(GameState.posX, GameState.posY, GameState.sizeW, GameState.sizeH);

    // Resets the part type of the entity at context.layerCount and context.mapId before the layer
    // 6 sprite is added at a fixed camera-relative spot.
    this.context.frameSet.setPartType(this.context.layerCount, this.context.mapId, (byte)0);

    this.context.frameSet.addSprite((byte)6, (short)37, (byte)0, (byte)3, (short)(18 + this.context.viewport.getCameraX()), (short)(130 + this.context.viewport.getCameraY()), (short)0);

    return 3;
  }

  /**
   * Polled for command 108: while extraShort is positive and a listed sprite overlaps the zone,
   * the command keeps waiting. Otherwise it clears the zone flag, resets scrolling and marks the
   * slot dirty; a zero or negative extraShort ends it on the first poll.
   */
  public boolean fireBullet(byte fire)
  {
    if (GameState.extraShort > 0)
    {
      if (hasHitBullet())
      {
        return false;
      }

    }

    GameState.active2 = false;
    this.context.viewport.resetScroll();
    this.actionTable.markDirty(fire);

    return true;
  }

  // True when a sprite of one of the listed types on layer 1 overlaps the active zone
  public boolean hasHitBullet()
  {
    boolean collision = false;
    short itor = 745;
    try {
      // Walks layer 1 from first to end sprite and stops at the first hit; only collision box 0 of
      // each sprite is tested.
      for (itor = this.context.frameSet.getFirstSprite((byte)1); itor != this.context.frameSet.getEndSprite((byte)1); itor = this.context.frameSet.getNextSprite((byte)1, itor))
      {
        if (((this.context.frameSet.getResourceIndex((byte)1, itor) == 1) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 2) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 3) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 4) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 5) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 24) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 25) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 26) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 27) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 28) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 29) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 30) || (this.context.frameSet.getResourceIndex((byte)1, itor) == 31)) && (UnitController2.overlaps(this.context.frameSet.getBoxX((byte)1, itor, (byte)0), this.context.frameSet.getBoxY((byte)1, itor, (byte)0), this.context.frameSet.getBoxWidth((byte)1, itor, (byte)0), this.context.frameSet.getBoxHeight((byte)1, itor, (byte)0), GameState.posX, GameState.posY, GameState.sizeW, GameState.sizeH)))
        {
          collision = true;
          break;
        }
      }
    }
    catch (Exception e) {
      // An exception stops the walk before any hit is recorded, so the method then returns false.
      System.out.println(new StringBuffer().append("SEGameDefine.SPRITELAYER_HERO_BULLET::").append(itor).toString());
      e.printStackTrace();
    }
    return collision;
  }

  /**
   * Places a layer 6 sprite at the position of another entity, given by layer and id, moved 50
   * lower in y.
   */
  private void setBulletSprite(int windUp, int animState, int visible)
  {
    this.bulletId = this.context.frameSet.addSprite((byte)6, (short)32, (byte)visible, (byte)3, (short)this.context.frameSet.getX((byte)windUp, (short)animState), (short)(this.context.frameSet.getY((byte)windUp, (short)animState) - 50), (short)0);
  }

  /**
   * Removes only the sprite from the latest setBulletSprite call, since bulletId holds just one
   * id.
   */
  private void releaseBullet()
  {
    this.context.frameSet.removeEntity((byte)6, this.bulletId);
  }
}
