/*
 * Adapts a SCRTerminal reader wrapper to the JCTerminal contract, so the shell can drive a card
 * over ISO7816, SWP, DWP, SPI, I2C and their dual combinations. init splits a colon-separated
 * terminal string. Its first field picks a protocol branch that fills the interface flags and
 * numeric settings, and init then builds the SCRTerminal from those flags. open initializes the
 * built reader, and waitForCard or activateCard power the card over the interface the flags
 * select. send, sendraw and the exchange helpers route each command by the same flags and add the
 * reader's execution time to the inherited process-time counters. close resets the interface flags
 * but keeps the reader object, so init must run first, and many other methods throw a JCException
 * while no reader exists.
 */
package com.ralvelor.id.jc.terminal;

import com.ralvelor.id.javacard.wrapper.scr01.EventData;
import com.ralvelor.id.javacard.wrapper.scr01.SCR01Wrapper;
import com.ralvelor.id.javacard.wrapper.scr01.SCRTerminal;
import com.ralvelor.id.javacard.wrapper.scr01.SCRTerminalException;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jc.tools.InternalSignalIndex;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.RFRegistryEntry;
import com.ralvelor.id.jc.tools.TypeARegistryEntry;
import com.ralvelor.id.jc.tools.TypeBRegistryEntry;
import com.ralvelor.id.jc.tools.TypeFRegistryEntry;
import com.ralvelor.id.jc.tools.Util;
import com.ralvelor.id.jc.utils.HexUtil;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The JCTerminal implementation for using the SCR01 reader.
 */
@SuppressWarnings("unused")
public class SCRJCTerminal extends JCTerminal {

	/**
	 * The default FTB timeout value.
	 */
	public static final double DEFAULT_FTB_TIMEOUT = 200;
	
    /**
     * The SCR01 wrapper terminal that does the real work for this terminal.
     */
    private SCRTerminal reader = null;

    /**
     * Chunk size used by sendraw on SWP or DWP. A 70-byte command leaves as frames of 30, 30 and
     * 10 bytes, and a command of exactly 30 bytes leaves as one frame.
     */
    private static final int RAW_FRAME_SIZE = 30;

    /**
     * The protocol used by the reader to communicate with the card.This value is
     * set by reading the terminal string.
     */
    private int readerProtocol = 2;

    /** The activation mode to activate the card. */
    private byte activationMode = 2;

    /** The mode the reader uses in case a restart of the card is required. */
    private byte powerCycle = 1;

    /**
     * The contactless gate of the card to address. The value for this is set
     * by the parsing the command line terminal string.
     */
    private byte targetGate = 1;

    /**
     *	By default, define this value to 1 sec.
     */
    private int swpWaitingTime = 1000;

    /**
     * Chooses the dual-comm target in send: 0 sends over SPI and any other value over SWP.
     * setTargetCommInterface accepts only 0 or 1, and the default of 1 means SWP until it is
     * called.
     */
    private int targetInterface = 1;
    
    /**
     * Set when the ISO7816 protocol is selected by the terminal string.
     */
    private boolean iso7816Enabled = false;

    /**
     * Cleared only by the I2C_FLASH branch of init, and restored by close and by init with no
     * options. While it is true, init builds the reader with the (voltage, frequency) constructor,
     * once the SWP, DWP, raw I2C and SPI_I2C branches have been passed over.
     */
    private boolean plainMode = true;

    /**
     * Interface flags such as this one are set by the protocol branches of init. waitForCard,
     * activateCard, send and sendraw test them in a fixed order, so when several are set, the
     * first test that matches wins. SWP_SPI, for example, sets swpEnabled, spiEnabled and dualComm
     * at once.
     */
    private boolean swpEnabled = false;
    
    private boolean spiEnabled = false;
    
    private boolean dwpEnabled = false;

    /**
     * Set if only the SPI protocol is enabled on the SPI interface.
     * This property is set by the terminal string while opening the connection
     * to the reader.
     */
    private boolean spiOnly = false;

    /**
     * Set if the ISO-7816 protocol of the SPI interface is enabled.
     * This property is set by the terminal string while opening the connection
     * to the reader.
     */
    private boolean isoProtocolEnabled = false;
    
    /**
     * Determine if the another specific protocol of the SPI interface is enabled.
     * This property is set by the terminal string while opening the connection
     * to the reader.
     */
    private boolean otherProtocolEnabled = false;
    
    /**
     * Set by SPI_I2C or by setTerminalInterface(96). Activation then goes through
     * dualCommSPII2CActivate, and send sends the same command on both buses and joins the replies.
     */
    private boolean dualSpiI2c = false;
    
    /**
     * Set by SWP_SPI and DWP_SPI. waitForCard and activateCard then use dualCommActivate, with
     * interface id 1 when swpEnabled is set and 2 otherwise, and send picks SPI or SWP through
     * targetInterface.
     */
    private boolean dualComm = false;

    /**
     * Set by the I2C and I2C_FLASH branches. With readerProtocol 1, send uses T=1 over I2C;
     * otherwise send refuses and prints usage hints, and sendraw refuses as well.
     */
    private boolean rawI2c = false;

    /**
     * Set by SCI2C. send then uses scr01SendApduI2c, and sendraw refuses raw data.
     */
    private boolean sci2c = false;
    
    public static final String DEFAULT_FOS_I2C_ADDRESS = "8";

    public static final String DEFAULT_FLASHING_VOLTAGE = "1.8";

	public static final String DEFAULT_I2C_FLASHING_BITRATE = "1000";
    
    /**
     * Sets SCR logging to disabled. 
     */
	public static final String SCR_LOGGING_OPTION_DISABLED = "0";
	
	/**
     * Sets SCR logging to enabled. 
     */
	public static final String SCR_LOGGING_OPTION_ENABLED = "1";
	
    /**
     * This value defines the voltage the reader has at the electrical interface.
     * This value is set by the terminal string; without it 3 Volt are applied.
     */
    private double voltage = 3.0;

    /**
     * Together with frequencySet, this picks which initialize overload open, initializeReader and
     * waitForCard call. parseVoltage sets it even when the field is missing, in which case the
     * voltage becomes 3.0. It is cleared only when the field does not parse, and the no-argument
     * initialize is then used.
     */
    private boolean voltageSet;

    /**
     * Fallback for controlByte when the control byte field is missing or does not parse. It also
     * seeds the field.
     */
    public static final byte DEFAULT_CONTROL_BYTE = 0x50;
        
    /** The control byte that is required to send data for a raw xfer on I2C interface. */
    private byte controlByte = DEFAULT_CONTROL_BYTE;
    
    private boolean controlByteSet = false;

    /** Clock frequency. */
    private double frequency = 5;

    /**
     * True when parseFrequency reads a number, or when the field is missing and swpEnabled was set
     * before parsing, in which case frequency becomes 5.0. The DWP branches set dwpEnabled
     * instead, so a missing DWP frequency leaves this false.
     */
    private boolean frequencySet;

    // Default bitrate = 1000
    private double bitRate = 1000;
    
	private boolean bitRateSet = false;

    /**
     * The name of the SCR, not necessarily known.
     */
    private String readerName = null;

    /** SWP clock frequency. */
    private double swpFrequency = 1.0;

    private boolean swpFrequencySet = false;

    /**
     * Start delays for the SPI and SWP commands of sendDual. They are set through setStartDelay
     * with interface ids 0 and 1, and both start at 0.
     */
    private int spiStartDelay = 0;

    private int swpStartDelay = 0;

    /** Determines if the SCR internal logging is enabled. */
    private boolean loggingEnabled = false;

    /**
     * FTB timeout value.
     */
    private double ftbTimeout = DEFAULT_FTB_TIMEOUT;

    /**
     * Format used to store log file data with a timestamp.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /** Name of the SCR log file. */
    private String logFileName = null;

    /** Flag that indicates if the timer is running. */
    private boolean timerRunning = false;

    /** Elapsed time accumulated by the timer. */
    private int timerElapsed = 0;

    /** Interface whose execution time the timer accumulates. */
    private int timerInterface = 0;

    /** Activation time delay from VCC power on. */
    public static final int ACTIVATION_TIME_AFTER_VCC = 10000;
    
    /**
     * The io, clock and reset modes come from fields 8 to 10 of an I2C, SCI2C or SPI_I2C string,
     * and only when that string has exactly 11 fields. A value the matching parser does not list
     * keeps the previous mode but still sets its Set flag. clockMode is also the clock argument of
     * setIoConfiguration.
     */
    private byte ioMode = 0;
    
    private byte clockMode = 2;
    
    private byte resetMode = 1;
    
    /**
     * waitForCard passes ioMode, resetMode and clockMode only when all three Set flags are true,
     * and otherwise uses fixed defaults. close clears all three flags.
     */
    private boolean ioModeSet = false;
    
    private boolean clockModeSet = false;
    
    private boolean resetModeSet = false;
    
    /**
     * Static, so every instance in the process shares the last name chosen by init.
     * getSCRTermType, getProcessTimeLastAPDU, endOfApdu and the DWP_IO interface-id checks read
     * it. It holds null until init first runs.
     */
    private static String protocolName = null;
    
    /**
     * Set for the VIRTUALISO spelling of the SPI branch. open then asks the shell's open terminal
     * to switch its logical interface to 1 after initializing.
     */
    private boolean virtualIso = false;
    
    /**
     * parseProtocolMode sets the flag even when the field is missing, leaving the mode at -1. init
     * hands the mode to the reader only when spiEnabled is set and the mode is not -1.
     * setIoConfiguration casts the mode to a byte io mode, so -1 goes out as 0xFF.
     */
    private boolean protocolModeSet = false;
    
    private int protocolMode = -1;
    
	/**
	 * When true, open skips setting the SWP activation and sync times. It is also handed to the
	 * I2C constructors, and init clears it at the start of each call.
	 */
	private boolean issSupported = false;
	
	private Byte gpioConfig = (byte) 0xA5;
	
	/**
	 * The two GPIO states that parseGpioState stores in gpio. gpio starts LOW until a GPIO=...
	 * pair or setGpio changes it.
	 */
	public static byte GPIO_HIGH = 0x01;
	
	public static byte GPIO_LOW = 0x02;
	
	private byte gpio = GPIO_LOW; 
	
	public byte getGpio() {
		return gpio;
	}
	
	public void setGpio(byte gpio) {
		this.gpio = gpio;
	}

	/** End of APDU frame sent over I2C. */
    public static final String END_OF_APDU_I2C = "5AC5009F";

	/** No process time option is set. */
	private static final int NO_PROTOCOL_FLAG = 0x00;
	
	/**
	 * No process-time option flags are reported, so callers see 0.
	 */
	@Override
	public int getProcessTimeOptions(){		
		return NO_PROTOCOL_FLAG;		
	}

	/**
	 * Values from the ISS_Server=, ISS_Port= and checksum= pairs of an I2C string; the I2C branch
	 * empties them before scanning. A checksum of NAD_LRC, compared without case, makes init call
	 * scr01T1I2CSetParameter(1, 1) for both I2C builds. The I2C_FLASH branch does not empty them,
	 * so it sees whatever the last I2C init left.
	 */
	String iss_server_name_str = "";
	String iss_server_port_str = "";
	String checksum_t1_i2c = "";

    /**
     * Reads the execution time of the last exchange from the reader getter that matches the static
     * protocolName. DWP, DWP_IO and SWP share the SWP timer, and I2C is read only when
     * readerProtocol is 1. Names with no getter, such as SWP_SPI, SPI_I2C or DWP_SPI, leave the
     * result at 0, as does any exception from the reader. The int is widened to long on return.
     */
    @Override
    public long getProcessTimeLastAPDU(){
        int pTime = 0;

        try {

			if("DWP".equals(protocolName) || "DWP_IO".equals(protocolName)) {
				pTime = reader.getExecutionTimeSWP();
			}
			else if("SWP".equals(protocolName)) {
				pTime = reader.getExecutionTimeSWP();
			}
            else if("SCI2C".equals(protocolName)) {
            	pTime = reader.getExecutionTimeSCI2C();
            }
			else if("ISO7816".equals(protocolName)) {
				pTime = reader.getExecutionTimeISO7816();
			}
			else if("SPI".equals(protocolName)) {
				pTime = reader.getExecutionTimeSPI();
			}			
			else if("I2C".equals(protocolName) && (this.readerProtocol == 1))
			{
					pTime = reader.getExecutionTimeT1I2C();
			}			
			else if("SWP_SPI".equals(protocolName) || "SPI_I2C".equals(protocolName)){
				// no execution time available
			}
		} catch (Exception e) {
			// the execution time stays 0
		}            
            
		return pTime;
    }

    /**
     * Names matched without case by scr01SetParameter, scr01SetGuardTime, scr01SetLogicalInterface
     * and scr01SetIfsc. START and END choose the guard-time position.
     */
    public static final String SCR01_PROTOCOL_ISO7816 = "ISO7816";
	public static final String SCR01_PROTOCOL_T1I2C = "T1I2C";
	public static final String SCR01_PROTOCOL_SPI5 = "SPI5";
	public static final String SCR01_PROTOCOL_RAWI2C = "RAWI2C";
	public static final String START = "START";
	public static final String END = "END";

	/**
	 * Maps an interface code to one flag: 1 SWP, 2 DWP, 3 ISO7816, 4 SPI, 96 SPI_I2C, 97 SCI2C and
	 * 98 raw I2C; other codes do nothing. It sets a flag without clearing the others, so two calls
	 * with different codes leave both flags set until close or init resets them.
	 */
	public void setTerminalInterface(int terminalInterface) {

        switch (terminalInterface){

            case 1:
            	this.swpEnabled = true;
            	break;
            case 2:
            	this.dwpEnabled = true;
            	break;
            case 3:
            	this.iso7816Enabled = true;
            	break;
           	case 4:
            	this.spiEnabled = true;
            	break;
           	case 96:
            	this.dualSpiI2c = true;
            	break;
           	case 97:
            	this.sci2c = true;
            	break;
           	case 98:
            	this.rawI2c = true;
            	break;
           	default:
           		break;
        }

    }

    /*
     * The init method of the terminal is called to set various defaults as
     * required by the subclass.
     */
    @Override
    public JCTerminal init(Object options) {
    	// Initialize the terminal after a close was called and open is now 
    	// required!
    	virtualIso = false;
    	// init first resets the per-call state and then parses options. A non-null options must be
    	// a String, and settings the chosen branch does not parse keep the values left by an
    	// earlier init or by close. The reader is built only after parsing succeeds. An unknown
    	// protocol throws before that point, so reader keeps its previous value.
    	protocolModeSet = false;
    	setIssSupported(false);
    	protocolMode = -1;
    	String protocol = null;
    	boolean isValidGpio = false;
		// The terminal string has the form <protocol>:<parameter>:<parameter>...

		if (null != options) {

			// Empty fields between colons become empty strings, which every positional parser
			// treats as missing, and String.split drops trailing empty fields. For example,
			// "SWP:1:::1" gives ["SWP", "1", "", "", "1"], so frequency and activation mode take
			// their defaults and power cycle is 1.
			String arguments[] = ((String) options).split(":");

			protocol = arguments[0].trim();
			// Both spellings share one layout: 1 reader protocol, 2 frequency, 3 activation mode,
			// 4 power cycle, 5 target gate, 6 waiting time, 7 voltage, 8 SWP frequency, 9 logging.
			// The name is kept in upper case because DWP_IO later selects interface id 1 instead
			// of 7 at activation.
			if (protocol.equalsIgnoreCase("DWP") || protocol.equalsIgnoreCase("DWP_IO")) {

				protocolName = protocol.toUpperCase();										
				dwpEnabled = true;
				
				parseReaderProtocol(arguments, 1);							
				parseFrequency(arguments, 2);
				parseActivationMode(arguments, 3);
				parsePowerCycle(arguments, 4);
				parseTargetGate(arguments, 5);											
				parseSwpWaitingTime(arguments, 6);								
				parseVoltage(arguments, 7);
				parseSwpFrequency(arguments, 8);
				parseLoggingOption(arguments, 9);

			}
			else if (protocol.equalsIgnoreCase(SCR01_PROTOCOL_ISO7816)) {
				// Layout: 1 reader protocol, 2 timeout (stored in swpWaitingTime, default
				// 20000000), 3 voltage, 4 frequency, 5 logging.
				protocolName = SCR01_PROTOCOL_ISO7816;
				this.plainMode = true;		
				this.iso7816Enabled=true;
				parseReaderProtocol(arguments, 1);
				parseTimeout(arguments, 2);
				parseVoltage(arguments, 3);
				parseFrequency(arguments, 4);
				parseLoggingOption(arguments, 5);
			}
			else if (protocol.equalsIgnoreCase("SWP")) {
				protocolName = "SWP";
				// swpEnabled is set before parsing so that parseFrequency and parseSwpFrequency
				// apply their SWP defaults of 5.0 and 1.0 to missing fields. The layout matches
				// the DWP one.
				swpEnabled = true;
				parseReaderProtocol(arguments, 1);
				parseFrequency(arguments, 2);
				parseActivationMode(arguments, 3);
				parsePowerCycle(arguments, 4);
				parseTargetGate(arguments, 5);					
				parseSwpWaitingTime(arguments, 6);
				parseVoltage(arguments, 7);
				parseSwpFrequency(arguments, 8);
				parseLoggingOption(arguments, 9);
			}
			else if (protocol.equalsIgnoreCase("SPI") || protocol.equalsIgnoreCase("VIRTUALISO")) {
				// VIRTUALISO uses the SPI layout with virtualIso set, which makes open switch the
				// logical interface.
				if (protocol.equalsIgnoreCase("VIRTUALISO")) {
					virtualIso = true;	
				}
				protocolName = "SPI";
				spiEnabled = true;
				// Positional layout: 1 enabled protocols, 2 bit rate, 3 voltage, 4 SWP frequency,
				// 5 protocol mode. A missing field 1 makes parseEnabledProtocols fail on the index
				// and fall back to SPI only, with a message.
				parseEnabledProtocols(arguments, 1);
				parseBitRate(arguments, 2);
				parseVoltage(arguments, 3);
				parseSwpFrequency(arguments, 4);
				// optional protocol mode field
				parseProtocolMode(arguments, 5);

				// GPIO and LOG may be given as key=value pairs
	    		boolean isLogAvail = false;

        		// Every field, index 0 included, is scanned for key=value pairs by substring.
        		// "GPIO=1" anywhere sets the GPIO state and "LOG=1" turns logging on, and a field
        		// containing both words counts as GPIO. For "SPI:1:1000:1.8:1:5:GPIO=HIGH:LOG=1"
        		// the GPIO goes high and logging is enabled.
        		for (int argument_index = 0; argument_index < arguments.length; argument_index++) {
        			if (arguments[argument_index].contains("GPIO")) {
        				parseGpioState(arguments[argument_index]);
        				isValidGpio = true;
        			}
        			else if (arguments[argument_index].contains("LOG")) {
    					parseLoggingOptionPair(arguments[argument_index]);
            			isLogAvail = true;
        			}
        		}

        		// Without a LOG pair, logging comes from position 6. When a GPIO pair is present,
        		// it is assumed to occupy position 6, so logging comes from position 7. For
        		// "SPI:0:1000:1.8:1.0:2:1" logging is on.
        		if (isLogAvail == false) {
            		if (isValidGpio) {
            			parseLoggingOption(arguments, 7);
            		} 
            		else if (!isValidGpio) {
            			parseLoggingOption(arguments, 6);
            		}
        		}
			}
			else if (protocol.equalsIgnoreCase("SWP_SPI")) {
				// The SWP layout extended by 9 bit rate and 10 logging. dualComm routes activation
				// through dualCommActivate and sends through targetInterface.
				protocolName = "SWP_SPI";
				swpEnabled = true;
				spiEnabled = true;
				dualComm = true;
				parseReaderProtocol(arguments, 1);
				parseFrequency(arguments, 2);
				parseActivationMode(arguments, 3);
				parsePowerCycle(arguments, 4);
				parseTargetGate(arguments, 5);					
				parseSwpWaitingTime(arguments, 6);
				parseVoltage(arguments, 7);
				parseSwpFrequency(arguments, 8);
				parseBitRate(arguments, 9);
				parseLoggingOption(arguments, 10);
			}
			else if (protocol.equalsIgnoreCase("DWP_SPI")) {
				// Same layout as SWP_SPI, on the DWP interface.
				protocolName = "DWP_SPI";
				dwpEnabled = true;
				spiEnabled = true;
				dualComm = true;
				parseReaderProtocol(arguments, 1);
				parseFrequency(arguments, 2);
				parseActivationMode(arguments, 3);
				parsePowerCycle(arguments, 4);
				parseTargetGate(arguments, 5);					
				parseSwpWaitingTime(arguments, 6);
				parseVoltage(arguments, 7);
				parseSwpFrequency(arguments, 8);
				parseBitRate(arguments, 9);
				parseLoggingOption(arguments, 10);

			}
			else if (protocol.equalsIgnoreCase("I2C")) {
				// Layout: 1 reader protocol, 2 bit rate, 3 voltage, 4 frequency, 5 control byte, 6
				// waiting time, 7 logging, and optional io, reset and clock modes at 8 to 10.
				// ISS=, ISS_Server=, ISS_Port= and checksum= pairs may appear in any field. A pair
				// placed at positions 1 to 7 is also fed to that position's parser, which then
				// reports it as illegal.
				protocolName = "I2C";
				rawI2c = true;
				parseReaderProtocol(arguments, 1);
				parseBitRate(arguments, 2);
				parseVoltage(arguments, 3);
				parseFrequency(arguments, 4);
				parseControlByte(arguments, 5);
				parseSwpWaitingTime(arguments, 6);
				parseLoggingOption(arguments, 7);
				// The test reduces to exactly 11 fields. Adding a key pair as a twelfth field
				// therefore skips the three modes, and waitForCard falls back to its defaults.
				if (arguments.length > 8 && arguments.length == 11) {
					parseIoMode(arguments, 8);
					parseResetMode(arguments, 9);
					parseClockMode(arguments, 10);
				}

				// Among the ISS= pairs, the last one holding true or false decides. Other values
				// leave the false set at the top of init.
				for (String argument : arguments) {
					if (argument.contains("ISS=")) {
						parseIssEnabled(argument);
					}
				}

				iss_server_name_str = "";
				iss_server_port_str = "";
				checksum_t1_i2c = "";

				for (String argument : arguments) {
					if (argument.contains("ISS_Server=")) {
						parseIssServerName(argument);
					}
				}

				for (String argument : arguments) {
					if (argument.contains("ISS_Port=")) {
						parseIssServerPort(argument);
					}
				}

				for (String argument : arguments) {
					if (argument.contains("checksum=")) {
						parseChecksum(argument);
					}
				}
			}
			else if (protocol.equalsIgnoreCase("SCI2C")) {
				// Same as I2C, except that field 5 is the power cycle rather than the control
				// byte, and no ISS or checksum pairs are read.
				protocolName = "SCI2C";
				sci2c = true;
				parseReaderProtocol(arguments, 1);
				parseBitRate(arguments, 2);
				parseVoltage(arguments, 3);
				parseFrequency(arguments, 4);
				parsePowerCycle(arguments, 5);				
				parseSwpWaitingTime(arguments, 6);
				parseLoggingOption(arguments, 7);
				
				if (arguments.length > 8 && arguments.length == 11) {
					parseIoMode(arguments, 8);
					parseResetMode(arguments, 9);
					parseClockMode(arguments, 10);
				}
			}
			else if (protocol.equalsIgnoreCase("SPI_I2C")) {
				// Same positional layout as I2C, without the key pairs. The control byte at 5 goes
				// to the reader constructor, and the reset and clock modes go to
				// dualCommSPII2CActivate.
				protocolName = "SPI_I2C";
				dualSpiI2c = true;
				parseReaderProtocol(arguments, 1);
				parseBitRate(arguments, 2);
				parseVoltage(arguments, 3);
				parseFrequency(arguments, 4);
				parseControlByte(arguments, 5);				
				parseSwpWaitingTime(arguments, 6);
				parseLoggingOption(arguments, 7);
				
				if (arguments.length > 8 && arguments.length == 11) {
					parseIoMode(arguments, 8);
					parseResetMode(arguments, 9);
					parseClockMode(arguments, 10);
				}
			}
			else if (protocol.equalsIgnoreCase("I2C_FLASH")) {
				// Layout: 1 control byte, 2 bit rate, 3 voltage, 4 FTB timeout, 5 logging. Every
				// other interface flag is cleared and rawI2c is set, so construction below takes
				// the flashing branch. readerProtocol 0 makes getProcessTimeLastAPDU report 0, and
				// the name I2C lets endOfApdu work.
				this.readerProtocol = 0;
				this.plainMode = false;
				parseControlByte(arguments, 1);
				parseBitRate(arguments, 2);
				parseVoltage(arguments, 3);

				this.swpEnabled = false;
				this.spiEnabled = false;
				this.dwpEnabled = false;
				this.spiOnly = false;
				this.isoProtocolEnabled = false;
				this.otherProtocolEnabled = false;
				this.dualComm = false;
				this.rawI2c = true;
				this.sci2c = false;
				this.virtualIso = false;
				this.dualSpiI2c = false;
				this.protocolModeSet = false;
				this.protocolMode = -1;

				protocolName = "I2C";
				
				parseFtbTimeout(arguments, 4);
				parseLoggingOption(arguments, 5);
			}
			else {
				// Thrown before the reader is built, which leaves the reader from an earlier init,
				// or null on the first call.
				throw new RuntimeException(
						"The provided protocol is not supported by "
								+ "SCR01 reader.");
			}

		}
		else{
			// No options means plain ISO7816 with the defaults. voltageSet and frequencySet are
			// both false, so open later calls the no-argument initialize, even though the
			// constructor below receives the current voltage and frequency.
			this.readerProtocol = 2;
			this.voltageSet = false;
			this.frequencySet = false;
        	this.controlByteSet = false;
			this.plainMode = true;
            this.swpEnabled = false;
			this.spiEnabled = false;
			this.dwpEnabled = false;
			this.spiOnly = false;
			this.isoProtocolEnabled = false;
			this.otherProtocolEnabled = false;
			this.dualComm = false;
        	this.rawI2c = false;
        	this.sci2c = false;
        	this.virtualIso = false;
			this.dualSpiI2c = false;
			this.protocolModeSet = false;
			this.issSupported = false;
			this.protocolMode = -1;
			protocolName = SCR01_PROTOCOL_ISO7816;
			
		}

		// The reader is built from the first matching flag. SWP_SPI and DWP_SPI take the SWP/DWP
		// branch because they also set swpEnabled or dwpEnabled.
		try{

			if (swpEnabled || dwpEnabled) {
				
				// With a parsed frequency, the SWP/DWP reader also gets the clock; otherwise it
				// gets only the voltage.
				if (frequencySet) {
					reader = new SCRTerminal(voltage, frequency);
				} else {
					reader = new SCRTerminal(voltage);
				}
			
			}
            else if (rawI2c) {
				// protocol holds the name from the first field and is null when options is null,
				// so only the I2C_FLASH string reaches the flashing constructor.
				if(protocol != null && protocol.equalsIgnoreCase("I2C_FLASH")) {
					// FOS download protocol
					reader = new SCRTerminal(voltage, isIssSupported(), iss_server_name_str, iss_server_port_str);
					
					if(checksum_t1_i2c.equalsIgnoreCase("NAD_LRC")){
						reader.scr01T1I2CSetParameter(1, 1);
					}

					// A non-zero status from the IO configuration aborts init. The exception is
					// converted into a RuntimeException below, and reader stays assigned to the
					// new object.
					if (reader.scr01SetIoConfiguration((byte) 8, (byte) 1, (byte) 1) != 0) {
						throw new SCRTerminalException ("Failed to set the required IO-Configuration (scr01SetIoConfiguration)!");
					}
				} else {
					// Regular I2C passes the frequency, control byte, readerProtocol and ISS
					// settings, so the reader can run raw or T=1 framing.
					reader = new SCRTerminal(voltage, frequency, controlByte, readerProtocol, isIssSupported(), iss_server_name_str, iss_server_port_str);
					if(checksum_t1_i2c.equalsIgnoreCase("NAD_LRC")){
						reader.scr01T1I2CSetParameter(1, 1);		
					}
				}				
			}
			else if (dualSpiI2c) {
				reader = new SCRTerminal(voltage, frequency, controlByte, readerProtocol);
			}
			else if (this.plainMode || spiEnabled || sci2c) {
				// ISO7816, SPI, VIRTUALISO, SCI2C and the no-options case land here. GPIO_NOT_SET
				// tells open not to reapply a GPIO state, unless a GPIO pair sets one below.
				reader = new SCRTerminal(voltage, frequency);

				reader.setGpio(SCRTerminal.GPIO_NOT_SET);
			} 
            else if (this.frequencySet && this.voltageSet) {
            	reader = new SCRTerminal(voltage, frequency);
			}
            else if (this.voltageSet) {
            	reader = new SCRTerminal(voltage);
			}
			else{
				reader = new SCRTerminal();
			}
			
			// The protocol mode reaches the reader only when spiEnabled is set and field 5 parsed
			// to a value other than -1.
			if (spiEnabled && protocolModeSet) {
				if ((null != reader) && (-1 != protocolMode)) {
					reader.setProtocolMode((byte)protocolMode);
				}
			}


			// SPI interface should be idle, set the GPIO config
			if (spiEnabled && isValidGpio) {
				// Applies a GPIO pair at once, using protocolMode as the io mode byte together
				// with clockMode. It then records the state on the reader so open can reapply it
				// after initialize.
				scr01SetIoConfiguration((byte) protocolMode, this.getGpio(), clockMode);
				reader.setGpio(this.getGpio());
			}
		}
		catch(SCRTerminalException exc){
			// Only the message survives; callers of init see a RuntimeException.
			throw new RuntimeException(exc.getMessage());
		}

		// Preparation of the log
		if (this.loggingEnabled) {
			// startLog needs a reader, which exists here because construction succeeded.
			startLog();
		}

		return this;
	}

    /**
     * Returns the shared static name, which is null before the first init.
     */
    public String getSCRTermType()
    {
    	return protocolName;
    }
    
    /**
     * The ISO7816 timeout shares swpWaitingTime, which send later hands to reader.sendraw. A
     * missing, negative or non-integer field gives 20000000; for example, "-5" and "abc" both fall
     * back.
     */
    private void parseTimeout(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {

			try {

				int swpWaitingTime = Integer.valueOf(options[index]);

				if (swpWaitingTime < 0) {

					JCShell.println("Timeout value cannot be less than zero '" + options[index] + "'. Default timeout value "+20000000+" usec assumed.");
					this.swpWaitingTime = 20000000;
				}
				else {
					this.swpWaitingTime = swpWaitingTime;
				}
			} catch (Exception e) {

				JCShell.println("Incomplete terminal String. Timeout value missing. Default timeout value "+20000000+" usec assumed.");
				this.swpWaitingTime=20000000;
			}

		}else{
			this.swpWaitingTime=20000000;			
		}
	}
    
    /**
     * A "0x" prefix is read as hex and anything else as decimal, both through Byte.valueOf, which
     * accepts only -128 to 127. So "0x50" and "80" both give 0x50. "0x80" to "0xFF", and the
     * upper-case prefix "0X50", throw and fall back to DEFAULT_CONTROL_BYTE with a message.
     */
    private void parseControlByte(String[] options, int index) {

        if (options.length > index && !options[index].isEmpty()) {
            try {
                if (options[index].startsWith("0x")) {
    				this.controlByte = Byte.valueOf(options[index].substring(2, options[index].length()), 16).byteValue(); 
                } else {
                	this.controlByte = Byte.valueOf(options[index]);
                }
            	this.controlByteSet = true;
            } catch (Exception e) {
                JCShell.println("Illegal value for control byte. Default value assumed : 0x"+ Util.byteToHexString((byte) DEFAULT_CONTROL_BYTE));
                this.controlByte = DEFAULT_CONTROL_BYTE;
                this.controlByteSet = false;
            }
        } else {
        	this.controlByteSet = false;
        	this.controlByte = DEFAULT_CONTROL_BYTE;
        }
    }
    
    /**
     * Reads the text after the first '='. Values other than true or false, ignoring case, leave
     * issSupported unchanged.
     */
    private void parseIssEnabled(String options) {
		try {
			String issEnabled = options.substring(options.indexOf("=") + 1).trim();

			if (issEnabled.equalsIgnoreCase("true")) {
				setIssSupported(true);
			}
			else if (issEnabled.equalsIgnoreCase("false")){
				setIssSupported(false);
			}
		} catch (Exception e) {
			// Do Nothing
		}
	}
    
    /**
     * Stores the trimmed text after the first '=', so "ISS_Server= host " gives "host". A later
     * matching field overwrites it.
     */
    private void parseIssServerName(String options) {
		try {
			String issEnabled = options.substring(options.indexOf("=") + 1).trim();
			iss_server_name_str = issEnabled;
		} catch (Exception e) {
			// Do Nothing
		}
	}

    /**
     * Like the server name, stores the trimmed text after the first '='. It is not checked to be
     * numeric here.
     */
    private void parseIssServerPort(String options) {
		try {
			String issEnabled = options.substring(options.indexOf("=") + 1).trim();

			iss_server_port_str = issEnabled;

		} catch (Exception e) {
			// Do Nothing
		}
	}

	/**
	 * Stores the checksum mode text, which init compares with NAD_LRC.
	 */
	private void parseChecksum(String options) {
		try {
			String cs = options.substring(options.indexOf("=") + 1).trim();
			checksum_t1_i2c = cs;
		} catch (Exception e) {
			// Do Nothing
		}
	}
    
    public boolean isIssSupported() {
		return issSupported;
	}

    public void setIssSupported(boolean issEnabled) {
		this.issSupported = issEnabled;
	}

    /**
     * Accepts 0, 1 and 2. A value out of range, a non-integer or a missing field all give 2, which
     * the messages call Auto.
     */
    private void parseReaderProtocol(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {

			try {

                int readerProtocol = Integer.valueOf(options[index]);

				if (readerProtocol<0 || readerProtocol>2){

					JCShell.println("Illegal value for reader protocol used, 'Auto' assumed");
					this.readerProtocol=2;
				}
				else{

					switch (readerProtocol){

						case 0:
							this.readerProtocol=0;
                            break;
						case 1:
							this.readerProtocol=1;
                            break;
					    case 2:
					    	this.readerProtocol=2;
                            break;
					    default:
					    	break;
					}
				}
            } catch (Exception e) {

				JCShell.println("Illegal value for reader protocol used, 'Auto' assumed");
				this.readerProtocol=2;
			}

		}
		else{
			this.readerProtocol=2;
		}
	}

    /**
     * A field that does not parse clears frequencySet but keeps the old frequency value. A missing
     * field gives 5.0 with frequencySet true, but only when the branch has already set swpEnabled.
     */
    private void parseFrequency(String[] options, int index) {
		if (options.length > index && !options[index].isEmpty()) {
			try {
				this.frequency = Double.valueOf(options[index]).doubleValue();
				this.frequencySet = true;
			} catch (Exception e) {
				JCShell.println("Illegal value for reader frequency. Default value assumed.");
				this.frequencySet = false;
			}
		} else {

			if (swpEnabled) {
				this.frequency = 5.0;
				this.frequencySet = true;
			}else{
				this.frequencySet = false;
			}
		}
	}

    /**
     * A missing field resets the voltage to 3.0 and counts as set. A field that does not parse
     * keeps the old voltage and clears voltageSet, so "ISO7816:1:0:abc" ends with open calling the
     * no-argument initialize.
     */
    private void parseVoltage(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {
			try {
				this.voltage = Double.valueOf(options[index]).doubleValue();
				this.voltageSet = true;
			} catch (Exception e) {
				JCShell.println("Illegal value for reader voltage, 'voltage' skipped");
				this.voltageSet = false;
			}
		}else{
			this.voltage=3.0;
			this.voltageSet = true;			
		}
	}

    /**
     * Mirrors parseFrequency for the SWP clock, with a default of 1.0.
     */
    private void parseSwpFrequency(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {
			try {
				this.swpFrequency = Double.valueOf(options[index]).doubleValue();
				this.swpFrequencySet = true;
			} catch (Exception e) {
				JCShell.println("Illegal value for reader frequency. Default value assumed.");
				this.swpFrequencySet = false;
			}
		}else{

			if (swpEnabled) {
				this.swpFrequency = 1.0;
				this.swpFrequencySet = true;
			}else{
				this.swpFrequencySet = false;
			}
		} 
	}
    
    /**
     * The flag is set before parsing. A non-integer field therefore prints a message but leaves
     * the flag true with protocolMode at the -1 set by init, which init then skips.
     */
    private void parseProtocolMode(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {
			try {
				protocolModeSet = true;
				this.protocolMode = Integer.valueOf(options[index]).intValue();
			}
			catch (Exception e) {
				JCShell.println("Illegal value for reader protocol mode.");
			}
		}else{
			protocolModeSet = true;
			this.protocolMode=-1;
		}
	}
    
    private void parseGpioHexValue(String options) {
		try {
			String control = options.split("=")[1];
			gpioConfig = HexUtil.hexStringToByte(control);
		}
		catch (Exception e) {
			gpioConfig = null;
		}
	}
    
    /**
     * Takes the text after the first '='. HIGH, true or 1, in any case, give GPIO_HIGH. Every
     * other value gives GPIO_LOW, including a bare "GPIO" or "GPIO=" with nothing after the split.
     */
    private void parseGpioState(String options) {
		try {
			String control = options.split("=")[1];

			if (control.equalsIgnoreCase("HIGH") 
					|| control.equalsIgnoreCase("true")
					|| control.equalsIgnoreCase("1")) {
				this.setGpio(SCRJCTerminal.GPIO_HIGH);
			}
			else if (control.equalsIgnoreCase("LOW") 
					|| control.equalsIgnoreCase("false")
					|| control.equalsIgnoreCase("0")) {
				this.setGpio(SCRJCTerminal.GPIO_LOW);
			}
			else {
				this.setGpio(SCRJCTerminal.GPIO_LOW);
			}
		}
		catch (Exception e) {
			this.setGpio(SCRJCTerminal.GPIO_LOW);
		}
	}

    /**
     * Accepts 0 to 2. Anything else, including a missing field, gives 2, which the messages call
     * HCI mode.
     */
    private void parseActivationMode(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {
			try {
				int activationMode = Integer.valueOf(options[index]);

				if (activationMode>=0&&activationMode<=2) {

					switch (activationMode){

						case 0:
							this.activationMode=0;
							break;
						case 1:
							this.activationMode=1;
							break;
						case 2:
							this.activationMode=2;
							break;
						default:
							break;
					}
				}
				else{
					JCShell.println("Illegal value for reader activation mode used, 'mode HCI' assumed");
					this.activationMode=2;
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for reader activation mode used, 'mode HCI' assumed");
				this.activationMode=2;
			}
		}else{
			this.activationMode=2;
		}
	}

    /**
     * Accepts 0 or 1 and otherwise gives 1. waitForCard overwrites powerCycle from its warm flag
     * for SWP, DWP and SCI2C, so after a waitForCard the field, and what activateCard sends, holds
     * that derived value.
     */
    private void parsePowerCycle(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {
			try {
				int powerCycle = Integer.valueOf(options[index]);

				if (powerCycle == 0) {
					this.powerCycle=0;
				}
				else if(powerCycle == 1){
					this.powerCycle=1;
				}
				else{
					JCShell.println("Illegal value for reader power cycle used, 'Power off/on' assumed");
					this.powerCycle=1;
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for reader power cycle used, 'Power off/on' assumed");
				this.powerCycle=1;
			}

		}else{
			this.powerCycle=1;			
		}
	}

    /**
     * Accepts gates 0 to 4, the same range setSWPGate checks. Anything else, and a missing field,
     * give 0, even though the field starts at 1. switchContactlessGate uses 0, 2 and 3 for Type A,
     * B and F cards, and send frames gate 3 specially.
     */
    private void parseTargetGate(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {
			try {

				int targetGate = Integer.valueOf(options[index]);

				if (targetGate<0||targetGate>4) {

					JCShell.println("Illegal value for reader target gate used, 'Card Emulation' assumed");
					this.targetGate=0;
				}
				else
				{
					this.targetGate=(byte)targetGate;
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for reader target gate used, 'Card Emulation' assumed");
				this.targetGate=0;
			}
		}else{

			this.targetGate=0;			
		}
	}

    /**
     * Non-negative values are kept. Negative, non-integer or missing fields give 1000, which the
     * messages call one second.
     */
    private void parseSwpWaitingTime(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {
			try {

				int swpWaitingTime = Integer.valueOf(options[index]);

				if (swpWaitingTime < 0) {

					JCShell.println("Illegal value for SWP/DWP waiting time. Default value of 1 sec assumed.");
					this.swpWaitingTime=1000;
				}
				else
				{					
					this.swpWaitingTime=swpWaitingTime;
				}
			} catch (Exception e) {
				JCShell.println("Illegal value for SWP/DWP waiting time. Default value of 1 sec assumed.");
				this.swpWaitingTime=1000;
			}
		}else{

			this.swpWaitingTime=1000;			
		}
	}

    /**
     * A missing field gives 1000.0; a field that does not parse keeps the previous bit rate.
     */
    private void parseBitRate(String[] options, int index) {

		if (options.length > index && !options[index].isEmpty()) {
			try {

				this.bitRate = Double.valueOf(options[index]).doubleValue();
				
				bitRateSet = true;

			} catch (Exception e) {
				JCShell.println("Illegal value for bit rate. Default value assumed.");
				bitRateSet = false;
			}
		}else{
			this.bitRate=1000.0;
			
			bitRateSet = true;
		}
	}

    /**
     * 0 selects SPI only, 1 adds the ISO protocol and 2 another protocol; anything else, or a
     * missing field, gives SPI only with a message. The ISO and other flags are set to true only
     * here, and the SPI branch of init does not clear them, so they stay set until close or a
     * branch that clears them runs.
     */
    private void parseEnabledProtocols(String[] options, int index) {
        try {
            int parameter   = Integer.valueOf(options[index]);

            if (parameter == 0) {
            	this.spiOnly = true;
            }
            else if (parameter == 1) {
            	this.spiOnly = false;
            	this.isoProtocolEnabled = true;
            }
            else if (parameter == 2) {
            	this.spiOnly = false;
            	this.otherProtocolEnabled = true;
            }
            else {
                JCShell.println("Invalid value to define enabled communication protocols. "
                        + "Assuming that SPI only is enabled.");
                this.spiOnly = true;
            }
        } catch (Exception e) {
            JCShell.println("Invalid value to define enabled communication protocols. "
                    + "Assuming that SPI only is enabled.");
            this.spiOnly = true;
        }
    }

    /**
     * 1 enables both this terminal's logging and the static SCRTerminal.START_LOG flag, which all
     * readers share. Any other integer, and a missing field, disable both. A non-integer prints a
     * message and leaves both unchanged.
     */
    private void parseLoggingOption(String[] options, int index) {

        if (options.length > index && !options[index].isEmpty()) {
            try {

                int option = Integer.valueOf(options[index]);
                if (option == 1) {
                    this.loggingEnabled = true;
                    SCRTerminal.START_LOG = true;
                }
                else {
                    this.loggingEnabled = false;
                    SCRTerminal.START_LOG = false;
                }
        	}
        	catch (Exception e) {
                JCShell.println("Illegal value for logging option.");
        	}
        }
        else {
            this.loggingEnabled = false;
            SCRTerminal.START_LOG = false;
        }
	}
    
	/**
	 * "LOG=1" enables logging. Any other value, a missing '=' or a non-integer disables it.
	 */
	private void parseLoggingOptionPair(String options) {
        try {

            int option = Integer.valueOf(options.split("=")[1]);
            if (option == 1) {
                this.loggingEnabled = true;
                SCRTerminal.START_LOG = true;
            }
            else {
                this.loggingEnabled = false;
                SCRTerminal.START_LOG = false;
            }
    	}
    	catch (Exception e) {
            this.loggingEnabled = false;
            SCRTerminal.START_LOG = false;
    	}
	}

	/**
	 * Only a NumberFormatException is caught, after which ftbTimeout keeps its value. scr01FtbInit
	 * later truncates it to whole units.
	 */
	private void parseFtbTimeout(String[] options, int index) {
		if (options.length > index && !options[index].isEmpty()) {
			try {

				this.ftbTimeout = Double.valueOf(options[index]).doubleValue();
			} catch (NumberFormatException n) {
				JCShell.println("Illegal value for FTB-Timeout option.");
			}
		}else{
			this.ftbTimeout = DEFAULT_FTB_TIMEOUT;	
		}
	}
	
	/**
	 * Byte.valueOf rejects values outside -128 to 127 with a message and leaves ioModeSet as it
	 * was. Values 0 to 9 and 12 to 14 are stored. Others, such as 10, keep the old ioMode yet
	 * still set ioModeSet.
	 */
	private void parseIoMode(String[] options, int index) {

        if (options.length > index && !options[index].isEmpty()) {
            try {
                int option = Byte.valueOf(options[index]);

                switch (option) {				
				case 0x00:
					this.ioMode = 0x00;
					break;
				case 0x01:
					this.ioMode = 0x01;
					break;
				case 0x02:
					this.ioMode = 0x02;
					break;
				case 0x03:
					this.ioMode = 0x03;
					break;
				case 0x04:
					this.ioMode = 0x04;
					break;
				case 0x05:
					this.ioMode = 0x05;
					break;
				case 0x06:
					this.ioMode = 0x06;
					break;
				case 0x07:
					this.ioMode = 0x07;
					break;
				case 0x08:
					this.ioMode = 0x08;
					break;
				case 0x09:
					this.ioMode = 0x09;
					break;
				case 0x0C:
					this.ioMode = 0x0C;
					break;
				case 0x0D:
					this.ioMode = 0x0D;
					break;
				case 0x0E:
					this.ioMode = 0x0E;
					break;
				default:
					
					break;
				}
                
            	this.ioModeSet = true;                
        	}
        	catch (Exception e) {
                JCShell.println("Illegal value for io mode configuration option.");
        	}
        }
	}
	
	/**
	 * Stores 0 to 3. Other byte values keep the old mode yet still set clockModeSet.
	 */
	private void parseClockMode(String[] options, int index) {
        if (options.length > index && !options[index].isEmpty()) {
            try {
                
                int option = Byte.valueOf(options[index]);

                switch (option) {
				case 0x00:
					this.clockMode = 0x00;
					break;
				case 0x01:
					this.clockMode = 0x01;
					break;
				case 0x02:
					this.clockMode = 0x02;
					break;
				case 0x03:
					this.clockMode = 0x03;
					break;
				default:
					
					break;
				}

            	this.clockModeSet = true;                

        	}
        	catch (Exception e) {
                JCShell.println("Illegal value for clk mode option.");
        	}
        }
	}
	
	/**
	 * Stores 0 to 2. Other byte values keep the old mode yet still set resetModeSet.
	 */
	private void parseResetMode(String[] options, int index) {
        if (options.length > index && !options[index].isEmpty()) {
            try {
                
                int option = Byte.valueOf(options[index]);

                switch (option) {
				case 0x00:
					this.resetMode = 0x00;
					break;
				case 0x01:
					this.resetMode = 0x01;
					break;
				case 0x02:
					this.resetMode = 0x02;
					break;
				default:
					
					break;
				}				                
            	this.resetModeSet = true;
        	}
        	catch (Exception e) {
                JCShell.println("Illegal value for reset mode option.");
        	}
        }
	}

    /**
     * open closes the built reader and initializes it with the initialize overload that matches
     * voltageSet and frequencySet. Unless ISS is supported, it then sets the SWP activation and
     * sync times to ACTIVATION_TIME_AFTER_VCC, and only logs errors from that step. A non-zero
     * status closes the reader and prints a message without throwing, so reader stays non-null.
     */
    @Override
    public void open() {

        if (this.reader == null) {
            // When this method gets called the caller must know what he is doing
            // e.g. what are suitable parameters.
            throw new RuntimeException("No terminal chosen, call 'init' method before");
        }

        try {

            // Closing first lets open be called again on a reader that is already running.
            this.reader.close();
            int status = -1;
            
            if (this.frequencySet && this.voltageSet) {
            	status = this.reader.initialize(this.voltage, this.frequency);

				if (!isIssSupported()) {
					try {
						this.reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
						this.reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
					}
					catch (SCRTerminalException e) {
						JCShell.error(e.getMessage());
					}
				}
        	}
        	else if (this.voltageSet) {
        		status = this.reader.initialize(this.voltage); 

				if (!isIssSupported()) {
					// Only the voltage-without-frequency path reapplies the GPIO state recorded by
					// init or setGPIOConfiguration. It does so when SPI is enabled, ISS is off and
					// a GPIO state was set.
					if (this.spiEnabled && this.reader.getGpio() != SCRTerminal.GPIO_NOT_SET) {
						// SPI interface should be idle, set the GPIO config
						setIoConfiguration(this.reader.getGpio());
					}

					try {
						this.reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
						this.reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
					}
					catch (SCRTerminalException e) {
						JCShell.error(e.getMessage());
					}
				}
        	}
        	else {
        		status = this.reader.initialize();

				if (!isIssSupported()) {
					try {
						this.reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
						this.reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
					}
					catch (SCRTerminalException e) {
						JCShell.error(e.getMessage());
					}
				}
        	}

			// Virtual ISO: switch the logical interface of the open terminal
			if (virtualIso) {
				// Acts on whichever terminal JCShell reports as open, before the status check.
				JCShell.getOpenTerminal().switchLogicalInterface((byte) 1);
			}

            if (status != 0) {

            	reader.close();

                JCShell.println("ERROR: No SCR01 reader found! \n");
            }
        }
        catch (SCRTerminalException e) {
            throw new RuntimeException(e.getMessage());
        }

        if (this.loggingEnabled) {
            try {
            	// Records the inherited session id string in the reader log; failures are ignored.
            	SCR01Wrapper.logDll("Session ID", getSessionIDString(), 0);
            }
            catch (SCRTerminalException e) {
    		}
        }
    }

    /**
     * Sets the SWP waiting time back to 1000 before closing, which takes effect only when the
     * reader is in state 3. The finally block resets the interface and Set flags even when close
     * fails. It keeps reader, voltage, frequency and the static protocolName, so open can run
     * again after a fresh init.
     */
    @Override
    public void close() {

        if (this.reader != null) {

            try {

            	this.setSWPWatingTime(1000);
            	this.reader.close();
            }
            catch (SCRTerminalException e) {
                throw new RuntimeException(e.getMessage());
            }
            finally {
                this.readerProtocol = 2;
                this.voltageSet = false;
                this.frequencySet = false;
            	this.controlByteSet = false;

				this.rawI2c = false;
				this.sci2c = false;
				this.plainMode = true;
                this.iso7816Enabled = false;
                this.swpEnabled = false;
                this.spiEnabled = false;
				this.dwpEnabled = false;
                this.spiOnly = false;
    			this.isoProtocolEnabled = false;
    			this.otherProtocolEnabled = false;
    			this.dualSpiI2c = false;
    			this.dualComm = false;
    			this.ioModeSet = false;
    			this.clockModeSet = false;
    			this.resetModeSet = false;
            }
        }

        // Stops the reader log that init started when logging was enabled.
        if (this.loggingEnabled) {
            stopLog();
        }
    }

    /**
     * Defaults cold and warm to false, which for ISO7816 falls through to the generic activate
     * path.
     */
    @Override
    public byte[] waitForCard(int timeout) {
        return waitForCard(timeout, false);
    }

    @Override
    public byte[] waitForCard(int timeout, boolean cold) {
        return waitForCard(timeout, cold, false);
    }

    /**
     * Activates the card and returns its ATR. ISO7816 with warm or cold takes a direct path that
     * returns early. Otherwise the reader is re-initialized when its state is not 0, 2 or 3, and
     * the flags pick the activation call. Each successful path adds the reader's execution time to
     * processTimeTrans through getProcessTimeLastAPDU.
     */
    @Override
    public byte[] waitForCard(int timeout, boolean cold, boolean warm) {
    	
        byte[] atr = null;
		
        // Cleared first, so a failure leaves no stale value from the previous command.
        processTimeLastAPDU=0;
        int terminalStatus;

        try {
        	if (this.reader == null) {
                throw new JCException(-6,
                        null,"No terminal chosen, call 'init' method before");
            }

            terminalStatus = reader.getTerminalState();

			// With neither warm nor cold set, ISO7816 continues to the generic activate call at
			// the end.
			if(this.iso7816Enabled){
				//set last response
				setLastResponse("".getBytes(),true);
				if (warm) {
					atr = reader.iso7816ActivateWarm(this.readerProtocol);	
					// calculate the process time of the last APDU execution
					this.processTimeLastAPDU=getProcessTimeLastAPDU();
					// increase the process time of all APDU exchanges
					// since the last execution of this command
					this.processTimeTrans+=this.processTimeLastAPDU;
					
					return atr;
					
				} else if (cold) {
					atr = reader.iso7816ActivateCold(this.readerProtocol);	
					// calculate the process time of the last APDU execution
					this.processTimeLastAPDU=getProcessTimeLastAPDU();
					// increase the process time of all APDU exchanges
					// since the last execution of this command
					this.processTimeTrans+=this.processTimeLastAPDU;
					
					return atr;
				}
			}

            // States 0, 2 and 3 are used as they are; getState reports them as 8, 2 and 4. Any
            // other state, such as 1, triggers initializeReader. If that fails, the reader is
            // closed and a message printed, and activation still continues.
            if(terminalStatus == 2 ||
            		terminalStatus == 3 ||
            		terminalStatus == 0)
			{

				//Don't do anything....
			} else {
				// initialize the reader again
                terminalStatus = initializeReader();

                if (terminalStatus != 0) {
                	this.reader.close();

                    JCShell.println("ERROR: No SCR01 reader found! \n");                
                }
            }

            if (this.dualComm) {
            	// 1 for SWP_SPI and 2 for DWP_SPI.
            	int interfaceId = 2;
            	if(this.swpEnabled)
            	{
            		interfaceId = 1;
            	}
            	//set last response
            	setLastResponse("".getBytes(),true);
            	atr = this.reader.dualCommActivate((byte)   interfaceId, 
									                this.voltage, 
									                this.swpFrequency, 
									                this.bitRate,
									                warm);
            } else {
                if (this.swpEnabled || this.dwpEnabled) {
					
					// The warm flag overrides the parsed power cycle: warm sends 0 and cold sends
					// 1 to swpActivate.
					if(warm){
						this.powerCycle = 0;
					}
					else{
						this.powerCycle = 1;
					}
					// SWP and DWP close and re-initialize the reader before every activation,
					// whatever the state check above found.
					reader.close();
					
					int status = -1;
					
					if(frequencySet && voltageSet)
					{
					
						status = reader.initialize(voltage, frequency);	
					}
		        	else if (voltageSet) {
		        		status = reader.initialize(voltage);
		        	}
		        	else {
		        		status = reader.initialize();
		        	}


		            if (status != 0) {
						reader.close();
		                JCShell.println("ERROR: Failure to initialize SCR01 reader! \n");
		            }
									
					//set last response
					setLastResponse("".getBytes(),true);

					// Interface id 7 for DWP, 1 for DWP_IO, and 0 whenever dwpEnabled is false
					// (plain SWP).
					int interfaceId = 7;

					if (SCRJCTerminal.protocolName.equals("DWP_IO")) {
						interfaceId = 1;
					} 

                    atr = this.reader.swpActivate((byte) (dwpEnabled ? interfaceId : 0),
							                        this.voltage,
							                        this.swpFrequency,
							                        this.activationMode,
							                        this.powerCycle);

			
                }
                // Target SPI interface
                else if (this.spiEnabled) {
                    // SPI runs the pre-activation first. Unless spiOnly is set, it then runs an
                    // SWP activation with activation mode 2 and power cycle 0, on interface 7 when
                    // the ISO protocol is enabled and 0 otherwise. That result is discarded, and
                    // the ATR comes from spiActivate.
                    this.reader.spiPreActivation(this.voltage, warm);
                    if (!this.spiOnly) {
                    	this.reader.swpActivate((byte) (this.isoProtocolEnabled ? 7 : 0), 
								                this.voltage, 
								                this.swpFrequency, 
								                (byte) 2,
												(byte) 0);
                    }

                    //set last response
                    setLastResponse("".getBytes(),true);
                    atr = this.reader.spiActivate(this.bitRate);
                }
                else if (this.sci2c) {
                	// Same warm/cold mapping as SWP, passed to the SCI2C activation.
                	if(warm){
						this.powerCycle = 0;
					}
					else{
						this.powerCycle = 1;
					}
                	
                	//set last response
                    setLastResponse("".getBytes(),true);
                    
                	// The parsed modes are used only when all three were given; otherwise the
                	// fixed defaults apply.
                	if (ioModeSet && clockModeSet && resetModeSet) {
                    	atr = this.reader.scr01ScI2cActivation(this.bitRate, this.voltage, ioMode, resetMode, clockMode, this.powerCycle);
                	} else {
                		atr = this.reader.scr01ScI2cActivation(this.bitRate, this.voltage, (byte) 3, (byte) 1, (byte) 3, this.powerCycle);
                	}
                }
                else if (this.rawI2c) {
                	//set last response
            		setLastResponse("".getBytes(),true);
               		// T=1 and raw I2C differ in their default io mode, 12 versus 8, and share the
               		// reset and clock defaults.
               		if (this.readerProtocol == 1) {               			
               			if (ioModeSet && clockModeSet && resetModeSet) {
                    		atr = this.reader.scr01T1I2CPreActivation(this.bitRate, this.voltage, this.ioMode, this.resetMode, this.clockMode, warm);
                		} else {
                			atr = this.reader.scr01T1I2CPreActivation(this.bitRate, this.voltage, (byte) 12, (byte) 1, (byte) 3, warm);
                		}
               		} else {
	                	if (ioModeSet && clockModeSet && resetModeSet) {
	                		atr = this.reader.scr01RawI2cPreActivation(this.bitRate, this.voltage, this.ioMode, this.resetMode, this.clockMode);
	                	} else {
	                		atr = this.reader.scr01RawI2cPreActivation(this.bitRate, this.voltage, (byte) 8, (byte) 1, (byte) 3);
	                	}
                	}
                }
				else if (this.dualSpiI2c) {
					// SPI_I2C passes interface index 7, the reset and clock modes (parsed or
					// initial) and the warm flag.
					int interfaceIndex = 7;
                	//set last response
                    setLastResponse("".getBytes(),true);
					atr = this.reader.dualCommSPII2CActivate((byte) interfaceIndex,
							this.voltage,
							this.bitRate,
							this.resetMode,
							this.clockMode, 
							warm);
				}
                else {

					//set last response
					setLastResponse("".getBytes(),true);
                    // ISO7816 without warm or cold, and any configuration with no interface flag,
                    // activate with the parsed reader protocol.
                    atr = this.reader.activate(this.readerProtocol);
                }
            }
        }
        catch (SCRTerminalException e) {
            // Failures are reported with code -6 and the original message, and the process time is
            // not updated.
            throw new JCException(-6, null,e.getMessage());
        }
        catch (Exception e){

        	throw new JCException(-6, null,e.getMessage());
        }

        // calculate the process time of the last APDU execution
        this.processTimeLastAPDU=getProcessTimeLastAPDU();
        // increase the process time of all APDU exchanges
        // since the last execution of this command
        this.processTimeTrans+=this.processTimeLastAPDU;

        return atr;
    }
       
    /**
     * Activates the card over the SPI interface using the given gate.
     */
    @Override
    public byte[] waitForCardSPI(byte gateId, int timeout, boolean cold, boolean warm) {

        // Like waitForCard, but for SPI with a gate chosen by the caller. The gate goes to
        // swpActivate when spiOnly is false, and to spiActivate. Without spiEnabled it falls back
        // to the generic activate call. The reader is re-initialized for states other than 0, 2
        // and 3, and the SWP activation result is discarded.
        byte[] atr = null;
        int terminalStatus = -1;
		
        processTimeLastAPDU=0;

        try {
        	if (this.reader == null) {
                throw new JCException(-6,
                        null,"No terminal chosen, call 'init' method before");
            }

            terminalStatus = reader.getTerminalState();

			
            if(terminalStatus == 2 ||
            		terminalStatus == 3 ||
            		terminalStatus == 0) {

            	//Don't do anything....
            }
            else {
                // initialize the reader again
                terminalStatus = initializeReader();

                if (terminalStatus != 0) {
                	this.reader.close();
                    JCShell.println("ERROR: No SCR01 reader found! \n");
                }
            }

            if (this.spiEnabled) {
                this.reader.spiPreActivation(this.voltage, warm);
                if (!this.spiOnly) {
                	this.reader.swpActivate(gateId, 
                							this.voltage, 
                							this.swpFrequency, 
                							(byte) 2,
                							(byte) 0);
                }
              //set last response
                setLastResponse("".getBytes(),true);
                atr = this.reader.spiActivate(gateId,this.bitRate);
            }
            else {
				//set last response
				setLastResponse("".getBytes(),true);
                atr = this.reader.activate(this.readerProtocol);
            }
        }
        catch (SCRTerminalException e) {
            throw new JCException(-6, null,e.getMessage());
        }
        catch (Exception e){

        	throw new JCException(-6, null,e.getMessage());
        }

        // calculate the process time of the last APDU execution
        this.processTimeLastAPDU=getProcessTimeLastAPDU();
        // increase the process time of all APDU exchanges
        // since the last execution of this command
        this.processTimeTrans+=this.processTimeLastAPDU;

        return atr;
    }
    
    /*
     * Tests if a card is present for the terminal and returns its state.
     */
    @Override
    public int getState(){

    	// Maps the reader state to the terminal state. No reader, reader state 0 and unknown
    	// states give 8; 1 gives 1, 2 gives 2 and 3 gives 4.
    	if (null == this.reader) {
    		return 8;
    	}

        // map the reader state to the terminal connect state
        int returnState = 8;

        int scrTermState = this.reader.getTerminalState();

        switch (scrTermState){

            case 0:
            	returnState=8;
                break;

            case 1:
            	returnState=1;
            	break;			
			case 2:
				returnState=2;
				break;
			case 3:
				returnState=4;
				break;
            default:
            	returnState = 8;
        };

        return returnState;
    }

	/**
	 * Sends one command over SPI and one over SWP in a single reader call, each with the start
	 * delay from setStartDelay; the SWP command goes to targetGate. Both buffers are checked
	 * against their offset and length first. The SWP waiting time is raised beforehand, which
	 * takes effect only in reader state 3, and is not reset afterwards.
	 */
	@Override
	public ArrayList sendDual(byte[] apdu, int cmdOffset, int cmdLen,
			byte[] apdu2, int cmdOffset2, int cmdLen2) {
        ArrayList simResponseList = null;
		
        try {
        	if (this.reader == null) {
            throw new JCException(-6,
                    null,"No terminal chosen, call 'init' method before");
        	}

        	if (apdu == null
        			|| apdu.length < 1
        			|| apdu.length < (cmdOffset + cmdLen)
        			|| apdu2 == null
        			|| apdu2.length < 1
        			|| apdu2.length < (cmdOffset2 + cmdLen2)) {
        		throw new JCException(-3,null,
        		"APDU to send invalid (length not valid or no data to send available)!");
        	}
        	
        	this.setSWPWatingTime(this.swpWaitingTime);
        	
            //set last response
            setLastResponse("".getBytes(),true);
            simResponseList = this.reader.sendAPDU_SPI_SWP(apdu, 
			        										   this.spiStartDelay,
			        										   apdu2, 
			        										   this.swpStartDelay,
			        										   this.targetGate);
        	if (simResponseList == null) {
                throw new JCException(-6,
                        null,"Response does not contain any data!");
        	}
        }
		
		catch (SCRTerminalException e) {
			throw new JCException(-6,
					null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6,
										null,
										e.getMessage());
		}
		return simResponseList;
	}
   
	/**
	 * Routes one command by gate and flags in this order: Type F gate 3, dual comm, SWP or DWP,
	 * SPI, SCI2C, raw I2C, SPI_I2C, and finally reader.sendraw for ISO7816. A null response
	 * becomes an error. Otherwise the process time is added, and while the timer runs, the
	 * execution time of timerInterface is added to timerElapsed.
	 */
	@Override
	public byte[] send(int cmdApduId, byte[] apdu, int cmdOffset, int cmdLen ) 
	{
        byte[] simResponse = null;
		
        processTimeLastAPDU=0;
        
        try {
            if (this.reader == null) {
                throw new JCException(-6,
                        null,"No terminal chosen, call 'init' method before");
            }

            if (apdu == null
                    || apdu.length < 1
                    || apdu.length < (cmdOffset + cmdLen)) {
                throw new JCException(-3,null,
                "APDU to send invalid (length not valid or no data to send available)!");
            }

			//set last response
			setLastResponse("".getBytes(),true);
			
            // Type F framing is chosen by the gate alone, before any interface flag is looked at.
            if (3 == this.targetGate) {

                isTypeFGateSelected = true;

                // Header[1 byte] [Length[1 byte] + Data[N bytes]+ ChkSum[2 Bytes]

                int frameHeaderSize     = 1;
                int frameLengthSize     = 1;
                int frameChkSumSize     = 2;
                int cltFrameMinSize     = 1;

                // The Type F checksum is computed by crc16 over the command bytes plus their
                // length prefix. It is only used by the raw-frame branch below.
                byte[] chkSum = crc16(Arrays.copyOfRange(apdu, cmdOffset, cmdOffset + cmdLen));
                byte[] rawApdu = null;

                // A first command byte of 0 or 1 selects the raw frame below. Any other first byte
                // goes through sendApduSWP with a length prefix; for a 5-byte command the prefix
                // is 6, so 6 bytes are sent.
                if ((0 != apdu[cmdOffset]) && (1 != apdu[cmdOffset])) {

                    // The prefix counts itself plus the command; for example, cmdLen 10 gives
                    // 0x0B.
                    rawApdu = new byte[frameLengthSize + cmdLen];
                    rawApdu[0] = (byte) (frameLengthSize + cmdLen);
                    System.arraycopy(apdu, cmdOffset, rawApdu, 1, cmdLen);

                    // set the timeout to SWP interface
       	            this.setSWPWatingTime(this.swpWaitingTime);

                    // The longer waiting time applies only to this exchange and is reset to 1000
                    // afterwards.
                    rawApdu = reader.sendApduSWP(rawApdu,
                                                 0,
                                                 rawApdu.length,
                                                 this.targetGate,
                                                 true);
                    // reset the timeout to 1sec again!
           	        this.setSWPWatingTime(1000);
                }
                else {

                    // send as raw frame with header 0x59, length and checksum
                    rawApdu = new byte[cmdLen + frameHeaderSize + frameLengthSize + chkSum.length];
                    // The frame is 0x59, a length, the command, then the two checksum bytes. The
                    // length counts itself plus the command, and the checksum covers that length
                    // byte and the command. A 3-byte command gives a 7-byte frame: 59 04 c1 c2 c3
                    // k1 k2.
                    rawApdu[0] = (byte) 0x59;
                    rawApdu[1] = (byte) (frameLengthSize + cmdLen);
                    System.arraycopy(apdu, cmdOffset, rawApdu, frameHeaderSize + frameLengthSize , cmdLen);
                    rawApdu[(cmdLen + frameHeaderSize + frameLengthSize)] = chkSum[0];
                    rawApdu[(cmdLen + frameHeaderSize + frameLengthSize + 1)] = chkSum[1];

                    // Goes through this class's sendraw with timeout 0. On SWP or DWP, that splits
                    // the frame into raw chunks and reads until an empty frame.
                    rawApdu = sendraw(rawApdu,0, rawApdu.length,0);
                }

                // Strip the length byte of the frame.
                simResponse = stripFrameHeader(rawApdu, frameLengthSize);

                // Strip the framing of a response with control byte 0x50.
                if (simResponse[0] == 0x50) {

                    // A reply that starts with 0x50 carries extra framing. A lone byte means an
                    // empty response; otherwise the first byte and the last two are dropped and a
                    // length prefix is stripped again. For 50 04 AA BB CC k1 k2, the middle is 04
                    // AA BB CC, and since 4 equals its length, the result is AA BB CC.
                    if (simResponse.length == cltFrameMinSize) {
                        simResponse = new byte[0];
                    }
                    else {
                        if (simResponse.length <= frameHeaderSize) {
                            throw new JCException(-6, null,"Invalid CLT frame received: " + Util.byteArrayToHexString(simResponse));
                        }

                        rawApdu = new byte[simResponse.length - (frameHeaderSize + frameChkSumSize)];
                        System.arraycopy(simResponse, frameHeaderSize, rawApdu, 0, rawApdu.length);

                        // Strip the length byte of the frame.
                        simResponse = stripFrameHeader(rawApdu, frameLengthSize);
                    }
                }
            }
            else if (this.dualComm) {
            
            	// 0 goes to SPI; any other value goes to SWP with the raised waiting time.
            	if (this.targetInterface == 0) {
            		simResponse = this.reader.sendApduSpi(apdu, cmdOffset, cmdLen);
            	}
            	else {
                    // set the timeout to SWP interface
                    this.setSWPWatingTime(this.swpWaitingTime);

                    simResponse = this.reader.sendApduSWP(apdu,
												            cmdOffset,
												            cmdLen,
												            this.targetGate);

                    // reset the timeout to 1sec again!
                    this.setSWPWatingTime(1000);
            	}            	
            }

            else if (this.swpEnabled || this.dwpEnabled) {
                // set the timeout to SWP interface
                this.setSWPWatingTime(this.swpWaitingTime);

                simResponse = this.reader.sendApduSWP(apdu,
											            cmdOffset,
											            cmdLen,
											            this.targetGate);

                // reset the timeout to 1sec again!
                this.setSWPWatingTime(1000);
            }
            else if (this.spiEnabled) {
            	simResponse = this.reader.sendApduSpi(apdu, cmdOffset, cmdLen);
            }
            else if (this.sci2c) {
            	simResponse = this.reader.scr01SendApduI2c(apdu, cmdOffset, cmdLen);
            }
			else if (rawI2c) {
				// Only T=1 over I2C can send here. Other raw I2C setups print usage hints and
				// leave the response null, which the check below turns into an error.
				if ( this.readerProtocol == 1) {
					simResponse = this.reader.sendApduT1I2C(apdu, cmdOffset, cmdLen);
            	} else {
					JCShell.println("  From JCShell : For raw I2C, make use of /send -r -l <expected_response_length> <APDU_DATA>");
					JCShell.println(" From nxp card reader : For raw I2C, call scr01RawI2CExchangeFrame(byte[] commandApdu, int commandApduLen, int responseLength, int waitTime) ");
            	}
			}
			else if (dualSpiI2c) {
				// The same command goes to both buses, with swpWaitingTime as both timeouts, and
				// the replies are joined in list order; for example, 90 00 and 6A 82 give 90 00 6A
				// 82.
				ArrayList<byte[]> simResponseList = this.reader.sendAPDU_SPI_I2C(apdu,cmdOffset,cmdLen,this.swpWaitingTime
						, apdu,cmdOffset,cmdLen,this.swpWaitingTime);

				int dataResponseLen = 0;

				for(int count=0;count<simResponseList.size();count++){
					dataResponseLen = dataResponseLen+simResponseList.get(count).length;

				}

				simResponse = new byte[dataResponseLen];

				int responseCopyOffset =0;

				for(int count=0;count<simResponseList.size();count++){

					int respLen =simResponseList.get(count).length;
					for(int innerCount=0;innerCount<respLen;innerCount++){

						simResponse[responseCopyOffset++]=simResponseList.get(count)[innerCount];
					}
				}

			}
            else {
            	// For ISO7816, swpWaitingTime holds the timeout parsed from field 2.
            	simResponse = this.reader.sendraw(apdu, cmdOffset, cmdLen, this.swpWaitingTime);
            }



            if (simResponse == null) {
                throw new JCException(-6,
                        null,"Response does not contain any data!");
            }
		

            // calculate the process time of the last APDU execution
            processTimeLastAPDU=getProcessTimeLastAPDU();

            // increase the process time of all APDU exchanges
            // since the last execution of this command

            this.processTimeTrans+=this.processTimeLastAPDU;

            // is the measurement timer running?
            if (this.timerRunning) {
                // take the last measured interval, if one exists

            	int execTime = getExecutionTime(this.timerInterface);
            	// getExecutionTime throws for an interface id it does not support, and that
            	// exception turns the whole send into an error.
            	if(execTime!=0) {
					// increase the timer interval
					this.timerElapsed += execTime;
            	}
            }
		}
		catch (SCRTerminalException e) {
			throw new JCException(-6,
					null, e.getMessage());
		}
		catch (Exception e) {
			throw new JCException(-6,
										null,
										e.getMessage());
		}	    
		
		return simResponse;
	}
	
	
	/**
	 * Removes actualLen leading bytes only when the first byte equals the array length: 03 90 00
	 * becomes 90 00, while 02 90 00 is returned unchanged. Because the compare uses a signed byte,
	 * arrays longer than 127 bytes are not stripped. Null or empty input is returned as is.
	 */
	private byte[] stripFrameHeader(byte[] inputArray, int actualLen) {
		byte[] outputArray;

		if ((null == inputArray) || (0 == inputArray.length)) {
			return inputArray;
		}

		if (inputArray[0] == inputArray.length) {
			// the first byte holds the frame length, remove the header bytes
			outputArray = new byte[inputArray.length - actualLen];

			System.arraycopy(inputArray, actualLen, outputArray, 0, outputArray.length);
		}
		else {
			// Valid header bytes but not length.
			return inputArray;
		}

		return outputArray;
	}
	
	/**
	 * Bitwise CRC with polynomial 0x1021 and start value 0, fed most significant bit first, over a
	 * length byte (command length plus one) followed by the command, with no final XOR. Bits
	 * shifted above bit 15 of the int do not affect later steps and are masked off at the end. The
	 * 16-bit result is returned high byte first; for example, 0x1A2B gives {0x1A, 0x2B}.
	 */
	private byte[] crc16(byte[] apdu){

		int crc = 0;
		int p = 0x1021;

		byte[] chkSum = null;
		byte[] newApdu = new byte[apdu.length + 1];
		// The prefix equals the value send writes into the frame's length byte, so the checksum
		// covers exactly that byte and the command.
		newApdu[0] = (byte) (apdu.length + 1);
		System.arraycopy(apdu, 0, newApdu, 1, apdu.length);

		for (byte b : newApdu) {
			for (int i = 0; i < 8; i++) {
				boolean bit = ((b >> (7 - i) & 1) == 1);
				boolean top = ((crc >> 15 & 1) == 1);
				crc <<= 1;
				if (top ^ bit) {
					crc ^= p;
				}
			}
		}

		// Get the chksum in byte array.
		String chkSumStr = String.format("%04x", crc & 0xFFFF);
		chkSum = Util.hexStringToByteArray(chkSumStr);

		return chkSum;
	}
	
	
	// This is used for SWP interface
	
	@Override
	public byte[] send(int cmdApduId, byte[] apdu, int cmdOffset, int cmdLen , byte targetGate ) 
	{
        // Sends over SWP to the gate the caller gives, without changing targetGate and without
        // checking which interface flags are set. The waiting time is raised for the exchange and
        // reset to 1000, and the process time and timer are updated as in the other send.
        byte[] simResponse = null;
		
        processTimeLastAPDU=0;
        
        try {
            if (this.reader == null) {
                throw new JCException(-6,
                        null,"No terminal chosen, call 'init' method before");
            }

            if (apdu == null
                    || apdu.length < 1
                    || apdu.length < (cmdOffset + cmdLen)) {
                throw new JCException(-3,null,
                "APDU to send invalid (length not valid or no data to send available)!");
            }

  
            // set the timeout to SWP interface
        	this.setSWPWatingTime(this.swpWaitingTime);

        	//set last response
			setLastResponse("".getBytes(),true);
        	simResponse = this.reader.sendApduSWP(apdu, cmdOffset, cmdLen,targetGate);
			
        	// reset the timeout to 1sec again!
        	this.setSWPWatingTime(1000);

            if (simResponse == null) {
                throw new JCException(-6,
                        null,"Response does not contain any data!");
            }
			
            
            // calculate the process time of the last APDU execution
            processTimeLastAPDU=getProcessTimeLastAPDU();
            // increase the process time of all APDU exchanges
            // since the last execution of this command
            this.processTimeTrans+=this.processTimeLastAPDU;

            // Prints each APDU's process time on standard error.
            System.err.println("APDU: "+String.valueOf(processTimeLastAPDU));
            // is the measurement timer running?
            if (this.timerRunning) {

                // take the last measured interval, if one exists
            	int execTime = getExecutionTime(this.timerInterface);
            	if(execTime!=0) {
					// increase the timer interval
					this.timerElapsed += execTime;
            	}
        
	    	}
		}
		catch (SCRTerminalException e) {
			
			throw new JCException(-6,
					null, e.getMessage());
			
		}
		catch (Exception e) {
			throw new JCException(-6,
										null,
										e.getMessage());
		}
		
		return simResponse;
	}
	
	
	
    /**
     * Raw exchange routed by flags. SWP or DWP send the bytes as raw frames and collect raw frames
     * until an empty one arrives. Any SPI-related flag uses sendRawApduSpi. Raw I2C, SCI2C and
     * SPI_I2C refuse, and everything else, ISO7816 included, uses reader.sendraw with the caller's
     * timeout.
     */
    @Override
    public byte[] sendraw(byte[] apdu, int cmdOffset, int cmdLen, int timeout) {
    	byte[] simResponse = null;
		
        try {

            if (this.reader == null) {
                throw new JCException(-6,
                        null,"No terminal chosen, call 'init' method before");
            }

            if (apdu == null
                    || apdu.length < 1
                    || apdu.length < (cmdOffset + cmdLen)) {
                throw new JCException(-3,null,
                "APDU to send invalid (length not valid or no data to send available)!");
            }

			//set last response
			setLastResponse("".getBytes(),true);
            
			if (this.swpEnabled || this.dwpEnabled) {

				ByteBuffer rawFrameBuffer = null;
				int frameOffset = cmdOffset;

				// send the data in frames of at most RAW_FRAME_SIZE bytes
				while (cmdLen > 0) {

					// Commands longer than RAW_FRAME_SIZE are sent in full chunks, and the
					// remainder of 1 to 30 bytes in a last frame.
					if (cmdLen > RAW_FRAME_SIZE) {

						rawFrameBuffer = ByteBuffer.allocate(RAW_FRAME_SIZE);

						for (int index = 0; index < RAW_FRAME_SIZE; index++) {

							rawFrameBuffer.put(index, apdu[frameOffset + index]);
						}

						// send raw data
						this.reader.swpSendRawFrame(rawFrameBuffer, rawFrameBuffer.array().length);

						frameOffset += RAW_FRAME_SIZE;
						cmdLen -= RAW_FRAME_SIZE;
					} else {

						rawFrameBuffer = ByteBuffer.allocate(cmdLen);
						int copyIndex = 0;
						for (int index = frameOffset; index < (frameOffset + cmdLen); index++) {

							rawFrameBuffer.put(copyIndex++, apdu[index]);
						}

						// send raw data
						this.reader.swpSendRawFrame(rawFrameBuffer, rawFrameBuffer.array().length);
						cmdLen = 0;
					}
				}

				// read raw data until an empty frame is received
				rawFrameBuffer = ByteBuffer.allocate(256);
				// One 256-byte buffer is reused for every read. The waiting time is set on the
				// reader directly before each read, bypassing the state check of setSWPWatingTime.
				// Each frame is appended to the response, which starts as null, and the loop ends
				// at the first empty frame.
				IntByReference dataLength = new IntByReference();
				byte[] dataBuffer = null;

				do {

					this.reader.setSWPWaitingTime(1000);
					this.reader.swpReadRawFrame(rawFrameBuffer, dataLength);
					dataBuffer = Arrays.copyOfRange(rawFrameBuffer.array(), 0, dataLength.getValue());
					simResponse = Util.concatByteArray(simResponse, dataBuffer);

				} while (0 != dataLength.getValue());
			} else if (this.spiEnabled || this.isoProtocolEnabled || this.spiOnly || this.otherProtocolEnabled) {
				// Any of the SPI, ISO, other-protocol or SPI-only flags routes to the raw SPI
				// exchange.
				simResponse = this.reader.sendRawApduSpi(apdu, cmdOffset, cmdLen);
			} 
			else if (rawI2c) {
				throw new JCException(-8,null,"Specify --le (expectedLength) as part of send command to send raw apdu (over I2C interface)");
			} 
			else if (this.sci2c) {
				throw new JCException(-8,null, " Exchange of raw data on SCI2C mode is not supported.");
			}
			else if (dualSpiI2c) {
				throw new JCException(-8,null, " Exchange of raw data on SPI and I2C mode is not supported.");
			}
			else {
				simResponse = this.reader.sendraw(apdu, cmdOffset, cmdLen, timeout);
			}

            if (simResponse == null) {
                throw new JCException(-8,null,
                "Response does not contain any data!");
            }            
		}
		catch (SCRTerminalException e) {
			throw new JCException(-6,
					null, e.getMessage());
		}
		catch (Exception e) {
			throw new JCException(-6,
										null,
										e.getMessage());
		}        
        return simResponse;
    }

	/**
	 * ISO7816 warm-reset exchange. The size argument is 0 because only the raw variant uses it.
	 */
	public byte[] scr01ISO7816ExchangeWarmReset(byte[] apdu, int cmdOffset, int cmdLen, int timeout) {

		return exchangeWarmReset(false, apdu, cmdOffset,cmdLen, 0, timeout);
	}

	/**
	 * Native exchanges are limited to Type F gate 3. The inherited isTypeFGateSelected is set
	 * before the reader call.
	 */
	@Override
	public byte[] sendNative(byte[] apdu, int cmdOffset, int cmdLen) {

        processTimeLastAPDU=0;
        
        try {

            if (this.reader == null) {
                throw new JCException(-6,
                        null,"No terminal chosen, call 'init' method before");
            }

			setLastResponse("".getBytes(),true);
			
			if(3 != this.targetGate) {
				throw new JCException(-9,null,
			                                         "Sending Native command is currently supported for Type F only");	
			}

			isTypeFGateSelected = true;

			return this.reader.scr01_swp_native_exchange(apdu, cmdOffset, cmdLen, this.targetGate);
				
		} catch (Exception e) {
			throw new JCException(-6,
										null,
										e.getMessage());
			
		}
	}
	
	public byte[] scr01ISO7816RawExchangeWarmReset(boolean bFlag, byte[] apdu, int cmdOffset, int cmdLen, int size, int timeout) {

		return exchangeWarmReset(bFlag, apdu, cmdOffset,cmdLen, size, timeout);
	}
	
	/**
	 * bFlag true selects the raw warm-reset exchange, which also takes size; false selects the
	 * ISO7816 warm-reset exchange and ignores size. Both require a reader and a buffer that covers
	 * offset plus length.
	 */
	private byte[] exchangeWarmReset(boolean bFlag, byte[] apdu, int cmdOffset, int cmdLen, int size, int timeout) {

        byte[] simResponse = null;
		
        try {

            if (this.reader == null) {
                throw new JCException(-6,
                        null,"No terminal chosen, call 'init' method before");
            }


            if (apdu == null
                    || apdu.length < 1
                    || apdu.length < (cmdOffset + cmdLen)) {
                throw new JCException(-3,null,
                "APDU to send invalid (length not valid or no data to send available)!");
            }

			//set last response
			setLastResponse("".getBytes(),true);
			
			if(bFlag) {
				simResponse = this.reader.scr01_raw_exchange_warmreset(bFlag, apdu, cmdOffset, cmdLen, size, timeout);
			}else {
				simResponse = this.reader.scr01_iso7816_exchange_warmreset(apdu, cmdOffset, cmdLen, timeout);
			}
			


            if (simResponse == null) {
                throw new JCException(-8,
                        null,"Response does not contain any data!");
            }            
		}
		catch (SCRTerminalException e) {
			throw new JCException(-6,
					null, e.getMessage());
		}
		catch (Exception e) {
			throw new JCException(-6,
										null,
										e.getMessage());
		}    
		
		return simResponse;
	}

    /**
     * Returns null when no reader was built, or when the reader fails to list, in which case the
     * error is printed.
     */
    @Override
    public String[] listReaders() {

        if (this.reader == null) {
            return null;
        }

        String[] readerListNames = null;

        try {

			readerListNames = this.reader.getAvailableReaderList();
        }
        catch (SCRTerminalException e) {
            JCShell.println(e.getMessage());
            readerListNames = null;
        }

        return readerListNames;
    }

    /**
     * Falls back to a fixed name when the list is unavailable, and otherwise returns the first
     * listed reader.
     */
    @Override
    public String getReaderName() {

        // get the connected reader name
    	String reader = "SCR01";

        String [] readerList=listReaders();

        if (readerList != null) {
        	reader = readerList[0];
        }

        return reader;
    }

    /**
     * Both branches store the argument, so readerName ends up equal to it whatever it held before.
     */
    @Override
    public void setReaderName(String readerName) {

    	if (this.readerName == null) {
    		this.readerName = readerName;
    	}
    	else if (!this.readerName.equals(readerName)) {
    		this.readerName = readerName;
    	}
    }
    
    /**
     * Takes effect at once for later send calls, and rejects gates outside 0 to 4 with code -3.
     */
    @Override
	public boolean setSWPGate(byte targetGate){
		
    	// Check the input value
		if(targetGate<0||targetGate>4){
			
        	throw new JCException(-3,null,
                    "Invalid gate selection. Choose Card Emulation Type A/Type B/Type F or wired mode or Apdu Card Etsi Gate ");
		}
		// Everything is fine, take the value as new one
		this.targetGate=targetGate;
		
		return true;
	}

	/**
	 * Rejects negative values and requires a reader. It forwards the time only when the reader is
	 * in state 3, which getState reports as 4; in any other state the call has no effect. The send
	 * paths use it to raise the time for one exchange and to set it back to 1000.
	 */
	@Override
	public void setSWPWatingTime(int swpWaitingTime){

		if (this.reader == null) {
            throw new JCException(-6,
                    null,"Terminal must be opened before setting the waiting time.");
        }
		
		// Check the input value.
		if (swpWaitingTime < 0) {			
        	throw new JCException(-3,null,
                    "Invalid timeout value.");
		}

		if (this.reader.getTerminalState() == 3) {

			try {
				
				this.reader.setSWPWaitingTime(swpWaitingTime);
			} 
			catch (SCRTerminalException e) {
				throw new JCException(-6, null,e.getMessage());
			}
			catch (Exception e) {				
				throw new JCException(-6, null,e.getMessage());
			}

		}

	}
	
	/**
	 * Stored for the dual-comm routing in send.
	 */
	@Override
	public void setTargetCommInterface(int commInterface){

		if((commInterface != 0)&&
			(commInterface != 1)) {
       	throw new JCException(-3,null,
                   "Invalid communication interface ID. "
		        +"Choose either DUAL_COMM_SPI or DUAL_COMM_SWP.");                                
		}
		
		this.targetInterface = commInterface;
		
	}
	/**
	 * Stores the delay for sendDual: interface 0 for SPI and 1 for SWP. A negative delay or any
	 * other id gives code -3.
	 */
	@Override
	public void setStartDelay(int delayTime, int interfaceId) {

		// Check the input value.
		if (delayTime < 0) {
			throw new JCException(-3,null,
					"Invalid start delay value.");
		}

		if((interfaceId != 0)&&
				(interfaceId != 1)) {
			throw new JCException(-3,null,
					"Invalid communication interface ID. "
							+"Choose either DUAL_COMM_SPI or DUAL_COMM_SWP.");                                
		}

	    if (interfaceId == 0) {
	        this.spiStartDelay = delayTime;
	    }
	    else if (interfaceId == 1) {
	        this.swpStartDelay = delayTime;
	    }
		else {
			throw new JCException(-3,null, "Interface ID is invalid.");
		}

	}

	/**
	 * Get the execution time of the last APDU sent to the card.
	 *
	 * @param interfaceId The interface ID to use.
	 * @return The execution time.
	 * @throws JCException for an invalid interface ID.
	 */
	@Override
	public int getExecutionTime(int interfaceId) {

        // Reads the execution time of the given interface: 0 SPI, 1 SWP, 2 ISO7816, 3 SCI2C, and 4
        // T=1 over I2C, which needs readerProtocol 1. Other ids, and id 4 with another reader
        // protocol, are rejected with an error.
        int time = 0;

        try {

            switch (interfaceId) {

            case 0:
                time = this.reader.getExecutionTimeSPI();
                break;
            case 1:
                time = this.reader.getExecutionTimeSWP();
                break;
            case 2:
                time = this.reader.getExecutionTimeISO7816();
                break;
            case 3:
                time = this.reader.getExecutionTimeSCI2C();
                break;
            case 4:
                if (this.readerProtocol == 1) {
                    time = this.reader.getExecutionTimeT1I2C();
                } else {
                	throw new JCException(-3,null,"Protocol type is invalid.");                    
                }
                break;
            default:
                throw new JCException(-3,null,
                        "Invalid interface ID: " + interfaceId);
            }
        }
		
        catch (SCRTerminalException e) {
            throw new JCException(-6, null,e.getMessage());
        }
        catch (Exception e){
        	throw new JCException(-6, null,e.getMessage());
        }
        return time;
    }

    /**
     * Delegates to send unchanged.
     */
    @Override
    public byte[] sendWithoutLog(int cmdApduId, byte[] apdu, int cmdOffset, int cmdLen) {
        return send(cmdApduId, apdu, cmdOffset, cmdLen);
    }


    /**
     * Starts the reader log into a file named with the current timestamp.
     */
    public void startLog() {

        // The file name is "scrLog", then the local time formatted as yyyy-MM-dd_HH-mm-ss, then
        // ".txt", so two starts within one second reuse the same name. init calls this when the
        // logging option is 1.
        if (this.reader == null) {
            throw new JCException(-6,
                    null,"Terminal must be opened before start logging.");
        }

        try {
            // create the file name for logging including a timestamp
            this.logFileName = "scrLog" + this.dateFormat.format(new Date()) + ".txt";

            // define the filename
            reader.startLog(this.logFileName);
        }
        catch (SCRTerminalException e) {
            throw new JCException(-6, null,e.getMessage());
        }
        catch (Exception e) {
        	throw new JCException(-6, null,e.getMessage());
        }
    }

    /**
     * Stops the logging.
     */
    public void stopLog() {

        // Called by close when logging was enabled; like startLog, it needs a reader.
        if (reader == null) {
            throw new JCException(-6,
                    null,"Terminal must be opened before start logging.");
        }

        try {
            reader.stopLog();
        }
        catch (SCRTerminalException e) {
            throw new JCException(-6, null,e.getMessage());
        }
        catch (Exception e) {
        	throw new JCException(-6, null,e.getMessage());
        }
    }

    /**
     * Gets the Ns and Nr values for a HCI frame.
     *
     * @param iFrame Bytebuffer containing the frame
     * @param frameSize Bytebuffer for the frame size.
     * @return  Status code of the method call.
     * @throws SCRTerminalException Thrown in case on error during execution.
     */
    public int swpGetNsNrForHciFrame(ByteBuffer iFrame, ByteBuffer frameSize) throws SCRTerminalException {

        // Pass-through to the reader for the HCI frame counters; like the raw SWP frame helpers
        // below, it needs a built reader.
        if (reader == null) {
        	throw new JCException(-6,
                    null,"Terminal must be opened before start exchanging data.");
        }

        return reader.swpGetNsNrForHciFrame(iFrame,frameSize);
    }


    /**
     * Sets Ns and Nr for the HCI frame.
     *
     * @param Ns Next frame number sent to SWP
     * @param Nr Frame number on reception of SWP frame
     * @return  Status code of the method call.
     * @throws SCRTerminalException Thrown in case on error during execution
     */
    public int swpSetNsNrForHciFrame(byte Ns, byte Nr) throws SCRTerminalException {

        if (this.reader == null) {
        	throw new JCException(-6,
                    null,"Terminal must be opened before start exchanging data.");
        }

        return this.reader.swpSetNsNrForHciFrame(Ns,Nr);
    }

    /**
     * Sends the raw data through SWP.
     *
     * @param bytesToSend   ByteBuffer containing the data to be sent
     * @param len           Length of data to be sent
     * @return  Status code of the method call.
     * @throws SCRTerminalException Thrown in case on error during execution.
     */
    public int swpSendRawFrame(ByteBuffer bytesToSend, int len) throws SCRTerminalException {

        if (this.reader == null) {
        	throw new JCException(-6,
                    null,"Terminal must be opened before start sending data.");
        }

        return this.reader.swpSendRawFrame(bytesToSend,len);
    }

    /**
     * Gets the data from SWP.
     *
     * @param readBuffer ByteBuffer where the data read from SWP is copied
     * @param dataLength Size of the reply received.
     * @return  Status code of the method call.
     * @throws SCRTerminalException Thrown in case on error during execution.
     */
    public int swpReadRawFrame(ByteBuffer readBuffer, IntByReference dataLength) throws SCRTerminalException {

        if (this.reader == null) {
        	throw new JCException(-6,
                    null,"Terminal must be opened before start reading data.");
        }

        return this.reader.swpReadRawFrame(readBuffer,dataLength);
    }


    /**
     * Activates the SWP interface with the given SWP parameters.
     *
     * @param fSwpDiv SWP clock divisor
     * @param bActMode Activation mode
     * @param bRestartMode Restart mode
     * @return  Status code of the method call.
     * @throws SCRTerminalException Thrown in case on error during execution.
     */
    public int scr01SwpActivate(double fSwpDiv, byte bActMode, byte bRestartMode) throws SCRTerminalException {

        if (this.reader == null) {
        	throw new JCException(-6,
                    null,"Terminal must be opened before start reading data.");
        }

        return this.reader.scr01SwpActivate(fSwpDiv,bActMode,bRestartMode);
    }

    /**
     * Starts the timer for an interface measurement.
     *
     * @param interfaceId The interface identifier
     */
    public void startTimer(int interfaceId) {

    	// Set the flag to true and remember the interface used for the measurement
    	this.timerRunning = true;
    	// Starting resets the total. While the timer runs, each successful send adds the execution
    	// time of this interface id.
    	this.timerInterface = interfaceId;
    	this.timerElapsed = 0;
    }

    /**
     * Stops the time measurement.
     *
     * @return The elapsed time.
     */
    public int stopTimer() {
    	        
    	// The total is kept, so a second stop returns the same value until the next start.
    	this.timerRunning = false;
    	
    	return this.timerElapsed;
    }
    
    /**
     * Returns the serial number of the SCR.
     *
     * @return Serial number of the reader.
     */
    public int getSCRSerialNumber() {

        if (this.reader == null) {
        	throw new JCException(-6,
                    null,"Terminal must be opened before start reading data.");
        }
        return this.reader.scr01SerialNumber();
    }

	@Override
	public RFRegistryEntry getCLFParameters(String gateId) throws JCException {

		// Reads the raw registry of gate "A", "B" or "F" from the reader and decodes it by fixed
		// offsets. Any other id is rejected with code -3 after the reader call.
		if (this.reader == null) {
			throw new JCException(-6, null,
					"Terminal must be opened before start reading data.");
		}

		RFRegistryEntry clfEntry = null;

		try {
			byte[] response = this.reader.getRFGateType(gateId);
			clfEntry = buildRfEntry(gateId, response);
		} catch (SCRTerminalException e) {
			throw new JCException(-8, null,
					e.getMessage());
		}

		return clfEntry;
	}
	
	/**
	 * buildRfEntry returns a TypeARegistryEntry for "A", so the cast matches; the B and F helpers
	 * pair up the same way.
	 */
	public TypeARegistryEntry getTypeARegEntry() throws Exception {
		return (TypeARegistryEntry) getCLFParameters("A");
	}
	
	public TypeBRegistryEntry getTypeBRegEntry() throws Exception {
		return (TypeBRegistryEntry) getCLFParameters("B");
	}

	public TypeFRegistryEntry getTypeFRegEntry() throws Exception {
		return (TypeFRegistryEntry) getCLFParameters("F");
	}
	
	private RFRegistryEntry buildRfEntry(String gateId, byte[] response) {
		
		if ("A".equalsIgnoreCase(gateId)) {
			return buildTypeAEntry(response);
		} else if ("B".equalsIgnoreCase(gateId)) {
			return buildTypeBEntry(response);
		} else if ("F".equalsIgnoreCase(gateId)) {
			return buildTypeFEntry(response);
		}

		throw new JCException(-3, null,
				"Invalid RF Gate Id :: " + gateId);		
	}
	
	/**
	 * Offsets in the reply: 0 mode; from 1 the UID, with its length at 11; 12 SAK; 13 and 14 ATQA;
	 * from 15 the application data, with its length at 47; 48 FWI/SFGI; 49 CID support; 50 CLT
	 * support; 51 to 53 data rate. The reply must hold at least 54 bytes, and lengths are read
	 * unsigned.
	 */
	private RFRegistryEntry buildTypeAEntry(byte[] response) {
		
		TypeARegistryEntry typeAEntry = new TypeARegistryEntry();
		typeAEntry.setMode(response[0]);
		typeAEntry.setUidLen(response[11]);
		System.arraycopy(response, 1, typeAEntry.getUidReg(), 0, typeAEntry.getUidLen() & 0xFF);

		typeAEntry.setSak(response[12]);
		System.arraycopy(response, 13, typeAEntry.getAtqa(), 0, 2);
		typeAEntry.setAppDataLen(response[47]);
		System.arraycopy(response, 15, typeAEntry.getAppData(), 0, typeAEntry.getAppDataLen() & 0xFF);
		typeAEntry.setFwiSfgi(response[48]);
		typeAEntry.setCidSupport(response[49]);
		typeAEntry.setCltSupport(response[50]);
		System.arraycopy(response, 51, typeAEntry.getDataMaxRate(), 0, 3);
		
		return typeAEntry;
	}
	
	/**
	 * Offsets: 0 mode; from 1 the PUPI, with its length at 11; 12 AFI; 13 to 16 ATQB; from 17 the
	 * higher-layer response, with its length at 49; 50 to 52 data rate. At least 53 bytes are
	 * needed.
	 */
	private RFRegistryEntry buildTypeBEntry(byte[] response) {
		
		TypeBRegistryEntry typeBEntry = new TypeBRegistryEntry();
		typeBEntry.setMode(response[0]);
		typeBEntry.setPupiRegLen(response[11]);
		System.arraycopy(response, 1, typeBEntry.getPupiReg(), 0, typeBEntry.getPupiRegLen() & 0xFF);

		typeBEntry.setAfi(response[12]);
		System.arraycopy(response, 13, typeBEntry.getAtqb(), 0, 4);
		typeBEntry.setHigherLayerResponseLen(response[49]);
		System.arraycopy(response, 17, typeBEntry.getHigherLayerResponse(), 0, typeBEntry.getHigherLayerResponseLen() & 0xFF);
		System.arraycopy(response, 50, typeBEntry.getDataMaxRate(), 0, 3);
		
		return typeBEntry;
	}

	/**
	 * Type F reads only the first three bytes: mode, speed capability and CLT support.
	 */
	private RFRegistryEntry buildTypeFEntry(byte[] response) {

		TypeFRegistryEntry entry = new TypeFRegistryEntry();
		int offset = 0;

		entry.setMode(response[offset++]);
		entry.setSpeedCap(response[offset++]);
		entry.setCltSupport(response[offset++]);

		return entry;
	}

	/**
	 * A null or empty parameter array clears the gate's registry instead of writing it. Errors are
	 * reported with code -8.
	 */
	@Override
	public int updateCLFProtocolParameters(String gateId, byte[] parameters) {
		
		try {
			if (null == parameters || 0 == parameters.length) {
				return clearCLFParameters(gateId);
			}

			return this.reader.setRFGateTypeRegistry(gateId, parameters);
		} catch (Exception e) {
			throw new JCException(-8, null,
					e.getMessage());
		}
	}

	public int clearCLFParameters(String gateId) {
        
        if (this.reader == null) {
        	throw new JCException(-6,
                    null,"Terminal must be opened before start reading data.");
        }
        
        try {
        	return this.reader.clearRFGateTypeRegistry(gateId);
        }        	
        catch (Exception e) {
			throw new JCException(-8, null,e.getMessage());
        }        	
	}

	/**
	 * Returns null when the reader cannot supply a session id.
	 */
	@Override
	public byte[] getHCISessionID() {		
		
		if (this.reader == null) {
			throw new JCException(-6,
					null, "Terminal must be opened before start reading data.");
		}

		byte[] sessionID = null;

		try {
			sessionID = this.reader.getHCISessionId();
		} catch (SCRTerminalException e) {
			// no session id available
		}
		return sessionID;
	}

    public byte[] getHCIEvents(byte[] eventData) throws SCRTerminalException {
    	
    	 if (this.reader == null) 
    	 {
    		 throw new JCException(-6,
                     null, "Terminal must be opened before start reading data.");
    	 }

        return  this.reader.getHCIEvents(eventData); 
    }    
    
    public int getSWPActivationTime() {
    	
    	if (this.reader == null) {
			throw new JCException(-6, null,
					"Terminal must be opened before start reading data.");
		}
    	
		return this.reader.getSWPActivationTime();

    }
    
    /**
     * Negative delays are rejected with code -3 before reaching the reader. open and
     * initializeReader set both this time and the sync time to ACTIVATION_TIME_AFTER_VCC.
     */
    public void setSWPActivationTime(int delaytime) throws SCRTerminalException {    	
    
    	if (this.reader == null) {
			throw new JCException(-6, null,
					"Terminal must be opened before start reading data.");
		}
    	
		if (delaytime < 0) {

			throw new JCException(-3, null,
					"The given time delay input data should be non negative number");
		}

		this.reader.setSWPActivationTime(delaytime);
    }   
    
    public int getSWPACTSyncTime() {
    	
    	if (this.reader == null) {
			throw new JCException(-6, null,
					"Terminal must be opened before start reading data.");
		}
    	
		return this.reader.getSWPACTSyncTime();

    }
    
    public void setSWPACTSyncTime(int delaytime) throws SCRTerminalException {    	
    
    	if (this.reader == null) {
			throw new JCException(-6, null,
					"Terminal must be opened before start reading data.");
		}
    	
		if (delaytime < 0) {

			throw new JCException(-3, null,
					"The given time delay input data should be non negative number");
		}

		this.reader.setSWPACTSyncTime(delaytime);
    } 

    /**
     * Forwards the auto-ack switch to the reader and returns its status.
     */
    public int swpControlAutoAck(byte enable) throws SCRTerminalException {

		if (this.reader == null) {
			throw new JCException(-6, null,
					"Terminal must be opened before start reading data.");
		}

		return this.reader.swpControlAutoAck(enable);
	}
    
    /**
     * Static, so it can be called without an instance.
     */
    public static void selectSCR01BySerialNumber(int serial_number) throws SCRTerminalException {
    	
    	SCRTerminal.selectSCR01BySerialNumber(serial_number);
    	
    }
  
    /**
     * Accepts 0 to 40 mA inclusive; other values give code -3.
     */
    public int setSCR01ICCTrigger(double current) throws SCRTerminalException {

		if (this.reader == null) {
			throw new JCException(-6,
					null, "Terminal must be opened before start reading data.");
		}

		if(current < 0.0000 || current > 40) {
			throw new JCException(-3,
					null, "Input reference value for ICC comparator block should be in range 0.000 to 40.000 (mA). ");
		}
		
		return this.reader.setSCR01ICCTrigger(current);
	}   
    
	/**
	 * Accepts 0 to 2.5 V inclusive; other values give code -3.
	 */
	public int setSCR01VTPTrigger(double volt) throws SCRTerminalException {

		if (this.reader == null) {
			throw new JCException(-6,
					null, "Terminal must be opened before start reading data.");
		}

		if(volt < 0.0000 || volt > 2.5) {
			throw new JCException(-3,
					null, "Input reference value for VTP comparator block should be in range 0.000 to 2.500 (V). ");
		}
		
		return this.reader.setSCR01VTPTrigger(volt);
	}
	
	public int setSCR01Trigger1(int sigId) throws SCRTerminalException{
		
		if (this.reader == null) {
			throw new JCException(-6,
					null, "Terminal must be opened before start reading data.");
		}

		return this.reader.setSCR01Trigger1(sigId);		
	}


	/**
	 * Resolves the enum to its index value and reports reader errors with code -8. A null signal
	 * gives code -3.
	 */
	public int setSCR01Trigger1(InternalSignalIndex signal_id) throws Exception{
		
		int status;
		
		if (null == signal_id) {
			throw new JCException(-3,
					null, "Error : Invalid input for index value.");
		}

		try {
			status = this.setSCR01Trigger1(signal_id.getIndexValue());
		}	    		    	
		catch(SCRTerminalException exc) {
			throw new JCException(-8,
					null, "Failed to switch the selected internal signal. "+exc.getMessage());
		}
		
		return status;		
	}


	public int setSCR01Trigger2(int sigId) throws SCRTerminalException{
		
		if (this.reader == null) {
			throw new JCException(-6,
					null, "Terminal must be opened before start reading data.");
		}

		return this.reader.setSCR01Trigger2(sigId);		
	}


	/**
	 * Same mapping as the enum overload of setSCR01Trigger1, for the second trigger.
	 */
	public int setSCR01Trigger2(InternalSignalIndex signal_id) throws Exception {

		int status;
		
		if (null == signal_id) {
			throw new JCException(-3,
					null, "Error : Invalid input for index value.");
		}

		try {
			status = this.setSCR01Trigger2(signal_id.getIndexValue());
		}	    		    	
		catch(SCRTerminalException exc) {
			throw new JCException(-8,
					null, "Failed to switch the selected internal signal. "+exc.getMessage());
		}
		
		return status;		
	}

	public int scr01_set_vcc(double voltage) throws SCRTerminalException {

		if (this.reader == null) {
			throw new JCException(-6,
					null, "Terminal must be opened before start reading data.");
		}

		return this.reader.setVcc(voltage);		
	}

	/**
	 * Re-initializes with the overload that matches voltageSet and frequencySet, then sets the SWP
	 * activation and sync times and logs their errors. Unlike open, it ignores ISS support and
	 * reapplies no GPIO state. waitForCard and waitForCardSPI call it when the reader state is not
	 * usable.
	 */
	private int initializeReader() {
		
		int initialize_status = 1;

		if (frequencySet && voltageSet) {
			initialize_status = this.reader.initialize(this.voltage, this.frequency);
			try{
				this.reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
				this.reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
			}catch(SCRTerminalException e){
				JCShell.error(e.getMessage());
            }
		}
		else if (voltageSet) {
			initialize_status = this.reader.initialize(this.voltage);
			try{
				this.reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
				this.reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
			}catch(SCRTerminalException e){
		             JCShell.error(e.getMessage());
		    }
		}
		else {
			initialize_status = this.reader.initialize();
			try{
				this.reader.setSWPActivationTime(ACTIVATION_TIME_AFTER_VCC);
				this.reader.setSWPACTSyncTime(ACTIVATION_TIME_AFTER_VCC);
			}catch(SCRTerminalException e){
		             JCShell.error(e.getMessage());
		    }
		}
		return initialize_status;		
	}
    
	/**
	 * Validates the buffer, clears the last response and runs the ISO7816 power-off exchange; size
	 * is not passed on.
	 */
	public byte[] scr01ISO7816RawExchangePowerOff(byte[] send_apdu, int cmdOffset, int cmdLen, int size, int timeout) {

		try {

			if (this.reader == null) {
				throw new JCException(-6, null,
						"No terminal chosen, call 'init' method before");
			}

			byte[] simResponse = null;

			if (send_apdu == null
					|| send_apdu.length < 1
					|| send_apdu.length < (cmdOffset + cmdLen)) {
				throw new JCException(
						-3,
						null,
						"APDU to send invalid (length not valid or no data to send available)!");
			}

			//set last response
			setLastResponse("".getBytes(),true);
			
			simResponse = this.reader.scr01_iso7816_exchange_poweroff(send_apdu,
					cmdOffset, cmdLen, timeout);

			if (simResponse == null) {
				throw new JCException(-8, null,
						"Response does not contain any data!");
			}

			return simResponse;
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null,
					e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null,
					e.getMessage());
		}
	}
    
	public byte[] scr01ISO7816ExchangePowerOff(byte[] send_apdu, int offset, int len, int timeout) {
    	    	
		//Set False for ISO7816 Protocol, Raw False
		return exchangePowerOff(send_apdu, offset, len, false, 0, timeout);
	}
	
	public byte[] scr01ISO7816RawExchangePowerOff(byte[] send_apdu, int offset, int len, boolean response, int skip, int timeout) {
    	
		return exchangePowerOff(send_apdu, offset, len, response, skip, timeout);
	}
	
	/**
	 * response true selects the raw power-off exchange, which also takes skip; false selects the
	 * ISO7816 one and ignores skip.
	 */
	private byte[] exchangePowerOff(byte[] send_apdu, int offset, int len, boolean response, int skip, int timeout) {
    	
		byte[] simResponse = null;
		try {

			if (this.reader == null) {
				throw new JCException(-6,null,
				"No terminal chosen, call 'init' method before");
			}


			if (send_apdu == null||send_apdu.length < 1||send_apdu.length < (offset + len)) {
				throw new JCException(-3,null,
				"APDU to send invalid (length not valid or no data to send available)!");
			}
						
			//set last response
			setLastResponse("".getBytes(),true);

			if(response) {
				simResponse = this.reader.scr01_raw_exchange_poweroff(send_apdu,offset, len, response, skip, timeout);
			}else {
				simResponse = this.reader.scr01_iso7816_exchange_poweroff(send_apdu,offset, len, timeout);
			}			

			if (simResponse == null) {
				throw new JCException(-8,null,
				"Response does not contain any data!");
			}

		} catch (SCRTerminalException e) {
			throw new JCException(-6, null,e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null,e.getMessage());
		}	    
		return simResponse;
	}

	/**
	 * The gate must be 0 to 3, narrower than the 0 to 4 that setSWPGate accepts.
	 */
	public byte[] scr01SWPExchangePowerOff(byte[] send_apdu, int offset, int len, byte gate, int timeout) throws SCRTerminalException {

		byte[] response = null;

		try {
			if (this.reader == null) {
				throw new JCException(-6,null,
				"No terminal chosen, call 'init' method before");
			}
			
			if (send_apdu == null||send_apdu.length < 1||send_apdu.length < (offset + len)) {
				throw new JCException(-3,null,
				"APDU to send invalid (length not valid or no data to send available)!");
			}

			//Target Gate
			if (gate<0||gate>3) {				
				throw new JCException(-3,null,
						"Invalid targetGate Value for SWP Interface");
			}

			//set last response
			setLastResponse("".getBytes(),true);
			
			response = this.reader.scr01_swp_apdu_exchange_poweroff(send_apdu,offset, len, gate, timeout);

			if (response == null){
				throw new JCException(-8,null,
				"Response does not contain any data!");
			}

		} catch (SCRTerminalException e) {
			throw new JCException(-6, null,e.getMessage());
		}catch (Exception e) {
			throw new JCException(-6, null,e.getMessage());
		}
		return response;
	}
	
	/**
	 * Passes the caller's gate and timeout to the SPI power-off exchange.
	 */
	public byte[] spiApduExchangePowerOff(byte[] send_apdu, int offset, int len, Byte gate, int timeout) throws SCRTerminalException {
		
		byte[] response = null;

		try {
			if (this.reader == null) {
				throw new JCException(-6,null,
				"No terminal chosen, call 'init' method before");
			}
			
			if (send_apdu == null||send_apdu.length < 1||send_apdu.length < (offset + len)) {
				throw new JCException(-3,null,
				"APDU to send invalid (length not valid or no data to send available)!");
			}

			//Target Gate
			if (this.targetGate<0||this.targetGate>3) {								
				throw new JCException(-3,null,
						"Invalid targetGate Value for SWP Interface");
			}
			setLastResponse(Util.EMPTY_BYTE_ARRAY,true);

			response = this.reader.spiApduExchangePoweroff(send_apdu,offset, len, gate, timeout);

			if (response == null){
				throw new JCException(-8,null,
				"Response does not contain any data!");
			}

		} catch (SCRTerminalException e) {
			throw new JCException(-6, null,e.getMessage());
		}catch (Exception e) {
			throw new JCException(-6, null,e.getMessage());
		}
		return response;
	}
	
	/**
	 * FI and DI must each lie in 0 to 15. A non-zero reader status is turned into a message, with
	 * two specific statuses given their own text, and reported with code -6.
	 */
	@Override
	public int iso7816SetBaudRate(byte fiValue, byte diValue) throws JCException {

		try {
			if (this.reader == null) {
				throw new JCException(-6,null,"Terminal must be opened with ISO7816 protocol before setting Baud Rate.");
			}

			if ((fiValue < 0) || (fiValue > 15)) {
				throw new SCRTerminalException("Invalid Transmission factor FI value: " + fiValue);
			}

			if ((diValue < 0) || (diValue > 15)) {
				throw new SCRTerminalException("Invalid Transmission factor DI value: " + diValue);
			}

			int status = this.reader.scr01_raw_setbaudrate(fiValue, diValue);
			if(status!=0) {
				if(status==40) {
					throw new  SCRTerminalException("Parameter FI and/or parameter DI is not in the range of 0 to 15.");
				}
				else if(status==57476) {
					throw new  SCRTerminalException("The values of FI and/or DI are not supported (RFU according ISO7816). OR The result of Fi/Di is larger than 1024 OR not an integer.");
				}
				else {
					throw new SCRTerminalException("Failed to Set Baud Rate.");
				}
			}

			return status;

		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}

	}

	/**
	 * Accepts 0 or 1, and treats any non-zero status from the reader as an error.
	 */
	public int modifyISO7816ProtocolParams(int protocol_control) throws SCRTerminalException {

		try {
			if (this.reader == null) {
				throw new JCException(-6, null, "Terminal must be opened with ISO7816 protocol to modify protocol parameters.");
			}

			if(!((protocol_control == 0) || (protocol_control == 1))) {
				throw new IllegalArgumentException("The value for 'protocol_control': " + protocol_control + " is not in the expected range");
			}

			int status = this.reader.iso7816ModifyProtocol(protocol_control);

			if (status != 0) {
				throw new JCException(-8, null, "scr01_iso7816_modify_protocol Api failed to modify protocol parameters");
			}

			return status;

		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}

	}

	/**
	 * Accepts clock modes 0 to 2, and treats any non-zero status from the reader as an error.
	 */
	public int setISO7816ClockMode(int value) throws SCRTerminalException {

		try {
			if (this.reader == null) {
				throw new JCException(-6, null, "Terminal must be opened with ISO7816 protocol to set clock mode.");
			}

			if(value < 0 || value > 2){
				throw new IllegalArgumentException("The value for 'clock_mode': " + value + " is not in the expected range");
			}			

			int status = this.reader.iso7816SetClockMode(value);

			if (status != 0) {
				throw new JCException(-8, null, "scr01_iso7816_clock_mode Api failed to set clock mode");
			}

			return status;

		} catch (SCRTerminalException e) {
			throw new JCException(-6, null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null, e.getMessage());
		}

	}

	/**
	 * Like waitForCard, but it does not re-initialize the reader, derive the power cycle from
	 * warm, or account process time. The raw I2C and SCI2C paths pass ioMode, resetMode and
	 * clockMode as they are, with no fallback defaults. SPI with another protocol uses interface
	 * 7, or 1 for DWP_IO, for the SWP activation.
	 */
	public byte[] activateCard(int timeout, boolean cold, boolean warm) {
		
		byte[] atr = null;
		int terminalStatus = -1;		

		try {
			if (this.reader == null) {
				throw new JCException(-6, null,"No terminal chosen, call 'init' method before");
			}

			terminalStatus = reader.getTerminalState();

			if(this.iso7816Enabled){
				// setLastResponse
				setLastResponse("".getBytes(),true);
				if (warm) {
					atr = reader.iso7816ActivateWarm(this.readerProtocol);
					return atr;

				} else if (cold) {
					atr = reader.iso7816ActivateCold(this.readerProtocol);
					return atr;
				} 
			}

			setLastResponse("".getBytes(),true);

			if (this.dualComm) {
				int interfaceId = 2;
				if (this.swpEnabled) {
					interfaceId = 1;
				}

				atr = this.reader.dualCommActivate((byte) interfaceId,
						this.voltage,
						this.swpFrequency,
						this.bitRate,
						warm);
			} else {
				if (this.swpEnabled || this.dwpEnabled) {
					int interfaceId = 7;

					if (SCRJCTerminal.protocolName.equals("DWP_IO")) {
						interfaceId = 1;
					}

					atr = this.reader.swpActivate((byte) (this.dwpEnabled ? interfaceId : 0),
							this.voltage,
							this.swpFrequency,
							this.activationMode,
							this.powerCycle);


				} else if (this.spiEnabled) {
					// Target SPI interface
					this.reader.spiPreActivation(this.voltage, warm);
					if (!this.spiOnly) {
						int interfaceId = 7;

						if (SCRJCTerminal.protocolName.equals("DWP_IO")) {
							interfaceId = 1;
						}

						this.reader.swpActivate((byte) (this.isoProtocolEnabled ? interfaceId : 0),
								this.voltage,
								this.swpFrequency,
								(byte) 2,
								(byte) 0);
					}
					atr = this.reader.spiActivate(this.bitRate);
				} else if (this.rawI2c) {
					if (this.readerProtocol == 1) {
						atr = this.reader.scr01T1I2CPreActivation(this.bitRate, this.voltage, this.ioMode, this.resetMode, this.clockMode, warm);
					} else {
						atr = this.reader.scr01RawI2cPreActivation(this.bitRate, this.voltage, this.ioMode, this.resetMode, this.clockMode);
					}
				} else if (this.sci2c) {
					atr = this.reader.scr01ScI2cActivation(this.bitRate, this.voltage, ioMode, resetMode, clockMode, this.powerCycle);
				} else if (this.dualSpiI2c) {
					int interfaceIndex = 7;
					//set last response
					setLastResponse("".getBytes(), true);
					atr = this.reader.dualCommSPII2CActivate((byte) interfaceIndex,
							this.voltage,
							this.bitRate,
							this.resetMode,
							this.clockMode,
							warm);
				} else {
					atr = this.reader.activate(this.readerProtocol);
				}
			}
		} catch (SCRTerminalException e) {
			throw new JCException(-6, null,e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6, null,e.getMessage());
		}

		return atr;
	}

	/**
	 * Passes the bit rate to the raw I2C side of the reader; the parsed bitRate field is not
	 * changed.
	 */
	public void scr01RawI2CSetBitRate(double bitRate) throws SCRTerminalException {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened with ISO7816 protocol before setting Baud Rate.");
		}		
		this.reader.scr01RawI2CSetBitRate(bitRate);
	}

	/**
	 * Updates the shared controlByte, which scr01RawI2CExchangeFrame and scr01FtbInit reapply, and
	 * sets the address on the reader at once.
	 */
	public void scr01RawI2CSetControlByte(byte controlByte) throws SCRTerminalException {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before setting control byte on raw I2C.");
		}
		this.controlByte = controlByte;
		this.reader.scr01SetI2cAddress(controlByte);
	}
	
	public byte getScr01RawI2CControlByte() {
		return this.controlByte;
	}
	
	public byte[] scr01RawI2CExchangeFrame(byte[] commandApdu, int commandApduLen,
			int responseLen, int waitTime) throws SCRTerminalException {

		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before attempting to send/to read the data on raw I2C.");
		}
		//set last response
		setLastResponse("".getBytes(),true);
		// The address is reapplied before each exchange, so a change through the T=1 setter also
		// affects raw frames.
		reader.scr01SetI2cAddress(getScr01RawI2CControlByte());
		return this.reader.scr01RawI2CExchangeFrame(commandApdu, 0, commandApduLen, responseLen, waitTime);
	}

	public int scr01RawI2CSendData(byte[] commandApdu, int commandApduLen) throws SCRTerminalException {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before attempting to send data on raw I2C.");
		}
		
		// The buffer holds exactly commandApduLen bytes: a shorter array is padded with zeros, and
		// a longer one makes put throw BufferOverflowException.
		ByteBuffer buffer = ByteBuffer.allocate(commandApduLen);
		buffer.put(commandApdu);
		//set last response
		setLastResponse("".getBytes(),true);
		return this.reader.scr01RawI2CSendData(buffer.array(), commandApduLen);
	}
	
	public byte[] scr01RawI2CReadData(int responseLen) throws SCRTerminalException {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before attempting to read data on raw I2C.");
		}
		//set last response
		setLastResponse("".getBytes(),true);
		// The returned array is always responseLen bytes long.
		ByteBuffer buffer = ByteBuffer.allocate(responseLen);
		this.reader.scr01RawI2CReadData(buffer, responseLen);

		return buffer.array();
	}
	
	public boolean isRawI2CTerminal() {
		return this.rawI2c;
	}

	// Configures the IO of the reader
	public int scr01SetIoConfiguration(byte ioMode, byte gpio, byte clkMode) throws SCRTerminalException {
		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function to select second interface.");
		}

		return this.reader.scr01SetIoConfiguration(ioMode, gpio, clkMode);
	}
	/**
	 * Uses protocolMode cast to a byte as the io mode, together with clockMode, so without a
	 * parsed protocol mode the io mode is 0xFF.
	 */
	@Override
	public int setIoConfiguration(byte gpio) throws JCException {
		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function to select second interface.");
		}

		try {
			return scr01SetIoConfiguration((byte) protocolMode, gpio, clockMode);
		}
		catch (SCRTerminalException exc) {
			throw new JCException(-6,null,exc.getMessage());
		}
	}

	/**
	 * Only records the state on the reader and in this object. open applies it after initialize on
	 * its voltage-only path.
	 */
	@Override
	public void setGPIOConfiguration(byte gpio) throws JCException {

		if (this.reader == null) {
			throw new JCException(-6, null,"Terminal must be opened before invoking the function to set GPIO.");
		}

		this.reader.setGpio(gpio);
		this.setGpio(gpio);
	}

	/**
	 * The gate argument is an HCI gate code, which GateIdMapping turns into the reader's gate
	 * number; for example, 0x23 becomes 0. An unknown code gives code -3.
	 */
	@Override
	public byte[] sendHCIEvent(byte gateId, byte event, byte pipeId, byte[] dataBuffer) throws JCException {

		Byte gate = null;

		try {
			gate = GateIdMapping.mapToGateId(gateId);

			if (null == gate) {
				throw new JCException(-3,null,"Invalid gate id description :" + gateId);
			}

			return this.reader.sendHCIEvent(gate, event, pipeId, dataBuffer );

		} catch (SCRTerminalException e) {
			throw new JCException(-3,null,e.getMessage());
		}
	}

	/**
	 * Returns null when the reader reports no events.
	 */
	@Override
	public EventDataNode[] getHCIEvent(byte[] pipe) throws JCException {
		if (this.reader == null) 
			throw new JCException(-6, null, "Terminal must be opened before start reading data.");

		try {
			EventData[] evData = this.reader.getHCIEvents_2(pipe);

			if ( ( null != evData) && (evData.length>0) )
				return toEventDataNodes(evData);
			else
				return null;
		}
		catch (SCRTerminalException e) {
			throw new JCException(-8, null, e.getMessage());
		}	
	}

	@Override
	public void clearHCIEvent(byte[] evData) throws JCException {
		if (this.reader == null) 
			throw new JCException(-6, null, "Terminal must be opened before start reading data.");

		try {
			this.reader.clearHCIEvent(evData);		
		}
		catch (SCRTerminalException e) {
			throw new JCException(-8, null, e.getMessage());
		}	
	}

	/**
	 * Keeps null entries as null at the same index. The fourth node value is fixed at 0.
	 */
	private EventDataNode[] toEventDataNodes(EventData[] evData) {
		EventDataNode[] evNodes = new EventDataNode[evData.length];
		EventDataNode oEvn = null;
		for ( int index = 0 ; index < evData.length ; index++ ) {
			oEvn = null;
			if (null != evData[index] ) {
				oEvn = new EventDataNode(evData[index].getGateId(),evData[index].getPipeId(),evData[index].getEventId(),(byte)0x00,evData[index].getEventDataLength(),evData[index].getEventData());
			}
			evNodes[index] = oEvn;
		}
		return evNodes;
	}

	public int swpSetRfErrorIndicator(byte errorIndication) throws SCRTerminalException {

		if ( reader == null )
		{
			throw new JCException ( -6, null, "Terminal must be opened before invoking the function." ) ;
		}

		int status = this.reader.swpSetRfErrorIndicator(errorIndication);

		return status;
		
	}
	
	@Override
	public int getState(int interfaceId) {
		throw new JCException(-9, null, "Reading card state with node address is not supported");		
	}

	/**
	 * Maps the gate names, ignoring case, to 0, 2 and 3, and leaves targetGate alone when it
	 * already matches.
	 */
	@Override
	public void switchContactlessGate(String type) {
		int targetGate = -1;
		if ("Type A Card RF Gate".equalsIgnoreCase(type)) {
			targetGate = 0;
		} else if ("Type B Card RF Gate".equalsIgnoreCase(type)) {
			targetGate = 2;
		} else if ("Type F Card RF Gate".equalsIgnoreCase(type)) {
			targetGate = 3;
		} else {
			throw new JCException(-3, null, "Invalid contactless gate value provided.");
		}
		if (this.targetGate == targetGate) {
			return;// no change required
		}
		setSWPGate((byte) targetGate);
	}

	public int scr01Iso7816ModifyTimeout(long new_timeout) throws SCRTerminalException {
		int status = -1;
		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function.");
		}

		status = this.reader.scr01Iso7816ModifyTimeout(new_timeout);

		return status;
	}

	public void powerOnReset(){

		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function.");
		}

		this.reader.powerOnReset();
	}

	/**
	 * Reader errors are reported with code -8 and carry the command bytes.
	 */
	public byte[] scr01FtbI2cExchange(byte[] apdu, int len, double frg_timeout) throws JCException {
		
		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function.");
		}

		byte[] result = new byte[]{};

		try {

			result = this.reader.scr01FtbI2cExchange(apdu, len, frg_timeout);

		} catch (SCRTerminalException exc) {

			throw new JCException(-8, apdu, exc.getMessage());
		}

		return result;
	}
	
	
	/**
	 * Takes effect at the next scr01FtbInit.
	 */
	public void setScr01FtbTimeOutValue(double timeout) {
		
		this.ftbTimeout = timeout;
	}
	

	/**
	 *	method to initialize FTB context
	 *	
	 */
	public int scr01FtbInit(int reponse_timeout_ms, byte ee_id) {
		// Runs four reader steps in order and stops at the first non-zero status: the sequence
		// start time from ftbTimeout truncated to an int (200.9 gives 200), FTB init, the I2C
		// address from controlByte, and the bit rate. Returns 0 when all succeed.
		int status = -1;

		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function.");
		}

		try {

			// set the sequence start time
			if ((status = this.reader.scr01FtbSetSeqStartTime(Double.valueOf(ftbTimeout).intValue())) != 0) {
				throw new SCRTerminalException("Call of 'scr01FtbSetSeqStartTime' failed with error code: "+Integer.valueOf(status));
			}

			// FTB init
			if ((status = this.reader.scr01FtbInit(reponse_timeout_ms, ee_id)) != 0) {
				throw new SCRTerminalException("Call of 'scr01FtbInit' failed with error code: "+Integer.valueOf(status));
			}


			if ((status = this.reader.scr01SetI2cAddress(this.controlByte)) != 0) {
				throw new SCRTerminalException("Call of 'scr01SetI2cAddress' failed with error code: "+Integer.valueOf(status));
			}

			// Configure bit rate for I2C.
			if ((status = this.reader.scr01RawI2CSetBitRate(this.bitRate)) != 0) {
				throw new SCRTerminalException("Call of 'scr01RawI2CSetBitRate' failed with error code: "+Integer.valueOf(status));
			}

		} catch (SCRTerminalException exc) {
			throw new JCException(-8, null, exc.getMessage());
		}

		return status;
	}
	
	/**
	 *	method to send raw data over i2c 
	 */
	public int scr01RawI2CSendDataMemorySafe(byte[] frame_buffer, int len) {
		// Hands the caller's array to the reader directly, unlike scr01RawI2CSendData, which
		// copies it into a buffer of exactly len bytes.
		int status;

		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function.");
		}

		try {
			status = this.reader.scr01RawI2CSendData(frame_buffer, len);
		}
		catch (SCRTerminalException exc) {
			throw new JCException(-8, frame_buffer, exc.getMessage());
		}

		return status;

	}

	/**
	 * Same as scr01_set_vcc: forwards the voltage to the reader and returns its status, without
	 * changing the parsed voltage.
	 */
	public int setVcc(double voltage) {
		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function.");
		}

		return this.reader.setVcc(voltage);
	}

	/**
	 *	method to send ftb frame
	 */
	public int scr01FtbSend(byte[] framePtr, int frame_len) {
		int status = -1;

		if ( this.reader == null ){
			throw new JCException(-6, null, "Terminal must be opened before invoking the function.");
		}

		try {
			status = this.reader.scr01FtbSend(framePtr, frame_len );
		}
		catch (SCRTerminalException exc) {
			throw new JCException(-8, framePtr, exc.getMessage());
		}

		return status;
	}


	/**
	 * Keeps the low 8 bits of the int, so 0x150 becomes 0x50. controlByte is not updated.
	 */
	public int scr01SetI2cAddress(int controlByte) {
		if (this.reader == null) {
			throw new JCException(-6, null, "Terminal must be opened before invoking the function.");
		}

		try {
			return this.reader.scr01SetI2cAddress(((Integer)controlByte).byteValue());
		}
		catch (SCRTerminalException exc){
			throw new JCException(-8, null, exc.getMessage());
		}
	}

	/**
	 * Accepts event types 1 to 7 and rejects others with code -9.
	 */
	public void validateSCREventType(byte eventType) throws JCException {
		switch (eventType) {
			case (byte)0x01:
			case (byte)0x02:
			case (byte)0x03:
			case (byte)0x04:
			case (byte)0x05:
			case (byte)0x06:
			case (byte)0x07:
				break;
			default: throw new JCException(-9, null, "Unsupported event type for SCR Terminal.");
		}
	}
	
	/**
	 * Passes the bit rate to the T=1 over I2C side of the reader; the parsed bitRate field is not
	 * changed.
	 */
	public void scr01T1I2CSetBitRate(double bitRate) throws SCRTerminalException {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened with I2C protocol before setting Bit Rate.");
		}		
		this.reader.scr01T1I2CSetBitrate(bitRate);
	}

	/**
	 * Shares controlByte with the raw I2C setters, so the address set here is also used by later
	 * raw I2C exchanges.
	 */
	public void scr01T1I2CSetSlaveAddress(byte controlByte) throws SCRTerminalException {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before setting control byte on T=1 over I2C.");
		}
		this.controlByte = controlByte;
		this.reader.scr01T1I2CSetSlaveAddress(controlByte);
	}

	public void scr01T1I2CSoftReset() throws SCRTerminalException {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before setting control byte on T=1 over I2C.");
		}
		this.reader.scr01T1I2CSoftReset();
	}
	
	 public void scr01T1I2CEndOfSession() throws SCRTerminalException {
			if (this.reader == null) {
				throw new JCException(-6,null,"Terminal must be opened before setting control byte on T=1 over I2C.");
			}
			this.reader.scr01T1I2CEndOfSession();
	}
	
	@Override
	public byte[] felicaPolling(short systemCode, byte requestCode, byte timeSlot) throws JCException{
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before polling.");
		}
		
		try {
			// Builds the 5-byte polling payload: command byte, system code high byte then low
			// byte, request code, time slot. System code 0x12FC gives 00 12 FC rc ts.
			byte[] pollPayload = new byte[5];
			pollPayload[0] = 0x00; // Polling command
			pollPayload[1] = (byte) ((systemCode >> 8) & 0xFF);
			pollPayload[2] = (byte) (systemCode & 0xFF);
			pollPayload[3] = requestCode;
			pollPayload[4] = timeSlot;			
			return this.reader.felicaPolling(pollPayload);
		} catch (SCRTerminalException e){
			throw new JCException(-6,null,e.getMessage());
		}	  	 
	}
	
	@Override
	public int switchLogicalInterface(byte interfaceId) {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before switching.");
		}
		
		try {
			return this.reader.switchLogicalInterface(interfaceId);
		} catch (SCRTerminalException e) {
			throw new JCException(-6,null,e.getMessage());
		}
	}
	
	/**
	 * Passes the interface id to the SPI S-frame exchange; each viso method below uses a fixed id.
	 */
	@Override
	public byte[] sFrameExchange(byte interfaceId) {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before sending S-frame APDU.");
		}
		
		try {
			return this.reader.scr01_spi5_sframe_exchange(interfaceId);
		} catch (SCRTerminalException e) {
			throw new JCException(-6,null,e.getMessage());
		}
		
	}

	@Override
	public byte[] eSEReset() {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before sending S-frame APDU.");
		}

		try {
			return this.reader.eSEReset();
		} catch (SCRTerminalException e) {
			throw new JCException(-6,null,e.getMessage());
		}
	}

	@Override
	public byte[] visoInterfaceReset() throws JCException {
		return sFrameExchange((byte)0x00);
	}

	@Override
	public byte[] visoEndOfAPDUSession() throws JCException {
		return sFrameExchange((byte)0x01);
	}

	@Override
	public byte[] visoGetAtr() throws JCException {
		return sFrameExchange((byte)0x02);
	}

	@Override
	public byte[] visoGetAllowedPowerState() throws JCException {
		return sFrameExchange((byte)0x03);
	}

	@Override
	public byte[] visoGetProtocolVersion() throws JCException {
		return sFrameExchange((byte)0x04);
	}

	@Override
	public ArrayList sendDualSPIAndI2C(byte[] apdu, int cmdOffset, int cmdLen,int timeout,
									   byte[] apdu2, int cmdOffset2, int cmdLen2,int timeout2) {
        // Sends two commands, one on SPI and one on I2C, each with its own timeout, in one reader
        // call. Both buffers are checked first.
        ArrayList simResponseList = null;

        try {
        	if (this.reader == null) {
				throw new JCException(-6,
						null,"No terminal chosen, call 'init' method before");
			}

        	if (apdu == null
        			|| apdu.length < 1
        			|| apdu.length < (cmdOffset + cmdLen)
        			|| apdu2 == null
        			|| apdu2.length < 1
        			|| apdu2.length < (cmdOffset2 + cmdLen2)) {
        		throw new JCException(-3,null,
        		"APDU to send invalid (length not valid or no data to send available)!");
			}

        	//set last response
        	setLastResponse("".getBytes(),true);
            simResponseList = this.reader.sendAPDU_SPI_I2C(apdu,
											               cmdOffset,
											               cmdLen,
											               timeout,
											               apdu2,
											               cmdOffset2,
											               cmdLen2,
											               timeout2);
        	if (simResponseList == null) {
                throw new JCException(-6,
                        null,"Response does not contain any data!");
        	}
        }

		catch (SCRTerminalException e) {
			throw new JCException(-6,
					null, e.getMessage());
		} catch (Exception e) {
			throw new JCException(-6,
										null,
										e.getMessage());
		}
		return simResponseList;
	}

	public int scr01_spi5_reset_protocol() {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before calling reset over SPI.");
		}

		return this.reader.scr01_spi5_reset_protocol();
	}

	public int scr01_t1i2c_reset_protocol() {
		if (this.reader == null) {
			throw new JCException(-6,null,"Terminal must be opened before calling reset over I2C.");
		}

		return this.reader.scr01_t1i2c_reset_protocol();
	}

	@Override
	public int scr01SpiSetIfscIfsd(int ifsdIfscSize) {
		requireTerminal();

		return this.reader.scr01_spi_iframe_set_ifsc_ifsd(ifsdIfscSize);
	}

	/**
	 * Accepts ISO7816, T1I2C and RAWI2C, ignoring case; SPI5 is not accepted here.
	 */
	@Override
	public void scr01SetParameter(String operation, int fieldId, int value) {
		requireTerminal();
		try {
			if (SCR01_PROTOCOL_ISO7816.equalsIgnoreCase(operation)) {
						this.reader.scr01Iso7816SetParameter(fieldId, value);
					} else if (SCR01_PROTOCOL_T1I2C.equalsIgnoreCase(operation)) {
						this.reader.scr01T1I2CSetParameter(fieldId, value);
					} else if (SCR01_PROTOCOL_RAWI2C.equalsIgnoreCase(operation)) {
						this.reader.scr01RAWI2CSetParameter(fieldId, value);
					} else {
						throw new JCException(-3,null, "Invalid protocol");
					}
		} catch (SCRTerminalException e){
			throw new JCException(-6,null,e.getMessage());
		}
	}

	@Override
	public void scr01SetGuardTime(String protocol, String position, double value) {
		// The position must be START or END, and the protocol must then be SPI5.
		requireTerminal();
		if (START.equalsIgnoreCase(position)) {
			setSpi5StartGuard(protocol, value);
		} else if (END.equalsIgnoreCase(position)) {
			setSpi5EndGuard(protocol, value);
		} else {
			throw new JCException(-3,null, "Invalid operation");
		}
	}

	private void setSpi5StartGuard(String operation, double guardTime) {
		try{
			if (SCR01_PROTOCOL_SPI5.equalsIgnoreCase(operation)) {
				this.reader.scr01Spi5SetStartGuardTime(guardTime);
			} else {
				throw new JCException(-3,null, "Invalid protocol");
			}
		} catch (SCRTerminalException e){
			throw new JCException(-6,null,e.getMessage());
		}
	}

	private void setSpi5EndGuard(String operation, double guardTime) {
		try{
			if (SCR01_PROTOCOL_SPI5.equalsIgnoreCase(operation)) {
				this.reader.scr01Spi5SetEndGuardTime(guardTime);
			} else {
				throw new JCException(-3,null, "Invalid protocol");
			}
		} catch (SCRTerminalException e){
			throw new JCException(-6,null,e.getMessage());
		}
	}

	/**
	 * Only T1I2C is accepted; the interface id is handed to the reader.
	 */
	@Override
	public void scr01SetLogicalInterface(String protocol, char interfaceId) {
		requireTerminal();
		try {
			if(SCR01_PROTOCOL_T1I2C.equalsIgnoreCase(protocol)){
				this.reader.scr01T1I2CSetLogicalInterface(interfaceId);
			} else {
				throw new JCException(-3,null, "Invalid protocol");
			}
		} catch (SCRTerminalException e) {
			throw new JCException(-6,null,e.getMessage());
		}
	}

	/**
	 * Only T1I2C is accepted; the frame size goes to the reader's IFS setting.
	 */
	@Override
	public void scr01SetIfsc(String protocol, int frameSize) {
		requireTerminal();
		try {
			if(SCR01_PROTOCOL_T1I2C.equalsIgnoreCase(protocol)){
				this.reader.scr01T1I2CSetIfs(frameSize);
			} else {
				throw new JCException(-3,null, "Invalid protocol");
			}
		} catch (SCRTerminalException e) {
			throw new JCException(-6,null,e.getMessage());
		}
	}

	/**
	 * Shared guard for the methods that need a built reader.
	 */
	private void requireTerminal(){
		if(this.reader == null){
			throw new JCException(-6,null,"Terminal must be opened.");
		}
	}

    @Override
    public int setSEGPIO(int gpioValue) throws JCException {

        // The local GPIO value is updated before the reader check, so it changes even when
        // setIoConfiguration then throws.
        setGpio((byte)gpioValue);
        return setIoConfiguration((byte)gpioValue);
    }

	@Override
	public int getSEGPIO() throws JCException {
		requireTerminal();

		return this.reader.getSEGPIO();
	}

    @Override
    public byte[] endOfApdu() {

        // Runs only when the static terminal type is I2C, which includes I2C_FLASH. The fixed
        // frame goes through scr01RawI2CExchangeFrame with a response length of 50 and a wait time
        // of 1.
        byte[] end_of_apdu_i2c = Util.hexStringToByteArray(END_OF_APDU_I2C);
		byte[] response = null;

		if(getSCRTermType().equalsIgnoreCase("I2C")) {
			try {
				response = scr01RawI2CExchangeFrame(end_of_apdu_i2c,
						end_of_apdu_i2c.length, 50, 1);
			}
			catch (SCRTerminalException exc) {
				throw new JCException(-8, null, exc.getMessage());
			}
		}
		else {
			throw new JCException(-8, null, " Current interface doesn't support end of apdu feature");
		}
		return response;
    }

    @Override
    public byte[] endOfApduBeforeClose() {
		return endOfApdu();
    }

	/**
	 * Maps HCI gate codes to the gate numbers this class sends to the reader. The Type A, B and F
	 * card gates map onto 0, 2 and 3, the same numbers switchContactlessGate uses, and several
	 * other gates map to themselves.
	 */
	public enum GateIdMapping {
		LOOP_BACK_GATE((byte) 0x05, (byte) 0x05),
		TYPE_B_CARD_RF_GATE((byte) 0x21, (byte) 0x02),
		TYPE_B_PRIME_CARD_RF_GATE((byte) 0x22, (byte) 0x22),
		TYPE_A_CARD_RF_GATE((byte) 0x23, (byte) 0x00),
		Type_F_CARD_RF_GATE((byte) 0x24, (byte) 0x03),
		ISO_TYPE_B_READER_RF_GATE((byte) 0x11, (byte) 0x11),
		ISO_TYPE_A_READER_RF_GATE((byte) 0x13, (byte) 0x13),
		CONNECTIVITY_GATE((byte) 0x41, (byte) 0x41),
		APDU_GATE((byte) 0x30, (byte) 0x04),
		APDUCARD_GATE((byte) 0xF0, (byte) 0x01),;

		private byte hciCode;
		private byte mappedCode;

		GateIdMapping(byte hciCode, byte mappedCode) {
			this.hciCode = hciCode;
			this.mappedCode = mappedCode;
		}

		/**
		 * Scans the values in order; the first entry whose HCI code matches wins, and no match
		 * gives null.
		 */
		public static Byte mapToGateId(Byte code) {
			for (GateIdMapping mapping : GateIdMapping.values()) {
				if (mapping.getHciCode() == code.byteValue()) {
					return mapping.getMappedCode();
				}
			}

			return null;
		}

		public byte getHciCode() {
			return hciCode;
		}

		public byte getMappedCode() {
			return mappedCode;
		}
	}
}
