package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCUtil;
import com.ralvelor.id.jc.terminal.MethodNative;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class NutPlugin extends SecurityDomainPlugin implements NutStatus, ApduNfc, ApduLegacy {
	/**
	 * Name of the current OS
	 */
	private String myOS = "";
	private final static byte EMPTY_BYTE_ARRAY[] = new byte[0];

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

		/*
		 * ANSI Color Code
		 */
		static String ANSI_RESET = "\u001B[0m";
		static String ANSI_RED = "\u001b[31m";
		static String ANSI_GREEN = "\u001b[32m";
		static String ANSI_YELLOW = "\u001B[33m";
		static String ANSI_LYELLOW = "\u001b[1;33m";
		static String ANSI_LBLUE = "\u001b[1;34m";
		static String ANSI_PURPLE = "\u001B[35m";
		static String ANSI_CYAN = "\u001B[36m";
		private static boolean throwException	= false;
		private static Boolean verbose = true;

		private static String[] COMMANDS = null;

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
}
