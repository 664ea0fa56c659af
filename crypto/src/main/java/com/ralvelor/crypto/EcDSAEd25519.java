package com.ralvelor.crypto;

import com.ralvelor.exception.NXPCryptoException;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Ed25519 (RFC 8032): 32-byte private seed, 32-byte public key, 64-byte signature.
 */
public class EcDSAEd25519 {

    public byte[] generateSign(byte[] privateKey, byte[] message) throws NXPCryptoException {
        Ed25519Signer signer = new Ed25519Signer();
        try {
            signer.init(true, new Ed25519PrivateKeyParameters(privateKey));
        } catch (IllegalArgumentException e) {
            throw new NXPCryptoException("Invalid Ed25519 private key: " + e.getMessage());
        }
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    public boolean verifySign(byte[] publicKey, byte[] message, byte[] signature) throws NXPCryptoException {
        Ed25519Signer verifier = new Ed25519Signer();
        try {
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey));
        } catch (IllegalArgumentException e) {
            throw new NXPCryptoException("Invalid Ed25519 public key: " + e.getMessage());
        }
        verifier.update(message, 0, message.length);
        return verifier.verifySignature(signature);
    }
}
