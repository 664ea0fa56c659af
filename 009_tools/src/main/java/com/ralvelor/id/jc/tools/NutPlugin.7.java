package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

/**
 * Shell plugin whose commands translate options into APDUs for a NUT terminal and send them with
 * sendNative. Most commands rewrite bytes of static APDU templates shared across calls.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus,
		ApduNfc, ApduLegacy {

	static Option eSEOption = new Option("--ese", 'e',
			"Enable eSe(swp slot 2) only and Enumerate"
					+ " (Default value if nothing is specified)", null);
	static Option fireOption = new Option("--icefall", 'i',
			"Enable FireSe only and enumerate", null);
	static Option noneOption = new Option("--none", 'n',
			"Disable All secure elements on SWP1, SWP2 ", null);
	static Option UICCOption = new Option("--uicc", 'u',
			"Enable UICC(swp slot 1) only and Enumerate", null);
	static Option eSeUiccOption = new Option("--eseuicc", 'b',
			"Enable both eSE and UICC and enumerate", null);
	static Option fireESeOption = new Option("--eseicefall", 's',
			"Enable both eSE and FireSE and enumerate", null);
	// Options

	static Option tagrestartOption = new Option("--restart", '0',
			"Release current target and restart discovery "
					+ "within same technology", null);

	static Option tagcontinueOption = new Option("--continue", '1',
			"Release current target and continue discovery "
					+ "with next technology in the wheel ", null);

	static Option tagsttopOption = new Option("--stop", '2',
			"Release the current target and Stop the Discovery", null);

	static Option tagsmxreleaseOption = new Option("--smxrelease", '3',
			"Release SmartMX from wired mode to previous mode (Virtual or Off)",
			null);

	static Option tagsleepOption = new Option("--sleep", '4',
			"Put remote device in sleep mode", null);

	static Option tagrmvldet = new Option("--tagrmvldet", '5',
			"Enable Tag removal detection based on LPCD feature", null);

	static OptionSet tagOpts = new OptionSet(new Option[] { tagrestartOption,
			tagcontinueOption, tagsttopOption, tagsmxreleaseOption,
			tagsleepOption, tagrmvldet }, null);

	static ArgBlock discSpec = new ArgBlock(new ArgEater[] { tagOpts },
			"Command to discconnect to a previous connected tag.\n", 1, false);

	public void remoteDevDiscMwCMD(int mode, String cmd, int extra,
			String[] params) {
		// execute parses params against discSpec; when it returns false the command stops before
		// touching the APDU.
		if (!execute(mode, cmd, params, discSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		// byte 4 carries the release type
		if (tagrestartOption.isSet()) {
			tagDisconnectMwApdu[4] = 0;
		} else if (tagcontinueOption.isSet()) {
			tagDisconnectMwApdu[4] = 1;
		} else if (tagsttopOption.isSet()) {
			tagDisconnectMwApdu[4] = 2;
		} else if (tagsmxreleaseOption.isSet()) {
			tagDisconnectMwApdu[4] = 3;
		} else if (tagsleepOption.isSet()) {
			tagDisconnectMwApdu[4] = 4;
		} else if (tagrmvldet.isSet()) {
			tagDisconnectMwApdu[4] = 5;
		} else {
			// With no option given, the release type is 0, the same as --restart.
			tagDisconnectMwApdu[4] = 0;
		}
		sendNative(cmd, tagDisconnectMwApdu);
	}

	public void remoteDevCheckPresenceMwCMD(int mode, String cmd, int extra,
			String[] params) {
		// Mode 1 is rejected, and modes 2 and 3 only print usage, with mode 3 adding a
		// description. Any other mode sends the fixed template APDU unchanged.
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell
						.println("Checks if connected target is present in RF filed or not.");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, tagCheckPresenceMwApdu);
		}
	}

	public void tagCheckNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Checks if connected tag is NDEF compliant" +
						" or not.");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, tagCheckNdefMwApdu);
		}
	}

	public void tagReadNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Read NDEF message from an NDEF compliant" +
						" Tag.\nNDEF Message returned by NUT in the " +
						"following format : \n\t<NDEF message>" +
						"<9000>");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, tagReadNdefMwApdu);
		}
	}

	static JCApduData ndefMsgData = new JCApduData("Ndef message", null, null);
	static Option ndefMsgDataOption = new Option("--ndef", 'n',
			"Ndef Message bytes array representation.", ndefMsgData);
	static ArgBlock ndefMsgDataSpec = new ArgBlock(
			new ArgEater[] { ndefMsgDataOption }, "allows the LibNfc client " +
					"to write a NDEF data to already connected NFC tag.");

	public void tagWriteNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, ndefMsgDataSpec)) {
			return;
		}
		byte[] apdu;
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int len = ndefMsgData.getString().length();
		if (len < 0) {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input"));
		}
		if (len > 0) {
			// data present
			apdu = new byte[tagWriteNdefMwApdu.length + 2 + (len / 2)];
			apdu[0] = tagWriteNdefMwApdu[0];
			apdu[1] = tagWriteNdefMwApdu[1];
			apdu[2] = tagWriteNdefMwApdu[2];
			apdu[3] = tagWriteNdefMwApdu[3];
			// The data length goes big-endian into bytes 4 and 5; for 3 data bytes, byte 4 is 0x00
			// and byte 5 is 0x03, and the data starts at offset 6.
			apdu[4] = (byte) ((((len / 2) >>> 8) & 0xff));
			apdu[5] = (byte) ((((len / 2) >>> 0) & 0xff));

			populateBytes(ndefMsgData.getString(), apdu, 6, (len / 2));

		} else {// empty data case
			// Empty NDEF data still sends the 4 header bytes followed by a zero 16-bit length.
			apdu = new byte[tagWriteNdefMwApdu.length + 2];
			apdu[0] = tagWriteNdefMwApdu[0];
			apdu[1] = tagWriteNdefMwApdu[1];
			apdu[2] = tagWriteNdefMwApdu[2];
			apdu[3] = tagWriteNdefMwApdu[3];
			apdu[4] = 0x00;
			apdu[5] = 0x00;
		}
		sendNative(cmd, apdu);
		apdu = null;
		Runtime.getRuntime().gc();
	}

	static JCApduData scrtKeyData = new JCApduData("Secret key", null, null);
	static Option scrtKeyDataOption = new Option("--key", 'k', "Information " +
			"containing the secret key data.", scrtKeyData);
	static ArgBlock formatNdefSpec = new ArgBlock(
			new ArgEater[] { scrtKeyDataOption }, "Allows the LibNfc client " +
					"to perform NDEF formating operation on connected target." +
					"\n");

	public void tagFormatNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, formatNdefSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int len = scrtKeyData.getString().length();
		// A key is mandatory for formatting, so an empty string throws before any APDU is built.
		if (len <= 0) {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input"));
		}

		// data present
		byte[] apdu = new byte[tagWriteNdefMwApdu.length + 1 + (len / 2)];
		apdu[0] = tagFormatNdefMwApdu[0];
		apdu[1] = tagFormatNdefMwApdu[1];
		apdu[2] = tagFormatNdefMwApdu[2];
		apdu[3] = tagFormatNdefMwApdu[3];
		// One length byte carries the key size in bytes; a 12-character hex key gives 6, and the
		// key bytes start at offset 5.
		apdu[4] = (byte) (len / 2);

		populateBytes(scrtKeyData.getString(), apdu, 5, (len / 2));

		sendNative(cmd, apdu);
		apdu = null;
		Runtime.getRuntime().gc();
	}

	static JCApduData ndefTnfData = new JCApduData("NDEF Record Tnf " +
			"(1 byte)", null, null);
	static Option ndefTnfDataOption = new Option("--tnf", 'f', "Type Name " +
			"Format of this NDEF record", ndefTnfData);
	static StringData ndefTypeData = new StringData("NDEF Record Type " +
			"(String)", null, null);
	static Option ndefTypeDataOption = new Option("--type", 'e', "Type field " +
			"of this NDEF record", ndefTypeData);
	static ArgBlock searchNdefSpec = new ArgBlock(new ArgEater[] {
			ndefTnfDataOption, ndefTypeDataOption }, "Allows the LibNfc client " +
					"to search NDEF content based on TNF value and type." +
					"\n If Record found the NDEF Message is returned", 2, true);

	public void tagSearchNdefContentMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, searchNdefSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		// The integer division accepts a TNF string of 2 or 3 characters, and exactly one byte is
		// packed at offset 3.
		if (((ndefTnfData.getString().length() / 2) != 1)) {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: " +
					"incorrect TNF input (1 byte expected)"));
		}

		int len = ndefTypeData.getString().length();
		// An empty type string is rejected before the buffer is sized from it.
		if (len <= 0) {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input"));
		}

		// Layout is a 3-byte header, the TNF byte at 3, the type length at 4 and the raw type
		// characters from 5. For TNF "01" and type "U", byte 3 is 0x01, byte 4 is 1 and byte 5 is
		// 'U'.
		byte[] apdu = new byte[tagSearchNdefContentMwApdu.length + 1 + 1 + len];
		apdu[0] = tagSearchNdefContentMwApdu[0];
		apdu[1] = tagSearchNdefContentMwApdu[1];
		apdu[2] = tagSearchNdefContentMwApdu[2];

		populateBytes(ndefTnfData.getString(), apdu, 3, 1);

		// The type length is a single byte holding the character count of the type string.
		apdu[4] = (byte) len;
		System.arraycopy(ndefTypeData.getString().getBytes(), 0, apdu, 5, len);

		sendNative(cmd, apdu);
		apdu = null;
		Runtime.getRuntime().gc();
	}
	static OptionSet readOnlyNdefSpec = new OptionSet(
			new Option[] { scrtKeyDataOption },
			"Convert an already formatted NDEF READ WRITE tag to READ ONLY.\n" +
					"Optional secret key B needed in case of " +
					"Mifare Classic tags ONLY.\n");

	public void tagConvertReadOnlyNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, readOnlyNdefSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		if (scrtKeyDataOption.isSet()) {
			int len = scrtKeyData.getString().length();
			if (len <= 0) {
				throw (new IllegalArgumentException("[" + cmd +
						"] IllegalArgumentException: incorrect input"));
			}

			// data present
			byte[] apdu = new byte[tagConvertReadOnlyNdefMwApdu.length + 1 +
									(len / 2)];
			apdu[0] = tagConvertReadOnlyNdefMwApdu[0];
			apdu[1] = tagConvertReadOnlyNdefMwApdu[1];
			apdu[2] = tagConvertReadOnlyNdefMwApdu[2];
			// This command's header is 3 bytes, so the key length sits at byte 3 and the key
			// starts at byte 4; a 12-character hex key gives 6.
			apdu[3] = (byte) (len / 2);

			populateBytes(scrtKeyData.getString(), apdu, 4, (len / 2));

			sendNative(cmd, apdu);
			apdu = null;
			Runtime.getRuntime().gc();
		} else {
			// This writes into the shared static template, so the zero length byte stays set for
			// later users of tagConvertReadOnlyNdefMwApdu.
			tagConvertReadOnlyNdefMwApdu[3] = 0x00;
			sendNative(cmd, tagConvertReadOnlyNdefMwApdu);
		}
	}

	public void tagInfoMwCMD(int mode, String cmd, int extra, String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Get Information of the connected tag type");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, tagInfoMwApdu);
		}
	}

	static FileData fwBinfileArg = new FileData("FW BIN file", "FW BIN file",
			"filepath to firmware", false, 1);
	static Option updateFwOption = new Option("--load", 'l',
			"load firmware file", fwBinfileArg);
	static OptionSet updateOpts = new OptionSet(new Option[] { updateFwOption },
			null);
	static ArgBlock updateFwSpec = new ArgBlock(new ArgEater[] { updateOpts },
			"NFCC firmware update.");

	public void fwUpdateMwCMD(int mode, String cmd, int extra, String[] params) {
		if (!execute(mode, cmd, params, updateFwSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int bytelen = fwUpdateApdu.length;

		if (updateFwOption.isSet()) {
			// The path is sent as a length byte followed by its characters, which stringToHex
			// writes from offset 5. The single length byte holds the character count of the path.
			bytelen += (1 + (fwBinfileArg.getString().length()));
		}
		byte[] apdu = new byte[bytelen];
		apdu[0] = fwUpdateApdu[0];
		apdu[1] = fwUpdateApdu[1];
		apdu[2] = fwUpdateApdu[2];
		apdu[3] = fwUpdateApdu[3];
		// Byte 4 is written even when --load is absent, so the template must be at least 5 bytes
		// long.
		apdu[4] = (byte) (fwBinfileArg.getString().length());

		stringToHex(fwBinfileArg.getString(), apdu, 5);

		sendNative(cmd, apdu);
		apdu = null;
		Runtime.getRuntime().gc();
	}

	static StringData seMode = new StringData(
			"virtual|off|wired|poweroff", "SE Mode - Virtual, Off, Wired or Power Off\n",
			null);

	static StringData seType = new StringData("ese|uicc|felica|host|icefall",
			"SE Type - UICC, eSE, Felica," +
					" host or fireSE:\nUICC, embedded SE, Felica, Host or" +
					" IceFall can be selected by this option.", null);

	static Option seTypeOption = new Option("--se", 's', "UICC, eSE " +
			"or IceFall:\nSecure Element can communicate to either uicc," +
			" ese, felica, host or icefall.", seType);

	static Option seModeOption = new Option("--mode", 'm',
			"\tSE Virtual Mode - supported by UICC, eSE and IceFall:\n"
					+ "\t\tSecure Element acts as a card in this mode. Secure " +
					"Element can communicate with external reader being in " +
					"this mode.\n"
					+ "\tSE Off - SE deactivation of UICC and eSE.Only Standby" +
					" Enable in case of SN100/SN200 Bx Onwards.\n"
					+ "\tSE Apdu Mode - This mode allows to do Apdu exchange " +
					"with eSE.\n"
					+ "\tPower Off - SE deactivation of eSE applicable only " +
					"for SN100/SN200 Bx onwards", seMode);

	static ArgBlock setSeModeSpec = new ArgBlock(
			new ArgEater[] { seTypeOption, seModeOption },
			"Set different Secure Element modes of operation.", 2, true);

	public void setNfcSeModeMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, setSeModeSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		// params for sending: byte 4 is the se type, byte 5 the se mode
		// se type ese, the data tag is 0x01;
		if (seType.getString().equalsIgnoreCase("ese")) {
			seModeMwApdu[4] = 0x01;
		} else if (seType.getString().equalsIgnoreCase("uicc")) {
			seModeMwApdu[4] = 0x02;
		} else if (seType.getString().equalsIgnoreCase("felica")) {
			seModeMwApdu[4] = 0x03;
		} else if (seType.getString().equalsIgnoreCase("host")) {
			// Type codes are 0x01 ese, 0x02 uicc, 0x03 felica, 0x05 host and 0x06 icefall; 0x04 is
			// not produced here.
			seModeMwApdu[4] = 0x05;
		}
		else if (seType.getString().equalsIgnoreCase("icefall")) {
			seModeMwApdu[4] = 0x06;
		} else {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: " +
					"incorrect se input [ese|uicc|felica|icefall]"));
		}

		// Mode codes are 0x00 virtual, 0x01 off, 0x02 wired and 0x03 poweroff; the comparison
		// ignores case.
		if (seMode.getString().equalsIgnoreCase("virtual")) {
			seModeMwApdu[5] = 0x00;
		} else if (seMode.getString().equalsIgnoreCase("off")) {
			seModeMwApdu[5] = 0x01;
		} else if (seMode.getString().equalsIgnoreCase("wired")) {
			seModeMwApdu[5] = 0x02;
		}else if(seMode.getString().equalsIgnoreCase("poweroff"))
		{
			seModeMwApdu[5] = 0x03;
		}
		
		else {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect se mode input"));
		}
		sendNative(cmd, seModeMwApdu);
	}

	static ArgBlock setSeSpec = new ArgBlock(new ArgEater[] { seOpts },
			"Switch between connected NFCEE's (secure elements).\n"
					+ "It can also be used to Select an already selected NFCEE."
					+ "\n");

	public void setNfcSeMwCMD(int mode, String cmd, int extra, String[] params) {
		if (!execute(mode, cmd, params, setSeSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// The first option found wins, in this order. If none is set, byte 3 keeps the value
		// written by the previous call, because selectSeMwApdu is a shared static template.
		if (noneOption.isSet()) {
			selectSeMwApdu[3] = 0x00;
		} else if (UICCOption.isSet()) {
			selectSeMwApdu[3] = 0x01;
		} else if (eSEOption.isSet()) {
			selectSeMwApdu[3] = 0x02;
		} else if (eSeUiccOption.isSet()) {
			selectSeMwApdu[3] = 0x03;
		} else if (fireOption.isSet()) {
			selectSeMwApdu[3] = 0x04;
		}
		else if (fireESeOption.isSet()) {
			selectSeMwApdu[3] = 0x06;
		}
		// send data to remote host
		sendNative(cmd, selectSeMwApdu);
	}

	public void getNfcSeModeMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Retrieves list of secure elements locally" +
						" connected.\n\n" + "\tList retrieved from NUT in the " +
						"following format: \n" + "\t\t<numberOfSet>" +
						"<0x01(eSe)><0x02(UICC)><0x03(Felica)><0x06(iceFall)>" +
						"\n");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, listSeMwApdu);
		}
	}

	static StringData seRegisterEventMode = new StringData("on|off", null, null);
	static ArgBlock seRegisterEventtSpec = new ArgBlock(
			new ArgEater[] { seRegisterEventMode }, "This function registers" +
					" handler to report SE specific transaction events.\n");

	public void registerSeEventMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, seRegisterEventtSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		// Only "on" or "off" is accepted, ignoring case; anything else throws before sending.
		if ((seRegisterEventMode.getString().equalsIgnoreCase("on"))) {
			sendNative(cmd, registerSeEventMwApdu);
		} else if ((seRegisterEventMode.getString().equalsIgnoreCase("off"))) {
			sendNative(cmd, registerSeEventMwApdu);
		} else {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input [on|off]"));
		}
	}

	/**
	 * The timeout is limited to 1 to 400 seconds, with a default of 1.
	 */
	static IntegerData eventTimeoutData = new IntegerData("[1-400]", "", 1L, 1L,
			400L, null, null);

	static Option eventTimeoutDataOption = new Option("--timeout", 't',
			"max-timeout value in secs.", eventTimeoutData);

	static ArgBlock getSeEventSpec = new ArgBlock(
			new ArgEater[] { eventTimeoutDataOption },
			"Capture any SE event that might be generated.\n"
					+ "This Event is returned by NUT in the format "
					+ "'<event type><event data>'", 1, true);

	public void getSeEventsCMD(int mode, String cmd, int extra, String[] params) {
		if (!execute(mode, cmd, params, getSeEventSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		int timeoutInSecs;
		// The timeout must be given explicitly; without --timeout the command throws and nothing
		// is sent.
		if (eventTimeoutDataOption.isSet()) {

			// converted to milliseconds before being sent
			timeoutInSecs = eventTimeoutData.getInt();
			timeoutInSecs *= 1000;
			// Only the low 16 bits of the millisecond value reach bytes 5 and 6, high byte first;
			// for example, 5 s gives 5000 = 0x1388, so byte 5 is 0x13 and byte 6 is 0x88.
			getSeEventMwApdu[5] = (byte) (((timeoutInSecs) >>> 8) & 0xff);
			getSeEventMwApdu[6] = (byte) (((timeoutInSecs) >>> 0) & 0xff);
		} else {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input"));
		}
		sendNative(cmd, getSeEventMwApdu);
	}
}
