/*
 * Loads one animation resource from a data stream and draws it. The resource holds a texture
 * handle, a list of frame sequences and a list of nine-part layers. Each sequence element is
 * handed one by one to the shared GameScene for drawing, and the layers draw framed boxes of any
 * size. load must run before any drawing, and it reads the texture name, the sequences, the layers
 * and a flag byte in that stream order. drawAllLayers computes clamped corner sizes into instance
 * fields that drawLayerPart then reads, and release drops the arrays and returns the texture
 * handle to the tile set.
 */
package app.anim.res;

import app.font.CanvasPainter;
import app.font.ResourceReader;

/**
 * 一个动画资源对象，维护一个序列\层列表
 *
 */
public class AnimEntry {
    String name;  //资源名称
    /**
     * Texture handle returned by context.tileSets.loadImage in load; type 2 sequence elements copy
     * it, and release sets it to -1.
     */
    private short handle;  //资源指针
    private short frameCount;  //序列数目
    /**
     * Set from the flags argument at the end of load; AnimManager treats the value 1 as resident
     * and merges new flags into it when the same name is acquired again.
     */
    byte flags;

    protected static final byte KIND_NONE = 0;
    protected static final byte KIND_ONE = 1;
    protected static final byte KIND_TWO = 2;
    protected static final byte KIND_THREE = 3;
    protected static final byte KIND_FOUR = 4;
    protected static final byte KIND_FIVE = 5;
    protected static final byte KIND_SIX = 6;

    public final short getHandle(){
        return this.handle;
    }

    /**
     * 序列存储，
     * frames[s][0]                    序列s的元素数目
     * frames[s][1] ~ frames[s][4]     序列的变换参数
     * frames[s][5 + 6 * k]            第k个元素的类型
     * frames[s][5 + 6 * k + 1] ~ frames[s][5 + 6 * k + 5]  第k个元素的数据
     */
    private short[][] frames;

    private GameScene context;

    public AnimEntry(GameScene context) {
        this.context = context;
    }

    /**
     * Shared by all entries: counts every element drawn through drawFrame; nothing in this class
     * resets it.
     */
    public static int drawCount=0;
    
    /**
     * A sequence whose stored count was zero or less has a null row, so these getters throw
     * NullPointerException for it.
     */
    public final int getFrameValue3( int s){
        return frames[s][3];
    }
    
    public final int getFrameValue4( int s){
        return frames[s][4];
    }
    
    public final int getFrameValue1( int s){
        return frames[s][1];
    }
    
    public final int getFrameValue2( int s){
        return frames[s][2];
    }

    protected final int  getFrameValue0(int s){  //为了获取序列s的元素数目信息,可用于方便遍历
        return frames[s][0];
    }

    /**
     * 装载序列帧数据的一帧
     * @param ds ResourceReader 数据流
     * @param s  序列的序号
     * @param defaultframe 本动画的序号，类型3、5的元素使用
     */
    private void readFrame(ResourceReader ds, int s, short defaultframe) {
        short n;

        // The element count is read first; if it is zero or negative no row is allocated,
        // frames[s] stays null and nothing more is read for this sequence.
        if ((n = ds.readPackedShort()) > 0) {
            // Each element takes six shorts after the five header slots, so for n = 2 the row is
            // 17 long with elements starting at 5 and 11.
            frames[s] = new short[5 + n * 6];
            frames[s][0] = n;

            for (int i = 1; i < 5; i++) {
                frames[s][i] = ds.readPackedShort();
            }

            int base = 5;

            for (int i = 0; i < frames[s][0]; i++) {
                byte type;
                type = ds.readByte();
                frames[s][base] = type;

                // Image elements: type 2 points at this entry's own texture handle, which load
                // sets before the sequences are read, while types 3 and 5 store defaultframe;
                // three packed shorts and a one-byte value follow.
                if (type == 2 || type == 3 || type == 5) {
                    if (type == 2) {
                        frames[s][base + 1] = handle;
                    } else {
                        frames[s][base + 1] = defaultframe;
                    }

                    frames[s][base + 2] = ds.readPackedShort();
                    frames[s][base + 3] = ds.readPackedShort();
                    frames[s][base + 4] = ds.readPackedShort();
                    frames[s][base + 5] = ds.readByte();
                } else if (type == 7 || type == 8 || type == 6) {
                    frames[s][base + 5] = ds.readUnsignedShort();
                    frames[s][base + 3] = ds.readPackedShort();
                    frames[s][base + 4] = ds.readPackedShort();
                    frames[s][base + 1] = ds.readPackedShort();
                    frames[s][base + 2] = ds.readPackedShort();
                }

                // Any other type keeps only its type code, its five data slots stay zero and
                // nothing more is read, but base still advances a full six.
                base += 6;
            }
        }
    }
    /**
     * Hands each element of sequence s to context.drawElement as the whole row plus the element's
     * start index, stepping six shorts at a time from 5; it sets no transform itself, which
     * drawFrameCentered and drawFrameOffset do before calling it.
     */
    public void drawFrame(CanvasPainter g, int s, int x, int y, int anchor) {
        int base = 5;

        for (int i = 0; i < frames[s][0]; i++) {
        	
            context.drawElement(g,frames[s],base,x,y,anchor);
            drawCount++;
            base += 6;
        }
    }

    public void drawFrameCentered(CanvasPainter g , int s,  int x, int y, int anchor) {
        // Uses the sequence's four stored transform values; the drawn position is then shifted by
        // the static GameScene offsets.
        context.setTransform(frames[s][1], frames[s][2], frames[s][3], frames[s][4], anchor);

        drawFrame(g, s, x - GameScene.offsetX, y - GameScene.offsetY, anchor);
    }

    /**
     * 在指定区域内裁剪绘制序列
     * @param g CanvasPainter
     * @param s int   序列序号
     * @param extraData int 未用
     * @param x int 绘制x坐标
     * @param y int 绘制y坐标
     * @param anchor int 绘制对齐方式
     * @param width int 变换x偏移
     * @param height int 变换y偏移
     * @param scaleW int 绘制区域宽度
     * @param scaleH int 绘制区域高度
     */
    public void drawFrameOffset(CanvasPainter g, int s, int extraData, int x, int y, int anchor, int width, int height,int scaleW,int scaleH) {
        // When the requested area equals the stored size in slots 3 and 4, no clip is needed; e.g.
        // a sequence stored with 64 and 32, drawn with scaleW 64 and scaleH 32, skips setClip.
        if ((scaleW==frames[s][3])&&(scaleH==frames[s][4])){
            this.drawFrameCentered(g,s,x, y, anchor);
            return;
        }
        
        // Otherwise drawing is clipped to the requested rectangle, the stored origin in slots 1
        // and 2 is moved by width and height, and the size is replaced by scaleW and scaleH;
        // resetClip restores the clip afterwards.
        g.setClip(x, y, scaleW, scaleH);
        context.setTransform(frames[s][1]+width, frames[s][2]+height, scaleW, scaleH, anchor);
        drawFrame(g,s,x - GameScene.offsetX,y - GameScene.offsetY,anchor);
        g.resetClip();
    }

    /**
     * 该方法用于对ANI字节流进行解析
     * @param s1 String
     * @param defaultframe short
     * @param flags byte
     */
    protected void load( String s1,  short defaultframe,  byte flags) {
        name = s1;

        ResourceReader ds = new ResourceReader();
        // The path is built from the resource name; the texture name read next comes from the
        // stream and gets its own .dat suffix.
        ds.open("/fm/" + s1 + ".dat");

        //texture
        String info=ds.readLengthString();
        // flushLoad(1) is called once after each stage: texture, sequences and layers.
        context.flushLoad( 1);
        // The handle must be set before readFrame runs, since type 2 elements copy it.
        handle = context.tileSets.loadImage(
            info  + ".dat", flags);

        frameCount = ds.readPackedShort();

        // With zero sequences frames stays null.
        if (frameCount > 0) {
            frames = new short[frameCount][];

            for (int i = 0; i < frameCount; i++) {
                readFrame(ds, i, defaultframe);
            }
        }

        context.flushLoad(1);

        // The layer block follows the sequences in the stream; with a zero count, layers and
        // offsets stay null and drawAllLayers cannot be used.
        layerCount = ds.readPackedShort();

        if (layerCount > 0) {
            layers = new short[layerCount][][];
            offsets = new short[layerCount][][];

            for (int i = 0; i < layerCount; i++) {
                // defaultframe is passed on so type 2, 3 and 5 layer parts can refer to it.
                this.readLayer(ds, defaultframe, i);
            }
        }

        context.flushLoad(1);

        // The flag byte stored in the stream is read here and then replaced by the flags argument
        // below, so the stored value has no lasting effect.
        this.flags = ds.readByte();

        ds.close();

        this.flags = flags;
    }

    public void release() {
        // The texture handle is returned whenever an entry was loaded; name is cleared below, so
        // a second call does not free it again.
        if (frameCount > 0) {
            for (int i = 0; i < frameCount; i++) {
                frames[i] = null;
            }

            frames = null;
        }

        if (name != null) {
            context.tileSets.releaseImage(handle);

            handle = -1;
        }

        // Counts are zeroed so a later release skips the frame loop; layers and offsets are
        // dropped outright.
        frameCount = 0;
        name = null;
        layers = null;
        offsets = null;

        layerCount = 0;
    }

    /**
     * Number of layers read by load; zero when the resource has none or after release.
     */
    private short layerCount;

    private short[][][] layers;

    private short[][][] offsets;

    /**
     * layers[layerindex][part] 每部分7个short：
     *   [0] 类型, [1] ~ [5] 数据, [6] 类型9时的线条数目
     *   part 0 中间, 1 左上角, 2 右上角, 3 左下角, 4 右下角, 5 上边, 6 下边, 7 左边, 8 右边
     *
     * offsets[layerindex][0]          左、上、右、下边距
     * offsets[layerindex][1] ~ [4]    角的 x、y 偏移
     * offsets[layerindex][5] ~ [8]    边的偏移，类型9时后接各线条的颜色
     * @param ds ResourceReader
     * @param defaultframe short
     */
    private void readLayer(ResourceReader ds, short defaultframe, int layerindex) {
        // Always nine parts per layer, so the stream must hold exactly nine part records for every
        // layer.
        layers[layerindex] = new short[9][];
        offsets[layerindex] = new short[9][];

        short[] holder=new short[1];
        holder[0]=defaultframe;
        for (int i = 0; i < 9; i++) {
            layers[layerindex][i] = new short[7];
            layers[layerindex][i][0] = ds.readByte();

            if ((layers[layerindex][i][0] == 2) || (layers[layerindex][i][0] == 3) ||
                (layers[layerindex][i][0] == 5)) {
                if (layers[layerindex][i][0] == 2) {
                    // Type 2 parts look up a handle in context.spriteBanks by defaultframe instead
                    // of storing defaultframe itself, and read only one packed short and one byte;
                    // slots 3 and 4 are set to zero.
                    layers[layerindex][i][1] = context.spriteBanks.getEntry(holder[0]).getHandle();
                    layers[layerindex][i][2] = ds.readPackedShort();
                    layers[layerindex][i][3] = 0;
                    layers[layerindex][i][4] = 0;
                    layers[layerindex][i][5] = ds.readByte();
                } else {
                    // Types 3 and 5 keep defaultframe and read three packed shorts and a byte,
                    // like sequence elements.
                    layers[layerindex][i][1] = holder[0];
                    layers[layerindex][i][2] = ds.readPackedShort();
                    layers[layerindex][i][3] = ds.readPackedShort();
                    layers[layerindex][i][4] = ds.readPackedShort();
                    layers[layerindex][i][5] = ds.readByte();
                }
            } else if ((layers[layerindex][i][0] == 7) || (layers[layerindex][i][0] == 8) ||
                       (layers[layerindex][i][0] == 6)) {
                // Types 6, 7 and 8 read an unsigned short into slot 5 and two packed shorts into
                // slots 1 and 2, with slots 3 and 4 zeroed; read order follows the stream.
                layers[layerindex][i][5] = ds.readUnsignedShort();
                layers[layerindex][i][3] = 0;
                layers[layerindex][i][4] = 0;
                layers[layerindex][i][1] = ds.readPackedShort();
                layers[layerindex][i][2] = ds.readPackedShort();
            } else if (layers[layerindex][i][0] == 9) {
                // Type 9 reads only a line count into slot 6; its colours are read later with the
                // part's offsets.
                layers[layerindex][i][6] = ds.readByte();
            }

            // Offsets are read right after each part's own record, interleaved with it: part 0
            // takes four margins, corners 1 to 4 take an x and y pair, and edges 5 to 8 take four
            // insets.
            if (i == 0) {
                offsets[layerindex][0] = new short[4];
                offsets[layerindex][0][0] = ds.readPackedShort();
                offsets[layerindex][0][1] = ds.readPackedShort();
                offsets[layerindex][0][2] = ds.readPackedShort();
                offsets[layerindex][0][3] = ds.readPackedShort();
            } else if (i <= 4) {
                offsets[layerindex][i] = new short[2];
                offsets[layerindex][i][0] = ds.readPackedShort();
                offsets[layerindex][i][1] = ds.readPackedShort();
            } else { 
                if (layers[layerindex][i][0] == 9) {
                    // A type 9 edge holds its four insets followed by one colour per line; e.g.
                    // three lines make a row of 7 shorts with colours at 4, 5 and 6.
                    offsets[layerindex][i] = new short[4 + layers[layerindex][i][6]];
                    offsets[layerindex][i][0] = ds.readPackedShort();
                    offsets[layerindex][i][1] = ds.readPackedShort();
                    offsets[layerindex][i][2] = ds.readPackedShort();
                    offsets[layerindex][i][3] = ds.readPackedShort();

                    for (int j = 0; j < layers[layerindex][i][6]; j++) {
                        offsets[layerindex][i][4 + j] = ds.readUnsignedShort();
                    }
                } else {
                    offsets[layerindex][i] = new short[4];
                    offsets[layerindex][i][0] = ds.readPackedShort();
                    offsets[layerindex][i][1] = ds.readPackedShort();
                    offsets[layerindex][i][2] = ds.readPackedShort();
                    offsets[layerindex][i][3] = ds.readPackedShort();
                }
            }
        }
    }

    /**
     * Draws one corner part (positions 1 to 4) at the box corner moved inward by that corner's x
     * and y offsets, sized by the clamped values drawAllLayers stored in the bound and inner
     * fields; any other position is drawn at 0,0 with zero size.
     */
    private void drawLayerPart(CanvasPainter g, int layerindex, int layerposition, int x,
                               int y, int width, int height) {
        int xpos = 0;
        int ypos = 0;
        int cornerWidth = 0;
        int cornerHeight = 0;

        if (layerposition == 1) {
            xpos = x + offsets[layerindex][1][0];
            ypos = y + offsets[layerindex][1][1];
            // The width and height arguments are the clamped corner sizes worked out in
            // drawAllLayers, so that method must run first.
            cornerWidth = boundLeft;
            cornerHeight = boundTop;
        } else if (layerposition == 3) {
            xpos = x + offsets[layerindex][3][0];
            // Bottom-left corner: its top is found by going up from the box bottom by the clamped
            // height innerTop and the y offset.
            ypos = y + height - innerTop - offsets[layerindex][3][1];
            cornerWidth = innerLeft;
            cornerHeight = innerTop;
        } else if (layerposition == 2) {
            // Top-right corner: it is aligned by going left from the box right by boundRight and
            // the x offset; its height is boundBottom, which drawAllLayers clamps against the
            // bottom-right height.
            xpos = x + width - boundRight - offsets[layerindex][2][0];
            ypos = y + offsets[layerindex][2][1];
            cornerWidth = boundRight;
            cornerHeight = boundBottom;
        } else if (layerposition == 4) {
            // Bottom-right corner: moved left and up from the box's far corner by its clamped size
            // and both offsets.
            xpos = x + width - innerRight - offsets[layerindex][4][0];
            ypos = y + height - innerBottom - offsets[layerindex][4][1];
            cornerWidth = innerRight;
            cornerHeight = innerBottom;
        }
        context.drawElementAt(g,layers[layerindex][layerposition], 0, xpos, ypos, cornerWidth, cornerHeight,0,0);
    }

    /**
     * Draws the lines of a type 9 edge, one per count in slot 6, each in its own colour from the
     * offsets row, moving both endpoints by offsetX and offsetY after each; a top edge at y with
     * step 0,1 and three lines draws at y, y+1 and y+2.
     */
    private void drawRepeatedLayer(CanvasPainter g, int layerindex, int layerposition,
                                   int sx, int sy, int ex, int ey, int offsetX,
                                   int offsetY) {
        int x0 = sx;
        int y0 = sy;
        int x1 = ex;
        int y1 = ey;

        // A vertical line whose start is not above its end, or a horizontal one whose start is not
        // left of its end, occurs when the box side is no longer than the two insets; then nothing
        // is drawn.
        if ((sx == ex) && (sy >= ey)) {
            return;
        }

        if ((sy == ey) && (sx >= ex)) {
            return;
        }

        for (int i = 0; i < layers[layerindex][layerposition][6]; i++) {
            g.setColor(offsets[layerindex][layerposition][4 + i]);
            g.drawLine(x0, y0, x1, y1);

            x0 += offsetX;
            y0 += offsetY;

            x1 += offsetX;
            y1 += offsetY;
        }
    }

    /**
     * Draws one edge part (5 top, 6 bottom, 7 left, 8 right); type 9 edges become stacked coloured
     * lines stepping inward. Other types are repeated along the edge by drawSequenceWithStep for
     * horizontal edges or drawSequenceByWidth for vertical ones, over the box length less the two
     * end insets.
     */
    private void drawEdgeLayer(CanvasPainter g, int layerindex, int layerposition, int x, int y,
                               int width, int height) {
        if (layerposition == 5) {
            if (layers[layerindex][5][0] == 9) {
                drawRepeatedLayer(g, layerindex, 5,
                                  x + offsets[layerindex][5][0],
                                  y + offsets[layerindex][5][1],
                                  x + width - offsets[layerindex][5][2],
                                  y + offsets[layerindex][5][1], 0, 1);
            } else {
                context.drawSequenceWithStep(g, layers[layerindex][5], 0,
                                             x + offsets[layerindex][5][0],
                                             y + offsets[layerindex][5][1],
                                             width - offsets[layerindex][5][0] -
                                             offsets[layerindex][5][2], 0);
            }
        } else if (layerposition == 6) {
            if (layers[layerindex][6][0] == 9) {
                drawRepeatedLayer(g, layerindex, 6,
                                  x + offsets[layerindex][6][0],
                                  y + height - offsets[layerindex][6][1],
                                  x + width - offsets[layerindex][6][2],
                                  y + height - offsets[layerindex][6][1], 0, -1);
            } else {
                // The bottom edge is raised by the part's step height so its lower side sits at
                // the inset from the box bottom.
                context.drawSequenceWithStep(g, layers[layerindex][6], 0,
                                             x + offsets[layerindex][6][0],
                                             y + height -
                                             offsets[layerindex][6][1] -
                                             context.getStepY(layers[layerindex][6],
                    0),
                                             width - offsets[layerindex][6][0] -
                                             offsets[layerindex][6][2], 0);
            }
        } else if (layerposition == 7) {
            if (layers[layerindex][7][0] == 9) {
                drawRepeatedLayer(g, layerindex, 7,
                                  x + offsets[layerindex][7][0],
                                  y + offsets[layerindex][7][1],
                                  x + offsets[layerindex][7][0],
                                  y + height - offsets[layerindex][7][3], 1, 0);
            } else { 
                // Vertical edges use insets 1 and 3 for their length; e.g. height 100 with insets
                // 8 and 12 gives a run of 80.
                context.drawSequenceByWidth(g, layers[layerindex][7], 0,
                                            x + offsets[layerindex][7][0],
                                            y + offsets[layerindex][7][1],
                                            height - offsets[layerindex][7][1] -
                                            offsets[layerindex][7][3], 0);
            }
        } else if (layerposition == 8) {
            if (layers[layerindex][8][0] == 9) {
                drawRepeatedLayer(g, layerindex, 8,
                                  x + width - offsets[layerindex][8][0],
                                  y + offsets[layerindex][8][1],
                                  x + width - offsets[layerindex][8][0],
                                  y + height - offsets[layerindex][8][3], -1, 0);
            } else {
                // The right edge is moved left by the part's step width so its right side sits at
                // the inset from the box right.
                context.drawSequenceByWidth(g, layers[layerindex][8], 0,
                                            x + width - offsets[layerindex][8][0] -
                                            context.getStepX(layers[layerindex][8],
                     0),
                                            y + offsets[layerindex][8][1],
                                            height - offsets[layerindex][8][1] -
                                            offsets[layerindex][8][3], 0);
            }
        }
    }

    /**
     * Clamped corner sizes: bound* hold the top-left (Left, Top) and top-right (Right, Bottom)
     * corners, inner* the bottom-left (Left, Top) and bottom-right (Right, Bottom); drawAllLayers
     * sets them and drawLayerPart reads them.
     */
    private int boundLeft,boundTop,boundRight,boundBottom;
    private int innerLeft,innerTop,innerRight,innerBottom;
    /**
     * Results of splitRange, read right after each call.
     */
    private int firstPart,secondPart;
    /**
     * Draws a nine-part box for layer layerindex in this order: a black outline, the centre inside
     * part 0's margins, the four corners, then the four edges, so edges end up over the corners.
     */
    public void drawAllLayers(CanvasPainter g, int layerindex, int x, int y,int width,int height) {
        g.setColorRgb(0, 0, 0);
        g.drawRect(x, y, width, height);

        // Each corner's needed size is its sprite step size plus its offset, measured from the box
        // side.
        boundLeft = context.getStepX(layers[layerindex][1], 0) +offsets[layerindex][1][0];
        boundTop = context.getStepY(layers[layerindex][1], 0) + offsets[layerindex][1][1];
        
        innerLeft = context.getStepX(layers[layerindex][3], 0) + offsets[layerindex][3][0];
        innerTop = context.getStepY(layers[layerindex][3], 0) + offsets[layerindex][3][1];
        
        boundRight = context.getStepX(layers[layerindex][2], 0) + offsets[layerindex][2][0];
        boundBottom = context.getStepY(layers[layerindex][2], 0) + offsets[layerindex][2][1];
        
        innerRight = context.getStepX(layers[layerindex][4], 0) + offsets[layerindex][4][0];
        innerBottom = context.getStepY(layers[layerindex][4], 0) + offsets[layerindex][4][1];
        
        //防止负数的出现
        splitRange(boundLeft, boundRight, width);
        // Each pair sharing a side is clamped to fit, then the offset is taken back off to get the
        // sprite size; e.g. width 40 with needs 30 (step 25, offset 5) and 20 (step 18, offset 2)
        // splits to 20 and 20, giving boundLeft 15 and boundRight 18.
        boundLeft = firstPart-offsets[layerindex][1][0];
        boundRight = secondPart- offsets[layerindex][2][0];
        
        splitRange(innerLeft, innerRight, width);
        innerLeft = firstPart- offsets[layerindex][3][0];
        innerRight = secondPart- offsets[layerindex][4][0];

        // Heights pair the two left corners and the two right corners.
        splitRange(boundTop, innerTop, height);
        boundTop = firstPart- offsets[layerindex][1][1];
        innerTop = secondPart- offsets[layerindex][3][1];
        
        splitRange(boundBottom, innerBottom, height);
        boundBottom = firstPart- offsets[layerindex][2][1];
        innerBottom = secondPart- offsets[layerindex][4][1];


        // The centre is stretched over the box less part 0's left, top, right and bottom margins.
        context.drawSequence(g, layers[layerindex][0], 0,
        		(x + offsets[layerindex][0][0]),
        		(y + offsets[layerindex][0][1]),
                (width - offsets[layerindex][0][0] -offsets[layerindex][0][2]),
                (height - offsets[layerindex][0][1] -offsets[layerindex][0][3]),
                0);
        drawLayerPart(g, layerindex, 1, x, y, width, height);
        
        drawLayerPart(g, layerindex, 2, x, y, width, height);
        
        drawLayerPart(g, layerindex, 3, x, y, width, height);
        drawLayerPart(g, layerindex, 4, x, y, width, height);

        drawEdgeLayer(g, layerindex, 5, x, y, width, height);

        drawEdgeLayer(g, layerindex, 6, x, y, width, height);

        drawEdgeLayer(g, layerindex, 7, x, y, width, height);

        drawEdgeLayer(g, layerindex, 8, x, y, width, height);
    }

    /**
     * Shares length between two sizes. If they fit, both are kept, and if they are equal each gets
     * half. Otherwise the smaller keeps its size when under half and the larger gets the rest, or
     * else both get half. E.g. 30 and 10 in 32: half is 16 and 10 is under it, so the result is 22
     * and 10.
     */
    private void splitRange(int start, int end, int length) {
        int s = start;
        int e = end;
        if ((start + end) > length) {
            if (start == end) {
                s = length / 2;
                e = length / 2;
            } else if (start > end) {
                s = length / 2;

                if (end >= s) {
                    e = s;
                } else {
                	 // With an odd length the integer halves lose one, so 30 and 10 in 33 also
                	 // give 22 and 10.
                	 s = s + s - end;
                }
            } else {
                e = length / 2;

                if (start >= e) {
                    s = e;
                } else {
                    e = e + e - start;
                }
            }
        }
        firstPart = s;
        secondPart = e;
    }
}
