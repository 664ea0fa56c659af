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
		p = 1;
	}

	@Override
	public void setSCP(int scpMode) {
		if (scpMode != SCP_01_05 && scpMode != SCP_01_15)
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		h = scpMode;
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
		if (void_ != 0 && response[10] != (byte) void_)
			throw new JCException(-4, response, "Key set version mismatch");
		void_ = response[10] & 0xFF;
		o = void_ == 0xFF;
		OPKey[] keys = getSCPKeys(void_, o);
		byte[] host = Arrays.copyOfRange(g.apdu, 5, 13);
		byte[] card = Arrays.copyOfRange(response, 12, 20);
		byte[] derivation = Arrays.concatenate(Arrays.copyOfRange(card, 4, 8), Arrays.copyOf(host, 4),
				Arrays.copyOf(card, 4), Arrays.copyOfRange(host, 4, 8));
		try {
			j = l.encrypt(keys[0].getMaterial(), derivation, "ECB");
			int_ = l.encrypt(keys[1].getMaterial(), derivation, "ECB");
			if (JCUtil.cmp(mac(j, Arrays.concatenate(host, card)), 0, response, 20, 8) != 0)
				throw new JCException(-5, response, "Card cryptogram invalid");
			do_ = mac(j, Arrays.concatenate(card, host));
		} catch (JCException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new JCException(-8, null, "Failed to calculate session keys or cryptograms.");
		}
		try_ = null;
		n = 1;
	}

	/** EXTERNAL AUTHENTICATE 84 82 level 00 10, host cryptogram and C-MAC (21 bytes). */
	@Override
	public byte[] getExternalAuthenticationAPDU(int level) {
		if (n != 1)
			throw new JCException(-7, null, "No previous initialize update");
		b = 0x01;
		f = level;
		byte[] cmd = Arrays.concatenate(new byte[] { (byte) 0x84, (byte) 0x82, (byte) level, 0, 0x10 }, do_);
		return Arrays.concatenate(cmd, calculateCMAC(pad(cmd, 8)));
	}

	/** Full triple-DES CBC MAC over padded data; the ICV is the previous MAC. */
	@Override
	public byte[] calculateCMAC(byte[] data) {
		try {
			return try_ = Arrays.copyOfRange(l.encrypt(int_, data, "CBC", try_), data.length - 8, data.length);
		} catch (Exception ex) {
			throw new JCException(-8, null, "Failure in calculating CMAC");
		}
	}

	/** Lc prepended, padded only when not a multiple of 8, triple-DES CBC under the ENC key. */
	@Override
	public byte[] encryptData(byte[] data) throws Exception {
		byte[] plain = Arrays.prepend(data, (byte) data.length);
		return l.encrypt(j, plain.length % 8 == 0 ? plain : pad(plain, 8), "CBC", null);
	}

	private byte[] mac(byte[] key, byte[] challenges) throws Exception {
		byte[] enc = l.encrypt(key, pad(challenges, 8), "CBC", null);
		return Arrays.copyOfRange(enc, enc.length - 8, enc.length);
	}
}
