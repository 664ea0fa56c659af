package com.ralvelor.id.jc;

import org.bouncycastle.util.Arrays;

/**
 * SCP 01 (implementations '05' and '15'): triple-DES session keys from the challenges, full
 * triple-DES CBC C-MAC chained from the previous MAC, command data encrypted with its Lc.
 */
public class SCPversion01 extends SCP {
	public static final int SCP_01_05 = 1;
	public static final int SCP_01_15 = 2;

	public SCPversion01(int scpMode) {
		setSCP(scpMode);
		protocolId = 1;
	}

	@Override
	public void setSCP(int scpMode) {
		if (scpMode != SCP_01_05 && scpMode != SCP_01_15)
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		scpOption = scpMode;
	}

	/**
	 * Response: key diversification data 0-9, key set version 10, protocol 11, card challenge
	 * 12-19, card cryptogram 20-27, status word.
	 */
	@Override
	public void processInitializeUpdateResponse(byte[] response) {
		JCUtil.check9000(response);
		if (response.length != 0x1E)
			throw new JCException(-4, response, "Wrong R-APDU length");
		if (keySet != 0 && response[10] != (byte) keySet)
			throw new JCException(-4, response, "Key set version mismatch");
		keySet = response[10] & 0xFF;
		initKey = keySet == 0xFF;
		OPKey[] keys = getSCPKeys(keySet, initKey);
		byte[] host = Arrays.copyOfRange(initializeUpdateBuffer(), 5, 13);
		byte[] card = Arrays.copyOfRange(response, 12, 20);
		byte[] derivation = Arrays.concatenate(Arrays.copyOfRange(card, 4, 8), Arrays.copyOf(host, 4),
				Arrays.copyOf(card, 4), Arrays.copyOfRange(host, 4, 8));
		try {
			encKey = desCrypto.encrypt(keys[0].getMaterial(), derivation, "ECB");
			cmacKey = desCrypto.encrypt(keys[1].getMaterial(), derivation, "ECB");
			if (JCUtil.cmp(mac(encKey, Arrays.concatenate(host, card)), 0, response, 20, 8) != 0)
				throw new JCException(-5, response, "Card cryptogram invalid");
			hostCryptogram = mac(encKey, Arrays.concatenate(card, host));
		} catch (JCException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new JCException(-8, null, "Failed to calculate session keys or cryptograms.");
		}
		cmacIcv = null;
		sessionState = 1;
	}

	/** EXTERNAL AUTHENTICATE 84 82 level 00 10, host cryptogram and C-MAC (21 bytes). */
	@Override
	public byte[] getExternalAuthenticationAPDU(int level) {
		if (sessionState != 1)
			throw new JCException(-7, null, "No previous initialize update");
		currentLevel = 0x01;
		pendingLevel = level;
		byte[] cmd = Arrays.concatenate(new byte[] { (byte) 0x84, (byte) 0x82, (byte) level, 0, 0x10 }, hostCryptogram);
		return Arrays.concatenate(cmd, calculateCMAC(pad(cmd, 8)));
	}

	/** Full triple-DES CBC MAC over padded data; the ICV is the previous MAC. */
	@Override
	public byte[] calculateCMAC(byte[] data) {
		try {
			return cmacIcv = Arrays.copyOfRange(desCrypto.encrypt(cmacKey, data, "CBC", cmacIcv), data.length - 8, data.length);
		} catch (Exception ex) {
			throw new JCException(-8, null, "Failure in calculating CMAC");
		}
	}

	/** Lc prepended, padded only when not a multiple of 8, triple-DES CBC under the ENC key. */
	@Override
	public byte[] encryptData(byte[] data) throws Exception {
		byte[] plain = Arrays.prepend(data, (byte) data.length);
		return desCrypto.encrypt(encKey, plain.length % 8 == 0 ? plain : pad(plain, 8), "CBC", null);
	}

	private byte[] mac(byte[] key, byte[] challenges) throws Exception {
		byte[] enc = desCrypto.encrypt(key, pad(challenges, 8), "CBC", null);
		return Arrays.copyOfRange(enc, enc.length - 8, enc.length);
	}
}
