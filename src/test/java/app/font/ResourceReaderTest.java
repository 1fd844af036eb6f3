package app.font;

import app.TestResources;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ResourceReaderTest {

	static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Test
	public void readsLittleEndianAndPackedNumbers() throws Exception {
		ResourceReader reader = new ResourceReader();
		reader.open(TestResources.write("rr-numbers.bin", bytes(
				0x80, 0x00,              // unsigned short 128: the low byte is not sign-extended
				0x34, 0x12,              // unsigned short 0x1234
				0x78, 0x56, 0x34, 0x12,  // int 0x12345678
				0xFE, 0xFF, 0xFF, 0xFF,  // int -2
				0x05,                    // packed short 5
				0x83, 0x01,              // packed short 3 | 1 << 7 = 131
				0x83, 0x81,              // packed short -131: the second byte's sign bit
				0x7F,                    // packed int 127, one byte
				0x85, 0x02,              // packed int 5 | 2 << 7 = 261
				0xC8, 0x01)));           // packed int 200
		assertEquals(128, reader.readUnsignedShort());
		assertEquals(0x1234, reader.readUnsignedShort());
		assertEquals(0x12345678, reader.readInt());
		assertEquals(-2, reader.readInt());
		assertEquals(5, reader.readPackedShort());
		assertEquals(131, reader.readPackedShort());
		assertEquals(-131, reader.readPackedShort());
		assertEquals(127, reader.readPackedInt());
		assertEquals(261, reader.readPackedInt());
		assertEquals(200, reader.readPackedInt());
		reader.close();
	}

	@Test
	public void readsTextTableSkippingBlankLinesAndCrLf() throws Exception {
		String path = TestResources.write("rr-table.txt", "3\r\nsword\r\n\r\n\nbig shield\n\u836f\u6c34\n".getBytes("UTF-8"));
		String[] strings = ResourceReader.readStrings(null, path, true);
		// Spaces inside a line are kept by readLine; UTF-8 text decodes.
		assertArrayEquals(new String[] { "sword", "big shield", "\u836f\u6c34" }, strings);

		// A 0xFF byte at the start of a line ends the input.
		ResourceReader reader = new ResourceReader();
		reader.open(TestResources.write("rr-ff.txt", bytes('a', '\n', 0xFF)));
		assertEquals("a", reader.readLine());
		assertNull(reader.readLine());
		reader.close();
	}

	@Test
	public void loadIndexThenSelectEntryByIndexAndByName() throws Exception {
		// Index with flags 0 (as the game's .dat files use): packed count, then one int offset each.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(bytes(2, 13, 0, 0, 0, 11, 0, 0, 0));   // offsets 13 and 11, bytes 9-10 padding
		file.write(bytes(0xEE, 0xEE, 0x22, 0x11, 0x03));  // entry 1 at 11, entry 0 at 13
		ResourceReader reader = new ResourceReader();
		reader.load(TestResources.write("rr-index.dat", file.toByteArray()), (byte) 0);
		reader.selectIndex(1);
		assertEquals(0x1122, reader.readUnsignedShort());
		reader.selectIndex(0);   // reopens, so going back works
		assertEquals(3, reader.readByte());
		reader.clearSelection();

		// Names and extras: each entry is name, offset, extra.
		file.reset();
		file.write(bytes(2, 1, 'a', 22, 0, 0, 0, 7, 0, 0, 0, 2, 'b', 'b', 23, 0, 0, 0, 0x10, 0x27, 0, 0));
		file.write(bytes(0x41, 0x42));   // entry a at 22, entry bb at 23
		reader = new ResourceReader();
		reader.load(TestResources.write("rr-named.dat", file.toByteArray()), (byte) (ResourceReader.FLAG_NAMES | ResourceReader.FLAG_EXTRAS));
		assertTrue(reader.selectEntry("bb"));
		assertEquals(10000, reader.currentExtra());
		assertEquals(0x42, reader.readByte());
		assertTrue(reader.selectEntry("a"));
		assertEquals(7, reader.currentExtra());
		assertEquals(0x41, reader.readByte());
		assertFalse(reader.selectEntry("c"));
		reader.dispose();
	}
}
