package com.ralvelor.id.tp.common.coding.asn1;

/**
 * A string element.
 */
public interface Asn1String extends Asn1Encodable {

	String getString();
}
