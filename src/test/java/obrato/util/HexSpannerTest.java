package obrato.util;

import static SDG.IEC61107Test.printed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HexSpannerTest {

	@Test
	public void hexText() {
		assertEquals("41FF", HexSpanner.string2Hex("A\u00ff"));
		assertEquals(HexSpanner.bytes2Hex(HexSpanner.string2Bytes("\u20ac")), HexSpanner.string2Hex("\u20ac"));
		assertEquals("A\u00ff", HexSpanner.hex2String("41fF"));
		assertNull(HexSpanner.hex2String("414"));
		assertNull(HexSpanner.hex2String("4G"));
		assertTrue(HexSpanner.valid("09afAF"));
		assertTrue(HexSpanner.validHexBytes("0aF9".getBytes()));
		assertFalse(HexSpanner.validHexBytes("0aF".getBytes()));
		assertFalse(HexSpanner.validHexBytes("0g".getBytes()));
		assertArrayEquals(new byte[] {0x0A, (byte)0xFF}, HexSpanner.hex2Bytes("0afF"));
		assertEquals("0AFF", HexSpanner.bytes2Hex(new byte[] {0x0A, (byte)0xFF}));
		assertEquals("FF", HexSpanner.bytes2Hex(new byte[] {0x0A, (byte)0xFF}, 1, 1));
		assertEquals(0x1AF, HexSpanner.hex2Int("1aF"));
	}

	@Test
	public void nibbles() {
		assertArrayEquals(new byte[] {1, 10}, HexSpanner.bytes2ByteNibbles(new byte[] {0x1A}));
		assertArrayEquals(new byte[] {1, 10, 11}, HexSpanner.hex2ByteNibbles("1Ab"));
		assertArrayEquals(new byte[] {1, 10}, HexSpanner.hexNibbles2ByteNibbles("1a".getBytes()));
		assertArrayEquals("1A".getBytes(), HexSpanner.byteNibbles2HexNibbles(new byte[] {1, 10}));
		assertEquals("1A", HexSpanner.byteNibbles2Hex(new byte[] {1, 10}));
		assertArrayEquals(new byte[] {0x1A, 0x2B}, HexSpanner.hexNibbles2Bytes("1A2b".getBytes()));
		try {
			HexSpanner.hexNibbles2Bytes("1A2".getBytes());
			fail();
		}
		catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void binaryNumbers() {
		byte[] b = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88};
		assertEquals(0x11223344, HexSpanner.bytes2int(b, 0));
		assertEquals(0x2233, HexSpanner.bytes2int(b, 1, 2));
		assertEquals(0x3322, HexSpanner.bytes2intLSB(b, 1, 2));
		assertEquals(0x1122334455667788L, HexSpanner.bytes2long(b, 0));
		assertEquals(0x223344L, HexSpanner.bytes2long(b, 1, 3));
		assertEquals(0x8877665544332211L, HexSpanner.bytes2longLSB(b, 0));
		assertEquals(0x443322L, HexSpanner.bytes2longLSB(b, 1, 3));
		byte[] msb = new byte[4];
		HexSpanner.int2Bytes(0xABCD, msb, 1, 2);
		byte[] lsb = new byte[4];
		HexSpanner.int2BytesLSB(0xABCD, lsb, 1, 2);
		assertArrayEquals(new byte[] {0, (byte)0xAB, (byte)0xCD, 0, 0, (byte)0xCD, (byte)0xAB, 0}, concat(msb, lsb));
		assertEquals(0x44332211, HexSpanner.swapBytes(0x11223344));
		assertEquals(0x44332211, HexSpanner.lsb2MsbInt(0x11223344));
		assertEquals(0x8877665544332211L, HexSpanner.swapBytesL(0x1122334455667788L));
		assertEquals(0x123, HexSpanner.byteNibbles2int(new byte[] {1, 2, 3}, 0, 3));
		assertEquals(0x1AF, HexSpanner.hexNibbles2intLSB("1aF".getBytes(), 0, 3));
		assertEquals(1.5, HexSpanner.bytes2float(new byte[] {0x3F, (byte)0xC0, 0, 0}, 0), 0);
		assertEquals(1.5f, HexSpanner.bytes2floatLSB(new byte[] {0, 0, (byte)0xC0, 0x3F}, 0), 0);
		assertEquals(1.5, HexSpanner.bytes2doubleLSB(new byte[] {0, 0, 0, 0, 0, 0, (byte)0xF8, 0x3F}, 0), 0);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void bcdBothWays() {
		byte[] b = {0x70, 0, 0};
		HexSpanner.int2Bcd(12345, b, 0, 5);
		assertArrayEquals(new byte[] {0x71, 0x23, 0x45}, b);
		assertEquals(12345, HexSpanner.bcd2Int(b, 0, 5));
		assertEquals(2345, HexSpanner.bcd2Int(b, 1, 4));
		assertEquals(12345L, HexSpanner.bcd2Long(b, 0, 5));
		assertEquals(452371L, HexSpanner.bcd2LongLSB(b, 0, 6));
		assertEquals(42, HexSpanner.bcd2Byte((byte)0x42));
	}

	@Test
	public void formatting() {
		assertEquals("0x000000FF", HexSpanner.int2Hex(255));
		assertEquals("00FF", HexSpanner.int2Hex(255, 4));
		assertEquals("00000000FF", HexSpanner.int2Hex(255, 10));
		assertEquals("3412", HexSpanner.int2HexLSB(0x1234, 4));
		assertEquals("3412000000", HexSpanner.int2HexLSB(0x1234, 10));
		assertEquals("00000101", HexSpanner.int2Bin8(5));
		assertEquals("1000000000000001", HexSpanner.int2Bin16(0x18001));
		assertEquals("         42", HexSpanner.formatInt(42));
		assertEquals("00042", HexSpanner.formatInt0(42, 5));
		assertEquals("123456", HexSpanner.formatInt0(123456, 5));
		assertEquals("   -7", HexSpanner.formatLong(-7, 5));
		assertEquals(20, HexSpanner.formatLong(1).length());
		assertEquals("3.14", HexSpanner.formatDouble(3.14159, 2));
		assertEquals("   12.5 ", HexSpanner.formatDouble(12.5, 2, 8));
		assertEquals("ab", HexSpanner.trim("  ab\t ", new char[] {' ', '\t'}));
		assertEquals("", HexSpanner.trim("   ", new char[] {' '}));
	}

	@Test
	public void paddingRules() {
		assertEquals("**ab", HexSpanner.padString("ab", '*', 4, HexSpanner.PADSTR_FRONT));
		assertEquals("ab**", HexSpanner.padString("ab", '*', 4, HexSpanner.PADSTR_BACK));
		assertEquals("*ab*", HexSpanner.padString("ab", '*', 4, HexSpanner.PADSTR_SIDES));
		assertEquals("  1.5  ", HexSpanner.padString("1.5", ' ', '.', 3, 7, HexSpanner.PADSTR_LINEUP_CHAR));
		Runnable[] tooSmall = {
			() -> HexSpanner.int2Hex(0x1FF, 2),
			() -> HexSpanner.int2HexLSB(0x1234, 2),
			() -> HexSpanner.padString("abc", ' ', 2, HexSpanner.PADSTR_FRONT),
			() -> HexSpanner.padString("a", ' ', 2, HexSpanner.PADSTR_LINEUP_CHAR)};
		for (Runnable r : tooSmall) {
			try {
				r.run();
				fail();
			}
			catch (IllegalArgumentException e) {
			}
		}
	}

	@Test
	public void debugRendering() throws Exception {
		byte[] b = {0x02, 'A', (byte)0xFF, 0x0A};
		assertEquals("<02>A<FF><0A>", HexSpanner.bytes2Debug(b));
		assertEquals("null", HexSpanner.bytes2Debug(null));
		assertEquals("A<FF>", HexSpanner.bytes2Debug(b, 1, 2));
		assertEquals("<02>A<FF><0A>\r\n", HexSpanner.bytes2Debug2(b, 0, 4));
		assertEquals("<STX>A<FF><LF>\r\n", HexSpanner.bytes2Debug3(b, 0, 4));
		assertEquals("02 41 FF 0A ", HexSpanner.bytes2Debug4(b, 0, 4));
		assertEquals("02 41 FF 0A ", HexSpanner.bytes2HexM(b));
		assertEquals("A", HexSpanner.byte2Debug((byte)'A'));
		assertEquals("<80>", HexSpanner.byte2Debug((byte)0x80));
		assertEquals("FF", HexSpanner.byte2Hex((byte)0xFF));
		byte[] ten = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		assertEquals("0001020304050607 0809", HexSpanner.bytes2Hex2(ten, 0));
		assertEquals("0001 0203040506070809 ", HexSpanner.bytes2Hex2(ten, 6));
		assertEquals("A<02>\n<41><02>\n<02>A<FF><0A>\n<02><41><FF><0A>\ndata is null\n", printed(() -> {
			HexSpanner.printString("A\u0002", true);
			HexSpanner.printString("A\u0002", false);
			HexSpanner.printBytes(b, true);
			HexSpanner.printBytes(b, false);
			HexSpanner.printBytes(null, true);
		}));
	}

	@Test
	public void searchAndTheRest() {
		byte[] x = "abcabd".getBytes();
		assertEquals(3, HexSpanner.indexOfSubArray(x, 0, 6, "abd".getBytes(), 0, 3));
		assertEquals(-1, HexSpanner.indexOfSubArray(x, 0, 5, "abd".getBytes(), 0, 3));
		assertEquals(0, HexSpanner.compareBytes(x, 0, x, 3, 2));
		assertEquals(1, HexSpanner.compareBytes(x, 0, x, 3, 3));
		assertEquals(-1, HexSpanner.compareBytes(new byte[] {(byte)0x80}, 0, new byte[] {0x7F}, 0, 1));
		assertEquals(0x0A000001, HexSpanner.string2ip("10.0.0.1"));
		assertEquals(8, HexSpanner.mask2int(0xFF00));
		assertEquals(32, HexSpanner.mask2int(0));
		assertEquals("[1,2]", HexSpanner.arrayToString(new int[] {1, 2}));
		assertEquals("[1.5][-1][0.5][a,null]", HexSpanner.arrayToString(new double[] {1.5}) + HexSpanner.arrayToString(new byte[] {-1})
			+ HexSpanner.arrayToString(new float[] {0.5f}) + HexSpanner.arrayToString(new Object[] {"a", null}));
		assertEquals("ab", HexSpanner.bytes2String(x, 3, 2));
		assertEquals("abcabd", HexSpanner.bytes2String(x));
		assertEquals("80FF", HexSpanner.string2Hex(HexSpanner.bytes2String(new byte[] {(byte)0x80, (byte)0xff})));
		assertArrayEquals(x, HexSpanner.string2Bytes("abcabd"));
	}
}
