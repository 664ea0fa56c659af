package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

/**
 * Shell commands for a NUT terminal. Each command checks its mode or parses its options, writes
 * the option-dependent bytes into a byte template and passes it to sendNative. Most templates are
 * shared static arrays changed in place, so every byte a command sets must be written again on
 * every call.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy {

	public void resetSeEventsCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		// Mode 1 is passed to throwModeNotSupported. Modes 2 and 3 print usage, and mode 3 also
		// prints a one-line description. Both return without contacting the card.
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}

		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Reset the Se Event queue.\n");
			}
			return;
		}
		// Every command needs a connection to the NUT terminal. This check comes before any bytes
		// are written or sent.
		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		sendNative(cmd, resetSeEventMwApdu);
	}

	static StringData registerNfccMode = new StringData("on|off", null, null);
	static ArgBlock registerNfccModeEventtSpec = new ArgBlock(
			new ArgEater[] { registerNfccMode },
	"This function register/Unregister for any general reset/assert notifications from NFCC.\n");

	public void registerNfccMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		// execute parses params against the spec and handles help. A false result means nothing is
		// sent and the template is not touched.
		if (!execute(mode, cmd, params, registerNfccModeEventtSpec))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// "on" writes 0x01 and "off" writes 0x00 into byte 3. The test ignores case, and any other
		// value throws before anything is sent.
		if (registerNfccMode.getString().equalsIgnoreCase("on")) {

			registerNtfMwApdu[3] = (byte) 0x01;
		} else if (registerNfccMode.getString().equalsIgnoreCase("off")) {
			registerNtfMwApdu[3] = (byte) 0x00;
		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect input [on|off]");
		}

		sendNative(cmd, registerNtfMwApdu);
	}

	/**
	 * IntegerData limits the value to 1-65 with a default of 1. The timeout code depends on this
	 * upper bound to keep the millisecond value within two bytes.
	 */
	static IntegerData nfccEvtTimeoutData = new IntegerData("[1-65]", "", 1L,
			1L, 65L, null, null);
	static Option nfccEvtTimeoutDataOption = new Option("--timeout", 't',
			"max-timeout value in secs.",
			nfccEvtTimeoutData);
	static ArgBlock getNfccEventSpec = new ArgBlock(
			new ArgEater[] { nfccEvtTimeoutDataOption },
	"Capture any NFCC event that might be generated.\n"
			+ "This Event is returned by NUT in the format '<event type>'"
			+ "<data>.\n"
			+ "Incase of LxDebug notifications (L1, L2 and L3), the <data> shall "
			+ "be in the format as explained below\n\n"
			+ "Level 1 Debug event:\n\n"
			+ "[Number of Tlv's] [T] [L] [V] [T] [L] [V] [T] [L] [V] ..\n\n"
			+ "Following are the tag types shared as TVLs with the L1 debug message\n"
			+ "Tag 0x00: phNfc_sSysL1LoggingInfo_t -> wTimeStampMillisec\n"
			+ "Tag 0x01: phNfc_sSysL1LoggingInfo_t -> wTimeStampMicrosec \n"
			+ "Tag 0x02: phNfc_sSysL1LoggingInfo_t -> bAmsAgcRegValue\n"
			+ "Tag 0x03: phNfc_sSysL1LoggingInfo_t -> eDebMgmtL1State\n"
			+ "Tag 0x04: phNfc_sSysL1LoggingInfo_t -> eDebMgmtL1Tech\n"
			+ "Tag 0x05: phNfc_sSysL1LoggingInfo_t -> eDebMgmtL1DataRxFailure\n"
			+ "Tag 0x06: phNfc_sSysL1LoggingInfo_t -> wRssiInterpolatedinfo\n"
			+ "Tag 0x07: phNfc_sSysL1LoggingInfo_t -> eDebMgmtFelicaL1State\n"
			+ "Tag 0x30: phNfc_sRetCode7816_4_t    -> wTimeStampMillisec\n"
			+ "Tag 0x31: phNfc_sRetCode7816_4_t    -> wTimeStampMicrosec\n"
			+ "Tag 0x32: phNfc_sRetCode7816_4_t    -> wAPCinfo\n"
			+ "Tag 0x33: phNfc_sRetCode7816_4_t    -> eDebMgmtL1Tech\n"
			+ "Tag 0x34: phNfc_sRetCode7816_4_t    -> RetCode_7816_4\n\n"
			+ "Level 2 Debug event:\n\n"
			+ "[Num of Message categories]\n"
			+ "[C0] [Num of Msgs] [Msg 0] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg 1] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg n] [Num of Tlv's] [T] [L] [V] [T] [L] [V] ..\n"
			+ "[C1] [Num of Msgs] [Msg 0] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg 1] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg n] [Num of Tlv's] [T] [L] [V] [T] [L] [V] ..\n"
			+ ".\n.\n"
			+ "[C4] [Num of Msgs] [Msg 0] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg 1] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg n] [Num of Tlv's] [T] [L] [V] [T] [L] [V] ..\n\n"
			+ "Total message categories range from C0 to C4 where each category corresponds "
			+ "to a specific Level 2 debug logging event as explained below\n\n"
			+ "C0: System L2 Debug Event (phNfc_sSysL2DebugMsgs_t)\n"
			+ "Following are the 9 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: eDebMgmtL2State\n"
			+ "Tag 0x03: eDebMgmtL2ModDet\n"
			+ "Tag 0x04: eDebMgmtL2Tech\n"
			+ "Tag 0x05: wAmsAgcRegValue\n"
			+ "Tag 0x06: bADCRegValue\n"
			+ "Tag 0x07: wRssiInterpolatedinfo\n"
			+ "Tag 0x08: bCliffHwStatus\n\n"

			+ "C1: Felica Cmd Event (phNfc_sSysL2FelicaCmdEvent_t)\n"
			+ "Following are the 5 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: bFelicaCmd\n"
			+ "Tag 0x03: bExtraDebugInfo\n"
			+ "Tag 0x04: wRssiInterpolatedinfo\n\n"

			+ "C2: Felica Response Event (phNfc_sSysL2FelicaRsp_t)\n"
			+ "Following are the 5 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: bFelicaRsp\n"
			+ "Tag 0x03: bExtraDebugInfo\n"
			+ "Tag 0x04: wFelicaRspStatusFlag\n\n"

			+ "C3: Felica System Code Event (phNfc_sSysL2FelicaSysCode_t)\n"
			+ "Following are the 3 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: wSystemCode\n\n"

			+ "C4: Felica Misc event entry format (phNfc_sSysL2FelicaMiscEvent_t)\n"
			+ "Following are the 4 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: eFelicaMiscEvent\n"
			+ "Tag 0x03: bExtraDebugInfo\n\n"

			+ "Level 3 Debug event:\n\n"
			+ "[Number of Tlv's] [T] [L] [V] [T] [L] [V] [T] [L] [V] ..\n\n"
			+ "Following is the tag type shared as TVL with the L3 debug message\n"
			+ "Tag 0x00: eDebMgmtL3TechDet\n", 1, true);

	public void getNfccEventsCMD(int mode, String cmd, int verbosity,
			String[] params) {

		if (!execute(mode, cmd, params, getNfccEventSpec))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// Without --timeout this throws before anything is sent, so the template is never sent
		// with the bytes left over from an earlier call.
		if (nfccEvtTimeoutDataOption.isSet()) {

			// timeout in milliseconds, written big-endian into bytes 5 and 6
			int maxTimeout = (nfccEvtTimeoutData.getInt()) * 1000;
			// Bytes 5 and 6 hold the timeout in milliseconds. The 1-65 second range keeps it
			// within 16 bits: 65 s gives 65000 = 0xFDE8, so byte 5 = 0xFD and byte 6 = 0xE8. The
			// default of 1 s gives 0x03E8.
			getNfccEventMwApdu[5] = (byte) (maxTimeout >>> 8 & 0xff);
			getNfccEventMwApdu[6] = (byte) (maxTimeout >>> 0 & 0xff);

		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect input");
		}

		sendNative(cmd, getNfccEventMwApdu);
	}

	public void resetNfccEventsCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}

		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Reset the NFCC Event queue.\n");
			}
			return;
		}
		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		sendNative(cmd, resetNfccEventMwApdu);
	}

	public void getSeAtrMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell
				.println("Retrieves the ATR(Answer to Request) from Secure element.\n");
			}
			return;
		}
		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		sendNative(cmd, getSeAtrMwApdu);
	}

	static Option pwrStateSwitchOn = new Option("--disableSwitchedOn", 'o',
			"Disable Switched ON state", null);
	static Option pwrStateSwitchOff = new Option("--disableSwitchedOff", 'f',
			"Disable Switched OFF state", null);
	static Option pwrStateBatteryOff = new Option("--disableBatteryOff", 'b',
			"Disable Battery OFF state", null);
	/**
	 * One StringData is shared by the three --se options. Whichever routing command ran its parse
	 * last decides the value that each method reads.
	 */
	static StringData hSecureElement = new StringData("ese|uicc|host|icefall",
			null, null);
	static Option hSecureElementTechOption = new Option("--se", 's',
			"Select the Secure Element.", hSecureElement);
	static StringData rfTechBased = new StringData("A|B|F", null, null);
	/**
	 * The short option 't' is also used by --timeout. The two options are in different option
	 * sets, so they do not clash.
	 */
	static Option rfTechBasedOption = new Option(
			"--tech",
			't',
			"Supported RF Technologies.\n" + "\t- A = NFC A technology  \n"
			+ "\t- B = NFC B technology  \n"
			+ "\t- F = NFC F technology", rfTechBased);
	/**
	 * The description says an entry only takes effect after 'set-nfc-routing-table' is called.
	 * This command only stages the entry.
	 */
	static OptionSet rtngTableTechBasedOpts = new OptionSet(new Option[] {
		hSecureElementTechOption, rfTechBasedOption, pwrStateSwitchOn,
		pwrStateSwitchOff, pwrStateBatteryOff },
		"Configure a Technology-based routing table entry up to 50.\n"
	+ "A call to 'set-nfc-routing-table' is needed to apply the configuration.\n");

	public void addRtngTableRfTechMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (!execute(mode, cmd, params, rtngTableTechBasedOpts))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// The codes for each Secure Element are host 0x01, uicc 0x02, ese 0x03 and icefall 0x04.
		// The same mapping appears in all three routing commands and must stay the same in each of
		// them.
		if (hSecureElement.getString().equalsIgnoreCase("ese")) {
			addRtngTableTechMwApdu[4] = (byte) 0x03;
		} else if (hSecureElement.getString().equalsIgnoreCase("uicc")) {
			addRtngTableTechMwApdu[4] = (byte) 0x02;
		} else if (hSecureElement.getString().equalsIgnoreCase("host")) {
			addRtngTableTechMwApdu[4] = (byte) 0x01;
		} else if (hSecureElement.getString().equalsIgnoreCase("icefall")) {
			addRtngTableTechMwApdu[4] = (byte) 0x04;
		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect hSecureElement input");
		}

		// Technology codes are A 0x00, B 0x01 and F 0x02. They are compared without regard to
		// case, so "a" and "A" give the same code.
		if (rfTechBased.getString().equalsIgnoreCase("A")) {
			addRtngTableTechMwApdu[5] = (byte) 0x00;
		} else if (rfTechBased.getString().equalsIgnoreCase("B")) {
			addRtngTableTechMwApdu[5] = (byte) 0x01;
		} else if (rfTechBased.getString().equalsIgnoreCase("F")) {
			addRtngTableTechMwApdu[5] = (byte) 0x02;
		} else {
			throw new IllegalArgumentException(
					"["
					+ cmd
					+ "] IllegalArgumentException: incorrect Technology Based only [A|B|F]");
		}

		// Each power-state flag disables that state. An option that is set writes 0x00, and one
		// that is absent writes 0x01 (enabled). All three bytes are written on every call, so
		// flags from an earlier call do not carry over.
		if (pwrStateSwitchOn.isSet()) {
			addRtngTableTechMwApdu[6] = (byte) 0x00;
		} else {
			addRtngTableTechMwApdu[6] = (byte) 0x01;
		}

		if (pwrStateSwitchOff.isSet()) {
			addRtngTableTechMwApdu[7] = (byte) 0x00;
		} else {
			addRtngTableTechMwApdu[7] = (byte) 0x01;
		}

		if (pwrStateBatteryOff.isSet()) {
			addRtngTableTechMwApdu[8] = (byte) 0x00;
		} else {
			addRtngTableTechMwApdu[8] = (byte) 0x01;
		}

		sendNative(cmd, addRtngTableTechMwApdu);
	}

	static Option hSecureElementProtocolOption = new Option("--se", 's',
			"Select the Secure Element.", hSecureElement);
	static StringData rfProtocolBased = new StringData(
			"unknown|t1t|t2t|t2t|isodep|nfcdep|7816Aid", null, null);
	static Option rfProtocolBasedOption = new Option(
			"--protocol",
			'p',
			"Supported RF Protocols.\n"
			+ "\t* unknown = Protocol is not known \n"
			+ "\t* t1t = Type 1 Tag protocol \n"
			+ "\t* t2t = Type 2 Tag protocol \n"
			+ "\t* t3t = Type 3 Tag protocol \n"
			+ "\t* isodep = ISO DEP protocol \n"
			+ "\t* nfcdep = NFC DEP protocol (already in use incase of DH-NFCEE) \n"
			+ "\t* 7816Aid = Protocol 7816Aid", rfProtocolBased);
	static OptionSet rtngTableProtocolBasedOpts = new OptionSet(
			new Option[] { hSecureElementProtocolOption,
				rfProtocolBasedOption, pwrStateSwitchOn,
				pwrStateSwitchOff, pwrStateBatteryOff },
				"Configure a Protocol-based routing table entry up to 50.\n"
			+ "A call to 'set-nfc-routing-table' is needed to apply the configuration.\n");

	public void addRtngTableRfProtocolMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (!execute(mode, cmd, params, rtngTableProtocolBasedOpts))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		if (hSecureElement.getString().equalsIgnoreCase("ese")) {
			addRtngTableProtocolMwApdu[4] = (byte) 0x03;
		} else if (hSecureElement.getString().equalsIgnoreCase("uicc")) {
			addRtngTableProtocolMwApdu[4] = (byte) 0x02;
		} else if (hSecureElement.getString().equalsIgnoreCase("host")) {
			addRtngTableProtocolMwApdu[4] = (byte) 0x01;
		} else if (hSecureElement.getString().equalsIgnoreCase("icefall")) {
			addRtngTableProtocolMwApdu[4] = (byte) 0x04;
		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect hSecureElement input");
		}

		// The protocol codes run from 0x00 to 0x05, and 7816Aid is 0xA0. Byte 5 holds the
		// protocol, which takes the place of the technology byte used by the technology-based
		// entry.
		if (rfProtocolBased.getString().equalsIgnoreCase("unknown")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x00;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("t1t")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x01;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("t2t")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x02;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("t3t")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x03;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("isodep")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x04;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("nfcdep")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x05;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("7816Aid")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0xA0;
		} else {
			throw new IllegalArgumentException(
					"["
					+ cmd
					+ "] IllegalArgumentException: incorrect Protocol Based only [unknown|t1t|t2t|t2t|isodep|nfcdep]");
		}

		if (pwrStateSwitchOn.isSet()) {
			addRtngTableProtocolMwApdu[6] = (byte) 0x00;
		} else {
			addRtngTableProtocolMwApdu[6] = (byte) 0x01;
		}

		if (pwrStateSwitchOff.isSet()) {
			addRtngTableProtocolMwApdu[7] = (byte) 0x00;
		} else {
			addRtngTableProtocolMwApdu[7] = (byte) 0x01;
		}

		if (pwrStateBatteryOff.isSet()) {
			addRtngTableProtocolMwApdu[8] = (byte) 0x00;
		} else {
			addRtngTableProtocolMwApdu[8] = (byte) 0x01;
		}

		sendNative(cmd, addRtngTableProtocolMwApdu);
	}

	static Option hSecureElementAidlOption = new Option("--se", 's',
			"Select the Secure Element.", hSecureElement);
	static StringData aidBased = new StringData(
			"A string(hex) containing AID (5-16 bytes)", null, null);
	static Option aidBasedOption = new Option("--aid", 'a',
			"Aid based routing value", aidBased);
	static StringData hSecureElement1 = new StringData("ese|uicc|host|none",
			null, null);
	static Option sePriority1Option = new Option("--priority1", '1',
			"Secure Element to which Priority 1 to be given.", hSecureElement1);
	static StringData hSecureElement2 = new StringData("ese|uicc|host|none",
			null, null);
	static Option sePriority2Option = new Option("--priority2", '2',
			"Secure Element to which Priority 2 to be given.", hSecureElement2);
	static StringData hSecureElement3 = new StringData("ese|uicc|host|none",
			null, null);
	static Option sePriority3Option = new Option("--priority3", '3',
			"Secure Element to which Priority 3help to be given.",
			hSecureElement3);

	static OptionSet rtngTableAidBasedOpts = new OptionSet(new Option[] {
		hSecureElementAidlOption, aidBasedOption, pwrStateSwitchOn,
		pwrStateSwitchOff, pwrStateBatteryOff },
		"Configure a Aid-based routing table entry up to 50.\n"
	+ "A call to 'set-nfc-routing-table' is needed to apply the configuration.\n");

	public void addRtngTableAidMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (!execute(mode, cmd, params, rtngTableAidBasedOpts))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// header, SE id, three power states, AID length, then the AID bytes
		byte[] addRtngTableAidMwApdu_Var = new byte[3 + addRtngTableAidMwApdu.length
		                                            + aidBased.getString().length() / 2 + 1 + 1];

		// Only the four header bytes come from the shared template. The rest of this buffer is
		// built new for each call, so addRtngTableAidMwApdu itself is never changed.
		addRtngTableAidMwApdu_Var[0] = addRtngTableAidMwApdu[0];
		addRtngTableAidMwApdu_Var[1] = addRtngTableAidMwApdu[1];
		addRtngTableAidMwApdu_Var[2] = addRtngTableAidMwApdu[2];
		addRtngTableAidMwApdu_Var[3] = addRtngTableAidMwApdu[3];

		if (hSecureElement.getString().equalsIgnoreCase("ese")) {
			addRtngTableAidMwApdu_Var[4] = (byte) 0x03;
		} else if (hSecureElement.getString().equalsIgnoreCase("uicc")) {
			addRtngTableAidMwApdu_Var[4] = (byte) 0x02;
		} else if (hSecureElement.getString().equalsIgnoreCase("host")) {
			addRtngTableAidMwApdu_Var[4] = (byte) 0x01;
		} else if (hSecureElement.getString().equalsIgnoreCase("icefall")) {
			addRtngTableAidMwApdu_Var[4] = (byte) 0x04;
		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect hSecureElement input");
		}

		// Here the power-state bytes are at 5-7, one lower than in the technology and protocol
		// commands, because an AID entry has no technology or protocol byte.
		if (pwrStateSwitchOn.isSet()) {
			addRtngTableAidMwApdu_Var[5] = (byte) 0x00;
		} else {
			addRtngTableAidMwApdu_Var[5] = (byte) 0x01;
		}

		if (pwrStateSwitchOff.isSet()) {
			addRtngTableAidMwApdu_Var[6] = (byte) 0x00;
		} else {
			addRtngTableAidMwApdu_Var[6] = (byte) 0x01;
		}

		if (pwrStateBatteryOff.isSet()) {
			addRtngTableAidMwApdu_Var[7] = (byte) 0x00;
		} else {
			addRtngTableAidMwApdu_Var[7] = (byte) 0x01;
		}

		// The length byte is the number of hex characters divided by two, rounded down. For
		// example, "A000000003" has 10 characters and gives 5, and its AID bytes start at index 9.
		// An odd trailing digit is not counted.
		addRtngTableAidMwApdu_Var[8] = (byte) (aidBased.getString().length() / 2);
		populateBytes(aidBased.getString(), addRtngTableAidMwApdu_Var, 9,
				aidBased.getString().length() / 2);
		// The assembled buffer is printed as hex before it is sent, so the exact bytes can be
		// compared with what the terminal receives.
		JCShell.println("add-rtng-aid :" + bytesToHex(addRtngTableAidMwApdu_Var));

		sendNative(cmd, addRtngTableAidMwApdu_Var);
		addRtngTableAidMwApdu_Var = null;
		Runtime.getRuntime().gc();

	}

}
