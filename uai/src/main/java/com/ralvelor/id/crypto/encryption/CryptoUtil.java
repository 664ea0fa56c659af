package com.ralvelor.id.crypto.encryption;

import com.ralvelor.id.jsbl.asn1objects.EcdsaSigValue;
import com.ralvelor.id.jsbl.util.JSBLException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;

/**
 * ECDSA over SHA-256 for the update images. Private keys are the raw scalar, public keys an encoded
 * point, signatures a DER ECDSA-Sig-Value.
 */
public final class CryptoUtil {

	private static final ECDomainParameters BRAINPOOL = new KeypairGenerator().getDomainParams();
	private static final ECDomainParameters SECP256R1 = new ECDomainParameters(ECNamedCurveTable.getByName("secp256r1"));

	private CryptoUtil() {
	}

	/**
	 * Signs SHA-256(data) on brainpoolP256r1.
	 */
	public static HexString generateSignatureBrainpool(HexString privateKey, HexString data) throws JSBLException {
		try {
			ECDSASigner signer = new ECDSASigner();
			signer.init(true, new ECPrivateKeyParameters(new BigInteger(1, privateKey.toByteArray()), BRAINPOOL));
			BigInteger[] rs = signer.generateSignature(calculateSHA256ByteArray(data).toByteArray());
			return new EcdsaSigValue(rs[0], rs[1]).encode();
		} catch (RuntimeException e) {
			throw new JSBLException("Unable to sign with the given private key", e);
		}
	}

	public static HexString calculateSHA256ByteArray(HexString data) {
		return HexString.fromByteArray(JSBLUtil.calculateSHA256ByteArray(data.toByteArray()));
	}

	/**
	 * @throws IllegalArgumentException "Invalid point ..." if publicKey is no point of the curve
	 */
	public static boolean verifyEcSignatureBrainpool(HexString hash, HexString signature, HexString publicKey) {
		return verify(BRAINPOOL, hash, signature, publicKey);
	}

	/**
	 * @throws IllegalArgumentException "Invalid point ..." if publicKey is no point of the curve
	 */
	public static boolean verifyEcSignatureSecp256r1(HexString hash, HexString signature, HexString publicKey) {
		return verify(SECP256R1, hash, signature, publicKey);
	}

	private static boolean verify(ECDomainParameters domain, HexString hash, HexString signature, HexString publicKey) {
		ECPublicKeyParameters key = new ECPublicKeyParameters(domain.getCurve().decodePoint(publicKey.toByteArray()), domain);
		BigInteger[] rs;
		try {
			rs = StandardDSAEncoding.INSTANCE.decode(domain.getN(), signature.toByteArray());
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
		ECDSASigner verifier = new ECDSASigner();
		verifier.init(false, key);
		return verifier.verifySignature(hash.toByteArray(), rs[0], rs[1]);
	}
}
