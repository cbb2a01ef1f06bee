package SDG;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import SDG.MDAS.data.IECData;

public class IEC61107Test {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ByteArrayInputStream in;

	IEC61107 iec(String input) {
		in = new ByteArrayInputStream(bytes(input));
		return new IEC61107(out, in, 200, 2000, 2, IEC61107.DEBUG_LEV_OFF);
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	String sent() {
		String s = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		out.reset();
		return s;
	}

	public interface Job {
		void run() throws Exception;
	}

	public static String printed(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		}
		finally {
			System.setOut(old);
		}
		return buf.toString().replace(System.lineSeparator(), "\n");
	}

	static void assertFails(String message, Job job) throws Exception {
		try {
			job.run();
			fail(message);
		}
		catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void mainPrintsThePasswordFrame() throws Exception {
		assertEquals("tx:<01>P2<02>(53EDE496F1DB5EA8)<03>c\n", printed(() -> IEC61107.main(new String[0])));
	}

	@Test
	public void writeCommandUnderEachBccMethod() throws Exception {
		IEC61107 iec = iec("");
		int[][] methods = {{IEC61107.BCC_XOR_8N1, 0xEB}, {IEC61107.BCC_ADD_7E1, 0x7F}, {IEC61107.BCC_XOR_7E1, 0x6B}};
		for (int[] m : methods) {
			iec.setBCCMethod(m[0]);
			iec.writeCommand(IEC61107.IEC_READ, null, bytes("1.8.0\u00b1"));
			assertEquals("\u0001R1\u0002(1.8.0\u00b1)\u0003" + (char)m[1], sent());
		}
		iec.setBCCMethod(IEC61107.BCC_XOR_8N1);
		iec.setStartBCC(0xEB);
		iec.setExtraCRLF(true);
		iec.writeCommand(IEC61107.IEC_READ, null, bytes("1.8.0\u00b1"));
		assertEquals("\u0001R1\u0002(1.8.0\u00b1)\u0003\u0000\r\n", sent());
		iec.setStartBCC(0);
		iec.setBCCStartPos(0);
		iec.writeCommand(IEC61107.IEC_SIGN_OFF, null, null, true);
		iec.writeCommand(IEC61107.IEC_SIGN_OFF, null, null, false, true);
		assertEquals("\u0001B0\u0004w\r\n\u0001B0\u0002()\u0003s\r\n", sent());
	}

	@Test
	public void otherFramesOut() throws Exception {
		IEC61107 iec = iec("");
		iec.writeCommand2(IEC61107.IEC_READ, bytes("1.8.0"), bytes("abc"), false);
		iec.writeCommand2(IEC61107.IEC_READ, null, bytes("abc"), false);
		iec.writeLine(bytes("/?!"));
		iec.writeACK();
		iec.writeNAK();
		assertEquals("\u0001R1\u00021.8.0(abc)\u0003:\u0001R1(abc)\u0003\u0001/?!\r\n\u0006\u0015", sent());
		assertEquals("\u0001R1\u00021.8.0()\u0003Z", new String(IEC61107.wrapIECCommand("R1", "1.8.0()"), StandardCharsets.ISO_8859_1));
		assertFails("Invalid Command", () -> IEC61107.wrapIECCommand("R", "1.8.0()"));
	}

	@Test
	public void writeWithRetriesUntilAnAnswer() throws Exception {
		IEC61107 iec = iec("");
		iec.setStage("sign on");
		assertFails("Timeout while waiting for input after writeLine [Stage:sign on]", () -> iec.writeLineAR(bytes("/?!")));
		assertEquals("/?!\r\n/?!\r\n", sent());
		iec("/").writeCommandAR(IEC61107.PASSWORD1, null, bytes("x"));
		assertEquals("\u0001P1\u0002(x)\u0003\u0019", sent());
	}

	@Test
	public void readLineBCCChecksTheBCC() throws Exception {
		assertArrayEquals(bytes("\u00021.8.0(42)\u0003"), iec("\u00021.8.0(42)\u0003=").readLineETX_BCC());
		IEC61107 bad = iec("\u00021.8.0(42)\u0003>");
		bad.setStage("read energy");
		assertFails("BCC check failed. Is/Should be:3E/3D decimal:62/61 [Stage:read energy]", bad::readLineETX_BCC);
		// a BCC that is CR passes when LF follows
		IEC61107 fix = iec("\u0002A\u0003\r\n");
		fix.doFixCRLF(true);
		assertArrayEquals(bytes("\u0002A\u0003"), fix.readLineBCC(IEC61107.BA_ETX));
		IEC61107 noLF = iec("\u0002A\u0003\rX");
		noLF.doFixCRLF(true);
		assertFails("BCC was CR/LF, so LF/CR was expected next (respectively), but the byte read was: X", noLF::readLineETX_BCC);
		assertFails("BCC check failed. Is/Should be:0D/42 decimal:13/66", iec("\u0002A\u0003\r\n")::readLineETX_BCC);
		IEC61107 extra = iec("\u0002A\u0003B\r\n\u0002A\u0003BXY");
		extra.setExtraCRLF(true);
		extra.readLineETX_BCC();
		assertFails("Expected CR,LF but received:88,89", extra::readLineETX_BCC);
	}

	@Test
	public void readLineRules() throws Exception {
		String longLine = "a".repeat(300) + "\n";
		assertEquals(longLine, new String(iec(longLine).readLine((byte)'\n')));
		IEC61107 nak = iec("ab\u0015c\n");
		nak.setFailOnNAK(true);
		assertFails("NAK received while reading line", () -> nak.readLine((byte)'\n'));
		IEC61107 iec = iec("/SIM5");
		iec.setStage("identification");
		try {
			iec.readLine((byte)'\n');
			fail();
		}
		catch (TimeoutException e) {
			assertEquals("Timeout while waiting for ETX [Stage:identification]", e.getMessage());
		}
		assertArrayEquals(bytes("/SIM5"), iec.getLastLineBuf());
	}

	@Test
	public void readACK() throws Exception {
		iec("\u0006").readACK(false);
		assertFails("Expected ACK, but received NAK", () -> iec("\u0015").readACK(false));
		assertFails("Expected ACK, but received error message: (ERR)\u0003", () -> iec("\u0002(ERR)\u0003").readACK(false));
		assertFails("Expected ACK, but received: 88", () -> iec("X").readACK(false));
		assertFails("Wait for ACK timed out.", () -> iec("").readACK(false));
	}

	@Test
	public void flushAndWait() throws Exception {
		IEC61107 iec = iec("junk");
		iec.waitForComm("no input", 2);
		iec.flushInput(false);
		assertEquals(0, in.available());
		assertFails("no input", () -> iec.waitForCommQuick("no input"));
	}

	@Test
	public void toCommand2SplitsLinesFunctionsAndParameters() throws Exception {
		IECData data = IEC61107.toCommand2(bytes("\u0001R1\u00021.8.0(123*kWh)\r\n2.8.0(4)(5)\u0003"));
		assertEquals("Head:R1\r\nFunc:1.8.0;Param 0:123*kWh\r\nFunc:2.8.0;Param 0:4;Param 1:5\r\nend byte:<03>\r\n", data.toString());
		IECData plain = IEC61107.toCommand2(bytes("\u0002(abc)\u0004"));
		assertEquals("Head:null\r\nFunc:null;Param 0:abc\r\nend byte:<04>\r\n", plain.toString());
		assertFails("ETX or EOT expected at end of data", () -> IEC61107.toCommand2(bytes("\u0002(abc)")));
	}

	@Test
	public void checkDataLimitsTheLineShapes() throws Exception {
		IECData data = IEC61107.toCommand2(bytes("\u0002A(1)\r\nB(2)\r\nCC(33)\r\n()\u0003"));
		IEC61107.checkData(data, 2);
		assertFails("More different-length lines than permitted", () -> IEC61107.checkData(data, 1));
		IECData split = IEC61107.toCommand2(bytes("\u0002A(12)(3)\r\nB(1)(23)\u0003"));
		assertFails("Param length not equal to first line", () -> IEC61107.checkData(split, 2));
	}

	@Test
	public void toCommandSplitsAFrame() throws Exception {
		byte[][] cmd = iec("").toCommand(bytes("\u0001R1\u00021.8.0(abc)\u0003"));
		assertEquals("R1 1.8.0 abc", new String(cmd[0]) + " " + new String(cmd[1]) + " " + new String(cmd[2]));
		byte[][] single = iec("").toCommand(bytes("\u0001B\u0002(x)\u0003"));
		assertEquals("B x", new String(single[0]) + " " + new String(single[2]));
		assertNull(single[1]);
		IEC61107 iec = iec("");
		iec.setStage("decode");
		assertFails("Unable to decrypt line [Stage:decode]", () -> iec.toCommand(bytes("R1")));
	}

	@Test
	public void sessionReport() throws Exception {
		IEC61107 iec = new IEC61107(out, new ByteArrayInputStream(bytes("x")), 200, 2000, 2, IEC61107.DEBUG_LEV_INFO);
		iec.waitForCommQuick("wait");
		iec.setStage("report");
		String stats = printed(iec::printStats);
		assertTrue(stats, stats.contains("total wait count  :     1\n") && stats.contains("success wait count:     1\n")
			&& stats.contains("failed wait count :     0\n") && stats.contains("% failed count    :  0.0 %\n"));
		String setup = printed(iec::printSetup);
		assertTrue(setup, setup.startsWith("timeout:200\n") && setup.contains("tries:2\n") && setup.contains("currentStage:report\n"));
	}
}
