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

/**
 * <p>
 * The {@link ExtendedDeliveryPackageData} class represents the ASN.1 encoded data structure for the {@link ExtendedDeliveryPackage}.
 * <p>
 * 
 * <p>
 * It combines a {@link DeliveryPackage} and a {@link CustomerControlImage}.
 * 
 * @see ExtendedDeliveryPackage
 * @see DeliveryPackage
 * 
 */
public class ExtendedDeliveryPackageData implements Asn1Encodable {

    /**
     * This is the version written by the public constructor. Decoded and cloned objects keep the
     * version they carry instead.
     */
    private static int CURRENT_VERSION = 0;
    private int version;
    private final DeliveryPackage deliveryPackage;
    private final CustomerControlImage cci;

    /**
     * Creates an instance of {@link ExtendedDeliveryPackageData}.
     * 
     * @param deliveryPackage Instance of a {@link DeliveryPackage}
     * @param cci Instance of a {@link CustomerControlImage}
     */
    public ExtendedDeliveryPackageData(DeliveryPackage deliveryPackage, CustomerControlImage cci) {
        version = CURRENT_VERSION;
        // Both arguments are required: a null fails here. Copies keep the caller's objects
        // separate.
        this.deliveryPackage = deliveryPackage.clone();
        this.cci = cci.clone();
    }

    /**
     * Creates an instance of {@link ExtendedDeliveryPackageData}.
     * 
     * @param version The version number
     * @param deliveryPackage Instance of a {@link DeliveryPackage}
     * @param cci Instance of a {@link CustomerControlImage}
     */
    private ExtendedDeliveryPackageData(int version, DeliveryPackage deliveryPackage, CustomerControlImage cci) {
        this.version = version;
        this.deliveryPackage = deliveryPackage.clone();
        this.cci = cci.clone();
    }

    /**
     * This method generates a new {@link ExtendedDeliveryPackageData} object out of a {@link Asn1Encodable}
     * 
     * @param parent a {@link Asn1Encodable} object containing all relevant data
     * @return a {@link ExtendedDeliveryPackageData} object
     * @throws IOException
     * @throws UAIException
     */
    public static ExtendedDeliveryPackageData decodeFromDER(Asn1Encodable parent) throws UAIException, IOException {
        JSBLUtil.checkParamNotNull(parent);
        // The elements have fixed positions: 0 is the tag "EDP", 1 the version, 2 the delivery
        // package, and 3 the customer control image.
        Asn1Sequence root = (Asn1Sequence) parent;

        String tag = ((Asn1IA5String) root.get(0)).getString();
        if (!tag.equals("EDP")) {
            throw new UAIException("ExtendedDeliveryPackageData Tag did not match expected value. Expected EDP, but was " + tag + ".");
        }

        int version = ((Asn1Integer) root.get(1)).getInteger();
        DeliveryPackage deliveryPackage = DeliveryPackage.decodeFromDER(root.get(2));
        CustomerControlImage cci = CustomerControlImage.decodeFromDER(root.get(3));

        return new ExtendedDeliveryPackageData(version, deliveryPackage, cci);
    }

    // ////////////////////////////////////
    // Standard Interface for an Object //
    // ////////////////////////////////////

    /**
     * @return instance string with 0 indention
     */
    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Getter method, to retrieve an instance of {@link DeliveryPackage}
     * 
     * @return instance of {@link DeliveryPackage}
     */
    public DeliveryPackage getDeliveryPackage() {
        // This returns the held copy, not a new one.
        return this.deliveryPackage;
    }

    /**
     * Getter method, to return the {@link CustomerControlImage}
     * 
     * @return a {@link CustomerControlImage} object
     */
    public CustomerControlImage getCustomerControlImage() {
        return this.cci;
    }

    /**
     * Generates an Asn1 sequence out of the {@link ExtendedDeliveryPackageData} for later encoding
     * 
     * @return the Asn1 sequence
     */
    private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
        // The order must match the indices read in decodeFromDER. This encoding is also the input
        // that ExtendedDeliveryPackage signs.
        com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence object = new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence();
        object.add(new Asn1IA5String("EDP"));
        object.add(new Asn1Integer(version));
        object.add(deliveryPackage);
        object.add(cci);
        return object;
    }

    /**
     * Return the version number for this object
     * 
     * @return the version number
     */
    public int getVersion() {
        return version;
    }

    /**
     * Get the current object encoded in DER
     */
    @Override
    public HexString encode() {
        return buildObject().encode();
    }

    /**
     * This is the content of the sequence, without its tag and length.
     */
    @Override
    public HexString getValue() {
        return buildObject().getValue();
    }

    /**
     * This builds the full sequence just to read its tag.
     */
    public HexString getTag() {
        return buildObject().getTag();
    }

    public String toString(int lineOffset) {
        String spacer = StringUtil.repeat(' ', lineOffset);
        StringBuilder sb = new StringBuilder();
        sb.append(spacer + ExtendedDeliveryPackageData.class.getSimpleName() + "\n");
        sb.append(spacer + "  Tag " + "EDP" + "\n");
        sb.append(spacer + "  Version " + version + "\n");
        sb.append(deliveryPackage.toString(lineOffset + 2) + "\n");
        sb.append(cci.toString(lineOffset + 2) + "\n");
        sb.append(spacer + "End of " + ExtendedDeliveryPackageData.class.getSimpleName());

        return sb.toString();
    }

    // ///////////////////////////////
    // ByteArrayConvertableObject //
    // ///////////////////////////////

    /**
     * @return a clone of this {@link ExtendedDeliveryPackageData}
     */
    @Override
    public ExtendedDeliveryPackageData clone() {
        // This keeps this object's version rather than resetting it to CURRENT_VERSION.
        return new ExtendedDeliveryPackageData(this.version, this.deliveryPackage, this.cci);
    }
}
