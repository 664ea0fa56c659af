package com.ralvelor.id.jc.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ralvelor.id.jc.terminal.TraceJCTerminal;

/** Reader-device terminals on the native stand-ins of stubs/native (found through java.library.path). */
class ReaderTerminalCommandsTest {
	static final String SELECT = "/send 00A4040003A0000000", FCI = "<= 6F 05 84 03 A0 00 00 90 00";

	@BeforeEach
	void closeFirst() {
		JCShell.closeTerminal();
	}

	@ParameterizedTest
	@CsvSource({ "MP300:USB, 0578807002", "MP500:USB::246:0:1, 0578807002", "MP65:ISO7816:5000:4000000:USB, 3B80800101",
			"MP65:SWP:1800:5000000:USB, 3B80800101",
			"Calypso:1:127.0.0.1, 3B8D80014E55545F4E58505F44554D4D594D", "reader.so:4, 3B80800101" })
	void openAtrApduClose(String spec, String atr) {
		String said = ShellRun.run("/term " + spec, "/reset", "/atr", SELECT);
		assertTrue(said.contains("ATR: " + atr) && said.contains(FCI), said);
		ShellRun.run("/close");
		assertNull(JCShell.getOpenTerminal());
	}

	@ParameterizedTest
	@CsvSource({ "MP300:USB", "MP65:ISO7816:5000:4000000:USB" })
	void sixByteApduWithOneDataByteIsSent(String spec) {
		String said = ShellRun.run("/term " + spec, "/reset", "/send 00A4040001A0");
		assertTrue(said.contains("<= 6F 03 84 01 A0 90 00"), said);
		ShellRun.run("/close");
	}

	@Test
	void traceAroundMp65PrintsTheExchange() {
		ShellRun.run("/term Trace:MP65:ISO7816:5000:4000000:USB");
		StringWriter log = new StringWriter();
		((TraceJCTerminal) JCShell.getOpenTerminal()).setLog(new PrintWriter(log, true));
		String said = ShellRun.run("/reset", SELECT, "/close");
		assertTrue(said.contains(FCI), said);
		assertTrue(log.toString().contains("00 A4 04 00 03 A0 00 00 00") && log.toString().contains("6F 05 84 03 A0 00 00 90 00"), log.toString());
	}

	@Test
	void transactionTimeOnAReaderTerminal() {
		String said = ShellRun.run("/term MP65:ISO7816:5000:4000000:USB", "/reset", "/get-transaction-time", "/close");
		assertTrue(said.matches("(?s).*Transaction time: \\d+ us.*"), said);
	}

	@Test
	void scCommGivesTheCodesRefusal() {
		String said = ShellRun.run("/term SCComm:4:127.0.0.1");
		assertTrue(said.contains("SCComm is supported only on Windows platform"), said);
		assertNull(JCShell.getOpenTerminal());
	}

	@Test
	void malformedSpecGivesTheShellsError() {
		assertTrue(ShellRun.run("/term reader.so:x").contains("/term: Bad terminal spec: reader.so:x"));
		assertTrue(ShellRun.run("/term MP300").contains("/term: Refer help message of /terminal command."));
		assertNull(JCShell.getOpenTerminal());
	}

	@Test
	void mp300TimerCountsTicksAroundAnApdu() {
		ShellRun.run("/term MP300:USB", "/reset");
		long start = Long.parseLong(ShellRun.run("/start-mp-reader-timer").trim());
		ShellRun.run(SELECT);
		long elapsed = Long.parseLong(ShellRun.run("/stop-mp-reader-timer").trim());
		ShellRun.run("/close");
		assertTrue(start > 0 && start % 1000 == 0 && elapsed >= 0 && elapsed % 1000 == 0, start + " " + elapsed);
	}

	@Test
	void mp500TimerGivesThePiccTimeOfTheApdus() {
		ShellRun.run("/term MP500:USB::246:0:1", "/reset");
		assertEquals("0", ShellRun.run("/start-mp500-timer").trim());
		ShellRun.run(SELECT);
		// the stand-in records no reader time: the type A correction for one 9-byte answer, (9 * 13 - 8) bit times
		assertEquals("1028", ShellRun.run("/stop-mp500-timer").trim());
		ShellRun.run("/close");
	}
}
