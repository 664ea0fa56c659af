/*
 * Runs an SCP11 secure channel for a smart-card shell. It builds an authentication command from
 * the OCE certificate and a fresh ephemeral key, joins two ECDH secrets into session keys, and
 * then wraps commands and checks response MACs at the agreed level. populateEnvironment builds the
 * static OCE certificate from shell variables, and setSdCertificate supplies the card's
 * certificate; both must exist before mutualAuthenticate or internalAuthenticate. Those two run
 * performMutualAuth, and only after a verified receipt do they switch currentLevel, reset the
 * counter and seed macChain. After that, sendAPDU and sendExtendedLengthAPDU share macChain, the
 * counter and the session keys, and flush discards them.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.Util;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Instances share the OCE and SD certificates, the CA keys and the last ephemeral public point
 * through static fields, so a certificate set up for one session is seen by every instance.
 */
public class SCPversion11 extends SCP {
	/**
	 * The eight modes form one range, 0x11 to 0x18. The A modes (0x11-0x14) send INS 0x82 and take
	 * the static secret from the static OCE key. The B modes (0x15-0x18) send INS 0x88 and use the
	 * ephemeral key instead. Modes ending in 01 and 03 add the HostID, SIN and SDIN to the key
	 * reference and to the derivation input.
	 */
	public static final int SCP_11_A_00 = 0x11;
	public static final int SCP_11_A_01 = 0x12;
	public static final int SCP_11_A_02 = 0x13;
	public static final int SCP_11_A_03 = 0x14;
	public static final int SCP_11_B_00 = 0x15;
	public static final int SCP_11_B_01 = 0x16;
	public static final int SCP_11_B_02 = 0x17;
	public static final int SCP_11_B_03 = 0x18;

	/**
	 * Command counter for the encryption IVs. It is set to 1 after authentication and raised after
	 * each encrypted command that carries data; its value minus one gives the response IV.
	 */
	private long counter;

	/**
	 * 16-byte MAC chaining value. It starts as the authentication receipt, is replaced by the full
	 * CMAC of every command, and prefixes each response before its R-MAC is checked, so commands
	 * and responses must be handled in the order they are sent.
	 */
	protected byte[] macChain = new byte[16];
	protected byte[] cachedData = null;
	protected static byte[] zeroBlock = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static CertificateECKA oceCertificate = null;
	private static CertificateECKA sdCertificate = null;
	/**
	 * Session key length in bytes (16, 24 or 32), chosen from the OCE private key size in
	 * getDataFieldForAuthentication. It stays 0 until that runs, and performMutualAuth relies on
	 * it for sharedInfo and the key derivation.
	 */
	private int keyLength = 0;
	private static byte[] caPublicKey = null;
	private static byte[] caPrivateKey = null;
	/**
	 * Last OCE ephemeral public point generated, stored raw without its 5F49 tag.
	 */
	private static byte[] ephemeralPublicKey = null;

	/**
	 * Shell variable names read by populateEnvironment as hex strings, except the
	 * discretionary-data format, which is compared with "BER".
	 */
	private final static String VAR_CERT_OCE_SERIAL = "CERT.OCE.SERIAL";
	private final static String VAR_CERT_OCE_CAID = "CERT.OCE.CAID";
	private final static String VAR_CERT_OCE_SUBJID = "CERT.OCE.SUBJID";
	private final static String VAR_CERT_OCE_KEYUSE = "CERT.OCE.KEYUSE";
	private final static String VAR_CERT_OCE_EFFECTIVEDATE = "CERT.OCE.EFFECTIVEDATE";
	private final static String VAR_CERT_OCE_EXPIRATIONDATE = "CERT.OCE.EXPIRATIONDATE";
	private final static String VAR_CERT_OCE_CASECDOMIMGNR = "CERT.OCE.CASECDOMIMGNR";
	private final static String VAR_CERT_OCE_DISCRDATA = "CERT.OCE.DISCRDATA";
	private final static String VAR_CERT_OCE_DISCRDATAFORMAT = "CERT.OCE.DISCRDATAFORMAT";
	private final static String VAR_PKX_OCE_ECKA = "PKX.OCE.ECKA";
	private final static String VAR_PKY_OCE_ECKA = "PKY.OCE.ECKA";
	private final static String VAR_CERT_OCE_CURVE = "CERT.OCE.CURVE";
	private final static String VAR_SK_CA_KLOC_ECDSA = "SK.CA-KLOC.ECDSA";

	public final static String PK_CA_KLCC_ECDSA = "PK.CA-KLCC.ECDSA";
	public final static String CERT_OCE_PRIVATEKEY = "SK.OCE.ECKA";

	public static final String OCE_HOSTID = "OCE.HOSTID";
	public static final String SD_ID_NUMBER = "SD.ID.NUMBER";
	public static final String SD_IMAGE_NUMBER = "SD.IMAGE.NUMBER";

	public static final String OCE_CERTIFICATE = "OCE.CERTIFICATE";

	/**
	 * Defaults to mode 0x11, the first A mode.
	 */
	public SCPversion11() {
		this.scpOption = SCP_11_A_00;
	}

	public SCPversion11(int mode) {
		// Anything outside 0x11 to 0x18 throws before scpOption changes.
		if (mode < SCP_11_A_00 || mode > SCP_11_B_03) {
			throw new JCException(-3, null,
					"Invalid SCP mode specified.");
		}
		this.scpOption = mode;
	}

	@Override
	public void setSCP(int mode) {
		if (mode < SCP_11_A_00 || mode > SCP_11_B_03) {
			throw new JCException(-3, null,
					"Invalid SCP mode specified.");
		}
		this.scpOption = mode;
	}

	@Override
	OPKey[] getSCPKeys(int keyVersionNr, boolean flag) {
		throw new JCException(-3, null, "Not supported for SCP11");
	}

	@Override
	public void beginRMACSession(int scpLevel, byte[] keyData, int offset,
			int length) {
		throw new JCException(-3, null, "Not supported for SCP11");
	}

	@Override
	public void endRMACSession() {
		throw new JCException(-3, null, "Not supported for SCP11");
	}

	@Override
	public void flush() {
		// Drops every session key and the host cryptogram and returns to level 0, so the next
		// sendAPDU sends plain commands.
		this.dekKey = null;
		this.rmacKey = null;
		this.encKey = null;
		this.cmacKey = null;
		this.hostCryptogram = null;
		this.currentLevel = 0;
		this.else_ = null;
		// Zeroes macChain and the counter. scpOption becomes 0, outside the range the constructors accept,
		// so a mode must be set again.
		JCUtil.arrayFill(macChain, 0, 16, (byte) 0);
		JCUtil.arrayFill(this.rmacIcv, 0, 8, (byte) 0);
		this.sessionState = 0;
		this.levelMask = 0;
		this.scpOption = 0;
		cachedData = null;
		counter = 0;
	}

	/**
	 * Data whose length is already a multiple of 16 goes to CMACCalculator as is, with false.
	 * Other lengths get 0x80 and zero padding from padMessage first and are passed with true.
	 * Failures are logged through JCShell.error and rethrown unchanged. Example: 5 bytes become 16
	 * padded bytes; 32 bytes stay 32.
	 */
	private byte[] computeCmac(byte[] key, byte[] data) throws Exception {
		byte[] mac = null;
		try {
			if ((data.length % 16) == 0)
				mac = CMACCalculator.macGeneration(key, data, false);
			else
				mac = CMACCalculator.macGeneration(key, padMessage(data), true);
		} catch (Exception e) {
			JCShell.error(e.getMessage());
			throw e;
		}
		return mac;
	}

	/**
	 * Public entry to the same CMAC that commands and responses use; it leaves macChain untouched.
	 */
	public byte[] make_cmac_cro(byte[] key, byte[] data) throws Exception {
		return computeCmac(key, data);
	}

	/**
	 * Calls BouncyCastle AES-CMAC with a 128-bit tag directly, so it takes any data length without
	 * padMessage and returns 16 bytes. Only verifyReceipt uses it.
	 */
	private byte[] computeReceiptMac(byte[] data, byte[] key) {
		byte[] mac = new byte[16];

		KeyParameter keyparm = new KeyParameter(key);
		AESEngine aesengine = new AESEngine();
		Mac aesCmac = new CMac(aesengine, 128);

		aesCmac.init(keyparm);
		aesCmac.update(data, 0, data.length);
		aesCmac.doFinal(mac, 0);

		return mac;
	}

	/**
	 * The CLA change is made on the array passed in; sendAPDU passes a copy of header and data.
	 * Example: CLA 0x8B becomes 0x88 after clearing 0x03, then 0x80 after clearing 0x08, then
	 * 0x84. The full 16-byte CMAC replaces macChain before it is cut to 8 bytes, so the next
	 * command and the next R-MAC check build on it.
	 */
	private byte[] computeApduMac(byte[] key, byte[] apdu) throws Exception {
		// set bit 0x04 (secure messaging) in the CLA byte,
		// clear bits 0x01, 0x02 and 0x08
		apdu[0] = (byte) (((apdu[0] & (~0x03)) & (~0x08)) | 0x04);
		// c_mac = AES-CMAC(MAC session key, previous MAC chaining value | cmd)

		macChain = computeCmac(key, Util.concatByteArray(macChain, apdu));

		// return most significant 8 bytes
		return Util.arraySlice(macChain, 0, 8);

	}

	/**
	 * Advances macChain exactly as a sent command does, so calling it during a live session
	 * changes the chain that the next command and response are checked against.
	 */
	public byte[] generate_apdu_command_mac_cro(byte[] key, byte[] apdu)
			throws Exception {
		return computeApduMac(key, apdu);
	}

	@Override
	public byte[][] getSessionKeys() {
		return null;
	}

	@Override
	public byte[] encryptSensitiveData(byte[] plainTextKey, String keyName)
			throws Exception {
		return null;
	}

	@Override
	public byte[] encryptData(byte[] data) throws Exception {
		return null;
	}

	@Override
	public byte[] decryptData(byte[] data) throws Exception {
		return null;
	}

	@Override
	public byte[] calculateCMAC(byte[] data) {
		return null;
	}

	@Override
	public byte[] calculateCMAC(byte[] data, byte[] key) {
		return null;
	}

	@Override
	public byte[] getExternalAuthenticationAPDU(int mode) {
		return null;
	}

	@Override
	public void processInitializeUpdateResponse(byte[] data) {
	}

	/**
	 * Sends the short APDU already built in applet.apdu (header at 0-3, data from 5). l is the
	 * data length and le the expected length, and a negative value for either means the field is
	 * absent. Level 0x00 sends the command plain, 0x01 and 0x11 add a C-MAC, and 0x03, 0x13 and
	 * 0x33 also encrypt the data. Levels 0x11, 0x13 and 0x33 then check and strip the R-MAC, and
	 * 0x33 also decrypts the response data.
	 */
	@Override
	public byte[] sendAPDU(int l, int le) {
		byte[] mac = null, cMac = null, resp = null;
		this.levelMask = 0x16;
		int macPayload = 8;

		// Checked against the unwrapped length l; the MAC and padding added later are not counted
		// here.
		if (l > getMaxPayload())
			throw new JCException(-3, null,
					"Maximum command data length exceeded");

		// if no secure messaging, just send the APDU
		if (this.currentLevel == 0x00) {
			// offset ends just past the last byte written. Example: l = 3 and le = 0 write Lc 03
			// at 4, keep the data at 5-7, put Le at 8 and send 9 bytes; l < 0 with le = 0 sends
			// the 4 header bytes and Le.
			int offset = 4;
			if (l < 0) {
				if (le >= 0)
					applet.apdu[offset++] = (byte) le;
				return applet.getCard().send(0, applet.apdu, 0, offset);
			} else {
				offset += l  + 1;
				applet.apdu[4] = (byte) l;
				if (le >= 0)
					applet.apdu[offset++] = (byte) le;
				return applet.getCard().send(0, applet.apdu, 0, offset);
			}
		}

		// for C-MAC or R-MAC add 8 bytes in length
		if (this.currentLevel == 0x01 || this.currentLevel == 0x11) {
			// Lc at 4 counts the 8 MAC bytes, and the MAC is computed over the header with that Lc
			// plus the data, so it covers the bytes actually sent. With no data Lc is 8 and the
			// MAC covers only the 5 header bytes.
			applet.apdu[0] = (byte) (applet.apdu[0] | 0x04);
			// Lc is raised by 8 for the appended MAC unless sessionState equals 1.
			if (this.sessionState != 1) {
				applet.apdu[4] = (byte) (l + macPayload);
			}
			byte[] temp;
			if (l < 0) {
				applet.apdu[4] = (byte) macPayload;
				temp = new byte[5];
			} else {
				temp = new byte[5 + l];
			}
			System.arraycopy(applet.apdu, 0, temp, 0, temp.length);
			try {
				mac = computeApduMac(this.cmacKey, temp);
			} catch (Exception e) {
				throw new JCException(-5, null,
						"Could not generate C-MAC in sendAPDU()");
			}
			// The 8-byte MAC goes right after the data, and Le, if any, follows it. Example: l = 4
			// sends 5 + 4 + 8 = 17 bytes, or 18 with Le.
			System.arraycopy(mac, 0, applet.apdu, temp.length, mac.length);
			if (le >= 0) {
				applet.apdu[temp.length + mac.length] = (byte) le;
				resp = applet.getCard().send(0, applet.apdu, 0, temp.length + mac.length + 1);
			} else {
				resp = applet.getCard().send(0, applet.apdu, 0, temp.length + mac.length);
			}
		}

		else if (this.currentLevel == 0x03 || this.currentLevel == 0x13 || this.currentLevel == 0x33) {
			// With no data nothing is encrypted and the counter is not raised; the command carries
			// only the C-MAC, as at level 0x01.
			applet.apdu[0] = (byte) (applet.apdu[0] | 0x04);
			if (l < 0) {
				applet.apdu[4] = (byte) macPayload;
				byte[] temp = new byte[5];
				System.arraycopy(applet.apdu, 0, temp, 0, temp.length);
				try {
					cMac = computeApduMac(this.cmacKey, temp);
				} catch (Exception e) {
					throw new JCException(-5,
							null,
							"Could not generate C-MAC for C-ENC mode in sendAPDU()");
				}
				System.arraycopy(cMac, 0, applet.apdu, temp.length, cMac.length);
				if (le >= 0) {
					applet.apdu[temp.length + cMac.length] = (byte) le;
					resp = applet.getCard().send(0, applet.apdu, 0, temp.length + cMac.length + 1);
				} else {
					resp = applet.getCard().send(0, applet.apdu, 0, temp.length + cMac.length);
				}
			} else {
				// With data, padMessage pads to a multiple of 16, and the counter is placed
				// right-aligned in a 16-byte block. Example: counter 1 gives fifteen zero bytes
				// and 0x01; counter 256 gives fourteen zeros, then 0x01 0x00.
				byte[] temp = new byte[l];
				System.arraycopy(applet.apdu, 5, temp, 0, l);
				byte[] padded = padMessage(temp);
				byte[] icv = new byte[16];

				byte[] cnt = BigInteger.valueOf(this.counter).toByteArray();
				if (cnt.length > 16) {
					throw new JCException(-8, applet.apdu,
							"Reached limit in sendAPDU()");
				}

				int offset = 16 - cnt.length;
				for (int i = 0; i < cnt.length; i++) {
					icv[offset] = cnt[i];
					offset++;
				}

				try {
					// RawAES.aesEncrypt turns the ICV block into the IV using encKey, and the
					// padded data is then CBC-encrypted under the same key with no further
					// padding.
					byte[] IV = RawAES.aesEncrypt(this.encKey, icv);

					IvParameterSpec ivParams = new IvParameterSpec(IV);
					Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE,
							new SecretKeySpec(this.encKey, "AES"), ivParams);
					 byte[] enc = cipher.doFinal(padded);

					temp = new byte[5 + enc.length];
					System.arraycopy(applet.apdu, 0, temp, 0, 5);
					System.arraycopy(enc, 0, temp, 5, enc.length);
					// Lc covers the ciphertext plus the 8 MAC bytes, and the cast keeps only the
					// low byte. Example: l = 5 pads to 16, so Lc is 24.
					temp[4] = (byte) (padded.length + 8);
				} catch (Exception e) {
					throw new JCException(-8, null,
							"Could not encrypt cmd in sendAPDU()");
				}

				try {
					// The C-MAC covers the header with the new Lc and the ciphertext, not the
					// plaintext.
					cMac = computeApduMac(this.cmacKey, temp);
				} catch (Exception e) {
					throw new JCException(-5,
							null,
							"Could not generate C-MAC for C-ENC mode in sendAPDU()");
				}
				// The encrypted command replaces the start of applet.apdu, overwriting the
				// plaintext data there.
				System.arraycopy(temp, 0, applet.apdu, 0, temp.length);
				System.arraycopy(cMac, 0, applet.apdu, temp.length, cMac.length);
				if (le >= 0) {
					applet.apdu[temp.length + cMac.length] = (byte) le;
					resp = applet.getCard().send(0, applet.apdu, 0, temp.length + cMac.length + 1);
				} else {
					resp = applet.getCard().send(0, applet.apdu, 0, temp.length + cMac.length);
				}
				// Raised only after the send, so the response to this command is decrypted with
				// counter - 1, the value just used.
				this.counter++;
			}
		}

		// At the R-MAC levels, a success status without 8 MAC bytes and 2 status bytes is
		// rejected. Other status words may come back as just 2 bytes.
		if ((this.currentLevel == 0x11 || this.currentLevel == 0x13 || this.currentLevel == 0x33) && (JCUtil.getStatus(resp) == 0x9000)
				&& (resp.length < 10)) {
			throw new JCException(-7, null,
					"Malformed response, R-MAC expected");
		} else {
			applet.getCard().getTerminal().setLastResponse(resp);
		}

		// no R-MAC to expect
		if (resp.length == 2)
			return resp;
		// if response data includes R-MAC
		if ((this.currentLevel == 0x11 || this.currentLevel == 0x13 || this.currentLevel == 0x33)) {
			// The MAC input is macChain, which still holds the full CMAC of the command just sent,
			// then the response data without its MAC, then the status word. Example: a 12-byte
			// response (2 data bytes, 8 MAC bytes, SW) gives a 20-byte input. The check itself
			// leaves macChain unchanged.
			byte[] temp = new byte[macChain.length + resp.length - 8];
			byte[] recvMAC = new byte[8];
			// recvMAC is the 8 bytes just before the status word.
			System.arraycopy(resp, (resp.length - 2) - 8, recvMAC, 0, 8);
			System.arraycopy(macChain, 0, temp, 0, macChain.length);
			System.arraycopy(resp, 0, temp, macChain.length, (resp.length - 8)
					- 2);
			temp[temp.length - 2] = (byte) resp[resp.length - 2];
			temp[temp.length - 1] = (byte) resp[resp.length - 1];
			byte[] generatedMAC = null;
			try {
				// Responses are checked with the key in rmacKey, and only the first 8 bytes of the
				// CMAC are compared.
				generatedMAC = computeCmac(this.rmacKey, temp);
			} catch (Exception e) {
				throw new JCException(-5, null,
						"Could not generate MAC for apdu in sendAPDU()");
			}

			// A mismatch in the first 8 bytes throws, with resp passed along in the exception.
			if (JCUtil.cmp(recvMAC, 0, generatedMAC, 0, 8) != 0)
				throw new JCException(-5, resp,
						"R-MAC invalid");

			if (this.currentLevel == 0x33) {
				// Decrypt data
				try {
					byte[] data = null;

					// More than 10 bytes means encrypted data is present. Exactly 10 is MAC and
					// status only, and the result then becomes the status word alone.
					if (resp.length > 10) {
						byte[] respIcv = new byte[macChain.length];
						// The response ICV is counter - 1, right-aligned in 16 bytes, with its
						// first byte then set to 0x80; RawAES.aesEncrypt with encKey turns it into
						// the IV.
						byte[] respCnt = BigInteger.valueOf(this.counter - 1).toByteArray();
						System.arraycopy(respCnt, 0, respIcv, respIcv.length - respCnt.length, respCnt.length);
						respIcv[0] = (byte) 0x80;
						byte[] IV = RawAES.aesEncrypt(this.encKey, respIcv);
						IvParameterSpec ivParams = new IvParameterSpec(IV);
						Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
						cipher.init(Cipher.DECRYPT_MODE,
								new SecretKeySpec(this.encKey, "AES"), ivParams);

						data = new byte[resp.length - 8 - 2];
						System.arraycopy(resp, 0, data, 0, data.length);
						byte[] dec = cipher.doFinal(data);

						// Walks back from the last plaintext byte until it meets 0x80 or reaches
						// index 0, and the stop index becomes the data length. Example: 16
						// decrypted bytes with 3 data bytes, 0x80 at index 3 and zeros after give
						// pad = 3 and a 5-byte result of data plus status word.
						int pad = dec.length - 1;
						for (; pad > 0; pad--) {
							if ((dec[pad] == (byte) 0x00)) {
								continue;
							} else if ((dec[pad] == (byte) 0x80)) {
								break;
							}
						}
						byte[] decryptedData = new byte[pad + 2];
						System.arraycopy(dec, 0, decryptedData, 0, pad);
						decryptedData[decryptedData.length - 2] = (byte) resp[resp.length - 2];
						decryptedData[decryptedData.length - 1] = (byte) resp[resp.length - 1];
						resp = decryptedData;
					} else {
						byte[] status = new byte[0 + 2];
						status[status.length - 2] = (byte) resp[resp.length - 2];
						status[status.length - 1] = (byte) resp[resp.length - 1];
						resp = status;
					}
				} catch (Exception e) {
					throw new JCException(-8, null,
							"Could not decrypt response in sendAPDU()");
				}
			} else {
				// strip off R-MAC
				byte[] stripped = new byte[(resp.length - 8)];
				// Example: a 14-byte response keeps its 4 data bytes and the status word, 6 bytes
				// in all.
				System.arraycopy(resp, 0, stripped, 0, (resp.length - 2) - 8);
				System.arraycopy(resp, (resp.length - 2), stripped,
						(resp.length - 2) - 8, 2);

				resp = stripped;
			}
			// The stored last response is replaced by the unwrapped form.
			applet.getCard().getTerminal().setLastResponse(resp);
		}
		return resp;
	}

	@Override
	public byte[] sendExtendedLengthAPDU(int l, int le) {
		byte[] mac = null, cMac = null, resp = null;
		this.levelMask = 0x16;
		int macPayload = 8;

		if (l > getMaxPayLoadForExtendedLengthApdu()) {
			throw new JCException(-3, null,
					"Maximum command data length exceeded");
		}

		if (this.currentLevel == 0x00) {
			// Example: l = 300 writes 0x01 0x2C at 5-6, skips the 300 data bytes and sends 307
			// bytes, or 309 with Le. With no data the 0x00 byte still goes out, so Le follows as
			// 00 Le1 Le2.
			int offset = 4;
			applet.extLenApdu[offset++] = (byte) 0x00;
			if (l >= 0) {
				applet.extLenApdu[offset++] = (byte) ((l >> 8) & 0xFF);
				applet.extLenApdu[offset++] = (byte) ((l >> 0) & 0xFF);
				offset += l;
			}
			if (le >= 0) {
				applet.extLenApdu[offset++] = (byte) ((le >> 8) & 0xFF);
				applet.extLenApdu[offset++] = (byte) ((le >> 0) & 0xFF);
			}
			return applet.getCard().send(0, applet.extLenApdu, 0, offset);
		}

		// for C-MAC or R-MAC add 8 bytes in length

		if (this.currentLevel == 0x01 || this.currentLevel == 0x11) {
			applet.extLenApdu[0] = (byte) (applet.extLenApdu[0] | 0x04);
			if (this.sessionState != 1) {
				// setExtendedLc sets the 2-byte length to l + 8 before the MAC is computed over
				// the 7-byte header and the data.
				setExtendedLc(applet.extLenApdu, l + macPayload);
			}
			byte[] temp;
			if (l < 0) {
				setExtendedLc(applet.extLenApdu, 8);
				temp = new byte[7];
			} else {
				temp = new byte[7 + l];
			}
			System.arraycopy(applet.extLenApdu, 0, temp, 0, temp.length);
			try {
				mac = computeApduMac(this.cmacKey, temp);
			} catch (Exception e) {
				throw new JCException(-5, null,
						"Could not generate C-MAC in sendAPDU()");
			}
			System.arraycopy(mac, 0, applet.extLenApdu, temp.length, mac.length);
			// offset ends after the MAC; Le, when present, adds two more bytes.
			int offset = temp.length + mac.length;
			if (le >= 0) {
				applet.extLenApdu[offset++] = (byte) ((le >> 8) & 0xFF);
				applet.extLenApdu[offset++] = (byte) ((le >> 0) & 0xFF);
			}
			resp = applet.getCard().send(0, applet.extLenApdu, 0, offset);
		}

		// if sending command with C-DEC-ENC mode
		else if (this.currentLevel == 0x03 || this.currentLevel == 0x13 || this.currentLevel == 0x33) {
			applet.extLenApdu[0] = (byte) (applet.extLenApdu[0] | 0x04);
			if (l < 0) {
				setExtendedLc(applet.extLenApdu, 8);
				byte[] temp = new byte[7];
				System.arraycopy(applet.extLenApdu, 0, temp, 0, temp.length);
				try {
					cMac = computeApduMac(this.cmacKey, temp);
				} catch (Exception e) {
					throw new JCException(-5,
							null,
							"Could not generate C-MAC for C-ENC mode in sendAPDU()");
				}
				System.arraycopy(cMac, 0, applet.extLenApdu, temp.length, cMac.length);
				int offset = temp.length + cMac.length;
				if (le >= 0) {
					applet.extLenApdu[offset++] = (byte) ((le >> 8) & 0xFF);
					applet.extLenApdu[offset++] = (byte) ((le >> 0) & 0xFF);
				}
				resp = applet.getCard().send(0, applet.extLenApdu, 0, offset);
			} else {
				// The counter check, IV and CBC encryption match sendAPDU; only the plaintext
				// offset (7) and the 7-byte header differ.
				byte[] temp = new byte[l];
				System.arraycopy(applet.extLenApdu, 7, temp, 0, l);
				byte[] padded = padMessage(temp);
				byte[] icv = new byte[16];

				byte[] cnt = BigInteger.valueOf(this.counter).toByteArray();
				if (cnt.length > 16) {
					throw new JCException(-8, applet.extLenApdu,
							"Reached limit in sendAPDU()");
				}

				int offset = 16 - cnt.length;
				for (int i = 0; i < cnt.length; i++) {
					icv[offset] = cnt[i];
					offset++;
				}

				try {
					byte[] IV = RawAES.aesEncrypt(this.encKey, icv);
					IvParameterSpec ivParams = new IvParameterSpec(IV);
					Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE,
							new SecretKeySpec(this.encKey, "AES"), ivParams);
					byte[] enc = cipher.doFinal(padded);
					temp = new byte[7 + enc.length];
					System.arraycopy(applet.extLenApdu, 0, temp, 0, 7);
					System.arraycopy(enc, 0, temp, 7, enc.length);
					setExtendedLc(temp, padded.length + macPayload);
				} catch (Exception e) {
					throw new JCException(-8, null,
							"Could not encrypt cmd in sendAPDU()");
				}
				try {
					cMac = computeApduMac(this.cmacKey, temp);
				} catch (Exception e) {
					throw new JCException(-5,
							null,
							"Could not generate C-MAC for C-ENC mode in sendAPDU()");
				}
				System.arraycopy(temp, 0, applet.extLenApdu, 0, temp.length);
				System.arraycopy(cMac, 0, applet.extLenApdu, temp.length, cMac.length);
				offset = temp.length + cMac.length;
				if (le >= 0) {
					applet.extLenApdu[offset++] = (byte) ((le >> 8) & 0xFF);
					applet.extLenApdu[offset++] = (byte) ((le >> 0) & 0xFF);
				}
				resp = applet.getCard().send(0, applet.extLenApdu, 0, offset);
				// Raised after sending, as in sendAPDU, so the response IV uses counter - 1.
				this.counter++;
			}
		}

		// Stored before any check, so unlike sendAPDU the last response keeps the R-MAC and any
		// encrypted data, and it is not replaced after unwrapping.
		applet.getCard().getTerminal().setLastResponse(resp);

		if ((this.currentLevel == 0x11 || this.currentLevel == 0x13 || this.currentLevel == 0x33) && (JCUtil.getStatus(resp) == 0x9000)
				&& (resp.length < 10)) {
			throw new JCException(-7, null,
					"Malformed response, R-MAC expected");
		} 

		// no R-MAC to expect
		if (resp.length == 2)
			return resp;
		// if response data includes R-MAC
		if ((this.currentLevel == 0x11 || this.currentLevel == 0x13 || this.currentLevel == 0x33)) {
			// Same R-MAC input as in sendAPDU: macChain, the response data without its MAC, then
			// the status word.
			byte[] temp = new byte[macChain.length + resp.length - 8];
			byte[] recvMAC = new byte[8];
			System.arraycopy(resp, (resp.length - 2) - 8, recvMAC, 0, 8);
			System.arraycopy(macChain, 0, temp, 0, macChain.length);
			System.arraycopy(resp, 0, temp, macChain.length, (resp.length - 8)
					- 2);
			temp[temp.length - 2] = (byte) resp[resp.length - 2];
			temp[temp.length - 1] = (byte) resp[resp.length - 1];
			byte[] generatedMAC = null;
			try {
				generatedMAC = computeCmac(this.rmacKey, temp);
			} catch (Exception e) {
				throw new JCException(-5, null,
						"Could not generate MAC for apdu in sendAPDU()");
			}

			if (JCUtil.cmp(recvMAC, 0, generatedMAC, 0, 8) != 0)
				throw new JCException(-5, resp,
						"R-MAC invalid");

			if (this.currentLevel == 0x33) {
				// Decrypt data
				try {
					byte[] data = null;

					if (resp.length > 10) {
						byte[] respIcv = new byte[macChain.length];
						byte[] respCnt = BigInteger.valueOf(this.counter - 1).toByteArray();
						System.arraycopy(respCnt, 0, respIcv, respIcv.length - respCnt.length, respCnt.length);
						respIcv[0] = (byte) 0x80;
						byte[] IV = RawAES.aesEncrypt(this.encKey, respIcv);
						IvParameterSpec ivParams = new IvParameterSpec(IV);
						Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
						cipher.init(Cipher.DECRYPT_MODE,
								new SecretKeySpec(this.encKey, "AES"), ivParams);

						data = new byte[resp.length - 8 - 2];
						System.arraycopy(resp, 0, data, 0, data.length);
						byte[] dec = cipher.doFinal(data);

						// Same padding walk as sendAPDU; if the walk reaches index 0, only the
						// status word remains.
						int pad = dec.length - 1;
						for (; pad > 0; pad--) {
							if ((dec[pad] == (byte) 0x00)) {
								continue;
							} else if ((dec[pad] == (byte) 0x80)) {
								break;
							}
						}
						byte[] decryptedData = new byte[pad + 2];
						System.arraycopy(dec, 0, decryptedData, 0, pad);
						decryptedData[decryptedData.length - 2] = (byte) resp[resp.length - 2];
						decryptedData[decryptedData.length - 1] = (byte) resp[resp.length - 1];
						resp = decryptedData;
					} else {
						byte[] status = new byte[0 + 2];
						status[status.length - 2] = (byte) resp[resp.length - 2];
						status[status.length - 1] = (byte) resp[resp.length - 1];
						resp = status;
					}
				} catch (Exception e) {
					throw new JCException(-8, null,
							"Could not decrypt response in sendAPDU()");
				}
			} else {
				// strip off R-MAC
				byte[] stripped = new byte[(resp.length - 8)];
				System.arraycopy(resp, 0, stripped, 0, (resp.length - 2) - 8);
				System.arraycopy(resp, (resp.length - 2), stripped,
						(resp.length - 2) - 8, 2);

				resp = stripped;
			}
		}
		return resp;
	}


	// pads with 0x80 followed by zeros up to a multiple of 16 bytes
	private byte[] padMessage(byte[] addPadding) {

		// length is the number of zero bytes needed after 0x80, and 16 means none. Examples: 15
		// bytes give 16 (0x80 only), 16 bytes give 32, and 0 bytes give 16. New arrays start
		// zero-filled, so only the 0x80 has to be written.
		int length = 16 - ((addPadding.length + 1) % 16);
		byte[] msgWithPadding;

		if (length != 16) {
			msgWithPadding = new byte[addPadding.length + 1 + length];
		} else {
			msgWithPadding = new byte[addPadding.length + 1];
		}
		System.arraycopy(addPadding, 0, msgWithPadding, 0, addPadding.length);
		msgWithPadding[addPadding.length] = (byte) 0x80;

		return msgWithPadding;
	}

	/**
	 * Returns the given bytes padded as padMessage does; for example, 20 bytes become 32.
	 */
	public byte[] getPaddedCmdCRO(byte[] key) {

		return padMessage(key);
	}

	@Override
	public int initializeUpdate() {
		return 0;
	}

	protected static void setOceCertificate(CertificateECKA cert) {
		oceCertificate = cert;
	}

	protected static CertificateECKA getOceCertificate() {
		return oceCertificate;
	}

	/**
	 * The SD certificate supplies the card's static public point for the static secret and the
	 * coordinate size for normalizeLength; it must be set before authentication.
	 */
	protected static void setSdCertificate(CertificateECKA cert) {
		sdCertificate = cert;
	}

	protected static CertificateECKA getSdCertificate() {
		return sdCertificate;
	}

	/**
	 * Accepts only level 0x11 (command and response MACs) and 0x33 (also encrypting both ways).
	 * SCPmode is stored as given and picks INS 0x82 or 0x88 inside performMutualAuth.
	 */
	public void mutualAuthenticate(int AuthLevel, int SCPmode, byte[] HostID_LV, byte[] SIN_LV, byte[] SDIN_LV) {
		JCShell
				.printJCShellDebugMessage(true,
						"+---------------------------------+");
		JCShell.printJCShellDebugMessage(true,
				"|   MUTUAL AUTHENTICATE COMMAND   |");
		JCShell
				.printJCShellDebugMessage(true,
						"+---------------------------------+");

		if (AuthLevel != 0x11 && AuthLevel != 0x33)
			throw new JCException(-3, null,
					"security level not supported");

		this.scpOption = SCPmode;

		// The 16-byte receipt becomes the initial chaining value for the first command MAC. currentLevel and
		// counter change only after success, so the authenticate command itself goes out under the
		// current level; 0x00 sends it without secure messaging.
		macChain = performMutualAuth(AuthLevel, HostID_LV, SIN_LV, SDIN_LV);

		// In sendAPDU, any sessionState other than 1 means Lc is raised by 8 for the MAC.
		this.sessionState = 2;

		// Security level
		this.currentLevel = AuthLevel;
		this.counter = 1;
	}

	/**
	 * Runs the same steps as mutualAuthenticate; the command sent is chosen by SCPmode, not by
	 * which of the two methods is called.
	 */
	public void internalAuthenticate(int AuthLevel, int SCPmode, byte[] HostID_LV, byte[] SIN_LV, byte[] SDIN_LV) {
		JCShell
				.printJCShellDebugMessage(true,
						"+-----------------------------------+");
		JCShell.printJCShellDebugMessage(true,
				"|   INTERNAL AUTHENTICATE COMMAND   |");
		JCShell
				.printJCShellDebugMessage(true,
						"+-----------------------------------+");

		if (AuthLevel != 0x11 && AuthLevel != 0x33)
			throw new JCException(-3, null,
					"security level not supported");

		this.scpOption = SCPmode;

		macChain = performMutualAuth(AuthLevel, HostID_LV, SIN_LV, SDIN_LV);

		this.sessionState = 2;

		// Security level
		this.currentLevel = AuthLevel;
		this.counter = 1;
	}

	/**
	 * Sends the authentication command, then derives the static and ephemeral secrets and the five
	 * session keys, and checks the card's receipt before returning it.
	 */
	private byte[] performMutualAuth(int AuthLevel, byte[] HostID_LV, byte[] SIN_LV, byte[] SDIN_LV) {
		byte[] data = null, receipt = null, ePk_SD_ECKA = null;

		// Set MA or IA header
		if (this.scpOption >= SCP_11_A_00 && this.scpOption <= SCP_11_A_03) {
			applet.setHeader(0x80, 0x82, keySet, keyIdentifier);
		} else if (this.scpOption >= SCP_11_B_00 && this.scpOption <= SCP_11_B_03) {
			applet.setHeader(0x80, 0x88, keySet, keyIdentifier);
		}

		try {
			// Besides the command data, this sets keyLength and generates a new OCE ephemeral key
			// pair, which the ephemeral secret below needs.
			data = getDataFieldForAuthentication(AuthLevel, HostID_LV);
		} catch (JCException re) {
			throw re;
		} catch (Exception e) {
			throw new JCException(-8, null,
					"Failed to perform MUTUAL AUTHENTICATE command.");
		}
		// Lc, data and Le 0x00 are written before sendAPDU, which with currentLevel 0x00 sends Lc =
		// data.length and Le 0.
		applet.apdu[4] = (byte) data.length;
		System.arraycopy(data, 0, applet.apdu, 5, data.length);
		applet.apdu[5 + data.length] = (byte) 0x00;
		byte[] recv = sendAPDU(data.length, 0x00);
		// A 2-byte response carries no key or receipt, and in A and B modes every such reply
		// throws. 6A80 and, in A modes, 6A88 get their own messages.
		if (recv.length == 2) {
			if ((recv[0] == (byte) 0x6A && recv[1] == (byte) 0x80))
				throw new JCException(-5, recv,
						"Incorrect values in command data");
			else if (this.scpOption >= SCP_11_A_00 && this.scpOption <= SCP_11_A_03
					&& (recv[0] == (byte) 0x6A && recv[1] == (byte) 0x88))
				throw new JCException(
						-5,
						recv,
						"One of following referenced data elements is not found : SK.SD.ECSDA / PK.OCE.ECKA / SIN / SDIN");
			else if (this.scpOption >= SCP_11_A_00 && this.scpOption <= SCP_11_A_03)
				throw new JCException(-5, recv,
						"MUTUAL AUTHENTICATE command failed.");
			else if (this.scpOption >= SCP_11_B_00 && this.scpOption <= SCP_11_B_03)
				throw new JCException(-5, recv,
						"INTERNAL AUTHENTICATE command failed.");
		}

		// Process
		TlvParser util = new TlvParser(recv, true);
		// Tag 5F49 holds the card's ephemeral public point and tag 86 the receipt, read in that
		// order.
		ePk_SD_ECKA = util.getNextTagValue(new byte[] { (byte) 0x5F, 0x49 });

		// Validate Receipt
		receipt = util.getNextTagValue(new byte[] { (byte) 0x86 });
		JCShell.printJCShellDebugMessage(true, "+--------------------------+");
		JCShell.printJCShellDebugMessage(true, "|  ePK.SD.ECKA & Receipt   |");
		JCShell.printJCShellDebugMessage(true, "+--------------------------+");
		JCShell.printJCShellDebugMessage(true, "ePK.SD.ECKA :: "
				+ Util.byteArrayToHexString(ePk_SD_ECKA));
		JCShell.printJCShellDebugMessage(true, "Receipt     :: "
				+ Util.byteArrayToHexString(receipt));

		if (receipt.length != 16) {
			throw new JCException(-5, recv,
					"Incorrect receipt length");
		}

		// static secret
		byte[] dhStaticSecret = null;
		// The SD public point is split after its first byte into two equal halves. Example: a
		// 65-byte point gives X from bytes 1-32 and Y from bytes 33-64.
		byte[] sdPk_Q_x = Util.arraySlice(sdCertificate.getPublicKeyQ(), 1, (sdCertificate
				.getPublicKeyQ().length - 1) / 2);
		byte[] sdPk_Q_y = Util.arraySlice(sdCertificate.getPublicKeyQ(), 1 + (sdCertificate
				.getPublicKeyQ().length - 1) / 2, (sdCertificate
				.getPublicKeyQ().length - 1) / 2);

		// Both modes use the SD static public point. A modes pair it with the OCE static private
		// key, and B modes with the OCE ephemeral private key.
		if (this.scpOption >= SCP_11_A_00 && this.scpOption <= SCP_11_A_03) {
			dhStaticSecret = oceCertificate.getEccCrypto().calcSharedsecret(
					sdPk_Q_x, sdPk_Q_y, oceCertificate.getPrivateKey());
		} else if (this.scpOption >= SCP_11_B_00 && this.scpOption <= SCP_11_B_03) {
			dhStaticSecret = oceCertificate.getEccCrypto().calcSharedsecret(
					sdPk_Q_x, sdPk_Q_y, oceCertificate.getEphemeralPrivateKey());
		}

		// ephemeral secret
		byte[] sdPk_e_x = Util.arraySlice(ePk_SD_ECKA, 1, (ePk_SD_ECKA.length - 1) / 2);
		byte[] sdPk_e_y = Util.arraySlice(ePk_SD_ECKA, 1 + (ePk_SD_ECKA.length - 1) / 2,
				(ePk_SD_ECKA.length - 1) / 2);
		// The ephemeral secret pairs the card's ephemeral point with the OCE ephemeral private
		// key. Both secrets are brought to the coordinate size and then joined, ephemeral first,
		// static second.
		byte[] dhEphemeralSecret = normalizeLength(oceCertificate.getEccCrypto().calcSharedsecret(
						sdPk_e_x, sdPk_e_y,
						oceCertificate.getEphemeralPrivateKey()));

		dhStaticSecret = normalizeLength(dhStaticSecret);

		// concatenate secrets
		byte[] finalSharedSecret = new byte[dhEphemeralSecret.length
				+ dhStaticSecret.length];
		System.arraycopy(dhEphemeralSecret, 0, finalSharedSecret, 0,
				dhEphemeralSecret.length);
		System.arraycopy(dhStaticSecret, 0, finalSharedSecret,
				dhEphemeralSecret.length, dhStaticSecret.length);

		JCShell.printJCShellDebugMessage(true, "+-------------------+");
		JCShell.printJCShellDebugMessage(true, "|   Shared Secret   |");
		JCShell.printJCShellDebugMessage(true, "+-------------------+");
		JCShell.printJCShellDebugMessage(true, "ShSs :: "
				+ Util.byteArrayToHexString(dhStaticSecret));
		JCShell.printJCShellDebugMessage(true, "ShSe :: "
				+ Util.byteArrayToHexString(dhEphemeralSecret));
		JCShell
				.printJCShellDebugMessage(true, "ShS  :: "
						+ Util.byteArrayToHexString(finalSharedSecret));

		// Derive session keys
		byte[] sharedInfo = null;

		// Only the x01 and x03 modes need the three identifiers. sharedInfo then holds 3 fixed
		// bytes plus each value with a one-byte length; for example, an 8-byte HostID, 2-byte SIN
		// and 4-byte SDIN give 3 + 9 + 3 + 5 = 20 bytes.
		if (this.scpOption == SCP_11_A_01 || this.scpOption == SCP_11_A_03
				|| this.scpOption == SCP_11_B_01 || this.scpOption == SCP_11_B_03) {
			if (HostID_LV == null || SIN_LV == null || SDIN_LV == null) {
				throw new JCException(-8, null,
						"Please provide HostID-LV, SIN-LV and SDIN-LV.");
			}
			sharedInfo = new byte[4 + HostID_LV.length + 1 + SIN_LV.length + 1 + SDIN_LV.length];
		} else {
			sharedInfo = new byte[3];
		}

		int i = 0;

		// The first byte is key usage: 0x34 for level 0x11 and 0x3C for 0x33, matching the
		// command's 95 tag. Key type 0x88 and the key length in bytes follow.
		if (AuthLevel == 0x11) {
			sharedInfo[i++] = 0x34;
		} else {
			sharedInfo[i++] = 0x3C;
		}

		sharedInfo[i++] = (byte) 0x88;
		sharedInfo[i++] = (byte) keyLength;

		// Add HostID-LV, SIN-LV, SDIN-LV to sharedInfo only for Scenario A-01,
		// A-03, B-01, B-03
		if (this.scpOption == SCP_11_A_01 || this.scpOption == SCP_11_A_03
				|| this.scpOption == SCP_11_B_01 || this.scpOption == SCP_11_B_03) {
			sharedInfo[i++] = (byte) HostID_LV.length;
			System.arraycopy(HostID_LV, 0, sharedInfo, i, HostID_LV.length);
			i += HostID_LV.length;
			sharedInfo[i++] = (byte) SIN_LV.length;
			System.arraycopy(SIN_LV, 0, sharedInfo, i, SIN_LV.length);
			i += (byte) SIN_LV.length;
			sharedInfo[i++] = (byte) SDIN_LV.length;
			System.arraycopy(SDIN_LV, 0, sharedInfo, i, SDIN_LV.length);
		}

		JCShell.printJCShellDebugMessage(true, "SharedInfo :: "
				+ Util.byteArrayToHexString(sharedInfo));

		// Total key material for five keys, in bits: keyLength 16 gives 640.
		int keyDataLength = 5 * keyLength * 8;
		int keyBitLength = keyLength * 8;

		ArrayList keys = deriveSessionKeys(finalSharedSecret, sharedInfo, keyDataLength,
				keyBitLength);
		// The key order is fixed: receipt key, then the keys stored in encKey, cmacKey, rmacKey and dekKey.
		// sendAPDU encrypts with encKey, MACs commands with cmacKey and checks responses with rmacKey.
		byte[] RECEIPT_KEY = (byte[]) keys.get(0);
		this.encKey = (byte[]) keys.get(1);
		this.cmacKey = (byte[]) keys.get(2);
		this.rmacKey = (byte[]) keys.get(3);
		this.dekKey = (byte[]) keys.get(4);

		JCShell.printJCShellDebugMessage(true, "+------------------+");
		JCShell.printJCShellDebugMessage(true, "|   Session Keys   |");
		JCShell.printJCShellDebugMessage(true, "+------------------+");
		JCShell.printJCShellDebugMessage(true, "RECEIPT KEY :: "
				+ Util.byteArrayToHexString(RECEIPT_KEY));
		JCShell.printJCShellDebugMessage(true, "ENC KEY     :: " + Util.byteArrayToHexString(this.encKey));
		JCShell.printJCShellDebugMessage(true, "MAC KEY     :: " + Util.byteArrayToHexString(this.cmacKey));
		JCShell.printJCShellDebugMessage(true, "RMAC KEY    :: "
				+ Util.byteArrayToHexString(this.rmacKey));
		JCShell.printJCShellDebugMessage(true, "DEK KEY     :: " + Util.byteArrayToHexString(this.dekKey));

		// Verify receipt
		if (!verifyReceipt(data, ePk_SD_ECKA, receipt, RECEIPT_KEY))
			throw new JCException(-5, null,
					"Failed to verify receipt.");

		// Reached only when the receipt verified. On failure the derived keys stay in the fields,
		// but macChain, currentLevel and counter are not updated.
		return receipt;
	}

	// strips the leading byte of a longer value, or left-pads with zeros to the coordinate size of the card key
	private byte[] normalizeLength(byte[] a) {
		// Only lengths that differ from the coordinate size change. A longer value loses its
		// leading byte (33 to 32); a shorter one gets zeros prepended (31 to 32).
		byte[] sharedsecret = a;
		int length = a.length;
		// Example: a 65-byte SD point gives size 32, and a 97-byte point gives 48.
		int size = (sdCertificate.getPublicKeyQ().length - 1) / 2;
		if (length != size) {
			if (length > size) {
				sharedsecret = Util.arraySlice(a, 1, a.length - 1);
			} else {
				byte[] newA = new byte[size];
				System.arraycopy(a, 0, newA, size - length, a.length);
				sharedsecret = newA;
			}
		}
		return sharedsecret;
	}

	private int nextPowerOfTwo(int a) {
		int b = 1;
		a--;
		b = a | (a >> 1);
		b |= (b >> 2);
		b |= (b >> 4);
		b |= (b >> 8);
		b |= (b >> 16);
		b++;
		return b;
	}

	/**
	 * Returns an A6 control reference template followed by a 5F49 TLV holding a newly generated
	 * OCE ephemeral public point. It also sets keyLength and the static ephemeralPublicKey, so
	 * each call replaces the ephemeral key pair that the next secret computation uses.
	 */
	public byte[] getDataFieldForAuthentication(int AuthLevel, byte[] HostID_LV) {
		// prepare KeyInfo
		byte[] KeyRef = null;
		byte P22 = 0x01;

		if (this.scpOption >= SCP_11_A_00 && this.scpOption <= SCP_11_A_03) {
			P22 = (byte) 0x01;
		} else if (this.scpOption >= SCP_11_B_00 && this.scpOption <= SCP_11_B_03) {
			P22 = (byte) 0x00;
		}

		if (this.scpOption == SCP_11_A_01 || this.scpOption == SCP_11_A_03
				|| this.scpOption == SCP_11_B_01 || this.scpOption == SCP_11_B_03) {
			// P22 starts at 0x01 for A modes and 0x00 for B modes, plus 0x04 in the x01 and x03
			// modes; A01 gives 0x05 and B03 gives 0x04. KeyRef then becomes tag 90 holding 0x11
			// and P22.
			P22 = (byte) (P22 + 0x04);
		}

		KeyRef = new byte[] { (byte) 0x11, P22 };
		KeyRef = TlvGenerator.getTlvFormat((byte) 0x90, KeyRef);

		byte P12_Curve = (byte) 0x34;
		// The key usage follows the security level, as the sharedInfo of the derivation does:
		// level 0x11 gives 0x34 and level 0x33 gives 0x3C, in every mode.
		if (AuthLevel == 0x11) {
			P12_Curve = (byte) 0x34;
		} else if (AuthLevel == 0x33) {
			P12_Curve = (byte) 0x3C;
		}

		byte[] Params = TlvGenerator.getTlvFormat((byte) 0x95, P12_Curve);

		// Tag 80 carries 0x88, the same value written as the second sharedInfo byte.
		byte[] MaxRespLen = TlvGenerator.getTlvFormat((byte) 0x80, (byte) 0x88);

		int keyLengthInBits = 0;
		try {
			// The OCE private key size sets the session key length. A 32-byte key (256 bits) gives
			// 16, 48 bytes give 24, 64 or more give 32, and anything under 256 bits keeps 16.
			keyLengthInBits = oceCertificate.getPrivateKey().length * 8;
		} catch (Exception e) {
			throw new JCException(-8, null,
					"Failed to get OCE Certificate Private Key.");
		}

		this.keyLength = 16;
		if (256 <= keyLengthInBits && keyLengthInBits <= 383) {
			this.keyLength = 16;
		} else if (384 <= keyLengthInBits && keyLengthInBits <= 511) {
			this.keyLength = 24;
		} else if (512 <= keyLengthInBits) {
			this.keyLength = 32;
		}

		byte[] KeyLength = TlvGenerator.getTlvFormat((byte) 0x81, (byte) this.keyLength);

		byte[] hostID = null;
		if (this.scpOption == SCP_11_A_01 || this.scpOption == SCP_11_A_03
				|| this.scpOption == SCP_11_B_01 || this.scpOption == SCP_11_B_03) {
			if (HostID_LV == null) {
				throw new JCException(-8, null,
						"Please provide HostID-LV.");
			}
			hostID = TlvGenerator.getTlvFormat((byte) 0x84, HostID_LV);
		}

		// Build Control Reference Template - Authentication (A6)
		ByteBuffer buffer = ByteBuffer.allocate(KeyRef.length + Params.length
				+ MaxRespLen.length + KeyLength.length + ((hostID != null) ? hostID.length : 0));
		buffer.put(KeyRef);
		buffer.put(Params);
		buffer.put(MaxRespLen);
		buffer.put(KeyLength);
		if (hostID != null)
			buffer.put(hostID);

		byte[] controlReferenceTemplate = TlvGenerator.getTlvFormat((byte) 0xA6,
				buffer.array());

		byte[] ephemeralPublicKey = null;
		try {
			// A new ephemeral pair is made on every call. Its private half stays in oceCertificate
			// for the ephemeral secret and, in B modes, the static secret too.
			if (!oceCertificate.generateEphemeralKeyPair())
				throw new JCException(-8, null, "Failed to generate OCE ephemeral key pair.");
			// Assigns the static field; the local of the same name later holds the TLV form.
			this.ephemeralPublicKey = oceCertificate.getEphemeralPublicKeyQ();
			JCShell.printJCShellDebugMessage(true,
					"+----------------------------+");
			JCShell.printJCShellDebugMessage(true,
					"|   OCE Ephemeral Key Pair   |");
			JCShell.printJCShellDebugMessage(true,
					"+----------------------------+");
			JCShell.printJCShellDebugMessage(true, "ePK.OCE.ECKA :: "
					+ Util.byteArrayToHexString(this.ephemeralPublicKey));
			JCShell.printJCShellDebugMessage(true, "eSK.OCE.ECKA  :: "
					+ Util.byteArrayToHexString(oceCertificate.getEphemeralPrivateKey()));

			ephemeralPublicKey = TlvGenerator.getTlvFormat(new byte[] { (byte) 0x5F, 0x49 },
					this.ephemeralPublicKey);
		} catch (Exception e) {
			throw new JCException(-8, null,
					"Failed to generate OCE ephemeral key pair.");
		}

		// The template comes first, then the OCE ephemeral point; verifyReceipt appends the card's
		// point to this same array.
		ByteBuffer resultBuffer = ByteBuffer.allocate(controlReferenceTemplate.length
				+ ephemeralPublicKey.length);
		resultBuffer.put(controlReferenceTemplate);
		resultBuffer.put(ephemeralPublicKey);

		return resultBuffer.array();
	}

	/**
	 * 4-byte big-endian counter for the KDF: 1 gives 00 00 00 01.
	 */
	private byte[] intToBytes(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	/**
	 * One KDF round: the hash of shared secret, counter and sharedInfo, concatenated in that
	 * order.
	 */
	private byte[] hashConcat(byte[] sharedSecret, byte[] i, byte[] sharedInfo, String digestAlg) {
		ByteBuffer buffer = ByteBuffer.allocate(sharedSecret.length + i.length
				+ sharedInfo.length);
		buffer.put(sharedSecret);
		buffer.put(i);
		buffer.put(sharedInfo);
		return digest(buffer.array(), 0, buffer.array().length, digestAlg);
	}
	
	/**
	 * Registers the BouncyCastle provider if none named BC is present, and returns null if there
	 * is still none. MessageDigest.getInstance then picks any provider that offers the algorithm,
	 * and an unknown algorithm throws a JCException about session keys.
	 */
	private static byte[] digest(byte[] input, int offset, int len, String digestAlg)  {
		byte[] result = null;
		if(Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		if(Security.getProvider("BC") == null)
			return null;
		MessageDigest messagedigest = null;
		try{
			messagedigest = MessageDigest.getInstance(digestAlg);
		}
		catch(NoSuchAlgorithmException e){
			throw new JCException(-8, null, "Failed to generate Session keys.");
		}
		messagedigest.update(input, offset, len);
		result = messagedigest.digest();
		return result;
	}

	protected ArrayList deriveSessionKeys(byte[] finalSharedSecret, byte[] sharedInfo, int keyDataLength,
			int keyBitLength) {
		
		// Number of 256-bit SHA-256 outputs, rounded up below. keyLength 16 gives 640 bits, 2 then
		// 3 hashes, and six 16-byte keys of which five are used. keyLength 32 gives 1280 bits and
		// 5 hashes, one key each. keyLength 24 cuts the concatenated hashes into 24-byte keys. Any
		// keyBitLength other than 128, 192 or 256 throws.
		int n = keyDataLength / 256;

		JCShell
				.printJCShellDebugMessage(true,
						"+-------------------------+");
		JCShell.printJCShellDebugMessage(true, "|   Derive session keys   |");
		JCShell
				.printJCShellDebugMessage(true,
						"+-------------------------+");
		JCShell.printJCShellDebugMessage(true, "shared secret        :: "
				+ Util.byteArrayToHexString(finalSharedSecret));
		JCShell.printJCShellDebugMessage(true, "shared info          :: "
				+ Util.byteArrayToHexString(sharedInfo));
		JCShell.printJCShellDebugMessage(true, "total KeyData Length :: "
				+ keyDataLength);
		JCShell.printJCShellDebugMessage(true, "key Bit Length       :: "
				+ keyBitLength);

		byte[] miniHashes = null;
		ArrayList keysList = new ArrayList(); 
		
		// round up extra 256-mini-hashes to generate the requested key length
		if ((n * 256) < keyDataLength)
			n = n + 1;
		// Used only in the 192-bit case: n hashes of 32 bytes each.
		ByteBuffer keyData = ByteBuffer.allocate(n * 32);
		
		// derive the key material with Concat-KDF (SHA-256)
		for (int i = 0; i < n; i++) {
				// Rounds use counters 1 to n. 256-bit keys take whole hashes, and 128-bit keys
				// take each hash's two halves in order.
				miniHashes = hashConcat(finalSharedSecret, intToBytes(i + 1), sharedInfo, "SHA-256");

				if (keyBitLength == 256) {
					keysList.add(miniHashes);
				} else if (keyBitLength == 128) {
					keysList.add(Util.arraySlice(miniHashes, 0, miniHashes.length / 2));
					keysList.add(Util.arraySlice(miniHashes, miniHashes.length / 2, miniHashes.length / 2));
				} else if (keyBitLength == 192) {
					keyData.put(miniHashes);
				} else {
					throw new JCException(-3, null, "KeyBitLength not supported");
				}
		}
		if (keyBitLength == 192) {
			// With keyLength 24, 960 bits need 4 hashes (128 bytes), cut at 0, 24, 48, 72 and 96
			// into five keys; the last 8 bytes are dropped.
			for (int k = 0; k + 24 <= keyData.capacity(); k += 24)
				keysList.add(Util.arraySlice(keyData.array(), k, 24));
		}
		
		return keysList;
	}

	/**
	 * Reads the CA keys and OCE certificate fields from shell variables, builds oceCertificate
	 * from them and signs it with the CA private key. If a required variable gives null, each
	 * missing name is reported and a JCException is thrown, leaving oceCertificate as it was.
	 * caPublicKey and caPrivateKey are assigned before that check.
	 */
	protected static void populateEnvironment() {
		byte[] sn = null, cid = null, sid = null, ku = null, ed = null, ede = null, cidin = null, data = null, perskey = null, perskeyX = null, perskeyY = null, curve = null, skocega = null;
		boolean f = false;

		caPublicKey = Util.hexStringToByteArray(JCShell
				.getVariable(PK_CA_KLCC_ECDSA));
		caPrivateKey = Util.hexStringToByteArray(JCShell
				.getVariable(VAR_SK_CA_KLOC_ECDSA));
		sn = Util.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_SERIAL));
		cid = Util.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_CAID));
		sid = Util.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_SUBJID));
		ku = Util.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_KEYUSE));
		ed = Util.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_EFFECTIVEDATE));
		ede = Util
				.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_EXPIRATIONDATE));
		cidin = Util.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_CASECDOMIMGNR));
		data = Util.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_DISCRDATA));
		perskeyX = Util.hexStringToByteArray(JCShell.getVariable(VAR_PKX_OCE_ECKA));
		perskeyY = Util.hexStringToByteArray(JCShell.getVariable(VAR_PKY_OCE_ECKA));
		curve = Util.hexStringToByteArray(JCShell.getVariable(VAR_CERT_OCE_CURVE));
		// f is true only when the format variable equals BER, ignoring case; any other value, or
		// none, gives false.
		f = "BER".equalsIgnoreCase(JCShell
				.getVariable(VAR_CERT_OCE_DISCRDATAFORMAT));
		skocega = Util.hexStringToByteArray(JCShell
				.getVariable(SCPversion11.CERT_OCE_PRIVATEKEY));

		if (caPublicKey == null || caPrivateKey == null || sn == null
				|| cid == null || sid == null || ku == null || ed == null
				|| ede == null || data == null || perskeyX == null
				|| perskeyY == null || curve == null || skocega == null) {
			JCShell.error("Below is list of variables which are not found.");
			if (caPublicKey == null)
				JCShell.error(PK_CA_KLCC_ECDSA);
			if (caPrivateKey == null)
				JCShell.error(VAR_SK_CA_KLOC_ECDSA);
			if (sn == null)
				JCShell.error(VAR_CERT_OCE_SERIAL);
			if (cid == null)
				JCShell.error(VAR_CERT_OCE_CAID);
			if (sid == null)
				JCShell.error(VAR_CERT_OCE_SUBJID);
			if (ku == null)
				JCShell.error(VAR_CERT_OCE_KEYUSE);
			if (ed == null)
				JCShell.error(VAR_CERT_OCE_EFFECTIVEDATE);
			if (ede == null)
				JCShell.error(VAR_CERT_OCE_EXPIRATIONDATE);
			if (cidin == null)
				JCShell.error(VAR_CERT_OCE_CASECDOMIMGNR);
			if (data == null)
				JCShell.error(VAR_CERT_OCE_DISCRDATA);
			if (JCShell.getVariable(VAR_CERT_OCE_DISCRDATAFORMAT) == null)
				JCShell.error(VAR_CERT_OCE_DISCRDATAFORMAT);
			if (perskeyX == null)
				JCShell.error(VAR_PKX_OCE_ECKA);
			if (perskeyY == null)
				JCShell.error(VAR_PKY_OCE_ECKA);
			if (skocega == null)
				JCShell.error(CERT_OCE_PRIVATEKEY);
			if (curve == null)
				JCShell.error(VAR_CERT_OCE_CURVE);
			throw new JCException(-8, null,
					"Please define "
							+ PK_CA_KLCC_ECDSA
							+ ", "
							+ "SK.CA-KLOC.ECDSA"
							+ " & "
							+ "CERT.OCE.ECKA"
							+ " variables before initializing SCP11 session.");
		} else {

			// The OCE public point is encoded uncompressed as 0x04, X, Y; 32-byte coordinates give
			// 65 bytes.
			ByteBuffer buffer = ByteBuffer.allocate(1 + perskeyX.length
					+ perskeyY.length);
			buffer.put((byte) 0x04);
			buffer.put(perskeyX);
			buffer.put(perskeyY);
			perskey = buffer.array();

			oceCertificate = new CertificateECKA(skocega, sn, cid, sid, ku,
					ed, ede, cidin, data, f, perskey, curve, null);
			// Signed with the CA private key right after being built, so the signature matches the
			// current variable values.
			oceCertificate.signCertificate(caPrivateKey);

			JCShell.printJCShellDebugMessage(true,
					"+---------------------------------+");
			JCShell.printJCShellDebugMessage(true,
					"|   populate environment values   |");
			JCShell.printJCShellDebugMessage(true,
					"+---------------------------------+");
			JCShell.printJCShellDebugMessage(true, PK_CA_KLCC_ECDSA
					+ " :: " + Util.byteArrayToHexString(caPublicKey));
			JCShell.printJCShellDebugMessage(true, "SK.CA-KLOC.ECDSA"
					+ " :: " + Util.byteArrayToHexString(caPrivateKey));

			JCShell.printJCShellDebugMessage(true,
					"+-------------------------------------+");
			JCShell.printJCShellDebugMessage(true,
					"|           OCE Certificate           |");
			JCShell.printJCShellDebugMessage(true,
					"+-------------------------------------+");
			JCShell.printJCShellDebugMessage(true, oceCertificate.toString());
		}
	}

	/**
	 * The receipt input is the sent command data (the A6 template and the OCE ephemeral TLV)
	 * followed by the card's ephemeral point, re-wrapped in tag 5F49. Its AES-CMAC under the
	 * receipt key must equal all 16 receipt bytes.
	 */
	private boolean verifyReceipt(byte[] data, byte[] ePk_SD_ECKA, byte[] receipt, byte[] RECEIPT_KEY) {
		byte[] TLV = TlvGenerator.getTlvFormat(new byte[] { (byte) 0x5F, 0x49 }, ePk_SD_ECKA);
		ByteBuffer buffer = ByteBuffer.allocate(data.length + TLV.length);
		buffer.put(data);
		buffer.put(TLV);

		byte[] receiptData = buffer.array();
		byte[] generatedReceipt = computeReceiptMac(receiptData, RECEIPT_KEY);

		JCShell.printJCShellDebugMessage(true, "+--------------------+");
		JCShell.printJCShellDebugMessage(true, "|   Verify Receipt   |");
		JCShell.printJCShellDebugMessage(true, "+--------------------+");
		JCShell.printJCShellDebugMessage(true, "receipt from on-card         :: " + Util.byteArrayToHexString(receipt));
		JCShell.printJCShellDebugMessage(true, "receipt key                  :: " + Util.byteArrayToHexString(RECEIPT_KEY));
		JCShell.printJCShellDebugMessage(true, "input for receipt generation :: " + Util.byteArrayToHexString(receiptData));
		JCShell.printJCShellDebugMessage(true, "generated receipt            :: " + Util.byteArrayToHexString(generatedReceipt));

		if ((JCUtil.cmp(generatedReceipt, 0, receipt, 0, 16)) == 0) {
			return true;
		}
		return false;
	}
}
