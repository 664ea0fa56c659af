/*
 * Wraps extended delivery package data together with an optional signature and encodes the pair as
 * a DER sequence. The signature either comes in ready-made, as when decodeFromDER reads it from an
 * existing sequence, or is computed in the constructor from a private key over the data's DER
 * encoding. Encoding, tag, value and file output rebuild the sequence from the current fields on
 * each call, with the data element first and the optional signature octet string second.
 */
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

public class ExtendedDeliveryPackageObject implements Asn1Encodable {

    /**
     * Held as a clone of the caller's object; the getter hands out this stored instance itself,
     * not a further copy.
     */
    private final ExtendedDeliveryPackageData extendedDeliveryPackageData;
    /**
     * Set only when the object was built with a private key, and kept so that clone can sign
     * again.
     */
    private HexString privateKey;
    private HexString signature;

    public ExtendedDeliveryPackageObject(ExtendedDeliveryPackageData extendedDeliveryPackageData, HexString privateKey, HexString signature)
            throws UAIException {
        JSBLUtil.checkParamNotNull(extendedDeliveryPackageData);
        // Passing both as null is accepted as well and leaves signature null, so the object then
        // encodes without a signature element.
        if (privateKey != null && signature != null) {
            throw new UAIException("Exactly one of privateKey and signature has to be defined!");
        }
        this.extendedDeliveryPackageData = extendedDeliveryPackageData.clone();
        if (privateKey != null) {
            this.privateKey = privateKey.clone();
            try {
                // Signs the DER encoding of the passed data, whose content matches the stored
                // clone at this point; a JSBLException from signing is rewrapped as UAIException.
                this.signature = CryptoUtil.generateSignatureBrainpool(this.privateKey, extendedDeliveryPackageData.encode());
            } catch (JSBLException e) {
                throw new UAIException(e);
            }
        } else if (signature != null) {
            this.signature = signature.clone();
        }
    }

    /**
     * Expects an Asn1Sequence holding the data at index 0 and, if present, the signature octet
     * string at index 1. The signature is stored as read and is not checked against the data.
     */
    public static ExtendedDeliveryPackageObject decodeFromDER(Asn1Encodable parent) throws UAIException, IOException {
        JSBLUtil.checkParamNotNull(parent);
        final Asn1Sequence sequence = (Asn1Sequence) parent;

        final ExtendedDeliveryPackageData extendedDeliveryPackageData = ExtendedDeliveryPackageData.decodeFromDER(sequence.get(0));
        // getValue yields the octet string's content, so the stored signature excludes the tag and
        // length that buildObject adds back when encoding.
        final HexString signatureHash = sequence.size() > 1 ? sequence.get(1).getValue() : null;
        return new ExtendedDeliveryPackageObject(extendedDeliveryPackageData, null, signatureHash);
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public ExtendedDeliveryPackageData getExtendedDeliveryPackageData() {
        return extendedDeliveryPackageData;
    }

    public HexString getSignature() {
        return signature;
    }

    /**
     * Writes the complete DER encoding, tag and length included, as raw bytes.
     */
    public void saveToFile(File outputFile) throws IOException {
        JSBLUtil.saveToFile(this.encode().toByteArray(), outputFile);
    }

    private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
        final List<Asn1Encodable> list = new LinkedList<Asn1Encodable>();
        list.add(extendedDeliveryPackageData);
        // Without a signature the sequence holds one element, which decodeFromDER reads back with
        // a null signature.
        if (this.signature != null) {
            list.add(new Asn1OctetString(this.signature));

        }
        return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(list);
    }

    @Override
    public HexString encode() {
        // The sequence is rebuilt on every call, so the result reflects the current state of the
        // data object.
        return buildObject().encode();
    }

    public HexString getTag() {
        return buildObject().getTag();
    }

    @Override
    public HexString getValue() {
        return buildObject().getValue();
    }

    public String toString(int indent) {
        final String spacer = StringUtil.repeat(' ', indent);
        final StringBuilder sb = new StringBuilder();
        sb.append(spacer + "ExtendedDeliveryPackage\n");
        sb.append(extendedDeliveryPackageData.toString(indent + 2) + "\n");
        // A missing signature prints as "null" through string concatenation.
        sb.append(spacer + "  Signature [" + signature + "]\n");
        sb.append(spacer + "End of ExtendedDeliveryPackage");
        return sb.toString();
    }

    @Override
    public ExtendedDeliveryPackageObject clone() {
        // With a stored private key the copy computes a fresh signature over the data instead of
        // reusing the stored one; otherwise the stored signature is passed through the
        // constructor.
        try {
            // the constructor accepts only one of privateKey and signature
            return new ExtendedDeliveryPackageObject(extendedDeliveryPackageData, privateKey, privateKey != null ? null : signature);
        } catch (UAIException e) {
            return null; // there was a working initialization ahead of us, so this should never fail!
        }
    }

}
