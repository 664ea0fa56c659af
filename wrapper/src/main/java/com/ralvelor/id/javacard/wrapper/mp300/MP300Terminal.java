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
import java.util.Arrays;
import java.util.Calendar;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class MP300Terminal implements MPReaderTerminal {

	public enum unitStrength {
		UNIT_PER_CENT(1), UNIT_PER_THOUSAND(4);
		int _value = 1;

		unitStrength(int v) {
			_value = v;
		}

		public int toInt() {
			return _value;
		}
	}

	public enum dataRateRx {
		RX_106KB(106), RX_212KB(212), RX_424KB(424), RX_848KB(848), RX_1695KB(1695), RX_3390KB(3390), RX_6780KB(6780);
		int _value = 1;

		dataRateRx(int v) {
			_value = v;
		}

		public int toInt() {
			return _value;
		}
	}

	public enum dataRateTx {
		TX_106KB(106), TX_212KB(212), TX_424KB(424), TX_848KB(848), TX_1695KB(1695), TX_3390KB(3390), TX_6780KB(6780);
		int _value = 1;

		dataRateTx(int v) {
			_value = v;
		}

		public int toInt() {
			return _value;
		}
	}

	public enum cardTypes {
		TYPE_A((byte) 0x01), TYPE_B((byte) 0x02), TYPE_MIFARE((byte) 0x03), TYPE_VICINITY((byte) 0x04), TYPE_FELICA(
				(byte) 0x05);
		byte _value = 1;

		cardTypes(byte v) {
			_value = v;
		}

		public byte toByte() {
			return _value;
		}
	}

	public enum ErrorCode {
		DLLCOMERROR(-1, "Timeout"),
		DLLNOAPIABORT(-5, "The current firmware doesn't implement the Abort process"),
		DLLDESYNCHRO(-6, "Usb communication not synchronized"),
		DLL_UNABLE_TO_RETRIEVE_IPADDRESS(-8, "Unable o retrieve IP address"),
		DLL_USB_ALREADY_ALLOCATED(-9, "Unable to enumerate Usb devices because Usb connection is already active"),
		RET_UNKNOWN_COMMAND(1, "< ERR# 0001"), RET_INVALID_PARAMETER(3, "Invalid parameters"),
		RET_BAD_PARMS(6, "Invalid parameters number"), RET_BAD_POINTER(17, "Invalid pointer"),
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
		RET_INIT_FAILED(56, "Device or resource initialization failed"), RET_BUSY(57, "Device or resource busy"),
		CRET_TIMEOUT(202, "Timeout occurs during card data read"), CRET_OVERRUN(204, "Overrun occurs during card data read"),
		CRET_PARITY(205, "Parity error occurs during card data read"),
		CRET_FRAME_NOT_COMPLETE(206, "During card data read there is not enough data"),
		CRET_INVALID_ACK(208, "Invalid procedure byte"), CRET_INVALID_RESET(209, "Invalid ATR"),
		CRET_WRONG_VCC(211, "Vcc must be ON"), CRET_MUTE(217, "Card mute"), CRET_ABSENT(218, "Card absent"),
		CRET_IRQ(219, "IRQ occurs"), CRET_WRONG_PTS(220, "This card doesn't support this PPS"),
		CRET_TIMEOUT_NULL_BYTE(230, "During NULL byte exchange NULL byte timeout occurs"),
		CRET_WRONG_PPS_RESPONSE(231, "Wrong PPS response"),
		CRET_ANTITEARING(240, "Command aborted due to Antitearing function"),
		CRET_STOPWATCH_OVERRRUN(241, "Time measure during StopWatch command exceeds the time max."),
		CRET_ISO_NOT_OPEN(260, "Iso mode not selected"), CRET_T1_BWT_TIMEOUT(250, "BWT timeout"),
		CRET_T1_IFSD_OVERFLOW(251, "IFSD overflow on block send by the card"),
		CRET_T1_WRONG_EDC(252, "A block send by the card contains invalid CRC or LRC"), CRET_T1_CWT_TIMEOUT(253, "CWT timeout"),
		CRET_T1_OVERRUN(254, "Overrun occurs during card data read"),
		CRET_T1_PARITY(255, "Parity error occurs during card data read"),
		CRET_T1_CARD_CHAIN_ABORT(256, "During dialogue the card send a S-block ABORT"),
		CRET_T1_RESYNCH_CANCEL(257, "No free error after 3 S-block RESYNCH request"),
		CRET_T1_WRONG_CURRENT_PROTOCOL(258, "Invalid API call for the current protocol T=0 or T=1"),
		CRET_T1_WRONG_NODE_ADRESS(259, "Wrong nod address in NAD byte of prologue field"),
		CRET_USB_NOT_OPEN(290, "Channel not open"), CRET_USB_DEVICES_OVERFLOW(291, "Device table overflow"),
		CRET_USB_DEVICES_BAD_ADDRESS(292, "Invalid address"), CRET_USB_STALL(293, "USB was in stall sate"),
		CRET_USB_TIMEOUT(294, "Timeout occurs during USB exchange"), CRET_USB_MEMORY(295, "USB memory test fail"),
		CRET_USB_ABSENT(296, "Device not detected"), CRET_USB_ENUMERATION_ERROR(297, "Enumeration process failed"),
		CRET_USB_UNEXPECTED_ANSWER(298, "Wrong USB response"), CRET_USB_NOT_ACTIVATED(299, "Usb device has not been activated yet"),
		CRET_USB_OVERRUN_DETECTED(300, "Usb overrun detected"), CRET_USB_NOT_IMPLEMENTED(301, "USB not implemented"),
		CRET_CONCURRENT_IO_CONFLICT(348, "ConcurrentIO not supported or activated or blocking mode conflict"),
		CRET_WRONG_MODE_SELECTED(349, "Unable to open the selected mode,"), CRET_SWP_NOT_OPEN(370, "Swp mode not selected or unavailable"),
		CRET_SWP_RX_ERROR(371, "Error in Swp reception"), CRET_SWP_RX_OVERRUN(372, "Overrun during Swp reception"),
		ERR_TIMEOUTRX(400, "Reception timeout has been reached"), ERR_COLLISION(401, "Collision TYPE A detected"),
		ERR_ANTICOL_FAILED(402, "Anticollision type A has failed"), ERR_PARITY(403, "Parity error detected (type A)"),
		ERR_BITCOUNTERR(405, "Received invalid number of bits (type A)"), ERR_SELECT_FAILED(406, "Select command failed (type A)"),
		ERR_CRC(407, "CRC received not valid"), ERR_ANSWER_TO_HALT_DETECTED(409, "Picc type A responds to HALT command"),
		ERR_ATS_INVALID_LENGTH(410, "ATS invalid length"), ERR_INVALID_ATS_CRC(411, "invalid ATS crc"),
		ERR_INVALID_ATS_T0(412, "invalid ATS T0"), ERR_INVALID_ATS_FSCI(413, "INVALID ATS FSCI"),
		ERR_INVALID_ATS_FWI(414, "INVALID ATS FWI"), ERR_INVALID_ATS_TC1(415, "INVALID ATS TC1"),
		ERR_INVALID_ATS_TA1(416, "INVALID ATS TA1"), ERR_INVALID_ANSWER_TO_HALT(418, "answer to halt command is not valid"),
		ERR_WRONG_ATTRIB(419, "attrib content is wrong or not supported (MPC_SendATTRIB)"),
		ERR_DESELECT_SENT(420, "DESELECT command sent due to invalid exchange in the protocol 14443-4"),
		ERR_DATA_RATE_NOT_SUPPORTED(421, "data rate not supported (API MPC_SelectDataRate)"),
		ERR_INVALID_ANSWER_TO_DESELECT(422, "DESELECT command return error"), ERR_RF_FIELD_TOO_LOW(423, "RF field is two low"),
		ERR_NO_AVAILABLE_SAMPLE(424, "no available sample for load modulation value"),
		ERR_TIMEOUTRX_CMD1(425, "no answer after the first command (API MPC_TEST ( TEST_FDT_PICCPCD_A/B)"),
		ERR_TIMEOUTTX(426, "End of transmission not detected (API MPC_TEST)"), ERR_UNEXPECTED_RX(427, "Unexpected RX frame received"),
		ERR_FELICA_INVALID_LENGTH(430, "received invalid length (type FeliCa)"),
		ERR_FELICA_INVALID_SYNC_CODE(431, "received invalid sync code (type FeliCa)"),
		ERR_PPS_INVALID_PARAMETER(432, "invalid parameter passed to the API MPC_SendPPS"),
		ERR_PPS_INVALID_ANSWER(433, "received invalid answer from the PPS command"), CRET_LLC_NOT_OPEN(800, "LLC driver not started"),
		CRET_LLC_INVALID_FRAME(801, "Not a valid LLC frame"), CRET_LLC_NOT_ACTIVATED(802, "Activation not done"),
		CRET_SHDLC_LINK_NOT_ESTABLISHED(805, "Shdlc link has not been established"),
		CRET_CLT_INVALID_FRAME(810, "invalid clt frame format"), CRET_USBIC_NOT_OPEN(850, "Channel USB-IC not open"),
		CRET_USBIC_WRONG_VCC(851, "Vcc voltage incompatible with USB-IC");

		private final int value;
		private final String name;

		private ErrorCode(int value, String name) {
			this.value = value;
			this.name = name;
		}

		public int getValue() {
			return value;
		}

		public static String getDescription(int value) {
			String ret = "No description available";
			for (ErrorCode e : ErrorCode.values()) {
				if (e.getValue() == value) {
					ret = e.name;
					break;
				}
			}
			return ret;
		}
	}

	// ---------------- Private data members
	// ------------------------------------------------------------------------------------------------------------------------------------------------------------

	private SimpleDateFormat simple_date_format = new SimpleDateFormat("H:mm:ss:SSS");
	public Pointer pointer = null;

	private static boolean openCommunicationCalled = false;
	private byte couplerNumber = 1;
	private int resid = 122;
	private byte cardType = cardTypes.TYPE_A.toByte();
	private int dataRateRX = dataRateRx.RX_106KB.toInt();
	private int dataRateTX = dataRateTx.TX_106KB.toInt();

	private boolean card_activated = false;
	private int card_state = NOT_CONNECTED;
	private int atqa = 0x00;
	private int uid = 0x00;
	private int sak = 0x00;
	private boolean logging = false;

	static final byte   ISO7816_OFFSET_CLA      = 0x00;
	static final byte   ISO7816_OFFSET_INS      = 0x01;
	static final byte   ISO7816_OFFSET_P1       = 0x02;
	static final byte   ISO7816_OFFSET_P2       = 0x03;
	static final byte   ISO7816_OFFSET_Lc       = 0x04;
	static final byte[] SW_OK                   = { (byte) 0x90, (byte) 0x00 };

	// ---------------- Constructor -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public MP300Terminal() throws MPReaderTerminalException {
		try {
			mp300Dll = MPReaderDllWrapper.getInstance();
		} catch (Exception e) {
			String excStr = e.getMessage();
			if (excStr != null && excStr.contains("Micro pross DLL")) {
				int index = excStr.indexOf("Micro pross DLL");
				throw new MPReaderTerminalException(excStr.substring(index));
			}

			throw new MPReaderTerminalException(e.getMessage());
		}

		if (MPReaderDllWrapper.MPReaderLib == null)
			throw new MPReaderTerminalException("Failed to load the dll");
		charset = Charset.forName("UTF-8");
		encoder = charset.newEncoder();
		decoder = charset.newDecoder();
	}

	// ---------------- MPReaderTerminal - dynamic configuration
	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void init(String connectionString) {

		logMessage(String.format("init=%s", connectionString));

		try {
			if (connectionString != null) {

				String[] split = new String(connectionString).split(":");
				String p = extractPort(split, 0);
				String conn_sn = extractConnSerialNumber(split, 1);
				if (!conn_sn.equals("")) {
					port = (p + ":" + conn_sn).trim();
				} else {
					port = p.trim();
				}
				resid = extractResourceID(split, 2);
				couplerNumber = (byte) extractCouplerID(split, 3);
				cardType = extractCardType(split, 4);
				dataRateRX = extractDataRateRx(split, 5);
				dataRateTX = extractDataRateTx(split, 6);
			}
		} catch (Exception e) {
			System.err.println(e.toString());
			throw new IllegalArgumentException(e.toString(), e);
		}
	}

	// ---------------- MPReaderTerminal - reset
	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	private boolean checkAndDisplayError(int dll_ret, String location, boolean throwExcpetion) throws MPReaderTerminalException {
		boolean ret = false;
		if (dll_ret == 0)
			ret = true;
		else {
			String msg = String.format("%s Error Code %d / 0x%X '%s'", location, dll_ret, dll_ret, ErrorCode.getDescription(dll_ret));

			if (throwExcpetion)
				throw new MPReaderTerminalException(msg);

			logErrorMessage(msg);
		}
		return ret;
	}

	private boolean checkAndDisplayError(int dll_ret, String location) throws MPReaderTerminalException {
		return checkAndDisplayError(dll_ret, location, false);
	}

	private byte[] tclReset() {

		try {
			short ret = (short) mp300Dll.MPC_SelectFieldStrength(couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 0);
			logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));
			if (!checkAndDisplayError(ret, "MPC_SelectFieldStrength"))
				return null;

			ret = (short) mp300Dll.MPC_SelectFieldStrength(couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 100);
			logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));
			if (!checkAndDisplayError(ret, "MPC_SelectFieldStrength"))
				return null;

			try {
				Thread.sleep(100);
			} catch (Exception ie) {
			}

			ret = (short) mp300Dll.MPC_SelectType(couplerNumber, cardType);
			logMessage(String.format("MPC_SelectType ret: 0x%04X", ret));
			if (!checkAndDisplayError(ret, "MPC_SelectType"))
				return null;

			if (cardType == cardTypes.TYPE_A.toByte()) {
				IntBuffer atqa_buff = IntBuffer.allocate(1);
				ret = (short) mp300Dll.MPC_RequestA(new Integer(couplerNumber), atqa_buff);
				if (!checkAndDisplayError(ret, "MPC_RequestA"))
					return null;
				atqa = atqa_buff.get();

				IntBuffer uid_buff = IntBuffer.allocate(3);
				IntBuffer uidLen_buff = IntBuffer.allocate(1);
				IntBuffer sak_buff = IntBuffer.allocate(1);
				ret = (short) mp300Dll.MPC_AnticollA(new Integer(couplerNumber), uid_buff, uidLen_buff, sak_buff);
				if (!checkAndDisplayError(ret, "MPC_AnticollA"))
					return null;
				sak = sak_buff.get();
				uid = uid_buff.get();

				System.out.println(String.format("  ATQ = 0x%X\r\n  SAK = 0x%X\r\n  UID = 0x%X", atqa, sak, uid));

				ByteBuffer ats_buff = ByteBuffer.allocate(255);
				IntBuffer atsLen_buff = IntBuffer.allocate(1);
				ret = (short) mp300Dll.MPC_SendRATS(new Integer(couplerNumber), ats_buff, atsLen_buff);
				if (!checkAndDisplayError(ret, "MPC_SendRATS"))
					return null;

				int atsLen = atsLen_buff.get();
				atr = new byte[atsLen];
				ats_buff.get(atr, 0, atsLen);
				dumpHex("ATS: ", atr);

				ret = (short) mp300Dll.MPC_SendPPS(new Integer(couplerNumber), 1, 0, 0);
				if (!checkAndDisplayError(ret, "MPC_SendPPS"))
					return null;

			} else if (cardType == cardTypes.TYPE_B.toByte()) {
				byte flags = 0x01;
				ByteBuffer atqb_buff = ByteBuffer.allocate(255);
				IntBuffer atqbLen_buff = IntBuffer.allocate(1);

				ret = (short) mp300Dll.MPC_RequestB(new Integer(couplerNumber), flags, atqb_buff, atqbLen_buff);
				if (!checkAndDisplayError(ret, "MPC_RequestB"))
					return null;

				int atqbLen = atqbLen_buff.get();
				atr = new byte[atqbLen];
				atqb_buff.get(atr, 0, atqbLen);
				dumpHex("ATS: ", atr);

			} else if (cardType == cardTypes.TYPE_FELICA.toByte()) {
				atr = new byte[] { 'P', 1, 2, 3, 4, 5, 6, 7, 8, 9, 6, 7, 8, 9 };
			} else {
				logErrorMessage(String.format("card activation for type %d not yet implemented", cardType));
				return null;
			}

			ret = (short) mp300Dll.MPC_SelectDataRate(new Integer(couplerNumber), dataRateTX, dataRateRX);
			if (!checkAndDisplayError(ret, "MPC_SelectDataRate"))
				return null;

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

		logMessage("open");
		if (!openCommunicationCalled) {
			short ret = (short) mp300Dll.OpenCommunication(port);
			logMessage(String.format("OpenCommunication ret: 0x%04X", ret));
			if (ret == 0)
				openCommunicationCalled = true;
			else
				throw new RuntimeException("Failed to open the reader terminal ");
		}

		ByteBuffer ver_text = ByteBuffer.allocate(256);
		short ret = (short) mp300Dll.MPS_GetVersion(ver_text);
		logMessage(String.format("MPS_GetVersion ret: 0x%04X", ret) + " verBuffer=" + bb_to_str(ver_text).replaceAll("\u0000", ""));

		ret = (short) mp300Dll.MPOS_OpenResource(resid, couplerNumber, BlockingMode.BLOCKING.toInt());
		logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));
		if (ret != 0) {
			ret = (short) mp300Dll.MPOS_CloseResource(resid, couplerNumber);
			logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));

			ret = (short) mp300Dll.MPOS_OpenResource(resid, couplerNumber, BlockingMode.OVERRIDE.toInt());
			logMessage(String.format("MPOS_OpenResource ret: 0x%04X", ret));
			if (ret == 0) {
				ret = (short) mp300Dll.SetDLLParameter(1, 20000);
				logMessage(String.format("SetDLLParameter ret: 0x%04X", ret));
				ret = (short) mp300Dll.SetDLLParameter(8, 5000);
			} else
				throw new RuntimeException("Failed to open the reader resource ");
		}
	}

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
		short ret;

		if (card_activated) {
			ret = (short) mp300Dll.MPC_SelectFieldStrength(couplerNumber, unitStrength.UNIT_PER_CENT.toInt(), 0);
			logMessage(String.format("MPC_SelectFieldStrength ret: 0x%04X", ret));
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

		// close the resource no matter what the states are.
		ret = (short) mp300Dll.MPOS_CloseResource(resid, couplerNumber);
		logMessage(String.format("MPOS_CloseResource ret: 0x%04X", ret));
		if (ret == 0) {
			ret = (short) mp300Dll.CloseCommunication();
			logMessage(String.format("CloseCommunication ret: 0x%04X", ret));
			openCommunicationCalled = false;
		}
	}

	// ---------------- MPReaderTerminal - sendApdu functions
	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	String getTimeStamp() {
		return simple_date_format.format(Calendar.getInstance().getTime());
	}

	protected long processTimeLastAPDU;
	protected long processTimeTrans;

	public static final int JCTERMINAL_MP300_TIMEOPTIONS = 63;

	@Override
	public int getProcessTimeOptions() {
		return JCTERMINAL_MP300_TIMEOPTIONS;
	}

	@Override
	public void resetProcessTimeTrans() {
		processTimeTrans = 0;
	}

	@Override
	public long getProcessTimeLastAPDU() {
		return processTimeLastAPDU;
	}

	@Override
	public long getProcessTimeTrans() {
		return processTimeTrans;
	}

	@Override
	public byte getCardType() {
		return cardType;
	}

	@Override
	public byte[] sendApdu(byte[] command, int offset, int len) throws Exception {
		return sendApdu(Arrays.copyOfRange(command, offset, offset + len));
	}

	@Override
	public byte[] sendApdu(byte[] command) throws Exception {

		processTimeLastAPDU = 0;

		long st = (System.nanoTime()) / 1000L;

		byte[] resp = null;

		if (cardType == cardTypes.TYPE_FELICA.toByte()) {
			resp = felicaExchange(command);
		} else {
			if (command.length >= 4 && (command[ISO7816_OFFSET_CLA] & 0xFF) == 0xFF) { // pseudo apdu
				// second byte = ins = type-code
				resp = handlePseudoApdu(command);
			} else {
				resp = iso7816SendApdu(command);
			}
		}

		processTimeLastAPDU = ((System.nanoTime()) / 1000L - st);
		processTimeTrans += processTimeLastAPDU;

		return resp;
	}

	private byte[] felicaExchange(byte[] command) throws MPReaderTerminalException {
		ByteBuffer receivedData = ByteBuffer.allocate(RESP_SIZE);
		IntBuffer rx_bit_count = IntBuffer.allocate(1);

		byte[] tx_crc = getAPDUCrc(command);
		if (tx_crc.length != 2) {
			throw new MPReaderTerminalException("Failed to calculate request CRC.");
		}

		ByteBuffer sentData = ByteBuffer.allocate(command.length + tx_crc.length);
		sentData.put(command);
		sentData.put(tx_crc);
		sentData.position(0);

		int tx_bit_count = (command.length + tx_crc.length) * 8;

		if (!checkAndDisplayError(
				(short) mp300Dll.MPC_ExchangeCmd(couplerNumber, sentData, tx_bit_count, receivedData, rx_bit_count), "MPC_ExchangeCmd")) {
			logMessage(String.format("no response"));
			return new byte[0];
		}

		int nb_byte_rx = rx_bit_count.get() / 8;
		logMessage(String.format("pnbbitRX: %d", nb_byte_rx));
		if (nb_byte_rx < 2) {
			throw new MPReaderTerminalException("response too short to contain a CRC.");
		}
		byte[] rx_data = new byte[nb_byte_rx - 2];

		// extract the crc from the rx-data and compare it with the computed one
		byte[] all_rx_data = receivedData.array();
		System.arraycopy(all_rx_data, 0, rx_data, 0, rx_data.length);
		logMessage("<- " + HexDump(rx_data), 1);

		byte[] rx_crc = new byte[2];

		System.arraycopy(all_rx_data, rx_data.length, rx_crc, 0, rx_crc.length);

		byte[] tmp_rx_crc = getAPDUCrc(rx_data);
		if (tmp_rx_crc.length != rx_crc.length) {
			throw new MPReaderTerminalException("Failed to calculated response CRC.");
		}

		if (rx_crc[0] != tmp_rx_crc[0] || rx_crc[1] != tmp_rx_crc[1]) {
			throw new MPReaderTerminalException("response CRC verification failed.");
		}

		return rx_data;
	}

	private byte[] getAPDUCrc(byte[] data) throws MPReaderTerminalException {
		ByteBuffer buff = ByteBuffer.allocate(data.length);
		buff.put(data);
		int length = data.length;
		ByteBuffer pcrch_buffer = ByteBuffer.allocate(1);
		ByteBuffer pcrcl_buffer = ByteBuffer.allocate(1);
		buff.position(0);

		if (!checkAndDisplayError((short) mp300Dll.MPC_ComputeCrc(couplerNumber, cardType, buff, length, pcrch_buffer, pcrcl_buffer),
				"MPC_ComputeCrc")) {
			logMessage(String.format("no response"));
			return new byte[0];
		}

		byte[] tx_crc = new byte[2];
		tx_crc[0] = pcrch_buffer.get(ISO7816_OFFSET_CLA);
		tx_crc[1] = pcrcl_buffer.get(ISO7816_OFFSET_CLA);
		return tx_crc;
	}

	private byte[] iso7816SendApdu( byte[] command ) {

		byte cla = command[0];
		byte ins = command[1];
		byte p1  = command[2];
		byte p2  = command[3];
		byte[] resp = new byte[0];

		int  lc = 0;
		int  le = 0xFF;

		try {

			ByteBuffer lc_data = null;
			ByteBuffer resp_buffer = ByteBuffer.allocate(0x100);

			if( command.length == 4 ) {	// Case 1
				// no Lc data, no Le
				lc = (int) 0x80000000;
				le = (int) 0x80000000;
				lc_data = ByteBuffer.allocate(0);
			}
			else if( command.length == 5 ) {	// Case 2
				// no Lc data, Le
				le = (command[command.length-1] & 0xFF);
				lc = (int) 0x80000000;
				lc_data = ByteBuffer.allocate(0);
			}
			else if( command.length >= 6 ) {	// Case 3,4
				if( ((command[ISO7816_OFFSET_Lc] & 0xFF) + 5) == command.length ||
						(command[ISO7816_OFFSET_Lc] == 0 && (((command[5]&0xFF)<<8) | (command[6]&0xFF)) == command.length - 7) ) {	// Case 3
					// no Le
					le = (int) 0x80000000;
				}

				lc = command[ISO7816_OFFSET_Lc] & 0xFF;
				if( lc == 0 ) {	// Extended APDU
					int res = ((command[5] & 0xFF)<<8) | (command[6] & 0xFF);
					lc_data = ByteBuffer.allocate( res );
					lc = (int) (0x40000000 | res);
				}
				else
					lc_data = ByteBuffer.allocate( lc );
			}

			int ins_pi = (int) ((int) (((int)(((int)((int)(((int) (cla & 0xFF)) << 8) | (ins & 0xFF)) << 8) | (p1 & 0xFF)) << 8) | (p2 & 0xFF)));

			int command_lc = command.length - 4;

			if( command_lc > 1 ) {
				if( (command[ISO7816_OFFSET_Lc] & 0xFF) == 0 ) {

					lc_data.put( command, 7, Math.min( command.length - 7, lc_data.capacity() ) );
				}
				else {

					command_lc = command.length - 5;

					if( command_lc > lc )
						command_lc = lc;

					lc_data.put( command, 5, command_lc );
				}

				lc_data.rewind();
			}

			IntBuffer resp_len = IntBuffer.allocate(1);
			ShortBuffer sw12 = ShortBuffer.allocate(1);

			logMessage("->" + HexDump(command), 1);

			if (!checkAndDisplayError(
					(short) mp300Dll.MPC_SendAPDU(couplerNumber, ins_pi, (int) lc, lc_data, (int) le, resp_buffer, resp_len, sw12),
					"MPC_SendAPDU")) {
				logMessage(String.format("no response"));
				return new byte[0];
			}

			int respLen = resp_len.get();
			short sw = sw12.get();
			logMessage(String.format("SW1SW2: 0x%04X pLeFieldLen: %d", sw, respLen));

			resp = new byte[respLen + 2];
			System.arraycopy(resp_buffer.array(), 0, resp, 0, respLen);

			resp[resp.length - 2] = (byte) ((sw >> 8) & 0xFF);
			resp[resp.length - 1] = (byte) (sw & 0xFF);

			logMessage("<- " + HexDump(resp), 1);

		} catch (Exception e) {
			System.err.println(e.toString());
		}
		return resp;
	}

	// ---------------- Getters/Setters
	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public int getCardState() {
		return card_state;
	}

	private byte[] handlePseudoApdu(byte[] command) throws Exception {

		switch (command[ISO7816_OFFSET_INS] & 0xFF) {
		case 0x01:
			logLevel = (short) (command[ISO7816_OFFSET_P1] & 0xFF);
			return new byte[] { (byte) 0x90, 0x00 };

		case 0x02: // P1 log command: 0=start, 1=stop
			return logStartStop(command);

		case 0x03: // send mp-command to the reader
			return sendMPCommand(getPayloadAsString(command));

		default:
			displayUsage();
		}

		return new byte[] { 0x6D, 0x00 };
	}

	private String getPayloadAsString(byte[] command) {
		if (command.length > 4 && command[ISO7816_OFFSET_Lc] != 0) {
			byte[] data = new byte[command[ISO7816_OFFSET_Lc] & 0xFF];
			System.arraycopy(command, ISO7816_OFFSET_Lc + 1, data, 0, data.length);
			return new String(data);
		}

		return null;
	}

	private short startLogging(String fileName) throws Exception {

		if (logging)
			stopLogging();

		String file_name = "mp300.mplog";

		if (fileName != null)
			file_name = fileName;

		short ret = (short) mp300Dll.StartDownloadTo(new Integer(couplerNumber), file_name);
		if (!checkAndDisplayError(ret, "StartDownloadTo"))
			return ret;

		ret = (short) mp300Dll.MPS_OpenLog(new Integer(couplerNumber), 0, 0);
		if (!checkAndDisplayError(ret, "MPS_OpenLog")) {
			mp300Dll.MPS_EndDownload(new Integer(couplerNumber));
			return ret;
		}

		logging = true;

		return ret;
	}

	private short stopLogging() throws Exception {
		short ret = (short) mp300Dll.MPS_CloseLog(new Integer(couplerNumber));
		if (!checkAndDisplayError(ret, "MPS_CloseLog"))
			return ret;

		ret = (short) mp300Dll.MPS_EndDownload(new Integer(couplerNumber));
		if (!checkAndDisplayError(ret, "MPS_EndDownload"))
			return ret;

		logging = false;

		return ret;
	}

	private byte[] getErrorSW(short errorCode) {

		if (errorCode == 0)
			return SW_OK;

		return new byte[] { (byte) (errorCode >> 8), (byte) (errorCode & 0xFF), 0x6F, 0x00 };

	}

	private byte[] logStartStop(byte[] command) throws Exception {

		if (command[ISO7816_OFFSET_P1] == 0x00) { // start

			return getErrorSW(startLogging(getPayloadAsString(command)));
		}

		return getErrorSW(stopLogging());
	}

	private byte[] sendMPCommand(String command) {

		String frame = new String(command + "\r");

		System.out.println(String.format(" -> %s", command));

		byte[] data = new byte[256];

		short ret = (short) mp300Dll.SendFrame(Pointer.createConstant(0), new Integer(0), (short) -1, frame, data);

		if (ret == 0 && data != null) {
			String received = Native.toString(data);
			System.out.println(String.format(" <- %s", received));
			byte[] resp = new byte[received.length() + 2];
			System.arraycopy(received.getBytes(), 0, resp, 0, received.getBytes().length);

			resp[resp.length - 2] = (byte) 0x90;
			resp[resp.length - 1] = (byte) 0x00;
			return resp;
		}

		return getErrorSW(ret);
	}

	private void displayUsage() {

		System.out.println("-----------------------------------");
		System.out.println("Help: this pseudo APDUs can be used");
		System.out.println("0xFF 0x01 0x00 0x00 verbose off");
		System.out.println("          0xXX 0xYY logLevel XX");
		System.out.println("-----------------------------------");
	}

	// ---------------- Private data - constant definitions
	// ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	public final static int NOT_CONNECTED = 0x0001;
	public final static int SLOT_EMPTY = 0x0002;
	public final static int CARD_PRESENT = 0x0004;
	public final static int ERROR = 0x0008;

	private String port = "USB";
	public final static String PORT_DEFAULT = "USB";
	public final static int RESID_DEFAULT = 122;

	public final static int CPLN_DEFAULT = 1;
	public final static int CARD_TYPE_DEFAULT = 0;

	private static final int RESP_SIZE = 0xFFFF;

	private byte[] atr = null;
	private short logLevel = 0x0000;

	private final int LOG_ERROR = 0;
	private final int LOG_APDU = 1;
	private final int LOG_DETAILS = 2;

	private static MPReaderDllWrapper mp300Dll = null;

	public static void main(String[] args) {
		try {

			String conn_str = "";
			if (args.length > 0)
				conn_str = (args[0]);
			MP300Terminal mp300 = new MP300Terminal();

			// Card Type default = TYPE_A
			mp300.init(conn_str);
			mp300.open();
			if (mp300.getAtr() != null) {
				try {
					if (args.length > 1) {

						String a2 = args[1];
						if (new File(a2).exists()) {
							// a2 is the file name; read the content
							FileInputStream inputStream = new FileInputStream(a2);
							BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
							try {

							String line = "";
							while ((line = input.readLine()) != null) {
								line = line.replaceAll(" ", "");
								if(line.startsWith("#") || line.startsWith("//") || line.equals("")) 
									continue;
								
								mp300.sendApdu(hexStringToByteArray(line));
							}
							} finally {
								input.close();
							}
						} else {
							mp300.sendApdu(hexStringToByteArray(a2));
						}
					}
				} catch (Exception e) {
					System.err.println(e.toString());
				}
			}
			mp300.close();

		} catch (MPReaderTerminalException e) {
			e.printStackTrace();
		}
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

	private String HexDump(byte[] value) {
		return new HexBinaryAdapter().marshal(value);
	}

	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	private String HexDump(ByteBuffer buffer, int length) {
		byte[] data = new byte[length];
		buffer.get(data, 0, length);
		return HexDump(data);
	}

	private void dumpHex(String msg, byte[] data) {
		logMessage(String.format("%s%s", msg, new HexBinaryAdapter().marshal(data)));
	}

	private void dumpHex(String msg, ByteBuffer buffer, int length) {
		byte[] data = new byte[length];
		buffer.get(data, 0, length);
		dumpHex(msg, data);
	}

	private void logMessage(String msg) {
		logMessage(msg, LOG_DETAILS);
	}

	private void logErrorMessage(String msg) {
		logMessage(msg, LOG_ERROR);
	}

	private void logMessage(String msg, int level) {
		if (logLevel >= level) {
			if (level == LOG_ERROR)
				System.err.println(String.format("%s%s", "        ".substring(0, level * 2), msg));
			else
				System.out.println(String.format("%s%s", "        ".substring(0, level * 2), msg));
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
		return uid;
	}

	@Override
	public String getReaderName() {
		return "MP300";
	}

	@Override
	public long getTickCount() throws MPReaderTerminalException {

		if (mp300Dll == null)
			throw new MPReaderTerminalException("Failed to read the execution time. ");

		long us = mp300Dll.MPS_GetTickCount(null) * 1000L;
		return us;
	}

	private String extractPort(String[] args, int index) {
		if (args.length > index && !args[index].isEmpty())
			return args[index];

		return port;
	}

	private String extractConnSerialNumber(String[] args, int index) {
		String sn = "";
		if (args.length > index && !args[index].isEmpty())
			sn = args[index];

		return sn;
	}

	private Integer extractResourceID(String[] args, int index) {
		if (args.length > index && !args[index].isEmpty())
			return Integer.parseInt(args[index].trim());

		return RESID_DEFAULT;
	}

	private int extractCouplerID(String[] args, int index) {
		if (args.length > index && !args[index].isEmpty())
			return Integer.parseInt(args[index].trim());

		return CPLN_DEFAULT;
	}

	private Byte extractCardType(String[] args, int index) {
		if (args.length > index && !args[index].isEmpty())
			return Byte.parseByte(args[index].trim());

		return cardTypes.TYPE_A.toByte();
	}

	private int extractDataRateRx(String[] args, int index) {
		if (args.length > index && !args[index].isEmpty())
			return Integer.parseInt(args[index].trim());

		return dataRateRx.RX_106KB.toInt();
	}

	private int extractDataRateTx(String[] args, int index) {
		if (args.length > index && !args[index].isEmpty())
			return Integer.parseInt(args[index].trim());

		return dataRateTx.TX_106KB.toInt();
	}

	@Override
	public long getPiccResponseTime2(boolean enable) throws MPReaderTerminalException {
		throw new MPReaderTerminalException(" Not supported for MP300 readers !!");
	}

	@Override
	public byte[] felicaPolling(short systemCode, byte rFU) throws MPReaderTerminalException {
		return felicaPolling(systemCode, rFU, (byte) 0);
	}

	@Override
	public byte[] felicaPolling(short systemCode, byte rFU, byte timeSlot) throws MPReaderTerminalException {
		ByteBuffer pCardInformationBuffer = ByteBuffer.allocate(128);
		ShortBuffer pLenCardInformation = ShortBuffer.allocate(1);

		if (!checkAndDisplayError((short) mp300Dll.MPC_FELICA_Polling(couplerNumber, systemCode, timeSlot, rFU, pCardInformationBuffer,
				pLenCardInformation), "MPC_FELICA_Polling"))
			return new byte[0];

		short infoLength = pLenCardInformation.get(0);
		byte nfcidPmmBuffer[] = new byte[infoLength];
		System.arraycopy(pCardInformationBuffer.array(), 0, nfcidPmmBuffer, 0, infoLength);
		return nfcidPmmBuffer;
	}
}
