package com.ralvelor.id.tlv;

import java.util.Collections;
import java.util.List;

/**
 * One BER-TLV: its tag bytes and value; a constructed TLV's value holds its sub-TLVs.
 */
public class TLV
{
	private final byte[] tag;
	private final byte[] value;

	public TLV(byte[] tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	public byte[] getValue() {
		return value;
	}

	/** Empty for a primitive TLV. */
	public List<TLV> getSubTLVs() {
		return (tag[0] & 0x20) != 0 ? TlvParser.parseAsTLV(value) : Collections.<TLV>emptyList();
	}
}
