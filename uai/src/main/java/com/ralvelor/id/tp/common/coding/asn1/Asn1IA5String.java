package com.ralvelor.id.tp.common.coding.asn1;

import org.bouncycastle.asn1.DERIA5String;

public class Asn1IA5String extends Asn1Primitive implements Asn1String {

	private final String value;

	public Asn1IA5String(String value) {
		super(new DERIA5String(value));
		this.value = value;
	}

	@Override
	public String getString() {
		return value;
	}
}
