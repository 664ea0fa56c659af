/*
 * Encrypts an OS image as a chain of AES blocks, where each block's plaintext is prefixed with the
 * key for the next block. initialize(n) must run first: it resets the block index and generates
 * n+1 random 128-bit keys. encryptHeader wraps the first key under K0, which is either the
 * supplied bytes or a key derived by ECDH with the supplied public point. The block methods each
 * consume the current key and advance the index. encryptData also feeds a running CRC32, which
 * getEncryptedCrc encrypts under the last key.
 */
package com.ralvelor.id.crypto.encryption;

import com.ralvelor.id.crypto.util.JSBLUtil;

import java.math.BigInteger;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.bouncycastle.asn1.x9.X9IntegerConverter;
import org.bouncycastle.crypto.EphemeralKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;

public class UpdaterOsEncryptor {

	/**
	 * These hold the affine X and Y of the ephemeral public point, set by encryptHeader; they are
	 * null until then.
	 */
	private byte[] xComponent = null;
	private byte[] yComponent = null;

	/** AESKeyGenerator instance. */
	private AESKeyGenerator aesKeyGen;

	/** AESKeys */
	private List<byte[]> aesKeys;

	/**
	 * When true, the constructor's input is used directly as AES key K0 instead of as a peer EC
	 * public point.
	 */
	private boolean isAesKey = false;
	/**
	 * Each block call reads the keys at blockIndex and blockIndex+1, so with n+1 keys at most n
	 * block calls succeed before the list lookup throws.
	 */
	private int blockIndex;
	private byte[] publicKeyForEncryption;

	private CRC32 crc32;
	private boolean introduceNegativeTestCrcTestError = false;

	/**
	 * Registering BouncyCastle lets the ciphers be looked up under the provider name BC. The input
	 * key is copied so later changes by the caller have no effect.
	 */
	public UpdaterOsEncryptor(final byte[] publicKeyForEncryptionInput) throws CryptoException {
		aesKeyGen = new AESKeyGenerator();
		Security.addProvider(new BouncyCastleProvider());
		crc32 = new CRC32();
		crc32.reset();
		isAesKey = false;
		if (publicKeyForEncryptionInput != null) {
			publicKeyForEncryption = new byte[publicKeyForEncryptionInput.length];
			System.arraycopy(publicKeyForEncryptionInput, 0, publicKeyForEncryption, 0, publicKeyForEncryptionInput.length);
		} else {
			publicKeyForEncryption = null;
		}
	}

	public byte[] getRx() {
		byte[] rx = null;
		if (xComponent != null) {
			rx = new byte[xComponent.length];
			System.arraycopy(xComponent, 0, rx, 0, xComponent.length);
		}
		return rx;
	}

	public byte[] getRy() {
		byte[] ry = null;
		if (yComponent != null) {
			ry = new byte[yComponent.length];
			System.arraycopy(yComponent, 0, ry, 0, yComponent.length);
		}
		return ry;
	}

	public List<byte[]> getAesKeys() {
		return aesKeys;
	}

	public void setAesKey(final boolean isAesKey) {
		this.isAesKey = isAesKey;
	}

	public void initialize(final int noOfBlocks) {
		blockIndex = 0;
		/**
		 * To encrypt the OS image, we need (noOfBlocks + 1) number of AES keys.
		 */
		generateAESKeys(noOfBlocks + 1);
	}

	private void generateAESKeys(final int n) {
		aesKeys = new ArrayList<byte[]>();
		for (int i = 0; i < n; i++) {
			aesKeys.add(aesKeyGen.generateAESKey());
		}
	}

	private void calculateRxRyComponents(final ECPoint ecPoint) {
		X9IntegerConverter converter = new X9IntegerConverter();
		// normalize gives affine coordinates, and the converter pads each one to the field length,
		// so leading zero bytes are kept.
		int byteCount = converter.getByteLength(ecPoint.normalize().getAffineXCoord());
		xComponent = converter.integerToBytes(ecPoint.normalize().getAffineXCoord().toBigInteger(), byteCount);
		byteCount = converter.getByteLength(ecPoint.normalize().getAffineYCoord());
		yComponent = converter.integerToBytes(ecPoint.normalize().getAffineYCoord().toBigInteger(), byteCount);
	}

	public byte[] encryptData(final byte[] data) throws CryptoException {
		crc32.update(data);
		byte[] encryptKey = aesKeys.get(blockIndex);
		byte[] nextEncryptKey = aesKeys.get(blockIndex + 1);
		++blockIndex;
		// The plaintext is the 16-byte next key followed by the data. For example, a 512-byte
		// block gives 528 bytes, a multiple of 16, so plain CBC applies; other lengths get 0x80
		// and zero padding.
		byte[] ptWithNextKey = JSBLUtil.appendByteArrays(nextEncryptKey, data);
		byte[] encryptedData = null;
		if (data.length == 512) {
			encryptedData = Encryption.encryptAesCBCMode(ptWithNextKey, encryptKey);

		} else {
			encryptedData = Encryption.encryptAesCBCModeWithPadding(ptWithNextKey, encryptKey);
		}

		return encryptedData;
	}

	public byte[] encryptOffset(final byte[] data) throws CryptoException {
		// Unlike encryptData, this does not feed the CRC.
		byte[] encryptKey = aesKeys.get(blockIndex);
		byte[] nextEncryptKey = aesKeys.get(blockIndex + 1);
		++blockIndex;
		byte[] ptWithNextKey = JSBLUtil.appendByteArrays(nextEncryptKey, data);
		// No padding is applied, so the data plus the 16-byte key must already be a multiple of 16
		// bytes, or the cipher fails with a CryptoException.
		return Encryption.encryptAesCBCMode(ptWithNextKey, encryptKey);
	}

	public byte[] encryptErasingMap(final byte[] data) throws CryptoException {
		byte[] encryptKey = aesKeys.get(blockIndex);
		byte[] nextEncryptKey = aesKeys.get(blockIndex + 1);
		++blockIndex;
		byte[] ptWithNextKey = JSBLUtil.appendByteArrays(nextEncryptKey, data);
		return Encryption.encryptAesCBCMode(ptWithNextKey, encryptKey);
	}

	public byte[] encryptHeader() throws CryptoException {
		byte[] keyK1 = aesKeys.get(0);
		byte[] keyK0 = null;
		if (isAesKey) {
			keyK0 = publicKeyForEncryption;
			// A raw AES key has no ephemeral point, so Rx and Ry become 32 zero bytes.
			xComponent = new byte[32];
			yComponent = new byte[32];
		} else {
			keyK0 = keyDerivationFunctionForKeyK0();
		}

		// K1 is a single 16-byte block, so ECB without padding yields exactly 16 bytes.
		return Encryption.encryptAesECBModeNoPadding(keyK1, keyK0);
	}

	private byte[] generateOsCrc() {
		// toByteArray is signed and minimal: 0xFFFFFFFF yields five bytes with a leading 0x00, and
		// the copy keeps only the last four.
		byte[] tempCrcBytes = BigInteger.valueOf(crc32.getValue()).toByteArray();
		byte[] crc = new byte[4];
		// Right-align the CRC value in 4 bytes; small values yield fewer bytes
		int length = Math.min(tempCrcBytes.length, crc.length);
		System.arraycopy(tempCrcBytes, tempCrcBytes.length - length, crc, crc.length - length, length);
		return crc;
	}

	public byte[] getEncryptedCrc() throws CryptoException {
		byte[] crc = generateOsCrc();
		if (introduceNegativeTestCrcTestError) {
			// The test hook corrupts exactly one CRC and then clears itself.
			crc[0] = (byte)(~crc[0]);
			introduceNegativeTestCrcTestError = false;
		}
		// The 4-byte CRC is padded with 0x80 and zeros to one block.
		return Encryption.encryptAesECBModeWithPadding(crc, aesKeys.get(aesKeys.size() - 1));
	}

	private byte[] keyDerivationFunctionForKeyK0() throws CryptoException {
		KeypairGenerator keyPairGen = new KeypairGenerator();
		EphemeralKeyPair keyPair = keyPairGen.generateEphemeralKeyPair();
		ECPrivateKeyParameters prkParams = (ECPrivateKeyParameters) keyPair.getKeyPair().getPrivate();
		ECPublicKeyParameters puKParams = (ECPublicKeyParameters) keyPair.getKeyPair().getPublic();
		calculateRxRyComponents(puKParams.getQ());
		BigInteger toolDt = prkParams.getD();
		// publicKeyForEncryption must be an encoded point on brainpoolp256r1 for this decode to
		// succeed.
		ECPoint externalPublicQc = keyPairGen.getNamedCurveParamSpec().getCurve().decodePoint(publicKeyForEncryption);
		ECPoint dtQc = externalPublicQc.multiply(toolDt);
		byte[] sharedSecretKey = new byte[32];
		// Skipping the 0x04 prefix leaves the 32-byte X coordinate as the shared secret; K0 is the
		// first 16 bytes of its SHA-256.
		System.arraycopy(dtQc.getEncoded(false), 1, sharedSecretKey, 0, 32);
		byte[] hash = UpdaterOsHasherSigner.generateHash(sharedSecretKey);
		byte[] keyK0 = new byte[16];
		System.arraycopy(hash, 0, keyK0, 0, 16);
		return keyK0;
	}

	public void testHookMakeWrongCRC() {
		introduceNegativeTestCrcTestError = true;
	}
}
