package com.ralvelor.id.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits BER-TLV data, with tags of any length, into its top-level TLVs.
 */
public final class TlvParser
{
	private TlvParser() {}

	/** Throws a JCException when a length runs past the data. */
	public static List<TLV> parseAsTLV(byte[] data) {
		com.ralvelor.id.jc.TlvParser cursor = new com.ralvelor.id.jc.TlvParser(data);
		List<TLV> tlvs = new ArrayList<TLV>();
		while (cursor.hasNextTag()) {
			int pos = cursor.getIndex(), n = 1;
			if ((data[pos] & 0x1F) == 0x1F)
				while (pos + n < data.length && (data[pos + n++] & 0x80) != 0);
			byte[] tag = java.util.Arrays.copyOfRange(data, pos, pos + n);
			tlvs.add(new TLV(tag, cursor.getNextTagValue(tag)));
		}
		return tlvs;
	}
}
