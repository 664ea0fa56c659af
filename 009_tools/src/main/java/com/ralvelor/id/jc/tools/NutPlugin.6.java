package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

/*======================================================================
 | NutPlugin
 `======================================================================*/
/**
 * This Plugin class provides access to NUT commands.
 *
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus,
		ApduNfc, ApduLegacy {

	// ISO 14443 A polling
	static Option iso14443ADiscOption = new Option("--iso14443A", (char) 0,
			"Enable Reader A discovery", null);
	// ISO 14443 B polling
	static Option iso14443BDiscOption = new Option("--iso14443B", (char) 0,
			"Enable Reader B discovery", null);
	// Felica 212
	static Option felica212DiscOption = new Option("--felica212", (char) 0,
			"Enable Felica 212 discovery", null);
	// Felica 424
	static Option felica424DiscOption = new Option("--felica424", (char) 0,
			"Enable Felica 424 discovery", null);
	// ISO 15693
	static Option iso15693DiscOption = new Option("--iso15693", (char) 0,
			"Enable ISO 15693 discovery", null);
	// NFC active polling
	static Option nfcActiveDiscOption = new Option("--nfc", (char) 0,
			"Enable Active Mode of NFC-IP discovery", null);
	// EPCGen2 discovery
	static Option iso18000DiscOption = new Option("--iso18000", (char) 0,
			"EPCGen2 Discovery", null);
	// PICO15693 and PICO 14443-B discovery
	static Option hidDiscOption = new Option("--hid", (char) 0,
			"Enable PICO15693 and PICO 14443-B Discovery", null);
	// enable BPrime discovery
	static Option bprimeDiscOption = new Option("--bprime", (char) 0,
			"Enable BPrime Discovery", null);
	// Enable kovio discovery
	static Option kovioDiscOption = new Option("--kovio", (char) 0,
			"Enable Kovio Discovery", null);
	// Enable EMVCo profile or Not
	static Option emvcoDiscOption = new Option("--emvCo", (char) 0,
			"Enable EmvCo Profile", null);
	// Disable Card Emulation
	static Option disableCEDiscOption = new Option("--disableCE", (char) 0,
			"Disable Card Emulation", null);

	// RF Field detection
	static Option rfDetectionDiscOption = new Option("--rf", (char) 0,
			"Enable RF Field Detection", null);

	// Poll enable
	static Option PollEnabled = new Option("--poll", (char) 0,
			"Can be used to set polling 'Off' by setting PollEnabled to zero",
					null);
	static Option vasUpEnable = new Option("--vasup", (char) 0,
            "Flag to Enable/Disable VAS Code Poll Mode", null);

	// p2p mode
	static StringData p2pModeData = new StringData(
			"all|default|passive|passive106|passive212|passive424|active|active106|active212|active424",
			null, null);
	static Option p2pModeDiscOption = new Option("--p2pmode", 'm',
			"Select P2P speeds(default all). "
					+ "This is used to enable NFC-IP Discovery"
					+ "The related Reader Type will be implicitly selected",
					p2pModeData);
	// p2p target mode enable
	static Option targetDiscOption = new Option("--p2ptarget", (char) 0,
			"enable or disable P2P target mode (ENABLED by defaul)", null);
	// p2p target mode technology type
	static StringData p2pTargetModeData = new StringData(
			"all|nfcA|nfcF|nfcA_active|nfcF_active|invalid", null, null);
	static Option targetModeDiscOption = new Option("--p2ptargetmode", 't',
			"Select the P2P target listen mode technology (default all)",
			p2pTargetModeData);
	// duration for virtual or idle period
	static IntegerData durationDiscData = new IntegerData("<0-255>", "msec", 0,
			0, 255, null, null);
	static Option durationDiscOption = new Option("--duration", 'd',
			"Duration of virtual or idle period in msec.", durationDiscData);
	// card emulation listen mode technology type
	static StringData ceModeData = new StringData("all|nfcA|nfcB|nfcF|invalid",
			null, null);
	static Option ceModeDiscOption = new Option("--cemode", 'c',
			"Select the card emulation listen mode technology (default all)",
			ceModeData);
	// stop discovery
	static Option stopDiscveryOption = new Option("--off", (char) 0,
			"Stop the dicsovery", null);
	static IntegerData pollingDelayData = new IntegerData("<1-65535>", "", 1,
			1, 65535, null, null);
	static Option pollingDelayOption = new Option("--delay", 'd',
			"time in msec to wait before to perform  configure the discovery.",
			pollingDelayData);
	static Option suicaNormalModeOption = new Option("--suica", (char) 0,
			"Enable Suica Express Mode ", null);
	static Option suicaDebugModeOption = new Option("--suicaDebug", (char) 0,
			"Enable Suica Express Debug Mode ", null);
	static Option suicaRestrictedModeOption = new Option("--suicaRestricted",
			(char) 0, "Enable Suica Express Restricted Mode ", null);
	static Option vasExpDebugModeOption = new Option("--expressDebug",
			(char) 0, "Enable Express Debug Mode ", null);
	static Option vasExpRestrictedModeOption = new Option(
			"--expressRestricted", (char) 0,
			"Enable Express Restricted Mode ", null);
	static Option vasExpressdModeOption = new Option("--vasExpress", (char) 0,
			"Enable VAS Express Mode ", null);
	static Option sendOnlyVasNtfModeOption = new Option("--sendOnlyVasNtf", (char) 0,
			"Enable SendOnlyVasNtf mode to send START_EXPRESS_MODE_NTF followed by VAS_NTF", null);
	static Option genAExpdModeOption = new Option("--genericAExpress",(char) 0,
			"Enable Generic-A express mode", null);
	
	
	
	static Option enableLpcdModeOption = new Option("--enableLpcdMode",(char) 0,
            "Enable LPCD mode using AGC", null);

	static Option enableTraceModeOption = new Option("--enableTraceMode",(char) 0,
            "Flag to enable trace mode for LPCD", null);
	

	/**
	 * The order of this list affects only option parsing. The byte layout of the APDU is fixed by
	 * the sequence of blocks in setDiscoveryMwCMD.
	 */
	static OptionSet discoveryOpts = new OptionSet(
			new Option[] { iso14443ADiscOption, iso14443BDiscOption,
					felica212DiscOption, felica424DiscOption,
					iso15693DiscOption, nfcActiveDiscOption,
					iso18000DiscOption, hidDiscOption, bprimeDiscOption,
					kovioDiscOption, emvcoDiscOption, disableCEDiscOption,
					rfDetectionDiscOption, PollEnabled, p2pModeDiscOption,
					targetDiscOption, targetModeDiscOption, durationDiscOption,
					ceModeDiscOption, stopDiscveryOption, pollingDelayOption,
					suicaNormalModeOption, suicaDebugModeOption,
					suicaRestrictedModeOption, vasExpDebugModeOption,
					vasExpRestrictedModeOption, vasExpressdModeOption, enableLpcdModeOption, enableTraceModeOption, genAExpdModeOption, vasUpEnable, sendOnlyVasNtfModeOption, },
					"Configure each supported protocol and start the dicovery (Polling loop).");

	/**
	 * This builds either the stop-discovery APDU or the full discovery configuration APDU from the
	 * options, then sends it. With --off, every protocol option is ignored and only the delay is
	 * used.
	 */
	public void setDiscoveryMwCMD(int argCount, String command, int argOffset,
			String args[]) {
		// Options are parsed before the connection check, so a rejected command line returns
		// without touching the APDU.
		if (!execute(argCount, command, args, discoveryOpts)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}

		if (stopDiscveryOption.isSet()) {
			// The delay range of 1 to 65535 fits exactly two bytes. For example, 500 msec is sent
			// as 0x01 then 0xF4.
			if (pollingDelayOption.isSet()) {
				int pollIdx = 0;
				// delay is written big-endian into bytes 3 and 4
				int pollingDelay = pollingDelayData.getInt();
				stopDiscoveryMwApdu[pollIdx + 3] = (byte) ((pollingDelay >>> 8) & 0xff);
				stopDiscoveryMwApdu[pollIdx + 4] = (byte) ((pollingDelay >>> 0) & 0xff);
			} else {
				// The APDU array is a member that outlives this call, so the delay bytes are
				// cleared here. Otherwise a delay from an earlier stop command would be sent
				// again.
				stopDiscoveryMwApdu[3] = 0;
				stopDiscoveryMwApdu[4] = 0;
			}
			sendNative(command, stopDiscoveryMwApdu);
		} else {
			// each parameter value sits two bytes after the previous one
			int pollIdx = 6;
			// Every field is written in both branches because the APDU array keeps its contents
			// between calls. Skipping the else branch would resend an earlier setting.
			if (PollEnabled.isSet()) {
				discoveryMwApdu[pollIdx] = 0x01;
			} else {
				discoveryMwApdu[pollIdx] = 0x00;
			}

			// Offsets are held in byte variables, so they stay valid only up to 127. A field
			// placed past that would wrap to a negative index and fail on the array write.
			byte iso14443AIdx = (byte) (pollIdx + 2);

			// Enable specic protocol
			if (iso14443ADiscOption.isSet()) {
				discoveryMwApdu[iso14443AIdx] = 0x01;
			} else {
				discoveryMwApdu[iso14443AIdx] = 0x00;
			}

			byte iso14443BIdx = (byte) (iso14443AIdx + 2);
			if (iso14443BDiscOption.isSet()) {
				discoveryMwApdu[iso14443BIdx] = 0x01;
			} else {
				discoveryMwApdu[iso14443BIdx] = 0x00;
			}

			byte felica212Idx = (byte) (iso14443BIdx + 2);
			if (felica212DiscOption.isSet()) {
				discoveryMwApdu[felica212Idx] = 0x01;
			} else {
				discoveryMwApdu[felica212Idx] = 0x00;
			}

			byte felica424Idx = (byte) (felica212Idx + 2);
			if (felica424DiscOption.isSet()) {
				discoveryMwApdu[felica424Idx] = 0x01;
			} else {
				discoveryMwApdu[felica424Idx] = 0x00;
			}

			byte iso15693Idx = (byte) (felica424Idx + 2);
			if (iso15693DiscOption.isSet()) {
				discoveryMwApdu[iso15693Idx] = 0x01;
			} else {
				discoveryMwApdu[iso15693Idx] = 0x00;
			}

			byte nfcActiveIdx = (byte) (iso15693Idx + 2);
			if (nfcActiveDiscOption.isSet()) {
				discoveryMwApdu[nfcActiveIdx] = 0x01;
			} else {
				discoveryMwApdu[nfcActiveIdx] = 0x00;
			}

			byte iso18000Idx = (byte) (nfcActiveIdx + 2);
			if (iso18000DiscOption.isSet()) {
				discoveryMwApdu[iso18000Idx] = 0x01;
			} else {
				discoveryMwApdu[iso18000Idx] = 0x00;
			}

			byte hidIdx = (byte) (iso18000Idx + 2);
			if (hidDiscOption.isSet()) {
				discoveryMwApdu[hidIdx] = 0x01;
			} else {
				discoveryMwApdu[hidIdx] = 0x00;
			}

			byte bprimeIdx = (byte) (hidIdx + 2);
			if (bprimeDiscOption.isSet()) {
				discoveryMwApdu[bprimeIdx] = 0x01;
			} else {
				discoveryMwApdu[bprimeIdx] = 0x00;
			}

			byte kovioIdx = (byte) (bprimeIdx + 2);
			if (kovioDiscOption.isSet()) {
				discoveryMwApdu[kovioIdx] = 0x01;
			} else {
				discoveryMwApdu[kovioIdx] = 0x00;
			}

			byte emvcoIdx = (byte) (kovioIdx + 2);
			if (emvcoDiscOption.isSet()) {
				discoveryMwApdu[emvcoIdx] = 0x01;
			} else {
				discoveryMwApdu[emvcoIdx] = 0x00;
			}

			byte disableCEIdx = (byte) (emvcoIdx + 2);
			if (disableCEDiscOption.isSet()) {
				discoveryMwApdu[disableCEIdx] = 0x01;
			} else {
				discoveryMwApdu[disableCEIdx] = 0x00;
			}

			byte rfDetectionIdx = (byte) (disableCEIdx + 2);
			if (rfDetectionDiscOption.isSet()) {
				discoveryMwApdu[rfDetectionIdx] = 0x01;
			} else {
				discoveryMwApdu[rfDetectionIdx] = 0x00;
			}

			byte p2pModeIdx = (byte) (rfDetectionIdx + 2);
			if (p2pModeDiscOption.isSet()) {
				// The p2p mode words map to codes 0x00 (default) through 0x09 (invalid). "all" is
				// 0x08, which is also what is sent when the option is absent.
				if (p2pModeData.getString().equalsIgnoreCase("default")) {
					discoveryMwApdu[p2pModeIdx] = 0x00;
				} else if (p2pModeData.getString().equalsIgnoreCase(
						"passive106")) {
					discoveryMwApdu[p2pModeIdx] = 0x01;
				} else if (p2pModeData.getString()
						.equalsIgnoreCase("passive212")) {
					discoveryMwApdu[p2pModeIdx] = 0x02;
				} else if (p2pModeData.getString()
						.equalsIgnoreCase("passive424")) {
					discoveryMwApdu[p2pModeIdx] = 0x03;
				} else if (p2pModeData.getString().equalsIgnoreCase("active")) {
					discoveryMwApdu[p2pModeIdx] = 0x04;
				} else if (p2pModeData.getString()
						.equalsIgnoreCase("active106")) {
					discoveryMwApdu[p2pModeIdx] = 0x05;
				} else if (p2pModeData.getString()
						.equalsIgnoreCase("active212")) {
					discoveryMwApdu[p2pModeIdx] = 0x06;
				} else if (p2pModeData.getString()
						.equalsIgnoreCase("active424")) {
					discoveryMwApdu[p2pModeIdx] = 0x07;
				} else if (p2pModeData.getString().equalsIgnoreCase("all")) {
					discoveryMwApdu[p2pModeIdx] = 0x08;
				} else if (p2pModeData.getString().equalsIgnoreCase("invalid")) {
					discoveryMwApdu[p2pModeIdx] = 0x09;
				}
			} else {
				// The same code as "all".
				discoveryMwApdu[p2pModeIdx] = 0x08;
			}

			byte targetIdx = (byte) (p2pModeIdx + 2);
			if (targetDiscOption.isSet()) {
				discoveryMwApdu[targetIdx] = 1;
			} else {
				discoveryMwApdu[targetIdx] = 0;
			}

			byte targetModeIdx = (byte) (targetIdx + 2);
			if (targetModeDiscOption.isSet()) {
				// The target mode words map to codes 0x00 (nfcA) through 0x05 (invalid). "all" is
				// 0x04, which is also the default below.
				if (p2pTargetModeData.getString().equalsIgnoreCase("nfcA")) {
					discoveryMwApdu[targetModeIdx] = 0x00;
				} else if (p2pTargetModeData.getString().equalsIgnoreCase(
						"nfcF")) {
					discoveryMwApdu[targetModeIdx] = 0x01;
				} else if (p2pTargetModeData.getString().equalsIgnoreCase(
						"nfcA_active")) {
					discoveryMwApdu[targetModeIdx] = 0x02;
				} else if (p2pTargetModeData.getString().equalsIgnoreCase(
						"nfcF_active")) {
					discoveryMwApdu[targetModeIdx] = 0x03;
				} else if (p2pTargetModeData.getString().equalsIgnoreCase(
						"all")) {
					discoveryMwApdu[targetModeIdx] = 0x04;
				} else if (p2pTargetModeData.getString().equalsIgnoreCase(
						"invalid")) {
					discoveryMwApdu[targetModeIdx] = 0x05;
				}
			} else {
				discoveryMwApdu[targetModeIdx] = 0x04;
			}

			byte durationIdx = (byte) (targetModeIdx + 2);
			if (durationDiscOption.isSet()) {
				// The range is 0 to 255, and byteValue keeps the low eight bits. 200 becomes the
				// Java byte -56, which goes on the wire as 0xC8.
				discoveryMwApdu[durationIdx] = durationDiscData.getInteger()
						.byteValue();
			} else {
				// When --duration is absent, 3 msec is sent.
				discoveryMwApdu[durationIdx] = 0x03;
			}
			byte ceModeIdx = (byte) (durationIdx + 2);
			if (ceModeDiscOption.isSet()) {
				// The card emulation mode words map to codes 0x00 (nfcA) through 0x04 (invalid).
				// "all" is 0x03, which is also the default below.
				if (ceModeData.getString().equalsIgnoreCase("nfcA")) {
					discoveryMwApdu[ceModeIdx] = 0x00;
				} else if (ceModeData.getString().equalsIgnoreCase("nfcB")) {
					discoveryMwApdu[ceModeIdx] = 0x01;
				} else if (ceModeData.getString().equalsIgnoreCase("nfcF")) {
					discoveryMwApdu[ceModeIdx] = 0x02;
				} else if (ceModeData.getString().equalsIgnoreCase("all")) {
					discoveryMwApdu[ceModeIdx] = 0x03;
				} else if (ceModeData.getString().equalsIgnoreCase("invalid")) {
					discoveryMwApdu[ceModeIdx] = 0x04;
				}
			} else {
				discoveryMwApdu[ceModeIdx] = 0x03;
			}

			byte suicaNormalIdx = (byte) (ceModeIdx + 2);
			if (suicaNormalModeOption.isSet()) {
				discoveryMwApdu[suicaNormalIdx] = 1;
			} else {
				discoveryMwApdu[suicaNormalIdx] = 0;
			}

			byte suicaDebugIdx = (byte) (suicaNormalIdx + 2);
			// The Suica debug and express debug options are treated as one switch. Either flag
			// sets both this byte (offset 46) and the express debug byte (offset 50).
			if (suicaDebugModeOption.isSet() || vasExpDebugModeOption.isSet()) {
				discoveryMwApdu[suicaDebugIdx] = 1;
			} else {
				discoveryMwApdu[suicaDebugIdx] = 0;
			}
			byte suicaRestrictedIdx = (byte) (suicaDebugIdx + 2);
			// Restricted mode works the same way. Either restricted option sets both this byte
			// (offset 48) and the express restricted byte (offset 52).
			if (suicaRestrictedModeOption.isSet() || vasExpRestrictedModeOption.isSet()) {
				discoveryMwApdu[suicaRestrictedIdx] = 1;
			} else {
				discoveryMwApdu[suicaRestrictedIdx] = 0;
			}

			byte vasExpDebugIdx = (byte) (suicaRestrictedIdx + 2);
			// This mirrors the Suica debug byte, so the two debug fields always hold the same
			// value.
			if (vasExpDebugModeOption.isSet() || suicaDebugModeOption.isSet()) {
				discoveryMwApdu[vasExpDebugIdx] = 1;
			} else {
				discoveryMwApdu[vasExpDebugIdx] = 0;
			}

			byte vasExpRestrictedIdx = (byte) (vasExpDebugIdx + 2);
			// This mirrors the Suica restricted byte, so the two restricted fields always hold the
			// same value.
			if (vasExpRestrictedModeOption.isSet() || suicaRestrictedModeOption.isSet()) {
				discoveryMwApdu[vasExpRestrictedIdx] = 1;
			} else {
				discoveryMwApdu[vasExpRestrictedIdx] = 0;
			}

			byte vasExpressIdx = (byte) (vasExpRestrictedIdx + 2);
			if (vasExpressdModeOption.isSet()) {
				discoveryMwApdu[vasExpressIdx] = 1;
			} else {
				discoveryMwApdu[vasExpressIdx] = 0;
			}

			byte lpcdIdx = (byte) (vasExpressIdx + 2);
			if (enableLpcdModeOption.isSet()) {
				discoveryMwApdu[lpcdIdx] = 1;
			} else {
				discoveryMwApdu[lpcdIdx] = 0;
			}
			
			byte traceIdx = (byte) (lpcdIdx + 2);
			if (enableTraceModeOption.isSet()) {
				discoveryMwApdu[traceIdx] = 1;
			} else {
				discoveryMwApdu[traceIdx] = 0;
			}
			byte genAIdx = (byte) (traceIdx + 2);
			if (genAExpdModeOption.isSet()) {
				discoveryMwApdu[genAIdx] = 1;
			} else {
				discoveryMwApdu[genAIdx] = 0;
			}
			
			byte vasUpIdx = (byte) (genAIdx + 2);
			if (vasUpEnable.isSet()) {
				discoveryMwApdu[vasUpIdx] = 1;
			} else {
				discoveryMwApdu[vasUpIdx] = 0;
			}

			byte sendOnlyVasNtfIdx = (byte) (vasUpIdx + 2);
			if (sendOnlyVasNtfModeOption.isSet()) {
				discoveryMwApdu[sendOnlyVasNtfIdx] = 1;
			} else {
				discoveryMwApdu[sendOnlyVasNtfIdx] = 0;
			}

			byte nextIdx = (byte) (sendOnlyVasNtfIdx + 2);
			sendNative(command, discoveryMwApdu);
		}
	}

	/**
	 * The upper bound of 65 seconds keeps the millisecond value within 16 bits. 65 gives 65000,
	 * which is below 65535, while 66 would give 66000 and lose its high bits.
	 */
	static IntegerData tagTimeoutData = new IntegerData("<0-65>",
			"timeout input", 0, 0, 65, null, null);
	static Option timeoutOption = new Option("--timeout", 't',
			"max-timeout value in secs.", tagTimeoutData);
	static ArgBlock getTagSpec = new ArgBlock(new ArgEater[] { timeoutOption },
			"Return any Tag detected.\n"
					+ "This Event is returned by NUT in the TLV format : \n"
					+ "A0<UID length><UID> A1<SAK length><SAK> "
					+ "A2<ATQA length><ATQA> A3<AppData length><AppData> "
					+ "A4<MaxDataRate length><MaxDataRate> " + "A501<dev Type found> "
					+ "A9<tag handle>");

	/**
	 * This writes the wait time for a tag event into bytes 2 and 3 of the get-tag APDU, then sends
	 * it.
	 */
	public void getRemoteDevMwCMD(int argCount, String command, int argOffset,
			String args[]) {
		if (!execute(argCount, command, args, getTagSpec)) {
			return;
		}

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}
		// convert to milliseconds, written as two bytes
		int timeoutMs = tagTimeoutData.getInt() * 1000;
		// For example, 30 seconds becomes 30000 = 0x7530, which is sent as 0x75 then 0x30. 0 sends
		// two zero bytes.
		getTagMwApdu[2] = (byte) ((timeoutMs >>> 8) & 0xff);
		getTagMwApdu[3] = (byte) ((timeoutMs >>> 0) & 0xff);
		sendNative(command, getTagMwApdu);
	}

	static IntegerData tagHandle = new IntegerData("<0-5>",
			"Handle input (from get-nfc-remotedev)", 0, 0, 5, null, null);
	static Option tagHandleOption = new Option("--handle", 'h', "",
			tagHandle);
	static OptionSet tagOpt = new OptionSet(
			new Option[] { tagHandleOption }, null);

	static StringData connectMode = new StringData("connect|disconnect", null,
			null);
	static ArgBlock connDiscSpec = new ArgBlock(new ArgEater[] { connectMode,
			tagOpt },"Command to connect/disconnect to one of the discovered "
					+ "targets.\n"+ "If no tag handle is provided the first "
							+ "detected tag will be selected.\n", 1, false);

	/**
	 * This connects to the target given by --handle, or disconnects. Only the connect APDU carries
	 * a handle.
	 */
	public void remoteDevConnDiscMwCMD(int argCount, String command,
			int argOffset, String args[]) {
		if (!execute(argCount, command, args, connDiscSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}
		if (connectMode.getString().equalsIgnoreCase("connect")) {
			if (tagHandleOption.isSet()) {
				// Handles range from 0 to 5, so the cast to byte keeps the value unchanged.
				tagConnectMwApdu[4] = (byte) tagHandle.getInt();
			} else {
				// Without --handle, 0 is written so that a handle from an earlier connect is not
				// reused.
				tagConnectMwApdu[4] = 0x00;
			}
			sendNative(command, tagConnectMwApdu);
		} else if (connectMode.getString().equalsIgnoreCase("disconnect")) {
			sendNative(command, tagDisconnectMwApdu);
		} else {
			// This is reached only when the first argument is neither connect nor disconnect,
			// whatever its case.
			throw new IllegalArgumentException("[" + command + "] "
					+ "IllegalArgumentException: incorrect input");
		}

	}

	/**
	 * The 0 lets the handle argument be left out.
	 */
	static ArgBlock connSpec = new ArgBlock(new ArgEater[] { tagHandle },
			"Command to connect to one of the discovered targets.\n"
					+ "If no tag handle is provided the first detected tag will "
					+ "be selected.\n", 0, false);

	/**
	 * This is the positional form of the connect command. Whatever tagHandle holds is written into
	 * byte 4 on every call.
	 */
	public void remoteDevConnMwCMD(int argCount, String command,
			int argOffset, String args[]) {
		if (!execute(argCount, command, args, connSpec)) {
			return;
		}

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}

		tagConnectMwApdu[4] = (byte) tagHandle.getInt();
		sendNative(command, tagConnectMwApdu);
	}

	// Release and restart
	static Option tagrestartOption = new Option("--restart", '0',
			"Release current target and restart discovery within same technology",
			null);
	// Release and continue
	static Option tagcontinueOption = new Option("--continue", '1',
			"Release current target and continue discovery with next technology in the wheel ",
			null);
	// Release and Stop Discovery
	static Option tagsttopOption = new Option("--stop", '2',
			"Release the current target and Stop the Discovery", null);
	// sMX Release
	static Option tagsmxreleaseOption = new Option("--smxrelease", '3',
			"Release SmartMX from wired mode to previous mode (Virtual or Off)",
			null);
	static Option tagsleepOption = new Option("--sleep", '4',
			"Put remote device in sleep mode", null);
	static Option tagrmvldet = new Option("--tagrmvldet", '5',
			"Enable Tag removal detection based on LPCD feature", null);


}
/* end class NutPlugin */
