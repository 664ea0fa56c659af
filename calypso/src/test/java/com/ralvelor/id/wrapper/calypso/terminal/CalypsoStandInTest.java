package com.ralvelor.id.wrapper.calypso.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** The Calypso terminal on the stand-in SGDP library (stubs/native/ashsgdp.c). */
class CalypsoStandInTest {

  private static final HexFormat HEX = HexFormat.of();

  @Test
  void connectsResetsAndExchangesApdus() throws Exception {
    CalypsoTerminal reader = new CalypsoTerminal();
    assertEquals(0x9000, reader.sGDPConnect(1, "127.0.0.1"));
    assertEquals(0x9000, reader.sGDPReset(CalypsoTerminal.SGDP_WARM_RESET, (short) 100));
    byte[] command = HEX.parseHex("FF00A4040005A00000000300");
    assertEquals("6f078405a0000000039000", HEX.formatHex(reader.sGDPTranscieve(command, 1, 11)));
    assertEquals("9000", HEX.formatHex(reader.sGDPTranscieveRaw(HEX.parseHex("0084000008"))));
    reader.sGDPDisconnect();
    CalypsoTerminalException e = assertThrows(CalypsoTerminalException.class,
        () -> reader.sGDPTranscieve(HEX.parseHex("0084000008")));
    assertEquals("Invalid handle.", e.getMessage());
  }

  @Test
  void longCommandDataAtAnOffsetReachesTheCard() throws Exception {
    CalypsoTerminal reader = new CalypsoTerminal();
    assertEquals(0x9000, reader.sGDPConnect(1, "127.0.0.1"));
    byte[] aid = new byte[200];
    for (int i = 0; i < aid.length; i++) {
      aid[i] = (byte) i;
    }
    String select = "FF00A40400C8" + HEX.formatHex(aid);
    assertEquals("6fca84c8" + HEX.formatHex(aid) + "9000",
        HEX.formatHex(reader.sGDPTranscieve(HEX.parseHex(select), 1, 205)));
    reader.sGDPDisconnect();
  }
}
