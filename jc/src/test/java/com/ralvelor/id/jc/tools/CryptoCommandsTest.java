package com.ralvelor.id.jc.tools;

import static com.ralvelor.id.jc.tools.ShellRun.run;
import static com.ralvelor.id.jc.tools.ShellRun.var;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CryptoPlugin's commands (jobs 25, 26) as the shell runs them, against published vectors where there are. */
class CryptoCommandsTest {

	@BeforeAll
	static void register() {
		run("/register Crypto crypto F000000001", "/applet crypto");
	}

	private static String value(String line) {
		run(line);
		return var("return.value");
	}

	@Test
	void encryptDecryptRoundTrip() {
		// FIPS 46 / FIPS 197 example blocks
		assertEquals("85E813540F0AB405", value("encrypt -m DES/ECB -p NOPAD -k 133457799BBCDFF1 0123456789ABCDEF"));
		assertEquals("0123456789ABCDEF", value("decrypt -m DES/ECB -p NOPAD -k 133457799BBCDFF1 85E813540F0AB405"));
		assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A",
				value("encrypt -m AES/ECB -p NOPAD -k 000102030405060708090A0B0C0D0E0F 00112233445566778899AABBCCDDEEFF"));
		String c = value("encrypt -m AES/CBC -p M4 -k 000102030405060708090A0B0C0D0E0F |round_trip");
		assertEquals("726F756E645F74726970", value("decrypt -m AES/CBC -p M4 -k 000102030405060708090A0B0C0D0E0F " + c));
		c = value("encrypt -k 404142434445464748494A4B4C4D4E4F0102030405060708 |3des");
		assertEquals("33646573", value("decrypt -k 404142434445464748494A4B4C4D4E4F0102030405060708 " + c));
		// GB/T 32907 example
		assertEquals("681EDF34D206965E86B3E94F536E4246",
				value("encrypt -m SM4/ECB -p NOPAD -k 0123456789ABCDEFFEDCBA9876543210 0123456789ABCDEFFEDCBA9876543210"));
	}

	@Test
	void macPadAndHash() {
		// RFC 4493 example 2 (AES-CMAC)
		assertEquals("070A16B46B4D4144F79BDD9DD04A287C",
				value("mac -m M7 -k 2b7e151628aed2a6abf7158809cf4f3c 6bc1bee22e409f96e93d7e117393172a"));
		assertEquals("0102800000000000", value("pad -p M2 0102"));
		assertEquals("0102", value("unpad -p M2 0102800000000000"));
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", value("hash -m SHA-256 |abc"));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", value("hash |abc"));
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", value("hash -m SM3 |abc"));
	}

	@Test
	void badKeyLengthGivesTheCommandsError() {
		assertTrue(run("encrypt -m DES/ECB -p NOPAD -k 0102030405 0123456789ABCDEF").contains("Invalid DES key length: 5"));
		assertTrue(run("encrypt -m AES/ECB -p NOPAD -k 0102030405 00112233445566778899AABBCCDDEEFF")
				.contains("Invalid AES key length: 5"));
	}

	private static void assertVerifies(String verifyCommand, String message, String tampered) {
		run(verifyCommand.replace("MSG", message));
		assertEquals("TRUE", var("VERIFY_SIGN"));
		run(verifyCommand.replace("MSG", tampered));
		assertEquals("FALSE", var("VERIFY_SIGN"));
	}

	@Test
	void ecdsaKeygenSignVerify() {
		run("keygen -m ECC -o keypairgen", "sign -m ECDSA -o genSign -h SHA-256 -i |signed -d ${KEY_ECC_PrivateKey}");
		assertVerifies("sign -m ECDSA -o verifySign -h SHA-256 -i MSG -x ${KEY_ECC_PublicKeyX} -y ${KEY_ECC_PublicKeyY}"
				+ " -r ${SIGNATURE_ECDSA_R} -s ${SIGNATURE_ECDSA_S}", "|signed", "|signeD");
	}

	@Test
	void rsaKeygenSignVerify() {
		run("keygen -m RSA -p 010001 -l 1024");
		// the key variables hold [length][modulus][length][exponent]
		byte[] priv = Hex.decode(var("KEY_RSA_PrivateKey")), pub = Hex.decode(var("KEY_RSA_PublicKey"));
		String n = Hex.toHexString(priv, 1, 128), d = Hex.toHexString(priv, 130, 128), e = Hex.toHexString(pub, 131, 3);
		run("sign -m RSA -o genSign -h SHA-256 -i |signed -a " + n + " -e " + d);
		String signature = var("SIGNATURE_RSA");
		assertEquals(256, signature.length());
		assertVerifies("sign -m RSA -o verifySign -h SHA-256 -i MSG -k " + n + " -l " + e + " -g " + signature, "|signed", "|signeD");
		run("sign -m RSA -o genSign -c -h SHA-256 -i |signed -a " + n + " -l " + e + " -e " + d + " -p ${KEY_RSA_PrivateKey_P}"
				+ " -q ${KEY_RSA_PrivateKey_Q} -t ${KEY_RSA_PrivateKey_dP} -u ${KEY_RSA_PrivateKey_dQ} -v ${KEY_RSA_PrivateKey_PQ}");
		assertEquals(signature, var("SIGNATURE_RSA"));
	}

	@Test
	void eddsaSm2AndSm4MacSignVerify() {
		// RFC 8032 test 2
		run("sign -m EDDSA -o genSign -i 72 -z 4ccd089b28ff96da9db6c346ec114e0f5b8a319f35aba624da8cf6ed4fb8a6fb");
		assertEquals("92A009A9F0D4CAB8720E820B5F642540A2B27B5416503F8FB3762223EBDB69DA"
				+ "085AC1E43E15996E458F3613D0F11D8C387B2EAEB4302AEEB00D291612BB0C00", var("SIGNATURE_EDDSA"));
		assertVerifies("sign -m EDDSA -o verifySign -i MSG --eddsa-pk 3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c"
				+ " --eddsa-sign ${SIGNATURE_EDDSA}", "72", "73");
		run("keygen -m SM2", "sign -m SM2 -o genSign -i |signed -b ${KEY_SM2_PrivateKey}");
		assertEquals("04" + var("KEY_SM2_PublicKeyX") + var("KEY_SM2_PublicKeyY"), var("KEY_SM2_PublicKey"));
		assertEquals(64, var("SIGNATURE_SM2_R").length());
		assertVerifies("sign -m SM2 -o verifySign -i MSG -f ${KEY_SM2_PublicKey} -j ${SIGNATURE_SM2}", "|signed", "|signeD");
		String sm4 = " --type ALG_SM4_MAC8_ISO9797_M2 --SM4Key 0123456789ABCDEFFEDCBA9876543210 --SM4input 0102030405";
		run("sign -m SM4 -o generateMac" + sm4, "sign -m SM4 -o verifyMac" + sm4 + "${SM4_MAC}");
		assertEquals("TRUE", var("VERIFY_SM4_MAC"));
		run("sign -m SM4 -o verifyMac" + sm4.replace("0405", "0406") + "${SM4_MAC}");
		assertEquals("FALSE", var("VERIFY_SM4_MAC"));
	}

	@Test
	void curve25519KeygenAndSharedSecret() {
		run("keygen -m CURVE25519 -o keypairgen");
		assertEquals(64, var("ECDH_Curve25519_Public_Key").length());
		// RFC 7748 section 6.1
		run("keygen -m CURVE25519 -o calcShs -d 77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a"
				+ " -k de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f");
		assertEquals("4A5D9D5BA4CE2DE1728E3BF480350F25E07E21C947D19E3376F09B3C1E161742", var("ECDH_Curve25519_SharedSecret"));
	}

	@Test
	void genCertWritesCertificatesThatChain(@TempDir Path dir) throws Exception {
		String issuer = " -a SHA256WITHECDSA -i DE -o Org -u Unit -n Root -d 01-01-2025 -e 01-01-2030 --icurve NISTP256 -p " + dir;
		assertTrue(run("gen-cert -c CI -s 42 --scn DE --son Org --soun Unit --scomn Root --ebc -f ci.der" + issuer)
				.contains("successfully"));
		run("gen-cert -c EUM --son Maker --scurve BPP256r1 --isk ${SK.CI.ECDSA} --ipk ${PK.CI.ECDSA} --eaki -f eum.der" + issuer);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate ci = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("ci.der"))));
		X509Certificate eum = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("eum.der"))));
		assertEquals(BigInteger.valueOf(42), ci.getSerialNumber());
		assertEquals(Integer.MAX_VALUE, ci.getBasicConstraints());
		ci.verify(ci.getPublicKey());
		eum.verify(ci.getPublicKey());
		assertEquals("O=Maker", eum.getSubjectX500Principal().getName());
	}
}
