/*
 * Checks the Cosem client and its HDLC layer in two ways. Two tests replay recorded meter frames
 * from memory and compare what was written byte for byte, including HDLC refusals of a bad FCS and
 * of a foreign server address. The others talk over the loopback to one MeterSimulator process,
 * started in TCP mode before the class and stopped after it. Each test opens its own socket, which
 * is closed after it, while the simulator's APN and destination list persist across tests because
 * they live in that process.
 */
package SDG.MDAS.DLMS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CosemTest {
	static final byte[] APN = {0, 0, 25, 4, 0, (byte)0xff};
	static final byte[] DESTINATION = {0, 0, 2, 1, 0, (byte)0xff};

	// what ProgramLongiGPRS's init(), login() and readApn() send
	static final String SNRM = "7EA00A003016F32393C5877E";
	static final String AARQ = "7EA047003016F323101FD8E6E6006036A1090607608574050801018A0207808B0760857405080201AC0A80083132333435363738BE10040E01000000065F1F0400007E1F04B0D0F57E";
	static final String GET_APN = "7EA01C003016F3233242DEE6E600C00181002D0000190400FF0200BC1C7E";
	// the meter's replies to them
	static final String UA = "7EA00A23003016F373E9967E";
	static final String AARE = "7EA03A23003016F3303C30E6E7006129A109060760857405080101A203020100A305A103020100BE10040E0800065F1F0400001C1D04000007B6AE7E";
	static final String APN_REPLY = "7EA01D23003016F352B3D4E6E700C40181000908696E7465726E657438527E";
	/**
	 * The same UA, but from server lower-address byte F5 instead of F3, with its own valid FCS.
	 */
	static final String UA_FROM_OTHER_SERVER = "7EA00A23003016F57339C27E";

	static Process meter;
	static int port;
	Socket socket;

	static InputStream in(String hex) {
		return new ByteArrayInputStream(HDLC.getHexStringAsBytes(hex));
	}

	@Test
	public void hdlcFramesAreTheProgramsOwn() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// All three replies sit in one stream in the order the client reads them: UA for the SNRM
		// sent by openCosem, AARE for the AARQ, then the APN reply for the GET.
		Cosem cosem = Cosem.openCosem(true, 394745, 17, "12345678", in(UA + AARE + APN_REPLY), out, "190800081513", 14);
		assertEquals("internet", new String((byte[])cosem.GET(45, APN)));
		assertArrayEquals(HDLC.getHexStringAsBytes(SNRM + AARQ + GET_APN), out.toByteArray());
	}

	@Test
	public void hdlcRefusesBadFcsAndOtherAddresses() throws Exception {
		// Changing E996 to E997 alters only the FCS, so the first case fails that check; only the
		// message prefix is compared, because the rest holds the frame in hex.
		String[][] cases = {{UA.replace("E996", "E997"), "HDLC FCS error"}, {UA_FROM_OTHER_SERVER, "HDLC reply with wrong address"}};
		for (String[] c : cases) {
			try {
				HDLC.open(in(c[0]), new ByteArrayOutputStream(), 394745, 17);
				fail(c[1]);
			}
			catch (IOException e) {
				assertEquals(c[1], e.getMessage().substring(0, c[1].length()));
			}
		}
		// open consumes the first UA; close then skips the foreign UA because the flag is set and
		// accepts the last one, whereas without the flag it would throw.
		HDLC hdlc = HDLC.open(in(UA + UA_FROM_OTHER_SERVER + UA), new ByteArrayOutputStream(), 394745, 17);
		hdlc.ignoreWrongAddressReplies = true;
		hdlc.close();
	}

	@BeforeClass
	public static void startMeter() throws Exception {
		// Port 0 lets the system pick a free port, which the simulator announces as the last word
		// of its first line on standard error.
		meter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MeterSimulator.java",
			"--tcp", "0", "1", "12345678", "old.apn", "198.51.100.7:2248").start();
		BufferedReader log = new BufferedReader(new InputStreamReader(meter.getErrorStream()));
		String line = log.readLine();
		port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
		// Draining the rest of standard error keeps the simulator from blocking on a full pipe,
		// and as a daemon the thread does not hold the test JVM open.
		Thread drain = new Thread(() -> log.lines().count());
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopMeter() {
		meter.destroy();
	}

	@After
	public void closeSocket() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}

	Cosem openTcp(String password) throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		// A 10 s read timeout turns a silent simulator into a failure rather than a hang.
		socket.setSoTimeout(10000);
		return Cosem.openCosem(false, 1, 16, password, inParts(), socket.getOutputStream(), "190800081513", 5);
	}

	// hands each reply over a few bytes a read, as TCP segments may
	InputStream inParts() throws IOException {
		return new FilterInputStream(socket.getInputStream()) {
			// Only the bulk read is capped at 4 bytes; single-byte reads pass through unchanged.
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 4));
			}
		};
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		try {
			openTcp("87654321");
			fail();
		}
		catch (IOException e) {
			// The simulator answers a wrong password with result 1 and diagnostic 13 in the AARE.
			assertEquals("Association refused, result 1 diagnostic 13", e.getMessage());
		}
	}

	@Test
	public void unknownObjectIsRefused() throws Exception {
		Cosem cosem = openTcp("12345678");
		// The simulator knows only the APN and destination objects, so any other object gets
		// data-access-result 4 for both GET and SET, and the messages show attribute 2 is used
		// when none is given.
		byte[] clock = {0, 0, 1, 0, 0, (byte)0xff};
		try {
			cosem.GET(8, clock);
			fail();
		}
		catch (IOException e) {
			assertEquals("GET 8 0000010000FF 2 failed, data-access-result 4", e.getMessage());
		}
		try {
			cosem.SET(8, clock, new byte[] {1});
			fail();
		}
		catch (IOException e) {
			assertEquals("SET 8 0000010000FF 2 failed, data-access-result 4", e.getMessage());
		}
	}

	@Test
	public void getAndSetOverTheTcpWrapper() throws Exception {
		Cosem cosem = openTcp("12345678");
		// long enough for the 81 n length form
		String apn = "apn.".repeat(40);
		cosem.SET(45, APN, apn.getBytes());
		assertEquals(apn, new String((byte[])cosem.GET(45, APN)));
		// Array tag 1 with two elements, each an octet string (tag 9) of length 3.
		byte[] list = {1, 2, 9, 3, 'a', ':', '1', 9, 3, 'b', ':', '2'};
		cosem.SET(29, DESTINATION, null, 6, list);
		Object[] destinations = (Object[])cosem.GET(29, DESTINATION, 6);
		assertEquals("a:1 b:2", new String((byte[])destinations[0]) + " " + new String((byte[])destinations[1]));
		// A raw GET request: class 0x001D = 29, the destination OBIS, attribute 6 and no selective
		// access, with invoke byte 0x81. The reply comes back without its wrapper header and
		// carries the same 0x81, which the simulator echoes.
		byte[] reply = TCPWrapper.requestStatic(new byte[] {(byte)0xC0, 1, (byte)0x81, 0, 29, 0, 0, 2, 1, 0, (byte)0xff, 6, 0},
			inParts(), socket.getOutputStream(), 1, 16);
		assertArrayEquals(new byte[] {(byte)0xC4, 1, (byte)0x81, 0, 1, 2, 9, 3, 'a', ':', '1', 9, 3, 'b', ':', '2'}, reply);
	}
}
