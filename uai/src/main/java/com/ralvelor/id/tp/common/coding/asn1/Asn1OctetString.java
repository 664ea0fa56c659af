package com.ralvelor.id.tp.common.coding.asn1;

import com.ralvelor.id.tp.common.HexString;

import org.bouncycastle.asn1.DEROctetString;

public class Asn1OctetString extends Asn1Primitive {

	public Asn1OctetString(HexString value) {
		super(new DEROctetString(value.toByteArray()));
	}
}
