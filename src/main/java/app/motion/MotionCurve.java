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
     * The layout is 0/1 position, 2 mode, 3 tick, 4/5 start, 6-10 mode parameters, with 8/9
     * doubling as per-step velocity.
     */
    public static short[] createState() {
        return new short[11];
    }

    public static short getValue(final short[] array, final short n) {
        return array[n];
    }

    // Remembers the current position as the start point and resets the tick counter.
    private static void copyStartValues(final short[] array) {
        // Indices 4 and 5 hold the start point that the linear, radial and orbit modes measure
        // from. Index 3 counts ticks since that start.
        array[4] = array[0];
        array[5] = array[1];
        array[3] = 0;
    }

    public static void setPosition(final short[] array, final short n, final short n2) {
        array[0] = n;
        array[1] = n2;
        copyStartValues(array);
    }

    public static void setVelocity(final short[] array, final short n, final short n2) {
        array[8] = n;
        array[9] = n2;
        copyStartValues(array);
    }

    public static void setOrbit(final short[] array, final byte b, final short n, final short n2) {
        array[2] = b;
        if (array[2] == 4) {
            array[7] = n;
            array[6] = n2;
            // The sine and cosine results are shifted right by 8, which treats them as scaled by
            // 256. Using 360 minus the angle flips the vertical sign, so angles increase
            // counterclockwise on a downward y axis.
            array[8] = (short)(array[6] * MathUtil.cosDeg(360 - array[7]) >> 8);
            array[9] = (short)(array[6] * MathUtil.sinDeg(360 - array[7]) >> 8);
        }
        copyStartValues(array);
    }

    public static void setSpiral(final short[] array, final byte b, final short n, final short n2, final short n3, final byte n4) {
        array[2] = b;
        if (array[2] == 3) {
            array[8] = n;
            array[7] = n2;
            array[6] = n3;
            array[10] = n4;
        }
        copyStartValues(array);
    }

    public static void setCurve(final short[] array, final byte b, final short n, final short n2, final short n3, final short n4, final byte n5) {
        array[2] = b;
        if (array[2] == 6) {
            array[8] = n;
            array[7] = n2;
            array[6] = n3;
            array[10] = n5;
            array[9] = n4;
        }
        copyStartValues(array);
    }

    public static void setRotation(final short[] array, final byte b, final short n, final short n2) {
        array[2] = b;
        if (array[2] == 2) {
            array[7] = n;
            // Only one wrap is applied, so input must lie in -360..719 to end up in 0..359.
            if (array[7] < 0) {
                final short[] array2 = array;
                final int n3 = 7;
                array2[n3] += 360;
            }
            else if (array[7] >= 360) {
                final short[] array3 = array;
                final int n4 = 7;
                array3[n4] %= 360;
            }
            array[6] = n2;
        }
        copyStartValues(array);
    }

    /**
     * n3 is the distance covered per step. From (0,0) to (30,40) at n3 = 5, the distance is 50
     * over 10 steps, giving a velocity of (3,4). A step count of 0 is raised to 1 to avoid
     * dividing by zero.
     */
    public static void moveTo(final short[] array, final short n, final short n2, final short n3) {
        array[6] = n;
        array[7] = n2;
        short n4;
        if ((n4 = (short)(distanceSquared(array[4], array[5], array[6], array[7]) / n3)) == 0) {
            n4 = 1;
        }
        array[8] = (short)((array[6] - array[4]) / n4);
        array[9] = (short)((array[7] - array[5]) / n4);
        array[2] = 1;
        copyStartValues(array);
    }

    public static boolean hasReachedTarget(final short[] array) {
        // The target counts as reached once the distance from the start meets or passes the target
        // distance on both axes, so overshoot still counts.
        return MathUtil.absValue((int)array[0] - array[4]) >= MathUtil.absValue((int)array[6] - array[4]) && MathUtil.absValue((int)array[1] - array[5]) >= MathUtil.absValue((int)array[7] - array[5]);
    }

    public static void setMode(final short[] array, final short n) {
        array[2] = n;
    }

    public static final short distanceSquared(final int n, final int n2, final int n3, final int n4) {
        // Returns the straight-line distance, the square root of the summed squares, truncated to
        // short.
        return (short)MathUtil.sqrt((n - n3) * (n - n3) + (n2 - n4) * (n2 - n4));
    }

    public static void step(final short[] array, final short n) {
        // Modes 0, 4 and 5 add the velocity once per call and ignore both n and the tick counter.
        if (array[2] == 0 || array[2] == 4 || array[2] == 5) {
            array[0] += array[8];
            array[1] += array[9];
            return;
        }
        array[3] += n;
        if (array[2] == 1) {
            // The position is recomputed from the start each time, so rounding does not build up.
            array[0] = (short)(array[4] + array[3] * array[8]);
            array[1] = (short)(array[5] + array[3] * array[9]);
            return;
        }
        final int n4;
        if (array[2] == 2) {
            // Moves outward from the start along angle 7 at speed 6 per tick.
            n4 = array[6] * array[3];
            array[0] = (short)(array[4] + (n4 * MathUtil.cosDeg(360 - array[7]) >> 8));
            array[1] = (short)(array[5] + (n4 * MathUtil.sinDeg(360 - array[7]) >> 8));
        }
        else if (array[2] == 3) {
            // Circles the start at radius 8 while angle 7 advances by 6 each call. A nonzero index
            // 10 reverses the turning direction.
            if (array[10] == 0) {
                array[0] = (short)(array[4] + (array[8] * MathUtil.cosDeg(360 - array[7]) >> 8));
                array[1] = (short)(array[5] + (array[8] * MathUtil.sinDeg(360 - array[7]) >> 8));
            }
            else {
                array[0] = (short)(array[4] + (array[8] * MathUtil.cosDeg(array[7]) >> 8));
                array[1] = (short)(array[5] + (array[8] * MathUtil.sinDeg(array[7]) >> 8));
            }
            final short[] array8 = array;
            final int n5 = 7;
            array8[n5] += array[6];
            if (array[7] >= 360) {
                final short[] array9 = array;
                final int n6 = 7;
                array9[n6] %= 360;
            }
        }
        else if (array[2] == 6) {
            if (array[10] == 0) {
                array[0] = (short)(array[4] + (array[8] * MathUtil.cosDeg(360 - array[7]) >> 8));
                array[1] = (short)(array[5] + (array[8] * MathUtil.sinDeg(360 - array[7]) >> 8));
            }
            else {
                array[0] = (short)(array[4] + (array[8] * MathUtil.cosDeg(array[7]) >> 8));
                array[1] = (short)(array[5] + (array[8] * MathUtil.sinDeg(array[7]) >> 8));
            }
            final short[] array10 = array;
            final int n7 = 7;
            array10[n7] += array[6];
            final short[] array11 = array;
            final int n8 = 8;
            // Same as the orbit mode, except the radius also grows by index 9 each call, which
            // traces a spiral.
            array11[n8] += array[9];
            if (array[7] >= 360) {
                final short[] array12 = array;
                final int n9 = 7;
                array12[n9] %= 360;
            }
        }
    }

    // Looks the slope up in the tangent table and returns the direction in 5-degree steps.
    public static final int angleBetween(final int n, final int n2, final int n3, final int n4) {
        if (n == n3 && n2 == n4) {
            return 0;
        }
        int n5;
        int n6 = n5 = 0;
        int n7 = 1000;
        // The slope is scaled by 1024. Vertical lines and slopes steeper than 58665 are clamped to
        // 90 degrees, and values between 11704 and 58665 become 85 degrees.
        if (n3 - n != 0 && (n5 = absValue((n4 - n2 << 10) / (n3 - n))) <= 58665) {
            if (n5 > 11704) {
                n5 = 11704;
            }
        }
        else {
            n5 = 58665;
        }
        // Picks the closest table entry, and any entry the slope reaches overrides it.
        for (int i = 0; i < MotionCurve.ANGLE_TABLE.length; ++i) {
            if (absValue(n5 - MotionCurve.ANGLE_TABLE[i]) <= n7) {
                n7 = absValue(n5 - MotionCurve.ANGLE_TABLE[i]);
                n6 = i;
            }
            if (n5 >= MotionCurve.ANGLE_TABLE[i]) {
                n6 = i;
            }
        }
        int n8 = n6 * 5;
        // Folds the first-quadrant angle into 0-359 with y pointing down. For example, dx = 10 and
        // dy = -10 gives a slope of 1024, index 9, so 45 degrees (up and to the right).
        if (n4 - n2 < 0) {
            if (n3 - n < 0) {
                n8 = 180 - n8;
            }
        }
        else if (n3 - n < 0) {
            n8 += 180;
        }
        else {
            n8 = 360 - n8;
        }
        return n8;
    }

    public static final int absValue(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    static {
        final int[] array = new int[19];
        array[1] = 90;
        array[2] = 181;
        array[3] = 274;
        array[4] = 373;
        array[5] = 477;
        array[6] = 591;
        array[7] = 717;
        array[8] = 859;
        array[9] = 1024;
        array[10] = 1220;
        array[11] = 1462;
        array[12] = 1774;
        array[13] = 2196;
        array[14] = 2813;
        array[15] = 3822;
        array[16] = 5807;
        array[17] = 11704;
        array[18] = 58665;
        ANGLE_TABLE = array;
    }
}
