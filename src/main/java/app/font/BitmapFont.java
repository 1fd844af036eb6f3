/*
 * Draws text from a bitmap glyph file, using the wrapped platform Font for metrics and for
 * single-byte characters. load must run before drawGlyphs can use bitmaps: it fills glyphIndex,
 * which maps a position in the GB2312 94x94 table to a glyph record, and glyphData, which holds
 * the packed rows. drawGlyphs encodes the text as GB2312, computes each table position, unpacks
 * that record into the shared pixelBuffer and hands it to CanvasPainter.drawRgb. With usage
 * recording on, drawn positions are flagged and the flag array is kept in the record store
 * words.dbg across runs.
 */
package app.font;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

public class BitmapFont {
    public Font font;
    /**
     * When true, setMetrics measures the wrapped Font; when false it copies the defaults it is
     * given.
     */
    public boolean measureMetrics = true;
    public byte cellWidth = 16;
    public byte emWidth = 16;
    public byte letterWidth = 16;
    public byte lineHeight = 20;
    private byte glyphWidth = 12;
    private byte glyphHeight = 12;
    private int[] pixelBuffer;
    private int glyphBytes = 24;
    /**
     * Size of glyphIndex and usedFlags; every table position computed in drawGlyphs and every code
     * read in load must be below it.
     */
    private int codeCount = 8178;
    /**
     * Glyph record number for each table position, -1 where the file has no glyph; null until load
     * runs, which makes drawGlyphs fall back to drawString.
     */
    private short[] glyphIndex;
    private short glyphTotal;
    private byte[] glyphData;
    private boolean recordUsage;
    /**
     * One byte per table position, 1 once that code has been drawn.
     */
    private byte[] usedFlags;

    public BitmapFont(Font font) {
        this.font = font;
        // measureMetrics is still true here, so these numbers only replace sizes the Font reports
        // as zero or less.
        this.setMetrics((byte) 16, (byte) 16, (byte) 8, (byte) 20);
    }

    public int stringWidth(String text) {
        char[] chars = text.toCharArray();
        return this.font.charsWidth(chars, 0, chars.length);
    }

    public int charWidth(char character) {
        return this.font.charWidth(character);
    }

    public void setMetrics(byte defaultCellWidth, byte defaultEmWidth, byte defaultLetterWidth, byte defaultLineHeight) {
        if (this.measureMetrics) {
            // Each measurement is cast to byte, so a size above 127 wraps negative and is replaced
            // below; a width of 200 becomes -56 and the default is used.
            this.cellWidth = (byte)this.font.charWidth('\u56fd');
            this.emWidth = (byte)this.font.charWidth('M');
            this.letterWidth = (byte)this.font.charWidth('m');
            this.lineHeight = (byte)this.font.getHeight();
            if (this.cellWidth <= 0) {
                this.cellWidth = defaultCellWidth;
            }
            if (this.emWidth <= 0) {
                this.emWidth = defaultEmWidth;
            }
            if (this.letterWidth <= 0) {
                this.letterWidth = defaultLetterWidth;
            }
            if (this.lineHeight <= 0) {
                this.lineHeight = defaultLineHeight;
            }
        } else {
            this.cellWidth = defaultCellWidth;
            this.emWidth = defaultEmWidth;
            this.letterWidth = defaultLetterWidth;
            this.lineHeight = defaultLineHeight;
        }
    }

    public void load(String path, boolean recordUsage) throws IOException {
        SaveStore store;
        this.recordUsage = recordUsage;
        // The flags start at zero and take the stored bytes if the store opens; without a store
        // every code counts as unused.
        if (this.recordUsage) {
            this.usedFlags = new byte[this.codeCount];
            int index = 0;
            while (index < this.codeCount) {
                this.usedFlags[index] = 0;
                ++index;
            }
            store = new SaveStore();
            if (store.openStore("words.dbg")) {
                store.readBytes(this.usedFlags, 0, this.codeCount);
                store.closeStore();
            }
        }
        this.glyphIndex = new short[this.codeCount];
        int index = 0;
        // Every position starts as -1 so codes absent from the mapping section report as missing
        // instead of drawing record 0.
        while (index < this.codeCount) {
            this.glyphIndex[index] = -1;
            ++index;
        }
        ResourceReader reader = new ResourceReader();
        // Read order: glyph width byte, glyph height byte, glyph count, mapping count, that many
        // (position, record) pairs, then the glyph records back to back.
        reader.open(path);
        this.glyphWidth = reader.readByte();
        this.glyphHeight = reader.readByte();
        // Each glyph row is a 2-byte mask in a 24-byte record; glyphs taller than 12 rows need a
        // longer record, and the buffer is sized from the dimensions in the file header.
        this.glyphBytes = Math.max(24, this.glyphHeight * 2);
        // Holds one glyph's ARGB pixels and is reused for every glyph; a 16x16 header gives 256
        // entries.
        this.pixelBuffer = new int[this.glyphWidth * this.glyphHeight];
        this.glyphTotal = reader.readUnsignedShort();
        this.glyphData = new byte[this.glyphTotal * this.glyphBytes];
        short mappingCount = reader.readUnsignedShort();
        int index2 = 0;
        while (index2 < mappingCount) {
            short code = reader.readUnsignedShort();
            short shortIndex = reader.readUnsignedShort();
            this.glyphIndex[code] = shortIndex;
            ++index2;
        }
        reader.readFully(this.glyphData, 0, this.glyphTotal * this.glyphBytes);
        reader.close();
    }

    public void drawGlyphs(CanvasPainter painter, String text, int x, int y, int anchor) throws UnsupportedEncodingException {
        int drawY;
        int drawX;
        // Without a loaded font the whole string goes to the platform drawString with the same
        // anchor.
        if (this.glyphIndex == null) {
            System.out.println("\u65e0\u5b57\u5e93\u6570\u636e\u652f\u6301");
            painter.drawString(text, x, y, anchor);
            return;
        }
        int glyphCount = text.length();
        // One glyphWidth cell per char: 4 chars, glyphWidth 12 and x 100 give drawX 76 with
        // alignHCenter and 52 with alignRight.
        drawX = CanvasPainter.alignOffset(x, glyphCount * this.glyphWidth, anchor, CanvasPainter.alignHCenter, CanvasPainter.alignRight);
        drawY = CanvasPainter.alignOffset(y, this.glyphHeight, anchor, CanvasPainter.alignVCenter, CanvasPainter.alignBottom);
        // A non-negative byte stands for one char and a negative one starts a two-byte code, so
        // byteIndex and index advance at different rates.
        byte[] bytes = text.getBytes("gb2312");
        int byteIndex = 0;
        boolean markedUsage = false;
        int index = 0;
        while (index < glyphCount) {
            int glyphIndexValue;
            if (bytes[byteIndex] >= 0) {
                // Anchor 17 is HCENTER | TOP, so the platform glyph is centred six pixels into the
                // cell.
                painter.drawChar((char)bytes[byteIndex], drawX + 6, drawY, 17);
                ++byteIndex;
            } else {
                int high = bytes[byteIndex] & 0xFF;
                int low = bytes[byteIndex + 1] & 0xFF;
                byteIndex += 2;
                // position of the GB2312 double-byte code in the 94x94 table
                glyphIndexValue = (high - 161) * 94 + low - 161;
                if (this.recordUsage) {
                    // Only a first sighting sets markedUsage, so the store is rewritten only when
                    // a new code appears.
                    if (this.usedFlags[glyphIndexValue] == 0) {
                        this.usedFlags[glyphIndexValue] = 1;
                        markedUsage = true;
                    }
                }
                if (this.glyphIndex[glyphIndexValue] != -1) {
                    int glyphOffset = this.glyphIndex[glyphIndexValue] * this.glyphBytes;
                    int pixelCount = 0;
                    int currentOffset = glyphOffset;
                    int rowIndex = 0;
                    while (rowIndex < this.glyphHeight) {
                        // each row is a 16-bit big-endian bit mask, leftmost pixel in the top bit
                        int paddedWidth = this.glyphData[currentOffset + 1] & 0xFF | this.glyphData[currentOffset] << 8 & 0xFF00;
                        currentOffset += 2;
                        int columnIndex = 0;
                        while (columnIndex < this.glyphWidth) {
                            if ((paddedWidth >> 15 - columnIndex & 1) == 1) {
                                // Set bits take the current color made fully opaque; clear bits
                                // stay 0, which processAlpha treats as transparent.
                                this.pixelBuffer[pixelCount] = 0xFF000000 | painter.getColor();
                            } else {
                                this.pixelBuffer[pixelCount] = 0;
                            }
                            ++pixelCount;
                            ++columnIndex;
                        }
                        ++rowIndex;
                    }
                    painter.drawRgb(this.pixelBuffer, 0, this.glyphWidth, drawX, drawY, this.glyphWidth, this.glyphHeight, true);
                } else {
                    // A missing glyph leaves its cell blank, but drawX still advances below.
                    System.out.println(new StringBuffer("\u5b57\u5e93\u4e2d\u672a\u6536\u5f55\u6587\u5b57:").append(text.charAt(index)).toString());
                }
            }
            drawX += this.glyphWidth;
            ++index;
        }
        if (this.recordUsage && markedUsage) {
            SaveStore store = new SaveStore();
            store.createStore("words.dbg", this.codeCount);
            store.writeBytes(this.usedFlags, 0, this.codeCount);
            store.closeStore();
            System.out.println("\u66f4\u65b0\u4f7f\u7528\u5b57\u5e93\u8bb0\u5f55");
        }
    }
}
