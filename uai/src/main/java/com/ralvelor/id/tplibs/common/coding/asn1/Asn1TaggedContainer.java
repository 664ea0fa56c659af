package com.ralvelor.id.tplibs.common.coding.asn1;

import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;

/**
 * A parsed constructed element, one holding other elements.
 */
public interface Asn1TaggedContainer extends Asn1Encodable {
}
