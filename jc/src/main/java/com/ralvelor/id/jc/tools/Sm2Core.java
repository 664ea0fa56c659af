package com.ralvelor.id.jc.tools;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 (GB/T 32918) key pair and the signature equations on a given curve; hashing is left to the
 * caller, which passes the digest e.
 */
public class Sm2Core {

	protected final ECDomainParameters domain;
	private final SecureRandom random = new SecureRandom();
	private BigInteger d;
	private ECPoint q;

	protected Sm2Core(ECDomainParameters domain) {
		this.domain = domain;
	}

	/** Generates a new key pair. */
	public void reset() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(domain, random));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
		q = ((ECPublicKeyParameters) pair.getPublic()).getQ();
	}

	public byte[] getPrivateKey() {
		return BigIntegers.asUnsignedByteArray((domain.getCurve().getFieldSize() + 7) / 8, d);
	}

	/** 04 || X || Y */
	public byte[] getPublicKey() {
		return encodePoint(q);
	}

	public byte[] getCoordinateX() {
		return q.getAffineXCoord().getEncoded();
	}

	public byte[] getCoordinateY() {
		return q.getAffineYCoord().getEncoded();
	}

	public ECPoint derivePublicPoint(BigInteger privateKey) {
		return domain.getG().multiply(privateKey).normalize();
	}

	public byte[] encodePoint(ECPoint point) {
		return point.getEncoded(false);
	}

	public ECPoint decodePoint(byte[] encoded) {
		return domain.getCurve().decodePoint(encoded);
	}

	/** r = (e + x1) mod n with (x1, y1) = kG, s = (1 + d)^-1 (k - r d) mod n. */
	public void sign(byte[] e, BigInteger privateKey, SignatureValues out) {
		BigInteger n = domain.getN();
		BigInteger ev = new BigInteger(1, e);
		BigInteger dInv = privateKey.add(BigInteger.ONE).modInverse(n);
		BigInteger r;
		BigInteger s;
		do {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
			r = ev.add(derivePublicPoint(k).getAffineXCoord().toBigInteger()).mod(n);
			s = dInv.multiply(k.subtract(r.multiply(privateKey))).mod(n);
			if (r.add(k).equals(n)) {
				r = BigInteger.ZERO;
			}
		} while (r.signum() == 0 || s.signum() == 0);
		out.r = r;
		out.s = s;
	}

	/** Sets out.computedR = (e + x1) mod n with (x1, y1) = sG + (r + s)Q; null when r or s is out of range. */
	public void verify(byte[] e, ECPoint publicKey, BigInteger r, BigInteger s, SignatureValues out) {
		BigInteger n = domain.getN();
		BigInteger t = r.add(s).mod(n);
		out.computedR = null;
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
			return;
		}
		ECPoint point = ECAlgorithms.sumOfTwoMultiplies(domain.getG(), s, publicKey, t).normalize();
		if (!point.isInfinity()) {
			out.computedR = new BigInteger(1, e).add(point.getAffineXCoord().toBigInteger()).mod(n);
		}
	}
}
