package com.ralvelor.id.jc.tools;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * An SM2 key on its curve, with SM2 public key encryption (cipher text C1 || C3 || C2).
 */
public class KeyObject extends Sm2Core {

	protected KeyObject(ECDomainParameters domain) {
		super(domain);
	}

	/** Encrypts under the public key 04 || X || Y. */
	public byte[] encrypt(byte[] data, byte[] publicKey) throws InvalidCipherTextException {
		return sm2(true, new ParametersWithRandom(new ECPublicKeyParameters(decodePoint(publicKey), domain),
				new SecureRandom()), data);
	}

	public byte[] decrypt(byte[] data, byte[] privateKey) throws InvalidCipherTextException {
		return sm2(false, new ECPrivateKeyParameters(new BigInteger(1, privateKey), domain), data);
	}

	private static byte[] sm2(boolean encrypt, CipherParameters key, byte[] data) throws InvalidCipherTextException {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(encrypt, key);
		return engine.processBlock(data, 0, data.length);
	}
}
