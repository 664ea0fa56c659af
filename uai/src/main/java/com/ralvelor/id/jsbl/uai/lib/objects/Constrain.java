/*
 * Holds one named property whose value is an Integer, Boolean or HexString. It decodes the
 * property from a two-element DER sequence (string key, then typed value) and encodes it back as a
 * SEQUENCE of an IA5String and the matching ASN.1 type. encode, getTag and getValue each rebuild
 * that sequence from the current fields, so a value replaced through processExtraOptions appears
 * in the next encoding.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Boolean;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1IA5String;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Integer;
import com.ralvelor.id.tp.common.coding.asn1.Asn1OctetString;
import com.ralvelor.id.tp.common.coding.asn1.Asn1String;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1TaggedContainer;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Constrain implements Asn1Encodable, ExtraOptions {

	/**
	 * Upper bound on the character length of a replacement value string given through extra
	 * options.
	 */
	private static final int MAX_VAL_LEN = 256;
	
	private String key;
	private Object value;
	
	@Override
	public String toString() {
		return toString(0);
	}
	
	public String toString(int indent) {
		String valStr = value.toString();
		if (value instanceof Integer) {
			// Integers get their hex form appended in parentheses after the decimal form.
			valStr += " (0x" + JSBLUtil.integerToHexString((int) value) + ")";
		}

		String spacer = StringUtil.repeat(' ', indent);
		String res = "";
		res += spacer + "Constrain" + "\n";
		res += spacer + "  Tag [" + key + "]" + "\n";
		res += spacer + "  Value [" + valStr + "]\n";
		res += spacer + "End of Constrain";
		return res;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getConstrainValue() {
		return value.toString();
	}
	
	@Override
	public boolean processExtraOptions(Map<String, Map<String, String[]>> extraOptions) throws UAIException {
		boolean res = false;
		JSBLUtil.checkParamNotNull(extraOptions);
		
		Map<String, String[]> extraOption = null;
		// When both maps are present, "change" wins and "changec" is ignored.
		if (extraOptions.containsKey("change")) {
			extraOption = extraOptions.get("change");
		} else if (extraOptions.containsKey("changec")) {
			extraOption = extraOptions.get("changec");
		}
		String[] change;
		if (extraOption != null) {
			if ((change = extraOption.get(key)) != null) { // key does not have to exist
				
				// change[0] names the new type and change[1] holds the new text, so each entry
				// needs at least two elements.
				String type = change[0];
				String newValue = change[1];
				
				// The length check runs before the type is examined, so an overlong value is
				// rejected even when its type is unknown.
				if (newValue.length() > MAX_VAL_LEN) {
					throw new UAIException("Invalid property value length: " + newValue.length() + ". Maximum of " + MAX_VAL_LEN + " expected");
				}
				
				// The new type need not match the old one: an INTEGER property can become a
				// BOOLEAN, and buildObject then encodes it as Asn1Boolean.
				switch (type) {
				case "OCTETSTRING":
					value = HexString.fromString(newValue);	
					break;
					
				case "INTEGER":
					value = Integer.parseInt(newValue);
					break;
					
				case "BOOLEAN":
					// parseBoolean yields true only for "true" in any letter case; any other text,
					// such as "1", becomes false.
					value = Boolean.parseBoolean(newValue);
					break;

				default:
					throw new UAIException("Invalid property type: " + type);
				}
				
				// Returns true only when an entry for this key was applied.
				res = true;
			}
		}

		return res;
	}
	
	public Constrain(String key, HexString val) {
		this(key, (Object) val);
	}
	
	public Constrain(String key, Integer val) {
		this(key, (Object) val);
	}
	
	public Constrain(String key, Boolean val) {
		this(key, (Object) val);
	}
	
	/**
	 * The public overloads limit the value to the three types that buildObject and decodeFromDER
	 * handle.
	 */
	private Constrain(String key, Object val) {
		this.key = key;
		this.value = val;
	}
	
	public static Constrain decodeFromDER(Asn1Encodable root) throws UAIException {
		JSBLUtil.checkParamNotNull(root);
		
		if (!(root instanceof Asn1TaggedContainer)) {
			throw new UAIException(String.format("Element was expected to be %s but was %s", "Asn1TaggedContainer", root.getClass()));
		}
		
		Asn1Sequence seq = (Asn1Sequence) root;
		// Element 0 must be an Asn1String holding the key; element 1 decides the value type.
		String key = ((Asn1String) seq.get(0)).getString();
		
		Asn1Encodable val = seq.get(1);
		Object value;
		if (val instanceof Asn1Integer) {
			value = ((Asn1Integer) val).getInteger();
		} else if (val instanceof Asn1Boolean) {
			value = ((Asn1Boolean) val).isTrue();
		} else if (val instanceof Asn1OctetString) {
			// For an octet string, getValue supplies the stored bytes.
			value = val.getValue();
		} else {
			throw new UAIException("Unsupported property type: specified: " + val.getClass());
		}
		
		return new Constrain(key, (Object) value);
	}

	private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
		List<Asn1Encodable> components = new LinkedList<Asn1Encodable>();
		components.add(new Asn1IA5String(key));

		if (value instanceof Integer) {
			components.add(new Asn1Integer((int) value));
		} else if (value instanceof Boolean) {
			components.add(new Asn1Boolean((boolean) value));
		} else if (value instanceof HexString) {
			components.add(new Asn1OctetString((HexString) value));
		}
		
		return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(components);
	}
	
	@Override
	public HexString encode() {
		return buildObject().encode();
	}
	
	public HexString getTag() {
		return buildObject().getTag();
	}
	
	@Override
	public HexString getValue() {
		return buildObject().getValue();
	}
	
	@Override
	public Constrain clone() {
		// The value object is passed on as is, not copied.
		return new Constrain(key, value);
	}
	
}
