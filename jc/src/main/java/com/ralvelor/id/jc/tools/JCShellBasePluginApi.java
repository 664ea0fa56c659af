/*
 * Implements the command layer that shell plugins call: each *CMDApi or *Api method checks its
 * arguments, then works on static JCShell state (open terminal, trace terminal, current card,
 * active applet plugin and the per-channel activePlugin table) or on CAP files, and prints results
 * or stores them in shell variables. Card access starts with terminalCMDApi, which opens a
 * terminal. resetCMDApi then creates or resets the card, and cardCMDApi and appletCMDApi bind Card
 * Manager and applet plugins to it. Many later commands rely on that order and cast the open
 * terminal to the concrete class they need. Static state is shared by all instances: log file
 * lists, timer tables, the SCComm:4 flag, and CapFile.hashAlgorithm, which each token command
 * overwrites before use.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.FileName;
import com.ibm.util.RegExp;
import com.ibm.util.Sorter;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.javacard.wrapper.mpreader.MPReaderTerminalException;
import com.ralvelor.id.javacard.wrapper.scr01.SCRTerminalException;
import com.ralvelor.id.jc.ATR;
import com.ralvelor.id.jc.CapFile;
import com.ralvelor.id.jc.CardManager;
import com.ralvelor.id.jc.CipherCapFileMetaInfBlock;
import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.JCard;
import com.ralvelor.id.jc.OPApplet;
import com.ralvelor.id.jc.OPKey;
import com.ralvelor.id.jc.terminal.LPCSCJCTerminal;
import com.ralvelor.id.jc.terminal.MP65JCTerminal;
import com.ralvelor.id.jc.terminal.MPReaderJCTerminal;
import com.ralvelor.id.jc.terminal.NativeJCTerminal;
import com.ralvelor.id.jc.terminal.RemoteJCTerminal;
import com.ralvelor.id.jc.terminal.SCRJCTerminal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * All methods supposed to be used by the JCShell plugins must be defined here.
 *
 */
public class JCShellBasePluginApi {

	/**
	 * Class names beginning with this prefix (compared case-insensitively) are rewritten to the
	 * new prefix before loading. For example, "com.ibm.jc.tools.XPlugin" becomes
	 * "com.ralvelor.id.jc.tools.XPlugin".
	 */
	public static final String OLD_PLUGIN_NAMING_STRING = "com.ibm.jc";
	public static final String NEW_PLUGIN_NAMING_STRING = "com.ralvelor.id.jc";
	
	/**
	 * Lengths are counted in hex characters, two per byte: 128 characters is a 64-byte value, 256
	 * a 128-byte value and 32 a 16-byte key. capSignCMDApi and the token commands pick their code
	 * path by comparing the token string's length with these.
	 */
	private static final int HEX_LEN_512_BIT_KEY = 128; // Used for DER public key
	private static final int HEX_LEN_1024_BIT_KEY = 256;
	private static final int HEX_LEN_DES_KEY = 32;

	// Reserving 15 timer slots for the user
	static Hashtable timerTable = new Hashtable();

	// Holds the time taken by the device to process a particular command.
	public static Hashtable processTimerTable = new Hashtable();
	/**
	 * Hex timer ids in start order; the top is the id published as timer.id. removeTimer pops
	 * stopped ids lazily, so entries below the top may belong to timers already gone from
	 * timerTable.
	 */
	static Stack timerIdStack = new Stack();

	/**
	 * Names accepted by capSignCMDApi for the signature algorithm option; any other name is
	 * rejected when the option is given.
	 */
	private static final String DES_VOP_ALGORITHM = "DESVOP201";
	private static final String DES_GP_ALGORITHM = "DESGP211";
	private static final String RSA_VOP_ALGORITHM = "RSAVOP201";
	private static final String RSA_GP_ALGORITHM = "RSAGP211";
	private static final String EC_ALGORITHM = "ECDSA";
	private static final String RSA_GPSE_ALGORITHM = "RSAGPSE";
	/**
	 * Set by terminalCMDApi when the spec begins with SCCOMM_4_SPEC and cleared on every terminal
	 * change or close; atrCheck reads it to set JCShell.isJCOP3 when the ATR text holds no marker.
	 */
	private static boolean scComm4Active = false;

	/**
	 * Column width of the nickname field in listAppletRegistry output.
	 */
	private final static int NICKNAME_WIDTH = 10;
	
	/**
	 * Upper bound for setIfscIfsdSizeCMDApi; the lower bound there is 10 (0x0A).
	 */
	private static final int MAX_IFSC_SIZE = 1000;
	
	/**
	 * Event types for which sendHCIEvent on pipe 0x01 decodes an uptime value from the response.
	 */
	private final static byte ESE_UPTIME_SUBCMD_1 = (byte)0x2E;
	private final static byte ESE_UPTIME_SUBCMD_2 = (byte)0x6E;
	
	/**
	 * Tag byte sendHCIEvent expects at offset 3 of a 9-byte reply or offset 1 of a 7-byte reply
	 * before it decodes the uptime.
	 */
	private final static byte ESE_UPTIME_RESPONSE_TAG = (byte)0x6F;
		
	/**
	 * Absolute paths of open log files in opening order. logCMDApi removes the same index here and
	 * in JCShell.outMux.secondaries, so entry i here is taken to describe stream i there.
	 */
	private static List logFileNames = new ArrayList();
	
	/**
	 * Index of the newest log entry. It starts at -1 and moves with each add or remove, so it
	 * equals logFileNames.size() - 1, and a bare '-' closes the most recently opened file.
	 */
	private static int logFileIndex = -1;

	private static final String ADD_OPERATION = "add";

	private static final String REMOVE_OPERATION = "remove";

	private static final String SCCOMM_4_SPEC = "SCComm:4";

	/**
	 * Exit happens only when JCShell.sendEvent returns false for event 1; a true result leaves the
	 * shell running.
	 */
	public void quitCMDApi(int exitVal) {
		// Indicate quit
		if (!JCShell.sendEvent(1, null)) {
			JCShell.exit(exitVal, "Bye");
		}

	}

	/**
	 * Parsed pattern arguments for variable listing; printVariableTable reads each entry through
	 * varPattern, and a leading '!' inverts that pattern.
	 */
	static StringData varPattern = new StringData("[pattern|!pattern]",
			null, null);
	static ArgList patternList = new ArgList(null,
			"List only variables matching the listed patterns.\n"
					+ "A leading !means the pattern must not match the variable\n"
					+ "name.", varPattern, 0, Integer.MAX_VALUE, false);
	public static final int EVT_HCI_END_OF_OPERATION = 1;
	public static final int EVT_POST_DATA = 2;
	public static final int EVT_HOT_PLUG = 3;

	/**
	 * Gate and pipe ids accepted by checkGateId; sendHCIEvent refuses any pipe id not in this set
	 * before it contacts the terminal.
	 */
	public static final byte LOOP_BACK_GATE = (byte) 0x04;
	public static final byte TYPE_B_CARD_RF_GATE = (byte) 0x21;
	public static final byte TYPE_B_PRIME_CARD_RF_GATE = (byte) 0x22;
	public static final byte TYPE_A_CARD_RF_GATE = (byte) 0x23;
	public static final byte TYPE_F_CARD_RF_GATE = (byte) 0x24;
	public static final byte ISO_TYPE_B_READER_RF_GATE = (byte) 0x11;
	public static final byte ISO_TYPE_A_READER_RF_GATE = (byte) 0x13;
	public static final byte CONNECTIVITY_GATE = (byte) 0x41;
	public static final byte APDU_GATE = (byte) 0x30;
	public static final byte APDUCARD_GATE = (byte) 0xF0;
	public static final byte ADMIN_GATE = (byte) 0x01;

	/**
	 * Builds the command overview. Names come from the shell plugin and, if one is active, the
	 * applet plugin; the fixed list in methods is removed from both, and the rest is sorted and
	 * formatted into columns no wider than 79 characters.
	 */
	public String helpCMDApi() {
		String methods[] = new String[] { "change-pin", "put-data",
				"unblock-pin", "set-aid", "cvm-update", "cvm-block-unblock",
				"install-rom-package", "store-dap-key", "make-selectable",
				"begin-RMAC", "end-RMAC", };

		List coreCommands = new ArrayList(0);
		List optionalCommands = new ArrayList(0);

		// The shell plugin is dereferenced without a null check, so this overview needs
		// JCShell.shellPlugin to be set.
		String[] cmd = JCShell.shellPlugin.getCommands();

		String[] aplCmd = JCShell.appletPlugin == null ? null
				: JCShell.appletPlugin.getCommands();

		if (cmd != null)
			coreCommands.addAll(Arrays.asList(cmd));

		if (aplCmd != null)
			optionalCommands.addAll(Arrays.asList(aplCmd));

		// Removing by name hides these commands from the overview only; their plugins still
		// provide them.
		for (int i = 0; i < methods.length; i++) {
			if (coreCommands != null)
				coreCommands.remove(methods[i]);
			if (optionalCommands != null)
				optionalCommands.remove(methods[i]);
		}

		String combinedCmd[] = null;
		String core[] = null;
		String optional[] = null;
		if (coreCommands != null) {
			core = new String[coreCommands.size()];
			for (int i = 0; i < coreCommands.size(); i++) {
				core[i] = (String) coreCommands.get(i);
			}
		}

		if (optionalCommands != null) {
			optional = new String[optionalCommands.size()];
			for (int i = 0; i < optionalCommands.size(); i++) {
				optional[i] = (String) optionalCommands.get(i);
			}
		}

		int optionalsize = 0;
		if (optional != null)
			optionalsize = optional.length;
		// Core names fill the front of combinedCmd and optional ones follow; their order is
		// irrelevant because the array is sorted in place next.
		combinedCmd = new String[core.length + optionalsize];

		java.lang.System.arraycopy(core, 0, combinedCmd, 0, core.length);

		if (optional != null && optional.length > 0) {
			java.lang.System.arraycopy(optional, 0, combinedCmd, core.length,
					optional.length);
		}

		Sorter.stringSorter.sortDestructive(combinedCmd);

		return JCShell.formatStrings(combinedCmd, 1, 79, " ");
	}

	/**
	 * Prints the short usage ("?" form, mode 2) or the full help (mode 3) for each named command
	 * through the resolving plugin's execute. A blank line separates entries but does not follow
	 * the last one. Names JCShell.findCommand cannot resolve are skipped without a message.
	 */
	public void helpCMDApi(String cmd, int noOfCommands, String cmds[]) {

		boolean getUsage = cmd.equals("?");

		for (int i = 0; i < cmds.length; i++) {
			if (JCShell.findCommand(cmds[i])) {

				// findCommand leaves the resolved name, number and plugin in JCShell.cmd, cmdNo
				// and cmdPlugin, so they are read right after the lookup and before the next
				// lookup overwrites them.
				String c = JCShell.cmd;
				int cn = JCShell.cmdNo;

				try {
					JCShell.cmdPlugin.execute(
							getUsage ? 2 : 3, c, cn, null);
					if (i + 1 < cmds.length)
						JCShell.println("");

				} catch (Throwable e) {
					if (e.getMessage() == "not supported")
						JCShell.println("No "
								+ (getUsage ? "usage" : "help") + " available for "+ c);
					else
						JCShell.error("Failure calling plugin "+ JCShell.cmdPlugin.getClass().getName() + ": " + e);
				}

			}
		}

	}

	public String versionCMDApi() {
		return JCShell.getVersion();
	}

	public List getLogFileList(){
		return logFileNames;
	}

	/**
	 * Selects output channels and manages log files. args[0] must be one digit from 0 to 3 and is
	 * applied by JCShell.setChannels after the file work. args[1] opens a file (truncating it),
	 * '+name' appends, '-name' closes that file and a bare '-' closes the newest. For example
	 * {"1","+out.txt"} appends to out.txt and then selects channel 1. Early returns for bad files
	 * skip the channel change.
	 */
	public void logCMDApi(String cmd, String[] args) {

		if ((args == null) || (args.length < 1) || (args[0].length() == 0)) {
			JCShell.println(cmd + ": Expecting output channel specification.");
			return;
		}

		if (args.length > 2) {
			JCShell.println(cmd + ": Ignoring excess arguments.");
		}

		if ((args[0].length() != 1) || (args[0].charAt(0) < '0')
				|| (args[0].charAt(0) > '3')) {
			JCShell.println(cmd + ": Illegal channel selector: " + args[0]);
			return;
		}

		if (args.length > 1) {
			String fname = args[1];
			boolean append = false;
			boolean close = false;
			boolean open = false;
			// The leading '+' or '-' is stripped before the name is used, so a bare '-' leaves an
			// empty name, which the close branch reads as the newest file.
			if ( fname.startsWith("+") || fname.startsWith("-")) {
				if ( fname.startsWith("+") ) {
					append = true;
				} else if ( fname.startsWith("-") ){
					close = true;
				}
				fname = fname.substring(1);
			} else {
				open = true;
			}

			if(open || append){
				try {
					File logFile = new File(fname);
					if(logFile.isDirectory()){
						JCShell.error("log file name provided is a directory.");
						return;
					}
					// Paths are compared as absolute paths ignoring case, so a relative and an
					// absolute name for the same file are both caught; the method then returns
					// without changing the channel selection.
					if ( findLogFileIndex(logFile.getAbsolutePath()) !=-1) {
						JCShell.println("log file is already in use.");
						return;
					}
					// Without '+' an existing file is deleted so the new stream starts empty; the
					// duplicate check must come first so an open log is never deleted.
					if(logFile.exists() && logFile.isFile() && !append){
						logFile.delete();
					}
					File parentFile = logFile.getParentFile();
					if (parentFile != null) {
						parentFile.mkdirs();
					}
					// The stream goes to the output multiplexer's secondaries, the path to
					// logFileNames and to the logfile.list variable, keeping all three in the same
					// order.
					FileOutputStream os = new FileOutputStream(fname, append);
					JCShell.outMux.secondaries.add(os);
					logFileNames.add(logFile.getAbsolutePath());
					updateLogFileVariable(ADD_OPERATION,logFileNames.size(),logFile.getAbsolutePath());
					logFileIndex++;
				} catch (Exception e) {
					JCShell.error(cmd + "Failed to create log file: " + fname);
				}
			} else if (close && !logFileNames.isEmpty()) {
				try {
					OutputStream myFile = null;
					int index = -1;
					String fileName = null;
					// An empty name closes the entry at logFileIndex, the newest one; a given name
					// closes the matching entry wherever it sits in the list.
					if ( fname.length() == 0 || fname.isEmpty()) {
						myFile = (OutputStream)JCShell.outMux.secondaries.remove(logFileIndex);
						myFile.close();
						fileName = (String) logFileNames.remove(logFileIndex);
						index = logFileIndex;
						logFileIndex--;
					} else {
						File logFile = new File(fname);
						index = findLogFileIndex(logFile.getAbsolutePath());
						if(index == -1){
							JCShell.error(cmd + "Failed to close log file: no log file initiated with name = " + fname);
							return;
						}
						myFile = (OutputStream)JCShell.outMux.secondaries.remove(index);						
						myFile.close(); 
						fileName = (String) logFileNames.remove(index);
						logFileIndex--;
					}
					// The shell variable is trimmed at the same index so logfile.list keeps
					// matching logFileNames.
					updateLogFileVariable(REMOVE_OPERATION,index,fileName);
				} catch (Exception e) {
					JCShell.error(cmd+ "Failed to close log file: " + e);
				}

			}

		}
		JCShell.setChannels(args[0].charAt(0) - '0');
	}


	/**
	 * Mirrors logFileNames in the global variable logfile.list: an add appends the name at the end
	 * (index is not read), a remove deletes the entry at index. The variable must already exist as
	 * a JCShell.ShellArgs.
	 */
	private void updateLogFileVariable(String operationType,int index, String logFileName) {

		JCShell.ShellArgs existingList = (JCShell.ShellArgs) JCShell.getVariable(0, "logfile.list");
		
		if (ADD_OPERATION.equalsIgnoreCase(operationType)){
			existingList.spliceRange(existingList.size(), existingList.size(), new String[]{logFileName});
		} else if (REMOVE_OPERATION.equalsIgnoreCase(operationType)) {
			existingList.takeAt(index);
		}

	}
	/**
	 * Returns the first position whose stored path equals fname ignoring case, or -1; callers pass
	 * absolute paths, matching how names are stored.
	 */
	private int findLogFileIndex(String fname) {
		int index = -1;
		for (int i=0; i < logFileNames.size(); i++) {
			if ( ((String)(logFileNames.get(i))).equalsIgnoreCase(fname) ) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Prints the ATR, resetting first when no card exists: remote and PC/SC terminals are reset
	 * with enforce false, all others with enforce true. Interactive use prints ATR, UID, ATQ and
	 * SAK plus the decoded ATR; inside a script only the decoded form is printed, and only while
	 * tracing.
	 */
	public void atrCMDApi(int userNad) {
	    if(JCShell.card==null) {
		JCShell.println("Warning: Usage of /atr with no preceding of /reset is deprecated. /reset is invoked.");
		if (JCShell.openTerminal!= null && (JCShell.getOpenTerminal().getClass()==RemoteJCTerminal.class || JCShell.getOpenTerminal().getClass()==LPCSCJCTerminal.class)) {
			if (JCShell.getOpenTerminal().getClass()==RemoteJCTerminal.class)
				((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNad);
			resetCMDApi(0, false, false, false, userNad);
		}
		else
		    resetCMDApi(0, true, false, false, userNad);
	    }
		final ATR atr = JCShell.card.getATR();
		if (JCShell.scriptName == null) {
				JCShell.println("ATR: " + Util.byteArrayToHexString(atr.getBytes()));
				if (atr.getUID() != null) {
					JCShell.println("UID: " + Util.byteArrayToHexString(atr.getUID()));
				}
				if (atr.getATQ() != null) {
					JCShell.println("ATQ: " + Util.byteArrayToHexString(atr.getATQ()));
				}
				if (atr.getSAK() != null) {
					JCShell.println("SAK: " + Util.byteArrayToHexString(atr.getSAK()));
				}
					JCInfo.atrToString(atr, JCShell.commDetails);
		    }
		    else if(JCShell.trace)
			JCInfo.atrToString(atr, JCShell.commDetails);
		
	}

	public void atrCMDApi(){
	    atrCMDApi(-1);
	}
	
	/**
	 * Shorthand without board reset and with no user NAD (-1).
	 */
	public boolean resetCMDApi(int baudrate, boolean enforce, boolean wait) {
	    return resetCMDApi(baudrate, enforce, wait, false, -1);
	}

	/**
	 * Resets or creates the card. The per-channel plugin table and the active applet plugin are
	 * cleared so no plugin from before the reset stays attached to a channel. A board reset needs
	 * enforce (the cold reset option) and runs before the normal reset; if it fails the card is
	 * dropped and false is returned. On success the ATR status and bytes become the last response.
	 */
	public boolean resetCMDApi(int baudrate, boolean enforce, boolean wait, boolean board_reset, int userNad) {

		// Clean up channel table
		for (int i = 0; i < JCShell.activePlugin.length; i++) {
			JCShell.activePlugin[i] = null;
		}
		if (JCShell.getOpenTerminal().getClass()==RemoteJCTerminal.class)
			((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNad);

		if (board_reset) {
			if(!enforce) {
				JCShell.error("Cold Reset(-c)option should also be provided with board reset(-b) option");
				return false;
			}
			try {
				if(JCShell.card == null) {
					JCShell.card = new JCard(JCShell.traceTerminal, baudrate);
				}
				JCShell.card.boardReset();
			} catch (JCException e) {
				JCShell.println(e.getMessage());
				JCShell.card = null;
				return false;
			}
		}
		// A JCard is created only once; later calls reuse it and call reset(enforce, wait), so
		// after a board reset the same object is reset again.
		if (JCShell.card == null)
			JCShell.card = new JCard(JCShell.traceTerminal, null, baudrate, enforce, wait);
		else
			JCShell.card.reset(enforce, wait);

		JCShell.appletPlugin = null;
		LastResponse.setStatusAndResponse (JCShell.card.getATR().getStatus(), JCShell.card.getATR().getBytes());
		return true;
	}

	/**
	 * Classifies the card from its ATR: all bytes but the last four are decoded as UTF-8 and
	 * searched for the listed markers in lower or upper case. JCShell.isJCOP3 becomes true when
	 * that text is empty, contains a marker, or an SCComm:4 terminal is open, else false. An ATR
	 * that is null or shorter than four bytes leaves the flag as it was; one of exactly four bytes
	 * gives empty text and sets it.
	 */
	public void atrCheck() {
		byte[] atr = JCShell.card.getATR().getBytes();
		if (atr == null || atr.length < 4) {
			return;
		}
		String str = new String(atr, 0, (atr.length - 4), Charset.forName("UTF-8"));	
		if(str == null || str.length() == 0){
			JCShell.isJCOP3 = true;
		}else if (str.contains("NXP") || str.contains("nxp") || str.contains("JCOP3") || str.contains("jcop3")
				|| str.contains("JCOP4") || str.contains("jcop4")) {
			JCShell.isJCOP3 = true;
		} else {
			if((JCShell.getOpenTerminal()!= null) && scComm4Active){
				JCShell.isJCOP3 = true;
			}
			else
				JCShell.isJCOP3 = false;
		}
	}

	/**
	 * Parses the reuse option and delegates to
	 * {@link #appletCMDApi(int, String, boolean, boolean)}.
	 */
	public void appletCMDApi(int cmd,String nick_or_reuse, String nickname, boolean update) {
		// Here nickname carries the option word: null means no reuse, '-r' or '--reuse' asks for
		// reuse, anything else is rejected before the registry is touched.
		boolean reuse = false;
		if (nickname == null) {
			reuse = false;
		} else if (nickname.equals("-r") || nickname.equals("--reuse")) {
			reuse = true;
		} else {
			JCShell.error("Invalid option \"" + nickname+"\"");
			return;
		}
		appletCMDApi(cmd, nick_or_reuse, reuse, update);

	}


	/**
	 * Lists the applet registry (cmd 0) or activates the applet plugin
	 * registered under the given nickname.
	 */
	public void appletCMDApi(int cmd, String nickname, boolean reuse, boolean update) {
		// cmd 0 lists the registry and ignores the nickname; otherwise a nickname equal to the
		// reuse option means the real nickname was left out.
		if (cmd == 0) {
			listAppletRegistry();
			return;
		} else if (nickname.equals("-r") || nickname.equals("--reuse")) {
			JCShell.error("Missing nickname");
			return;
		}

		/* Short-cut: no-op if plugin already on stage */
		if (JCShell.appletPlugin!=null && nickname.equals(JCShell.appletPlugin.getNickName()))
			return;

		// The registry entry p is the template: its class, AID and applet type decide what is
		// created below.
		JCShellPlugin p = (JCShellPlugin) JCShell.nameToPlugin.get(nickname);
		if (p == null) {
			JCShell.error("No applet plugin with nickname \""+ nickname +
						  "\" registered");
			return;
		}

		// Reuse creates nothing: it adopts the instance parked in activePlugin for another channel
		// under the same nickname, so it fails when that nickname is not open on any other
		// channel.
		if (reuse) {
			JCShellPlugin t = null;
			for (int i = 0; i < JCShell.activePlugin.length; i++)
				if(JCShell.activePlugin[i]!=null && JCShell.activePlugin[i].getNickName().equals(nickname)) {
					t = JCShell.activePlugin[i];
					break;
				}
			if (t == null) {
				JCShell.error("Cannot reuse plugin \"" + nickname +
							  "\", plugin not yet active on another channel");
				return;
			}
			JCShell.appletPlugin = t;
			return;
		}

		/* Instantiate plugin to carry the applet and initialise it */
		JCShellPlugin n = null;
		String cn = null;
		try {
			// With update the registered instance is found by nickname and initialized again in
			// place; without it a fresh instance of p's class is loaded through loadPlugin. cn
			// stays null on the update path, so a failure there reports <null>.
			if (update) {
				for (Enumeration e = JCShell.nameToPlugin.elements();
					 e.hasMoreElements(); ) {
					JCShellPlugin pp = (JCShellPlugin)e.nextElement();
					if (pp.getNickName().equals(nickname)) {
						n = pp;
						break;
					}
				}
			} else {
				cn = p.getClass().getName();
				n = loadPlugin(cn);
			}
		} catch (Throwable t) {
			JCShell.error("Failed to load plugin <" + cn + ">: " + t);
			return;
		}
		if (!update) {
			// When the registered plugin carries a Card Manager, a new one of the same class
			// is bound to the current card and the registry AID, and the new plugin is initialised
			// with its session mode.
			if(p.getApplet()!=null && p.getApplet() instanceof CardManager)	{
				CardManager cm = null;
				try {
					cn = p.getApplet().getClass().getName();
					cm = (CardManager)Class.forName(cn).newInstance();
				}
				catch (Throwable t) {
					JCShell.error("Failed to load Card Manager implementation <" + cn + ">: " + t);
					return;
				}
				// The new Card Manager is bound to the current card and the registry AID before
				// its session mode is read for initialize.
				cm.setCard(JCShell.card);
				cm.setAID(p.getAID(), false);	
				// For a new/initialize cms we set the AID of the plugin registry instead of the CMS AID itself.
				if (n != null) {
					((CardManagerPlugin)n).initialize(nickname, p.getAID(), cm.getSessionMode());
					n.setApplet(cm);
				}
			}
			else {
				if (n != null)
					n.initialize(nickname, p.getAID());
			}
		} else {
			if (p.getApplet()!=null && p.getApplet() instanceof CardManager) {
				CardManager cm = null;
				try {
					cn = p.getApplet().getClass().getName();
					cm = (CardManager)Class.forName(cn).newInstance();
				}
				catch (Throwable t) {
					JCShell.error("Failed to load Card Manager implementation <" + cn + ">: " + t);
					return;
				}
				cm.setCard(JCShell.card);
				cm.setAID(p.getAID(), false);
				// restoreSessionInfo copies the session of the registered Card Manager into the
				// new one before its session mode is read, so the update path carries that session
				// over.
				cm.restoreSessionInfo(p.getApplet());
				if (n != null) {
					((CardManagerPlugin)n).initialize(nickname, p.getAID(), cm.getSessionMode());
				}
			} else {
				if (n != null) {
						n.initialize(nickname, p.getAID());
				}
			}
		}

		try {
			// A plugin still without an applet gets a JCApplet for its AID; if no card exists, a
			// JCard on the trace terminal is made first. An exception while a card exists aborts
			// without activating the plugin; with no card it is ignored and activation goes on.
			if (n != null && n.getApplet() == null) {
				if (JCShell.card == null) {
					// Attempt to set default channel 0 while no card context
					// available yet
					JCShell.card = new JCard(JCShell.traceTerminal, null, 0);
				}
				n.setApplet(new JCApplet(JCShell.card, n.getAID()));
			}
		} catch ( Exception e) {
			if(JCShell.card!=null) {
				JCShell.error(e.getMessage());
				return;
			}
		}
		
		// When both the outgoing and the incoming applet are OPApplets, the incoming one takes
		// over the secure channel protocol setting so switching plugins keeps it.
		if ((n instanceof OPAppletPlugin) && (JCShell.appletPlugin != null)) {
			final JCApplet activeApplet = JCShell.appletPlugin.getApplet();
			if ((activeApplet instanceof OPApplet) && (n.getApplet() instanceof OPApplet)) {
				OPApplet nextOPApplet = (OPApplet)n.getApplet();
				final OPApplet activeOPApplet = (OPApplet)activeApplet;
				nextOPApplet.setScpProtocol(activeOPApplet.getScpProtocol());
			}
		}
		
		JCShell.appletPlugin = n;
	}

	/**
	 * Prints one row per registered plugin: nickname padded to NICKNAME_WIDTH, AID padded to 32
	 * characters, then the class name. An empty registry prints nothing, not even the header; row
	 * order follows the Hashtable's enumeration.
	 */
	protected static void listAppletRegistry() {
		Enumeration e = JCShell.nameToPlugin.elements();
		if (!e.hasMoreElements())
			return;
		JCShell.println("Nickname   AID                              Plugin");
		JCShell.println("--------   ---                              ------");
		while (e.hasMoreElements()) {
			JCShellPlugin p = (JCShellPlugin)e.nextElement();
			JCShell.println(JCShell.pad(p.getNickName(), NICKNAME_WIDTH, true) +
							" " +
							JCShell.pad(JCInfo.dataToString(p.getAID()),
										32, false) +
							" " + p.getClass().getName());
		}
	}


	/**
	 * Legacy prefixes are rewritten first. If loading fails and the name contains no '.', it is
	 * retried once as com.ralvelor.id.jc.tools.<name>Plugin, for example "Foo" becomes
	 * "com.ralvelor.id.jc.tools.FooPlugin". That retried name contains dots, so a second failure is
	 * rethrown and the loop ends.
	 */
	protected static JCShellPlugin loadPlugin(String className)
		throws Throwable {

		JCShellPlugin plugin = null;
	for (;;) {
		if (className != null && !className.isEmpty() && className.toLowerCase().startsWith(OLD_PLUGIN_NAMING_STRING)) {
			className = NEW_PLUGIN_NAMING_STRING + className.substring(OLD_PLUGIN_NAMING_STRING.length());
		}
		try {
			// A configured custom class loader is used with class initialization on; otherwise the
			// class loader of this class resolves the name.
			if (JCShell.customLoader == null)
				plugin =
					(JCShellPlugin)Class.forName(className).newInstance();
			else
				plugin =
					(JCShellPlugin)Class.forName(className, true,
												 JCShell.customLoader).
					newInstance();
			break;
		} catch (Throwable t) {
			/* Append com.ralvelor.id.jc.tools package specification if no package was given */
			if (className.indexOf('.') >= 0)
				throw t;
			className = "com.ralvelor.id.jc.tools." + className + "Plugin";
		}
		}
		return plugin;
	}

/**
 * Returns the parsed CAP file, or null after printing an error when it cannot be read, so callers
 * must check for null.
 */
public CapFile capFileInfoCMDApi(String filename, String sub)
{
	CapFile capFile = null;
	try {
		capFile = new CapFile(filename, sub);
	} catch (Exception fe) {
		JCShell.error("Cannot read file <" + filename + ">: " + fe);
	}
	return capFile;
}



	/**
	 * Adds a DAP signature to a CAP file; the token picks the path. 128 hex characters become an
	 * EC public key block (algorithm id 4), 256 an RSA one (2, 3 or 5), 32 a DES key that signs
	 * directly (0 or 1). Anything else is opened as a token spec and signed with the private key
	 * it yields. On the two signing paths verify ORs 0x8000 into the id, so RSA id 3 becomes
	 * 0x8003.
	 */
	public void capSignCMDApi(String token, String token_spec, boolean sigKey, String sigAlg,
				byte[] sigArea, String sigAreaFile, boolean verify, String filename, String sub, String display) {

			CapFile capFile;
			try {
				// CapFile.hashAlgorithm is static and set by the token commands, so the value
				// checked here comes from an earlier command.
				if(CapFile.hashAlgorithm!=null && CapFile.hashAlgorithm.equalsIgnoreCase("SHA2"))
					JCShell.println("Input for hashing algorithm option shall be SHA-256 instead of SHA2.");
				capFile = new CapFile(filename, sub);
			} catch (Exception fe) {
				JCShell.error("Cannot read file <" + display + ">: " + fe);
				return;
			}

			// For ciphered CAP files the hash must already be SHA-256 or its SHA2 alias; otherwise
			// signing stops with a JCException before any block is written.
			if(capFile.isCipheredCap && (CapFile.hashAlgorithm == null || !(CapFile.hashAlgorithm.equalsIgnoreCase("SHA2") || CapFile.hashAlgorithm.equalsIgnoreCase("SHA-256")))) {
				throw new JCException(-8,null,"Only SHA-256 is supported for signing ciphered cap file. ");
			}

			// sigKey marks that an algorithm name was given; without it each path uses its default
			// id and sigAlg is never checked.
			if (sigKey &&
				! (sigAlg.equals(DES_VOP_ALGORITHM) ||
					sigAlg.equals(DES_GP_ALGORITHM) ||
					sigAlg.equals(RSA_VOP_ALGORITHM) ||
					sigAlg.equals(RSA_GP_ALGORITHM)	||
					sigAlg.equals(EC_ALGORITHM)	||
					sigAlg.equals(RSA_GPSE_ALGORITHM))) {
				throw new IllegalArgumentException(
					"Unknown DAP generation algorithm: " + sigAlg);
			}

			// tokenLen stays -1 unless token parses as hex, so a non-hex string of a key length
			// still goes to the token-spec branch.
			int tokenLen = -1;
			if (Util.hexStringToByteArray(token) != null)
				tokenLen = token.length();

			// 512 bit DER public key
			if (tokenLen == HEX_LEN_512_BIT_KEY) {
				int algId = 4;

				if(sigKey && !sigAlg.equals(EC_ALGORITHM))
					throw new IllegalArgumentException("Mismatch of algorithm for input EC token: " + sigAlg);

				capFile.appendDapBlock(sigArea, Util.hexStringToByteArray(token),
						sigAreaFile, algId, null);
			}
			// 1024 bit DER public key
			else if (tokenLen == HEX_LEN_1024_BIT_KEY) {
				// Default VOP
				int algId = 2;

				// RSA ids: RSAGP211 gives 3, RSAGPSE gives 5, RSAVOP201 keeps the default 2, and
				// any other given name is rejected.
				if (sigKey) {
					if (sigAlg.equals(RSA_GP_ALGORITHM))
						algId = 3;
					else if(sigAlg.equals(RSA_GPSE_ALGORITHM))
						algId = 5;
					else if(!sigAlg.equals(RSA_VOP_ALGORITHM))
						throw new IllegalArgumentException("Mismatch of algorithm for input RSA token: " + sigAlg);
				}

				capFile.appendDapBlock(sigArea, Util.hexStringToByteArray(token),
						sigAreaFile, algId, null);
			}
			else if (tokenLen == HEX_LEN_DES_KEY) {
				// Default VOP
				int algId = 0;

				// DES ids: DESGP211 gives 1, DESVOP201 keeps 0. The key is wrapped in an OPKey
				// with fixed parameters and the signature is computed here instead of being
				// appended as a block.
				if (sigKey) {
					if (sigAlg.equals(DES_GP_ALGORITHM))
						algId = 1;
					else if(!sigAlg.equals(DES_VOP_ALGORITHM))
						throw new IllegalArgumentException("Mismatch of algorithm for input DES key: " + sigAlg);
				}

				capFile.signCapFile(sigArea,
					new OPKey(72, 1,
						129, Util.hexStringToByteArray(token)),
							sigAreaFile,
								verify ? algId | 0x8000 : algId);
			}
			else {
				// openToken turns the token spec into a hex private exponent or null; one leading
				// '00' pair is dropped, so '00AB' becomes 'AB'. JCShell.TOKENKEYRSA and TOKENKEYEC
				// then choose RSA or EC signing, and with neither set an error is printed. A null
				// exponent skips signing without a message.
				String privKeyExp = JCShell.openToken(token, token_spec);
				if (privKeyExp != null) {
					// Trim leading zeros
					if (privKeyExp != null &&
						privKeyExp.startsWith("00"))
						privKeyExp = privKeyExp.substring(2);
				}
				if (JCShell.TOKENKEYRSA) {
					if (privKeyExp != null) {
						// Default VOP
						int algId = 2;

						if (sigKey) {
							if (sigAlg.equals(RSA_GP_ALGORITHM))
								algId = 3;
							else if(sigAlg.equals(RSA_GPSE_ALGORITHM))
								algId = 5;
							else if(!sigAlg.equals(RSA_VOP_ALGORITHM))
								throw new IllegalArgumentException("Mismatch of algorithm for input RSA token: " + sigAlg);
						}

						capFile.signCapFile(sigArea, privKeyExp, sigAreaFile,
								verify ? algId | 0x8000 : algId);
					}
				}
				else if (JCShell.TOKENKEYEC) {
					// EC signing needs a 64-character exponent (32 bytes); any other length skips
					// signing without a message.
					if (privKeyExp != null && privKeyExp.length() == 64) {
						if(sigKey &&!sigAlg.equals(EC_ALGORITHM))
							throw new IllegalArgumentException("Mismatch of algorithm for input EC token: " + sigAlg);

						int algId = 4;
						capFile.signCapFile(sigArea, privKeyExp, sigAreaFile,
								verify ? algId | 0x8000 : algId);
					}
				}
				else
					JCShell.error("DAP generation failed !");
			}


}

	/**
	 * Validates the CAP file and the search/replace pair, then writes a patched copy; JCExceptions
	 * from CapFile reach the caller, other exceptions are only printed.
	 */
	public void capPatchCMDApi(String cap_file,String search,String replace,String dir,String patch_file,final String destpath) {
		validatePatchArgs(cap_file, search, replace);
		try {
			final CapFile capFile = new CapFile(cap_file, null);
			capFile.writePatchedCapFile(dir, search, replace, destpath, patch_file);
		} catch (JCException jce) {
			throw jce;
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Rejects input in this order: a path not ending in .cap or not an existing file, any file
	 * that validateCipheredCapFile, validateLFDBHCapFile or validateDAPCapFile accepts (same
	 * message for all three), an empty or unparsable search or replace string, then strings of
	 * different length. Lengths are compared as strings, so search '0102' with replace '010203'
	 * fails only at the last check.
	 */
	private void validatePatchArgs(String source, String search, String replace) {
		if (!isExistingCapFile(source)) {
			throw new IllegalArgumentException("Invalid CAP file: " + source);
		}
		if(CapFile.validateCipheredCapFile(source)) {
			throw new IllegalArgumentException("Cannot patch a ciphered CAP file");
		} else if(CapFile.validateLFDBHCapFile(source)) {
			throw new IllegalArgumentException("Cannot patch a ciphered CAP file");
		} else if(CapFile.validateDAPCapFile(source)) {
			throw new IllegalArgumentException("Cannot patch a ciphered CAP file");
		} 
		
		if (search.equals("")) {
			throw new IllegalArgumentException("Invalid Search string: " + search);
		} else {
		  try {
			  JCApduData.parseDataToString(search);
		  } catch (IllegalArgumentException iae) {
			  throw new IllegalArgumentException("Invalid Search string: " + search);
		  }
		}
		if (replace.equals("")) {
			throw new IllegalArgumentException("Invalid Replace patch string: " + replace);
		}else{
			try {
				  JCApduData.parseDataToString(replace);
			  } catch (IllegalArgumentException iae) {
				  throw new IllegalArgumentException("Invalid Replace patch string: " + replace);
			  }
		}
		
		if(search.length() != replace.length()) {
			throw new IllegalArgumentException("Search and Replace string are of different size:");
		} 

	}

	/**
	 * The extension check is case-sensitive, so 'app.CAP' is refused even when the file exists.
	 */
	private boolean isExistingCapFile(String source) {
		boolean val = true;
		
		if(!source.endsWith(".cap")) {
			return false;
		} 

		File f = new File(source);
		if (! (f.isFile() && f.exists()) ) {
			val = false;
		}

		return val;
	}

	/**
	 * Removes the meta-inf data from a plain CAP file; ciphered files are refused. Every failure,
	 * that refusal included, is printed as a read error and the method returns normally.
	 */
	public void capClearCMDApi(String filename,String sub,String display) {
		CapFile capFile=null;
		try {
			if(CapFile.validateCipheredCapFile(filename)) {
				throw new JCException(-8, null,
						"Provided cap file is ciphered already. Clear cap meta-data is not supported!!");
			}
			capFile = new CapFile(filename, sub);
			capFile.clearMetaInf();
		} catch (Exception fe) {
			JCShell.error("Cannot read file <" + display + ">: " + fe);
			return;
		}
	}

	/**
	 * Creates a load token. A 256- or 128-character token is used as given and appended; any other
	 * value is a token spec that is opened and used to compute the token. IV and ICV are passed
	 * only when their flags are set. The hash name is stored in the static CapFile.hashAlgorithm
	 * first, so it also holds for later commands.
	 */
	public void capLoadAuthCMDApi(String algo,String token, boolean IV,byte[] iv, boolean ICV, byte[]icv, String aid,String token_spec,String filename,String subfile) {
		CapFile capFile;
		try {
			if(CapFile.validateCipheredCapFile(filename)) {
				throw new JCException(-8, null,
						"Creation of load token is not supported for ciphered cap file. ");
			}
			capFile = new CapFile(filename, subfile);

		} catch (Exception fe) {
			JCShell.error("Cannot read file <" + filename + ">: " + fe);
			return;
		}
		// SHA2 only triggers the warning; the name is stored unchanged.
		if(algo.trim().equalsIgnoreCase("SHA2"))
			JCShell.println("Input for hashing algorithm option shall be SHA-256 instead of SHA2.");
		CapFile.hashAlgorithm=algo;
		if (token.length() == HEX_LEN_1024_BIT_KEY
				|| token.length() == (HEX_LEN_512_BIT_KEY)) {
			capFile.appendLoadToken(
					Util.hexStringToByteArray(token),
					IV ? iv : null,
					ICV ? icv : null,
					aid);
		}
		else {
			token = JCShell.openToken(token, token_spec);
			if (token != null)
				capFile.loadAuthorize(IV ? iv : null,
										ICV ? icv : null,
										token, aid);
			else
				JCShell.error("Invalid tokenspec");
		}
	}


	/**
	 * Creates an install token the same way as capLoadAuthCMDApi. The install area passes in turn
	 * through three InstallParameters helpers under the EF tag, each receiving the previous
	 * result. Instance AID and the install option come from the static InstallParameters options.
	 */
	public void capInstAuthCMDApi(String algo,String token, byte[]mref, byte[] iCode, byte[] insArea, String aid,String token_spec,String filename,String subfile) {
		CapFile capFile;
		try {
			if(CapFile.validateCipheredCapFile(filename)) {
				throw new JCException(-8, null,
						"Creation of install token is not supported for ciphered cap file. ");
			}
			capFile = new CapFile(filename, subfile);
		}

		catch (Exception fe) {
			JCShell.error("Cannot read file <" + filename + ">: " + fe);
			return;
		}
		if(algo.trim().equalsIgnoreCase("SHA2"))
			JCShell.println("Input for hashing algorithm option shall be SHA-256 instead of SHA2.");
		CapFile.hashAlgorithm=algo;
		byte[] insData = {(byte)0xEF};	//Install Tag
		byte[] reqCM = {(byte)0xA0};	//Target CM
		byte[] cmptabl = {(byte)0xA1};	//Optional
		final byte[] _insData = InstallParameters.populateTagEFWithContactlessProtocolParameters(insArea, insData, reqCM);
		final byte[] _insData1 = InstallParameters.populateTagEFWithUserInteractionParameters(_insData, insData, cmptabl);
		final byte[] _insData2 = InstallParameters.populateTagEFWithCumulativeGrantedMemoryOpts(_insData1, insData);

		
		if (token.length() == HEX_LEN_1024_BIT_KEY
				|| token.length() == (HEX_LEN_512_BIT_KEY)) {
			capFile.appendInstallToken(
					Util.hexStringToByteArray(token),
					mref,
					InstallParameters.iiOpt.isSet()? InstallParameters.iInst.getData() : null,
					iCode,
					(_insData2 == null)? null : _insData2,
					aid);
		}
		else {
			token = JCShell.openToken(token,token_spec);
			if (token != null)
				capFile.installAuthorize(mref,
					InstallParameters.iiOpt.isSet()? InstallParameters.iInst.getData() : null,
					iCode,
					(_insData2 == null)? null : _insData2,
					token, aid,InstallParameters.ioOpt.isSet());
			else
				JCShell.error("Invalid tokenspec");
		}

	}

	/**
	 * Unlike the other token commands, the hash name must be exactly SHA1, SHA2 or SHA-256
	 * (case-sensitive), and the CAP file is read with no sub-file. new_CO_aid is passed only when
	 * new_CO is set.
	 */
	public void capInstRegUpdateCMDApi(String algo,String token,String filename,String aid,byte[] extradte,byte[] oldmref,byte []newmref,boolean new_CO,byte []new_CO_aid,String token_spec) {
		CapFile capFile;
		try {
			if(CapFile.validateCipheredCapFile(filename)) {
				throw new JCException(-8, null,
						"Creation of registry update token is not supported for ciphered cap file. ");
			}
			capFile= new CapFile(filename,null);
		}

		catch (Exception fe) {
			JCShell.error("Cannot read file <" + filename + ">: " + fe);
			return;
		}
		if(!(algo.equals("SHA1") || algo.equals("SHA2") || algo.equals("SHA-256"))) {
			JCShell.error("Invalid Hash algorithm: " + algo);
			return;
		}
		if(algo.trim().equalsIgnoreCase("SHA2"))
			JCShell.println("Input for hashing algorithm option shall be SHA-256 instead of SHA2.");
		CapFile.hashAlgorithm=algo;
		if (token.length() == HEX_LEN_1024_BIT_KEY
				|| token.length() == (HEX_LEN_512_BIT_KEY)) {
			capFile.appendRegistryUpdateToken(Util.hexStringToByteArray(token),
					extradte, oldmref, newmref,new_CO? new_CO_aid : null, aid);
		}
		else {
			token = JCShell.openToken(token, token_spec);
			if (token != null)
				capFile.regupdateAuthorize(oldmref, extradte, newmref,new_CO? new_CO_aid : null, token, aid);
			else
				JCShell.error("Invalid tokenspec");
		}

	}

	/**
	 * Creates an extradite token; each optional AID or reference is forwarded only when its flag
	 * is set, otherwise null.
	 */
	public void capExtraditeAuthCMDApi(String algo,String token,byte[] emref,byte [] pkgaid,boolean newmref_opt, byte [] newmref,boolean creator_opt,byte[] creator_Aid,boolean clssd_opt,byte [] clssd_aid,String aid,String token_spec,String filename,String subfile) {
		CapFile capFile=null;
		try {
			if(CapFile.validateCipheredCapFile(filename)) {
				throw new JCException(-8, null,
						"Creation of extradite token is not supported for ciphered cap file. ");
			}
			capFile = new CapFile(filename, subfile);
		}

		catch (Exception fe) {
			JCShell.error("Cannot read file <" + filename + ">: " + fe);
			return;
		}
		if(algo.trim().equalsIgnoreCase("SHA2"))
			JCShell.println("Input for hashing algorithm option shall be SHA-256 instead of SHA2.");
		CapFile.hashAlgorithm=algo;
		if (token.length() == HEX_LEN_1024_BIT_KEY
				|| token.length() == (HEX_LEN_512_BIT_KEY)) {
			capFile.appendExtraditeToken(Util.hexStringToByteArray(token),
										 emref, pkgaid,
										 newmref_opt ? newmref : null,
										 creator_opt ? creator_Aid : null,
										 clssd_opt ? clssd_aid : null, aid);
		}
		else {
			token = JCShell.openToken(token, token_spec);
			if (token != null)
				capFile.extraditeAuthorize(pkgaid, emref,
										   newmref_opt ? newmref : null,
										   creator_opt ? creator_Aid : null,
										   clssd_opt ? clssd_aid : null, token, aid);
			else
				JCShell.error("Invalid tokenspec");

		}
	}

	/**
	 * Creates a delete token; the SHA2 warning is printed before the CAP file is read, so it
	 * appears even when reading fails.
	 */
	public void capDeleteAuthCMDApi(String algo,String token, byte[] mref,boolean ate,byte[] ateAid, boolean rc, byte[] nullAid,boolean m_dap, byte[] mDap, String aid,String token_spec,String filename,String subfile) {
		CapFile capFile;
		try {
			if(algo.trim().equalsIgnoreCase("SHA2"))
				JCShell.println("Input for hashing algorithm option shall be SHA-256 instead of SHA2.");
			if(CapFile.validateCipheredCapFile(filename)) {
				throw new JCException(-8, null,
						"Creation of delete token is not supported for ciphered cap file. ");
			}
			capFile = new CapFile(filename, subfile);
		}

		catch (Exception fe) {
			JCShell.error("Cannot read file <" + filename + ">: " + fe);
			return;
		}
		CapFile.hashAlgorithm=algo;
		if (token.length() == HEX_LEN_1024_BIT_KEY
				|| token.length() == (HEX_LEN_512_BIT_KEY)) {
			capFile.appendDeleteToken(Util.hexStringToByteArray(token),
								mref,
								ate ? ateAid : null,
								rc ? nullAid : null,
								m_dap ? mDap : null, aid);
		}
		else {
			token = JCShell.openToken(token, token_spec);
			if (token != null)
				capFile.deleteAuthorize(mref,
										ate ? ateAid : null,
										rc ? nullAid : null,
										m_dap ? mDap : null, token, aid);
			else
				JCShell.error("Invalid tokenspec");
		}
	}

	/**
	 * Chooses the Card Manager class. For JCOP3 cards it is the given name or the default
	 * com.ralvelor.id.jc.CardManager; otherwise it is the result of identifyCard, where "JCOP3" maps to
	 * the default. A trailing ".class" is stripped, for example "a.b.CM.class" becomes "a.b.CM".
	 * The instance is bound to the card and AID, then selected.
	 */
	public void cardCMDApi(String cardmanager, byte[] aid,boolean sel, boolean fci) {
		/* Identify card and instantiate CardManager */
		String cn = "error class name";
		try {
			 if (JCShell.isJCOP3){
				if (cardmanager != null && cardmanager.endsWith(".class"))
					cn = cardmanager.substring(0, cardmanager.length()-6);
				else {
					cn = cardmanager;
					if (cn == null || cn.length() == 0) {
						final String defaultCardManagerName = NEW_PLUGIN_NAMING_STRING + ".CardManager";
						cn = defaultCardManagerName;
					}
					JCShell.cm = (CardManager)Class.forName(cn).newInstance();
				}
			}
			else {
				cn = cardmanager;
				if (cn == null || cn.length() == 0)
					cn = JCShell.card.identifyCard();
				if (cn.equals("JCOP3"))
					cn = NEW_PLUGIN_NAMING_STRING + ".CardManager";
			}
			if (cn.endsWith(".class"))
				cn = cn.substring(0, cn.length()-6);
			// The instance is bound to the current card and the given AID before selection;
			// selectCMandCheckFCI relies on JCShell.cm being set here.
			JCShell.cm = (CardManager)Class.forName(cn).newInstance();
			JCShell.cm.setCard(JCShell.card);
			JCShell.cm.setAID (aid, false);
		}
		catch (Throwable t) {
			// The stack trace is printed only when the PRINT.STACKTRACE property is defined.
			if(Environment.getProperty("PRINT.STACKTRACE")!=null)
				t.printStackTrace();
			// For a JCException the terminal state bits are tested in the order 8, 1, 2, and the
			// first set bit picks the message, so a state with bits 8 and 2 reports communication
			// errors. The terminal's last error text is appended when present.
			if (t instanceof JCException) {
				String error = "Unknown problems with terminal.";
				if ((JCShell.traceTerminal.getState() & 8) != 0)
					error = "Communication errors with terminal.";
				else if ((JCShell.traceTerminal.getState() & 1)
						 != 0)
					error = "Not connected to a terminal";
				else if ((JCShell.traceTerminal.getState() & 2)
						 != 0)
					error = "Card inserted?";
				String serr = JCShell.traceTerminal.getErrorMessage();
				JCShell.error(error + (serr == null ? "" : "\nLast terminal error: " + serr));
			}
			else
				JCShell.error("Failed to load Card Manager <" + cn + ">: " + t);
			return;
		}
		selectCMandCheckFCI(sel, fci);


	}

	/**
	 * Selects the Card Manager by AID or without one, optionally prints FCI details, then
	 * registers a CardManagerPlugin under nickname 'cm' and makes it the active applet plugin. If
	 * selection or FCI parsing throws, the nickname becomes '??' and a warning is printed, and
	 * registration still happens.
	 */
	public void selectCMandCheckFCI(boolean sel, boolean fci){

		String id = "cm";
		try {
			if (sel) {
				JCShell.cm.select();
			} else {
				JCShell.cm.selectCMWithoutAid();
			}

			if (fci) {
				JCShell.println("FCI Data:");
				JCShell.println(" Max. Block Length: " + JCShell.cm.getMaxBlockLen());
				byte[] data;

				// CPLC bytes 0-1, 2-3 and 4-5 are printed as OS id, release date and release
				// level; the date also gets a decoded suffix.
				if ((data = JCShell.cm.getCardProdLifeCycle()) != null) {
					JCShell.println(" CPLC Data: ");
					JCShell.println("  Operating System ID                : " + JCInfo.toHex(data, 0, 2));
					JCShell.println("  Operating System release date      : " + JCInfo.toHex(data, 2, 2) +
									SecurityDomainCommands.decodeDateSuffix(data, 2));
					JCShell.println("  Operating System release level     : " + JCInfo.toHex(data, 4, 2));
				}

				if ((data = JCShell.cm.getFciDiscretionaryData()) != null) {
					JCShell.println(" FCI discretionary data: " + JCInfo.toHex(data, 0, data.length));
				}
				// Management data is parsed only when its first byte is 0x06.
				if ((data = JCShell.cm.getSDManagementData()) != null &&
					data.length > 0 && data[0] == 0x06) {
					JCShell.println(" Security Domain Management Data: ");

					// With more than 20 bytes and byte 9 equal to 0x60, data[12] - 7 bytes from
					// offset 20 are joined with dots; data[12] = 10 and bytes 02 01 01 give
					// '2.1.1'.
					if (data.length>20 && data[9] == 0x60) {
						String s = "";
						for (int j=0; j<(int)(data[12]-7); j++)
							s += (j==0?"":".") + (int)data[20 + j];
						JCShell.println("  Global Platform Version: " + s);
					}
					int i;
					String h = JCInfo.toHex(data, 0, data.length);
					// The data is searched as a hex string for a fixed 22-character marker found
					// past position 0; the next two hex digits are printed as the protocol and the
					// two after as its option.
					if ((i = h.indexOf("640B06092A864886FC6B04")) > 0) {
						JCShell.println("  Secure Channel Protocol: " + h.substring(i + 22, i + 24) + " (option " + h.substring(i + 24, i + 26) + ")");
					}
				}
			}
		}
		catch (JCException e){
			id = "??";
			JCShell.error("Unable to select Card Manager or invalid FCI: Unknown Global Platform Java Card.\n"
				+ "Subsequent commands might fail! Inspection might not be possible!");
		}

		/* Add Card Manager to menu of available commands     */
		CardManagerPlugin plugin = new CardManagerPlugin();

		plugin.initialize(id, JCShell.cm.getAID(), JCShell.cm.getSessionMode());
		plugin.setApplet(JCShell.cm);

		// Register CardManager in plugin registries (display nickname "cm")
		JCShell.appletPlugin = plugin;
		// The plugin is stored under its nickname and under its hex AID, replacing earlier entries
		// with the same keys.
		JCShell.nameToPlugin.put(id, plugin);
		JCShell.aidToPlugin.put(Util.byteArrayToHexString(JCShell.cm.getAID()), plugin);


	}

	/**
	 * Switches to another open channel. activePlugin parks the plugin of each non-current channel,
	 * with JCShell.shellPlugin meaning no applet, and keeps the current slot null. The outgoing
	 * plugin is parked, the target's is moved into appletPlugin (null for the shell placeholder)
	 * and its slot cleared. The current channel is a no-op; an empty slot counts as not open.
	 */
	public void channelCMDApi(int channel) {

		if (channel == JCShell.card.getChannel())
			return;

		if (JCShell.activePlugin[channel] == null) {
			JCShell.error("Cannot switch, channel "+ channel +" not active.");
			return;
		}

		/* Swap active plugin to appropriate channel */
		JCShell.activePlugin[JCShell.card.getChannel()] =
			(JCShell.appletPlugin != null) ? JCShell.appletPlugin
			: JCShell.shellPlugin;

		JCShell.card.setChannel(channel);

		JCShell.appletPlugin = (JCShell.activePlugin[channel] == null)
			|| (JCShell.activePlugin[channel] == JCShell.shellPlugin) ? null
			: JCShell.activePlugin[channel];
			
		JCShell.activePlugin[channel] = null;
		

	}

	public void clearVarCMDApi() {
		JCShell.clearVariables();
	}

	/**
	 * Sends the end-of-APDU notice if a terminal is open, ignoring any failure, then closes the
	 * terminal and clears the SCComm:4 flag so atrCheck stops using it.
	 */
	public void closeCMDApi() {
		try {

			endOfApduBeforeCloseApi();

		} catch (Exception e) {
		}
		JCShell.closeTerminal();
		scComm4Active = false;
	}

	/**
	 * Throws -8 when no terminal is open; closeCMDApi swallows that.
	 */
	public void endOfApduBeforeCloseApi() {
		if (JCShell.getOpenTerminal() == null) {
			throw new JCException(-8,null,"Terminal is not opened.");
		}
		JCShell.getOpenTerminal().endOfApduBeforeClose();
	}

	/**
	 * Returns the words from the index JCShell.checkChannel gives: one word as is, several joined
	 * with a space after each, so {"a","b"} gives "a b ". The return value is set to all
	 * arguments, including those before that index.
	 */
	public String echoCMDApi(String[] args) {
		String val;
		line: {
			int l = JCShell.checkChannel(args);
			if (l+1 == args.length) {
				val = args[l];
				break line;
			}

			StringBuffer sb = new StringBuffer();
			int i = l;

			while (i < args.length) {
				sb.append(args[i++]);
				sb.append(" ");
			}

			val = sb.toString();
		}

		JCShell.setReturnValue(new JCShell.ShellArgs(args));

		return val;

	}

	/**
	 * Opens the terminal in spec after closing the current one (native terminals are also
	 * finalized). Specs starting with SCComm are checked first: only when JCShell.getOS() is 1,
	 * with '|' or ':' and an API digit after 'SCComm', and the reader name three characters later.
	 * 'SCComm:1:Reader A' gives API '1' and reader 'Reader A'. Each failed check prints an error,
	 * closes the terminal and returns.
	 */
	public void terminalCMDApi(JCTermSpec spec) {
		scComm4Active = false;
		if (JCShell.openTerminal != null) {
			JCShell.openTerminal.close();
			// If the access to native terminal is made, there will be a requirement to free the resources.
			if(JCShell.openTerminal instanceof NativeJCTerminal) {
				((NativeJCTerminal)JCShell.openTerminal).finalize();
			}
		}

		String errMsg = "";
		String readerName = spec.getString();
		String readerNo = null;
		boolean canProceed = false;
		if (readerName.startsWith("SCComm")) { // Checking for SCComm API
			if (JCShell.getOS() != 1) {
				JCShell.error("SCComm is supported only on Windows platform " + readerName);
				JCShell.error("Try /term PCSC for PCSC Readers on linux/Mac.");
				JCShell.closeTerminal();
				return;
			}

			int pos = readerName.indexOf("SCComm");
			readerNo = readerName.substring(pos+6);
			if (readerNo.startsWith("|") || readerNo.startsWith(":")){
				String readerApi = null;
				try{
					// A spec too short to hold a reader name yields 'NotSpecified', which skips
					// all reader checks and opens the terminal as given.
					readerApi = readerNo.substring(3);
				}catch (IndexOutOfBoundsException e) {
					readerApi = "NotSpecified";
				}

				if(!readerApi.equalsIgnoreCase("NotSpecified")){
					switch (readerNo.charAt(1)) {
						case '1': {
								// getConnectedReaders(type) maps reader names to type codes. The
								// named reader must be present; if its code differs from the one
								// this API needs, canProceed is set, which leads to the 'Illegal
								// API number' error below.
								Hashtable mplReader = ReaderUtil.getConnectedReaders(4);
								if (mplReader.get(readerApi) == null){
									JCShell.error("Couldn't open the terminal with param "+readerName);
									JCShell.closeTerminal();
									return;
								} else if(((Integer)mplReader.get(readerApi)).intValue()!= 4){
									canProceed = true;
								}
						}break;
						case '2': {
							Hashtable clReader = ReaderUtil.getConnectedReaders(1);
							// For API 2 the reader part may be 'name:suffix', keeping only the
							// name, or just A, B or AB, which picks the first type-1 reader in the
							// table's enumeration order; anything else is used whole as the name.
							String temp[] = readerApi.split(":");
							if (temp.length >= 2) {
								readerApi = temp[0];
							} else if ((temp.length == 1) && ((temp[0].equalsIgnoreCase("A")) || (temp[0].equalsIgnoreCase("B")) || (temp[0].equalsIgnoreCase("AB")))) {
								if (clReader.size() > 0) {
									Enumeration clreaders = clReader.keys();
									for (; clreaders.hasMoreElements();) {
										String clrdrName = (String)clreaders.nextElement();
										if (((Integer)clReader.get(clrdrName)).intValue() == 1) {
											readerApi = clrdrName;
											break;
										}
									}
								}
							}
							if (clReader.get(readerApi) == null){
								JCShell.error("Couldn't open the terminal with param "+readerName);
								JCShell.closeTerminal();
								return;
							} else if(((Integer)clReader.get(readerApi)).intValue()!= 1){
								canProceed = true;
							}
						}break;
						case '3':
							//for hidISO
							break;
						// API 4 accepts only a reader part starting with a digit; any other first
						// character is refused.
						case '4':
							//for native
							if(!(Character.isDigit(readerApi.charAt(0)))){
								canProceed = true;
							}
							break;
						// For I2C, and SPI below, a reader part starting with a digit skips the
						// lookup; otherwise everything from the first ':' or, failing that, '|' is
						// cut and the rest must name a reader of type 8 (SPI: 9). An empty part is
						// looked up as the empty name.
						case '5':
							//for I2C
							if(readerApi.isEmpty() || !(Character.isDigit(readerApi.charAt(0)))){
								if(readerApi.indexOf(':') !=-1){
									readerApi = readerApi.substring(0, readerApi.indexOf(':'));
								} else if(readerApi.indexOf('|') !=-1){
									readerApi = readerApi.substring(0, readerApi.indexOf('|'));
								}
								Hashtable i2cReaders = ReaderUtil.getConnectedReaders(8);
								if(i2cReaders.get(readerApi) == null){
									JCShell.error("Couldn't open the terminal with param " + readerName);
									JCShell.closeTerminal();
									return;
								} else if(((Integer)i2cReaders.get(readerApi)).intValue()!= 8){
									canProceed = true;
								}
							}
							break;
						case '6':
							//for spi
							if(readerApi.isEmpty() || !(Character.isDigit(readerApi.charAt(0)))){
								if(readerApi.indexOf(':') !=-1){
									readerApi = readerApi.substring(0, readerApi.indexOf(':'));
								} else if(readerApi.indexOf('|') !=-1){
									readerApi = readerApi.substring(0, readerApi.indexOf('|'));
								}
								Hashtable spiReaders = ReaderUtil.getConnectedReaders(9);
								if(spiReaders.get(readerApi) == null){
									JCShell.error("Couldn't open the terminal with param " + readerName);
									JCShell.closeTerminal();
									return;
								} else if(((Integer)spiReaders.get(readerApi)).intValue()!= 9){
									canProceed = true;
								}
							}
							break;
						default:
							JCShell.error("Couldn't open the terminal with param " + readerName);
							JCShell.closeTerminal();
							return;
					}
					if (canProceed) {
						JCShell.error("Illegal API number " + readerNo.charAt(1) + " for reader " + readerApi);
						JCShell.closeTerminal();
						return;
					}
				}
			} else {
				JCShell.error("Couldn't open the terminal with param " + readerName);
				JCShell.closeTerminal();
				return;
			}
		}

		// The trace terminal wraps the new terminal, so commands that use JCShell.traceTerminal
		// reach it from here on.
		JCShell.openTerminal = spec.getTerminal();
		JCShell.traceTerminal.init(JCShell.openTerminal);
		JCShell.traceTerminal.open();

		if (readerName.startsWith(SCCOMM_4_SPEC))
			scComm4Active = true;
		else
			scComm4Active = false;
	}

	/**
	 * Formats like C printf: %[flags][width][.precision]type. '[c]' sets the pad character, '-'
	 * pads right, '+' left, '|' both sides, '0' pads with zeros, '*' reads width or precision from
	 * the next argument; types are d, u, x, X and s. '%-5s' with 'ab' gives 'ab   ', '%[*]5s'
	 * gives '***ab'. Backslash escapes give control characters and case modes. The result is
	 * printed and stored; channels revert even on error.
	 */
	public void printfCMDApi(String[] args) {
		try {
			int index = JCShell.checkChannel(args);
			String fmt = args[index++];
			int ix = 0;
			int fl = fmt.length();
			StringBuffer s = new StringBuffer();
			final int nochange = 0;
			int xcase = nochange;		    // xcase = \U, \L
			while (ix < fl) {
				char c = fmt.charAt(ix++);
				if (c == '%') {
					try {
						int i;
						String d;

						int[] j = new int[1];
						int ixS = ix;
						int pre = 0;
						int post = Integer.MAX_VALUE;
						char pad = '+';
						char padchar = ' ';
						if (ixS < fl) {
							c = fmt.charAt(ixS++);
							if (c == '%') {
								ix = ixS;
								s.append('%');
								continue;
							}
							// '[c]' must be complete; the character after ']' is read as the next
							// spec character, so '%[0]4d' pads 7 to '0007'.
							if (c == '[' && ixS + 2 < fl &&
								fmt.charAt(ixS + 1) == ']') {
								padchar = fmt.charAt(ixS);
								ixS += 3;
								c = fmt.charAt(ixS - 1);
							}
							if (c == '-' || c == '+' || c == '|') {
								pad = c;
								c = fmt.charAt(ixS++);
							}
							if (c == '0') {
								padchar = c;
								c = fmt.charAt(ixS++);
							}
							// A negative '*' width is clamped to 0.
							if (c == '*') {
								pre = JCShell.getInt(args[index++]);
								if (pre < 0)
									pre = 0;
								if (pad == 0 && pre < 0) {
									pad = '-';
									pre = -pre;
								}
								c = fmt.charAt(ixS++);
							} else if (c >= '1' && c <= '9') {
								ixS = JCShell.scanInt(fmt, ixS - 1, j);
								pre = j[0];
								c = fmt.charAt(ixS++);
							}
						}

						// Precision truncates, so '%.2s' with 'abcd' gives 'ab'; a negative '*'
						// precision means no limit.
						if (c == '.') {
							c = fmt.charAt(ixS++);
							if (c == '*') {
								post = JCShell.getInt(args[index++]);
								if (post < 0)
									post = Integer.MAX_VALUE;
								c = fmt.charAt(ixS++);
							} else if (c >= '0' && c <= '9') {
								ixS = JCShell.scanInt(fmt, ixS - 1, j);
								post = j[0];
								c = fmt.charAt(ixS++);
							}
						}

						// A missing argument is formatted as an empty string rather than failing.
						String arg = index >= args.length ? "" :
							args[index++];

						int radix;
						switch (c) {
						case 'd':
						case 'u':
						case 'x':
						case 'X': {
							// 'u' keeps the low 31 bits, so -1 prints as 2147483647; 'x' and 'X'
							// use radix 16, so 255 gives ff or FF.
							long v = JCShell.getInt(arg);
							if (c == 'u')
								v &= 0x7fffffffL;
							radix = (c == 'x' || c == 'X') ? 16 : 10;
							d = Long.toString(v, radix);
							if (c == 'X')
								d = d.toUpperCase();
							else if (c == 'x')
								d = d.toLowerCase();
							break;
						}
						case 's':
							d = arg;
							break;
						default: 	// unknown conversion
							d = null;
						}
						// An unknown type letter throws into the catch below, which emits '%'
						// literally and resumes right after it, so '%q' prints as '%q'.
						if (d == null)
							throw new Exception();	// will bypass string formatting
						i = d.length();
						StringBuffer sd = new StringBuffer();
						if (i > post) {
							i = post;
							d = d.substring(0, post);
						}
						// Padding fills width minus text length; for '|' half goes on each side
						// and an odd remainder adds one pad character on the right, so '%|6s' with
						// 'abc' gives ' abc  '.
						if (pre > i) {
							int ipad = pre - i;
							if (pad == '|')
								ipad /= 2;
							while ((--ipad) >= 0)
								sd.append(padchar);
							if (pad == '+')
								d = sd + d;
							else if (pad == '-')
								d = d + sd;
							else if (pad == '|')
								d = ((pre - i) & 1) == 0 ? sd + d + sd :
									sd + d + sd + padchar;
						}
						// Case modes set by \L or \U also apply to converted values.
						if (xcase < 0)
							d = d.toLowerCase();
						else if (xcase > 0)
							d = d.toUpperCase();
						s.append(d);
						ix = ixS;
						continue;
					} catch (Exception e) {
						// bypass by falling through (format contained illegal % spec)
						c = '%';
					}
				}
				// \L and \U turn all later output to lower or upper case until \E; a doubled
				// backslash yields one backslash.
				if (c == '\\' && ix < fl) {
					switch (fmt.charAt(ix++)) {
					case 'L': xcase = -1; continue;
					case 'U': xcase = 1; continue;
					case 'E': xcase = 0; continue;
					case 'n': c = '\n'; break;
					case 't': c = '\t'; break;
					case 'r': c = '\r'; break;
					case 'f': c = '\f'; break;
					case '\\':  break;
					default:  // unknown meta character: dropped, the backslash is emitted twice
						s.append('\\');
					}
				}
				if (xcase < 0)
					c = Character.toLowerCase(c);
				else if (xcase > 0)
					c = Character.toUpperCase(c);
				s.append(c);
			}
			String res = s.toString();
			JCShell.setReturnValue(res);
			JCShell.print(res);
			JCShell.flush();
		} finally {
			JCShell.revertChannels();
		}
	}

	/**
	 * Builds the message like echoCMDApi, without channel handling, and stores it as the last
	 * error with 'jcshell: ' in front and, in a script, the script name and scriptLineNo + 1 in
	 * brackets: 'jcshell: t.jcsh[5]: oops' when scriptLineNo is 4. The bare message is returned.
	 */
	public String errorCMDApi(String[] args) {
		String val;
		line: {
			if (args.length == 1) {
				val = args[0];
				break line;
			}

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < args.length; ) {
				sb.append(args[i++]);
				sb.append(" ");
			}
			val = sb.toString();
		}

		LastResponse.setErrorMessage(
			"jcshell: "+
			(JCShell.scriptName != null
			? JCShell.scriptName+"["+(JCShell.scriptLineNo +1)+"]: "
			 : "") +
			val);

		return val;
	}

	/**
	 * Starts a process in directory wd and returns it, or null after printing the error. A single
	 * argument with spaces is split at each space; if its first word is a missing .bat, .cmd, .exe
	 * or .sh file, wd is prefixed, so 'run.sh x' in '/w' runs '/w/run.sh'. Several arguments pass
	 * unchanged; passing null as environment inherits the current one.
	 */
	public Process execCMDApi(String[] args, String wd) {
		Process p = null;
		String[] pargs = null;

		if (args.length == 1 && args[0].contains(" ")){
			pargs = args[0].split(" ");

			File f = new File(pargs[0]);
			String ext = JCShell.getFileExtension(f);

			if (!f.exists() && (ext.equalsIgnoreCase("bat") || ext.equalsIgnoreCase("cmd") || ext.equalsIgnoreCase("exe") || ext.equalsIgnoreCase("sh")))
				pargs[0] = new File(wd).getPath() + File.separator + pargs[0];
		}
		else

			pargs = args;
		try {
			p = Runtime.getRuntime().exec(pargs, null, new File(wd));
		} catch (Exception e) {
			JCShell.error("Exec failed: " + e);
			return null;
		}

		return p;
	}

	/**
	 * Evaluates the arguments as one expression; with none the return value is '0'.
	 */
	public void exprCMDApi(String[] args) {
		String res = "0";
		int l = args.length;
		if (l > 0) {
			Vector expr = new Vector(l);
			for (int i = 0; i < args.length; i++)
				expr.addElement(args[i]);
			res = (String)JCShell.evalExpr(1, expr, 0);
		}
		JCShell.setReturnValue(res);
	}

	/**
	 * Expands each argument with FileName.match, appends the matches in argument order and sorts
	 * the whole list, so duplicates across patterns stay. With no arguments the return value is
	 * not touched.
	 */
	public void globCMDApi(String[] args) {
		String[] fname = null;
		if (args == null || args.length == 0)
			return;

		for (int i = 0; i < args.length; i++) {
			String[] names = FileName.match("\0\uFFFF\0\uFF00\u00FF", args[i]);
			if (fname == null)
				fname = names;
			else {
				String[] tmp = new String[fname.length + names.length];
				java.lang.System.arraycopy(fname, 0, tmp, 0, fname.length);
				java.lang.System.arraycopy(names, 0, tmp, fname.length, names.length);
				fname = tmp;
			}
		}
		if (null != fname)
			Arrays.sort(fname);

		JCShell.setReturnValue(new JCShell.ShellArgs(fname));

	}



	/**
	 * An interrupt ends the sleep early and is ignored.
	 */
	public void sleepCMDApi(long time) {

		try {
			java.lang.Thread.sleep(time);
		} catch (InterruptedException ie) {
		}

	}

	/**
	 * identifyCard is called before isNotJCOP24x and the id getters, and its result appears in the
	 * failure message; a negative target id counts as failed identification.
	 */
	static void identifyCMDApi(JCard card, String[] args){
		String c = card.identifyCard();
		if (card.isNotJCOP24x()){
			JCShell.println("Identification not supported by the card.");
			return;
		}
		int target_id = card.getTargetID();
		if (target_id >=0){
			displayCardIDInfo(card, target_id, args);
		}else{
			JCShell.error("Identification failed - unexpected response (CM="+c+").");
		}
	}


	/**
	 * Builds the combo name target-mMASK[.FABKEY.PATCH][.CUSTOM]-maskname: fabkey and patch are
	 * left out only when both are zero, custom when it is zero. Details are printed unless the
	 * only argument is '-q'; the combo is always the return value.
	 */
	static void displayCardIDInfo(JCard card, int target_id, String[] args){
		int mask_id = card.getMaskID();
		int fabkey_id = card.getFabkeyID();
		int patch_id = card.getPatchID();
		int custom_id = card.getCustomID();
		String mask_name = card.getMaskName();
		int fuseState = card.getFuseState();
		byte romInfo[] = card.getRomInfo();
		byte fipsMode = card.getFipsMode();

		String target_desc;

		// masks named "tools..." are reported as generic targets
		if (mask_name.startsWith("tools")){
			target_desc = "generic";
		}else{
			target_desc = JCInfo.INFO.findString("njcop.target.id", target_id, 2);
		}

		String combo = target_desc+
			"-m"+JCInfo.toHex(mask_id, 2)+
			((patch_id==0 && fabkey_id==0)?"":"."+JCInfo.toHex(fabkey_id, 2))+
			( (patch_id==0 && fabkey_id==0)?"":"."+JCInfo.toHex(patch_id, 2))+
			( (custom_id==0)?"":"."+JCInfo.toHex(custom_id, 8))+
			"-"+mask_name;

		if (args.length != 1 || !args[0].equals("-q")){
			JCShell.println("FABKEY ID:   0x"+JCInfo.toHex(fabkey_id, 2));
			JCShell.println("PATCH ID:    0x"+JCInfo.toHex(patch_id, 2));
			JCShell.println("TARGET ID:   0x"+JCInfo.toHex(target_id, 2)+" ("+target_desc+")");
			JCShell.println("MASK ID:     0x"+JCInfo.toHex(mask_id, 2)+" ("+(mask_id&0xFF)+")");
			JCShell.println("CUSTOM MASK: "+JCInfo.toHex(custom_id, 8));
			JCShell.println("MASK NAME:   "+mask_name);
			JCShell.println("FUSE STATE:  "+
							(fuseState<0?"?":(fuseState==0?"not fused":"fused")));
			JCShell.println("ROM INFO:    "+(romInfo==null?"-":JCInfo.toHex(romInfo)));
			JCShell.println("COMBO NAME:  "+ combo);

			// FIPS mode is only reported for mask IDs from 59 on
			if ((mask_id&0xFF)>=59){
				JCShell.println("FIPS MODE:   " + (fipsMode > 0 ?
				                                "ENABLED" : "DISABLED"));
			}
		}

		JCShell.setReturnValue(combo);
	}

	/**
	 * Prints the global table, then script levels 1 to scriptLevel - 1 from scopeStack, then the
	 * current level from localVariables; at top level only the global table appears.
	 */
	public void listVarsCMDApi() {
		printVariableTable("Global", JCShell.globalVariables);
		for (int i = 1; i < JCShell.scriptLevel; i++)
			printVariableTable("Script Level " + i, JCShell.scopeStack[i].variables);
		if (JCShell.scriptLevel > 0)
			printVariableTable("Script Level " + JCShell.scriptLevel, JCShell.localVariables);
	}

	/**
	 * Applies every pattern in patternList: with patterns P and !Q a key is shown only if P
	 * matches it and Q does not. Keys are sorted; array values print as (first:second), others as
	 * key=value.
	 */
	private void printVariableTable(String level, Hashtable table) {
		Enumeration keys;
		String pattern;

		keys = Sorter.stringSorter.sort(table.keys());
		int np = patternList.numberOfArgs();
		RegExp rpl[] = new RegExp[np];
		boolean neg[] = new boolean[np];
		for (int i = 0; i < np; i++) {
			patternList.getNthArg(i, varPattern);
			pattern = varPattern.getString();
			if (pattern.startsWith("!")) {
				pattern = pattern.substring(1);
				neg[i] = true;
			}
			rpl[i] = new RegExp(pattern);
		}

		JCShell.println(level + ":____________________________________________");

		while (keys.hasMoreElements()) {
			final String key = (String)keys.nextElement();
			int i = 0;
			for (; i < np; i++) {
				// match XOR negation must be true for every pattern; the first false result
				// rejects the key.
				if (!rpl[i].match(key) ^ neg[i])
					break;
			}
			if (i < np) // a pattern rejected the key
				continue;
			Object v = table.get(key);
			if (v instanceof Object[])
				JCShell.println("   " + key + " (" + ((Object[])v)[0] + ":" + ((Object[])v)[1] + ")");
			else
				JCShell.println("   " + key + "=" + table.get(key));
		}
	}

	/**
	 * 'open' calls manageChannel(1), parks the current channel's plugin in activePlugin and leaves
	 * no applet active; 'close' calls manageChannel(0) and moves channel 0's parked plugin back
	 * into appletPlugin. Names ignore case; anything else throws IllegalArgumentException.
	 */
	public boolean manageChannelCMDApi(String operation, int channel) {
		if (operation.equalsIgnoreCase("open")) {
			final int channelToClose = JCShell.card.getChannel();
			JCShell.card.manageChannel(1);
			JCShell.activePlugin[channelToClose] = (JCShell.appletPlugin != null) ? JCShell.appletPlugin : JCShell.shellPlugin;
			JCShell.appletPlugin = null;
			return true;
		}else{
			if (operation.equalsIgnoreCase("close")) {
				JCShell.card.manageChannel(0);
				JCShell.appletPlugin = (JCShell.activePlugin[0] == null) || (JCShell.activePlugin[0] ==JCShell.shellPlugin) ? null : JCShell.activePlugin[0];
				JCShell.activePlugin[0] = null;
				return true;
				}
		}
		throw new IllegalArgumentException("Invalid operation mode: " + operation);

	}

	/**
	 * Selects aid on a channel. Channel -4 or the current channel selects in place. Otherwise the
	 * card switches first; if selection fails the previous channel is restored and the exception
	 * rethrown, leaving the plugin table untouched. On success the old channel's plugin is parked
	 * and the target's moved into appletPlugin, as in channelCMDApi.
	 */
	public byte[] selectCMDApi(int channel, byte[] aid) {
		byte[] result;
		if (channel == -4 || channel == JCShell.card.getChannel())
			result = JCShell.selectApplet(JCShell.card, aid);
		else {
			/* Save current channel and switch to target channel */
			final int save = JCShell.card.getChannel();
			JCShell.card.setChannel(channel);
			try {

				result = JCShell.selectApplet(JCShell.card, aid);
			}
			catch (JCException jce) {

				JCShell.card.setChannel(save);
				throw jce;
			}
			JCShell.activePlugin[save] = (JCShell.appletPlugin != null) ?
										 JCShell.appletPlugin : JCShell.shellPlugin;
			JCShellPlugin target = JCShell.activePlugin[channel];
			if (target != null) {
				JCShell.appletPlugin =(target == JCShell.shellPlugin) ? null : target;
				JCShell.activePlugin[channel] = null;
			}
			else
				JCShell.appletPlugin = null;
		}
		return result;
	}

	/**
	 * useNative sends through sendNative with a timeout parsed from time and no inter-frame delay
	 * (-1); proto sends raw bytes with the time string; otherwise the card sends when one exists,
	 * else the trace terminal, both with userNAD.
	 */
	public byte[] sendCMDApi(byte[] apdu, boolean proto, String time, int userNAD) {
		return this.sendCMDApi(apdu, proto, false, time, userNAD);
	}

        public byte[] sendCMDApi(byte[] apdu, boolean proto, boolean useNative, String time, int userNAD) {
        	byte[] buf = apdu;
        	byte[] result;
        	if (JCShell.openTerminal!= null && JCShell.openTerminal.getClass() == RemoteJCTerminal.class)
				((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNAD);

            if (useNative) {
                int timeout = Util.extractTime(time);
                result = JCShell.traceTerminal.sendNative(buf, 0, buf.length, timeout, -1);
			}
			else if (proto)
				result = JCShell.traceTerminal.sendraw(buf, 0, buf.length, time);
			else {
				if (JCShell.card != null)
		                	result = JCShell.card.send(userNAD, buf, 0, buf.length);
				else
					result = JCShell.traceTerminal.send(userNAD, buf, 0, buf.length);
			}
		 return result;
	}

	/**
	 * Same routing as the shorter form, with interFameDelay passed to the native and raw paths;
	 * card and terminal sends do not take it.
	 */
	public byte[] sendCMDApi(byte[] apdu, boolean proto, String time, int userNAD, int interFameDelay) {
		return this.sendCMDApi(apdu, proto, false, time, userNAD, interFameDelay);
	}

    public byte[] sendCMDApi(byte[] apdu, boolean proto, boolean useNative, String time, int userNAD, int interFameDelay) {
        byte[] buf = apdu;
        byte[] result;
        if (JCShell.openTerminal!= null && JCShell.openTerminal.getClass() == RemoteJCTerminal.class)
			((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNAD);

        if (useNative) {
            int timeout = Util.extractTime(time);
            result = JCShell.traceTerminal.sendNative(buf, 0, buf.length, timeout, interFameDelay);
		}
        else if (proto)
			result = JCShell.traceTerminal.sendraw(buf, 0, buf.length, time, interFameDelay);
		else {
			if (JCShell.card != null)
				result = JCShell.card.send(userNAD, buf, 0, buf.length);
				else
					result = JCShell.traceTerminal.send(userNAD, buf, 0, buf.length);
			}
		return result;
	}

	public void setChannelCMDApi(int ch) {
		if (JCShell.card!=null)		    
		JCShell.card.setChannel(ch);
		else
		    JCShell.error("Not connected to a card, reset card first!");
	}

	public void setVarCMDApi(int scope, String identifier, Object value) {
		JCShell.setVariable (scope, identifier, value);
	}

	/**
	 * Initializes the plugin with nick and the AID bytes, then registers it by nickname and by hex
	 * AID; an existing entry under either key is replaced.
	 */
	public void registerCMDApi(String aid_tag, String nick, byte[] aid_bytes, JCShellPlugin plugin, String cn) {
		String _nick = nick;
		plugin.initialize(_nick, aid_bytes);

		/* Add applet to list of installed applets */
		JCShell.aidToPlugin.put(Util.byteArrayToHexString(aid_bytes), plugin);
		JCShell.nameToPlugin.put(_nick, plugin);
	}

	public void rechoCMDApi(byte[] data) {
		rechoCMDApi(JCShell.traceTerminal, data);
	}

	/**
	 * Only a RemoteJCTerminal receives the data, through send(6, 0, ...); for other terminals the
	 * call does nothing.
	 */
	public void rechoCMDApi(final JCTerminal terminal, final byte[] data) {
		if(terminal instanceof RemoteJCTerminal) {
			final RemoteJCTerminal remoteTerminal = (RemoteJCTerminal)terminal;
			remoteTerminal.send(6, 0, data, 0, data.length);
		}
	}

	/**
	 * Prints each reader with a label chosen by its type code: 0x11, 4, 1, 8, 9 and 0 have fixed
	 * labels, other codes print just the name and '( '. Code 99 keys are split at commas into five
	 * fields shown as VID/PID, serial number, chip type and product text. Remote terminals
	 * supporting the newer protocol also list their readers. Returns the table, or null when none
	 * was found.
	 */
	public Hashtable listReadersCMDApi() {
		Hashtable readers = ReaderUtil.getAllConnectedReaders();
		
		JCShell.println("----------------------");
		JCShell.println("Name ( Type )");
		JCShell.println("----------------------");
		
		if (readers == null) { // no readers found
			JCShell.println("");
			return readers;
		}
		
		Enumeration readerNames = readers.keys();
		
		while (readerNames.hasMoreElements()) {
			Object nextKey = readerNames.nextElement();
			
			if(((Integer)readers.get(nextKey)).intValue() == 99) { // FTDI reader
				int i = 0;
				String[] readerDetails = nextKey.toString().trim().split("\\,");
				
				JCShell.print(new StringBuilder().append("VID/PID:").append(readerDetails[i++]).append("/").append(readerDetails[i++]).append(",").append(" S/N:").append(readerDetails[i++]).append(",")
					.append(" Chip Type:").append(readerDetails[i++]).append(",").append(" Prod Desc:").append(readerDetails[i]).toString());
				 	
				JCShell.print("( FTDI )");	 	
			} else {
				JCShell.print(nextKey.toString().trim() + " ( ");
				
				if (((Integer)readers.get(nextKey)).intValue() == 0x11) { // virtualISO7816 reader(simulator interface)
					JCShell.print("SIMULATOR )");
				} else if(((Integer)readers.get(nextKey)).intValue() == 4) { // PCSC reader
					JCShell.print("PCSC )");
				}else if(((Integer)readers.get(nextKey)).intValue() == 1) { // Contactless reader
					JCShell.print("T=CL )");
				}else if(((Integer)readers.get(nextKey)).intValue() == 8) { // I2C reader
					JCShell.print("I2C )");
				}else if(((Integer)readers.get(nextKey)).intValue() == 9) { // SPI reader
					JCShell.print("SPI )");
				}else if(((Integer)readers.get(nextKey)).intValue() == 0) { // SCR reader
					JCShell.print("SCR )");
				}
			}
			
			JCShell.println("");
		}

		if (JCShell.getOpenTerminal()!= null && JCShell.getOpenTerminal().getClass() == RemoteJCTerminal.class ) {
			RemoteJCTerminal remoteJCTerminal = (RemoteJCTerminal)JCShell.getOpenTerminal();
			if(remoteJCTerminal.isJRCPV2PlusSupported()) {
				remoteJCTerminal.listConnectedReaderToRemote(true);
			}
		}
		return readers;
	}

	
	  /**
	   * Starts a timer. Without timerid the lowest free id from 1 to 15 is used; with it
	   * timerValue must lie in that range and not be on timerIdStack. Ids are lowercase hex
	   * strings, so 10 becomes 'a'. The start time goes to timerTable, a zero device time to
	   * processTimerTable, and the id onto the stack and into timer.id (scope 0 at top level, 2 in
	   * a script).
	   */
	  public void startTimerCMDApi( boolean timerid , int timerValue ) {
	     	  if(!timerid){
	     		 //Select First Free slot.
	     		 if(timerTable.size() >=  15) {
	     			 JCShell.error("No more timers allowed. Capacity reached");
	     			 return;
	     		 }
	     		 // The size check above leaves at least one id from 1 to 15 free, so this loop
	     		 // finds one.
	     		 for (int i = 1 ;  i <= 15 ; i++){
	     			 if (timerTable.get(Integer.toHexString(i)) == null) {
	     				 if(JCShell.scriptLevel==0)
	     					JCShell.setVariable(0, "timer.id", Integer.toHexString(i));
	     				else
	     					 JCShell.setVariable(2, "timer.id", Integer.toHexString(i));
	     				timerTable.put(Integer.toHexString(i), Long.toString(java.lang.System.currentTimeMillis()));
	     				processTimerTable.put(Integer.toHexString(i), new Long(0L));
	     				timerIdStack.push(Integer.toHexString(i));
	     				break;
	     				}
	     			}
	     	}else{
	     		int aux = timerValue;
	     		if (aux < 1 || aux > 15) {
	     			JCShell.error("Id should be between 0x1 and 0xF.");
	     			return;
	     	}
	     	else {
	     		if(timerIdStack.search(Integer.toHexString(aux)) != -1) {
	     			JCShell.error("Id " +  "0x" + Integer.toHexString(aux) +  " is not unique");
	     			return;
	     		}
	     		else {
	     			if(JCShell.scriptLevel==0)
	     				JCShell.setVariable(0, "timer.id", Integer.toHexString(aux));
	     			else
	     				JCShell.setVariable(2, "timer.id", Integer.toHexString(aux));
	     			timerTable.put(Integer.toHexString(aux), Long.toString(java.lang.System.currentTimeMillis()));
	     			processTimerTable.put(Integer.toHexString(aux), new Long(0L));
	     			timerIdStack.push(Integer.toHexString(aux));
	     		 }
	     	  }
	     	}
	      }

	      public void stopTimerCMDApi(int t_id){
		  removeTimer(t_id);
	      }
	    
	   /**
	    * Stops timer t_id and publishes elapsed wall time as timer.execution.time and
	    * timer.system.time plus the device time. Stopping the top id pops it and any stopped ids
	    * below, publishing the new top or '0' as timer.id; other ids leave stack and timer.id
	    * alone. Start 1, 2, 3, stop 2 (timer.id stays 3), stop 3: 3 and 2 are popped and timer.id
	    * becomes 1.
	    */
	   private void removeTimer(int t_id) {

		      if(timerTable.get(Integer.toHexString(t_id)) == null) {
		    	  JCShell.error("Timer id 0x" + Integer.toHexString(t_id) + " is not running");
		    	  return;
		      }
		      if(t_id==Integer.parseInt((String)timerIdStack.peek(),16))
		      {
			timerIdStack.pop();
			long timer = Long.parseLong((String)timerTable.get(Integer.toHexString(t_id)));
			timerTable.remove(Integer.toHexString(t_id));
			long pTimer = ((Long)processTimerTable.get(Integer.toHexString(t_id))).longValue();
			processTimerTable.remove(Integer.toHexString(t_id));
			                if(JCShell.scriptLevel==0) {
					JCShell.setVariable(0, "timer.execution.time", Long.toString(java.lang.System.currentTimeMillis() -timer));
					JCShell.setVariable(0, "timer.system.time", Long.toString(java.lang.System.currentTimeMillis() -timer));
					JCShell.setVariable(0, "timer.device.time", Long.toString(pTimer));
					}
					else {
						JCShell.setVariable(2, "timer.execution.time", Long.toString(java.lang.System.currentTimeMillis() -timer));
						JCShell.setVariable(2, "timer.system.time", Long.toString(java.lang.System.currentTimeMillis() -timer));
						JCShell.setVariable(2, "timer.device.time", Long.toString(pTimer));
					}
				try{
					// EmptyStackException from peek means no running timer is left.
					while(timerTable.get(timerIdStack.peek()) == null)
						timerIdStack.pop();
				}catch(EmptyStackException es) {
					if(JCShell.scriptLevel==0)
						JCShell.setVariable(0, "timer.id", "0");
		      	else
							JCShell.setVariable(2, "timer.id", "0");
					return;
				}

				if(JCShell.scriptLevel==0)
					JCShell.setVariable(0, "timer.id", (String)timerIdStack.peek());
				else
					JCShell.setVariable(2, "timer.id", (String)timerIdStack.peek());

							return;
		}
		else
		{
			long timer = Long.parseLong((String)timerTable.get(Integer.toHexString(t_id)));
			timerTable.remove(Integer.toHexString(t_id));
			long pTimer = ((Long)processTimerTable.get(Integer.toHexString(t_id))).longValue();
			processTimerTable.remove(Integer.toHexString(t_id));
		if(JCShell.scriptLevel==0) {
				JCShell.setVariable(0, "timer.execution.time", Long.toString(java.lang.System.currentTimeMillis() -timer));
				JCShell.setVariable(0, "timer.system.time", Long.toString(java.lang.System.currentTimeMillis() -timer));
				JCShell.setVariable(0, "timer.device.time", Long.toString(pTimer));
			}
			else {
				JCShell.setVariable(2, "timer.execution.time", Long.toString(java.lang.System.currentTimeMillis() -timer));
				JCShell.setVariable(2, "timer.system.time", Long.toString(java.lang.System.currentTimeMillis() -timer));
				JCShell.setVariable(2, "timer.device.time", Long.toString(pTimer));
			}

			return;
		}

	}

	public byte[] changeProtocolCMDApi(byte[] protocol_data) {

		if (JCShell.getOpenTerminal() == null)
			throw new JCException(-8,null,"Terminal is not opened.");

		return changeProtocolCMDApi(-1, protocol_data);
	}

		/**
		 * Sets the protocol to T0 or T1 when the first byte is 0x00 or 0x01 (other values keep
		 * it), then sends the whole buffer with changeProtocol. The open terminal must be a
		 * RemoteJCTerminal, since it is cast without a type check; the shorter overload uses user
		 * NAD -1.
		 */
		public byte[] changeProtocolCMDApi(int userNAD, byte[] protocol_data) {

		if (JCShell.getOpenTerminal() == null)
					throw new JCException(-8,null,"Terminal is not opened.");

		RemoteJCTerminal remoteTerminal = (RemoteJCTerminal)JCShell.getOpenTerminal();
		((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNAD);

		if(protocol_data[0]==(byte)0x00)
			remoteTerminal.setProtocol("T0");
		if(protocol_data[0]==(byte)0x01)
			remoteTerminal.setProtocol("T1");

		byte[] res = remoteTerminal.changeProtocol(protocol_data);
		return res;

	}

	/**
	 * These SCR helpers cast the open terminal to SCRJCTerminal without checks, so an SCR terminal
	 * must be open.
	 */
	public int getSCRExecutionTime(int cmdToGetTime) {
		SCRJCTerminal remoteTerminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		return remoteTerminal.getExecutionTime(cmdToGetTime);
	}

	public void startSCRTimerCMDApi(int probe) {
		SCRJCTerminal remoteTerminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		remoteTerminal.startTimer(probe);
	}

	public int stopSCRTimerCMDApi() {
		SCRJCTerminal remoteTerminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		return remoteTerminal.stopTimer();
	}

	public int getScrSerialNoCMDApi() {
		SCRJCTerminal remoteTerminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		return remoteTerminal.getSCRSerialNumber();
	}

	public boolean switchSWPGateApi(int target) {
		// valid target gate values are 0 to 4
		if (target < 0 || target > 4)
			throw new IllegalArgumentException(
				"Invalid target gate value: " + target);
		return JCShell.getOpenTerminal().setSWPGate ((byte)target);
	}

	/**
	 * The reader-level exception is turned into JCException -8.
	 */
	public void selectSCR01BySerialNumberCMDApi(int serialNo) {
		try {
			SCRJCTerminal.selectSCR01BySerialNumber(serialNo);
		} catch (SCRTerminalException e) {
			throw new JCException(-8,null,"Failed to select specified SCR01 reader");
		}
	}




	/**
	 * vtpStr is parsed with DecimalFormat, which reads the leading number and ignores trailing
	 * text, so '1.2V' gives 1.2. Values outside 0 to 2.5 are rejected; a non-zero terminal result
	 * returns false, zero returns true.
	 */
	public boolean setSCRVTPTriggerCMDApi(double vtpVal, String vtpStr) {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();	
		double refVal = 0.00;
		try{
			DecimalFormat df = new DecimalFormat("#.000");
			refVal = df.parse(vtpStr).doubleValue();
		}catch (ParseException e) {
			throw new JCException(-3,null," Input reference value for VTP comparator block is non numerical value. ");
		}

		try{
			if(refVal < 0.00 || refVal > 2.5)
				throw new JCException(-3,null," Input reference value for VTP comparator block should be in range 0.000 to 2.500 (V). ");
			if(terminal.setSCR01VTPTrigger(refVal) != 0)
				return false;
			else
				return true;
		}catch (SCRTerminalException e){
			throw new JCException(-8,null," Failed to set the reference value for voltage comparator block due to : " + e.getMessage());
		}
	}

	/**
	 * Same flow as setSCRVTPTriggerCMDApi, with an accepted range of 0 to 40.
	 */
	public boolean setSCRICCTriggerCMDApi(double iccVal, String iccStr) {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();	
		double refVal = 0.00;
		try{
			DecimalFormat df = new DecimalFormat("##.000");
			refVal = df.parse(iccStr).doubleValue();
		}catch (ParseException e) {
			throw new JCException(-3,null," Input reference value for ICC comparator block is non numerical value. ");
		}

		try{
			if(refVal < 0.00 || refVal > 40.00)
				throw new JCException(-3,null," Input reference value for ICC comparator block should be in range 0.000 to 40.000 (mA). ");
			if(terminal.setSCR01ICCTrigger(refVal) != 0)
				return false;
			else
				return true;
		}catch (SCRTerminalException e){
			throw new JCException(-8,null," Failed to set the reference value for current comparator block due to : " + e.getMessage());
		}
	}

	/**
	 * The signal name is looked up in InternalSignalIndex; an unknown name throws JCException -3
	 * before the terminal is used, and a zero result means success.
	 */
	public boolean setSCR01Trigger1CMDApi(String intSgnl) {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		InternalSignalIndex indexEnum = (InternalSignalIndex) InternalSignalIndex.isInEnum(intSgnl,InternalSignalIndex.class);
		if(indexEnum == null)
			throw new JCException(-3,null,"Error : invalid input for index value. Please refer help information of /set-scr01-trigger1 for valid inputs. ");

		try{
			if(terminal.setSCR01Trigger1(indexEnum.getIndexValue()) != 0) {
				return false;
			}
			else {
				return true;
			}
		} catch (SCRTerminalException e) {
			throw new JCException(-8,null," Failed due to " + e.getMessage());
		}
	}

	public boolean setSCR01Trigger2CMDApi(String intSgnl) {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		InternalSignalIndex indexEnum = (InternalSignalIndex) InternalSignalIndex.isInEnum(intSgnl,InternalSignalIndex.class);
		if(indexEnum == null)
			throw new JCException(-3,null," Error : invalid input for index value. Please refer help information of /set-scr01-trigger2 for valid inputs. ");

		try{
			if(terminal.setSCR01Trigger2(indexEnum.getIndexValue()) != 0) {
				return false;
			}
			else {
				return true;
			}
		} catch (SCRTerminalException e) {
			throw new JCException(-8,null," Failed due to : " + e.getMessage());
		}
	}


	/**
	 * A null open terminal is reported as JCException -6; a terminal of another type fails on the
	 * cast.
	 */
	public long startMPReaderTimer() throws MPReaderTerminalException{
		MPReaderJCTerminal terminal = (MPReaderJCTerminal)JCShell.getOpenTerminal();
		if(terminal == null)
			throw new JCException(-6,null,"Open/Init the MP Reader Terminal");
		long timerData = terminal.startTimer();
		return timerData;

	}

	public long stopMPReaderTimer() throws MPReaderTerminalException{
		MPReaderJCTerminal terminal = (MPReaderJCTerminal)JCShell.getOpenTerminal();
		if(terminal == null)
			throw new JCException(-6,null,"Open/Init the MP Reader Terminal");
		long timerData = terminal.stopTimer();
		return timerData;

	}

	/**
	 * A negative time returns false without calling the terminal.
	 */
	public boolean setSWPActivationTimeCMDApi(int time) {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();	
		if(terminal == null)
			throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");

		try{
			if(time < 0)
				return false;
			terminal.setSWPActivationTime(time);
			return true;
		} catch (SCRTerminalException e) {
			throw new JCException(-8,null," Failed due to : " + e.getMessage());
		}
	}

	public boolean setSWPACTSyncTimeCMDApi(int time) {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		if(terminal == null)
			throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");

		try{
			if(time < 0)
				return false;
			terminal.setSWPACTSyncTime(time);
			return true;
		} catch (SCRTerminalException e) {
			throw new JCException(-8,null," Failed due to : " + e.getMessage());
		}
	}

	public int getSWPActivationTimeCMDApi() {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();		
		if(terminal == null)
			throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");
		return terminal.getSWPActivationTime();
	}

	public int getSWPACTSyncTimeCMDApi() {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();	
		if(terminal == null)
			throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");
		return terminal.getSWPACTSyncTime();
	}

	/**
	 * Dispatches on the exact terminal class: SCR terminals go through the trace terminal with
	 * mode, ti and t, remote terminals use only the APDU and t. Any other class, subclasses
	 * included, gets JCException -9.
	 */
	public byte[] exchangeWarmResetCMDApi(boolean mode ,byte[] apdu ,int ti ,int t){
		SCRJCTerminal remoteTerminal  = null;
		byte[] response;

		if(JCShell.getOpenTerminal() != null && JCShell.getOpenTerminal().getClass()==SCRJCTerminal.class)
		{
		    remoteTerminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		    if(remoteTerminal == null){
			throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");
		    }
		    response = JCShell.traceTerminal.iso7816ExchangeWarmReset(mode, apdu, 0, apdu.length, ti, t);
		}
		else if(JCShell.getOpenTerminal() != null && JCShell.getOpenTerminal().getClass()==RemoteJCTerminal.class)
		{
		    RemoteJCTerminal terminal = (RemoteJCTerminal)JCShell.getOpenTerminal();
		    response =  terminal.exchangeOnWarmReset(apdu, 0, apdu.length, t);
		}
		else
		{
		    throw new JCException(-9,null,"Exchange-Warm-Reset feature is not supported on this terminal ");
		}
		return response;
	}


	 /**
	  * Unlike startMPReaderTimer, the reader exception is wrapped into JCException -6 here.
	  */
	 public long startMP500ReaderTimer() {

		MPReaderJCTerminal terminal = (MPReaderJCTerminal)JCShell.getOpenTerminal();
		if(terminal == null) {
			throw new JCException(-6,null,"Open/Init the MP Reader Terminal");
		}
		try {
			long timerData = terminal.startTimer();
			return timerData;
		} catch (MPReaderTerminalException e)   {
			throw new JCException(-6,null,e.getMessage());
		}

	}

	public long stopMP500ReaderTimer() throws MPReaderTerminalException {

		MPReaderJCTerminal terminal = (MPReaderJCTerminal)JCShell.getOpenTerminal();
		if(terminal == null){
			throw new JCException(-6,null,"Open/Init the MP Reader Terminal");
		}
			long timerData = terminal.stopTimer();
			return timerData;
	}	

	/**
	 * Status 0 is returned; 40 is reported as an out-of-range value, any other status as a
	 * failure.
	 */
	public int modifyISO7816ProtocolParamsCMD(int protoclVal ) throws SCRTerminalException {
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		if(terminal == null)
			throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");

		int x = terminal.modifyISO7816ProtocolParams(protoclVal);
		if(x == 0)
			return x;
		else if(x == 40)
			throw new SCRTerminalException("Parameter 'protoclControl' is not in the expected range");
		else
			throw new SCRTerminalException("Failed to modify protocol parameters.");

	}

	public int setISO7816ClockModeCMD(int clockMode) throws SCRTerminalException{
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		if(terminal == null)
			throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");

		int x = terminal.setISO7816ClockMode(clockMode);
		if(x == 0)
			return x;
		else if(x == 40)
			throw new SCRTerminalException("Parameter 'clockMode' is not in the expected range");
		else
			throw new SCRTerminalException("Failed to set clock mode.");

	}

	/**
	 * The cast sits inside the try so a wrong terminal type is reported as -6 like a missing one;
	 * status 0xE001 is reported as voltage outside 0 to 6.
	 */
	public int scr01_set_vccCMDApi(double voltage) throws SCRTerminalException{

		SCRJCTerminal terminal=null;
		try{
			terminal = (SCRJCTerminal)JCShell.getOpenTerminal();
			if(terminal == null)
				throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");
		}catch (Exception e) {
			throw new JCException(-6,null,"Open/Init the SCR Reader Terminal");

		}

		int x = terminal.scr01_set_vcc(voltage);
		if(x == 0)
			return x;
		else if(x == 0xE001)
			throw new SCRTerminalException("Parameter voltage is not in the range of 0 to 6.");
		else
			throw new SCRTerminalException("Failed to Set voltage for VCC.");

	}

	/**
	 * Sends one APDU with the interface powered off. Remote terminals handle it with only the
	 * timeout. Otherwise interfaceType (any case) picks SWP/DWP with pipeId, ISO7816 with
	 * resetFlag and delay, or SPI with the mode; an unknown interface returns null. The mode is
	 * passed only when it is 0x00 or 0x01, else -1. A null or empty APDU throws JCException -6.
	 */
	public byte[] exchangePowerOffCMDApi(Byte pipeId, int timeout, int delay, boolean resetFlag, byte[] apdu, Byte mode, String interfaceType) {
		byte responseData[] = null;
		byte modeCmdApi = -1;
		if(mode.byteValue() == ((byte)0x01)  || mode.byteValue() == ((byte)0x00) )
			modeCmdApi=mode;

		if(apdu != null && apdu.length != 0)
		{
		    if(JCShell.getOpenTerminal() != null && JCShell.getOpenTerminal().getClass()==RemoteJCTerminal.class)
			return ((RemoteJCTerminal)JCShell.getOpenTerminal()).exchangeOnPowerOff(apdu, 0, apdu.length, timeout);
		    if(interfaceType.equalsIgnoreCase("DWP") || interfaceType.equalsIgnoreCase("SWP"))
			responseData = JCShell.traceTerminal.swpExchangePowerOff(apdu, 0, apdu.length, pipeId, timeout);
		    else if(interfaceType.equalsIgnoreCase("ISO7816"))
			 responseData = JCShell.traceTerminal.iso7816ExchangePowerOff(apdu, 0, apdu.length, resetFlag, delay, timeout );
		    else if(interfaceType.equalsIgnoreCase("SPI") )
			responseData = JCShell.traceTerminal.spiApduExchangePowerOff(apdu, 0, apdu.length, modeCmdApi, timeout );
		}
		else
		{
		    throw new JCException(-6,null,"APDU to send invalid (length not valid or no data available to send)!");
		}
		return responseData;
	    }


	public byte[] sendHCIEvent(byte pipeId, byte eventType , byte deviceID, byte[] eventData) {
		return sendHCIEvent(-1, pipeId, eventType, deviceID, eventData);
	}

	/**
	 * Sends an HCI event after checking pipeId against the accepted gate ids. For pipe 0x01 with
	 * an uptime event type the reply is decoded: with 9 bytes the tag is at offset 3 and bytes 5
	 * to 8 give the count, with 7 bytes the tag is at offset 1 and bytes 3 to 6. The count times
	 * 100 is printed as milliseconds; any other length throws.
	 */
	public byte[] sendHCIEvent(int userNAD, byte pipeId, byte eventType , byte deviceID, byte[] eventData) {
		checkGateId(pipeId);

		if(JCShell.getOpenTerminal() == null)
			throw new JCException(-6,null,"Terminal is not opened.");

		if (JCShell.getOpenTerminal().getClass()==RemoteJCTerminal.class)
			((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNAD);

		// With tracing on, pipe id, event type and device id are put before the data and dumped in
		// hex.
		if(JCShell.trace) {
			byte[] data1 = Util.concatByteArray(new byte[]{pipeId,eventType, deviceID}, eventData);
			printHexDump ("SEND-HCI-EVENT DATA = ", data1, 0, data1.length);
		}
		byte[] recvResponse = JCShell.getOpenTerminal().sendHCIEvent(pipeId, eventType, deviceID, eventData);

		if(pipeId == (byte)0x01 && (eventType==ESE_UPTIME_SUBCMD_1 || eventType==ESE_UPTIME_SUBCMD_2)) {

			final byte[] dst = new byte[4]; // Uptime data
			int uptime_ms = 0; // Uptime data converted to millis

			if(recvResponse != null && recvResponse.length == 9)
			{
				if(recvResponse[3] == ESE_UPTIME_RESPONSE_TAG) {
					// The bytes are taken in reverse order, so 11 22 33 44 at offsets 5 to 8
					// become 44 33 22 11 in dst.
					dst[0] = recvResponse[8];
					dst[1] = recvResponse[7];
					dst[2] = recvResponse[6];
					dst[3] = recvResponse[5];
					uptime_ms = Util.convertByteArrayToInt(dst,4)*100;
					JCShell.println("eSE Uptime in milliseconds: " + uptime_ms + "ms");

					// Only the 9-byte form stores the reply from offset 2 on in last.response.data
					// and hci.eventresponse.
					JCShell.setVariable(0, "last.response.data", Util.byteArrayToHexString(recvResponse, 2, recvResponse.length-2));

					JCShell.setVariable(0, "hci.eventresponse", Util.byteArrayToHexString(recvResponse, 2, recvResponse.length-2));

				}
			}
			else if(recvResponse != null && recvResponse.length == 7)
			{
				if(recvResponse[1] == ESE_UPTIME_RESPONSE_TAG) {
					dst[0] = recvResponse[6];
					dst[1] = recvResponse[5];
					dst[2] = recvResponse[4];
					dst[3] = recvResponse[3];

					uptime_ms = Util.convertByteArrayToInt(dst,4)*100;
					JCShell.println("eSE Uptime in milliseconds: " + uptime_ms + "ms");

				}
			}
			else
			{
				throw new JCException(-8,null,"Invalid Response received.");
			}

		}
		return recvResponse;
	}


	public byte[] sendHCIData(boolean querry) {
		return sendHCIData(querry, false, null,new byte[0]);
	}

	public byte[] sendHCIData(boolean setPrm,String pipeId_RegId,byte[] params) {
		return sendHCIData(false, setPrm, pipeId_RegId, params);
	}

		/**
		 * Queries or sets HCI parameters; only remote, SCR and MP65 terminals (exact classes) are
		 * accepted. A query answered with more than two bytes on a remote terminal prints the
		 * stored registers chosen by whether the reader name contains 'Type A ', 'Type B ' or
		 * 'Type F '. A null response prints a failure message and is still returned.
		 */
		public byte[] sendHCIData(boolean querry, boolean setPrm,String pipeId_RegId,byte[] params) {
		if(JCShell.getOpenTerminal() == null)
			throw new JCException(-6,null,"Terminal is not opened.");

        	if(JCShell.getOpenTerminal().getClass()!=RemoteJCTerminal.class &&
        	   JCShell.getOpenTerminal().getClass()!=SCRJCTerminal.class && JCShell.getOpenTerminal().getClass()!=MP65JCTerminal.class)
        			throw new JCException(-8 ,null,"Invalid terminal opened, SCRJCTerminal/MP65Terminal/RemoteJCTerminal is expected ");
			byte responseData[] = JCShell.getOpenTerminal().sendHCIData(querry, setPrm, pipeId_RegId, params);


			if (responseData != null) {
				if (responseData.length > 2 && querry) {
					if (JCShell.getOpenTerminal() instanceof RemoteJCTerminal) {
					RemoteJCTerminal remoteJCTerminal = (RemoteJCTerminal) JCShell.getOpenTerminal();
					JCShell.println("Reader Name: " + remoteJCTerminal.getDefaultReaderName());
					if(remoteJCTerminal.getDefaultReaderName().contains("Type A ")) {
						JCShell.println("MODE                         : "+ Util.byteToHexString(remoteJCTerminal.getMode()));
						JCShell.println("UID                          : "+ Util.byteArrayToHexString(remoteJCTerminal.getUIDReg()));
						JCShell.println("SAK                          : "+ Util.byteToHexString(remoteJCTerminal.getSAK()));
						JCShell.println("ATQA                         : "+ Util.byteArrayToHexString(remoteJCTerminal.getAtqa()));
						JCShell.println("Application On Data          : "+ Util.byteToHexString(remoteJCTerminal.getApplicationOnData()));
						JCShell.println("FWI_SFGI                     : "+ Util.byteToHexString(remoteJCTerminal.getFwiSfgi()));
						JCShell.println("CID                          : "+ Util.byteToHexString(remoteJCTerminal.getCidSupport()));
						JCShell.println("CLT Support                  : "+ Util.byteToHexString(remoteJCTerminal.getCltSupport()));
						JCShell.println("DATA_RATE_MAX                : "+ Util.byteArrayToHexString(remoteJCTerminal.getDataRateMax()));
					} else if(remoteJCTerminal.getDefaultReaderName().contains("Type B ")) {
						JCShell.println("MODE                         : "+ Util.byteToHexString(remoteJCTerminal.getMode()));
						JCShell.println("PUPI_REG                     : "+ Util.byteArrayToHexString(remoteJCTerminal.getPupi_Reg()));
						JCShell.println("AFI                          : "+ Util.byteToHexString(remoteJCTerminal.getAfi()));
						JCShell.println("ATQB                         : "+ Util.byteArrayToHexString(remoteJCTerminal.getAtqb()));
						JCShell.println("HIGHER_LAYER_RESPONSE        : "+ Util.byteToHexString(remoteJCTerminal.getHigherLayerResponse()));
						JCShell.println("DATA_RATE_MAX                : "+ Util.byteArrayToHexString(remoteJCTerminal.getDataRateMax()));
					} else if(remoteJCTerminal.getDefaultReaderName().contains("Type F ")) {
						JCShell.println("MODE                         : "+ Util.byteToHexString(remoteJCTerminal.getMode()));
						JCShell.println("SPEED_CAP                    : "+ Util.byteToHexString(remoteJCTerminal.getSpeedCap()));
						JCShell.println("CLT_SUPPORT                  : "+ Util.byteToHexString(remoteJCTerminal.getCltSupport()));
					}
					}

				} else if (querry && !setPrm) {
					JCShell.println("Response doesn't contain command data");
				}

			} else {
				JCShell.println("Querying/setting HCI parameter failed.");
			}

			return responseData;
	}


	public EventDataNode[] getHCIEvent(int value) {
		return getHCIEvent(-1, value);
	}

	/**
	 * Fetches events matching a 32-bit filter sent as four big-endian bytes, so 0x01020304 becomes
	 * 01 02 03 04. Each event is serialized as pipe id, gate id, event type, frame type, then
	 * data. hci.eventresponse gets all events joined from last to first, last.hci.eventresponse
	 * the last one received. No terminal, or one whose toString names FakeJCTerminal, throws -6.
	 */
	public EventDataNode[] getHCIEvent(int userNAD, int value) {
		EventDataNode[] recvEvent;
		if(JCShell.getOpenTerminal() != null && !(JCShell.getOpenTerminal().toString().contains("com.ralvelor.id.jc.tools.FakeJCTerminal")))
		{
		    if (JCShell.getOpenTerminal().getClass()==RemoteJCTerminal.class)
			((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNAD);
		    byte[] eventFilter =new byte[]{(byte)((value>>24) & 0xFF) ,
						   (byte)((value>>16) & 0xFF) ,
						   (byte)((value>>8) & 0xFF) ,
						   (byte)((value>>0) & 0xFF)};
		    recvEvent = JCShell.getOpenTerminal().getHCIEvent(eventFilter);
		    if (recvEvent != null) {
			int totalSize = 0;
			Map<Integer,byte[]> _rcvEvent = new LinkedHashMap<Integer,byte[]>();

			byte[] data = null;

			for(int i=0;i < recvEvent.length;i++) {
			    int length = recvEvent[i].getEventDataLength();
			    int size   = 4+length;
			    totalSize += size;
			    int k=0; // write position in data
			    data = new byte[size];
			    data[k++] = recvEvent[i].getPipeId();
			    data[k++] = recvEvent[i].getGateId();
			    data[k++] = recvEvent[i].getEventType();
			    data[k++] = recvEvent[i].getFrameType();
			    for(int j=0;j < length;j++,k++) // event Data
				data[k] = recvEvent[i].getEventData()[j];
			    _rcvEvent.put(i, data);
			}

			int cntrTotalSize = 0;

			byte[] _Data = new byte[totalSize];
			byte[] data_ = null;
			// Map keys run from 0 to n-1, so counting down writes the events in reverse order of
			// arrival.
			for (int counter = _rcvEvent.size()-1;counter >= 0;counter--){
			    data_ = _rcvEvent.get(counter);

			    int length = data_.length;

			    System.arraycopy(data_,0,_Data, cntrTotalSize, length);

			    cntrTotalSize += length;
			}

			/* Set variables for entire response*/
			JCShell.setVariable(0, "hci.eventresponse", Util.byteArrayToHexString(_Data,0,_Data.length));

			/*Set variables for last response*/
			if (data != null)
				JCShell.setVariable(0, "last.hci.eventresponse", Util.byteArrayToHexString(data,0,data.length));
		    }
		    return recvEvent;
		}
		throw new JCException(-6,null,"Terminal is not opened.");
 
 	}

	public byte[] getHCISessionID() {
 		if(JCShell.getOpenTerminal() != null && !(JCShell.getOpenTerminal().toString().contains("com.ralvelor.id.jc.tools.FakeJCTerminal")))
		{
		    return JCShell.getOpenTerminal().getHCISessionID();
		}
		throw new JCException(-6,null,"Terminal is not opened.");
 	}

	/**
	 * Uses the same four-byte big-endian filter encoding as getHCIEvent.
	 */
	public void clearHCIEvent(int userNAD, int value) {
		
		if(JCShell.getOpenTerminal()== null)
		{
			throw new JCException(-6,null,"Terminal is not opened.");

		}
		if (JCShell.getOpenTerminal().getClass()==RemoteJCTerminal.class)
			((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNAD);
			
		byte[] eventFilter =new byte[]{(byte)((value>>24) & 0xFF) ,
									   (byte)((value>>16) & 0xFF) ,
									   (byte)((value>>8) & 0xFF) ,
									   (byte)((value>>0) & 0xFF)};
		JCShell.getOpenTerminal().clearHCIEvent(eventFilter);
	}

	public byte[] getLastEvent() {
		return getLastEvent(-1);
	}

	/**
	 * Requires exactly a RemoteJCTerminal; the NAD is applied before the last event is read.
	 */
	public byte[] getLastEvent(int userNAD) {
		if(JCShell.getOpenTerminal() == null || JCShell.getOpenTerminal().getClass()!=RemoteJCTerminal.class)
		{
			throw new JCException(-6,null,"Invalid terminal, RemoteJCterminal is expected");
		}
		((RemoteJCTerminal) JCShell.openTerminal).checkForUserNad(userNAD);
		return ((RemoteJCTerminal)JCShell.getOpenTerminal()).getLastEvent();
	}


	/**
	 * Creates a ciphered CAP file without patching.
	 */
	public void createCipherCapFileApi(String laodFileName, byte[] c_key, String encCapName, boolean c_iv_required, byte[] cLessSd) {
		createCipherCapFileApi(laodFileName, c_key, encCapName, c_iv_required, cLessSd, null, null, null,null);
	}

	/**
	 * Creates a ciphered CAP file, optionally patching the load file first.
	 */
	public void createCipherCapFileApi(String laodFileName, byte[] c_key, String encCapName, boolean c_iv_required, byte[] cLessSd, String patchedLoadFile, final String dir, String destpath, final String patchToken) {
		CapFile capFile = null;
		try {
			if(CapFile.validateCipheredCapFile(laodFileName)) {
				throw new JCException(-8, null,
						"Encryption over ciphered cap file is not allowed. ");
			}
			
			if(null != patchedLoadFile && patchedLoadFile.length() != 0) {
				validatePatchArgs(laodFileName, patchedLoadFile, dir);
			}
			if(null != destpath) {
				if(destpath.length() == 0) {
					destpath = null;
				}
			}
			capFile = new CapFile(laodFileName, destpath, patchToken, patchedLoadFile, dir);
			// pass laodFileName and get the datablock to be encrypted
			if (capFile== null || capFile.code== null || capFile.code.length==0) {
				throw new JCException(-3,null,"No CAP-file code to load.");
			}
			CapFile.hashAlgorithm = "SHA-256";

			// When requested the ICV is 16 zero bytes and the file records that one is present;
			// otherwise no ICV is used.
			byte[] icv = null;
				if(c_iv_required) {
				JCShell.println("Currently, JCOP supports the initialization vector with zero values. ");
				icv =new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
				capFile.isIcvPresent = true;
			}

			if(cLessSd != null)  {
				capFile.isClSdAidPresent = true;
			}
			capFile.appendLoadDataHashBlock(capFile.pkgId,capFile.getLoadFileDataHash(0),CipherCapFileMetaInfBlock.validateHashAlgo(CapFile.hashAlgorithm),cLessSd,icv);
			capFile.cipheredCode = capFile.encryptCapLoadFileData (capFile.code,"AES/CBC",c_key,"M4",icv);
			capFile.writeCipheredCapFile((encCapName == null || encCapName.trim().isEmpty())? laodFileName : encCapName);

		} catch (Exception fe) {
			throw new JCException(-8,null,fe.getMessage());
		}
	}

	public byte[] felicaPolling(short systemCode, byte requestCode, byte timeSlot) throws JCException {
		JCTerminal terminal = JCShell.getOpenTerminal();
		if(terminal == null) {
			throw new JCException(-6, null, "Terminal is not opened.");
		}
		return terminal.felicaPolling(systemCode, requestCode, timeSlot);
	}

	/**
	 * Accepts exactly the gate constants declared above; any other byte throws JCException -8.
	 */
	private void checkGateId(byte gateId) {

					switch(gateId) {
						case TYPE_A_CARD_RF_GATE :
						case TYPE_B_CARD_RF_GATE :
						case APDUCARD_GATE :
						case TYPE_F_CARD_RF_GATE :
						case ISO_TYPE_A_READER_RF_GATE :
						case ISO_TYPE_B_READER_RF_GATE :
						case CONNECTIVITY_GATE :
						case TYPE_B_PRIME_CARD_RF_GATE :
						case ADMIN_GATE :
						case LOOP_BACK_GATE :
						case APDU_GATE :	break;
						default : throw new JCException(-8 ,null," Invalid gate id : " + gateId);
					}
					return;
	}

	 public void connecttoDeviceAPI(String device){
	   ((RemoteJCTerminal) JCShell.getOpenTerminal()).connectToDevice(device);
	 }


	 /**
	  * When gateName resolves through JCShellBasePlugin.Gate, 'dev1' becomes 'dev1|' plus the gate
	  * byte in hex; an unknown or empty name leaves device as given.
	  */
	 public void connecttoDeviceAPI(String device, String gateName){
	  String gate=null;
	  RemoteJCTerminal remote=((RemoteJCTerminal) JCShell.getOpenTerminal());
	  if(gateName != null && !gateName.isEmpty()) {
	  	   if(JCShellBasePlugin.Gate.byteFor(gateName) != null){
	  	  	 gate = Util.byteToHexString(JCShellBasePlugin.Gate.byteFor(gateName));
	  	   }
	  	   if(device != null && gate != null)
	  	   	device = device.concat("|"+gate);
	  }
	  remote.connectToDevice(device);
	 }
	
	/**
	 * Prints data 16 bytes per line, hex pairs then printable ASCII with other bytes as '.'. The
	 * first line starts with prefix, later ones with four spaces, and a short last line gets three
	 * spaces per missing byte so the text column lines up. 20 bytes give a full line and a line of
	 * 4; size 0 prints one line of prefix and padding only.
	 */
	private void printHexDump(String prefix,
								byte[] data, final int offset, final int size) {
		final int BPL = 16;	// bytes per line
		final int MAXH = Integer.MAX_VALUE;	// limit number of output lines
		boolean once = true;
		StringBuffer sb;
		int rofs = offset;
		final int end = offset + size;
		int len;
		int linesLeft = MAXH;
		do {
			sb = new StringBuffer(80);
			len = Math.min(BPL, end - rofs);
			sb.append(once ? prefix : "    ");
			for (int i = 0; i < len; i++) {
				sb.append(Util.byteArrayToHexString(data, rofs + i, 1));
				sb.append(" ");
			}
			for (int i = len; i < BPL; i++)
				sb.append("   ");
			sb.append(linesLeft == 1 && rofs + len < end ? ".. " : "   ");
			for (int i = 0; i < len; i++) {
				int b = data[rofs + i] & 0xFF;

				sb.append(b >= 32 && b < 127 ? (char)b : '.');
			}
			JCShell.println(sb.toString());
			once = false;
		} while (--linesLeft > 0 && (rofs += len) < end);
	}

	/**
	 * Passes delay to swpSetRfErrorIndicator on an SCR terminal; returns true on success, reader
	 * errors become -8.
	 */
	public boolean setSCRSWPRFErrorIndicatorCMDApi(byte delay) {
		
		SCRJCTerminal terminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		if(terminal == null) {
			throw new JCException(-6, null, "Open/Init the SCR Reader Terminal");
		}

		try{
			terminal.swpSetRfErrorIndicator(delay);
			return true;
		} catch (SCRTerminalException e) {
			throw new JCException(-8,null," Failed due to : " + e.getMessage());
		}
	}
	/**
	 * Forwards with user NAD -1; the value named userNAD here becomes the node address in the
	 * three-argument form.
	 */
	public void jrcpPrepareTearing(short delay,int userNAD) {
		jrcpPrepareTearing(-1,delay, userNAD);
	}
	
	
	/**
	 * Requires a RemoteJCTerminal; the NAD resolved from userNAD and the node address cut to a
	 * short go into the tearing request with the terminal's protocol-version flag.
	 */
	public void jrcpPrepareTearing(int userNAD, short delay,int nodeAddress) {
		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );
			
		}
		else if(JCShell.getOpenTerminal().getClass()!=RemoteJCTerminal.class) {
			throw new JCException(-8, null,"Invalid terminal. RemoteJCTerminal is expected" );
		}

		RemoteJCTerminal remoteJCTerminal =(RemoteJCTerminal)JCShell.openTerminal ;
		byte nad = remoteJCTerminal.checkForUserNad(userNAD);

		remoteJCTerminal.executeTearingRequest(remoteJCTerminal.getClientInstance(),nad,Util.EMPTY_BYTE_ARRAY ,delay, (short) nodeAddress,remoteJCTerminal.isJRCPV2PlusSupported());
	}
	
	public byte[] setIOPinApi(int userNAD, byte[] ip_op) {
		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );
			
		}
		else if(JCShell.getOpenTerminal().getClass()!=RemoteJCTerminal.class) {
			throw new JCException(-8, null,"Invalid terminal. RemoteJCTerminal is expected" );
		}

		RemoteJCTerminal remoteJCTerminal =(RemoteJCTerminal)JCShell.openTerminal ;
		byte nad = remoteJCTerminal.checkForUserNad(userNAD);


		return remoteJCTerminal.executeSetIOPinRequest(remoteJCTerminal.getClientInstance(),nad,Util.EMPTY_BYTE_ARRAY ,ip_op,remoteJCTerminal.isJRCPV2PlusSupported());
	}

	public void setDefaultNad(byte Value) {
		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );

		}
		else if(JCShell.getOpenTerminal().getClass()!=RemoteJCTerminal.class) {
			throw new JCException(-8, null,"Invalid terminal. RemoteJCTerminal is expected" );
		}
		RemoteJCTerminal remoteJCTerminal =(RemoteJCTerminal)JCShell.openTerminal ;
		remoteJCTerminal.setNodeAddress(Value);
	}

	/**
	 * Resolves interfaceName to a NAD through the terminal's mapping; a blank name does nothing,
	 * an unknown one throws -8.
	 */
	public void setDefaultNad(String interfaceName) {
		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );

		}
		else if(JCShell.getOpenTerminal().getClass()!=RemoteJCTerminal.class) {
			throw new JCException(-8, null,"Invalid terminal. RemoteJCTerminal is expected" );
		}
		if(interfaceName != null && !interfaceName.trim().isEmpty()) {
			RemoteJCTerminal remoteJCTerminal =(RemoteJCTerminal)JCShell.openTerminal ;
			Byte nad=remoteJCTerminal.getNadFromMapping(interfaceName);
			if(nad == null){
				throw new JCException(-8, null,"Input reader interface name is not found" );
			}
			remoteJCTerminal.setNodeAddress(nad);
		}
	}

	public byte[] sendJRCPFrames(byte[] data) {

		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );

		}
		else if(JCShell.getOpenTerminal().getClass()!=RemoteJCTerminal.class) {
			throw new JCException(-8, null,"Invalid terminal. RemoteJCTerminal is expected" );
		}
		return (((RemoteJCTerminal)JCShell.openTerminal).sendJrcpFrames(data));
	}
	public void resetTransactionTimeApi() {

		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );

		}
		JCShell.openTerminal.resetProcessTimeTrans();
	}

	/**
	 * Stores the transaction time in timer.execution.time and prints it as JavaCard byte codes
	 * when the remote side is a simulator whose default node supports timing, in microseconds
	 * otherwise.
	 */
	public void getTransactionTimeApi() {

		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );

		}
		RemoteJCTerminal remoteJCTerminal =(JCShell.openTerminal instanceof RemoteJCTerminal) ? (RemoteJCTerminal)JCShell.openTerminal : null;

		String val="";
		if(remoteJCTerminal != null && remoteJCTerminal.isRemoteIsJRCP2Simu() && remoteJCTerminal.defaultNodeSupportsTiming() ){
			val=Long.toString(JCShell.openTerminal.getProcessTimeTrans());
			JCShell.setVariable(0,"timer.execution.time", val);
			JCShell.println("Transaction time: "+val+" JavaCard byte codes");
		}
		else{
			val=Long.toString(JCShell.openTerminal.getProcessTimeTrans());
			JCShell.setVariable(0,"timer.execution.time", val);
			JCShell.println("Transaction time: "+val+" us");
		}

	}

	public void switchClGateApi(String gate) {
		JCShell.getOpenTerminal().switchContactlessGate(gate);
	}

	/**
	 * The terminal is accepted by reader name prefix 'SCR', not by class; the cast then requires
	 * an SCRJCTerminal.
	 */
	public void modifySCR01Iso7816Timeout(long value) {

		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );

		}
		else if(!(JCShell.getOpenTerminal().getReaderName()).startsWith("SCR")) {
			throw new JCException(-6,null,"Invalid Terminal. SCR Terminal is expected");
		}
		SCRJCTerminal remoteJCTerminal = (SCRJCTerminal)JCShell.getOpenTerminal();
		try {
			remoteJCTerminal.scr01Iso7816ModifyTimeout(value);
		}catch (SCRTerminalException e){
			throw new JCException(-8,null," Failed due to : " + e.getMessage());
		}
	}

	public void updateCLFProtocolParamCMDApi(String protocolName, byte[] parameters) {
		if(JCShell.getOpenTerminal() != null && !(JCShell.getOpenTerminal().toString().contains("com.ralvelor.id.jc.tools.FakeJCTerminal")))
		{
			try {
				JCShell.getOpenTerminal().updateCLFProtocolParameters(protocolName, parameters);
			} catch (Exception e) {
				throw new JCException(-8,null, e.getMessage());
			}
		}
		else {
			throw new JCException(-6,null,"Terminal is not opened.");
		}
		
	}

	/**
	 * The size must lie in 10..1000, so 9 and 1001 are refused with -3 while 1000 passes; the
	 * terminal's result is returned.
	 */
	public int setIfscIfsdSizeCMDApi(int scr01Size) {
		if(JCShell.getOpenTerminal() == null) {
			throw new JCException(-8, null, "Terminal is not opened.");
		}
		else if(scr01Size > MAX_IFSC_SIZE || scr01Size < 0x0A)  {
			throw new JCException(-3, null, "IFSC and IFSD size can be set in the range 10-1000.");
		}
		else {
			try{
				SCRJCTerminal terminal= (SCRJCTerminal)JCShell.getOpenTerminal();
				return terminal.scr01SpiSetIfscIfsd(scr01Size);
			} catch (JCException e) {
				throw new JCException(-8, null," Failed due to : " + e.getMessage());
			}
		}
	}

    public void scr01SetProtocolParameterCMDApi(String protocolType,int ifsc, int ifsd){
        if(JCShell.getOpenTerminal() == null){
	   throw new JCException(-8, null, "Terminal is not opened.");
        }
	else
        {
	    ((SCRJCTerminal)JCShell.getOpenTerminal()).scr01SetParameter(protocolType,ifsc,ifsd);
	}
    }	
    
    public void scr01SetGuardTimeCMDApi(String protocolType,String prmVal, double guardTime){
        if(JCShell.getOpenTerminal() == null){
	   throw new JCException(-8, null, "Terminal is not opened.");
        }
	else
        {
	       ((SCRJCTerminal)JCShell.getOpenTerminal()).scr01SetGuardTime(protocolType,prmVal,guardTime);
	}
    }

    /**
     * value is cast to char, so only its low 16 bits reach the terminal.
     */
    public void scr01SetLogicalInterfaceCMDApi(String parameter, int value){
	if(JCShell.getOpenTerminal() == null){
	   throw new JCException(-8, null, "Terminal is not opened.");
        }
	else{
	    ((SCRJCTerminal)JCShell.getOpenTerminal()).scr01SetLogicalInterface(parameter,(char)value);
	 }	

    } 
    
    public void scr01SetIfscCMDApi(String parameter, int setIfscTo){
	if(JCShell.getOpenTerminal() == null){
	   throw new JCException(-8, null, "Terminal is not opened.");
        }
	else{
      ((SCRJCTerminal)JCShell.getOpenTerminal()).scr01SetIfsc(parameter,setIfscTo);
	}
    }

	/**
	 * Only 'contactless' or 'cl' (any case) are accepted; other names throw -8 before the terminal
	 * is used.
	 */
	public void interfaceResetApi(String interfaceName) {
		if(JCShell.getOpenTerminal() != null && !(JCShell.getOpenTerminal().toString().contains("com.ralvelor.id.jc.tools.FakeJCTerminal")))
		{
			if (!(interfaceName.equalsIgnoreCase("contactless") || interfaceName.equalsIgnoreCase("cl"))) {
				throw new JCException(-8, null, "Interface reset/warm reset of secondary interface is " +
						"supported only for contactless on wired interface");
			}
			else {
				try {
					JCShell.getOpenTerminal().interfaceReset(interfaceName);

				} catch (JCException e) {
					throw new JCException(-8, null, " Failed due to : " + e.getMessage());
				}
			}

		}
		else {
			throw new JCException(-6,null,"Terminal is not opened.");
		}
	}
	public void setNfccCMDApi(String Value) {
		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );

		}
		JCShell.getOpenTerminal().setNfccMode(Value);
	}

	public byte[] endOfApduCMDApi() {
		if(JCShell.getOpenTerminal()== null) {
			throw new JCException(-8, null,"Terminal is not opened." );

		}

		return JCShell.getOpenTerminal().endOfApdu();
	}
	
}
