package com.ralvelor.id.jc.tools;

import static com.ralvelor.id.jc.tools.ShellRun.run;
import static com.ralvelor.id.jc.tools.ShellRun.var;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvelor.id.crypto.encryption.KeypairGenerator;
import com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImage;
import com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImageData;
import com.ralvelor.id.jsbl.uai.lib.objects.DeliveryPackage;
import com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackage;
import com.ralvelor.id.jsbl.uai.lib.objects.ExtendedDeliveryPackageData;
import com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage;
import com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImageData;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCase;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCaseFormatLV;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlData;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateScript;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateScripts;
import com.ralvelor.id.jsbl.uai.util.APDUUAI;
import com.ralvelor.id.jsbl.uai.util.ASN1Constants.EUpdateScriptType;
import com.ralvelor.id.stubs.simulator.CardSimulator;
import com.ralvelor.id.stubs.simulator.SimulatedCard;
import com.ralvelor.id.tp.common.HexString;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** UpdateAuthImagePlugin's commands (job 28) as the shell runs them, the card being the simulator stand-in over the Remote terminal. */
class UpdateAuthImageCommandsTest {
	static final List<String> received = new ArrayList<>();
	static ServerSocket server;
	@TempDir
	static Path dir;
	static String dp, edp, cci;
	static List<String> jciApdus, cciApdus;

	@BeforeAll
	static void setUp() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		SimulatedCard card = new SimulatedCard(2) {
			@Override
			public synchronized byte[] transmit(byte[] apdu) {
				received.add(Hex.toHexString(apdu).toUpperCase());
				return super.transmit(apdu);
			}
		};
		Thread t = new Thread(() -> {
			try {
				new CardSimulator(card).serve(server);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		writeImages();
		run("/term Remote|localhost:" + server.getLocalPort(), "/reset", "/register UpdateAuthImage uai A000000151000000", "/applet uai");
	}

	@AfterAll
	static void tearDown() throws Exception {
		run("/close");
		server.close();
	}

	@BeforeEach
	void clear() {
		received.clear();
	}

	/** A delivery package with two image scripts (actions 1 and 2), its customer image and both in an extended package. */
	static void writeImages() throws Exception {
		HexString key = HexString.fromByteArray(BigIntegers.asUnsignedByteArray(32,
				((ECPrivateKeyParameters) new KeypairGenerator().generateECKeyPair().getPrivate()).getD()));
		List<UpdateScript> scripts = new ArrayList<>();
		for (int i = 1; i <= 2; i++) {
			Path script = Files.writeString(dir.resolve("image" + i + ".jcsh"), "/send 80E20" + i + "0003AABBCC 9000\n/send 80E20" + i + "0100\n");
			scripts.add(new UpdateScript(EUpdateScriptType.IMAGE, i, script.toString()));
		}
		List<UpdateControlCase> cases = new ArrayList<>(List.of(
				new UpdateControlCaseFormatLV(List.of(0x5A), List.of(0x1111), List.of(0x222), List.of(0x2222), 1, HexString.fromString("AA")),
				new UpdateControlCaseFormatLV(List.of(0x5A), List.of(0x1111), List.of(0x333), List.of(0x2222), 2, HexString.fromString("BB"))));
		// cases of other OS ids make the control image need more than one APDU
		for (int i = 0; i < 20; i++)
			cases.add(new UpdateControlCaseFormatLV(List.of(i), List.of(0x1111), List.of(0x333), List.of(0x2222), 2, HexString.fromString("CC".repeat(32))));
		JCOPControlImage jci = new JCOPControlImage(new JCOPControlImageData(1, new UpdateControlData(cases), null), null);
		jci.setPrivateKey(key);
		DeliveryPackage pkg = new DeliveryPackage(1, jci, new UpdateScripts(scripts));
		CustomerControlImage customer = new CustomerControlImage(new CustomerControlImageData(1, HexString.fromString("0102030405"), null), key, null);
		pkg.saveToFile(dir.resolve("dp.der").toFile());
		customer.saveToFile(dir.resolve("cci.der").toFile());
		new ExtendedDeliveryPackage(new ExtendedDeliveryPackageData(pkg, customer), key, null).saveToFile(dir.resolve("edp.der").toFile());
		dp = dir.resolve("dp.der").toString();
		cci = dir.resolve("cci.der").toString();
		edp = dir.resolve("edp.der").toString();
		jciApdus = jci.toApdu(APDUUAI.outputSyntax.APDU);
		cciApdus = customer.toApdu(APDUUAI.outputSyntax.APDU);
	}

	static List<String> twice(List<String> apdus) {
		List<String> l = new ArrayList<>(apdus);
		l.addAll(apdus);
		return l;
	}

	@Test
	void applyJciSendsTheControlImage() {
		run("uai-apply-jci-apdu -d " + dp);
		run("uai-apply-jci-apdu -e " + edp);
		assertEquals(2, jciApdus.size());
		assertTrue(jciApdus.get(0).startsWith("A1BB0001") && jciApdus.get(1).startsWith("A1BB0100"));
		assertEquals(twice(jciApdus), received);
	}

	@Test
	void applyCciSendsTheCustomerImage() {
		run("uai-apply-cci-apdu -c " + cci);
		run("uai-apply-cci-apdu -e " + edp);
		assertTrue(cciApdus.get(0).startsWith("A1AA0000"));
		assertEquals(twice(cciApdus), received);
	}

	@Test
	void readNextActionChoosesTheMatchingCase() {
		run("uai-read-update-nextaction -d " + dp + " -o 5A -r 1111 -c 0333 -f 2222");
		assertEquals("02", var("last.response.data"));
		run("uai-read-update-nextaction -e " + edp + " -o 5A -r 1111 -c 0222 -f 2222");
		assertEquals("01", var("last.response.data"));
		assertEquals("9000", var("last.response.status"));
	}

	@Test
	void applyUpdateActionSendsTheScriptOfTheAction() {
		run("uai-apply-update-action -d " + dp + " 2");
		assertEquals(List.of("80E2020003AABBCC", "80E2020100"), received);
		received.clear();
		run("uai-apply-update-action -e " + edp + " 1");
		assertEquals(List.of("80E2010003AABBCC", "80E2010100"), received);
	}

	@Test
	void missingFileOrActionGivesTheCommandsError() {
		run("uai-apply-jci-apdu -d " + dir.resolve("missing.der"));
		assertEquals("64ff", var("last.response.status"));
		run("uai-read-update-nextaction -d " + dir.resolve("missing.der") + " -o 5A -r 1111 -c 0222 -f 2222");
		assertEquals("64ff", var("last.response.status"));
		assertTrue(run("uai-apply-update-action -d " + dp + " 0").contains("ActionIndex: 0 not in range 1..255"));
		assertEquals(List.of(), received);
	}

	@Test
	void displayPrintsTheMessage() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out));
		try {
			run("display update_done");
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("INFO") && out.toString().contains("update_done"), out.toString());
	}
}
