package com.ralvelor.id.tplibs.common.coding.asn1;

import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;

import java.util.Iterator;
import java.util.List;

/**
 * A SEQUENCE as the parser returns it, with read access to its elements.
 */
public class Asn1Sequence extends com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence
		implements Asn1TaggedContainer, Iterable<Asn1Encodable> {

	public Asn1Sequence(List<Asn1Encodable> children) {
		super(children);
	}

	public Asn1Encodable get(int index) {
		return children.get(index);
	}

	public int size() {
		return children.size();
	}

	public List<Asn1Encodable> getChildren() {
		return children;
	}

	@Override
	public Iterator<Asn1Encodable> iterator() {
		return children.iterator();
	}
}
