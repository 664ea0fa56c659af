package com.ralvelor.id.jc;

import com.ralvelor.crypto.DesCrypto;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.bouncycastle.util.Arrays;

/**
 * Base of the secure channel protocols. The subclasses send through the applet {@link #applet}; OPApplet
 * uses the wrap/unwrap half instead: {@link #getCmdApdu} builds the protected command and
 * {@link #processResponse} checks the reply. Both halves share the session state below.
 */
public abstract class SCP {

	/** Default (initial) key, GlobalPlatform test key 40..4F. */
	static byte[] defaultKey = { 0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F };
	public static final byte[] VISA_KEY = defaultKey;
	/** DGI bytes following the exponent in the PK-DAP STORE DATA (callers give no value). */
	public static final byte[] DAP_DGI = new byte[8];

	/** Applet whose buffer and card the subclasses use; set when the applet gives its keys. */
	JCApplet applet;
	/** SCP mode id, protocol id, security level, session state, level mask, pending level. */
	int scpOption, protocolId, currentLevel, sessionState, levelMask, pendingLevel;
	/** Key set version and key id of INITIALIZE UPDATE. */
	int keySet, keyIdentifier;
	/** Session keys: C-MAC, ENC, R-MAC, DEK. */
	byte[] cmacKey, encKey, rmacKey, dekKey;
	/** C-MAC chaining value, R-MAC chaining value, R-MAC input, host cryptogram, host challenge. */
	byte[] cmacIcv, rmacIcv = new byte[8], rmacData, hostCryptogram, savedHostChallenge, else_;
	/** Reuse the host challenge in savedHostChallenge; key set 0xFF uses the initial key. */
	boolean reuseHostChallenge, initKey;
	DesCrypto desCrypto = new DesCrypto();

	private byte[] buffer;
	private boolean extLen;
	private OPKey[] staticKeys;

	public abstract void setSCP(int scpMode);

	public abstract void processInitializeUpdateResponse(byte[] response);


	public abstract byte[] calculateCMAC(byte[] data);

	public abstract byte[] encryptData(byte[] data) throws Exception;

	public abstract byte[] getExternalAuthenticationAPDU(int level);

	public void init(int keyVersion, int keyId, byte[] apdu) {
		keySet = keyVersion;
		keyIdentifier = keyId;
		buffer = apdu;
	}

	/** Command data that fits a short APDU once padding and MAC are added. */
	public int getMaxPayload() {
		return (currentLevel & 0x02) != 0 ? 239 : (currentLevel & 0x01) != 0 ? 247 : 255;
	}

	public int getMaxPayLoadForExtendedLengthApdu() {
		return 32512 + getMaxPayload();
	}

	public void setExtlenApdu(boolean extended) {
		extLen = extended;
	}

	/** Writes the extended Lc 00 hi lo at buf[4..6]. */
	void setExtendedLc(byte[] buf, int lc) {
		buf[4] = 0;
		buf[5] = (byte) (lc >> 8);
		buf[6] = (byte) lc;
	}

	public void updateLcForExtendedLengthApdu(byte[] apdu, int lc) {
		setExtendedLc(apdu, lc);
	}

	public int[] getSeqCounterHeader() {
		return new int[] { 0x80, 0xCA, 0x00, 0xC1 };
	}

	public int[] getKeyInfoHeader() {
		return new int[] { 0x80, 0xCA, 0x00, 0xE0 };
	}

	public int getSessionState() {
		return sessionState;
	}

	public int getOption() {
		return scpOption;
	}

	public int getSCP() {
		return scpOption;
	}

	/** 1 for SCP01, 2 for SCP02, 3 for SCP03 (whose protocolId field keeps the SCP01 value). */
	public int getSCPType() {
		return this instanceof SCPversion03 ? 3 : protocolId;
	}

	public int getKeySet() {
		return keySet;
	}

	public boolean isInitKey() {
		return initKey;
	}

	public int getMessageMode() {
		return currentLevel;
	}

	public void setMessageMode(int mode) {
		currentLevel = mode;
	}

	public int getSessionMode() {
		return currentLevel;
	}

	public OPKey[] getStaticSCPkeys() {
		return staticKeys;
	}

	public void setStaticScpKeys(OPKey[] keys) {
		staticKeys = keys;
	}

	/** The static keys the applet gave; SCP02/03 look them up themselves. */
	OPKey[] getSCPKeys(int keySetVersion, boolean useInitKey) {
		return staticKeys;
	}

	public byte[] getK_m() {
		return cmacKey;
	}

	public byte[] getK_ea() {
		return encKey;
	}

	public byte[] getK_rm() {
		return rmacKey;
	}

	public byte[] getK_dek() {
		return dekKey;
	}

	/** SCP01 encrypts keys under the static key-encryption key, the others under the DEK. */
	public OPKey getKkek() {
		return getSCPType() == 1 && staticKeys != null ? staticKeys[2] : null;
	}

	/** Session keys from a sequence counter (implicit SCP02 sessions). */
	public void deriveSessionKeys(OPKey[] keys, byte msb, byte lsb) {
		generateSessionKeys(keys, msb, lsb);
	}

	void generateSessionKeys(OPKey[] keys, byte msb, byte lsb) {
		throw new JCException(-3, null, "Implicit session not supported.");
	}

	/** Opens the implicit session: the ICVs start from the MAC of the padded AID. */
	public void setApplet_aid(byte[] aid) {
		byte[] padded = pad(aid, 8);
		try {
			cmacIcv = desCrypto.calculateCmac(padded, cmacKey, new byte[8]);
			rmacIcv = desCrypto.calculateCmac(padded, rmacKey, new byte[8]);
		} catch (Exception ex) {
			throw new JCException(-8, null, "Failed to calculate C-MAC.");
		}
		currentLevel = 0x81;
		sessionState = 2;
		levelMask = 0xD3;
	}

	/** The buffer INITIALIZE UPDATE is prepared in: the one given to init, else the applet's. */
	byte[] initializeUpdateBuffer() {
		return buffer != null ? buffer : applet.apdu;
	}

	/** 80 50 kv kid 08 and an 8-byte random host challenge. */
	public void prepareInitializeUpdateAPDU() {
		byte[] apdu = initializeUpdateBuffer();
		apdu[0] = (byte) 0x80;
		apdu[1] = 0x50;
		apdu[2] = (byte) keySet;
		apdu[3] = (byte) keyIdentifier;
		apdu[4] = 8;
		byte[] challenge = new byte[8];
		new SecureRandom().nextBytes(challenge);
		System.arraycopy(challenge, 0, apdu, 5, 8);
	}

	public void processExternalAuthenticationAPDUResponse(byte[] response) {
		JCUtil.check9000(response);
		sessionState = 2;
		currentLevel = (currentLevel & 0xC0) | pendingLevel;
	}

	/**
	 * Wraps the command held in apdu (data at 5, or 7 when extended) at the current level: C-MAC
	 * (SCP01/02 over the padded plain command, SCP03 after encryption) and C-ENC.
	 */
	public byte[] getCmdApdu(byte[] apdu, int dataLen, int le) {
		int off = extLen ? 7 : 5;
		byte[] data = dataLen < 0 ? null : Arrays.copyOfRange(apdu, off, off + dataLen);
		byte[] hdr = Arrays.copyOf(apdu, 4);
		int type = getSCPType();
		if (sessionState == 2 && (currentLevel & 0x10) != 0 && type == 2) {
			rmacData = Arrays.concatenate(new byte[] { (byte) (apdu[0] & 0xF8), hdr[1], hdr[2], hdr[3], (byte) Math.max(dataLen, 0) }, data);
			hdr[0] |= 0x04;
		}
		if (sessionState != 2 || (currentLevel & 0x03) == 0)
			return encode(hdr, data, le);
		if (data == null)
			data = new byte[0];
		boolean enc = (currentLevel & 0x02) != 0 && data.length > 0;
		hdr[0] |= 0x04;
		byte[] mac;
		try {
			if (type == 3) {
				if (enc)
					data = encryptData(data);
				mac = calculateCMAC(Arrays.concatenate(hdr, new byte[] { (byte) (data.length + 8) }, data));
			} else {
				// SCP02 '0A', '0B', '1A', '1B' MAC the header as it was
				boolean modified = type == 1 || scpOption <= 4 || scpOption == 7 || scpOption == 8;
				byte[] in = Arrays.concatenate(new byte[] { (byte) ((modified ? hdr[0] : apdu[0]) & 0xFC), hdr[1], hdr[2], hdr[3],
						(byte) (data.length + (modified ? 8 : 0)) }, data);
				// ICV encrypted in SCP02 '14', '15', '1A', '1B', plain chaining otherwise
				mac = cmacIcv == null || type == 1 || scpOption >= 7 ? calculateCMAC(pad(in, 8)) : calculateCMAC(pad(in, 8), cmacIcv.clone());
				cmacIcv = mac;
				if (enc)
					data = encryptData(data);
			}
		} catch (JCException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new JCException(-8, null, "Failed to wrap APDU: " + ex.getMessage());
		}
		return encode(hdr, Arrays.concatenate(data, Arrays.copyOf(mac, 8)), le);
	}

	/** Checks and removes the R-MAC when the level asks for one. */
	public byte[] processResponse(byte[] response) {
		if (sessionState != 2 || (currentLevel & 0x10) == 0 || response == null || response.length < 10)
			return response;
		int len = response.length - 10;
		byte[] data = Arrays.copyOf(response, len);
		byte[] sw = Arrays.copyOfRange(response, len + 8, len + 10);
		byte[] mac;
		if (this instanceof SCPversion03) {
			SCPversion03 scp03 = (SCPversion03) this;
			mac = scp03.make_cmac_cro(rmacKey, Arrays.concatenate(scp03.macChain, data, sw));
		} else {
			try {
				rmacIcv = mac = desCrypto.calculateCmac(pad(Arrays.concatenate(rmacData, new byte[] { (byte) len }, data, sw), 8), rmacKey, rmacIcv);
			} catch (Exception ex) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
		}
		if (JCUtil.cmp(mac, 0, response, len, 8) != 0)
			throw new JCException(-5, response, "R-MAC invalid");
		if (currentLevel == 0x33 && len > 0)
			try {
				data = Arrays.copyOf(decryptData(data), len); // R-ENC, then 80 00.. padding off
				while (len > 0 && data[--len] != (byte) 0x80);
				data = Arrays.copyOf(data, len);
			} catch (Exception ex) {
				throw new JCException(-8, response, "Could not decrypt response.");
			}
		return Arrays.concatenate(data, sw);
	}

	/** Sends through the applet: wraps, sends, unwraps. */
	public byte[] sendAPDU(int dataLen, int le) {
		byte[] cmd = getCmdApdu(applet.apdu, dataLen, le);
		byte[] response = processResponse(applet.getCard().send(0, cmd, 0, cmd.length));
		applet.getCard().getTerminal().setLastResponse(response);
		return response;
	}

	public byte[] sendExtendedLengthAPDU(int dataLen, int le) {
		extLen = true;
		try {
			return sendAPDU(dataLen, le);
		} finally {
			extLen = false;
		}
	}

	/**
	 * @return 0 on success, otherwise the SCP identifier returned by the card.
	 */
	public int initializeUpdate() {
		prepareInitializeUpdateAPDU();
		byte[] response = JCUtil.check9000(sendAPDU(8, 0));
		if (response[11] != getSCPType())
			return response[11];
		processInitializeUpdateResponse(response);
		return 0;
	}

	public void beginRMACSession(int level, byte[] data, int offset, int length) {
		throw new JCException(-3, null, "R-MAC not supported.");
	}

	public void endRMACSession() {
		throw new JCException(-3, null, "R-MAC not supported.");
	}

	/** Rows: ENC, C-MAC, DEK, R-MAC. */
	public byte[][] getSessionKeys() {
		return new byte[][] { encKey, cmacKey, dekKey, rmacKey };
	}

	public byte[] encryptSensitiveData(byte[] data, String mode) throws Exception {
		throw new JCException(-3, null, "Not supported.");
	}

	public byte[] decryptData(byte[] data) throws Exception {
		throw new JCException(-3, null, "Not supported.");
	}

	public byte[] calculateCMAC(byte[] data, byte[] iv) {
		throw new JCException(-3, null, "Not supported.");
	}

	public void flush() {
		cmacKey = encKey = rmacKey = dekKey = cmacIcv = rmacData = hostCryptogram = else_ = null;
		JCUtil.arrayFill(rmacIcv, 0, 8, (byte) 0);
		currentLevel = sessionState = levelMask = pendingLevel = 0;
	}

	public void cleanUpSession() {
		flush();
	}

	/** Appends 80 and zeros up to a multiple of the block size. */
	static byte[] pad(byte[] data, int block) {
		byte[] padded = Arrays.copyOf(data, (data.length / block + 1) * block);
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	/** Header, then Lc and data, then Le; extended form when the applet said so. */
	private byte[] encode(byte[] hdr, byte[] data, int le) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(hdr, 0, 4);
		if (extLen)
			out.write(0);
		if (data != null) {
			if (extLen)
				out.write(data.length >> 8);
			out.write(data.length);
			out.write(data, 0, data.length);
		}
		if (le >= 0) {
			if (extLen)
				out.write(le >> 8);
			out.write(le);
		}
		return out.toByteArray();
	}
}
