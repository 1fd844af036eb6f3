/*
 * Holds the scene-wide resources and draws layout elements. loadConfig reads /gd/config.dat into
 * the static screen size, flags and a 19-byte lookup table; loadGameData then builds the image,
 * animation, model, object and layer managers from /gd/game.dat, using that screen size for the
 * viewport clip and origin. Elements are short[] records starting at an offset: kind, id, frame,
 * dx, dy, then kind-specific values. drawElement and drawElementAt place one element through
 * setTransform, which returns its result in the static offsetX, offsetY, extentW and extentH, so
 * each caller reads them right after the call.
 */
package app.anim.res;

import java.io.IOException;

import javax.microedition.media.MediaException;

import app.font.CanvasPainter;
import app.font.Log;
import app.font.ImageSprite;
import app.font.ResourceReader;
import app.font.SoundPlayer;

public class GameScene {

    /**
     * Bit 1 (value 2) of the config flags byte; the constructor starts it true until loadConfig
     * reads the flags.
     */
    public boolean FLAG_BIT_TWO;
    /**
     * Bit 2 (value 4, ATTR_FOUR) of the config flags byte; also true until loadConfig runs.
     */
    public boolean FLAG_BIT_FOUR;
    /**
     * Defaults until loadConfig replaces both with findConfigIndex results, which are NOT_FOUND
     * when a byte is absent from the table.
     */
    public static byte CONFIG_INDEX_A = 12;
    public static byte CONFIG_INDEX_B = 13;
    /**
     * Nineteen bytes from config.dat; null until loadConfig, so findConfigIndex must not run
     * before it.
     */
    private static byte[] CONFIG_TABLE;
    public byte layerCount;
    public short mapId;
    /**
     * Receives the mode passed to flushLoad; while it is null, flushLoad only prints a message.
     */
    private ModelReleaser loadListener;
    /**
     * One unsigned short per entry from /gd/ht.dat; null before loading, after clearMapEntries, or
     * when the file's count is zero or negative.
     */
    public short[] mapEntries;
    public AnimManager spriteBanks;
    /**
     * These managers are built by loadGameData and set to null by release, so drawing between
     * release and the next loadGameData throws NullPointerException.
     */
    public ImageManager tileSets;
    public ModelManager stringTable;
    public ObjectManager actorSet;
    public SpriteLayerManager frameSet;
    /**
     * Supplies the visibility test used in drawElement; loadGameData creates it before the
     * managers and sets its clip and origin from the same stream.
     */
    public TileMap viewport;

    public GameScene() {
        FLAG_BIT_TWO = true;
        FLAG_BIT_FOUR = true;
    }

    public void setLoadListener(ModelReleaser l) {
        loadListener = l;
    }

    /**
     * Hands mode to the listener's release after logging it; without a listener only a notice is
     * printed and nothing is released.
     */
    public void flushLoad(int mode) {
        if (loadListener == null) {
            System.out.println("\u672a\u5904\u7406\u5237\u65b0\u63a5\u53e3 se_setLoadInterface");
        } else {
            System.out.println(new StringBuffer("se_flushLoad:").append(mode).toString());
            loadListener.release(mode);
        }
    }

    /**
     * Updates all four static size fields together so the halves stay consistent; for example 240
     * by 320 gives 120 and 160 through the shift by one.
     */
    public static void setScreenSize(short x, short y) {
        SCREEN_WIDTH = x;
        SCREEN_HEIGHT = y;
        HALF_SCREEN_WIDTH = (short) (SCREEN_WIDTH >> 1);
        HALF_SCREEN_HEIGHT = (short) (SCREEN_HEIGHT >> 1);
    }

    /**
     * Reads config.dat in a fixed order: width and height as packed shorts, a flags byte, the
     * 19-byte table, then two bytes that are looked up in that table.
     */
    public void loadConfig() throws IOException {
        ResourceReader in;
        (in = new ResourceReader()).open("/gd/config.dat");
        // Java evaluates arguments left to right, so the width is read before the height.
        setScreenSize(in.readPackedShort(), in.readPackedShort());
        byte configFlags = in.readByte();
        // Bit 0 chooses the lookup mode that findConfigIndex uses.
        extendedLookup = (configFlags & 1) == 1;
        FLAG_BIT_TWO = (configFlags & 2) == 2;
        FLAG_BIT_FOUR = (configFlags & GameScene.ATTR_FOUR) == GameScene.ATTR_FOUR;
        CONFIG_TABLE = new byte[19];
        // The table has to be filled before the two lookups below, which search it.
        CONFIG_TABLE = in.readFully(CONFIG_TABLE, 0, 19);
        // The cast keeps every possible result intact: indexes 0..18 and NOT_FOUND (125) all fit
        // in a byte.
        CONFIG_INDEX_A = (byte) findConfigIndex(in.readByte());
        CONFIG_INDEX_B = (byte) findConfigIndex(in.readByte());
        in.close();
    }

    // With the extended lookup, entries 14..18 are searched first and map to 0..4.
    public static int findConfigIndex(int value) {
        // Returns the first matching position, or NOT_FOUND. Without the extended lookup all 19
        // entries map to themselves; with it, entries 0..13 are searched only after 14..18 fail.
        // For example, a value stored only at index 16 yields 2, and one stored only at index 3
        // yields 3.
        int searchEnd;
        if (extendedLookup) {
            for (int i = 14; i <= 18; i++) {
                if (CONFIG_TABLE[i] == value) {
                    return i - 14;
                }
            }

            // Entries 14..18 were already tried, so the plain scan stops before them.
            searchEnd = 14;
        } else {
            searchEnd = 19;
        }

        for (int i = 0; i < searchEnd; i++) {
            if (CONFIG_TABLE[i] == value) {
                return i;
            }
        }

        return NOT_FOUND;
    }

    /**
     * Tears down in a fixed order: SoundPlayer is called first, layers are released before the
     * layer list, then objects, models, animations and images. Any exception is printed and
     * swallowed, so a failure partway leaves the later managers undestroyed and their fields still
     * set.
     */
    public void release() {
        try {
            SoundPlayer.startPendingChannels();
            frameSet.releaseLayers();
            actorSet.dispose();
            stringTable.destroy();
            spriteBanks.destroy();
            tileSets.destroy();
            frameSet.releaseList();
            spriteBanks = null;
            frameSet = null;
            actorSet = null;
            tileSets = null;
            stringTable = null;
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No bounds or null check: loadMapEntries must have allocated the array and idx must be below
     * its length.
     */
    public short getMapEntry(int idx) {
        return mapEntries[idx];
    }

    public void clearMapEntries() {
        mapEntries = null;
    }

    /**
     * Errors are printed and swallowed, leaving mapEntries as it was before the call.
     */
    public void loadMapEntries() {
        try {
            ResourceReader in;
            (in = new ResourceReader()).open("/gd/ht.dat");

            // A signed byte: counts above 127 read as negative and, like zero, skip the
            // allocation.
            byte count = in.readByte();
            Log.log(new StringBuffer("\u52a0\u8f7d\u5730\u56fe\u78b0\u649e\u8bbe\u7f6e:").append(count).toString());
            if (count > 0) {
                mapEntries = new short[count];
                for (int i = 0; i < count; ++i) {
                    mapEntries[i] = in.readUnsignedShort();
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the palette and sound first, then reads game.dat in a fixed sequence; each manager is
     * sized by its own packed count, two for the object manager. SCREEN_WIDTH and SCREEN_HEIGHT
     * must already hold the real size, since the clip and origin are derived from them. Any
     * exception is printed and swallowed, which can leave some managers built and others null.
     */
    public void loadGameData() {
        try {
            ResourceReader in;
            ImageSprite.loadPixels("pt.plte");
            SoundPlayer.init("/mc/", 5);
            (in = new ResourceReader()).open("/gd/game.dat");
            currentStage = in.readByte();
            currentMode = in.readByte();

            final TileMap tiles = new TileMap(this);
            this.viewport = tiles;
            (tileSets = new ImageManager())
                .initialize(in.readPackedShort());

            (spriteBanks = new AnimManager(this))
                .init(in.readPackedShort());
            (stringTable = new ModelManager(this)).initialize(in.readPackedShort());
            (actorSet = new ObjectManager(this))
                .initialize(in.readPackedShort(), in.readPackedShort());
            // Margins for left, top, right and bottom, read as signed bytes.
            byte clpx = in.readByte();
            byte clpy = in.readByte();
            byte clpw = in.readByte();
            byte clph = in.readByte();

            // Clip size is the screen minus both margins; on a 240-wide screen with left 8 and
            // right 8, x is 8 and width 224.
            tiles.setClipRect(clpx,
                              clpy,
                              (short) (SCREEN_WIDTH - clpw - clpx),
                              (short) (SCREEN_HEIGHT - clph - clpy));

            // Each byte is a percentage of the screen dimension, multiplied before dividing so 50
            // on 240 gives 120; the four bytes are consumed left to right as x, y, x, y.
            tiles.setOrigin(SCREEN_WIDTH * in.readByte() / 100,
                            SCREEN_HEIGHT * in.readByte() / 100,
                            SCREEN_WIDTH * in.readByte() / 100,
                            SCREEN_HEIGHT * in.readByte() / 100);

            (frameSet = new SpriteLayerManager(this))
                .initLayers(in);
            short rowCount;
            // A zero or negative row count leaves the list unallocated.
            if ((rowCount = in.readPackedShort()) > 0) {
                frameSet.allocateList(rowCount);
            }
            // A signed length byte is read first, then that many bytes.
            actorSet.residentData = in.readBytes(in.readByte());
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Picks a result from two flag bytes: a equal to 2 yields b, otherwise b equal to 1 wins,
     * otherwise a is kept. For example (2, 0) gives 0, (0, 1) gives 1 and (3, 0) gives 3.
     */
    protected static byte combineFlags(byte a, byte b) {
        if (a == 2) {
            return b;
        }
        if (b == 1) {
            return 1;
        }
        return a;
    }

    /**
     * Fills a width by height area with one element. Kinds 1, 2 and 3 are stamped repeatedly at
     * the element's step; kind 4 hands the whole area to its animation entry; kind 7 outlines and
     * kind 8 fills it in the element's colour; other kinds draw nothing.
     */
    public void drawSequence(final CanvasPainter g, final short[] data, final int offset, final int x, final int y, final int width, final int height, final int rotation) {
        int col = 0;
        int row = 0;
        int curX = x;
        int curY = y;
        final int endX = x + width;
        final int endY = y + height;
        final short kind;
        if ((kind = data[offset]) == 1 || kind == 2 || kind == 3) {
            final int step_x = this.getStepX(data, offset);
            final int step_y = this.getStepY(data, offset);
            // The clip trims the last column and row, which can overhang the area; resetClip runs
            // only on the return below.
            g.setClip(x, y, width, height);
            // Tile the element over the area, row by row.
            while (true) {
                this.drawElement(g, data, offset, curX, curY, rotation);
                // With x 10, width 50 and step 16, copies start at 10, 26, 42 and 58; the next
                // step reaches 74, past 60, so x returns to 10 and the next row begins.
                if ((curX += step_x) >= endX) {
                    curX = x;
                    if ((curY += step_y) >= endY) {
                        g.resetClip();
                        return;
                    }
                }
            }
        } else {
            if (kind == 4) {
                this.spriteBanks.getEntry(data[offset + 1]).drawAllLayers(g, data[offset + 2], x, y, width, height);
                return;
            }
            if (kind == 7) {
                g.setColor(data[offset + 5]);
                g.drawRect(x, y, width, height);
                return;
            }
            if (kind == 8) {
                g.setColor(data[offset + 5]);
                g.fillRect(x, y, width, height);
            }
        }
    }

    /**
     * Passes one step as the height, so only a single row is tiled.
     */
    public void drawSequenceWithStep(final CanvasPainter canvasPainter, final short[] data, final int offset, final int x, final int y, final int width, final int rotation) {
        this.drawSequence(canvasPainter, data, offset, x, y, width, this.getStepY(data, offset), rotation);
    }

    /**
     * Passes one step as the width, so only a single column is tiled.
     */
    public void drawSequenceByWidth(final CanvasPainter canvasPainter, final short[] data, final int offset, final int x, final int y, final int height, final int rotation) {
        this.drawSequence(canvasPainter, data, offset, x, y, this.getStepX(data, offset), height, rotation);
    }

    /**
     * Size along the element's own first axis: frame or image width for kinds 2 and 1, a frame
     * value from the animation entry for kind 3, stored values for kinds 4, 7 and 8, and 0 for
     * kind 6 and any other kind.
     */
    private int getPrimaryStep(final short[] data, final int offset) {
        final short kind;
        if ((kind = data[offset]) == 2) {
            return this.tileSets.getImage(data[offset + 1]).getFrameWidth(data[offset + 2]);
        }
        if (kind == 1) {
            return this.tileSets.getImage(data[offset + 1]).getWidth2();
        }
        if (kind == 3) {
            return this.spriteBanks.getEntry(data[offset + 1]).getFrameValue3(data[offset + 2]);
        }
        if (kind == 4) {
            return data[offset + 5];
        }
        if (kind == 6) {
            return 0;
        }
        if (kind == 7) {
            return data[offset + 1];
        }
        if (kind == 8) {
            return data[offset + 1];
        }
        return 0;
    }

    /**
     * Counterpart of getPrimaryStep for the second axis, reading heights and the next stored value
     * instead.
     */
    private int getSecondaryStep(final short[] data, final int offset) {
        final short kind;
        if ((kind = data[offset]) == 2) {
            return this.tileSets.getImage(data[offset + 1]).getFrameHeight(data[offset + 2]);
        }
        if (kind == 1) {
            return this.tileSets.getImage(data[offset + 1]).getHeight2();
        }
        if (kind == 3) {
            return this.spriteBanks.getEntry(data[offset + 1]).getFrameValue4(data[offset + 2]);
        }
        if (kind == 4) {
            return data[offset + 6];
        }
        if (kind == 6) {
            return 0;
        }
        if (kind == 7) {
            return data[offset + 2];
        }
        if (kind == 8) {
            return data[offset + 2];
        }
        return 0;
    }

    /**
     * A transform of 4 or more at offset + 5 swaps the axes, so the width comes from the secondary
     * step; for kinds 4, 7 and 8 that slot holds other data, so they never swap.
     */
    public int getStepX(final short[] data, final int offset) {
        if (data[offset + 5] >= 4 && data[offset] != 4 && data[offset] != 8 && data[offset] != 7) {
            return this.getSecondaryStep(data, offset);
        }
        return this.getPrimaryStep(data, offset);
    }

    /**
     * Mirror of getStepX: under a swapping transform the height comes from the primary step.
     */
    public int getStepY(final short[] data, final int offset) {
        if (data[offset + 5] >= 4 && data[offset] != 4 && data[offset] != 8 && data[offset] != 7) {
            return this.getPrimaryStep(data, offset);
        }
        return this.getSecondaryStep(data, offset);
    }

    // Maps an element's offset and size into the given orientation.
    public void setTransform(final int x, final int y, final int width, final int height, final int mode) {
        // Results go to the static fields for the caller to read at once. Modes 1 to 3 mirror one
        // or both axes: a mirrored offset becomes -(offset + size), so dx 3 and width 10 give
        // offsetX -13, spanning -13..-3 as 3..13 reflected. Modes 4 to 7 also exchange the axes
        // and the extents. Any other mode leaves the previous values in place.
        if (mode == 0) {
            GameScene.offsetX = x;
            GameScene.offsetY = y;
            GameScene.extentW = width;
            GameScene.extentH = height;
            return;
        }
        if (mode == 2) {
            GameScene.offsetX = -(x + width);
            GameScene.offsetY = y;
            GameScene.extentW = width;
            GameScene.extentH = height;
            return;
        }
        if (mode == 3) {
            GameScene.offsetX = -(x + width);
            GameScene.offsetY = -(y + height);
            GameScene.extentW = width;
            GameScene.extentH = height;
            return;
        }
        if (mode == 1) {
            GameScene.offsetX = x;
            GameScene.offsetY = -(y + height);
            GameScene.extentW = width;
            GameScene.extentH = height;
            return;
        }
        if (mode == 5) {
            GameScene.offsetX = -(y + height);
            GameScene.offsetY = x;
            GameScene.extentW = height;
            GameScene.extentH = width;
            return;
        }
        if (mode == 7) {
            GameScene.offsetX = -(y + height);
            GameScene.offsetY = -(x + width);
            GameScene.extentW = height;
            GameScene.extentH = width;
            return;
        }
        if (mode == 6) {
            GameScene.offsetX = y;
            GameScene.offsetY = -(x + width);
            GameScene.extentW = height;
            GameScene.extentH = width;
            return;
        }
        if (mode == 4) {
            GameScene.offsetX = y;
            GameScene.offsetY = x;
            GameScene.extentW = height;
            GameScene.extentH = width;
        }
    }

    /**
     * Draws one element anchored at x, y. The element's own transform at offset + 5 is combined
     * with rotation through getTransform, and setTransform places its offset and size; kinds 1, 2
     * and 3 are drawn only when that rectangle passes the viewport's visibility test, while kinds
     * 4, 7, 8 and 10 draw without it.
     */
    public void drawElement(final CanvasPainter canvasPainter, final short[] data, final int offset, final int x, final int y, final int rotation) {
        final short kind = data[offset];
        final short id = data[offset + 1];
        final short frame = data[offset + 2];
        final short dx = data[offset + 3];
        final short dy = data[offset + 4];
        if (kind == 2) {
            final int w;
            final int h;
            // Frame size is read swapped when the element's own transform is 4 or more, matching
            // getStepX.
            if (data[offset + 5] < 4) {
                w = this.tileSets.getImage(id).getFrameWidth(frame);
                h = this.tileSets.getImage(id).getFrameHeight(frame);
            } else {
                w = this.tileSets.getImage(id).getFrameHeight(frame);
                h = this.tileSets.getImage(id).getFrameWidth(frame);
            }
            final byte transform = canvasPainter.getTransform((byte) data[offset + 5], (byte) rotation);
            this.setTransform(dx, dy, w, h, rotation);
            // The visibility test uses extentW and extentH, like the kind 3 and kind 1 branches.
            if (this.viewport.isRectVisible(x + GameScene.offsetX, y + GameScene.offsetY, GameScene.extentW, GameScene.extentH)) {
                canvasPainter.drawFrameTransformed(this.tileSets.getImage(id), frame, x + GameScene.offsetX, y + GameScene.offsetY, 0, transform);
            }

        } else {
            if (kind == 3) {
                final byte transform2 = canvasPainter.getTransform((byte) data[offset + 5], (byte) rotation);
                this.setTransform(dx, dy, this.spriteBanks.getEntry(id).getFrameValue3(frame), this.spriteBanks.getEntry(id).getFrameValue4(frame), rotation);
                if (this.viewport.isRectVisible(x + GameScene.offsetX, y + GameScene.offsetY, GameScene.extentW, GameScene.extentH)) {
                    this.spriteBanks.getEntry(id).drawFrameCentered(canvasPainter, frame, x + GameScene.offsetX, y + GameScene.offsetY, transform2);
                }
            } else if (kind == 4) {
                this.setTransform(dx, dy, data[offset + 5], data[offset + 6], rotation);
                this.spriteBanks.getEntry(id).drawAllLayers(canvasPainter, frame, x + GameScene.offsetX, y + GameScene.offsetY, GameScene.extentW, GameScene.extentH);
            } else {
                if (kind == 6) {
                    // A line from (dx, dy) to the point stored at offset + 1 and + 2, each
                    // coordinate negated or exchanged per rotation as in setTransform; a rotation
                    // outside 0..7 draws nothing.
                    final short dx2 = data[offset + 1];
                    final short dy2 = data[offset + 2];
                    canvasPainter.setColor(data[offset + 5]);
                    if (rotation == 2) {
                        canvasPainter.drawLine(x - dx, y + dy, x - dx2, y + dy2);
                        return;
                    }
                    if (rotation == 3) {
                        canvasPainter.drawLine(x - dx, y - dy, x - dx2, y - dy2);
                        return;
                    }
                    if (rotation == 1) {
                        canvasPainter.drawLine(x + dx, y - dy, x + dx2, y - dy2);
                        return;
                    }
                    if (rotation == 0) {
                        canvasPainter.drawLine(x + dx, y + dy, x + dx2, y + dy2);
                        return;
                    }
                    if (rotation == 5) {
                        canvasPainter.drawLine(x - dy, y + dx, x - dy2, y + dx2);
                        return;
                    }
                    if (rotation == 6) {
                        canvasPainter.drawLine(x + dy, y - dx, x + dy2, y - dx2);
                        return;
                    }
                    if (rotation == 7) {
                        canvasPainter.drawLine(x - dy, y - dx, x - dy2, y - dx2);
                        return;
                    }
                    if (rotation == 4) {
                        canvasPainter.drawLine(x + dy, y + dx, x + dy2, y + dx2);
                        return;
                    }
                } else if (kind == 7) {
                    canvasPainter.setColor(data[offset + 5]);
                    this.setTransform(dx, dy, data[offset + 1], data[offset + 2], rotation);
                    canvasPainter.drawRect(x + GameScene.offsetX, y + GameScene.offsetY, GameScene.extentW, GameScene.extentH);
                } else if (kind == 8) {
                    canvasPainter.setColor(data[offset + 5]);
                    this.setTransform(dx, dy, data[offset + 1], data[offset + 2], rotation);
                    canvasPainter.fillRect(x + GameScene.offsetX, y + GameScene.offsetY, GameScene.extentW, GameScene.extentH);
                } else if (kind == 10) {
                    // Model elements also animate, and the record itself stores the state, so any
                    // code sharing this array sees it advance.
                    final ModelData model = this.stringTable.getModel(id);
                    final byte transform3 = canvasPainter.getTransform((byte) data[offset + 5], (byte) rotation);
                    model.render(canvasPainter, frame, data[offset + 6], x, y, transform3);
                    // data[offset + 6] is the current item, data[offset + 7] its remaining delay
                    if (data[offset + 7] > 0) {
                        --data[offset + 7];
                        return;
                    }
                    // Steps to the next item, wrapping to 0 after the last item of this frame's
                    // section, then reloads the delay from that item's header.
                    if (data[offset + 6] < model.sectionItemCounts[frame] - 1) {
                        ++data[offset + 6];
                    } else {
                        data[offset + 6] = 0;
                    }
                    data[offset + 7] = model.boneHeaders[frame][data[offset + 6]][3];
                } else {
                    if (kind == 1) {
                        final byte transform4 = canvasPainter.getTransform((byte) data[offset + 5], (byte) rotation);
                        this.setTransform(dx, dy, this.tileSets.getImage(id).getWidth2(), this.tileSets.getImage(id).getHeight2(), rotation);
                        if (this.viewport.isRectVisible(x + GameScene.offsetX, y + GameScene.offsetY, GameScene.extentW, GameScene.extentH)) {
                            canvasPainter.drawFrameMode(this.tileSets.getImage(id), x + GameScene.offsetX, y + GameScene.offsetY, 0, transform4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Variant of drawElement that draws only a width by height region of each image or frame and
     * skips the visibility test. Kind 3 passes phase to the animation entry; kinds 7 and 8 use
     * width and height rather than the transformed extents; kinds 5 and 10 draw nothing here.
     */
    public void drawElementAt(final CanvasPainter canvasPainter, final short[] data, final int offset, final int x, final int y, final int width, final int height, final int rotation, final int phase) {
        final short kind = data[offset];
        final short id = data[offset + 1];
        final short frame = data[offset + 2];
        final short dx = data[offset + 3];
        final short dy = data[offset + 4];
        if (kind == 2) {
            final int w;
            final int h;
            if (data[offset + 5] < 4) {
                w = this.tileSets.getImage(id).getFrameWidth(frame);
                h = this.tileSets.getImage(id).getFrameHeight(frame);
            } else {
                w = this.tileSets.getImage(id).getFrameHeight(frame);
                h = this.tileSets.getImage(id).getFrameWidth(frame);
            }
            final byte transform = canvasPainter.getTransform((byte) data[offset + 5], (byte) rotation);
            this.setTransform(dx, dy, w, h, rotation);
            canvasPainter.drawTransformedRegion(this.tileSets.getImage(id), frame, x + GameScene.offsetX, y + GameScene.offsetY, 0, transform, 0, 0, width, height);
        } else {
            if (kind == 3) {
                final byte transform2 = canvasPainter.getTransform((byte) data[offset + 5], (byte) rotation);
                this.setTransform(dx, dy, this.spriteBanks.getEntry(id).getFrameValue3(frame), this.spriteBanks.getEntry(id).getFrameValue4(frame), rotation);
                this.spriteBanks.getEntry(id).drawFrameOffset(canvasPainter, frame, phase, x + GameScene.offsetX, y + GameScene.offsetY, transform2, 0, 0, width, height);
                return;
            }
            if (kind == 4) {
                this.setTransform(dx, dy, data[offset + 5], data[offset + 6], rotation);
                this.spriteBanks.getEntry(id).drawAllLayers(canvasPainter, frame, x + GameScene.offsetX, y + GameScene.offsetY, GameScene.extentW, GameScene.extentH);
                return;
            }
            // Same line placement per rotation as in drawElement.
            if (kind == 6) {
                final short dx2 = data[offset + 1];
                final short dy2 = data[offset + 2];
                canvasPainter.setColor(data[offset + 5]);
                if (rotation == 2) {
                    canvasPainter.drawLine(x - dx, y + dy, x - dx2, y + dy2);
                    return;
                }
                if (rotation == 3) {
                    canvasPainter.drawLine(x - dx, y - dy, x - dx2, y - dy2);
                    return;
                }
                if (rotation == 1) {
                    canvasPainter.drawLine(x + dx, y - dy, x + dx2, y - dy2);
                    return;
                }
                if (rotation == 0) {
                    canvasPainter.drawLine(x + dx, y + dy, x + dx2, y + dy2);
                    return;
                }
                if (rotation == 5) {
                    canvasPainter.drawLine(x - dy, y + dx, x - dy2, y + dx2);
                    return;
                }
                if (rotation == 6) {
                    canvasPainter.drawLine(x + dy, y - dx, x + dy2, y - dx2);
                    return;
                }
                if (rotation == 7) {
                    canvasPainter.drawLine(x - dy, y - dx, x - dy2, y - dx2);
                    return;
                }
                if (rotation == 4) {
                    canvasPainter.drawLine(x + dy, y + dx, x + dy2, y + dx2);
                    return;
                }
            } else {
                if (kind == 7) {
                    canvasPainter.setColor(data[offset + 5]);
                    this.setTransform(dx, dy, data[offset + 1], data[offset + 2], rotation);
                    // The transform only supplies the offset here; the passed width and height
                    // replace extentW and extentH, so no axis swap applies to the size.
                    canvasPainter.drawRect(x + GameScene.offsetX, y + GameScene.offsetY, width, height);
                    return;
                }
                if (kind == 8) {
                    // Like drawElement, this branch sets the colour from the element before filling.
                    canvasPainter.setColor(data[offset + 5]);
                    this.setTransform(dx, dy, data[offset + 1], data[offset + 2], rotation);
                    canvasPainter.fillRect(x + GameScene.offsetX, y + GameScene.offsetY, width, height);
                    return;
                }
                if (kind == 5) {
                    return;
                }
                if (kind == 1) {
                    final byte transform3 = canvasPainter.getTransform((byte) data[offset + 5], (byte) rotation);
                    this.setTransform(dx, dy, this.tileSets.getImage(id).getWidth2(), this.tileSets.getImage(id).getHeight2(), rotation);
                    canvasPainter.drawRegionAt(this.tileSets.getImage(id), x + GameScene.offsetX, y + GameScene.offsetY, 0, transform3, 0, 0, width, height);

                }
            }
        }
    }

    final public static byte LAYER_NONE = (byte) 0;

    final public static short ZERO_POS = (short) 0;
    final public static short NO_TARGET = (short) 0x270f;
    final public static short INVALID_TARGET = (short) 0x270e;
    final public static byte MODE_A = 1;
    final public static byte MODE_NONE = (byte) 0;
    final public static byte MODE_B = 2;
    /**
     * Set from the first two bytes of game.dat by loadGameData.
     */
    public static byte currentStage = (byte) 0;
    public static byte currentMode = (byte) 0;

    final public static byte ATTR_NONE = (byte) 0;
    final public static byte ATTR_ONE = (byte) 1;
    final public static byte ATTR_TWO = (byte) 2;
    final public static byte ATTR_THREE = (byte) 3;
    final public static byte ATTR_FOUR = (byte) 4;
    final public static byte ATTR_FIVE = (byte) 5;
    final public static byte ATTR_SIX = (byte) 6;
    final public static byte ATTR_SEVEN = (byte) 7;
    final public static byte ATTR_EIGHT = (byte) 8;
    final public static byte ATTR_NINE = (byte) 9;
    final public static byte ATTR_TEN = (byte) 10;
    final public static byte DIR_DOWN = (byte) 0;
    final public static byte DIR_LEFT = (byte) 1;
    final public static byte DIR_UP = (byte) 2;
    final public static byte DIR_RIGHT = (byte) 3;
    final public static byte ANIM_STAND = (byte) 4;
    final public static byte ANIM_WALK = (byte) 5;
    final public static byte FACE_A = (byte) 1;
    final public static byte FACE_B = (byte) 2;
    final public static byte TRIGGER_A = (byte) 1;
    final public static byte TRIGGER_B = (byte) 2;
    final public static byte TRIGGER_C = (byte) 5;
    final public static byte TRIGGER_D = (byte) 6;
    final public static byte TRIGGER_E = (byte) 5;
    final public static byte TRIGGER_F = (byte) 6;
    final public static byte TRIGGER_G = (byte) 6;
    final public static byte TRIGGER_H = (byte) 7;
    final public static byte TRIGGER_I = (byte) 7;
    final public static byte KIND_A = 0;
    final public static byte KIND_B = 1;
    final public static byte KIND_C = 2;
    final public static byte KIND_D = 3;
    /**
     * Output of setTransform; shared by every scene and overwritten on each call, so a value holds
     * only until the next one.
     */
    public static int offsetX;
    public static int offsetY;
    public static int extentW;
    public static int extentH;

    /**
     * Returned by findConfigIndex when nothing matches; it is above the largest real index, 18.
     */
    final public static byte NOT_FOUND = 125;

    final public static byte CODE_NONE = (byte) 0;
    final public static byte CODE_ONE = (byte) 1;
    final public static byte CODE_TWO = (byte) 2;
    final public static byte CODE_THREE = (byte) 3;
    final public static byte CODE_FOUR = (byte) 4;
    final public static byte CODE_FIVE = (byte) 5;
    final public static byte CODE_SIX = (byte) 6;
    final public static byte CODE_SEVEN = (byte) 7;
    final public static byte CODE_EIGHT = (byte) 8;
    final public static byte CODE_NINE = (byte) 9;
    final public static byte CODE_TEN = (byte) 10;
    final public static byte CODE_ELEVEN = (byte) 11;
    final public static byte CODE_TWELVE = (byte) 12;
    final public static byte CODE_THIRTEEN = (byte) 13;
    final public static byte CODE_FOURTEEN = (byte) 14;
    final public static byte CODE_FIFTEEN = (byte) 15;
    final public static byte CODE_SIXTEEN = (byte) 16;
    final public static byte CODE_SEVENTEEN = (byte) 17;
    final public static byte CODE_EIGHTEEN = (byte) 18;
    final public static byte CODE_NINETEEN = (byte) 19;

    /**
     * Defaults until loadConfig calls setScreenSize; the half values must match the full ones, so
     * change all four through setScreenSize.
     */
    public static short SCREEN_WIDTH = 240;
    public static short SCREEN_HEIGHT = 320;
    public static short HALF_SCREEN_WIDTH = 120;
    public static short HALF_SCREEN_HEIGHT = 160;
    /**
     * Replaced by bit 0 of the config flags in loadConfig.
     */
    public static boolean extendedLookup = true;
    public static boolean FORCE_RELOAD = false;

}
