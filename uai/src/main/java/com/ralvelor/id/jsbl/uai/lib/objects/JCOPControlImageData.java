/*
 * Models the signed body of a JCOP control image: a DER SEQUENCE of the IA5String "JCI", an
 * integer version, an UpdateControlData element and an optional Constrains element. decodeFromDER
 * checks the tag and reads elements by position, taking Constrains only when a fourth element
 * exists. processExtraOptions can drop the UpdateControlData from the encoding and replace the
 * Constrains key, then hands the options on to Constrains. Constructors and clone clone the nested
 * objects, so instances do not share them with callers.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1IA5String;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Integer;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JCOPControlImageData implements ExtraOptions, Asn1Encodable {
	private final UpdateControlData updateControlData;
	private final Constrains constrains;
	/**
	 * Set only by the skip option. It affects buildObject alone; toString still prints the update
	 * control data.
	 */
	private boolean errInjectSkipUpdateControlData = false;
	private final int version;

	/**
	 * Used by clone to carry the skip flag; unlike the public constructor, it does no null check
	 * before cloning updateControlData.
	 */
	private JCOPControlImageData(int version, UpdateControlData updateControlData, Constrains constrains,
			boolean errInjectSkipUpdateControlData) {

		this.version = version;
		this.updateControlData = updateControlData.clone();

		if (constrains != null) {
			this.constrains = constrains.clone();
		} else {
			this.constrains = null;
		}

		this.errInjectSkipUpdateControlData = errInjectSkipUpdateControlData;
	}

	public JCOPControlImageData(int version, UpdateControlData updateControlData, Constrains constrains) {
		JSBLUtil.checkParamNotNull(updateControlData);
		this.version = version;
		this.updateControlData = updateControlData.clone();
		if (constrains == null) {
			this.constrains = null;
		} else {
			this.constrains = constrains.clone();
		}
	}

	public static JCOPControlImageData decodeFromDER(Asn1Encodable parent) throws UAIException, IOException {
		JSBLUtil.checkParamNotNull(parent);
		if (!(parent instanceof Asn1Sequence))
			throw new UAIException(String.format("Element was expected to be %s but was %s", "Asn1Sequence",
					parent.getClass()));
		Asn1Sequence sequence = ((Asn1Sequence) parent);
		// Element 0 is cast to Asn1IA5String before the check, so an element of another type fails
		// with ClassCastException rather than UAIException.
		String tag = ((Asn1IA5String) sequence.get(0)).getString();
		if (!tag.equals("JCI")) {
			throw new UAIException("JCOPControlImageData Tag did not match expected value. Expected JCI, but was "
					+ tag + ".");
		}
		int version = ((Asn1Integer) sequence.get(1)).getInteger();
		UpdateControlData updateControlData = UpdateControlData.decodeFromDER(sequence.get(2));
		Constrains constrains = null;
		// Element 3 is optional, and anything past it is not read.
		if (sequence.size() > 3) {
			constrains = Constrains.decodeFromDER(sequence.get(3));
		}
		return new JCOPControlImageData(version, updateControlData, constrains);
	}

	@Override
	public String toString() {
		return toString(0);
	}

	public UpdateControlData getUpdateControlData() {
		return updateControlData;
	}

	public Constrains getConstrains() {
		return constrains;
	}

	@Override
	public boolean processExtraOptions(Map<String, Map<String, String[]>> extraOptions) throws UAIException {
		JSBLUtil.checkParamNotNull(extraOptions);
		boolean res = false;
		Map<String, String[]> extraOption;
		// Only the presence of the updateTable key matters; its values are not read.
		if ((extraOption = extraOptions.get("skip")) != null && extraOption.containsKey("updateTable")) {
			errInjectSkipUpdateControlData = true;
			res = true;
		}

		String[] change;
		if (((extraOption = extraOptions.get("change")) != null)
				&& (change = extraOption.get("updateTableDictionaryKey")) != null) {
			// change must hold the type at index 0 and the new key at index 1; a shorter array
			// throws ArrayIndexOutOfBoundsException.
			if (!change[0].equals("OCTETSTRING")) {
				throw new IllegalArgumentException(new StringBuilder().append("Invalid certificate signature type: ")
						.append(change[0]).append(". One of \"").append("OCTETSTRING").append("\" expected").toString());
			}

			if (constrains == null) {
				throw new UAIException("Cannot change updateTableDictionaryKey: JCOPControlImageData has no constraints.");
			}
			// The key is replaced before Constrains processes its own options below, so those
			// options see the new key.
			constrains.setKey(change[1]);

			res = true;
		}

		if (constrains != null) {
			res |= constrains.processExtraOptions(extraOptions);
		}
		return res;
	}

	public com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
		List<Asn1Encodable> elements = new LinkedList<Asn1Encodable>();
		elements.add(new Asn1IA5String("JCI"));
		elements.add(new Asn1Integer(version));
		// With the skip flag set, the sequence holds JCI, the version and then Constrains, which
		// decodeFromDER would read at index 2 as UpdateControlData.
		if (!errInjectSkipUpdateControlData) {
			elements.add(updateControlData);
		}

		if (constrains != null) {
			elements.add(constrains);
		}
		return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(elements);
	}

	public int getVersion() {
		return version;
	}

	@Override
	public HexString encode() {
		return buildObject().encode();
	}

	@Override
	public HexString getValue() {
		return buildObject().getValue();
	}

	public HexString getTag() {
		return buildObject().getTag();
	}

	public String toString(int indent) {
		String spacer = StringUtil.repeat(' ', indent);
		return spacer + "JCOPControlImageData\n" + spacer + "  Tag " + "JCI" + "\n" + spacer + "  Version " + version
				+ "\n" + updateControlData.toString(indent+2) + "\n"
				+ (constrains == null ? "" : constrains.toString(indent+2) + "\n") + spacer + "End of JCOPControlImageData";

	}

	@Override
	public JCOPControlImageData clone() {
		// Keeps the skip flag, which the public constructor would reset to false.
		return new JCOPControlImageData(version, updateControlData, constrains, errInjectSkipUpdateControlData);
	}

}
