package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

/**
 * Shell commands for the NUT terminal. Each ...CMD method parses its spec and checks JCShell.card.
 * Most then set one byte of a shared APDU array from the chosen keyword or options before sending
 * it with sendNative, so that byte always holds the last call's choice.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy
{
	public void validateEepromSettingsCMD(int mode, String cmd, int level, String[] arg)
	{
		// Mode 1 is rejected, and modes 2 and 3 only print help. Any other mode reaches the card.
		// Help returns before the connection check, so usage can be shown while disconnected.
		if (mode == 1) JCShellPlugin.throwModeNotSupported(mode);
		// modes 2 and 3 print the usage, mode 3 adds the description
		if(mode == 3 || mode == 2)
		{
			JCShell.println("usage: " + cmd);
			if (mode == 3)JCShell.println("Validate Eeprom Settings.");
			return;
		}

		if (JCShell.card == null)JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		sendNative(cmd, validateEepromSettingsCfigApdu);
	}

	static StringData standbyMode = new StringData("enable|disable", null, null);
	static ArgBlock standbySpec = new ArgBlock(new ArgEater[]{standbyMode},
			"This function shall configure power mode of NFCC.\n"
			+"Application can enable or disable stand-by mode using this API", 1, true);

	public void standbyMwCMD(int mode, String cmd, int level, String[] arg)
	{
		// Argument parsing comes first. The connection check and the send only run when execute
		// returns true.
		if (!this.execute(mode, cmd, arg, standbySpec)) return;

		if (JCShell.card == null )JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Standby patches no byte. Enable and disable each send their own array, standbyOnMwApdu
		// or standbyOffMwApdu.
		if (standbyMode.getString().equalsIgnoreCase("enable"))
		{
			sendNative(cmd, standbyOnMwApdu);
		}
		else if (standbyMode.getString().equalsIgnoreCase("disable"))
		{
			sendNative(cmd, standbyOffMwApdu);
		}
		else
			throw new IllegalArgumentException("[" + cmd + "]" + " IllegalArgumentException: incorrect input");
	}

	public void getFwVersionMwCMD(int mode, String cmd, int level, String[] arg)
	{
		// The mode handling is the same as in validateEepromSettingsCMD: mode 1 rejected, modes 2
		// and 3 print help, other modes send.
		if(mode == 1) JCShellPlugin.throwModeNotSupported(mode);
		if(mode == 3 || mode == 2)
		{
			JCShell.println("usage: " + cmd);
			if(mode == 3)
				JCShell.println("The command allows the caller to get the FW Version.\n"
					+"This Command is returned by NUT in the TLV format  : \n"
					+"	F0<length><HwVersion>\n"
					+"	F1<length><RomCodeVersion>\n"
					+"	F2<length><FwMajorVersion>\n"
					+"	F3<length><FwMinorVersion>\n"
					+"	F4<length><MwMajorVersion>\n"
					+"	F5<length><MwMinorVersion>\n");
			return;
		}

		if (JCShell.card == null)JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// The reply is the F0 to F5 TLV listed in the mode 3 help above.
		sendNative(cmd, getFwVerionMwApdu);
		Runtime.getRuntime().gc();
	}

	public void getMwVersionMwCMD(int mode, String cmd, int level, String[] arg)
	{
		if(mode == 1) JCShellPlugin.throwModeNotSupported(mode);
		if(mode == 3 || mode == 2)
		{
			JCShell.println("usage: " + cmd);
			if(mode == 3)
				JCShell.println("The command allows the caller to get the MW Version.\n" );
			return;
		}

		if (JCShell.card == null)JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		sendNative(cmd, getMwVerionMwApdu);
	}

	static StringData memoryType = new StringData("eeprom|flash", null, null);
	static ArgBlock memoryTypeSpec = new ArgBlock(new ArgEater[]{memoryType},
			"The command allows the caller to get the Memory Dump.\n"
			+"This Command return the TLV format : \n"
			+"	D0<length(4bytes)><MemoryStartAddress>\n"
			+"	D1<length(4bytes)><MemoryEndAddress>\n"
			+"	D2<length(4bytes)><pMemoryDumpRsp>\n", 1, true);

	public void getMemoryDumpMwCMD(int mode, String cmd, int level, String[] arg)
	{
		if (!this.execute(mode, cmd, arg, memoryTypeSpec)) return;

		if (JCShell.card == null) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		if (memoryType.getString().equalsIgnoreCase("eeprom"))
		{
			// Byte 3 selects the memory: eeprom is 1 and flash is 2. Both branches write it and
			// any other value throws, so the previous selection never reaches the next dump.
			getMemoryDumpMwApdu[3] = 1;
		}
		else if (memoryType.getString().equalsIgnoreCase("flash"))
		{
			getMemoryDumpMwApdu[3] = 2;
		}
		else
			throw new IllegalArgumentException("[" + cmd + "]" + " IllegalArgumentException: incorrect input");
		
		sendNative(cmd, getMemoryDumpMwApdu);
		Runtime.getRuntime().gc();
	}

	/**
	 * The accepted keywords for --log. The byte code for each one is assigned in
	 * setNfcLoggingMwCMD, not by its position here.
	 */
	static StringData loggingModeData = new StringData("level1|level2|level3|felicarf|felicasyscode|7816|rssi|all|disable", null, null);
	static Option loggingModeOption = new Option("--log", 'l', "Configure the logging level", loggingModeData);
	static Option lpcdDebugOption = new Option("--lpcddbg", 'd', "Enable the LPCD Debug Mode Available only in Sn100 Bx", null);
	static OptionSet loggingSpec = new OptionSet(new Option[] { loggingModeOption, lpcdDebugOption },
			"This function shall be used to enable/disable L1, L2, L3, LPCD Debug, FelicaRF, FelicaSysCode and 7816-4 debugging:\n"
			+"	- level1:	Enable Log level 1\n"
			+"	- level2:	Disable Log level 1\n"
			+"	- level3:	Enable Log level 3\n"
			+"	- felicarf:	Enable Felica RF events. Available only in Pn67V ES1.0\n"
			+"	- felicasyscode:Enable Felica SystemCode. Available only in Pn67V ES1.0\n"
			+"	- 7816:		Enable 7816-4 RetCode. Available only in Pn67V ES1.0\n"
			+"	- rssi:		Enable the RSSI Stats. Available only in PN80V ES2.1\n"
			+"	- all:		Enable All log levels\n"
			+"	- disable:	Disable All log levels\n"
			+"\nNOTE: The command get-nfc-logging need to be called to retrieve the logging notification");

	public void setNfcLoggingMwCMD(int mode, String cmd, int level, String[] arg)
	{
		if (!this.execute(mode, cmd, arg, loggingSpec)) return;

		if (JCShell.card == null) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Only --log is required. Giving --lpcddbg alone is refused here, before any byte of
		// setNfcLoggingMwApdu is changed or anything is sent.
		if(!loggingModeOption.isSet()) 
			throw new IllegalArgumentException("[" + cmd + "]" + " IllegalArgumentException: incorrect input - Logging level missing");

		// The level code in byte 3 does not follow the order of the keywords in loggingModeData.
		// rssi is tested last and gets 8, after disable's 7. A new level needs its own free code
		// here, not the index of its keyword.
		if (loggingModeData.getString().equalsIgnoreCase("level1"))
		{
			setNfcLoggingMwApdu[3] = 0;
		}
		else if(loggingModeData.getString().equalsIgnoreCase("level2"))
		{
			setNfcLoggingMwApdu[3] = 1;
		}
		else if(loggingModeData.getString().equalsIgnoreCase("level3"))
		{
			setNfcLoggingMwApdu[3] = 2;
		}
		else if(loggingModeData.getString().equalsIgnoreCase("felicarf"))
		{
			setNfcLoggingMwApdu[3] = 3;
		}
		else if(loggingModeData.getString().equalsIgnoreCase("felicasyscode"))
		{
			setNfcLoggingMwApdu[3] = 4;
		}
		else if(loggingModeData.getString().equalsIgnoreCase("7816"))
		{
			setNfcLoggingMwApdu[3] = 5;
		}
		else if(loggingModeData.getString().equalsIgnoreCase("all"))
		{
			setNfcLoggingMwApdu[3] = 6;
		}
		else if(loggingModeData.getString().equalsIgnoreCase("disable"))
		{
			setNfcLoggingMwApdu[3] = 7;
		}
		else if(loggingModeData.getString().equalsIgnoreCase("rssi"))
		{
			setNfcLoggingMwApdu[3] = 8;
		}
		else
			throw new IllegalArgumentException("[" + cmd + "]" + " IllegalArgumentException: incorrect input - wrong Logging level");

		// Byte 4 is written on every call and cleared when --lpcddbg is absent, so a debug flag
		// from a previous call is not carried over in the shared array.
		if (lpcdDebugOption.isSet())
		{
			setNfcLoggingMwApdu[4] = 1;
		}
		else
		{
			setNfcLoggingMwApdu[4] = 0;
		}
			
		sendNative(cmd, setNfcLoggingMwApdu);
	}

	static StringData assertionLoggingMode = new StringData("enable|disable", null, null);
	static ArgBlock assertionLoggingSpec = new ArgBlock(new ArgEater[]{assertionLoggingMode},
			"This function shall be used to enable/disable Assertion logging into EEPROM.", 1, true);

	public void setNfcAssertionLoggingMwCMD(int mode, String cmd, int level, String[] arg)
	{
		if (!this.execute(mode, cmd, arg, assertionLoggingSpec)) return;

		if (JCShell.card == null) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Byte 3 is 1 to enable assertion logging and 0 to disable it. Both branches overwrite it,
		// so the earlier choice does not persist.
		if (assertionLoggingMode.getString().equalsIgnoreCase("enable"))
		{
			setNfcAssertionLoggingMwApdu[3] = 1;
		}	
		else if (assertionLoggingMode.getString().equalsIgnoreCase("disable"))
		{
			setNfcAssertionLoggingMwApdu[3] = 0;
		}
		else
			throw new IllegalArgumentException("[" + cmd + "]" + " IllegalArgumentException: incorrect input");

		sendNative(cmd, setNfcAssertionLoggingMwApdu);
	}

	static StringData assertMode = new StringData("watchdog|segfault|assertion", null, null);
	static ArgBlock assertSpec = new ArgBlock(new ArgEater[]{assertMode, expects},
			"This function shall be used to trigger the following types of assertions.\n"
			+"	- watchdog:	Fw Watch Dog assertion\n"
			+"	- segfault:	Fw Segfault assertion\n"
			+"	- assertion:	Fw assertion\n", 1, true);

	/**
	 * The method and the array share the name setNfcAssertMwApdu. In the body, the name with [3]
	 * is the byte array, not this method.
	 */
	public void setNfcAssertMwApdu(int mode, String cmd, int level, String[] arg)
	{
		if (!this.execute(mode, cmd, arg, assertSpec)) return;

		if (JCShell.card == null)JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Byte 3 takes the assertion kind: watchdog is 0, segfault is 1 and assertion is 2. Any
		// other keyword throws before the array is sent.
		if (assertMode.getString().equalsIgnoreCase("watchdog"))
		{
			setNfcAssertMwApdu[3] = 0;
		}
		else if (assertMode.getString().equalsIgnoreCase("segfault"))
		{
			setNfcAssertMwApdu[3] = 1;
		}
		else if (assertMode.getString().equalsIgnoreCase("assertion"))
		{
			setNfcAssertMwApdu[3] = 2;
		}
		else
			throw new IllegalArgumentException("[" + cmd + "]" + " IllegalArgumentException: incorrect input");

		sendNative(cmd, setNfcAssertMwApdu);
	}

	static StringData getclrassertMode = new StringData("clear|get", null, null);
	static ArgBlock getclrassertSpec = new ArgBlock(new ArgEater[]{getclrassertMode},
			"This function shall be used to Get/Set the Asssertion registers.\n"
			+"	- clear:	Clear assert\n"
			+"	- get:	Get assert data. This Command retrun the TLV format :\n"
			+"	A0<length><Program counter>\n"
			+"	A1<length><Watch Dog Dump>\n"
			+"	A2<length><Hard Fault Dump>\n"
			+"	A3<length><spim watch dog dump>\n"
			+"	A4<length><tick info>\n", 1, true);

	/**
	 * The method and the array share the name getNfcAssertMwApdu. In the body, the indexed name is
	 * the byte array.
	 */
	public void getNfcAssertMwApdu(int mode, String cmd, int level, String[] arg)
	{
		if (!this.execute(mode, cmd, arg, getclrassertSpec)) return;

		if (JCShell.card == null) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// Byte 3 picks the action: clear is 0 and get is 1. With get, the reply is laid out as the
		// TLV described in getclrassertSpec.
		if (getclrassertMode.getString().equalsIgnoreCase("clear"))
		{
			getNfcAssertMwApdu[3] = 0;
		}
		else if (getclrassertMode.getString().equalsIgnoreCase("get"))
		{
			getNfcAssertMwApdu[3] = 1;
		}
		else
			throw new IllegalArgumentException("[" + cmd + "]" + " IllegalArgumentException: incorrect input");

		sendNative(cmd, getNfcAssertMwApdu);
	}

	static Option highOption = new Option("921600", '\0', "921.6K baud rate", null);
	static Option mediumOption = new Option("115200", '\0', "115.2K baud rate", null);
	static Option lowOption = new Option("57600", '\0', "57.6K baud rate", null);
	static Option maxOption = new Option("1288K", '\0', "1288K baud rate", null);
	static Option max24Option = new Option("2400K", '\0', "2400K baud rate", null);
	static Option max4Option = new Option("4000K", '\0', "4000K baud rate", null);
	static Option max5Option = new Option("5000K", '\0', "5000K baud rate", null);
	static OptionSet hsuOpts = new OptionSet(new Option[] {max5Option, max4Option, max24Option, maxOption ,highOption, mediumOption, lowOption}, "");
	static ArgBlock hsuSpec = new ArgBlock(new ArgEater[]{hsuOpts},
			"Configure HSU interface with the input baud rate.", 1, true);

	public void setHsuMwCMD(int mode, String cmd, int level, String[] arg)
	{
		if (!this.execute(mode, cmd, arg, hsuSpec)) return;
	
		if (JCShell.card == null) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// The rates are tested in this order, so if several are given, the first one set in this
		// chain wins (921600 before 115200, and so on), whatever the order in hsuOpts. The rate
		// code goes in byte 2, not byte 3: 921600 gives 0 and 5000K gives 6.
		if (highOption.isSet())
		{
			hsuMwApdu[2] = 0;
		}
		else if (mediumOption.isSet())
		{
			hsuMwApdu[2] = 1;
		}
		else if (lowOption.isSet())
		{
			hsuMwApdu[2] = 2;
		}
		else if (maxOption.isSet())
		{
			hsuMwApdu[2] = 3;
		}
		else if (max24Option.isSet())
		{
			hsuMwApdu[2] = 4;
		}
		else if (max4Option.isSet())
		{
			hsuMwApdu[2] = 5;
		}
		else if (max5Option.isSet())
		{
			hsuMwApdu[2] = 6;
		}
		else
			throw new IllegalArgumentException("[" + cmd + "]" + " IllegalArgumentException: incorrect input");

		sendNative(cmd, hsuMwApdu);
	}

	static Option mifareulOption = new Option("--mifareul", '\0', "Protocol Mifare Ultra Light or any NFC Forum Type-2 tags", null);
	static Option mifarestdOption = new Option("--mifarestd", '\0', "Protocol Mifare Standard", null);
	static Option iso14443AOption = new Option("--iso14443A", '\0', "Protocol ISO14443-4 Type A", null);
	static Option iso14443BOption = new Option("--iso14443B", '\0', "Protocol ISO14443-4 Type B", null);
	static Option iso15693Option = new Option("--iso15693", '\0', "Protocol ISO15693 HiTag", null);
	static Option felicaOption = new Option("--felica", '\0', "Protocol Felica", null);
	static Option nfcOption = new Option("--nfc", '\0', "Protocol NFC", null);
	static Option jewelOption = new Option("--jewel", '\0', "Protocol Innovision Jewel Tag. or Any T1", null);
	static Option desfireOption = new Option("--desfire", '\0', "Protocol Desfire", null);
	static Option kovioOption = new Option("--kovio", '\0', "Protocol Kovio Tag", null);
	static Option hidOption = new Option("--hid", '\0', "Protocol HID(Picopass) Tag", null);
	static Option bprimeOption = new  Option("--bprime", '\0', "Protocol BPrime Tag", null);
	static Option epcOption = new Option("--epcgen2", '\0', "Protocol EPCGEN2 Tag", null);
	static Option picc144433BOption = new Option("--picc14443B", '\0', "14443-3B Tag", null);
	static Option unregisterOption = new Option("--off", '\0', "unregister protocol reader", null);
	/**
	 * picc144433BOption is read in setProtocolMwCMD but is not part of this set.
	 */
	static OptionSet targetOpts = new OptionSet(new Option[] 
			{mifareulOption, mifarestdOption, iso14443AOption, iso14443BOption, iso15693Option, felicaOption, nfcOption
			, jewelOption, desfireOption, kovioOption, hidOption, bprimeOption, epcOption, unregisterOption},
			"Allows libNfc client to Register or unregister[--off] for , \n"
			+"notifications based technology type it is interested to discover.");

	public void setProtocolMwCMD(int mode, String cmd, int level, String[] arg)
	{
		if (!this.execute(mode, cmd, arg, targetOpts)) return;

		if (JCShell.card == null) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// each protocol's enable flag sits at every second byte, starting at offset 6
		int i = 6;
		if(unregisterOption.isSet())
		{
			// Unregistering passes unregProtocolMwApdu straight to JCShell.card.send with 0x00
			// instead of going through sendNative. It leaves the flag bytes of protocolMwApdu as
			// they were.
			JCShell.card.send(0x00,unregProtocolMwApdu,0,unregProtocolMwApdu.length);
		}
		else
		{
			// Every flag is written on each call, either 0x01 or 0x00, because protocolMwApdu is a
			// shared array. A flag left over from an earlier call would otherwise be sent again.
			if (mifareulOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (mifarestdOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (iso14443AOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (iso14443BOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (iso15693Option.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (felicaOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (nfcOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (jewelOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (desfireOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (kovioOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if(hidOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}
			
			i += 2;
			if (bprimeOption.isSet())
			{
				protocolMwApdu[i]= 0x01;
			}
			else
			{
				protocolMwApdu[i]= 0x00;
			}

			i += 2;
			if (epcOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}

			i += 2;
			if (picc144433BOption.isSet())
			{
				protocolMwApdu[i] = 0x01;
			}
			else
			{
				protocolMwApdu[i] = 0x00;
			}
	
			sendNative(cmd, protocolMwApdu);
			Runtime.getRuntime().gc();
		}
	}

	/**
	 * Discovery options. They reuse several long names from the protocol options above
	 * (--iso14443A, --nfc, --hid, ...) but belong to a separate OptionSet.
	 */
	static Option iso14443ADiscOption = new Option("--iso14443A", '\0', "Enable Reader A discovery", null);
	static Option iso14443BDiscOption = new Option("--iso14443B", '\0', "Enable Reader B discovery", null);
	static Option felica212DiscOption = new Option("--felica212", '\0', "Enable Felica 212 discovery", null);
	static Option felica424DiscOption = new Option("--felica424", '\0',"Enable Felica 424 discovery", null);
	static Option iso15693DiscOption = new Option("--iso15693", '\0', "Enable ISO 15693 discovery", null);
	static Option nfcActiveDiscOption = new Option("--nfc", '\0', "Enable Active Mode of NFC-IP discovery", null);
	static Option iso18000DiscOption = new Option("--iso18000", '\0', "EPCGen2 Discovery", null);
	static Option hidDiscOption = new Option("--hid", '\0', "Enable PICO15693 and PICO 14443-B Discovery", null);
	static Option bprimeDiscOption = new Option("--bprime", '\0', "Enable BPrime Discovery", null);
	static Option kovioDiscOption = new Option("--kovio", '\0', "Enable Kovio Discovery", null);
	static Option emvcoDiscOption = new Option("--emvCo", '\0', "Enable EmvCo Profile", null);
	static Option disableCEDiscOption = new Option("--disableCE", '\0', "Disable Card Emulation", null);
	static Option rfDetectionDiscOption = new Option("--rf", '\0', "Enable RF Field Detection", null);
	static Option PollEnabled = new Option("--poll", '\0', "Can be used to set polling 'Off' by setting PollEnabled to zero", null);
	static Option vasUpEnable = new Option("--vasup", '\0', "Flag to Enable/Disable VAS Code Poll Mode", null);
	static StringData p2pModeData = new StringData("all|default|passive|passive106|passive212|passive424|active|active106|active212|active424", null, null);
}
