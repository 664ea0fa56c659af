package com.ralvelor.id.jc.tools;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * SM2 key on the curve sm2p256v1, or on a curve given as hex strings; a null or empty string
 * takes the value of sm2p256v1.
 */
public class Sm2KeyParams extends KeyObject {

	private static final ECDomainParameters SM2P256V1 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));

	private byte[] userId;

	public Sm2KeyParams() {
		super(SM2P256V1);
	}

	public Sm2KeyParams(String p, String a, String b, String n, String gx, String gy) {
		super(curve(p, a, b, n, gx, gy));
	}

	public void setUserId(byte[] userId) {
		this.userId = userId;
	}

	private static ECDomainParameters curve(String p, String a, String b, String n, String gx, String gy) {
		ECCurve base = SM2P256V1.getCurve();
		BigInteger order = hex(n, SM2P256V1.getN());
		ECCurve curve = new ECCurve.Fp(hex(p, base.getField().getCharacteristic()), hex(a, base.getA().toBigInteger()),
				hex(b, base.getB().toBigInteger()), order, BigInteger.ONE);
		return new ECDomainParameters(curve, curve.createPoint(hex(gx, SM2P256V1.getG().getAffineXCoord().toBigInteger()),
				hex(gy, SM2P256V1.getG().getAffineYCoord().toBigInteger())), order);
	}

	private static BigInteger hex(String value, BigInteger otherwise) {
		return value == null || value.isEmpty() ? otherwise : new BigInteger(value, 16);
	}
}
