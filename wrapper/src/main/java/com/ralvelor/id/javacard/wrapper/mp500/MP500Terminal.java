/*
 * Drives a contactless card reader through the MPReaderDllWrapper native library, implementing
 * MPReaderTerminal so callers can power a card, activate it and exchange commands with it. Callers
 * run init to parse a colon-separated configuration, then open to open the communication link and
 * the reader resource and to enable response-time capture. getAtr then switches the field off and
 * on and activates a Type A, Type B or FeliCa card, and sendApdu sends FeliCa frames with a
 * reader-computed CRC, handles CLA 0xFF commands locally or passes ISO 7816 commands to the
 * reader, reading the reader's timing after each command; close undoes open. The library handle,
 * the link-open flag, timer_flag and apduExecutionTime are static, so every instance shares them,
 * while coupler, card type, data rates and activation results belong to each instance.
 * getPiccResponseTime2 starts and stops an accumulated timer whose total payPassTime corrects for
 * the bits the card sent.
 */
package com.ralvelor.id.javacard.wrapper.mp500;

import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderDllWrapper;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderTerminal;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderTerminalException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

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
import java.util.Arrays;
import java.util.Calendar;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

@SuppressWarnings("unused")
public class MP500Terminal implements  MPReaderTerminal {
  /**
   * Unit argument for MPC_SelectFieldStrength; tclReset and tclClose pass UNIT_PER_CENT with a
   * strength of 0 or 100.
   */
  public enum unitStrength {

    UNIT_PER_CENT(1),
    UNIT_PER_THOUSAND(4);
    int _value = 1;

    unitStrength(int value) {
      _value = value;
    }

    public int toInt() {
      return _value;
    }

  }

  /**
   * Receive rates in kbit/s; the numeric value from toInt is what init stores in dataRateRX, what
   * MPC_SelectDataRate receives and what bitDuration switches on.
   */
  public enum dataRateRx {

    RX_106KB(106),
    RX_212KB(212),
    RX_424KB(424),
    RX_848KB(848),
    RX_1695KB(1695),
    RX_3390KB(3390),
    RX_6780KB(6780);
    int _value = 1;

    dataRateRx(int value) {
      _value = value;
    }

    public int toInt() {
      return _value;
    }

  }

  /**
   * Transmit rates in kbit/s; the value becomes dataRateTX, the first rate argument of
   * MPC_SelectDataRate.
   */
  public enum dataRateTx {

    TX_106KB(106),
    TX_212KB(212),
    TX_424KB(424),
    TX_848KB(848),
    TX_1695KB(1695),
    TX_3390KB(3390),
    TX_6780KB(6780);
    int _value = 1;

    dataRateTx(int value) {
      _value = value;
    }

    public int toInt() {
      return _value;
    }

  }

  /**
   * Byte codes passed to MPC_SelectType and MPC_ComputeCrc and compared in tclReset, sendApdu and
   * payPassTime; init can store any byte parsed from its fifth field, so cardType is not limited
   * to these five values.
   */
  public enum cardTypes {
    TYPE_A((byte) 0x01),
    TYPE_B((byte) 0x02),
    TYPE_MIFARE((byte) 0x03),
    TYPE_VICINITY((byte) 0x04),
    TYPE_FELICA((byte) 0x05);
    byte _value = 1;

    cardTypes(byte value) {
      _value = value;
    }

    public byte toByte() {
      return (byte) (_value);
    }
  }

  /**
   * Hour without padding, then minutes, seconds and milliseconds, e.g. "9:05:07:042"; only
   * getTimeStamp uses it.
   */
  private SimpleDateFormat simple_date_format = new SimpleDateFormat("H:mm:ss:SSS");

  /*MP500 variables*/
  public Pointer pointer = null;
  /**
   * Static, so it is shared across instances: open calls OpenCommunication only while this is
   * false, and tclClose clears it only after MPOS_CloseResource returns 0.
   */
  private static boolean openCommunicationCalled = false;
  private byte couplerNumber = 0;
  /**
   * Resource id for MPOS_OpenResource and MPOS_CloseResource; init replaces it with a decimal
   * number from the third configuration field.
   */
  private int resid = 0xF6;
  private byte cardType = (byte) cardTypes.TYPE_A.toByte();
  private int dataRateRX = (int) dataRateRx.RX_106KB.toInt();
  private int dataRateTX = (int) dataRateTx.TX_106KB.toInt();

  /**
   * Set by tclReset only after the data-rate step succeeds; tclClose switches the field off only
   * while it is true and then clears it.
   */
  private boolean card_activated = false;
  private int card_state = NOT_CONNECTED;
  /**
   * atqa, uid and sak keep 0 until a Type A activation fills them; a Type B activation with a
   * 14-byte ATQB sets only uid.
   */
  private int atqa = 0;
  private int uid = 0;
  private int sak = 0;

  /**
   * True only between a startLogging call in which both library calls succeed and a stopLogging
   * call in which both succeed; tclClose stops logging while it is set.
   */
  private boolean logging = false;

  /**
   * Byte positions in a command APDU header, used by iso7816SendApdu.
   */
  static final byte ISO7816_OFFSET_CLA = 0;
  static final byte ISO7816_OFFSET_INS = 1;
  static final byte ISO7816_OFFSET_P1 = 2;
  static final byte ISO7816_OFFSET_P2 = 3;
  static final byte ISO7816_OFFSET_Lc = 4;
  /**
   * Two-byte success status that getErrorSW returns for status 0.
   */
  static final byte[] SW_OK = {(byte) 0x90, (byte) 0x00};
  /**
   * Size of the FeliCa receive buffer in felicaExchange.
   */
  private static final int RESP_SIZE = 65535;

  /* Card states */
  public static final int NOT_CONNECTED = 1;
  /**
   * States are single-bit values; tclReset sets CARD_PRESENT and tclClose sets NOT_CONNECTED.
   */
  public static final int SLOT_EMPTY = 2;
  public static final int CARD_PRESENT = 4;
  public static final int ERROR = 8;

  /**
   * Passed to OpenCommunication; init may replace it with "port" or "port:serial".
   */
  private String port = "USB";
  public static final String PORT_DEFAULT = "USB";
  public static final int RESID_DEFAULT = 0xF6;
  public static final int CPLN_DEFAULT = 0;
  public static final int CARD_TYPE_DEFAULT = 0;

  /**
   * Set by tclReset to the activation response and cleared by close.
   */
  private byte[] atr = null;

  /**
   * Starts at 0, so only LOG_ERROR messages print until the pseudo-APDU FF 01 sets a higher level
   * from P1.
   */
  private short logLevel = 0;
  private final int LOG_ERROR = 0;
  private final int LOG_APDU = 1;
  private final int LOG_DETAILS = 2;

  /**
   * Constant reported to the interface; its meaning is defined outside this class.
   */
  @Override
  public int getProcessTimeOptions() {
    return JCTERMINAL_MP500_TIMEOPTIONS;
  }

  /**
   * processTimeTrans is the sum of per-APDU reader times added in sendApdu; it is zeroed here and
   * when open enables the timer.
   */
  @Override
  public void resetProcessTimeTrans() {
		processTimeTrans =0;
	}

  @Override
	public long getProcessTimeLastAPDU() {
		return processTimeLastAPDU;
	}

	@Override
	public long getProcessTimeTrans() {
		return processTimeTrans;
	}

  /* Values for parameter 'mode'                               */
  /* ========================================================= */
  /*! Get PICC response time information                        */
  /* ========================================================= */
  private static final int PRT_GET = 0;
  /* ========================================================= */
  /*! Enable PICC response time information logging             */
  /* ========================================================= */
  private final int PRT_ENABLE = 1;
  /* ========================================================= */
  /*! Enable PICC response time information logging             */
  /* ========================================================= */
  private static final int PRT_ENABLE2 = 5;
  /* ========================================================= */
  /*! Disable PICC response time information logging            */
  /* ========================================================= */
  private static final int PRT_DISABLE = 2;
  /* ========================================================= */
  /*! Clear all Response Time information                       */
  /* ========================================================= */
  private static final int PRT_CLEAR = 4;
  /* ========================================================= */
  /*! Retrieve response time information of last executed APDU */
  /* ========================================================= */
  private static final int PRT_LAST_APDU = 6;

  /* ========================================================= */
  /*! Response time provided in microseconds */
  /* ========================================================= */
  private static final int TOU_MICRO = 3;
  /* ========================================================= */
  /*! Response time provided in nanoseconds                     */
  /* ========================================================= */
  private final int TOU_NANO = 4;
  /* ========================================================= */
  /*! Response time provided in etus (elementary time unit) */
  /* ========================================================= */
  private static final int TOU_CARRIER = 6;

  /**
   * Static and shared by all instances; while true, sendApdu also adds each APDU time to
   * apduExecutionTime. open, close and getPiccResponseTime2 set or clear it.
   */
  private static boolean timer_flag = false;
  /**
   * -1 until the timer is started; close and getPiccResponseTime2(true) throw while it is still
   * negative.
   */
  private static long apduExecutionTime = -1;
  /**
   * Stays 0 in this class and is passed as the time slot by the two-argument felicaPolling.
   */
  private int offset = 0;

  /**
   * processTimeLastAPDU holds the reader time of the most recent sendApdu call, reset to 0 at its
   * start.
   */
  protected long processTimeLastAPDU = 0;
	protected long processTimeTrans = 0;
  /**
   * Response byte and APDU counts since timing was last enabled; payPassTime uses them to add the
   * transfer time of the card's responses.
   */
  private long transactionBytes = 0;
  private int transactionAPDUs = 0;
// Below cardTypes are not implemented yet.
  // cardTypes.TYPE_MIFARE
  // cardTypes.TYPE_VICINITY 

  public static final int JCTERMINAL_MP500_TIMEOPTIONS = 1;

  /**
   * Command-line driver: args[0] is the init configuration and args[1] is either the path of a
   * file with one hex APDU per line or a single hex APDU; responses are not printed beyond the
   * reader's own logging.
   */
  public static void main(String[] args) {
    try {
      // With no arguments init gets "", which splits to one empty field, so every setting keeps
      // its default.
      String Port = "";
      if (args.length > 0) {
        Port = args[0];
      }
      MP500Terminal mpterm = new MP500Terminal();
      mpterm.init(Port);
      mpterm.open();
      // getAtr performs the whole card activation; null means activation failed, so no APDU is
      // sent, but close still runs.
      if (mpterm.getAtr() != null) {

        try {
          if (args.length > 1) {
            if (new File(args[1]).exists()) {
              /*Read apdu file*/
              FileInputStream fstream = new FileInputStream(args[1]);
              BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
              try {
              String strLine;

              /*Read File Line By Line*/
              while ((strLine = br.readLine()) != null) {
                // Spaces are removed first, so "00 A4 04 00" and "00A40400" parse the same way;
                // lines starting with # or // and blank lines are skipped.
                strLine = strLine.replaceAll(" ", "");

				/* exclude comment and empty lines */
                if (!strLine.startsWith("#") && !strLine.startsWith("//") && !strLine.equals("")) {
                  // Responses are discarded; an exception from any line ends the loop through the
                  // outer catch, and close still runs afterwards.
                  mpterm.sendApdu(hexStringToByteArray(strLine));
                }
              }
              } finally {
              /*Close the input stream*/
              br.close();
              }
            } else {
              // An argument that is not an existing file is taken as the hex APDU itself.
              mpterm.sendApdu(hexStringToByteArray(args[1]));
            }
          }
        } catch (Exception e) {
          System.err.println(e.toString());
        }
      }

      mpterm.close();
    } catch (MPReaderTerminalException e) {
      e.printStackTrace();
    }
  }

  /**
   * Static library wrapper shared by all instances; each constructor assigns it again.
   */
  private static MPReaderDllWrapper mp500Dll = null;

  /**
   * If obtaining the wrapper fails and the message contains the library's name phrase, the
   * exception carries only the text from that phrase on; otherwise the whole message is used.
   */
  public MP500Terminal() throws MPReaderTerminalException {
    String errorMessage = "";
    try {
      mp500Dll = MPReaderDllWrapper.getInstance();
    } catch (Exception e) {
      /* Check for error message */
      errorMessage = e.getMessage();
      if (errorMessage != null && errorMessage.contains("Micro pross DLL")) {
        int dllIndex = errorMessage.indexOf("Micro pross DLL");
        throw new MPReaderTerminalException(errorMessage.substring(dllIndex));
      }

      throw new MPReaderTerminalException(e.getMessage());
    }
    // A wrapper whose MPReaderLib is null means the native library did not load, so construction
    // fails here rather than at the first call.
    if (mp500Dll.MPReaderLib == null) {
      throw new MPReaderTerminalException("Failed to load the dll");
    }

    /*decoder encoder initialization*/
    charset = Charset.forName("UTF-8");
    encoder = charset.newEncoder();
    decoder = charset.newDecoder();
  }

  /**
   * Format is "port:serial:resid:coupler:cardType:rxRate:txRate", each field optional and numbers
   * in decimal. Example "USB::246:0:2:212:212" gives port "USB", resid 246 (0xF6), coupler 0, Type
   * B and both rates 212. A null argument leaves every setting unchanged; a bad number is printed
   * and rethrown as IllegalArgumentException.
   */
  @Override
  public void init(String par) {
    logMessage(String.format("init=%s", par));
    try {
      if (par != null) {
        String[] res = new String(par).split(":");

        String connPort = extractPort(res, 0);

        String connSerialNum = extractConnSerialNumber(res, 1);

        /* String containing port name and serial number in the format "portname:serialnumber"
                  Example : "USB:0030119" . If serial number is not passed then  its value should be empty in that case.*/
        if (!connSerialNum.equals("")) {
          port = connPort + ":" + connSerialNum;
          port = port.trim();
        } else {
          /*Port name without serial number*/
          port = connPort.trim();
        }
        resid = extractResourceID(res, 2);
        couplerNumber = (byte) extractCouplerID(res, 3);
        cardType = (byte) extractCardType(res, 4);
        dataRateRX = extractDataRateRx(res, 5);
        dataRateTX = extractDataRateTx(res, 6);
      }

    } catch (Exception e) {
      System.err.println(e.toString());
      throw new IllegalArgumentException(e.toString(), e);
    }
  }

  /**
   * Status 0 means success and returns true; any other code is logged as an error with its decimal
   * and hex value and the ErrorCode text, e.g. 0x1A5 gives "... Error Code 421 / 0x1A5 'data rate
   * not supported ...'", and throws only when throwEx is set.
   */
  private boolean checkAndDisplayError(int errCode, String message, boolean throwEx) throws MPReaderTerminalException {
    if (errCode != 0) {
      String errString = String.format("%s Error Code %d / 0x%X '%s'", message, errCode, errCode, ErrorCode.getDescription(errCode));
      logErrorMessage(errString);
      if (throwEx) {
        throw new MPReaderTerminalException(errString);
      }
      return false;
    }
    return true;
  }

  /**
   * Never throws; callers test the boolean and return an empty or null result themselves.
   */
  private boolean checkAndDisplayError(int errCode, String message) throws MPReaderTerminalException {
    return checkAndDisplayError(errCode, message, false);
  }

  /**
   * Runs the activation sequence for the configured card type and returns its activation bytes
   * (ATS for Type A, ATQB for Type B, a fixed array for FeliCa), or null when a step fails or an
   * exception is caught. Only a full success marks the card as present.
   */
  private byte[] tclReset() {
    int pnbbitRX = 0x00;
    short ret = 0;

    try {
      // Switching the field to 0 percent and back to 100 percent power-cycles any card in the
      // field before activation starts.
      ret = (short) mp500Dll.MPC_SelectFieldStrength(new Object[]{couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 0});
      logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));

      if (checkAndDisplayError(ret, "MPC_SelectFieldStrength") == false) {
        return null;
      }

      ret = (short) mp500Dll.MPC_SelectFieldStrength(new Object[]{couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 100});
      logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));

      if (checkAndDisplayError(ret, "MPC_SelectFieldStrength") == false) {
        return null;
      }
      try {
        // Pause after the field comes back on before the type is selected; an interrupt is
        // ignored.
        Thread.sleep(100);
      } catch (Exception ex) {
      }

      ret = (short) mp500Dll.MPC_SelectType(new Object[]{couplerNumber, cardType});
      logMessage(String.format("MPC_SelectType ret: 0x%04X", ret));

      if (checkAndDisplayError(ret, "MPC_SelectType") == false) {
        return null;
      }

      /* ********************************************************************* */
      /*                           Type A Activation                           */
      /* ********************************************************************* */
      if (cardType == (byte) cardTypes.TYPE_A.toByte()) {
        // MPC_RequestA writes the ATQA into this one-int buffer.
        IntBuffer G_ATQ = IntBuffer.allocate(1);
        ret = (short) mp500Dll.MPC_RequestA(new Object[]{new Integer(couplerNumber), (IntBuffer) G_ATQ});

        if (checkAndDisplayError(ret, "MPC_RequestA") == false) {
          return null;
        }

        atqa = G_ATQ.get();

        // G_UID has room for three ints, but uid keeps only the first one; the bit count in
        // pnbbitUID is not read.
        IntBuffer G_SAK = IntBuffer.allocate(1);
        IntBuffer G_UID = IntBuffer.allocate(3);

        IntBuffer pnbbitUID = IntBuffer.allocate(1);
        ret = (short) mp500Dll.MPC_AnticollA(new Object[]{new Integer(couplerNumber), (IntBuffer) G_UID,
          (IntBuffer) pnbbitUID, (IntBuffer) G_SAK});

        if (checkAndDisplayError(ret, "MPC_AnticollA") == false) {
          return null;
        }
        sak = G_SAK.get();
        uid = G_UID.get();

        // Printed to standard output whatever logLevel is.
        System.out.println(String.format("  ATQ = 0x%X\r\n  SAK = 0x%X\r\n  UID = 0x%X", atqa, sak, uid));

        /*Now send RATS */
        ByteBuffer G_ATS = ByteBuffer.allocate(255);
        IntBuffer pnbbitATS = IntBuffer.allocate(1);
        ret = (short) mp500Dll.MPC_SendRATS(new Object[]{new Integer(couplerNumber), (ByteBuffer) G_ATS, pnbbitATS});

        if (checkAndDisplayError(ret, "MPC_SendRATS") == false) {
          return null;
        }

        pnbbitRX = pnbbitATS.get();

        atr = new byte[pnbbitRX];
        G_ATS.get(atr, 0, pnbbitRX);

        dumpHex("ATS: ", atr);

        // A PPS failure aborts activation even though RATS already succeeded and atr is set.
        ret = (short) mp500Dll.MPC_SendPPS(new Object[]{new Integer(couplerNumber), new Integer(1), new Integer(0), new Integer(0)});

        if (checkAndDisplayError(ret, "MPC_SendPPS") == false) {
          return null;
        }
      } /* ********************************************************************* */
      /*                          Type B Activation                            */
      /* ********************************************************************* */ 
      else if (cardType == (byte) cardTypes.TYPE_B.toByte()) {
        byte afi = 0x01;

        ByteBuffer baATQB = ByteBuffer.allocate(255);
        IntBuffer pnbbitATQB = IntBuffer.allocate(1);

        ret = (short) mp500Dll.MPC_RequestB(new Object[]{new Integer(couplerNumber), (byte) afi, (ByteBuffer) baATQB, pnbbitATQB});

        if (checkAndDisplayError(ret, "MPC_RequestB") == false) {
          return null;
        }

        // As for the ATS, the returned count is used as a byte count for atr.
        pnbbitRX = pnbbitATQB.get();

        atr = new byte[pnbbitRX];
        baATQB.get(atr, 0, pnbbitRX);
        dumpHex("ATS: ", atr);

        // ATTRIB is sent only for a 14-byte ATQB; any other length only logs an error, and
        // activation still goes on to the data-rate step and returns atr with uid unchanged.
        if (ret == 0 && pnbbitRX == 14) {
          /* ********************************************************************* */
          /*                           Send Attrib                                 */
          /* ********************************************************************* */       
          /* param1 = baATQB[1]
            +param2 = baATQB[2] + baATQB[3] + baATQB[4]
            param3 = '0'
            param4 = '8' all 848 kbit/s
            +param4:7:4 = baATQB[10:4]
            param4:0   =  baATQB[11:0]
          */
          ByteBuffer baInput = ByteBuffer.allocate(80); 
          ByteBuffer baOutput = ByteBuffer.allocate(255);
          // Only the first 9 bytes of the 80-byte buffer are filled and 9 is the length passed.
          // Example: ATQB byte 10 = 0x81 puts 0x01 in byte 7, and ATQB byte 11 = 0x25 puts 1 in
          // byte 8.
          baInput.put(0, (byte) 29);
          baInput.put(1, baATQB.get(1));

          baInput.put(2, baATQB.get(2));
          baInput.put(3, baATQB.get(3));
          baInput.put(4, baATQB.get(4));

          baInput.put(5, (byte) 0);
          baInput.put(6, (byte) 8);

          baInput.put(7, (byte) (baATQB.get(10) & 0x0F));
          if ((baATQB.get(11) & 0x01) != 0) {
            baInput.put(8, (byte) 1);
          } else {
            baInput.put(8, (byte) 0);
          }

          // The ATTRIB response length is read through an IntByReference and used as a byte count
          // for the copy out of baOutput.
          IntByReference pnbbitATTRIB = new IntByReference();
          ret = (short) mp500Dll.MPC_SendATTRIB(new Object[]{new Integer(couplerNumber), baInput, new Integer(9), baOutput, pnbbitATTRIB});
          if (checkAndDisplayError(ret, "MPC_SendATTRIB") == false) {
            return null;
          }

          pnbbitRX = pnbbitATTRIB.getValue();

          byte[] b_ATTRIB = new byte[pnbbitRX];

          baOutput.get(b_ATTRIB, 0, pnbbitRX);

          // uid is ATQB bytes 1 to 4 in big-endian order, e.g. 12 34 56 78 gives 0x12345678; the &
          // 0xFF masks stop negative bytes from sign-extending over the higher bytes.
          uid = ((atr[1] & 0xFF) << 24)
                  | ((atr[2] & 0xFF) << 16)
                  | ((atr[3] & 0xFF) << 8)
                  | (atr[4] & 0xFF);
        } else {
          logErrorMessage(String.format("Failed to execute ATTRIB request for type %d ", cardType));
        }
      } else if( cardType == (byte) cardTypes.TYPE_FELICA.toByte() ) {
        // FeliCa gets no activation exchange here: a fixed 14-byte array becomes atr and the
        // data-rate step follows.
        atr = new byte[]{0x50, 0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09, 0x06, 0x07,0x08,0x09};
      } else {
        // Any other type returns null before the data rate is set, so card_activated stays false
        // and tclClose leaves the field as it is.
        logErrorMessage(String.format("card activation for type %d not yet implemented", cardType));
        return null;
      }

      // This runs for every card type that was activated above.
      ret = (short) mp500Dll.MPC_SelectDataRate(new Object[]{new Integer(couplerNumber), new Integer(dataRateTX), new Integer(dataRateRX)});
      if (checkAndDisplayError(ret, "MPC_SelectDataRate") == false) {
        return null;
      }

      // Reached only after every step succeeded; tclClose relies on this flag to decide whether to
      // switch the field off.
      card_activated = true;
      card_state = CARD_PRESENT;
      return atr;
    } catch (Exception e) {
      // Exceptions, including buffer underflows from oversized counts, are printed and the method
      // returns null.
      System.err.println(e.toString());
    }
    return null;
  }

  @Override
  public void open() {
    // Opens the link once per process, logs the reader version and opens the resource in blocking
    // mode. If that fails, it closes the resource and retries in override mode, sets two library
    // parameters only on that retry path, and throws when the retry fails too. Timing is then
    // enabled unless timer_flag is already set.
    short ret = 0;

    logMessage("open");

    if (openCommunicationCalled == false) {
      // When OpenCommunication fails the static flag stays false, so the next open tries again.
      ret = (short) mp500Dll.OpenCommunication(new Object[]{(new String(port))});
      logMessage(String.format("OpenCommunication ret: 0x%04X", ret));

      if (ret == 0) {
        openCommunicationCalled = true;
      } else {
        throw new RuntimeException("Failed to open the reader terminal ");
      }
    }
    /*Check Version*/
    ByteBuffer verBuffer = ByteBuffer.allocate(256);
    // The version status is only logged; the decoded 256-byte buffer has its NUL padding removed
    // for the log line.
    ret = (short) mp500Dll.MPS_GetVersion(new Object[]{(ByteBuffer) verBuffer});
    logMessage(String.format("MPS_GetVersion ret: 0x%04X", ret) + " verBuffer=" + bb_to_str(verBuffer).replaceAll("\0", ""));

    /*Open resource*/
    ret = (short) mp500Dll.MPOS_OpenResource(new Object[]{resid, couplerNumber, MPReaderTerminal.BlockingMode.BLOCKING.toInt()});
    logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));

    if( ret != 0 ) {
      ret = (short) mp500Dll.MPOS_CloseResource(new Object[]{resid, couplerNumber});
      logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));
  
      ret = (short) mp500Dll.MPOS_OpenResource(new Object[]{resid, couplerNumber, MPReaderTerminal.BlockingMode.OVERRIDE.toInt(),});
      logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));
      
      if( ret == 0 ) {
        /* Set DLL parameters */
        ret = (short) mp500Dll.SetDLLParameter(new Object[]{1, 20000});
        logMessage(String.format("SetDLLParameter ret: 0x%04X", ret));
    
        ret = (short) mp500Dll.SetDLLParameter(new Object[]{8, 5000});
      } else {
        throw new RuntimeException("Failed to open the reader resource ");
      }
    }
    // On the first open, or after close cleared timer_flag, the totals restart at 0 and capture is
    // enabled in microseconds, which also zeroes the transaction counters; a library failure
    // becomes a RuntimeException.
    if (!timer_flag) {
      try {
        timer_flag = true;
        apduExecutionTime = 0;
				processTimeTrans = 0;
        mpcPiccResponseTime2(PRT_ENABLE2, TOU_MICRO);
      } catch (MPReaderTerminalException e) {
        throw new RuntimeException(e.getMessage());
      }
    }
  }

  @Override
  public byte[] getAtr() {
    // Nothing is cached: every call reruns the full activation, including the field off/on cycle.
    return tclReset();
  }

  @Override
  public void close() {
    // tclClose runs first; afterwards a running timer is stopped, and close throws if it was never
    // started, otherwise capture is disabled. atr is cleared last.
    tclClose();
    if (timer_flag) {
      timer_flag = false;
      if (apduExecutionTime < 0) {
        throw new RuntimeException(" Please start the timer by executing /start-mp500-timer before executing /stop-mp500-timer command . ");
      } else {
        try {
          mpcPiccResponseTime2(PRT_DISABLE, TOU_MICRO);
        } catch (MPReaderTerminalException e) {
          throw new RuntimeException(e.getMessage());
        }
      }
    }
    atr = null;
  }

  private void tclClose() {
    short ret = 0;

    // The field is switched off only when a card was activated; logging is stopped with errors
    // logged rather than thrown.
    if( card_activated ) {
      ret = (short) mp500Dll.MPC_SelectFieldStrength(new Object[]{couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 0});
      logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X",ret));

      card_activated = false;
      card_state = NOT_CONNECTED;
    }

    if (logging) {
      try {
        stopLogging();
      } catch (Exception e) {
        logErrorMessage(e.toString());
      }
    }

    // The link is closed and the static flag cleared only when the resource closes with status 0;
    // otherwise the link stays open and open will not reopen it.
    ret = (short) mp500Dll.MPOS_CloseResource(new Object[]{resid, couplerNumber});
    logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));

    if (ret == 0) {
      ret = (short) mp500Dll.CloseCommunication(new Object[]{});
      logMessage(String.format("CloseCommunication ret: 0x%04X", ret));
      openCommunicationCalled = false;
    }
  }

  /**
   * Formats the current time with simple_date_format.
   */
  String getTimeStamp() {
    Calendar cal = Calendar.getInstance();
    return simple_date_format.format(cal.getTime());
  }

  @Override
  public byte getCardType() {
    return cardType;
  }

  @Override
  public byte[] sendApdu(byte[] apdu, int offset, int len) throws Exception {
    // Arrays.copyOfRange pads with zero bytes when offset + len runs past the array and throws
    // when offset lies beyond it.
    return sendApdu(Arrays.copyOfRange(apdu, offset, offset + len));
  }

  @Override
  public byte[] sendApdu(byte[] apdu) throws Exception {
    // Routes the command, counts its response bytes and the APDU, then reads and clears the reader
    // time for it (also after pseudo-APDUs) and adds that time to processTimeTrans and, while the
    // timer runs, to apduExecutionTime.
    processTimeLastAPDU = 0;
    byte[] resp = null;

    byte[] tmpbuf = null;

    if (cardType == (byte) cardTypes.TYPE_FELICA.toByte()) {
      resp = felicaExchange(apdu);
    } else {
      /*There is a possibility where we can get CAPDU appended with buffers
                      which causes failure response. So trim the extra bytes here.*/
      if (apdu.length > 4) {
        // Only the header, Lc and the Lc data bytes are kept; for example, 15 bytes with Lc 7 are
        // cut to 12. Anything after the data, including a trailing Le, is dropped. A command
        // whose byte 4 is 0 (extended length) is kept whole.
        int length = apdu[4] != 0 ? Math.min(5 + (apdu[4] & 0xFF), apdu.length) : apdu.length;
        tmpbuf = new byte[length];
        System.arraycopy(apdu, 0, tmpbuf, 0, length);
      } else {
        tmpbuf = apdu;
      }
      // A command shorter than four bytes goes to iso7816SendApdu, whose header read fails and is
      // caught, giving an empty response.
      if (tmpbuf.length >= 4 && (tmpbuf[0] & 0xFF) == 0xFF) // this is proxy/local command
      {
        resp = handlePseudoApdu(tmpbuf);
      } else {
        resp = iso7816SendApdu(tmpbuf);
      }
      
    }
    transactionBytes += resp.length;
    transactionAPDUs ++;

    processTimeLastAPDU = mpcPiccResponseTime2(PRT_GET, TOU_MICRO);
    processTimeTrans += processTimeLastAPDU;

    if (timer_flag) {
      apduExecutionTime += processTimeLastAPDU;
    }
    return resp;
  }

  private byte[] felicaExchange(byte[] apdu) throws MPReaderTerminalException {
    // Appends a two-byte CRC computed by the reader, sends the frame by bit count, then strips the
    // response's last two bytes and checks them against a CRC computed on the data. Example: a
    // 6-byte command goes out as 8 bytes, 64 bits; a 160-bit answer is 20 bytes, 18 of data.
    byte out[] = null;
    short ret = 0;
    ByteBuffer G_RXBuffer = ByteBuffer.allocate(RESP_SIZE);
    IntBuffer pnbbitRX = IntBuffer.allocate(1);

    byte[] buf4Crc = getAPDUCrc(apdu);
    // getAPDUCrc returns an empty array when the reader fails, so any length other than 2 means
    // the CRC could not be computed.
    if (buf4Crc.length != 2) {
      throw new MPReaderTerminalException("Failed to calculate request CRC.");
    }
    ByteBuffer baTXBuffer = ByteBuffer.allocate(apdu.length + buf4Crc.length);
    baTXBuffer.put(apdu);
    baTXBuffer.put(buf4Crc);
    baTXBuffer.position(0);

    int pnbbitTX = (apdu.length + buf4Crc.length) * 8;
    ret = (short) mp500Dll.MPC_ExchangeCmd(new Object[]{couplerNumber, baTXBuffer, pnbbitTX, G_RXBuffer, pnbbitRX});

    // A failed exchange returns an empty array rather than throwing.
    if (checkAndDisplayError(ret, "MPC_ExchangeCmd") == false) {
      logMessage("no response");
      return new byte[0];
    }

    /* received length in bytes, including the 2 CRC bytes */
    int nbByteRX = pnbbitRX.get() / 8;
    logMessage(String.format("pnbbitRX: %d", nbByteRX));

    // Fewer than two received bytes cannot hold the CRC, so the response is rejected.
    int dataLen = nbByteRX - 2;
    if (dataLen < 0) {
      throw new MPReaderTerminalException("response too short to contain a CRC.");
    }
    out = new byte[dataLen];

    byte[] dataRG = G_RXBuffer.array();
    System.arraycopy(dataRG, 0, out, 0, dataLen);

    // Traced at LOG_APDU level, so logLevel 1 or higher shows it.
    logMessage("<- " + HexDump(out), 1);

    byte[] crc = new byte[2];
    System.arraycopy(dataRG, dataLen, crc, 0, 2);

    byte[] verifyCrcRslt = getAPDUCrc(out);

    if (verifyCrcRslt.length != 2) {
      throw new MPReaderTerminalException("Failed to calculated response CRC.");
    }

    // The received bytes are compared in order with the recomputed pair; any difference throws.
    if (crc[0] != verifyCrcRslt[0] || crc[1] != verifyCrcRslt[1]) {
      throw new MPReaderTerminalException("response CRC verification failed.");
    }
    return out;
  }

  private byte[] getAPDUCrc(byte[] apdu) throws MPReaderTerminalException {
    byte[] out;

    // The reader computes the CRC for the current cardType; each one-byte buffer receives one CRC
    // byte, and a failure returns an empty array that callers treat as an error.
    ByteBuffer baPollingBuffer = ByteBuffer.allocate(apdu.length);
    baPollingBuffer.put(apdu);
    int apduLen = apdu.length;

    ByteBuffer crcA = ByteBuffer.allocate(1);
    ByteBuffer crcB = ByteBuffer.allocate(1);

    // The position goes back to 0 after put so the data is passed to the library from its first
    // byte.
    baPollingBuffer.position(0);

    short ret = (short) mp500Dll.MPC_ComputeCrc(new Object[]{couplerNumber, cardType, baPollingBuffer, apduLen, crcA, crcB});

    if (checkAndDisplayError(ret, "MPC_ComputeCrc") == false) {
      logMessage("no response");
      return new byte[0];
    }

    out = new byte[2];
    out[0] = crcA.get(0);
    out[1] = crcB.get(0);

    return out;
  }

  /* *****************************************************
    * ISO7816_SendApdu
    * send an APDU
    * return an empty array if there is an error
    * ****************************************************
    *
   */
  private byte[] iso7816SendApdu(byte[] apdu) {
    // Splits the command into a packed header, Lc and Le codes and a data buffer for MPC_SendAPDU,
    // where Integer.MIN_VALUE marks an absent Lc or Le, then returns the response data followed by
    // SW1 SW2.
    short ret = 0;
    byte out[] = new byte[0];
    try {

      int dwSendLength = apdu.length;
      int lcLength;
      int leLength = 0xFF; // default Le
      byte cla = apdu[ISO7816_OFFSET_CLA];
      byte ins = apdu[ISO7816_OFFSET_INS];
      byte p1 = apdu[ISO7816_OFFSET_P1];
      byte p2 = apdu[ISO7816_OFFSET_P2];

      ByteBuffer baInSendBuf = null;
      final int RESP_IN_BUFSIZE = 0x100;
      ByteBuffer baRespInBuf = ByteBuffer.allocate(RESP_IN_BUFSIZE);

      if (dwSendLength == 4) // cas 1, no Lc, no Le
      {
        baInSendBuf = ByteBuffer.allocate(0);
        // Case 1, e.g. 00 A4 04 00: no data and neither length is sent.
        lcLength = Integer.MIN_VALUE; // No Lc
        leLength = Integer.MIN_VALUE; // No Le
      } else if (dwSendLength == 5) // cas 2, only Le, no Lc
      {
        baInSendBuf = ByteBuffer.allocate(0);
        // Case 2: the fifth byte is Le, e.g. 00 84 00 00 08 gives leLength 8.
        leLength = apdu[apdu.length - 1] & 0xFF; // Le
        lcLength = Integer.MIN_VALUE; // No Lc
      } else {
        // Check if is cas 3/4, Lc=00 and Le might be present or not
        if ((apdu[ISO7816_OFFSET_Lc] & 0xFF) + 5 == dwSendLength
                || (apdu[ISO7816_OFFSET_Lc] == 0
                && ((apdu[ISO7816_OFFSET_Lc + 1] & 0xFF) << 8 | (apdu[ISO7816_OFFSET_Lc + 2] & 0xFF)) == (dwSendLength - 7))) // Le present
        {
          // Example: 00 A4 04 00 07 plus 7 data bytes is 12 bytes and 7 + 5 = 12, so leLength
          // becomes Integer.MIN_VALUE | 11; when neither length test matches, leLength keeps 0xFF.
          leLength = Integer.MIN_VALUE | dwSendLength - 1;
        }
        // A zero Lc byte selects the extended format, whose length is in the next two bytes.
        lcLength = apdu[ISO7816_OFFSET_Lc] & 0xFF;

        if (lcLength == 0) {
          /*ISO7816 extented APDU format                    */
          int extLength = (apdu[ISO7816_OFFSET_Lc + 1] & 0xFF) << 8 | (apdu[ISO7816_OFFSET_Lc + 2] & 0xFF);
          baInSendBuf = ByteBuffer.allocate(extLength);

          lcLength = extLength | 0x40000000;
        } else {
          baInSendBuf = ByteBuffer.allocate(lcLength);
        }
      }
      /*Get APdu header*/
      int pwChInsLen = ((cla & 0xFF) << 8 | (ins & 0xFF));
      pwChInsLen = (pwChInsLen << 8) | (p1 & 0xFF);
      pwChInsLen = (pwChInsLen << 8) | (p2 & 0xFF);

      int pbSendBuf = 5;
      // cnt counts the bytes after the header, Lc included, so cnt > 1 means at least one data
      // byte follows.
      int cnt = apdu.length - 4;
      int dwChinLen = cnt;

      if (cnt > 1) {
        if ((apdu[4] & 0xFF) == 0) // extended length
        {
          // Extended data starts at offset 7 and is bounded by the buffer sized from the extended
          // length.
          baInSendBuf.put(apdu, 7, Math.min(dwSendLength - 7, baInSendBuf.capacity()));
        } else {
          /*Normal length*/
          if ((dwChinLen - 1) > lcLength) {
            /*Lc*/
            dwChinLen = lcLength;
          } else {
            // Data length is the smaller of Lc and the bytes actually present; for the 12-byte
            // example cnt is 8, so 7 bytes are copied from offset 5.
            dwChinLen = dwChinLen - 1;
          }

          baInSendBuf.put(apdu, pbSendBuf, dwChinLen);
        }
        // Rewinds so the library reads the data from the start; in cases 1 and 2 the empty buffer
        // is passed as it is.
        baInSendBuf.rewind();
      }

      /*MPC_SendAPDU*/
      IntBuffer pnbbitRX = IntBuffer.allocate(1);
      ShortBuffer pusb1SW1SW2 = ShortBuffer.allocate(1);
      // The trace shows the command as received, before it is split.
      logMessage("->" + HexDump(apdu), 1);

      ret = (short) mp500Dll.MPC_SendAPDU(new Object[]{couplerNumber, pwChInsLen, lcLength, (ByteBuffer) baInSendBuf,
        leLength, (ByteBuffer) baRespInBuf, pnbbitRX, pusb1SW1SW2});
      if (checkAndDisplayError(ret, "MPC_SendAPDU") == false) {
        logMessage("no response");
        return new byte[0];
      }
      // The count from the reader is used as a byte count here; baRespInBuf holds at most 256
      // bytes.
      int pLeFieldLen = pnbbitRX.get();
      short SW1SW2 = pusb1SW1SW2.get();

      logMessage(String.format("SW1SW2: 0x%04X pLeFieldLen: %d", SW1SW2, pLeFieldLen));
      /* copy sw1sw2 of receiving */
      out = new byte[pLeFieldLen + 2];
      System.arraycopy(baRespInBuf.array(), 0, out, 0, pLeFieldLen);
      out[out.length - 2] = (byte) ((SW1SW2 >> 8) & 0xFF);
      out[out.length - 1] = (byte) (SW1SW2 & 0xFF);

      logMessage("<- " + HexDump(out), 1);

    } catch (Exception e) {
      // Exceptions are printed, and the method returns out as it stands.
      System.err.println(e.toString());
    }
    return out;
  }

  /**
   * Returns NOT_CONNECTED or CARD_PRESENT as set by tclClose and tclReset.
   */
  public int getCardState() {
    return card_state;
  }

  private byte[] handlePseudoApdu(byte[] apdu) throws Exception {
    // INS selects the local action: 01 sets logLevel from P1 (FF 01 02 00 turns on every message),
    // 02 starts or stops download logging, 03 sends the payload text to the reader, and any other
    // INS prints help and returns 6D 00. The caller guarantees at least four bytes.
    switch (apdu[1] & 0xFF) {
      case 0x01: // Local
        logLevel = (short) (apdu[2] & 0xFF);
        return new byte[]{(byte) 0x90, (byte) 0x00};
      case 0x02: // Download
        return logStartStop(apdu);
      case 0x03: // Proxy
        return sendMPCommand(getPayloadAsString(apdu));
      case 0x00: // NOP
      default:
        displayUsage();
        return new byte[]{(byte) 0x6d, (byte) 0x00};
    }
  }

  private String getPayloadAsString(byte[] apdu) {
    // No payload when there is no Lc byte or Lc is 0; otherwise Lc bytes from offset 5 are decoded
    // with the platform default charset.
    if (apdu.length <= 4 || (apdu[4] == 0)) {
      return null;
    }

    byte[] arr = new byte[apdu[4] & 0xFF];
    System.arraycopy(apdu, 5, arr, 0, arr.length);
    return new String(arr);
  }

  private short startLogging(String filename) throws Exception {
    // Any active log is stopped first, and the file name defaults to "mp500.mplog". If opening the
    // log fails, the download started just before is ended. The reader status is returned, and
    // logging becomes true only when both calls succeed.
    if (logging) {
      stopLogging();
    }

    String fileToDownload = "mp500.mplog";

    if (filename != null) {
      fileToDownload = filename;
    }

    short ret = (short) mp500Dll.StartDownloadTo(new Object[]{new Integer(couplerNumber), new String(fileToDownload)});

    if (checkAndDisplayError(ret, "StartDownloadTo") == false) {
      return ret;
    }

    ret = (short) mp500Dll.MPS_OpenLog(new Object[]{new Integer(couplerNumber), new Integer(0), new Integer(0)});

    if (checkAndDisplayError(ret, "MPS_OpenLog") == false) {
      mp500Dll.MPS_EndDownload(new Object[]{new Integer(couplerNumber)});
      return ret;
    }

    logging = true;
    return ret;
  }

  private short stopLogging() throws Exception {
    // logging is cleared only when both the log close and the download end succeed, so a failed
    // stop leaves it set for tclClose to retry.
    short ret = (short) mp500Dll.MPS_CloseLog(new Object[]{new Integer(couplerNumber)});

    if (checkAndDisplayError(ret, "MPS_CloseLog") == false) {
      return ret;
    }

    ret = (short) mp500Dll.MPS_EndDownload(new Object[]{new Integer(couplerNumber)});
    if (checkAndDisplayError(ret, "MPS_EndDownload") == false) {
      return ret;
    }

    logging = false;
    return ret;
  }

  private byte[] getErrorSW(short ret) {
    // A non-zero status becomes four bytes: status high byte, low byte, then 6F 00; e.g. 0x0039
    // gives 00 39 6F 00 and -1 gives FF FF 6F 00.
    if (ret == 0) {
      return SW_OK;
    }

    return new byte[]{(byte) (ret >> 8), (byte) (ret & 0xFF), (byte) 0x6f, (byte) 0x00};
  }

  private byte[] logStartStop(byte[] apdu) throws Exception {
    // P1 0 starts logging to the file named in the payload, if any; any other P1 stops it.
    if (apdu[2] == 0) // start
    {
      short status = startLogging(getPayloadAsString(apdu));
      return getErrorSW(status);
    } else // stop
    {
      short status = stopLogging();
      return getErrorSW(status);
    }
  }

  private byte[] sendMPCommand(String cmd) {
    // The command text is sent with a trailing carriage return; the reply is read as a
    // NUL-terminated string from the 256-byte buffer and returned as its bytes followed by 90 00,
    // while a non-zero status returns getErrorSW of that status.
    short ret = -1;
    String AddCmd = cmd + "\r";
    System.out.println(String.format(" -> %s", cmd));
    byte InternalBuf[] = new byte[256];
    ret = (short) mp500Dll.SendFrame(new Object[]{Pointer.createConstant(0), new Integer(0), (short) ret, AddCmd, InternalBuf});

    if (ret != 0 || InternalBuf == null) {
      return getErrorSW(ret);
    } else {
      String rep = Native.toString(InternalBuf);
      System.out.println(String.format(" <- %s", rep));

      byte[] out = new byte[rep.length() + 2];
      System.arraycopy(rep.getBytes(), 0, out, 0, rep.getBytes().length);
      out[out.length - 2] = (byte) 0x90;
      out[out.length - 1] = (byte) 0x00;

      return out;
    }
  }

  private void displayUsage() {
    // Printed to standard output whatever logLevel is.
    System.out.println("-----------------------------------");
    System.out.println("Help: this pseudo APDUs can be used");
    System.out.println("0xFF 0x01 0x00 0x00 verbose off");
    System.out.println("          0xXX 0xYY logLevel XX");
    System.out.println("-----------------------------------");

  }

  /*Unicode <-> String convertion*/
  public static Charset charset = Charset.forName("UTF-8");
  /**
   * Static and shared by all instances; each constructor assigns them again.
   */
  public static CharsetEncoder encoder = charset.newEncoder();
  public static CharsetDecoder decoder = charset.newDecoder();

  /*convert unicode to string*/
  private static String bb_to_str(ByteBuffer buffer) {
    // Decodes from the current position to the limit and then restores the position, since decode
    // advances it. A 256-byte version buffer therefore decodes whole, NULs included. With the
    // decoder's default action, malformed bytes throw, which prints a stack trace and returns "".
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

  /*Hex Dump*/
  private String HexDump(byte[] os) {
    // Upper-case hex with no separators, e.g. {0x90, 0x00} gives "9000".
    return new HexBinaryAdapter().marshal(os);
  }


  public static byte[] hexStringToByteArray(String s) {
    // Two characters make one byte, e.g. "00A4" gives {0x00, 0xA4}; an odd-length string throws on
    // the missing last character.
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
              + Character.digit(s.charAt(i + 1), 16));
    }
    return data;
  }

  private String HexDump(ByteBuffer os, int length) {
    // Reads length bytes from the buffer's current position and advances it.
    byte[] nos = new byte[length];
    os.get(nos, 0, length);
    return HexDump(nos);
  }

  private void dumpHex(String message, byte[] os) {
    // Logged at LOG_DETAILS level, so logLevel 2 is needed to see it.
    logMessage(String.format("%s%s", message, new HexBinaryAdapter().marshal(os)));
  }

  private void dumpHex(String message, ByteBuffer os, int length) {
    // Like the ByteBuffer HexDump, this consumes length bytes from the buffer's position.
    byte[] nos = new byte[length];
    os.get(nos, 0, length);
    dumpHex(message, nos);
  }

  private void logMessage(String message) {
    // Plain messages use LOG_DETAILS, the highest level, so they print only when logLevel is 2 or
    // more.
    logMessage(message, LOG_DETAILS);
  }

  private void logErrorMessage(String message) {
    logMessage(message, LOG_ERROR);
  }

  private void logMessage(String message, int level) {
    // A message prints when logLevel is at least its level, indented two spaces per level; errors
    // go to standard error. Example: logLevel 1 shows errors and APDU traces but not details.
    if (logLevel >= level) {
      if (level == LOG_ERROR) {
        System.err.println(String.format("%s%s", "        ".substring(0, level * 2), message));
      } else {
        System.out.println(String.format("%s%s", "        ".substring(0, level * 2), message));
      }
    }
  }
  @Override
  public int getState() {
    return getCardState();
  }
  @Override
  public int getATQ() {
    return atqa;
  }
  @Override
  public int getSAK() {
    return sak;
  }
  @Override
  public int getUID() {
    // 0 until an activation sets it.
    return uid;
  }
  @Override
  public String getReaderName() {
    return "MP500";
  }
  @Override
  public long getTickCount() throws MPReaderTerminalException {
    // Always throws for this reader.
    throw new MPReaderTerminalException("Not supported for MP500 reader !!");
  }
  /******************************************************************************
   *
   * Internal API calls to JNA library and time calculation
   *
   ******************************************************************************/
  private long mpcPiccResponseTime2(int nMode, int nTou) throws MPReaderTerminalException {

    // PRT_DISABLE and PRT_ENABLE2 only issue the mode and return 0; enabling also zeroes the
    // transaction counters. Any other mode reads how many times the library stored, sums that many
    // entries of timeBuff, then clears the store with PRT_CLEAR. Example: two entries 1200 and 35
    // give 1235 in the unit requested.
    IntBuffer timeBuff = IntBuffer.allocate(10);
    int res = 0;
    long time = 0;

    if (nMode == PRT_DISABLE) {
      IntByReference StackPtr = new IntByReference();
      res = mp500Dll.MPC_PiccResponseTime2(new Object[]{couplerNumber, nMode, nTou, timeBuff, StackPtr});
    } else if (nMode == PRT_ENABLE2) {
      IntByReference StackPtr = new IntByReference();
      res = mp500Dll.MPC_PiccResponseTime2(new Object[]{couplerNumber, nMode, nTou, timeBuff, StackPtr});
      transactionBytes = 0;
      transactionAPDUs = 0;
    } else {
      IntByReference StackPtr = new IntByReference();
      res = mp500Dll.MPC_PiccResponseTime2(new Object[]{(byte) couplerNumber, nMode, nTou, timeBuff, StackPtr});
      if (res != 0) {
        throw new MPReaderTerminalException("Failed due to " + ErrorCode.getDescription(res));
      }
      // StackPtr returns the number of time values written into timeBuff, which has room for 10.
      int retLength = StackPtr.getValue();
      for (int loop = 0; loop < retLength; loop++) {
        time = time + timeBuff.get(loop);
      }
      /* Clear the collected response times */
      res = mp500Dll.MPC_PiccResponseTime2(new Object[]{(byte) couplerNumber, PRT_CLEAR, TOU_MICRO, timeBuff, StackPtr});
      if (res != 0) {
        throw new MPReaderTerminalException("Failed due to " + ErrorCode.getDescription(res));
      }
    }
    // This check covers the disable and enable calls; the other branch has already checked both of
    // its calls.
    if (res != 0) {
      throw new MPReaderTerminalException("Failed due to " + ErrorCode.getDescription(res));
    }
    return time;
  }

  private double bitDuration(int rate, int TOU) {
    // T is one bit at 106 kbit/s, 128 carrier cycles, in the chosen unit and halved at each
    // doubling of the rate; e.g. 424 in microseconds gives about 2.36. An unlisted rate scales by
    // 106/rate, and an unlisted unit leaves T at 0, so the result is 0.
    double T = 0;
    switch (TOU) {
      case TOU_MICRO:
        T = 9.43952802359882; /* 128 / 13.56 */
        break;
      case TOU_NANO:
        T = 9439.52802359882; /* 128000 / 13.56 */
        break;
      case TOU_CARRIER:
        T = 128;
        break;
    }
    switch (rate) {
      case 106:
        return T;
      case 212:
        return T / 2;
      case 424:
        return T / 4;
      case 848:
        return T / 8;
      case 1695:
        return T / 16;
      case 3390:
        return T / 32;
      case 6780:
        return T / 64;
      default:
        return T * 106 / rate;
    }
  }

  private long payPassTime(long MPTime, int cardRespCount, long dataLength, int TOU) {
    // Adds the card's response transfer time to the reader time: bytes plus 4 per response, times
    // bits per byte, less a per-response fix for Type A. Example: Type A at 106, 2 responses, 10
    // bytes, 1000 µs gives 18 bytes, 162 - 16 = 146 bits, about 1378.2 µs, so 2378. FeliCa time is
    // returned unchanged and unknown types give -1.
    double b = bitDuration(dataRateRX, TOU);
    long correctionLength = dataLength + (cardRespCount * 4); // Adds 4 bytes per card response
    if (cardType == (byte) cardTypes.TYPE_A.toByte()) {
      if (dataRateRX == 106) {
        return (long) (MPTime + (9 * correctionLength + (-8 * cardRespCount)) * b);
      } else {
        return (long) (MPTime + (9 * correctionLength + (-2 * cardRespCount)) * b);
      }
    } else if (cardType == (byte) cardTypes.TYPE_B.toByte()) {
      return (long) (MPTime + (10 * correctionLength) * b);
    } else if (cardType == (byte) cardTypes.TYPE_FELICA.toByte() ) {
      return (long) MPTime;
    } else {
      return -1; /* Error, unsupported card type */
    }
  }
  /*****
   * getPiccResponseTime2
   *
   * Start/Stop the clock simulator.
   * Input : stopFlag:
   * false  -> Start clock
   * true -> Stop clock and return elapsed time
   * return : Elapsed time in microseconds.
   *****/
  @Override
  public long getPiccResponseTime2(boolean stopFlag) throws MPReaderTerminalException {
    if (mp500Dll == null) {
      throw new MPReaderTerminalException("Failed to read the execution time. ");
    }
    // Starting zeroes the accumulated time and counters, enables capture and returns 0.
    if (!stopFlag) {
      timer_flag = true;
      apduExecutionTime = 0;
      transactionAPDUs = 0;
      transactionBytes = 0;
      mpcPiccResponseTime2(PRT_ENABLE2, TOU_MICRO);
      return 0;
    }

    // Stopping clears the flag and throws if the timer never started. It then clears the reader's
    // stored times, applies payPassTime to the total and keeps the corrected value in
    // apduExecutionTime.
    timer_flag = false;
    if (apduExecutionTime < 0) {
      throw new RuntimeException(" Please start the timer by executing /start-mp500-timer before executing /stop-mp500-timer command . ");
    }
    mpcPiccResponseTime2(PRT_CLEAR, TOU_MICRO);
    apduExecutionTime = payPassTime(apduExecutionTime, transactionAPDUs, transactionBytes, TOU_MICRO);
    return apduExecutionTime;
  }

  @Override
  public byte[] felicaPolling(short systemCode, byte timeslot) throws MPReaderTerminalException {
    // The second argument is passed on as requestCode, and the offset field, 0 here, as timeSlot.
    return felicaPolling(systemCode, timeslot, (byte) offset);
  }

  @Override
  public byte[] felicaPolling(short systemCode, byte requestCode, byte timeSlot) throws MPReaderTerminalException {
    short ret = 0;

    ByteBuffer baPollingBuffer = ByteBuffer.allocate(128);

    ShortBuffer pwRespLen = ShortBuffer.allocate(1);

    // The library takes time slot before request code. The response length comes back in a 16-bit
    // value, and that many bytes are copied from the 128-byte buffer; a failed poll returns an
    // empty array.
    ret = (short) mp500Dll.MPC_FELICA_Polling(new Object[]{couplerNumber, systemCode, timeSlot, requestCode, baPollingBuffer, pwRespLen});

    if (checkAndDisplayError(ret, "MPC_FELICA_Polling") == false) {
      return new byte[0];
    }

    short responseLen = pwRespLen.get(0);

    byte[] response = new byte[responseLen];
    System.arraycopy(baPollingBuffer.array(), 0, response, 0, responseLen);

    return response;
  }

  private String extractPort(String args[], int pos) {
    // A missing or empty field keeps the current port, which may already hold a serial suffix from
    // an earlier init.
    if (args.length > pos && !args[pos].isEmpty()) {
      return args[pos];
    }
    return port;
  }

  private String extractConnSerialNumber(String args[], int pos) {
    if (args.length > pos && !args[pos].isEmpty()) {
      return args[pos];
    }
    return "";
  }

  private Integer extractResourceID(String args[], int pos) {
    // Parsed as a trimmed decimal number, so "246" works while "0xF6" throws and init rethrows it
    // as IllegalArgumentException.
    if (args.length > pos && !args[pos].isEmpty()) {
      return Integer.parseInt(args[pos].trim());
    }
    return RESID_DEFAULT;
  }

  private int extractCouplerID(String args[], int pos) {
    if (args.length > pos && !args[pos].isEmpty()) {
      return Integer.parseInt(args[pos].trim());
    }
    return CPLN_DEFAULT;
  }

  private Byte extractCardType(String args[], int pos) {
    // Byte.parseByte accepts only decimal values from -128 to 127.
    if (args.length > pos && !args[pos].isEmpty()) {
      return Byte.parseByte(args[pos].trim());
    }
    return cardTypes.TYPE_A.toByte();
  }

  private int extractDataRateRx(String args[], int pos) {
    // Missing or empty rate fields fall back to 106 kbit/s, the same default as the field
    // initialisers.
    if (args.length > pos && !args[pos].isEmpty()) {
      return Integer.parseInt(args[pos].trim());
    }
    return dataRateRx.RX_106KB.toInt();
  }

  private int extractDataRateTx(String args[], int pos) {
    if (args.length > pos && !args[pos].isEmpty()) {
      return Integer.parseInt(args[pos].trim());
    }
    return dataRateTx.TX_106KB.toInt();
  }

  /**
   * Maps reader status codes, which checkAndDisplayError and mpcPiccResponseTime2 receive, to text
   * for error messages.
   */
  public enum ErrorCode {

    DLLCOMERROR(-1, "Timeout"),
    DLLNOAPIABORT(-5, "The current firmware doesn't implement the Abort process"),
    DLLDESYNCHRO(-6, "Usb communication not synchronized"),
    DLL_UNABLE_TO_RETRIEVE_IPADDRESS(-8, "Unable o retrieve IP address"),
    DLL_USB_ALREADY_ALLOCATED(-9, "Unable to enumerate Usb devices because Usb connection is already active"),
    RET_UNKNOWN_COMMAND(0x0001, "< ERR# 0001"),
    RET_INVALID_PARAMETER(0x0003, "Invalid parameters"),
    RET_BAD_PARMS(0x0006, "Invalid parameters number"),
    RET_BAD_POINTER(0x0011, "Invalid pointer"),
    RET_NOTAVAILABLE(0x0012, "This command is not available"),
    RET_INVALID_EEPROM(0x0017, "System EEPROM contains invalid configuration"),
    RET_INVALID_USER_CALIB(0x0018, "SLOT EEPROM contains invalid user calibration table"),
    RET_INVALID_SYS_CALIB(0x0019, "SLOT EEPROM contains invalid factory calibration table"),
    RET_MEMORY_ALLOC(0x001A, "Memory allocation fail"),
    RET_INVALID_COUPLER_NUMBER(0x001B, "This coupler number does not exist or is not functionnal"),
    RET_COUPLER_NOT_DETECTED(0x001C, "This coupler number was not detected"),
    RET_API_NOT_AVAILABLE(0x001D, "API not available on this resource"),
    RET_SYSTEM_TIMEOUT(0x001E, "Abnormal timeout occurs"),
    RET_BUFFER_TOO_SMALL(0x001F, "During API call buffer parameter size is too small"),
    RET_COUPLER_ABORT(0x0020, "ABORT command occurs on this coupler"),
    RET_INVALID_DRIVER_MODULE(0x0021, "The driver for this SLOT does not loaded"),
    RET_RECOVERY_MODE(0x0035, "FPGA failed to load. A recovery FPGA is loaded instead"),
    RET_NOT_INITIALIZED(0x0036, "Device or resource not initialized"),
    RET_ALREADY_INITIALIZED(0x0037, "Device or resource already initialized"),
    RET_INIT_FAILED(0x0038, "Device or resource initialization failed"),
    RET_BUSY(0x0039, "Device or resource busy"),
    CRET_TIMEOUT(0xCA, "Timeout occurs during card data read"),
    CRET_OVERRUN(0xCC, "Overrun occurs during card data read"),
    CRET_PARITY(0xCD, "Parity error occurs during card data read"),
    CRET_FRAME_NOT_COMPLETE(0xCE, "During card data read there is not enough data"),
    CRET_INVALID_ACK(0xD0, "Invalid procedure byte"),
    CRET_INVALID_RESET(0xD1, "Invalid ATR"),
    CRET_WRONG_VCC(0xD3, "Vcc must be ON"),
    CRET_MUTE(0xD9, "Card mute"),
    CRET_ABSENT(0xDA, "Card absent"),
    CRET_IRQ(0xDB, "IRQ occurs"),
    CRET_WRONG_PTS(0xDC, "This card doesn't support this PPS"),
    CRET_TIMEOUT_NULL_BYTE(0xE6, "During NULL byte exchange NULL byte timeout occurs"),
    CRET_WRONG_PPS_RESPONSE(0xE7, "Wrong PPS response"),
    CRET_ANTITEARING(0xF0, "Command aborted due to Antitearing function"),
    CRET_STOPWATCH_OVERRRUN(0xF1, "Time measure during StopWatch command exceeds the time max."),
    CRET_ISO_NOT_OPEN(0x104, "Iso mode not selected"),
    CRET_T1_BWT_TIMEOUT(0xFA, "BWT timeout"),
    CRET_T1_IFSD_OVERFLOW(0xFB, "IFSD overflow on block send by the card"),
    CRET_T1_WRONG_EDC(0xFC, "A block send by the card contains invalid CRC or LRC"),
    CRET_T1_CWT_TIMEOUT(0xFD, "CWT timeout"),
    CRET_T1_OVERRUN(0xFE, "Overrun occurs during card data read"),
    CRET_T1_PARITY(0xFF, "Parity error occurs during card data read"),
    CRET_T1_CARD_CHAIN_ABORT(0x100, "During dialogue the card send a S-block ABORT"),
    CRET_T1_RESYNCH_CANCEL(0x101, "No free error after 3 S-block RESYNCH request"),
    CRET_T1_WRONG_CURRENT_PROTOCOL(0x102, "Invalid API call for the current protocol T=0 or T=1"),
    CRET_T1_WRONG_NODE_ADRESS(0x103, "Wrong nod address in NAD byte of prologue field"),
    CRET_USB_NOT_OPEN(0x122, "Channel not open"),
    CRET_USB_DEVICES_OVERFLOW(0x123, "Device table overflow"),
    CRET_USB_DEVICES_BAD_ADDRESS(0x124, "Invalid address"),
    CRET_USB_STALL(0x125, "USB was in stall sate"),
    CRET_USB_TIMEOUT(0x126, "Timeout occurs during USB exchange"),
    CRET_USB_MEMORY(0x127, "USB memory test fail"),
    CRET_USB_ABSENT(0x128, "Device not detected"),
    CRET_USB_ENUMERATION_ERROR(0x129, "Enumeration process failed"),
    CRET_USB_UNEXPECTED_ANSWER(0x12A, "Wrong USB response"),
    CRET_USB_NOT_ACTIVATED(0x12B, "Usb device has not been activated yet"),
    CRET_USB_OVERRUN_DETECTED(0x12C, "Usb overrun detected"),
    CRET_USB_NOT_IMPLEMENTED(0x12D, "USB not implemented"),
    CRET_CONCURRENT_IO_CONFLICT(0x15C, "ConcurrentIO not supported or activated or blocking mode conflict"),
    CRET_WRONG_MODE_SELECTED(0x15D, "Unable to open the selected mode,"),
    CRET_SWP_NOT_OPEN(0x172, "Swp mode not selected or unavailable"),
    CRET_SWP_RX_ERROR(0x173, "Error in Swp reception"),
    CRET_SWP_RX_OVERRUN(0x174, "Overrun during Swp reception"),
    ERR_TIMEOUTRX(0x190, "Reception timeout has been reached"),
    ERR_COLLISION(0x191, "Collision TYPE A detected"),
    ERR_ANTICOL_FAILED(0x192, "Anticollision type A has failed"),
    ERR_PARITY(0x193, "Parity error detected (type A)"),
    ERR_BITCOUNTERR(0x195, "Received invalid number of bits (type A)"),
    ERR_SELECT_FAILED(0x196, "Select command failed (type A)"),
    ERR_CRC(0x197, "CRC received not valid"),
    ERR_ANSWER_TO_HALT_DETECTED(0x199, "Picc type A responds to HALT command"),
    ERR_ATS_INVALID_LENGTH(0x19A, "ATS invalid length"),
    ERR_INVALID_ATS_CRC(0x19B, "invalid ATS crc"),
    ERR_INVALID_ATS_T0(0x19C, "invalid ATS T0"),
    ERR_INVALID_ATS_FSCI(0x19D, "INVALID ATS FSCI"),
    ERR_INVALID_ATS_FWI(0x19E, "INVALID ATS FWI"),
    ERR_INVALID_ATS_TC1(0x19F, "INVALID ATS TC1"),
    ERR_INVALID_ATS_TA1(0x1A0, "INVALID ATS TA1"),
    ERR_INVALID_ANSWER_TO_HALT(0x1A2, "answer to halt command is not valid"),
    ERR_WRONG_ATTRIB(0x1A3, "attrib content is wrong or not supported (MPC_SendATTRIB)"),
    ERR_DESELECT_SENT(0x1A4, "DESELECT command sent due to invalid exchange in the protocol 14443-4"),
    ERR_DATA_RATE_NOT_SUPPORTED(0x1A5, "data rate not supported (API MPC_SelectDataRate)"),
    ERR_INVALID_ANSWER_TO_DESELECT(0x1A6, "DESELECT command return error"),
    ERR_RF_FIELD_TOO_LOW(0x1A7, "RF field is two low"),
    ERR_NO_AVAILABLE_SAMPLE(0x1A8, "no available sample for load modulation value"),
    ERR_TIMEOUTRX_CMD1(0x1A9, "no answer after the first command (API MPC_TEST ( TEST_FDT_PICCPCD_A/B)"),
    ERR_TIMEOUTTX(0x1AA, "End of transmission not detected (API MPC_TEST)"),
    ERR_UNEXPECTED_RX(0x1AB, "Unexpected RX frame received"),
    ERR_FELICA_INVALID_LENGTH(0x1AE, "received invalid length (type FeliCa)"),
    ERR_FELICA_INVALID_SYNC_CODE(0x1AF, "received invalid sync code (type FeliCa)"),
    ERR_PPS_INVALID_PARAMETER(0x1B0, "invalid parameter passed to the API MPC_SendPPS"),
    ERR_PPS_INVALID_ANSWER(0x1B1, "received invalid answer from the PPS command"),
    CRET_LLC_NOT_OPEN(0x320, "LLC driver not started"),
    CRET_LLC_INVALID_FRAME(0x321, "Not a valid LLC frame"),
    CRET_LLC_NOT_ACTIVATED(0x322, "Activation not done"),
    CRET_SHDLC_LINK_NOT_ESTABLISHED(0x325, "Shdlc link has not been established"),
    CRET_CLT_INVALID_FRAME(0x32A, "invalid clt frame format"),
    CRET_USBIC_NOT_OPEN(0x352, "Channel USB-IC not open"),
    CRET_USBIC_WRONG_VCC(0x353, "Vcc voltage incompatible with USB-IC");

    private final int value;
    private final String name;

    ErrorCode(int value, String name) {
      this.value = value;
      this.name = name;
    }

    public int getValue() {
      return value;
    }

    public static String getDescription(int errorCode) {
      // Linear search that returns the text of the first matching code, e.g. 0xDA gives "Card
      // absent"; an unknown code gives "No description available".
      String description = "No description available";

      for (ErrorCode func : ErrorCode.values()) {
        if (func.getValue() == errorCode) {
          description = func.name;
          break;
        }
      }

      return description;
    }
  }
}
