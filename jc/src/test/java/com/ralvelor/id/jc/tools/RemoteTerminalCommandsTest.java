package com.ralvelor.id.jc.tools;

import static com.ralvelor.id.jc.tools.ShellRun.run;
import static org.junit.jupiter.api.Assertions.*;

import com.ralvelor.id.jc.terminal.RemoteJCTerminal;
import com.ralvelor.id.stubs.simulator.CardSimulator;
import com.ralvelor.id.stubs.simulator.SimulatedCard;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The Remote terminal, its filters, SimulatorPlugin and the built-in remote commands against the simulator stand-in. */
class RemoteTerminalCommandsTest {
	static int port, v1Port;
	static byte[] received;

	@BeforeAll
	static void startSimulators() throws IOException {
		port = serve(false);
		v1Port = serve(true);
	}

	static int serve(boolean v1) throws IOException {
		return serve(new SimulatedCard(2) {
			@Override
			public byte[] transmit(byte[] apdu) {
				received = apdu;
				return super.transmit(apdu);
			}
		}, v1);
	}

	static int serve(SimulatedCard card, boolean v1) throws IOException {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				new CardSimulator(card, v1).serve(server);
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** Runs the line and checks that its output contains the text. */
	static String expect(String line, String text) {
		String o = run(line);
		assertTrue(o.contains(text), line + " gave: " + o);
		return o;
	}

	@AfterEach
	void close() {
		if (JCShell.openTerminal != null)
			run("/close");
	}

	@Test
	void remoteOpensAndExchangesApdus() {
		// the stand-in's features are version 3.0, so the listed APDU ETSI gate is the default node
		assertEquals("Warning: Default APDU ETSI GATE is selected\n", run("/term Remote|localhost:" + port));
		assertEquals(0x21, ((RemoteJCTerminal) JCShell.openTerminal).getNodeAddress());
		expect("/atr", "ATR: 3B8880010073C8400000900062");
		String select = run("/send 00A4040008A000000003000000");
		assertTrue(select.contains(" <= 6F 10 84 08 A0 00 00 00 03 00 00 00") && select.contains("01 FF 90 00"), select);
		expect("/send 00010000", " <= 6D 00");
		run("/close");
		assertNull(JCShell.openTerminal);
	}

	@Test
	void traceAndTimeFiltersWrapRemote() {
		run("/term Trace|Remote:localhost:" + port);
		run("/atr");
		String sent = run("/send 00CA9F7F00");
		assertTrue(sent.contains(" => 00 CA 9F 7F 00") && sent.contains(" <= 9F 7F 2A 00"), sent);
		run("/close");
		run("/term Time|Remote:127.0.0.1:" + port);
		run("/atr");
		expect("/send 00A4040000", "01 FF 90 00");
	}

	@Test
	void simulatorPluginDumpsAndLoadsMemory() {
		run("/term Remote|" + port);
		assertTrue(run("/applet JCOPSimu").isEmpty());
		expect("simu-change-protocol -m 8 -t 1", "Return code 0: SUCCESS\nProtocol media 0x8, type 0x1");
		assertEquals("", run("simu-dump-memory"));
		Matcher m = Pattern.compile("Dump memory file from simulator: (\\S+)").matcher(run("simu-get-dump-path"));
		assertTrue(m.find());
		assertTrue(new File(m.group(1)).isFile());
		assertEquals("", run("simu-load-memory-dump -f " + m.group(1)));
		new File(m.group(1)).delete();
		assertEquals("", run("simu-reset"));
		expect("simu-load-memory-dump -f nothing.jmem", "doesn't exist");
	}

	@Test
	void hciCommands() {
		run("/term Remote|localhost:" + port);
		assertTrue(run("/get-hci-session-id").matches("EE00[0-9A-F]{16}\\s*"));
		assertEquals("3200", run("/send-hci-event 1 2 3 0102").trim());
		assertEquals("", run("/get-hci-event 0"));
		assertEquals("", run("/clear-hci-event 0"));
		assertEquals("0000", run("/get-last-event").trim());
	}

	@Test
	void hciEventsAnsweredAreKeptUntilCleared() {
		run("/term Remote|localhost:" + port);
		assertEquals("3200", run("/send-hci-event 0x23 0x10 0x01 00A4040000").trim());
		String select = "012310006F108408A000000003000000A5049F6501FF9000";
		run("/get-hci-event 0");
		assertEquals(select, JCShell.getVariable(0, "hci.eventresponse"));
		run("/send-hci-event 4 0x11 2 0102"); // the loop-back gate
		assertEquals("020411000102" + select, run("/get-hci-event 0").trim()); // the last first
		assertEquals("", run("/clear-hci-event 0"));
		assertEquals("", run("/get-hci-event 0"));
	}

	@Test
	void eseUptimeGrows() throws InterruptedException {
		run("/term Remote|localhost:" + port);
		Pattern uptime = Pattern.compile("eSE Uptime in milliseconds: (\\d+)ms");
		Matcher first = uptime.matcher(run("/send-hci-event 1 0x2E 0 00"));
		Thread.sleep(150);
		Matcher second = uptime.matcher(run("/send-hci-event 1 0x6E 0 00"));
		assertTrue(first.find() && second.find());
		assertTrue(Integer.parseInt(second.group(1)) > Integer.parseInt(first.group(1)), second.group(1));
	}

	@Test
	void tearingIoPinNadAndRawFrames() {
		run("/term Remote|localhost:" + port);
		assertEquals("", run("/jrcp-prepare-tearing -a 1 100"));
		expect("/jrcp-prepare-tearing -a 9 100", "sub-MTY provided is invalid");
		assertEquals("0102", run("/set-io-pin 0102").trim());
		assertEquals("", run("/set-default-nad 21"));
		assertEquals("", run("/set-default-nad \"APDU ETSI Gate\""));
		assertTrue(run("/send-jrcp-frames A50121000000000500CA9F7F0000").startsWith("A50121000000002F9F7F2A"));
	}

	@Test
	void connectDeviceSetsTheConnectedNad() {
		run("/term Remote|localhost:" + port);
		run("/set-default-nad 10");
		assertEquals("", run("/connect-device \"APDU ETSI Gate\""));
		assertEquals(0x21, ((RemoteJCTerminal) JCShell.openTerminal).getNodeAddress());
	}

	@Test
	void connectDeviceRefusesAReaderNotListed() {
		run("/term Remote|localhost:" + port);
		expect("/connect-device NoSuchReader", "error code while trying to connect to this reader: 0001");
	}

	@Test
	void swpdwpCarriesApdusInHciFrames() {
		run("/term Remote|localhost:" + port + ":SWPDWP");
		expect("/reset", "HCI Initialization done\nATR: 3B8880010073C8400000900062");
		String said = run("/send 80CA9F7F00"); // the 47-byte answer comes back in two frames
		assertTrue(said.contains(" <= 9F 7F 2A 00 00 00 00 00 00 23 00 02 11") && said.contains("00 00 00 90 00"), said);
		assertEquals("80CA9F7F00", Util.byteArrayToHexString(received));
	}

	@Test
	void sendHciDataSetsAndQueriesRfGateParameters() {
		run("/term Remote|localhost:" + port, "/switch-swp-gate 0");
		assertEquals("3200", run("/send-hci-data DATA_RATE_MAX 010203").trim());
		expect("/send-hci-data -q", "DATA_RATE_MAX                : 010203\n3204010203");
		run("/switch-swp-gate 3", "/send-hci-data MODE 05"); // Type F, whose last parameter is read-only
		expect("/send-hci-data -q", "MODE                         : 05\nSPEED_CAP                    : 00\nCLT_SUPPORT                  : 00\n320400");
	}

	@Test
	void exchangePowerOffAnswersOnRemote() {
		run("/term Remote|localhost:" + port);
		assertEquals("6F108408A000000003000000A5049F6501FF9000", run("/exchange-power-off ISO7816 00A4040000").trim());
	}

	@Test
	void rechoReachesTheSimulator() {
		run("/term Remote|localhost:" + port);
		received = null;
		assertEquals("", run("/recho 0102"));
		assertArrayEquals(new byte[] { 1, 2 }, received);
	}

	@Test
	@Timeout(30)
	void malformedJrcpFrameGivesTheFrameError() {
		run("/term Remote|localhost:" + port);
		expect("/send-jrcp-frames 0102", "Invalid JRCP frame: missing SOF or too short.");
	}

	@Test
	void changeProtocolAndTiming() {
		run("/term Remote|localhost:" + port);
		assertTrue(run("/change-protocol 01").startsWith("00" + Util.byteArrayToHexString("Protocol media 0x0, type 0x1".getBytes())));
		run("/reset-transaction-time");
		expect("/get-transaction-time", "Transaction time: 0 ");
		run("/atr");
		expect("/send 00A4040000", "[DEV]");
		assertFalse(run("/get-transaction-time").contains("Transaction time: 0 "));
	}

	@Test
	void jrcp09Remote() {
		run("/term Remote|localhost:" + v1Port);
		expect("/atr", "ATR: 3B8880010073C8400000900062");
		expect("/send 00A4040000", "01 FF 90 00");
		expect("/applet JCOPSimu", "No applet plugin with nickname \"JCOPSimu\" registered");
		expect("/send-hci-event 1 2 3 0102", "not supported with JRCP version 0.9");
	}

	@Test
	void logicalChannelsEachWithTheirSelection() {
		String said = run("/term Remote|localhost:" + port, "/reset", "/manage-channel open", "/select A00000015143525300", "/send 00CA9F7F00", "/channel 0",
				"/send 00CA9F7F00", "/channel 1", "/manage-channel close", "/send 01CA9F7F00");
		assertTrue(said.contains("=> 01 CA 9F 7F 00") && said.contains("<= 6D 00"), said); // the CRS application on channel 1
		assertTrue(said.contains("=> 00 CA 9F 7F 00") && said.contains("<= 9F 7F 2A"), said); // the card manager on channel 0
		assertTrue(said.endsWith("Status: Logical channel not supported\n"), said); // channel 1 closed
	}

	@Test
	void identifyDecodesTheCardsAnswer() {
		run("/term Remote|localhost:" + port, "/reset");
		String said = run("/identify");
		assertTrue(said.contains("TARGET ID:   0x01 (generic)") && said.contains("MASK NAME:   tools1") && said.contains("FUSE STATE:  fused"), said);
		assertTrue(said.contains("COMBO NAME:  generic-m01-tools1") && said.contains("ROM INFO:    -"), said);
	}

	/** A reset that gives no ATR while the server's status is OK reaches the card's "No ATR". */
	@Test
	void resetWithoutAnAtrWhileTheStatusIsOk() throws IOException {
		int noAtrPort = serve(new SimulatedCard(2) {
			@Override
			public synchronized byte[] reset() {
				super.reset();
				return new byte[0];
			}
		}, false);
		run("/term Remote|localhost:" + noAtrPort);
		expect("/reset", "/reset: No ATR");
	}

	/** The protocol of the target holds when the first connection attempt is refused and a later one gets through. */
	@Test
	void protocolOfTheTargetSurvivesARetriedConnection() throws IOException {
		int late;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			late = s.getLocalPort();
		}
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(300); // after the first attempt, before the second one a second later
				new CardSimulator(new SimulatedCard(2), false).serve(new ServerSocket(late, 5, InetAddress.getLoopbackAddress()));
			} catch (IOException | InterruptedException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		run("/term Remote|localhost:" + late + ":SWPDWP");
		expect("/reset", "HCI Initialization done");
	}

	@Test
	void refusedConnectionGivesTheShellError() throws IOException {
		int closed;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		expect("/term Remote|localhost:" + closed, "/term: Failed to open [localhost:" + closed + "]: Connection refused");
	}
}
