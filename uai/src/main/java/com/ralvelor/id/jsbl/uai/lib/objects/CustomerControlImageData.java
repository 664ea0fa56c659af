package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1IA5String;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Integer;
import com.ralvelor.id.tp.common.coding.asn1.Asn1OctetString;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;

import java.io.IOException;
import java.util.Map;

/**
 * The {@link CustomerControlImageData} class represents the ASN.1 data structure of the content of a CCI. It is responsible for encoding and
 * decoding, editing and printing.
 */
public class CustomerControlImageData implements Asn1Encodable, ExtraOptions {

    private final HexString JCOPControlImageHash;
    private Constrains constrains;
    private int version;

    /**
     * Constructor of {@link CustomerControlImageData}
     * 
     * @param formatVersion The CCI Manifest Version
     * @param JCOPControlImageHash Contains the hash of the JCOPControlImage
     * @param constrains Constrains that need to be populated, may be null
     */
    public CustomerControlImageData(final int formatVersion, final HexString JCOPControlImageHash, final Constrains constrains) {
        this.version = formatVersion;
        // The hash is required: a null argument fails here, unlike constrains. The copy keeps
        // later changes to the caller's hash from reaching this object.
        this.JCOPControlImageHash = JCOPControlImageHash.clone();
        // A null constrains means the optional fourth element is left out of the encoding.
        if (constrains != null) {
            this.constrains = constrains.clone();
        } else {
            this.constrains = null;
        }
    }

    /**
     * CCI: DER encoding for CustomerControlImageData
     * <ul>
     * <li>Start Sequence</li>
     * <li>as "CCI" (Useful for deserialising)</li>
     * <li>Integer: version</li>
     * <li>HexString: JCOPControlImageHash</li>
     * <li>{@link Constrains} Optional: Constrains</li>
     * <li>Close Sequence</li>
     * </ul>
     * 
     * @param parent the encoded {@link CustomerControlImageData}
     * @return Returns a {@link CustomerControlImageData} object
     * @throws IOException
     * @throws UAIException
     */
    @SuppressWarnings("javadoc")
    public static CustomerControlImageData decodeFromDER(final Asn1Encodable parent) throws UAIException, IOException {
        JSBLUtil.checkParamNotNull(parent);
        // The elements have fixed positions: 0 is the tag "CCI", 1 the version, 2 the hash, and 3
        // the optional constrains. A parent that is not a sequence fails with a
        // ClassCastException.
        final Asn1Sequence root = (Asn1Sequence) parent;
        final String tag = ((Asn1IA5String) root.get(0)).getString();
        if (!tag.equals("CCI")) {
            throw new UAIException("CustomerControlImageData Tag did not match expected value. Expected CCI, but was " + tag + ".");
        }
        final int version = ((Asn1Integer) root.get(1)).getInteger();
        final HexString JCOPControlImageHash = root.get(2).getValue();
        Constrains constrains = null;
        // A fourth element exists only when constrains were encoded. Any elements after index 3
        // are ignored.
        if (root.size() > 3) {
            constrains = Constrains.decodeFromDER(root.get(3));
        }
        // The constructor copies the decoded hash and constrains again.
        return new CustomerControlImageData(version, JCOPControlImageHash, constrains);

    }

    // ////////////////////////////////////
    // Standard Interface for an Object //
    // ////////////////////////////////////
    /**
     * @return returns a {@link String} Object with Start value of 0
     */
    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * A method to process extra options in regards to {@link CustomerControlImageData} Changes to the value of the variable version by change,
     * adding of dummy data and skipping of the constrains.
     * 
     * @param extraOptions Extra commandline options expects keys of {@link String} Type, "manifestVersion" in the context of change and {@link String}
     *            "manifest" in dummydata. The value is of Type {@link Integer} for "manifestVersion" and "manifest" descripes the amount of dummydata
     *            needed
     * @return true if changes were made otherwise false
     * @throws UAIException
     */
    @Override
    public boolean processExtraOptions(final Map<String, Map<String, String[]>> extraOptions) throws UAIException {
        JSBLUtil.checkParamNotNull(extraOptions);
        final int number;
        String[] extraOption;
        boolean res = false;

        // The steps run in this order: change, then dummydata, then skip. Skip runs last, so it
        // can still remove constrains that dummydata has just created.
        if (extraOptions.containsKey("change")) {
            if (extraOptions.get("change").containsKey("manifestVersion")) {
                extraOption = extraOptions.get("change").get("manifestVersion");
                // The option array holds the type in [0] and the value in [1]. For example,
                // {"INTEGER", "3"} sets the version to 3. A value that is not a number throws
                // NumberFormatException.
                if (!extraOption[0].equals("INTEGER")) {
                    throw new IllegalArgumentException("Invalid certificate signature type: " + extraOption[0] + ". One of \"" + "INTEGER"
                            + "\" expected");
                }
                version = Integer.parseInt(extraOption[1]);
                res = true;
            }
            // The whole map is forwarded, so the constrains can apply their own change entries.
            if (constrains != null) {
                res |= constrains.processExtraOptions(extraOptions);
            }
        }
        if (extraOptions.containsKey("dummydata")) {
            if (extraOptions.get("dummydata").containsKey("manifest")) {
                extraOption = extraOptions.get("dummydata").get("manifest");
                // The value is the number of dummy entries to add. For example, "2" appends two
                // ("dummydata", true) entries. Zero or a negative number adds none, but still
                // reports a change.
                number = Integer.parseInt(extraOption[0]);
                // This creates the optional element when it is absent, so the encoding gains a
                // fourth element.
                if (constrains == null) {
                    constrains = new Constrains("dummydata");
                }
                for (int i = 0; i < number; ++i) {
                    final Constrain constrain = new Constrain("dummydata", Boolean.valueOf(true));
                    constrains.addProperty(constrain);
                }
                res = true;
            }
        }
        Map<String, String[]> extraOption2;
        // Skip has an effect only when constrains exist. If the skip map names the constrains key,
        // the whole element is dropped.
        if ((extraOption2 = extraOptions.get("skip")) != null && constrains != null) {
            if (extraOption2.containsKey(constrains.getKey())) {
                constrains = null;
                res = true;
            }
            // Otherwise the map is forwarded so that entries inside the constrains can be skipped
            // individually.
            if (constrains != null) {
                res |= constrains.processExtraOptions(extraOptions);
            }
        }
        return res;
    }

    // ///////////////////////////
    // access methods
    // ///////////////////////////

    public HexString getJCOPControlImageHash() {
        // This returns the held instance, not a copy.
        return JCOPControlImageHash;
    }

    public Constrains getConstrains() {
        // May be null when no constrains were given or they were skipped.
        return constrains;
    }

    /**
     * Builds an Asn1 Object for later encoding
     * 
     * @return The Asn1 Object for customerControlImageData
     */
    private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
        // The sequence is rebuilt on every call, so the encoding reflects the version and
        // constrains as they are after processExtraOptions. The element order must match the
        // indices read in decodeFromDER.
        final com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence object = new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence();
        object.add(new Asn1IA5String("CCI"));
        object.add(new Asn1Integer(this.version));
        object.add(new Asn1OctetString(JCOPControlImageHash));
        if (constrains != null) {
            object.add(constrains);
        }
        return object;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Encodes the customerImageData object
     * 
     * @return The encoded Asn1 object
     */
    @Override
    public HexString encode() {
        return buildObject().encode();
    }

    /**
     * Encodes the customerImageData object
     * 
     * @return The Value of the encoding
     */
    @Override
    public HexString getValue() {
        return buildObject().getValue();
    }

    /**
     * @return The tag value of this Object
     */
    public HexString getTag() {
        // This builds the full sequence just to read its tag.
        return buildObject().getTag();
    }

    /**
     * returns a correctly formatted customerImageData object as {@link String} using a line offset to print in a similar fashion to
     * {@link DeliveryPackage}
     * 
     * @param lineOffset is a integer, generally 0 and offsets accompanied with the property indented with number of lineOffset
     * @return a {@link String} containing all properties
     */
    public String toString(final int lineOffset) {
        final String spacer = StringUtil.repeat(' ', lineOffset);
        final StringBuilder sb = new StringBuilder();
        sb.append(spacer + CustomerControlImageData.class.getSimpleName() + "\n");
        sb.append(spacer + "  Tag " + "CCI" + "\n");
        sb.append(spacer + "  Version " + version + "\n");
        sb.append(spacer + "  JCOPControlImage hash [" + JCOPControlImageHash + "]\n");
        if (constrains != null) {
            sb.append(constrains.toString(lineOffset + 2) + "\n");
        }
        sb.append(spacer + "End of " + CustomerControlImageData.class.getSimpleName());
        return sb.toString();
    }

    /**
     * @return return a clone of this {@link CustomerControlImageData}
     */
    @Override
    public CustomerControlImageData clone() {
        // The constructor copies the hash and constrains, so the clone does not share them with
        // this object.
        return new CustomerControlImageData(version, JCOPControlImageHash, constrains);
    }

}
