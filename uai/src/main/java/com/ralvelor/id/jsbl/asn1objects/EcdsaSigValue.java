package com.ralvelor.id.jsbl.asn1objects;

import com.ralvelor.id.tp.common.HexString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

/**
 * ECDSA-Sig-Value ::= SEQUENCE { r INTEGER, s INTEGER }
 */
public class EcdsaSigValue {

	private final BigInteger r;
	private final BigInteger s;

	public EcdsaSigValue(BigInteger r, BigInteger s) {
		this.r = r;
		this.s = s;
	}

	public HexString encode() {
		try {
			return HexString.fromByteArray(new DERSequence(new ASN1Integer[] { new ASN1Integer(r), new ASN1Integer(s) })
					.getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
