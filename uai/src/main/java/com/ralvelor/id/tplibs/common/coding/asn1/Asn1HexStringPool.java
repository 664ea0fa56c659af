package com.ralvelor.id.tplibs.common.coding.asn1;

/**
 * Release point for parser input. Asn1Parser copies every value out of its input, so it keeps no
 * input buffer that would need releasing.
 */
public final class Asn1HexStringPool {

	private Asn1HexStringPool() {
	}

	public static void removeLastHexString() {
	}
}
