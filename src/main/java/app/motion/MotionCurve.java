/*
 * Moves a point in integer steps, keeping its whole motion in an 11-element short array passed to
 * static methods. Slots 0 and 1 hold the position, 2 the mode, 3 a tick counter, 4 and 5 the start
 * point, and 6 to 10 mode parameters such as speed, angle, target, velocity, radius and a reverse
 * flag. Each setter stores its parameters, then resets the start to the current position with the
 * counter at zero; step then advances the position according to the mode. angleBetween separately
 * turns two points into a direction through a tangent table.
 */
package app.motion;

import app.collections.MathUtil;

public class MotionCurve
{
    public static final byte MODE_NONE = 0;
    public static final byte MODE_LINEAR = 1;
    public static final byte MODE_TARGET = 2;
    public static final byte MODE_ORBIT = 3;
    public static final byte MODE_ROTATE = 4;
    public static final byte MODE_SPIRAL = 5;
    public static final byte MODE_CURVE = 6;
    public static final byte FIELD_X = 0;
    public static final byte FIELD_Y = 1;
    public static final byte FIELD_ANGLE = 2;
    public static final byte FIELD_SPEED = 3;
    public static final byte FIELD_RADIUS = 4;
    public static final byte FIELD_DX = 5;
    public static final byte FIELD_DY = 6;
    public static final byte FIELD_STEP = 7;
    public static final byte FIELD_FLAG = 8;
    public static final byte FIELD_START = 6;
    public static final byte FIELD_END = 7;
    public static final byte FIELD_DIR = 8;
    public static final byte FIELD_COUNT = 9;
    public static final byte FIELD_EXTRA = 9;
    public static final byte FIELD_TOTAL = 10;
    // Tangents of multiples of 5 degrees, scaled by 1024.
    public static final int[] ANGLE_TABLE;

    /**
     * All slots start at zero, so step on a fresh state runs mode 0 with zero velocity and the
     * point stays still.
     */
    public static short[] createState() {
        return new short[11];
    }

    public static short getValue(final short[] state, final short field) {
        return state[field];
    }

    // Remembers the current position as the start point and resets the tick counter.
    private static void copyStartValues(final short[] state) {
        state[4] = state[0];
        state[5] = state[1];
        state[3] = 0;
    }

    public static void setPosition(final short[] state, final short x, final short y) {
        state[0] = x;
        state[1] = y;
        copyStartValues(state);
    }

    /**
     * Sets the per-step velocity that modes 0, 1, 4 and 5 use.
     */
    public static void setVelocity(final short[] state, final short dx, final short dy) {
        state[8] = dx;
        state[9] = dy;
        copyStartValues(state);
    }

    /**
     * Only mode 4 stores more than the mode. Its angle and speed become a fixed velocity, each
     * component being speed times the cosine or sine of 360 - angle, shifted right by 8.
     */
    public static void setOrbit(final short[] state, final byte mode, final short angle, final short speed) {
        state[2] = mode;
        if (state[2] == 4) {
            state[7] = angle;
            state[6] = speed;
            state[8] = (short)(state[6] * MathUtil.cosDeg(360 - state[7]) >> 8);
            state[9] = (short)(state[6] * MathUtil.sinDeg(360 - state[7]) >> 8);
        }
        copyStartValues(state);
    }

    /**
     * Only mode 3 stores radius, angle, angular speed and reverse flag; step then places the point
     * on a circle of that radius around the start point.
     */
    public static void setSpiral(final short[] state, final byte mode, final short radius, final short angle, final short speed, final byte reverse) {
        state[2] = mode;
        if (state[2] == 3) {
            state[8] = radius;
            state[7] = angle;
            state[6] = speed;
            state[10] = reverse;
        }
        copyStartValues(state);
    }

    /**
     * Only mode 6 stores its parameters; it behaves as mode 3 with the radius changing by growth
     * on every step.
     */
    public static void setCurve(final short[] state, final byte mode, final short radius, final short angle, final short speed, final short growth, final byte reverse) {
        state[2] = mode;
        if (state[2] == 6) {
            state[8] = radius;
            state[7] = angle;
            state[6] = speed;
            state[10] = reverse;
            state[9] = growth;
        }
        copyStartValues(state);
    }

    /**
     * Only mode 2 keeps the angle and the distance per tick. The angle is brought into 0 to 359
     * with a single 360 added to a negative value, so -30 gives 330 but anything below -360 stays
     * negative, and 450 gives 90.
     */
    public static void setRotation(final short[] state, final byte mode, final short angle, final short speed) {
        state[2] = mode;
        if (state[2] == 2) {
            state[7] = angle;
            if (state[7] < 0) {
                state[7] += 360;
            }
            else if (state[7] >= 360) {
                state[7] %= 360;
            }
            state[6] = speed;
        }
        copyStartValues(state);
    }

    /**
     * speed is the distance covered per step. From (0,0) to (30,40) at speed = 5, the distance is 50
     * over 10 steps, giving a velocity of (3,4). A step count of 0 is raised to 1 to avoid
     * dividing by zero.
     */
    public static void moveTo(final short[] state, final short x, final short y, final short speed) {
        // The step count is measured from slots 4 and 5, which the previous setter left at the
        // current position. copyStartValues at the end takes the position again and zeroes the
        // counter.
        state[6] = x;
        state[7] = y;
        short steps;
        if ((steps = (short)(distance(state[4], state[5], state[6], state[7]) / speed)) == 0) {
            steps = 1;
        }
        state[8] = (short)((state[6] - state[4]) / steps);
        state[9] = (short)((state[7] - state[5]) / steps);
        state[2] = 1;
        copyStartValues(state);
    }

    /**
     * True once the point has moved from the start at least as far as the target on both axes,
     * overshoot included. Start (0,0), target (30,40) and velocity (3,4) reach (30,40) at tick 10,
     * where 30 >= 30 and 40 >= 40.
     */
    public static boolean hasReachedTarget(final short[] state) {
        return MathUtil.absValue((int)state[0] - state[4]) >= MathUtil.absValue((int)state[6] - state[4]) && MathUtil.absValue((int)state[1] - state[5]) >= MathUtil.absValue((int)state[7] - state[5]);
    }

    public static void setMode(final short[] state, final short mode) {
        state[2] = mode;
    }

    public static final short distance(final int x1, final int y1, final int x2, final int y2) {
        return (short)MathUtil.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    public static void step(final short[] state, final short ticks) {
        // Modes 0, 4 and 5 add the velocity once per call and ignore both ticks and the tick counter.
        if (state[2] == 0 || state[2] == 4 || state[2] == 5) {
            state[0] += state[8];
            state[1] += state[9];
            return;
        }
        // The counter grows by ticks for the remaining modes, though only modes 1 and 2 read it.
        state[3] += ticks;
        // Mode 1 recomputes from the start instead of adding, so the position cannot drift: start
        // (0,0), velocity (3,4) and a counter of 2 give (6,8).
        if (state[2] == 1) {
            state[0] = (short)(state[4] + state[3] * state[8]);
            state[1] = (short)(state[5] + state[3] * state[9]);
            return;
        }
        final int reach;
        // Mode 2 moves along a fixed angle, the distance from the start being speed times the
        // counter; speed 2 after 3 ticks gives a reach of 6 before scaling.
        if (state[2] == 2) {
            reach = state[6] * state[3];
            state[0] = (short)(state[4] + (reach * MathUtil.cosDeg(360 - state[7]) >> 8));
            state[1] = (short)(state[5] + (reach * MathUtil.sinDeg(360 - state[7]) >> 8));
        }
        else if (state[2] == 3) {
            // The reverse flag chooses between angle and 360 - angle, running the circle the other
            // way round.
            if (state[10] == 0) {
                state[0] = (short)(state[4] + (state[8] * MathUtil.cosDeg(360 - state[7]) >> 8));
                state[1] = (short)(state[5] + (state[8] * MathUtil.sinDeg(360 - state[7]) >> 8));
            }
            else {
                state[0] = (short)(state[4] + (state[8] * MathUtil.cosDeg(state[7]) >> 8));
                state[1] = (short)(state[5] + (state[8] * MathUtil.sinDeg(state[7]) >> 8));
            }
            // The angle advances after the position is set, so the first step uses the starting
            // angle; only values of 360 and above are wrapped.
            state[7] += state[6];
            if (state[7] >= 360) {
                state[7] %= 360;
            }
        }
        else if (state[2] == 6) {
            if (state[10] == 0) {
                state[0] = (short)(state[4] + (state[8] * MathUtil.cosDeg(360 - state[7]) >> 8));
                state[1] = (short)(state[5] + (state[8] * MathUtil.sinDeg(360 - state[7]) >> 8));
            }
            else {
                state[0] = (short)(state[4] + (state[8] * MathUtil.cosDeg(state[7]) >> 8));
                state[1] = (short)(state[5] + (state[8] * MathUtil.sinDeg(state[7]) >> 8));
            }
            state[7] += state[6];
            // The radius changes by the growth value each step, so a negative growth shrinks the
            // path.
            state[8] += state[9];
            if (state[7] >= 360) {
                state[7] %= 360;
            }
        }
    }

    // Looks the slope up in the tangent table and returns the direction in 5-degree steps.
    public static final int angleBetween(final int x1, final int y1, final int x2, final int y2) {
        // Equal points have no direction and give 0.
        if (x1 == x2 && y1 == y2) {
            return 0;
        }
        int slope;
        int index = slope = 0;
        int closest = 1000;
        // slope is |dy/dx| scaled by 1024. A vertical line or a slope above the last entry becomes
        // 58665 (90 degrees), and any slope above 11704 up to 58665 is pulled down to 11704 (85
        // degrees).
        if (x2 - x1 != 0 && (slope = absValue((y2 - y1 << 10) / (x2 - x1))) <= 58665) {
            if (slope > 11704) {
                slope = 11704;
            }
        }
        else {
            slope = 58665;
        }
        // An entry at most the closest distance so far takes the index, and so does any entry the
        // slope reaches. With dx = dy = 10 the slope is 1024, exactly entry 9, so the angle is 45.
        for (int i = 0; i < MotionCurve.ANGLE_TABLE.length; ++i) {
            if (absValue(slope - MotionCurve.ANGLE_TABLE[i]) <= closest) {
                closest = absValue(slope - MotionCurve.ANGLE_TABLE[i]);
                index = i;
            }
            if (slope >= MotionCurve.ANGLE_TABLE[i]) {
                index = i;
            }
        }
        // With dy and dx both negative the result is 180 - angle, dy negative alone keeps it, dx
        // negative alone adds 180, and otherwise it is 360 - angle. So (0,0) to (10,10) gives 315,
        // and (0,0) to (10,0) gives 360 rather than 0.
        int angle = index * 5;
        if (y2 - y1 < 0) {
            if (x2 - x1 < 0) {
                angle = 180 - angle;
            }
        }
        else if (x2 - x1 < 0) {
            angle += 180;
        }
        else {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Negating Integer.MIN_VALUE overflows, so that input comes back unchanged.
     */
    public static final int absValue(final int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    static {
        // Entry i stands for i * 5 degrees, from 0 to 90; entry 0 keeps its default of 0.
        final int[] table = new int[19];
        table[1] = 90;
        table[2] = 181;
        table[3] = 274;
        table[4] = 373;
        table[5] = 477;
        table[6] = 591;
        table[7] = 717;
        table[8] = 859;
        table[9] = 1024;
        table[10] = 1220;
        table[11] = 1462;
        table[12] = 1774;
        table[13] = 2196;
        table[14] = 2813;
        table[15] = 3822;
        table[16] = 5807;
        table[17] = 11704;
        table[18] = 58665;
        ANGLE_TABLE = table;
    }
}
