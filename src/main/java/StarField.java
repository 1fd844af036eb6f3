/*
 * Draws two scrolling particle effects from shared static arrays. drawSnow moves and draws streaks
 * on a raw Graphics, and drawStars moves and draws stars of three sizes through a CanvasPainter.
 * Each effect allocates and randomises its arrays on its first call, then updates positions on
 * every call, wrapping them into the view given by scrollX, scrollY and the passed width and
 * height. Both methods read and reset sparkTimer, so calling order decides which one sees it
 * expire. Only the first snowVisible snow entries and the first sparkCount stars are updated and
 * drawn.
 */
import javax.microedition.lcdui.Graphics;

import app.collections.MathUtil;
import app.font.CanvasPainter;

public class StarField {
    public static boolean snowInitialized = false;
    public static int[] snowX;
    public static int[] snowY;
    public static int[] snowSpeed;
    public static byte[] snowType;
    public static boolean snowEnabled = true;
    public static int snowCount = 90;
    public static int snowVisible = 30;
    public static int snowBaseSpeed = 3;
    /**
     * View offset: particles are kept in world coordinates and drawn at their position minus this
     * offset.
     */
    public static short scrollX;
    public static short scrollY;
    public static boolean starsEnabled = true;
    public static boolean starsInitialized;
    public static boolean sparksEnabled = true;
    public static int starCount = 90;
    public static int sparkCount = 45;
    public static int[] starX;
    public static int[] starY;
    public static int[] starDrift;
    public static byte[] starSize;
    public static int starSpeed;
    public static int sparkPhase;
    public static int starBiasX = 6;
    public static int renderMode = 1;
    public static int sparkTimer;
    public static int sparkBaseTime = 20;

    static void setStarBias(int value) {
        // Any value below 1 gives a sideways drift of 4 per call, and anything else gives 0; until
        // this is called the bias stays at 6.
        starBiasX = value < 1 ? 4 : 0;
    }

    public static void drawSnow(Graphics g, int width, int height) {
        // Array sizes are fixed on the first call, so changing snowCount later does not resize
        // them.
        if (!snowInitialized) {
            snowX = new int[snowCount];
            snowY = new int[snowCount];
            snowSpeed = new int[snowCount];
            snowType = new byte[snowCount];

            for(int i = 0; i < snowCount; ++i) {
                // Entries are spread horizontally at 8-pixel steps, e.g. entry 10 starts at x 80;
                // y is a random percentage of height below scrollY.
                snowX[i] = i * 8;
                snowY[i] = MathUtil.randomInRange(0, 100) * height / 100 + scrollY;
                snowSpeed[i] = snowBaseSpeed + MathUtil.randomInRange(0, 5);
                snowType[i] = (byte)MathUtil.randomInRange(0, 6);
            }

            snowInitialized = true;
        }

        g.setColor(167, 167, 167);
        if (snowEnabled) {
            if (sparkTimer <= 1) {
                sparkTimer = sparkBaseTime + MathUtil.randomInRange(0, 80);
                MathUtil.randomInRange(0, 5);
            }
        }

        for(int i = 0; i < snowVisible; ++i) {
            if (snowEnabled) {
                // Type 0 moves 5 down and 3 left per call and is drawn as a 2-pixel dot; other
                // types move 7 down and 5 left and are drawn as a long streak.
                if (snowType[i] == 0) {
                    snowY[i] += 5;
                    snowX[i] -= 3;
                } else {
                    snowY[i] += 7;
                    snowX[i] -= 5;
                }

                // wrap around inside the scrolled view
                snowY[i] = (snowY[i] - scrollY + height) % height + scrollY;
                // Adding width before % keeps the result non-negative for a step of at most one
                // width left. With width 240 and scrollX 0, x -3 becomes 237 and x 245 becomes 5.
                snowX[i] = (snowX[i] - scrollX + width) % width + scrollX;
                int roll;
                // Speed is nudged up or down at random and kept at 0 or above.
                if ((roll = MathUtil.randomInRange(0, 10)) > 8) {
                    ++snowSpeed[i];
                }

                if (roll < 2) {
                    --snowSpeed[i];
                }

                if (snowSpeed[i] < 0) {
                    snowSpeed[i] = 0;
                }

                if (snowSpeed[i] > 5) {
                    snowSpeed[i] = 4;
                }
            }

            if (snowType[i] == 0) {
                g.drawLine(snowX[i] - scrollX, snowY[i] - scrollY, snowX[i] - scrollX - 1, snowY[i] - scrollY + 1);
            } else {
                g.drawLine(snowX[i] - scrollX, snowY[i] - scrollY, snowX[i] - scrollX - 7, snowY[i] - scrollY + 13);
            }
        }

    }

    public static void drawStars(CanvasPainter painter, int width, int height) {
        if (starsEnabled) {
            if (!starsInitialized) {
                starX = new int[starCount];
                starY = new int[starCount];
                starDrift = new int[starCount];
                starSize = new byte[starCount];
                starSpeed = 2;

                for(int i = 0; i < starCount; ++i) {
                    // Start positions span one full view on each side of the scroll origin, since
                    // the percentage runs from -100 to 100.
                    starX[i] = MathUtil.randomInRange(-100, 100) * width / 100 + scrollX;
                    starY[i] = MathUtil.randomInRange(-100, 100) * height / 100 + scrollY;
                    starDrift[i] = MathUtil.randomInRange(-5, 5);
                    starSize[i] = (byte)MathUtil.randomInRange(0, 10);
                }

                starsInitialized = true;
            }

            painter.setColor(15859654);
            if (sparksEnabled) {
                // When sparkTimer runs out it is re-armed near sparkBaseTime, and a new shared
                // nonzero drift, sparkPhase, is drawn.
                if (sparkTimer > 1) {
                    --sparkTimer;
                } else {
                    sparkTimer = sparkBaseTime + MathUtil.randomInRange(-8, 8);
                    sparkPhase = MathUtil.randomInRange(-2, 2);

                    while(sparkPhase == 0) {
                        sparkPhase = MathUtil.randomInRange(-2, 2);
                    }
                }
            }

            for(int i = 0; i < sparkCount; ++i) {
                if (sparksEnabled) {
                    // Each call moves a star sideways by its drift plus starBiasX and down by
                    // starSpeed, then wraps it as the snow is wrapped.
                    starX[i] += starDrift[i] + starBiasX;
                    starY[i] += starSpeed;
                    starX[i] = (starX[i] - scrollX + width) % width + scrollX;
                    starY[i] = (starY[i] - scrollY + height) % height + scrollY;
                    // On the call where the timer expired, each star either takes a random nonzero
                    // drift or takes sparkPhase, so the stars not picked for a random drift turn
                    // together.
                    if (sparkTimer <= 1) {
                        if (MathUtil.randomInRange(-10, 10) < -6) {
                            starDrift[i] = MathUtil.randomInRange(-2, 2);

                            while(starDrift[i] == 0) {
                                starDrift[i] = MathUtil.randomInRange(-2, 2);
                            }
                        } else {
                            starDrift[i] = sparkPhase;
                        }
                    }
                }

                // With renderMode 1 or above, every star is drawn by size: below 4 a single point,
                // 4 to 7 a small cross, 8 and up a larger star. Below 1, only size-0 stars are
                // drawn, as crosses.
                if (renderMode >= 1) {
                    if (starSize[i] < 4) {
                        painter.setColor(15859654);
                        painter.drawRect(starX[i] - scrollX, starY[i] - scrollY, 1, 1);
                    } else if (starSize[i] < 8) {
                        drawWhiteCross(painter, starX[i] - scrollX, starY[i] - scrollY);
                    } else {
                        drawBluePlus(painter, starX[i] - scrollX, starY[i] - scrollY);
                    }
                } else if (starSize[i] == 0) {
                    drawRedCross(painter, starX[i] - scrollX, starY[i] - scrollY);
                }
            }

        }
    }

    private static void drawRedCross(CanvasPainter painter, int x, int y) {
        painter.setColor(16721019);
        painter.drawLine(x - 1, y - 1, x + 1, y + 1);
        painter.drawLine(x - 1, y + 1, x + 1, y - 1);
        painter.setColor(11272261);
        // A zero-length line sets the single centre pixel in a second colour.
        painter.drawLine(x, y, x, y);
    }

    private static void drawWhiteCross(CanvasPainter painter, int x, int y) {
        painter.setColor(15859654);
        painter.drawLine(x - 1, y - 1, x + 1, y + 1);
        painter.drawLine(x - 1, y + 1, x + 1, y - 1);
        painter.setColor(15859654);
        painter.drawLine(x, y, x, y);
    }

    private static void drawBluePlus(CanvasPainter painter, int x, int y) {
        // Four 7-pixel lines through the centre: both diagonals, then the horizontal and the
        // vertical.
        painter.setColorRgb(143, 222, 251);
        painter.drawLine(x - 3, y - 3, x + 3, y + 3);
        painter.drawLine(x - 3, y + 3, x + 3, y - 3);
        painter.drawLine(x - 3, y, x + 3, y);
        painter.drawLine(x, y + 3, x, y - 3);
    }
}
