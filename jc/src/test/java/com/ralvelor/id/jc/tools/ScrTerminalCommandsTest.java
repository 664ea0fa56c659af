package com.ralvelor.id.jc.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.IntBuffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.ralvelor.id.javacard.wrapper.scr01.JNASCRWrapper;

/** The SCR01 tester terminal and its built-in commands on the scr01_dll stand-in of stubs/native. */
class ScrTerminalCommandsTest {
	static final String APDU = "00A4040003A0000000", FCI = "6F 05 84 03 A0 00 00 90 00", ATR = "3B88800153435230315354420F";

	@BeforeEach
	void closeFirst() {
		JCShell.closeTerminal();
	}

	@AfterEach
	void close() {
		ShellRun.run("/close");
	}

	static String open(String spec) {
		String said = ShellRun.run("/term SCR:" + spec, "/reset");
		assertTrue(JCShell.getOpenTerminal() != null, said);
		return said;
	}

	/** What the stand-in keeps in its register file (REG_* of stubs/native/scr01_dll.c), in thousandths for doubles. */
	static int register(int address) {
		IntBuffer value = IntBuffer.allocate(1);
		assertEquals(0, JNASCRWrapper.SCR01.scr01_getregister(address, value));
		return value.get(0);
	}

	@ParameterizedTest
	@CsvSource({ "ISO7816, " + ATR, "SWP, " + ATR, "DWP, " + ATR, "DWP_IO, " + ATR, "SWP_SPI, " + ATR, "DWP_SPI, " + ATR,
			"SPI:1, 3BAD00014A434F503320535049", "VIRTUALISO:1, 3BAD00014A434F503320535049", "SPI_I2C, " + ATR,
			"SCI2C, 3BAD00014A434F503320535049" })
	void interfaceOpensWithAtrAndApdu(String spec, String atr) {
		String said = open(spec) + ShellRun.run("/send " + APDU);
		assertTrue(said.contains("ATR: " + atr) && said.contains("<= " + FCI), said);
	}

	@ParameterizedTest
	@CsvSource({ "I2C", "I2C_FLASH" })
	void rawI2cExchangesFrames(String spec) {
		String said = open(spec) + ShellRun.run("/send -r -l 9 " + APDU);
		assertTrue(said.contains("ATR: 3BAD0000014A434F503320524157493243") && said.contains("<< " + FCI), said);
	}

	@Test
	void triggersVccAndReaderSelection() {
		open("ISO7816");
		String said = ShellRun.run("/set-scr-vtp-trigger 1.2", "/set-scr-icc-trigger 10", "/set-scr01-trigger1 CLK_SIGNAL",
				"/set-scr01-trigger2 SWP_OUT_S1", "/scr01-set-vcc 3.0", "/select-scr01-by-serial-number 1");
		assertEquals("", said);
		assertEquals(1200, register(0x82));
		assertEquals(10000, register(0x81));
		assertEquals("1", ShellRun.run("/get-scr-serial-no").trim());
		assertTrue(ShellRun.run("/set-scr-vtp-trigger 9").contains("should be in range 0.000 to 2.500"));
		assertTrue(ShellRun.run("/set-scr01-trigger1 NO_SIGNAL").contains("invalid input for index value"));
		assertTrue(ShellRun.run("/select-scr01-by-serial-number 7").contains("Failed to select specified SCR01 reader"));
	}

	@Test
	void iso7816ProtocolClockAndTimeout() {
		open("ISO7816");
		assertEquals("", ShellRun.run("/modify-iso7816-protocol-params 1", "/set-iso7816-clock-mode 1", "/modify-scr01-iso7816-timeout 2000"));
		ShellRun.run("/start-scr-timer 1", "/send " + APDU);
		assertTrue(Integer.parseInt(ShellRun.run("/stop-scr-timer").trim()) >= 0);
	}

	@Test
	void warmResetAndPowerOffExchanges() {
		open("ISO7816");
		assertEquals(FCI.replace(" ", ""), ShellRun.run("/exchange-warm-reset " + APDU).trim());
		assertEquals(FCI.replace(" ", ""), ShellRun.run("/exchange-power-off ISO7816 " + APDU).trim());
		assertEquals(FCI.replace(" ", ""), ShellRun.run("/exchange-warm-reset -m " + APDU + "00").trim());
		assertEquals(FCI.replace(" ", ""), ShellRun.run("/exchange-power-off -r ISO7816 " + APDU + "00").trim());
	}

	@Test
	void t1OverI2cExchangesApdus() {
		String said = open("I2C:1") + ShellRun.run("/send " + APDU + "00", "/send 00A4040002A00000");
		assertTrue(said.contains("ATR: " + ATR) && said.contains("<= " + FCI) && said.contains("<= 6F 04 84 02 A0 00 90 00"), said);
	}

	@Test
	void spi5GuardTimeAndIfscIfsdReachTheReader() {
		open("SPI:1");
		assertEquals("0", ShellRun.run("/scr01-set-guard-time SPI5 START 10.5", "/set-ifsc-ifsd-size 254").trim());
		assertEquals(10500, register(0x83));
		assertEquals(254, register(0x85));
	}

	@Test
	void swpTimingsGateAndRfErrorIndicator() {
		open("SWP");
		assertEquals("", ShellRun.run("/set-swp-activation-time 100", "/set-swp-act-sync-time 200", "/switch-swp-gate 2",
				"/set-scr-swp-rf-error-indicator 5"));
		assertEquals("100", ShellRun.run("/get-swp-activation-time").trim());
		assertEquals("200", ShellRun.run("/get-swp-act-sync-time").trim());
		assertEquals("9000", ShellRun.run("/felica-polling 65535 1 0").trim());
	}

	@Test
	void hciEventsGoOutAndAreCleared() {
		open("SWP");
		assertEquals("0102", ShellRun.run("/send-hci-event 0x41 0x10 0x41 0102").trim());
		assertEquals("5343523031484349", ShellRun.run("/get-hci-session-id").trim());
		assertTrue(ShellRun.run("/send-hci-event 21 0x10 0x41 0102").contains("Invalid gate id : 21"));
		assertEquals("", ShellRun.run("/clear-hci-event 0", "/get-hci-event 0"));
	}

	@Test
	void t1OverI2cAndSpi5ParametersNeedTheirProtocol() {
		open("ISO7816");
		assertTrue(ShellRun.run("/scr01-set-ifsc ISO7816 32").contains("Invalid protocol"));
		assertTrue(ShellRun.run("/scr01-set-guard-time SPI5 MIDDLE 1.5").contains("Invalid operation"));
	}

	/** On the Type F gate a command starting with 00 goes out as a raw frame 59, length, data and a two-byte CRC (here 01 41). */
	@Test
	void typeFGateFrameKeepsBothChecksumBytes() {
		open("SWP");
		String said = ShellRun.run("/switch-swp-gate 3", "/send 00A4040007");
		assertTrue(said.contains("<= 59 06 00 A4 04 00 07 01 41"), said);
	}

	@Test
	void unknownInterfaceGivesTheShellsError() {
		assertTrue(ShellRun.run("/term SCR:FOO").contains("/term: The provided protocol is not supported by SCR01 reader."));
		assertNull(JCShell.getOpenTerminal());
	}
}
