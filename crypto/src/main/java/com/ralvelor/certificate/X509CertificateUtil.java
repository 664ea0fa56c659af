package com.ralvelor.certificate;

import com.ralvelor.crypto.util.ECCurveParameters;
import com.ralvelor.exception.NXPCryptoException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Builds EC X.509 v3 certificates of the RSP roles (CI, EUM, EUICC, DPpb, ...). Keys are raw
 * bytes on named curves: private keys unsigned big-endian, public keys 04 || X || Y.
 */
public class X509CertificateUtil {

    private static final Provider BC = new BouncyCastleProvider();

    /** Certificate types in the order of their role numbers under the RSP role arc 2.23.146.1.2.1. */
    private static final List<String> ROLES = Arrays.asList("CI", "EUICC", "EUM", "DPTLS", "DPAUTH", "DPPB", "DSTLS",
            "DSAUTH");

    private static final String ROLE_ARC = "2.23.146.1.2.1.";

    /**
     * Signs a certificate for subjectPublicKey with the issuer key pair. serialNo that is no
     * number gives a random serial. Basic constraints mark CI and EUM certificates, or any with a
     * path length, as CA. keyUsage lists bit numbers joined with '|' (0 =
     * digitalSignature ... 8 = decipherOnly). The last three strings are hex DER values of the
     * subjectAltName, cRLDistributionPoints and nameConstraints extensions, added when not empty.
     */
    public static X509Certificate generateX509Certificate(String certType, String serialNo, String signAlgorithm,
            String issuerCountry, String issuerOrganization, String issuerOrganizationalUnit, String issuerCommonName,
            Date notBefore, Date notAfter, String subjectCountry, String subjectOrganization,
            String subjectOrganizationalUnit, String subjectCommonName, String subjectSerialNumber,
            String subjectCurve, byte[] subjectPublicKey, String issuerCurve, byte[] issuerPrivateKey,
            byte[] issuerPublicKey, boolean addAuthorityKeyId, boolean addSubjectKeyId, boolean addKeyUsage,
            String keyUsage, boolean addCertPolicies, boolean certPoliciesCritical, String subjectAltName,
            boolean addBasicConstraints, boolean pathLenSet, long pathLen, boolean addExtendedKeyUsage,
            String crlDistributionPoints, String nameConstraints) throws NXPCryptoException {
        ECNamedCurveParameterSpec subjectSpec = ECCurveParameters.getCurveByName(subjectCurve);
        ECNamedCurveParameterSpec issuerSpec = ECCurveParameters.getCurveByName(issuerCurve);
        try {
            KeyFactory factory = KeyFactory.getInstance("EC", BC);
            PublicKey subjectKey = factory.generatePublic(
                    new ECPublicKeySpec(subjectSpec.getCurve().decodePoint(subjectPublicKey), subjectSpec));
            PublicKey issuerKey = factory.generatePublic(
                    new ECPublicKeySpec(issuerSpec.getCurve().decodePoint(issuerPublicKey), issuerSpec));
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    name(issuerCountry, issuerOrganization, issuerOrganizationalUnit, issuerCommonName, null)
                            .build(),
                    serial(serialNo), notBefore, notAfter,
                    name(subjectCountry, subjectOrganization, subjectOrganizationalUnit, subjectCommonName,
                            subjectSerialNumber).build(),
                    subjectKey);
            JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
            if (addAuthorityKeyId) {
                builder.addExtension(Extension.authorityKeyIdentifier, false,
                        utils.createAuthorityKeyIdentifier(issuerKey));
            }
            if (addSubjectKeyId) {
                builder.addExtension(Extension.subjectKeyIdentifier, false,
                        utils.createSubjectKeyIdentifier(subjectKey));
            }
            if (addKeyUsage) {
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsageBits(keyUsage)));
            }
            if (addCertPolicies) {
                int role = certType == null ? -1 : ROLES.indexOf(certType.toUpperCase());
                if (role < 0) {
                    throw new NXPCryptoException("Unknown certificate type: " + certType);
                }
                builder.addExtension(Extension.certificatePolicies, certPoliciesCritical, new CertificatePolicies(
                        new PolicyInformation(new ASN1ObjectIdentifier(ROLE_ARC + role))));
            }
            if (addBasicConstraints) {
                builder.addExtension(Extension.basicConstraints, true, pathLenSet ? new BasicConstraints((int) pathLen)
                        : new BasicConstraints("CI".equalsIgnoreCase(certType) || "EUM".equalsIgnoreCase(certType)));
            }
            if (addExtendedKeyUsage) {
                builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
                        new KeyPurposeId[] { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));
            }
            addEncoded(builder, Extension.subjectAlternativeName, false, subjectAltName);
            addEncoded(builder, Extension.cRLDistributionPoints, false, crlDistributionPoints);
            addEncoded(builder, Extension.nameConstraints, true, nameConstraints);
            return new JcaX509CertificateConverter().setProvider(BC).getCertificate(builder.build(
                    new JcaContentSignerBuilder(signAlgorithm).setProvider(BC).build(factory.generatePrivate(
                            new ECPrivateKeySpec(new BigInteger(1, issuerPrivateKey), issuerSpec)))));
        } catch (NXPCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new NXPCryptoException("Certificate generation failed: " + e.getMessage());
        }
    }

    /** Writes the DER encoded certificate to fileName in the folder filePath. */
    public static void certificateToFile(X509Certificate certificate, String fileName, String filePath)
            throws NXPCryptoException {
        try {
            Files.write(Paths.get(filePath, fileName), certificate.getEncoded());
        } catch (IOException | CertificateEncodingException e) {
            throw new NXPCryptoException("Writing the certificate failed: " + e.getMessage());
        }
    }

    private static X500NameBuilder name(String country, String organization, String unit, String commonName,
            String serialNumber) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        String[] values = { country, organization, unit, commonName, serialNumber };
        ASN1ObjectIdentifier[] types = { BCStyle.C, BCStyle.O, BCStyle.OU, BCStyle.CN, BCStyle.SERIALNUMBER };
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].isEmpty()) {
                builder.addRDN(types[i], values[i]);
            }
        }
        return builder;
    }

    private static BigInteger serial(String serialNo) {
        try {
            return BigInteger.valueOf(Long.parseLong(serialNo));
        } catch (NumberFormatException e) {
            return new BigInteger(63, new SecureRandom()).add(BigInteger.ONE);
        }
    }

    private static int keyUsageBits(String keyUsage) {
        int bits = 0;
        for (String bit : keyUsage.split("\\|")) {
            int n = Integer.parseInt(bit.trim());
            bits |= n == 8 ? KeyUsage.decipherOnly : 1 << (7 - n);
        }
        return bits;
    }

    private static void addEncoded(X509v3CertificateBuilder builder, ASN1ObjectIdentifier oid, boolean critical,
            String hex) throws IOException {
        if (hex != null && !hex.trim().isEmpty()) {
            builder.addExtension(oid, critical, Hex.decode(hex));
        }
    }
}
