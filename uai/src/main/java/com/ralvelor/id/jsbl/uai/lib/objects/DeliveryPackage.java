package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1IA5String;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Integer;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The {@link DeliveryPackage} class represents the ASN.1 data structure for a Delivery Package. It wraps a {@link JCOPControlImage} and the
 * {@link UpdateScripts}.
 * </p>
 * 
 */
public class DeliveryPackage implements Asn1Encodable, ExtraOptions {

    /**
     * The version is final, so extra options cannot change it, unlike the version in
     * CustomerControlImageData.
     */
    private final int version;
    private final JCOPControlImage jci;
    private final UpdateScripts imageBinaryData;

    /**
     * @param formatVersion Version of the Delivery Package manifest format
     * @param jci Instance of {@link JCOPControlImage}
     * @param imageBinaryData Instance of {@link UpdateScripts}
     */
    public DeliveryPackage(final int formatVersion, final JCOPControlImage jci, final UpdateScripts imageBinaryData) {
        this.version = formatVersion;
        // Both parts are required: a null argument fails here. Copies keep later changes by the
        // caller out of this package.
        this.jci = jci.clone();
        this.imageBinaryData = imageBinaryData.clone();
    }

    /**
     * This method generates a new {@link DeliveryPackage} object out of a {@link Asn1Encodable}
     * 
     * @param parent a {@link Asn1Encodable} object containing all relevant data
     * @return a {@link DeliveryPackage} object
     * @throws IOException
     * @throws UAIException
     */
    @SuppressWarnings("javadoc")
    public static DeliveryPackage decodeFromDER(final Asn1Encodable parent) throws IOException, UAIException {
        JSBLUtil.checkParamNotNull(parent);
        // The elements have fixed positions: 0 is the tag "DPO", 1 the version, 2 the control
        // image, and 3 the update scripts. Elements after index 3 are ignored.
        final Asn1Sequence sequence = (Asn1Sequence) parent;
        final String tag = ((Asn1IA5String) sequence.get(0)).getString();
        if (!tag.equals("DPO")) {
            throw new UAIException("DeliveryPackageObject Tag did not match expected value. Expected DPO, but was " + tag + ".");
        }
        final int version = ((Asn1Integer) sequence.get(1)).getInteger();
        final JCOPControlImage jci = JCOPControlImage.decodeFromDER(sequence.get(2));
        final UpdateScripts imageBinaryData = UpdateScripts.decodeFromDER(sequence.get(3));

        // The constructor copies the decoded parts again.
        return new DeliveryPackage(version, jci, imageBinaryData);
    }

    // ////////////////////////////////////
    // Standard Interface for an Object //
    // ////////////////////////////////////

    /**
     * @return Return instance string with 0 indention
     */
    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Getter method, to retrieve an instance of {@link JCOPControlImage}
     * 
     * @return a {@link JCOPControlImage} object
     */
    public JCOPControlImage getJCOPControlImage() {
        // This returns the held copy, so changes made through it alter what encode() writes.
        return this.jci;
    }

    /**
     * Getter method, to retrieve an instance of {@link UpdateScripts}
     * 
     * @return the {@link UpdateScripts} object
     */
    public UpdateScripts getUpdateScripts() {
        return imageBinaryData;
    }

    /**
     * {@link #getMatchingAction(int, int, int, int)} Forwards the call to the contained {@link JCOPControlImage}.
     * 
     * @param AMS - the active AMS version
     * @param RSN - the active repository software version number
     * @param CSN - the active client software version number
     * @param FSN - the active firmware software version number
     * 
     * @return the action determined by the {@link JCOPControlImage}
     * 
     * @see JCOPControlImage#getMatchingAction(int, int, int, int)
     * 
     */
    public int getMatchingAction(final int AMS, final int RSN, final int CSN, final int FSN) {
        // The decision rests entirely with the contained control image. The version and the
        // scripts play no part.
        return this.getJCOPControlImage().getMatchingAction(AMS, RSN, CSN, FSN);
    }

    /**
     * Getter of the version property
     * 
     * @return a {@link Integer}
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * {@link #processExtraOptions(Map)} forwards the map holding the extraOptions to the contained {@link JCOPControlImage}
     * 
     * @return the result of the {@link JCOPControlImage} processing
     */
    @Override
    public boolean processExtraOptions(final Map<String, Map<String, String[]>> extraOptions) throws UAIException {
        // Only the control image receives the options. The version and the update scripts are
        // never changed by them.
        return jci.processExtraOptions(extraOptions);
    }

    /**
     * Saves the Object DER encoded at the specified location.
     * 
     * @param outputFile the destination of the file
     * 
     * @throws IOException
     */
    public void saveToFile(final File outputFile) throws IOException {
        // This writes the complete encoding, including the outer sequence tag and length.
        JSBLUtil.saveToFile(encode().toByteArray(), outputFile);
    }

    /**
     * Generates an Asn1 sequence out of the {@link DeliveryPackage} for later encoding
     * 
     * @return the Asn1 sequence
     */
    private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
        // The indices must match the positions read in decodeFromDER.
        final List<Asn1Encodable> list = new LinkedList<>();
        list.add(0, new Asn1IA5String("DPO"));
        list.add(1, new Asn1Integer(version));
        list.add(2, jci);
        list.add(3, imageBinaryData);
        return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(list);
    }

    /**
     * DER encoding for DeliveryPackage
     * 
     * <ul>
     * <li>Start Sequence</li>
     * <li>as "DPO" (Useful for deserializing)</li>
     * <li>Version Number</li>
     * <li>{@link JCOPControlImage} jci</li>
     * <li>{@link UpdateScripts} imageBinaryData</li>
     * <li>Close Sequence</li>
     * </ul>
     * 
     * @return Hexstring DeliveryPackage
     */
    @Override
    public HexString encode() {
        return buildObject().encode();
    }

    /**
     * getValue of an {@link Asn1Encodable}
     */
    @Override
    public HexString getValue() {
        return buildObject().getValue();
    }

    /**
     * Standardized getTag method
     */
    public HexString getTag() {
        return buildObject().getTag();
    }

    /**
     * Returns DeliveryPackage with the following structure
     * <ul>
     * <li>DeliveryPackage</li>
     * <li>Tag: "DPO"</li>
     * <li>Version: Integer</li>
     * <li>{@link JCOPControlImage}</li>
     * <li>{@link UpdateScripts}</li>
     * </ul>
     * 
     * @param lineOffset - integer, generally 0 and offsets accompanied with the property indented with number of lineOffset
     * @return Return a {@link String} containing all attributes of this instance.
     */
    public String toString(final int lineOffset) {
        final String spacer = StringUtil.repeat(' ', lineOffset);
        final StringBuilder sb = new StringBuilder();
        sb.append(spacer + DeliveryPackage.class.getSimpleName() + "\n");
        sb.append(spacer + "  Tag: " + "DPO" + "\n");
        sb.append(spacer + "  Version: " + version + "\n");
        sb.append(jci.toString(lineOffset + 2) + "\n");
        sb.append(imageBinaryData.toString(lineOffset + 2) + "\n");
        sb.append(spacer + "End of " + DeliveryPackage.class.getSimpleName());
        return sb.toString();
    }

    // ///////////////////////////////
    // ByteArrayConvertableObject //
    // ///////////////////////////////

    /**
     * @return Return a clone of this DeliveryPackage
     */
    @Override
    public DeliveryPackage clone() {
        // Going through the constructor copies the control image and scripts, so the clone does
        // not share them.
        return new DeliveryPackage(this.version, this.jci, this.imageBinaryData);
    }

}
