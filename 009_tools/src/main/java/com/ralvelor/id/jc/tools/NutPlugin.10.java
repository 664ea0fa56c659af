package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.nut.nfc.ApduNfc;
import com.ralvelor.id.nut.nfc.NutStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class NutPlugin extends SecurityDomainPlugin implements NutStatus,
		ApduNfc, ApduLegacy {

	/**
	 * ANSI terminal escape codes used to colour lines from the child shell; RESET restores the
	 * default colour.
	 */
	static String ANSI_RESET = "\u001B[0m";
	static String ANSI_RED = "\u001B[31m";
	static String ANSI_LYELLOW = "\u001B[1;33m";
	static String ANSI_LCYAN = "\u001B[1;36m";

	private static Boolean verbose = true;

	// --------------------------------------------------------------------------
	// getCeEventsCMD implementation
	// --------------------------------------------------------------------------
	static IntegerData timeoutData = new IntegerData("<0-120>",
			"max-timeout value in secs", 0L, 0L, 120L, null, null);

	static IntegerData eventTimeoutData = new IntegerData("[1-400]", "", 1L, 1L,
			400L, null, null);
	static Option eventTimeoutDataOption = new Option("--timeout", 't',
			"max-timeout value in secs.", eventTimeoutData);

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
		toSendlength = toSendlength + 5; // default port value "0000"
		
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
				
				// The script file name length is stored at index 8
				lastIndex = len - 1;
				// With the default four-character port the buffer reads: bytes 0-1 header and
				// total length, byte 2 port length 4, bytes 3-6 "0000", byte 7 terminal mode, byte
				// 8 script name length. That is why parsing starts at 8.
				startOpts = 8;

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
							BufferedReader bre = new BufferedReader(
									new InputStreamReader(p.getErrorStream()));
							// Standard output is drained fully before standard error is read; each
							// line is prefixed so it can be told apart from this shell's own
							// output.
							while ((s = bri.readLine()) != null) {
								  System.out.println("[  "+ ANSI_LCYAN +"JCShell"+ ANSI_RESET+"  ] | "+ s);
								System.out.flush();
							}
							bri.close();
							while ((s = bre.readLine()) != null) {
								  System.out.println(ANSI_LYELLOW + "[  JCShell  ] | " + s
									  + ANSI_RESET);
							}
							bre.close();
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
}
