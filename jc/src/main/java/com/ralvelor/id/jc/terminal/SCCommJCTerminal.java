package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.javacard.wrapper.sccomm.SCCommTerminal;
import com.ralvelor.id.javacard.wrapper.sccomm.SCCommTerminalException;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.Util;

import java.util.Arrays;

/**
 * Class representing a <em>JCTerminal</em> using the <em>SCCommTerminal</em>.
 * 
 */
public class SCCommJCTerminal extends JCTerminal {

    /**
     * Constant defining the selected <em>PC/SC Terminal</em> type for the <em>SCCommTerminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_PCSC_TRANSPARENT = 1;

    /**
     * Constant defining the selected <em>TCL Terminal</em> type for the <em>SCCommTerminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_TCL_TRANSPARENT = 2;

    /**
     * Constant defining the selected <em>OEMTerminal Terminal</em> type for the <em>SCCommTerminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_OEM_TRANSPARENT = 3;

    /**
     * Constant defining the selected <em>Keil Simulator Terminal</em> type for the <em>SCCommTerminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_TRANSPARENT = 4;

    /**
     * Constant defining the selected <em>I<sup>2</sup>C Terminal</em> type for the <em>SCCommTerminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_I2C = 5;

    /**
     * Constant defining the selected <em>SPI Terminal</em> type for the <em>SCCommTerminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_SPI = 6;

    /**
     * Constant defining the selected <em>Dino/P40 Terminal</em> type for the <em>SCCommTerminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_P40_SIM_TRANSPARENT = 9;

    /**
     * Constant defining the begin value for the <em>sub type</em> of a <em>Keil Simulator Terminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeMin = 0;

    /**
     * Constant defining the end value for the <em>sub type</em> of a <em>Keil Simulator Terminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeMax = 8;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for <em>TCL</em>
     * simulation.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeTCL = 0;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for <em>contact</em>
     * transparent simulation using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACT_TRANS = 1;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for <em>contact</em>
     * <em>T=1</em> simulation using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACT_T1 = 2;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for
     * <em>contactless</em> transparent simulation using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_TRANS = 3;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for
     * <em>contactless</em> <em>ISO<sup>14</sup>443-L3</em> simulation using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_L3 = 4;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for
     * <em>contactless</em>TCL simulation using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_TCL = 5;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for <em>I<sup>2</sup>C</em>
     * using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeI2C = 6;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for <em>SPI</em> using
     * <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeSPI = 7;

    /**
     * Constant defining the <em>sub type</em> of a <em>Keil Simulator Terminal</em> for <em>remote</em>
     * using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_KEIL_SIM_SubTypeREMOTE = 8;

    /**
     * Constant defining the begin value for the <em>sub type</em> of a <em>Dino/P40 Terminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_P40_SIM_SubTypeMin = 0;

    /**
     * Constant defining the end value for the <em>sub type</em> of a <em>Dino/P40 Terminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_P40_SIM_SubTypeMax = 1;

    /**
     * Constant defining the <em>sub type</em> of a <em>Dino/P40 Terminal</em> for <em>contactless TCL</em>
     * using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_P40_SIM_SubTypeCONTACTLESS_TCL = 0;

    /**
     * Constant defining the <em>sub type</em> of a <em>Dino/P40 Terminal</em> for <em>contact</em>
     * using <em>TCP/IP</em>.
     * 
     */
    public static final int SCCommJCTerminal_P40_SIM_SubTypeCONTACT = 1;

    /**
     * Constant defining the begin value for the <em>sub type</em> of a <em>I<sup>2</sup>C Terminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_I2cSubTypeMin = 0;

    /**
     * Constant defining the end value for the <em>sub type</em> of a <em>I<sup>2</sup>C Terminal</em>.
     * 
     */
    public static final int SCCommJCTerminal_I2cSubTypeMax = 2;

    /**
     * Constant defining the external powered <i>I<sup>2</sup>C Terminal</i> of type
     * <i>I<sup>2</sup>C USB-Bird</i>.
     * 
     */
    public static final int SCCommJCTerminal_I2cBirdExtPower = 0;

    /**
     * Constant defining the <i>I<sup>2</sup>C Terminal</i> of type <i>I<sup>2</sup>C USB-Bird</i> which
     * powers the target (application).
     * 
     */
    public static final int SCCommJCTerminal_I2cBirdUsbPower = 1;

    /**
     * Constant defining the <i>I<sup>2</sup>C Terminal</i> of type <i>Intel SMB driver</i>.
     * 
     */
    public static final int SCCommJCTerminal_I2cIntelSMB = 2;

    /**
     * Constant defining the minimum bit-rate of the <i>I<sup>2</sup>C</i> interface.
     * 
     */
    public static final int SCCommJCTerminal_I2cBitRateMin = 1;

    /**
     * Constant defining the maximum bit-rate of the <i>I<sup>2</sup>C</i> interface.
     * 
     */
    public static final int SCCommJCTerminal_I2cBitRateMax = 255;

    /**
     * Constant defining the default bit-rate of the <i>I<sup>2</sup>C</i> interface (in kBit/sec).
     * 
     */
    public static final int SCCommJCTerminal_I2cBitRateDef = (50);

    /**
     * Constant defining the default slave address of the <i>I<sup>2</sup>C</i> interface.
     * 
     */
    public static final int SCCommJCTerminal_I2cSlaveAddrDef = (0x90);

    /**
     * Constant defining the minimum bit-rate of the <i>SPI</i> interface.
     * 
     */
    public static final int SCCommJCTerminal_SPIBitRateMin = 0;

    /**
     * Constant defining the maximum bit-rate of the <i>SPI</i> interface.
     * 
     */
    public static final int SCCommJCTerminal_SPIBitRateMax = 6;

    /**
     * Constant defining the default bit-rate of the <i>SPI</i> interface.
     * 
     */
    public static final int SCCommJCTerminal_SPIBitRateDef = 0;

    /** Static variable to set the default reader-mode. */
    private static byte defaultTerminalMode = 0;

    /** Constant defining the 'unset' values. */
    private final static int unsetValue = -1;

    /** Reader type : pcsc. */
    private static final int pcscReaderKind = 4;

    /** Reader type : i2c. */
    private static final int i2cReaderKind = 8;

    /** Reader type : spi. */
    private static final int spiReaderKind = 9;

    /** Reader type : tcl. */
    private static final int tclReaderKind = 1;

    /** Reader type : oem. */
    private static final int oemReaderKind = 2;

    /** Reader type : tcl simulator. */
    private static final int tclSimReaderKind = 0x11;

    /** Terminal error state. */
    private static final int TERMINAL_ERROR = 0;

    /** Contact terminal state. */
    private static final int contactTerminalState = 1;

    /** ContactLess terminal state. */
    private static final int contactlessTerminalState = 2;

    /** Card present terminal state. */
    private static final int cardPresentState = 3;

    /** No card terminal state. */
    private static final int noCardState = -1;

    /** IOCTL : Get 'UID'. */
    public static final int IOCTL_REQ_UID = 0xA55A;

    /** IOCTL : Get 'Answer to Request'. */
    public static final int IOCTL_REQ_ANSWERTOREQUEST = 0xA55B;

    /** IOCTL : Get 'Select Acknowledge'. */
    public static final int IOCTL_REQ_SELECTACKNOWLEDGE = 0xA55C;

    /** IOCTL : Get the 'Processinq Time'. */
    public static final int IOCTL_REQ_PROCESSINGTIME = 0x8001;

    /** Variable to store the type of the reader. */
    private int readerType = unsetValue;

    /** Variable to store the name of the reader used by the <em>SCCommTerminal</em>. */
    private String readerName = null;

    /** Variable holding the <em>SCCommTerminal</em> (the real 'terminal'). */
    private SCCommTerminal terminal = null;

    /** Variable remembering the last <em>PC/SC</em> options. */
    private int lastPcscOptions = unsetValue;

    /** String describing the occured error. */
    private String errorMessage;

    /**
     * Constant defining the timing to return the process time after a transaction using the precise time
     * (from the PICC).
     * 
     */
    static final int SCCOMM_TIMEOPTIONS_PRECISE = 1;

    /**
     * Constant defining the timing to return the process time after a transaction using the less exact
     * time (delta time between start and stop of the transaction).
     * 
     */
    static final int SCCOMM_TIMEOPTIONS_SYSTEM = 39;


    /** Constant string for Card Type A. */
    public static final String CARD_TYPE_A = "A";

    /** Constant string for Card Type B. */
    public static final String CARD_TYPE_B = "B";

    /** Constant string for Card Type AB (default). */
    public static final String CARD_TYPE_AB = "AB";

    /**
     * Constructor.<br>
     * 
     */
    public SCCommJCTerminal() {
        super();
    }

    /**
     * Get the timing option to return the process time after a transaction.
     * 
     * @return The timing option for the process time.
     * 
     *         <br>
     * @see SCCommJCTerminal#SCCOMM_TIMEOPTIONS_PRECISE
     * @see SCCommJCTerminal#SCCOMM_TIMEOPTIONS_SYSTEM
     */
    @Override
    public int getProcessTimeOptions() {
        // A PICC time above zero selects precise timing; zero or negative falls back to system
        // timing. This matches the source chosen by getProcessTimeLastAPDU and
        // getProcessTimeTrans.
        if (terminal.getProcessTimeLastAPDU_PICC() > 0) {
            return SCCOMM_TIMEOPTIONS_PRECISE;
        }
        return SCCOMM_TIMEOPTIONS_SYSTEM;
    }

    /**
     * Reset the process time transaction measurements.
     */
    @Override
    public void resetProcessTimeTrans() {
        // Both measurements are reset so a stale PICC value cannot win over a fresh system time.
        terminal.resetProcessTimeTrans_SYS();
        terminal.resetProcessTimeTrans_PICC();
    }

    /**
     * Get the process time of the last APDU transmission.
     * 
     * @return the time used for the last APDU transmission.
     */
    @Override
    public long getProcessTimeLastAPDU() {
        long processTimeLastAPDU_PICC = terminal.getProcessTimeLastAPDU_PICC();
        // Same test as getProcessTimeOptions, so the reported option matches the value returned.
        if (processTimeLastAPDU_PICC > 0) {
            return processTimeLastAPDU_PICC;
        }
        return terminal.getProcessTimeLastAPDU_SYS();
    }

    /**
     * Get the process time for a complete transaction since the last reset.
     * 
     * @return the time for a complete transaction since the last reset.
     */
    @Override
    public long getProcessTimeTrans() {
        long processTimeTrans_PICC = terminal.getProcessTimeTrans_PICC();
        if (processTimeTrans_PICC > 0) {
            return processTimeTrans_PICC;
        }
        return terminal.getProcessTimeTrans_SYS();
    }

    /**
     * Initialize the <em>SCCommTerminal</em> with an initialization string. The string begins with the
     * reader-type to use, followed by further parameters, all separated by ':'.
     * 
     * @param params : Initialization string
     * 
     *            <pre>
     * 
     *             1: PC/SC (param1..n: reader name)
     *             2: TCL (param1..n: reader name, optional last param: card type (A), (B) or (AB))
     *             3: OEM (param1: COM port)
     *             4: Keil Simulation (param1: sub-type 0..8, param2: host, param3: port, param4: 'on' / other)
     *             5: I2C (param1: sub-type 0..2, param2: bit-rate 1..255, param3: slave address, bit 0 zero)
     *             6: SPI (param1: bit-rate option 0..6)
     *             9: P40 Simulation (param1: sub-type 0..1, param2: host, param3: port, param4: 'on' / other)
     *             
     *            </pre>
     * 
     * @return This terminal.
     * 
     * @throws RuntimeException Thrown if the initialization failed.
     * 
     * @see JCTerminal#init( Object )
     */
    @Override
    public JCTerminal init(Object params) {
        errorMessage = null;

        // Get parameter from argument
        if (params == null) {
            errorMessage = "Missing parameter for method 'init' of class 'SCCommJCTerminal'";
            readerType = unsetValue;
            throw new RuntimeException(errorMessage);
        }

        // A non-String argument such as an Integer or a byte array is rejected here, before the
        // cast below.
        if (!(params.getClass().isInstance("")))
        {
            errorMessage = "Missing or invalid parameter for method 'init' of class 'SCCommJCTerminal'";
            readerType = unsetValue;
            throw new RuntimeException(errorMessage);
        }

        String[] splits = ((String)params).split(":");

        // split drops trailing empty strings, so an input made only of colons, like ":", yields an
        // empty array and is rejected here.
        if (splits == null || splits.length < 1) {
            errorMessage = "Missing or invalid parameter for method 'init' of class 'SCCommJCTerminal'";
            readerType = unsetValue;
            throw new RuntimeException(errorMessage);
        }

        int intValue = unsetValue;
        try {
            intValue = Integer.valueOf(splits[0]);
        } catch (NumberFormatException e) {
            errorMessage = "Invalid parameter 'reader type' for method 'init' of class 'SCCommJCTerminal'";
            throw new RuntimeException(errorMessage);
        }

        // Cleared before the new terminal is built so values from a previous init never carry
        // over.
        lastPcscOptions = unsetValue;
        readerName = null;

        try {
            // Each call replaces the terminal object. The static defaultTerminalMode is shared by
            // all instances.
            if (terminal != null) {
                close();
            }
            terminal = new SCCommTerminal(defaultTerminalMode);

            // Analyze the used terminal type
            switch (intValue) {
            case SCCommJCTerminal_PCSC_TRANSPARENT:

                // Public type constants are mapped to the internal reader kinds handed to
                // openTerminal, e.g. PC/SC type 1 becomes kind 4. getReaderType returns the kind,
                // not the number from the init string.
                readerType = pcscReaderKind;
                terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);
                // Parts after the type are rejoined with single spaces, so a colon inside a reader
                // name becomes a space: "1:Reader:01" gives "Reader 01". With no name part,
                // readerName stays null.
                setReaderNameFromArgs(splits);

                break;

            case SCCommJCTerminal_OEM_TRANSPARENT:
                // "Transparent OEM " ;
                readerType = oemReaderKind;

                // The COM port comes from the first parameter; a missing part aborts init as an
                // unknown error.
                setComPortFromArgs(splits);

                terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);

                break;

            case SCCommJCTerminal_TCL_TRANSPARENT:
                // "Transparent TCL " ;
                readerType = tclReaderKind;
                terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);

                // check for applied card type
                if (splits.length >= 3) {
                    // With three or more parts the last part is taken as the card type. A last
                    // part other than A, B or AB in any case makes applyCardType throw, so a
                    // multi-word reader name must end with a card type. A blank last part applies
                    // the default AB and stays in the name, where trimming removes it.
                    if (applyCardType(splits[ splits.length - 1 ])) {
                        splits = Arrays.copyOf(splits, splits.length - 1);
                    }
                }
                else if (splits.length >= 2 && (splits[1].equals(CARD_TYPE_A) || splits[1].equals(CARD_TYPE_B) || splits[1].equals(CARD_TYPE_AB))) {
                    applyCardType(splits[ 1 ]);
                    // Dropping the card type leaves only the type part, so setReaderNameFromArgs
                    // sets readerName to null.
                    splits = Arrays.copyOf(splits, splits.length - 1);
                }
                else {
                    // Reached for a bare "2" and for a single reader name part; the default AB
                    // type is still pushed to the terminal.
                    applyCardType(null);
                }

                setReaderNameFromArgs(splits);
                break;

            case SCCommJCTerminal_I2C:
                // "I2C " ;
                readerType = i2cReaderKind;

                // setting the reader sub-type
                if (splits.length > 1 && !splits[ 1 ].isEmpty()) {
                    // A non-numeric sub-type throws NumberFormatException, which init reports as
                    // an unknown error.
                    intValue = Integer.valueOf(splits[ 1 ]);
                    if (intValue >= SCCommJCTerminal_I2cSubTypeMin && intValue <= SCCommJCTerminal_I2cSubTypeMax) {
                        switch (intValue) {
                        case SCCommJCTerminal_I2cBirdExtPower:
                            System.out.println("reader sub-type set to 'USB Bird with external power supply'");
                            setI2CPowerOption(0);
                            setI2CBirdUsed(true);
                            break;

                        case SCCommJCTerminal_I2cBirdUsbPower:
                            System.out.println("reader sub-type set to 'USB Bird powering the target'");
                            setI2CPowerOption(1);
                            setI2CBirdUsed(true);
                            break;

                        // The Intel SMB sub-type leaves the power option untouched.
                        case SCCommJCTerminal_I2cIntelSMB:
                            System.out.println("reader sub-type set to 'Intel SMB'");
                            setI2CBirdUsed(false);
                            break;

                        default:
                            break;
                        }
                    }
                    else {
                        // An out-of-range sub-type does not fail init; it is treated like sub-type
                        // 1.
                        System.out
                                .println("illegal value for reader sub-type used, 'powered by USB-Bird' assumed");
                        setI2CBirdUsed(true);
                        setI2CPowerOption(1);
                    }
                }
                else {
                    // Without a sub-type part the USB-powered Bird is assumed, the same as
                    // sub-type 1.
                    setI2CBirdUsed(true);
                    setI2CPowerOption(1);
                }

                // setting the bit-rate
                if (splits.length > 2 && !splits[ 2 ].isEmpty()) {
                    intValue = parseIntArg(splits, 2);

                    // Out-of-range values, 0 or above 255, fall back to 50 kBit/sec instead of
                    // failing init.
                    if (intValue < SCCommJCTerminal_I2cBitRateMin || intValue > SCCommJCTerminal_I2cBitRateMax) {
                        System.out.println("illegal value for bit-rate used, "
                                + SCCommJCTerminal_I2cBitRateDef + "kBit/sec assumed");
                        setI2CBitRateOption(SCCommJCTerminal_I2cBitRateDef);
                    }
                    else {
                        setI2CBitRateOption(intValue);
                    }
                }
                else {
                    setI2CBitRateOption(SCCommJCTerminal_I2cBitRateDef);
                }

                // setting the slave address
                if (splits.length > 3 && !splits[ 3 ].isEmpty()) {
                    intValue = parseIntArg(splits, 3);

                    // Bit 0 must be clear: 0x90 is accepted, while 0x91 is replaced by the default
                    // 0x90. The value may be decimal or 0x-prefixed hex.
                    if ((intValue & 1) != 0) {
                        System.out.println("Illegal value for slave address used, bit 0 must be zero");
                        setI2CSlaveAddrOption(SCCommJCTerminal_I2cSlaveAddrDef);
                    }
                    else {
                        setI2CSlaveAddrOption(intValue);
                    }
                }
                else {
                    setI2CSlaveAddrOption(SCCommJCTerminal_I2cSlaveAddrDef);
                }

                break;

            case SCCommJCTerminal_SPI:

                readerType = spiReaderKind;

                if (splits.length > 1) {
                    // A non-numeric bit-rate option aborts init; an out-of-range number falls back
                    // to option 0.
                    intValue = Integer.valueOf(splits[ 1 ]);

                    if (intValue < SCCommJCTerminal_SPIBitRateMin || intValue > SCCommJCTerminal_SPIBitRateMax) {
                        System.out.println("Illegal value for bit-rate used, 500kBit/sec assumed");
                        setSPIBitRateOption(SCCommJCTerminal_SPIBitRateDef);
                    }
                    else {
                        setSPIBitRateOption(intValue);
                    }
                }
                else {
                    setSPIBitRateOption(SCCommJCTerminal_SPIBitRateDef);
                }

                break;

            case SCCommJCTerminal_KEIL_SIM_TRANSPARENT:

                // Keil Simulator, change combined parameters into single parameter
                terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);

                if (splits.length > 1) {
                    intValue = Integer.valueOf(splits[ 1 ]);

                    // A non-local host only prints a warning; the connection is still set up with
                    // that host.
                    if (splits.length > 2 && !splits[ 2 ].isEmpty() && !splits[ 2 ].equalsIgnoreCase("localhost")
                            && !splits[ 2 ].equalsIgnoreCase("127.0.0.1")) {
                        JCShell.println("Warning: Usage of remote connection with SCComm terminal is deprecated. Please use \"/terminal Remote\" instead.  For details, please see help /terminal.");
                    }

                    // An out-of-range sub-type falls back to the TCL simulator kind without
                    // setting any TCP/IP options.
                    if (intValue >= SCCommJCTerminal_KEIL_SIM_SubTypeMin
                            && intValue <= SCCommJCTerminal_KEIL_SIM_SubTypeMax) {
                        String simulationStatesString = "";

                        switch (intValue) {
                        // The TCL sub-type sets its own reader kind and sets no TCP/IP options,
                        // since buildTcpIpName is not called.
                        case SCCommJCTerminal_KEIL_SIM_SubTypeTCL:
                            readerType = tclSimReaderKind;
                            break;

                        case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACT_TRANS:
                            simulationStatesString = buildTcpIpName("P60", splits, 26);
                            break;

                        case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACT_T1:
                            simulationStatesString = buildTcpIpName("P60", splits, 42);
                            break;

                        case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_TRANS:
                            simulationStatesString = buildTcpIpName("P60", splits, 74);
                            break;

                        case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_L3:
                            simulationStatesString = buildTcpIpName("P60", splits, 90);
                            break;

                        case SCCommJCTerminal_KEIL_SIM_SubTypeCONTACTLESS_TCL:
                            simulationStatesString = buildTcpIpName("P60", splits, 106);
                            break;

                        case SCCommJCTerminal_KEIL_SIM_SubTypeI2C:
                            simulationStatesString = buildTcpIpName("I2C", splits, 40);
                            break;

                        case SCCommJCTerminal_KEIL_SIM_SubTypeSPI:
                            simulationStatesString = buildTcpIpName("SPI", splits, 41);
                            break;

                        case SCCommJCTerminal_KEIL_SIM_SubTypeREMOTE:
                            simulationStatesString = buildTcpIpName("RSSCI", splits, 234);
                            break;

                        default:
                            break;
                        }

                        // The built name goes in the second slot because setReaderNameFromArgs
                        // skips index 0, where the reader type normally sits.
                        setReaderNameFromArgs(new String[] {"", simulationStatesString});
                    }
                    else {
                        System.out.println("Illegal value for Keil-Simulation type used, 'TCL_SIM' assumed");
                        readerType = tclSimReaderKind;
                    }
                }
                else {
                    System.out.println("No value for Keil-Simulation type used, 'TCL_SIM' assumed");
                    readerType = tclSimReaderKind;
                }

                break;

            case SCCommJCTerminal_P40_SIM_TRANSPARENT:
                // Dino (P40) simulation
                terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);

                // A missing sub-type part throws ArrayIndexOutOfBoundsException, which init
                // reports as an unknown error.
                intValue = Integer.valueOf(splits[ 1 ]);

                String p40SimulationStatesString = "";
                if (intValue < SCCommJCTerminal_P40_SIM_SubTypeMin
                        || intValue > SCCommJCTerminal_P40_SIM_SubTypeMax) {
                    System.out.println("Illegal value for P40-Simulation type used");
                    // An out-of-range P40 sub-type only prints a message; no TCP/IP options are
                    // set and init still returns this terminal.
                    break;
                }

                switch (intValue) {
                case SCCommJCTerminal_P40_SIM_SubTypeCONTACTLESS_TCL:
                    p40SimulationStatesString = buildTcpIpName("P40", splits, 122);
                    break;

                case SCCommJCTerminal_P40_SIM_SubTypeCONTACT:
                    p40SimulationStatesString = buildTcpIpName("P40", splits, 154);
                    break;

                default:
                    break;
                }

                setReaderNameFromArgs(new String[] {"", p40SimulationStatesString});
                break;

            default:
                errorMessage = "Invalid Reader Type";
                readerType = unsetValue;

                throw new RuntimeException(errorMessage);
            }
        }
        catch (SCCommTerminalException sccomime) {
            // SCComm errors keep the exception text without the "Unknown error" prefix.
            errorMessage = sccomime.getMessage();

            throw new RuntimeException(errorMessage);
        }
        catch (Exception ex) {
            errorMessage = "Unknown error: " + ex.getMessage();
            readerType = unsetValue;

            throw new RuntimeException(errorMessage);
        }

        return this;
    }

    /**
     * Function to set the reader name from arguments.<br>
     * 
     * @param args : the required arguments
     * 
     *            <br>
     * 
     */
    private void setReaderNameFromArgs(String[] args) {
        errorMessage = null;

        // Null or empty args leave readerName as it was; index 0 is skipped as the reader type.
        if (args != null && args.length > 0) {
            readerName = "";

            for (int ind = 1; ind < args.length; ind++) {
                readerName += args[ ind ] + " ";
            }

            readerName = readerName.trim();

            // reset the name of the reader, if it is empty
            if (readerName.length() < 1) {
                readerName = null;
            }
        }
    }

    /**
     * Build the TCP/IP reader name of a simulation and set the TCP/IP options of the terminal.
     * 
     * @param prefixName : Prefix of the reader name.
     * @param splits : Arguments from the initialization string.
     * @param options : TCP/IP options to set.
     * 
     * @return The built reader name.
     */
    private String buildTcpIpName(final String prefixName, final String[] splits, int options) {
        String simulationStatesString;

        // The RSSCI prefix is followed only by a space, not by "/TcpIp (".
        if (prefixName.equalsIgnoreCase("RSSCI")) {
            simulationStatesString =  prefixName + " ";
        }
        else {
            simulationStatesString = prefixName + "/TcpIp (";
        }

        // Build TcpIp name
        if (splits.length > 2 && !splits[ 2 ].isEmpty()) {
            simulationStatesString += splits[ 2 ];
        }
        else {
            simulationStatesString += "localhost";
        }

        if (splits.length > 3 && !splits[ 3 ].isEmpty()) {
            simulationStatesString += ":" + splits[ 3 ];
        }
        else {
            // Default ports depend on the prefix, compared without case: 8050 for I2C, 8051 for
            // SPI, none for P40 (a space is added instead) and 8080 otherwise.
            if (prefixName.equalsIgnoreCase("i2c")) {
                simulationStatesString += ":8050";
            }
            else if (prefixName.equalsIgnoreCase("spi")) {
                simulationStatesString += ":8051";
            }
            else if (prefixName.equalsIgnoreCase("p40")) {
                simulationStatesString += " ";
            }
            else {
                simulationStatesString += ":8080";
            }
        }

        simulationStatesString += ")";

        // the flag is set if the fifth parameter is 'on' or missing
        if (splits.length > 4) {
            if (splits[ 4 ].equalsIgnoreCase("on")) {
                options |= 0x10000;
            }
        }
        else {
            options |= 0x10000;
        }

        // The TCP/IP options reach the terminal only through this call, as a side effect of
        // building the name.
        terminal.setTcpIp(options);
        // Every TCP/IP simulation, Keil or P40, ends up with reader kind 10, whatever sub-type was
        // given.
        readerType = 10;

        return simulationStatesString;
    }

    /**
     * Parse an argument as decimal number, or as hexadecimal number if prefixed with "0x".
     */
    private int parseIntArg(String[] args, int index) {
        int ret;

        // Only a "0x" or "0X" prefix selects hex, so "0x90" and "144" both give 144. A bare "0x"
        // or a signed hex value like "-0x10" throws NumberFormatException.
        if (!args[ index ].startsWith("0x") && !args[ index ].startsWith("0X")) {
            ret = Integer.valueOf(args[ index ], 10);
        }
        else {
            ret = Integer.valueOf(args[ index ].substring(2), 16);
        }

        return ret;
    }

    /**
     * Function to set the COM port for the 'SCCommTerminal'.
     * 
     * @param args : Arguments from 'init' call.
     * 
     *            <br>
     * 
     * @return Returns the set COM port.
     * 
     * @throws RuntimeException
     *             Thrown, if the COM port could not be set.
     * 
     *             <br>
     * 
     */
    private int setComPortFromArgs(String[] args) throws RuntimeException {
        errorMessage = null;

        if (terminal == null) {
            errorMessage = "No terminal chosen, call 'init' method before";
            throw new RuntimeException(errorMessage);
        }

        try {
            // A non-numeric port is reported as an invalid COM port. A missing part throws
            // ArrayIndexOutOfBoundsException, which is not handled here.
            terminal.setComPort(Integer.valueOf(args[ 1 ]));
            return terminal.getComPort();
        }
        catch (NumberFormatException nfe) {
            errorMessage = "Invalid parameter 'COM port' for method 'init' of class 'SCCommJCTerminal'";
            throw new RuntimeException(errorMessage);
        }
        catch (SCCommTerminalException sccomime) {
            errorMessage = sccomime.getMessage();

            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Set the power option of the <em>I<sup>2</sup>C</em> interface.
     * 
     * @param powerOption
     * 
     * @return Returns the set power option.
     * 
     * @throws RuntimeException
     *             Thrown, if the terminal has not been initialized before.
     * 
     *             <br>
     * 
     */
    private int setI2CPowerOption(int powerOption) throws RuntimeException {
        errorMessage = null;

        // All callers run inside init after the terminal is created, so this check never fires
        // from there.
        if (terminal == null) {
            errorMessage = "No terminal chosen, call 'init' method before";
            throw new RuntimeException(errorMessage);
        }

        try {
            terminal.setI2CPowerOption(powerOption);
            return terminal.getI2CPowerOption();
        }
        catch (NumberFormatException nfe) {
            errorMessage = "Invalid parameter 'power option' for method 'init' of class 'SCCommJCTerminal'";
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Set whether the <em>I<sup>2</sup>C</em> Bird is used.
     * 
     * @param i2cBirdUsed
     * 
     *                 <br>
     * 
     * @return Returns the set value.
     * 
     * @throws RuntimeException
     *             Thrown, if the terminal has not been initialized before.
     * 
     *             <br>
     * 
     */
    private boolean setI2CBirdUsed(boolean i2cBirdUsed) throws RuntimeException {
        errorMessage = null;

        if (terminal == null) {
            errorMessage = "No terminal chosen, call 'init' method before";
            throw new RuntimeException(errorMessage);
        }

        try {
            terminal.setI2CBirdIsUsed(i2cBirdUsed);
            return terminal.getI2CBirdIsUsed();
        }
        catch (NumberFormatException nfe) {
            errorMessage = "Invalid parameter 'reader sub-type' for method 'init' of class 'SCCommJCTerminal'";
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Set the used bit rate of the <em>I<sup>2</sup>C</em> interface.
     * 
     * @param i2cBitRate : The bit rate to use.
     * 
     * @return Returns the set bit rate.
     * 
     * @throws RuntimeException
     *             Thrown, if the terminal has not been initialized before.
     * 
     *             <br>
     * 
     */
    private int setI2CBitRateOption(int i2cBitRate) throws RuntimeException {
        errorMessage = null;

        if (terminal == null) {
            errorMessage = "No terminal chosen, call 'init' method before";
            throw new RuntimeException(errorMessage);
        }

        try {
            terminal.setI2CBitRateOption(i2cBitRate);
            return terminal.getI2CBitRateOption();
        }
        catch (NumberFormatException nfe) {
            errorMessage = "Invalid parameter 'bitrate' for method 'init' of class 'SCCommJCTerminal'";
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Set the used slave address of the <em>I<sup>2</sup>C</em> interface.
     * 
     * @param i2cSlaveAddr : The slave address to use.
     * 
     * @return Returns the set slave address.
     * 
     * @throws RuntimeException
     *             Thrown, if the terminal has not been initialized before.
     * 
     *             <br>
     * 
     */
    private int setI2CSlaveAddrOption(int i2cSlaveAddr) throws RuntimeException {
        errorMessage = null;

        if (terminal == null) {
            errorMessage = "No terminal chosen, call 'init' method before";
            throw new RuntimeException(errorMessage);
        }

        try {
            terminal.setI2CSlaveAddrOption(i2cSlaveAddr);
            return terminal.getI2CSlaveAddrOption();
        }
        catch (NumberFormatException nfe) {
            errorMessage = "Invalid parameter 'slave address' for method 'init' of class 'SCCommJCTerminal'";
            throw new RuntimeException(errorMessage);
        }
    }

    /**
     * Set the used bit rate of the <em>SPI</em> interface.
     * 
     * @param spiBitRate : The bit rate to use.
     * 
     * @return Returns the set bit rate.
     * 
     * @throws RuntimeException
     *             Thrown, if the terminal has not been initialized before.
     * 
     *             <br>
     * 
     */
    private int setSPIBitRateOption(int spiBitRate) throws RuntimeException {
        errorMessage = null;

        if (terminal == null) {
            errorMessage = "No terminal chosen, call 'init' method before";
            throw new RuntimeException(errorMessage);
        }

        try {
            terminal.setSPIBitRateOption(spiBitRate);
            return terminal.getSPIBitRateOption();
        }
        catch (NumberFormatException nfe) {
            errorMessage = "Invalid parameter 'bitrate' for method 'init' of class 'SCCommJCTerminal'";
            throw new RuntimeException(errorMessage);
        }
    }

    /* (non-Javadoc)
     * @see JCTerminal#toString() 
     */
    @Override
    public String toString() {
        return "SCCommJCTerminal";
    }

    /**
     * Provide details in case of an occurred error since the last method call.
     * 
     * @see JCTerminal#getErrorMessage()
     * 
     *      <br>
     * 
     * @return Detailed description of the occurred error.
     */
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#open()
     */
    @Override
    public void open() {
        errorMessage = null;

        // reset the remembered PC/SC options
        lastPcscOptions = unsetValue;

        if (terminal == null) {
            errorMessage = "No terminal chosen, call 'init' method before";
            throw new RuntimeException(errorMessage);
        }

        try {
            // close runs first so an already open terminal is reopened. A failure in close only
            // leaves its text in errorMessage, and the open goes ahead.
            close();
            terminal.openTerminal(readerType, readerName);
        }
        catch (SCCommTerminalException sccomime) {
            errorMessage = sccomime.getMessage();
            throw new RuntimeException(errorMessage);
        }
        catch (Exception ex) {
            errorMessage = ex.getMessage();
            throw new RuntimeException(errorMessage);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#close()
     */
    @Override
    public void close() {
        errorMessage = null;

        // close never throws; failures, including a missing terminal, are reported only through
        // getErrorMessage.
        try {
            if (terminal == null) {
                errorMessage = "No terminal chosen, call 'init' method before";
            }
            else {
                terminal.close();
            }

            // reset the remembered PC/SC options
            lastPcscOptions = unsetValue;
        }
        catch (SCCommTerminalException sccomme) {
            errorMessage = sccomme.getMessage();
        }
        catch (Exception ex) {
            errorMessage = ex.getMessage();
        }
    }

    @Override
    public byte[] waitForCard(int timeout) {
        // Defaults to not verbose and not event-driven, so the extended ATS is requested.
        return waitForCard(timeout, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean verbose) {
        return waitForCard(timeout, verbose, false);
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#waitForCard(int, boolean, boolean)
     */
    @Override
    public byte[] waitForCard(int timeout, final boolean verbose, boolean event) {
        byte[] ats = null;
        boolean extendedATS = verbose;

        // when waitForCard is called explicit, always request for ATS
        if (!event && !verbose) {
            extendedATS = true;
        }

        errorMessage = null;

        try {
            int terminalState;

            // reset the remembered PC/SC options
            lastPcscOptions = unsetValue;

            if (terminal == null) {
                errorMessage = "No terminal chosen, call 'init' method before";
                // This JCException is caught by the generic handler below and rethrown with the
                // same code and message.
                throw new JCException(-6, null, errorMessage);
            }

            // The terminal is reopened unless it is already in the contactless or card-present
            // state; the contact state also triggers a reopen.
            terminalState = terminal.getTerminalState();
            if (terminalState != contactlessTerminalState && terminalState != cardPresentState) {
                terminal.openTerminal(readerType, readerName);
            }

            // reset last response
            setLastResponse(Util.EMPTY_BYTE_ARRAY, true) ;

            ats = terminal.reset(extendedATS, timeout);
        }
        catch (SCCommTerminalException sccomime) {
            errorMessage = sccomime.getMessage();
            throw new JCException(-6, null, errorMessage);
        }
        catch (Exception ex) {
            errorMessage = ex.getMessage();
            throw new JCException(-6, null, errorMessage);
        }

        return ats;
    }

    @Override
    public byte[] waitForCardSPI(byte node, int timeout, boolean verbose, boolean event) {
        throw new JCException(-9, null, "Reading card state not supported");
    }
    
    @Override
    public int getState() {
        int terminalState = noCardState;   // no card is present
        errorMessage = null;

        if (terminal == null) {
            errorMessage = "No terminal opened!";
            // A missing terminal reports 8, the same value as a terminal error.
            return 8;
        }

        // Internal states map to returned values as 0 → 8, 1 → 1, 2 → 2 and 3 → 4. Any other state
        // also gives 8, together with an error message.
        switch (terminal.getTerminalState()) {
            case TERMINAL_ERROR:
                terminalState = 8;
                break;
            case contactTerminalState:
                terminalState = 1;
                break;
            case contactlessTerminalState:
                terminalState = 2;
                break;
            case cardPresentState:
                terminalState = 4;
                break;
            default: // unknown terminal state
                errorMessage = "Unknown terminal state!";
                terminalState = 8;
                break;
        }

        return terminalState;
    }

    /* (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#send(int, byte[], int, int)
     */
    @Override
    public byte[] send(int le, byte[] apdu, int offset, int length) {
        errorMessage = null;

        try {
            if (terminal == null) {
                errorMessage = "No terminal chosen, call 'init' method before";
                throw new JCException(-6, null, errorMessage);
            }

            // The slice offset..offset+length must fit in the array, and an empty APDU array is
            // rejected.
            if (apdu == null || apdu.length < 1 || apdu.length < offset + length) {
                errorMessage = "APDU to send invalid (length not valid or no data to send available)!";
                throw new JCException(-6, null, errorMessage);
            }

            // Check PC/SC options
            if (readerType == pcscReaderKind && terminal.getOptionsPCSC() != lastPcscOptions) {
                // Options are re-pushed only for PC/SC readers and only when they differ from the
                // last pushed value. Open, close, waitForCard and init reset that value to unset,
                // so the first send after any of them always re-pushes.
                terminal.setOptionsPCSC(terminal.getOptionsPCSC());
                lastPcscOptions = terminal.getOptionsPCSC();
            }

            byte[] answer = null;

            // reset last response
            setLastResponse(Util.EMPTY_BYTE_ARRAY, true) ;

            answer = terminal.sendApdu(apdu, offset, length);

            if (answer == null) {
                errorMessage = "Response does not contain any data!";
                throw new JCException(-6, null, errorMessage);
            }

            return answer;

        }
        catch (SCCommTerminalException sccomime) {
            errorMessage = sccomime.getMessage();
            throw new JCException(-6, null, errorMessage);
        }
        catch (Exception ex) {
            errorMessage = ex.getMessage();
            throw new JCException(-6, null, errorMessage);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#sendraw(byte[], int, int, int)
     *
     */
    @Override
    public byte[] sendraw(byte[] apdu, int offset, int length, int timeoutMS) {
        errorMessage = null;

        try {
            if (terminal == null) {
                errorMessage = "No terminal choosen, call 'init' method before";
                throw new JCException(-6, null, errorMessage);
            }

            if (apdu == null || apdu.length < 1 || apdu.length < offset + length) {
                errorMessage = "APDU (RAW) to send invalid (length not valid or no data to send available)!";
                throw new JCException(-6, null, errorMessage);
            }

            // The slice is copied so the terminal is always called with offset 0 and the exact
            // length.
            byte[] rawApdu = new byte[ length ];

            for (int ind = 0; ind < length; ind++) {
                rawApdu[ ind ] = apdu[ offset + ind ];
            }

            // Check PC/SC options
            if (readerType == pcscReaderKind && terminal.getOptionsPCSC() != lastPcscOptions) {
                // Here 0x40 is ORed in before the options are pushed again; the stored value is
                // read back afterwards.
                terminal.setOptionsPCSC(terminal.getOptionsPCSC() | 0x40);
                lastPcscOptions = terminal.getOptionsPCSC();
            }

            byte[] answer = null;

            // reset last response
            setLastResponse(Util.EMPTY_BYTE_ARRAY, true) ;

            answer = terminal.sendraw(rawApdu, 0, rawApdu.length, timeoutMS);

            if (answer == null) {
                errorMessage = "Response does not contain any data!";
                throw new JCException(-6, null, errorMessage);
            }

            return answer;

        }
        catch (SCCommTerminalException sccomime) {
            errorMessage = sccomime.getMessage();
            throw new JCException(-6, null, errorMessage);
        }
        catch (Exception ex) {
            errorMessage = ex.getMessage();
            throw new JCException(-6, null, errorMessage);
        }

    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#listReaders()
     */
    @Override
    public String[] listReaders() {
        errorMessage = null;

        if (terminal == null) {
            return null;
        }

        return terminal.getAvailableReaderList();
    }

    /*
     * (non-Javadoc)
     * @see JCTerminal#ioctl(int, byte[], int, int)
     */
    @Override
    public byte[] ioctl(int reqType, byte[] outparm, int outparm_offs, int outparm_len) {
        errorMessage = null;

        if (reqType == IOCTL_REQ_UID) {
            // UID, answer to request and select acknowledge are served only for the TCL reader and
            // TCL simulator kinds while a card is present.
            if ((readerType == tclReaderKind || readerType == tclSimReaderKind)
                    && terminal.getTerminalState() == cardPresentState) {
                return terminal.getUniqueIdentifier();
            }

            errorMessage = "Get 'UID' not supported by this terminal or terminal/card not opened!";
            throw new JCException(-6, null, errorMessage);
        }

        if (reqType == IOCTL_REQ_ANSWERTOREQUEST) {
            if ((readerType == tclReaderKind || readerType == tclSimReaderKind)
                    && terminal.getTerminalState() == cardPresentState) {
                return terminal.getAnswerToRequest();
            }

            errorMessage = "Get 'UID' not supported by this terminal or terminal/card not opened!";
            throw new JCException(-6, null, errorMessage);
        }

        if (reqType == IOCTL_REQ_SELECTACKNOWLEDGE) {
            if ((readerType == tclReaderKind || readerType == tclSimReaderKind)
                    && terminal.getTerminalState() == cardPresentState) {

                // The single select acknowledge byte is wrapped in a one-byte array.
                return new byte[] {terminal.getSelectAcknowledge()};
            }

            errorMessage = "Get 'UID' not supported by this terminal or terminal/card not opened!";
            throw new JCException(-6, null, errorMessage);
        }

        if (reqType == IOCTL_REQ_PROCESSINGTIME) {
            // Processing time is available for any reader kind, but only while a card is present.
            if (terminal.getTerminalState() == cardPresentState) {
                byte[] bytesPT = new byte[ 8 ];
                long times = terminal.getProcessingTime();

                // big-endian encoding of the processing time
                for (int ind = 0; ind < bytesPT.length; ind++) {
                    // Index 0 writes the lowest byte into the last slot, so 0x0102 gives
                    // {0,0,0,0,0,0,0x01,0x02}.
                    bytesPT[ bytesPT.length - ind - 1 ] = (byte) ((times >> (ind * 8)) & 0xFF);
                }

                return bytesPT;
            }

            errorMessage = "Get 'Processing Time' not possible if the terminal/card not opened!";
            throw new JCException(-6, null, errorMessage);
        }

        errorMessage = "Unsupported 'IOCTL' request!";
        throw new JCException(-6, null, errorMessage);
    }

    /*
     * (non-Javadoc)
     * @see JCTerminal#getReaderName()
     */
    @Override
    public String getReaderName() {
        if (terminal == null) {
            return "";
        }

        // Returns the terminal's own name, not the readerName field; with no terminal it is an
        // empty string.
        return terminal.getReaderName();
    }

    /**
     * Get the type of the reader to use.<br>
     *
     * @return Reader Type.
     */
    public int getReaderType() {
        // Returns the internal kind, e.g. 4 for PC/SC, 10 for TCP/IP simulations, or -1 while
        // unset.
        return readerType;
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#sendWithoutLog(int, byte[], int, int)
     */
    @Override
    public byte[] sendWithoutLog(int le, byte[] apdu, int offset, int length) {
        return this.send(le, apdu, offset, length);
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#setReaderName(java.lang.String)
     */
    @Override
    public void setReaderName(String name) {
        // Both branches end with readerName equal to name, so a null name clears it.
        if (this.readerName == null) {
            this.readerName = name;
        }
        else if (this.readerName != null && !this.readerName.equals(name)) {
            this.readerName = name;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#send(int, byte[], int, int, byte)
     */
    @Override
    public byte[] send(int le, byte[] apdu, int start, int len, byte node) {
        // Not supported by this terminal.
        throw new JCException(-8, null, "Supported only for SCR readers!!!");
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#sendHCIEvent(byte, byte, byte, byte[])
     */
    @Override
    public byte[] sendHCIEvent(byte rfu, byte hostId, byte eventCode, byte[] data) throws JCException {
        // Not supported by this terminal.
        throw new JCException(-9, null, "Sending HCI events is not supported on this SCCommJCTerminal!!");
    }

    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#getHCIEvent(byte[])
     */
    @Override
    public EventDataNode[] getHCIEvent(byte[] option) throws JCException {
        // Not supported by this terminal.
        throw new JCException(-9, null, "Reading HCI events is not supported on this SCCommJCTerminal!!");
    }


    /**
     * Method to set card type, if set.
     *
     * @param cardType card type ("A", "B" or "AB"), or null / empty for the default "AB"
     *
     * @return true if a card type was given
     */
    private boolean applyCardType(String cardType) {
        int iccCardType = 0x01000003;
        boolean hasApplied = false;

        if (cardType != null && !cardType.trim().isEmpty()) {
            // Matching ignores case, so "ab" selects AB; any other non-blank value throws
            // JCException with code -3.
            if (cardType.equalsIgnoreCase(CARD_TYPE_A)) {
                iccCardType = 0x01000001;
                hasApplied = true;
            }
            else if (cardType.equalsIgnoreCase(CARD_TYPE_B)) {
                iccCardType = 0x01000002;
                hasApplied = true;
            }
            else if (cardType.equalsIgnoreCase(CARD_TYPE_AB)) {
                iccCardType = 0x01000003;
                hasApplied = true;
            }
            else {
                throw new JCException(-3, null, "Invalid Card Type : "
                        + cardType);
            }
        }

        // The card type is pushed even when the default is used, so every TCL init sets it.
        try {
            // set effective
            terminal.setCardType(iccCardType);
        }
        catch (SCCommTerminalException sccte) {
            throw new JCException(-8, null, sccte.getMessage());
        }

        // True only for an explicit type; init uses this to decide whether to drop the last part
        // from the reader name.
        return hasApplied;
    }


    /*
     * (non-Javadoc)
     * @see com.ralvelor.id.jc.JCTerminal#getState(int)
     */
    @Override
    public int getState(int address) {
        // Not supported by this terminal.
        throw new JCException(-9, null, "Reading card state with node address is not supported");
    }
}
