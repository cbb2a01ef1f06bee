package obrato.util;

import java.util.Arrays;

/**
* The class provides basic helper functions needed
* to translate a string or a byte array to a Hex string
* representation and vice versa, together with some
* related number conversion and formatting helpers.
*/

public class HexSpanner {

    private static String[][] CVSTYPE = new String[][] {};
    private static String[] CVSLINETYPE = new String[] {};
    
    /**
    * carriage return and line feed for separating lines in a string
    */
    public static final String NEW_LINE = "\r\n";

    /**
    * array of characters representing hex data
    */
    public static final char[] HEX_NUMBERS = {
        '0', '1', '2', '3',
        '4', '5', '6', '7',
        '8', '9', 'A', 'B',
        'C', 'D', 'E', 'F'
    };
    
    /**
    * array of bytes (ascii) representing hex data in byte format
    * array index is the expanded byte number
    * array data is the characters ASCII representation (as byte)
    */
    public static final byte[] HN_HEX_NUMBERS = {
        0x30, 0x31, 0x32, 0x33,
        0x34, 0x35, 0x36, 0x37,
        0x38, 0x39, 0x41, 0x42,
        0x43, 0x44, 0x45, 0x46
    };

    /**
    * Converted hex character to nibble (4-bit unit).
    * Int array is needed, byte is signed in Java, giving errors
    */
    public static int[] NIBBLE2INT = new int[256];
    
    static {
	// Characters that are not hex digits keep 0. Lookups with them yield 0 instead of failing.
	Arrays.fill(NIBBLE2INT, 0);
	for(int i = 0; i < 16; i++) {
	    NIBBLE2INT[HEX_NUMBERS[i]] = i;
	}
	// HEX_NUMBERS holds only uppercase, so the lowercase digits are added by hand.
	NIBBLE2INT['a'] = 10;
	NIBBLE2INT['b'] = 11;
	NIBBLE2INT['c'] = 12;
	NIBBLE2INT['d'] = 13;
	NIBBLE2INT['e'] = 14;
	NIBBLE2INT['f'] = 15;
    }
    
    /**
    * Simple factory method. Accepts a non-null String.
    * Result is the hex equivalent string, two hex digits
    * per character.
    */
    public static String string2Hex(String text) {
	int sl = text.length();
	int target = sl << 1;
	char[] buf = new char[target];
	int tPos = 0;
	for(int i = 0; i < sl; i++) {
	    char a = text.charAt(i);
	    // Only the low 8 bits of each char are encoded, so chars above 0xFF lose their upper bits.
	    // Example: "A" (0x41) gives "41".
	    buf[tPos++] = HEX_NUMBERS[(a >> 4) & 0xf];
	    buf[tPos++] = HEX_NUMBERS[a & 0xf];
	}
	return new String(buf, 0, target);
    }

    /**
    * Simple factory method. Accepts a non-null String
    * under the restriction that it contains only hex
    * numbers. The result is the decoded string of the
    * hex, or null if the string is not a valid hex string
    */
    public static String hex2String(String text) {
	if (!valid(text)) return null;
	int l = text.length() >> 1;
	char[] buf = new char[l];
	int pos = 0;
	for(int i = 0; i < l; i++) {
	    char a = text.charAt(pos++);
	    char b = text.charAt(pos++);
	    // 'a' - 10 is 87, so 'f' (102) becomes 15. The ranges were already checked by valid().
	    if (a >= 'a') a -= 'a' - 10;
		else
	    if (a >= 'A') a -= 'A' - 10;
	    	else
		a -= '0';
	    if (b >= 'a') b -= 'a' - 10;
		else
	    if (b >= 'A') b -= 'A' - 10;
	    	else
		b -= '0';
	    // Each pair of digits becomes one char in 0..255.
	    buf[i] = (char) ((a << 4) + b);
	}
	return new String(buf, 0, l);
    }

    /**
    * Tells you if the passed string is a valid hex string
    * of an even length, thus qualifying unto 8-bit units.
    * @param text String[1..n]
    * @return Is this string a compatible hexstring
    */
    public static boolean valid(String text) {
	// An empty string counts as valid, since length 0 is even.
	int l = text.length();
	// test if odd
	if ((l & 1) != 0) return false;
	for(int i = 0; i < l; i++) {
	    char c = text.charAt(i);
	    if (((c < '0') || (c > '9')) &&
	        ((c < 'A') || (c > 'F')) &&
	        ((c < 'a') || (c > 'f'))) return false;
	}
	return true;
    }
    
    /**
     * Checks if a byte array contains valid hexbytes. The given byte array must be even.
     * 
     * @return  true if the length is even and all bytes are hex digits
     */
    public static boolean validHexBytes(byte[] data) {
    		int l = data.length;
    		// test if odd
    		if ((l & 1) != 0) return false;
    		for(int i = 0; i < l; i++) {
    			byte b = data[i];
    			if (   ((b < '0') || (b > '9'))
    			    && ((b < 'A') || (b > 'F'))
    			    && ((b < 'a') || (b > 'f'))) return false;
    		}
    		return true;
    }

    /**
    * Converts a hexstring into its int equivalence.
    * An integer, composed of 4 bytes is the max length.
    * @arg text hexstring[1..8]
    * @return int the integer equivalence
    */
    public static int hex2Int(String text) {
    	// we're not being picky
    	int l = text.length();
    	int sum = 0;
    	for(int i = 0; i < l; i++) {
    	    // The first subtraction maps '0'..'9' to 0..9. Subtracting 7 more maps 'A'..'F' to
    	    // 10..15, and 'a'..'f' need a further 32. Example: 'a' is 97 - 48 - 7 - 32 = 10. Input
    	    // is not checked.
    	    int c = ((int) text.charAt(i)) - '0';
    	    if (c > 9) c -= 7;
    	    if (c > 15) c -= 'a' - 'A';
    	    // Each digit shifts earlier ones up four bits, so only the last 8 digits remain in the
    	    // int.
    	    sum = (sum << 4) | c;
    	}
    	return sum;
    }

    public static int lsb2MsbInt(int value) {
	// Reverses the byte order. Example: 0x11223344 gives 0x44332211. The last term needs no mask
	// because the shift drops all lower bits.
	return ((value >> 24) & 0xff) |
	       ((value >>  8) & 0x0000ff00) |
	       ((value <<  8) & 0x00ff0000) |
	       ((value << 24));
    }

    /**
    * Render an int as a hex string
    * @param int -- the value to be hexified
    * @return String -- containing 0xFFFFFFFF
    */
    public static String int2Hex(int v) {
    	return new String(new char[] {
            '0', 'x',
            HEX_NUMBERS[(v >> 28) & 0xf],
            HEX_NUMBERS[(v >> 24) & 0xf],
            HEX_NUMBERS[(v >> 20) & 0xf],
            HEX_NUMBERS[(v >> 16) & 0xf],
            HEX_NUMBERS[(v >> 12) & 0xf],
            HEX_NUMBERS[(v >>  8) & 0xf],
            HEX_NUMBERS[(v >>  4) & 0xf],
            HEX_NUMBERS[(v      ) & 0xf]});
    }
    
    /**
    * Render an int as a hex string
    * @param int -- the value to be hexified
    * @param digits -- amount of digits we want
    * @return String -- containing [0-F]*
    * @throws IllegalArgumentException iff amount of digits is to small
    */
    public static String int2Hex(int v, int digits) {
	char[] hex = new char[] {
	HEX_NUMBERS[(v >> 28) & 0xf],
	HEX_NUMBERS[(v >> 24) & 0xf],
	HEX_NUMBERS[(v >> 20) & 0xf],
	HEX_NUMBERS[(v >> 16) & 0xf],
	HEX_NUMBERS[(v >> 12) & 0xf],
	HEX_NUMBERS[(v >>  8) & 0xf],
	HEX_NUMBERS[(v >>  4) & 0xf],
	HEX_NUMBERS[(v      ) & 0xf]};
	// decide what to do, fastest for standard stuff
	if ((digits == 8) || (digits <= 0)) return new String(hex);
	// we probably don't need to trim
	if (digits > 8) {
	    // pad them front, byte style
	    return padString(new String(hex), '0', digits, PADSTR_FRONT);
	}
	// check if it loses digits meaningfully
	for(int i = 7 - digits; i >= 0; i--) {
	    // Thrown only when a nonzero digit would be dropped. Example: (0x1F, 2) gives "1F", but
	    // (0x11F, 2) throws.
	    if (hex[i] != '0') throw new IllegalArgumentException("Padding too small for integer value:" + v + "/" + digits);
	}
	return new String(hex, 8 - digits, digits);
    }

    /**
    * Gives the hex representation in LSB format of total digits wide
    */
    public static String int2HexLSB(int v, int digits) {
	// Bytes come lowest first, each still written high nibble first. Example: 0x11223344 renders
	// as "44332211".
	char[] hex = new char[] {
	HEX_NUMBERS[(v >>  4) & 0xf],
	HEX_NUMBERS[(v      ) & 0xf],
	HEX_NUMBERS[(v >> 12) & 0xf],
	HEX_NUMBERS[(v >>  8) & 0xf],
	HEX_NUMBERS[(v >> 20) & 0xf],
	HEX_NUMBERS[(v >> 16) & 0xf],
	HEX_NUMBERS[(v >> 28) & 0xf],
	HEX_NUMBERS[(v >> 24) & 0xf]};
	// decide what to do, fastest for standard stuff
	if ((digits == 8) || (digits <= 0)) return new String(hex);
	// we probably don't need to trim
	if (digits > 8) {
	    // pad them back, byte style
	    return padString(new String(hex), '0', digits, PADSTR_BACK);
	}
	// check if it loses digits meaningfully
	for(int i = digits; i < 8; i++) {
	    // Trimming drops digits from the back, which hold the most significant bytes. Those must
	    // be '0'.
	    if (hex[i] != '0') throw new IllegalArgumentException("Padding too small for integer value:" + v + "/" + digits);
	}
        return new String(hex, 0, digits);
    }

    /**
    * Render the byte as a binary string, easy for debugging
    */
    public static String int2Bin8(int value) {
    	return new String(new char[] {
        	HEX_NUMBERS[(value >> 7) & 1], // MSB
        	HEX_NUMBERS[(value >> 6) & 1],
        	HEX_NUMBERS[(value >> 5) & 1],
        	HEX_NUMBERS[(value >> 4) & 1],
        	HEX_NUMBERS[(value >> 3) & 1],
        	HEX_NUMBERS[(value >> 2) & 1],
        	HEX_NUMBERS[(value >> 1) & 1],
        	HEX_NUMBERS[(value     ) & 1]  // LSB
        });
    }

    /**
    * Render the lower 16 bits as a binary string, easy for debugging
    */
    public static String int2Bin16(int value) {
    	return new String(new char[] {
    		HEX_NUMBERS[(value >> 15) & 1], // MSB
        	HEX_NUMBERS[(value >> 14) & 1],
        	HEX_NUMBERS[(value >> 13) & 1],
        	HEX_NUMBERS[(value >> 12) & 1],
        	HEX_NUMBERS[(value >> 11) & 1],
        	HEX_NUMBERS[(value >> 10) & 1],
        	HEX_NUMBERS[(value >>  9) & 1],
    		HEX_NUMBERS[(value >>  8) & 1],
        	HEX_NUMBERS[(value >>  7) & 1],
        	HEX_NUMBERS[(value >>  6) & 1],
        	HEX_NUMBERS[(value >>  5) & 1],
        	HEX_NUMBERS[(value >>  4) & 1],
        	HEX_NUMBERS[(value >>  3) & 1],
        	HEX_NUMBERS[(value >>  2) & 1],
        	HEX_NUMBERS[(value >>  1) & 1],
        	HEX_NUMBERS[(value      ) & 1]  // LSB
        });
    }
        
    /**
    * Render a byte as two hex digits
    */
    public static String byte2Hex(byte v) {
    	int b = v & 0xff;
    	return new String(new char[] {
            HEX_NUMBERS[(b >>  4) & 0xf],
            HEX_NUMBERS[(b      ) & 0xf]});
    }

    /**
    * Render a bytearray to a byte nibblearray.
    */
    public static byte[] bytes2ByteNibbles(byte[] data) {
    		byte[] nibbles = new byte[(data.length) << 1];
    		int p = 0;
    		for(int i = 0; i < data.length; i++) {
    			int b = ((int) data[i]) & 0xff;
    			nibbles[p++] = (byte) (b >> 4);
    			nibbles[p++] = (byte) (b & 0x0f);
    		}
    		return nibbles;
    }
    
    /**
     * Converts a byte array of valid hex bytes '0' to 'F' to a byte nibble array
     */
    public static byte[] hexNibbles2ByteNibbles(byte[] data) {
    		byte[] bytes = new byte[data.length];
    		for(int i = 0; i < bytes.length; i++) {
    			int a = ((int) data[i]) - '0';
    			if (a > 9) a -= 7;
    			if (a > 15) a -= 'a' - 'A';
    			bytes[i] = (byte) a;
    		}
    		return bytes;
    }
    
    /**
     * Straight forward conversion of a hexstring to an byte array. Adjacent
     * hexbytes are combined. It is assumed the passed string has only valid
     * hexbytes in it and is even in length.
     */
    public static byte[] hex2Bytes(String text) {
    		char[] hexbuf = text.toCharArray();
    		byte[] buf = new byte[hexbuf.length >> 1];
    		int hPos = 0;
    		// Only length / 2 pairs are read, so a trailing odd char is ignored. Characters are
    		// not checked.
    		for(int i = 0; i < buf.length; i++) {
    			int a = hexbuf[hPos++];
    			int b = hexbuf[hPos++];
    			if (a >= 'a') a -= 'a' - 10; else
    			if (a >= 'A') a -= 'A' - 10; else a -= '0';
    			if (b >= 'a') b -= 'a' - 10; else
    			if (b >= 'A') b -= 'A' - 10; else b -= '0';
    			buf[i] = (byte) ((a << 4) + b);
    		}
    		return buf;
    }

    /**
     * Converts a string with hex-bytes '0' to 'F' to a byte-nibble array. Invalid
     * hex bytes are still dealt with. So you always get a byte-nibble array.
     */
    public static byte[] hex2ByteNibbles(String text) {
    		char[] hexbuf = text.toCharArray();
    		byte[] buf = new byte[hexbuf.length];
    		for(int i = 0; i < hexbuf.length; i++) {
    			int a = hexbuf[i];
    			a -= '0';
    			if (a > 9) a -= 7;
    			if (a > 15) a -= 'a' - 'A';
    			buf[i] = (byte) a;
    		}
    		return buf;
    }

    /**
     * Converts a byte array of valid byte nibbles to hex bytes
     */
    public static byte[] byteNibbles2HexNibbles(byte[] data) {
    		byte[] bytes = new byte[data.length];
    		for(int i = 0; i < bytes.length; i++) {
    			// Each value must be 0..15; any other value is outside the table and throws.
    			bytes[i] = HN_HEX_NUMBERS[data[i]];
    		}
    		return bytes;
    }

    /**
     * For debugging purposes, print a string.
     * 
     * @param str String to print
     * @param raw true : printable chars are printed as they are, all others
     *            as hexstrings between &lt;&gt;; false : everything is printed as hex
     */
    public static void printString(String str, boolean raw) {
    		int l = str.length();
    		char[] ca = new char[l];
    		str.getChars(0, l, ca, 0);
    		for(int i = 0; i < l; i++) {
    			if (raw && ((ca[i] >= ' ') && (ca[i] <= '~'))) {
    				// regular chars
    				System.out.print(ca[i]);
    			}
    			else {
    				// render as hex
    				System.out.print("<" + HEX_NUMBERS[ca[i] >> 4] + HEX_NUMBERS[ca[i] & 0xf] + ">");
    			}
    		}
    		System.out.println();
    }

    
    /**
     * For debugging purposes, print data
     * 
     * @param data
     * @param raw true : printable chars are printed as they are, all others
     *            as hexstrings between &lt;&gt;; false : everything is printed as hex
     */
    public static void printBytes(byte[] data, boolean raw) {
    		if (data == null) {
    			System.out.println("data is null");
    			return;
    		}
    		for(int i = 0; i < data.length; i++) {
    			int b = (int) data[i] & 0xff;
    			if (raw && ((b >= 0x20) && (b <= 0x7e))) {
    				// regular chars
    				System.out.print((char) b);
    			}
    			else {
    				// render as hex
    				System.out.print("<" + HEX_NUMBERS[b >> 4] + HEX_NUMBERS[b & 0xf] + ">");
    			}
    		}
    		System.out.println();
    }
    
    
    /**
    * Convert a bytearray to a string without modifications,
    * one char per byte.
    */
    public static String bytes2String(byte[] data) {;
	return bytes2String(data, 0, data.length);
    }

    public static String bytes2String(byte[] data, int pos, int l) {
	char[] s = new char[l];
	for(int i = 0; i < l; i++) {
	    // The mask keeps each byte unsigned, so the chars are 0..255.
	    s[i] = (char) (data[i + pos] & 0xff);
	}
	return new String(s);
    }

    public static byte[] string2Bytes(String text) {
    		char[] chars = text.toCharArray();
    		byte[] buf = new byte[text.length()];
    		for(int i = 0; i < chars.length; i++) {
    			// Keeps only the low 8 bits of each char, the reverse of bytes2String.
    			buf[i] = (byte) chars[i];
    		}
    		return buf;
    }
    
    /**
    * Converts a byteArray to a hex encoded string.
    */
    public static String bytes2Hex(byte[] data) {
    		return bytes2Hex(data, 0, data.length);
    }
    
    public static String bytes2Hex(byte[] data, int pos, int l) {
    		char[] buf = new char[l << 1];
    		
    		int p = 0;
    		for(int i = 0; i < l; i++) {
    			int b = data[i + pos] & 0xff;
    			buf[p++] = HEX_NUMBERS[b >> 4];
    			buf[p++] = HEX_NUMBERS[b & 0xf];
    		}
    		return new String(buf);
    }
    
    /**
    * Renders hex encoding with a space after every 8 bytes
    * @param data -- input to be hexified
    * @param startcol -- column offset of the first byte
    * @return String -- 0001020304050607 08090A0B
    */
    public static String bytes2Hex2(byte[] data, int startcol) {
    		return bytes2Hex2(data, 0, data.length, startcol);
    }

    /**
     * Convert a bytearray to a hex string with a space after each byte: "FF FB B7 "
     */
    public static String bytes2HexM(byte[] data) {
		int pos = 0;
		int l = data.length;
		char[] buf = new char[l * 3];
		int p = 0;
		for(int i = 0; i < l; i++) {
			int b = data[i + pos] & 0xff;
			buf[p++] = HEX_NUMBERS[b >> 4];
			buf[p++] = HEX_NUMBERS[b & 0xf];
			// A space also follows the last byte.
			buf[p++] = ' ';
		}
		return new String(buf);
    }
    
    public static String bytes2Hex2(byte[] data, int pos, int l, int startcol) {
    		// Room for two chars per byte plus at most l/8 + 1 spaces. With a nonzero startcol the
    		// first space can come early, so the one extra slot is needed. Only the p chars
    		// written are returned.
    		char[] buf = new char[(l << 1) + (l >> 3) + 1];
    		int p = 0;
    		for(int i = 0; i < l; i++) {
    			int b = data[i + pos] & 0xff;
    			buf[p++] = HEX_NUMBERS[b >> 4];
    			buf[p++] = HEX_NUMBERS[b & 0x0f];
    			// A space follows the byte that lands in column 7 mod 8. Example: startcol 6 over
    			// {0x00,0x01,0x02,0x03} gives "0001 0203".
    			if (((i + startcol) % 8) == 7) buf[p++] = ' '; 
    		}
    		return new String(buf, 0, p);
    }

    /**
     * For debugging purposes, render data. Non printable bytes are replaced by hex.
     * 
     * @param data bytes to render
     * @return String printable and hexcoded in &lt;&gt;, "null" for null data
     */
    public static String bytes2Debug(byte[] data) {
		// do debug
		if (data == null) return "null";
		// Only this overload turns null into the text "null"; the ranged one returns null.
		return bytes2Debug(data, 0, data.length);
    }
    
    
    /**
     * Print a bytearray to an appendable format
     * 
     * @return String printable and hexcoded in &lt;&gt;, null for null data
     */
    public static String bytes2Debug(byte[] data, int pos, int l) {
		if (data == null) return null;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < l; i++) {
			int b = data[pos + i] & 0xff;
			if ((b >= 0x20) && (b <= 0x7e)) {
				// regular chars
				sb.append((char) b);
			}
			else {
				// render as hex
				sb.append("<" + HEX_NUMBERS[b >> 4] + HEX_NUMBERS[b & 0xf] + ">");
			}
		}
		return sb.toString();
    }
    
    /**
     * Print a bytearray to a readable array format. A line break follows each LF.
     */
    public static String bytes2Debug2(byte[] data, int pos, int l) {
		if (data == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l; i++) {
			int b = data[pos + i] & 0xff;
			if ((b >= 0x20) && (b <= 0x7e)) {
				// regular chars
				sb.append((char) b);
			}
			else {
				// render as hex
				sb.append("<" + HEX_NUMBERS[b >> 4] + HEX_NUMBERS[b & 0xf] + ">");
			}
			// The LF byte itself is still shown as <0A>; the line break is added after it.
			if (b == 10) sb.append("\r\n");
		}
		return sb.toString();
    }

    /**
     * Print a bytearray to a readable array format, naming common control characters.
     * A line break follows each LF.
     */
    public static String bytes2Debug3(byte[] data, int pos, int l) {
		if (data == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l; i++) {
			int b = data[pos + i] & 0xff;
			if ((b >= 0x20) && (b <= 0x7e)) {
				// regular chars
				sb.append((char) b);
			}
			else {
				sb.append("<");
				switch (b) {
					case 27: sb.append("ESC"); break;

					case 13: sb.append("CR"); break; // 0d
					case 10: sb.append("LF"); break; // 0a

					// control characters
					case 24: sb.append("CAN"); break; // 18
					case 21: sb.append("NAK"); break; // 15
					case  6: sb.append("ACK"); break; //  6
					case  4: sb.append("EOT"); break; //  4
					case  3: sb.append("ETX"); break; //  3
					case  2: sb.append("STX"); break; //  2
					case  1: sb.append("SOH"); break; //  1
					case  0: sb.append("NUL"); break; //  0

					case 16: sb.append("DLE"); break; // 10

					default:
						sb.append(HEX_NUMBERS[b >> 4]).append(HEX_NUMBERS[b & 0xf]);
						break;
				}
				sb.append(">");
				// The break follows the rendered "<LF>" only.
				if (b == 10) sb.append("\r\n");
			}
		}
		return sb.toString();
    }

    public static String bytes2Debug4(byte[] data, int pos, int l) {
		if (data == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l; i++) {
			int b = data[pos + i] & 0xff;
			sb.append(HEX_NUMBERS[b >> 4]).append(HEX_NUMBERS[b & 0xf]).append(' ');
		}
		return sb.toString();
    }

    /**
     * Print a byte as terminal codes in textual info. Useful for [bytes2Debug2]
     * 
     * @param data to print
     * @return String printable and hexcoded in &lt;&gt;
     */
    public static String byte2Debug(byte data) {
		// do debug
		if ((data >= 0x20) && (data <= 0x7e)) {
			return Character.toString((char) data);
		}
		// data is signed, so bytes from 0x80 up are negative and land here. Masking promotes to
		// int, which keeps the shift within 0..15.
		return "<" + HEX_NUMBERS[(data & 0xf0) >> 4] + HEX_NUMBERS[data & 0xf] + ">";
    }
    
    public static String byteNibbles2Hex(byte[] data) {
    		return byteNibbles2Hex(data, 0, data.length);
    }
    public static String byteNibbles2Hex(byte[] data, int pos, int l) {
    		char[] buf = new char[l];
    		for(int i = 0; i < buf.length; i++) {
    			buf[i] = HEX_NUMBERS[data[i + pos]];
    		}
    		return new String(buf);
    }
    
    
    /**
     * Converts a bytearray with hexbytes values ('0' to 'F') to a true bytearray.
     * The array dimension is needed to be even, so the hexnibbles fit nicely into bytes.
     */
    public static byte[] hexNibbles2Bytes(byte[] data) {
    		return hexNibbles2Bytes(data, 0, data.length);
    }
    
    /**
     * Converts a bytearray with hexbytes values ('0' to 'F') to a true bytearray.
     * The array dimension is needed to be even, so the hexnibbles fit nicely into bytes.
     */
    public static byte[] hexNibbles2Bytes(byte[] data, int p, int l) {
    		// Characters are not checked; they are decoded the same way as in hex2Int.
    		if ((l & 1) != 0) throw new IllegalArgumentException("There must be an even amount of values in hex data");
    		byte[] buf = new byte[l >> 1];
    		for(int i = 0, t = p; i < buf.length; i++, t += 2) {
    			int a = data[t] - '0';
    			int b = data[t + 1] - '0';
    			if (a > 9) a -= 7;
    			if (a > 15) a -= 'a' - 'A';
    			if (b > 9) b -= 7;
    			if (b > 15) b -= 'a' - 'A';
    			buf[i] = (byte) ((a << 4) | b);
    		}
    		return buf;
    }

   /**
    * Converts the unsigned sequence of bytes to an int
    * Assumes MSB (most significant byte first) order
    * 
    * @param 4 bytes in byte[]
    */
    public static int bytes2int(byte[] b, int pos) {
    	return bytes2int(b, pos, 4);
    }
    
    public static int bytes2int(byte[] b, int pos, int l) {
    		// Moving pos back by 4 - l lets fixed offsets pos..pos+3 serve every length. The l
    		// bytes read are the original pos..pos+l-1, big-endian, for l in 1..4. Example: l = 2
    		// over {0x12, 0x34} gives 0x1234.
    		pos -= 4 - l;
    		return 
    				(l > 3 ? b[pos] & 0xff : 0) << 24 |
    				(l > 2 ? b[pos+1] & 0xff : 0) << 16 |
    				(l > 1 ? b[pos+2] & 0xff : 0) << 8 |
    				(b[pos+3] & 0xff);
    }
    
    public static long bytes2long(byte[] b, int pos, int l) {
    		// Same back-shift as bytes2int, for l in 1..8. The 0L branches make each ternary long,
    		// so shifts of 32 and more keep their bits.
    		pos -= 8 - l;
    		return 
    				(l > 7 ? b[pos] & 0xff : 0L) << 56 |
    				(l > 6 ? b[pos+1] & 0xff : 0L) << 48 |
    				(l > 5 ? b[pos+2] & 0xff : 0L) << 40 |
    				(l > 4 ? b[pos+3] & 0xff : 0L) << 32 |
    				(l > 3 ? b[pos+4] & 0xff : 0L) << 24 |
    				(l > 2 ? b[pos+5] & 0xff : 0L) << 16 |
    				(l > 1 ? b[pos+6] & 0xff : 0L) << 8 |
    				(b[pos+7] & 0xff);
    }

   /**
    * Converts the unsigned sequence of bytes to an int in LSB (least significant byte first) order
    */
    public static int bytes2intLSB(byte[] b, int pos, int l) {
    		int b1 = b[pos] & 0xff;
    		// b[pos] is always read, so l must be at least 1.
    		int b2 = l > 1 ? b[pos + 1] & 0xff : 0;
    		int b3 = l > 2 ? b[pos + 2] & 0xff : 0;
    		int b4 = l > 3 ? b[pos + 3] & 0xff : 0;
    		return (b4 << 24 | b3 << 16 | b2 << 8 | b1);
    }
    
    /**
     * Converts the unsigned sequence of bytes to a long
     */
     public static long bytes2long(byte[] b, int pos) {
     	long sum = 0;
     	for(int i = 0; i < 8; i++, pos++) {
     		sum = sum << 8 | (b[pos] & 0xff);
     	}
     	return sum;
     }
    
    /**
    * Converts the unsigned sequence of bytes to an long in LSB (least significant byte first) order
    */
    public static long bytes2longLSB(byte[] b, int pos) {
    		// Reads pos+7 down to pos, so the last byte ends up most significant.
    		pos += 7;
    		long sum = 0;
    		for(int i = 0; i < 8; i++, pos--) {
    			sum = sum << 8 | (b[pos] & 0xff);
    		}
    		return sum;
    }

   /**
    * Converts the unsigned sequence of bytes to an long in LSB (least significant byte first) order
    */
    public static long bytes2longLSB(byte[] b, int pos, int l) {
    		pos += l - 1;
    		long sum = 0;
    		for(int i = 0; i < l; i++, pos--) {
    			sum = sum << 8 | (b[pos] & 0xff);
    		}
    		return sum;
    }

    public static int swapBytes(int a) {
    		// Same byte reversal as lsb2MsbInt.
    		return ((a >> 24) & 0xFF) | (a << 24) | ((a >> 8) & 0xFF00) | ((a << 8) & 0x00FF0000);
    }

    public static long swapBytesL(long a) {
    		// Swaps the two halves and reverses each one. The mask stops the low half from
    		// sign-extending into the high half.
    		return ((long) swapBytes((int) (a >> 32)) & 0xFFFFFFFFL) | ((long) swapBytes((int) a) << 32);
    }

    /**
    * Converts the unsigned nibblessequence to an int
    * Assumes MSB (most significant decimal first) order
    * @param 4 nibbles in byt[]
    */
    public static int byteNibbles2int(byte[] b, int pos, int l) {
    		// l is 1..8 nibbles, most significant first, one nibble value per byte. Each byte must
    		// hold 0..15, or it overlaps the neighbouring nibble after the shift.
    		pos -= 8 - l;
    		return 
    				(l > 7 ? b[pos] & 0xff : 0) << 28 |
    				(l > 6 ? b[pos+1] & 0xff : 0) << 24 |
    				(l > 5 ? b[pos+2] & 0xff : 0) << 20 |
    				(l > 4 ? b[pos+3] & 0xff : 0) << 16 |
    				(l > 3 ? b[pos+4] & 0xff : 0) << 12 |
    				(l > 2 ? b[pos+5] & 0xff : 0) << 8 |
    				(l > 1 ? b[pos+6] & 0xff : 0) << 4 |
    				(b[pos+7] & 0xff);
    }

    /**
    * Converts the unsigned sequence of nibbles to an integer. Assumes (nor checks) if they are valid.
    * Nibbles is defined as: one hexdecimal value per byte
    * The last nibble is the least significant one.
    * The actual number of nibbles to parse is object to the length parameter (8 max.)
    * 
    * @param 4 nibbles in byte[]
    */
    public static int hexNibbles2intLSB(byte[] data, int pos, int l) {
    		// The first of the l characters is the most significant, the last the least. Example:
    		// the chars '1','F' with l = 2 give 0x1F = 31. Characters that are not hex digits map
    		// to 0 through NIBBLE2INT.
    		pos -= 8 - l;
    		return
    					(l > 7 ? NIBBLE2INT[data[pos  ]] : 0) << 28 |
    					(l > 6 ? NIBBLE2INT[data[pos+1]] : 0) << 24 |
    					(l > 5 ? NIBBLE2INT[data[pos+2]] : 0) << 20 |
    					(l > 4 ? NIBBLE2INT[data[pos+3]] : 0) << 16 |
    					(l > 3 ? NIBBLE2INT[data[pos+4]] : 0) << 12 |
    					(l > 2 ? NIBBLE2INT[data[pos+5]] : 0) << 8  |
    					(l > 1 ? NIBBLE2INT[data[pos+6]] : 0) << 4  |
    					(NIBBLE2INT[data[pos+7]]);
    }

    /**
    * Just like its unsigned equivalent but now en store the values
    * in the array
    */
    public static void int2Bytes(int value, byte[] b, int pos, int l) {
    		// Writes the low l bytes of value big-endian into pos..pos+l-1. Other bytes of b are
    		// left as they are.
    		pos -= 4 - l;
    		b[pos+3] = (byte) (value & 0xff);
    		if (l > 1) b[pos+2] = (byte) ((value >> 8) & 0xff);
    		if (l > 2) b[pos+1] = (byte) ((value >> 16) & 0xff);
    		if (l > 3) b[pos+0] = (byte) ((value >> 24) & 0xff);
    }
    
    public static void int2BytesLSB(int value, byte[] b, int pos, int l) {
    		b[pos] = (byte) (value & 0xff);
    		if (l > 1) b[pos+1] = (byte) ((value >> 8) & 0xff);
    		if (l > 2) b[pos+2] = (byte) ((value >> 16) & 0xff);
    		if (l > 3) b[pos+3] = (byte) ((value >> 24) & 0xff);
    }

    /**
    * Writes an integer to a field with a defined binary coded decimal bytelength of l nibbles wide.
    * Beware of the: integer might be too large and in that case it overflows. No check is being performed
    * The least significant digit goes into the low nibble of the last byte, the next into its high nibble, etc...
    */
    public static void int2Bcd(int value, byte[] b, int pos, int l) {
    		// l digits take (l + 1) / 2 bytes; pos now points at the last of them. Each write
    		// keeps the other nibble of the byte, so for odd l the high nibble of the first byte
    		// is untouched. Example: 1234 with l = 4 gives {0x12, 0x34}; 123 with l = 3 sets only
    		// the low nibble of the first byte to 1.
    		pos += (-1 + l) >> 1;
    		for(int i = 0; i < l; i++) {
    			if ((i & 1) == 0) b[pos] = (byte) ((b[pos] & 0xf0) | (value % 10));
    		    	else {
    		    	b[pos] = (byte) ((b[pos] & 0x0f) | ((value % 10) << 4));
    		    	pos--;
    		    }
    		    value /= 10;
    		}
    }

    /**
     * Converts a binary coded decimal byte to a regular integer value. Input can 
     * range from 0 to 99.
     */
    public static byte bcd2Byte(byte decimal) {
	    	return (byte) (((decimal & 0xf0) >> 4) * 10 + (decimal & 0x0f));
    }

    /**
     * Converts a binary coded decimal value of l digits to a regular integer
     */
    public static int bcd2Int(byte[] data, int p, int l) {
		// p is shifted so that data[p + 4] is the last byte of the field, which holds the units
		// digit in its low nibble. Example: l = 3 over {0x01, 0x23} gives 123, and the high nibble
		// of the first byte is ignored. l may be up to 10.
		p -= 5 - ((l + 1) >> 1);
		int sum = data[p + 4] & 0xf;
		if (l > 1) sum += ((data[p + 4] & 0xf0) >> 4) * 10;
		if (l > 2) sum += (data[p + 3] & 0xf) * 100;
		if (l > 3) sum += ((data[p + 3] & 0xf0) >> 4) * 1000;
		if (l > 4) sum += (data[p + 2] & 0xf) * 10000;
		if (l > 5) sum += ((data[p + 2] & 0xf0) >> 4) * 100000;
		if (l > 6) sum += (data[p + 1] & 0xf) * 1000000;
		if (l > 7) sum += ((data[p + 1] & 0xf0) >> 4) * 10000000;
		if (l > 8) sum += (data[p + 0] & 0xf) * 100000000;
		if (l > 9) sum += ((data[p + 0] & 0xf0) >> 4) * 1000000000;
		return sum;
    }
    
    /**
     * Converts a binary coded decimal value to a regular 64-bit long
     */
    public static long bcd2Long(byte[] data, int p, int l) {
    		// Same layout as bcd2Int with data[p + 7] as the last byte, for up to 16 digits. From
    		// 10^9 on, the long literals keep the products from overflowing int.
    		p -= 8 - ((l + 1) >> 1);
    		long sum = data[p + 7] & 0xf;
    		if (l > 1) sum += ((data[p + 7] & 0xf0) >> 4) * 10;
    		if (l > 2) sum += (data[p + 6] & 0xf) * 100;
    		if (l > 3) sum += ((data[p + 6] & 0xf0) >> 4) * 1000;
    		if (l > 4) sum += (data[p + 5] & 0xf) * 10000;
    		if (l > 5) sum += ((data[p + 5] & 0xf0) >> 4) * 100000;
    		if (l > 6) sum += (data[p + 4] & 0xf) * 1000000;
    		if (l > 7) sum += ((data[p + 4] & 0xf0) >> 4) * 10000000;
    		if (l > 8) sum += (data[p + 3] & 0xf) * 100000000;
    		if (l > 9) sum += ((data[p + 3] & 0xf0) >> 4) * 1000000000l;
    		if (l > 10) sum += (data[p + 2] & 0xf) * 10000000000l;
    		if (l > 11) sum += ((data[p + 2] & 0xf0) >> 4) * 100000000000l;
    		if (l > 12) sum += (data[p + 1] & 0xf) * 1000000000000l;
    		if (l > 13) sum += ((data[p + 1] & 0xf0) >> 4) * 10000000000000l;
    		if (l > 14) sum += (data[p + 0] & 0xf) * 100000000000000l;
    		if (l > 15) sum += ((data[p + 0] & 0xf0) >> 4) * 1000000000000000l;
    		return sum;
    }
    
    /**
     * Take a bcd string and return a long. Least significantbyte first.
     */
    public static long bcd2LongLSB(byte[] data, int p, int l) {
    		// The first byte carries the lowest two digits, units in the low nibble and tens in
    		// the high one. Each following byte is two digits more significant. Example: {0x21,
    		// 0x43} with l = 4 gives 4321.
    		long sum = data[p] & 0xf;
    		if (l > 1) sum += ((data[p] & 0xf0) >> 4) * 10;
    		if (l > 2) sum += (data[p + 1] & 0xf) * 100;
    		if (l > 3) sum += ((data[p + 1] & 0xf0) >> 4) * 1000;
    		if (l > 4) sum += (data[p + 2] & 0xf) * 10000;
    		if (l > 5) sum += ((data[p + 2] & 0xf0) >> 4) * 100000;
    		if (l > 6) sum += (data[p + 3] & 0xf) * 1000000;
    		if (l > 7) sum += ((data[p + 3] & 0xf0) >> 4) * 10000000;
    		if (l > 8) sum += (data[p + 4] & 0xf) * 100000000;
    		if (l > 9) sum += ((data[p + 4] & 0xf0) >> 4) * 1000000000l;
    		if (l > 10) sum += (data[p + 5] & 0xf) * 10000000000l;
    		if (l > 11) sum += ((data[p + 5] & 0xf0) >> 4) * 100000000000l;
    		if (l > 12) sum += (data[p + 6] & 0xf) * 1000000000000l;
    		if (l > 13) sum += ((data[p + 6] & 0xf0) >> 4) * 10000000000000l;
    		if (l > 14) sum += (data[p + 7] & 0xf) * 100000000000000l;
    		if (l > 15) sum += ((data[p + 7] & 0xf0) >> 4) * 1000000000000000l;
    		return sum;
    }
    
    /**
     * Converts the bytearray-number to float equivalence
     * Does nothing except: return Float.intBitsToFloat(bytes2int(bytes, pos));
     */
    public static double bytes2float(byte[] b, int pos) {
    		return Float.intBitsToFloat(bytes2int(b, pos));
    }
    
    public static float bytes2floatLSB(byte[] b, int pos) {
    		return Float.intBitsToFloat(bytes2intLSB(b, pos, 4));
    }
    
    public static double bytes2doubleLSB(byte[] data, int pos) {
    		return Double.longBitsToDouble(bytes2longLSB(data, pos));
    }
    
    /**
    * Trims the string for the occurence of specified CharTypes on either ends of it
    * @param value String -- to be trimmed
    * @param trim char[] -- array of CharExpression to be trimmed from the end(s)
    * @return String -- never null
    */
    public static String trim(String value, char[] trim) {
		char[] a = value.toCharArray();
		int start = 0; int end = a.length;
		// we start cutting at the front
		search_front:
			while (start < end) {
				for(int i = 0; i < trim.length; i++) {
					if (a[start] != trim[i]) continue;
					// skip over it
					start++; continue search_front;
				}
				// no match found -> continue to the end
				break search_front;
			}
		// only contained stuff we're trimming
		if (start == end) return new String();
		// this is if we want to trim rear as well
		end--;
		// The rear scan needs no bounds check: a[start] is known not to be in the trim set, so end
		// stops at start at the latest.
		search_rear:
			while (true) {
				for(int i = 0; i < trim.length; i++) {
					if (a[end] != trim[i]) continue;
					// skip over it
					end--; continue search_rear;
				}
				return new String(a, start, end - start + 1);
			}
    }
    
    /**
     * Finds a bytearray inside another bytearray
     * 
     * @return position >= start index, or -1 if not found
     */
    public static int indexOfSubArray(byte[] x, int stx, int lenx, byte[] y, int sty, int leny) {
		// lenx becomes the last start index at which y still fits. If leny is larger than the
		// range, the loop never runs and -1 is returned. Example: stx 0, lenx 10, leny 3 gives
		// last start 7.
		lenx = stx + lenx - leny;
		// leny must be at least 1, since the first byte of y is read before any check.
		byte a = y[sty];
		search:
		for(int i = stx; i <= lenx; i++) {
			if (a != x[i]) continue;
			// ok starting point found: see if they're the same
			for(int k = 1; k < leny; k++) {
				if (y[sty + k] != x[i + k]) continue search; 
			}
			return i;
		}
		return -1;
    }

    /**
     * Compare two bytedata areas as unsigned bytes.
     * 
     * @return -1 if the first differing byte of a is greater, 1 if it is smaller, 0 if equal
     */
    public static int compareBytes(byte[] a, int posa, byte[] b, int posb, int length) {
		int aval;
		int bval;
		for(int i = 0; i < length; i++) {
			// Masking compares bytes as unsigned, so 0x80 ranks above 0x7F.
			aval = a[posa + i] & 0xff;
			bval = b[posb + i] & 0xff;
			// see how they compare
			if (aval > bval) return -1;
			if (aval < bval) return 1;
		}
		return 0;
    }

    /**
     * Pad a string to a fixed length. See method below for more options.
     * See PADSTR_FRONT -> PADSTR_SIDES for explanation of alignment options.
     * 
     * @param padChar depending on alignment mode
     * @return never null
     */
    public static String padString(String str, char padChar, int length, int alignment) {
    		// The line-up mode needs a line-up char and position, which this overload cannot pass.
    		if (alignment == PADSTR_LINEUP_CHAR) throw new IllegalArgumentException("lineUp char not specified");
    		return padString(str, padChar, '\0', 0, length, alignment);
    }
    
    public static final int PADSTR_FRONT = 0;
    public static final int PADSTR_BACK = 1;
    public static final int PADSTR_SIDES = 2;
    public static final int PADSTR_LINEUP_CHAR = 3;

    /**
     * Front, back or balanced padding of a string towards a certain length.
     * If the original string is longer than the specified length an exception is thrown.
     * 
     * @param str is the string to be padded
     * @param padChar pad with this character
     * @param lineUpPos 0..length -- where to position the lineUpChar giving a desired length
     * @param length targetlength of result string
     * @param alignment (0/1/2/3) (front/back/sides/line up char), others pad the front
     * @return never null
     */
    public static String padString(String str, char padChar, char lineUpChar, int lineUpPos, int length, int alignment) {
    		char[] src = str.toCharArray();
    		if (src.length > length) throw new IllegalArgumentException("str.length() longer than final length");
    		// now we are going to pad
    		char[] target = new char[length];
    		// set the startvalues
    		Arrays.fill(target, padChar);
    		// where are we gonna put the source string in the array
    		int start;
    		// determine initial startposition
    		switch (alignment) {
    			case PADSTR_BACK :
    				start = 0;
    				break;
    			case PADSTR_SIDES :
    				// we don't give a dam about the 1-char-offset
    				start = (length - src.length) >> 1;
    				break;
    			case PADSTR_LINEUP_CHAR :
    				int s = str.indexOf(lineUpChar);
    				// Without the line-up char, the string is put at the front, as with
    				// PADSTR_BACK.
    				if (s < 0) {
    					start = 0;
    				}
    				else {
    					// calculate
    					start = lineUpPos - s;
    				}
    				break;
    			case PADSTR_FRONT :
    			default :
    				start = length - src.length;
    				break;
    		}
    		// check the ranges 
    		if (start + src.length > length) start = length - src.length;
    		if (start < 0) start = 0;
    		System.arraycopy(src, 0, target, start, src.length);
    		return new String(target);
    }
    
    /**
     * Rounds a double value to a fixed number of decimal places and renders it
     * with Java's own conversion.
     */
	public static String formatDouble(double value, int decimalpoints) {
		double d = Math.pow(10, decimalpoints);
		// Math.round yields a long, and dividing by d turns it back into a double. Double.toString
		// may still use exponent notation, or show fewer decimals than asked. Example: (1.5, 2)
		// gives "1.5".
		return Double.toString(Math.round(value * d) / d);
	}

	/**
	 * Writes a decimal value to a specific width, aligning the decimal dot for reading integrity
	 * @param value
	 * @param width is the outputlength of the string
	 * @param decimalpoints the amount of decimallpoints after the decimal point
	 */
	public static String formatDouble(double value, int decimalpoints, int width) {
		// Puts the dot so that decimalpoints chars follow it. Example: width 8 and 2 decimals give
		// dot index 5. 1.5 becomes "    1.5 ", because Double.toString drops trailing zeros and
		// the back is padded.
		return formatDouble(value, decimalpoints, width, width - decimalpoints - 1);
	}

	public static String formatDouble(double value, int decimalpoints, int width, int lineUpPos) {
		String val = formatDouble(value, decimalpoints);
		// pad if it's too short
		if (val.length() < width) {
			// A value as long as width or longer is returned unchanged, without padding or
			// truncation.
			val = padString(val, ' ', '.', lineUpPos, width, PADSTR_LINEUP_CHAR);
		}
		return val;
	}

    /**
    * Pads to 11 characters, enough for any int value.
    */
    public static String formatInt(int i) {
	// 11 is the length of "-2147483648", the longest int text.
	return formatInt(i, 11);
    }

    /**
     * Alternative formatting method. Specify the length of the value. The value now should NOT exceed the 10^digit.
     */
    public static String formatInt(int i, int digits) {
		String val = Integer.toString(i);
		if (val.length() < digits) val = padString(val, ' ', digits, PADSTR_FRONT);
		return val;
    }

    /**
     * Pads the value with leading zeros to the given length.
     */
    public static String formatInt0(int i, int length) {
		String str = Integer.toString(i);
		if (str.length() < length) str = padString(str, '0', length, PADSTR_FRONT);
		return str;
    }

    /**
     * System standard: pad longs to 20 characters. Specify the length otherwise. 20 = maxLength of a Long.
     */
    public static String formatLong(long l) {
		// 20 is the length of "-9223372036854775808", the longest long text.
		return formatLong(l, 20);
    }

    /**
     * Alternative to format arbitrary long integers to a standard length. This makes
     * it more readable.
     */
    public static String formatLong(long l, int length) {
		String val = Long.toString(l);
		if (val.length() < length) {
			val = padString(val, ' ', length, PADSTR_FRONT);
		}
		return val;
    }
    
    public static String arrayToString(Object arr) {
		int type;
		int length;
		if (arr instanceof double[]) {
			type = 4;
			length = ((double[]) arr).length;
		}
		else
		if (arr instanceof int[]) {
			type = 3;
			length = ((int[]) arr).length;
		}
		else
		if (arr instanceof byte[]) {
			type = 2;
			length = ((byte[]) arr).length;
		}
		else if (arr instanceof float[]) {
			type = 1;
			length = ((float[]) arr).length;
		}
		else {
			type = 0;
			// Any other type is cast to Object[]. Primitive arrays other than the four above fail
			// that cast.
			length = ((Object[]) arr).length;
		}
		
		StringBuffer sb = new StringBuffer(91);
		sb.append('[');
		boolean first = true;
		for(int i = 0; i < length; i++) {
			if (first) {
				first = false;
			}
			else
				sb.append(",");
			switch (type) {
				case 4 : sb.append(((double[]) arr)[i]); break;
				case 3 : sb.append(((int[]) arr)[i]); break;
				case 2 : sb.append(((byte[]) arr)[i]); break;
				case 1 : sb.append(((float[]) arr)[i]); break;
				case 0 : sb.append(((Object[]) arr)[i]); break;
			}
		}
		sb.append(']');
		return sb.toString();
    }

    public static int string2ip(String str) {
		String[] x = str.split("\\.");
		int ip = (Integer.parseInt(x[0]) << 24) | (Integer.parseInt(x[1]) << 16) | (Integer.parseInt(x[2]) << 8) | Integer.parseInt(x[3]);
		return ip;
    }

    /**
    * Number of trailing zero bits of the bitmask
    */
    public static int mask2int(int mask) {
		int i = 0;
		while((mask & (1 << i)) == 0 && (i < 32)) i++;
		return i;
    }
}
