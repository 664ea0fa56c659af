package com.ralvelor.id.jc;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key of an applet's key table: key set version, key id, GlobalPlatform key type (0x80-0x82
 * DES, 0x88 AES, 0xA1-0xA3 RSA, 0xB1/0xB2 DSA, 0xC1-0xC8 ECC parts; negative = deleted) and
 * material. An RSA public key's material is exponent length, exponent, modulus length field
 * (80 or 82 01 00) and modulus.
 */
public class OPKey {

	public static final int SCP03_PROTOCOL = 3;

	int keySet;
	int keyId;
	int keyType;
	byte[] material;

	public OPKey(int keySet, int keyId, int keyType, byte[] material) {
		this.keySet = keySet;
		this.keyId = keyId;
		this.keyType = keyType;
		this.material = material;
	}

	public int getKeySet() {
		return keySet;
	}

	public int getKeyId() {
		return keyId;
	}

	public int getKeyType() {
		return keyType;
	}

	/**
	 * Key type sent in PUT KEY: variant 0 keeps the stored type; DES keys go as 0x82 (DES-CBC)
	 * in variant 2 and as 0x80 in variants 1 and 3.
	 */
	public int getKeyType(int variant) {
		if (isDESKey() && variant != 0)
			return variant == 2 ? 0x82 : 0x80;
		return keyType;
	}

	public byte[] getMaterial() {
		return material;
	}

	/** Key length in bytes; the modulus length for RSA. */
	public int getByteLength() {
		if (!isRSAKey())
			return material.length;
		int mod = 1 + (material[0] & 0xFF);
		return material.length - mod - (material[mod] == (byte) 0x82 ? 3 : material[mod] == (byte) 0x81 ? 2 : 1);
	}

	public boolean isDESKey() {
		return keyType >= 0x80 && keyType <= 0x82;
	}

	public boolean isAESKey() {
		return keyType == 0x88;
	}

	public boolean isRSAKey() {
		return keyType >= 0xA1 && keyType <= 0xA3;
	}

	public boolean isECCKey() {
		return keyType >= 0xC1 && keyType <= 0xC8;
	}

	/** 0x88 when all keys are AES, 0x80 when all are DES, else -1. */
	public static int getKeySetType(OPKey[] keys) {
		boolean aes = true, des = true;
		for (OPKey key : keys) {
			aes &= key.isAESKey();
			des &= key.isDESKey();
		}
		return aes ? 0x88 : des ? 0x80 : -1;
	}

	public int encodeKey(byte[] dst, int off, byte[] kek, int variant) {
		return encodeKey(dst, off, kek, variant, 0);
	}

	/**
	 * Writes the key for PUT KEY / STORE DATA and returns the end offset. Symmetric keys: length,
	 * [key length for AES or under SCP03/11], key encrypted under kek (CBC in variant 2, else
	 * ECB; AES kek under SCP03/11), 03 and the 3-byte check value. RSA public keys: modulus length
	 * field, modulus, exponent length, exponent. ECC parts are copied as they are.
	 */
	public int encodeKey(byte[] dst, int off, byte[] kek, int variant, int protocol) {
		if (isRSAKey()) {
			int exp = material[0] & 0xFF;
			int mod = material.length - getByteLength();
			System.arraycopy(material, 1 + exp, dst, off, mod - 1 - exp);
			off += mod - 1 - exp;
			System.arraycopy(material, mod, dst, off, getByteLength());
			off += getByteLength();
			System.arraycopy(material, 0, dst, off, 1 + exp);
			return off + 1 + exp;
		}
		if (isECCKey() || kek == null) {
			System.arraycopy(material, 0, dst, off, material.length);
			return off + material.length;
		}
		boolean aesKek = protocol == SCP03_PROTOCOL || protocol == 11 || (protocol == 0 && isAESKey());
		try {
			byte[] enc = crypt(aesKek, kek, material, variant == 2);
			byte[] kcv = isAESKey() ? crypt(true, material, filled(16, 1), false) : crypt(false, material, new byte[8], false);
			if (isAESKey() || aesKek) {
				dst[off++] = (byte) (enc.length + 1);
				dst[off++] = (byte) material.length;
			} else
				dst[off++] = (byte) enc.length;
			System.arraycopy(enc, 0, dst, off, enc.length);
			off += enc.length;
			dst[off++] = 3;
			System.arraycopy(kcv, 0, dst, off, 3);
			return off + 3;
		} catch (GeneralSecurityException ex) {
			throw new JCException(-8, null, "Key encryption failed: " + ex.getMessage());
		}
	}

	private static byte[] filled(int len, int value) {
		byte[] b = new byte[len];
		Arrays.fill(b, (byte) value);
		return b;
	}

	private static byte[] crypt(boolean aes, byte[] key, byte[] data, boolean cbc) throws GeneralSecurityException {
		String alg = aes ? "AES" : "DESede";
		Cipher cipher = Cipher.getInstance(alg + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
		if (!aes && key.length < 24)
			key = key.length == 8 ? org.bouncycastle.util.Arrays.concatenate(key, key, key)
					: org.bouncycastle.util.Arrays.concatenate(key, Arrays.copyOf(key, 8));
		SecretKeySpec spec = new SecretKeySpec(key, alg);
		if (cbc)
			cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[aes ? 16 : 8]));
		else
			cipher.init(Cipher.ENCRYPT_MODE, spec);
		return cipher.doFinal(data);
	}
}
