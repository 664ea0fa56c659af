package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

//----------------------------------------------------------------------------
// CLASS #######################################################################
//----------------------------------------------------------------------------
 public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy
{
    // MEMBERS =================================================================
    private static Boolean verbose = Boolean.valueOf("true");

     public void updateRtngTableMwCMD(int mode, String cmd, int arc, String argv[]) {
		// Mode 1 is refused outright.
		if( mode == 1 ) JCShellPlugin.throwModeNotSupported(mode);
		// Modes 2 and 3 only print usage, with 3 adding the longer description. Every other mode
		// sends updateRtngTableMwApdu as stored, with no options parsed.
		if( mode != 3 && mode != 2 ) {
			if (JCShell.card==null ) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			sendNative(cmd, updateRtngTableMwApdu);
			return;
		}
		JCShell.println("usage: " + cmd);
		if( mode == 3 ) JCShell.println("Configure listen mode routing table. \n" +
			"The routing table shall not be configured before after starting discovery\n" +
			"(poll/listen) or if any interface is already active.");
	}
    
    // OPTIONS - Set_CE_SmartMx ================================================
    // -------------------------------------------------------------------------
    static StringData enableEmulation = new StringData("enable|disable", null, null);
    /**
     * This option is shared by the SmartMX, Type A and Type B option sets.
     */
    static Option enableEmulationOption = new Option( "--emulation", 'e', "Enable/disable Emulation.",
                                                    enableEmulation);
    static StringData lowPowerMode = new StringData("on|off", null, null);
    static Option lowPowerModeOption = new Option( "--lowpower", 'l', "low Power Mode.", lowPowerMode);
    static StringData smxMode = new StringData("wired|default|virtual|off", null, null);
    static Option smxModeOption = new Option( "--smx", 's', "Mode of operation for the SmartMx Module.\n" +
                                                            "\t- wired = SmartMX is in Wired Mode  \n" +
                    										"\t- default = SmartMX is in Default Configuration Mode  \n" +
                    										"\t- virtual = SmartMX is in Virtual Mode  \n" +
                                                            "\t- off = SmartMx Feature is Switched off \n",
                                                            smxMode);
    // Declaration of a set of options for the set-ce-cfg smartMX configuration subcommands
    static OptionSet setCeSmartMxOpts = new OptionSet(new Option[] { enableEmulationOption,
    																 lowPowerModeOption,
    																 smxModeOption
    															   },
    		         											   "Holds the information to configure the SmartMX Module in the NFC Device.\n" +
    		         											   "A call to 'update-nfc-ce-cfg' is needed to apply the configuration.\n");

    public void setCeSmartMxCfgCMD(int mode, String cmd, int arc, String argv[]) {
        // When execute returns false, nothing is checked or sent.
        if(!execute(mode, cmd, argv, setCeSmartMxOpts)) return;
        
    	if (JCShell.card==null ) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
    		
    	// Three bytes follow the copied 4-byte header: emulation at index 4, low power at 5 and
    	// SmartMX mode at 6.
    	byte[] setCeSmartMxCmd = new byte[setNfcCeSmxCfgApdu.length + 3];
    	
    	// 1.1) copy command Header
    	setCeSmartMxCmd[0] = setNfcCeSmxCfgApdu[0];
    	setCeSmartMxCmd[1] = setNfcCeSmxCfgApdu[1];
    	setCeSmartMxCmd[2] = setNfcCeSmxCfgApdu[2];
    	setCeSmartMxCmd[3] = setNfcCeSmxCfgApdu[3];
    	
    	// 1.2) add Emulation
    	if(enableEmulation.getString().equalsIgnoreCase("enable")){
    		// Enable is coded as 1 and disable as 0; the Type A and Type B commands use the same
    		// coding.
    		setCeSmartMxCmd[4] = (byte)0x01;
    	}else if(enableEmulation.getString().equalsIgnoreCase("disable")){
    		setCeSmartMxCmd[4] = (byte)0x00;
    	}else{
    		throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect emulation input");
    	}
    	
    	// 1.3) add LowPower
    	if(lowPowerMode.getString().equalsIgnoreCase("on")){
    		setCeSmartMxCmd[5] = (byte)0x01;
    	}else if(lowPowerMode.getString().equalsIgnoreCase("off")){
    		setCeSmartMxCmd[5] = (byte)0x00;
    	}else{
    		throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect lowPower input");
    	}
    	
    	// 1.3) add SmxMode
    	if(smxMode.getString().equalsIgnoreCase("wired")){
    		// SmartMX mode codes: wired 0, default 1, virtual 2, off 3.
    		setCeSmartMxCmd[6] = (byte)0x00;
    	}else if(smxMode.getString().equalsIgnoreCase("default")){
    		setCeSmartMxCmd[6] = (byte)0x01;
    	}else if(smxMode.getString().equalsIgnoreCase("virtual")){
    		setCeSmartMxCmd[6] = (byte)0x02;
    	}else if(smxMode.getString().equalsIgnoreCase("off")){
    		setCeSmartMxCmd[6] = (byte)0x03;
    	}else{
    		throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect smxMode input");
    	}
    	
    	// 2.) send the command to plugin
    	sendNative(cmd, setCeSmartMxCmd);

    	// Dropping the local reference and calling gc() only requests a collection, which the JVM
    	// may ignore; nothing after it depends on it.
    	setCeSmartMxCmd = null;
    	Runtime.getRuntime().gc();
    }
    
    // OPTIONS - Set_CE_HostEmuA ================================================
    // -------------------------------------------------------------------------
    static StringData enableCID = new StringData("enable|disable", null, null);
    static Option enableCIDOption = new Option( "--cid", 'c', "CID.", enableCID);
    static JCApduData iso14443A_uid = new JCApduData("UID",null,null);
    static Option iso14443A_uidOption = new Option( "--uid", 'u', "UID information of the TYPE A Tag Discovered.", iso14443A_uid); 
    static JCApduData iso14443A_appData = new JCApduData("App Data",null,null);
    static Option iso14443A_appDataOption = new Option( "--appdata", 'd', "Application data information of the tag discovered " +
                                                                            "(= Historical bytes fortype A).", iso14443A_appData); 
    static JCApduData iso14443A_sak = new JCApduData("SAK",null,null);
    static Option iso14443A_sakOption = new Option( "--sak", 's', "SAK information of the TYPE A Tag Discovered (1 byte).", iso14443A_sak); 
    static JCApduData iso14443A_atqa = new JCApduData("ATQA", null, null);
    static Option iso14443A_atqaOption = new Option( "--atqa", 'a', "ATQA information" +
                                                                        	"of the TYPE A Tag Discovered." +
                                                                            "Maximum data rate supported by the TYPE A Tag Discovered (2 bytes).",
                                                                            iso14443A_atqa);
    static JCApduData iso14443A_fwi = new JCApduData("fwi",null,null);
    static Option iso14443A_fwiOption = new Option( "--fwi", 'f',
                                                    "Frame waiting time and start up frame guard time as " +
                                                    "defined in ISO/IEC 14443-4[7] for type A (1 byte).",
                                                    iso14443A_fwi); 
    static StringData maxDataRate = new StringData("106|212|424|848", null, null);
    /**
     * Shared by the Type A and Type B option sets.
     */
    static Option maxDataRateOption = new Option( "--baudrate", 'b',
                                                  "\t106 - Data Rate 106 kBit/s\n" +
												  "\t212 - Data Rate 212 kBit/s\n" +
												  "\t424 - Data Rate 424 kBit/s\n" +
												  "\t848 - Data Rate 424 kBit/s\n",
												                                                   maxDataRate);
    // Declaration of a set of options for the set-ce-cfg HostEmuA configuration subcommands
    static OptionSet setHostEmuAOpts = new OptionSet(
    				                                   new Option[] { enableEmulationOption,
    				                                		          maxDataRateOption,
    				                                		          enableCIDOption,
    				                                		          iso14443A_uidOption,
    				                                		          iso14443A_appDataOption,
    				                                		          iso14443A_sakOption,
    				                                		          iso14443A_atqaOption,
    				                                		          iso14443A_fwiOption
												                    },
												                    "Holds the information to configure the Type A Host Emulation Feature.\n" +
												                    "A call to 'update-nfc-ce-cfg' is needed to apply the configuration.\n\n");

    public void setCeHostEmuCfgACMD(int mode, String cmd, int arc, String argv[]) {
        if(!execute(mode, cmd, argv, setHostEmuAOpts)) return;
    	
    	if (JCShell.card==null ) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
    	
    	// length information to be used with the new byte[]
    	if( !maxDataRateOption.isSet() ) throw new IllegalArgumentException("[" + cmd + "] " +
    			"IllegalArgumentException: incorrect input - maxDataRate missing");
    	
    	// Lengths are counted in hex characters and halved into bytes, so "04A1B2C3" gives a
    	// 4-byte UID; an odd character count is rounded down by the integer division. A UID
    	// shorter than two characters is rejected.
    	int iso14443a_uidLen = iso14443A_uid.getString().length();
    	if( (iso14443a_uidLen/2) <= 0 ) throw new IllegalArgumentException("[" + cmd + "] " +
    	    		"IllegalArgumentException: incorrect uid input (10 Maximum length expected)");
    	
    	int iso14443a_appDataLen = iso14443A_appData.getString().length();
    	if( (iso14443a_appDataLen/2) < 0 ) throw new IllegalArgumentException("[" + cmd + "] " +
    	    		"IllegalArgumentException: incorrect appData input (30 Maximum length expected)");
    	
        int iso14443a_sakLen = iso14443A_sak.getString().length();
        // SAK must halve to one byte, ATQA to two and FWI to one, matching the sizes given in
        // their option help and the buffer size below.
        if( (iso14443a_sakLen/2) != 1 ) throw new IllegalArgumentException("[" + cmd + "] " +
        		"IllegalArgumentException: incorrect SAK input (1 byte)");
    	
    	int iso14443a_atqaLen = iso14443A_atqa.getString().length();
    	if( (iso14443a_atqaLen/2) != 2 ) throw new IllegalArgumentException("[" + cmd + "] " +
        		"IllegalArgumentException: incorrect ATQA input (2 bytes)");
    	
    	int iso14443a_fwiLen = iso14443A_fwi.getString().length();
    	if( (iso14443a_fwiLen/2) != 1 ) throw new IllegalArgumentException("[" + cmd + "] " + 
    			"IllegalArgumentException: incorrect FWI input (1 byte)");
    	
    	// generate the command APDU (with corresponding length information)
    	byte[] setCeCfgA_Cmd = new byte[setNfcHostEmuACfgApdu.length+1+1+1/*uid*/+1+iso14443a_uidLen/2+
    	               		                 1+iso14443a_appDataLen/2+
    	               		                 1+iso14443a_sakLen/2+
    	               		                 1+iso14443a_atqaLen/2+
    	               		                 1+iso14443a_fwiLen/2];

    	// 1.1) copy command Header
    	int indexOfcard = 0;
    	// indexOfcard is the single write cursor, starting at the header; every field below
    	// advances it by exactly the number of bytes it writes.
    	setCeCfgA_Cmd[indexOfcard++] = setNfcHostEmuACfgApdu[0];
    	setCeCfgA_Cmd[indexOfcard++] = setNfcHostEmuACfgApdu[1];
    	setCeCfgA_Cmd[indexOfcard++] = setNfcHostEmuACfgApdu[2];
    	setCeCfgA_Cmd[indexOfcard++] = setNfcHostEmuACfgApdu[3];

    	// 1.2) add Emulation
    	if(enableEmulation.getString().equalsIgnoreCase("enable")){
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0x01;
    	}else if(enableEmulation.getString().equalsIgnoreCase("disable")){
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0x00;
    	}else{
    		throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect emulation input");
    	}
    	
    	// 1.3) add enableCID
    	if(enableCID.getString().equalsIgnoreCase("enable")){
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0x01;
    	}else if(enableCID.getString().equalsIgnoreCase("disable")){
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0x00;
    	}else{
    		throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect enableCID input");
    	}
    	
    	// 1.4) add baudrate
    	if(maxDataRate.getString().equalsIgnoreCase("106")){
    		// Baudrate codes: 106 is 0, 212 is 1, 424 is 2, 848 is 3; Type B uses the same coding.
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0x00;
    	}else if(maxDataRate.getString().equalsIgnoreCase("212")){
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0x01;
    	}else if(maxDataRate.getString().equalsIgnoreCase("424")){
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0x02;
    	}else if(maxDataRate.getString().equalsIgnoreCase("848")){
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0x03;
    	}else{
    		throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect baudrate input");
    	}

    	// 1.5) add UID
    	setCeCfgA_Cmd[indexOfcard++] = (byte)(iso14443a_uidLen/2);
    	// The cursor moves past the UID bytes after populateBytes so the next length byte lands
    	// directly behind them.
    	populateBytes(iso14443A_uid.getString(), setCeCfgA_Cmd, indexOfcard, iso14443a_uidLen/2);
    	indexOfcard+=(iso14443a_uidLen/2);
    	
    	// 1.6) add APP DATA
    	if(iso14443a_appDataLen == 0){
    		// "nullptr" equivalent for the time
    		setCeCfgA_Cmd[indexOfcard++] = (byte)0;
    	}else{
    		// Non-empty app data is written as its byte count followed by the bytes; the empty
    		// branch writes only a zero length byte and no data, which still matches the one byte
    		// reserved for it in the buffer size.
    		setCeCfgA_Cmd[indexOfcard++] = (byte)(iso14443a_appDataLen/2);
    		populateBytes(iso14443A_appData.getString(), setCeCfgA_Cmd, indexOfcard, iso14443a_appDataLen/2);
        	indexOfcard+=(iso14443a_appDataLen/2);
    	}

    	// 1.7) add SAK
    	setCeCfgA_Cmd[indexOfcard++] = (byte)(iso14443a_sakLen/2);
    	populateBytes(iso14443A_sak.getString(), setCeCfgA_Cmd, indexOfcard, iso14443a_sakLen/2);
    	indexOfcard+=(iso14443a_sakLen/2);

    	// 1.8) add ATQA
    	setCeCfgA_Cmd[indexOfcard++] = (byte)(iso14443a_atqaLen/2);
    	populateBytes(iso14443A_atqa.getString(), setCeCfgA_Cmd, indexOfcard, iso14443a_atqaLen/2);
    	indexOfcard+=(iso14443a_atqaLen/2);

    	// 1.9) add FWI
    	setCeCfgA_Cmd[indexOfcard++] = (byte)(iso14443a_fwiLen/2);
    	populateBytes(iso14443A_fwi.getString(), setCeCfgA_Cmd, indexOfcard, iso14443a_fwiLen/2);
    	indexOfcard+=(iso14443a_fwiLen/2);

    	// formatted APDU display diag - before posting it to the next stage through the JNI
    	if (verbose) JCShell.println("[Plugin] set-ce-hostemucfg_a CMD : " + bytesToHex(setCeCfgA_Cmd));
    	
    	// 2.) send the command to plugin
    	sendNative(cmd, setCeCfgA_Cmd);

    	setCeCfgA_Cmd = null;
    	Runtime.getRuntime().gc();
    }
    
    // OPTIONS - Set_CE_HostEmuB ================================================
    // -------------------------------------------------------------------------
    static JCApduData iso14443B_afi = new JCApduData("AFI",null,null);
    static Option iso14443B_afiOption = new Option( "--afi", 'a', "Application Family Identifier of TYPE B Tag Discovered (1 byte).", iso14443B_afi);
    static JCApduData iso14443B_hiLayerRespData = new JCApduData("higherLayerResp", null, null);
    static Option iso14443B_hiLayerRespDataOption = new Option( "--higherlayer", 'h', "Higher Layer Response information in answer to ATRRIB Command for Type B (1 byte).", iso14443B_hiLayerRespData);
    static JCApduData iso14443B_pupi = new JCApduData("Pupi", null, null);
    static Option iso14443B_pupiOption = new Option( "--pupi", 'p',
                                                     "PUPI information of the TYPE B Tag Discovered.",
                                                     													iso14443B_pupi);
    static JCApduData iso14443B_protInfo = new JCApduData("ProtInfo", null, null);
    static Option iso14443B_protInfoOption = new Option( "--protinfo", 'i',
                                                    	 "Protocol Information of the TYPE B Tag Discovered.",
                                                    	 												iso14443B_protInfo);
    static JCApduData iso14443B_atqres = new JCApduData("AtqRes", null, null);
    static Option iso14443B_atqresOption = new Option( "--atqres", 'a',
                                                       "ATQB Response Information of TYPE B Tag Discovered.",
                                                       iso14443B_atqres);
    // Declaration of a set of options for the set-ce-cfg HostEmuB configuration subcommands
    static OptionSet setHostEmuBOpts = new OptionSet(new Option[] { enableEmulationOption,
    				                                		        maxDataRateOption,
    				                                		        iso14443B_afiOption,
    				                                		        iso14443B_hiLayerRespDataOption,
    				                                		        iso14443B_pupiOption,
    				                                		        iso14443B_protInfoOption,
    				                                		        iso14443B_atqresOption
                                                           },
    						        	                       "Holds the information to configure the Type B Host Emulation Feature.\n" +
    						        	                       "A call to 'update-nfc-ce-cfg' is needed to apply the configuration.\n");
    
    public void setCeHostEmuCfgBCMD(int mode, String cmd, int arc, String argv[]) {
        if(!execute(mode, cmd, argv, setHostEmuBOpts)) return;
    	
    	if (JCShell.card==null ) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
    
    	// length information to be used with the new byte[]
    	if( !maxDataRateOption.isSet() ) throw new IllegalArgumentException("[" + cmd + "] " +
    			"IllegalArgumentException: incorrect input - maxDataRate missing");
    	
    	// AFI is the only Type B field checked for presence with isSet. When absent its length
    	// stays 0 and it is sent as a zero length byte; when present it must be exactly one byte.
    	int iso14443b_afiLen = 0;							// set as optional in the API: may be null if not set
    	if( iso14443B_afiOption.isSet() ){
    		iso14443b_afiLen = iso14443B_afi.getString().length();
    		if( (iso14443b_afiLen/2) < 1 || (iso14443b_afiLen/2) > 1 )
    			throw new IllegalArgumentException("[" + cmd + "] " + 
    		                                       "IllegalArgumentException: incorrect AFI input (1 byte)");
    	}
    	
    	// The higher-layer response is read without an isSet check; an empty value is sent as a
    	// zero length byte, the same way as an absent AFI.
    	int iso14443b_hiLayerRespDataLen = iso14443B_hiLayerRespData.getString().length();
    	if( (iso14443b_hiLayerRespDataLen/2) < 0 )
    		throw new IllegalArgumentException("[" + cmd + "] " +
    		    		                        "IllegalArgumentException: incorrect hiLayerResp input (30 Maximum length expected)");
    	
    	int iso14443b_pupiLen = iso14443B_pupi.getString().length();
    	// PUPI, protocol info and ATQB response have fixed sizes of 4, 3 and 11 bytes; the buffer
    	// size below relies on these exact counts.
    	if( (iso14443b_pupiLen/2) < 4 || (iso14443b_pupiLen/2) > 4 )
            throw new IllegalArgumentException("[" + cmd + "] " +
		                                        "IllegalArgumentException: incorrect Pupi input (4 bytes)");
    	
    	int iso14443b_protInfoLen = iso14443B_protInfo.getString().length();
    	if( (iso14443b_protInfoLen/2) != 3 )
            throw new IllegalArgumentException("[" + cmd + "] " +
		                                        "IllegalArgumentException: incorrect protInfo input (3 bytes)");
    	
    	int iso14443b_atqresLen = iso14443B_atqres.getString().length();
    	if( (iso14443b_atqresLen/2) != 11 )
            throw new IllegalArgumentException("[" + cmd + "] " +
		                                        "IllegalArgumentException: incorrect AtqRes input (11 bytes)");

    	// generate the command APDU (with corresponding length information)
    	byte[] setCeCfgB_Cmd = new byte[setNfcHostEmuBCfgApdu.length+1/*emulB*/+1/*baudrate*/+1+iso14443b_afiLen/2/*AFI*/+
    	                                1+iso14443b_hiLayerRespDataLen/2/*hiLayerRespB*/+
    	                                1+iso14443b_pupiLen/2/*Pupi*/+
    	                                1+iso14443b_protInfoLen/2/*protInfo*/+
    	                                1+iso14443b_atqresLen/2/*AtqRes*/];

    	// 1.1) copy command Header
    	int indexOfcard = 0;
    	setCeCfgB_Cmd[indexOfcard++] = setNfcHostEmuBCfgApdu[0];
    	setCeCfgB_Cmd[indexOfcard++] = setNfcHostEmuBCfgApdu[1];
    	setCeCfgB_Cmd[indexOfcard++] = setNfcHostEmuBCfgApdu[2];
    	setCeCfgB_Cmd[indexOfcard++] = setNfcHostEmuBCfgApdu[3];

    	// 1.2) add Emulation
    	if(enableEmulation.getString().equalsIgnoreCase("enable")){
    		setCeCfgB_Cmd[indexOfcard++] = (byte)0x01;
    	}else if(enableEmulation.getString().equalsIgnoreCase("disable")){
    		setCeCfgB_Cmd[indexOfcard++] = (byte)0x00;
    	}else{
    		throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect emulation input");
    	}
    	
    	// 1.3) add baudrate
    	if(maxDataRate.getString().equalsIgnoreCase("106")){
    		setCeCfgB_Cmd[indexOfcard++] = (byte)0x00;
    	}else if(maxDataRate.getString().equalsIgnoreCase("212")){
    		setCeCfgB_Cmd[indexOfcard++] = (byte)0x01;
    	}else if(maxDataRate.getString().equalsIgnoreCase("424")){
    		setCeCfgB_Cmd[indexOfcard++] = (byte)0x02;
    	}else if(maxDataRate.getString().equalsIgnoreCase("848")){
    		setCeCfgB_Cmd[indexOfcard++] = (byte)0x03;
    	}else{
    		throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect baudrate input");
    	}

    	// 1.5) add AFI				
    	if( iso14443b_afiLen == 0 ){
    		// "nullptr" equivalent for the time
    		setCeCfgB_Cmd[indexOfcard++] = (byte)0;
    	}else{
			setCeCfgB_Cmd[indexOfcard++] = (byte)(iso14443b_afiLen/2);
			populateBytes(iso14443B_afi.getString(), setCeCfgB_Cmd, indexOfcard, iso14443b_afiLen/2);
			indexOfcard+=(iso14443b_afiLen/2);
    	}
    	
    	// 1.6) add hiLayerRespDataB
    	if( iso14443b_hiLayerRespDataLen == 0 ){
    		// "nullptr" equivalent for the time
    		setCeCfgB_Cmd[indexOfcard++] = (byte)0;
    	}else{
			setCeCfgB_Cmd[indexOfcard++] = (byte)(iso14443b_hiLayerRespDataLen/2);
			populateBytes(iso14443B_hiLayerRespData.getString(), setCeCfgB_Cmd, indexOfcard, iso14443b_hiLayerRespDataLen/2);
			indexOfcard+=(iso14443b_hiLayerRespDataLen/2);
    	}

    	// 1.7) add Pupi
		setCeCfgB_Cmd[indexOfcard++] = (byte)(iso14443b_pupiLen/2);
		populateBytes(iso14443B_pupi.getString(), setCeCfgB_Cmd, indexOfcard, iso14443b_pupiLen/2);
		indexOfcard+=(iso14443b_pupiLen/2);
		
    	// 1.8) add ProtInfo
		setCeCfgB_Cmd[indexOfcard++] = (byte)(iso14443b_protInfoLen/2);
		populateBytes(iso14443B_protInfo.getString(), setCeCfgB_Cmd, indexOfcard, iso14443b_protInfoLen/2);
		indexOfcard+=(iso14443b_protInfoLen/2);
		
    	// 1.9) add AtqRes
		setCeCfgB_Cmd[indexOfcard++] = (byte)(iso14443b_atqresLen/2);
		populateBytes(iso14443B_atqres.getString(), setCeCfgB_Cmd, indexOfcard, iso14443b_atqresLen/2);
		indexOfcard+=(iso14443b_atqresLen/2);

    	// 2.) send the command to plugin
    	sendNative(cmd, setCeCfgB_Cmd);

    	setCeCfgB_Cmd = null;
    	Runtime.getRuntime().gc();
    }
    
    /**
     * Type F host emulation configuration; not available, always rejected.
     */
    public void setCeHostEmuCfgFCMD(int mode, String cmd, int arc, String argv[]) {
    	
        if (JCShell.card==null ) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
        // Every call ends in this exception; no command is sent.
        throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: API not READY (yet)");
	}
    
    /**
     * UICC emulation configuration; not available, always rejected.
     */
    public void setCeUiccEmuCfgCMD(int mode, String cmd, int arc, String argv[]) {
    	
        if (JCShell.card==null ) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
        // Every call ends in this exception; no command is sent.
        throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: API not READY (yet)");
	}
    
    
    // OPTIONS - update_CE_SmartMx ================================================
    // -------------------------------------------------------------------------
    static StringData hostType = new StringData("host|terminal|uicc",null,null);
    static ArgBlock hostTypeSpec = new ArgBlock(new ArgEater[]{ hostType },
                                                   "Configuration of the card emulation.\n" +
                                                   "\t* host = identifies the host controller in the NFC device. \n" +
                                                   "\t* terminal = identifies the Host Device controlling the NFC device. \n" +
                                                   "\t* uicc = identifies the uicc host connnected to the NFC device. \n",
                                                   1, true);

    public void updateCeSmartMxCfgCMD(int mode, String cmd, int arc, String argv[]) {
        if(!execute(mode, cmd, argv, hostTypeSpec)) return;

        if (JCShell.card==null ) JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

        if(hostType.getString().equalsIgnoreCase("host")){
		 	// This writes into the shared updateNfcCeCfgMwApdu array itself, not a copy. The host
		 	// byte at index 4 stays in that array, and any later send of it carries that byte
		 	// until another call overwrites it. Invalid input throws before any write, so the
		 	// previous byte is left in place.
		 	updateNfcCeCfgMwApdu[4] = (byte)0x00;
		 }else if(hostType.getString().equalsIgnoreCase("terminal")){
		 	updateNfcCeCfgMwApdu[4] = (byte)0x01;
		 }else if(hostType.getString().equalsIgnoreCase("uicc")){
		 	updateNfcCeCfgMwApdu[4] = (byte)0x02;
		 }else{
		 	throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input (host|terminal|uicc)");
		 }
        
        // The array is sent only after index 4 has been set for this call.
        sendNative(cmd, updateNfcCeCfgMwApdu);
    }
    
    // =========================================================================
    // OPTIONS - ce-register ===================================================
    // -------------------------------------------------------------------------
    static StringData ceRegisterEventMode = new StringData("on|off", null, null);
    static ArgBlock ceRegisterEventtSpec = new ArgBlock(new ArgEater[]{ ceRegisterEventMode  },
            "This function registers for notifications based technology type for card emulation.\n" +
            "When the registered CE activation is received, LibNfc notifies registered notification callback.");

    /**
     * Terminal - ce-register API - To get ce-register based notification 
     */
    
    public void registerCeListenerCMD(int mode, String cmd, int arc, String argv[]) {
		// "on" sends the register APDU and "off" the unregister APDU; any other value throws
		// without sending.
		if( !execute(mode, cmd, argv, ceRegisterEventtSpec) ) return;

		if( JCShell.card == null )
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// eventMode value: on
		if(ceRegisterEventMode.getString().equalsIgnoreCase("on"))
			sendNative(cmd, registerCeListenerMwApdu);
		// eventMode value: off
		else if(ceRegisterEventMode.getString().equalsIgnoreCase("off"))
			sendNative(cmd, unRegisterCeListenerMwApdu);
		// eventMode value: unexpected
		else
			throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: " +
							"incorrect input [on|off]");
	} // registerCeListenerCMD
} // CLASS #####################################################################
