package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;
import com.ralvelor.id.nut.nfc.UtilImpl;
import java.io.File;
import java.io.IOException;

public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy {

    /**
     * The first positional argument picks the parameter group. It is matched case-insensitively
     * below, and anything else is rejected before sending.
     */
    static StringData nfccParamsOption = new StringData("smbLogCfg|headLessModeCfg|rfRegGain|vasCode|suicaEntrySysCode", null, null);

    static Option headLessModeEnableOpt = new Option("--headLessModeEnable", '&', "Enable in Headless mode.", null);

    /* HeadLess mode option - b0: Enable/Disable; b1: Suica; b2: DAVENPORT; b3: Generic */
    static Option headLessModeSuicaOpt = new Option("--headLessModeSuica", 's', "Enable Suica express in headless mode.", null);
    static Option headLessModeDavenPortOpt = new Option("--headLessModeDavenPort", 'd', "Enable Daven Port express in headless mode.", null);
    static Option headLessModeGenericAOpt = new Option("--headLessModeGenericA", 'g', "Enable Generic A express in headless mode.", null);
    static Option headLessModeAllOpt = new Option("--headLessModeAll", 'a', "Enable All express modes in headless mode.", null);
    
    static Option enableOption = new Option("--enable", 'e', "Enable option", null);
    static Option disableOption = new Option("--disable", 'd', "Disable option", null);
    static JCApduData rfTransRegData = new JCApduData("RF transition register value", null, null);
    static Option rfTransRegValueOption = new Option("--register", 'r', "Buffer for Tansition register", rfTransRegData);

    static JCApduData vasCode1Data = new JCApduData("VAS Code Info", null, null);
    static Option vasCode1DataOption = new Option("--vas1", '1', "1st VAS Code", vasCode1Data);

    static JCApduData vasCode2Data = new JCApduData("VAS Code Info", null, null);
    static Option vasCode2DataOption = new Option("--vas2", '2', "2nd VAS Code", vasCode2Data);

    static JCApduData vasCode3Data = new JCApduData("VAS Code Info", null, null);
    static Option vasCode3DataOption = new Option("--vas3", '3', "3rd VAS Code", vasCode3Data);

    static JCApduData suicaEntrySysCode1Data = new JCApduData("Suica Entry System Code Info", null, null);
    static Option suicaEntrySysCode1Option = new Option("--sc1", 'w', "1st Suica Entry SC", suicaEntrySysCode1Data);

    static StringData suicaEntrySysCode1ConfigData = new StringData("enable|disable", null, null);
    static Option suicaEntrySysCode1ConfigOption = new Option("--sc1Config", 'x', "1st Suica Entry SC configuration", suicaEntrySysCode1ConfigData);

    static JCApduData suicaEntrySysCode2Data = new JCApduData("Suica Entry System Code Info", null, null);
    static Option suicaEntrySysCode2Option = new Option("--sc2", 'y', "2nd Suica Entry SC", suicaEntrySysCode2Data);

    static StringData suicaEntrySysCode2ConfigData = new StringData("enable|disable", null, null);
    static Option suicaEntrySysCode2ConfigOption = new Option("--sc2Config", 'z', "2nd Suica Entry SC configuration", suicaEntrySysCode2ConfigData);

    /**
     * All set-parameter flags are parsed together. Each branch below reads only the options that
     * belong to its group.
     */
    static OptionSet setNfccParamsOpts =
        new OptionSet(new Option[] { 
            headLessModeEnableOpt, headLessModeSuicaOpt, headLessModeDavenPortOpt, headLessModeGenericAOpt, headLessModeAllOpt,
            enableOption, disableOption, rfTransRegValueOption, 
            vasCode1DataOption , 
            vasCode2DataOption , 
            vasCode3DataOption , 
            suicaEntrySysCode1Option, suicaEntrySysCode1ConfigOption,
            suicaEntrySysCode2Option, suicaEntrySysCode2ConfigOption}, null);
    static ArgBlock setNfccParamsSpec = 
        new ArgBlock(new ArgEater[] { 
            nfccParamsOption, setNfccParamsOpts }, 
            "This command shall be used to set the NFCC parameters or Config.\n", 1, false);

    public void setNfccParamsCMD(int pos, String name, int argc, String[] argv) {

        // Parsing fills the static option objects shared by all calls. When it reports false,
        // nothing is sent.
        if (!execute(pos, name, argv, setNfccParamsSpec)) {
            return;
        }

        if (JCShell.card == null)
            JCShell.error("Not connected to NUT Terminal, " + "connect to a remote host first.");
        // Byte 3 of the shared template selects which parameter is set. It stays written in the
        // template after this call returns.
        if (nfccParamsOption.getString().equalsIgnoreCase("smbLogCfg")) {
            setNfccParamsApdu[3] = 0x00;
        } else if (nfccParamsOption.getString().equalsIgnoreCase("headLessModeCfg")) {
            setNfccParamsApdu[3] = 0x01;
        } else if (nfccParamsOption.getString().equalsIgnoreCase("rfRegGain")) {
            setNfccParamsApdu[3] = 0x02;
        } else if (nfccParamsOption.getString().equalsIgnoreCase("vasCode")) {
            setNfccParamsApdu[3] = 0x03;
        } else if (nfccParamsOption.getString().equalsIgnoreCase("suicaEntrySysCode")) {
            setNfccParamsApdu[3] = 0x04;
        } else {
            throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input!" + 
                    ". Expecting 'smbLogCfg|headLessModeCfg|rfRegGain|vasCode|suicaEntrySysCode'");
        } 

        // Only the string length is checked here. The byte count is length/2, so "0A1B2C" gives 3
        // bytes, and an odd trailing character is not sent.
        if (nfccParamsOption.getString().equalsIgnoreCase("rfRegGain")) {
            if (! rfTransRegValueOption.isSet())
                throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for 'rfRegGain'. Expecting '--register'");
            int registerDataLen = rfTransRegData.getString().length();
            if (registerDataLen <= 0)
                throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input - wrong register length ");

            // The command is the template length plus one byte per two hex characters. The header
            // bytes 0 to 3 are copied and byte 4 is rewritten as the length.
            byte[] command = new byte[setNfccParamsApdu.length + registerDataLen/2];
            command[0] = setNfccParamsApdu[0];
            command[1] = setNfccParamsApdu[1];
            command[2] = setNfccParamsApdu[2];
            command[3] = setNfccParamsApdu[3];
            // Byte 4 carries the data length. The cast keeps only the low 8 bits, so this single
            // byte can only express up to 255 data bytes.
            command[4] = (byte) (registerDataLen/2);
            populateBytes(rfTransRegData.getString(), command, 5, registerDataLen/2);

            sendNative(name, command);
        } else if (nfccParamsOption.getString().equalsIgnoreCase("headLessModeCfg")) {
            // Clear byte 4 before OR-ing in the flags, because the template array is shared and
            // static; otherwise bits from an earlier call would still be set.
            setNfccParamsApdu[4] = 0x00;
            if (headLessModeEnableOpt.isSet()) {
                setNfccParamsApdu[4] |= 0x01;
            } 
            if (headLessModeSuicaOpt.isSet()) {
                setNfccParamsApdu[4] |= 0x02;
            }
            if (headLessModeDavenPortOpt.isSet()) {
                setNfccParamsApdu[4] |= 0x04;
            } 
            if (headLessModeGenericAOpt.isSet()) {
                setNfccParamsApdu[4] |= 0x08;
            } 
            if (headLessModeAllOpt.isSet()) {
                // 0x0F also sets b0, so --headLessModeAll enables headless mode even without
                // --headLessModeEnable.
                setNfccParamsApdu[4] |= 0x0F;
            } 
            
            sendNative(name, setNfccParamsApdu);
        } else if (nfccParamsOption.getString().equalsIgnoreCase("smbLogCfg")) {
           // If both --enable and --disable are given, --enable wins.
           if (enableOption.isSet()) {
               setNfccParamsApdu[4] = 0x01;
           } else if (disableOption.isSet()){
               setNfccParamsApdu[4] = 0x00;
           } else {
               throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for smbLogCfg. Expecting '--enable|--disable'");
           }
           sendNative(name, setNfccParamsApdu);
       } else if (nfccParamsOption.getString().equalsIgnoreCase("vasCode")) {
           // With no VAS option, a single zero count is sent in byte 4 of the plain template.
           if (vasCode1DataOption.isSet() || vasCode2DataOption.isSet() || vasCode3DataOption.isSet()) {

               int myOffset = 4;
               int dataLength = 0;
               // This limit must match the 19-byte buffers below. Raising it alone would let
               // populateBytes write past them.
               int maxVasCodeLength = 19;
               int numVasInfo = 0;
               int vasCode1DataLen = 0;
               int vasCode2DataLen = 0;
               int vasCode3DataLen = 0;
               byte[] vasCode1Bytes = new byte[19];
               byte[] vasCode2Bytes = new byte[19];
               byte[] vasCode3Bytes = new byte[19];

               if (vasCode1DataOption.isSet()) {
                   vasCode1DataLen = vasCode1Data.getString().length() / 2;
                   if (vasCode1DataLen != 0 && vasCode1DataLen <= maxVasCodeLength) {
                       populateBytes(vasCode1Data.getString() , vasCode1Bytes , 0, vasCode1DataLen);
                       numVasInfo++;
                       // Each entry adds a tag byte, a length byte and the code bytes.
                       dataLength = dataLength + 1 + 1 + vasCode1DataLen;
                   } else {
                       throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for vas1. Expecting 0 to 19 bytes");
                   }
               }
               if (vasCode2DataOption.isSet()) {
                   vasCode2DataLen = vasCode2Data.getString().length() / 2;
                   if (vasCode2DataLen != 0 && vasCode2DataLen <= maxVasCodeLength) {
                       populateBytes(vasCode2Data.getString() , vasCode2Bytes , 0, vasCode2DataLen);
                       numVasInfo++;
                       dataLength = dataLength + 1 + 1 + vasCode2DataLen;
                   } else {
                       throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for vas2. Expecting 0 to 19 bytes");
                   }
               }
               if (vasCode3DataOption.isSet()) {
                   vasCode3DataLen = vasCode3Data.getString().length() / 2;
                   if (vasCode3DataLen != 0 && vasCode3DataLen <= maxVasCodeLength) {
                       populateBytes(vasCode3Data.getString() , vasCode3Bytes , 0, vasCode3DataLen);
                       numVasInfo++;
                       dataLength = dataLength + 1 + 1 + vasCode3DataLen;
                   } else {
                       throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for vas3. Expecting 0 to 19 bytes");
                   }
               }

               // Each present code adds a tag byte, a length byte and its data. For example, a
               // 3-byte vas1 and a 2-byte vas3 give a dataLength of 5 + 4 = 9, and the bytes sent
               // after the header are 02 A1 03 .. .. .. A3 02 .. .. .
               byte[] command = new byte[setNfccParamsApdu.length + dataLength];
               System.arraycopy(setNfccParamsApdu, 0, command, 0, setNfccParamsApdu.length);
               int offset = myOffset;
               // The entry count overwrites byte 4 of the copied template, so the TLV entries
               // start right after it, at offset 5.
               command[offset++] = (byte) numVasInfo;

               // Tags are fixed per option, not per position, so leaving out vas2 sends A1
               // followed by A3. A zero length here means the option was not given, since set
               // options with zero length were rejected above.
               if (vasCode1DataLen > 0) {
                   command[offset++] = (byte) 0xA1; 
                   command[offset++] = (byte) vasCode1DataLen; 
                   System.arraycopy(vasCode1Bytes, 0, command, offset, vasCode1DataLen); 
                   offset += vasCode1DataLen;
               }
               if (vasCode2DataLen > 0) {
                   command[offset++] = (byte) 0xA2; 
                   command[offset++] = (byte) vasCode2DataLen; 
                   System.arraycopy(vasCode2Bytes, 0, command, offset, vasCode2DataLen); 
                   offset += vasCode2DataLen;
               }
               if (vasCode3DataLen > 0) {
                   command[offset++] = (byte) 0xA3; 
                   command[offset++] = (byte) vasCode3DataLen; 
                   System.arraycopy(vasCode3Bytes, 0, command, offset, vasCode3DataLen); 
                   offset += vasCode3DataLen;
               }
               sendNative(name, command);
               command = null;
           } else {
               setNfccParamsApdu[4] = 0x00; // clear VAS codes
             sendNative(name, setNfccParamsApdu);
           }
        } else if (nfccParamsOption.getString().equalsIgnoreCase("suicaEntrySysCode")) {
            // All four options are required together. There is no way to update only one system
            // code.
            if (suicaEntrySysCode1Option.isSet() && suicaEntrySysCode2Option.isSet() &&
                suicaEntrySysCode1ConfigOption.isSet() && suicaEntrySysCode2ConfigOption.isSet()) {
                byte[] systemCode1 = suicaEntrySysCode1Data.getData();
                byte[] systemCode2 = suicaEntrySysCode2Data.getData();
                byte   paramOn1;
                byte   paramOn2;
                int    dataLength = 0;
                int    myOffset = dataLength;

                // Each system code must be exactly 2 bytes, because the TLV length byte below is
                // fixed at 0x02.
                if (systemCode1.length != 2) {
                    throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for --sc1. Expecting 2 bytes for System Code");
                }
                if (systemCode2.length != 2) {
                    throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for --sc2. Expecting 2 bytes for System Code");
                }

                // The config value is compared after lower-casing, so "Enable" and "ENABLE" are
                // accepted as well.
                if (suicaEntrySysCode1ConfigData.getString().toLowerCase().equals("enable")) {
                    paramOn1 = 0x1;
                } else if (suicaEntrySysCode1ConfigData.getString().toLowerCase().equals("disable")) {
                    paramOn1 = 0x0;
                } else {
                    throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for --sc1Config. Expecting enable|disable" );
                }
                if (suicaEntrySysCode2ConfigData.getString().toLowerCase().equals("enable")) {
                    paramOn2 = 0x1;
                } else if (suicaEntrySysCode2ConfigData.getString().toLowerCase().equals("disable")) {
                    paramOn2 = 0x0;
                } else {
                    throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input for --sc2Config. Expecting enable|disable" );
                }
                
                // form system code TLV
                dataLength = 14; // two system code TLVs (tag, length, 2 bytes) and two enable flag TLVs (tag, length, 1 byte)
                myOffset   = 0;
                // The TLVs are appended after the whole template, unlike vasCode, so the length is
                // template length + 14, where 14 = (1+1+2) + (1+1+1) twice.
                byte[] command = new byte[setNfccParamsApdu.length + dataLength];
                System.arraycopy(setNfccParamsApdu, 0, command, 0, setNfccParamsApdu.length);
                myOffset += setNfccParamsApdu.length;
                
                // The order is sc1 code (A1), sc1 flag (A2), sc2 code (A3), sc2 flag (A4). The
                // length bytes 0x02 and 0x01 match the checks on systemCode1/2 above.
                command[myOffset++] = (byte) 0xA1;
                command[myOffset++] = (byte) 0x02;
                System.arraycopy(systemCode1, 0, command, myOffset, 2);
                myOffset += 2;
                command[myOffset++] = (byte) 0xA2;
                command[myOffset++] = (byte) 0x01;
                command[myOffset++] = paramOn1;

                command[myOffset++] = (byte) 0xA3;
                command[myOffset++] = (byte) 0x02;
                System.arraycopy(systemCode2, 0, command, myOffset, 2);
                myOffset += 2;
                command[myOffset++] = (byte) 0xA4;
                command[myOffset++] = (byte) 0x01;
                command[myOffset++] = paramOn2;

                sendNative(name, command);
                
            } else {
                throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input. Expecting all options to be set " + "--sc1 --sc1Config --sc2 --sc2Config");    
            }
        } 
    }

    static StringData cbFileArg = new StringData("file", "Output file to save the Circular buffer info" , null);
    static Option cbFileOption = new Option("--file", 'f', "", cbFileArg);

    
    static IntegerData cbSizeArg = new IntegerData("<100-1024000>", "Circular buffer size" , 100,100,1024000,null, null);
    static Option cbSizeOption = new Option("--size", 's', "", cbSizeArg);

    static OptionSet cbOpts =
        new OptionSet(new Option[] { cbFileOption, cbSizeOption }, "This command is used to get the Logs from Circular buffer.\n");

    public void getDebugInfoCMD(int pos, String name, int argc, String[] argv) {

        if (!execute(pos, name, argv, cbOpts)) {
            return;
        }
        if (JCShell.card == null)
            JCShell.error("Not connected to NUT Terminal, " + "connect to a remote host first.");

        // The output file is prepared locally before the request. An existing regular file is
        // kept, and its path is still sent.
        if (cbFileOption.isSet()) {
            File file = new File(cbFileArg.getString());

            if (file.exists()&& !file.isDirectory()) {
                logMessage("File exist - overwritten", 2);
            } else{
                try {
                    File parent = file.getParentFile();
                    if (parent != null)
                        parent.mkdirs();
                    // Parent folders are created first so that createNewFile does not fail on a
                    // new path. An IOException is only printed, and the command is still sent.
                    file.createNewFile();
                    logMessage("New file created", 0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The buffer is sized at one byte per character of the path. Byte 7 holds the name length
        // and the name starts at byte 8, so this layout needs a template of at least 8 bytes when
        // --file is given.
        int dataLength = getDebugInfoApdu.length;
        if (cbFileOption.isSet()){
            dataLength = dataLength + cbFileArg.getString().length();
        }
        byte[] command = new byte[dataLength];
        command[0] = getDebugInfoApdu[0];
        command[1] = getDebugInfoApdu[1];
        command[2] = getDebugInfoApdu[2];
        // Bytes 3 to 6 hold the size. When --size is not given, zero is sent in those bytes, not
        // the option's range bound.
        if (cbSizeOption.isSet()){
            UtilImpl.intToByteArray(cbSizeArg.getInt(), command, 3);
        }
        else
        {
            command[3] = 0x00;
            command[4] = 0x00;
            command[5] = 0x00;
            command[6] = 0x00;
        }
        if (cbFileOption.isSet()){
            // The cast keeps only the low 8 bits, so a path longer than 255 characters does not
            // fit in this length byte.
            command[7] = (byte) (cbFileArg.getString().length());
            stringToHex(cbFileArg.getString(), command, 7+1);
        }
        sendNative(name, command);
        command = null;
    }

    public void getNfccParamsCMD(int pos, String name, int argc, String[] argv) {

        if (!execute(pos, name, argv, nfccParamsSpec)) {
            return;
        }

        if (JCShell.card == null)
            JCShell.error("Not connected to NUT Terminal, " + "connect to a remote host first.");
        // The get codes in byte 3 are not the same as the set codes: vasCode is 0x04 here but 0x03
        // when setting, and suicaEntrySysCode is 0x06 here but 0x04 when setting.
        if (nfccParamsCode.getString().equalsIgnoreCase("pwrStateTrackData")) {
            getNfccParamsApdu[3] = 0x00;
        } else if (nfccParamsCode.getString().equalsIgnoreCase("smbLog")) {
            getNfccParamsApdu[3] = 0x01;
        } else if (nfccParamsCode.getString().equalsIgnoreCase("rfGainReg")) {
            getNfccParamsApdu[3] = 0x02;
        } else if (nfccParamsCode.getString().equalsIgnoreCase("falsePositiveCounter")) {
            getNfccParamsApdu[3] = 0x03;
        } else if (nfccParamsCode.getString().equalsIgnoreCase("vasCode")) {
            getNfccParamsApdu[3] = 0x04;
        } else if (nfccParamsCode.getString().equalsIgnoreCase("lmDebugLog")) {
            getNfccParamsApdu[3] = 0x05;
        } else if (nfccParamsCode.getString().equalsIgnoreCase("suicaEntrySysCode")) {
            getNfccParamsApdu[3] = 0x06;
        } else {
            throw new IllegalArgumentException("[" + name + "] IllegalArgumentException: incorrect input " + 
                    "[pwrStateTrackData|smbLog|rfGainReg|falsePositiveCounter|vasCode|lmDebugLog|suicaEntrySysCode]");
        }
        // Only byte 3 is changed. The rest of the shared template is sent as it stands.
        sendNative(name, getNfccParamsApdu);
   }

}
