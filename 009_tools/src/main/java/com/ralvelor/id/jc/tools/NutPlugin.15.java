package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

/**
 * NUT Plugin.
 * 
 * <p>
 * This class implements methods dedicated to NUT .
 * 
 * @see JCShellPlugin
 */
public class NutPlugin extends SecurityDomainPlugin
    implements NutStatus, ApduNfc, ApduLegacy
{
    //========================================================================
    // RC663 Driver Logs
    //========================================================================

    static StringData traceMode = new StringData("on|off", null, null);
    /**	
    * ARGUMENTS: <br>
    * [OFF|ON] <br>
    */
    static ArgBlock logModeSpec =
            new ArgBlock(
                             new ArgEater[] { traceMode },
                             "This function turn on/off the rc663 logs.\n",
                             1,
                             false);

    public void setRC663LogCMD(
                               int mode,
                               String cmd,
                               int argc,
                               String[] args)
    {
        if (execute(mode, cmd, args, logModeSpec) == false)
            return;

        if (JCShell.card == null)
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

        // Byte 3 of the shared setRc663LogsApdu is overwritten in place, so the last on/off choice
        // stays in the array for later sends.
        if (traceMode.getString().equalsIgnoreCase("on"))
            setRc663LogsApdu[3] = 0x1;
        else if (traceMode.getString().equalsIgnoreCase("off"))
            setRc663LogsApdu[3] = 0x0;
        else
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input [on|off]");

        sendNative(cmd, setRc663LogsApdu);

    }

    //========================================================================
    // Dynamic RF parameters Setting/Getting 
    //========================================================================

    public void getDynRfProtCMD(
                                int mode,
                                String cmd,
                                int argc,
                                String[] args)
    {
        // Mode 1 is not supported for this command.
        if (mode == 1)
            JCShellPlugin.throwModeNotSupported(mode);

        // mode 2 prints the usage, mode 3 the usage and a description
        if ((mode == 2) || (mode == 3))
        {
            JCShell.println("usage: " + cmd);
            if (mode == 3)
                JCShell.println(
                                "\nThis command shall be used to read the dynamic RF protocol parameters.\n"
                                    + "Return an TLV of the Rf Protocol paramters as:\n"
                                    + "\t<A0><ATQA Length><ATQA>\n"
                                    + "\t<A1><UID Length><UID>\n"
                                    + "\t<A2><FwiSfgi Length><FwiSfgi>\n"
                                    + "\t<A3><DataRateMax Length><DataRateMax>\n"
                                    + "\t<A4><SAK Length><SAK>\n"
                                    + "\t<A5><CID Length><CID>\n"
                                    + "\t<A6><AppData Length><AppData>\n");
            // Help modes return before the connection check, so usage can be printed without a
            // terminal.
            return;
        }

        if (JCShell.card == null)
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

        // This writes into the shared static header, so the read code 1 stays in byte 3 after this
        // call. setDynRfProtCMD copies only bytes 0-2 and writes its own byte 3, so it does not
        // depend on this value.
        dynRfProtocolApdu[3] = 0x1;
        sendNative(cmd, dynRfProtocolApdu);

    }

    /**
     * These hold the hex strings for the ISO 14443-A parameters. setDynRfProtCMD takes their
     * lengths as twice the byte counts.
     */
    static JCApduData iso14443A_uid = new JCApduData("UID", null, null);
    static JCApduData iso14443A_appData = new JCApduData("App Data", null, null);
    static JCApduData iso14443A_sak = new JCApduData("SAK", null, null);
    static JCApduData iso14443A_atqa = new JCApduData("ATQA", null, null);
    static JCApduData iso14443A_fwi = new JCApduData("fwi", null, null);

    static Option dynRfProt_atqaOption =
            new Option("--atqa", 'a', "Preformatted ATQA coded as defined in ISO/IEC14443-3 (2 bytes)", iso14443A_atqa);

    static Option dynRfProt_uidOption =
            new Option("--uid", 'u', "Uid value as defined in ISO/IEC 14443-3 type A", iso14443A_uid);

    static Option dynRfProt_fwiOption =
            new Option("--fwi", 'f', "Frame waiting time & Start-up frame guard time value as defined in ISO/IEC 14443-4 type A (1 byte)",
                iso14443A_fwi);

    /**
     * The accepted rates map to codes 0-3 in setDynRfProtCMD.
     */
    static StringData maxDataRate = new StringData("106|212|424|848", null, null);
    static Option dynRfProt_maxDataRateOption =
            new Option(
                "--baudrate",
                'b',
                "\t106 - Data Rate 106 kBit/s\n" + "\t212 - Data Rate 212 kBit/s\n" + "\t424 - Data Rate 424 kBit/s\n"
                    + "\t848 - Data Rate 424 kBit/s\n",
                maxDataRate);

    static Option dynRfProt_sakOption =
            new Option("--sak", 's', "Preformatted SAK as defined in ISO/IEC 14443-4 type A (1 byte)", iso14443A_sak);

    /**
     * enable and disable map to CID bytes 1 and 0 in setDynRfProtCMD.
     */
    static StringData enableCID = new StringData("enable|disable", null, null);
    static Option dynRfProt_enableCIDOption = new Option("--cid", 'c', "CID support as defined in ISO/IEC 14443-4 type A", enableCID);

    static Option dynRfProt_appDataOption =
            new Option(
                "--appdata",
                'd',
                "Historical bytes as defined in ISO/IEC 14443-4 type A.\n"
                    + "When APPLICATION_DATA size < 15, this field shall be filled with 0x00",
                iso14443A_appData);

    /**
     * Only the byte lengths are checked before sending; the parameter values are passed through as
     * given.
     */
    static ArgBlock setDynRfProtSpec =
            new ArgBlock(
                             new ArgEater[] {
                                             dynRfProt_atqaOption,
                                             dynRfProt_uidOption,
                                             dynRfProt_fwiOption,
                                             dynRfProt_maxDataRateOption,
                                             dynRfProt_sakOption,
                                             dynRfProt_enableCIDOption,
                                             dynRfProt_appDataOption },
                             "This command shall be used to write the dynamic RF protocol parameters.\n"
                                 + "NOTE:  MW will not perform any validation check on the pDynRfInfo values.\n"
                                 + "       It is the responsibility of the user to configure pDynRfInfo with proper values.\n");

    public void setDynRfProtCMD(
                                int mode,
                                String cmd,
                                int argc,
                                String[] args)
    {
        if (execute(mode, cmd, args, setDynRfProtSpec) == false)
            return;

        if (JCShell.card == null)
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

        // Each byte count is the hex string length halved, so "0044" counts as 2 bytes. The same
        // halved values size the array and drive populateBytes, so they must stay in step.
        int atqaLen = iso14443A_atqa.getString().length();
        // ATQA must be exactly 2 bytes, which means 4 hex digits.
        if ((atqaLen / 2) != 2)
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect ATQA input (2 bytes)");

        int uidLen = iso14443A_uid.getString().length();
        // UID must be 1 to 10 bytes; any length in that range is accepted.
        if (((uidLen / 2) <= 0) || ((uidLen / 2) > 10))
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect uid input (10 Maximum length expected)");

        int fwiLen = iso14443A_fwi.getString().length();
        // FWI/SFGI must be exactly 1 byte.
        if ((fwiLen / 2) != 1)
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect FWI input (1 byte)");

        // The baud rate is mandatory because its byte has no length field to mark it absent.
        if (dynRfProt_maxDataRateOption.isSet() == false)
            throw new IllegalArgumentException(
                                               "[" + cmd
                                                   + "] IllegalArgumentException: incorrect input - maxDataRate missing");

        int sakLen = iso14443A_sak.getString().length();
        // SAK must be exactly 1 byte.
        if ((sakLen / 2) != 1)
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect SAK input (1 byte)");

        int appDataLen = iso14443A_appData.getString().length();
        if ((appDataLen / 2) < 0)
            throw new IllegalArgumentException(
                                               "["
                                                   + cmd
                                                   + "] IllegalArgumentException: incorrect appData input (30 Maximum length expected)");

        // Size is the header length plus seven one-byte fields plus the value lengths. Those
        // fields are the ATQA, UID, FWI, SAK and appData length bytes and the raw data-rate and
        // CID bytes. With a 4-byte header, ATQA 2, UID 7, FWI 1, SAK 1 and no appData, that gives
        // 4+7+11 = 22 bytes. That matches the 3 copied header bytes, the 0x00 at index 3 and the
        // 18 TLV bytes written below.
        byte[] apdu =
                new byte[dynRfProtocolApdu.length + 1 + 1 + 1 + (uidLen / 2) + 1 + (appDataLen / 2) + 1 + (sakLen / 2) + 1
                    + (atqaLen / 2) + 1 + (fwiLen / 2)];
        int cur = 0;

        // Only the first three header bytes are copied, because byte 3 carries the write code 0x00
        // set just below.
        apdu[cur++] = dynRfProtocolApdu[0];
        apdu[cur++] = dynRfProtocolApdu[1];
        apdu[cur++] = dynRfProtocolApdu[2];

        // configure TLV
        apdu[cur++] = (byte) (0x00);
        // TLV order is ATQA, UID, FWI, data rate, SAK, CID, appData. The receiving side reads the
        // fields by position, so the order must not change.
        apdu[cur++] = (byte) (atqaLen / 2); // LEN - atqa
        populateBytes(iso14443A_atqa.getString(), apdu, cur, atqaLen / 2); // VALUE - atqa
        cur = cur + (atqaLen / 2);
        apdu[cur++] = (byte) (uidLen / 2); // LEN - uid
        populateBytes(iso14443A_uid.getString(), apdu, cur, uidLen / 2); // VALUE - uid
        cur = cur + (uidLen / 2);
        apdu[cur++] = (byte) (fwiLen / 2); // LEN - fwi
        populateBytes(iso14443A_fwi.getString(), apdu, cur, fwiLen / 2); // VALUE - fwi
        cur = cur + (fwiLen / 2);
        // The data rate is a single raw byte with no length prefix: 106→0, 212→1, 424→2, 848→3.
        if (maxDataRate.getString().equalsIgnoreCase("106"))
            apdu[cur++] = 0;
        else if (maxDataRate.getString().equalsIgnoreCase("212"))
            apdu[cur++] = 1;
        else if (maxDataRate.getString().equalsIgnoreCase("424"))
            apdu[cur++] = 2;
        else if (maxDataRate.getString().equalsIgnoreCase("848"))
            apdu[cur++] = 3;
        else
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect baudrate input");
        apdu[cur++] = (byte) (sakLen / 2); // LEN - sak
        populateBytes(iso14443A_sak.getString(), apdu, cur, sakLen / 2); // VALUE - sak
        cur = cur + (sakLen / 2);
        // CID support is also a raw byte with no length prefix: enable→1, disable→0.
        if (enableCID.getString().equalsIgnoreCase("enable"))
            apdu[cur++] = 1;
        else if (enableCID.getString().equalsIgnoreCase("disable"))
            apdu[cur++] = 0;
        else
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect enableCID input");

        // when no appData
        if (appDataLen == 0)
        {
            // With no appData a lone zero length byte is written. appDataLen/2 is then 0, so this
            // uses the one byte the size formula reserves for the appData length.
            apdu[cur++] = 0x00;
        }
        else
        {
            apdu[cur++] = (byte) (appDataLen / 2); // LEN - appData
            populateBytes(iso14443A_appData.getString(), apdu, cur, appDataLen / 2); // VALUE - appData
            cur = cur + (appDataLen / 2);
        }

        sendNative(cmd, apdu);
        apdu = null;

        Runtime.getRuntime().gc();
    }

    static Option enable_uidOption =
            new Option("--enable-uid", (char) 0, "Enable the UID and Uid size from dynamic protocol param area", null);
    static Option enable_atqaOption =
            new Option("--enable-atqa", (char) 0, "Enable the ATQA from dynamic protocol param area", null);

    static Option enable_fwiSfgiOption =
            new Option("--enable-fwisfgi", (char) 0, "Enable the FwiSfgi and Uid size from dynamic protocol param area", null);
    static Option enable_dataRateMaxOption =
            new Option("--enable-dataratemax", (char) 0, "Enable the DataRateMax from dynamic protocol param area", null);
    static Option enable_sakOption =
            new Option("--enable-sak", (char) 0, "Enable the SAK from dynamic protocol param area", null);
    static Option enable_cidOption =
            new Option("--enable-cid", (char) 0, "Enable the CID support from dynamic protocol param area", null);
    static Option enable_appDataOption =
            new Option("--enable-appdata", (char) 0, "Enable the Application Data from dynamic protocol param area", null);
    /**
     * All entries are bare flags with no argument. Each flag present sets one bit of the enable
     * mask.
     */
    static OptionSet enableDynRfProtSpec =
            new OptionSet(
                              new Option[] {
                                            enable_uidOption,
                                            enable_atqaOption,
                                            enable_fwiSfgiOption,
                                            enable_dataRateMaxOption,
                                            enable_sakOption,
                                            enable_cidOption,
                                            enable_appDataOption },
                              "Enable/Disable the dynamic Rf protocol parameters.");

    public void enableDynRfProtCMD(
                                   int mode,
                                   String cmd,
                                   int argc,
                                   String[] args)
    {
        if (execute(mode, cmd, args, enableDynRfProtSpec) == false)
            return;

        if (JCShell.card == null)
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

        // Works on a copy one byte longer than the header, so the shared dynRfProtocolApdu is left
        // untouched here.
        byte[] apdu = new byte[dynRfProtocolApdu.length + 1];
        System.arraycopy(dynRfProtocolApdu, 0, apdu, 0, dynRfProtocolApdu.length);
        // Byte 3 selects the dynamic RF operation on this header. This method uses 2 for the
        // enable mask, getDynRfProtCMD uses 1 for read, and setDynRfProtCMD writes 0x00 there.
        apdu[3] = 0x2;
        // bit mask of the enabled parameters
        apdu[4] = 0x0;
        // Mask bits are uid 0x01, atqa 0x02, fwiSfgi 0x04, dataRateMax 0x08, sak 0x10, cid 0x20,
        // appData 0x40; bit 7 is never set. For example, --enable-uid --enable-sak gives 0x11.
        // With no option given the mask byte stays 0x00 and is still sent.
        if (enable_uidOption.isSet())
            apdu[4] |= 0x01;
        if (enable_atqaOption.isSet())
            apdu[4] |= 0x02;
        if (enable_fwiSfgiOption.isSet())
            apdu[4] |= 0x04;
        if (enable_dataRateMaxOption.isSet())
            apdu[4] |= 0x08;
        if (enable_sakOption.isSet())
            apdu[4] |= 0x10;
        if (enable_cidOption.isSet())
            apdu[4] |= 0x20;
        if (enable_appDataOption.isSet())
            apdu[4] |= 0x40;

        sendNative(cmd, apdu);
    }

    //========================================================================
    // Logging Management
    //========================================================================
    static StringData addMwLoggingModule =
            new StringData("all||tml|osal|nci|libnfc|download|hci|ndef|infra", "module", null);

    /**
     * The level words map to codes 0-4 in addMwLoggingCMD.
     */
    static StringData addMwLoggingMode = new StringData("off|crit|warn|info|func", "log level", null);

    static ArgBlock addMwLoggingModeSpec =
            new ArgBlock(
                             new ArgEater[] { addMwLoggingModule, addMwLoggingMode },
                             "This command configure MW module trace log level",
                             1,
                             true);

    public void addMwLoggingCMD(
                                int mode,
                                String cmd,
                                int argc,
                                String[] args)
    {
        if (execute(mode, cmd, args, addMwLoggingModeSpec) == false)
            return;

        if (JCShell.card == null)
            JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

        // Module codes go into byte 4 of the shared addMwLoggingApdu: all 0, tml 1, osal 2, nci 3,
        // libnfc 4, download 5, hci 6, ndef 7, infra 8.
        if (addMwLoggingModule.getString().equalsIgnoreCase("all"))
            addMwLoggingApdu[4] = 0x0;
        else if (addMwLoggingModule.getString().equalsIgnoreCase("tml"))
            addMwLoggingApdu[4] = 0x1;
        else if (addMwLoggingModule.getString().equalsIgnoreCase("osal"))
            addMwLoggingApdu[4] = 0x2;
        else if (addMwLoggingModule.getString().equalsIgnoreCase("nci"))
            addMwLoggingApdu[4] = 0x3;
        else if (addMwLoggingModule.getString().equalsIgnoreCase("libnfc"))
            addMwLoggingApdu[4] = 0x4;
        else if (addMwLoggingModule.getString().equalsIgnoreCase("download"))
            addMwLoggingApdu[4] = 0x5;
        else if (addMwLoggingModule.getString().equalsIgnoreCase("hci"))
            addMwLoggingApdu[4] = 0x6;
        else if (addMwLoggingModule.getString().equalsIgnoreCase("ndef"))
            addMwLoggingApdu[4] = 0x7;
        else if (addMwLoggingModule.getString().equalsIgnoreCase("infra"))
            addMwLoggingApdu[4] = 0x8;
        else
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input [all||tml|osal|nci|libnfc|download|hci|ndef|infra]");

        // configure TLV
        addMwLoggingApdu[5] = (byte) (0x1); // LEN - Log Level
        // Level codes are off 0, crit 1, warn 2, info 3, func 4. This relies on addMwLoggingApdu
        // having at least 7 bytes, since bytes 5 and 6 hold the length and value.
        if (addMwLoggingMode.getString().equalsIgnoreCase("off"))
            addMwLoggingApdu[6] = 0x0;
        else if (addMwLoggingMode.getString().equalsIgnoreCase("crit"))
            addMwLoggingApdu[6] = 0x1;
        else if (addMwLoggingMode.getString().equalsIgnoreCase("warn"))
            addMwLoggingApdu[6] = 0x2;
        else if (addMwLoggingMode.getString().equalsIgnoreCase("info"))
            addMwLoggingApdu[6] = 0x3;
        else if (addMwLoggingMode.getString().equalsIgnoreCase("func"))
            addMwLoggingApdu[6] = 0x4;
        else
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input [off|crit|warn|info|func]");

        sendNative(cmd, addMwLoggingApdu);
    }

    /**
     * The console level uses the same words and codes as addMwLoggingMode.
     */
    static StringData setMwLogConsoleArg = new StringData("off|crit|warn|info|func", null, null);
    static Option setMwLogConsoleOpt =
            new Option("--console", 'c', "Enable logging print to the console", setMwLogConsoleArg);
    static FileData setMwLogFileArg =
            new FileData("file", "full path to the log file", null, false, 2);
    static Option setMwLogFileOpt = new Option("--path", 'p', "Path of the log file", setMwLogFileArg);
    /**
     * Both options are optional to the parser, but setMwLoggingCMD refuses to send when neither is
     * given.
     */
    static OptionSet setMwLoggingOptSet =
            new OptionSet(
                              new Option[] { setMwLogConsoleOpt,
                                            setMwLogFileOpt },
                              "This command set MW log level with previous settings specified with add-mw-logging command");

    public void setMwLoggingCMD(
                                int mode,
                                String cmd,
                                int argc,
                                String[] args)
    {
        if (execute(mode, cmd, args, setMwLoggingOptSet) == false)
            return;

        // This flag records whether either option was supplied, and it alone decides whether the
        // request is sent.
        boolean isSet = false;

        // The console TLV is tag 0, length 1 and a level byte. It is always sent, and when
        // --console is absent its level is 0 (off).
        byte[] consoleTLV = new byte[3];
        consoleTLV[0] = 0;
        consoleTLV[1] = 0x1;

        if (setMwLogConsoleOpt.isSet())
        {
            isSet = true;

            // The same level coding is used as in addMwLoggingCMD: off 0 through func 4.
            if (setMwLogConsoleArg.getString().equalsIgnoreCase("off"))
                consoleTLV[2] = (byte) 0x0;
            else if (setMwLogConsoleArg.getString().equalsIgnoreCase("crit"))
                consoleTLV[2] = (byte) 0x1;
            else if (setMwLogConsoleArg.getString().equalsIgnoreCase("warn"))
                consoleTLV[2] = (byte) 0x2;
            else if (setMwLogConsoleArg.getString().equalsIgnoreCase("info"))
                consoleTLV[2] = (byte) 0x3;
            else if (setMwLogConsoleArg.getString().equalsIgnoreCase("func"))
                consoleTLV[2] = (byte) 0x4;
            else
                throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input [off|crit|warn|info|func]");
        }
        else
            consoleTLV[2] = 0;

        byte[] fileTLV = null;
        if (setMwLogFileOpt.isSet())
        {
            isSet = true;

            // The file TLV is tag 1, a length byte, then the path bytes from offset 2.
            fileTLV = new byte[2 + setMwLogFileArg.getString().length()];
            fileTLV[0] = 0x1;

            // Only the low 8 bits of the path length fit in this byte, so a 300-character path is
            // recorded as 44.
            fileTLV[1] = (byte) setMwLogFileArg.getString().length();
            stringToHex(setMwLogFileArg.getString(), fileTLV, 2);
        }
        else
        {
            // Without --path an empty file TLV (tag 1, length 0) is still appended, so both TLVs
            // are always present.
            fileTLV = new byte[2];
            fileTLV[0] = 0x1;
            fileTLV[1] = 0;
        }

        // The APDU is the header, then the 3-byte console TLV, then the file TLV. For example, a
        // 10-character path gives header + 3 + 12 bytes.
        byte[] apdu = new byte[setMwLoggingApdu.length + consoleTLV.length + fileTLV.length];
        System.arraycopy(setMwLoggingApdu, 0, apdu, 0, setMwLoggingApdu.length);

        System.arraycopy(consoleTLV, 0, apdu, setMwLoggingApdu.length, consoleTLV.length);
        System.arraycopy(fileTLV, 0, apdu, setMwLoggingApdu.length + consoleTLV.length, fileTLV.length);

        // At least one of --console or --path must be given. Otherwise nothing is sent and the
        // usage of both options is reported.
        if (isSet)
            sendNative(cmd, apdu);
        else
            throw new IllegalArgumentException("[" + cmd + "] IllegalArgumentException: incorrect input" + " need at least one parameter "
                                                   + "\n" + "\t\t--console|-c off|crit|warn|info|func" + "\n"
                                                   + "\t\t--path|-p /path/to/file ]");

    }

    //========================================================================
    // NXP commands
    //========================================================================
    static StringData nfccParamsCode =
            new StringData(
                           "[pwrStateTrackData|smbLog|rfGainReg|falsePositiveCounter|vasCode|lmDebugLog|suicaEntrySysCode]",
                           "NFCC parameters or Config: \n"
                               + "\t pwrStateTrackData    : Get Power Track Data Info \n"
                               + "\t smbLog               : Get SMB Log Info \n"
                               + "\t rfGainReg            : Get RF Gain Transition Register value \n"
                               + "\t falsePositiveCounter : Get False positive counter during LPCD operation \n"
                               + "\t vasCode :  Get VAS Code from NFCC \n",
                           null);

    /**
     * Only the argument and help text are defined here. The listed response layouts describe what
     * the NFCC returns for each parameter.
     */
    static ArgBlock nfccParamsSpec =
            new ArgBlock(
                             new ArgEater[] { nfccParamsCode },
                             "This command shall be used to Get the NFCC parameters or Config from the NFCC.\n\n"
                                 + "In case of 'pwrStateTrackData' the response will be in a TLV:\n"
                                 + " A0<length><dwIdleCounter>\n" + " A1<length><dwRfCounter>\n"
                                 + " A2<length><bIdleOverflow>\n" + " A3<length><bRfOverflow>\n"
                                 + " A4<length><bFalseDetCntOverflow>\n" + " A5<length><wFalseCounter>\n"
                                 + " A6<length><bVasCode_1>\n" + " A7<length><bVasCode_2>\n"
                                 + " A8<length><bVasCode_3>\n" + " A9<length><Headless Mode Debug status>\n"
                                 + " AA<length><bNumOfHlmDbgMsgs>\n" + " AB<length><bESEStatus>\n"
                                 + " AC<length><bMailBoxStatus>\n" + " AD<length><bESEUptimeRetStatus>\n"
                                 + " AE<length><dwESEUptimeCounter>\n" + "\n"
                                 + "In case of 'smbLog' the response will be:\n" + "<smdLog>\n" + "\n"
                                 + "In case of 'rfGainRegVal' the response will be in a TLV:\n"
                                 + " A0<length><Buffer for Tansition register for Rf Gain>\n" + "\n"
                                 + "In case of 'suicaEntrySysCode' the response will be in a TLV:\n"
                                 + " A1<length><System code of the 1st Suica Entry>\n"
                                 + " A2<length><Configuration of the 1st Suica Entry>\n"
                                 + " A3<length><System code of the 2nd Suica Entry>\n"
                                 + " A4<length><Configuration of the 2nd Suica Entry>\n");

}
