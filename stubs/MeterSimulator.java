/*
 * Stand-in for the GPRS electricity meter that ProgramLongiGPRS programs (a device these
 * machines lack). It is not the meter's firmware: it does just enough of the meter's work
 * for the program to run against it.
 *
 * java stubs/MeterSimulator.java [--tcp PORT] SERVER_ADDRESS PASSWORD APN IP:PORT
 *
 * Serial mode talks on standard input/output (put it behind a pty with socat): IEC 62056-21
 * sign-on, ACK 2 5 2 switches to HDLC, DISC switches back. TCP mode serves the DLMS/TCP
 * wrapper on 127.0.0.1:PORT. Both answer AARQ (low level security), and GET and SET of the
 * APN (class 45, 0.0.25.4.0.255, attribute 2) and of the auto-connect destination list
 * (class 29, 0.0.2.1.0.255, attribute 6). The state lives as long as the process.
 * It logs to standard error.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeterSimulator {
	static final byte[] APN_OBIS = {0, 0, 25, 4, 0, (byte)0xff};
	static final byte[] DESTINATION_OBIS = {0, 0, 2, 1, 0, (byte)0xff};

	static int server;
	static byte[] password;
	static byte[] apn;
	static List<byte[]> destinations = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int a = args[0].equals("--tcp") ? 2 : 0;
		server = Integer.parseInt(args[a]);
		password = args[a + 1].getBytes();
		apn = args[a + 2].getBytes();
		destinations.add(args[a + 3].getBytes());
		if (a == 0) {
			serial(System.in, System.out);
			return;
		}
		try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[1]), 5, InetAddress.getLoopbackAddress())) {
			log("serving the DLMS/TCP wrapper on port " + ss.getLocalPort());
			while (true) {
				try (Socket s = ss.accept()) {
					tcp(new DataInputStream(s.getInputStream()), s.getOutputStream());
				}
				catch (IOException e) {
					log("connection ended: " + e);
				}
			}
		}
	}

	static void log(String s) {
		System.err.println("meter: " + s);
	}

	// ---- IEC 62056-21 sign-on, then HDLC until DISC

	static void serial(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			line.write(b);
			if (b != '\n') {
				continue;
			}
			String s = line.toString("ISO-8859-1");
			line.reset();
			log("IEC line " + s.trim());
			if (s.startsWith("/?") && s.endsWith("!\r\n")) {
				out.write("/SIM5GPRS-STANDIN\r\n".getBytes());
				out.flush();
			}
			else if (s.equals("\u0006252\r\n")) {
				log("switched to HDLC");
				hdlc(in, out);
			}
		}
	}

	static void hdlc(InputStream in, OutputStream out) throws IOException {
		int recvSeq = 0;
		int sendSeq = 0;
		while (true) {
			byte[] f = readFrame(in);
			if (f == null) {
				continue;
			}
			// destination (server: upper, then lower address, 7 bits a byte), then source (client)
			int i = 2;
			while ((f[i] & 1) == 0) {
				i++;
			}
			int n = i - 1;
			int upper = 0;
			int lower = 0;
			for (int k = 0; k < n; k++) {
				int v = (f[2 + k] & 0xff) >> 1;
				if (n > 1 && k >= n / 2) {
					lower = (lower << 7) | v;
				}
				else {
					upper = (upper << 7) | v;
				}
			}
			int dest = (upper << 14) | lower;
			byte client = f[i + 1];
			int control = f[i + 2] & 0xff;
			if (dest != server) {
				log("frame for server address " + dest + " ignored");
				continue;
			}
			byte[] reply = null;
			int replyControl = 0x73;
			if (control == 0x93) {
				recvSeq = 0;
				sendSeq = 0;
			}
			else if ((control & 1) == 0) {
				recvSeq = ((control >> 1) + 1) & 7;
				// behind the HCS and the LLC header E6 E6 00
				byte[] apdu = Arrays.copyOfRange(f, i + 8, f.length - 2);
				byte[] resp = apdu(apdu);
				reply = new byte[resp.length + 3];
				reply[0] = (byte)0xE6;
				reply[1] = (byte)0xE7;
				System.arraycopy(resp, 0, reply, 3, resp.length);
				replyControl = (recvSeq << 5) | 0x10 | (sendSeq << 1);
				sendSeq = (sendSeq + 1) & 7;
			}
			else if (control != 0x53) {
				log("control " + Integer.toHexString(control) + " ignored");
				continue;
			}
			writeFrame(out, Arrays.copyOfRange(f, 2, i + 1), client, replyControl, reply);
			if (control == 0x53) {
				log("disconnected, back to IEC 62056-21");
				return;
			}
		}
	}

	// a frame between flags, or null when its FCS is wrong
	static byte[] readFrame(InputStream in) throws IOException {
		int b;
		while ((b = read(in)) != 0x7E);
		while ((b = read(in)) == 0x7E);
		int len = ((b & 0x07) << 8) | read(in);
		byte[] f = new byte[len];
		f[0] = (byte)b;
		f[1] = (byte)len;
		for (int i = 2; i < len; i++) {
			f[i] = (byte)read(in);
		}
		read(in);
		int fcs = (f[len - 2] & 0xff) | ((f[len - 1] & 0xff) << 8);
		if (fcs != crc(f, len - 2)) {
			log("frame with a wrong FCS dropped");
			return null;
		}
		return f;
	}

	static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b == -1) {
			log("input closed");
			System.exit(0);
		}
		return b;
	}

	static void writeFrame(OutputStream out, byte[] server, byte client, int control, byte[] info) throws IOException {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		int len = 2 + 1 + server.length + 1 + 2 + (info == null ? 0 : info.length + 2);
		f.write(0xA0 | (len >> 8));
		f.write(len);
		f.write(client);
		f.writeBytes(server);
		f.write(control);
		if (info != null) {
			addCrc(f);
			f.writeBytes(info);
		}
		addCrc(f);
		out.write(0x7E);
		out.write(f.toByteArray());
		out.write(0x7E);
		out.flush();
	}

	static void addCrc(ByteArrayOutputStream f) {
		int c = crc(f.toByteArray(), f.size());
		f.write(c);
		f.write(c >> 8);
	}

	// CRC-16/X.25
	static int crc(byte[] b, int n) {
		int c = 0xFFFF;
		for (int i = 0; i < n; i++) {
			c ^= b[i] & 0xff;
			for (int k = 0; k < 8; k++) {
				c = (c >> 1) ^ ((c & 1) * 0x8408);
			}
		}
		return ~c & 0xFFFF;
	}

	// ---- IEC 62056-47 wrapper: version, source wPort, destination wPort, length

	static void tcp(DataInputStream in, OutputStream out) throws IOException {
		while (true) {
			int version = in.readUnsignedShort();
			int source = in.readUnsignedShort();
			int dest = in.readUnsignedShort();
			byte[] apdu = new byte[in.readUnsignedShort()];
			in.readFully(apdu);
			if (version != 1 || dest != server) {
				log("wrapper for wPort " + dest + " ignored");
				continue;
			}
			byte[] resp = apdu(apdu);
			ByteArrayOutputStream w = new ByteArrayOutputStream();
			for (int v : new int[] {1, server, source, resp.length}) {
				w.write(v >> 8);
				w.write(v);
			}
			w.writeBytes(resp);
			out.write(w.toByteArray());
			out.flush();
		}
	}

	// ---- APDUs

	static byte[] apdu(byte[] a) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		int tag = a[0] & 0xff;
		if (tag == 0x60) {
			byte[] given = null;
			for (int i = 2; i + 1 < a.length; i += 2 + a[i + 1]) {
				if ((a[i] & 0xff) == 0xAC) {
					given = Arrays.copyOfRange(a, i + 4, i + 4 + a[i + 3]);
				}
			}
			boolean ok = Arrays.equals(given, password);
			log("AARQ " + (ok ? "accepted" : "refused: wrong password"));
			// AARE: application context, result (byte 17), diagnostic (byte 24), InitiateResponse
			byte[] aare = hex("6129A109060760857405080101A203020100A305A103020100BE10040E0800065F1F0400001C1D04000007");
			if (!ok) {
				aare[17] = 1;
				aare[24] = 13;
			}
			return aare;
		}
		int classId = ((a[3] & 0xff) << 8) | (a[4] & 0xff);
		byte[] obis = Arrays.copyOfRange(a, 5, 11);
		int attribute = a[11];
		boolean isApn = classId == 45 && Arrays.equals(obis, APN_OBIS) && attribute == 2;
		boolean isDestination = classId == 29 && Arrays.equals(obis, DESTINATION_OBIS) && attribute == 6;
		log((tag == 0xC0 ? "GET " : "SET ") + classId + " " + Arrays.toString(obis) + " " + attribute);
		r.write(tag == 0xC0 ? 0xC4 : 0xC5);
		r.write(0x01);
		r.write(a[2]);
		if (!isApn && !isDestination) {
			if (tag == 0xC0) {
				r.write(0x01);
			}
			// object-undefined
			r.write(0x04);
			return r.toByteArray();
		}
		if (tag == 0xC0) {
			r.write(0x00);
			if (isApn) {
				octetString(r, apn);
			}
			else {
				r.write(0x01);
				r.write(destinations.size());
				for (byte[] d : destinations) {
					octetString(r, d);
				}
			}
			return r.toByteArray();
		}
		int[] p = {13};
		if (isApn) {
			apn = readOctetString(a, p);
			log("APN set to " + new String(apn));
		}
		else {
			int n = a[p[0] + 1];
			p[0] += 2;
			destinations.clear();
			for (int i = 0; i < n; i++) {
				destinations.add(readOctetString(a, p));
			}
			log("destination set to " + new String(destinations.get(0)));
		}
		r.write(0x00);
		return r.toByteArray();
	}

	static void octetString(ByteArrayOutputStream r, byte[] v) {
		r.write(0x09);
		if (v.length >= 0x80) {
			r.write(0x81);
		}
		r.write(v.length);
		r.writeBytes(v);
	}

	static byte[] readOctetString(byte[] a, int[] p) {
		int len = a[p[0] + 1] & 0xff;
		p[0] += 2;
		if (len == 0x81) {
			len = a[p[0]++] & 0xff;
		}
		byte[] v = Arrays.copyOfRange(a, p[0], p[0] + len);
		p[0] += len;
		return v;
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
