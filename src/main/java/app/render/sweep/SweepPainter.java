/*
 * Holds two drawing tools that share no state: an off-screen image drawn as wavy strips, and an
 * ARGB pixel buffer tiled over an area. createArc must run before getBitmap or drawSweep, and
 * recycle releases that image. setSize must run before fill, and drawPixels draws nothing after
 * reset. The wave phase in angle carries over between drawSweep calls, so repeated calls move the
 * ripple along.
 */
package app.render.sweep;

import app.collections.MathUtil;
import app.font.CanvasPainter;
import app.font.ImageSprite;

public class SweepPainter {
    private int[] pixels;
    private int width;
    private int height;
    private ImageSprite arcData;
    private CanvasPainter bitmap;
    private int angle = 0;
    private int amplitude = 4;
    private int step = 8;
    private int speed = 16;
    private int increment = 1;
    
    public void createArc(int w, int h) {
        this.arcData = ImageSprite.createBlankImage(w, h);
        this.bitmap = CanvasPainter.create(this.arcData);
    }
    
    public CanvasPainter getBitmap() {
        return this.bitmap;
    }
    
    public void recycle() {
        if (this.arcData != null) {
            this.arcData.release2();
            this.arcData = null;
        }
        this.bitmap = null;
    }
    
    /**
     * amp scales the sine, st is the degrees added per strip, sp is the degrees the phase advances
     * each call, and inc is the strip thickness in pixels. inc must be positive or the strip loops
     * never advance.
     */
    public void configure(int amp, int st, int sp, int inc) {
        this.amplitude = amp;
        this.step = st;
        this.speed = sp;
        this.increment = inc;
    }
    
    // Draws the image in thin strips, each shifted along a sine wave.
    public void drawSweep(CanvasPainter c, int x, int y, int w, int h, boolean vertical) {
        int currAngle = this.angle;
        c.setClip(x, y, w, h);
        
        int amp;
        int offset;
        if (!vertical) {
            int right = x + w;
            for (int i = x; i < right; i += this.increment) {
                // For instance, if sinDeg returned 128 with amplitude 4, amp is 512 and the offset
                // is 2 pixels.
                amp = MathUtil.sinDeg(currAngle) * this.amplitude;
                // fixed-point result, shifted back to pixels
                offset = amp >> 8;
                c.drawFrameRegion(this.arcData, i, y + offset, 0, i, 0, this.increment, this.arcData.getHeight2());
                currAngle += this.step;
                // Wraps only past 360, so 356 plus a step of 8 becomes 4, while exactly 360 is
                // kept.
                if (currAngle > 360) {
                    currAngle -= 360;
                }
            }
        } else {
            int bottom = y + h;
            for (int i = y; i < bottom; i += this.increment) {
                amp = MathUtil.sinDeg(currAngle) * this.amplitude;
                offset = amp >> 8;
                c.drawFrameRegion(this.arcData, x + offset, i, 0, 0, i, this.arcData.getWidth2(), this.increment);
                currAngle += this.step;
                if (currAngle > 360) {
                    currAngle -= 360;
                }
            }
        }
        
        this.angle += this.speed;
        if (this.angle > 360) {
            this.angle -= 360;
        }
        c.resetClip();
    }
    
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.pixels = new int[w * h];
    }
    
    public void reset() {
        this.pixels = null;
        this.width = 0;
        this.height = 0;
    }
    
    /**
     * Alpha goes into the top byte by OR, so color should carry only RGB bits. pixels exists only
     * after setSize.
     */
    public void fill(int alpha, int color) {
        color = (alpha << 24) | color;
        MathUtil.fillInts(this.pixels, this.pixels.length, color);
    }
    
    // Tiles the pixel buffer over the given area, clipping the last row and column.
    public void drawPixels(CanvasPainter c, int x, int y, int w, int h) {
        if (this.width == 0 || this.height == 0) {
            return;
        }
        int right = x + w;
        int bottom = y + h;
        int curX = x;
        int curY = y;
        // Example: a 16 by 16 buffer over a 40-wide area draws tiles at x, x+16 and x+32, and the
        // last one is cut to 8 pixels wide.
        int tileW = this.width < w ? this.width : w;
        int tileH = this.height < h ? this.height : h;
        
        while (true) {
            c.drawRgb(this.pixels, 0, tileW, curX, curY, tileW, tileH, true);
            curX += this.width;
            if (curX >= right) {
                curX = x;
                curY += this.height;
                if (curY >= bottom) {
                    break;
                }
                // The last row is cut to the height left, the same way the last column is cut
                // below.
                if (curY + this.height >= bottom) {
                    tileH = bottom - curY;
                } else {
                    tileH = this.height;
                }
            }
            
            if (curX + this.width >= right) {
                tileW = right - curX;
            } else {
                tileW = this.width;
            }
        }
    }
}
