package com.ralvelor.id.jsbl.uai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvelor.id.crypto.encryption.KeypairGenerator;
import com.ralvelor.id.jsbl.uai.api.objects.JCOPControlImage;
import com.ralvelor.id.jsbl.uai.lib.objects.Constrain;
import com.ralvelor.id.jsbl.uai.lib.objects.Constrains;
import com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImage;
import com.ralvelor.id.jsbl.uai.lib.objects.CustomerControlImageData;
import com.ralvelor.id.jsbl.uai.lib.objects.DeliveryPackage;
import com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImageData;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCase;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlCaseFormatLV;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateControlData;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateScript;
import com.ralvelor.id.jsbl.uai.lib.objects.UpdateScripts;
import com.ralvelor.id.jsbl.uai.util.ASN1Constants.EUpdateScriptType;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Parser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeliveryPackageDerTest {

	@Test
	void builtPackageParsesBack(@TempDir Path dir) throws Exception {
		Path script = dir.resolve("image.jcsh");
		// a 300-byte APDU makes every enclosing length take the long form
		Files.writeString(script, "# image\n/send 80D601002B" + "A5".repeat(297) + " 9000\n/send 00A4040000 *9000\n");
		UpdateControlCase uc = new UpdateControlCaseFormatLV(List.of(0x5A), List.of(0x1111), List.of(0x1234, 0x222),
				List.of(0x2222), 1, HexString.fromString("DEADBEEF"));
		Constrains constrains = new Constrains("JCIC", List.of(new Constrain("chid", 73), new Constrain("test", true)));
		com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage jci = new com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage(
				new JCOPControlImageData(1, new UpdateControlData(List.of(uc)), constrains), null);
		AsymmetricCipherKeyPair keys = new KeypairGenerator().generateECKeyPair();
		jci.setPrivateKey(HexString.fromByteArray(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) keys.getPrivate()).getD())));
		DeliveryPackage dp = new DeliveryPackage(1, jci,
				new UpdateScripts(List.of(new UpdateScript(EUpdateScriptType.IMAGE, 1, script.toString()))));

		HexString der = dp.encode();
		DeliveryPackage back = DeliveryPackage.decodeFromDER(Asn1Parser.loadAndParse(der));
		assertEquals(der, back.encode());
		assertEquals(1, back.getJCOPControlImage().getMatchingAction(0x5A, 0x1111, 0x222, 0x2222));
		assertEquals("80D601002B" + "A5".repeat(297), back.getUpdateScripts().getUpdateScriptList().get(0).getApdus().get(0));
		byte[] publicKey = ((ECPublicKeyParameters) keys.getPublic()).getQ().getEncoded(false);
		assertTrue(new JCOPControlImage(back.getJCOPControlImage()).verifySignature(publicKey));

		assertThrows(IOException.class, () -> Asn1Parser.loadAndParse(der.substring(1)));
		byte[] jciDer = jci.encode().toByteArray();
		jciDer[12] ^= 0x01; // 30 81 LL 30 LL 16 03 "JCI" 02 01 <version>
		assertFalse(new JCOPControlImage(jciDer).verifySignature(publicKey));
	}

	/** Of the cases that match, the one whose FSN list reaches highest gives the script index. */
	@Test
	void matchingActionTakesTheCaseWithTheHighestFsn() {
		UpdateControlCase low = new UpdateControlCaseFormatLV(List.of(0x5A), List.of(0x1111), List.of(0x222), List.of(0x2222), 1, HexString.fromString("DEADBEEF"));
		UpdateControlCase high = new UpdateControlCaseFormatLV(List.of(0x5A), List.of(0x1111), List.of(0x222), List.of(0x2222, 0x3333), 2, HexString.fromString("DEADBEEF"));
		com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage jci = new com.ralvelor.id.jsbl.uai.lib.objects.JCOPControlImage(
				new JCOPControlImageData(1, new UpdateControlData(List.of(low, high)), new Constrains("JCIC", List.of())), null);
		assertEquals(2, jci.getMatchingAction(0x5A, 0x1111, 0x222, 0x2222));
	}

	@Test
	void injectedSignatureKeepsRAndSWithTheirTopBitSet() throws Exception {
		CustomerControlImage cci = new CustomerControlImage(new CustomerControlImageData(1, HexString.fromString("0102030405"), null), null, HexString.fromString("00"));
		String r = "80" + "11".repeat(31), s = "FF" + "22".repeat(31);
		cci.processExtraOptions(Map.of("change", Map.of("signedHash", new String[] { "OCTETSTRING", r + s })));
		assertEquals(HexString.fromString("3046" + "022100" + r + "022100" + s), cci.getSignature());
	}
}
