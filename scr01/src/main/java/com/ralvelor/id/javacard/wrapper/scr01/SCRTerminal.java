package com.ralvelor.id.javacard.wrapper.scr01;

import java.math.BigInteger;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import com.sun.jna.ptr.IntByReference;
import java.util.ArrayList;
import java.util.Arrays;

/*
 ** Class             : SCRTerminal
 ** Purpose           : Warparound api's to access the SCR functionality from
 **                   : Native C libraries.
 **                   : This class maps the C fuction descriptions to Java APIs.
 */
public class SCRTerminal {
    /**
     * The four values terminalState takes. TERMINAL_ERROR is 0, the value an int field starts
     * with, so a terminal counts as in error until a constructor or initialize stores another
     * state.
     */
    public static final int TERMINAL_ERROR = 0;
    public static final int TERMINAL_CLOSED = 1;
    public static final int TERMINAL_CARD_CLOSED = 2;
    public static final int TERMINAL_CARD_OPENED = 3;

    public static final int TERMINAL_TYPE_SCR = 0;

    /**
     * Native return code that the raw, warm-reset and power-off exchange loops accept as a usable
     * answer beside 0; the bytes and length the native call left in the buffers are then taken as
     * the response.
     */
    private static final int RETURN_CODE_TIMEOUT_COMMAND = 32775;

    /**
     * Written by the constructors, initialize, the activate methods and close. The send methods
     * demand TERMINAL_CARD_OPENED, while swpGetNsNrForHciFrame and swpSetNsNrForHciFrame accept
     * any state above TERMINAL_CLOSED.
     */
    private int terminalState;

    /**
     * Protocol given at activation: by activate, the cold and warm activations, swpActivate's
     * ifmode, spiActivate's gate or a constructor. Only the value 0 turns on the 6C/61 follow-up
     * in the send loops; any other value returns the first answer unchanged.
     */
    private int protocolType;
    private int commInterface = -1;

    private static final byte MIN_ATR_LENGTH = 2;
    private static final int ISO7816_4_CASE1 = 4;
    /**
     * Size of the command buffers handed to the native exchanges; the answer is read back from the
     * same buffer, so it bounds how many answer bytes the Java side can see.
     */
    private static final int APDU_BUFFER_SIZE = 65535;

    /**
     * Read/write flags for IO_SEL 1 to 4. INS 01 sets them through readWriteMaskPort, and the
     * first IO control command clears them; setCommand and resetCommand only drive a port whose
     * flag is true.
     */
    private boolean io1RWSet = false;
    private boolean io2RWSet = false;
    private boolean io3RWSet = false;
    private boolean io4RWSet = false;

    /**
     * True until the first CLA 0xFF command, which first puts all four IO ports back to mode 2
     * through resetIOSELs and clears the four read/write flags.
     */
    private boolean isFirstTime = true;
    /**
     * SWP timeout in milliseconds put back after each HCI event read, which may have raised it to
     * the wait time the caller asked for.
     */
    private static final int SWP_DEFAULT_WAITING_TIME = 1000;

    /**
     * Logger that each logged native call goes through, given the native function name, the
     * parameter text and the return code.
     */
    SCR01Wrapper scrlog = new SCR01Wrapper();

    /**
     * Scratch text for one log record. Each logging step clears it with setLength(0) before
     * filling it, so a record holds only the parameters of the call being logged.
     */
    StringBuffer logBuffer = new StringBuffer();
    /**
     * Pieces of the log record layout: name, TAB, ": ", value, with further parameters on new
     * lines indented by three tabs; parameters() builds the same layout.
     */
    private static final String KEY_VALUE_SEPARATOR = ": ";
    private static final String NEW_LINE = "\n";
    private static final String TAB = "\t";
    private static final byte I2C_POWER_CYCLE_ENABLED = 0x01;
    private static final byte I2C_POWER_CYCLE_DISABLED = 0x00;
    /**
     * Static and public, so one switch turns logging on or off for all terminals at once, and for
     * the static selectSCR01BySerialNumber too; no native call depends on it.
     */
    public static boolean START_LOG = false;

    /**
     * Closes the reader when the object is collected. close returns at once for a terminal already
     * in TERMINAL_CLOSED, so after an explicit close this does nothing more.
     */
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * True once an SWP, dual, SPI, SCI2C or T=1 over I2C activation has run its full setup;
     * dualCommActivate and swpActivate then only read the ATR again. close and deactivateSWP clear
     * it.
     */
    private boolean isTerminalInitialized = false;
    /**
     * Set only by the full setup paths of dualCommActivate and swpActivate. close sends an SWP
     * deactivation with mode 0 before closing the reader only when it is true.
     */
    private boolean isSWPActivated = false;

    public SCRTerminal() throws SCRTerminalException {
        // Check that the SCR01 dll is loaded
        if (JNASCRWrapper.SCR01 == null) {
            // Thrown before any state is stored, so no object exists without the binding that the
            // other methods call through.
            throw new SCRTerminalException("Failed to load the dll");
        }

        // Uses the library's default setup. initialize stores TERMINAL_CARD_CLOSED itself on
        // success, and a nonzero code is turned into TERMINAL_ERROR and an exception here, so a
        // constructed object starts in TERMINAL_CARD_CLOSED.
        int returnCode = initialize();

        if (returnCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("Failed to initialize the SCR Reader");
        }

        terminalState = TERMINAL_CARD_CLOSED;
    }

    public SCRTerminal(double voltage) throws SCRTerminalException {
        // Check that the SCR01 dll is loaded
        if (JNASCRWrapper.SCR01 == null) {
            throw new SCRTerminalException("Failed to load the dll");
        }

        // Same flow as the default constructor, with the supply voltage handed to
        // scr01_initialize_v.
        int returnCode = initialize(voltage);

        if (returnCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("Failed to initialize the SCR Reader");
        }

        terminalState = TERMINAL_CARD_CLOSED;
    }

    public SCRTerminal(double voltage, double frequency) throws SCRTerminalException {
        // Check that the SCR01 dll is loaded
        if (JNASCRWrapper.SCR01 == null) {
            throw new SCRTerminalException("Failed to load the dll");
        }

        // Same flow as the default constructor, with voltage and clock frequency handed to
        // scr01_initialize_vf.
        int returnCode = initialize(voltage, frequency);

        if (returnCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("Failed to initialize the SCR Reader");
        }

        terminalState = TERMINAL_CARD_CLOSED;
    }

    /*
     * Function Name : SCRTerminal Parameter : double, double, byte Control Byte Description : Constructor to initialize
     * the SCR Reader with the given Voltage and Frequency and control byte for slave address.
     */
    public SCRTerminal(double voltage, double frequency, byte controlByte) throws SCRTerminalException {
        // Check that the SCR01 dll is loaded
        if (JNASCRWrapper.SCR01 == null) {
            throw new SCRTerminalException("Failed to load the dll");
        }

        // The control byte is sent only after the reader initialized; a failed initialization
        // throws first, so the control byte never reaches an uninitialized reader.
        int returnCode = initialize(voltage, frequency);

        if (returnCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("Failed to initialize the SCR Reader");
        }

        // Set the control byte for the slave address.
        JNASCRWrapper.SCR01.scr01_rawi2c_set_controlbyte(controlByte);

        terminalState = TERMINAL_CARD_CLOSED;
    }

    /**
     * With readerListOnly the reader is not initialized and the terminal stays TERMINAL_CLOSED, so
     * only getAvailableReaderList can be used. Otherwise the same as the default constructor.
     */
    public SCRTerminal(boolean readerListOnly) throws SCRTerminalException {
        // Check that the SCR01 dll is loaded
        if (JNASCRWrapper.SCR01 == null) {
            throw new SCRTerminalException("Failed to load the dll");
        }

        // Skips initialize entirely. Because the state is already TERMINAL_CLOSED, close and
        // finalize on such an object return without touching the reader.
        if (readerListOnly) {
            terminalState = TERMINAL_CLOSED;
            return;
        }

        if (initialize() != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("Failed to initialize the SCR Reader");
        }

        terminalState = TERMINAL_CARD_CLOSED;
    }

    /**
     * Same as SCRTerminal(voltage). An ISS (instruction set simulator at issServer:issPort) in
     * place of the reader is refused, as the library binding has no call for it.
     */
    public SCRTerminal(double voltage, boolean issSupported, String issServer, String issPort)
            throws SCRTerminalException {
        // The reader is initialized before the ISS request is looked at, so refusing the request
        // has to close the reader again.
        this(voltage);
        refuseIss(issSupported, issServer, issPort);
    }

    /**
     * Same as SCRTerminal(voltage, frequency, controlByte); protocol (0 raw, 1 T=1, 2 auto) becomes
     * the protocol type of the send loops.
     */
    public SCRTerminal(double voltage, double frequency, byte controlByte, int protocol) throws SCRTerminalException {
        this(voltage, frequency, controlByte);
        // Stored after the chained constructor, which leaves protocolType at 0. Any activate
        // method called later overwrites it with its own protocol.
        protocolType = protocol;
    }

    public SCRTerminal(double voltage, double frequency, byte controlByte, int protocol, boolean issSupported,
            String issServer, String issPort) throws SCRTerminalException {
        // Order matters: the terminal with its protocol is fully built first, then an ISS request
        // closes it again and throws.
        this(voltage, frequency, controlByte, protocol);
        refuseIss(issSupported, issServer, issPort);
    }

    /*
     * Function Name : refuseIss Description : Closes the reader and throws when an ISS is asked for.
     */
    private void refuseIss(boolean issSupported, String issServer, String issPort) throws SCRTerminalException {
        // With issSupported false nothing happens, whatever issServer and issPort hold.
        if (issSupported) {
            // Closing first releases the reader the constructor opened, since the exception means
            // the caller never receives the object.
            close();
            // The message names the ISS as server:port, e.g. "ISS host:4000", inside the text that
            // notSupported builds.
            throw notSupported("ISS " + issServer + ":" + issPort);
        }
    }

    public static String getDllBasedon32Or64Arch() {
        String dll = null;
        // Picks the DLL file name from the JVM property sun.arch.data.model: exactly "32" selects
        // the 32-bit file, any other value selects the x64 file.
        if (System.getProperty("sun.arch.data.model").equals("32")) {
            dll = "scr01_dll.dll";
        } else {
            dll = "scr01_dll_x64.dll";
        }
        return dll;

    }

    public void close() throws SCRTerminalException {
        // Makes close repeatable: a second call, or finalize after an explicit close, returns
        // without any native call.
        if (terminalState == TERMINAL_CLOSED) {
            return;
        }
        // Starts at 0 so that, with no SWP session active, the reader close below runs straight
        // away.
        int returnCode = 0;
        // deactivate SWP only if the same is activated
        if (isSWPActivated == true) {
            // Deactivate_SWP_PowerOff
            returnCode = JNASCRWrapper.SCR01.scr01_swp_deactivate(((byte) 0x00));
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("powermode" + TAB + KEY_VALUE_SEPARATOR + "0");
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_deactivate", logBuffer.toString(), returnCode);
            }
        }
        // A failed SWP deactivation skips scr01_close, stores TERMINAL_ERROR and throws, leaving
        // both activation flags set.
        if (returnCode == 0) {
            // Close the reader.
            returnCode = JNASCRWrapper.SCR01.scr01_close();

            if (START_LOG)
                scrlog.log("scr01_close", null, returnCode);

            // A failed native close stores TERMINAL_ERROR and leaves the flags as they were, so a
            // later close tries the whole sequence again.
            if (returnCode != 0) {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("Closing the SCR01 terminal failed ");
            }

        } else {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("Deactivating the SCR01 terminal failed ");

        }
        // Reached only after both steps succeeded; clearing the flags makes the next SWP or dual
        // activation run its full setup again.
        isTerminalInitialized = false;
        isSWPActivated = false;
        terminalState = TERMINAL_CLOSED;
    }

    public byte[] sendApdu(byte[] apdu) throws SCRTerminalException {
        // A null command returns null here, before the state check of the three-argument form
        // runs.
        if (apdu == null)
            return null;

        return sendApdu(apdu, 0, apdu.length);
    }

    public byte[] sendApdu(byte[] apdu, int offset, int length) throws SCRTerminalException {
        // The state is checked before the null test, so a card that is not opened throws even for
        // a null command.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null)
            return null;

        /* Check APDU command is either Case1, Case2, Case3 or Case 4 command. */
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            // Rejects a length under 4 (no full header) or a slice running past the array end,
            // before any native call.
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        // Any exception inside, including the SCRTerminalExceptions thrown there, is rewrapped
        // below with the "No response after sending APDU" prefix and its message in brackets.
        try {
            int returnCode = 0;
            byte[] response = null;

            // Each pass sends the current command once. A pass that sets up a follow-up command
            // leaves returnCode at 2, which keeps the loop going; any other pass ends it.
            do {

                int bufferSize = (length > 256) ? length : 256;

                // A fresh 65535-byte buffer each pass, since the answer is read back from the
                // buffer the command was written into.
                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                // Absolute puts leave the buffer position at 0, where the native exchange and
                // handleIOControlCommands both take the command from.
                for (int counter = 0; counter < length; counter++) {
                    buffer.put(counter, apdu[counter + (int) offset]);
                }
                // One-int buffer that carries the command length in and the answer length out.
                IntBuffer Length = IntBuffer.allocate(1);
                Length.put(0, length);

                // exchange routes a CLA 0xFF command to the local IO control handler and
                // everything else to scr01_iso7816_exchange.
                returnCode = exchange(buffer, Length);

                // Any nonzero code ends the loop with an exception, also on a follow-up command,
                // and the answers gathered in earlier passes are dropped.
                if (returnCode != 0) {
                    throw new SCRTerminalException("Terminal error. Exchange failed;");
                }

                // The answer length comes back in the same int that carried the command length in.
                byte[] responseApdu = new byte[Length.get(0)];
                for (int counter = 0; counter < Length.get(0); counter++) {
                    responseApdu[counter] = buffer.get(counter);
                }

                // A zero-length answer counts as a failure, not as an empty response.
                if (responseApdu.length <= 0) {
                    throw new SCRTerminalException("No response after sending APDU;");
                } else {

                    // Cleared so that an answer needing no follow-up ends the loop; from here
                    // returnCode counts the status bytes to strip from this answer, not a native
                    // code.
                    returnCode = 0;

                    // Only protocol type 0 gets the follow-up; a one-byte answer has no status
                    // word pair to inspect.
                    if (protocolType == 0 && responseApdu.length > 1) {
                        // SW1 is the second-to-last byte of the answer and SW2 the last.
                        byte sw1 = responseApdu[responseApdu.length - 2];

                        // Get Response Command
                        if (responseApdu.length == 2 && sw1 == 0x6C) {
                            // Take a copy of APDU field
                            if (apdu.length < 5) {
                                // A 4-byte case 1 command has no Le byte, so it is widened to 5
                                // bytes with a zero Le before the card's value is written in.
                                byte[] temp = new byte[5];
                                System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                apdu = temp;
                                // length follows the widened array so the resend carries the new
                                // Le byte.
                                length = apdu.length;
                            }

                            // Update Le field
                            apdu[4] = responseApdu[responseApdu.length - 1];

                            // Example: 00 B0 00 00 00 answered with exactly 6C 10 is resent as 00
                            // B0 00 00 10. Stripping 2 bytes from a 2-byte answer leaves nothing
                            // to append from this pass.
                            returnCode = 2;
                        } else if (sw1 == 0x61) {
                            // Take a copy of APDU field
                            byte[] temp = new byte[5];

                            // Update CLA field
                            temp[0] = (byte) (apdu[0] & 0x7F);

                            // Update INS field
                            temp[1] = (byte) 0xC0;

                            // Update P1, P2 field
                            temp[2] = 0x00;
                            // Builds GET RESPONSE: INS C0, P1 and P2 zero, and Le taken from SW2,
                            // which tells how many bytes remain.
                            temp[3] = 0x00;

                            // Update Le
                            temp[4] = responseApdu[responseApdu.length - 1];

                            // The next pass sends this GET RESPONSE. Example: CLA 0x84 with an
                            // answer ending 61 20 gives 04 C0 00 00 20, with bit 0x80 of the CLA
                            // cleared.
                            apdu = temp;

                            // The GET RESPONSE is a new 5-byte array, so the slice restarts at
                            // offset 0.
                            offset = 0;
                            length = apdu.length;

                            // Strips the 61 xx pair so only this pass's data is kept; for example,
                            // D1 D2 61 20 contributes D1 D2.
                            returnCode = 2;
                        }
                    }

                    // Buffer response
                    if (responseApdu.length - returnCode > 0) {
                        // The first kept answer creates the result; later ones are appended behind
                        // it, so data from GET RESPONSE follows the data that came before it.
                        if (response == null) {
                            response = new byte[responseApdu.length - returnCode];
                            System.arraycopy(responseApdu, 0, response, 0, response.length);
                        } else {
                            // Grows the result by copying into a new array each pass. The final
                            // answer, which strips nothing, is kept whole with its status word.
                            byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                            System.arraycopy(response, 0, temp, 0, response.length);
                            System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length - returnCode);
                            response = temp;
                        }
                    }
                }
            } while (returnCode != 0);

            // The status word of the last answer closes the returned bytes; in the 61 20 example
            // that gives D1 D2, then the 32 data bytes, then 90 00.
            return response;
        } catch (Exception e) {
            // The caught exception's message is kept in brackets, e.g. "No response after sending
            // APDU;  [Terminal error. Exchange failed;]".
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public byte[] sendraw(byte[] apdu, int offset, int length, int warmReset) throws SCRTerminalException {
        // Same loop as sendApdu over exchangeRaw, i.e. scr01_iso7816_exchange_warmreset with
        // warmReset as its time. Unlike sendApdu, CLA 0xFF is not routed to the IO handler, and
        // RETURN_CODE_TIMEOUT_COMMAND counts as an answer.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null)
            return null;

        /* Check APDU command is either Case1, Case2, Case3 or Case 4 command. */
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            // Same slice rule as sendApdu: at least a 4-byte header, and the slice must lie inside
            // the array.
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            int returnCode = 0;
            byte[] response = null;

            // Loops while a 6C or 61 follow-up is pending, as in sendApdu; each follow-up is also
            // sent with the warm-reset time.
            do {

                int bufferSize = (length > 256) ? length : 256;

                // A new buffer each pass, since the answer overwrites the command.
                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                for (int counter = 0; counter < length; counter++) {
                    buffer.put(counter, apdu[counter + (int) offset]);
                }
                IntBuffer Length = IntBuffer.allocate(1);
                Length.put(0, length);

                // warmReset is passed unchanged to every pass, follow-up commands included.
                returnCode = exchangeRaw(buffer, Length, warmReset);

                // A timeout code still yields an answer: whatever length the native call reported
                // is read back from the buffer.
                if (returnCode == 0 || returnCode == RETURN_CODE_TIMEOUT_COMMAND) {

                    byte[] responseApdu = new byte[Length.get(0)];
                    for (int i = 0; i < Length.get(0); i++) {
                        responseApdu[i] = buffer.get(i);
                    }

                    // An empty answer throws even when the native code was 0 or the timeout code.
                    if (responseApdu.length <= 0) {
                        throw new SCRTerminalException("No response after sending APDU;");
                    } else {

                        // Also clears a timeout code, so a timed-out answer with no 6C/61 status
                        // ends the loop like a normal one.
                        returnCode = 0;

                        // 6C/61 handling is limited to protocol type 0, as in sendApdu.
                        if (protocolType == 0 && responseApdu.length > 1) {
                            byte sw1 = responseApdu[responseApdu.length - 2];

                            // Get Response Command
                            if (responseApdu.length == 2 && sw1 == 0x6C) {
                                // Take a copy of APDU field
                                if (apdu.length < 5) {
                                    byte[] temp = new byte[5];
                                    System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                    apdu = temp;
                                    // The widened 5-byte command is resent with the card's Le in
                                    // index 4.
                                    length = apdu.length;
                                }

                                // Update Le field
                                apdu[4] = responseApdu[responseApdu.length - 1];

                                // Two status bytes are stripped; an exact 6C xx answer therefore
                                // contributes nothing.
                                returnCode = 2;
                            } else if (sw1 == 0x61) {
                                // Take a copy of APDU field
                                byte[] temp = new byte[5];

                                // Update CLA field
                                temp[0] = (byte) (apdu[0] & 0x7F);

                                // Update INS field
                                temp[1] = (byte) 0xC0;

                                // Update P1, P2 field
                                temp[2] = 0x00;
                                temp[3] = 0x00;

                                // Update Le
                                temp[4] = responseApdu[responseApdu.length - 1];

                                // The GET RESPONSE replaces the command for the next pass, with
                                // CLA bit 0x80 cleared.
                                apdu = temp;

                                offset = 0;
                                length = apdu.length;

                                // The data before 61 xx is kept and the pair itself dropped.
                                returnCode = 2;
                            }
                        }

                        // Buffer response
                        if (responseApdu.length - returnCode > 0) {
                            // The answers are joined in the order they arrived.
                            if (response == null) {
                                response = new byte[responseApdu.length - returnCode];
                                System.arraycopy(responseApdu, 0, response, 0, response.length);
                            } else {
                                byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                                System.arraycopy(response, 0, temp, 0, response.length);
                                System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length - returnCode);
                                response = temp;
                            }
                        }
                    }
                } else {
                    // Any code other than 0 or the timeout code ends the exchange, and the answers
                    // from earlier passes are dropped.
                    throw new SCRTerminalException("Terminal error. Exchange with timeout failed;");
                }
            } while (returnCode != 0);

            // Holds the joined data plus the status word of the last answer.
            return response;
        } catch (Exception e) {
            // Same rewrapping as sendApdu, so callers see one exception type with the cause's
            // message in brackets.
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    /**
     * Exchange Apdu with CLT
     * 
     * @param apdu
     * @param targetGate
     * @return
     * @throws SCRTerminalException
     */
    public byte[] sendApduSWP(byte[] apdu, Byte targetGate) throws SCRTerminalException {
        // A null command returns null before the state check in the four-argument form.
        if (apdu == null)
            return null;

        return sendApduSWP(apdu, 0, apdu.length, targetGate);
    }

    /**
     * Exchange Apdu with CLT
     * 
     * @param apdu
     * @param offset
     * @param length
     * @param targetGate
     * @return
     * @throws SCRTerminalException
     */
    public byte[] sendApduSWP(byte[] apdu, int offset, int length, Byte targetGate) throws SCRTerminalException {
        if (terminalState != TERMINAL_CARD_OPENED) {
            // Same loop as sendApdu over swpExchange, which sends to the SWP target gate with
            // scr01_swp_apdu_exchange; targetGate is reused for every follow-up command.
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null)
            return null;

        /* Check APDU command is either Case1, Case2, Case3 or Case 4 command. */
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            // Same 4-byte minimum and slice check as the ISO7816 loop.
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            int returnCode = 0;
            byte[] response = null;

            // Repeats while a 6C or 61 follow-up is pending.
            do {

                int bufferSize = (length > 256) ? length : 256;

                // A fresh buffer per pass, since the native SWP exchange leaves the answer where
                // the command was.
                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                for (int counter = 0; counter < length; counter++) {
                    buffer.put(counter, apdu[counter + (int) offset]);
                }
                IntBuffer Length = IntBuffer.allocate(1);
                Length.put(0, length);

                // A CLA 0xFF command is answered by the IO control handler and never reaches the
                // gate.
                returnCode = swpExchange(buffer, Length, targetGate);

                // A nonzero code ends the loop, dropping the data of earlier passes.
                if (returnCode != 0) {
                    throw new SCRTerminalException("Terminal error. Exchange failed;");
                }

                // The answer length comes back in the one-int buffer.
                byte[] responseApdu = new byte[Length.get(0)];
                for (int i = 0; i < Length.get(0); i++) {
                    responseApdu[i] = buffer.get(i);
                }

                if (responseApdu.length <= 0) {
                    throw new SCRTerminalException("No response after sending APDU;");
                } else {

                    // From here returnCode counts the status bytes to strip, 0 when no follow-up
                    // is needed.
                    returnCode = 0;

                    // The follow-up only runs with protocol type 0; swpActivate sets protocolType
                    // to its ifmode, so a nonzero interface mode turns it off.
                    if (protocolType == 0 && responseApdu.length > 1) {
                        byte sw1 = responseApdu[responseApdu.length - 2];

                        // Get Response Command
                        if (responseApdu.length == 2 && sw1 == 0x6C) {
                            // Take a copy of APDU field
                            if (apdu.length < 5) {
                                byte[] temp = new byte[5];
                                System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                apdu = temp;
                                // The widened command is resent with the new Le.
                                length = apdu.length;
                            }

                            // Update Le field
                            apdu[4] = responseApdu[responseApdu.length - 1];
                            // 6C xx arrives alone, so nothing from this answer is kept.
                            returnCode = 2;
                        } else if (sw1 == 0x61) {
                            // Take a copy of APDU field
                            byte[] temp = new byte[5];

                            // Update CLA field
                            temp[0] = (byte) (apdu[0] & 0x7F);

                            // Update INS field
                            temp[1] = (byte) 0xC0;

                            // Update P1, P2 field
                            temp[2] = 0x00;
                            temp[3] = 0x00;

                            // Update Le
                            temp[4] = responseApdu[responseApdu.length - 1];

                            // The GET RESPONSE goes to the same target gate on the next pass.
                            apdu = temp;

                            offset = 0;
                            length = apdu.length;

                            // Strips 61 xx so only the data part of this answer is appended.
                            returnCode = 2;
                        }
                    }

                    // Buffer response
                    if (responseApdu.length - returnCode > 0) {
                        // Starts the result with the first answer that has data left after
                        // stripping.
                        if (response == null) {
                            response = new byte[responseApdu.length - returnCode];
                            System.arraycopy(responseApdu, 0, response, 0, response.length);
                        } else {
                            // Appends the current answer's data behind what was already collected.
                            byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                            System.arraycopy(response, 0, temp, 0, response.length);
                            System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length - returnCode);
                            response = temp;
                        }
                    }
                }
            } while (returnCode != 0);

            // The joined data, with the final status word at the end.
            return response;
        } catch (Exception e) {
            // Wraps any failure, the SCRTerminalExceptions thrown above included.
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public ArrayList<byte[]> sendAPDU_SPI_SWP(
            byte requestApduSpi[], int offsetSPI, int lengthSPI, int delaySpi,
            byte requestApduSwp[], int offsetSWP, int lengthSWP, int delaySwp,
            Byte targetGate) throws SCRTerminalException {

        // One SPI command and one SWP command go out in a single native dual exchange, and both
        // answers come back with the SPI answer first. There is no 6C/61 follow-up, and a failure
        // on either side throws without returning the other answer.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        // Both commands are needed; if either is null, the method returns null without an
        // exchange.
        if ((requestApduSpi == null) || (requestApduSwp == null)) {
            return null;
        }

        // Each slice must hold at least a 4-byte header and lie inside its array.
        if (lengthSPI < ISO7816_4_CASE1 || (offsetSPI + lengthSPI) > requestApduSpi.length) {
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        if (lengthSWP < ISO7816_4_CASE1 || (offsetSWP + lengthSWP) > requestApduSwp.length) {
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            // Buffers for SPI
            ByteBuffer apduDataSPI = ByteBuffer.allocate(APDU_BUFFER_SIZE);
            // Each side has its own length buffer and its own status int for the per-interface
            // result.
            IntBuffer lengthBufferSPI = IntBuffer.allocate(1);
            IntBuffer apduReturnValueSPI = IntBuffer.allocate(1);
            byte[] responseApduSPI = null;

            // Command lengths go in through the length buffers and the answer lengths come back
            // through them.
            lengthBufferSPI.put(0, lengthSPI);

            // Buffers for SWP
            ByteBuffer apduDataSWP = ByteBuffer.allocate(APDU_BUFFER_SIZE);
            IntBuffer lengthBufferSWP = IntBuffer.allocate(1);
            IntBuffer apduReturnValueSWP = IntBuffer.allocate(1);
            byte[] responseApduSWP = null;

            lengthBufferSWP.put(0, lengthSWP);

            ArrayList<byte[]> response = new ArrayList<byte[]>();

            // Holds the overall native code of the dual exchange.
            int returnCode = 0;

            // Create request APDU buffer for SPI
            for (int i = 0; i < lengthSPI; i++) {
                // Absolute puts keep both buffer positions at 0, where dualCommExchange reads the
                // CLA from the backing array.
                apduDataSPI.put(i, requestApduSpi[i + (int) offsetSPI]);
            }
            lengthBufferSPI.put(0, lengthSPI);

            // Create request APDU buffer for SWP
            for (int i = 0; i < lengthSWP; i++) {
                apduDataSWP.put(i, requestApduSwp[i + (int) offsetSWP]);
            }
            lengthBufferSWP.put(0, lengthSWP);

            // PerformDualComm
            returnCode = dualCommExchange(
                    apduDataSPI, lengthBufferSPI, apduReturnValueSPI, delaySpi,
                    apduDataSWP, lengthBufferSWP, targetGate, apduReturnValueSWP, delaySwp);

            // This is the overall native code; the per-interface results are checked below.
            if (returnCode != 0) {
                throw new SCRTerminalException("Terminal error. Dual communication exchange failed;");
            }

            // A nonzero SPI status throws even when the SWP side succeeded, and its answer is
            // lost.
            if (apduReturnValueSPI.get(0) != 0) {
                throw new SCRTerminalException("Error occurred in interface 1: " + apduReturnValueSPI.get(0));
            } else {
                // Copies exactly the reported SPI answer length from the buffer the command was
                // written into.
                responseApduSPI = new byte[lengthBufferSPI.get(0)];
                for (int i = 0; i < lengthBufferSPI.get(0); i++) {
                    responseApduSPI[i] = apduDataSPI.get(i);
                }
                response.add(responseApduSPI);
            }

            // Checked only after the SPI side passed; the message calls the SWP side interface 2.
            if (apduReturnValueSWP.get(0) != 0) {
                throw new SCRTerminalException("Error occurred in interface 2: " + apduReturnValueSWP.get(0));
            } else {
                
                // Copies the reported SWP answer length.
                responseApduSWP = new byte[lengthBufferSWP.get(0)];
                for (int i = 0; i < lengthBufferSWP.get(0); i++) {
                    responseApduSWP[i] = apduDataSWP.get(i);
                }
                response.add(responseApduSWP);
            }

            // On success the list holds two entries: index 0 the SPI answer, index 1 the SWP
            // answer.
            return response;
        } catch (Exception e) {
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public ArrayList<byte[]> sendAPDU_SPI_SWP(
            byte requestApduSPI[], int delaySpi,
            byte requestApduSWP[], int delaySwp,
            Byte targetGate) throws SCRTerminalException {

        // The null checks come first so .length is never read on a null array.
        if ((requestApduSPI == null) || (requestApduSWP == null))
            return null;

        return sendAPDU_SPI_SWP(
                requestApduSPI, 0, requestApduSPI.length, delaySpi,
                requestApduSWP, 0, requestApduSWP.length, delaySwp,
                targetGate);
    }

    public byte[] scr01_swp_apdu_exchange_poweroff(byte[] apdu, int offset, int length, Byte targetGate,
            int poweroff_time_us) throws SCRTerminalException
    {

        // Same loop as sendApduSWP. Each pass goes through the buffer overload of the same name,
        // which adds poweroff_time_us to scr01_swp_apdu_exchange_poweroff; follow-up commands
        // reuse the same gate and power-off time.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null) {
            return null;
        }

        /* Check APDU command is either Case1, Case2, Case3 or Case 4 command. */
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            // Rejects a header shorter than 4 bytes or a slice outside the array.
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            int returnCode = 0;
            byte[] response = null;

            // Repeats while a 6C or 61 follow-up is pending.
            do {

                int bufferSize = (length > 256) ? length : 256;

                // The command is copied to a new buffer at index 0 on each pass.
                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                for (int counter = 0; counter < length; counter++) {
                    buffer.put(counter, apdu[counter + (int) offset]);
                }
                IntBuffer Length = IntBuffer.allocate(1);
                Length.put(0, length);

                // Resolves by argument types to the ByteBuffer/IntBuffer overload, not to this
                // method, so there is no recursion.
                returnCode = scr01_swp_apdu_exchange_poweroff(buffer, Length, targetGate, poweroff_time_us);

                // A nonzero code throws; the timeout code is not accepted here, unlike the ISO7816
                // warm-reset loop.
                if (returnCode != 0) {
                    throw new SCRTerminalException("Terminal error. Exchange failed;");
                }

                byte[] responseApdu = new byte[Length.get(0)];
                for (int counter = 0; counter < Length.get(0); counter++) {
                    responseApdu[counter] = buffer.get(counter);
                }

                // An empty answer is refused.
                if (responseApdu.length <= 0) {
                    throw new SCRTerminalException("No response after sending APDU;");
                } else {

                    returnCode = 0;

                    // 6C/61 follow-up only with protocol type 0.
                    if (protocolType == 0 && responseApdu.length > 1) {
                        byte sw1 = responseApdu[responseApdu.length - 2];

                        // Get Response Command
                        if (responseApdu.length == 2 && sw1 == 0x6C) {
                            // Take a copy of APDU field
                            if (apdu.length < 5) {
                                byte[] temp = new byte[5];
                                System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                apdu = temp;
                                // The resend uses the widened 5-byte command.
                                length = apdu.length;
                            }

                            // Update Le field
                            apdu[4] = responseApdu[responseApdu.length - 1];

                            // Nothing from a bare 6C xx answer is kept.
                            returnCode = 2;
                        } else if (sw1 == 0x61) {
                            // Take a copy of APDU field
                            byte[] temp = new byte[5];

                            // Update CLA field
                            temp[0] = (byte) (apdu[0] & 0x7F);

                            // Update INS field
                            temp[1] = (byte) 0xC0;

                            // Update P1, P2 field
                            temp[2] = 0x00;
                            temp[3] = 0x00;

                            // Update Le
                            temp[4] = responseApdu[responseApdu.length - 1];

                            // The next pass sends GET RESPONSE with the same gate and power-off
                            // time.
                            apdu = temp;

                            offset = 0;
                            length = apdu.length;

                            // Drops the 61 xx pair, keeping only the data.
                            returnCode = 2;
                        }
                    }

                    // Buffer response
                    if (responseApdu.length - returnCode > 0) {
                        // Collects the data in arrival order.
                        if (response == null) {
                            response = new byte[responseApdu.length - returnCode];
                            System.arraycopy(responseApdu, 0, response, 0, response.length);
                        } else {
                            byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                            System.arraycopy(response, 0, temp, 0, response.length);
                            System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length - returnCode);
                            response = temp;
                        }
                    }
                }
            } while (returnCode != 0);

            // The joined data plus the last status word.
            return response;
        } catch (Exception e) {
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public int getTerminalState() {
        // One of TERMINAL_ERROR, TERMINAL_CLOSED, TERMINAL_CARD_CLOSED or TERMINAL_CARD_OPENED.
        return terminalState;
    }

    public int getProtocolType() {
        return this.protocolType;
    }

    public int initialize() {
        // Public, so the reader can be initialized again after close. Success stores
        // TERMINAL_CARD_CLOSED; a failure leaves the state as it was and only returns the code.
        int returnCode = JNASCRWrapper.SCR01.scr01_initialize();

        if (START_LOG)
            scrlog.log("scr01_initialize", null, returnCode);

        if (returnCode == 0)
            terminalState = TERMINAL_CARD_CLOSED;

        return returnCode;
    }

    public int initialize(double voltage) {
        // Same as initialize() with the supply voltage; only success changes the state.
        int returnCode = JNASCRWrapper.SCR01.scr01_initialize_v(voltage);

        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("voltage" + TAB + KEY_VALUE_SEPARATOR + voltage);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_initialize_v", logBuffer.toString(), returnCode);
        }

        if (returnCode == 0)
            terminalState = TERMINAL_CARD_CLOSED;

        return returnCode;
    }

    public int initialize(double voltage, double frequency) {
        // Same as initialize() with voltage and clock frequency; only success changes the state.
        int returnCode = JNASCRWrapper.SCR01.scr01_initialize_vf(voltage, frequency);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("voltage" + TAB + KEY_VALUE_SEPARATOR + voltage);
            logBuffer.append(NEW_LINE);
            logBuffer.append("\t\t\t" + "frequency" + TAB + KEY_VALUE_SEPARATOR + frequency);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_initialize_vf", logBuffer.toString(), returnCode);
        }

        if (returnCode == 0)
            terminalState = TERMINAL_CARD_CLOSED;

        return returnCode;
    }

    private byte resetIOSELs() {
        byte returnCode = 0x00;
        // Puts IO_SEL 1 to 4 into mode 2 in turn and returns a mask of the ports whose call
        // returned 0xE003: bit 0x01 for port 1 up to 0x08 for port 4. Other nonzero codes leave no
        // bit.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x01, (byte) 0x02);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "1");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_io_port", logBuffer.toString(), scrReturnCode);
        }

        // Example: only ports 2 and 4 returning 0xE003 give 0x0A.
        if (scrReturnCode == 0xE003)
            returnCode |= 0x01;

        scrReturnCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x02, (byte) 0x02);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_io_port", logBuffer.toString(), scrReturnCode);
        }
        if (scrReturnCode == 0xE003)
            returnCode |= 0x02;

        scrReturnCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x03, (byte) 0x02);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "3");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_io_port", logBuffer.toString(), scrReturnCode);
        }
        if (scrReturnCode == 0xE003)
            returnCode |= 0x04;

        scrReturnCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x04, (byte) 0x02);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "4");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_io_port", logBuffer.toString(), scrReturnCode);
        }
        if (scrReturnCode == 0xE003)
            returnCode |= 0x08;

        return returnCode;
    }

    /*
     * Function Name : readWriteMaskPort Parameter : byte, byte, byte Description : To configure the port as Read/Write.
     * Return Value : byte
     */
    private byte readWriteMaskPort(byte maskSelected, byte read_write, byte port) {
        byte scrReturnCode = 0x00;

        // Mode 1 when the port's bit is set in maskSelected, mode 2 otherwise. Example: mask 0x05
        // with read_write 0x04 gives (0x05 & 0x04) == 0x04, so mode 1; with read_write 0x02 it
        // gives 0, so mode 2.
        int mode = ((maskSelected & read_write) == read_write) ? 1 : 2;

        int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port(port, (byte) mode);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + port);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + (byte) mode);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
        }
        // Check if the error is due to crypto blocking.
        boolean rwSet = (maskSelected & read_write) == read_write;
        // A 0xE003 answer reports bit 0x01 and leaves the port not marked as read/write, so a
        // later set or reset on it is refused.
        if (scr01SetIoPortErrCode == 0xE003) {
            // Set error code to be sent to displayOn.
            scrReturnCode |= 0x01;
            // Also now set rwSet to display that crypto is blocking.
            rwSet = false;
        }

        // Set corresponding flag to true if read/write is set for port
        switch (port) {
            // Only ports 1 to 4 have a flag; readWriteMask passes no other port.
            case 1:
                io1RWSet = rwSet;
                break;
            case 2:
                io2RWSet = rwSet;
                break;
            case 3:
                io3RWSet = rwSet;
                break;
            case 4:
                io4RWSet = rwSet;
                break;
        }
        // Only bit 0x01 is ever set here, whichever port returned the code.
        return scrReturnCode;
    }

    /*
     * Function Name : readWriteMask Parameter : byte maskSelected - 0001 - Read/Write IO_SEL: 1 0010 - Read/Write
     * IO_SEL: 2 0100 - Read/Write IO_SEL: 3 1000 - Read/Write IO_SEL: 4 Description : To configure the IO Ports of SCR
     * as Read/Write. Return Value : byte
     */
    private byte readWriteMask(byte maskSelected) {

        // Bits 0x01, 0x02, 0x04 and 0x08 of maskSelected map to IO_SEL 1 to 4. Every port is
        // configured, so a port whose bit is clear goes to mode 2 and loses its read/write flag.
        byte rc = 00;
        rc |= readWriteMaskPort(maskSelected, (byte) 0x01, (byte) 0x01);
        rc |= readWriteMaskPort(maskSelected, (byte) 0x02, (byte) 0x02);
        rc |= readWriteMaskPort(maskSelected, (byte) 0x04, (byte) 0x03);
        rc |= readWriteMaskPort(maskSelected, (byte) 0x08, (byte) 0x04);
        // Each port call reports its failure as 0x01, so the combined byte shows whether some port
        // returned 0xE003, not which one.
        return rc;
    }

    private int handleIOControlCommands(ByteBuffer buffer, IntBuffer Length) throws SCRTerminalException {

        // buffer.array() is the whole backing array, so index 0 is the CLA whatever the buffer
        // position.
        byte[] apduArray = buffer.array();
        byte scrReturnCode = 00;

        // The exchange methods test CLA 0xFF before calling; the check here covers direct callers.
        if (apduArray[0] != (byte) 0xFF) {
            throw new SCRTerminalException("ERROR: Invalid CLA value. CLA is not FF.");
        }

        // On the first IO command the ports are reset and all flags cleared. That result becomes
        // the status byte only for INS 00 with a P1 other than 02 or 03; every other INS replaces
        // it.
        if (isFirstTime) {
            scrReturnCode = resetIOSELs();
            isFirstTime = false;
            io1RWSet = false;
            io2RWSet = false;
            io3RWSet = false;
            io4RWSet = false;
        }

        // INS picks the IO operation, and P1 at index 2 carries the port mask for INS 01 to 04.
        switch (apduArray[1]) {
            // INS 00 touches no port; P1 02 and 03 answer with status 00.
            case 0x00:
                if (apduArray[2] == 0x02) {
                    scrReturnCode = (byte) 0x00;
                } else if (apduArray[2] == 0x03) {
                    scrReturnCode = (byte) 0x00;
                }
                break;
            case 0x01:
                // INS 01 configures the ports from the mask, e.g. P1 0x03 makes ports 1 and 2
                // read/write and puts ports 3 and 4 into mode 2.
                scrReturnCode = readWriteMask(apduArray[2]);
                break;
            case 0x02:
                // INS 02 drives the selected read/write ports high; bits of ports that could not
                // be set come back in the status byte.
                scrReturnCode = setCommand(apduArray[2]);
                break;
            case 0x03:
                // INS 03 drives the selected read/write ports low, reporting refused ports the
                // same way.
                scrReturnCode = resetCommand(apduArray[2]);
                break;
            case 0x04:
                // INS 04 reads all four port levels into the status byte.
                scrReturnCode = readCommand(apduArray[2], buffer);
                break;
            case 0x07: // Get MAX Card response Delay
                // Lc at index 4 and the bytes after it give the wait in milliseconds; see
                // getMaxTimeDelay.
                int maxTimeDelay = getMaxTimeDelay(apduArray);
                // setSWPWaitingTime throws unless the card is opened, so INS 07 needs an open
                // card.
                setSWPWaitingTime(maxTimeDelay);
                byte[] deviceEvents = readHCIEvent();
                // The default 1000 ms is put back after the read; an exception from readHCIEvent
                // skips this.
                setSWPWaitingTime(SWP_DEFAULT_WAITING_TIME);
                // Relative puts: the event bytes start at the buffer position, and the answer
                // length goes to position 0 of the one-int buffer, as this class's callers leave
                // both at 0.
                buffer.put(deviceEvents);
                Length.put(deviceEvents.length);
                // Returns early: the event answer already ends each event with its own 90 00, so
                // no status triple is added.
                return 0;

            default:
                // An unknown INS throws instead of answering with an error status word.
                throw new SCRTerminalException("ERROR: Invalid INS value.");
        }

        // The answer is three bytes, the operation's status byte followed by 90 00, e.g. 00 90 00
        // after a set where every selected port succeeded.
        buffer.put(scrReturnCode);
        buffer.put((byte) 0x90);
        buffer.put((byte) 0x00);

        // Relative put at position 0 of the one-int buffer, replacing the command length with 3.
        Length.put(3);

        return 0;
    }

    /*
     * Function Name : readCommand Parameter : byte, ByteBuffer Description : To read the values of the four IO ports
     * into a bit mask. Return Value : byte
     */
    private byte readCommand(byte maskSelected, ByteBuffer buffer) {
        // maskSelected is not consulted: all four ports are read, and bit n-1 is set when IO_SEL n
        // reads 0x01. Example: ports 1 and 3 at 0x01 give 0x05.
        byte ioValues = 0x00;

        // The port value is read into byte 0 of the command buffer, so that byte is cleared first;
        // a port whose native call leaves it untouched counts as 0.
        buffer.put(0, (byte) 0x00);
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_get_io_port((byte) 0x01, buffer);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "1");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "ioval" + TAB + KEY_VALUE_SEPARATOR + buffer);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_get_io_port", logBuffer.toString(), scrReturnCode);
        }
        // Only the exact value 0x01 counts as set.
        if (buffer.get(0) == 0x01)
            ioValues |= 0x01;

        buffer.put(0, (byte) 0x00);
        scrReturnCode = JNASCRWrapper.SCR01.scr01_get_io_port((byte) 0x02, buffer);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "ioval" + TAB + KEY_VALUE_SEPARATOR + buffer);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_get_io_port", logBuffer.toString(), scrReturnCode);
        }
        if (buffer.get(0) == 0x01)
            ioValues |= 0x02;

        buffer.put(0, (byte) 0x00);
        scrReturnCode = JNASCRWrapper.SCR01.scr01_get_io_port((byte) 0x03, buffer);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "3");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "ioval" + TAB + KEY_VALUE_SEPARATOR + buffer);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_get_io_port", logBuffer.toString(), scrReturnCode);
        }
        if (buffer.get(0) == 0x01)
            ioValues |= 0x04;

        buffer.put(0, (byte) 0x00);
        scrReturnCode = JNASCRWrapper.SCR01.scr01_get_io_port((byte) 0x04, buffer);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "4");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "ioval" + TAB + KEY_VALUE_SEPARATOR + buffer);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_get_io_port", logBuffer.toString(), scrReturnCode);
        }
        if (buffer.get(0) == 0x01)
            ioValues |= 0x08;

        // Becomes the status byte in handleIOControlCommands, which then writes it at position 0
        // over the last port value.
        return ioValues;
    }

    /*
     * Function Name : resetCommand Parameter : byte maskSelected Description : To drive the selected read/write IO
     * ports low. Return Value : byte, a bit is set for every port that could not be reset
     */
    private byte resetCommand(byte maskSelected) {
        // For each selected port: a port not marked read/write by INS 01 is skipped and its bit
        // set in the result, as is a port whose call returned 0xE003. Example: mask 0x03 with only
        // port 1 read/write and no errors returns 0x02.
        byte scrReturnCode = 0x00;

        if ((maskSelected & 0x01) == 0x01) {
            if (io1RWSet) {
                // Mode 0 drives the port low.
                int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x01, (byte) 0x00);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "1");
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "0");
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
                }
                if (scr01SetIoPortErrCode == 0xE003)
                    scrReturnCode |= 0x01;
            } else {
                // A port not configured as read/write is reported as refused without a native
                // call.
                scrReturnCode |= 0x01;
            }
        }

        if ((maskSelected & 0x02) == 0x02) {
            if (io2RWSet) {
                // Port 2 follows the same rule as port 1, reporting bit 0x02.
                int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x02, (byte) 0x00);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "2");
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "0");
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
                }
                if (scr01SetIoPortErrCode == 0xE003)
                    scrReturnCode |= 0x02;
            } else {
                scrReturnCode |= 0x02;
            }
        }

        if ((maskSelected & 0x04) == 0x04) {
            if (io3RWSet) {
                // Port 3 reports bit 0x04.
                int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x03, (byte) 0x00);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "3");
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "0");
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
                }
                if (scr01SetIoPortErrCode == 0xE003)
                    scrReturnCode |= 0x04;
            } else {
                scrReturnCode |= 0x04;
            }
        }

        if ((maskSelected & 0x08) == 0x08) {
            if (io4RWSet) {
                // Port 4 reports bit 0x08.
                int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x04, (byte) 0x00);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "4");
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "0");
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
                }
                if (scr01SetIoPortErrCode == 0xE003)
                    scrReturnCode |= 0x08;
            } else {
                scrReturnCode |= 0x08;
            }
        }

        // 0 means every selected port was driven low.
        return scrReturnCode;
    }

    /*
     * Function Name : setCommand Parameter : byte maskSelected Description : To drive the selected read/write IO ports
     * high. Return Value : byte, a bit is set for every port that could not be set
     */
    private byte setCommand(byte maskSelected) {
        // Mirror of resetCommand with mode 1, driving the ports high; the result bits mark the
        // ports that were not set. Example: mask 0x0C with ports 3 and 4 both read/write and no
        // errors returns 0.
        byte scrReturnCode = 0x00;

        if ((maskSelected & 0x01) == 0x01) {
            if (io1RWSet) {
                // Mode 1 drives port 1 high.
                int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x01, (byte) 0x01);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "1");
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "1");
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
                }
                if (scr01SetIoPortErrCode == 0xE003)
                    scrReturnCode |= 0x01;
            } else {
                // Port 1 was not configured by INS 01, so its bit is reported without a native
                // call.
                scrReturnCode |= 0x01;
            }
        }

        if ((maskSelected & 0x02) == 0x02) {
            if (io2RWSet) {
                // Port 2 uses bit 0x02 in both mask and result.
                int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x02, (byte) 0x01);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "2");
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "1");
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
                }
                if (scr01SetIoPortErrCode == 0xE003)
                    scrReturnCode |= 0x02;
            } else {
                scrReturnCode |= 0x02;
            }
        }

        if ((maskSelected & 0x04) == 0x04) {
            if (io3RWSet) {
                // Port 3 uses bit 0x04.
                int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x03, (byte) 0x01);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("iosel" + TAB + TAB + KEY_VALUE_SEPARATOR + "3");
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "1");
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
                }
                if (scr01SetIoPortErrCode == 0xE003)
                    scrReturnCode |= 0x04;
            } else {
                scrReturnCode |= 0x04;
            }
        }

        if ((maskSelected & 0x08) == 0x08) {
            if (io4RWSet) {
                // Port 4 uses bit 0x08.
                int scr01SetIoPortErrCode = JNASCRWrapper.SCR01.scr01_set_io_port((byte) 0x04, (byte) 0x01);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("iosel" + TAB + KEY_VALUE_SEPARATOR + "4");
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "1");
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_set_io_port", logBuffer.toString(), scr01SetIoPortErrCode);
                }
                if (scr01SetIoPortErrCode == 0xE003)
                    scrReturnCode |= 0x08;
            } else {
                scrReturnCode |= 0x08;
            }
        }

        // 0 means every selected port was driven high.
        return scrReturnCode;
    }

    public int exchange(ByteBuffer buffer, IntBuffer Length) throws SCRTerminalException {
        // Index 0 of the backing array is the CLA; buffers from ByteBuffer.allocate always have a
        // backing array.
        byte[] apduArray = buffer.array();
        // Firstly, check if this is a Io control command as it needs to be handled in a different way.
        if (apduArray[0] == (byte) 0xFF) {
            // This is a Io control command, handle it so.
            return handleIOControlCommands(buffer, Length);
        } else {
            // This is a normal APDU command and needs to be dispatched to APDU exchange level to execute.
            int returnCode = JNASCRWrapper.SCR01.scr01_iso7816_exchange(buffer, Length);
            // Logged after the call, so the hex dump and the length show the answer rather than
            // the command.
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("apdudata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "length" + TAB + KEY_VALUE_SEPARATOR + Length.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_iso7816_exchange", logBuffer.toString(), returnCode);
            }

            // In all other cases
            return returnCode;
        }
    }

    public int exchangeRaw(ByteBuffer buffer, IntBuffer Length, int warm_reset_time_us) throws SCRTerminalException {
        // No CLA 0xFF check here: every command goes to scr01_iso7816_exchange_warmreset, and the
        // code is returned unchecked for sendraw to judge.
        int returnCode = JNASCRWrapper.SCR01.scr01_iso7816_exchange_warmreset(buffer, Length, warm_reset_time_us);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("length" + TAB + KEY_VALUE_SEPARATOR + Length.get(0));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "warmreset_time_us" + TAB + KEY_VALUE_SEPARATOR + warm_reset_time_us);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_iso7816_exchange_warmreset", logBuffer.toString(), returnCode);
        }
        // In all other cases
        return returnCode;
    }

    public byte[] scr01_iso7816_exchange_warmreset(byte[] apdu, int offset, int length, int warm_reset_time_us)
            throws SCRTerminalException
    {

        // Same loop as sendraw, calling the native warm-reset exchange directly and logging each
        // pass with the answer buffer, its length and the warm-reset time.
        if (this.terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null) {
            return null;
        }

        /* Check APDU command is either Case1, Case2, Case3 or Case 4 command. */
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            // A header of at least 4 bytes inside the array is required.
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            int returnCode = 0;
            byte[] response = null;

            // Repeats while a 6C or 61 follow-up is pending; each follow-up uses the same
            // warm-reset time.
            do {

                // A new buffer each pass, with the command at index 0.
                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                for (int counter = 0; counter < length; counter++) {
                    buffer.put(counter, apdu[counter + (int) offset]);
                }
                IntBuffer Length = IntBuffer.allocate(1);
                Length.put(0, length);
                // CLA 0xFF is not routed to the IO handler on this path.
                returnCode = JNASCRWrapper.SCR01.scr01_iso7816_exchange_warmreset(buffer, Length, warm_reset_time_us);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("APDU" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                    logBuffer.append(NEW_LINE);
                    logBuffer
                            .append((TAB + TAB + TAB) + "APDU_length" + TAB + KEY_VALUE_SEPARATOR + Length.get(0));
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB + TAB) + "warmreset_time_us" + TAB + KEY_VALUE_SEPARATOR
                            + warm_reset_time_us);
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_iso7816_exchange_warmreset", logBuffer.toString(), returnCode);
                }
                // The timeout code counts as an answer, and the reported bytes are read back.
                if (returnCode == 0 || returnCode == RETURN_CODE_TIMEOUT_COMMAND) {

                    byte[] responseApdu = new byte[Length.get(0)];
                    for (int counter = 0; counter < Length.get(0); counter++) {
                        responseApdu[counter] = buffer.get(counter);
                    }

                    // An empty answer throws even after a 0 or timeout code.
                    if (responseApdu.length <= 0) {
                        throw new SCRTerminalException("No response after sending APDU;");
                    } else {

                        // Also clears a timeout code so that a plain answer ends the loop.
                        returnCode = 0;

                        // Follow-up only with protocol type 0.
                        if (protocolType == 0 && responseApdu.length > 1) {
                            byte sw1 = responseApdu[responseApdu.length - 2];

                            // Get Response Command
                            if (responseApdu.length == 2 && sw1 == 0x6C) {
                                // Take a copy of APDU field
                                if (apdu.length < 5) {
                                    byte[] temp = new byte[5];
                                    System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                    apdu = temp;
                                    // The widened command carries the new Le on the resend.
                                    length = apdu.length;
                                }

                                // Update Le field
                                apdu[4] = responseApdu[responseApdu.length - 1];

                                // A bare 6C xx answer adds nothing to the result.
                                returnCode = 2;
                            } else if (sw1 == 0x61) {
                                // Take a copy of APDU field
                                byte[] temp = new byte[5];

                                // Update CLA field
                                temp[0] = (byte) (apdu[0] & 0x7F);

                                // Update INS field
                                temp[1] = (byte) 0xC0;

                                // Update P1, P2 field
                                temp[2] = 0x00;
                                temp[3] = 0x00;

                                // Update Le
                                temp[4] = responseApdu[responseApdu.length - 1];

                                // GET RESPONSE is the next command, with CLA bit 0x80 cleared.
                                apdu = temp;

                                offset = 0;
                                length = apdu.length;

                                // Keeps this answer's data without the 61 xx pair.
                                returnCode = 2;
                            }
                        }

                        // Buffer response
                        if (responseApdu.length - returnCode > 0) {
                            // Joins the answers in arrival order.
                            if (response == null) {
                                response = new byte[responseApdu.length - returnCode];
                                System.arraycopy(responseApdu, 0, response, 0, response.length);
                            } else {
                                byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                                System.arraycopy(response, 0, temp, 0, response.length);
                                System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length
                                        - returnCode);
                                response = temp;
                            }
                        }
                    }
                }
                else {

                    // Any other native code throws and drops the data gathered so far.
                    throw new SCRTerminalException("Terminal error. Exchange with timeout failed;");
                }

            } while (returnCode != 0);
            // The joined data with the final status word.
            return response;
        } catch (Exception e) {
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }

    }

    public int scr01_swp_apdu_exchange_poweroff(ByteBuffer buffer, IntBuffer Length, Byte targetgate,
            int poweroff_time_us) throws SCRTerminalException
    {
        // Checks the CLA in the backing array before deciding where the command goes.
        byte[] apduArray = buffer.array();

        // Firstly, check if this is a Io control command as it needs to be handled in a different way.
        if (apduArray[0] == (byte) 0xFF) {
            // This is a Io control command, handle it so.
            return handleIOControlCommands(buffer, Length);
        } else {
            // This is a normal APDU command and needs to be dispatched to APDU exchange level to execute.
            int returnCode = JNASCRWrapper.SCR01.scr01_swp_apdu_exchange_poweroff(buffer, Length, targetgate, poweroff_time_us);
            // Logged after the call, so the buffer and length shown are the answer's.
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("apdudata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "length" + TAB + KEY_VALUE_SEPARATOR + Length.get(0));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "targetgate" + TAB + KEY_VALUE_SEPARATOR + targetgate);
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "power_off_time_us" + TAB + KEY_VALUE_SEPARATOR + poweroff_time_us);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_apdu_exchange_poweroff", logBuffer.toString(), returnCode);
            }
            // In all other cases
            return returnCode;
        }
    }

    public byte[] activate(int protocolType) throws SCRTerminalException {

        // Activates the card over ISO7816 with the given protocol type and returns its ATR.
        // Success stores TERMINAL_CARD_OPENED; a failed activation or ATR read stores
        // TERMINAL_ERROR and throws.
        byte[] atr = null;
        // 256 bytes for the ATR; the native call reports how many it wrote.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        IntBuffer bufferLength = IntBuffer.allocate(1);
        int scr01_errCode = 0;

        // Stored before the native call, so even a failed activation changes the protocol the send
        // loops use.
        this.protocolType = protocolType;
        int returnCode = JNASCRWrapper.SCR01.scr01_iso7816_activate(protocolType);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("protocol" + TAB + KEY_VALUE_SEPARATOR + protocolType);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_iso7816_activate", logBuffer.toString(), returnCode);
        }
        // Check if iso7816 activate was successful
        if (returnCode == 0) {
            // Get the ATR from the card.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_iso7816_getatr(buffer, bufferLength);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_iso7816_getatr", logBuffer.toString(), scr01_errCode);
            }

            // Check if atr was received
            if (scr01_errCode == 0) {
                // Fill an atr buffer with values from ATR.
                atr = new byte[bufferLength.get(0)];
                // Copies exactly the reported length, so the returned ATR carries no padding.
                for (int i = 0; i < bufferLength.get(0); i++) {
                    atr[i] = buffer.get(i);
                }
                // Only this path opens the card; both failures set TERMINAL_ERROR.
                terminalState = TERMINAL_CARD_OPENED;
            } else {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Could not get ATR response from card.");
            }
        } else {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Could not get ATR response from card.");
        }

        return atr;
    }

    public byte[] iso7816ActivateCold(int protocolType) throws SCRTerminalException {

        byte[] atr = null;
        // Same flow as activate with scr01_iso7816_activate_cold, reading the ATR through
        // scr01_iso7816_getatr afterwards.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        IntBuffer bufferLength = IntBuffer.allocate(1);
        int scr01_errCode = 0;

        // Stored first, as in activate, so a failure still leaves the new protocol type.
        this.protocolType = protocolType;
        int returnCode = JNASCRWrapper.SCR01.scr01_iso7816_activate_cold(protocolType);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("protocol" + TAB + KEY_VALUE_SEPARATOR + protocolType);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_iso7816_activate_cold", logBuffer.toString(), returnCode);
        }
        // Check if iso7816 activate cold was successful.
        if (returnCode == 0) {
            // Get the Cold ATR from the card.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_iso7816_getatr(buffer, bufferLength);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_iso7816_getatr", logBuffer.toString(), scr01_errCode);
            }
            // Check if cold atr was received.
            if (scr01_errCode == 0) {
                // Fill an atr buffer with values from ATR.
                atr = new byte[bufferLength.get(0)];
                // The ATR is cut to the reported length.
                for (int i = 0; i < bufferLength.get(0); i++) {
                    atr[i] = buffer.get(i);
                }
                // The card counts as opened only after both native calls returned 0.
                terminalState = TERMINAL_CARD_OPENED;
            } else {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Could not get Cold ATR response from card.");
            }
        } else {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Could not get Cold ATR response from card.");
        }
        return atr;
    }

    public byte[] iso7816ActivateWarm(int protocolType) throws SCRTerminalException {

        byte[] atr = null;
        // Same flow as activate with scr01_iso7816_activate_warm.
        ByteBuffer buffer = ByteBuffer.allocate(256);
        IntBuffer bufferLength = IntBuffer.allocate(1);
        int scr01_errCode = 0;

        // The protocol type is replaced before the native call, even if it then fails.
        this.protocolType = protocolType;
        int returnCode = JNASCRWrapper.SCR01.scr01_iso7816_activate_warm(protocolType);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("protocol" + TAB + KEY_VALUE_SEPARATOR + protocolType);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_iso7816_activate_warm", logBuffer.toString(), returnCode);
        }
        // Check if iso7816 activate was successful
        if (returnCode == 0) {
            // Get the ATR from the card.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_iso7816_getatr(buffer, bufferLength);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_iso7816_getatr", logBuffer.toString(), scr01_errCode);
            }

            // Check if atr was received
            if (scr01_errCode == 0) {
                // The ATR is sized from the reported length.
                atr = new byte[bufferLength.get(0)];
                for (int i = 0; i < bufferLength.get(0); i++) {
                    atr[i] = buffer.get(i);
                }
                // Success opens the card; either failure sets TERMINAL_ERROR.
                terminalState = TERMINAL_CARD_OPENED;
            } else {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Could not get Warm ATR response from card.");
            }
        } else {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Could not get Warm ATR response from card.");
        }
        return atr;
    }

    public void deactivateSWP(byte deactivation_mode) throws SCRTerminalException {

        // Deactivates SWP with the given mode. Success clears both flags, so the next swpActivate
        // or dualCommActivate runs its full setup and close no longer sends its own deactivation;
        // the terminal state is left as it was.
        int returnCode = JNASCRWrapper.SCR01.scr01_swp_deactivate(deactivation_mode);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("mode" + TAB + KEY_VALUE_SEPARATOR + deactivation_mode);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_deactivate", logBuffer.toString(), returnCode);
        }
        // If deactivation doesn't return 0, something is wrong.
        if (returnCode != 0) {
            // A failure stores TERMINAL_ERROR and leaves both flags as they were.
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in SWP deactivation.");
        }
        isTerminalInitialized = false;
        isSWPActivated = false;
    }

    public byte[] dualCommActivate(byte ifmode, double voltage, double iccInitFrequency, double spi5BitRate,
                                   boolean warmReset) throws SCRTerminalException {

        // Prepares SPI and SWP together and returns the SWP ATR. The first call runs the full
        // setup; while initialized, later calls only read the SWP ATR again and reopen the card.
        byte[] atr = null;
        ByteBuffer buffer = null;
        IntBuffer bufferLength = null;
        int scr01_errCode = 0;

        // Allocate buffer.
        buffer = ByteBuffer.allocate(256);

        // Allocate buffer length.
        bufferLength = IntBuffer.allocate(1);

        // isTerminalInitialized is shared with swpActivate, spiActivate, SCI2C and T=1 over I2C,
        // so after any of them this goes straight to the ATR read.
        if (!isTerminalInitialized) {
            // Set the required voltage.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_set_vcc(voltage);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("voltage" + TAB + KEY_VALUE_SEPARATOR + voltage);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_set_vcc", logBuffer.toString(), scr01_errCode);
            }
            // Each setup step that fails stores TERMINAL_ERROR and throws before the next one
            // runs.
            if (scr01_errCode != 0) {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Error in setting voltage during activation of dual communication.");
            }

            // warmReset chooses the warm or the cold contact ATR; either must succeed, but its
            // bytes are only logged, not returned.
            if (warmReset) {
                // Issue to get Warm ATR from the card.
                scr01_errCode = JNASCRWrapper.SCR01.scr01_get_warm_atr(buffer, bufferLength);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                    logBuffer.append(NEW_LINE);
                    logBuffer.append("\t\t\t" + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_get_warm_atr", logBuffer.toString(), scr01_errCode);
                }
            } else {
                // Issue to get Cold ATR from the card.
                scr01_errCode = JNASCRWrapper.SCR01.scr01_get_cold_atr(buffer, bufferLength);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                    logBuffer.append(NEW_LINE);
                    logBuffer.append("\t\t\t" + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                    logBuffer.append(NEW_LINE);
                    scrlog.log("scr01_get_cold_atr", logBuffer.toString(), scr01_errCode);
                }
            }

            // Check for any error.
            if (scr01_errCode != 0) {
                // The message mentions the cold ATR on either branch.
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Error in cold atr during activation of dual communication.");
            }

            // Configure SWP IO ports for activation.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_set_dualio_configuration(ifmode, (byte) 0x01, (byte) 0x03);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("protocol" + TAB + KEY_VALUE_SEPARATOR + ifmode);
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "rst_mode" + TAB + KEY_VALUE_SEPARATOR + "1");
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "clk_mode" + TAB + KEY_VALUE_SEPARATOR + "3");
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_set_dualio_configuration", logBuffer.toString(), scr01_errCode);
            }

            // ifmode selects the interfaces of the dual IO path, with reset mode 1 and clock mode
            // 3, as logged.
            if (scr01_errCode != 0) {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Failure to set IO ports.");
            }

            // Continue further initialization of SWP.

            // Issue to initialize device to begin SWP activation.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_swp_activate(iccInitFrequency, (byte) 0x02, (byte) 0x01);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("frequency" + TAB + KEY_VALUE_SEPARATOR + iccInitFrequency);
                logBuffer.append(NEW_LINE);
                logBuffer.append("\t\tactivation_mode" + TAB + KEY_VALUE_SEPARATOR + "2");
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "power_cycle" + TAB + KEY_VALUE_SEPARATOR + "1");
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_activate", logBuffer.toString(), scr01_errCode);
            }

            // SWP is activated with fixed activation mode 2 and power cycle 1, unlike swpActivate,
            // which takes both from its caller.
            if (scr01_errCode != 0) {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Could not activate SWP.");
            }

            // Issue to set bit rate for SPI5.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_spi5_set_bitrate(spi5BitRate);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("bitRate" + TAB + KEY_VALUE_SEPARATOR + spi5BitRate);
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "iomode" + TAB + KEY_VALUE_SEPARATOR + "2");
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_spi5_set_bitrate", logBuffer.toString(), scr01_errCode);
            }

            // The SPI5 bit rate is set only after SWP came up.
            if (scr01_errCode != 0) {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Failure to set bit rate.");
            }

            // Issue to get ATR from the card.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_swp_getatr(buffer, bufferLength);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_getatr", logBuffer.toString(), scr01_errCode);
            }
            // A failed SWP ATR read throws without storing TERMINAL_ERROR and leaves both flags
            // false, so the next call repeats the full setup.
            if (scr01_errCode != 0) {
                throw new SCRTerminalException("ERROR: Failure to get ATR.");
            }

            // Fill an atr buffer with values from ATR.
            atr = new byte[bufferLength.get(0)];
            // The returned ATR is the SWP one, cut to the reported length.
            for (int i = 0; i < bufferLength.get(0); i++) {
                atr[i] = buffer.get(i);
            }

            // Set state to card opened.
            terminalState = TERMINAL_CARD_OPENED;

            // Indicate that terminal is initialized.
            isTerminalInitialized = true;
            // Marks SWP as active so close deactivates it before closing the reader.
            isSWPActivated = true;
        } else {
            // Issue to get ATR from the card.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_swp_getatr(buffer, bufferLength);
            // Reached only while initialized: no voltage, IO or activation step, just a fresh SWP
            // ATR.
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_getatr", logBuffer.toString(), scr01_errCode);
            }
            // Check if there is any error.
            if (scr01_errCode != 0) {
                // A failure here throws and leaves the state unchanged.
                throw new SCRTerminalException("ERROR: Failure to get ATR.");
            }

            // Fill an atr buffer with values from ATR.
            atr = new byte[bufferLength.get(0)];
            for (int i = 0; i < bufferLength.get(0); i++) {
                atr[i] = buffer.get(i);
            }

            // Reopens the card on every successful ATR read.
            terminalState = TERMINAL_CARD_OPENED;
        }
        return atr;
    }

    public byte[] swpActivate(byte ifmode, double voltage, double iccInitFrequency, byte activation_mode,
            byte power_cycle) throws SCRTerminalException {

        // Activates SWP alone: VCC, IO configuration with reset and clock mode 2,
        // scr01_swp_activate with the caller's mode and power cycle, then the SWP ATR. While
        // initialized, later calls only read the ATR again.
        byte[] atr = null;
        ByteBuffer buffer = null;
        IntBuffer bufferLength = null;
        int scr01_errCode = 0;

        // Allocate buffer.
        buffer = ByteBuffer.allocate(256);

        // Allocate buffer length.
        bufferLength = IntBuffer.allocate(1);

        // ifmode becomes the protocol type before any native call, so a nonzero ifmode turns off
        // the 6C/61 follow-up even if activation then fails.
        protocolType = ifmode;

        // Shares the initialized flag with the other activations, as dualCommActivate does.
        if (!isTerminalInitialized) {
            // Set the required voltage.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_set_vcc(voltage);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("voltage" + TAB + KEY_VALUE_SEPARATOR + voltage);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_set_vcc", logBuffer.toString(), scr01_errCode);
            }
            // Each failed setup step stores TERMINAL_ERROR and throws.
            if (scr01_errCode != 0) {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Error in setting voltage during SWP activation.");
            }

            // Configure SWP IO ports for activation.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_set_io_configuration(ifmode, (byte) 0x02, (byte) 0x02);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("protocol" + TAB + KEY_VALUE_SEPARATOR + ifmode);
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "rst_mode" + TAB + KEY_VALUE_SEPARATOR + "2");
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "clk_mode" + TAB + KEY_VALUE_SEPARATOR + "2");
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_set_io_configuration", logBuffer.toString(), scr01_errCode);
            }

            // IO configuration uses the caller's ifmode with reset mode 2 and clock mode 2.
            if (scr01_errCode != 0) {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Failure to set IO ports.");
            }

            // Issue to initialize device to begin SWP activation.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_swp_activate(iccInitFrequency, activation_mode, power_cycle);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("frequency" + TAB + KEY_VALUE_SEPARATOR + iccInitFrequency);
                logBuffer.append(NEW_LINE);
                logBuffer.append("\t\tactivationmode" + TAB + KEY_VALUE_SEPARATOR + activation_mode);
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "powercycle" + TAB + KEY_VALUE_SEPARATOR + power_cycle);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_activate", logBuffer.toString(), scr01_errCode);
            }

            // activation_mode and power_cycle go to the library unchanged.
            if (scr01_errCode != 0) {
                terminalState = TERMINAL_ERROR;
                throw new SCRTerminalException("ERROR: Could not activate SWP.");
            }

            // Issue to get ATR from the card.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_swp_getatr(buffer, bufferLength);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_getatr", logBuffer.toString(), scr01_errCode);
            }

            // Check if there is any error.
            if (scr01_errCode != 0) {
                // A failed ATR read throws without setting TERMINAL_ERROR or the flags.
                throw new SCRTerminalException("ERROR: Failure to get ATR.");
            }

            // Fill an atr buffer with values from ATR.
            atr = new byte[bufferLength.get(0)];
            // The ATR is copied to its reported length.
            for (int i = 0; i < bufferLength.get(0); i++) {
                atr[i] = buffer.get(i);
            }

            // Set state to card opened.
            terminalState = TERMINAL_CARD_OPENED;

            // Indicate that terminal is initialized.
            isTerminalInitialized = true;
            // From now on close sends an SWP deactivation first.
            isSWPActivated = true;
        } else {

            // Later calls while initialized read a fresh SWP ATR only.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_swp_getatr(buffer, bufferLength);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + bufferLength.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_getatr", logBuffer.toString(), scr01_errCode);
            }
            // Check if there is any error.
            if (scr01_errCode != 0) {
                throw new SCRTerminalException("ERROR: Failure to get ATR.");
            }

            // Fill an atr buffer with values from ATR.
            atr = new byte[bufferLength.get(0)];
            for (int i = 0; i < bufferLength.get(0); i++) {
                atr[i] = buffer.get(i);
            }

            // A successful ATR read reopens the card.
            terminalState = TERMINAL_CARD_OPENED;
        }
        return atr;
    }

    public int spiPreActivation(double voltage) throws SCRTerminalException {
        // Cold-ATR form of the two-argument overload.
        return spiPreActivation(voltage, false);
    }

    /*
     * Function Name : spiPreActivation Parameter : double, boolean Description : To set the voltage, configure the IO
     * and read the cold or warm atr. Return Value : integer
     */
    public int spiPreActivation(double voltage, boolean warmReset) throws SCRTerminalException {

        // Sets VCC, configures the IO for SPI reset and reads the contact ATR, cold or warm; the
        // ATR is only logged. The state is not moved to opened, which spiActivate does.
        int scr01_errCode = -1;
        ByteBuffer byteDataBuffer = null;
        IntBuffer dataBuffer = null;

        // Allocate buffer.
        byteDataBuffer = ByteBuffer.allocate(256);

        // Allocate buffer.
        dataBuffer = IntBuffer.allocate(1);

        // Set the required voltage.
        scr01_errCode = JNASCRWrapper.SCR01.scr01_set_vcc(voltage);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("voltage" + TAB + KEY_VALUE_SEPARATOR + voltage);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_vcc", logBuffer.toString(), scr01_errCode);
        }
        // A voltage failure stores TERMINAL_ERROR and throws.
        if (scr01_errCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in setting voltage during pre-activation of SPI.");
        }

        // Configure SPI5 IO pins of SCR for reset.
        scr01_errCode = JNASCRWrapper.SCR01.scr01_set_io_configuration((byte) 0x00, (byte) 0x00, (byte) 0x02);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("second_if_mode" + TAB + KEY_VALUE_SEPARATOR + "0");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "rst_mode" + TAB + KEY_VALUE_SEPARATOR + "0");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "clk_mode" + TAB + KEY_VALUE_SEPARATOR + "2");
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_io_configuration", logBuffer.toString(), scr01_errCode);
        }

        // Secondary interface 0, reset mode 0 and clock mode 2, as logged.
        if (scr01_errCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in setting IO during pre-activation of SPI.");
        }

        // warmReset picks the warm ATR; the cold ATR is the default of the one-argument form.
        if (warmReset) {
            // Issue to get Warm ATR from the card.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_get_warm_atr(byteDataBuffer, dataBuffer);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(byteDataBuffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + dataBuffer.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_get_warm_atr", logBuffer.toString(), scr01_errCode);
            }
        } else {
            // Issue to get Cold ATR from the card.
            scr01_errCode = JNASCRWrapper.SCR01.scr01_get_cold_atr(byteDataBuffer, dataBuffer);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(byteDataBuffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + dataBuffer.get(0));
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_get_cold_atr", logBuffer.toString(), scr01_errCode);
            }
        }

        // Check for any error.
        if (scr01_errCode != 0) {
            // The message names the cold ATR whichever branch ran.
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in cold atr during pre-activation of SPI.");
        }
        // Always 0 here, since any nonzero code threw above.
        return scr01_errCode;
    }

    public byte[] spiActivate(double spi5BitRate) throws SCRTerminalException {

        // Switches the IO to SPI5 and sets its bit rate, then opens the card. The returned ATR is
        // the fixed array below, not bytes read from the card.
        byte[] atr = null;
        ByteBuffer buffer = null;
        IntBuffer bufferLength = null;
        int scr01_errCode = 0;

        // Allocate buffer.
        buffer = ByteBuffer.allocate(256);

        // Allocate buffer length.
        bufferLength = IntBuffer.allocate(1);

        // Returned unchanged whatever the card does, so callers get the same bytes on every call.
        atr = new byte[] { 0x3B, (byte) 0xAD, 0x00, 0x01, 0x4A, 0x43, 0x4F, 0x50, 0x33, 0x20, 0x53, 0x50, 0x49 };
        // Configure SPI5 IO pins of SCR for reset and to keep CLK always high.
        scr01_errCode = JNASCRWrapper.SCR01.scr01_set_io_configuration((byte) 0x06, (byte) 0x00, (byte) 0x03);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("second_if_mode" + TAB + KEY_VALUE_SEPARATOR + "6");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "rst_mode" + TAB + KEY_VALUE_SEPARATOR + "0");
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "clk_mode" + TAB + KEY_VALUE_SEPARATOR + "3");
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_io_configuration", logBuffer.toString(), scr01_errCode);
        }

        // IO configuration 6/0/3, as logged: secondary interface 6, reset mode 0, clock mode 3.
        if (scr01_errCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Failure to set IO ports for SPI.");
        }

        // Issue to set bit rate for SPI5.
        scr01_errCode = JNASCRWrapper.SCR01.scr01_spi5_set_bitrate(spi5BitRate);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("bitRate" + TAB + KEY_VALUE_SEPARATOR + spi5BitRate);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_spi5_set_bitrate", logBuffer.toString(), scr01_errCode);
        }

        // A failed bit rate stores TERMINAL_ERROR and throws, leaving the card unopened.
        if (scr01_errCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Failure to set bit rate.");
        }

        // Set state to card opened.
        terminalState = TERMINAL_CARD_OPENED;

        // Indicate that terminal is initialized.
        isTerminalInitialized = true;
        // isSWPActivated is left as it was, so close only deactivates SWP if an SWP activation ran
        // before.
        return atr;
    }

    public int powerOnReset() {

        // Returns the native code; no state change and no exception.
        int returnCode = JNASCRWrapper.SCR01.scr01_poweron_reset();
        if (START_LOG)
            scrlog.log("scr01_poweron_reset", null, returnCode);
        return returnCode;
    }

    /*
     * Function Name : scr01_raw_setbaudrate Parameter : byte, byte Description : To Set the Baud Rate. Return Value :
     * integer
     */
    public int scr01_raw_setbaudrate(byte newbaudrate, byte baudrategenerator) throws SCRTerminalException {

        // The -1 is kept only if the native call throws, and the catch then rethrows, so a normal
        // return always carries the native code.
        int returnCode = -1;
        try {
            returnCode = JNASCRWrapper.SCR01.scr01_raw_setbaudrate(newbaudrate, baudrategenerator);
            if (START_LOG)
                scrlog.log("scr01_setbaudrate", null, returnCode);

        } catch (Exception e) {
            // Keeps only the message of a runtime failure from the binding.
            throw new SCRTerminalException(e.getMessage());
        }

        // A nonzero code throws, so the method returns 0 whenever it returns.
        if (returnCode != 0) {
            throw new SCRTerminalException("Failed to " + "Set the" + " Baud Rate.");
        }
        return returnCode;
    }

    /*
     * Function Name : getColdAtr Parameter : ByteBuffer, IntBuffer Description : To read the cold atr. Return Value :
     * integer
     */
    public int getColdAtr(ByteBuffer pAtrResponse, IntBuffer pAtrLengthResponse) {
        // The caller supplies the buffers. There is no state change and no exception; the code is
        // returned as it came.
        int returnCode = JNASCRWrapper.SCR01.scr01_get_cold_atr(pAtrResponse, pAtrLengthResponse);

        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(pAtrResponse, " "));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + pAtrLengthResponse.get(0));
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_get_cold_atr", logBuffer.toString(), returnCode);
        }

        return returnCode;
    }

    /*
     * Function Name : getWarmAtr Parameter : ByteBuffer, IntBuffer Description : To read the warm atr. Return Value :
     * integer
     */
    public int getWarmAtr(ByteBuffer pAtrResponse, IntBuffer pAtrLengthResponse) {
        // Same as getColdAtr with the warm ATR.
        int returnCode = JNASCRWrapper.SCR01.scr01_get_warm_atr(pAtrResponse, pAtrLengthResponse);

        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(pAtrResponse, " "));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + pAtrLengthResponse.get(0));
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_get_warm_atr", logBuffer.toString(), returnCode);
        }

        return returnCode;

    }

    public int setVcc(double voltage) {

        // Sets the supply voltage and returns the code without checking it.
        int returnCode = JNASCRWrapper.SCR01.scr01_set_vcc(voltage);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("voltage" + TAB + KEY_VALUE_SEPARATOR + voltage);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_vcc", logBuffer.toString(), returnCode);
        }
        return returnCode;
    }

    public int spiSetBitRate(double spi5BitRate) {

        // Sets the SPI5 bit rate and returns the code without checking it.
        int returnCode = JNASCRWrapper.SCR01.scr01_spi5_set_bitrate(spi5BitRate);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("bitRate" + TAB + KEY_VALUE_SEPARATOR + spi5BitRate);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_spi5_set_bitrate", logBuffer.toString(), returnCode);
        }
        return returnCode;
    }

    public int exchangeSpi(ByteBuffer buffer, IntBuffer Length) throws SCRTerminalException {
        // Index 0 of the backing array decides between the local IO handler and the SPI5 exchange.
        byte[] apduArray = buffer.array();
        // Firstly, check if this is a Io control command as it needs to be handled in a different way.
        if (apduArray[0] == (byte) 0xFF) {
            // This is a Io control command, handle it so.
            return handleIOControlCommands(buffer, Length);
        } else {
            // This is a normal APDU command and needs to be dispatched to APDU exchange level to execute.
            int returnCode = JNASCRWrapper.SCR01.scr01_spi5_apdu_exchange(buffer, Length, (byte) -1);
            // Block number -1 goes with every exchange, as logged; the log is written after the
            // call, so it shows the answer.
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("apdudata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "length" + TAB + KEY_VALUE_SEPARATOR + Length);
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "blocknumber" + TAB + KEY_VALUE_SEPARATOR + "-1");
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_spi5_apdu_exchange", logBuffer.toString(), returnCode);
            }

            // In all other cases
            return returnCode;
        }
    }

    public int exchangeRawSpi(ByteBuffer buffer, IntBuffer Length) throws SCRTerminalException {
        // Same routing as exchangeSpi, with scr01_spi5_raw_exchange in place of the APDU exchange.
        byte[] apduArray = buffer.array();
        // Firstly, check if this is a Io control command as it needs to be handled in a different way.
        if (apduArray[0] == (byte) 0xFF) {
            // This is a Io control command, handle it so.
            return handleIOControlCommands(buffer, Length);
        } else {
            // This is a normal APDU command and needs to be dispatched to APDU exchange level to execute.
            int returnCode = JNASCRWrapper.SCR01.scr01_spi5_raw_exchange(buffer, Length);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("apdudata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "length" + TAB + KEY_VALUE_SEPARATOR + Length);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_spi5_raw_exchange", logBuffer.toString(), returnCode);
            }

            // In all other cases
            return returnCode;
        }
    }

    public byte[] sendApduSpi(byte[] apdu, int offset, int length) throws SCRTerminalException {
        // Same loop as sendApdu over exchangeSpi. The 6C step writes Le into the last byte of the
        // command array, which is index 4 for a 5-byte command.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null) {
            return null;
        }

        /* Check APDU command is either Case1, Case2, Case3 or Case 4 command. */
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            // A 4-byte minimum and a slice inside the array are required.
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            int returnCode = 0;
            byte[] response = null;

            // Repeats while a 6C or 61 follow-up is pending.
            do {

                int bufferSize = (length > 256) ? length : 256;

                // Fresh buffer with the command at index 0.
                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                for (int counter = 0; counter < length; counter++) {
                    buffer.put(counter, apdu[counter + (int) offset]);
                }
                IntBuffer Length = IntBuffer.allocate(1);
                Length.put(0, length);

                // CLA 0xFF goes to the IO handler; anything else to scr01_spi5_apdu_exchange with
                // block number -1.
                returnCode = exchangeSpi(buffer, Length);

                // A nonzero code ends the loop, dropping earlier data.
                if (returnCode != 0) {
                    throw new SCRTerminalException("Terminal error. Exchange failed;");
                }

                byte[] responseApdu = new byte[Length.get(0)];
                for (int counter = 0; counter < Length.get(0); counter++) {
                    responseApdu[counter] = buffer.get(counter);
                }

                if (responseApdu.length <= 0) {
                    throw new SCRTerminalException("No response after sending APDU;");
                } else {

                    // From here returnCode counts status bytes to strip.
                    returnCode = 0;

                    // Follow-up only with protocol type 0.
                    if (protocolType == 0 && responseApdu.length > 1) {
                        byte sw1 = responseApdu[responseApdu.length - 2];

                        // Get Response Command
                        if (responseApdu.length == 2 && sw1 == 0x6C) {
                            // Take a copy of APDU field
                            if (apdu.length < 5) {
                                byte[] temp = new byte[5];
                                System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                apdu = temp;
                                // The widened command is resent with its new last byte.
                                length = apdu.length;
                            }

                            // Update Le field
                            apdu[apdu.length - 1] = responseApdu[responseApdu.length - 1];

                            // A bare 6C xx answer contributes no data.
                            returnCode = 2;
                        } else if (sw1 == 0x61) {
                            // Take a copy of APDU field
                            byte[] temp = new byte[5];

                            // Update CLA field
                            temp[0] = (byte) (apdu[0] & 0x7F);

                            // Update INS field
                            temp[1] = (byte) 0xC0;

                            // Update P1, P2 field
                            temp[2] = 0x00;
                            temp[3] = 0x00;

                            // Update Le
                            temp[4] = responseApdu[responseApdu.length - 1];

                            // GET RESPONSE goes out over SPI on the next pass.
                            apdu = temp;

                            offset = 0;
                            length = apdu.length;

                            // Drops the 61 xx pair from this answer.
                            returnCode = 2;
                        }
                    }

                    // Buffer response
                    if (responseApdu.length - returnCode > 0) {
                        // Joins the data in arrival order.
                        if (response == null) {
                            response = new byte[responseApdu.length - returnCode];
                            System.arraycopy(responseApdu, 0, response, 0, response.length);
                        } else {
                            byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                            System.arraycopy(response, 0, temp, 0, response.length);
                            System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length - returnCode);
                            response = temp;
                        }
                    }
                }
            } while (returnCode != 0);

            // The joined data with the last status word.
            return response;
        } catch (Exception e) {
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public byte[] sendRawApduSpi(byte[] apdu, int offset, int length) throws SCRTerminalException {
        // Same loop as sendApduSpi over exchangeRawSpi, i.e. scr01_spi5_raw_exchange, with the
        // same 6C/61 follow-up and Le placement.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null) {
            return null;
        }

        // Even the raw form requires a 4-byte header inside the array.
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            int returnCode = 0;
            byte[] response = null;
            // Repeats while a follow-up command is pending.
            do {
                int bufferSize = (length > 256) ? length : 256;
                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                for (int counter = 0; counter < length; counter++) {
                    buffer.put(counter, apdu[counter + (int) offset]);
                }
                IntBuffer Length = IntBuffer.allocate(1);
                Length.put(0, length);
                // CLA 0xFF is still served by the IO control handler on this raw path.
                returnCode = exchangeRawSpi(buffer, Length);
                if (returnCode != 0) {
                    throw new SCRTerminalException("Terminal error. Exchange failed;");
                }
                byte[] responseApdu = new byte[Length.get(0)];
                for (int counter = 0; counter < Length.get(0); counter++) {
                    responseApdu[counter] = buffer.get(counter);
                }
                // An empty answer is refused.
                if (responseApdu.length <= 0) {
                    throw new SCRTerminalException("No response after sending APDU;");
                } else {
                    returnCode = 0;
                    // Protocol type 0 gets the follow-up.
                    if (protocolType == 0 && responseApdu.length > 1) {
                        byte sw1 = responseApdu[responseApdu.length - 2];
                        // Get Response Command
                        if (responseApdu.length == 2 && sw1 == 0x6C) {
                            // Take a copy of APDU field
                            if (apdu.length < 5) {
                                byte[] temp = new byte[5];
                                System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                apdu = temp;
                                // Resends the widened command with the new Le.
                                length = apdu.length;
                            }
                            // Update Le field
                            apdu[apdu.length - 1] = responseApdu[responseApdu.length - 1];
                            // Nothing is kept from a bare 6C xx.
                            returnCode = 2;
                        } else if (sw1 == 0x61) {
                            // Take a copy of APDU field
                            byte[] temp = new byte[5];
                            // Update CLA field
                            temp[0] = (byte) (apdu[0] & 0x7F);

                            // Update INS field
                            temp[1] = (byte) 0xC0;

                            // Update P1, P2 field
                            temp[2] = 0x00;
                            temp[3] = 0x00;

                            // Update Le
                            temp[4] = responseApdu[responseApdu.length - 1];
                            // GET RESPONSE replaces the command for the next pass.
                            apdu = temp;
                            offset = 0;
                            length = apdu.length;
                            // Only the data before 61 xx is kept.
                            returnCode = 2;
                        }
                    }

                    // Buffer response
                    if (responseApdu.length - returnCode > 0) {
                        // Collects the data in arrival order.
                        if (response == null) {
                            response = new byte[responseApdu.length - returnCode];
                            System.arraycopy(responseApdu, 0, response, 0, response.length);
                        } else {
                            byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                            System.arraycopy(response, 0, temp, 0, response.length);
                            System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length - returnCode);
                            response = temp;
                        }
                    }
                }
            } while (returnCode != 0);
            // The joined data with the final status word.
            return response;
        } catch (Exception e) {
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public byte[] sendApduSpi(byte[] apdu) throws SCRTerminalException {
        // A null command returns null before the state check.
        if (apdu == null)
            return null;
        return sendApduSpi(apdu, 0, apdu.length);
    }

    public int swpExchange(ByteBuffer buffer, IntBuffer Length, Byte targetgate) throws SCRTerminalException {
        // CLA 0xFF goes to the local handler; everything else goes to the gate through
        // scr01_swp_apdu_exchange.
        byte[] apduArray = buffer.array();
        // Firstly, check if this is a Io control command as it needs to be handled in a different way.
        if (apduArray[0] == (byte) 0xFF) {
            // This is a Io control command, handle it so.
            return handleIOControlCommands(buffer, Length);
        } else {
            // This is a normal APDU command and needs to be dispatched to APDU exchange level to execute.
            int returnCode = JNASCRWrapper.SCR01.scr01_swp_apdu_exchange(buffer, Length, targetgate);
            // Logged after the call, so the dump shows the answer.
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("apdudata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "length" + TAB + KEY_VALUE_SEPARATOR + Length.get(0));
                logBuffer.append(NEW_LINE);
                logBuffer.append((TAB + TAB + TAB) + "targetgate" + TAB + KEY_VALUE_SEPARATOR + targetgate);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_apdu_exchange", logBuffer.toString(), returnCode);
            }
            // In all other cases
            return returnCode;
        }
    }

    public int dualCommExchange(ByteBuffer buffer, IntBuffer Length, IntBuffer apduReturnValue, int delaySPI,
                                ByteBuffer buffer1, IntBuffer Length1, Byte targetgate, IntBuffer apduReturnValue1, int delaySWP)
                                                                                                                                 throws SCRTerminalException {
        // Runs one native SPI5+SWP exchange. A CLA 0xFF command on the SPI side, or failing that
        // on the SWP side, is served locally first, and the native call gets an empty buffer with
        // length 0 for that side.
        byte[] apduArray = buffer.array();
        // Firstly, check if this is a Io control command as it needs to be handled in a different way.
        if (apduArray[0] == (byte) 0xFF) {
            // This is a Io control command, handle it so.
            handleIOControlCommands(buffer, Length);
            // Only the local variables are replaced: the caller's buffer and length still hold the
            // three-byte IO answer written just above.
            buffer = ByteBuffer.allocate(0x00);
            Length = IntBuffer.allocate(0x01);
            Length.put(0, 0x00);
        } else if (buffer1.array()[0] == (byte) 0xFF) {
            // This is a Io control command, handle it so.
            handleIOControlCommands(buffer1, Length1);
            // Only one side can be served locally per call; when both start with 0xFF, the SWP
            // command goes to the native exchange unchanged.
            buffer1 = ByteBuffer.allocate(0x00);
            Length1 = IntBuffer.allocate(0x01);
            Length1.put(0, 0x00);
        }
        // This is a normal APDU command and needs to be dispatched to APDU exchange level to execute.
        int returnCode = JNASCRWrapper.SCR01.scr01_spi5_swp_apdu_exchange(buffer, Length, apduReturnValue, delaySPI,
                buffer1, Length1, targetgate, apduReturnValue1, delaySWP);

        // Logged after the exchange, so the dumps show both answers.
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("apduDataSPI" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "lengthSPI" + TAB + KEY_VALUE_SEPARATOR + Length.get(0));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "retValueSPI" + TAB + KEY_VALUE_SEPARATOR + apduReturnValue);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "delaySPI" + TAB + KEY_VALUE_SEPARATOR + delaySPI);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "apduDataSWP" + TAB + KEY_VALUE_SEPARATOR
                    + SCR01Wrapper.bytesToHex(buffer1, " "));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "lengthSWP" + TAB + KEY_VALUE_SEPARATOR + Length1.get(0));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "targetGate" + TAB + KEY_VALUE_SEPARATOR + targetgate);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "retValueSWP" + TAB + KEY_VALUE_SEPARATOR + apduReturnValue1);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "delaySWP" + TAB + KEY_VALUE_SEPARATOR + delaySWP);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_spi5_swp_apdu_exchange", logBuffer.toString(), returnCode);
        }

        // In all other cases
        return returnCode;
    }

    /*
     * Function Name : scr01_iso7816_getatr Parameter : ByteBuffer, IntBuffer Description : To read the atr value of
     * card. Return Value : integer
     */
    public int scr01_iso7816_getatr(ByteBuffer pAtrResponse, IntBuffer pAtrLengthResponse)
    {
        // Reads the ISO7816 ATR into the caller's buffers and returns the code without checking
        // it.
        int rc = JNASCRWrapper.SCR01.scr01_iso7816_getatr(pAtrResponse, pAtrLengthResponse);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("atrdata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(pAtrResponse, " "));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "atrlength" + TAB + KEY_VALUE_SEPARATOR + pAtrLengthResponse.get(0));
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_iso7816_getatr", logBuffer.toString(), rc);
        }

        return rc;
    }

    /*
     * Function Name : setRegister Parameter : int, int Description : To Set the register value. Return Value : NA
     */
    public void setRegister(int addr, int regvalue) throws SCRTerminalException {
        // Writes regvalue to the register at addr; a nonzero code throws after logging.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_setregister(addr, regvalue);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("address" + TAB + KEY_VALUE_SEPARATOR + addr);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "regvalue" + TAB + KEY_VALUE_SEPARATOR + regvalue);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_setregister", logBuffer.toString(), scrReturnCode);
        }
        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't set the Registers");
        }
    }

    /*
     * Function Name : getRegister Parameter : int, IntBuffer Description : To get the register value. Return Value : NA
     */
    public void getRegister(int addr, IntBuffer regvalue) throws SCRTerminalException {

        // The register content is written into the caller's regvalue buffer; a nonzero code throws
        // after logging.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_getregister(addr, regvalue);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("address" + TAB + KEY_VALUE_SEPARATOR + addr);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "regvalue" + TAB + KEY_VALUE_SEPARATOR + regvalue);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_getregister", logBuffer.toString(), scrReturnCode);
        }

        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't get the Register");
        }
    }

    /*
     * Function Name : writeDisplay Parameter : byte, ByteBuffer Description : To write the text on display. Return Value
     * : NA
     */
    public void writeDisplay(byte position, ByteBuffer displaytext) throws SCRTerminalException {
        // position and displaytext go to the library unchanged; a nonzero code throws.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_write_display(position, displaytext);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("position" + TAB + KEY_VALUE_SEPARATOR + position);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "displaytext" + TAB + KEY_VALUE_SEPARATOR + displaytext);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_write_display", logBuffer.toString(), scrReturnCode);
        }

        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't write Display");
        }
    }

    /*
     * Function Name : setSWPWaitingTime Parameter : int Description : To set the time delay between exchange and
     * response. Return Value : NA
     */
    public void setSWPWaitingTime(int miliSecs) throws SCRTerminalException {
        // Allowed only on an open card, which also makes INS 07 and both HCI event readers need an
        // open card.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Set SWP waiting time failed! The card is not opened.");
        }

        // miliSecs goes unchanged to scr01_swp_set_timeout; SWP_DEFAULT_WAITING_TIME passes 1000.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_swp_set_timeout(miliSecs);

        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("timeout_ms" + TAB + KEY_VALUE_SEPARATOR + miliSecs);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_set_timeout", logBuffer.toString(), scrReturnCode);
        }

        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't set waiting time.");
        }
    }

    /*
     * Function Name : getExecutionTimeSPI Parameter : NA Description : To get the execution time of SPI command. Return
     * Value : integer
     */
    public int getExecutionTimeSPI() throws SCRTerminalException {
        IntBuffer time = IntBuffer.allocate(1);
        int rc = 0;

        // The time is written into a one-int buffer and returned only after a zero code.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_spi5_get_execution_time_us(time);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("executionTime" + TAB + KEY_VALUE_SEPARATOR + time);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_spi5_get_execution_time_us", logBuffer.toString(), scrReturnCode);
        }

        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't get execution time for SPI.");
        }
        // The value is read only after the code was checked.
        rc = time.get(0);
        return rc;
    }

    /*
     * Function Name : getExecutionTimeSWP Parameter : NA Description : To get the execution time of SWP command. Return
     * Value : integer
     */
    public int getExecutionTimeSWP() throws SCRTerminalException {
        IntBuffer time = IntBuffer.allocate(1);
        int rc = 0;

        // Same pattern as getExecutionTimeSPI for the SWP exchange time.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_swp_get_execution_time_us(time);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("executionTime" + TAB + KEY_VALUE_SEPARATOR + time);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_get_execution_time_us", logBuffer.toString(), scrReturnCode);
        }

        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't get execution time for SPI.");
        }
        rc = time.get(0);
        return rc;
    }

    /*
     * Function Name : getExecutionTimeISO7816 Parameter : NA Description : To get the execution time of ISO7816
     * command. Return Value : integer
     */
    public int getExecutionTimeISO7816() throws SCRTerminalException {
        IntBuffer time = IntBuffer.allocate(1);
        int rc = 0;

        // Same pattern for the ISO7816 exchange time.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_iso7816_get_execution_time_us(time);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("executionTime" + TAB + KEY_VALUE_SEPARATOR + time);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_iso7816_get_execution_time_us", logBuffer.toString(), scrReturnCode);
        }

        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't get execution time for ISO7816.");
        }
        rc = time.get(0);
        return rc;
    }

    /*
     * Function Name : getExecutionTimeSCI2C Parameter : NA Description : To get the execution time of I2C command.
     * Return Value : integer
     */
    public int getExecutionTimeSCI2C() throws SCRTerminalException {
        IntBuffer time = IntBuffer.allocate(1);
        int rc = 0;

        // Same pattern for the SCI2C exchange time.
        int scrReturnCode = JNASCRWrapper.SCR01.scr01_sci2c_get_execution_time_us(time);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("executionTime" + TAB + KEY_VALUE_SEPARATOR + time);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_sci2c_get_execution_time_us", logBuffer.toString(), scrReturnCode);
        }

        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't get execution time for SCI2C.");
        }
        rc = time.get(0);
        return rc;
    }

    /*
     * Function Name : getAvailableReaderList Parameter : NA Description : To get the list of readers currently
     * connected. Return Value : String[]
     */
    public String[] getAvailableReaderList() throws SCRTerminalException {
        String[] listOfReaders = null;
        // Asks the library for the connected readers: a count, up to 32 name lengths and up to
        // 1024 bytes of names laid end to end. The names are then sliced out in order.
        IntBuffer number = IntBuffer.allocate(1);
        IntBuffer length = IntBuffer.allocate(32);
        ByteBuffer name = ByteBuffer.allocate(1024);

        int scrReturnCode = JNASCRWrapper.SCR01.scr01_get_readers(number, length, name);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("reader_number" + TAB + KEY_VALUE_SEPARATOR + number.toString());
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "reader_length" + TAB + KEY_VALUE_SEPARATOR + length.toString());
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "reader_name" + TAB + KEY_VALUE_SEPARATOR + name);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_get_readers", logBuffer.toString(), scrReturnCode);
        }

        // A nonzero code throws before any name is sliced.
        if (scrReturnCode != 0) {
            throw new SCRTerminalException("ERROR: Couldn't get the list of readers connected");
        }

        // The array size comes from the low 8 bits of the count.
        listOfReaders = new String[number.get(0) & 0xFF];
        char[] tempCharArrayList = null;
        char[] tempCharArray = null;
        int index = 0;

        // Name i starts where name i-1 ended: with lengths 8 and 10, the second name is read from
        // byte 8 through byte 17.
        for (int iterator = 0; iterator < number.get(0); iterator++) {
            tempCharArrayList = convertByteArrayToCharArray(name.array(), index, length.get(iterator));
            // Trailing zero bytes are already dropped; trim also removes surrounding spaces and
            // control characters.
            tempCharArray = ((String.valueOf(tempCharArrayList)).trim()).toCharArray();
            listOfReaders[iterator] = String.valueOf(tempCharArray);
            // Advances by the full field length, padding included.
            index = index + length.get(iterator);
        }
        return listOfReaders;
    }

    /*
     * Function Name : convertByteArrayToCharArray Parameter : byte[], int, int Description : To get the required part
     * of byte array in char array. Return Value : char[]
     */
    private char[] convertByteArrayToCharArray(byte[] b, int off, int len) {
        char[] charArray;

        // Returns null for a null or empty array, a negative offset, a length under 1 or a slice
        // past the array end.
        if (null == b || b.length < 1 || off < 0 || len < 1 || b.length < (off + len)) {
            return null;
        }

        // Example: bytes 41 42 00 00 with len 4 count back over the two zeros to a compacted
        // length of 2.
        int compactedLength = len;

        // find the index of the first padding char, going backwards in the array
        for (int i = len - 1; i >= 0; i--) {
            if ((b[off + i] == 0x00)) {
                // this is a padding char (0)
                compactedLength--;
            } else {
                // Stops at the last nonzero byte, so zeros inside the name are kept.
                break;
            }
        }

        charArray = new char[compactedLength];

        for (int i = 0; i < compactedLength; i++) {
            // Each byte becomes the char of its unsigned value, so byte 0xE9 becomes char 233.
            charArray[i] = (char) (b[off + i] & 0x000000FF);
        }

        return charArray;
    }

    /*
     * Function Name : startLog Parameter : String Description : To start the logging. Return Value : NA
     */
    public void startLog(String text) throws SCRTerminalException {
        // text is turned into bytes with the platform default charset before going to the library.
        ByteBuffer logfile = ByteBuffer.wrap(text.getBytes());

        int returnCode = JNASCRWrapper.SCR01.scr01_start_logging(logfile);
        // The log record for this call holds only a newline.
        logBuffer.setLength(0);
        logBuffer.append(NEW_LINE);
        if (START_LOG)
            scrlog.log("scr01_start_logging", logBuffer.toString(), returnCode);

        // A nonzero code throws after logging.
        if (returnCode != 0) {
            throw new SCRTerminalException("ERROR: Error when trying to start the log.");
        }
    }

    /*
     * Function Name : stopLog Parameter : NA Description : To stop the logging. Return Value : NA
     */
    public void stopLog() throws SCRTerminalException {
        // Stops the library's logging; a nonzero code throws.
        int returnCode = JNASCRWrapper.SCR01.scr01_stop_logging();
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("param" + TAB + KEY_VALUE_SEPARATOR);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_stop_logging", logBuffer.toString(), returnCode);
        }

        if (returnCode != 0) {
            throw new SCRTerminalException("ERROR: Error when trying to start the log.");
        }
    }

    // HCI - Host Controller Interface Specific Functions
    /*
     * Get NS & NR Values for HCI Frames (0-4)
     */
    public int swpGetNsNrForHciFrame(ByteBuffer iTypeIFrameEncapsulation, ByteBuffer typeIFrameDeincapsulation)
            throws SCRTerminalException {
        // Rejects TERMINAL_ERROR and TERMINAL_CLOSED; a reader that is initialized but not
        // activated passes.
        if (terminalState <= TERMINAL_CLOSED)
            throw new SCRTerminalException("Read N(S)/N(R) failed! The terminal is not initialized.");

        // The library fills both buffers; the method itself only returns 0 or throws.
        int returnCode = JNASCRWrapper.SCR01.scr01_swp_get_hci_seqnumbers(iTypeIFrameEncapsulation, typeIFrameDeincapsulation);

        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_get_hci_seqnumbers", logBuffer.toString(), returnCode);
        }

        if (0 == returnCode)
            return 0;
        else
            throw new SCRTerminalException(" Error in reading N(S)/N(R).");
    }

    /*
     * Set NS & NR Values for HCI Frames (0-4)
     */
    public int swpSetNsNrForHciFrame(byte iTypeIFrameEncapsulation, byte typeIFrameDeincapsulation)
            throws SCRTerminalException {
        // Same state rule as the read: any state above TERMINAL_CLOSED.
        if (terminalState <= TERMINAL_CLOSED)
            throw new SCRTerminalException("Read N(S)/N(R) failed! The terminal is not initialized.");

        // The two values go to the library as given.
        int returnCode = JNASCRWrapper.SCR01.scr01_swp_set_hci_seqnumbers(iTypeIFrameEncapsulation, typeIFrameDeincapsulation);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("nr" + TAB + KEY_VALUE_SEPARATOR + iTypeIFrameEncapsulation);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "ns" + TAB + KEY_VALUE_SEPARATOR + typeIFrameDeincapsulation);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_set_hci_seqnumbers", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode)
            return 0;
        else
            throw new SCRTerminalException(" Error in reading N(S)/N(R).");
    }

    /*
     * scr01_swp_send_raw_frame - To send the raw data during RF ON.
     */
    public int swpSendRawFrame(ByteBuffer data, int size) throws SCRTerminalException {
        // Needs an open card.
        if (terminalState != TERMINAL_CARD_OPENED)
            throw new SCRTerminalException("Send Raw frame failed! The terminal is not open.");

        // size goes to the library as given, together with the caller's buffer.
        int returnCode = JNASCRWrapper.SCR01.scr01_swp_send_raw_frame(data, size);

        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("hciData" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(data, " "));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "length" + TAB + KEY_VALUE_SEPARATOR + size);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_send_raw_frame", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode) {
            return 0;
        } else
            throw new SCRTerminalException(" Error in sending raw data.");
    }

    /*
     * scr01_swp_read_raw_frame - To read the raw data during RF ON.
     */
    public int swpReadRawFrame(ByteBuffer data, IntByReference size) throws SCRTerminalException {
        // Needs an open card.
        if (terminalState != TERMINAL_CARD_OPENED)
            throw new SCRTerminalException("Read Raw frame failed! The terminal is not open.");

        // size is an IntByReference that the library fills; its value is what the log shows.
        int returnCode = JNASCRWrapper.SCR01.scr01_swp_read_raw_frame(data, size);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("apdudata" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(data, " "));
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "length" + TAB + KEY_VALUE_SEPARATOR + size.getValue());
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_read_raw_frame", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode) {
            return 0;
        } else
            throw new SCRTerminalException(" Error in reading raw data.");
    }

    /*
     * scr01_swp_activate- To activate SWP.
     */
    public int scr01SwpActivate(double iFrequency, byte activation_mode, byte power_cycle) {

        // Activates SWP without touching terminalState or the activation flags, and returns the
        // native code unchecked.
        int returnCode = JNASCRWrapper.SCR01.scr01_swp_activate(iFrequency, activation_mode, power_cycle);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("frequency" + TAB + KEY_VALUE_SEPARATOR + iFrequency);
            logBuffer.append(NEW_LINE);
            logBuffer.append("\t\tactivationmode" + TAB + KEY_VALUE_SEPARATOR + activation_mode);
            logBuffer.append(NEW_LINE);
            logBuffer.append((TAB + TAB + TAB) + "powercycle" + TAB + KEY_VALUE_SEPARATOR + power_cycle);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_activate", logBuffer.toString(), returnCode);
        }
        return returnCode;
    }

    /*
     * Function Name:scr01SerialNumber Function Details: Returns the serial number of the SCR01 reader, 0 on failure.
     */
    public int scr01SerialNumber() {
        IntBuffer pSerialNumber = IntBuffer.allocate(1);
        int errcode = 0;
        // The serial is read into a one-int buffer.
        errcode = JNASCRWrapper.SCR01.scr01_get_serial(pSerialNumber);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("outputArr" + TAB + KEY_VALUE_SEPARATOR + pSerialNumber.get(0));
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_get_serial", logBuffer.toString(), errcode);
        }
        if (0 == errcode) // SCR_SUCCESS
        {
            return pSerialNumber.get(0);
        }
        // A failure returns 0 instead of throwing.
        return 0;
    }

    /*
     * Function Name : readHCIEvent Parameter : NA Description : To read the HCI Events from SCR in the process of
     * handling events. Return Value : byte[]
     */
    private byte[] readHCIEvent() throws SCRTerminalException {
        // Reads every queued HCI event into one array: each event's payload followed by 90 00, in
        // queue order, then clears the queue. An empty queue answers 91 82; events that all lack a
        // payload answer 00 90 00.
        byte[] eventData = null;
        int returnCode = 0;
        IntBuffer eventCount = IntBuffer.allocate(1);
        int eventIndex = 0;
        // The count comes back in a one-int buffer; a nonzero code throws further down.
        returnCode = JNASCRWrapper.SCR01.scr01_swp_get_event_count(eventCount);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("scr01_swp_get_event_count" + TAB + KEY_VALUE_SEPARATOR + eventCount.get(0));
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_get_event_count", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode) {
            int eventCountNumber = eventCount.get(0);
            System.out.println(" Event Count :" + eventCountNumber);
            // eventCountNumber is number of events present in Queue
            int limitClearEvent = 0;
            // With events queued, the output is sized first and filled second, reading the queue
            // twice.
            if (eventCountNumber > 0) {
                ByteBuffer eventBuffer = null;
                int bufferSize = 0;
                // 0x1008 bytes, i.e. 4104: an 8-byte header plus the 4096-byte payload limit
                // checked below.
                eventBuffer = ByteBuffer.allocate(0x1008);
                // First pass: sizes the result by reading each event once, starting at index 0.
                bufferSize = getEventBufferLen(0, eventBuffer, eventCountNumber);
                if (bufferSize == 0) {
                    // No event carried a payload; in this case the queue is returned as it is,
                    // without clearing.
                    return new byte[] { 0x00, (byte) 0x90, 0x00 };
                }

                // Sized by the first pass, so the copies below must not exceed what it counted.
                eventData = new byte[bufferSize];
                int eventDataOffset = 0;
                // Second pass: reads the events again, from index 0, since eventIndex starts at 0.
                while (eventCountNumber > 0) {
                    // Every 200 reads the queue is cleared in the middle of the loop; reads after
                    // that keep the growing index.
                    if (limitClearEvent == 200) {
                        returnCode = JNASCRWrapper.SCR01.scr01_swp_clear_events();
                        if (START_LOG)
                            scrlog.log("scr01_swp_clear_events", null, returnCode);
                        limitClearEvent = 0;
                    }
                    // A failed read skips the event but still counts it down.
                    returnCode = JNASCRWrapper.SCR01.scr01_swp_get_event_data(eventIndex++, eventBuffer);
                    if (START_LOG) {
                        logBuffer.setLength(0);
                        logBuffer.append("event_index" + TAB + KEY_VALUE_SEPARATOR + (eventIndex - 1));
                        logBuffer.append(NEW_LINE);
                        scrlog.log("scr01_swp_get_event_data", logBuffer.toString(), returnCode);
                    }
                    if (0 == returnCode) {
                        if ((null != eventBuffer)) {
                            // Byte 3 of the header must be 0, otherwise the whole read throws.
                            if (0 != eventBuffer.get(3)) {
                                throw new SCRTerminalException("Invalid HCI event data length ");
                            }
                            // Bytes 4 to 7 hold the payload length, least significant byte first:
                            // 05 00 00 00 gives 5, 00 01 00 00 gives 256.
                            byte[] hciPayloadLen = new byte[4];
                            hciPayloadLen[3] = eventBuffer.get(4);
                            hciPayloadLen[2] = eventBuffer.get(5);
                            hciPayloadLen[1] = eventBuffer.get(6);
                            hciPayloadLen[0] = eventBuffer.get(7);
                            // After the reversal BigInteger reads the four bytes as a signed
                            // big-endian number, so a top byte of 0x80 or more gives a negative
                            // length, which the test below skips.
                            BigInteger payloadLength = new BigInteger(hciPayloadLen);
                            int hciPayloadLength = payloadLength.intValue();
                            if (hciPayloadLength > 0) {
                                // Two extra bytes for the 90 00 appended to each payload; a 5-byte
                                // payload takes 7 bytes of eventData.
                                byte[] temp = new byte[hciPayloadLength + 2];
                                // Payloads larger than 4096 bytes throw instead of being cut.
                                if (hciPayloadLength > 4096)
                                    throw new SCRTerminalException(
                                            "Number of Event Data exceeded limit set for event data array - "
                                                    + hciPayloadLength);
                                // The payload starts right after the 8-byte header.
                                System.arraycopy(eventBuffer.array(), 8, temp, 0, hciPayloadLength);
                                // Append status word 0x9000
                                temp[hciPayloadLength] = (byte) 0x90;
                                temp[hciPayloadLength + 1] = (byte) 0x00;
                                System.arraycopy(temp, 0, eventData, eventDataOffset, temp.length);
                                // The next event's bytes go right behind this one's 90 00.
                                eventDataOffset = eventDataOffset + temp.length;
                            }
                        }
                    }
                    // Counts reads toward the next mid-loop clear.
                    limitClearEvent++;
                    eventCountNumber--;
                }

            } else {
                // No event present in the queue
                System.out.println(" No events from queue ");
                // The answer for an empty queue.
                eventData = new byte[] { (byte) 0x91, (byte) 0x82 };
            }
            // Clears the queue in both the empty and the non-empty case.
            returnCode = JNASCRWrapper.SCR01.scr01_swp_clear_events();
            if (START_LOG)
                scrlog.log("scr01_swp_clear_events", null, returnCode);
        } else {
            // A failed count read throws without clearing the queue.
            throw new SCRTerminalException("Failed to read the HCI event count from SCR DLL ");
        }
        return eventData;
    }

    /*
     * Get Gate Type data(A & B)
     */
    public byte[] getRFGateType(String gateType) throws SCRTerminalException {
        // 0x36 bytes (54) for the registry of the chosen gate; the whole buffer is returned,
        // whatever the library wrote into it.
        ByteBuffer pRFRegistery = ByteBuffer.allocate(0x36);
        byte[] response = null;
        int returnCode = 0;
        // The gate letter is matched ignoring case; anything other than A, B or F throws.
        if (gateType.equalsIgnoreCase("A")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_get_type_a_card_rf_registry(pRFRegistery);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_get_type_a_card_rf_registry", logBuffer.toString(), returnCode);
            }
            // A nonzero code leaves response null, so the caller gets null rather than an
            // exception.
            if (0 == returnCode)
                response = pRFRegistery.array(); // TypeA
        } else if (gateType.equalsIgnoreCase("B")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_get_type_b_card_rf_registry(pRFRegistery);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_get_type_b_card_rf_registry", logBuffer.toString(), returnCode);
            }
            if (0 == returnCode)
                response = pRFRegistery.array(); // TypeB
        } else if (gateType.equalsIgnoreCase("F")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_get_type_f_card_rf_registry(pRFRegistery);
            if (START_LOG)
                scrlog.log("scr01_swp_get_type_f_card_rf_registry", NEW_LINE, returnCode);
            if (0 == returnCode)
                response = pRFRegistery.array(); // TypeF
        } else {
            throw new SCRTerminalException("Invalid input RF gate type is given.");
        }
        // Null on failure, otherwise the full 54-byte buffer.
        return response;
    }

    /*
     * Function Name : getHCIEvents Parameter : byte[] Description : To read the HCI Events from SCR in the process of
     * handling events. Return Value : byte[]
     */
    public byte[] getHCIEvents(byte[] requestApdu) throws SCRTerminalException {
        // The same steps as INS 07 in the IO control handler: wait time from the command, events
        // read, default wait time put back.
        byte[] responseData = null;
        // Load Card Response Delay
        int maxTimeDelay = getMaxTimeDelay(requestApdu);
        // Throws unless the card is opened.
        setSWPWaitingTime(maxTimeDelay);
        byte[] deviceEvents = readHCIEvent();
        // Skipped if readHCIEvent throws, which leaves the longer wait in place.
        setSWPWaitingTime(SWP_DEFAULT_WAITING_TIME);

        if (deviceEvents != null) {
            responseData = deviceEvents;
        }
        return responseData;
    }

    /*
     * Function Name : getSWPActivationTime Parameter : NA Description : To get T_S1_HIGH activation/high mode time
     * delay from SCR Return Value : integer
     */
    public int getSWPActivationTime() {
        IntBuffer timeDelay = IntBuffer.allocate(1);
        int returnCode = 0;
        int returnValue = 0;

        // Reads the activation delay into a one-int buffer.
        returnCode = JNASCRWrapper.SCR01.scr01_swp_get_T_S1_HIGH(timeDelay);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("delayTime" + TAB + KEY_VALUE_SEPARATOR + timeDelay);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_get_T_S1_HIGH", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode) {
            returnValue = timeDelay.get(0);
        }
        // 0 on failure; no exception.
        return returnValue;
    }

    /*
     * Function Name : setSWPActivationTime Parameter : int Description : To set T_S1_HIGH activation/high mode
     * time delay in SCR Return Value : NA
     */
    public void setSWPActivationTime(int timeDelay) throws SCRTerminalException {
        int returnCode = 0;
        // The value goes to the library as given; a nonzero code throws.
        returnCode = JNASCRWrapper.SCR01.scr01_swp_set_T_S1_HIGH(timeDelay);

        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("delayTime" + TAB + KEY_VALUE_SEPARATOR + timeDelay);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_set_T_S1_HIGH", logBuffer.toString(), returnCode);
        }
        if (0 != returnCode)
            throw new SCRTerminalException(
                    " Failed to set the default value of time delay between power-on and activation of SWP");
    }

    /*
     * Function Name : getSWPACTSyncTime Parameter : NA Description : To get SWP Reference time delay from SCR
     * Return Value : integer
     */
    public int getSWPACTSyncTime() {

        IntBuffer timeDelay = IntBuffer.allocate(1);
        int returnCode = 0;
        int returnValue = 0;

        // Reads the delay between activation and the ACT_SYNC frame.
        returnCode = JNASCRWrapper.SCR01.scr01_swp_get_T_S2_ACT_RES(timeDelay);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("delayTime" + TAB + KEY_VALUE_SEPARATOR + timeDelay);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_get_T_S2_ACT_RES", logBuffer.toString(), returnCode);

        }
        if (0 == returnCode) {
            returnValue = timeDelay.get(0);
        }
        // 0 on failure; no exception.
        return returnValue;
    }

    /*
     * Function Name : setSWPACTSyncTime Parameter : int Description : To set SWP Reference time delay in SCR
     * Return Value : NA
     */
    public void setSWPACTSyncTime(int timeDelay) throws SCRTerminalException {

        int returnCode = 0;
        // The value goes to the library as given; a nonzero code throws.
        returnCode = JNASCRWrapper.SCR01.scr01_swp_set_T_S2_ACT_RES(timeDelay);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("delayTime" + TAB + KEY_VALUE_SEPARATOR + timeDelay);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_set_T_S2_ACT_RES", logBuffer.toString(), returnCode);
        }
        if (0 != returnCode)
            throw new SCRTerminalException(
                    " Failed to set the default value of time delay between activation and ACT_SYNC frame received");
    }

    /*
     * Field Name : getEventBufferLen Description : To get the length of event data present in GET_EVENT_DATA response
     */
    private int getEventBufferLen(int eventIndexReadFromSCR, ByteBuffer eventBuffer, int eventCountFromSCR) {
        // Sums payload length plus 2 over eventCountFromSCR events, starting at
        // eventIndexReadFromSCR. Events whose read fails or whose length is not positive add
        // nothing; payloads of 5 and 0 bytes give 7.
        int bufferSize = 0;
        int returnCode = 0;
        while (eventCountFromSCR > 0) {
            // The index advances after each read, whether the read succeeded or not.
            returnCode = JNASCRWrapper.SCR01.scr01_swp_get_event_data(eventIndexReadFromSCR++, eventBuffer);
            if (START_LOG) {
                logBuffer.setLength(0);
                logBuffer.append("event_index" + TAB + KEY_VALUE_SEPARATOR + (eventIndexReadFromSCR - 1));
                logBuffer.append(NEW_LINE);
                logBuffer.append(NEW_LINE);
                scrlog.log("scr01_swp_get_event_data", logBuffer.toString(), returnCode);
            }
            if (0 == returnCode) {
                if ((null != eventBuffer)) {
                    byte[] hciPayloadLen = new byte[4];
                    // Same little-endian layout as in readHCIEvent: byte 4 is the least
                    // significant.
                    hciPayloadLen[3] = eventBuffer.get(4);
                    hciPayloadLen[2] = eventBuffer.get(5);
                    hciPayloadLen[1] = eventBuffer.get(6);
                    hciPayloadLen[0] = eventBuffer.get(7);
                    BigInteger bigInt = new BigInteger(hciPayloadLen);
                    // Negative or zero lengths add nothing, matching the test readHCIEvent uses
                    // when copying.
                    if (bigInt.intValue() > 0) {
                        bufferSize = bufferSize + bigInt.intValue() + 2; // 2 is
                                                                         // for
                                                                         // SW1
                                                                         // SW2
                    }
                }
            }
            eventCountFromSCR--;
        }
        // 0 when no event has a payload, which readHCIEvent answers with 00 90 00.
        return bufferSize;
    }

    private int getMaxTimeDelay(byte[] requestApdu) {
        // 1000 ms when the command carries no data.
        int timeDelay = 1000; // Default 1sec delay
        // Needs more than 5 bytes, i.e. a header, Lc and at least one data byte.
        if (requestApdu != null && requestApdu.length > 5) {
            // Lc at index 4 tells how many data bytes hold the delay.
            int delayArrayLen = ((requestApdu[4]) & 0xFF);
            byte[] delayArray = new byte[delayArrayLen];
            if (delayArrayLen > 0) {
                for (int iterator = 0; iterator < delayArrayLen; iterator++) {
                    delayArray[iterator] = requestApdu[5 + iterator];
                }
                // Big-endian and signed: Lc 02 with data 07 D0 gives 0x07D0 = 2000 ms, while a
                // single data byte C8 gives -56 because its top bit makes it negative.
                BigInteger bigInt = new BigInteger(delayArray);
                timeDelay = bigInt.intValue();
            }
        }
        // With Lc 0 the 1000 ms default is kept.
        return timeDelay;
    }

    public int swpControlAutoAck(byte autoAck) throws SCRTerminalException {
        // autoAck goes to the library as given; the method returns 0 or throws.
        int returnCode = JNASCRWrapper.SCR01.scr01_swp_control_auto_ack(autoAck);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("autoAck" + TAB + KEY_VALUE_SEPARATOR + autoAck);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_swp_control_auto_ack", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode)
            return 0;
        else
            throw new SCRTerminalException("Error in disabling AUTO_ACK feature.");
    }

    /*
     * Function Name : selectSCR01BySerialNumber Parameter : integer Description : To select SCR by serial number Return
     * Value : integer [0 on success, else error]
     */
    public static int selectSCR01BySerialNumber(int serial) throws SCRTerminalException {
        // Static, so it can select a reader before any terminal exists; it logs through the static
        // SCR01Wrapper.log with its own buffer, as no instance buffer is there.
        int returnCode = 0;
        StringBuffer scrErrorLogBuffer = new StringBuffer();

        returnCode = JNASCRWrapper.SCR01.scr01_select_by_serial_number(serial);
        if (START_LOG) {
            scrErrorLogBuffer.setLength(0);
            scrErrorLogBuffer.append("serial" + TAB + KEY_VALUE_SEPARATOR + serial);
            scrErrorLogBuffer.append(NEW_LINE);
            SCR01Wrapper.log("scr01_select_by_serial_number",
                    scrErrorLogBuffer.toString(), returnCode);
        }
        // Returns 0 or throws.
        if (0 == returnCode) {
            return 0;
        } else {
            throw new SCRTerminalException(
                    "Error : Cannot select specified SCR01 reader");
        }
    }

    /*
     * Function Name : setSCR01ICCTrigger Parameter : double Description : To set ICC trigger value. Return Value :
     * integer
     */
    public int setSCR01ICCTrigger(double icc) throws SCRTerminalException {
        int returnCode = 0;
        // icc goes to the library unchanged; a nonzero code throws with the code in the message.
        returnCode = JNASCRWrapper.SCR01.scr01_set_icc_trigger(icc);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("iccValue" + TAB + KEY_VALUE_SEPARATOR + icc);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_icc_trigger", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode) {
            return 0;
        } else {
            throw new SCRTerminalException(
                    "Error occured during the while setting the reference icc trigger value. Error code : " + returnCode);
        }
    }

    /*
     * Function Name : setSCR01VTPTrigger Parameter : double Description : To set VTP trigger value. Return Value :
     * integer
     */
    public int setSCR01VTPTrigger(double vtp) throws SCRTerminalException {
        int returnCode = 0;
        // vtp goes to the library unchanged; a nonzero code throws with the code.
        returnCode = JNASCRWrapper.SCR01.scr01_set_vtp_trigger(vtp);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("vtpValue" + TAB + KEY_VALUE_SEPARATOR + vtp);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_vtp_trigger", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode) {
            return 0;
        } else {
            throw new SCRTerminalException(
                    "Error occured during while setting the reference vtp trigger value. Error code : " + returnCode);
        }
    }

    /*
     * Function Name : setSCR01Trigger1 Parameter : integer Description : To set TRIGGER1 signal on SCR reader. Return
     * Value : integer
     */
    public int setSCR01Trigger1(int index) throws SCRTerminalException {
        int returnCode = 0;
        // index picks the internal signal routed to the TRIG1 port; a nonzero code throws.
        returnCode = JNASCRWrapper.SCR01.scr01_set_trigger1(index);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("index" + TAB + KEY_VALUE_SEPARATOR + index);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_trigger1", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode) {
            return 0;
        } else {
            throw new SCRTerminalException(
                    "Error : cannot set the selected internal signal to TRIG1 port of SCR01 reader. Error code : " + returnCode);
        }
    }

    /*
     * Function Name : setSCR01Trigger2 Parameter : integer Description : To set TRIGGER2 signal on SCR reader. Return
     * Value : integer
     */
    public int setSCR01Trigger2(int index) throws SCRTerminalException {
        int returnCode = 0;
        // Same for the TRIG2 port.
        returnCode = JNASCRWrapper.SCR01.scr01_set_trigger2(index);
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append("index" + TAB + KEY_VALUE_SEPARATOR + index);
            logBuffer.append(NEW_LINE);
            scrlog.log("scr01_set_trigger2", logBuffer.toString(), returnCode);
        }
        if (0 == returnCode) {
            return 0;
        } else {
            throw new SCRTerminalException(
                    "Error : cannot set the selected internal signal to TRIG2 port of SCR01 reader. Error code : " + returnCode);
        }
    }

    public byte[] scr01_iso7816_exchange_poweroff(byte[] apdu, int offset, int length, int poweroff_time_us)
            throws SCRTerminalException
    {

        // Same loop as scr01_iso7816_exchange_warmreset, with a power-off time in place of the
        // warm-reset time on every pass.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null) {
            return null;
        }

        /* Check APDU command is either Case1, Case2, Case3 or Case 4 command. */
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            // A 4-byte minimum header inside the array is required.
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            int returnCode = 0;
            byte[] response = null;

            // Repeats while a 6C or 61 follow-up is pending.
            do {

                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                for (int counter = 0; counter < length; counter++) {
                    buffer.put(counter, apdu[counter + (int) offset]);
                }
                IntBuffer Length = IntBuffer.allocate(1);
                Length.put(0, length);
                // CLA 0xFF is not routed to the IO handler on this path.
                returnCode = JNASCRWrapper.SCR01.scr01_iso7816_exchange_poweroff(buffer, Length, poweroff_time_us);
                if (START_LOG) {
                    logBuffer.setLength(0);
                    logBuffer.append("APDU" + TAB + KEY_VALUE_SEPARATOR + SCR01Wrapper.bytesToHex(buffer, " "));
                    logBuffer.append(NEW_LINE);
                    logBuffer
                            .append((TAB + TAB + TAB) + "APDU_length" + TAB + KEY_VALUE_SEPARATOR + Length.get(0));
                    logBuffer.append(NEW_LINE);
                    logBuffer.append((TAB + TAB) + "power_off_time_us" + TAB + KEY_VALUE_SEPARATOR
                            + poweroff_time_us);
                    scrlog.log("scr01_iso7816_exchange_poweroff", logBuffer.toString(), returnCode);
                }
                // The timeout code counts as an answer here too.
                if (returnCode == 0 || returnCode == RETURN_CODE_TIMEOUT_COMMAND) {

                    byte[] responseApdu = new byte[Length.get(0)];
                    for (int counter = 0; counter < Length.get(0); counter++) {
                        responseApdu[counter] = buffer.get(counter);
                    }

                    // An empty answer throws.
                    if (responseApdu.length <= 0) {
                        throw new SCRTerminalException("No response after sending APDU;");
                    } else {

                        // Also clears the timeout code.
                        returnCode = 0;

                        // Follow-up only with protocol type 0.
                        if (protocolType == 0 && responseApdu.length > 1) {
                            byte sw1 = responseApdu[responseApdu.length - 2];

                            // Get Response Command
                            if (responseApdu.length == 2 && sw1 == 0x6C) {
                                // Take a copy of APDU field
                                if (apdu.length < 5) {
                                    byte[] temp = new byte[5];
                                    System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                    apdu = temp;
                                    // Resends the widened command with the new Le.
                                    length = apdu.length;
                                }

                                // Update Le field
                                apdu[4] = responseApdu[responseApdu.length - 1];

                                // Nothing is kept from a bare 6C xx.
                                returnCode = 2;
                            } else if (sw1 == 0x61) {
                                // Take a copy of APDU field
                                byte[] temp = new byte[5];

                                // Update CLA field
                                temp[0] = (byte) (apdu[0] & 0x7F);

                                // Update INS field
                                temp[1] = (byte) 0xC0;

                                // Update P1, P2 field
                                temp[2] = 0x00;
                                temp[3] = 0x00;

                                // Update Le
                                temp[4] = responseApdu[responseApdu.length - 1];

                                // GET RESPONSE goes out with the same power-off time.
                                apdu = temp;

                                offset = 0;
                                length = apdu.length;

                                // Only the data before 61 xx is kept.
                                returnCode = 2;
                            }
                        }

                        // Buffer response
                        if (responseApdu.length - returnCode > 0) {
                            // Joins the data in arrival order.
                            if (response == null) {
                                response = new byte[responseApdu.length - returnCode];
                                System.arraycopy(responseApdu, 0, response, 0, response.length);
                            } else {
                                byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                                System.arraycopy(response, 0, temp, 0, response.length);
                                System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length
                                        - returnCode);
                                response = temp;
                            }
                        }
                    }
                }
                else {
                    // Other codes throw and drop the data gathered so far.
                    throw new SCRTerminalException("Terminal error. Exchange with timeout failed;");
                }
            } while (returnCode != 0);

            // The joined data with the final status word.
            return response;
        } catch (Exception e) {
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public int scr01RawI2CSetControlByte(byte controlByte) throws SCRTerminalException {
        int returnCode = 0;
        // Not logged; a nonzero code throws.
        returnCode = JNASCRWrapper.SCR01.scr01_rawi2c_set_controlbyte(controlByte);
        if (returnCode != 0) {
            throw new SCRTerminalException(" Failed to set the control byte for slave address " + "");
        }
        return returnCode;
    }

    public int scr01RawI2CSetBitRate(double bitRate) throws SCRTerminalException {
        // Not logged; a nonzero code throws.
        int errCode = JNASCRWrapper.SCR01.scr01_rawi2c_set_bitrate(bitRate);
        if (errCode != 0)
            throw new SCRTerminalException(" Failed to set the bit rate for raw I2C ");
        return errCode;
    }

    public int scr01SetIoConfiguration(byte secondIfMode, byte rstMode, byte clkMode) throws SCRTerminalException {
        int returnCode = 0;
        // Not logged; a nonzero code throws.
        returnCode = JNASCRWrapper.SCR01.scr01_set_io_configuration(secondIfMode, rstMode, clkMode);
        if (returnCode != 0)
            throw new SCRTerminalException(" Failed to set the io configuration details on SCR reader ");
        return returnCode;
    }

    /**
     * Sets VCC and the IO configuration, then activates SCI2C with the frequency and control byte,
     * and returns the fixed ATR declared first. Each failure stores TERMINAL_ERROR and throws.
     */
    public byte[] scr01ScI2cActivation(double frequency, double voltage, byte secondIfMode, byte rstMode, byte clkMode,
                                       byte controlByte) throws SCRTerminalException {
        // getting the ATR for satisfying initial authentication - initial select command flow
        byte[] atr = { 0x3B, (byte) 0xAD, 0x00, 0x01, 0x4A, 0x43, 0x4F, 0x50, 0x33, 0x20, 0x53, 0x50, 0x49 };
        // Set the required voltage.
        int returnCode = JNASCRWrapper.SCR01.scr01_set_vcc(voltage);

        if (returnCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in setting voltage during pre-activation of I2C.");
        }

        returnCode = JNASCRWrapper.SCR01.scr01_set_io_configuration(secondIfMode, rstMode, clkMode);

        if (returnCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in setting IO configuration for SCI2C.");
        }

        // The frequency and control byte go to scr01_sci2c_activate together.
        returnCode = JNASCRWrapper.SCR01.scr01_sci2c_activate(frequency, controlByte);

        if (returnCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: No ATR!! Failed to activate SCI2C ");
        }

        // protocolType is left as it was, so the send loop's 6C/61 handling depends on an earlier
        // activation or constructor.
        terminalState = TERMINAL_CARD_OPENED;
        isTerminalInitialized = true;
        return atr;
    }

    /**
     * Sets VCC, the raw I2C bit rate and the IO configuration, then opens the card and returns the
     * fixed array declared first. isTerminalInitialized is not set here.
     */
    public byte[] scr01RawI2cPreActivation(double frequency, double voltage, byte secondIfMode, byte resetMode,
                                           byte clkMode) throws SCRTerminalException {
        // return atr for initial looping with authentication command.
        byte[] rawAtr = new byte[] { 0x3B, (byte) 0xAD, 0x00, 0x00, 0x01, 0x4A, 0x43, 0x4F, 0x50, 0x33, 0x20, 0x52, 0x41, 0x57, 0x49, 0x32, 0x43 };

        int errCode = JNASCRWrapper.SCR01.scr01_set_vcc(voltage);

        if (errCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in setting voltage during pre-activation of raw I2C.");
        }

        // frequency is used as the raw I2C bit rate.
        errCode = JNASCRWrapper.SCR01.scr01_rawi2c_set_bitrate(frequency);

        if (errCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in setting bit rate during pre-activation of raw I2C.");
        }

        errCode = JNASCRWrapper.SCR01.scr01_set_io_configuration(secondIfMode, resetMode, clkMode);

        // A failed IO configuration stores TERMINAL_ERROR and throws.
        if (errCode != 0) {
            terminalState = TERMINAL_ERROR;
            throw new SCRTerminalException("ERROR: Error in setting IO configuration for raw I2C.");
        }

        // Set state to card opened.
        terminalState = TERMINAL_CARD_OPENED;
        // The same bytes are returned on every successful call.
        return rawAtr;
    }

    public int exchangeSCI2C(ByteBuffer buffer, int requestLength) throws SCRTerminalException {
        // The SCI2C exchange takes the length as a plain int, so no answer length comes back; the
        // answer stays in the buffer.
        byte[] apduArray = buffer.array();
        // Firstly, check if this is a Io control command as it needs to be handled in a different way.
        if (apduArray[0] == (byte) 0xFF) {
            // A one-int buffer is made only for the IO handler, which writes 3 into it; that value
            // does not reach the caller.
            IntBuffer length = IntBuffer.allocate(1);
            length.put(0, requestLength);
            // This is a Io control command, handle it so.
            return handleIOControlCommands(buffer, length);
        } else {
            // This is a normal APDU command and needs to be dispatched to APDU exchange level to execute.
            return JNASCRWrapper.SCR01.scr01_sci2c_apdu_exchange(buffer, requestLength);
        }
    }

    public int exchangeRawI2C(ByteBuffer writeFrame, int writeFrameLength,
            ByteBuffer readFrame, int readFrameLength, int delay) throws SCRTerminalException {

        int returnCode = 0;
        // Passes both frames and the delay to scr01_rawi2c_exchange2_frame in one call and returns
        // its code unchecked.
        returnCode = JNASCRWrapper.SCR01.scr01_rawi2c_exchange2_frame(writeFrame, writeFrameLength,
                readFrame, readFrameLength, delay);
        return returnCode;
    }

    public byte[] scr01SendApduI2c(byte[] apdu, int offset, int length) throws SCRTerminalException {
        // Same loop as sendApduSpi over exchangeSCI2C. As that call reports no length, each answer
        // is read back as the same number of bytes as the command that was sent.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null) {
            return null;
        }

        /* Check APDU command is either Case1, Case2, Case3 or Case 4 command. */
        if (length < ISO7816_4_CASE1 || (offset + length) > apdu.length) {
            // A 4-byte minimum header inside the array is required.
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }

        try {
            int returnCode = 0;
            byte[] response = null;

            // Repeats while a 6C or 61 follow-up is pending.
            do {
                ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
                // The relative put from offset moves the position to length.
                buffer.put(apdu, offset, length);
                // JNA passes a heap buffer from its position on
                buffer.rewind();

                // CLA 0xFF goes to the IO handler; anything else to scr01_sci2c_apdu_exchange.
                returnCode = exchangeSCI2C(buffer, length);

                // A nonzero code ends the loop.
                if (returnCode != 0) {
                    throw new SCRTerminalException("Terminal error. Exchange failed;");
                }

                // Answer length equals command length: a 5-byte command yields a 5-byte answer,
                // whatever the card sent.
                byte[] responseApdu = new byte[length];
                for (int counter = 0; counter < length; counter++) {
                    responseApdu[counter] = buffer.get(counter);
                }

                if (responseApdu.length <= 0) {
                    throw new SCRTerminalException("No response after sending APDU;");
                } else {

                    // From here returnCode counts the status bytes to strip.
                    returnCode = 0;

                    // Follow-up only with protocol type 0; the status word is taken from the last
                    // two of those bytes.
                    if (protocolType == 0 && responseApdu.length > 1) {
                        byte sw1 = responseApdu[responseApdu.length - 2];

                        // Get Response Command
                        if (responseApdu.length == 2 && sw1 == 0x6C) {
                            // Take a copy of APDU field
                            if (apdu.length < 5) {
                                byte[] temp = new byte[5];
                                System.arraycopy(apdu, 0, temp, 0, apdu.length);
                                apdu = temp;
                                // The resend uses the widened command.
                                length = apdu.length;
                            }

                            // Update Le field
                            apdu[apdu.length - 1] = responseApdu[responseApdu.length - 1];

                            // Nothing is kept from a 6C xx of exactly two bytes.
                            returnCode = 2;
                        } else if (sw1 == 0x61) {
                            // Take a copy of APDU field
                            byte[] temp = new byte[5];

                            // Update CLA field
                            temp[0] = (byte) (apdu[0] & 0x7F);

                            // Update INS field
                            temp[1] = (byte) 0xC0;

                            // Update P1, P2 field
                            temp[2] = 0x00;
                            temp[3] = 0x00;

                            // Update Le
                            temp[4] = responseApdu[responseApdu.length - 1];

                            // GET RESPONSE is sent next, with CLA bit 0x80 cleared.
                            apdu = temp;

                            offset = 0;
                            length = apdu.length;

                            // Drops the 61 xx pair.
                            returnCode = 2;
                        }
                    }

                    // Buffer response
                    if (responseApdu.length - returnCode > 0) {
                        // Joins the data in arrival order.
                        if (response == null) {
                            response = new byte[responseApdu.length - returnCode];
                            System.arraycopy(responseApdu, 0, response, 0, response.length);
                        } else {
                            byte[] temp = new byte[response.length + responseApdu.length - returnCode];
                            System.arraycopy(response, 0, temp, 0, response.length);
                            System.arraycopy(responseApdu, 0, temp, response.length, responseApdu.length - returnCode);
                            response = temp;
                        }
                    }
                }
            } while (returnCode != 0);

            // The joined data with the last two bytes of the final pass.
            return response;
        } catch (Exception e) {
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public int scr01RawI2CSendData(byte[] pdata, int dataLength) throws SCRTerminalException {
        int errCode = 0;
        // The whole array is wrapped; dataLength tells the library how much to send.
        errCode = JNASCRWrapper.SCR01.scr01_rawi2c_send_data(ByteBuffer.wrap(pdata), dataLength);
        if (errCode != 0)
            throw new SCRTerminalException("Error: Failed to write the raw data on I2C ");
        return errCode;
    }

    public int scr01RawI2CReadData(ByteBuffer readBuffer, int requestLength) throws SCRTerminalException {
        int errCode = 0;
        // The caller's buffer receives the bytes read; a nonzero code throws.
        errCode = JNASCRWrapper.SCR01.scr01_rawi2c_read_data2(readBuffer, requestLength);
        if (errCode != 0)
            throw new SCRTerminalException("Failed to read the raw data ");
        return errCode;
    }

    public byte[] scr01RawI2CExchangeFrame(byte[] requestApdu, int requestOffset, int writeFrameLength, int readFrameLength, int delay)
            throws SCRTerminalException {
        // Sends requestApdu as one raw I2C write frame and returns the readFrameLength bytes read
        // back. There is no APDU length check, no 6C/61 follow-up and no logging.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (requestApdu == null) {
            return null;
        }

        try {
            // writeFrameLength bounds the frame: a requestApdu longer than it makes put throw,
            // which the catch below wraps.
            ByteBuffer writeApdu = ByteBuffer.allocate(writeFrameLength);
            writeApdu.put(requestApdu);
            // JNA passes a heap buffer from its position on
            writeApdu.rewind();
            // The read buffer is exactly readFrameLength bytes.
            ByteBuffer readApdu = ByteBuffer.allocate(readFrameLength);
            int rc = exchangeRawI2C(writeApdu, writeFrameLength, readApdu, readFrameLength, delay);
            if (rc != 0) {
                throw new SCRTerminalException("Terminal error. Exchange failed;");
            }
            // The whole read buffer is returned, so the array always has readFrameLength bytes.
            return readApdu.array();
        } catch (Exception e) {
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    /**
     * GPIO value while none has been given; the GPIO is the reset line mode pushed with the IO
     * configuration (1 high, 2 low).
     */
    public static final byte GPIO_NOT_SET = (byte) 0xA5;

    /**
     * Starts at GPIO_NOT_SET until setGpio is called.
     */
    private byte gpio = GPIO_NOT_SET;

    /**
     * SPI polling mode given with the terminal. No function of the library binding takes it, so it
     * is only kept.
     */
    private byte protocolMode = -1;

    public void setGpio(byte gpio) {
        this.gpio = gpio;
    }

    public byte getGpio() {
        return gpio;
    }

    public int getSEGPIO() {
        // The byte is widened with sign extension, so GPIO_NOT_SET (0xA5) comes back as -91.
        return gpio;
    }

    public void setProtocolMode(byte protocolMode) {
        // Stored only; see the field comment.
        this.protocolMode = protocolMode;
    }

    /*
     * Function Name : notSupported Description : The error for calls the SCR01 library binding (JNASCRWrapper) has no
     * function for. Return Value : SCRTerminalException
     */
    private static SCRTerminalException notSupported(String name) {
        // Builds the exception without throwing it; callers throw the result.
        return new SCRTerminalException("ERROR: " + name + " is not supported by the SCR01 library binding ("
                + SCRTerminalConstants.SCR01_E_FEATURENOTSUPPORTED.getErrorDescription() + ").");
    }

    /*
     * Function Name : checkReturnCode Parameter : String, String, int, String Description : Logs one native call with its
     * parameters and throws when it did not return 0. Return Value : integer
     */
    private int checkReturnCode(String nativeName, String parameters, int returnCode, String error)
            throws SCRTerminalException {
        // Logs first, so a failing call is recorded before the exception; the message ends with "
        // Error code : " and the code.
        if (logReturnCode(nativeName, parameters, returnCode) != 0) {
            throw new SCRTerminalException(error + " Error code : " + returnCode);
        }
        // Returns 0 whenever it returns.
        return returnCode;
    }

    /*
     * Function Name : logReturnCode Description : Logs one native call with its parameters. Return Value : the call's
     * return code
     */
    private int logReturnCode(String nativeName, String parameters, int returnCode) {
        // Same record layout as the hand-built log lines, with the parameter text followed by a
        // newline.
        if (START_LOG) {
            logBuffer.setLength(0);
            logBuffer.append(parameters);
            logBuffer.append(NEW_LINE);
            scrlog.log(nativeName, logBuffer.toString(), returnCode);
        }
        // Returns returnCode unchanged, so a native call can be wrapped inline.
        return returnCode;
    }

    /**
     * Like spiActivate(spi5BitRate); the gate becomes the protocol type, as the interface mode does
     * in swpActivate.
     */
    public byte[] spiActivate(byte gateId, double spi5BitRate) throws SCRTerminalException {
        // The gate byte is stored first, so a nonzero gate turns off the 6C/61 follow-up even if
        // spiActivate then fails.
        protocolType = gateId;
        return spiActivate(spi5BitRate);
    }

    /**
     * With rawFrame the command is a frame (Type F CLT or native command), not an APDU: it goes out
     * in one SWP exchange, with no APDU format check and no 6C/61 follow-up.
     */
    public byte[] sendApduSWP(byte[] apdu, int offset, int length, Byte targetGate, boolean rawFrame)
            throws SCRTerminalException {
        if (!rawFrame) {
            // Without rawFrame, the APDU loop of sendApduSWP runs.
            return sendApduSWP(apdu, offset, length, targetGate);
        }
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }

        /* Block null object. */
        if (apdu == null)
            return null;

        // A frame needs at least one byte, where the APDU form needs four.
        if (length < 1 || (offset + length) > apdu.length) {
            throw new SCRTerminalException("Invalid frame or invalid offset or length given!");
        }

        try {
            // A fresh buffer with the frame at index 0.
            ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
            for (int counter = 0; counter < length; counter++) {
                buffer.put(counter, apdu[counter + offset]);
            }
            IntBuffer Length = IntBuffer.allocate(1);
            Length.put(0, length);

            // A frame starting with 0xFF still goes to the IO control handler, since swpExchange
            // checks the first byte.
            if (swpExchange(buffer, Length, targetGate) != 0) {
                throw new SCRTerminalException("Terminal error. Exchange failed;");
            }
            // Exactly the reported answer length is copied.
            byte[] response = new byte[Length.get(0)];
            System.arraycopy(buffer.array(), 0, response, 0, response.length);
            return response;
        } catch (Exception e) {
            // Same rewrapping as the APDU loop.
            throw new SCRTerminalException("No response after sending APDU;  " + "[" + e.getMessage() + "]");
        }
    }

    public byte[] scr01_swp_native_exchange(byte[] apdu, int offset, int length, byte targetGate)
            throws SCRTerminalException {
        // Always the raw form; the byte gate is boxed to the Byte the binding takes.
        return sendApduSWP(apdu, offset, length, targetGate, true);
    }

    /**
     * Sends the FeliCa polling payload, prefixed by its length byte (which counts itself), as a
     * frame on the Type F card emulation gate and returns the answer frame.
     */
    public byte[] felicaPolling(byte[] pollPayload) throws SCRTerminalException {
        if (pollPayload == null)
            return null;
        byte[] frame = new byte[pollPayload.length + 1];
        // Example: a 5-byte payload gives a 6-byte frame starting with 06; the byte wraps for
        // frames longer than 255 bytes.
        frame[0] = (byte) frame.length;
        System.arraycopy(pollPayload, 0, frame, 1, pollPayload.length);
        // Raw frame exchange on the Type F card emulation gate.
        return sendApduSWP(frame, 0, frame.length, (byte) JNASCRWrapper.SCR01_SWP_GATE_CARD_EMULATION_TYPE_F, true);
    }

    /**
     * Sends an HCI event with its data to the gate and returns the data of the first event that
     * arrives in answer (empty when none does). The native call picks the pipe of the gate itself.
     */
    public byte[] sendHCIEvent(Byte gate, byte event, byte pipe, byte[] data) throws SCRTerminalException {
        // A null data array is sent as an empty one, with capacity 0.
        ByteBuffer eventData = ByteBuffer.wrap(data == null ? new byte[0] : data);
        // pipe appears only in the log line; the native call receives gate, event and data.
        checkReturnCode("scr01_swp_send_event_with_parameter", "gate" + TAB + KEY_VALUE_SEPARATOR + gate + NEW_LINE
                + (TAB + TAB + TAB) + "event" + TAB + KEY_VALUE_SEPARATOR + event + NEW_LINE
                + (TAB + TAB + TAB) + "pipe" + TAB + KEY_VALUE_SEPARATOR + pipe,
                JNASCRWrapper.SCR01.scr01_swp_send_event_with_parameter(gate, event, eventData, eventData.capacity()),
                "ERROR: Couldn't send the HCI event.");
        // A null timeout keeps the 1000 ms wait, and getHCIEvents_2 needs an open card for
        // setSWPWaitingTime.
        EventData[] answer = getHCIEvents_2(null);
        // The first event answered is the one returned; the other events read are dropped.
        return answer.length > 0 ? answer[0].getEventData() : new byte[0];
    }

    /**
     * Reads every queued HCI event, oldest first. timeout holds the wait time in milliseconds as a
     * big-endian number; null, empty or zero keeps the 1000 ms default, which is restored after the
     * read.
     */
    public EventData[] getHCIEvents_2(byte[] timeout) throws SCRTerminalException {
        // Example: {0x07, 0xD0} gives 2000 ms; a negative value, such as from a single byte of
        // 0x80 or more, also falls back to the default.
        int waitTime = (timeout == null || timeout.length == 0) ? 0 : new BigInteger(timeout).intValue();
        setSWPWaitingTime(waitTime > 0 ? waitTime : SWP_DEFAULT_WAITING_TIME);

        IntByReference eventCount = new IntByReference();
        // A failed count read throws with the wait time left raised.
        checkReturnCode("scr01_swp_get_event_count_2", "", JNASCRWrapper.SCR01.scr01_swp_get_event_count_2(eventCount),
                "Failed to read the HCI event count from SCR DLL.");

        // One EventData per counted event; a count of 0 gives an empty array.
        EventData[] events = new EventData[eventCount.getValue()];
        for (int index = 0; index < events.length; index++) {
            events[index] = new EventData();
            // Each call fills the structure's native memory through its pointer; read() then
            // copies that memory into the Java fields.
            checkReturnCode("scr01_swp_get_event_data_2", "event_index" + TAB + KEY_VALUE_SEPARATOR + index,
                    JNASCRWrapper.SCR01.scr01_swp_get_event_data_2(events[index].getPointer()),
                    "Failed to read the HCI event data from SCR DLL.");
            events[index].read();
        }
        // Put back only when all reads succeeded; a thrown failure leaves the longer wait in
        // place.
        setSWPWaitingTime(SWP_DEFAULT_WAITING_TIME);
        return events;
    }

    /**
     * Clears the whole event queue; the native call takes no wait time or filter.
     */
    public void clearHCIEvent(byte[] timeout) throws SCRTerminalException {
        // timeout is ignored.
        checkReturnCode("scr01_swp_clear_events", "", JNASCRWrapper.SCR01.scr01_swp_clear_events(),
                "ERROR: Couldn't clear the HCI events.");
    }

    public int swpSetRfErrorIndicator(byte errorIndication) throws SCRTerminalException {
        // The indicator goes to the library as given; a nonzero code throws.
        return checkReturnCode("scr01_swp_set_rf_error_indicator", "indicator" + TAB + KEY_VALUE_SEPARATOR + errorIndication,
                JNASCRWrapper.SCR01.scr01_swp_set_rf_error_indicator(errorIndication),
                "ERROR: Couldn't set the RF error indicator.");
    }

    public int iso7816ModifyProtocol(int protocolControl) throws SCRTerminalException {
        // protocolControl goes to the library as given; a nonzero code throws.
        return checkReturnCode("scr01_iso7816_modify_protocol", "protocol" + TAB + KEY_VALUE_SEPARATOR + protocolControl,
                JNASCRWrapper.SCR01.scr01_iso7816_modify_protocol(protocolControl),
                "ERROR: Couldn't modify the ISO7816 protocol parameters.");
    }

    /**
     * Clock mode 0 ISO7816, 1 high, 2 low, set through the IO configuration of the contact
     * interface (no secondary interface, ISO7816 reset).
     */
    public int iso7816SetClockMode(int clockMode) throws SCRTerminalException {
        // clockMode is cast to one byte; SECIF_NONE and RST_MODE_ISO7816 fix the other two
        // settings.
        return checkReturnCode("scr01_set_io_configuration", "clk_mode" + TAB + KEY_VALUE_SEPARATOR + clockMode,
                JNASCRWrapper.SCR01.scr01_set_io_configuration(JNASCRWrapper.SECIF_NONE, JNASCRWrapper.RST_MODE_ISO7816,
                        (byte) clockMode), "ERROR: Couldn't set the ISO7816 clock mode.");
    }

    public int scr01Iso7816ModifyTimeout(long timeout) throws SCRTerminalException {
        // (int) keeps the low 32 bits of timeout, so values beyond the int range wrap.
        return checkReturnCode("scr01_iso7816_modify_timeout", "timeout" + TAB + KEY_VALUE_SEPARATOR + timeout,
                JNASCRWrapper.SCR01.scr01_iso7816_modify_timeout((int) timeout),
                "ERROR: Couldn't modify the ISO7816 timeout.");
    }

    /**
     * The I2C slave address is the raw I2C control byte.
     */
    public int scr01SetI2cAddress(byte address) throws SCRTerminalException {
        // Delegates to the control byte setter, which throws on a nonzero code.
        return scr01RawI2CSetControlByte(address);
    }

    public int getExecutionTimeT1I2C() throws SCRTerminalException {
        IntBuffer time = IntBuffer.allocate(1);
        // The time is read into a one-int buffer and returned after a zero code.
        checkReturnCode("scr01_t1i2c_get_execution_time_us", "", JNASCRWrapper.SCR01.scr01_t1i2c_get_execution_time_us(time),
                "ERROR: Couldn't get execution time for T=1 over I2C.");
        return time.get(0);
    }

    public void scr01T1I2CSetParameter(int fieldId, int value) throws SCRTerminalException {
        // The log record comes from parameters(), e.g. "field_id\t: 3" and then "value\t: 1" on an
        // indented line.
        checkReturnCode("scr01_t1i2c_set_parameter", parameters("field_id", fieldId, "value", value),
                JNASCRWrapper.SCR01.scr01_t1i2c_set_parameter(fieldId, value), "ERROR: Couldn't set the T=1 over I2C parameter.");
    }

    public void scr01Iso7816SetParameter(int fieldId, int value) throws SCRTerminalException {
        // Same pattern for the ISO7816 parameter set.
        checkReturnCode("scr01_iso7816_set_parameter", parameters("field_id", fieldId, "value", value),
                JNASCRWrapper.SCR01.scr01_iso7816_set_parameter(fieldId, value), "ERROR: Couldn't set the ISO7816 parameter.");
    }

    public void scr01RAWI2CSetParameter(int fieldId, int value) throws SCRTerminalException {
        // Same pattern for the raw I2C parameter set.
        checkReturnCode("scr01_rawi2c_set_parameter", parameters("field_id", fieldId, "value", value),
                JNASCRWrapper.SCR01.scr01_rawi2c_set_parameter(fieldId, value), "ERROR: Couldn't set the raw I2C parameter.");
    }

    /**
     * Sets the voltage, the T=1 over I2C bit rate and the IO configuration, in that order; a warm activation sends a
     * soft reset. The ATR is the one the card gives over T=1 over I2C.
     */
    public byte[] scr01T1I2CPreActivation(double bitRate, double voltage, byte ioMode, byte resetMode, byte clockMode,
            boolean warmReset) throws SCRTerminalException {
        // Each step throws through checkReturnCode before the next runs; unlike the older
        // activations, a failure here does not store TERMINAL_ERROR.
        checkReturnCode("scr01_set_vcc", parameters("voltage", voltage), JNASCRWrapper.SCR01.scr01_set_vcc(voltage),
                "ERROR: Error in setting voltage during pre-activation of T=1 over I2C.");
        // Throws on a nonzero code, stopping before the IO configuration.
        scr01T1I2CSetBitrate(bitRate);
        checkReturnCode("scr01_set_io_configuration", parameters("second_if_mode", ioMode, "rst_mode", resetMode, "clk_mode", clockMode),
                JNASCRWrapper.SCR01.scr01_set_io_configuration(ioMode, resetMode, clockMode),
                "ERROR: Error in setting IO configuration for T=1 over I2C.");
        // The soft reset runs only for a warm activation, after the IO is configured.
        if (warmReset)
            scr01T1I2CSoftReset();
        // Reading the ATR is what opens the card.
        return t1I2CAtr();
    }

    /**
     * Prepares SPI and T=1 over I2C for sendAPDU_SPI_I2C as dualCommActivate does for SPI and SWP: voltage and contact
     * ATR as in spiPreActivation, both IO paths on interfaceIndex, the bit rate on both interfaces. The ATR is the one
     * the card gives over T=1 over I2C.
     */
    public byte[] dualCommSPII2CActivate(byte interfaceIndex, double voltage, double bitRate, byte resetMode,
            byte clockMode, boolean warmReset) throws SCRTerminalException {
        // Sets VCC, configures the single SPI IO and reads the contact ATR, cold or warm; that ATR
        // is discarded.
        spiPreActivation(voltage, warmReset);
        // Then both IO paths go on interfaceIndex with the given reset and clock modes.
        checkReturnCode("scr01_set_dualio_configuration", parameters("protocol", interfaceIndex, "rst_mode", resetMode,
                "clk_mode", clockMode), JNASCRWrapper.SCR01.scr01_set_dualio_configuration(interfaceIndex, resetMode, clockMode),
                "ERROR: Failure to set IO ports.");
        checkReturnCode("scr01_spi5_set_bitrate", parameters("bitRate", bitRate), JNASCRWrapper.SCR01.scr01_spi5_set_bitrate(bitRate),
                "ERROR: Failure to set bit rate.");
        // The same bitRate value goes to both SPI5 and T=1 over I2C.
        scr01T1I2CSetBitrate(bitRate);
        // The returned ATR is the T=1 over I2C one.
        return t1I2CAtr();
    }

    /*
     * Function Name : t1I2CAtr Description : Reads the ATR over T=1 over I2C and opens the card. Return Value : byte[]
     */
    private byte[] t1I2CAtr() throws SCRTerminalException {
        // 256 bytes for the ATR; the length comes back in a one-int buffer.
        ByteBuffer atr = ByteBuffer.allocate(256);
        IntBuffer atrLength = IntBuffer.allocate(1);
        checkReturnCode("scr01_t1i2c_getatr", "", JNASCRWrapper.SCR01.scr01_t1i2c_getatr(atr, atrLength),
                "ERROR: Could not get ATR response from card.");
        // Opens the card only after a zero code; a failure throws with the state unchanged.
        terminalState = TERMINAL_CARD_OPENED;
        isTerminalInitialized = true;
        // copyOf cuts the buffer to the reported length, e.g. 256 bytes down to 13.
        return Arrays.copyOf(atr.array(), atrLength.get(0));
    }

    public byte[] sendApduT1I2C(byte[] apdu, int offset, int length) throws SCRTerminalException {
        // Full APDU loop (not raw): CLA 0xFF goes to the IO handler, 6C/61 are followed with
        // protocol type 0, and no extra log parameters are added.
        return exchangeLoop(apdu, offset, length, false, "scr01_t1i2c_apdu_exchange", "",
                JNASCRWrapper.SCR01::scr01_t1i2c_apdu_exchange);
    }

    /**
     * As sendAPDU_SPI_SWP, with T=1 over I2C in place of SWP and a timeout for each side: the SPI response first, the
     * I2C response second, each as received.
     */
    public ArrayList<byte[]> sendAPDU_SPI_I2C(byte[] apduSpi, int offsetSpi, int lengthSpi, int timeoutSpi,
            byte[] apduI2c, int offsetI2c, int lengthI2c, int timeoutI2c) throws SCRTerminalException {
        // Needs an open card before anything else.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }
        // Both commands are needed; if either is null, the method returns null without an
        // exchange.
        if (apduSpi == null || apduI2c == null) {
            return null;
        }
        // commandBuffer checks each slice and throws for a length under 4 before anything is sent.
        ByteBuffer spi = commandBuffer(apduSpi, offsetSpi, lengthSpi), i2c = commandBuffer(apduI2c, offsetI2c, lengthI2c);
        // The wrapped arrays carry the command lengths in and the answer lengths out.
        IntBuffer spiLength = IntBuffer.wrap(new int[] { lengthSpi }), i2cLength = IntBuffer.wrap(new int[] { lengthI2c });
        IntBuffer spiStatus = IntBuffer.allocate(1), i2cStatus = IntBuffer.allocate(1);
        // The log shows the commands as sent, taken from the arrays rather than from the buffers
        // the call overwrites.
        checkReturnCode("scr01_spi5_t1i2c_apdu_exchange", parameters("apduDataSPI", hex(apduSpi, offsetSpi, lengthSpi),
                "timeoutSPI", timeoutSpi, "apduDataI2C", hex(apduI2c, offsetI2c, lengthI2c), "timeoutI2C", timeoutI2c),
                JNASCRWrapper.SCR01.scr01_spi5_t1i2c_apdu_exchange(spi, spiLength, spiStatus, timeoutSpi, i2c, i2cLength,
                        i2cStatus, timeoutI2c), "Terminal error. Dual communication exchange failed;");
        // A nonzero SPI status throws even when the I2C side succeeded.
        if (spiStatus.get(0) != 0) {
            throw new SCRTerminalException("Error occurred in interface 1: " + spiStatus.get(0));
        }
        // The I2C status is checked only after the SPI side passed.
        if (i2cStatus.get(0) != 0) {
            throw new SCRTerminalException("Error occurred in interface 2: " + i2cStatus.get(0));
        }
        ArrayList<byte[]> response = new ArrayList<byte[]>();
        // Each answer is cut to its reported length; SPI first, I2C second.
        response.add(Arrays.copyOf(spi.array(), spiLength.get(0)));
        response.add(Arrays.copyOf(i2c.array(), i2cLength.get(0)));
        return response;
    }

    /**
     * rawResponse selects the raw exchange, whose answer comes back as received (no 6C/61 follow-up, the timeout code
     * counts as an answer); otherwise this is scr01_iso7816_exchange_warmreset. ioTimeout bounds the wait for each byte.
     */
    public byte[] scr01_raw_exchange_warmreset(boolean rawResponse, byte[] apdu, int offset, int length, int ioTimeout,
            int timeout) throws SCRTerminalException {
        if (!rawResponse) {
            // Without rawResponse, the APDU loop with the warm-reset time runs, and ioTimeout is
            // not used.
            return scr01_iso7816_exchange_warmreset(apdu, offset, length, timeout);
        }
        // The lambda fixes ioTimeout and timeout for every pass; in raw mode there is only one
        // pass.
        return exchangeLoop(apdu, offset, length, true, "scr01_raw_exchange_warmreset",
                parameters("io_timeout", ioTimeout, "warmreset_time_us", timeout),
                (buffer, bufferLength) -> JNASCRWrapper.SCR01.scr01_raw_exchange_warmreset(buffer, bufferLength, ioTimeout, timeout));
    }

    /**
     * As scr01_raw_exchange_warmreset, ending in a power off; without rawResponse this is
     * scr01_iso7816_exchange_poweroff.
     */
    public byte[] scr01_raw_exchange_poweroff(byte[] apdu, int offset, int length, boolean rawResponse, int ioTimeout,
            int timeout) throws SCRTerminalException {
        if (!rawResponse) {
            // Without rawResponse, the APDU loop with the power-off time runs, and ioTimeout is
            // not used.
            return scr01_iso7816_exchange_poweroff(apdu, offset, length, timeout);
        }
        // Raw: one pass, with the timeout code accepted as an answer.
        return exchangeLoop(apdu, offset, length, true, "scr01_raw_exchange_poweroff",
                parameters("io_timeout", ioTimeout, "power_off_time_us", timeout),
                (buffer, bufferLength) -> JNASCRWrapper.SCR01.scr01_raw_exchange_poweroff(buffer, bufferLength, ioTimeout, timeout));
    }

    /**
     * The SPI counterpart of scr01_swp_apdu_exchange_poweroff. blockNumber is the SPI5 block number 0 or 1, or -1
     * (SCR01_SPI5_BLOCKNUMBER_AUTO), as the shell's mode option gives it.
     */
    public byte[] spiApduExchangePoweroff(byte[] apdu, int offset, int length, Byte blockNumber, int timeout)
            throws SCRTerminalException {
        // Not raw: CLA 0xFF is served locally and protocol type 0 gets the 6C/61 follow-up, each
        // follow-up sent with the same block number and power-off time.
        return exchangeLoop(apdu, offset, length, false, "scr01_spi5_apdu_exchange_poweroff",
                parameters("blocknumber", blockNumber, "power_off_time_us", timeout), (buffer, bufferLength) -> JNASCRWrapper.SCR01
                        .scr01_spi5_apdu_exchange_poweroff(buffer, bufferLength, blockNumber, timeout));
    }

    /**
     * Writes the registry of the Type A, B or F card emulation gate, in the layout getRFGateType reads.
     */
    public int setRFGateTypeRegistry(String gateType, byte[] parameters) throws SCRTerminalException {
        // The whole array is written, with its length passed as the registry size.
        ByteBuffer registry = ByteBuffer.wrap(parameters);
        int returnCode;
        if (gateType.equalsIgnoreCase("A")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_set_type_a_card_rf_registry(registry, parameters.length);
        } else if (gateType.equalsIgnoreCase("B")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_set_type_b_card_rf_registry(registry, parameters.length);
        } else if (gateType.equalsIgnoreCase("F")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_set_type_f_card_rf_registry(registry, parameters.length);
        } else {
            // Throws before any native call for an unknown letter.
            throw new SCRTerminalException("Invalid input RF gate type is given.");
        }
        // The logged native name is built from the gate letter, e.g. "b" gives
        // scr01_swp_set_type_b_card_rf_registry.
        return checkReturnCode("scr01_swp_set_type_" + gateType.toLowerCase() + "_card_rf_registry",
                parameters("registry", hex(parameters, 0, parameters.length)), returnCode, "ERROR: Couldn't write the RF gate registry.");
    }

    public int clearRFGateTypeRegistry(String gateType) throws SCRTerminalException {
        // Same letter dispatch as setRFGateTypeRegistry, with no data.
        int returnCode;
        if (gateType.equalsIgnoreCase("A")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_clear_type_a_card_rf_registry();
        } else if (gateType.equalsIgnoreCase("B")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_clear_type_b_card_rf_registry();
        } else if (gateType.equalsIgnoreCase("F")) {
            returnCode = JNASCRWrapper.SCR01.scr01_swp_clear_type_f_card_rf_registry();
        } else {
            throw new SCRTerminalException("Invalid input RF gate type is given.");
        }
        // The logged name follows the gate letter; a nonzero code throws.
        return checkReturnCode("scr01_swp_clear_type_" + gateType.toLowerCase() + "_card_rf_registry", "", returnCode,
                "ERROR: Couldn't clear the RF gate registry.");
    }

    public byte[] getHCISessionId() throws SCRTerminalException {
        // Always 8 bytes back, as the whole buffer is returned.
        ByteBuffer sessionId = ByteBuffer.allocate(8);
        checkReturnCode("scr01_swp_get_hci_session_id", "", JNASCRWrapper.SCR01.scr01_swp_get_hci_session_id(sessionId),
                "ERROR: Couldn't read the HCI session identity.");
        return sessionId.array();
    }

    /**
     * Sends the first length bytes of frame over I2C and returns the answer frame.
     */
    public byte[] scr01FtbI2cExchange(byte[] frame, int length, double fragmentTimeout) throws SCRTerminalException {
        // commandBuffer demands at least 4 bytes, so shorter frames throw before anything is sent.
        ByteBuffer buffer = commandBuffer(frame, 0, length);
        IntBuffer frameLength = IntBuffer.wrap(new int[] { length });
        checkReturnCode("scr01_ftb_i2c_exchange", parameters("frame", hex(frame, 0, length), "fragment_timeout", fragmentTimeout),
                JNASCRWrapper.SCR01.scr01_ftb_i2c_exchange(buffer, frameLength, fragmentTimeout), "ERROR: FTB exchange failed.");
        // The answer is cut to the length reported in frameLength.
        return Arrays.copyOf(buffer.array(), frameLength.get(0));
    }

    public int scr01FtbSetSeqStartTime(int time) throws SCRTerminalException {
        // The time goes to the library as given; a nonzero code throws.
        return checkReturnCode("scr01_ftb_set_seq_start_time", parameters("time", time),
                JNASCRWrapper.SCR01.scr01_ftb_set_seq_start_time(time), "ERROR: Couldn't set the FTB sequence start time.");
    }

    public int scr01FtbInit(int responseTimeout, byte eeId) throws SCRTerminalException {
        // Both values go to the library as given; a nonzero code throws.
        return checkReturnCode("scr01_ftb_init", parameters("response_timeout", responseTimeout, "ee_id", eeId),
                JNASCRWrapper.SCR01.scr01_ftb_init(responseTimeout, eeId), "ERROR: Couldn't initialize FTB.");
    }

    public int scr01FtbSend(byte[] frame, int length) throws SCRTerminalException {
        // length is passed beside the whole wrapped array; hex() logs only the first length bytes.
        return checkReturnCode("scr01_ftb_send", parameters("frame", hex(frame, 0, length)),
                JNASCRWrapper.SCR01.scr01_ftb_send(ByteBuffer.wrap(frame), length), "ERROR: Couldn't send the FTB frame.");
    }

    public void scr01T1I2CSetBitrate(double bitRate) throws SCRTerminalException {
        // Also used by both T=1 over I2C activations.
        checkReturnCode("scr01_t1i2c_set_bitrate", parameters("bitRate", bitRate), JNASCRWrapper.SCR01.scr01_t1i2c_set_bitrate(bitRate),
                "ERROR: Couldn't set the bit rate for T=1 over I2C.");
    }

    public void scr01T1I2CSetSlaveAddress(byte address) throws SCRTerminalException {
        // The address goes to the library as given; a nonzero code throws.
        checkReturnCode("scr01_t1i2c_set_slave_address", parameters("address", address),
                JNASCRWrapper.SCR01.scr01_t1i2c_set_slave_address(address), "ERROR: Couldn't set the T=1 over I2C slave address.");
    }

    public void scr01T1I2CSoftReset() throws SCRTerminalException {
        // Called by scr01T1I2CPreActivation for a warm activation.
        checkReturnCode("scr01_t1i2c_soft_reset", "", JNASCRWrapper.SCR01.scr01_t1i2c_soft_reset(),
                "ERROR: T=1 over I2C soft reset failed.");
    }

    public void scr01T1I2CEndOfSession() throws SCRTerminalException {
        // A nonzero code throws.
        checkReturnCode("scr01_t1i2c_end_of_session", "", JNASCRWrapper.SCR01.scr01_t1i2c_end_of_session(),
                "ERROR: T=1 over I2C end of session failed.");
    }

    /**
     * The interface id goes to the library as one byte.
     */
    public void scr01T1I2CSetLogicalInterface(char interfaceId) throws SCRTerminalException {
        // (byte) keeps the low 8 bits of the char, e.g. 'A' becomes 0x41.
        checkReturnCode("scr01_t1i2c_set_logical_interface", parameters("interface_id", (int) interfaceId),
                JNASCRWrapper.SCR01.scr01_t1i2c_set_logical_interface((byte) interfaceId),
                "ERROR: Couldn't set the T=1 over I2C logical interface.");
    }

    public void scr01T1I2CSetIfs(int frameSize) throws SCRTerminalException {
        // frameSize goes to the library as given; a nonzero code throws.
        checkReturnCode("scr01_t1i2c_set_ifs", parameters("ifs", frameSize), JNASCRWrapper.SCR01.scr01_t1i2c_set_ifs(frameSize),
                "ERROR: Couldn't set the T=1 over I2C IFS.");
    }

    public int switchLogicalInterface(byte interfaceId) throws SCRTerminalException {
        // Returns 0 or throws.
        return checkReturnCode("scr01_spi5_switch_logical_interface", parameters("interface_id", interfaceId),
                JNASCRWrapper.SCR01.scr01_spi5_switch_logical_interface(interfaceId), "ERROR: Couldn't switch the SPI logical interface.");
    }

    /**
     * Sends the S-frame of the given type (see JNASCRWrapper.scr01_spi5_sframe_exchange) and returns the data of its
     * answer.
     */
    public byte[] scr01_spi5_sframe_exchange(byte interfaceId) throws SCRTerminalException {
        // 256 bytes for the answer; copyOf cuts it to the reported length.
        ByteBuffer response = ByteBuffer.allocate(256);
        IntBuffer responseLength = IntBuffer.allocate(1);
        checkReturnCode("scr01_spi5_sframe_exchange", parameters("sframe", interfaceId),
                JNASCRWrapper.SCR01.scr01_spi5_sframe_exchange(interfaceId, response, responseLength), "ERROR: S-frame exchange failed.");
        return Arrays.copyOf(response.array(), responseLength.get(0));
    }

    /**
     * The eSE reset is the S-frame after the five that SCRJCTerminal's viso calls send (type 5).
     */
    public byte[] eSEReset() throws SCRTerminalException {
        // Returns the answer data of that S-frame.
        return scr01_spi5_sframe_exchange((byte) 0x05);
    }

    public void scr01Spi5SetStartGuardTime(double guardTime) throws SCRTerminalException {
        // The guard time goes to the library as given; a nonzero code throws.
        checkReturnCode("scr01_spi5_set_start_guard_time", parameters("guard_time", guardTime),
                JNASCRWrapper.SCR01.scr01_spi5_set_start_guard_time(guardTime), "ERROR: Couldn't set the SPI5 start guard time.");
    }

    public void scr01Spi5SetEndGuardTime(double guardTime) throws SCRTerminalException {
        // Same for the end guard time.
        checkReturnCode("scr01_spi5_set_end_guard_time", parameters("guard_time", guardTime),
                JNASCRWrapper.SCR01.scr01_spi5_set_end_guard_time(guardTime), "ERROR: Couldn't set the SPI5 end guard time.");
    }

    // These give the library's status to their callers, which take no exception.
    public int scr01_spi5_reset_protocol() {
        return logReturnCode("scr01_spi5_reset_protocol", "", JNASCRWrapper.SCR01.scr01_spi5_reset_protocol());
    }

    public int scr01_t1i2c_reset_protocol() {
        return logReturnCode("scr01_t1i2c_reset_protocol", "", JNASCRWrapper.SCR01.scr01_t1i2c_reset_protocol());
    }

    public int scr01_spi_iframe_set_ifsc_ifsd(int size) {
        // size is the only logged parameter.
        return logReturnCode("scr01_spi_iframe_set_ifsc_ifsd", parameters("size", size),
                JNASCRWrapper.SCR01.scr01_spi_iframe_set_ifsc_ifsd(size));
    }

    /** One native exchange in place: the buffer holds the command going in and the answer coming out. */
    private interface NativeExchange {
        /**
         * Returns the native code; buffer and length hold the answer and its length afterwards.
         */
        int exchange(ByteBuffer buffer, IntBuffer length);
    }

    /*
     * Function Name : exchangeLoop Description : The loop of sendApdu around one native exchange. Not raw: CLA 0xFF goes
     * to the IO control handler and, with protocolType 0, 6C xx sends the command again with Le xx and 61 xx sends
     * GET RESPONSE, the answers joined. Raw: the answer comes back as received, also with the timeout code. Return
     * Value : byte[]
     */
    private byte[] exchangeLoop(byte[] apdu, int offset, int length, boolean raw, String nativeName, String parameters,
            NativeExchange call) throws SCRTerminalException {
        // Checked first, so a card that is not opened throws even for a null command.
        if (terminalState != TERMINAL_CARD_OPENED) {
            throw new SCRTerminalException("Send APDU failed! The card is not opened.");
        }
        if (apdu == null) {
            return null;
        }
        // Collects the data of each pass; the final answer is appended whole.
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        // Also validates the slice, throwing for a length under 4, a negative offset or a slice
        // outside the array.
        ByteBuffer buffer = commandBuffer(apdu, offset, length);
        while (true) {
            // A fresh length buffer each pass, since the call replaces the command length with the
            // answer length.
            IntBuffer bufferLength = IntBuffer.wrap(new int[] { length });
            // The command is logged before the answer overwrites it, with any extra parameters on
            // their own indented line.
            String sent = parameters("apdudata", hex(buffer.array(), 0, length))
                    + (parameters.isEmpty() ? "" : NEW_LINE + TAB + TAB + TAB + parameters);
            // When not raw, a CLA 0xFF command goes to handleIOControlCommands instead of the
            // native call; both results are logged under nativeName.
            int returnCode = logReturnCode(nativeName, sent,
                    !raw && buffer.get(0) == (byte) 0xFF ? handleIOControlCommands(buffer, bufferLength) : call.exchange(buffer, bufferLength));
            // Raw mode accepts RETURN_CODE_TIMEOUT_COMMAND as an answer; any other nonzero code
            // throws with the code and drops the data gathered so far.
            if (returnCode != 0 && !(raw && returnCode == RETURN_CODE_TIMEOUT_COMMAND)) {
                throw new SCRTerminalException("Terminal error. Exchange failed; Error code : " + returnCode);
            }
            int answer = bufferLength.get(0);
            // An empty answer throws in both modes.
            if (answer <= 0) {
                throw new SCRTerminalException("No response after sending APDU;");
            }
            // SW1 is read as 0 for a one-byte answer, which then counts as a final answer.
            byte sw1 = answer > 1 ? buffer.get(answer - 2) : 0, sw2 = buffer.get(answer - 1);
            // Final answer unless, in non-raw mode with protocol type 0, the answer is exactly 6C
            // xx or ends in 61 xx; 6A 82, for example, returns at once.
            if (raw || protocolType != 0 || (sw1 != 0x6C || answer != 2) && sw1 != 0x61) {
                response.write(buffer.array(), 0, answer);
                return response.toByteArray();
            }
            byte[] command;
            if (sw1 == 0x6C) {
                // Copies the original command, padded with zero bytes to 5 when it was a 4-byte
                // case 1 command, so index 4 can take the new Le; 00 B0 00 00 00 answered 6C 10
                // becomes 00 B0 00 00 10.
                command = Arrays.copyOfRange(apdu, offset, offset + Math.max(length, 5));
                command[4] = sw2;
            } else {
                // Keeps this answer's data without the 61 xx pair before asking for the rest.
                response.write(buffer.array(), 0, answer - 2);
                // GET RESPONSE with CLA bit 0x80 cleared and Le = SW2: CLA 0x84 with 61 20 gives
                // 04 C0 00 00 20.
                command = new byte[] { (byte) (apdu[offset] & 0x7F), (byte) 0xC0, 0x00, 0x00, sw2 };
            }
            // The follow-up becomes the command of the next pass, so a further 6C or 61 on it is
            // handled the same way.
            apdu = command;
            offset = 0;
            length = command.length;
            // A 5-byte follow-up passes commandBuffer's 4-byte minimum.
            buffer = commandBuffer(command, 0, length);
        }
    }

    /*
     * Function Name : commandBuffer Description : A command in a buffer of APDU_BUFFER_SIZE bytes, at position 0 as JNA
     * passes it; the command needs at least its 4 header bytes. Return Value : ByteBuffer
     */
    private static ByteBuffer commandBuffer(byte[] command, int offset, int length) throws SCRTerminalException {
        // offset below 0 is rejected here as well.
        if (length < ISO7816_4_CASE1 || offset < 0 || (offset + length) > command.length) {
            throw new SCRTerminalException("Invalid APDU format (ISO7816-4 CASE1 .. CASE4) or invalid offset or length given!");
        }
        ByteBuffer buffer = ByteBuffer.allocate(APDU_BUFFER_SIZE);
        // put moves the position past the command; rewind brings it back to 0 without changing the
        // content.
        buffer.put(command, offset, length).rewind();
        return buffer;
    }

    private static String hex(byte[] data, int offset, int length) {
        // The slice is copied first, so bytesToHex sees just those bytes.
        return SCR01Wrapper.bytesToHex(ByteBuffer.wrap(Arrays.copyOfRange(data, offset, offset + length)), " ");
    }

    /*
     * Function Name : parameters Parameter : name, value, ... Description : The parameter lines of a log record, in the
     * layout of the others. Return Value : String
     */
    private static String parameters(Object... namesAndValues) {
        StringBuilder lines = new StringBuilder();
        // Walks name/value pairs; parameters("a", 1, "b", 2) gives "a\t: 1", a newline, three
        // tabs, then "b\t: 2".
        for (int index = 0; index < namesAndValues.length; index += 2) {
            // Values are appended with their toString, so a Byte or byte prints in decimal, e.g.
            // 0x0A as 10.
            lines.append(index == 0 ? "" : NEW_LINE + TAB + TAB + TAB).append(namesAndValues[index]).append(TAB)
                    .append(KEY_VALUE_SEPARATOR).append(namesAndValues[index + 1]);
        }
        return lines.toString();
    }
}
