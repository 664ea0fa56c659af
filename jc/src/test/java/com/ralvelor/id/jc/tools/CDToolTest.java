package com.ralvelor.id.jc.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvelor.id.stubs.simulator.CardSimulator;
import com.ralvelor.id.stubs.simulator.SimulatedCard;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CDTool's main in its own process (it ends with System.exit), against the in-process SCP01 simulator stand-in. */
class CDToolTest {
	static final String KEY = "404142434445464748494A4B4C4D4E4F";

	/** Runs CDTool with the test classpath and returns its output after checking the exit code. */
	static String cdtool(File dir, int exit, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), CDTool.class.getName()));
		cmd.addAll(List.of(args));
		File log = new File(dir, "cdtool.log");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "CDTool did not end");
		String out = Files.readString(log.toPath());
		assertEquals(exit, p.exitValue(), out);
		return out;
	}

	@Test
	void uploadInstallsCapFileWithDefaultKeys(@TempDir File dir) throws Exception {
		SimulatedCard card = new SimulatedCard(1);
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Thread t = new Thread(() -> {
				try {
					new CardSimulator(card).serve(server);
				} catch (IOException e) {
				}
			});
			t.setDaemon(true);
			t.start();
			String out = cdtool(dir, 0, "-T", "Remote:localhost:" + server.getLocalPort(), "-E", "255/1/DES-ECB/" + KEY, "-M",
					"255/2/DES-ECB/" + KEY, "-K", "255/3/DES-ECB/" + KEY, "-t", "-y", "-U", TestCapFiles.minimalCap(dir).getPath());
			// the applet is in the registry, selectable
			String select = Util.byteArrayToHexString(card.transmit(Util.hexStringToByteArray("00A4040006" + TestCapFiles.APPLET_AID)));
			assertTrue(select.endsWith("9000") && select.contains(TestCapFiles.APPLET_AID), out + select);
		}
	}

	@Test
	void badOptionGivesUsageError(@TempDir File dir) throws Exception {
		String out = cdtool(dir, 1, "--bogus");
		assertTrue(out.contains("CDTool: ") && out.contains("--bogus") && out.contains("usage: CDTool [-h|--help]"), out);
	}
}
