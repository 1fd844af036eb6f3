/*
 * Runs each unit sprite through a per-tick state machine. update finds the sprite's type row
 * (objects[typeIndex]) and its unit record (layers[unitIndex]), counts down the record's timers,
 * then branches on layers[unitIndex].flags to a handler. The handlers set facing and animation
 * part, steer the unit back into its layer box or around terrain, and react when a second sprite,
 * given as the last two arguments, enters the type's rectangle. Each handler writes the next state
 * code into flags, so one tick runs one step, and handleEvent makes the two moves the tick never
 * makes itself (5 to 9 and 8 to 6). typeIndex and unitIndex are shared fields written by update,
 * handleEvent, setDestination and the four get...For methods, and every other method reads them,
 * so a lookup for the same sprite must come first. Terrain is probed through the BlockSearch with
 * a flag bit for each direction.
 */
import app.anim.res.SpriteLayerManager;
import app.collections.MathUtil;
import codec.search.basic.BlockSearch;

public class UnitMover extends SceneLoader
{
    /**
     * Row of objects for the sprite last looked up, reached through objectIndexes; it is rewritten
     * by every lookup and describes nothing else.
     */
    public short typeIndex;
    /**
     * Index into layers for the sprite last looked up, or -1 when the sprite manager reports no
     * target for it.
     */
    public short unitIndex;
    /**
     * Terrain grid asked through hasFlagInRow and hasFlagInColumn whether the next step in a
     * direction is blocked.
     */
    BlockSearch terrain;
    // The sprite layers (SceneLoader's tileMap) under the name this class uses. It hides
    // SceneLoader's slot pool of the same name, which only SceneLoader's own methods use.
    SpriteLayerManager spriteManager;

    /**
     * Only the sprite manager reaches SceneLoader; the terrain search is kept solely in this
     * class.
     */
    public UnitMover(SpriteLayerManager id, BlockSearch anim)
    {
        super(id);
        spriteManager = id;
        terrain = anim;
    }

    /**
     * One tick for the sprite (entityGroup, animation). frameindex and x name the other sprite
     * whose position the handlers test, and handleMove reads an x of -1 as having no such sprite.
     */
    public void update(byte entityGroup, short animation, byte frameindex, short x)
    {
        // getResourceIndex leads to an objectIndexes entry, which gives the type row; the short
        // cast keeps only the low 16 bits of the result.
        short index = (short) spriteManager.getResourceIndex(entityGroup, animation);
        typeIndex = objectIndexes[index];
        unitIndex = spriteManager.getTargetId(entityGroup, animation);
        // Testing for -1 before the null check keeps layers from being indexed with -1.
        if (unitIndex == -1)
        {
            return;
        }
        if (layers[unitIndex] == null || spriteManager.hasTarget(entityGroup, animation) == false)
        {
            return;
        }
        // A hidden unit is parked. If its part is not already the idle part, flags go back to 0
        // and the idle part is set, and no timers run while it stays hidden.
        if (spriteManager.isVisible(entityGroup, animation) == false)
        {
            if (spriteManager.getPartIndex(entityGroup, animation) != objects[typeIndex].idlePart)
            {
                layers[unitIndex].flags = 0;
                spriteManager.setPartType(entityGroup, animation, objects[typeIndex].idlePart);
            }
            return;
        }
        // Each slot's reload timer in frameList drops by one per visible tick and stops at 0.
        // findFirstFreeSlot and findFreeSlotAfter treat any value of 0 or less as free.
        for (byte i = 0; i < objects[typeIndex].partCount; i++)
        {
            if (layers[unitIndex].frameList[i] > 0)
            {
                layers[unitIndex].frameList[i] -= 1;
            }
        }
        // width acts as the shared cooldown: assignSlot refuses every slot while it is above 0,
        // and beginReload and handleEvent refill it from the type's cooldown.
        if (layers[unitIndex].width > 0)
        {
            layers[unitIndex].width -= 1;
        }
        // The states only run while the idle, walk, strike or recover part is showing. Any other
        // part, such as a slot part set by beginReload, ends the tick right after the timers have
        // run.
        if (spriteManager.getPartIndex(entityGroup, animation) != objects[typeIndex].idlePart && spriteManager.getPartIndex(entityGroup, animation) != objects[typeIndex].walkPart && spriteManager.getPartIndex(entityGroup, animation) != objects[typeIndex].strikePart && spriteManager.getPartIndex(entityGroup, animation) != objects[typeIndex].recoverPart)
        {
            return;
        }
        // Run the handler for the unit's current state
        if (layers[unitIndex].flags == 10)
        {
            // State codes are set elsewhere as follows: evaluateCollision returns 1, 3, 4 or 7;
            // spotting the target in handleMove or moveToward gives 5. No branch exists for 5, so
            // the unit stays in it until handleEvent.
            applyMove(entityGroup, animation, frameindex, x);
        } else if (layers[unitIndex].flags == 0)
        {
            handleMove(entityGroup, animation, frameindex, x);
        } else if (layers[unitIndex].flags == 9)
        {
            handleApproach(entityGroup, animation, frameindex, x);
        } else if (layers[unitIndex].flags == 6)
        {
            checkReady(entityGroup, animation);
        } else if (layers[unitIndex].flags == 7)
        {
            checkBlocked(entityGroup, animation, frameindex, x);
        } else if (layers[unitIndex].flags == 1)
        {
            applyResult(entityGroup, animation, frameindex, x);
        } else if (layers[unitIndex].flags == 2)
        {
            applyFallback(entityGroup, animation, frameindex, x);
        } else if (layers[unitIndex].flags == 4)
        {
            moveToward(entityGroup, animation, frameindex, x);
        } else if (layers[unitIndex].flags == 3)
        {
            beginReload(entityGroup, animation);
        } else if (layers[unitIndex].flags == 8)
        {
            // State 8 does nothing per tick; only handleEvent moves the unit out of it.
            onIdle(entityGroup, animation);
        }
    }

    /**
     * Makes the two moves the tick loop never makes. State 5 goes to 9 so that handleApproach runs
     * next. State 8 arms the cooldown and the current slot's reload, then goes to 6 so that
     * checkReady waits on canAdvance.
     */
    public void handleEvent(byte entityGroup, short animation)
    {
        short index = (short) spriteManager.getResourceIndex(entityGroup, animation);
        typeIndex = objectIndexes[index];
        unitIndex = spriteManager.getTargetId(entityGroup, animation);
        if (unitIndex == -1)
        {
            return;
        }
        if (layers[unitIndex] == null || spriteManager.hasTarget(entityGroup, animation) == false)
        {
            return;
        }
        if (layers[unitIndex].flags == 5)
        {
            layers[unitIndex].flags = 9;
        } else if (layers[unitIndex].flags == 8)
        {
            // counter holds the slot picked by assignSlot or resolveSideStep. It is narrowed to
            // byte and used directly as an index, so it has to be below partCount.
            byte partIndex = (byte) layers[unitIndex].counter;
            layers[unitIndex].width = (short) objects[typeIndex].cooldown;
            layers[unitIndex].frameList[partIndex] = (short) objects[typeIndex].slots[partIndex].reloadTime;
            layers[unitIndex].flags = 6;
        }
    }

    /**
     * Passes the coordinates to the unit record's moveBy after the same lookup and guards as
     * update; a sprite without a unit record is ignored.
     */
    public void setDestination(byte entityGroup, short animation, int targetX, int targetY)
    {
        short itemIndex = (short) spriteManager.getResourceIndex(entityGroup, animation);
        typeIndex = objectIndexes[itemIndex];
        unitIndex = spriteManager.getTargetId(entityGroup, animation);
        if (unitIndex == -1)
        {
            return;
        }
        if (layers[unitIndex] == null || spriteManager.hasTarget(entityGroup, animation) == false)
        {
            return;
        }
        layers[unitIndex].moveBy(targetX, targetY);
    }

    /**
     * Reads unitIndex from the last lookup with no -1 or null check. It puts the unit in state 10,
     * so the next tick runs applyMove, unless flags is 10, 7, 3, 1 or 2, which are left as they
     * are.
     */
    public void markMoving(int source, short destX)
    {
        if (layers[unitIndex].flags != 10 && layers[unitIndex].flags != 7 && layers[unitIndex].flags != 3 && layers[unitIndex].flags != 1 && layers[unitIndex].flags != 2)
        {
            layers[unitIndex].flags = 10;
        }
    }

    /**
     * State 10 does one collision check against the target, faces it and shows the walk part. A
     * status of 4 (target outside the rectangle) keeps flags at 10, so the check repeats next
     * tick; 1, 3 or 7 replace it.
     */
    private void applyMove(byte group, short item, byte targetX, short targetY)
    {
        int status = evaluateCollision(group, item, targetX, targetY);
        alignDirection(group, item, targetX, targetY);
        if (status != 4)
        {
            layers[unitIndex].flags = (byte) status;
        }
        spriteManager.setPartType(group, item, objects[typeIndex].walkPart);
    }

    /**
     * Enters state 4 with a new random step budget between cooldownMin and cooldownMax. A unit
     * already in 4 keeps its current stepCount, so repeated calls do not reset the budget.
     */
    private void startWait(int param1, short param2)
    {
        if (layers[unitIndex].flags != 4)
        {
            layers[unitIndex].flags = 4;
            layers[unitIndex].stepCount = (short) MathUtil.randomInRange(objects[typeIndex].cooldownMin, objects[typeIndex].cooldownMax);
        }
    }

    /**
     * Reads unitIndex from the last lookup; state 6 makes the next tick run checkReady.
     */
    public void beginRecover(int param1, short param2)
    {
        layers[unitIndex].flags = 6;
    }

    private void onIdle(int param1, short param2)
    {
    }

    /**
     * State 3 is reached when the target lies in one of the slot rectangles. It arms the cooldown
     * and the slot's reload timer, plays that slot's part, and parks the unit in 8.
     */
    private void beginReload(byte targetGroup, short targetId)
    {
        byte idx = (byte) layers[unitIndex].counter;
        layers[unitIndex].width = (short) objects[typeIndex].cooldown;
        // handleEvent sets these same two timers again when it leaves state 8, so their countdown
        // effectively starts from that event.
        layers[unitIndex].frameList[idx] = (short) objects[typeIndex].slots[idx].reloadTime;
        spriteManager.setPartType(targetGroup, targetId, objects[typeIndex].slots[idx].partType);
        layers[unitIndex].flags = 8;
    }

    /**
     * State 4 walks the unit until its step budget runs out inside its layer box
     * (posX..posX+startIndex by posY..posY+speed), turning it back when it is outside. It switches
     * to 5 if the target enters the type rectangle. A layer direction of 0 skips all of this and
     * sends the unit straight to idle and state 0.
     */
    private void moveToward(byte group, short item, byte limit, short currentX)
    {
        int newX;
        int newY;
        if (layers[unitIndex].direction == 0)
        {
            spriteManager.setPartType(group, item, objects[typeIndex].idlePart);
            layers[unitIndex].flags = 0;
            return;
        }
        // The type rectangle is the sprite position moved by offsetX/offsetY, with size rectWidth
        // by rectHeight. It is taken before any turn and reused for the target test at the end.
        newX = spriteManager.getX(group, item) + objects[typeIndex].offsetX;
        newY = spriteManager.getY(group, item) + objects[typeIndex].offsetY;
        int width = objects[typeIndex].rectWidth;
        int height = objects[typeIndex].rectHeight;
        spriteManager.setPartType(group, item, objects[typeIndex].walkPart);
        // Inside the box the unit returns to state 0 once stepCount is 0 or less; while budget is
        // left it keeps walking.
        if (MathUtil.inRange(spriteManager.getX(group, item), layers[unitIndex].posX, layers[unitIndex].posX + layers[unitIndex].startIndex) && MathUtil.inRange(spriteManager.getY(group, item), layers[unitIndex].posY, layers[unitIndex].posY + layers[unitIndex].speed))
        {
            if (layers[unitIndex].stepCount <= 0 && MathUtil.inRange(spriteManager.getX(group, item), layers[unitIndex].posX, layers[unitIndex].posX + layers[unitIndex].startIndex) && MathUtil.inRange(spriteManager.getY(group, item), layers[unitIndex].posY, layers[unitIndex].posY + layers[unitIndex].speed))
            {
                layers[unitIndex].flags = 0;
            } else if (layers[unitIndex].stepCount <= 0)
            {
                layers[unitIndex].moveBy(spriteManager.getX(group, item), spriteManager.getY(group, item));
                System.out.println("=======刷新初始位置=======");
                layers[unitIndex].flags = 0;
            }
        } else
        {
            // Outside the box the axis is chosen by the larger gap from the layer's
            // offsetX/offsetY, and the heading then goes through resolveDirection so terrain can
            // turn it sideways. Example: with posX 100, startIndex 100 and a sprite at x 300 whose
            // x gap is the larger, direction 2 is asked for.
            if (MathUtil.absValue(spriteManager.getX(group, item) - layers[unitIndex].offsetX) > MathUtil.absValue(spriteManager.getY(group, item) - layers[unitIndex].offsetY))
            {
                if (spriteManager.getX(group, item) > layers[unitIndex].posX + layers[unitIndex].startIndex)
                {

                    byte dir = resolveDirection(group, item, layers[unitIndex].offsetX, layers[unitIndex].offsetY, (byte) 2);
                    spriteManager.setDirection(group, item, dir);
                } else if (spriteManager.getX(group, item) < layers[unitIndex].posX)
                {

                    byte dir = resolveDirection(group, item, layers[unitIndex].offsetX, layers[unitIndex].offsetY, (byte) 3);
                    spriteManager.setDirection(group, item, dir);
                }
            } else if (spriteManager.getY(group, item) > layers[unitIndex].posY + layers[unitIndex].speed)
            {

                byte dir = resolveDirection(group, item, layers[unitIndex].offsetX, layers[unitIndex].offsetY, (byte) 1);
                spriteManager.setDirection(group, item, dir);
            } else if (spriteManager.getY(group, item) < layers[unitIndex].posY)
            {

                byte dir = resolveDirection(group, item, layers[unitIndex].offsetX, layers[unitIndex].offsetY, (byte) 0);
                spriteManager.setDirection(group, item, dir);
            }
        }
        // Seeing the target overrides the walk: the budget is cleared, and the unit faces the
        // target with the strike part and waits in state 5.
        if (objects[typeIndex].partCount > 0 && MathUtil.inRect(spriteManager.getX(limit, currentX), spriteManager.getY(limit, currentX), newX, newY, width, height))
        {
            layers[unitIndex].stepCount = 0;
            layers[unitIndex].flags = 5;
            alignDirection(group, item, limit, currentX);
            spriteManager.setPartType(group, item, objects[typeIndex].strikePart);
        }
        // This runs on every call, including right after the budget was cleared above, which
        // leaves stepCount at -1.
        layers[unitIndex].stepCount -= 1;
    }

    /**
     * State 6 holds until canAdvance reports the step budget spent, then moves to 9 to try the
     * target again.
     */
    private void checkReady(byte currentGroup, short currentIndex)
    {
        if (canAdvance(currentGroup, currentIndex))
        {
            layers[unitIndex].flags = 9;
        }
    }

    /**
     * State 9. With the target inside the type rectangle, a slot must be assigned before the
     * collision result is stored. A refused slot (cooldown running, or no free slot) sends the
     * unit to 6. Without the target in the rectangle the unit goes to state 4.
     */
    private void handleApproach(byte currentType, short screenX, byte screenY, short screenWidth)
    {
        int newX = spriteManager.getX(currentType, screenX) + objects[typeIndex].offsetX;
        int newY = spriteManager.getY(currentType, screenX) + objects[typeIndex].offsetY;
        int width = objects[typeIndex].rectWidth;
        int height = objects[typeIndex].rectHeight;
        if (MathUtil.inRect(spriteManager.getX(screenY, screenWidth), spriteManager.getY(screenY, screenWidth), newX, newY, width, height))
        {
            if (assignSlot(currentType, screenX))
            {
                layers[unitIndex].flags = (byte) evaluateCollision(currentType, screenX, screenY, screenWidth);
                if (layers[unitIndex].flags == 4)
                {
                    startWait(currentType, screenX);
                }
            } else
            {
                layers[unitIndex].flags = 6;
            }
            return;
        }
        startWait(currentType, screenX);
    }

    /**
     * Turns (type, index) toward (x, y) along the axis with the larger gap: 2 when its x is
     * greater, 3 when smaller, 1 when its y is greater, 0 when smaller. A tie in gaps uses the y
     * axis. Example: self at (10, 50) and other at (40, 45) give an x gap of 30 against a y gap of
     * 5, and 10 < 40, so the result is 3.
     */
    private void alignDirection(byte type, short index, byte x, short y)
    {
        if (MathUtil.absValue(spriteManager.getX(type, index) - spriteManager.getX(x, y)) > MathUtil.absValue(spriteManager.getY(type, index) - spriteManager.getY(x, y)))
        {
            if (spriteManager.getX(type, index) > spriteManager.getX(x, y))
            {
                spriteManager.setDirection(type, index, (byte) 2);
            } else if (spriteManager.getX(type, index) < spriteManager.getX(x, y))
            {
                spriteManager.setDirection(type, index, (byte) 3);
            }
        } else if (spriteManager.getY(type, index) > spriteManager.getY(x, y))
        {
            spriteManager.setDirection(type, index, (byte) 1);
        } else if (spriteManager.getY(type, index) < spriteManager.getY(x, y))
        {
            spriteManager.setDirection(type, index, (byte) 0);
        }
    }

    /**
     * State 1 follows a steering step from resolveBlocked. It rechecks the target each tick with
     * the walk part; a 4 means the target has left the rectangle, and the unit moves on to state
     * 4.
     */
    private void applyResult(byte group, short screenX, byte screenY, short screenWidth)
    {
        layers[unitIndex].flags = (byte) evaluateCollision(group, screenX, screenY, screenWidth);
        if (layers[unitIndex].flags == 4)
        {
            startWait(group, screenX);
        }
        spriteManager.setPartType(group, screenX, objects[typeIndex].walkPart);
    }

    /**
     * State 2 is reached from checkBlocked. It makes the same recheck as applyResult but shows the
     * recover part.
     */
    private void applyFallback(byte side, short offset, byte amount, short currentIndex)
    {
        layers[unitIndex].flags = (byte) evaluateCollision(side, offset, amount, currentIndex);
        if (layers[unitIndex].flags == 4)
        {
            startWait(side, offset);
        }
        spriteManager.setPartType(side, offset, objects[typeIndex].recoverPart);
    }

    /**
     * x of the current slot's rectangle placed on side tip of the sprite. For tips 0 and 1 it is
     * moved sideways by offsetFar, and for 3 it starts offsetNear past x. For 2 it must end
     * offsetNear before x, hence the extra spacingB. Example: x 100, offsetNear 10, spacingB 30:
     * tip 3 gives 110 and tip 2 gives 60, with 60 + 30 = 90 = 100 - 10.
     */
    public int getTargetX(byte artist, short targetInScreen, byte tip)
    {
        if (objects[typeIndex].partCount == 0)
        {
            return 0;
        } else if (tip == 1 || tip == 0)
        {
            return spriteManager.getX(artist, targetInScreen) + objects[typeIndex].slots[layers[unitIndex].counter].offsetFar;
        } else if (tip == 3)
        {
            return spriteManager.getX(artist, targetInScreen) + objects[typeIndex].slots[layers[unitIndex].counter].offsetNear;
        } else if (tip == 2)
        {
            return spriteManager.getX(artist, targetInScreen) - objects[typeIndex].slots[layers[unitIndex].counter].offsetNear - objects[typeIndex].slots[layers[unitIndex].counter].spacingB;
        }
        return 0;
    }

    /**
     * The same placement on y: tip 0 starts at y + offsetNear, tip 1 ends at y - offsetNear (so
     * spacingB is taken off too), and tips 2 and 3 are moved by offsetFar. Unknown tips and types
     * with no parts give 0.
     */
    public int getTargetY(byte artist, short targetInScreen, byte tip)
    {
        if (objects[typeIndex].partCount == 0)
        {
            return 0;
        } else if (tip == 1)
        {
            return spriteManager.getY(artist, targetInScreen) - objects[typeIndex].slots[layers[unitIndex].counter].offsetNear - objects[typeIndex].slots[layers[unitIndex].counter].spacingB;
        } else if (tip == 0)
        {
            return spriteManager.getY(artist, targetInScreen) + objects[typeIndex].slots[layers[unitIndex].counter].offsetNear;
        } else if (tip == 2 || tip == 3)
        {
            return spriteManager.getY(artist, targetInScreen) + objects[typeIndex].slots[layers[unitIndex].counter].offsetFar;
        }
        return 0;
    }

    /*Horizontal extent of the current slot's area for the given direction*/
    public int getMinSpacing(byte artist, short targetInScreen, byte tip)
    {
        // Width and height swap between the vertical tips (0, 1) and the horizontal tips (2, 3),
        // so one slot's spacingA by spacingB area turns with the facing.
        if (objects[typeIndex].partCount == 0)
        {
            return 0;
        } else if (tip == 1 || tip == 0)
        {
            return objects[typeIndex].slots[layers[unitIndex].counter].spacingA;
        } else if (tip == 2 || tip == 3)
        {
            return objects[typeIndex].slots[layers[unitIndex].counter].spacingB;
        }
        return 0;
    }

    /*Vertical extent of the current slot's area for the given direction*/
    public int getMaxSpacing(byte artist, short targetInScreen, byte tip)
    {
        if (objects[typeIndex].partCount == 0)
        {
            return 0;
        } else if (tip == 1 || tip == 0)
        {
            return objects[typeIndex].slots[layers[unitIndex].counter].spacingB;
        } else if (tip == 2 || tip == 3)
        {
            return objects[typeIndex].slots[layers[unitIndex].counter].spacingA;
        }
        return 0;
    }

    /**
     * Picks counter according to the type's assignMode: 1 gives slot 0, 2 gives the next free slot
     * after the current one, 3 gives a weighted random slot, and 4 gives the lowest free slot. It
     * returns false while the cooldown in width is above 0, or when the search finds no free slot,
     * and counter is then left as it was. Any other mode keeps counter and succeeds.
     */
    private boolean assignSlot(int param1, short param2)
    {
        if (layers[unitIndex].width > 0)
        {
            return false;
        }
        if (objects[typeIndex].assignMode == 1)
        {
            layers[unitIndex].counter = 0;
        } else if (objects[typeIndex].assignMode == 2)
        {
            int idx = findFreeSlotAfter(param1, param2);
            if (idx == -1)
            {
                return false;
            }
            layers[unitIndex].counter = (byte) idx;
        } else if (objects[typeIndex].assignMode == 3)
        {
            int idx = pickWeightedSlot(param1, param2);
            if (idx == -1)
            {
                return false;
            }
            layers[unitIndex].counter = (byte) idx;
        } else if (objects[typeIndex].assignMode == 4)
        {
            int idx = findFirstFreeSlot(param1, param2);
            if (idx == -1)
            {
                return false;
            }
            layers[unitIndex].counter = (byte) idx;
        }
        return true;
    }

    /**
     * Returns the lowest index whose reload timer is 0 or less, or -1 when every slot is still
     * counting down.
     */
    private int findFirstFreeSlot(int param1, short param2)
    {
        for (int i = 0; i < objects[typeIndex].partCount; i++)
        {
            if (layers[unitIndex].frameList[i] <= 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the running total of slot weights and returns slot i-1 once the roll is below it;
     * after each miss a new roll is drawn between the current total and 100. Example: weights 30,
     * 50, 20 and a first roll of 40 miss slot 0, the new roll of say 60 is below the total of 80,
     * so slot 1 is returned. If every roll misses, the last slot is returned.
     */
    private int pickWeightedSlot(int param1, short param2)
    {
        int idx = MathUtil.randomInRange(0, 100);
        int weight = objects[typeIndex].slots[0].weight;
        for (int i = 1; i < objects[typeIndex].partCount; i++)
        {
            if (idx < weight)
            {
                return i - 1;
            }
            idx = MathUtil.randomInRange(weight, 100);
            weight += objects[typeIndex].slots[i].weight;
        }
        return objects[typeIndex].partCount - 1;
    }

    /**
     * Round-robin search that starts just after counter, wraps to 0 past the last part, and checks
     * the current slot itself last. Example: partCount 3, counter 1 and frameList {0, 5, 4}: index
     * 2 is busy, 3 wraps to 0, and 0 is free, so 0 is returned. -1 comes back only when every slot
     * is still reloading.
     */
    private int findFreeSlotAfter(int param1, short param2)
    {
        int cnt = layers[unitIndex].counter + 1;
        while (true)
        {
            if (cnt > objects[typeIndex].partCount - 1)
            {
                cnt = 0;
            }
            if (cnt == layers[unitIndex].counter)
            {
                if (layers[unitIndex].frameList[cnt] <= 0)
                {
                    return cnt;
                }
                return -1;
            }
            if (layers[unitIndex].frameList[cnt] <= 0)
            {
                return cnt;
            }
            cnt++;
        }
    }

    /**
     * State 0. A unit whose layer direction is 1 picks a new idle or walk action whenever
     * canAdvance reports its budget spent. Then, if there is a target and the type has parts,
     * seeing the target in the type rectangle switches the unit to 5, exactly as in moveToward.
     */
    private void handleMove(byte currentType, short sourceIndex, byte rotation, short changeRate)
    {
        int newX = spriteManager.getX(currentType, sourceIndex) + objects[typeIndex].offsetX;
        int newY = spriteManager.getY(currentType, sourceIndex) + objects[typeIndex].offsetY;
        int width = objects[typeIndex].rectWidth;
        int height = objects[typeIndex].rectHeight;
        if (layers[unitIndex].direction != 0)
        {
            if (layers[unitIndex].direction == 1)
            {
                if (canAdvance(currentType, sourceIndex))
                {
                    chooseNextMove(currentType, sourceIndex);
                }
            }
        }
        // A changeRate of -1 means there is no target. Returning here skips the rectangle test,
        // which would otherwise ask the sprite manager about it.
        if (changeRate == -1)
        {
            return;
        }
        if (objects[typeIndex].partCount > 0 && MathUtil.inRect(spriteManager.getX(rotation, changeRate), spriteManager.getY(rotation, changeRate), newX, newY, width, height))
        {
            layers[unitIndex].stepCount = 0;
            layers[unitIndex].flags = 5;
            alignDirection(currentType, sourceIndex, rotation, changeRate);
            spriteManager.setPartType(currentType, sourceIndex, objects[typeIndex].strikePart);
        }
    }

    /**
     * Acts only while the idle or walk part is showing. The roll picks one of three outcomes: 0
     * stands idle; 1 turns to the opposite direction (0 and 1 swap, 2 and 3 swap) and stands idle;
     * 2 walks in a random direction. Each call that passes the part check sets a new step budget.
     */
    private void chooseNextMove(byte group, short type)
    {
        byte currentDir = spriteManager.getDirection(group, type);
        if (spriteManager.getPartIndex(group, type) == objects[typeIndex].idlePart || spriteManager.getPartIndex(group, type) == objects[typeIndex].walkPart)
        {
            int randomVal = 0;
            if (layers[unitIndex].direction == 0)
            {
                randomVal = MathUtil.randomInRange(0, 2);
            } else
            {
                randomVal = MathUtil.randomInRange(0, 3);
            }
            if (randomVal == 0)
            {
                spriteManager.setPartType(group, type, objects[typeIndex].idlePart);
            } else if (randomVal == 1)
            {
                if (currentDir == 1)
                {
                    spriteManager.setDirection(group, type, (byte) 0);
                } else if (currentDir == 0)
                {
                    spriteManager.setDirection(group, type, (byte) 1);
                } else if (currentDir == 3)
                {
                    spriteManager.setDirection(group, type, (byte) 2);
                } else if (currentDir == 2)
                {
                    spriteManager.setDirection(group, type, (byte) 3);
                }
                spriteManager.setPartType(group, type, objects[typeIndex].idlePart);
            } else if (randomVal == 2)
            {
                spriteManager.setDirection(group, type, (byte) MathUtil.randomInRange(0, 4));
                spriteManager.setPartType(group, type, objects[typeIndex].walkPart);
            }
            // The byte cast keeps only the low 8 bits before widening back to short, so a roll of
            // 200 would be stored as -56.
            layers[unitIndex].stepCount = (short) (byte) MathUtil.randomInRange(objects[typeIndex].cooldownMin, objects[typeIndex].cooldownMax);
        }
    }

    /**
     * Returns true only when stepCount is 0 or less; otherwise it spends one step and returns
     * false, turning the unit if needed. getWidth and getHeight serve as signed x and y steps
     * here: they are added to the position or bounds as a look-ahead, and their sign picks which
     * box edge is tested.
     */
    private boolean canAdvance(byte entityType, short screenX)
    {
        int directionZh = spriteManager.getDirection(entityType, screenX);
        int width = spriteManager.getWidth(entityType, screenX);
        int height = spriteManager.getHeight(entityType, screenX);
        int boundLeft = spriteManager.getBoundX(entityType, screenX);
        int boundRight = spriteManager.getBoundRight(entityType, screenX);
        int boundTop = spriteManager.getBoundY(entityType, screenX);
        int boundBottom = spriteManager.getBoundBottom(entityType, screenX);
        int check = 15;
        if (layers[unitIndex].stepCount <= 0)
        {
            return true;
        }
        // A walking unit whose next step meets the terrain flag for its heading is turned around.
        // The code pairs flag 8 with direction 3, 4 with 2, 1 with 1, and 2 with 0.
        if (spriteManager.getPartIndex(entityType, screenX) == objects[typeIndex].walkPart && (directionZh == 3 && terrain.hasFlagInRow(boundRight + width, boundTop, boundBottom, check, 8) || directionZh == 2 && terrain.hasFlagInRow(boundLeft + width, boundTop, boundBottom, check, 4) || directionZh == 1 && terrain.hasFlagInColumn(boundTop + height, boundLeft, boundRight, check, 1) || directionZh == 0 && terrain.hasFlagInColumn(boundBottom + height, boundLeft, boundRight, check, 2)))
        {
            if (directionZh == 1)
            {
                spriteManager.setDirection(entityType, screenX, (byte) 0);
            } else if (directionZh == 0)
            {
                spriteManager.setDirection(entityType, screenX, (byte) 1);
            } else if (directionZh == 3)
            {
                spriteManager.setDirection(entityType, screenX, (byte) 2);
            } else if (directionZh == 2)
            {
                spriteManager.setDirection(entityType, screenX, (byte) 3);
            }
        } else
        {
            // If the next position stays inside the layer box, the step is spent with no turn.
            // Otherwise the sign of the step turns the unit back: a positive x step past posX +
            // startIndex gives 2, a negative one before posX gives 3, a positive y step past posY
            // + speed gives 1, and a negative one before posY gives 0.
            if (MathUtil.inRange(spriteManager.getX(entityType, screenX) + width, layers[unitIndex].posX, layers[unitIndex].posX + layers[unitIndex].startIndex) && MathUtil.inRange(spriteManager.getY(entityType, screenX) + height, layers[unitIndex].posY, layers[unitIndex].posY + layers[unitIndex].speed))
            {
                layers[unitIndex].stepCount -= 1;
                return false;
            }
            if (width > 0 && spriteManager.getX(entityType, screenX) + width > layers[unitIndex].posX + layers[unitIndex].startIndex)
            {
                spriteManager.setDirection(entityType, screenX, (byte) 2);
            } else if (width < 0 && spriteManager.getX(entityType, screenX) + width < layers[unitIndex].posX)
            {
                spriteManager.setDirection(entityType, screenX, (byte) 3);
            } else if (height > 0 && spriteManager.getY(entityType, screenX) + height > layers[unitIndex].posY + layers[unitIndex].speed)
            {
                spriteManager.setDirection(entityType, screenX, (byte) 1);
            } else if (height < 0 && spriteManager.getY(entityType, screenX) + height < layers[unitIndex].posY)
            {
                spriteManager.setDirection(entityType, screenX, (byte) 0);
            }
        }
        layers[unitIndex].stepCount -= 1;
        return false;
    }

    /**
     * evaluateCollision calls this when the target is in the type rectangle. If the target lies in
     * any of the current slot's four rectangles, tried in the order 1, 0, 3, 2, the unit faces it
     * and 3 is returned, which becomes state 3 and beginReload. Otherwise the unit is steered
     * toward the target and 1 is returned, for applyResult.
     */
    private int resolveBlocked(byte type, short layerIndex, byte spriteIndex, short screenX)
    {
        if (MathUtil.inRect(spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), getTargetX(type, layerIndex, (byte) 1), getTargetY(type, layerIndex, (byte) 1), getMinSpacing(type, layerIndex, (byte) 1), getMaxSpacing(type, layerIndex, (byte) 1)))
        {
            alignDirection(type, layerIndex, spriteIndex, screenX);
            return 3;
        }
        if (MathUtil.inRect(spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), getTargetX(type, layerIndex, (byte) 0), getTargetY(type, layerIndex, (byte) 0), getMinSpacing(type, layerIndex, (byte) 0), getMaxSpacing(type, layerIndex, (byte) 0)))
        {
            alignDirection(type, layerIndex, spriteIndex, screenX);
            return 3;
        }
        if (MathUtil.inRect(spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), getTargetX(type, layerIndex, (byte) 3), getTargetY(type, layerIndex, (byte) 3), getMinSpacing(type, layerIndex, (byte) 3), getMaxSpacing(type, layerIndex, (byte) 3)))
        {
            alignDirection(type, layerIndex, spriteIndex, screenX);
            return 3;
        }
        if (MathUtil.inRect(spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), getTargetX(type, layerIndex, (byte) 2), getTargetY(type, layerIndex, (byte) 2), getMinSpacing(type, layerIndex, (byte) 2), getMaxSpacing(type, layerIndex, (byte) 2)))
        {
            alignDirection(type, layerIndex, spriteIndex, screenX);
            return 3;
        }
        // Steering moves along the axis with the smaller gap until that gap is under the target's
        // bound size, and then along the other axis. Ties go to the y comparison. Example: self at
        // (0, 0) and target at (20, 100) with bound width 30: the x gap of 20 is smaller and under
        // 30, so the unit moves on y, and since the target's y is greater the heading is 0.
        if (Math.abs(spriteManager.getX(type, layerIndex) - spriteManager.getX(spriteIndex, screenX)) < Math.abs(spriteManager.getY(type, layerIndex) - spriteManager.getY(spriteIndex, screenX)))
        {
            if (Math.abs(spriteManager.getX(type, layerIndex) - spriteManager.getX(spriteIndex, screenX)) < spriteManager.getBoundWidth(spriteIndex, screenX))
            {
                if (spriteManager.getY(spriteIndex, screenX) < spriteManager.getY(type, layerIndex))
                {

                    byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 1);
                    spriteManager.setDirection(type, layerIndex, dir);
                } else
                {

                    byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 0);
                    spriteManager.setDirection(type, layerIndex, dir);
                }
            } else if (spriteManager.getX(spriteIndex, screenX) < spriteManager.getX(type, layerIndex))
            {

                byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 2);
                spriteManager.setDirection(type, layerIndex, dir);
            } else
            {

                byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 3);
                spriteManager.setDirection(type, layerIndex, dir);
            }
        } else if (Math.abs(spriteManager.getY(type, layerIndex) - spriteManager.getY(spriteIndex, screenX)) < spriteManager.getBoundHeight(spriteIndex, screenX))
        {
            if (spriteManager.getX(spriteIndex, screenX) < spriteManager.getX(type, layerIndex))
            {

                byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 2);
                spriteManager.setDirection(type, layerIndex, dir);
            } else
            {

                byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 3);
                spriteManager.setDirection(type, layerIndex, dir);
            }
        } else if (spriteManager.getY(spriteIndex, screenX) < spriteManager.getY(type, layerIndex))
        {

            byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 1);
            spriteManager.setDirection(type, layerIndex, dir);
        } else
        {

            byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 0);
            spriteManager.setDirection(type, layerIndex, dir);
        }
        return 1;
    }

    /**
     * Used in place of resolveBlocked for sprites whose resource index is 1. Only two rectangles
     * are tried, for slots 0 and 1 placed in direction 0, whatever the facing. On a miss the unit
     * is steered exactly as in resolveBlocked. The get...For calls look up this same sprite, so
     * typeIndex and unitIndex keep their values.
     */
    private int resolveSideStep(byte type, short layerIndex, byte spriteIndex, short screenX)
    {
        if (MathUtil.inRect(spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), getOffsetFor(type, layerIndex, (byte) 0, (byte) 0), getYOffsetFor(type, layerIndex, (byte) 0, (byte) 0), getSpacingAFor(type, layerIndex, (byte) 0, (byte) 0), getSpacingBFor(type, layerIndex, (byte) 0, (byte) 0)))
        {
            // A hit sets counter from attributes 3 and 4. It picks slot 0 (or 1) when attribute 3
            // is above half of attribute 4, and slot 2 (or 3) otherwise. With attribute 4 at 100,
            // an attribute 3 of 60 takes the first choice and 50 takes the second.
            if (spriteManager.getAttribute(type, layerIndex, (byte) 3) > spriteManager.getAttribute(type, layerIndex, (byte) 4) >> 1)
            {
                layers[unitIndex].counter = 0;
            } else
            {
                layers[unitIndex].counter = 2;
            }
            alignDirection(type, layerIndex, spriteIndex, screenX);
            return 3;
        }
        if (MathUtil.inRect(spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), getOffsetFor(type, layerIndex, (byte) 0, (byte) 1), getYOffsetFor(type, layerIndex, (byte) 0, (byte) 1), getSpacingAFor(type, layerIndex, (byte) 0, (byte) 1), getSpacingBFor(type, layerIndex, (byte) 0, (byte) 1)))
        {
            if (spriteManager.getAttribute(type, layerIndex, (byte) 3) > spriteManager.getAttribute(type, layerIndex, (byte) 4) >> 1)
            {
                layers[unitIndex].counter = 1;
            } else
            {
                layers[unitIndex].counter = 3;
            }
            alignDirection(type, layerIndex, spriteIndex, screenX);
            return 3;
        }
        if (Math.abs(spriteManager.getX(type, layerIndex) - spriteManager.getX(spriteIndex, screenX)) < Math.abs(spriteManager.getY(type, layerIndex) - spriteManager.getY(spriteIndex, screenX)))
        {
            if (Math.abs(spriteManager.getX(type, layerIndex) - spriteManager.getX(spriteIndex, screenX)) < spriteManager.getBoundWidth(spriteIndex, screenX))
            {
                if (spriteManager.getY(spriteIndex, screenX) < spriteManager.getY(type, layerIndex))
                {

                    byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 1);
                    spriteManager.setDirection(type, layerIndex, dir);
                } else
                {

                    byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 0);
                    spriteManager.setDirection(type, layerIndex, dir);
                }
            } else if (spriteManager.getX(spriteIndex, screenX) < spriteManager.getX(type, layerIndex))
            {

                byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 2);
                spriteManager.setDirection(type, layerIndex, dir);
            } else
            {

                byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 3);
                spriteManager.setDirection(type, layerIndex, dir);
            }
        } else if (Math.abs(spriteManager.getY(type, layerIndex) - spriteManager.getY(spriteIndex, screenX)) < spriteManager.getBoundHeight(spriteIndex, screenX))
        {
            if (spriteManager.getX(spriteIndex, screenX) < spriteManager.getX(type, layerIndex))
            {

                byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 2);
                spriteManager.setDirection(type, layerIndex, dir);
            } else
            {

                byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 3);
                spriteManager.setDirection(type, layerIndex, dir);
            }
        } else if (spriteManager.getY(spriteIndex, screenX) < spriteManager.getY(type, layerIndex))
        {

            byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 1);
            spriteManager.setDirection(type, layerIndex, dir);
        } else
        {

            byte dir = resolveDirection(type, layerIndex, spriteManager.getX(spriteIndex, screenX), spriteManager.getY(spriteIndex, screenX), (byte) 0);
            spriteManager.setDirection(type, layerIndex, dir);
        }
        return 1;
    }

    /**
     * Keeps the requested direction unless the terrain flag for it lies 8 units past the matching
     * bound edge; then it turns sideways toward the point (screenY, originY). A blocked 3 or 2
     * becomes 1 when originY is below the sprite's y, else 0. A blocked 1 or 0 becomes 2 when
     * screenY is below the sprite's x, else 3. The sideways direction itself is not probed.
     */
    public byte resolveDirection(byte spriteIndex, short screenX, int screenY, int originY, byte targetWidth)
    {
        byte newDir = targetWidth;
        int boundLeft = spriteManager.getBoundX(spriteIndex, screenX);
        int boundRight = spriteManager.getBoundRight(spriteIndex, screenX);
        int boundTop = spriteManager.getBoundY(spriteIndex, screenX);
        int boundBottom = spriteManager.getBoundBottom(spriteIndex, screenX);
        int check = 15;
        if (newDir == 3)
        {
            if (terrain.hasFlagInRow(boundRight + 8, boundTop, boundBottom, check, 8))
            {
                if (originY < spriteManager.getY(spriteIndex, screenX))
                {

                    return 1;
                }
                return 0;
            }
        } else if (newDir == 2)
        {
            if (terrain.hasFlagInRow(boundLeft - 8, boundTop, boundBottom, check, 4))
            {
                if (originY < spriteManager.getY(spriteIndex, screenX))
                {

                    return 1;
                }
                return 0;
            }
        } else if (newDir == 1)
        {
            if (terrain.hasFlagInColumn(boundTop - 8, boundLeft, boundRight, check, 1))
            {
                if (screenY < spriteManager.getX(spriteIndex, screenX))
                {

                    return 2;
                }
                return 3;
            }
        } else if (newDir == 0)
        {
            if (terrain.hasFlagInColumn(boundBottom + 8, boundLeft, boundRight, check, 2))
            {
                if (screenY < spriteManager.getX(spriteIndex, screenX))
                {

                    return 2;
                }
                return 3;
            }
        }
        return newDir;
    }

    /*判断检测碰撞返回对应的状态码*/
    private int evaluateCollision(byte entityType, short screenX, byte spriteIndex, short animId)
    {
        // Every call spends one step of stepCount before testing. It returns 4 when the target is
        // outside the type rectangle. It returns 7 when the target is inside, the budget has just
        // reached exactly 0, and the sprites are within this sprite's bound width and height of
        // each other; a fresh budget is then rolled. Otherwise it returns the 3 or 1 from
        // resolveSideStep (resource index 1) or resolveBlocked.
        int pushX = spriteManager.getX(entityType, screenX) + objects[typeIndex].offsetX;
        int pushY = spriteManager.getY(entityType, screenX) + objects[typeIndex].offsetY;
        int width = objects[typeIndex].rectWidth;
        int height = objects[typeIndex].rectHeight;

        layers[unitIndex].stepCount -= 1;
        if (MathUtil.inRect(spriteManager.getX(spriteIndex, animId), spriteManager.getY(spriteIndex, animId), pushX, pushY, width, height))
        {
            if (layers[unitIndex].stepCount == 0 && Math.abs(spriteManager.getX(entityType, screenX) - spriteManager.getX(spriteIndex, animId)) < spriteManager.getBoundWidth(entityType, screenX) && Math.abs(spriteManager.getY(entityType, screenX) - spriteManager.getY(spriteIndex, animId)) < spriteManager.getBoundHeight(entityType, screenX))
            {
                layers[unitIndex].stepCount = (short) (byte) MathUtil.randomInRange(objects[typeIndex].cooldownMin, objects[typeIndex].cooldownMax);
                return 7;
            }
            if (spriteManager.getResourceIndex(entityType, screenX) == 1)
            {
                return resolveSideStep(entityType, screenX, spriteIndex, animId);
            }
            return resolveBlocked(entityType, screenX, spriteIndex, animId);
        }
        return 4;
    }

    /**
     * State 7 walks with the walk part and moves to 2 (applyFallback) once any of three tests
     * holds. The unit's x is outside the target's x plus or minus half its own bound width. Its y
     * is outside the target's y plus or minus half its bound height. Or the terrain flag lies
     * ahead in its facing. Example: target x 100 and bound width 40 give the range 80 to 120.
     */
    private void checkBlocked(byte currentType, short ammo, byte blockX, short blockY)
    {
        byte currentDir = spriteManager.getDirection(currentType, ammo);
        int boundLeft = spriteManager.getBoundX(currentType, ammo);
        int boundRight = spriteManager.getBoundRight(currentType, ammo);
        int boundTop = spriteManager.getBoundY(currentType, ammo);
        int boundBottom = spriteManager.getBoundBottom(currentType, ammo);
        int newLeft = spriteManager.getWidth(currentType, ammo);
        int newTop = spriteManager.getHeight(currentType, ammo);
        int checkLen = 15;
        spriteManager.setPartType(currentType, ammo, objects[typeIndex].walkPart);
        if (!MathUtil.inRange(spriteManager.getX(currentType, ammo), spriteManager.getX(blockX, blockY) - (spriteManager.getBoundWidth(currentType, ammo) >> 1), spriteManager.getX(blockX, blockY) + (spriteManager.getBoundWidth(currentType, ammo) >> 1)) || (currentDir == 3 && terrain.hasFlagInRow(boundRight + newLeft, boundTop, boundBottom, checkLen, 8)) || (currentDir == 2 && terrain.hasFlagInRow(boundLeft + newLeft, boundTop, boundBottom, checkLen, 4)) || !MathUtil.inRange(spriteManager.getY(currentType, ammo), spriteManager.getY(blockX, blockY) - (spriteManager.getBoundHeight(currentType, ammo) >> 1), spriteManager.getY(blockX, blockY) + (spriteManager.getBoundHeight(currentType, ammo) >> 1)) || (currentDir == 0 && terrain.hasFlagInColumn(boundBottom + newTop, boundLeft, boundRight, checkLen, 2)) || (currentDir == 1 && terrain.hasFlagInColumn(boundTop + newTop, boundLeft, boundRight, checkLen, 1)))
        {
            layers[unitIndex].flags = 2;
        }
    }

    /**
     * Like getTargetX, but for an explicit slot partIndex and with its own lookup. The lookup
     * overwrites the shared typeIndex and unitIndex, so calling it for another sprite changes what
     * every later helper reads.
     */
    public int getOffsetFor(byte targetType, short targetIndex, byte direction, byte partIndex)
    {
        short itemIndex = (short) spriteManager.getResourceIndex(targetType, targetIndex);
        typeIndex = objectIndexes[itemIndex];
        unitIndex = spriteManager.getTargetId(targetType, targetIndex);
        if (objects[typeIndex].partCount == 0)
        {
            return 0;
        } else if (direction == 1 || direction == 0)
        {
            return spriteManager.getX(targetType, targetIndex) + objects[typeIndex].slots[partIndex].offsetFar;
        } else if (direction == 3)
        {
            return spriteManager.getX(targetType, targetIndex) + objects[typeIndex].slots[partIndex].offsetNear;
        } else if (direction == 2)
        {
            return spriteManager.getX(targetType, targetIndex) - objects[typeIndex].slots[partIndex].offsetNear - objects[typeIndex].slots[partIndex].spacingB;
        }
        return 0;
    }

    /**
     * The y counterpart of getOffsetFor, with the same lookup side effect on typeIndex and
     * unitIndex.
     */
    public int getYOffsetFor(byte sourceType, short sourceIndex, byte direction, byte partIndex)
    {
        short itemId = (short) spriteManager.getResourceIndex(sourceType, sourceIndex);
        typeIndex = objectIndexes[itemId];
        unitIndex = spriteManager.getTargetId(sourceType, sourceIndex);
        if (objects[typeIndex].partCount == 0)
        {
            return 0;
        } else if (direction == 1)
        {
            return spriteManager.getY(sourceType, sourceIndex) - objects[typeIndex].slots[partIndex].offsetNear - objects[typeIndex].slots[partIndex].spacingB;
        } else if (direction == 0)
        {
            return spriteManager.getY(sourceType, sourceIndex) + objects[typeIndex].slots[partIndex].offsetNear;
        } else if (direction == 2 || direction == 3)
        {
            return spriteManager.getY(sourceType, sourceIndex) + objects[typeIndex].slots[partIndex].offsetFar;
        }
        return 0;
    }

    /**
     * Applies getMinSpacing's swap of width and height to an explicit slot, after its own lookup
     * of the shared indices.
     */
    public int getSpacingAFor(byte ownerType, short ownerIndex, byte partType, byte partIdx)
    {
        short targetIdx = (short) spriteManager.getResourceIndex(ownerType, ownerIndex);
        typeIndex = objectIndexes[targetIdx];
        unitIndex = spriteManager.getTargetId(ownerType, ownerIndex);
        if (objects[typeIndex].partCount == 0)
        {
            return 0;
        } else if (partType == 1 || partType == 0)
        {
            return objects[typeIndex].slots[partIdx].spacingA;
        } else if (partType == 2 || partType == 3)
        {
            return objects[typeIndex].slots[partIdx].spacingB;
        }
        return 0;
    }

    /**
     * Applies getMaxSpacing's swap to an explicit slot; here spacingB is the size for vertical
     * directions and spacingA for horizontal ones.
     */
    public int getSpacingBFor(byte type, short screenItemIndex, byte screenWidth, byte active)
    {
        short spriteID = (short) spriteManager.getResourceIndex(type, screenItemIndex);
        typeIndex = objectIndexes[spriteID];
        unitIndex = spriteManager.getTargetId(type, screenItemIndex);
        if (objects[typeIndex].partCount == 0)
        {
            return 0;
        } else if (screenWidth == 1 || screenWidth == 0)
        {
            return objects[typeIndex].slots[active].spacingB;
        } else if (screenWidth == 2 || screenWidth == 3)
        {
            return objects[typeIndex].slots[active].spacingA;
        }
        return 0;
    }
}
