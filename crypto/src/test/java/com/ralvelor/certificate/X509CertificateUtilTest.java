package com.ralvelor.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralvelor.crypto.ECCCrypto;
import com.ralvelor.crypto.util.ECCurveParameters;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509CertificateUtilTest {

    @Test
    void writtenSelfSignedCertificateParsesAndVerifies(@TempDir Path dir) throws Exception {
        KeyPair pair = new ECCCrypto(ECCurveParameters.getCurveByName("NISTP256")).generateECKeyPair();
        byte[] publicKey = ECCCrypto.getPublicKeyAsByteSequence(pair);
        X509CertificateUtil.certificateToFile(X509CertificateUtil.generateX509Certificate("CI", "42",
                "SHA256WITHECDSA", "DE", "Issuer Org", "Unit", "Test CI", new Date(),
                new Date(System.currentTimeMillis() + 86400000L), "DE", "Subject Org", null, "Test CI", null,
                "NISTP256", publicKey, "NISTP256", ECCCrypto.getPrivateKeyAsByteSequence(pair), publicKey, true, true,
                true, "5|6", true, false, null, true, false, 0, false, null, null), "ci.der", dir.toString());
        try (InputStream in = new FileInputStream(dir.resolve("ci.der").toFile())) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(in);
            certificate.verify(pair.getPublic());
            assertEquals(42, certificate.getSerialNumber().intValue());
            assertEquals(Integer.MAX_VALUE, certificate.getBasicConstraints());
        }
    }
}
