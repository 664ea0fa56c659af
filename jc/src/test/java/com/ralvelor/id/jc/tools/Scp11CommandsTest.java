package com.ralvelor.id.jc.tools;

import static com.ralvelor.id.jc.tools.CardManagementCommandsTest.P256_B;
import static com.ralvelor.id.jc.tools.CardManagementCommandsTest.P256_G;
import static com.ralvelor.id.jc.tools.CardManagementCommandsTest.P256_N;
import static com.ralvelor.id.jc.tools.CardManagementCommandsTest.P256_P;
import static com.ralvelor.id.jc.tools.ShellRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** SCP11 and certificates (job 18) from /card on, over the Remote terminal to the card simulator stand-in (SCP03 card). */
class Scp11CommandsTest {
	/** PK.CA-KLCC.ECDSA of the stand-in; its SD key is key version 1, key id 17. */
	static final String PK_CA_KLCC = "04497F80268CB5A1439468F50CE5104AB74B0C57A0981A7DF48BDCC815336F765FFE191EB585418456590D412DA74D9B5B99E63B3534695CBBF5410E306C71FBC9";
	static final String SK_CA_KLOC = "1111111111111111111111111111111111111111111111111111111111111111", SK_OCE = "2222222222222222222222222222222222222222222222222222222222222222";
	final CardManagementCommandsTest card = new CardManagementCommandsTest();

	static String publicKey(String privateKey) {
		return Hex.toHexString(ECNamedCurveTable.getByName("secp256r1").getG().multiply(new BigInteger(privateKey, 16)).normalize().getEncoded(false)).toUpperCase();
	}

	/** Card, SCP03 session, PK.CA-KLOC.ECDSA as key 48/1, SD certificate read and checked, OCE certificate signed with signKey. */
	String prepare(String signKey) throws IOException {
		card.card(3);
		return run("auth mac",
				"put-key-ecc -s 48 -i 1 -t ECC-PUB -p " + P256_P + " -a " + P256_P.substring(0, 62) + "FC -b " + P256_B + " -g " + P256_G + " -n " + P256_N
						+ " -c 01 " + publicKey(SK_CA_KLOC),
				"get-sd-cert -k " + PK_CA_KLCC + " 1 17",
				"create-oce-cert -o " + signKey + " -n 0102030405060708 -c 0A0B0C0D -i 5A5B5C5D -u 0080 -x 20991231 -k " + publicKey(SK_OCE) + " -r 00 -p " + SK_OCE);
	}

	@AfterEach
	void close() throws IOException {
		card.close();
	}

	@Test
	void certificateCommands() throws IOException {
		String said = prepare(SK_CA_KLOC);
		String cert = ShellRun.var("OCE.CERTIFICATE");
		said += run("perform-security-operation -k " + SK_OCE + " 48 1", "store-certificate -d 7F21 -c " + cert.substring(8), "send 80CABF2106A6048302110100");
		assertFalse(said.contains("get-sd-cert:") || said.contains("create-oce-cert:") || said.contains("perform-security-operation:") || said.contains("store-certificate:"), said);
		assertTrue(said.contains("<= BF 21 81 B2 7F 21 81 AE 93 08 01 02 03 04 05"), said); // GET DATA BF21 returns the stored certificate
	}

	@ParameterizedTest
	@CsvSource({ "mutual-authenticate", "mutual-authenticate SCP_11_A_02 crmacencrenc", "mutual-authenticate SCP_11_A_00 crmacencrenc", "internal-authenticate", "internal-authenticate SCP_11_B_02 crmacencrenc",
			"mutual-authenticate -h 0102 -s 4953535545520001 -d 0000000000000001 SCP_11_A_01" })
	void authenticateThenWrappedCommands(String authenticate) throws IOException {
		String said = prepare(SK_CA_KLOC);
		said += run("perform-security-operation -k " + SK_OCE + " 48 1", authenticate, "send 80CA00E000 *9000", "put-data 0042 A1A2A3", "get-data 0042");
		assertFalse(said.contains("authenticate:") || said.contains("send:") || said.contains("put-data:") || said.contains("get-data:"), said);
		assertTrue(said.contains("=> 84 CA 00 E0 08") && said.contains("4203A1A2A39000"), said); // C-MAC (C-ENC) checked by the card, R-MAC (R-ENC) by the shell
	}

	/** A CA key outside 1..n-1 can't sign: create-oce-cert reports it once instead of trying again for ever. */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void certificateWithAKeyThatCannotSignIsRefused() throws IOException {
		String said = prepare("00".repeat(32));
		assertTrue(said.contains("create-oce-cert: Failed to sign the certificate"), said);
	}

	@Test
	void certificateOfAnotherCaIsRefused() throws IOException {
		String said = prepare(SK_OCE);
		said += run("perform-security-operation -k " + SK_OCE + " 48 1", "mutual-authenticate");
		assertTrue(said.contains("Verification of the certificate failed"), said);
		assertTrue(said.contains("PERFORM SECURITY OPERATION command shall be executed before MUTUAL AUTHENTICATE"), said);
	}
}
