package com.ralvelor.id.crypto.encryption;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class UpdaterOsEncryptorTest {
    private static byte[] aes(String mode, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/" + mode + "/NoPadding");
        if (mode.equals("ECB")) c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        else c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return c.doFinal(data);
    }

    @Test
    void encryptedImageDecryptsAlongTheKeyChain() throws Exception {
        byte[] k0 = new AESKeyGenerator().generateAESKey();
        UpdaterOsEncryptor enc = new UpdaterOsEncryptor(k0);
        enc.setAesKey(true);
        enc.initialize(1);
        byte[] k1 = aes("ECB", k0, enc.encryptHeader());
        assertArrayEquals(enc.getAesKeys().get(0), k1);
        byte[] block = new byte[512];
        Arrays.fill(block, (byte) 0x5A);
        byte[] plain = aes("CBC", k1, enc.encryptData(block));
        assertArrayEquals(enc.getAesKeys().get(1), Arrays.copyOf(plain, 16));
        assertArrayEquals(block, Arrays.copyOfRange(plain, 16, plain.length));
    }

    @Test
    void hashChainAppendsPreviousHashAndSignsTheLast() throws Exception {
        UpdaterOsHasherSigner signer = new UpdaterOsHasherSigner(null, 2);
        byte[] first = signer.processApdu(new byte[] {1, 2});
        byte[] last = signer.processApdu(new byte[] {3});
        byte[] hash = UpdaterOsHasherSigner.generateHash(first);
        assertArrayEquals(hash, Arrays.copyOfRange(last, 1, 1 + hash.length));
        assertEquals(1 + hash.length + 64, last.length);
    }
}
