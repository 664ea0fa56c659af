package com.ralvelor.id.crypto.encryption;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static raw AES helpers. The output carries no IV or padding information, so the receiver must
 * already know the mode, the IV and the original length.
 */
final class Encryption {
	/**
	 * Denied constructor, no instantiation allowed It is a static class, with
	 * static methods
	 */
	private Encryption() {
	}

	/** The cipher object is also reusable. */
	private static Cipher aesCbcEncryptCipher = null;
	/**
	 * Ciphers are created lazily and shared by all callers. Each call re-initialises them with its
	 * own key, so no state carries over from one call to the next.
	 */
	private static Cipher aesEcbEncryptCipher = null;
	/**
	 * Read once when the class loads. If it is false, every method returns data unencrypted;
	 * encryptAesECBModeWithPadding still pads first, so it returns the padded 16-byte block.
	 */
	private static boolean doEncrypt = true;

	static {
		try {
			String encryptEnableVar = java.lang.System.getenv(CryptoConstants.CRYPTO_ENCRYPTION_ENABLE);
			if (encryptEnableVar != null) {
				if (encryptEnableVar.equalsIgnoreCase(CryptoConstants.CRYPTO_FALSE))
					doEncrypt = false;
			}
		} catch (Exception ex) {
			// Nothing to do.
		}
	}

	/**
	 * Encrypts a byte array using AES/CBC/No padding with provided key.
	 *
	 * @param data
	 *            that contains the data to encrypted
	 * @param key
	 *            represents the key to be used for encryption
	 * @return byte array containing the cipher block
	 */
	static byte[] encryptAesCBCMode(final byte[] data, final byte[] key) throws CryptoException {

		byte[] cipherBlock = null;

		// The caller's own array is returned, not a copy.
		if (doEncrypt == false) {
			return data;
		}

		try {
			/* initialize an instance of the Cipher in AES/CBC mode */
			if (aesCbcEncryptCipher == null) {
				aesCbcEncryptCipher = Cipher.getInstance(CryptoConstants.AES_CBC_NOPADDING, CryptoConstants.BC_PROVIDER);
			}

			/* initialize for encryption and encrypt the data */
			byte[] iv = new byte[CryptoConstants.AES_KEY_SIZE_IN_BYTE];
			// The IV is a fresh zero-filled 16-byte array on every call, so the same key and
			// plaintext always give the same ciphertext.
			AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

			// The key length selects AES-128, AES-192 or AES-256. Any other length fails in init
			// and surfaces as a CryptoException.
			SecretKey keyValue = new SecretKeySpec(key, 0, key.length, CryptoConstants.AES);
			aesCbcEncryptCipher.init(Cipher.ENCRYPT_MODE, keyValue, ivSpec);
			// With NoPadding, data.length must be a multiple of 16 or encryption fails. For
			// aligned input the output size equals the input size.
			cipherBlock = new byte[aesCbcEncryptCipher.getOutputSize(data.length)];
			aesCbcEncryptCipher.update(data, 0, data.length, cipherBlock);

			aesCbcEncryptCipher.doFinal(cipherBlock, 0);
		}

		catch (Exception ex) {
			// Any failure (missing BC provider, bad key length, unaligned data) is wrapped, with
			// the original exception class name at the front of the message.
			throw new CryptoException(ex.getClass().getName() + " - " + ex.getMessage(), ex);
		}

		return cipherBlock;

	}

	/**
	 * Encrypts a byte array using AES/CBC/No padding with provided key. A
	 * message that is not a multiple of 16 bytes is padded with zeros and the
	 * first byte after the msg will be 0x80 (BC padding).
	 *
	 * @param data
	 *            that contains the data to encrypted
	 * @param key
	 *            represents the key to be used for encryption
	 * @return byte array containing the cipher block
	 */
	static byte[] encryptAesCBCModeWithPadding(final byte[] data, final byte[] key) throws CryptoException {

		byte[] cipherBlock = null;

		if (doEncrypt == false) {
			return data;
		}

		int numBlocks = 0;
		// A 0x80 marker followed by zeros is the ISO/IEC 7816-4 padding pattern.
		byte bcHeader = (byte) 0x80;
		byte[] dataToEncrypt = null;
		// Block-aligned input is passed through with no padding added, so a receiver cannot always
		// find padding by the marker alone.
		if ((data.length % CryptoConstants.AES_BLOCK_SIZE) == 0) {
			dataToEncrypt = data;
		} else {
			// For example, 20 bytes gives 2 blocks: a 32-byte buffer with 0x80 at index 20 and
			// zeros from index 21 to 31.
			numBlocks = (data.length / CryptoConstants.AES_BLOCK_SIZE) + 1;
			dataToEncrypt = new byte[numBlocks * CryptoConstants.AES_BLOCK_SIZE];

			/*
			 * Adding padding as per BC - pad it with zeros followed by a byte
			 * value 0x80 for the last block.
			 */
			Arrays.fill(dataToEncrypt, (numBlocks - 1) * CryptoConstants.AES_BLOCK_SIZE, (numBlocks * CryptoConstants.AES_BLOCK_SIZE) - 1, (byte) 0x00);
			System.arraycopy(data, 0, dataToEncrypt, 0, data.length);
			// data.length is not a multiple of 16 on this branch, so this index always lies inside
			// the buffer.
			dataToEncrypt[data.length] = bcHeader;
		}

		cipherBlock = encryptAesCBCMode(dataToEncrypt, key);
		return cipherBlock;
	}

	/**
	 * Encrypts a byte array using AES/ECB/No padding with provided key.
	 *
	 * This method can be used for encrypting crc
	 *
	 * @param data
	 *            that contains the data to encrypted
	 * @param key
	 *            represents the key to be used for encryption
	 * @return byte array containing the cipher block
	 */

	static byte[] encryptAesECBModeNoPadding(final byte[] data, final byte[] key) throws CryptoException {

		byte[] cipherBlock = null;

		if (doEncrypt == false) {
			return data;
		}

		try {
			/* initialize an instance of the Cipher in AES/ECB mode */
			if (aesEcbEncryptCipher == null) {
				aesEcbEncryptCipher = Cipher.getInstance(CryptoConstants.AES_ECB_NOPADDING, CryptoConstants.BC_PROVIDER);
			}

			/* initialize for encryption and encrypt the data */

			SecretKey keyValue = new SecretKeySpec(key, 0, key.length, CryptoConstants.AES);
			aesEcbEncryptCipher.init(Cipher.ENCRYPT_MODE, keyValue);
			// ECB uses no IV, and data.length must be a multiple of 16.
			cipherBlock = new byte[aesEcbEncryptCipher.getOutputSize(data.length)];
			aesEcbEncryptCipher.update(data, 0, data.length, cipherBlock);

			aesEcbEncryptCipher.doFinal(cipherBlock, 0);
		}

		catch (Exception ex) {
			throw new CryptoException(ex.getClass().getName() + " - " + ex.getMessage(), ex);
		}

		return cipherBlock;
	}

	/**
	 * Encrypts a single block using AES/ECB/ No padding with provided key. A
	 * message shorter than the block size is padded with zeros and the first
	 * byte after the msg will be 0x80 (BC padding). A message bigger than the
	 * block size is rejected.
	 *
	 * @param data
	 *            that contains the data to encrypted
	 * @param key
	 *            represents the key to be used for encryption
	 * @return byte array containing the cipher block
	 */
	static byte[] encryptAesECBModeWithPadding(final byte[] data, final byte[] key) throws CryptoException {

		byte[] cipherBlock = null;
		byte[] dataToEncrypt = new byte[CryptoConstants.AES_BLOCK_SIZE];
		byte bcHeader = (byte) 0x80;

		// Input longer than one block is rejected before the encryption flag is consulted.
		if (data.length > CryptoConstants.AES_BLOCK_SIZE) {
			throw new CryptoException(CryptoConstants.CRYPTO_ERR_CRC_GREATER_THAN_AES_BLOCK);
		}
		Arrays.fill(dataToEncrypt, (byte) 0x00);
		System.arraycopy(data, 0, dataToEncrypt, 0, data.length);
		// A full 16-byte input gets no marker. A 4-byte CRC becomes the CRC, then 0x80, then 11
		// zero bytes.
		if (data.length < CryptoConstants.AES_BLOCK_SIZE) {
			dataToEncrypt[data.length] = bcHeader;
		}
		cipherBlock = encryptAesECBModeNoPadding(dataToEncrypt, key);
		return cipherBlock;
	}
}
