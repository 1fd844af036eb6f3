/*
 * Runs the player's weapon, movement and health logic. Each frame, updateWeaponInput (called
 * directly or through updateAimAssist) reads the sprite state to regenerate health, set walking
 * velocity, drain or refill aimTimer, play effects toward TargetingController.bestTargetId, and
 * tick the fire countdown and ending sequence. Presses arrive through onTick and may call
 * reloadWeapon, which puts the player sprite into one of states 6–9 and sets isWaitingReload.
 * handleWeaponKey returns states 6–8 to 0 only once onAction's release path has cleared that flag.
 * initWeaponState, also run by reloadLevel, must precede the input methods because they index the
 * arrays it allocates.
 */
import game.engine.core.GameContext;
import game.engine.io.DrawCanvas;
import game.engine.input.event.EventType;
import game.engine.util.MathUtil;

public class PlayerHandler {
    GameContext gameContext;
    GameScreen gameState;
    short health;
    short maxHealth;
    boolean canFire;
    byte frameCounter;
    final byte stateIdle = 0;
    final byte stateWalk = 1;
    final byte stateRun = 2;
    final byte stateJump = 3;
    final byte stateFire = 4;
    short[] damageValues = new short[]{40, 80, 120, 150, 1000};
    boolean isReloading;
    boolean isMoving;
    int shotTimer;
    int recoilTicks;
    int aimIndex;
    int killCount;
    short weaponIndex = -1;
    boolean isAiming;
    short targetIndex = -1;
    boolean isBlocked;
    boolean isFiring;
    boolean isCharging;
    byte hitZone;
    byte bodyTarget;
    boolean isHeadshot;
    boolean isScoped;
    boolean isInvincible;
    byte ammoType;
    byte ammoCount;
    int reserveAmmo;
    byte frameIndex;
    boolean isGrounded;
    boolean isCrouching;
    boolean isProne;
    byte[] ammoTable;
    boolean[] slotEnabled;
    boolean[] slotUnlocked;
    short shakeOffset = 0;
    boolean isPaused;
    boolean hasEnemyInRange;
    boolean hasAllyInRange;
    short lastAction = -1;
    boolean isWaitingReload;
    /**
     * Index i holds the centre angle of the main direction that classifyDirection returns as i: 0
     * is 270, 1 is 90, 2 is 180 and 3 is 0.
     */
    short[] angleTable = new short[]{270, 90, 180, 0};
    boolean isHolstered;
    boolean isSwitching;
    int swapCounter;
    int kickOffset;
    int spreadValue;
    int leanAngle;
    int hitCount;
    int missCount;
    int scoreBonus;
    int dropChance;
    int ammoDrop;
    int posSeed;
    int posOffset;
    boolean isReady;
    byte reloadPhase;
    int[] xOffsets = new int[]{-8, -8, 0, -47, -23, -29, 23, -29};
    int[] yOffsets = new int[]{-8, 312, 0, -367, -343, -29, 343, -29};
    int[] widthTable = new int[]{8, 320, 8, 320, 320, 8, 320, 8};
    int[] heightTable = new int[]{0, 0, 0, -320, -320, 0, 0, 0};
    boolean isDelayed;
    boolean spareFlag;
    byte movePhase = 0;
    short lastX;
    short posX;
    byte[] recoilTable = new byte[]{0, 50, 0, -100, -60, -25, 60, -25};
    boolean isFlashing;
    short lastTarget = -1;
    boolean isHolding;
    short hudX;
    boolean isZoomed;
    byte zoomLevel;
    /**
     * Times of the last unpaired tap per direction for handleTapInput. Each is reset to 0 after a
     * double tap, so the next press opens a fresh pair instead of chaining.
     */
    long lastTapLeft;
    long lastTapRight;
    long lastTapUp;
    long lastTapDown;
    final short maxAmmo = 32;
    short aimTimer = 32;
    boolean isRecovering;
    byte weaponSlot;
    byte burstCount;
    boolean isDropping;
    short lastAmmo = -1;
    boolean isScanning;
    short scanRange = -1;
    short lastScanIndex = -1;
    final byte modeSafe = 0;
    final byte modeSemi = 1;
    final byte modeBurst = 2;
    final byte modeAuto = 3;
    byte[] frameTable = new byte[]{1, 1, 1, 1, 4, 1, 4, 6, 6, 4, 1, 2, 0};
    /**
     * Indexed by an ammoTable value from 0 to 3. reloadWeapon uses the entry (6 to 9) as the
     * player's new sprite state, and updateWeaponInput passes it to playEffect.
     */
    byte[] soundIds = new byte[]{6, 7, 8, 9};
    String[] weaponNames = new String[]{"\u7eb3\u7c73\u624b\u67aa", "\u7eb3\u7c73\u51b2\u950b\u67aa",
            "\u7eb3\u7c73\u6563\u5f39\u67aa", "\u7eb3\u7c73\u69b4\u5f39\u67aa", "\u7eb3\u7c73\u706b\u795e\u67aa",
            "\u7eb3\u7c73\u72d9\u51fb\u67aa", "\u7eb3\u7c73\u5c04\u7ebf\u67aa", "\u7eb3\u7c73\u706b\u7bad\u70ae",
            "\u7eb3\u7c73\u8ddf\u8e2a\u70ae", "\u7eb3\u7c73\u956d\u5c04\u70ae", "\u7eb3\u7c73\u624b\u96f7",
            "\u7eb3\u7c73\u70b8\u5f39", "\u4f20\u8bf4\u4e2d\u7684OZ\u67aa"};
    byte idleCounter;
    byte pendingEvent;
    byte reloadCounter;
    byte spawnIndex;
    long lastFireTime;
    byte fireCount;
    boolean isCountdown;
    short countdownTimer;
    short countdownTick;
    final byte slotNone = -1;
    final byte slotMelee = 0;
    final byte slotSecondary = 1;
    final byte slotPrimaryAlt = 2;
    final byte slotGrenade = 3;
    byte crouchLevel = 0;
    byte lookDir = 0;
    byte spareLevel = 0;
    byte spareStep = 0;
    byte maxMagazine = 8;
    final byte magazineSize = 8;
    boolean isLoaded;
    byte recoilLevel;
    byte explodeCount;
    byte spareCount;
    boolean isBlockedFlag;
    short bonusPoints;
    byte hitFlashCount;
    boolean isEnding;
    byte endingTimer;
    boolean isVictory;
    static short lastSavedScore;

    public PlayerHandler(GameContext gameContext, GameScreen gameState) {
        this.gameContext = gameContext;
        this.gameState = gameState;
    }

    /**
     * Clears the selection and targeting indices back to their -1 sentinel and refills aimTimer,
     * leaving health, slots and ammo untouched.
     */
    public void resetWeaponState() {
        this.weaponIndex = -1;
        this.targetIndex = -1;
        this.lastAction = -1;
        this.lastTarget = -1;
        this.aimTimer = 32;
        this.shakeOffset = 0;
    }

    /**
     * Starts a fresh loadout with full health of 20 and slot 0 selected and enabled. The arrays
     * are allocated anew, so earlier unlocks and ammo types are discarded.
     */
    public void initWeaponState() {
        this.hitFlashCount = 1;
        this.weaponSlot = 0;
        this.health = 20;
        this.maxHealth = 20;

        this.slotUnlocked = new boolean[16];
        this.ammoTable = new byte[4];
        this.slotEnabled = new boolean[4];

        this.slotEnabled[0] = true;
        this.slotEnabled[1] = false;
        this.slotEnabled[2] = false;
        this.slotEnabled[3] = false;

        // Only slot 0 gets a usable type, and -1 marks an empty slot that reloadWeapon skips.
        // Because soundIds is indexed by this value, weaponSlot must point at a type from 0 to 3
        // while states 6 and 7 play effects.
        this.ammoTable[0] = 0;
        this.ammoTable[1] = -1;
        this.ammoTable[2] = -1;
        this.ammoTable[3] = -1;

        this.aimTimer = 32;
    }

    /**
     * Per-frame update keyed on the given sprite's state. On every call it runs health regen, the
     * state-specific branch, aim recovery, the fire countdown and the ending sequence, in that
     * order.
     */
    public void updateWeaponInput(byte spriteModel, short spriteIndex) {
        if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 0) {
            if (this.health != this.maxHealth) {
                this.idleCounter = (byte) (this.idleCounter + 1);
                // The mask reads the byte as 0–255; without it the counter would turn negative
                // after 127 and never reach 150. One point returns every 150 idle frames, so going
                // from 18 to 20 health takes 300 frames.
                if ((this.idleCounter & 0xFF) >= 150) {
                    this.idleCounter = (byte) 0;
                    this.health = (short) (this.health + 1);
                    if (this.health >= this.maxHealth) {
                        this.health = this.maxHealth;
                    }
                }
            }
        } else {
            this.idleCounter = (byte) 0;
        }
        int speed;
        // Walking state sets a velocity of 6 along the facing direction: 0 moves +y, 1 moves -y, 2
        // moves -x and any other value moves +x. Nothing is set while Flags.suppressInput is on.
        if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 1) {
            if (!Flags.suppressInput) {
                speed = 6;
                if (gameContext.spriteSystem.getSpriteDirection(spriteModel, spriteIndex) == 0) {
                    gameContext.spriteSystem.setVelocity(spriteModel, spriteIndex, (byte) 0, (byte) speed);
                } else if (gameContext.spriteSystem.getSpriteDirection(spriteModel, spriteIndex) == 1) {
                    gameContext.spriteSystem.setVelocity(spriteModel, spriteIndex, (byte) 0, (byte) (-speed));
                } else if (gameContext.spriteSystem.getSpriteDirection(spriteModel, spriteIndex) == 2) {
                    gameContext.spriteSystem.setVelocity(spriteModel, spriteIndex, (byte) (-speed), (byte) 0);
                } else {
                    gameContext.spriteSystem.setVelocity(spriteModel, spriteIndex, (byte) speed, (byte) 0);
                }
            }
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 4) {
            // Draining from 32 steps through 27, 22, ..., 2, then -3, after which the next frame
            // clamps it to 0.
            if (this.aimTimer > 0) {
                this.aimTimer = (short) (this.aimTimer - 5);
            } else {
                this.aimTimer = 0;
            }
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 6) {
            // The effect plays toward the best target only when an enemy is in range. The sector
            // from getDirectionSector is passed through unchanged.
            if (TargetingController.bestTargetId != -1 && this.hasEnemyInRange) {
                byte directionSector = GameScreen.eventHandler.getDirectionSector((byte) 1, TargetingController.bestTargetId);
                gameContext.spriteSystem.playEffect(gameContext.posX, gameContext.slotId, soundIds[ammoTable[this.weaponSlot]], directionSector);
            }
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 7) {
            // Unlike state 6, an ally in range also counts here, and sectors 4 and above produce
            // no effect.
            if (TargetingController.bestTargetId != -1 && (this.hasEnemyInRange || this.hasAllyInRange)) {
                byte directionSector = GameScreen.eventHandler.getDirectionSector((byte) 1, TargetingController.bestTargetId);
                if (directionSector < 4)
                    gameContext.spriteSystem.playEffect(gameContext.posX, gameContext.slotId, this.soundIds[ammoTable[this.weaponSlot]], directionSector);
            }
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 8) {
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 9) {
        }
        if (!this.hasEnemyInRange) {
        }
        // Recovery adds 1 per frame up to 32 and then stops. It begins on the first frame outside
        // state 4 with the meter short of full, so a fully drained meter takes 32 frames to
        // refill.
        if (this.isRecovering) {
            this.aimTimer = (short) (++this.aimTimer > 32 ? 32 : this.aimTimer);
            if (this.aimTimer == 32) {
                this.isRecovering = false;
            }
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) != 4 && this.aimTimer < 32) {
            this.isRecovering = true;
        }
        if (this.isCountdown) {
            this.countdownTick = (short) (this.countdownTick + 1);
            // When countdownTick & 3 is 0 or 2 (even ticks), animation 2 is set, otherwise
            // animation 1, so the two alternate every frame.
            if ((this.countdownTick & 3) == 0 || (this.countdownTick & 3) == 2) {
                gameContext.spriteSystem.setAnimation(gameContext.posX, gameContext.slotId, (byte) 2);
            } else {
                gameContext.spriteSystem.setAnimation(gameContext.posX, gameContext.slotId, (byte) 1);
            }
            // The tick resets after passing 15, so each unit lasts 16 frames. A timer of 3 ends
            // after 48 frames and restores animation 1.
            if (this.countdownTick > 15) {
                this.countdownTick = (short) 0;
                this.countdownTimer = (short) (this.countdownTimer - 1);
            }
            if (this.countdownTimer <= 0) {
                this.isCountdown = false;
                this.countdownTimer = (short) 0;
                gameContext.spriteSystem.setAnimation(gameContext.posX, gameContext.slotId, (byte) 1);
            }
            System.out.println("\u65e0\u654c\u65f6\u95f4\u4e3a\uff1a" + this.countdownTimer);
        }
        updateEndingSequence();
    }

    /**
     * Reads the given sprite's state but writes state changes to the player sprite at
     * gameContext.posX and slotId. In state 4 the aim meter is emptied at once and recovery
     * begins.
     */
    public void handleWeaponKey(byte spriteModel, short spriteIndex) {
        if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 4) {
            this.aimTimer = 0;
            this.isRecovering = true;
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 5) {
            this.lastAmmo = -1;
            this.isDropping = false;
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 6) {
            // States 6 to 8 fall back to idle only when no reload is pending and input is not
            // suppressed. Since reloadWeapon sets isWaitingReload, these states hold until a key
            // release clears it.
            if (!this.isWaitingReload && !Flags.suppressInput) {
                gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 0);
            }
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 7) {
            if (!this.isWaitingReload && !Flags.suppressInput) {
                gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 0);
            }
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 8) {
            if (!this.isWaitingReload && !Flags.suppressInput) {
                gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 0);
            }
        } else if (gameContext.spriteSystem.getSpriteState(spriteModel, spriteIndex) == 9) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 0);
        }
    }

    /**
     * The argument is compared against small integer codes rather than used as a time. While the
     * player sprite is in state 4 the press is swallowed entirely; otherwise codes 4 and 18 first
     * trigger reloadWeapon, then every code is forwarded as a PRESS event.
     */
    public void notifyPlayerAction(int currentTimeMillis) {
        if (gameContext.spriteSystem.getSpriteState(gameContext.posX, gameContext.slotId) != 4) {
            if (currentTimeMillis == 4 || currentTimeMillis == 18) {
                reloadWeapon();
            }
            GameScreen.menuScreen.dispatchEvent(EventType.PRESS, currentTimeMillis, gameContext.posX, gameContext.slotId);
        }
    }

    /**
     * Called each frame from updateWeaponInput while isEnding is set. Frames 15, 20, ..., 85 each
     * spawn one effect (15 in total) at a random x offset of 20 to 220 past the spawner origin,
     * and frame 90 sets isVictory.
     */
    public void updateEndingSequence() {
        if (!this.isEnding) {
            return;
        }
        this.endingTimer = (byte) (this.endingTimer + 1);
        if (this.endingTimer > 10 && this.endingTimer < 90) {
            if (this.endingTimer % 5 == 0) {
                gameContext.spriteSystem.spawnEffect((byte) 6, (short) 3, (byte) 3, (byte) 0, (short) (gameContext.spawner.getOriginX() + MathUtil.randomRange(20, 220)), (short) (gameContext.spawner.getOriginY() + GameContext.baseY + 50), (short) 0);
                return;
            }
            return;
        }
        // Teardown happens at 91, before the byte counter could overflow at 127. It re-enables
        // input, resets the spawner and zeroes the timer so the sequence can run again.
        if (this.endingTimer == 90) {
            this.isVictory = true;
        } else if (this.endingTimer > 90) {
            this.isEnding = false;
            this.isVictory = false;
            Flags.suppressInput = false;
            gameContext.spawner.reset();
            this.endingTimer = (byte) 0;
        }
    }

    /**
     * Only ammo types 0 to 3 act: each moves the player sprite to state soundIds[type], which is 6
     * to 9, and sets isWaitingReload. Type -1 or any other value leaves everything unchanged.
     */
    public void reloadWeapon() {
        if (this.ammoTable[this.weaponSlot] == 0) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, this.soundIds[this.ammoTable[this.weaponSlot]]);
            this.isWaitingReload = true;
            return;
        }
        if (this.ammoTable[this.weaponSlot] == 1) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, this.soundIds[this.ammoTable[this.weaponSlot]]);
            this.isWaitingReload = true;
        } else if (this.ammoTable[this.weaponSlot] == 2) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, this.soundIds[this.ammoTable[this.weaponSlot]]);
            this.isWaitingReload = true;
        } else if (this.ammoTable[this.weaponSlot] == 3) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, this.soundIds[this.ammoTable[this.weaponSlot]]);
            this.isWaitingReload = true;
        }
    }

    // A second press of the same direction within 300 ms triggers the move for that direction
    public void handleTapInput(int currentTimeMillis) {
        // Double taps are ignored unless aimTimer is exactly 32. Codes are checked in pairs 14
        // apart: 0/14 plays direction 1, 1/15 direction 0, 2/16 direction 2 and 3/17 direction 3,
        // while other codes do nothing.
        if (this.aimTimer == 32) {
            if (currentTimeMillis == 0 || currentTimeMillis == 14) {
                if (System.currentTimeMillis() - this.lastTapLeft < 300) {
                    gameContext.spriteSystem.playEffect(gameContext.posX, gameContext.slotId, (byte) 4, (byte) 1);
                    this.isScoped = false;
                    this.isHolstered = false;
                    this.isDelayed = false;
                    // Zeroing the stamp makes a third quick tap start a new pair. For example,
                    // taps at 1000 and 1200 ms fire, and a tap at 1400 ms is only recorded.
                    this.lastTapLeft = 0;
                    return;
                }
                this.lastTapLeft = System.currentTimeMillis();
                return;
            }
            if (currentTimeMillis != 1 && currentTimeMillis != 15) {
                if (currentTimeMillis != 2 && currentTimeMillis != 16) {
                    if (currentTimeMillis == 3 || currentTimeMillis == 17) {
                        if (System.currentTimeMillis() - this.lastTapDown < 300) {
                            gameContext.spriteSystem.playEffect(gameContext.posX, gameContext.slotId, (byte) 4, (byte) 3);
                            this.isScoped = false;
                            this.isHolstered = false;
                            this.isDelayed = false;
                            this.lastTapDown = 0L;
                            return;
                        }
                        this.lastTapDown = System.currentTimeMillis();
                        return;
                    }
                    return;
                }
                if (System.currentTimeMillis() - this.lastTapUp < 300) {
                    gameContext.spriteSystem.playEffect(gameContext.posX, gameContext.slotId, (byte) 4, (byte) 2);
                    this.isScoped = false;
                    this.isHolstered = false;
                    this.isDelayed = false;
                    this.lastTapUp = 0L;
                    return;
                }
                this.lastTapUp = System.currentTimeMillis();
                return;
            }
            if (System.currentTimeMillis() - this.lastTapRight < 300) {
                gameContext.spriteSystem.playEffect(gameContext.posX, gameContext.slotId, (byte) 4, (byte) 0);
                this.isScoped = false;
                this.isHolstered = false;
                this.isDelayed = false;
                this.lastTapRight = 0L;
                return;
            }
            this.lastTapRight = System.currentTimeMillis();
        }
    }

    /**
     * Handles one thing per release, in priority order. A walking sprite (state 1) returns to
     * idle; otherwise the first set flag among isWaitingReload, isZoomed and isReady is cleared,
     * so clearing several takes several releases.
     */
    public void onKeyReleased(int currentTimeMillis) {
        if (gameContext.spriteSystem.getSpriteState(gameContext.posX, gameContext.slotId) == 1) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 0);
        } else if (this.isWaitingReload) {
            this.isWaitingReload = false;
        } else if (this.isZoomed) {
            this.isZoomed = false;
        } else if (this.isReady) {
            this.isReady = false;
        }
    }

    public void onHitStart(int i) {
    }

    public void onTimerTick(int i) {
    }

    public void onScoreChanged(int i) {
    }

    public void onAmmoChanged(int i) {
    }

    public void onZoneEntered(int i) {
    }

    public void onZoneLeft(int i) {
    }

    public void onMapLoaded() {
    }

    public void onRoundReset() {
    }

    public void onAimUpdated(byte s, short i) {
    }

    public void onPickupItem(DrawCanvas drawCanvas) {
    }

    public void onPickupDropped(DrawCanvas drawCanvas) {
    }

    public void onItemUsed(DrawCanvas drawCanvas) {
    }

    public void onItemEquipped(DrawCanvas drawCanvas) {
    }

    public void onDamageDealt(int i, int i2) {
    }

    public void onFireMode(byte b) {
    }

    public void onWeaponSwap(int i) {
    }

    public void onRoundEnd() {
    }

    /**
     * Each press within 300 ms of the previous one adds to fireCount, and a slower press resets
     * it. Starting from a reset, the fourth press in a fast run pushes the count past 2 and starts
     * a 3-unit countdown.
     */
    public void handleFireInput(byte targetState) {
        if (System.currentTimeMillis() - this.lastFireTime < 300) {
            this.lastFireTime = System.currentTimeMillis();
            this.fireCount = (byte) (this.fireCount + 1);
            if (this.fireCount > 2) {
                this.fireCount = (byte) 0;
                this.isCountdown = true;
                this.countdownTick = (short) 0;
                this.countdownTimer = (short) 3;
            }
        } else {
            this.lastFireTime = System.currentTimeMillis();
            this.fireCount = (byte) 0;
        }
        // Target states 0 to 2 all put the player sprite in state 2, and 3 puts it in state 3. Any
        // other value changes nothing.
        if (targetState == 0) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 2);
        } else if (targetState == 1) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 2);
        } else if (targetState == 2) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 2);
        } else if (targetState == 3) {
            gameContext.spriteSystem.setSpriteState(gameContext.posX, gameContext.slotId, (byte) 3);
        }
    }

    /**
     * Every call, even one that subtracts nothing, bumps GameScreen.lastDamage and clears
     * statsCount and idleFlag.
     */
    public void applyDamage(short damage, byte spriteModel) {
        GameScreen.lastDamage++;
        GameScreen.statsCount = (byte) 0;
        GameScreen.idleFlag = false;
        short damage2 = damage;
        // Outside mode 0, damage lands only while GameScreen.saveFlag is set; in mode 0 it always
        // lands.
        if (GameData.mode != 0) {
            if (GameScreen.saveFlag) {
                this.health = (short) (this.health - ((short) damage2));
            }
        } else {
            this.health = (short) (this.health - ((short) damage2));
        }
        // Death is checked after the subtraction, so health already at 0 re-runs this branch even
        // when no damage was applied. For example, 20 health and 25 damage gives -5, which is
        // clamped to 0. Mode 0 sets game state 4 and spawns the hero entity if no enemies or
        // allies remain.
        if (this.health <= 0) {
            this.health = (short) 0;
            if (GameData.mode != 0) {
                GameScreen.currentEvent = (byte) 8;
                GameScreen.openEventMenu();
            } else {
                GameScreen.dialogScreen.setDialogState((byte) 3);
                GameScreen.taskDone = true;
                GameScreen.resetMenuState();
                GameScreen.setGameState((byte) 4);
                if (gameContext.spawner.getEnemyCount() == 0 && gameContext.spawner.getAllyCount() == 0) {
                    gameContext.spawner.spawnEntity(gameContext.spawner.heroEntity, (byte) 0, (byte) 5, (short) 4);
                }
                System.out.println("\u4e3b\u89d2 HP \u4e3a0  \u4e3b\u89d2\u5df2\u6b7b\u4ea1");
            }
        } else {
            GameScreen.dialogScreen.setDialogState(spriteModel);
        }
    }

    /**
     * Moves the player reference to the start point first, because the scene config and the saved
     * value are both read through gameContext.posX and slotId; the loadout is reset afterwards.
     */
    public void reloadLevel() {
        gameContext.posX = StartPoint.posX;
        gameContext.slotId = StartPoint.slotId;
        gameContext.spriteSystem.setSpriteConfig(gameContext.posX, gameContext.slotId, GameScreen.propertyLoader.getSceneId((byte) 0));
        lastSavedScore = gameContext.spriteSystem.getSpriteValue(gameContext.posX, gameContext.slotId);
        initWeaponState();
    }

    public void onPause() {
    }

    /**
     * Runs the frame update first so this frame's velocity exists. Then, when
     * GameScreen.flagSoundOn is set, it zeroes a velocity component whose next step would leave
     * the lastTouchX/lastTouchY rectangle, checking x first and y only when x velocity is 0. For
     * example, posX 100, velocity -6 and lastTouchX 96 give 94 <= 96, so x velocity becomes 0.
     */
    public void updateAimAssist(byte spriteModel, short spriteIndex) {
        updateWeaponInput(spriteModel, spriteIndex);
        if (GameScreen.flagSoundOn) {
            if (gameContext.spriteSystem.getVelocityX(spriteModel, spriteIndex) < 0) {
                if (gameContext.spriteSystem.getPosX(spriteModel, spriteIndex) + gameContext.spriteSystem.getVelocityX(spriteModel, spriteIndex) <= GameScreen.lastTouchX) {
                    gameContext.spriteSystem.setVelocity(spriteModel, spriteIndex, (byte) 0, (byte) gameContext.spriteSystem.getVelocityY(spriteModel, spriteIndex));
                }
            } else if (gameContext.spriteSystem.getVelocityX(spriteModel, spriteIndex) > 0) {
                if (gameContext.spriteSystem.getPosX(spriteModel, spriteIndex) + gameContext.spriteSystem.getWidth(spriteModel, spriteIndex) + gameContext.spriteSystem.getVelocityX(spriteModel, spriteIndex) >= GameScreen.lastTouchX + GameScreen.touchWidth) {
                    gameContext.spriteSystem.setVelocity(spriteModel, spriteIndex, (byte) 0, (byte) gameContext.spriteSystem.getVelocityY(spriteModel, spriteIndex));
                }
            } else if (gameContext.spriteSystem.getVelocityY(spriteModel, spriteIndex) > 0) {
                if (gameContext.spriteSystem.getPosY(spriteModel, spriteIndex) + gameContext.spriteSystem.getHeight(spriteModel, spriteIndex) + gameContext.spriteSystem.getVelocityY(spriteModel, spriteIndex) >= GameScreen.lastTouchY + GameScreen.touchHeight) {
                    gameContext.spriteSystem.setVelocity(spriteModel, spriteIndex, (byte) gameContext.spriteSystem.getVelocityX(spriteModel, spriteIndex), (byte) 0);
                }
            } else if (gameContext.spriteSystem.getVelocityY(spriteModel, spriteIndex) < 0 && gameContext.spriteSystem.getPosY(spriteModel, spriteIndex) + gameContext.spriteSystem.getVelocityY(spriteModel, spriteIndex) <= GameScreen.lastTouchY) {
                gameContext.spriteSystem.setVelocity(spriteModel, spriteIndex, (byte) gameContext.spriteSystem.getVelocityX(spriteModel, spriteIndex), (byte) 0);
            }
        }
        GameScreen.sceneCache.updateEntity(spriteModel, spriteIndex);
    }

    public void handleEventDispatch(byte s, short i) {
        handleWeaponKey(s, i);
    }

    public void onPickupRemoved(DrawCanvas drawCanvas) {
    }

    /**
     * Release codes 2/16 end firing and 3/17 end charging; other codes are ignored.
     */
    public void onTriggerRelease(int i) {
        if (i == 2 || i == 16) {
            this.isFiring = false;
        } else if (i == 3 || i == 17) {
            this.isCharging = false;
        }
    }

    public void onTick(int i) {
        if (this.isPaused) {
            return;
        }
        if (GameScreen.gameState == 0) {
            notifyPlayerAction(i);
        }
    }

    /**
     * Unlike onTick, this path does not check gameState. Local release handling runs before the
     * RELEASE event is dispatched.
     */
    public void onAction(int i) {
        if (this.isPaused) {
            return;
        }
        onKeyReleased(i);
        GameScreen.menuScreen.dispatchEvent(EventType.RELEASE, i, gameContext.posX, gameContext.slotId);
    }

    public void onIdle(int i) {
    }

    // Maps an angle in degrees to one of eight direction indices
    public byte classifyDirection(short direction) {
        byte tempdirection = 0;

        // Cardinal bands are inclusive and checked first: 250–290 gives 0, 160–200 gives 2 and
        // 70–110 gives 1.
        if (direction >= 250 && direction <= 290) {
            tempdirection = 0;
        } else if (direction >= 160 && direction <= 200) {
            tempdirection = 2;
        } else if (direction >= 70 && direction <= 110) {
            tempdirection = 1;
        } else if (direction > 20 && direction < 340) {
            if (direction > 200 && direction < 250) {
                tempdirection = 4;
            } else if (direction > 290 && direction < 340) {
                tempdirection = 5;
            } else if (direction > 110 && direction < 160) {
                tempdirection = 6;
            } else if (direction > 20 && direction < 70) {
                tempdirection = 7;
            }
        } else {
            // Anything at or below 20 or at or above 340 lands here, including negatives and
            // values over 360. For example, 15, 20, 345 and 400 all give 3.
            tempdirection = 3;
        }

        return tempdirection;
    }
}
