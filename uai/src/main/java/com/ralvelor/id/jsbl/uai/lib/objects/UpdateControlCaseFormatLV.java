/*
 * Converts one update control case between three forms: a map of table column strings, a DER octet
 * string whose value is six consecutive length-value fields, and the fields held by the
 * UpdateControlCase superclass. fromUpdateTableEntryMap parses and range-checks the strings.
 * decodeFromDER walks the octet bytes with one running offset. buildObject writes the fields back
 * in the order decodeFromDER reads them: OSID, RSN, CSN, FSN, script index, hash. encode, getValue
 * and getTag rebuild the octet string from the current fields on each call.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.ASN1Constants;
import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1OctetString;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UpdateControlCaseFormatLV extends UpdateControlCase {

	/**
	 * Upper bound for RSN, CSN, FSN and action values taken from the map, so that each fits the
	 * two bytes per value used in the encoded lists.
	 */
	private static final int MAX_VALUE = 0xFFFF;
	/**
	 * Caps the number of list entries at 127, as each entry takes two bytes of the one-byte length.
	 */
	private static final int MAX_LIST_ELEMENTS = 0xFF / 2;
	
	public UpdateControlCaseFormatLV(List<Integer> osid, List<Integer> rsn, List<Integer> csn, List<Integer> fsn, Integer actionIndex, HexString hash) {
		super(osid, rsn, csn, fsn, actionIndex, hash);
	}
	
	public static UpdateControlCaseFormatLV fromUpdateTableEntryMap(Map<ASN1Constants.EUpdateControlDataHeader, String> updateTableEntry) throws UAIException {
		JSBLUtil.checkParamNotNull(updateTableEntry);
		// assume that the update table is consistent and contains all required fields
		List<Integer> osid = new LinkedList<>();
		// OSID entries are comma separated. Each is looked up by name in ASN1Constants.OSID_STATES
		// first, and otherwise parsed as hex by JSBLUtil.hexStringToInteger.
		String[] osidEntries = getMapEntry(updateTableEntry, ASN1Constants.EUpdateControlDataHeader.OSID).split(",");
		for (String osidEntry : osidEntries) {
			if(ASN1Constants.OSID_STATES.containsKey(osidEntry)) {
				osid.add(ASN1Constants.OSID_STATES.get(osidEntry));
			} else {
				osid.add(JSBLUtil.hexStringToInteger(osidEntry));
			}
		}
		if (osid.size() > MAX_LIST_ELEMENTS) {
			throw new UAIException(String.format("List has to many entries, exceeds length restriction of 1 byte. Maximum is %d, but list has %d entries.", MAX_LIST_ELEMENTS, osid.size()));
		}
		// Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal. It throws
		// NumberFormatException on other text, which reaches the caller unwrapped.
		List<Integer> rsn = decodeStringToIntList(getMapEntry(updateTableEntry, ASN1Constants.EUpdateControlDataHeader.RSN));
		List<Integer> csn = decodeStringToIntList(getMapEntry(updateTableEntry, ASN1Constants.EUpdateControlDataHeader.CSN));
		List<Integer> fsn = decodeStringToIntList(getMapEntry(updateTableEntry, ASN1Constants.EUpdateControlDataHeader.FSN));
		Integer action = Integer.decode(getMapEntry(updateTableEntry, ASN1Constants.EUpdateControlDataHeader.Action));
		if (action > MAX_VALUE) { throw new UAIException(String.format("Entry (0x%x) exceeds maximum value (0x%x)", action, MAX_VALUE)); }
		HexString hash = HexString.fromString(getMapEntry(updateTableEntry, ASN1Constants.EUpdateControlDataHeader.Hash));
		// A null from HexString.fromString marks a malformed hash string, which is reported with
		// the original text.
		if (hash == null) {
			throw new UAIException(String.format("Invalid format for hash (%s)", getMapEntry(updateTableEntry, ASN1Constants.EUpdateControlDataHeader.Hash)));
		}
		return new UpdateControlCaseFormatLV(osid, rsn, csn, fsn, action, hash);
	}
	
	/**
	 * Turns a missing column into a UAIException naming the key, so a partial map fails here
	 * before split or decode is reached.
	 */
	private static final String getMapEntry(Map<ASN1Constants.EUpdateControlDataHeader, String> updateControlDataEntryMap, ASN1Constants.EUpdateControlDataHeader key) throws UAIException {
		String entry = updateControlDataEntryMap.get(key);
		if (entry == null) {
			throw new UAIException("Map did not contain an entry for the provided key " + key);
		}
		return entry;
	}
	
	/**
	 * Parses a list such as "0x1,0x0102" into [1, 258], rejecting any value above 0xFFFF and any
	 * list longer than 127 entries. An empty string splits into one empty token, which
	 * Integer.decode rejects.
	 */
	private static final List<Integer> decodeStringToIntList(String listString) throws UAIException {
		JSBLUtil.checkParamNotNull(listString);
		String[] entries = listString.split(",");
		List<Integer> list = new LinkedList<>();
		for (String strEntry : entries) {
			Integer intEntry = Integer.decode(strEntry);
			if (intEntry > MAX_VALUE) { throw new UAIException(String.format("Entry (0x%x) exceeds maximum value (0x%x)", intEntry, MAX_VALUE)); }
			list.add(intEntry);
		}
		if (list.size() > MAX_LIST_ELEMENTS) { 
			throw new UAIException(String.format("List has to many entries, exceeds length restriction of 1 byte. Maximum is %d, but list has %d entries.", MAX_LIST_ELEMENTS, list.size()));
		}
		return list;
	}
	
	public static UpdateControlCaseFormatLV decodeFromDER(Asn1Encodable element) throws UAIException, IOException {
		JSBLUtil.checkParamNotNull(element);
		
		if (!(element instanceof Asn1OctetString)) {
			throw new UAIException(String.format("Element was expected to be %s but was %s", Asn1OctetString.class.getSimpleName(), element.getClass()));
		}
		
		int offset = 0;
		// Every field below advances this same offset, so the read order must match the write
		// order in buildObject.
		byte[] data = ((Asn1OctetString)element).getValue().toByteArray(); // TODO make offset generic, move logic to datatype
		
		List<Integer> osid = new LinkedList<>();
		offset = readIntListFromLVArray(data, offset, osid);
		List<Integer> rsn = new LinkedList<>();
		offset = readIntListFromLVArray(data, offset, rsn);
		List<Integer> csn = new LinkedList<>();
		offset = readIntListFromLVArray(data, offset, csn);
		List<Integer> fsn = new LinkedList<>();
		offset = readIntListFromLVArray(data, offset, fsn);
		
		// The action is one LV pair. A length above 1 means a big-endian two-byte value, e.g. 02
		// 01 02 gives 0x0102. Otherwise one byte is read, e.g. 01 05 gives 5.
		int length = data[offset++];
		Integer action;
		if (length > 1) {
			action = ((0xFF&data[offset++]) << 8) | (0xFF&data[offset++]);
		} else {
			action = 0xFF & data[offset++];
		}
		
		// The hash is the last field: all bytes after its length byte are taken as the hash, and
		// their count must equal that length.
		length = data[offset++];
		HexString hash = HexString.fromByteArray(data).substring(offset);
		if (hash.length() != length) {
			throw new UAIException(String.format("Length of hash array does not match with length of data. Should be %d but is %d", length, hash.length()));
		}
		
		return new UpdateControlCaseFormatLV(osid, rsn, csn, fsn, action, hash);
	}
	
	/**
	 * Reads a LV array of two-byte values from a byte array and returns the new offset for further reading. The values are added to the given int list.
	 * 
	 * @param lvArray - LV array with a one-byte length in bytes, e.g. 06 0000 0100 0102
	 * @param offset - offset pointing at the length byte, i.e. 06
	 * @param intList - an empty int list for the values to be saved in
	 * @return new offset pointing behind the last value read
	 */
	private static final int readIntListFromLVArray(byte[] lvArray, int offset, List<Integer> intList) {
		// Worked case for the documented example: length 06 gives three iterations yielding
		// 0x0000, 0x0100 and 0x0102, and the returned offset is the start offset plus 7.
		int length = 0xFF & lvArray[offset++];
		for (int i = 0; i < length; i+=2) {
			Integer value = (int)((lvArray[offset++] << 8) | (0xFF & lvArray[offset++]));
			// The high byte is shifted without a mask and sign-extends when it is 0x80 or more;
			// the mask restores the 16-bit value, e.g. FF 01 gives 0xFF01.
			value &=0xFFFF; // cut off negative f's
			intList.add(value);
		}

		return offset;
	}
	
	/**
	 * Prefixes the value with one length byte equal to value.length(); longer than 255 cannot be
	 * expressed and raises a RuntimeException.
	 */
	private static final HexString encodeHexStringToLVArray(HexString value) {
		if (value.length() > 0xFF) {
			throw new RuntimeException("Unable to encode to LV as length for a field is over one byte.");
		}
		return value.prepend(HexString.fromByte((byte) value.length()));
	}
	
	/**
	 * Writes each integer as two bytes, padding a one-byte value with a leading 00, then adds one
	 * length byte. For example, [0x01, 0x0102] becomes 04 0001 0102.
	 */
	private static final HexString encodeIntListToTwoByteLVArray(List<Integer> values) {
		HexString res = HexString.EMPTY;
		for (Integer value : values) {
			HexString hexValue = HexString.fromInteger(value);
			if (hexValue.length() < 2) {
				hexValue = HexString.fromString("00").append(hexValue);
			}
			res = res.append(hexValue);
		}
		return encodeHexStringToLVArray(res);
	}

	private Asn1OctetString buildObject() {
		HexString res = HexString.EMPTY;
		res = res.append(encodeIntListToTwoByteLVArray(osid));
		res = res.append(encodeIntListToTwoByteLVArray(rsn));
		res = res.append(encodeIntListToTwoByteLVArray(csn));
		res = res.append(encodeIntListToTwoByteLVArray(fsn));
		// The script index uses the plain LV encoder, so its width is what HexString.fromInteger
		// yields. decodeFromDER reads one byte when the length is 1 and two bytes otherwise.
		res = res.append(encodeHexStringToLVArray(HexString.fromInteger(scriptIndex)));
		res = res.append(encodeHexStringToLVArray(hash));
		
		return new Asn1OctetString(res);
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

	@Override
	public UpdateControlCase clone() {
		// Rebuilds from the superclass getters, so the copy keeps this LV encoding.
		return new UpdateControlCaseFormatLV(getOSID(), getRsn(), getCsn(), getFsn(), getScriptIndex(), getHash());
	}
	
}
