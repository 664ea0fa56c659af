/*
 * Represents one update script: a type, a free-text details string, an index, and APDUs held as
 * hex strings. A script is built either from a jcsh file read through JSBLExportUtil or from a DER
 * sequence of type, details, index and APDU octet strings. buildObject writes those four
 * components back in the same order. decodeFromDER returns null for any type code other than 1, so
 * callers must handle null. toString(int) summarises the script and, for images, adds a SHA-256 of
 * the first APDU marked D601.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.ASN1Constants;
import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLException;
import com.ralvelor.id.jsbl.util.JSBLExportUtil;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Enumerated;
import com.ralvelor.id.tp.common.coding.asn1.Asn1IA5String;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Integer;
import com.ralvelor.id.tp.common.coding.asn1.Asn1OctetString;
import com.ralvelor.id.tp.common.coding.asn1.Asn1String;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateScript implements Asn1Encodable {
	private final ASN1Constants.EUpdateScriptType binaryType;
	private final String details;
	private int index;
	/**
	 * Each entry is one APDU as hex text, two characters per byte.
	 */
	private List<String> apdus;
	
	private UpdateScript(ASN1Constants.EUpdateScriptType binaryType, String details, int index, List<String> apdus) {
		this.binaryType = binaryType;
		this.index = index;
		this.details = details;
		this.apdus = new LinkedList<String>(apdus);
	}
	
	/**
	 * Leaves apdus unset; each public constructor that calls this one assigns the list right
	 * afterwards.
	 */
	private UpdateScript(ASN1Constants.EUpdateScriptType binaryType, String details, int index) {
		this.binaryType = binaryType;
		this.index = index;
		this.details = details;
	}
	
	public String findDetailsProperty(String property) {
		// Matches "name=value" inside a parenthesised list that follows a space. Example: details
		// "IMAGE (a=1,ver=2)" with property "ver" returns "2", and a missing property returns
		// null. The property goes into the pattern unescaped, so any regex characters in it keep
		// their regex meaning.
		String regex = ".* \\((.*,)?" + property + "=(.*?)[,\\)]";
		
		Pattern pattern = Pattern.compile(regex); 
		Matcher matcher = pattern.matcher(details);
		if (matcher.find()) {
			return matcher.group(2);
		}
			
		return null;
	}

	public Integer getAPDUsSizeBytes() {
			int res = 0;

			for (String apdu:getApdus()) {
				// Bytes are hex characters divided by two, e.g. "00A40400" counts 4; an odd
				// trailing character is dropped by integer division.
				res += apdu.length() / 2;
			}
			return res;
	}
	public UpdateScript(ASN1Constants.EUpdateScriptType binaryType, int index, String details, String jcshFilePath) throws IOException, UAIException {
		this(binaryType, details, index);
		try {
			this.apdus = new LinkedList<>(JSBLExportUtil.readJcshFile(jcshFilePath));
		} catch (JSBLException e) {
			// Failures from JSBLExportUtil.readJcshFile are rethrown as UAIException.
			throw new UAIException(e);
		}
	}
	
	/**
	 * Constructor reading the APDUs from the jcsh file present in given path (calls {@link JSBLExportUtil#readJcshFile(String)}).
	 * 
	 * Sets details string to the file type of binaryType
	 * 
	 * @throws IOException
	 * @throws UAIException
	 */
	public UpdateScript(ASN1Constants.EUpdateScriptType binaryType, int index, String jcshFilePath)
			throws IOException, UAIException {
		// The details text becomes the file type string of binaryType.
		this(binaryType, binaryType.getFileType(), index);
		try {
			this.apdus = new LinkedList<>(JSBLExportUtil.readJcshFile(jcshFilePath));
		} catch (JSBLException e) {
			throw new UAIException(e);
		}
	}
	
	public static UpdateScript decodeFromDER(Asn1Encodable parent) {
		JSBLUtil.checkParamNotNull(parent);

		// Expects, in order, the type, a details string, an integer index and a sequence of APDU
		// octet strings; any other layout makes these casts throw ClassCastException.
		Asn1Sequence components = (Asn1Sequence) parent;

		// Only type code 1 maps to IMAGE. Every other code gives IGNORE, and the method returns
		// null before reading the remaining components.
		ASN1Constants.EUpdateScriptType type = findImageBinaryType(
				components.get(0).getValue().toInteger());

		// scripts of ignored types are returned as null
		if (type.equals(ASN1Constants.EUpdateScriptType.IGNORE)) {
			return null;
		}

		String details = ((Asn1String) components.get(1)).getString();
		int index = ((Asn1Integer) components.get(2)).getInteger();

		List<String> apdus = new LinkedList<>();
		for (Asn1Encodable element: ((Asn1Sequence) components.get(3)).getChildren()) {
			// APDU value bytes go back to hex text, the same form the jcsh constructors store.
			apdus.add(JSBLUtil.byteArrayToHexString(element.getValue().toByteArray()));
		}

		return new UpdateScript(type, details, index, apdus);
	}

	private static ASN1Constants.EUpdateScriptType findImageBinaryType(int intType) {
		ASN1Constants.EUpdateScriptType type;
		if (intType == 1) {
			type = ASN1Constants.EUpdateScriptType.IMAGE; // RAW APDUs can be image, too 
		} else {
			type = ASN1Constants.EUpdateScriptType.IGNORE;
		}
		return type;
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * @return the binaryType
	 */
	public ASN1Constants.EUpdateScriptType getBinaryType() {
		return binaryType;
	}

	/**
	 * @return the apdus
	 */
	public List<String> getApdus() {
		return apdus;
	}

	/**
	 * @return the details
	 */
	public String getDetails() {
		return details;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	
	public String toString(int indent) {
		String spacer = StringUtil.repeat(' ', indent);
		StringBuilder sb = new StringBuilder();
		String hash = "";
		
		// These single-element sets serve only as membership tests, one for the image type and one
		// for the D601 marker.
		Set<ASN1Constants.EUpdateScriptType> isImage = new HashSet<>();
		isImage.add(ASN1Constants.EUpdateScriptType.IMAGE);
		
		Set<String> isImageSigned = new HashSet<>();
		isImageSigned.add("D601");
		
		// APDUs are only inspected when the type is IMAGE. In that case each APDU needs at least
		// six hex characters, because characters 2 to 5 (its second and third bytes) are compared,
		// ignoring case, with D601.
		for (String apdu : getApdus()) {	
			// hash of the first signed APDU of an image
			if (isImage.contains(this.getBinaryType()) && isImageSigned.contains(apdu.substring(2, 6).toUpperCase())) {
				hash = " (calculated hash of 1st signed APDU: "
						+ HexString.fromString(JSBLUtil.calculateSHA256HexString(HexString.fromString(apdu).toByteArray()))
						+ ")";
				// Stops at the first match, so at most one hash is shown.
				break;
			}
		}
		
		sb.append(spacer + "UpdateScript [" + this.getIndex() + ", " + this.getBinaryType() + ", " + this.getDetails()
				+ ", " + this.getApdus().size() + " APDUs / " + getAPDUsSizeBytes() + " bytes]" + hash);
		return sb.toString();
	}

	@Override
	public UpdateScript clone() {
		// The four-argument constructor copies the list, so the clone has its own APDU list
		// holding the same immutable strings.
		return new UpdateScript(binaryType, details, index, apdus);
	}

	private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
		return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(new LinkedList<Asn1Encodable>() {
		
			private static final long serialVersionUID = 1L;
		
			{
				// Component order matches what decodeFromDER reads: enumerated type, IA5 details,
				// integer index, and then the APDU sequence.
				add(new Asn1Enumerated(binaryType.getDerEnumValue()));
				add(new Asn1IA5String(details));
				add(new Asn1Integer(index));
				
				com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence apduSeq = new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence();
				for (String apdu:apdus) {
					apduSeq.add(new Asn1OctetString(HexString.fromString(apdu)));
				}
				add(apduSeq);
			}
		});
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
