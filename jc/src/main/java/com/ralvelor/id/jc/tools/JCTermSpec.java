/*
 * Reads a terminal choice from a command-line option value and turns it into a JCTerminal, and
 * also holds the help text for that option. getTerminal takes the string stored by the StringData
 * superclass and rewrites some SCComm forms. It then splits the string at its first '|' into a
 * terminal name and a parameter string, and passes both to JCTerminal.getInstance. DESCRIPTION is
 * built once, when the class is loaded, from a fixed sequence of appended lines that document the
 * accepted forms for each terminal kind.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCTerminal;

import java.io.File;

/**
 * This class is used to read a terminal specification from the command line.
 */
public class JCTermSpec extends StringData {

	/* (non-Javadoc)
	 * @see com.ibm.util.getopt.StringData#StringData(java.lang.String, java.lang.String, java.lang.String)
	 */
	public JCTermSpec(String argName, String defVal, String desc) {
		// All three arguments go unchanged to StringData, and this class adds no instance state of
		// its own, so the option value lives wholly in the superclass and is read back by
		// getTerminal through getString.
		super(argName, defVal, desc);
	}

	/**
	 * Returns the terminal described by this option's value. The value holds
	 * either only the terminal name or the terminal name followed by a '|'
	 * character and terminal specific initialization parameters.
	 *
	 * @return the terminal created for the given name and parameters
	 */
	public JCTerminal getTerminal() {
		// The value may be null, for example when the option was given neither on the command line
		// nor as a default; the check below handles that case.
		String cmd = this.getString();
      // This stays null unless a '|' is still present when the split below runs, so a value with
      // only ':' separators produces a null parameter string.
      String terminalParams = null;

		// With a null value every rewriting and splitting step is skipped, and
		// JCTerminal.getInstance receives null for both the name and the parameters.
		if (cmd != null) {
			// normalize 'SCComm:<n>|...' to use ':' as separator
			if (cmd.startsWith("SCComm") && (cmd.indexOf(":") == 6) && (cmd.indexOf("|") == 8)) {
			   // String.replace changes every '|', not just the first. "SCComm:1|reader" becomes
			   // "SCComm:1:reader", and the later split then finds no '|', so the whole string
			   // becomes the name and the parameters stay null. The test needs exactly one
			   // character between ':' at index 6 and '|' at index 8, so "SCComm:12|x" is left
			   // alone.
			   cmd = cmd.replace('|', ':');
			}
			
			// for SCComm reader types 5 and 6, drop a non-numeric name given before the parameters
			String termType = "";
			// Because startsWith has matched, indexOf("SCComm") is 0, and termType is everything
			// after the six letters. For "SCComm:5:foo:0:60" that is ":5:foo:0:60".
			if (cmd.startsWith("SCComm")) {
			   termType = cmd.substring(cmd.indexOf("SCComm")+6);
			   // Only a separator right after "SCComm" starts this path. Values such as "SCComm"
			   // alone or "SCCommX:5" keep their text unchanged here.
			   if (termType.startsWith("|") || termType.startsWith(":")) {
			      String newStr;
			      try {
			         // Skipping three characters drops the leading separator, the single type
			         // character and the next separator. ":5:foo:0:60" yields "foo:0:60", and
			         // ":6|bar" yields "bar".
			         newStr = termType.substring(3);
			      } catch (IndexOutOfBoundsException e) {
			         // A termType shorter than three characters, such as ":5", makes substring(3)
			         // throw, and this sentinel then turns off the name removal below.
			         newStr = "NotSpecified";
			      }
			      // newStr is empty when termType is exactly three characters, as in "SCComm:5:".
			      // Because equalsIgnoreCase is used, any capitalisation of "notspecified" given
			      // as text is treated like the sentinel and left in place.
			      if (!newStr.isEmpty() && !newStr.equalsIgnoreCase("NotSpecified")) {
				         // The type is read as the single character at index 1 of termType. This
				         // is safe because newStr is non-empty, so termType has at least four
				         // characters. A name is taken to be present when the text after the type
				         // does not start with a digit, so "SCComm:5:0:60:0x84" (newStr
				         // "0:60:0x84") is not changed.
				         if((termType.charAt(1)=='5' || (termType.charAt(1))=='6')&& (!Character.isDigit(newStr.charAt(0)))){
				            String adjustedCmd=cmd;
				            // ':' is checked before '|'. After the normalisation above, a value in
				            // the "SCComm:<n>|..." form contains only ':', so this branch is the
				            // one it takes.
				            if (newStr.indexOf(':') != -1) {
				               String temp = newStr.substring(0, newStr.indexOf(':'));
				               // Only the name plus separator at its position after the type is
				               // removed. The separator is included in the removed part, so the
				               // type digit and the following separator stay in
				               // place. Example: "SCComm:5:foo:0:60" becomes "SCComm:5:0:60".
				               adjustedCmd = cmd.substring(0, cmd.length() - newStr.length()) + newStr.substring(temp.length() + 1);
				            } else if (newStr.indexOf('|') != -1 ) {
				               // Same removal for values that use '|' throughout, which the
				               // normalisation did not touch because no ':' sits at index 6.
				               // "SCComm|6|foo|1" gives newStr "foo|1" and temp "foo", so
				               // adjustedCmd is "SCComm|6|1".
				               String temp = newStr.substring(0, newStr.indexOf('|'));
				               adjustedCmd = cmd.substring(0, cmd.length() - newStr.length()) + newStr.substring(temp.length() + 1);
				            }
				            // When newStr holds neither separator, adjustedCmd is still the
				            // original cmd. "SCComm:5:foo" is therefore passed on unchanged, name
				            // included.
				            cmd = adjustedCmd;
				         }				         
						
					} 	
			   }
			}
			// extract terminal name
         int pos;
         // Only the first '|' splits. Later '|' characters stay inside the parameter string, so
         // "Remote|localhost:8060:SCComm:1|reader" gives the name "Remote" and the parameters
         // "localhost:8060:SCComm:1|reader".
         if ((pos = cmd.indexOf('|')) >= 0) {
            // The parameters must be cut before cmd is overwritten on the next line, because both
            // substrings index into the original string. For "Nut|nfc:x;verbose", the parameters
            // are "nfc:x;verbose" and the name is "Nut".
            terminalParams = cmd.substring(pos + 1);
            cmd = cmd.substring(0, pos);
         }

		}
      // What a name without parameters, or a null name, leads to is decided inside
      // JCTerminal.getInstance. Here the values are only passed through as computed above.
      return JCTerminal.getInstance(cmd, terminalParams);
	}

	/**
	 * This is a static final field that the static block below assigns exactly once, so its text
	 * is fixed for the life of the class.
	 */
	public static final String DESCRIPTION;
	static {
      // Each appended piece ends with its own newline where a line break is wanted, so the
      // finished string prints as a multi-line help page in the order the appends run.
      StringBuffer d = new StringBuffer();
      // The general form given here separates name and parameters with ':'. getTerminal splits
      // only at '|', so a value such as "SCR:DWP:2:5.0" reaches JCTerminal.getInstance whole, as
      // the name, with null parameters.
      d.append("Specify either the name of a terminal or a name plus\n");
      d.append("some terminal parameter. The parameter must be separated by\n");
      d.append("a ':' character\n");
		// The SCComm section begins here. The digit after "SCComm:" is the same type character
		// that getTerminal reads at index 1 of the text after "SCComm", and only the digits 5 and
		// 6 start the removal of a leading name.
		d.append("If <term> is defined as 'SCComm', the following parameters\n");
      d.append("may be given:\n");
      d.append("1  for PCSC reader,\n");
      d.append("2  for TCL reader,\n");
      d.append("   This reader may have following sub-parameters\n");
      // Square brackets mark optional fields. A reader name given here for type 2 is kept by
      // getTerminal, because name removal applies only to types 5 and 6.
      d.append("   /term SCComm:2[:<reader name>][:<card type>]\n");
      d.append("    <card type>  =  A 'Card Type A'\n");
      d.append("                    B 'Card Type B'\n");
      d.append("                    AB 'Card Type AB'\n");
      d.append("    Default card type value is 'AB' \n");
      d.append("3  for OEM reader,\n");
      // Type 4 takes positional, ':'-separated fields: simulation type, address, port and a debug
      // switch. The example further down shows all four filled in.
      d.append("4  for the (Keil) simulation\n");
		d.append("   This reader may have the following sub-parameters\n");
      d.append("   /term SCComm:4:<simu-type>:<ip-addr>:<portNo>:<Debug>\n");
      d.append("   <simu-type>      =   0 TCL (old interface via MFGeneric.dll)\n");
      d.append("                        1 P60-CONTACT_TRANS    \n");
      d.append("                        2 P60-CONTACT_T1       \n");
      d.append("                        3 P60-CONTACTLESS_TRANS\n");
      d.append("                        4 P60-CONTACTLESS_L3   \n");
      d.append("                        5 P60-CONTACTLESS_TCL  \n");
      d.append("                        6 I2C\n");
      d.append("                        7 SPI\n");
      d.append("                        8 Remote\n");
      d.append("   <ip-addr> =          This parameter is required.\n");
      d.append("                        String containing either 'localhost',\n");
      d.append("                        an ip-address like '127.0.0.1' or the\n");
      d.append("                        computer name.\n");
		d.append("                        Default is 'localhost'.\n");
      d.append("   <portNo> =           Number of the port to be used\n");
      d.append("                        Default is 8080.\n");
      d.append("   <Debug> =            On means that all timeouts are set\n");
      d.append("                        to 'infinite'. \n");
      d.append("                        This will cause the system not to\n");
      d.append("                        throw exceptions even if the \n");
      d.append("                        server doesn't respond in time.\n");
      d.append("                        Off Use command timeouts\n");
		d.append("                        Default is 'Off'.\n");
      d.append("   Example: \n");
      // This example has no '|', so getTerminal passes it on unchanged as the name, with null
      // parameters.
      d.append("      SCComm:4:6:localhost:8080:off\n");

      // For type 5 every documented field is numeric. A non-numeric word placed first after the
      // type is removed by getTerminal, so "SCComm:5:foo:0:60" is handled like "SCComm:5:0:60".
      d.append("5  for the I2C reader.\n");
      d.append("   This reader may have the following sub-parameters\n");
      d.append("   /term SCComm:5:<subType>:<I2C speed>:<I2C Addr (8bit)>\n");
      d.append("   <subType>  with the following possible values:\n");
      d.append("              0 USB Bird with external power supply\n");
      d.append("              1 USB Bird powering the target\n");
      d.append("              2 Intel SMB (requires additional DLL)\n");
      d.append("              default is 1\n");
      d.append("   <I2C speed> from 1 to 255, defining the communication\n");
      d.append("              bit rate in kBit/sec\n");
      d.append("              default is 50kBit/sec\n");
      d.append("   <I2C Addr (8bit)> I2C slave address in hex/decimal-notation\n");
      d.append("              default is 0x90\n");
      d.append("   Example:\n");
      // The example starts with the digit 0 after the type, so getTerminal leaves it unchanged.
      d.append("     SCComm:5:0:60:0x84 to select the I2C reader with external\n");
      d.append("     power, 60kBit/sec and I2C Slave address is 0x84\n");

      // Type 6 has one numeric speed field from 0 to 6. As with type 5, a non-numeric word before
      // it is removed when another separator follows it.
      d.append("6  for the SPI reader.\n");
      d.append("   This reader may have the following sub-parameters\n");
      d.append("   /term SCComm:6:<SPI speed>\n");
      d.append("   <SPI speed> from 0 to 6, defining the communication\n");
      d.append("              bit rate\n");
      d.append("              0 500kBit/sec\n");
      d.append("              1 1MBit/sec\n");
      d.append("              2 2MBit/sec\n");
      d.append("              3 5MBit/sec\n");
      d.append("              4 8MBit/sec\n");
      d.append("              5 10MBit/sec\n");
      d.append("              6 12MBit/sec\n");
      d.append("              default is 500kBit/sec\n");
      d.append("   Example:\n");
      d.append("     SCComm:6:1 to select the SPI reader with 1MBit/sec\n");
      // A ruled line separates the terminal sections so that the long help text stays readable
      // when printed as a whole.
      d.append("\n-----------------------------------------------------------------------------\n");
      d.append("SCR :: \n");
      // The SCR section begins here. Its parameter table is drawn as fixed-width ASCII boxes, so
      // each row string must keep its column widths for the borders to line up.
      d.append("If <term> is defined as 'SCR', the following parameters\n");
      d.append("may be given:\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|     Interface     | DWP, DWP_IO, SWP, SPI,      | Interface type to be used for    |\n");
      d.append("|                   | SWP_SPI, DWP_SPI, ISO7816,  | communication                    |\n");
      d.append("|                   | I2C, SCI2C or SPI_I2C       |                                  |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|                   |                             | Value 0 selects T=0.             |\n");
      d.append("|     protocol      | 0, 1 or 2                   | Value 1 selects T=1              |\n");
      d.append("|                   |                             | Value 2 uses an AUTOMATIC        |\n");
      d.append("|                   |                             | detection.                       |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|                   |                             | f is a numeric float value to    |\n");
      d.append("|     frequency     | f                           | represent the frequency in MHz   |\n");
      d.append("|                   |                             | (e.g. 5.0 for 5 [MHz])           |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|                   |                             | Value 0 selects BUS.             |\n");
      d.append("|  activation-mode  | 0, 1 or 2                   | Value 1 selects ACT              |\n");
      d.append("|                   |                             | Value 2 selects HCI.             |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|power-cycle-enable | 0 or 1                      | Value 0 to disable.              |\n");
      d.append("|                   |                             | Value 1 to enable                |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|    target-gate    | 0 or 1                      | Value 0 to select card-emulation.|\n");
      d.append("|                   |                             | Value 1 to select wired-mode.    |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|                   |                             | wt is a integer value to set the |\n");
      d.append("|   waiting-time    | wt                          | waiting-time.                    |\n");
      d.append("|                   |                             | Default values:                  |\n");
      d.append("|                   |                             | ISO7816 interface - 20000000us   |\n");
      d.append("|                   |                             | Other interfaces  - 1000ms.      |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|    SWP voltage    | 1.8                         | value in V                       |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|   SWP frequency   | e.g. 0.5                    | value in MHz                     |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|   SPI bit rate    | e.g. 1000                   | value in kbps                    |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|                   |                             |                                  |\n");
      // The polling mode row spans several appended lines. Each line carries one value and its
      // description, and blank rows separate the values.
      d.append("|  polling mode     | 0                           |NAD(TX)=0x00, continuos polling   |\n");
      d.append("|                   |                             |                                  |\n");
      d.append("|                   | 1                           |NAD(TX)=0x00, interval polling    |\n");
      d.append("|                   |                             |(every 1 msec)                    |\n");
      d.append("|                   |                             |                                  |\n");
      d.append("|                   | 2                           |NAD(TX)=0x5A, continuos polling   |\n");
      d.append("|                   |                             |                                  |\n");
      d.append("|                   | 3                           |NAD(TX)=0x5A, interval polling    |\n");
      d.append("|                   |                             |(every 1 msec)                    |\n");
      d.append("|                   |                             |This setting is used as default   |\n");
      d.append("|                   |                             |after DLL startup.                |\n");
      d.append("|                   |                             |                                  |\n");
      d.append("|                   | 4                           |NAD(TX)=0x5A, wait on ready       |\n");
      d.append("|                   |                             |line high                         |\n");
      d.append("|                   |                             |                                  |\n");
      d.append("|                   | 5                           |NAD(TX)=0x5A, wait on ready       |\n");
      d.append("|                   |                             |line low                          |\n");
      d.append("|                   |                             |                                  |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("|   log file option | 1 or 0                      | 1 - enable log                   |\n");
      d.append("|                   |                             | disabled otherwise               |\n");
      d.append("+-------------------+-----------------------------+----------------------------------+\n");
      d.append("\n"); 
      // The generic SCR usage lists the full field order. The per-interface forms that follow use
      // shorter subsets of these fields in their own order.
      d.append("Usage ::\n"); 
      d.append(" /terminal SCR:<interface>:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<frequency>:<SPI bit rate>:<logfile option>\n\n"); 
      
      // The ISO7816 form leaves out the frequency, activation and target-gate fields that the wire
      // interfaces below use.
      d.append("ISO7816 ::\n"); 
      d.append("    Usage :: \n"); 
      d.append("    /terminal SCR:ISO7816:<protocol>:<waiting-time>:<voltage>:<frequency>:<SCR log Option>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:ISO7816:2:20000000:1.8:3.0\n"); 
      
      d.append("DWP ::\n"); 
      d.append("    Usage :: \n"); 
      d.append("    /terminal SCR:DWP:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<SWP-frequency>:<SCR log Option>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:DWP:2:5.0:2:0:1:180000:1.8:0.5\n"); 
      d.append("DWP_IO ::\n"); 
      d.append("    Usage :: \n"); 
      d.append("    /terminal SCR:DWP_IO:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<SWP-frequency>:<SCR log Option>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:DWP_IO:2:5.0:2:0:1:180000:1.8:0.5\n"); 
      d.append("SWP ::\n"); 
      d.append("    Usage :: \n"); 
      d.append("    /terminal SCR:SWP:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<SWP-frequency>:<SCR log Option>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:SWP:2:5.0:2:0:1:180000:1.8:0.5\n"); 
      d.append("SPI ::\n"); 
      d.append("    Usage :: \n"); 
      // The SPI form accepts an optional "GPIO=<value>" field. Two of the three examples include
      // it and one leaves it out.
      d.append("    /terminal SCR:SPI:<protocol>:<SPI bit rate>:<voltage>:<SWP-frequency>:<polling mode>:GPIO=<value>:<SCR log Option>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:SPI:2:1000.0:1.8:0.5:4:1\n");
      d.append("            SCR:SPI:2:1000.0:1.8:0.5:4:GPIO=HIGH:1\n");
      d.append("            SCR:SPI:2:1000.0:1.8:0.5:4:GPIO=LOW:1\n\n");
      
      d.append("SWP_SPI ::\n"); 
      d.append("    Usage :: \n"); 
      d.append("    /terminal SCR:SWP_SPI:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>:<voltage>:<SWP-frequency>:<SPI bit rate>:<SCR log Option>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:SWP_SPI:2:5.0:2:0:1:180000:1.8:0.5:1000.0\n"); 
      d.append("DWP_SPI ::\n"); 
      d.append("    Usage :: \n"); 
      d.append("    /terminal SCR:DWP_SPI:<protocol>:<frequency>:<activation-mode>:<power-cycle-enable>:<target-gate>:<waiting-time>::<voltage>:<SWP-frequency>:<SPI bit rate>:<SCR log Option>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:DWP_SPI:2:5.0:2:0:1:180000:1.8:0.5:1000.0\n"); 
      
      d.append("I2C ::\n"); 
      d.append("    Usage :: \n"); 
      // The I2C form ends with optional fields, and the later ones are given as key=value text, as
      // the examples with ISS and checksum show.
      d.append("    /terminal SCR:I2C:<protocol>:<bit rate>:<voltage>:<frequency>:<control byte>:<waiting-time>:<SCR log Option>:<IO mode Option>:<reset mode option>:<clock mode option>:<ISS>:<ISS_Server>:<ISS_Port>:<checksum>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:I2C:0:100:3.0:1.0:0x20:1000:1:8:1:3\n"); 
      d.append("            SCR:I2C:1:100:3.0:1.0:0x20:1000:1:8:1:3:ISS=true\n"); 
      d.append("            SCR:I2C:1:100:3.0:1.0:0x20:1000:1:8:1:3:ISS=true:ISS_Server=localhost:ISS_Port=15200\n"); 
      d.append("            SCR:I2C:1:100:3.0:1.0:0x20:1000:1:8:1:3:checksum=NAD_LRC\n");
      // The notes state which trailing I2C fields may be left out, and the default IO, reset and
      // clock modes used when they are.
      d.append("    NOTE: 1. <IO mode Option>, <reset mode option>, <clock mode option>, <ISS>, <ISS_Server>, <ISS_Port>, <checksum> are optional inputs.\n"); 
      d.append("          2. By default IO Mode = 8, reset mode = 1 and clock mode = 3 for raw I2C communication on SCR reader. \n");
      d.append("          3. <ISS>, <ISS_Server>, <ISS_Port> shall be provided only incase of T=1\n");
      d.append("          4. <checksum=NAD_LRC> is set only if NAD byte is to be included with LRC for T=1I2C.\n\n"); 
      
      d.append("SCI2C ::\n"); 
      d.append("    Usage :: \n"); 
      d.append("    /terminal SCR:SCI2C:<protocol>:<bit rate>:<voltage>:<frequency>:<power-cycle-enable>:<waiting-time>:<SCR log Option>:<IO mode Option>:<reset mode option>:<clock mode option>\n"); 
      d.append("        Example : \n"); 
      d.append("            SCR:SCI2C:0:100:3.0:1.0:0:1000:1:8:1:3\n"); 
      // The SCI2C defaults differ from the I2C ones only in the IO mode, which is 3 here instead
      // of 8.
      d.append("    NOTE: <IO mode Option>, <reset mode option>, <clock mode option> are optional inputs. By default IO Mode = 3, reset mode = 1 and clock mode = 3 for SC I2C communication on SCR reader. \n"); 
      d.append("SPI_I2C ::\n"); 
      d.append("    Usage :: \n"); 
      d.append("    /terminal SCR:SPI_I2C:<protocol>:<bit rate>:<voltage>:<frequency>:<control byte>:<waiting-time>:<SCR log Option>:<IO mode Option>:<reset mode option>:<clock mode option>\n"); 
      d.append("        Example : \n");
      // This example keeps the "/term" prefix used on the command line, whereas the SCR examples
      // above show only the option value.
      d.append("            /term SCR:SPI_I2C:1:100:1.8:1.0:0x20:1000:1:7:1:3\n");
      d.append("    NOTE: <IO mode Option>, <reset mode option>, <clock mode option> are optional inputs.\n"); 

      // The next section covers a family of readers that all use positional ':'-separated fields.
      // Card type and the transmit and receive data rates are given as plain numbers.
      d.append("\n-----------------------------------------------------------------------------\n");
      d.append("Micropross Readers :: \n"); 
      d.append("If <term> is defined as 'Micro Pross Reader', the following parameters\n");
      d.append("may be given:\n");
      d.append(" 1. For MP300 readers: \n");
      d.append("      Usage :: \n");
      d.append("        /terminal MP300:<Connection Port>:<Serial Number>:<Resource ID>:<Coupler Number>:<Card Type>:<Tx Data Rate>:<Rx Data Rate>\n");
      d.append("       i.   <Connection Port> = USB (Default)\n");
      d.append("       ii.  <Serial Number>   = Serial number of Micro Pross Reader\n");
      d.append("       iii. <Resource ID>     = 122 \n");
      d.append("       iv.  <Coupler ID>      = 1 \n");
      d.append("       v.   <Card Type> \n");
      d.append("                  Card Type A             = 1 \n");
      d.append("                  Card Type B             = 2 \n");
      d.append("                  Card Type TYPE_MIFARE   = 3 \n");
      d.append("                  Card Type TYPE_VICINITY = 4 \n");
      d.append("                  Card Type TYPE_FELICA   = 5 \n");
      // The transmit and receive rate tables list the numeric values to enter. The notes after
      // them limit card types A and B to the four lower rates.
      d.append("       vi.  <Tx Data Rate> : Transmission Data Rate \n") ;         
      d.append("            +--------------------------------+--------------+\n");
      d.append("            |     Transmission Data Rate     | Value        |\n");
      d.append("            +--------------------------------+--------------+\n");
      d.append("            |       TX_106KB                 |    106       |\n");
      d.append("            |       TX_212KB                 |    212       |\n");
      d.append("            |       TX_424KB                 |    424       |\n");
      d.append("            |       TX_848KB                 |    848       |\n");
      d.append("            |       TX_1695KB                |    1695      |\n");
      d.append("            |       TX_3390KB                |    3390      |\n");
      d.append("            |       TX_6780KB                |    6780      |\n");
      d.append("            +--------------------------------+--------------+\n");
      d.append("       vii. <Rx Data Rate> : Receiving Data Rate \n") ;         
      d.append("            +--------------------------------+--------------+\n");
      d.append("            |     Receiving Data Rate        | Value        |\n");
      d.append("            +--------------------------------+--------------+\n");
      d.append("            |       RX_106KB                 |    106       |\n");
      d.append("            |       RX_212KB                 |    212       |\n");
      d.append("            |       RX_424KB                 |    424       |\n");
      d.append("            |       RX_848KB                 |    848       |\n");
      d.append("            |       RX_1695KB                |    1695      |\n");
      d.append("            |       RX_3390KB                |    3390      |\n");
      d.append("            |       RX_6780KB                |    6780      |\n");
      d.append("            +--------------------------------+--------------+\n");
      d.append("                                                             \n"); 
      d.append("       NOTE:  For Card Type A and B supported Tx_Data Rate and RX Data Rate are 106KB/212KB/424KB/848KB.\n");
      d.append("        By Default Tx and Rx Data Rate are set to 106KB. \n") ; 
      d.append("        Example: /term MP300:USB:9050:122:1:1 \n") ; 
      d.append(" \n") ; 
      // The second reader of the family uses the same field layout. Only the documented resource
      // and coupler values differ (246 and 0 instead of 122 and 1).
      d.append(" 2. For MP500 readers: \n");
      d.append("      Usage :: \n");
      d.append("        /terminal MP500:<Connection Port>:<Serial Number>:<Resource ID>:<Coupler Number>:<Card Type>:<Tx Data Rate>:<Rx Data Rate>\n");
      d.append("       i.   <Connection Port> = USB (Default)\n");
      d.append("       ii.  <Serial Number>   = Serial number of Micro Pross Reader\n");
      d.append("       iii. <Resource ID>     = 246 \n");
      d.append("       iv.  <Coupler ID>      = 0 \n");
      d.append("       v.   <Card Type> \n");
      d.append("                  Card Type A             = 1 \n");
      d.append("                  Card Type B             = 2 \n");
      d.append("                  Card Type TYPE_MIFARE   = 3 \n");
      d.append("                  Card Type TYPE_VICINITY = 4 \n");
      d.append("                  Card Type TYPE_FELICA   = 5 \n");
      d.append("       vi.  <Tx Data Rate> : Transmission Data Rate \n") ;         
      d.append("            +--------------------------------+--------------+\n");
      d.append("            |     Transmission Data Rate     | Value        |\n");
      d.append("            +--------------------------------+--------------+\n");
      d.append("            |       TX_106KB                 |    106       |\n");
      d.append("            |       TX_212KB                 |    212       |\n");
      d.append("            |       TX_424KB                 |    424       |\n");
      d.append("            |       TX_848KB                 |    848       |\n");
      d.append("            |       TX_1695KB                |    1695      |\n");
      d.append("            |       TX_3390KB                |    3390      |\n");
      d.append("            |       TX_6780KB                |    6780      |\n");
      d.append("            +--------------------------------+--------------+\n");
      d.append("       vii. <Rx Data Rate> : Receiving Data Rate \n") ;         
      d.append("            +--------------------------------+--------------+\n");
      d.append("            |     Receiving Data Rate        | Value        |\n");
      d.append("            +--------------------------------+--------------+\n");
      d.append("            |       RX_106KB                 |    106       |\n");
      d.append("            |       RX_212KB                 |    212       |\n");
      d.append("            |       RX_424KB                 |    424       |\n");
      d.append("            |       RX_848KB                 |    848       |\n");
      d.append("            |       RX_1695KB                |    1695      |\n");
      d.append("            |       RX_3390KB                |    3390      |\n");
      d.append("            |       RX_6780KB                |    6780      |\n");
      d.append("            +--------------------------------+--------------+\n");
      d.append("                                                             \n"); 
      d.append("       NOTE:  For Card Type A and B supported Tx_Data Rate and RX Data Rate are 106KB/212KB/424KB/848KB.\n");
      d.append("        By Default Tx and Rx Data Rate are set to 106KB. \n") ; 
      d.append("        Example: /term MP500:USB:9050:246:0:1 \n") ; 
      d.append(" \n") ; 
      // The third reader takes protocol, voltage, frequency, port and serial number in that order.
      // Its examples show the SWP and ISO7816 variants.
      d.append(" 3. For MP65 reader: \n");
      d.append("      Usage :: \n");
      d.append("        /terminal MP65:<Protocol>:<Voltage>:<Frequency>:<Connection Port>:<Serial Number>\n");
      d.append("       i.   <Protocol>        = SWP         (Default)\n");
      d.append("       ii.  <Voltage>         = 1800mV      (Default)\n");
      d.append("       iii. <Frequency>       = 5000000MHz  (Default)\n");
      d.append("       iv.  <Connection Port> = USB         (Default)\n");
      d.append("       v.   <Serial Number>   = Serial number of Micro Pross Reader\n");
      d.append("       NOTE: Protocol supported for MP65 reader are : SWP and ISO7816 \n");
      d.append("             Default voltage supported via ISO7816 is 5000mV \n");
      d.append("       Examples:  \n"); 
      d.append("               /term MP65:SWP:1800:5000000:USB:MCQ.05.27.18  \n"); 
      d.append("               /term MP65:ISO7816:5000:5000000:USB:MCQ.05.27.18  \n\n"); 
      
      // The Remote section begins here. Its values put '|' right after the name, so getTerminal
      // passes "Remote" as the name and everything after that first '|' as the parameters.
      d.append("Remote :: \n"); 
      d.append("If <term> is defined as 'Remote', the following patterns \n"); 
      d.append("can be given:\n");
		d.append("          1. /term Remote[|[<address>][:<port>]]\n");
		d.append("          2. /term Remote[|[<address>][:<port>][:<protocol>][:<terminal-initialization-string>]]\n");
		d.append("          2. /term Remote[|[<address>][:<port>][:<protocol>][:<terminal-initialization-string>][:<default node>]]\n");
		d.append("a. PC Simulator\n") ; 
      d.append("Usage ::\n"); 
		d.append("          /term Remote[|[<address>][:<portC>][:<portCL>]]\n");
      d.append("           <address>:  string containing either 'localhost',an ip-address like '127.0.0.1'.\n");
		d.append("           <portC>  :  Number of the port to be used for contact based interface\n");
      d.append("                       Default is 8050\n");
      d.append("           <portCL> :  Number of the port to be used for contactless based interface\n");
      d.append("           <protocol>: Type of protocol supported by Remote Terminal:\n");
      d.append("           <default node>: Default RF Gate to be set (used with simulator running on single-port-mode\n");
      d.append("                           or when the corresponding RF Gate is associated with NAD value)\n");
      d.append("                       +---------------+-----------------------------------------------------+\n");
      d.append("                       |     VALUE     |        DESCRIPTION                                  |\n");
      d.append("                       +---------------+-----------------------------------------------------+\n");
      d.append("                       |    T0         |  T=0 byte oriented transmission protocol            |\n");
      d.append("                       |    T0_TPDU    |  T=0 protocol , dislays only SW1SW2,                |\n");
      d.append("                       |               |  does not send GET RESPONSE command automatically   |\n");
      d.append("                       |    T1         |  T=1 block oriented transmission protocol           |\n");
      d.append("                       |    SWPDWP     |  SWP/DWP protocol                                   |\n");
      d.append("                       +---------------+-----------------------------------------------------+\n");
      d.append("NOTE :: SWPDWP protocol would be supported in future. Current behaviour would be same as like T=1 protocol.\n");
		// For "Remote|localhost:8050:T0", getTerminal yields the name "Remote" and the parameters
		// "localhost:8050:T0".
		d.append("EXAMPLE :: /term Remote|localhost:8050:T0\n");
      d.append("           /term Remote|localhost:8050:T0_TPDU\n");
      d.append("           /term Remote|T1\n");
      // A quoted field here contains a second '|'. Because getTerminal splits only at the first
      // '|', that inner '|' stays within the parameter string.
      d.append("           /term Remote|localhost:8050:\"Remote|Type A Card RF Gate\":\"Type B Card RF Gate\"\n");
      d.append("b. PCSC Reader over TCP interface\n") ; 
      d.append("Usage ::\n"); 
      d.append("          /term Remote[|[<address>][:<port>][:<protocol>][:<PCSC[|reader name]>]]\n");
      d.append("           <address>:  string containing either 'localhost',an ip-address like '127.0.0.1'.\n");
      d.append("           <port>              : Number of the port to be used for TCP interface\n");
      d.append("                                 Default is 8060\n");
      d.append("           <protocol>          : Type of protocol supported by Remote Terminal:\n");
      d.append("                                 +---------------+-----------------------------------------------------+\n");
      d.append("                                 |     VALUE     |        DESCRIPTION                                  |\n");
      d.append("                                 +---------------+-----------------------------------------------------+\n");
      d.append("                                 |    T0         |  T=0 byte oriented transmission protocol            |\n");
      d.append("                                 |    T1         |  T=1 block oriented transmission protocol           |\n");
      d.append("                                 +---------------+-----------------------------------------------------+\n");
      // When "PCSC" is given without a reader name, the text states that every connected PC/SC
      // reader is searched for a card, and that an error results if none holds one.
      d.append("           <PCSC[|reader name]>: string starting with 'PCSC' followed by '|' and reader name\n");
      d.append("                                 reader name is optional, if reader name not provided, \n");
      d.append("                                 JCShell checks for all connected PCSC readers for card present.\n");
      d.append("                                 if card is not present on any reader, throws error.\n");
      d.append("EXAMPLE :: /term Remote|8070:T0:\"PCSC|OMNIKEY CardMan 5x21 0\"\n");
      d.append("           /term Remote|8060:\"PCSC|OMNIKEY CardMan 5x21 0\"\n");
      d.append("           /term Remote|PCSC\n");
      // In the JRCP form, the last field is itself a complete terminal string, with its own '|',
      // carried inside the Remote parameters.
      d.append("c. Remote Connection to other reader over JRCP interface\n\n");
      d.append("Usage ::\n"); 
      d.append("          /term Remote[|[<address>][:<port>[:<terminal-initialization-string>]]]\n"); 
      d.append("           <address>           : Host IP address to be used to communicate over JRCP \n");
      d.append("                                 Default is localhost.\n");
      d.append("           <port>              : Number of the port to be used for TCP interface\n");
      d.append("                                 Default is 8050\n");
      d.append("           <terminal initialization \n");
      d.append("                     string>   : String starting with 'reader-type' followed by '|' and 'reader name'\n");
      // getTerminal splits this at the first '|' only, so the nested "SCComm:1|..." part stays in
      // the parameters unchanged. The SCComm rewriting does not apply, because the value starts
      // with "Remote".
      d.append("EXAMPLE :: /term Remote|localhost:8060:SCComm:1|\"OMNIKEY CardMan 5x21 0\"\n");
      d.append("           /term Remote|:8060:\"SCR:DWP:2:5.0:2:0:1:180000:1.8:0.5|SCR01 V1\"\n");
      d.append("\n"); 
      d.append("NutTerminal ::\n");

      // The Nut section begins here. Its options come after '|' and are separated by ';', with
      // "nfc:" and "ftdi:" as prefixes and a bare "verbose" flag.
      d.append("If <term> is defined as 'Nut', the following parameters\n");

      d.append("can be given:\n");
      d.append("\n"); 
      d.append("          /term Nut|nfc:<MW_NFC_DLL> \n");
      d.append("          /term Nut|nfc:<MW_NFC_DLL>[;ftdi:<FTDI_NAME_BOARD>] \n");
      d.append("          /term Nut|nfc:<MW_NFC_DLL>[;ftdi:<FTDI_NAME_BOARD>][;<verbose>] \n");
      d.append("\n");
      d.append(" EXAMPLE :: \n");
		// File.separator is appended, so the path in the printed example uses the separator of the
		// platform the help is shown on, for example "\" on Windows and "/" on Unix-like systems.
		d.append("          /term Nut|nfc:\"Q:").append(File.separator).append("phNfcMwDllApi.dll\"\n");
		d.append("          /term Nut|nfc:\"Q:").append(File.separator).append("phNfcMwDllApi.dll\";ftdi:A5Z08QGG\n");
		d.append("          /term Nut|nfc:\"Q:").append(File.separator).append("phNfcMwDllApi.dll\";ftdi:A5Z08QGG;verbose\n");
      d.append("\n");

      // The next section covers a board selected by an interface type (0 for serial, 1 for
      // Ethernet) followed by the matching COM port number or IP address.
      d.append("\nAshling Calypso Board :: \n");
      d.append("If <term> is defined as 'Calypso', the following pattern \n");
      d.append("can be given:\n");
      d.append("          1. /term Calypso:<interfacetype>:<interfaceInfo>\n");
		d.append("           <interfacetype>:  Supported communication interfaces\n");
		d.append("           <interfaceInfo>  :  communication interface information\n");
      d.append("                               COM port or IPaddress\n");
      d.append("           +--------------+------------------+---------------------+\n");
      d.append("           |InterfaceType | InterfaceInfo    | DESCRIPTION         |\n");
      d.append("           +--------------+------------------+---------------------+\n");
      d.append("           |    0         |  COM port number | Serial interface    |\n");
      d.append("           |    1         |  IP address      | Ethernet interface  |\n");
      d.append("           +--------------+------------------+---------------------+\n");
      // This example uses ':' only, so getTerminal passes it whole as the name with null
      // parameters.
      d.append("EXAMPLE :: /term Calypso:0:4\n");
      d.append("\n"); 
      // The next section covers a reader that works with no parameters, using type A at baudrate
      // 106. Optional settings follow a '|' and are separated by ';'.
      d.append("RC663 ::\n"); 
      d.append("    To load and use the RC663 Terminal :\n"); 
      d.append("        /term RC663\n"); 
      d.append("    If no parameter provided the default configuration is Type A with baudrate 106\n");
      d.append("\n"); 
      d.append("    In order to use different configuration the RC663 Terminal offers few parameters:\n");
		// Settings are given as key:value pairs (mode, baudrate, ftdi), while "nocolor" and
		// "verbose" are bare flags. The polling examples below are grouped by mode.
		d.append("        /term RC663|mode:<Optional A|B|F >;baudrate:<Optional 106|212|424|848>;ftdi:< D2XX Optional >;nocolor<Optional>;verbose<Optional>\n");
      d.append("\n"); 
      d.append("    # Examples start type A polling\n");
      d.append("        /term RC663|mode:A;baudrate:106\n");
      d.append("        /term RC663|mode:A;baudrate:212;ftdi:<FTDI_NAME_BOARD>;nocolor\n");
      d.append("        /term RC663|mode:A;baudrate:424;ftdi:<FTDI_NAME_BOARD>;nocolor;verbose\n");
      d.append("    # Examples start type B polling\n");
      d.append("        /term RC663|mode:B;baudrate:106\n");
      d.append("        /term RC663|mode:B;baudrate:424;ftdi:<FTDI_NAME_BOARD>;nocolor\n");
      d.append("    # Examples start type F polling\n");
      d.append("        /term RC663|mode:F;baudrate:212\n");
      d.append("        /term RC663|mode:F;baudrate:424;ftdi:<FTDI_NAME_BOARD>;nocolor\n");
      d.append("\n"); 
      // The device-id variant passes the serial device path or COM port as a "deviceid:" option
      // after the '|'.
      d.append("RC663Plus ::\n"); 
      d.append("    Mac: the device ID is fixed: /term RC663|deviceid:/dev/cu.usbmodemNXP_71\n");
      d.append("    Windows: You need to check on which COM the board is connected and provide: /term RC663|deviceid:COMXX\n");

		// The buffer is turned into an immutable String only after every append has run, so
		// DESCRIPTION always holds the complete help text.
		DESCRIPTION = d.toString();
	}
}
