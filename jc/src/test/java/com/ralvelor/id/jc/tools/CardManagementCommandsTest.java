package com.ralvelor.id.jc.tools;

import static com.ralvelor.id.jc.tools.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvelor.id.stubs.simulator.CardSimulator;
import com.ralvelor.id.stubs.simulator.SimulatedCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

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
		said = run("auth mac " + KEY, "session-info", "auth mac " + NEW_KEY); // the given key, not the key table's nor the default
		assertTrue(said.contains("Established & authenticated") && said.contains("auth: Card cryptogram invalid"), said);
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
	void storeKeySetUnderScp03ThenAuthenticateWithIt() throws IOException {
		card(3);
		String said = run("set-key " + keySet(50, "AES", NEW_KEY), "auth mac", "store-rsa-pub-key -k 3001 -d " + "C1".repeat(128) + " -e 010001", "get-data 0011",
				"store-keyset 50", "init-update 50", "ext-auth mac", "session-info");
		assertTrue(said.contains("Established & authenticated") && !said.contains("store-keyset:") && !said.contains("init-update:"), said);
		assertTrue(said.contains("11030100019000") && !said.contains("store-rsa-pub-key:"), said); // DGI 00B9 without keys after it: data, not key templates
	}

	@Test
	void storeRsaPubKeyFlagsOnlyItsFinalBlockAsLast() throws IOException {
		card(3);
		run("auth mac");
		JCShell.traceTerminal.setLog(new PrintWriter(JCShell.outMux, true));
		String said = run("store-rsa-pub-key -k 3001 -d " + "C1".repeat(128) + " -e 010001");
		JCShell.traceTerminal.setLog(null);
		int modulus = said.indexOf("=> 84 E2 00 00"), exponent = said.indexOf("=> 84 E2 00 01"), reference = said.indexOf("=> 84 E2 80 02");
		assertTrue(0 <= modulus && modulus < exponent && exponent < reference, said); // P1 80 (last block) only on the third STORE DATA, numbered 0, 1, 2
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
		JCShell.traceTerminal.setLog(new PrintWriter(JCShell.outMux, true));
		said = run("make-selectable " + app + "02", "delete " + app, "ls");
		JCShell.traceTerminal.setLog(null);
		assertTrue(said.contains("SELECTABLE (--------) (--------) (----) " + app + "02") && !said.contains(" " + app + " "), said);
		assertTrue(said.split("=> 84 E6 08").length == 2 && !said.contains("make-selectable:"), said); // one INSTALL [for make selectable]
		said = run("delete -r " + pkg, "ls");
		assertFalse(said.contains(pkg), said);
	}

	@Test
	void uploadInstallMakeSelectableWithoutInstanceAidLoadsNothing(@TempDir File dir) throws IOException {
		card(2);
		String said = run("auth mac", "upload-install-make-selectable " + TestCapFiles.APPLET_AID + " " + TestCapFiles.minimalCap(dir), "ls");
		assertTrue(said.contains("Wrong Instance AID") && !said.contains(TestCapFiles.PACKAGE_AID), said);
	}

	@Test
	void lifeCycleAndPin(@TempDir File dir) throws IOException {
		card(2);
		String said = run("auth mac", "upload-install-make-selectable -i " + TestCapFiles.APPLET_AID + "02 " + TestCapFiles.APPLET_AID + " "
				+ TestCapFiles.minimalCap(dir), "set-applet " + TestCapFiles.APPLET_AID + "02 locked", "set-state initialized", "card-info",
				"change-pin 3 1234 9000", "unblock-pin", "change-pin 2 97531 6985");
		assertTrue(said.contains("Card Manager state :  INITIALIZED") && said.contains("LOCKED") && said.contains("expected: 6985"), said);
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
				"install-rom-package A0000000620001 5", "card-info", "/select " + app + "02");
		assertTrue(said.contains("Sec. Domain:PERSONALIZED (S-------) (--------) (----) " + sd) && said.contains("PERSONALIZED (--------) (--------) (----) " + app + "02"), said);
		assertTrue(said.contains("personalize: Unexpected status word 6A88") && said.contains("get-data: Unexpected status word 6A88"), said); // data went to the applet
		assertTrue(said.contains("LOADED (--------) A0000000620001") && said.contains("install-rom-package: Unexpected status word 6985"), said);
		assertTrue("9000".equals(ShellRun.var("last.response.status")) && ShellRun.var("last.response.data").startsWith("6F0F8407" + app + "02"), said); // PERSONALIZED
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
	@CsvSource({ "SCP_02_0A", "SCP_02_1A", "SCP_02_0B", "SCP_02_1B" })
	void implicitScp02(String option) throws IOException {
		card(2);
		String said = run("set-scp " + option, "put-data 0042 A1A2", "get-data 0042", "begin-RMAC", "get-data 0042", "end-RMAC", "begin-RMAC -c 0102", "get-data 0042",
				"end-RMAC", "session-info"); // -c: the R-MAC on END's response only
		assertTrue(said.split("4202A1A29000").length == 4 && said.contains("Established & authenticated") && said.contains("Protocol : SCP 02 option " + option.substring(7)), said);
		assertFalse(said.contains("-RMAC:"), said);
	}

	static final String P256_P = "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF",
			P256_B = "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", P256_N = "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
			P256_G = "046B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C2964FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5";

	@Test
	void publicKeys(@TempDir File dir) throws Exception {
		card(2);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		File p8 = new File(dir, "key.der"), p12 = new File(dir, "key.p12");
		Files.write(p8.toPath(), pair.getPrivate().getEncoded());
		X500Name name = new X500Name("CN=test");
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("key", pair.getPrivate(), "1234".toCharArray(), new Certificate[] { cert });
		try (OutputStream out = new FileOutputStream(p12)) {
			store.store(out, "1234".toCharArray());
		}
		String modulus = Util.byteArrayToHexString(((RSAPublicKey) pair.getPublic()).getModulus().toByteArray(), 1, 128);
		String said = run("set-key " + keySet(50, "DES-ECB", NEW_KEY), "auth mac", "put-pub-key -m " + modulus + " -e 010001 -l 128 112", "put-pub-key -t " + p8 + " 113",
				"put-pub-key -i 1234 -t " + p12 + " 114", "store-dap-key " + p8, "store-keyset 50", "store-keyset 50", "put-key-ecc -s 48 -i 2 -t ECC-PUB -p " + P256_P
						+ " -a " + P256_P.substring(0, 62) + "FC -b " + P256_B + " -g " + P256_G + " -n " + P256_N + " -c 01 " + P256_G, "get-data 00E0", "init-update 50", "ext-auth mac");
		for (String kvn : new String[] { "112", "113", "114", "115" })
			assertTrue(said.replace("\r", "").contains("Key version     :   " + kvn + "\n  Key component 1 :\n    Type          :   RSA Public Key - modulus\n    Length        :   128 bytes"), said);
		assertTrue(said.replace("\r", "").contains("Key ID          :   2\n  Key version     :   48") && said.contains("Key component 7 :"), said); // point and curve, over two PUT KEY
		assertTrue(said.contains("Key version     :   50") && said.split("store-keyset: Unexpected status word 6A80").length == 2, said); // added once only
		assertFalse(said.contains("put-pub-key:") || said.contains("store-dap-key:") || said.contains("ext-auth:"), said);
	}

	@Test
	void rsa2048KeyInChainedPutKey() throws Exception {
		card(2);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String modulus = Util.byteArrayToHexString(((RSAPublicKey) generator.generateKeyPair().getPublic()).getModulus().toByteArray(), 1, 256);
		String said = run("auth mac", "put-pub-key -m " + modulus + " -e 010001 -l 256 116", "get-data 00E0").replace("\r", "");
		assertTrue(said.contains("Key version     :   116\n  Key component 1 :\n    Type          :   RSA Public Key - modulus\n    Length        :   0 bytes\n"
				+ "  Key component 2 :\n    Type          :   RSA Public Key - public exponent\n    Length        :   3 bytes"), said); // 256 in the one length byte
	}

	@Test
	void rsa2048KeyReplacedInChainedPutKey() throws Exception {
		card(2);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		String modulus = Util.byteArrayToHexString(((RSAPublicKey) generator.generateKeyPair().getPublic()).getModulus().toByteArray(), 1, 256);
		String said = run("auth mac", "put-pub-key -m " + modulus + " -e 010001 -l 256 116", "put-pub-key -r 116 -m " + modulus + " -e 010001 -l 256 116");
		assertFalse(said.contains("put-pub-key:"), said); // the last block names key set 116 to replace
	}

	@Test
	void extendedLengthCommandWithData() throws IOException {
		card(2);
		String said = run("send 00A40400000008A000000003000000");
		assertTrue(said.contains("=> 00 A4 04 00 00 00 08 A0 00 00 00 03 00 00 00") && said.contains("<= 6F 10 84 08"), said);
	}

	@Test
	void cardInfoWithAnOddLengthIsdAid() throws IOException {
		card(2);
		String said = run("auth mac", "set-aid A00000000300AA", "card-info -o");
		assertTrue(said.contains("Card Manager state :  SECURED"), said);
	}

	@Test
	void cvm() throws IOException {
		card(2);
		String said = run("auth mac", "cvm-block-unblock block", "cvm-update -l 5 1234", "cvm-block-unblock block", "cvm-block-unblock block",
				"cvm-block-unblock unblock", "cvm-update -f hex 12345678", "cvm-update -l 3");
		assertTrue(said.split("cvm-block-unblock: Unexpected status word 6985").length == 3 && !said.contains("cvm-update:"), said); // no CVM yet, blocked already
	}

	@Test
	void errors() throws IOException {
		card(2);
		String said = run("auth mac", "delete A0000000010203", "upload nothere.cap", "send 80D800010C018005010203040503AABBCC"); // a 5-byte DES key
		assertTrue(said.contains("delete: Unexpected status word 6A88") && said.contains("upload: Failed to read CAP file."), said);
		assertTrue(said.contains("<= 6A 80") && said.contains("Status: Wrong data"), said);
	}
}
