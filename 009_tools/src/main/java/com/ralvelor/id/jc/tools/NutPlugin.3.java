package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

/**
 * Shell plugin that turns command-line arguments into APDUs for the NUT terminal. Several handlers
 * write into shared static APDU arrays, so a byte set by one call stays set until the next call
 * writes it.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy{

    /**
     * Platform check used by the logging and SVDD commands. Any value without "win" counts as
     * non-Windows, the empty default included.
     */
    private String myOS = "";

    static StringData expctArg = new StringData("pattern",null,null);

    static IntegerData timeoutData = new IntegerData("<0-120>", "max-timeout value in secs", 0L, 0L, 120L, null, null);
    static Option timeoutDataOption = new Option("--timeout", 't', "Timeout value", timeoutData);

    /*
     * MW logging
     */
    static Option mwFileOption = new Option("--file", 'l', "Create the MW logging file.",null);
    static Option seEventOption = new Option("--seevent", 'e', "Buffer 'EVT_OPERATION_ENDED' SE Event returned by get-hci-event.",null);
    static Option syncOption = new Option("--sync", 's', "Enable NCI packet Sync logging (Windows only).",null);
    static Option consoleOption = new Option("--console", 'c', "Console Logging.",null);
    static Option funcOption = new Option("--function", 'f', "Function Level Logging helps to get the more detailed logging for the debugging.",null);
    static Option nfcdisableOption = new Option("--disable", 'd', "Disable MW library Loggging.",null);
    static OptionSet nfcLoggingSpec = new OptionSet(new Option[]{ mwFileOption, seEventOption, syncOption, consoleOption, funcOption, nfcdisableOption},
                                  "This command dynamically configures the NFC MW logging level on Windows and macOS platform.");

	/**
	 * Builds the logging APDU FF F2 P1 00, where P1 is the OR of the selected flags.
	 */
	public void setNfcLibLoggingCMD(int mode, String name, int argstr, String[] arg) {
		// Stop here when argument handling reports the command should not go further.
		if (!execute(mode, name,arg, nfcLoggingSpec)) {
			return;
		}

        if (JCShell.card==null){
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
        }
        final byte[] command  = { (byte) 0xFF, (byte) 0xF2, (byte) 0x00, (byte) 0x00 };

        // Disable wins over every other flag: P1 stays 00 whatever else was given.
        if(nfcdisableOption.isSet())
            command[2] = 0x0;
        else {
            // The file flag assigns rather than ORs. That is harmless only because it is the first
            // flag handled and P1 starts at 00.
            if(mwFileOption.isSet()) {
                command[2] = (byte) 0x01;
            }

            if(seEventOption.isSet()) {
                // Bit 1 is only requested here. On non-Windows hosts the message notes it is
                // always on.
                command[2] = (byte)(command[2] | 0x02);
                if(!myOS.contains(new String("win")))
                    logMessage("Always enabled on macOS", 2);
            }

            // Sync is rejected before any APDU is sent when the host is not Windows.
            if(syncOption.isSet()) {
                if(!myOS.contains(new String("win")))
                    throw new IllegalArgumentException("[" + name
                            + "] IllegalArgumentException: Enable NCI packet Sync logging only supported on Windows MW.");
                // 0x05 sets bit 2 and also bit 0, so --sync turns on the file bit too. With -l and
                // -s, P1 is 0x01 | 0x05 = 0x05.
                command[2] = (byte) (command[2] | 0x05);
            }

            if(consoleOption.isSet()) {
                // 0x09 sets bits 3 and 0. Console logging therefore also sets the file bit.
                command[2] = (byte)(command[2] | 0x09);
            }

            if(funcOption.isSet()) {
                // 0x11 sets bits 4 and 0. Example: -c -f gives 0x09 | 0x11 = 0x19.
                command[2] = (byte)(command[2] | 0x11);
            }
        }
        sendNativeAndException(name, command );
        Object unused = null;
    }

    static StringData powerNfcMode = new StringData("off|reset",null,null);
    static ArgBlock powerNfcModeSpec = new ArgBlock(new ArgEater[] { powerNfcMode },
                                  "This command configure NFC power",
                                  1, true);

    /**
     * Poweroff/Reset Of NFC Controller
     */
	public void setNfcPowerCMD(int mode, String name, int argstr, String[] arg) {
		if (!execute(mode, name,arg, powerNfcModeSpec)) {
			return;
		}

        if (JCShell.card==null){
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
        }

        final byte[] command;
        // Input is matched case-insensitively. "off" sends FF 02 DE AD and "reset" sends FF 02 00
        // 00.
        if (powerNfcMode.getString().equalsIgnoreCase("off")) {
            command  = new byte[] { (byte) 0xFF, (byte) 0x02, (byte) 0xDE, (byte) 0xAD };
        }
        else if  (powerNfcMode.getString().equalsIgnoreCase("reset")) {
            command  = new byte[] { (byte) 0xFF, (byte) 0x02, (byte) 0x00, (byte) 0x00 };
        }
        else {
			throw new IllegalArgumentException("[" + name
					+ "] IllegalArgumentException: incorrect input [off|reset]");
        }
		sendNativeAndException(name, command );
        Object unused = null;
    }

    static StringData powerEseMode = new StringData("off|reset",null,null);
    static ArgBlock powerEseModeSpec = new ArgBlock(new ArgEater[] { powerEseMode },
                                  "This command configure eSE power",
                                  1, true);

    /**
     * Poweroff/Reset Of ESE
     */
	public void setEsePowerCMD(int mode, String name, int argstr, String[] arg) {
		if (!execute(mode, name,arg, powerEseModeSpec)) {
			return;
		}

        if (JCShell.card==null){
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
        }

        // The eSE variant sends the shared poweroffApdu or resetApdu unchanged, and nothing is
        // patched in.
        if (powerEseMode.getString().equalsIgnoreCase("off")) {
			sendNativeAndException(name, poweroffApdu );
        }
        else if  (powerEseMode.getString().equalsIgnoreCase("reset")) {
			sendNativeAndException(name,  resetApdu);
        }
        else {
			throw new IllegalArgumentException("[" + name
					+ "] IllegalArgumentException: incorrect input [off|reset]");
        }
    }

    static StringData cardEmuMode = new StringData("A|B|F|ALL|STOP",
            "Card Emulation polling types: \n\tType A | \tType B | \tType F |\tAll Types | \tStop",null);
    static ArgBlock cardEmuModeSpec = new ArgBlock(new ArgEater[] { cardEmuMode },
                                  "Set the NFC polling loop of the Card Emulation Mode.",
                                  1, true);

    /**
     * Set the Card Emulation Mode
     */
	public void setCardEmulationCMD(int mode, String name, int argstr, String[] arg) {
		if (!execute(mode, name,arg, cardEmuModeSpec)) {
			return;
		}

        if (JCShell.card==null){
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
        }

        // Byte 3 of the shared contactlessApdu selects the polling types: A 01, B 02, F 04, all
        // 0F, stop 08. The same mapping is repeated in setNfcModeCMD, so keep the two in step.
        if (cardEmuMode.getString().equalsIgnoreCase("A")) {
            contactlessApdu[3] = (byte)0x01;
        }
        else if  (cardEmuMode.getString().equalsIgnoreCase("B")) {
            contactlessApdu[3] = (byte)0x02;
        }
        else if  (cardEmuMode.getString().equalsIgnoreCase("F")) {
            contactlessApdu[3] = (byte)0x04;
        }
        else if  (cardEmuMode.getString().equalsIgnoreCase("ALL")) {
            contactlessApdu[3] = (byte)0x0F;
        }
        else if  (cardEmuMode.getString().equalsIgnoreCase("STOP")) {
            contactlessApdu[3] = (byte)0x08;
        }
		else {
			throw new IllegalArgumentException("[" + name
					+ "] IllegalArgumentException: incorrect input - [A|B|F|ALL|STOP]");
        }
		sendNativeAndException(name,  contactlessApdu);
    }

    /*
     * Wired Card Option
     */
    static StringData powerNfcModeOpt = new StringData("wired/w|cardemulation/ce <a|b|f|x|stop>",null,null);
    static Option ceAOption = new Option("--typeA", 'a', "Start type A card emulation polling loop",null);
    static Option ceBOption = new Option("--typeB", 'b', "Start type B card emulation polling loop",null);
    static Option ceFOption = new Option("--typeF", 'f', "Start type F card emulation polling loop",null);
    static Option ceStopOption = new Option("--stop", 's', "Stop card emulation polling loop",null);
    static Option ceAllOption = new Option("--typeAll", 'x', "Start All type card emulation polling loop",null);
    static ArgBlock powerNfcModeOptSpec = new ArgBlock(new ArgEater[] { powerNfcModeOpt, ceAOption, ceBOption, ceFOption, ceAllOption, ceStopOption},
                                  "This command confifure the NFC Car Emulation.",
                                  1, false);

	/**
	 * Chooses wired mode (contactApdu) or card emulation. Card emulation needs exactly one type
	 * flag.
	 */
	public void setNfcModeCMD(int mode, String name, int argstr, String[] arg) {
		if (!execute(mode, name,arg, powerNfcModeOptSpec)) {
			return;
		}

        if (JCShell.card==null){
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
        }

        // Accepts the long and short spellings in any letter case.
        if (powerNfcModeOpt.getString().equalsIgnoreCase("wired") || powerNfcModeOpt.getString().equalsIgnoreCase("w")) {
            sendNativeAndException(name,  contactApdu);
        }
        else if (powerNfcModeOpt.getString().equalsIgnoreCase("cardemulation") || powerNfcModeOpt.getString().equalsIgnoreCase("ce")) {
            // Flags are checked in a fixed order, A, B, F, all, stop. If several are given, the
            // first one in that order wins.
            if(ceAOption.isSet()) {
                contactlessApdu[3] = (byte)0x01;
            }
            else if (ceBOption.isSet()) {
                contactlessApdu[3] = (byte)0x02;
            }
            else if (ceFOption.isSet()) {
                contactlessApdu[3] = (byte)0x04;
            }
            else if (ceAllOption.isSet()) {
                contactlessApdu[3] = (byte)0x0F;
            }
            else if (ceStopOption.isSet()) {
                contactlessApdu[3] = (byte)0x08;
            }
            else {
                throw new IllegalArgumentException("[" + name
                        + "] IllegalArgumentException: incorrect input - [--typeA|--typeB|--typeF|--typeAll|--STOP]");
            }
            sendNativeAndException(name,  contactlessApdu);
        }
        else {
			throw new IllegalArgumentException("[" + name
					+ "] IllegalArgumentException: incorrect input - [wired/w|cardemulation/ce]");
        }
    }

    /*
     *OS update
     */
    static FileData binfileArg = new FileData("BIN-file","BIN file",null,false,1);
    static Option binfileOption = new Option("--bin",'b',"Path to the JCOP Bin file",binfileArg);
    static Option checkBinFileOption = new Option("--check", 'c', "Check if a Update Plan is available.",null);
    static ArgBlock osuSpec = new ArgBlock(new ArgEater[]{
                                                binfileOption,
                                                checkBinFileOption
                                            },
                                            "Perform a JCOP Update.(Upgrade,downgrade and factory reset)", 1, false);

	/**
	 * Sends the update APDU with the BIN path appended as length-prefixed bytes. Unlike the other
	 * commands it uses sendNative, not sendNativeAndException.
	 */
	public void osuCMD(int mode, String name, int argstr, String[] arg) {
        if (!execute(mode, name,arg, osuSpec)) {
			return;
        }

        if(binfileOption.isSet()) {
            // Size is the base APDU plus one length byte plus one byte per path character. For
            // "os.bin" that is OSUApdu.length + 1 + 6.
            byte[] command = new byte[OSUApdu.length + 1 + binfileArg.getString().length()];

            command[0] = OSUApdu[0];
            command[1] = OSUApdu[1];

            // --check replaces P1 with 01. Otherwise the P1 of OSUApdu is kept.
            if(checkBinFileOption.isSet())
                command[2] = (byte)0x01;
            else
                command[2] = OSUApdu[2];

            command[3] = OSUApdu[3];
            // The length goes in a single byte, so it is the path length taken as a byte.
            command[4] = (byte)binfileArg.getString().length();
            stringToHex(binfileArg.getString(), command, 5);
			sendNative(name, command );
        }
		else {
			throw new IllegalArgumentException("[" + name
					+ "] IllegalArgumentException: incorrect input - Bin file Path is missing (--bin|b)");
        }
    }

    /*
     * SVDD Power
     */
    static StringData svddMode = new StringData("on|off",null,null);
    static Option eSEOption = new Option("--ese", 'e', "Enable eSe(swp slot 2) only and Enumerate (Default value if nothing is specified)",null);
    static Option fireOption = new Option("--icefall", 'i', "Enable FireSe only and enumerate",null);
    static OptionSet svddSeOpts = new OptionSet(new Option[]{ eSEOption, fireOption},null);
    static ArgBlock svddSeSpec = new ArgBlock(new ArgEater[]{svddMode, svddSeOpts},
                                              "Set the svdd power for either eSe or Icefall(on macOS only) to On or Off.",
                                              1, false);

	/**
	 * Windows uses svddApdu with only the on/off byte. Other hosts use seSvddMwApdu, which also
	 * carries the target in byte 4.
	 */
	public void setNfcSvddCMD(int mode, String name, int argstr, String[] arg) {
		if (!execute(mode, name,arg, svddSeSpec)) {
			return;
        }

        // Icefall is refused on Windows before any byte of svddApdu is changed.
        if(myOS.contains(new String("win"))) /*old command on windows*/ {
            if(fireOption.isSet()) {
				throw new IllegalArgumentException("[" + name
						+ "] IllegalArgumentException: icefall not supported on Windows.");
            }
            else {
                if(svddMode.getString().equalsIgnoreCase("on"))
                    svddApdu[3] = 1; /*enable*/
                else if(svddMode.getString().equalsIgnoreCase("off"))
                    svddApdu[3] = 0; /*disable*/
				else {
					throw new IllegalArgumentException("[" + name
							+ "] IllegalArgumentException: incorrect input - ON|OFF");
				}
				sendNativeAndException(name, svddApdu );
            }
        }
        else /*new on mac*/{
            // The on/off byte is written before the target byte. An invalid mode therefore throws
            // without touching byte 4.
            if(svddMode.getString().equalsIgnoreCase("on"))
                seSvddMwApdu[3] = 1; /*enable*/
            else if(svddMode.getString().equalsIgnoreCase("off"))
                seSvddMwApdu[3] = 0; /*disable*/
			else {
				throw new IllegalArgumentException("[" + name
						+ "] IllegalArgumentException: incorrect input - ON|OFF");
			}

            // eSE (1) is the default target. Only --icefall selects 0, and --ese has no effect of
            // its own.
            if(fireOption.isSet()) {
                seSvddMwApdu[4] = 0; /*fire*/
            }
            else {
                seSvddMwApdu[4] = 1; /*se*/
            }
			sendNative(name, seSvddMwApdu );
        }
    }

    /*
     * HCI events
     */
    static ArgBlock geteventSpec = new ArgBlock(new ArgEater[]{ timeoutDataOption, expects },
            "Capture any HCI event that might be generated by the JCOP for the host sent via the middleware.\nThis Event is returned by nut in the format '81 <AID> 82 <Event Data>'",
            1, true);

	/**
	 * Waits for an HCI event with the given timeout and optionally checks the response against the
	 * expected pattern.
	 */
	public void getHciEventsCMD(int mode, String name, int argstr, String[] arg) {
		if (!execute(mode, name,arg, geteventSpec)) {
			return;
        }

        // The timeout is declared as an option, but this command refuses to run without it.
        if(!timeoutDataOption.isSet()) {
			throw new IllegalArgumentException("[" + name
					+ "] IllegalArgumentException: incorrect input");
        }
        // timeout in msecs, big endian
        int timeoutMs = timeoutData.getInt() * 1000;
        // Only the low 16 bits of the millisecond value are sent, high byte first. Example: 30 s
        // gives 30000 = 0x7530, so byte 5 is 75 and byte 6 is 30.
        hciEvtApdu[5] = (byte) ((timeoutMs >>> 8) & 0xFF);
        hciEvtApdu[6] = (byte) ((timeoutMs >>> 0) & 0xFF);
        // Sent straight to the card, not through the native wrappers, so the raw response can be
        // matched below.
        byte[] response = JCShell.card.send(0, hciEvtApdu, 0, hciEvtApdu.length);
        // The pattern check runs only when expected values were given. Otherwise the response is
        // not inspected here.
        if (expects.numberOfArgs() > 0) {
            checkExpectedResult(expects, expctArg, response);
        }
    }

	/**
	 * Mode 1 is rejected. Any mode other than 2 or 3 sends the clear APDU and returns without
	 * printing.
	 */
	public void clearHciEventsCMD(int mode, String name, int argstr, String[] arg) {
        if (mode == 1) {
            JCShellPlugin.throwModeNotSupported(mode);
        }
        // modes 2 and 3 only print the usage, 3 with the description
        if (mode != 3 && mode != 2) {
            JCShell.card.send(0, hciEvtClearApdu, 0, hciEvtClearApdu.length);
            return;
        }
        JCShell.println("usage: " + name);
        if (mode == 3) {
            JCShell.println("Clear any HCI events caught from the JCOP.");
        }
    }

    /*
     * Reader and robot commands
     */
    static StringData ipArg = new StringData("IP-addr", "server tcp/ip address (string value)", null);
    static JCApduData portData = new JCApduData("port", "tcp/ip port to connect to", null);
    static StringData targetData = new StringData("reader|robot", "connect to reader or robot", null);
    static ArgBlock connectSpec = new ArgBlock(new ArgEater[]{ targetData, ipArg, portData },
            "Command to connect NUT to a reader or robot service manager over TCP/IP.");

	/**
	 * This and the other reader and robot handlers below throw JCException -6 without parsing
	 * their arguments. Their argument specs are still declared beside them.
	 */
	public void openCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

    static StringData closeTargetData = new StringData("reader|robot",
            "Command to disconnect NUT from a reader or robot service manager.", null);

	public void closeCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

    static IntegerData stationData = new IntegerData("station_num <0-255>", "Command to select a reader station.", 0L, 0L, 255L, null, null);

	private void selectReaderCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

    static IntegerData amtData = new IntegerData("<1-9999999>", "", 1L, 1L, 9999999L, null, null);
    static Option amtOption = new Option("--amt", 'a', "transaction amount", amtData);
    static IntegerData timeoutDelayData = new IntegerData("<1-999>", "", 1L, 1L, 999L, null, null);
    static Option timeoutDelayOption = new Option("--timeout", 't', "reader timeout", timeoutDelayData);
    static IntegerData iterationData = new IntegerData("<1-999999>", "", 1L, 1L, 999999L, null, null);
    static Option iterationOption = new Option("--iter", 'i', "number of transactions to perform", iterationData);
    static OptionSet transSet = new OptionSet(new Option[]{ amtOption, timeoutDelayOption, iterationOption }, null);
    static ArgBlock transactionSpec = new ArgBlock(new ArgEater[]{ transSet },
            "amount -- in cents <1-9999999>\ntimeout -- reader will wait for card for this time in secs <1-999>\niterations -- number of transactions to perform <1-999999>\nCommand to perform a transaction with given values on currently selected reader.\n");

	private void doTransReaderCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

	private void resetReaderCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

	private void disconnectReaderCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

    static StringData autopollMode = new StringData("on|off", null, null);
    static ArgBlock autopollSpec = new ArgBlock(new ArgEater[]{ autopollMode },
            "Start/stop the reader for autopoll mode.");

	private void autopollReaderCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

	private void getAtrReaderCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

    static JCApduData rawSendData = new JCApduData("RawData", null, null);
    static Option rawSendDataOption = new Option("--data", 'd', "data bytes array.", rawSendData);
    static ArgBlock rawSendDataSpec = new ArgBlock(new ArgEater[]{ rawSendDataOption },
            "Send raw data to selected PCSC reader");

	public void rawTxRxReaderCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

	private void getBaudRateReaderCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

    static StringData typeData = new StringData("arm|linear|disc", null, null);
    static Option typeOption = new Option(null, 't', "robo type", typeData);
    static StringData posData = new StringData("position", null, null);
    static Option posOption = new Option(null, 'p', "position of robot, 0 indicates default(out of field)", posData);
    static StringData speedData = new StringData("speed", null, null);
    static Option speedOption = new Option(null, 's', "speed of robot", speedData);
    static ArgBlock roboSpec = new ArgBlock(new ArgEater[]{ new OptionSet(new Option[]{ typeOption, posOption, speedOption }, null) },
            "Command to control the robo with these different params.");

	public void roboCMD(int mode, String name, int argstr, String[] arg) {
        throw new JCException(-6, null, "Command no more supported!");
    }

    /*
     * MW library load/unload
     */
    static FileData mwBinfileArg = new FileData("MW_DYLIB_file", "MW_DYLIB_file", "filepath to libNfc", false, 1);
    static Option loadMwOption = new Option("--load", 'l', "load middleware lib", mwBinfileArg);
    static Option unloadMwOption = new Option("--unload", 'u', "unload middleware lib", null);
    static OptionSet loadOpts = new OptionSet(new Option[]{ loadMwOption, unloadMwOption }, null);
    static ArgBlock loadMwSpec = new ArgBlock(new ArgEater[]{ loadOpts },
            "Load/unload the NFC Dynamic libNfc library.", 1, true);

	/**
	 * Load sends the base header with P2 = 1 and the length-prefixed library path. Unload sends
	 * only the base-length APDU with P2 = 0.
	 */
	public void loadMwCMD(int mode, String name, int argstr, String[] arg) {
		if (!execute(mode, name,arg, loadMwSpec)) {
			return;
		}

        if (JCShell.card==null){
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
        }

        // Room for the path is added only for --load. Unload keeps the exact length of loadMwApdu.
        int length = loadMwApdu.length;
        if(loadMwOption.isSet()) {
            length += 1 + mwBinfileArg.getString().length();
        }
        byte[] command = new byte[length];
        command[0] = loadMwApdu[0];
        command[1] = loadMwApdu[1];
        command[2] = loadMwApdu[2];
        if(loadMwOption.isSet()) {
            // Load is checked first, so if both --load and --unload are given, load wins.
            command[3] = 1; /*load*/
            command[4] = (byte)mwBinfileArg.getString().length();
            stringToHex(mwBinfileArg.getString(), command, 5);
        }
        else {
            command[3] = 0; /*unload*/
        }
        sendNative(name, command );
        Object unused = null;
        // Requests a collection right after the native load or unload call returns.
        Runtime.getRuntime().gc();
    }

    static StringData mwFileArg = new StringData("", "", null);
    static Option mwFileArgOption = new Option("--log", 'l', "Full Path where the MW create the file logging.", mwFileArg);
    static StringData ftdiFileArg = new StringData("FTDI Name(D2xx)/path(VCP)", "name/Path of FTDI board.", null);
    static Option configureDriverOption = new Option("--configure", 'c', "FTDI Driver configuration", ftdiFileArg);
    static Option unConfigureDriverOption = new Option("--unconfigure", 'u', "FTDI Driver Unconfigure", null);

}
