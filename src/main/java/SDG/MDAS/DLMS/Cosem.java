/*
 * Opens a DLMS/COSEM association over an HDLC or TCP-wrapper link, then reads and writes object
 * attributes through it. openCosem sends an AARQ carrying a low-level-security password, scans the
 * AARE for the association result and returns an instance that keeps the link. GET and SET build
 * requests from the shared attribute descriptor and send them over that same link. GET replies are
 * decoded recursively into byte arrays and Object arrays.
 */
package SDG.MDAS.DLMS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import obrato.util.HexSpanner;

public class Cosem {
	DataLink link;

	Cosem(DataLink link) {
		this.link = link;
	}

	public static Cosem openCosem(boolean hdlc, int serverAddrs, int clientAddr, String password,
		InputStream is, OutputStream os, String meter, int timeout) throws IOException
	{
		System.out.println("meter "+meter+" serverAddr "+serverAddrs+" clientAddr "+clientAddr);
		DataLink link = hdlc ? HDLC.open(is, os, serverAddrs, clientAddr) : TCPWrapper.open(is, os, serverAddrs, clientAddr);
		link.setTimeout(timeout * 1000);
		byte[] pw = password.getBytes();
		ByteArrayOutputStream aarq = new ByteArrayOutputStream();
		aarq.write(0x60);
		// 46 counts every fixed byte besides the password: 24 of context and mechanism names, 1 AC
		// tag, 3 for the password's length and 0x80 bytes, and 18 of InitiateRequest; an 8-byte
		// password gives 54.
		aarq.write(pw.length + 46);
		// application context LN, no ciphering; low level security
		aarq.writeBytes(HexSpanner.hex2Bytes("A109060760857405080101" + "8A020780" + "8B0760857405080201" + "AC"));
		aarq.write(pw.length + 2);
		aarq.write(0x80);
		aarq.write(pw.length);
		aarq.writeBytes(pw);
		// xDLMS InitiateRequest: DLMS version 6, conformance 007E1F, max PDU size 1200
		aarq.writeBytes(HexSpanner.hex2Bytes("BE10040E01000000065F1F0400007E1F04B0"));
		byte[] aare = link.request(aarq.toByteArray());
		int result = -1;
		int diagnostic = -1;
		// Walks the AARE's tag-length-value elements after its own tag and length, each step
		// skipping tag, length byte and content.
		for (int i = 2; i + 1 < aare.length; i += 2 + aare[i + 1]) {
			if (aare[i] == (byte)0xA2) {
				// In A2 03 02 01 xx the result is the fifth byte; the diagnostic likewise sits at
				// offset 6 of its A3 element.
				result = aare[i + 4];
			}
			else if (aare[i] == (byte)0xA3) {
				diagnostic = aare[i + 6];
			}
		}
		// Result stays -1 when no A2 element was found, so that case is refused too.
		if (result != 0) {
			throw new IOException("Association refused, result "+result+" diagnostic "+diagnostic);
		}
		return new Cosem(link);
	}

	public Object GET(int classId, byte[] obis) throws IOException {
		return GET(classId, obis, 2);
	}

	public Object GET(int classId, byte[] obis, int attribute) throws IOException {
		ByteArrayOutputStream req = descriptor(0xC0, classId, obis, attribute);
		// Zero means no access selection.
		req.write(0x00);
		byte[] reply = link.request(req.toByteArray());
		// Byte 3 is 0 for data; otherwise the error code is at byte 4.
		if (reply[3] != 0) {
			throw new IOException("GET "+classId+" "+HexSpanner.bytes2Hex(obis)+" "+attribute+" failed, data-access-result "+(reply[4] & 0xff));
		}
		return decode(ByteBuffer.wrap(reply, 4, reply.length - 4));
	}

	public void SET(int classId, byte[] obis, byte[] value) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(0x09);
		// Octet-string length: 50 bytes gives 32, 200 gives 81 C8, 300 gives 82 01 2C.
		if (value.length >= 0x100) {
			data.write(0x82);
			data.write(value.length >> 8);
		}
		else if (value.length >= 0x80) {
			data.write(0x81);
		}
		data.write(value.length & 0xff);
		data.writeBytes(value);
		SET(classId, obis, null, 2, data.toByteArray());
	}

	public void SET(int classId, byte[] obis, byte[] accessSelection, int attribute, byte[] data) throws IOException {
		ByteArrayOutputStream req = descriptor(0xC1, classId, obis, attribute);
		if (accessSelection == null) {
			req.write(0x00);
		}
		else {
			req.write(0x01);
			req.writeBytes(accessSelection);
		}
		req.writeBytes(data);
		byte[] reply = link.request(req.toByteArray());
		if (reply[3] != 0) {
			throw new IOException("SET "+classId+" "+HexSpanner.bytes2Hex(obis)+" "+attribute+" failed, data-access-result "+(reply[3] & 0xff));
		}
	}

	// request type, invoke id and priority, then the COSEM attribute descriptor
	static ByteArrayOutputStream descriptor(int type, int classId, byte[] obis, int attribute) {
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		req.write(type);
		req.write(0x01);
		req.write(0x81);
		req.write(classId >> 8);
		req.write(classId & 0xff);
		req.writeBytes(obis);
		req.write(attribute);
		return req;
	}

	static Object decode(ByteBuffer b) throws IOException {
		int type = b.get();
		int len = b.get() & 0xff;
		// 0x81 and 0x82 prefix a one- or two-byte length; for arrays and structures the length is
		// an element count.
		if (len == 0x81) {
			len = b.get() & 0xff;
		}
		else if (len == 0x82) {
			len = b.getShort() & 0xffff;
		}
		switch (type) {
			case 0x09:
			case 0x0A: {
				byte[] s = new byte[len];
				b.get(s);
				return s;
			}
			case 0x01:
			case 0x02: {
				Object[] a = new Object[len];
				for (int i = 0; i < len; i++) {
					a[i] = decode(b);
				}
				return a;
			}
		}
		throw new IOException("Unexpected data type "+type);
	}
}
