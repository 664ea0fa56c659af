package com.ralvelor.id.tp.common.coding.asn1;

import com.ralvelor.id.tp.common.HexString;

/**
 * An element with a DER encoding.
 */
public interface Asn1Encodable {

	/**
	 * @return tag, length and content octets
	 */
	HexString encode();

	/**
	 * @return the content octets alone
	 */
	HexString getValue();
}
