package com.ralvelor.id.crypto.encryption;

/** Interface for Crypto constants. */
public interface CryptoConstants {
	/** Block Size. */
	public static final int BLOCK_SIZE = 512;

	/** AES Key Size. **/
	public static final int AES_KEY_SIZE_IN_BITS = 128;

	/**
	 * Shifting right by 3 divides by 8, so 128 bits gives 16 bytes.
	 */
	public static final int AES_KEY_SIZE_IN_BYTE = (AES_KEY_SIZE_IN_BITS >> 3);

	/**
	 * An AES block is 16 bytes for every key size. It equals AES_KEY_SIZE_IN_BYTE only because the
	 * keys are 128-bit.
	 */
	public static final int AES_BLOCK_SIZE = 16;

	/**
	 * An offset APDU fills exactly one AES block (16 bytes).
	 */
	public static final int OFFSET_APDU_SIZE = AES_BLOCK_SIZE;

	/** Name for AES. */
	public static final String AES = "AES";

	/** Transformation for AES in CBC mode without padding. */
	public static final String AES_CBC_NOPADDING = "AES/CBC/NoPadding";

	/** Transformation for AES in ECB mode without padding. */
	public static final String AES_ECB_NOPADDING = "AES/ECB/NoPadding";

	/** PKCS12 certificate store type. */
	public static final String PKCS12_CERT = "PKCS12";
	/** BouncyCastle provider. */
	public static final String BC_PROVIDER = "BC";

	/** The specification brainpool curve param. */
	public static final String BRAINPOOL_CURVE = "brainpoolp256r1";

	/**
	 * Name of the environment variable that Encryption reads once. The value "false", in any case,
	 * makes every encrypt method return its input unencrypted.
	 */
	public static final String CRYPTO_ENCRYPTION_ENABLE = "JSBL_ENCRYPTION_ENABLE";

	public static final String CRYPTO_FALSE = "false";
	/** Error Message which to be thrown when algo is not found for AES. */
	public static final String CRYPTO_ERR_NO_ALGO_FOUND = "CryptoError: AES algorithm not found.\n";

	public static final String CRYPTO_ERR_GENERATE_SIGN = "CryptoError: Private key is null. Failed to generate signature.\n";

	public static final String CRYPTO_ERR_NULLARGS_SIGN = "CryptoError: Inputs to generate signature is null\n";

	public static final String CRYPTO_ERR_EMPTYARGS_SIGN = "CryptoError: Inputs to generate signature is empty.\n";
	public static final String CRYPTO_ERR_HASH_ARGS = "CryptoError: Input to generate hash is null or invalid.\n";
	public static final String CRYPTO_ERR_INVALID_ARGS = "CryptoError: Hashing failed due to invalid data in the hex input file.\n";
	public static final String CRYPTO_ERR_CRC_GREATER_THAN_AES_BLOCK = "CryptoError: CRC data is greater than AES block size.\n";
}
