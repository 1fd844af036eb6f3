/*
 * Checks TextLayout's line breaking, glyph drawing and page turning by laying text out at fixed 12
 * px metrics and comparing what a recording painter is asked to draw. The metrics and palette are
 * static, so each layout call sets them again before building an instance.
 */
package app.text;

import static org.junit.Assert.*;

import org.junit.Test;

import app.font.CanvasPainter;

/** Text laid out in 12 px glyphs (6 px narrow) and drawn through a painter that records each character. */
public class TextLayoutTest {

    static class Recorder extends CanvasPainter {
        StringBuffer drawn = new StringBuffer();
        int color;

        public void setColor(int color) { this.color = color; }
        public int getColor() { return color; }
        public void drawString(String text, int x, int y, int anchor) { drawn.append(text).append('@').append(x).append(' '); }
        public void drawRgb(int[] pixels, int offset, int scan, int x, int y, int width, int height, boolean alpha) { drawn.append('@').append(x).append(' '); }
    }

    static TextLayout layout(String text, int width, int height) {
        TextLayout.setMetrics(12, 12, new int[10]);
        TextLayout.setPalette(new int[1]);
        TextLayout t = new TextLayout();
        t.setText(text);
        t.setSize(width, height);
        t.layout();
        return t;
    }

    @Test
    public void wordsKeepTheirFirstLetter() {
        Recorder painter = new Recorder();
        layout("ab cd", 100, 48).draw(painter, 0, 0);
        // Narrow characters advance 6 px: a@0, b@6, the space@12, c@18, d@24.
        assertEquals("a@0 b@6  @12 c@18 d@24 ", painter.drawn.toString());
    }

    @Test
    public void glyphTextLeavesASpaceBlank() {
        BitmapFont.load(12, 12);
        TextLayout t = layout("", 100, 48);
        t.setCodes(new short[] {'a', ' ', 'b'});
        t.layout();
        Recorder painter = new Recorder();
        t.draw(painter, 0, 0);
        // Only two pixel draws are expected, at x 0 and 12, so the space code draws nothing.
        assertEquals("@0 @12 ", painter.drawn.toString());
    }

    @Test
    public void turningPastTheLastFullPageWrapsToPageOne() {
        StringBuffer text = new StringBuffer("a");
        for (int line = 1; line < 20; line++) text.append("#ra");
        // "a" plus nineteen "#ra" gives 20 lines; 12 px lines in 120 px make 10 a page, so 2
        // pages.
        TextLayout t = layout(text.toString(), 100, 120); // 20 lines, 10 a page
        assertEquals(2, t.getPageCount());
        t.scrollDown(); // shows the whole first page
        t.scrollDown();
        assertEquals(2, t.getPageIndex());
        t.scrollDown();
        assertEquals(1, t.getPageIndex());
    }
}
