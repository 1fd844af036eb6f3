/*
 * Acts as a screen helper for GameScreen. attach stores the host and registers this object as the
 * scene's load listener, so the scene's release calls reach the host's scrollBy. It draws the
 * loading text screen, the pause screen and option labels, and plays the start-up splash.
 * loadFrames loads the images, and playFrames advances through them once per call; after the last
 * one it frees them and calls the host's enterMenu. Several key and lifecycle hooks are empty.
 */
import app.font.CanvasPainter;
import app.font.ImageSprite;
import app.anim.res.GameScene;
import app.anim.res.ModelReleaser;
import app.text.BitmapFont;

public class StageScreen implements ModelReleaser {
    GameScreen gameHost;
    GameScene display;
    /**
     * Static, so the dot animation keeps its position across instances and calls.
     */
    static byte frameCount;
    private byte imageCount = 0;
    private byte[][] frameRgb;
    private ImageSprite[] frames;
    private final byte holdTicks = 45;
    private int tickCounter = 0;
    private byte frameIndex = 0;

    public StageScreen() {
    }

    protected void attach(GameScreen host, GameScene scene) {
        this.gameHost = host;
        this.display = scene;
        this.display.setLoadListener(this);
    }

    protected void onShow() {
    }

    protected void onSelect(int key, int state) {
        if (state == GameScreen.STATE_0) {
            this.gameHost.resume();
        }

    }

    protected void onKeyUp(int key, int state) {
    }

    protected void onMove(int item, int action) {
    }

    protected void drawMenuScreen(CanvasPainter painter, int unusedX, int unusedY) {
        // frameCount++ yields the old value. The result is 0 once that value has passed 80, and
        // otherwise the incremented count, so it cycles 0 to 81.
        frameCount = frameCount++ > 80 ? 0 : frameCount;
        painter.setColor(0);
        painter.fillRect(0, 0, GameScene.SCREEN_WIDTH, GameScene.SCREEN_HEIGHT);
        painter.setColor('\uff00');
        BitmapFont.drawString(painter, MenuScreen.loadingText[10], GameScene.HALF_SCREEN_WIDTH, 10, 17);
        painter.setColor(16777215);
        MenuScreen.textPanel.draw(painter, 10, 40);
        painter.setColor('\uff00');
        // shown runs 0 to 8. For example, frameCount 14 gives 5, drawing loadingText entries 11 to
        // 15 in slots 0 to 4; slots from 5 on repeat entry 16.
        byte shown = (byte)(frameCount % 9);

        for(int i = 0; i < shown; ++i) {
            if (i < 5) {
                BitmapFont.drawString(painter, MenuScreen.loadingText[11 + i], 10 + i * 12, GameScene.SCREEN_HEIGHT - 60, 20);
            } else {
                BitmapFont.drawString(painter, MenuScreen.loadingText[16], 10 + i * 12, GameScene.SCREEN_HEIGHT - 60, 20);
            }
        }

        // A filled square marks the slot just after the drawn entries, at 12 pixels per slot.
        painter.fillRect(10 + shown * 12, GameScene.SCREEN_HEIGHT - 60, 12, 12);
    }

    protected void drawPause(CanvasPainter painter) {
        painter.setRgbAndResetClip(0, 0, 0);
        painter.setColor(16777215);
        painter.drawString("暂停", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT - 10, 17);
        painter.drawString("按任意键恢复", GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT + 10, 17);
    }

    protected void onHide(int value) {
    }

    protected void onResume(int value) {
    }

    protected void drawOption(CanvasPainter painter, byte option, int x, int y, int width, int height) {
        // Option 4 gets its own colour; the label sits 5 pixels in from x and 5 up from the cell's
        // bottom.
        if (option == 4) {
            painter.setColor(4382754);
        } else {
            painter.setColor(16777215);
        }

        BitmapFont.drawString(painter, GameScreen.tables[option], x + 5, y + height - 5, 36);
    }

    protected void drawOptionRow(CanvasPainter painter, byte option, int x, int y, int width, int height) {
        // Same colour rule as drawOption, but the label sits 5 pixels in from the cell's right
        // side.
        if (option == 4) {
            painter.setColor(4382754);
        } else {
            painter.setColor(16777215);
        }

        BitmapFont.drawString(painter, GameScreen.tables[option], x + width - 5, y + height - 5, 40);
    }

    protected void onLoad() {
    }

    protected void onUnload() {
    }

    public void release(int amount) {
        this.gameHost.scrollBy(amount);
    }

    protected void drawOverlay(CanvasPainter painter) {
        GameState.drawStartScreen(painter);
    }

    protected void applyOption(int option) {
        GameState.handleKey6(option);
    }

    protected void loadFrames() {
        // One image is loaded, and frameRgb gives each image a three-byte background colour, all
        // set to 0.
        this.imageCount = 1;
        this.frames = new ImageSprite[this.imageCount];
        this.frames[0] = ImageSprite.loadDataImage("sphinx.dat");
        this.frameRgb = new byte[this.imageCount][3];

        for(int i = 0; i < this.frameRgb.length; ++i) {
            for(int j = 0; j < this.frameRgb[i].length; ++j) {
                this.frameRgb[i][j] = 0;
            }
        }

    }

    protected void unloadFrames() {
        // Nulls every reference so the images can be collected. playFrames calls this after the
        // last image, so loadFrames must run again before the splash is replayed.
        int i;
        if (this.frames != null) {
            for(i = 0; i < this.frames.length; ++i) {
                if (this.frames[i] != null) {
                    this.frames[i] = null;
                }
            }

            this.frames = null;
        }

        if (this.frameRgb != null) {
            for(i = 0; i < this.frameRgb.length; ++i) {
                if (this.frameRgb[i] != null) {
                    this.frameRgb[i] = null;
                }
            }

            this.frameRgb = null;
        }

    }

    // Shows each splash image for 45 ticks, then hands control back to the game.
    protected void playFrames(CanvasPainter painter) {
        // With imageCount 1, frame 0 is painted on 46 calls: tickCounter counts 0 to 45, and the
        // call that finds 45 advances the index. The next call paints nothing and enters the menu.
        if (this.frameIndex < this.imageCount) {
            painter.setRgbAndResetClip(this.frameRgb[this.frameIndex][0], this.frameRgb[this.frameIndex][1], this.frameRgb[this.frameIndex][2]);
            painter.drawFrameAt(this.frames[this.frameIndex], GameScene.HALF_SCREEN_WIDTH, GameScene.HALF_SCREEN_HEIGHT, 3);
        }

        if (this.frameIndex >= this.imageCount) {
            // Counters are reset before enterMenu, so a replay starts at frame 0.
            this.tickCounter = 0;
            this.frameIndex = 0;
            this.unloadFrames();
            this.gameHost.enterMenu();
        } else if (this.tickCounter < holdTicks) {
            ++this.tickCounter;
        } else if (this.frameIndex < this.imageCount) {
            this.tickCounter = 0;
            ++this.frameIndex;
        }

    }

    protected void onFrameDone(int value) {
        // Skips the rest of the hold: the next playFrames call shows the following image, or
        // enters the menu after the last one.
        this.tickCounter = 0;
        ++this.frameIndex;
    }
}
