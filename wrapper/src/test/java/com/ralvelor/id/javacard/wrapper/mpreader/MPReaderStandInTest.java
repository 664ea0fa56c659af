package com.ralvelor.id.javacard.wrapper.mpreader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvelor.id.javacard.wrapper.mp300.MP300Terminal;
import com.ralvelor.id.javacard.wrapper.mp500.MP500Terminal;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MP300/MP500 terminals on the stand-in reader library (stubs/native/MP300Com.c). */
class MPReaderStandInTest {

  private static final String SELECT = "00A4040005A000000003";
  private static final String FCI = "6F078405A0000000039000";

  /** Runs a wrapper main on an APDU file whose first line turns on the APDU trace. */
  private static String runMain(Consumer<String[]> main, String init, Path dir) throws Exception {
    Path apdus = Files.writeString(dir.resolve("apdus.txt"), "FF010100\n# select\n" + SELECT + "\n");
    PrintStream out = System.out;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    System.setOut(new PrintStream(trace, true));
    try {
      main.accept(new String[] {init, apdus.toString()});
    } finally {
      System.setOut(out);
    }
    return trace.toString();
  }

  private static MPReaderTerminal activated(String name, String init, MPReaderTerminalBase.cardTypes type)
      throws Exception {
    MPReaderTerminal reader = MPReaderFactory.getInstance(name);
    reader.init(init);
    reader.open();
    assertNotNull(reader.getAtr());
    assertEquals(type.toByte(), reader.getCardType());
    return reader;
  }

  @Test
  void mp300MainExchangesApdus(@TempDir Path dir) throws Exception {
    assertTrue(runMain(MP300Terminal::main, "USB", dir).contains("<- " + FCI));
  }

  @Test
  void mp500MainExchangesApdus(@TempDir Path dir) throws Exception {
    assertTrue(runMain(MP500Terminal::main, "USB::246:0:2", dir).contains("<- " + FCI));
  }

  @Test
  void sendsTheGivenRangeOfTheCommand() throws Exception {
    MPReaderTerminal reader = activated("MP300", "USB", MPReaderTerminalBase.cardTypes.TYPE_A);
    byte[] command = HexFormat.of().parseHex("FFFF" + SELECT + "FF");
    assertEquals(FCI, HexFormat.of().withUpperCase().formatHex(reader.sendApdu(command, 2, 10)));
    reader.close();
  }

  @Test
  void mp500TypeAActivationKeepsSakAndUid() throws Exception {
    MPReaderTerminal reader = activated("MP500", "USB::246:0:1", MPReaderTerminalBase.cardTypes.TYPE_A);
    assertEquals(0x20, reader.getSAK());
    assertEquals(0x01020304, reader.getUID());
    reader.close();
  }

  @Test
  void felicaCardAnswersPollingAndCommands() throws Exception {
    MPReaderTerminal reader = activated("MP500", "USB::246:0:5", MPReaderTerminalBase.cardTypes.TYPE_FELICA);
    assertArrayEquals(new byte[] {(byte) 0x90, 0}, reader.sendApdu(new byte[] {0, 6, 0, 0, 0}, 1, 3));
    byte[] polled = reader.felicaPolling((short) 0x12FC, (byte) 1, (byte) 0);
    assertEquals("12fc", HexFormat.of().formatHex(polled, 16, polled.length));
    reader.close();
  }
}
