package com.ralvelor.id.javacard.wrapper.mp65;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** The MP65 terminal on the stand-in reader library (stubs/native/MP65_32.c). */
class MP65StandInTest {

  @Test
  void mainExchangesApdusOverIso7816() {
    PrintStream out = System.out;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    System.setOut(new PrintStream(trace, true));
    try {
      MP65Terminal.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertTrue(trace.toString().contains("<- RAPDU: 6F0784056D796170709000"));
  }

  @Test
  void powersTheCardAndExchangesApdus() throws Exception {
    MP65Terminal reader = new MP65Terminal();
    reader.init("ISO7816:5000:4000000");
    reader.open();
    assertEquals("3b80800101", HexFormat.of().formatHex(reader.getAtr()));
    assertEquals(MP65Terminal.CARD_PRESENT, reader.getCardState());
    assertEquals("6f078405a0000000039000",
        HexFormat.of().formatHex(reader.sendApdu(HexFormat.of().parseHex("00A4040005A000000003"))));
    reader.close();
    assertEquals(MP65Terminal.NOT_CONNECTED, reader.getCardState());
  }
}
