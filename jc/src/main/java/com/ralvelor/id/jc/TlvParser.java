package com.ralvelor.id.jc;

import java.util.Arrays;

/**
 * Cursor over BER-TLV data with one- or two-byte tags. The tag getters and getTagValueLength
 * only look ahead; getNextTagValue steps over tag, length and value.
 */
public class TlvParser
{
	private final byte[] data;
	private final int end;
	private int index;

	public TlvParser(byte[] data) {
		this(data, false);
	}

	/** hasStatusWord: the data still ends with SW1 SW2, which are not parsed. */
	public TlvParser(byte[] data, boolean hasStatusWord) {
		this.data = data;
		this.end = data.length - (hasStatusWord ? 2 : 0);
	}

	public boolean hasNextTag() {
		return index < end;
	}

	public int getIndex() {
		return index;
	}

	public byte[] getNextTagByte() {
		return range(index, 1);
	}

	public byte[] getNextTwoByteTag() {
		return range(index, 2);
	}

	/** Length of the value whose tag, of tag.length bytes, starts at the cursor. */
	public int getTagValueLength(byte[] tag) {
		return (int) readLength(index + tag.length);
	}

	public byte[] getNextTagValue(byte[] tag) {
		int pos = index + tag.length;
		long len = readLength(pos);
		pos += (data[pos] & 0x80) == 0 ? 1 : 1 + (data[pos] & 0x7F);
		byte[] value = range(pos, len);
		index = pos + value.length;
		return value;
	}

	/** Short form, or 81..84 followed by 1..4 length bytes. */
	private long readLength(int pos) {
		int first = range(pos, 1)[0] & 0xFF;
		if (first < 0x80) return first;
		int n = first & 0x7F;
		if (n == 0 || n > 4) throw malformed();
		return Integer.toUnsignedLong(JCUtil.getMSBF(range(pos + 1, n), 0, n));
	}

	private byte[] range(int pos, long len) {
		if (pos + len > end) throw malformed();
		return Arrays.copyOfRange(data, pos, (int) (pos + len));
	}

	private JCException malformed() {
		return new JCException(JCException.MALFORMED_REPLY, data, "Malformed TLV data at offset " + index);
	}
}
