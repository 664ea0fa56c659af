package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCException;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES, triple DES and AES helpers of the secure channels (JCE, no padding). A null IV is zero.
 */
public class CryptoUtils {

    private final Cipher singleDesCipherCbc;
    private final Cipher tripleDesCipherCbc;

    public CryptoUtils() throws NoSuchAlgorithmException, NoSuchPaddingException {
        singleDesCipherCbc = Cipher.getInstance("DES/CBC/NoPadding");
        tripleDesCipherCbc = Cipher.getInstance("DESede/CBC/NoPadding");
    }

    /**
     * Returns data when it is a non-empty whole number of 8-byte blocks; throws JCException -3
     * otherwise.
     */
    public byte[] checkData(byte[] data) {
        if (data == null || data.length == 0 || data.length % 8 != 0) {
            throw new JCException(-3, null, "Sensitive data must be a non-empty multiple of 8 bytes.");
        }
        return data;
    }

    public byte[] encryptSensitiveDataTripleDESECB(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, "DESede/ECB", padKeyData(key), null, data);
    }

    public byte[] encryptSensitiveDataTripleDESCBC(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, "DESede/CBC", padKeyData(key), iv == null ? new byte[8] : iv, data);
    }

    public byte[] decryptSensitiveDataTripleDESCBC(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, "DESede/CBC", padKeyData(key), iv == null ? new byte[8] : iv, data);
    }

    public Cipher getSingleDesCipherCbc() {
        return singleDesCipherCbc;
    }

    public Cipher getTripleDesCipherCbc() {
        return tripleDesCipherCbc;
    }

    public byte[] aesEncryptECB(byte[] key, byte[] data) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, "AES/ECB", key, null, data);
    }

    public byte[] aesEncryptCBC(byte[] key, byte[] data) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, "AES/CBC", key, new byte[16], data);
    }

    /** Appends 0x80 and zeros up to the next multiple of 8 bytes. */
    public static byte[] desPadding(byte[] data) {
        byte[] padded = new byte[(data.length / 8 + 1) * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    public static byte[] encrypt(Cipher cipher, SecretKey key, byte[] iv, byte[] data) throws GeneralSecurityException {
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** A 16-byte key K1 K2 becomes the 24-byte triple DES key K1 K2 K1; other keys stay. */
    public static byte[] padKeyData(byte[] key) {
        if (key.length != 16) {
            return key;
        }
        byte[] full = new byte[24];
        System.arraycopy(key, 0, full, 0, 16);
        System.arraycopy(key, 0, full, 16, 8);
        return full;
    }

    private static byte[] crypt(int op, String transformation, byte[] key, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation + "/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(key, transformation.substring(0, transformation.indexOf('/')));
        if (iv == null) {
            cipher.init(op, keySpec);
        } else {
            cipher.init(op, keySpec, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }
}
