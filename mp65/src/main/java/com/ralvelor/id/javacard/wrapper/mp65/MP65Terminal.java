/*
 * Drives an MP65 reader through the native library held by MP65DllWrapper, so that a card can be
 * powered and can exchange APDUs either over ISO7816 contacts or over an SWP link carrying HCI
 * frames. Callers run init to parse a colon-separated configuration, then open to start
 * communication and claim the reader resource, then getAtr to activate the card, then sendApdu for
 * each command, and finally close to release everything. getAtr, sendApdu and close each pick the
 * ISO7816 or SWP path from the protocol field. On the SWP path, getAtr learns the APDU pipe id
 * while it answers the card's pipe-creation requests, and every later frame read or write depends
 * on that id. Native calls return status codes that are mostly just logged; checkAndDisplayError
 * turns selected ones into a null or empty result.
 */
package com.ralvelor.id.javacard.wrapper.mp65;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

/**
 * Each instance keeps its own session settings, ATR, pipe id and timing counters. The native
 * wrapper, the open-communication flag and the charset helpers are static, so they are shared with
 * every other instance in the JVM.
 */
public class MP65Terminal {

    /**
     * Modes handed to MPOS_OpenResource as an int through toInt; every shown call uses BLOCKING.
     */
    public enum blockingMode {
        NOT_BLOCKING(0),
        BLOCKING(1),
        CONCURRENT_MODE(2),
        OVERRIDE(3);

        int _value = 0;

        private blockingMode(int value) {
            _value = value;
        }

        public int toInt() {
            return _value;
        }

    }

    /**
     * Maps status codes returned by the native calls to readable text for checkAndDisplayError;
     * negative and positive codes sit in one table.
     */
    public enum ErrorCode {

        /* TIMEOUT */
        DLLCOMERROR(-1, "Timeout"),

        DLLNOAPIABORT(-5, "The current firmware doesn't implement the Abort process"),

        DLLDESYNCHRO(-6, "Usb communication not synchronized"),
        DLL_UNABLE_TO_RETRIEVE_IPADDRESS(-8, "Unable o retrieve IP address"),
        DLL_USB_ALREADY_ALLOCATED(-9, "Unable to enumerate Usb devices because Usb connection is already active"),

        CRET_TIMEOUT(202, "Timeout occurs during card data read"),
        CRET_OVERRUN(204, "Overrun occurs during card data read"),
        CRET_PARITY(205, "Parity error occurs during card data read"),
        CRET_FRAME_NOT_COMPLETE(206, "During card data read there is not enough data"),

        CRET_INVALID_ACK(208, "Invalid procedure byte"),
        CRET_INVALID_RESET(209, "Invalid ATR"),
        CRET_WRONG_VCC(211, "Vcc must be ON"),
        CRET_MUTE(217, "Card mute"),
        CRET_ABSENT(218, "Card absent"),
        CRET_IRQ(219, "IRQ occurs"),
        CRET_WRONG_PTS(220, "This card doesn't support this PPS"),

        CRET_TIMEOUT_NULL_BYTE(230, "During NULL byte exchange NULL byte timeout occurs"),
        CRET_WRONG_PPS_RESPONSE(231, "Wrong PPS response"),
        CRET_ANTITEARING(240, "Command aborted due to Antitearing function"),
        CRET_STOPWATCH_OVERRRUN(241, "Time measure during StopWatch command exceeds the time max."),

        CRET_ISO_NOT_OPEN(260, "Iso mode not selected"),
        CRET_T1_BWT_TIMEOUT(250, "BWT timeout"),
        CRET_T1_IFSD_OVERFLOW(251, "IFSD overflow on block send by the card"),
        CRET_T1_WRONG_EDC(252, "A block send by the card contains invalid CRC or LRC"),
        CRET_T1_CWT_TIMEOUT(253, "CWT timeout"),
        CRET_T1_OVERRUN(254, "Overrun occurs during card data read"),
        CRET_T1_PARITY(255, "Parity error occurs during card data read"),
        CRET_T1_CARD_CHAIN_ABORT(256, "During dialogue the card send a S-block ABORT"),
        CRET_T1_RESYNCH_CANCEL(257, "No free error after 3 S-block RESYNCH request"),
        CRET_T1_WRONG_CURRENT_PROTOCOL(258, "Invalid API call for the current protocol T=0 or T=1"),
        CRET_T1_WRONG_NODE_ADRESS(259, "Wrong nod address in NAD byte of prologue field"),

        CRET_USB_NOT_OPEN(290, "Channel not open"),
        CRET_USB_DEVICES_OVERFLOW(291, "Device table overflow"),
        CRET_USB_DEVICES_BAD_ADDRESS(292, "Invalid address"),
        CRET_USB_STALL(293, "USB was in stall sate"),
        CRET_USB_TIMEOUT(294, "Timeout occurs during USB exchange"),
        CRET_USB_MEMORY(295, "USB memory test fail"),
        CRET_USB_ABSENT(296, "Device not detected"),
        CRET_USB_ENUMERATION_ERROR(297, "Enumeration process failed"),
        CRET_USB_UNEXPECTED_ANSWER(298, "Wrong USB response"),
        CRET_USB_NOT_ACTIVATED(299, "Usb device has not been activated yet"),
        CRET_USB_OVERRUN_DETECTED(300, "Usb overrun detected"),
        CRET_USB_NOT_IMPLEMENTED(301, "USB not implemented"),

        CRET_CONCURRENT_IO_CONFLICT(348, "ConcurrentIO not supported or activated or blocking mode conflict"),
        CRET_WRONG_MODE_SELECTED(349, "Unable to open the selected mode,"),

        CRET_SWP_NOT_OPEN(370, "Swp mode not selected or unavailable"),
        CRET_SWP_RX_ERROR(371, "Error in Swp reception"),
        CRET_SWP_RX_OVERRUN(372, "Overrun during Swp reception"),

        CRET_LLC_NOT_OPEN(800, "LLC driver not started"),
        CRET_LLC_INVALID_FRAME(801, "Not a valid LLC frame"),
        CRET_LLC_NOT_ACTIVATED(802, "Activation not done"),
        CRET_SHDLC_LINK_NOT_ESTABLISHED(805, "Shdlc link has not been established"),
        CRET_CLT_INVALID_FRAME(810, "invalid clt frame format"),

        CRET_USBIC_NOT_OPEN(850, "Channel USB-IC not open"),
        CRET_USBIC_WRONG_VCC(851, "Vcc voltage incompatible with USB-IC");
        ;

        private final int value;
        private final String name;

        ErrorCode(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over all constants. For example, 218 yields "Card absent", while a code
         * absent from the table, such as 0 or 203, yields "No description available".
         */
        public static String getDescription(int value) {
            String ret = "No description available";

            for (ErrorCode item : ErrorCode.values()) {
                if (item.getValue() == value) {
                    ret = item.name;
                    break;
                }
            }

            return ret;
        }
    }

    /**
     * Formats wall-clock time as an unpadded hour, then minutes, seconds and milliseconds, for the
     * frame traces that LlcWriteFrame and LlcReadFrame log.
     */
    private SimpleDateFormat simple_date_format = new SimpleDateFormat("H:mm:ss:SSS");
    /**
     * Public scratch slot that iso7816Reset reuses for each pointer argument it passes to the
     * parameter calls; afterwards it keeps whichever pointer was passed last.
     */
    public Pointer pointer = null;
    /**
     * Static, so it is shared by all instances. It is set once OpenCommunication returns 0 and
     * cleared by the close paths, which stops open from calling OpenCommunication again while any
     * instance has already done so.
     */
    private static boolean openCommunicationCalled = false;

    /**
     * True only when MPOS_OpenResource finally returned 0 in open; swpClose releases the resource
     * and communication only when it is set.
     */
    private boolean opened = false;
    /**
     * Passed to almost every native call; no shown code reassigns it, so it stays 0.
     */
    private byte CPL0 = 0;
    private NativeLibrary mp65Lib = null;
    /**
     * Pipe id of the APDU pipe. It starts at 0 and is assigned in swpGetAtr when the card asks for
     * a pipe whose first gate byte is 0xF0. It is the first byte of every APDU frame sent, with
     * 0x80 added on the last frame, and it is matched against the answer frames awaited in
     * swpGetAtr and the WTX frames that LlcReadFrame skips.
     */
    private byte APDU_Gate = 0;
    /**
     * Largest frame that swpSendApdu writes, header included. The first frame of an APDU has a
     * two-byte header and so carries 17 APDU bytes; each later frame has a one-byte header and
     * carries 18.
     */
    private int MAX_FRAME_SIZE = 0x13; /* 19 */
    /**
     * Resource id passed to MPOS_OpenResource and MPOS_CloseResource in open, iso7816Close and
     * swpClose.
     */
    private int resid = 65;

    /**
     * Set by a successful iso7816Reset or swpGetAtr and cleared by the close paths, which power
     * the card off or tear down the link only while it is true.
     */
    private boolean card_activated = false;
    /**
     * Starts at 1, which equals NOT_CONNECTED. iso7816Reset sets CARD_PRESENT and the close paths
     * set NOT_CONNECTED again; SWP activation leaves it unchanged.
     */
    private int card_state = 1;

    /**
     * Deadline for each polling loop in swpWaitForWriteFrame and swpWaitForReadFrame, measured
     * from the start of that wait.
     */
    private final int readwriteTimeout = 10000; /* ms */

    /** Card is not connected */
    public static final int NOT_CONNECTED = 0x0001;
    /** No card detected */
    public static final int SLOT_EMPTY = 0x0002;
    /** Card present, but no command issued */
    public static final int CARD_PRESENT = 0x0004;
    /** Error during command execution */
    public static final int ERROR = 0x0008;

    /**
     * Defaults that extractVoltage picks when the voltage field is missing or invalid: 1800 for
     * SWP and 5000 for ISO7816.
     */
    private final int VOLTAGE_SWP = 1800;
    private final int VOLTAGE_ISO7816 = 5000;
    /**
     * iso7816Reset writes 254 when the card reports an IFSD below 0x20, and writes 100 when BWT
     * reads back as 0.
     */
    private final long IFSD_DEFAULT = 254;
    private final long BWT_DEFAULT = 100;

    private final String PROTOCOL_ISO7816 = "ISO7816";
    private final String PROTOCOL_SWP = "SWP";
    /**
     * Clock frequency passed to MPS_OnCmm unless the third init field gives another value.
     */
    public static final int DEFAULT_FREQUENCY = 5000000;
    public static final String DEFAULT_PORT = "USB";

    /**
     * Settings filled by init and read by open, iso7816Reset and the dispatch methods; before any
     * init the reader is driven as SWP over USB at 1800.
     */
    private String port = DEFAULT_PORT;
    private int voltage = VOLTAGE_SWP;
    private int freq = DEFAULT_FREQUENCY;
    private String protocol = PROTOCOL_SWP;

    /**
     * Bit set in the first byte of the last frame of a chained message, both in frames written by
     * swpSendApdu and in frames read back.
     */
    private final int END_OF_CHAINING = 0x80;

    /**
     * EVT_SEND_DATA is the second byte of the first frame of an outgoing APDU. Before the answer
     * starts, swpSendApdu acknowledges and skips any received end-bit frame that lacks it. A
     * received frame equal to the APDU pipe id plus 0x80, then EVT_WTX, then 0x40 makes
     * LlcReadFrame drop it and read again.
     */
    private final short EVT_SEND_DATA = 0x50;
    private final byte EVT_WTX = (byte)0x51;

    /**
     * Instruction codes found in the second byte of received HCI frames; getFrameInfo and
     * swpGetAtr switch on them to choose a label and a reply.
     */
    private final short ANY_SET_PARAMETER = 1;

    private final short ANY_GET_PARAMETER = 2;

    private final short ANY_OPEN_PIPE = 3;

    private final short ANY_CLOSE_PIPE = 4;

    private final short ADM_CREATE_PIPE = 0x10;

    private final short ADM_DELETE_PIPE = 0x11;

    /**
     * Parameter ids for MPS_GetProtocolParameters and MPS_ChangeProtocolParameters. iso7816Reset
     * reads back and logs IFSD, BWT and WWT, and may overwrite IFSD and BWT with the defaults
     * above.
     */
    private final int CPP_IFSD = 2;
    private final int CPP_BWT = 16; /* 0x10 */
    private final int CPP_WWT = 17; /* 0x11 */

    /**
     * LLC parameter read in swpGetAtr right after the link is opened. Its value is only logged,
     * but a failing read aborts the activation.
     */
    private final int LLC_CP_ACT_TS2_RES_TIMEOUT = 2;

    private byte[] atr = null;

    final int LLC_PROTOCOL_SHDLC = 0;

    final int LLC_PROTOCOL_ACT = 1;

    final int LLC_PROTOCOL_CLT = 2;

    final int LLC_PROTOCOL_RAW = 3;

    /**
     * Selectors for MPS_LlcStatus. SHDLC_IOWRITE and SHDLC_IOREAD return the counts that the write
     * and read wait loops poll, and logStatus logs the value selected by ACT_STATUS.
     */
    final int SHDLC_IOWRITE = 4;

    final int SHDLC_IOREAD = 5;

    final int ACT_STATUS = 10;


    /** Trace level. by default set to no trace */
    private short logLevel = 0;

    /**
     * logLevel decides what logMessage prints: a message goes out only when logLevel is at least
     * the message's level. The default 0 prints nothing, 1 adds APDU and frame hex traces, and 2
     * adds the detail messages too. These constants name the two levels, while the calls pass 1
     * and 2 directly.
     */
    private final int LOG_APDU = 1;
    private final int LOG_DETAILS = 2;

    /**
     * Timing in microseconds filled by sendApdu: the duration of the last call, and a running sum
     * kept until resetProcessTimeTrans.
     */
    protected long processTimeLastAPDU = 0;
    protected long processTimeTrans = 0;

    /**
     * Fixed value reported by getProcessTimeOptions.
     */
    public static final int JCTERMINAL_MP65_TIMEOPTIONS = 1;

    public int getProcessTimeOptions() {
        return JCTERMINAL_MP65_TIMEOPTIONS;
    }

    public void resetProcessTimeTrans() {
        processTimeTrans = 0;
    }

    public long getProcessTimeLastAPDU() {
        return processTimeLastAPDU;
    }

    public long getProcessTimeTrans() {
        return processTimeTrans;
    }

    /**
     * Test a Card with the MP65 Terminal.
     *
     */
    public static void main(String[] args) {
        // A first argument of SWP, matched case-sensitively, runs the SWP test; no argument or any
        // other argument runs the ISO7816 test.
        MP65Terminal mp65 = null;
        try {
            mp65 = new MP65Terminal();
            if (args.length > 0 && args[0].equals("SWP")) {
                mp65.testSwp();
            } else {
                mp65.testIso7816();
            }
        } catch (MP65TerminalException de) {
            // If the constructor failed there is no instance to log through, so the message goes
            // to standard error. Otherwise it is logged at level 2, which both test paths enable
            // before sending.
            if (mp65 != null) {
                mp65.logMessage(de.getMessage());
            } else {
                System.err.println(de.getMessage());
            }
        }
    }

    private void testIso7816() throws MP65TerminalException {
        logLevel = 2; // willbe set in the test func
        testSendApdu(PROTOCOL_ISO7816);
    }

    /**
     * Static, so each constructor overwrites it with the wrapper singleton, and every instance,
     * including those built earlier, uses whichever value was stored last.
     */
    private static MP65DllWrapper mp65Dll = null;

    public MP65Terminal() throws MP65TerminalException {
        try {
            mp65Dll = MP65DllWrapper.getInstance();
        } catch (Exception e) {
            String msg = e.getMessage();
            // When the loader's message contains "MP65 DLL", only the text from that marker onward
            // is kept, so "load failed: MP65 DLL not found" becomes "MP65 DLL not found". Any
            // other failure passes its message through unchanged.
            if (msg != null && msg.contains("MP65 DLL")) {
                int idx = msg.indexOf("MP65 DLL");
                msg = msg.substring(idx);
                throw new MP65TerminalException(msg);
            } else {
                throw new MP65TerminalException(e.getMessage());
            }
        }
        // A wrapper whose native library handle is null is treated as a load failure.
        if (mp65Dll.MP65Lib == null)
            throw new MP65TerminalException("Failed to load the dll");

        // Reassigns the static UTF-8 charset, encoder and decoder used by bb_to_str, so each
        // construction replaces the shared instances.
        charset = Charset.forName("UTF-8");
        encoder = charset.newEncoder();
        decoder = charset.newDecoder();
    }

    private void testSwp() throws MP65TerminalException {
        testSendApdu(PROTOCOL_SWP);
    }

    /**
     * Runs one session in the order init, open, two APDUs, close, with level 2 logging, and prints
     * how many wall-clock milliseconds the second APDU took. init receives only the protocol name,
     * so voltage, frequency and port take their defaults.
     */
    private void testSendApdu(String protocol) throws MP65TerminalException {

        byte[] rapdu;

        logLevel = 2;

        /* TEST CASE A */
        {
            init(protocol);

            open();


            logMessage("select |myapp", 2);

            // A SELECT command (INS 0xA4, P1 0x04) with Lc 5, the five ASCII bytes of myapp and a
            // trailing 0. The ISO7816 path sends it with Lc 5 and its default Le of 0xFF.
            rapdu = sendApdu(new byte[]{0, (byte) 0xa4, 4, 0, 5, 'm', 'y', 'a', 'p', 'p', 0});
            if (rapdu != null) {
                logMessage("<- RAPDU: " + HexDump(rapdu), 1);
            }

            long millis = System.currentTimeMillis();

            // Runs once; raising the bound repeats the command, and the printed time then covers
            // all repetitions.
            for (int z = 0; z < 1; z++) {
                rapdu = sendApdu(new byte[]{0, 8, 0, 0x10, 0});
                if (rapdu != null) {
                    logMessage("<- RAPDU: " + HexDump(rapdu), 1);
                }
            }
            long estimatedTime = System.currentTimeMillis() - millis;

            System.out.println(String.format("estimatedTime %d", estimatedTime));


            close();
        }

    }

    /**
     * Reads the voltage field at the given index. It relies on protocol already holding this
     * call's result, because both the missing-field default and the fallback after a parse failure
     * depend on it. With "ISO7816" alone, the split yields one element and voltage becomes 5000.
     */
    private void extractVoltage(String[] components, int position) {
        if (components.length > position && !components[position].isEmpty()) {
            try {
                voltage = Integer.valueOf(components[position]);
            } catch (Exception ex) {
                // Integer.valueOf throws NumberFormatException for text such as "3V". The default
                // is stored before the RuntimeException leaves, so the field holds a usable value
                // even when the caller stops.
                if (protocol.equals(PROTOCOL_ISO7816)) {
                    voltage = VOLTAGE_ISO7816;
                } else {
                    voltage = VOLTAGE_SWP;
                }
                throw new RuntimeException(
                        "Illegal value for reader voltage, Default value assumed.");
            }

        } else {
            if ((protocol.equals(PROTOCOL_ISO7816))) {
                voltage = VOLTAGE_ISO7816;
            } else {
                voltage = VOLTAGE_SWP;
            }
        }
    }

    /**
     * SWP or ISO7816 is accepted in any case and stored in upper case. Anything else sets SWP and throws.
     * A missing or empty field sets SWP.
     */
    private void extractProtocol(String[] components, int position) {
        if (components.length > position && !components[position].isEmpty()) {
            // Holds the raw text only until one of the branches below replaces it, so protocol
            // always ends as one of the two constants.
            protocol = components[position];
            if (PROTOCOL_SWP.equalsIgnoreCase(components[position])) {
                protocol = PROTOCOL_SWP;
            } else if (PROTOCOL_ISO7816.equalsIgnoreCase(components[position])) {
                protocol = PROTOCOL_ISO7816;
            } else {
                protocol = PROTOCOL_SWP;
                throw new RuntimeException(
                        "Illegal value for reader protocol, Default value assumed.");
            }
        } else {
            protocol = PROTOCOL_SWP;
        }
    }

    /**
     * Parses the third field as the clock frequency. "SWP::4000000" keeps 4000000, while the empty
     * voltage field falls back to 1800. A non-numeric field stores DEFAULT_FREQUENCY and then
     * throws.
     */
    private void extractFrequency(String[] components, int position) {
        if (components.length > position
                && !components[position].isEmpty()) {
            try {
                freq = Integer.valueOf(components[position]);
            } catch (Exception ex) {
                freq = DEFAULT_FREQUENCY;
                throw new RuntimeException(
                        "Illegal value for reader frequency, Default value assumed.");
            }
        } else {
            freq = DEFAULT_FREQUENCY;
        }
    }

    /**
     * Returns the fourth field as is, or USB when it is missing or empty; unlike the protocol,
     * voltage and frequency extractors it sets no field itself.
     */
    private String extractPort(String[] components, int position) {
        String port = DEFAULT_PORT;
        if (components.length > position && !components[position].isEmpty()) {
            port = components[position];
        }
        return port;
    }

    /**
     * Returns the fifth field, or an empty string when there is none, which init takes to mean no
     * serial number.
     */
    private String extractConnSerialNumber(String[] components, int position) {
        String serNumber = "";
        if (components.length > position && !components[position].isEmpty()) {
            serNumber = components[position];
        }
        return serNumber;
    }

    /**
     * Fields are split on colons in the order protocol, voltage, frequency, port, serial. So
     * "ISO7816:3000:4000000:USB:1234" gives protocol ISO7816, voltage 3000, frequency 4000000 and
     * port "USB:1234". split drops trailing empty pieces, and missing fields take their defaults.
     * A null argument leaves all settings unchanged. The extractors run in order and may throw
     * RuntimeException, so a bad voltage leaves frequency and port as they were before this call.
     */
    public void init(String arg) {
        logMessage(String.format("init=%s", arg));
        if (arg != null) {
            String args = arg + ":";
            String[] components = new String(args).split(":");
            extractProtocol(components, 0);
            extractVoltage(components, 1);
            extractFrequency(components, 2);
            String connType = extractPort(components, 3);
            String connAddress = extractConnSerialNumber(components, 4);
            // The port is the connection type, optionally followed by the device serial number.
            if (!connAddress.equals("")) {
                port = (connType + ":" + connAddress).trim();
            } else {
                port = connType.trim();
            }
        }
    }

    /**
     * Returns true for 0. Any other code is formatted with its decimal and hex values and its
     * ErrorCode description; for example, 218 becomes "MPS_OnCmm Error Code 218 / 0xDA 'Card
     * absent'". The message is then either thrown as an Exception or printed to standard error
     * with false returned. Callers cast native results to short first, so a negative code such as
     * -1 prints as 0xFFFFFFFF.
     */
    private boolean checkAndDisplayError(int ret, String fctName,
                                         boolean raiseException) throws Exception {
        if (ret != 0) {
            String msg = String.format("%s Error Code %d / 0x%X '%s'", fctName, (int) ret, (int) ret,
                    ErrorCode.getDescription(ret));
            if (raiseException)
                throw new Exception(msg);
            else {
                System.err.println(msg);
                return false;
            }
        }
        return true;
    }

    /**
     * Non-throwing form: on a nonzero code it prints the message and returns false. The declared
     * Exception comes from the shared three-argument method.
     */
    private boolean checkAndDisplayError(int ret, String fctName)
            throws Exception {
        return checkAndDisplayError(ret, fctName, false);
    }

    /**
     * Power-cycles the card in ISO mode: power off, ISO open, select voltage, then power on at
     * freq while the ATR is read, and finally log IFSD and BWT. Unlike iso7816Reset, it neither
     * stops on failed steps nor changes parameters or card state; any exception is printed and
     * null returned.
     */
    private byte[] iso7816ResetOld() {

        short ret;

        try {

            ret = (short) mp65Dll.MPS_OffCmm(new Object[] {CPL0});
            logMessage(String.format("MPS_OffCmm ret: 0x%04X", (int) ret));


            ret = (short) mp65Dll.MPS_IsoOpen(new Object[] {CPL0});
            logMessage(String.format("MPS_IsoOpen ret: 0x%04X", (int) ret));

            ret = (short) mp65Dll.MPS_VCCSelectMV(new Object[] {CPL0, (int) voltage});
            logMessage(String.format("MPS_VCCSelectMV ret: 0x%04X", (int) ret));

            // MPS_OnCmm writes the ATR length into the one-element short buffer and the ATR bytes
            // into the 256-byte buffer; both are read from index 0 afterwards.
            ShortBuffer atrLengthBuffer = ShortBuffer.allocate(1);
            ByteBuffer atrBuffer = ByteBuffer.allocate(256);

            ret = (short) mp65Dll.MPS_OnCmm(new Object[] {CPL0, (int) this.freq, atrLengthBuffer, atrBuffer});
            logMessage(String.format("MPS_OnCmm ret: 0x%04X / %d", (int) ret, (int) ret));

            short atrLength = atrLengthBuffer.get();
            this.atr = new byte[atrLength];
            atrBuffer.get(atr, 0, atrLength);

            // pDWParam receives each parameter value through its pointer and is reused for every
            // read, so each value must be logged before the next call.
            IntByReference pDWParam = new IntByReference(0);
            IntBuffer pBWParam = IntBuffer.allocate(1);

            ret = (short) mp65Dll.MPS_GetProtocolParameters(new Object[] {this.CPL0, CPP_IFSD, pDWParam.getPointer(), 0, pBWParam});
            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            logMessage(String.format("CPP_IFSD parameter: %d", pDWParam.getValue()));

            ret = (short) mp65Dll.MPS_GetProtocolParameters(new Object[] {this.CPL0, CPP_BWT, pDWParam.getPointer(), 0, pBWParam});
            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            logMessage(String.format("CPP_BWT parameter: %d", pDWParam.getValue()));

            return atr;

        } catch (Exception e) {
            System.err.println(e.toString());
        }

        return null;
    }

    /**
     * Activates the card over ISO7816 and tunes its protocol. ISO open, voltage selection and
     * MPS_OnCmm must succeed, except that an invalid-ATR code (209) from MPS_OnCmm is accepted and
     * the sequence continues. It then adjusts parameters and sends a PPS; only if the PPS succeeds
     * does it copy the ATR captured by MPS_OnCmm into atr and mark the card active and present.
     * The parameter reads and writes only print their errors.
     */
    private byte[] iso7816Reset() {

        short ret;

        try {
            ret = (short) mp65Dll.MPS_IsoOpen(new Object[] {CPL0});
            logMessage(String.format("MPS_IsoOpen ret: 0x%04X", ret));
            if (!checkAndDisplayError(ret, "MPS_IsoOpen"))
                return null;

            ret = (short) mp65Dll.MPS_VCCSelectMV(new Object[] {CPL0, (int) this.voltage});
            logMessage(String.format("MPS_VCCSelectMV ret: 0x%04X", ret));
            if (!checkAndDisplayError(ret, "MPS_VCCSelectMV"))
                return null;

            ShortBuffer atrLengthBuffer = ShortBuffer.allocate(1);
            ByteBuffer atrBuffer = ByteBuffer.allocate(256);

            ret = (short) mp65Dll.MPS_OnCmm(new Object[] {CPL0, (int) this.freq, atrLengthBuffer, atrBuffer});
            // checkAndDisplayError prints even the accepted 209 code; the extra comparison keeps
            // that one case from returning null.
            if (!checkAndDisplayError(ret, "MPS_OnCmm") && ret != ErrorCode.CRET_INVALID_RESET.getValue())
                return null;
            else if (ret == ErrorCode.CRET_INVALID_RESET.getValue()) {
                // TODO: something to do when CRET_INVALID_RESET occurs ?
            }

            int dwParam = 0;
            // Pointer.createConstant passes the number itself in the pointer-sized argument, not
            // the address of a variable; the same form carries the IFSD and BWT defaults below.
            checkAndDisplayError((short) mp65Dll.MPS_ChangeProtocolParameters(new Object[] {CPL0, new Integer(12), Pointer.createConstant(1), new Integer(0)}), "MPS_ChangeProtocolParameters");
            IntByReference pDWParam = new IntByReference(0);
            IntBuffer pBWParam = IntBuffer.allocate(1);
            pointer = pDWParam.getPointer();


            checkAndDisplayError((short) mp65Dll.MPS_GetProtocolParameters(new Object[] {this.CPL0, CPP_IFSD, pointer, 0, pBWParam}),
                    "MPS_GetProtocolParameters");

            dwParam = pDWParam.getValue();
            logMessage(String.format("CPP_IFSD parameter: %d", dwParam));

            // An IFSD under 0x20 is replaced with 254: a card reporting 16 gets 254, while one
            // reporting 32 keeps 32.
            if (dwParam < 0x20) {
                logMessage("set CPP_IFSD...");
                pointer = Pointer.createConstant(this.IFSD_DEFAULT);
                checkAndDisplayError((short) mp65Dll.MPS_ChangeProtocolParameters(new Object[] {CPL0, new Integer(CPP_IFSD), pointer, new Integer(0)}),
                        "MPS_ChangeProtocolParameters");
            }

            // The output pointer is restored after the constant pointer above, so the next read
            // lands in pDWParam again.
            pointer = pDWParam.getPointer();
            checkAndDisplayError((short) mp65Dll.MPS_GetProtocolParameters(new Object[] {this.CPL0, CPP_BWT, pointer, 0, pBWParam}),
                    "MPS_GetProtocolParameters");

            dwParam = pDWParam.getValue();
            logMessage(String.format("CPP_BWT parameter: %d", dwParam));

            // Only a BWT of exactly 0 is replaced, with 100; any nonzero value is kept.
            if (dwParam == 0) {
                pointer = Pointer.createConstant(BWT_DEFAULT);
                checkAndDisplayError((short) mp65Dll.MPS_ChangeProtocolParameters(new Object[] {CPL0, new Integer(CPP_BWT), pointer, new Integer(0)}),
                        "MPS_ChangeProtocolParameters");
            }

            pointer = pDWParam.getPointer();
            checkAndDisplayError((short) mp65Dll.MPS_GetProtocolParameters(new Object[] {this.CPL0, CPP_WWT, pointer, 0, pBWParam}),
                    "MPS_GetProtocolParameters");

            dwParam = pDWParam.getValue();
            logMessage(String.format("CPP_WWT parameter: %d", dwParam));

            // MPS_SendPPS2 takes the fixed request value and writes its answer through the pointer
            // into pDWParam, which is logged next. A failure here returns null before atr is set.
            pointer = pDWParam.getPointer();
            dwParam = 0x11970000;
            logMessage(String.format("PPS parameter: 0x%x", dwParam & 0xFFFFFFFF));
            ret = (short) mp65Dll.MPS_SendPPS2(new Object[] {CPL0, dwParam, pointer});
            if (!checkAndDisplayError(ret, "MPS_SendPPS2"))
                return null;

            dwParam = pDWParam.getValue();
            logMessage(String.format("PPS parameter: 0x%x", dwParam & 0xFFFFFFFF));

            // The ATR bytes were captured earlier by MPS_OnCmm. They are copied only now, so atr
            // stays unchanged when a later step returns null.
            short atrLength = atrLengthBuffer.get();
            this.atr = new byte[atrLength];
            atrBuffer.get(atr, 0, atrLength);
            dumpHex("ATR: ", atr);

            // The card counts as active only after the full sequence, and close relies on this
            // flag to decide whether to power the card off.
            this.card_activated = true;
            this.card_state = CARD_PRESENT;

            return atr;

        } catch (Exception e) {
            System.err.println(e.toString());
        }

        return null;
    }

    /**
     * Starts the session on the port set by init. OpenCommunication runs only while the static
     * flag is clear, and sets the flag on success. The firmware version is logged, then the
     * resource is opened in blocking mode with one close-and-retry on failure, and opened records
     * the final outcome. The voltage is selected whatever the earlier steps returned, and nothing
     * is returned or thrown.
     */
    public void open() {

        short ret;

        logMessage("open");

        if (!openCommunicationCalled) {
            ret = (short) mp65Dll.OpenCommunication(new Object[] {new String(port)});
            logMessage(String.format("OpenCommunication ret: 0x%04X", ret));
            if (ret == 0)
                openCommunicationCalled = true;
        }

        ByteBuffer verBuffer = ByteBuffer.allocate(256);
        ret = (short) mp65Dll.MPS_GetVersion(new Object[] {verBuffer});
        // bb_to_str decodes all 256 bytes of the buffer, so the unused zero bytes are stripped
        // before logging.
        logMessage(String.format("MPS_GetVersion ret: 0x%04X", ret) + " verBuffer=" + bb_to_str(verBuffer).replaceAll("\0", ""));

        ret = (short) mp65Dll.MPOS_OpenResource(new Object[] {this.resid, CPL0, blockingMode.BLOCKING.toInt()});
        logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));
        if (ret != 0) { // release the resource and retry once
            ret = (short) mp65Dll.MPOS_CloseResource(new Object[] {this.resid, CPL0});
            logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));
            ret = (short) mp65Dll.MPOS_OpenResource(new Object[] {this.resid, CPL0, blockingMode.BLOCKING.toInt()});
            logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));
        }
        if (ret == 0)
            opened = true;

        ret = (short) mp65Dll.MPS_VCCSelectMV(new Object[] {CPL0, (int) this.voltage});
        logMessage(String.format("MPS_VCCSelectMV ret: 0x%04X", ret));
    }

    /**
     * Dispatches on protocol, which extractProtocol always stores as one of the two exact
     * constants, so plain equals matches; anything but SWP takes the ISO7816 path.
     */
    public byte[] getAtr() {
        if (this.protocol.equals(PROTOCOL_SWP))
            return swpGetAtr();
        else
            return iso7816Reset();
    }

    /**
     * Builds a log label from the instruction byte at index 1, adds details from bytes 2 to 4 for
     * SET_PARAMETER and CREATE_PIPE, and adds a prefix when bit 0x80 of byte 0 marks the end of
     * chaining. For 0x81 0x01 0x05 it returns that prefix followed by "ANY_SET_PARAMETER(PIPE 1
     * ...) reg idx=5". The frame must hold at least two bytes, and five for CREATE_PIPE.
     */
    private String getFrameInfo(byte[] frameBuffer) {
        String pipeindent = "";

        String evt = "???";
        switch (frameBuffer[1] & 0xFF) {
            case ANY_SET_PARAMETER: {
                evt = "ANY_SET_PARAMETER" + String.format("(PIPE %d ...) reg idx=%d", frameBuffer[0] & 0x0F, frameBuffer[2] & 0xFF);
            }
            break;

            case ANY_GET_PARAMETER: {
                evt = "ANY_GET_PARAMETER";
            }
            break;

            case ANY_OPEN_PIPE: {
                evt = "ANY_OPEN_PIPE";
            }
            break;

            case ANY_CLOSE_PIPE: {
                evt = "ANY_CLOSE_PIPE";
            }
            break;

            // Codes 0x05 to 0x0F have no name here and are labelled RFU.
            case 0x05:
            case 0x06:
            case 0x07:
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
            case 0x0C:
            case 0x0D:
            case 0x0E:
            case 0x0F: {
                evt = "RFU";
            }
            break;

            case 0x10: { // ADM_CREATE_PIPE
                evt = "ADM_CREATE_PIPE" + String.format("(%s, %s, %s)", getGate(frameBuffer[2]), getHost(frameBuffer[3]), getGate(frameBuffer[4]));
            }
            break;

            case 0x11: { // ADM_DELETE_PIPE
                evt = "ADM_DELETE_PIPE";
            }
            break;

            case 0x12: { // ADM_NOTIFY_PIPE_CREATED
                evt = "ADM_NOTIFY_PIPE_CREATED";
            }
            break;

            case 0x13: { // ADM_NOTIFY_PIPE_DELETED
                evt = "ADM_NOTIFY_PIPE_DELETED";
            }
            break;

            case 0x14: { // ADM_CLEAR_ALL_PIPE
                evt = "ADM_CLEAR_ALL_PIPE";
            }
            break;

            case 0x15: { // ADM_NOTIFY_ALL_PIPE_CLEARED
                evt = "ADM_NOTIFY_ALL_PIPE_CLEARED";
            }
            break;

            default: {
                evt = "???";
            }
        }

        if ((frameBuffer[0] & 0x80) == 0x80) {
            pipeindent = "END chaning ";
        }

        return pipeindent + evt;
    }

    /**
     * Activates the SWP link and plays the host-controller side of the HCI setup until the card
     * sends its session identifier. It then asks the APDU pipe for data and uses the payload of
     * the answer as the ATR. It returns null if reading the LLC parameter, turning the LLC on or
     * reading a frame fails.
     */
    private byte[] swpGetAtr() {
        short ret;

        // A stored ATR means the link was brought up before without close, which is what clears
        // atr, so the LLC is switched off before starting again.
        if (this.atr != null) {
            ret = (short) mp65Dll.MPS_LlcOff(new Object[] {CPL0});
            logMessage(String.format("MPS_LlcOff ret: 0x%04X", (int) ret));
        }

        IntByReference pDWParam = new IntByReference(0);
        IntBuffer pBWParam = IntBuffer.allocate(1);

        // These two results are only logged; the first checked step is the parameter read below.
        ret = (short) mp65Dll.MPS_SwpOpen(new Object[] {CPL0});
        logMessage(String.format("MPS_SwpOpen ret: 0x%04X", ret));

        ret = (short) mp65Dll.MPS_LlcOpen(new Object[] {CPL0, 0});
        logMessage(String.format("MPS_LlcOpen ret: 0x%04X", ret));

        ret = (short) mp65Dll.MPS_LlcGetParameters(new Object[] {CPL0, LLC_CP_ACT_TS2_RES_TIMEOUT, pDWParam.getPointer(), 0, pBWParam});
        try {
            if (!checkAndDisplayError(ret, "MPS_LlcGetParameters")) {
                System.err.println("MPS_LlcGetParameters error");
                return null;
            }
            logMessage(String.format("LLC_CP_ACT_TS2_RES_TIMEOUT parameter: %d", pDWParam.getValue()));
        } catch (Exception e) {
            logStatus();
            return null;
        }

        // This call brings the link up. On failure the link status is logged and null returned.
        ret = (short) mp65Dll.MPS_LlcOn(new Object[] {CPL0});
        logMessage(String.format("MPS_LlcOn ret: 0x%04X", ret));
        if (ret != 0) {
            logStatus();
            return null;
        }

        ret = (short) mp65Dll.MPS_LlcReset(new Object[] {CPL0, 0});
        logMessage(String.format("MPS_LlcReset ret: 0x%04X", ret));

        // Pipe ids handed out to the card. Each create request increments this before use, so the
        // first pipe gets 2, the next 3, and so on.
        byte pipe_idx = 0x01;
        boolean loop = true;
        String evtInfo = "";

        // Answers each frame the card sends until it sees a frame starting 0x81 0x01 0x01; that
        // frame is still answered before the loop ends. Each answer echoes the received first
        // byte, adds 0x80, and appends any payload built by the switch.
        do {

            byte[] frameAct = new byte[0];

            byte[] frameBuffer = LlcReadFrame();
            if (frameBuffer == null) {
                logStatus();
                return null;
            }

            switch (frameBuffer[1] & 0xFF) {

                case ANY_SET_PARAMETER: {
                    evtInfo = "ANY_SET_PARAMETER" + String.format("(PIPE %d ...) reg idx=%d", frameBuffer[0] & 0x0F, frameBuffer[2] & 0xFF);
                }
                break;

                case ANY_GET_PARAMETER: {
                    evtInfo = "ANY_GET_PARAMETER";
                    // reply with 8 bytes of 0xFF
                    frameAct = new byte[8];
                    frameAct[0] = (byte) 0xFF;
                    frameAct[1] = (byte) 0xFF;
                    frameAct[2] = (byte) 0xFF;
                    frameAct[3] = (byte) 0xFF;
                    frameAct[4] = (byte) 0xFF;
                    frameAct[5] = (byte) 0xFF;
                    frameAct[6] = (byte) 0xFF;
                    frameAct[7] = (byte) 0xFF;
                }
                break;

                case ANY_OPEN_PIPE: {
                    evtInfo = "ANY_OPEN_PIPE";
                }
                break;

                case ANY_CLOSE_PIPE: {
                    evtInfo = "ANY_CLOSE_PIPE";
                }
                break;

                case 0x05:
                case 0x06:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0A:
                case 0x0B:
                case 0x0C:
                case 0x0D:
                case 0x0E:
                case 0x0F: {
                    evtInfo = "RFU";
                }
                break;

                case 0x10: { // ADM_CREATE_PIPE
                    evtInfo = String.format("ADM_CREATE_PIPE(%s, %s, %s)", getGate(frameBuffer[2]), getHost(frameBuffer[3]), getGate(frameBuffer[4]));

                    // Reply --> CREATED PIPE
                    pipe_idx++;

                    // For a request 0x81 0x10 0xF0 0x00 0xF0, pipe_idx becomes 2, APDU_Gate
                    // becomes 2, and the answer is 0x81 0x80 0x02 0xF0 0x00 0xF0 0x02: a 0x02
                    // byte, the three requested bytes, then the new pipe id. A later request for
                    // gate 0xF0 would move APDU_Gate to the newer pipe.
                    if (frameBuffer[2] == (byte) 0xF0) {
                        APDU_Gate = pipe_idx;
                    }

                    frameAct = new byte[5];
                    frameAct[0] = 0x02;
                    frameAct[1] = frameBuffer[2];
                    frameAct[2] = frameBuffer[3];
                    frameAct[3] = frameBuffer[4];
                    frameAct[4] = pipe_idx; // Pipe ID

                }
                break;

                case 0x11: { // ADM_DELETE_PIPE
                    evtInfo = "ADM_DELETE_PIPE";
                }
                break;

                case 0x12: { // ADM_NOTIFY_PIPE_CREATED
                    evtInfo = "ADM_NOTIFY_PIPE_CREATED";
                }
                break;

                case 0x13: { // ADM_NOTIFY_PIPE_DELETED
                    evtInfo = "ADM_NOTIFY_PIPE_DELETED";
                }
                break;

                case 0x14: { // ADM_CLEAR_ALL_PIPE
                    evtInfo = "ADM_CLEAR_ALL_PIPE";
                }
                break;

                case 0x15: { // ADM_NOTIFY_ALL_PIPE_CLEARED
                    evtInfo = "ADM_NOTIFY_ALL_PIPE_CLEARED";
                }
                break;

                default: {
                    evtInfo = "???";
                }
            }

            // Every answer starts with the received first byte and 0x80, so a request that has no
            // payload case gets a two-byte reply.
            byte[] response = new byte[2 + frameAct.length];

            System.arraycopy(new byte[] {frameBuffer[0], (byte) 0x80}, 0, response, 0, 2);

            if (frameAct.length > 0) {
                System.arraycopy(frameAct, 0, response, 2, frameAct.length);
            }

            // Only the first three bytes are compared for the end marker, while the SET HOST TYPE
            // command must match all five bytes of a five-byte frame.
            byte[] sessionIdentifier = new byte[] {(byte) 0x81, (byte) 0x01, (byte) 0x01};
            byte[] setHostCmdRel12 = new byte[] {(byte) 0x81, (byte) 0x01, (byte) 0x06, 0x03, 0x00};

            if ((sessionIdentifier[0] == frameBuffer[0]) && (sessionIdentifier[1] == frameBuffer[1]) && (sessionIdentifier[2] == frameBuffer[2])) {
                loop = false;
                logMessage("loop=false SESSION_IDENTIFIER");
            } else if ((frameBuffer.length == 5))
                if (((setHostCmdRel12[0] == frameBuffer[0]) && (setHostCmdRel12[1] == frameBuffer[1]) && (setHostCmdRel12[2] == frameBuffer[2])
                        && (setHostCmdRel12[3] == frameBuffer[3]) && (setHostCmdRel12[4] == frameBuffer[4]))) { // SET HOST TYPE
                    response[1] = (byte) 0x87; // ANY_E_CMD_NOT_SUPPORTED
                    logMessage("Recevied Release ETSI Rel12 command - SET HOST TYPE- Sending ANY_E_CMD_NOT_SUPPORTED");
                }

            // Every frame, including the one that ends the loop, is answered before the next one
            // is read.
            LlcWriteFrame(response);

        } while (loop);

        // Sends instruction 2, which equals ANY_GET_PARAMETER, for register 1 on the APDU pipe
        // with the end bit set; the card's answer on that pipe becomes the ATR.
        LlcWriteFrame(new byte[] {(byte) (APDU_Gate | (byte) 0x80), (byte) 0x02, (byte) 0x01});

        loop = true;
        byte[] frameBuffer;
        // Reads until a frame of at least two bytes starts with the APDU pipe id plus 0x80,
        // acknowledging any other frame with its first byte and 0x80. loop turns false only inside
        // the length check, so the frame left after the loop always has two or more bytes.
        do {
            frameBuffer = LlcReadFrame();
            if (frameBuffer == null) {
                logStatus();
                return null;
            }
            if ((frameBuffer != null) && (frameBuffer.length >= 2)) {
                loop = ((frameBuffer[0] & 0xFF) != (APDU_Gate | 0x80));
            }

            // an empty frame has no header to acknowledge
            if (loop && frameBuffer.length > 0) {
                LlcWriteFrame(new byte[] {frameBuffer[0], (byte) 0x80});
            }

        } while (loop);

        // The ATR is the payload after the two header bytes. A bare two-byte answer carries no
        // payload, so a fixed nine-byte value is stored instead.
        byte[] apdu = new byte[frameBuffer.length - 2];
        if (frameBuffer.length > 2) {
            System.arraycopy(frameBuffer, 2, apdu, 0, apdu.length);
        } else {
            apdu = new byte[] {(byte) 0x3b, 0x07, 0x4e, 0x4f, 0x20, 0x41, 0x54, 0x52, 0x21};
        }

        logMessage("ATR: " + HexDump(apdu));

        // card_state is left as it was on this path.
        this.atr = apdu;
        this.card_activated = true;

        return this.atr;

    }

    /**
     * Reads the ACT status into a one-element buffer and logs it with the call's return code;
     * called after failed SWP steps so the log shows the link state.
     */
    private void logStatus() {
        short ret;
        IntBuffer stateBuffer = IntBuffer.allocate(1);

        ret = (short) mp65Dll.MPS_LlcStatus(new Object[] {CPL0, ACT_STATUS, stateBuffer});
        int state = stateBuffer.get();

        logMessage(String.format("MPS_LlcStatus ret: 0x%04X Status=%d", ret, state));
    }

    /**
     * Dispatches the teardown the same way getAtr dispatches activation, then clears atr so that
     * the next SWP activation skips the LlcOff step.
     */
    public void close() {
        if (this.protocol.equals(PROTOCOL_SWP)) {
            swpClose();
        } else {
            iso7816Close();
        }
        this.atr = null;
    }

    /**
     * Powers the card off only if it was activated, then closes the resource. Communication is
     * closed and the static flag cleared only when the resource close returns 0, so after a failed
     * close the next open skips OpenCommunication.
     */
    private void iso7816Close() {

        short ret;

        if (this.card_activated) {
            ret = (short) mp65Dll.MPS_OffCmm(new Object[] {CPL0});
            logMessage(String.format("MPS_OffCmm ret: 0x%04X", (int) ret));
            this.card_activated = false;
            this.card_state = NOT_CONNECTED;
        }

        ret = (short) mp65Dll.MPOS_CloseResource(new Object[] {this.resid, CPL0});
        logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));
        if (ret == 0) {
            ret = (short) mp65Dll.CloseCommunication(new Object[] {});
            logMessage(String.format("CloseCommunication ret: 0x%04X", ret));
            openCommunicationCalled = false;
        }
    }

    /**
     * Resets the LLC and logs the result; the code is neither checked nor returned.
     */
    private void LlcReset(){
        int ret = mp65Dll.MPS_LlcReset(new Object[] {CPL0, 0});
        logMessage(String.format("MPS_LlcReset ret: 0x%04X", (int) ret));
        return;
    }

    /**
     * Tears down the SWP stack in the reverse of the order swpGetAtr builds it (LLC off, LLC
     * close, then SWP close), but only when the card was activated. If the resource was opened, it
     * also closes the resource and communication without checking either result, and clears both
     * flags.
     */
    private void swpClose() {
        short ret;

        if (this.card_activated) {
            ret = (short) mp65Dll.MPS_LlcOff(new Object[] {CPL0});
            logMessage(String.format("MPS_LlcOff ret: 0x%04X", (int) ret));

            ret = (short) mp65Dll.MPS_LlcClose(new Object[] {CPL0});
            logMessage(String.format("MPS_LlcClose ret: 0x%04X", (int) ret));

            ret = (short) mp65Dll.MPS_SwpClose(new Object[] {CPL0});
            logMessage(String.format("MPS_SwpClose ret: 0x%04X", (int) ret));

            this.card_activated = false;
            this.card_state = NOT_CONNECTED;
        }

        if (opened) {
            ret = (short) mp65Dll.MPOS_CloseResource(new Object[] {this.resid, CPL0});
            logMessage(String.format("MPOS_CloseResource ret: 0x%04X", (int) ret));

            ret = (short) mp65Dll.CloseCommunication(new Object[] {});
            logMessage(String.format("CloseCommunication ret: 0x%04X", (int) ret));

            openCommunicationCalled = false;
            opened = false;
        }

        return;
    }

    /**
     * Waits, polling every 10 ms, until the write queue count drops below 2. It returns the last
     * MPS_LlcStatus code, or -1 if the sleep is interrupted. Reaching the deadline is not
     * reported, so after ten seconds with the count still at 2 or more it returns 0 and the caller
     * writes anyway.
     */
    private short swpWaitForWriteFrame() {

        int frameReady = 0;
        int frameSize = 0;

        short ret = 0;

        Date date_timeout = new Date(System.currentTimeMillis() + this.readwriteTimeout);

        // wait while the write queue holds two or more frames
        do {
            IntBuffer stateBuffer = IntBuffer.allocate(1);

            ret = (short) mp65Dll.MPS_LlcStatus(new Object[] {CPL0, SHDLC_IOWRITE, stateBuffer});
            frameSize = stateBuffer.get();

            if (frameSize >= 2) {
                try {
                    Thread.sleep(10); // milliseconds
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ret = -1;
                }
            }

        } while ((ret == 0) && (frameSize >= 2) && date_timeout.after(new Date()));

        return ret;
    }

    /**
     * Waits for room in the write queue, then hands the frame and its length to MPS_LlcWriteFrame
     * and logs the frame in hex with a time stamp at level 1. A nonzero wait result is returned
     * without writing; otherwise the native code is returned, which every caller treats as success
     * when it is 0.
     */
    private int LlcWriteFrame(byte[] pDataBuffer) {
        short ret;

        ret = swpWaitForWriteFrame();
        if (ret != 0) {
            logMessage(String.format("swpWaitForWriteFrame ret: 0x%04X", ret));
            return ret;
        }

        IntBuffer fLengthBuffer = IntBuffer.allocate(1);
        fLengthBuffer.rewind();

        ByteBuffer dwBuffer = ByteBuffer.allocate(pDataBuffer.length);

        fLengthBuffer.put(pDataBuffer.length);
        dwBuffer.put(pDataBuffer);

        // Both buffers are rewound after filling so the native call sees them from index 0.
        fLengthBuffer.rewind();
        dwBuffer.rewind();

        ret = (short) mp65Dll.MPS_LlcWriteFrame(new Object[] {CPL0, 0, fLengthBuffer, dwBuffer});
        logMessage(String.format("MPS_LlcWriteFrame ret: 0x%04X", ret));

        logMessage(String.format("W %s %s", HexDump(pDataBuffer), getTimeStamp()), 1);

        return ret;
    }


    /**
     * Current time in the H:mm:ss:SSS pattern, for example 9:05:07:042.
     */
    String getTimeStamp() {
        Date dt = Calendar.getInstance().getTime();
        return simple_date_format.format(dt);
    }

    /**
     * Returns one frame, or null if the wait or the native read fails. A frame equal to the APDU
     * pipe id plus 0x80, then EVT_WTX, then 0x40 is logged and dropped and reading repeats, so
     * callers never see these WTX frames. During swpGetAtr, before the pipe id is known, that
     * pattern starts with 0x80.
     */
    private byte[] LlcReadFrame() {

        boolean loop = false;
        byte[] frame = new byte[0];
        do {

            int frameReady = swpWaitForReadFrame() ? 1 : 0;
            if (frameReady == 0) {
                logMessage("swpWaitForReadFrame false");
                return null;
            }

            IntBuffer fLengthBuffer = IntBuffer.allocate(1);
            fLengthBuffer.put(0xFF); // This is the size of the frame we want to read
            fLengthBuffer.rewind();

            ByteBuffer dwBuffer = ByteBuffer.allocate(0xFF); // This is the size of the buffer for incoming frame

            short ret = (short) mp65Dll.MPS_LlcReadFrame(new Object[] {CPL0, 0, fLengthBuffer, dwBuffer});

            logMessage(String.format("MPS_LlcReadFrame ret: 0x%04X", (int) ret));
            if (ret != 0) {
                logMessage("LlcReadFrame: ret: " + ret);
                return null;
            }
            // On return the length buffer holds the number of bytes actually read, at most 255,
            // and that number sizes the copy out of the data buffer.
            int size = fLengthBuffer.get();

            frame = new byte[size];

            dwBuffer.get(frame, 0, size);

            logMessage(String.format("R %s %s", HexDump(frame), getTimeStamp()), 1);
            loop = Arrays.equals(frame, new byte[] {(byte) (APDU_Gate | (byte) 0x80), EVT_WTX, (byte) 0x40}); // WTX ==> New iteration
        } while (loop);
        return frame;
    }


    /**
     * Sends a command APDU to the card over the selected protocol (SWP or ISO7816).
     *
     * @param cmd: a command APDU to be transfered to the card
     * @return the response APDU received from the card
     */
    public byte[] sendApdu(byte[] cmd) throws MP65TerminalException {

        byte[] rapdu = null;

        {

            // Cleared first so that a failed exchange leaves 0. The measurement divides nanoTime
            // by 1000, giving microseconds that are also added to processTimeTrans.
            processTimeLastAPDU = 0L;
            long processTimeStart = (System.nanoTime() / 1000L);

            if ((cmd.length >= 4) && (((int) cmd[0] & 0xFF) == 0xFF)) { // Pseudo-APDU. Application-specific case!
                // Only the side effect, such as a new log level, is used; the returned status word
                // is dropped, and the command is still sent to the card below.
                handlePseudoApdu(cmd);
            }

            // Both comparisons ignore case.
            if (this.protocol.equalsIgnoreCase(PROTOCOL_SWP)) {
                rapdu = swpSendApdu(cmd);
            } else if (this.protocol.equalsIgnoreCase(PROTOCOL_ISO7816)) {
                rapdu = iso7816SendApdu(cmd);
            } else {
                throw new MP65TerminalException(
                        "Invalid protocol value. MP65 Terminal supports SWP and ISO7816 protocol!");
            }
            processTimeLastAPDU = ((System.nanoTime() / 1000L) - processTimeStart);
            processTimeTrans += processTimeLastAPDU;
        }

        return rapdu;
    }

    /**
     * Sends a short or extended command through MPS_SendAPDU and returns the response data
     * followed by SW1 and SW2. It reads CLA, INS, P1 and P2 first, so cmd needs at least four
     * bytes. A failed native call returns an empty array with no status word, and any exception is
     * printed and the empty array returned.
     */
    private byte[] iso7816SendApdu(byte[] cmd) {

        byte[] rapdu = new byte[0];

        // Get the CLA, INS, P1, P2 for the ISO7816 command header
        byte cla = cmd[0];
        byte ins = cmd[1];
        byte p1 = cmd[2];
        byte p2 = cmd[3];

        short ret;
        IntBuffer wLeFieldLenBuffer = IntBuffer.allocate(1);
        ShortBuffer dwSW1SW2 = ShortBuffer.allocate(1);
        // Le defaults to 0xFF and keeps that value for any command with bytes beyond its Lc data;
        // the code puts 0x80000000 in each length the command does not carry.
        int wLeLen = 0xFF;
        int wLcLen = 0;
        ByteBuffer pLeField = ByteBuffer.allocate(0xFF);

        ByteBuffer pLcField = null;

        try {
            // Parse our ISO7816 APDU
            if (cmd.length == 4) {
                // Four bytes: header only, so neither length is present.
                wLeLen = 0x80000000;
                wLcLen = 0x80000000;
                pLcField = ByteBuffer.allocate(0);
            } else if (cmd.length == 5) {
                // Five bytes: the last byte is Le, from 0 to 255, and there is no data.
                wLeLen = 0xFF & cmd[cmd.length - 1];
                wLcLen = 0x80000000;
                pLcField = ByteBuffer.allocate(0);
            } else if (cmd.length >= 6) {
                // Le is marked absent when the bytes after the header are exactly Lc and its data,
                // either in short form (cmd[4] + 5 equals the length) or in extended form (cmd[4]
                // is 0 and the two-byte Lc equals the length minus 7). The select in testSendApdu,
                // 11 bytes with cmd[4] equal to 5, matches neither, so it keeps Le 0xFF.
                if (((0xFF & cmd[4]) + 5 == cmd.length)
                        || ((cmd[4] == 0) && ((((0xFF & cmd[5]) << 8) | (0xFF & cmd[6])) == (cmd.length - 7)))) {
                    wLeLen = 0x80000000;
                }
                wLcLen = cmd[4] & 0xFF;
                // A zero first length byte means a two-byte extended Lc. For 00 D6 00 00 00 01 00
                // followed by 256 bytes, the buffer gets 256 bytes and wLcLen becomes 0x40000100;
                // the 0x40000000 bit is added only after allocation.
                if (wLcLen == 0) {
                    wLcLen = ((0xFF & cmd[5]) << 8) | (0xFF & cmd[6]);
                    pLcField = ByteBuffer.allocate(wLcLen);
                    wLcLen |= 0x40000000;
                } else {
                    pLcField = ByteBuffer.allocate(wLcLen);
                }
            }

            // Get the command header
            int dwCmdHeader = (0xFF & cla);
            // CLA, INS, P1 and P2 are packed big-endian into one int, so 00 A4 04 00 gives
            // 0x00A40400.
            dwCmdHeader = (dwCmdHeader << 8) | (0xFF & ins);
            dwCmdHeader = (dwCmdHeader << 8) | (0xFF & p1);
            dwCmdHeader = (dwCmdHeader << 8) | (0xFF & p2);

            // Data is copied only for commands of six or more bytes. Extended data starts after
            // the three length bytes. Short data starts at index 5 and is capped at Lc, so in the
            // 11-byte select the trailing Le byte is not copied.
            if (cmd.length - 4 > 1) {
                if ((cmd[4] & 0xFF) == 0) {
                    pLcField.put(cmd, 7, cmd.length - 7);
                } else {
                    int len = cmd.length - 5;

                    if (len > wLcLen) {
                        len = wLcLen;
                    }

                    pLcField.put(cmd, 5, len);
                }
                // Rewound so the native call reads the data from its first byte.
                pLcField.rewind();
            }

            wLeFieldLenBuffer = IntBuffer.allocate(1);
            dwSW1SW2 = ShortBuffer.allocate(1);

            logMessage("->" + HexDump(cmd), 1);

            // Send the command
            ret = (short) mp65Dll.MPS_SendAPDU(new Object[] {CPL0, dwCmdHeader, wLcLen, pLcField, wLeLen, pLeField, wLeFieldLenBuffer, dwSW1SW2});

            if (!checkAndDisplayError(ret, "MPS_SendAPDU")) {
                logMessage("no response");
                return new byte[0];
            }

            // The native call reports the response length and a 16-bit status word. SW1 is the
            // high byte and SW2 the low byte, so 0x9000 ends the array with 0x90 0x00 after
            // pLeFieldLen data bytes.
            int pLeFieldLen = wLeFieldLenBuffer.get();
            short sw = dwSW1SW2.get();

            logMessage(String.format("SW1SW2: 0x%04X pLeFieldLen: %d", sw, pLeFieldLen));

            rapdu = new byte[pLeFieldLen + 2];
            System.arraycopy(pLeField.array(), 0, rapdu, 0, pLeFieldLen);
            rapdu[rapdu.length - 2] = (byte) ((sw >> 8) & 0xFF);
            rapdu[rapdu.length - 1] = (byte) (sw & 0xFF);

            logMessage("<- " + HexDump(rapdu), 1);

        } catch (Exception e) {
            System.err.println(e.toString());
        }

        return rapdu;
    }

    /**
     * Polls the read queue count without sleeping until it is nonzero, the status call fails, or
     * ten seconds pass. It returns true whenever the last status code is 0, which also covers
     * reaching the deadline with the count still 0.
     */
    private boolean swpWaitForReadFrame() {

        int frameReady = 0;
        int frameSize = 0;

        short ret = 0;
        Date date_timeout = new Date(System.currentTimeMillis() + this.readwriteTimeout);

        do {
            IntBuffer stateBuffer = IntBuffer.allocate(1);

            ret = (short) mp65Dll.MPS_LlcStatus(new Object[] {CPL0, SHDLC_IOREAD, stateBuffer});
            frameSize = stateBuffer.get();
        }
        while ((ret == 0) && (frameSize == 0) && date_timeout.after(new Date())); // retry for up to readwriteTimeout ms

        return ret == 0;
    }

    /**
     * Splits cmd into frames of at most MAX_FRAME_SIZE bytes on the APDU pipe, then collects the
     * card's answer frames into one response. It returns an empty array when a write fails, the
     * first wait fails, or no response frame arrives.
     */
    private byte[] swpSendApdu(byte[] cmd) {

        byte[] rapdu = new byte[0];
        int firstSendSWPFrame = 0;

        logMessage(String.format("sendSwpApdu: length=%s apdu=%s", cmd.length, HexDump(cmd)));

        int index = 0;
        int ret = 0;

        int sendNextFrame = 0;
        byte[] sendBuffer = null;

        do {
            byte cla = 0;

            int headerSize = 1;

            // Only the first frame carries EVT_SEND_DATA after the pipe byte, so its header is two
            // bytes and every later header is one byte.
            if (firstSendSWPFrame == 0) {
                cla = EVT_SEND_DATA;
                headerSize += 1;
            }

            int packetSize;
            // For a 40-byte command, frame 1 is 19 bytes carrying 17 command bytes, frame 2 is 19
            // bytes carrying the next 18, and frame 3 is 6 bytes carrying the last 5 with the end
            // bit set. An 11-byte command fits in one 13-byte frame.
            if ((index + MAX_FRAME_SIZE - headerSize) < cmd.length) {
                packetSize = MAX_FRAME_SIZE;
            } else {
                packetSize = (cmd.length - index) + headerSize;
            }

            sendBuffer = new byte[packetSize];

            sendBuffer[0] = APDU_Gate;

            if (firstSendSWPFrame == 0) {
                sendBuffer[1] = cla;
            }

            // The end-of-chaining bit goes on the frame whose capacity reaches the end of cmd;
            // this is the same test that sized the frame.
            if ((index + MAX_FRAME_SIZE - headerSize) >= cmd.length) {
                sendBuffer[0] |= END_OF_CHAINING;
            }

            System.arraycopy(cmd, index, sendBuffer, headerSize, packetSize - headerSize);

            ret = LlcWriteFrame(sendBuffer);

            index += (MAX_FRAME_SIZE - headerSize);
            firstSendSWPFrame++;

            // Sending stops after the last frame, or at the first write that does not return 0.
            sendNextFrame = (index < cmd.length) ? 1 : 0;
        }
        while (sendNextFrame != 0 && ret == 0);

        // Reading starts only after every frame was written and a frame is waiting.
        if (ret == 0 && swpWaitForReadFrame()) {
            boolean receiveNextFrame = true; // 1 = sendNextFrame
            int receivedSWPFrames = 0;
            do {
                byte[] frameBuffer = LlcReadFrame();

                if (frameBuffer == null) {
                    break;
                }

                // acknowledge frames that are not the response before it starts
                if (frameBuffer[1] != EVT_SEND_DATA && (frameBuffer[0] & 0x80) == 0x80 && receivedSWPFrames == 0) {
                    // continue jumps to the loop test with receiveNextFrame still true, so reading
                    // goes on unless this acknowledgement failed.
                    ret = LlcWriteFrame(new byte[] {frameBuffer[0], (byte) 0x80});
                    continue;
                }

                byte[] newResponseBuffer = null;

                receivedSWPFrames++;
                newResponseBuffer = new byte[0];

                // The bytes gathered so far are saved so they can be copied back in front after
                // rapdu is reallocated.
                if (receivedSWPFrames > 1) {
                    newResponseBuffer = new byte[rapdu.length];
                    System.arraycopy(rapdu, 0, newResponseBuffer, 0, rapdu.length);
                }

                // The first response frame drops two header bytes, the pipe byte and the event
                // byte, while later frames drop only the pipe byte. A 19-byte first frame
                // therefore adds 17 bytes and a 5-byte closing frame adds 4, giving 21.
                int offSet = frameBuffer.length - 2;

                if (receivedSWPFrames > 1) {
                    offSet += 1;
                }

                // resize the buffer to receive the full frame
                rapdu = new byte[(rapdu.length + offSet)];

                // Each copy lands at the old length, right after the bytes gathered before,
                // because rapdu.length minus the payload size equals the previous length.
                if (receivedSWPFrames > 1) {
                    System.arraycopy(frameBuffer, 1,
                            rapdu,
                            ((rapdu.length - frameBuffer.length) + 2) - 1,
                            frameBuffer.length - 2 + 1);
                } else {
                    System.arraycopy(frameBuffer, 2,
                            rapdu,
                            (rapdu.length - frameBuffer.length) + 2,
                            frameBuffer.length - 2);
                }

                // append the front system array
                if (receivedSWPFrames > 1) {
                    System.arraycopy(newResponseBuffer, 0, rapdu, 0, newResponseBuffer.length);
                }

                // Check if we have received a Card chaining to do
                if ((frameBuffer[0] & 0x80) == 0x80) {
                    receiveNextFrame = false;
                } else {
                    receiveNextFrame = true;
                }

            }
            while ((receiveNextFrame != false) && (ret == 0));
        } else {
            logMessage("LlcWriteFrame != 0");
        }

        // Only a non-empty response is dumped, at level 2.
        if (rapdu.length > 0) {
            dumpHex("sendSwpApdu: rapdu: ", rapdu);
        }

        return rapdu;

    }

    /**
     * Labels a gate id for logs; for example, 0xF0 becomes "F0=Proprietary APDU Card Gate" and
     * unknown ids give "???". The 0xF0 case needs the cast because byte is signed, and %02X prints
     * the negative byte as its unsigned value.
     */
    private String getGate(byte idx) {
        String msg = "???";

        switch (idx) {

            case 0x00:
                msg = String.format("%02X=Link Management Gate", idx);
                break;
            case 0x01:
                msg = String.format("%02X=Admin Gate", idx);
                break;
            case 0x04:
                msg = String.format("%02X=Loopback Gate", idx);
                break;
            case 0x05:
                msg = String.format("%02X=Identity Management Gate", idx);
                break;
            case 0x19:
                msg = String.format("%02X=Reader Type B Gate", idx);
                break;
            case 0x20:
                msg = String.format("%02X=Reader Type A Gate", idx);
                break;
            case 0x21:
                msg = String.format("%02X=Card Emulation/RF B Gate", idx);
                break;
            case 0x23:
                msg = String.format("%02X=Card Emulation/RF A Gate", idx);
                break;
            case 0x41:
                msg = String.format("%02X=Connectivity Gate", idx);
                break;
            case (byte) 0xF0:
                msg = String.format("%02X=Proprietary APDU Card Gate", idx);
                break;

        }

        return msg;
    }

    /**
     * Only host id 0x00 has a label; any other id gives "???".
     */
    private String getHost(byte idx) {
        String msg = "???";

        switch (idx) {
            case 0x00:
                msg = String.format("%02X=Host Controller", idx);
                break;
        }

        return msg;
    }

    /**
     * Returns 1 (NOT_CONNECTED) after construction or close, and 4 (CARD_PRESENT) after a
     * successful iso7816Reset; the SWP path does not change it.
     */
    public int getCardState() {
        return card_state;
    }

    /**
     * Handles commands with CLA 0xFF. INS 0x01 sets logLevel to P1 and yields 90 00, so FF 01 01
     * 00 limits logging to APDU traces and FF 01 00 00 silences it. Any other INS prints the usage
     * text and yields 6D 00.
     */
    private byte[] handlePseudoApdu(byte[] cmd){

        byte[] sw = {0x6d, 0x00};

        switch(0xFF & cmd[1]){
            case 0x01:
                logLevel = (short)(0xFF & cmd[2]);
                sw[0] = (byte)0x90;
                break;

            default:
                displayUsage();
                break;
        }


        return sw;
    }

    /**
     * Prints the pseudo-APDU help to standard output whatever the log level.
     */
    private void displayUsage(){

        System.out.println("-----------------------------------");
        System.out.println("Help: this pseudo APDUs can be used");
        System.out.println("0xFF 0x01 0x00 0x00 verbose off");
        System.out.println("          0xXX 0xYY logLevel XX");
        System.out.println("-----------------------------------");

    }

    /**
     * Runs a whole ISO7816 session on USB with fixed values, independent of init: open
     * communication, claim resource 0x41, power the card, adjust IFSD and BWT, send one command
     * built from header 0xA40400 and an 8-byte body, then power off and close the resource. A
     * failed OpenCommunication or MPS_OnCmm ends it early, but communication is closed only after
     * the first of these.
     */
    private void testSendApdu2() {
        try {
            short ret;

            String port = "USB";

            if (!openCommunicationCalled) {
                ret = (short) mp65Dll.OpenCommunication(new Object[] {new String(port)});
                logMessage(String.format("OpenCommunication ret: 0x%04X", ret));
                if (ret != 0) {
                    ret = (short) mp65Dll.CloseCommunication(new Object[] {});
                    logMessage(String.format("CloseCommunication ret: 0x%04X", ret));
                    return;
                } else
                    openCommunicationCalled = true;
            }

            ByteBuffer verBuffer = ByteBuffer.allocate(256);
            ret = (short) mp65Dll.MPS_GetVersion(new Object[] {verBuffer});
            logMessage(String.format("MPS_GetVersion ret: 0x%04X", ret) + " verBuffer=" + bb_to_str(verBuffer));

            IntBuffer resIdBuffer = IntBuffer.allocate(1);
            // If the resource-id query returns nonzero, this instance's resource id is closed
            // before the fixed one is opened.
            ret = (short) mp65Dll.MPOS_GetResourceID(new Object[] {CPL0, resIdBuffer});
            logMessage(String.format("MPOS_GetResourceID ret: 0x%04X", ret) + " resID=" + resIdBuffer.get(0));
            if (ret != 0) {
                ret = (short) mp65Dll.MPOS_CloseResource(new Object[] {this.resid, CPL0});
                logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));

            }

            int resId = 0x41;
            ret = (short) mp65Dll.MPOS_OpenResource(new Object[] {resId, CPL0, blockingMode.BLOCKING.toInt()});
            logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));
            checkAndDisplayError(ret, "MPOS_OpenResource");

            ret = (short) mp65Dll.MPS_IsoOpen(new Object[] {CPL0});
            logMessage(String.format("MPS_IsoOpen ret: 0x%04X", ret));

            ret = (short) mp65Dll.MPS_VCCSelectMV(new Object[] {CPL0, (short) 5000});
            logMessage(String.format("MPS_VCCSelectMV ret: 0x%04X", ret));

            ShortBuffer atrLengthBuffer = ShortBuffer.allocate(1);
            ByteBuffer atrBuffer = ByteBuffer.allocate(256);

            ret = (short) mp65Dll.MPS_OnCmm(new Object[] {CPL0, (int) 0x4C4B40, atrLengthBuffer, atrBuffer});
            if (!checkAndDisplayError(ret, "MPS_OnCmm"))
                return;

            short atrLength = atrLengthBuffer.get();
            byte[] atr = new byte[atrLength];
            atrBuffer.get(atr, 0, atrLength);
            dumpHex("ATR: ", atr);

            IntByReference pDWParam = new IntByReference(0);
            IntBuffer pBWParam = IntBuffer.allocate(1);

            checkAndDisplayError(
                    (short) mp65Dll.MPS_GetProtocolParameters(new Object[] {this.CPL0, CPP_IFSD, pDWParam.getPointer(), 0, pBWParam}),
                    "MPS_GetProtocolParameters");
            int dwParam = pDWParam.getValue();
            logMessage(String.format("CPP_IFSD parameter: %d", dwParam));

            // Here an IFSD of exactly 0x20 is also replaced with 254.
            if (dwParam <= 0x20) {
                checkAndDisplayError((short) mp65Dll.MPS_ChangeProtocolParameters(new Object[] {CPL0, new Integer(CPP_IFSD), Pointer.createConstant(this.IFSD_DEFAULT), new Integer(0)}),
                        "MPS_ChangeProtocolParameters");
            }

            checkAndDisplayError(
                    (short) mp65Dll.MPS_GetProtocolParameters(new Object[] {this.CPL0, CPP_BWT, pDWParam.getPointer(), 0, pBWParam}),
                    "MPS_GetProtocolParameters");

            dwParam = pDWParam.getValue();
            logMessage(String.format("CPP_BWT parameter: %d", dwParam));

            if (dwParam == 0) {
                checkAndDisplayError((short) mp65Dll.MPS_ChangeProtocolParameters(new Object[] {CPL0, new Integer(CPP_BWT), Pointer.createConstant(BWT_DEFAULT), new Integer(0)}),
                        "MPS_ChangeProtocolParameters");
            }

            // Start APDU
            byte[] apdu = new byte[] {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00};
            int cmdLength = apdu.length;

            ByteBuffer pCmdBuffer = ByteBuffer.allocate(apdu.length);
            pCmdBuffer.put(apdu);
            pCmdBuffer.rewind();

            int recvBufferSize = 0xFF;
            ByteBuffer pRespBuffer = ByteBuffer.allocate(recvBufferSize);
            IntBuffer pLeLength = IntBuffer.allocate(1);
            ShortBuffer dwSW1SW2 = ShortBuffer.allocate(1);

            checkAndDisplayError(
                    (short) mp65Dll.MPS_SendAPDU(new Object[] {CPL0, 0xA40400, cmdLength, pCmdBuffer, recvBufferSize, pRespBuffer, pLeLength, dwSW1SW2}),
                    "MPS_SendAPDU");

            short sw = dwSW1SW2.get();
            int pLeFieldLen = pLeLength.get();
            logMessage(String.format("SW1SW2: 0x%04X pLeFieldLen: %d", sw, pLeFieldLen));

            // pRespBuffer is still at position 0, so the dump covers the first pLeFieldLen bytes
            // of the answer.
            dumpHex("<- ", pRespBuffer, pLeFieldLen);

            ret = (short) mp65Dll.MPS_OffCmm(new Object[] {CPL0});
            logMessage(String.format("MPS_OffCmm ret: 0x%04X", ret));

            ret = (short) mp65Dll.MPOS_CloseResource(new Object[] {resId, CPL0});
            logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));

        } catch (Exception e) {
            System.err.println(e.toString());
        }

    }

    private void testSendApdu64() {
        short ret = 0;
        ByteBuffer pBuffer = ByteBuffer.allocate(256);

        String port = "USB";

        if (!openCommunicationCalled) {
            mp65Lib.getFunction("OpenCommunication");
            ret = (short) mp65Dll.OpenCommunication(new Object[] {new String(port)});
            logMessage(String.format("OpenCommunication ret: 0x%04X", ret));
            openCommunicationCalled = true;
        }

        IntBuffer resIdBuffer = IntBuffer.allocate(1);
        logMessage(String.format("MPOS_GetResourceID ret: 0x%04X", ret) + " resID=" + resIdBuffer.get(0));

        logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));

        logMessage(String.format("MPS_IsoOpen ret: 0x%04X", ret));

        int voltageMV = 5000;
        logMessage(String.format("MPS_VCCSelectMV ret: 0x%04X", ret));

        ShortBuffer atrLengthBuffer = ShortBuffer.allocate(1);
        ByteBuffer atrBuffer = ByteBuffer.allocate(256);

        int dwFrequency = 0x4C4B40;
        int pSlotState = 0;

        logMessage(String.format("MPS_OnCmm ret: 0x%04X / %d", ret, ret));

        short atrLength = atrLengthBuffer.get();
        byte[] atr = new byte[atrLength];
        atrBuffer.get(atr, 0, atrLength);
        dumpHex("ATR: ", atr);

        byte[] APDU = new byte[] {0, (byte) 0xA4, 0x04, 0, 8, (byte) 0xA0, 0, 0, 0, 3, 0, 0, 0, 0};

        byte[] rapdu = iso7816SendApdu(APDU);

        if (rapdu == null) {
            System.err.println("No response APDU");
        }
        else{
            dumpHex("RAPDU: ", rapdu);
        }

        logMessage(String.format("MPS_OffCmm ret: 0x%04X", ret));

    }

    /**
     * Local to String variable for logging use
     */
    public static Charset charset = Charset.forName("UTF-8");

    /**
     * Shared by all instances and replaced by each constructor with a fresh UTF-8 encoder and
     * decoder; within this class only the decoder is read, by bb_to_str.
     */
    public static CharsetEncoder encoder = charset.newEncoder();

    public static CharsetDecoder decoder = charset.newDecoder();

    /**
     * Decodes the bytes between position and limit as UTF-8, then restores the position that the
     * decode advanced, leaving the buffer reusable. A decoder from newDecoder reports malformed
     * input by throwing, so bytes that are not valid UTF-8 print a stack trace and give an empty
     * string.
     */
    private static String bb_to_str(ByteBuffer buffer) {
        String data = "";
        try {
            int old_position = buffer.position();
            data = decoder.decode(buffer).toString();
            // reset buffer's position to its original so it is not altered:
            buffer.position(old_position);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return data;

    }

    /**
     * Converts a byte array to a String containing it in hexadecimal format.
     *
     * @param data
     *            to be printed
     * @return resulting string in hexadecimal format
     */
    private String HexDump(byte[] data) {
        // HexBinaryAdapter.marshal gives upper-case hex without separators, so 0x90 0x00 becomes
        // "9000".
        String s = new HexBinaryAdapter().marshal(data);
        return s;
    }

    /**
     * Reads size bytes from the buffer's current position, advancing it, and formats them with the
     * array form.
     */
    private String HexDump(ByteBuffer data, int size) {
        byte[] data2 = new byte[size];
        data.get(data2, 0, size);
        return HexDump(data2);

    }

    /**
     * Logs msg followed by the upper-case hex of data at detail level 2.
     */
    private void dumpHex(String msg, byte[] data) {
        String s = new HexBinaryAdapter().marshal(data);
        logMessage(String.format("%s%s", msg, s));
    }

    /**
     * Reads size bytes from the buffer's current position, advancing it; if fewer bytes remain,
     * get throws BufferUnderflowException.
     */
    private void dumpHex(String msg, ByteBuffer data, int size) {
        byte[] data2 = new byte[size];
        data.get(data2, 0, size);
        dumpHex(msg, data2);
    }

    /**
     * Logs message to standard output.
     * 
     * @param msg
     */
    private void logMessage(String msg) {
        // Messages logged through this form use level 2, so they show only when logLevel is 2 or
        // higher.
        logMessage(msg, 2);
    }

    private void logMessage(String msg, int level) {
        if (logLevel >= level) {
            // Indents by two spaces per level, taken from an eight-space string, so level 1 gets
            // two spaces and level 2 gets four. substring would throw for a level above 4; every
            // call here passes 1 or 2.
            System.out.println(String.format("%s%s", "        ".substring(0, level * 2), msg));
        }
    }
}
