/*
 * Chooses a concrete ATR class from the first ATR byte and, for 0xB8, from the terminal's reader
 * type, creates it by reflection and has it parse the bytes. The result lives in a static field
 * shared by all callers, so each call replaces the last one. UID, ATQ and SAK reach the object
 * only when it reports PROT_T_CL after parsing.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.terminal.SCCommJCTerminal;
import com.ralvelor.id.jc.terminal.TraceJCTerminal;

public class ATRFactory {
	
	private static ATR currentAtr;

	private static final String contactAtrClassName = "com.ralvelor.id.jc.ATRTContact";

	private static final String tclAtrClassName = "com.ralvelor.id.jc.ATRTcl";

	private static final String tclBAtrClassName = "com.ralvelor.id.jc.ATRTclB";

	private static final String i2cAtrClassName = "com.ralvelor.id.jc.ATRI2c";

	private static final String spiAtrClassName = "com.ralvelor.id.jc.ATRSPI";

	private static final String scrAtrClassName = "com.ralvelor.id.jc.ATRSCR";

	static public ATR getAtrInstance(byte[] theAtr, byte[] uid, byte[] atq, byte[] sak) {
		return getAtrInstance(null, theAtr, uid, atq, sak);
	}

	/**
	 * terminal may be null; theAtr needs at least one byte, since createAtrInstance reads
	 * theAtr[0] first.
	 */
	static public ATR getAtrInstance(JCTerminal terminal, byte[] theAtr, byte[] uid, byte[] atq, byte[] sak) {
		if (currentAtr != null) {
			currentAtr = null;
		}

		currentAtr = createAtrInstance(terminal, theAtr);
		currentAtr.setBytes(theAtr);

		if (currentAtr.getProtocolType() == ATR.PROT_T_CL) {
			currentAtr.setUID(uid);

			currentAtr.setATQ(atq);

			currentAtr.setSAK(sak);
		}

		return currentAtr;
	}

	/**
	 * Reflection failures are rethrown as RuntimeException naming the class; the JCException for
	 * an unlisted reader type passes through uncaught.
	 */
	static private ATR createAtrInstance(JCTerminal terminal, byte[] theAtr) {
		Class atrClass = null;

		try {

			JCTerminal terminal_backup = terminal;

			// 0xB8 starts the interface data object of an I2C/SPI style ATR
			if (theAtr[0] == (byte) 0xB8) { 
				if (terminal != null && terminal instanceof TraceJCTerminal) {
					// Only a TraceJCTerminal is swapped for the result of filterFor before the
					// reader-type switch.
					terminal_backup = terminal_backup.filterFor(); 
				}

				if (terminal_backup != null && terminal_backup instanceof SCCommJCTerminal) {
					SCCommJCTerminal theTerminal = (SCCommJCTerminal) terminal_backup;

					int readerType = theTerminal.getReaderType();
					switch (readerType) {
						case 8 :
							atrClass = Class.forName(i2cAtrClassName);
							break;
						case 9 :
							atrClass = Class.forName(spiAtrClassName);
							break;
						case -1 :
							atrClass = Class.forName(scrAtrClassName);
							break;
						case 10 :
							// Type 10 is split by name: a reader name containing I2C gives ATRI2c,
							// any other name gives ATRSPI.
							if (theTerminal.getReaderName().contains("I2C")) {
								atrClass = Class.forName(i2cAtrClassName);
							} else {
								atrClass = Class.forName(spiAtrClassName);
							}
							break;
						default:
							JCException effe = new JCException(-6, null, "ATR from invalid reader interface");
							throw effe;
					}
				} else {
					atrClass = Class.forName(i2cAtrClassName);
				}
			} else if (theAtr[0] == theAtr.length || theAtr[0] == (theAtr.length - 2)) {
				atrClass = Class.forName(tclAtrClassName);
			} else if (terminal_backup != null && terminal_backup instanceof TraceJCTerminal
						&& ((TraceJCTerminal) terminal_backup).readTerminal() != null && theAtr[0] == (byte) 0x50) {
				atrClass = Class.forName(tclBAtrClassName);
			} else {
				atrClass = Class.forName(contactAtrClassName);
			}

			try {
				currentAtr = (ATR) atrClass.newInstance();
			} catch (Exception e) {

				throw new RuntimeException(ATRFactory.class.getName() + " / getNewAtrInstance: can't instanziate class " + atrClass.getName(),
						e);
			}
		} catch (ClassNotFoundException e) {

			throw new RuntimeException(ATRFactory.class.getName() + " / getNewAtrInstance: can't find base ATR class!", e);
		}
		return currentAtr;
	}
}
