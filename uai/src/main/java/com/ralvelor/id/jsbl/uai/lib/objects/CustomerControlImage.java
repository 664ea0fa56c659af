/*
 * Pairs a CustomerControlImageData with a signature over its DER encoding. The signature is either
 * computed by CryptoUtil.generateSignatureBrainpool from a private key or taken as given, and
 * encode writes both as a SEQUENCE of the data and an OCTET STRING. processExtraOptions can drop
 * the signature, overwrite a length byte or inject r and s. It then forwards the options to the
 * data and re-signs when a key is held. APDU conversion and file output both go through encode.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.crypto.encryption.CryptoUtil;
import com.ralvelor.id.jsbl.asn1objects.EcdsaSigValue;
import com.ralvelor.id.jsbl.uai.util.APDUUAI;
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
import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CustomerControlImage implements Asn1Encodable, ExtraOptions {

	/*
				CustomerControlImage ::= SEQUENCE {
		           signed  CustomerControlImageData,
		           signedHash  SignatureValue
		 }

	 */
	
	private final CustomerControlImageData signedSection;
	private HexString privateKey;
	private HexString signature;
	private boolean skipSignature = false;
	/**
	 * When set, encode overwrites index 1 of its output with the low byte of this value.
	 */
	private Integer corruptedLen = null;
	private boolean injectSignature = false;
	
	/**
	 * Used only by clone: it skips the exactly-one check and does not re-sign, so key, signature
	 * and flags carry over together.
	 */
	private CustomerControlImage(CustomerControlImageData signedSection, HexString privateKey, HexString signedHash, boolean skipSignedHash, Integer corruptedLen, boolean injectSignature) {
		this.signedSection = signedSection.clone();
		if (privateKey != null) {
			this.privateKey = privateKey.clone();
		}
		if (signedHash != null) {
			this.signature = signedHash.clone();
		}
		this.skipSignature = skipSignedHash;
		this.corruptedLen = corruptedLen;
		this.injectSignature = injectSignature;
	}
	
	public CustomerControlImage(CustomerControlImageData signedSection, HexString privateKey, HexString signedHash) throws UAIException {
		JSBLUtil.checkParamNotNull(signedSection);
		
		// Both null and both set are rejected; decodeFromDER takes the signedHash path with a null
		// key.
		if ((privateKey == null && signedHash == null)
		 || (privateKey != null && signedHash != null)) {
			throw new UAIException("Exactly one of privateKey and signedHash has to be defined!");
		}
		
		this.signedSection = signedSection.clone();
		
		if (privateKey != null) {
			this.privateKey = privateKey.clone();
			try {
				this.signature = CryptoUtil.generateSignatureBrainpool(this.privateKey, signedSection.encode());
			} catch (JSBLException e) {
				throw new UAIException(e);
			}
		} else {
			this.signature = signedHash.clone();
		}
	}
	
	public static CustomerControlImage decodeFromDER(Asn1Encodable parent) throws UAIException, IOException {
		JSBLUtil.checkParamNotNull(parent);
		
		// Element 0 is the signed data and the value of element 1 is taken as the signature; with
		// no key, later option processing never re-signs.
		Asn1Sequence sequence = (Asn1Sequence) parent;
		CustomerControlImageData signedSection = CustomerControlImageData.decodeFromDER(sequence.get(0));
		HexString signatureHash = sequence.get(1).getValue();
		
		return new CustomerControlImage(signedSection, null, signatureHash);
	}
	
	@Override
	public String toString() {
		return toString(0);
	}

	@Override
	public boolean processExtraOptions(Map<String, Map<String, String[]>> extraOptions) throws UAIException {
		JSBLUtil.checkParamNotNull(extraOptions);
		boolean res = false;
		
		Map<String, String[]> extraOption;
		if ((extraOption = extraOptions.get("skip")) != null) {
			if (extraOption.containsKey("signedHash")) {
				skipSignature = true;
				res = true;
			}
		}
		if ((extraOption = extraOptions.get("corruptlen")) != null) {
			if (extraOption.containsKey("manifest")) {
				// A missing or empty argument array under "manifest" sets the length to 0.
				if (extraOption.get("manifest") == null || extraOption.get("manifest").length < 1) {
					this.corruptedLen = 0;
				} else {
					this.corruptedLen = Integer.parseInt(extraOption.get("manifest")[0]);
				}
				res = true;
			}
		}
		
		String[] change;
		// Only the "change" map is read here, not "changec". A type other than OCTETSTRING throws
		// IllegalArgumentException rather than UAIException.
		if ((extraOption = extraOptions.get("change")) != null) {
			if ((change = extraOption.get("signedHash")) != null) {
				if (!change[0].equals("OCTETSTRING")) {
					throw new IllegalArgumentException("Invalid certificate signature type: " + change[0] + ". One of \"" + "OCTETSTRING" + "\" expected");
				}
				
				// processing signature
				byte[] signatureValue = JSBLUtil.hexStringToByteArray(change[1]);
				// Needs 64 bytes: r is bytes 0–31 and s is bytes 32–63, each read by BigInteger as
				// an unsigned integer. The stored signature is the DER of EcdsaSigValue, not
				// the raw bytes.
				this.signature = new EcdsaSigValue(
						new BigInteger(1, Arrays.copyOfRange(signatureValue, 0, 32)),
						new BigInteger(1, Arrays.copyOfRange(signatureValue, 32, 64))).encode();
				
				this.injectSignature = true; // for this option regeneration of signature must be disabled
				res = true;
			}
		}

		// The data is updated before re-signing, so a fresh signature covers the changed content.
		res |= signedSection.processExtraOptions(extraOptions);
		
		// Whenever a key is held and no signature was injected, the result is true even if no
		// option matched.
		if (privateKey != null && !injectSignature) {
			try {
				signature = CryptoUtil.generateSignatureBrainpool(privateKey, signedSection.encode());
				res = true;
			} catch (JSBLException e) {
				throw new UAIException(e);
			}
		}
		
		return res;
	}
	
	public List<String> toApdu(APDUUAI.outputSyntax outputSyntax) throws JSBLException {
		// Uses the full encode output, so a skipped signature or corrupted length reaches the
		// APDUs too.
		return APDUUAI.byteArrayToUAIAPDU(encode().toByteArray(), outputSyntax, (byte) 0xAA);
	}
	
	public CustomerControlImageData getCustomerControlImageData() {
		return signedSection;
	}
	
	public HexString getSignature() {
		return signature;
	}
	
	public void saveToFile(File outputFile) throws IOException {
		JSBLUtil.saveToFile(encode().toByteArray(), outputFile);
	}
	
	private com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
		List<Asn1Encodable> components = new LinkedList<Asn1Encodable>();
		components.add(signedSection);
		if (!skipSignature) {
			components.add(new Asn1OctetString(signature));
		}
		return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(components);
	}
	
	@Override
	public HexString encode() {
		HexString der = buildObject().encode();
		if (corruptedLen != null) {
			// Example: corruptedLen 300 gives byteValue 44 (0x2C), which is written at index 1,
			// right after the sequence tag.
			der = der.replaceAt(1, HexString.fromByte(corruptedLen.byteValue()));
		}
		return der;
	}
	
	/**
	 * getTag and getValue rebuild from buildObject and do not apply corruptedLen.
	 */
	public HexString getTag() {
		return buildObject().getTag();
	}
	
	@Override
	public HexString getValue() {
		return buildObject().getValue();
	}
	
	public String toString(int indent) {
		String spacer = StringUtil.repeat(' ', indent);
		StringBuilder sb = new StringBuilder();
		sb.append(spacer + "CustomerControlImage" + "\n");
		sb.append(signedSection.toString(indent + 2) + "\n");
		// The signature is printed even when skipSignature leaves it out of the encoding.
		sb.append(spacer + "  Signature [" + signature + "]\n");
		sb.append(spacer + "End of CustomerControlImage");
		
		return sb.toString();
	}
	
	@Override
	public CustomerControlImage clone() {
		// Passes the current signature and flags to the private constructor, which calls clone on
		// the data, key and signature.
		return new CustomerControlImage(
				signedSection,
				privateKey,
				signature,
				skipSignature, corruptedLen, injectSignature);
	}
	
}
