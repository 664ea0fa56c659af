/*
 * Drives a smart-card reader through the native functions of MP65DllWrapper, either in ISO7816
 * contact mode or in SWP mode over an LLC (SHDLC) link. A caller runs init with a colon-separated
 * spec, then open, then getAtr, then sendApdu as needed, then close. init sets protocol, voltage,
 * frequency and port. open opens the communication, the resource and the supply voltage. getAtr
 * powers or activates the card; in SWP mode it also picks APDU_Gate, the pipe byte used in every
 * later SWP frame. sendApdu answers pseudo-APDUs (CLA 0xFF) locally and passes other commands to
 * the handler for the current protocol. The static openCommunicationCalled flag is shared by all
 * instances, and logLevel filters all console output.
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

public class MP65Terminal {
    /**
     * Maps each mode to the integer passed as the last argument of MPOS_OpenResource; the shown
     * calls use BLOCKING, i.e. 1.
     */
    public static enum blockingMode {
        NOT_BLOCKING(0),
        BLOCKING(1),
        CONCURRENT_MODE(2),
        OVERRIDE(3);

        int _value = 0;

        blockingMode(int value) {
            _value = value;
        }

        public int toInt() {
            return _value;
        }
    }

    /**
     * Pairs numeric return codes of the native functions with readable text, so that
     * checkAndDisplayError can put a description into its messages.
     */
    public enum ErrorCode {

        DLLCOMERROR(-1,"Timeout"),

        // All function
        DLLNOAPIABORT(-5, "The current firmware doesn't implement the Abort process"),

        // USB Specific
        DLLDESYNCHRO(-6, "Usb communication not synchronized"),
        DLL_UNABLE_TO_RETRIEVE_IPADDRESS(-8, "Unable o retrieve IP address"),
        DLL_USB_ALREADY_ALLOCATED(-9, "Unable to enumerate Usb devices because Usb connection is already active"),


	CRET_TIMEOUT(202, "Timeout occurs during card data read"),
	CRET_OVERRUN(204, "Overrun occurs during card data read"),
	CRET_PARITY(205, "Parity error occurs during card data read"),
	CRET_FRAME_NOT_COMPLETE(206,"During card data read there is not enough data"),
	CRET_INVALID_ACK(208, "Invalid procedure byte"),
	CRET_INVALID_RESET(209, "Invalid ATR"),
	CRET_WRONG_VCC(211, "Vcc must be ON"),
	CRET_MUTE(217, "Card mute"),
	CRET_ABSENT(218,"Card absent"),
	CRET_IRQ(219,"IRQ occurs"),
	CRET_WRONG_PTS(220,"This card doesn't support this PPS"),
	CRET_TIMEOUT_NULL_BYTE(230, "During NULL byte exchange NULL byte timeout occurs"),
	CRET_WRONG_PPS_RESPONSE (231, "Wrong PPS response"),
	CRET_ANTITEARING(240,"Command aborted due to Antitearing function"),
	CRET_STOPWATCH_OVERRRUN(241,"Time measure during StopWatch command exceeds the time max."),
	CRET_ISO_NOT_OPEN(260,"Iso mode not selected"),

// T=1 Specific

	CRET_T1_BWT_TIMEOUT(250,"BWT timeout"),
	CRET_T1_IFSD_OVERFLOW(251,"IFSD overflow on block send by the card"),
	CRET_T1_WRONG_EDC(252,"A block send by the card contains invalid CRC or LRC"),
	CRET_T1_CWT_TIMEOUT(253,"CWT timeout"),
	CRET_T1_OVERRUN(254,"Overrun occurs during card data read"),
	CRET_T1_PARITY(255,"Parity error occurs during card data read"),
	CRET_T1_CARD_CHAIN_ABORT(256,"During dialogue the card send a S-block ABORT"),
	CRET_T1_RESYNCH_CANCEL(257,"No free error after 3 S-block RESYNCH request"),
	CRET_T1_WRONG_CURRENT_PROTOCOL(258,"Invalid API call for the current protocol T=0 or T=1"),
	CRET_T1_WRONG_NODE_ADRESS(259,"Wrong nod address in NAD byte of prologue field"),
// USB Specific
	CRET_USB_NOT_OPEN(290,"Channel not open"),
	CRET_USB_DEVICES_OVERFLOW(291,"Device table overflow"),
	CRET_USB_DEVICES_BAD_ADDRESS(292,"Invalid address"),
	CRET_USB_STALL(293, "USB was in stall sate"),
	CRET_USB_TIMEOUT(294, "Timeout occurs during USB exchange"),
	CRET_USB_MEMORY(295, "USB memory test fail"),
	CRET_USB_ABSENT(296,"Device not detected"),
	CRET_USB_ENUMERATION_ERROR(297,"Enumeration process failed"),
	CRET_USB_UNEXPECTED_ANSWER(298, "Wrong USB response"),
	CRET_USB_NOT_ACTIVATED(299,"Usb device has not been activated yet"),
	CRET_USB_OVERRUN_DETECTED(300,"Usb overrun detected"),
	CRET_USB_NOT_IMPLEMENTED(301,"USB not implemented"),
// Open Resource Return Codes
	CRET_CONCURRENT_IO_CONFLICT(348,"ConcurrentIO not supported or activated or blocking mode conflict"),
	CRET_WRONG_MODE_SELECTED(349,"Unable to open the selected mode,"),
// SWP Return Codes
	CRET_SWP_NOT_OPEN(370,"Swp mode not selected or unavailable"),
	CRET_SWP_RX_ERROR(371,"Error in Swp reception"),
	CRET_SWP_RX_OVERRUN(372,"Overrun during Swp reception"),
// LLC Return Codes
	CRET_LLC_NOT_OPEN(800,"LLC driver not started"),
	CRET_LLC_INVALID_FRAME(801,"Not a valid LLC frame"),
	CRET_LLC_NOT_ACTIVATED(802,"Activation not done"),
	CRET_SHDLC_LINK_NOT_ESTABLISHED(805,"Shdlc link has not been established"),
	CRET_CLT_INVALID_FRAME(810,"invalid clt frame format"),
// USB -IC Return Codes
	CRET_USBIC_NOT_OPEN(850,"Channel USB-IC not open"),
	CRET_USBIC_WRONG_VCC(851,"Vcc voltage incompatible with USB-IC");

        private final int  value;
        private final  String name;

        ErrorCode(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans values() in declaration order and returns the text of the first literal whose
         * value equals code. A code with no literal, including 0, yields "No description
         * available". Example: 218 returns "Card absent", and -6 returns the USB desynchronisation
         * text.
         */
        public static String getDescription (int code) {
            String description = "No description available";
            EmumIteration:
            for (ErrorCode literal : ErrorCode.values()) {
                if (literal.getValue() == code) {
                    description = literal.name;
                    break EmumIteration;
                }
            }
            return description;
        }
    }

    /**
     * Used only by getTimeStamp; SimpleDateFormat instances are not synchronized, so this one
     * stays per instance.
     */
    private SimpleDateFormat simple_date_format = new SimpleDateFormat("H:mm:ss:SSS");
    /**
     * iso7816Reset stores here the pointer it last passed to a native parameter call, so the field
     * reflects the most recent query or change.
     */
    public Pointer pointer = null;


    /**
     * Static, so one OpenCommunication serves every instance in the process; open and
     * testSendApdu2 set it only after a zero return, and the close paths clear it when they call
     * CloseCommunication.
     */
    private static boolean openCommunicationCalled = false;
    /**
     * Set by open only when MPOS_OpenResource finally returns 0; swpClose releases the resource
     * and the communication only while it is true.
     */
    private boolean opened = false;

    /**
     * Passed as the first argument of every native call in this class and not reassigned anywhere
     * here.
     */
    private byte CPL0 = 0;
    private NativeLibrary mp65Lib = null;

    /**
     * Pipe id learned during swpGetAtr from the card's ADM_CREATE_PIPE for gate 0xF0. It is the
     * header byte of outgoing APDU frames and part of the WTX filter in LlcReadFrame. It stays 0
     * until SWP activation has run.
     */
    private byte APDU_Gate = 0;



    /**
     * Total bytes per outgoing LLC frame, headers included: the first frame of an APDU has two
     * header bytes and so 17 payload bytes, and each later frame has one header byte and 18.
     */
    private int MAX_FRAME_SIZE = 19;

    /**
     * Resource id given to MPOS_OpenResource and MPOS_CloseResource by open and the close paths.
     */
    private int resid = 65;

    private boolean card_activated = false;

    /**
     * Starts at 1, the value of NOT_CONNECTED; iso7816Reset sets CARD_PRESENT and both close paths
     * set NOT_CONNECTED again, and getCardState reports it.
     */
    private int card_state = 1;
    /**
     * Milliseconds allowed to swpWaitForWriteFrame and swpWaitForReadFrame before they stop
     * polling.
     */
    private final  int readwriteTimeout = 10000; // frame wait timeout
    public static final int NOT_CONNECTED = 0x01;
    public static final int SLOT_EMPTY = 0x02;
    public static final int CARD_PRESENT = 0x04;
    public static final int ERROR = 0x08;
    /**
     * Values passed to MPS_VCCSelectMV: extractVoltage picks VOLTAGE_ISO7816 when the protocol is
     * "ISO7816" and VOLTAGE_SWP otherwise.
     */
    private final int VOLTAGE_SWP = 1800;
    private final int VOLTAGE_ISO7816 = 5000;
    /**
     * Written to the card's IFSD by iso7816Reset when the reported IFSD is below 32.
     */
    private final long  IFSD_DEFAULT = 254;

    /**
     * Written as BWT by iso7816Reset and testSendApdu2 when the reported BWT is 0.
     */
    private final long  BWT_DEFAULT = 100;

    private final String PROTOCOL_ISO7816 = "ISO7816";

    private final String PROTOCOL_SWP = "SWP";

    /**
     * Passed to MPS_OnCmm as the clock value when init is given no frequency token.
     */
    public static final double DEFAULT_FREQUENCY = 5000000;
    public static final String DEFAULT_PORT = "USB";
    /**
     * Defaults in force when init is never called: port "USB", the SWP voltage and the SWP
     * protocol.
     */
    private String port = DEFAULT_PORT;
    private double voltage = VOLTAGE_SWP;
    private double freq = DEFAULT_FREQUENCY;
    private String protocol = PROTOCOL_SWP;



    // Useful SWP constants
    private final int END_OF_CHAINING = 0x80;
    /**
     * EVT_SEND_DATA is the second byte of the first frame of an outgoing APDU and marks a response
     * frame in swpSendApdu; EVT_WTX identifies the time-extension frames that LlcReadFrame skips.
     */
    private final short EVT_SEND_DATA = 0x50;
    private final byte EVT_WTX = 0x51;
    private final short ANY_SET_PARAMETER = 0x01;
    private final short ANY_GET_PARAMETER = 0x02;
    private final short ANY_OPEN_PIPE = 0x03;
    private final short ANY_CLOSE_PIPE = 0x04;
    private final short ADM_CREATE_PIPE = 0x10;
    private final short ADM_DELETE_PIPE = 0x11;

    /**
     * Parameter identifiers for MPS_GetProtocolParameters and MPS_ChangeProtocolParameters;
     * LLC_CP_ACT_TS2_RES_TIMEOUT is read through MPS_LlcGetParameters in swpGetAtr.
     */
    private final int CPP_IFSD = 0x2;
    private final int CPP_BWT = 0x10;

    private final int CPP_WWT = 0x11;
    private final int LLC_CP_ACT_TS2_RES_TIMEOUT = 0x02;

    /**
     * Last ATR read. swpGetAtr takes a non-null value to mean a previous link exists and calls
     * MPS_LlcOff first, and close resets it to null.
     */
    private byte[] atr = null;

    /**
     * Link protocol selectors for MPS_LlcOpen; swpGetAtr opens the link with LLC_PROTOCOL_SHDLC.
     */
    final int LLC_PROTOCOL_SHDLC = 0; // SHDLC or T4ShDLC
    final int LLC_PROTOCOL_ACT = 1;
    final int LLC_PROTOCOL_CLT = 2;
    final int LLC_PROTOCOL_RAW = 3;

    /**
     * Status query codes for MPS_LlcStatus: the write and read wait loops pass the literals 4 and
     * 5, which equal SHDLC_IOWRITE and SHDLC_IOREAD, and logStatus passes ACT_STATUS.
     */
    final int SHDLC_IOWRITE= 4;
    final int SHDLC_IOREAD = 5;

    final int ACT_STATUS = 10;


    /**
     * 0 silences every log call; the pseudo-APDU FF 01 xx 00 sets it to xx at run time.
     */
    private short logLevel = 0;

    /**
     * A message is printed when logLevel is at least its level: 1 shows APDU and frame traces, and
     * 2 also shows native return codes and parameters.
     */
    private final int LOG_APDU = 1;

    private final int LOG_DETAILS = 2;


    /**
     * Runs the SWP test only when the first argument is exactly "SWP"; any other or no argument
     * runs the ISO7816 test. A constructor failure is printed and nothing else runs.
     */
    public static void main(String[] args) {
        MP65Terminal mTerminal;
        try {

            mTerminal = new MP65Terminal();
            if (args.length > 0 && args[0].equals("SWP")) { // test only when SWP requested. !!!
                mTerminal.testSwp();
            } else { // default is ISO7816
                mTerminal.testIso7816();
            }

        } catch (MP65TerminalException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passing the bare name "ISO7816" to init makes extractVoltage choose VOLTAGE_ISO7816 and
     * leaves frequency and port at their defaults.
     */
    private void testIso7816() {
        logLevel = LOG_DETAILS;
        testSendApdu(PROTOCOL_ISO7816);
    }

    /**
     * Static, so every instance shares the wrapper; each constructor call assigns it again from
     * getInstance.
     */
    private static MP65DllWrapper mp65Dll = null;

    /**
     * Fails with MP65TerminalException when the wrapper's static MP65Lib field is still null after
     * getInstance. It also rebuilds the static UTF-8 charset, encoder and decoder that bb_to_str
     * uses, which affects every instance.
     */
    public MP65Terminal() throws MP65TerminalException {

        mp65Dll =  MP65DllWrapper.getInstance();
        if (MP65DllWrapper.MP65Lib == null){
            throw new MP65TerminalException("Failed to load the dll");
        }
        charset = Charset.forName("UTF-8");
        encoder = charset.newEncoder();
        decoder = charset.newDecoder();

    }

    private void testSwp() {
        testSendApdu(PROTOCOL_SWP);
    }
    /**
     * Runs init, open, a SELECT by name, a timed loop that sends one more command once (i < 1),
     * and close. It calls sendApdu without getAtr, so it relies on whatever card state open leaves
     * behind.
     */
    private void testSendApdu(String protocolName) {
        byte[] rApdu;
        int i;

        logLevel = LOG_DETAILS;

        init(protocolName);
        open();

        log("select |myapp", LOG_DETAILS);
        // Case 4 command: header 00 A4 04 00, Lc 05, five data bytes and Le 00; iso7816SendApdu
        // sends it with LE left at 0xFF because 11 bytes is not Lc + 5.
        rApdu = sendApdu(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0x6D, (byte) 0x79, 0x61,
                (byte) 0x70, (byte) 0x70, 0x00 });
        if (rApdu != null) {
            log("<- RAPDU: " + HexDump(rApdu), LOG_APDU);
        }
        long starttime = System.currentTimeMillis();
        for (i = 0; i < 1; i++) {
            // Case 2 command of five bytes, so iso7816SendApdu marks Lc absent and takes LE = 0
            // from the last byte.
            rApdu = sendApdu(new byte[] { 0x00, 0x08, 0x00, 0x10, 0x00 });
            if (rApdu != null) {
                log("<- RAPDU: " + HexDump(rApdu), LOG_APDU);
            }
        }

        // Wall-clock milliseconds for the loop alone, printed directly whatever logLevel is.
        long estimatedTime = System.currentTimeMillis() - starttime;
        System.out.println(String.format("estimatedTime %d", estimatedTime));

        close();
    }





    /**
     * Reads token arrayIndex as the voltage. A non-numeric token raises a RuntimeException, which
     * init catches and prints. A missing or empty token falls back by protocol, so extractProtocol
     * must run first. Example: "ISO7816" gives 5000, and "SWP::" gives 1800.
     */
    private void extractVoltage (String [] paramArray, int arrayIndex) {
        if ( paramArray.length > arrayIndex && !paramArray[arrayIndex].isEmpty() ) {
            try {
                voltage = Double.valueOf(paramArray[arrayIndex]);
            } catch (Exception e) {
                throw new RuntimeException("Illegal value for reader voltage, 'voltage' skipped");
            }
        } else {
            if( protocol.equals(PROTOCOL_ISO7816) ) {
                voltage = VOLTAGE_ISO7816;
            } else { // default take swp ones
                voltage = VOLTAGE_SWP;
            }
        }
    }

    /**
     * Takes any non-empty token verbatim. Other methods only compare it with "SWP" or "ISO7816": a
     * value such as "T1" uses the ISO7816 path in getAtr, sendApdu and close, but gets the SWP
     * voltage from extractVoltage.
     */
    private void extractProtocol (String [] paramArray, int arrayIndex) {
        if ( paramArray.length > arrayIndex && !paramArray[arrayIndex].isEmpty() ) {
            protocol = paramArray[arrayIndex];
        } else {
            protocol = PROTOCOL_SWP;
        }
    }

    /**
     * A non-numeric token makes Double.valueOf throw; init then catches it, so the port is not
     * updated for that call.
     */
    private void extractFrequency (String [] paramArray, int arrayIndex) {
        if ( paramArray.length > arrayIndex && !paramArray[arrayIndex].isEmpty() ) {
            freq = Double.valueOf(paramArray[arrayIndex]);
        } else {
            freq = DEFAULT_FREQUENCY;
        }
    }
    /**
     * Returns the token, or "USB" when it is missing or empty; init trims the result.
     */
    private String extractPort (String [] paramArray, int arrayIndex) {
        String _port = "";
        if (paramArray.length > arrayIndex && !paramArray[arrayIndex].isEmpty()) {
            _port = paramArray[arrayIndex];
        } else {
            _port = DEFAULT_PORT;
        }
        return _port;
    }


    /**
     * Returns an empty string when the token is missing or empty, and init then leaves it out of
     * the port.
     */
    private String extractConnSerialNumber (String [] paramArray, int arrayIndex) {
        String connSerialNumber = "";
        if ( paramArray.length > arrayIndex && !paramArray[arrayIndex].isEmpty() ) {
            connSerialNumber = paramArray[arrayIndex];
        }
        return connSerialNumber;
    }

    /**
     * Parses "protocol:voltage:frequency:port:serial", with empty or missing fields defaulted.
     * Example: "ISO7816:3000:4000000:USB:1234" sets protocol "ISO7816", voltage 3000.0, freq
     * 4000000.0 and port "USB:1234". An empty string splits to no tokens, so every field takes its
     * default. A null argument leaves all fields as they were. On an exception, the fields already
     * set stay set.
     */
    public void init(String protocolName) {
        log(String.format("init=%s",protocolName));
        try {
            if (protocolName != null) {
                // split to sub tokens
                String [] paramArray = ( new String(protocolName + ":"))
                        .split(":");
                extractProtocol(paramArray, 0);
                extractVoltage(paramArray, 1);
                extractFrequency(paramArray, 2);
                String _port = extractPort(paramArray, 3);
                String connSerialNumber = extractConnSerialNumber(paramArray, 4);
                if (!connSerialNumber.equals("")) {
                    port = (_port + ":" + connSerialNumber).trim();
                }
                else {
                    port = _port.trim();
                }
            }
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    /**
     * Returns true for rv 0. Otherwise it builds caller, rv in decimal and hex, and the ErrorCode
     * text, and then either throws it or prints it and returns false. Example: rv 218 from
     * "MPS_OnCmm" gives "MPS_OnCmm Error Code 218 / 0xDA 'Card absent'". A negative rv prints as
     * 32-bit hex, so -1 shows 0xFFFFFFFF.
     */
    private boolean checkAndDisplayError (int rv, String caller, boolean exception) throws Exception {
        boolean ret_val = true;
        if (rv != 0) {
            String exceptionString = String.format("%s Error Code %d / 0x%X '%s'", caller, rv, rv, ErrorCode.getDescription(rv));
            if (exception) {
                throw new Exception(exceptionString);
            }
            System.err.println(exceptionString);
            ret_val = false;

        }
        return ret_val;
    }

    /**
     * Passes false for exception, so this overload prints and returns false instead of throwing,
     * despite its throws clause.
     */
    private boolean checkAndDisplayError (int rv, String caller) throws Exception {
        return checkAndDisplayError (rv, caller, false);
    }


    /**
     * Power-cycles the card (off, ISO open, voltage, on) and keeps the ATR. The power steps only
     * log their return codes, and the IFSD and BWT queries only report failures. Any exception is
     * printed and yields null.
     */
    private byte[] iso7816ResetOld() {
        try {
            short ret = (short) mp65Dll.MPS_OffCmm(new Object[] { CPL0 });
            log(String.format("MPS_OffCmm ret: 0x%04X", (int) ret));
            ret = (short) mp65Dll.MPS_IsoOpen(new Object[] { CPL0 });
            log(String.format("MPS_IsoOpen ret: 0x%04X", (int) ret));
            ret = (short) mp65Dll.MPS_VCCSelectMV(new Object[] { CPL0, voltage });
            log(String.format("MPS_VCCSelectMV ret: 0x%04X", (int) ret));
            // MPS_OnCmm writes the ATR length into the one-element ShortBuffer and the ATR bytes
            // into the 256-byte buffer.
            ShortBuffer pATRSize = ShortBuffer.allocate(1);
            ByteBuffer pATRBuffer = ByteBuffer.allocate(0x100);

            ret = (short) mp65Dll.MPS_OnCmm(new Object[] { CPL0, freq, pATRSize, pATRBuffer });
            log(String.format("MPS_OnCmm ret: 0x%04X / %d", (int) ret, (int) ret));

            // The buffers were only written through native calls, so position is still 0 and get()
            // reads element 0.
            short nATRSize = pATRSize.get();
            atr = new byte[nATRSize];
            pATRBuffer.get(atr, 0, nATRSize);

            // One IntByReference serves as the output of each parameter query in turn, so each
            // value must be read before the next query overwrites it.
            IntByReference IFSDRef = new IntByReference(0);
            IntBuffer pLeFieldLen = IntBuffer.allocate(1);
            ret = (short) mp65Dll.MPS_GetProtocolParameters(
                    new Object[] { CPL0, CPP_IFSD, IFSDRef.getPointer(), 0, pLeFieldLen });
            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            log(String.format("CPP_IFSD parameter: %d", IFSDRef.getValue()));

            ret = (short) mp65Dll.MPS_GetProtocolParameters(
                    new Object[] { CPL0, CPP_BWT, IFSDRef.getPointer(), 0, pLeFieldLen });
            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            log(String.format("CPP_BWT parameter: %d", IFSDRef.getValue()));

            return atr;

        } catch (Exception e) {
            System.err.println(e.toString());
        }
        return null;
    }

    /**
     * Activates an ISO7816 card and tunes T=1 parameters. A failure in MPS_IsoOpen,
     * MPS_VCCSelectMV, MPS_OnCmm or MPS_SendPPS2 returns null. Failed parameter reads and writes
     * are only printed. On success it stores the ATR and sets card_activated and CARD_PRESENT,
     * which iso7816Close relies on to power the card off.
     */
    private byte[] iso7816Reset() {


        try {
            short ret = (short) mp65Dll.MPS_IsoOpen(new Object[] { CPL0 });
            log(String.format("MPS_IsoOpen ret: 0x%04X", ret));
            if (!checkAndDisplayError(ret, "MPS_IsoOpen")) {
                return null;
            }

            ret = (short) mp65Dll.MPS_VCCSelectMV(new Object[] { CPL0, voltage });
            log(String.format("MPS_VCCSelectMV ret: 0x%04X", ret));
            if (!checkAndDisplayError(ret, "MPS_VCCSelectMV")) {
                return null;
            }
            ShortBuffer pATRSize = ShortBuffer.allocate(1);
            ByteBuffer pATRBuffer = ByteBuffer.allocate(0x100);

            ret = (short) mp65Dll.MPS_OnCmm(new Object[] { CPL0, freq, pATRSize, pATRBuffer });
            // Continues when MPS_OnCmm returns 0 or CRET_INVALID_RESET (209), and returns null for
            // any other code. For 209 the error message is still printed first.
            if (!checkAndDisplayError(ret, "MPS_OnCmm") && ret != ErrorCode.CRET_INVALID_RESET.getValue()) {
                return null;
            }
            if (ErrorCode.CRET_INVALID_RESET.equals(ret)){ //we should send the PPS
            }
            // Pointer.createConstant passes the number itself as the pointer argument rather than
            // the address of a buffer; here parameter 12 is given the value 1, and only a failure
            // message results from an error.
            ret = (short) mp65Dll.MPS_ChangeProtocolParameters(
                    new Object[] { CPL0, 12, Pointer.createConstant(1), 0 });
            checkAndDisplayError(ret, "MPS_ChangeProtocolParameters");


            // pLeFieldLen receives the length the library reports for each parameter value; that
            // length is not read here.
            IntByReference IFSDRef = new IntByReference(0);
            IntBuffer pLeFieldLen = IntBuffer.allocate(1);
            pointer = IFSDRef.getPointer();
            ret = (short) mp65Dll.MPS_GetProtocolParameters(
                    new Object[] { CPL0, CPP_IFSD, pointer, 0, pLeFieldLen });
            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            int int_value = IFSDRef.getValue();

            log(String.format("CPP_IFSD parameter: %d", int_value));
            // Example: a reported IFSD of 20 is replaced by IFSD_DEFAULT (254); 32 or more is
            // kept.
            if (int_value <32)
            {
                log("set CPP_IFSD...");
                pointer = Pointer.createConstant(IFSD_DEFAULT);
                ret = (short) mp65Dll.MPS_ChangeProtocolParameters(
                        new Object[] { CPL0, CPP_IFSD, pointer, 0 });
                checkAndDisplayError(ret, "MPS_ChangeProtocolParameters");
            }


            pointer = IFSDRef.getPointer();
            ret = (short) mp65Dll.MPS_GetProtocolParameters(
                    new Object[] { CPL0, CPP_BWT, pointer, 0, pLeFieldLen });
            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            int_value = IFSDRef.getValue();
            log(String.format("CPP_BWT parameter: %d", int_value));
            // A BWT of 0 is replaced by BWT_DEFAULT (100); any non-zero value is kept.
            if (int_value==0)
            {

                pointer = Pointer.createConstant(BWT_DEFAULT);
                ret = (short) mp65Dll.MPS_ChangeProtocolParameters(
                        new Object[] { CPL0, CPP_BWT, pointer, 0 });
                checkAndDisplayError(ret, "MPS_ChangeProtocolParameters");
            }

            // WWT is only read and logged; no value is written back.
            pointer = IFSDRef.getPointer();
            ret = (short) mp65Dll.MPS_GetProtocolParameters(
                    new Object[] { CPL0, CPP_WWT, pointer, 0, pLeFieldLen });
            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            int_value = IFSDRef.getValue();
            log(String.format("CPP_WWT parameter: %d", int_value));




            //PPS Parameter Sending
            pointer = IFSDRef.getPointer();
            // PPS request word handed to MPS_SendPPS2; the card's acknowledgement is written
            // through pointer into IFSDRef and read back just below.
            int currentPPSParameter = 0x11970000;
            log(String.format("PPS parameter: 0x%x", (currentPPSParameter & 0xffffffff)));
            if (!checkAndDisplayError(
                    (short) mp65Dll.MPS_SendPPS2(new Object[] { CPL0, currentPPSParameter, pointer }), "MPS_SendPPS2")) {
                return null;
            }
            int receivedPPSAcknowledge = IFSDRef.getValue();
            log(String.format("PPS parameter: 0x%x", receivedPPSAcknowledge & 0xffffffff));
            // The ATR was captured by MPS_OnCmm above; it is copied out only now, after the PPS
            // exchange has succeeded.
            short nATRSize = pATRSize.get();
            atr = new byte[nATRSize];
            pATRBuffer.get(atr, 0, nATRSize);
            dumpHex("ATR: ", atr);
            card_activated = true;
            card_state = CARD_PRESENT;
            return atr;

        } catch (Exception e) {
            System.err.println( e.toString());
        }
        return null;
    }

    /**
     * OpenCommunication runs only when no earlier call in the process succeeded; after a failure
     * the flag stays false and the next open tries again. The steps that follow run even when that
     * call fails. The supply voltage is selected at the end with the current voltage field,
     * whatever the resource result.
     */
    public void open() {
        log("open");
        if (!openCommunicationCalled) {
            short ret = (short) mp65Dll.OpenCommunication(new Object[] { new String(port) });
            log(String.format("OpenCommunication ret: 0x%04X", ret));
            if (ret == 0) {
                openCommunicationCalled = true;
            }
        }

        // bb_to_str decodes the whole 256-byte buffer, so the NUL padding left by the library is
        // stripped before logging.
        ByteBuffer verBuffer = ByteBuffer.allocate(0x100);
        short ret = (short) mp65Dll.MPS_GetVersion(new Object[] { verBuffer });
        log(String.format("MPS_GetVersion ret: 0x%04X", ret) + " verBuffer=" + bb_to_str(verBuffer).replaceAll("\0",""));

        // On failure the resource is closed and opened once more; opened reflects only the final
        // attempt.
        ret = (short) mp65Dll.MPOS_OpenResource(new Object[] { resid, CPL0, blockingMode.BLOCKING.toInt() });
        log(String.format("MPOS_OpenResource ret: 0x%04X", ret));
        if (ret != 0) {
            ret = (short) mp65Dll.MPOS_CloseResource(new Object[] { resid, CPL0 });
            log(String.format("MPOS_CloseResource ret: 0x%04X", ret));
            ret = (short) mp65Dll.MPOS_OpenResource(new Object[] { resid, CPL0, blockingMode.BLOCKING.toInt() });
            log(String.format("MPOS_OpenResource ret: 0x%04X", ret));
        }
        if (ret == 0) {
            opened = true;
        }

        ret = (short) mp65Dll.MPS_VCCSelectMV(new Object[] { CPL0, voltage });
        log(String.format("MPS_VCCSelectMV ret: 0x%04X", ret));


    }

    /**
     * Any protocol other than exactly "SWP" is sent through the ISO7816 reset path.
     */
    public byte[] getAtr() {
        if (protocol.equals(PROTOCOL_SWP)) {
            return swpGetAtr();
        } else {
            return iso7816Reset();
        }
    }

    /**
     * Names a received SWP admin frame from its second byte and adds an end-of-chaining prefix
     * when bit 7 of the first byte is set. Frames need at least three bytes, and five for
     * ADM_CREATE_PIPE. Example: 81 10 F0 00 05 gives "END chaning ADM_CREATE_PIPE(F0=Proprietary
     * APDU Card Gate, 00=Host Controller, 05=Identity Management Gate)".
     */
    private String getFrameInfo(byte[] rsp) {
        String rspName = "";
        switch (rsp[1] & 0xFF) {
            case 0x01:
                rspName = "ANY_SET_PARAMETER";
                rspName += String.format("(PIPE %d ...) reg idx=%d", rsp[0] & 0x0F, rsp[2] & 0xFF);
                break;
            case 0x02:
                rspName = "ANY_GET_PARAMETER";
                break;
            case 0x03:
                rspName = "ANY_OPEN_PIPE";
                break;
            case 0x04:
                rspName = "ANY_CLOSE_PIPE";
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
            case 0x0F:
                rspName = "RFU";
                break;
            case 0x10:
                rspName = String.format("ADM_CREATE_PIPE(%s, %s, %s)", getGate(rsp[2]), getHost(rsp[3]),
                        getGate(rsp[4]));
                break;
            case 0x11:
                rspName = "ADM_DELETE_PIPE";
                break;
            case 0x12:
                rspName = "ADM_NOTIFY_PIPE_CREATED";
                break;
            case 0x13:
                rspName = "ADM_NOTIFY_PIPE_DELETED";
                break;
            case 0x14:
                rspName = "ADM_CLEAR_ALL_PIPE";
                break;
            case 0x15:
                rspName = "ADM_NOTIFY_ALL_PIPE_CLEARED";
                break;
            default:
                rspName = "???";
                break;
        }
        // get chaining information from byte0
        if ((rsp[0] & 0x80) == END_OF_CHAINING) {
            rspName = "END chaning " + rspName;
        }
        return rspName;
    }

    /**
     * Activates an SWP card. It opens SWP and an SHDLC link, reads an activation parameter,
     * switches the link on and resets it. It then answers the card's admin frames until the
     * session frame arrives, opens the APDU pipe and takes the ATR from the first frame on that
     * pipe. Every failed read or switch-on returns null after logging the link status.
     */
    private byte[] swpGetAtr() {
        IntByReference IFSDRef = new IntByReference(0);
        IntBuffer pLeFieldLen = IntBuffer.allocate(1);
        short ret;
        // A previous ATR means a link may still be active, so it is switched off before SWP is
        // reopened.
        if (atr != null) {
            ret = (short) mp65Dll.MPS_LlcOff(new Object[] { CPL0 });
            log(String.format("MPS_LlcOff ret: 0x%04X", (int) ret));
        }

        // The return codes of MPS_SwpOpen and MPS_LlcOpen are only logged; the first checked step
        // is the parameter read below.
        ret = (short) mp65Dll.MPS_SwpOpen(new Object[] { CPL0 });
        log(String.format("MPS_SwpOpen ret: 0x%04X", ret));
        ret = (short) mp65Dll.MPS_LlcOpen(new Object[] { CPL0, LLC_PROTOCOL_SHDLC });
        log(String.format("MPS_LlcOpen ret: 0x%04X", ret));

        ret = (short) mp65Dll.MPS_LlcGetParameters(
                new Object[] { CPL0, LLC_CP_ACT_TS2_RES_TIMEOUT, IFSDRef.getPointer(), 0, pLeFieldLen });
        try {
            if (!checkAndDisplayError(ret, "MPS_LlcGetParameters",false)) {
                System.err.println("MPS_LlcGetParameters error");
                return null;
            }
            log(String.format("LLC_CP_ACT_TS2_RES_TIMEOUT parameter: %d", IFSDRef.getValue()));
        } catch (Exception e1) {
            logStatus();
            return null;
        }


        // call MPS_LlcOn: starts the SWP connect process
        ret = (short) mp65Dll.MPS_LlcOn(new Object[] { CPL0 });
        log(String.format("MPS_LlcOn ret: 0x%04X", ret));
        if (ret != 0) {
            logStatus();
            return null;
        }
        // The reset result is only logged; the handshake loop below then depends on the frames the
        // card sends.
        ret = (short) mp65Dll.MPS_LlcReset(new Object[] { CPL0, 0 });
        log(String.format("MPS_LlcReset ret: 0x%04X", ret));

        byte[] rsp;
        boolean loop = true;
        byte switchId = 1;
        String rspName = "";
        // Each frame from the card gets one reply whose first byte echoes its header and whose
        // second byte is 0x80. ANY_GET_PARAMETER replies add eight 0xFF bytes. ADM_CREATE_PIPE
        // replies add 02, the three gate and host bytes from the request, and the new pipe id.
        do {
            byte[] toReturn = new byte[0];
            rsp = LlcReadFrame();
            if (rsp == null) {
                logStatus();
                return null;
            }
            switch (rsp[1] & 0xFF) {
                case 0x01:
                    rspName = "ANY_SET_PARAMETER";
                    rspName += String.format("(PIPE %d ...) reg idx=%d", rsp[0] & 0x0F, rsp[2] & 0xFF);
                    break;
                case 0x02:
                    rspName = "ANY_GET_PARAMETER";
                    toReturn = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                            (byte) 0xff, (byte) 0xff };
                    break;
                case 0x03:
                    rspName = "ANY_OPEN_PIPE";
                    break;
                case 0x04:
                    rspName = "ANY_CLOSE_PIPE";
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
                case 0x0F:
                    rspName = "RFU";
                    break;
                case 0x10:
                    String tmp = String.format("ADM_CREATE_PIPE(%s, %s, %s)", getGate(rsp[2]), getHost(rsp[3]),
                            getGate(rsp[4]));
                    // switchId starts at 1, so pipes get ids 2, 3 and so on in creation order.
                    // Example: if the card creates pipes for gate 0x05 and then gate 0xF0, they
                    // get 2 and 3, and APDU_Gate becomes 3.
                    switchId++;
                    if (rsp[2] == (byte) 0xF0) {
                        APDU_Gate = switchId;
                    }
                    toReturn = new byte[] { 0x02, rsp[2], rsp[3], rsp[4], switchId };
                    break;
                case 0x11:
                    rspName = "ADM_DELETE_PIPE";
                    break;
                case 0x12:
                    rspName = "ADM_NOTIFY_PIPE_CREATED";
                    break;
                case 0x13:
                    rspName = "ADM_NOTIFY_PIPE_DELETED";
                    break;
                case 0x14:
                    rspName = "ADM_CLEAR_ALL_PIPE";
                    break;
                case 0x15:
                    rspName = "ADM_NOTIFY_ALL_PIPE_CLEARED";
                    break;
                default:
                    rspName = "???";
                    break;
            }

            // Reply layout: the received header, 0x80, then the optional payload; for
            // ANY_OPEN_PIPE, for example, it is just two bytes.
            byte[] data = new byte[2 + toReturn.length];
            byte[] chain = new byte[] { rsp[0], (byte) 0x80 };
            System.arraycopy(chain, 0, data, 0, 2);
            if (toReturn.length > 0) {
                System.arraycopy(toReturn, 0, data, 2, toReturn.length);
            }
            LlcWriteFrame(data);
            // The reply is written before this check, so the frame 81 01 01 (end of chaining, pipe
            // 1, ANY_SET_PARAMETER of register 1) is acknowledged and then ends the handshake.
            byte[] magicFrame = new byte[] { (byte) 0x81, 0x01, 0x01 };
            // check if card sent magic frame
            if (magicFrame[0] == rsp[0] && magicFrame[1] == rsp[1] && magicFrame[2] == rsp[2]) {
                loop = false;
                log("loop=false SESSION_IDENTIFIER");
            }
        } while (loop);


        // Example: APDU_Gate 3 gives header 0x83, which is also the header that the wait loop
        // below looks for.
        byte APDU_PIPE = (byte) (APDU_Gate | END_OF_CHAINING);

        // LLCWrite ANY_OPEN_PIPE APDU_PIPE
        LlcWriteFrame(new byte[] { APDU_PIPE, 0x02, 0x01 });

        // Frames arriving on other pipes are acknowledged and discarded until one arrives whose
        // header is END_OF_CHAINING | APDU_Gate. A too-short frame leaves notFinished unchanged,
        // and an empty one is not acknowledged; a failed read ends activation with null.
        boolean notFinished = true;
        do {
            rsp = LlcReadFrame();
            if (rsp == null) {
                logStatus();
                return null;
            }
            // wait for the answer on the APDU pipe,
            // we are not interested in other answers during ATR
            if ((rsp != null) && (rsp.length >= 2)) {
                notFinished = (rsp[0] & 0xFF) != (END_OF_CHAINING | APDU_Gate);
            }

            if (notFinished && rsp.length > 0) {
                LlcWriteFrame(new byte[] { rsp[0], (byte) END_OF_CHAINING });
            }
        } while (notFinished);


        // The wait loop exits only on a frame of at least two bytes, so this length is never
        // negative. With exactly two bytes there is no payload, and a fixed 9-byte value starting
        // with 0x3B is returned instead.
        byte[] atr = new byte[rsp.length - 2];
        if (rsp.length > 2) {
            System.arraycopy(rsp, 2, atr, 0, atr.length);
        } else {
            byte[] ns = new byte[] { 0x3b, 0x07, 0x4E, 0x4F, 0x20, 0x41, 0x54, 0x52, 0x21 };
            atr = ns;
        }

        log("ATR: " + this.HexDump(atr));
        // The local atr shadows the field, so it is copied here; the next swpGetAtr then switches
        // the link off first.
        this.atr = atr;
        card_activated = true;
        return atr;
    }

    /**
     * Reads the link activation status into a one-element buffer and logs it with the return code;
     * callers use it only as a diagnostic before giving up.
     */
    private void logStatus()
    {
        IntBuffer iRxFrame= IntBuffer.allocate(1);
        short ret = (short) mp65Dll.MPS_LlcStatus(new Object[] { CPL0, ACT_STATUS, iRxFrame });
        int status = iRxFrame.get();
        log(String.format("MPS_LlcStatus ret: 0x%04X Status=%d", ret, status));
    }

    /**
     * Dispatches with the same exact "SWP" test as getAtr and sendApdu, and then clears atr so a
     * later swpGetAtr does not switch the link off.
     */
    public void close() {
        if (protocol.equals(PROTOCOL_SWP)) {
            swpClose();
        } else {
            iso7816Close();
        }
        atr = null;
    }

    /**
     * Powers the card off only if it was activated. CloseCommunication runs, and the static flag
     * is cleared, only when closing the resource returns 0; otherwise the communication stays open
     * for the next open.
     */
    private void iso7816Close() {

        if (card_activated) {
            short ret = (short) mp65Dll.MPS_OffCmm(new Object[] { CPL0 });
            log(String.format("MPS_OffCmm ret: 0x%04X", (int) ret));
            card_activated = false;
            card_state = NOT_CONNECTED;
        }

        short ret = (short) mp65Dll.MPOS_CloseResource(new Object[] { resid, CPL0 });
        log(String.format("MPOS_CloseResource ret: 0x%04X", ret));

        if (ret == 0) {
            ret = (short) mp65Dll.CloseCommunication(new Object[] {});
            log(String.format("CloseCommunication ret: 0x%04X", ret));
            openCommunicationCalled = false;
        }
    }

    /**
     * Resets the LLC link with argument 0 and only logs the result.
     */
    private void LlcReset() {
        int ret = mp65Dll.MPS_LlcReset(new Object[] { CPL0, 0 });
        log(String.format("MPS_LlcReset ret: 0x%04X", ret));

    }

    /**
     * Switches off and closes the link and SWP only after a successful activation. The resource
     * and communication are closed whenever opened is true, and both flags are cleared whatever
     * the native calls return.
     */
    private void swpClose() {
        short ret;

        if (card_activated) {

            ret = (short) mp65Dll.MPS_LlcOff(new Object[] { CPL0 });
            log(String.format("MPS_LlcOff ret: 0x%04X", (int) ret));
            ret = (short) mp65Dll.MPS_LlcClose(new Object[] { CPL0 });
            log(String.format("MPS_LlcClose ret: 0x%04X", (int) ret));
            ret = (short) mp65Dll.MPS_SwpClose(new Object[] { CPL0 });
            log(String.format("MPS_SwpClose ret: 0x%04X", (int) ret));
            card_activated = false;
            card_state = NOT_CONNECTED;
        }

        if (opened) {
            ret = (short) mp65Dll.MPOS_CloseResource(new Object[] { resid, CPL0 });
            log(String.format("MPOS_CloseResource ret: 0x%04X", (int) ret));
            ret = (short) mp65Dll.CloseCommunication(new Object[] {});
            log(String.format("CloseCommunication ret: 0x%04X", (int) ret));
            openCommunicationCalled = false;
            opened = false;
        }
    }

    /**
     * Polls status query 4 until the reported count drops below 2, a query fails, or
     * readwriteTimeout passes. It sleeps 10 ms between busy polls. The last query's return code is
     * returned, so a timeout with status 0 still returns 0 and the write proceeds.
     */
    private short swpWaitForWriteFrame() {
        int iRxFrameCount = 0;
        short ret = -1;
        int signActiveRxFrame = 2;
        int toGoRxFrame = 4;
        Date d = new Date(System.currentTimeMillis() + readwriteTimeout);
        do {
            IntBuffer iRxFrame= IntBuffer.allocate(1);
            ret = (short) mp65Dll.MPS_LlcStatus(new Object[] { CPL0, toGoRxFrame, iRxFrame });
            iRxFrameCount = iRxFrame.get();
            // Catching the InterruptedException from sleep clears the thread's interrupt status;
            // ret is set to -1 so the loop ends and the caller sees a failure.
            if (iRxFrameCount >= signActiveRxFrame) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    ret = -1;
                }
            }
        } while (ret == 0 && iRxFrameCount >= signActiveRxFrame && d.after(new Date()));
        return ret;
    }

    /**
     * @param data Data to write on the current gate
     * @return 0 if data written sucessfully, else error code.
     */
    private int LlcWriteFrame(byte[] data) {

        // A non-zero wait result is returned to the caller as is, and no frame is written.
        short ret = swpWaitForWriteFrame();
        if (ret != 0) {
            log(String.format("swpWaitForWriteFrame ret: 0x%04X", ret));
            return ret;
        }

        // Both buffers are rewound after filling so the native call reads the length and the bytes
        // from index 0.
        IntBuffer xmitLen = IntBuffer.allocate(1);
        xmitLen.rewind();
        ByteBuffer xmitData = ByteBuffer.allocate(data.length);
        xmitLen.put(data.length);
        xmitData.put(data);
        xmitLen.rewind();
        xmitData.rewind();
        ret = (short) mp65Dll.MPS_LlcWriteFrame(new Object[] { CPL0, 0, xmitLen, xmitData });
        log(String.format("MPS_LlcWriteFrame ret: 0x%04X", ret));
        log(String.format("W %s %s", HexDump(data), getTimeStamp()),LOG_APDU);
        return ret;
    }

    /**
     * Formats the current time of day with unpadded hours and milliseconds, e.g. "9:05:03:042".
     */
    String getTimeStamp(){
        return simple_date_format.format(Calendar.getInstance().getTime());
    }

    /**
     * @return data returned on the current gate
     */
    private byte[] LlcReadFrame() {

        // Each pass waits for a frame and reads up to 255 bytes, passing 0xFF in as the length and
        // reading the actual length back. A wait failure or a non-zero read returns null. The loop
        // repeats while the frame is exactly APDU_Gate|0x80, EVT_WTX, 0x40, so with APDU_Gate 3
        // every 83 51 40 frame is consumed without an answer.
        byte[] rsp = new byte[0];
        do {
            if (!swpWaitForReadFrame())
            {
                log("swpWaitForReadFrame false");
                return null;
            }
            IntBuffer IRsp = IntBuffer.allocate(1);
            IRsp.put(0xff);
            IRsp.rewind();
            ByteBuffer rspData = ByteBuffer.allocate(0xff);
            short ret = (short) mp65Dll.MPS_LlcReadFrame(new Object[] { CPL0, 0, IRsp, rspData });
            log(String.format("MPS_LlcReadFrame ret: 0x%04X", (int) ret));
            if (ret == 0) {
                int length = IRsp.get();
                rsp = new byte[length];
                rspData.get(rsp, 0, length);
                log(String.format("R %s %s", HexDump(rsp), getTimeStamp()),LOG_APDU
                );
            } else {
                log("LlcReadFrame: ret: " + ret);
                return null;
            }

        } while (Arrays.equals(rsp, new byte[] { (byte) (APDU_Gate | END_OF_CHAINING), EVT_WTX, 0x40 }));
        return rsp;
    }

    /**
     * @param apdu apdu as byte array
     * @return rapdu and return code as byte array
     */
    public byte[] sendApdu(byte[] apdu) {

        //intercept and deal with pseudo-APDU
        if(apdu.length >= 4 && (apdu[0] & 0xFF) == 0xFF ) {
            // Any command of four or more bytes with CLA 0xFF stops here. For example, FF 01 02 00
            // sets logLevel to 2 and returns 90 00 without touching the reader.
            return handlePseudoApdu(apdu);
        }

        if (protocol.equals(PROTOCOL_SWP)) {
            return swpSendApdu(apdu);
        } else {
            return iso7816SendApdu(apdu);
        }
    }

    /**
     * @param apdu apdu as byte array
     * @return rapdu and return code as byte array
     */
    private byte[] iso7816SendApdu(byte[] apdu) {

                // Callers must pass at least four bytes: the header is read before the try, so a
                // shorter array throws to the caller. Lc and Le are encoded as words for
                // MPS_SendAPDU, where 0x80000000 marks a field as absent and 0x40000000 flags an
                // extended Lc.
                byte CLA = apdu[0];
                byte INS = apdu[1];
                byte P1 = apdu[2];
                byte P2 = apdu[3];
                int LC = 0;
                int LE = 0xFF;
                byte outBuffer_response[] = new byte [0];
                ByteBuffer inBuffer = null;
                short ret;
                ByteBuffer outBuffer = null;

                try {

                    int pRetSize;
                    int apduType;

                    outBuffer = ByteBuffer.allocate(0xff);
                    // Case 1 (header only): no body, and both Lc and Le are marked absent; the
                    // apduType value set here is replaced below.
                    if (apdu.length  == 4)  {  //type 1
                        apduType = LE = LC = 0x80000000;
                        inBuffer = ByteBuffer.allocate(0);
                    } else if (apdu.length == 5) { //type 2

                        // Case 2: Le is the last byte taken unsigned, so 00 08 00 10 00 sends LE
                        // 0, and an Le byte of FF sends 255.
                        LE = apdu[apdu.length-1]  & 0xff;
                        LC = 0x80000000;
                        inBuffer = ByteBuffer.allocate(0);

                    } else if (apdu.length >= 6) { // extended or type 3

                        // Le is marked absent only when the length exactly fits the body. Example:
                        // 00 A4 04 00 02 3F 00 is 7 bytes, equal to 2 + 5. An 11-byte SELECT with
                        // Lc 5 and a trailing 00 fails this test, so LE keeps its default 0xFF and
                        // the trailing byte's value is not used.
                        if((apdu[4]&0xff) + 5 == apdu.length ||
                                apdu[4] == 0  && ((apdu[5]&0xff) << 8  | (apdu[6] & 0xff)) == apdu.length - 7) {
                            LE =  0x80000000;
                        }

                        LC =  apdu[4] & 0xff;

                        // Extended form: bytes 5 and 6 give Lc, e.g. 00 01 00 gives 256, and the
                        // buffer is sized before the flag is added, so LC becomes 0x40000100.
                        if (LC==0) { //extended
                            LC  = (apdu[5] & 0xff) << 8 | (apdu[6] & 0xff);
                            inBuffer = ByteBuffer.allocate(LC);
                            LC  |= 0x40000000;

                        } else {
                            inBuffer = ByteBuffer.allocate(LC);
                        }
                    }


                    // Packs CLA INS P1 P2 big-endian into one int; 00 A4 04 00 becomes 0x00A40400.
                    apduType =  CLA   & 0xFF;
                    apduType = (apduType << 8) | (INS & 0xFF);
                    apduType = (apduType << 8) | (P1  & 0xFF);
                    apduType = (apduType << 8) | (P2  & 0xFF);

                    // Only commands with at least two bytes after the header carry a body; a
                    // 5-byte case 2 command keeps the empty buffer.
                    if (apdu.length-4 > 1) {

                        if ((apdu[4] & 0xff) == 0) { //extended: the data start at index 7
                            inBuffer.put(apdu, 7, apdu.length-7);
                        } else {
                            // Copies at most LC bytes from index 5, so a trailing Le byte stays
                            // out of the body; for an 11-byte command with Lc 5 that is six bytes
                            // available and five copied.
                            int max_bytes_to_copy = apdu.length - 5;
                            if (max_bytes_to_copy > LC) {
                                max_bytes_to_copy = LC;
                            }
                            inBuffer.put(apdu, 5, max_bytes_to_copy);
                        }
                        inBuffer.rewind();
                    }

                    // Output parameters: the library writes the returned data length into
                    // pLeFieldLen and the status word into pSW.
                    IntBuffer pLeFieldLen = IntBuffer.allocate(1);
                    ShortBuffer pSW = ShortBuffer.allocate(1);

                    log("->" + HexDump(apdu), LOG_APDU);
                    ret = (short) mp65Dll.MPS_SendAPDU(
                            new Object[]{CPL0, apduType, LC, inBuffer, LE, outBuffer, pLeFieldLen, pSW});

                    // A native error yields an empty array, not null. An exception before the
                    // response array is built, such as a malformed body, also ends with the
                    // initial empty array.
                    if (!checkAndDisplayError(ret, "MPS_SendAPDU")) {
                        log("no response");
                        return new byte[0];
                    }
                    // The response is the returned data followed by SW1 SW2. Example: 3 data bytes
                    // and status 0x9000 give a 5-byte array ending 90 00.
                    pRetSize = pLeFieldLen.get();
                    outBuffer_response = new byte[2 + pRetSize];

                    short sw = pSW.get();
                    log(String.format("SW1SW2: 0x%04X pLeFieldLen: %d", sw, pRetSize));

                    System.arraycopy(outBuffer.array(), 0, outBuffer_response, 0, pRetSize);
                    outBuffer_response[outBuffer_response.length - 2] = (byte) ((sw >> 8) & 0xff);
                    outBuffer_response[outBuffer_response.length - 1] = (byte) (sw & 0xff);

                    log("<- " + HexDump(outBuffer_response), LOG_APDU);

                        } catch (Exception e) {
                            System.err.println(e.toString());
                        }

        return outBuffer_response;
    }

    /**
     * Polls status query 5 without sleeping until a frame is reported, a query fails, or
     * readwriteTimeout passes. It returns true whenever the last query returned 0, including a
     * timeout with no frame, and the caller then attempts the read anyway.
     */
    private boolean swpWaitForReadFrame() {
        int iRxFrameCount = 0;
        short ret = -1;
        int toGoRxFrame = 5;
        Date d = new Date(System.currentTimeMillis() + readwriteTimeout);
        do {
            IntBuffer iRxFrame= IntBuffer.allocate(1);
            ret = (short) mp65Dll.MPS_LlcStatus(new Object[] { CPL0, toGoRxFrame, iRxFrame });
            iRxFrameCount = iRxFrame.get();
        } while (ret == 0 && iRxFrameCount == 0 && d.after(new Date()));
        return ret == 0;
    }


    /**
     * Sends the APDU as one or more chained frames on APDU_Gate, then collects the response frames
     * into one array. It returns an empty array when a write fails, when nothing is read, or when
     * no frame of the response arrives.
     */
    private byte[] swpSendApdu(byte[] apdu) {
        byte[] dataToSend = apdu;
        byte[] rapdu = new byte[0];
        boolean loop = true;
        log(String.format("sendSwpApdu: length=%s apdu=%s", Integer.valueOf(apdu.length), HexDump(apdu)));
        int dataSended = 0;
        byte[] data = null;
        int frameCount = 0;
        short switchFrame = 0;
        // Example for a 40-byte APDU: frame 1 is 19 bytes with 17 payload bytes, and frame 2 is 19
        // bytes with 18. Frame 3 is 6 bytes carrying the last 5 and has the end-of-chaining bit
        // set.
        do {
            int headerSize = 1;
            if (frameCount == 0) {
                headerSize++;
            }

            // Default length is the remaining bytes plus header; it is capped to MAX_FRAME_SIZE
            // while more than one frame's worth of payload remains.
            int dataLength = dataToSend.length - dataSended + headerSize;
            if (dataSended + MAX_FRAME_SIZE - headerSize < dataToSend.length) {
                dataLength = MAX_FRAME_SIZE;
            }

            data = new byte[dataLength];

            data[0] = APDU_Gate;
            if (frameCount == 0) {
                data[1] = EVT_SEND_DATA;
            }

            // Uses the same bound as the cap above, so the frame that holds the last byte is the
            // only one with bit 7 set in its header.
            if (dataSended + MAX_FRAME_SIZE - headerSize >= dataToSend.length) {
                data[0] |= END_OF_CHAINING;
            }

            System.arraycopy(dataToSend, dataSended, data, headerSize, data.length - headerSize);
            switchFrame = (short) LlcWriteFrame(data);
            // Advances by a full frame's payload even on the last, shorter frame; dataSended can
            // then pass the APDU length, which only ends the loop.
            dataSended += MAX_FRAME_SIZE - headerSize;
            frameCount++;
            loop = dataSended < dataToSend.length;
        } while (loop && switchFrame == 0);

        // Collection starts only when every frame was written with result 0 and the read wait
        // reports success.
        if (switchFrame == 0 && swpWaitForReadFrame()) {
            loop = true;
            frameCount = 0;
            do {
                byte[] readdata = LlcReadFrame();
                // A failed read ends the response with the data collected so far.
                if (readdata == null) {
                    break;
                }
                // A frame joins the response when it is an EVT_SEND_DATA frame, is not
                // end-of-chaining, or follows a frame already collected. Any other frame, such as
                // an end-of-chaining admin frame, is acknowledged with its header and 0x80, and
                // reading continues.
                if (readdata[1] == EVT_SEND_DATA || (readdata[0] & END_OF_CHAINING) != END_OF_CHAINING || (frameCount > 0)) {
                    loop = true;
                    frameCount++;

                    byte[] rapduTemp = new byte[0];
                    if (frameCount > 1) {
                        rapduTemp = new byte[rapdu.length];
                        System.arraycopy(rapdu, 0, rapduTemp, 0, rapdu.length);
                    }

                    // The first frame contributes bytes from index 2, later frames from index 1.
                    // Example: 03 50 AA BB then 83 CC 90 00 gives AA BB and then AA BB CC 90 00,
                    // and the 0x83 header ends the loop.
                    int rapduLength = rapdu.length + readdata.length - 2;
                    if (frameCount > 1) {
                        rapduLength++;
                    }

                    rapdu = new byte[rapduLength];
                    if (frameCount > 1) {
                        int currentDataLength = readdata.length - 2 + 1;
                        System.arraycopy(readdata, 1, rapdu, rapdu.length - readdata.length + 2 - 1,
                                currentDataLength);
                    } else {
                        int currentDataLength = readdata.length - 2;
                        System.arraycopy(readdata, 2, rapdu, rapdu.length - readdata.length + 2, currentDataLength);
                    }
                    if (frameCount > 1) {
                        System.arraycopy(rapduTemp, 0, rapdu, 0, rapduTemp.length);
                    }
                    if ((readdata[0] & END_OF_CHAINING) == END_OF_CHAINING) {
                        loop = false;
                    }
                } else {
                    switchFrame = (short) LlcWriteFrame(new byte[] { readdata[0], (byte) END_OF_CHAINING });
                }
            } while (loop && switchFrame == 0);
        } else {
            log("LlcWriteFrame != 0");
        }

        // Logs the collected response only when something arrived; an empty array is still
        // returned as is.
        if (rapdu.length > 0) {
            dumpHex("sendSwpApdu: rapdu: ", rapdu);
        }
        return rapdu;
    }


    /**
     * Labels a gate number with its two-digit hex value and a name, e.g. 0x20 gives "20=Reader
     * Type A Gate". Numbers not listed give "???".
     */
    private String getGate(byte gateNumber) {
        String gateName = "???";
        switch (gateNumber) {
            case 0x00:
                gateName = String.format("%02X=Link Management Gate", gateNumber);
                break;
            case 0x01:
                gateName = String.format("%02X=Admin Gate", gateNumber);
                break;
            case 0x04:
                gateName = String.format("%02X=Loopback Gate", gateNumber);
                break;
            case 0x05:
                gateName = String.format("%02X=Identity Management Gate", gateNumber);
                break;
            case 0x41:
                gateName = String.format("%02X=Connectivity Gate", gateNumber);
                break;
            case 0x20:
                gateName = String.format("%02X=Reader Type A Gate", gateNumber);
                break;
            case 0x19:
                gateName = String.format("%02X=Reader Type B Gate", gateNumber);
                break;
            case 0x23:
                gateName = String.format("%02X=Card Emulation/RF A Gate", gateNumber);
                break;
            case 0x21:
                gateName = String.format("%02X=Card Emulation/RF B Gate", gateNumber);
                break;
            case (byte) 0xF0:
                gateName = String.format("%02X=Proprietary APDU Card Gate", gateNumber);
                break;
        }
        return gateName;
    }

    /**
     * Only host 00 has a name; every other value gives "???".
     */
    private String getHost(byte hostNumber) {
        String hostName = "???";
        switch (hostNumber) {
            case 00:
                hostName = String.format("%02X=Host Controller", hostNumber);
                break;
        }
        return hostName;
    }


    /**
     * Returns the last state set by iso7816Reset or a close path, initially 1.
     */
    public int getCardState() {
        return card_state;
    }


    /**
     * Only INS 01 is understood: P1 becomes logLevel (0 to 255) and 90 00 is returned. Any other
     * INS prints the usage text and returns 6D 00.
     */
    private byte[] handlePseudoApdu(byte[] apdu) {
        // super simplistic pseudo APDU handling

        // 0xFF 0x01 <log level> 0x00 -> set log level and return 0x90 0x00
        switch( apdu[1] & 0xFF ) {
            case 0x01: // LOGLEVEL
                logLevel = (short) ( apdu[2]& 0xFF );
                return new byte[]{(byte )0x90,0x00};
            default:
                displayUsage();
                return new byte[]{(byte)0x6D,0x00};
        }
    }


    private void displayUsage() {
        System.out.println( "-----------------------------------");
        System.out.println( "Help: this pseudo APDUs can be used");
        System.out.println( "0xFF 0x01 0x00 0x00 verbose off");
        System.out.println( "          0xXX 0xYY logLevel XX");
        System.out.println( "-----------------------------------");
    }

    /**
     * Standalone ISO7816 test: opens the reader, powers the card, adjusts IFSD and BWT,
     * sends a single APDU and powers the card off again.
     */
    private void testSendApdu2() {
        try {
            String port = "USB";
            short ret;

            // Unlike open, a failed OpenCommunication is followed by CloseCommunication and the
            // test ends there.
            if (!openCommunicationCalled) {
                ret = (short) mp65Dll.OpenCommunication(new Object[] { new String(port) });
                log(String.format("OpenCommunication ret: 0x%04X", ret));
                if (ret != 0) {
                    ret = (short) mp65Dll.CloseCommunication(new Object[] {});
                    log(String.format("CloseCommunication ret: 0x%04X", ret));
                    return;
                }
                openCommunicationCalled = true;
            }
            ByteBuffer verBuffer = ByteBuffer.allocate(0x100);
            ret = (short) mp65Dll.MPS_GetVersion(new Object[] { verBuffer });
            log(String.format("MPS_GetVersion ret: 0x%04X", ret) + " verBuffer=" + bb_to_str(verBuffer));
            // When the resource id query fails, the configured resid is closed before the fixed
            // resource 65 is opened.
            IntBuffer resID = IntBuffer.allocate(1);
            ret = (short) mp65Dll.MPOS_GetResourceID(new Object[] { CPL0, resID });
            log(String.format("MPOS_GetResourceID ret: 0x%04X", ret) + " resID=" + resID.get(0));
            if (ret != 0) {
                ret = (short) mp65Dll.MPOS_CloseResource(new Object[] { resid, CPL0 });
                log(String.format("MPOS_CloseResource ret: 0x%04X", ret));
            }
            int RESID = 65;
            ret = (short) mp65Dll.MPOS_OpenResource(new Object[] { RESID, CPL0, blockingMode.BLOCKING.toInt() });

            log(String.format("MPOS_OpenResource ret: 0x%04X", ret));
            checkAndDisplayError(ret , "MPOS_OpenResource");
            ret = (short) mp65Dll.MPS_IsoOpen(new Object[] { CPL0 });

            log(String.format("MPS_IsoOpen ret: 0x%04X", ret));
            ret = (short) mp65Dll.MPS_VCCSelectMV(new Object[] { CPL0, (short) 5000 });


            log(String.format("MPS_VCCSelectMV ret: 0x%04X", ret));
            ShortBuffer pATRSize = ShortBuffer.allocate(1);
            ByteBuffer pATRBuffer = ByteBuffer.allocate(0x100);
            int Freq = 5000000;
            if (!checkAndDisplayError(ret = (short) mp65Dll.MPS_OnCmm(new Object[] { CPL0, Freq, pATRSize, pATRBuffer }), "MPS_OnCmm")) {
                return;
            }
            short nATRSize = pATRSize.get();
            byte[] atr = new byte[nATRSize];
            pATRBuffer.get(atr, 0, nATRSize);
            dumpHex("ATR: ", atr);

            IntByReference IFSDRef = new IntByReference(0);
            IntBuffer pLeFieldLen = IntBuffer.allocate(1);
            ret = (short) mp65Dll.MPS_GetProtocolParameters(
                    new Object[] { CPL0, CPP_IFSD, IFSDRef.getPointer(), 0, pLeFieldLen });


            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            int cppIFSD = IFSDRef.getValue();
            log(String.format("CPP_IFSD parameter: %d", cppIFSD));

            // This test replaces an IFSD of 32 or less, while iso7816Reset replaces it only below
            // 32.
            if (cppIFSD <= 32) {
                ret = (short) mp65Dll.MPS_ChangeProtocolParameters(
                        new Object[] { CPL0, CPP_IFSD, Pointer.createConstant(IFSD_DEFAULT), 0 });


                checkAndDisplayError(ret, "MPS_ChangeProtocolParameters");
            }

            ret = (short) mp65Dll.MPS_GetProtocolParameters(
                    new Object[] { CPL0, CPP_BWT, IFSDRef.getPointer(), 0, pLeFieldLen });

            checkAndDisplayError(ret, "MPS_GetProtocolParameters");
            int BWT = IFSDRef.getValue();
            log(String.format("CPP_BWT parameter: %d", BWT));
            if (BWT==0) {

                ret = (short) mp65Dll.MPS_ChangeProtocolParameters(
                        new Object[] { CPL0, CPP_BWT, Pointer.createConstant(BWT_DEFAULT), 0 });


                checkAndDisplayError(ret, "MPS_ChangeProtocolParameters");
            }

            // Eight command body bytes sent as Lc 8 with LE 0xFF; the packed header built below is
            // 0x00A40400.
            byte testapdutype0[] = { (byte) 0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00 };
            int mp65SendApduLC = testapdutype0.length;
            int mp65SendApduLE = 0xFF;

            ByteBuffer testapdutype0Buffer = ByteBuffer.allocate(mp65SendApduLC);
            testapdutype0Buffer.put(testapdutype0);
            testapdutype0Buffer.rewind();
            ByteBuffer pResBuffer = ByteBuffer.allocate(mp65SendApduLE);


            // The class byte starts as 0 and INS, P1 and P2 are shifted in after it, so the word
            // has the same layout that iso7816SendApdu builds.
            int mp65SendApduCLA = 0x00000000;
            byte mp65SendApduINS = (byte) 0xA4;
            byte mp65SendApduP1 = (byte) 0x04;
            byte mp65SendApduP2 = (byte) 0x00;
            mp65SendApduCLA = (mp65SendApduCLA << 8) | (mp65SendApduINS & 0xff);
            mp65SendApduCLA = (mp65SendApduCLA << 8) | (mp65SendApduP1 & 0xff);
            mp65SendApduCLA = (mp65SendApduCLA << 8) | (mp65SendApduP2 & 0xff);

            IntBuffer pLeFieldLen1 = IntBuffer.allocate(1);
            ShortBuffer pSW12 = ShortBuffer.allocate(1);
            ret = (short) mp65Dll.MPS_SendAPDU(
                    new Object[] { CPL0, mp65SendApduCLA, mp65SendApduLC, testapdutype0Buffer, mp65SendApduLE,
                            pResBuffer, pLeFieldLen1, pSW12 });
            checkAndDisplayError(ret, "MPS_SendAPDU");
            short sw = pSW12.get();
            int pRetSize = pLeFieldLen1.get();
            log(String.format("SW1SW2: 0x%04X pLeFieldLen: %d", sw, pRetSize));
            // Reads pRetSize bytes from the response buffer starting at its position 0.
            dumpHex("<- ", pResBuffer, pRetSize);

            ret = (short) mp65Dll.MPS_OffCmm(new Object[] { CPL0 });
            log(String.format("MPS_OffCmm ret: 0x%04X", ret));

            ret = (short) mp65Dll.MPOS_CloseResource(new Object[] { RESID, CPL0 });
            log(String.format("MPOS_CloseResource ret: 0x%04X", ret));
        } catch (Exception e) {
            System.err.println( e.toString());
        }
    }


    /**
     * Opens the communication if needed, logs placeholder results and sends a single
     * SELECT APDU through iso7816SendApdu.
     */
    private void testSendApdu64() {
        ByteBuffer pLeFieldLen = ByteBuffer.allocate(256);
        String port = "USB";
        short ret = 0;

        if (!openCommunicationCalled) {
            mp65Lib.getFunction("OpenCommunication");
            ret = (short) mp65Dll.OpenCommunication(new Object[] { new String(port) });
            log(String.format("OpenCommunication ret: 0x%04X", ret));
            openCommunicationCalled = true;
        }

        IntBuffer mp65Raw = IntBuffer.allocate(1);
        log(String.format("MPOS_GetResourceID ret: 0x%04X", ret) + " resID=" + mp65Raw.get(0));
        log(String.format("MPOS_OpenResource ret: 0x%04X", ret));
        log(String.format("MPS_IsoOpen ret: 0x%04X", ret));
        int mp65VCCSelectMVVCC = 5000;
        log(String.format("MPS_VCCSelectMV ret: 0x%04X", ret));
        ShortBuffer pATRSize = ShortBuffer.allocate(1);
        ByteBuffer pATRBuffer = ByteBuffer.allocate(0x100);
        int mp65OnCmmFreq = 5000000;
        int  rv = 0;
        log(String.format("MPS_OnCmm ret: 0x%04X / %d", ret, ret));

        // No native call fills pATRSize here, so the size read is 0 and the ATR dumped is empty.
        short nATRSize = pATRSize.get();
        byte[] atr = new byte[nATRSize];
        pATRBuffer.get(atr, 0, nATRSize);
        dumpHex("ATR: ", atr);

        // A 14-byte command (Lc 8, eight data bytes, trailing 00): iso7816SendApdu copies the
        // eight data bytes and keeps LE at 0xFF, since 14 is not 8 + 5.
        byte[] apdu = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00, 0x00 };
        byte[] rapdu=iso7816SendApdu(apdu);
        if (rapdu==null)
            System.err.println( "No response APDU");
        else
            dumpHex("RAPDU: ", rapdu);
        log(String.format("MPS_OffCmm ret: 0x%04X", ret));
    }
    /**
     * Static and shared by every instance; the constructor assigns fresh instances to all three.
     */
    public static Charset charset = Charset.forName("UTF-8");
    public static CharsetEncoder encoder = charset.newEncoder();
    public static CharsetDecoder decoder = charset.newDecoder();

    /**
     * Decodes the bytes from position to limit as UTF-8. Malformed input makes decode throw, after
     * which the stack trace is printed and an empty string is returned. A CharsetDecoder is not
     * thread-safe, and this one is static.
     */
    private static String bb_to_str(ByteBuffer buffer) {
        String data = "";
        try {
            // decode advances the buffer to its limit, so the saved position lets the caller read
            // the same bytes again.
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
     * Renders bytes as uppercase hex with no separators, e.g. {0x90, 0x00} becomes "9000".
     */
    private String HexDump(byte[] data) {
        HexBinaryAdapter hba = new HexBinaryAdapter();
        return hba.marshal(data);
    }

    /**
     * Reads length bytes from the buffer's current position and advances it, so a second dump of
     * the same buffer starts after them.
     */
    private String HexDump(ByteBuffer data, int length) {
        byte[] bbArray = new byte[length];
        data.get(bbArray, 0, length);
        return HexDump(bbArray);
    }

    /**
     * Logs at LOG_DETAILS, so nothing appears unless logLevel is at least 2.
     */
    private void dumpHex(String prefix, byte[] data) {
        HexBinaryAdapter hba = new HexBinaryAdapter();
        log(String.format("%s%s", prefix, hba.marshal(data)));
    }

    /**
     * Consumes length bytes from the current position, like the HexDump overload for buffers.
     */
    private void dumpHex(String prefix, ByteBuffer data, int length) {
        byte[] bbArray = new byte[length];
        data.get(bbArray, 0, length);
        dumpHex(prefix, bbArray);
    }

    /**
     * Messages without a level count as LOG_DETAILS.
     */
    private void log(String message) {
        log(message,LOG_DETAILS);
    }

    /**
     * Prints when logLevel is at least ll, indented by two spaces per level, so level 1 gets 2
     * spaces and level 2 gets 4. The pad string has 8 spaces, so ll must be 0 to 4.
     */
    private void log(String message, int ll) {
        if (logLevel >= ll) {
            System.out.println(String.format("%s%s", "        ".substring(0, ll*2), message));
        }
    }
}
