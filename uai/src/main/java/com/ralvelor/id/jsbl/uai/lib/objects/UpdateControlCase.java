/*
 * Holds one row of an update control table: lists of OS ID, RSN, CSN and FSN values, a script
 * index and a hash, with subclasses supplying clone. The constructor rejects null arguments,
 * copies each list into a new LinkedList and clones the hash. The getters then return those
 * internal lists directly. The toString methods render the row as a pipe-separated table, with
 * each list shown as bracketed hex values.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;

import java.util.LinkedList;
import java.util.List;

public abstract class UpdateControlCase implements Asn1Encodable {
	protected final List<Integer> osid, rsn, csn, fsn;
	/**
	 * Not final: setScriptIndex can replace it, including with null, which the constructor
	 * rejects.
	 */
	protected Integer scriptIndex;
	protected final HexString hash;

	public UpdateControlCase(List<Integer> osid, List<Integer> rsn, List<Integer> csn, List<Integer> fsn, Integer scriptIndex, HexString hash) {
		JSBLUtil.checkParamNotNull(osid);
		JSBLUtil.checkParamNotNull(rsn);
		JSBLUtil.checkParamNotNull(csn);
		JSBLUtil.checkParamNotNull(fsn);
		JSBLUtil.checkParamNotNull(scriptIndex);
		JSBLUtil.checkParamNotNull(hash);
		this.osid = new LinkedList<Integer>(osid);
		this.rsn = new LinkedList<Integer>(rsn);
		this.csn = new LinkedList<Integer>(csn);
		this.fsn = new LinkedList<Integer>(fsn);
		this.scriptIndex = scriptIndex;
		this.hash = hash.clone();
	}


	@Override
	public abstract UpdateControlCase clone();

	@Override
	public String toString() {
		return toString(0);
	}


	public String toString(int indent) {

		// Each list header is centred in 6 characters per entry; for example, a two-entry list
		// gives a 12-character field.
		String headerRfu = JSBLUtil.centerString("OS ID", getOSID().size() * 6, " ");
		String headerRsn = JSBLUtil.centerString("RSN", getRsn().size() * 6, " ");
		String headerCsn = JSBLUtil.centerString("CSN", getCsn().size() * 6, " ");
		String headerFsn = JSBLUtil.centerString("FSN", getFsn().size() * 6, " ");
		// Unboxes scriptIndex, so a null index set through setScriptIndex throws
		// NullPointerException here.
		int maxLengthScriptIndex = Integer.toString(getScriptIndex()).length();
		// The script index column is at least 12 characters wide, the length of its header.
		if (maxLengthScriptIndex < "SCRIPT INDEX".length()) {
			maxLengthScriptIndex = "SCRIPT INDEX".length();
		}
		String headerScriptIndex = JSBLUtil.centerString("SCRIPT INDEX", maxLengthScriptIndex, " ");
		String headerHash = JSBLUtil.centerString("HASH", getHash().toString().length() * 6, " ");
		String spacer = StringUtil.repeat(' ', indent);
		StringBuilder sb = new StringBuilder();

		sb.append(spacer).append(String.format("%s | %s | %s | %s | %s | %s\n", headerRfu, headerRsn, headerCsn,
				headerFsn, headerScriptIndex, headerHash));
		// The data row gets 0 for every width rather than the header widths computed above.
		sb.append(toString(indent, 0, 0, 0, 0, 0, 0));
		return sb.toString();
	}

	public String toString(int indent, int maxLengthOSID, int maxLengthRsn, int maxLengthCsn,
			int maxLengthFsn, int maxLengthScriptIndex, int maxLengthHash) {
		String spacer = StringUtil.repeat(' ', indent);

		StringBuilder sb = new StringBuilder();
		sb.append(spacer);
		sb.append(JSBLUtil
				.toFormattedString(UpdateControlCase.toHexStringList(getOSID()), maxLengthOSID) + " | ");
		sb.append(JSBLUtil
				.toFormattedString(UpdateControlCase.toHexStringList(getRsn()), maxLengthRsn) + " | ");
		sb.append(JSBLUtil
				.toFormattedString(UpdateControlCase.toHexStringList(getCsn()), maxLengthCsn) + " | ");
		sb.append(JSBLUtil
				.toFormattedString(UpdateControlCase.toHexStringList(getFsn()), maxLengthFsn) + " | ");
		sb.append(JSBLUtil
				.toFormattedString(Integer.toString(getScriptIndex()), maxLengthScriptIndex) + " | ");
		sb.append(JSBLUtil.toFormattedString(getHash().toString(), maxLengthHash));
		return sb.toString();
	}

	/**
	 * One element prints as [x]; otherwise the values sit between "[ " and " ]", so an empty list
	 * prints as "[  ]". Each value goes through integerToHexString with width argument 4, and a
	 * null element leaves its slot empty between commas.
	 */
	private static String toHexStringList(List<Integer> list) {
		if (list == null) {
			return "";
		}
		String output = list.size() == 1 ? "[" : "[ ";
		for (int i = 0; i < list.size(); i++) {
			Integer value = list.get(i);
			if (i > 0) {
				output += ", ";
			}
			if (value != null) {
				output += (JSBLUtil.integerToHexString(value, 4));
			}
		}
		output += (list.size() == 1 ? "]" : " ]");
		return output;
	}

	public Integer getScriptIndex() {
		return scriptIndex;
	}
	
	/**
	 * Accepts null, which getMatchingAction treats as giving no script index.
	 */
	public void setScriptIndex(Integer scriptIndex) {
		this.scriptIndex = scriptIndex;
	}

	/**
	 * Returns the internal list, so changes made through it alter later matching and encoding.
	 */
	public List<Integer> getOSID() {
		return osid;
	}

	public List<Integer> getRsn() {
		return rsn;
	}

	public List<Integer> getCsn() {
		return csn;
	}

	public List<Integer> getFsn() {
		return fsn;
	}

	public HexString getHash() {
		return hash;
	}
}
