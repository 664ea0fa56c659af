/*
 * Signs and verifies messages with SM2 over a given Sm2Core, delegating key and curve work to the
 * core. Both directions hash the encoded public key followed by the message with SM3 into a
 * 32-byte digest. Signatures travel as a DER SEQUENCE of the integers r and s.
 */
package com.ralvelor.id.jc.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;

public class Sm2Signer {

	public void reset(Sm2Core core) {

		core.reset();
	}

	public byte[] getPrivateKey(Sm2Core core) {

		return core.getPrivateKey();
	}

	public byte[] getPublicKey(Sm2Core core) {

		return core.getPublicKey();
	}

	public byte[] getCoordinateX(Sm2Core core) {

		return core.getCoordinateX();
	}

	public byte[] getCoordinateY(Sm2Core core) {

		return core.getCoordinateY();
	}

	/**
	 * Returns null for a null or empty key or message; otherwise core.sign fills r and s in the
	 * SignatureValues, which are then DER-encoded.
	 */
	public byte[] sign(Sm2Core core, byte[] privateKey, byte[] plainText) throws IOException {

		if (privateKey == null || privateKey.length == 0) {
			return null;
		}
		if (plainText == null || plainText.length == 0) {
			return null;
		}
		// The key bytes are read as an unsigned number.
		BigInteger pKey = new BigInteger(1, privateKey);
		// pkey get public
		byte[] bytePublicKey = core.encodePoint(core.derivePublicPoint(pKey));
		// The public key derived from the private key is hashed first, so a verifier hashing the
		// same encoded key gets the same digest.
		SM3Digest sm3 = new SM3Digest();
		sm3.update(bytePublicKey, 0, bytePublicKey.length);
		sm3.update(plainText, 0, plainText.length);
		byte[] pKeySha = new byte[32];
		sm3.doFinal(pKeySha, 0);
		SignatureValues sv = new SignatureValues();
		core.sign(pKeySha, pKey, sv);
		// Get signature
		ASN1Integer derR = new ASN1Integer(sv.r);
		ASN1Integer derS = new ASN1Integer(sv.s);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(derR);
		v.add(derS);
		byte[] signData = new DERSequence(v).getEncoded();

		return signData;
	}

	/**
	 * Returns false for a null or empty key or message. The signature must be a DER sequence whose
	 * first two elements are the integers r and s.
	 */
	public boolean verify(Sm2Core core, byte[] sm2PublicKey, byte[] data, byte[] signData) throws Exception {
		if (sm2PublicKey == null || sm2PublicKey.length == 0) {
			return false;
		}
		if (data == null || data.length == 0) {
			return false;
		}
		ECPoint ecPoint = core.decodePoint(sm2PublicKey);
		SM3Digest sm3 = new SM3Digest();
		// The decoded point is re-encoded before hashing, so the digest uses the same form that
		// sign hashes.
		byte[] ecPointSha = core.encodePoint(ecPoint);
		sm3.update(ecPointSha, 0, ecPointSha.length);
		sm3.update(data, 0, data.length);
		byte[] dataSha = new byte[32];
		sm3.doFinal(dataSha, 0);
		ASN1InputStream asn1InputStream = null;

		ByteArrayInputStream inputSream = new ByteArrayInputStream(signData);
		asn1InputStream = new ASN1InputStream(inputSream);
		ASN1Sequence asn1sequence = (ASN1Sequence) asn1InputStream.readObject();
		ASN1Integer asn1ObjectTmpR = (ASN1Integer) asn1sequence.getObjectAt(0);
		BigInteger bigIntR = asn1ObjectTmpR.getValue();
		ASN1Integer asn1ObjectTmpS = (ASN1Integer) asn1sequence.getObjectAt(1);
		BigInteger bigIntS = asn1ObjectTmpS.getValue();

		SignatureValues sv = new SignatureValues();
		sv.r = bigIntR;
		sv.s = bigIntS;
		// core.verify stores its computed r in computedR, and the signature holds when that equals
		// the r read from the signature.
		core.verify(dataSha, ecPoint, sv.r, sv.s, sv);
		return (sv.r.equals(sv.computedR));
	}
}
