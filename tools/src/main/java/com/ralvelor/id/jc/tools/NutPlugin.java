package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.SecurityDomain;
import com.ralvelor.id.jc.terminal.MethodNative;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;
import com.ralvelor.id.nut.nfc.UtilImpl;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adds the commands named in cmdNames, or in cmdNamesWindows on Windows, on top of
 * SecurityDomainPlugin. execute maps a command index to its handler, and on non-Windows systems
 * passes indices beyond its own table to the superclass.
 */
public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy {
    public static final String jnutVersion = "4.11.0";
    public static final String version = "2.14.0";
    /**
     * Starts empty so that it is never null. The constructor replaces it with the lowercased
     * os.name.
     * Name of the current OS
     * Platform check used by the logging and SVDD commands. Any value without "win" counts as
     * non-Windows, the empty default included.
     */
    private String myOS = "";
    /**
     * A single shared zero-length array. Being empty, it has no contents to alter, so the same
     * instance can be handed out repeatedly.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private static final String NOT_CONNECTED_ERROR = "Not connected to NUT Terminal, connect to a remote host first.";
    /*
     * ANSI Color Code
     */
    /**
     * These fields are not final so that the constructor can blank them on Windows. Elsewhere they
     * hold the escape sequence for the colour in their name, and ANSI_RESET returns output to the
     * default style.
     * ANSI terminal escape codes used to colour lines from the child shell; RESET restores the
     * default colour.
     */
    static String ANSI_RESET = "\u001b[0m";
    static String ANSI_BLACK = "\u001b[30m";
    static String ANSI_RED = "\u001b[31m";
    static String ANSI_GREEN = "\u001b[32m";
    static String ANSI_LGREEN = "\u001b[1;32m";
    static String ANSI_YELLOW = "\u001b[33m";
    /**
     * ANSI escape for bold yellow. It colors all following text on terminals that honor ANSI codes
     * and shows as raw characters elsewhere.
     */
    static String ANSI_LYELLOW = "\u001b[1;33m";
    static String ANSI_BLUE = "\u001b[34m";
    static String ANSI_LBLUE = "\u001b[1;34m";
    static String ANSI_PURPLE = "\u001b[35m";
    static String ANSI_CYAN = "\u001b[36m";
    static String ANSI_LCYAN = "\u001b[1;36m";
    static String ANSI_WHITE = "\u001b[37m";
    private static final int LOG_OK = 0;
    private static final int LOG_FAIL = 1;
    private static final int LOG_INFO = 2;
    /**
     * Static and shared by every instance. Only setApplet writes it.
     */
    private static boolean throwException = false;
    /**
     * A boxed Boolean that starts as true. It is static, so it is shared by all instances.
     * This is a boxed Boolean, so the check in the success case unboxes it each time it runs.
     */
    private static Boolean verbose = true;
    private Calendar cal;
    private DateFormat dateFormat;

    /**
     * Sets the exception flag and makes sure the stored applet is a SecurityDomain before handing
     * it to the superclass.
     */
    @Override
    public void setApplet(JCApplet applet) {
        // throwException is static, so the most recent setApplet call on any instance decides it
        // for all of them. It becomes true only when a non-null applet's AID starts with 0xEE, and
        // a null applet clears it. A non-null applet must have an AID of at least one byte, or the
        // index lookup throws.
        if (applet != null && applet.getAID()[0] == (byte)0xEE) {
            throwException = true;
        }
        else {
            throwException = false;
        }

        // The superclass always receives either null or a SecurityDomain. A plain applet is
        // wrapped rather than rejected. One that already is a SecurityDomain is passed through
        // unchanged.
        if (applet != null && !(applet instanceof SecurityDomain)) {
            applet = new SecurityDomain(applet);
        }
        super.setApplet(applet);
    }

    public NutPlugin() {
        // os.name is lowercased so that the "win" test matches regardless of case. Any OS name
        // containing "win" selects the Windows behaviour, both here and in execute.
        myOS = System.getProperty("os.name").toLowerCase();
        // On windows reset the colours
        if (myOS.contains(new String("win"))) {
            ANSI_RESET = "";
            ANSI_BLACK = "";
            ANSI_RED = "";
            ANSI_GREEN = "";
            ANSI_LGREEN = "";
            ANSI_YELLOW = "";
            ANSI_LYELLOW = "";
            ANSI_BLUE = "";
            ANSI_LBLUE = "";
            ANSI_PURPLE = "";
            ANSI_CYAN = "";
            ANSI_LCYAN = "";
            ANSI_WHITE = "";
        }
        // The dashes are literal text in the pattern, so a time of 9:05:03.042 formats as
        // "09:05:03.042---". HH is the 24-hour clock, so 2 pm prints as "14".
        dateFormat = new SimpleDateFormat("HH:mm:ss.SSS---");
        // Calendar.getInstance() captures the current time and the default time zone at
        // construction. It does not advance by itself.
        cal = Calendar.getInstance();
    }

    /**
     * A name's position in this array is the commandIndex that execute handles on non-Windows
     * systems. Names and case labels must stay in step. Indices 0 to 138 are handled here, and
     * higher ones are passed to the superclass.
     */
    static final String[] cmdNames = {"nut-version",
                                      "nut-trace",
                                      "set-ese-power",
                                      "set-nfc-cardemulation",
                                      "osu",
                                      "set-svdd",
                                      "get-hci-event",
                                      "clear-hci-event",
                                      "open",
                                      "close",
                                      "select-reader",
                                      "dotransaction",
                                      "reset-reader",
                                      "disconnect-reader",
                                      "autopoll-reader",
                                      "robot",
                                      "set-nfc-lib",
                                      "set-nfc-driver",
                                      "nfc-hw-reset",
                                      "set-nfc-state",
                                      "set-nfc-hsu",
                                      "set-nfc-protocol",
                                      "set-nfc-discovery",
                                      "get-nfc-remotedev",
                                      "set-remotedev-state",
                                      "remotedev-checkpresence",
                                      "tag-checkndef",
                                      "tag-readndef",
                                      "tag-writendef",
                                      "set-fw-update",
                                      "set-nfc-semode",
                                      "set-nfc-se",
                                      "get-nfc-se",
                                      "register-nfc-selistener",
                                      "get-se-atr",
                                      "set-nfc-rtng-table",
                                      "add-rtng-tech",
                                      "add-rtng-protocol",
                                      "add-rtng-aid",
                                      "get-nfc-driver",
                                      "set-nfc-standby",
                                      "get-nfc-fwversion",
                                      "get-nfc-memorydump",
                                      "get-se-event",
                                      "reset-se-event",
                                      "set-nfc-logging",
                                      "trigger-nfcc-assert",
                                      "nfcc-assert",
                                      "register-nfc-generalntf",
                                      "get-nfcc-generalntf",
                                      "reset-nfcc-generalntf",
                                      "set-nci-log",
                                      "set-ce-smartmx-cfg",
                                      "set-ce-hostemucfg_a",
                                      "set-ce-hostemucfg_b",
                                      "set-ce-hostemucfg_f",
                                      "set-ce-uiccemucfg",
                                      "update-nfc-ce-cfg",
                                      "register-nfc-celistener",
                                      "get-ce-event",
                                      "remotedev-nfc-receive",
                                      "remotedev-nfc-send",
                                      "get-atr-reader",
                                      "raw-transceive-reader",
                                      "get-baudrate-reader",
                                      "list-rc663",
                                      "open-rc663",
                                      "close-rc663",
                                      "rc663-activate",
                                      "rc663-deactivate",
                                      "iso14443p4-rc663-exchange",
                                      "run-script",
                                      "jcshell-wait",
                                      "jcshell-signal",
                                      "jcshell-push",
                                      "jcshell-pull",
                                      "validate-nfc-eeprom-settings",
                                      "tml-nfc-write",
                                      "tml-nfc-read",
                                      "set-nfc-rf",
                                      "ioctl-nfc",
                                      "set-nfc-assertionlogging",
                                      "tml-ven-reset",
                                      "tml-set-gpio",
                                      "set-rc663-emvco-polling",
                                      "set-rc663-rf",
                                      "set-ams-config",
                                      "get-ams-config",
                                      "ams-send",
                                      "ams-read",
                                      "run-alert",
                                      "reset-rc663-rf",
                                      "set-rc663-rf-reset",
                                      "set-icefall-pwrctrl",
                                      "felica-rc663-exchange",
                                      "repeat-apdu",
                                      "iso14443p4-rc663-send",
                                      "set-nfc-svdd",
                                      "felica-rc663-request-service",
                                      "get-nfc-mwversion",
                                      "rc663-register-write",
                                      "rc663-register-read",
                                      "felica-rc663-send",
                                      "tag-formatndef",
                                      "tag-searchndefcontent",
                                      "display",
                                      "set-nut-logging",
                                      "jnut-version",
                                      "remotedev-transceive",
                                      "set-rc663-log",
                                      "set-dyn-rf-protocol",
                                      "get-dyn-rf-protocol",
                                      "enable-dyn-rf-protocol",
                                      "decode-nci-cmd",
                                      "decode-nci-log",
                                      "remotedev-connect",
                                      "remotedev-disconnect",
                                      "add-mw-logging",
                                      "set-mw-logging",
                                      "get-nfcc-params",
                                      "get-debug-info",
                                      "set-nfcc-params",
                                      "set-rc663-gpio",
                                      "get-rc663-gpio",
                                      "set-nfc-power",
                                      "set-nfc-mode",
                                      "set-nfc-lib-logging",
                                      "acquire_rc663_gpio_monitor",
                                      "release_rc663_gpio_monitor",
                                      "run-rc663-gpio",
                                      "ioctl-spmi",
                                      "tag-convertreadonlyndef",
                                      "tag-info",
                                      "open-t1-i2c",
                                      "close-t1-i2c",
                                      "send-t1-i2c",
                                      "send-t1-sframe",
                                      "tml-nfc-readabort",
                                      "se-warm-reset"
                                      };

    /**
     * This is the Windows subset, numbered on its own from 0 to 15 and in a different order from
     * cmdNames. A command's index therefore depends on the platform: "osu" is 5 here but 4 in
     * cmdNames.
     */
    static final String[] cmdNamesWindows = {"nut-trace",
                                             "set-nfc-power",
                                             "set-ese-power",
                                             "set-nfc-mode",
                                             "set-nfc-svdd",
                                             "osu",
                                             "get-hci-event",
                                             "clear-hci-event",
                                             "display",
                                             "jnut-version",    // Give the NUT Version
                                             "set-nfc-lib-logging",
                                             "run-alert",
                                             "open-rc663",
                                             "close-rc663",
                                             "set-rc663-gpio",
                                             "get-rc663-gpio"
                                            };


    /**
     * Read only by getCommand, whose accepted index range is bounded by this array's length.
     */
    private static String[] COMMANDS;


@Override
public void execute(int handle, String command, int commandIndex, String[] args) {

    // These four commands skip the echo from printCmd. The test compares the command text, not the
    // index, so it holds on both platforms even though the indices differ. command must not be
    // null, because equals is called on it.
    if (!command.equals("jnut-version") && !command.equals("display") && !command.equals("nut-trace") && !command.equals("run-alert")) {
        printCmd(command, args);
    }

    // myOS is fixed in the constructor, so the index table an instance uses never changes during
    // its lifetime. It is the same "win" test that blanked the colour codes.
    if (myOS.contains(new String("win"))) {
        // On Windows, commandIndex is a position in cmdNamesWindows, not in cmdNames. The same
        // number therefore means different commands on each platform: 1 is "set-nfc-power" here
        // but "nut-trace" in the other branch. Each case label must equal the position of its name
        // in cmdNamesWindows.
        switch (commandIndex) {
        case 0: // "nut-trace",
            setTraceCMD(handle, command, commandIndex, args);
            break;
        case 1: // "set-nfc-power",
            setNfcPowerCMD(handle, command, commandIndex, args);
            break;
        case 2:   // "set-ese-power",
            setEsePowerCMD(handle, command, commandIndex, args);
            break;
        case 3: // "set-nfc-mode",
            setNfcModeCMD(handle, command, commandIndex, args);
            break;
        case 4:  // "set-nfc-svdd",
            setNfcSvddCMD(handle, command, commandIndex, args);
            break;
        case 5:  // "osu",
            osuCMD(handle, command, commandIndex, args);
            break;
        case 6:  // "get-hci-event",
            getHciEventsCMD(handle, command, commandIndex, args);
            break;
        case 7:  // "clear-hci-event",
            clearHciEventsCMD(handle, command, commandIndex, args);
            break;
        case 8: // "display",
            displayCMD(handle, command, commandIndex, args);
            break;
        case 9: // "jnut-version"
            getJnutVersionCMD(handle, command, commandIndex, args);
            break;
        case 10: // "set-nfc-lib-logging"
            setNfcLibLoggingCMD(handle, command, commandIndex, args);
            break;
        case 11: // "run-alert"
            runAlertPanel(handle, command, commandIndex, args);
            break;

        case 12: // open-rc663
            setRc663DriverCMD(handle, command, commandIndex, args);
            break;

        case 13: // close-rc663
            closeRc663CMD(handle, command, commandIndex, args);
            break;

        case 14: // set-rc663-gpio
            setRC663GpioCMD(handle, command, commandIndex, args);
            break;

        case 15: // get-rc663-gpio
            getRC663GpioCMD(handle, command, commandIndex, args);
            break;

        default:
            // Windows has no fallback to the superclass. Any index outside 0 to 15 fails with code
            // -8 instead of being forwarded.
            throw new JCException(-8, null, "'" + command + "' is not support on Windows");
        }

    }
    else {
        // Here commandIndex is a position in cmdNames, and each case label must equal the position
        // of the name in its comment. Inserting a name in the middle of cmdNames renumbers every
        // case after it, and also every superclass index handled by the default branch.
        switch (commandIndex) {
        case 0:  // "nut-version"
            getVersionCMD(handle, command, commandIndex, args);
            break;
        case 1: // "nut-trace",
            setTraceCMD(handle, command, commandIndex, args);
            break;
        case 2:   // "set-ese-power",
            setEsePowerCMD(handle, command, commandIndex, args);
            break;
        case 3:   // "set-nfc-cardemulation",
            setCardEmulationCMD(handle, command, commandIndex, args);
            break;
        case 4:  // "osu",
            osuCMD(handle, command, commandIndex, args);
            break;
        case 5:  // "set-svdd",
            setNfcSvddCMD(handle, command, commandIndex, args);
            break;
        case 6:  // "get-hci-event",
            getHciEventsCMD(handle, command, commandIndex, args);
            break;
        case 7:  // "clear-hci-event",
            clearHciEventsCMD(handle, command, commandIndex, args);
            break;
        case 8:   // "open",
            openCMD(handle, command, commandIndex, args);
            break;
        case 9:   // "close",
            closeCMD(handle, command, commandIndex, args);
            break;
        case 10:   // "select-reader",
            selectReaderCMD(handle, command, commandIndex, args);
            break;
        case 11:   // "dotransaction",
            doTransReaderCMD(handle, command, commandIndex, args);
            break;
        case 12:   // "reset-reader",
            resetReaderCMD(handle, command, commandIndex, args);
            break;
        case 13:   // "disconnect-reader",
            disconnectReaderCMD(handle, command, commandIndex, args);
            break;
        case 14:   // "autopoll-reader",
            autopollReaderCMD(handle, command, commandIndex, args);
            break;
        case 15:   // "robot",
            roboCMD(handle, command, commandIndex, args);
            break;
        case 16:  // "set-nfc-lib",
            loadMwCMD(handle, command, commandIndex, args);
            break;
        case 17:  // "set-nfc-driver",
            driverMwCMD(handle, command, commandIndex, args);
            break;
        case 18:  // "nfc-hw-reset",
            hwResetMwCMD(handle, command, commandIndex, args);
            break;
        case 19:  // "set-nfc-state",
            initMwCMD(handle, command, commandIndex, args);
            break;
        case 20:  // "set-nfc-hsu",
            setHsuMwCMD(handle, command, commandIndex, args);
            break;
        case 21:  // "set-nfc-protocol",
            setProtocolMwCMD(handle, command, commandIndex, args);
            break;
        case 22:  // "set-nfc-discovery",
            setDiscoveryMwCMD(handle, command, commandIndex, args);
            break;
        case 23:  // "get-nfc-remotedev",
            getRemoteDevMwCMD(handle, command, commandIndex, args);
            break;
        case 24:  // "set-remotedev-state",
            remoteDevConnDiscMwCMD(handle, command, commandIndex, args);
            break;
        case 25:  // "remotedev-checkpresence",
            remoteDevCheckPresenceMwCMD(handle, command, commandIndex, args);
            break;
        case 26:  // "tag-checkndef",
            tagCheckNdefMwCMD(handle, command, commandIndex, args);
            break;
        case 27:  // "tag-readndef",
            tagReadNdefMwCMD(handle, command, commandIndex, args);
            break;
        case 28:  // "tag-writendef",
            tagWriteNdefMwCMD(handle, command, commandIndex, args);
            break;
        case 29:  // "set-fw-update",
            fwUpdateMwCMD(handle, command, commandIndex, args);
            break;
        case 30:  // "set-nfc-semode",
            setNfcSeModeMwCMD(handle, command, commandIndex, args);
            break;
        case 31:  // "set-nfc-se",
            setNfcSeMwCMD(handle, command, commandIndex, args);
            break;
        case 32:  // "get-nfc-se",
            getNfcSeModeMwCMD(handle, command, commandIndex, args);
            break;
        case 33:  // "register-nfc-selistener",
            registerSeEventMwCMD(handle, command, commandIndex, args);
            break;
        case 34:  // "get-se-atr",
            getSeAtrMwCMD(handle, command, commandIndex, args);
            break;
        case 35:  // "set-nfc-rtng-table",
            updateRtngTableMwCMD(handle, command, commandIndex, args);
            break;
        case 36:  // "add-rtng-tech",
            addRtngTableRfTechMwCMD(handle, command, commandIndex, args);
            break;
        case 37:  // "add-rtng-protocol",
            addRtngTableRfProtocolMwCMD(handle, command, commandIndex, args);
            break;
        case 38:  // "add-rtng-aid",
            addRtngTableAidMwCMD(handle, command, commandIndex, args);
            break;
        case 39:  // "get-nfc-driver",
            getDriverMwCMD(handle, command, commandIndex, args);
            break;
        case 40:  // "set-nfc-standby",
            standbyMwCMD(handle, command, commandIndex, args);
            break;
        case 41:  // "get-nfc-fwversion",
            getFwVersionMwCMD(handle, command, commandIndex, args);
            break;
        case 42:  // "get-nfc-memorydump",
            getMemoryDumpMwCMD(handle, command, commandIndex, args);
            break;
        case 43:  // "get-se-event",
            getSeEventsCMD(handle, command, commandIndex, args);
            break;
        case 44:  // "reset-se-event",
            resetSeEventsCMD(handle, command, commandIndex, args);
            break;
        case 45:  // "set-nfc-logging",
            setNfcLoggingMwCMD(handle, command, commandIndex, args);
            break;
        case 46:  // "trigger-nfcc-assert",
            setNfcAssertMwApdu(handle, command, commandIndex, args);
            break;
        case 47:  // "nfcc-assert",
            getNfcAssertMwApdu(handle, command, commandIndex, args);
            break;
        case 48:  // "register-nfc-generalntf",
            registerNfccMwCMD(handle, command, commandIndex, args);
            break;
        case 49:  // "get-nfcc-generalntf",
            getNfccEventsCMD(handle, command, commandIndex, args);
            break;
        case 50:  // "reset-nfcc-generalntf",
            resetNfccEventsCMD(handle, command, commandIndex, args);
            break;
        case 51:  // "set-nci-log",
            setNciLogCMD(handle, command, commandIndex, args);
            break;
        case 52:  // "set-ce-smartmx-cfg",
            setCeSmartMxCfgCMD(handle, command, commandIndex, args);
            break;
        case 53:  // "set-ce-hostemucfg_a"
            setCeHostEmuCfgACMD(handle, command, commandIndex, args);
            break;
        case 54:  // "set-ce-hostemucfg_b"
            setCeHostEmuCfgBCMD(handle, command, commandIndex, args);
            break;
        case 55:  // "set-ce-hostemucfg_f"
            setCeHostEmuCfgFCMD(handle, command, commandIndex, args);
            break;
        case 56:  // "set-ce-uiccemucfg"
            setCeUiccEmuCfgCMD(handle, command, commandIndex, args);
            break;
        case 57:  // "update-nfc-ce-cfg"
            updateCeSmartMxCfgCMD(handle, command, commandIndex, args);
            break;
        case 58:  // "register-nfc-celistener"
            registerCeListenerCMD(handle, command, commandIndex, args);
            break;
        case 59:  // "get-ce-event"
            getCeEventsCMD(handle, command, commandIndex, args);
            break;
        case 60:  // "remotedev-nfc-receive"
            remoteDevReceiveMwCMD(handle, command, commandIndex, args);
            break;
        case 61:  // "remotedev-nfc-send"
            remoteDevSendMwCMD(handle, command, commandIndex, args);
            break;
        case 62:  // "get-atr-reader"
            getAtrReaderCMD(handle, command, commandIndex, args);
            break;
        case 63:  // "raw-transceive-reader"
            rawTxRxReaderCMD(handle, command, commandIndex, args);
            break;
        case 64:  // "get-baudrate-reader"
            getBaudRateReaderCMD(handle, command, commandIndex, args);
            break;
        case 65: // "list-rc663",
            getRc663DriverCMD(handle, command, commandIndex, args);
            break;
        case 66: // "open-rc663",
            setRc663DriverCMD(handle, command, commandIndex, args);
            break;
        case 67: // "close-rc663"
            closeRc663CMD(handle, command, commandIndex, args);
            break;
        case 68: // "rc663-activate"
            activateRc663CMD(handle, command, commandIndex, args);
            break;
        case 69: // "rc663-deactivate"
            deactivateRc663CMD(handle, command, commandIndex, args);
            break;
        case 70: // "iso14443p4-rc663-exchange"
            isoRc663ExchangeCMD(handle, command, commandIndex, args);
            break;
        case 71: // "run-script"
            runScriptCMD(handle, command, commandIndex, args);
            break;
        case 72: // "jcshell-wait"
            jcshellWaitCMD(handle, command, commandIndex, args);
            break;
        case 73: // "jcshell-signal"
            jcshellSignalCMD(handle, command, commandIndex, args);
            break;
        case 74: // "jcshell-push"
            jcshellPushCMD(handle, command, commandIndex, args);
            break;
        case 75: // "jcshell-pull"
            jcshellPullCMD(handle, command, commandIndex, args);
            break;
        case 76: // "validate-nfc-eeprom-settings"
            validateEepromSettingsCMD(handle, command, commandIndex, args);
            break;
        case 77: // "tml-nfc-write"
            tmlWriteCMD(handle, command, commandIndex, args);
            break;
        case 78: // "tml-nfc-read"
            tmlReadCMD(handle, command, commandIndex, args);
            break;
        case 79: // "set-nfc-rf"
            setNfcRfCMD(handle, command, commandIndex, args);
            break;
        case 80: // "ioctl-nfc"
            ioctlNfcCMD(handle, command, commandIndex, args);
            break;
        case 81: // "set-nfc-assertionlogging"
            setNfcAssertionLoggingMwCMD(handle, command, commandIndex, args);
            break;
        case 82: // "tml-ven-reset"
            tmlVenResetCMD(handle, command, commandIndex, args);
            break;
        case 83: // "tml-set-gpio"
            tmlSetGpioCMD(handle, command, commandIndex, args);
            break;
        case 84: // "set-rc663-emvco-polling"
            setRc663EmvCoPollingCMD(handle, command, commandIndex, args);
            break;
        case 85: // "set-rc663-rf"
            setRc663RfCMD(handle, command, commandIndex, args);
            break;
        case 86: // "set-ams-config"
            setAmsConfigCMD(handle, command, commandIndex, args);
            break;
        case 87: // "get-ams-config"
            getAmsConfigCMD(handle, command, commandIndex, args);
            break;
        case 88: // "ams-send"
            amsSendCMD(handle, command, commandIndex, args);
            break;
        case 89: // "ams-read"
            amsReadCMD(handle, command, commandIndex, args);
            break;
        case 90: // "run-alert"
            runAlertPanel(handle, command, commandIndex, args);
            break;

        case 91: // "reset-rc663-rf"
            resetRc663RfCMD(handle, command, commandIndex, args);
            break;
        case 92: // "set-rc663-rf-reset"
            resetRfRc663RfCMD(handle, command, commandIndex, args);
            break;

        case 93: // "set-icefall-pwrctrl"
            setIceFallPwrCtrk(handle, command, commandIndex, args);
            break;

        case 94: // "felica-rc663-exchange"
            felicaRc663ExchangeCMD(handle, command, commandIndex, args);
            break;

        case 95: // "repeat-apdu"
            repeatApduCMD(handle, command, commandIndex, args);
            break;

        case 96: // "iso14443p4-rc663-send"
            isoRc663SendCMD(handle, command, commandIndex, args);
            break;

        case 97: // "set-nfc-svdd"
            setNfcSvddCMD(handle, command, commandIndex, args);
            break;

        case 98: // "felica-rc663-request-service"
            felicaRc663ReqServiceCMD(handle, command, commandIndex, args);
            break;

        case 99: // "get-nfc-mwversion"
            getMwVersionMwCMD(handle, command, commandIndex, args);
            break;

        case 100: // "rc663-register-write"
            rc663RegisterWriteCMD(handle, command, commandIndex, args);
            break;

        case 101: // "rc663-register-read"
            rc663RegisterReadCMD(handle, command, commandIndex, args);
            break;

        case 102: // "felica-rc663-send"
            felicaRc663SendCMD(handle, command, commandIndex, args);
            break;

        case 103: // "tag-formatndef"
            tagFormatNdefMwCMD(handle, command, commandIndex, args);
            break;

        case 104: // "tag-searchndefcontent"
            tagSearchNdefContentMwCMD(handle, command, commandIndex, args);
            break;

        case 105: // "display"
            displayCMD(handle, command, commandIndex, args);
            break;

        case 106: // "set-nut-logging"
            setNutLoggingCMD(handle, command, commandIndex, args);
            break;

        case 107: // "jnut-version"
            getJnutVersionCMD(handle, command, commandIndex, args);
            break;

        case 108: // "remotedev-transceive"
            remoteDevTransceiveMwCMD(handle, command, commandIndex, args);
            break;

        case 109: // "set-rc663-log"
            setRC663LogCMD(handle, command, commandIndex, args);
            break;

        case 110: // "set-dyn-rf-protocol"
            setDynRfProtCMD(handle, command, commandIndex, args);
            break;

        case 111: // "get-dyn-rf-protocol"
            getDynRfProtCMD(handle, command, commandIndex, args);
            break;

        case 112: // "enable-dyn-rf-protocol"
            enableDynRfProtCMD(handle, command, commandIndex, args);
            break;

        case 113: // "decode-nci-cmd"
            decodeNciCMD(handle, command, commandIndex, args);
            break;

        case 114: // "decode-nci-log"
            decodeNciFileCMD(handle, command, commandIndex, args);
            break;

        case 115: // "remotedev-connect"
            remoteDevConnMwCMD(handle, command, commandIndex, args);
            break;

        case 116: // "remotedev-disconnect"
            remoteDevDiscMwCMD(handle, command, commandIndex, args);
            break;

        case 117: // "add-mw-logging"
            addMwLoggingCMD(handle, command, commandIndex, args);
            break;

        case 118: // "set-mw-logging"
            setMwLoggingCMD(handle, command, commandIndex, args);
            break;

        case 119: // "get-nfcc-params"
            getNfccParamsCMD(handle, command, commandIndex, args);
            break;
        case 120: // "get-debug-info"
            getDebugInfoCMD(handle, command, commandIndex, args);
            break;

        case 121: // "set-nfcc-params"
            setNfccParamsCMD(handle, command, commandIndex, args);
            break;

        case 122: // "set-rc663-gpio"
            setRC663GpioCMD(handle, command, commandIndex, args);
            break;

        case 123: // "get-rc663-gpio"
            getRC663GpioCMD(handle, command, commandIndex, args);
            break;

        case 124:   // "set-nfc-power",
            setNfcPowerCMD(handle, command, commandIndex, args);
            break;

        case 125: // "set-nfc-mode",
            setNfcModeCMD(handle, command, commandIndex, args);
            break;

        case 126: // "set-nfc-lib-logging",
            setNfcLibLoggingCMD(handle, command, commandIndex, args);
            break;

        case 127: // "acquire_rc663_gpio_monitor"
            acquireRC663GpioMonitorCMD(handle, command, commandIndex, args);
            break;

        case 128: // "release_rc663_gpio_monitor"
            releaseRC663GpioMonitorCMD(handle, command, commandIndex, args);
            break;

        case 129: // "run-rc663-gpio"
            runRC663GpioCMD(handle, command, commandIndex, args);
            break;

        case 130: // "ioctl-spmi",
            ioctlSpmiCMD(handle, command, commandIndex, args);
            break;

        case 131: // "tag-convertreadonlyndef"
            tagConvertReadOnlyNdefMwCMD(handle, command, commandIndex, args);
            break;

        case 132: // "tag-info"
            tagInfoMwCMD(handle, command, commandIndex, args);
            break;

        case 133: // "open-t1-i2c"
            open_t1_i2c(handle, command, commandIndex, args);
            break;

        case 134: // "close-t1-i2c"
            close_t1_i2c(handle, command, commandIndex, args);
            break;

        case 135: // "send-t1-i2c"
            send_t1_i2c(handle, command, commandIndex, args);
            break;

        case 136: // "send-t1-sframe"
            send_t1_sframe(handle, command, commandIndex, args);
            break;

        case 137: // "tml-nfc-readabort"
            tmlReadAbortCMD(handle, command, commandIndex, args);
            break;

        case 138: // "se-warm-reset"
            seWarmReset(handle, command, commandIndex, args);
            break;

        default:
            // Indices past the end of cmdNames belong to the superclass's own command table, so
            // they are rebased to start at zero before forwarding. cmdNames has 139 entries (0 to
            // 138), so index 139 reaches the superclass as 0 and index 145 as 6. Adding or
            // removing a name in cmdNames changes this offset, and with it the combined index of
            // every superclass command.
            super.execute(handle, command, commandIndex - cmdNames.length, args);
            break;
        }
    }
}


/**
 * Any index below zero, or equal to or above COMMANDS.length, yields "CMD_NOT_SUPPORTED" instead
 * of throwing. For example, both -1 and COMMANDS.length return that text.
 */
public String getCommand(int index) {
    return ((index >= 0 && index < COMMANDS.length) ? COMMANDS[index] : "CMD_NOT_SUPPORTED");
}

		@Override
		public String[] getCommands() {
			// Plugin commands first, then those of the super class
			if (null == COMMANDS) {
				String[] cmds = super.getCommands();
				int idx = 0;
				// The OS is checked once, because COMMANDS is static and cached on the first call.
				// The match is case sensitive.
				if( myOS.contains(new String("win")) ){
					COMMANDS = new String[cmds.length + cmdNamesWindows.length];
					for (int i = 0; i < cmdNamesWindows.length; i++) {
						COMMANDS[idx++] = cmdNamesWindows[i];
					}
				}else{
					COMMANDS = new String[cmds.length + cmdNames.length];
					for (int i = 0; i < cmdNames.length; i++) {
						COMMANDS[idx++] = cmdNames[i];
					}
				}
				for (int i = 0; i < cmds.length; i++) {
					COMMANDS[idx++] = cmds[i];
				}
			}
			return COMMANDS;
		}

		static StringData expctArg = new StringData("pattern", null, null);
		/**
		 * Accepts any number of patterns, zero included.
		 */
		static ArgList expects = new ArgList(null,
				"Description of expected responses. Each argument is\npattern decribing response as sequence of hexdigits\nwith embedded wild cards (*,?,[..]). A leading ! char\nmeans NOT. Arguments '&' and '|' are interpreted as\nthe respective logical operators. The response is ok\nif it matches the pattern and the logical expression.",
				expctArg, 0, Integer.MAX_VALUE, false);

		private static void printTimeStamp() {
		}

		private void checkResponse(byte[] data, String message) {
			if (JCUtil.getStatus(data) != 0x9000) {
				printTimeStamp();
				// 6409 and 6411 are reported as warnings. Unlike sendNative, EE00 counts as a
				// failure here.
				if ((JCUtil.getStatus(data) != 0x6409) && (JCUtil.getStatus(data) != 0x6411)) {
					System.out.println("[ " + ANSI_RED + "FAIL" + ANSI_RESET + " ][ " + ANSI_LBLUE + "NutPlugin" + ANSI_RESET + " ] " + message
							+ " (SW " + ANSI_RED + bytesToHex(data) + ANSI_RESET + ")");
				} else {
					System.out.println("[ " + ANSI_PURPLE + "WARN" + ANSI_RESET + " ][ " + ANSI_LBLUE + "NutPlugin" + ANSI_RESET + " ] " + message + " (SW "
							+ bytesToHex(data) + ")");
				}
			}
		}

		private void logMessage(String message, int status) {
			printTimeStamp();
			// Status 0 prints OK, 1 prints FAIL, 2 prints INFO, and any other value prints a blank
			// tag.
			switch (status) {
			case 0:
				System.out.println("[  " + ANSI_GREEN + "OK" + ANSI_RESET + "  ][ " + ANSI_LBLUE + "NutPlugin" + ANSI_RESET + " ] " + message);
				break;
			case 1:
				System.out.println("[ " + ANSI_RED + "FAIL" + ANSI_RESET + " ][ " + ANSI_LBLUE + "NutPlugin" + ANSI_RESET + " ] " + message);
				break;
			case 2:
				System.out.println("[ " + ANSI_LYELLOW + "INFO" + ANSI_RESET + " ][ " + ANSI_LBLUE + "NutPlugin" + ANSI_RESET + " ] " + message);
				break;
			default:
				System.out.println("[      ][" + ANSI_LBLUE + "NutPlugin" + ANSI_RESET + "] " + message);
				break;
			}

		}

		private String byteToHexString(byte byteValue) {
			// The shift sign-extends negative bytes, but nibbleToHex masks to 4 bits. For example,
			// 0xAB shifts to 0xFA, which masks to A.
			byte upper = (byte) (byteValue >> 4);
			byte lower = (byte) (byteValue & 0xF);
			String str = new String();
			str += nibbleToHex(upper);
			str += nibbleToHex(lower);
			return str;
		}

		private String nibbleToHex(byte nibble) {
			nibble &= 0xF;
			String str = new String();
			// 0x30 is '0' and 0x41 is 'A', so the output is upper-case hex.
			if (nibble <= 9) {
				str += (char) (nibble + 0x30);
			} else {
				str += (char) (nibble - 0xA + 0x41);
			}
			return str;
		}

		/**
		 * Returns null for a null or empty array, a negative start, a length below 1, or a range
		 * past the end, never an empty string.
		 */
		private String byteArrayToHexString(byte[] array, int from, int length) {
			if (array == null) {
				return null;
			}
			if (from < 0) {
				return null;
			}
			if (length < 1) {
				return null;
			}
			if (array.length < 1) {
				return null;
			}
			if (array.length < (from + length)) {
				return null;
			}

			String str = new String();
			for (int i = 0; i < length; i++) {
				str += byteToHexString(array[i + from]);
				if ((str.length() / 2) != (i + 1)) {
					return null;
				}
			}
			return str;
		}
		
		private void sendNative(final String cmdName, final byte [] apdu) {
			// The last response is emptied before the native call, so if the call throws, the
			// previous command's response is not left behind as the last response.
			JCShell.card.getTerminal().setLastResponse(EMPTY_BYTE_ARRAY, true);
			byte[] respBuffer = MethodNative.nSendPlugin(apdu, apdu.length );
			// 6409, 6411 and EE00 are reported as warnings, and their response is still stored as
			// the last response.
			if ((JCUtil.getStatus(respBuffer) != 0x9000)){
				if ((JCUtil.getStatus(respBuffer) != 0x6409) && (JCUtil.getStatus(respBuffer) != 0x6411)
						&& (JCUtil.getStatus(respBuffer) != 0xEE00)) {
					getNutErrorMsg(cmdName, respBuffer);
				} else {
					printTimeStamp();
					System.out.println("[ " + ANSI_PURPLE + "WARN" + ANSI_RESET + " ][ " + ANSI_LBLUE + "NutPlugin" + ANSI_RESET + " ] "
							+ cmdName + " (SW " + bytesToHex(respBuffer) + ")");
				}
				// When throwException is set, any status other than 9000 throws, warnings
				// included. The throw skips storing the response, so the last response stays
				// empty.
				if (throwException)
					throw new JCException(-8, null, ANSI_YELLOW + cmdName + ANSI_RESET + " with " + ANSI_RED  + bytesToHex(respBuffer) + ANSI_RESET);
			}
			JCShell.card.getTerminal().setLastResponse(respBuffer);
			respBuffer = null;
		}
	
		private void sendNativeAndException(final String cmdName, final byte [] apdu) {
			JCShell.card.getTerminal().setLastResponse(EMPTY_BYTE_ARRAY, true);
			byte[] respBuffer = MethodNative.nSendPlugin(apdu, apdu.length );
			// The NUT error message is printed for every response, then any status other than 9000
			// throws. This path never stores the response as the last response.
			getNutErrorMsg(cmdName, respBuffer);
			if ((JCUtil.getStatus(respBuffer) != 0x9000))
				throw new JCException(-8, null, ANSI_LYELLOW + cmdName + ANSI_RESET + " error code 0x" + ANSI_RED  + bytesToHex(respBuffer) + ANSI_RESET);
			respBuffer = null;
		}

		private void printCmd(String cmd, String[] args) {
			// Only command echoes depend on verbose. Failures and warnings are printed regardless.
			if (verbose) {
				printTimeStamp();
				System.out.print("[ " + ANSI_LYELLOW + "INFO" + ANSI_RESET + " ][ " + ANSI_LBLUE + "NutPlugin" + ANSI_RESET + " ] " + cmd);
				if (null != args && args.length > 0) {
					System.out.print(ANSI_GREEN);
					for (int i = 0; i < args.length; i++) {
						System.out.print(" " + args[i]);
					}
				}
				System.out.println(ANSI_RESET);
			}
		}

		/* ********************************************************** **
		 * Commands Implementation for the NUT
		 * ********************************************************** **/

		/*
		 * **************************************************************** *** ***
		 * ARG LIST
		 * **************************************************************** ***
		 * **************************************************************** ***
		 */

		static StringData nciCmdData = new StringData("command", "NCI command", null);

		static ArgBlock nciCmdDataSpec = new ArgBlock(new ArgEater[] { nciCmdData },
				"Allows to decode the NCI Command provided.");

		public void decodeNciCMD(final int mode, final String cmdName, final int ret, final String args[]) {
			if (false == execute(mode, cmdName, args, nciCmdDataSpec))
				return;

			if (null == JCShell.card) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}

			// Runs after the argument spec has been parsed, so only the raw array length is
			// checked here.
			if (args.length < 1) {
				throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input");
			}

			// Spaces and every "0x" are removed anywhere in the string. An upper-case "0X" is
			// kept.
			final String strBuffer = args[0].replaceAll(" ", "").replaceAll("0x", "");
			final int length = strBuffer.length();
			if (length <= 0) {
				throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input");
			}

			// The payload size is the hex digit count halved, rounded down, so an odd trailing
			// digit is dropped. For example, "0x20 0x00" becomes "2000": 4 digits, 2 payload
			// bytes, and byte 3 = 2.
			final byte[] apdu = new byte[decodeNciApdu.length + 2 + (length / 2)];
			apdu[0] = decodeNciApdu[0];
			apdu[1] = decodeNciApdu[1];
			apdu[2] = decodeNciApdu[2];
			// The (byte) cast keeps only the low 8 bits, so payloads above 255 bytes do not fit
			// this length byte.
			apdu[3] = (byte) (length / 2);
			populateBytes(strBuffer, apdu, 4, length / 2);
			sendNative(cmdName, apdu);
		}

		/*
		 * **************************************************************** *** ***
		 * ARG LIST
		 * **************************************************************** ***
		 * **************************************************************** ***
		 */

		static FileData ncifileArg = new FileData("file", "NCI file", null, false, 1);
		

		static ArgBlock nciFileCmdDataSpec = new ArgBlock(new ArgEater[] { ncifileArg },
				"Allows to decode the NCI Command provided.");

		public void decodeNciFileCMD(final int mode, final String cmdName, final int ret, final String args[])
		{		
			if( false == execute(mode, cmdName, args, nciFileCmdDataSpec) )
				return;

			if (null == JCShell.card)
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
				
			if(args.length < 1)
				throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input");
			
			System.out.println( "ncifileArg = " + ncifileArg.getString() );
			BufferedReader br = null;
			try {
				FileInputStream fis = new FileInputStream(ncifileArg.getString());
				br = new BufferedReader(new InputStreamReader(fis));
				//Read File Line By Line
				System.out.println();
				String strBuffer = "";
				while ((strBuffer = br.readLine()) != null)   {
				  // Lines starting with '#' are comments
				  if( !strBuffer.startsWith("#") )
				  {
					  // This check runs before spaces and "0x" are removed. Blank lines are
					  // skipped, and so is a line holding a single byte such as "20".
					  if( strBuffer.length() <= 2 )
						  continue;
					  
					  strBuffer = strBuffer.replaceAll(" ", "").replaceAll("0x", "");
					  final int length = strBuffer.length();
					  if(length <= 0)
						  throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input");
					  
					  final byte[] apdu = new byte[decodeNciApdu.length + 2 + (length / 2)];
					  apdu[0] = decodeNciApdu[0];
					  apdu[1] = decodeNciApdu[1];
					  apdu[2] = decodeNciApdu[2];
					  apdu[3] = (byte) (length / 2);
					  populateBytes(strBuffer, apdu, 4, length / 2);
					  
					  sendNative(cmdName, apdu);
	
					  System.out.println();
					  System.out.flush();
				  }
				}
			} catch (Exception e) {
				// Every failure, including a JCException from sendNative, is rethrown as
				// IllegalArgumentException carrying only the message.
				throw new IllegalArgumentException("["+ cmdName + "] " + e.getMessage());
			} finally {
				try {
					// Errors on close are ignored so they cannot hide the real failure.
					if(br != null) 
						br.close();
				} catch (Exception ex) {}
				
			}
			/**
			* explicitly call the garbage collector after using the instance
			*/
			Runtime.getRuntime().gc();
						
		}

		/**
		 * Prints only when exactly one argument is given, otherwise nothing.
		 */
		public void displayCMD(final int mode, final String cmdName, final int ret, final String args[]) {
			if (args.length == 1) {
				printTimeStamp();
				System.out.println("[ " + ANSI_LYELLOW + "INFO" + ANSI_RESET + " ]" + ANSI_CYAN + args[0] + ANSI_RESET);
				System.out.flush();
			}
		}

		public void getVersionCMD(final int mode, final String cmdName, final int ret, final String args[]) {
			// Mode 2 prints usage, mode 3 adds the description, and mode 1 is rejected.
			if (mode == 1)
				JCShellPlugin.throwModeNotSupported(mode);
			if ((mode == 2) || (mode == 3)) {
				JCShell.println("usage: " + cmdName);
				if (mode == 3) {
					JCShell.println("NUT Plugin version.");
				}
				return;
			}
			System.out.println("2.14.0");
			System.out.flush();
		}

		public void getJnutVersionCMD(final int mode, final String cmdName, final int ret, final String args[]) {
			if (mode == 1)
				JCShellPlugin.throwModeNotSupported(mode);
			if ((mode == 2) || (mode == 3)) {
				JCShell.println("usage: " + cmdName);
				if (mode == 3) {
					JCShell.println("jNUT Version");
				}
				return;
			}
			// The native side is asked only off Windows with a connection. Otherwise a fixed
			// version string is printed.
			if (!myOS.contains(new String("win")) && JCShell.card != null)
				sendNative(cmdName, getJnutVersion);
			else {
				System.out.println("4.11.0");
				System.out.flush();
			}
		}

		/*
		 * **************************************************************** *** ***
		 * ARG LIST
		 * **************************************************************** ***
		 * **************************************************************** ***
		 * Timeout in seconds, limited to 0..120. activateRc663CMD multiplies it by 1000 and sends it
		 * as two bytes.
		 */

		static IntegerData timeoutData = new IntegerData("<0-120>", "max-timeout value in secs", 0L, 0L, 120L, null, null);
		static Option timeoutDataOption = new Option("--timeout", 't', "Timeout value", timeoutData);
		
		static StringData solfResetType = new StringData("wired|CL|bothWiredCL",
				"HCI Message Type:\n\twired: reset of SMB wired session\n\tCL: reset of card CL session\n\tbothWiredCL: reset both CL & wired session\n", null);


		static ArgBlock seWarmResetSpec = new ArgBlock(new ArgEater[] {
				solfResetType, timeoutDataOption }, "This command shall be used to send an SE Warn Reset.\n"
				+ "The Command response is a TLV : \n" + "A001<HCI Message Pipe Identifie>A101<HCI Message Instruction>A201<HCI Message Type>A3<HCI Message Payload Data>"
				+ "<HCI Message Payload Data>", 1, true);

		public void seWarmReset(final int mode, final String cmdName, final int ret, final String args[]) {
			if (false == execute(mode, cmdName, args, seWarmResetSpec))
				return;
			if (null == JCShell.card)
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			
			// Byte 3 of the shared seWarnResetApdu selects the session: wired 0, CL 1, both 2. The
			// match ignores case.
			if (solfResetType.getString().equalsIgnoreCase("wired"))
				seWarnResetApdu[3] = (byte) 0x00;
			else if (solfResetType.getString().equalsIgnoreCase("CL"))
				seWarnResetApdu[3] = (byte) 0x01;
			else if (solfResetType.getString().equalsIgnoreCase("bothWiredCL"))
				seWarnResetApdu[3] = (byte) 0x02;
			else
				throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input [wired|CL|bothWiredCL]");
			
			// Timeout in milliseconds, big endian
			if (timeoutDataOption.isSet()) {
				// The timeout goes out as milliseconds in two bytes, high byte first. For example,
				// 60 s gives 60000 = 0xEA60, sent as EA 60. Above 65 s the value exceeds 16 bits
				// and only the low 16 bits are kept.
				final int timeout = timeoutData.getInt() * 1000;
				seWarnResetApdu[4] = (byte) ((timeout >>> 8) & 0xFF);
				seWarnResetApdu[5] = (byte) ((timeout >>> 0) & 0xFF);
			} else {
				// seWarnResetApdu is shared and changed in place, so both timeout bytes must be
				// zeroed here; otherwise a timeout from an earlier call would be sent again.
				seWarnResetApdu[4] = (byte) 0x00;
				seWarnResetApdu[5] = (byte) 0x00;
			}

			sendNative(cmdName, seWarnResetApdu);
		}

		static FileData t1I2cfile = new FileData("T1overI2C", "Library file path", "T=1 Protocol Over I2C library for FT4222 Bridge", false, 1);
		static ArgBlock t1I2cSpec = new ArgBlock(new ArgEater[] { t1I2cfile }, "Open connection to the FT4222 FTDI/I2C Dongle", 1, true);

		public void open_t1_i2c(final int mode, final String cmdName, final int ret, final String args[]) {
			if (false == execute(mode, cmdName, args, t1I2cSpec))
				return;
			// A missing connection also gives this exception, under the same message.
			if (myOS.contains(new String("win")) || JCShell.card == null)
				throw new JCException(-6, null, "Command not supported on Windows");
			// The buffer holds the header, one length byte and the path characters. A 9-character
			// path gives openCloseSendT1I2c.length + 10 bytes.
			final byte[] openBuffer = new byte[openCloseSendT1I2c.length + (1 + t1I2cfile.getString().length())];
			openBuffer[0] = openCloseSendT1I2c[0];
			openBuffer[1] = openCloseSendT1I2c[1];
			openBuffer[2] = (byte) 0x00;
			// The path length is stored in one byte, so paths must be at most 255 characters.
			openBuffer[3] = (byte) t1I2cfile.getString().length();
			stringToHex(t1I2cfile.getString(), openBuffer, 4);
			sendNative(cmdName, openBuffer);
		}

		public void close_t1_i2c(final int mode, final String cmdName, final int ret, final String args[]) {
			if (mode == 1)
				JCShellPlugin.throwModeNotSupported(mode);
			if ((mode == 2) || (mode == 3)) {
				JCShell.println("usage: " + cmdName);
				if (mode == 3) {
					JCShell.println("Close connection to the FT4422 FTDI/I2C Dongle");
				}
				return;
			}
			if (myOS.contains(new String("win")) || JCShell.card == null)
				throw new JCException(-6, null, "Command not supported on Windows");
			// Byte 2 of the shared openCloseSendT1I2c selects the operation and is overwritten in
			// place. Every caller that sends this array must set it first.
			openCloseSendT1I2c[2] = (byte) 0x01;
			sendNative(cmdName, openCloseSendT1I2c);
		}

		/*
		 * **************************************************************** *** ***
		 * ARG LIST
		 * **************************************************************** ***
		 * **************************************************************** ***
		 */

		static JCApduData t1OverI2cSendData = new JCApduData("APDU", null, null);
		static ArgBlock t1OverI2SendDataSpec = new ArgBlock(new ArgEater[] { t1OverI2cSendData, expects },
				"Command shall be used to send an APDU over I2C on the T=1 protocol.", 1, true);

		public void send_t1_i2c(final int mode, final String cmdName, final int ret, final String args[]) {
			if (false == execute(mode, cmdName, args, t1OverI2SendDataSpec))
				return;
			if (null == JCShell.card)
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

			final String strBuffer = JCApduData.parseDataToString(t1OverI2cSendData.getString());
			final int length = strBuffer.length();
			if (length <= 0)
				throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input");
			
			final byte[] apdu = new byte[openCloseSendT1I2c.length + 1 + (length / 2)];
			apdu[0] = openCloseSendT1I2c[0];
			apdu[1] = openCloseSendT1I2c[1];
			apdu[2] = (byte) 0x02;
			apdu[3] = (byte) (length / 2);
			populateBytes(strBuffer, apdu, 4, length / 2);
			// This sends directly rather than through sendNative. No status check is made, a null
			// response is tolerated, and the last response is not cleared first.
			byte[] respBuffer = MethodNative.nSendPlugin(apdu, apdu.length  );
			if ((respBuffer != null))
				getApplet().getTerminal().setLastResponse(respBuffer);
			// Responses are matched against the patterns only when at least one pattern was given.
			if ((respBuffer != null) && (expects.numberOfArgs() > 0))
				checkExpectedResult(expects, expctArg, respBuffer);

			respBuffer = null;
			Runtime.getRuntime().gc();
		}

		/*
		 * **************************************************************** *** ***
		 * ARG LIST
		 * **************************************************************** ***
		 * **************************************************************** ***
		 */

		static StringData sframeMode = new StringData("IntfReset|chipReset|endOfApdu", null, null);

		static ArgBlock sframeModeSpec = new ArgBlock(new ArgEater[] { sframeMode }, 
				"Send S-Frame types used in 7816-3 protocol stacks.\n", 1, true);

		public void send_t1_sframe(final int mode, final String cmdName, final int ret, final String args[]) {
			if (false == execute(mode, cmdName, args, sframeModeSpec))
				return;
			if (myOS.contains(new String("win")) || JCShell.card == null)
				throw new JCException(-6, null, "Command not supported on Windows");
			// S-frame types map to operation bytes: IntfReset 3, chipReset 4, endOfApdu 5.
			if (sframeMode.getString().equalsIgnoreCase("IntfReset"))
				openCloseSendT1I2c[2] = (byte) 0x03;
			else if (sframeMode.getString().equalsIgnoreCase("chipReset"))
				openCloseSendT1I2c[2] = (byte) 0x04;
			else if (sframeMode.getString().equalsIgnoreCase("endOfApdu"))
				openCloseSendT1I2c[2] = (byte) 0x05;
			else
				throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input [IntfReset|chipReset|endOfApdu]");
			sendNative(cmdName, openCloseSendT1I2c);
		}

		/*
		 * **************************************************************** *** ***
		 * ARG LIST
		 * **************************************************************** ***
		 * **************************************************************** ***
		 */

		static StringData traceMode = new StringData("on|off", null, null);

		static ArgBlock traceSpec = new ArgBlock(new ArgEater[] { traceMode },
				"This function shall enable/disable the Plugin traces.\n", 1, true);

		public void setTraceCMD(final int mode, final String cmdName, final int ret, final String args[]) {
			if (false == execute(mode, cmdName, args, traceSpec))
				return;
			// verbose is static, so switching traces affects every instance.
			if (traceMode.getString().equalsIgnoreCase("on"))
				verbose = true;
			else if (traceMode.getString().equalsIgnoreCase("off"))
				verbose = false;
			else
				throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input");
		}

		/*
		 * **************************************************************** *** ***
		 * ARG LIST
		 * **************************************************************** ***
		 * **************************************************************** ***
		 */

		static StringData loggingMode = new StringData("off|crit|warn|info|func", null, null);

		static ArgBlock loggingModeSpec = new ArgBlock(new ArgEater[] { loggingMode }, 
				"This function configure jNUT Trace log level", 1, true);

		public void setNutLoggingCMD(final int mode, final String cmdName, final int ret, final String args[]) {
			if (false == execute(mode, cmdName, args, loggingModeSpec))
				return;
			if (null == JCShell.card)
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			// Levels map in order to 0 through 4 in byte 3 of the shared setNutLogging.
			if (loggingMode.getString().equalsIgnoreCase("off"))
				setNutLogging[3] = (byte) 0x00;
			else if (loggingMode.getString().equalsIgnoreCase("crit"))
				setNutLogging[3] = (byte) 0x01;
			else if (loggingMode.getString().equalsIgnoreCase("warn"))
				setNutLogging[3] = (byte) 0x02;
			else if (loggingMode.getString().equalsIgnoreCase("info"))
				setNutLogging[3] = (byte) 0x03;
			else if (loggingMode.getString().equalsIgnoreCase("func"))
				setNutLogging[3] = (byte) 0x04;
			else
				throw new IllegalArgumentException("[" + cmdName + "] IllegalArgumentException: incorrect input [off|crit|warn|info|func]");

			sendNative(cmdName, setNutLogging);
		}


		/*
		 * **************************************************************** *** ***
		 * ARG LIST
		 * **************************************************************** ***
		 * **************************************************************** ***
		 */
		static Option mwFileOption = new Option("--file", 'l', "Create the MW logging file.", null);

    /*
     * MW logging
     */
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
    //Security element OPTIONS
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

    // DRIVER OPTIONS
    static StringData mwFileArg = new StringData("", "", null);
    static Option mwFileArgOption = new Option("--log", 'l', "Full Path where the MW create the file logging.", mwFileArg);
    static StringData ftdiFileArg = new StringData("FTDI Name(D2xx)/path(VCP)", "name/Path of FTDI board.", null);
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
	static Option bootDelayOption = new Option("--delay", (char) 0, "Delay in milliseconds to be applied before sending first NCI command during boot", bootDelayData);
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
	// ISO 14443 A polling
	static Option iso14443ADiscOption = new Option("--iso14443A", '\0', "Enable Reader A discovery", null);
	// ISO 14443 B polling
	static Option iso14443BDiscOption = new Option("--iso14443B", '\0', "Enable Reader B discovery", null);
	// Felica 212
	static Option felica212DiscOption = new Option("--felica212", '\0', "Enable Felica 212 discovery", null);
	// Felica 424
	static Option felica424DiscOption = new Option("--felica424", '\0',"Enable Felica 424 discovery", null);
	// ISO 15693
	static Option iso15693DiscOption = new Option("--iso15693", '\0', "Enable ISO 15693 discovery", null);
	// NFC active polling
	static Option nfcActiveDiscOption = new Option("--nfc", '\0', "Enable Active Mode of NFC-IP discovery", null);
	// EPCGen2 discovery
	static Option iso18000DiscOption = new Option("--iso18000", '\0', "EPCGen2 Discovery", null);
	// PICO15693 and PICO 14443-B discovery
	static Option hidDiscOption = new Option("--hid", '\0', "Enable PICO15693 and PICO 14443-B Discovery", null);
	// enable BPrime discovery
	static Option bprimeDiscOption = new Option("--bprime", '\0', "Enable BPrime Discovery", null);
	// Enable kovio discovery
	static Option kovioDiscOption = new Option("--kovio", '\0', "Enable Kovio Discovery", null);
	// Enable EMVCo profile or Not
	static Option emvcoDiscOption = new Option("--emvCo", '\0', "Enable EmvCo Profile", null);
	// Disable Card Emulation
	static Option disableCEDiscOption = new Option("--disableCE", '\0', "Disable Card Emulation", null);
	// RF Field detection
	static Option rfDetectionDiscOption = new Option("--rf", '\0', "Enable RF Field Detection", null);
	// Poll enable
	static Option PollEnabled = new Option("--poll", '\0', "Can be used to set polling 'Off' by setting PollEnabled to zero", null);
	static Option vasUpEnable = new Option("--vasup", '\0', "Flag to Enable/Disable VAS Code Poll Mode", null);
	// p2p mode
	static StringData p2pModeData = new StringData("all|default|passive|passive106|passive212|passive424|active|active106|active212|active424", null, null);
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
	static Option pollingDelayOption = new Option("--delay", (char) 0,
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
	// Options


	static OptionSet tagOpts = new OptionSet(new Option[] { tagrestartOption,
			tagcontinueOption, tagsttopOption, tagsmxreleaseOption,
			tagsleepOption, tagrmvldet }, null);

	static ArgBlock discSpec = new ArgBlock(new ArgEater[] { tagOpts },
			"Command to discconnect to a previous connected tag.\n", 1, false);

	public void remoteDevDiscMwCMD(int mode, String cmd, int extra,
			String[] params) {
		// execute parses params against discSpec; when it returns false the command stops before
		// touching the APDU.
		if (!execute(mode, cmd, params, discSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		// byte 4 carries the release type
		if (tagrestartOption.isSet()) {
			tagDisconnectMwApdu[4] = 0;
		} else if (tagcontinueOption.isSet()) {
			tagDisconnectMwApdu[4] = 1;
		} else if (tagsttopOption.isSet()) {
			tagDisconnectMwApdu[4] = 2;
		} else if (tagsmxreleaseOption.isSet()) {
			tagDisconnectMwApdu[4] = 3;
		} else if (tagsleepOption.isSet()) {
			tagDisconnectMwApdu[4] = 4;
		} else if (tagrmvldet.isSet()) {
			tagDisconnectMwApdu[4] = 5;
		} else {
			// With no option given, the release type is 0, the same as --restart.
			tagDisconnectMwApdu[4] = 0;
		}
		sendNative(cmd, tagDisconnectMwApdu);
	}

	public void remoteDevCheckPresenceMwCMD(int mode, String cmd, int extra,
			String[] params) {
		// Mode 1 is rejected, and modes 2 and 3 only print usage, with mode 3 adding a
		// description. Any other mode sends the fixed template APDU unchanged.
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell
						.println("Checks if connected target is present in RF filed or not.");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, tagCheckPresenceMwApdu);
		}
	}

	public void tagCheckNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Checks if connected tag is NDEF compliant" +
						" or not.");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, tagCheckNdefMwApdu);
		}
	}

	public void tagReadNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Read NDEF message from an NDEF compliant" +
						" Tag.\nNDEF Message returned by NUT in the " +
						"following format : \n\t<NDEF message>" +
						"<9000>");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, tagReadNdefMwApdu);
		}
	}

	static JCApduData ndefMsgData = new JCApduData("Ndef message", null, null);
	static Option ndefMsgDataOption = new Option("--ndef", 'n',
			"Ndef Message bytes array representation.", ndefMsgData);
	static ArgBlock ndefMsgDataSpec = new ArgBlock(
			new ArgEater[] { ndefMsgDataOption }, "allows the LibNfc client " +
					"to write a NDEF data to already connected NFC tag.");

	public void tagWriteNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, ndefMsgDataSpec)) {
			return;
		}
		byte[] apdu;
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int len = ndefMsgData.getString().length();
		if (len < 0) {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input"));
		}
		if (len > 0) {
			// data present
			apdu = new byte[tagWriteNdefMwApdu.length + 2 + (len / 2)];
			apdu[0] = tagWriteNdefMwApdu[0];
			apdu[1] = tagWriteNdefMwApdu[1];
			apdu[2] = tagWriteNdefMwApdu[2];
			apdu[3] = tagWriteNdefMwApdu[3];
			// The data length goes big-endian into bytes 4 and 5; for 3 data bytes, byte 4 is 0x00
			// and byte 5 is 0x03, and the data starts at offset 6.
			apdu[4] = (byte) ((((len / 2) >>> 8) & 0xff));
			apdu[5] = (byte) ((((len / 2) >>> 0) & 0xff));

			populateBytes(ndefMsgData.getString(), apdu, 6, (len / 2));

		} else {// empty data case
			// Empty NDEF data still sends the 4 header bytes followed by a zero 16-bit length.
			apdu = new byte[tagWriteNdefMwApdu.length + 2];
			apdu[0] = tagWriteNdefMwApdu[0];
			apdu[1] = tagWriteNdefMwApdu[1];
			apdu[2] = tagWriteNdefMwApdu[2];
			apdu[3] = tagWriteNdefMwApdu[3];
			apdu[4] = 0x00;
			apdu[5] = 0x00;
		}
		sendNative(cmd, apdu);
		apdu = null;
		Runtime.getRuntime().gc();
	}

	static JCApduData scrtKeyData = new JCApduData("Secret key", null, null);
	static Option scrtKeyDataOption = new Option("--key", 'k', "Information " +
			"containing the secret key data.", scrtKeyData);
	static ArgBlock formatNdefSpec = new ArgBlock(
			new ArgEater[] { scrtKeyDataOption }, "Allows the LibNfc client " +
					"to perform NDEF formating operation on connected target." +
					"\n");

	public void tagFormatNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, formatNdefSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int len = scrtKeyData.getString().length();
		// A key is mandatory for formatting, so an empty string throws before any APDU is built.
		if (len <= 0) {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input"));
		}

		// data present
		byte[] apdu = new byte[tagWriteNdefMwApdu.length + 1 + (len / 2)];
		apdu[0] = tagFormatNdefMwApdu[0];
		apdu[1] = tagFormatNdefMwApdu[1];
		apdu[2] = tagFormatNdefMwApdu[2];
		apdu[3] = tagFormatNdefMwApdu[3];
		// One length byte carries the key size in bytes; a 12-character hex key gives 6, and the
		// key bytes start at offset 5.
		apdu[4] = (byte) (len / 2);

		populateBytes(scrtKeyData.getString(), apdu, 5, (len / 2));

		sendNative(cmd, apdu);
		apdu = null;
		Runtime.getRuntime().gc();
	}

	static JCApduData ndefTnfData = new JCApduData("NDEF Record Tnf " +
			"(1 byte)", null, null);
	static Option ndefTnfDataOption = new Option("--tnf", 'f', "Type Name " +
			"Format of this NDEF record", ndefTnfData);
	static StringData ndefTypeData = new StringData("NDEF Record Type " +
			"(String)", null, null);
	static Option ndefTypeDataOption = new Option("--type", 'e', "Type field " +
			"of this NDEF record", ndefTypeData);
	static ArgBlock searchNdefSpec = new ArgBlock(new ArgEater[] {
			ndefTnfDataOption, ndefTypeDataOption }, "Allows the LibNfc client " +
					"to search NDEF content based on TNF value and type." +
					"\n If Record found the NDEF Message is returned", 2, true);

	public void tagSearchNdefContentMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, searchNdefSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		// The integer division accepts a TNF string of 2 or 3 characters, and exactly one byte is
		// packed at offset 3.
		if (((ndefTnfData.getString().length() / 2) != 1)) {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: " +
					"incorrect TNF input (1 byte expected)"));
		}

		int len = ndefTypeData.getString().length();
		// An empty type string is rejected before the buffer is sized from it.
		if (len <= 0) {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input"));
		}

		// Layout is a 3-byte header, the TNF byte at 3, the type length at 4 and the raw type
		// characters from 5. For TNF "01" and type "U", byte 3 is 0x01, byte 4 is 1 and byte 5 is
		// 'U'.
		byte[] apdu = new byte[tagSearchNdefContentMwApdu.length + 1 + 1 + len];
		apdu[0] = tagSearchNdefContentMwApdu[0];
		apdu[1] = tagSearchNdefContentMwApdu[1];
		apdu[2] = tagSearchNdefContentMwApdu[2];

		populateBytes(ndefTnfData.getString(), apdu, 3, 1);

		// The type length is a single byte holding the character count of the type string.
		apdu[4] = (byte) len;
		System.arraycopy(ndefTypeData.getString().getBytes(), 0, apdu, 5, len);

		sendNative(cmd, apdu);
		apdu = null;
		Runtime.getRuntime().gc();
	}
	static OptionSet readOnlyNdefSpec = new OptionSet(
			new Option[] { scrtKeyDataOption },
			"Convert an already formatted NDEF READ WRITE tag to READ ONLY.\n" +
					"Optional secret key B needed in case of " +
					"Mifare Classic tags ONLY.\n");

	public void tagConvertReadOnlyNdefMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, readOnlyNdefSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		if (scrtKeyDataOption.isSet()) {
			int len = scrtKeyData.getString().length();
			if (len <= 0) {
				throw (new IllegalArgumentException("[" + cmd +
						"] IllegalArgumentException: incorrect input"));
			}

			// data present
			byte[] apdu = new byte[tagConvertReadOnlyNdefMwApdu.length + 1 +
									(len / 2)];
			apdu[0] = tagConvertReadOnlyNdefMwApdu[0];
			apdu[1] = tagConvertReadOnlyNdefMwApdu[1];
			apdu[2] = tagConvertReadOnlyNdefMwApdu[2];
			// This command's header is 3 bytes, so the key length sits at byte 3 and the key
			// starts at byte 4; a 12-character hex key gives 6.
			apdu[3] = (byte) (len / 2);

			populateBytes(scrtKeyData.getString(), apdu, 4, (len / 2));

			sendNative(cmd, apdu);
			apdu = null;
			Runtime.getRuntime().gc();
		} else {
			// This writes into the shared static template, so the zero length byte stays set for
			// later users of tagConvertReadOnlyNdefMwApdu.
			tagConvertReadOnlyNdefMwApdu[3] = 0x00;
			sendNative(cmd, tagConvertReadOnlyNdefMwApdu);
		}
	}

	public void tagInfoMwCMD(int mode, String cmd, int extra, String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Get Information of the connected tag type");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, tagInfoMwApdu);
		}
	}

	static FileData fwBinfileArg = new FileData("FW BIN file", "FW BIN file",
			"filepath to firmware", false, 1);
	static Option updateFwOption = new Option("--load", 'l',
			"load firmware file", fwBinfileArg);
	static OptionSet updateOpts = new OptionSet(new Option[] { updateFwOption },
			null);
	static ArgBlock updateFwSpec = new ArgBlock(new ArgEater[] { updateOpts },
			"NFCC firmware update.");

	public void fwUpdateMwCMD(int mode, String cmd, int extra, String[] params) {
		if (!execute(mode, cmd, params, updateFwSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int bytelen = fwUpdateApdu.length;

		if (updateFwOption.isSet()) {
			// The path is sent as a length byte followed by its characters, which stringToHex
			// writes from offset 5. The single length byte holds the character count of the path.
			bytelen += (1 + (fwBinfileArg.getString().length()));
		}
		byte[] apdu = new byte[bytelen];
		apdu[0] = fwUpdateApdu[0];
		apdu[1] = fwUpdateApdu[1];
		apdu[2] = fwUpdateApdu[2];
		apdu[3] = fwUpdateApdu[3];
		// Byte 4 is written even when --load is absent, so the template must be at least 5 bytes
		// long.
		apdu[4] = (byte) (fwBinfileArg.getString().length());

		stringToHex(fwBinfileArg.getString(), apdu, 5);

		sendNative(cmd, apdu);
		apdu = null;
		Runtime.getRuntime().gc();
	}

	static StringData seMode = new StringData(
			"virtual|off|wired|poweroff", "SE Mode - Virtual, Off, Wired or Power Off\n",
			null);

	static StringData seType = new StringData("ese|uicc|felica|host|icefall",
			"SE Type - UICC, eSE, Felica," +
					" host or fireSE:\nUICC, embedded SE, Felica, Host or" +
					" IceFall can be selected by this option.", null);

	static Option seTypeOption = new Option("--se", 's', "UICC, eSE " +
			"or IceFall:\nSecure Element can communicate to either uicc," +
			" ese, felica, host or icefall.", seType);

	static Option seModeOption = new Option("--mode", 'm',
			"\tSE Virtual Mode - supported by UICC, eSE and IceFall:\n"
					+ "\t\tSecure Element acts as a card in this mode. Secure " +
					"Element can communicate with external reader being in " +
					"this mode.\n"
					+ "\tSE Off - SE deactivation of UICC and eSE.Only Standby" +
					" Enable in case of SN100/SN200 Bx Onwards.\n"
					+ "\tSE Apdu Mode - This mode allows to do Apdu exchange " +
					"with eSE.\n"
					+ "\tPower Off - SE deactivation of eSE applicable only " +
					"for SN100/SN200 Bx onwards", seMode);

	static ArgBlock setSeModeSpec = new ArgBlock(
			new ArgEater[] { seTypeOption, seModeOption },
			"Set different Secure Element modes of operation.", 2, true);

	public void setNfcSeModeMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, setSeModeSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		// params for sending: byte 4 is the se type, byte 5 the se mode
		// se type ese, the data tag is 0x01;
		if (seType.getString().equalsIgnoreCase("ese")) {
			seModeMwApdu[4] = 0x01;
		} else if (seType.getString().equalsIgnoreCase("uicc")) {
			seModeMwApdu[4] = 0x02;
		} else if (seType.getString().equalsIgnoreCase("felica")) {
			seModeMwApdu[4] = 0x03;
		} else if (seType.getString().equalsIgnoreCase("host")) {
			// Type codes are 0x01 ese, 0x02 uicc, 0x03 felica, 0x05 host and 0x06 icefall; 0x04 is
			// not produced here.
			seModeMwApdu[4] = 0x05;
		}
		else if (seType.getString().equalsIgnoreCase("icefall")) {
			seModeMwApdu[4] = 0x06;
		} else {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: " +
					"incorrect se input [ese|uicc|felica|icefall]"));
		}

		// Mode codes are 0x00 virtual, 0x01 off, 0x02 wired and 0x03 poweroff; the comparison
		// ignores case.
		if (seMode.getString().equalsIgnoreCase("virtual")) {
			seModeMwApdu[5] = 0x00;
		} else if (seMode.getString().equalsIgnoreCase("off")) {
			seModeMwApdu[5] = 0x01;
		} else if (seMode.getString().equalsIgnoreCase("wired")) {
			seModeMwApdu[5] = 0x02;
		}else if(seMode.getString().equalsIgnoreCase("poweroff"))
		{
			seModeMwApdu[5] = 0x03;
		}
		
		else {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect se mode input"));
		}
		sendNative(cmd, seModeMwApdu);
	}

	static ArgBlock setSeSpec = new ArgBlock(new ArgEater[] { seOpts },
			"Switch between connected NFCEE's (secure elements).\n"
					+ "It can also be used to Select an already selected NFCEE."
					+ "\n");

	public void setNfcSeMwCMD(int mode, String cmd, int extra, String[] params) {
		if (!execute(mode, cmd, params, setSeSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// The first option found wins, in this order. If none is set, byte 3 keeps the value
		// written by the previous call, because selectSeMwApdu is a shared static template.
		if (noneOption.isSet()) {
			selectSeMwApdu[3] = 0x00;
		} else if (UICCOption.isSet()) {
			selectSeMwApdu[3] = 0x01;
		} else if (eSEOption.isSet()) {
			selectSeMwApdu[3] = 0x02;
		} else if (eSeUiccOption.isSet()) {
			selectSeMwApdu[3] = 0x03;
		} else if (fireOption.isSet()) {
			selectSeMwApdu[3] = 0x04;
		}
		else if (fireESeOption.isSet()) {
			selectSeMwApdu[3] = 0x06;
		}
		// send data to remote host
		sendNative(cmd, selectSeMwApdu);
	}

	public void getNfcSeModeMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if ((mode == 3) || (mode == 2)) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Retrieves list of secure elements locally" +
						" connected.\n\n" + "\tList retrieved from NUT in the " +
						"following format: \n" + "\t\t<numberOfSet>" +
						"<0x01(eSe)><0x02(UICC)><0x03(Felica)><0x06(iceFall)>" +
						"\n");
			}
		} else {
			if (JCShell.card == null) {
				JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
			}
			sendNative(cmd, listSeMwApdu);
		}
	}

	static StringData seRegisterEventMode = new StringData("on|off", null, null);
	static ArgBlock seRegisterEventtSpec = new ArgBlock(
			new ArgEater[] { seRegisterEventMode }, "This function registers" +
					" handler to report SE specific transaction events.\n");

	public void registerSeEventMwCMD(int mode, String cmd, int extra,
			String[] params) {
		if (!execute(mode, cmd, params, seRegisterEventtSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		// Only "on" or "off" is accepted, ignoring case; anything else throws before sending. As
		// for the NFCC events, "on" writes 0x01 and "off" 0x00 into byte 3.
		if ((seRegisterEventMode.getString().equalsIgnoreCase("on"))) {
			registerSeEventMwApdu[3] = (byte) 0x01;
			sendNative(cmd, registerSeEventMwApdu);
		} else if ((seRegisterEventMode.getString().equalsIgnoreCase("off"))) {
			registerSeEventMwApdu[3] = (byte) 0x00;
			sendNative(cmd, registerSeEventMwApdu);
		} else {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input [on|off]"));
		}
	}

	/**
	 * The timeout is limited to 1 to 400 seconds, with a default of 1.
	 */
	static IntegerData eventTimeoutData = new IntegerData("[1-400]", "", 1L, 1L,
			400L, null, null);

	static Option eventTimeoutDataOption = new Option("--timeout", 't',
			"max-timeout value in secs.", eventTimeoutData);

	static ArgBlock getSeEventSpec = new ArgBlock(
			new ArgEater[] { eventTimeoutDataOption },
			"Capture any SE event that might be generated.\n"
					+ "This Event is returned by NUT in the format "
					+ "'<event type><event data>'", 1, true);

	public void getSeEventsCMD(int mode, String cmd, int extra, String[] params) {
		if (!execute(mode, cmd, params, getSeEventSpec)) {
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		int timeoutInSecs;
		// The timeout must be given explicitly; without --timeout the command throws and nothing
		// is sent.
		if (eventTimeoutDataOption.isSet()) {

			// converted to milliseconds before being sent
			timeoutInSecs = eventTimeoutData.getInt();
			if (timeoutInSecs > 65) {
				throw (new IllegalArgumentException("[" + cmd +
						"] IllegalArgumentException: incorrect input - timeout above 65 secs"));
			}
			timeoutInSecs *= 1000;
			// Only the low 16 bits of the millisecond value reach bytes 5 and 6, high byte first;
			// for example, 5 s gives 5000 = 0x1388, so byte 5 is 0x13 and byte 6 is 0x88.
			getSeEventMwApdu[5] = (byte) (((timeoutInSecs) >>> 8) & 0xff);
			getSeEventMwApdu[6] = (byte) (((timeoutInSecs) >>> 0) & 0xff);
		} else {
			throw (new IllegalArgumentException("[" + cmd +
					"] IllegalArgumentException: incorrect input"));
		}
		sendNative(cmd, getSeEventMwApdu);
	}


	public void resetSeEventsCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		// Mode 1 is passed to throwModeNotSupported. Modes 2 and 3 print usage, and mode 3 also
		// prints a one-line description. Both return without contacting the card.
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}

		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Reset the Se Event queue.\n");
			}
			return;
		}
		// Every command needs a connection to the NUT terminal. This check comes before any bytes
		// are written or sent.
		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		sendNative(cmd, resetSeEventMwApdu);
	}

	static StringData registerNfccMode = new StringData("on|off", null, null);
	static ArgBlock registerNfccModeEventtSpec = new ArgBlock(
			new ArgEater[] { registerNfccMode },
	"This function register/Unregister for any general reset/assert notifications from NFCC.\n");

	public void registerNfccMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		// execute parses params against the spec and handles help. A false result means nothing is
		// sent and the template is not touched.
		if (!execute(mode, cmd, params, registerNfccModeEventtSpec))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// "on" writes 0x01 and "off" writes 0x00 into byte 3. The test ignores case, and any other
		// value throws before anything is sent.
		if (registerNfccMode.getString().equalsIgnoreCase("on")) {

			registerNtfMwApdu[3] = (byte) 0x01;
		} else if (registerNfccMode.getString().equalsIgnoreCase("off")) {
			registerNtfMwApdu[3] = (byte) 0x00;
		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect input [on|off]");
		}

		sendNative(cmd, registerNtfMwApdu);
	}

	/**
	 * IntegerData limits the value to 1-65 with a default of 1. The timeout code depends on this
	 * upper bound to keep the millisecond value within two bytes.
	 */
	static IntegerData nfccEvtTimeoutData = new IntegerData("[1-65]", "", 1L,
			1L, 65L, null, null);
	static Option nfccEvtTimeoutDataOption = new Option("--timeout", 't',
			"max-timeout value in secs.",
			nfccEvtTimeoutData);
	static ArgBlock getNfccEventSpec = new ArgBlock(
			new ArgEater[] { nfccEvtTimeoutDataOption },
	"Capture any NFCC event that might be generated.\n"
			+ "This Event is returned by NUT in the format '<event type>'"
			+ "<data>.\n"
			+ "Incase of LxDebug notifications (L1, L2 and L3), the <data> shall "
			+ "be in the format as explained below\n\n"
			+ "Level 1 Debug event:\n\n"
			+ "[Number of Tlv's] [T] [L] [V] [T] [L] [V] [T] [L] [V] ..\n\n"
			+ "Following are the tag types shared as TVLs with the L1 debug message\n"
			+ "Tag 0x00: phNfc_sSysL1LoggingInfo_t -> wTimeStampMillisec\n"
			+ "Tag 0x01: phNfc_sSysL1LoggingInfo_t -> wTimeStampMicrosec \n"
			+ "Tag 0x02: phNfc_sSysL1LoggingInfo_t -> bAmsAgcRegValue\n"
			+ "Tag 0x03: phNfc_sSysL1LoggingInfo_t -> eDebMgmtL1State\n"
			+ "Tag 0x04: phNfc_sSysL1LoggingInfo_t -> eDebMgmtL1Tech\n"
			+ "Tag 0x05: phNfc_sSysL1LoggingInfo_t -> eDebMgmtL1DataRxFailure\n"
			+ "Tag 0x06: phNfc_sSysL1LoggingInfo_t -> wRssiInterpolatedinfo\n"
			+ "Tag 0x07: phNfc_sSysL1LoggingInfo_t -> eDebMgmtFelicaL1State\n"
			+ "Tag 0x30: phNfc_sRetCode7816_4_t    -> wTimeStampMillisec\n"
			+ "Tag 0x31: phNfc_sRetCode7816_4_t    -> wTimeStampMicrosec\n"
			+ "Tag 0x32: phNfc_sRetCode7816_4_t    -> wAPCinfo\n"
			+ "Tag 0x33: phNfc_sRetCode7816_4_t    -> eDebMgmtL1Tech\n"
			+ "Tag 0x34: phNfc_sRetCode7816_4_t    -> RetCode_7816_4\n\n"
			+ "Level 2 Debug event:\n\n"
			+ "[Num of Message categories]\n"
			+ "[C0] [Num of Msgs] [Msg 0] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg 1] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg n] [Num of Tlv's] [T] [L] [V] [T] [L] [V] ..\n"
			+ "[C1] [Num of Msgs] [Msg 0] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg 1] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg n] [Num of Tlv's] [T] [L] [V] [T] [L] [V] ..\n"
			+ ".\n.\n"
			+ "[C4] [Num of Msgs] [Msg 0] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg 1] [Num of Tlv's] [T] [L] [V] [T] [L] [V] .. [Msg n] [Num of Tlv's] [T] [L] [V] [T] [L] [V] ..\n\n"
			+ "Total message categories range from C0 to C4 where each category corresponds "
			+ "to a specific Level 2 debug logging event as explained below\n\n"
			+ "C0: System L2 Debug Event (phNfc_sSysL2DebugMsgs_t)\n"
			+ "Following are the 9 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: eDebMgmtL2State\n"
			+ "Tag 0x03: eDebMgmtL2ModDet\n"
			+ "Tag 0x04: eDebMgmtL2Tech\n"
			+ "Tag 0x05: wAmsAgcRegValue\n"
			+ "Tag 0x06: bADCRegValue\n"
			+ "Tag 0x07: wRssiInterpolatedinfo\n"
			+ "Tag 0x08: bCliffHwStatus\n\n"

			+ "C1: Felica Cmd Event (phNfc_sSysL2FelicaCmdEvent_t)\n"
			+ "Following are the 5 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: bFelicaCmd\n"
			+ "Tag 0x03: bExtraDebugInfo\n"
			+ "Tag 0x04: wRssiInterpolatedinfo\n\n"

			+ "C2: Felica Response Event (phNfc_sSysL2FelicaRsp_t)\n"
			+ "Following are the 5 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: bFelicaRsp\n"
			+ "Tag 0x03: bExtraDebugInfo\n"
			+ "Tag 0x04: wFelicaRspStatusFlag\n\n"

			+ "C3: Felica System Code Event (phNfc_sSysL2FelicaSysCode_t)\n"
			+ "Following are the 3 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: wSystemCode\n\n"

			+ "C4: Felica Misc event entry format (phNfc_sSysL2FelicaMiscEvent_t)\n"
			+ "Following are the 4 tag types shared as TVLs with this message category\n"
			+ "Tag 0x00: wTimeStampMillisec\n"
			+ "Tag 0x01: wTimeStampMicrosec\n"
			+ "Tag 0x02: eFelicaMiscEvent\n"
			+ "Tag 0x03: bExtraDebugInfo\n\n"

			+ "Level 3 Debug event:\n\n"
			+ "[Number of Tlv's] [T] [L] [V] [T] [L] [V] [T] [L] [V] ..\n\n"
			+ "Following is the tag type shared as TVL with the L3 debug message\n"
			+ "Tag 0x00: eDebMgmtL3TechDet\n", 1, true);

	public void getNfccEventsCMD(int mode, String cmd, int verbosity,
			String[] params) {

		if (!execute(mode, cmd, params, getNfccEventSpec))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// Without --timeout this throws before anything is sent, so the template is never sent
		// with the bytes left over from an earlier call.
		if (nfccEvtTimeoutDataOption.isSet()) {

			// timeout in milliseconds, written big-endian into bytes 5 and 6
			int maxTimeout = (nfccEvtTimeoutData.getInt()) * 1000;
			// Bytes 5 and 6 hold the timeout in milliseconds. The 1-65 second range keeps it
			// within 16 bits: 65 s gives 65000 = 0xFDE8, so byte 5 = 0xFD and byte 6 = 0xE8. The
			// default of 1 s gives 0x03E8.
			getNfccEventMwApdu[5] = (byte) (maxTimeout >>> 8 & 0xff);
			getNfccEventMwApdu[6] = (byte) (maxTimeout >>> 0 & 0xff);

		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect input");
		}

		sendNative(cmd, getNfccEventMwApdu);
	}

	public void resetNfccEventsCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}

		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Reset the NFCC Event queue.\n");
			}
			return;
		}
		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		sendNative(cmd, resetNfccEventMwApdu);
	}

	public void getSeAtrMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
		}
		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell
				.println("Retrieves the ATR(Answer to Request) from Secure element.\n");
			}
			return;
		}
		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		sendNative(cmd, getSeAtrMwApdu);
	}

	static Option pwrStateSwitchOn = new Option("--disableSwitchedOn", 'o',
			"Disable Switched ON state", null);
	static Option pwrStateSwitchOff = new Option("--disableSwitchedOff", 'f',
			"Disable Switched OFF state", null);
	static Option pwrStateBatteryOff = new Option("--disableBatteryOff", 'b',
			"Disable Battery OFF state", null);
	/**
	 * One StringData is shared by the three --se options. Whichever routing command ran its parse
	 * last decides the value that each method reads.
	 */
	static StringData hSecureElement = new StringData("ese|uicc|host|icefall",
			null, null);
	static Option hSecureElementTechOption = new Option("--se", 's',
			"Select the Secure Element.", hSecureElement);
	static StringData rfTechBased = new StringData("A|B|F", null, null);
	/**
	 * The short option 't' is also used by --timeout. The two options are in different option
	 * sets, so they do not clash.
	 */
	static Option rfTechBasedOption = new Option(
			"--tech",
			't',
			"Supported RF Technologies.\n" + "\t- A = NFC A technology  \n"
			+ "\t- B = NFC B technology  \n"
			+ "\t- F = NFC F technology", rfTechBased);
	/**
	 * The description says an entry only takes effect after 'set-nfc-routing-table' is called.
	 * This command only stages the entry.
	 */
	static OptionSet rtngTableTechBasedOpts = new OptionSet(new Option[] {
		hSecureElementTechOption, rfTechBasedOption, pwrStateSwitchOn,
		pwrStateSwitchOff, pwrStateBatteryOff },
		"Configure a Technology-based routing table entry up to 50.\n"
	+ "A call to 'set-nfc-routing-table' is needed to apply the configuration.\n");

	public void addRtngTableRfTechMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (!execute(mode, cmd, params, rtngTableTechBasedOpts))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// The codes for each Secure Element are host 0x01, uicc 0x02, ese 0x03 and icefall 0x04.
		// The same mapping appears in all three routing commands and must stay the same in each of
		// them.
		if (hSecureElement.getString().equalsIgnoreCase("ese")) {
			addRtngTableTechMwApdu[4] = (byte) 0x03;
		} else if (hSecureElement.getString().equalsIgnoreCase("uicc")) {
			addRtngTableTechMwApdu[4] = (byte) 0x02;
		} else if (hSecureElement.getString().equalsIgnoreCase("host")) {
			addRtngTableTechMwApdu[4] = (byte) 0x01;
		} else if (hSecureElement.getString().equalsIgnoreCase("icefall")) {
			addRtngTableTechMwApdu[4] = (byte) 0x04;
		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect hSecureElement input");
		}

		// Technology codes are A 0x00, B 0x01 and F 0x02. They are compared without regard to
		// case, so "a" and "A" give the same code.
		if (rfTechBased.getString().equalsIgnoreCase("A")) {
			addRtngTableTechMwApdu[5] = (byte) 0x00;
		} else if (rfTechBased.getString().equalsIgnoreCase("B")) {
			addRtngTableTechMwApdu[5] = (byte) 0x01;
		} else if (rfTechBased.getString().equalsIgnoreCase("F")) {
			addRtngTableTechMwApdu[5] = (byte) 0x02;
		} else {
			throw new IllegalArgumentException(
					"["
					+ cmd
					+ "] IllegalArgumentException: incorrect Technology Based only [A|B|F]");
		}

		// Each power-state flag disables that state. An option that is set writes 0x00, and one
		// that is absent writes 0x01 (enabled). All three bytes are written on every call, so
		// flags from an earlier call do not carry over.
		if (pwrStateSwitchOn.isSet()) {
			addRtngTableTechMwApdu[6] = (byte) 0x00;
		} else {
			addRtngTableTechMwApdu[6] = (byte) 0x01;
		}

		if (pwrStateSwitchOff.isSet()) {
			addRtngTableTechMwApdu[7] = (byte) 0x00;
		} else {
			addRtngTableTechMwApdu[7] = (byte) 0x01;
		}

		if (pwrStateBatteryOff.isSet()) {
			addRtngTableTechMwApdu[8] = (byte) 0x00;
		} else {
			addRtngTableTechMwApdu[8] = (byte) 0x01;
		}

		sendNative(cmd, addRtngTableTechMwApdu);
	}

	static Option hSecureElementProtocolOption = new Option("--se", 's',
			"Select the Secure Element.", hSecureElement);
	static StringData rfProtocolBased = new StringData(
			"unknown|t1t|t2t|t2t|isodep|nfcdep|7816Aid", null, null);
	static Option rfProtocolBasedOption = new Option(
			"--protocol",
			'p',
			"Supported RF Protocols.\n"
			+ "\t* unknown = Protocol is not known \n"
			+ "\t* t1t = Type 1 Tag protocol \n"
			+ "\t* t2t = Type 2 Tag protocol \n"
			+ "\t* t3t = Type 3 Tag protocol \n"
			+ "\t* isodep = ISO DEP protocol \n"
			+ "\t* nfcdep = NFC DEP protocol (already in use incase of DH-NFCEE) \n"
			+ "\t* 7816Aid = Protocol 7816Aid", rfProtocolBased);
	static OptionSet rtngTableProtocolBasedOpts = new OptionSet(
			new Option[] { hSecureElementProtocolOption,
				rfProtocolBasedOption, pwrStateSwitchOn,
				pwrStateSwitchOff, pwrStateBatteryOff },
				"Configure a Protocol-based routing table entry up to 50.\n"
			+ "A call to 'set-nfc-routing-table' is needed to apply the configuration.\n");

	public void addRtngTableRfProtocolMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (!execute(mode, cmd, params, rtngTableProtocolBasedOpts))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		if (hSecureElement.getString().equalsIgnoreCase("ese")) {
			addRtngTableProtocolMwApdu[4] = (byte) 0x03;
		} else if (hSecureElement.getString().equalsIgnoreCase("uicc")) {
			addRtngTableProtocolMwApdu[4] = (byte) 0x02;
		} else if (hSecureElement.getString().equalsIgnoreCase("host")) {
			addRtngTableProtocolMwApdu[4] = (byte) 0x01;
		} else if (hSecureElement.getString().equalsIgnoreCase("icefall")) {
			addRtngTableProtocolMwApdu[4] = (byte) 0x04;
		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect hSecureElement input");
		}

		// The protocol codes run from 0x00 to 0x05, and 7816Aid is 0xA0. Byte 5 holds the
		// protocol, which takes the place of the technology byte used by the technology-based
		// entry.
		if (rfProtocolBased.getString().equalsIgnoreCase("unknown")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x00;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("t1t")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x01;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("t2t")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x02;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("t3t")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x03;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("isodep")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x04;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("nfcdep")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0x05;
		} else if (rfProtocolBased.getString().equalsIgnoreCase("7816Aid")) {
			addRtngTableProtocolMwApdu[5] = (byte) 0xA0;
		} else {
			throw new IllegalArgumentException(
					"["
					+ cmd
					+ "] IllegalArgumentException: incorrect Protocol Based only [unknown|t1t|t2t|t2t|isodep|nfcdep]");
		}

		if (pwrStateSwitchOn.isSet()) {
			addRtngTableProtocolMwApdu[6] = (byte) 0x00;
		} else {
			addRtngTableProtocolMwApdu[6] = (byte) 0x01;
		}

		if (pwrStateSwitchOff.isSet()) {
			addRtngTableProtocolMwApdu[7] = (byte) 0x00;
		} else {
			addRtngTableProtocolMwApdu[7] = (byte) 0x01;
		}

		if (pwrStateBatteryOff.isSet()) {
			addRtngTableProtocolMwApdu[8] = (byte) 0x00;
		} else {
			addRtngTableProtocolMwApdu[8] = (byte) 0x01;
		}

		sendNative(cmd, addRtngTableProtocolMwApdu);
	}

	static Option hSecureElementAidlOption = new Option("--se", 's',
			"Select the Secure Element.", hSecureElement);
	static StringData aidBased = new StringData(
			"A string(hex) containing AID (5-16 bytes)", null, null);
	static Option aidBasedOption = new Option("--aid", 'a',
			"Aid based routing value", aidBased);
	static StringData hSecureElement1 = new StringData("ese|uicc|host|none",
			null, null);
	static Option sePriority1Option = new Option("--priority1", '1',
			"Secure Element to which Priority 1 to be given.", hSecureElement1);
	static StringData hSecureElement2 = new StringData("ese|uicc|host|none",
			null, null);
	static Option sePriority2Option = new Option("--priority2", '2',
			"Secure Element to which Priority 2 to be given.", hSecureElement2);
	static StringData hSecureElement3 = new StringData("ese|uicc|host|none",
			null, null);
	static Option sePriority3Option = new Option("--priority3", '3',
			"Secure Element to which Priority 3help to be given.",
			hSecureElement3);

	static OptionSet rtngTableAidBasedOpts = new OptionSet(new Option[] {
		hSecureElementAidlOption, aidBasedOption, pwrStateSwitchOn,
		pwrStateSwitchOff, pwrStateBatteryOff },
		"Configure a Aid-based routing table entry up to 50.\n"
	+ "A call to 'set-nfc-routing-table' is needed to apply the configuration.\n");

	public void addRtngTableAidMwCMD(final int mode, final String cmd,
			final int verbosity, final String[] params) {
		if (!execute(mode, cmd, params, rtngTableAidBasedOpts))
			return;

		if (JCShell.card == null) {
			JCShell
			.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// header, SE id, three power states, AID length, then the AID bytes
		byte[] addRtngTableAidMwApdu_Var = new byte[3 + addRtngTableAidMwApdu.length
		                                            + aidBased.getString().length() / 2 + 1 + 1];

		// Only the four header bytes come from the shared template. The rest of this buffer is
		// built new for each call, so addRtngTableAidMwApdu itself is never changed.
		addRtngTableAidMwApdu_Var[0] = addRtngTableAidMwApdu[0];
		addRtngTableAidMwApdu_Var[1] = addRtngTableAidMwApdu[1];
		addRtngTableAidMwApdu_Var[2] = addRtngTableAidMwApdu[2];
		addRtngTableAidMwApdu_Var[3] = addRtngTableAidMwApdu[3];

		if (hSecureElement.getString().equalsIgnoreCase("ese")) {
			addRtngTableAidMwApdu_Var[4] = (byte) 0x03;
		} else if (hSecureElement.getString().equalsIgnoreCase("uicc")) {
			addRtngTableAidMwApdu_Var[4] = (byte) 0x02;
		} else if (hSecureElement.getString().equalsIgnoreCase("host")) {
			addRtngTableAidMwApdu_Var[4] = (byte) 0x01;
		} else if (hSecureElement.getString().equalsIgnoreCase("icefall")) {
			addRtngTableAidMwApdu_Var[4] = (byte) 0x04;
		} else {
			throw new IllegalArgumentException("[" + cmd
					+ "] IllegalArgumentException: incorrect hSecureElement input");
		}

		// Here the power-state bytes are at 5-7, one lower than in the technology and protocol
		// commands, because an AID entry has no technology or protocol byte.
		if (pwrStateSwitchOn.isSet()) {
			addRtngTableAidMwApdu_Var[5] = (byte) 0x00;
		} else {
			addRtngTableAidMwApdu_Var[5] = (byte) 0x01;
		}

		if (pwrStateSwitchOff.isSet()) {
			addRtngTableAidMwApdu_Var[6] = (byte) 0x00;
		} else {
			addRtngTableAidMwApdu_Var[6] = (byte) 0x01;
		}

		if (pwrStateBatteryOff.isSet()) {
			addRtngTableAidMwApdu_Var[7] = (byte) 0x00;
		} else {
			addRtngTableAidMwApdu_Var[7] = (byte) 0x01;
		}

		// The length byte is the number of hex characters divided by two, rounded down. For
		// example, "A000000003" has 10 characters and gives 5, and its AID bytes start at index 9.
		// An odd trailing digit is not counted.
		addRtngTableAidMwApdu_Var[8] = (byte) (aidBased.getString().length() / 2);
		populateBytes(aidBased.getString(), addRtngTableAidMwApdu_Var, 9,
				aidBased.getString().length() / 2);
		// The assembled buffer is printed as hex before it is sent, so the exact bytes can be
		// compared with what the terminal receives.
		JCShell.println("add-rtng-aid :" + bytesToHex(addRtngTableAidMwApdu_Var));

		sendNative(cmd, addRtngTableAidMwApdu_Var);
		addRtngTableAidMwApdu_Var = null;
		Runtime.getRuntime().gc();

	}

    // MEMBERS =================================================================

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
    
    /**
     * enable and disable map to CID bytes 1 and 0 in setDynRfProtCMD.
     */
    // OPTIONS - Set_CE_HostEmuA ================================================
    // -------------------------------------------------------------------------
    static StringData enableCID = new StringData("enable|disable", null, null);
    static Option enableCIDOption = new Option( "--cid", 'c', "CID.", enableCID);
    /**
     * These hold the hex strings for the ISO 14443-A parameters. setDynRfProtCMD takes their
     * lengths as twice the byte counts.
     */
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
    /**
     * The accepted rates map to codes 0-3 in setDynRfProtCMD.
     */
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
    static Option iso14443B_atqresOption = new Option( "--atqres", (char) 0,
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

	// --------------------------------------------------------------------------
	// getCeEventsCMD implementation
	// --------------------------------------------------------------------------

	static ArgBlock getCeEventSpec = new ArgBlock(
			new ArgEater[] { eventTimeoutDataOption },
			"Capture any CE event that might be generated.\n"
					+ "This Event is returned by NUT in the TLV format 'A5 01 <dev Type found>'",
			1, true);

	public void getCeEventsCMD(int mode, String cmd, int extra, String[] args) {
		if (!execute(mode, cmd, args, getCeEventSpec)) {
			return;
		}

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}
		// The timeout (1-400 s) goes into bytes 5-6 of the shared APDU, high byte first: 300 gives
		// 0x01 0x2C. Both bytes are rewritten on every call, so no value carries over from a
		// previous call.
		if (eventTimeoutDataOption.isSet()) {
			int to = eventTimeoutData.getInt();
			getCeEventApdu[5] = (byte) ((to >>> 8) & 0xFF);
			getCeEventApdu[6] = (byte) ((to >>> 0) & 0xFF);
		} else {
			throw new IllegalArgumentException(
					"[" + cmd + "] IllegalArgumentException: incorrect input");
		}
		sendNative(cmd, getCeEventApdu);
	}

	// ------------------------------------------------------------------------------------------------
	// setNciLogCMD implementation
	// ------------------------------------------------------------------------------------------------
	static StringData nciMode = new StringData("on|off",
			"enable/disable NCI Logging", null);
	static Option parserOption = new Option("--parser", 'p',
			"Enable NCI Parser", null);
	static Option timeStampOption = new Option("--timestamp", 't',
			"Enable TimeStamp is supportted by MW", null);

	static ArgBlock nciSpec = new ArgBlock(new ArgEater[] { nciMode,
			parserOption },
			"This function enable/disable the NUT NCI logging output.\n", 1,
			false);

	public void setNciLogCMD(int mode, String cmd, int extra, String[] args) {
		if (!execute(mode, cmd, args, nciSpec)) {
			return;
		}

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}

		// on/off are matched ignoring case and written to byte 3 of the shared APDU. Byte 4 is
		// always rewritten too, so the parser flag never keeps a value from a previous call.
		if (nciMode.getString().equalsIgnoreCase("on")) {
			setNciLogApdu[3] = (byte) 0x01;
		} else if (nciMode.getString().equalsIgnoreCase("off")) {
			setNciLogApdu[3] = (byte) 0x00;
		} else {
			throw new IllegalArgumentException(
					"[" + cmd + "] IllegalArgumentException: incorrect input");
		}

		if (parserOption.isSet()) {
			setNciLogApdu[4] = (byte) 0x01;
		} else {
			setNciLogApdu[4] = (byte) 0x00;
		}

		if (timeStampOption.isSet()) {
			setNciLogApdu[5] = (byte) 0x01;

		} else {
			setNciLogApdu[5] = (byte) 0x00;
		}

		sendNative(cmd, setNciLogApdu);
	}

	// ------------------------------------------------------------------------------------------------
	// remoteDevReceiveMwCMD implementation
	// ------------------------------------------------------------------------------------------------
	public void remoteDevReceiveMwCMD(int mode, String cmd, int extra,
			String[] args) {

		// Mode 1 is not supported, and modes 2 and 3 only print usage (3 adds the help text). Any
		// other mode sends the command.
		if (mode == 1)
			JCShellPlugin.throwModeNotSupported(mode);

		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("Receive data from initiator at target side.\n"
						+ "byte array returned by NUT in the following format : \n"
						+ "\t<data received><9000>");
			}
			return;
		}
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}

		sendNative(cmd, remotedevReceiveMwApdu);
	}

	// ------------------------------------------------------------------------------------------------
	// remoteDevSendMwCMD implementation
	// ------------------------------------------------------------------------------------------------

	static JCApduData sendData = new JCApduData("command", "Data to be send",
			null);

	static Option sendDataOption = new Option("--data", 'd',
			"data bytes array.", sendData);

	static ArgBlock sendDataSpec = new ArgBlock(
			new ArgEater[] { sendDataOption }, "send data to initiator from target.");

	public void remoteDevSendMwCMD(int mode, String cmd, int extra,
			String[] args) {
		if (!execute(mode, cmd, args, sendDataSpec))
			return;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}
		// Two hex characters per byte, so "0102A0" gives 3 and an odd trailing character is
		// dropped. Fewer than two characters is rejected.
		int lengthData = sendData.getString().length() / 2;
		if (lengthData <= 0) {
			throw new IllegalArgumentException(
					"[" + cmd + "] IllegalArgumentException: incorrect input");
		}

		// Layout: four header bytes copied from remotedevSendMwApdu, two length bytes at 4-5 (high
		// byte first), then the data from byte 6.
		byte[] toSend = new byte[remotedevSendMwApdu.length + 2 + lengthData];
		toSend[0] = remotedevSendMwApdu[0];
		toSend[1] = remotedevSendMwApdu[1];
		toSend[2] = remotedevSendMwApdu[2];
		toSend[3] = remotedevSendMwApdu[3];

		// add Lc
		toSend[4] = (byte) ((lengthData >>> 8) & 0xFF);
		toSend[5] = (byte) ((lengthData >>> 0) & 0xFF);
		// add data to be send
		populateBytes(sendData.getString(), toSend, 6, lengthData);
		sendNative(cmd, toSend);
		toSend = null;
		Runtime.getRuntime().gc();

	}

	// ------------------------------------------------------------------------------------------------
	// remoteDevTransceiveMwCMD implementation
	// ------------------------------------------------------------------------------------------------

	static StringData iso15693CmdData = new StringData(
			"[raw|cmd]",
			"\n- 'raw': This command sends the data buffer directly to the remote device\n"
					+ "- 'cmd': This command is used to access the card to the remote device\n",
			null);

	static Option iso15693OCmdption = new Option("--iso15693", 'i',
			"Available ISO15693 Commands", iso15693CmdData);

	static StringData felicaCmdData = new StringData("[raw|check|update]",
			"- 'raw'   : This command sends the data buffer directly to the remote device\n"
					+ "- 'check' : This command checks the data from the Felica remote device\n"
					+ "- 'update': This command updates the data onto the Felica remote device\n",
			null);

	static Option felicaCmdption = new Option("--felica", 'f',
			"Available Felica Commands", felicaCmdData);

	static StringData mifareCmdData = new StringData("[raw]",
			"\n- 'raw': This command performs raw transcations\n"
					+ "Data shall contain formatted raw buffer based on MIFARE commands type used.\n"
					+ "Formatted buffer shall follow below formating scheme.\n"
					+ "CmdType+ Block No + CommandSpecific data + 2 byte CRC\n"
					+ "Ex: With  Write  4 byte command  on block 8 looks as: "
					+ "0xA2,0x08,0x01,0x02,0x03,0x04,CRC1,CRC2", null);

	static Option mifareCmdption = new Option("--mifare", 'm',
			"Available ISO15693 Commands", mifareCmdData);

	static OptionSet cmdListSpec = new OptionSet(new Option[] { iso15693OCmdption,
			felicaCmdption, mifareCmdption },
			"Command strucuture for Remote device.\n");

	static ArgBlock transceiveDataSpec = new ArgBlock(new ArgEater[] {
			sendData, cmdListSpec }, "Allows to send data to and receive data from the target selected by LibNfc client "
			+ "while acting as Reader.\n");
	
	public void remoteDevTransceiveMwCMD(int mode, String cmd, int extra,
			String[] args) {
		if (!execute(mode, cmd, args, transceiveDataSpec))
			return;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}
		String strData = sendData.getString();
		int lengthData = strData.length();
		if (verbose) {
			JCShell.println("[" + cmd + "] String lenghtData = " + lengthData
					+ " bytes lenghtData = " + (lengthData / 2));
		}

		// Two hex characters make one byte, and integer division drops an odd last character:
		// "0102A" gives 2.
		lengthData = sendData.getString().length() / 2;
		if (lengthData <= 0) {
			throw new IllegalArgumentException(
					"[" + cmd + "] IllegalArgumentException: incorrect input");
		}

		// Layout: bytes 0-3 header, 4 technology, 5 sub-command, 6-7 data length, then the data
		// from byte 8. If none of the technology branches matches, bytes 4 and 5 stay 0, the same
		// as iso15693 raw.
		byte[] toSend = new byte[remotedevTransceiveMwApdu.length + 2 + lengthData];

		// Byte 4 selects the technology (0 iso15693, 1 felica, 2 mifare) and byte 5 the
		// sub-command within it. iso15693 and felica together are rejected.
		if (!iso15693CmdData.getString().equalsIgnoreCase("")
				&& !felicaCmdData.getString().equalsIgnoreCase("")) {
			throw new IllegalArgumentException("["
					+ cmd
					+ "] IllegalArgumentException: only one command input alowed : iso15693 or felica");
		} else if (!iso15693CmdData.getString().equalsIgnoreCase("")) {
			toSend[4] = 0x00;
			if (iso15693CmdData.getString().equalsIgnoreCase("raw")) {
				toSend[5] = 0x00;
			} else if (iso15693CmdData.getString().equalsIgnoreCase("cmd")) {
				toSend[5] = 0x01;
			} else {
				throw new IllegalArgumentException(
						"["
								+ cmd
								+ "] IllegalArgumentException: incorrect iso15693 input");
			}
		} else if (!felicaCmdData.getString().equalsIgnoreCase("")) {
			toSend[4] = 0x01;
			if (felicaCmdData.getString().equalsIgnoreCase("raw")) {
				toSend[5] = 0x00;
			} else if (felicaCmdData.getString().equalsIgnoreCase("check")) {
				toSend[5] = 0x01;
			} else if (felicaCmdData.getString().equalsIgnoreCase("update")) {
				toSend[5] = 0x02;
			} else {
				throw new IllegalArgumentException(
						"["
								+ cmd
								+ "] IllegalArgumentException: incorrect felica input");
			}
		}

		// Checked after iso15693 and felica, so mifare overwrites bytes 4 and 5 when combined with
		// either of them.
		if (!mifareCmdData.getString().equalsIgnoreCase("")) {
			toSend[4] = 0x02;
			if(mifareCmdData.getString().equalsIgnoreCase("raw")){
				toSend[5] = 0x00;
			}
			else{
				throw new IllegalArgumentException(
						"["
								+ cmd
								+ "] IllegalArgumentException: incorrect mifare input");
			}
		}
		
		toSend[0] = remotedevTransceiveMwApdu[0];
		toSend[1] = remotedevTransceiveMwApdu[1];
		toSend[2] = remotedevTransceiveMwApdu[2];
		toSend[3] = remotedevTransceiveMwApdu[3];
		

		// add Lc
		toSend[6] = (byte) ((lengthData >>> 8) & 0xFF);
		toSend[7] = (byte) ((lengthData >>> 0) & 0xFF);

		// add data to be send
		populateBytes(sendData.getString(), toSend, 8, lengthData);

		if (verbose) {
			JCShell.println("[" + cmd + "] /send " + bytesToHex(toSend));
		}

		sendNative(cmd, toSend);

		toSend = null;
		
		Runtime.getRuntime().gc();


	}

	// ------------------------------------------------------------------------------------------------
	// runScriptCMD implementation
	// ------------------------------------------------------------------------------------------------

	static StringData portArg = new StringData("port", null, null);

	static Option portOption = new Option("--port", 'p',
			"internal server port", portArg);

	static Option externalOption = new Option("--external", 'e',
			"Start new JCShell in a Terminal", null);

	static FileData scriptfileArg = new FileData("script_file", "script_file",
			"filepath to jcshell script", false, 1);

	static Option scriptOption = new Option("--script", 's', "script file",
			scriptfileArg);
	static StringData paramArg = new StringData("argument", null, null);

	static Option paramOption = new Option("--arg", 'a', "option", paramArg);

	static OptionSet extScriptOpts = new OptionSet(new Option[] {
			portOption, externalOption, scriptOption, paramOption }, null);

	static ArgBlock scriptSpec = new ArgBlock(new ArgEater[] { extScriptOpts },
			"Start a new instance of JCShell to run the specified jcshell script.", 1, true);

	public void runScriptCMD(int mode, String cmd, int extra, String[] args) {

		if (!execute(mode, cmd, args, scriptSpec))
			return;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}

		// Compute the length of the buffer handed to the script runner
		int toSendlength = runScriptMwApdu.length;

		// length port value
		if (portOption.isSet()) {
			toSendlength = toSendlength + 1 + portArg.getString().length();
		} else {
			toSendlength = toSendlength + 5; // default port value "0000"
		}
		
		// Script file option
		if (scriptOption.isSet()) {
			toSendlength = toSendlength + 1 + scriptfileArg.getString().length();
		}
		
		// Script argument option
		if (paramOption.isSet()) {
			toSendlength = toSendlength + 1 + paramArg.getString().length();
		}
		
		// Terminal Mode
		toSendlength = toSendlength +1;
		
		// Lc
		toSendlength = toSendlength +1 ;

		byte[] toSend = new byte[toSendlength];
		int pos = 0;
		toSend[pos++] = runScriptMwApdu[0];
		// The total length fits one byte only up to 255, and (byte) keeps just the low 8 bits.
		toSend[pos++] = (byte) toSendlength;

		// set port value
		if (portOption.isSet()) {
			toSend[pos++] = (byte) (portArg.getString().length());
			stringToHex(portArg.getString(), toSend, pos);
			pos = pos + portArg.getString().length();
		} else {
			// Default port: length 4 followed by ASCII '0' four times.
			toSend[pos++] = (byte) 0x04;
			toSend[pos++] = (byte) 0x30;
			toSend[pos++] = (byte) 0x30;
			toSend[pos++] = (byte) 0x30;
			toSend[pos++] = (byte) 0x30;
		}

		// set Terminal Mode
		if (externalOption.isSet()) {
			toSend[pos++] = (byte) 0x01;
		} else {
			toSend[pos++]= (byte) 0x00;
		}
		
		// set script file name
		toSend[pos++] = (byte)scriptfileArg.getString().length();
		stringToHex(scriptfileArg.getString(), toSend, pos);

		// set script argument
		if (paramOption.isSet()) {
			// Only here does pos move past the script name, so the argument length byte lands
			// right after it.
			pos = pos + scriptfileArg.getString().length();
			toSend[pos++] = (byte) (paramArg.getString().length());
			stringToHex(paramArg.getString(), toSend, pos);
		}

		 if(runScript(toSend,toSend.length)){
		 // Status word 9000 when the shell was launched, 64FF otherwise.
		 JCShell.card.getTerminal().setLastResponse(new byte[]{ (byte) 0x90, 0x00 });
		 }else{
		 JCShell.card.getTerminal().setLastResponse(new byte[]{ (byte) 0x64, (byte) 0xFF });
		 }

		toSend = null;
		Runtime.getRuntime().gc();

	}

	private Boolean jcshellStarted = false;

	private Boolean runScript(byte[] toSend, final int len) {
		Boolean result = false;
		jcshellStarted = false;
		// Remove any leftover .NutSync and .NutMsg files
		File nutSyncFile = new File(".NutSync");
		if(nutSyncFile.exists()){
			nutSyncFile.delete();
		}
		
		File nutMsgFile = new File(".NutMsg");
		if(nutMsgFile.exists()){
			nutMsgFile.delete();
		}
		

		Thread t = new Thread() {

			@Override
			public void run() {

				String fileName;
				String options = "";

				int startname;
				int startOpts;
				int lenghtName;
				int lastIndex;

				String currentWorkDir = System.getProperty("user.dir");
				
				// The script file name length follows the port field and the terminal mode byte
				lastIndex = len - 1;
				// The buffer reads: bytes 0-1 header and total length, byte 2 port length n, then
				// n port bytes, the terminal mode byte and the script name length. With the
				// default four-character port, parsing starts at 8.
				startOpts = 4 + (toSend[2] & 0xFF);

				byte[] fileNameBytes = null;
				byte[] optionBytes = null;
				
				Runtime runtime = Runtime.getRuntime();
				try {
					// Extract Script file Name
					lenghtName = (toSend[startOpts] & 0xFF);
					fileNameBytes = new byte[lenghtName];
					startOpts++;
					System.arraycopy(toSend, startOpts, fileNameBytes, 0,
							lenghtName);
					startname = startOpts + lenghtName;

					fileName = new String(fileNameBytes, "UTF-8");

					// extract script argument
					if (startname < lastIndex) {
						lenghtName = toSend[startname];
						startname++;
						optionBytes = new byte[lenghtName];
						System.arraycopy(toSend, startname, optionBytes, 0,
								lenghtName);
						options = new String(optionBytes, "UTF-8");
					}

					// Call jnut.sh
					jcshellStarted = true;
					String os = System.getProperty("os.name").toLowerCase();

					// "nux" matches Linux. The "nix" branch below is only reached by names that
					// contain neither "mac" nor "nux".
					if (os.contains("mac") || os.contains("nux")) {
						try {
							String[] optionsList = options.split(" ");
							String[] scriptArg = new String[(5 + optionsList.length)];

							scriptArg[0] = "/bin/sh";
							scriptArg[1] = currentWorkDir + "/jnut.sh";
							scriptArg[2] = "-n";
							scriptArg[3] = "-f";
							scriptArg[4] = fileName;

							for (int i = 0; i < optionsList.length; i++) {
								scriptArg[i + 5] = optionsList[i];
							}

							
							Process p = runtime.exec(scriptArg);
							// Get shell error stream and input stream
							String s = null;
							BufferedReader bri = new BufferedReader(
									new InputStreamReader(p.getInputStream()));
							final BufferedReader bre = new BufferedReader(
									new InputStreamReader(p.getErrorStream()));
							Thread errReader = new Thread() {
								@Override
								public void run() {
									try {
										String e;
										while ((e = bre.readLine()) != null) {
											System.out.println(ANSI_LYELLOW + "[  JCShell  ] | " + e
													+ ANSI_RESET);
										}
										bre.close();
									} catch (IOException ioe) {
										ioe.printStackTrace();
									}
								}
							};
							errReader.start();
							// Standard output and standard error are drained at the same time; each
							// line is prefixed so it can be told apart from this shell's own
							// output.
							while ((s = bri.readLine()) != null) {
								  System.out.println("[  "+ ANSI_LCYAN +"JCShell"+ ANSI_RESET+"  ] | "+ s);
								System.out.flush();
							}
							bri.close();
							errReader.join();
							p.waitFor();

						} catch (Exception ex) {
							ex.printStackTrace();
							System.out.println(ANSI_RED + "[  JCShell  ] | " + ex.getMessage()
									+ ANSI_RESET);
						} finally {
							fileName = null;
							options = null;
							fileNameBytes = null;
							optionBytes = null;
							runtime.gc();
						}
					} else if (os.contains(new String("nix"))) {
						System.out.println("UNIX");
						throw new JCException(-6, null,
								"UNIX OS not yet supported!");

					} else if (os.contains(new String("win"))) {
						System.out.println("WINDOWS");
						throw new JCException(-6, null,
								"WINDOWS OS not yet supported!");
					} else {
						throw new JCException(-6, null,
								"unKnow OS");
					}
				} catch (Exception ex) {
					logMessage(
							"run-script : something went wrong: "
									+ ex.getMessage(), 1);
					ex.printStackTrace();
					throw new JCException(-6, null,
							"something went wrong : " + ex.getMessage());
				} finally {
					fileNameBytes = null;
					options = null;
					fileName = null;
					fileNameBytes = null;
					optionBytes = null;
					runtime.gc();
				}

			}
		};

		t.start();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The result only says whether the worker thread reached the launch step within the 200 ms
		// sleep above. It does not say whether the script ran or succeeded. Exceptions thrown
		// inside the thread end that thread and never reach this caller.
		result = jcshellStarted;
		return result;
	}

	// ------------------------------------------------------------------------------------------------
	// jcshellWaitCMD implementation
	// ------------------------------------------------------------------------------------------------
	private Boolean jschellWaitTimeout = false;

	static Option waitOpts = new Option("--timeout", 't',
			"max-timeout value in secs.", timeoutData);

	static ArgBlock waitOptsSpec = new ArgBlock(new ArgEater[] { waitOpts },
			"The script invoking this operation is suspended until another process invokes 'jcshell-signal'");

	public void jcshellWaitCMD(int mode, String cmd, int extra, String[] args) {
		if (!execute(mode, cmd, args, waitOptsSpec))
			return;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}

		if (!waitOpts.isSet()) {
			throw new IllegalArgumentException(
					"[" + cmd + "] IllegalArgumentException: incorrect input - timeout missing");
		}

		try {

			File fSync = new File(".NutSync");
			Timer timer = new Timer();
			Boolean unlocked = false;
			// The option is in seconds (0-120), the Timer works in milliseconds; 30 becomes 30000.
			// A timeout of 0 schedules the task with no delay, so the wait ends almost at once
			// unless the flag already exists.
			int timeout = timeoutData.getInt() * 1000;

			// If the flag is already there, no timer is scheduled and the wait ends at once as
			// unlocked.
			if (fSync.exists() == false) {
				jschellWaitTimeout = false;
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						System.out.println("");
						logMessage(ANSI_RED + "jcshell-wait Timeout"
								+ ANSI_RESET, 1);
						jschellWaitTimeout = true;
					}
				}, timeout);
			} else {
				jschellWaitTimeout = true;
				unlocked = true;
			}

			// Polls for the flag every 400 ms until either it appears or the timer task sets the
			// flag variable.
			while (jschellWaitTimeout == false) {
				if (!fSync.exists()) {
					Thread.sleep(400);
				} else {
					timer.cancel();
					jschellWaitTimeout = true;
					unlocked = true;
				}
			}

			timer.cancel();
			System.out.println("");
			// Status words: 9000 when released by a signal, 6409 on timeout, 64EE on any
			// exception. The consumed flag is deleted so the next wait blocks again.
			if (unlocked) {
				if (fSync.exists()) {
					fSync.delete();
				}
				JCShell.card.getTerminal().setLastResponse(
						new byte[] { (byte) 0x90, 0x00 });
			} else {
				JCShell.card.getTerminal().setLastResponse(
						new byte[] { (byte) 0x64, 0x09 });
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			JCShell.card.getTerminal().setLastResponse(
					new byte[] { (byte) 0x64, (byte) 0xEE });
		}
	}

	// ------------------------------------------------------------------------------------------------
	// jcshellSignalCMD implementation
	// ------------------------------------------------------------------------------------------------
	public void jcshellSignalCMD(int mode, String cmd, int extra, String[] args) {

		if (mode == 1)
			JCShellPlugin.throwModeNotSupported(mode);

		if (mode == 3 || mode == 2) {
			JCShell.println("usage: " + cmd);
			if (mode == 3) {
				JCShell.println("The operation resumes exactly one suspended process.\n"
						+ "If no process is suspended, then the signal operation has no effect.\n");
			}
			return;
		}

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, "
					+ "connect to a remote host first.");
		}

		// .NutSync is the hand-off flag read by jcshellWaitCMD. Each call toggles it: a missing
		// flag is created, an existing one is deleted. Two signals before any wait therefore leave
		// no flag behind.
		File fSync = new File(".NutSync");
		if (!fSync.exists()) {
			// The flag is created as a directory. exists() and delete() in jcshellWaitCMD and
			// runScript work on an empty directory just as on a file.
			if (!fSync.mkdirs()) {
				logMessage("jcshell-signal failed to create .NutSync", 1);
				JCShell.card.getTerminal().setLastResponse(
						new byte[] { (byte) 0x64, (byte) 0xFF });
			} else {
				JCShell.card.getTerminal().setLastResponse(
						new byte[] { (byte) 0x90, 0x00 });
			}
		} else {
			fSync.delete();
			if (fSync.exists()) {
				logMessage("jcshell-signal failed to delete .NutSync", 1);
				JCShell.card.getTerminal().setLastResponse(
						new byte[] { (byte) 0x64, (byte) 0xFF });
			} else {
				JCShell.card.getTerminal().setLastResponse(
						new byte[] { (byte) 0x90, 0x00 });
			}
		}
		fSync = null;

	}

	// ------------------------------------------------------------------------------------------------
	// message option definitions
	// ------------------------------------------------------------------------------------------------

	static JCApduData msgData = new JCApduData("Message (255 Max length)",
			null, null);

	static Option msgDataOption = new Option("--message", 'm',
			"Message bytes array representation.", msgData);

	static ArgBlock msgDataSpec = new ArgBlock(
			new ArgEater[] { msgDataOption },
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
		} else {
			resetRfRc633RfApdu[4] = 0;
			resetRfRc633RfApdu[5] = 0;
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
	 * The code option comes from the parent class. Only --data is added here, and its value is a
	 * hex string.
	 */
	static OptionSet ioctlSpec = new OptionSet(new Option[] { ioctlCodeOption, ioctlDataOption },
			"The I/O Control function allows the caller to configure specific functionality provided by the lower layer. Each feature is accessible via a specific IOCTL Code.");

	/**
	 * Builds and sends one NFC IOCTL frame. Layout: bytes 0-2 come from the ioctlApdu header, byte
	 * 3 is the code number, bytes 4-5 are the big-endian payload length, and the payload starts at
	 * byte 6.
	 */
	public void ioctlNfcCMD(int level, String label, int argc, String[] argv) {
		int dataBufferLength = 0;
		String dataBuffer = "";

		// If option parsing fails, the method returns and nothing is sent.
		if (!execute(level, label, argv, ioctlSpec))
			return;
		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		// These three codes take no payload, so --data is not required and the length stays 0.
		// Every other code must carry at least one byte.
		if (!ioctlCode.getString().equalsIgnoreCase("geticefallresistorval")
				&& !ioctlCode.getString().equalsIgnoreCase("dieid")
				&& !ioctlCode.getString().equalsIgnoreCase("getrfcaldatasigned")) {
			if (!ioctlDataOption.isSet()) {
				throw new IllegalArgumentException("[" + label
						+ "] IllegalArgumentException: buffer data missing");
			}
			// Spaces are removed before counting, so "01 02 03" becomes "010203", which gives a
			// length of 3 bytes.
			dataBuffer = ioctlData.getString().replaceAll(" ", "");
			dataBufferLength = dataBuffer.length() / 2;
			// A single hex digit gives 1 / 2 = 0 and is rejected here.
			if (dataBufferLength <= 0) {
				throw new IllegalArgumentException("[" + label
						+ "] IllegalArgumentException: incorrect data input");
			}
		}

		// The 2 extra bytes hold the length field at offsets 4-5.
		byte[] ioctlNfc = new byte[ioctlApdu.length + 2 + dataBufferLength];

		// Only the first three header bytes are copied. Byte 3 is filled from the code table
		// below.
		ioctlNfc[0] = ioctlApdu[0];
		ioctlNfc[1] = ioctlApdu[1];
		ioctlNfc[2] = ioctlApdu[2];

		// These numbers go into the frame as the function selector. Renumbering or reordering them
		// changes what the terminal is asked to do.
		if (ioctlCode.getString().equalsIgnoreCase("download"))
			ioctlNfc[3] = 0;
		else if (ioctlCode.getString().equalsIgnoreCase("dieid"))
			ioctlNfc[3] = 1;
		else if (ioctlCode.getString().equalsIgnoreCase("setrfconfig"))
			ioctlNfc[3] = 2;
		else if (ioctlCode.getString().equalsIgnoreCase("setnxprfconfig"))
			ioctlNfc[3] = 3;
		else if (ioctlCode.getString().equalsIgnoreCase("getnxprfconfig"))
			ioctlNfc[3] = 4;
		else if (ioctlCode.getString().equalsIgnoreCase("getnxprfregs"))
			ioctlNfc[3] = 5;
		else if (ioctlCode.getString().equalsIgnoreCase("geticefallresistorval"))
			ioctlNfc[3] = 6;
		else if (ioctlCode.getString().equalsIgnoreCase("suicawaittimerfoff"))
			ioctlNfc[3] = 7;
		else if (ioctlCode.getString().equalsIgnoreCase("vasexpwaittimerfoff"))
			ioctlNfc[3] = 8;
		else if (ioctlCode.getString().equalsIgnoreCase("setrfcaldatasigned"))
			ioctlNfc[3] = 9;
		else if (ioctlCode.getString().equalsIgnoreCase("getrfcaldatasigned"))
			ioctlNfc[3] = 10;
		else if (ioctlCode.getString().equalsIgnoreCase("setrfconfigsigned"))
			ioctlNfc[3] = 11;
		else if (ioctlCode.getString().equalsIgnoreCase("genaexpwaittimerfoff"))
			ioctlNfc[3] = 12;
		else if (ioctlCode.getString().equalsIgnoreCase("nfccpwrstatetrackcfg"))
			ioctlNfc[3] = 13;
		else if (ioctlCode.getString().equalsIgnoreCase("nfcccrccheckcfg"))
			ioctlNfc[3] = 14;
		else {
			// An unknown code is rejected before anything is sent.
			throw new IllegalArgumentException("[" + label
					+ "] IllegalArgumentException: incorrect ioctlCode input");
		}

		// For this code the length bytes keep the array's zero default and no payload is copied.
		if (!ioctlCode.getString().equalsIgnoreCase("geticefallresistorval")) {
			// Big-endian length, for example 300 bytes is written as 0x01 0x2C.
			ioctlNfc[4] = (byte) ((dataBufferLength >>> 8) & 0xFF);
			ioctlNfc[5] = (byte) ((dataBufferLength >>> 0) & 0xFF);

			// The payload goes directly after the length field.
			populateBytes(dataBuffer, ioctlNfc, 0x06, dataBufferLength);
		}

		sendNative(label, ioctlNfc);
		// The reference is dropped so the buffer can be collected. The JVM is free to ignore the
		// gc request that follows.
		ioctlNfc = null;

		Runtime.getRuntime().gc();
	}

	/**
	 * Each value is a GPIO number and an action, where _0 clears the GPIO and _1 sets it.
	 */
	static StringData ioctlSetSpmiGpio = new StringData(
			"[0_0|0_1|1_0|1_1|2_0|2_1|3_0|3_1|4_0|4_1]",
			"Gpio Code: \n" + "\t0_0 : This is used to Clear SPMI GPIO-0 \n"
					+ "\t0_1 : This is used to Set SPMI GPIO-0 \n"
					+ "\t1_0 : This is used to Clear SPMI GPIO-1 \n"
					+ "\t1_1 : This is used to Set SPMI GPIO-1 \n"
					+ "\t2_0 : This is used to Clear SPMI GPIO-2 \n"
					+ "\t2_1 : This is used to Set SPMI GPIO-2  \n"
					+ "\t3_0 : This is used to Clear SPMI GPIO-3 \n"
					+ "\t3_1 : This is used to Set SPMI GPIO-3  \n"
					+ "\t4_0 : This is used to Clear SPMI GPIO-4 \n"
					+ "\t4_1 : This is used to Set SPMI GPIO-4 \n",
			null);
	static Option ioctlSetSpmiGpioOption = new Option("--gpio", 'g',
			"SPMI GPIO Set/Clear data type to be used with 'setspmigpio'",
			ioctlSetSpmiGpio);

	/* Parameters for Set SPMI Configuration Registers */
	static JCApduData bSpmi_Ctrl = new JCApduData("<1byte>", null, null);
	/**
	 * Each register option takes one byte written as two hex digits. Every one of these is
	 * required by setspmicfgregs.
	 */
	static Option bSpmi_CtrlOption = new Option(
			"--bSpmi_Ctrl",
			'0',
			"This is the value that the slave SPMI controller should use to match transactions and generate ID when using the SPMI bus",
			bSpmi_Ctrl);

	static JCApduData bMaster_Id = new JCApduData("<1byte>", null, null);
	static Option bMaster_IdOption = new Option(
			"--bMaster_Id",
			'1',
			"This is the value that the slave should use when sending Master Write interrupts on the SPMI Bus",
			bMaster_Id);

	static JCApduData bRead_Latency = new JCApduData("<1byte>", null, null);
	static Option bRead_LatencyOption = new Option(
			"--bRead_Latency",
			'2',
			"Each slave device needs to let the Master know of the additional time that the slave device needs to get the data ready for the master during a register read ",
			bRead_Latency);

	static JCApduData bMaster_Irq_Addr = new JCApduData("<1byte>", null, null);
	static Option bMaster_Irq_AddrOption = new Option(
			"--bMaster_Irq_Addr",
			'3',
			"This is the 8b value that is programmed by Host S/W to let the slave know which address to use for interrupt generation",
			bMaster_Irq_Addr);

	static JCApduData bInerrupt_Offset = new JCApduData("<1byte>", null, null);
	static Option bInerrupt_OffsetOption = new Option(
			"--bInerrupt_Offset",
			'4',
			"This is the 8b value that is programmed by Host S/W to let the slave know how much offset to add for the device specific interrupt generation",
			bInerrupt_Offset);

	static JCApduData bSlave_Irq_Addr = new JCApduData("<1byte>", null, null);
	static Option bSlave_Irq_AddrOption = new Option(
			"--bSlave_Irq_Addr",
			'5',
			"This is the 8b value that is programmed by Host S/W to let the slave know which address will be used for triggering interrupt/event at the slave",
			bSlave_Irq_Addr);

	static JCApduData bGroup_Id = new JCApduData("<1byte>", null, null);
	static Option bGroup_IdOption = new Option(
			"--bGroup_Id",
			'1',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bGroup_Id);

	static JCApduData bEvt_Prio_Reg1 = new JCApduData("<1byte>", null, null);
	static Option bEvt_Prio_Reg1Option = new Option(
			"--bEvt_Prio_Reg1",
			'6',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bEvt_Prio_Reg1);

	static JCApduData bEvt_Prio_Reg2 = new JCApduData("<1byte>", null, null);
	static Option bEvt_Prio_Reg2Option = new Option(
			"--bEvt_Prio_Reg2",
			'7',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bEvt_Prio_Reg2);

	static JCApduData bEvt_Prio_Reg3 = new JCApduData("<1byte>", null, null);
	static Option bEvt_Prio_Reg3Option = new Option(
			"--bEvt_Prio_Reg3",
			'8',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bEvt_Prio_Reg3);

	static JCApduData bEvt_Prio_Reg4 = new JCApduData("<1byte>", null, null);
	static Option bEvt_Prio_Reg4Option = new Option(
			"--bEvt_Prio_Reg4",
			'9',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bEvt_Prio_Reg4);

	static JCApduData bArb_Mon = new JCApduData("<1byte>", null, null);
	static Option bArb_MonOption = new Option(
			"--bArb_Mon",
			'A',
			"This is the Timer value that starts when SCLK is inactive. It is used to determine if the SCLK input line has no activity for a programmable period of time",
			bArb_Mon);

	static JCApduData bTimeout = new JCApduData("<1byte>", null, null);
	static Option bTimeoutOption = new Option(
			"--bTimeout",
			'B',
			"TIMEOUT: If there is no activity in the SPMI clock and the SPMI slave FSM is not in the IDLE state, it will time-out and go to IDLE state after this timer expires and reset the slave interface",
			bTimeout);

	static JCApduData bRetry_Cnt = new JCApduData("<1byte>", null, null);
	static Option bRetry_CntOption = new Option(
			"--bRetry_Cnt",
			'C',
			"This is the value that the slave SPMI controller should additionally use to match transactions on the SPMI",
			bRetry_Cnt);

	/**
	 * This whole set is nested as a single entry inside ioctlSpmiSpec.
	 */
	static OptionSet ioctlSetSpmiCfgRegsOption = new OptionSet(new Option[] {
			bSpmi_CtrlOption, bMaster_IdOption, bRead_LatencyOption,
			bMaster_Irq_AddrOption, bInerrupt_OffsetOption,
			bSlave_Irq_AddrOption, bGroup_IdOption, bEvt_Prio_Reg1Option,
			bEvt_Prio_Reg2Option, bEvt_Prio_Reg3Option, bEvt_Prio_Reg4Option,
			bArb_MonOption, bTimeoutOption, bRetry_CntOption },
			"To be used with 'setspmicfgregs'");

	static StringData ioctlSpmiCode = new StringData(
			"[getspmigpio|setspmigpio|getspmicfgregs|setspmicfgregs|getspmierrorregs|clearspmierrorregs]",
			"Ioctl Code: \n" + "\t getspmigpio        : Get SPMI GPIO \n"
					+ "\t setspmigpio        : Set SPMI GPIO \n"
					+ "\t getspmicfgregs     : Fetch SPMI Configuration Registers \n"
					+ "\t setspmicfgregs     : Set SPMI Configuration Register \n"
					+ "\t getspmierrorregs   : Fetch SPMI Error Registers \n"
					+ "\t clearspmierrorregs : Clear SPMI Error Registers \n",
			null);

	static Option ioctlSpmiCodeOption = new Option("--code", 'c',
			"Control code for the operation.", ioctlSpmiCode);

	static OptionSet ioctlSpmiSpec = new OptionSet(new Option[] {
			ioctlSpmiCodeOption, ioctlSetSpmiGpioOption,
			ioctlSetSpmiCfgRegsOption },
			"The I/O Control function allows the caller to configure specific "
					+ "functionality provided by the lower layer. Each feature is accessible via a specific "
					+ "IOCTL Code.");

	/**
	 * Fills the shared ioctlSpmi buffer in place and sends all of it. Byte 3 is the code, byte 4
	 * is the GPIO selector, and bytes 5-18 are the fourteen configuration registers.
	 */
	public void ioctlSpmiCMD(int level, String label, int argc, String[] argv) {
		String apduData = null;
		if (!execute(level, label, argv, ioctlSpmiSpec))
			return;
		if (JCShell.card == null)
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");

		/* check and set for parameter */
		if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmigpio")) {
			if (!ioctlSetSpmiGpioOption.isSet()) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: 'setspmigpio' needs '--gpio' parameter");
			}
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmicfgregs")) {
			if (!bSpmi_CtrlOption.isSet() || !bMaster_IdOption.isSet()
					|| !bRead_LatencyOption.isSet()
					|| !bMaster_Irq_AddrOption.isSet()
					|| !bInerrupt_OffsetOption.isSet()
					|| !bSlave_Irq_AddrOption.isSet() || !bGroup_IdOption.isSet()
					|| !bEvt_Prio_Reg1Option.isSet()
					|| !bEvt_Prio_Reg2Option.isSet()
					|| !bEvt_Prio_Reg3Option.isSet()
					|| !bEvt_Prio_Reg4Option.isSet() || !bArb_MonOption.isSet()
					|| !bTimeoutOption.isSet() || !bRetry_CntOption.isSet()) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: 'ioctlSetSpmiCfgRegs' needs all '--b***' parameters");
			}
		}

		/* ctrl code selection */
		if (ioctlSpmiCode.getString().equalsIgnoreCase("getspmigpio")) {
			// These numbers are the SPMI function selectors placed in byte 3.
			ioctlSpmi[0x03] = 0;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmigpio")) {
			ioctlSpmi[0x03] = 1;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("getspmiCfgregs")) {
			ioctlSpmi[0x03] = 2;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmiCfgregs")) {
			ioctlSpmi[0x03] = 3;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("getspmierrorregs")) {
			ioctlSpmi[0x03] = 4;
		} else if (ioctlSpmiCode.getString().equalsIgnoreCase("clearspmierrorregs")) {
			ioctlSpmi[0x03] = 5;
		} else {
			throw new IllegalArgumentException("["
					+ label
					+ "] IllegalArgumentException: incorrect ioctlSpmiCode input");
		}

		/* Set Spmi Gpio */
		if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmigpio")) {
			// The selector equals 2 * GPIO number + action, for example "3_1" gives 7 and "0_0"
			// gives 0.
			if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("0_0")) {
				ioctlSpmi[0x04] = 0;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("0_1")) {
				ioctlSpmi[0x04] = 1;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("1_0")) {
				ioctlSpmi[0x04] = 2;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("1_1")) {
				ioctlSpmi[0x04] = 3;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("2_0")) {
				ioctlSpmi[0x04] = 4;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("2_1")) {
				ioctlSpmi[0x04] = 5;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("3_0")) {
				ioctlSpmi[0x04] = 6;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("3_1")) {
				ioctlSpmi[0x04] = 7;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("4_0")) {
				ioctlSpmi[0x04] = 8;
			} else if (ioctlSetSpmiGpio.getString().equalsIgnoreCase("4_1")) {
				ioctlSpmi[0x04] = 9;
			} else {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect '--gpio' input [0_0|0_1|1_0|1_1|2_0|2_1|3_0|3_1|4_0|4_1]");
			}
		}
		/*
		 * set spmi config registers: bSpmi_Ctrl,bMaster_Id, bRead_Latency,
		 * bMaster_Irq_Addr ....
		 */
		else if (ioctlSpmiCode.getString().equalsIgnoreCase("setspmicfgregs")) {

			// Register bytes start at offset 5, right after the code byte (3) and the GPIO byte
			// (4). The order of the blocks below fixes the order of the registers in the frame,
			// from bSpmi_Ctrl at 5 to bRetry_Cnt at 18.
			int ioctlSpmiLen = 0x05;

			/* bSpmi_Ctrl */
			apduData = bSpmi_Ctrl.getString().replaceAll(" ", "");
			// After spaces are removed, exactly two hex characters are required, for example " 0
			// A" becomes "0A". One digit or three digits are rejected.
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			/* bMaster_Id */
			apduData = bMaster_Id.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			/* bRead_Latency */
			apduData = bRead_Latency.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			/* bMaster_Irq_Addr */
			apduData = bMaster_Irq_Addr.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			/* bInerrupt_Offset */
			apduData = bInerrupt_Offset.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			/* bSlave_Irq_Addr */
			apduData = bSlave_Irq_Addr.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			// bGroup_Id goes to offset 11.
			apduData = bGroup_Id.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			// The four event priority registers go to offsets 12 through 15.
			apduData = bEvt_Prio_Reg1.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			apduData = bEvt_Prio_Reg2.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			apduData = bEvt_Prio_Reg3.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			apduData = bEvt_Prio_Reg4.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			// bArb_Mon goes to offset 16.
			apduData = bArb_Mon.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			// bTimeout goes to offset 17.
			apduData = bTimeout.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
			ioctlSpmiLen += 1;

			// bRetry_Cnt is the last register, at offset 18, so the offset is not advanced after
			// it.
			apduData = bRetry_Cnt.getString().replaceAll(" ", "");
			if (apduData.length() != 2) {
				throw new IllegalArgumentException(
						"["
								+ label
								+ "] IllegalArgumentException: incorrect input 1 byte expected");
			}
			populateBytes(apduData, ioctlSpmi, ioctlSpmiLen, 1);
		}

		// The full buffer is sent for every code, including codes that write only byte 3.
		sendNative(label, ioctlSpmi);

		Runtime.getRuntime().gc();
	}

	static StringData stateData = new StringData("enable|disable", null, null);
	static Option stateDataOption = new Option("--state", 's',
			"Pooling loop state.", stateData);

	static Option wupaOption = new Option(
			"--wupa",
			'\0',
			"Protocol Mifare Ultra Light or any NFC Forum Type-2 tags", null);

	static Option wupbdOption = new Option("--wupb", '\0',
			"Protocol Mifare Standard", null);

	static JCApduData vasData = new JCApduData("VAS data", null, null);
	static Option vasDataOption = new Option("--vas", '\0',
			"VAS data. length is from 0 to 19" , vasData);

	static Option pollreqOption = new Option("--pollreq", '\0',
			"Poll Req", null);

	static Option activeAOption = new Option("--activea", '\0',
			"P2P Active A", null);

	static Option activeFOption = new Option("--activef", '\0',
			"P2P Active F", null);

	static Option allOption = new Option("--all", '\0',
			"All polling sequences", null);

	static IntegerData timeoutPoolingData = new IntegerData("<1-65>", "", 1L, 1L,
			65L, null, null);
	static Option timeoutPoolingDataOption = new Option("--timeout", 't',
			"Polling max-timeout value in secs.", timeoutData);

	static OptionSet profileOpts = new OptionSet(new Option[] { activeAOption,
			activeFOption, wupaOption, wupbdOption, pollreqOption,
			vasDataOption, allOption,
			}, "RC663 Profiles during polling.\n");

	static OptionSet emvcoOpts = new OptionSet(new Option[] {
			timeoutPoolingDataOption, profileOpts }, null);

	/**
	 * The "--state" value is required. The timeout and protocol options follow it.
	 */
	static ArgBlock emvcoSpec = new ArgBlock(new ArgEater[] { stateDataOption,
			emvcoOpts },
			"The command allows the caller to start and stopt the rc663 emvCo Polling.\n", 1, false);

	static final byte PROTOCOL_FLAG_ACTIVE_A = 0x10;
	static final byte PROTOCOL_FLAG_ACTIVE_F = 0x20;
	static final byte PROTOCOL_FLAG_WUPA = 0x02;
	static final byte PROTOCOL_FLAG_WUPB = 0x04;
	static final byte PROTOCOL_FLAG_POLLREQ = 0x08;
	static final byte PROTOCOL_FLAG_VAS = 0x01;
	public void setRc663EmvCoPollingCMD(int flags, String line, int nargs,
			String[] args) {
		if (!execute(flags, line, args, emvcoSpec))
			return;
		byte[] apdu = null;
		byte ptcl = 0;
		byte vasByteLen = 0;
		
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// "enable" and "disable" match case-insensitively. Any other state throws before anything
		// is sent.
		if (stateData.getString().equalsIgnoreCase("enable")) {

			// A command line of exactly four tokens is rejected as incomplete before any APDU is
			// built.
			if (args.length == 4)
				throw new IllegalArgumentException("[" + line
						+ "] IllegalArgumentException: missing inputs");
			if (vasDataOption.isSet()) {
				int len = vasData.getString().length();
				// Two hex characters make one byte, so the string must have even length and at
				// most 38 characters (19 bytes). For example, "A1B2C3" gives vasByteLen 3. An
				// empty string passes and gives 0 bytes.
				if (len % 2 != 0 || len > 38) {
					throw new IllegalArgumentException(
							"["
									+ line
									+ "] IllegalArgumentException: Incorrect vas input: max number of bytes cannot exceed 19");
				}
				else {
					vasByteLen = (byte) (len/2);
				}
			}

			// The buffer is the template plus one protocol mask byte, two timeout bytes, one VAS
			// length byte and the VAS bytes. Indices 4 to 7 are written directly, so this layout
			// holds only while the template is four bytes long.
			apdu = new byte[(setRc633EmvCoPollingApdu.length + 1 + 2 + 1 + vasByteLen)];
			System.arraycopy(setRc633EmvCoPollingApdu, 0, apdu, 0,
					setRc633EmvCoPollingApdu.length);
			apdu[3] = 0x01; // embedded profiles activated

			// protocol bit field
			if (allOption.isSet()) {
				// 0xff sets every bit, including bits with no named flag. --all still needs --vas
				// because the VAS bytes are appended.
				ptcl = (byte) (0xff);
				if (!vasDataOption.isSet()) {
					throw new IllegalArgumentException(
							"["
									+ line
									+ "] IllegalArgumentException: Vas data not provided");
				}
			} else {
				if (activeAOption.isSet())
					ptcl |= PROTOCOL_FLAG_ACTIVE_A;
				if (activeFOption.isSet())
					ptcl |= PROTOCOL_FLAG_ACTIVE_F;
				if (wupaOption.isSet())
					ptcl |= PROTOCOL_FLAG_WUPA;
				if (wupbdOption.isSet())
					ptcl |= PROTOCOL_FLAG_WUPB;
				if (pollreqOption.isSet())
					ptcl |= PROTOCOL_FLAG_POLLREQ;
				if (vasDataOption.isSet())
					ptcl |= PROTOCOL_FLAG_VAS;
			}
			// Byte 4 holds the protocol mask built from the flags above.
			apdu[4] = ptcl;

			if (!timeoutPoolingDataOption.isSet())
				throw new IllegalArgumentException(
						"["
								+ line
								+ "] IllegalArgumentException: incorrect input (--timeout missing)");
			// Seconds become milliseconds, sent big-endian in two bytes. For example, 30 s gives
			// 30000 = 0x7530, sent as 0x75 then 0x30. The value comes from timeoutData, the data
			// bound to --timeout.
			int value = timeoutData.getInt() * 1000;
			apdu[5] = (byte) ((value >>> 8) & 0xff);
			apdu[6] = (byte) ((value >>> 0) & 0xff);
			
			if (vasDataOption.isSet()) {
				// The VAS length byte comes before the VAS bytes, which start at index 8.
				apdu[7] = vasByteLen;

				NutPlugin.populateBytes(vasData.getString(), apdu, 8,
						vasByteLen);

			}
			else
				apdu[7] = 0;

		} else if (stateData.getString().equalsIgnoreCase("disable")) {
			// This sends the shared template itself, so byte 3 stays 0 in it until a later call
			// rewrites it. The enable path works on a copy and sets its own byte 3.
			apdu = setRc633EmvCoPollingApdu;
			apdu[3] = 0x00; // embedded profiles disabled

		} else
			throw new IllegalArgumentException(
					"["
							+ line
							+ "] IllegalArgumentException: incorrect state input [enable|disable]");

		sendNative(line, apdu);

		apdu = null;
	}


	static StringData rfMode = new StringData("on|off", null, null);
	static Option rfDelayOption = new Option("--delay", 'd',
			"time in msec to wait before to perform  an RF ON/OFF.", rfSleepData);
	static OptionSet rfDelayOpts = new OptionSet(new Option[] { rfDelayOption }, "Delay option paramter in ms between before to perform the command.\n");
	static ArgBlock rfModeSpec = new ArgBlock(new ArgEater[] { rfMode, rfDelayOpts },
		"This function turn on/off the rc663 RF field.\n", 1, false);
	public void setRc663RfCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, rfModeSpec))
			return;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}
		if (rfMode.getString().equalsIgnoreCase("on")) {
			// Byte 3 of the shared RF template selects on (1) or off (0). The value stays in the
			// array for later calls.
			setRc633RfApdu[3] = 1;

		}
		else if (rfMode.getString().equalsIgnoreCase("off")) {
			setRc633RfApdu[3] = 0;
		}

		else {
			throw new IllegalArgumentException("[" + line
					+ "] IllegalArgumentException: incorrect input [on|off]");
		}

		if (rfDelayOption.isSet() ) {
			int temp = 0;
			int value = rfSleepData.getInt();
			// The delay (1 to 65535 ms) is sent big-endian. For example, 500 gives 0x01 then 0xF4.
			// Without --delay both bytes are 0.
			setRc633RfApdu[4] = (byte) (((value >>> 8) & 0xff));
			setRc633RfApdu[5] = (byte) ((value >>> 0) & 0xff);
		}
		else {
			setRc633RfApdu[4] = 0;
			setRc633RfApdu[5] = 0;
		}

		sendNative(line, setRc633RfApdu);
	}

	static JCApduData amsSendData = new JCApduData("AMS registry data", null,
			null);

	static ArgBlock amsSendDataSpec = new ArgBlock(new ArgEater[] { amsSendData },
			"Command shall be used send any specific command to set the AMS registers.",
			1, true);
	public void amsSendCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, amsSendDataSpec))
			return;

		byte[] apdu = null;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		// An empty data string is rejected, so the APDU always carries at least one data byte.
		int len = amsSendData.getString().length();
		if (len <= 0) {
			throw new IllegalArgumentException("[" + line
					+ "] IllegalArgumentException: incorrect input");
		}

		apdu = new byte[(setAmsConfigApdu.length + 1 + len / 2)];
		// populate CLA, INS, P1 and Lc
		apdu[0] = amsSendApdu[0];
		apdu[1] = amsSendApdu[1];
		apdu[2] = amsSendApdu[2];
		// Lc is a single byte, so the data length is carried correctly only up to 255 bytes.
		apdu[3] = (byte) (len / 2);
		populateBytes(amsSendData.getString(), apdu, 4, len / 2);

		sendNative(line, apdu);

		apdu = null;
		Runtime.getRuntime().gc();
	}

	static ArgBlock amsReadDataSpec = new ArgBlock(new ArgEater[] { amsSendData },
			"Command allows to Read any specific Register of the AMS as pecified by the user.",
			0, true);
	public void amsReadCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, amsReadDataSpec))
			return;

		byte[] apdu = null;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int len = amsSendData.getString().length();
		if (len <= 0) {
			throw new IllegalArgumentException("[" + line
					+ "] IllegalArgumentException: incorrect input");
		}

		apdu = new byte[(amsReadApdu.length + 1 + len / 2)];
		// populate CLA, INS, P1 and Lc
		apdu[0] = amsReadApdu[0];
		apdu[1] = amsReadApdu[1];
		apdu[2] = amsReadApdu[2];
		// Lc is a single byte, so the data length is carried correctly only up to 255 bytes.
		apdu[3] = (byte) (len / 2);
		populateBytes(amsSendData.getString(), apdu, 4, len / 2);

		sendNative(line, apdu);

		apdu = null;
		Runtime.getRuntime().gc();
	}


	static JCApduData amsSetData = new JCApduData("AMS registry data", null,
			null);

	static ArgBlock amsSetDataSpec = new ArgBlock(new ArgEater[] { amsSetData },
			"Command shall be used to Set the AMS configuration.",
			1, true);
	public void setAmsConfigCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, amsSetDataSpec))
			return;

		byte[] apdu = null;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		int len = amsSetData.getString().length();
		if (len <= 0) {
			throw new IllegalArgumentException("[" + line
					+ "] IllegalArgumentException: incorrect input");
		}

		apdu = new byte[(setAmsConfigApdu.length + 1 + len / 2)];
		// populate CLA, INS, P1 and Lc
		apdu[0] = setAmsConfigApdu[0];
		apdu[1] = setAmsConfigApdu[1];
		apdu[2] = setAmsConfigApdu[2];
		// Lc is a single byte, so the data length is carried correctly only up to 255 bytes.
		apdu[3] = (byte) (len / 2);
		populateBytes(amsSetData.getString(), apdu, 4, len / 2);

		sendNative(line, apdu);

		apdu = null;
		Runtime.getRuntime().gc();
	}

	static ArgBlock getAmsSpec = new ArgBlock(new ArgEater[] { expects },
			"Command shall be used to Get the AMS configuration.", 0,
			true);
	public void getAmsConfigCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, getAmsSpec))
			return;

		byte[] apdu = null;
		byte retval[] = null;

		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		apdu = getAmsConfigApdu;

		// The raw response is kept so it can be matched against an expected pattern. Nothing is
		// checked when the call yields null or when no pattern is given.
		retval = JCShell.card.send(0x00, apdu, 0, apdu.length);

		if (retval == null)
			return;

		if (expects.numberOfArgs() > 0) {
			checkExpectedResult(expects, expctArg, retval);
		}
	}


	static StringData message = new StringData("message", "Message to display in alert box.", null);
	static StringData defaultButton = new StringData("defaultbutton", null, null);
	static Option defaultButtonOption = new Option("--defaultbutton",'\0',  "The label to display on Default Button.", defaultButton); 
	static StringData alternateButton = new StringData("alternatebutton", null, null);
	static Option alternateButtonOption = new Option("--alternatebutton", '\0',  "The label to display on Alternate Button.", alternateButton); 
	static StringData otherButton = new StringData("otherbutton", null, null);
	static Option otherButtonOption = new Option("--otherbutton", '\0', "The label to display on Other Button in alert box.", otherButton); 
	static StringData informativeText = new StringData("informativetext", null, null);
	static Option informativeTextOption = new Option("--informativetext", '\0', "Informative Text to display in alert box.", informativeText); 
	static OptionSet optionalAlert = new OptionSet(new Option[] { defaultButtonOption, alternateButtonOption, otherButtonOption, informativeTextOption }, null);
	static ArgBlock alertSpec = new ArgBlock(new ArgEater[] { message, optionalAlert }, "Display an alert Message.\n", 1, false);

	static boolean isJNut = true;
	public void runAlertPanel(int flags, String line, int nargs, String[] args) {
		if (!execute (flags, line, args, alertSpec)) 
			return;

		// While isJNut is set, the alert is printed on the console and no APDU is sent.
		if (isJNut == true)
		{
			// JNut rendering on the console
			String msgStr = message.getString();
			String infStr = informativeText.getString();
			if ((infStr == null) || (infStr.length() == 0)) 
			{
				System.out.println ("\n" + ANSI_YELLOW + "\tALERT : " + ANSI_CYAN + msgStr + ANSI_RESET);
			}
			else
			{
				System.out.println(ANSI_PURPLE + "	" + msgStr + "\n\t" + infStr + ANSI_RESET);
			}

			System.out.println(ANSI_RED + "\tPress \"ENTER\" to continue...\n" + ANSI_RESET);

			// Execution waits here until a byte arrives on standard input.
			try {
				// blocks until key press "ENTER"
				System.in.read();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			byte [] apdu = null;
			// The base size plus the message characters. The optional strings are added below, one
			// byte per character, matching how offset advances after each stringToHex.
			int apduLength = runAlertApdu.length+7+message.getString().length();
			int offset = 0;

			// An empty message is rejected.
			if (message.getString().equals("")) { 
				throw new IllegalArgumentException("[" + line + "] IllegalArgumentException: incorrect message input");
			}

			if (!defaultButton.getString().equals("")) {
				apduLength += (defaultButton.getString().length());
			}

			if (alternateButtonOption.isSet())
			{
				if (!alternateButton.getString().equals("")) {
					apduLength += (alternateButton.getString().length());
				}
			}

			if (otherButtonOption.isSet())
			{
				if (!otherButton.getString().equals("")) {
					apduLength += (otherButton.getString().length());
				}
			}

			if (informativeTextOption.isSet())
			{
				if (!informativeText.getString().equals("")) {
					apduLength += (informativeText.getString().length());
				}
			}

			apdu = new byte [apduLength];

			// populate CLA
			apdu[offset++] = runAlertApdu[0];
			// populate INS
			apdu[offset++] = runAlertApdu[1];
			// populate P1
			apdu[offset++] = runAlertApdu[2];

			// populate Lc
			apdu[offset++] = (byte)apduLength;;

			// populate length of message.
			apdu[offset++] = (byte)(message.getString().length());
			// populate hex message bytes
			stringToHex(message.getString(), apdu, offset);
			offset += message.getString().length();

			// populate length of defaultButton.
			if (defaultButtonOption.isSet())
			{
				// Each label is written as one length byte followed by its characters.
				apdu[offset++] = (byte)(defaultButton.getString().length());
				stringToHex(defaultButton.getString(), apdu, offset);
				offset += (defaultButton.getString().length());
			}
			else if (true)
			{
				// default label if the user did not specify one.
				String Ok = "Ok";
				apdu[offset++] = (byte)(Ok.length());
				stringToHex(Ok, apdu, offset);
				offset += (Ok.length());
			}

			// populate alternate button label.
			if (alternateButtonOption.isSet())
			{
				apdu[offset++] =(byte)(alternateButton.getString().length());
				stringToHex(alternateButton.getString(), apdu, offset);
				offset += (alternateButton.getString().length());
			}
			else
			{
				// A missing alternate button is sent as a single zero length byte with no text.
				// The same holds for the other button and informative text fields below.
				apdu[offset++] = (byte)0;
			}

			// populate other Button label...
			if (otherButtonOption.isSet())
			{
				apdu[offset++] =(byte)(otherButton.getString().length());
				stringToHex(otherButton.getString(), apdu, offset);
				offset += (otherButton.getString().length());
			}
			else
			{
				apdu[offset++] = (byte)0;
			}

			// populate informative text..
			if (informativeTextOption.isSet())
			{
				// populate the complete record in APDU.
				apdu[offset++] =(byte)(informativeText.getString().length());
				stringToHex(informativeText.getString(), apdu, offset);
				offset += (informativeText.getString().length());
			}
			else
			{
				apdu[offset++] = (byte)0;
			}

			sendNative(line, apdu);
		}
	}

	static StringData iceFallMode = new StringData("on|off", null, null);
	static ArgBlock iceFallSpec = new ArgBlock(new ArgEater[] { iceFallMode }, "Set the SE_ENABLE of IceFall to On or Off.", 1, true);
	public void setIceFallPwrCtrk(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, iceFallSpec))
			return;
		// Any value other than "on" falls through and sends the off state.
		if (iceFallMode.getString().equalsIgnoreCase("on")) {
			iceFallPwrCtrlMwApdu[3] = 1;
		}
		else//off
			iceFallPwrCtrlMwApdu[3] = 0;
		
		sendNative(line, iceFallPwrCtrlMwApdu);
	}
	
	static StringData modeData = new StringData("start|check|stop", null, null);
	static Option modeDataOption = new Option("--state", 's', "Start, check or stop the apdu loop exchange", modeData);
	static IntegerData timeData = new IntegerData("[1-65535]", "", 1L, 1L,
			65535L, null, null);
	static Option timeDataOption = new Option("--wait",'w', "Wait after each apdu exchange in the loop.", timeData);
	static JCApduData apduData = new JCApduData("Apdu Data", null, null);
	static Option apduDataOption = new Option("--apdu",'a', "Bytes array representation of APDU data to exchange.", apduData);
	static OptionSet repeatOpts = new OptionSet(new Option[]{ modeDataOption, timeDataOption, apduDataOption }, "Allows to trigger and monitor an exchange apdu in a loop.Check option will return SW=0xEE00 if no loop is running.\n");
	/**
	 * ARGUMENTS: <br>
	 * [OFF|ON] <br>
	 */
	static ArgBlock logModeSpec = new ArgBlock(new ArgEater[] { traceMode }, "This function turn on/off the rc663 logs.\n", 1, false);

	public void repeatApduCMD(int flags, String line, int nargs, String[] args) {
		if (!execute(flags, line, args, repeatOpts))
			return;
		String mode = null;
		byte[] apdu = null;
		
		if (JCShell.card == null) {
			JCShell.error("Not connected to NUT Terminal, connect to a remote host first.");
		}

		if (!modeDataOption.isSet())
			throw new IllegalArgumentException(
					"["+line+"] IllegalArgumentException: Mode parameter is missing [start|check|stop]");
		mode = modeData.getString();
		
		// Mode is matched case-insensitively. Anything else is rejected before any APDU is sent.
		if (!mode.equalsIgnoreCase("start") && !mode.equalsIgnoreCase("check") && !mode.equalsIgnoreCase("stop"))
				throw new IllegalArgumentException(
						"["+line+"] IllegalArgumentException: Mode parameter is wrong [start|check|stop]");
		
		if (modeData.getString().equalsIgnoreCase("check")) {

			// Check and stop reuse the shared repeatApdu array and only change INS: 2 checks, 0
			// stops. Per the option help, check returns SW 0xEE00 when no loop is running.
			repeatApdu[1] = 2; // check the repeat exchange apdu state
			sendNative(line, repeatApdu);
		
		} else if (mode.equalsIgnoreCase("start")) {

			// Start needs both --wait and --apdu. Check and stop ignore them.
			if (!timeDataOption.isSet())
				throw new IllegalArgumentException("["+line+"] IllegalArgumentException: Wait parameter is missing [--wait]");
			
			if (!apduDataOption.isSet())
				throw new IllegalArgumentException("["+line+"] IllegalArgumentException: APDU parameter is missing [--apdu]");
			
			// Spaces are dropped before counting. "00 A4 04 00" becomes "00A40400", which gives
			// len 4.
			String val = apduData.getString().replaceAll(" ", "");
			int len = val.length()/2;
			if (len <= 0) {
				throw new IllegalArgumentException("["+line+"] IllegalArgumentException: incorrect APDU input");
			}
			
			// Layout: CLA, INS=1 (start), wait (two bytes, big-endian), data length (two bytes,
			// big-endian), then the data bytes from index 6.
			apdu = new byte[ 6 + len ];
			apdu[0] = repeatApdu[0];// CLA
			apdu[1] = (byte) 1;
			
			int value = timeData.getInt();
			apdu[2] = (byte) ((value >>> 8) & 0xff);
			apdu[3] = (byte) ((value >>> 0) & 0xff);
			
			apdu[4] = (byte) ((len >>> 8) & 0xff);
			apdu[5] = (byte) ((len >>> 0) & 0xff);
			
			populateBytes(val, apdu, 6, len);

			sendNative(line, apdu);
			apdu = null;
		
		} else {
			// Stop the current exchange apdu if occurs
			repeatApdu[1] = 0; 
			sendNative(line, repeatApdu);
		}
	}

    //========================================================================
    // RC663 Driver Logs
    //========================================================================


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

    static Option dynRfProt_atqaOption =
            new Option("--atqa", 'a', "Preformatted ATQA coded as defined in ISO/IEC14443-3 (2 bytes)", iso14443A_atqa);

    static Option dynRfProt_uidOption =
            new Option("--uid", 'u', "Uid value as defined in ISO/IEC 14443-3 type A", iso14443A_uid);

    static Option dynRfProt_fwiOption =
            new Option("--fwi", 'f', "Frame waiting time & Start-up frame guard time value as defined in ISO/IEC 14443-4 type A (1 byte)",
                iso14443A_fwi);
    static Option dynRfProt_maxDataRateOption =
            new Option(
                "--baudrate",
                'b',
                "\t106 - Data Rate 106 kBit/s\n" + "\t212 - Data Rate 212 kBit/s\n" + "\t424 - Data Rate 424 kBit/s\n"
                    + "\t848 - Data Rate 424 kBit/s\n",
                maxDataRate);

    static Option dynRfProt_sakOption =
            new Option("--sak", 's', "Preformatted SAK as defined in ISO/IEC 14443-4 type A (1 byte)", iso14443A_sak);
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

	/**
	 * Maps the status word taken from the response to a readable log line. Every listed error is
	 * logged at level 1. Success is logged at level 0, and only while verbose is set.
	 */
	private void getNutErrorMsg(String methodName, byte arrData[]) {
		switch (JCUtil.getStatus(arrData)) {
		// Status cases are written in decimal: 25601 is 0x6401, and 25855 is the 0x64FF named in
		// its own message.
		case 25601:
			logMessage(methodName + ": " + "At least one parameter could not be properly interpreted.",
					1);
			break;
		case 25602:
			logMessage(methodName + ": " + "The function/command has been aborted.", 1);
			break;
		case 25603:
			logMessage(methodName + ": " + "The buffer provided by the caller is too small.",
					1);
			break;
		case 25605:
			logMessage(
					methodName + ": "
							+ "Calling the polling function is not allowed when remote device are allready connected.",
					1);
			break;
		case 25606:
			logMessage(methodName + ": " + "Device specifier/handle value is invalid for the operation.",
					1);
			break;
		case 25607:
			logMessage(methodName + ": " + "Device in SLEEP MODE.", 1);
			break;
		case 25608:
			logMessage(methodName + ": "
					+ "The function executed successfully but could have returned more information than space provided by the caller.",
					1);
			break;
		case 25609:
			logMessage(methodName + ": " + "No response from the remote device received: Time-out.",
					1);
			break;
		case 25610:
			logMessage(methodName + ": " + "RF Error during data transaction with the remote device.",
					1);
			break;
		case 25611:
			logMessage(methodName + ": " + "Attempt to disconnect a not connected remote device.",
					1);
			break;
		case 25612:
			logMessage(methodName + ": " + "Not enough resources Memory, Timer etc(e.g. allocation failed.)",
					1);
			break;
		case 25613:
			logMessage(methodName + ": "
					+ "A non-blocking function returns this immediately to indicate that an internal operation is in progress.",
					1);
			break;
		case 25614:
			logMessage(methodName + ": " + "External RF field detected.", 1);
			break;
		case 25615:
			logMessage(methodName + ": " + "A board communication error occurred (e.g. Configuration went wrong). ",
					1);
			break;
		case 25616:
			logMessage(methodName + ": "
					+ "Message is not allowed by the state machine (e.g. configuration went wrong).",
					1);
			break;
		case 25617:
			logMessage(methodName + ": " + "Invalid State of the particular state machine. ",
					1);
			break;
		case 25619:
			logMessage(methodName + ": " + "Smart tag functionality not supported.", 1);
			break;
		case 25620:
			logMessage(methodName + ": " + " Read operation failed .", 1);
			break;
		case 25621:
			logMessage(methodName + ": " + "Write operation failed.", 1);
			break;
		case 25622:
			logMessage(methodName + ": " + "Non Ndef Compliant.", 1);
			break;
		case 25623:
			logMessage(methodName + ": " + "No registry node matches the specified input data.",
					1);
			break;
		case 25626:
			logMessage(methodName + ": " + "Could not proceed further with the write operation: reached card EOF.",
					1);
			break;
		case 25627:
			logMessage(methodName + ": " + "Incorrect number of bytes received from the card.",
					1);
			break;
		case 25628:
			logMessage(methodName + ": " + "The data format/composition is not understood/correct.",
					1);
			break;
		case 25629:
			logMessage(methodName + ": " + "The remote device (type) is not valid for this request.",
					1);
			break;
		case 25630:
			logMessage(methodName + ": " + "No access has been granted.", 1);
			break;
		case 25631:
			logMessage(methodName + ": " + "There is not sufficient storage available.", 1);
			break;
		case 25635:
			logMessage(methodName + ": " + "The Ndef Format procedure has failed. ", 1);
			break;
		case 25636:
			logMessage(methodName + ": " + "The NCI Cedit error.", 1);
			break;
		case 25637:
			logMessage(methodName + ": " + "Indicates incoming connection.", 1);
			break;
		case 25638:
			logMessage(methodName + ": " + "Indicates Connection was successful.", 1);
			break;
		case 25639:
			logMessage(methodName + ": " + " Indicates Connection failed.", 1);
			break;
		case 25640:
			logMessage(methodName + ": " + "Single Target Detected and Activated. ", 1);
			break;
		case 25641:
			logMessage(methodName + ": " + "Single Target Detected .", 1);
			break;
		case 25642:
			logMessage(methodName + ": " + "Secure element Detected and Activated.", 1);
			break;
		case 25644:
			logMessage(methodName + ": " + "Response Time out for the control message(NFCC not responded).",
					1);
			break;
		case 25645:
			logMessage(methodName + ": " + "Device is already connected.", 1);
			break;
		case 25646:
			logMessage(methodName + ": " + "Device is already connected.", 1);
			break;
		case 25647:
			logMessage(methodName + ": "
					+ "Notification Time out for the control message(NFCC not responded) in case of Deactivation.",
					1);
			break;
		case 25648:
			logMessage(methodName + ": "
					+ "Indicates DH has received generic notification (ex: CORE_RESET_NTF from NFCC)",
					1);
			break;
		case 25649:
			logMessage(methodName + ": " + "This Layer is Not initialised, hence initialisation required.",
					1);
			break;
		case 25650:
			logMessage(methodName + ": " + "The Layer is already initialised, hence initialisation repeated.",
					1);
			break;
		case 25651:
			logMessage(methodName + ": " + "Feature not supported.", 1);
			break;
		case 25652:
			logMessage(methodName + ": "
					+ "The Unregistration command has failed because the user wants to unregister on an element for which he was not registered.",
					1);
			break;
		case 25653:
			logMessage(methodName + ": "
					+ "The Registration command has failed because the user wants to register on  an element for which he is already registered.",
					1);
			break;
		case 25654:
			logMessage(
					methodName + ": " + " Single Tag with Multiple Protocol support detected.",
					1);
			break;
		case 25655:
			logMessage(methodName + ": " + " Feature not supported.", 1);
			break;
		case 25656:
			logMessage(methodName + ": " + "A DESELECT event has occurred.", 1);
			break;
		case 25657:
			logMessage(methodName + ": " + "A RELEASE event has occurred.", 1);
			break;
		case 25658:
			logMessage(methodName + ": " + "The operation is currently not possible or not allowed .",
					1);
			break;
		case 25659:
			logMessage(methodName + ": " + "Indicates DH has received AMS Init MisMatch Ntf.",
					1);
			break;
		case 25660:
			logMessage(methodName + ": " + "Indicates FW version already up to date.", 1);
			break;
		case 25661:
			logMessage(methodName + ": " + "Indicates DH has received AMS antenna not connected.", 1);
			break;
		case 25662:
			// These notification cases log only the colored text, without the methodName prefix.
			logMessage(NutPlugin.ANSI_LYELLOW+"Indicates DH has received System L1 Notificaiton message.", 1);
			break;
		case 25663:
			logMessage(NutPlugin.ANSI_LYELLOW+"Indicates DH has received System L2 Notificaiton message.", 1);
			break;
		case 25664:
			logMessage(methodName + ": " + "Indicates collision during EmvCo profile mode.", 1);
			break;
		case 25665:
			logMessage(methodName + ": " + "Indicates DH has received eSE Removed Notification.", 1);
			break;
		case 25666:
			logMessage(methodName + ": " + "Indicates that the eSE Power Cycle Sequence has Failed.", 1);
			break;
		case 25667:
			logMessage(methodName + ": " + "Indicates eSE activation has failed.", 1);
			break;
		case 25668:
			logMessage(NutPlugin.ANSI_LYELLOW+"Indicates DH has received System L3 Notificaiton message.", 1);
			break;
		case 25669:
			logMessage(methodName + ": " + "Indicates DH has received Proprietary Reader Ntf.", 1);
			break;
		case 25670:
			logMessage(methodName + ": " + "Indicates DH has received Proprietary Ntf with Pll Unlocked Info.", 1);
			break;
		case 25674:
			logMessage(NutPlugin.ANSI_LYELLOW+"Indicates WTX Event received.", 1);
			break;
		case 25711:
			logMessage(methodName + ": " + "The sytem is busy with the previous operation.", 1);
			break;
		case 25728:
			logMessage(methodName + ": " + "NFCC FW is too old.", 1);
			break;
		case 25729:
			logMessage(methodName + ": " + "NFCC FW is too new.", 1);
			break;
		case 25732:
			logMessage(methodName + ": " + "Indicates NFCC has not received any UART message after VEN.", 1);
			break;
		case 25733:
			logMessage(methodName + ": " + "Indicates MW received a Generic Error Ntf with the status code not handle in MW.", 1);
			break;
		case 25745:
			logMessage(methodName + ": " + "Shutdown in progress, cannot handle the request at this time.", 1);
			break;
		case 25746:
			logMessage(methodName + ": " + "Target is no more in RF field.", 1);
			break;
		case 25747:
			logMessage(methodName + ": " + "Request is rejected.", 1);
			break;
		case 25748:
			logMessage(methodName + ": " + "Target is not connected.", 1);
			break;
		case 25749:
			logMessage(methodName + ": " + "Invalid handle for the operation.", 1);
			break;
		case 25750:
			logMessage(methodName + ": " + "Process aborted.", 1);
			break;
		case 25751:
			logMessage(methodName + ": " + "Requested command is not supported.", 1);
			break;
		case 25752:
			logMessage(methodName + ": " + "Tag is not NDEF compilant.", 1);
			break;
		case 25753:
			logMessage(methodName + ": " + "NFCC FW Download was Interrupted, hence session is OPEN. NFCC not responding in normal mode.", 1);
			break;
		case 25778:
			logMessage(methodName + ": " + "Indicates RF time out.", 1);
			break;
		case 25838:
			logMessage(methodName + ": " + "JCOP update Post Script failed.", 1);
			break;
		case 25839:
			logMessage(methodName + ": " + "JCOP update Plan not found.", 1);
			break;
		case 25840:
			logMessage(methodName + ": " + "The current module is busy ; one might retry later.", 1);
			break;
		case 25842:
			logMessage(methodName + ": " + "The Abort mechanism has failed for unexpected reason: user can try again.", 1);
			break;
		case 25845:
			logMessage(methodName + ": " + "The Registration command has failed because the user wants to register as target on a operating mode not supported", 1);
			break;
		case 25854:
			logMessage(methodName + ": " + "Unknown error Status Codes.", 1);
			break;
		case 25855:
			logMessage(methodName + ": " + "Error Code 0x64FF Received (Generic error)", 1);
			break;
		// 36864 is 0x9000, the ISO 7816 success status word. It is the only case here that logs at
		// level 0.
		case 36864:
			if (verbose) {
				logMessage(methodName + ": " + "Successful completion", 0);
			}
			break;
		// An unlisted status prints the whole response in hex, not just the status word, so the
		// surrounding data can be inspected.
		default:
			logMessage(
					methodName + ": " + "Unknown error received: " + NutPlugin.ANSI_LYELLOW+byteArrayToHexString(arrData, 0, arrData.length),
					1);
			break;
		}
	}

	// Convert hex string to byte array
	public static void populateBytes(String s, byte[] b, int offset, int length) {
		long n_bytes = length;
		long l = s.length();
	    // The string must hold exactly two hex digits per requested byte, or nothing is written.
	    // The check is done in long so that length * 2 cannot wrap for large lengths.
	    if (l != n_bytes * 2) {
	    	throw new IllegalArgumentException("[populateBytes] IllegalArgumentException: incorrect input - populateBytes length check failed");
	    }
	    for ( int i=0; i < l; i += 2 ) 
	    {
			// Each pair of hex digits becomes one byte, high digit first. For example "0A1F" gives
			// b[offset] = 0x0A and b[offset+1] = 0x1F. Upper and lower case digits both parse, and
			// any other character throws NumberFormatException.
			b[offset + i / 2] = (byte) ((Integer.parseInt(s.charAt(i)+"", 16) << 4) + (Integer.parseInt(s.charAt(i+1)+"", 16)));
	    }
	  }
	
	public static void stringToHex(String str, byte[] arr, int offset) {
		for ( int i=0; i < str.length(); ++i ) {
			// Each char is cast to byte, keeping only its low 8 bits, so characters above 0xFF
			// lose their upper bits. The caller must leave room for offset + str.length() bytes.
			arr[offset+i] = (byte) str.charAt(i);
		}
	}
	
	// Convert byte array to hex string
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static String bytesToHex(byte[] bytes)
	{
	    // Two output characters per input byte; an empty array gives an empty string.
	    char[] hexChars = new char[bytes.length * 2];
	    for (int j=0; j < bytes.length; ++j )
	    {
	        // The mask undoes sign extension, so a byte of 0xA5 (-91) yields v = 165 and the
	        // characters "A5" rather than a negative index.
	        int v = bytes[j] & 0xff;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0f];
	    }
	    return new String(hexChars);
	}
	
	 public static String convertToHexString(byte[] input, int offset, int length)
	  {
	    StringBuffer buf = new StringBuffer();
	    // The loop stops at index length, not offset + length, so length acts as an exclusive end
	    // index. With a nonzero offset, fewer than length bytes are converted.
	    for (int j=offset; j < length; ++j )
	    {
	      // The byte is sign-extended when promoted to int, but the & 15 mask leaves only bits 4
	      // to 7. So 0xA5 still gives c = 10.
	      int c = (input[j] >>> 4) & 15;
	      int counter = 0;
	      // This body runs exactly twice per byte: first for the high nibble, then for the low
	      // nibble set at the end of the first pass.
	      do
	      {
	        if ((0 <= c) && (c <= 9)) {
	          // 48 is '0' and 97 is 'a', so this output is lower case; for example 0x3C becomes
	          // "3c". Note that bytesToHex writes upper case.
	          buf.append((char)(48 + c));
	        } else {
	          buf.append((char)(97 + (c - 10)));
	        }
	        c = input[j] & 15;
	      } while (counter++ < 1);
	    }
	    return buf.toString();
	  }

}
