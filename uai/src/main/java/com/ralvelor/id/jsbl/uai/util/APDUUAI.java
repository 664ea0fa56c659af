package com.ralvelor.id.jsbl.uai.util;

import com.ralvelor.id.jsbl.uai.api.util.UAIAPIException;
import com.ralvelor.id.jsbl.uai.api.util.Utils;
import com.ralvelor.id.jsbl.util.JSBLException;
import com.ralvelor.id.jsbl.util.JSBLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This class stands for a single APDU
 * 
 */
public class APDUUAI {

  private byte cla;
  private byte ins;
  private byte p1;
  private byte p2;
  /**
   * Lc is kept as hex text: one byte (e.g. "C8") or three bytes starting with 00 (e.g. "000280").
   */
  private String lc;
  private byte sw1;
  private byte sw2;
  private byte[] data;

  // CLA values
  public static final byte CLA_DATA = (byte) 0xA1;
  public static final byte CLA_TRIGGER = (byte) 0x4F;

  // INS values
  public static final byte TYPE_TRIGGER = (byte) 0x70;
  public static final byte TYPE_DATA_CCI = (byte) 0xAA;
  public static final byte TYPE_DATA_JCI = (byte) 0xBB;

  // Trigger P1 and P2 values
  private static final byte P1_TRIGGER = (byte) 0x80;
  private static final byte P2_TRIGGER = (byte) 0x13;

  // Output syntax
  public enum outputSyntax {
    APDU, JCSH
  }

  public APDUUAI(byte cla, byte ins) {
    this.cla = cla;
    this.ins = ins;

  }

  /**
   * Creates an APDUUAI object from its header bytes, Lc and data
   */
  private APDUUAI(byte cla, byte ins, byte p1, byte p2, String lc, byte[] data) {
    this.cla = cla;
    this.ins = ins;
    this.p1 = p1;
    this.p2 = p2;
    this.lc = lc;
    this.data = data;

  }

  /**
   * Creates an APDUUAI object from a hex String representing an APDU
   * 
   * @param apduAsString
   *          representing an APDU
   */
  public static APDUUAI fromHexString(String apduAsString) {
    // Take the hex string as a byte array
    byte[] apduData = JSBLUtil.hexStringToByteArray(apduAsString);
    // Needs at least five bytes, or seven when the first Lc byte is 00; shorter input throws
    // ArrayIndexOutOfBoundsException.
    int offset = 0;

    // Extract cla, ins, p1 and p2
    byte cla = apduData[offset++];
    byte ins = apduData[offset++];
    byte p1 = apduData[offset++];
    byte p2 = apduData[offset++];
    byte lcByte1 = apduData[offset++];
    byte[] lcBytes;
    // A first Lc byte of 00 marks the three-byte form: 00 followed by two length bytes.
    if (lcByte1 == (byte) 0x00) {
      // Lc is three bytes long
      lcBytes = new byte[3];
      lcBytes[0] = lcByte1;
      lcBytes[1] = apduData[offset++];
      lcBytes[2] = apduData[offset++];
    } else {
      // Lc is one byte long
      lcBytes = new byte[1];
      lcBytes[0] = lcByte1;
    }

    // Get the data
    byte[] data = JSBLUtil.getSubByteArray(apduData, offset);

    // Everything after Lc becomes data, and the Lc value is not checked against it. sw1 and sw2
    // stay 00.
    return new APDUUAI(cla, ins, p1, p2,
        JSBLUtil.byteArrayToHexString(lcBytes), data);
  }

  /*
   * Sets the data for the APDUUAI
   * 
   * @param data datat to be sent
   */
  public void setData(byte[] data) {
    // The expected status word defaults to 90 00.
    setData(data, (byte) 0x90, (byte) 0x00);
  }

  /**
   * Sets the data for the APDUUAI which expects a response
   * 
   * @param data
   *          data to be sent
   * @param sw1
   *          Status Response
   * @param sw2
   *          Status Response
   */
  public void setData(byte[] data, byte sw1, byte sw2) {
    JSBLUtil.checkParamNotNull(data);

    // Lc is derived from the data length here, so it always matches the data set by this method.
    this.lc = getLc(data.length);
    this.data = data;
    this.sw1 = sw1;
    this.sw2 = sw2;
  }

  /**
   * Sets P1 and P2
   * 
   * @param p1
   *          P1
   * @param p2
   *          P2
   */
  public void setP(byte p1, byte p2) {
    this.p1 = p1;
    this.p2 = p2;
  }

  /*
   * Generates the LC value from the given integer of the given amount of byte
   */
  private String getLc(int length) {
    // Convert the length to an integer (hex string format)
    String dataLen = Integer.toHexString(length);

    // Eight bit or sixteen bit Lc?
    byte[] lcBytes = null;
    // toHexString gives at most two digits up to 0xFF, e.g. 200 -> "c8" -> Lc C8. Length 0 gives
    // Lc 00.
    if (dataLen.length() <= 2) {
      // 8 bit Lc
      lcBytes = new byte[1];
      lcBytes[0] = (JSBLUtil.hexStringToInteger(dataLen)).byteValue();
    } else {
      // 16 bit Lc
      lcBytes = new byte[3];
      // Longer lengths are right-aligned into three bytes, e.g. 640 = 0x280 gives {02, 80} and Lc
      // 000280. toByteArray may add a sign byte (0x8000 gives 00 80 00), which still fits.
      byte[] bytes = BigInteger
          .valueOf(JSBLUtil.hexStringToInteger(dataLen).intValue()).toByteArray();
      System.arraycopy(bytes, 0, lcBytes, lcBytes.length - bytes.length,
          bytes.length);
    }

    return JSBLUtil.byteArrayToHexString(lcBytes);

  }

  @Override
  public String toString() {
    return toString(outputSyntax.JCSH);
  }

  public String toString(outputSyntax outputSyntax) {
    StringBuffer sbAPDU = new StringBuffer("");

    // JCSH adds the /send prefix and, after a space, the expected status word. APDU syntax gives
    // only the raw command hex.
    if (outputSyntax == APDUUAI.outputSyntax.JCSH) {
      // Commando for the JCSH shell
      sbAPDU.append("/send ");
    }

    // Add the APDU bytes as a string
    sbAPDU.append(JSBLUtil.byteToHexString(cla));
    sbAPDU.append(JSBLUtil.byteToHexString(ins));
    sbAPDU.append(JSBLUtil.byteToHexString(p1));
    sbAPDU.append(JSBLUtil.byteToHexString(p2));
    sbAPDU.append(lc);
    sbAPDU.append(JSBLUtil.byteArrayToHexString(data));

    if (outputSyntax == APDUUAI.outputSyntax.JCSH) {
      // Data exchange
      sbAPDU.append(" " + JSBLUtil.byteToHexString(sw1) + JSBLUtil.byteToHexString(sw2));
    }

    return sbAPDU.toString();
  }

  private static final byte[] DATA_TRIGGER = {0x4A, 0x55, 0x41, 0x49};

  public static final int LC_MAX_VALUE = 640;
  public static final byte P2_DATA_ONLYORLAST = 0x00;
  public static final byte P2_DATA_MOREDATA = 0x01;

  /**
   * Take a array of bytes and converts it to a list of APDUs, splitting the
   * data to meet length restrictions
   * 
   * @param f
   *          the file
   * @param outputSyntax
   *          apdu or jcsh output
   * @param dataType
   *          Can be data_cci (0xAA) or data_jci(0xBB).
   * @return List of UAIAPDUS
   * @throws JSBLException
   *           if unexpected data type
   */
  public static List<String> byteArrayToUAIAPDU(byte[] f,
      outputSyntax outputSyntax, byte dataType) throws JSBLException {
    JSBLUtil.checkParamNotNull(f);
    return byteArrayToUAIAPDU(f, outputSyntax, dataType,
        Integer.valueOf(LC_MAX_VALUE));
  }

  /**
   * Take a array of bytes and converts it to a list of APDUs, splitting the
   * data to meet length restrictions
   * 
   * @param f
   *          the file
   * @param outputSyntax
   *          apdu or jcsh output
   * @param dataType
   *          Can be data_cci (0xAA) or data_jci(0xBB).
   * @param maxSize
   *          maximum number of data bytes per APDU
   * @return List of UAIAPDUS
   * @throws JSBLException
   *           if unexpected data type
   */
  public static List<String> byteArrayToUAIAPDU(byte[] f,
      outputSyntax outputSyntax, byte dataType, Integer maxSize)
      throws JSBLException {
    JSBLUtil.checkParamNotNull(f);
    // null falls back to LC_MAX_VALUE, which is 640 data bytes per APDU.
    if (maxSize == null) {
      maxSize = Integer.valueOf(LC_MAX_VALUE);
    }
    // Only the CCI and JCI data types get past this check.
    if (dataType != TYPE_DATA_CCI && dataType != TYPE_DATA_JCI) {
      throw new JSBLException("Only applies to UAI CCI and JCI");
    }

    // Goes into P1 of each chunk. As a byte it wraps back to 00 after FF, on the 257th APDU.
    byte sequenceCounter = 0; // encoding chaining counter, incremented on every
    // sent packet
    APDUUAI apdu;

    // Trigger APDU
    if (dataType == TYPE_TRIGGER) {
      // CLA and INS
      apdu = new APDUUAI(CLA_TRIGGER, TYPE_TRIGGER);
      apdu.setP(P1_TRIGGER, P2_TRIGGER);
      apdu.setData(DATA_TRIGGER);
    } else if (dataType == TYPE_DATA_CCI) {
      apdu = new APDUUAI(CLA_DATA, TYPE_DATA_CCI);
    } else if (dataType == TYPE_DATA_JCI) {
      apdu = new APDUUAI(CLA_DATA, TYPE_DATA_JCI);
    } else {
      throw new JSBLException("Unexpected APDU data type");
    }

    // One APDU object is reused for every chunk. Its text is taken right after setData, so each
    // list entry holds that chunk's values.
    List<String> output = new LinkedList<String>();

    boolean moreData = true;
    int curPosition = 0;
    // Split the data bytes to meet length restrictions
    int length = maxSize.intValue();
    // With 1500 bytes and maxSize 640, the chunks are 640, 640 and 220 bytes, with P1 00, 01, 02
    // and P2 01, 01, 00. An exact multiple ends on a full chunk with P2 00 and no empty trailing
    // APDU. Empty input still yields one APDU with Lc 00 and no data.
    while (moreData) {
      if (curPosition + maxSize.intValue() >= f.length) {
        length = f.length - curPosition;
        moreData = false;
      }

      // Encoding format of command
      apdu.setP(sequenceCounter++, moreData ? P2_DATA_MOREDATA
          : P2_DATA_ONLYORLAST);

      // Copy the data
      apdu.setData(Arrays.copyOfRange(f, curPosition, curPosition + length));
      // Add APDU to list
      output.add(apdu.toString(outputSyntax));

      // Update the positions
      curPosition += length;
    }
    return output;
  }

  public byte getCla() {
    return cla;
  }

  public byte getIns() {
    return ins;
  }

  public byte getP1() {
    return p1;
  }

  public byte getP2() {
    return p2;
  }

  /**
   * Maps each constant to the matching outputSyntax value.
   */
  public enum apduOutputSyntax {
    APDU(outputSyntax.APDU), JCSH(outputSyntax.JCSH);

    private final outputSyntax value;

    apduOutputSyntax(outputSyntax value) {
      this.value = value;
    }

    public outputSyntax getValue() {
      return value;
    }
  };

  /**
   * Maps each type to its INS byte. byteArrayToUAIAPDU accepts only DATA_CCI and DATA_JCI, so
   * TRIGGER ends in a UAIAPIException from fileToUAIAPDUFile.
   */
  public enum apduType {
    TRIGGER(APDUUAI.TYPE_TRIGGER), DATA_CCI(APDUUAI.TYPE_DATA_CCI), DATA_JCI(
        APDUUAI.TYPE_DATA_JCI);

    private final byte value;

    apduType(byte value) {
      this.value = value;
    }

    public byte getValue() {
      return value;
    }
  };

  /**
   * Splits the input file into APDU strings, writes them joined to outputFile and returns them. A
   * JSBLException from the conversion is rethrown as UAIAPIException.
   */
  public static List<String> fileToUAIAPDUFile(File inputFile,
      File outputFile, apduOutputSyntax apduOutputSyntax, apduType apduType,
      Integer maxSize) throws UAIAPIException, IOException {
    JSBLUtil.checkParamNotNull(inputFile);
    JSBLUtil.checkParamNotNull(outputFile);
    // Checked first so that a missing file is reported with its absolute path.
    if (!inputFile.exists()) {
      throw new FileNotFoundException(inputFile.getAbsolutePath()
          + " - Input File not exist");
    }
    List<String> res = null;
    try {
      res = APDUUAI
          .byteArrayToUAIAPDU(JSBLUtil.readFileToByteArray(inputFile),
              apduOutputSyntax.getValue(), apduType.getValue(), maxSize);
      String string = Utils.joinListOfStrings(res);
      Utils.saveToFile(string, outputFile);
    } catch (JSBLException e) {
      throw new UAIAPIException(e);
    }
    return res;
  }
}
