package com.ralvelor.crypto;

import com.ralvelor.exception.NXPCryptoException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * ECDSA, ECDH and key generation on one curve (P-256 by default). Keys and signature halves are
 * unsigned big-endian byte strings of getCurveSize() bytes; signatures are r || s. Without a hash
 * name the data is hashed with SHA-256.
 */
public class ECCCrypto {

    private static final Provider BC = new BouncyCastleProvider();

    private final ECParameterSpec spec;
    private final ECDomainParameters domain;
    private AsymmetricCipherKeyPair ephemeral;

    public ECCCrypto() {
        this(named("secp256r1"));
    }

    /**
     * Curve from hex strings; G is the uncompressed point 04 || X || Y (the 04 may be left out).
     */
    public ECCCrypto(String p, String a, String b, String g, String n) {
        this(custom(p, a, b, g, n));
    }

    public ECCCrypto(ECParameterSpec spec) {
        this.spec = spec;
        this.domain = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }

    public short getCurveSize() {
        return (short) ((domain.getCurve().getFieldSize() + 7) / 8);
    }

    public byte[] genSign(byte[] privateKey, byte[] data) throws NXPCryptoException {
        return genSign(privateKey, data, null);
    }

    public byte[] genSign(byte[] privateKey, byte[] data, String hash) throws NXPCryptoException {
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(new BigInteger(1, privateKey), domain),
                new SecureRandom()));
        BigInteger[] rs = signer.generateSignature(digest(data, hash));
        return Arrays.concatenate(fixed(rs[0]), fixed(rs[1]));
    }

    public boolean verifySignature(byte[] x, byte[] y, byte[] r, byte[] s, byte[] data) throws NXPCryptoException {
        return verifySignature(x, y, r, s, data, null);
    }

    public boolean verifySignature(byte[] x, byte[] y, byte[] r, byte[] s, byte[] data, String hash)
            throws NXPCryptoException {
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, publicKey(x, y));
        return signer.verifySignature(digest(data, hash), new BigInteger(1, r), new BigInteger(1, s));
    }

    /** ECDH (ECKA-DH): the X coordinate of privateKey * (peerX, peerY). */
    public byte[] calcSharedsecret(byte[] peerX, byte[] peerY, byte[] privateKey) {
        ECDHBasicAgreement agreement = new ECDHBasicAgreement();
        agreement.init(new ECPrivateKeyParameters(new BigInteger(1, privateKey), domain));
        try {
            return fixed(agreement.calculateAgreement(publicKey(peerX, peerY)));
        } catch (NXPCryptoException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public void generateEphemeralKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        ephemeral = generator.generateKeyPair();
    }

    public byte[] getECCPrivateKey() throws NXPCryptoException {
        return fixed(((ECPrivateKeyParameters) ephemeral().getPrivate()).getD());
    }

    public byte[] getECCPublicKeyX() throws NXPCryptoException {
        return ((ECPublicKeyParameters) ephemeral().getPublic()).getQ().getAffineXCoord().getEncoded();
    }

    public byte[] getECCPublicKeyY() throws NXPCryptoException {
        return ((ECPublicKeyParameters) ephemeral().getPublic()).getQ().getAffineYCoord().getEncoded();
    }

    /** A JCA key pair on this curve (BouncyCastle key classes). */
    public KeyPair generateECKeyPair() throws NXPCryptoException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(spec, new SecureRandom());
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new NXPCryptoException(e.getMessage());
        }
    }

    public static byte[] getPrivateKeyAsByteSequence(KeyPair keyPair) {
        ECPrivateKey key = (ECPrivateKey) keyPair.getPrivate();
        return BigIntegers.asUnsignedByteArray((key.getParameters().getCurve().getFieldSize() + 7) / 8, key.getD());
    }

    /** The public point as 04 || X || Y. */
    public static byte[] getPublicKeyAsByteSequence(KeyPair keyPair) {
        return ((ECPublicKey) keyPair.getPublic()).getQ().getEncoded(false);
    }

    private AsymmetricCipherKeyPair ephemeral() throws NXPCryptoException {
        if (ephemeral == null) {
            throw new NXPCryptoException("No ECC key pair generated");
        }
        return ephemeral;
    }

    private ECPublicKeyParameters publicKey(byte[] x, byte[] y) throws NXPCryptoException {
        try {
            ECPoint q = domain.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
            return new ECPublicKeyParameters(q, domain);
        } catch (IllegalArgumentException e) {
            throw new NXPCryptoException("Invalid ECC public key: " + e.getMessage());
        }
    }

    private static byte[] digest(byte[] data, String hash) throws NXPCryptoException {
        try {
            return MessageDigest.getInstance(RSACrypto.digestName(hash, "SHA-256")).digest(data);
        } catch (GeneralSecurityException e) {
            throw new NXPCryptoException("Unsupported hash algorithm: " + hash);
        }
    }

    private byte[] fixed(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(getCurveSize(), value);
    }

    private static ECParameterSpec named(String name) {
        X9ECParameters x9 = ECNamedCurveTable.getByName(name);
        return new ECParameterSpec(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    private static ECParameterSpec custom(String p, String a, String b, String g, String n) {
        BigInteger order = new BigInteger(n, 16);
        ECCurve curve = new ECCurve.Fp(new BigInteger(p, 16), new BigInteger(a, 16), new BigInteger(b, 16), order,
                BigInteger.ONE);
        byte[] point = Hex.decode(g);
        if (point.length % 2 == 0) {
            point = Arrays.prepend(point, (byte) 0x04);
        }
        return new ECParameterSpec(curve, curve.decodePoint(point), order, BigInteger.ONE);
    }
}
