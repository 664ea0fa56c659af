/*
 * Drives GlobalPlatform card management for one applet through an inherited APDU buffer. Each
 * command method writes its header and data into that buffer and calls sendAPDU, which does one of
 * four things: appends the command to a file, lets an SCP11 protocol object send it, wraps and
 * unwraps it through another secure channel protocol object, or sends it plain. Secure channels
 * open with initializeUpdate and externalAuthenticate. For SCP11 they open with getSDCertificate,
 * performSecurityOperation and then mutualAuthenticate or internalAuthenticate, and two flags
 * enforce that order. Session keys are copied from the protocol after each wrapped exchange and
 * each authentication, and the key-loading commands use these copies to encrypt new keys. flush
 * clears the copies and the protocol's session; it runs on every select, at each new
 * initialisation and whenever a wrapped exchange throws.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.gp.exception.SCPException;
import com.ralvelor.id.jc.tools.JCShell;
import com.ralvelor.id.jc.tools.Util;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * This class contains the base functionality of GlobalPlatform.
 * @see JCApplet
 */

public class OPApplet extends JCApplet {

	/**
	 * Values of the state field. The constructor stores the state byte unsigned, so states read
	 * from a card range 0-255. NOT_AVAILABLE (-1) is the default left by the constructors that
	 * take no state.
	 */
	public static final int NOT_AVAILABLE = -1;
	public static final int LOGICALLY_DELETED = 0;
	public static final int INSTALLED = 3;
	public static final int SELECTABLE = 7;
	public static final int PERSONALIZED = 15;
	public static final int BLOCKED = 127;
	public static final int LOCKED = 255;
	public static final int SD_LOCKED = 131;

	/**
	 * Bit masks for a privilege byte. Values recur across the three groups: 128 appears three
	 * times, and 4 and 2 each appear twice in this group alone. A constant therefore only has
	 * meaning against the byte it is tested on. SD_DAP_PRIV 192 is 0x80|0x40, and MANDATE_DAP_PRIV
	 * 193 adds bit 0x01.
	 */
	public static final int SD_PRIV = 128;
	public static final int SD_DAP_PRIV = 192;
	public static final int SD_DELEGATE_PRIV = 32;
	public static final int CM_LOCK_PRIV = 16;
	public static final int CARD_TERMINATE_PRIV = 8;
	public static final int CARD_RESET_PRIV = 4;
	public static final int CVM_MANAGE_PRIV = 2;
	public static final int MANDATE_DAP_PRIV = 193;
	public static final int IMP_SELECTABLE_PRIV = 4;
	public static final int PIN_CHANGE_PRIV = 2;
	public static final int MANDATED_DAP_PRIV = 193;

	public static final int NO_PRIVS = 0;

	/**
	 * Second group of single-bit masks, one for each bit from 0x80 down to 0x01.
	 */
	public static final int TRUSTED_PATH_PRIV = 128;
	public static final int AUTHORIZED_MANAGEMENT_PRIV = 64;
	public static final int TOKEN_MANAGEMENT_PRIV = 32;
	public static final int GLOBAL_DELETE_PRIV = 16;
	public static final int GLOBAL_LOCK_PRIV = 8;
	public static final int GLOBAL_REGISTRY_PRIV = 4;
	public static final int FINAL_APPLICATION_PRIV = 2;
	public static final int GLOBAL_SERVICE_PRIV = 1;

	/**
	 * Third group, covering only the four upper bits 0x80-0x10.
	 */
	public static final int RECEIPT_GEN_PRIV = 128;
	public static final int CIPHERED_LOAD_FILE_DATA_BLOCK_PRIV = 64;
	public static final int CONTACTLESS_ACT_PRIV = 32;
	public static final int CONTACTLESS_SELF_ACT_PRIV = 16;

	/**
	 * Shared by all instances. putKey stores the first new key here whenever it loads a symmetric
	 * key into key set version KVN_DES_RECEIPTGEN_KEY (113, 0x71); RSA and ECC keys never replace
	 * it.
	 */
	public static OPKey DESKEY_RECEIPT_VERIFY = null;
	public static final int KVN_DES_RECEIPTGEN_KEY = 113;

	/**
	 * Equals the Lc that initializeUpdate and verifyInitUpdateResponse pass as a literal 8 when
	 * they send the initialisation command.
	 */
	public static final int LC_INIT_UPDATE = 8;

	/**
	 * Secure channel option ids used by setSCP and initializeUpdate. setSCP accepts only 3-6, 9
	 * and 10. Options 5, 6, 9 and 10 are the ones that implicitInitSCP opens on the first wrapped
	 * command and that initializeUpdate refuses.
	 */
	public static final int SCP_UNDEFINED = 0;
	public static final int SCP_01_05 = 1;
	public static final int SCP_01_15 = 2;
	public static final int SCP_02_04 = 3;
	public static final int SCP_02_05 = 4;
	public static final int SCP_02_0A = 5;
	public static final int SCP_02_0B = 6;
	public static final int SCP_02_14 = 7;
	public static final int SCP_02_15 = 8;
	public static final int SCP_02_1A = 9;
	public static final int SCP_02_1B = 10;

	/**
	 * APDU_BIG_MAC is the bit that getSecurityLevel strips with its 0x7F mask; getMessageMode
	 * keeps it.
	 */
	protected static final int APDU_BIG_MAC = 0x80;
	protected static final int APDU_MAC_START = 0x40;

	/**
	 * Message mode bit values. APDU_CRMAC 0x11 is APDU_MAC plus APDU_RMAC, APDU_CRMAC_ENC 0x13 is
	 * APDU_ENC plus APDU_RMAC, and APDU_SUPER_MAC 0xC0 is APDU_BIG_MAC plus APDU_MAC_START.
	 * beginRMACSession and endRMACSession set and clear the 0x10 bit on SCP type 2 protocols.
	 */
	public static final int APDU_CLR = 0x00;
	public static final int APDU_MAC = 0x01;
	public static final int APDU_ENC = 0x03;
	public static final int APDU_RMAC = 0x10;
	public static final int APDU_CRMAC = 0x11;
	public static final int APDU_CRMAC_ENC = 0x13;
	public static final int APDU_SUPER_MAC = 0xC0;

	/**
	 * Session states reported by the protocol. beginRMACSession and endRMACSession refuse to run
	 * while getSessionState returns NO_SESSION, which it also returns when no protocol is set.
	 */
	public static final int NO_SESSION = 0x00;
	public static final int SESSION_OK = 0x01;
	public static final int SESSION_AUTH = 0x02;

	/**
	 * Single-bit selectors, except APPLICATION_LCD_ALL_RELATED, which is APPLICATION_LCD 0x40 plus
	 * LOAD_FILE_LCD 0x20.
	 */
	public static final byte CM_LCD = (byte) 0x80;
	public static final byte APPLICATION_LCD_ALL_RELATED = (byte) 0x60;
	public static final byte APPLICATION_LCD = (byte) 0x40;
	public static final byte LOAD_FILE_LCD = (byte) 0x20;
	public static final byte LOAD_FILE_MODULE_LCD = (byte) 0x10;

	public static final byte GS_FIRST_ALL = (byte) 0x00;
	public static final byte GS_NEXT = (byte) 0x01;
	public static final byte GS_FORMAT_1 = (byte) 0x00;
	public static final byte GS_FORMAT_2 = (byte) 0x02;
	public static final byte GS_FORMAT_3 = (byte) 0x03;

	public static final int macSize = 8;

	/**
	 * Mode flags for putKey's key_version argument. ADD_NEW_KEYSET forces P1 to 0, REPLACE_KEYSET
	 * makes P1 the intact_kvn argument, and without REPLACE_KEYSET P1 is the new key set version
	 * itself.
	 */
	public static final int MODIFY_KEYSET = 1;
	public static final int REPLACE_KEYSET = 2;
	public static final int ADD_NEW_KEYSET = 4;

	public static final int VOP_201 = 0xc9;
	public static final int VOP_211 = 0xd3;
	public static final int VOP_NONE = 0x00;

	protected int sessionMode = 0;
	protected int scpMode = 0;
	protected SCP scpProtocol = null;

	/**
	 * Unsigned copies of the constructor's state and privilege bytes; state stays -1 when the
	 * constructor received none.
	 */
	int state = -1;
	int privs_byte1 = 0;
	int privs_byte2 = 0;
	int privs_byte3 = 0;
	int sessionState = 0;
	protected byte[] icv = new byte[8];
	protected byte[] ricv = new byte[8];

	protected byte[] rmbuf;
	protected int msgMode = 0;

	OPKey[] keys = new OPKey[1];

	byte[] authData;

	/**
	 * Copies of the protocol's session keys, refreshed after each wrapped exchange and each
	 * authentication and nulled by flush. Key-loading commands encrypt new keys with Kkek's
	 * material when it is set and with K_dek otherwise, and refuse to run when both are null.
	 */
	protected byte[] K_m;
	protected byte[] K_ea;
	protected byte[] K_rm;
	protected byte[] K_dek;
	protected OPKey Kkek;	

	/**
	 * Set by sendExtendedLenApdu for the command in flight and read by encodeLcLe to choose
	 * two-byte Lc and Le.
	 */
	protected boolean isExtendedLenLc = false;
	protected boolean isExtendedLenLe = false;

	/**
	 * When set, sendAPDU appends each command as a hex line to this file and answers 9000 without
	 * touching the card or the secure channel.
	 */
	public File saveApduListToFile = null;

	/**
	 * SCP11 progress. getSDCertificate sets the flag, the key version and the key id only after
	 * the SD certificate was verified, and the authenticate methods build their protocol from
	 * those two numbers.
	 */
	boolean getSDCertCommandExecution = false;
	int scp11Kvn = 0;
	int scp11Kid = 0;

	/**
	 * Set only after a PERFORM SECURITY OPERATION answered 9000; mutualAuthenticate requires it.
	 */
	private boolean securityOpDone = false;

	/**
	 * Names of the shell variables that populateOCECertificateAndKeyValues reads and names in its
	 * error report.
	 */
	private static final String certOceSerial = "CERT.OCE.SERIAL";
	private static final String certOceCaid = "CERT.OCE.CAID";
	private static final String certOceSubjectId = "CERT.OCE.SUBJID";
	private static final String certOceKeyUsage = "CERT.OCE.KEYUSE";
	private static final String certOceEffectiveDate = "CERT.OCE.EFFECTIVEDATE";
	private static final String certOceExpirationDate = "CERT.OCE.EXPIRATIONDATE";
	private static final String certOceCaseCdomImageNumber = "CERT.OCE.CASECDOMIMGNR";
	private static final String certOceDiscretionaryData = "CERT.OCE.DISCRDATA";
	private static final String certOceDiscretionaryDataFormat = "CERT.OCE.DISCRDATAFORMAT";
	private static final String pkxOceEcka = "PKX.OCE.ECKA";
	private static final String pkyOceEcka = "PKY.OCE.ECKA";
	private static final String certOceCurve = "CERT.OCE.CURVE";
	private static final String skCaKlocEcdsa = "SK.CA-KLOC.ECDSA";
	public static final String PK_CA_KLCC_ECDSA = "PK.CA-KLCC.ECDSA";
	public static final String CERT_OCE_PRIVATEKEY = "SK.OCE.ECKA";

	public static final String OCE_HOSTID = "OCE.HOSTID";
	public static final String SD_ID_NUMBER = "SD.ID.NUMBER";
	public static final String SD_IMAGE_NUMBER = "SD.IMAGE.NUMBER";
	public static final String OCE_CERTIFICATE = "OCE.CERTIFICATE";


	// **************************************************************************
	// ** Getters
	// **************************************************************************
	public int getState() {
		return state;
	}

	public int getPrivilegesByteOne() {
		return privs_byte1;
	}

	public int getPrivilegesByteTwo() {
		return privs_byte2;
	}

	public int getPrivilegesByteThree() {
		return privs_byte3;
	}

	/**
	 * Without a protocol each command is limited to 0xFF data bytes. This limit also sets the
	 * chunk size for the chained RSA load in putKey.
	 */
	public int getMaxPayload() {
		if (scpProtocol != null) {
			return scpProtocol.getMaxPayload();
		} else {
			return 0xFF;
		}
	}

	public SCP getScpProtocol() {
		return scpProtocol;
	}

	/*
	 * This method is used to set explicitly the SecureChannel protocol to be
	 * used
	 */
	public void setScpProtocol(SCP scp) {
		this.scpProtocol = scp;
	}

	// **************************************************************************
	// ** APDU processing methods
	// **************************************************************************
	/**
	 * Sends the given APDU to the underlying card object.
	 * <p>
	 * The parameters <code>dataLength</code> and <code>expectedLength</code>
	 * are parsed from the APDU automatically.
	 */
	public byte[] send(byte[] apdu, int offset, int length) {
		// The whole command must fit the inherited buffer, because it is copied there before
		// sending.
		if ((length < 4) || (length > this.apdu.length))
			throw new JCException(-3, null, "APDU too short/long");
		int dataLen = -1;
		int expectLen = -1;
		// Any command longer than the 4-byte header is read as carrying Lc or Le in byte 5. A
		// 4-byte command keeps both lengths at -1 and passes the checks below, because -1 equals 4
		// - 5.
		if (length != 4) {
			dataLen = apdu[offset + 4] & 0xFF;
			expectLen = -1;
		}
		// Five bytes means no data, so byte 5 is Le. A value of 0 stays 0 and is passed on
		// unchanged.
		if (length == 5) {
			expectLen = dataLen;
			dataLen = -1;
		} else if (dataLen == length - 6) {
			expectLen = apdu[offset + length - 1] & 0xFF;
		} else if (dataLen != length - 5) {
			throw new JCException(-3, null, "LC and APDU data length inconsistent");
		}
		System.arraycopy(apdu, offset, this.apdu, 0, length);
		// Tells the protocol that the command in the buffer uses one-byte lengths.
		if (this.scpProtocol != null)
			this.scpProtocol.setExtlenApdu(false);
		return sendAPDU(dataLen, expectLen);
	}
	/**
	 * Sends the given Extended Length APDU to the underlying card object.
	 * <p>
	 * The parameters <code>dataLength</code> and <code>expectedLength</code>
	 * are parsed from the APDU automatically.
	 */
	public byte[] sendExtendedLenApdu(byte[] apdu, int offset, int length) {
		// Extended commands are bounded by MAX_EXTENDED_LENGTH_APDU_SIZE rather than by the buffer
		// length that send checks.
		if ((length < 4) || (length > MAX_EXTENDED_LENGTH_APDU_SIZE))
			throw new JCException(-3, null, "APDU too short/long");

		// Byte 5 must be the 0x00 marker that introduces two-byte lengths.
		if (0x00 != apdu[offset + 4])
			throw new JCException(-3, null,
					"Invalid extended length APDU: Byte five is not 0x00");

		if (this.scpProtocol != null)
			this.scpProtocol.setExtlenApdu(true);

		int dataLen = -1;
		int expectLen = -1;
		if (length != 4) {
			// Bytes 6-7 give a big-endian 16-bit length; for example, 01 2C is 300.
			dataLen = (apdu[offset + 5] & 0xFF) << 8 | (apdu[offset + 6] & 0xFF) << 0;
			expectLen = -1;
		}
		// Seven bytes means no data and bytes 6-7 are the two-byte Le. Byte 5 was checked to be 0
		// above, so the extended Le flag is set here.
		if (length == 7) {
			if (apdu[offset + 4] == 0) {
				this.isExtendedLenLe = true;
				expectLen = (apdu[offset + 5] & 0xFF) << 8 | (apdu[offset + 6] & 0xFF) << 0;
				dataLen = -1;
			} else {
				expectLen = dataLen;
				dataLen = -1;
			}

		} else if (dataLen == length - 9) {
			expectLen = (apdu[offset + length - 2] & 0xFF) << 8 | (apdu[offset + length - 1] & 0xFF) << 0;
		} else if (dataLen != length - 7) {
			throw new JCException(-3, null, "LC and APDU data length inconsistent");
		}
		System.arraycopy(apdu, offset, this.apdu, 0, length);
		// Lc is marked extended only when data is present, so that encodeLcLe writes the two Lc
		// bytes. Le alone still triggers the extended layout through isExtendedLenLe.
		if (dataLen >= 0)
			this.isExtendedLenLc = true;
		byte[] response;
		try {
			response = sendAPDU(dataLen, expectLen);
		} finally {
			if (this.scpProtocol != null)
				this.scpProtocol.setExtlenApdu(false);
			// Cleared after each extended send, so a later short send encodes Lc and Le in one byte again.
			this.isExtendedLenLe = false;
			this.isExtendedLenLc = false;
		}
		return response;
	}

	/**
	 * Reads a big-endian 24-bit length; for example, 01 02 03 gives 0x010203 = 66051.
	 * writeThreeByteLength is its inverse.
	 */
	private int readThreeByteLength(byte[] buf, int offset) {
		return (buf[offset] & 0xff) << 16 | (buf[offset + 1] & 0xff) << 8 | (buf[offset + 2] & 0xff) << 0;
	}

	/**
	 * Sends the protocol's sequence-counter command straight to the card. Going through sendAPDU
	 * would call implicitInitSCP again, because the session state is still 0 while this runs. The
	 * header and byte 5 of the shared buffer are overwritten.
	 */
	public byte[] readSeqCounter() {
		int[] headers = this.scpProtocol.getSeqCounterHeader();
		setHeader(headers[0], headers[1], headers[2], headers[3]);
		JCard card = getCard();
		this.apdu[4] = 0;
		byte[] result = card.send(0, apdu, 0, 5);
		JCUtil.check9000(result);
		// At least 7 bytes, that is 5 data bytes plus the status word, are needed because
		// implicitInitSCP reads indices 3 and 4. The status word is checked before the length.
		if (result.length < 7) {
			throw new JCException(-4, result, "Reading sequence counter failed.");
		}
		return result;
	}

	/**
	 * Sent directly to the card for the same reason as readSeqCounter. The status word is not
	 * checked, and a response of 6 bytes or fewer yields 0. The key byte is at offset 6 when the
	 * response starts with 0x00 and at offset 5 otherwise, read unsigned (key version FF is 255).
	 */
	public int getKeyInfo() {
		int keyData = 0x00;
		int[] headers = this.scpProtocol.getKeyInfoHeader();
		setHeader(headers[0], headers[1], headers[2], headers[3]);
		JCard card = getCard();
		this.apdu[4] = 0;
		byte[] result = card.send(0, apdu, 0, 5);
		if (result.length > 6) {
			if (result[0] == 0x00)
				keyData = result[6] & 0xFF;
			else
				keyData = result[5] & 0xFF;
		}
		return keyData;
	}

	/**
	 * Opens an implicitly initiated channel before the first wrapped command. It acts only for
	 * options 5, 6, 9 and 10 and only while the session state is 0: it reads the key information
	 * and the sequence counter from the card, loads the static keys and derives the session keys.
	 * In every other case it does nothing.
	 */
	public void implicitInitSCP(int datalength, int expectedresponse) {
		if (this.scpProtocol.getSessionState() == 0) {
			if ((this.scpProtocol.getOption() == SCP_02_0A)
					|| (this.scpProtocol.getOption() == SCP_02_0B)
					|| (this.scpProtocol.getOption() == SCP_02_1A)
					|| (this.scpProtocol.getOption() == SCP_02_1B)) {
				// getKeyInfo and readSeqCounter rewrite the header and byte 5 of the shared
				// buffer, so the waiting command is saved here and copied back at the end.
				byte[] pending = apdu.clone(); // the command waiting to be wrapped
				int keyData = getKeyInfo();
				setKeys(keyData, keyData == 0xFF, this.scpProtocol); // FF: the init key, as in getSCPKeys
				byte[] temp = readSeqCounter();
				// Bytes 4 and 5 of the counter response feed the session key derivation, together
				// with the static keys just loaded.
				this.scpProtocol.deriveSessionKeys(this.scpProtocol.getStaticSCPkeys(), temp[3], temp[4]);
				this.scpProtocol.setApplet_aid(aid);
				System.arraycopy(pending, 0, apdu, 0, pending.length);
			}
		}
	}

	/**
	 * Single exit for every command built in the buffer. dataLength -1 means no Lc and
	 * expectedLength -1 means no Le. Data must already sit at offset 5, or at offset 7 for
	 * extended commands. The result includes the status word; in file mode it is always 90 00.
	 */
	public byte[] sendAPDU(int dataLength, int expectedLength) {

		// File mode short-circuits everything, including the secure channel, so the recorded
		// commands are unwrapped.
		if (null != saveApduListToFile) {
			int pos = encodeLcLe(dataLength, expectedLength);
			appendApduToFile(Util.arraySlice(apdu, 0, pos));
			return new byte[] { (byte) 0x90, (byte) 0x00 };
		} else {
			byte[] result = null;
			byte[] result1 = null;
			byte[] temp = null;
			JCTerminal terminal = this.getCard().getTerminal();
			try {
				if (this.scpProtocol instanceof SCPversion11) // SCP11 wraps, sends and unwraps itself
					return this.scpProtocol.sendAPDU(dataLength, expectedLength);
				if (this.scpProtocol != null) {
					// Runs first so that an implicit session is set up before the command is
					// wrapped.
					implicitInitSCP(dataLength, expectedLength);
					temp = this.scpProtocol.getCmdApdu(this.apdu, dataLength, expectedLength);
					if (temp != null)
						result1 = card.send(0, temp, 0, temp.length);
					int status = JCUtil.getStatus(result1);
					// A 61xx status announces more data. GET RESPONSE (INS C0) is sent with the
					// wrapped command's class byte and Le set to xx, and each answer replaces the
					// previous status word. Example: 12 bytes plus 61 10, followed by 16 bytes
					// plus 90 00, gives 28 bytes plus 90 00.
					if ((status & 0xFF00) == 0x6100) { // fetch the remaining response data
						do {
							int le = status & 0xFF;
							byte[] get_resp = { temp[0], (byte) 0xC0, 0, 0, (byte) le };
							byte[] result2 = card.send(0, get_resp, 0, get_resp.length);
							byte[] complete = new byte[result1.length - 2 + result2.length];
							System.arraycopy(result1, 0, complete, 0, result1.length - 2);
							System.arraycopy(result2, 0, complete, result1.length - 2, result2.length);
							result1 = complete;
							status = JCUtil.getStatus(result1);
						} while ((status != 0x9000) && ((status & 0xFF00) == 0x6100));
					}

					// ******************************
					// Unwrapping part
					// ******************************/

					if (this.scpProtocol.getSCPType() == 1) {
						// Type 1 responses are passed back without processResponse. Responses of
						// other types are unwrapped, and the unwrapped form is recorded as the
						// terminal's last response.
						terminal.setLastResponse(result1);
					} else {
						result = this.scpProtocol.processResponse(result1);
						terminal.setLastResponse(result);
					}
					// The keys are copied after every exchange, so the key-loading commands see
					// keys set during the exchange, such as those derived by implicitInitSCP.
					this.K_m = this.scpProtocol.getK_m();
					this.K_ea = this.scpProtocol.getK_ea();
					this.K_rm = this.scpProtocol.getK_rm();
					this.K_dek = this.scpProtocol.getK_dek();

					if (this.scpProtocol.getSCPType() == 1)
						return result1;
					else
						return result;
				}
				// No protocol: Lc and Le are written into the buffer and only the bytes in use are
				// sent.
				int pos = encodeLcLe(dataLength, expectedLength);
				byte[] plain = Util.arraySlice(this.apdu, 0, pos);
				return card.send(0, plain, 0, plain.length);
			} catch (RuntimeException re) {
				// Any runtime failure ends the secure session by clearing its keys before the
				// exception continues to the caller.
				flush();
				throw re;
			}
		}
	}

	/**
	 * Writes Lc and Le into the buffer around data already in place and returns the command
	 * length. Short form, example 1: dataLength 3 and Le 0 writes 03 at offset 4, data at 5-7 and
	 * 00 at 8, and returns 9. Short form, example 2: no data and Le 0 writes 00 at offset 4 and
	 * returns 5. Extended form: 00 at offset 4, Lc 300 as 01 2C at 5-6, data from 7 to 306 and Le
	 * as two bytes, returning 309. With both lengths -1 the short form returns 4, a header-only
	 * command.
	 */
	private int encodeLcLe(int datalength, int expectedLength) {
		int pos = 0;
		if (this.isExtendedLenLc || this.isExtendedLenLe) {
			pos = 4;
			this.apdu[pos++] = 0;
			if (datalength >= 0) {
				this.apdu[pos++] = (byte) ((datalength >> 8) & 0xff);
				this.apdu[pos++] = (byte) ((datalength >> 0) & 0xff);
				pos += datalength;
			}
			if (expectedLength >= 0) {
				this.apdu[pos++] = (byte) ((expectedLength >> 8) & 0xff);
				this.apdu[pos++] = (byte) ((expectedLength >> 0) & 0xff);
			}
		} else {
			if (datalength >= 0)
				this.apdu[4] = (byte) datalength;
			pos = (datalength < 0) ? 4 : 5 + datalength;

			if (expectedLength >= 0)
				this.apdu[pos++] = (byte) expectedLength;
		}
		return pos;
	}

	/**
	 * Appends one line per command. Errors while writing are thrown as runtime exceptions.
	 */
	private void appendApduToFile(byte[] apdu) {
		// Each call opens the file in append mode through Commons IO and writes one hex line, so
		// an existing file keeps growing.
		try {
			if (null != saveApduListToFile) {
				List<String> apduList = new ArrayList<>();
				apduList.add(Util.byteArrayToHexString(apdu));
				FileUtils.writeLines(saveApduListToFile, apduList, true);
			}
		} catch (Exception e) {
			throw new RuntimeException("Writing APDU to file failed.", e);
		}
	}

	/**
	 * Big-endian 24-bit encoder; for example, 66051 becomes 01 02 03.
	 */
	private void writeThreeByteLength(byte[] buf, int offset, int length) {
		buf[offset] = (byte) ((length >> 16) & 0xff);
		buf[offset + 1] = (byte) ((length >> 8) & 0xff);
		buf[offset + 2] = (byte) ((length >> 0) & 0xff);
	}

	/**
	 * This method is used to set explicitly the end-to-end protection. The
	 * applet has to have a SCP established.
	 */
	public void setSecurityLevel(int mode) {

		if (this.scpProtocol != null) {
			this.scpProtocol.setMessageMode(mode);
		} else {
			throw new JCException(-3, null, "No Secure Channel established .. ");
		}
	}

	/**
	 * This method returns the message mode which is used within a SCP
	 * established. 0 is returned when no SCP had been set before or reset
	 * 
	 * @return message mode
	 */
	public int getSecurityLevel() {

		if (this.scpProtocol != null) {
			// The 0x7F mask strips the APDU_BIG_MAC bit. For example, mode 0x81 reads as 0x01 here
			// but as 0x81 from getMessageMode.
			return this.scpProtocol.getMessageMode() & 0x7F;
		} else {
			return 0x00;
		}
	}

	protected int getMessageMode() {
		if (this.scpProtocol != null) {
			return this.scpProtocol.getMessageMode();
		} else {
			return 0x00;
		}
	}

	/**
	 * This method returns the session state. The session state is not related
	 * to command chaining of a applet.
	 * 
	 * @return session state, 0 when no SCP is set
	 */

	public int getSessionState() {
		if (this.scpProtocol != null) {
			return this.scpProtocol.getSessionState();
		} else {
			return 0x00;
		}
	}

	/**
	 * This method returns the used session mode.
	 */
	public int getSessionMode() {

		if (this.scpProtocol != null) {
			return this.scpProtocol.getSessionMode();
		} else {
			return APDU_CLR;
		}
	}

	public int getSCP() {
		if (this.scpProtocol != null) {
			return this.scpProtocol.getSCP();
		}
		return SCP_UNDEFINED;
	}

	public void setSCP(int scp) {
		// Accepts ids 1-10 and then rejects 1, 2, 7 and 8, which leaves 3-6, 9 and 10.
		if ((scp <= 0) || (scp > 10))
			throw new JCException(-3, null, "SCP identifier invalid.");
		if ((scp == 1) || (scp == 2) || (scp == 7) || (scp == 8))
			throw new JCException(-3, null,
					"Only SCPs, which are initiated implicitly can be set.");
		// An existing protocol object is kept and only its id changes; a new one is created from
		// the factory only when none is set.
		if (this.scpProtocol == null)
			this.scpProtocol = SecureChannelProtocolFactory.getSCP(scp, JCShell.scp03EncCounterCompatibilityOpt);
		this.scpProtocol.setSCP(scp);
	}

	/**
	 * This method is reading identity data associated with the applet.
	 * 
	 * @tag: tags according to read data ' $'00CA', '$DF21', ...
	 */
	public byte[] getData(int tag_MSB, int tag_LSB) {
		// GET DATA with P1-P2 as the tag and Le 0, followed by a check that the response's length
		// field matches the bytes received. A two-byte tag (nonzero MSB) needs at least 5 bytes,
		// with the length at index 2. A one-byte tag may come back as the bare tag, with the
		// length at index 1, or as 00 followed by the tag, with the length at index 2. Anything
		// else is rejected.
		setHeader(0x80, 0xCA, tag_MSB, tag_LSB);
		byte[] response = sendAPDU(-1, 0);
		JCUtil.check9000(response);
		if (tag_MSB != 0x00) {
			if ((response.length < 5) || isResponseLengthInconsistent(response, 2))
				throw new JCException(-4, response, null);

		} else {
			// Example: tag 00 66 answered by 66 03 AA BB CC 90 00 has the tag at index 0, a length
			// of 3 and 7 - 4 = 3 data bytes, so it is accepted.
			if (response[0] == (byte) tag_LSB) {
				if ((response.length < 4) || isResponseLengthInconsistent(response, 1))
					throw new JCException(-4, response, null);
			} else if ((response[0] == 0x00) && (response[1] == (byte) tag_LSB)) {
				if ((response.length < 5) || isResponseLengthInconsistent(response, 2))
					throw new JCException(-4, response, null);
			} else {
				throw new JCException(-4, response, null);
			}
		}

		return response;
	}

	/**
	 * Checks a BER length at offset against the bytes that follow it, minus the two-byte status
	 * word. 81 xx holds one length byte, 82 xx yy holds two, and any other byte is the length
	 * itself. Example at offset 2 with 81 90: dataStart is 6, so the response must be 0x90 + 6 =
	 * 150 bytes.
	 */
	private boolean isResponseLengthInconsistent(byte[] apdu, int offset) {
		int length;
		// length byte, data and status word follow the tag
		int dataStart = offset + 1 + 2;
		switch (apdu[offset]) {
		case (byte) 0x81:
			length = apdu[offset + 1] & 0xff;
			dataStart += 1;
			break;
		case (byte) 0x82:
			String lengthHex = Util.byteArrayToHexString(apdu, offset + 1, 2);
			length = Integer.valueOf(lengthHex, 16);
			dataStart += 2;
			break;
		default:
			length = apdu[offset] & 0xff;
		}
		return length != apdu.length - dataStart;
	}

	/*
	 * This methods is used to set any data. The data is sent within one APDU.
	 * Refer to store_data for further details.
	 */
	public void putData(int tag_MSB, int tag_LSB, byte[] data, int offset, int length) {
		// PUT DATA as a single short APDU, with the data at offset 5 and no Le. Only the status
		// word is checked.
		setHeader(0x80, 0xDA, tag_MSB, tag_LSB);
		System.arraycopy(data, offset, this.apdu, 5, length);
		JCUtil.check9000(sendAPDU(length, -1)); // strip response but check 9000
	}

	public void storeData(byte[] data, int offset, int length, int block_number, boolean lastBlock) {
		// STORE DATA block: P1 0x80 marks the last block, P2 carries the block number, and there
		// is no Le.
		setHeader(0x80, 0xE2, (lastBlock) ? 0x80 : 0x00, block_number);
		System.arraycopy(data, offset, this.apdu, 5, length);
		JCUtil.check9000(sendAPDU(length, -1));
	}

	public byte[] storeData(byte[] data, int offset, int length, int block_number, int tag_number) {
		// Variant that passes block_number and tag_number unchanged as P1 and P2 and returns the
		// response with its status word.
		setHeader(0x80, 0xE2, block_number, tag_number);
		System.arraycopy(data, offset, this.apdu, 5, length);
		byte[] response = sendAPDU(length, -1);
		JCUtil.check9000(response);
		return response;
	}

	public void setStatus(byte new_state, int priv_set, byte[] aid_appl) {
		// A null AID targets this applet's own AID. P1 is the new state and P2 the low byte of
		// priv_set.
		if (aid_appl == null)
			aid_appl = this.aid;
		setHeader(0x80, 0xF0, new_state, (byte) priv_set);
		System.arraycopy(aid_appl, 0, this.apdu, 5, aid_appl.length);
		JCUtil.check9000(sendAPDU(aid_appl.length, -1));
	}

	/**
	 * Like setStatus, but with Le 0 and with a 6310 status treated as more data to come. The
	 * partial answer held by the exception is kept, and follow-up commands with P1 0x80, P2 0 and
	 * no data are sent until the collected answer ends in 9000.
	 */
	public byte[] setCRSStatus(byte new_state, int priv_set, byte[] aid_appl) {
		if (aid_appl == null)
			aid_appl = this.aid;
		setHeader(0x80, 0xF0, new_state, (byte) priv_set);
		System.arraycopy(aid_appl, 0, this.apdu, 5, aid_appl.length);
		byte[] result = null;

		try {
			result = sendAPDU(aid_appl.length, 0);
		} catch (JCException e) {
			// Only 0x6310 is handled here; any other failure goes to the caller unchanged.
			if (e.errorCode != 0x6310)
				throw e;
			// The exception's apdu is taken as the card's answer including its status word, which
			// the merge below drops.
			result = e.apdu;
			// Only the header changes; the follow-up commands carry no data.
			setHeader(0x80, 0xF0, 0x80, 0x00);

			do {
				byte[] response;
				try {
					response = sendAPDU(-1, 0);
				} catch (JCException je) {
					// stop when no more data is announced or the last part repeats
					if (je.errorCode != 0x6310
							|| (result.length >= je.apdu.length && JCUtil.cmp(result, result.length
									- je.apdu.length, je.apdu, 0, je.apdu.length) == 0))
						return result;
					response = je.apdu;
				}
				// Each part replaces the previous status word, as in sendAPDU's GET RESPONSE loop.
				byte[] complete = new byte[result.length - 2 + response.length];
				System.arraycopy(result, 0, complete, 0, result.length - 2);
				System.arraycopy(response, 0, complete, result.length - 2, response.length);
				result = complete;
			} while (JCUtil.getStatus(result) != 0x9000);
		}
		return (result);
	}

	public byte[] getStatus(byte p1) {
		return getStatus(p1, (byte) 0x00, null, 0, 0);
	}

	public byte[] getStatus(byte p1, byte p2, byte[] subset, int suboffset, int sublength) {
		setHeader(0x80, 0xF2, p1, p2);
		if (subset == null) {
			// Without a subset, the command data is the two bytes 4F 00 (79 is 0x4F), so sublength
			// is forced to 2.
			this.apdu[5] = 79;
			this.apdu[6] = 0x00;
			sublength = 2;
		} else {
			System.arraycopy(subset, suboffset, this.apdu, 5, sublength);
		}
		// Le 0; the response passes through check9000 before it is returned.
		return JCUtil.check9000(sendAPDU(sublength, 0));
	}

	public OPKey getKey(int keyset, int index) {
		return this.appletKeys.getKey(keyset, index);
	}

	public OPKey[] getKeys() {
		return this.appletKeys.getKeys();
	}

	public OPKey deleteKey(int keyset, int index) {
		return this.appletKeys.deleteKey(keyset, index);
	}

	/*
	 * Replace or add a new key set. For adding a new key set the index of the
	 * key has to be greater than the highest index used before.
	 */
	public OPKey setKey(OPKey key) {
		return getAppletKeys().setKey(key);
	}

	/*
	 * This methods clears all settings of the instance. The default value
	 * dedicates to those assigned by the constructor.
	 */
	@Override
	public void flush() {
		// Clears the protocol's session and the key copies but keeps the protocol object, so
		// getSCP still reports the last id after a flush.
		if (this.scpProtocol != null)
			this.scpProtocol.cleanUpSession();
		this.K_dek = null;
		this.K_rm = null;
		this.K_ea = null;
		this.K_m = null;
		this.Kkek = null;		
	}

	@Override
	public byte[] select() {
		// Selecting resets any secure session first, so the keys from the previous selection are
		// dropped.
		flush();
		return (super.select());
	}

	@Override
	public byte[] selectCMWithoutAid() {
		flush();
		return (super.selectCMWithoutAid());
	}

	public void initializeUpdate(int keyversion, int keyindex) {
		// Defaults to protocol 1, which picks that protocol directly instead of letting the card's
		// answer decide.
		initializeUpdate(keyversion, keyindex, 1);
	}

	/**
	 * This method executes the "explicit initiation". Challenges are generated
	 * automatically
	 * 
	 * @param keyversion
	 *            as received by get status
	 * @param keyindex
	 *            index to be used, 0 corresponds to the first key, 1 to second,
	 *            etc.
	 * @param protocol
	 *            secure channel protocol, 0: undefined, afterwards defined by
	 *            the card
	 */
	public void initializeUpdate(int keyversion, int keyindex, int protocol) {
		try {
			byte[] response = null;
			flush();

			// Options 5, 6, 9 and 10 are opened implicitly by sendAPDU after setSCP, so they
			// cannot start here.
			if ((protocol == 0x05) || (protocol == 0x06) || (protocol == 0x09) || (protocol == 0x0A)) {
				throw new JCException(-3, null, "SCP cannot be iniated explicitly.");
			} else if (protocol != 0) {
				// A given protocol is created and checked against the card's answer. The key
				// copies are taken even on a mismatch; the catch below then clears them when the
				// mismatch exception is thrown.
				this.scpProtocol = SecureChannelProtocolFactory.getSCP(protocol,
						JCShell.scp03EncCounterCompatibilityOpt);
				this.scpProtocol.init(keyversion, keyindex, this.apdu);
				int err = verifyInitUpdateResponse();
				this.K_m = this.scpProtocol.getK_m();
				this.K_ea = this.scpProtocol.getK_ea();
				this.K_dek = this.scpProtocol.getK_dek();
				this.Kkek = this.scpProtocol.getKkek();
				if (err != 0) {
					throw new JCException(-3, null, "Secure Channel Protocol mismatch.");
				}
			} else {
				// Protocol 0 probes with factory id 1 and then lets index 11 of the card's answer
				// decide. A value of 1 keeps the probe, 2 switches to factory id 8 and 3 to
				// factory id 12; 0 or any other value is rejected.
				this.scpProtocol = SecureChannelProtocolFactory.getSCP(1,
						JCShell.scp03EncCounterCompatibilityOpt);
				this.scpProtocol.init(keyversion, keyindex, this.apdu);
				this.scpProtocol.prepareInitializeUpdateAPDU();
				response = sendAPDU(8, 0);
				JCUtil.check9000(response);
				if (response[11] == 1) {
					getSCPKeys(response, this.scpProtocol);
					this.scpProtocol.processInitializeUpdateResponse(response);
				} else {
					byte scpy = response[11];
					if (scpy == 0)
						throw new JCException(-4, response, "Unknown SCP version from Card");
					// The probe's session is cleared before the replacement protocol is built.
					flush();
					if (scpy == 2) {
						this.scpProtocol = SecureChannelProtocolFactory.getSCP(8,
								JCShell.scp03EncCounterCompatibilityOpt);
					} else if (scpy == 3) {
						this.scpProtocol = SecureChannelProtocolFactory.getSCP(12,
								JCShell.scp03EncCounterCompatibilityOpt);
					} else {
						throw new JCException(-4, response, "Unknown SCP version from Card");

					}
					// The replacement is initialised with the same key version and index and
					// processes the answer already received, so no second initialisation command
					// is sent.
					this.scpProtocol.init(keyversion, keyindex, this.apdu);
					getSCPKeys(response, this.scpProtocol);
					this.scpProtocol.processInitializeUpdateResponse(response);

				}
				this.K_m = this.scpProtocol.getK_m();
				this.K_ea = this.scpProtocol.getK_ea();
				this.K_dek = this.scpProtocol.getK_dek();
				this.Kkek = this.scpProtocol.getKkek();
			}
			return;
		} catch (RuntimeException re) {
			// Clears any keys taken before the failure, so a failed initialisation leaves none of
			// them behind.
			flush();
			throw re;
		}
	}

	private int verifyInitUpdateResponse() {
		byte[] response = null;
		int error;
		// For protocol types 1-3, the card's SCP byte at index 11 must equal the type. On a
		// mismatch that byte is returned and the answer is not processed. Other types accept any
		// byte. A return of 0 means the keys were loaded and the answer processed.
		int scpType = this.scpProtocol.getSCPType();
		this.scpProtocol.prepareInitializeUpdateAPDU();
		response = sendAPDU(8, 0);
		if (((scpType == 1) && (response[11] != 1))
				|| ((scpType == 2) && (response[11] != 2))
				|| ((scpType == 3) && (response[11] != 3))) {
			error = response[11];
		} else {
			getSCPKeys(response, this.scpProtocol);
			this.scpProtocol.processInitializeUpdateResponse(response);
			error = 0;
		}
		return error;
	}

	/**
	 * The SCP builds the complete command itself, so it goes directly to the card rather than
	 * through sendAPDU wrapping. Any exception clears the session and is then thrown again, so
	 * the caller reports it.
	 */
	public void externalAuthenticate(int level) {
		if (this.scpProtocol == null)
			throw new JCException(-7, null, "No SCP protocol found, need to run init-update first");
		try {
			byte[] result = null;
			// The protocol builds the complete command for the requested level and then checks the
			// card's answer itself.
			byte[] external_auth = this.scpProtocol.getExternalAuthenticationAPDU(level);
			result = this.getCard().send(0, external_auth, 0, external_auth.length);
			this.scpProtocol.processExternalAuthenticationAPDUResponse(result);
		} catch (Exception e) {
			flush();
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
	}

	/*
	 * Enable the receipt mechanism.
	 */

	public void beginRMACSession(int key_version, byte[] password, int pass_offset, int passlen) {

		int rs_length;

		// RMAC needs an open session on an id other than 1 or 2 (SCP_01_05, SCP_01_15).
		if (getSessionState() == NO_SESSION || getScpId() == 1 || getScpId() == 2) {
			throw new JCException(-7, null, "Secure channel (SCP 02/03) required.");
		}

		this.scpProtocol.beginRMACSession(key_version, password, pass_offset, passlen);

		// For SCP type 2, the RMAC bit is added to the message mode only when key_version equals
		// APDU_RMAC (0x10). For example, mode 0x01 becomes 0x11, APDU_CRMAC.
		if ((this.scpProtocol.getSCPType() == 2) && (key_version == APDU_RMAC)) {
			int message_mode = this.scpProtocol.getMessageMode();
			message_mode |= APDU_RMAC;
			this.scpProtocol.setMessageMode(message_mode);

		}
	}

	/*
	 * Disable the receipt mechanism.
	 */
	public void endRMACSession() {
		int message_mode;
		int key_version = 0;

		if (getSessionState() == NO_SESSION) {
			throw new JCException(-7, null, "Command not allowed, no secure channel.");
		}

		// The mode is saved so that a failed end restores it before the SCPException is passed on.
		message_mode = this.scpProtocol.getMessageMode();


		try {
			this.scpProtocol.endRMACSession();
		} catch (SCPException e) {
			this.scpProtocol.setMessageMode(message_mode);
			throw e;
		}
		// For type 2 the RMAC bit is cleared afterwards; for example, 0x13 becomes 0x03.
		if (this.scpProtocol.getSCPType() == 2) {
			message_mode = this.scpProtocol.getMessageMode();
			message_mode &= ~APDU_RMAC;
			this.scpProtocol.setMessageMode(message_mode);
		}
	}

	public void storePKDAPKey(OPKey key) {

		// The key is first encoded into a scratch buffer: modulus at 1-128, exponent length at 129
		// and exponent from 130. Only keys of type 0xA1 with a 128-byte length are accepted.
		byte[] pkda_cmd = new byte[133];
		if (key == null || (key.getKeyType(0) != 0xA1) || key.getByteLength() != 128)
			throw new JCException(-3, null, "Invalid RSA public key.");
		key.encodeKey(pkda_cmd, 0, null, 0);

		// A 1-byte exponent gives 141 (0x8D) bytes; any other exponent length gives 143 (0x8F),
		// which fits a 3-byte exponent.
		byte[] pkda = new byte[(pkda_cmd[129] == 0x01) ? 0x8D : 0x8F];

		pkda[0] = (byte) 0x91;
		pkda[1] = (byte) 0x02;
		// Length of modulus plus exponent: 128 + 1 = 0x81, or 128 + 3 = 0x83.
		pkda[2] = (byte) ((pkda_cmd[129] == 0x01) ? 0x81 : 0x83);

		// The modulus lands at 3-130 and the exponent starts at 131. The 8-byte DAP_DGI follows
		// the exponent, and the exponent length byte closes the block at index 140 or 142.
		System.arraycopy(pkda_cmd, 0x01, pkda, 0x03, 0x80); // modulus
		System.arraycopy(pkda_cmd, 0x82, pkda, 0x83, pkda_cmd[129]); // exponent

		System.arraycopy(SCP.DAP_DGI, 0, pkda, (pkda_cmd[129] == 0x01) ? 0x84 : 0x86, 8);
		pkda[(pkda_cmd[129] == 0x01) ? 0x8C : 0x8E] = pkda_cmd[129];

		// Sent as a single last block numbered 0.
		storeData(pkda, 0, pkda.length, 0, true);

		return;

	}

	public void storeKeyset(OPKey[] newkey, int intact_kvn) {

		if (newkey == null || newkey.length != 3)
			throw new JCException(-3, null, "Full key set (3 keys) required.");

		// DES key sets over SCP01 or SCP02 use the DES layout. Otherwise SCP02 and SCP03 use the
		// TLV layout, and any other case, including no protocol, sends nothing.
		if ((this.scpProtocol instanceof SCPversion02 || this.scpProtocol instanceof SCPversion01)
				&& newkey[0].isDESKey())
			storeKeysetDESOverSCP02(newkey, intact_kvn);
		else if (this.scpProtocol instanceof SCPversion02 || this.scpProtocol instanceof SCPversion03)
			storeKeysetOverSCP03(newkey);

		return;
	}

	public void storeKeysetDESOverSCP02(OPKey[] newkey, int intact_kvn) {
		if (newkey == null || newkey.length != 3 || newkey[0] == null || newkey[1] == null || newkey[2] == null)
			throw new JCException(-3, null, "Full key set (3 DES keys) required.");

		if (!newkey[0].isDESKey() || !newkey[1].isDESKey() || !newkey[2].isDESKey())
			throw new JCException(-3, null, "Full key set (3 DES keys) required.");

		int kvn = newkey[0].getKeySet();

		if ((newkey[1].getKeySet() != kvn) || (newkey[2].getKeySet() != kvn))
			throw new JCException(-3, null,
					"All keys must belong to the same key set version.");

		if (newkey[0].getKeyId() != 1 || newkey[1].getKeyId() != 2 || newkey[2].getKeyId() != 3)
			throw new JCException(-3, null, "Key not sorted correctly (index 1-2-3).");

		// intact_kvn is written into the command as the key set to be replaced and must fit
		// 0x00-0x6F.
		if ((intact_kvn < 0) || (intact_kvn > 0x6f))
			throw new JCException(-3, null, "Invlaid replace key set (0x00-0x6F expected).");

		if (this.Kkek == null && this.K_dek == null)
			throw new JCException(-7, null, "No key encryption key. Session established ?");

		// The command is 66 bytes: a 3-byte header at 0-2, three 16-byte encrypted keys at 3-50, a
		// 6-byte replacement block at 51-56 and three 3-byte check values at 57-65.
		byte[] cmd = new byte[66];

		// Tags
		cmd[0] = (byte) 0x8F;
		cmd[1] = (byte) 0x01;
		cmd[2] = (byte) 0x30;

		// Kkek's material takes precedence over K_dek as the encryption key.
		byte[] enc_key = (this.Kkek != null) ? this.Kkek.getMaterial() : this.K_dek;

		byte[] bb = new byte[21];
		for (int i = 0; i < 3; ++i) {
			// The copies take each encrypted key from bb[1..16] and its check value from
			// bb[18..20].
			newkey[i].encodeKey(bb, 0, enc_key, 1);
			System.arraycopy(bb, 1, cmd, 0x03 + i * 0x10, 0x10); // enc key
			System.arraycopy(bb, 18, cmd, 0x39 + i * 0x03, 0x03); // check
		}

		// Key to be replaced ***
		cmd[51] = (byte) (0x7F);
		cmd[52] = (byte) (0x01);
		cmd[53] = (byte) (0x0C);
		cmd[54] = (byte) intact_kvn;
		cmd[55] = (byte) kvn;
		cmd[56] = (byte) (newkey[0].getKeyType(1));
		storeData(cmd, 0, cmd.length, 0, true);

	}

	public void storeKeysetOverSCP03(OPKey[] keys) {
		if ((keys == null) || (keys.length != 3) || (keys[0] == null) || (keys[1] == null) || (keys[2] == null))
			throw new JCException(-3, null, "Full key set (3 AES/DES keys) required.");

		if (OPKey.getKeySetType(keys) == -1)
			throw new JCException(-3, null, "Only AES/DES keys allowed.");
		int kvn = keys[0].getKeySet();
		if ((keys[1].getKeySet() != kvn) || (keys[2].getKeySet() != kvn))
			throw new JCException(-3, null,
					"All keys must belong to the same key set version.");

		if ((keys[0].getKeyId() != 1) || (keys[1].getKeyId() != 2) || (keys[2].getKeyId() != 3))
			throw new JCException(-3, null, "Key not sorted correctly (index 1-2-3).");
		if ((this.Kkek == null) && (this.K_dek == null))
			throw new JCException(-7, null, "No key encryption key. Session established ?");
		if (this.scpProtocol == null)
			throw new JCException(-7, null, "No SCP protocol found, need to run init-update first");
		byte[] enc_key = this.Kkek != null ? this.Kkek.getMaterial() : this.K_dek;

		int protocol = 0;
		// The protocol number passed to encodeKey depends on the exact class, so a subclass of
		// these protocols leaves it at 0.
		if (this.scpProtocol.getClass() == SCPversion02.class)
			protocol = 2;
		else if (this.scpProtocol.getClass() == SCPversion03.class)
			protocol = OPKey.SCP03_PROTOCOL;
		else if (this.scpProtocol.getClass() == SCPversion01.class)
			protocol = 1;
		else if (this.scpProtocol.getClass() == SCPversion11.class) {
            protocol = 11;
        }

		byte[] cps = new byte[200];
		int cps_size = 0;
		byte[] keyComps = new byte[200];
		int comp_size = 0;
		for (int k = 0; k < keys.length; k++) {
			byte[] bb = new byte[38];
			keys[k].getByteLength();
			// encodeKey returns the end of its output. The last 3 bytes before that end are the
			// check value, so index points at them.
			int index = keys[k].encodeKey(bb, 0, enc_key, 1, protocol) - 3;
			byte[] cp = new byte[100];
			int pos = 2;
			// Each control block starts with B9 and its length in cp[1]. One-byte TLVs follow: 95
			// (38 for key id 1, else 34), 80 key type, 81 key length, 82 key id and 83 key set
			// version. Last comes 84 with a 3-byte check value. The negative literals are these
			// tags as signed bytes; for example, -107 is 0x95.
			cp[0] = (byte) 0xB9;
			cp[(pos++)] = -107;
			cp[(pos++)] = 1;
			if (keys[k].getKeyId() == 1)
				cp[(pos++)] = 56;
			else
				cp[(pos++)] = 52;
			cp[(pos++)] = -128;
			cp[(pos++)] = 1;
			cp[(pos++)] = (byte) keys[k].getKeyType(1);
			cp[(pos++)] = -127;
			cp[(pos++)] = 1;
			cp[(pos++)] = (byte) keys[k].getByteLength();

			cp[(pos++)] = -126;
			cp[(pos++)] = 1;
			cp[(pos++)] = (byte) keys[k].getKeyId();
			cp[(pos++)] = -125;
			cp[(pos++)] = 1;
			cp[(pos++)] = (byte) kvn;
			cp[(pos++)] = -124;
			cp[(pos++)] = 3;

			// For protocol 2 and SCP03 the check value is appended, and the key itself goes to
			// keyComps as 81 13, a length byte and the key bytes. The key bytes are taken from
			// bb[2] for AES and, under protocol 2 only, from bb[1] for DES.
			if (protocol == 2) {
				System.arraycopy(bb, index, cp, pos, 3);
				pos += 3;
				System.arraycopy(new byte[] { -127, 19 }, 0, keyComps, comp_size, 2);
				comp_size += 2;
				keyComps[(comp_size++)] = ((byte) keys[k].getByteLength());
				if (keys[k].isAESKey())
					System.arraycopy(bb, 2, keyComps, comp_size, keys[k].getByteLength());
				else {
					System.arraycopy(bb, 1, keyComps, comp_size, keys[k].getByteLength());
				}
				comp_size += keys[k].getByteLength();
			} else if (protocol == OPKey.SCP03_PROTOCOL) {
				System.arraycopy(bb, index, cp, pos, 3);
				pos += 3;
				System.arraycopy(new byte[] { -127, 19 }, 0, keyComps, comp_size, 2);
				comp_size += 2;
				keyComps[(comp_size++)] = ((byte) keys[k].getByteLength());
				System.arraycopy(bb, 2, keyComps, comp_size, keys[k].getByteLength());
				comp_size += keys[k].getByteLength();
			}
			// With the check value each block is 22 bytes, so cp[1] is 20.
			cp[1] = ((byte) (pos - 2));
			System.arraycopy(cp, 0, cps, cps_size, pos);
			cps_size += pos;
		}

		// Final data: 00 B9, the total control length, the control blocks and then the key
		// components. Example with three 16-byte keys: 3 + 66 + 57 = 126 bytes, sent as one last
		// block.
		byte[] p = new byte[256];
		p[0] = 0;
		p[1] = -71;
		p[2] = ((byte) cps_size);
		System.arraycopy(cps, 0, p, 3, cps_size);
		System.arraycopy(keyComps, 0, p, 3 + cps_size, comp_size);
		storeData(p, 0, 3 + cps_size + comp_size, 0, true);
	}

	public void putKey(int key_version, OPKey[] newKeys, int intact_kvn) {
		byte[] rs_result;
		byte[] ap_result;

		if (newKeys == null || newKeys.length < 1 || newKeys[0] == null)
			throw new JCException(-3, null, "PutKey: No key found");

		if (this.Kkek == null && this.K_dek == null)
			throw new JCException(-7, null, "No key encryption key. Session established ?");

		int kvn;
		int index;
		boolean isRSAKey = false;
		boolean isECCKey = false;

		kvn = newKeys[0].getKeySet();
		index = newKeys[0].getKeyId();
		isRSAKey = newKeys[0].isRSAKey();
		isECCKey = newKeys[0].isECCKey();
		// kvn and index are masked to a byte and limited to 0x00-0x7F.
		if ((kvn < 0) || ((kvn &= 0xFF) > 0x7F))
			throw new JCException(-3, null, "Illegal key set version (valid 00-7F): " + kvn);

		if ((index < 0) || ((index &= 0xFF) > 0x7f))
			throw new JCException(-3, null, "Illegal key identifier (valid 00-7F): " + index);

		// An RSA key must be a single public key of type 0xA1, loaded with exactly ADD_NEW_KEYSET
		// or REPLACE_KEYSET.
		if ((isRSAKey)
				&& ((newKeys[0].getKeyType(0) != 0xA1) || (key_version != ADD_NEW_KEYSET && key_version != REPLACE_KEYSET) || newKeys.length > 1))
			throw new JCException(-3, null, "Invalid RSA public key");

		/* Construct the putkey command */

		if ((key_version & REPLACE_KEYSET) == 0)
			intact_kvn = kvn;

		// Example: MODIFY_KEYSET with new version 0x30 sends P1 0x30 whatever intact_kvn is;
		// REPLACE_KEYSET with intact_kvn 0x20 sends 0x20; ADD_NEW_KEYSET sends 0. P2 is the first
		// key index, with 0x80 added when several keys follow.
		int p1 = ((key_version & ADD_NEW_KEYSET) != 0) ? 0x00 : intact_kvn;
		setHeader(0x80, 0xD8, p1, index
				| ((newKeys.length > 1) ? 0x80 : 0x00));
		// The data starts with the new key set version; each key then adds a type byte and its
		// encoding.
		this.apdu[5] = (byte) kvn;

		int pos = 6;

		// Three check bytes per key, compared with the card's answer after its version byte.
		byte[] check_response = new byte[newKeys.length * 3];
		
		int protocol = 0;
		// The protocol number is chosen by exact class, as in storeKeysetOverSCP03.
		if (this.scpProtocol.getClass() == SCPversion02.class)
			protocol = 2;
		else if (this.scpProtocol.getClass() == SCPversion03.class)
			protocol = OPKey.SCP03_PROTOCOL;
		else if (this.scpProtocol.getClass() == SCPversion01.class)
			protocol = 1;
		else if (this.scpProtocol.getClass() == SCPversion11.class) {
            protocol = 11;
        }
		byte[] long_command = new byte[this.apdu.length];
		for (int k = 0; k < newKeys.length; k++) {

			if (newKeys[k] == null)
				throw new JCException(-3, null, "Key missing");

			if (newKeys[k].getKeySet() != kvn)
				throw new JCException(-3, null, "All keys must be in key set " + kvn);

			// Keys must be consecutive: with a first index of 1, the third key must have index 3.
			if (newKeys[k].getKeyId() != index + k)
				throw new JCException(-3, null, "Key are not sorted by index (lowest first)");
			// Type byte variant: 1 for SCP_02_15 or ids 1-2, 2 for SCP_02_0A, 3 for ids 11-16, and
			// 0 otherwise.
			int i = 0;
		  if (getScpId() == SCP_02_15)
			  i = 1;
			if (getScpId() == SCP_02_0A) {
				i = 2;
			}
			if (isScpElevenFamily()) {
				i = 3;
			}
			if (isScpOneOrTwo())
				i = 1;	
						
			this.apdu[(pos++)] = ((byte) (newKeys[k].getKeyType(i)));
			// The type byte is already written at this point; a Kkek of type 130 (0x82) switches
			// only the encoding mode to 2.
			if ((this.Kkek != null) && (this.Kkek.getKeyType() == 130))
				i = 2;
			
			if (isRSAKey){					
				// Keys whose material exceeds 255 bytes are encoded into a separate buffer from
				// offset 0, so pos becomes the encoded length rather than a buffer position.
				if (newKeys[0].material.length > 255) {
					pos = newKeys[k].encodeKey(long_command, 0, (this.Kkek != null) ? this.Kkek.getMaterial() : this.K_dek, i);
				} else {					
					pos = newKeys[k].encodeKey(this.apdu, pos, (this.Kkek != null) ? this.Kkek.getMaterial() : this.K_dek, i);
				}
			} else if(isECCKey) {
				pos = newKeys[k].encodeKey(this.apdu, pos, (this.Kkek != null) ? this.Kkek.getMaterial() : this.K_dek, i);
			} else
				pos = newKeys[k].encodeKey(this.apdu, pos, (this.Kkek != null) ? this.Kkek.getMaterial() : this.K_dek, i, protocol);

			// The last 3 bytes of each symmetric encoding are its check value.
			if (!isRSAKey && !isECCKey) { // no check value for RSA
				System.arraycopy(this.apdu, pos - 3, check_response, k * 3, 3);
			}
		}

		// The chained parts carry bit 0x80 in P1 on every part except the last; the low bits of P1
		// hold the key version as for a single command.
		if (isRSAKey && newKeys[0].material.length > 255) {

			// Construct APDU
			setHeader(0x80, 0xD8, 0x80 | p1,
					index | ((newKeys.length > 1) ? 0x80 : 0x00));
			// apdu[5] and apdu[6] still hold the key set version and the key type written above,
			// so the first part adds max_payload - 2 encoded bytes behind them.
			int max_payload = getMaxPayload();

			int long_command_pos = 0;
			System.arraycopy(long_command, long_command_pos, this.apdu, 7, max_payload - 2);
			JCUtil.check9000(sendAPDU(max_payload, 0));
			pos -= max_payload - 2;
			long_command_pos += max_payload - 2;
			// Middle parts carry max_payload bytes each and keep the P1 of the first part. Example
			// with max_payload 255 and 600 encoded bytes: 253 go in the first part, leaving 347;
			// one middle part of 255 leaves 92 for the last.
			while (pos > max_payload) {
				System.arraycopy(long_command, long_command_pos, this.apdu, 5, max_payload);
				JCUtil.check9000(sendAPDU(max_payload, 0));
				pos -= max_payload;
				long_command_pos += max_payload;
			}

			// send the last part
			setHeader(0x80, 0xD8, p1,
					index | ((newKeys.length > 1) ? 0x80 : 0x00));

			System.arraycopy(long_command, long_command_pos, this.apdu, 5, pos);
			JCUtil.check9000(ap_result = sendAPDU(pos, 0));

			// A longer answer must start with the key set version.
			if (ap_result.length > 2) {
				if ((ap_result[0] & 0xff) != ((byte) kvn))
					throw new JCException(-4, ap_result, "wrong key set version");

				if (!isRSAKey && !isECCKey && (JCUtil.cmp(check_response, 0, ap_result, 1, newKeys.length * 3) != 0))
					throw new JCException(-4, ap_result, "wrong check value");
			}

		} else {
			// pos - 5 is the data length after the 5-byte header.
			rs_result = sendAPDU(pos - 5, 0);
			JCUtil.check9000(rs_result);

			if (rs_result.length > 2) { // may be only OK and no check value
				if ((rs_result[0] & 0xff) != ((byte) kvn)) {
					throw new JCException(-4, rs_result, "wrong key set version");
				}
				if (!isRSAKey && !isECCKey && (JCUtil.cmp(check_response, 0, rs_result, 1, newKeys.length * 3) != 0))
					throw new JCException(-4, rs_result, "wrong check value");
			}
		}

		
		/* keep the receipt generation key */
		if (kvn == KVN_DES_RECEIPTGEN_KEY && !isRSAKey && !isECCKey)
			DESKEY_RECEIPT_VERIFY = newKeys[0];

	}

	/**
	 * True for SCP ids 11-16.
	 */
	private boolean isScpElevenFamily() {
	 int scp = getScpId();
	 if ( scp ==  11 || scp ==  12 || scp ==  13 ||
	  scp ==  14 || scp ==  15 || scp ==  16) {  
	   return true;
	 }
	 
	 return false;
	}
	  
	  /**
	   * True for SCP ids 1 and 2.
	   */
	  private boolean isScpOneOrTwo(){
			int scp = getScpId();
			 if(scp == 1 || scp == 2){
				 return true;
			 }
			 return false;
		}

	/**
	 * Falls back to the SCP's keys when none were copied. kvn and index must be 0x01-0x7F, whereas
	 * putKey also allows 0. P1 0x80 announces further parts and 0x00 marks the last; P2 is the key
	 * index.
	 */
	public void putKeyECC(int intact_kvn, OPKey[] newKeys, int newKvn, boolean isLast) {
		byte[] rs_result;

		if (newKeys == null || newKeys.length < 1 || newKeys[0] == null)
			throw new JCException(-3, null, "PutKeyECC: No key found");

		// When no copy exists yet, the keys are taken straight from the protocol.
		if (this.Kkek == null && this.K_dek == null && this.scpProtocol != null) {
			this.Kkek = this.scpProtocol.getKkek();
			this.K_dek = this.scpProtocol.getK_dek();
		}
		if (this.Kkek == null && this.K_dek == null)
			throw new JCException(-7, null, "No key encryption key. Session established ?");

		int kvn;
		int index;

		kvn = newKeys[0].getKeySet();
		index = newKeys[0].getKeyId();
		// Each value is masked to a byte after the sign check; for example, index 0x85 fails and
		// the message shows 133.
		if ((index <= 0) || ((index &= 0xFF) >= 0x80))
			throw new JCException(-3, null, "Illegal key index (01-7F): " + index);
		if ((kvn <= 0) || ((kvn &= 0xFF) >= 0x80))
			throw new JCException(-3, null, "Illegal key set version (01-7F): " + kvn);

		/* Construct the putkeyECC command */

		if (!isLast)
			setHeader(0x80, 0xD8, 0x80, index);
		else
			setHeader(0x80, 0xD8, 0x00, index);

		int pos = 5;
		// The key set version leads the data only when the first key is of type 0xC1 or 0xC2.
		if ((newKeys[0].keyType == 0xC2) || (newKeys[0].keyType == 0xC1))
			this.apdu[(pos++)] = ((byte) kvn);

		for (int k = 0; k < newKeys.length; k++) {

			if (newKeys[k] == null)
				throw new JCException(-3, null, "Key missing");

			if (newKeys[k].getKeySet() != kvn)
				throw new JCException(-3, null, "All keys must be in key set " + kvn);

			if (newKeys[k].getKeyId() != index + k)
				throw new JCException(-3, null, "Key are not sorted by index (lowest first)");

			// Type byte variant: 1 for SCP_02_15, 2 for SCP_02_0A, and 0 otherwise. The same
			// variant selects the encoding.
			int i = 0;
		  if ((getScpId() == SCP_02_15))
			  i = 1;
			if (getScpId() == SCP_02_0A) {
				i = 2;
			}
			this.apdu[(pos++)] = ((byte) (newKeys[k].getKeyType(i)));
			// Type 0xC2 material is prefixed with 04, so its length byte counts one more than the
			// material: 64 material bytes give a length byte of 65, then 04, then the encoding.
			if (newKeys[k].keyType == 0xC2) {
				this.apdu[(pos++)] = ((byte) (newKeys[k].material.length + 1));
				this.apdu[(pos++)] = 4;
			} else {
				this.apdu[(pos++)] = ((byte) newKeys[k].material.length);
			}
			pos = newKeys[k].encodeKey(this.apdu, pos, (this.Kkek != null) ? this.Kkek.getMaterial() : this.K_dek, i);
		}
		// The last part ends with a single 00 byte after the keys.
		if (isLast) {
			this.apdu[(pos++)] = 0;
		}
		rs_result = sendAPDU(pos - 5, 0);
		JCUtil.check9000(rs_result);
		// Only the key set version of a longer answer is checked; no check values are compared.
		if ((rs_result.length > 2) && (((rs_result[0] & 0xFF) != ((byte) kvn)))) {
			throw new JCException(-4, rs_result, "wrong key set version");
		}

	}

	/**
	 * 0 when no protocol is set.
	 */
	private int getScpId() {
		if (this.scpProtocol != null)
			return this.scpProtocol.getSCP();
		return 0;
	}

	/**
	 * Constructor for the OPApplet from a card object, AID, and privileges.
	 * 
	 * @param card
	 *            Card object to run <code>this</code> on.
	 * @param _aid
	 *            AID bytes to use.
	 * @param _aidOffset
	 *            Offset within <code>_aid</code> of the AID.
	 * @param _aidLength
	 *            Length of the AID within <code>_aid</code>.
	 * @param _state
	 *            Initial state of the applet.
	 * @param privs_byte1
	 *            Initial privileges 8 bits of the applet (Security Domain
	 *            privileges).
	 * @param privs_byte2
	 *            Initial privileges 8 bits of the applet (application level
	 *            privileges).
	 * @param privs_byte3
	 *            Initial privileges 8 bits of the applet (RFU low byte).
	 */
	public OPApplet(JCard card, byte[] _aid, int _aidOffset, int _aidLength, byte _state, byte privs_byte1,
			byte privs_byte2, byte privs_byte3) {
		super(card, _aid, _aidOffset, _aidLength);
		// Stored unsigned, so 0xFF becomes 255 rather than -1.
		this.state = _state & 0xFF;
		this.privs_byte1 = privs_byte1 & 0xFF;
		this.privs_byte2 = privs_byte2 & 0xFF;
		this.privs_byte3 = privs_byte3 & 0xFF;
	}

	/**
	 * Constructor for the OPApplet from a card object and AID.
	 * 
	 * @param card
	 *            Card object to run <code>this</code> on.
	 * @param _aid
	 *            AID bytes to use.
	 * @param _aidOffset
	 *            Offset within <code>_aid</code> of the AID.
	 * @param _aidLength
	 *            Length of the AID within <code>_aid</code>.
	 */
	public OPApplet(JCard card, byte[] _aid, int _aidOffset, int _aidLength) {
		super(card, _aid, _aidOffset, _aidLength);
	}

	/**
	 * Constructor for the OPApplet from a JCApplet instance.
	 * 
	 * @param applet
	 *            JCApplet instance.
	 */
	public OPApplet(JCApplet applet) {
		// Reuses the other applet's card and its full AID.
		super(applet.getCard(), applet.getAID(), 0, applet.getAID().length);
	}

	public OPApplet() {

	}

	public byte[] getSDCertificate(int certKeyVer, int certKeyId, byte[] priKeyPem) {

		// Cleared first, so any failure below leaves the later SCP11 steps blocked.
		getSDCertCommandExecution = false;

		JCShell.printJCShellDebugMessage(true, "+-------------------------+");
		JCShell.printJCShellDebugMessage(true, "|   GET-SD-CERT COMMAND   |");
		JCShell.printJCShellDebugMessage(true, "+-------------------------+");

		/* Create GET-DATA for extracting SD certificate */
		setHeader(0x80, 0xCA, 0xBF, 0x21);
		// GET DATA with tag BF21: Lc 6, then data A6 04 83 02 followed by the key id and key
		// version, then Le 0 at index 11.
		this.apdu[4] = 0x06;
		this.apdu[5] = (byte) 0xA6;
		this.apdu[6] = 0x04;
		this.apdu[7] = (byte) 0x83;
		this.apdu[8] = 0x02;
		this.apdu[9] = (byte) certKeyId;
		this.apdu[10] = (byte) certKeyVer;
		this.apdu[11] = 0x00;

		/* Send command and extract response */
		byte[] result = sendAPDU(6, 0);
		// Accepted only when the answer begins with BF 21 and has more than 3 bytes; otherwise the
		// certificate is reported as not obtained.
		if (result != null && result.length > 3 && result[0] == (byte) 0xBF && result[1] == (byte) 0x21) {
			this.getCard().getTerminal().setLastResponse(result);
			JCShell.setReturnValue(Util.byteArrayToHexString(result));
			JCShell.printJCShellDebugMessage(true,
					"GET-DATA CERT.SD.ECKA response  :: " + Util.byteArrayToHexString(result));

			/* Check 9000 and extract response data. */
			JCUtil.check9000(result);
			// The value under the first two-byte tag is the certificate returned to the caller.
			TlvParser parser = new TlvParser(result, true);
			byte[] certificate = parser.getNextTagValue(parser.getNextTwoByteTag());

			/* Parse received certificate. */
			CertificateECKA certInstance = null;
			try {
				certInstance = new CertificateECKA(null, certificate);
			} catch (Exception e) {
				throw new JCException(-4, null, "Failed to parse SD certificate.\n"
						+ e.getMessage());
			}

			// Verifying Signature of the SD certificate
			if (priKeyPem == null)
				priKeyPem = Util.hexStringToByteArray(JCShell.getVariable(PK_CA_KLCC_ECDSA));
			// Verification uses the passed key or, when it is null, the hex value of the
			// PK.CA-KLCC.ECDSA shell variable.
			if (priKeyPem == null)
				throw new JCException(-8, null,
						"OCE :: Public key ('PK.CA-KLCC.ECDSA') of the CA-KLCC used for verifying SD certificates not available.");
			
			JCShell.printJCShellDebugMessage(true, "CERT.SD.ECKA Data :: ");
			JCShell.printJCShellDebugMessage(true, certInstance.toString());
			
			// The static SD certificate for SCP11, the flag, the key version and the key id are
			// set only after verification returns.
			certInstance.verifyECKACertificate(priKeyPem);
			SCPversion11.setSdCertificate(certInstance);
			getSDCertCommandExecution = true;
			this.scp11Kvn = certKeyVer;
			this.scp11Kid = certKeyId;
			return certificate;
		} else {
			throw new JCException(-4, null, "Failed to get valid certificate.");
		}
	}

	public byte[] createOceCertificate(byte[] pkKey, byte[] serial, byte[] caId, byte[] subjectId, byte[] keyUsage,
			byte[] effectiveDate, byte[] expirationDate, Object oid, byte[] discretionaryData, boolean isBer,
			byte[] pkValue, byte[] curveName, byte[] refPublicKeyOfCa, byte[] pk_ca_klcc) {

		// Signs only when pk_ca_klcc is given. Either way the certificate becomes the static OCE
		// certificate for SCP11, and its TLV form is returned.
		CertificateECKA oceCert = new CertificateECKA(pkKey, serial, caId, subjectId, keyUsage, effectiveDate,
				expirationDate, null, discretionaryData, isBer, pkValue, curveName, refPublicKeyOfCa);
		if (pk_ca_klcc != null)
			oceCert.signCertificate(pk_ca_klcc);
		SCPversion11.setOceCertificate(oceCert);
		return oceCert.getCertificateAsTlvStructure();
	}

	/**
	 * This method gives APDU to perform security operation
	 * 
	 * @param p1
	 *            Signing algorithm of OCE ..(ECDSA = $11)
	 * @param p2
	 *            Usage qualifier of the OCE Certificate (Verification only =
	 *            $10)
	 * @param oceCertTlvValue
	 *            Certificate of the OCE as per SCP11b (Digital Signature)
	 * @param ECKAPrivateKey
	 *            OCE certificate private key (SK.OCE.ECKA)
	 */
	public void performSecurityOperation(int p1, int p2, byte[] oceCertTlvValue, byte[] ECKAPrivateKey) {

		// Requires a verified SD certificate from getSDCertificate.
		if (this.getSDCertCommandExecution == false) {
			throw new JCException(-7, null,
					"get-sd-cert shall be executed before PERFORM SECURITY OPERATION command.");
		} else {
			// Reset first, so a failed operation blocks mutualAuthenticate until an operation
			// succeeds.
			this.securityOpDone = false;
			byte[] oceCertTlv = null;
			// without a given certificate it is built from the shell variables
			if (oceCertTlvValue == null) {
				SCPversion11.setOceCertificate(populateOCECertificateAndKeyValues());
				oceCertTlv = SCPversion11.getOceCertificate().getCertificateAsTlvStructure();
			} else {
				oceCertTlv = oceCertTlvValue;
				// Extract details from OCE certificate
				if (ECKAPrivateKey == null)
					throw new JCException(-8, null,
							"Please provide OCE Certificate private key (SK.OCE.ECKA).");
				else {
					CertificateECKA oceCert = null;
					try {
						// A given TLV needs the OCE private key. Both paths build the static OCE
						// certificate that SCP11 uses, and parse failures are reported as an
						// invalid TLV.
						oceCert = new CertificateECKA(ECKAPrivateKey, oceCertTlvValue, 7);
						SCPversion11.setOceCertificate(oceCert);
					} catch (Exception e) {
						throw new JCException(-8, null, "Invalid OCE certificate TLV.");
					}
				}
			}

			byte[] rs = sendSecurityOperationApdu(p1, p2, oceCertTlv);
			checkSecurityOperationStatus(rs);
			this.securityOpDone = true;
		}
	}

	private byte[] sendSecurityOperationApdu(int p1, int p2, byte[] oceCertTlv) {
		// The certificate TLV goes in one short APDU: its length as a single Lc byte, the TLV at
		// offset 5 and Le 0 after it.
		byte[] crtTlv = oceCertTlv;
		int crtTlvLen = crtTlv.length;
		setHeader(0x80, 0x2A, p1, p2);
		this.apdu[4] = (byte) crtTlvLen;
		System.arraycopy(crtTlv, 0, this.apdu, 5, crtTlvLen);
		this.apdu[5 + crtTlvLen] = (byte) 0x00;
		return sendAPDU(crtTlvLen, 0);
	}

	private void checkSecurityOperationStatus(byte[] rs) {
		// Only the first two bytes are read, so these status words match only when the answer is
		// the bare status word.
		if (rs[0] == 0x66 && rs[1] == 0x00)
			throw new JCException(-5, rs, "Verification of the certificate failed");
		else if (rs[0] == 0x66 && rs[1] == 0x40)
			throw new JCException(-5, rs, "Certificate not in whitelist");
		else if (rs[0] == 0x6A && rs[1] == (byte) 0x80)
			throw new JCException(-5, rs, "Incorrect values in command data");
		else if (rs[0] == 0x6A && rs[1] == (byte) 0x88)
			throw new JCException(-5, rs,
					"Referenced PK.CA-KLOC.ECDSA (Public key of OCE used for signature operation) not found");
		else if (rs[0] == (byte) 0x90 && rs[1] == 0x00)
			return;
		else
			throw new JCException(-5, rs, "Perform Security Operation Failed.");
	}

	/**
	 * This method gives APDU to perform mutual authentication with SCP11.
	 * 
	 * @param p1
	 *            SCP Info - use p2.
	 * @param p2
	 *            SCP Info (NO-RMAC = $00, RMAC = $01)
	 * @param hostId
	 *            ID of an OCE
	 * @param oceCertTlv
	 *            Certificate of the OCE as per SCP11b (Digital Signature)
	 * @param skOceEcka
	 *            SK.OCE.ECKA is used as privateKey of OCE for mutually
	 *            authenticating to SD using SCP11.
	 */
	public void mutualAuthenticate(int p1, int p2, byte[] hostId, byte[] oceCertTlv, byte[] skOceEcka) {

		// Needs a successful PERFORM SECURITY OPERATION.
		if (this.securityOpDone == false) {
			throw new JCException(-7, null,
					"PERFORM SECURITY OPERATION command shall be executed before MUTUAL AUTHENTICATE command.");
		} else {

			// A fresh SCPversion11 replaces any earlier protocol, initialised with the key version
			// and id saved by getSDCertificate. From then on sendAPDU hands every command to it.
			this.scpProtocol = new SCPversion11(p2);
			this.scpProtocol.init(scp11Kvn, scp11Kid, this.apdu);
			SCPversion11 scp11Protocol = (SCPversion11) this.scpProtocol;
			// Gives the protocol a back reference to this applet before authentication starts.
			scp11Protocol.applet = this;
			scp11Protocol.mutualAuthenticate(p1, p2, hostId, oceCertTlv, skOceEcka);
			this.K_m = this.scpProtocol.getK_m();
			this.K_ea = this.scpProtocol.getK_ea();
			this.K_dek = this.scpProtocol.getK_dek();
			this.Kkek = this.scpProtocol.getKkek();
		}
	}

	/**
	 * This method gives APDU to perform internal authentication with SCP11.
	 * 
	 * @param p1
	 *            SCP Info - use p2.
	 * @param p2
	 *            SCP Info (NO-RMAC = $00, RMAC = $01)
	 * @param hostId
	 *            ID of an OCE
	 * @param oceCertTlvValue
	 *            Certificate of the OCE as per SCP11b (Digital Signature)
	 * @param skOceEcka
	 *            SK.OCE.ECKA is used as privateKey of OCE for internally
	 *            authenticating to SD using SCP11.
	 */
	public void internalAuthenticate(int p1, int p2, byte[] hostId, byte[] oceCertTlvValue, byte[] skOceEcka) {

		// Unlike mutualAuthenticate, this needs only the SD certificate, not a PERFORM SECURITY
		// OPERATION.
		if (this.getSDCertCommandExecution == false) {
			throw new JCException(-7, null,
					"get-sd-cert shall be executed before INTERNAL AUTHENTICATE command.");
		} else {
			this.scpProtocol = new SCPversion11(p2);
			this.scpProtocol.init(scp11Kvn, scp11Kid, this.apdu);
			SCPversion11 scp11Protocol = (SCPversion11) this.scpProtocol;
			scp11Protocol.applet = this;
			scp11Protocol.internalAuthenticate(p1, p2, hostId, oceCertTlvValue, skOceEcka);
			this.K_m = this.scpProtocol.getK_m();
			this.K_ea = this.scpProtocol.getK_ea();
			this.K_dek = this.scpProtocol.getK_dek();
			this.Kkek = this.scpProtocol.getKkek();
		}
	}

	/**
	 * Builds the OCE certificate from the shell variables and signs it.
	 * 
	 * @return the signed OCE certificate
	 */
	public static CertificateECKA populateOCECertificateAndKeyValues() {

		byte[] pkCaKlcc = null;
		byte[] pkCaKloc = null;
		byte[] serial = null;
		byte[] caid = null;
		byte[] subjectID = null;
		byte[] keyUsage = null;
		byte[] efferctiveDate = null;
		byte[] expirationDate = null;
		byte[] oid = null;
		byte[] discretionaryData = null;
		byte[] pkx = null;
		byte[] pky = null;
		byte[] keyAlgoCurve = null;
		int nextProcess = 0;
		byte[] skOceEcka = null;
		boolean isBer = false;

		// Each variable is read as hex; a variable that yields null counts as missing.
		pkCaKlcc = Util.hexStringToByteArray(JCShell.getVariable(PK_CA_KLCC_ECDSA));
		pkCaKloc = Util.hexStringToByteArray(JCShell
				.getVariable(skCaKlocEcdsa));

		serial = Util.hexStringToByteArray(JCShell.getVariable(certOceSerial));
		caid = Util.hexStringToByteArray(JCShell.getVariable(certOceCaid));
		subjectID = Util.hexStringToByteArray(JCShell.getVariable(certOceSubjectId));
		keyUsage = Util.hexStringToByteArray(JCShell.getVariable(certOceKeyUsage));
		efferctiveDate = Util
				.hexStringToByteArray(JCShell.getVariable(certOceEffectiveDate));
		expirationDate = Util.hexStringToByteArray(JCShell.getVariable(certOceExpirationDate));
		oid = Util.hexStringToByteArray(JCShell.getVariable(certOceCaseCdomImageNumber));
		discretionaryData = Util.hexStringToByteArray(JCShell.getVariable(certOceDiscretionaryData));
		pkx = Util.hexStringToByteArray(JCShell.getVariable(pkxOceEcka));
		pky = Util.hexStringToByteArray(JCShell.getVariable(pkyOceEcka));
		keyAlgoCurve = Util.hexStringToByteArray(JCShell.getVariable(certOceCurve));
		// The BER format is chosen when the format variable equals BER, ignoring case; any other
		// or missing value gives false.
		isBer = "BER".equalsIgnoreCase(JCShell.getVariable(certOceDiscretionaryDataFormat));
		skOceEcka = Util.hexStringToByteArray(JCShell.getVariable(CERT_OCE_PRIVATEKEY));

		// Everything except the image number and the data format must be present to build the
		// certificate.
		if (!(pkCaKlcc == null || pkCaKloc == null || serial == null || caid == null || subjectID == null
				|| keyUsage == null || efferctiveDate == null || expirationDate == null || discretionaryData == null
				|| pkx == null || pky == null || keyAlgoCurve == null || skOceEcka == null)) {
			// The public key is the uncompressed point 04 || x || y; for example, 32-byte
			// coordinates give 65 bytes.
			ByteBuffer pkBuffer = ByteBuffer.allocate(1+pkx.length+pky.length);
			pkBuffer.put((byte)0x04);
			pkBuffer.put(pkx);
			pkBuffer.put(pky);
			byte[] pkDataValue = pkBuffer.array();
			CertificateECKA certInstance = new CertificateECKA(skOceEcka, serial, caid, subjectID, keyUsage,
					efferctiveDate, expirationDate, oid, discretionaryData, isBer, pkDataValue, keyAlgoCurve, null);
			// Signed with the SK.CA-KLOC.ECDSA value; the PK.CA-KLCC.ECDSA value is only required
			// to be present.
			certInstance.signCertificate(pkCaKloc);
			return certInstance;
		} else {
			// Every absent variable is listed, including the image number and the format, before
			// the error is thrown.
			JCShell.error("Below is list of variables which are not found.");
			if (pkCaKlcc == null)
				JCShell.error(PK_CA_KLCC_ECDSA);
			if (pkCaKloc == null)
				JCShell.error(skCaKlocEcdsa);
			if (serial == null)
				JCShell.error(certOceSerial);
			if (caid == null)
				JCShell.error(certOceCaid);
			if (subjectID == null)
				JCShell.error(certOceSubjectId);
			if (keyUsage == null)
				JCShell.error(certOceKeyUsage);
			if (efferctiveDate == null)
				JCShell.error(certOceEffectiveDate);
			if (expirationDate == null)
				JCShell.error(certOceExpirationDate);
			if (oid == null)
				JCShell.error(certOceCaseCdomImageNumber);
			if (discretionaryData == null)
				JCShell.error(certOceDiscretionaryData);
			if (JCShell.getVariable(certOceDiscretionaryDataFormat) == null)
				JCShell.error(certOceDiscretionaryDataFormat);
			if (pkx == null)
				JCShell.error(pkxOceEcka);
			if (pky == null)
				JCShell.error(pkyOceEcka);
			if (skOceEcka == null)
				JCShell.error(CERT_OCE_PRIVATEKEY);
			if (keyAlgoCurve == null)
				JCShell.error(certOceCurve);
			throw new JCException(-8, null,
					"Please define PK.CA-KLCC.ECDSA, SK.CA-KLOC.ECDSA & CERT.OCE.ECKA variables before initializing SCP11 session.");
		}

	}

}
