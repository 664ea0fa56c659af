package com.ralvelor.id.javacard.wrapper.mp500;

import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderDllWrapper;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderTerminal;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderTerminalException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class MP500Terminal implements MPReaderTerminal {

    private SimpleDateFormat simple_date_format = new SimpleDateFormat("H:mm:ss:SSS");

    public Pointer pointer = null;

    private static boolean openCommunicationCalled = false;

    private byte couplerNumber = 0;

    private int resid = 0xF6;

    private byte cardType = cardTypes.TYPE_A.toByte();
    private int dataRateRX = dataRateRx.RX_106KB.toInt();
    private int dataRateTX = dataRateTx.TX_106KB.toInt();

    private boolean card_activated = false;
    private int card_state = NOT_CONNECTED;
    private int atqa = 0;
    private int uid = 0;
    private int sak = 0;

    private boolean logging = false;

    static final byte ISO7816_OFFSET_CLA = 0;
    static final byte ISO7816_OFFSET_INS = 1;
    static final byte ISO7816_OFFSET_P1 = 2;
    static final byte ISO7816_OFFSET_P2 = 3;
    static final byte ISO7816_OFFSET_Lc = 4;

    static final byte[] SW_OK = {(byte) 0x90, 0};

    public static final int NOT_CONNECTED = 1;
    public static final int SLOT_EMPTY = 2;
    public static final int CARD_PRESENT = 4;
    public static final int ERROR = 8;


    /**
     * Connection settings
     **/
    private String port = "USB";

    public static final String PORT_DEFAULT = "USB";

    public static final int RESID_DEFAULT = 0xF6;
    public static final int CPLN_DEFAULT = 0;
    public static final int CARD_TYPE_DEFAULT = 0;

    private byte[] atr = null;

    private short logLevel = 0;
    private final int LOG_ERROR = 0;
    private final int LOG_APDU = 1;
    private final int LOG_DETAILS = 2;

    private static final int PRT_GET = 0;
    private final int PRT_ENABLE = 1;
    private static final int PRT_ENABLE2 = 5;
    private static final int PRT_DISABLE = 2;
    private static final int PRT_CLEAR = 4;
    private static final int PRT_LAST_APDU = 6;
    private static final int TOU_MICRO = 3;
    private final int TOU_NANO = 4;
    private static final int TOU_CARRIER = 6;

    private static boolean timer_flag = false;
    private static long apduExecutionTime = -1;
    private int offset;

    public static void main(String[] args) {

        String port = "";

        try {
            if (args.length > 0)
                port = args[0];

            MP500Terminal reader = new MP500Terminal();
            reader.init(port);

            reader.open();

            if (reader.getAtr() != null) {
                try {
                    if (args.length > 1) {
                        byte[] cmd;
                        if (new File(args[1]).exists()) {
                            FileInputStream fstream = new FileInputStream(args[1]);
                            BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                            try {

                            String strLine;
                            while ((strLine = br.readLine()) != null) {
                                strLine = strLine.replaceAll(" ", "");
                                if (!strLine.startsWith("#"))
                                    if (!strLine.startsWith("//"))
                                        if (!strLine.equals("")) {
                                            cmd = hexStringToByteArray(strLine);
                                            reader.sendApdu(cmd);
                                        }
                            }
                            } finally {
                                br.close();
                            }
                        } else {
                            cmd = hexStringToByteArray(args[1]);
                            reader.sendApdu(cmd);
                        }
                    }

                } catch (Exception e) {
                    System.err.println(e.toString());
                }
            }

            reader.close();
        } catch (MPReaderTerminalException e) {
            e.printStackTrace();
        }
    }

    /******************************************************************
     * LOCAL FUNCTIONS
     * *****************************************************************/

    /**
     * Load dll namespace
     ****************************************************************/

    private static MPReaderDllWrapper mp500Dll = null;

    public MP500Terminal() throws MPReaderTerminalException {
        mp500Dll = MPReaderDllWrapper.getInstance();
        if (MPReaderDllWrapper.MPReaderLib == null) {
            throw new MPReaderTerminalException("Failed to load the dll");
        }

        charset = Charset.forName("UTF-8");
        encoder = charset.newEncoder();
        decoder = charset.newDecoder();
    }


    @Override
    public void init(String port) {
        logMessage(String.format("init=%s", port));

        try {
            if (port != null) {
                String[] connParams = new String(port).split(":");
                String connType = extractPort(connParams, 0);
                String connAddr = extractConnSerialNumber(connParams, 1);

                if (!connAddr.equals("")) {
                    this.port = (connType + ":" + connAddr).trim();
                } else {
                    this.port = (connType).trim();
                }
                this.resid = extractResourceID(connParams, 2);
                this.couplerNumber = (byte) extractCouplerID(connParams, 3);
                this.cardType = extractCardType(connParams, 4);
                this.dataRateRX = extractDataRateRx(connParams, 5);
                this.dataRateTX = extractDataRateTx(connParams, 6);

            }
        } catch (Exception e) {
            System.err.println(e.toString());
            throw new IllegalArgumentException(e.toString(), e);
        }

    }

    private boolean checkAndDisplayError(int errorcode, String message, boolean throwException) throws Exception {
        if (errorcode != 0) {
            message = String.format("%s Error Code %d / 0x%X '%s'", message, errorcode, errorcode, ErrorCode.getDescription(errorcode));
            if (throwException)
                throw new Exception(message);
            else
                logErrorMessage(message);
            return false;
        }
        return true;
    }

    private boolean checkAndDisplayError(int errorcode, String message) throws Exception {
        return checkAndDisplayError(errorcode, message, false);
    }

    private byte[] tclReset() {
        try {

            short ret;

            // Set FieldStrength to 0%

            ret = (short) mp500Dll.MPC_SelectFieldStrength(new Object[]{this.couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 0});
            logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));
            if (!checkAndDisplayError(ret, "MPC_SelectFieldStrength"))
                return null;

            ret = (short) mp500Dll.MPC_SelectFieldStrength(new Object[]{this.couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 100});
            logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));
            if (!checkAndDisplayError(ret, "MPC_SelectFieldStrength"))
                return null;

            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }

            ret = (short) mp500Dll.MPC_SelectType(new Object[]{this.couplerNumber, this.cardType});

            logMessage(String.format("MPC_SelectType ret: 0x%04X", ret));
            if (!checkAndDisplayError(ret, "MPC_SelectType"))
                return null;

            if (this.cardType == cardTypes.TYPE_A.toByte()) {
                IntBuffer pAtqA = IntBuffer.allocate(1);
                if (!checkAndDisplayError((short) mp500Dll.MPC_RequestA(new Object[]{new Integer(this.couplerNumber), pAtqA}), "MPC_RequestA"))
                    return null;
                this.atqa = pAtqA.get();


                IntBuffer pSak = IntBuffer.allocate(3);
                IntBuffer pCLn = IntBuffer.allocate(1);

                IntBuffer pBitCount = IntBuffer.allocate(1);

                if (!checkAndDisplayError((short) mp500Dll.MPC_AnticollA(new Object[]{new Integer(this.couplerNumber), pSak, pCLn, pBitCount}), "MPC_AnticollA"))
                    return null;
                // MPC_AnticollA fills the UID, its length and the SAK, in that order.
                this.sak = pBitCount.get();
                this.uid = pSak.get();

                System.out.println(String.format("  ATQ = 0x%X\r\n  SAK = 0x%X\r\n  UID = 0x%X", atqa, sak, uid));

                ByteBuffer pAts = ByteBuffer.allocate(255);
                IntBuffer pAtsLength = IntBuffer.allocate(1);

                if (!checkAndDisplayError((short) mp500Dll.MPC_SendRATS(new Object[]{new Integer(this.couplerNumber), pAts, pAtsLength}), "MPC_SendRATS"))
                    return null;
                int pAtrLen = pAtsLength.get();
                atr = new byte[pAtrLen];
                pAts.get(atr, 0, pAtrLen);
                dumpHex("ATS: ", atr);

                if (!checkAndDisplayError((short) mp500Dll.MPC_SendPPS(new Object[]{new Integer(this.couplerNumber), new Integer(1), new Integer(0), new Integer(0)}), "MPC_SendPPS"))
                    return null;

            } else if (this.cardType == cardTypes.TYPE_B.toByte()) {
                int AFI = 0x1;
                ByteBuffer ats = ByteBuffer.allocate(255);
                IntBuffer szATS = IntBuffer.allocate(1);
                if (!checkAndDisplayError((short) mp500Dll.MPC_RequestB(new Object[]{new Integer(this.couplerNumber), (byte) AFI, ats, szATS}), "MPC_RequestB"))
                    return null;

                int pAtrLen = szATS.get();
                atr = new byte[pAtrLen];
                ats.get(atr, 0, pAtrLen);
                dumpHex("ATS: ", atr);
            } else {
                logErrorMessage(String.format("card activation for type %d not yet implemented", this.cardType));
                return null;
            }

            // Select data speed for the first time
            if (!checkAndDisplayError((short) mp500Dll.MPC_SelectDataRate(new Object[]{new Integer(this.couplerNumber), new Integer(dataRateTX), new Integer(dataRateRX)}), "MPC_SelectDataRate"))
                return null;


            // Update state
            card_activated = true;
            card_state = CARD_PRESENT;


            return atr;
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        return null;
    }

    /**
     * Initialize the terminal class
     ****************************************************************/
    @Override
    public void open() {
        int pPortFree = 0;
        logMessage("open");

        if (!openCommunicationCalled) {
            short r = (short) mp500Dll.OpenCommunication(new Object[]{new String(this.port)});
            logMessage(String.format("OpenCommunication ret: 0x%04X", r));

            if (r == 0) {
                openCommunicationCalled = true;
            } else {
                throw new RuntimeException("Failed to open the reader terminal ");
            }
        }

        ByteBuffer pStr = ByteBuffer.allocate(256);
        short r = (short) mp500Dll.MPS_GetVersion(new Object[]{pStr});
        logMessage(String.format("MPS_GetVersion ret: 0x%04X", r) + " verBuffer=" + bb_to_str(pStr).replaceAll("\u0000", ""));

        r = (short) mp500Dll.MPOS_OpenResource(new Object[]{this.resid, this.couplerNumber, BlockingMode.BLOCKING.toInt()});
        logMessage(String.format("MPOS_OpenResource ret: 0x%04X", r));
        if (r != 0) {
            r = (short) mp500Dll.MPOS_CloseResource(new Object[]{this.resid, this.couplerNumber});
            logMessage(String.format("MPOS_CloseResource ret: 0x%04X", r));

            r = (short) mp500Dll.MPOS_OpenResource(new Object[]{this.resid, this.couplerNumber, BlockingMode.OVERRIDE.toInt()});
            logMessage(String.format("MPOS_OpenResource ret: 0x%04X", r));
            if (r == 0) {
                // Modify timeout value if success
                r = (short) mp500Dll.SetDLLParameter(new Object[]{1, 20000});
                logMessage(String.format("SetDLLParameter ret: 0x%04X", r));
                // Modify watchdog for APDU exchanges
                r = (short) mp500Dll.SetDLLParameter(new Object[]{8, 5000});
            } else {
                throw new RuntimeException("Failed to open the reader resource ");
            }
        }
    }


    /**
     *  Start APDU communication with the terminal by giving a reset
     *  Service to the inserted card
     *  NOTE: After issuing the close function.
     *  The open and init functions must be call again to run
     *  any new commands.
     ***************************************************************/

    @Override
    public byte[] getAtr() {
        return tclReset();
    }

    @Override
    public void close() {
        tclClose();
        atr = null;
    }

    private void tclClose() {

        if (this.card_activated) {
            short r = (short) mp500Dll.MPC_SelectFieldStrength(new Object[]{this.couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 0});
            logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", r));

            this.card_activated = false;
            this.card_state = NOT_CONNECTED;
        }
        if (logging) {
            try {
                stopLogging();
            } catch (Exception ex) {
                logErrorMessage(ex.toString());
            }
        }
        short r = (short) mp500Dll.MPOS_CloseResource(new Object[]{this.resid, this.couplerNumber});
        logMessage(String.format("MPOS_CloseResource ret: 0x%04X", r));
        if (r == 0) {
            short val = (short) mp500Dll.CloseCommunication(new Object[]{});
            logMessage(String.format("CloseCommunication ret: 0x%04X", val));
            openCommunicationCalled = false;
        }
    }

    String getTimeStamp() {
        Date dt = Calendar.getInstance().getTime();
        return simple_date_format.format(dt);
    }

    /**
     *  Send a command APDU to the inserted card and return it's response
     *  APDU Data
     ****************************************************************/

    @Override
    public byte[] sendApdu(byte[] capdu) throws Exception {
        byte[] expdu = null;
        byte[] result = null;

        if (capdu.length > 4 && capdu[4] != 0 && (capdu[4] & 0xff) + 5 <= capdu.length) {    // drop any trailing Le byte
            int dataLengthIndex = 4;    // Lc offset
            int dataLen = capdu[dataLengthIndex] & 0xff;
            byte[] _expdu = new byte[dataLengthIndex + 1 + dataLen];
            System.arraycopy(capdu, 0, _expdu, 0, (dataLengthIndex + 1 + dataLen));
            expdu = _expdu;
        } else
            expdu = capdu;

        if (expdu.length >= 4 && (expdu[0] & 0xff) == 0xFF) {
            result = handlePseudoApdu(expdu);
        } else {
            result = iso7816SendApdu(expdu);
        }
        if (timer_flag) {
            apduExecutionTime += mpcPiccResponseTime2(PRT_GET, TOU_MICRO);
        }
        return result;
    }


    private byte[] iso7816SendApdu(byte[] expdu) {
        byte CLA = expdu[ISO7816_OFFSET_CLA];
        byte INS = expdu[ISO7816_OFFSET_INS];
        byte P1 = expdu[ISO7816_OFFSET_P1];
        byte P2 = expdu[ISO7816_OFFSET_P2];

        ByteBuffer data_in = null;
        int Le = 255;
        int nLc = 0;
        int datalen = 0;

        byte[] data_out = null;

        data_out = new byte[0];

        try {
            ByteBuffer pBuffer = ByteBuffer.allocate(0x100);

            switch (expdu.length) {
                case 4:
                    nLc = 0x80000000;
                    Le = nLc;

                    data_in = ByteBuffer.allocate(0);
                    break;

                case 5:
                    Le = expdu[expdu.length - 1] & 0xFF;
                    nLc = 0x80000000;
                    data_in = ByteBuffer.allocate(0);
                    break;

                default:

                    if (((expdu[4] & 0xFF) + 5 == expdu.length) || (expdu[4] == 0 && ((expdu[5] & 0xFF) << 8) + (expdu[6] & 0xFF) == (expdu.length - 7))) {
                        Le = (expdu.length - 1) | 0x80000000;
                    }

                    nLc = (expdu[4] & 0xFF);

                    // Extended Lc|Le
                    if (nLc == 0) {
                        int dataLen = ((expdu[5] & 0xFF) << 8) + (expdu[6] & 0xFF);
                        data_in = ByteBuffer.allocate(dataLen);
                        nLc = dataLen | 0x40000000;
                    } else {
                        data_in = ByteBuffer.allocate(nLc);
                    }
                    break;
            }
            // Concatenate command bytes
            int capudhead = (CLA & 0xFF);
            capudhead = (capudhead << 8) + (INS & 0xFF);
            capudhead = (capudhead << 8) + (P1 & 0xFF);
            capudhead = (capudhead << 8) + (P2 & 0xFF);


            if (expdu.length - 4 > 1) {
                if ((expdu[4] & 0xff) == 0) { // Extended Lc|Le
                    data_in.put(expdu, 7, Math.min(expdu.length - 7, data_in.capacity()));
                } else {
                    // Check Data length
                    if ((expdu.length - 5) <= nLc) {
                        data_in.put(expdu, 5, expdu.length - 5);
                    } else {
                        data_in.put(expdu, 5, nLc);
                    }
                }
                data_in.rewind();
            }

            IntBuffer pLeFieldLen = IntBuffer.allocate(1);
            ShortBuffer pSw1Sw2 = ShortBuffer.allocate(1);

            logMessage("->" + HexDump(expdu), LOG_APDU);

            if (!checkAndDisplayError((short) mp500Dll.MPC_SendAPDU(new Object[]{(byte) this.couplerNumber, capudhead, nLc, data_in, Le, pBuffer, pLeFieldLen, pSw1Sw2}), "MPC_SendAPDU")) {
                logMessage("no response");
                data_out = new byte[0];
            } else {
                int MoreDataLen = pLeFieldLen.get();
                short sw1sw2 = pSw1Sw2.get();
                logMessage(String.format("SW1SW2: 0x%04X pLeFieldLen: %d", sw1sw2, MoreDataLen));

                data_out = new byte[MoreDataLen + 2];

                System.arraycopy(pBuffer.array(), 0, data_out, 0, MoreDataLen);

                data_out[data_out.length - 2] = (byte) ((sw1sw2 >> 8) & 0xFF);
                data_out[data_out.length - 1] = (byte) (sw1sw2 & 0xFF);

                logMessage("<- " + HexDump(data_out), LOG_APDU);
            }

        } catch (Exception e) {
            System.err.println(e.toString());
        }
        return data_out;
    }

    /**
     * Return the status of the terminal and the inserted card
     ****************************************************************/

    public int getCardState() {
        return this.card_state;
    }


    private byte[] handlePseudoApdu(byte[] expdu) throws Exception {
        int cmd = expdu[ISO7816_OFFSET_INS] & 0xff;

        switch (cmd) {
            case 0x01:
                logLevel = (short) (expdu[ISO7816_OFFSET_P1] & 0xFF);
                return new byte[]{(byte) 0x90, 0};
            case 0x02:
                return logStartStop(expdu);
            case 0x03:
                return sendMPCommand(getPayloadAsString(expdu));
            default:
                displayUsage();
        }
        return new byte[]{(byte) 0x6D, (byte) 0x00};
    }

    private String getPayloadAsString(byte[] expdu) {
        String strDownloadFilename = null;
        if (expdu.length > ISO7816_OFFSET_Lc && expdu[ISO7816_OFFSET_Lc] != 0) {
            byte[] bytPayload = new byte[expdu[ISO7816_OFFSET_Lc] & 0x000000ff];
            System.arraycopy(expdu, ISO7816_OFFSET_Lc + 1, bytPayload, 0, bytPayload.length);

            strDownloadFilename = new String(bytPayload);
        }
        return strDownloadFilename;
    }

    private short startLogging(String strDownloadFilename) throws Exception {
        if (logging)
            stopLogging();

        if (strDownloadFilename == null)
            strDownloadFilename = "mp300.mplog";

        short ret = (short) mp500Dll.StartDownloadTo(new Object[]{new Integer(this.couplerNumber), new String(strDownloadFilename)});
        if (!checkAndDisplayError(ret, "StartDownloadTo"))
            return ret;

        ret = (short) mp500Dll.MPS_OpenLog(new Object[]{new Integer(this.couplerNumber), new Integer(0), new Integer(0)});
        if (!checkAndDisplayError(ret, "MPS_OpenLog")) {
            mp500Dll.MPS_EndDownload(new Object[]{new Integer(this.couplerNumber)});
            return ret;
        }
        logging = true;
        return ret;
    }

    private short stopLogging() throws Exception {
        short ret = (short) mp500Dll.MPS_CloseLog(new Object[]{new Integer(this.couplerNumber)});
        if (!checkAndDisplayError(ret, "MPS_CloseLog"))
            return ret;

        ret = (short) mp500Dll.MPS_EndDownload(new Object[]{new Integer(this.couplerNumber)});
        if (!checkAndDisplayError(ret, "MPS_EndDownload"))
            return ret;

        logging = false;
        return ret;
    }

    private byte[] getErrorSW(short error) {
        if (error == 0) {
            return SW_OK;
        } else {
            return new byte[]{(byte) (error >> 8), (byte) (error & 0xFF), 0x6F, 0};
        }
    }

    /**
     * Start (P1 = 0) or stop (any other P1) MPS logging.
     * When starting, the optional payload gives the log file name.
     * Returns 9000 on success, otherwise the error code followed by 6F00.
     ****************************************************************/

    private byte[] logStartStop(byte[] manualcmd) throws Exception {

        if (manualcmd[ISO7816_OFFSET_P1] == 0) {
            return getErrorSW(startLogging(getPayloadAsString(manualcmd)));
        } else {
            return getErrorSW(stopLogging());
        }
    }

    /**
     * Send a text command to the MP reader.
     * Returns the reader's answer followed by 9000, or the error code
     * followed by 6F00.
     ****************************************************************/

    private byte[] sendMPCommand(String manualcmd) {

        byte[] retValue = null;

        String frame = new String(manualcmd + "\r");

        System.out.println(String.format(" -> %s", manualcmd));
        byte[] arData = new byte[256];
        short ret = (short) mp500Dll.SendFrame(new Object[]{Pointer.createConstant(0L), new Integer(0), (short) 0xFFFF, (String) frame, arData});

        if (ret == 0 && arData != null) {
            // Dump the results
            String s = Native.toString(arData);
            System.out.println(String.format(" <- %s", s));
            retValue = new byte[s.length() + 2];
            System.arraycopy(s.getBytes(), 0, retValue, 0, s.getBytes().length);
            retValue[retValue.length - 2] = (byte) 0x90;
            retValue[retValue.length - 1] = (byte) 0x00;

        } else {
            return getErrorSW(ret);
        }

        return retValue;
    }

    private void displayUsage() {
        System.out.println("-----------------------------------");
        System.out.println("Help: this pseudo APDUs can be used");
        System.out.println("0xFF 0x01 0x00 0x00 verbose off");
        System.out.println("          0xXX 0xYY logLevel XX");

        System.out.println("-----------------------------------");
    }


    public static Charset charset = Charset.forName("UTF-8");
    public static CharsetEncoder encoder = charset.newEncoder();
    public static CharsetDecoder decoder = charset.newDecoder();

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

    private String HexDump(byte[] data) {
        return new HexBinaryAdapter().marshal(data);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private String HexDump(ByteBuffer data, int len) {
        byte[] bytData = new byte[len];
        data.get(bytData, 0, len);

        return HexDump(bytData);
    }

    private void dumpHex(String message, byte[] data) {
        logMessage(String.format("%s%s", message, new HexBinaryAdapter().marshal(data)));
    }

    private void dumpHex(String message, ByteBuffer data, int len) {
        byte[] bytData = new byte[len];
        data.get(bytData, 0, len);
        dumpHex(message, bytData);
    }

    private void logMessage(String message) {
        logMessage(message, LOG_DETAILS);
    }

    private void logErrorMessage(String message) {
        logMessage(message, LOG_ERROR);
    }

    private void logMessage(String message, int severity) {
        if (logLevel >= severity) {
            if (severity == 0)
                System.err.println(String.format("%s%s", "        ".substring(0, severity * 2), message));
            else
                System.out.println(String.format("%s%s", "        ".substring(0, severity * 2), message));
        }
    }

    @Override
    public int getState() {
        return getCardState();
    }

    @Override
    public int getATQ() {
        return this.atqa;
    }

    @Override
    public int getSAK() {
        return this.sak;
    }

    @Override
    public int getUID() {
        return this.uid;
    }

    @Override
    public String getReaderName() {
        return "MP500";
    }

    @Override
    public long getTickCount() throws MPReaderTerminalException {
        throw new MPReaderTerminalException("Not supported for MP500 reader !!");
    }

    private long mpcPiccResponseTime2(int prt, int tou) throws MPReaderTerminalException {
        IntBuffer pTimeIntArray = IntBuffer.allocate(10);
        long time_sum = 0;
        int piccResponse = 0;
        if (prt == PRT_DISABLE) {
            piccResponse = mp500Dll.MPC_PiccResponseTime2(new Object[] { couplerNumber, prt, tou, pTimeIntArray });
        } else if (prt == PRT_ENABLE2) {
            IntBuffer pTimeIntArraySiz = IntBuffer.allocate(10);
            piccResponse = mp500Dll.MPC_PiccResponseTime2(new Object[] { couplerNumber, prt, tou, pTimeIntArray,
                    pTimeIntArraySiz });
        } else {
            IntBuffer pTimeIntArraySiz = IntBuffer.allocate(10);
            piccResponse = mp500Dll.MPC_PiccResponseTime2(new Object[] { couplerNumber, prt, tou, pTimeIntArray,
                    pTimeIntArraySiz });
            if (piccResponse != 0) {
                throw new MPReaderTerminalException("Failed due to " + ErrorCode.getDescription(piccResponse));
            }
            int sample_count = pTimeIntArraySiz.get(0);
            for (int i = 0; i < sample_count; i++) {
                time_sum += (long) pTimeIntArray.get(i);
            }
            piccResponse = mp500Dll.MPC_PiccResponseTime2(new Object[] { couplerNumber, 4, 3, pTimeIntArray,
                    pTimeIntArraySiz });
        }
        if (piccResponse != 0) {
            throw new MPReaderTerminalException("Failed due to " + ErrorCode.getDescription(piccResponse));
        }
        return time_sum;
    }

    @Override
    public long getPiccResponseTime2(boolean overall) throws MPReaderTerminalException {
        if (mp500Dll == null) {
            throw new MPReaderTerminalException("Failed to read the execution time. ");
        }
        long time_sum = 0;
        if (overall == false) {
            // Start the timer and reset the accumulated time
            timer_flag = true;
            apduExecutionTime = 0;
            time_sum = mpcPiccResponseTime2(PRT_ENABLE2, TOU_MICRO);
            return time_sum;
        }
        timer_flag = false;
        if (apduExecutionTime < 0) {
            throw new RuntimeException(
                    " Please start the timer by executing /start-mp500-timer before executing /stop-mp500-timer command . ");
        } else {
            time_sum = mpcPiccResponseTime2(PRT_DISABLE, TOU_MICRO);
        }
        time_sum = apduExecutionTime;
        return time_sum;
    }


    private String extractPort(String[] connectionParams, int portPosParam) {
        if (connectionParams.length > portPosParam && !connectionParams[portPosParam].isEmpty()) {
            return connectionParams[portPosParam];
        } else {
            return this.port;
        }
    }

    private String extractConnSerialNumber(String[] connectionParams, int serialNumPosParam) {
        if (connectionParams.length > serialNumPosParam && !connectionParams[serialNumPosParam].isEmpty()) {
            return connectionParams[serialNumPosParam];
        } else {
            return "";
        }
    }

    private Integer extractResourceID(String[] connectionParams, int resPosParam) {
        if (connectionParams.length > resPosParam && !connectionParams[resPosParam].isEmpty()) {
            return Integer.parseInt(connectionParams[resPosParam].trim());
        } else {
            return this.RESID_DEFAULT;
        }
    }

    private int extractCouplerID(String[] connectionParams, int couplerNumPosParam) {
        if (connectionParams.length > couplerNumPosParam && !connectionParams[couplerNumPosParam].isEmpty()) {
            return Integer.parseInt(connectionParams[couplerNumPosParam].trim());
        } else {
            return this.CPLN_DEFAULT;
        }
    }

    private Byte extractCardType(String[] connectionParams, int cardTyPosParam) {
        if (connectionParams.length > cardTyPosParam && !connectionParams[cardTyPosParam].isEmpty()) {
            return Byte.parseByte(connectionParams[cardTyPosParam].trim());
        } else {
            return cardTypes.TYPE_A.toByte();
        }
    }

    private int extractDataRateRx(String[] connectionParams, int dataRateRxPos) {
        if (connectionParams.length > dataRateRxPos && !connectionParams[dataRateRxPos].isEmpty()) {
            return Integer.parseInt(connectionParams[dataRateRxPos].trim());
        } else {
            return dataRateRx.RX_106KB.toInt();
        }
    }

    private int extractDataRateTx(String[] connectionParams, int dataRateTxPos) {
        if (connectionParams.length > dataRateTxPos && !connectionParams[dataRateTxPos].isEmpty()) {
            return Integer.parseInt(connectionParams[dataRateTxPos].trim());
        } else {
            return dataRateTx.TX_106KB.toInt();
        }
    }

    public enum unitStrength { // int ret, Integer pUnit, Integer pPercent
        UNIT_PER_CENT(1), UNIT_PER_THOUSAND(4);

        int _value = 1;

        unitStrength(int value) {
            this._value = value;
        }

        public int toInt() {
            return this._value;
        }
    }

    public enum dataRateRx {
        RX_106KB(106), RX_212KB(212), RX_424KB(424), RX_848KB(848), RX_1695KB(1695), RX_3390KB(3390), RX_6780KB(6780);

        int _value = 1;

        dataRateRx(int value) {
            this._value = value;
        }

        public int toInt() {
            return this._value;
        }
    }

    public enum dataRateTx {
        TX_106KB(106), TX_212KB(212), TX_424KB(424), TX_848KB(848), TX_1695KB(1695), TX_3390KB(3390), TX_6780KB(6780);

        int _value = 1;

        dataRateTx(int value) {
            this._value = value;
        }

        public int toInt() {
            return this._value;
        }
    }

    public enum cardTypes {
        TYPE_A((byte) 1), TYPE_B((byte) 2), TYPE_MIFARE((byte) 3), TYPE_VICINITY((byte) 4), TYPE_FELICA((byte) 5);

        byte _value = 1;

        cardTypes(byte value) {
            this._value = value;
        }

        public byte toByte() {
            return this._value;
        }
    }


    public enum ErrorCode {
        // Mapping : DLL / Return code coherency
        DLLCOMERROR(-1, "Timeout"), // RET_DLLCOMERROR
        DLLNOAPIABORT(-5, "The current firmware doesn't implement the Abort process"),
        DLLDESYNCHRO(-6, "Usb communication not synchronized"),
        DLL_UNABLE_TO_RETRIEVE_IPADDRESS(-8, "Unable o retrieve IP address"),
        DLL_USB_ALREADY_ALLOCATED(-9,
                "Unable to enumerate Usb devices because Usb connection is already active"),

        // API
        RET_UNKNOWN_COMMAND(0x1, "< ERR# 0001"), RET_INVALID_PARAMETER(0x3, "Invalid parameters"), RET_BAD_PARMS(
                0x6,
                "Invalid parameters number"), RET_BAD_POINTER(0x11, "Invalid pointer"), RET_NOTAVAILABLE(
                0x12,
                "This command is not available"), RET_INVALID_EEPROM(
                0x17,
                "System EEPROM contains invalid configuration"), RET_INVALID_USER_CALIB(
                0x18,
                "SLOT EEPROM contains invalid user calibration table"), RET_INVALID_SYS_CALIB(
                0x19,
                "SLOT EEPROM contains invalid factory calibration table"), RET_MEMORY_ALLOC(
                0x1A, "Memory allocation fail"), RET_INVALID_COUPLER_NUMBER(
                0x1B,
                "This coupler number does not exist or is not functionnal"), RET_COUPLER_NOT_DETECTED(
                0x1C, "This coupler number was not detected"), RET_API_NOT_AVAILABLE(
                0x1D, "API not available on this resource"), RET_SYSTEM_TIMEOUT(
                0x1E, "Abnormal timeout occurs"), RET_BUFFER_TOO_SMALL(
                0x1F,
                "During API call buffer parameter size is too small"), RET_COUPLER_ABORT(
                0x20, "ABORT command occurs on this coupler"), RET_INVALID_DRIVER_MODULE(
                0x21,
                "The driver for this SLOT does not loaded"), RET_RECOVERY_MODE(
                0x35,
                "FPGA failed to load. A recovery FPGA is loaded instead"), RET_NOT_INITIALIZED(
                0x36, "Device or resource not initialized"), RET_ALREADY_INITIALIZED(
                0x37, "Device or resource already initialized"), RET_INIT_FAILED(
                0x38,
                "Device or resource initialization failed"), RET_BUSY(0x39,
                "Device or resource busy"),

        // CARD
        CRET_TIMEOUT(0xCA, "Timeout occurs during card data read"), CRET_OVERRUN(
                0xCC,
                "Overrun occurs during card data read"), CRET_PARITY(
                0xCD,
                "Parity error occurs during card data read"), CRET_FRAME_NOT_COMPLETE(
                0xCE,
                "During card data read there is not enough data"), CRET_INVALID_ACK(
                0xD0, "Invalid procedure byte"), CRET_INVALID_RESET(
                0xD1, "Invalid ATR"), CRET_WRONG_VCC(0xD3,
                "Vcc must be ON"), CRET_MUTE(0xD9,
                "Card mute"), CRET_ABSENT(0xDA,
                "Card absent"), CRET_IRQ(0xDB, "IRQ occurs"), CRET_WRONG_PTS(
                0xDC,
                "This card doesn't support this PPS"), CRET_TIMEOUT_NULL_BYTE(
                0xE6,
                "During NULL byte exchange NULL byte timeout occurs"), CRET_WRONG_PPS_RESPONSE(
                0xE7, "Wrong PPS response"), CRET_ANTITEARING(
                0xF0, "Command aborted due to Antitearing function"), CRET_STOPWATCH_OVERRRUN(
                0xF1,
                "Time measure during StopWatch command exceeds the time max."),

        // CARD Protocol errors
        CRET_ISO_NOT_OPEN(0x0104, "Iso mode not selected"), CRET_T1_BWT_TIMEOUT(
                0xFA,
                "BWT timeout"), CRET_T1_IFSD_OVERFLOW(
                0xFB,
                "IFSD overflow on block send by the card"), CRET_T1_WRONG_EDC(
                0xFC,
                "A block send by the card contains invalid CRC or LRC"), CRET_T1_CWT_TIMEOUT(
                0xFD,
                "CWT timeout"), CRET_T1_OVERRUN(
                0xFE,
                "Overrun occurs during card data read"), CRET_T1_PARITY(
                0xFF,
                "Parity error occurs during card data read"), CRET_T1_CARD_CHAIN_ABORT(
                0x100,
                "During dialogue the card send a S-block ABORT"), CRET_T1_RESYNCH_CANCEL(
                0x101,
                "No free error after 3 S-block RESYNCH request"), CRET_T1_WRONG_CURRENT_PROTOCOL(
                0x102,
                "Invalid API call for the current protocol T=0 or T=1"), CRET_T1_WRONG_NODE_ADRESS(
                0x103, "Wrong nod address in NAD byte of prologue field"),

        // USB
        CRET_USB_NOT_OPEN(0x122, "Channel not open"), CRET_USB_DEVICES_OVERFLOW(
                0x123,
                "Device table overflow"), CRET_USB_DEVICES_BAD_ADDRESS(
                0x124,
                "Invalid address"), CRET_USB_STALL(0x125,
                "USB was in stall sate"), CRET_USB_TIMEOUT(
                0x126,
                "Timeout occurs during USB exchange"), CRET_USB_MEMORY(
                0x127, "USB memory test fail"), CRET_USB_ABSENT(
                0x128,
                "Device not detected"), CRET_USB_ENUMERATION_ERROR(
                0x129,
                "Enumeration process failed"), CRET_USB_UNEXPECTED_ANSWER(
                0x12A, "Wrong USB response"), CRET_USB_NOT_ACTIVATED(
                0x12B,
                "Usb device has not been activated yet"), CRET_USB_OVERRUN_DETECTED(
                0x12C, "Usb overrun detected"), CRET_USB_NOT_IMPLEMENTED(0x12D,
                "USB not implemented"), CRET_CONCURRENT_IO_CONFLICT(
                0x15C,
                "ConcurrentIO not supported or activated or blocking mode conflict"), CRET_WRONG_MODE_SELECTED(
                0x15D,
                "Unable to open the selected mode,"), CRET_SWP_NOT_OPEN(
                0x172,
                "Swp mode not selected or unavailable"), CRET_SWP_RX_ERROR(
                0x173,
                "Error in Swp reception"), CRET_SWP_RX_OVERRUN(0x174,
                "Overrun during Swp reception"),

        // PICC error
        ERR_TIMEOUTRX(0x0190, "Reception timeout has been reached"), ERR_COLLISION(
                0x0191,
                "Collision TYPE A detected"), ERR_ANTICOL_FAILED(
                0x0192,
                "Anticollision type A has failed"), ERR_PARITY(
                0x0193,
                "Parity error detected (type A)"), ERR_BITCOUNTERR(
                0x0195,
                "Received invalid number of bits (type A)"), ERR_SELECT_FAILED(
                0x0196,
                "Select command failed (type A)"), ERR_CRC(
                0x0197, "CRC received not valid"), ERR_ANSWER_TO_HALT_DETECTED(
                0x0199,
                "Picc type A responds to HALT command"), ERR_ATS_INVALID_LENGTH(
                0x019A, "ATS invalid length"), ERR_INVALID_ATS_CRC(
                0x019B,
                "invalid ATS crc"), ERR_INVALID_ATS_T0(0x019C, "invalid ATS T0"), ERR_INVALID_ATS_FSCI(
                0x019D, "INVALID ATS FSCI"), ERR_INVALID_ATS_FWI(0x019E,
                "INVALID ATS FWI"), ERR_INVALID_ATS_TC1(0x019F,
                "INVALID ATS TC1"), ERR_INVALID_ATS_TA1(0x01A0,
                "INVALID ATS TA1"), ERR_INVALID_ANSWER_TO_HALT(
                0x01A2,
                "answer to halt command is not valid"), ERR_WRONG_ATTRIB(
                0x01A3, "attrib content is wrong or not supported (MPC_SendATTRIB)"), ERR_DESELECT_SENT(
                0x01A4,
                "DESELECT command sent due to invalid exchange in the protocol 14443-4"), ERR_DATA_RATE_NOT_SUPPORTED(
                0x01A5, "data rate not supported (API MPC_SelectDataRate)"), ERR_INVALID_ANSWER_TO_DESELECT(
                0x01A6, "DESELECT command return error"), ERR_RF_FIELD_TOO_LOW(
                0x01A7,
                "RF field is two low"), ERR_NO_AVAILABLE_SAMPLE(
                0x01A8,
                "no available sample for load modulation value"), ERR_TIMEOUTRX_CMD1(
                0x01A9,
                "no answer after the first command (API MPC_TEST ( TEST_FDT_PICCPCD_A/B)"), ERR_TIMEOUTTX(
                0x01AA,
                "End of transmission not detected (API MPC_TEST)"), ERR_UNEXPECTED_RX(
                0x01AB, "Unexpected RX frame received"),

        ERR_FELICA_INVALID_LENGTH(0x01AE, "received invalid length (type FeliCa)"), ERR_FELICA_INVALID_SYNC_CODE(
                0x01AF,
                "received invalid sync code (type FeliCa)"), ERR_PPS_INVALID_PARAMETER(
                0x01B0, "invalid parameter passed to the API MPC_SendPPS"), ERR_PPS_INVALID_ANSWER(
                0x01B1,
                "received invalid answer from the PPS command"),

        // LLC / SHDLC errors
        CRET_LLC_NOT_OPEN(0x320, "LLC driver not started"), CRET_LLC_INVALID_FRAME(
                0x321,
                "Not a valid LLC frame"), CRET_LLC_NOT_ACTIVATED(
                0x322, "Activation not done"), CRET_SHDLC_LINK_NOT_ESTABLISHED(
                0x325,
                "Shdlc link has not been established"),

        // Disc management
        CRET_CLT_INVALID_FRAME(0x032A, "invalid clt frame format"),

        // USBIC errors
        CRET_USBIC_NOT_OPEN(0x352, "Channel USB-IC not open"), CRET_USBIC_WRONG_VCC(
                0x353, "Vcc voltage incompatible with USB-IC");

        private final int value;
        private final String name;

        private ErrorCode(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        static public String getDescription(int errorcode) {
            String ret = "No description available";
            for (ErrorCode e : ErrorCode.values()) {
                if (e.getValue() == errorcode) {
                    ret = e.name;
                    break;
                }
            }
            return ret;
        }

    }

}
