package com.ralvelor.id.tp.common.coding.asn1;

import com.ralvelor.id.tp.common.HexString;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * DER SEQUENCE built from the encodings of its elements, taken as they are.
 */
public class Asn1Sequence implements Asn1Encodable {

	private static final HexString TAG = HexString.fromByte((byte) 0x30);

	protected final List<Asn1Encodable> children;

	public Asn1Sequence() {
		this(new ArrayList<Asn1Encodable>());
	}

	public Asn1Sequence(List<Asn1Encodable> children) {
		this.children = new ArrayList<Asn1Encodable>(children);
	}

	public void add(Asn1Encodable element) {
		children.add(element);
	}

	public HexString getTag() {
		return TAG;
	}

	@Override
	public HexString getValue() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Asn1Encodable child : children) {
			out.writeBytes(child.encode().toByteArray());
		}
		return HexString.fromByteArray(out.toByteArray());
	}

	@Override
	public HexString encode() {
		HexString value = getValue();
		HexString len = HexString.fromInteger(value.length());
		// short form below 128 bytes, else 0x8n followed by n length bytes
		if (value.length() >= 0x80) {
			len = len.prepend(HexString.fromByte((byte) (0x80 | len.length())));
		}
		return TAG.append(len).append(value);
	}
}
