package com.ralvelor.id.jc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA1Digest;

/**
 * Card-style primitives on caller buffers. The SHA-1 state holds the running digest state; once
 * finished, its first 20 bytes are the hash. Errors raise CryptoZException.
 */
public class CryptoZ {

	private static final int SHA1_BLOCK = 64;
	private static final int SHA1_HASH = 20;

	public static final int SHA1_STATE_SIZE = SHA1_HASH + new SHA1Digest().getEncodedState().length;

	public static void sha1Init(byte[] state, int off) {
		byte[] encoded = new SHA1Digest().getEncodedState();
		System.arraycopy(encoded, 0, state, off + SHA1_HASH, encoded.length);
	}

	/**
	 * Hashes whole 64-byte blocks; a length that is not a positive multiple of 64 (0 included)
	 * ends the message and writes the hash to state[off..off+20).
	 */
	public static void sha1(byte[] state, int off, byte[] data, int dOff, int len) {
		byte[] encoded = new byte[SHA1_STATE_SIZE - SHA1_HASH];
		System.arraycopy(state, off + SHA1_HASH, encoded, 0, encoded.length);
		SHA1Digest digest;
		try {
			digest = new SHA1Digest(encoded);
			digest.update(data, dOff, len);
		} catch (RuntimeException e) {
			throw new CryptoZException(CryptoZException.BAD_INPUT_DATA);
		}
		if (len == 0 || len % SHA1_BLOCK != 0) {
			digest.doFinal(state, off);
		} else {
			encoded = digest.getEncodedState();
			System.arraycopy(encoded, 0, state, off + SHA1_HASH, encoded.length);
		}
	}

	/**
	 * DES CBC in place over nBlocks 8-byte blocks. mode 0 encrypts, any other value decrypts;
	 * keyMode 1 is single DES, 2 two-key triple DES. iv receives the last cipher text block.
	 */
	public static void des(int mode, int keyMode, byte[] key, int kOff, byte[] iv, int ivOff,
			byte[] data, int dOff, int nBlocks) {
		if (keyMode != 1 && keyMode != 2) {
			throw new CryptoZException(CryptoZException.NOT_AVAILABLE);
		}
		int len = nBlocks * 8;
		try {
			byte[] k = new byte[keyMode == 1 ? 8 : 24];
			System.arraycopy(key, kOff, k, 0, keyMode * 8);
			if (keyMode == 2) {
				System.arraycopy(key, kOff, k, 16, 8);
			}
			String alg = keyMode == 1 ? "DES" : "DESede";
			Cipher cipher = Cipher.getInstance(alg + "/CBC/NoPadding");
			cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, alg),
					new IvParameterSpec(iv, ivOff, 8));
			byte[] last = new byte[8];
			if (mode != 0 && len > 0) {
				System.arraycopy(data, dOff + len - 8, last, 0, 8);
			}
			cipher.doFinal(data, dOff, len, data, dOff);
			if (len > 0) {
				System.arraycopy(mode == 0 ? data : last, mode == 0 ? dOff + len - 8 : 0, iv, ivOff, 8);
			}
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CryptoZException(CryptoZException.BAD_INPUT_DATA);
		}
	}
}
