/*
 * Holds an ordered list of update control cases. It decodes them from a DER sequence whose
 * children are each LV-format cases, and encodes them back as a sequence of the cases' own
 * encodings. Most of the code builds a console table: toString(int) sizes the columns from the
 * widest entries, prints a header and then one row per case through the case's own toString, and
 * ends with size statistics obtained by encoding every case. encode, getValue, getTag and the size
 * helpers all encode again on each call.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateControlData implements Asn1Encodable {

	private final List<UpdateControlCase> updateControlCases;

	public UpdateControlData(List<UpdateControlCase> updateControlCases) {
		// Copies the list, so later changes to the caller's list do not reach this object; the
		// case objects themselves are shared.
		this.updateControlCases = new LinkedList<UpdateControlCase>(updateControlCases);
	}

	public static UpdateControlData decodeFromDER(Asn1Encodable root) throws UAIException, IOException {
		JSBLUtil.checkParamNotNull(root);

		if (!(root instanceof Asn1Sequence)) {
			throw new UAIException(String.format("Element was expected to be %s but was %s",
					Asn1Sequence.class.getSimpleName(), root.getClass()));
		}

		List<Asn1Encodable> updateControlCaseSeq = ((Asn1Sequence) root).getChildren();

		// decode update table
		List<UpdateControlCase> updateControlCases = new LinkedList<>();

		// Every child is decoded as UpdateControlCaseFormatLV, so a child that is not an octet
		// string makes the whole decode fail with UAIException. An empty sequence yields an empty
		// list.
		for (Asn1Encodable updateControlCaseElement : updateControlCaseSeq) {

			updateControlCases.add(UpdateControlCaseFormatLV.decodeFromDER(updateControlCaseElement));
		}

		return new UpdateControlData(updateControlCases);
	}
	
    public static final String HEADER_OSID = "OS ID";

	public static final String HEADER_RSN = "RSN";

	public static final String HEADER_CSN = "CSN";

	public static final String HEADER_FSN = "FSN";

	public static final String HEADER_SCRIPT_INDEX = "SCRIPT INDEX";

	public static final String HEADER_HASH = "HASH";

	/**
	 * Column width per list entry in the table output.
	 */
	public static final int INT_TO_HEX_STRING_RATIO = 6;

	// for logging
	@Override
	public String toString() {
		return toString(0);
	}

     /**
      * Sums the full encoded length of each case, meaning tag, length and value; the header of the
      * outer sequence is not counted.
      */
     private int calculateTotalUpdateTableNetoSize() throws IOException {
		int size = 0;
		for (UpdateControlCase updateControlCase : getUpdateControlCases()) {
			size += updateControlCase.encode().length();
		}
		return size;
	}

	/**
	 * Maps each distinct RSN to the summed encoded length of every case whose RSN list contains
	 * it, so a case with several RSNs counts toward each of them. Example: case A (RSNs 1 and 2,
	 * 10 bytes) and case B (RSN 2, 8 bytes) give 10 for RSN 1 and 18 for RSN 2.
	 */
	private Map<String, Integer> calculateUpdateControlDataSizes() throws IOException {
		Map<String, Integer> res = new HashMap<>();

		Set<Integer> rsnSet = new HashSet<>();
		for (UpdateControlCase entry : getUpdateControlCases()) {
			rsnSet.addAll(entry.getRsn());
		}

		for (Integer rsn : rsnSet) {
			int size = 0;
			for (UpdateControlCase entry : getUpdateControlCases()) {
				if (entry.getRsn().contains(rsn)) {
					size += entry.encode().length();
				}
			}
			// Keys are text: "0x" followed by JSBLUtil.integerToHexString at width 4, so the
			// statistics line shows RSNs in hex.
			res.put("0x" + JSBLUtil.integerToHexString(rsn, 4), size);
		}

		return res;
	}

	/**
	 * @return the updateControlCases
	 */
	public List<UpdateControlCase> getUpdateControlCases() {
		return updateControlCases;
	}

	// for console output and statistics over update table
	public String toString(int indent) {
		// Widths come from two passes. This loop finds the largest list sizes, script index value
		// and hash text length over all cases; the lines after it scale those widths and raise
		// them to the header lengths.
		int maxLengthOSID = 0, maxLengthRsn = 0, maxLengthCsn = 0, maxLengthFsn = 0, maxLengthScriptIndex = 0,
				maxValueScriptIndex = 0, maxLengthHash = 0;

		for (UpdateControlCase updateControlCase : getUpdateControlCases()) {
			if (updateControlCase.getOSID().size() > maxLengthOSID) {
				maxLengthOSID = updateControlCase.getOSID().size();
			}
			if (updateControlCase.getRsn().size() > maxLengthRsn) {
				maxLengthRsn = updateControlCase.getRsn().size();
			}
			if (updateControlCase.getCsn().size() > maxLengthCsn) {
				maxLengthCsn = updateControlCase.getCsn().size();
			}
			if (updateControlCase.getFsn().size() > maxLengthFsn) {
				maxLengthFsn = updateControlCase.getFsn().size();
			}
			if (updateControlCase.getScriptIndex() > maxValueScriptIndex) {
				maxValueScriptIndex = updateControlCase.getScriptIndex();
			}
			if (updateControlCase.getHash().toString().length() > maxLengthHash) {
				maxLengthHash = updateControlCase.getHash().toString().length();
			}
		}

		// add comma plus additional place holders
		maxLengthOSID = maxLengthOSID * INT_TO_HEX_STRING_RATIO + ((maxLengthOSID > 1) ? 2 : 0);
		// Each list column reserves INT_TO_HEX_STRING_RATIO characters per entry, plus 2 when
		// there is more than one entry. For example, 3 RSNs give 3 * 6 + 2 = 20 characters and 1
		// RSN gives 6.
		maxLengthRsn = maxLengthRsn * INT_TO_HEX_STRING_RATIO + ((maxLengthRsn > 1) ? 2 : 0);
		maxLengthCsn = maxLengthCsn * INT_TO_HEX_STRING_RATIO + ((maxLengthCsn > 1) ? 2 : 0);
		maxLengthFsn = maxLengthFsn * INT_TO_HEX_STRING_RATIO + ((maxLengthFsn > 1) ? 2 : 0);

		// Sized from the decimal digits of the largest index, then widened to the 12-character
		// header.
		maxLengthScriptIndex = Integer.toString(maxValueScriptIndex).length();
		// update column sizes according to length of column headers
		maxLengthScriptIndex = Math.max(maxLengthScriptIndex, HEADER_SCRIPT_INDEX.length());
		maxLengthHash = Math.max(maxLengthHash, HEADER_HASH.length());

		// add delimiters
		int totalLength = maxLengthOSID + maxLengthRsn + maxLengthCsn + maxLengthFsn + maxLengthScriptIndex
				+ maxLengthHash + 3 * 5;

		StringBuilder stringBuilder = new StringBuilder();

		String spacer = StringUtil.repeat(' ', indent);
		stringBuilder.append(spacer + "UpdateControlData (values in hex)\n");

		String innerSpacer = StringUtil.repeat(' ', indent + 2);
		stringBuilder.append(innerSpacer);
		stringBuilder.append(
				JSBLUtil.centerString(HEADER_OSID, maxLengthOSID, " ") + " | " +
				JSBLUtil.centerString(HEADER_RSN, maxLengthRsn, " ") + " | " +
				JSBLUtil.centerString(HEADER_CSN, maxLengthCsn, " ") + " | " +
				JSBLUtil.centerString(HEADER_FSN, maxLengthFsn, " ") + " | " +
				JSBLUtil.centerString(HEADER_SCRIPT_INDEX, maxLengthScriptIndex, " ") + " | " +
				JSBLUtil.centerString(HEADER_HASH, maxLengthHash, " ") + "\n");
		// The separator spans all column widths plus 15, which is three characters for each of the
		// five " | " delimiters.
		stringBuilder.append(innerSpacer);
		// draw a line as separation
		stringBuilder.append(StringUtil.repeat('-', totalLength));

		for (int i = 0; i < getUpdateControlCases().size(); i++) {
			// Each case renders its own row from the shared widths, which keeps the rows aligned
			// under the header.
			stringBuilder.append("\n" + getUpdateControlCases().get(i).toString(indent + 2, maxLengthOSID, maxLengthRsn,
					maxLengthCsn, maxLengthFsn, maxLengthScriptIndex, maxLengthHash));
		}
		try {
			// find sizes per RSN
			Map<String, Integer> tableSizes = calculateUpdateControlDataSizes();

			// Finds the largest per-RSN size and every RSN that reaches it. A strictly larger size
			// resets the list, while an equal size joins it. Tied RSNs appear in HashMap iteration
			// order. With no cases the line reports 0 bytes and an empty list.
			int maxFoundSize = 0;
			List<String> rsnsWithMaxSize = new LinkedList<>();
			for (String rsn : tableSizes.keySet()) {
				int size = tableSizes.get(rsn);
				if (size >= maxFoundSize) {
					if (size > maxFoundSize) {
						maxFoundSize = size;
						rsnsWithMaxSize = new LinkedList<>();
					}
					rsnsWithMaxSize.add(rsn);
				}
			}

			stringBuilder.append("\n" + innerSpacer + "Total update control data size is "
					+ calculateTotalUpdateTableNetoSize() + " bytes. Worst case size is "
					+ maxFoundSize + " bytes for RSN(s) " + rsnsWithMaxSize + ".");

		} catch (IOException e) {
			// An IOException only drops the statistics line; the stack trace goes to standard
			// error and the footer is still appended.
			e.printStackTrace();
		}

		stringBuilder.append("\n" + spacer + "End of UpdateControlData");

		return stringBuilder.toString();
	}

	private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
		return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(new LinkedList<Asn1Encodable>() {

			private static final long serialVersionUID = 1L;

			{
				// The anonymous LinkedList subclass fills itself in an instance initializer; it
				// declares serialVersionUID because LinkedList is Serializable.
				addAll(updateControlCases);
			}
		});
	}

	/* Needed for writing */
	public void saveToFile(File outputFile) throws IOException {
		// Writes the DER bytes of the whole sequence to the given file.
		JSBLUtil.saveToFile(encode().toByteArray(), outputFile);
	}

	@Override
	public UpdateControlData clone() {
		// Copies only the list, so the new object holds the same case instances and a change to a
		// case shows through both.
		return new UpdateControlData(this.updateControlCases);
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

}
