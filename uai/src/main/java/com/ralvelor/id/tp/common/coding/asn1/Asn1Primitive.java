package com.ralvelor.id.tp.common.coding.asn1;

import com.ralvelor.id.tp.common.HexString;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * Base of the primitive types: the DER bytes come from the BouncyCastle object given.
 */
abstract class Asn1Primitive implements Asn1Encodable {

	private final HexString der;

	Asn1Primitive(org.bouncycastle.asn1.ASN1Primitive object) {
		try {
			der = HexString.fromByteArray(object.getEncoded(ASN1Encoding.DER));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public HexString encode() {
		return der;
	}

	@Override
	public HexString getValue() {
		byte len = der.toByteArray()[1];
		return der.substring(len < 0 ? 2 + (len & 0x7F) : 2);
	}

	public HexString getTag() {
		return HexString.fromByte(der.toByteArray()[0]);
	}
}
