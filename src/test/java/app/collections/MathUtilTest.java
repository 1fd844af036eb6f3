package app.collections;

import app.TestResources;

import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

public class MathUtilTest {

	@BeforeClass
	public static void loadTables() throws Exception {
		// sqrt.dat: table[m] = min(255, round(16 * sqrt(m))); sqrt() scales its index into 0..255.
		byte[] sqrt = new byte[256];
		for (int m = 0; m < 256; m++) {
			sqrt[m] = (byte) Math.min(255, Math.round(16 * Math.sqrt(m)));
		}
		// sin.dat: sin(deg) * 256 for 0..89 degrees, in 8-bit fixed point.
		byte[] sin = new byte[90];
		for (int d = 0; d < 90; d++) {
			sin[d] = (byte) Math.min(255, Math.round(256 * Math.sin(Math.toRadians(d))));
		}
		MathUtil.loadSqrtTable(TestResources.write("mu-sqrt.dat", sqrt));
		MathUtil.loadSinTable(TestResources.write("mu-sin.dat", sin));
	}

	@Test
	public void sqrtRoundsToNearestOverWholeIntRange() {
		// Table bytes above 127 must be read unsigned: 100 looks up table[100] = 160.
		assertEquals(10, MathUtil.sqrt(100));
		assertEquals(0, MathUtil.sqrt(0));
		assertEquals(-1, MathUtil.sqrt(-5));
		assertEquals(46341, MathUtil.sqrt(Integer.MAX_VALUE));
		// Every range of the shift ladder, small steps below 2^17 and growing ones above.
		for (long n = 0; n <= Integer.MAX_VALUE; n += 1 + n / 4096) {
			assertEquals("sqrt(" + n + ")", Math.round(Math.sqrt(n)), MathUtil.sqrt((int) n));
		}
	}

	@Test
	public void sinAndCosFoldAllQuadrants() {
		assertEquals(256, MathUtil.sinDeg(90));
		assertEquals(-256, MathUtil.sinDeg(270));
		assertEquals(181, MathUtil.sinDeg(45));    // unsigned table byte
		assertEquals(-128, MathUtil.sinDeg(-30));
		assertEquals(-256, MathUtil.cosDeg(180));
		for (int deg = -720; deg <= 720; deg++) {
			double rad = Math.toRadians(deg);
			assertEquals("sin " + deg, 256 * Math.sin(rad), MathUtil.sinDeg(deg), 1.0);
			assertEquals("cos " + deg, 256 * Math.cos(rad), MathUtil.cosDeg(deg), 1.0);
		}
	}
}
