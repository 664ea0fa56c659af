package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.SecurityDomain;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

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
     */
    private String myOS = "";
    /**
     * A single shared zero-length array. Being empty, it has no contents to alter, so the same
     * instance can be handed out repeatedly.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    private static final String NOT_CONNECTED_ERROR = "Not connected to NUT Terminal, connect to a remote host first.";
    /**
     * These fields are not final so that the constructor can blank them on Windows. Elsewhere they
     * hold the escape sequence for the colour in their name, and ANSI_RESET returns output to the
     * default style.
     */
    static String ANSI_RESET = "\u001b[0m";
    static String ANSI_BLACK = "\u001b[30m";
    static String ANSI_RED = "\u001b[31m";
    static String ANSI_GREEN = "\u001b[32m";
    static String ANSI_LGREEN = "\u001b[1;32m";
    static String ANSI_YELLOW = "\u001b[33m";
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
        case 4:  // "osu",
            osuCMD(handle, command, commandIndex, args);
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

}
