package com.ralvelor.id.jc;

import com.ralvelor.exception.NXPCryptoException;
import com.ralvelor.id.jc.tools.CryptoUtils;
import com.ralvelor.id.jc.tools.Util;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SCP 02 wrapping with mode constants 3 to 10: C-MAC, command data encryption, R-MAC, session key
 * derivation, card cryptogram check and building the External Authenticate APDU.
 */
public class SCPversion02 extends SCP{
	/*Constants*/
	static final public int SCP_02_04			= 3;
	/**
	 * SCP 02, implementation '05'.
	 **/
	static final public int SCP_02_05			= 4;
	static final public int SCP_02_0A			= 5;
	static final public int SCP_02_0B			= 6;
	/**
	 * SCP 02, implementation '14'.
	 */
	static final public int SCP_02_14				= 7;
	public static final int SCP_02_15 = 8;
	/**
	 * SCP 02, implementations '<tt>1A</tt>' and '<tt>1B</tt>'.
	 */
	static final public int SCP_02_1A = 9; static final public int SCP_02_1B = 10;
	/**
	 * Security level bit for R-MAC.
	 */
	static final public int APDU_RMAC = 0x10;
	/**
	 * SCP protocol version.
	 */
	private static final int SCP02_ID = 0x02;

	/**
	 * Instance of the CryptoUtils class which contains a collection of cryptographic utility methods
	 */
	private CryptoUtils cryptoUtils;

	/**
	 * Initialize an SCPversion02 object in mode {@link #SCP_02_15}
	 */    
	public SCPversion02(){
		scpOption = SCP_02_15;
		protocolId = SCP02_ID;
		// If CryptoUtils cannot be created, the object still exists with cryptoUtils null.
		try {
			/*Create an instance of CryptoUtils class*/
			cryptoUtils = new CryptoUtils();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialize an SCPversion02 object 
	 * @param scpMode SCP mode
	 */    
	public SCPversion02(int scpMode) {
		// Only modes 3 to 10 are accepted.
		if (scpMode < SCP_02_04 || scpMode > SCP_02_1B)
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		scpOption = scpMode;
		protocolId = SCP02_ID;
		try {
			/*Create an instance of CryptoUtils class*/
			cryptoUtils = new CryptoUtils();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
   /**
    * Sets a secure channel protocol with id {@code scpMode}.
    *
    * @param scpMode Id of the channel protocol to use.
    * Must be greater than or equals to 3 and less than or equals to 10.
    * <br>For known scp modes, see the following constants:
    * {@link #SCP_02_04},  {@link #SCP_02_05},{@link #SCP_02_0A},
    * {@link #SCP_02_0B}, {@link #SCP_02_14}, {@link #SCP_02_15},
    * {@link #SCP_02_1A} and {@link #SCP_02_1B}.
    * @exception JCException if an invalid SCP mode is specified.
    */
	@Override
	public void setSCP(int scpMode) {
		if (scpMode < SCP_02_04 || scpMode > SCP_02_1B)
			throw new JCException(-3, null, "Invalid SCP mode specified.");
		scpOption = scpMode;
	}

	@Override
	public byte[] sendAPDU(int payloadLength, int nle) {
		int rmacDataOffset = 4;
		byte keySetVersion = 0;
		// In modes 0A, 0B, 1A and 1B a session is opened here when sessionState is 0. The key set version
		// comes from GET DATA E0 and the sequence counter from GET DATA C1.
		if ((sessionState == 0) && (scpOption == SCP_02_0A || scpOption == SCP_02_0B || scpOption == SCP_02_1A || scpOption == SCP_02_1B)) { // auto establish C-MAC session
			byte[] response, pending = applet.apdu.clone(); // the command to send, restored below
			// get list of keysets and their version numbers
			applet.setHeader(0x80, 0xCA, 0, 0xe0);
			applet.apdu[4] = 0;
			response = applet.getCard().send(0, applet.apdu, 0, 5);

			// A response of 6 bytes or less leaves key set version 0. Otherwise the version is
			// read at index 6 when the first byte is 0, else at index 5.
			if (response.length > 6)
				keySetVersion = response[response[0] == 0 ? 6 : 5];

			OPKey[] defaultKeys;
			defaultKeys = getSCPKeys(keySetVersion, false);

			// determine sequence number
			applet.setHeader(0x80, 0xCA, 0, 0xC1); // get sequence number
			applet.apdu[4] = 0;
			response = applet.getCard().send(0, applet.apdu, 0, 5);
			JCUtil.check9000(response);
			// The counter bytes at indexes 3 and 4, together with the status word, need at least 7
			// bytes.
			if (response.length < 7)
				throw new JCException(-4, response, "Reading sequence counter failed.");
			generateSessionKeys(defaultKeys, response[3], response[4]);

			// construct C-APDU filled with select APDU
			byte[] aid = applet.getAID();
			System.arraycopy(aid, 0, applet.apdu, 0, aid.length);
			// Only the AID bytes are placed here, then padded. A 7-byte AID gives 0x80 at index 7
			// and pos 8; a 9-byte AID gives pos 16.
			int pos = aid.length;
			applet.apdu[pos++] = (byte) 0x80; // padding
			while (pos % 8 != 0)
				applet.apdu[pos++] = 0;

			JCUtil.arrayFill(cmacIcv, 0, 8, (byte) 0); // clear ICV, then MAC the select APDU to advance it
			try {
				cmacIcv = desCrypto.calculateCmac(Util.arraySlice(applet.apdu, 0, pos), cmacKey,
						cmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			}
			// R-MAC chaining starts from the same padded block, taken under rmacKey with a zero ICV.
			rmacIcv = new byte[8]; // R-MAC ICV at start of the session
			JCUtil.arrayFill(rmacIcv, 0, 8, (byte) 0x00);
			try {
				rmacIcv = desCrypto.calculateCmac(Util.arraySlice(applet.apdu, 0, pos), rmacKey,
						rmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null,
						"Failed to calculate R-MAC.");
			}
			currentLevel = 0x81; // C-MAC with encrypted ICV
			sessionState = 2;
			levelMask = 0xD3; // supported security level mask
			System.arraycopy(pending, 0, applet.apdu, 0, pending.length);
		}
		if ((currentLevel & APDU_RMAC) != 0) { // prepare RMAC
			if (rmacData == null || rmacData.length < 600) // SCP.getCmdApdu keeps rmacData as the bare command
				rmacData = new byte[600];
			// Bit 0x04 is set on the APDU that is sent, while the copy kept in rmacData has its three low
			// CLA bits cleared, so the R-MAC input does not depend on them.
			applet.apdu[0] |= 4; // modify cmd byte, bit '3'
			System.arraycopy(applet.apdu, 0, rmacData, 0, 4);
			rmacData[0] &= 0xf8; // cmd byte, bit 1,2,3
			// Without command data, the R-MAC input carries Lc 0 and the response length goes at
			// index 5.
			if (payloadLength >= 0) {
				rmacData[4] = (byte) payloadLength;
				System.arraycopy(applet.apdu, 5, rmacData, 5, payloadLength);
				rmacDataOffset = 5 + payloadLength;
			}
			else
			{
				rmacData[4] = 0;
				rmacDataOffset++;
			}
		}
		// A MAC or encryption needs a data field, so a command without data is sent with Lc 0.
		if (payloadLength < 0 && (currentLevel & 3) != 0) // no data, but CMAC or ENC! use Lc = 0
			payloadLength = 0;
		// The limit is checked before padding, encryption and the 8 MAC bytes are added.
		if (payloadLength > getMaxPayload())
			throw new JCException(-3, null,"Maximum command " +	"data length (" +payloadLength +") exceeded. Maximum allowed command "+ "data length = " +getMaxPayload());

		if ((currentLevel & 0x01) != 0) { // prepare CMAC
			if (cmacKey == null)
				throw new JCException(-7, null,
						"No session key for C-MAC generation");
			// The MAC input is the header plus the data, padded with 0x80 and zeros to a multiple
			// of 8 counted from the start of the APDU. Example: 3 data bytes put 0x80 at index 8
			// and zeros up to index 15, so pos ends at 16.
			int pos = 5 + payloadLength;
			applet.apdu[pos++] = (byte) 0x80; // APDU padding
			while (pos % 8 != 0)
				applet.apdu[pos++] = 0;
			// With 0x80 set and 0x40 clear, the previous MAC is chained. Modes 14, 15, 1A and 1B
			// encrypt it with DES ECB under the first 8 bytes of cmacKey. Among the other modes only
			// scpOption == 2 encrypts it, under the whole of cmacKey, and the rest reuse it as it is.
			// Otherwise a zero ICV is used and 0x40 is cleared.
			if ((currentLevel & 0x80) != 0 && (currentLevel & 0x40) == 0) { // ICV encryption
				if (scpOption != SCP_02_14 && scpOption != SCP_02_15 && scpOption != SCP_02_1A && scpOption != SCP_02_1B) {
					if (scpOption == 2) {
						try {
							cmacIcv = desCrypto.encrypt(cmacKey, cmacIcv, "ECB", cmacIcv);
						} catch (NXPCryptoException e) {
							throw new JCException(-8, null, "Failed to encrypt ICV.");
						}
					}
				} else {
					if (cmacIcv == null)
						cmacIcv = new byte[8];
					try {
						cmacIcv = desCrypto.encrypt(Util.arraySlice(cmacKey, 0, 8), cmacIcv, "ECB",
								cmacIcv);
					} catch (NXPCryptoException e) {
						throw new JCException(-8, null, "Failed to encrypt ICV.");
					}
				}
			} else {
				// use "ICV set to zero"
				cmacIcv = new byte[8];
				JCUtil.arrayFill(cmacIcv, 0, 8, (byte) 0x00);
				currentLevel &= ~0x40;
			}

			// Modes 3, 4, 7 and 8 are SCP_02_04, SCP_02_05, SCP_02_14 and SCP_02_15. For them the
			// header is changed before the MAC is taken, so the MAC covers CLA with bit 0x04 set
			// and an Lc already raised by the 8 MAC bytes. Example: 3 data bytes give Lc 0x0B in
			// the MAC input.
			if (scpOption == 1 || scpOption == 2 || scpOption == 3 || scpOption == 4 || scpOption == 7 || scpOption == 8) { // MAC is calculated over the modified APDU
				applet.apdu[0] |= 4; // modify cmd byte, bit '3'
				applet.apdu[4] = (byte) (payloadLength + 8);
			} else { applet.apdu[0] &= ~4; applet.apdu[4] = (byte) payloadLength; } // unmodified APDU: as before the R-MAC bit, own Lc
			byte orgCC = applet.apdu[0]; // CLA
			// The two low CLA bits are cleared only in the MAC input, and CLA is restored from
			// orgCC afterwards, so these bits do not affect the MAC.
			applet.apdu[0] &= 0xfc; // cmd byte bit 1,2
			if (cmacIcv == null)
				cmacIcv = new byte[8];

			try {
				cmacIcv = desCrypto.calculateCmac(Util.arraySlice(applet.apdu, 0, pos), cmacKey,
						cmacIcv); // sign over APDU
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			}

			applet.apdu[0] = orgCC; // CLA reset
			// Modes 5, 6, 9 and 10 are SCP_02_0A, SCP_02_0B, SCP_02_1A and SCP_02_1B. Their MAC
			// covers the header as it was, and only the APDU that is sent gets bit 0x04 and Lc
			// plus 8.
			if (scpOption == 5 || scpOption == 6 || scpOption == 9 || scpOption == 10) { // MAC was calculated over the unmodified APDU
				applet.apdu[0] |= 4; // modify cmd byte, bit '3'
				applet.apdu[4] = (byte) (payloadLength + 8);
			}
		}
		// Encryption runs after the MAC, so the MAC covers the plaintext. Padding is always added,
		// even to a full block: 8 data bytes become 16, and an empty field becomes 8.
		if ((currentLevel & 0x02) != 0 && payloadLength >= 0) { // prepare DATA encryption
			if (encKey == null) {
				throw new JCException(-7, null,
						"No session key for command data encryption");
			}
			applet.apdu[5 + payloadLength++] = (byte) 0x80; // apply padding
			while (payloadLength % 8 != 0)
				applet.apdu[5 + payloadLength++] = 0;
			try {
				byte[] enc = desCrypto.encrypt(encKey, Util.arraySlice(applet.apdu, 5, payloadLength), "CBC");
				System.arraycopy(enc, 0, applet.apdu, 5, enc.length);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to encrypt APDU.");
			}
		}
		// The MAC goes after the possibly encrypted data, so the sent Lc is the encrypted length
		// plus 8. In the header-modifying modes the MAC input carried the plaintext length plus 8
		// instead.
		if ((currentLevel & 0x01) != 0) {
			// finalize CMAC
			System.arraycopy(cmacIcv, 0, applet.apdu, 5 + payloadLength, 8); // add to data field
			payloadLength += 8; // update dataLength
		}
		if (payloadLength >= 0) {
			applet.apdu[4] = (byte) payloadLength;
		}
		// Without data the APDU is only the 4 header bytes. Le, when nle is not negative, follows
		// as one byte.
		int pos = payloadLength < 0 ? 4 : 5 + payloadLength;
		if (nle >= 0) {
			applet.apdu[pos++] = (byte) nle;
		}
		byte[] response = applet.getCard().send(0, applet.apdu, 0, pos);
		applet.getCard().getTerminal().setLastResponse(response);
		// With R-MAC on, a 9000 reply needs at least 8 MAC bytes plus the status word. Any 2-byte
		// reply is returned without a MAC check.
		if ((currentLevel & APDU_RMAC) != 0 && JCUtil.getStatus(response) == 0x9000 && response.length < 10)
			throw new JCException(-7, null, "Malformed response, R-MAC expected");
		if (response.length == 2)
			return response;
		if ((currentLevel & APDU_RMAC) != 0) { // verify R-MAC
			if (rmacKey == null) {
				throw new JCException(-7, null,
						"No session key for R-MAC verification");
			}

			if (response.length < 10)
				throw new JCException(-7, null, "Malformed response, R-MAC expected");

			// payloadLength is reused as the response data length. Example: a 14-byte response has
			// 4 data bytes, the MAC at indexes 4 to 11 and the status word at 12 and 13. The R-MAC
			// input then gets length 0x04, those 4 bytes, the status word and padding.
			rmacData[rmacDataOffset++] = (byte) (payloadLength = response.length - 10);
			System.arraycopy(response, 0, rmacData, rmacDataOffset, payloadLength);
			rmacDataOffset += payloadLength;
			rmacData[rmacDataOffset++] = response[response.length - 2];
			rmacData[rmacDataOffset++] = response[response.length - 1];
			rmacData[rmacDataOffset++] = (byte) 0x80; // APDU padding
			while (rmacDataOffset % 8 != 0)
				rmacData[rmacDataOffset++] = 0;
			if (rmacIcv == null)
				rmacIcv = new byte[8];
			try {
				rmacIcv = desCrypto.calculateCmac(Util.arraySlice(rmacData, 0, rmacDataOffset), rmacKey, rmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
			// The received MAC sits between the data and the status word, so it is compared at
			// offset payloadLength.
			if (JCUtil.cmp(rmacIcv, 0, response, payloadLength, 8) != 0)
				throw new JCException(-5, response, "R-MAC invalid");

			// R-MAC OK - rebuild response
			byte[] newResponse = new byte[payloadLength + 2];
			System.arraycopy(response, 0, newResponse, 0, payloadLength);
			newResponse[payloadLength] = response[response.length - 2];
			newResponse[payloadLength + 1] = response[response.length - 1];
			response = newResponse;
			applet.getCard().getTerminal().setLastResponse(response);
		}
		return response;
	}
	/**
	 * Sends the APDU in {@code applet.extLenApdu} as an extended length APDU, wrapped according to the current security level.
	 * With C-MAC the MAC is appended to the command data, with C-DECRYPTION the command data is encrypted.
	 * With R-MAC the MAC of the response is verified and removed from the returned response.
	 */
	@Override
	public byte[] sendExtendedLengthAPDU(int payloadLength, int nle) {
		int rmacDataOffset = 4;
		byte keySetVersion = 0;
		if ((sessionState == 0) && (scpOption == SCP_02_0A || scpOption == SCP_02_0B || scpOption == SCP_02_1A || scpOption == SCP_02_1B)) { // auto establish C-MAC session
			byte[] response;
			// get list of keysets and their version numbers
			applet.setHeader(0x80, 0xCA, 0, 0xe0);
			applet.apdu[4] = 0;
			response = applet.getCard().send(0, applet.apdu, 0, 5);

			if (response.length > 6)
				keySetVersion = response[response[0] == 0 ? 6 : 5];

			OPKey[] defaultKeys;
			defaultKeys = getSCPKeys(keySetVersion, false);

			// determine sequence number
			applet.setHeader(0x80, 0xCA, 0, 0xC1); // get sequence number
			applet.apdu[4] = 0;
			response = applet.getCard().send(0, applet.apdu, 0, 5);
			JCUtil.check9000(response);
			if (response.length < 7)
				throw new JCException(-4, response, "Reading sequence counter failed.");
			generateSessionKeys(defaultKeys, response[3], response[4]);

			// construct C-APDU filled with select APDU
			byte[] aid = applet.getAID();
			System.arraycopy(aid, 0, applet.apdu, 0, aid.length);
			int pos = aid.length;
			applet.apdu[pos++] = (byte) 0x80; // padding
			while (pos % 8 != 0)
				applet.apdu[pos++] = 0;

			JCUtil.arrayFill(cmacIcv, 0, 8, (byte) 0); // clear ICV, then MAC the select APDU to advance it
			try {
				cmacIcv = desCrypto.calculateCmac(Util.arraySlice(applet.apdu, 0, pos), cmacKey,
						cmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			}
			rmacIcv = new byte[8]; // R-MAC ICV at start of the session
			JCUtil.arrayFill(rmacIcv, 0, 8, (byte) 0x00);
			try {
				rmacIcv = desCrypto.calculateCmac(Util.arraySlice(applet.apdu, 0, pos), rmacKey,
						rmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null,
						"Failed to calculate R-MAC.");
			}
			currentLevel = 0x81; // C-MAC with encrypted ICV
			sessionState = 2;
			levelMask = 0xD3; // supported security level mask
		}
		if ((currentLevel & APDU_RMAC) != 0) { // prepare RMAC
			if (rmacData == null || rmacData.length < 600 + Math.max(payloadLength, 0))
				rmacData = new byte[600 + Math.max(payloadLength, 0)];
			applet.extLenApdu[0] |= 4; // modify cmd byte, bit '3'
			System.arraycopy(applet.extLenApdu, 0, rmacData, 0, 4);
			rmacData[0] &= 0xf8; // cmd byte, bit 1,2,3
			if (payloadLength >= 0) {
				setExtendedLc(rmacData, payloadLength);
				System.arraycopy(applet.extLenApdu, 7, rmacData, 7, payloadLength);
				rmacDataOffset = 7 + payloadLength;
			}
			else
			{
				rmacData[4] = 0;
				rmacDataOffset++;
			}
		}
		if (payloadLength < 0 && (currentLevel & 3) != 0) // no data, but CMAC or ENC! use Lc = 0
			payloadLength = 0;
		if (payloadLength > getMaxPayLoadForExtendedLengthApdu())
			throw new JCException(-3, null,"Maximum command " +	"data length (" +payloadLength +") exceeded. Maximum allowed command "+ "data length = " +getMaxPayLoadForExtendedLengthApdu());

		if ((currentLevel & 0x01) != 0) { // prepare CMAC
			if (cmacKey == null)
				throw new JCException(-7, null,
						"No session key for C-MAC generation");
			// The extended header is 7 bytes (CLA, INS, P1, P2, 00, Lc high, Lc low), so data and
			// padding start at index 7.
			int pos = 7 + payloadLength;
			applet.extLenApdu[pos++] = (byte) 0x80; // APDU padding
			while (pos % 8 != 0)
				applet.extLenApdu[pos++] = 0;
			if ((currentLevel & 0x80) != 0 && (currentLevel & 0x40) == 0) { // ICV encryption
				if (scpOption != SCP_02_14 && scpOption != SCP_02_15 && scpOption != SCP_02_1A && scpOption != SCP_02_1B) {
					if (scpOption == 2) {
						try {
							cmacIcv = desCrypto.encrypt(cmacKey, cmacIcv, "ECB", cmacIcv);
						} catch (NXPCryptoException e) {
							throw new JCException(-8, null, "Failed to encrypt ICV.");
						}
					}
				} else {
					if (cmacIcv == null)
						cmacIcv = new byte[8];
					try {
						cmacIcv = desCrypto.encrypt(Util.arraySlice(cmacKey, 0, 8), cmacIcv, "ECB",
								cmacIcv);
					} catch (NXPCryptoException e) {
						throw new JCException(-8, null, "Failed to encrypt ICV.");
					}
				}
			} else {
				// use "ICV set to zero"
				cmacIcv = new byte[8];
				JCUtil.arrayFill(cmacIcv, 0, 8, (byte) 0x00);
				currentLevel &= ~0x40;
			}

			if (scpOption == 1 || scpOption == 2 || scpOption == 3 || scpOption == 4 || scpOption == 7 || scpOption == 8) { // MAC is calculated over the modified APDU
				applet.extLenApdu[0] |= 4; // modify cmd byte, bit '3'
				setExtendedLc(applet.extLenApdu, payloadLength + 8);
			}
			byte orgCC = applet.extLenApdu[0]; // CLA
			applet.extLenApdu[0] &= 0xfc; // cmd byte bit 1,2
			if (cmacIcv == null)
				cmacIcv = new byte[8];
			try {
				cmacIcv = desCrypto.calculateCmac(Util.arraySlice(applet.extLenApdu, 0, pos), cmacKey,
						cmacIcv); // sign over APDU
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			}

			applet.extLenApdu[0] = orgCC; // CLA reset
			if (scpOption == 5 || scpOption == 6 || scpOption == 9 || scpOption == 10) { // MAC was calculated over the unmodified APDU
				applet.extLenApdu[0] |= 4; // modify cmd byte, bit '3'
				setExtendedLc(applet.extLenApdu, payloadLength + 8);
			}
		}
		if ((currentLevel & 0x02) != 0 && payloadLength >= 0) { // prepare DATA encryption
			if (encKey == null) {
				throw new JCException(-7, null,
						"No session key for command data encryption");
			}
			applet.extLenApdu[7 + payloadLength++] = (byte) 0x80; // apply padding
			while (payloadLength % 8 != 0)
				applet.extLenApdu[7 + payloadLength++] = 0;
			try {
				byte[] enc = desCrypto.encrypt(encKey, Util.arraySlice(applet.extLenApdu, 7, payloadLength), "CBC");
				System.arraycopy(enc, 0, applet.extLenApdu, 7, enc.length);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to encrypt APDU.");
			}
		}
		if ((currentLevel & 0x01) != 0)
		{ 
			// finalize CMAC
			System.arraycopy(cmacIcv, 0, applet.extLenApdu, 7 + payloadLength, 8); // add to data field
			payloadLength += 8; // update dataLength
		}
		// Byte 4 is 0, then a 2-byte Lc when there is data, then a 2-byte Le. Example: 300 data
		// bytes give 00 01 2C; with no data and nle 256 the tail is 00 01 00.
		int pos= 4;
		applet.extLenApdu[pos++] = 0;		
		if (payloadLength >= 0) {
			applet.extLenApdu[pos++] = (byte) ((payloadLength >> 8) & 0xff);
			applet.extLenApdu[pos++] = (byte) ((payloadLength >> 0) & 0xff);
			pos += payloadLength;
		}

		if (nle >= 0) {
			applet.extLenApdu[pos++] = (byte) ((nle >> 8) & 0xff);
			applet.extLenApdu[pos++] = (byte) ((nle >> 0) & 0xff);
		}
		byte[] response = applet.getCard().send(0, applet.extLenApdu, 0, pos);
		applet.getCard().getTerminal().setLastResponse(response);
		if ((currentLevel & APDU_RMAC) != 0 && JCUtil.getStatus(response) == 0x9000 && response.length < 10)
			throw new JCException(-7, null, "Malformed response, R-MAC expected");
		if (response.length == 2)
			return response;
		if ((currentLevel & APDU_RMAC) != 0) { // verify R-MAC
			if (rmacKey == null) {
				throw new JCException(-7, null,
						"No session key for R-MAC verification");
			}
			if (response.length < 10)
				throw new JCException(-7, null, "Malformed response, R-MAC expected");
			if (rmacData.length < rmacDataOffset + response.length + 8)
				rmacData = Arrays.copyOf(rmacData, rmacDataOffset + response.length + 8);
			rmacData[rmacDataOffset++] = (byte) (payloadLength = response.length - 10);
			System.arraycopy(response, 0, rmacData, rmacDataOffset, payloadLength);
			rmacDataOffset += payloadLength;
			rmacData[rmacDataOffset++] = response[response.length - 2];
			rmacData[rmacDataOffset++] = response[response.length - 1];
			rmacData[rmacDataOffset++] = (byte) 0x80; // APDU padding
			while (rmacDataOffset % 8 != 0)
				rmacData[rmacDataOffset++] = 0;
			if (rmacIcv == null)
				rmacIcv = new byte[8];
			try {
				rmacIcv = desCrypto.calculateCmac(Util.arraySlice(rmacData, 0, rmacDataOffset), rmacKey,
						rmacIcv);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null,
						"Failed to calculate R-MAC.");
			}

			if (JCUtil.cmp(rmacIcv, 0, response, payloadLength, 8) != 0)
				throw new JCException(-5, response, "R-MAC invalid");
			// R-MAC OK - rebuild response
			byte[] newResponse = new byte[payloadLength + 2];
			System.arraycopy(response, 0, newResponse, 0, payloadLength);
			newResponse[payloadLength] = response[response.length - 2];
			newResponse[payloadLength + 1] = response[response.length - 1];
			response = newResponse;
		}
		return response;
	}
	/**
	 * @param data data to be signed, the last 8 bytes are the final block
	 * @param key 16 byte key, first half for single DES encryption, second half for decryption
	 * @param ivbyte initial chaining vector
	 * @return 8 byte sign data
	 */
	private byte[] desMac(byte[] data, byte[] key, byte[] ivbyte){
		byte[] result = null;
		try {
			byte[] lastblock =Util.arraySlice(data, data.length-8, 8);
			byte[] firstBlocks = Util.arraySlice(data, 0,data.length-8);

			byte[] key1 = Arrays.copyOf(key, 8);
			byte[] key2 = Arrays.copyOfRange(key, 8, 16);
			// create 1st cipher: single-DES in CBC mode
			SecretKeySpec secretKeySpec1 = new SecretKeySpec(key1, "DES");
			Cipher desCipher = Cipher.getInstance("DES/CBC/NoPadding");
			desCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec1, new IvParameterSpec(ivbyte));

			// create 2nd cipher: single-DES in CBC mode
			SecretKeySpec secretKeySpec2 = new SecretKeySpec(key2, "DES");
			Cipher desCipher2 = Cipher.getInstance("DES/CBC/NoPadding");
			desCipher2.init(Cipher.DECRYPT_MODE, secretKeySpec2, new IvParameterSpec(ivbyte));

			desCipher.doFinal(firstBlocks);
			result = desCipher.doFinal(desCipher2.doFinal(desCipher.doFinal(lastblock)));
		} catch (Exception ex) {
		}			
		return result;
	}
	/**
	 * Opens (level 0x10) or closes (level 0) an R-MAC session.
	 * @param level 0x10 (R-MAC) or 0 (R-MAC session finished)
	 * @param term Terminal Capabilities
	 * @param tOffs Terminal Capabilities offset
	 * @param tLen Terminal Capabilities length
	 */
	@Override
	public void beginRMACSession(int level, byte[] term, int tOffs, int tLen) {
		if (sessionState == 0)
			throw new JCException(-7, null, "Secure channel (SCP 02) required.");
		if (level != APDU_RMAC && level != 0)
			throw new JCException(-3, null, "Invalid security level, R-MAC or non expected.");
		applet.setHeader(0x80, 0x7a, level, 0x01);
		// Without terminal capabilities the command has no data field.
		if (term == null || tLen <= 0) {
			tLen = -1;
		} else {
			System.arraycopy(term, tOffs, applet.apdu, 5, tLen);
		}
		JCUtil.check9000(sendAPDU(tLen, -1));
		// The flag is set only after the card accepts the command, so this response is not R-MAC
		// checked.
		if (level == APDU_RMAC)
			currentLevel |= APDU_RMAC;
	}
	/**
	 * End the R-MAC Session
	 */
	@Override
	public void endRMACSession() {
		if (sessionState == 0)
			throw new JCException(-7, null, "Command not allowed, no secure channel.");
		applet.setHeader(0x80, 0x78, 0, 3);
		int old_b = currentLevel;
		// The R-MAC flag is forced on for this one command so its response is checked. The old
		// value is restored on failure and the flag is cleared on success.
		currentLevel |= APDU_RMAC;
		try {
			JCUtil.check9000(sendAPDU(-1, 0));
		} catch (JCException ex) {
			currentLevel = old_b;
			throw ex;
		}
		currentLevel &= ~APDU_RMAC;
	}
	/**
	 * Builds 16-byte blocks of 01, a constant, msb, lsb and 12 zero bytes, and encrypts them in
	 * CBC with a zero ICV. The constants are 01 for cmacKey and 02 for rmacKey (both under keys[1]), 82
	 * for encKey under keys[0], and 81 for dekKey under keys[2]. Example: counter 00 2A gives 01 01 00 2A
	 * 00… for cmacKey. keys needs at least 3 entries.
	 */
	void generateSessionKeys(OPKey[] keys, byte msb, byte lsb) {
		/*
		 * SCP 02 calculation: derivation data is constant, sequence counter and zero padding.
		 */
		cmacKey = new byte[16];
		cmacKey[0] = 0x01;
		cmacKey[1] = 0x01;
		cmacKey[2] = msb;
		cmacKey[3] = lsb;
		rmacKey = new byte[16];
		System.arraycopy(cmacKey, 0, rmacKey, 0, 4);
		rmacKey[1] = 0x02;
		encKey = new byte[16];
		System.arraycopy(cmacKey, 0, encKey, 0, 4);
		encKey[1] = (byte) 0x82;

		dekKey = new byte[16];
		System.arraycopy(cmacKey, 0, dekKey, 0, 4);
		dekKey[1] = (byte) 0x81;

		// Zeroing cmacIcv here also resets the MAC chaining.
		if (cmacIcv == null)
			cmacIcv = new byte[8];
		try {
			JCUtil.arrayFill(cmacIcv, 0, 8, (byte) 0x00);
			cmacKey = desCrypto.encrypt(	keys[1].getMaterial(), cmacKey, "CBC", cmacIcv);
			rmacKey = desCrypto.encrypt(keys[1].getMaterial(), rmacKey, "CBC", cmacIcv);
			encKey = desCrypto.encrypt(keys[0].getMaterial(), encKey, "CBC", cmacIcv);
			dekKey = desCrypto.encrypt(keys[2].getMaterial(), dekKey, "CBC", cmacIcv);


		} catch (Exception ex) {
			throw new JCException(-8, null, "Failed to generate session keys.");

		}
	}

	/**
	 * Authenticate to the card with the current Java Card Application.
	 * @return 0 on success, otherwise the SCP identifier returned by the card.
	 */
	@Override
	public int initializeUpdate() {
		byte[] response = null;
		prepareInitializeUpdateAPDU();
		// Sends 8 bytes of command data with Le 0.
		response = sendAPDU(8,0);
		JCUtil.check9000(response);
		// Any protocol byte other than 0x02 is returned before processInitializeUpdateResponse
		// checks the length.
		if (response[11] != SCP02_ID)
			return response[11];
		processInitializeUpdateResponse(response);
		return 0;
	}
	@Override
	public void processInitializeUpdateResponse(byte[] response){
		byte [] cardcryptogram = null;
		JCUtil.check9000(response);
		// The response is 28 data bytes plus the status word. The key set version is at 10, the
		// protocol at 11, the sequence counter at 12 and 13, bytes 12 to 19 feed the cryptograms,
		// and the card cryptogram is at 20 to 27.
		if (response.length != 0x1E) // sw+28
			throw new JCException(-4, response, "Wrong R-APDU length");

		if (response[11] == SCP02_ID) {
			protocolId = SCP02_ID;
		}
		// A preset keySet must match the card's key set version; a zero keySet adopts it.
		if (keySet != 0) { 
			if (response[10] != (byte) keySet) {
				throw new JCException(-4, response, "Key set version mismatch");
			}
		} 
		else { 
			keySet = response[10] & 0xFF; 
		}
		// Version 0xFF in modes 3 and up makes getSCPKeys fall back to the initial key.
		if (keySet == 0xFF && scpOption >= SCP_02_04 )
		{
			this.initKey = true;
		}				
		else
		{
			this.initKey = false;
		}
		OPKey[] defaultKeys = getSCPKeys(keySet,this.initKey);
		generateSessionKeys(defaultKeys, response[12], response[13]);
		byte[] data = new byte[24];
		System.arraycopy(applet.apdu, 5, data, 0, 8);
		// When reuseHostChallenge is set, the stored savedHostChallenge is reused as the host challenge, written back into the
		// APDU, and the flag is cleared. Otherwise the host challenge just sent is kept in savedHostChallenge.
		if( !this.reuseHostChallenge )
		{
			System.arraycopy(applet.apdu, 5, data, 0, 8); 
			savedHostChallenge = new byte[8]; 
			System.arraycopy(applet.apdu, 5, savedHostChallenge, 0, 8);					

		}
		else
		{
			System.arraycopy(savedHostChallenge, 0, data, 0, 8);
			System.arraycopy(savedHostChallenge, 0, applet.apdu, 5, 8);		
			reuseHostChallenge = false;
		}
		// The 24-byte input is the host challenge, then response bytes 12 to 19, then 0x80 and
		// zeros. The last CBC block under encKey with a zero ICV must equal response bytes 20 to 27.
		System.arraycopy(response, 12, data, 8, 8);
		data[16] = (byte) 0x80; // padding
		if (cmacIcv == null)
			cmacIcv = new byte[8];
		JCUtil.arrayFill(cmacIcv, 0, 8, (byte) 0);
		try {
			cardcryptogram = desCrypto.encrypt(encKey, data, "CBC", cmacIcv);
			// cmacIcv keeps this computed cryptogram afterwards.
			cmacIcv = Util.arraySlice(cardcryptogram, cardcryptogram.length - 8, 8);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, "Failed to calculate Card Cryptogram for verification.");
		}

		if (JCUtil.cmp(response, 20, cmacIcv, 0, 8) != 0)
			throw new JCException(-5, response, "Card cryptogram invalid");
		hostCryptogram = new byte[8];
		// The second cryptogram swaps the two halves and keeps the same padding. hostCryptogram starts as a
		// zero ICV and ends up holding the last CBC block.
		System.arraycopy(response, 12, data, 0, 8);
		System.arraycopy(applet.apdu, 5, data, 8, 8); 

		try {
			byte[] encrypData = desCrypto.encrypt(encKey, data, "CBC", hostCryptogram);
			hostCryptogram = Util.arraySlice(encrypData, encrypData.length - 8, 8);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, "Failed to calculate host challenge.");
		}
		levelMask = 0xD3; // supported security level mask
		// getExternalAuthenticationAPDU requires sessionState to be 1.
		sessionState = 1;
	}

	/**
	 * Returns the set of keys for the applet. In the modes using the fallback, or if {@code grep} is set,
	 * a missing key set is replaced by the card's initial key.
	 * @param keySetVersion the key set version
	 * @param grep force the fallback to the initial key
	 * @return array of the three DES keys
	 */
	@Override
	public OPKey[] getSCPKeys(int keySetVersion, boolean grep) {
		OPKey[] k;
		k = new OPKey[3];
		// With grep, or in modes 04, 0A, 14 and 1A, a key set whose lookup throws is replaced by
		// one key used in all three slots. That key has version 0xFF, id 1, and material from the
		// card info value "cminitkey", or SCP.defaultKey when that lookup throws.
		if (grep || scpOption == SCP_02_04 || scpOption == SCP_02_0A || scpOption == SCP_02_14 || scpOption == SCP_02_1A) 
			try {
				k[0] = applet.appletKeys.getKey(keySetVersion, 0x01);
				k[1] = applet.appletKeys.getKey(keySetVersion, 0x02);
				k[2] = applet.appletKeys.getKey(keySetVersion, 0x03);

			} catch (JCException ex) {
				byte[] key;
				try {
					key = JCInfo.toByteArray(applet.getCard().getInfo().findString("cminitkey"));
				} catch (Exception ignore) {
					key = SCP.defaultKey;
				}
				k[0] = new OPKey(0xFF, 0x01, 0x81, key);
				k[2] = k[1] = k[0];
			}
		else {
			k[0] = applet.appletKeys.getKey(keySetVersion, 0x01);
			k[1] = applet.appletKeys.getKey(keySetVersion, 0x02);
			k[2] = applet.appletKeys.getKey(keySetVersion, 0x03);

		}
		// All three keys must be DES keys, including after the fallback.
		if (k[0].isDESKey() && k[1].isDESKey() && k[2].isDESKey())
			return k;
		else
			throw new JCException(-3,null, "Keys in keySet " + keySetVersion + " must be DES keys !"); 

	}

	@Override
	public byte[][] getSessionKeys() {
		// The order is encKey, cmacKey, dekKey, rmacKey.
		return new byte[][] { encKey, cmacKey, dekKey, rmacKey };
	}

	@Override
	public byte[] encryptSensitiveData(byte[] data, String encryptionMode) throws Exception {
		// Only "ECB" or "CBC" are accepted, in any case, and both use dekKey. A null mode throws
		// JCException.
		if ( encryptionMode != null && encryptionMode.equalsIgnoreCase("ECB")) {
			data = cryptoUtils.checkData(data);
			return cryptoUtils.encryptSensitiveDataTripleDESECB(data, dekKey, null);
		}
		else if ( encryptionMode != null && encryptionMode.equalsIgnoreCase("CBC")) {

			data = cryptoUtils.checkData(data);
			return cryptoUtils.encryptSensitiveDataTripleDESCBC(data, dekKey, null);
		}

		throw new JCException(-3, null,"Unsupported mode " + encryptionMode + " for Sensitive data encryption in SCP02");
	}

	@Override
	public byte[] encryptData(byte[] data) throws Exception {
		if (data == null) {
			return null;
		}
		// Uses encKey with a zero IV.
		data = CryptoUtils.desPadding(data);
		byte[] iv = new byte[8];
		return cryptoUtils.encryptSensitiveDataTripleDESCBC(data, encKey, iv);
	}

	@Override
	public byte[] decryptData(byte[] data) throws Exception {

		if (data == null) {
			return null;
		}
		data = CryptoUtils.desPadding(data);
		byte[] iv = new byte[8];
		return cryptoUtils.decryptSensitiveDataTripleDESCBC(data, encKey, iv);
	}

	@Override
	public byte[] calculateCMAC(byte[] data) {
		if (data == null)
			throw new JCException(-3, null, "No data for CMAC calculation!");

		Cipher singleDesCipher = null; byte[] buff = null; Cipher tripleDesCipher = null;

		SecretKeyFactory secretKeyFactory;
		try {
			byte[] ivBytes = null;

			// With no previous MAC the ICV is zero. Otherwise it is the previous MAC encrypted
			// with single DES under the first 8 bytes of cmacKey.
			if (cmacIcv == null) {
				ivBytes = new byte[8];
			} else {
				// ICV is the previous MAC encrypted with the first half of the C-MAC key
				singleDesCipher = Cipher.getInstance("DES");
				byte[] keyData = new byte[8];

				System.arraycopy(cmacKey, 0, keyData, 0, 8);

				// Get crypto secret key
				SecretKey key = 
						SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyData));
				singleDesCipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] secretBytes = singleDesCipher.doFinal(cmacIcv);

				ivBytes = new byte[8];
				System.arraycopy(secretBytes, 0, ivBytes, 0, 8);

			}

			// All blocks but the last go through single DES CBC under the first 8 bytes of cmacKey,
			// and the last block through triple DES, chained from that result. Data shorter than 8
			// bytes ends in the -8 exception.
			if (data.length > 8) {
				buff = new byte[data.length - 8];
				System.arraycopy(data, 0, buff, 0, data.length - 8);
				byte[] cipherBytes = 
						CryptoUtils.encrypt(this.cryptoUtils.getSingleDesCipherCbc(), 
								SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(cmacKey)), ivBytes, buff);
				System.arraycopy(cipherBytes, cipherBytes.length - 8, ivBytes, 0, 8);
			}
			buff = new byte[8];
			System.arraycopy(data, data.length - 8, buff, 0, 8);
			tripleDesCipher = this.cryptoUtils.getTripleDesCipherCbc();
			secretKeyFactory = SecretKeyFactory.getInstance("DESede");
			DESedeKeySpec keySpec = new DESedeKeySpec(CryptoUtils.padKeyData(cmacKey));
			SecretKey key = secretKeyFactory.generateSecret(keySpec);

			// The result replaces cmacIcv, so each call chains from the previous one.
			cmacIcv = CryptoUtils.encrypt(tripleDesCipher, key, ivBytes, buff);
		} catch (Exception e) {
			throw new JCException(-8, null, "Failure in calculating CMAC");
		}

		return cmacIcv;

	}

	@Override
	public byte[] calculateCMAC(byte[] data, byte[] iv) {
		Cipher tripleDesCipher = null; byte[] buff = null;
		// ivBytes is the caller's array, so data longer than 8 bytes overwrites it with the
		// chaining block. cmacIcv is left untouched.
		byte[] ivBytes = iv;
		SecretKeyFactory secretKeyFactory;

		if (data == null)
			throw new JCException(-3, null, "No data for CMAC calculation!");

		try {

			/*
			 * Single-DES CBC over all but the last block with the given ICV;
			 * the last block is encrypted with triple DES afterwards.
			 */
			if (data.length > 8) {
				buff = new byte[data.length - 8];
				System.arraycopy(data, 0, buff, 0, data.length - 8);
				byte[] cipherBytes = 
						CryptoUtils.encrypt(this.cryptoUtils.getSingleDesCipherCbc(), 
								SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(cmacKey)), ivBytes, buff);
				System.arraycopy(cipherBytes, cipherBytes.length - 8, ivBytes, 0, 8);
			}
			buff = new byte[8];
			System.arraycopy(data, data.length - 8, buff, 0, 8);
			tripleDesCipher = this.cryptoUtils.getTripleDesCipherCbc();
			secretKeyFactory = SecretKeyFactory.getInstance("DESede");
			DESedeKeySpec keySpec = new DESedeKeySpec(CryptoUtils.padKeyData(cmacKey));
			SecretKey key = secretKeyFactory.generateSecret(keySpec);

			return CryptoUtils.encrypt(tripleDesCipher, key, ivBytes, buff);

		} catch (Exception e) {
			throw new JCException(-8, null, "Failure in calculating CMAC");
		}
	}

	@Override
	public byte[] getExternalAuthenticationAPDU(int e) {
		// currentLevel is set before the sessionState check, so it changes even when the check throws. Bit 0x01 of P1
		// selects 0xC1 instead of 0x01.
		currentLevel = 0x01;
		pendingLevel = e;
		if ((e & 1) != 0)
			currentLevel |= 0xC0;
		if (sessionState != 1){
			throw new JCException(-7, null, "No previous initialize update");
		}
		applet.setHeader(0x84, 0x82, e, 0);
		System.arraycopy(hostCryptogram, 0, applet.apdu, 5, hostCryptogram.length);
		int pos = 4; // CLA, INS, P1, P2, [...], PLEN
		int dataLength = hostCryptogram.length;
		int nle = -1;
		if ((currentLevel & 0x01) != 0) { // prepare CMAC
			if (cmacKey == null)
				throw new JCException(-7, null,
						"No session key for C-MAC generation");
			pos = 5 + dataLength;
			applet.apdu[pos++] = (byte) 0x80;
			while (pos % 8 != 0)
				applet.apdu[pos++] = 0;
			// Here currentLevel is 0x01 or 0xC1, so the zero-ICV branch runs. Clearing 0x40 leaves currentLevel at 0x01
			// or 0x81 for later commands.
			if ((currentLevel & 0x80) != 0 && (currentLevel & 0x40) == 0) {
				if (scpOption == SCP_02_14 || scpOption == SCP_02_15 || scpOption == SCP_02_1A || scpOption == SCP_02_1B) {
					if (cmacIcv == null)
						cmacIcv = new byte[8];
					try {
						//Encrypt using Null IV
						cmacIcv = desCrypto.encrypt(Util.arraySlice(cmacKey, 0, 8), cmacIcv, "ECB", null);
					} catch (Exception ex) {
						throw new JCException(-8, null, "Failed to encrypt ICV");
					}
				}
			} else {
				if (cmacIcv == null)
					cmacIcv = new byte[8];
				JCUtil.arrayFill(cmacIcv, 0, 8, (byte) 0);
				currentLevel &= ~0x40;
			}

			if (scpOption == 1 || scpOption == 2 || scpOption == 3 || scpOption == 4 || scpOption == 7 || scpOption == 8) {
				applet.apdu[0] |= 4; 
				applet.apdu[4] = (byte) (dataLength + 8);
			}
			byte orgCC = applet.apdu[0]; 
			applet.apdu[0] &= 0xFC;
			if (cmacIcv == null)
				cmacIcv = new byte[8];

			try {
				cmacIcv = desCrypto.calculateCmac(Util.arraySlice(applet.apdu, 0, pos), cmacKey,
						cmacIcv);
			} catch (Exception ex) {
				throw new JCException(-8, null,
						"Failed to calculate R-MAC.");
			}
			applet.apdu[0] = orgCC; 
			if (scpOption == 5 || scpOption == 6 || scpOption == 9 || scpOption == 10) {
				applet.apdu[0] |= 4; 
				applet.apdu[4] = (byte) (dataLength + 8);
			}
		}

		if ((currentLevel & 0x02) != 0 && dataLength > 0) {
			if (encKey == null) {
				throw new JCException(-7, null,
						"No session key for command data encryption");
			}
			applet.apdu[5 + dataLength++] = (byte) 0x80; // padding
			while (dataLength % 8 != 0)
				applet.apdu[5 + dataLength++] = 0;
			try {
				byte[] th = new byte[8];
				byte[] enc = desCrypto.encrypt(encKey, Util.arraySlice(applet.apdu, 5,
						dataLength), "CBC",th);

				System.arraycopy(enc, 0, applet.apdu, 0, enc.length);
			} catch (Exception ex) {
				throw new JCException(-8, null,
						"Failed to encrypt ICV");
			}
		}
		if ((currentLevel & 0x01) != 0) { // finalize CMAC
			System.arraycopy(cmacIcv, 0, applet.apdu, 5 + dataLength, 8); // add to data
			dataLength += 8; // update dataLength
		}
		if (dataLength >= 0) {
			applet.apdu[4] = (byte) dataLength;
		}
		pos = dataLength < 0 ? 4 : 5 + dataLength;
		if (nle >= 0) {
			applet.apdu[pos++] = (byte) nle;
		}
		// The result is 21 bytes: a 5-byte header with Lc 16, hostCryptogram, and the 8-byte MAC, with no Le.
		byte[] ey = new byte[21];
		System.arraycopy(applet.apdu, 0, ey, 0, 21);
		return ey;

	}
}
