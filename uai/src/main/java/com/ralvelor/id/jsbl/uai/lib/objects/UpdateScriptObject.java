/*
 * Models one update script: a type, a free-text details string, an index and an ordered list of
 * APDUs held as hex strings. Scripts are built either from a jcsh file read through JSBLExportUtil
 * or by decodeFromDER from a four-element sequence; buildObject writes the same four elements in
 * the same order, so the two must change together. Unknown type codes decode to null instead of an
 * object. toString appends a SHA-256 hash of the first APDU whose second and third bytes match a
 * per-type set of values.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.ASN1Constants.EUpdateScriptType;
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

public class UpdateScriptObject implements Asn1Encodable {

    private final EUpdateScriptType binaryType;
    private final String details;
    private int index;
    /**
     * Hex strings, two characters per byte; the file-reading constructors fill this after
     * delegating to the three-argument constructor.
     */
    private List<String> apdus;

    private UpdateScriptObject(EUpdateScriptType binaryType, String details, int index, List<String> apdus) {
        this.binaryType = binaryType;
        this.index = index;
        this.details = details;
        // Copies the list so later changes to the caller's list do not reach this object.
        this.apdus = new LinkedList<>(apdus);
    }

    /**
     * Leaves apdus null; each public constructor assigns it right after delegating here.
     */
    private UpdateScriptObject(EUpdateScriptType binaryType, String details, int index) {
        this.binaryType = binaryType;
        this.index = index;
        this.details = details;
    }

    public String findDetailsProperty(String property) {
        // Expects details shaped like buildDetailsString output, e.g. "fpf (pagesWritten=12)":
        // with property "pagesWritten" the lazy second group stops at the first comma or closing
        // parenthesis and yields "12". The property is spliced in as regex text, so any
        // metacharacters in it act as regex.
        final String string = ".* \\((.*,)?" + property + "=(.*?)[,\\)]";
        Pattern p = Pattern.compile(string);
        Matcher m = p.matcher(details);
        if (m.find()) {
            return m.group(2);
        }
        // Also returned when details has no " (" part or does not contain the property.
        return null;
    }

    public Integer getAPDUsSizeBytes() {
        int res = 0;
        for (String apdu : getApdus()) {
            // Two hex digits per byte: "00A40400" counts 4; an odd length rounds down.
            res += apdu.length() / 2;
        }
        return res;
    }

    public UpdateScriptObject(EUpdateScriptType binaryType, int index, String details, String jcshFilePath) throws IOException, UAIException {
        this(binaryType, details, index);
        try {
            this.apdus = new LinkedList<>(JSBLExportUtil.readJcshFile(jcshFilePath));
        } catch (JSBLException e) {
            throw new UAIException(e);
        }
    }

    public UpdateScriptObject(EUpdateScriptType binaryType, int index, String jcshFilePath) throws IOException, UAIException {
        // Uses the type's file type as the details text.
        this(binaryType, binaryType.getFileType(), index);
        try {
            this.apdus = new LinkedList<>(JSBLExportUtil.readJcshFile(jcshFilePath));
        } catch (JSBLException e) {
            throw new UAIException(e);
        }
    }

    public static UpdateScriptObject decodeFromDER(Asn1Encodable parent) {
        JSBLUtil.checkParamNotNull(parent);
        final Asn1Sequence components = (Asn1Sequence) parent;

        // Reads the enumerated value as an integer; codes outside 0 to 2 map to IGNORE, and this
        // method then returns null instead of an object.
        final EUpdateScriptType type = findImageBinaryType(components.get(0).getValue().toInteger());
        if (type.equals(EUpdateScriptType.IGNORE)) {
            return null;
        }
        final String details = ((Asn1String) components.get(1)).getString();
        final int index = ((Asn1Integer) components.get(2)).getInteger();
        final List<String> apdus = new LinkedList<>();
        for (final Asn1Encodable element : ((Asn1Sequence) components.get(3)).getChildren()) {
            // Each octet string's content is turned back into a hex string, the same form
            // buildObject parses with HexString.fromString.
            apdus.add(JSBLUtil.byteArrayToHexString(element.getValue().toByteArray()));
        }
        return new UpdateScriptObject(type, details, index, apdus);
    }

    /**
     * Maps the DER enumeration code to a type; for a round trip this must stay the inverse of
     * getDerEnumValue, which buildObject writes.
     */
    private static EUpdateScriptType findImageBinaryType(int intType) {
        final EUpdateScriptType type;
        switch (intType) {
            case 0:
                type = EUpdateScriptType.PREFLIGHT;
                break;
            case 1:
                type = EUpdateScriptType.IMAGE;
                break;
            case 2:
                type = EUpdateScriptType.POSTFLIGHT;
                break;
            default:
                type = EUpdateScriptType.IGNORE;
                break;
        }
        return type;
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public EUpdateScriptType getBinaryType() {
        return binaryType;
    }

    public List<String> getApdus() {
        return apdus;
    }

    public String getDetails() {
        return details;
    }

    public int getIndex() {
        return index;
    }

    public String toString(int indent) {
        final String spacer = StringUtil.repeat(' ', indent);
        final StringBuilder sb = new StringBuilder();

        // Stays empty when no APDU matches, so the summary line then ends without a hash part.
        String hash = "";

        final Set<EUpdateScriptType> isImage = new HashSet<>();
        isImage.add(EUpdateScriptType.IMAGE);
        final Set<String> isImageSigned = new HashSet<>(); // list of A_ID of signing apdus!
        isImageSigned.add("D601");

        final Set<EUpdateScriptType> isScript = new HashSet<>();
        isScript.add(EUpdateScriptType.PREFLIGHT);
        isScript.add(EUpdateScriptType.POSTFLIGHT);
        final Set<String> isScriptSigned = new HashSet<>(); // list of A_ID of signing apdus!
        isScriptSigned.add("AAC0");
        isScriptSigned.add("AAC1");

        for (String apdu : getApdus()) {
            // Characters 2 to 5 are the APDU's second and third bytes; an APDU shorter than six
            // hex characters makes substring throw. Uppercasing lets lowercase hex match the set
            // entries.
            if (isImage.contains(this.getBinaryType()) && isImageSigned.contains(apdu.substring(2, 6).toUpperCase())) {
                hash = " (calculated hash of 1st signed APDU: "
                        + HexString.fromString(JSBLUtil.calculateSHA256HexString(HexString.fromString(apdu).toByteArray())) + ")";
                // Only the first matching APDU is hashed; later matches are ignored.
                break;
            }
            if (isScript.contains(this.getBinaryType()) && isScriptSigned.contains(apdu.substring(2, 6).toUpperCase())) {
                hash = " (calculated hash of 1st signed APDU: "
                        + HexString.fromString(JSBLUtil.calculateSHA256HexString(HexString.fromString(apdu).toByteArray())) + ")";
                break;
            }
        }

        // The line gives index, type, details, APDU count and total bytes from getAPDUsSizeBytes,
        // followed by the hash part if one was found.
        sb.append(spacer + "UpdateScript [" + this.getIndex() + ", " + this.getBinaryType() + ", " + this.getDetails() + ", " + this.getApdus().size()
                + " APDUs / " + this.getAPDUsSizeBytes() + " bytes]" + hash);
        return sb.toString();
    }

    @Override
    public UpdateScriptObject clone() {
        // The private constructor copies the APDU list, so the clone's list is independent of this
        // one.
        return new UpdateScriptObject(this.binaryType, this.details, this.index, this.apdus);
    }

    private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
        return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(new LinkedList<Asn1Encodable>() {
            // Needed because the anonymous LinkedList subclass is serializable; the instance
            // initializer below fills it on creation.
            private static final long serialVersionUID = 1L;

            {
                // The order type, details, index, APDUs must match the indices that decodeFromDER
                // reads.
                this.add(new Asn1Enumerated(binaryType.getDerEnumValue()));
                this.add(new Asn1IA5String(details));
                this.add(new Asn1Integer(index));
                final com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence apduSeq = new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence();
                for (final String apdu : apdus) {
                    // Each hex APDU becomes an octet string inside a nested sequence, which ends
                    // up as element 3 of the outer one.
                    apduSeq.add(new Asn1OctetString(HexString.fromString(apdu)));
                }
                this.add(apduSeq);
            }
        });
    }

    @Override
    public HexString encode() {
        // Rebuilt on every call from the current fields.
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
