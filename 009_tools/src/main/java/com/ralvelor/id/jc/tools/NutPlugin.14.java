package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;
import java.io.IOException;

/**
 * Shell plugin with NUT terminal commands. Each command first parses its arguments against its
 * ArgBlock or OptionSet and returns without sending anything when parsing fails.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy {

	static String ANSI_RESET = "\u001B[0m";
	static String ANSI_RED = "\u001B[31m";
	static String ANSI_YELLOW = "\u001B[33m";
	static String ANSI_PURPLE = "\u001B[35m";
	static String ANSI_CYAN = "\u001B[36m";

	static StringData expctArg = new StringData("pattern", null, null);

	static IntegerData timeoutData = new IntegerData("<0-120>",
			"max-timeout value in secs", 0L, 0L, 120L, null, null);

	static StringData traceMode = new StringData("on|off", null, null);

	static IntegerData rfSleepData = new IntegerData("<1-65535>", "", 1L, 1L,
			65535L, null, null);


	static StringData stateData = new StringData("enable|disable", null, null);
	static Option stateDataOption = new Option("--state", 's', "Pooling loop state.", stateData);

	static Option wupaOption = new Option("--wupa", '\0',
			"Protocol Mifare Ultra Light or any NFC Forum Type-2 tags", null);

	static Option wupbdOption = new Option("--wupb", '\0',
			"Protocol Mifare Standard", null);

	static JCApduData vasData = new JCApduData("VAS data", null, null);
	static Option vasDataOption = new Option("--vas", '\0',
			"VAS data. length is from 0 to 19" , vasData);

	static Option pollreqOption = new Option("--pollreq", '\0',
			"Poll Req", null);

	static Option activeAOption = new Option("--activea", '\0',
			"P2P Active A", null);

	static Option activeFOption = new Option("--activef", '\0',
			"P2P Active F", null);

	static Option allOption = new Option("--all", '\0',
			"All polling sequences", null);

	static IntegerData timeoutPoolingData = new IntegerData("<1-65>", "", 1L, 1L,
			65L, null, null);
	static Option timeoutPoolingDataOption = new Option("--timeout", 't',
			"Polling max-timeout value in secs.", timeoutData);

	static OptionSet profileOpts = new OptionSet(new Option[] { activeAOption,
			activeFOption, wupaOption, wupbdOption, pollreqOption,
			vasDataOption, allOption,
			}, "RC663 Profiles during polling.\n");

	static OptionSet emvcoOpts = new OptionSet(new Option[] {
			timeoutPoolingDataOption, profileOpts }, null);

	/**
	 * The "--state" value is required. The timeout and protocol options follow it.
	 */
	static ArgBlock emvcoSpec = new ArgBlock(new ArgEater[] { stateDataOption,
			emvcoOpts },
			"The command allows the caller to start and stopt the rc663 emvCo Polling.\n", 1, false);

	static final byte PROTOCOL_FLAG_ACTIVE_A = 0x10;
	static final byte PROTOCOL_FLAG_ACTIVE_F = 0x20;
	static final byte PROTOCOL_FLAG_WUPA = 0x02;
	static final byte PROTOCOL_FLAG_WUPB = 0x04;
	static final byte PROTOCOL_FLAG_POLLREQ = 0x08;
	static final byte PROTOCOL_FLAG_VAS = 0x01;
	public void setRc663EmvCoPollingCMD(int flags, String line, int nargs,
			String[] args) {
		if (!execute(flags, line, args, emvcoSpec))
			return;
		byte[] apdu = null;
		byte ptcl = 0;
		byte vasByteLen = 0;
		
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// "enable" and "disable" match case-insensitively. Any other state throws before anything
		// is sent.
		if (stateData.getString().equalsIgnoreCase("enable")) {

			// A command line of exactly four tokens is rejected as incomplete before any APDU is
			// built.
			if (args.length == 4)
				throw new IllegalArgumentException("[" + line
						+ "] IllegalArgumentException: missing inputs");
			if (vasDataOption.isSet()) {
				int len = vasData.getString().length();
				// Two hex characters make one byte, so the string must have even length and at
				// most 38 characters (19 bytes). For example, "A1B2C3" gives vasByteLen 3. An
				// empty string passes and gives 0 bytes.
				if (len % 2 != 0 || len > 38) {
					throw new IllegalArgumentException(
							"["
									+ line
									+ "] IllegalArgumentException: Incorrect vas input: max number of bytes cannot exceed 19");
				}
				else {
					vasByteLen = (byte) (len/2);
				}
			}

			// The buffer is the template plus one protocol mask byte, two timeout bytes, one VAS
			// length byte and the VAS bytes. Indices 4 to 7 are written directly, so this layout
			// holds only while the template is four bytes long.
			apdu = new byte[(setRc633EmvCoPollingApdu.length + 1 + 2 + 1 + vasByteLen)];
			System.arraycopy(setRc633EmvCoPollingApdu, 0, apdu, 0,
					setRc633EmvCoPollingApdu.length);
			apdu[3] = 0x01; // embedded profiles activated

			// protocol bit field
			if (allOption.isSet()) {
				// 0xff sets every bit, including bits with no named flag. --all still needs --vas
				// because the VAS bytes are appended.
				ptcl = (byte) (0xff);
				if (!vasDataOption.isSet()) {
					throw new IllegalArgumentException(
							"["
									+ line
									+ "] IllegalArgumentException: Vas data not provided");
				}
			} else {
				if (activeAOption.isSet())
					ptcl |= PROTOCOL_FLAG_ACTIVE_A;
				if (activeFOption.isSet())
					ptcl |= PROTOCOL_FLAG_ACTIVE_F;
				if (wupaOption.isSet())
					ptcl |= PROTOCOL_FLAG_WUPA;
				if (wupbdOption.isSet())
					ptcl |= PROTOCOL_FLAG_WUPB;
				if (pollreqOption.isSet())
					ptcl |= PROTOCOL_FLAG_POLLREQ;
				if (vasDataOption.isSet())
					ptcl |= PROTOCOL_FLAG_VAS;
			}
			// Byte 4 holds the protocol mask built from the flags above.
			apdu[4] = ptcl;

			if (!timeoutPoolingDataOption.isSet())
				throw new IllegalArgumentException(
						"["
								+ line
								+ "] IllegalArgumentException: incorrect input (--timeout missing)");
			// Seconds become milliseconds, sent big-endian in two bytes. For example, 30 s gives
			// 30000 = 0x7530, sent as 0x75 then 0x30. The value comes from timeoutData, the data
			// bound to --timeout.
			int value = timeoutData.getInt() * 1000;
			apdu[5] = (byte) ((value >>> 8) & 0xff);
			apdu[6] = (byte) ((value >>> 0) & 0xff);
			
			if (vasDataOption.isSet()) {
				// The VAS length byte comes before the VAS bytes, which start at index 8.
				apdu[7] = vasByteLen;

				NutPlugin.populateBytes(vasData.getString(), apdu, 8,
						vasByteLen);

			}
			else
				apdu[7] = 0;

		} else if (stateData.getString().equalsIgnoreCase("disable")) {
			// This sends the shared template itself, so byte 3 stays 0 in it until a later call
			// rewrites it. The enable path works on a copy and sets its own byte 3.
			apdu = setRc633EmvCoPollingApdu;
			apdu[3] = 0x00; // embedded profiles disabled

		} else
			throw new IllegalArgumentException(
					"["
							+ line
							+ "] IllegalArgumentException: incorrect state input [enable|disable]");

		sendNative(line, apdu);

		apdu = null;
	}


	static StringData rfMode = new StringData("on|off", null, null);
	static Option rfDelayOption = new Option("--delay", 'd',
			"time in msec to wait before to perform  an RF ON/OFF.", rfSleepData);
	static OptionSet rfDelayOpts = new OptionSet(new Option[] { rfDelayOption }, "Delay option paramter in ms between before to perform the command.\n");
	static ArgBlock rfModeSpec = new ArgBlock(new ArgEater[] { rfMode, rfDelayOpts },
		"This function turn on/off the rc663 RF field.\n", 1, false);
	public void setRc663RfCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, rfModeSpec))
			return;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		if (rfMode.getString().equalsIgnoreCase("on")) {
			// Byte 3 of the shared RF template selects on (1) or off (0). The value stays in the
			// array for later calls.
			setRc633RfApdu[3] = 1;

		}
		else if (rfMode.getString().equalsIgnoreCase("off")) {
			setRc633RfApdu[3] = 0;
		}

		else {
			throw new IllegalArgumentException("[" + line
					+ "] IllegalArgumentException: incorrect input [on|off]");
		}

		if (rfDelayOption.isSet() ) {
			int temp = 0;
			int value = rfSleepData.getInt();
			// The delay (1 to 65535 ms) is sent big-endian. For example, 500 gives 0x01 then 0xF4.
			// Without --delay both bytes are 0.
			setRc633RfApdu[4] = (byte) (((value >>> 8) & 0xff));
			setRc633RfApdu[5] = (byte) ((value >>> 0) & 0xff);
		}
		else {
			setRc633RfApdu[4] = 0;
			setRc633RfApdu[5] = 0;
		}

		sendNative(line, setRc633RfApdu);
	}

	static JCApduData amsSendData = new JCApduData("AMS registry data", null,
			null);

	static ArgBlock amsSendDataSpec = new ArgBlock(new ArgEater[] { amsSendData },
			"Command shall be used send any specific command to set the AMS registers.",
			1, true);
	public void amsSendCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, amsSendDataSpec))
			return;

		byte[] apdu = null;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// An empty data string is rejected, so the APDU always carries at least one data byte.
		int len = amsSendData.getString().length();
		if (len <= 0) {
			throw new IllegalArgumentException("[" + line
					+ "] IllegalArgumentException: incorrect input");
		}

		apdu = new byte[(setAmsConfigApdu.length + 1 + len / 2)];
		// populate CLA, INS, P1 and Lc
		apdu[0] = amsSendApdu[0];
		apdu[1] = amsSendApdu[1];
		apdu[2] = amsSendApdu[2];
		// Lc is a single byte, so the data length is carried correctly only up to 255 bytes.
		apdu[3] = (byte) (len / 2);
		populateBytes(amsSendData.getString(), apdu, 4, len / 2);

		sendNative(line, apdu);

		apdu = null;
		Runtime.getRuntime().gc();
	}

	static ArgBlock amsReadDataSpec = new ArgBlock(new ArgEater[] { amsSendData },
			"Command allows to Read any specific Register of the AMS as pecified by the user.",
			0, true);
	public void amsReadCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, amsReadDataSpec))
			return;

		byte[] apdu = null;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int len = amsSendData.getString().length();
		if (len <= 0) {
			throw new IllegalArgumentException("[" + line
					+ "] IllegalArgumentException: incorrect input");
		}

		apdu = new byte[(amsReadApdu.length + 1 + len / 2)];
		// populate CLA, INS, P1 and Lc
		apdu[0] = amsReadApdu[0];
		apdu[1] = amsReadApdu[1];
		apdu[2] = amsReadApdu[2];
		// Lc is a single byte, so the data length is carried correctly only up to 255 bytes.
		apdu[3] = (byte) (len / 2);
		populateBytes(amsSendData.getString(), apdu, 4, len / 2);

		sendNative(line, apdu);

		apdu = null;
		Runtime.getRuntime().gc();
	}


	static JCApduData amsSetData = new JCApduData("AMS registry data", null,
			null);

	static ArgBlock amsSetDataSpec = new ArgBlock(new ArgEater[] { amsSetData },
			"Command shall be used to Set the AMS configuration.",
			1, true);
	public void setAmsConfigCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, amsSetDataSpec))
			return;

		byte[] apdu = null;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int len = amsSetData.getString().length();
		if (len <= 0) {
			throw new IllegalArgumentException("[" + line
					+ "] IllegalArgumentException: incorrect input");
		}

		apdu = new byte[(setAmsConfigApdu.length + 1 + len / 2)];
		// populate CLA, INS, P1 and Lc
		apdu[0] = setAmsConfigApdu[0];
		apdu[1] = setAmsConfigApdu[1];
		apdu[2] = setAmsConfigApdu[2];
		// Lc is a single byte, so the data length is carried correctly only up to 255 bytes.
		apdu[3] = (byte) (len / 2);
		populateBytes(amsSetData.getString(), apdu, 4, len / 2);

		sendNative(line, apdu);

		apdu = null;
		Runtime.getRuntime().gc();
	}

	static ArgBlock getAmsSpec = new ArgBlock(new ArgEater[] { expects },
			"Command shall be used to Get the AMS configuration.", 0,
			true);
	public void getAmsConfigCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, getAmsSpec))
			return;

		byte[] apdu = null;
		byte retval[] = null;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		apdu = getAmsConfigApdu;

		// The raw response is kept so it can be matched against an expected pattern. Nothing is
		// checked when the call yields null or when no pattern is given.
		retval = JCShell.card.send(0x00, apdu, 0, apdu.length);

		if (retval == null)
			return;

		if (expects.numberOfArgs() > 0) {
			checkExpectedResult(expects, expctArg, retval);
		}
	}


	static StringData message = new StringData("message", "Message to display in alert box.", null);
	static StringData defaultButton = new StringData("defaultbutton", null, null);
	static Option defaultButtonOption = new Option("--defaultbutton",'\0',  "The label to display on Default Button.", defaultButton); 
	static StringData alternateButton = new StringData("alternatebutton", null, null);
	static Option alternateButtonOption = new Option("--alternatebutton", '\0',  "The label to display on Alternate Button.", alternateButton); 
	static StringData otherButton = new StringData("otherbutton", null, null);
	static Option otherButtonOption = new Option("--otherbutton", '\0', "The label to display on Other Button in alert box.", otherButton); 
	static StringData informativeText = new StringData("informativetext", null, null);
	static Option informativeTextOption = new Option("--informativetext", '\0', "Informative Text to display in alert box.", informativeText); 
	static OptionSet optionalAlert = new OptionSet(new Option[] { defaultButtonOption, alternateButtonOption, otherButtonOption, informativeTextOption }, null);
	static ArgBlock alertSpec = new ArgBlock(new ArgEater[] { message, optionalAlert }, "Display an alert Message.\n", 1, false);

	static boolean isJNut = true;
	public void runAlertPanel(int flags, String line, int nargs, String[] args) {
		if (!execute (flags, line, args, alertSpec)) 
			return;

		// While isJNut is set, the alert is printed on the console and no APDU is sent.
		if (isJNut == true)
		{
			// JNut rendering on the console
			String msgStr = message.getString();
			String infStr = informativeText.getString();
			if ((infStr == null) || (infStr.length() == 0)) 
			{
				System.out.println ("\n" + ANSI_YELLOW + "\tALERT : " + ANSI_CYAN + msgStr + ANSI_RESET);
			}
			else
			{
				System.out.println(ANSI_PURPLE + "	" + msgStr + "\n\t" + infStr + ANSI_RESET);
			}

			System.out.println(ANSI_RED + "\tPress \"ENTER\" to continue...\n" + ANSI_RESET);

			// Execution waits here until a byte arrives on standard input.
			try {
				// blocks until key press "ENTER"
				System.in.read();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			byte [] apdu = null;
			// The base size plus the message characters. The optional strings are added below, one
			// byte per character, matching how offset advances after each stringToHex.
			int apduLength = runAlertApdu.length+7+message.getString().length();
			int offset = 0;

			// An empty message is rejected.
			if (message.getString().equals("")) { 
				throw new IllegalArgumentException("[" + line + "] IllegalArgumentException: incorrect message input");
			}

			if (!defaultButton.getString().equals("")) {
				apduLength += (defaultButton.getString().length());
			}

			if (alternateButtonOption.isSet())
			{
				if (!alternateButton.getString().equals("")) {
					apduLength += (alternateButton.getString().length());
				}
			}

			if (otherButtonOption.isSet())
			{
				if (!otherButton.getString().equals("")) {
					apduLength += (otherButton.getString().length());
				}
			}

			if (informativeTextOption.isSet())
			{
				if (!informativeText.getString().equals("")) {
					apduLength += (informativeText.getString().length());
				}
			}

			apdu = new byte [apduLength];

			// populate CLA
			apdu[offset++] = runAlertApdu[0];
			// populate INS
			apdu[offset++] = runAlertApdu[1];
			// populate P1
			apdu[offset++] = runAlertApdu[2];

			// populate Lc
			apdu[offset++] = (byte)apduLength;;

			// populate length of message.
			apdu[offset++] = (byte)(message.getString().length());
			// populate hex message bytes
			stringToHex(message.getString(), apdu, offset);
			offset += message.getString().length();

			// populate length of defaultButton.
			if (defaultButtonOption.isSet())
			{
				// Each label is written as one length byte followed by its characters.
				apdu[offset++] = (byte)(defaultButton.getString().length());
				stringToHex(defaultButton.getString(), apdu, offset);
				offset += (defaultButton.getString().length());
			}
			else if (true)
			{
				// default label if the user did not specify one.
				String Ok = "Ok";
				apdu[offset++] = (byte)(Ok.length());
				stringToHex(Ok, apdu, offset);
				offset += (Ok.length());
			}

			// populate alternate button label.
			if (alternateButtonOption.isSet())
			{
				apdu[offset++] =(byte)(alternateButton.getString().length());
				stringToHex(alternateButton.getString(), apdu, offset);
				offset += (alternateButton.getString().length());
			}
			else
			{
				// A missing alternate button is sent as a single zero length byte with no text.
				// The same holds for the other button and informative text fields below.
				apdu[offset++] = (byte)0;
			}

			// populate other Button label...
			if (otherButtonOption.isSet())
			{
				apdu[offset++] =(byte)(otherButton.getString().length());
				stringToHex(otherButton.getString(), apdu, offset);
				offset += (otherButton.getString().length());
			}
			else
			{
				apdu[offset++] = (byte)0;
			}

			// populate informative text..
			if (informativeTextOption.isSet())
			{
				// populate the complete record in APDU.
				apdu[offset++] =(byte)(informativeText.getString().length());
				stringToHex(informativeText.getString(), apdu, offset);
				offset += (informativeText.getString().length());
			}
			else
			{
				apdu[offset++] = (byte)0;
			}

			sendNative(line, apdu);
		}
	}

	static StringData iceFallMode = new StringData("on|off", null, null);
	static ArgBlock iceFallSpec = new ArgBlock(new ArgEater[] { iceFallMode }, "Set the SE_ENABLE of IceFall to On or Off.", 1, true);
	public void setIceFallPwrCtrk(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, iceFallSpec))
			return;
		// Any value other than "on" falls through and sends the off state.
		if (iceFallMode.getString().equalsIgnoreCase("on")) {
			iceFallPwrCtrlMwApdu[3] = 1;
		}
		else//off
			iceFallPwrCtrlMwApdu[3] = 0;
		
		sendNative(line, iceFallPwrCtrlMwApdu);
	}
	
	static StringData modeData = new StringData("start|check|stop", null, null);
	static Option modeDataOption = new Option("--state", 's', "Start, check or stop the apdu loop exchange", modeData);
	static IntegerData timeData = new IntegerData("[1-65535]", "", 1L, 1L,
			65535L, null, null);
	static Option timeDataOption = new Option("--wait",'w', "Wait after each apdu exchange in the loop.", timeData);
	static JCApduData apduData = new JCApduData("Apdu Data", null, null);
	static Option apduDataOption = new Option("--apdu",'a', "Bytes array representation of APDU data to exchange.", apduData);
	static OptionSet repeatOpts = new OptionSet(new Option[]{ modeDataOption, timeDataOption, apduDataOption }, "Allows to trigger and monitor an exchange apdu in a loop.Check option will return SW=0xEE00 if no loop is running.\n");
	static ArgBlock logModeSpec = new ArgBlock(new ArgEater[] { traceMode }, "This function turn on/off the rc663 logs.\n", 1, false);

	public void repeatApduCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, repeatOpts))
			return;
		String mode = null;
		byte[] apdu = null;
		
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		if (!modeDataOption.isSet())
			throw new IllegalArgumentException(
					"["+line+"] IllegalArgumentException: Mode parameter is missing [start|check|stop]");
		mode = modeData.getString();
		
		// Mode is matched case-insensitively. Anything else is rejected before any APDU is sent.
		if (!mode.equalsIgnoreCase("start") && !mode.equalsIgnoreCase("check") && !mode.equalsIgnoreCase("stop"))
				throw new IllegalArgumentException(
						"["+line+"] IllegalArgumentException: Mode parameter is wrong [start|check|stop]");
		
		if (modeData.getString().equalsIgnoreCase("check")) {

			// Check and stop reuse the shared repeatApdu array and only change INS: 2 checks, 0
			// stops. Per the option help, check returns SW 0xEE00 when no loop is running.
			repeatApdu[1] = 2; // check the repeat exchange apdu state
			sendNative(line, repeatApdu);
		
		} else if (mode.equalsIgnoreCase("start")) {

			// Start needs both --wait and --apdu. Check and stop ignore them.
			if (!timeDataOption.isSet())
				throw new IllegalArgumentException("["+line+"] IllegalArgumentException: Wait parameter is missing [--wait]");
			
			if (!apduDataOption.isSet())
				throw new IllegalArgumentException("["+line+"] IllegalArgumentException: APDU parameter is missing [--apdu]");
			
			// Spaces are dropped before counting. "00 A4 04 00" becomes "00A40400", which gives
			// len 4.
			String val = apduData.getString().replaceAll(" ", "");
			int len = val.length()/2;
			if (len <= 0) {
				throw new IllegalArgumentException("["+line+"] IllegalArgumentException: incorrect APDU input");
			}
			
			// Layout: CLA, INS=1 (start), wait (two bytes, big-endian), data length (two bytes,
			// big-endian), then the data bytes from index 6.
			apdu = new byte[ val.length() + 2 + len ];
			apdu[0] = repeatApdu[0];// CLA
			apdu[1] = (byte) 1;
			
			int value = timeData.getInt();
			apdu[2] = (byte) ((value >>> 8) & 0xff);
			apdu[3] = (byte) ((value >>> 0) & 0xff);
			
			apdu[4] = (byte) ((len >>> 8) & 0xff);
			apdu[5] = (byte) ((len >>> 0) & 0xff);
			
			populateBytes(val, apdu, 6, len);

			sendNative(line, apdu);
			apdu = null;
		
		} else {
			// Stop the current exchange apdu if occurs
			repeatApdu[1] = 0; 
			sendNative(line, repeatApdu);
		}
	}

}
