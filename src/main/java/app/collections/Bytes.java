/*
 * Static helpers that treat Java's signed byte and short values as raw bits. They pack two or four
 * bytes into a short or an int in either byte order, and widen negative values to their unsigned
 * int reading.
 */
package app.collections;

/**
 * 多字节处理
 *
 */
public class Bytes {
	//byte.0
	public static final byte BYTE_ZERO = 0x00;
	//short.0
	public static final short SHORT_ZERO = 0x0000;

	/**
	 * 组装合并2个字节为一个short数字
	 *
	 * @param byte0        大端时为最高位
	 * @param byte1        大端时为最低位
	 * @param bigEndian 是否大端
	 * @return
	 */
	public static short packShort(byte byte0, byte byte1, boolean bigEndian) {
		//是大端，高位左移8位，其他位置空，低位
		if (bigEndian) {
			// Masking with 0xff stops a negative byte from sign-extending, so bytes 0x12 and
			// (byte)0x80 give 0x1280 rather than a value with every high bit set.
			return (short) (byte0 << 8 & 0xff00 | byte1 & 0xff);
		} else {
			return (short) (byte1 << 8 & 0xff00 | byte0 & 0xff);
		}
	}

	public static int packInt(byte byte0, byte byte1, byte byte2, byte byte3, boolean bigEndian) {
		if (bigEndian) {
			return (byte0 << 24 & ~0xffffff) | ((byte1 << 16) & 0xff0000) | ((byte2 << 8) & 0xff00) | (byte3 & 0xff);
		} else {
			return (byte3 << 24 & ~0xffffff) | ((byte2 << 16) & 0xff0000) | ((byte1 << 8) & 0xff00) | (byte0 & 0xff);
		}

	}

	/**
	 * Negatives get 256 added, so -1 becomes 255 and -128 becomes 128.
	 */
	public static int unsignedByte(byte value) {
		int result = value;
		if (value < 0) {
			result = 256 + value;
		}

		return result;
	}

	public static int unsignedShort(short value) {
		int result = value;
		if (value < 0) {
			result = value + 65536;
		}
		return result;
	}
}
