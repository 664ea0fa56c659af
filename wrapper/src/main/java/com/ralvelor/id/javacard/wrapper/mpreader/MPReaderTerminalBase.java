/*
 * Wraps a native contactless-reader library to send FeliCa frames through a coupler and check
 * their CRCs. The constructor loads the library wrapper into a static field, so all instances
 * share it. felicaExchange stores the coupler, card type and log level in instance fields. It then
 * prefixes a length byte, appends a two-byte CRC computed by the library through getAPDUCrc,
 * exchanges the frame, and verifies the CRC of the reply. getAPDUCrc reads the coupler and card
 * type from those fields, so it relies on felicaExchange having set them first.
 */
package com.ralvelor.id.javacard.wrapper.mpreader;

import com.ralvelor.id.javacard.wrapper.mp300.MP300Terminal;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class MPReaderTerminalBase {

    protected static MPReaderDllWrapper mpReaderDll = null;
    /**
     * Capacity in bytes of the buffer the library writes each reply into.
     */
    private static final int RESP_SIZE = 65535;

    /**
     * Log levels are ordered, and a message prints only when the configured level is at least the
     * message's level.
     */
    private int LOG_ERROR = 0;
    private int LOG_APDU = 1;
    private int LOG_DETAILS = 2;

    private byte couplerNumber;
    private byte cardType = cardTypes.TYPE_A.toByte();
    private int logLevel = LOG_ERROR;

    /**
     * Constructor
     *
     * @throws MPReaderTerminalException in case the dll can not be loaded
     */
    public MPReaderTerminalBase() throws MPReaderTerminalException {
        try {
            mpReaderDll = MPReaderDllWrapper.getInstance();
        } catch (Exception e) {
            if (e.getMessage() == null) {
                throw new MPReaderTerminalException(e.getMessage());
            } else {
                String message = e.getMessage();
                // Keeps only the message text from the marker onward, so "load failed: Micro pross
                // DLL missing" becomes "Micro pross DLL missing".
                if (message.contains("Micro pross DLL")) {
                    int idx = message.indexOf("Micro pross DLL");
                    throw new MPReaderTerminalException((message.substring(idx)));
                } else {
                    throw new MPReaderTerminalException(e.getMessage());
                }
            }
        }

        // Even after getInstance returns normally, a null library handle on the wrapper is treated
        // as a load failure.
        if (MPReaderDllWrapper.MPReaderLib == null) {
            throw new MPReaderTerminalException("Failed to load the dll");
        }
    }

    /**
     * Executes a FeliCa Exchange of an APDU. An FeliCa Exchange is specified as and APDU protected by CRC
     *
     * @param apdu corresponds to the PDU
     * @return corresponds to the RPDU
     * @throws MPReaderTerminalException
     */
    protected byte[] felicaExchange(byte[] apdu, byte couplerNumber, byte cardType, int logLevel)
            throws MPReaderTerminalException {

        // These fields persist after the call and are read by getAPDUCrc and the logging methods.
        this.couplerNumber = couplerNumber;
        this.cardType = cardType;
        this.logLevel = logLevel;

        int apduLength = apdu.length;
        byte[] pdu = new byte[apduLength + 1];
        // The length byte counts itself plus the payload, so a 5-byte apdu gives a 6-byte pdu that
        // starts with 0x06.
        pdu[0] = (byte) (apduLength + 1);
        System.arraycopy(apdu, 0, pdu, 1, apduLength);

        ByteBuffer response = ByteBuffer.allocate(RESP_SIZE);
        IntBuffer pnBbitRx = IntBuffer.allocate(1);
        byte[] crc = getAPDUCrc(pdu);
        // getAPDUCrc signals a failed library call with an empty array rather than an exception.
        if (crc.length != 2) {
            throw new MPReaderTerminalException("Failed to calculate request CRC.");
        }
        int pdu_length = pdu.length + crc.length;
        ByteBuffer pbTx = ByteBuffer.allocate(pdu_length);
        pbTx.put(pdu);
        pbTx.put(crc);
        // Moves the position back to the start of the frame after the two puts advanced it.
        pbTx.position(0);

        // The exchange call takes the frame length in bits, so a 5-byte apdu (6 + 2 CRC = 8 bytes)
        // is sent as 64 bits.
        int int_pdu_length = pdu_length * 8;
        if (checkAndDisplayError((short) mpReaderDll.MPC_ExchangeCmd(this.couplerNumber,
                pbTx, int_pdu_length, response, pnBbitRx), "MPC_ExchangeCmd")) {
            int nbbitRx = pnBbitRx.get();
            // Integer division drops any trailing partial byte of the received bit count.
            int nbRx = nbbitRx / 8;
            logMessage(String.format("pnbbitRX: %d", nbRx));
            // The last two received bytes are the CRC. A reply shorter than 2 bytes makes this
            // negative, and it is then rejected.
            int rpdu_length = nbRx - 2; //Subtract CRC length
            if (rpdu_length < 0) {
                throw new MPReaderTerminalException("response too short to contain a CRC.");
            }
            byte[] data = new byte[rpdu_length];
            byte[] rpdu = response.array();
            System.arraycopy(rpdu, 0, data, 0, rpdu_length);
            logMessage("<- " + HexDump(data), LOG_APDU);

            //Verify CRC
            byte[] crc_received = new byte[2];
            // The CRC sits directly after the data, so for 10 received bytes the data is bytes 0
            // to 7 and the CRC is bytes 8 and 9.
            System.arraycopy(rpdu, rpdu_length, crc_received, 0, 2);
            // The CRC is recomputed over the received data only, without the two CRC bytes, and
            // compared byte by byte.
            crc = getAPDUCrc(data);

            if (crc.length != 2) {
                throw new MPReaderTerminalException("Failed to calculated response CRC.");
            }
            if ((crc_received[0] != crc[0]) || (crc_received[1] != crc[1])) {
                throw new MPReaderTerminalException("response CRC verification failed.");
            }
            return data;
        } else {
            // A failed exchange has already been logged by checkAndDisplayError, and the caller
            // gets an empty array instead of an exception.
            logMessage("no response");
            return new byte[0];
        }
    }

    /**
     * Calculates the APDU CRC for FeliCa
     *
     * @param apdu byte array for which the CRC should be computed
     * @return the two CRC bytes (LSB, MSB), or an empty array if the computation failed
     * @throws MPReaderTerminalException
     */
    private byte[] getAPDUCrc(byte[] apdu) throws MPReaderTerminalException {
        int pnbDatatoProcess = apdu.length;
        byte[] crc = new byte[2];
        ByteBuffer pbData = ByteBuffer.allocate(pnbDatatoProcess);
        pbData.put(apdu);
        ByteBuffer pbCrcLSB = ByteBuffer.allocate(1);
        ByteBuffer pbCrcMSB = ByteBuffer.allocate(1);
        pbData.position(0);

        if (checkAndDisplayError(
                (short) mpReaderDll.MPC_ComputeCrc(couplerNumber, cardType, pbData, pnbDatatoProcess, pbCrcLSB,
                        pbCrcMSB), "MPC_ComputeCrc")) {
            // The library returns the CRC as two separate one-byte buffers, which are stored low
            // byte first.
            crc[0] = pbCrcLSB.get(0);
            crc[1] = pbCrcMSB.get(0);
            return crc;
        } else {
            logMessage("no response");
            return new byte[0];
        }
    }

    private boolean checkAndDisplayError(int errorCode, String funcName)
            throws MPReaderTerminalException {
        return checkAndDisplayError(errorCode, funcName, false);
    }

    /**
     * A nonzero code is reported in decimal and hex with its description. It throws only when
     * isTerminalError is set and otherwise logs and returns false. The two-argument overload
     * always passes false.
     */
    private boolean checkAndDisplayError(int errorCode, String funcName, boolean isTerminalError)
            throws MPReaderTerminalException {
        if (errorCode != 0) {
            String message = String.format("%s Error Code %d / 0x%X '%s'",
                    funcName, errorCode, errorCode,
                    MP300Terminal.ErrorCode.getDescription(errorCode));

            if (isTerminalError) {
                throw new MPReaderTerminalException(message);
            } else {
                logErrorMessage(message);
            }

            return false;
        }
        return true;
    }

    private void logErrorMessage(String message) {
        logMessage(message, LOG_ERROR);
    }

    /**
     * Indents by two spaces per message level, so LOG_DETAILS messages get four spaces. Output
     * goes to stderr only when the configured level is LOG_ERROR; at any other level it goes to
     * stdout.
     */
    private void logMessage(String message, int msgLogLevel) {
        if (logLevel >= msgLogLevel) {
            if (logLevel == LOG_ERROR) {
                System.err.println(String.format("%s%s", "        ".substring(0, msgLogLevel * 2),
                        message));
            } else {
                System.out.println(String.format("%s%s", "        ".substring(0, msgLogLevel * 2),
                        message));
            }
        }
    }

    private void logMessage(String message) {
        logMessage(message, LOG_DETAILS);
    }

    /**
     * Renders the bytes as one continuous hex string through the JAXB hex adapter.
     */
    private String HexDump(byte[] data) {
        HexBinaryAdapter dumper = new HexBinaryAdapter();
        return dumper.marshal(data);
    }

    /**
     * Each constant carries the byte code (1 to 5) that is handed to the library as the card type.
     */
    public enum cardTypes {
        TYPE_A(cardTypes.TYPE_A_BYTE), TYPE_B(cardTypes.TYPE_B_BYTE), TYPE_MIFARE(cardTypes.TYPE_M_BYTE), TYPE_VICINITY(
                cardTypes.TYPE_V_BYTE), TYPE_FELICA(cardTypes.TYPE_F_BYTE);

        private static final byte TYPE_A_BYTE = 0x01;
        private static final byte TYPE_B_BYTE = 0x02;
        private static final byte TYPE_M_BYTE = 0x03;
        private static final byte TYPE_V_BYTE = 0x04;
        private static final byte TYPE_F_BYTE = 0x05;

        /**
         * The initializer is always replaced by the constructor argument.
         */
        public byte _value = TYPE_A_BYTE;

        cardTypes(byte value) {
            _value = value;
        }

        public byte toByte() {
            return _value;
        }
    }

    /**
     * Sets the card type that getAPDUCrc passes to the library. Each felicaExchange call
     * overwrites it with its own argument.
     */
    public void setSelectedCardType(byte cardType) {
        this.cardType = cardType;
    }

    public byte getSelectedCardType() {
        return cardType;
    }

}
