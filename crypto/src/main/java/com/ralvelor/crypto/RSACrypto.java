package com.ralvelor.crypto;

import com.ralvelor.exception.NXPCryptoException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.util.BigIntegers;

/**
 * RSA encryption, signatures and key generation over the JCA. Key blobs are
 * [len][modulus][len][exponent]; a length is the single byte 0x80 for 128 bytes, otherwise two
 * bytes big-endian (an exponent length may also be one byte when it covers the rest of the blob).
 * The CRT getters read the pair left by the last generateRSAKeyPair call.
 */
public class RSACrypto {

    private RSAPrivateCrtKey lastKey;

    public byte[] performRSAEncryption(byte[] data, int off, int len, byte[] key, boolean privateKey, boolean pkcs1)
            throws GeneralSecurityException {
        return performRSAEncryption(data, off, len, key, privateKey, pkcs1, null);
    }

    public byte[] performRSAEncryption(byte[] data, int off, int len, byte[] key, boolean privateKey, boolean pkcs1,
            String padName) throws GeneralSecurityException {
        return rsa(Cipher.ENCRYPT_MODE, data, off, len, key, privateKey, padding(pkcs1, padName));
    }

    public byte[] performRSADecryption(byte[] data, int off, int len, byte[] key, boolean privateKey, boolean pkcs1)
            throws GeneralSecurityException {
        return performRSADecryption(data, off, len, key, privateKey, pkcs1, null);
    }

    public byte[] performRSADecryption(byte[] data, int off, int len, byte[] key, boolean privateKey, boolean pkcs1,
            String padName) throws GeneralSecurityException {
        return rsa(Cipher.DECRYPT_MODE, data, off, len, key, privateKey, padding(pkcs1, padName));
    }

    /**
     * Generates a key pair and returns the private key blob (modulus, private exponent).
     */
    public byte[] generateRSAKeyPair(byte[] publicExponent, int keySize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(keySize, new BigInteger(1, publicExponent)));
            lastKey = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return encodeKey(lastKey.getModulus(), lastKey.getPrivateExponent(), true);
    }

    /**
     * Public key blob (modulus, public exponent) of the generated pair whose private blob is given.
     */
    public byte[] getRSAPublicKey(byte[] privateKey, byte[] publicExponent, int keySize) throws NXPCryptoException {
        RSAPrivateCrtKey key = key();
        if (!Arrays.equals(privateKey, encodeKey(key.getModulus(), key.getPrivateExponent(), true))
                || !key.getPublicExponent().equals(new BigInteger(1, publicExponent))) {
            throw new NXPCryptoException("The key does not belong to the generated RSA key pair");
        }
        return encodeKey(key.getModulus(), key.getPublicExponent(), false);
    }

    public byte[] getRSAPrivateKeyP() throws NXPCryptoException {
        return half(key().getPrimeP());
    }

    public byte[] getRSAPrivateKeyQ() throws NXPCryptoException {
        return half(key().getPrimeQ());
    }

    public byte[] getRSAPrivateKeydP() throws NXPCryptoException {
        return half(key().getPrimeExponentP());
    }

    public byte[] getRSAPrivateKeydQ() throws NXPCryptoException {
        return half(key().getPrimeExponentQ());
    }

    public byte[] getRSAPrivateKeyPQ() throws NXPCryptoException {
        return half(key().getCrtCoefficient());
    }

    public byte[] getSignatureCRT(byte[] data, byte[] modulus, byte[] publicExponent, byte[] privateExponent,
            byte[] p, byte[] q, byte[] dp, byte[] dq, byte[] qInv, String hash) throws NXPCryptoException {
        return sign(new RSAPrivateCrtKeySpec(big(modulus), big(publicExponent), big(privateExponent), big(p),
                big(q), big(dp), big(dq), big(qInv)), data, hash);
    }

    public byte[] getSignature(byte[] data, byte[] modulus, byte[] privateExponent, String hash)
            throws NXPCryptoException {
        return sign(new RSAPrivateKeySpec(big(modulus), big(privateExponent)), data, hash);
    }

    /**
     * PKCS#1 v1.5 verification; a signature that does not match, or is malformed, gives false.
     */
    public boolean verifySign(byte[] data, byte[] signature, byte[] modulus, byte[] exponent, String hash) {
        try {
            Signature verifier = Signature.getInstance(signatureName(hash));
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(big(modulus), big(exponent))));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * JCA digest name for SHA1, SHA, SHA-256, SHA256, SHA2 (= SHA-256), SHA-512, MD5 ...; null
     * gives the default.
     */
    static String digestName(String hash, String defaultName) {
        if (hash == null) {
            return defaultName;
        }
        String h = hash.toUpperCase().replace("-", "");
        if (h.equals("SHA2")) {
            return "SHA-256";
        }
        return h.equals("SHA") ? "SHA-1" : h.startsWith("SHA") ? "SHA-" + h.substring(3) : h;
    }

    private static String signatureName(String hash) {
        return digestName(hash, "SHA-1").replace("-", "") + "withRSA";
    }

    private static byte[] sign(java.security.spec.KeySpec spec, byte[] data, String hash) throws NXPCryptoException {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
            Signature signer = Signature.getInstance(signatureName(hash));
            signer.initSign(key);
            signer.update(data);
            return signer.sign();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new NXPCryptoException("RSA signature failed: " + e.getMessage());
        }
    }

    private static byte[] rsa(int op, byte[] data, int off, int len, byte[] keyBlob, boolean privateKey, String padding)
            throws GeneralSecurityException {
        BigInteger[] key = decodeKey(keyBlob);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        Key k = privateKey ? factory.generatePrivate(new RSAPrivateKeySpec(key[0], key[1]))
                : factory.generatePublic(new RSAPublicKeySpec(key[0], key[1]));
        Cipher cipher = Cipher.getInstance("RSA/ECB/" + padding);
        cipher.init(op, k);
        return cipher.doFinal(data, off, len);
    }

    private static String padding(boolean pkcs1, String padName) {
        return "OAEP".equals(padName) ? "OAEPWithSHA-1AndMGF1Padding" : pkcs1 ? "PKCS1Padding" : "NoPadding";
    }

    private static BigInteger[] decodeKey(byte[] blob) {
        BigInteger[] parts = new BigInteger[2];
        int i = 0;
        for (int k = 0; k < 2; k++) {
            int len = blob[i++] & 0xFF;
            if (len != 0x80 && !(k == 1 && len == blob.length - i)) {
                len = (len << 8) | (blob[i++] & 0xFF);
            }
            parts[k] = new BigInteger(1, Arrays.copyOfRange(blob, i, i + len));
            i += len;
        }
        return parts;
    }

    private static byte[] encodeKey(BigInteger modulus, BigInteger exponent, boolean fullLength) {
        int size = (modulus.bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] m = BigIntegers.asUnsignedByteArray(size, modulus);
        byte[] e = fullLength ? BigIntegers.asUnsignedByteArray(size, exponent) : BigIntegers.asUnsignedByteArray(exponent);
        for (byte[] part : new byte[][] { m, e }) {
            if (part.length != 0x80) {
                out.write(part.length >> 8);
            }
            out.write(part.length);
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private byte[] half(BigInteger value) {
        return BigIntegers.asUnsignedByteArray((lastKey.getModulus().bitLength() + 15) / 16, value);
    }

    private RSAPrivateCrtKey key() throws NXPCryptoException {
        if (lastKey == null) {
            throw new NXPCryptoException("No RSA key pair generated");
        }
        return lastKey;
    }

    private static BigInteger big(byte[] value) {
        return new BigInteger(1, value);
    }
}
