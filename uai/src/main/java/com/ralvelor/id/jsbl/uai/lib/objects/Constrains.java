/*
 * Groups Constrain properties under a string key and maps them to and from a DER sequence. The
 * sequence's first element is the key, and the remaining elements are the Constrains in order.
 * processExtraOptions first drops the properties named under "skip", then passes the options to
 * each remaining property.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1IA5String;
import com.ralvelor.id.tp.common.coding.asn1.Asn1String;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Constrains implements ExtraOptions, Asn1Encodable {

	private String key;
	/**
	 * The constructor makes its own copy, but getConstrainsList hands out this same list, so a
	 * caller's changes alter later encodings.
	 */
	private final List<Constrain> properties;

	public static Constrains decodeFromDER(Asn1Encodable root) throws IOException, UAIException {
		JSBLUtil.checkParamNotNull(root);
		
		if (!(root instanceof Asn1Sequence)) {
			throw new UAIException(String.format("Element was expected to be %s but was %s", "Asn1Sequence", root.getClass()));
		}
		
		List<Constrain> properties = new LinkedList<Constrain>();
		Asn1Sequence sequence = (Asn1Sequence) root;
		boolean firstElement = true;
		String key = null;
		// Element 0 becomes the key and every later element is decoded as a Constrain; an empty
		// sequence leaves key null for the constructor's check.
		for (Asn1Encodable element: sequence) {
			if (firstElement) {
				key = ((Asn1String) sequence.get(0)).getString();
				firstElement = false;
			} else {
				properties.add(Constrain.decodeFromDER(element));
			}
		}
		
		return new Constrains(key, properties);
	}
	
	@Override
	public HexString encode() {
		return buildObject().encode();
	}
	
	private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
		List<Asn1Encodable> elements = new LinkedList<Asn1Encodable>();
		elements.add(new Asn1IA5String(getKey()));
		// Each Constrain is itself Asn1Encodable, so the list is appended directly after the key.
		elements.addAll(getConstrainsList());
		return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(elements);
	}
	
	public HexString getTag() {
		return buildObject().getTag();
	}
	
	@Override
	public HexString getValue() {
		return buildObject().getValue();
	}
	
	@Override
	public Constrains clone() {
		// The constructor copies the list, so the clone's list is independent, while the Constrain
		// objects in it are shared.
		return new Constrains(getKey(), getConstrainsList());
	}
	
	public Constrains(String key, List<Constrain> properties) {
		JSBLUtil.checkParamNotNull(key);
		JSBLUtil.checkParamNotNull(properties);
		this.key = key;
		this.properties = new LinkedList<Constrain>(properties);
	}
	
	public Constrains(String key) {
		this(key, new LinkedList<Constrain>());
	}

	public void addProperty(Constrain property) {
		JSBLUtil.checkParamNotNull(property);
		properties.add(property);
	}
	
	public List<Constrain> getConstrainsList() {
		return properties;
	}
	
	@Override
	public String toString() {
		return toString(0);
	}
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public boolean processExtraOptions(Map<String, Map<String, String[]>> extraOptions) throws UAIException {
		boolean res = false;
		
		JSBLUtil.checkParamNotNull(extraOptions);
		
		Map<String, String[]> extraOption;
		if ((extraOption = extraOptions.get("skip")) != null) {
			// An Iterator is used so matching entries can be removed during the loop without a
			// ConcurrentModificationException.
			Iterator<Constrain> it = properties.iterator();
			while (it.hasNext()) {
				Constrain p = it.next();
				if (extraOption.containsKey(p.getKey())) {
					it.remove();
					res = true;
				}
			}
		}
		
		// Runs after skipping, so a removed property is never changed, and |= still calls every
		// property. Example: properties a and b with skip {a} leave only b, and the result is true
		// whatever b returns.
		for (Constrain property: properties) {
			res |= property.processExtraOptions(extraOptions);
		}
		
		return res;
	}
	
	public String toString(int indent) {
		String spacer = StringUtil.repeat(' ', indent);
		StringBuilder sb = new StringBuilder();
		sb.append(spacer + "Constrains" + "\n");
		sb.append(spacer + "  Tag [" + key + "]" + "\n");
		for (Constrain property: properties) {
			// Nested properties are indented two spaces more than this header.
			sb.append(property.toString(indent + 2) + "\n");
		}
		sb.append(spacer + "End of Constrains");
		return sb.toString();
	}
	
}
