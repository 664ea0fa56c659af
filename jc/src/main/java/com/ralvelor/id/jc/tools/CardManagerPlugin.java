/*
 * Implements the shell commands for a card manager applet: card listing, global PIN handling,
 * production data, AID and life cycle changes, CVM updates and contactless (CRS) state queries and
 * changes. Each command's arguments are described by a static ArgBlock whose data holders are
 * filled by the inherited execute(mode, cmdName, args, spec) parse step, so handlers read static
 * fields that hold values from the most recent parse. execute(mode, cmdName, cmdIndex, args)
 * routes by position in commandNames3 and hands higher indices to SecurityDomainPlugin after
 * shifting them down. Handlers cast the current applet to CardManager, which setApplet guarantees
 * by wrapping, and pass the parsed values to the shared SecurityDomainCommands instance that talks
 * to the card.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.ATR;
import com.ralvelor.id.jc.ATRFactory;
import com.ralvelor.id.jc.CardManager;
import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.LoadFile;
import com.ralvelor.id.jc.OPApplet;
import com.ralvelor.id.jc.SecurityDomain;

import java.util.Enumeration;

/**
 * Command plugin whose own fourteen commands come first in the combined command list, ahead of
 * those inherited from SecurityDomainPlugin, so indices 0 to 13 are handled here and the rest are
 * forwarded.
 */
public class CardManagerPlugin extends SecurityDomainPlugin
{

    /**
     * The position of each name is the cmdIndex that the switch in execute maps to a handler, so
     * reordering or inserting names requires the same change there; the array length is also the
     * offset subtracted before forwarding to the parent.
     */
    private static String[] commandNames3 = { "card-info", "change-pin",
        "unblock-pin", "get-cplc", "set-aid", "set-state", "set-applet",
        "ls", "cvm-update", "cvm-block-unblock", "store-aid", "set-sd-state", "set-crs-state", "get-crs-state" };
    
    /**
     * Performs the card-side work for every handler here; the handlers only parse, map option
     * strings to codes and print.
     */
    SecurityDomainCommands cmApi = new SecurityDomainCommands();

    /**
     * Built lazily by getCommands and static, so it is shared by all instances and never rebuilt
     * once set.
     */
    private static String[] allCommands;

    /**
     * Reused as the parse target for every element of cinfoAidList: cardInfoCMD calls getNthArg
     * into this holder and copies the data out before moving to the next element.
     */
    static JCApduData cinfoAID = new JCApduData("AID", "Data syntax: HEX[|CHARS[|HEX...]]\n"
                                                        + "where HEX is a possibly empty sequence of pairs of hex\n"
                                                        + "digits forming a byte sequence. CHARS is a possibly empty\n"
                                                        + "sequence of charaters. Their ASCII encoding forms a \n"
                                                        + "sequence of bytes. The '|' switches modes (HEX/CHARS).\n"
                                                        + "Additionally, nested elements of the form '#(...)' are \n"
                                                        + "parsed. Instead of () you can also use the braces [], {},\n"
                                                        + "<>. The '#(' element is replace by the number bytes \n"
                                                        + "enclosed in the matching braces.\n"
                                                        + "Examples:\n"
                                                        + "   \"0102|ab|03 04|cd\"    ==> 01 02 61 62 03 04 63 64\n"
                                                        + "   \"01#(|ab|#{FE FF})\"   ==> 01 05 61 62 02 FE FF", "");

    /**
     * Accepts zero or more AIDs; with none, bogise in cardInfoCMD is empty and the exclude/exists
     * filters receive no AIDs.
     */
    static ArgList cinfoAidList = new ArgList("aids..", "List of AIDs",
        cinfoAID, 0, Integer.MAX_VALUE, false);

    /**
     * In cardInfoCMD this selects format 2 and --new-format selects format 3; when both are given
     * the new format wins because it is checked second.
     */
    static Option cinfoOldFmtOpt = new Option("--old-format", 'o',
        "Chose old output format", null);

    static Option cinfoQuietOpt = new Option(
        "--quiet",
        'q',
        "Don't print anything, just setup list of AIDs as return value",
        null);

    static Option cinfoPkgsOnlyOpt = new Option("--packages", 'p',
        "List only packages (load files)", null);

    static Option cinfoAppsOnlyOpt = new Option("--applets", 'a',
        "List only installed applets", null);

    /**
     * This flag and the two below are only passed to collectAidHexes, which applies them to the
     * AIDs given on the command line.
     */
    static Option cinfoExcludeOpt = new Option("--exclude", 'x',
        "Exclude specified AIDs from listing/return value", null);

    static Option cinfoExistsOpt = new Option("--exists", 'e',
        "List/include in return value only specified AIDs if existing", null);

    static Option cinfoNotExistsOpt = new Option("--not-exists", 'n',
        "List all but specified AIDs, return value are not existing AIDs",
        null);

    static Option cinfoNewFmtOpt = new Option("--new-format", 'f',
        "Choose new output format, which is according to GP2.2 spec", null);

    /**
     * Option group placed before the AID list in cinfoSpec, so options are parsed ahead of
     * positional AIDs.
     */
    static OptionSet cinfoOpts = new OptionSet(new Option[] { cinfoOldFmtOpt,
        cinfoNewFmtOpt, cinfoQuietOpt, cinfoExcludeOpt, cinfoExistsOpt,
        cinfoNotExistsOpt, cinfoAppsOnlyOpt, cinfoPkgsOnlyOpt }, null);

    /**
     * Shared by card-info and ls, which run the same handler; the privilege letters listed in the
     * help text correspond to the bit tests made in cardInfoCMD when printing each applet.
     */
    static ArgBlock cinfoSpec = new ArgBlock(new ArgEater[] { cinfoOpts,
        cinfoAidList }, "Displays card information (Card Manager state/AID "
        + "and registry info).\n"
        + "The privileges are coded as follows:\n"
        + "  S - Security Domain\n" + "  V - Security Domain with DAP verification\n"
        + "  E - Security Domain with delegated management\n"
        + "  L - Card Manager lock privilege\n"
        + "  T - Card Manager terminate privilege\n"
        + "  D - Implicit selectable (default applet)\n"
        + "  P - PIN change privilege\n"
        + "  M - Security Domain with Mandated DAP privilege\n"
        + "  TP - Trusted path\n"
        + "  AM - Authorized management\n"
        + "  TM - Token Managament\n"
        + "  GD - Global delete\n"
        + "  GL - Global lock\n"
        + "  GR - Global Registry\n"
        + "  FA - Final Application\n"
        + "  GS - Global service\n"
        + "  RG - Receipt Generation\n"
        + "  CLFDB - Ciphered Load file Data block\n"
        + "  CA - Contactless activation\n"
        + "  CSA - Contactless self-activation\n"
        + "Note: This command corresponds to the GET STATUS Command" + " in GP Spec.", 0,
        false);

    /**
     * Retry limit for change-pin, bounded to 0..255 with default 0, read with getInt in setPin.
     */
    static IntegerData pinTries = new IntegerData("<0-255>",
        "Max. false retry limit.", 0L, 0L, 255L, null, null);

    /**
     * The PIN is taken as text; setPin converts it to bytes before sending.
     */
    static StringData pinPIN = new StringData("value",
        "New PIN value to be set.", null);

    /**
     * Besides the retry limit and PIN, this block includes the expects eater from the parent
     * plugin.
     */
    static ArgBlock pinSpec = new ArgBlock(new ArgEater[] { pinTries, pinPIN,
        expects },
        "Changes the  Open Platform 2.0.1' Global PIN value and it's retry limit.\n"
            + "Note: The Global PIN is allocated at the time this command\n"
            + "is sent for the first time. Prior to this, the Global PIN is\n"
            + "not available through the Open Platform API (e.g. OPSystem.verifyPIN()).", 2,
        false);

    /**
     * set-aid and store-aid use separate holders (sAID here and stAID below), so each command
     * reads only its own parsed value.
     */
    static JCApduData sAID = new JCApduData("AID", "Desired AID.", null);

    static ArgBlock setSpec = new ArgBlock(new ArgEater[] { sAID },
        "Change the Card Manager AID via an Open Platform 2.0.1'"
            + " PUT DATA command.", 1, false);

    static JCApduData stAID = new JCApduData("AID", "Desired AID.", null);

    static ArgBlock storeSpec = new ArgBlock(new ArgEater[] { stAID },
        "Change the Card Manager AID via a Global Platform 2.1.1"
            + " STORE DATA command.", 1, false);
    
    
    // Contactless CRS get-state options
    
    static JCApduData crsGetStateAID = new JCApduData("AID", "AID of application", null);
    /**
     * Holder for the raw TLV data given to --search; it has no name or help of its own and is read
     * only when searchOpt is set.
     */
    static JCApduData crsGetStateSearch = new JCApduData("", "", null);        
    /**
     * Its value is passed unchanged to getCrsState together with the set flag, so the tags in the
     * help table are not validated here.
     */
    static Option searchOpt = new Option(
                                         "--search",
                                         's',
                                         "Amd C - Other Search criteria TLVs\n Below are valid search tags :\n"
                                             + "+-------+--------+----------------------------------------------+\n"
                                             + "|  Tag  | Length |                Desription                    |\n"
                                             + "+-------+--------+----------------------------------------------+\n"
                                             + "| 9F70  |   2    | Application Lifecycle State                  |\n"
                                             + "|  81   |   1    | Selection Priority                           |\n"
                                             + "|  A2   |  var   | Group Head Application                       |\n"
                                             + "|  A5   |  var   | Policy Restricted Applications               |\n"
                                             + "|  87   |  var   | Application Family                           |\n"
                                             + "|  88   |   1    | Display Required Indicator                   |\n"
                                             + "+---------------------------------------------------------------+",
                                         crsGetStateSearch);
    /**
     * Holder for the tag list given to --tag, forwarded unchanged to getCrsState.
     */
    static JCApduData crsGetStateTags = new JCApduData("", "", null);
    static Option filterTagOpt = new Option(
                                            "--tag",
                                            't',
                                            "Amd C - Tag List for Get Status command\n Below are valid filter tags :\n"
                                                + "+-------+----------------------------------------------+\n"
                                                + "|  Tag  |                 Desription                   |\n"
                                                + "+-------+----------------------------------------------+\n"
                                                + "|  4F   | Application AID                              |\n"
                                                + "| 9F70  | Application Lifecycle State                  |\n"
                                                + "| 7F20  | Display Control Template                     |\n"
                                                + "| 5F50  | Uniform Resource Locator                     |\n"
                                                + "|  6D   | Application Image Template                   |\n"
                                                + "| 5F45  | Display Message                              |\n"
                                                + "|  80   | Application Update Counter                   |\n"
                                                + "|  81   | Selection Priority                           |\n"
                                                + "|  A2   | Group Head Application                       |\n"
                                                + "|  A3   | Group Member's Application                   |\n"
                                                + "|  A4   | CREL Application AID List                    |\n"
                                                + "|  A5   | Policy Restricted Applications               |\n"
                                                + "|  A6   | Application Discretionary Data               |\n"
                                                + "|  87   | Application Family                           |\n"
                                                + "|  88   | Display Required Indicator                   |\n"
                                                + "|  8A   | Continuous Processing                        |\n"
                                                + "|  8B   | Recognition Algorithm for Implicit Selection |\n"
                                                + "|  8C   | Assigned Protocols for Implicit Selection    |\n"
                                                + "|  C4   | Application's Executable Load File AID       |\n"
                                                + "|  84   | Executable Module AID                        |\n"
                                                + "+------------------------------------------------------+",
                                            crsGetStateTags);
    /**
     * Options for get-crs-state, parsed before the single AID in getCrsStateSpec.
     */
    static OptionSet crsGetStateOpts = new OptionSet(new Option[] { searchOpt, filterTagOpt }, null);
    static ArgBlock getCrsStateSpec = new ArgBlock(new ArgEater[] { crsGetStateOpts, crsGetStateAID }, 
              "Get the state of given CRS registered contactless application.\n"
              + "Note : To get list of all available CL applications use '0x00' as AID" );
        
    /**
     * The life cycle name chosen here is turned into a numeric state in setStateCMD; its default
     * is the empty string.
     */
    static StringData state = new StringData(
                                             "ready|initialized|secured|locked|terminated",
                                             "Life cycle state.",
                                             "");

    static ArgBlock stateSpec = new ArgBlock(new ArgEater[] { state },
        "Set the Card Manager life cycle state.", 1, false);

    /**
     * AID of the application whose state set-applet changes, read in setAppState.
     */
    static JCApduData appAID = new JCApduData("AID", null, "");

    /**
     * Case-insensitive match in setAppState turns these names into numeric states.
     */
    static StringData appState = new StringData(
                                                "installed|selectable|personalized|blocked|locked",
                                                "Set application life cycle state.",
                                                null);

    static ArgBlock setAppSpec = new ArgBlock(new ArgEater[] { appAID,
        appState }, "Set the life cycle state of a given application.", 2,
        false);

    /**
     * Security Domain AID for set-sd-state, read in setSDState.
     */
    static JCApduData sdAID = new JCApduData("sdID", null, "");

    /**
     * Flag passed to setApplicationState so the state change covers the applications associated
     * with the domain.
     */
    static Option assoOpt = new Option(
        "--associated",
        'a',
        "Apply to all applications which are associated with specified Security Domain",
        null);

    static StringData sdState = new StringData(
                                               "installed|selectable|personalized|locked",
                                               "Set Security Domain life cycle state.",
                                               null);

    static ArgBlock setSDSpec = new ArgBlock(new ArgEater[] { sdAID, sdState,
        assoOpt }, "Set the life cycle state of a given Security Domain.", 2,
        false);
    
    /**
     * Reused as the parse target for each element of crsAidList; after setCRSState's loop it holds
     * the last element's data.
     */
    static JCApduData crsAIDorCII = new JCApduData("CII|AID", "AID of application OR Communication Interface Identifier(CII)", "");
    static ArgList crsAidList = new ArgList("aids..", "CII or List of AID(s)",
                                            crsAIDorCII, 0, Integer.MAX_VALUE, false);
    /**
     * Value holders for the three set-crs-state options; their strings are forwarded as given
     * together with each option's set flag.
     */
    private static StringData crsStateValues = new StringData("activated|deactivated|nonactivatable|groupactivated|groupdeactivated|individualactivated|individualdeactivated", "CRS Application States", null);
    private static Option crsStateOpt = new Option("--state", 's',  "CRS Application States", crsStateValues);      
    private static StringData crsPriorityValues = new StringData("high|low|volatile|resetvolatile", "CRS Application Priorities", null);
    private static Option crsPriorityOpt = new Option("--priority", 'p', "CRS Application Priorities", crsPriorityValues);
    private static StringData commAccessValues = new StringData("ON|OFF", "Communication Interface State", null);
    private static Option commAccessOpt = new Option("--commaccess", 'c', "Communication Interface Access", commAccessValues);
            
    /**
     * Option group placed before the AID/CII list in setCRSSpec.
     */
    private static OptionSet crsSetOpts = new OptionSet(new Option[]{crsStateOpt, crsPriorityOpt, commAccessOpt}, null);
        
    static ArgBlock setCRSSpec = new ArgBlock(new ArgEater[] { crsSetOpts, crsAidList }, 
        "\t\t"
        + "Set the state of given CRS registered contactless application.\n"
        + "\t\t"
        + "Valid values for the CRS state are as follows: \n" 
        + "\t\t+---------------------------------------------------+ \n" 
        + "\t\t| CRS STATE                  CRS VALUES             | \n" 
        + "\t\t|---------------------------------------------------| \n" 
        + "\t\t|  state                     activated              | \n" 
        + "\t\t|                            deactivated            | \n" 
        + "\t\t|                            nonactivatable         | \n" 
        + "\t\t|                            groupactivated         | \n" 
        + "\t\t|                            groupdeactivated       | \n" 
        + "\t\t|                            individualactivated    | \n" 
        + "\t\t|                            individualdeactivated  | \n" 
        + "\t\t|---------------------------------------------------| \n" 
        + "\t\t|  priority                  high                   | \n" 
        + "\t\t|                            low                    | \n" 
        + "\t\t|                            volatile               | \n" 
        + "\t\t|                            resetvolatile          | \n" 
        + "\t\t|---------------------------------------------------| \n" 
        + "\t\t|  commaccess                ON                     | \n" 
        + "\t\t|                            OFF                    | \n" 
        + "\t\t+---------------------------------------------------+ \n" 
        + "\t\t"
        + "\n" 
        + "\t\tExample: \n" 
        + "\t\t         set-crs-state -s activated AID\n" 
        + "\t\t         set-crs-state -p low AID1 AID2\n" 
        + "\t\t         set-crs-state --priority low AID\n" 
        + "\t\t         set-crs-state -c ON CII\n" 
        + "\t\t         set-crs-state -r AID\n" ,
                        2, false);
    
    /**
     * The limit is kept as a string and passed unparsed to updateCvmData along with cvmulOpt's set
     * flag.
     */
    static StringData cvmuLimit = new StringData("retry-limit",
        "New CVM retry limit to be set. Range 0-15, where zero\n"
            + "indicates that the CVM state is to be set to INACTIVE.", null);

    static Option cvmulOpt = new Option("--limit", 'l',
        "Update the CVM retry limit.", cvmuLimit);

    /**
     * Read only when cvmufOpt is set; setCvmValue maps it to a numeric format code and rejects
     * other names.
     */
    static StringData cvmuf = new StringData("format",
        "CVM encoding format: BCD | HEX | ASCII", null);

    static Option cvmufOpt = new Option(
        "--format",
        'f',
        "Define the format of the CVM value.\nIf this option is not set, the default format is ASCII. The CVM value\nprovided is interpreted accoding to this format indication.",
        cvmuf);

    static StringData cvmuValue = new StringData("value",
        "The new CVM value to be set.", null);

    static OptionSet cvmuOpts = new OptionSet(new Option[] { cvmulOpt,
        cvmufOpt }, null);

    static ArgBlock cvmuSpec = new ArgBlock(new ArgEater[] { cvmuOpts,
        cvmuValue }, "This command updates the CVM value and/or the CVM try limit.\n"
        + "This is an extension to the Global Platform specification.\n"
        + "The command is only allowed in the context of a secure channel\n"
        + "using SCP 02.", 0, false);

    /**
     * Mapped in setCvmBlock to operation 128 for block and 0 for unblock.
     */
    static StringData cvmb = new StringData(
                                            "block|unblock",
                                            "Indicates whether the CVM is to be blocked (transitioned to BLOCKED state)\n"
                                                + "or unblocked (transitioned to ACTIVE state).",
                                            null);

    static ArgBlock cvmbSpec = new ArgBlock(new ArgEater[] { cvmb },
        "This command allowes to block/unblock the CVM.\n"
            + "This is an extension to the Global Platform specification.", 1,
        false);

    /**
     * Routes a command by its index in the combined list; both card-info and ls reach cardInfoCMD,
     * and the mode value is passed through for each handler to decide between usage, help and
     * running.
     */
    @Override
    public void execute(int mode, String cmdName, int cmdIndex, String[] args)
    {
        switch (cmdIndex)
        {
            case 0: // card-info
                cardInfoCMD(mode, cmdName, cmdIndex, args);
                break;

            case 1: // change-pin
                setPin(mode, cmdName, cmdIndex, args);
                break;

            case 2: // unblock-pin
                unblockPin(mode, cmdName, cmdIndex, args);
                break;

            case 3: // get-cplc
                getCPLCCMD(mode, cmdName, cmdIndex, args);
                break;

            case 4: // set-aid
                setAIDCMD(mode, cmdName, cmdIndex, args);
                break;

            case 5: // set-state
                setStateCMD(mode, cmdName, cmdIndex, args);
                break;

            case 6: // set-applet
                setAppState(mode, cmdName, cmdIndex, args);
                break;

            case 7: // ls
                cardInfoCMD(mode, cmdName, cmdIndex, args);
                break;

            case 8: // cvm-update
                setCvmValue(mode, cmdName, cmdIndex, args);
                break;

            case 9: // cvm-block-unblock
                setCvmBlock(mode, cmdName, cmdIndex, args);
                break;

            case 10: // store-aid
                storeAIDCMD(mode, cmdName, cmdIndex, args);
                break;

            case 11: //set-sd-state
                setSDState(mode, cmdName, cmdIndex, args);
                break;
                
            case 12: //set-crs-state 
                setCRSState(mode, cmdName, cmdIndex, args);
                break;                
                
            case 13: //get-crs-state 
                getCRSState(mode, cmdName, cmdIndex, args);
                break;               
                
            // Indices past this plugin's own commands are shifted down by 14, so index 14 becomes
            // the parent's index 0.
            default:
                super.execute(mode, cmdName, cmdIndex - commandNames3.length, args);
                break;
        }
    }

    /**
     * Keeps the applet always a CardManager (or null) so the (CardManager) casts in every handler
     * and in getSpecialVariable succeed.
     */
    @Override
    public void setApplet(JCApplet applet)
    {
        if (applet != null)
        {
            if (!(applet instanceof CardManager))
            {
                // Wraps a plain applet in a CardManager built from it; a null applet is passed to
                // the parent as is.
                applet = new CardManager(applet);
            }
        }
        super.setApplet(applet);
    }

    /**
     * Delegates to the parent's two-argument initialize with the applet name and parameters.
     */
    @Override
    public void initialize(String appletName, byte[] params, int params2)
    {
        super.initialize(appletName, params);
    }

    /**
     * On the first call joins this plugin's names with the parent's, own names first to match
     * execute's index ranges; later calls return the cached array.
     */
    @Override
    public String[] getCommands()
    {
        if (allCommands == null)
        {
            allCommands = JCShellPlugin.joinLists(commandNames3, super
                .getCommands());
        }
        return allCommands;
    }

    /**
     * Resolves three variables from the card manager and passes any other name to the parent; the
     * cast assumes setApplet has run.
     */
    @Override
    public String getSpecialVariable(String name)
    {
        CardManager cm = (CardManager) getApplet();
        if (name.equals("osinfo"))
        {
            // Result is three values, each formatted by JCInfo.toHex with width 4 and concatenated
            // in order.
            int[] osinfo = cm.getOSInfo();
            return JCInfo.toHex(osinfo[0], 4)
                + JCInfo.toHex(osinfo[1], 4)
                + JCInfo.toHex(osinfo[2], 4);
        }
        else if (name.equals("state"))
        {
            // A state of -1 means none is known and yields an empty string; otherwise the state is
            // turned into text by the card.status table.
            return (cm.getState() != (-1)) ? JCInfo.INFO
                .toString("card.status", cm.getState()) : "";
        }
        else if (name.equals("statex"))
        {
            // Same -1 check as above, but the state is returned as hex of width 2, for example 15
            // gives "0F" where state would give its text form.
            return (cm.getState() != (-1)) ? JCInfo.toHex(cm
                .getState(), 2) : "";
        }
        else
        {
            return super.getSpecialVariable(name);
        }
    }

    /**
     * Checks and, when needed, completes an ATR in place; the input must be non-empty because
     * atr[0] is read first.
     */
    static byte[] completeATR(byte[] atr)
    {
        byte[] tmp;
        // When the first byte equals the array length the whole array is validated as given and no
        // checksum is written.
        if (atr[0] != atr.length)
        {
            // first byte is not the length: check the ATR without its last byte
            tmp = new byte[atr.length - 1];
            System.arraycopy(atr, 0, tmp, 0, tmp.length);
            ATR atrObj = ATRFactory.getAtrInstance(tmp, null, null, null);
            // A checksum is written only if the ATR without its last byte is not T=0-only and the
            // second-to-last byte is zero.
            if (!atrObj.onlyT_0() && atr[atr.length - 2] == 0)
            {
                // calculate checksum
                int sum = 0;
                // XORs bytes 1 through length-3 and writes the result into index length-2; for a
                // 6-byte array, bytes 1 to 3 are XORed and stored at index 4.
                int i = 1;
                for (; i < atr.length - 2; i++)
                {
                    sum ^= atr[i];
                }

                atr[i] = (byte) sum;
            }
            // Copies again so the validated copy includes the checksum just written.
            System.arraycopy(atr, 0, tmp, 0, tmp.length);
        }
        else
        {
            tmp = atr;
        }

        // check validity
        ATR atrObj = ATRFactory.getAtrInstance(tmp, null, null, null);
        // Any non-zero status from the ATR parser aborts with a JCException whose text comes from
        // the atr.status table.
        if (atrObj.getStatus() != 0)
        {
            throw new JCException(-1, null, "(Warning) Bad ATR: " + info
                .toString("atr.status", (byte) atrObj.getStatus()));
        }

        // Returns the caller's own array, which may have been changed in place, not the shortened
        // copy.
        return atr;
    }

    /**
     * Lists the card manager and its registry; the format is chosen from the options, possibly
     * changed by updateWithFallback, then applets and load files are read, the listing filters are
     * applied and, unless quiet, each entry is printed.
     */
    protected void cardInfoCMD(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (!execute(mode, cmdName, args, cinfoSpec))
        {
            return;
        }

    	// Format 0 is used when neither -o nor -f is given.
    	int fmt = 0;
        if (cinfoOldFmtOpt.isSet())
    	{
    		fmt = 2;
    		
    		// Only prints a warning when the option does not match the card type; the chosen
    		// format is still kept.
    		if (JCShell.isJCOP3)
    		{
    			JCShell.println("Warning: Usage of the option old format '-o' is not "
    							+ "supported by this card. Please use the option '-f'.");
    		}
    	}
        
        if (cinfoNewFmtOpt.isSet())
    	{
    		fmt = 3;
    		
    		if (!JCShell.isJCOP3)
    		{
    			JCShell.println("Warning: Usage of the option new format '-f' is not "
    							+ "supported by this card. Please use the option '-o'.");
    		}
    	}

        CardManager cm = (CardManager)getApplet();
        
        // The format actually used for the reads below is whatever updateWithFallback returns, not
        // necessarily the requested one.
        fmt = cmApi.updateWithFallback(cm, fmt);

        Object[] apps = cm.getApplets(3, fmt, true);
        LoadFile[] lfs = cm.getLoadFiles(fmt, true);

        // A null read and the packages-only option both result in an empty applet array, so the
        // later loops need no null check on the arrays themselves.
        if (apps == null || cinfoPkgsOnlyOpt.isSet())
        {
            apps = new Object[0];
        }

        if (lfs == null || cinfoAppsOnlyOpt.isSet())
        {
            lfs = new LoadFile[0];
        }

        // Sized for every applet and load file so collectAidHexes can record per-entry status.
        byte[][] status = new byte[apps.length + lfs.length][];
        byte[][] bogise = new byte[cinfoAidList.numberOfArgs()][];
        // Copies each requested AID out of the shared cinfoAID holder before the next getNthArg
        // overwrites it.
        for (int i = 0; i < bogise.length; i++)
        {
            cinfoAidList.getNthArg(i, cinfoAID);
            bogise[i] = cinfoAID.getData();
        }

        // Produces the hex AID strings used as the command's return value, applying all option
        // flags.
        String[] _aids = cmApi.collectAidHexes(apps, lfs, status, bogise, fmt, cm, 
                	cinfoOldFmtOpt.isSet(), cinfoNewFmtOpt.isSet(), cinfoPkgsOnlyOpt.isSet(), 
                	cinfoAppsOnlyOpt.isSet(), cinfoExcludeOpt.isSet(), cinfoExistsOpt.isSet(), 
                	cinfoNotExistsOpt.isSet());

        if (!cinfoQuietOpt.isSet())
        {
            JCShell.println("\nCard Manager AID   :  "
                + JCInfo.dataToString(cm.getISDAid()));
            JCShell.println("Card Manager state :  " + info.toString("card.status", (byte) cm.getISDState()) + "\n");
            // Null entries in the applet array are skipped.
            for (int i = 0; i < apps.length; i++)
            {
                if (apps[i] != null)
                {
                    OPApplet app = (OPApplet) apps[i];
                    // Scans the registered plugins for an entry that equals the applet AID and, on
                    // the first match, appends that plugin's name in parentheses.
                    Enumeration enum_ = JCShell.nameToPlugin.keys();
                    String id = "";
                    while (enum_.hasMoreElements())
                    {
                        String key = (String) enum_.nextElement();
                        JCShellPlugin pi = (JCShellPlugin) JCShell.nameToPlugin
                            .get(key);
                        if (pi.equals(app.getAID()))
                        {
                            id = " (" + key + ")";
                            break;
                        }
                    }

                    String type = (apps[i] instanceof SecurityDomain) ? "Sec. Domain:"
                        : "Application:";

                    /*
                     * Get Privileges
                     */
                    int priv = app.getPrivilegesByteOne();
                    String privileges = "(";
                    // Each privilege shows its letter or a dash; V needs both 0x80 and 0x40 set
                    // and M needs 0x80, 0x40 and 0x01, so privilege byte 0xC1 prints "(SV-----M)".
                    privileges += ((priv & 0x80) == 0x80) ? "S"
                        : "-";
                    privileges += ((priv & 0xC0) == 0xC0) ? "V"
                        : "-";
                    privileges += ((priv & 0x20) == 0x20) ? "E"
                        : "-";
                    privileges += ((priv & 0x10) == 0x10) ? "L"
                        : "-";
                    privileges += ((priv & 0x08) == 0x08) ? "T"
                        : "-";
                    privileges += ((priv & 0x04) == 0x04) ? "D"
                        : "-";
                    privileges += ((priv & 0x02) == 0x02) ? "P"
                        : "-";
                    privileges += ((priv & 0xC1) == 0xC1) ? "M"
                        : "-";
                    privileges += ")";

                    // Second privilege byte maps all eight bits, 0x80 to 0x01, to TP through GS.
                    priv = app.getPrivilegesByteTwo();
                    String privileges2 = "(";
                    privileges2 += ((priv & 0x80) == 0x80) ? "TP"
                        : "-";
                    privileges2 += ((priv & 0x40) == 0x40) ? "AM"
                        : "-";
                    privileges2 += ((priv & 0x20) == 0x20) ? "TM"
                        : "-";
                    privileges2 += ((priv & 0x10) == 0x10) ? "GD"
                        : "-";
                    privileges2 += ((priv & 0x08) == 0x08) ? "GL"
                        : "-";
                    privileges2 += ((priv & 0x04) == 0x04) ? "GR"
                        : "-";
                    privileges2 += ((priv & 0x02) == 0x02) ? "FA"
                        : "-";
                    privileges2 += ((priv & 0x01) == 0x01) ? "GS"
                        : "-";
                    privileges2 += ")";

                    // Only the top four bits of the third privilege byte are shown, giving a
                    // four-position group such as "(RG---)" for 0x80.
                    priv = app.getPrivilegesByteThree();
                    String privileges3 = "(";
                    privileges3 += ((priv & 0x80) == 0x80) ? "RG"
                        : "-";
                    privileges3 += ((priv & 0x40) == 0x40) ? "CLFDB"
                        : "-";
                    privileges3 += ((priv & 0x20) == 0x20) ? "CA"
                        : "-";
                    privileges3 += ((priv & 0x10) == 0x10) ? "CSA"
                        : "-";
                    privileges3 += ")";

                    // Line layout: type label, state text padded to 12 characters, the three
                    // privilege groups, the AID padded to 16 and any plugin name.
                    JCShell.println("    "
                        + type
                        + JCShell.pad(info.toString("applet.status", (byte) app.getState()),
                            -12, false) + " " + privileges + " "
                        + privileges2 + " " + privileges3 + " "
                        + SecurityDomainCommands.padRight(JCInfo.dataToString(app.getAID()), 16) + id);
                }
            }
            for (int i = 0; i < lfs.length; i++)
            {
                if (lfs[i] != null)
                {
                    String type = "Load File  :";
                    // Load files have no privileges, so a fixed placeholder of eight dashes keeps
                    // the columns aligned with applet lines.
                    String str = "(--------)";
                    byte[] laid = lfs[i].getAID();
                    // Looks up a display name keyed by the load file AID in hex; if none is found
                    // nothing is appended.
                    String name = info.findString("package.aid." + Util.byteArrayToHexString(laid));
                    if (name == null)
                    {
                        name = "";
                    }
                    else
                    {
                        name = " (" + name + ")";
                    }
                    JCShell.println("    "
                            + type
                            + JCShell.pad(info.toString("loadfile.status", (byte) lfs[i]
                                .getState()), -12, false) + " " + str
                            + " " + SecurityDomainCommands.padRight(JCInfo.dataToString(laid), 16) + name);

                    byte[][] modules;
                    // Each module AID of the load file is printed on its own line under it.
                    if ((modules = lfs[i].getModules()) != null
                        && modules.length > 0)
                    {
                        for (int j = 0; j < modules.length; j++)
                        {
                            JCShell.println("     Module    :                        "
                                + JCInfo.dataToString(modules[j]));
                        }
                    }
                }
            }
        }
        // Set even with --quiet, which is how the quiet option still yields the AID list.
        JCShell.setReturnValue(new JCShell.ShellArgs(_aids));
    }

    /**
     * Parses the retry limit and new PIN and sends both in one call.
     */
    private void setPin(int mode, String cmdName, int cmdIndex, String[] args)
    {
        if (!execute(mode, cmdName, args, pinSpec))
        {
            return;
        }

        CardManager cm = (CardManager) getApplet();
        // getBytes uses the platform default charset to turn the PIN text into bytes.
        cmApi.changeUnblockPin(cm, pinTries.getInt(),
                pinPIN.getString().getBytes());
    }

    /**
     * Takes no arguments, so mode is checked directly instead of parsing an ArgBlock.
     */
    private void unblockPin(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (mode == 1)
        {
            // Mode 1 is passed to throwModeNotSupported.
            JCShellPlugin.throwModeNotSupported(mode);
        }

        // modes 2 and 3 only print usage, mode 3 also prints help
        if (mode == 2 || mode == 3)
        {
            JCShell.println("usage: " + cmdName);

            if (mode == 3)
            {
                JCShell.println("Unblocks the Open Platform 2.0.1'"
                    + " Global PIN.");
            }

            return;
        }

        // Any other mode performs the unblock through resetUnblockPin.
        CardManager cm = (CardManager) getApplet();
        cmApi.resetUnblockPin(cm);
    }

    /**
     * Reads the card production life cycle data and prints it field by field; mode handling
     * matches unblockPin.
     */
    protected void getCPLCCMD(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (mode == 1)
        {
            JCShellPlugin.throwModeNotSupported(mode);
        }

        if (mode == 2 || mode == 3)
        {
            JCShell.println("usage: " + cmdName);

            if (mode == 3)
            {
                JCShell.println("Get Card Production life cycle data.");
            }

            return;
        }

        CardManager cm = (CardManager) getApplet();
        byte val[] = cmApi.getCardData(cm);

        // Only a reply of exactly 47 bytes is decoded; any other length returns without output.
        if (val.length != 47)
            return;

        StringBuilder sb = new StringBuilder();
        // Fields start at offset 3; most are 2 bytes, while the serial number and both equipment
        // IDs take 4, so the last field ends at offset 45.
        sb.append("  IC Fabricator                      : ").append(
            Util.toHexString(val, 3, 2, false, "")).append("\n");
        sb.append("  IC Type                            : ").append(
            Util.toHexString(val, 5, 2, false, "")).append("\n");
        sb.append("  Operating System ID                : ").append(
            Util.toHexString(val, 7, 2, false, "")).append("\n");
        // Date fields get an extra decoded suffix from decodeDateSuffix at the same offset.
        sb.append("  Operating System release date      : ").append(
            Util.toHexString(val, 9, 2, false, "")).append(
            SecurityDomainCommands.decodeDateSuffix(val, 9)).append("\n");
        sb.append("  Operating System release level     : ").append(
            Util.toHexString(val, 11, 2, false, "")).append("\n");
        sb.append("  IC Fabrication Date                : ").append(
            Util.toHexString(val, 13, 2, false, "")).append(
            SecurityDomainCommands.decodeDateSuffix(val, 13)).append("\n");
        sb.append("  IC Serial Number                   : ").append(
            Util.toHexString(val, 15, 4, false, "")).append("\n");
        sb.append("  IC Batch Identifier                : ").append(
            Util.toHexString(val, 19, 2, false, "")).append("\n");
        sb.append("  IC Module Fabricator               : ").append(
            Util.toHexString(val, 21, 2, false, "")).append("\n");
        sb.append("  IC Module Packaging Date           : ").append(
            Util.toHexString(val, 23, 2, false, "")).append(
            SecurityDomainCommands.decodeDateSuffix(val, 23)).append("\n");
        sb.append("  ICC Manufacturer                   : ").append(
            Util.toHexString(val, 25, 2, false, "")).append("\n");
        sb.append("  IC Embedding Date                  : ").append(
            Util.toHexString(val, 27, 2, false, "")).append(
            SecurityDomainCommands.decodeDateSuffix(val, 27)).append("\n");
        sb.append("  IC Pre-Personalizer                : ").append(
            Util.toHexString(val, 29, 2, false, "")).append("\n");
        sb.append("  IC Pre-Perso. Equipment Date       : ").append(
            Util.toHexString(val, 31, 2, false, "")).append(
            SecurityDomainCommands.decodeDateSuffix(val, 31)).append("\n");
        sb.append("  IC Pre-Perso. Equipment ID         : ").append(
            Util.toHexString(val, 33, 4, false, "")).append("\n");
        sb.append("  IC Personalizer                    : ").append(
            Util.toHexString(val, 37, 2, false, "")).append("\n");
        sb.append("  IC Personalization Date            : ").append(
            Util.toHexString(val, 39, 2, false, "")).append(
            SecurityDomainCommands.decodeDateSuffix(val, 39)).append("\n");
        sb.append("  IC Perso. Equipment ID             : ").append(
            Util.toHexString(val, 41, 4, false, ""));

        JCShell.println(sb.toString());
    }

    /**
     * Sends the parsed AID to setAid; per its help text this uses PUT DATA.
     */
    protected void setAIDCMD(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (!execute(mode, cmdName, args, setSpec))
        {
            return;
        }

        CardManager cm = (CardManager) getApplet();
        cmApi.setAid(cm, sAID.getData());
    }

    protected void storeAIDCMD(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (!execute(mode, cmdName, args, storeSpec))
        {
            return;
        }

        CardManager cm = (CardManager) getApplet();
        // Passes the AID together with its length, taken from the same parsed data.
        cmApi.storeAid(cm, stAID.getData(), stAID.getData().length);
    }

   
    // Contactless CRS Get Status
    private void getCRSState(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
    	

    	if (!execute(mode, cmdName, args, getCrsStateSpec))
    	{
    		return;
    	}


    	if(mode == 1)
    	{
    		JCShellPlugin.throwModeNotSupported(mode);
    	}
        if (mode == 2 || mode == 3)
        {
            JCShell.println("usage: "+cmdName);

            if (mode == 3)
            {
                JCShell.println("Get CRS Status-->"
                		+" 1. Application AID, \n"
                		+"                2. Application life cycle State\n"
				+"                3. Application Update Counter\n"
				+"                4. Selection Priority\n");
            }
            
            return;
        }

        CardManager cm = (CardManager) getApplet();
        // Both option values are passed along with their set flags, so getCrsState must ignore the
        // data of an option whose flag is false.
        cmApi.getCrsState(cm, crsGetStateAID.getData(), searchOpt.isSet(), filterTagOpt.isSet(), crsGetStateSearch.getData(), crsGetStateTags.getData());
        
    }
    
    /**
     * Maps the parsed life cycle name to a numeric state, for example "secured" gives 15 and
     * "terminated" gives 255, and sends it via lockApplication.
     */
    protected void setStateCMD(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (!execute(mode, cmdName, args, stateSpec))
        {
            return;
        }

        CardManager cm = (CardManager) getApplet();

        int stateToSet;
        String str = state.getString();
        if (str.equals("initialized"))
        {
            stateToSet = 7;
        }
        else if (str.equals("secured"))
        {
            stateToSet = 15;
        }
        else if (str.equals("locked"))
        {
            stateToSet = 127;
        }
        else if (str.equals("terminated"))
        {
            stateToSet = 255;
        }
        else if (str.equals("ready"))
        {
            stateToSet = 1;
        }
        else
        {
            // Names outside the five listed abort before anything is sent.
            throw new IllegalArgumentException("Unknown life cycle state: "
                + str);
        }

        cmApi.lockApplication(cm, stateToSet);
    }

    /**
     * Maps the application state name case-insensitively, for example "personalized" gives 15, and
     * sends it with the target AID.
     */
    private void setAppState(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (!execute(mode, cmdName, args, setAppSpec))
        {
            return;
        }

        CardManager cm = (CardManager) getApplet();
        // A name matching none of the five choices leaves this value at 0x00 when it is sent.
        int state = 0x00;

        // Application states
        if (appState.getString().equalsIgnoreCase("installed"))
            state = 3;
        else if (appState.getString().equalsIgnoreCase("selectable"))
            state = 7;
        else if (appState.getString().equalsIgnoreCase("personalized"))
            state = 15;
        else if (appState.getString().equalsIgnoreCase("blocked"))
            state = 127;
        else if (appState.getString().equalsIgnoreCase("locked"))
            state = 255;
        
        cmApi.terminateApplication(cm, state, appAID.getData());
    }

    /**
     * Same pattern as setAppState, but locked maps to 131 and the associated flag is forwarded.
     */
    private void setSDState(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (!execute(mode, cmdName, args, setSDSpec))
        {
            return;
        }

        CardManager cm = (CardManager) getApplet();
        int state = 0x00;

        // Security Domain states
        if (sdState.getString().equalsIgnoreCase("installed"))
            state = 3;
        else if (sdState.getString().equalsIgnoreCase("selectable"))
            state = 7;
        else if (sdState.getString().equalsIgnoreCase("personalized"))
            state = 15;
        else if (sdState.getString().equalsIgnoreCase("locked"))
            state = 131;

        cmApi.setApplicationState(cm, assoOpt.isSet(), state, sdAID.getData());
    }

    /**
     * Collects every AID or CII argument and computes the total data length before calling
     * setCrsStatus.
     */
    private void setCRSState(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
    	if (!execute(mode, cmdName, args, setCRSSpec))
    	{
    		return;
    	}
    	
    	CardManager cardMgr = (CardManager)getApplet();
    	int dataLen = 0x00;
    	byte[][] acts = new byte[crsAidList.numberOfArgs()][];
		for(int i = 0; i < acts.length; i++)
		{
			crsAidList.getNthArg(i, crsAIDorCII);
			acts[i] = crsAIDorCII.getData();
			// Each element counts its own length plus 2, so two 8-byte AIDs give a total of 20.
			dataLen += (acts[i].length + 2);
		}
		
		// The final argument is the shared holder's data, which after the loop is the last element
		// parsed.
		cmApi.setCrsStatus(cardMgr, dataLen, acts, crsStateOpt.isSet(), crsPriorityOpt.isSet(),
				             commAccessOpt.isSet(), crsStateValues.getString(), crsPriorityValues.getString(),
				             commAccessValues.getString(), crsAIDorCII.getData());
    }
    
    /**
     * Translates the format name into a code and sends the CVM value, with the optional limit
     * forwarded as a string plus its set flag.
     */
    private void setCvmValue(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (!execute(mode, cmdName, args, cvmuSpec))
        {
            return;
        }

        CardManager cm = (CardManager) getApplet();
        // 2 = ASCII (default), 3 = BCD, 1 = HEX
        int format = 2;
        if (cvmufOpt.isSet())
        {
            if (cvmuf.getString().equalsIgnoreCase("BCD"))
            {
                format = 3;
            }
            else if (cvmuf.getString().equalsIgnoreCase("HEX"))
            {
                format = 1;
            }
            else if (!cvmuf.getString().equalsIgnoreCase("ASCII"))
            {
                throw new IllegalArgumentException("Unknown CVM format: "
                    + cvmuf.getString());
            }
        }

        cmApi.updateCvmData(cm, format, cvmuValue.getString(), 
                cvmulOpt.isSet(), cvmuLimit.getString());
    }

    /**
     * Maps block to 128 and unblock to 0, case-insensitively, and sends the result via
     * blockUnblockCvm.
     */
    private void setCvmBlock(int mode, String cmdName, int cmdIndex,
            String[] args)
    {
        if (!execute(mode, cmdName, args, cvmbSpec))
        {
            return;
        }

        CardManager cm = (CardManager) getApplet();
        int operation;
        if (cvmb.getString().equalsIgnoreCase("block"))
        {
            operation = 128;
        }
        else if (cvmb.getString().equalsIgnoreCase("unblock"))
        {
            operation = 0;
        }
        else
        {
            // Any other word aborts without contacting the card.
            throw new IllegalArgumentException("Unknown operation type: "
                + cvmb.getString());
        }

        cmApi.blockUnblockCvm(cm, operation);
    }
}
