/*
 * Holds an ECKA certificate as separate byte-array fields. It is built either directly from those
 * fields or by parsing a 7F21 TLV structure, and getCertificateAsTlvStructure turns it back into
 * TLV. The first byte of the key parameter reference picks one of three fixed curve parameter
 * sets. An ECCCrypto instance is made from that set and shared by signing, signature verification
 * and ephemeral key generation. Signing and verification both rebuild the certificate body from
 * the current fields, so a signature covers exactly the bytes that buildCertificateBody emits.
 * verifyECKACertificate chains the signature, expiration-date and key-usage checks and reports a
 * failure as JCException.
 */
package com.ralvelor.id.jc;

import com.ralvelor.crypto.ECCCrypto;
import com.ralvelor.exception.NXPCryptoException;
import com.ralvelor.id.jc.tools.Util;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CertificateECKA {


	private byte[] certificateSerialNumber;
	private byte[] caIdentifier;
	private byte[] subjectIdentifier;
	private byte[] keyUsage;
	private byte[] effectiveDate;
	private byte[] expirationDate;
	private byte[] caSecurityDomainImageNumber;
	private byte[] discretionaryData;
	/**
	 * True when discretionary data is carried under tag 73, false for tag 53. Parsing sets it from
	 * the tag, and encoding picks the tag from it.
	 */
	private boolean berFormat;
	private byte[] privateKey;
	private byte[] publicKeyQ;
	private byte[] keyParameterReference;
	private byte[] signature;
	/**
	 * The ephemeral fields are set only by generateEphemeralKeyPair. Their getters throw
	 * NullPointerException before the first successful call.
	 */
	private byte[] ephemeralPrivateKey;
	private byte[] ephemeralPublicKeyX;
	private byte[] ephemeralPublicKeyY;
	private byte[] ephemeralPublicKeyQ;
	/**
	 * Stays null if a parsed certificate has no F0 entry inside 7F49. Signing then ends with
	 * IllegalStateException, signature verification returns false and ephemeral key generation
	 * returns false.
	 */
	private ECCCrypto eccCrypto = null;



	/**
	 * Curve parameter sets as hex strings: prime, a, b, a generator string with a leading 04 byte,
	 * and order. createEccCrypto chooses a set when the first byte of the key parameter reference
	 * is 0x00, 0x03 or 0x04.
	 */
	private static final String CURVE_0_PRIME = "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff";
	private static final String CURVE_0_A = "ffffffff00000001000000000000000000000000fffffffffffffffffffffffc";
	private static final String CURVE_0_B = "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b";
	private static final String CURVE_0_G = "046b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c2964fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5";
	private static final String CURVE_0_ORDER = "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551";

	private static final String CURVE_3_PRIME = "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377";
	private static final String CURVE_3_A = "7D5A0975FC2C3057EEF67530417AFFE7FB8055C126DC5C6CE94A4B44F330B5D9";
	private static final String CURVE_3_B = "26DC5C6CE94A4B44F330B5D9BBD77CBF958416295CF7E1CE6BCCDC18FF8C07B6";
	private static final String CURVE_3_G = "048BD2AEB9CB7E57CB2C4B482FFC81B7AFB9DE27E1E3BD23C23A4453BD9ACE3262547EF835C3DAC4FD97F8461A14611DC9C27745132DED8E545C1D54C72F046997";
	private static final String CURVE_3_ORDER = "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7";

	private static final String CURVE_4_PRIME = "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5377";
	private static final String CURVE_4_A = "A9FB57DBA1EEA9BC3E660A909D838D726E3BF623D52620282013481D1F6E5374";
	private static final String CURVE_4_B = "662C61C430D84EA4FE66A7733D0B76B7BF93EBC4AF2F49256AE58101FEE92B04";
	private static final String CURVE_4_G = "04A3E8EB3CC1CFE7B7732213B23A656149AFA142C47AAFBC2B79A191562E1305F42D996C823439C56D7F7B22E14644417E69BCB6DE39D027001DABE8F35B25C9BE";
	private static final String CURVE_4_ORDER = "A9FB57DBA1EEA9BC3E660A909D838D718C397AA3B561A6F7901E0E82974856A7";



	/**
	 * Renders each field as hex on its own line. The private key line appears only when a private
	 * key is set, and the ephemeral fields are left out.
	 */
	public String toString() {

		StringBuilder certificateAttributes = new StringBuilder("\n");

		certificateAttributes.append("Certificate Serial Number       :: "	+ Util.byteArrayToHexString(certificateSerialNumber) + "\n");
		certificateAttributes.append("CA Identifier                   :: "	+ Util.byteArrayToHexString(caIdentifier) + "\n");
		certificateAttributes.append("Subject Identifier              :: "	+ Util.byteArrayToHexString(subjectIdentifier) + "\n");
		certificateAttributes.append("Key Usage                       :: "	+ Util.byteArrayToHexString(keyUsage) + "\n");
		certificateAttributes.append("Effective Date                  :: "	+ Util.byteArrayToHexString(effectiveDate) + "\n");
		certificateAttributes.append("Expiration Date                 :: "	+ Util.byteArrayToHexString(expirationDate) + "\n");
		certificateAttributes.append("CA Security Domain Image Number :: "	+ Util.byteArrayToHexString(caSecurityDomainImageNumber) + "\n");
		certificateAttributes.append("Discretionary Data              :: "	+ Util.byteArrayToHexString(discretionaryData) + "\n");
		certificateAttributes.append("Discretionary Data Format       :: "	+ (berFormat ? "BER" : "unspecified") + "\n");
		if(privateKey != null)	certificateAttributes.append("ECKA Private key                :: "	+ Util.byteArrayToHexString(privateKey) + "\n");
		certificateAttributes.append("ECKA Public key \u2013 Q             :: "	+ Util.byteArrayToHexString(publicKeyQ) + "\n");
		certificateAttributes.append("Key Parameter Reference (Curve) :: "	+ Util.byteArrayToHexString(keyParameterReference) + "\n");
		certificateAttributes.append("Signature                       :: "	+ Util.byteArrayToHexString(signature) + "\n");

		return certificateAttributes.toString();
	}

	/**
	 * Each getter returns a clone, so callers cannot alter the stored array. A null field makes
	 * the getter throw NullPointerException, for example getPrivateKey on a certificate built with
	 * a null private key.
	 */
	public byte[] getPrivateKey() {
		return privateKey.clone();
	}

	public byte[] getPublicKeyQ() {
		return publicKeyQ.clone();
	}

	public byte[] getSignature() {
		return signature.clone();
	}

	public byte[] getEphemeralPrivateKey() {
		return ephemeralPrivateKey.clone();
	}

	public byte[] getEphemeralPublicKey_X() {
		return ephemeralPublicKeyX.clone();
	}

	public byte[] getEphemeralPublicKey_Y() {
		return ephemeralPublicKeyY.clone();
	}

	/**
	 * Returns the shared instance itself rather than a copy. It is null when no curve was
	 * selected.
	 */
	public ECCCrypto getEccCrypto() {
		return eccCrypto;
	}

	/**
	 * Creates a certificate from its individual fields.
	 *
	 * @param privateKey
	 *            clear text private key
	 * @param certificateSerialNumber
	 *            certificate serial number
	 * @param caIdentifier
	 *            Certificate Authority Identifier
	 * @param subjectIdentifier
	 *            certificate holder identifier
	 * @param keyUsage
	 *            key usage
	 * @param effectiveDate
	 *            effective date, YYYYMMDD
	 * @param expirationDate
	 *            expiration date, YYYYMMDD
	 * @param caSecurityDomainImageNumber
	 *            CA security domain image number
	 * @param discretionaryData
	 *            discretionary data
	 * @param berFormat
	 *            (true if BER presentation, false for unspecified presentation
	 *            of discretionary data)
	 * @param publicKeyQ
	 *            ECKA public Key
	 * @param keyParameterReference
	 *            reference to the elliptic curve parameters
	 * @param signature
	 *            certificate signature
	 */
	public CertificateECKA(byte[] privateKey, byte[] certificateSerialNumber, byte[] caIdentifier,
			byte[] subjectIdentifier, byte[] keyUsage, byte[] effectiveDate, byte[] expirationDate,
			byte[] caSecurityDomainImageNumber, byte[] discretionaryData, boolean berFormat, byte[] publicKeyQ,
			byte[] keyParameterReference, byte[] signature) {

		// Arrays are stored as given, not copied, so later changes by the caller show through in
		// encoding and signing.
		this.certificateSerialNumber = certificateSerialNumber;
		this.caIdentifier = caIdentifier;
		this.subjectIdentifier = subjectIdentifier;
		this.keyUsage = keyUsage;
		this.effectiveDate = effectiveDate;
		this.expirationDate = expirationDate;
		this.caSecurityDomainImageNumber = caSecurityDomainImageNumber;
		this.discretionaryData = discretionaryData;
		this.berFormat = berFormat;
		this.privateKey = privateKey;
		this.publicKeyQ = publicKeyQ;
		this.keyParameterReference = keyParameterReference;
		// Throws JCException for an unsupported first byte, and fails on a null or empty
		// reference, before the signature field is assigned.
		this.eccCrypto = createEccCrypto(this.keyParameterReference);
		this.signature = signature;

	}

	/**
	 * Creates a certificate by parsing its TLV encoding.
	 *
	 * @param privateKey
	 * @param tlvCertificateStructure
	 * @throws NXPCryptoException
	 */
	public CertificateECKA(byte[] privateKey, byte[] tlvCertificateStructure) throws NXPCryptoException {
		// If parsing throws, construction fails. The private key is not part of the TLV and is
		// assigned only after a successful parse.
		parseTlv(tlvCertificateStructure);
		this.privateKey = privateKey;
	}

	/**
	 * Creates a certificate by parsing its TLV encoding.
	 *
	 * @param privateKey
	 * @param tlvCertificateStructure
	 * @throws NXPCryptoException
	 * @param mandatoryTag
	 *            number of mandatory tags expected
	 */
	public CertificateECKA(byte[] privateKey, byte[] tlvCertificateStructure,int mandatoryTag) throws NXPCryptoException {

		// Works like the two-argument constructor, but the caller's count of mandatory tags
		// replaces the default of 8.
		parseTlv(tlvCertificateStructure,mandatoryTag);
		this.privateKey = privateKey;

	}


	/**
	 * Parses the TLV certificate expecting 8 mandatory tags.
	 *
	 * @param tlvCertificateStructure
	 */
	private void parseTlv(byte[] tlvCertificateStructure) throws NXPCryptoException {
		// The eight counted tags are 93, 42, 5F20, 5F24, 5F37, 95, 45 and 7F49. Tags 5F25, 73 and
		// 53 are optional.
		parseTlv(tlvCertificateStructure,8);
	}

	/**
	 * Parses a TLV certificate (tag 7F21) into the certificate fields.
	 *
	 * @param tlvCertificateStructure
	 */
	private void parseTlv(byte[] tlvCertificateStructure, int mandatoryTag) throws NXPCryptoException {


		// The input needs more than three bytes and must start with 7F 21. Anything else,
		// including null, is rejected before any parsing.
		if (tlvCertificateStructure == null || tlvCertificateStructure.length <= 3 || tlvCertificateStructure[0] != 0x7F
				|| tlvCertificateStructure[1] != 0x21) {
			throw new NXPCryptoException("Invalid certificate TLV Structure.");
		}

		// Only the value of the outer 7F21 entry is handed to a fresh parser, so any bytes after
		// that outer TLV are never examined.
		TlvParser tlvParser = new TlvParser(tlvCertificateStructure);

		byte[] tag = tlvParser.getNextTwoByteTag();
		byte[] tagValue = tlvParser.getNextTagValue(tag);

		tlvParser = new TlvParser(tagValue);

		// Counts down once per counted tag and must end at exactly zero. A repeated counted tag
		// overwrites the earlier value and counts again. With the default of 8, all eight tags
		// plus a second 93 end at -1 and fail, as does mandatoryTag 7 with all eight tags present.
		int noOfMandatoryTag = mandatoryTag;
		while (tlvParser.hasNextTag()) {

			tag = tlvParser.getNextTagByte();

			// Any first byte not listed here throws at once, so a single unknown tag ends parsing.
			switch (tag[0]) {
			case (byte) 0x93:
				certificateSerialNumber = tlvParser.getNextTagValue(tag);
				noOfMandatoryTag--;
				break;

			case 0x42:
				caIdentifier = tlvParser.getNextTagValue(tag);
				noOfMandatoryTag--;
				break;

			// A first byte of 5F introduces a two-byte tag, which is dispatched on its second
			// byte.
			case 0x5F:
				tag = tlvParser.getNextTwoByteTag();
				switch (tag[1]) {
				case 0x20:
					subjectIdentifier = tlvParser.getNextTagValue(tag);
					noOfMandatoryTag--;
					break;

				// The effective date is optional and does not count toward the mandatory total.
				case 0x25:
					effectiveDate = tlvParser.getNextTagValue(tag);
					break;

				case 0x24:
					expirationDate = tlvParser.getNextTagValue(tag);
					noOfMandatoryTag--;
					break;
				case 0x37:
					signature = tlvParser.getNextTagValue(tag);
					noOfMandatoryTag--;
					break;

				default:
					throw new NXPCryptoException(
							"ERROR : Invalid subtag in tag[7F21] " + Util.byteArrayToHexString(tag));
				}
				break;

			case (byte) 0x95:
				keyUsage = tlvParser.getNextTagValue(tag);
				noOfMandatoryTag--;
				break;

			case (byte) 0x45:
				caSecurityDomainImageNumber = tlvParser.getNextTagValue(tag);
				noOfMandatoryTag--;
				break;

			// Tags 73 and 53 both fill discretionaryData, and whichever appears last wins.
			// berFormat records which tag was used so that encoding can reproduce it.
			case (byte) 0x73:
				discretionaryData = tlvParser.getNextTagValue(tag);
				berFormat = true;
				break;

			case (byte) 0x53:
				discretionaryData = tlvParser.getNextTagValue(tag);
				berFormat = false;
				break;

			// 7F49 holds a nested template with B0 (public point) and F0 (curve reference)
			// entries, read with its own parser.
			case (byte) 0x7F:
				tag = tlvParser.getNextTwoByteTag();
				if (tag[1] == 0x49) {
					tagValue = tlvParser.getNextTagValue(tag);
					TlvParser tlvPublicKeyQ = new TlvParser(tagValue);

					while (tlvPublicKeyQ.hasNextTag()) {

						tag = tlvPublicKeyQ.getNextTagByte();

						if (tag[0] == (byte) 0xB0) {
							publicKeyQ = tlvPublicKeyQ.getNextTagValue(tag);

						} else if (tag[0] == (byte) 0xF0) {
							keyParameterReference = tlvPublicKeyQ.getNextTagValue(tag);
							// The curve is chosen as soon as F0 is seen, and an unsupported
							// reference throws JCException here.
							eccCrypto = createEccCrypto(keyParameterReference);

						} else {
							throw new NXPCryptoException(
									"ERROR : Invalid subtag in tag[7F49] in response = " + Util.byteArrayToHexString(tag));
						}
					}
					// The whole 7F49 template counts once, even when it holds no B0 or F0 entry.
					noOfMandatoryTag--;
					break;

				} else {
					throw new NXPCryptoException(
							"ERROR : Invalid subtag in tag[7F21] = " + Util.byteArrayToHexString(tag));
				}

			default:
				throw new NXPCryptoException(
						"ERROR : Invalid subtag in tag[7F21] in response = " + Util.byteArrayToHexString(tag));
			}

		}

		if (noOfMandatoryTag != 0) {
			throw new NXPCryptoException("ERROR : Missing mandatory tag(s)");

		}

	}

	/**
	 * Function to create new instance of eccCrypto object, initialize it with
	 * the curve corresponding to the keyParameterReference and return it. In
	 * case of unsupported curve, a JCException is thrown.
	 *
	 * @param keyParameterReference
	 *            key reference to be used in creating the ECC object
	 * @return
	 */
	private ECCCrypto createEccCrypto(byte[] keyParameterReference) {
		String prime;
		String a;
		String b;
		String g;
		String order;

		// Only the first byte is examined, so a reference of 00 FF selects the same curve as 00. A
		// null or empty array throws before any curve is chosen.
		switch (keyParameterReference[0]) {
			case 0x00:
				prime = CURVE_0_PRIME;
				a = CURVE_0_A;
				b = CURVE_0_B;
				g = CURVE_0_G;
				order = CURVE_0_ORDER;
				break;

			case 0x03:
				prime = CURVE_3_PRIME;
				a = CURVE_3_A;
				b = CURVE_3_B;
				g = CURVE_3_G;
				order = CURVE_3_ORDER;
				break;

			case 0x04:
				prime = CURVE_4_PRIME;
				a = CURVE_4_A;
				b = CURVE_4_B;
				g = CURVE_4_G;
				order = CURVE_4_ORDER;
				break;

			default:
				throw new JCException(JCException.INVALID_PARAM, null, "ECC Curve not supported yet.");
		}

		return new ECCCrypto(prime, a, b, g, order);

	}

	/**
	 * The signature is appended after the body as a 5F37 entry, and both are wrapped in 7F21, the
	 * shape parseTlv accepts.
	 */
	public byte[] getCertificateAsTlvStructure() {

		byte[] certificateBody = buildCertificateBody();

		byte[] signatureTlv = TlvGenerator.getTlvFormat(new byte[] { (byte) 0x5F, (byte) 0x37 }, signature);
		ByteBuffer byteBuffer = ByteBuffer.allocate(certificateBody.length + signatureTlv.length);
		byteBuffer.put(certificateBody);
		byteBuffer.put(signatureTlv);
		// The buffer is sized exactly to both parts, so array() returns them with no padding.
		byte[] certificateTlv = byteBuffer.array();


		return TlvGenerator.getTlvFormat(new byte[] { (byte) 0x7F, (byte) 0x21 }, certificateTlv);

	}

	/**
	 * Encodes fields in a fixed order: 93, 42, 5F20, 95, optional 5F25, 5F24, optional 45,
	 * optional 73 or 53, then 7F49. The effective date, the CA security domain image number and
	 * the discretionary data are skipped when null. The other fields are always encoded.
	 */
	private byte[] buildCertificateBody() {

		byte[] certificateSerialNumberTlv = TlvGenerator.getTlvFormat((byte) 0x93, certificateSerialNumber);
		byte[] caIdentifierTlv = TlvGenerator.getTlvFormat((byte) 0x42, caIdentifier);
		byte[] subjectIdentifierTlv = TlvGenerator.getTlvFormat(new byte[] { (byte) 0x5F, (byte) 0x20 },
				subjectIdentifier);
		byte[] keyUsageTlv = TlvGenerator.getTlvFormat((byte) 0x95, keyUsage);

		byte[] effectiveDateTlv = null;
		if (effectiveDate != null) {
			effectiveDateTlv = TlvGenerator.getTlvFormat(new byte[] { (byte) 0x5F, (byte) 0x25 }, effectiveDate);
		}

		byte[] expirationDateTlv = TlvGenerator.getTlvFormat(new byte[] { (byte) 0x5F, (byte) 0x24 }, expirationDate);

		byte[] caSecurityDomainImageNumberTlv = null;
		if (caSecurityDomainImageNumber != null) {
			caSecurityDomainImageNumberTlv = TlvGenerator.getTlvFormat((byte) 0x45, caSecurityDomainImageNumber);
		}

		byte[] discretionaryDataTlv = null;
		if (discretionaryData != null) {
			if (berFormat == true) {
				discretionaryDataTlv = TlvGenerator.getTlvFormat((byte) 0x73, discretionaryData);
			} else {
				discretionaryDataTlv = TlvGenerator.getTlvFormat((byte) 0x53, discretionaryData);
			}
		}

		byte[] ephemeralPublicTlv = null;

		// Inside 7F49, B0 comes before F0. parseTlv accepts either order, but this order is the
		// one that gets signed and verified.
		byte[] publicKeyQTlv = TlvGenerator.getTlvFormat((byte) 0xB0, publicKeyQ);
		byte[] keyParameterReferenceTlv = TlvGenerator.getTlvFormat((byte) 0xF0, keyParameterReference);

		ByteBuffer byteBuffer = ByteBuffer.allocate(publicKeyQTlv.length + keyParameterReferenceTlv.length);
		byteBuffer.put(publicKeyQTlv);
		byteBuffer.put(keyParameterReferenceTlv);
		byte[] data = byteBuffer.array();

		ephemeralPublicTlv = TlvGenerator.getTlvFormat(new byte[] { (byte) 0x7F, (byte) 0x49 }, data);

		// Each optional part adds zero when absent, so the allocated size equals the sum of the
		// pieces written below and array() has no trailing bytes.
		byteBuffer = ByteBuffer.allocate(certificateSerialNumberTlv.length + caIdentifierTlv.length
				+ subjectIdentifierTlv.length + keyUsageTlv.length

				+ (effectiveDateTlv != null ? effectiveDateTlv.length : 0) + expirationDateTlv.length

				+ (caSecurityDomainImageNumberTlv != null ? caSecurityDomainImageNumberTlv.length : 0)
				+ (discretionaryDataTlv != null ? discretionaryDataTlv.length : 0)

				+ ephemeralPublicTlv.length);

		byteBuffer.put(certificateSerialNumberTlv);
		byteBuffer.put(caIdentifierTlv);
		byteBuffer.put(subjectIdentifierTlv);
		byteBuffer.put(keyUsageTlv);

		if (effectiveDateTlv != null) {
			byteBuffer.put(effectiveDateTlv);
		}
		byteBuffer.put(expirationDateTlv);

		if (caSecurityDomainImageNumberTlv != null) {
			byteBuffer.put(caSecurityDomainImageNumberTlv);
		}

		if (discretionaryDataTlv != null) {
			byteBuffer.put(discretionaryDataTlv);
		}

		byteBuffer.put(ephemeralPublicTlv);

		byte[] certificateBody = byteBuffer.array();

		return certificateBody;
	}

	/**
	 * Signs the certificate body and stores the resulting signature.
	 *
	 * @param privateKey
	 *            private key used for signing
	 * @return
	 */
	public byte[] signCertificate(byte[] privateKey) {

		// The body is rebuilt from the current fields, so changing any encoded field after signing
		// makes the stored signature no longer match.
		byte[] certificateBody = buildCertificateBody();
		byte[] signature = null;

		// An exception from genSign ends signing with an IllegalStateException, as another attempt
		// with the same key and curve fails alike.
		try {
			// Perform signing

			signature = eccCrypto.genSign(privateKey, certificateBody);

		} catch (Exception e) {

			throw new IllegalStateException("Failed to sign the certificate: " + e, e);

		}

		// The stored signature is replaced only after genSign succeeds. On failure the earlier
		// signature stays.
		this.signature = signature;
		return signature;
	}

	/**
	 * Verifies signature, expiration date and key usage of the certificate.
	 *
	 * @param publicKey
	 * @return
	 */

	public boolean verifyECKACertificate(byte[] publicKey) {

		// The checks run in this order and stop at the first failure, so an expired certificate
		// with a bad signature reports the signature failure. The method either returns true or
		// throws.
		if (!verifyCertificateSignature(publicKey))
			throw new JCException(JCException.AUTH_FAILED, null, "Certificate signature verification failed.");

		if (!verifyCertificateExpirationDate())
			throw new JCException(JCException.AUTH_FAILED, null, "Certificate expired.");

		if (!verifyCertificateKeyUsage())
			throw new JCException(JCException.INVALID_PARAM, null, "Invalid KeyUsage Value.");

		return true;
	}

	/**
	 * This function verifies the signature of the certificate
	 *
	 * @param publicKey
	 *            public key used for signing the certificate
	 */
	public boolean verifyCertificateSignature(byte[] publicKey) {

		try {
			byte[] publicKey_X = null;
			byte[] publicKey_Y = null;
			// An odd length means one leading format byte is skipped. For example, 65 bytes gives
			// keyLen 32, X from bytes 1 to 32 and Y from bytes 33 to 64. An even length such as 64
			// is split into two halves of 32.
			if ((publicKey.length % 2) != 0) {

				int keyLen = (publicKey.length - 1) / 2;
				publicKey_X = Util.arraySlice(publicKey, 1, keyLen);
				publicKey_Y = Util.arraySlice(publicKey, 1 + keyLen, keyLen);


			} else {

				int keyLen = publicKey.length / 2;
				publicKey_X = Util.arraySlice(publicKey, 0, keyLen);
				publicKey_Y = Util.arraySlice(publicKey, keyLen, keyLen);

			}

			byte[] certificateBody = buildCertificateBody();

			byte[] r = null;
			byte[] s = null;

			// The signature is split evenly into r and s, so 64 bytes become two 32-byte halves.
			// With an odd length such as 65, the last byte is not used.
			int keyLen = signature.length / 2;
			r = Util.arraySlice(signature, 0, keyLen);
			s = Util.arraySlice(signature, keyLen, keyLen);

			return eccCrypto.verifySignature(publicKey_X, publicKey_Y, r, s, certificateBody);


		} catch (Exception e) {
			// Any exception, including one from a null key, signature or curve, is reported as
			// false rather than thrown.
			return false;
		}
	}

	/**
	 * This function checks the expiration date of the certificate
	 *
	 * @return true if the certificate is not expired, false otherwise
	 */
	public boolean verifyCertificateExpirationDate() {

		try {

			// The expiration bytes are rendered as hex and read as yyyyMMdd, so each byte carries
			// two decimal digits and four bytes give the eight digits.
			DateFormat sdf = new SimpleDateFormat("yyyyMMdd");

			Calendar c = Calendar.getInstance();
			Date dateOfExpiration = sdf.parse(Util.byteArrayToHexString(expirationDate));
			// Formatting today and parsing it again strips the time of day. A certificate expiring
			// today therefore still passes the >= comparison.
			Date dateNow = sdf.parse(sdf.format(c.getTime()));
			if (dateOfExpiration.compareTo(dateNow) >= 0)
				return true;
			else
				return false;


		} catch (Exception e) {
			// A date that cannot be parsed is reported as JCException rather than as false.
			throw new JCException(JCException.AUTH_FAILED, null, "Failed to check expiration date of certificate.");

		}
	}

	/**
	 * This function checks the key usage of the certificate.
	 *
	 * @return true if the certificate fulfills key usage flags
	 */
	public boolean verifyCertificateKeyUsage() {

		// Requires exactly two bytes with 0x80 as the second byte. The first byte is not checked,
		// so 00 80 and FF 80 both pass.
		if (keyUsage == null || keyUsage.length != 2)
			return false;

		if (keyUsage[1] != (byte) 0x80)
			return false;

		return true;
	}


	/**
	 * On success, the ephemeral fields are read back from the shared ECCCrypto instance, which
	 * also keeps the new pair.
	 */
	public boolean generateEphemeralKeyPair() {

		try {
			eccCrypto.generateEphemeralKeyPair();

			ephemeralPrivateKey = eccCrypto.getECCPrivateKey();
			ephemeralPublicKeyX = eccCrypto.getECCPublicKeyX();
			ephemeralPublicKeyY = eccCrypto.getECCPublicKeyY();

			// Q is 04 followed by X and Y, so 32-byte coordinates give 65 bytes.
			ByteBuffer byteBuffer = ByteBuffer.allocate(1 + ephemeralPublicKeyX.length + ephemeralPublicKeyY.length);
			byteBuffer.put((byte) 0x04);
			byteBuffer.put(ephemeralPublicKeyX);
			byteBuffer.put(ephemeralPublicKeyY);
			ephemeralPublicKeyQ = byteBuffer.array();

		} catch (Exception e) {
			// The method returns false, and the ephemeral fields keep their earlier values.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Returns a copy of the 04, X, Y form built by the last successful generateEphemeralKeyPair.
	 */
	public byte[] getEphemeralPublicKeyQ() {
		return ephemeralPublicKeyQ.clone();
	}

}
