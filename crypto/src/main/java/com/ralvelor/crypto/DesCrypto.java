package com.ralvelor.crypto;

import com.ralvelor.exception.NXPCryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

/**
 * DES and triple DES without padding. An 8-byte key selects single DES, 16 bytes two-key triple
 * DES (K1 K2 K1) and 24 bytes three-key triple DES. Mode is "ECB" or "CBC"; a null IV is zero.
 */
public class DesCrypto {

    public byte[] encrypt(byte[] key, byte[] data, String mode) throws NXPCryptoException {
        return crypt(Cipher.ENCRYPT_MODE, key, data, mode, null);
    }

    public byte[] encrypt(byte[] key, byte[] data, String mode, byte[] iv) throws NXPCryptoException {
        return crypt(Cipher.ENCRYPT_MODE, key, data, mode, iv);
    }

    public byte[] decrypt(byte[] key, byte[] data, String mode, byte[] iv) throws NXPCryptoException {
        return crypt(Cipher.DECRYPT_MODE, key, data, mode, iv);
    }

    /**
     * ISO 9797-1 MAC algorithm 3 (retail MAC) over already padded data: single DES CBC under the
     * first key half from icv, then the last block under triple DES. Returns 8 bytes.
     */
    public static byte[] calculateCmac(byte[] data, byte[] key, byte[] icv) throws NXPCryptoException {
        try {
            ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
            mac.init(new ParametersWithIV(new KeyParameter(key), icv == null ? new byte[8] : icv));
            mac.update(data, 0, data.length);
            byte[] out = new byte[mac.getMacSize()];
            mac.doFinal(out, 0);
            return out;
        } catch (IllegalArgumentException e) {
            throw new NXPCryptoException(e.getMessage());
        }
    }

    private static byte[] crypt(int op, byte[] key, byte[] data, String mode, byte[] iv) throws NXPCryptoException {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            throw new NXPCryptoException("Invalid DES key length: " + (key == null ? 0 : key.length)
                    + " (8, 16 or 24 bytes expected)");
        }
        String alg = key.length == 8 ? "DES" : "DESede";
        if (key.length == 16) {
            key = Arrays.concatenate(key, Arrays.copyOf(key, 8));
        }
        try {
            Cipher cipher = Cipher.getInstance(alg + "/" + mode + "/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(key, alg);
            if ("CBC".equalsIgnoreCase(mode)) {
                cipher.init(op, keySpec, new IvParameterSpec(iv == null ? new byte[8] : iv));
            } else {
                cipher.init(op, keySpec);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new NXPCryptoException(e.getMessage());
        }
    }
}
