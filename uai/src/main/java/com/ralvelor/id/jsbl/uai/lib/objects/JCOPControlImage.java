/*
 * Pairs a JCOP control image data block with an optional signature and encodes both as a DER
 * SEQUENCE, the data block first and the signature as an OCTET STRING. Setting a private key signs
 * the data block's own encoding with CryptoUtil's Brainpool routine. processExtraOptions signs
 * again after the data block applies its options, so the signature follows the altered data.
 * decodeFromDER rebuilds an instance from a parsed sequence. When the corruptlen option is set,
 * encode overwrites the outer length byte. getMatchingAction walks the update control cases to
 * pick a script index for a given OSID, RSN, CSN and FSN.
 */
package com.ralvelor.id.jsbl.uai.lib.objects;

import com.ralvelor.id.crypto.encryption.CryptoUtil;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JCOPControlImage implements ExtraOptions, Asn1Encodable {
	private final JCOPControlImageData jCOPControlImageData;
	/**
	 * Null means the encoding carries only the data element.
	 */
	private HexString signature = null;
	/**
	 * Kept only so processExtraOptions can sign again; it is never encoded.
	 */
	private HexString privateKey = null;

	/**
	 * When non-null, encode writes its low byte over offset 1 of the DER output; for example 300
	 * becomes 0x2C.
	 */
	private Integer errInjectionCorruptedLen = null;

	/**
	 * Used by clone; copies the data block and, when present, the signature and key, so the clone
	 * does not share them with the source.
	 */
	private JCOPControlImage(JCOPControlImageData jCOPControlImageData, HexString signature, HexString privateKey,
			Integer errInjectionCorruptedLen) {
		this.jCOPControlImageData = jCOPControlImageData.clone();
		if (signature != null) {
			this.signature = signature.clone();
		}
		if (privateKey != null) {
			this.privateKey = privateKey.clone();
		}
		this.errInjectionCorruptedLen = errInjectionCorruptedLen;
	}

	public JCOPControlImage(JCOPControlImageData jCOPControlImageData, HexString signature) {
		this.jCOPControlImageData = jCOPControlImageData.clone();
		this.signature = signature;
	}

	/**
	 * Stores the bytes as the signature. A private key set earlier stays set, so a later
	 * processExtraOptions call replaces this signature.
	 */
	public void setSignatureAndLock(byte[] signature) {
		this.signature = HexString.fromByteArray(signature);
	}

	/**
	 * The signature covers only the data block's encoding, not the outer SEQUENCE; signing errors
	 * surface wrapped in UAIException.
	 */
	public void setPrivateKey(HexString privateKey) throws UAIException {
		this.privateKey = privateKey;
		try {
			this.signature = CryptoUtil.generateSignatureBrainpool(this.privateKey, jCOPControlImageData.encode());
		} catch (JSBLException e) {
			throw new UAIException(e);
		}

	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Hashes the full outer encoding with SHA-256, so the result changes with the signature and
	 * with any corrupted length byte.
	 */
	public byte[] getHash() {
		return JSBLUtil.calculateSHA256ByteArray(encode().toByteArray());
	}

	public JCOPControlImageData getJCOPControlImageData() {
		return jCOPControlImageData;
	}

	public HexString getSignature() {
		return signature;
	}

	public int getMatchingAction(int OSID, int RSN, int CSN, int FSN) {
		final UpdateControlData updateControlData = jCOPControlImageData.getUpdateControlData();
		int bestFoundAction = -1;
		int maxfsn = -1;
		// A case matches when OSID, RSN, CSN and FSN each appear in its lists. Collections.max
		// cannot see an empty list, since it contains FSN. Of the matches, the first one with the
		// largest FSN value gives the script index. The result is -1 if nothing matches or the
		// script index is null.
		for (final UpdateControlCase updateControlCase : updateControlData.getUpdateControlCases()) {
			if (updateControlCase.getOSID().contains(OSID) && updateControlCase.getRsn().contains(RSN)
					&& updateControlCase.getCsn().contains(CSN)) {
				final List<Integer> fsnList = updateControlCase.getFsn();
				if (fsnList.contains(FSN)) {
					final int currentFsn = Collections.max(updateControlCase.getFsn());
					// maxfsn is raised before the null check, so a matching case with a null
					// script index still blocks later cases whose largest FSN is not higher; for
					// example, with FSN lists [3,5] then [5], the second case is skipped.
					if (currentFsn > maxfsn) {
						maxfsn = currentFsn;
						Integer res = updateControlCase.getScriptIndex();
						if (res != null) {
							bestFoundAction = res;
						}
					}
				}
			}
		}
		return bestFoundAction;
	}

	public List<String> toApdu(APDUUAI.outputSyntax outputSyntax) throws JSBLException {
		// Passes the complete encoding, including any corrupted length byte, to the APDU splitter
		// together with the constant byte 0xBB.
		return APDUUAI.byteArrayToUAIAPDU(encode().toByteArray(), outputSyntax, (byte) 0xBB);
	}

	@Override
	public boolean processExtraOptions(Map<String, Map<String, String[]>> extraOptions) throws UAIException {
		JSBLUtil.checkParamNotNull(extraOptions);
		boolean res = false;
		Map<String, String[]> extraOption;
		// A corruptlen map with a payload key sets the length override; a null or empty payload
		// array gives 0, and a non-numeric first entry throws NumberFormatException.
		if ((extraOption = extraOptions.get("corruptlen")) != null) {
			if (extraOption.containsKey("payload")) {
				if (extraOption.get("payload") != null && extraOption.get("payload").length >= 1) {
					errInjectionCorruptedLen = Integer.parseInt(extraOption.get("payload")[0]);
				} else {
					errInjectionCorruptedLen = 0;
				}
				res = true;
			}
		}
		// The data block handles its own options next, and they may change its encoding.
		res |= jCOPControlImageData.processExtraOptions(extraOptions);
		// With a key present, the signature is computed again over the data as it now stands, and
		// the result is true even if no option matched.
		if (privateKey != null) {
			try {
				this.signature = CryptoUtil.generateSignatureBrainpool(privateKey, jCOPControlImageData.encode());
				res = true;
			} catch (JSBLException e) {
				throw new UAIException(e);
			}
		}

		return res;
	}

	public void saveToFile(File outputFile) throws IOException {
		JSBLUtil.saveToFile(encode().toByteArray(), outputFile);
	}

	public static JCOPControlImage decodeFromDER(Asn1Encodable parent) throws UAIException, IOException {
		JSBLUtil.checkParamNotNull(parent);
		if (!(parent instanceof Asn1Sequence))
			throw new UAIException(String.format("Element was expected to be %s but was %s", "Asn1Sequence",
					parent.getClass()));
		Asn1Sequence sequence = ((Asn1Sequence) parent);
		// Element 0 must decode as the data block; element 1, if present, supplies the signature
		// through its value, and elements after it are not read.
		Asn1Encodable jCOPControlImageDataObject = sequence.get(0);

		JCOPControlImageData jCOPControlImageData = JCOPControlImageData.decodeFromDER(jCOPControlImageDataObject);

		if (sequence.size() == 1) {
			// no signature
			return new JCOPControlImage(jCOPControlImageData, null);
		}
		HexString signature = sequence.get(1).getValue();
		return new JCOPControlImage(jCOPControlImageData, signature);
	}

	public com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence buildObject() {
		// Mirrors decodeFromDER: the signature is appended only when non-null, so a null signature
		// yields a one-element sequence.
		List<Asn1Encodable> components = new LinkedList<Asn1Encodable>();
		components.add(jCOPControlImageData);
		if (signature != null) {
			components.add(new Asn1OctetString(signature));
		}
		return new com.ralvelor.id.tp.common.coding.asn1.Asn1Sequence(components);
	}

	@Override
	public HexString encode() {
		HexString res = buildObject().encode();
		// Offset 1 is the byte after the SEQUENCE tag; for long-form DER lengths it is the
		// length-of-length byte rather than the length itself.
		if (errInjectionCorruptedLen != null) {
			res = res.replaceAt(1, HexString.fromByte((byte) (int) errInjectionCorruptedLen));
		}
		return res;
	}

	@Override
	public HexString getValue() {
		return buildObject().getValue();
	}

	public HexString getTag() {
		return buildObject().getTag();
	}

	public String toString(int indent) {
		String spacer = StringUtil.repeat(' ', indent);
		// The hash shown is over the same bytes encode returns, so length corruption affects it.
		HexString JCOPControlImageHash = HexString.fromString(JSBLUtil.calculateSHA256HexString(encode().toByteArray()));
		return (spacer + "JCOPControlImage (calculated hash: " + JCOPControlImageHash + ")\n") + jCOPControlImageData.toString(indent+2) + "\n"
				+ spacer + "  Signature [" + signature + "]\n" + spacer + "End of JCOPControlImage";
	}

	@Override
	public JCOPControlImage clone() {
		// Goes through the private constructor so the key and the length override are carried over
		// too.
		return new JCOPControlImage(jCOPControlImageData, signature, privateKey, errInjectionCorruptedLen);
	}
}
