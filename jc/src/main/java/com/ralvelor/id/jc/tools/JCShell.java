package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.CardManager;
import com.ralvelor.id.jc.JCApplet;
import com.ralvelor.id.jc.JCException;
import com.ralvelor.id.jc.JCShellVersion;
import com.ralvelor.id.jc.JCTerminal;
import com.ralvelor.id.jc.JCard;
import com.ralvelor.id.jc.terminal.TraceJCTerminal;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shell: reads command lines from the console or a .jcsh script, substitutes ${name} variables,
 * and runs each command in the built-in plugin or the plugin of the current applet.
 */
public final class JCShell {

	/** Name of the variable that setReturnValue writes. */
	static final String RETURN_VARIABLE = "return.value";
	/** Marker file in the doc folder that records the accepted licence terms. */
	static final String LICENSE_AGREED = "license_agreed";

	/** Created first: terminals set variables when they are constructed. */
	public static Hashtable globalVariables = new Hashtable();
	public static Hashtable localVariables = new Hashtable();
	static TeePrintStream outMux = new TeePrintStream(new OutputStream[] { System.out });
	public static boolean debug, trace, commDetails, isJCOP3, scp03EncCounterCompatibilityOpt;
	public static boolean TOKENKEYRSA, TOKENKEYEC;
	public static SecureRandom secureRng;

	public static JCTerminal openTerminal;
	public static final TraceJCTerminal traceTerminal = new TraceJCTerminal();
	public static JCard card;
	public static CardManager cm;

	public static JCShellPlugin shellPlugin;
	public static JCShellPlugin appletPlugin;
	public static JCShellPlugin[] activePlugin = new JCShellPlugin[4];
	public static JCShellPlugin cmdPlugin;
	public static String cmd;
	public static int cmdNo;
	public static Hashtable nameToPlugin = new Hashtable();
	public static Hashtable aidToPlugin = new Hashtable();
	public static ClassLoader customLoader;

	/** Entry i holds the variables of script level i while a deeper level runs. */
	public static Scope[] scopeStack = new Scope[8];
	public static int scriptLevel, scriptLineNo;
	public static String scriptName;
	private static File scriptFile;
	/** Set by error(); a script stops after a command that reported an error. */
	private static boolean errorSeen;
	private static int savedChannels = -1;

	/** The saved state of an enclosing script level. */
	public static class Scope {
		public Hashtable variables;
		String name;
		File file;
		int lineNo;
	}

	/** A list of words held as one variable value. */
	public static class ShellArgs {
		private final Vector words = new Vector();

		public ShellArgs(String[] args) {
			if (args != null)
				words.addAll(Arrays.asList(args));
		}

		public int size() {
			return words.size();
		}

		/** Replaces the words from..to-1 with insert. */
		public void spliceRange(int from, int to, String[] insert) {
			words.subList(from, to).clear();
			words.addAll(from, Arrays.asList(insert));
		}

		public String takeAt(int i) {
			return (String) words.remove(i);
		}

		public String toString() {
			return String.join(" ", words);
		}
	}

	static {
		outMux.targetFlags = 3;
		traceTerminal.init(new NotConnectedTerminal());
		shellPlugin = new JCShellBasePlugin();
		globalVariables.put("logfile.list", new ShellArgs(null));
	}

	private JCShell() {
	}

	public static void main(String[] args) throws IOException {
		int i = 0;
		for (; i < args.length && args[i].startsWith("-"); i++) {
			if (args[i].equals("-t") || args[i].equals("--trace"))
				trace = true;
			else if (args[i].equals("-d") || args[i].equals("--debug"))
				debug = true;
			else if (args[i].equals("-v") || args[i].equals("--verbose"))
				commDetails = true;
			else if (args[i].equals("--scp03-enc-counter-compat"))
				scp03EncCounterCompatibilityOpt = true;
			else {
				System.err.println("usage: JCShell [-t|--trace] [-d|--debug] [-v|--verbose] [--scp03-enc-counter-compat] [script [args...]]");
				System.exit(2);
			}
		}
		checkLicense();
		if (trace)
			traceTerminal.setLog(new PrintWriter(outMux, true));
		println(getVersion());
		if (i < args.length) {
			File f = findScript(args[i]);
			if (f == null)
				exit(1, "Script not found: " + args[i]);
			runScript(f, Arrays.copyOfRange(args, i + 1, args.length));
			exit(errorSeen ? 1 : 0, null);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (;;) {
			print((appletPlugin == null ? "" : appletPlugin.getNickName()) + "> ");
			flush();
			String line = in.readLine();
			if (line == null)
				exit(0, "Bye");
			runCommand(line);
		}
	}

	/** Shows the licence dialog until acceptance is recorded in the doc folder. */
	static void checkLicense() throws IOException {
		File agreed = new File(getDocFolderPath(), LICENSE_AGREED);
		if (agreed.exists())
			return;
		try {
			LicensePanel.showLicenseDialog();
		} catch (HeadlessException e) {
			exit(1, "The licence terms must be agreed to once in a graphical session.");
		} catch (JCException e) {
			exit(1, e.getMessage());
		}
		if (!agreed.exists())
			exit(0, "License agreement not accepted. Closing JCShell.");
	}

	// ---- command execution --------------------------------------------------------------------

	/** Runs one command line; failures are reported through error(). */
	static void runCommand(String line) {
		if (line.trim().startsWith("#"))
			return;
		String[] w;
		try {
			w = splitWords(substitute(line));
		} catch (IllegalArgumentException e) {
			error(e.getMessage());
			return;
		}
		if (w.length == 0)
			return;
		String[] argv = Arrays.copyOfRange(w, 1, w.length);
		if (!findCommand(w[0])) {
			File f = findScript(w[0]);
			if (f != null)
				runScript(f, argv);
			else
				error("Unknown command: " + w[0]);
			return;
		}
		try {
			cmdPlugin.execute(JCShellPlugin.RUN, cmd, cmdNo, argv);
		} catch (Throwable t) {
			error(cmd + ": " + (t.getMessage() != null ? t.getMessage() : t.toString()));
		} finally {
			flush();
		}
	}

	/** Looks the name up in the built-in plugin, then in the current applet plugin. */
	public static boolean findCommand(String name) {
		JCShellPlugin[] plugins = { shellPlugin, appletPlugin };
		for (int p = 0; p < plugins.length; p++) {
			String[] cmds = plugins[p] == null ? null : plugins[p].getCommands();
			for (int i = 0; cmds != null && i < cmds.length; i++)
				if (name.equals(cmds[i])) {
					cmdPlugin = plugins[p];
					cmd = name;
					cmdNo = i;
					return true;
				}
		}
		return false;
	}

	/** Replaces each ${name} by the variable's value. */
	static String substitute(String line) {
		StringBuilder sb = new StringBuilder();
		int at = 0, start;
		while ((start = line.indexOf("${", at)) >= 0) {
			int end = line.indexOf('}', start);
			if (end < 0)
				throw new IllegalArgumentException("Missing } after " + line.substring(start));
			String name = line.substring(start + 2, end);
			String value = getVariable(name);
			if (value == null && appletPlugin != null)
				value = appletPlugin.getSpecialVariable(name);
			if (value == null)
				value = Environment.getProperty(name);
			if (value == null)
				throw new IllegalArgumentException("Undefined variable: " + name);
			sb.append(line, at, start).append(value);
			at = end + 1;
		}
		return sb.append(line.substring(at)).toString();
	}

	/**
	 * Splits at blanks. Double quotes protect blanks; the quotes around a whole word are removed, those
	 * opened inside a word are kept.
	 */
	static String[] splitWords(String line) {
		List words = new ArrayList();
		int i = 0, n = line.length();
		while (i < n) {
			if (Character.isWhitespace(line.charAt(i))) {
				i++;
				continue;
			}
			boolean whole = line.charAt(i) == '"';
			StringBuilder sb = new StringBuilder();
			boolean quoted = false;
			for (; i < n && (quoted || !Character.isWhitespace(line.charAt(i))); i++) {
				char c = line.charAt(i);
				if (c == '"') {
					quoted = !quoted;
					if (whole)
						continue;
				}
				sb.append(c);
			}
			if (quoted)
				throw new IllegalArgumentException("Missing closing quote");
			words.add(sb.toString());
		}
		return (String[]) words.toArray(new String[0]);
	}

	/** The script file for a name, as given or with .jcsh added, also beside the running script. */
	static File findScript(String name) {
		String[] names = name.endsWith(".jcsh") ? new String[] { name } : new String[] { name + ".jcsh", name };
		for (int i = 0; i < names.length; i++) {
			File f = new File(names[i]);
			if (!f.isAbsolute() && !f.isFile() && scriptFile != null)
				f = new File(scriptFile.getAbsoluteFile().getParentFile(), names[i]);
			if (f.isFile())
				return f;
		}
		return null;
	}

	/** Runs a script on a new variable level; ${1}.. hold its arguments, its return value goes to the caller. Stops at the first error. */
	static void runScript(File f, String[] args) {
		List lines;
		try {
			lines = Files.readAllLines(f.toPath());
		} catch (IOException e) {
			error("Cannot read script " + f + ": " + e);
			return;
		}
		if (scriptLevel > 0) {
			if (scriptLevel >= scopeStack.length)
				scopeStack = Arrays.copyOf(scopeStack, scopeStack.length * 2);
			Scope s = scopeStack[scriptLevel] = new Scope();
			s.variables = localVariables;
			s.name = scriptName;
			s.file = scriptFile;
			s.lineNo = scriptLineNo;
		}
		scriptLevel++;
		localVariables = new Hashtable();
		scriptName = f.getPath();
		scriptFile = f;
		for (int i = 0; i < args.length; i++)
			localVariables.put(Integer.toString(i + 1), args[i]);
		try {
			for (scriptLineNo = 0; scriptLineNo < lines.size(); scriptLineNo++) {
				errorSeen = false;
				runCommand((String) lines.get(scriptLineNo));
				if (errorSeen) {
					println(scriptName + "[" + (scriptLineNo + 1) + "]: script stopped.");
					break;
				}
			}
		} finally {
			Object rv = localVariables.get(RETURN_VARIABLE);
			Scope s = --scriptLevel > 0 ? scopeStack[scriptLevel] : new Scope();
			localVariables = s.variables == null ? new Hashtable() : s.variables;
			scriptName = s.name;
			scriptFile = s.file;
			scriptLineNo = s.lineNo;
			if (rv != null)
				setReturnValue(rv);
		}
	}

	// ---- output -------------------------------------------------------------------------------

	public static void print(String s) {
		outMux.print(s);
	}

	public static void println(String s) {
		outMux.println(s);
	}

	public static void error(String s) {
		errorSeen = true;
		outMux.println(s);
		outMux.flush();
	}

	public static void flush() {
		outMux.flush();
	}

	public static OutputStream getOutputStream() {
		return outMux;
	}

	/** Bit 1 = console, bit 2 = log files. */
	public static void setChannels(int channels) {
		outMux.targetFlags = channels;
	}

	/** "-c <0..3>" in front of the words selects the output channels for this command only. */
	public static int checkChannel(String[] args) {
		if (args.length < 2 || !args[0].equals("-c") || !args[1].matches("[0-3]"))
			return 0;
		savedChannels = outMux.targetFlags;
		setChannels(args[1].charAt(0) - '0');
		return 2;
	}

	public static void revertChannels() {
		if (savedChannels >= 0)
			setChannels(savedChannels);
		savedChannels = -1;
	}

	public static void printJCShellDebugMessage(boolean show, String msg) {
		if (show && debug)
			println(msg);
	}

	public static void printDebugMessage(String msg) {
		printJCShellDebugMessage(true, msg);
	}

	public static boolean isTraceEnabled() {
		return trace;
	}

	/** Pads to |width|: a positive width pads on the right, a negative one on the left; cut truncates. */
	public static String pad(String s, int width, boolean cut) {
		int w = Math.abs(width);
		if (s.length() >= w)
			return cut ? s.substring(0, w) : s;
		String fill = " ".repeat(w - s.length());
		return width < 0 ? fill + s : s + fill;
	}

	/** Lays the items out column by column within width, columns gap separators apart. */
	public static String formatStrings(String[] items, int gap, int width, String sep) {
		int w = 1;
		for (int i = 0; i < items.length; i++)
			w = Math.max(w, items[i].length());
		int colWidth = w + gap * sep.length();
		int cols = Math.max(1, (width + gap * sep.length()) / colWidth);
		int rows = (items.length + cols - 1) / cols;
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols && c * rows + r < items.length; c++) {
				if (c > 0)
					sb.append(sep.repeat(gap));
				boolean last = c == cols - 1 || (c + 1) * rows + r >= items.length;
				sb.append(last ? items[c * rows + r] : pad(items[c * rows + r], w, false));
			}
			if (r < rows - 1)
				sb.append('\n');
		}
		return sb.toString();
	}

	// ---- variables ----------------------------------------------------------------------------

	/** Scope 0 is the global table; any other scope is the current script level (global at level 0). */
	public static void setVariable(int scope, String name, Object value) {
		Hashtable t = scope == 0 || scriptLevel == 0 ? globalVariables : localVariables;
		if (value == null)
			t.remove(name);
		else
			t.put(name, value);
	}

	public static void setVariable(String name, String value) {
		setVariable(2, name, value);
	}

	public static Object getVariable(int scope, String name) {
		if (scope == 0)
			return globalVariables.get(name);
		if (scope == 2)
			return (scriptLevel == 0 ? globalVariables : localVariables).get(name);
		return lookup(name);
	}

	/** Searches the current level, the enclosing levels outwards, then the global table. */
	public static String getVariable(String name) {
		Object v = lookup(name);
		return v == null ? null : v.toString();
	}

	private static Object lookup(String name) {
		Object v = scriptLevel > 0 ? localVariables.get(name) : null;
		for (int i = scriptLevel - 1; v == null && i > 0; i--)
			v = scopeStack[i].variables.get(name);
		return v != null ? v : globalVariables.get(name);
	}

	/** Clears the current level; the global level keeps logfile.list. */
	public static void clearVariables() {
		if (scriptLevel > 0) {
			localVariables.clear();
			return;
		}
		Object logs = globalVariables.get("logfile.list");
		globalVariables.clear();
		globalVariables.put("logfile.list", logs);
	}

	public static void setReturnValue(Object value) {
		setVariable(2, RETURN_VARIABLE, value);
	}

	/** Decimal or 0x-prefixed hex, optionally signed. */
	public static int getInt(String s) {
		return (int) parseLong(s);
	}

	private static long parseLong(String s) {
		s = s.trim();
		boolean neg = s.startsWith("-");
		if (neg || s.startsWith("+"))
			s = s.substring(1);
		long v = s.startsWith("0x") || s.startsWith("0X") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s);
		return neg ? -v : v;
	}

	/** Reads the decimal digits at pos into out[0]; returns the index after them. */
	public static int scanInt(String s, int pos, int[] out) {
		int v = 0;
		for (; pos < s.length() && Character.isDigit(s.charAt(pos)); pos++)
			v = v * 10 + s.charAt(pos) - '0';
		out[0] = v;
		return pos;
	}

	private static final Pattern EXPR_TOKEN = Pattern.compile("0[xX][0-9a-fA-F]+|\\d+|<<|>>|<=|>=|==|!=|&&|\\|\\||[-+*/%&|^~!<>()]");
	private static final String[][] EXPR_LEVELS = { { "||" }, { "&&" }, { "|" }, { "^" }, { "&" }, { "==", "!=" },
			{ "<", "<=", ">", ">=" }, { "<<", ">>" }, { "+", "-" }, { "*", "/", "%" } };

	/**
	 * Evaluates the integer expression in tokens from index pos, with operators of precedence level
	 * and above (1 = all: || && | ^ & == != < <= > >= << >> + - * / %, unary - + ~ !, parentheses).
	 */
	public static Object evalExpr(int level, Vector tokens, int pos) {
		StringBuilder sb = new StringBuilder();
		for (int i = pos; i < tokens.size(); i++)
			sb.append(tokens.elementAt(i)).append(' ');
		List t = new ArrayList();
		Matcher m = EXPR_TOKEN.matcher(sb);
		for (int at = 0; at < sb.length();) {
			if (Character.isWhitespace(sb.charAt(at)))
				at++;
			else if (m.find(at) && m.start() == at) {
				t.add(m.group());
				at = m.end();
			} else
				throw new IllegalArgumentException("Bad expression at: " + sb.substring(at).trim());
		}
		int[] p = { 0 };
		long v = evalLevel(t, p, level);
		if (p[0] < t.size())
			throw new IllegalArgumentException("Bad expression at: " + t.get(p[0]));
		return Long.toString(v);
	}

	private static long evalLevel(List t, int[] p, int level) {
		if (level > EXPR_LEVELS.length)
			return evalUnary(t, p);
		long v = evalLevel(t, p, level + 1);
		while (p[0] < t.size() && Arrays.asList(EXPR_LEVELS[level - 1]).contains(t.get(p[0]))) {
			String op = (String) t.get(p[0]++);
			long r = evalLevel(t, p, level + 1);
			switch (op) {
			case "||": v = (v != 0 || r != 0) ? 1 : 0; break;
			case "&&": v = (v != 0 && r != 0) ? 1 : 0; break;
			case "|": v |= r; break;
			case "^": v ^= r; break;
			case "&": v &= r; break;
			case "==": v = v == r ? 1 : 0; break;
			case "!=": v = v != r ? 1 : 0; break;
			case "<": v = v < r ? 1 : 0; break;
			case "<=": v = v <= r ? 1 : 0; break;
			case ">": v = v > r ? 1 : 0; break;
			case ">=": v = v >= r ? 1 : 0; break;
			case "<<": v <<= r; break;
			case ">>": v >>= r; break;
			case "+": v += r; break;
			case "-": v -= r; break;
			case "*": v *= r; break;
			case "/": v /= r; break;
			default: v %= r;
			}
		}
		return v;
	}

	private static long evalUnary(List t, int[] p) {
		if (p[0] >= t.size())
			throw new IllegalArgumentException("Incomplete expression");
		String s = (String) t.get(p[0]++);
		switch (s) {
		case "-": return -evalUnary(t, p);
		case "+": return evalUnary(t, p);
		case "~": return ~evalUnary(t, p);
		case "!": return evalUnary(t, p) == 0 ? 1 : 0;
		case "(":
			long v = evalLevel(t, p, 1);
			if (p[0] >= t.size() || !t.get(p[0]++).equals(")"))
				throw new IllegalArgumentException("Missing )");
			return v;
		default:
			if (!Character.isDigit(s.charAt(0)))
				throw new IllegalArgumentException("Bad expression at: " + s);
			return parseLong(s);
		}
	}

	// ---- terminal and card --------------------------------------------------------------------

	public static JCTerminal getOpenTerminal() {
		return openTerminal;
	}

	public static TraceJCTerminal getTraceTerminal() {
		return traceTerminal;
	}

	/** Closes the open terminal; the trace terminal falls back to the not-connected one. */
	public static void closeTerminal() {
		traceTerminal.init(new NotConnectedTerminal());
		openTerminal = null;
		card = null;
		cm = null;
		appletPlugin = null;
		Arrays.fill(activePlugin, null);
	}

	/** Selects the applet and puts the plugin registered for its AID (if any) on stage. */
	public static byte[] selectApplet(JCard c, byte[] aid) {
		byte[] rsp = new JCApplet(c, aid).select();
		JCShellPlugin p = (JCShellPlugin) aidToPlugin.get(Util.byteArrayToHexString(aid));
		if (p == null)
			appletPlugin = null;
		else
			new JCShellBasePluginApi().appletCMDApi(1, p.getNickName(), false, false);
		return rsp;
	}

	/** 1 Windows, 4 Linux, 5 macOS, 0 other. */
	public static int getOS() {
		String os = System.getProperty("os.name").toLowerCase();
		return os.startsWith("windows") ? 1 : os.startsWith("linux") ? 4 : os.startsWith("mac") ? 5 : 0;
	}

	public static void generateSecureRng() {
		secureRng = new SecureRandom();
	}

	/**
	 * Opens the private key of a token: "pkcs11:<library>", "windows", a PKCS#12 file or a PKCS#8
	 * file (DER or PEM); tokenSpec is the PIN or password. Returns the RSA modulus and private exponent,
	 * each length-prefixed, or the EC private value as hex and sets TOKENKEYRSA or TOKENKEYEC; null on failure.
	 */
	public static String openToken(String token, String tokenSpec) {
		TOKENKEYRSA = TOKENKEYEC = false;
		char[] pin = tokenSpec == null ? new char[0] : tokenSpec.toCharArray();
		try {
			PrivateKey key;
			if (token.startsWith("pkcs11:") || token.equals("windows")) {
				KeyStore ks = token.equals("windows") ? KeyStore.getInstance("Windows-MY")
						: KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11").configure("--name=token\nlibrary=" + token.substring(7)));
				ks.load(null, pin);
				key = firstKey(ks, pin);
			} else {
				byte[] data = Files.readAllBytes(new File(token).toPath());
				String text = new String(data, StandardCharsets.ISO_8859_1);
				if (text.contains("-----BEGIN PRIVATE KEY-----"))
					data = Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]+-----", ""));
				try {
					KeyStore ks = KeyStore.getInstance("PKCS12");
					ks.load(new ByteArrayInputStream(data), pin);
					key = firstKey(ks, pin);
				} catch (IOException notPkcs12) {
					PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
					try {
						key = KeyFactory.getInstance("RSA").generatePrivate(spec);
					} catch (Exception notRsa) {
						key = KeyFactory.getInstance("EC").generatePrivate(spec);
					}
				}
			}
			if (key instanceof RSAPrivateKey) {
				TOKENKEYRSA = true;
				return lengthPrefixed(((RSAPrivateKey) key).getModulus()) + lengthPrefixed(((RSAPrivateKey) key).getPrivateExponent());
			}
			if (key instanceof ECPrivateKey) {
				TOKENKEYEC = true;
				int len = (((ECPrivateKey) key).getParams().getCurve().getField().getFieldSize() + 7) / 8;
				return Util.byteArrayToHexString(unsigned(((ECPrivateKey) key).getS(), len));
			}
			error("No RSA or EC private key in token " + token);
		} catch (Exception e) {
			error("Cannot open token " + token + ": " + e);
		}
		return null;
	}

	/** v as at least len unsigned big-endian bytes. */
	private static byte[] unsigned(BigInteger v, int len) {
		byte[] s = v.toByteArray();
		int n = s[0] == 0 && s.length > 1 ? s.length - 1 : s.length;
		byte[] out = new byte[Math.max(len, n)];
		System.arraycopy(s, s.length - n, out, out.length - n, n);
		return out;
	}

	/** Hex of v with its length in front: the byte 80 for 128 bytes, else two bytes (as CryptoHelper.rsaSignLengthPrefixed reads it). */
	private static String lengthPrefixed(BigInteger v) {
		byte[] b = unsigned(v, 0);
		return (b.length == 0x80 ? "80" : String.format("%04X", b.length)) + Util.byteArrayToHexString(b);
	}

	private static PrivateKey firstKey(KeyStore ks, char[] pin) throws Exception {
		for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
			String alias = (String) e.nextElement();
			if (ks.isKeyEntry(alias))
				return (PrivateKey) ks.getKey(alias, pin);
		}
		return null;
	}

	// ---- plugins ------------------------------------------------------------------------------

	public static Hashtable getNameToPlugin() {
		return nameToPlugin;
	}

	public static Hashtable getAidToPlugin() {
		return aidToPlugin;
	}

	public static ClassLoader getClassLoader() {
		return customLoader;
	}

	/** No event listeners are attached to this shell, so no event is taken over. */
	public static boolean sendEvent(int id, Object data) {
		return false;
	}

	// ---- licence, files, version, exit --------------------------------------------------------

	/**
	 * The "doc" folder of the installation: the first one found walking up from the location of
	 * these classes (class folder or jar).
	 */
	public static String getDocFolderPath() {
		try {
			File dir = new File(JCShell.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsoluteFile();
			for (; dir != null; dir = dir.getParentFile())
				if (new File(dir, "doc").isDirectory())
					return new File(dir, "doc").getPath();
		} catch (Exception e) {
		}
		return new File("doc").getAbsolutePath();
	}

	public static String readFileContent(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static void createLicenseAgreed(String docFolder) throws IOException {
		Files.write(new File(docFolder, LICENSE_AGREED).toPath(),
				("Licence terms accepted " + new java.util.Date() + "\n").getBytes(StandardCharsets.UTF_8));
	}

	public static String getFileExtension(File f) {
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return dot < 0 ? "" : n.substring(dot + 1);
	}

	public static String getVersion() {
		return "JCShell " + JCShellVersion.JC_VERSION_DISPLAY + ", " + JCShellVersion.JC_BUILD;
	}

	/** Closes the terminal and log files and ends the program. */
	public static void exit(int code, String msg) {
		if (msg != null)
			println(msg);
		try {
			closeTerminal();
		} catch (Throwable t) {
		}
		outMux.flush();
		outMux.targetFlags = 2;
		outMux.close();
		System.exit(code);
	}
}
