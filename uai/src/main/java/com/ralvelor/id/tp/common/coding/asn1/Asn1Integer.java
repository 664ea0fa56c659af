package com.ralvelor.id.tp.common.coding.asn1;

import org.bouncycastle.asn1.ASN1Integer;

public class Asn1Integer extends Asn1Primitive {

	private final int value;

	public Asn1Integer(int value) {
		super(new ASN1Integer(value));
		this.value = value;
	}

	public int getInteger() {
		return value;
	}
}
