/*
 * Drives the player's controlled entity, the one addressed by world.layerCount and world.mapId,
 * through key handling, per-tick updates and screen overlays. Its counters live in the short array
 * that GameState.playerStats returns for the static playerId. Key events enter through keyPressed
 * and onKeyReleased, which choose one handler from the current mode flags. Per-tick work enters
 * through updateAll and updateInput, which take one path when the entity's resource index is 23
 * and another otherwise. A weapon is a slot id that indexes weaponIds and weaponNames and owns
 * eight stat shorts starting at 20 + id * 8. initialize must run first, because it sets playerId
 * and the entity handle that most methods read.
 */
import app.font.CanvasPainter;
import app.motion.MotionCurve;
import app.anim.res.GameScene;
import app.collections.MathUtil;

/**
 * The per-tick methods receive a layer and id naming the entity being updated, but most state
 * changes (setPartType, setAction, setState) go to the entity at world.layerCount and world.mapId,
 * which initialize binds to the player. Flags on this object also carry the mode across calls, so
 * the order in which key and tick methods run matters.
 */
public class WeaponController {
    /**
     * Walking-direction flags. handleKey sets exactly one of the four for a direction key: 0/14
     * sets mode0, 1/15 sets mode1, 2/16 sets mode2, 3/17 sets mode3. clearAimFlags clears the
     * matching one on release. updateEnemy reads them to pick the facing to resume after an action
     * ends: mode0 faces 1, mode1 faces 0, mode2 faces 2, mode3 faces 3.
     */
    boolean mode2;
    boolean mode3;
    boolean mode1;
    boolean mode0;
    GameScene world;
    GameState game;
    /**
     * When true, keyPressed sends direction keys to setFireModeOn and onKeyReleased sends them to
     * resetFireMode, in place of handleKey and clearAimFlags.
     */
    boolean alternate;
    /**
     * Steering code read by updateFiring. 0 holds still sideways, 1 moves in negative x, 2 in
     * positive x, 3 in negative y and 4 in positive y, each at the speed in stat 136.
     */
    byte fireMode;
    final byte idx0 = 0;
    final byte idx1 = 1;
    final byte idx2 = 2;
    final byte idx3 = 3;
    final byte idx4 = 4;
    /**
     * Use-count thresholds, indexed by a weapon's new level minus one. After upgradeWeapon raises
     * a level from 1 to 2, the next upgrade needs 80 uses. Level 5 would read 1000, but
     * upgradeWeapon does nothing once a weapon is at level 5.
     */
    short[] costTable = {40, 80, 120, 150, 1000};
    /**
     * Makes the shake and bubble in updatePlayer's state-17 branch fire once per entry.
     * updateEnemy clears it when state 17 ends.
     */
    boolean alarmPlayed;
    /**
     * Timed buff state. While holding is true, stat 14 carries an extra savedStat and stat 131 is
     * 1. chargeCount counts down one unit per 15 ticks, and chargeLevel adds to movement speed.
     * updatePlayer and updateEnemy both start or extend the buff, and updatePlayer alone ends it.
     */
    boolean holding;
    int chargeCount;
    int savedStat;
    int chargeLevel;
    int chargeTicks;
    /**
     * Handle of the indicator sprite on layer 8 shown while the buff runs, or -1 for none. It is
     * placed 156 pixels right and 30 down from the camera origin.
     */
    short chargeSprite = -1;
    boolean hasTarget;
    short targetIndex = -1;
    /**
     * Selects the side-scrolling control scheme. keyPressed and onKeyReleased then only track the
     * two held keys, updateAim scrolls the camera, and updatePlayer drives horizontal velocity
     * from those keys.
     */
    boolean ready;
    /**
     * Set by keys 2/16 (rightHeld) and 3/17 (leftHeld). Each press clears the other flag, so at
     * most one is true. updatePlayer turns rightHeld into x velocity -6 and leftHeld into +6.
     */
    boolean rightHeld;
    boolean leftHeld;
    byte moveDir;
    /**
     * Tick counter for the ready scheme. updatePlayer spawns a layer-1 sprite at the camera's top
     * edge each time it passes 50, so about once every 51 ticks.
     */
    byte shotTicks;
    /**
     * Direction of the reload gauge sweep. False moves aimX right by 8 per drawn frame; true moves
     * it left by 8.
     */
    boolean pendingHalf;
    /**
     * True while the reload gauge is shown and being timed. startAttack sets it, and
     * fireWeaponAmmo, updateWeapon or a double tap clear it. aimFired makes the fire key judge the
     * timing only once per gauge.
     */
    boolean aimLocked;
    boolean aimFired;
    /**
     * aimPower is the value fireWeaponAmmo compares with 30 + aimPowerBase. A perfectly timed
     * press sets aimPower to 100, and a late press raises the threshold through aimPowerBase = 10.
     */
    byte aimPower;
    byte aimPowerBase;
    /**
     * Screen x of the gauge cursor, from 0 to a little past SCREEN_WIDTH - 8. drawGauge both draws
     * it and advances it.
     */
    int aimX;
    /**
     * Extra movement speed of 2 that applies while stat 132 is at least 1. It is cleared when stat
     * 129 runs out.
     */
    byte aimBonus = 0;
    /**
     * One-shot flags so the messages s34 (startAttack), s52 (first scope use in
     * handleFireKeyAction) and s35 (first damage in applyDamage) each show at most once per
     * controller.
     */
    boolean helpShown;
    boolean scriptRun;
    boolean secondHelp;
    /**
     * Four equipped weapon ids, -1 for an empty slot. weaponIndex selects the active one, and its
     * id then indexes weaponIds, weaponNames and the stat block at 20 + id * 8. init starts the
     * slots as {0, 10, -1, -1}.
     */
    byte[] weaponSlots;
    boolean[] owned;
    boolean[] unlocked;
    short angleOffset = 0;
    /**
     * Once set by handleMineKey's detonation, keyPressed and onKeyReleased return at once and
     * ignore every key.
     */
    boolean endFlag;
    /**
     * True while the entity stands on a map cell of type 8. In that state, idle returns use state
     * 27 instead of 0 and walking uses action 15 instead of 1. updatePlayer and updateEnemy both
     * switch it on cell changes.
     */
    boolean specialOn;
    /**
     * While true, the fire key re-aims with the weapon-1 state group (18, 23, 24) instead of
     * calling handleFireKeyAction. updatePlayer ends it, and copies pendingSlot into the active
     * slot, once the entity leaves map cells of type 7.
     */
    boolean pendingRefill;
    short alertMarker = -1;
    /**
     * Set while the fire key drives an attack. fireWeaponAmmo and updateEnemy read it to go back
     * to the weapon's firing state after a reload or interruption, and clearAimFlags resets it on
     * key release.
     */
    boolean attacking;
    /**
     * Reference angles in degrees for sectors 0 to 3 of getAngleSector: 270 gives 0, 90 gives 1,
     * 180 gives 2 and 0 gives 3.
     */
    short[] angleSet = {270, 90, 180, 0};
    /**
     * Scope mode, entered by firing weapon 4 in handleFireKeyAction. While it is set, drawTarget
     * renders the sight, keyPressed routes keys to setReloadState and releases go to setAimIndex.
     */
    boolean cutsceneFlag;
    boolean flickOn;
    int flickTicks;
    /**
     * Sight state used by drawTarget. 0 means place the sight, 1 means hold with sway, 2 to 5 move
     * it up, down, left or right by 4 pixels per frame, and 6 means shoot once and drop back to 1.
     */
    int moveStep;
    /**
     * World position of the sight. The random offset, the arrow keys, the jitter and the camera
     * clamps in drawTarget all update it.
     */
    int targetX;
    int targetY;
    int startX;
    int startY;
    int frameCounter;
    /**
     * Sight sway. drawTarget picks a random step from randomInRange(-2, 2) per axis, applies it
     * for 10 ticks, applies its negation for the next 10, then zeroes it so a new step is drawn.
     */
    int jitterX;
    int jitterY;
    /**
     * Frames of recoil after a scope shot. It starts at 25 and drops by 1 per frame, and
     * drawTarget subtracts it from the sight's screen y.
     */
    int recoil;
    int jitterTick;
    /**
     * Continuous-beam state for weapon 5. handleFireKeyAction turns it on, drawOverlay draws the
     * beam and spends ammo, and updateEnemy, updateWeapon or a key release turn it off.
     */
    boolean flameOn;
    byte flameFrame;
    /**
     * drawOverlay indexes these pairs by facing * 2. dxTable gives the beam's start offset from
     * the entity and dyTable its end offset. Facing 1 runs from (0, -47) to (0, -367), and facing
     * 3 from (23, -29) to (343, -29), so each beam is about 320 pixels long.
     */
    int[] dxTable = {-8, -8, 0, -47, -23, -29, 23, -29};
    int[] dyTable = {-8, 312, 0, -367, -343, -29, 343, -29};
    int[] bxTable = {8, 320, 8, 320, 320, 8, 320, 8};
    int[] byTable = {0, 0, 0, -320, -320, 0, 0, 0};
    /**
     * Pending melee or throw action. For weapon 9, updateEnemy's state-25 branch spawns the hit
     * when it sees the flag. For weapon 10, the flag keeps a second fire press from restarting the
     * throw.
     */
    boolean swordSwing;
    /**
     * True while the player is choosing a destination point for weapon 9 or 10. keyPressed then
     * routes keys to setMovementTarget, and releases go to setMoveIndex.
     */
    boolean moveSent;
    /**
     * Destination cursor motion read by moveTarget: 1 is still, 2 is up, 3 is down, 4 is left and
     * 5 is right.
     */
    byte moveDirCode = 0;
    /**
     * Destination point, first set in updateEnemy from the entity position plus dirOffsets. It is
     * then moved by moveTarget and used for the state-25 hit sprite and for getDirection.
     */
    short destX;
    short destY;
    /**
     * Pairs of (x, y) offsets indexed by facing * 2 that place the first destination. Facing 0
     * gives (0, 50), 1 gives (0, -100), 2 gives (-60, -25) and 3 gives (60, -25).
     */
    byte[] dirOffsets = {0, 50, 0, -100, -60, -25, 60, -25};
    boolean cameraTwo;
    short spawnedRef = -1;
    /**
     * Remote-control mode for the layer-4 entity targetEntity. While it is set, keyPressed sends
     * keys to handleMineKey, which steers that entity and can detonate it.
     */
    boolean lowerActive;
    short targetEntity;
    /**
     * sparkTicks grows by 3 per tick while sparkOn is set in state 28. After 17 ticks it reaches
     * 51, which passes 50 and releases the effect. drawHitMarker shows sparkTicks >> 1 as a bar.
     */
    boolean sparkOn;
    byte sparkTicks;
    /**
     * Last press times in milliseconds for the four direction-key pairs, used by checkDoubleTap.
     * Each is reset to 0 after a double tap fires, so a third quick tap starts a new pair.
     */
    long tap0;
    long tap1;
    long tap2;
    long tap3;
    /**
     * Power is spent by state 4 and refills by 1 per tick once powerRecharge is set. A dash
     * through key 9 or a double tap needs it at exactly maxPower.
     */
    final short maxPower = 32;
    short power = maxPower;
    boolean powerRecharge;
    byte weaponIndex;
    /**
     * Weapon id that updatePlayer writes into the active slot when pendingRefill ends.
     */
    byte pendingSlot;
    /**
     * While isTargeting is set and no refill is pending, the fire key and updateEnemy put the
     * entity in state 5 instead of the weapon's firing state. updateEnemy clears it when state 5
     * ends.
     */
    boolean isTargeting;
    short targetId = -1;
    /**
     * When fireKeyCheck is set, every press goes to handleFireKey first. If targetIdx names a
     * layer-7 entity, the fire key then enters the level stored in its attribute 2.
     */
    boolean fireKeyCheck;
    short targetIdx = -1;
    short targetIdx2 = -1;
    final byte cat0 = 0;
    final byte cat1 = 1;
    final byte cat2 = 2;
    final byte cat3 = 3;
    final byte cat4 = 4;
    final byte cat5 = 5;
    final byte cat6 = 6;
    final byte cat7 = 7;
    final byte cat8 = 8;
    final byte cat9 = 9;
    final byte cat10 = 10;
    final byte cat11 = 11;
    final byte cat12 = 12;
    /**
     * Amount upgradeWeapon adds to word 1 of a weapon's stat block at each level, indexed by
     * weapon id. Word 1 is also the value checkHitEnemy, handleMineKey and the state-25 hit apply
     * as damage for weapons 4, 7 and 9.
     */
    byte[] weaponCost = {1, 1, 1, 1, 4, 1, 4, 6, 6, 4, 1, 2, 0};
    /**
     * Entity state used to fire each weapon id. Many updatePlayer and updateEnemy branches key on
     * these values: weapon 0 fires in 19, 1 in 18, 2 in 9, 3 in 11, 4 in 14, 5 in 12, 6 in 26, 7
     * in 13, 8 in 16, 9 in 30, 10 in 6 and 11 in 8.
     */
    byte[] weaponIds = {19, 18, 9, 11, 14, 12, 26, 13, 16, 30, 6, 8, 10};
    /**
     * Display names indexed by weapon id. In the shown code they appear only in the console line
     * printed when handleKey switches weapons.
     */
    String[] weaponNames = {
        "\u7eb3\u7c73\u624b\u67aa", "\u7eb3\u7c73\u51b2\u950b\u67aa", "\u7eb3\u7c73\u6563\u5f39\u67aa", "\u7eb3\u7c73\u706b\u795e\u67aa",
        "\u7eb3\u7c73\u72d9\u51fb\u67aa", "\u7eb3\u7c73\u5c04\u7ebf\u67aa", "\u7eb3\u7c73\u69b4\u5f39\u67aa", "\u7eb3\u7c73\u706b\u7bad\u70ae",
        "\u7eb3\u7c73\u8ddf\u8e2a\u70ae", "\u7eb3\u7c73\u956d\u5c04\u70ae", "\u7eb3\u7c73\u624b\u96f7", "\u7eb3\u7c73\u70b8\u5f39", "\u4f20\u8bf4\u4e2d\u7684OZ\u67aa"
    };
    /**
     * Counts ticks spent idle (state 0 or 27) with stat 8 below its cap stat 9. Every 45th tick
     * adds stat 10 to stat 8.
     */
    byte noTargetTicks;
    byte extraTicks;
    /**
     * Sixteen-tick dividers. blinkTicks steps stat 18 down, and blinkTicks2 steps stat 129 down
     * while stat 132 is active.
     */
    byte blinkTicks;
    byte blinkTicks2;
    /**
     * updateWeapon counts hits taken less than 300 ms apart. tapCount goes past 2 on the third
     * consecutive close hit and then starts the noEnemy countdown.
     */
    long lastTime;
    byte tapCount;
    /**
     * While noEnemyActive is set, updatePlayer flickers the entity between states 1 and 2 every
     * tick. noEnemyTime drops by one per 16 ticks, so the value 3 that updateWeapon sets lasts
     * about 48 ticks.
     */
    boolean noEnemyActive;
    short noEnemyTime;
    short noEnemyTicks;
    final byte idxNone = -1;
    final byte idxA = 0;
    final byte idxB = 1;
    final byte idxC = 2;
    final byte idxD = 3;
    /**
     * Camera scroll per tick for the auto-scroll modes. dxHint copies the entity's getWidth value,
     * and dyHint is 1 or 0 depending on how close the camera is to the map bottom.
     */
    byte dxHint;
    byte dyHint;
    /**
     * Velocity that updateFiring last gave the entity. sideX also narrows the right-edge scroll
     * limit in updateAim and updateTrigger.
     */
    byte sideX;
    byte sideY;
    /**
     * Steering speed for updateFiring, copied from stat 136 each tick a direction is active and
     * set to 0 at the screen limits in modes 3 and 4.
     */
    byte sideStep = 8;
    final byte maxStep = 8;
    /**
     * Handles of the two orbiting layer-4 sprites placed by placeMarkers for weapon 12, or -1
     * before the first placement.
     */
    short markerA = -1;
    short markerB = -1;
    /**
     * Blink after a hit in the resource-23 scheme. updateWeapon sets endCounter to 3, and
     * updateFiring spends 7 ticks per count, so the blink lasts 21 ticks.
     */
    byte endCounter;
    boolean endShot;
    byte endTicks;
    byte spareByte;
    /**
     * Set once stat 134 reaches zero in updateFiring. It blocks steering and fire-mode keys and
     * lets the ending sequence counted by phaseTicks play out.
     */
    boolean finished;
    short phaseTicks;
    /**
     * True while weapon 12's markers exist. Firing that weapon again or switching away removes
     * them.
     */
    boolean trapPlaced;
    /**
     * Frames into the exit sequence started by key 5 in handleKey. updateCountdown advances it
     * only while exiting is true.
     */
    byte exitTimer;
    boolean exiting;
    boolean exitFlag;
    /**
     * Static so that every access to GameState.playerStats uses the same row. initialize assigns
     * it before init writes any stats.
     */
    static short playerId;

    /**
     * Only stores the scene and game state. The controller is not usable until initialize binds
     * the player entity and playerId.
     */
    public WeaponController(GameScene scene, GameState state) {
        this.world = scene;
        this.game = state;
    }

    /**
     * Returns sprite handles and markers to -1 and refills power to maxPower. It does not remove
     * any sprite that these handles still refer to.
     */
    public void resetShot() {
        this.chargeSprite = -1;
        this.targetIndex = -1;
        this.alertMarker = -1;
        this.spawnedRef = -1;
        this.power = maxPower;
        this.angleOffset = 0;
    }

    /**
     * Sets the starting loadout: all four walking modes off, weapon slot 0 active, power full, and
     * a fresh set of flag and slot arrays. The stats written here go into the row chosen by
     * playerId, so initialize must set playerId before calling this.
     */
    public void init() {
        this.mode2 = false;
        this.mode3 = false;
        this.mode1 = false;
        this.mode0 = false;
        this.weaponIndex = 0;
        this.unlocked = this.achievements = this.spoilFlags = new boolean[16];
        this.owned = this.beastOwned = this.ownedWeapons = new boolean[13];
        // Ids 0 and 10 start owned, matching slots 0 and 1 below. Slots 2 and 3 hold -1, which the
        // weapon switch in handleKey treats as empty, wrapping back to slot 0.
        this.owned[0] = true;
        this.owned[10] = true;
        GameState.playerStats.getValues(playerId)[141] = 2;
        this.power = maxPower;
        this.weaponSlots = this.equipped = this.rank = this.slotWeapons = new byte[4];
        this.weaponSlots[0] = 0;
        this.weaponSlots[1] = 10;
        this.weaponSlots[2] = -1;
        this.weaponSlots[3] = -1;
        GameState.playerStats.getValues(playerId)[151] = 2;
        GameState.playerStats.getValues(playerId)[150] = 1;
        // Index 56 is word 4 of weapon 4's block (20 + 4 * 8 + 4), the reserve that
        // handleFireKeyAction and setReloadState check before reloading the scope weapon.
        GameState.playerStats.getValues(playerId)[56] = 1000;
    }

    /**
     * Auto-scroll for the ready scheme. Each tick outside cutscenes and busy states, the camera
     * moves right by the entity's getWidth value until it is within SCREEN_WIDTH + sideX of the
     * map's right edge, and down by 1 until close to the bottom. Otherwise both hints drop to 0 so
     * the viewport stops.
     */
    public void updateAim() {
        if (!this.ready) {
            return;
        }
        if (!CommandExecutor.cutsceneActive && !GameState.busy2 && !this.finished) {
            if (this.world.viewport.getCameraX() < this.world.viewport.getMapWidth() - GameScene.SCREEN_WIDTH - this.sideX) {
                this.dxHint = (byte) this.world.frameSet.getWidth(this.world.layerCount, this.world.mapId);
            } else {
                this.dxHint = 0;
            }
            if (this.world.viewport.getCameraY() < this.world.viewport.getMapHeight() - GameScene.SCREEN_HEIGHT - this.dyHint - 1) {
                this.dyHint = 1;
            } else {
                this.dyHint = 0;
            }
            this.world.viewport.scrollBy(this.dxHint, this.dyHint);
            this.world.viewport.setScrollSpeed(this.dxHint, this.dyHint);
            System.out.println("2222222222222222222222222222222222222");
            return;
        }
        this.dxHint = 0;
        this.dyHint = 0;
        this.world.viewport.setScrollSpeed(this.dxHint, this.dyHint);
    }

    /**
     * Same scrolling as updateAim, but gated on the controlled entity's resource index being 23
     * instead of on ready. updateAll calls it every tick, so in the resource-23 scheme the camera
     * keeps moving while updateFiring steers inside the view.
     */
    public void updateTrigger() {
        if (this.world.frameSet.getResourceIndex(this.world.layerCount, this.world.mapId) != 23) {
            return;
        }
        if (!CommandExecutor.cutsceneActive && !GameState.busy2 && !this.finished) {
            if (this.world.viewport.getCameraX() < this.world.viewport.getMapWidth() - GameScene.SCREEN_WIDTH - this.sideX) {
                this.dxHint = (byte) this.world.frameSet.getWidth(this.world.layerCount, this.world.mapId);
            } else {
                this.dxHint = 0;
            }
            if (this.world.viewport.getCameraY() < this.world.viewport.getMapHeight() - GameScene.SCREEN_HEIGHT - this.dyHint - 1) {
                this.dyHint = 1;
            } else {
                this.dyHint = 0;
            }
            this.world.viewport.scrollBy(this.dxHint, this.dyHint);
            this.world.viewport.setScrollSpeed(this.dxHint, this.dyHint);
            return;
        }
        this.dxHint = 0;
        this.dyHint = 0;
        this.world.viewport.setScrollSpeed(this.dxHint, this.dyHint);
    }

    /**
     * Per-tick handler for the resource-23 scheme, which updateAll uses in place of updatePlayer.
     * Nothing happens during cutscenes, busy or paused states. Otherwise it drains stat 134, plays
     * an ending once that reaches zero, and steers the entity from fireMode on top of the scroll
     * speed dyHint.
     */
    public void updateFiring(byte layer, short id) {
        if (!CommandExecutor.cutsceneActive && !GameState.busy && !GameState.paused) {
            // Every tick the entity is not visible costs one point of stat 134. applyDamage lowers
            // the same counter per hit in this scheme, so both feed one ending.
            if (!this.world.frameSet.isVisible(layer, id)) {
                GameState.playerStats.getValues(playerId)[134]--;
            }
            // The finished guard makes this block run once. It clamps the counter at 0 and
            // restarts phaseTicks so the sequence begins at tick 1. Each startShake in this class
            // first checks that the viewport has no effect timer or count running.
            if (!this.finished && GameState.playerStats.getValues(playerId)[134] <= 0) {
                GameState.playerStats.getValues(playerId)[134] = 0;
                this.finished = true;
                this.phaseTicks = 0;
                if (this.world.viewport.getEffectTimer() == 0 && this.world.viewport.getEffectCount() == 0) {
                    this.world.viewport.startShake(this.world.viewport.SHAKE_RANDOM, (byte) 0, (byte) 4, (short) 0);
                }
            }
            if (this.finished) {
                this.world.viewport.followEntity(this.world.layerCount, this.world.mapId);
                this.world.viewport.scrollBy((short) 0, (short) 0);
                this.world.viewport.setScrollSpeed((short) 0, (short) 0);
                // spawn explosions over several ticks
                this.phaseTicks++;
                // Explosion sprites on layer 6 appear at ticks 1, 5, 10 and 15, within 25 pixels
                // left or right of the entity and up to 80 above it. At tick 25 the game state is
                // reset and switched to state 4. phaseTicks keeps rising afterwards, so no tick
                // repeats.
                if (this.phaseTicks == 1) {
                    this.world.frameSet.addSprite((byte) 6, (short) 0, (byte) 5, (byte) 0, (short) (this.world.frameSet.getX(layer, id) + MathUtil.randomInRange(-25, 25)),
                            (short) (this.world.frameSet.getY(layer, id) - 80 + MathUtil.randomInRange(0, 80)), (short) 0);
                } else if (this.phaseTicks == 5) {
                    this.world.frameSet.addSprite((byte) 6, (short) 0, (byte) 5, (byte) 0, (short) (this.world.frameSet.getX(layer, id) + MathUtil.randomInRange(-25, 25)),
                            (short) (this.world.frameSet.getY(layer, id) - 80 + MathUtil.randomInRange(0, 80)), (short) 0);
                } else if (this.phaseTicks == 10) {
                    this.world.frameSet.addSprite((byte) 6, (short) 0, (byte) 5, (byte) 0, (short) (this.world.frameSet.getX(layer, id) + MathUtil.randomInRange(-25, 25)),
                            (short) (this.world.frameSet.getY(layer, id) - 80 + MathUtil.randomInRange(0, 80)), (short) 0);
                } else if (this.phaseTicks == 15) {
                    this.world.frameSet.addSprite((byte) 6, (short) 0, (byte) 5, (byte) 0, (short) (this.world.frameSet.getX(layer, id) + MathUtil.randomInRange(-25, 25)),
                            (short) (this.world.frameSet.getY(layer, id) - 80 + MathUtil.randomInRange(0, 80)), (short) 0);
                } else if (this.phaseTicks == 25) {
                    GameState.cheatUsed = true;
                    GameState.reset2();
                    GameState.setState((byte) 4);
                    if (this.world.viewport.getEffectTimer() == 0 && this.world.viewport.getEffectCount() == 0) {
                        this.world.viewport.startShake(this.world.viewport.SHAKE_RANDOM, (byte) 0, (byte) 4, (short) 4);
                    }
                }
            }
            if (this.finished) {
                return;
            }
            // Example with stat 136 = 5 and dyHint = 1: mode 1 gives velocity (-5, 1) and mode 2
            // gives (5, 1). Mode 3 gives (0, -4) while the entity is more than 70 pixels below the
            // camera top, else (0, 1). Mode 4 gives (0, 6) until the entity is within 20 pixels of
            // the bottom edge. Mode 0 keeps only the scroll.
            if (this.fireMode == 0) {
                this.sideX = 0;
                this.sideY = this.dyHint;
            } else if (this.fireMode == 1) {
                this.sideStep = (byte) GameState.playerStats.getValues(playerId)[136];
                this.sideX = (byte) -this.sideStep;
                this.sideY = this.dyHint;
            } else if (this.fireMode == 2) {
                this.sideStep = (byte) GameState.playerStats.getValues(playerId)[136];
                this.sideX = this.sideStep;
                this.sideY = this.dyHint;
            } else if (this.fireMode == 3) {
                this.sideX = 0;
                if (this.world.frameSet.getY(layer, id) > this.world.viewport.getCameraY() + 70) {
                    this.sideStep = (byte) GameState.playerStats.getValues(playerId)[136];
                } else {
                    this.sideStep = 0;
                }
                this.sideY = (byte) (-this.sideStep + this.dyHint);
            } else if (this.fireMode == 4) {
                if (this.world.frameSet.getY(layer, id) < this.world.viewport.getCameraY() + GameScene.SCREEN_HEIGHT - 20) {
                    this.sideStep = (byte) GameState.playerStats.getValues(playerId)[136];
                } else {
                    this.sideStep = 0;
                }
                this.sideX = 0;
                this.sideY = (byte) (this.sideStep + this.dyHint);
            }
            this.world.frameSet.setVelocity(layer, id, this.sideX, this.sideY);
            if (this.endShot) {
                this.endTicks++;
                // endTicks & 3 equal to 1 or 3 shows state 1, and 0 or 2 shows state 2, so the
                // entity alternates every tick. After 7 ticks one count is spent, and when none
                // are left the entity settles in state 1.
                if ((this.endTicks & 3) != 0 && (this.endTicks & 3) != 2) {
                    this.world.frameSet.setState(this.world.layerCount, this.world.mapId, (byte) 1);
                } else {
                    this.world.frameSet.setState(this.world.layerCount, this.world.mapId, (byte) 2);
                }
                if (this.endTicks > 6) {
                    this.endTicks = 0;
                    this.endCounter--;
                }
                if (this.endCounter <= 0) {
                    this.endShot = false;
                    this.endCounter = 0;
                    this.world.frameSet.setState(this.world.layerCount, this.world.mapId, (byte) 1);
                }
            }
        }
    }

    public void skipFrame(byte layer, short id) {
    }

    /**
     * Alternate-mode press. Keys 0/14 set mode 3, 1/15 set mode 4, 2/16 set mode 1 and 3/17 set
     * mode 2. Other keys leave fireMode as it was, and nothing changes after finished is set.
     */
    public void setFireModeOn(int key) {
        if (this.finished) {
            return;
        }
        if (key != 14 && key != 0) {
            if (key != 15 && key != 1) {
                if (key != 16 && key != 2) {
                    if (key == 17 || key == 3) {
                        this.fireMode = 2;
                    }
                } else {
                    this.fireMode = 1;
                }
            } else {
                this.fireMode = 4;
            }
        } else {
            this.fireMode = 3;
        }
    }

    /**
     * Releasing any of the eight direction keys sets fireMode to 0, whichever key set it. Letting
     * go of one direction therefore stops steering even if another direction key is still down.
     */
    public void resetFireMode(int key) {
        if (this.finished) {
            return;
        }
        if (key != 14 && key != 0) {
            if (key != 15 && key != 1) {
                if (key != 16 && key != 2) {
                    if (key == 17 || key == 3) {
                        this.fireMode = 0;
                    }
                } else {
                    this.fireMode = 0;
                }
            } else {
                this.fireMode = 0;
            }
        } else {
            this.fireMode = 0;
        }
    }

    /**
     * Main per-tick update for the scheme where resource index is not 23. It runs buff and counter
     * timers, regeneration and movement speed, drives the state of the current action (drain,
     * reload, re-aim, spark, gauge drain), applies the ready-scheme controls, tracks special cells
     * and refill exit, refills power, runs the hit flicker and finally the exit sequence.
     */
    public void updatePlayer(byte layer, short id) {
        // Stat 130 acts as a trigger: when it is at least 1, stat 127 units are added to the buff
        // and both stats are cleared so the same request is not counted twice. Starting the buff
        // doubles stat 14 by adding savedStat, and the end of the buff subtracts exactly that
        // amount back.
        if (GameState.playerStats.getValues(playerId)[130] >= 1) {
            if (!this.holding) {
                this.holding = true;
                this.chargeCount += GameState.playerStats.getValues(playerId)[127];
                this.chargeLevel = 4;
                this.savedStat = GameState.playerStats.getValues(playerId)[14];
                GameState.playerStats.getValues(playerId)[14] += this.savedStat;
                GameState.playerStats.getValues(playerId)[131] = 1;
            } else {
                this.chargeCount += GameState.playerStats.getValues(playerId)[127];
            }
            this.chargeTicks = 0;
            GameState.playerStats.getValues(playerId)[127] = 0;
            GameState.playerStats.getValues(playerId)[130] = 0;
        }
        if (this.holding) {
            this.chargeTicks++;
            if (this.chargeSprite == -1) {
                this.chargeSprite = this.world.frameSet.addSprite((byte) 8, (short) 54, (byte) 0, (byte) 0, (short) (this.world.viewport.getCameraX() + 156),
                        (short) (this.world.viewport.getCameraY() + 30), (short) 0);
            }
            // Each count lasts 15 ticks, so stat 127 = 10 gives about 150 ticks. A new trigger
            // resets chargeTicks, which starts a fresh 15-tick wait. At zero the stat bonus, stat
            // 131 and the indicator sprite are all removed together.
            if (this.chargeTicks >= 15) {
                this.chargeTicks = 0;
                this.chargeCount--;
                if (this.chargeCount <= 0) {
                    this.chargeCount = 0;
                    this.chargeLevel = 0;
                    GameState.playerStats.getValues(playerId)[14] -= this.savedStat;
                    GameState.playerStats.getValues(playerId)[131] = 0;
                    this.savedStat = 0;
                    if (this.chargeSprite != -1) {
                        this.world.frameSet.removeEntity((byte) 8, this.chargeSprite);
                        this.chargeSprite = -1;
                    }
                    this.holding = false;
                }
            }
        }
        // Stat 18 counts down by one per 16 ticks and stops at 0. While it is above 0, state 4
        // does not spend power.
        if (GameState.playerStats.getValues(playerId)[18] > 0) {
            this.blinkTicks++;
            if (this.blinkTicks > 15) {
                this.blinkTicks = 0;
                GameState.playerStats.getValues(playerId)[18]--;
                if (GameState.playerStats.getValues(playerId)[18] <= 0) {
                    GameState.playerStats.getValues(playerId)[18] = 0;
                }
            }
        }
        // Stat 129 counts down one unit per 16 ticks for as long as stat 132 is set. When it is
        // used up, aimBonus and both stats are cleared together.
        if (GameState.playerStats.getValues(playerId)[132] >= 1) {
            this.aimBonus = 2;
            this.blinkTicks2++;
            if (this.blinkTicks2 > 15) {
                this.blinkTicks2 = 0;
                GameState.playerStats.getValues(playerId)[129]--;
            }
            if (GameState.playerStats.getValues(playerId)[129] <= 0) {
                this.aimBonus = 0;
                GameState.playerStats.getValues(playerId)[129] = 0;
                GameState.playerStats.getValues(playerId)[132] = 0;
            }
            System.out.println(new StringBuffer().append("\u65f6\u9650\u7684\u901f\u5ea6===")
                    .append(GameState.playerStats.getValues(playerId)[129]).toString());
        }
        // Regeneration happens only while idle in state 0 or 27, and any other state restarts the
        // 45-tick wait. Example: stat 8 = 50, cap stat 9 = 60, step stat 10 = 4 gives 54, then 58,
        // then 62 clamped to 60, one step per 45 ticks.
        if (this.world.frameSet.getPartIndex(layer, id) != 0 && this.world.frameSet.getPartIndex(layer, id) != 27) {
            this.noTargetTicks = 0;
        } else if (GameState.playerStats.getValues(playerId)[8] != GameState.playerStats.getValues(playerId)[9]) {
            this.noTargetTicks++;
            if (this.noTargetTicks >= 45) {
                this.noTargetTicks = 0;
                GameState.playerStats.getValues(playerId)[8] += GameState.playerStats.getValues(playerId)[10];
                if (GameState.playerStats.getValues(playerId)[8] > GameState.playerStats.getValues(playerId)[9]) {
                    GameState.playerStats.getValues(playerId)[8] = GameState.playerStats.getValues(playerId)[9];
                }
            }
        }
        if (this.world.frameSet.getPartIndex(layer, id) == 1) {
            if (!CommandExecutor.cutsceneActive) {
                // Walking speed in state 1 is stat 15 plus aimBonus plus chargeLevel, capped at
                // 14. Example: 6 + 2 + 4 = 12, while 9 + 2 + 4 = 15 becomes 14. Facing 0 moves in
                // +y, 1 in -y, 2 in -x and any other facing in +x.
                byte extra = (byte) (GameState.playerStats.getValues(playerId)[15] + this.aimBonus + this.chargeLevel);
                if (extra >= 14) {
                    extra = 14;
                }
                if (this.world.frameSet.getDirection(layer, id) == 0) {
                    this.world.frameSet.setVelocity(layer, id, (byte) 0, extra);
                } else if (this.world.frameSet.getDirection(layer, id) == 1) {
                    this.world.frameSet.setVelocity(layer, id, (byte) 0, (byte) -extra);
                } else if (this.world.frameSet.getDirection(layer, id) == 2) {
                    this.world.frameSet.setVelocity(layer, id, (byte) -extra, (byte) 0);
                } else {
                    this.world.frameSet.setVelocity(layer, id, extra, (byte) 0);
                }
            }
        } else if (this.world.frameSet.getPartIndex(layer, id) == 4) {
            // State 4 drains power by 5 per tick while it is positive and sets it to 0 once it is
            // not, unless stat 148 or stat 18 is non-zero. A full 32 empties in seven ticks.
            if (GameState.playerStats.getValues(playerId)[148] == 0 && GameState.playerStats.getValues(playerId)[18] == 0) {
                if (this.power > 0) {
                    this.power -= 5;
                } else {
                    this.power = 0;
                }
            }
        } else if (this.world.frameSet.getPartIndex(layer, id) == 29) {
            // State 29 is the reload state that every reload path sets just before startAttack.
            // fireWeaponAmmo checks the gauge result each tick while the entity stays in it.
            fireWeaponAmmo(layer, id);
        } else if (this.world.frameSet.getPartIndex(layer, id) != 19 && this.world.frameSet.getPartIndex(layer, id) != 21 && this.world.frameSet.getPartIndex(layer, id) != 22) {
            if (this.world.frameSet.getPartIndex(layer, id) != 18 && this.world.frameSet.getPartIndex(layer, id) != 23 && this.world.frameSet.getPartIndex(layer, id) != 24) {
                // Firing states 9, 11, 26, 14, 13 and 16 belong to weapon ids 2, 3, 6, 4, 7 and 8.
                // Once the word checked for that weapon reaches 0, the entity reloads (state 9) or
                // drops back to idle, using 27 instead of 0 while specialOn is set.
                if (this.world.frameSet.getPartIndex(layer, id) == 9) {
                    if (GameState.playerStats.getValues(playerId)[38] <= 0) {
                        this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                        startAttack();
                    }
                } else if (this.world.frameSet.getPartIndex(layer, id) == 11) {
                    if (GameState.playerStats.getValues(playerId)[46] <= 0) {
                        if (this.specialOn) {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                        } else {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                        }
                        this.attacking = false;
                    }
                } else if (this.world.frameSet.getPartIndex(layer, id) == 26) {
                    if (GameState.playerStats.getValues(playerId)[70] <= 0) {
                        if (this.specialOn) {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                        } else {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                        }
                        this.attacking = false;
                    }
                } else if (this.world.frameSet.getPartIndex(layer, id) == 14) {
                    if (GameState.playerStats.getValues(playerId)[54] <= 0) {
                        if (this.specialOn) {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                        } else {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                        }
                        this.attacking = false;
                    }
                } else if (this.world.frameSet.getPartIndex(layer, id) == 13) {
                    if (GameState.playerStats.getValues(playerId)[78] <= 0) {
                        if (this.specialOn) {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                        } else {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                        }
                        this.attacking = false;
                    }
                } else if (this.world.frameSet.getPartIndex(layer, id) == 16) {
                    if (GameState.playerStats.getValues(playerId)[88] <= 0) {
                        if (this.specialOn) {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                        } else {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                        }
                    }
                } else if (this.world.frameSet.getPartIndex(layer, id) != 25 && this.world.frameSet.getPartIndex(layer, id) != 6) {
                    // State 28 pushes sparkTicks up by 3 per tick while sparkOn holds. When it
                    // passes 50, the state spawns a layer-9 sprite, takes one from each of stats
                    // 110 to 112 and returns the entity to state 0. If sparkOn is cleared first,
                    // the state ends without any effect.
                    if (this.world.frameSet.getPartIndex(layer, id) == 28) {
                        if (!this.sparkOn) {
                            this.sparkTicks = 0;
                            this.world.frameSet.setPartType(layer, id, (byte) 0);
                        } else {
                            this.sparkTicks += 3;
                            if (this.sparkTicks > 50) {
                                this.world.frameSet.addSprite((byte) 9, (short) 41, (byte) 10, (byte) 0, (short) this.world.frameSet.getX(layer, id),
                                        (short) this.world.frameSet.getY(layer, id), (short) 0);
                                this.world.frameSet.setPartType(layer, id, (byte) 0);
                                GameState.playerStats.getValues(playerId)[112]--;
                                GameState.playerStats.getValues(playerId)[111]--;
                                GameState.playerStats.getValues(playerId)[110]--;
                                this.sparkTicks = 0;
                                this.sparkOn = false;
                            }
                        }
                    } else if (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 17) {
                        // While the controlled entity is in state 17, gauge stat 11 drains by 2
                        // per tick down to 0, so a full gauge of 100 lasts 50 ticks. The shake and
                        // bubble 59 play only on the first tick, through alarmPlayed.
                        if (GameState.playerStats.getValues(playerId)[11] > 0) {
                            GameState.playerStats.getValues(playerId)[11] -= 2;
                        } else {
                            GameState.playerStats.getValues(playerId)[11] = 0;
                        }
                        if (!this.alarmPlayed) {
                            this.alarmPlayed = true;
                            if (this.world.viewport.getEffectTimer() == 0 && this.world.viewport.getEffectCount() == 0) {
                                this.world.viewport.startShake(this.world.viewport.SHAKE_FADE, (byte) 0, (byte) 4, (short) 20);
                            }
                            GameState.addBubble((byte) 59, 0);
                        }
                    }
                }
            } else if (GameState.playerStats.getValues(playerId)[30] <= 0 && !this.pendingRefill) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                startAttack();
            } else if (UnitController2.bestIndex != -1 && (this.specialOn || this.pendingRefill)) {
                byte dir = GameState.effects.getDirection2((byte) 1, UnitController2.bestIndex);
                // getDirection2 results below 4 are used directly as the facing with the weapon's
                // own state. Results 4 and 5 use state 23 facing 2 or 3, and 6 and 7 use state 24
                // facing 2 or 3. The branch at the weapon-0 group below does the same with states
                // 21 and 22.
                if (dir < 4) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]], dir);
                } else if (dir == 4) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 23, (byte) 2);
                } else if (dir == 5) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 23, (byte) 3);
                } else if (dir == 6) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 24, (byte) 2);
                } else if (dir == 7) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 24, (byte) 3);
                }
            }
        } else if (GameState.playerStats.getValues(playerId)[22] <= 0) {
            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
            startAttack();
        } else if (UnitController2.bestIndex != -1 && this.specialOn) {
            byte dir2 = GameState.effects.getDirection2((byte) 1, UnitController2.bestIndex);
            if (dir2 < 4) {
                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]], dir2);
            } else if (dir2 == 4) {
                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 21, (byte) 2);
            } else if (dir2 == 5) {
                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 21, (byte) 3);
            } else if (dir2 == 6) {
                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 22, (byte) 2);
            } else if (dir2 == 7) {
                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 22, (byte) 3);
            }
        }
        // Ready-scheme controls. Horizontal velocity comes from the held keys, and the existing y
        // velocity (getHeight) is passed back unchanged. In scenes 2 and 66, state 34 turns into
        // 35 once the entity's y reaches 1168.
        if (this.ready && !CommandExecutor.cutsceneActive) {
            if (this.world.frameSet.getPartIndex(layer, id) == 34 && (this.world.viewport.getSceneId() == 2 || this.world.viewport.getSceneId() == 66)
                    && this.world.frameSet.getY(layer, id) >= 1168) {
                this.world.frameSet.setPartType(layer, id, (byte) 35);
            }
            if (this.rightHeld) {
                this.moveDir = -6;
                this.world.frameSet.setVelocity(layer, id, this.moveDir, (byte) this.world.frameSet.getHeight(layer, id));
            } else if (this.leftHeld) {
                this.moveDir = 6;
                this.world.frameSet.setVelocity(layer, id, this.moveDir, (byte) this.world.frameSet.getHeight(layer, id));
            } else {
                this.moveDir = 0;
                this.world.frameSet.setVelocity(layer, id, this.moveDir, (byte) this.world.frameSet.getHeight(layer, id));
            }
            this.shotTicks++;
            if (this.world.viewport.getSceneId() == 2) {
                if (this.shotTicks > 50) {
                    this.shotTicks = 0;
                    this.world.frameSet.addSprite((byte) 1, (short) 8, (byte) MathUtil.randomInRange(0, 4), (byte) 0,
                            (short) (this.world.frameSet.getX(layer, id) + MathUtil.randomInRange(-30, 30)), (short) this.world.viewport.getCameraY(), (short) 0);
                }
            } else if (this.shotTicks > 50) {
                this.shotTicks = 0;
                this.world.frameSet.addSprite((byte) 1, (short) 8, (byte) MathUtil.randomInRange(0, 4), (byte) 0,
                        (short) (this.world.frameSet.getX(layer, id) + MathUtil.randomInRange(-30, 30)), (short) this.world.viewport.getCameraY(), (short) 0);
            }
        }
        // Entering a type-8 cell switches idle to 27 and walking to 15 and sets specialOn. Leaving
        // one maps 15 back to 1 and anything else to 0. Entities in state 4 are not switched
        // either way, so a dash crossing the edge keeps its state until it ends.
        if (!this.specialOn) {
            if (this.world.viewport.getCell(this.world.frameSet.getX(layer, id), this.world.frameSet.getY(layer, id)) == 8
                    && this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) != 4) {
                if (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 1) {
                    this.world.frameSet.setPartType(layer, id, (byte) 15);
                } else {
                    this.world.frameSet.setPartType(layer, id, (byte) 27);
                }
                this.specialOn = true;
            }
        } else if (this.world.viewport.getCell(this.world.frameSet.getX(layer, id), this.world.frameSet.getY(layer, id)) != 8 && this.specialOn
                && this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) != 4) {
            if (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 15) {
                this.world.frameSet.setPartType(layer, id, (byte) 1);
            } else {
                this.world.frameSet.setPartType(layer, id, (byte) 0);
            }
            this.specialOn = false;
        }
        // Leaving type-7 cells ends a pending refill: the active slot takes pendingSlot, and the
        // fire key goes back to handleFireKeyAction.
        if (this.pendingRefill && this.world.viewport.getCell(this.world.frameSet.getX(layer, id), this.world.frameSet.getY(layer, id)) != 7 && this.pendingRefill) {
            this.weaponSlots[this.weaponIndex] = this.pendingSlot;
            this.pendingRefill = false;
        }
        // Refill runs at 1 per tick and stops at maxPower. An empty bar needs 32 ticks before key
        // 9 or a double tap can start state 4 again. It is armed whenever the entity is out of
        // state 4 and below full.
        if (this.powerRecharge) {
            this.power = ++this.power > maxPower ? maxPower : this.power;
            if (this.power == maxPower) {
                this.powerRecharge = false;
            }
        } else if (this.world.frameSet.getPartIndex(layer, id) != 4 && this.power < maxPower) {
            this.powerRecharge = true;
        }
        // Same odd/even flicker as updateFiring's endShot, but with 16 ticks per count.
        // noEnemyTime = 3 gives about 48 ticks, after which the entity is left in state 1.
        if (this.noEnemyActive) {
            this.noEnemyTicks++;
            if ((this.noEnemyTicks & 3) != 0 && (this.noEnemyTicks & 3) != 2) {
                this.world.frameSet.setState(this.world.layerCount, this.world.mapId, (byte) 1);
            } else {
                this.world.frameSet.setState(this.world.layerCount, this.world.mapId, (byte) 2);
            }
            if (this.noEnemyTicks > 15) {
                this.noEnemyTicks = 0;
                this.noEnemyTime--;
            }
            if (this.noEnemyTime <= 0) {
                this.noEnemyActive = false;
                this.noEnemyTime = 0;
                this.world.frameSet.setState(this.world.layerCount, this.world.mapId, (byte) 1);
            }
            System.out.println(new StringBuffer().append("\u65e0\u654c\u65f6\u95f4\u4e3a\uff1a").append(this.noEnemyTime).toString());
        }
        updateCountdown();
    }

    /**
     * Runs through updateInput when the resource index is not 23 and decides what the controlled
     * entity does after its current state (read from layer and id). States 4, 5 and the hit states
     * 2, 32 and 33 resume firing or walking. Weapon states return to idle or launch their effect.
     * State 17 starts the buff.
     */
    public void updateEnemy(byte layer, short id) {
        if (this.world.frameSet.getPartIndex(layer, id) == 4) {
            // Ending a dash empties power and arms refill unless stat 148 or 18 is set. An attack
            // in progress resumes in state 5 or the weapon's firing state. Otherwise the walking
            // flag chooses action 1, or 15 on special cells, with its facing.
            if (GameState.playerStats.getValues(playerId)[148] == 0 && GameState.playerStats.getValues(playerId)[18] == 0) {
                this.power = 0;
                this.powerRecharge = true;
            }
            if (this.world.viewport.getCell(this.world.frameSet.getX(layer, id), this.world.frameSet.getY(layer, id)) == 8) {
                this.world.frameSet.setPartType(layer, id, (byte) 27);
                this.specialOn = true;
            }
            if (this.attacking) {
                if (this.isTargeting && !this.pendingRefill) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 5);
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                }
            } else if (this.mode0) {
                if (!this.specialOn) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 1, (byte) 1);
                } else {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 15, (byte) 1);
                }
            } else if (this.mode1) {
                if (!this.specialOn) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 1, (byte) 0);
                } else {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 15, (byte) 0);
                }
            } else if (this.mode3) {
                if (!this.specialOn) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 1, (byte) 3);
                } else {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 15, (byte) 3);
                }
            } else if (this.mode2) {
                if (!this.specialOn) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 1, (byte) 2);
                } else {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 15, (byte) 2);
                }
            }
        } else if (this.world.frameSet.getPartIndex(layer, id) == 5) {
            // Leaving state 5 ends targeting. If the fire key is still held and targeting was on,
            // the entity re-enters state 5 before isTargeting is cleared, so the next tick's
            // attack path uses the weapon state.
            if (this.attacking && this.isTargeting && !this.pendingRefill) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 5);
            }
            this.targetId = -1;
            this.isTargeting = false;
        } else if (this.world.frameSet.getPartIndex(layer, id) != 2 && this.world.frameSet.getPartIndex(layer, id) != 32 && this.world.frameSet.getPartIndex(layer, id) != 33) {
            if (this.world.frameSet.getPartIndex(layer, id) == 5) {
                if (this.specialOn) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                }
            } else if (this.world.frameSet.getPartIndex(layer, id) != 19 && this.world.frameSet.getPartIndex(layer, id) != 21 && this.world.frameSet.getPartIndex(layer, id) != 22) {
                if (this.world.frameSet.getPartIndex(layer, id) != 18 && this.world.frameSet.getPartIndex(layer, id) != 23 && this.world.frameSet.getPartIndex(layer, id) != 24) {
                    // For weapon states 9, 11, 26, 13 and 16, the entity goes back to idle only
                    // when no attack is active and no cutscene runs. State 12 (weapon 5) instead
                    // waits for flameOn to clear.
                    if (this.world.frameSet.getPartIndex(layer, id) == 9) {
                        if (!this.attacking && !CommandExecutor.cutsceneActive) {
                            if (this.specialOn) {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                            } else {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                            }
                        }
                    } else if (this.world.frameSet.getPartIndex(layer, id) == 11) {
                        if (!this.attacking && !CommandExecutor.cutsceneActive) {
                            if (this.specialOn) {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                            } else {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                            }
                        }
                    } else if (this.world.frameSet.getPartIndex(layer, id) != 14) {
                        if (this.world.frameSet.getPartIndex(layer, id) == 12) {
                            if (!this.flameOn && !CommandExecutor.cutsceneActive) {
                                if (this.specialOn) {
                                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                                } else {
                                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                                }
                            }
                        } else if (this.world.frameSet.getPartIndex(layer, id) == 26) {
                            if (!this.attacking && !CommandExecutor.cutsceneActive) {
                                if (this.specialOn) {
                                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                                } else {
                                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                                }
                            }
                        } else if (this.world.frameSet.getPartIndex(layer, id) == 13) {
                            if (!this.attacking && !CommandExecutor.cutsceneActive) {
                                if (this.specialOn) {
                                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                                } else {
                                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                                }
                            }
                        } else if (this.world.frameSet.getPartIndex(layer, id) == 16) {
                            if (!this.attacking && !CommandExecutor.cutsceneActive) {
                                if (this.specialOn) {
                                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                                } else {
                                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                                }
                            }
                        } else if (this.world.frameSet.getPartIndex(layer, id) == 30) {
                            // Weapon 9's state 30 and weapon 10's state 6 open destination
                            // selection once. The start point is the entity position plus
                            // dirOffsets for the controlled entity's facing, and entity 1 on layer
                            // 3 is moved there as the cursor. Example: facing 3 at (200, 300)
                            // places it at (260, 275).
                            if (!this.moveSent && !CommandExecutor.cutsceneActive) {
                                this.moveSent = true;
                                this.moveDirCode = 1;
                                this.destX = (short) (this.world.frameSet.getX(layer, id) + this.dirOffsets[this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) * 2]);
                                this.destY = (short) (this.world.frameSet.getY(layer, id) + this.dirOffsets[this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) * 2 + 1]);
                                this.world.frameSet.setPosition((byte) 3, (short) 1, this.destX, this.destY);
                            }
                        } else if (this.world.frameSet.getPartIndex(layer, id) == 25) {
                            // State 25 resolves a weapon-9 swing at the chosen point. It spawns a
                            // layer-4 sprite at destX and destY with attribute 8 set to damage
                            // word 93, plus 93 >> stat 126 when that stat is non-zero. Example: 20
                            // with stat 126 = 2 gives 25.
                            if (this.swordSwing) {
                                if (this.world.viewport.getEffectTimer() == 0 && this.world.viewport.getEffectCount() == 0) {
                                    this.world.viewport.startShake(this.world.viewport.SHAKE_RANDOM, (byte) 0, (byte) 6, (short) 6);
                                }
                                short spawned = this.world.frameSet.addSprite((byte) 4, (short) 42, (byte) 0, (byte) 0, this.destX, this.destY, (short) 0);
                                this.world.frameSet.setAttribute((byte) 4, spawned, (byte) 8,
                                        (short) (GameState.playerStats.getValues(playerId)[93]
                                        + (GameState.playerStats.getValues(playerId)[126] == 0 ? 0 : GameState.playerStats.getValues(playerId)[93] >> GameState.playerStats.getValues(playerId)[126])));
                                // Ammo is spent only while stat 131 is 0, that is, outside the
                                // buff that updatePlayer and this method's state-17 branch start.
                                // The same guard protects weapon 5 and the scope.
                                if (GameState.playerStats.getValues(playerId)[131] == 0) {
                                    GameState.playerStats.getValues(playerId)[94]--;
                                    GameState.playerStats.getValues(playerId)[96]--;
                                }
                                this.swordSwing = false;
                            }
                            if (this.specialOn) {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                            } else {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                            }
                        } else if (this.world.frameSet.getPartIndex(layer, id) == 6) {
                            if (!this.moveSent) {
                                this.moveSent = true;
                                this.moveDirCode = 1;
                                this.destX = (short) (this.world.frameSet.getX(layer, id) + this.dirOffsets[this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) * 2]);
                                this.destY = (short) (this.world.frameSet.getY(layer, id) + this.dirOffsets[this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) * 2 + 1]);
                                this.world.frameSet.setPosition((byte) 3, (short) 1, this.destX, this.destY);
                            }
                        } else if (this.world.frameSet.getPartIndex(layer, id) == 7) {
                            if (this.swordSwing) {
                                this.swordSwing = false;
                            }
                            if (this.specialOn) {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                            } else {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                            }
                        } else if (this.world.frameSet.getPartIndex(layer, id) == 17) {
                            // State 17 starts or extends the same buff as updatePlayer's stat-130
                            // trigger, but adds stats 16 and 149. The old indicator sprite is
                            // replaced rather than kept, and the gauge and its one-shot alarm are
                            // reset for the next fill.
                            if (!this.holding) {
                                this.holding = true;
                                this.chargeCount += GameState.playerStats.getValues(playerId)[16] + GameState.playerStats.getValues(playerId)[149];
                                this.chargeLevel = 4;
                                this.savedStat = GameState.playerStats.getValues(playerId)[14];
                                GameState.playerStats.getValues(playerId)[14] += this.savedStat;
                                GameState.playerStats.getValues(playerId)[131] = 1;
                            } else {
                                this.chargeCount += GameState.playerStats.getValues(playerId)[16] + GameState.playerStats.getValues(playerId)[149];
                            }
                            if (this.chargeSprite != -1) {
                                this.world.frameSet.removeEntity((byte) 8, this.chargeSprite);
                            }
                            this.chargeSprite = this.world.frameSet.addSprite((byte) 8, (short) 54, (byte) 0, (byte) 0, (short) (this.world.viewport.getCameraX() + 156),
                                    (short) (this.world.viewport.getCameraY() + 30), (short) 0);
                            GameState.playerStats.getValues(playerId)[11] = 0;
                            this.alarmPlayed = false;
                        }
                    }
                } else if (!this.attacking && !CommandExecutor.cutsceneActive) {
                    // The weapon-1 group (18, 23, 24) goes to state 20 while a refill is pending,
                    // otherwise to idle, but only when no attack or cutscene is active.
                    if (this.pendingRefill) {
                        this.world.frameSet.setPartType(layer, id, (byte) 20);
                    } else if (this.specialOn) {
                        this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                    } else {
                        this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                    }
                }
            } else if (!this.attacking && !CommandExecutor.cutsceneActive) {
                if (this.specialOn) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                }
            }
        } else {
            // Hit states 2, 32 and 33, which updateWeapon sets, arm power refill and then resume
            // the attack or walking. Walking here uses setPartType with 1 or 15, not setAction, so
            // the facing stays as the hit left it.
            this.powerRecharge = true;
            if (this.attacking) {
                if (this.isTargeting && !this.pendingRefill) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 5);
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                }
            } else if (this.mode0) {
                if (!this.specialOn) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 1);
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 15);
                }
            } else if (this.mode1) {
                if (!this.specialOn) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 1);
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 15);
                }
            } else if (this.mode3) {
                if (!this.specialOn) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 1);
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 15);
                }
            } else if (this.mode2) {
                if (!this.specialOn) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 1);
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 15);
                }
            }
        }
    }

    /**
     * Main press handler outside the special modes. Nothing happens while the entity is in state
     * 17. A double tap is checked first. Then, by current state: outside 29 and 4, the fire key
     * attacks, keys 5 to 9 run their actions and direction keys start walking. In state 4 keys
     * only set flags. In state 29 the fire key judges the reload gauge.
     */
    public void handleKey(int key) {
        System.out.println("111111111");
        if (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 17) {
            return;
        }
        checkDoubleTap(key);
        if (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) != 29 && this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) != 4) {
            if (key != 4 && key != 18) {
                if (key == 8) {
                    // Key 8 starts state 17 only when gauge stat 11 exactly equals its cap stat
                    // 12. Key 9 starts a dash only with full power, and it ends scope aiming,
                    // pending swings and the tap0 window.
                    if (GameState.playerStats.getValues(playerId)[11] == GameState.playerStats.getValues(playerId)[12]) {
                        this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 17);
                    }
                } else if (key == 9) {
                    if (this.power == maxPower) {
                        this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 4);
                        this.cutsceneFlag = false;
                        this.aimLocked = false;
                        this.swordSwing = false;
                        this.tap0 = 0L;
                    }
                } else if (key == 5) {
                    // Key 5 needs stat 138 to be zero or more and no exit already running. It
                    // spends one point of stat 138, adds one to stat 147 and takes over input
                    // through cutsceneActive until updateCountdown releases it about 91 ticks
                    // later.
                    if (GameState.playerStats.getValues(playerId)[138] >= 0 && !this.exiting) {
                        this.exitTimer = 0;
                        this.exiting = true;
                        CommandExecutor.cutsceneActive = true;
                        if (this.world.viewport.getEffectTimer() == 0 && this.world.viewport.getEffectCount() == 0) {
                            this.world.viewport.startShake(this.world.viewport.SHAKE_FADE, (byte) 0, (byte) 6, (short) 0);
                        }
                        GameState.playerStats.getValues(playerId)[138]--;
                        GameState.playerStats.getValues(playerId)[147]++;
                    }
                } else if (key == 6) {
                    if (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) != 29) {
                        // Manual reload check for the active weapon's block. Word 4 (reserve) must
                        // be positive and word 2 (loaded) must be below word 3 (capacity) plus
                        // capacity >> stat 124. Example: capacity 8, stat 124 = 1, loaded 11
                        // allows a reload since 11 < 12.
                        if (GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 4] > 0
                                && GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 2]
                                < GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 3]
                                + (GameState.playerStats.getValues(playerId)[124] == 0 ? 0
                                : GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 3] >> GameState.playerStats.getValues(playerId)[124])) {
                            this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                            startAttack();
                            System.out.println("\u88c5\u5f39");
                        } else {
                            System.out.println("\u6ca1\u6709\u5f39\u836f\u88c5\u5f39\u4e86\u3002\u3002\u3002\u6216\u8005\u662f\u5f39\u5939\u5df2\u6ee1\u3002\u3002");
                        }
                    }
                } else if (key == 7 && (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 0
                        || this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 27)) {
                    // Switching away from weapon 12 takes its markers down first. The next slot
                    // wraps from 3 to 0, and an empty (-1) slot also sends the selection to slot
                    // 0. Example: slots {0, 10, -1, -1} at index 1 go to index 0, not 2.
                    if (this.weaponSlots[this.weaponIndex] == 12 && this.trapPlaced) {
                        removeMarkers();
                        this.trapPlaced = false;
                    }
                    byte nextWeapon = (byte) (this.weaponIndex + 1);
                    byte nextSlot = nextWeapon > 3 ? (byte) 0 : nextWeapon;
                    if (this.weaponSlots[nextSlot] != -1) {
                        this.weaponIndex = nextSlot;
                        System.out.println(new StringBuffer()
                                .append("\u6362\u5b8c\u5b8c\u67aa\u540e\u7684\u67aa\u662f\uff1a\uff1a\uff1a")
                                .append(this.weaponNames[this.weaponSlots[this.weaponIndex]]).toString());
                    } else {
                        this.weaponIndex = 0;
                        System.out.println(new StringBuffer()
                                .append("\u6362\u5b8c\u67aa\u540e\u7684\u67aa\u662f\uff1a\uff1a\uff1a")
                                .append(this.weaponNames[this.weaponSlots[this.weaponIndex]]).toString());
                    }
                }
            } else {
                this.attacking = true;
                if (this.isTargeting && !this.pendingRefill) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 5);
                } else if (this.pendingRefill) {
                    // During a refill, the fire key aims the weapon-1 group toward the best target
                    // using the direction mapping described in updatePlayer. Without a target it
                    // simply enters state 18.
                    if (UnitController2.bestIndex != -1) {
                        byte dir = GameState.effects.getDirection2((byte) 1, UnitController2.bestIndex);
                        if (dir < 4) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 18, dir);
                        } else if (dir == 4) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 23, (byte) 2);
                        } else if (dir == 5) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 23, (byte) 3);
                        } else if (dir == 6) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 24, (byte) 2);
                        } else if (dir == 7) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 24, (byte) 3);
                        }
                        this.attacking = true;
                    } else {
                        this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 18);
                        this.attacking = true;
                    }
                } else {
                    handleFireKeyAction();
                }
            }
            // Direction keys also set the walking flags and action. During a refill they only turn
            // the entity: 0/14 faces 1, 1/15 faces 0, 2/16 faces 2 and 3/17 faces 3, so the aim
            // stays in place while the weapon swap is pending.
            if (!this.pendingRefill) {
                if (key != 14 && key != 0) {
                    if (key != 15 && key != 1) {
                        if (key != 16 && key != 2) {
                            if (key == 17 || key == 3) {
                                this.mode0 = false;
                                this.mode1 = false;
                                this.mode2 = false;
                                this.mode3 = true;
                                if (!this.specialOn) {
                                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 1, (byte) 3);
                                } else {
                                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 15, (byte) 3);
                                }
                            }
                        } else {
                            this.mode0 = false;
                            this.mode1 = false;
                            this.mode2 = true;
                            this.mode3 = false;
                            if (!this.specialOn) {
                                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 1, (byte) 2);
                            } else {
                                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 15, (byte) 2);
                            }
                        }
                    } else {
                        this.mode0 = false;
                        this.mode1 = true;
                        this.mode2 = false;
                        this.mode3 = false;
                        if (!this.specialOn) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 1, (byte) 0);
                        } else {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 15, (byte) 0);
                        }
                    }
                } else {
                    this.mode0 = true;
                    this.mode1 = false;
                    this.mode2 = false;
                    this.mode3 = false;
                    if (!this.specialOn) {
                        this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 1, (byte) 1);
                    } else {
                        this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 15, (byte) 1);
                    }
                }
            } else if (key != 14 && key != 0) {
                if (key != 15 && key != 1) {
                    if (key != 16 && key != 2) {
                        if (key == 17 || key == 3) {
                            this.world.frameSet.setDirection(this.world.layerCount, this.world.mapId, (byte) 3);
                        }
                    } else {
                        this.world.frameSet.setDirection(this.world.layerCount, this.world.mapId, (byte) 2);
                    }
                } else {
                    this.world.frameSet.setDirection(this.world.layerCount, this.world.mapId, (byte) 0);
                }
            } else {
                this.world.frameSet.setDirection(this.world.layerCount, this.world.mapId, (byte) 1);
            }
        } else if (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 4) {
            // In state 4 the keys only record the walking flag and the fire request. updateEnemy
            // acts on them when the dash ends.
            if (key != 4 && key != 18) {
                if (key != 14 && key != 0) {
                    if (key != 15 && key != 1) {
                        if (key != 16 && key != 2) {
                            if (key == 17 || key == 3) {
                                this.mode0 = false;
                                this.mode1 = false;
                                this.mode2 = false;
                                this.mode3 = true;
                            }
                        } else {
                            this.mode0 = false;
                            this.mode1 = false;
                            this.mode2 = true;
                            this.mode3 = false;
                        }
                    } else {
                        this.mode0 = false;
                        this.mode1 = true;
                        this.mode2 = false;
                        this.mode3 = false;
                    }
                } else {
                    this.mode0 = true;
                    this.mode1 = false;
                    this.mode2 = false;
                    this.mode3 = false;
                }
            } else {
                this.attacking = true;
            }
        } else if (key == 4 || key == 18) {
            // Gauge judgement, once per gauge. aimX below HALF_SCREEN_WIDTH - 10 keeps threshold
            // 30 (bubble 1). Strictly between HALF - 10 and HALF + 20 sets aimPower to 100, which
            // completes at once (bubble 0). Any other position, including exactly HALF - 10,
            // raises the threshold to 40 (bubble 2).
            if (this.aimLocked && !this.aimFired) {
                if (this.aimX < GameScene.HALF_SCREEN_WIDTH - 10) {
                    this.aimPowerBase = 0;
                    GameState.addBubble((byte) 1, 0);
                    System.out.println("\u6b63\u5e38\u4e0a\u5f39");
                } else if (this.aimX > GameScene.HALF_SCREEN_WIDTH - 10 && this.aimX < GameScene.HALF_SCREEN_WIDTH + 20) {
                    this.aimPower = 100;
                    this.aimPowerBase = 0;
                    GameState.addBubble((byte) 0, 0);
                    System.out.println("\u5b8c\u7f8e\u4e0a\u5f39");
                } else {
                    this.aimPowerBase = 10;
                    GameState.addBubble((byte) 2, 0);
                    System.out.println("\u6700\u6162\u4e0a\u5f39");
                }
                this.aimFired = true;
            }
            this.attacking = true;
        }
    }

    /**
     * Fires the active weapon. For most ids: an empty loaded word with reserve left starts a
     * reload, with no reserve it falls back to slot 0, and otherwise it enters the weapon's firing
     * state. Weapon 0 reloads without a reserve check, 10 and 11 test only their reserve, and 12
     * toggles its markers.
     */
    public void handleFireKeyAction() {
        this.attacking = true;
        if (this.weaponSlots[this.weaponIndex] == 0) {
            if (GameState.playerStats.getValues(playerId)[22] <= 0) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                startAttack();
            } else if (UnitController2.bestIndex != -1) {
                if (this.specialOn) {
                    byte dir = GameState.effects.getDirection2((byte) 1, UnitController2.bestIndex);
                    if (dir < 4) {
                        this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]], dir);
                    } else if (dir == 4) {
                        this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 21, (byte) 2);
                    } else if (dir == 5) {
                        this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 21, (byte) 3);
                    } else if (dir == 6) {
                        this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 22, (byte) 2);
                    } else if (dir == 7) {
                        this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 22, (byte) 3);
                    }
                    this.attacking = true;
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                    this.attacking = true;
                }
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.attacking = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 1) {
            if (!this.pendingRefill) {
                if (GameState.playerStats.getValues(playerId)[30] <= 0) {
                    if (GameState.playerStats.getValues(playerId)[32] > 0) {
                        this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                        startAttack();
                    } else {
                        this.weaponIndex = 0;
                    }
                } else if (UnitController2.bestIndex != -1) {
                    if (this.specialOn) {
                        byte dir = GameState.effects.getDirection2((byte) 1, UnitController2.bestIndex);
                        if (dir < 4) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]], dir);
                        } else if (dir == 4) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 23, (byte) 2);
                        } else if (dir == 5) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 23, (byte) 3);
                        } else if (dir == 6) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 24, (byte) 2);
                        } else if (dir == 7) {
                            this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 24, (byte) 3);
                        }
                        this.attacking = true;
                    } else {
                        this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                        this.attacking = true;
                    }
                } else {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                    this.attacking = true;
                }
            } else if (UnitController2.bestIndex != -1) {
                byte dir = GameState.effects.getDirection2((byte) 1, UnitController2.bestIndex);
                if (dir < 4) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]], dir);
                } else if (dir == 4) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 23, (byte) 2);
                } else if (dir == 5) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 23, (byte) 3);
                } else if (dir == 6) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 24, (byte) 2);
                } else if (dir == 7) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 24, (byte) 3);
                }
                this.attacking = true;
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.attacking = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 3) {
            if (GameState.playerStats.getValues(playerId)[46] <= 0) {
                if (GameState.playerStats.getValues(playerId)[48] > 0) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                    startAttack();
                } else {
                    this.weaponIndex = 0;
                }
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.attacking = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 2) {
            if (GameState.playerStats.getValues(playerId)[38] <= 0) {
                if (GameState.playerStats.getValues(playerId)[40] > 0) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                    startAttack();
                } else {
                    this.weaponIndex = 0;
                }
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.attacking = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 5) {
            if (GameState.playerStats.getValues(playerId)[62] <= 0) {
                if (GameState.playerStats.getValues(playerId)[64] > 0) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                    startAttack();
                } else {
                    this.weaponIndex = 0;
                }
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                // Weapon 5 pays one unit from both loaded word 62 and reserve word 64 on the first
                // frame, outside the buff. drawOverlay keeps charging every fifth frame while
                // flameOn stays true.
                if (GameState.playerStats.getValues(playerId)[131] == 0) {
                    GameState.playerStats.getValues(playerId)[62]--;
                    GameState.playerStats.getValues(playerId)[64]--;
                }
                this.flameFrame = 0;
                this.flameOn = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 6) {
            if (GameState.playerStats.getValues(playerId)[70] <= 0) {
                if (GameState.playerStats.getValues(playerId)[72] > 0) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                    startAttack();
                } else {
                    this.weaponIndex = 0;
                }
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.attacking = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 7) {
            if (GameState.playerStats.getValues(playerId)[78] <= 0) {
                if (GameState.playerStats.getValues(playerId)[80] > 0) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                    startAttack();
                } else {
                    this.weaponIndex = 0;
                }
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.attacking = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 4) {
            if (GameState.playerStats.getValues(playerId)[54] <= 0) {
                if (GameState.playerStats.getValues(playerId)[56] > 0) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                    startAttack();
                } else {
                    this.weaponIndex = 0;
                }
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                // Weapon 4 enters scope mode. drawTarget then places the sight on its next frame,
                // since moveStep is 0 after any earlier exit, and the first use outside scene 7
                // and cutscenes shows message s52.
                this.cutsceneFlag = true;
                if (!this.scriptRun && !CommandExecutor.cutsceneActive && this.world.viewport.getSceneId() != 7) {
                    GameState.showMessage("s52");
                    this.scriptRun = true;
                }
            }
        } else if (this.weaponSlots[this.weaponIndex] == 8) {
            if (GameState.playerStats.getValues(playerId)[86] <= 0) {
                if (GameState.playerStats.getValues(playerId)[88] > 0) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                    startAttack();
                } else {
                    this.weaponIndex = 0;
                }
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.cameraTwo = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 9) {
            System.out.println("aaaaaaaaaaaaaaaaaaaaaaa");
            if (GameState.playerStats.getValues(playerId)[94] <= 0) {
                if (GameState.playerStats.getValues(playerId)[96] > 0) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                    startAttack();
                } else {
                    this.weaponIndex = 0;
                }
            } else {
                // Weapon 9 only arms swordSwing here. The destination step starts when updateEnemy
                // sees state 30, and the hit lands in state 25.
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.swordSwing = true;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 10) {
            // Weapon 10 needs reserve word 104. The swordSwing check stops repeated presses from
            // restarting the throw before the destination step clears it.
            if (GameState.playerStats.getValues(playerId)[104] > 0) {
                if (!this.swordSwing) {
                    this.swordSwing = true;
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                }
            } else {
                this.weaponIndex = 0;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 11) {
            if (GameState.playerStats.getValues(playerId)[112] > 0) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                this.sparkOn = true;
            } else {
                this.weaponIndex = 0;
            }
        } else if (this.weaponSlots[this.weaponIndex] == 12) {
            if (!this.trapPlaced) {
                placeMarkers();
                this.trapPlaced = true;
            } else {
                removeMarkers();
                this.trapPlaced = false;
            }
        }
    }

    /**
     * Runs only with full power. Two presses of the same direction pair within 300 ms start a dash
     * (action 4) with facing 1, 0, 2 or 3 for pairs 0/14, 1/15, 2/16 and 3/17. It also ends scope
     * aiming and pending swings. A slower press just records its time.
     */
    public void checkDoubleTap(int key) {
        if (this.power == maxPower) {
            if (key != 0 && key != 14) {
                if (key != 1 && key != 15) {
                    if (key != 2 && key != 16) {
                        if (key == 3 || key == 17) {
                            if (System.currentTimeMillis() - this.tap3 < 300L) {
                                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 4, (byte) 3);
                                this.cutsceneFlag = false;
                                this.aimLocked = false;
                                this.swordSwing = false;
                                this.tap3 = 0L;
                            } else {
                                this.tap3 = System.currentTimeMillis();
                            }
                        }
                    } else if (System.currentTimeMillis() - this.tap2 < 300L) {
                        this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 4, (byte) 2);
                        this.cutsceneFlag = false;
                        this.aimLocked = false;
                        this.swordSwing = false;
                        this.tap2 = 0L;
                    } else {
                        this.tap2 = System.currentTimeMillis();
                    }
                } else if (System.currentTimeMillis() - this.tap1 < 300L) {
                    this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 4, (byte) 0);
                    this.cutsceneFlag = false;
                    this.aimLocked = false;
                    this.swordSwing = false;
                    this.tap1 = 0L;
                } else {
                    this.tap1 = System.currentTimeMillis();
                }
            } else if (System.currentTimeMillis() - this.tap0 < 300L) {
                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 4, (byte) 1);
                this.cutsceneFlag = false;
                this.aimLocked = false;
                this.swordSwing = false;
                this.tap0 = 0L;
            } else {
                this.tap0 = System.currentTimeMillis();
            }
        }
    }

    /**
     * Release handler that stops any attack, spark or beam, and clears the walking flag of the
     * released direction. Only when all four flags are off does a walking entity (state 1 or 15)
     * go back to idle, so releasing one key while another is held keeps walking.
     */
    public void clearAimFlags(int key) {
        if (this.attacking) {
            this.attacking = false;
        }
        if (this.sparkOn) {
            this.sparkOn = false;
        }
        if (this.flameOn) {
            this.flameOn = false;
        }
        if (key == 14 || key == 0) {
            this.mode0 = false;
        }
        if (key == 15 || key == 1) {
            this.mode1 = false;
        }
        if (key == 16 || key == 2) {
            this.mode2 = false;
        }
        if (key == 17 || key == 3) {
            this.mode3 = false;
        }
        if ((this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 1 || this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) == 15)
                && !this.mode3 && !this.mode2 && !this.mode1 && !this.mode0) {
            if (!this.specialOn) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 27);
            }
        }
    }

    /**
     * Remote steering of layer-4 entity targetEntity. A direction key turns it toward its
     * direction (0/14 to 1, 1/15 to 0, 2/16 to 2, 3/17 to 3), choosing state 21 or 22 from the old
     * facing, and does nothing if it already faces that way. The fire key or key 9 detonates it.
     */
    public void handleMineKey(int key) {
        if (key != 4 && key != 18) {
            if (key != 14 && key != 0) {
                if (key != 15 && key != 1) {
                    if (key != 16 && key != 2) {
                        if (key != 17 && key != 3) {
                            if (key == 9) {
                                this.spawnedRef = this.world.frameSet.addSprite((byte) 4, (short) 0, (byte) 3, (byte) 0, (short) this.world.frameSet.getX((byte) 4, this.targetEntity),
                                        (short) this.world.frameSet.getY((byte) 4, this.targetEntity), (short) 0);
                                this.world.viewport.followEntity((short) 4, this.spawnedRef);
                                this.world.frameSet.setAttribute((byte) 4, this.spawnedRef, (byte) 8, GameState.playerStats.getValues(playerId)[77]);
                                this.world.frameSet.removeEntity((byte) 4, this.targetEntity);
                                this.lowerActive = false;
                                this.endFlag = true;
                            }
                        } else if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) != 2) {
                            if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) == 1) {
                                this.world.frameSet.setPartType((byte) 4, this.targetEntity, (byte) 22);
                            } else if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) == 0) {
                                this.world.frameSet.setPartType((byte) 4, this.targetEntity, (byte) 21);
                            }
                            this.world.frameSet.setDirection((byte) 4, this.targetEntity, (byte) 3);
                        }
                    } else if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) != 3) {
                        if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) == 1) {
                            this.world.frameSet.setPartType((byte) 4, this.targetEntity, (byte) 22);
                        } else if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) == 0) {
                            this.world.frameSet.setPartType((byte) 4, this.targetEntity, (byte) 21);
                        }
                        this.world.frameSet.setDirection((byte) 4, this.targetEntity, (byte) 2);
                    }
                } else if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) != 1) {
                    if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) == 2) {
                        this.world.frameSet.setPartType((byte) 4, this.targetEntity, (byte) 21);
                    } else if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) == 3) {
                        this.world.frameSet.setPartType((byte) 4, this.targetEntity, (byte) 21);
                    }
                    this.world.frameSet.setDirection((byte) 4, this.targetEntity, (byte) 0);
                }
            } else if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) != 0) {
                if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) == 2) {
                    this.world.frameSet.setPartType((byte) 4, this.targetEntity, (byte) 22);
                } else if (this.world.frameSet.getDirection((byte) 4, this.targetEntity) == 3) {
                    this.world.frameSet.setPartType((byte) 4, this.targetEntity, (byte) 22);
                }
                this.world.frameSet.setDirection((byte) 4, this.targetEntity, (byte) 1);
            }
        } else {
            // Detonation spawns a layer-4 sprite at the entity's place carrying damage word 77,
            // points the camera at it, removes the steered entity and sets endFlag, which blocks
            // all later key handling.
            this.spawnedRef = this.world.frameSet.addSprite((byte) 4, (short) 0, (byte) 3, (byte) 0, (short) this.world.frameSet.getX((byte) 4, this.targetEntity),
                    (short) this.world.frameSet.getY((byte) 4, this.targetEntity), (short) 0);
            this.world.viewport.followEntity((short) 4, this.spawnedRef);
            this.world.frameSet.setAttribute((byte) 4, this.spawnedRef, (byte) 8, GameState.playerStats.getValues(playerId)[77]);
            this.world.frameSet.removeEntity((byte) 4, this.targetEntity);
            this.lowerActive = false;
            this.endFlag = true;
        }
    }

    /**
     * Level entry. A fire key press with GameState.mode2 equal to 0 and a selected layer-7 entity
     * passes that entity's attribute 2 to enterLevel and switches to state 6.
     */
    public void handleFireKey(int key) {
        if ((key == 4 || key == 18) && GameState.mode2 == 0 && this.targetIdx != -1) {
            this.game.enterLevel(this.world.frameSet.getAttribute((byte) 7, this.targetIdx, (byte) 2));
            GameState.setState((byte) 6);
        }
    }

    /**
     * Scope-mode press handler. Direction keys set moveStep 2 to 5 so drawTarget moves the sight,
     * and key 9 leaves the scope. The fire key shoots (moveStep 6) when loaded word 54 is
     * positive. Otherwise it leaves the scope and reloads if reserve word 56 remains, or just
     * returns to idle.
     */
    public void setReloadState(int key) {
        if (key != 4 && key != 18) {
            if (key != 14 && key != 0) {
                if (key != 15 && key != 1) {
                    if (key != 16 && key != 2) {
                        if (key != 17 && key != 3) {
                            if (key == 9) {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                                this.world.viewport.followEntity(this.world.layerCount, this.world.mapId);
                                this.cutsceneFlag = false;
                                this.moveStep = 0;
                            }
                        } else {
                            this.moveStep = 5;
                        }
                    } else {
                        this.moveStep = 4;
                    }
                } else {
                    this.moveStep = 3;
                }
            } else {
                this.moveStep = 2;
            }
        } else if (GameState.playerStats.getValues(playerId)[54] <= 0) {
            if (GameState.playerStats.getValues(playerId)[56] > 0) {
                this.world.viewport.followEntity(this.world.layerCount, this.world.mapId);
                this.cutsceneFlag = false;
                this.moveStep = 0;
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                startAttack();
            } else {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                this.world.viewport.followEntity(this.world.layerCount, this.world.mapId);
                this.cutsceneFlag = false;
                this.moveStep = 0;
            }
        } else {
            this.moveStep = 6;
        }
    }

    /**
     * Destination-mode press handler. Direction keys set moveDirCode 2 to 5 for moveTarget, and
     * key 9 cancels back to state 0. The fire key turns the entity toward the point with
     * getDirection and starts action 25 for weapon 9 or 7 for weapon 10.
     */
    public void setMovementTarget(int key) {
        if (key != 4 && key != 18) {
            if (key != 14 && key != 0) {
                if (key != 15 && key != 1) {
                    if (key != 16 && key != 2) {
                        if (key != 17 && key != 3) {
                            if (key == 9) {
                                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 0);
                                this.moveSent = false;
                                this.swordSwing = false;
                            }
                        } else {
                            this.moveDirCode = 5;
                        }
                    } else {
                        this.moveDirCode = 4;
                    }
                } else {
                    this.moveDirCode = 3;
                }
            } else {
                this.moveDirCode = 2;
            }
        } else {
            // Clearing moveSent here returns keyPressed to normal handling on the next press,
            // while the action just started carries the swing or throw.
            if (this.weaponSlots[this.weaponIndex] == 9) {
                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 25, getDirection());
            } else if (this.weaponSlots[this.weaponIndex] == 10) {
                this.world.frameSet.setAction(this.world.layerCount, this.world.mapId, (byte) 7, getDirection());
            }
            this.moveSent = false;
        }
    }

    /**
     * Releasing any direction key in scope mode sets moveStep 1, stopping the sight and letting
     * drawTarget's sway resume. The fire key release is ignored so a pending shot is not
     * cancelled.
     */
    public void setAimIndex(int key) {
        if (key != 4 && key != 18) {
            if (key != 14 && key != 0) {
                if (key != 15 && key != 1) {
                    if (key != 16 && key != 2) {
                        if (key == 17 || key == 3) {
                            this.moveStep = 1;
                        }
                    } else {
                        this.moveStep = 1;
                    }
                } else {
                    this.moveStep = 1;
                }
            } else {
                this.moveStep = 1;
            }
        }
    }

    /**
     * Releasing any direction key stops the destination cursor by setting moveDirCode to 1, which
     * moveTarget ignores.
     */
    public void setMoveIndex(int key) {
        if (key != 4 && key != 18) {
            if (key != 14 && key != 0) {
                if (key != 15 && key != 1) {
                    if (key != 16 && key != 2) {
                        if (key == 17 || key == 3) {
                            this.moveDirCode = 1;
                        }
                    } else {
                        this.moveDirCode = 1;
                    }
                } else {
                    this.moveDirCode = 1;
                }
            } else {
                this.moveDirCode = 1;
            }
        }
    }

    /**
     * Moves the destination 8 pixels per call in moveDirCode's direction and clamps it to the
     * camera's visible rectangle. Example: destY 105 with cameraY 100 moving up becomes 97 and is
     * clamped to 100.
     */
    public void moveTarget() {
        int distance = 8;
        switch (this.moveDirCode) {
            case 2:
                this.destY -= distance;
                if (this.destY < this.world.viewport.getCameraY()) {
                    this.destY = (short) this.world.viewport.getCameraY();
                }
                break;
            case 3:
                this.destY += distance;
                if (this.destY > this.world.viewport.getCameraY() + GameScene.SCREEN_HEIGHT) {
                    this.destY = (short) (this.world.viewport.getCameraY() + GameScene.SCREEN_HEIGHT);
                }
                break;
            case 4:
                this.destX -= distance;
                if (this.destX < this.world.viewport.getCameraX()) {
                    this.destX = (short) this.world.viewport.getCameraX();
                }
                break;
            case 5:
                this.destX += distance;
                if (this.destX > this.world.viewport.getCameraX() + GameScene.SCREEN_WIDTH) {
                    this.destX = (short) (this.world.viewport.getCameraX() + GameScene.SCREEN_WIDTH);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the facing from the entity toward destX and destY: 0 for +y, 1 for -y, 2 for -x, 3
     * for +x. The axis with the larger distance wins, and ties go to the vertical facing. Example:
     * entity (100, 100), destination (150, 120) gives 3, and (110, 150) gives 0. The same point
     * gives 1.
     */
    public byte getDirection() {
        int dir;
        if (this.destX == this.world.frameSet.getX(this.world.layerCount, this.world.mapId)) {
            if (this.destY > this.world.frameSet.getY(this.world.layerCount, this.world.mapId)) {
                dir = 0;
            } else {
                dir = 1;
            }
        } else if (this.destX > this.world.frameSet.getX(this.world.layerCount, this.world.mapId)) {
            if (this.destY == this.world.frameSet.getY(this.world.layerCount, this.world.mapId)) {
                dir = 3;
            } else if (this.destY > this.world.frameSet.getY(this.world.layerCount, this.world.mapId)) {
                if (MathUtil.absValue(this.destX - this.world.frameSet.getX(this.world.layerCount, this.world.mapId)) > MathUtil.absValue(this.destY - this.world.frameSet.getY(this.world.layerCount, this.world.mapId))) {
                    dir = 3;
                } else {
                    dir = 0;
                }
            } else if (MathUtil.absValue(this.destX - this.world.frameSet.getX(this.world.layerCount, this.world.mapId)) > MathUtil.absValue(this.destY - this.world.frameSet.getY(this.world.layerCount, this.world.mapId))) {
                dir = 3;
            } else {
                dir = 1;
            }
        } else if (this.destY == this.world.frameSet.getY(this.world.layerCount, this.world.mapId)) {
            dir = 2;
        } else if (this.destY > this.world.frameSet.getY(this.world.layerCount, this.world.mapId)) {
            if (MathUtil.absValue(this.destX - this.world.frameSet.getX(this.world.layerCount, this.world.mapId)) > MathUtil.absValue(this.destY - this.world.frameSet.getY(this.world.layerCount, this.world.mapId))) {
                dir = 2;
            } else {
                dir = 0;
            }
        } else if (MathUtil.absValue(this.destX - this.world.frameSet.getX(this.world.layerCount, this.world.mapId)) > MathUtil.absValue(this.destY - this.world.frameSet.getY(this.world.layerCount, this.world.mapId))) {
            dir = 2;
        } else {
            dir = 1;
        }
        return (byte) dir;
    }

    /**
     * Opens a fresh reload gauge: cursor at the left moving right, power and threshold reset,
     * judgement unused. Every caller sets state 29 just before calling, so updatePlayer then polls
     * fireWeaponAmmo. The help message s34 appears once, outside scene 7 and cutscenes.
     */
    public void startAttack() {
        this.aimFired = false;
        this.aimLocked = true;
        this.aimPower = 0;
        this.aimPowerBase = 0;
        this.aimX = 0;
        this.pendingHalf = false;
        if (!this.helpShown && this.world.viewport.getSceneId() != 7 && !CommandExecutor.cutsceneActive) {
            GameState.showMessage("s34");
            this.helpShown = true;
        }
    }

    /**
     * Completes a reload when aimPower reaches 30 + aimPowerBase. Weapon 0 refills word 22 to
     * capacity word 23 plus 23 >> stat 124. Other weapons set loaded to the smaller of reserve and
     * boosted capacity. Example: capacity 8, stat 124 = 2, reserve 6 gives 6, and reserve 20 gives
     * 10.
     */
    public void fireWeaponAmmo(byte layer, short id) {
        if (!CommandExecutor.cutsceneActive) {
            this.aimPower += 10000;
        }
        if (this.weaponSlots[this.weaponIndex] == 0) {
            if (this.aimPower >= 30 + this.aimPowerBase) {
                GameState.playerStats.getValues(playerId)[22] = (short) (GameState.playerStats.getValues(playerId)[23]
                        + (GameState.playerStats.getValues(playerId)[124] == 0 ? 0 : GameState.playerStats.getValues(playerId)[23] >> GameState.playerStats.getValues(playerId)[124]));
                if (this.attacking) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
                } else if (this.specialOn) {
                    this.world.frameSet.setPartType(layer, id, (byte) 27);
                } else {
                    this.world.frameSet.setPartType(layer, id, (byte) 0);
                }
                this.aimLocked = false;
            }
        } else if (this.aimPower >= 30 + this.aimPowerBase) {
            if (GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 4] < (short) (GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 3]
                    + (GameState.playerStats.getValues(playerId)[124] == 0 ? 0 : GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 3] >> GameState.playerStats.getValues(playerId)[124]))) {
                GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 2] = GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 4];
            } else {
                GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 2] = (short) (GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 3]
                        + (GameState.playerStats.getValues(playerId)[124] == 0 ? 0 : GameState.playerStats.getValues(playerId)[20 + this.weaponSlots[this.weaponIndex] * 8 + 3] >> GameState.playerStats.getValues(playerId)[124]));
            }
            // After a reload an active attack resumes in the weapon's firing state, otherwise the
            // entity goes idle. Clearing aimLocked stops drawGauge, and the fire key judges no
            // further.
            if (this.attacking) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, this.weaponIds[this.weaponSlots[this.weaponIndex]]);
            } else if (this.specialOn) {
                this.world.frameSet.setPartType(layer, id, (byte) 27);
            } else {
                this.world.frameSet.setPartType(layer, id, (byte) 0);
            }
            this.aimLocked = false;
        }
    }

    /**
     * Draws the reload gauge strip 35 pixels above the bottom edge and moves its cursor. The
     * cursor is drawn before it advances, so the judgement in handleKey sees the position last
     * shown. The sweep continues even during cutscenes on the way back, but does not move forward
     * then.
     */
    public void drawGauge(CanvasPainter g) {
        if (!this.aimLocked) {
            return;
        }
        int y = GameScene.SCREEN_HEIGHT - 35;
        g.setColor(6386008);
        g.fillRect(0, y, GameScene.SCREEN_WIDTH, 5);
        g.setColor(988443);
        g.fillRect(0, y + 5, GameScene.SCREEN_WIDTH, 1);
        g.setColor(4149047);
        g.fillRect(0, y + 1, GameScene.HALF_SCREEN_WIDTH, 3);
        g.setColor(988443);
        g.fillRect(GameScene.HALF_SCREEN_WIDTH, y + 1, GameScene.HALF_SCREEN_WIDTH - 1, 3);
        g.setColor(13090473);
        // The light band marks HALF_SCREEN_WIDTH - 10 to +10. The cursor's colour test and
        // handleKey's perfect window accept HALF - 10 < aimX < HALF + 20.
        g.fillRect(GameScene.HALF_SCREEN_WIDTH - 10, y + 1, 20, 3);
        g.setColor(6386008);
        g.fillRect(this.aimX, y - 2, 4, 8);
        g.fillRect(this.aimX, y + 6, 4, 1);
        g.setColor(988443);
        g.fillRect(this.aimX, y + 7, 4, 1);
        if (this.aimX > GameScene.HALF_SCREEN_WIDTH - 10 && this.aimX < GameScene.HALF_SCREEN_WIDTH + 20) {
            g.setColor(16711680);
        } else {
            g.setColor(15530755);
        }
        g.fillRect(this.aimX + 1, y - 1, 2, 5);
        // The cursor turns back after passing SCREEN_WIDTH - 8 and again after going below 0,
        // moving 8 pixels per frame each way. Example: with width 240 it rises 0, 8, ... 240, then
        // falls 232 ... -8.
        if (!this.pendingHalf) {
            if (!CommandExecutor.cutsceneActive) {
                this.aimX += 8;
            }
            if (this.aimX > GameScene.SCREEN_WIDTH - 8) {
                this.pendingHalf = true;
            }
        } else {
            this.aimX -= 8;
            if (this.aimX < 0) {
                this.pendingHalf = false;
            }
        }
    }

    /**
     * Renders scope mode and runs its logic, since sight movement and shots happen here rather
     * than in a tick method. On entry the sight is placed near the best target, then it is moved,
     * swayed or fired by moveStep. The view is masked to a 110-pixel square around the sight, and
     * a minimap is drawn in the corner.
     */
    public void drawTarget(CanvasPainter g) {
        if (!this.cutsceneFlag) {
            return;
        }
        if (this.flickTicks > 0) {
            this.flickTicks++;
            if (this.flickTicks > 50) {
                this.flickTicks = 0;
                this.flickOn = false;
            }
        }
        // Placement picks a point 20 to 60 pixels away from the best target on each axis with a
        // random sign, clamped to the map, or the player's own spot when no target exists. It
        // moves layer-3 entity 2 there and the camera follows it. Example: target at (400, 300)
        // can give (355, 330).
        if (this.moveStep == 0) {
            if (UnitController2.bestIndex != -1) {
                this.targetX = this.world.frameSet.getX((byte) 1, UnitController2.bestIndex) + MathUtil.randomInRange(20, 60) * (MathUtil.randomInRange(0, 2) == 0 ? -1 : 1);
                this.targetY = this.world.frameSet.getY((byte) 1, UnitController2.bestIndex) + MathUtil.randomInRange(20, 60) * (MathUtil.randomInRange(0, 2) == 0 ? -1 : 1);
                if (this.targetX < 0) {
                    this.targetX = 0;
                }
                if (this.targetY < 0) {
                    this.targetY = 0;
                }
                if (this.targetX > this.world.viewport.getMapWidth()) {
                    this.targetX = this.world.viewport.getMapWidth();
                }
                if (this.targetY > this.world.viewport.getMapHeight()) {
                    this.targetY = this.world.viewport.getMapHeight();
                }
            } else {
                this.targetX = this.world.frameSet.getX(this.world.layerCount, this.world.mapId);
                this.targetY = this.world.frameSet.getY(this.world.layerCount, this.world.mapId);
            }
            this.world.frameSet.setPosition((byte) 3, (short) 2, (short) this.targetX, (short) this.targetY);
            this.world.viewport.followEntity((short) 3, (short) 2);
            this.moveStep = 1;
            this.startX = this.world.frameSet.getX(this.world.layerCount, this.world.mapId);
            this.startY = this.world.frameSet.getY(this.world.layerCount, this.world.mapId);
        }
        int portStep = 4;
        switch (this.moveStep) {
            case 2:
                this.targetY -= portStep;
                if (this.targetY < this.world.viewport.getCameraY()) {
                    this.targetY = this.world.viewport.getCameraY();
                }
                break;
            case 3:
                this.targetY += portStep;
                if (this.targetY > this.world.viewport.getCameraY() + GameScene.SCREEN_HEIGHT) {
                    this.targetY = this.world.viewport.getCameraY() + GameScene.SCREEN_HEIGHT;
                }
                break;
            case 4:
                this.targetX -= portStep;
                if (this.targetX < this.world.viewport.getCameraX()) {
                    this.targetX = this.world.viewport.getCameraX();
                }
                break;
            case 5:
                this.targetX += portStep;
                if (this.targetX > this.world.viewport.getCameraX() + GameScene.SCREEN_WIDTH) {
                    this.targetX = this.world.viewport.getCameraX() + GameScene.SCREEN_WIDTH;
                }
                break;
            case 6:
                // A shot tests the sight centre with checkHitEnemy and spawns a layer-6 miss
                // sprite when nothing is hit. It then spends one loaded and one reserve unit
                // outside the buff and starts 25 frames of recoil before returning to the hold
                // state.
                if (checkHitEnemy((short) this.targetX, (short) this.targetY)) {
                    System.out.println("\u6253\u4e2d\u654c\u4eba");
                } else {
                    this.world.frameSet.addSprite((byte) 6, (short) 18, (byte) 2, (byte) 0, (short) this.targetX, (short) this.targetY, (short) 0);
                }
                if (GameState.playerStats.getValues(playerId)[131] == 0) {
                    GameState.playerStats.getValues(playerId)[54]--;
                    GameState.playerStats.getValues(playerId)[56]--;
                }
                this.recoil = 25;
                this.moveStep = 1;
                break;
            default:
                break;
        }
        // Sway runs only while holding (moveStep 1) outside cutscenes. A 20-tick cycle moves the
        // sight by the random step for 10 ticks, then back for 10, ending close to where it
        // started.
        if (this.moveStep == 1 && !CommandExecutor.cutsceneActive) {
            if (this.jitterX == 0 && this.jitterY == 0) {
                this.jitterX = (byte) MathUtil.randomInRange(-2, 2);
                this.jitterY = (byte) MathUtil.randomInRange(-2, 2);
                this.jitterTick = 0;
            } else {
                this.targetX += this.jitterX;
                this.targetY += this.jitterY;
                this.jitterTick++;
                if (this.jitterTick == 10) {
                    this.jitterX = (byte) -this.jitterX;
                    this.jitterY = (byte) -this.jitterY;
                } else if (this.jitterTick == 20) {
                    this.jitterX = 0;
                    this.jitterY = 0;
                }
            }
        } else {
            this.jitterX = 0;
            this.jitterY = 0;
        }
        if (this.recoil > 0) {
            this.recoil--;
        }
        this.frameCounter++;
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        // spriteX and spriteY give the top-left of a 110-pixel window whose centre is the sight
        // (55 in from each edge). Subtracting recoil raises the sight while it fades. The four
        // fills blank everything outside that window.
        int spriteX = this.targetX - this.world.viewport.getCameraX() - 55;
        int spriteY = this.targetY - this.world.viewport.getCameraY() - 55 - this.recoil;
        this.world.spriteBanks.getEntry(GameState.aimIndex).drawFrame(g, 0, spriteX + 55, spriteY + 55, 0);
        g.setColor(0);
        g.fillRect(0, 0, GameScene.SCREEN_WIDTH, spriteY);
        g.fillRect(0, spriteY, spriteX, 110);
        g.fillRect(spriteX + 109, spriteY, GameScene.SCREEN_WIDTH - spriteX + 109, 110);
        g.fillRect(0, spriteY + 109, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT - spriteY + 109);
        // The minimap is the map scaled by 1/16, drawn with its left edge at x 0 and its bottom 20
        // pixels above the screen bottom. Example: a 3200 by 960 map gives a 200 by 60 box, and a
        // sight at (1600, 480) is marked at (100, mapY + 30).
        int mapW = this.world.viewport.getMapWidth() / 16;
        int mapH = this.world.viewport.getMapHeight() / 16;
        int mapX = 0;
        int mapY = GameScene.SCREEN_HEIGHT - mapH - 20;
        g.setClip(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        g.setColorRgb(37, 51, 45);
        g.fillRect(mapX, mapY, mapW, mapH);
        g.setColorRgb(67, 142, 83);
        g.drawRect(mapX, mapY, mapW, mapH);
        g.setColorRgb(255, 0, 0);
        // Walks layer 1 through getFirstSprite, getNextSprite and getEndSprite and plots one pixel
        // for each entity whose resource index is in the listed set. The cross after the loop
        // marks the sight at the same 1/16 scale.
        for (short entityId = this.world.frameSet.getFirstSprite((byte) 1); entityId != this.world.frameSet.getEndSprite((byte) 1); entityId = this.world.frameSet.getNextSprite((byte) 1, entityId)) {
            short state = (short) this.world.frameSet.getResourceIndex((byte) 1, entityId);
            if (state == 24 || state == 25 || state == 26 || state == 27 || state == 28 || state == 30 || state == 31
                    || state == 1 || state == 2 || state == 3 || state == 4 || state == 5) {
                g.fillRect(mapX + this.world.frameSet.getX((byte) 1, entityId) / 16, mapY + this.world.frameSet.getY((byte) 1, entityId) / 16, 1, 1);
            }
        }
        g.setColor(16776960);
        g.drawLine(mapX + this.targetX / 16 - 2, mapY + this.targetY / 16, mapX + this.targetX / 16 + 2, mapY + this.targetY / 16);
        g.drawLine(mapX + this.targetX / 16, mapY + this.targetY / 16 - 2, mapX + this.targetX / 16, mapY + this.targetY / 16 + 2);
    }

    /**
     * Draws the weapon-5 beam and charges for it while flameOn is set. flameFrame runs 0, 1, ...
     * 101 and then returns to 0. One unit from both words 62 and 64 is spent on frames divisible
     * by 5 while the buff is off.
     */
    public void drawOverlay(CanvasPainter g) {
        if (!this.flameOn) {
            return;
        }
        this.flameFrame = this.flameFrame++ > 100 ? (byte) 0 : this.flameFrame;
        if (this.flameFrame % 5 == 0 && GameState.playerStats.getValues(playerId)[131] == 0) {
            GameState.playerStats.getValues(playerId)[62]--;
            GameState.playerStats.getValues(playerId)[64]--;
        }
        // An empty loaded word ends the beam, reloading when reserve word 64 remains or falling
        // back to slot 0 otherwise. The beam is still drawn on this frame.
        if (GameState.playerStats.getValues(playerId)[62] <= 0) {
            if (GameState.playerStats.getValues(playerId)[64] > 0) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 29);
                startAttack();
            } else {
                this.weaponIndex = 0;
            }
            this.flameOn = false;
        }
        // The start point takes dxTable offsets and the end point takes dyTable offsets, both
        // selected by facing * 2, then shifted to screen coordinates.
        int drawX = this.world.frameSet.getX(this.world.layerCount, this.world.mapId) + this.dxTable[this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) * 2] - this.world.viewport.getCameraX();
        int drawY = this.world.frameSet.getY(this.world.layerCount, this.world.mapId) + this.dxTable[this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) * 2 + 1] - this.world.viewport.getCameraY();
        int drawX2 = this.world.frameSet.getX(this.world.layerCount, this.world.mapId) + this.dyTable[this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) * 2] - this.world.viewport.getCameraX();
        int drawY2 = this.world.frameSet.getY(this.world.layerCount, this.world.mapId) + this.dyTable[this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) * 2 + 1] - this.world.viewport.getCameraY();
        // Facings 0 and 1 draw a vertical beam thickened with side-by-side lines. Facings 2 and 3
        // stack lines vertically instead. flameFrame & 3 selects the six-line form on values 2 and
        // 3 and the four-line form on 0 and 1, so the width pulses every two frames.
        if (this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) != 3 && this.world.frameSet.getDirection(this.world.layerCount, this.world.mapId) != 2) {
            if ((this.flameFrame & 3) != 0 && (this.flameFrame & 3) != 1) {
                g.setColor(19657);
                g.drawLine(drawX - 2, drawY, drawX2 - 2, drawY2);
                g.setColor(8905727);
                g.drawLine(drawX - 1, drawY, drawX2 - 1, drawY2);
                g.setColor(14612479);
                g.drawLine(drawX, drawY, drawX2, drawY2);
                g.drawLine(drawX + 1, drawY, drawX2 + 1, drawY2);
                g.setColor(8905727);
                g.drawLine(drawX + 2, drawY, drawX2 + 2, drawY2);
                g.setColor(19657);
                g.drawLine(drawX + 3, drawY, drawX2 + 3, drawY2);
            } else {
                g.setColor(19657);
                g.drawLine(drawX - 1, drawY, drawX2 - 1, drawY2);
                g.setColor(14612479);
                g.drawLine(drawX, drawY, drawX2, drawY2);
                g.setColor(8905727);
                g.drawLine(drawX + 1, drawY, drawX2 + 1, drawY2);
                g.setColor(19657);
                g.drawLine(drawX + 2, drawY, drawX2 + 2, drawY2);
            }
        } else if ((this.flameFrame & 3) != 0 && (this.flameFrame & 3) != 1) {
            g.setColor(19657);
            g.drawLine(drawX, drawY - 2, drawX2, drawY2 - 2);
            g.setColor(8905727);
            g.drawLine(drawX, drawY - 1, drawX2, drawY2 - 1);
            g.setColor(14612479);
            g.drawLine(drawX, drawY, drawX2, drawY2);
            g.drawLine(drawX, drawY + 1, drawX2, drawY2 + 1);
            g.setColor(8905727);
            g.drawLine(drawX, drawY + 2, drawX2, drawY2 + 2);
            g.setColor(19657);
            g.drawLine(drawX, drawY + 3, drawX2, drawY2 + 3);
        } else {
            g.setColor(19657);
            g.drawLine(drawX, drawY - 1, drawX2, drawY2 - 1);
            g.setColor(14612479);
            g.drawLine(drawX, drawY, drawX2, drawY2);
            g.setColor(8905727);
            g.drawLine(drawX, drawY + 1, drawX2, drawY2 + 1);
            g.setColor(19657);
            g.drawLine(drawX, drawY + 2, drawX2, drawY2 + 2);
        }
    }

    /**
     * Draws a 27-pixel box 40 pixels above the player with a bar inside it of width sparkTicks >>
     * 1. Example: after 10 ticks sparkTicks is 30 and the bar is 15 pixels wide.
     */
    public void drawHitMarker(CanvasPainter g) {
        if (this.sparkOn) {
            g.setColor(16777215);
            g.fillRect(this.world.frameSet.getX(this.world.layerCount, this.world.mapId) - 13 - this.world.viewport.getCameraX(),
                    this.world.frameSet.getY(this.world.layerCount, this.world.mapId) - 40 - this.world.viewport.getCameraY(), 27, 5);
            g.setColor(16711680);
            g.fillRect(this.world.frameSet.getX(this.world.layerCount, this.world.mapId) - 12 - this.world.viewport.getCameraX(),
                    this.world.frameSet.getY(this.world.layerCount, this.world.mapId) - 39 - this.world.viewport.getCameraY(), this.sparkTicks >> 1, 3);
        }
    }

    /**
     * Credits a weapon with one use for a kill or hit source. entityType 41 maps ids onto weapons
     * 0 to 3, type 0 onto 6 to 11, 55 onto 12 and 42 onto 9, while -1 and -2 stand for weapons 4
     * and 5. Any unlisted case falls back to weapon 0.
     */
    public void addWeaponUse(int entityType, int id) {
        int idx = 0;
        if (entityType == 41) {
            if (id == 0 || id == 11 || id == 12) {
                idx = 0;
            } else if (id == 1 || id == 8 || id == 9 || id == 13 || id == 16 || id == 15 || id == 18 || id == 14 || id == 17) {
                idx = 1;
            } else if (id == 2 || id == 19 || id == 20) {
                idx = 3;
            } else if (id == 24 || id == 25 || id == 26) {
                idx = 2;
            }
        } else if (entityType == 0) {
            if (id == 0 || id == 6 || id == 7) {
                idx = 10;
            } else if (id == 1) {
                idx = 6;
            } else if (id == 2 || id == 8 || id == 9) {
                idx = 7;
            } else if (id == 3 || id == 10 || id == 11) {
                idx = 8;
            } else if (id == 4) {
                idx = 9;
            } else if (id == 5 || id == 12 || id == 13) {
                idx = 11;
            }
        } else if (entityType == 55) {
            idx = 12;
        } else if (entityType == 42) {
            idx = 9;
        } else if (entityType == -1) {
            idx = 4;
        } else if (entityType == -2) {
            idx = 5;
        }
        // Word 6 of the block counts uses and word 7 holds the threshold. Reaching it calls
        // upgradeWeapon, which zeroes the count.
        GameState.playerStats.getValues(playerId)[20 + idx * 8 + 6]++;
        if (GameState.playerStats.getValues(playerId)[20 + idx * 8 + 6] >= GameState.playerStats.getValues(playerId)[20 + idx * 8 + 7]) {
            upgradeWeapon((byte) idx);
        }
    }

    /**
     * Raises a weapon below level 5 by one level. Word 1 grows by weaponCost, capacity word 3
     * grows by half (8 becomes 12), word 5 doubles, the use count restarts, and the threshold
     * becomes costTable[new level - 1]. Bubble 47 + type announces it. At level 5 nothing changes,
     * not even the use count.
     */
    public void upgradeWeapon(byte type) {
        if (GameState.playerStats.getValues(playerId)[20 + type * 8] < 5) {
            GameState.playerStats.getValues(playerId)[20 + type * 8] = ++GameState.playerStats.getValues(playerId)[20 + type * 8] > 5 ? (short) 5 : GameState.playerStats.getValues(playerId)[20 + type * 8];
            GameState.playerStats.getValues(playerId)[20 + type * 8 + 1] += this.weaponCost[type];
            GameState.playerStats.getValues(playerId)[20 + type * 8 + 3] += GameState.playerStats.getValues(playerId)[20 + type * 8 + 3] >> 1;
            GameState.playerStats.getValues(playerId)[20 + type * 8 + 5] = (short) (GameState.playerStats.getValues(playerId)[20 + type * 8 + 5] << 1);
            GameState.playerStats.getValues(playerId)[20 + type * 8 + 6] = 0;
            GameState.playerStats.getValues(playerId)[20 + type * 8 + 7] = this.costTable[GameState.playerStats.getValues(playerId)[20 + type * 8 + 0] - 1];
            GameState.addBubble((byte) (47 + type), 0);
        }
    }

    /**
     * Adds exp times stat 150 times 10 to stat 19, then levels up once when stat 19 reaches 5L^2 +
     * 5L + 10 for level L in stat 0, carrying the rest over. Example: L = 3 needs 70, so exp 4
     * with stat 150 = 2 adds 80, levels up and keeps 10. Only one level is gained per call.
     */
    public void notifyRequest(int exp) {
        GameState.playerStats.getValues(playerId)[19] += exp * GameState.playerStats.getValues(playerId)[150] * 10;
        int needExp = 5 * GameState.playerStats.getValues(playerId)[0] * GameState.playerStats.getValues(playerId)[0] + 5 * GameState.playerStats.getValues(playerId)[0] + 10;
        if (GameState.playerStats.getValues(playerId)[19] >= needExp) {
            GameState.playerStats.getValues(playerId)[19] = (short) (GameState.playerStats.getValues(playerId)[19] - needExp);
            levelUp();
        }
    }

    /**
     * Each level up to 99 raises stats 1, 9, 6 and 14. Every 2nd level adds to 5 and 13 until stat
     * 5 reaches 20, and every 5th adds to 2 and 10 until stat 2 reaches 10. Every 10th adds to
     * 7/15, to 4/16, and to 3 while lowering gauge cap 12 and clamping the gauge to it.
     */
    public void levelUp() {
        if (GameState.playerStats.getValues(playerId)[0] < 99) {
            GameState.playerStats.getValues(playerId)[0]++;
            GameState.playerStats.getValues(playerId)[1] = GameState.playerStats.getValues(playerId)[0];
            GameState.playerStats.getValues(playerId)[9] += 2;
            GameState.playerStats.getValues(playerId)[6]++;
            GameState.playerStats.getValues(playerId)[14]++;
            if (GameState.playerStats.getValues(playerId)[5] < 20 && GameState.playerStats.getValues(playerId)[0] % 2 == 0) {
                GameState.playerStats.getValues(playerId)[5]++;
                GameState.playerStats.getValues(playerId)[13]++;
            }
            if (GameState.playerStats.getValues(playerId)[2] < 10 && GameState.playerStats.getValues(playerId)[0] % 5 == 0) {
                GameState.playerStats.getValues(playerId)[2]++;
                GameState.playerStats.getValues(playerId)[10]++;
            }
            if (GameState.playerStats.getValues(playerId)[7] < 5 && GameState.playerStats.getValues(playerId)[0] % 10 == 0) {
                GameState.playerStats.getValues(playerId)[7]++;
                GameState.playerStats.getValues(playerId)[15]++;
            }
            if (GameState.playerStats.getValues(playerId)[3] < 5 && GameState.playerStats.getValues(playerId)[0] % 10 == 0) {
                GameState.playerStats.getValues(playerId)[3]++;
                GameState.playerStats.getValues(playerId)[12]--;
                if (GameState.playerStats.getValues(playerId)[11] > GameState.playerStats.getValues(playerId)[12]) {
                    GameState.playerStats.getValues(playerId)[11] = GameState.playerStats.getValues(playerId)[12];
                }
            }
            if (GameState.playerStats.getValues(playerId)[4] < 5 && GameState.playerStats.getValues(playerId)[0] % 10 == 0) {
                GameState.playerStats.getValues(playerId)[4]++;
                GameState.playerStats.getValues(playerId)[16] += 2;
            }
            GameState.addBubble((byte) 46, 0);
            // Reaching level 99 sets unlocked[7] once, adds 5000 to the score and triggers event
            // 7. The flag keeps a repeated call at 99 from paying twice.
            if (!this.unlocked[7] && GameState.playerStats.getValues(playerId)[0] == 99) {
                this.unlocked[7] = true;
                TokenCodes.score += 5000;
                this.game.triggerEvent((byte) 7);
            }
        }
    }

    /**
     * Hit reaction. In the resource-23 scheme it only starts the 21-tick blink. Otherwise it
     * counts close hits, sets a hit state by direction (0 gives 2 unless refilling, 1 gives 33, 2
     * gives 32, 3 gives 3), and cancels destination mode, swings, the reload gauge, the beam and
     * the scope.
     */
    public void updateWeapon(byte direction) {
        if (this.world.frameSet.getResourceIndex(this.world.layerCount, this.world.mapId) == 23) {
            this.endShot = true;
            this.endTicks = 0;
            this.endCounter = 3;
        } else {
            // three hits in quick succession grant a short invulnerability
            if (System.currentTimeMillis() - this.lastTime < 300L) {
                this.lastTime = System.currentTimeMillis();
                this.tapCount++;
                if (this.tapCount > 2) {
                    this.tapCount = 0;
                    this.noEnemyActive = true;
                    this.noEnemyTicks = 0;
                    this.noEnemyTime = 3;
                }
            } else {
                this.lastTime = System.currentTimeMillis();
                this.tapCount = 0;
            }
            if (direction == 0) {
                if (!this.pendingRefill) {
                    this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 2);
                }
            } else if (direction == 1) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 33);
            } else if (direction == 2) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 32);
            } else if (direction == 3) {
                this.world.frameSet.setPartType(this.world.layerCount, this.world.mapId, (byte) 3);
            }
            this.moveSent = false;
            this.swordSwing = false;
            // A reload cut short by a hit shows bubble 65. The gauge judgement is lost and the
            // next reload starts a new gauge.
            if (this.aimLocked) {
                this.aimLocked = false;
                GameState.addBubble((byte) 65, 0);
            }
            this.flameOn = false;
            if (this.cutsceneFlag) {
                this.world.viewport.followEntity(this.world.layerCount, this.world.mapId);
                this.cutsceneFlag = false;
                this.moveStep = 0;
            }
        }
    }

    /**
     * Processes one hit of damage. In the resource-23 scheme it spends stat 134 and reacts through
     * updateWeapon. Otherwise, outside state 17, it resets the gauge unless it is full, spawns a
     * hit sprite, lowers stat 8 by damage minus stat 14, and handles reaching zero. In scenes 60
     * and 66 any hit sets stat 8 to zero at once.
     */
    public void applyDamage(short damage, byte direction) {
        GameState.damageBase++;
        if (this.world.frameSet.getResourceIndex(this.world.layerCount, this.world.mapId) == 23) {
            this.world.frameSet.addSprite((byte) 6, (short) 18, (byte) 2, (byte) 0, (short) (this.world.frameSet.getX(this.world.layerCount, this.world.mapId) + MathUtil.randomInRange(-10, 10)),
                    (short) (this.world.frameSet.getY(this.world.layerCount, this.world.mapId) - 20 + MathUtil.randomInRange(-10, 10)), (short) 0);
            GameState.playerStats.getValues(playerId)[134]--;
            if (GameState.playerStats.getValues(playerId)[134] <= 0) {
                GameState.playerStats.getValues(playerId)[134] = 0;
                updateWeapon((byte) 3);
            } else {
                updateWeapon(direction);
            }
        } else if (this.world.frameSet.getPartIndex(this.world.layerCount, this.world.mapId) != 17) {
            if (GameState.playerStats.getValues(playerId)[11] != GameState.playerStats.getValues(playerId)[12]) {
                GameState.playerStats.getValues(playerId)[11] = 0;
            }
            GameState.levelTicks = 0;
            GameState.popupVisible = false;
            this.world.frameSet.addSprite((byte) 6, (short) 18, (byte) MathUtil.randomInRange(0, 2), (byte) 0,
                    (short) (this.world.frameSet.getX(this.world.layerCount, this.world.mapId) + MathUtil.randomInRange(-10, 10)),
                    (short) (this.world.frameSet.getY(this.world.layerCount, this.world.mapId) - 20 + MathUtil.randomInRange(-10, 10)), (short) 0);
            if (this.world.viewport.getSceneId() != 60 && this.world.viewport.getSceneId() != 66) {
                // Defence subtracts directly. Damage 10 against stat 14 = 4 takes 6. Damage 3
                // against 4 falls to randomInRange(0, 3), so even a blocked hit can cost a little.
                // The buff, which doubles stat 14, therefore also reduces hits.
                short reduced = (short) (damage - GameState.playerStats.getValues(playerId)[14]);
                short dealt = reduced <= 0 ? (short) MathUtil.randomInRange(0, 3) : reduced;
                // When GameMode.type is non-zero, damage applies only while damageEnabled, and
                // reaching zero moves to mode 8 through nextMode and refreshView instead of the
                // state-4 reset used when type is 0.
                if (GameMode.type != 0) {
                    if (GameState.damageEnabled) {
                        GameState.playerStats.getValues(playerId)[8] -= dealt;
                    }
                } else {
                    GameState.playerStats.getValues(playerId)[8] -= dealt;
                }
                if (GameState.playerStats.getValues(playerId)[8] <= 0) {
                    GameState.playerStats.getValues(playerId)[8] = 0;
                    if (GameMode.type != 0) {
                        GameState.nextMode = 8;
                        GameState.refreshView();
                    } else {
                        // updateWeapon is called only outside the ready scheme, so ready mode
                        // skips the hit states and cancellations.
                        if (!this.ready) {
                            updateWeapon((byte) 3);
                        }
                        GameState.cheatUsed = true;
                        GameState.reset2();
                        GameState.setState((byte) 4);
                        if (this.world.viewport.getEffectTimer() == 0 && this.world.viewport.getEffectCount() == 0) {
                            this.world.viewport.startShake(this.world.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 4);
                        }
                        System.out.println("\u4e3b\u89d2 HP \u4e3a0  \u4e3b\u89d2\u5df2\u6b7b\u4ea1");
                    }
                } else if (!this.ready) {
                    updateWeapon(direction);
                }
                if (!this.secondHelp && !this.ready && this.world.viewport.getSceneId() != 7 && !CommandExecutor.cutsceneActive) {
                    GameState.showMessage("s35");
                    this.secondHelp = true;
                }
            } else {
                GameState.playerStats.getValues(playerId)[8] = 0;
                if (!this.ready) {
                    updateWeapon((byte) 3);
                }
                GameState.cheatUsed = true;
                GameState.reset2();
                GameState.setState((byte) 4);
                if (this.world.viewport.getEffectTimer() == 0 && this.world.viewport.getEffectCount() == 0) {
                    this.world.viewport.startShake(this.world.viewport.SHAKE_RANDOM, (byte) 0, (byte) 5, (short) 4);
                }
            }
        }
    }

    /**
     * Applies one scope shot at (x, y). The point selects a 128-pixel cell relative to the camera
     * in GameState.effects.directionTable, and only units listed in that cell are tested. The
     * first whose box contains the point takes damage, and the method returns true. A point that
     * hits nothing returns false.
     */
    public boolean checkHitEnemy(short x, short y) {
        // units are bucketed into 128-pixel grid cells relative to the camera
        byte[][] grid = GameState.effects.directionTable;
        int offsetY = y - this.world.viewport.getCameraY();
        byte[] row = grid[offsetY / 128];
        int offsetX = x - this.world.viewport.getCameraX();
        byte cell = row[offsetX / 128];
        // Integer division truncates toward zero, so a point 1 to 127 pixels above or left of the
        // camera still maps to row or column 0. The table must have a row and column for each
        // 128-pixel band of the view.
        if (GameState.effects.cooldowns[cell] != 0) {
            for (int i = 0; i < GameState.effects.cooldowns[cell]; i++) {
                if (MathUtil.inRect(x, y, this.world.frameSet.getBoxX((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 0),
                        this.world.frameSet.getBoxY((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 0),
                        this.world.frameSet.getBoxWidth((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 0),
                        this.world.frameSet.getBoxHeight((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 0))) {
                    this.world.frameSet.addSprite((byte) 6, (short) 18, (byte) MathUtil.randomInRange(0, 2), (byte) 0,
                            (short) (this.world.frameSet.getX((byte) 1, GameState.effects.cellGrid[cell][i]) + MathUtil.randomInRange(-2, 2)),
                            (short) (this.world.frameSet.getY((byte) 1, GameState.effects.cellGrid[cell][i]) - 20 + MathUtil.randomInRange(-2, 2)), (short) 0);
                    // Damage is word 53 plus 53 >> stat 126 when that stat is non-zero, taken from
                    // unit attribute 3. Example: 30 with stat 126 = 1 gives 45, so a unit at 40
                    // ends at -5, is clamped to 0, gets action 2 and credits weapon 4 plus
                    // counters 142 and 144.
                    short baseDamage = GameState.playerStats.getValues(playerId)[53];
                    int bonus = GameState.playerStats.getValues(playerId)[126] == 0 ? 0 : GameState.playerStats.getValues(playerId)[53] >> GameState.playerStats.getValues(playerId)[126];
                    short hp = (short) (this.world.frameSet.getAttribute((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 3) - (short) (baseDamage + bonus));
                    this.world.frameSet.setAttribute((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 3, hp);
                    if (this.world.frameSet.getAttribute((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 3) > 0) {
                        GameState.effects.applyAction((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 0);
                    } else {
                        this.world.frameSet.setAttribute((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 3, (short) 0);
                        GameState.effects.applyAction((byte) 1, GameState.effects.cellGrid[cell][i], (byte) 2);
                        addWeaponUse(-1, 0);
                        GameState.playerStats.getValues(playerId)[142]++;
                        GameState.playerStats.getValues(playerId)[144]++;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts two layer-4 sprites 17 pixels above the player and gives each a motion curve. The two
     * curve calls differ only in the 0 versus 180 argument, so the sprites follow the same path
     * half a cycle apart.
     */
    public void placeMarkers() {
        this.markerA = this.world.frameSet.addSprite((byte) 4, (short) 55, (byte) 0, (byte) 0, (short) this.world.frameSet.getX(this.world.layerCount, this.world.mapId),
                (short) (this.world.frameSet.getY(this.world.layerCount, this.world.mapId) - 17), (short) 0);
        MotionCurve.setCurve(this.world.frameSet.getHandle((byte) 4, this.markerA), (byte) 6, (short) 60, (short) 0, (short) 16, (short) 0, (byte) 0);
        this.markerB = this.world.frameSet.addSprite((byte) 4, (short) 55, (byte) 0, (byte) 0, (short) this.world.frameSet.getX(this.world.layerCount, this.world.mapId),
                (short) (this.world.frameSet.getY(this.world.layerCount, this.world.mapId) - 17), (short) 0);
        MotionCurve.setCurve(this.world.frameSet.getHandle((byte) 4, this.markerB), (byte) 6, (short) 60, (short) 180, (short) 16, (short) 0, (byte) 0);
    }

    /**
     * Removes whichever marker handles have been assigned. The handles keep their values
     * afterwards, so they still name the removed sprites until placeMarkers overwrites them.
     */
    public void removeMarkers() {
        if (this.markerA != -1) {
            this.world.frameSet.removeEntity((byte) 4, this.markerA);
        }
        if (this.markerB != -1) {
            this.world.frameSet.removeEntity((byte) 4, this.markerB);
        }
    }

    /**
     * Exit sequence after key 5, advanced from updatePlayer. From tick 11 to 89, every fifth tick
     * spawns a layer-6 sprite at a random x 20 to 220 pixels into the view, 50 pixels below the
     * bottom edge. Tick 90 raises exitFlag, and tick 91 ends it, releases input and resets
     * scrolling.
     */
    public void updateCountdown() {
        if (!this.exiting) {
            return;
        }
        this.exitTimer++;
        if (this.exitTimer > 10 && this.exitTimer < 90) {
            if (this.exitTimer % 5 == 0) {
                this.world.frameSet.addSprite((byte) 6, (short) 41, (byte) 27, (byte) 0, (short) (this.world.viewport.getCameraX() + MathUtil.randomInRange(20, 220)),
                        (short) (this.world.viewport.getCameraY() + GameScene.SCREEN_HEIGHT + 50), (short) 0);
            }
        } else if (this.exitTimer == 90) {
            this.exitFlag = true;
        } else if (this.exitTimer > 90) {
            this.exiting = false;
            this.exitFlag = false;
            CommandExecutor.cutsceneActive = false;
            this.world.viewport.resetScroll();
            this.exitTimer = 0;
        }
    }

    /**
     * Binds the controller to the player. The entity handle comes from DebugConfig, the entity's
     * target id is set to the stats start index for group 0 and then read back as playerId, and
     * only after that does init write starting stats into that row.
     */
    public void initialize() {
        this.world.layerCount = DebugConfig.mainRoleLayer;
        this.world.mapId = DebugConfig.mainRoleIndex;
        short entityId = GameState.playerStats.getStartIndex((byte) 0);
        this.world.frameSet.setTargetId(this.world.layerCount, this.world.mapId, entityId);
        playerId = this.world.frameSet.getTargetId(this.world.layerCount, this.world.mapId);
        init();
    }

    public void dispose() {
    }

    /**
     * Per-tick entry for the controlled entity. It runs the update for the current scheme, then,
     * while GameState.active2 is set, stops motion that would cross the posX/posY/sizeW/sizeH
     * area. getWidth and getHeight act as x and y velocity here, and only the y axis is tested
     * when x velocity is zero.
     */
    public void updateAll(byte layer, short id) {
        if (this.world.frameSet.getResourceIndex(this.world.layerCount, this.world.mapId) == 23) {
            updateFiring(layer, id);
        } else {
            updatePlayer(layer, id);
        }
        if (GameState.active2) {
            if (this.world.frameSet.getWidth(layer, id) < 0) {
                if (this.world.frameSet.getBoundX(layer, id) + this.world.frameSet.getWidth(layer, id) <= GameState.posX) {
                    this.world.frameSet.setVelocity(layer, id, (byte) 0, (byte) this.world.frameSet.getHeight(layer, id));
                }
            } else if (this.world.frameSet.getWidth(layer, id) > 0) {
                if (this.world.frameSet.getBoundX(layer, id) + this.world.frameSet.getBoundWidth(layer, id) + this.world.frameSet.getWidth(layer, id) >= GameState.posX + GameState.sizeW) {
                    this.world.frameSet.setVelocity(layer, id, (byte) 0, (byte) this.world.frameSet.getHeight(layer, id));
                }
            } else if (this.world.frameSet.getHeight(layer, id) > 0) {
                if (this.world.frameSet.getBoundY(layer, id) + this.world.frameSet.getBoundHeight(layer, id) + this.world.frameSet.getHeight(layer, id) >= GameState.posY + GameState.sizeH) {
                    this.world.frameSet.setVelocity(layer, id, (byte) this.world.frameSet.getWidth(layer, id), (byte) 0);
                }
            } else if (this.world.frameSet.getHeight(layer, id) < 0 && this.world.frameSet.getBoundY(layer, id) + this.world.frameSet.getHeight(layer, id) <= GameState.posY) {
                this.world.frameSet.setVelocity(layer, id, (byte) this.world.frameSet.getWidth(layer, id), (byte) 0);
            }
        }
        // Motion refinement runs after the bounds clamp, and updateTrigger's scroll follows last,
        // so the camera moves by the velocity that survived both.
        GameState.blockSearch.refineMotion(layer, id);
        updateTrigger();
    }

    /**
     * Per-tick counterpart to updateAll. The resource-23 scheme does nothing through skipFrame,
     * and the other scheme runs updateEnemy's follow-up state logic.
     */
    public void updateInput(byte layer, short data) {
        if (this.world.frameSet.getResourceIndex(this.world.layerCount, this.world.mapId) == 23) {
            skipFrame(layer, data);
        } else {
            updateEnemy(layer, data);
        }
    }

    public void drawOverlayEmpty(CanvasPainter g) {
    }

    /**
     * Ready-scheme press. Keys 2/16 and 3/17 each set their flag and clear the other, so the
     * latest press decides the direction.
     */
    public void onKeyPress(int key) {
        if (key != 2 && key != 16) {
            if (key == 3 || key == 17) {
                this.leftHeld = true;
                this.rightHeld = false;
            }
        } else {
            this.rightHeld = true;
            this.leftHeld = false;
        }
    }

    /**
     * Ready-scheme release. Only the released key's flag is cleared, so releasing a key that was
     * already overridden leaves the newer direction in force.
     */
    public void onKeyRelease(int key) {
        if (key != 2 && key != 16) {
            if (key == 3 || key == 17) {
                this.leftHeld = false;
            }
        } else {
            this.rightHeld = false;
        }
    }

    /**
     * Routes a press by the first active mode, in this order: endFlag blocks everything, then
     * ready, remote steering, scope, destination choice, and finally normal play. In normal play
     * the level-entry check runs first and handleKey or setFireModeOn runs only when
     * GameState.mode2 is 0.
     */
    public void keyPressed(int key) {
        if (this.endFlag) {
            return;
        }
        if (this.ready) {
            onKeyPress(key);
        } else if (this.lowerActive) {
            handleMineKey(key);
        } else if (this.cutsceneFlag) {
            setReloadState(key);
        } else if (this.moveSent) {
            setMovementTarget(key);
        } else {
            if (this.fireKeyCheck) {
                handleFireKey(key);
            }
            if (GameState.mode2 == 0) {
                if (!this.alternate) {
                    handleKey(key);
                } else {
                    setFireModeOn(key);
                }
            }
        }
    }

    /**
     * Routes a release in the same priority order as keyPressed but without a remote-steering
     * case, so releases during steering fall through to clearAimFlags or resetFireMode.
     */
    public void onKeyReleased(int keyCode) {
        if (this.endFlag) {
            return;
        }
        if (this.ready) {
            onKeyRelease(keyCode);
        } else if (this.cutsceneFlag) {
            setAimIndex(keyCode);
        } else if (this.moveSent) {
            setMoveIndex(keyCode);
        } else if (!this.alternate) {
            clearAimFlags(keyCode);
        } else {
            resetFireMode(keyCode);
        }
    }

    public void onKeyRepeat(int key) {
    }

    /**
     * Maps an angle in degrees to one of eight sectors. 70 to 110 gives 1, 160 to 200 gives 2 and
     * 250 to 290 gives 0, all inclusive. 20 or less and 340 or more give 3. The gaps give 7 (21 to
     * 69), 6 (111 to 159), 4 (201 to 249) and 5 (291 to 339). Example: 300 gives 5 and 15 gives 3.
     */
    public byte getAngleSector(short angle) {
        int sector = 0;
        if (angle >= 250 && angle <= 290) {
            sector = 0;
        } else if (angle >= 160 && angle <= 200) {
            sector = 2;
        } else if (angle >= 70 && angle <= 110) {
            sector = 1;
        } else if (angle > 20 && angle < 340) {
            if (angle > 200 && angle < 250) {
                sector = 4;
            } else if (angle > 290 && angle < 340) {
                sector = 5;
            } else if (angle > 110 && angle < 160) {
                sector = 6;
            } else if (angle > 20 && angle < 70) {
                sector = 7;
            }
        } else {
            sector = 3;
        }
        return (byte) sector;
    }

    // GameState calls these by its own names. init makes each array share one table with
    // unlocked, owned or weaponSlots. applyRoundState clears the flags below every round; nothing
    // else reads them.
    boolean[] achievements, spoilFlags;
    boolean[] beastOwned, ownedWeapons;
    byte[] equipped, rank, slotWeapons;
    boolean hit, dashing, jumping, shielded, stunned, locked, dead, falling, climbing, knockedBack;
    int comboCount;
}
