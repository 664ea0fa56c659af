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
 * Shell commands that build APDUs for the remote reader and send them with sendNative. The
 * variable-length commands copy the first three bytes of a template and append their own data. The
 * fixed-size commands write straight into shared static template arrays, so each field they skip
 * keeps its value from the previous call.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy {
 
    
    public void felicaRc663ReqServiceCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, requestServiceSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		if (serviceCodeOption.isSet()) {

			// Spaces are stripped so the hex input may be grouped freely; every two hex characters
			// make one byte.
			final String buffer = serviceCodeData.getString().replaceAll(" ", ""); // to handle number of servicecode
																					// pairs of [LL , HH]
			final int buf_len = buffer.length() / 2;

			// Each service code is two bytes, so at least one code and an even byte count are
			// required. For example, "0B 00 4B 10" is 4 bytes, which is 2 codes.
			if ((buf_len < 2) || (buf_len % 2 != 0)) {
				throw new IllegalArgumentException(
						"[" + cmdLine + "] IllegalArgumentException: incorrect input ");
			}

			// The template's first three bytes are reused, byte 3 holds the count, and the codes
			// follow from offset 4.
			final byte[] apdu_cmd = new byte[felicaRc663ReqServiceApdu.length + buf_len];
			apdu_cmd[0] = felicaRc663ReqServiceApdu[0];
			apdu_cmd[1] = felicaRc663ReqServiceApdu[1];
			apdu_cmd[2] = felicaRc663ReqServiceApdu[2];
			// This byte is the number of service codes, not the byte count: 4 bytes give 0x02.
			apdu_cmd[3] = (byte) (buf_len / 2);

			populateBytes(buffer, apdu_cmd, 4, buf_len);
			sendNative(cmdLine, apdu_cmd);

		} else {

			// No service code sent to remote card. Send dummy service code
			// with NodeCode 0x0B00
			final byte[] apdu_cmd1 = new byte[felicaRc663ReqServiceApdu.length + 2];
			apdu_cmd1[0] = felicaRc663ReqServiceApdu[0];
			apdu_cmd1[1] = felicaRc663ReqServiceApdu[1];
			apdu_cmd1[2] = felicaRc663ReqServiceApdu[2];
			// A single code (count 0x01) is sent when --servicecode is absent, so the command
			// always carries at least one code.
			apdu_cmd1[3] = 0x01;
			apdu_cmd1[4] = 0x0B;
			apdu_cmd1[5] = 0x00;

			sendNative(cmdLine, apdu_cmd1);
		}
	}
    static JCApduData serviceCodeData = new JCApduData("Service code", null, null);
	static Option serviceCodeOption = new Option("--servicecode", 's', "list of service code to apply",
			serviceCodeData);
	static ArgBlock requestServiceSpec = new ArgBlock(new ArgEater[] { serviceCodeOption },
			"allows to perform ISO14443-4 Data Exchange with Picc.\n", 0, false);
    ///////////////////////////////////////////////////////////////////
	//////////////////// Felica - RC663 REGISTER - ////////////////////
	///////////////////////////////////////////////////////////////////
	static JCApduData rc663RegAddress = new JCApduData("Register Address", null, null);
	static Option rc663RegAddressOption = new Option("--address", 'a', "1 byte data", rc663RegAddress);
	static JCApduData rc663RegValue = new JCApduData("Register Value", null, null);
	static Option rc663RegValueOption = new Option("--value", 'v', "1 byte data", rc663RegValue);
	static OptionSet rc663RegWriteSpec = new OptionSet(new Option[] { rc663RegAddressOption, rc663RegValueOption },
			"Write value to register address.\n");

	/**
	 * Writes one register: byte 3 = 0x00 selects write, byte 4 is the address, byte 5 the value.
	 */
	public void rc663RegisterWriteCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, rc663RegWriteSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		String buffer;
		buffer = rc663RegAddress.getString().replaceAll(" ", "");
		// At least two hex characters are needed; only the first byte is taken, so longer input is
		// ignored past one byte.
		if ((buffer.length() / 2) > 0) {
			rc663RegisterApdu[3] = 0x00;
			populateBytes(buffer, rc663RegisterApdu, 4, 1);
		} else {
			throw new IllegalArgumentException("[" + cmdLine + "] IllegalArgumentException: incorrect input : Register Address ");
		}

		buffer = rc663RegValue.getString().replaceAll(" ", "");
		if ((buffer.length() / 2) > 0) {
			populateBytes(buffer, rc663RegisterApdu, 5, 1);
		} else {
			throw new IllegalArgumentException(
					"[" + cmdLine + "] IllegalArgumentException: incorrect input : Register Value ");
		}
		sendNative(cmdLine, rc663RegisterApdu);
	}

	static OptionSet rc663RegReadSpec = new OptionSet(new Option[] { rc663RegAddressOption },
			"Read value from register address.\n");

	/**
	 * Reads one register: byte 3 = 0x01 selects read, byte 4 is the address.
	 */
	public void rc663RegisterReadCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, rc663RegReadSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		final String buffer = rc663RegAddress.getString().replaceAll(" ", "");
		if ((buffer.length() / 2) > 0) {
			rc663RegisterApdu[3] = (byte) 0x01;
			populateBytes(buffer, rc663RegisterApdu, 4, 1);
		} else {
			throw new IllegalArgumentException("[" + cmdLine + "] IllegalArgumentException: incorrect input : Register Address ");
		}
		// The shared array may still hold a value from an earlier write, so the value byte is
		// cleared before sending.
		rc663RegisterApdu[5] = (byte) 0x00;
		sendNative(cmdLine, rc663RegisterApdu);
	}
    /////////////////////////////////////////////////////////////
	//////////////////// LibNfc - RF settings ///////////////////
	/////////////////////////////////////////////////////////////
	static Option signedOption = new Option("--signed", 'c', "Set the Antenna settings using Set Config Signed Cmd",
			null);
	static JCApduData rfData = new JCApduData("RF settings", null, null);
	static Option rfDataOption = new Option("--settings", 's', "buffer data of antenna RF settings to be set",
			rfData);
	static ArgBlock rfDataSpec = new ArgBlock(new ArgEater[] { rfDataOption, signedOption },
			"Allows the LibNfc client to set the Antenna RF settings from the user.", 1, false);

	public void setNfcRfCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, rfDataSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		final String buffer = rfData.getString().replaceAll(" ", "");
		final int len = buffer.length() / 2;
		if (len <= 0) {
			throw new IllegalArgumentException("[" + cmdLine + "] IllegalArgumentException: incorrect input");
		}

		// Layout: three template bytes, the signed flag, a two-byte length, then the settings data
		// from offset 6.
		byte[] apdu_cmd = new byte[setNfcRfApdu.length + 2 + len];
		apdu_cmd[0] = setNfcRfApdu[0];
		apdu_cmd[1] = setNfcRfApdu[1];
		apdu_cmd[2] = setNfcRfApdu[2];
		if (signedOption.isSet()) {
			apdu_cmd[3] = (byte) 0x01;
		} else {
			apdu_cmd[3] = (byte) 0x00;
		}
		// The length is sent big-endian. For example, 300 bytes gives 0x01 0x2C.
		apdu_cmd[4] = (byte) ((len >>> 8) & 0xff);
		apdu_cmd[5] = (byte) ((len >>> 0) & 0xff);
		populateBytes(buffer, apdu_cmd, 6, len);
		sendNative(cmdLine, apdu_cmd);

		apdu_cmd = null;
		System.gc();
	}
    ////////////////////////////////////////////////////////////////
	//////////////////// LibNfc - Reset NFC RF  ///////////////////
	////////////////////////////////////////////////////////////////
	public void resetRc663RfCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		// Mode 1 is rejected. Modes 2 and 3 only print help, and any other mode sends the fixed
		// reset APDU.
		if (mode == 1)
			JCShellPlugin.throwModeNotSupported(mode);

		// modes 2 and 3 print usage, mode 3 also prints the description
		if (mode == 2 || mode == 3) {
			JCShell.println("usage: " + cmdLine);
			if (mode == 3) {
				JCShell.println("Command used to reset RC663 Reader RF");
			}
			return;
		}

		sendNative(cmdLine, resetRc633RfApdu);
	}
    static StringData rfResetMode = new StringData("on|off", null, null);
	/**
	 * The 1..65535 range fits the two-byte field written below, so no value is truncated.
	 */
	static IntegerData rfSleepData = new IntegerData("<1-65535>", "", 1L, 1L, 65535L, null, null);
	static Option rfSleepOption = new Option("--sleep", 's', "time to wait in msecs between each RF ON/OFF.",
			rfSleepData);
	static OptionSet rfSleepOpts = new OptionSet(new Option[] { rfSleepOption },
			"Sleep time in ms between each RF commands.\n");

	static ArgBlock rfResetModeSpec = new ArgBlock(new ArgEater[] { rfResetMode, rfSleepOpts },
			"This function keep turning on/off the rc663 RF field.\n", 1, false);

	public void resetRfRc663RfCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, rfResetModeSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		if (rfResetMode.getString().equalsIgnoreCase("on")) {
			// Byte 3 selects the field state: 0x01 for on, 0x00 for off. Any other word is
			// rejected.
			resetRfRc633RfApdu[3] = (byte) 0x01;
		} else if (rfResetMode.getString().equalsIgnoreCase("off")) {
			resetRfRc633RfApdu[3] = (byte) 0x00;
		} else {
			throw new IllegalArgumentException("[" + cmdLine + "] IllegalArgumentException: incorrect input [on|off]");
		}

		if (rfSleepOption.isSet()) {
			final int sleep = rfSleepData.getInt();
			// The sleep time is sent big-endian. For example, 1000 ms gives 0x03 0xE8.
			resetRfRc633RfApdu[4] = (byte) ((sleep >>> 8) & 0xff);
			resetRfRc633RfApdu[5] = (byte) ((sleep >>> 0) & 0xff);
		}
		sendNative(cmdLine, resetRfRc633RfApdu);
	}
    ////////////////////////////////////////////////////////////////
	//////////////////// LibNfc - RC663 GPIO  ///////////////////
	////////////////////////////////////////////////////////////////
	static StringData rc663SetGetGpioMode = new StringData("6|7|8|9", null, null);
	static Option highGpioOption = new Option("--high", 'h', "Set gpio High ", null);
	static Option lowGpioption = new Option("--low", 'l', "Set gpio Low ", null);
	static OptionSet rc663GpioOpts= new OptionSet(new Option[] { highGpioOption,
			lowGpioption }, null);

	static ArgBlock rc663SetGpioSpec = new ArgBlock(new ArgEater[] { rc663SetGetGpioMode, rc663GpioOpts },
			"This function allow to set a GPIO on the RC663Plus board.\n", 2, false);

	/**
	 * This method is used to set gpio level high or low
	 */
	public void setRC663GpioCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, rc663SetGpioSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Byte 3 = 0x01 marks a set. getRC663GpioCMD writes 0x00 to the same shared array for a
		// get.
		setGetRc663GpioApdu[3] = 0x01;
		
		if (rc663SetGetGpioMode.getString().equalsIgnoreCase("6")) {
			 setGetRc663GpioApdu[4] = 0x06;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("7")) {
			 setGetRc663GpioApdu[4] = 0x07;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("8")) {
			 setGetRc663GpioApdu[4] = 0x08;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("9")) {
			 setGetRc663GpioApdu[4] = 0x09;
		} else {
			throw new IllegalArgumentException("[" + cmdLine + "] IllegalArgumentException: incorrect input");
		}

		// Any call without --high drives the pin low, so --low gives the same result as omitting
		// both flags.
		if (highGpioOption.isSet()) {
			setGetRc663GpioApdu[5] = 0x01;
		}else {
			setGetRc663GpioApdu[5]=0X00;
		}
		sendNative(cmdLine, setGetRc663GpioApdu);
	}
	
	static JCApduData rc663GpioSeqData = new JCApduData("Sequence", null, null);
	static ArgBlock rc663GpioSeqDataSpec = new ArgBlock(new ArgEater[] { rc663GpioSeqData },
			"allows the execute a sequence of GPIO value and time.");

	/**
	 * Runs a sequence of [pin, level, time] triplets, one byte each.
	 */
	public void runRC663GpioCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, rc663GpioSeqDataSpec))
			return;

		String buffer = rc663GpioSeqData.getString().replaceAll(" ", "");
		// Six hex characters is the smallest input, one triplet.
		if(buffer.length()>=6) {
			final int len = buffer.length() / 2;
			// The byte count must be a whole number of triplets. For example, "06 01 0A 07 00 14"
			// is 6 bytes, which is 2 triplets.
			if (len%3 ==0) {
				final byte[] apdu_cmd = new byte[runRc663GpioApdu.length + len];
				apdu_cmd[0] = runRc663GpioApdu[0];
				apdu_cmd[1] = runRc663GpioApdu[1];
				apdu_cmd[2] = runRc663GpioApdu[2];
				// Unlike the service-code command, byte 3 holds the total byte count (6 above),
				// not the number of triplets.
				apdu_cmd[3] = (byte) (len);
				populateBytes(buffer, apdu_cmd, 4, len);
				sendNative(cmdLine, apdu_cmd);
				buffer = null;
			}else {
				throw new IllegalArgumentException(
						"[" + cmdLine + "] IllegalArgumentException: incorrect data input - expecting [pin,level,time][...]");
			}
		}else { 
			throw new IllegalArgumentException(
				"[" + cmdLine + "] IllegalArgumentException: incorrect data input - mininum is 3bytes [pin,level,time]");
		}
	}
	
	static ArgBlock rc663GetGpioSpec = new ArgBlock(new ArgEater[] { rc663SetGetGpioMode },
			"This function allow to get a GPIO on the RC663Plus board.\n", 1, false);

	/**
	 * This method is used to get state of the specifed gpio
	 */
	public void getRC663GpioCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, rc663GetGpioSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Byte 3 = 0x00 marks a get. Byte 5 keeps whatever the last set left there.
		setGetRc663GpioApdu[3] = 0x00;

		if (rc663SetGetGpioMode.getString().equalsIgnoreCase("6")) {
			 setGetRc663GpioApdu[4] = 0x06;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("7")) {
			 setGetRc663GpioApdu[4] = 0x07;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("8")) {
			 setGetRc663GpioApdu[4] = 0x08;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("9")) {
			 setGetRc663GpioApdu[4] = 0x09;
		} else {
			throw new IllegalArgumentException("[" + cmdLine + "] IllegalArgumentException: incorrect input");
		}

		sendNative(cmdLine, setGetRc663GpioApdu);
	}
	
	
	/**
	 * The interval is limited to 0..1000 ms and written into two bytes below.
	 */
	static IntegerData poolData = new IntegerData("<0-1000>", "value in msec", 0L, 0L, 1000L, null, null);
	static Option poolDataOption = new Option("--pool", 'p', "pooling interval",
			poolData);
	static ArgBlock acquirec663SGpioSpec = new ArgBlock(new ArgEater[] { rc663SetGetGpioMode,
			poolDataOption }, "This function allow to start monitoring a specified GPIO at a specified interval.\n", 1, false);

	/**
	 * This method is used to acquire specified gpio for monitoring
	 */
	public void acquireRC663GpioMonitorCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		if (!execute(mode, cmdLine, args, acquirec663SGpioSpec))
			return;
		
		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Byte 3 = 0x01 starts monitoring. releaseRC663GpioMonitorCMD writes 0x00 to the same
		// shared array to stop it.
		acquireReleaseRc663GpioMonitorApdu[3] = (byte) 0x01;

		if (rc663SetGetGpioMode.getString().equalsIgnoreCase("6")) {
			 acquireReleaseRc663GpioMonitorApdu[4] = 0x06;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("7")) {
			acquireReleaseRc663GpioMonitorApdu[4] = 0x07;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("8")) {
			acquireReleaseRc663GpioMonitorApdu[4] = 0x08;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("9")) {
			acquireReleaseRc663GpioMonitorApdu[4] = 0x09;
		} else {
			throw new IllegalArgumentException("[" + cmdLine + "] IllegalArgumentException: incorrect Gpio input [6|7|8|9]");
		}

		if (poolDataOption.isSet()) {
			final int pool = poolData.getInt();
			// The interval is sent big-endian. For example, 500 ms gives 0x01 0xF4.
			acquireReleaseRc663GpioMonitorApdu[5] = (byte) ((pool >>> 8) & 0xff);
			acquireReleaseRc663GpioMonitorApdu[6] = (byte) ((pool >>> 0) & 0xff);
		}else {
			 // Without --pool the interval bytes are zeroed explicitly, so a value from an earlier
			 // acquire is not reused.
			 acquireReleaseRc663GpioMonitorApdu[5]=0X0;
			 acquireReleaseRc663GpioMonitorApdu[6]=0X0;
		}
		sendNative(cmdLine, acquireReleaseRc663GpioMonitorApdu);
	}

	
	/**
	 * This method is used to release rc663 gpio for monitoring
	 */
	public void releaseRC663GpioMonitorCMD(final int mode, final String cmdLine, final int match, final String[] args) {
		// Release takes only the pin, so it reuses the get-GPIO argument spec.
		if (!execute(mode, cmdLine, args, rc663GetGpioSpec))
			return;

		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Bytes 5 and 6 are not touched here, so they still hold the interval from the last
		// acquire.
		acquireReleaseRc663GpioMonitorApdu[3] = (byte) 0x00;

		if (rc663SetGetGpioMode.getString().equalsIgnoreCase("6")) {
			 acquireReleaseRc663GpioMonitorApdu[4] = 0x06;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("7")) {
			acquireReleaseRc663GpioMonitorApdu[4] = 0x07;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("8")) {
			acquireReleaseRc663GpioMonitorApdu[4] = 0x08;
		} else if (rc663SetGetGpioMode.getString().equalsIgnoreCase("9")) {
			acquireReleaseRc663GpioMonitorApdu[4] = 0x09;
		} else {
			throw new IllegalArgumentException("[" + cmdLine + "] IllegalArgumentException: incorrect Gpio input [6|7|8|9]");
		}
		
		sendNative(cmdLine, acquireReleaseRc663GpioMonitorApdu);
	}

    ////////////////////////////////////////////////////////////////
	//////////////////// Nfc - Generic IOCTL  ////////////////////
	////////////////////////////////////////////////////////////////

	static JCApduData ioctlData = new JCApduData("Data buffer", null, null);
	static Option ioctlDataOption = new Option("--data", 'd', "buffer data", ioctlData);
	static StringData ioctlCode = new StringData("[dieid|download|setrfconfig|setnxprfconfig|getnxprfconfig|getnxprfregs|geticefallresistorval|suicawaittimerfoff|vasexpwaittimerfoff|setrfcaldatasigned|getrfcaldatasigned|setrfconfigsigned|genaexpwaittimerfoff|nfccpwrstatetrackcfg|nfcccrccheckcfg"
					+ "]",
			"Ioctl Code: \n"
			+ "\t dieid                 : To get the DieId of the chip \n" 
			+ "\t download              : Allows to initiate firmware download to connected NFCC \n"
			+ "\t setrfconfig           : Set NCI Rf configurations \n" 
			+ "\t setnxprfconfig        : Nxp proprietary extension - Set Rf configurations \n"
			+ "\t getnxprfconfig        : Nxp proprietary extension - Get Rf configurations \n"
			+ "\t getnxprfregs          : Nxp proprietary extension - Get Rf registry values \n"
			+ "\t geticefallresistorval : Nxp proprietary extension - Get IceFall resistor Value\n"
			+ "\t suicawaittimerfoff    : Configures the tuning of WaitTime after RF OFF received when Suica express mode is enabled \n"
			+ "\t vasexpwaittimerfoff   : Configures the tuning of WaitTime in milliseconds after RF OFF received when VAS express mode is enabled. Maximum Wait Time allowed is 900ms \n"
			+ "\t genaexpwaittimerfoff  : Configures the tuning of WaitTime in milliseconds after RF OFF received when Generic-A express mode is enabled. Maximum Wait Time allowed is 900ms \n"
			+ "\t setrfcaldatasigned    : Send the RF calibrated data along with signature using a new SET_RFCal_SIGNED command \n"
			+ "\t getrfcaldatasigned    : Retrieve the RF calibrated data along with signature using a new GET_RFCal_SIGNED command \n"
			+ "\t setrfconfigsigned     : Set configuration along with signature using a new SET_CONFIG_SIGNED_CMD command\n"
			+ "\t nfccpwrstatetrackcfg  : Enable/Disable NFCC power tracking configuration\n"
			+ "\t nfcccrccheckcfg       : Enable/Disable NFCC CRC feature configuration\n"
			+ "\t getspmigpio           : Get SPMI GPIO (Ceres MW)\n"
			+ "\t setspmigpio           : Set SPMI GPIO (Ceres MW)\n"
			+ "\t getspmiCfgregs        : Fetch SPMI Configuration Registers (Ceres MW)\n"
			+ "\t setspmiCfgregs        : Set SPMI Configuration Registers (Ceres MW)\n"
			+ "\t getspmierrorregs      : Fetch SPMI Error Registers (Ceres MW)\n"
			+ "\t clearspmierrorregs    : Clear SPMI Error Registers (Ceres MW)\n",
			null);
	static Option ioctlCodeOption = new Option("--code", 'c', "Control code for the operation.", ioctlCode);

	/**
	 * Both --code and --data are options. Nothing shown here decides how each code uses the data
	 * buffer.
	 */
	static OptionSet ioctlSpec = new OptionSet(new Option[] { ioctlCodeOption, ioctlDataOption },
			"The I/O Control function allows the caller to configure specific functionality provided by the lower layer. Each feature is accessible via a specific IOCTL Code.");
}
