package com.ralvelor.id.tp.common.coding.asn1;

import org.bouncycastle.asn1.ASN1Boolean;

public class Asn1Boolean extends Asn1Primitive {

	private final boolean value;

	public Asn1Boolean(boolean value) {
		super(ASN1Boolean.getInstance(value));
		this.value = value;
	}

	public boolean isTrue() {
		return value;
	}
}
