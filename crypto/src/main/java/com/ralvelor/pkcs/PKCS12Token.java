package com.ralvelor.pkcs;

import com.ralvelor.exception.NXPCryptoException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;

import org.bouncycastle.util.BigIntegers;

/**
 * Reads the RSA public key of the first certificate in a PKCS#12 (.p12/.pfx) file.
 */
public class PKCS12Token {

    private byte[][] publicKey;

    public void readPKCS12File(String path, String password) throws NXPCryptoException {
        publicKey = null;
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password == null ? new char[0] : password.toCharArray());
            for (String alias : Collections.list(store.aliases())) {
                Certificate certificate = store.getCertificate(alias);
                if (certificate != null && certificate.getPublicKey() instanceof RSAPublicKey) {
                    RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
                    publicKey = new byte[][] { BigIntegers.asUnsignedByteArray(key.getModulus()),
                            BigIntegers.asUnsignedByteArray(key.getPublicExponent()) };
                    return;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new NXPCryptoException("Failed to read PKCS#12 file " + path + ": " + e.getMessage());
        }
    }

    /** { modulus, public exponent }, or null when the file held no RSA certificate. */
    public byte[][] getPublicKey() {
        return publicKey;
    }
}
