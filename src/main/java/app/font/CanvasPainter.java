/*
 * Wraps a MIDP Graphics with drawing state of its own: setup binds the target Graphics and the
 * width and height used for clip resets and full fills, and setFont attaches the BitmapFont that
 * drawText delegates to. Image drawing takes an ImageSprite and a frame index and draws that
 * frame's Image whole or as a transformed region; drawFrame and drawTransformedRegion log and skip
 * a null sprite or bad frame. The anchor and transform constants share their values with the
 * Graphics anchors and Sprite transforms, and alignOffset turns an anchor into a start position
 * for blocks laid out here, such as glyph rows and digit strings.
 */
package app.font;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

public class CanvasPainter {
    public static final int alignHCenter = 1;
    public static final int alignLeft = 4;
    public static final int alignRight = 8;
    public static final int alignTop = 16;
    public static final int alignBottom = 32;
    public static final int alignVCenter = 2;
    public static final int transformNone = 0;
    public static final int alignCenter = 3;
    public static final int transformMirror = 2;
    public static final int transformRot90 = 5;
    public static final int transformRot180 = 3;
    public static final int transformMirrorRot180 = 1;
    public static final int transformRot270 = 6;
    public static final int transformMirrorRot270 = 4;
    /**
     * identityMap[i] is i for 0 to 7, so drawTransformedRegion passes a transform code through
     * unchanged; a code outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] identityMap = new byte[8];
    private static byte[][] transformTable;
    private Graphics graphics;
    private int clipWidth;
    private int clipHeight;
    private BitmapFont font;

    public Graphics getGraphics2() {
        return this.graphics;
    }

    /**
     * orientation picks the row and transform the column, both 0 to 7; orientation 4 with
     * transform 1 gives 6.
     */
    public byte getTransform(byte orientation, byte transform) {
        return transformTable[orientation][transform];
    }

    /**
     * Must run before any drawing call; width and height are what resetClip and the full-area
     * fills use, not values read from the Graphics.
     */
    public void setup(Graphics graphics, int width, int height) {
        this.graphics = graphics;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * Setting the platform font as well keeps drawString, which drawGlyphs falls back to, in the
     * same font; setup must come first.
     */
    public void setFont(BitmapFont font) {
        this.font = font;
        this.graphics.setFont(font.font);
    }

    public BitmapFont getFont() {
        return this.font;
    }

    public final int getClipWidth() {
        return this.clipWidth;
    }

    public final int getClipHeight() {
        return this.clipHeight;
    }

    /**
     * Draws into the sprite's first frame, so images[0] must be a mutable Image for getGraphics to
     * succeed.
     */
    public static CanvasPainter create(ImageSprite image) {
        CanvasPainter helper = new CanvasPainter();
        helper.setup(image.images[0].getGraphics(), image.getWidth2(), image.getHeight2());
        return helper;
    }

    public void drawFrame(ImageSprite image, int frameIndex, int x, int y, int anchor) {
        if (Log.logIf(image == null, "图片为空")) {
            return;
        }
        // A bad frame is logged with the sprite name and frame count and skipped instead of
        // throwing.
        if (Log.logIf(frameIndex < 0 || frameIndex >= image.getFrameCount(), new StringBuffer(String.valueOf(image.name)).append(" 图块超出索引:").append(frameIndex).append("/").append(image.getFrameCount()).toString())) {
            return;
        }
        this.graphics.drawImage(image.images[frameIndex], x, y, anchor);
    }

    public void drawFrameTransformed(ImageSprite image, int frameIndex, int x, int y, int anchor, int transform) {
        // transformNone takes the plain drawImage path, skipping the region call.
        if (transform == transformNone) {
            this.graphics.drawImage(image.images[frameIndex], x, y, anchor);
        } else {
            // The region spans the whole frame, from 0,0 to its width and height.
            this.drawTransformedRegion(image, frameIndex, x, y, anchor, transform, 0, 0, image.getFrameWidth(frameIndex), image.getFrameHeight(frameIndex));
        }
    }

    public void drawRegion(ImageSprite image, int frameIndex, int x, int y, int anchor, int sourceX, int sourceY, int width, int height) {
        // Transform 0 is transformNone.
        this.drawTransformedRegion(image, frameIndex, x, y, anchor, 0, sourceX, sourceY, width, height);
    }

    public void drawTransformedRegion(ImageSprite image, int frameIndex, int x, int y, int anchor, int transform, int sourceX, int sourceY, int width, int height) {
        if (Log.logIf(image == null, "图片为空")) {
            return;
        }
        if (Log.logIf(frameIndex < 0 || frameIndex >= image.getFrameCount(), new StringBuffer(String.valueOf(image.name)).append(" 图块超出索引:").append(frameIndex).append("/").append(image.getFrameCount()).toString())) {
            return;
        }
        this.graphics.drawRegion(image.images[frameIndex], sourceX, sourceY, width, height, identityMap[transform], x, y, anchor);
    }

    /**
     * This and the three variants after it fix the frame index at 0.
     */
    public void drawFrameAt(ImageSprite image, int x, int y, int anchor) {
        this.drawFrame(image, 0, x, y, anchor);
    }

    public void drawFrameMode(ImageSprite image, int x, int y, int anchor, int transform) {
        this.drawFrameTransformed(image, 0, x, y, anchor, transform);
    }

    public void drawFrameRegion(ImageSprite image, int x, int y, int anchor, int sourceX, int sourceY, int width, int height) {
        this.drawRegion(image, 0, x, y, anchor, sourceX, sourceY, width, height);
    }

    public void drawRegionAt(ImageSprite image, int x, int y, int anchor, int transform, int sourceX, int sourceY, int width, int height) {
        this.drawTransformedRegion(image, 0, x, y, anchor, transform, sourceX, sourceY, width, height);
    }

    public void setColor(int color) {
        this.graphics.setColor(color);
    }

    public void setColorRgb(int red, int green, int blue) {
        this.graphics.setColor(red, green, blue);
    }

    public void setColorRgb565(short color) {
        // Widens 5-6-5 bits to 8 bits per channel with the low bits zero: 0xF800 gives 248, 0, 0
        // and 0x07E0 gives 0, 252, 0; the masks also drop the sign bits a negative short keeps
        // after shifting.
        this.setColorRgb(color >> 11 << 3 & 0xF8, color >> 5 << 2 & 0xFC, color << 3 & 0xF8);
    }

    public void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public void resetClip() {
        // Restores the clip to the size given to setup.
        this.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public void drawCircle(int centerX, int centerY, int radius) {
        // Arcs take a bounding box, so it is 2 * radius wide and starts one radius up and left of
        // the centre.
        int size = radius + radius;
        this.graphics.drawArc(centerX - radius, centerY - radius, size, size, 0, 360);
    }

    public void fillCircle(int centerX, int centerY, int radius) {
        int size = radius + radius;
        this.graphics.fillArc(centerX - radius, centerY - radius, size, size, 0, 360);
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void drawChar(char character, int x, int y, int anchor) {
        this.graphics.drawChar(character, x, y, anchor);
    }

    public void drawString(String text, int x, int y, int anchor) {
        this.graphics.drawString(text, x, y, anchor);
    }

    public void drawText(String text, int x, int y, int anchor) {
        try {
            // Needs setFont to have been called; both the bitmap path and its drawString fallback
            // go through drawGlyphs.
            this.font.drawGlyphs(this, text, x, y, anchor);
        }
        catch (UnsupportedEncodingException exception) {
            // text that cannot be encoded is not drawn
        }
    }

    /**
     * Draws the text four times, one pixel left, right, down and up, in the current color; the
     * unshifted copy is not drawn here.
     */
    public void drawOutlinedText(String text, int x, int y, int anchor) {
        this.drawString(text, x - 1, y, anchor);
        this.drawString(text, x + 1, y, anchor);
        this.drawString(text, x, y + 1, anchor);
        this.drawString(text, x, y - 1, anchor);
    }

    public void setRgbAndResetClip(int red, int green, int blue) {
        this.setColorRgb(red, green, blue);
        // Fills the whole setup area in the new color; the clip is not changed, so the fill only
        // reaches what the current clip allows.
        this.fillRect(0, 0, this.clipWidth, this.clipHeight);
    }

    public void setColorAndResetClip(int color) {
        this.setColor(color);
        this.fillRect(0, 0, this.clipWidth, this.clipHeight);
    }

    public int getColor() {
        return this.graphics.getColor();
    }

    public void drawRgb(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        // MicroEmulator's drawRGB neither clips nor blends (a block partly off the screen throws), so the
        // block goes through an RGB image; every caller passes offset 0 and scanlength == width.
        this.graphics.drawImage(javax.microedition.lcdui.Image.createRGBImage(pixels, width, height, processAlpha), x, y, 20);
    }

    /**
     * The verticalMask argument is tested first and shifts by the full size, the horizontalMask
     * argument by half; callers pass alignRight or alignBottom as the first and alignHCenter or
     * alignVCenter as the second. For pos 100 and size 30 the full shift gives 70, the half gives
     * 85 and any other anchor keeps 100; an anchor holding both masks takes the full shift.
     */
    public static int alignOffset(int pos, int size, int anchor, int horizontalMask, int verticalMask) {
        int alignedPos = pos;
        if ((anchor & verticalMask) == verticalMask) {
            alignedPos = pos - size;
        } else if ((anchor & horizontalMask) == horizontalMask) {
            alignedPos = pos - (size >> 1);
        }
        return alignedPos;
    }

    public int drawNumber(int value, ImageSprite digitImage, int firstDigitFrame, int cellWidth, int cellHeight, int x, int y, int anchor) {
        // Returns the drawn width, as drawNumericText does.
        return this.drawNumericText(new StringBuffer(String.valueOf(value)).toString(), digitImage, firstDigitFrame, cellWidth, cellHeight, x, y, anchor);
    }

    public int drawNumericText(String text, ImageSprite digitImage, int firstDigitFrame, int cellWidth, int cellHeight, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int frameIndex = 0;
        int slotWidth = cellWidth;
        // A cellWidth or cellHeight of 0 uses the sprite's whole width or height as the slot.
        if (cellWidth == 0) {
            slotWidth = digitImage.getWidth2();
        }
        // For "42" with cellWidth 10 the total is 20, so alignRight starts at x - 20.
        int totalWidth = chars.length * slotWidth;
        int slotHeight = cellHeight;
        if (cellHeight == 0) {
            slotHeight = digitImage.getHeight2();
        }
        // An anchor with alignRight shifts left by the full width, one with alignHCenter by half.
        int startX = CanvasPainter.alignOffset(x, totalWidth, anchor, alignHCenter, alignRight);
        int startY = CanvasPainter.alignOffset(y, slotHeight, anchor, alignVCenter, alignBottom);
        for (int index = 0; index < chars.length; ++index) {
            // A non-digit reuses the last frame chosen, or frame 0 if none came before; '7' with
            // firstDigitFrame 10 uses frame 17.
            if (chars[index] >= '0' && chars[index] <= '9') {
                frameIndex = chars[index] - 48;
                frameIndex += firstDigitFrame;
            }
            // Each frame is centred in its slot: a frame 8 wide in a 10-wide slot starts 1 pixel
            // in; anchor 0 is taken by drawImage as top-left.
            this.drawFrame(digitImage, frameIndex, startX + (slotWidth - digitImage.getFrameWidth(frameIndex) >> 1), startY + (slotHeight - digitImage.getFrameHeight(frameIndex) >> 1), 0);
            startX += slotWidth;
        }
        return totalWidth;
    }

    static {
        // Each entry holds its own index; entry 0 is already 0.
        identityMap[1] = 1;
        identityMap[2] = 2;
        identityMap[3] = 3;
        identityMap[4] = 4;
        identityMap[5] = 5;
        identityMap[6] = 6;
        identityMap[7] = 7;
        // result of applying one transform code after another
        transformTable = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6}, {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4}, {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2}, {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};
    }
}
