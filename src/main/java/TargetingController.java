/*
 * Routes per-sprite engine callbacks by layer number to handlers, and most of those handlers are
 * empty. Kind-2 sprites on layer 1 carry current and maximum health in properties 3 and 4. Each
 * update they take part in target selection, trip the dialog screen's proximity latch, and take
 * damage from overlapping layer-4 sprites and from contact with the hero, and setStateMode turns
 * each damage result into a facing, an action and a property-0 marker. Kind-3 sprites on layers 4
 * and 5 are removed when they hit the hero or reach tile value 1. The static bestTargetId and
 * bestDistance are shared by every instance and cleared together whenever the chosen sprite stops
 * qualifying or is put into the attacking mode.
 */
import game.engine.world.GameContext;
import game.engine.world.GameListener;
import game.engine.sprite.SpriteUtil;
import game.engine.util.MathUtil;
import game.engine.gfx.DrawCanvas;

public class TargetingController implements GameListener {

  /**
   * Mode values passed to setStateMode, which compares its argument with the literals 0 and 1, so
   * these constants must keep those values.
   */
  final byte STATE_IDLE      = 0;
  final byte STATE_MOVING    = 1;
  final byte STATE_ATTACKING = 2;

  boolean enabled;
  GameContext world;
  /**
   * Static, so one switch gates the Game.musicPlayer marking calls for every instance.
   */
  static boolean trackingEnabled = true;
  byte currentMode;

  /**
   * Index of the chosen candidate, with -1 meaning none. It pairs with bestDistance, whose 999
   * acts as the empty value, and both are always reset together.
   */
  public static short bestTargetId = -1;
  public static int bestDistance = 999;
  /**
   * Set by handleLayerFourAction when a variant-2 sprite ends. bodyX and bodyY then hold animation
   * values 0 and 1, and facing holds that sprite's direction.
   */
  boolean armed;
  byte facing;
  short bodyX;
  short bodyY;
  byte spawnCooldown;
  /**
   * Advanced by updateArmed once per call while armed is set.
   */
  short tickCounter = 0;
  byte[] directionOffsets;
  boolean paused;
  byte hitCount;
  final byte layerCount;
  short ammo;
  short score;
  short elapsed;
  /**
   * Seven rows of 20 slots, with slotCounts holding one count per row; resetSlotCounts zeroes the
   * counts but leaves the slot contents alone.
   */
  short[][] layerSlots;
  short[] slotCounts;
  final byte[][] transitionTable = {
    { 0,  1,  6 },
    { 2,  3,  6 },
    { 4,  5,  6 },
    { 6,  6,  6 }
  };
  final short sightRange;
  final short attackRange;
  /**
   * Frame counter for paintFlash, kept in 0..40.
   */
  byte frameTick;
  short[] moveDelays;
  short[] spawnWeights;

  public TargetingController(GameContext world) {
    // Four x,y pairs, each with one component of ±50 and the other 0.
    this.directionOffsets = new byte[] { 0, 50, 0, -50, -50, 0, 50, 0 };
    this.layerSlots = new short[7][20];
    this.slotCounts = new short[7];
    this.sightRange = 128;
    this.attackRange = 128;
    this.layerCount = 7;
    // Indexed by level stage in resetSprite, so the stage must be 0..11 or the lookup throws
    // ArrayIndexOutOfBoundsException. For example, stage 5 starts a sprite at 100.
    this.moveDelays = new short[] { 5, 8, 10, 12, 15, 100, 20, 30, 40, 300, 100, 100 };
    this.spawnWeights = new short[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 10, 10 };
    this.world = world;
  }

  private void handleLayerFour(byte layer, short index) {
    // Only kind-3 sprites are handled; sprites of any other kind on layer 4 are left alone.
    if (world.sprites.getKind(layer, index) == 3) {
      handleLayerFourAction(layer, index);
    }
  }

  private void onLayerFourEnter(byte layer, short index) {
  }

  private void handleLayerFive(byte layer, short index) {
    if (world.sprites.getKind(layer, index) == 3) {
      handleLayerFiveAction(layer, index);
    }
  }

  private void onLayerFiveEnter(byte layer, short index) {
  }

  private void handleLayerOne(byte layer, short index) {
    // Only kind-2 sprites get the full layer-1 update.
    if (world.sprites.getKind(layer, index) == 2) {
      updateHeroMovement(layer, index);
    }
  }

  private void handleLayerOneIdle(byte layer, short index) {
    if (world.sprites.getKind(layer, index) == 2) {
      updateHitCounts(layer, index);
    }
  }

  private void onLayerZero(byte layer, short index) {
  }

  private void onLayerZeroEnter(byte layer, short index) {
  }

  private void onLayerThree(byte layer, short index) {
  }

  private void onLayerThreeEnter(byte layer, short index) {
  }

  private void onLayerSix(byte layer, short index) {
  }

  private void onLayerSeven(byte layer, short index) {
  }

  public void onLayerSevenEnter(byte layer, short index) {
  }

  private void onLayerTen(byte layer, short index) {
  }

  private void onLayerEight(byte layer, short index) {
  }

  /**
   * Inactive sprites are removed first. Variants 0 and 1 are removed when they reach tile value 1.
   * Variant 2 is removed on tile value 1 or once its animation finishes, and other variants are
   * never touched here.
   */
  private void handleLayerFourAction(byte layer, short index) {
    if (!world.sprites.isActive(layer, index)) {
      world.sprites.remove(layer, index);
    } else if (world.sprites.getVariant(layer, index) == 0 || world.sprites.getVariant(layer, index) == 1) {
      if (world.level.getTile(world.sprites.getX(layer, index), world.sprites.getY(layer, index)) == 1) {
        world.sprites.remove(layer, index);
      }
    } else if (world.sprites.getVariant(layer, index) == 2 && 
      (world.level.getTile(world.sprites.getX(layer, index), world.sprites.getY(layer, index)) == 1 || SpriteUtil.isFinished(world.sprites.getAnimation(layer, index)))) {
      // The animation values and direction are read before remove, because they come from the
      // sprite that is about to go.
      armed = true;
      bodyX = SpriteUtil.getValue(world.sprites.getAnimation(layer, index), (short)0);
      bodyY = SpriteUtil.getValue(world.sprites.getAnimation(layer, index), (short)1);
      facing = world.sprites.getDirection(layer, index);
      world.sprites.remove(layer, index);
    }
  }

  private void handleLayerFiveAction(byte layer, short index) {
    // Variant 2 is skipped entirely, and for other variants the checks below run in priority order
    // with at most one removal per call.
    if (world.sprites.getVariant(layer, index) != 2) {
      // Touching the hero deals 1 damage and consumes the sprite, but only while hasAllyInRange is
      // false.
      if (!Game.dialogScreen.hasAllyInRange && intersectsSprite(layer, index, (byte)0, world.heroLayer, world.heroIndex, (byte)0)) {
        Game.dialogScreen.applyDamage((short)1, (byte)0);
        world.sprites.remove(layer, index);
      } else if (Game.dialogScreen.hasEnemyInRange && !Game.dialogScreen.isReady && !Game.dialogScreen.isWaitingReload && !Game.dialogScreen.isFlashing) {
        world.sprites.remove(layer, index);
      } else if (world.level.getTile(world.sprites.getX(layer, index), world.sprites.getY(layer, index)) == 1) {
        world.sprites.remove(layer, index);
      }
    }
  }

  private void onLayerNine(byte layer, short index) {
  }

  private void updateHitCounts(byte layer, short index) {
    // A variant-2 sprite that setStateMode marked with 1 in property 0 is reset to 0 here. Because
    // the tracking check below reads property 0 afterwards, it can be marked in the same call.
    if (world.sprites.getVariant(layer, index) == 2) {
      if (world.sprites.getProperty(layer, index, (byte)0) == 1) {
        world.sprites.setProperty(layer, index, (byte)0, (short)0);
      }
    } else if (world.sprites.getVariant(layer, index) == 3) {
      // Each call counts once toward Game.taskProgress, so a variant-3 sprite adds 1 every update
      // it receives.
      Game.taskProgress += 1;
    }
    if (trackingEnabled && world.sprites.getProperty(layer, index, (byte)0) == 0) {
      Game.musicPlayer.markSprite(layer, index);
    }
  }

  private void onLayerTenEnter(byte layer, short index) {
  }

  /**
   * Reacts only when this sprite overlaps the hero's box 1.
   */
  public void moveTowardHero(byte layer, short index) {
    if (intersectsSprite(layer, index, (byte)0, world.heroLayer, world.heroIndex, (byte)1)) {
      // The sprite turns the opposite way from the hero: 1 gives 0, 0 gives 1, 2 gives 3, and any
      // other value gives 2.
      if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 1) {
        world.sprites.setDirection(layer, index, (byte)0);
      } else if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 0) {
        world.sprites.setDirection(layer, index, (byte)1);
      } else if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 2) {
        world.sprites.setDirection(layer, index, (byte)3);
      } else {
        world.sprites.setDirection(layer, index, (byte)2);
      }
      // The effect starts only when its timer and count are both zero, so continuous contact does
      // not restart it each frame.
      if (world.level.getEffectTimer() == 0 && world.level.getEffectCount() == 0) {
        world.level.startEffect(world.level.effectTarget, (byte)0, (byte)5, (short)5);
      }
      // Contact costs 3 health, clamped at zero; for example, 2 becomes -1, is clamped to 0 and
      // selects the attacking mode.
      short newHealth = (short)(world.sprites.getProperty(layer, index, (byte)3) - 3);
      if (newHealth < 0) {
        newHealth = 0;
      }
      world.sprites.setProperty(layer, index, (byte)3, newHealth);
      if (world.sprites.getProperty(layer, index, (byte)3) > 0) {
        setStateMode(layer, index, STATE_IDLE);
      } else {
        setStateMode(layer, index, STATE_ATTACKING);
        if (world.sprites.getKind(world.heroLayer, world.heroIndex) == 0) {
        }
      }
    }
  }

  private void updateHeroMovement(byte layer, short index) {
    // Property 0 equal to 3 is the value setStateMode writes in the attacking mode, so sprites in
    // that mode skip targeting, hit checks and contact damage.
    if (world.sprites.getProperty(layer, index, (byte)0) != 3 && world.sprites.isActive(layer, index)) {
      if (Game.dialogScreen.isVictory) {
        // On victory each call drains 30 health, and the result is clamped to 0 when it reaches
        // the attacking branch.
        world.sprites.setProperty(layer, index, (byte)3, (short)(world.sprites.getProperty(layer, index, (byte)3) - 30));
        if (world.sprites.getProperty(layer, index, (byte)3) > 0) {
          setStateMode(layer, index, STATE_IDLE);
        } else {
          world.sprites.setProperty(layer, index, (byte)3, (short)0);
          setStateMode(layer, index, STATE_ATTACKING);
        }
      }
      chooseBestTarget(layer, index);
      // The dropping latch is claimed by the first sprite whose widened box reaches the hero, and
      // its index is stored in lastAmmo.
      if (!Game.dialogScreen.isDropping) {
        if (canSeeTarget(layer, index, (byte)0, world.heroLayer, world.heroIndex, (byte)0)) {
          Game.dialogScreen.lastAmmo = index;
          Game.dialogScreen.isDropping = true;
        }
      } else if (Game.dialogScreen.lastAmmo != -1 && Game.dialogScreen.lastAmmo == index && 
        !canSeeTarget(layer, Game.dialogScreen.lastAmmo, (byte)0, world.heroLayer, world.heroIndex, (byte)0)) {
        Game.dialogScreen.lastAmmo = -1;
        Game.dialogScreen.isDropping = false;
      }
      fireHeroBullets(layer, index);
      moveTowardHero(layer, index);
    }
    // When tracking is off or quiet mode is on, variants 1 and 4 are forced to action 0 instead of
    // being marked.
    if (trackingEnabled && !Flags.quietMode) {
      if (world.sprites.getProperty(layer, index, (byte)0) == 0) {
        Game.musicPlayer.markSpritePair(layer, index, world.heroLayer, world.heroIndex);
      }
    } else if (world.sprites.getVariant(layer, index) == 1 || world.sprites.getVariant(layer, index) == 4) {
      world.sprites.setAction(layer, index, (byte)0);
    }
    // Runs on every call, including for inactive sprites and sprites in the attacking mode.
    Game.sceneCache.update(layer, index);
  }

  public void refreshSprite(byte layer, short index) {
    if (trackingEnabled && world.sprites.getProperty(layer, index, (byte)0) == 0) {
      Game.musicPlayer.markSprite(layer, index);
    }
  }

  private void updateAimAndFire(byte layer, short index, byte targetLayer, short targetIndex) {
    // Kind-0 sources launch a kind-3 target only when the current weapon slot's ammo type is 0.
    if (world.sprites.getKind(layer, index) == 0) {
      if (world.sprites.getKind(targetLayer, targetIndex) == 3) {
        byte ammoType = Game.dialogScreen.ammoTable[Game.dialogScreen.weaponSlot];
        if (ammoType == 0) {
          // The launch angle is the target's property 1, plus 180 when the source faces direction
          // 2, and 16 is passed as the last argument.
          SpriteUtil.launch(world.sprites.getAnimation(targetLayer, targetIndex), (byte)2, (short)(world.sprites.getProperty(targetLayer, targetIndex, (byte)1) + (world.sprites.getDirection(layer, index) == 2 ? 180 : 0)), (short)16);
        }
      }
    } else if (world.sprites.getKind(layer, index) == 2 && world.sprites.getKind(targetLayer, targetIndex) == 3) {
      int spread = 1;
      short[] hitAngle = new short[2];
      // Extends the line from the target's animation values 4 and 5 toward a point 20 units above
      // the hero out to the level edge, then aims the animation at that edge point.
      hitAngle = computeAimAngles(SpriteUtil.getValue(world.sprites.getAnimation(targetLayer, targetIndex), (short)4), 
        SpriteUtil.getValue(world.sprites.getAnimation(targetLayer, targetIndex), (short)5), 
        (short)world.sprites.getX(world.heroLayer, world.heroIndex), 
        (short)(world.sprites.getY(world.heroLayer, world.heroIndex) - 20));
      SpriteUtil.aimAt(world.sprites.getAnimation(targetLayer, targetIndex), hitAngle[0], hitAngle[1], (short)8);
      Object target = null;
    }
  }

  public void paintFlash(DrawCanvas canvas) {
    // Nothing is drawn and frameTick stays put while the controller is disabled.
    if (!enabled) return;
    frameTick = (byte)(frameTick + 1);
    // frameTick reaches 41 and then wraps to 0, so it cycles through 0..40.
    if (frameTick > 40) frameTick = 0;
    // The frame is skipped when tick % 4 is 0 or 1, so the border shows on two frames out of every
    // four.
    if (frameTick % 4 == 0 || frameTick % 4 == 1) {
    } else {
      canvas.setColor(16711680);
      // Three rectangles inset by 0, 1 and 2 pixels form a border three pixels thick.
      canvas.drawRect(0, 0, GameContext.screenWidth - 1, GameContext.screenHeight - 1);
      canvas.drawRect(1, 1, GameContext.screenWidth - 3, GameContext.screenHeight - 3);
      canvas.drawRect(2, 2, GameContext.screenWidth - 5, GameContext.screenHeight - 5);
    }
  }

  public void resetSlotCounts() {
    for (int i = 0; i < slotCounts.length; i++) {
      slotCounts[i] = 0;
    }
  }

  public boolean fireHeroBullets(byte layer, short index) {
    boolean hit = false;
    // 745 is only what gets printed if first() itself throws before the loop assigns a slot.
    short slot = 745;
    try {
      // Walks every layer-4 sprite using the engine's first, end and next iteration.
      for (slot = world.sprites.first((byte)4); slot != world.sprites.end((byte)4); slot = world.sprites.next((byte)4, slot)) {
        if (intersectsSprite(layer, index, (byte)0, (byte)4, slot, (byte)0)) {
          hitSprite(layer, index, slot);
          // hit becomes true on any overlap, even when hitSprite ignores a non-kind-3 sprite.
          hit = true;
        }
      }
    } catch (Exception e) {
      System.out.println("SEGameDefine.SPRITELAYER_HERO_BULLET::" + slot);
      e.printStackTrace();
    }
    return hit;
  }

  public boolean applyBulletDamage(byte layer, short index) {
    boolean hit = false;
    short slot = 745;
    try {
      for (slot = world.sprites.first((byte)5); slot != world.sprites.end((byte)5); slot = world.sprites.next((byte)5, slot)) {
        if (intersectsSprite(layer, index, (byte)0, (byte)5, slot, (byte)0)) {
          // Only kind-3 sprites that are not variant 2 deal damage, but any overlap still sets
          // hit.
          if (world.sprites.getKind((byte)5, slot) == 3 && world.sprites.getVariant((byte)5, slot) != 2) {
            // Damage equals the bullet's property 1. For example, health 5 hit by a bullet of 2
            // leaves 3, while a bullet of 7 gives -2, which is clamped to 0 and kills the sprite.
            short newHealth = world.sprites.getProperty((byte)5, slot, (byte)1);
            newHealth = (short)(world.sprites.getProperty(layer, index, (byte)3) - newHealth);
            world.sprites.setProperty(layer, index, (byte)3, newHealth);
            if (world.sprites.getProperty(layer, index, (byte)3) <= 0) {
              world.sprites.setProperty(layer, index, (byte)3, (short)0);
              world.sprites.kill(layer, index);
            }
            world.sprites.remove((byte)5, slot);
          }
          hit = true;
        }
      }
    } catch (Exception e) {
      System.out.println("SEGameDefine.SPRITELAYER_HERO_BULLET::" + slot);
      e.printStackTrace();
    }
    return hit;
  }

  public void hitSprite(byte layer, short index, short targetIndex) {
    // Only kind-3 sprites on layer 4 hurt, and any other kind is neither applied nor removed.
    if (world.sprites.getKind((byte)4, targetIndex) == 3) {
      // Each hit costs exactly 1 health.
      short newHealth = (short)(world.sprites.getProperty(layer, index, (byte)3) - 1);
      world.sprites.setProperty(layer, index, (byte)3, newHealth);
      if (world.sprites.getProperty(layer, index, (byte)3) > 0) {
        setStateMode(layer, index, STATE_IDLE);
      } else {
        world.sprites.setProperty(layer, index, (byte)3, (short)0);
        setStateMode(layer, index, STATE_ATTACKING);
        // The kill is reported with 3 and the bullet's variant before the bullet is removed, while
        // it still exists.
        Game.dialogScreen.onDamageDealt(3, world.sprites.getVariant((byte)4, targetIndex));
      }
      world.sprites.remove((byte)4, targetIndex);
    }
  }

  public void setStateMode(byte layer, short index, byte targetMode) {
    // Acts only on kind-2 sprites on layer 1, and every other sprite returns without change.
    if (layer != 1 || world.sprites.getKind(layer, index) != 2) {
      return;
    }
    // Every accepted mode first writes 1 to property 0, which is the value updateHitCounts later
    // clears for variant 2.
    world.sprites.setProperty(layer, index, (byte)0, (short)1);
    if (targetMode == 0) {
      // Mode 0 turns the sprite opposite to the hero, using the same mapping as moveTowardHero,
      // and sets action 2.
      if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 1) {
        world.sprites.setDirection(layer, index, (byte)0);
      } else if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 0) {
        world.sprites.setDirection(layer, index, (byte)1);
      } else if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 2) {
        world.sprites.setDirection(layer, index, (byte)3);
      } else {
        world.sprites.setDirection(layer, index, (byte)2);
      }
      world.sprites.setAction(layer, index, (byte)2);
    } else if (targetMode == 1) {
    } else {
      // Any mode other than 0 or 1 sets action 3, overwrites property 0 with 3 so that
      // updateHeroMovement stops processing the sprite, and clears the shared target.
      world.sprites.setAction(layer, index, (byte)3);
      world.sprites.setProperty((byte)1, index, (byte)0, (short)3);
      bestTargetId = -1;
      bestDistance = 999;
    }
  }

  /**
   * Does nothing until armed has been set by handleLayerFourAction.
   */
  public void updateArmed() {
    if (!armed) {
      return;
    }
    if (armed) {
      tickCounter += 1;
      int facingDir = 0;
    }
  }

  public void chooseBestTarget(byte layer, short candidate) {
    int cur = 0;
    int dy;
    int px = cur = 0;
    boolean valid = false;
    // The candidate must lie ahead of the hero, inside a cone given by the slope factor
    if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 1) {
      dy = MathUtil.abs(world.sprites.getY(world.heroLayer, world.heroIndex) - world.sprites.getY(layer, candidate));
      cur = MathUtil.abs(world.sprites.getX(world.heroLayer, world.heroIndex) - world.sprites.getX(layer, candidate));
      if (!Game.dialogScreen.aimAnywhere && !Game.dialogScreen.isHolstered) {
        if (Game.dialogScreen.hasEnemyInRange) {
          // With cur at 10, dy at 30 passes both tests: 30720 is greater than 3720 under the 372
          // factor and greater than 28130 under the 2813 factor. With cur at 12, dy at 30 passes
          // only the 372 test, because 30720 is not greater than 33756. So hasEnemyInRange selects
          // the wider cone, and in both cases the distance along the facing axis must stay under
          // sightDistance.
          if (world.sprites.getY(layer, candidate) < world.sprites.getY(world.heroLayer, world.heroIndex) && dy << 10 > 372 * cur && dy < GameContext.sightDistance) {
            valid = true;
          }
        } else if (world.sprites.getY(layer, candidate) < world.sprites.getY(world.heroLayer, world.heroIndex) && dy << 10 > 2813 * cur && dy < GameContext.sightDistance) {
          valid = true;
        }
      } else {
        // aimAnywhere or isHolstered makes every candidate valid, while cur and dy are still
        // computed for the distance comparison.
        valid = true;
      }
    } else if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 0) {
      dy = MathUtil.abs(world.sprites.getY(layer, candidate) - world.sprites.getY(world.heroLayer, world.heroIndex));
      cur = MathUtil.abs(world.sprites.getX(world.heroLayer, world.heroIndex) - world.sprites.getX(layer, candidate));
      if (!Game.dialogScreen.aimAnywhere && !Game.dialogScreen.isHolstered) {
        if (Game.dialogScreen.hasEnemyInRange) {
          if (world.sprites.getY(layer, candidate) > world.sprites.getY(world.heroLayer, world.heroIndex) && dy << 10 > 372 * cur && dy < GameContext.sightDistance) {
            valid = true;
          }
        } else if (world.sprites.getY(layer, candidate) > world.sprites.getY(world.heroLayer, world.heroIndex) && dy << 10 > 2813 * cur && dy < GameContext.sightDistance) {
          valid = true;
        }
      } else {
        valid = true;
      }
    } else if (world.sprites.getDirection(world.heroLayer, world.heroIndex) == 2) {
      cur = MathUtil.abs(world.sprites.getX(world.heroLayer, world.heroIndex) - world.sprites.getX(layer, candidate));
      dy = MathUtil.abs(world.sprites.getY(world.heroLayer, world.heroIndex) - world.sprites.getY(layer, candidate));
      if (!Game.dialogScreen.aimAnywhere && !Game.dialogScreen.isHolstered) {
        if (Game.dialogScreen.hasEnemyInRange) {
          if (world.sprites.getX(layer, candidate) < world.sprites.getX(world.heroLayer, world.heroIndex) && cur << 10 > 372 * dy && cur < GameContext.sightDistance) {
            valid = true;
          }
        } else if (world.sprites.getX(layer, candidate) < world.sprites.getX(world.heroLayer, world.heroIndex) && cur << 10 > 2813 * dy && cur < GameContext.sightDistance) {
          valid = true;
        }
      } else {
        valid = true;
      }
    } else {
      cur = MathUtil.abs(world.sprites.getX(layer, candidate) - world.sprites.getX(world.heroLayer, world.heroIndex));
      dy = MathUtil.abs(world.sprites.getY(world.heroLayer, world.heroIndex) - world.sprites.getY(layer, candidate));
      if (!Game.dialogScreen.aimAnywhere && !Game.dialogScreen.isHolstered) {
        if (Game.dialogScreen.hasEnemyInRange) {
          if (world.sprites.getX(layer, candidate) > world.sprites.getX(world.heroLayer, world.heroIndex) && cur << 10 > 372 * dy && cur < GameContext.sightDistance) {
            valid = true;
          }
        } else if (world.sprites.getX(layer, candidate) > world.sprites.getX(world.heroLayer, world.heroIndex) && cur << 10 > 2813 * dy && cur < GameContext.sightDistance) {
          valid = true;
        }
      } else {
        valid = true;
      }
    }
    if (valid) {
      // The score is the Manhattan distance cur + dy. A candidate takes over when it is closer or
      // when no target is set, and the current target refreshes its own distance even when it
      // moves away.
      if (bestDistance > cur + dy || bestTargetId == -1 || bestTargetId == candidate) {
        bestDistance = cur + dy;
        bestTargetId = candidate;
      }
    } else if (bestTargetId == candidate) {
      bestTargetId = -1;
      bestDistance = 999;
    }
  }

  public byte getDirectionSector(byte layer, short index) {
    int result = 0;
    // The angle is measured from the hero to the sprite, and the result is a sector code.
    short angle = (short)SpriteUtil.angleBetween(world.sprites.getX(world.heroLayer, world.heroIndex), world.sprites.getY(world.heroLayer, world.heroIndex), world.sprites.getX(layer, index), world.sprites.getY(layer, index));
    // Angles below 30 or above 330 give 3. Within 30..330, for example, 90 gives 1, 180 gives 2,
    // 270 gives 0, and the inclusive boundary bands give 7, 6, 4 and 5, so 60 itself gives 7.
    if (angle >= 30 && angle <= 330) {
      if (angle > 60 && angle < 120) {
        result = 1;
      } else if (angle > 150 && angle < 210) {
        result = 2;
      } else if (angle > 240 && angle < 300) {
        result = 0;
      } else if (angle >= 30 && angle <= 60) {
        result = 7;
      } else if (angle >= 120 && angle <= 150) {
        result = 6;
      } else if (angle >= 210 && angle <= 240) {
        result = 4;
      } else if (angle >= 300 && angle <= 330) {
        result = 5;
      }
    } else {
      result = 3;
    }
    return (byte)result;
  }

  public short[] computeAimAngles(short sx, short sy, short tx, short ty) {
    short[] out = new short[2];
    // When the line from s to t is steeper than it is wide, y is pinned to the level's bottom
    // (height) or top (0) in the direction of travel and x is solved on the line. Otherwise x is
    // pinned to width or 0 and y is solved. Equal spans take the second branch.
    if (MathUtil.abs((short)(sx - tx)) < MathUtil.abs((short)(sy - ty))) {
      if (sy < ty) {
        out[1] = (short)world.level.getHeight();
      } else {
        out[1] = 0;
      }
      out[0] = (short)MathUtil.lineXAt(sx, sy, tx, ty, out[1]);
    } else {
      if (sx < tx) {
        out[0] = (short)world.level.getWidth();
      } else {
        out[0] = 0;
      }
      out[1] = (short)MathUtil.lineYAt(sx, sy, tx, ty, out[0]);
    }
    // Returns a point as {x, y}. For example, s (0,0) and t (10,100) pin y to the level height.
    return out;
  }

  public boolean canSeeTarget(byte layer, short index, byte layerA, byte layer1, short index1, byte layerB) {
    // Same test as intersectsSprite, except the first box is widened by 10 on each side
    // horizontally.
    return rectsOverlap(
      world.sprites.getBoxX(layer, index, layerA) - 10, 
      world.sprites.getBoxY(layer, index, layerA), 
      world.sprites.getBoxWidth(layer, index, layerA) + 20, 
      world.sprites.getBoxHeight(layer, index, layerA), 
      world.sprites.getBoxX(layer1, index1, layerB), 
      world.sprites.getBoxY(layer1, index1, layerB), 
      world.sprites.getBoxWidth(layer1, index1, layerB), 
      world.sprites.getBoxHeight(layer1, index1, layerB));
  }

  public boolean intersectsSprite(byte layer, short index, byte layerA, byte layer1, short index1, byte layerB) {
    return rectsOverlap(
      world.sprites.getBoxX(layer, index, layerA), 
      world.sprites.getBoxY(layer, index, layerA), 
      world.sprites.getBoxWidth(layer, index, layerA), 
      world.sprites.getBoxHeight(layer, index, layerA), 
      world.sprites.getBoxX(layer1, index1, layerB), 
      world.sprites.getBoxY(layer1, index1, layerB), 
      world.sprites.getBoxWidth(layer1, index1, layerB), 
      world.sprites.getBoxHeight(layer1, index1, layerB));
  }

  public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
    // A box counts as empty only when both its width and height are 0; a box that is zero in just
    // one dimension still takes part.
    if (aw == 0 && ah == 0 || bw == 0 && bh == 0) {
      return false;
    }
    // Compares the distance between centres with half the summed sizes, which rounds down for odd
    // sums. For example, boxes (0,0,10,10) and (10,0,10,10) have centres 10 apart against a
    // half-sum of 10, and the strict < means edges that only touch do not overlap.
    int cx = MathUtil.abs(ax + (aw >> 1) - (bx + (bw >> 1)));
    int cy = MathUtil.abs(ay + (ah >> 1) - (by + (bh >> 1)));
    return cx < MathUtil.abs(aw + bw >> 1) && cy < MathUtil.abs(ah + bh >> 1);
  }

  /**
   * Draws a 32-pixel bar centred on x and offsetY above y. max must not be zero, because the
   * integer division in the fill width would throw.
   */
  public void drawHealthBar(DrawCanvas canvas, int x, int y, int current, int max, int offsetY) {
    int barWidth = 32;
    canvas.setColor(2631712);

    canvas.fillRect(x - barWidth / 2, y - offsetY, barWidth + 1, 4);
    
    canvas.setColor(1707803);
    canvas.drawRect(x - barWidth / 2, y - offsetY, barWidth + 1, 4);

    canvas.setColor(948898);
    // The fill width is 32 * current / max, so current 3 out of max 10 gives 96 / 10 = 9 pixels.
    canvas.fillRect(x - barWidth / 2 + 1, y - offsetY + 1, barWidth * current / max, 3);

    canvas.setColor(3991548);
    canvas.fillRect(x - barWidth / 2 + 1, y - offsetY + 2, barWidth * current / max, 1);
  }

  private void updateFacing(byte layer, short index, byte layerA, short index1) {
    // Turns the first sprite toward the second along the axis with the larger gap, using 2 for
    // smaller x, 3 for larger x, 1 for smaller y and 0 for larger y. Equal gaps use the vertical
    // axis, and a zero gap leaves the direction unchanged.
    if (MathUtil.abs(world.sprites.getX(layer, index) - world.sprites.getX(layerA, index1)) > MathUtil.abs(world.sprites.getY(layer, index) - world.sprites.getY(layerA, index1))) {
      if (world.sprites.getX(layer, index) > world.sprites.getX(layerA, index1)) {
        world.sprites.setDirection(layer, index, (byte)2);
      } else if (world.sprites.getX(layer, index) < world.sprites.getX(layerA, index1)) {
        world.sprites.setDirection(layer, index, (byte)3);
      }
    } else if (world.sprites.getY(layer, index) > world.sprites.getY(layerA, index1)) {
      world.sprites.setDirection(layer, index, (byte)1);
    } else if (world.sprites.getY(layer, index) < world.sprites.getY(layerA, index1)) {
      world.sprites.setDirection(layer, index, (byte)0);
    }
  }

  public boolean isInFiringArc(int x1, int y1, int x2, int y2, int x, int y) {
    boolean inArc = false;
    // Takes the dominant axis of the segment (x1,y1)->(x2,y2) and reports whether (x,y) lies past
    // (x2,y2) along it. For example, (0,0)->(10,2) with x 15 is true.
    if (MathUtil.abs(x2 - x1) > MathUtil.abs(y2 - y1)) {
      if (x2 > x1) {
        if (x > x2) {
          inArc = true;
        }
      } else if (x < x2) {
        inArc = true;
      }
    } else if (y2 > y1) {
      if (y > y2) {
        inArc = true;
      }
    } else if (y < y2) {
      inArc = true;
    }
    return inArc;
  }

  public void paintSpecial(DrawCanvas canvas, byte layer, short index) {
    if (layer == 2 && Game.dialogScreen.aimAnywhere) {
    }
  }

  public void paintSprite(DrawCanvas canvas, byte layer, short index) {
    // Only active kind-2 sprites on layer 1 with nonzero health get a bar, and it uses property 3
    // as the current value and property 4 as the maximum.
    if (layer != 2 && layer == 1 && 
      world.sprites.isActive(layer, index) && 
      world.sprites.getKind(layer, index) == 2 && 
      world.sprites.getProperty(layer, index, (byte)3) != 0) {
      drawHealthBar(canvas, 
        world.level.toScreenX(world.sprites.getX(layer, index)), 
        world.level.toScreenY(world.sprites.getY(layer, index)), 
        world.sprites.getProperty(layer, index, (byte)3), 
        world.sprites.getProperty(layer, index, (byte)4), 
        48);
    }
  }

  public boolean dispatchPrimary(byte layer, short index) {
    // The hero layer is tested first, so if heroLayer equals one of the numbers below, that
    // layer's handler never runs. The method always returns true, and any unlisted layer does
    // nothing.
    if (layer == world.heroLayer) {
      Game.dialogScreen.updateAimAssist(layer, index);
    } else if (layer == 4) {
      handleLayerFour(layer, index);
    } else if (layer == 5) {
      handleLayerFive(layer, index);
    } else if (layer == 1) {
      handleLayerOne(layer, index);
    } else if (layer == 10) {
      onLayerTen(layer, index);
    } else if (layer == 7) {
      onLayerSeven(layer, index);
    } else if (layer == 0) {
      onLayerZero(layer, index);
    } else if (layer == 11) {
    } else if (layer == 3) {
      onLayerThree(layer, index);
    } else if (layer == 6) {
      onLayerSix(layer, index);
    }
    return true;
  }

  public boolean dispatchSecondary(byte layer, short index) {
    // Mirrors dispatchPrimary's order, but layer 1 goes to handleLayerOneIdle here and the method
    // also always returns true.
    if (layer == world.heroLayer) {
      Game.dialogScreen.handleEventDispatch(layer, index);
    } else if (layer == 4) {
      onLayerFourEnter(layer, index);
    } else if (layer == 5) {
      onLayerFiveEnter(layer, index);
    } else if (layer == 1) {
      handleLayerOneIdle(layer, index);
    } else if (layer == 10) {
      onLayerTenEnter(layer, index);
    } else if (layer == 7) {
      onLayerSevenEnter(layer, index);
    } else if (layer == 0) {
      onLayerZeroEnter(layer, index);
    } else if (layer == 3) {
      onLayerThreeEnter(layer, index);
    }
    return true;
  }

  public void updateSprite(byte layer, short index, byte layerA, short index1) {
    updateAimAndFire(layer, index, layerA, index1);
  }

  public void resetSprite(byte layer, short index) {
    // Properties 0 and 5 are cleared for every layer.
    world.sprites.setProperty(layer, index, (byte)0, (short)0);
    world.sprites.setProperty(layer, index, (byte)5, (short)0);
    if (layer == 1) {
      // Layers 1 and 10 start with current and maximum health equal, so their bars begin full; for
      // example, stage 4 sets both to 15.
      world.sprites.setProperty(layer, index, (byte)3, moveDelays[world.level.getStage()]);
      world.sprites.setProperty(layer, index, (byte)4, moveDelays[world.level.getStage()]);
    } else if (layer == 10) {
      world.sprites.setProperty(layer, index, (byte)3, moveDelays[world.level.getStage()]);
      world.sprites.setProperty(layer, index, (byte)4, moveDelays[world.level.getStage()]);
    }
  }

  public void releaseTarget(byte layer, short index) {
    short target = world.sprites.getLinkedId(layer, index);
    // A linked id of -1 means nothing is linked. The id is cleared after release, so a second call
    // does nothing.
    if (target != -1) {
      Game.propertyLoader.release(target);
      world.sprites.setLinkedId(layer, index, (short)-1);
    }
  }

  public byte getAngleBucket(byte layer, short index) {
    // ny and oy hold x coordinates and nx and ox hold y coordinates, so dy is the vertical gap and
    // ax the horizontal gap.
    short ny = (short)world.sprites.getX(world.heroLayer, world.heroIndex);
    short nx = (short)world.sprites.getY(world.heroLayer, world.heroIndex);
    short oy = (short)world.sprites.getX(layer, index);
    short ox = (short)world.sprites.getY(layer, index);
    int result = 0;
    int ax = 0;
    int dy = MathUtil.abs(ox - nx);
    ax = MathUtil.abs(oy - ny);
    // Slope factors 591/1024 and 1773/1024 split the plane into eight sectors
    if (ox < nx) {
      // Shallow angles give 3 when the sprite is to the right of the hero and 2 otherwise, in both
      // halves. With the hero at (0,0) and the sprite at (100,-10), 10240 is less than 59100, so
      // the result is 3.
      if (dy << 10 < 591 * ax) {
        if (oy > ny) {
          result = 3;
        } else {
          result = 2;
        }
      } else if (dy << 10 > 1773 * ax) {
        // Steep angles give 1 above the hero and 0 below it, and the diagonals give 5 or 4 above
        // and 7 or 6 below, split right from left.
        result = 1;
      } else if (oy > ny) {
        result = 5;
      } else {
        result = 4;
      }
    } else if (dy << 10 < 591 * ax) {
      if (oy > ny) {
        result = 3;
      } else {
        result = 2;
      }
    } else if (dy << 10 > 1773 * ax) {
      result = 0;
    } else if (oy > ny) {
      result = 7;
    } else {
      result = 6;
    }
    return (byte)result;
  }

  public boolean isTargetVisible(byte layer, short index) {
    return world.level.isOnScreen(world.sprites.getX(layer, index), world.sprites.getY(layer, index));
  }

  public boolean collidesWithLayer(byte layer, short index) {
    short slot = 745;
    try {
      // Tests the sprite's position as a point against each layer-1 sprite's area.
      for (slot = world.sprites.first((byte)1); slot != world.sprites.end((byte)1); slot = world.sprites.next((byte)1, slot)) {
        if (MathUtil.hitTest(
          world.sprites.getX(layer, index), 
          world.sprites.getY(layer, index), 
          world.sprites.getAreaX((byte)1, slot), 
          world.sprites.getAreaY((byte)1, slot), 
          world.sprites.getAreaWidth((byte)1, slot), 
          world.sprites.getAreaHeight((byte)1, slot))) {
          // On the first hit the tested sprite is removed and the method returns at once, so later
          // layer-1 sprites are not checked.
          world.sprites.remove(layer, index);
          return true;
        }
      }
    } catch (Exception e) {
      // An exception is logged with the slot and reported as no collision.
      System.out.println("SEGameDefine.SPRITELAYER_MIDDLE:" + slot);
      return false;
    }
    return false;
  }
}
