package com.ralvelor.id.jc.tools;

import static com.ralvelor.id.jc.tools.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** PC/SC terminals on pcscd's virtual reader, whose card is the simulator stand-in (started by stubs/pcsc/start-pcsc.sh). */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a reader without a card is waited on without limit
class PcscTerminalCommandsTest {
	static final String READER = "Virtual PCD 00 00";

	@BeforeEach
	@AfterEach
	void close() {
		if (JCShell.openTerminal != null)
			run("/close");
	}

	@Test
	void listReadersShowsTheVirtualReader() {
		String o = run("/list-readers");
		assertTrue(o.contains(READER + " ( PCSC )"), o);
	}

	/** PcscTerminal powers the card on /reset only; /send without a NAD reaches the card on both. */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = { "pcsc;/atr", "com.ralvelor.id.jc.terminal.PcscTerminal;/reset" })
	void openByNameAtrAndApdu(String spec, String atr) {
		String o = run("/term \"" + spec + "|" + READER + "\"");
		assertNotNull(JCShell.openTerminal, o);
		o = run(atr);
		assertTrue(o.contains("ATR: 3B8880010073C8400000900062"), o);
		o = run("/send 00A4040008A000000003000000");
		assertTrue(o.contains(" <= 6F 10 84 08 A0 00 00 00 03 00 00 00 A5 04 9F 65") && o.contains("01 FF 90 00"), o);
	}

	/** An empty reader name takes the first reader that holds a card. */
	@Test
	void emptyReaderNameOpensAReaderWithACard() {
		String o = run("/term \"pcsc|\"");
		assertNotNull(JCShell.openTerminal, o);
		o = run("/reset");
		assertTrue(o.contains("ATR: 3B8880010073C8400000900062"), o);
	}

	@ParameterizedTest
	@ValueSource(strings = { "pcsc", "com.ralvelor.id.jc.terminal.PcscTerminal" })
	void unknownReaderGivesTheShellsError(String spec) {
		String o = run("/term \"" + spec + "|No Such Reader\"");
		assertTrue(o.contains("/term: no such reader No Such Reader"), o);
		assertNull(JCShell.openTerminal);
	}
}
