/*
 * Drives a contactless card reader through a native library wrapper and implements
 * MPReaderTerminal on top of it. The constructor loads the shared wrapper, and init parses a
 * colon-separated connection string into port, resource id, coupler, card type and data rates.
 * open opens the communication once per JVM, guarded by a static flag, then opens the resource.
 * getAtr resets the RF field, activates a Type A or Type B card and sets the data rate. sendApdu
 * either handles CLA 0xFF pseudo APDUs locally (log level, device log file, raw reader commands)
 * or packs the APDU into header, Lc, data and Le for MPC_SendAPDU and appends SW1 SW2. close
 * switches the field off, stops any logging, then closes the resource and, if that succeeds, the
 * communication.
 */
package com.ralvelor.id.javacard.wrapper.mp300;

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

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

/* MP300 reader terminal
 * accessed through the mp300 dll
*/
public class MP300Terminal implements MPReaderTerminal {

	/*
	 * Unit used when selecting the field strength
	 */
	public enum unitStrength {
		/**
		 * toInt gives the unit code passed to MPC_SelectFieldStrength; the code here uses only
		 * UNIT_PER_CENT, with 0 to switch the field off and 100 to switch it on.
		 */
		UNIT_PER_CENT(1), UNIT_PER_THOUSAND(4);
		int _value = 1;

		unitStrength(int value) {
			_value = value;
		}

		public int toInt() {
			return _value;
		}
	}

	public enum dataRateRx {
		/**
		 * The numbers are what MPC_SelectDataRate receives; init parses a raw integer from the
		 * connection string, so this enum only supplies the 106 default and any parsed value is
		 * passed on as given.
		 */
		RX_106KB(106), RX_212KB(212), RX_424KB(424), RX_848KB(848), RX_1695KB(1695), RX_3390KB(3390), RX_6780KB(6780);
		int _value = 1;

		dataRateRx(int value) {
			_value = value;
		}

		public int toInt() {
			return _value;
		}
	}

	public enum dataRateTx {
		/**
		 * Same scheme as dataRateRx for the transmit direction; TX_106KB supplies the default used
		 * when the connection string has no seventh field.
		 */
		TX_106KB(106), TX_212KB(212), TX_424KB(424), TX_848KB(848), TX_1695KB(1695), TX_3390KB(3390), TX_6780KB(6780);
		int _value = 1;

		dataRateTx(int value) {
			_value = value;
		}

		public int toInt() {
			return _value;
		}
	}

	public enum cardTypes {
		/**
		 * The byte is passed to MPC_SelectType; tclReset goes on to activate only TYPE_A and
		 * TYPE_B and returns null for the other types.
		 */
		TYPE_A((byte) 1), TYPE_B((byte) 2), TYPE_MIFARE((byte) 3), TYPE_VICINITY((byte) 4), TYPE_FELICA((byte) 5);
		byte _value = 1;

		cardTypes(byte value) {
			_value = value;
		}

		public byte toByte() {
			return _value;
		}
	}

	// Function return codes of the reader library with their descriptions
	public enum ErrorCode {

		/**
		 * Negative codes are the DLL-side results and positive ones come grouped by range (2xx
		 * card reader, 29x-30x USB, 4xx contactless, 8xx LLC/CLT/USB-IC); getDescription matches
		 * on the number alone.
		 */
		DLLCOMERROR(-1, "Timeout"),
		DLLNOAPIABORT(-5, "The current firmware doesn't implement the Abort process"),
		DLLDESYNCHRO(-6, "Usb communication not synchronized"),
		DLL_UNABLE_TO_RETRIEVE_IPADDRESS(-8, "Unable o retrieve IP address"),
		DLL_USB_ALREADY_ALLOCATED(-9,
				"Unable to enumerate Usb devices because Usb connection is already active"),
		RET_UNKNOWN_COMMAND(1, "< ERR# 0001"),
		RET_INVALID_PARAMETER(3, "Invalid parameters"),
		RET_BAD_PARMS(6, "Invalid parameters number"),
		RET_BAD_POINTER(17, "Invalid pointer"),
		RET_NOTAVAILABLE(18, "This command is not available"),
		RET_INVALID_EEPROM(23, "System EEPROM contains invalid configuration"),
		RET_INVALID_USER_CALIB(24, "SLOT EEPROM contains invalid user calibration table"),
		RET_INVALID_SYS_CALIB(25, "SLOT EEPROM contains invalid factory calibration table"),
		RET_MEMORY_ALLOC(26, "Memory allocation fail"),
		RET_INVALID_COUPLER_NUMBER(27, "This coupler number does not exist or is not functionnal"),
		RET_COUPLER_NOT_DETECTED(28, "This coupler number was not detected"),
		RET_API_NOT_AVAILABLE(29, "API not available on this resource"),
		RET_SYSTEM_TIMEOUT(30, "Abnormal timeout occurs"),
		RET_BUFFER_TOO_SMALL(31, "During API call buffer parameter size is too small"),
		RET_COUPLER_ABORT(32, "ABORT command occurs on this coupler"),
		RET_INVALID_DRIVER_MODULE(33, "The driver for this SLOT does not loaded"),
		RET_RECOVERY_MODE(53, "FPGA failed to load. A recovery FPGA is loaded instead"),
		RET_NOT_INITIALIZED(54, "Device or resource not initialized"),
		RET_ALREADY_INITIALIZED(55, "Device or resource already initialized"),
		RET_INIT_FAILED(56, "Device or resource initialization failed"),
		RET_BUSY(57, "Device or resource busy"),

		/* Card Reader functionnalist codes: 200 -> 299 */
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
		CRET_STOPWATCH_OVERRRUN(241,
				"Time measure during StopWatch command exceeds the time max."),
		CRET_ISO_NOT_OPEN(260, "Iso mode not selected"),
		CRET_T1_BWT_TIMEOUT(250, "BWT timeout"),
		CRET_T1_IFSD_OVERFLOW(251, "IFSD overflow on block send by the card"),
		CRET_T1_WRONG_EDC(252, "A block send by the card contains invalid CRC or LRC"),
		CRET_T1_CWT_TIMEOUT(253, "CWT timeout"),
		CRET_T1_OVERRUN(254, "Overrun occurs during card data read"),
		CRET_T1_PARITY(255, "Parity error occurs during card data read"),
		CRET_T1_CARD_CHAIN_ABORT(256, "During dialogue the card send a S-block ABORT"),
		CRET_T1_RESYNCH_CANCEL(257, "No free error after 3 S-block RESYNCH request"),
		CRET_T1_WRONG_CURRENT_PROTOCOL(258,
				"Invalid API call for the current protocol T=0 or T=1"),
		CRET_T1_WRONG_NODE_ADRESS(259, "Wrong nod address in NAD byte of prologue field"),

		/* USB functionnality error codes */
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
		CRET_CONCURRENT_IO_CONFLICT(348,
				"ConcurrentIO not supported or activated or blocking mode conflict"),
		CRET_WRONG_MODE_SELECTED(349, "Unable to open the selected mode,"),

		/* Swp functionnlity error codes */
		CRET_SWP_NOT_OPEN(370, "Swp mode not selected or unavailable"),
		CRET_SWP_RX_ERROR(371, "Error in Swp reception"),
		CRET_SWP_RX_OVERRUN(372, "Overrun during Swp reception"),

		ERR_TIMEOUTRX(400, "Reception timeout has been reached"),
		ERR_COLLISION(401, "Collision TYPE A detected"),
		ERR_ANTICOL_FAILED(402, "Anticollision type A has failed"),
		ERR_PARITY(403, "Parity error detected (type A)"),
		ERR_BITCOUNTERR(405, "Received invalid number of bits (type A)"),
		ERR_SELECT_FAILED(406, "Select command failed (type A)"),
		ERR_CRC(407, "CRC received not valid"),
		ERR_ANSWER_TO_HALT_DETECTED(409, "Picc type A responds to HALT command"),
		ERR_ATS_INVALID_LENGTH(410, "ATS invalid length"),
		ERR_INVALID_ATS_CRC(411, "invalid ATS crc"),
		ERR_INVALID_ATS_T0(412, "invalid ATS T0"),
		ERR_INVALID_ATS_FSCI(413, "INVALID ATS FSCI"),
		ERR_INVALID_ATS_FWI(414, "INVALID ATS FWI"),
		ERR_INVALID_ATS_TC1(415, "INVALID ATS TC1"),
		ERR_INVALID_ATS_TA1(416, "INVALID ATS TA1"),
		ERR_INVALID_ANSWER_TO_HALT(418, "answer to halt command is not valid"),
		ERR_WRONG_ATTRIB(419, "attrib content is wrong or not supported (MPC_SendATTRIB)"),
		ERR_DESELECT_SENT(420,
				"DESELECT command sent due to invalid exchange in the protocol 14443-4"),
		ERR_DATA_RATE_NOT_SUPPORTED(421, "data rate not supported (API MPC_SelectDataRate)"),
		ERR_INVALID_ANSWER_TO_DESELECT(422, "DESELECT command return error"),
		ERR_RF_FIELD_TOO_LOW(423, "RF field is two low"),
		ERR_NO_AVAILABLE_SAMPLE(424, "no available sample for load modulation value"),
		ERR_TIMEOUTRX_CMD1(425,
				"no answer after the first command (API MPC_TEST ( TEST_FDT_PICCPCD_A/B)"),
		ERR_TIMEOUTTX(426, "End of transmission not detected (API MPC_TEST)"),
		ERR_UNEXPECTED_RX(427, "Unexpected RX frame received"),
		ERR_FELICA_INVALID_LENGTH(430, "received invalid length (type FeliCa)"),
		ERR_FELICA_INVALID_SYNC_CODE(431, "received invalid sync code (type FeliCa)"),
		ERR_PPS_INVALID_PARAMETER(432, "invalid parameter passed to the API MPC_SendPPS"),
		ERR_PPS_INVALID_ANSWER(433, "received invalid answer from the PPS command"),

		/* LLC functionnalities error codes */
		CRET_LLC_NOT_OPEN(800, "LLC driver not started"),
		CRET_LLC_INVALID_FRAME(801, "Not a valid LLC frame"),
		CRET_LLC_NOT_ACTIVATED(802, "Activation not done"),
		CRET_SHDLC_LINK_NOT_ESTABLISHED(805, "Shdlc link has not been established"),

		/* CLT level error codes */
		CRET_CLT_INVALID_FRAME(810, "invalid clt frame format"),

		/* USB-IC error codes */
		CRET_USBIC_NOT_OPEN(850, "Channel USB-IC not open"),
		CRET_USBIC_WRONG_VCC(851, "Vcc voltage incompatible with USB-IC");

		/**
		 * value is the code compared against library return values; name is the text that
		 * getDescription returns and that checkAndDisplayError puts in quotes.
		 */
		private final int value;
		private final String name;

		ErrorCode(int value, String name) {
			this.value = value;
			this.name = name;
		}

		/**
		 * Get the integer value of this return code.
		 */
		public int getValue() {
			return value;
		}

		/*
		 * Get the description of a return code
		 */
		public static String getDescription(int value) {
			// Linear search over all constants that stops at the first match; an unknown code such
			// as 999 keeps this default text.
			String ret = "No description available";
			for (ErrorCode ec : ErrorCode.values()) {
				if (ec.getValue() == value) {
					ret = ec.name;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * Hour is not zero-padded, so 09:05:03.042 formats as "9:05:03:042"; used only by
	 * getTimeStamp.
	 */
	private SimpleDateFormat simple_date_format = new SimpleDateFormat("H:mm:ss:SSS");

	public Pointer pointer = null;
	/**
	 * Static, so it is shared by every instance in the JVM: open calls OpenCommunication only
	 * while it is false, and tclClose clears it once the resource has been closed with result 0.
	 */
	private static boolean openCommunicationCalled = false; // mpOpenComm done?

	/**
	 * Coupler and resource id start at the same values as CPLN_DEFAULT and RESID_DEFAULT; init
	 * overwrites them along with card type and data rates.
	 */
	private byte couplerNumber = 0x01;
	private int resid = 122;
	private byte cardType = cardTypes.TYPE_A.toByte();
	private int dataRateRX = dataRateRx.RX_106KB.toInt();
	private int dataRateTX = dataRateTx.TX_106KB.toInt();
	/**
	 * Set only when tclReset completes every step; tclClose switches the field off only while this
	 * is true and then clears it.
	 */
	private boolean card_activated = false;
	private int card_state = NOT_CONNECTED;
	/**
	 * atqa, uid and sak are filled only by a Type A activation; a Type B or failed activation
	 * leaves the values from the previous one.
	 */
	private int atqa = 0;
	private int uid = 0;
	private int sak = 0;
	/**
	 * Set only when both StartDownloadTo and MPS_OpenLog succeed, and cleared only when both
	 * MPS_CloseLog and MPS_EndDownload succeed.
	 */
	private boolean logging = false; // set to true once logging was started successfully
	// definition of apdu header byte offsets
	static final byte ISO7816_OFFSET_CLA = 0; // 1. byte
	static final byte ISO7816_OFFSET_INS = 1; // 2. byte
	static final byte ISO7816_OFFSET_P1 = 2; // 3. byte
	static final byte ISO7816_OFFSET_P2 = 3; // 4. byte
	static final byte ISO7816_OFFSET_Lc = 4; // 5. byte
	/**
	 * getErrorSW returns this very array for code 0, so callers receive a shared instance and must
	 * not modify it.
	 */
	static final byte[] SW_OK = { (byte) 0x90, (byte) 0x00 }; // return value for ok without further information

	// public constants for card state
	public static final int NOT_CONNECTED = 1;
	public static final int SLOT_EMPTY = 2;
	public static final int CARD_PRESENT = 4;
	public static final int ERROR = 8;
	/**
	 * After init this holds "port:serial", for example "USB:" when no serial number is given; open
	 * passes it to OpenCommunication.
	 */
	private String port = "USB";
	public static final String PORT_DEFAULT = "USB";
	public static final int RESID_DEFAULT = 122;
	public static final int CPLN_DEFAULT = 1; // default assume coupler number 1
	public static final int CARD_TYPE_DEFAULT = 0;
	/**
	 * Holds the activation response, the RATS answer for Type A or the REQB answer for Type B;
	 * close resets it to null.
	 */
	private byte[] atr = null;

	/**
	 * Set by pseudo APDU FF 01 with P1 as the level; at the default 0 only error messages are
	 * printed.
	 */
	private short logLevel = 0;

	private final int LOG_ERROR = 0; // error messages are logged to console.err
	private final int LOG_APDU = 1; // log error messages and command response (or toString(e)) hexadecimal
	private final int LOG_DETAILS = 2; // log error messages, command responses AND tracing and details

//-----------------------for test purpose ----------------------------

	// arguments: [connection string] [apdu in hex or file with one apdu per line]
	public static void main(String[] args) {
		// With no arguments init gets "", which splits into one empty field, so every value takes
		// its default and the port becomes "USB:".
		try {
			String port = "";
			if (args.length > 0) {
				port = args[0];
			}
			MP300Terminal t = new MP300Terminal();
			t.init(port);
			t.open();
			// getAtr runs the full activation; a null result means no APDU is sent, but close is
			// still called.
			if (t.getAtr() != null) {
				// if there us an apdu as parameter, send it
				try {
					if (args.length > 1) {
						File f = new File(args[1]);
						if (f.exists()) {
							// has file specified, read apdus from file
							FileInputStream fstream = new FileInputStream(args[1]);
							BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
							try {
							String strLine;
							// Read File Line By Line

							while ((strLine = br.readLine()) != null) {
								// All spaces are removed first, so "00 A4 04 00" becomes
								// "00A40400"; lines then starting with # or //, or left empty, are
								// skipped.
								if (!((strLine = strLine.replaceAll(" ", "")).startsWith("#")
										|| strLine.startsWith("//") || strLine.equals(""))) {
									t.sendApdu(hexStringToByteArray(strLine));
								}
							}
							} finally {
								br.close();
							}
						} else {
							// An argument that does not name an existing file is taken as a single
							// APDU in hex.
							t.sendApdu(hexStringToByteArray(args[1]));
						}
					}
				} catch (Exception e) {
					// Errors while sending are only printed, so the close that follows still runs.
					System.err.println(e.toString());
				}
			}
			t.close();
		} catch (MPReaderTerminalException e) {
			e.printStackTrace();
		}
	}

	// wrapper of the mp300 dll shared by all terminals
	private static MPReaderDllWrapper mp300Dll = null;
	/**
	 * Creating an instance also replaces the static charset, encoder and decoder with new UTF-8
	 * ones; a null MPReaderLib means the library did not load and the constructor throws.
	 */
	public MP300Terminal () throws MPReaderTerminalException {
		// get the dll wrapper
		mp300Dll = MPReaderDllWrapper.getInstance();
		if(MPReaderDllWrapper.MPReaderLib != null) {
			charset = Charset.forName("UTF-8");
			encoder = charset.newEncoder();
			decoder = charset.newDecoder();
		} else {
			throw new MPReaderTerminalException("Failed to load the dll");
		}
	}
	// ------------------ member functions from interface MPReaderTerminal

	// parameter format: port:serialNumber:resourceId:couplerNumber:cardType:dataRateRx:dataRateTx
	@Override
	public void init(String constructorParameter) {
		// logLevel is still 0 at this point for a new instance, so this detail-level message is
		// not printed unless the level was raised earlier.
		logMessage(String.format("init=%s", constructorParameter));

		try {
			// A null parameter keeps every current value. Example "USB:123:122:1:2:106:106" gives
			// port "USB:123", resid 122, coupler 1, card type 2 (TYPE_B) and 106 for both rates;
			// an empty field takes its default, and an empty port field keeps the current port
			// value.
			if (constructorParameter != null) {
				String param = new String(constructorParameter);
				String[] split = param.split(":");

				port = extractPort(split, 0);
				port += ":";
				port += extractConnSerialNumber(split, 1);
				port = port.trim();

				resid = extractResourceID(split, 2);
				couplerNumber = (byte) extractCouplerID(split, 3);

				cardType = extractCardType(split, 4);
				dataRateRX = extractDataRateRx(split, 5);
				dataRateTX = extractDataRateTx(split, 6);

			}
		} catch (Exception e) {
			// A NumberFormatException from a numeric field ends up here and is rethrown as
			// IllegalArgumentException with the original as cause.
			System.err.println(e.toString());
			throw new IllegalArgumentException(e.toString(), e);
		}
	}
	/**
	 * Returns true only for 0. For any other code it builds e.g. "MPC_RequestA Error Code 218 /
	 * 0xDA 'Card absent'"; a negative short widens to int, so -1 shows as 0xFFFFFFFF. It then
	 * either throws with that text or logs it at error level and returns false.
	 */
	private boolean checkAndDisplayError(int ret, String apiName, boolean throwException) throws Exception {
		if (ret != 0) {
			String s = String.format("%s Error Code %d / 0x%X '%s'", apiName, ret, ret, ErrorCode.getDescription(ret));
			if (throwException) {
				throw new Exception(s);
			}else {
				logErrorMessage(s);
			}
			return false;
		}
		return true;
	}

	/**
	 * The logging variant that the activation, APDU and logging steps use; it reports failure
	 * through the false result instead of throwing.
	 */
	private boolean checkAndDisplayError(int ret, String apiName) throws Exception {
		return checkAndDisplayError(ret, apiName, false);
	}

	/**
	 * Each failing step returns null right away and leaves card_activated and card_state
	 * unchanged; an exception is printed and also yields null.
	 */
	private byte[] tclReset() {
		try {
			// switch the field off and on again
			short ret = (short) mp300Dll.MPC_SelectFieldStrength((new Object[] { couplerNumber,
					unitStrength.UNIT_PER_CENT.toInt(), 0 }));
			logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));
			if (!checkAndDisplayError(ret, "MPC_SelectFieldStrength")) {
				return null;
			}
			ret = (short) mp300Dll.MPC_SelectFieldStrength((new Object[] { couplerNumber,
					unitStrength.UNIT_PER_CENT.toInt(), 100 }));
			logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));
			if (!checkAndDisplayError(ret, "MPC_SelectFieldStrength")) {
				return null;
			}

			try {
				// Puts a fixed 100 ms pause between switching the field back on and the first
				// protocol command.
				Thread.sleep(100);
			} catch (Exception ignore) {
			}

			// select the card protocol
			ret = (short) mp300Dll.MPC_SelectType((new Object[] { couplerNumber, cardType }));
			logMessage(String.format("MPC_SelectType ret: 0x%04X", ret));
			if (!checkAndDisplayError(ret, "MPC_SelectType")) {
				return null;
			}
			if (cardType == cardTypes.TYPE_A.toByte()) {
				// Type A sequence: REQA fills the ATQA, anticollision fills UID, length and SAK,
				// then RATS and PPS follow; the order of these calls must be kept.
				IntBuffer pATQBuffer = IntBuffer.allocate(1);
				ret = (short) mp300Dll.MPC_RequestA((new Object[] { new Integer(couplerNumber), pATQBuffer }));
				if (!checkAndDisplayError(ret, "MPC_RequestA")) {
					return null;
				}
				atqa = pATQBuffer.get();

				// uid keeps only the first int of this three-int buffer, and the reported length
				// is not used.
				IntBuffer pByUIDBuffer = IntBuffer.allocate(3);
				IntBuffer pLengthBuffer = IntBuffer.allocate(1);
				IntBuffer pSAKBuffer = IntBuffer.allocate(1);
				ret = (short) mp300Dll
						.MPC_AnticollA((new Object[] { new Integer(couplerNumber), pByUIDBuffer, pLengthBuffer,
								pSAKBuffer }));
				
				if (!checkAndDisplayError(ret, "MPC_AnticollA")) {
					return null;
				}

				sak = pSAKBuffer.get();
				uid = pByUIDBuffer.get();

				// Printed to stdout whatever the log level is.
				System.out.println(String.format("  ATQ = 0x%X\r\n  SAK = 0x%X\r\n  UID = 0x%X", atqa, sak, uid));

				// The 255-byte buffer receives the RATS answer; exactly the returned length is
				// copied into atr.
				ByteBuffer pRATSBuffer = ByteBuffer.allocate(255);
				IntBuffer pRATSLengthBuffer = IntBuffer.allocate(1);
				ret = (short) mp300Dll.MPC_SendRATS(
						(new Object[] { new Integer(couplerNumber), pRATSBuffer, pRATSLengthBuffer }));
				if (!checkAndDisplayError(ret, "MPC_SendRATS")) {
					return null;
				}
				int nLength = pRATSLengthBuffer.get();
				atr = new byte[nLength];
				pRATSBuffer.get(atr, 0, nLength);
				dumpHex("ATS: ", atr);
				// PPS is sent with fixed arguments after RATS and before the data rate is set.
				ret = (short) mp300Dll.MPC_SendPPS(
						(new Object[] { new Integer(couplerNumber), 0x01, 0x00, 0x00 }));

				if (!checkAndDisplayError(ret, "MPC_SendPPS")) {
					return null;
				}
			} else if (cardType == cardTypes.TYPE_B.toByte()) {
				// Type B uses a single REQB with a fixed AFI; its answer is stored in atr and
				// logged under the same "ATS: " tag.
				byte AFI = 0x01;
				ByteBuffer pATRBuffer = ByteBuffer.allocate(255);
				IntBuffer pATRLengthBuffer = IntBuffer.allocate(1);
				ret = (short) mp300Dll.MPC_RequestB(
						(new Object[] { new Integer(couplerNumber), AFI, pATRBuffer, pATRLengthBuffer }));
				if (!checkAndDisplayError(ret, "MPC_RequestB")) {
					return null;
				}
				int nLength = pATRLengthBuffer.get();
				atr = new byte[nLength];
				pATRBuffer.get(atr, 0, nLength);
				dumpHex("ATS: ", atr);
			} else {
				// Other card types are not activated.
				logErrorMessage(String.format("card activation for type %d not yet implemented", cardType));
				return null;
			}
			// Runs for both card types after activation; note the argument order is TX rate, then
			// RX rate.
			ret = (short) mp300Dll
					.MPC_SelectDataRate((new Object[] { new Integer(couplerNumber), dataRateTX, dataRateRX }));
			if (!checkAndDisplayError(ret, "MPC_SelectDataRate")) {
				return null;
			}

			// Reached only when every step returned 0, so a returned non-null ATR always comes
			// with CARD_PRESENT.
			card_activated = true;
			card_state = CARD_PRESENT;

			return atr;
		} catch (Exception e) {
			System.err.println(e.toString());
		}
		return null;
	}

	@Override
	public void open() {
		int nLenRead = 0;
		logMessage("open");
		// Only the first open in the JVM calls OpenCommunication; a failure throws a
		// RuntimeException and the flag stays false.
		if (!openCommunicationCalled) {
			short ret = (short) mp300Dll.OpenCommunication((new Object[] { new String(port) }));
			logMessage(String.format("OpenCommunication ret: 0x%04X", ret));
			if (ret == 0) {
				// no error open successful
				openCommunicationCalled = true;
			} else {
				// Timeout, not found return with error
				throw new RuntimeException("Failed to open the reader terminal ");
			}
		}
		// get mp300dll version
		ByteBuffer verBuffer = ByteBuffer.allocate(256);
		short ret = (short) mp300Dll.MPS_GetVersion((new Object[] { verBuffer }));
		// the buffer is padded with zeros, which are removed from the decoded string
		logMessage(String.format("MPS_GetVersion ret: 0x%04X", ret) + " verBuffer=" + bb_to_str(verBuffer).replaceAll("\0",""));

		// The resource is identified by the pair resid and coupler number; these same values are
		// used for every later close.
		ret = (short) mp300Dll.MPOS_OpenResource(
				(new Object[] { resid, couplerNumber, MPReaderTerminal.BlockingMode.BLOCKING.toInt() }));
		logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));
		// A failed blocking open is followed by a close and a second open in OVERRIDE mode. The
		// DLL parameters are set only when that second open succeeds, and its failure throws.
		if (ret != 0) {
			// The resource is closed before it is opened again in OVERRIDE mode.
			ret = (short) mp300Dll.MPOS_CloseResource((new Object[] { resid, couplerNumber }));
			logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));

			// try again overriding the opening mode
			ret = (short) mp300Dll.MPOS_OpenResource(
					(new Object[] { resid, couplerNumber, MPReaderTerminal.BlockingMode.OVERRIDE.toInt() }));

			logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));

			if (ret == 0) {
				// set DLL parameters
				ret = (short) mp300Dll.SetDLLParameter((new Object[] { 1, 20000 }));
				logMessage(String.format("SetDLLParameter ret: 0x%04X", ret));
				ret = (short) mp300Dll.SetDLLParameter((new Object[] { 8, 5000 }));
			} else
				throw new RuntimeException("Failed to open the reader resource ");
		}
	}

	@Override
	public byte[] getAtr() {
		// Not cached: each call switches the field off and on and activates the card again.
		return tclReset();
	}

	@Override
	public void close() {
		tclClose();
		// atr is cleared only after tclClose has run, whatever tclClose managed to close.
		atr = null;
	}
	private void tclClose() {
		// switch the field off if a card was activated
		if (card_activated) {
			short ret = (short) mp300Dll.MPC_SelectFieldStrength((new Object[] { couplerNumber,
					unitStrength.UNIT_PER_CENT.toInt(), 0 }));
			logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));
			card_activated = false;
			card_state = NOT_CONNECTED;
		}
		if (logging) {
			// A failure while stopping the log is logged and does not stop the resource and
			// communication from being closed.
			try {
				stopLogging();
			} catch (Exception e) {
				logErrorMessage(e.toString());
			}

		}
		// close the resource and, on success, the communication
		short ret = (short) mp300Dll.MPOS_CloseResource((new Object[] { resid, couplerNumber }));
		logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));
		if (ret == 0) {
			ret = (short) mp300Dll.CloseCommunication(new Object[] {});
			logMessage(String.format("CloseCommunication ret: 0x%04X", ret));
			openCommunicationCalled = false;
		}
	}
	String getTimeStamp() {
		// Formats the current time with simple_date_format, e.g. "14:07:09:005".
		return simple_date_format.format(Calendar.getInstance().getTime());
	}

	@Override
	public byte[] sendApdu(byte[] apdu) throws Exception {
		// Needs at least four bytes for CLA INS P1 P2; a shorter array fails with an index
		// exception in iso7816SendApdu.
		if (apdu.length >= 4 && (apdu[ISO7816_OFFSET_CLA] & 0xFF) == 0xFF) {
			// deal with pseudo apdu only at CLA==0xFF
			return handlePseudoApdu(apdu);
		}
		return iso7816SendApdu(apdu);
	}
	private byte[] iso7816SendApdu(byte[] apdu) {

		byte cla, ins, p1, p2;
		// These reads happen before the try block, so an index exception reaches the caller
		// instead of being printed.
		cla = apdu[ISO7816_OFFSET_CLA];
		ins = apdu[ISO7816_OFFSET_INS];
		p1 = apdu[ISO7816_OFFSET_P1];
		p2 = apdu[ISO7816_OFFSET_P2];

		// an absent Lc or Le is passed as Integer.MIN_VALUE,
		// an extended Lc is marked with 0x40000000
		int nLe = 255, nLc = 0;
		byte[] result = new byte[0];
		ByteBuffer pLeFieldBuffer = null;

		// buffer for the response data
		ByteBuffer pbySWBuffer = ByteBuffer.allocate(0x100);
		try {
			// --------------------------calucate Lc, Le
			// ---------------------------------------------
			if (apdu.length == 4) {
				nLe = Integer.MIN_VALUE;
				nLc = Integer.MIN_VALUE;
				pLeFieldBuffer = ByteBuffer.allocate(0);
			} else if (apdu.length == 5) {
				// Case 2, e.g. "00B0000010": Le is 16 and there is no data.
				nLe = apdu[apdu.length - 1] & 0xFF;
				nLc = Integer.MIN_VALUE;
				pLeFieldBuffer = ByteBuffer.allocate(0);
			} else if (apdu.length >= 6) {
				// no Le if the standard or extended Lc covers the rest of the APDU
				if ((apdu[ISO7816_OFFSET_Lc] & 0xFF) + 5 == apdu.length
						|| apdu[ISO7816_OFFSET_Lc] == 0 && 
						(((apdu[ISO7816_OFFSET_Lc + 1] & 0xFF) << 8) 
						|(apdu[ISO7816_OFFSET_Lc + 2] & 0xFF)) == apdu.length - 7) {
					nLe = Integer.MIN_VALUE;
				}
				nLc = (apdu[ISO7816_OFFSET_Lc] & 0xFF);
				if (nLc == 0) {
					// extended length in the two following bytes
					nLc = (((apdu[ISO7816_OFFSET_Lc + 1] & 0xFF) << 8) 
							|(apdu[ISO7816_OFFSET_Lc + 2] & 0xFF));
					pLeFieldBuffer = ByteBuffer.allocate(nLc);
					// Extended Lc is marked in bit 30, so length 2 is sent as 0x40000002.
					nLc |= 0x40000000;
				} else {
					pLeFieldBuffer = ByteBuffer.allocate(nLc);
				}
			}
			// -------------------------------------------------------------------------------//
			int pHeader = (cla & 0xFF);
			pHeader = ((pHeader << 8) | (ins & 0xff));
			pHeader = ((pHeader << 8) | (p1 & 0xff));
			pHeader = ((pHeader << 8) | (p2 & 0xff));
			// if APdu was big enough to contain Data
			if (apdu.length - 4 > 1) {
				// extended Lc: data starts after the three length bytes
				if ((apdu[ISO7816_OFFSET_Lc] & 0xFF) == 0) {
					// Extended data starts at offset 7 after the zero byte and two length bytes,
					// and the copy is capped by the buffer capacity.
					pLeFieldBuffer.put(apdu, 7, Math.min(apdu.length - 7, pLeFieldBuffer.capacity()));
				} else {
					int copyLen = apdu.length - 5;
					if (copyLen > nLc) {
						copyLen = nLc;// no more data read as param as fits in
					}
					pLeFieldBuffer.put(apdu, 5, copyLen);
				}
				// Rewind brings the position back to 0 so the library sees the data from the
				// start.
				pLeFieldBuffer.rewind();
			}

			IntBuffer pLeFieldLen = IntBuffer.allocate(1);
			ShortBuffer pSW1SW2Buffer = ShortBuffer.allocate(1);
			logMessage("->" + HexDump(apdu), LOG_APDU);

			short ret = (short) mp300Dll.MPC_SendAPDU((new Object[] { couplerNumber, pHeader, nLc, pLeFieldBuffer,
					nLe, pbySWBuffer, pLeFieldLen, pSW1SW2Buffer }));

			// check if and api comand returned an error
			if (!checkAndDisplayError(ret, "MPC_SendAPDU")) {
				logMessage("no response");
				// A library error yields an empty array with no status word.
				return result;
			}

			int nLenRead = pLeFieldLen.get();
			short nSW = pSW1SW2Buffer.get();
			logMessage(String.format("SW1SW2: 0x%04X pLeFieldLen: %d", nSW, nLenRead));
			// Result is the data followed by SW1 SW2; for nSW 0x9000 (negative as a short) the
			// shifts and masks give 90 00.
			result = new byte[nLenRead + 2];// 2 for SW

			System.arraycopy(pbySWBuffer.array(), 0, result, 0, nLenRead);
			// Add SW Code
			result[result.length - 2] = (byte) ((nSW >> 8) & 0xff);
			result[result.length - 1] = (byte) ((nSW >> 0) & 0xff);

			logMessage("<- " + HexDump(result), LOG_APDU);

		} catch (Exception e) {
			// Exceptions are printed and the current result is returned, which is the empty array
			// if it failed before the response was built.
			System.err.println(e.toString());
		}
		return result;
	}

	public int getCardState() {
		return card_state;
	}

	/**
	 * INS 1 sets the log level from P1, e.g. FF 01 02 00 selects LOG_DETAILS and returns 9000. INS
	 * 2 starts or stops the device log, INS 3 sends the payload as a raw reader command, and any
	 * other INS prints help and returns 6D00.
	 */
	private byte[] handlePseudoApdu(byte[] apdu) throws Exception {
		// Check INS code
		switch (apdu[ISO7816_OFFSET_INS] & 0xFF) {
		case 1:// set verbose with ins==1

			logLevel = (short)(apdu[ISO7816_OFFSET_P1] & 0xff);
			byte[] b = { (byte) 0x90, (byte) 0x00 };
			return b;

		case 2: // start/ stop logging format FF020001 <len> filename/""
			return logStartStop(apdu);
		case 3://direclt communication in MP300 format
			String cmd = getPayloadAsString(apdu);
			return sendMPCommand(cmd);

		default:
			displayUsage();
			// SW=6D00=Instruction code not supported or invalid
			return new byte[] { (byte) 0x6D, (byte) 0x00 };
		}
	}
	/**
	 * Uses the one-byte Lc at offset 4 and copies that many bytes after it into a string in the
	 * platform charset; it returns null when there is no Lc byte or Lc is zero.
	 */
	private String getPayloadAsString(byte[] apdu) {
		String ret = null;
		if (apdu.length > ISO7816_OFFSET_Lc) {
			if (!(apdu[ISO7816_OFFSET_Lc] == 0)) {
				byte[] data = new byte[apdu[ISO7816_OFFSET_Lc] & 0xFF];
				System.arraycopy(apdu, ISO7816_OFFSET_Lc + 1, data, 0, data.length);
				ret = new String(data);
			}
		}
		return ret;
	}
	// Pseudo APDU FF02 with P1 == 0 = start download and start logging
	// Pseudo APDU FF02 with P1 != 0 = stop logging and stop download
	private short startLogging(String logFileName) throws Exception {
		// Any active logging is stopped first; with no name, e.g. FF 02 00 00, the file
		// "mp300.mplog" is used.
		String logFile = logFileName;
		if (logging == true) {
			stopLogging();
		}
		if (logFile == null) {
			logFile = "mp300.mplog";
		}

		short ret = (short) mp300Dll.StartDownloadTo(new Object[] { new Integer(couplerNumber), new String(logFile) });
		if (!checkAndDisplayError(ret, "StartDownloadTo")) {
			return ret;
		}
		ret = (short) mp300Dll.MPS_OpenLog((new Object[] { new Integer(couplerNumber), 0x00, 0x00 }));
		if (!checkAndDisplayError(ret, "MPS_OpenLog")) {
			// If the log cannot be opened, the download started just before is ended so no
			// download stays open.
			mp300Dll.MPS_EndDownload((new Object[] { new Integer(couplerNumber) }));
			return ret;
		}
		logging = true;
		return ret;
	}

	// close logfile and end download
	private short stopLogging() throws Exception {
		// close the logging file
		short ret = (short) mp300Dll.MPS_CloseLog((new Object[] { new Integer(couplerNumber) }));
		// If either close step fails, logging stays true and the failing code is returned.
		if (!checkAndDisplayError(ret, "MPS_CloseLog")) {
			return ret;
		}
		ret = (short) mp300Dll.MPS_EndDownload((new Object[] { new Integer(couplerNumber) }));
		if (!checkAndDisplayError(ret, "MPS_EndDownload")) {
			return ret;
		}
		logging = false;
		return ret;
	}
	// map a dll return code to a response: 0 gives 9000, otherwise the code followed by 6F00
	private byte[] getErrorSW(short err_code) {
		// Example: code 218 (0x00DA) gives 00 DA 6F 00 and -1 gives FF FF 6F 00.
		if (err_code == 0) {
			return SW_OK;
		}
		byte[] b = { (byte) (err_code >> 8), (byte) (err_code & 0xff), (byte) 0x6F, (byte) 0x00 };
		return b;
	}
	// handle log command request
	private byte[] logStartStop(byte[] apdu) throws Exception {
		// P1 0 starts logging into the file named by the payload; any other P1 stops logging.
		if (apdu[ISO7816_OFFSET_P1] == 0) {
			// start logging into the file given as payload
			return getErrorSW(startLogging(getPayloadAsString(apdu)));
		} else {
			// stop logging and download
			return getErrorSW(stopLogging());
		}
	}
	private byte[] sendMPCommand(String cmd) {
		int timeout = -1;
		// A carriage return is appended before the command is sent; the reply buffer holds 256
		// bytes.
		String sArg = new String(cmd + "\r");

		System.out.println(String.format(" -> %s", cmd));
		byte[] bbFrame = new byte[256];
		// Arguments are a null-valued pointer constant, 0, a timeout of -1 as short, the command
		// text and the reply buffer.
		short ret = (short) mp300Dll.SendFrame(
				(new Object[] { Pointer.createConstant(0L), 0, (short) timeout, sArg, bbFrame }));
		if (ret == 0 && bbFrame != null) {
			// result return OK
			String retString = Native.toString(bbFrame);
			System.out.println(String.format(" <- %s", retString));
			byte[] b = new byte[retString.length() + 2];
			System.arraycopy(retString.getBytes(), 0, b, 0, retString.getBytes().length);

			// add success SW 0x9000
			b[b.length - 2] = (byte) 0x90;
			b[b.length - 1] = (byte) 0x00;
			return b;
		} else {
			return getErrorSW(ret);
		}
	}
	/**
	 * Printed for any unknown pseudo INS; it describes only the INS 1 log level command.
	 */
	private void displayUsage() {
		System.out.println("-----------------------------------");
		System.out.println("Help: this pseudo APDUs can be used");
		System.out.println("0xFF 0x01 0x00 0x00 verbose off");
		System.out.println("          0xXX 0xYY logLevel XX");
		System.out.println("-----------------------------------");
	}

//---------------String en/decoder--------------------------------
	public static Charset charset = Charset.forName("UTF-8");
	public static CharsetEncoder encoder = charset.newEncoder();
	public static CharsetDecoder decoder = charset.newDecoder();

	private static String bb_to_str(ByteBuffer buffer) {
		String data = "";
		try {
			// Decoding consumes the buffer from position to limit, and restoring the position
			// allows it to be read again; malformed input throws, prints a stack trace and gives
			// "".
			int old_position = buffer.position();
			data = decoder.decode(buffer).toString();
			buffer.position(old_position);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		return data;
	}

	// -----member function for tracing and debugging---------
	// convert buffer into string of hex values (used for logging)
	private String HexDump(byte[] b) {
		// Gives uppercase hex with no separators, e.g. bytes 00 A4 become "00A4".
		HexBinaryAdapter adapter = new HexBinaryAdapter();
		String hexString = adapter.marshal(b);

		return hexString;
	}
	// convert hex string into byte[]
	public static byte[] hexStringToByteArray(String s) {
		// Reads two hex digits per byte, e.g. "00A4" gives 00 A4; the length must be even, since
		// an odd last character makes charAt(i + 1) throw.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	// convert no bytes of buffer into String
	private String HexDump(ByteBuffer buffer, int no) {
		// Reads no bytes from the current position and advances the buffer by that amount.
		byte[] b = new byte[no];
		buffer.get(b, 0, no);

		return HexDump(b);
	}

	private void dumpHex(String tag, byte[] in) {
		// Printed only at log level LOG_DETAILS or higher, like every logMessage without a level.
		logMessage(String.format("%s%s", tag, new HexBinaryAdapter().marshal(in)));
	}

	private void dumpHex(String tag, ByteBuffer in, int size) {
		// Advances the buffer position by size before logging the bytes.
		byte[] b = new byte[size];
		in.get(b, 0, size);
		dumpHex(tag, b);
	}

	private void logMessage(String message) {
		logMessage(message, LOG_DETAILS);
	}

	private void logErrorMessage(String message) {
		logMessage(message, LOG_ERROR);
	}

	private void logMessage(String message, int minLogLevel) {
		// Example: logLevel 1 prints errors and APDU traces but not details; LOG_DETAILS, level 2,
		// uses a four-space indent.
		if (logLevel >= minLogLevel) {
			// The indent is two spaces per level: none for LOG_ERROR, 2 for LOG_APDU, 4 for
			// LOG_DETAILS. Error messages go to stderr, the others to stdout.
			if (minLogLevel == LOG_ERROR)
				System.err.println(String.format("%s%s", "                ".substring(0, minLogLevel * 2), message));
			else
				System.out.println(String.format("%s%s", "                ".substring(0, minLogLevel * 2), message));
		}
	}

	@Override
	public int getState() {

		// Returns card_state, which is CARD_PRESENT after a successful activation and
		// NOT_CONNECTED after close or before any activation.
		return getCardState();
	}

	@Override
	public int getATQ() {
		// ATQ, SAK and UID are the values saved by the last Type A activation, or 0 if none has
		// happened.
		return atqa;
	}

	@Override
	public int getSAK() {
		return sak;
	}

	@Override
	public int getUID() {
		return uid;
	}

	@Override
	public long getPiccResponseTime2(boolean b) throws MPReaderTerminalException {
		// Always throws, whatever the argument.
		throw new MPReaderTerminalException(" Not supported for MP300 readers !!");
	}

	@Override
	public String getReaderName() {
		return "MP300";
	}

	@Override
	public long getTickCount() throws MPReaderTerminalException {
		// mp300Dll is assigned by the constructor, so this branch fails only before any instance
		// exists; a null argument array is passed.
		if(mp300Dll != null) {
			return mp300Dll.MPS_GetTickCount(null);
		} else {
			throw new MPReaderTerminalException("Failed to read the execution time. ");
		}
	}

	private String extractPort(String[] split, int idx) {
		// A missing or empty field keeps the current port, and String.split drops trailing empty
		// fields, so "USB" alone also works.
		if (split.length <= idx || split[idx].isEmpty())
			return port;
		return split[idx];
	}

	private String extractConnSerialNumber(String[] split, int idx) {
		// The serial number is optional and returns "", which leaves port as "USB:" for example.
		if (split.length <= idx || split[idx].isEmpty())
			return "";
		return split[idx];
	}

	private Integer extractResourceID(String[] split, int idx) {
		// Numeric fields are trimmed before parsing, and a non-number throws
		// NumberFormatException, which init turns into IllegalArgumentException.
		if (split.length <= idx || split[idx].isEmpty())
			return RESID_DEFAULT;
		return Integer.parseInt(split[idx].trim());
	}

	private int extractCouplerID(String[] split, int idx) {
		if (split.length <= idx || split[idx].isEmpty())
			return CPLN_DEFAULT;
		return Integer.parseInt(split[idx].trim());
	}

	private Byte extractCardType(String[] split, int idx) {
		// Parsed as a signed byte, so only -128 to 127 is accepted, e.g. "2" selects TYPE_B.
		if (split.length <= idx || split[idx].isEmpty())
			return cardTypes.TYPE_A.toByte();
		return Byte.parseByte(split[idx].trim());
	}

	private int extractDataRateRx(String[] split, int idx) {
		// The value is passed to MPC_SelectDataRate unchanged, e.g. "212" for 212 kbit/s receive.
		if (split.length <= idx || split[idx].isEmpty())
			return dataRateRx.RX_106KB.toInt();
		return Integer.parseInt(split[idx].trim());
	}

	private int extractDataRateTx(String[] split, int idx) {
		// Same parsing as the receive rate, for the transmit direction in field 7.
		if (split.length <= idx || split[idx].isEmpty())
			return dataRateTx.TX_106KB.toInt();
		return Integer.parseInt(split[idx].trim());
	}

}
