package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.ArgBlock;
import com.ibm.util.getopt.ArgEater;
import com.ibm.util.getopt.ArgList;
import com.ibm.util.getopt.IntegerData;
import com.ibm.util.getopt.Option;
import com.ibm.util.getopt.OptionSet;
import com.ibm.util.getopt.StringData;
import com.ralvelor.id.jc.CapFile;
import com.ralvelor.id.jc.JCException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The built-in commands of the shell. Holds the command table and the argument specs, parses the
 * arguments and calls the JCShellBasePluginApi methods, printing what they return.
 */
public class JCShellBasePlugin extends JCShellPlugin {

	JCShellBasePluginApi api = new JCShellBasePluginApi();

	// ---- lookup tables of the HCI gates and RF gate parameters ---------------------------------

	private static int indexOf(String[] names, String name) {
		for (int i = 0; name != null && i < names.length; i++)
			if (names[i].equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/** Parameter id (position + 1) for a name, null if unknown. */
	private static Byte idFor(String[] names, String name) {
		int i = indexOf(names, name);
		return i < 0 ? null : Byte.valueOf((byte) (i + 1));
	}

	private static String nameFor(String[] names, byte id) {
		return id > 0 && id <= names.length ? names[id - 1] : null;
	}

	/** Gate name to gate id. */
	public static class HexParser {
		static final String[] NAMES = { "admin", "loopback", "readerB", "readerA", "typeB", "typeBprime", "typeA",
				"typeF", "apdu", "connectivity", "apducard" };
		static final byte[] IDS = { 0x01, 0x04, 0x11, 0x13, 0x21, 0x22, 0x23, 0x24, 0x30, 0x41, (byte) 0xF0 };

		public static Byte byteFor(String name) {
			int i = indexOf(NAMES, name);
			return i < 0 ? null : Byte.valueOf(IDS[i]);
		}
	}

	/** Gate name to gate id, for /connect-device. */
	public static class Gate extends HexParser {
	}

	/** Type A card RF gate parameters; the id is the position + 1. */
	public static class HciGateParam {
		static final String[] NAMES = { "MODE", "UID", "SAK", "ATQA", "APPLICATION_DATA", "FWI_SFGI", "CID",
				"CLT_SUPPORT", "DATA_RATE_MAX" };

		public static Byte byteFor(String name) {
			return idFor(NAMES, name);
		}

		public static String nameFor(byte id) {
			return JCShellBasePlugin.nameFor(NAMES, id);
		}
	}

	/** Value length of a Type A parameter, 0 if unknown. */
	public static class TypeAAttribute {
		static final int[] LENGTHS = { 1, 4, 1, 2, 1, 1, 1, 1, 3 };

		public static int codeFor(String name) {
			int i = indexOf(HciGateParam.NAMES, name);
			return i < 0 ? 0 : LENGTHS[i];
		}
	}

	/** Type B card RF gate parameters; the id is the position + 1. */
	public static class HciTypeBParam {
		static final String[] NAMES = { "MODE", "PUPI", "AFI", "ATQB", "HIGHER_LAYER_RESPONSE", "DATA_RATE_MAX" };

		public static Byte byteFor(String name) {
			return idFor(NAMES, name);
		}

		public static String getNameByCode(byte id) {
			return nameFor(NAMES, id);
		}
	}

	/** Value length of a Type B parameter, 0 if unknown. */
	public static class TypeBAttribute {
		static final int[] LENGTHS = { 1, 4, 1, 4, 1, 3 };

		public static int codeFor(String name) {
			int i = indexOf(HciTypeBParam.NAMES, name);
			return i < 0 ? 0 : LENGTHS[i];
		}
	}

	/** Type F card RF gate parameters; the id is the position + 1. */
	public static class ClOption {
		static final String[] NAMES = { "MODE", "SPEED_CAP", "CLT_SUPPORT" };

		public static Byte codeFor(String name) {
			return idFor(NAMES, name);
		}

		public static String getLabelByCode(byte id) {
			return nameFor(NAMES, id);
		}
	}

	/** Value length of a Type F parameter, 0 if unknown. */
	public static class ClParameter {
		public static int codeFor(String name) {
			return indexOf(ClOption.NAMES, name) < 0 ? 0 : 1;
		}
	}

	// ---- argument specs ------------------------------------------------------------------------

	private static StringData str(String mnemo, String desc, String def) {
		return new StringData(mnemo, desc, def);
	}

	private static IntegerData num(String mnemo, String desc, long init, long min, long max) {
		return new IntegerData(mnemo, desc, init, min, max, null, null);
	}

	private static JCApduData hex(String mnemo, String desc) {
		return new JCApduData(mnemo, desc, null);
	}

	private static Option opt(String name, char c, String desc, ArgEater arg) {
		return new Option(name, c, desc, arg);
	}

	/** The first mandatory eaters must be given; options count as given. */
	private static ArgBlock block(String desc, int mandatory, ArgEater... eaters) {
		return new ArgBlock(eaters, desc, mandatory, false);
	}

	private static ArgList words(String mnemo, String desc) {
		return new ArgList(null, desc, str(mnemo, null, null), 0, Integer.MAX_VALUE, false);
	}

	static StringData helpName = str("command", null, null);
	static ArgList helpNames = new ArgList(null, "Commands to describe.", helpName, 0, Integer.MAX_VALUE, false);
	static IntegerData exitCode = num("exit-code", "Exit status.", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
	static IntegerData nad = num("nad", "Node address.", -1, 0, 0xFF);
	static Option nadOpt = opt("--nad", 'n', "Node address, for remote terminals only.", nad);
	static IntegerData number = num("value", null, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
	static IntegerData number2 = num("value", null, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
	static StringData text = str("value", null, null);
	static StringData text2 = str("value", null, null);
	static StringData text3 = str("value", null, null);
	static JCApduData data = hex("data", "Data (hex).");
	static IntegerData ms = num("ms", "Milliseconds.", 0, 0, Integer.MAX_VALUE);
	static StringData varName = str("name", "Variable name.", null), varValue = str("value", "Value.", "");
	static StringData plugClass = str("class", "Plugin class, or <Name> for com.ralvelor.id.jc.tools.<Name>Plugin.", null),
			nickname = str("nickname", "Nickname.", null), plugAid = str("aid", "Applet AID (hex).", null);
	static StringData gate = str("gate", "Gate name.", null), operation = str("operation", "open | close", null);

	static JCTermSpec termSpec = new JCTermSpec("terminal-spec",
			"Terminal name with optional parameters, <name>[|<params>], e.g. Remote|localhost:8050 or PCSC|<reader>.", null);

	static Option coldOpt = opt("--cold", 'c', "Cold reset.", null);
	static Option boardOpt = opt("--board", 'b', "Board reset (needs -c).", null);
	static Option waitOpt = opt("--wait", 'w', "Wait for a card.", null);
	static IntegerData baudrate = num("baudrate", "Baud rate, 0 = default.", 0, 0, Integer.MAX_VALUE);

	static Option rawOpt = opt("--raw", 'r', "Send the bytes unchanged to the terminal.", null);
	static Option nativeOpt = opt("--native", 'N', "Send through the native interface.", null);
	static StringData sendTime = str("time", "Wait time.", "");
	static Option sendTimeOpt = opt("--time", 't', "Wait time for the response.", sendTime);
	static IntegerData sendLen = num("length", "Expected response length.", -1, 0, Integer.MAX_VALUE);
	static Option sendLenOpt = opt("--length", 'l', "Expected response length (raw) or inter-frame delay (native).", sendLen);
	static JCApduData sendApdu = hex("apdu", "Command APDU.");
	static StringData expectArg = str("expected", null, null);
	static ArgList expects = new ArgList("expected", "Expected response patterns, combined with & and |; ! negates.",
			expectArg, 0, Integer.MAX_VALUE, false);

	static IntegerData channel = num("channel", "Logical channel.", -4, 0, 19);
	static Option channelOpt = opt("--channel", 'c', "Logical channel to select on.", channel);

	static StringData cmClass = str("class", "Card Manager class.", null);
	static Option cmClassOpt = opt("--class", 'c', "Card Manager class to use.", cmClass);
	static Option noAidOpt = opt("--no-aid", 'n', "Select the Card Manager without AID.", null);
	static Option fciOpt = opt("--fci", 'f', "Print the FCI.", null);

	static Option globalOpt = opt("--global", 'g', "Set the global variable.", null);
	static Option reuseOpt = opt("--reuse", 'r', "Reuse the plugin active on another channel.", null);
	static Option updateOpt = opt("--update", 'u', "Keep the registered plugin instance and its session.", null);

	// CAP files and tokens
	static StringData capName = str("cap-file", "CAP file.", null), capPkg = str("package", "Package.", null);
	static StringData search = str("search", "Search data.", null), replace = str("replace", "Replace data.", null);
	static JCApduData oldRef = hex("old-ref", null), newRef = hex("new-ref", null), cipherKey = hex("key", "AES key.");
	static StringData token = str("token", "Key (hex) or token: pkcs11:<library> | windows | <PKCS#12 file> | <PKCS#8 file>.", null);
	static StringData tokenSpec = str("pin", "PIN or password of the token.", null);
	static Option tokenSpecOpt = opt("--pin", 'p', "PIN or password of the token.", tokenSpec);
	static StringData pkg = str("package", "Package in the CAP file.", null);
	static Option pkgOpt = opt("--package", 'k', "Package in the CAP file.", pkg);
	static StringData hash = str("hash", "SHA1 | SHA-256.", "SHA-256");
	static Option hashOpt = opt("--hash", 'h', "Hash algorithm.", hash);
	static StringData sdAid = str("aid", "Security domain AID.", null);
	static Option sdAidOpt = opt("--aid", 'a', "Security domain AID.", sdAid);
	static JCApduData aid1 = hex("aid", null), aid2 = hex("aid", null), privileges = hex("privileges", null), opt1 = hex("data", null),
			opt2 = hex("data", null), opt3 = hex("data", null);
	static StringData out = str("file", null, null);
	static Option outOpt = opt("--output", 'o', "Output file.", out);
	static StringData component = str("component", null, null);
	static Option componentOpt = opt("--component", 'c', "Component to patch.", component);

	static StringData dapAlg = str("algorithm", "DESVOP201 | DESGP211 | RSAVOP201 | RSAGP211 | RSAGPSE | ECDSA.", null);
	static Option dapAlgOpt = opt("--algorithm", 'a', "DAP algorithm.", dapAlg);
	static Option pkgAidOpt = opt("--pkg-aid", 'i', "Package AID for the DAP block.", opt1);
	static Option metaInfOpt = opt("--meta-inf", 'm', "META-INF file name.", out);
	static Option verifyOpt = opt("--verify", 'v', "Verify the signature.", null);
	static Option ivOpt = opt("--iv", 'i', "IV.", opt1), icvOpt = opt("--icv", 'c', "ICV.", opt2);
	static Option paramsOpt = opt("--params", 'd', "Install parameters.", opt1);
	static Option extraditeOpt = opt("--extradite", 'x', "Extradite data.", opt1);
	static Option newOwnerOpt = opt("--new-owner", 'o', "New owner AID.", opt2);
	static Option newRefOpt = opt("--new-ref", 'r', "New reference.", opt1);
	static Option creatorOpt = opt("--creator", 'o', "Creator AID.", opt2);
	static Option clSdOpt = opt("--cl-sd", 'l', "Contactless SD AID.", opt3);
	static Option ateOpt = opt("--ate", 't', "ATE AID.", opt1);
	static Option rcOpt = opt("--rc", 'r', "RC AID.", opt2);
	static Option dapOpt = opt("--dap", 'm', "DAP.", opt3);
	static Option cipherIvOpt = opt("--iv", 'i', "Use an IV.", null);
	static Option searchOpt = opt("--search", 's', "Search string of a patch.", text2);
	static Option replaceOpt = opt("--replace", 'r', "Replace string of a patch.", text3);

	// HCI and remote terminals
	static Option queryOpt = opt("--query", 'q', "Query the gate parameters.", null);
	static IntegerData filter = num("filter", "Event filter.", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
	static IntegerData node = num("node", "Node address.", 0, 0, 0xFF);
	static Option nodeOpt = opt("--node", 'a', "Node address.", node);
	static Option modeOpt = opt("--mode", 'm', "Mode.", number2);
	static Option warmModeOpt = opt("--mode", 'm', "Mode.", null);
	static IntegerData ti = num("ti", null, 0, 0, Integer.MAX_VALUE), t = num("t", null, 0, 0, Integer.MAX_VALUE),
			delay = num("delay", null, 0, 0, Integer.MAX_VALUE), pipe = num("pipe", null, 0, 0, 0xFF);
	static Option tiOpt = opt("--ti", 'i', "Time ti.", ti), tOpt = opt("--timeout", 't', "Timeout.", t),
			delayOpt = opt("--delay", 'd', "Delay.", delay), pipeOpt = opt("--pipe", 'p', "Pipe id.", pipe),
			resetOpt = opt("--reset", 'r', "Reset.", null);
	static IntegerData byte1 = num("byte", null, 0, 0, 0xFF), byte2 = num("byte", null, 0, 0, 0xFF),
			byte3 = num("byte", null, 0, 0, 0xFF);

	/** Commands that take their words unparsed; their spec serves the help only. */
	private static final List RAW = Arrays.asList("help", "?", "/log", "/echo", "/printf", "/error", "/expr", "/glob", "/exec", "/identify");

	/** Command names and their specs, in the same order. */
	private static final List names = new ArrayList();
	private static final List specs = new ArrayList();

	private static void add(String name, Object spec) {
		names.add(name);
		specs.add(spec);
	}

	static {
		ArgBlock none = block(null, 0);
		add("help", block("List the commands, or describe the given ones.", 0, helpNames));
		add("?", block("Print the usage of the given commands.", 0, helpNames));
		add("/quit", block("Leave the shell.", 0, exitCode));
		add("/version", block("Print the version.", 0));
		add("/log", block("/log <0-3> [[+|-]file]: select the output channels (1 console, 2 log files)\n"
				+ "and open (+ append) or close (- latest) a log file.", 0, words("args", null)));
		add("/echo", block("Print the words; -c <0-3> selects the output channels.", 0, words("word", null)));
		add("/printf", block("Formatted print: %[c]{-|+||}{0}{w|*}{.p|.*}{d|u|x|X|s}, %%, \\n \\t \\r \\f \\\\ \\U \\L \\E;\n"
				+ "-c <0-3> selects the output channels.", 0, words("format [args]", null)));
		add("/error", block("Report an error; a script stops here.", 0, words("message", null)));
		add("/expr", block("Evaluate an integer expression (|| && | ^ & == != < <= > >= << >> + - * / % ~ ! ( )).", 0,
				words("expression", null)));
		add("/glob", block("Expand file name patterns into the return value.", 0, words("pattern", null)));
		add("/exec", block("Run a program in the working directory.", 0, words("program [args]", null)));
		add("/sleep", block("Wait the given milliseconds.", 1, ms));
		add("/identify", block("Identify the chip; -q only sets the return value.", 0, words("-q", null)));
		add("/set-var", block("Set a variable of the current script level (global with -g).", 2, opts(globalOpt), varName, varValue));
		add("/list-vars", block("List the variables.", 0, JCShellBasePluginApi.patternList));
		add("/clear-var", block("Remove the variables of the current level.", 0));
		add("/register", block("Register an applet plugin class under a nickname and AID.", 3, plugClass, nickname, plugAid));
		add("/applet", block("List the registered plugins, or activate one.", 1, opts(reuseOpt, updateOpt), nickname));
		add("/term", block("Open a terminal.", 1, termSpec));
		add("/terminal", block("Open a terminal.", 1, termSpec));
		add("/close", block("Close the terminal.", 0));
		add("/list-readers", block("List the connected readers.", 0));
		add("/connect-device", block("Connect a reader of the remote terminal.", 1, text, gate));
		add("/atr", block("Print the ATR.", 0, opts(nadOpt)));
		add("/reset", block("Reset the card and print the ATR.", 1, opts(coldOpt, boardOpt, waitOpt, nadOpt), baudrate));
		add("/send", block("Send an APDU; the response is checked against the expected patterns.", 2,
				opts(rawOpt, nativeOpt, sendTimeOpt, sendLenOpt, nadOpt), sendApdu, expects));
		add("/select", block("Select an applet.", 2, opts(channelOpt), aid1));
		add("/card", block("Select the Card Manager and put its plugin (cm) on stage.", 1,
				opts(cmClassOpt, noAidOpt, fciOpt), aid1));
		add("/channel", block("Switch to an open logical channel.", 1, number));
		add("/manage-channel", block("Open or close a logical channel.", 1, operation, number));
		add("/set-channel", block("Set the logical channel of the card.", 1, number));
		add("/cap-info", block("Print CAP file information.", 1, capName, capPkg));
		add("/cap-sign", block("Sign a CAP file (DAP).", 3,
				opts(dapAlgOpt, tokenSpecOpt, pkgAidOpt, metaInfOpt, verifyOpt, pkgOpt), token, capName));
		add("/cap-patch", block("Patch a CAP file.", 4, opts(outOpt, pkgOpt, componentOpt), capName, search, replace));
		add("/cap-clear", block("Remove the META-INF data of a CAP file.", 1, capName, capPkg));
		add("/cap-load-auth", block("Create a load token.", 3, opts(hashOpt, tokenSpecOpt, ivOpt, icvOpt, sdAidOpt, pkgOpt),
				token, capName));
		add("/cap-inst-auth", block("Create an install token.", 5, opts(hashOpt, tokenSpecOpt, sdAidOpt, pkgOpt, paramsOpt,
				InstallParameters.iiOpt, InstallParameters.ioOpt), token, capName, aid1, privileges));
		add("/cap-inst-reg-update", block("Create a registry update token.", 5,
				opts(hashOpt, tokenSpecOpt, sdAidOpt, extraditeOpt, newOwnerOpt), token, capName, oldRef, newRef));
		add("/cap-extradite-auth", block("Create an extradite token.", 5,
				opts(hashOpt, tokenSpecOpt, sdAidOpt, pkgOpt, newRefOpt, creatorOpt, clSdOpt), token, capName, aid1, aid2));
		add("/cap-delete-auth", block("Create a delete token.", 4,
				opts(hashOpt, tokenSpecOpt, sdAidOpt, pkgOpt, ateOpt, rcOpt, dapOpt), token, capName, aid1));
		add("/create-cipher-cap-file", block("Create a ciphered CAP file.", 3,
				opts(outOpt, cipherIvOpt, clSdOpt, searchOpt, replaceOpt, pkgOpt, componentOpt), capName, cipherKey));
		add("/start-timer", block("Start a timer (id 1..15, default the first free).", 0, number));
		add("/stop-timer", block("Stop a timer (default the current timer.id).", 0, number));
		add("/change-protocol", block("Change the protocol of the remote terminal.", 2, opts(nadOpt), data));
		add("/recho", block("Echo data through the remote terminal.", 1, data));
		add("/get-scr-execution-time", block("Print the SCR execution time.", 1, number));
		add("/start-scr-timer", block("Start the SCR timer.", 1, number));
		add("/stop-scr-timer", block("Stop the SCR timer.", 0));
		add("/get-scr-serial-no", block("Print the SCR serial number.", 0));
		add("/switch-swp-gate", block("Switch the SWP gate (0..4).", 1, number));
		add("/select-scr01-by-serial-number", block("Select an SCR01 reader.", 1, number));
		add("/set-scr-vtp-trigger", block("Set the VTP trigger (0..2.5 V).", 1, text));
		add("/set-scr-icc-trigger", block("Set the ICC trigger (0..40 mA).", 1, text));
		add("/set-scr01-trigger1", block("Set SCR01 trigger 1 to an internal signal.", 1, text));
		add("/set-scr01-trigger2", block("Set SCR01 trigger 2 to an internal signal.", 1, text));
		add("/start-mp-reader-timer", block("Start the MP reader timer.", 0));
		add("/stop-mp-reader-timer", block("Stop the MP reader timer.", 0));
		add("/start-mp500-timer", block("Start the MP500 timer.", 0));
		add("/stop-mp500-timer", block("Stop the MP500 timer.", 0));
		add("/set-swp-activation-time", block("Set the SWP activation time.", 1, number));
		add("/set-swp-act-sync-time", block("Set the SWP ACT sync time.", 1, number));
		add("/get-swp-activation-time", block("Print the SWP activation time.", 0));
		add("/get-swp-act-sync-time", block("Print the SWP ACT sync time.", 0));
		add("/exchange-warm-reset", block("Exchange an APDU with a warm reset.", 2, opts(warmModeOpt, tiOpt, tOpt), data));
		add("/modify-iso7816-protocol-params", block("Modify the ISO 7816 protocol parameters.", 1, number));
		add("/set-iso7816-clock-mode", block("Set the ISO 7816 clock mode.", 1, number));
		add("/scr01-set-vcc", block("Set VCC (0..6 V).", 1, text));
		add("/exchange-power-off", block("Exchange an APDU with power off; interface DWP | SWP | ISO7816 | SPI.", 3,
				opts(pipeOpt, tOpt, delayOpt, resetOpt, modeOpt), text, data));
		add("/send-hci-event", block("Send an HCI event.", 4, opts(nadOpt), byte1, byte2, byte3, data));
		add("/send-hci-data", block("Query (-q) or set a gate parameter.", 1, opts(queryOpt), text, data));
		add("/get-hci-event", block("Get the HCI events matching the filter.", 1, opts(nadOpt), filter));
		add("/get-hci-session-id", block("Print the HCI session id.", 0));
		add("/clear-hci-event", block("Clear the HCI events matching the filter.", 1, opts(nadOpt), filter));
		add("/get-last-event", block("Print the last event.", 1, opts(nadOpt)));
		add("/felica-polling", block("FeliCa polling.", 3, number, byte1, byte2));
		add("/set-scr-swp-rf-error-indicator", block("Set the SWP RF error indicator delay.", 1, byte1));
		add("/jrcp-prepare-tearing", block("Prepare tearing after a delay.", 2, opts(nadOpt, nodeOpt), number));
		add("/set-io-pin", block("Set the IO pins.", 2, opts(nadOpt), data));
		add("/set-default-nad", block("Set the default NAD (number or reader interface name).", 1, text));
		add("/send-jrcp-frames", block("Send raw JRCP frames.", 1, data));
		add("/reset-transaction-time", block("Reset the transaction time.", 0));
		add("/get-transaction-time", block("Print the transaction time.", 0));
		add("/switch-cl-gate", block("Switch the contactless gate.", 1, text));
		add("/modify-scr01-iso7816-timeout", block("Modify the SCR01 ISO 7816 timeout.", 1, number));
		add("/update-clf-protocol-param", block("Update CLF protocol parameters.", 2, text, data));
		add("/set-ifsc-ifsd-size", block("Set the IFSC/IFSD size (10..1000).", 1, number));
		add("/scr01-set-protocol-parameter", block("Set the SCR01 IFSC and IFSD of a protocol.", 3, text, number, number2));
		add("/scr01-set-guard-time", block("Set the SCR01 guard time.", 3, text, text2, text3));
		add("/scr01-set-logical-interface", block("Set an SCR01 logical interface parameter.", 2, text, number));
		add("/scr01-set-ifsc", block("Set the SCR01 IFSC.", 2, text, number));
		add("/interface-reset", block("Reset the secondary (contactless) interface.", 1, text));
		add("/set-nfcc", block("Set the NFCC mode.", 1, text));
		add("/end-of-apdu", block("Send the end-of-APDU notice.", 0));
		commandNames = (String[]) names.toArray(new String[0]);
	}

	private static OptionSet opts(Option... o) {
		return new OptionSet(o, null);
	}

	private static String[] commandNames;

	public String[] getCommands() {
		return commandNames;
	}

	public String getCommand(int id) {
		return id >= 0 && id < commandNames.length ? commandNames[id] : CMD_NOT_SUPPORTED;
	}

	// ---- execution -----------------------------------------------------------------------------

	private static void printData(byte[] b) {
		if (b != null)
			JCShell.println(Util.byteArrayToHexString(b));
	}

	/** The package word, null when none is given (CapFile then finds the package itself). */
	private static String pkgName(StringData d) {
		return d.getString().isEmpty() ? null : d.getString();
	}

	private static void needCard() {
		if (JCShell.card == null)
			throw new JCException(-8, null, "Not connected to a card, reset card first!");
	}

	public void execute(int mode, String cmd, int id, String[] argv) {
		String name = commandNames[id];
		if ((mode != RUN || !RAW.contains(name)) && !execute(mode, cmd, argv, specs.get(id)))
			return;
		try {
			run(name, cmd, argv);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		}
	}

	private void run(String name, String cmd, String[] argv) throws Exception {
		switch (name) {
		case "help":
		case "?":
			if (argv.length == 0)
				JCShell.println(api.helpCMDApi());
			else
				api.helpCMDApi(name, argv.length, argv);
			break;
		case "/quit":
			api.quitCMDApi(exitCode.getInt());
			break;
		case "/version":
			JCShell.println(api.versionCMDApi());
			break;
		case "/log":
			api.logCMDApi(cmd, argv);
			break;
		case "/echo":
			try {
				JCShell.println(api.echoCMDApi(argv));
			} finally {
				JCShell.revertChannels();
			}
			break;
		case "/printf":
			api.printfCMDApi(argv);
			break;
		case "/error":
			JCShell.error(api.errorCMDApi(argv));
			break;
		case "/expr":
		case "/glob":
			if (name.equals("/expr"))
				api.exprCMDApi(argv);
			else
				api.globCMDApi(argv);
			if (JCShell.scriptLevel == 0)
				JCShell.println(String.valueOf(JCShell.getVariable(2, JCShell.RETURN_VARIABLE)));
			break;
		case "/exec":
			runProcess(api.execCMDApi(argv, System.getProperty("user.dir")));
			break;
		case "/sleep":
			api.sleepCMDApi(ms.getLong());
			break;
		case "/identify":
			needCard();
			JCShellBasePluginApi.identifyCMDApi(JCShell.card, argv);
			break;
		case "/set-var":
			api.setVarCMDApi(globalOpt.isSet() ? 0 : 2, varName.getString(), varValue.getString());
			break;
		case "/list-vars":
			api.listVarsCMDApi();
			break;
		case "/clear-var":
			api.clearVarCMDApi();
			break;
		case "/register": {
			String cn = plugClass.getString();
			String aid = plugAid.getString();
			JCShellPlugin plugin;
			try {
				plugin = JCShellBasePluginApi.loadPlugin(cn);
			} catch (Throwable e) {
				JCShell.error("Failed to load plugin <" + cn + ">: " + e);
				break;
			}
			api.registerCMDApi(aid, nickname.getString(), JCApduData.parseData(aid), plugin, cn);
			break;
		}
		case "/applet": {
			String nick = nickname.getString();
			api.appletCMDApi(nick.isEmpty() ? 0 : 1, nick, reuseOpt.isSet(), updateOpt.isSet());
			break;
		}
		case "/term":
		case "/terminal":
			api.terminalCMDApi(termSpec);
			break;
		case "/close":
			api.closeCMDApi();
			break;
		case "/list-readers":
			api.listReadersCMDApi();
			break;
		case "/connect-device":
			api.connecttoDeviceAPI(text.getString(), gate.getString());
			break;
		case "/atr":
			api.atrCMDApi(nad.getInt());
			break;
		case "/reset":
			if (api.resetCMDApi(baudrate.getInt(), coldOpt.isSet(), waitOpt.isSet(), boardOpt.isSet(), nad.getInt())) {
				api.atrCheck();
				api.atrCMDApi(nad.getInt());
			}
			break;
		case "/send":
			send();
			break;
		case "/select":
			needCard();
			api.selectCMDApi(channel.getInt(), aid1.getData());
			break;
		case "/card":
			needCard();
			api.cardCMDApi(cmClass.getString(), aid1.getData(), !noAidOpt.isSet(), fciOpt.isSet());
			break;
		case "/channel":
			needCard();
			api.channelCMDApi(number.getInt());
			break;
		case "/manage-channel":
			needCard();
			api.manageChannelCMDApi(operation.getString(), number.getInt());
			break;
		case "/set-channel":
			api.setChannelCMDApi(number.getInt());
			break;
		case "/cap-info": {
			CapFile cap = api.capFileInfoCMDApi(capName.getString(), pkgName(capPkg));
			if (cap != null) {
				try {
					JCShell.println(cap.infoString());
				} catch (Exception e) {
					JCShell.error("Cannot read file <" + capName.getString() + ">: " + e);
				}
			}
			break;
		}
		case "/cap-sign":
			api.capSignCMDApi(token.getString(), tokenSpec.getString(), dapAlgOpt.isSet(), dapAlg.getString(),
					opt1.getData(), out.getString(), verifyOpt.isSet(), capName.getString(), pkgName(pkg), capName.getString());
			break;
		case "/cap-patch":
			api.capPatchCMDApi(capName.getString(), search.getString(), replace.getString(),
					out.getString(), pkg.getString(), component.getString());
			break;
		case "/cap-clear":
			api.capClearCMDApi(capName.getString(), pkgName(capPkg), capName.getString());
			break;
		case "/cap-load-auth":
			api.capLoadAuthCMDApi(hash.getString(), token.getString(), ivOpt.isSet(), opt1.getData(), icvOpt.isSet(),
					opt2.getData(), sdAid.getString(), tokenSpec.getString(), capName.getString(), pkgName(pkg));
			break;
		case "/cap-inst-auth":
			api.capInstAuthCMDApi(hash.getString(), token.getString(), aid1.getData(), privileges.getData(), opt1.getData(),
					sdAid.getString(), tokenSpec.getString(), capName.getString(), pkgName(pkg));
			break;
		case "/cap-inst-reg-update":
			api.capInstRegUpdateCMDApi(hash.getString(), token.getString(), capName.getString(), sdAid.getString(),
					opt1.getData(), oldRef.getData(), newRef.getData(),
					newOwnerOpt.isSet(), opt2.getData(), tokenSpec.getString());
			break;
		case "/cap-extradite-auth":
			api.capExtraditeAuthCMDApi(hash.getString(), token.getString(), aid1.getData(), aid2.getData(),
					newRefOpt.isSet(), opt1.getData(), creatorOpt.isSet(), opt2.getData(), clSdOpt.isSet(), opt3.getData(),
					sdAid.getString(), tokenSpec.getString(), capName.getString(), pkgName(pkg));
			break;
		case "/cap-delete-auth":
			api.capDeleteAuthCMDApi(hash.getString(), token.getString(), aid1.getData(), ateOpt.isSet(), opt1.getData(),
					rcOpt.isSet(), opt2.getData(), dapOpt.isSet(), opt3.getData(), sdAid.getString(), tokenSpec.getString(),
					capName.getString(), pkgName(pkg));
			break;
		case "/create-cipher-cap-file":
			api.createCipherCapFileApi(capName.getString(), cipherKey.getData(), out.getString(),
					cipherIvOpt.isSet(), opt3.getData(), text2.getString(), text3.getString(), pkg.getString(),
					component.getString());
			break;
		case "/start-timer":
			api.startTimerCMDApi(number.getInt() != 0, number.getInt());
			break;
		case "/stop-timer":
			api.stopTimerCMDApi(number.getInt() != 0 ? number.getInt() : Integer.parseInt(JCShell.getVariable("timer.id"), 16));
			break;
		case "/change-protocol":
			printData(api.changeProtocolCMDApi(nad.getInt(), data.getData()));
			break;
		case "/recho":
			api.rechoCMDApi(JCShell.getOpenTerminal(), data.getData());
			break;
		case "/get-scr-execution-time":
			JCShell.println(Integer.toString(api.getSCRExecutionTime(number.getInt())));
			break;
		case "/start-scr-timer":
			api.startSCRTimerCMDApi(number.getInt());
			break;
		case "/stop-scr-timer":
			JCShell.println(Integer.toString(api.stopSCRTimerCMDApi()));
			break;
		case "/get-scr-serial-no":
			JCShell.println(Integer.toString(api.getScrSerialNoCMDApi()));
			break;
		case "/switch-swp-gate":
			check(api.switchSWPGateApi(number.getInt()), cmd);
			break;
		case "/select-scr01-by-serial-number":
			api.selectSCR01BySerialNumberCMDApi(number.getInt());
			break;
		case "/set-scr-vtp-trigger":
			check(api.setSCRVTPTriggerCMDApi(0, text.getString()), cmd);
			break;
		case "/set-scr-icc-trigger":
			check(api.setSCRICCTriggerCMDApi(0, text.getString()), cmd);
			break;
		case "/set-scr01-trigger1":
			check(api.setSCR01Trigger1CMDApi(text.getString()), cmd);
			break;
		case "/set-scr01-trigger2":
			check(api.setSCR01Trigger2CMDApi(text.getString()), cmd);
			break;
		case "/start-mp-reader-timer":
			JCShell.println(Long.toString(api.startMPReaderTimer()));
			break;
		case "/stop-mp-reader-timer":
			JCShell.println(Long.toString(api.stopMPReaderTimer()));
			break;
		case "/start-mp500-timer":
			JCShell.println(Long.toString(api.startMP500ReaderTimer()));
			break;
		case "/stop-mp500-timer":
			JCShell.println(Long.toString(api.stopMP500ReaderTimer()));
			break;
		case "/set-swp-activation-time":
			check(api.setSWPActivationTimeCMDApi(number.getInt()), cmd);
			break;
		case "/set-swp-act-sync-time":
			check(api.setSWPACTSyncTimeCMDApi(number.getInt()), cmd);
			break;
		case "/get-swp-activation-time":
			JCShell.println(Integer.toString(api.getSWPActivationTimeCMDApi()));
			break;
		case "/get-swp-act-sync-time":
			JCShell.println(Integer.toString(api.getSWPACTSyncTimeCMDApi()));
			break;
		case "/exchange-warm-reset":
			printData(api.exchangeWarmResetCMDApi(warmModeOpt.isSet(), data.getData(), ti.getInt(), t.getInt()));
			break;
		case "/modify-iso7816-protocol-params":
			api.modifyISO7816ProtocolParamsCMD(number.getInt());
			break;
		case "/set-iso7816-clock-mode":
			api.setISO7816ClockModeCMD(number.getInt());
			break;
		case "/scr01-set-vcc":
			api.scr01_set_vccCMDApi(Double.parseDouble(text.getString()));
			break;
		case "/exchange-power-off":
			printData(api.exchangePowerOffCMDApi(Byte.valueOf((byte) pipe.getInt()), t.getInt(), delay.getInt(), resetOpt.isSet(),
					data.getData(), Byte.valueOf((byte) (modeOpt.isSet() ? number2.getInt() : -1)), text.getString()));
			break;
		case "/send-hci-event":
			printData(api.sendHCIEvent(nad.getInt(), (byte) byte1.getInt(), (byte) byte2.getInt(), (byte) byte3.getInt(), data.getData()));
			break;
		case "/send-hci-data":
			printData(api.sendHCIData(queryOpt.isSet(), !text.getString().isEmpty(), text.getString(),
					data.getData() == null ? new byte[0] : data.getData()));
			break;
		case "/get-hci-event":
			if (api.getHCIEvent(nad.getInt(), filter.getInt()) != null)
				JCShell.println(String.valueOf(JCShell.getVariable(0, "hci.eventresponse")));
			break;
		case "/get-hci-session-id":
			printData(api.getHCISessionID());
			break;
		case "/clear-hci-event":
			api.clearHCIEvent(nad.getInt(), filter.getInt());
			break;
		case "/get-last-event":
			printData(api.getLastEvent(nad.getInt()));
			break;
		case "/felica-polling":
			printData(api.felicaPolling((short) number.getInt(), (byte) byte1.getInt(), (byte) byte2.getInt()));
			break;
		case "/set-scr-swp-rf-error-indicator":
			check(api.setSCRSWPRFErrorIndicatorCMDApi((byte) byte1.getInt()), cmd);
			break;
		case "/jrcp-prepare-tearing":
			api.jrcpPrepareTearing(nad.getInt(), (short) number.getInt(), node.getInt());
			break;
		case "/set-io-pin":
			printData(api.setIOPinApi(nad.getInt(), data.getData()));
			break;
		case "/set-default-nad":
			if (text.getString().matches("(0[xX])?[0-9a-fA-F]+"))
				api.setDefaultNad((byte) JCShell.getInt(text.getString()));
			else
				api.setDefaultNad(text.getString());
			break;
		case "/send-jrcp-frames":
			printData(api.sendJRCPFrames(data.getData()));
			break;
		case "/reset-transaction-time":
			api.resetTransactionTimeApi();
			break;
		case "/get-transaction-time":
			api.getTransactionTimeApi();
			break;
		case "/switch-cl-gate":
			api.switchClGateApi(text.getString());
			break;
		case "/modify-scr01-iso7816-timeout":
			api.modifySCR01Iso7816Timeout(number.getLong());
			break;
		case "/update-clf-protocol-param":
			api.updateCLFProtocolParamCMDApi(text.getString(), data.getData());
			break;
		case "/set-ifsc-ifsd-size":
			JCShell.println(Integer.toString(api.setIfscIfsdSizeCMDApi(number.getInt())));
			break;
		case "/scr01-set-protocol-parameter":
			api.scr01SetProtocolParameterCMDApi(text.getString(), number.getInt(), number2.getInt());
			break;
		case "/scr01-set-guard-time":
			api.scr01SetGuardTimeCMDApi(text.getString(), text2.getString(), Double.parseDouble(text3.getString()));
			break;
		case "/scr01-set-logical-interface":
			api.scr01SetLogicalInterfaceCMDApi(text.getString(), number.getInt());
			break;
		case "/scr01-set-ifsc":
			api.scr01SetIfscCMDApi(text.getString(), number.getInt());
			break;
		case "/interface-reset":
			api.interfaceResetApi(text.getString());
			break;
		case "/set-nfcc":
			api.setNfccCMDApi(text.getString());
			break;
		case "/end-of-apdu":
			printData(api.endOfApduCMDApi());
			break;
		default:
			throw new IllegalArgumentException("Internal error - unhandled command: " + cmd);
		}
	}

	private static void check(boolean ok, String cmd) {
		if (!ok)
			JCShell.error(cmd + ": failed.");
	}

	/** Sends the APDU; at the prompt the exchange is shown even when tracing is off. */
	private void send() {
		if (!JCShell.trace && JCShell.scriptLevel == 0)
			JCShell.traceTerminal.setLog(new PrintWriter(JCShell.getOutputStream(), true));
		byte[] rsp;
		try {
			if (sendLenOpt.isSet())
				rsp = api.sendCMDApi(sendApdu.getData(), rawOpt.isSet(), nativeOpt.isSet(), sendTime.getString(), nad.getInt(), sendLen.getInt());
			else
				rsp = api.sendCMDApi(sendApdu.getData(), rawOpt.isSet(), nativeOpt.isSet(), sendTime.getString(), nad.getInt());
		} finally {
			if (!JCShell.trace)
				JCShell.traceTerminal.setLog(null);
		}
		if (expects.numberOfArgs() > 0)
			checkExpectedResult(expects, expectArg, rsp);
	}

	/** Copies the output of the program to the shell output and sets its exit status as return value. */
	private static void runProcess(Process p) throws IOException, InterruptedException {
		if (p == null)
			return;
		p.getOutputStream().close();
		copy(p.getInputStream());
		copy(p.getErrorStream());
		JCShell.setReturnValue(Integer.toString(p.waitFor()));
	}

	private static void copy(InputStream in) throws IOException {
		in.transferTo(JCShell.getOutputStream());
		JCShell.flush();
	}
}
