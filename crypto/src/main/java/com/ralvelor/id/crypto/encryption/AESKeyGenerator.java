package com.ralvelor.id.crypto.encryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Wraps one JCE KeyGenerator fixed to 128-bit AES. Each generateAESKey call returns a new random
 * 16-byte raw key.
 */
public class AESKeyGenerator {

	/** The key generator used for generating AES key. */
	private KeyGenerator keyGenerator;

	/**
	 * Constructs a new object for generating AES key.
	 *
	 * @throws CryptoException
	 *             for AES algorithm related errors.
	 */
	protected AESKeyGenerator() throws CryptoException {
		try {
			keyGenerator = KeyGenerator.getInstance(CryptoConstants.AES);
			// The key size is set once here, so every key from this instance is 128 bits.
			keyGenerator.init(CryptoConstants.AES_KEY_SIZE_IN_BITS);
		} catch (NoSuchAlgorithmException nsae) {
			throw new CryptoException(CryptoConstants.CRYPTO_ERR_NO_ALGO_FOUND, nsae);
		}
	}

	/**
	 * Generates the AES key.
	 *
	 * @return the AES key.
	 */
	public byte[] generateAESKey() {
		SecretKey sk = keyGenerator.generateKey();
		return sk.getEncoded();
	}
}
