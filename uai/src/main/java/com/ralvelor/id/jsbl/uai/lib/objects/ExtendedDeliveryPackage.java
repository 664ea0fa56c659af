package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.crypto.encryption.CryptoUtil;
import com.ralvelor.id.jsbl.uai.util.UAIException;
import com.ralvelor.id.jsbl.util.JSBLException;
import com.ralvelor.id.jsbl.util.JSBLUtil;
import com.ralvelor.id.tp.common.HexString;
import com.ralvelor.id.tp.common.StringUtil;
import com.ralvelor.id.tp.common.coding.asn1.Asn1Encodable;
import com.ralvelor.id.tp.common.coding.asn1.Asn1OctetString;
import com.ralvelor.id.tplibs.common.coding.asn1.Asn1Sequence;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The {@link ExtendedDeliveryPackage} class represents the ASN.1 encoded data structure of a signed {@link ExtendedDeliveryPackageData}.
 * <p>
 * 
 * @see ExtendedDeliveryPackageData
 * @see DeliveryPackage
 * 
 */
public class ExtendedDeliveryPackage implements Asn1Encodable {

    private final ExtendedDeliveryPackageData extendedDeliveryPackageData;
    /**
     * Set only when this object signs the data itself. A decoded package has no key.
     */
    private HexString privateKey;
    private HexString signature;

    /**
     * Creates an instance of {@link ExtendedDeliveryPackage}. Exactly one of privateKey and signature must be given.
     * 
     * @param extendedDeliveryPackageData Instance of a {@link ExtendedDeliveryPackageData}
     * @param privateKey PrivateKey for signing data
     * @param signature Provide a signature, if private key is not available
     * 
     * @throws UAIException
     */
    public ExtendedDeliveryPackage(final ExtendedDeliveryPackageData extendedDeliveryPackageData, final HexString privateKey,
            final HexString signature) throws UAIException {
        JSBLUtil.checkParamNotNull(extendedDeliveryPackageData);
        // Rejects both-null and both-set. One source of the signature is required.
        if ((privateKey == null && signature == null) || (privateKey != null && signature != null)) {
            throw new UAIException("Exactly one of privateKey and signature has to be defined!");
        }
        this.extendedDeliveryPackageData = extendedDeliveryPackageData.clone();
        if (privateKey != null) {
            this.privateKey = privateKey.clone();
            try {
                // The signature covers the complete DER encoding of the data, including its tag
                // "EDP". Any change to that encoding requires a new signature.
                this.signature = CryptoUtil.generateSignatureBrainpool(this.privateKey, extendedDeliveryPackageData.encode());
            } catch (final JSBLException e) {
                // Signing failures surface as UAIException, so callers handle a single exception
                // type.
                throw new UAIException(e);
            }
        } else {
            this.signature = signature.clone();
        }

    }

    /**
     * This method generates a new {@link ExtendedDeliveryPackage} object out of a {@link Asn1Encodable}
     * 
     * @param parent a {@link Asn1Encodable} object containing all relevant data
     * @return a {@link ExtendedDeliveryPackage} object
     * @throws IOException
     * @throws UAIException
     */
    public static ExtendedDeliveryPackage decodeFromDER(Asn1Encodable parent) throws UAIException, IOException {
        JSBLUtil.checkParamNotNull(parent);
        Asn1Sequence sequence = (Asn1Sequence) parent;
        ExtendedDeliveryPackageData extendedDeliveryPackageData = ExtendedDeliveryPackageData.decodeFromDER(sequence.get(0));

        // The signature is taken as read. Nothing here checks it against the decoded data.
        HexString signatureHash = sequence.get(1).getValue();

        // A decoded package carries only the signature, no private key
        return new ExtendedDeliveryPackage(extendedDeliveryPackageData, null, signatureHash);
    }

    // ////////////////////////////////////
    // Standard Interface for an Object //
    // ////////////////////////////////////

    /**
     * @return Instance string with 0 indention
     */
    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Getter method, to retrieve an instance of {@link ExtendedDeliveryPackageData}
     * 
     * @return instance of {@link ExtendedDeliveryPackageData}
     */
    public ExtendedDeliveryPackageData getExtendedDeliveryPackageData() {
        return this.extendedDeliveryPackageData;
    }

    /**
     * Getter method, to return the signature
     * 
     * @return a {@link HexString} containing the signature
     */
    public HexString getSignature() {
        // This is either the freshly generated signature or the one supplied or decoded.
        return this.signature;
    }

    /**
     * Saves the Object DER encoded at the specified location.
     * 
     * @param outputFile the destination of the file
     * 
     * @throws IOException
     */
    public void saveToFile(final File outputFile) throws IOException {
        JSBLUtil.saveToFile(encode().toByteArray(), outputFile);
    }

    /**
     * Generates an Asn1 sequence out of the {@link ExtendedDeliveryPackageData} and the signature for later encoding
     * 
     * @return the Asn1 sequence
     */
    private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {

        List<Asn1Encodable> components = new LinkedList<>();
        components.add(this.extendedDeliveryPackageData);
        // The data comes first and the signature second, matching indices 0 and 1 in
        // decodeFromDER.
        components.add(new Asn1OctetString(this.signature));
        return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(components);
    }

    /**
     * Get the current object encoded in DER
     * 
     * @return the DER encoding
     */
    @Override
    public HexString encode() {
        return buildObject().encode();
    }

    /**
     * Get the tag of the object
     * 
     * @return {@link HexString}
     */
    public HexString getTag() {
        return buildObject().getTag();
    }

    /**
     * Returns the value of the encoded object
     * 
     * @return {@link HexString}
     */
    @Override
    public HexString getValue() {
        return buildObject().getValue();
    }

    public String toString(int lineOffset) {
        String spacer = StringUtil.repeat(' ', lineOffset);
        StringBuilder sb = new StringBuilder();
        sb.append(spacer + ExtendedDeliveryPackage.class.getSimpleName() + "\n");
        sb.append(this.extendedDeliveryPackageData.toString(lineOffset + 2) + "\n");
        sb.append(spacer + "  Signature [" + this.signature + "]\n");
        sb.append(spacer + "End of " + ExtendedDeliveryPackage.class.getSimpleName());
        return sb.toString();
    }

    // ///////////////////////////////
    // ByteArrayConvertableObject //
    // ///////////////////////////////

    /**
     * @return a clone of this {@link ExtendedDeliveryPackage}, or null if it cannot be created
     */
    @Override
    public ExtendedDeliveryPackage clone() {
        try {
            ExtendedDeliveryPackage copy = new ExtendedDeliveryPackage(this.extendedDeliveryPackageData, null, this.signature);
            if (this.privateKey != null) {
                copy.privateKey = this.privateKey.clone();
            }
            return copy;
        } catch (UAIException e) {
            return null;
        }
    }
}
