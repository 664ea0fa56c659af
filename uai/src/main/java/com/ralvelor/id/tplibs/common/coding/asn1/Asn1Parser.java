package com.ralvelor.id.tplibs.common.coding.asn1;

import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Boolean;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Enumerated;
import com.ralvelor.id.tp.common.coding.asn1.Asn1IA5String;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Integer;
import com.ralvelor.id.tp.common.coding.asn1.Asn1OctetString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Parses DER with BouncyCastle into a tree of SEQUENCE, INTEGER, BOOLEAN, OCTET STRING, IA5String
 * and ENUMERATED elements.
 */
public final class Asn1Parser {

	private Asn1Parser() {
	}

	/**
	 * @throws IOException if the bytes are not one complete element or hold another type
	 */
	public static Asn1Encodable loadAndParse(HexString der) throws IOException {
		return convert(ASN1Primitive.fromByteArray(der.toByteArray()));
	}

	private static Asn1Encodable convert(ASN1Primitive element) throws IOException {
		if (element instanceof ASN1Sequence) {
			List<Asn1Encodable> children = new ArrayList<Asn1Encodable>();
			for (org.bouncycastle.asn1.ASN1Encodable child : (ASN1Sequence) element) {
				children.add(convert(child.toASN1Primitive()));
			}
			return new Asn1Sequence(children);
		}
		if (element instanceof ASN1Integer) {
			return new Asn1Integer(((ASN1Integer) element).intValueExact());
		}
		if (element instanceof ASN1Enumerated) {
			return new Asn1Enumerated(((ASN1Enumerated) element).intValueExact());
		}
		if (element instanceof ASN1Boolean) {
			return new Asn1Boolean(((ASN1Boolean) element).isTrue());
		}
		if (element instanceof ASN1OctetString) {
			return new Asn1OctetString(HexString.fromByteArray(((ASN1OctetString) element).getOctets()));
		}
		if (element instanceof ASN1IA5String) {
			return new Asn1IA5String(((ASN1IA5String) element).getString());
		}
		throw new IOException("Unsupported ASN.1 element " + element.getClass().getSimpleName());
	}
}
