package app.ui.text;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 位图字体文本渲染：支持#控制符（颜色、下划线、反色、描边、空格、换行），分页显示和滚动显示。
 **/

public class PagedTextRenderer {
    /**
     * Characters that count as control codes after '#'. wrapWord checks this list to decide
     * whether a '#' ends a run, and handleControl's switch covers the same seven letters, so a
     * letter added here also needs a case there.
     */
    private char[] tagChars = {  //后面的#号有效字符
            'c', 'u', 'b', 's', 'n', 't', 'r'
    };
    /**
     * Filled one row per page after the first, six ints each: the text index where the page
     * starts, then currentColor, underline, inverse, gradientStart and gradientEnd as they stand
     * there (1 or -1 for the flags, -1 for an inactive outline). recordLine writes it during the
     * second layout pass and restoreLine reads row pageIndex - 2.
     */
    private int[][] lineCache;
    //////////////////////paint mode////////////////////////////////
    private final byte modeNone = 0;
    private final byte modeText = 1;
    private final byte modeFocus = 2;
    private final byte modeNew = 3;
    private final byte modeGoto = 4;
    private int cacheIndex = 0;
    /**
     * True only inside layout. It lets recordLine write lineCache, keeps restoreLine from jumping
     * to a page start, and keeps paint from stopping at the page bottom, so every row is counted.
     */
    private boolean measuring = true;
    private int lineTotal = 0;
    private int rowCounter = 0;
    /**
     * Index of the first row of the shown page, always a multiple of linesPerPage. hasNext and
     * previousPage work from it, while paint finds the page start through lineCache instead.
     */
    private int scrollOffset = 0;
    private int linesPerPage = 0;
    private int pageCount = 0;
    private int pageIndex = 0;
    /**
     * Static, like the glyph and colour tables, so each new instance resets them for all
     * instances. A full-width character advances charWidth pixels and an ASCII one charWidth / 2.
     * The bitmap itself is always 12 by 12 (see drawPixels), so these only set spacing.
     */
    private static int charWidth = 0;
    private static int lineHeight = 0;
    private short[] text = null;
    private static int[] highlightColors;
    private static int[] colorTable;
    private int originX = 0, originY = 0;
    private int viewWidth = 0, viewHeight = 0;
    private int clipX = 0, clipY = 0;
    private int colorIndex = 0;
    private int defaultColor = 0xFFFFFF;
    private int currentColor = 0xFFFFFF;
    private int lineX = 0;
    private boolean underline = false;
    private boolean inverse = false;
    private boolean gradientOn = false;
    private int gradientStart = 0, gradientEnd = 0;
    private int pendingSpaces = 0;
    private int advanceWidth = 0;
    private boolean wrapped = false;
    private boolean autoScroll = false;
    /**
     * How many text characters paint walks. In auto scroll mode it grows by one per paint call, so
     * text appears one character per frame.
     */
    private int visibleLength = 0;
    /**
     * Page for which visibleLength was last reset; -1 makes the next paint restart the reveal.
     */
    private byte lastPage = -1;
    /**
     * Set by newLine once a row passes the bottom of the view and cleared by startLine, so it
     * tells whether the last paint filled the page.
     */
    private boolean endReached = false;
    private int frameCount = 0;
    /**
     * Vertical pixel offset that startLine adds to originY; paintScrolling moves it each frame.
     */
    private int scrollPos = 0;
    private boolean scrollEnd = false;
    /**
     * Entry 0 holds '!', and entries from glyphBase on hold codes from 128 up; drawGlyph reads 18
     * bytes from each entry.
     */
    private static byte[][] glyphBitmaps;
    private static byte glyphBase = 0;
    /**
     * When set, text still in the default colour is drawn with a per-row colour from colorTable.
     */
    private boolean paletteMode = false;
    private static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * A zero width or height falls back to 13. Every table and size set here is static, so
     * constructing a second renderer changes glyphs, spacing and colours for the first as well.
     */
    public PagedTextRenderer(byte[][] bitmaps, int width, int height, int base, boolean enablePaletteMode) {
        glyphBitmaps = bitmaps;
        if (width == 0) {
            width = 13; //默认字体为13*13
        }
        if (height == 0) {
            height = 13;
        }
        charWidth = width;
        lineHeight = height;
        // Index in glyphBitmaps of the glyph for code 128; higher codes follow on from it.
        glyphBase = (byte) base;  //全角字符在字形表中的起始下标
        // Indexed by the digit after #c and #s, and cycled through by colorIndex for inverse text.
        highlightColors = new int[]{
                0xFFFFFF,      //白
                0xFF0000,      //红
                0x00FF00,      //绿
                0x0000FF,      //蓝
                0xFFFF00,      //黄
                0xFF00FF,      //品红
                0x00FFFF,      //青
        };

        // Twelve entries, one for each pixel row of a glyph: drawGlyphPixelsColored takes entry
        // row for rows 0 to 11, so a replacement palette needs at least twelve.
        colorTable = new int[]{
                0xBBFF00,
                0xAAFF11,
                0x99FF22,
                0x88FF33,
                0x77FF44,
                0x66FF55,
                0x55FF66,
                0x44FF77,
                0x33FF88,
                0x22FF99,
                0x11FFAA,
                0xFFBB
        };
        paletteMode = enablePaletteMode;
    }

    /**
     * Static, so the new table applies to every renderer. It must be non-null before the next
     * paint, since startLine reads its length, and it needs an entry for every digit used after #c
     * or #s.
     */
    public static void setHighlightColors(int[] colors) {
        if (highlightColors != null) {
            highlightColors = null;
        }
        highlightColors = colors;
    }

    /**
     * Replaces the palette-mode row colours for every instance; it needs at least twelve entries.
     */
    public static void setPalette(int[] palette) {
        if (colorTable != null) {
            colorTable = null;
        }
        colorTable = palette;
    }

    /**
     * Leaves highlightColors null, so setHighlightColors must be called again before any paint,
     * because startLine reads its length.
     */
    public void clearHighlights() {
        if (highlightColors != null) {
            highlightColors = null;
        }
    }

    /**
     * Afterwards isEmpty returns true and setText accepts new text.
     */
    public void release() {
        if (lineCache != null) {
            for (int i = 0; i < lineCache.length; i++) {
                if (lineCache[i] != null) {
                    lineCache[i] = null;
                }
            }
            lineCache = null;
        }
        text = null;
    }

    /**
     * Returns false without changes while text is already held, so reset or release must come
     * first. On success the text is laid out at once by two passes of paint, which set the page
     * count and the start of each page; an exception during this is printed and turns into false.
     */
    public boolean setText(short[] source, int boxWidth, int boxHeight, boolean scroll, int scrollStart, int defColor) {
        if (this.text != null) {
            return false;
        } else {
            try {
                this.text = source;
                this.viewWidth = boxWidth;
                // Rounds down to whole rows: a box height of 100 with lineHeight 13 gives 91, room
                // for 7 rows.
                this.viewHeight = boxHeight / lineHeight * lineHeight; //视口高度，向下取整为lineHeight的整数倍
                this.defaultColor = defColor; //默认文字颜色
                this.currentColor = defColor;
                this.autoScroll = scroll;
                this.lastPage = -1;
                this.visibleLength = 0;
                this.endReached = false;
                this.scrollPos = scrollStart;
                this.frameCount = 0;
                this.scrollEnd = false;
                // This runs before layout(), so the page styles saved by layout keep -1 for default
                // text. From here on startLine sets currentColor to -1, and drawChars treats any
                // text still at -1 as default and draws it with colorTable.
                if (paletteMode) {
                    this.defaultColor = -1;
                }
                layout();
                return true;
            } catch (Exception err) {
                System.out.println("CString Init Error:" + err);
                return false;
            }
        }
    }

    /**
     * Unlike release, this keeps lineCache; the next setText discards it in layout.
     */
    public void reset() {
        this.text = null;
        this.clipX = 0;
        this.clipY = 0;
    }

    /**
     * Draws the whole text each frame inside the view, shifted by scrollPos, and draws only rows
     * that overlap the view vertically. It then moves scrollPos by scrollStep once more than
     * scrollDelay frames have passed. When the text has left the view it jumps to the far side and
     * sets scrollEnd, after which scrolling and frame counting stop unless forceFullScroll is set.
     */
    public void paintScrolling(Graphics g, int offsetX, int offsetY, int scrollStep, int scrollDelay, boolean forceFullScroll) {
        if (text == null) {
            return;
        }
        g.setClip(clipX, clipY, viewWidth, viewHeight);
        g.setFont(defaultFont);
        // Resets style and places the first row at offsetY + scrollPos.
        startLine(offsetX, offsetY);
        for (int i = 0; i < text.length; i++) {
            // A recognised code returns the index of its last character, and the loop's increment
            // steps past it. An unknown code returns -1, so the '#' falls through and is drawn as
            // text.
            if (text[i] == '#') {
                int newIndex = handleControl(i + 1);
                if (newIndex != -1) {
                    i = newIndex;
                    continue;
                }
            } else if (text[i] == '\n') {
                newLine(i, true);
                continue;
            }
            if (i > text.length - 1) {
                break;
            } else {
                // Returns the index of the last character of the next run, with pendingSpaces set
                // to its length and advanceWidth to its pixel width.
                i = wrapWord(i);
            }
            // The run moves whole to the next row when it would pass the right edge. Example: with
            // viewWidth 100 and lineX 90, a full-width glyph with charWidth 12 reaches 102, so the
            // row breaks before it is drawn.
            if (originX + lineX + advanceWidth > originX + viewWidth) {
                newLine(i, false);
            }
            // Rows outside the clip band are skipped for drawing but still laid out, so later rows
            // keep their positions.
            if (originY + lineHeight >= clipY && originY <= clipY + viewHeight) {
                if (pendingSpaces > 1) {
                    drawChars(g, i - pendingSpaces + 1, pendingSpaces);
                } else {
                    drawChars(g, i, pendingSpaces);
                }
            }
            // pendingSpaces must be cleared here, because wrapWord counts up from its current
            // value.
            lineX += advanceWidth;
            pendingSpaces = 0;
        }
        if (forceFullScroll == false && scrollEnd == true) {
            return;
        }
        // Example with step -1, lineTotal 5 and lineHeight 13: scrollPos runs 0, -1, and on to
        // -65, where the text has fully left through the top; it then jumps to viewHeight so the
        // text re-enters from below.
        if (scrollStep != 0 && frameCount > scrollDelay) {
            scrollPos += scrollStep;  //这里检查offset的加减步骤
            if (scrollStep < 0) {
                if (scrollPos < 0 && abs(scrollPos) >= lineTotal * lineHeight) {
                    scrollPos = viewHeight;
                    scrollEnd = true;
                }
            } else if (scrollStep > 0) {
                // With a positive step the text moves down; once its top passes viewHeight it
                // restarts from -lineTotal * lineHeight, just above the view.
                if (scrollPos > 0 && scrollPos > viewHeight) {
                    scrollPos = -lineTotal * lineHeight;
                    scrollEnd = true;
                }
            }
        }
        frameCount++;
    }

    /**
     * Draws the string four times in colorBg, one pixel left, up, right and down, then once in
     * colorFg on top, which leaves a one-pixel outline. anchor goes to drawString unchanged.
     */
    public static void drawOutlinedString(Graphics g, String text, int offsetX, int offsetY, int colorFg, int colorBg, int anchor) {
        int[][] aroundOffset = new int[][]{
                {
                        -1, 0
                }, {
                0, -1
        }, {
                1, 0
        }, {
                0, 1
        }
        };

        g.setColor(colorBg);
        for (int i = 0; i < aroundOffset.length; i++) {
            g.drawString(text, offsetX + aroundOffset[i][0], offsetY + aroundOffset[i][1], anchor);
        }
        g.setColor(colorFg);
        g.drawString(text, offsetX, offsetY, anchor);
    }

    /**
     * Same four-offset outline for glyph text. No # codes are read, so every code is drawn as a
     * glyph.
     */
    public static void drawOutlinedText(Graphics g, short[] text, int offsetX, int offsetY, int colorFg, int colorBg) {
        int[][] aroundOffset = new int[][]{
                {
                        -1, 0
                }, {
                0, -1
        }, {
                1, 0
        }, {
                0, 1
        }
        };
        int i;
        for (i = 0; i < aroundOffset.length; i++) {
            drawShortText(g, text, offsetX + aroundOffset[i][0], offsetY + aroundOffset[i][1], colorBg);
        }
        drawShortText(g, text, offsetX, offsetY, colorFg);
    }

    /**
     * Outline form of drawRun, which drawChars uses while #s is on.
     */
    private void drawRunOutlined(Graphics g, int begin, int length, int offsetX, int offsetY, int colorFg, int colorBg) {
        int i;
        int[][] aroundOffset = new int[][]{
                {
                        -1, 0
                }, {
                0, -1
        }, {
                1, 0
        }, {
                0, 1
        }
        };

        g.setColor(colorBg);
        for (i = 0; i < aroundOffset.length; i++) {
            this.drawRun(g, begin, length, offsetX + aroundOffset[i][0], offsetY + aroundOffset[i][1], colorBg);
        }
        this.drawRun(g, begin, length, offsetX, offsetY, colorFg);
    }

    /**
     * Reads src as a row of cells charLen wide, with cell d showing digit d. Each place gets a
     * clip one cell wide, and the image is shifted left by digit * charLen so only that cell
     * shows. Digits go right to left, with the ones place in the last of displayLen cells.
     * Example: 307 with displayLen 4 and no padding shows 3, 0, 7 in the last three cells; with
     * padding it shows 0307. The clip stays set on return.
     */
    public static void drawImageNumber(Graphics g, Image src, int value, int offsetX, int offsetY, int charLen, int lineLen, int displayLen, boolean paddingZeros) {
        byte rest = 0;
        int place = 1;
        for (int i = 0; i < displayLen; i++) {
            if (value >= place) {
                // Only places not above value get their digit; higher places keep rest at 0, which
                // padding draws as a zero.
                rest = (byte) (value / place % 10);
            }
            // Padding draws every place. Otherwise only places up to value are drawn, plus the
            // ones place, so 0 shows as a single 0.
            if (paddingZeros == true) {
                g.setClip(offsetX + (displayLen - 1 - i) * charLen, offsetY, //这里clip居然顺便搞了个加法
                        charLen, lineLen);
                g.drawImage(src,
                        offsetX + (displayLen - 1 - i) * charLen - rest * charLen,
                        offsetY, 0);
            } else if (place <= value || (value == 0 && i == 0)) {
                g.setClip(offsetX + (displayLen - 1 - i) * charLen, offsetY, //这里clip居然顺便搞了个加法
                        charLen, lineLen);
                g.drawImage(src,
                        offsetX + (displayLen - 1 - i) * charLen - rest * charLen,
                        offsetY, 0);
            }
            place *= 10;
            rest = 0;
        }
    }

    /**
     * Same digit placement as drawImageNumber, but with glyphs: rest + 48 is the character code of
     * the digit, and each cell is charWidth / 2 pixels wide, for example 6 for charWidth 12.
     */
    public static void drawNumber(Graphics g, int value, int offsetX, int offsetY, int displayLen, boolean paddingZeros, int colorFg) {
        byte rest = 0;
        int place = 1;
        for (int i = 0; i < displayLen; i++) {
            if (value >= place) {
                rest = (byte) (value / place % 10);
            }
            if (paddingZeros == true) {
                drawGlyph(g, rest + 48,
                        offsetX + (displayLen - 1 - i) * (charWidth / 2),
                        offsetY, colorFg);
            } else if (place <= value || (value == 0 && i == 0)) {
                drawGlyph(g, rest + 48,
                        offsetX + (displayLen - 1 - i) * (charWidth / 2),
                        offsetY, colorFg);
            }
            place *= 10;
            rest = 0;
        }
    }

    /**
     * As drawNumber, with each glyph row coloured from colors, which needs twelve entries.
     */
    public static void drawNumberColored(Graphics g, int value, int offsetX, int offsetY, int displayLen, boolean paddingZeros, int[] colors) {
        byte rest = 0;
        int place = 1;
        for (int i = 0; i < displayLen; i++) {
            if (value >= place) {
                rest = (byte) (value / place % 10);
            }
            if (paddingZeros == true) {
                drawGlyphPixelsColored(g, rest + 48,
                        offsetX + (displayLen - 1 - i) * (charWidth / 2),
                        offsetY, colors);
            } else if (place <= value || (value == 0 && i == 0)) {
                drawGlyphPixelsColored(g, rest + 48,
                        offsetX + (displayLen - 1 - i) * (charWidth / 2),
                        offsetY, colors);
            }
            place *= 10;
            rest = 0;
        }
    }

    public boolean isEmpty() {
        if (this.text == null) {
            return true;
        } else {
            return false;
        }
    }

    public int getLineTotal() {
        return lineTotal;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getLinesPerPage() {
        return linesPerPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getScrollPos() {
        return scrollPos;
    }

    /**
     * Example: lineTotal 10 and linesPerPage 7 give true on the first page (0 + 7 < 10) and false
     * on the second (7 + 7).
     */
    public boolean hasNext() {
        if (scrollOffset + linesPerPage < lineTotal) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasPrevious() {
        if (scrollOffset > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes two calls while auto scroll is still revealing the page: the first shows the rest of
     * the page at once, and the next turns the page. From the last page it wraps to the first;
     * pageIndex counts from 1.
     */
    public void nextPage() {
        if (isEndReached()) //当前页文字已全部显示
        {
            if (scrollOffset + linesPerPage < lineTotal) {
                scrollOffset += linesPerPage;
                pageIndex++;
            } else {
                scrollOffset = 0;
                pageIndex = 1;
            }
        } else {
            markEnd();
        }
    }

    /**
     * Like nextPage, but on a fully shown last page it returns true instead of wrapping, so a
     * caller can tell that the text has been read to the end.
     */
    public boolean advance() {
        if (isEndReached()) {
            if (scrollOffset + linesPerPage < lineTotal) {
                scrollOffset += linesPerPage;
                pageIndex++;
                return false;
            } else {
                return true;
            }
        } else {
            markEnd();
            return false;
        }
    }

    /**
     * From the first page it jumps to the last page's first row. Example with linesPerPage 7:
     * lineTotal 10 gives 10 / 7 * 7 = 7, while lineTotal 14 gives 14, which fits exactly and so
     * steps back to 7.
     */
    public void previousPage() {
        if (scrollOffset > 0) {
            scrollOffset -= linesPerPage;
            pageIndex--;
        } else if (scrollOffset == 0) {
            scrollOffset = (short) (lineTotal / linesPerPage * linesPerPage);
            pageIndex = pageCount;
            if (lineTotal % linesPerPage == 0) {
                scrollOffset -= linesPerPage;
            }
        }
    }

    /**
     * Resetting lastPage makes the next paint restart the reveal on the current page.
     */
    public void setAutoScroll(boolean scroll) {
        this.autoScroll = scroll;
        this.lastPage = -1;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    /**
     * True once every character has been revealed, or when the last paint ran past the page
     * bottom; text must be set.
     */
    public boolean isEndReached() {
        if (this.visibleLength == this.text.length) {
            return true;
        } else {
            return endReached;
        }
    }

    public void markEnd() {
        this.visibleLength = this.text.length;
    }

    public int getCharWidth() {
        return charWidth;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public boolean isScrollEnd() {
        return scrollEnd;
    }

    /**
     * Each row i is 2i + 1 pixels wide, centred at offsetX + triangleHeadHeight, filled in colorFC
     * with its two end pixels in colorLC. Row 0, a single pixel, sits at offsetY, and the last and
     * widest row, at the bottom, is drawn wholly in colorLC. The clip stays set to the triangle's
     * box.
     */
    public static void drawTriangleDown(Graphics g, int offsetX, int offsetY, int colorFC, int colorLC, int triangleHeadHeight) {
        int width = triangleHeadHeight * 2 + 1;
        int height = triangleHeadHeight + 1;
        g.setClip(offsetX, offsetY, width, height);
        for (int i = 0; i <= triangleHeadHeight; i++) {
            g.setColor(colorFC);
            g.drawLine(offsetX - i + triangleHeadHeight, offsetY + i, offsetX + i + triangleHeadHeight, offsetY + i);
            g.setColor(colorLC);
            g.drawLine(offsetX - i + triangleHeadHeight, offsetY + i, offsetX - i + triangleHeadHeight, offsetY + i);
            g.drawLine(offsetX + i + triangleHeadHeight, offsetY + i, offsetX + i + triangleHeadHeight, offsetY + i);
            if (i == triangleHeadHeight) {
                g.drawLine(offsetX - i + triangleHeadHeight, offsetY + i, offsetX + i + triangleHeadHeight, offsetY + i);
            }
        }
    }

    /**
     * Rows as in drawTriangleDown, mirrored vertically: the single pixel is at offsetY +
     * triangleHeadHeight and the widest colorLC row at offsetY.
     */
    public static void drawTriangleUp(Graphics g, int offsetX, int offsetY, int colorFC, int colorLC, int triangleHeadHeight) {
        int width = triangleHeadHeight * 2 + 1;
        int height = triangleHeadHeight + 1;
        g.setClip(offsetX, offsetY, width, height);
        for (int i = 0; i <= triangleHeadHeight; i++) {
            g.setColor(colorFC);
            g.drawLine(offsetX - i + triangleHeadHeight, offsetY - i + triangleHeadHeight, offsetX + i + triangleHeadHeight, offsetY - i + triangleHeadHeight);
            g.setColor(colorLC);
            g.drawLine(offsetX - i + triangleHeadHeight, offsetY - i + triangleHeadHeight, offsetX - i + triangleHeadHeight, offsetY - i + triangleHeadHeight);
            g.drawLine(offsetX + i + triangleHeadHeight, offsetY - i + triangleHeadHeight, offsetX + i + triangleHeadHeight, offsetY - i + triangleHeadHeight);
            if (i == triangleHeadHeight) {
                g.drawLine(offsetX - i + triangleHeadHeight, offsetY - i + triangleHeadHeight, offsetX + i + triangleHeadHeight, offsetY - i + triangleHeadHeight);
            }
        }
    }

    /**
     * Built from columns: column i at offsetX + i spans 2i + 1 pixels around the middle, so the
     * single pixel is at the left edge and the widest colorLC column at the right.
     */
    public static void drawTriangleRight(Graphics g, int offsetX, int offsetY, int colorFC, int colorLC, int triangleHeadHeight) {
        int width = triangleHeadHeight + 1;
        int height = triangleHeadHeight * 2 + 1;
        g.setClip(offsetX, offsetY, width, height);
        for (int i = 0; i <= triangleHeadHeight; i++) {
            g.setColor(colorFC);
            g.drawLine(offsetX + i, offsetY + i + triangleHeadHeight,
                    offsetX + i, offsetY - i + triangleHeadHeight);
            g.setColor(colorLC);
            g.drawLine(offsetX + i, offsetY + i + triangleHeadHeight,
                    offsetX + i, offsetY + i + triangleHeadHeight);
            g.drawLine(offsetX + i, offsetY - i + triangleHeadHeight,
                    offsetX + i, offsetY - i + triangleHeadHeight);
            if (i == triangleHeadHeight) {
                g.drawLine(offsetX + i, offsetY + i + triangleHeadHeight,
                        offsetX + i, offsetY - i + triangleHeadHeight);
            }
        }
    }

    /**
     * Mirror of drawTriangleRight: the widest colorLC column is at offsetX and the single pixel at
     * the right edge.
     */
    public static void drawTriangleLeft(Graphics g, int offsetX, int offsetY, int colorFC, int colorLC, int triangleHeadHeight) {
        int width = triangleHeadHeight + 1;
        int height = triangleHeadHeight * 2 + 1;
        g.setClip(offsetX, offsetY, width, height);
        for (int i = 0; i <= triangleHeadHeight; i++) {
            g.setColor(colorFC);
            g.drawLine(offsetX - i + triangleHeadHeight, offsetY + i + triangleHeadHeight,
                    offsetX - i + triangleHeadHeight, offsetY - i + triangleHeadHeight);
            g.setColor(colorLC);
            g.drawLine(offsetX - i + triangleHeadHeight, offsetY + i + triangleHeadHeight,
                    offsetX - i + triangleHeadHeight, offsetY + i + triangleHeadHeight);
            g.drawLine(offsetX - i + triangleHeadHeight, offsetY - i + triangleHeadHeight,
                    offsetX - i + triangleHeadHeight, offsetY - i + triangleHeadHeight);
            if (i == triangleHeadHeight) {
                g.drawLine(offsetX - i + triangleHeadHeight, offsetY + i + triangleHeadHeight,
                        offsetX - i + triangleHeadHeight, offsetY - i + triangleHeadHeight);
            }
        }
    }

    private int abs(int value) {
        if (value >= 0) {
            return value;
        } else {
            return -value;
        }
    }

    /**
     * Puts the pen at the top left of the first row with default style. rowCounter starts at 1
     * because the first row begins without a newLine.
     */
    private void startLine(int offsetX, int offsetY) {
        this.rowCounter = 1;
        // Steps colorIndex on every call and wraps it to 0 past the end, so inverse text changes
        // colour each frame; with seven colours it runs 1 to 6, then 0.
        this.colorIndex = ++this.colorIndex > highlightColors.length - 1 ? 0 : this.colorIndex;
        this.underline = false;
        this.inverse = false;
        this.gradientOn = false;
        this.lineX = 0;
        this.originX = offsetX;
        this.originY = offsetY + this.scrollPos;
        this.pendingSpaces = 0;
        this.wrapped = false;
        this.currentColor = this.defaultColor;//for paged str
        this.endReached = false;
        if (clipX != offsetX || clipY != offsetY) {
            clipX = offsetX;
            clipY = offsetY;///for scrolling str
        }
    }

    /**
     * Lays out and draws the current page. restoreLine supplies its start index and style,
     * wrapWord groups characters into runs, newLine breaks rows, and drawChars draws each run. A
     * null g only lays out, as layout needs.
     */
    public void paint(Graphics g, int offsetX, int offsetY) //处理控制字符、换行并绘制文字和下划线；g为null时只做排版
    {
        boolean canPaint = g == null ? false : true;
        if (text == null) {
            return;
        }
        startLine(offsetX, offsetY);
        int visibleOffset = 0;
        // -1 for page 1 and while measuring, so the walk then starts at index 0.
        int visibleLoop = restoreLine();
        if (visibleLoop != -1) {
            visibleOffset = visibleLoop;
        }
        // In auto scroll mode, entering page 1 resets the reveal here; other pages are reset by
        // restoreLine to their start index. Each call then shows one more character.
        if (!this.measuring && this.autoScroll) //逐字显示
        {
            if (this.pageIndex == 1 && lastPage != pageIndex) {
                lastPage = (byte) pageIndex;
                visibleLength = 0;
            }
            if (visibleLength < text.length) {
                visibleLength += 1;
            }
        } else {
            // Outside auto scroll, and in both layout passes, the walk covers all the text;
            // outside layout the page-bottom break ends it.
            visibleLength = text.length;
        }
        for (int i = visibleOffset; i < visibleLength; i++) {
            if (text[i] == '#') {
                int newIndex = handleControl(i + 1);
                if (newIndex != -1) {
                    i = newIndex;
                    continue;
                }
            } else if (text[i] == '\n') {
                newLine(i, true);
                continue;
            }
            if (i > text.length - 1) {
                break;
            } else {
                i = wrapWord(i);
            }
            if (originX + lineX + advanceWidth > originX + viewWidth) {
                newLine(i, false);
            }
            // Once a line passes the page bottom, drawing stops. While measuring is still set, it
            // goes on so every line is counted.
            if (wrapped && !measuring) {
                break;
            }
            if (canPaint) {
                if (pendingSpaces > 1) {
                    drawChars(g, i - pendingSpaces + 1, pendingSpaces);
                } else {
                    drawChars(g, i, pendingSpaces);
                }
            }
            lineX += advanceWidth;
            pendingSpaces = 0;
        }
    }

    /**
     * For ASCII it collects a run up to the next space, full-width character, newline or control
     * code, keeping the run no wider than the view. A full-width character always makes a run of
     * one. Returns the index of the run's last character.
     */
    private int wrapWord(int i) {
        if (text[i] < 127) {
            for (; i < text.length; i++) {
                // A space never joins a run. A '#' followed by a code letter ends the run before
                // the '#', which the caller then handles. A '#' without one joins the run as a
                // plain character and ends it.
                if (text[i] >= 127 || text[i] == '\u0020' || text[i] == '#' || text[i] == '\n') {
                    if (text[i] < 127 && text[i] != '\n') {
                        if (text[i] == '#') {
                            if (i + 1 <= text.length - 1) {
                                boolean tagValid = false;
                                for (int j = 0; j < tagChars.length; j++) {
                                    if (text[i + 1] == tagChars[j]) {
                                        tagValid = true;

                                        i--;
                                        break;
                                    }
                                }
                                if (tagValid) {
                                    break;
                                }
                            }
                            pendingSpaces++;
                        } else if (pendingSpaces > 0) {
                            i--;
                        }
                    } else {
                        i--; //这里回退i的意思在于后面还要多一个i++操作
                    }
                    break;
                } else if (pendingSpaces * (charWidth / 2) + charWidth / 2 > viewWidth) {
                    // A word wider than the view is split here, so each piece fits on one row.
                    i--;
                    break;
                }
                pendingSpaces++;
            }
            // If the scan ran off the end, i is text.length, and stepping back makes it the last
            // index. Example: "ab" ends with i = 2 and returns 1 with pendingSpaces 2, so the
            // caller draws from 1 - 2 + 1 = 0.
            if (i >= text.length - 1) {
                i--;
            }
            // ASCII glyphs are half width: five characters with charWidth 12 take 30 pixels.
            advanceWidth = pendingSpaces * (charWidth / 2);
        } else {
            pendingSpaces++;
            advanceWidth = pendingSpaces * charWidth;
        }
        return i;
    }

    /**
     * i is the index of the letter after '#'. Returns the index of the last character the code
     * consumes, or -1 for an unknown letter.
     */
    private int handleControl(int i) {
        int newIndex = -1;
        switch (text[i]) {
            case 'c':
                // #c takes one digit after the letter, so it consumes three characters in all.
                newIndex = setColorIndex(i + 1);
                break;
            case 'u':
                newIndex = toggleUnderline(i);
                break;
            case 'b':
                newIndex = toggleInverse(i);
                break;
            case 's':
                newIndex = toggleGradient(i + 1);
                break;
            case 'n':
                newIndex = resetStyle(i);
                break;
            case 't':
                // #t moves the pen charWidth + 1 pixels (14 for charWidth 13) without a wrap
                // check.
                newIndex = addSpace(i);
                break;
            case 'r':
                // #r breaks the row like '\n', and a page starting there starts at the character
                // after the 'r'.
                newIndex = newLine(i, true);
                break;
            default:
                break;
        }
        return newIndex;
    }

    /**
     * text[i] - 48 turns a digit character into an index, so "#c2" selects highlightColors[2]. The
     * character must be a digit within the table, or the access throws.
     */
    private int setColorIndex(int i) {
        this.currentColor = highlightColors[text[i] - 48];
        return i;
    }

    private int toggleUnderline(int i) {
        this.underline = !this.underline;
        return i;
    }

    private int toggleInverse(int i) {
        this.inverse = !this.inverse;
        return i;
    }

    /**
     * The first '#s' reads two digits, the text colour then the outline colour, and consumes
     * both. The next '#s' turns the effect off and consumes one more character, as TextLayout's does.
     */
    private int toggleGradient(int i) //高亮色
    {
        if (this.gradientOn == false) {
            this.gradientOn = true;
            this.gradientStart = highlightColors[text[i] - 48];
            this.gradientEnd = highlightColors[text[i + 1] - 48];
            return i + 1;
        } else {
            this.gradientOn = false;
            // -1 is also what recordLine stores for an inactive outline.
            this.gradientStart = -1;
            this.gradientEnd = -1;
            return i;
        }
    }

    /**
     * #n returns to the default colour (-1 in palette mode) and turns every effect off.
     */
    private int resetStyle(int i) {
        this.gradientOn = false;
        this.inverse = false;
        this.underline = false;
        this.gradientStart = -1;
        this.gradientEnd = -1;
        this.currentColor = this.defaultColor;
        return i;
    }

    private int addSpace(int i) {
        this.lineX += charWidth + 1;
        return i;
    }

    /**
     * Starts a new row and, in the second layout pass, may record it as a page start: for '\n' and
     * #r the row begins at the character after i, and for a wrap at the run ending at i. Returning
     * i makes #r consume only its letter.
     */
    private int newLine(int i, boolean moveDown) {
        this.lineX = 0;
        this.originY += lineHeight;
        this.rowCounter += 1;
        if (moveDown) {
            recordLine(i + 1);
        } else {
            recordLine(i);
        }
        // Flags the page as full once the new row would not fit. Example with viewHeight 91 and
        // lineHeight 13: rows sit at 0 to 78, and the seventh break moves originY to 91, where 91
        // + 13 > 91.
        if (originY + lineHeight > clipY + viewHeight) {
            wrapped = true;
            endReached = true;
        }
        return i;
    }

    /**
     * Picks how the run is coloured: an active #s outline first, then the row palette for text
     * still in the default colour in palette mode, then a plain colour. Inverse replaces
     * currentColor with the cycling highlight colour.
     */
    private void drawChars(Graphics g, int i, int length) {
        int albumColor = currentColor;
        if (inverse) {
            albumColor = highlightColors[colorIndex];
        }
        if (gradientOn) {
            drawRunOutlined(g, i, length, originX + lineX, originY, gradientStart, gradientEnd);
        } else if (paletteMode && albumColor == defaultColor) {
            drawGlyphColored(g, i, length, originX + lineX, originY, colorTable);
        } else {
            drawRun(g, i, length, originX + lineX, originY, albumColor);
        }
        // The underline runs along the bottom pixel row of the cell, as wide as the run.
        if (underline) {
            g.setColor(albumColor);
            g.drawLine(originX + lineX, originY + lineHeight - 1, originX + lineX + advanceWidth, originY + lineHeight - 1);
        }
    }

    /**
     * end is clamped to the text length. Each glyph advances half or full charWidth, depending on
     * whether its code is below 127.
     */
    private void drawRun(Graphics g, int i, int length, int offsetX, int offsetY, int color) {
        int incrementalOffset = 0;
        int end = i + length;
        if (end >= text.length) {
            end = text.length;
        }
        for (int j = i; j < end; j++) {
            drawGlyph(g, text[j], offsetX + incrementalOffset, offsetY, color);
            if (text[j] < 127) {
                incrementalOffset += charWidth / 2;
            } else {
                incrementalOffset += charWidth;
            }
        }
    }

    private void drawGlyphColored(Graphics g, int begin, int length, int offsetX, int offsetY, int[] colors) {
        int xOffset = 0;
        int end = begin + length;
        if (end >= text.length) {
            end = text.length;
        }
        for (int i = begin; i < end; i++) {
            drawGlyphPixelsColored(g, text[i], offsetX + xOffset, offsetY, colors);
            if (text[i] < 127) {
                xOffset += charWidth / 2;
            } else {
                xOffset += charWidth;
            }
        }
    }

    /**
     * Draws a whole array on one row, with no control codes and no wrapping.
     */
    public static void drawShortText(Graphics g, short[] text, int offsetX, int offsetY, int color) {
        int xOffset = 0;
        for (int i = 0; i < text.length; i++) {
            drawGlyph(g, text[i], offsetX + xOffset, offsetY, color);
            if (text[i] < 127) {
                xOffset += charWidth / 2;
            } else {
                xOffset += charWidth;
            }
        }
    }

    public static void drawShortTextColored(Graphics g, short[] text, int offsetX, int offsetY, int[] colors) {
        int xOffset = 0;
        for (int i = 0; i < text.length; i++) {
            drawGlyphPixelsColored(g, text[i], offsetX + xOffset, offsetY, colors);
            if (text[i] < 127) {
                xOffset += charWidth / 2;
            } else {
                xOffset += charWidth;
            }
        }
    }

    /**
     * Glyph index: ASCII starts at '!' (0x21) as entry 0, and other codes start at glyphBase. Each
     * glyph is 18 bytes: six groups of 3, read little-endian, give 24 bits. The lowest bit is the
     * leftmost pixel, and each group covers two 12-pixel rows. A code below '!' draws nothing.
     */
    private static void drawGlyph(Graphics g, int packedChar, int offsetX, int offsetY, int color) {
        int fetchIndex;
        if (packedChar < 0x21) {
            return;
        } else if (packedChar < 128) {
            fetchIndex = packedChar - 0x21;
        } else {
            fetchIndex = packedChar - 128 + glyphBase;
        }
        // codes from 128 need glyphs stored from glyphBase on, and an index past the table throws.
        byte[] fragment = glyphBitmaps[fetchIndex];
        int pixelPackets = 0, mapOffset = 0, column = 0, row = 0, patches = 0;
        int[] pixels = new int[144]; //12*12像素
        for (int i = 0; i < 12; i += 2) //每3个字节存放两行（24个像素）
        {
            // Three bytes give 24 bits, read from bit 0: bits 0 to 11 fill one row left to right
            // and bits 12 to 23 the next. Six groups cover the 12 rows.
            pixelPackets = ((fragment[mapOffset++] & 0xFF) << 0)
                    | ((fragment[mapOffset++] & 0xFF) << 8)
                    | ((fragment[mapOffset++] & 0xFF) << 16);
            for (int j = 0; j < 24; j++) {
                patches = row * 12 + column;
                if ((pixelPackets & 1) == 1) {
                    // Set bits become opaque pixels in color. Clear bits are fully transparent, so
                    // drawRGB with alpha leaves the background showing.
                    pixels[patches] = 0xFF000000 | color;
                } else {
                    pixels[patches] = 0x00000000;
                }
                pixelPackets >>= 1;
                column++;
                if (column >= 12) {
                    column = 0;
                    row++;
                }
            }
        }
        drawPixels(g, pixels, offsetX, offsetY);
    }

    private static void drawGlyphPixelsColored(Graphics g, int packedChar, int offsetX, int offsetY, int[] linePalette) {
        int fetchIndex;
        if (packedChar < 0x21) {
            return;
        } else if (packedChar < 128) {
            fetchIndex = packedChar - 0x21;
        } else {
            fetchIndex = packedChar - 128 + glyphBase;
        }
        byte[] fragment = glyphBitmaps[fetchIndex];
        int pixelPackets = 0, mapOffset = 0, column = 0, row = 0, patches = 0;
        int[] pixels = new int[144];  //12*12像素，每行取调色板中对应的颜色
        for (int i = 0; i < 12; i += 2) {
            pixelPackets = ((fragment[mapOffset++] & 0xFF) << 0)
                    | ((fragment[mapOffset++] & 0xFF) << 8)
                    | ((fragment[mapOffset++] & 0xFF) << 16);
            for (int j = 0; j < 24; j++) {
                patches = row * 12 + column;
                if ((pixelPackets & 1) == 1) {
                    // Pixels in row row all take linePalette[row].
                    pixels[patches] = 0xFF000000 | linePalette[row];
                } else {
                    pixels[patches] = 0x00000000;
                }
                pixelPackets >>= 1;
                column++;
                if (column >= 12) {
                    column = 0;
                    row++;
                }
            }
        }
        drawPixels(g, pixels, offsetX, offsetY);
    }

    private static void drawPixels(Graphics g, int[] pixels,
                                   int offsetX, int offsetY) {
        // Always a 12 by 12 block with alpha processing, whatever charWidth and lineHeight are.
        g.drawRGB(pixels, 0, 12, offsetX, offsetY, 12, 12, true);
    }

    /**
     * Saves the text index and style at the first row of each page after the first, so restoreLine
     * can start that page without walking from the beginning.
     */
    private void recordLine(int newIndex) {
        // lineCache is null in the first layout pass, so only the second pass records.
        if (lineCache != null && measuring) {
            // With linesPerPage 7, rows 8, 15 and 22 begin pages 2, 3 and 4. Row 1 needs no entry
            // because page 1 starts at 0, so entry 0 is page 2.
            if ((rowCounter % linesPerPage) == 1) { //每页首行记录起始位置和样式
                // On a wrap, i is the last character of a run of pendingSpaces characters, so the
                // row begins at i - pendingSpaces + 1: a run over 20 to 24 records 20.
                if (pendingSpaces > 1) {
                    if (newIndex == text.length) {
                        newIndex -= pendingSpaces;
                    } else {
                        newIndex -= (pendingSpaces - 1);
                    }
                }
                lineCache[cacheIndex][0] = newIndex;
                lineCache[cacheIndex][1] = this.currentColor;
                lineCache[cacheIndex][2] = this.underline ? 1 : -1;
                lineCache[cacheIndex][3] = this.inverse ? 1 : -1;
                lineCache[cacheIndex][4] = this.gradientOn ? this.gradientStart : -1;
                lineCache[cacheIndex][5] = this.gradientOn ? this.gradientEnd : -1;
                cacheIndex++;
            }
        }
    }

    private int restoreLine() {
        int realIndex = pageIndex - 2;  //数组是从0开始的
        // Page 1 and the layout passes start at the beginning with default style.
        if (pageIndex > 1 && !measuring) {
            currentColor = lineCache[realIndex][1];
            underline = lineCache[realIndex][2] == 1 ? true : false;
            inverse = lineCache[realIndex][3] == 1 ? true : false;
            gradientOn = lineCache[realIndex][4] != -1 ? true : false;
            gradientStart = lineCache[realIndex][4];
            gradientEnd = lineCache[realIndex][5];
            // In auto scroll, entering a page sets the reveal to the page's first character, and
            // each paint adds one more.
            if (!measuring && autoScroll && lastPage != pageIndex) {
                lastPage = (byte) pageIndex;
                visibleLength = lineCache[realIndex][0];
            }
            return lineCache[realIndex][0];
        } else {
            return -1;
        }
    }

    /**
     * Lays out in two passes of paint without drawing. The first counts rows, which gives the page
     * size and count. The second, with lineCache allocated, records where each later page begins
     * and with what style.
     */
    private void layout() {
        this.measuring = true;
        if (lineCache != null) {
            for (int i = 0; i < lineCache.length; i++) {
                if (lineCache[i] != null) {
                    lineCache[i] = null;
                }
            }
            lineCache = null;
        }
        paint(null, 0, 0);

        this.lineTotal = rowCounter;
        // viewHeight is a multiple of lineHeight, so this division is exact. A view shorter than
        // one row makes it 0, the next division throws, and setText returns false.
        this.linesPerPage = (short) (viewHeight / lineHeight);
        // Rounds up: 10 rows at 7 per page give 1 + 1 = 2 pages.
        this.pageCount = (short) (lineTotal / linesPerPage);
        this.pageCount += lineTotal % linesPerPage != 0 ? 1 : 0;
        this.pageIndex = 1;
        this.scrollOffset = 0;
        this.lineCache = new int[pageCount + 1][6];
        this.cacheIndex = 0;
        // Runs from page 1 with cacheIndex 0, so the entries line up with pages 2, 3 and on.
        paint(null, 0, 0);
        // From here paint jumps to pages through lineCache, and auto scroll reveals characters one
        // at a time.
        this.measuring = false;
    }

}
