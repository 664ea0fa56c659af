package com.ralvelor.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;

/**
 * X25519 key agreement (RFC 7748) with 32-byte keys.
 */
public class EcDHCurve25519 {

    /** Returns { private key, public key }. */
    public byte[][] generateKeyPairAsByteSequence() {
        X25519PrivateKeyParameters privateKey = new X25519PrivateKeyParameters(new SecureRandom());
        return new byte[][] { privateKey.getEncoded(), privateKey.generatePublicKey().getEncoded() };
    }

    public byte[] calcSharedsecret(byte[] publicKey, byte[] privateKey) {
        X25519Agreement agreement = new X25519Agreement();
        agreement.init(new X25519PrivateKeyParameters(privateKey));
        byte[] secret = new byte[agreement.getAgreementSize()];
        agreement.calculateAgreement(new X25519PublicKeyParameters(publicKey), secret, 0);
        return secret;
    }
}
