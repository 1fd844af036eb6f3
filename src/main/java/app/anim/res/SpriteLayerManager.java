/*
 * Keeps fixed-capacity pools of animated sprites in several layers, storing every field of a
 * sprite in parallel arrays indexed by layer and slot, while a PooledIndexList per layer tracks
 * which slots are live. initLayers sizes the pools from a stream, loadLayers fills them, and
 * addSprite and loadSprites claim single slots. Update and draw passes such as updateLayer and
 * drawLayer count down frame timers, step motion, spawn child sprites from frame data and release
 * slots whose state has fallen to 0. Geometry queries combine a sprite's position with box and
 * bound data taken from the scene's actor set and model sheets, mirroring x when the flip byte is
 * set. Visible sprites are fed into a Y-ordered draw list that drawSortedList paints and then
 * empties, and an AnimListener gets enter, exit, transition, paint and permission callbacks along
 * the way.
 */
package app.anim.res;

import app.motion.MotionCurve;
import app.font.CanvasPainter;
import app.font.Log;
import app.font.ResourceReader;
import app.collections.PooledIndexList;

public class SpriteLayerManager {
    public static final byte LAYER_BACKGROUND = 0;
    public static final byte LAYER_ACTOR = 1;
    public static final byte LAYER_EFFECT = 2;
    public static final byte LAYER_UI = 3;
    public static final byte LAYER_OVERLAY = 4;
    /**
     * Slot states kept in flags byte 0. A value of 0 marks a slot for release on the next update
     * or draw pass, and initSprite starts every sprite at 1. updateSpriteFrame treats 1 and 2 as
     * active, while drawing and sorting accept 1 and 4. The same constants also serve as plain
     * numbers elsewhere, for example as the forceReset argument of applyPart.
     */
    public static final byte MODE_IDLE = 0;
    public static final byte MODE_MOVE = 1;
    public static final byte MODE_WAIT = 2;
    public static final byte MODE_DONE = 3;
    /**
     * DIR_FORWARD doubles as the unflipped value of flags byte 2 in applyPart. Direction bytes
     * themselves go beyond these two values: 2 selects mirroring and 3 clears it.
     */
    public static final byte DIR_FORWARD = 0;
    public static final byte DIR_BACKWARD = 1;

    /**
     * Read from the stream in initLayers and set to 0 by releaseLayers, which turns every
     * per-layer loop in this class into a no-op until the next init.
     */
    private byte layerCount;
    /**
     * One pooled list per layer. Walking from getHead with getNext until getTail yields the live
     * slot indices that address all the parallel arrays below. The tail value marks the end and is
     * never processed as a sprite, and takeFromEnd returns it when the pool is full.
     */
    private PooledIndexList[] layers;
    /**
     * Per-slot resource index. getSpriteInfo maps it through the actor set to the FrameAnimation
     * that every animation and geometry lookup depends on, so it must hold a valid value before
     * applyPart runs for that slot.
     */
    private short[][] resourceIndices;
    /**
     * Per-slot id given by the caller or the data. findSprite matches it linearly and returns the
     * first hit in list order, because nothing here enforces uniqueness.
     */
    private short[][] uids;
    /**
     * Ten bytes per slot. [0] state; [1] direction; [2] flip, where non-zero mirrors x; [3]
     * updates left on the current frame; [4] section; [5] frame within the section; [6] part; [7]
     * part to switch to when the section ends, or -1 to remove the sprite; [8] visibility, where 1
     * means on screen; [9] value from setActive, and anything but 1 lets updateSpriteFrame refresh
     * the stored size.
     */
    private byte[][][] flags;
    /**
     * MotionCurve state per slot, created by MotionCurve.createState. In this class [0] and [1]
     * are x and y, and [8] and [9] hold the width and height written by updateSpriteFrame. That
     * size refresh only runs while [2] is 0.
     */
    private short[][][] positions;
    /**
     * Holds currentStage shorts per slot, sized when initLayers runs. loadSprites and loadLayers
     * fill exactly currentStage values, so they assume the same value that was used at init.
     */
    private short[][][] attributes;
    /**
     * initSprite resets target, parent and group ids to -1, and hasTarget treats any negative
     * target as none.
     */
    private short[][] targetIds;
    private short[][] parentIds;
    private short[][] groupIds;
    /**
     * Shared counter bumped once per sprite visited in the update and draw walks. Being a short,
     * it wraps past 32767.
     */
    public static short updateTicks;
    private GameScene context;
    /**
     * Called without null checks by addSprite, loadSprites, loadLayers, the update passes and
     * drawSprite, so it must be set before any of them run.
     */
    private AnimListener listener;

    public final byte defaultType;
    private byte[] layerTypes;
    private short[] spriteIndices;
    /**
     * Holds the sprites queued for drawSortedList, ordered by Y. Its node indices address
     * layerTypes and spriteIndices, which store the layer and slot of each entry.
     */
    private PooledIndexList drawList;
    /**
     * Set to true by allocateList. It chooses the comparison that ends the insertion scan in
     * addToSortedList.
     */
    private boolean descending;
    /**
     * Y value and node of a cached pivot, so that inserts with a larger key can start scanning at
     * the pivot instead of at the head. sortBalance counts inserts that scanned from the head (-1)
     * or from the pivot (+1).
     */
    private short pivotValue;
    private short pivotNode;
    private byte sortBalance;
    /**
     * Number of entries in the draw list during the last successful drawSortedList.
     */
    public static short drawCount;

    /**
     * Only stores the scene. The slot arrays and the draw list stay null until initLayers and
     * allocateList run, so every accessor fails before that.
     */
    public SpriteLayerManager(GameScene scene) {
        defaultType = 4;
        context = scene;
    }

    public final short getTargetId(byte layerIndex, short spriteIndex) {
        return targetIds[layerIndex][spriteIndex];
    }

    public final short getParentId(byte layerIndex, short spriteIndex) {
        return parentIds[layerIndex][spriteIndex];
    }

    public final void setTargetId(byte layerIndex, short spriteIndex, short value) {
        targetIds[layerIndex][spriteIndex] = value;
    }

    public final void setParentId(byte layerIndex, short spriteIndex, short value) {
        parentIds[layerIndex][spriteIndex] = value;
    }

    public final short getAttribute(byte layerIndex, short spriteIndex, byte attrIndex) {
        return attributes[layerIndex][spriteIndex][attrIndex];
    }

    public final void setAttribute(byte layerIndex, short spriteIndex, byte attrIndex, short value) {
        attributes[layerIndex][spriteIndex][attrIndex] = value;
    }

    /**
     * Reads the flag that computeVisibility last wrote during updateSpriteFrame or
     * drawLayerAnimated. Between passes it keeps that result even if the sprite has moved.
     */
    public final boolean isVisible(byte layerIndex, short spriteIndex) {
        return flags[layerIndex][spriteIndex][8] == 1;
    }

    public final short getGroupId(byte layerIndex, short spriteIndex) {
        return groupIds[layerIndex][spriteIndex];
    }

    public void setListener(AnimListener listener) {
        this.listener = listener;
    }

    public final byte getLayerCount() {
        return this.layerCount;
    }

    /**
     * Returns the pool capacity, not the number of live sprites. getLastSprite returns the list
     * count.
     */
    public final int getSpriteCount(byte layerIndex) {
        return layers[layerIndex].getCapacity();
    }

    /**
     * Width and height are written by updateSpriteFrame from the current frame's bone header. The
     * width is negated for direction 2, so it can be negative.
     */
    public final int getWidth(byte layerIndex, short spriteIndex) {
        return positions[layerIndex][spriteIndex][8];
    }

    public final int getHeight(byte layerIndex, short spriteIndex) {
        return positions[layerIndex][spriteIndex][9];
    }

    public final int getResourceIndex(byte layerIndex, short spriteIndex) {
        return resourceIndices[layerIndex][spriteIndex];
    }

    public final byte getPartIndex(byte layerIndex, short spriteIndex) {
        return flags[layerIndex][spriteIndex][6];
    }

    public final byte getDirection(byte layerIndex, short spriteIndex) {
        return flags[layerIndex][spriteIndex][1];
    }

    public final int getX(byte layerIndex, short spriteIndex) {
        return positions[layerIndex][spriteIndex][0];
    }

    public final int getY(byte layerIndex, short spriteIndex) {
        return positions[layerIndex][spriteIndex][1];
    }

    public final int getFrameIndex(byte layerIndex, short spriteIndex) {
        return flags[layerIndex][spriteIndex][5];
    }

    public final int getUid(byte layerIndex, short spriteIndex) {
        return uids[layerIndex][spriteIndex];
    }

    /**
     * Only marks the slot as state 0. The slot is unlinked later, by the next updateLayer,
     * drawLayer or drawLayerAnimated pass that reaches it.
     */
    public final void removeEntity(byte layerIndex, short spriteIndex) {
        flags[layerIndex][spriteIndex][0] = MODE_IDLE;
    }

    /**
     * Changes the state only for slots that are not already 0, so a sprite marked for release
     * cannot be revived and the call returns false.
     */
    public boolean setState(byte layerIndex, short spriteIndex, byte state) {
        if (flags[layerIndex][spriteIndex][0] != 0) {
            flags[layerIndex][spriteIndex][0] = state;
            return true;
        } else {
            return false;
        }
    }

    public final byte getState(byte layerIndex, short spriteIndex) {
        return flags[layerIndex][spriteIndex][0];
    }

    public boolean hasTarget(byte layerIndex, short spriteIndex) {
        return targetIds[layerIndex][spriteIndex] >= 0;
    }

    /**
     * These four methods let callers walk a layer: start at getFirstSprite, call getNextSprite
     * until the index equals getEndSprite, and never process the end index itself.
     */
    public short getFirstSprite(byte layerIndex) {
        return this.layers[layerIndex].getHead();
    }

    public short getEndSprite(byte layerIndex) {
        return this.layers[layerIndex].getTail();
    }

    public short getNextSprite(byte layerIndex, short spriteIndex) {
        return this.layers[layerIndex].getNext(spriteIndex);
    }

    /**
     * Returns the number of entries in the layer's list, not a slot index.
     */
    public short getLastSprite(byte layerIndex) {
        return this.layers[layerIndex].getCount();
    }

    public short getPartSlot(byte layerIndex, short spriteIndex) {
        return getSpriteInfo(layerIndex, spriteIndex).extraValue;
    }

    /**
     * Linear walk over the live sprites of one layer that returns the first slot whose uid
     * matches.
     */
    public short findSprite(byte layerIndex, int uid) {
        short spriteIndex = 0;
        try {
            spriteIndex = this.layers[layerIndex].getHead();
            while (spriteIndex != this.layers[layerIndex].getTail()) {
                if (this.uids[layerIndex][spriteIndex] == uid) {
                    return spriteIndex;
                }
                spriteIndex = this.layers[layerIndex].getNext(spriteIndex);
            }
            // The value -1 means no match. The same value is returned after an exception, which is
            // logged together with the layer and the slot reached.
            return MODE_IDLE - 1;
        } catch (Exception e) {
            Log.log(new StringBuffer("se_GetIndexByUid").append(layerIndex).append(",").append(spriteIndex).toString());
        }
        return MODE_IDLE - 1;
    }

    /**
     * Resolves a slot's resource index through actorSet.indexMap to an entry in actorSet.objects.
     * Every animation and geometry query below goes through this lookup.
     */
    private FrameAnimation getSpriteInfo(byte layerIndex, short spriteIndex) {
        short resIdx = this.resourceIndices[layerIndex][spriteIndex];
        short configIdx = this.context.actorSet.indexMap[resIdx];
        return this.context.actorSet.objects[configIdx];
    }

    /**
     * The FrameAnimation's nameId selects the model sheet in stringTable.models. That sheet holds
     * the per-section, per-frame headers, boxes and render data.
     */
    private ModelData getSheetData(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        return this.context.stringTable.models[info.nameId];
    }

    /**
     * Looks up the entry for the sprite's current section (flags byte 4) and frame (byte 5), with
     * frameIndex passed through.
     */
    private AnimEntry getFrameData(byte layerIndex, short spriteIndex, int frameIndex) {
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        return sheet.getTexture(this.flags[layerIndex][spriteIndex][4], this.flags[layerIndex][spriteIndex][5], frameIndex);
    }

    /**
     * Looks up the current part (flags byte 6) in the FrameAnimation's frameIndices.
     */
    public int getFrameOffset(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        return info.frameIndices[this.flags[layerIndex][spriteIndex][6]];
    }

    /**
     * Gives the world x of the left edge of a part box. Example: with sprite x 100, box x 10 and
     * width 20, the result is 110 when unflipped and 100 - 20 - 10 = 70 when flipped. The flipped
     * box therefore spans 70 to 90, the mirror of 110 to 130 about x 100.
     */
    public short getBoxX(byte layerIndex, short spriteIndex, byte partIndex) {
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        byte section = this.flags[layerIndex][spriteIndex][4];
        byte frame = this.flags[layerIndex][spriteIndex][5];
        // bone header byte 4 is the number of boxes in the current frame. A part index at or
        // beyond it yields 0 instead of reading data that belongs to another frame.
        if (partIndex >= sheet.boneHeaders[section][frame][4]) {
            return 0;
        }
        // Each box takes four consecutive shorts in lookupTable (x, y, width, height), so the box
        // id from extras is multiplied by 4 to reach the first of them.
        int dataOffset = sheet.extras[section][frame][partIndex] << 2;
        if (this.flags[layerIndex][spriteIndex][2] == 0) {
            return (short) (this.positions[layerIndex][spriteIndex][0] + sheet.lookupTable[dataOffset]);
        }
        return (short) (this.positions[layerIndex][spriteIndex][0] - sheet.lookupTable[dataOffset + 2] - sheet.lookupTable[dataOffset]);
    }

    public short getBoxY(byte layerIndex, short spriteIndex, byte partIndex) {
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        byte section = this.flags[layerIndex][spriteIndex][4];
        byte frame = this.flags[layerIndex][spriteIndex][5];
        if (partIndex >= sheet.boneHeaders[section][frame][4]) {
            return 0;
        }
        // Y is never mirrored, so only the flip-independent offset 1 of the four-short record is
        // added.
        int dataOffset = (sheet.extras[section][frame][partIndex] << 2) + 1;
        return (short) (this.positions[layerIndex][spriteIndex][1] + sheet.lookupTable[dataOffset]);
    }

    public short getBoxWidth(byte layerIndex, short spriteIndex, byte partIndex) {
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        byte section = this.flags[layerIndex][spriteIndex][4];
        byte frame = this.flags[layerIndex][spriteIndex][5];
        if (partIndex >= sheet.boneHeaders[section][frame][4]) {
            return 0;
        }
        int dataOffset = (sheet.extras[section][frame][partIndex] << 2) + 2;
        return sheet.lookupTable[dataOffset];
    }

    public short getBoxHeight(byte layerIndex, short spriteIndex, byte partIndex) {
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        byte section = this.flags[layerIndex][spriteIndex][4];
        byte frame = this.flags[layerIndex][spriteIndex][5];
        if (partIndex >= sheet.boneHeaders[section][frame][4]) {
            return 0;
        }
        int dataOffset = (sheet.extras[section][frame][partIndex] << 2) + 3;
        return sheet.lookupTable[dataOffset];
    }

    /**
     * Gives the right edge of the same box. With the numbers from getBoxX it returns 130 unflipped
     * and 90 flipped, so getPartRight minus getBoxX equals the box width either way.
     */
    public short getPartRight(byte layerIndex, short spriteIndex, byte partIndex) {
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        byte section = this.flags[layerIndex][spriteIndex][4];
        byte frame = this.flags[layerIndex][spriteIndex][5];
        if (partIndex >= sheet.boneHeaders[section][frame][4]) {
            return 0;
        }
        int dataOffset = sheet.extras[section][frame][partIndex] << 2;
        if (this.flags[layerIndex][spriteIndex][2] == 0) {
            return (short) (((this.positions[layerIndex][spriteIndex][0] + sheet.lookupTable[dataOffset]) + sheet.lookupTable[dataOffset + 2]));
        }
        return (short) (this.positions[layerIndex][spriteIndex][0] - sheet.lookupTable[dataOffset]);
    }

    /**
     * Gives the bottom edge, computed as sprite y plus box y plus box height, without any flip
     * case.
     */
    public short getPartBottom(byte layerIndex, short spriteIndex, byte partIndex) {
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        byte section = this.flags[layerIndex][spriteIndex][4];
        byte frame = this.flags[layerIndex][spriteIndex][5];
        if (partIndex >= sheet.boneHeaders[section][frame][4]) {
            return 0;
        }
        int dataOffset = sheet.extras[section][frame][partIndex] << 2;
        return (short) (((this.positions[layerIndex][spriteIndex][1] + sheet.lookupTable[dataOffset + 1]) + sheet.lookupTable[dataOffset + 3]));
    }

    /**
     * Uses the single rectangle stored in frameOffsets[0..3] (x, y, width, height) of the
     * FrameAnimation, not a per-frame box. It is mirrored like getBoxX when the flip byte is
     * non-zero.
     */
    public int getBoundX(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        if (this.flags[layerIndex][spriteIndex][2] == 0) {
            return this.positions[layerIndex][spriteIndex][0] + info.frameOffsets[0];
        }
        return (this.positions[layerIndex][spriteIndex][0] - info.frameOffsets[0]) - info.frameOffsets[2];
    }

    public int getBoundY(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        return this.positions[layerIndex][spriteIndex][1] + info.frameOffsets[1];
    }

    public int getBoundWidth(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        return info.frameOffsets[2];
    }

    public int getBoundHeight(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        return info.frameOffsets[3];
    }

    /**
     * Gives the right edge of the same rectangle. For a flipped sprite it is the x position minus
     * the stored x offset, so getBoundRight minus getBoundX is the width in both cases.
     */
    public int getBoundRight(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        if (this.flags[layerIndex][spriteIndex][2] == 0) {
            return (this.positions[layerIndex][spriteIndex][0] + info.frameOffsets[0]) + info.frameOffsets[2];
        }
        return this.positions[layerIndex][spriteIndex][0] - info.frameOffsets[0];
    }

    public int getBoundBottom(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        return (this.positions[layerIndex][spriteIndex][1] + info.frameOffsets[1]) + info.frameOffsets[3];
    }

    /**
     * Writes straight into the motion state. Nothing is recomputed until the next pass reads the
     * new position.
     */
    public void setPosition(byte layerIndex, short spriteIndex, short x, short y) {
        MotionCurve.setPosition(this.positions[layerIndex][spriteIndex], x, y);
    }

    /**
     * Switches to the follow-up part stored in the fourth byte of the current part's four-byte
     * frameData record. It goes through setPartType, so the new part restarts at frame 0.
     */
    public void applyPartOffset(byte layerIndex, short spriteIndex) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        int entryOffset = (this.flags[layerIndex][spriteIndex][6] << 2) + 3;
        setPartType(layerIndex, spriteIndex, info.frameData[entryOffset]);
    }

    /**
     * Runs when the last frame of a section has finished. Byte 7 either ends the sprite or names
     * the next part, keeping the current direction.
     */
    public final void expireSprite(byte layerIndex, short spriteIndex) {
        // A byte 7 of -1 marks the sprite for release, and a message is printed to standard
        // output.
        if (this.flags[layerIndex][spriteIndex][7] == -1) {
            System.out.println("自动消失");
            removeEntity(layerIndex, spriteIndex);
        } else {
            // MODE_WAIT skips applyPart's early return, so a part whose byte 7 names itself
            // restarts from frame 0 and loops instead of freezing on its last frame.
            applyPart(layerIndex, spriteIndex, this.flags[layerIndex][spriteIndex][7], this.flags[layerIndex][spriteIndex][1], MODE_WAIT);
        }
    }

    /**
     * Overrides the value that applyPart loaded from frameData. Any later change of part or
     * direction that reaches applyPart's main path reloads it.
     */
    public void setLifeTime(byte layerIndex, short spriteIndex, byte lifeTime) {
        this.flags[layerIndex][spriteIndex][7] = lifeTime;
    }

    /**
     * Keeps the direction and forces a restart at frame 0 of the new part's section, even when the
     * section does not change.
     */
    public void setPartType(byte layerIndex, short spriteIndex, byte partType) {
        applyPart(layerIndex, spriteIndex, partType, this.flags[layerIndex][spriteIndex][1], MODE_MOVE);
    }

    /**
     * Keeps the part. MODE_IDLE restarts the frame only if the new direction maps to a different
     * section, so turning within one section keeps the current frame and timer.
     */
    public void setDirection(byte layerIndex, short spriteIndex, byte direction) {
        applyPart(layerIndex, spriteIndex, this.flags[layerIndex][spriteIndex][6], direction, MODE_IDLE);
    }

    public void setAction(byte layerIndex, short spriteIndex, byte partType, byte direction) {
        applyPart(layerIndex, spriteIndex, partType, direction, MODE_IDLE);
    }

    /**
     * Velocity goes into the same motion state that resetPosition steps once per update pass.
     */
    public final void setVelocity(byte layerIndex, short spriteIndex, byte x, byte y) {
        MotionCurve.setVelocity(this.positions[layerIndex][spriteIndex], x, y);
    }

    /**
     * Returns the slot's live motion array, not a copy, so any write by the caller changes the
     * sprite directly.
     */
    public short[] getHandle(byte layerIndex, short spriteIndex) {
        return this.positions[layerIndex][spriteIndex];
    }

    /**
     * Frame-entry counterparts of the box queries: the x offset is added, or mirrored as offset
     * plus width when the flip byte is set. Width and height come from the third and fourth values
     * of the entry.
     */
    public int getFrameX(byte layerIndex, short spriteIndex, int frameIndex) {
        AnimEntry entry = getFrameData(layerIndex, spriteIndex, frameIndex);
        if (this.flags[layerIndex][spriteIndex][2] == 0) {
            return this.positions[layerIndex][spriteIndex][0] + entry.getFrameValue1(frameIndex);
        }
        return (this.positions[layerIndex][spriteIndex][0] - entry.getFrameValue1(frameIndex)) - entry.getFrameValue3(frameIndex);
    }

    public int getFrameY(byte layerIndex, short spriteIndex, int frameIndex) {
        AnimEntry entry = getFrameData(layerIndex, spriteIndex, frameIndex);
        return this.positions[layerIndex][spriteIndex][1] + entry.getFrameValue2(frameIndex);
    }

    public int getFrameWidth(byte layerIndex, short spriteIndex, int frameIndex) {
        AnimEntry entry = getFrameData(layerIndex, spriteIndex, frameIndex);
        return entry.getFrameValue3(frameIndex);
    }

    public int getFrameHeight(byte layerIndex, short spriteIndex, int frameIndex) {
        AnimEntry entry = getFrameData(layerIndex, spriteIndex, frameIndex);
        return entry.getFrameValue4(frameIndex);
    }

    /**
     * Sets the scene transform to the current frame's texture rectangle and flip, then returns 1
     * if that rectangle, placed at the sprite's position, intersects the viewport, or 0 otherwise.
     */
    private byte computeVisibility(byte layerIndex, short spriteIndex) {
        byte section = this.flags[layerIndex][spriteIndex][4];
        byte frame = this.flags[layerIndex][spriteIndex][5];
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        short texX = sheet.sectionParams[section][frame][0];
        short texY = sheet.sectionParams[section][frame][1];
        short texW = sheet.sectionParams[section][frame][2];
        short texH = sheet.sectionParams[section][frame][3];
        this.context.setTransform(texX, texY, texW, texH, this.flags[layerIndex][spriteIndex][2]);
        // The world position is shifted by GameScene.offsetX/offsetY before conversion to viewport
        // space. drawSprite converts the unshifted position.
        int scrX = this.context.viewport.worldToLocalX(this.positions[layerIndex][spriteIndex][0] + GameScene.offsetX);
        int scrY = this.context.viewport.worldToLocalY(this.positions[layerIndex][spriteIndex][1] + GameScene.offsetY);
        return (byte) (this.context.viewport.isRectVisible(scrX, scrY, texW, texH) ? 1 : 0);
    }

    /**
     * Runs drawLayer with a null painter, so sprites advance, move and get released but nothing is
     * drawn.
     */
    public void refreshLayer(byte layerIndex) {
        drawLayer(null, layerIndex, 0, 0);
    }

    /**
     * Per-tick pass for one layer. Each live sprite advances its frame timer (which may spawn
     * children or expire it) and steps its motion. It is then released when its state is 0, or
     * queued into the draw list when its state is 1 or 4 and it is on screen. An exception ends
     * the walk for the rest of the layer and is only logged.
     */
    public void updateLayer(byte layerIndex) {
        short spriteIndex = 0;
        try {
            spriteIndex = this.layers[layerIndex].getHead();
            while (spriteIndex != this.layers[layerIndex].getTail()) {
                updateTicks = (short) (updateTicks + 1);
                updateSpriteFrame(layerIndex, spriteIndex);
                resetPosition(layerIndex, spriteIndex);
                if (this.flags[layerIndex][spriteIndex][0] == 0) {
                    // onExit runs while the slot is still linked. The walk then continues with
                    // getNext from the index that release returns.
                    this.listener.onExit(layerIndex, spriteIndex);
                    spriteIndex = this.layers[layerIndex].release(spriteIndex);
                } else if ((this.flags[layerIndex][spriteIndex][0] == 1 || this.flags[layerIndex][spriteIndex][0] == 4) && this.flags[layerIndex][spriteIndex][8] == 1) {
                    addToSortedList(layerIndex, spriteIndex);
                }
                spriteIndex = this.layers[layerIndex].getNext(spriteIndex);
            }
        } catch (Exception e) {
            Log.log(new StringBuffer("se_UpdateSectionLayer").append(layerIndex).append(",").append(spriteIndex).toString());
        }
    }

    /**
     * Only queues the sprites that are already on screen into the draw list. Frames, motion and
     * visibility flags are left as the last pass set them.
     */
    public void updateActiveSprites(byte layerIndex) {
        short spriteIndex = 0;
        try {
            spriteIndex = this.layers[layerIndex].getHead();
            while (spriteIndex != this.layers[layerIndex].getTail()) {
                updateTicks = (short) (updateTicks + 1);
                if ((this.flags[layerIndex][spriteIndex][0] == 1 || this.flags[layerIndex][spriteIndex][0] == 4) && this.flags[layerIndex][spriteIndex][8] == 1) {
                    addToSortedList(layerIndex, spriteIndex);
                }
                spriteIndex = this.layers[layerIndex].getNext(spriteIndex);
            }
        } catch (Exception e) {
            Log.log(new StringBuffer("se_updateDrawLayer").append(layerIndex).append(",").append(spriteIndex).toString());
        }
    }

    /**
     * Advances and draws in one walk, but only for sprites that are on screen. Off-screen sprites
     * keep their frame timers, motion is not stepped, canEnter and canLeave are not consulted, and
     * sprites left in state 0 are released only when visible. There is no exception handler here,
     * so failures propagate to the caller.
     */
    public void drawLayerAnimated(CanvasPainter painter, byte layerIndex, int offsetX, int offsetY) {
        short spriteIndex = this.layers[layerIndex].getHead();
        boolean isHead = false;
        while (spriteIndex != this.layers[layerIndex].getTail()) {
            updateTicks = (short) (updateTicks + 1);
            // Visibility is recomputed before anything else, so only sprites that pass this test
            // get their countdown, child spawns and frame changes.
            this.flags[layerIndex][spriteIndex][8] = computeVisibility(layerIndex, spriteIndex);
            if (this.flags[layerIndex][spriteIndex][8] == 1) {
                if (this.flags[layerIndex][spriteIndex][3] > 0) {
                    byte[] spriteFlags = this.flags[layerIndex][spriteIndex];
                    spriteFlags[3] = (byte) (spriteFlags[3] - 1);
                } else {
                    ModelData dataSheet = getSheetData(layerIndex, spriteIndex);
                    // Bone header byte 5 is the number of child records in this frame's frameData.
                    // They are spawned at the parent's current position when the frame's timer
                    // runs out.
                    if (dataSheet.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][5] > 0) {
                        loadSprites(layerIndex, spriteIndex, dataSheet.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][5], dataSheet.frameData[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]], this.positions[layerIndex][spriteIndex][0], this.positions[layerIndex][spriteIndex][1]);
                    }
                    // Advances to the next frame and loads its duration. On the last frame the
                    // sprite expires at once, without asking the listener.
                    if (this.flags[layerIndex][spriteIndex][5] < dataSheet.sectionItemCounts[this.flags[layerIndex][spriteIndex][4]] - 1) {
                        byte[] spriteFlags = this.flags[layerIndex][spriteIndex];
                        spriteFlags[5] = (byte) (spriteFlags[5] + 1);
                        this.flags[layerIndex][spriteIndex][3] = dataSheet.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][3];
                    } else {
                        expireSprite(layerIndex, spriteIndex);
                    }
                }
            }
            if (isVisible(layerIndex, spriteIndex)) {
                if (this.flags[layerIndex][spriteIndex][0] == 0) {
                    // If release hands back the tail, the walk has nothing left and returns.
                    // Otherwise it continues from that index.
                    spriteIndex = this.layers[layerIndex].release(spriteIndex);
                    if (spriteIndex == this.layers[layerIndex].getTail()) {
                        return;
                    }
                } else {
                    drawSprite(painter, layerIndex, spriteIndex, offsetX, offsetY);
                }
                isHead = true;
            } else if (isHead) {
                // the run of visible sprites has ended
                return;
            }
            spriteIndex = this.layers[layerIndex].getNext(spriteIndex);
        }
    }

    /**
     * Advances every sprite (frame timer and motion), releases those left in state 0, and draws
     * the rest in list order when painter is non-null. Released slots get no onExit call here,
     * unlike in updateLayer.
     */
    public void drawLayer(CanvasPainter painter, byte layerIndex, int offsetX, int offsetY) {
        short spriteIndex = 0;
        try {
            spriteIndex = this.layers[layerIndex].getHead();
            while (true) {
                if (spriteIndex == this.layers[layerIndex].getTail()) {
                    return;
                }
                updateTicks = (short) (updateTicks + 1);
                updateSpriteFrame(layerIndex, spriteIndex);
                resetPosition(layerIndex, spriteIndex);
                if (this.flags[layerIndex][spriteIndex][0] == 0) {
                    spriteIndex = this.layers[layerIndex].release(spriteIndex);
                    if (spriteIndex == this.layers[layerIndex].getTail()) {
                        return;
                    }
                } else if (painter != null) {
                    drawSprite(painter, layerIndex, spriteIndex, offsetX, offsetY);
                }
                spriteIndex = this.layers[layerIndex].getNext(spriteIndex);
            }
        } catch (Exception e) {
            Log.log(new StringBuffer("se_updateDrawLayer").append(layerIndex).append(",").append(spriteIndex).toString());
        }
    }

    /**
     * Draws every sprite in list order without advancing or releasing any. drawSprite still skips
     * states other than 1 and 4 and sprites whose visibility flag is 0.
     */
    public void drawAllSprites(CanvasPainter painter, byte layerIndex, int offsetX, int offsetY) {
        try {
            short spriteIndex = this.layers[layerIndex].getHead();
            while (spriteIndex != this.layers[layerIndex].getTail()) {
                drawSprite(painter, layerIndex, spriteIndex, offsetX, offsetY);
                spriteIndex = this.layers[layerIndex].getNext(spriteIndex);
            }
        } catch (Exception e) {
            Log.log("sprite layer darw");
        }
    }

    /**
     * Claims a free slot and sets it up as a new sprite. It returns the slot index, or -1 when the
     * layer's pool is full, in which case no listener call is made.
     */
    public short addSprite(byte layerIndex, short resourceIdx, byte partIndex, byte direction, short x, short y, short uid) {
        short slotIdx = this.layers[layerIndex].takeFromEnd(MODE_MOVE);
        if (slotIdx == this.layers[layerIndex].getTail()) {
            return MODE_IDLE - 1;
        }
        // onEnter fires only after initSprite, so the listener sees a fully set up slot, including
        // its part, section and frame timer.
        initSprite(layerIndex, slotIdx, resourceIdx, partIndex, direction, x, y, uid);
        this.listener.onEnter(layerIndex, slotIdx);
        return slotIdx;
    }

    /**
     * Sets up a reused or fresh slot. It writes the resource index first because applyPart
     * resolves the sprite's animation data through it.
     */
    private void initSprite(byte layerIndex, short slotIdx, short resourceIdx, byte partIndex, byte direction, short x, short y, short uid) {
        this.resourceIndices[layerIndex][slotIdx] = resourceIdx;
        this.uids[layerIndex][slotIdx] = uid;
        MotionCurve.setPosition(this.positions[layerIndex][slotIdx], x, y);
        MotionCurve.setMode(this.positions[layerIndex][slotIdx], (short) 0);
        this.flags[layerIndex][slotIdx][0] = MODE_MOVE;
        // Clearing byte 9 lets updateSprite Frame refresh the stored width and height while motion
        // byte 2 is 0.
        this.flags[layerIndex][slotIdx][9] = MODE_IDLE;
        // MODE_WAIT bypasses applyPart's early return, so part and direction bytes left over from
        // a previous occupant cannot skip the setup. It always restarts at frame 0.
        applyPart(layerIndex, slotIdx, partIndex, direction, MODE_WAIT);
        this.targetIds[layerIndex][slotIdx] = -1;
        this.parentIds[layerIndex][slotIdx] = -1;
        this.groupIds[layerIndex][slotIdx] = -1;
    }

    /**
     * Spawns count child sprites from one frame's record array and positions them relative to the
     * parent. Each child goes into the layer named by its record, which may differ from the
     * parent's.
     */
    protected void loadSprites(byte layerIndex, short parentIdx, int count, short[] data, int baseX, int baseY) {
        if (count <= 0) {
            return;
        }
        int dataOffset = MODE_IDLE;
        // Each record holds seven fixed shorts followed by currentStage attribute values:
        // resource, x offset, y offset, uid, part, facing, child layer, then the attributes.
        int recordStride = GameScene.currentStage + 7;

        for (int i = 0; i < count; i++) {
            // Example with currentStage 2: the stride is 9, so record i starts at 9·i. With baseX
            // 100, an x offset of 12 and a parent whose direction is 2, the child lands at x 88,
            // and a record facing of 2 becomes 3.
            int posY = baseY + data[dataOffset + 2];
            short facing = data[dataOffset + 5];
            int posX;
            // Mirroring follows the parent's direction byte, not its flip byte. It negates the x
            // offset and swaps facings 2 and 3.
            if (getDirection(layerIndex, parentIdx) == 2) {
                posX = baseX - data[dataOffset + 1];
                if (data[dataOffset + 5] == 2) {
                    facing = 3;
                } else if (data[dataOffset + 5] == 3) {
                    facing = 2;
                }
            } else {
                posX = baseX + data[dataOffset + 1];
            }

            byte childLayer = (byte) data[dataOffset + 6];
            short slot = this.layers[childLayer].takeFromEnd(MODE_MOVE);
            // A full child layer stops the loop, and the remaining records in this frame are
            // skipped rather than retried.
            if (slot == this.layers[childLayer].getTail()) {
                break;
            }
            initSprite(childLayer, slot, data[dataOffset], (byte) data[dataOffset + 4], (byte) facing, (short) posX, (short) posY, data[dataOffset + 3]);
            if (GameScene.currentStage > 0) {
                // The attribute values that follow the seven fixed shorts are copied straight into
                // the child's attribute row.
                System.arraycopy(data, dataOffset + 7, this.attributes[data[dataOffset + 6]][slot], 0, GameScene.currentStage);
            }
            this.listener.onEnter(childLayer, slot);
            // onTransition runs after onEnter, with the parent's layer and slot followed by the
            // child's layer and slot.
            this.listener.onTransition(layerIndex, parentIdx, (byte) data[dataOffset + 6], slot);
            dataOffset += recordStride;
        }
    }

    /**
     * Clears and drops every layer list and most per-slot arrays, then sets layerCount to 0.
     * initLayers must run again before any other method touches slots.
     */
    public void releaseLayers() {
        for (int layerI = 0; layerI < this.layerCount; layerI++) {
            if (this.layers[layerI] != null) {
                this.layers[layerI].clear();
                this.layers[layerI] = null;
            }
        }
        this.layers = null;
        this.flags = null;
        this.positions = null;
        this.targetIds = null;
        this.parentIds = null;
        this.groupIds = null;
        this.layerCount = MODE_IDLE;
    }

    /**
     * Resets each layer's list but leaves the per-slot arrays as they are. A slot's old data stays
     * until initSprite overwrites it.
     */
    public void resetLayers() {
        for (int i = 0; i < this.layerCount; i++) {
            this.layers[i].reset();
        }
    }

    /**
     * Rebuilds every layer from a stream. Each layer holds a packed sprite count, then for each
     * sprite: resource, part byte, direction byte, x, y, uid, group and currentStage attributes,
     * all packed shorts except the two bytes.
     */
    protected void loadLayers(ResourceReader reader) {
        for (byte layerI = MODE_IDLE; layerI < this.layerCount; layerI = (byte) (layerI + 1)) {
            this.layers[layerI].reset();
            short spriteCount = reader.readPackedShort();
            this.context.flushLoad(MODE_MOVE);
            for (int i = 0; i < spriteCount; i++) {
                short idx = this.layers[layerI].takeFromEnd(MODE_MOVE);
                // Java evaluates arguments left to right, which is what matches the reads to the
                // record's field order. Reordering these arguments would misparse the stream.
                initSprite(layerI, idx, reader.readPackedShort(), reader.readByte(), reader.readByte(), reader.readPackedShort(), reader.readPackedShort(), reader.readPackedShort());
                this.groupIds[layerI][idx] = reader.readPackedShort();
                for (int attrIndex = 0; attrIndex < GameScene.currentStage; attrIndex++) {
                    this.attributes[layerI][idx][attrIndex] = reader.readPackedShort();
                }
                System.out.println(new StringBuffer("sei_ActiveSpriteCallBack:").append(layerI).append(",").append(idx).toString());
                this.listener.onEnter(layerI, idx);
            }
            this.context.flushLoad(1);
        }
    }

    /**
     * Sets a sprite's part and direction, derives its section and flip from the part's four-byte
     * frameData record, and restarts the frame when the section changes or forceReset is positive.
     */
    private void applyPart(byte layerIndex, short spriteIndex, byte partIndex, byte direction, byte forceReset) {
        FrameAnimation info = getSpriteInfo(layerIndex, spriteIndex);
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        // When part and direction are unchanged and forceReset is not MODE_WAIT, nothing is
        // touched. The frame, timer and byte 7 are kept.
        if (this.flags[layerIndex][spriteIndex][6] == partIndex && this.flags[layerIndex][spriteIndex][1] == direction && forceReset != MODE_WAIT) {
            if (forceReset == MODE_WAIT) {
                this.flags[layerIndex][spriteIndex][5] = MODE_IDLE;
                this.flags[layerIndex][spriteIndex][3] = sheet.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][3];
                return;
            }
            return;
        }
        this.flags[layerIndex][spriteIndex][6] = partIndex;
        this.flags[layerIndex][spriteIndex][1] = direction;
        // Bytes of the part's record: [0] base section, [1] effect type, [2] value for byte 7 (the
        // next part, or -1), [3] follow-up part used by applyPartOffset.
        this.flags[layerIndex][spriteIndex][7] = info.frameData[(this.flags[layerIndex][spriteIndex][6] << 2) + 2];
        byte newSection = info.frameData[this.flags[layerIndex][spriteIndex][6] << 2];
        byte flipMode = this.flags[layerIndex][spriteIndex][2];
        byte effectType = info.frameData[(this.flags[layerIndex][spriteIndex][6] << 2) + 1];
        // Effect type 0 keeps the base section. Direction 2 sets flip 2, direction 3 clears it,
        // and other directions keep the previous flip. Unknown effect types keep both the base
        // section and the previous flip.
        if (effectType == 0) {
            if (direction == 2) {
                flipMode = 2;
            } else if (direction == 3) {
                flipMode = DIR_FORWARD;
            }
        } else if (effectType == MODE_MOVE) {
            // Example: base section 5 with effect type 1 gives section 5 for direction 0, 6 for
            // direction 1 and 7 for directions 2 and 3. Only direction 2 gets flip 2, so
            // directions 2 and 3 share frames and differ only by mirroring.
            if (direction == MODE_MOVE) {
                newSection++;
                flipMode = DIR_FORWARD;
            } else if (direction == 2) {
                newSection += 2;
                flipMode = 2;
            } else if (direction == 3) {
                newSection += 2;
                flipMode = DIR_FORWARD;
            } else {
                flipMode = DIR_FORWARD;
            }
        } else if (effectType == 4) {
            if (direction == 2) {
                flipMode = 2;
            } else if (direction == 3) {
                flipMode = DIR_FORWARD;
            } else if (direction == MODE_MOVE) {
                newSection++;
            }
        }
        // A positive forceReset (MODE_MOVE or MODE_WAIT) restarts at frame 0 even within the same
        // section, and the frame timer is reloaded from bone header byte 3.
        if (this.flags[layerIndex][spriteIndex][4] != newSection || forceReset > 0) {
            this.flags[layerIndex][spriteIndex][4] = newSection;
            this.flags[layerIndex][spriteIndex][5] = MODE_IDLE;
            this.flags[layerIndex][spriteIndex][3] = sheet.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][3];
        }
        // The flip is stored after the section change, so both take effect together on the next
        // visibility check or render.
        this.flags[layerIndex][spriteIndex][2] = flipMode;
    }

    /**
     * Called once per sprite in updateLayer and drawLayer, after the frame update, passing 1 to
     * MotionCurve.step.
     */
    private void resetPosition(byte layerIndex, int spriteIndex) {
        MotionCurve.step(this.positions[layerIndex][spriteIndex], (short) 1);
    }

    /**
     * Stores byte 9. Any value other than 1 lets updateSpriteFrame keep refreshing the stored size
     * from the bone headers.
     */
    public void setActive(byte layerIndex, short spriteIndex, byte priority) {
        this.flags[layerIndex][spriteIndex][9] = priority;
    }

    /**
     * Advances one sprite by one update. It refreshes the stored size and visibility, counts down
     * the frame timer and, when the timer runs out, spawns children and then moves to the next
     * frame or expires. It returns true only when the timer ran out on the section's last frame.
     */
    private boolean updateSpriteFrame(byte layerIndex, short spriteIndex) {
        boolean isActive = this.flags[layerIndex][spriteIndex][0] == MODE_MOVE || this.flags[layerIndex][spriteIndex][0] == MODE_WAIT;
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        // Size comes from bone header bytes 1 and 2, with the width negated for direction 2. This
        // only happens while byte 9 is not 1 and motion byte 2 is 0.
        if (this.flags[layerIndex][spriteIndex][9] != MODE_MOVE && this.positions[layerIndex][spriteIndex][2] == 0) {
            ModelData sd = getSheetData(layerIndex, spriteIndex);
            if (this.flags[layerIndex][spriteIndex][1] == 2) {
                this.positions[layerIndex][spriteIndex][8] = (byte) (-sd.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][1]);
            } else {
                this.positions[layerIndex][spriteIndex][8] = sd.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][1];
            }
            this.positions[layerIndex][spriteIndex][9] = sd.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][2];
        }
        this.flags[layerIndex][spriteIndex][8] = computeVisibility(layerIndex, spriteIndex);
        if (isActive) {
            // canEnter is called for sprites in state 1 or 2 on every update. Its result is not
            // used here.
            this.listener.canEnter(layerIndex, spriteIndex);
        }
        // Example: a frame whose duration byte is 2 starts its timer at 2. The next updates count
        // 2 to 1 and 1 to 0, and only the third reaches the else branch, so each frame lasts
        // duration + 1 updates.
        if (this.flags[layerIndex][spriteIndex][3] > 0) {
            this.flags[layerIndex][spriteIndex][3] = (byte) (this.flags[layerIndex][spriteIndex][3] - 1);
        } else {
            if (sheet.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][5] > 0) {
                loadSprites(layerIndex, spriteIndex, sheet.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][5], sheet.frameData[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]], this.positions[layerIndex][spriteIndex][0], this.positions[layerIndex][spriteIndex][1]);
            }
            // On the last frame an active sprite expires only if canLeave agrees. Otherwise it
            // stays on that frame, and the timer, already at 0, asks again on every later update.
            if (this.flags[layerIndex][spriteIndex][5] >= sheet.sectionItemCounts[this.flags[layerIndex][spriteIndex][4]] - 1) {
                if (!isActive || listener.canLeave(layerIndex, spriteIndex)) {
                    expireSprite(layerIndex, spriteIndex);
                }
                return true;
            }
            this.flags[layerIndex][spriteIndex][5] = (byte) (this.flags[layerIndex][spriteIndex][5] + 1);
            this.flags[layerIndex][spriteIndex][3] = sheet.boneHeaders[this.flags[layerIndex][spriteIndex][4]][this.flags[layerIndex][spriteIndex][5]][3];
        }
        return false;
    }

    /**
     * Draws only sprites in state 1 or 4. onPaintEnd is called before the render and onPaintStart
     * after it, and the render itself is skipped when the visibility flag is 0.
     */
    private void drawSprite(CanvasPainter painter, byte layerIndex, short spriteIndex, int offsetX, int offsetY) {
        ModelData sheet = getSheetData(layerIndex, spriteIndex);
        if (this.flags[layerIndex][spriteIndex][0] == 1 || this.flags[layerIndex][spriteIndex][0] == 4) {
            this.listener.onPaintEnd(painter, layerIndex, spriteIndex);
            if (this.flags[layerIndex][spriteIndex][8] == MODE_MOVE) {
                int drawX = this.context.viewport.worldToLocalX(this.positions[layerIndex][spriteIndex][0]);
                int drawY = this.context.viewport.worldToLocalY(this.positions[layerIndex][spriteIndex][1]);
                // Renders the current section and frame at viewport-local coordinates plus the
                // caller's offsets, passing flags byte 2 as the flip.
                sheet.render(painter, this.flags[layerIndex][spriteIndex][4], this.flags[layerIndex][spriteIndex][5], offsetX + drawX, offsetY + drawY, this.flags[layerIndex][spriteIndex][2]);
            }
            this.listener.onPaintStart(painter, layerIndex, spriteIndex);
        }
    }

    /**
     * Sizes every per-layer array from a stream: a layer count byte, then for each layer a packed
     * capacity and one more byte. attributes uses currentStage as read at this moment.
     */
    protected void initLayers(ResourceReader reader) {
        // This logs layerCount before the new value is read, so it shows the previous count.
        Log.log(new StringBuffer("精灵层管理器初始化:").append(this.layerCount).toString());
        this.layerCount = reader.readByte();
        this.attributes = new short[this.layerCount][][];
        this.layers = new PooledIndexList[this.layerCount];
        this.flags = new byte[this.layerCount][][];
        this.positions = new short[this.layerCount][][];
        this.targetIds = new short[this.layerCount][];
        this.parentIds = new short[this.layerCount][];
        this.groupIds = new short[this.layerCount][];
        this.resourceIndices = new short[this.layerCount][];
        this.uids = new short[this.layerCount][];
        for (int li = 0; li < this.layerCount; li++) {
            Log.log(new StringBuffer("精灵层 ").append(li).append(" 初始化:").toString());
            short capacity = reader.readPackedShort();
            // This byte is read only to stay aligned with the stream and is not stored.
            reader.readByte();
            this.targetIds[li] = new short[capacity];
            this.parentIds[li] = new short[capacity];
            this.groupIds[li] = new short[capacity];
            this.resourceIndices[li] = new short[capacity];
            this.uids[li] = new short[capacity];
            this.layers[li] = new PooledIndexList(capacity);
            this.attributes[li] = new short[capacity][GameScene.currentStage];
            // Each slot gets ten flag bytes, and its state is set to 0 so every slot starts out
            // free.
            this.flags[li] = new byte[capacity][10];
            this.positions[li] = new short[capacity][];
            for (int i = 0; i < capacity; i++) {
                this.flags[li][i][0] = MODE_IDLE;
                this.positions[li][i] = MotionCurve.createState();
            }
        }
    }

    /**
     * Allocates the draw list and its two parallel arrays with one shared capacity, and sets the
     * scan to the descending comparison. It must run before updateLayer or updateActiveSprites
     * queue any sprite.
     */
    protected void allocateList(short capacity) {
        this.layerTypes = new byte[capacity];
        this.spriteIndices = new short[capacity];
        this.drawList = new PooledIndexList(capacity);
        this.descending = true;
    }

    /**
     * Drops the parallel arrays and clears the list, but keeps the drawList reference itself.
     */
    protected void releaseList() {
        this.layerTypes = null;
        this.spriteIndices = null;
        if (this.drawList != null) {
            this.drawList.clear();
        }
    }

    /**
     * Empties the draw list and resets the balance. The pivot is re-seeded by the next insert into
     * the empty list.
     */
    public void resetList() {
        this.drawList.reset();
        this.sortBalance = MODE_IDLE;
    }

    // Inserts the sprite into the draw list ordered by Y, starting the scan at the head or at a cached pivot node.
    protected void addToSortedList(byte layerIndex, short spriteIndex) {
        // A full draw list drops the sprite without notice, so it is not drawn this round.
        if (this.drawList.getCount() == this.drawList.getCapacity()) {
            return;
        }
        short sortKey = (short) getY(layerIndex, spriteIndex);
        short insertNode;
        if (this.drawList.getCount() != 0) {
            short scanNode;
            // Keys at or below the pivot scan from the head. Larger keys start at the pivot, which
            // skips the nodes before it.
            if (sortKey <= this.pivotValue) {
                scanNode = this.drawList.getHead();
                this.sortBalance = (byte) (this.sortBalance - 1);
            } else {
                scanNode = this.pivotNode;
                this.sortBalance = (byte) (this.sortBalance + 1);
            }
            short searchNode = scanNode;
            while (true) {
                if (searchNode == this.drawList.getTail()) {
                    insertNode = this.drawList.getTail();
                    break;
                }
                int yA = getY(this.layerTypes[searchNode], this.spriteIndices[searchNode]);
                // With descending set, the scan stops at the first node whose Y is at least the
                // key; otherwise it stops at the first whose Y is at most the key. If no node
                // qualifies, the scan reaches the tail and the sprite goes at the end.
                if (!(this.descending && yA >= sortKey) && !(!this.descending && yA <= sortKey)) {
                    searchNode = this.drawList.getNext(searchNode);
                } else {
                    insertNode = searchNode;
                    break;
                }
            }
        } else {
            // The first insert into an empty list seeds the pivot with its own Y and the list
            // head, and appends at the tail.
            this.sortBalance = MODE_IDLE;
            this.pivotValue = sortKey;
            this.pivotNode = this.drawList.getHead();
            insertNode = this.drawList.getTail();
        }

        // acquire receives the node where the scan stopped (or the tail) and returns the new node,
        // which then records the sprite's layer and slot.
        insertNode = this.drawList.acquire(insertNode);
        this.layerTypes[insertNode] = layerIndex;
        this.spriteIndices[insertNode] = spriteIndex;

        // shift the pivot toward the side that received the inserts
        if (this.sortBalance <= MODE_MOVE + -3) {
            this.sortBalance = MODE_IDLE;
            this.pivotNode = this.drawList.getPrev(this.pivotNode);
            this.pivotValue = (short) getY(this.layerTypes[this.pivotNode], this.spriteIndices[this.pivotNode]);
        } else if (this.sortBalance >= MODE_MOVE + 1) {
            this.sortBalance = MODE_IDLE;
            this.pivotNode = this.drawList.getNext(this.pivotNode);
            this.pivotValue = (short) getY(this.layerTypes[this.pivotNode], this.spriteIndices[this.pivotNode]);
        }
    }

    /**
     * Draws every queued sprite in list order, records how many there were, then empties the list
     * for the next round.
     */
    public void drawSortedList(CanvasPainter painter, int offsetX, int offsetY) {
        try {
            if (this.drawList == null) {
                // Returning here also skips resetList, since drawList is null.
                return;
            }
            short nodeIdx = this.drawList.getHead();
            while (nodeIdx != this.drawList.getTail()) {
                drawSprite(painter, this.layerTypes[nodeIdx], this.spriteIndices[nodeIdx], offsetX, offsetY);
                nodeIdx = this.drawList.getNext(nodeIdx);
            }
            drawCount = this.drawList.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block, so the list is emptied even when drawing threw. drawCount then
        // keeps its previous value.
        resetList();
    }

    // The unit AI (UnitController2) calls these members by its own names. Its three-argument
    // getState reads an attribute; the two-argument getState above stays the slot state.
    public final short getAttr(byte l, short i, byte a) { return getAttribute(l, i, a); }
    public final short getValue(byte l, short i, byte a) { return getAttribute(l, i, a); }
    public final short getParam(byte l, short i, byte a) { return getAttribute(l, i, a); }
    public final short getUnitAttr(byte l, short i, byte a) { return getAttribute(l, i, a); }
    public final short getState(byte l, short i, byte a) { return getAttribute(l, i, a); }
    public final void setAttr(byte l, short i, byte a, short v) { setAttribute(l, i, a, v); }
    public final void setValue(byte l, short i, byte a, short v) { setAttribute(l, i, a, v); }
    public final void setParam(byte l, short i, byte a, short v) { setAttribute(l, i, a, v); }
    public final void setUnitAttr(byte l, short i, byte a, short v) { setAttribute(l, i, a, v); }
    public final void applyMove(byte l, short i, byte a, short v) { setAttribute(l, i, a, v); }
    public final int getUnitKind(byte l, short i) { return getResourceIndex(l, i); }
    public final int getKind(byte l, short i) { return getResourceIndex(l, i); }
    public final int getType(byte l, short i) { return getResourceIndex(l, i); }
    public final int typeOf(byte l, short i) { return getResourceIndex(l, i); }
    public final int getTerrain(byte l, short i) { return getResourceIndex(l, i); }
    /**
     * These return the part byte (flags 6), not the slot state.
     */
    public final byte getUnitState(byte l, short i) { return getPartIndex(l, i); }
    public final byte getMode(byte l, short i) { return getPartIndex(l, i); }
    public final byte getAnimation(byte l, short i) { return getPartIndex(l, i); }
    public final byte getSubtype(byte l, short i) { return getPartIndex(l, i); }
    /**
     * Returns the slot's uid, not its frame index.
     */
    public final int getFrame(byte l, short i) { return getUid(l, i); }
    public final byte getDir(byte l, short i) { return getDirection(l, i); }
    /**
     * These two also return the direction byte, not the group id or the state.
     */
    public final byte getGroup(byte l, short i) { return getDirection(l, i); }
    public final byte stateOf(byte l, short i) { return getDirection(l, i); }
    /**
     * Both report the visibility flag (flags 8).
     */
    public final boolean isActive(byte l, short i) { return isVisible(l, i); }
    public final boolean canAct(byte l, short i) { return isVisible(l, i); }
    /**
     * Like setState, these change nothing when the slot is already in state 0, and the result is
     * dropped.
     */
    public final void setUnitMode(byte l, short i, byte s) { setState(l, i, s); }
    public final void setAnim(byte l, short i, byte s) { setState(l, i, s); }
    public final void setUnitState(byte l, short i, byte p) { setPartType(l, i, p); }
    public final void setAiState(byte l, short i, byte p) { setPartType(l, i, p); }
    public final void setAnimation(byte l, short i, byte p) { setPartType(l, i, p); }
    public final void setVariant(byte l, short i, byte p) { setPartType(l, i, p); }
    public final void setFlag(byte l, short i, byte p, byte d) { setAction(l, i, p, d); }
    /**
     * These change the direction through setDirection, not the slot state.
     */
    public final void setMode(byte l, short i, byte d) { setDirection(l, i, d); }
    public final void setFacing(byte l, short i, byte d) { setDirection(l, i, d); }
    public final void setUnitPos(byte l, short i, short x, short y) { setPosition(l, i, x, y); }
    public final int getUnitX(byte l, short i) { return getX(l, i); }
    /**
     * Returns the x position.
     */
    public final int getActionId(byte l, short i) { return getX(l, i); }
    public final int getUnitY(byte l, short i) { return getY(l, i); }
    /**
     * Returns the y position.
     */
    public final int getCoord(byte l, short i) { return getY(l, i); }
    public final short[] getData(byte l, short i) { return getHandle(l, i); }
    public final short[] getMotion(byte l, short i) { return getHandle(l, i); }
    public final short[] getPathState(byte l, short i) { return getHandle(l, i); }
    /**
     * Writes the parent id, not the motion state.
     */
    public final void setHandle(byte l, short i, short v) { setParentId(l, i, v); }
    public final short spawn(byte l, short r, byte p, byte d, short x, short y, short uid) { return addSprite(l, r, p, d, x, y, uid); }
    public final short spawnUnit(byte l, short r, byte p, byte d, short x, short y, short uid) { return addSprite(l, r, p, d, x, y, uid); }
    public final short spawnEntity(byte l, short r, byte p, byte d, short x, short y, short uid) { return addSprite(l, r, p, d, x, y, uid); }
    public final short spawnEntry(byte l, short r, byte p, byte d, short x, short y, short uid) { return addSprite(l, r, p, d, x, y, uid); }
    public final short spawnEffect(byte l, short r, byte p, byte d, short x, short y, short uid) { return addSprite(l, r, p, d, x, y, uid); }
    public final void remove(byte l, short i) { removeEntity(l, i); }
    public final void removeUnit(byte l, short i) { removeEntity(l, i); }
    /**
     * These all mark the slot for release on the next pass.
     */
    public final void refresh(byte l, short i) { removeEntity(l, i); }
    public final void releaseSlot(byte l, short i) { removeEntity(l, i); }
    public final void kill(byte l, short i) { removeEntity(l, i); }
    public final short firstIndex(byte l) { return getFirstSprite(l); }
    public final short endIndex(byte l) { return getEndSprite(l); }
    public final short nextIndex(byte l, short i) { return getNextSprite(l, i); }
    public final void setSpeed(byte l, short i, byte x, byte y) { setVelocity(l, i, x, y); }
    /**
     * Sets flags byte 7, the part used when the current section ends.
     */
    public final void queueState(byte l, short i, byte p) { setLifeTime(l, i, p); }
    public final void setPhase(byte l, short i, byte s) { setState(l, i, s); }
    /**
     * Restarts the sprite in the given part, like setPartType.
     */
    public final void resetAttr(byte l, short i, byte p) { setPartType(l, i, p); }
    public final byte getSubKind(byte l, short i) { return getPartIndex(l, i); }
    /**
     * Returns the current frame index (flags 5).
     */
    public final int getFlag(byte l, short i) { return getFrameIndex(l, i); }
    public final void destroy(byte l, short i) { removeEntity(l, i); }
    public final short[] getSprite(byte l, short i) { return getHandle(l, i); }

    // GameState calls this by its own name: it draws a layer without advancing it.
    public final void drawLayerOverlay(CanvasPainter painter, byte layerIndex, int offsetX, int offsetY) { drawAllSprites(painter, layerIndex, offsetX, offsetY); }
}
