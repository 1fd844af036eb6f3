/*
 * Keeps a scrolling camera over one tile map and one scene: it reads a map file (cell flags, tile
 * layers, animated backdrop layers) and a scene file, then paints the view. Every camera and grid
 * number lives per axis in layer[axis][slot]. Each tick, updateScroll applies screen shake, takes
 * a speed from the mode (move to a target, follow an entity in host.frameSet, or free scroll) and
 * advances POS. paint draws tiles directly or, for fixed-screen maps, blits a wrapping back buffer
 * that updateScroll patches one row or column at a time. setClipRect sets the view slots, so it
 * should run before loading.
 */
package app.anim.res;

import java.io.IOException;
import app.collections.Bytes;
import app.collections.MathUtil;
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.font.Log;
import app.font.ResourceReader;

/**
 * Holds one map and one scene at a time. The host GameScene supplies load progress (flushLoad),
 * sprite banks, the actor set and the frame set whose entities the camera can follow.
 */
public class TileMap {

    // 地图画布
    private boolean cacheTiles = true;
    /**
     * Name of the tile image set now held in tileImages. loadTileImages compares against it, and
     * reset sets it back to empty.
     */
    private String mapImageName = ""; // 地图图片名
    /**
     * loadMapIfChanged skips loading when the requested name equals this. reset empties it, so the
     * next load always runs.
     */
    private String mapName = ""; // 文件名
    /**
     * Read from the first byte of the map file. When true, tiles reach the screen through
     * backBuffer instead of being drawn each frame, and animated layers are not drawn.
     */
    private boolean fixedScreen = false;
    /**
     * Allocated for the first fixed-screen map that has tile layers, and kept across later maps
     * until reset releases it. Its size therefore follows the view and tile sizes in effect when
     * it was allocated.
     */
    private ImageSprite backBuffer; //地图后备缓冲
    private CanvasPainter painter; //地图后备画布绘制器
    private ImageSprite tileImages; // 地图图块图片集
    /**
     * Holds one of the STATE_ constants. updateScroll computes SPEED from TARGET in STATE_MOVE and
     * from the followed entity in STATE_ACCEL; the other modes keep whatever SPEED was last set.
     */
    private byte moveMode;
    // layer[轴][下标], 轴 0 = x, 1 = y
    private static final byte TILE_SIZE = 0; // 图块象素尺寸
    private static final byte TILE_SHIFT = 1; // 图块位移
    private static final byte TILE_MASK = 2; // 图块掩码
    private static final byte TILE_COUNT = 3; // 图块层格子数目
    private static final byte MAP_SIZE = 4; // 地图象素尺寸
    private static final byte CELL_SIZE = 5; // 格子象素尺寸
    private static final byte CELL_SHIFT = 6; // 格子位移
    private static final byte CELL_MASK = 7; // 格子掩码
    private static final byte CELL_COUNT = 8; // 格子数目
    /**
     * Camera position in map pixels, meaning the map pixel shown at VIEW_POS on screen.
     */
    private static final byte POS = 9; // 卷轴位置
    private static final byte SCROLL_MIN = 10; // 卷轴最小值
    private static final byte SCROLL_MAX = 11; // 卷轴最大值
    /**
     * Where the followed point sits inside the view: following a point at map pixel p aims the
     * camera at p - FOCUS_OFFSET.
     */
    private static final byte FOCUS_OFFSET = 12; // 焦点偏移
    /**
     * Width of the band around the focus point. Values up to TILE_SIZE make setAxisVelocity follow
     * directly instead of using the band.
     */
    private static final byte FOCUS_RANGE = 13; // 焦点范围
    private static final byte VIEW_POS = 14; // 可视区域位置
    private static final byte VIEW_SIZE = 15; // 可视区域尺寸
    private static final byte TARGET = 16; // 目标位置
    private static final byte MAX_SPEED = 17; // 最大速度
    private static final byte SPEED = 18; // 当前速度
    /**
     * Not split by axis: layer[0][FOLLOW] holds the frame-set layer and layer[1][FOLLOW] the
     * entity index of the followed object.
     */
    private static final byte FOLLOW = 19; // 跟随对象
    private static final byte REDRAW_POS = 20; // 缓冲区重绘位置
    private static final byte REDRAW_TILE = 21; // 重绘图块
    /**
     * Screen pixel where the edge of the first visible tile lands: VIEW_POS minus the part of POS
     * that falls inside that tile.
     */
    private static final byte DRAW_OFFSET = 22; // 绘制偏移
    private static final byte FIRST_TILE = 23; // 首个可见图块
    private static final byte BUFFER_TILES = 24; // 缓冲区图块数目
    /**
     * Ring offset in the back buffer, meaning the buffer pixel that currently shows at the left or
     * top edge of the view.
     */
    private static final byte BUFFER_WRAP = 25; // 缓冲区回绕位置
    /**
     * Set to 1 by updateAxisScroll when a new row or column must be painted into the back buffer;
     * cleared once it has been painted.
     */
    private static final byte REDRAW_FLAG = 26; // 需要重绘
    private static final byte BUFFER_SIZE = 27; // 缓冲区象素尺寸
    /**
     * Per-axis camera and grid state, with layer[0] for x and layer[1] for y, indexed by the slot
     * constants above. Indexes 0 to 27 are named. Because the values are shorts, every pixel value
     * must fit in -32768..32767.
     */
    protected short[][] layer = new short[2][29];
    /**
     * Number of tile layers read from the map. With 0, the map has only cells, and the tile
     * metrics copy the cell metrics.
     */
    private byte layerCount;
    /**
     * Indexed [layer][row][col]. Ids are read as unsigned bytes: 0 leaves the spot empty, and n
     * draws frame n-1 of tileImages.
     */
    private byte[][][] tileIds;
    /**
     * Per-tile transform with the same shape as tileIds, handed to drawFrameTransformed.
     */
    private byte[][][] tileAttrs;
    /**
     * One byte per cell, indexed [row][col], read from the map and changed through setCellFlag.
     */
    private byte[][] cellFlags;
    private GameScene host;
    // static
    public static final byte STATE_STILL = 0;
    public static final byte STATE_MOVE = 1;
    public static final byte STATE_ACCEL = 2;
    public static final byte STATE_DECEL = 3;
    public static final byte STATE_SLIDE = 4;
    // need reset
    private byte animCount;
    /**
     * Six bytes per animated layer: [0] tiling bits (1 repeats x, 2 repeats y), [1] x mode in the
     * low nibble and y mode in the high nibble, [2] and [3] the x and y speeds, [4] the element
     * count, [5] the sprite-bank id of its image set.
     */
    private byte[][] animInfo;
    /**
     * Per animated layer. Slots [0] to [3] come from the file, and [2] and [3] serve as the x and
     * y tiling periods. Slots [4] and [5] are the running x and y offsets updated by getAnimValue.
     */
    private short[][] animOffsets;
    /**
     * Indexed [layer][element], six shorts each: a kind byte, an image handle or bank id, three
     * packed shorts and a final byte. The array stays null for a layer with no elements.
     */
    private short[][][] animFrames;
    private byte tileSetCount;
    /**
     * Sprite-bank ids acquired for the images of the animated layers, indexed by the template byte
     * stored in the map file.
     */
    private byte[] tileSetIds;
    /**
     * While true, modes 2 and 3 in getAnimValue stop moving their offsets, so those animated
     * layers hold still.
     */
    private boolean frozen = false;
    // 场景信息
    private short sceneId; // 场景编号
    private byte sceneVariant; // 场景变号
    private byte objectCount; // 场景物件数量
    /**
     * Holds the first-scene bytes from the scene file, which are also passed to
     * host.actorSet.loadSceneObjects.
     */
    private byte[] scriptData; // 场景数据
    /**
     * Covers the cell grid, indexed [row][col]. 0 means no object, and n means object n-1.
     */
    private byte[][] objectGrid; // 场景物件表
    private byte[] objectFlags; // 场景物件标记
    private byte[] objectNameIndex; // 场景物件名称索引
    private byte[] objectKinds; // 场景物件种类
    private byte[] objectValues;// 场景等级
    /**
     * Rows of eight bytes that loadScene reads as a destination: scene id in [0..1], variant in
     * [2], person x in [3..4], person y in [5..6] and facing in [7]. Rows are picked through
     * objectNameIndex.
     */
    private byte[][] objectTable;
    /**
     * Strings stored in pairs: for name index k, slot 2k holds the name and slot 2k+1 the
     * alternate text.
     */
    private String[] objectNames; // 场景名称表
    /**
     * Zero-based object picked by the last selectObjectAt hit; loadScene reads its table row.
     */
    private int currentObject;// 当前对象;
    // 摇晃控制
    private byte moveX, moveY; // 摇晃坐标
    /**
     * Shake amplitudes, stored as absolute values. Fade mode lowers each by 1 per tick.
     */
    private byte shakeX, shakeY; // 摇晃速度
    /**
     * Tick limit for a shake; 0 means no limit.
     */
    private short shakeLength;
    /**
     * 0 means none, 1 random, 2 fading and 3 steady, matching the SHAKE_ fields.
     */
    private byte shakeType;
    private short shakeTime;
    // 备份
    private short baseX = 0;
    /**
     * The view rectangle saved when a shake starts, which stopShake restores. viewX and viewY are
     * also refreshed at every map load.
     */
    private short baseY = 0;
    private short viewX = 240;
    private short viewY = 320;
    // 抖动类型
    public final byte SHAKE_NONE;
    /**
     * Instance constants set in the constructor. Their values are the shakeType codes that
     * updateScroll tests.
     */
    public final byte SHAKE_RANDOM;
    public final byte SHAKE_FADE;
    public final byte SHAKE_STEADY;

    // ========================================

    public TileMap(GameScene host) {
        SHAKE_NONE = 0;
        SHAKE_RANDOM = 1;
        SHAKE_FADE = 2;
        SHAKE_STEADY = 3;
        // Only the host is stored here. Every grid, table and image starts null until a map and
        // scene are loaded.
        this.host = host;
    }

    // 从可视界内位置转换到地图象素坐标
    public final int localToWorldY(int ly) {
        // Converts a screen position to a map position. With POS 100 and VIEW_POS 20, screen y 50
        // maps to map y 130; worldToLocalY is the inverse.
        return layer[1][POS] + ly - layer[1][VIEW_POS];
    }

    // 从可视界内位置转换到地图象素坐标
    public final int localToWorldX(int lx) {
        return layer[0][POS] + lx - layer[0][VIEW_POS];
    }

    // 计算地图象素转换为小图坐标
    // x,y象素坐标
    public final int pixelToTileY(int y) {
        // Returns a cell row, not a tile row, because it shifts by CELL_SHIFT. With 16-pixel
        // cells, y 35 gives 2; negative pixels round down, so -1 gives -1.
        return y >> layer[1][CELL_SHIFT];
    }

    // 计算地图象素转换为小图坐标
    // x,y象素坐标
    public final int pixelToTileX(int x) {
        return x >> layer[0][CELL_SHIFT];
    }

    // 从地点(cellx,celly)转换到可视界内位置
    public final int worldToLocalX(int lx) {
        // Converts a map position to a screen position. Map x 130 with POS 100 and VIEW_POS 20
        // gives screen x 50.
        return lx - layer[0][POS] + layer[0][VIEW_POS];
    }

    // 从地点(cellx,celly)转换到可视界内位置
    public final int worldToLocalY(int ly) {
        return ly - layer[1][POS] + layer[1][VIEW_POS];
    }

    // 获得可视屏幕内逻辑坐标
    public final int getCameraX() {
        // POS is the map pixel at the left edge of the view, not a screen coordinate.
        return layer[0][POS];
    }

    // 获得可视屏幕内逻辑坐标
    public final int getCameraY() {
        return layer[1][POS];
    }

    // 获得地图左右边界坐标
    public final int getOriginX() {
        // Returns FOCUS_OFFSET, the distance of the focus point from the camera position, as set
        // by setOrigin.
        return layer[0][FOCUS_OFFSET];
    }

    // 获得地图上下边界坐标
    public final int getOriginY() {
        return layer[1][FOCUS_OFFSET];
    }

    // 获得安全区域左右边界坐标
    public final int getExtentX() {
        return layer[0][FOCUS_RANGE];
    }

    // 获得安全区域上下边界坐标
    public final int getExtentY() {
        return layer[1][FOCUS_RANGE];
    }

    // 屏幕边界越界坐标
    public final int getMaxX() {
        // Camera position plus FOCUS_OFFSET, which is the map coordinate of the focus point for
        // the current camera.
        return layer[0][POS] + layer[0][FOCUS_OFFSET];
    }

    // 屏幕边界越界坐标
    public final int getMaxY() {
        return layer[1][POS] + layer[1][FOCUS_OFFSET];
    }

    // 计算地图小图坐标转换到象素坐标
    // x,y小图坐标
    public final int tileToPixelX(int x) {
        // Converts a cell index to pixels. With CELL_SHIFT 4, cell 3 gives 48, the cell's leading
        // edge.
        return x << layer[0][CELL_SHIFT];
    }

    // 计算地图小图坐标转换到象素坐标
    // x,y小图坐标
    public final int tileToPixelY(int y) {
        return y << layer[1][CELL_SHIFT];
    }

    // 获得可视界面宽
    public final int getViewWidth() {
        return layer[0][VIEW_SIZE];
    }

    // 获得可视界面高
    public final int getViewHeight() {
        return layer[1][VIEW_SIZE];
    }

    // 可视屏幕逻辑坐标
    public final int getClipX() {
        // Returns VIEW_POS, the screen pixel where the view starts. It is set by setClipRect and
        // shifted during shakes.
        return layer[0][VIEW_POS];
    }

    // 可视屏幕逻辑坐标
    public final int getClipY() {
        return layer[1][VIEW_POS];
    }

    // 获得地图象素宽度
    public final int getMapWidth() {
        return layer[0][MAP_SIZE];
    }

    // 获得地图象素高度
    public final int getMapHeight() {
        return layer[1][MAP_SIZE];
    }

    // 获得格子数目宽度 注意这里是格子数目，不是象素
    public final int getTileCountX() {
        // The cell count is read from the map as an unsigned byte, so it lies in 0..255.
        return layer[0][CELL_COUNT];
    }

    // 获得格子数目高度 注意这里是格子数目，不是象素
    public final int getTileCountY() {
        return layer[1][CELL_COUNT];
    }

    // 获得格子总数目i
    public final int getLayerTilesX() {
        // Counts tiles of the drawn layers, which can differ from the cell count.
        return layer[0][TILE_COUNT];
    }

    // 获得格子总数目j
    public final int getLayerTilesY() {
        return layer[1][TILE_COUNT];
    }

    // 获得速度x，象素移动
    public final int getVelocityX() {
        // Signed pixels per tick, as left by the latest updateScroll.
        return layer[0][SPEED];
    }

    // 获得速度y，象素移动
    public final int getVelocityY() {
        return layer[1][SPEED];
    }

    // 获得单个格子位移i
    public final int getShiftX() {
        return layer[0][CELL_SHIFT];
    }

    // 获得单个格子位移j
    public final int getShiftY() {
        return layer[1][CELL_SHIFT];
    }

    // 获得格子精度i
    public final int getMaskX() {
        // Equals CELL_SIZE - 1, so ANDing a pixel with it gives the offset within its cell.
        return layer[0][CELL_MASK];
    }

    // 获得格子精度j
    public final int getMaskY() {
        return layer[1][CELL_MASK];
    }

    // --------------------------------------------------
    // 输出格子象素宽度
    public final int getTileWidth() {
        return layer[0][CELL_SIZE];
    }

    // 输出格子象素高度
    public final int getTileHeight() {
        return layer[1][CELL_SIZE];
    }

    // 设置格子属性
    public final void setCellFlag(short x, short y, byte flag) {
        // x and y are cell indexes, not pixels, and must lie inside the cell grid; the array is
        // indexed [row][column].
        cellFlags[y][x] = flag;
    }

    // 判断对象是否在可视范围之内
    public boolean isRectVisible(int x, int y, int width, int height) {
        // Takes screen coordinates. The strict comparisons let a rectangle that only touches the
        // view edge count as visible: with the view at x 0..240, a box starting at x 240 is
        // visible.
        if (x > layer[0][VIEW_POS] + layer[0][VIEW_SIZE]
                || x + width < layer[0][VIEW_POS] || y > layer[1][VIEW_POS]
                + layer[1][VIEW_SIZE]
                || y + height < layer[1][VIEW_POS]) {
            return false;
        }
        return true;
    }

    // 判断点是否在可视范围之内
    public boolean isPointVisible(int x, int y) {
        // Takes map coordinates and converts them to screen coordinates before testing them
        // against the view rectangle.
        return MathUtil.inRect(worldToLocalX(x), worldToLocalY(y),
                layer[0][VIEW_POS], layer[1][VIEW_POS],
                layer[0][VIEW_SIZE], layer[1][VIEW_SIZE]);
    }

    // 设置裁剪区域
    public void setClipRect(short x, short y, short w, short h) {
        // VIEW_POS and VIEW_SIZE get their values only here. During a shake, this is called each
        // tick with the base rectangle shifted by the offset.
        layer[0][VIEW_POS] = x;
        layer[1][VIEW_POS] = y;
        layer[0][VIEW_SIZE] = w;
        layer[1][VIEW_SIZE] = h;
    }

    // 获得格子信息
    public int getCell(int x, int y) {
        // 判断是否在遮罩层范围内
        if (MathUtil
                .inRect(x, y, 0, 0, layer[0][MAP_SIZE], layer[1][MAP_SIZE])) {
            // Only reached for a point inside the map, which keeps the indexes within cellFlags.
            // With 16-pixel cells, the point (40, 70) reads cellFlags[4][2].
            int xIdx = x >> layer[0][CELL_SHIFT];
            int yIdx = y >> layer[1][CELL_SHIFT];
            return cellFlags[yIdx][xIdx];
        }
        // -1 marks a point outside the map.
        return -1;
    }

    // 计算滚动范围
    public void computeScrollRange(int originX, int originY, int windW, int windH) {
        // 不能小于窗口大小
        if (windW < layer[0][VIEW_SIZE]) {
            // Widening the window to at least the view size keeps originX + windW - VIEW_SIZE from
            // falling below originX before both values are bounded.
            windW = layer[0][VIEW_SIZE];
        }
        if (windH < layer[1][VIEW_SIZE]) {
            windH = layer[1][VIEW_SIZE];
        }
        // Both limits are passed to clampIndex with bounds 0 and MAP_SIZE - VIEW_SIZE. A 640-pixel
        // map in a 240-pixel view gives bounds 0..400, and a full-map window gives the range
        // 0..400.
        layer[0][SCROLL_MIN] = (short) MathUtil.clampIndex(originX, 0,
                layer[0][MAP_SIZE] - layer[0][VIEW_SIZE]);
        layer[0][SCROLL_MAX] = (short) MathUtil.clampIndex(originX + windW
                - layer[0][VIEW_SIZE], 0,
                layer[0][MAP_SIZE] - layer[0][VIEW_SIZE]);
        layer[1][SCROLL_MIN] = (short) MathUtil.clampIndex(originY, 0,
                layer[1][MAP_SIZE] - layer[1][VIEW_SIZE]);
        layer[1][SCROLL_MAX] = (short) MathUtil.clampIndex(originY + windH
                - layer[1][VIEW_SIZE], 0,
                layer[1][MAP_SIZE] - layer[1][VIEW_SIZE]);
    }

    // 设置滚动范围
    public void resetScroll() {
        // Sets a scroll range spanning the whole map; loadMapData calls this as its last step.
        computeScrollRange(0, 0, layer[0][MAP_SIZE], layer[1][MAP_SIZE]);
    }

    // 重置滚动状态
    public void setOrigin(int originX, int originY, int windW, int windH) {
        // Besides the focus settings, this restores the default cap of 15 pixels per tick on both
        // axes and halts motion. TARGET is left unchanged.
        layer[0][FOCUS_OFFSET] = (short) originX;
        layer[1][FOCUS_OFFSET] = (short) originY;
        layer[0][FOCUS_RANGE] = (short) windW;
        layer[1][FOCUS_RANGE] = (short) windH;
        layer[0][MAX_SPEED] = 15;
        layer[1][MAX_SPEED] = 15;
        layer[0][SPEED] = 0;
        layer[1][SPEED] = 0;
        moveMode = STATE_STILL;
    }

    // 设置最大速度
    public void setScrollSpeed(short speedX, short speedY) {
        // The caps also feed isStopped: an axis whose cap is 0 always counts as stopped.
        layer[0][MAX_SPEED] = speedX;
        layer[1][MAX_SPEED] = speedY;
    }

    // 有限速度移动
    public void startMoveTo(int x, int y, short velocityX, short velocityY) {
        // This speed only holds until the next updateScroll, which recomputes SPEED from TARGET
        // and MAX_SPEED while in STATE_MOVE.
        setVelocity(velocityX, velocityY);
        // The camera target is the point minus FOCUS_OFFSET, bounded by SCROLL_MIN and SCROLL_MAX.
        // With offset 120 and range 0..400, x 300 targets 180.
        layer[0][TARGET] = (short) MathUtil.clampIndex(x
                - layer[0][FOCUS_OFFSET], layer[0][SCROLL_MIN], layer[0][SCROLL_MAX]);
        layer[1][TARGET] = (short) MathUtil.clampIndex(y
                - layer[1][FOCUS_OFFSET], layer[1][SCROLL_MIN], layer[1][SCROLL_MAX]);
        moveMode = STATE_MOVE;
    }

    public int getMoveMode() {
        return moveMode;
    }

    // 换地图的时候快速的卷画面
    public void moveTo(int cx, int cy) {
        // Stopping first clears SPEED and the mode, so the jump is not followed by leftover
        // motion.
        stopMotion();
        // A map no wider than the view never scrolls, so its camera stays at 0.
        if (layer[0][MAP_SIZE] <= layer[0][VIEW_SIZE]) {
            layer[0][TARGET] = 0;
        } else {
            layer[0][TARGET] = (short) MathUtil.clampIndex(cx
                    - layer[0][FOCUS_OFFSET], layer[0][SCROLL_MIN],
                    layer[0][SCROLL_MAX]);
        }
        if (layer[1][MAP_SIZE] <= layer[1][VIEW_SIZE]) {
            layer[1][TARGET] = 0;
        } else {
            layer[1][TARGET] = (short) MathUtil.clampIndex(cy
                    - layer[1][FOCUS_OFFSET], layer[1][SCROLL_MIN],
                    layer[1][SCROLL_MAX]);
        }
        // reset position
        layer[0][POS] = layer[0][TARGET];
        // POS jumps straight to the target. A fixed-screen map must then repaint the whole back
        // buffer, because every buffered tile is stale.
        layer[1][POS] = layer[1][TARGET];
        if (fixedScreen) {
            paintFixedView();
        } else {
            updateAxes();
        }
    }

    // 跟随指定对象移动
    public void followEntity(short followLayer, short followIndex) {
        // The entity position is read from host.frameSet using this layer and index pair.
        layer[0][FOLLOW] = followLayer;
        layer[1][FOLLOW] = followIndex;
        moveTo(host.frameSet.getX((byte)layer[0][FOLLOW],
                layer[1][FOLLOW]),
                host.frameSet.getY((byte)layer[0][FOLLOW],
                layer[1][FOLLOW]));
        // Set after moveTo has left the mode at STATE_STILL, so following starts on the next
        // updateScroll.
        moveMode = STATE_ACCEL;
    }

    public void setTargetWithVelocity(short followLayer, short followIndex,
                                       short velocityX, short velocityY) {
        // Unlike followEntity, the camera does not jump; following starts from the current camera
        // position on the next update.
        setVelocity(velocityX, velocityY);
        layer[0][FOLLOW] = followLayer;
        layer[1][FOLLOW] = followIndex;
        moveMode = STATE_ACCEL;
    }

    // 紧急静止
    public void stopMotion() {
        // Pinning TARGET to POS keeps a later STATE_MOVE from resuming the old target.
        layer[0][TARGET] = layer[0][POS];
        layer[1][TARGET] = layer[1][POS];
        moveMode = STATE_STILL;
        layer[0][SPEED] = 0;
        layer[1][SPEED] = 0;
    }

    public void setVelocity(short xVelocity, short yVelocity) {
        // Changes speed without changing the mode. In STATE_MOVE and STATE_ACCEL the next update
        // overwrites SPEED, so the value only lasts in the other modes.
        layer[0][SPEED] = xVelocity;
        layer[1][SPEED] = yVelocity;
    }

    public void scrollBy(short xVelocity, short yVelocity) {
        // STATE_DECEL has no branch in updateScroll, so this speed goes straight to
        // MathUtil.locate each tick.
        layer[0][SPEED] = xVelocity;
        layer[1][SPEED] = yVelocity;
        moveMode = STATE_DECEL;
    }

    // 卷轴缓动
    private void setAxisVelocity(short layerDir, short refRange) {
        // TARGET first receives the entity coordinate on this axis.
        layer[layerDir][TARGET] = refRange;
        // With a narrow range, the camera heads directly for the entity minus FOCUS_OFFSET,
        // limited to MAX_SPEED per tick. For example, entity 300 with offset 120 gives target 180.
        if (layer[layerDir][FOCUS_RANGE] <= layer[layerDir][TILE_SIZE]) {
            layer[layerDir][TARGET] -= layer[layerDir][FOCUS_OFFSET];
            layer[layerDir][SPEED] = (short) MathUtil.clampDiff(
                    layer[layerDir][TARGET],
                    layer[layerDir][POS], layer[layerDir][MAX_SPEED]);
        } else {
            // A wider range passes a band centred on the focus point, and the result is negated to
            // give the camera speed. With POS 100, offset 120 and range 80, the band is 180..260.
            // TARGET keeps the raw entity coordinate in this branch.
            layer[layerDir][SPEED] = (short) -MathUtil.locateFrom(
                    layer[layerDir][TARGET], layer[layerDir][POS]
                    + layer[layerDir][FOCUS_OFFSET]
                    - layer[layerDir][FOCUS_RANGE]
                    / 2, layer[layerDir][POS]
                    + layer[layerDir][FOCUS_OFFSET]
                    + layer[layerDir][FOCUS_RANGE]
                    / 2, layer[layerDir][MAX_SPEED]);
        }
    }

    public boolean isStopped() {
        // An axis counts as stopped when it moves slower than its cap, or when its cap is 0. With
        // cap 15, speeds 14 and 0 give true, while speed 15 gives false.
        if ((Math.abs(layer[0][SPEED]) < layer[0][MAX_SPEED] || layer[0][MAX_SPEED] == 0)
                && (Math.abs(layer[1][SPEED]) < layer[1][MAX_SPEED] || layer[1][MAX_SPEED] == 0)) {
            return true;
        } else {
            return false;
        }
    }

    // 轮询游标更新
    private void updateAxis(int dir) {
        // A map that fits in the view is pinned at POS 0 and drawn from DRAW_OFFSET = VIEW_SIZE -
        // MAP_SIZE. A 200-pixel map in a 240-pixel view gets offset 40.
        if (layer[dir][MAP_SIZE] <= layer[dir][VIEW_SIZE]) {
            // 不需要滚动
            layer[dir][SPEED] = 0;
            layer[dir][POS] = 0;
            layer[dir][FIRST_TILE] = 0;
            layer[dir][DRAW_OFFSET] = (short) (layer[dir][VIEW_SIZE] - layer[dir][MAP_SIZE]);
            return;
        }
        // For negative POS the first tile stays 0 and the draw offset becomes VIEW_SIZE - POS, so
        // POS -10 with a 240-pixel view gives 250.
        if (layer[dir][POS] < 0) {
            layer[dir][DRAW_OFFSET] = (short) (layer[dir][VIEW_SIZE] - layer[dir][POS]);
            layer[dir][FIRST_TILE] = 0;
            return;
        }
        // TILE_SIZE is a power of two, so the shift and mask split POS into a tile index and an
        // offset. POS 70 with 16-pixel tiles gives tile 4 and offset 6, so drawing starts at
        // VIEW_POS - 6.
        layer[dir][FIRST_TILE] = (short) (layer[dir][POS] >> layer[dir][TILE_SHIFT]);
        layer[dir][DRAW_OFFSET] = (short) (layer[dir][VIEW_POS] - (layer[dir][POS] & layer[dir][TILE_MASK]));
    }

    // 每次滚动都要更新视线坐标
    private void updateAxes() {
        // Must run after every change to POS, because tile drawing reads FIRST_TILE and
        // DRAW_OFFSET rather than POS.
        updateAxis(0);
        updateAxis(1);
    }

    // 绘制图块
    private void paintLayers(CanvasPainter g, int layBeg, int layEnd,
                              int unclipedX0, int unclipedY0, int tileBeg,
                              int tileEnd, int tileW, int tileH, int clipX,
                              int clipY, int clipW, int clipH, boolean useCache) {
        // Declared outside the loops so the catch block can log which layer and tile failed.
        int lay = -1;
        int layTile = 0;
        // 区域结束
        int layerRegEndY = tileEnd + tileH;
        int layerRegEndX = tileBeg + tileW;
        int clipEndX = clipX + clipW;
        int clipEndY = clipY + clipH;

        // define end value of layer rendering y position
        int yend = layerRegEndY < layer[1][TILE_COUNT] ? layerRegEndY
                : layer[1][TILE_COUNT];
        // define end value of layer rendering x position
        int xend = layerRegEndX < layer[0][TILE_COUNT] ? layerRegEndX
                : layer[0][TILE_COUNT];
        // decide start position of rendering.
        int xstart = tileBeg < 0 ? 0 : tileBeg;
        // Negative starts are raised to 0 without moving the pixel origin.
        int ystart = tileEnd < 0 ? 0 : tileEnd;
        int ypos = unclipedY0;
        for (int row = ystart; row < yend; row++) {
            int xpos = unclipedX0;
            for (int col = xstart; col < xend; col++) {
                try {
                    for (lay = layBeg; lay < layEnd; lay++) {
                        // Ids are unsigned, so the byte 0xFF means tile 255 and draws frame 254.
                        layTile = Bytes.unsignedByte(tileIds[lay][row][col]);
                        if (layTile > 0) {
                            g.drawFrameTransformed(tileImages, layTile - 1,
                                    xpos, ypos, 0, tileAttrs[lay][row][col]);
                        }
                    }
                } catch (Exception e) {
                    // A failure is logged and painting moves on to the next cell. The remaining
                    // layers of the failing cell are skipped.
                    Log.log("errpr loop paint: layer:" + lay + ",row:"
                            + row + ",col:" + col);
                    Log.log("errpr loop paint: idx:" + (layTile - 1)
                            + ",mTileImage:"
                            + tileImages.getFrameCount());
                }
                // Advances one tile per column. At the clip's right edge, back-buffer drawing
                // wraps to x 0, so a column run crossing the ring continues at the left, while
                // direct drawing ends the row. With a 256-pixel buffer and 16-pixel tiles, the
                // tile after x 240 lands at 0.
                xpos += layer[0][TILE_SIZE];
                // 假如超出屏幕宽度
                if (xpos >= clipEndX) {
                    if (useCache) {
                        xpos = 0;
                    } else {
                        break;
                    }
                }
            }
            // Rows behave the same way against the bottom edge of the clip.
            ypos += layer[1][TILE_SIZE];
            if (ypos >= clipEndY) {
                if (useCache) {
                    ypos = 0;
                } else {
                    break;
                }
            }
        }
        return;
    }

    // 逻辑推进
    public void updateScroll() {
        int tx = 0, ty = 0;

        // 小范围颤抖
        //调整坐标
        if (shakeType != 0) {
            // A positive shakeLength ends the shake after that many ticks. With 0, the shake runs
            // until both amplitudes reach 0 or stopShake is called.
            if (shakeTime > shakeLength && shakeLength > 0) {
                stopShake();
            } else {
                shakeTime++;
                // 调整颤抖速度
                if (shakeX > 0 || shakeY > 0) {
                    // Fade (2) lowers each amplitude by 1 per tick before it is used, while steady
                    // (3) keeps the amplitudes as they are.
                    if (shakeType == 2 || shakeType == 3) {
                        if (shakeType == 2) {
                            if (shakeX > 0) {
                                shakeX -= 1;
                            } else if (shakeX < 0) {
                                shakeX += 1;
                            }
                            // 振幅
                            if (shakeY > 0) {
                                shakeY -= 1;
                            } else if (shakeY < 0) {
                                shakeY += 1;
                            }
                        }
                        // 左右
                        if ((shakeTime & 1) == 1) {
                            // The x sign flips every tick and the y sign every two ticks: ticks 1,
                            // 2, 3, 4 give x signs -, +, -, + and y signs +, -, -, +.
                            tx = -shakeX;
                        } else {
                            tx = shakeX;
                        }
                        // 上下
                        if ((shakeTime & 2) == 2) {
                            ty = -shakeY;
                        } else {
                            ty = shakeY;
                        }
                        // With fade, an amplitude of 4 yields offsets of size 3, 2, 1 and 0, and
                        // the shake stops on the tick both amplitudes reach 0.
                        if (shakeX <= 0 && shakeY <= 0) {
                            stopShake();
                        }
                    } else if (shakeType == 1) {
                        // Random mode takes each offset from randomInRange between minus and plus
                        // the amplitude, every tick.
                        tx = MathUtil.randomInRange(-shakeX, shakeX);
                        ty = MathUtil.randomInRange(-shakeY, shakeY);
                    }
                    // 偏移可视区域
                    setClipRect((short) (tx + baseX), (short) (ty + baseY), viewX, viewY);
                }
                // Stored as bytes for the fixed-screen blit in paint and for getEffectTimer and
                // getEffectCount.
                moveX = (byte) tx;
                moveY = (byte) ty;
            }
        }

        // 移动==============================
        if (moveMode == STATE_MOVE) {
            // The speed toward TARGET, limited by MAX_SPEED, is recomputed every tick from the
            // current position.
            layer[0][SPEED] = (short) MathUtil.clampDiff(layer[0][TARGET],
                    layer[0][POS], layer[0][MAX_SPEED]);
            layer[1][SPEED] = (short) MathUtil.clampDiff(layer[1][TARGET],
                    layer[1][POS], layer[1][MAX_SPEED]);
        } else if (moveMode == STATE_ACCEL) {
            // The followed entity is read again each tick, so the camera keeps tracking it as it
            // moves.
            short cellX = (short) host.frameSet.getX((byte) layer[0][FOLLOW],
                    layer[1][FOLLOW]);
            short cellY = (short) host.frameSet.getY((byte) layer[0][FOLLOW],
                    layer[1][FOLLOW]);
            setAxisVelocity((short) 0, cellX);
            setAxisVelocity((short) 1, cellY);
        }
        // In every mode, the speed then passes through MathUtil.locate along with the position,
        // the scroll range and the cap before it is applied.
        layer[0][SPEED] = (short) MathUtil.locate(layer[0][POS], layer[0][SPEED],
                layer[0][SCROLL_MIN], layer[0][SCROLL_MAX], layer[0][MAX_SPEED]);
        layer[1][SPEED] = (short) MathUtil.locate(layer[1][POS], layer[1][SPEED],
                layer[1][SCROLL_MIN], layer[1][SCROLL_MAX], layer[1][MAX_SPEED]);
        if (fixedScreen) {
            // 固定卷轴: 只重绘新露出的行列
            updateAxisScroll(0);
            updateAxisScroll(1);
            if (layer[0][REDRAW_FLAG] == 1) {
                // Paints the new column: one tile wide and BUFFER_TILES tall, at buffer x
                // REDRAW_POS, starting at the row ring offset and wrapping at the buffer bottom.
                paintLayers(painter, 0, layerCount, layer[0][REDRAW_POS],
                        layer[1][BUFFER_WRAP], layer[0][REDRAW_TILE],
                        layer[1][FIRST_TILE], 1,
                        layer[1][BUFFER_TILES], 0, 0,
                        layer[0][BUFFER_SIZE],
                        layer[1][BUFFER_SIZE], true);
                layer[0][REDRAW_FLAG] = 0;
            }
            if (layer[1][REDRAW_FLAG] == 1) {
                // Paints the new row: one tile tall and BUFFER_TILES wide, at buffer y REDRAW_POS,
                // starting at the column ring offset and wrapping at the buffer's right edge.
                paintLayers(painter, 0, layerCount, layer[0][BUFFER_WRAP],
                        layer[1][REDRAW_POS], layer[0][FIRST_TILE],
                        layer[1][REDRAW_TILE], layer[0][BUFFER_TILES], 1, 0,
                        0, layer[0][BUFFER_SIZE],
                        layer[1][BUFFER_SIZE], true);
                layer[1][REDRAW_FLAG] = 0;
            }
        } else {
            // Scrolling maps apply the speed here and then rederive the first tile and draw
            // offset.
            layer[0][POS] += layer[0][SPEED];
            layer[1][POS] += layer[1][SPEED];
            updateAxes();
        }
        // Only STATE_MOVE ends by itself, once both axes are below their caps. Following continues
        // until another mode is set.
        if (moveMode == STATE_MOVE && isStopped()) {
            stopMotion();
        }
    }

    // 渲染
    public void paint(CanvasPainter g) {
        // The clip starts at the later of the view start and the draw offset, and is no larger
        // than the map. A map smaller than the view therefore paints only its own area.
        short clipX = layer[0][VIEW_POS] > layer[0][DRAW_OFFSET] ? layer[0][VIEW_POS]
                : layer[0][DRAW_OFFSET];
        short clipY = layer[1][VIEW_POS] > layer[1][DRAW_OFFSET] ? layer[1][VIEW_POS]
                : layer[1][DRAW_OFFSET];
        short clipW = layer[0][VIEW_SIZE] > layer[0][MAP_SIZE] ? layer[0][MAP_SIZE]
                : layer[0][VIEW_SIZE];
        short clipH = layer[1][VIEW_SIZE] > layer[1][MAP_SIZE] ? layer[1][MAP_SIZE]
                : layer[1][VIEW_SIZE];
        g.setClip(clipX, clipY, clipW, clipH);
        if (!fixedScreen) {
            // 绘制动画层
            for (int i = 0; i < animCount; i++) {
                // Animated layers are drawn before the tiles, so tiles cover them. The x value
                // uses the low mode nibble, running offset slot 4 and speed slot 2; the y value
                // uses the high nibble, slot 5 and speed slot 3.
                int x = getAnimValue(i, animInfo[i][1] & 0x0F, 0,
                        4, 2);
                int y = getAnimValue(i, (animInfo[i][1] >> 4) & 0x0F,
                        1, 5, 3);
                if (animInfo[i][0] != 0) {
                    // 弹幕式layer绘制
                    byte patternControl = animInfo[i][0];
                    // Tiling fills up to the right and bottom edges of the view.
                    int layerMaxX = layer[0][VIEW_POS] + layer[0][VIEW_SIZE];
                    int layerMaxY = layer[1][VIEW_POS] + layer[1][VIEW_SIZE];
                    int layerXStart = x;

                    int len = x;
                    int inc = y;
                    short yi = 0;
                    short xi = 0;
                    // x方向平铺
                    boolean patternXrepeat = (patternControl & 0x01) == 1;
                    // y方向平铺
                    boolean patternYrepeat = (patternControl & 0x02) == 2;
                    if (patternXrepeat) {
                        // Tiling starts at the offset modulo the period. Java's % keeps the sign,
                        // so x -70 with period 64 starts at -6.
                        len = x % animOffsets[i][2];
                        xi = animOffsets[i][2];
                        layerXStart = len;
                    }
                    if (patternYrepeat) {
                        inc = y % animOffsets[i][3];
                        yi = animOffsets[i][3];
                    }
                    // A non-repeating axis draws once and breaks, which also stops its zero step
                    // from looping forever. If the start already lies past the view's right or
                    // bottom edge, nothing is drawn.
                    for (int j = inc; j < layerMaxY; j += yi) {
                        for (int k = len; k < layerMaxX; k += xi) {
                            paintAnimLayer(g, i, k, j);
                            if (!patternXrepeat)
                                break;
                        }
                        if (!patternYrepeat)
                            break;
                        // Each new row restarts at the first column.
                        len = layerXStart;
                    }
                } else {
                    paintAnimLayer(g, i, x, y);
                }
            }
            // 绘制图块层
            paintLayers(g, 0, layerCount, layer[0][DRAW_OFFSET],
                    layer[1][DRAW_OFFSET], layer[0][FIRST_TILE],
                    layer[1][FIRST_TILE], layer[0][TILE_COUNT],
                    layer[1][TILE_COUNT], layer[0][VIEW_POS],
                    layer[1][VIEW_POS], layer[0][VIEW_SIZE],
                    layer[1][VIEW_SIZE], false);
        } else {
            // 从后备缓冲分块绘制
            int sw = backBuffer.getWidth2() - layer[0][BUFFER_WRAP];
            // sw and sh are the buffer pixels from the ring offset to the buffer's right and
            // bottom edges. That part goes at the top-left of the view, and the part before the
            // ring offset follows to its right and below. With a 256-pixel buffer and wrap 48, 208
            // pixels come first, then 48.
            int sh = backBuffer.getHeight2() - layer[1][BUFFER_WRAP];
            int tox = layer[0][DRAW_OFFSET] + moveX;
            int toy = layer[1][DRAW_OFFSET] + moveY;
            // During a shake, the view rectangle is filled first, covering the strip that the
            // shifted image leaves bare.
            if (moveX != 0 || moveY != 0) {
                g.fillRect(getClipX(), getClipY(), getViewWidth(),
                        getViewHeight());
            }
            // 左上显示
            g.drawFrameRegion(backBuffer, tox, toy, 0, layer[0][BUFFER_WRAP],
                    layer[1][BUFFER_WRAP], sw, sh);
            // 左下显示
            if (layer[1][BUFFER_WRAP] > 0) {
                // Bottom piece: buffer rows above the ring offset, placed under the first piece.
                g.drawFrameRegion(backBuffer, tox, sh + toy, 0,
                        layer[0][BUFFER_WRAP], 0, sw, layer[1][BUFFER_WRAP]);
            }
            // 右上显示
            if (layer[0][BUFFER_WRAP] > 0) {
                // Right pieces: buffer columns left of the ring offset, placed after the first sw
                // pixels.
                g.drawFrameRegion(backBuffer, sw + tox, toy, 0, 0,
                        layer[1][BUFFER_WRAP], layer[0][BUFFER_WRAP], sh);
                // 右下显示
                if (layer[1][BUFFER_WRAP] > 0) {
                    g
                            .drawFrameRegion(backBuffer, sw + tox, sh + toy,
                                    0, 0, 0, layer[0][BUFFER_WRAP],
                                    layer[1][BUFFER_WRAP]);
                }
            }
        }
        // 重置clip
        g.resetClip();
    }

    // 固定卷轴模式更新画布
    private void paintFixedView() {
        // Recomputes FIRST_TILE and DRAW_OFFSET with the scrolling rules, then repaints the whole
        // buffer with both ring offsets reset to 0.
        updateAxes();

        painter.setRgbAndResetClip(0, 0, 0);
        layer[0][BUFFER_WRAP] = 0;
        layer[1][BUFFER_WRAP] = 0;
        // Fills BUFFER_TILES columns and rows starting at the first visible tile. No wrap is
        // needed because drawing starts at 0.
        paintLayers(painter, 0, layerCount, 0, 0, layer[0][FIRST_TILE],
                layer[1][FIRST_TILE], layer[0][BUFFER_TILES],
                layer[1][BUFFER_TILES], 0, 0, painter.getClipWidth(), painter
                .getClipHeight(), false);
    }

    // 固定滚动情况
    private void updateAxisScroll(int dir) {
        // A map that fits in the view is centred, so a 200-pixel map in a 240-pixel view draws at
        // 20. Its speed becomes 0, so the check below returns.
        if (layer[dir][MAP_SIZE] <= layer[dir][VIEW_SIZE]) {
            // 不需要滚动
            layer[dir][SPEED] = 0;
            layer[dir][POS] = 0;
            layer[dir][DRAW_OFFSET] = (short) ((layer[dir][VIEW_SIZE] - layer[dir][MAP_SIZE]) / 2);
            layer[dir][BUFFER_WRAP] = 0;
        }
        if (layer[dir][SPEED] == 0) {
            return;
        } else {
            // In fixed mode POS only moves here; a zero speed leaves the tiles and ring offsets
            // untouched.
            layer[dir][POS] += layer[dir][SPEED];
        }
        // 检查卷轴
        if (layer[dir][POS] >= layer[dir][MAP_SIZE]
                - layer[dir][VIEW_SIZE]) {
            // At or past the far end, POS becomes MAP_SIZE - VIEW_SIZE + 1, so a 640-pixel map in
            // a 240-pixel view sets 401.
            layer[dir][POS] = layer[dir][MAP_SIZE];
            layer[dir][POS] -= layer[dir][VIEW_SIZE] - 1;
        } else if (layer[dir][POS] < 0) {
            // 边界控制
            layer[dir][POS] = 0;
            // POS is held at 0 with no offset inside the tile, and returning here skips the tile
            // and ring updates.
            layer[dir][DRAW_OFFSET] = layer[dir][VIEW_POS];
            return;
        }
        // Tile index of the new camera position, computed as in updateAxis.
        short cx = (short) (0 + (layer[dir][POS] >> layer[dir][TILE_SHIFT]));
        layer[dir][DRAW_OFFSET] = layer[dir][VIEW_POS];
        layer[dir][DRAW_OFFSET] -= layer[dir][POS]
                & layer[dir][TILE_MASK];
        // A new first tile means one row or column has left the view and another has entered.
        if (cx != layer[dir][FIRST_TILE]) {
            layer[dir][FIRST_TILE] = cx;
            // 检查更新方向
            if (layer[dir][SPEED] > 0) {
                // Scrolling forward moves the ring offset one tile on, and the slot just left
                // shows the new trailing tile FIRST_TILE + BUFFER_TILES - 1. With a 256-pixel
                // buffer and 16-pixel tiles, wrap 240 plus 16 reaches 256, so the offset resets to
                // 0 and the redraw goes at 240.
                if (layer[dir][BUFFER_WRAP] + layer[dir][TILE_SIZE] >= layer[dir][BUFFER_SIZE]) {
                    // 缓冲区回绕,重新置0
                    layer[dir][BUFFER_WRAP] = 0;
                    layer[dir][REDRAW_POS] = layer[dir][BUFFER_SIZE];
                    layer[dir][REDRAW_POS] -= layer[dir][TILE_SIZE];
                } else {
                    layer[dir][BUFFER_WRAP] += layer[dir][TILE_SIZE];
                    layer[dir][REDRAW_POS] = layer[dir][BUFFER_WRAP];
                    layer[dir][REDRAW_POS] -= layer[dir][TILE_SIZE];
                }
                layer[dir][REDRAW_TILE] = layer[dir][FIRST_TILE];
                layer[dir][REDRAW_TILE] += layer[dir][BUFFER_TILES] - 1;
            } else {
                // Scrolling back moves the ring offset one tile back, first wrapping 0 to
                // BUFFER_SIZE. The new FIRST_TILE is painted into the slot it now points at.
                if (layer[dir][BUFFER_WRAP] == 0) {
                    layer[dir][BUFFER_WRAP] = layer[dir][BUFFER_SIZE];
                }
                layer[dir][BUFFER_WRAP] -= layer[dir][TILE_SIZE];
                layer[dir][REDRAW_POS] = layer[dir][BUFFER_WRAP];
                layer[dir][REDRAW_TILE] = layer[dir][FIRST_TILE];
            }
            // updateScroll reads this flag and clears it after painting; it is cleared here when
            // no tile changed.
            layer[dir][REDRAW_FLAG] = 1;
        } else {
            layer[dir][REDRAW_FLAG] = 0;
        }
    }

    // 固定画面模式
    public void setFrozen(boolean b) {
        // Only affects modes 2 and 3 of getAnimValue.
        frozen = b;
    }

    // 获取动画播放数值
    private int getAnimValue(int idx, int controlMode, int layer, int controlValue,
                             int controlSpeed) {
        // The parameter named layer is the axis and hides the field, which is why the field is
        // reached as this.layer.
        int ret = 0;
        int move = 0;
        switch (controlMode) {
            case 0:
                break;
            case 1:
                // 采用绝对位置
                ret = -this.layer[layer][POS];
                break;
            case 2:
                // 采用绝对时间
                if (!frozen) {
                    // Mode 2 moves by the speed byte on every call, and paint makes one call per
                    // axis for each layer, so speed 2 shifts 2 pixels per paint.
                    animOffsets[idx][controlValue] -= animInfo[idx][controlSpeed];
                }
                ret = animOffsets[idx][controlValue];
                break;
            case 3:
                // 采用相对时间
                if (animInfo[idx][controlSpeed] > 0) {
                    // Mode 3 follows camera speed scaled by a power of two. Speed byte 2 turns
                    // camera speed 9 into 2 (9 >> 2), and a positive camera speed below 4 still
                    // moves 1. A negative byte multiplies instead: -1 turns 9 into 18.
                    move = this.layer[layer][SPEED] >> animInfo[idx][controlSpeed];
                    if (this.layer[layer][SPEED] > 0 && move == 0) {
                        move = 1;
                    }
                } else if (animInfo[idx][controlSpeed] < 0) {
                    move = this.layer[layer][SPEED] << -animInfo[idx][controlSpeed];
                } else if (animInfo[idx][controlSpeed] == 0) {
                    // 假若为0则重置偏移量！
                    animOffsets[idx][controlValue] = (short) -this.layer[layer][POS];
                }
                // With speed byte 0, the offset was just reset to -POS and move stays 0, so the
                // result matches mode 1.
                if (!frozen) {
                    animOffsets[idx][controlValue] -= move;
                }
                ret = animOffsets[idx][controlValue];
                break;
            default:
                // Modes above 3 land here. The offset only advances when the low (x) nibble equals
                // 4, whichever axis is being computed, and frozen is not consulted.
                if ((animInfo[idx][1] & 0x0F) == 4) {
                    animOffsets[idx][controlValue] -= animInfo[idx][controlSpeed];
                    ret = animOffsets[idx][controlValue];
                }
                break;
        }
        return ret;
    }

    // 绘制动画层的所有元素
    private void paintAnimLayer(CanvasPainter g, int idx, int x, int y) {
        // Draws animInfo[idx][4] elements, all at the same x and y.
        for (int i = 0; i < animInfo[idx][4]; i++) {
            host.drawElement(g, animFrames[idx][i], 0, x, y, 0);
        }
    }

    public void setAnimSpanX(int idx, byte xstep) {
        // Speed byte for x, read by modes 2 and 3.
        animInfo[idx][2] = xstep;
    }

    public void setAnimSpanY(int idx, byte ystep) {
        animInfo[idx][3] = ystep;

    }

    // 设置x坐标采用何种模式
    public void setAnimModeX(int idx, byte xmode) {
        // Keeps the y nibble and ORs xmode into the x nibble. An xmode above 15 would also set y
        // bits.
        animInfo[idx][1] &= 0xF0;
        animInfo[idx][1] |= xmode;
    }

    // 设置y坐标采用何种模式
    public void setAnimModeY(int idx, byte ymode) {
        animInfo[idx][1] &= 0x0F;
        // ymode 3 becomes 0x30 in the high nibble, while the low x nibble is kept.
        animInfo[idx][1] |= (ymode << 4);
    }

    private void loadMapIfChanged(String name) {
        // A matching name keeps all loaded map data, tiles and animated-layer state as they are.
        if (mapName.equals(name)) {
            Log.log("skip load map");
            return;
        }
        // Clears the tile-set id list before the new map acquires its own.
        resetTileSets();
        host.flushLoad(1);
        // load map data
        loadMapData(name);
    }

    private void loadMapData(String name) {
        // The view size at load time becomes the size that shakes restore, so setClipRect has to
        // run before loading.
        viewX = (short) getViewWidth();
        viewY = (short) getViewHeight();
        ResourceReader input = new ResourceReader();
        mapName = name;
        // Map files are read from /mp/<name>.dat.
        input.open(new StringBuffer("/mp/").append(name).append(
                ".dat").toString());
        try {
            // 处理固定地图
            fixedScreen = input.readByte() == 1;
            host.flushLoad(1);
            /* 地图格子信息 */
            layer[0][CELL_SHIFT] = input.readByte();
            layer[1][CELL_SHIFT] = input.readByte();
            // Sizes are powers of two taken from the shifts: shift 4 gives cell size 16 and mask
            // 15. The map's pixel size is the count shifted the same way, so 40 cells of 16 give
            // 640, and the result must fit in a short.
            layer[0][CELL_SIZE] = (short) (1 << layer[0][CELL_SHIFT]);
            layer[1][CELL_SIZE] = (short) (1 << layer[1][CELL_SHIFT]);
            layer[0][CELL_MASK] = (short) (layer[0][CELL_SIZE] - 1);
            layer[1][CELL_MASK] = (short) (layer[1][CELL_SIZE] - 1);
            layer[0][CELL_COUNT] = (short) Bytes.unsignedByte(input.readByte());
            layer[1][CELL_COUNT] = (short) Bytes.unsignedByte(input.readByte());
            layer[0][MAP_SIZE] = (short) (layer[0][CELL_COUNT] << layer[0][CELL_SHIFT]);
            layer[1][MAP_SIZE] = (short) (layer[1][CELL_COUNT] << layer[1][CELL_SHIFT]);
            // 屏幕属性
            cellFlags = new byte[layer[1][CELL_COUNT]][layer[0][CELL_COUNT]];
            for (int i = 0; i < layer[1][CELL_COUNT]; i++) {
                // 读取属性
                cellFlags[i] = input.readFully(cellFlags[i], 0,
                        layer[0][CELL_COUNT]);
            }
            host.flushLoad(1);
            // 地图图块
            layerCount = input.readByte();
            // With tile layers: image name, tile shifts and counts, then for each layer and row
            // the id bytes followed by that row's attribute bytes.
            if (layerCount > 0) {
                String imageName = input.readLengthString();
                /* 地图图块信息 */
                layer[0][TILE_SHIFT] = input.readByte();
                layer[1][TILE_SHIFT] = input.readByte();
                layer[0][TILE_SIZE] = (short) (1 << layer[0][TILE_SHIFT]);
                layer[1][TILE_SIZE] = (short) (1 << layer[1][TILE_SHIFT]);
                layer[0][TILE_MASK] = (short) (layer[0][TILE_SIZE] - 1);
                layer[1][TILE_MASK] = (short) (layer[1][TILE_SIZE] - 1);
                layer[0][TILE_COUNT] = (short) Bytes.unsignedByte(input.readByte());
                layer[1][TILE_COUNT] = (short) Bytes.unsignedByte(input.readByte());
                /* 地图图块数据 */
                tileIds = new byte[layerCount][layer[1][TILE_COUNT]][layer[0][TILE_COUNT]];
                tileAttrs = new byte[layerCount][layer[1][TILE_COUNT]][layer[0][TILE_COUNT]];
                // 这里先把空间全部分配
                host.flushLoad(1);
                // 读取tile
                for (int i = 0; i < layerCount; i++) {
                    // read layer
                    host.flushLoad(1);
                    for (int j = 0; j < layer[1][TILE_COUNT]; j++) {
                        tileIds[i][j] = input.readFully(tileIds[i][j], 0,
                                layer[0][TILE_COUNT]);
                        tileAttrs[i][j] = input.readFully(tileAttrs[i][j], 0,
                                layer[0][TILE_COUNT]);
                    }
                }
                host.flushLoad(1);
                // A failed image load is printed, and loading goes on without tile images.
                try {
                    // 加载mapimage数据
                    loadTileImages(imageName);
                } catch (Exception e) {
                    System.out.println("se_loadMapTileImage error");
                }
                host.flushLoad(1);

            } else {
                // Without tile layers, the tile metrics copy the cell metrics, so scrolling and
                // buffer sizing still have a tile size.
                layer[0][TILE_SHIFT] = layer[0][CELL_SHIFT];
                layer[1][TILE_SHIFT] = layer[1][CELL_SHIFT];
                layer[0][TILE_SIZE] = (short) (1 << layer[0][TILE_SHIFT]);
                layer[1][TILE_SIZE] = (short) (1 << layer[1][TILE_SHIFT]);
                layer[0][TILE_MASK] = (short) (layer[0][TILE_SIZE] - 1);
                layer[1][TILE_MASK] = (short) (layer[1][TILE_SIZE] - 1);
                host.flushLoad(1);
            }
            host.flushLoad(1);
            /* 地图动画效果 */
            try {
                // Animated layers are read in their own try block, so an error there keeps the map
                // data already read.
                animCount = input.readByte();
                if (animCount > 0) {
                    // 加载动画数据
                    tileSetCount = input.readByte();
                    tileSetIds = new byte[tileSetCount];
                    // 读取动画要用到的图片
                    for (int i = 0; i < tileSetCount; i++) {
                        // 读取动画tile文件名称
                        tileSetIds[i] = (byte) host.spriteBanks.acquire(input.readLengthString(),
                                (byte) 0);
                    }
                    host.flushLoad(1);
                    animInfo = new byte[animCount][6];
                    animOffsets = new short[animCount][6];
                    animFrames = new short[animCount][][];
                    for (int i = 0; i < animCount; i++) {
                        animInfo[i][4] = input.readByte();
                        if (animInfo[i][4] > 0) {

                            // 读取动画参数
                            animFrames[i] = new short[animInfo[i][4]][6];
                            // 读取模板id
                            byte tpl = input.readByte();

                            // The template byte selects an entry of tileSetIds, which has just
                            // been filled above.
                            animInfo[i][5] = tileSetIds[tpl];
                            // Reads the first four bytes (tiling, modes, speeds) after slots [4]
                            // and [5] have already been set.
                            animInfo[i] = input.readFully(animInfo[i], 0, 4);
                            for (int m = 0; m < 4; m++) {
                                animOffsets[i][m] = input.readPackedShort();
                            }
                            // 读取层坐标
                            for (int j = 0; j < animInfo[i][4]; j++) {
                                animFrames[i][j][0] = input.readByte();
                                // Kind 2 elements store the bank entry's handle, and other kinds
                                // store the bank id.
                                if (animFrames[i][j][0] == 2) {
                                    animFrames[i][j][1] = host.spriteBanks
                                            .getEntry(animInfo[i][5]).getHandle();
                                } else {
                                    animFrames[i][j][1] = animInfo[i][5];
                                }
                                animFrames[i][j][2] = input.readPackedShort();
                                animFrames[i][j][3] = input.readPackedShort();
                                animFrames[i][j][4] = input.readPackedShort();
                                animFrames[i][j][5] = input.readByte();
                            }
                        }
                        host.flushLoad(1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("se_load ani layer error");
            }
        } catch (Exception e) {
            // A read error is printed, and loading continues with whatever slots were already set.
            System.out.println("loadmapdata error");
            e.printStackTrace();
        }
        host.flushLoad(1);
        // 关闭输入流
        input.close();
        System.out.println("mTileLayerCount:" + layerCount);
        // Fixed maps need the back buffer and a full first paint; maps without tile layers skip
        // both.
        if (fixedScreen && layerCount > 0) {
            host.flushLoad(1);
            // The buffer covers the view plus one tile per axis: a 240-pixel view with 16-pixel
            // tiles gives 256 / 16 = 16 tiles, or 256 pixels.
            if (backBuffer == null) {
                // 后备缓冲按屏幕尺寸加一格图块分配
                layer[0][BUFFER_TILES] = (short) MathUtil.divideRound(layer[0][VIEW_SIZE]
                                + layer[0][TILE_SIZE], layer[0][TILE_SIZE], true);
                layer[0][BUFFER_SIZE] = (short) (layer[0][BUFFER_TILES] << layer[0][TILE_SHIFT]);
                layer[1][BUFFER_TILES] = (short) MathUtil.divideRound(layer[1][VIEW_SIZE]
                                + layer[1][TILE_SIZE], layer[1][TILE_SIZE], true);
                layer[1][BUFFER_SIZE] = (short) (layer[1][BUFFER_TILES] << layer[1][TILE_SHIFT]);
                backBuffer = ImageSprite.createBlankImage(layer[0][BUFFER_SIZE],
                        layer[1][BUFFER_SIZE]);
                painter = CanvasPainter.create(backBuffer);

            }
            // A fixed map is always painted first from its top-left corner.
            layer[0][POS] = 0;
            layer[1][POS] = 0;
            paintFixedView();
            host.flushLoad(1);
        }
        // Runs last, so scrolling is bounded by the size of the new map.
        resetScroll();
    }

    // release last tiles
    private void releaseTileImages() {
        if (tileImages != null) {
            // The field is cleared after release2, so a later call does nothing.
            tileImages.release2();
            tileImages = null;
        }
    }

    // reset animation tilesets
    private void resetTileSets() {
        // Only forgets the ids; entries acquired from host.spriteBanks are not touched here.
        tileSetCount = 0;
        tileSetIds = null;
    }

    private void loadTileImages(String mapImage) {
        // check tile image
        boolean same = mapImage.equals(mapImageName);
        boolean pass = false;
        if (same && cacheTiles == false) {
            pass = true;
        }
        // The name is stored before the early return, so the next comparison sees it.
        mapImageName = null;
        mapImageName = mapImage;
        // check pass
        if (pass) {
            Log.log("skip load map image");
            return;
        }
        if (!same || cacheTiles) {
            host.flushLoad(1);
            // release last tiles
            releaseTileImages();
        }
        if (cacheTiles) {
            // Each non-empty tile in every layer marks frame id-1, so id 5 marks slot 4. Ids run
            // 1..255, so 256 slots cover them all.
            boolean[] used = new boolean[256];
            for (int l = 0, i; l < layerCount; l++) {
                // read layer
                host.flushLoad(1);
                for (i = 0; i < layer[1][TILE_COUNT]; i++) {
                    for (int j = 0, k; j < layer[0][TILE_COUNT]; j++) {
                        k = Bytes.unsignedByte(tileIds[l][i][j]);// 图片
                        if (k > 0) {
                            used[k - 1] = true;
                        }
                    }
                }
            }
            host.flushLoad(1);

            tileImages = new ImageSprite();
            host.flushLoad(1);
            // Passes the image name with .dat appended, together with the used mask, to loadImage.
            tileImages.loadImage(new StringBuffer(mapImageName).append(
                    ".dat").toString(), used);
            host.flushLoad(1);
        } else {
            host.flushLoad(1);
            tileImages = ImageSprite
                    .loadDataImage(new StringBuffer(mapImageName)
                            .append(".dat").toString());
            host.flushLoad(1);
        }
    }

    // =======================================================================

    // 读取场景信息
    public void loadScene() {
        
        // 获取场景名称索引
        sceneId = Bytes.packShort(objectTable[objectNameIndex[currentObject]][0], objectTable[objectNameIndex[currentObject]][1], false);// 场景数值编号
        // The destination comes from the table row of the current object, read before
        // readSceneObjects replaces objectTable. A scene must already be loaded and currentObject
        // chosen, normally by selectObjectAt.
        sceneVariant = objectTable[objectNameIndex[currentObject]][2];// 场景变号
        host.flushLoad(1);
        
        // The person's entry position and facing, applied after the new scene has been read.
        short personX = Bytes.packShort(objectTable[objectNameIndex[currentObject]][3], objectTable[objectNameIndex[currentObject]][4], false);
        short personY = Bytes.packShort(objectTable[objectNameIndex[currentObject]][5], objectTable[objectNameIndex[currentObject]][6], false);
        byte personDir = objectTable[objectNameIndex[currentObject]][7];
        ResourceReader input = new ResourceReader();
        try {
            // 场景文件
            host.flushLoad(1);
            // Scene files are named from the id and variant, so id 12 with variant 0 opens
            // /sc/sc12a0.dat.
            input
                    .open(new StringBuffer("/sc/sc")
                            .append(sceneId).append("a").append(sceneVariant)
                            .append(".dat").toString());
            // 地图文件
            loadMapIfChanged(input.readLengthString());
            // The camera jumps to the map origin, bounded by the scroll range that resetScroll
            // set.
            moveTo(0, 0);// 地图 0 0
            // The length is a signed byte, so only 1..127 bytes of script data are read.
            byte dataLength = input.readByte();// 第一场景数据
            host.flushLoad(1);
            if (dataLength > 0) {
                if (scriptData != null) {
                    scriptData = null;
                }
                scriptData = input.readBytes(dataLength);
                host.actorSet.loadSceneObjects(scriptData);// 场景数据
            }
            host.flushLoad(1);
            // 读取场景人物的帧组信息
            host.frameSet.loadLayers(input);

            // 读取场景物件信息
            readSceneObjects(input);

            // 结束操作
            input.close();
            // 设置第一个人物坐标
            host.flushLoad(1);
            // Runs after the frame layers are loaded. host.layerCount and host.mapId fill the same
            // two arguments that getX takes as layer and index.
            host.frameSet.setPosition(host.layerCount, host.mapId, personX, personY);// 设置人物的坐标
            host.frameSet.setDirection(host.layerCount, host.mapId, personDir);// 人物面向
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error the stream is closed, and the scene stays partly loaded.
            input.close();
        }
    }

    // 读取场景物件表
    private void readSceneObjects(ResourceReader input) throws IOException {
        // 生成物件数组
        objectGrid = new byte[layer[1][CELL_COUNT]][layer[0][CELL_COUNT]];
        // The object grid has the cell grid's size, so this must follow the map load.
        for (int i = 0; i < layer[1][CELL_COUNT]; i++) {
            objectGrid[i] = input.readFully(objectGrid[i], 0,
                    layer[0][CELL_COUNT]);
        }
        // Counts are signed bytes; a count of 128 or more reads as negative, and the object tables
        // are then skipped.
        objectCount = input.readByte();
        host.flushLoad(1);
        if (objectCount > 0) {
            objectFlags = new byte[objectCount];
            objectNameIndex = new byte[objectCount];
            objectKinds = new byte[objectCount];
            objectValues = new byte[objectCount];
            // Four parallel arrays of objectCount bytes, read in this order.
            objectFlags = input.readFully(objectFlags, 0, objectCount);
            objectNameIndex = input.readFully(objectNameIndex, 0, objectCount);
            objectKinds = input.readFully(objectKinds, 0, objectCount);
            objectValues = input.readFully(objectValues, 0, objectCount);
            byte meta = input.readByte();
            host.flushLoad(1);
            if (meta > 0) {
                // meta rows of eight bytes each, used as destinations by loadScene.
                objectTable = new byte[meta][8];
                for (int j = 0; j < meta; j++) {
                    objectTable[j] = input.readFully(objectTable[j], 0, 8);
                }
            }
            // 读取物件的名称列表
            host.flushLoad(1);
            byte objNames;
            if ((objNames = input.readByte()) > 0) {
                // Names come in pairs, so objNames 3 reads 6 strings.
                objectNames = new String[objNames << 1];
                for (int i = 0; i < objNames << 1; i++) {
                    objectNames[i] = input.readLengthString();
                }
            }
            host.flushLoad(1);
        }

    }

    // 直接载入场景文件
    public void loadSceneFile(short sceneNo, byte sceneSrc) {
        // Unlike loadScene, this always reloads the map, even under the same name, and sets no
        // person position.
        sceneId = sceneNo;
        sceneVariant = sceneSrc;
        ResourceReader input = new ResourceReader();
        try {
            // 读取场景文件 和 map文件
            host.flushLoad(1);
            input
                    .open(new StringBuffer("/sc/sc")
                            .append(sceneId).append("a").append(sceneVariant)
                            .append(".dat").toString());
            /* 读取地图文件 */
            loadMapData(input.readLengthString());
            host.flushLoad(1);
            moveTo(0, 0);
            byte dataLength;
            if ((dataLength = input.readByte()) > 0) {// 假如第一个字节读到了值
                scriptData = input.readBytes(dataLength);// 准备第一场景数据
                host.actorSet.loadSceneObjects(scriptData);// 场景数据
            }
            host.flushLoad(1);
            // 读取场景人物的帧组信息
            host.frameSet.loadLayers(input);
            // 读取场景物件信息
            host.flushLoad(1);
            readSceneObjects(input);
            host.flushLoad(1);
            // 结束操作
            input.close();
            host.flushLoad(1);
        } catch (IOException e) {
            e.printStackTrace();// 异常
            input.close();
        }
    }

    // 释放此地图所占内存.
    public void reset() {
        // Releases map, image and scene data so the next load starts empty. The cleared names make
        // loadMapIfChanged and loadTileImages load again.
        host.flushLoad(1);
        // 释放场景物件帧集
        host.frameSet.resetLayers();
        host.flushLoad(1);
        host.flushLoad(1);
        layerCount = 0; // 显示图块层数清零
        tileIds = null;
        tileAttrs = null;
        cellFlags = null;
        animCount = 0; // 生成动画层数清零
        animInfo = null;
        animOffsets = null;
        animFrames = null;
        host.flushLoad(1);
        // 释放地图图片集
        resetTileSets();
        host.flushLoad(1);
        releaseTileImages();
        host.flushLoad(1);
        // The back buffer is released as well, so the next fixed map allocates one sized for its
        // own view and tiles.
        if (backBuffer != null) {
            backBuffer.release2();
            backBuffer = null;
            painter = null;
        }
        host.flushLoad(1);
        mapImageName = ""; // 地图图片名设为空文件名
        mapName = "";
        host.flushLoad(1);
        scriptData = null;
        objectGrid = null;
        objectFlags = null;
        objectNameIndex = null;
        objectKinds = null;
        objectValues = null;
        objectTable = null;
        objectNames = null;
    }

    // 获得抖动的偏移坐标
    public final byte getEffectTimer() {
        // The current x shake offset in pixels, or 0 when no shake is running.
        return moveX;
    }

    // 获得抖动的偏移坐标
    public final byte getEffectCount() {
        return moveY;
    }

    // 开始抖动环境
    public void startShake(byte type, byte xStrength, byte yStrength,
                            short vibratePeriod) {
        // Ignored while a shake still has amplitude, so a new shake cannot cut into a running one
        // unless stopShake comes first.
        if (shakeX != 0 || shakeY != 0) {
            return;
        }
        shakeType = type;
        // Type 0 stops any running shake.
        if (shakeType == 0) {
            stopShake();
            return;
        }
        shakeLength = vibratePeriod;
        shakeTime = 0;
        moveX = 0;
        moveY = 0;
        // Amplitudes are kept as absolute values, and updateScroll chooses the sign each tick.
        shakeX = (byte) Math.abs(xStrength);
        shakeY = (byte) Math.abs(yStrength);
        // The current view becomes the base that each tick's offset is added to, and the rectangle
        // that stopShake restores.
        baseX = (short) getClipX();
        baseY = (short) getClipY();
        viewX = (short) getViewWidth();
        viewY = (short) getViewHeight();
    }

    // 停止抖动环境
    public void stopShake() {
        shakeX = 0;
        shakeY = 0;
        moveX = 0;
        moveY = 0;
        shakeType = 0;
        // Restores the view saved by startShake, or the one saved at map load if no shake has
        // started since.
        setClipRect(baseX, baseY, viewX, viewY);
    }

    // 获取场景号
    public final int getSceneId() {
        return sceneId;
    }

    public final int getSceneVariant() {
        return sceneVariant;
    }

    // 获取当前对象;
    public int getCurrentObject() {
        return currentObject;
    }

    // 获取物件数量
    public int getObjectCount() {
        return objectCount;
    }

    public int getObjectKind(int idx) {
        return objectKinds[idx];
    }

    public int getObjectValue(int idx) {
        return objectValues[idx];
    }

    // 获取物件名称
    public String getObjectName(int idx) {
        // Name index 3 reads slot 6; getObjectAltName reads slot 7.
        return objectNames[objectNameIndex[idx] << 1];
    }

    // 获取可交互状态
    public String getObjectAltName(int idx) {
        return objectNames[(objectNameIndex[idx] << 1) + 1];
    }

    // 根据point获取物件
    public int getObjectAt(int x, int y) {
        // Converts map pixels to cell indexes. Outside the map the result is 0, the same as an
        // empty cell.
        if (MathUtil.inRect(x, y, 0, 0, layer[0][MAP_SIZE], layer[1][MAP_SIZE])) {
            int xIdx = x >> layer[0][CELL_SHIFT];
            int yIdx = y >> layer[1][CELL_SHIFT];
            return objectGrid[yIdx][xIdx];
        }
        return 0;
    }

    // 点击了对象 对象状态调整为可操作
    public int selectObjectAt(int x, int y) {
        int number;
        // Grid values are object numbers plus 1. Bytes of 128 and up read as negative and count as
        // no object.
        if ((number = getObjectAt(x, y)) > 0)// 点击了对象
        {
            number--;
            // 寻找合适的 状态切换器并且让其切换
            currentObject = number;// 点击对象
            // Returns 1 when the object's flag is nonzero, 0 when it is zero, and -1 when no
            // object is under the point.
            if (objectFlags[number] == 0) {
                return 0;// 无动作可做
            }
            return 1;// 找到并作出切换
        }
        return -1;// 无对象
    }

    // The unit AI (UnitController2) calls these members by its own names.
    public final void setTile(short x, short y, byte f) { setCellFlag(x, y, f); }
    public final void setTileAt(short x, short y, byte f) { setCellFlag(x, y, f); }
    public final void setBulletSprite(short x, short y, byte f) { setCellFlag(x, y, f); }
    public final int getColumns() { return getTileCountX(); }
    public final int getRows() { return getTileCountY(); }
    public final int getGridWidth() { return getTileCountX(); }
    public final int getGridHeight() { return getTileCountY(); }
    public final int toTileX(int x) { return pixelToTileX(x); }
    public final int toTileY(int y) { return pixelToTileY(y); }
    /**
     * Converts a pixel x to a cell column, the same as toTileX.
     */
    public final int checkWait(int x) { return pixelToTileX(x); }
    public final int cellY(int y) { return pixelToTileY(y); }
    /**
     * Returns the x shake offset.
     */
    public final byte getBusyCount() { return getEffectTimer(); }
    public final byte getPendingCount() { return getEffectCount(); }
    public final byte queueSize() { return getEffectTimer(); }
    public final byte activeCount() { return getEffectCount(); }
    public final int getBaseX() { return getCameraX(); }
    public final int getBaseY() { return getCameraY(); }
    public final int offsetX() { return getCameraX(); }
    public final int offsetY() { return getCameraY(); }
    public final int levelId() { return getSceneId(); }
    public final int toScreenX(int x) { return worldToLocalX(x); }
    public final int toScreenY(int y) { return worldToLocalY(y); }
    public final byte getCellsWide() { return getEffectTimer(); }
    public final byte getSpawnCount() { return getEffectCount(); }
    /**
     * Converts pixels to cells, like toTileX: with 16-pixel cells, 35 gives 2.
     */
    public final int toPixelX(int x) { return pixelToTileX(x); }
    public final int toPixelY(int y) { return pixelToTileY(y); }

    // GameState calls these by its own names.
    public final int getMapId() { return getSceneId(); }
    public final int getMode() { return getSceneId(); }
    public final int getPressedKey() { return getSceneId(); }
    public final byte getPendingA() { return getEffectTimer(); }
    public final byte getPendingB() { return getEffectCount(); }
}
