package com.ralvelor.crypto;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;

/**
 * AES in ECB, CBC and GCM mode. "WithPadding" is ISO 9797-1 method 2 (0x80 then zeros, always
 * added); a null CBC IV is zero. GCM output is the cipher text followed by a 16-byte tag.
 */
public class AESCrypto {

    private static final int BLOCK = 16;

    /** AES-CMAC (NIST SP 800-38B) with a 16-byte tag. */
    public static byte[] calculateAES_CMAC(byte[] data, byte[] key) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[BLOCK];
        mac.doFinal(out, 0);
        return out;
    }

    public byte[] encryptAesECBMode(byte[] data, byte[] key) throws GeneralSecurityException {
        return aes(Cipher.ENCRYPT_MODE, "ECB/NoPadding", key, null, null, data);
    }

    public byte[] decryptAesECBMode(byte[] data, byte[] key) throws GeneralSecurityException {
        return aes(Cipher.DECRYPT_MODE, "ECB/NoPadding", key, null, null, data);
    }

    public byte[] encryptAesCBCMode(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return aes(Cipher.ENCRYPT_MODE, "CBC/NoPadding", key, cbcIv(iv), null, data);
    }

    public byte[] decryptAesCBCMode(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return aes(Cipher.DECRYPT_MODE, "CBC/NoPadding", key, cbcIv(iv), null, data);
    }

    public byte[] encryptAesGCMMode(byte[] data, byte[] key, byte[] iv, byte[] aad) throws GeneralSecurityException {
        return aes(Cipher.ENCRYPT_MODE, "GCM/NoPadding", key, new GCMParameterSpec(128, iv), aad, data);
    }

    public byte[] decryptAesGCMMode(byte[] data, byte[] key, byte[] iv, byte[] aad) throws GeneralSecurityException {
        return aes(Cipher.DECRYPT_MODE, "GCM/NoPadding", key, new GCMParameterSpec(128, iv), aad, data);
    }

    public byte[] encryptAesECBModeWithPadding(byte[] data, byte[] key) throws GeneralSecurityException {
        return encryptAesECBMode(pad(data), key);
    }

    public byte[] decryptAesECBModeWithPadding(byte[] data, byte[] key) throws GeneralSecurityException {
        return unpad(decryptAesECBMode(data, key));
    }

    public byte[] encryptAesCBCModeWithPadding(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return encryptAesCBCMode(pad(data), key, iv);
    }

    public byte[] decryptAesCBCModeWithPadding(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return unpad(decryptAesCBCMode(data, key, iv));
    }

    public byte[] encryptAesCBCModeWithPKCS7Padding(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return aes(Cipher.ENCRYPT_MODE, "CBC/PKCS5Padding", key, cbcIv(iv), null, data);
    }

    public byte[] decryptAesCBCModeWithPKCS7Padding(byte[] data, byte[] key, byte[] iv) throws GeneralSecurityException {
        return aes(Cipher.DECRYPT_MODE, "CBC/PKCS5Padding", key, cbcIv(iv), null, data);
    }

    private static IvParameterSpec cbcIv(byte[] iv) {
        return new IvParameterSpec(iv == null ? new byte[BLOCK] : iv);
    }

    private static byte[] aes(int op, String transformation, byte[] key, AlgorithmParameterSpec spec, byte[] aad,
            byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/" + transformation);
        cipher.init(op, new SecretKeySpec(key, "AES"), spec);
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(data);
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / BLOCK + 1) * BLOCK);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data) throws BadPaddingException {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0) {
            i--;
        }
        if (i < 0 || data[i] != (byte) 0x80 || data.length - i > BLOCK) {
            throw new BadPaddingException("Invalid padding.");
        }
        return Arrays.copyOf(data, i);
    }
}
