package com.ralvelor.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvelor.exception.NXPCryptoException;

import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class CryptoTest {

    private static final byte[] MESSAGE = "message to sign".getBytes();
    private static final byte[] TAMPERED = "message to sigN".getBytes();

    @Test
    void desMatchesPublishedVectorAndRoundTrips() throws Exception {
        DesCrypto des = new DesCrypto();
        byte[] key = Hex.decode("0123456789ABCDEF");
        byte[] cipher = des.encrypt(key, Hex.decode("4E6F772069732074"), "ECB", null);
        assertArrayEquals(Hex.decode("3FA40E8A984D4815"), cipher);
        byte[] key3 = Hex.decode("0123456789ABCDEFFEDCBA9876543210");
        byte[] data = "Now is the time for all ".getBytes();
        assertArrayEquals(data, des.decrypt(key3, des.encrypt(key3, data, "CBC", null), "CBC", null));
    }

    @Test
    void aesMatchesFips197AndRoundTrips() throws Exception {
        AESCrypto aes = new AESCrypto();
        byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f");
        assertArrayEquals(Hex.decode("69c4e0d86a7b0430d8cdb78070b4c55a"),
                aes.encryptAesECBMode(Hex.decode("00112233445566778899aabbccddeeff"), key));
        byte[] data = "seventeen bytes!!".getBytes();
        assertArrayEquals(data, aes.decryptAesCBCModeWithPadding(aes.encryptAesCBCModeWithPadding(data, key, null), key, null));
    }

    @Test
    void aesCmacMatchesRfc4493() {
        assertArrayEquals(Hex.decode("070a16b46b4d4144f79bdd9dd04a287c"), AESCrypto.calculateAES_CMAC(
                Hex.decode("6bc1bee22e409f96e93d7e117393172a"), Hex.decode("2b7e151628aed2a6abf7158809cf4f3c")));
    }

    @Test
    void ecdsaSignVerifiesAndTamperedMessageFails() throws Exception {
        ECCCrypto ecc = new ECCCrypto();
        ecc.generateEphemeralKeyPair();
        byte[] signature = ecc.genSign(ecc.getECCPrivateKey(), MESSAGE);
        byte[] r = Arrays.copyOf(signature, 32);
        byte[] s = Arrays.copyOfRange(signature, 32, 64);
        assertTrue(ecc.verifySignature(ecc.getECCPublicKeyX(), ecc.getECCPublicKeyY(), r, s, MESSAGE));
        assertFalse(ecc.verifySignature(ecc.getECCPublicKeyX(), ecc.getECCPublicKeyY(), r, s, TAMPERED));
    }

    @Test
    void rsaKeygenSignVerifyAndTamperedMessageFails() throws Exception {
        RSACrypto rsa = new RSACrypto();
        byte[] exponent = Hex.decode("010001");
        byte[] privateKey = rsa.generateRSAKeyPair(exponent, 1024);
        byte[] publicKey = rsa.getRSAPublicKey(privateKey, exponent, 1024);
        byte[] modulus = Arrays.copyOfRange(publicKey, 1, 129);
        byte[] signature = rsa.getSignature(MESSAGE, modulus, Arrays.copyOfRange(privateKey, 130, 258), "SHA-256");
        assertTrue(rsa.verifySign(MESSAGE, signature, modulus, exponent, "SHA-256"));
        assertFalse(rsa.verifySign(TAMPERED, signature, modulus, exponent, "SHA-256"));
    }

    @Test
    void ed25519MatchesRfc8032AndTamperedMessageFails() throws Exception {
        EcDSAEd25519 ed = new EcDSAEd25519();
        byte[] signature = ed.generateSign(
                Hex.decode("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60"), new byte[0]);
        assertArrayEquals(Hex.decode("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bac"
                + "c61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"), signature);
        byte[] publicKey = Hex.decode("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
        assertTrue(ed.verifySign(publicKey, new byte[0], signature));
        assertFalse(ed.verifySign(publicKey, new byte[1], signature));
    }

    @Test
    void wrongDesKeyLengthIsRejected() {
        assertThrows(NXPCryptoException.class, () -> new DesCrypto().encrypt(new byte[7], new byte[8], "ECB"));
    }
}
