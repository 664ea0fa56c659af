package com.ralvelor.id.tp.common.coding.asn1;

import org.bouncycastle.asn1.ASN1Enumerated;

public class Asn1Enumerated extends Asn1Primitive {

	public Asn1Enumerated(int value) {
		super(new ASN1Enumerated(value));
	}
}
