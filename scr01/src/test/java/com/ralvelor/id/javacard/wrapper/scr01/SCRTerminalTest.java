package com.ralvelor.id.javacard.wrapper.scr01;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Runs on the stand-in library stubs/native/scr01_dll.c (java.library.path set to its folder).
 */
class SCRTerminalTest {

    private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x03, 0x01, 0x02, 0x03 };

    @Test
    void iso7816OpensAndExchangesAnApdu() throws Exception {
        SCRTerminal terminal = new SCRTerminal(3.0, 4000000.0);
        assertThrows(SCRTerminalException.class, () -> terminal.sendApdu(SELECT));

        byte[] atr = terminal.activate(JNASCRWrapper.ISO7816_PROTOCOL_T1);
        assertEquals(0x3B, atr[0] & 0xFF);
        assertEquals(SCRTerminal.TERMINAL_CARD_OPENED, terminal.getTerminalState());
        assertArrayEquals(new byte[] { 0x6F, 0x05, (byte) 0x84, 0x03, 0x01, 0x02, 0x03, (byte) 0x90, 0x00 },
                terminal.sendApdu(SELECT));

        terminal.close();
        assertEquals(SCRTerminal.TERMINAL_CLOSED, terminal.getTerminalState());
    }
}
