/*
 * Provides the pause screen and a startup animation for the GameStateMachine it is bound to. bind
 * stores the engine and the context and registers the screen with the context. drawAnimation shows
 * each loaded sprite at the screen centre for a fixed number of calls, then releases the sprites
 * and asks the engine to switch to the game; advanceFrame skips ahead to the next sprite. The
 * other methods draw a centred progress bar, the pause text and coloured icons, or forward input
 * and mode handling to the engine and GameScreen.
 */
import game.lib.core.GameContext;
import game.lib.core.Screen;
import game.lib.gfx.DrawCanvas;
import game.lib.gfx.SpriteImage;
import game.lib.ui.widget.DrawUtil;

public class PauseScreen implements Screen {
    GameStateMachine engine;
    GameContext screenConfig;
    static byte stateFlag;
    private byte spriteCount = 0;
    private byte[][] frameOffsets;
    private SpriteImage[] sprites;
    /**
     * A sprite's counter runs from 0 up to this value, so each sprite is drawn on 46 consecutive
     * calls before the next one starts.
     */
    private final byte maxFrames = 45;
    private int frameCounter = 0;
    private byte currentSprite = 0;

    public PauseScreen() {
    }
    protected void  bind(GameStateMachine engine, GameContext config) {
        this.engine = engine;
        this.screenConfig = config;
        this.screenConfig.registerScreen(this);
    }
    protected void onShow() {
    }
    protected void onSelect(int index, int button) {
        // Only button 0 acts; other buttons leave the screen as it is.
        if(button == 0) {
            engine.resumeIfIdle();
        }
    }
    protected void onPointerUp(int x, int y) {}

    protected void onTouch(int x, int y) {}

    // 黑底上画居中的进度条
    protected void drawProgress(DrawCanvas g, int progress, int total) {
        g.setColor(0);
        g.fillRect(0, 0, GameContext.screenWidth, GameContext.screenHeight);
        g.setColor(0xffffff);
        // Both bars start at (screenWidth - total) / 2, so a 240 px wide screen with total 200
        // puts them at x = 20. The yellow bar is progress pixels wide and is drawn over the white
        // one.
        g.fillRect((GameContext.screenWidth - total) >> 1, GameContext.screenHeight - 20, total, 3);
        g.setColor(0xffff00);
        g.fillRect((GameContext.screenWidth - total) >> 1, GameContext.screenHeight - 20, progress, 3);
    }

    protected void drawPauseText(DrawCanvas g) {
        g.setRgb(0, 0, 0);
        g.setColor(0xffffff);
        g.drawString("暂停", 
        		 GameContext.centerX, 
        		 GameContext.centerY -10, 
        		 17);
        g.drawString("按任意键恢复", 
        		 GameContext.centerX, 
        		 GameContext.centerY +10, 
        		 17);
    }

    protected void onKeyDown(int keyCode) {}

    protected void onKeyUp(int keyCode) {}

    protected void drawLeftIcon(DrawCanvas g, byte iconType, int x, int y, int size, int padding) {
        int anchor = 36;
        // Icon types 4, 13 and 17 are drawn in green and all others in white. drawIconAt uses the
        // same rule but places the icon at x + size - 5 instead of x + 5.
        if(iconType == 4) {
            g.setColor(0x42e022);
        } else if(iconType == 13 || iconType == 17) {
            g.setColor(0x42e022);
        } else {
            g.setColor(0xffffff);
        }
        DrawUtil.drawIcon(g, GameStateMachine.tileData[iconType], x + 5, y + padding - 5, anchor);
    }

    protected void drawIconAt(DrawCanvas g, byte iconType, int x, int y, int size, int padding) {
        int anchor = 40;
        if(iconType == 4) {
            g.setColor(0x42e022);
        } else if(iconType == 13 || iconType == 17) {
            g.setColor(0x42e022);
        } else {
            g.setColor(0xffffff);
        }
        DrawUtil.drawIcon(g, GameStateMachine.tileData[iconType], x + size - 5, y + padding - 5, anchor);
    }

    protected void onResume() {}

    protected void onLeave() {}

    public void handleInput(int keyCode) {
        engine.addPressure(keyCode);
    }
    protected void drawScreen(DrawCanvas g) {
        GameScreen.paintMode(g);
    }
    protected void updateScreen(int value) {
     GameScreen.handleMode(value);
    }
    protected void loadSprites() {
        spriteCount = 1;
        sprites = new SpriteImage[spriteCount];
        sprites[0] = SpriteImage.load("sphinx.dat");
        // Each sprite gets an RGB triple for setRgb, and all of them are set to zero here.
        frameOffsets = new byte[spriteCount][3];
        for(int i = 0; i < frameOffsets.length; ++i) {
            for(int j = 0; j < frameOffsets[i].length; ++j) {
                frameOffsets[i][j] = 0;
            }
        }
    }
    protected void releaseSprites() {
        if(sprites != null) {
            for(int i = 0; i < sprites.length; ++i) {
                if(sprites[i] != null) {
                    sprites[i] = null;
                }
            }
            sprites = null;
        }
        if(frameOffsets != null) {
            for(int i = 0; i < frameOffsets.length; ++i) {
                if(frameOffsets[i] != null) {
                    frameOffsets[i] = null;
                }
            }
            frameOffsets = (byte[][])null;
        }
    }
    protected void drawAnimation(DrawCanvas g) {
    	 // Before loadSprites runs, spriteCount is 0, so the first call switches to the game at
    	 // once.
    	 if (currentSprite < spriteCount)
    	 {
                g.setRgb(frameOffsets[currentSprite][0],
                         frameOffsets[currentSprite][1],
                         frameOffsets[currentSprite][2]);
                g.drawImage(sprites[currentSprite], GameContext.centerX, GameContext.centerY, 0x3);
         }

         // 最后一个播完了就切换
         if (currentSprite >= spriteCount)
         {
                 frameCounter = 0;
                 currentSprite = 0;
                 releaseSprites();
                 engine.switchToGame();
         }
        else 
        {
         // A trace with one sprite: calls 1 to 45 raise frameCounter to 45, call 46 moves
         // currentSprite to 1, and call 47 draws nothing and switches to the game.
         if (frameCounter < maxFrames) {
                 frameCounter++;
         } else {
                 if (currentSprite < spriteCount)
                 {
                         frameCounter = 0;
                         currentSprite++;
                 }
         }
        }
    }
    protected void advanceFrame(int value) {
    	 // Starts the next sprite at once; after the last one, the next drawAnimation call ends
    	 // the animation.
    	 frameCounter = 0;
         currentSprite++;
    }
}
