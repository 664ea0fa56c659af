package com.ralvelor.id.jc.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvelor.id.jc.CapFile;
import com.ralvelor.id.jc.JCInfo;
import com.ralvelor.id.stubs.simulator.CardSimulator;
import com.ralvelor.id.stubs.simulator.SimulatedCard;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 6, 8 (ATR decoding), 9 and 10 through the shell's command execution. */
class ShellCommandsTest {
	@TempDir
	File dir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeEach
	void capture() {
		JCShell.outMux.primary = out;
		JCShell.clearVariables();
	}

	@AfterEach
	void restore() {
		JCShell.outMux.primary = System.out;
		JCShell.closeTerminal();
	}

	private String run(String... lines) {
		out.reset();
		for (String line : lines)
			JCShell.runCommand(line);
		return out.toString();
	}

	private String path(String name) {
		return new File(dir, name).getPath();
	}

	@Test
	void helpGivesTheUsageOfEveryCommand() {
		String[] cmds = JCShell.shellPlugin.getCommands();
		assertTrue(run("help").contains("/set-var"));
		for (String c : cmds) {
			String usage = run("? " + c), help = run("help " + c);
			assertTrue(usage.startsWith("usage: " + c), c + ": " + usage);
			assertTrue(help.startsWith(usage.trim()) && help.length() > usage.length(), c + ": " + help);
		}
		assertEquals(JCShell.getVersion(), run("/version").trim());
	}

	@Test
	void variablesEchoPrintfExprAndTimers() {
		assertEquals("a=5 two  words x\"y z\" \n", run("/set-var a 5", "/echo a=${a} \"two  words\" x\"y z\""));
		assertTrue(run("/list-vars").contains("a=5"));
		assertEquals("00ff|ab |-3", run("/printf \"%04x|%-3s|%d\" 255 ab -3"));
		assertEquals("16", run("/expr (${a} + 3) * 2").trim());
		assertEquals("16", JCShell.getVariable(JCShell.RETURN_VARIABLE));
		assertEquals("hi", run("/exec echo hi").trim());
		run("/start-timer 5", "/sleep 20", "/stop-timer");
		assertTrue(Integer.parseInt(JCShell.getVariable("timer.execution.time")) >= 20);
		run("/clear-var");
		assertNull(JCShell.getVariable("a"));
	}

	@Test
	void stoppingATimerThatIsNotRunningIsReported() {
		assertEquals("Timer id 0x7 is not running", run("/stop-timer 7").trim());
		assertEquals("Timer id 0x5 is not running", run("/start-timer 3", "/stop-timer 5").trim());
		assertEquals("", run("/stop-timer 3"));
	}

	@Test
	void nestedScriptsHaveTheirOwnScopeAndReturnAValue() throws Exception {
		Files.writeString(new File(dir, "inner.jcsh").toPath(), "/set-var x inner-${1}\n/echo inner x=${x} y=${y}\n/expr ${2} * 3\n");
		Files.writeString(new File(dir, "outer.jcsh").toPath(), "/set-var x outer\n/set-var y why\ninner A 7\n/echo outer x=${x} rv=${return.value}\n");
		String s = run(path("outer"));
		assertEquals("inner x=inner-A y=why \nouter x=outer rv=21 \n", s);
		assertEquals(0, JCShell.scriptLevel);
		assertTrue(run("/echo ${x}").startsWith("Undefined variable: x"));
	}

	@Test
	void outputGoesToTheLogFile() throws Exception {
		run("/log 3 +" + path("out.log"), "/echo logged", "/log 1 -", "/echo not-logged");
		String log = Files.readString(new File(dir, "out.log").toPath());
		assertTrue(log.contains("logged") && !log.contains("not-logged"), log);
	}

	@Test
	void pluginIsRegisteredForAnAidAndSwitchedTo() {
		assertTrue(run("/register Crypto crypto").contains("Missing argument: aid"));
		String s = run("/register OPApplet op A000000151000000", "/applet");
		assertTrue(s.contains("A000000151000000") && s.contains("OPAppletPlugin"), s);
		run("/applet op");
		assertEquals("op", JCShell.appletPlugin.getNickName());
		assertTrue(run("help").contains("set-key"));
		assertTrue(run("/applet nosuch").contains("No applet plugin with nickname \"nosuch\""));
		JCShell.appletPlugin = null;
		JCShell.nameToPlugin.clear();
		JCShell.aidToPlugin.clear();
	}

	@Test
	void capFileToolsWriteAndReadTheirMetaInf() throws Exception {
		String cap = TestCapFiles.minimalCap(dir).getPath(), rsa = path("rsa.p8");
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair pair = g.generateKeyPair();
		Files.write(new File(rsa).toPath(), pair.getPrivate().getEncoded());
		String info = run("/cap-info " + cap);
		assertTrue(info.contains("A00000000101") && info.contains("A0000000620101 (javacard.framework)"), info);
		assertTrue(run("/cap-sign " + rsa + " " + cap).contains("AID or signature for DAP block missing"));
		String s = run("/cap-sign -i A000000151000000 -a RSAGP211 " + rsa + " " + cap);
		CapFile signed = new CapFile(cap, null);
		byte[] dap = signed.getEncodedDapBlocks();
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(signed.getLoadFileDataHash());
		assertTrue(verifier.verify(Arrays.copyOfRange(dap, dap.length - 128, dap.length))); // RSA DAP over the load file data hash
		s += run("/cap-load-auth " + rsa + " " + cap,
				"/cap-inst-auth " + rsa + " " + cap + " A00000000101 00", "/cap-extradite-auth " + rsa + " " + cap + " A00000000101 A000000151000000",
				"/cap-delete-auth " + rsa + " " + cap + " A00000000101", "/cap-inst-reg-update " + rsa + " " + cap + " A00000000101 A00000000102");
		assertFalse(s.contains("/cap-") || s.contains("Cannot") || s.contains("Invalid"), s);
		info = run("/cap-info " + cap);
		for (String part : new String[] { "RSA_GP 2.1.1", "Load Token      :     1", "Install Token   :     1", "Extradite Token   :     2", "Delete Token   :     1" })
			assertTrue(info.contains(part), part + " in " + info);
		run("/cap-patch -o " + path("p.cap") + " " + cap + " A00000000101 A00000000102",
				"/create-cipher-cap-file -o " + path("c.cap") + " " + path("p.cap") + " 404142434445464748494A4B4C4D4E4F");
		assertTrue(run("/cap-info " + path("p.cap")).contains("A00000000102"));
		assertTrue(run("/cap-info " + path("c.cap")).contains("LFDBH"));
		run("/cap-clear " + cap);
		assertTrue(run("/cap-info " + cap).contains("DAP block(s)        :     none"));
	}

	@Test
	void atrIsDecodedWithTheJcInfoTexts() throws Exception {
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try {
				new CardSimulator(new SimulatedCard(2)).serve(server);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			String s = run("/term Remote|localhost:" + server.getLocalPort(), "/reset");
			assertTrue(s.contains("ATR: 3B8880010073C8400000900062") && s.contains("T = 0") && s.contains("T = 1"), s);
			assertTrue(run("/send 00A4040000").contains("Status: No error"));
			assertEquals("Wrong length", JCInfo.INFO.findString("apdu.status.6700"));
		} finally {
			run("/close");
			server.close();
		}
	}

	@Test
	void errorsAreReportedAndTheShellGoesOn() {
		assertEquals("Unknown command: /nosuch", run("/nosuch").trim());
		assertTrue(run("/set-var").contains("Missing argument"));
		assertEquals("/expr: / by zero", run("/expr 1 / 0").trim());
		assertEquals("Undefined variable: nope", run("/echo ${nope}").trim());
		assertEquals("ok", run("/echo ok").trim());
	}
}
