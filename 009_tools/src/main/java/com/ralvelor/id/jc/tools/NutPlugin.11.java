package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * JCShell plugin for a NUT terminal and an RC663 reader. Each command copies the header bytes of a
 * constant from the implemented interfaces, appends its parameters and sends the buffer with
 * sendNative.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy {
	/**
	 * Timeout in seconds, limited to 0..120. activateRc663CMD multiplies it by 1000 and sends it
	 * as two bytes.
	 */
	static IntegerData timeoutData = new IntegerData("<0-120>", "max-timeout value in secs", 0L, 0L, 120L, null, null);
	static Option timeoutDataOption = new Option("--timeout", 't', "Timeout value", NutPlugin.timeoutData);

	static JCApduData msgData = new JCApduData("Message (255 Max length)", null, null);
	static ArgBlock msgDataSpec = new ArgBlock(new ArgEater[] { NutPlugin.msgDataOption },
			"Allows to send a message for other script running in a different jcshell instance.");

	/**
	 * Stores a hex message in the file ".NutMsg" in the working directory, so a jcshell-pull in
	 * another jcshell instance that shares that directory can read it. Any earlier message is
	 * overwritten.
	 */
	public void jcshellPushCMD(int mode, String cmd, int argc, String argv[]) {
		if (!execute(mode, cmd, argv, msgDataSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		File lockFile = null;

		// Fewer than two characters makes no whole byte, so an empty or one-character message is
		// rejected before the file is touched.
		if (msgData.getString().length()/2 <= 0)
			throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input - wrong message length");

		try {
			// If the file exists use it else create a new file.
			lockFile = new File(".NutMsg");
			if (lockFile.exists() == false) {
				lockFile.createNewFile();
			}

			FileWriter fileWriter = new FileWriter(lockFile);
			fileWriter.write(msgData.getString());
			fileWriter.flush();
			fileWriter.close();

			// 9000 is set as the last response, so scripts see the push as successful.
			JCShell.card.getTerminal().setLastResponse(new byte[] { (byte)0x90, (byte)0x00 });
		}
		catch(IOException e){
			e.printStackTrace();
			throw new JCException(-6, null, "IOException: " + e.getMessage());
		}
	}

	/**
	 * Reads the message left by jcshell-push, returns it as the last response and deletes the
	 * file, so each message can be pulled only once.
	 */
	public void jcshellPullCMD(int mode, String cmd, int argc, String argv[]){
		if (mode == 1)
			JCShellPlugin.throwModeNotSupported(mode);

		// modes 2 and 3 only print usage, 3 adds the help text
		if (mode == 2 || mode == 3) {
			JCShell.println("usage: " + cmd);
			if (mode == 3)
				JCShell.println("Allow to retrieve a previous messaged push using 'jcshell-push'.\n");
			return;
		}

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		File lockFile;
		FileReader fileReader;

		try {
			// If no message file exists, answer with status 6411
			lockFile = new File(".NutMsg");
			if (lockFile.exists() == false) {
				JCShell.card.getTerminal().setLastResponse(new byte[] { (byte)0x64, (byte)0x11 });
				return;
			}

			fileReader = new FileReader(lockFile);

			// A single read of at most 256 characters, so at most 128 bytes reach the response.
			// Characters past 256 are neither read nor kept once the file is deleted.
			char[] data = new char[256];
			int dataLen;

			int offset = 0;
			dataLen = fileReader.read(data);
			fileReader.close();
			// Covers an empty file, where read returns -1, and a single character, which holds no
			// whole byte.
			if(dataLen < 2)
				throw new JCException(-6, null,
									"Read shared message failed (data length read = " + dataLen + ")");

			String strData = String.valueOf(data, 0, dataLen);
			// Two hex characters per byte. With an odd length the last character is dropped, e.g.
			// 7 characters give 3 bytes.
			byte buffer[] = new byte[dataLen/2];

			populateBytes(strData, buffer, 0, dataLen/2);

			//delete the file
			lockFile.delete();

			JCShell.card.getTerminal().setLastResponse(buffer);
		}
	    catch(IOException e){
			e.printStackTrace();
			throw new JCException(-6, null, "IOException: " + e.getMessage());
	    }

	}

	public void getRc663DriverCMD(int mode, String cmd, int argc, String argv[]) {
		if (mode == 1)
			JCShellPlugin.throwModeNotSupported(mode);

		if (mode == 2 || mode == 3) {
			JCShell.println("usage: " + cmd);
			if (mode == 3)
				JCShell.println("Retrieve the RC663 available boards connected.\n" +
						"This Command is returned by NUT in the TLV format : \n" +
						"<NbDeviceAvailable> 01<DriverName length><DriverName> 02<DriverName length><DriverName>");
			return;
		}
		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		sendNative(cmd, listRc663Apdu);
	}

	static StringData ftdiRC663FileArg = new StringData("FTDI Name(D2xx)/VCOM",
			"name/Path of FTDI RC663 / VCOM RC663Plus board.", null);
	static ArgBlock driverRC663Spec = new ArgBlock(new ArgEater[] { NutPlugin.ftdiRC663FileArg },
			"RC663 FTDI Driver configure.");

	public void setRc663DriverCMD(int mode, String cmd, int argc, String argv[]) {
		if (!execute(mode, cmd, argv, driverRC663Spec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Layout: three header bytes, a constant 1, one length byte, then the name from offset 5.
		byte[] ftdiRc663Cmd = new byte[openRc663Apdu.length + 1 + ftdiRC663FileArg.getString().length()];

		ftdiRc663Cmd[0] = openRc663Apdu[0];
		ftdiRc663Cmd[1] = openRc663Apdu[1];
		ftdiRc663Cmd[2] = openRc663Apdu[2];
		ftdiRc663Cmd[3] = 1;
		// The cast keeps only the low 8 bits of the name length.
		ftdiRc663Cmd[4] = (byte)ftdiRC663FileArg.getString().length();

		stringToHex(
				ftdiRC663FileArg.getString(),
				ftdiRc663Cmd, 5);

		sendNative(cmd, ftdiRc663Cmd);

		ftdiRc663Cmd = null;
		Runtime.getRuntime().gc();
	}

	public void closeRc663CMD(int mode, String cmd, int argc, String argv[]) {
		if (mode == 1)
			JCShellPlugin.throwModeNotSupported(mode);

		if (mode == 2 || mode == 3) {
			JCShell.println("usage: " + cmd);
			if (mode == 3)
				JCShell.println("Command used to disconnect from the select RC663/RC663Plus Reader");
			return;
		}
		sendNative(cmd, closeRc663Apdu);
	}

	static StringData readerType = new StringData("A|B|F|WA|WB|L3A|L3B|REQA|REQF",
			"Reader Mode - NfcA, NfcB, NfcF, WakeUpA, WakeUpB, 14443-3A (layer 3) Type A, 14443-3B (layer 3) Type B or RequestA:\nNfcA or NfcB or NfcF or WupA or WupB or Layer 3A or Layer 3B or RequestA or Felica request Command can be selected by this option.",
			null);
	static Option readerTypeOption = new Option("--mode", 'm',
			"A, B or F:\nRC663 reader can communicate with either mode A, B or F. \nWA, WB, L3A, L3B and ReqA are only used for test purposes to test LxDebug notifications, they shall not\nactivate card for communication.\nNote:\nThe Baudrate and timeout are only applicable for A or B or F.",
			NutPlugin.readerType);
	static JCApduData sysCodeData = new JCApduData("Felica System Code", null, null);
	static Option sysCodeDataOption = new Option("--syscode", 's', "Felica System Code activation card\n",
			NutPlugin.sysCodeData);
	static StringData readerBR = new StringData("106|212|424|848", "Reader Baudrate:\n", null);
	static Option readerBROption = new Option("--baudrate", 'b',
			"\t106 - DRI/DSI value for 106 kBit/s\n\t212 - DRI/DSI value for 212 kBit/s\n\t424 - DRI/DSI value for 424 kBit/s \n\t848 - DRI/DSI value for 848 kBit/s \n",
			NutPlugin.readerBR);
	static IntegerData maxRetryData = new IntegerData("<0-5>", "If not set the default value is 0.", 0L, 0L, 5L, null,
			null);
	static Option maxRetryDataOption = new Option("--retry", 'r', "Maximum Retry count for ISO/IEC 14443-4.",
			NutPlugin.maxRetryData);
	static Option noRfReset = new Option("--norfreset", 'n', "Disable the RF reset before activating the card", null);
	static OptionSet readerOpts = new OptionSet(new Option[] { NutPlugin.readerTypeOption, NutPlugin.sysCodeDataOption,
			NutPlugin.readerBROption, NutPlugin.maxRetryDataOption, NutPlugin.timeoutDataOption, NutPlugin.noRfReset },
			"The command allows to start the Reader based on the mode type and baudrate specified. If successful this Command shall return response in the TLV format : \n\tD1<Felica UID length><Felica UID>\n\tD2<Felica IDm length><Felica IDm>\n\tA0<ATQA length><ATQA>\n\tA1<ATS length><ATS>\n\tA2<ATQB length><ATQB>\n\tA3<Type-A UID length><Type-A UID>\n\tA4<SAK length><SAK>\n\tA5<CidEnable length><CidEnable>\n");

	/**
	 * Layout: four header bytes, then the mode byte at offset 4. Only A, B and F add the RF reset
	 * flag (5), baudrate code (6), timeout (7..8) and retry (9) or FeliCa system code (9..10).
	 */
	public void activateRc663CMD(int mode, String cmd, int argc, String argv[]) {
		if (!execute(mode, cmd, argv, readerOpts))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		if (!readerTypeOption.isSet())
			throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input - type missing");

		// Baudrate and timeout are used only for A, B and F. The other modes accept them but do
		// not encode them.
		if (readerType.getString().equalsIgnoreCase("A") || readerType.getString().equalsIgnoreCase("B") || readerType.getString().equalsIgnoreCase("F")) {
			if(!readerBROption.isSet())
				throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input - baudrate missing");

			if(!timeoutDataOption.isSet())
				throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input - timeout missing");
		}

		byte[] activateRc663Cmd = new byte[activateRc663Apdu.length + 5];
		int idx = 0;

		activateRc663Cmd[idx++] = activateRc663Apdu[0];
		activateRc663Cmd[idx++] = activateRc663Apdu[1];
		activateRc663Cmd[idx++] = activateRc663Apdu[2];
		activateRc663Cmd[idx++] = activateRc663Apdu[3];
		if (readerType.getString().equalsIgnoreCase("A")) {		//Type
			activateRc663Cmd[idx++] = 0;
		}
		else if (readerType.getString().equalsIgnoreCase("B")) {
			activateRc663Cmd[idx++] = 1;
		}
		else if (readerType.getString().equalsIgnoreCase("F")) {
			activateRc663Cmd[idx++] = 2;

			if (!sysCodeDataOption.isSet())
				throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input - Felica SysCode missing");
		}
		else if (readerType.getString().equalsIgnoreCase("WA")) {		//Type
			activateRc663Cmd[idx++] = 3;
		}
		else if (readerType.getString().equalsIgnoreCase("WB")) {
			activateRc663Cmd[idx++] = 4;
		}
		else if (readerType.getString().equalsIgnoreCase("L3A")){
			activateRc663Cmd[idx++] = 5;
		}
		else if (readerType.getString().equalsIgnoreCase("L3B")){
			activateRc663Cmd[idx++] = 6;
		}
		else if (readerType.getString().equalsIgnoreCase("REQA")){
			// REQA is coded 15, not 7.
			activateRc663Cmd[idx++] = 15;
		}
		else if (readerType.getString().equalsIgnoreCase("REQF")){
			// For REQF nothing is written between the mode byte and the system code. Bytes 5 to 8
			// stay zero and the code lands at offset 9, the same place as in F mode.
			activateRc663Cmd[idx++] = 8;
			if (!sysCodeDataOption.isSet())
				throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input - Felica SysCode missing");

			// The system code must be exactly four hex characters, i.e. two bytes.
			if (sysCodeData.getString().length() != 4)
				throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect SysCode input: 2 bytes needed");

			populateBytes(sysCodeData.getString(), activateRc663Cmd, 9, 2);
		}
		else
			throw new IllegalArgumentException("incorrect reader input [A|B|F|WA|WB|L3A|L3B|REQA|REQF]");

		if (readerType.getString().equalsIgnoreCase("A") || readerType.getString().equalsIgnoreCase("B") || readerType.getString().equalsIgnoreCase("F")) {
			// The byte is 1 to reset RF before activation, so --norfreset sends 0.
			if (noRfReset.isSet())
				activateRc663Cmd[idx++] = 0;
			else
				activateRc663Cmd[idx++] = 1;

			// Baudrate codes: 106 -> 0, 212 -> 1, 424 -> 2, 848 -> 3.
			if (readerBR.getString().equalsIgnoreCase("106"))
				activateRc663Cmd[idx++] = 0;
			else if (readerBR.getString().equalsIgnoreCase("212"))
				activateRc663Cmd[idx++] = 1;
			else if (readerBR.getString().equalsIgnoreCase("424"))
				activateRc663Cmd[idx++] = 2;
			else if (readerBR.getString().equalsIgnoreCase("848"))
				activateRc663Cmd[idx++] = 3;
			else
				throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect baudrate input");

			// Seconds become milliseconds and are sent big-endian, e.g. 5 s -> 5000 = 0x1388 ->
			// bytes 13 88.
			int timeout = timeoutData.getInt() * 1000;
			activateRc663Cmd[idx++] = (byte)((timeout >>> 8) & 0xFF);
			activateRc663Cmd[idx++] = (byte)((timeout >>> 0) & 0xFF);

			// A and B send a retry count (0 if not set) at offset 9. F puts the optional system
			// code at offsets 9..10 instead.
			if (!readerType.getString().equalsIgnoreCase("F")) {
				if (maxRetryDataOption.isSet())
					activateRc663Cmd[idx++] = (byte)(maxRetryData.getInt());
				else
					activateRc663Cmd[idx++] = 0;
			} else {
				if (sysCodeDataOption.isSet()) {
					if (sysCodeData.getString().length() != 4)
						throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect SysCode input: 2 bytes needed");

					populateBytes(sysCodeData.getString(), activateRc663Cmd, 9, 2);
				}
			}
		}

		sendNative(cmd, activateRc663Cmd);
		activateRc663Cmd = null;
		Runtime.getRuntime().gc();
	}

	public void deactivateRc663CMD(int mode, String cmd, int argc, String argv[]) {
		if (mode == 1)
			JCShellPlugin.throwModeNotSupported(mode);

		if (mode == 2 || mode == 3) {
			JCShell.println("usage: " + cmd);
			if (mode == 3)
				JCShell.println("Command used to deactivate the current activated Reader");
			return;
		}
		sendNative(cmd, deactivateRc663Apdu);
	}

	/**
	 * Shared by isoRc663ExchangeCMD only, where it sets the fourth byte of the buffer.
	 */
	static Option verboseOption = new Option("--verbose", 'v', "Enable debug logging", null);
	static OptionSet verboseOpts = new OptionSet(new Option[] { NutPlugin.verboseOption }, null);
	static JCApduData isoData = new JCApduData("ISO14443-4 Data", null, null);
	static Option isoDataOption = new Option("--data", 'd', "ISO14443-4 Data bytes array.", NutPlugin.isoData);
	static ArgBlock isoDataSpec = new ArgBlock(new ArgEater[] { NutPlugin.isoDataOption, NutPlugin.verboseOpts },
			"allows to perform ISO14443-4 Data Exchange with Picc.\n", 1, false);

	/**
	 * Layout: three header bytes, verbose flag, two-byte big-endian data length, then the data.
	 */
	public void isoRc663ExchangeCMD(int mode, String cmd, int argc, String argv[]) {
		if (!execute(mode, cmd, argv, isoDataSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Spaces are removed first, so "00 A4 04 00" counts as 4 bytes, giving length bytes 00 04.
		String cmdStr = isoData.getString().replaceAll(" ", "");
		int dataSize =  cmdStr.length()/2;

		// Rejects empty data and a single hex character.
		if (dataSize <= 0)
			throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input");

		byte[] isoRc663Cmd = new byte[isoRc663ExchangeApdu.length + 2 + dataSize];
		int idx = 0;

		isoRc663Cmd[idx++] = isoRc663ExchangeApdu[0];
		isoRc663Cmd[idx++] = isoRc663ExchangeApdu[1];
		isoRc663Cmd[idx++] = isoRc663ExchangeApdu[2];

		if (verboseOption.isSet())
			isoRc663Cmd[idx++] = 1;
		else
			isoRc663Cmd[idx++] = 0;

		isoRc663Cmd[idx++] = (byte)((dataSize >>> 8) & 0xFF);
		isoRc663Cmd[idx++] = (byte)((dataSize >>> 0) & 0xFF);

		populateBytes(cmdStr, isoRc663Cmd, idx, dataSize);

		sendNative(cmd, isoRc663Cmd);
		isoRc663Cmd = null;
		Runtime.getRuntime().gc();
	}

	static ArgBlock isoSendDataSpec = new ArgBlock(new ArgEater[] { NutPlugin.isoDataOption },
			"Allows to perform ISO14443-4 Data Send with Picc. With no timeout set to 0.\n Expected response SW=6409 if success.");

	/**
	 * Layout: three header bytes, two-byte big-endian length, then the data. There is no verbose
	 * flag.
	 */
	public void isoRc663SendCMD(int mode, String cmd, int argc, String argv[]) {
		if (!execute(mode, cmd, argv, isoSendDataSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		String cmdStr = isoData.getString().replaceAll(" ", "");
		int dataSize =  cmdStr.length()/2;

		if (dataSize <= 0)
			throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input");

		byte[] isoRc663Cmd = new byte[isoRc663ExchangeApdu.length + 1 + dataSize];
		int idx = 0;

		isoRc663Cmd[idx++] = isoRc663SendApdu[0];
		isoRc663Cmd[idx++] = isoRc663SendApdu[1];
		isoRc663Cmd[idx++] = isoRc663SendApdu[2];
		isoRc663Cmd[idx++] = (byte)((dataSize >>> 8) & 0xFF);
		isoRc663Cmd[idx++] = (byte)((dataSize >>> 0) & 0xFF);

		populateBytes(cmdStr, isoRc663Cmd, idx, dataSize);

		sendNative(cmd, isoRc663Cmd);
		isoRc663Cmd = null;
		Runtime.getRuntime().gc();
	}


	static JCApduData felicaData = new JCApduData("felica Data", null, null);
	static Option felicaDataOption = new Option("--data", 'd', "Felica Data bytes array.", NutPlugin.felicaData);
	/**
	 * n is limited to 0..1000 and is sent as two bytes, which always fits.
	 */
	static IntegerData nTimeoutData = new IntegerData("[0-1000]", "", 0L, 0L, 1000L, null, null);
	static Option felicaDataTimeoutOption = new Option("--nTimeout", 'n', "'n' to calulate the response timeout..",
			NutPlugin.nTimeoutData);
	static Option felicaESEOption = new Option("--ese", 'e', "Enable Felica exchange on eSE (for PN80V only)", null);
	static Option felicaFireOption = new Option("--icefall", 'i',
			"Enable FireSe exchange on fireSe (Default value if nothing is specified)", null);
	static OptionSet felicaOpts = new OptionSet(new Option[] { NutPlugin.felicaDataTimeoutOption,
			NutPlugin.felicaESEOption, NutPlugin.felicaFireOption }, null);
	static ArgBlock felicaDataSpec = new ArgBlock(new ArgEater[] { NutPlugin.felicaDataOption, NutPlugin.felicaOpts },
			"Allows to perform Felica data exchange with Picc. N to calculate timeout is 10 by default.\n", 1, false);

	/**
	 * Layout: three header bytes, eSE flag, two-byte n, two-byte data length, then the data.
	 */
	public void felicaRc663ExchangeCMD(int mode, String cmd, int argc, String argv[]) {
		if (!execute(mode, cmd, argv, felicaDataSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		String cmdStr = felicaData.getString().replaceAll(" ", "");
		int dataSize =  cmdStr.length()/2;

		if (dataSize <= 0)
			throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input");

		byte[] felicaRc663Cmd = new byte[felicaRc663ExchangeApdu.length + 1 + dataSize];
		int idx = 0;

		felicaRc663Cmd[idx++] = felicaRc663ExchangeApdu[0];
		felicaRc663Cmd[idx++] = felicaRc663ExchangeApdu[1];
		felicaRc663Cmd[idx++] = felicaRc663ExchangeApdu[2];

		if (felicaESEOption.isSet())
			felicaRc663Cmd[idx++] = 1;
		else
			felicaRc663Cmd[idx++] = 0;

		// Without --nTimeout, n is sent as 00 0A, i.e. 10.
		int defaultTimeout=10;
		if (felicaDataTimeoutOption.isSet()){
			int timeout = nTimeoutData.getInt();

			felicaRc663Cmd[idx++] = (byte)((timeout >>> 8) & 0xFF);
			felicaRc663Cmd[idx++] = (byte)((timeout >>> 0) & 0xFF);
		}
		else{
			felicaRc663Cmd[idx++] = (byte)0;
			felicaRc663Cmd[idx++] = (byte)defaultTimeout;
		}

		felicaRc663Cmd[idx++] = (byte)((dataSize >>> 8) & 0xFF);
		felicaRc663Cmd[idx++] = (byte)((dataSize >>> 0) & 0xFF);

		populateBytes(cmdStr, felicaRc663Cmd, idx, dataSize);

		sendNative(cmd, felicaRc663Cmd);
		felicaRc663Cmd = null;
	}


	static ArgBlock felicaDataSendSpec = new ArgBlock(new ArgEater[] { NutPlugin.felicaDataOption },
			" Allows to perform Felica data exchange with Picc with timeout response set to 0.\nExpected status is timeout 0x6409 if successfully sent.");

	/**
	 * Layout: three header bytes, two-byte big-endian length, then the data. No eSE flag or n is
	 * sent.
	 */
	public void felicaRc663SendCMD(int mode, String cmd, int argc, String argv[]) {
		if (!execute(mode, cmd, argv, felicaDataSendSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		String cmdStr = felicaData.getString().replaceAll(" ", "");
		int dataSize =  cmdStr.length()/2;

		if (dataSize <= 0)
			throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input");

		byte[] felicaRc663Cmd = new byte[felicaRc663SendApdu.length + 1 + dataSize];
		int idx = 0;

		felicaRc663Cmd[idx++] = felicaRc663SendApdu[0];
		felicaRc663Cmd[idx++] = felicaRc663SendApdu[1];
		felicaRc663Cmd[idx++] = felicaRc663SendApdu[2];

		felicaRc663Cmd[idx++] = (byte)((dataSize >>> 8) & 0xFF);
		felicaRc663Cmd[idx++] = (byte)((dataSize >>> 0) & 0xFF);

		populateBytes(cmdStr, felicaRc663Cmd, idx, dataSize);

		sendNative(cmd, felicaRc663Cmd);
		felicaRc663Cmd = null;
		Runtime.getRuntime().gc();
	}

	static JCApduData serviceCodeData = new JCApduData("Service code", null, null);
	static Option serviceCodeOption = new Option("--servicecode", 's', "list of service code to apply",
			NutPlugin.serviceCodeData);
	static ArgBlock requestServiceSpec = new ArgBlock(new ArgEater[] { NutPlugin.serviceCodeOption },
			"allows to perform ISO14443-4 Data Exchange with Picc.\n", 0, false);
}
