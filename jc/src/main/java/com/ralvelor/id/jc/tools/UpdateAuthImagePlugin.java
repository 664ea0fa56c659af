/*
 * Adds five shell commands that drive Update Auth Image APDUs to the connected card. execute maps
 * a command index to a handler. Each handler parses its arguments against a static ArgBlock
 * through the inherited execute and returns if that fails. It then reads file names from the
 * parsed options, asks UpdateAuthImageAPI for APDU hex strings or a next action, sends each APDU
 * through JCShell.card, and stores a final status as the terminal's last response. Failures inside
 * a handler's try block become the status 64 FF rather than exceptions. The option objects are
 * static and shared, so each handler reads them right after its own parse.
 */
package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.FileData;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.uai.api.UpdateAuthImageAPI;

import java.util.List;
import java.util.Objects;

public class UpdateAuthImagePlugin extends JCShellPlugin{
	//static variable
	//console color codes
    //Reset - to reset the color to default
	static String ANSI_RESET   = "\u001B[0m"; 
	static String ANSI_BLACK   = "\u001B[30m"; 
	static String ANSI_RED     = "\u001B[31m";
	static String ANSI_GREEN   = "\u001B[32m";
	static String ANSI_YELLOW  = "\u001B[33m";
	static String ANSI_BLUE    = "\u001B[34m";  
	static String ANSI_LBLUE   = "\u001B[1;34m";
	static String ANSI_PURPLE  = "\u001B[35m";
	static String ANSI_CYAN    = "\u001B[36m";
	static String ANSI_LCYAN   = "\u001B[1;36m";
	static String ANSI_WHITE   = "\u001B[37m";
	
	private static final String notConnectedMessage = "Not connected to a Terminal.";
	private static final String CMD_NOT_SUPPORTED = "Command not supported.";

	private static final String[] commands = { "uai-apply-cci-apdu",
			"uai-apply-jci-apdu",
			"uai-read-update-nextaction",
			"uai-apply-update-action",
			"display"};
	
	/**
	 * These are positions in commands and the values execute switches on, so reordering commands
	 * means renumbering them.
	 */
	private static final int CCI_CMD_INDEX = 0;
	private static final int JCI_CMD_INDEX = 1;
	private static final int NEXT_ACTION_CMD_INDEX = 2;
	private static final int APPLY_UPDATE_CMD_INDEX = 3;
	private static final int DISPLAY_CMD_INDEX = 4;
	
	private String osName = "";
	
	static FileData jciDerFile 	= new FileData("DER-file",
            "Name of the Control Image file to be loaded.",
            null, false, 0);
	static Option deliveryOpt = new Option(
			"--delivery", 'd', "JCOP Control Image and the update scripts.", jciDerFile);
	
	static FileData extDerFile 	= new FileData("DER-file",
            "Name of the Control Image file to be loaded.",
            null, false, 0);
	static Option extDeliveryOpt = new Option(
			"--extended", 'e', "Extended Delivery Package that contains the CCI,JCI and update scripts in one container .", extDerFile);
	
	/**
	 * The script index is 1-based, as the update scripts count their actions: 1 to 255, default 1.
	 */
	static IntegerData scriptIdexType = new IntegerData("ActionIndex", "Script index value", 1L, 1L, 255L, null, null);
	/**
	 * Takes the delivery or extended option plus a script index from 1 to 255. extDeliveryOpt is
	 * the same object used in readcciOpts, so both commands read one shared parsed state.
	 */
	static OptionSet applyUpdateOpts = new OptionSet(new Option[] { extDeliveryOpt, deliveryOpt }, null);
	static ArgBlock applyUpdateSpec = new ArgBlock(
			new ArgEater[] { applyUpdateOpts, scriptIdexType },
			"Apply update script.\n" +
			"Example: uai-apply-update-action -d  //path//to//deliveryPackage.der updateActionIndex \n",
			1, false);

	static FileData nextActionjciDerFile 	= new FileData("DER-file",
            "Name of the Control Image file to be loaded.",
            null, false, 0);
	static Option nextDeliveryOpt = new Option(
			"--delivery", 'd', "JCOP Control Image and the update scripts.", nextActionjciDerFile);
	
	static FileData nextExtDerFile 	= new FileData("DER-file",
            "Name of the Control Image file to be loaded.",
            null, false, 0);
	static Option nextExtDeliveryOpt = new Option(
			"--extended", 'e', "Extended Delivery Package that contains the CCI,JCI and update scripts in one container .", nextExtDerFile);
	
	static JCApduData osidData = new JCApduData("OSID", null, null);
	static Option osidOption = new Option("--osid", 'o', "ID of the active UpdaterOs", osidData);
	
	static JCApduData rsnData = new JCApduData("RSN", null, null);
	static Option rsnOption = new Option("--rsn", 'r', "The reference sequence number of the SE", rsnData);
	
	static JCApduData csnData = new JCApduData("CSN", null, null);
	static Option csnOption = new Option("--csn", 'c', "The current sequence number of the SE", csnData);
	
	static JCApduData fsnData = new JCApduData("FSN", null, null);
	static Option fsnOption = new Option("--fsn", 'f', "The final sequence number of the SE", fsnData);
	
	/**
	 * Takes the two delivery options and the OSID, RSN, CSN and FSN values, which the handler
	 * passes on as strings. The file options are listed directly rather than through an OptionSet,
	 * and the handler prefers the extended file when both are set.
	 */
	static ArgBlock getNextMatchingActionSpec = new ArgBlock(
			new ArgEater[] { nextDeliveryOpt, nextExtDeliveryOpt, osidOption, rsnOption, csnOption, fsnOption },
			"Return from the JCOP Control Image the next action Index to be applied given the current state of the SE.\n",
			5, false);
	
	static FileData cciDerFile 	= new FileData("DER-file",
            "Name of the Control Image file to be loaded.",
            null, false, 0);
	static Option cciOpt = new Option(
			"--customer", 'c', "UAI Customer Control Image.", cciDerFile);
	static OptionSet readcciOpts = new OptionSet(new Option[] { cciOpt, extDeliveryOpt }, null);
	static ArgBlock readcciSpec = new ArgBlock(
			new ArgEater[] { readcciOpts },
			"Sends Customer Control Image APDU to the connected sample.\n" +
			"Example: uai-apply-cci-apdu -c  //path//to//cci.der\n" +
			"Example: uai-apply-cci-apdu -e  //path//to//ExtendedPackage.der \n",
			1, false);
	
	
	/**
	 * These are separate option objects for the JCI command, so uai-apply-jci-apdu shares nothing
	 * with uai-apply-update-action.
	 */
	static FileData jciDerFile1 	= new FileData("DER-file",
            "Name of the Control Image file to be loaded.",
            null, false, 0);
	static Option deliveryOpt1 = new Option(
			"--delivery", 'd', "JCOP Control Image and the update scripts.", jciDerFile1);
	
	static FileData extDerFile1 	= new FileData("DER-file",
            "Name of the Control Image file to be loaded.",
            null, false, 0);
	static Option extDeliveryOpt1 = new Option(
			"--extended", 'e', "Extended Delivery Package that contains the CCI,JCI and update scripts in one container .", extDerFile1);
	
	static OptionSet readjciOpts = new OptionSet(new Option[] { deliveryOpt1, extDeliveryOpt1 }, null);
	static ArgBlock readjciSpec = new ArgBlock(
			new ArgEater[] { readjciOpts },
			"Sends JCOP Control Image APDU to the connected sample.\n" +
			"Example: uai-apply-jci-apdu -d  //path//to//deliveryPackage.der\n" +
			"Example: uai-apply-jci-apdu -e  //path//to//ExtendedPackage.der\n",
			1, false);
	
	/**
	 * The display option has no argument spec; displaySpec is only used when displayCMD receives
	 * null args.
	 */
	static Option displayOption = new Option("--display", 'd', "Prints the given string to console", null);
	static OptionSet displayOptSet = new OptionSet(new Option[] { displayOption }, null);
	static ArgBlock displaySpec = new ArgBlock(
			new ArgEater[] { displayOptSet },
			"Prints the given string to console.\n",
			5, false);
	
	
	/**
	 * The ANSI fields are static, so blanking them changes them for every instance. The OS name is
	 * lower-cased first, so "Windows 10" becomes "windows 10" and matches "win".
	 */
	public UpdateAuthImagePlugin() {
		osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains(new String("win"))) {
			ANSI_RESET   = "";
			ANSI_BLACK   = ""; 
			ANSI_RED     = "";
			ANSI_GREEN   = "";
			ANSI_YELLOW  = "";
			ANSI_BLUE    = "";  
			ANSI_LBLUE   = "";
			ANSI_PURPLE  = "";
			ANSI_CYAN    = "";
			ANSI_LCYAN   = "";
			ANSI_WHITE   = "";}
	}

	/**
	 * Checks JCShell.card before asking the applet's card for its terminal. Handlers call this
	 * outside their try blocks, so the IllegalStateException reaches the caller instead of
	 * becoming 64 FF.
	 */
	private JCTerminal getConnectedTerminal() {
		if (JCShell.card == null) {
			throw new IllegalStateException(notConnectedMessage);
		}
		JCTerminal t = getApplet().getCard().getTerminal();
		if (t == null) {
			throw new IllegalStateException(notConnectedMessage);
		}
		return t;
	}

	@Override
	public String[] getCommands() {
		return commands;
	}

	/**
	 * An out-of-range index such as -1 or 5 returns the "Command not supported." text rather than
	 * throwing.
	 */
	@Override
	public String getCommand(int commandIndex) {
		if (commandIndex < 0 || commandIndex >= commands.length) {
			return CMD_NOT_SUPPORTED;
		}
		return commands[commandIndex];
	}

	/**
	 * Any index other than the five constants throws IllegalArgumentException naming the raw
	 * command.
	 */
	@Override
	public void execute(int commandExecutionID, String rawCommand,
			int commandIndex, String[] args) {
		switch (commandIndex) {
		case CCI_CMD_INDEX:
			sendCciApdu(commandExecutionID, rawCommand, commandIndex, args);
			return;
		case JCI_CMD_INDEX:
			sendJciApdu(commandExecutionID, rawCommand, commandIndex, args);
			return;
		case NEXT_ACTION_CMD_INDEX:
			getNextMatchingAction(commandExecutionID, rawCommand, commandIndex, args);
			return;
		case APPLY_UPDATE_CMD_INDEX:
			applyUpdateScriptAction(commandExecutionID, rawCommand, commandIndex, args);
			return;
		case DISPLAY_CMD_INDEX:
			displayCMD(commandExecutionID, rawCommand, commandIndex, args);
			return;
		default:
			throw new IllegalArgumentException("Internal error - unhandled comand: "+rawCommand+" "+commandIndex);
		}
	}
	
	public void applyUpdateScriptAction(int commandExecutionID, String rawCommand,
			int commandIndex, String[] args) {
		
		if(!execute(commandExecutionID, rawCommand, args, applyUpdateSpec))
			return;
		
		// Preset to 90 00 so an empty APDU list still reports success. Otherwise each send
		// overwrites it, and only the last card response is kept.
		byte[] response = {(byte)0x90,(byte)0x00};
		
		JCTerminal t = getConnectedTerminal();
		try {
			
			String extFileName = null;
			String jciFileName = null;
			
			// The extended option takes precedence: if both are set only extFileName is filled,
			// and if neither is set both names stay null.
			if(extDeliveryOpt.isSet()) {
				extFileName = ((FileData)extDeliveryOpt.getArgSpec()).getString();
			} else if (deliveryOpt.isSet()) {
				jciFileName = ((FileData)deliveryOpt.getArgSpec()).getString();
			}
			
			// The raw double cast accepts whatever list the API returns, so a non-string element
			// fails with ClassCastException during iteration and ends as 64 FF. Arguments go as
			// extended file, delivery file, then the parsed script index.
			for (String cci_apdu : (List<String>) (List) UpdateAuthImageAPI.getApplyUpdateScriptActionApdu(extFileName,jciFileName,scriptIdexType.getInt())) {
				byte[] byteApdu = Util.toByteArray(cci_apdu);
				response = JCShell.card.send(0xffffffff, byteApdu, 0, byteApdu.length);
			}
			
			t.setLastResponse(response);
		} catch (Exception e) {
			t.setLastResponse(new byte[] { (byte) 0x64, (byte) 0xFF });
		}
		
	}

	private void getNextMatchingAction(int commandExecutionID, String rawCommand,
			int commandIndex, String[] args) {

		if (!execute(commandExecutionID, rawCommand, args, getNextMatchingActionSpec))
			return;

		JCTerminal t = getConnectedTerminal();
		// -1 marks failure. It stays -1 when the API throws, and the status is chosen from it
		// after the try.
		int cciLength = -1;
		byte action = 00;
		try {
			
			String extFileName = null;
			String jciFileName = null;
			int[] nextActionIndexAry = new int[2];
			
			if(nextExtDeliveryOpt.isSet()) {
				extFileName = ((FileData)nextExtDeliveryOpt.getArgSpec()).getString();
			} else if (nextDeliveryOpt.isSet()) {
				jciFileName = ((FileData)nextDeliveryOpt.getArgSpec()).getString();
			}
			
			
			// Unlike the other API calls, this one takes the delivery file before the extended
			// file. Slot 0 of the result decides success and slot 1 holds the action value.
			nextActionIndexAry=		UpdateAuthImageAPI.getNextMatchingActionIndex(jciFileName,extFileName,osidData.getString(),rsnData.getString(),
																	csnData.getString(),fsnData.getString());
			cciLength = nextActionIndexAry[0];
			// The cast keeps only the low 8 bits, so an action of 200 is reported as byte C8.
			action =(byte) nextActionIndexAry[1];

		} catch (Exception e) {
			cciLength = -1;
		}
		// For example, a result of {12, 3} gives the response 03 90 00, while {0, 3} or an
		// exception gives 64 FF.
		if (cciLength > 0){
			t.setLastResponse(new byte[] { (byte) action, (byte) 0x90,
					(byte) 0x00 });
		} else t.setLastResponse(new byte[] { (byte) 0x64, (byte) 0xFF });
	
	}
	
	
	private void sendCciApdu(int commandExecutionID, String rawCommand,
			int commandIndex, String[] args) {
		
		if(!execute(commandExecutionID, rawCommand, args, readcciSpec))
			return;
		
		JCTerminal t = getConnectedTerminal();
		try {
			
			String extFileName = null;
			String jciFileName = null;
			
			// The extended file wins over the customer file when both options are set.
			if(extDeliveryOpt.isSet()) {
				extFileName = ((FileData)extDeliveryOpt.getArgSpec()).getString();
			} else if (cciOpt.isSet()) {
				jciFileName = ((FileData)cciOpt.getArgSpec()).getString();
			}
			
			byte[] cci_final = null;
			// The CCI file name is passed in the second slot of readCCIApdu.
			for (String cci_apdu : (List<String>) (List) UpdateAuthImageAPI.readCCIApdu(extFileName,
					jciFileName)) {
				byte[] byteApdu = Util.toByteArray(cci_apdu);
				// One APDU per send, as for the update scripts; only the last response is kept. An
				// empty list leaves it null, and the resulting exception reports 64 FF.
				cci_final = JCShell.card.send(0xffffffff, byteApdu, 0, byteApdu.length);
			}
			t.setLastResponse(Objects.requireNonNull(cci_final));

		} catch (Exception e) {
			t.setLastResponse(new byte[] { (byte) 0x64, (byte) 0xFF });
		}
	}
	
	
	private void sendJciApdu(int commandExecutionID, String rawCommand,
			int commandIndex, String[] args) {
		
		if(!execute(commandExecutionID, rawCommand, args, readjciSpec))
			return;
		
		JCTerminal t = getConnectedTerminal();
		try {
			
			String extFileName = null;
			String jciFileName = null;
			
			// Reads the JCI-only option copies, extended first. Unlike applyUpdateScriptAction
			// there is no preset status, so an empty list leads through requireNonNull to 64 FF.
			if(extDeliveryOpt1.isSet()) {
				extFileName = ((FileData)extDeliveryOpt1.getArgSpec()).getString();
			} else if (deliveryOpt1.isSet()) {
				jciFileName = ((FileData)deliveryOpt1.getArgSpec()).getString();
			}
			
			byte[] jci_final = null;
			for (String jci_apdu : (List<String>) (List) UpdateAuthImageAPI.readJCIApdu(extFileName,
					jciFileName)) {
				byte[] byteApdu = Util.toByteArray(jci_apdu);
				jci_final = JCShell.card.send(0xffffffff, byteApdu, 0, byteApdu.length);
			}
			t.setLastResponse(Objects.requireNonNull(jci_final));

		} catch (Exception e) {
			t.setLastResponse(new byte[] { (byte) 0x64, (byte) 0xFF });
		}
	}
	
	
	public void displayCMD(int commandExecutionID, String rawCommand,
			int commandIndex, String[] args) {
		
		// Only null args go through the parser with displaySpec, and its result is ignored. Any
		// non-null array, even an empty one, goes unparsed to UpdateAuthImageAPI.display.
		if(null == args)
			execute(commandExecutionID, rawCommand, args, displaySpec);
		else{
			UpdateAuthImageAPI.display(args);
		}
		
	}
	
}
