package com.ralvelor.id.jc.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvelor.id.nut.nfc.ApduNfc;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** NutPlugin's commands through the shell's command execution on the NUT stand-in library. */
class NutCommandsTest {
    /** Set before JCShell is loaded, so both the shell's and the plugin's output land here. */
    static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static {
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                OUT.write(b);
                console.write(b);
            }
        }, true));
    }

    static String run(String... lines) {
        OUT.reset();
        for (String line : lines)
            JCShell.runCommand(line);
        System.out.flush();
        return OUT.toString().replaceAll("\u001b\\[[0-9;]*m", "");
    }

    static String status() {
        return JCShell.getVariable("last.response.status");
    }

    static String data() {
        return JCShell.getVariable("last.response.data");
    }

    @BeforeEach
    void openBoard() {
        run("/term Nut|nfc:libmw.so", "/reset", "/register Nut nut A000000003", "/applet nut");
    }

    @AfterEach
    void removeFiles() {
        for (String f : new String[] { ".NutSync", ".NutMsg", "jnut.sh" })
            new File(f).delete();
    }

    @Test
    void terminalAtrAndApdu() {
        assertTrue(run("/atr").contains("3B80800101"));
        String out = run("/send 00A4040005A000000003");
        assertTrue(out.contains("6F 07 84 05 A0 00 00 00 03 90 00"), out);
        assertTrue(run("/list-readers").contains("S/N:NUT0"));
    }

    @Test
    void badTerminalSpec() {
        assertTrue(run("/term Nut|bogus").contains("Bad terminal spec 'bogus'"));
        assertTrue(run("/term Nut|nfc:libmw.so;ftdi:OTHER").contains("Cannot open NUT terminal"));
    }

    @Test
    void versionAndInfo() {
        assertTrue(run("nut-version").contains("2.14.0"));
        run("jnut-version");
        assertEquals("040B00", data());
    }

    @Test
    void middlewareBringUp() {
        String out = run("set-nfc-lib -l libmw.so", "set-nfc-state init -e");
        assertTrue(!out.contains("FAIL") && !out.contains("Exception"), out);
        assertTrue(run("set-nfc-state bogus").contains("incorrect input"));
        run("decode-nci-cmd \"0x20 0x00 0x01 0x01\"");
        assertEquals("20000101", data());
        assertTrue(run("add-mw-logging nci").contains("incorrect input [off|crit|warn|info|func]"));
        run("get-nfc-fwversion");
        assertEquals("F00101F10101F20111F30101F40102F50100", data());
    }

    @Test
    void readerModeAndTags() {
        run("set-nfc-discovery --iso14443A --poll", "tag-writendef -n D1010D55", "tag-readndef");
        assertEquals("D1010D55", data());
        run("tag-writendef", "tag-readndef");
        assertEquals("", data());
        assertEquals("9000", status());
        String out = run("remotedev-transceive 0102 -i raw");
        assertTrue(out.contains("/send " + header(ApduNfc.remotedevTransceiveMwApdu) + "000000020102"), out);
        assertEquals("9000", status());
    }

    @Test
    void secureElementEvents() {
        run("set-nfc-se -e", "register-nfc-selistener on");
        assertEquals("9000", status());
        run("register-nfc-selistener off");
        assertEquals(0, ApduNfc.registerSeEventMwApdu[3]);
        run("register-nfc-selistener on");
        assertEquals(1, ApduNfc.registerSeEventMwApdu[3]);
        assertTrue(!run("get-hci-event -t 1 9000").contains("did not match"));
        assertTrue(run("get-se-event -t 500").contains("500 not in range 1..400"));
        assertTrue(run("tml-nfc-write").contains("incorrect input - wrong data length"));
        run("set-nfc-semode -s uicc -m wired", "get-nfc-se");
        assertEquals("020102", data());
        run("get-se-atr");
        assertEquals("3B80800101", data());
        assertTrue(run("open-t1-i2c").contains("Missing argument: T1overI2C"));
        run("open-t1-i2c libt1.so", "send-t1-i2c 00A4040007A0000001510000");
        assertEquals("6F098407A0000001510000", data());
        run("repeat-apdu -s start -w 1 -a 00A4040005A000000003", "repeat-apdu -s check");
        assertEquals("6F078405A0000000039000", data());
        run("tml-nfc-write -d 20000101", "tml-nfc-read -l 6");
        assertEquals("0420000101", data());
    }

    @Test
    void cardEmulationAndRouting() {
        String out = run("set-ce-hostemucfg_a -e enable -b 106 -c disable -u 01020304 -s 20 -a 0400 -f 07");
        assertTrue(out.contains(header(ApduNfc.setNfcHostEmuACfgApdu) + "01000004010203040001200204000107"), out);
        out = run("add-rtng-aid -s ese -a A000000003", "set-nfc-rtng-table");
        assertTrue(out.contains(header(ApduNfc.addRtngTableAidMwApdu) + "0301010105A000000003"), out);
        run("set-dyn-rf-protocol -a 0400 -u 01020304 -f 07 -b 212 -s 20 -c enable", "get-dyn-rf-protocol");
        assertEquals("A0020400A10401020304A20107A30101A40120A50101A600", data());
    }

    @Test
    void rc663AndAms() {
        run("open-rc663 NUT0", "rc663-activate -m A -b 106 -t 1 -r 0");
        assertEquals("9000", status());
        run("rc663-register-write -a 37 -v 5A", "rc663-register-read -a 37");
        assertEquals("5A", data());
        assertTrue(run("rc663-register-read").contains("incorrect input : Register Address"));
        run("ams-send 2033", "ams-read 20");
        assertEquals("33", data());
        run("set-ams-config 0102", "get-ams-config");
        assertEquals("0102", data());
    }

    @Test
    void coordinatingShells() throws Exception {
        run("jcshell-signal", "jcshell-wait -t 1");
        assertEquals("9000", status());
        assertTrue(run("jcshell-wait -t 0").contains("jcshell-wait Timeout"));
        assertEquals("6409", status());
        run("jcshell-push -m 01029000", "jcshell-pull");
        assertEquals("0102", JCShell.getVariable("last.response.data"));
        run("jcshell-pull");
        assertEquals("6411", status());
        assertTrue(run("jcshell-push").contains("incorrect input - wrong message length"));
        Files.write(new File("jnut.sh").toPath(), "echo child: \"$@\"\n".getBytes());
        run("run-script -s s.jcsh -a \"x y\"");
        assertEquals("9000", status());
        for (int i = 0; i < 50 && !OUT.toString().contains("child:"); i++)
            Thread.sleep(100);
        assertTrue(OUT.toString().contains("child: -n -f s.jcsh x y"), OUT.toString());
    }

    @Test
    void svddRfResetAndSpmiRegisters() {
        run("set-nfc-svdd off", "set-svdd on");
        assertEquals(1, ApduNfc.seSvddMwApdu[3]);
        run("set-rc663-rf-reset on -s 1000", "set-rc663-rf-reset on");
        assertEquals("FE5100010000", NutPlugin.bytesToHex(ApduNfc.resetRfRc633RfApdu)); // no sleep time left over
        String[] regs = { "bSpmi_Ctrl", "bMaster_Id", "bRead_Latency", "bMaster_Irq_Addr", "bInerrupt_Offset", "bSlave_Irq_Addr", "bGroup_Id",
                "bEvt_Prio_Reg1", "bEvt_Prio_Reg2", "bEvt_Prio_Reg3", "bEvt_Prio_Reg4", "bArb_Mon", "bTimeout", "bRetry_Cnt" };
        String line = "ioctl-spmi --code setspmicfgregs";
        for (int i = 0; i < regs.length; i++)
            line += " --" + regs[i] + " " + String.format("%02X", i + 1);
        String out = run(line);
        assertEquals("9000", status(), out);
        assertEquals("0102030405060708090A0B0C0D0E", NutPlugin.bytesToHex(Arrays.copyOfRange(ApduNfc.ioctlSpmi, 5, 19)));
    }

    @Test
    void runScriptOnAnotherPort() throws Exception {
        Files.write(new File("jnut.sh").toPath(), "echo child: \"$@\"\n".getBytes());
        run("run-script -p 123 -s t.jcsh");
        assertEquals("9000", status());
        for (int i = 0; i < 50 && !OUT.toString().contains("child:"); i++)
            Thread.sleep(100);
        assertTrue(OUT.toString().contains("child: -n -f t.jcsh"), OUT.toString());
    }

    /** CLA INS P1 P2 of a command template, as the plugin prints them. */
    static String header(byte[] template) {
        return NutPlugin.bytesToHex(Arrays.copyOf(template, 4));
    }
}
