package com.ralvelor.id.jc.tools;

import static com.ralvelor.id.jc.tools.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvelor.id.stubs.simulator.CardSimulator;
import com.ralvelor.id.stubs.simulator.SimulatedCard;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** GlobalPlatform card management (jobs 13-24) from /card on, over the Remote terminal to the card simulator stand-in. */
class CardManagementCommandsTest {
	static final String KEY = "404142434445464748494A4B4C4D4E4F", NEW_KEY = "505152535455565758595A5B5C5D5E5F";
	ServerSocket server;

	/** Starts a stand-in card speaking SCP02 or SCP03, opens the Remote terminal to it and selects the card manager. */
	void card(int scp) throws IOException {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		CardSimulator simulator = new CardSimulator(new SimulatedCard(scp));
		Thread t = new Thread(() -> {
			try {
				simulator.serve(server);
			} catch (IOException e) {
				// closed at the end of the test
			}
		});
		t.setDaemon(true);
		t.start();
		String said = run("/term Remote|localhost:" + server.getLocalPort(), "/reset", "/card");
		assertTrue(JCShell.appletPlugin != null && "cm".equals(JCShell.appletPlugin.getNickName()), said);
	}

	@AfterEach
	void close() throws IOException {
		run("/close");
		server.close();
	}

	static String keySet(int kvn, String type, String key) {
		return kvn + "/1/" + type + "/" + key + " " + kvn + "/2/" + type + "/" + key + " " + kvn + "/3/" + type + "/" + key;
	}

	@Test
	void offCardKeyStore() throws IOException {
		card(2);
		String said = run("set-key " + keySet(48, "DES-ECB", NEW_KEY), "delete-key 48/2", "print-key");
		assertTrue(said.contains("48/1/DES-ECB/" + NEW_KEY) && said.contains("48/3/DES-ECB/" + NEW_KEY), said);
		assertFalse(said.contains("48/2/"), said);
	}

	@ParameterizedTest
	@CsvSource({ "2, SCP 02 option 15", "3, SCP 03 option 10" })
	void authenticateAndSendThroughTheChannel(int scp, String protocol) throws IOException {
		card(scp);
		String said = run("auth mac", "session-info", "send 80CA00E000 *9000");
		assertTrue(said.contains("Secure Channel Protocol : " + protocol) && said.contains("Security Level          : C-MAC"), said);
		assertTrue(said.contains("=> 84 CA 00 E0 08") && said.contains("Status: No error"), said); // MAC checked by the card
		said = run("init-update 255", "ext-auth enc", "session-info", "put-data 0042 A1A2A3", "get-data 0042");
		assertTrue(said.contains("C-MAC and C-ENC") && said.contains("4203A1A2A39000"), said); // data decrypted by the card
	}

	@Test
	void wrongKeyFailsAuthentication() throws IOException {
		card(2);
		String said = run("set-key " + keySet(255, "DES-ECB", NEW_KEY), "auth mac", "session-info");
		assertTrue(said.contains("auth: Card cryptogram invalid") && said.contains("Session State           : No session"), said);
	}

	@ParameterizedTest
	@CsvSource({ "2, DES-ECB", "3, AES" })
	void putKeySetThenAuthenticateWithIt(int scp, String type) throws IOException {
		card(scp);
		String said = run("set-key " + keySet(32, type, NEW_KEY) + " 33/1/" + type + "/" + KEY, "auth mac", "put-keyset 32", "put-key 33/1/" + type + "/" + KEY,
				"get-data 00E0", "init-update 32", "ext-auth mac", "session-info");
		assertFalse(said.contains("put-keyset:") || said.contains("put-key:") || said.contains("init-update:"), said);
		assertTrue(said.contains("Key version     :   32") && said.contains("Key version     :   33"), said);
		assertTrue(said.contains("Established & authenticated"), said);
		said = run("delete -k 33", "get-data 00E0");
		assertTrue(said.contains("Key version     :   32") && !said.contains("Key version     :   33"), said);
	}

	@Test
	void dataObjects() throws IOException {
		card(2);
		String said = run("auth mac", "store-data -f 10 5F2001AB", "get-data 5F20", "put-data 0042 A1A2", "get-data 0042", "get-cplc");
		assertTrue(said.contains("5F2001AB9000") && said.contains("4202A1A29000") && said.contains("IC Serial Number"), said);
	}

	@Test
	void uploadInstallListDelete(@TempDir File dir) throws IOException {
		card(2);
		String pkg = TestCapFiles.PACKAGE_AID, app = TestCapFiles.APPLET_AID, cap = TestCapFiles.minimalCap(dir).getPath();
		String said = run("auth mac", "upload " + cap, "install " + pkg + " " + app, "install -o -i " + app + "02 " + pkg + " " + app, "card-info");
		assertTrue(said.contains("Application:  SELECTABLE") && said.contains(" " + app + " ") && said.contains("INSTALLED") && said.contains(app + "02"), said);
		assertTrue(said.contains("Load File  :      LOADED (--------) " + pkg) && said.contains("Module    :                        " + app), said);
		said = run("make-selectable " + app + "02", "delete " + app, "ls");
		assertTrue(said.contains("SELECTABLE (--------) (--------) (----) " + app + "02") && !said.contains(" " + app + " "), said);
		said = run("delete -r " + pkg, "ls");
		assertFalse(said.contains(pkg), said);
	}

	@Test
	void lifeCycleAndPin(@TempDir File dir) throws IOException {
		card(2);
		String said = run("auth mac", "upload-install-make-selectable -i " + TestCapFiles.APPLET_AID + "02 " + TestCapFiles.APPLET_AID + " "
				+ TestCapFiles.minimalCap(dir), "set-applet " + TestCapFiles.APPLET_AID + "02 locked", "set-state initialized", "card-info",
				"change-pin 3 1234 9000", "unblock-pin");
		assertTrue(said.contains("Card Manager state :  INITIALIZED") && said.contains("LOCKED"), said);
		assertFalse(said.contains("change-pin:") || said.contains("unblock-pin:"), said);
	}

	@Test
	void registryUpdateExtraditionPersonalization(@TempDir File dir) throws IOException {
		card(2);
		String app = TestCapFiles.APPLET_AID, sd = app + "03";
		String said = run("auth mac", "upload-install-make-selectable -i " + app + "02 " + app + " " + TestCapFiles.minimalCap(dir),
				"install -i " + sd + " " + TestCapFiles.PACKAGE_AID + " " + app, "registry-update -n " + sd + " -j -s", "extradite " + sd + " " + app + "02",
				"set-sd-state " + sd + " personalized -a", "personalize " + app + "02", "install -i " + app + "04 " + TestCapFiles.PACKAGE_AID + " " + app,
				"personalize " + app + "04", "store-data -f 10 5F2001CD", "get-data 5F20", "install-rom-package A0000000620001 5",
				"install-rom-package A0000000620001 5", "card-info");
		assertTrue(said.contains("Sec. Domain:PERSONALIZED (S-------) (--------) (----) " + sd) && said.contains("PERSONALIZED (--------) (--------) (----) " + app + "02"), said);
		assertTrue(said.contains("personalize: Unexpected status word 6A88") && said.contains("get-data: Unexpected status word 6A88"), said); // data went to the applet
		assertTrue(said.contains("LOADED (--------) A0000000620001") && said.contains("install-rom-package: Unexpected status word 6985"), said);
	}

	@ParameterizedTest
	@CsvSource({ "2, 1", "3, 3" })
	void responseMacs(int scp, int errors) throws IOException {
		card(scp);
		String said = run("begin-RMAC", "init-update", "ext-auth crmac", "session-info", "put-data 0042 A1A2", "get-data 0042", "auth mac", "begin-RMAC",
				"get-data 0042", "end-RMAC");
		assertTrue(said.contains("Security Level          : C-MAC and R-MAC") && said.split("4202A1A29000").length == 3, said); // R-MACs checked by the shell
		assertTrue(said.startsWith("begin-RMAC: Secure channel (SCP 02/03) required.") && said.split("-RMAC: ").length == 1 + errors, said);
		assertTrue(scp == 2 || said.contains("begin-RMAC: Unexpected status word 6D00"), said); // SCP03: R-MAC from EXTERNAL AUTHENTICATE only
	}

	@ParameterizedTest
	@CsvSource({ "SCP_02_0A", "SCP_02_1A" })
	void implicitScp02(String option) throws IOException {
		card(2);
		String said = run("set-scp " + option, "put-data 0042 A1A2", "get-data 0042", "begin-RMAC", "get-data 0042", "end-RMAC", "session-info");
		assertTrue(said.split("4202A1A29000").length == 3 && said.contains("Established & authenticated"), said);
		assertFalse(said.contains("-RMAC:"), said);
	}

	@Test
	void errors() throws IOException {
		card(2);
		String said = run("auth mac", "delete A0000000010203", "upload nothere.cap");
		assertTrue(said.contains("delete: Unexpected status word 6A88") && said.contains("upload: Failed to read CAP file."), said);
	}
}
