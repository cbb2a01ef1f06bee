/*
 * Runs SDG.ProgramLongiGPRS as a separate JVM on the test's class path and checks its exit code
 * and combined output. The serial test puts the MeterSimulator in serial mode behind a
 * pseudo-terminal made by socat and programs it twice. Because the simulator keeps its state, the
 * first run changes the old APN and destination, and the second finds them already correct. A
 * short command line must end with exit code 1 and the usage line.
 */
package SDG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ProgramLongiGPRSTest {
	static final String JAVA = System.getProperty("java.home") + "/bin/java";

	static String run(int exitCode, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), "SDG.ProgramLongiGPRS"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe, and
		// passing the output as the assertion message shows it on failure.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, exitCode, p.waitFor());
		return out;
	}

	@Test
	public void programsTheMeterBehindASerialPort() throws Exception {
		Path port = Files.createTempDirectory("plongi").resolve("ttyMETER");
		Process socat = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0",
			"EXEC:" + JAVA + " stubs/MeterSimulator.java 394745 12345678 old.apn 198.51.100.7\\:2248")
			.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
		try {
			// The link appears only once socat has made the pty, so the program must not start
			// before then.
			while (!Files.exists(port)) {
				Thread.sleep(20);
			}
			String first = run(0, port.toString(), "190800081513", "internet", "203.0.113.50");
			assertTrue(first, first.contains("the apn is: old.apn") && !first.contains("correct APN")
				&& first.contains("IP:PORT: 198.51.100.7:2248") && !first.contains("correct IP")
				&& first.contains("Done Programming") && !first.contains("except"));
			String second = run(0, port.toString(), "190800081513", "internet", "203.0.113.50");
			assertTrue(second, second.contains("correct APN") && second.contains("correct IP")
				&& second.contains("Done Programming"));
		}
		finally {
			socat.destroy();
		}
	}

	@Test
	public void usageOnShortCommandLine() throws Exception {
		String out = run(1, "COM1", "190800081513", "internet");
		assertTrue(out, out.contains("PLONGI.bat [comport] [meter] [apn] [IP]"));
	}
}
