// Stand-in for the SCP11 side of the card simulator device (not the project's code), written from the shell's callers.
package com.ralvelor.id.stubs.simulator;

import static com.ralvelor.id.stubs.simulator.SimulatedCard.concat;
import static com.ralvelor.id.stubs.simulator.SimulatedCard.hex;
import static com.ralvelor.id.stubs.simulator.SimulatedCard.tlv;

import com.ralvelor.id.stubs.simulator.SimulatedCard.StatusWord;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * SCP11 (GlobalPlatform Amd F) side of the stand-in card, on an SCP03 card: a static ECKA key pair on P-256 (key version 1,
 * key id 11) whose certificate CERT.SD.ECKA is signed by a fixed CA-KLCC key (PK_CA_KLCC verifies it); GET DATA BF21
 * returns that certificate, STORE DATA DGI 7F21 replaces it; PERFORM SECURITY OPERATION checks an OCE certificate with
 * the PK.CA-KLOC.ECDSA that PUT KEY stored as key P1/P2; MUTUAL (SCP11a) and INTERNAL (SCP11b) AUTHENTICATE agree the
 * session keys by ECDH and open an SCP03-style session (C-MAC, R-MAC, C-ENC/R-ENC for key usage 3C).
 */
final class Scp11Support {
	static final int KVN = 1, KID = 0x11;
	private static final X9ECParameters P256 = ECNamedCurveTable.getByName("secp256r1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(P256.getCurve(), P256.getG(), P256.getN(), P256.getH());
	private static final BigInteger SK_CA_KLCC = new BigInteger("0C0A4B1CCA0A5C1A0CA4B1C0A0C1A5CA0A4B1C0C1A0CA5B4C1A0C4A1B0C5A4C1", 16);
	/** PK.CA-KLCC.ECDSA (04 X Y) that verifies the certificate GET DATA BF21 returns. */
	public static final String PK_CA_KLCC = Hex.toHexString(DOMAIN.getG().multiply(SK_CA_KLCC).normalize().getEncoded(false)).toUpperCase();
	/** SIN (42) and SDIN (45) of the certificate, also in the shared info of modes 01 and 03. */
	static final byte[] SIN = hex("4953535545520001"), SDIN = hex("0000000000000001");
	private final SecureRandom random = new SecureRandom();
	private final SimulatedCard card;
	private final AsymmetricCipherKeyPair sd = generate();
	/** Value of the 7F21 certificate. */
	byte[] certificate;
	private byte[] pkOce;

	Scp11Support(SimulatedCard card) {
		this.card = card;
		byte[] body = concat(tlv(0x93, hex("0000000000000001")), tlv(0x42, SIN), tlv(0x5F20, hex("5344000000000001")), tlv(0x95, hex("0080")),
				tlv(0x5F24, hex("20991231")), tlv(0x45, SDIN), tlv(0x7F49, concat(tlv(0xB0, point(sd)), tlv(0xF0, new byte[1]))));
		certificate = concat(body, tlv(0x5F37, sign(SK_CA_KLCC, body)));
	}

	/** GET DATA BF21 (A6 { 83 { key id, key version } }) or PERFORM SECURITY OPERATION. */
	byte[] process(int ins, int p1, int p2, byte[] data) {
		if (ins == 0xCA) {
			byte[] ref = find(find(data, 0xA6), 0x83);
			if (ref == null || ref.length != 2 || (ref[0] & 0xFF) != KID || (ref[1] & 0xFF) != KVN) throw new StatusWord(0x6A88);
			return tlv(0xBF21, tlv(0x7F21, certificate));
		}
		byte[] ca = card.publicKeys.get(p1 << 8 | p2), cert = find(data, 0x7F21);
		if (ca == null) throw new StatusWord(0x6A88);
		byte[] q = null, sig = find(cert, 0x5F37), pk = find(find(cert, 0x7F49), 0xB0);
		for (int i = 0, len; i < ca.length; i += 3 + len) { // components: type, length (2 bytes), value; the point is the last 65 bytes
			len = (ca[i + 1] & 0xFF) << 8 | ca[i + 2] & 0xFF;
			if (ca[i] == (byte) 0xB0 || ca[i] == (byte) 0xC2) q = Arrays.copyOfRange(ca, i + 3 + Math.max(0, len - 65), i + 3 + len);
		}
		if (q == null || sig == null || sig.length != 64 || pk == null) throw new StatusWord(0x6A80);
		pkOce = null;
		ECDSASigner verifier = new ECDSASigner();
		try {
			verifier.init(false, new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(q), DOMAIN));
		} catch (IllegalArgumentException e) {
			throw new StatusWord(0x6A80);
		}
		byte[] body = Arrays.copyOf(cert, cert.length - tlv(0x5F37, sig).length);
		if (!verifier.verifySignature(sha256(body), new BigInteger(1, Arrays.copyOf(sig, 32)), new BigInteger(1, Arrays.copyOfRange(sig, 32, 64))))
			throw new StatusWord(0x6600);
		pkOce = pk;
		return new byte[0];
	}

	/** MUTUAL (SCP11a, static OCE key from PERFORM SECURITY OPERATION) or INTERNAL (SCP11b) AUTHENTICATE. */
	byte[] authenticate(boolean mutual, int p1, int p2, byte[] data) {
		if (card.scp != 3) throw new StatusWord(0x6D00);
		byte[] crt = find(data, 0xA6), ePkOce = find(data, 0x5F49), usage = find(crt, 0x95), length = find(crt, 0x81), hostId = find(crt, 0x84);
		if (p1 != KVN || p2 != KID || (mutual && pkOce == null)) throw new StatusWord(0x6A88);
		if (ePkOce == null || usage == null || length == null) throw new StatusWord(0x6A80);
		AsymmetricCipherKeyPair e = generate();
		byte[] secret = concat(agree(e, ePkOce), agree(sd, mutual ? pkOce : ePkOce));
		byte[] info = concat(usage, new byte[] { (byte) 0x88, length[0] }, hostId == null ? new byte[0] : concat(lv(hostId), lv(SIN), lv(SDIN)));
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		for (int i = 1; keys.size() < 5 * length[0]; i++) keys.writeBytes(sha256(concat(secret, new byte[] { 0, 0, 0, (byte) i }, info)));
		byte[] k = keys.toByteArray(), ePkSd = tlv(0x5F49, point(e)), receipt = SimulatedCard.cmac(key(k, 0, length[0]), concat(data, ePkSd));
		card.closeSession();
		card.sEnc = key(k, 1, length[0]);
		card.sMac = key(k, 2, length[0]);
		card.sRmac = key(k, 3, length[0]);
		card.sDek = key(k, 4, length[0]);
		card.macChain = receipt;
		card.level = usage[0] == 0x3C ? 0x33 : 0x11;
		card.encCounter = 1;
		card.authenticated = card.rmac = true;
		return concat(ePkSd, tlv(0x86, receipt));
	}

	private static byte[] key(byte[] k, int n, int length) {
		return Arrays.copyOfRange(k, n * length, (n + 1) * length);
	}

	private static byte[] lv(byte[] v) {
		return concat(new byte[] { (byte) v.length }, v);
	}

	private AsymmetricCipherKeyPair generate() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(DOMAIN, random));
		return generator.generateKeyPair();
	}

	private static byte[] point(AsymmetricCipherKeyPair pair) {
		return ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
	}

	private static byte[] agree(AsymmetricCipherKeyPair pair, byte[] peer) {
		ECDHBasicAgreement agreement = new ECDHBasicAgreement();
		agreement.init(pair.getPrivate());
		try {
			return BigIntegers.asUnsignedByteArray(32, agreement.calculateAgreement(new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(peer), DOMAIN)));
		} catch (IllegalArgumentException e) {
			throw new StatusWord(0x6A80);
		}
	}

	private byte[] sign(BigInteger key, byte[] data) {
		ECDSASigner signer = new ECDSASigner();
		signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(key, DOMAIN), random));
		BigInteger[] rs = signer.generateSignature(sha256(data));
		return concat(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Value of the first TLV with this tag at the top level of data, or null. */
	static byte[] find(byte[] data, int tag) {
		for (int i = 0; data != null && i < data.length;) {
			int t = data[i++] & 0xFF;
			if ((t & 0x1F) == 0x1F) t = t << 8 | data[i++] & 0xFF;
			int len = data[i++] & 0xFF, n = len > 0x80 ? len & 0x7F : 0;
			if (n > 0) len = 0;
			while (n-- > 0) len = len << 8 | data[i++] & 0xFF;
			if (t == tag) return Arrays.copyOfRange(data, i, i + len);
			i += len;
		}
		return null;
	}
}
