package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.terminal.MethodNative;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;
import com.ralvelor.id.nut.nfc.UtilImpl;

/**
 * Shell plugin for NUT commands. Each command parses its options, fills a byte array with a
 * command header and fields, and sends it.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc , ApduLegacy{
	//Security element OPTIONS
	static StringData expctArg = new StringData("pattern",null, null);
	
	static Option eSEOption = new Option("--ese", 'e', "Enable eSe(swp slot 2) only and Enumerate (Default value if nothing is specified)", null);
	static Option fireOption = new Option("--icefall", 'i', "Enable FireSe only and enumerate", null);
	
	// DRIVER OPTIONS
	static StringData mwFileArg = new StringData("", "",
			null);
	static Option mwFileArgOption = new Option("--log", 'l', "Full Path where the MW create the file logging.", mwFileArg);
	static StringData ftdiFileArg = new StringData("FTDI Name(D2xx)/path(VCP)",
			"name/Path of FTDI board.", null);
	static Option configureDriverOption = new Option("--configure", 'c', "FTDI Driver configuration", ftdiFileArg);
	static Option unConfigureDriverOption = new Option("--unconfigure", 'u', "FTDI Driver Unconfigure", null);
	/**
	 * Valid range is 100 to 1024000, written as a 4-byte value into bytes 6-9 of the driver
	 * command.
	 */
	static IntegerData cbSizeArg = new IntegerData("<100-1024000>", "Circular buffer size", 100,100, 1024000, null, null);
	static Option cbSizeOption = new Option("--size", 's', "", cbSizeArg);
	static Option spmiGpioOption = new Option("--gpiospmi", 'g',
			"Indicates SPMI used for only controling GPIO", null);
	static Option i2cOption = new Option("--i2c", 'i',
			"Set device path for I2C", null);
	// This OptionSet can be used to contain any specified options
	@SuppressWarnings("unchecked")
	static OptionSet driverOpts = new OptionSet(new Option[] { configureDriverOption, unConfigureDriverOption, 
		mwFileArgOption, cbSizeOption, spmiGpioOption, i2cOption}, null);

	// An ArgBlock is used to specify combined command arguments and/or options
	// that must be specified as a block
	static ArgBlock driverSpec = new ArgBlock(
			new ArgEater[] { driverOpts },
			"FTDI Driver configure/unconfigure.", 1, true);

	/**
	 * Layout built here: bytes 0-2 come from configureDriveAdpu, 3 is the configure flag, 4 the
	 * SPMI GPIO flag, 5 the I2C flag, 6-9 the circular buffer size, 10 the FTDI name length, then
	 * the name, then the log path length and the path.
	 */
	public void driverMwCMD(int mode, String name, int argc, String[] argv) {
		
	if(!execute(mode, name, argv, driverSpec))
		return;
		
	if(JCShell.card == null) {
		JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
	}
		
		
	// Each string adds its bytes plus one length byte, and the log length byte is counted even
	// without --log. For example, a 5-character FTDI name and no log path add 5 + 1 + 1 bytes to
	// the base length.
	int lenght = configureDriveAdpu.length;
	
	if(configureDriverOption.isSet())
		lenght = lenght + 1 + ftdiFileArg.getString().length();
	
	if(mwFileArgOption.isSet())
		lenght = lenght + 1 + mwFileArg.getString().length();
	else
		lenght = lenght + 1;
	
	byte[] command = new byte[lenght];
	command[0] = configureDriveAdpu[0];
	command[1] = configureDriveAdpu[1];
	command[2] = configureDriveAdpu[2];
	
	// The buffer size field stays zero unless --size is given, so the receiver gets 0 rather than
	// the option's default of 100.
	command[6] = 0x00;
	command[7] = 0x00;
	command[8] = 0x00;
	command[9] = 0x00;
	
	
	
	if(configureDriverOption.isSet()) {
		command[3] = 0x01;
		int index = 6;
		
		if(spmiGpioOption.isSet())
			command[4] = 0x01;
		else
			command[4] = 0x00;
		
		if(i2cOption.isSet())
			command[5] = 0x01;
		else
			command[5] = 0x00;
		
		if(cbSizeOption.isSet()) {
			System.out.println("[" + name + "] cbSizeOption set with "  + cbSizeArg.getInt());
			UtilImpl.intToByteArray(cbSizeArg.getInt(), command, (byte)index);
			
		}
		// Index 10 is reached whether or not --size was written, so the name length always lands
		// right after the 4-byte size field.
		index = index + 4;

		command[index++] = (byte) ftdiFileArg.getString().length();
		
		stringToHex(ftdiFileArg.getString(), command, index);
		index = index + ftdiFileArg.getString().length();
		
		if(mwFileArgOption.isSet()) {
			command[index++] =  (byte) mwFileArg.getString().length();
			stringToHex(mwFileArg.getString(), command, index);
		}
		else
			command[index] =  0;
		
		
	} else {
		// Unconfigure sends only the header and a zero flag; bytes 4 and 5 stay at their new-array
		// value of zero.
		command[3] = 0x00;
	}

	sendNative(name, command);
	
	command = null;
	System.gc();
	
	} 
	
	static Option kanziOption = new Option("--kanzi", 'a', "Looking for device connected through Kanzi USB Cable", null);
	static Option kongOption = new Option("--kong", 'o', "Looking for device connected through Kong USB Cable", null);
	static Option usbmodemOption = new Option("--usbmodem", 'u', "Looking for device connected through usbmodem USB Cable", null);
	static Option chimpOption = new Option("--chimp", 'c', "Looking for device connected through chimp USB Cable", null);	

	/**
	 * Only one selector is expected. The description gives the TLV shape of the answer.
	 */
	@SuppressWarnings("unchecked")
	static OptionSet kanziSpec = new OptionSet(new Option[] {kanziOption, kongOption, usbmodemOption, chimpOption}, 
			"Retrieve the available boards connected.\n" +
			"This Command is returned by NUT in the TLV format : \n"
			+ "<NbDeviceAvailable> 01<DriverName length><DriverName> 02<DriverName length><DriverName>");
	

	public void getDriverMwCMD(int mode, String name, int argc, String[] argv) {
		
		if(!execute(mode, name, argv, kanziSpec))
			return;
		
		
		if(JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		

		// Any argv beyond a single entry is rejected, so at most one cable selector gets through.
		if (argv.length > 1) {
			throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input");
		}
		
		// Byte 3 selects the cable type, 0x01 to 0x04 in option order. 0x00 means no cable filter.
		// The first set option wins.
		if(kanziOption.isSet()) {
			getDriveAdpu[3] = 0x01;
		} else if(kongOption.isSet()) {
			getDriveAdpu[3] = 0x02;
		} else if(usbmodemOption.isSet()) {
			getDriveAdpu[3] = 0x03;
		} else if (chimpOption.isSet()){
			getDriveAdpu[3] = 0x04;
		} else {
			getDriveAdpu[3] = 0x00;
		}
		
		sendNative(name, getDriveAdpu);
	}
		
	
	
	  /**
	   * This sends through JCShell.card directly and checks the status with checkResponse, instead
	   * of using sendNative.
	   */
	  public void hwResetMwCMD(int mode, String name, int argc, String[] argv) { 
		  	if (mode == 1) JCShellPlugin.throwModeNotSupported(mode);
		  	// modes 2 and 3 only print the usage (3 also prints the description)
		  	if (mode == 3 || mode == 2) { 
		  		JCShell.println("usage: "+name); 
		  		if (mode == 3) 
		  			JCShell.println("Hardware reset both NFCC & P61."); 
		  		return; 
		  		} 
		  	
		  	if (JCShell.card == null) { 
		  		JCShell.error("Not connected to NUT Terminal, connect to a remote host first."); 
		  		}  
		  	
		  	byte[] rsp = JCShell.card.send(0, hwResetApdu, 0, hwResetApdu.length);
		  	checkResponse(rsp, name); 
		  }
	
	///////////////////MW Command
	static IntegerData minTimeoutData = new IntegerData("<1-65535>", "",
			1, 1, 65535, null, null);
	static Option minTimeoutDataOption = new Option("--low",'l', "Min timeout value in secs.",minTimeoutData);
	
	static IntegerData maxTimeoutData = new IntegerData("<1-65535>", "",
			1, 1, 65535, null, null);
	static Option maxTimeoutDataOption = new Option("--high", 'h',	"Max timeout value in secs.",maxTimeoutData);
	
	static Option accurateSleepDataOption = new Option("--noaccurate", 'n', "Use regular sleep function instead of the accurate sleep method", null);
	
	@SuppressWarnings("unchecked")
	static OptionSet tmlVenResetOpts = new OptionSet(new Option[] { minTimeoutDataOption, maxTimeoutDataOption,accurateSleepDataOption}, 	
			"Trigger a hardware reset for both NFCC & P61.\n" +
			"This Event is triggered by NUT between the low and Hight time (in milliseconds) provided in parameter'");
			
	
	/**
	 * tmlVenResetApdu is a shared static array, so both branches of every field are written to
	 * keep a previous call's values from being resent.
	 */
	public void tmlVenResetCMD(int mode, String name, int argc, String[] argv) {
		
		if(!execute(mode, name, argv, tmlVenResetOpts))
			return;
		
		
		if(JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int value = 0;
		
		// Timeouts go big-endian into bytes 6-7 (low) and 9-10 (high). For example, 300 gives
		// 0x01, 0x2C. Byte 8 is never written here.
		if(minTimeoutDataOption.isSet()) {
			
			value = minTimeoutData.getInt();			
			tmlVenResetApdu[6] = (byte) ((value >>> 8) & 0xFF);
			tmlVenResetApdu[7] = (byte) ((value >>> 0) & 0xFF);

		} else {
			tmlVenResetApdu[6] = 0x00;
			tmlVenResetApdu[7] = 0x00;
		}

		if(maxTimeoutDataOption.isSet()) {
			
			value = maxTimeoutData.getInt();			
			tmlVenResetApdu[9] = (byte) ((value >>> 8) & 0xFF);
			tmlVenResetApdu[10] = (byte) ((value >>> 0) & 0xFF);	

		} else {
			tmlVenResetApdu[9] = 0x00;
			tmlVenResetApdu[10] = 0x00;
		}		
		
		// Byte 11 is 0x01 to select the regular sleep and 0x00 for the accurate one.
		if(accurateSleepDataOption.isSet()) {
			tmlVenResetApdu[11] = 0x01;
		} else {
			tmlVenResetApdu[11] = 0x00;
		}

		sendNative(name, tmlVenResetApdu);
	}
	
	
	///////////////////MW Command
	static IntegerData lengthData = new IntegerData("<1-65>", "",
			1, 1, 65, null, null);
	static Option lengthDataOption = new Option("--length",'l', "Length of data to be read.",lengthData);

	@SuppressWarnings("unchecked")
	static ArgBlock lengthDataSpec = new ArgBlock(new ArgEater[] { lengthDataOption, expects },
			"Allows to Read data block from HW Interface.\n" +
			"Data read returned by NUT in the following format : \n" +
			"\t<Data length><Data message>",
			1, true);
	
	public void tmlReadCMD(int mode, String name, int argc, String[] argv) {
		
		if(!execute(mode, name, argv, lengthDataSpec))
			return;
		
		
		if(JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		
		if(!lengthDataOption.isSet()) {
			throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input - length to read missing");
		}
		
		// Bytes 0-2 are copied from tmlReadWriteApdu, and byte 3 is set here. The 0x02 that
		// tmlReadAbortCMD leaves in the shared array is therefore never carried into a read.
		byte[] tmlReadCMD = new byte[tmlReadWriteApdu.length+2];
		tmlReadCMD[0] = tmlReadWriteApdu[0];
		tmlReadCMD[1] = tmlReadWriteApdu[1];
		tmlReadCMD[2] = tmlReadWriteApdu[2];
		tmlReadCMD[3] = 0x00;
		
		int length = lengthData.getInt();
		
		// The read length is big-endian in bytes 4-5. For example, 65 gives 0x00, 0x41.
		tmlReadCMD[4] = (byte) ((length >>> 8) & 0xFF);
		tmlReadCMD[5] = (byte) ((length >>> 0) & 0xFF);
				
		byte[] rsp = MethodNative.nSend(tmlReadCMD, tmlReadCMD.length);
		
		// The pattern check runs only when a pattern was given. The response is stored as the last
		// response even when no check ran.
		if(rsp!=null && expects.numberOfArgs() > 0) {
			checkExpectedResult(expects,expctArg,rsp);
		}
		
		JCShell.card.getTerminal().setLastResponse(rsp);

		rsp = null;
		tmlReadCMD = null;
		System.gc();
	}
	
	///////////////////MW Command
	
	@SuppressWarnings("unchecked")
	public void tmlReadAbortCMD(int mode, String name, int argc, String[] argv) {
		if (mode == 1) JCShellPlugin.throwModeNotSupported(mode);
		  	// modes 2 and 3 only print the usage (3 also prints the description)
		  	if (mode == 3 || mode == 2) { 
		  		JCShell.println("usage: "+name); 
		  		if (mode == 3) 
		  			JCShell.println("Hardware reset both NFCC & P61."); 
		  		return; 
		  		} 
		  	
		  	if (JCShell.card == null) { 
		  		JCShell.error("Not connected to NUT Terminal, connect to a remote host first."); 
		  		}  
		  	// This writes the abort code into the shared tmlReadWriteApdu itself, not a copy. Read
		  	// and write only copy bytes 0-2 from it, so they are not affected.
		  	tmlReadWriteApdu[3] = 0x02;
		  	byte[] rsp = JCShell.card.send(0, tmlReadWriteApdu, 0, tmlReadWriteApdu.length);
		  	checkResponse(rsp, name);
		  }

	static JCApduData nciData = new JCApduData("NCI Command", null, null);
	static Option nciDataOption = new Option("--data", 'd',
			"NCI bytes array representation.", nciData);
	
	@SuppressWarnings("unchecked")
	static ArgBlock nciDataSpec = new ArgBlock(new ArgEater[] { nciDataOption, expects },
			"Allows to write a data block to HardWare Interface.", 1, true);
	
	public void tmlWriteCMD(int mode, String name, int argc, String[] argv) {
		
		if(!execute(mode, name, argv, nciDataSpec))
			return;
		
		
		if(JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// size counts hex characters, so size/2 is the byte count. For example, "20000100" is 8
		// characters and gives 4 bytes.
		int size = nciData.getString().length();
		
		
		if(size <= 0) {
			throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input - wrong data length ");
		}
		
		
		// <3 header bytes> 01 <length> <NCI message>
		byte[] tmlReadCMD = new byte[tmlReadWriteApdu.length + 1 + (size/2)];
		tmlReadCMD[0] = tmlReadWriteApdu[0];
		tmlReadCMD[1] = tmlReadWriteApdu[1];
		tmlReadCMD[2] = tmlReadWriteApdu[2];
		// 0x01 selects write, 0x00 read and 0x02 abort in byte 3 of this command family.
		tmlReadCMD[3] = 0x01;
		// One length byte, so the payload is read as at most 255 bytes.
		tmlReadCMD[4] = (byte) (size/2);
		
		populateBytes(nciData.getString(),tmlReadCMD, 5, (size/2));
		
		byte[] rsp = MethodNative.nSend(tmlReadCMD, tmlReadCMD.length);
		
		if(rsp!=null && expects.numberOfArgs() > 0) {
			checkExpectedResult(expects,expctArg,rsp);
		}
				
		JCShell.card.getTerminal().setLastResponse(rsp);
		
		rsp = null;
		tmlReadCMD = null;
		System.gc();
		
	}
	
	@SuppressWarnings("unchecked")
	static IntegerData gpioData = new IntegerData("<0-100>", "", 0, 0, 100, null, null);
	static Option gpioDataOption = new Option("--gpio",'g', "TML FTDI D2xx GPIO.",gpioData);
	
	static IntegerData levelData = new IntegerData("<0-1>", "", 0, 0, 1, null, null);
	static Option levelDataOption = new Option("--level",'l', "TML FTDI D2xx GPIO level.",levelData);
	
	static ArgBlock gpioSpec = new ArgBlock(new ArgEater[] { gpioDataOption, levelDataOption },
			"Trigger FTDI D2xx GPIO.\n", 2, true);
	
	public void tmlSetGpioCMD(int mode, String name, int argc, String[] argv) {
		
		if(!execute(mode, name, argv, gpioSpec))
			return;
		
		if(JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// The GPIO range 0-100 and the level range 0-1 both fit in a single byte without
		// truncation.
		tmlSetGpioApdu[3] = (byte) gpioData.getInt();
		tmlSetGpioApdu[4] = (byte) levelData.getInt();
		
		sendNative(name, tmlSetGpioApdu);
	}
	
	@SuppressWarnings("unchecked")
	static StringData initMode = new StringData(
			"init|deinit", null,
			null);
	
	static Option noRfbootMode = new Option("--norfbootmode", 'm', "Non-RF boot mode ONLY (Ceres MW)", null);
	static Option enableCrcOption = new Option("--crc", 'c', "Enable CRC (default - disable)", null);
	static Option noneOption = new Option("--none", 'n', "Disable All secure elements on SWP1, SWP2 ", null);
	static Option UICCOption = new Option("--uicc", 'u', "Enable UICC(swp slot 1) only and Enumerate", null);
	static Option eSeUiccOption = new Option("--eseuicc", 'b', "Enable both eSE and UICC and enumerate", null);
	static Option fireESeOption = new Option("--eseicefall", 's', "Enable both eSE and FireSE and enumerate", null);
	static Option disableCompatiblityChkOption = new Option("--disablecompatiblitychk", 'd', "MW skips the compatiblity check using the interface version from FW", null);
	/**
	 * The upper bound is 2^32 - 1, matching the 4 bytes the delay takes in the init command.
	 */
	static IntegerData bootDelayData = new IntegerData("0-4294967295>", "",0, 0, 4294967295L, null, null); // max 2^32 - 1
	static Option bootDelayOption = new Option("--delay", 'd', "Delay in milliseconds to be applied before sending first NCI command during boot", bootDelayData);
	@SuppressWarnings("unchecked")
	static OptionSet seOpts = new OptionSet(new Option[]{noneOption, UICCOption, eSEOption, eSeUiccOption, fireOption, fireESeOption, disableCompatiblityChkOption, enableCrcOption, noRfbootMode, bootDelayOption}, null);
	
	// Init/deinit mode followed by the secure element and boot options
		@SuppressWarnings("unchecked")
		static ArgBlock initSpec = new ArgBlock(
				new ArgEater[] { initMode,seOpts },
				"This function initializes LibNfc including underlying layers.\n"+
		        "The MW Initialization API is now modified to configure the Secure Elements on the underlying platform.\n" +
		        "A session with NFC hardware will be established.\n"+
		        "This Command is returned by NUT in the TLV format:\n" +
		        "\tF0<length><IC TYPE>\n" +
		        "\tF1<length><FW Version>\n" +
		        "\tF2<length><MW Version>\n" +
		        "\tA0<length><LibNfc_DIE_ID>\n" +
		        "\tA1<length><LibNfc_To_StdBy>\n" +
		        "\tA2<length><LibNfc_RfOffFiltering>\n" +
		        "\tA3<length><LibNfc_ISO15693_GT>\n" +
		        "\tA4<length><LibNfc_TO_DET_15693>\n" +
		        "\tA5<length><LibNfc_Lpcd>\n" +
		        "\tA6<length><LibNfc_RF_OFF>\n" +
		        "\tA7<length><LibNfc_GC_READER_RSSI_THRESHOLD>\n" +
		        "\tA8<length><LibNfc_GC_READER_SERVICE_CODE>\n" +
		        "\tA9<length><VAS_CODE_ENTRY_LIST>\n" +
		        "\tAA<length><NUMBER_OF_FRAMES_TO_WAIT>\n" +
		        "\tAB<length><SuicaExpDynTransHappenedTO>\n" +
		        "\tAC<length><DavenPortTxHappenedTO>\n" +
		        "\tAD<length><GenericAExpTxHappenedTO>\n" +
		        "\tAE<length><SuicaExpTxHappenedTO>\n" +
		        "\tB0<length><Clock_Sel_Cfg>\n" +
		        "\tB1<length><Clock_To_Cfg>\n" +
		        "\tB2<length><HLM_MiniNV>\n" +
		        "\tB3<length><Watchdog_Enable_Debug>\n" +
		        "\tB4<length><RF_Transition_Cfg>\n" +
		        "\tB5<length><PMU_Cfg>\n" +
		        "\tB6<length><Trim_Cust_Ext>\n" +
		        "\tB7<length><IOT_Cfg>\n" +
		        "\tB8<length><Sys_Stats_Marking_Code>\n" +
		        "\tB9<length><Customer_Trimming>\n" +
		        "\tBA<length><DPLL_Settings>\n" +
		        "\tBB<length><NFCLD_Threshold>\n" +
		        "\tBC<length><NFCLD_Trimming>\n" +
		        "\tBD<length><LPDET_Trimming>\n" +
		        "\tC0<length><RSSI_Trimming>\n" +
		        "\tC1<length><ISO15693_Flags>\n" +
		        "\tC2<length><Additional_Phase_Offset>\n" +
		        "\tC3<length><HLM_Test_Mode>\n" +
		        "\tC4<length><GPIO_Test_Mode>\n" +
		        "\tC5<length><GC_Detected_Flag>\n" +
		        "\tC6<length><Sys_CalData_RFSAC>\n" +
		        "\tC7<length><RF_Flags_Cfg>\n" +
		        "\tC8<length><APC_CTRL2>\n" +
		        "\tC9<length><Suica_Trans_End_Pattern>\n" +
		        "\tCA<length><RF_Off_Filtering_Duration>\n" +
		        "\tCB<length><SuicaExpPreTxHappenedTO>\n" , 1, false);
	
	@SuppressWarnings("unchecked")
	public void initMwCMD(int mode, String name, int argc, String[] argv) {
		
		if(!execute(mode, name, argv, initSpec))
			return;
		
		if(JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		
		// Layout from byte 3: init/deinit, secure element selection, compatibility check flag, CRC
		// flag, non-RF boot flag, then a 4-byte boot delay (bytes 8-11).
		int index = 3;
		if(initMode.getString().equalsIgnoreCase("init")) 
			initMwApdu[index++] = 0x01;
		else if(initMode.getString().equalsIgnoreCase("deinit"))
			initMwApdu[index++] = 0x00;
		else
			throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input");
			
		// When several options are given, the first set one in this order wins. With none set,
		// 0x02 (eSE) is used, matching the --ese description.
		if(noneOption.isSet()) {
			initMwApdu[index++] = 0x00;
		} else if(UICCOption.isSet()) {
			initMwApdu[index++] = 0x01;
		} else if(eSEOption.isSet()) {
			initMwApdu[index++] = 0x02;
		} else if(eSeUiccOption.isSet()) {
			initMwApdu[index++] = 0x03;
		} else if(fireOption.isSet()) {
			initMwApdu[index++] = 0x04;
		} else if(fireESeOption.isSet()) {
			initMwApdu[index++] = 0x06;
		} else {
			initMwApdu[index++] = 0x02;
		}
		
		if(disableCompatiblityChkOption.isSet()) {
			initMwApdu[index++] = 0x01;
		} else {
			initMwApdu[index++] = 0x00;
		}
		
		if(enableCrcOption.isSet()) {
			initMwApdu[index++] = 0x01;
		} else {
			initMwApdu[index++] = 0x00;
		}
		
		if(noRfbootMode.isSet()) {
			initMwApdu[index++] = 0x01;
		} else {
			initMwApdu[index++] = 0x00;
		}

		// The delay is big-endian. For example, 1000 ms gives 00 00 03 E8. Every field is
		// rewritten on each call because initMwApdu is shared static state.
		if(bootDelayOption.isSet()) {
			Integer delay = bootDelayData.getInt();
			initMwApdu[index++] = (byte) (delay >> 24); 
			initMwApdu[index++] = (byte) (delay >> 16); 
			initMwApdu[index++] = (byte) (delay >> 8);
			initMwApdu[index++] = (byte) (delay >> 0);
		} else {
			initMwApdu[index++] = (byte) 0; 
			initMwApdu[index++] = (byte) 0; 
			initMwApdu[index++] = (byte) 0;
			initMwApdu[index++] = (byte) 0;
		}

		sendNative(name, initMwApdu);
	}	
	
}
