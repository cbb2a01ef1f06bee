/*
 * Frames DLMS requests as HDLC over a pair of byte streams. open sends SNRM (0x93) and waits for
 * UA. Each request wraps an APDU behind the LLC header in an I-frame and reads back one I-frame,
 * and close sends DISC (0x53). The send and receive sequence counters are shared between request
 * calls, so requests must go one at a time, each awaiting its reply. writeFrame and readFrame both
 * rely on crc16 for the header and frame check sequences, and readByte polls the input under the
 * timeout.
 */
package SDG.MDAS.DLMS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

import obrato.util.HexSpanner;

public class HDLC extends DataLink {
	InputStream is;
	OutputStream os;

	byte[] serverAddr;
	byte clientAddr;
	int sendSeq = 0;
	int recvSeq = 0;

	public static HDLC open(InputStream is, OutputStream os, int serverAddrs, int clientAddr) throws IOException {
		HDLC hdlc = new HDLC(is, os, serverAddrs, clientAddr);
		hdlc.command(0x93);
		return hdlc;
	}

	HDLC(InputStream is, OutputStream os, int serverAddrs, int clientAddr) {
		this.is = is;
		this.os = os;
		// For 394745, upper = 24 and lower = 1529, giving the bytes 00 30 16 F3; client 17 becomes
		// (17 << 1) | 1 = 0x23, as in the SNRM the tests expect.
		int upper = serverAddrs >> 14;
		int lower = serverAddrs & 0x3fff;
		// 7 bits a byte, shifted left by one; the low bit ends the address
		this.serverAddr = new byte[] {
			(byte)((upper >> 7) << 1), (byte)((upper & 0x7f) << 1),
			(byte)((lower >> 7) << 1), (byte)(((lower & 0x7f) << 1) | 1)};
		this.clientAddr = (byte)((clientAddr << 1) | 1);
	}

	public byte[] request(byte[] data) throws IOException {
		byte[] info = new byte[data.length + 3];
		// info[2] stays 0 from array creation, which completes the E6 E6 00 header.
		info[0] = (byte)0xE6;
		info[1] = (byte)0xE6;
		System.arraycopy(data, 0, info, 3, data.length);
		// Control holds N(R) in bits 5–7, the poll bit 0x10 and N(S) in bits 1–3, with the low bit
		// 0 for an I-frame, so the first request after open goes out as 0x10.
		writeFrame((recvSeq << 5) | 0x10 | (sendSeq << 1), info);
		sendSeq = (sendSeq + 1) & 7;
		byte[] reply = readFrame();
		if ((reply[0] & 1) != 0) {
			throw new IOException("HDLC I-frame expected, received control " + HexSpanner.byte2Hex(reply[0]));
		}
		// The next N(R) is the reply's N(S) plus one, modulo 8: reply control 0x30 gives (0x18 +
		// 1) & 7 = 1, so the next request goes out as 0x20 | 0x10 | 0x02 = 0x32.
		recvSeq = (((reply[0] & 0xff) >> 1) + 1) & 7;
		// control, then the LLC header E6 E7 00
		return Arrays.copyOfRange(reply, 4, reply.length);
	}

	// sends a frame without information field and waits for UA
	void command(int control) throws IOException {
		writeFrame(control, null);
		byte[] reply = readFrame();
		if (reply[0] != 0x73) {
			throw new IOException("HDLC UA expected, received control " + HexSpanner.byte2Hex(reply[0]));
		}
	}

	void writeFrame(int control, byte[] info) throws IOException {
		// The length counts the format bytes through the FCS but not the flags: 2 + 4 + 1 + 1 + 2
		// = 10 for SNRM, plus a 2-byte HCS and the information when there is one.
		int len = 2 + serverAddr.length + 1 + 1 + 2 + (info == null ? 0 : 2 + info.length);
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x7E);
		f.write(0xA0 | (len >> 8));
		f.write(len & 0xff);
		f.write(serverAddr, 0, serverAddr.length);
		f.write(clientAddr);
		f.write(control);
		if (info != null) {
			// The HCS goes in only when information follows, and it covers everything written
			// after the opening flag so far.
			writeCRC(f);
			f.write(info, 0, info.length);
		}
		writeCRC(f);
		f.write(0x7E);
		os.write(f.toByteArray());
		os.flush();
	}

	static void writeCRC(ByteArrayOutputStream f) {
		// Starting at index 1 leaves the opening flag out of both checks; the CRC is written low
		// byte first.
		int crc = crc16(f.toByteArray(), 1, f.size());
		f.write(crc & 0xff);
		f.write(crc >> 8);
	}

	// CRC-16/X.25 of HCS and FCS
	static int crc16(byte[] b, int start, int end) {
		int crc = 0xFFFF;
		for (int i = start; i < end; i++) {
			crc ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
			}
		}
		return ~crc & 0xFFFF;
	}

	// returns the control byte followed by the information field
	byte[] readFrame() throws IOException {
		while (true) {
			while (readByte() != 0x7E);
			int b;
			// Back-to-back flags are skipped, and the first other byte is the high format byte,
			// whose low 3 bits extend the length.
			do {
				b = readByte();
			} while (b == 0x7E);
			int len = ((b & 0x07) << 8) | readByte();
			byte[] frame = new byte[len];
			frame[0] = (byte)b;
			frame[1] = (byte)len;
			for (int i = 2; i < len; i++) {
				frame[i] = (byte)readByte();
			}
			// Reads the closing flag without checking it.
			readByte();
			int fcs = (frame[len - 2] & 0xff) | ((frame[len - 1] & 0xff) << 8);
			// The FCS covers the frame from the format byte through the last information byte.
			if (fcs != crc16(frame, 0, len - 2)) {
				throw new IOException("HDLC FCS error in reply " + HexSpanner.bytes2Hex(frame));
			}
			// Reply addresses come in reverse order: first the client address, which must be the
			// single byte sent as source, then the server address, which must equal the four bytes
			// this end sends.
			int c = 2;
			while ((frame[c] & 1) == 0) {
				c++;
			}
			boolean addressed = c == 2 && frame[2] == clientAddr;
			int s = ++c;
			while ((frame[c] & 1) == 0) {
				c++;
			}
			// ++c leaves c on the control byte.
			addressed = addressed && Arrays.equals(Arrays.copyOfRange(frame, s, ++c), serverAddr);
			// With ignoreWrongAddressReplies set, such a frame is dropped and the loop reads the
			// next one.
			if (!addressed) {
				if (ignoreWrongAddressReplies) {
					continue;
				}
				throw new IOException("HDLC reply with wrong address " + HexSpanner.bytes2Hex(frame, 2, c - 2));
			}
			// behind the HCS when an information field follows
			byte[] ret = Arrays.copyOfRange(frame, (len - 2 > c + 1) ? c + 2 : c, len - 2);
			// Copying from c + 2 puts the HCS's second byte in ret[0]; overwriting it with the
			// control byte gives control plus information, or the control byte alone for a frame
			// without information.
			ret[0] = frame[c];
			return ret;
		}
	}

	int readByte() throws IOException {
		// The deadline restarts for every byte, so a whole frame may take longer than timeout as
		// long as bytes keep arriving.
		long end = System.currentTimeMillis() + timeout;
		while (is.available() <= 0) {
			if (System.currentTimeMillis() > end) {
				throw new IOException("HDLC timeout: no reply within " + timeout + " ms");
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interruption into an IOException.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		return is.read() & 0xff;
	}

	public void keepalive() throws IOException {

	}

	public void close() throws IOException {
		// Sends DISC, which the meter must answer with UA.
		command(0x53);
	}

	int timeout = 60000;
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public static byte[] getHexStringAsBytes(String hex) {
		return HexSpanner.hex2Bytes(hex);
	}

	public static void printBytesAsHex(byte[] data, boolean spaced) {
		System.out.print(spaced ? HexSpanner.bytes2HexM(data) : HexSpanner.bytes2Hex(data));
	}
}
