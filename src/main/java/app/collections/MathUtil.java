/*
 * Integer math for game code: linear interpolation, clamping and range tests, rounded division, a
 * shuffled random source, and table-driven square root, sine and cosine. The sqrt and sin tables
 * are static state read from resources. sqrt and sinDeg return 0 until the matching load method
 * has run, and again after the release method. The fill methods set array prefixes by repeated
 * doubling copies.
 */
package app.collections;

import app.font.ResourceReader;
import java.io.IOException;

/**
 * 小游戏数学基础工具
 */
public class MathUtil {

	/**
	 * 两个数之间任意数的新数值。
	 * 差值算法
	 *
	 * @param minItem 固定值的范围，最小
	 * @param start   新数的范围，起始值
	 * @param maxItem 固定值的范围，最大
	 * @param end     新数的范围，结束值
	 * @param value   固定值
	 * @return 获得对应比例的新数字
	 */
	public static int interpolate(int minItem, int start, int maxItem, int end, int value) {
		// Maps value from [minItem, maxItem] onto [start, end] with truncating integer division,
		// e.g. (0, 0, 10, 100, 5) gives 100*5/10 = 50. The multiplication comes first, which keeps
		// precision; equal minItem and maxItem throw ArithmeticException.
		return start + (end - start) * (value - minItem) / (maxItem - minItem);
	}

	/**
	 * 差值算法，对应上面那个interpolate
	 *
	 * @param start   新数的范围，起始值
	 * @param minItem 固定值的范围，最小
	 * @param end     新数的范围，结束值
	 * @param maxItem 固定值的范围，最大
	 * @param value   固定值
	 * @return
	 */
	public static int interpolateInverse(final int start, final int minItem, final int end, final int maxItem, final int value) {
		// Same formula as interpolate, only with the arguments in a different order.
		return start + (end - start) * (value - minItem) / (maxItem - minItem);
	}

	/**
	 * 绝对值范围，只能确定一个数的绝对值是否在某个值内。
	 *
	 * @param one
	 * @param abs
	 * @return
	 */
	public static int clampAbs(int one, int abs) {
		//一个数的绝对值大于该值了，控制最大值和最小值
		if (Math.abs(one) > abs) {
			//如果是负数，等于他的负数
			if (one < 0) {
				// E.g. clampAbs(-7, 5) gives -5, while clampAbs(3, 5) returns 3 unchanged.
				return -abs;
			}
			return abs;
		} else {
			return one;
		}
	}

	public static int clampDiff(int two, int one, int abs) {

		return clampAbs(two - one, abs);
	}

	/**
	 * 确定one是否在min和max之间。
	 *
	 * @param one
	 * @param min
	 * @param max
	 * @return
	 */
	public static boolean inRange(int one, int min, int max) {

		// The lower bound is included and the upper bound excluded.
		return one >= min && one < max;
	}

	//origin+start在范围内时返回start，否则返回到越过的边界的受限差值
	public static int locate(int origin, int start, int min, int max, int abs) {
		int add;
		// Returns the step start when origin+start stays in [min, max). Otherwise it returns the
		// distance from origin to the bound that was crossed, limited to plus or minus abs. E.g.
		// locate(8, 5, 0, 10, 3): 13 is out of range, so the result is clampDiff(10, 8, 3) = 2. A
		// sum equal to max takes the max branch.
		if (inRange(add = origin + start, min, max)) {
			return start;
		}
		if (add <= min) {
			return clampDiff(min, origin, abs);
		} else {
			return clampDiff(max, origin, abs);
		}
	}

	public static int locateFrom(int from, int min, int max, int abs) {
		// With a start of 0 the result is 0 when from is in range; otherwise it is the limited
		// step back toward the bound.
		return locate(from, 0, min, max, abs);
	}

	public static int divideRound(int value, int divisor, boolean roundUp) {
		int dividend = value;
		if (roundUp) {
			// Adding divisor-1 first rounds up for a non-negative value and a positive divisor, so
			// 7 and 2 give 4 instead of 3.
			dividend = value + divisor - 1;
		}
		return dividend / divisor;
	}

	/**
	 * 确保范围在min-max之间，超出两端则为一端的值
	 * @param value
	 * @param min 可能为0
	 * @param max
	 * @return
	 */
	public static int clampIndex(int value, int min, int max) {
		if (value < min) {
			//最小值
			return min;
		} else if (value >= max) {
			//最大值
			return max - 1;
		} else {
			return value;
		}
	}

	/**
	 * 判断x和y是否在当前矩形中
	 *
	 * @param x
	 * @param y
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @return
	 */
	public static boolean inRect(int x, int y, int left, int top, int width, int height) {
		return x >= left
				&& x < left + width
				&& y >= top
				&& y < top + height;
	}

	/**
	 * 获取绝对值
	 * @param n
	 * @return
	 */
	public static final int absValue(int n) {
		return Math.abs( n);
	}

	/**
	 * 随机数
	 */
	private static ShuffleSource shuffler = new ShuffleSource((short) 200);

	/**
	 * 范围内的随机数
	 *
	 * @param min
	 * @param max
	 * @return
	 */
	public static int randomInRange(int min, int max) {
		return shuffler.nextInRange(min, max);
	}

	/**
	 * 随机数
	 *
	 * @return
	 */
	public static int nextRandom() {
		return shuffler.nextShort();
	}

	//----------------------------------------------
//开根号计算区域start*
	/**
	 * 用于计算的数据
	 */
	private static byte[] sqrtTable;

	public static void loadSqrtTable(String resource) throws IOException {
		ResourceReader resourceReader = new ResourceReader();
		resourceReader.open(resource);
		sqrtTable = new byte[256];
		sqrtTable = resourceReader.readFully(sqrtTable, 0, 256);
		resourceReader.close();
	}

	public static void releaseSqrtTable() {
		if (sqrtTable != null) {
			sqrtTable = null;
		}
	}

	/**
	 * 修正平方根估计值：在v-1、v、v+1中选择平方最接近n的
	 *
	 * @param n
	 * @param v
	 * @return
	 */
	private static int refineSqrt(int n, int v) {
		int sq = v * v, err = sq - n;
		if (err < 0) {
			err = -err;
		}
		// err_minus works out to |n-(v-1)^2| and sq2 to (v+1)^2-n, so the branches compare v-1, v
		// and v+1. E.g. n=15, v=3 gives err 6, err_minus 11 and sq2 1, so 4 is returned; n=10, v=3
		// keeps 3.
		int sq1 = sq + (v << 1);
		int err_minus = (n - sq + (v << 1) - 1);
		if (err_minus < 0) {
			err_minus = -err_minus;
		}
		int sq2 = sq1 + 1 - n;

		if (err > err_minus)
			if (err_minus > sq2)
				return v + 1;
			else
				return v - 1;
		else if (err > sq2)
			return v + 1;
		else
			return v;
	}

	public static int sqrt(int n) {
		int v;

		// With no table loaded the result is 0, and a negative n gives -1.
		if (sqrtTable == null)
			return 0;

		// Each branch shifts n so the table index stays under 256, then scales the entry by a
		// branch-specific shift. The larger ranges run one or two Newton steps (v + 1 + n/v) >> 1
		// before refineSqrt.
		if (n >= 65536) {
			if (n >= 16777216) {
				if (n >= 268435456) {
					if (n >= 1073741824)
						v = Bytes.unsignedByte(sqrtTable[n >> 24]) << 8;
					else
						v = Bytes.unsignedByte(sqrtTable[n >> 22]) << 7;
				} else if (n >= 67108864)
					v = Bytes.unsignedByte(sqrtTable[n >> 20]) << 6;
				else
					v = Bytes.unsignedByte(sqrtTable[n >> 18]) << 5;
				//两次牛顿迭代
				int v1 = (v + 1 + n / v) >> 1;
				return refineSqrt(n, (v1 + 1 + n / v1) >> 1);
			} else {
				if (n >= 1048576) {
					if (n >= 4194304)
						v = Bytes.unsignedByte(sqrtTable[n >> 16]) << 4;
					else
						v = Bytes.unsignedByte(sqrtTable[n >> 14]) << 3;
				} else {
					if (n >= 262144)
						v = Bytes.unsignedByte(sqrtTable[n >> 12]) << 2;
					else
						v = Bytes.unsignedByte(sqrtTable[n >> 10]) << 1;
				}
				//一次牛顿迭代
				return refineSqrt(n, (v + 1 + n / v) >> 1);
			}
		} else if (n >= 256) {
			if (n >= 4096) {
				if (n >= 16384)
					v = Bytes.unsignedByte(sqrtTable[n >> 8]) + 1;
				else
					v = (Bytes.unsignedByte(sqrtTable[n >> 6])) / 2 + 1;
			} else {
				if (n >= 1024)
					v = (Bytes.unsignedByte(sqrtTable[n >> 4])) / 4 + 1;
				else // n >= 256
					v = (Bytes.unsignedByte(sqrtTable[n >> 2])) / 8 + 1;
			}
			return refineSqrt(n, v);
		} else if (n >= 0)
			return refineSqrt(n, Bytes.unsignedByte(sqrtTable[n]) >> 4);
		else
			return -1;
	}

//开根号计算区域end

	//正余弦计算区域
	private static byte[] sinTable;

	private static byte scaleBits = 8;

	/**
	 * 加载90度的sinTable正弦表
	 *
	 * @param resource
	 * @throws IOException
	 */
	public static void loadSinTable(String resource) throws IOException {
		ResourceReader resourceReader = new ResourceReader();
		resourceReader.open(resource);
		sinTable = new byte[90];
		sinTable = resourceReader.readFully(sinTable, 0, 90);
		resourceReader.close();
	}

	public static void releaseSinTable() {
		if (sinTable != null) {
			sinTable = null;
		}
	}

	public static int sinDeg(int angle) {
		if (sinTable == null)
			return 0;

		// Normalises angle into 0..359, so -30 becomes 330, which the last branch turns into
		// -sinDeg(30).
		angle %= 360;
		if (angle < 0)
			angle += 360;

		if (angle == 0 || angle == 180)
			return 0;

		// Results are fixed-point, with 90 degrees giving 1 << scaleBits = 256. Only angles 1..89
		// read the 90-entry table, and the other quadrants reuse it by symmetry, e.g. 150 returns
		// sinDeg(30).
		if (angle < 90)
			return Bytes.unsignedByte(sinTable[angle]);
		else if (angle == 90)
			return 1 << scaleBits;
		else if (angle < 180)
			return sinDeg(180 - angle);
		else if (angle < 270)
			return -sinDeg(angle - 180);
		else if (angle == 270)
			return -(1 << scaleBits);
		else
			return -sinDeg(360 - angle);
	}

	public static int cosDeg(int angle) {
		// Uses cos(a) = sin(90 - a), so cosDeg(0) is 256; out-of-range results of 90 - angle are
		// handled by sinDeg's normalisation.
		return sinDeg(90 - angle);
	}

	//每次把已填好的部分复制到后面，长度倍增
	public static void fillBytes(byte[] array, int count, byte value) {
		// i is where the next write starts, k is how many items to write there, and j is the end
		// of that write. E.g. count 5: [0] and then [1] are set directly, [0..1] is copied to
		// [2..3], then k shrinks to 1 and [4] is set. A count of 0 writes nothing.
		int i = 0, j = 1, k = 1;

		while (i < count) {
			if (k == 1) {
				array[i] = value;
			} else {
				System.arraycopy(array, 0, array, i, k);
			}

			i = j;
			k = j;
			if ((j = i + k) >= count) {
				k = count - i;
				j = count;
			}
		}
	}

	public static void fillShorts(short[] array, int count, short value) {
		// Same doubling scheme as fillBytes, for short arrays.
		int i = 0, j = 1, k = 1;

		while (i < count) {
			if (k == 1) {
				array[i] = value;
			} else {
				System.arraycopy(array, 0, array, i, k);
			}

			i = j;
			k = j;
			if ((j = i + k) >= count) {
				k = count - i;
				j = count;
			}
		}
	}

	public static void fillInts(int[] array, int count, int value) {
		// Same doubling scheme as fillBytes, for int arrays.
		int i = 0, j = 1, k = 1;

		while (i < count) {
			if (k == 1) {
				array[i] = value;
			} else {
				System.arraycopy(array, 0, array, i, k);
			}

			i = j;
			k = j;
			if ((j = i + k) >= count) {
				k = count - i;
				j = count;
			}
		}
	}

}
