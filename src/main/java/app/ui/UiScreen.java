package app.ui;

import app.anim.res.AnimEntry;
import app.anim.res.GameScene;
import app.font.CanvasPainter;
import app.font.ResourceReader;

/**
 * The panels of one layout file (UISystem.dat, UIMap.dat), drawn through a Listener.
 *
 * Layout file "/gd/" + name, shorts packed (ResourceReader.readPackedShort):
 * psh bankCount, bankCount x lengthString bank (sprite banks "/fm/" + bank + ".dat", loaded
 * resident);
 * psh panelCount; per panel psh elementCount, then per element
 * byte kind, psh id, psh x, psh y (offset from the panel's origin), and for kind 0 also
 * byte bank (index into the bank list), psh frame, byte transform.
 * Kinds: 0 sprite (frame drawn, then Listener.onSaladReady), 1 image (paintSaladRow),
 * 2 text (onEvent), 3 base (drawPower). A panel the listener draws from drawPower must not
 * hold a base element itself.
 */
public class UiScreen {
    public static final byte KIND_SPRITE = 0;
    public static final byte KIND_IMAGE = 1;
    public static final byte KIND_TEXT = 2;
    public static final byte KIND_BASE = 3;
    // Per element: kind, id, x, y, bank handle, frame, transform.
    private static final byte STRIDE = 7;

    private GameScene scene;
    private short[] banks;
    private short[][] panels;

    public UiScreen(GameScene scene) {
        this.scene = scene;
    }

    public void load(String name) {
        ResourceReader reader = new ResourceReader();
        reader.open(new StringBuffer("/gd/").append(name).toString());
        banks = new short[reader.readPackedShort()];
        for (int i = 0; i < banks.length; i++) {
            banks[i] = scene.spriteBanks.acquire(reader.readLengthString(), (byte) 1);
        }
        panels = new short[reader.readPackedShort()][];
        for (int p = 0; p < panels.length; p++) {
            short[] panel = new short[reader.readPackedShort() * STRIDE];
            for (int i = 0; i < panel.length; i += STRIDE) {
                panel[i] = reader.readByte();
                panel[i + 1] = reader.readPackedShort();
                panel[i + 2] = reader.readPackedShort();
                panel[i + 3] = reader.readPackedShort();
                if (panel[i] == KIND_SPRITE) {
                    panel[i + 4] = banks[reader.readByte()];
                    panel[i + 5] = reader.readPackedShort();
                    panel[i + 6] = reader.readByte();
                }
            }
            panels[p] = panel;
        }
        reader.close();
    }

    /**
     * Draws panel id with its origin at (x, y). mode is handed on to onSaladReady.
     */
    public void draw(CanvasPainter painter, Listener listener, int id, int x, int y, int mode) {
        short[] panel = panels[id];
        for (int i = 0; i < panel.length; i += STRIDE) {
            int elementX = x + panel[i + 2];
            int elementY = y + panel[i + 3];
            if (panel[i] == KIND_SPRITE) {
                AnimEntry bank = scene.spriteBanks.getEntry(panel[i + 4]);
                bank.drawFrame(painter, panel[i + 5], elementX, elementY, panel[i + 6]);
                listener.onSaladReady(painter, id, panel[i + 1], panel[i + 4], panel[i + 5], elementX, elementY, x, y,
                        bank.getFrameValue3(panel[i + 5]), bank.getFrameValue4(panel[i + 5]), panel[i + 6], mode);
            } else if (panel[i] == KIND_IMAGE) {
                listener.paintSaladRow(painter, panel[i + 1], elementX, elementY);
            } else if (panel[i] == KIND_TEXT) {
                listener.onEvent(panel[i + 1], elementX, elementY);
            } else if (panel[i] == KIND_BASE) {
                listener.drawPower(painter);
            }
        }
    }

    /**
     * Drops the layout. The banks stay with the scene's sprite banks, which free them.
     */
    public void release() {
        banks = null;
        panels = null;
    }
}
