package com.ralvelor.pkcs;

import com.ralvelor.exception.NXPCryptoException;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.BigIntegers;

/**
 * Reads an RSA public key from a .pem or .der file holding a PKCS#8 private key (encrypted with
 * the password or not), a public key or a certificate.
 */
public class PKCS8Token {

    private static final Provider BC = new BouncyCastleProvider();

    /** Returns { modulus, public exponent }. */
    public byte[][] readRSAPublicKey(String path, String password) throws NXPCryptoException {
        try {
            byte[] raw = Files.readAllBytes(Paths.get(path));
            Object object = path.endsWith(".pem")
                    ? new PEMParser(new StringReader(new String(raw, StandardCharsets.US_ASCII))).readObject()
                    : fromDer(ASN1Sequence.getInstance(raw));
            char[] pwd = password == null ? new char[0] : password.toCharArray();
            if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                object = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(pwd));
            } else if (object instanceof PEMEncryptedKeyPair) {
                object = ((PEMEncryptedKeyPair) object).decryptKeyPair(
                        new JcePEMDecryptorProviderBuilder().setProvider(BC).build(pwd));
            } else if (object instanceof X509CertificateHolder) {
                object = ((X509CertificateHolder) object).getSubjectPublicKeyInfo();
            }
            if (object instanceof PEMKeyPair) {
                object = ((PEMKeyPair) object).getPrivateKeyInfo();
            }
            if (object instanceof PrivateKeyInfo) {
                RSAPrivateKey key = RSAPrivateKey.getInstance(((PrivateKeyInfo) object).parsePrivateKey());
                return new byte[][] { BigIntegers.asUnsignedByteArray(key.getModulus()),
                        BigIntegers.asUnsignedByteArray(key.getPublicExponent()) };
            }
            if (object instanceof SubjectPublicKeyInfo) {
                RSAPublicKey key = RSAPublicKey.getInstance(((SubjectPublicKeyInfo) object).parsePublicKey());
                return new byte[][] { BigIntegers.asUnsignedByteArray(key.getModulus()),
                        BigIntegers.asUnsignedByteArray(key.getPublicExponent()) };
            }
        } catch (Exception e) {
            throw new NXPCryptoException("Failed to read RSA key from " + path + ": " + e.getMessage());
        }
        throw new NXPCryptoException("No RSA key found in " + path);
    }

    /** Tells the DER structures apart by their first elements. */
    private static Object fromDer(ASN1Sequence sequence) {
        if (sequence.getObjectAt(0) instanceof ASN1Integer) {
            return PrivateKeyInfo.getInstance(sequence);
        }
        if (sequence.size() == 3) {
            return new X509CertificateHolder(Certificate.getInstance(sequence));
        }
        return sequence.getObjectAt(1) instanceof ASN1OctetString
                ? new PKCS8EncryptedPrivateKeyInfo(EncryptedPrivateKeyInfo.getInstance(sequence))
                : SubjectPublicKeyInfo.getInstance(sequence);
    }
}
