/*
 * Sets up elliptic-curve key generation on the brainpoolp256r1 named curve. The constructor looks
 * up the curve and wraps its curve, generator, order and cofactor as domain parameters. It then
 * initializes one key-pair generator with a fresh SecureRandom. Both generate methods draw from
 * that single generator, so each call yields a new random key pair; the ephemeral variant also
 * encodes the public point uncompressed. The curve spec and domain parameters are exposed so
 * callers can decode points or build keys on the same curve.
 */
package com.ralvelor.id.crypto.encryption;

import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.EphemeralKeyPair;
import org.bouncycastle.crypto.KeyEncoder;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.EphemeralKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

public class KeypairGenerator {
    private EphemeralKeyPairGenerator ephemeralKeyPairGen;
    private ECNamedCurveParameterSpec namedCurveParamSpec;
    private ECKeyPairGenerator ecKeyPairGen;
    private ECDomainParameters domainParams;

    /**
     * Constructs a new object for generating keypair.
     */
    public KeypairGenerator() {
        initialize();
    }

    public ECNamedCurveParameterSpec getNamedCurveParamSpec() {
        return this.namedCurveParamSpec;
    }

    private void initialize() {
        /**
         * Sets a named parameter spec for brainpoolp256r1.
         */

        namedCurveParamSpec = ECNamedCurveTable.getParameterSpec(CryptoConstants.BRAINPOOL_CURVE);
        domainParams = new ECDomainParameters(
                namedCurveParamSpec.getCurve(),
                namedCurveParamSpec.getG(),
                namedCurveParamSpec.getN(),
                namedCurveParamSpec.getH());
        // Seeding with a new SecureRandom here means each KeypairGenerator instance produces
        // independent keys without any seed supplied by the caller.
        ECKeyGenerationParameters keyGenParams = new ECKeyGenerationParameters(domainParams, new SecureRandom());
        ecKeyPairGen = new ECKeyPairGenerator();
        ecKeyPairGen.init(keyGenParams);
    }

    /**
     * generateEphemeralKey - Generate an Ephemeral Key Pair whose public key
     * is encoded as an EC point.
     *
     * @return the ephemeral key pair
     */
    public EphemeralKeyPair generateEphemeralKeyPair() {
        // A new wrapper is built on every call, but it reuses the shared EC generator. The cast in
        // the encoder holds because that generator yields ECPublicKeyParameters.
        ephemeralKeyPairGen = new EphemeralKeyPairGenerator(ecKeyPairGen, new KeyEncoder() {
            public byte[] getEncoded(AsymmetricKeyParameter keyParameter) {
                // getEncoded(false) gives the uncompressed form: a 0x04 prefix, then the X and Y
                // coordinates.
                return ((ECPublicKeyParameters) keyParameter).getQ().getEncoded(false);
            }
        });

        return ephemeralKeyPairGen.generate();
    }

    /**
     * generateEcKeyPair - Generate EC Key Pair (Public Key, Private Key).
     *
     * @return the EC key pair
     */
    public AsymmetricCipherKeyPair generateECKeyPair() {
        return ecKeyPairGen.generateKeyPair();
    }

    public ECDomainParameters getDomainParams() {
        return domainParams;
    }
}
