package com.ralvelor.id.crypto.encryption;

import com.ralvelor.id.crypto.util.JSBLUtil;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;

/**
 * Chains APDUs: each output is the data followed by the hash of the previous output, and the last
 * output also carries a signature.
 */
public class UpdaterOsHasherSigner {

	/**
	 * Null until the first APDU has been processed.
	 */
	private byte[] hashCTi = null;

	private byte[] signKey = null;

	/**
	 * Counts down once per processApdu call. A signature is added only when it reaches exactly 0,
	 * so calls must equal totalApdus. Once it goes past 0, no signature is ever added.
	 */
	private int noOfApdus = 0;

	/**
	 * A constructor that keeps a copy of the signing key inside the class.
	 *
	 * @param signKeyMaterial
	 *            represents the signing key as a byte[]
	 * @param totalApdus
	 *            the total number of APDUs to be processed
	 */
	public UpdaterOsHasherSigner(final byte[] signKeyMaterial, final int totalApdus) {
		noOfApdus = totalApdus;
		if (signKeyMaterial != null) {
			signKey = new byte[signKeyMaterial.length];
			System.arraycopy(signKeyMaterial, 0, signKey, 0, signKeyMaterial.length);
		} else {
			signKey = null;
		}
	}

	/**
	 * Processing an APDU will append the previous hash to the APDU data and
	 * generate a hash of the result for the next call. For the last APDU, as
	 * given by the total number of APDUs, a signature is appended instead.
	 *
	 * The method returns the byte[] resultant of the processed APDU.
	 *
	 * @param data
	 *            represents apdu data as byte array
	 * @return byte[] containing the data with the previous hash appended, and
	 *         for the last APDU also the signature
	 */
	public byte[] processApdu(final byte[] data) throws CryptoException {
		/* [0] initial sanity check */
		if (data == null) {
			throw new CryptoException(CryptoConstants.CRYPTO_ERR_INVALID_ARGS);
		}

		/* [1] appending the hash of previous APDU with current APDU */
		byte[] dataWithHash = JSBLUtil.appendByteArrays(data, hashCTi);
		// With totalApdus=3, the first two outputs are hashed for chaining and the third is
		// signed.
		--noOfApdus;
		/* [2.1] if NOT last APDU , keep its hash for the next one */
		if (noOfApdus != 0) {
			// Because the hash covers the previous hash, each one depends on every earlier APDU.
			hashCTi = generateHash(dataWithHash);
			return dataWithHash;
		}

		/* [2.2] if it is the last APDU, append a signature */

		byte[] result = null;

		byte[] signature = null;
		// Without a key, 64 zero bytes keep the output length the same as with a real signature.
		if (signKey == null)
			signature = new byte[64];
		else
			signature = generateSignature(dataWithHash, signKey);

		result = JSBLUtil.appendByteArrays(dataWithHash, signature);

		return result;
	}

	/**
	 * To generate a hash using SHA256 algorithm.
	 *
	 * @param data
	 *            represents the message to be hashed as byte array
	 * @return byte[] containing the generated hash
	 * @throws CryptoException
	 *             for crypto errors
	 */
	protected static byte[] generateHash(final byte[] data) throws CryptoException {

		if (data == null) {
			throw new CryptoException(CryptoConstants.CRYPTO_ERR_HASH_ARGS);
		}
		SHA256Digest sha256Digest = new SHA256Digest();
		byte[] hashSHA256 = new byte[sha256Digest.getDigestSize()];
		sha256Digest.update(data, 0, data.length);
		sha256Digest.doFinal(hashSHA256, 0);
		return hashSHA256;
	}

	/**
	 * To generate a signature using SHA256 algorithm with ECDSA encryption.
	 *
	 * @param message
	 *            represents message to be signed
	 * @param privateKey
	 *            the private key used for signing
	 * @return byte[] containing the signature
	 * @throws CryptoException
	 *             for crypto errors
	 */
	private byte[] generateSignature(final byte[] message, final byte[] privateKey) throws CryptoException {

		if (privateKey == null || message == null) {
			throw new CryptoException(CryptoConstants.CRYPTO_ERR_NULLARGS_SIGN);
		} else if (JSBLUtil.isByteArrayEmpty(privateKey)) {
			throw new CryptoException(CryptoConstants.CRYPTO_ERR_EMPTYARGS_SIGN);
		}

		boolean isSign = true;
		// Key bytes are read as an unsigned big-endian integer.
		BigInteger priKey = new BigInteger(1, privateKey);
		// Built only to obtain the brainpoolP256r1 domain parameters.
		KeypairGenerator keyPairGen = new KeypairGenerator();

		ECPrivateKeyParameters ecPrivateKeyParams = new ECPrivateKeyParameters(priKey, keyPairGen.getDomainParams());

		ECDSASigner signer = new ECDSASigner();
		signer.init(isSign, ecPrivateKeyParams);

		/**
		 * Computes the hash code using SHA-256.
		 */
		SHA256Digest sha256Digest = new SHA256Digest();

		byte[] hashSHA256 = new byte[sha256Digest.getDigestSize()];
		sha256Digest.update(message, 0, message.length);
		sha256Digest.doFinal(hashSHA256, 0);
		// ECDSASigner signs the already computed SHA-256 hash, not the raw message.
		BigInteger[] signaturePair = signer.generateSignature(hashSHA256);
		X9IntegerConverter converter = new X9IntegerConverter();

		// r and s are each left-padded to 32 bytes, giving a raw 64-byte r||s signature rather
		// than DER.
		byte[] signature = JSBLUtil.appendByteArrays(converter.integerToBytes(signaturePair[0], 32), converter.integerToBytes(signaturePair[1], 32));
		return signature;

	}
}
