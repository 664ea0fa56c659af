/*
 * Parses one BER-style TLV from a byte array at an offset: a one- or two-byte tag, a length in
 * short, 0x81 or 0x82 form, and a copied value. The constructor then tries to parse the value as a
 * run of nested TLVs whatever the constructed bit says, keeping those found before an invalid
 * element. getTLV turns every parse error into a null result. The two lookups search this node
 * first and then its children depth-first.
 */
package com.ralvelor.id.jc.tools;

public class TLV {

	private static final String INVALID_TLV_DATA = "Invalid TLV data";

	/**
	 * One-byte tags are stored as 0x00XX and two-byte tags as first<<8|second. For example, 9F 1A
	 * becomes (short)0x9F1A, which is negative, so callers must cast the same way.
	 */
	short tag;
	boolean universalClass;
	boolean applicationClass;
	boolean contextClass;
	boolean constructed;
	boolean primitive;
	int tagNumber;
	int length;
	byte[] value;
	/**
	 * Count of tag, length and value bytes consumed; the parent adds it to its index to find the
	 * next child.
	 */
	int bytesRead;
	TLV[] children;

	public synchronized static TLV getTLV(byte[] data, int off) {
		TLV tlv = null;
		try {
			tlv = new TLV(data, off);
		} catch (Exception e) {
		}
		return tlv;
	}

	private TLV(byte[] data, int offset) throws Exception {
		int index = 0;
		TLV child;

		if (data == null || offset < 0) {
			throw new Exception(INVALID_TLV_DATA);
		}
		bytesRead = 0;
		index = parseTag(data, offset);
		index = parseLength(data, index);
		parseValue(data, index);
		// Example: value 04 01 AA 05 yields one child (tag 04, value AA). Parsing 05 then finds no
		// length byte, so children stays at that one child.
		try {
			index = 0;
			while (index < length) {
				child = new TLV(value, index);
				index += child.bytesRead;
				if (children == null) {
					children = new TLV[1];
					children[0] = child;
				} else {
					TLV[] tmp = new TLV[children.length + 1];
					for (int i = 0; i < children.length; i++) {
						tmp[i] = children[i];
					}
					tmp[children.length] = child;
					children = tmp;
				}
			}
		} catch (Exception ex) {
			// Invalid nested data does not make the outer TLV object fail;
			// any other error does
			if (!INVALID_TLV_DATA.equals(ex.getMessage()))
				throw new Exception(INVALID_TLV_DATA);
		}
	}

	public boolean isTagAvailable(short tagId) {
		if (tag == tagId) {
			return true;
		} else if (children == null) {
			return false;
		} else {
			for (int i = 0; i < children.length; i++) {
				// Delegates to getTagValue, which returns an empty array rather than null for a
				// zero-length value, so such a tag still counts as present.
				if (children[i].getTagValue(tagId) != null) {
					return true;
				}
			}
		}
		return false;
	}

	public byte[] getTagValue(short tagId) {
		if (tag == tagId) {
			return value;
		} else if (children == null) {
			return null;
		} else {
			byte[] tmp = null;
			for (int i = 0; i < children.length; i++) {
				tmp = children[i].getTagValue(tagId);
				if (tmp != null) {
					return tmp;
				}
			}
		}
		return null;
	}

	private int parseTag(byte[] data, int offset) throws Exception {
		if (data.length < offset + 1) {
			throw new Exception(INVALID_TLV_DATA);
		}
		universalClass = false;
		applicationClass = false;
		contextClass = false;
		switch ((byte) ((data[offset] & 0x80) | (data[offset] & 0x40))) {
		case 0:
			universalClass = true;
			break;
		case 0x40:
			applicationClass = true;
			break;
		case (byte) 0xc0:
			break;
		case (byte) 0x80:
			contextClass = true;
			break;
		}
		constructed = (data[offset] & 0x20) == 0x20 ? true : false;
		primitive = !constructed;
		// Low five bits all set selects a two-byte tag; exactly one more byte is read.
		if ((data[offset] & 0x1f) == 0x1f) {
			if (data.length < offset + 2) {
				throw new Exception(INVALID_TLV_DATA);
			}
			tag = (short) ((((short) data[offset]) & 0xff) << 8 | (((short) data[offset + 1]) & 0xff));
			tagNumber = (data[offset + 1] & 0x7f);
			bytesRead += 2;
			return offset + 2;
		} else {
			tag = (short) (((short) data[offset]) & 0xff);
			tagNumber = (data[offset] & 0x1f);
			bytesRead++;
			return offset + 1;
		}
	}

	/**
	 * Example: 82 01 00 gives length 256 and consumes three bytes. A first byte of 0x80, or of
	 * 0x83 to 0xFF, is rejected.
	 */
	private int parseLength(byte[] data, int offset) throws Exception {

		int index = 0;
		if (data.length <= offset) {
			throw new Exception(INVALID_TLV_DATA);
		} else if (data[offset] == (byte) 0x82) {
			if (data.length < (offset + 3)) {
				throw new Exception(INVALID_TLV_DATA);
			}
			length = (((((int) data[offset + 1]) & 0xff) << 8) | (((int) data[offset + 2]) & 0xff));
			bytesRead += 3;
			index = offset + 3;
		} else if (data[offset] == (byte) 0x81) {
			if (data.length < (offset + 2)) {
				throw new Exception(INVALID_TLV_DATA);
			}
			length = ((((int) data[offset + 1]) & 0xff));
			bytesRead += 2;
			index = offset + 2;
		} else if ((data[offset] & 0x80) == 0x80) {
			throw new Exception(INVALID_TLV_DATA);
		} else {
			length = (data[offset] & 0x7f);
			bytesRead++;
			index = offset + 1;
		}
		if (data.length < index + length) {
			throw new Exception(INVALID_TLV_DATA);
		}
		return index;
	}

	private void parseValue(byte[] data, int offset) throws Exception {
		if (data.length < offset + length) {
			throw new Exception(INVALID_TLV_DATA);
		}
		value = new byte[length];
		System.arraycopy(data, offset, value, 0, length);
		bytesRead += length;
	}
}
