package com.ralvelor.id.jc;

import com.ralvelor.exception.NXPCryptoException;
import com.ralvelor.id.jc.tools.CryptoUtils;
import com.ralvelor.id.jc.tools.d;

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
	private static final int r = 0x02;

	/**
	 * Instance of the CryptoUtils class which contains a collection of cryptographic utility methods
	 */
	private CryptoUtils cryptoUtils;

	/**
	 * Initialize an SCPversion02 object in mode {@link #SCP_02_15}
	 */    
	public SCPversion02(){
		h = SCP_02_15;
		p = r;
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
		h = scpMode;
		p = r;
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
		h = scpMode;
	}

	@Override
	public byte[] sendAPDU(int payloadLength, int nle) {
		int rmacDataOffset = 4;
		byte keySetVersion = 0;
		// In modes 0A, 0B, 1A and 1B a session is opened here when n is 0. The key set version
		// comes from GET DATA E0 and the sequence counter from GET DATA C1.
		if ((n == 0) && (h == SCP_02_0A || h == SCP_02_0B || h == SCP_02_1A || h == SCP_02_1B)) { // auto establish C-MAC session
			byte[] response, pending = g.apdu.clone(); // the command to send, restored below
			// get list of keysets and their version numbers
			g.setHeader(0x80, 0xCA, 0, 0xe0);
			g.apdu[4] = 0;
			response = g.getCard().send(0, g.apdu, 0, 5);

			// A response of 6 bytes or less leaves key set version 0. Otherwise the version is
			// read at index 6 when the first byte is 0, else at index 5.
			if (response.length > 6)
				keySetVersion = response[response[0] == 0 ? 6 : 5];

			OPKey[] defaultKeys;
			defaultKeys = getSCPKeys(keySetVersion, false);

			// determine sequence number
			g.setHeader(0x80, 0xCA, 0, 0xC1); // get sequence number
			g.apdu[4] = 0;
			response = g.getCard().send(0, g.apdu, 0, 5);
			JCUtil.check9000(response);
			// The counter bytes at indexes 3 and 4, together with the status word, need at least 7
			// bytes.
			if (response.length < 7)
				throw new JCException(-4, response, "Reading sequence counter failed.");
			generateSessionKeys(defaultKeys, response[3], response[4]);

			// construct C-APDU filled with select APDU
			byte[] aid = g.getAID();
			System.arraycopy(aid, 0, g.apdu, 0, aid.length);
			// Only the AID bytes are placed here, then padded. A 7-byte AID gives 0x80 at index 7
			// and pos 8; a 9-byte AID gives pos 16.
			int pos = aid.length;
			g.apdu[pos++] = (byte) 0x80; // padding
			while (pos % 8 != 0)
				g.apdu[pos++] = 0;

			JCUtil.arrayFill(try_, 0, 8, (byte) 0); // clear ICV, then MAC the select APDU to advance it
			try {
				try_ = l.calculateCmac(d.for__4(g.apdu, 0, pos), int_,
						try_);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			}
			// R-MAC chaining starts from the same padded block, taken under long_ with a zero ICV.
			for_ = new byte[8]; // R-MAC ICV at start of the session
			JCUtil.arrayFill(for_, 0, 8, (byte) 0x00);
			try {
				for_ = l.calculateCmac(d.for__4(g.apdu, 0, pos), long_,
						for_);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null,
						"Failed to calculate R-MAC.");
			}
			b = 0x81; // C-MAC with encrypted ICV
			n = 2;
			e = 0xD3; // supported security level mask
			System.arraycopy(pending, 0, g.apdu, 0, pending.length);
		}
		if ((b & APDU_RMAC) != 0) { // prepare RMAC
			if (m == null || m.length < 600) // SCP.getCmdApdu keeps m as the bare command
				m = new byte[600];
			// Bit 0x04 is set on the APDU that is sent, while the copy kept in m has its three low
			// CLA bits cleared, so the R-MAC input does not depend on them.
			g.apdu[0] |= 4; // modify cmd byte, bit '3'
			System.arraycopy(g.apdu, 0, m, 0, 4);
			m[0] &= 0xf8; // cmd byte, bit 1,2,3
			// Without command data, the R-MAC input carries Lc 0 and the response length goes at
			// index 5.
			if (payloadLength >= 0) {
				m[4] = (byte) payloadLength;
				System.arraycopy(g.apdu, 5, m, 5, payloadLength);
				rmacDataOffset = 5 + payloadLength;
			}
			else
			{
				m[4] = 0;
				rmacDataOffset++;
			}
		}
		// A MAC or encryption needs a data field, so a command without data is sent with Lc 0.
		if (payloadLength < 0 && (b & 3) != 0) // no data, but CMAC or ENC! use Lc = 0
			payloadLength = 0;
		// The limit is checked before padding, encryption and the 8 MAC bytes are added.
		if (payloadLength > getMaxPayload())
			throw new JCException(-3, null,"Maximum command " +	"data length (" +payloadLength +") exceeded. Maximum allowed command "+ "data length = " +getMaxPayload());

		if ((b & 0x01) != 0) { // prepare CMAC
			if (int_ == null)
				throw new JCException(-7, null,
						"No session key for C-MAC generation");
			// The MAC input is the header plus the data, padded with 0x80 and zeros to a multiple
			// of 8 counted from the start of the APDU. Example: 3 data bytes put 0x80 at index 8
			// and zeros up to index 15, so pos ends at 16.
			int pos = 5 + payloadLength;
			g.apdu[pos++] = (byte) 0x80; // APDU padding
			while (pos % 8 != 0)
				g.apdu[pos++] = 0;
			// With 0x80 set and 0x40 clear, the previous MAC is chained. Modes 14, 15, 1A and 1B
			// encrypt it with DES ECB under the first 8 bytes of int_. Among the other modes only
			// h == 2 encrypts it, under the whole of int_, and the rest reuse it as it is.
			// Otherwise a zero ICV is used and 0x40 is cleared.
			if ((b & 0x80) != 0 && (b & 0x40) == 0) { // ICV encryption
				if (h != SCP_02_14 && h != SCP_02_15 && h != SCP_02_1A && h != SCP_02_1B) {
					if (h == 2) {
						try {
							try_ = l.encrypt(int_, try_, "ECB", try_);
						} catch (NXPCryptoException e) {
							throw new JCException(-8, null, "Failed to encrypt ICV.");
						}
					}
				} else {
					if (try_ == null)
						try_ = new byte[8];
					try {
						try_ = l.encrypt(d.for__4(int_, 0, 8), try_, "ECB",
								try_);
					} catch (NXPCryptoException e) {
						throw new JCException(-8, null, "Failed to encrypt ICV.");
					}
				}
			} else {
				// use "ICV set to zero"
				try_ = new byte[8];
				JCUtil.arrayFill(try_, 0, 8, (byte) 0x00);
				b &= ~0x40;
			}

			// Modes 3, 4, 7 and 8 are SCP_02_04, SCP_02_05, SCP_02_14 and SCP_02_15. For them the
			// header is changed before the MAC is taken, so the MAC covers CLA with bit 0x04 set
			// and an Lc already raised by the 8 MAC bytes. Example: 3 data bytes give Lc 0x0B in
			// the MAC input.
			if (h == 1 || h == 2 || h == 3 || h == 4 || h == 7 || h == 8) { // MAC is calculated over the modified APDU
				g.apdu[0] |= 4; // modify cmd byte, bit '3'
				g.apdu[4] = (byte) (payloadLength + 8);
			} else { g.apdu[0] &= ~4; g.apdu[4] = (byte) payloadLength; } // unmodified APDU: as before the R-MAC bit, own Lc
			byte orgCC = g.apdu[0]; // CLA
			// The two low CLA bits are cleared only in the MAC input, and CLA is restored from
			// orgCC afterwards, so these bits do not affect the MAC.
			g.apdu[0] &= 0xfc; // cmd byte bit 1,2
			if (try_ == null)
				try_ = new byte[8];

			try {
				try_ = l.calculateCmac(d.for__4(g.apdu, 0, pos), int_,
						try_); // sign over APDU
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			}

			g.apdu[0] = orgCC; // CLA reset
			// Modes 5, 6, 9 and 10 are SCP_02_0A, SCP_02_0B, SCP_02_1A and SCP_02_1B. Their MAC
			// covers the header as it was, and only the APDU that is sent gets bit 0x04 and Lc
			// plus 8.
			if (h == 5 || h == 6 || h == 9 || h == 10) { // MAC was calculated over the unmodified APDU
				g.apdu[0] |= 4; // modify cmd byte, bit '3'
				g.apdu[4] = (byte) (payloadLength + 8);
			}
		}
		// Encryption runs after the MAC, so the MAC covers the plaintext. Padding is always added,
		// even to a full block: 8 data bytes become 16, and an empty field becomes 8.
		if ((b & 0x02) != 0 && payloadLength >= 0) { // prepare DATA encryption
			if (j == null) {
				throw new JCException(-7, null,
						"No session key for command data encryption");
			}
			g.apdu[5 + payloadLength++] = (byte) 0x80; // apply padding
			while (payloadLength % 8 != 0)
				g.apdu[5 + payloadLength++] = 0;
			try {
				byte[] enc = l.encrypt(j, d.for__4(g.apdu, 5, payloadLength), "CBC");
				System.arraycopy(enc, 0, g.apdu, 5, enc.length);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to encrypt APDU.");
			}
		}
		// The MAC goes after the possibly encrypted data, so the sent Lc is the encrypted length
		// plus 8. In the header-modifying modes the MAC input carried the plaintext length plus 8
		// instead.
		if ((b & 0x01) != 0) {
			// finalize CMAC
			System.arraycopy(try_, 0, g.apdu, 5 + payloadLength, 8); // add to data field
			payloadLength += 8; // update dataLength
		}
		if (payloadLength >= 0) {
			g.apdu[4] = (byte) payloadLength;
		}
		// Without data the APDU is only the 4 header bytes. Le, when nle is not negative, follows
		// as one byte.
		int pos = payloadLength < 0 ? 4 : 5 + payloadLength;
		if (nle >= 0) {
			g.apdu[pos++] = (byte) nle;
		}
		byte[] response = g.getCard().send(0, g.apdu, 0, pos);
		g.getCard().getTerminal().setLastResponse(response);
		// With R-MAC on, a 9000 reply needs at least 8 MAC bytes plus the status word. Any 2-byte
		// reply is returned without a MAC check.
		if ((b & APDU_RMAC) != 0 && JCUtil.getStatus(response) == 0x9000 && response.length < 10)
			throw new JCException(-7, null, "Malformed response, R-MAC expected");
		if (response.length == 2)
			return response;
		if ((b & APDU_RMAC) != 0) { // verify R-MAC
			if (long_ == null) {
				throw new JCException(-7, null,
						"No session key for R-MAC verification");
			}

			if (response.length < 10)
				throw new JCException(-7, null, "Malformed response, R-MAC expected");

			// payloadLength is reused as the response data length. Example: a 14-byte response has
			// 4 data bytes, the MAC at indexes 4 to 11 and the status word at 12 and 13. The R-MAC
			// input then gets length 0x04, those 4 bytes, the status word and padding.
			m[rmacDataOffset++] = (byte) (payloadLength = response.length - 10);
			System.arraycopy(response, 0, m, rmacDataOffset, payloadLength);
			rmacDataOffset += payloadLength;
			m[rmacDataOffset++] = response[response.length - 2];
			m[rmacDataOffset++] = response[response.length - 1];
			m[rmacDataOffset++] = (byte) 0x80; // APDU padding
			while (rmacDataOffset % 8 != 0)
				m[rmacDataOffset++] = 0;
			if (for_ == null)
				for_ = new byte[8];
			try {
				for_ = l.calculateCmac(d.for__4(m, 0, rmacDataOffset), long_, for_);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate R-MAC.");
			}
			// The received MAC sits between the data and the status word, so it is compared at
			// offset payloadLength.
			if (JCUtil.cmp(for_, 0, response, payloadLength, 8) != 0)
				throw new JCException(-5, response, "R-MAC invalid");

			// R-MAC OK - rebuild response
			byte[] newResponse = new byte[payloadLength + 2];
			System.arraycopy(response, 0, newResponse, 0, payloadLength);
			newResponse[payloadLength] = response[response.length - 2];
			newResponse[payloadLength + 1] = response[response.length - 1];
			response = newResponse;
			g.getCard().getTerminal().setLastResponse(response);
		}
		return response;
	}
	/**
	 * Sends the APDU in {@code g.extLenApdu} as an extended length APDU, wrapped according to the current security level.
	 * With C-MAC the MAC is appended to the command data, with C-DECRYPTION the command data is encrypted.
	 * With R-MAC the MAC of the response is verified and removed from the returned response.
	 */
	@Override
	public byte[] sendExtendedLengthAPDU(int payloadLength, int nle) {
		int rmacDataOffset = 4;
		byte keySetVersion = 0;
		if ((n == 0) && (h == SCP_02_0A || h == SCP_02_0B || h == SCP_02_1A || h == SCP_02_1B)) { // auto establish C-MAC session
			byte[] response;
			// get list of keysets and their version numbers
			g.setHeader(0x80, 0xCA, 0, 0xe0);
			g.apdu[4] = 0;
			response = g.getCard().send(0, g.apdu, 0, 5);

			if (response.length > 6)
				keySetVersion = response[response[0] == 0 ? 6 : 5];

			OPKey[] defaultKeys;
			defaultKeys = getSCPKeys(keySetVersion, false);

			// determine sequence number
			g.setHeader(0x80, 0xCA, 0, 0xC1); // get sequence number
			g.apdu[4] = 0;
			response = g.getCard().send(0, g.apdu, 0, 5);
			JCUtil.check9000(response);
			if (response.length < 7)
				throw new JCException(-4, response, "Reading sequence counter failed.");
			generateSessionKeys(defaultKeys, response[3], response[4]);

			// construct C-APDU filled with select APDU
			byte[] aid = g.getAID();
			System.arraycopy(aid, 0, g.apdu, 0, aid.length);
			int pos = aid.length;
			g.apdu[pos++] = (byte) 0x80; // padding
			while (pos % 8 != 0)
				g.apdu[pos++] = 0;

			JCUtil.arrayFill(try_, 0, 8, (byte) 0); // clear ICV, then MAC the select APDU to advance it
			try {
				try_ = l.calculateCmac(d.for__4(g.apdu, 0, pos), int_,
						try_);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			}
			for_ = new byte[8]; // R-MAC ICV at start of the session
			JCUtil.arrayFill(for_, 0, 8, (byte) 0x00);
			try {
				for_ = l.calculateCmac(d.for__4(g.apdu, 0, pos), long_,
						for_);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null,
						"Failed to calculate R-MAC.");
			}
			b = 0x81; // C-MAC with encrypted ICV
			n = 2;
			e = 0xD3; // supported security level mask
		}
		if ((b & APDU_RMAC) != 0) { // prepare RMAC
			if (m == null || m.length < 600 + Math.max(payloadLength, 0))
				m = new byte[600 + Math.max(payloadLength, 0)];
			g.extLenApdu[0] |= 4; // modify cmd byte, bit '3'
			System.arraycopy(g.extLenApdu, 0, m, 0, 4);
			m[0] &= 0xf8; // cmd byte, bit 1,2,3
			if (payloadLength >= 0) {
				a(m, payloadLength);
				System.arraycopy(g.extLenApdu, 7, m, 7, payloadLength);
				rmacDataOffset = 7 + payloadLength;
			}
			else
			{
				m[4] = 0;
				rmacDataOffset++;
			}
		}
		if (payloadLength < 0 && (b & 3) != 0) // no data, but CMAC or ENC! use Lc = 0
			payloadLength = 0;
		if (payloadLength > getMaxPayLoadForExtendedLengthApdu())
			throw new JCException(-3, null,"Maximum command " +	"data length (" +payloadLength +") exceeded. Maximum allowed command "+ "data length = " +getMaxPayLoadForExtendedLengthApdu());

		if ((b & 0x01) != 0) { // prepare CMAC
			if (int_ == null)
				throw new JCException(-7, null,
						"No session key for C-MAC generation");
			// The extended header is 7 bytes (CLA, INS, P1, P2, 00, Lc high, Lc low), so data and
			// padding start at index 7.
			int pos = 7 + payloadLength;
			g.extLenApdu[pos++] = (byte) 0x80; // APDU padding
			while (pos % 8 != 0)
				g.extLenApdu[pos++] = 0;
			if ((b & 0x80) != 0 && (b & 0x40) == 0) { // ICV encryption
				if (h != SCP_02_14 && h != SCP_02_15 && h != SCP_02_1A && h != SCP_02_1B) {
					if (h == 2) {
						try {
							try_ = l.encrypt(int_, try_, "ECB", try_);
						} catch (NXPCryptoException e) {
							throw new JCException(-8, null, "Failed to encrypt ICV.");
						}
					}
				} else {
					if (try_ == null)
						try_ = new byte[8];
					try {
						try_ = l.encrypt(d.for__4(int_, 0, 8), try_, "ECB",
								try_);
					} catch (NXPCryptoException e) {
						throw new JCException(-8, null, "Failed to encrypt ICV.");
					}
				}
			} else {
				// use "ICV set to zero"
				try_ = new byte[8];
				JCUtil.arrayFill(try_, 0, 8, (byte) 0x00);
				b &= ~0x40;
			}

			if (h == 1 || h == 2 || h == 3 || h == 4 || h == 7 || h == 8) { // MAC is calculated over the modified APDU
				g.extLenApdu[0] |= 4; // modify cmd byte, bit '3'
				a(g.extLenApdu, payloadLength + 8);
			}
			byte orgCC = g.extLenApdu[0]; // CLA
			g.extLenApdu[0] &= 0xfc; // cmd byte bit 1,2
			if (try_ == null)
				try_ = new byte[8];
			try {
				try_ = l.calculateCmac(d.for__4(g.extLenApdu, 0, pos), int_,
						try_); // sign over APDU
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to calculate C-MAC.");
			}

			g.extLenApdu[0] = orgCC; // CLA reset
			if (h == 5 || h == 6 || h == 9 || h == 10) { // MAC was calculated over the unmodified APDU
				g.extLenApdu[0] |= 4; // modify cmd byte, bit '3'
				a(g.extLenApdu, payloadLength + 8);
			}
		}
		if ((b & 0x02) != 0 && payloadLength >= 0) { // prepare DATA encryption
			if (j == null) {
				throw new JCException(-7, null,
						"No session key for command data encryption");
			}
			g.extLenApdu[7 + payloadLength++] = (byte) 0x80; // apply padding
			while (payloadLength % 8 != 0)
				g.extLenApdu[7 + payloadLength++] = 0;
			try {
				byte[] enc = l.encrypt(j, d.for__4(g.extLenApdu, 7, payloadLength), "CBC");
				System.arraycopy(enc, 0, g.extLenApdu, 7, enc.length);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null, "Failed to encrypt APDU.");
			}
		}
		if ((b & 0x01) != 0)
		{ 
			// finalize CMAC
			System.arraycopy(try_, 0, g.extLenApdu, 7 + payloadLength, 8); // add to data field
			payloadLength += 8; // update dataLength
		}
		// Byte 4 is 0, then a 2-byte Lc when there is data, then a 2-byte Le. Example: 300 data
		// bytes give 00 01 2C; with no data and nle 256 the tail is 00 01 00.
		int pos= 4;
		g.extLenApdu[pos++] = 0;		
		if (payloadLength >= 0) {
			g.extLenApdu[pos++] = (byte) ((payloadLength >> 8) & 0xff);
			g.extLenApdu[pos++] = (byte) ((payloadLength >> 0) & 0xff);
			pos += payloadLength;
		}

		if (nle >= 0) {
			g.extLenApdu[pos++] = (byte) ((nle >> 8) & 0xff);
			g.extLenApdu[pos++] = (byte) ((nle >> 0) & 0xff);
		}
		byte[] response = g.getCard().send(0, g.extLenApdu, 0, pos);
		g.getCard().getTerminal().setLastResponse(response);
		if ((b & APDU_RMAC) != 0 && JCUtil.getStatus(response) == 0x9000 && response.length < 10)
			throw new JCException(-7, null, "Malformed response, R-MAC expected");
		if (response.length == 2)
			return response;
		if ((b & APDU_RMAC) != 0) { // verify R-MAC
			if (long_ == null) {
				throw new JCException(-7, null,
						"No session key for R-MAC verification");
			}
			if (response.length < 10)
				throw new JCException(-7, null, "Malformed response, R-MAC expected");
			if (m.length < rmacDataOffset + response.length + 8)
				m = Arrays.copyOf(m, rmacDataOffset + response.length + 8);
			m[rmacDataOffset++] = (byte) (payloadLength = response.length - 10);
			System.arraycopy(response, 0, m, rmacDataOffset, payloadLength);
			rmacDataOffset += payloadLength;
			m[rmacDataOffset++] = response[response.length - 2];
			m[rmacDataOffset++] = response[response.length - 1];
			m[rmacDataOffset++] = (byte) 0x80; // APDU padding
			while (rmacDataOffset % 8 != 0)
				m[rmacDataOffset++] = 0;
			if (for_ == null)
				for_ = new byte[8];
			try {
				for_ = l.calculateCmac(d.for__4(m, 0, rmacDataOffset), long_,
						for_);
			} catch (NXPCryptoException e) {
				throw new JCException(-8, null,
						"Failed to calculate R-MAC.");
			}

			if (JCUtil.cmp(for_, 0, response, payloadLength, 8) != 0)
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
			byte[] lastblock =d.for__4(data, data.length-8, 8);
			byte[] firstBlocks = d.for__4(data, 0,data.length-8);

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
		if (n == 0)
			throw new JCException(-7, null, "Secure channel (SCP 02) required.");
		if (level != APDU_RMAC && level != 0)
			throw new JCException(-3, null, "Invalid security level, R-MAC or non expected.");
		g.setHeader(0x80, 0x7a, level, 0x01);
		// Without terminal capabilities the command has no data field.
		if (term == null || tLen <= 0) {
			tLen = -1;
		} else {
			System.arraycopy(term, tOffs, g.apdu, 5, tLen);
		}
		JCUtil.check9000(sendAPDU(tLen, -1));
		// The flag is set only after the card accepts the command, so this response is not R-MAC
		// checked.
		if (level == APDU_RMAC)
			b |= APDU_RMAC;
	}
	/**
	 * End the R-MAC Session
	 */
	@Override
	public void endRMACSession() {
		if (n == 0)
			throw new JCException(-7, null, "Command not allowed, no secure channel.");
		g.setHeader(0x80, 0x78, 0, 3);
		int old_b = b;
		// The R-MAC flag is forced on for this one command so its response is checked. The old
		// value is restored on failure and the flag is cleared on success.
		b |= APDU_RMAC;
		try {
			JCUtil.check9000(sendAPDU(-1, 0));
		} catch (JCException ex) {
			b = old_b;
			throw ex;
		}
		b &= ~APDU_RMAC;
	}
	/**
	 * Builds 16-byte blocks of 01, a constant, msb, lsb and 12 zero bytes, and encrypts them in
	 * CBC with a zero ICV. The constants are 01 for int_ and 02 for long_ (both under keys[1]), 82
	 * for j under keys[0], and 81 for i under keys[2]. Example: counter 00 2A gives 01 01 00 2A
	 * 00… for int_. keys needs at least 3 entries.
	 */
	void generateSessionKeys(OPKey[] keys, byte msb, byte lsb) {
		/*
		 * SCP 02 calculation: derivation data is constant, sequence counter and zero padding.
		 */
		int_ = new byte[16];
		int_[0] = 0x01;
		int_[1] = 0x01;
		int_[2] = msb;
		int_[3] = lsb;
		long_ = new byte[16];
		System.arraycopy(int_, 0, long_, 0, 4);
		long_[1] = 0x02;
		j = new byte[16];
		System.arraycopy(int_, 0, j, 0, 4);
		j[1] = (byte) 0x82;

		i = new byte[16];
		System.arraycopy(int_, 0, i, 0, 4);
		i[1] = (byte) 0x81;

		// Zeroing try_ here also resets the MAC chaining.
		if (try_ == null)
			try_ = new byte[8];
		try {
			JCUtil.arrayFill(try_, 0, 8, (byte) 0x00);
			int_ = l.encrypt(	keys[1].getMaterial(), int_, "CBC", try_);
			long_ = l.encrypt(keys[1].getMaterial(), long_, "CBC", try_);
			j = l.encrypt(keys[0].getMaterial(), j, "CBC", try_);
			i = l.encrypt(keys[2].getMaterial(), i, "CBC", try_);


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
		if (response[11] != r)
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

		if (response[11] == r) {
			p = r;
		}
		// A preset void_ must match the card's key set version; a zero void_ adopts it.
		if (void_ != 0) { 
			if (response[10] != (byte) void_) {
				throw new JCException(-4, response, "Key set version mismatch");
			}
		} 
		else { 
			void_ = response[10] & 0xFF; 
		}
		// Version 0xFF in modes 3 and up makes getSCPKeys fall back to the initial key.
		if (void_ == 0xFF && h >= SCP_02_04 )
		{
			this.o = true;
		}				
		else
		{
			this.o = false;
		}
		OPKey[] defaultKeys = getSCPKeys(void_,this.o);
		generateSessionKeys(defaultKeys, response[12], response[13]);
		byte[] data = new byte[24];
		System.arraycopy(g.apdu, 5, data, 0, 8);
		// When if_ is set, the stored new_ is reused as the host challenge, written back into the
		// APDU, and the flag is cleared. Otherwise the host challenge just sent is kept in new_.
		if( !this.if_ )
		{
			System.arraycopy(g.apdu, 5, data, 0, 8); 
			new_ = new byte[8]; 
			System.arraycopy(g.apdu, 5, new_, 0, 8);					

		}
		else
		{
			System.arraycopy(new_, 0, data, 0, 8);
			System.arraycopy(new_, 0, g.apdu, 5, 8);		
			if_ = false;
		}
		// The 24-byte input is the host challenge, then response bytes 12 to 19, then 0x80 and
		// zeros. The last CBC block under j with a zero ICV must equal response bytes 20 to 27.
		System.arraycopy(response, 12, data, 8, 8);
		data[16] = (byte) 0x80; // padding
		if (try_ == null)
			try_ = new byte[8];
		JCUtil.arrayFill(try_, 0, 8, (byte) 0);
		try {
			cardcryptogram = l.encrypt(j, data, "CBC", try_);
			// try_ keeps this computed cryptogram afterwards.
			try_ = d.for__4(cardcryptogram, cardcryptogram.length - 8, 8);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, "Failed to calculate Card Cryptogram for verification.");
		}

		if (JCUtil.cmp(response, 20, try_, 0, 8) != 0)
			throw new JCException(-5, response, "Card cryptogram invalid");
		do_ = new byte[8];
		// The second cryptogram swaps the two halves and keeps the same padding. do_ starts as a
		// zero ICV and ends up holding the last CBC block.
		System.arraycopy(response, 12, data, 0, 8);
		System.arraycopy(g.apdu, 5, data, 8, 8); 

		try {
			byte[] encrypData = l.encrypt(j, data, "CBC", do_);
			do_ = d.for__4(encrypData, encrypData.length - 8, 8);
		} catch (NXPCryptoException e) {
			throw new JCException(-8, null, "Failed to calculate host challenge.");
		}
		e = 0xD3; // supported security level mask
		// getExternalAuthenticationAPDU requires n to be 1.
		n = 1;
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
		// card info value "cminitkey", or SCP.k when that lookup throws.
		if (grep || h == SCP_02_04 || h == SCP_02_0A || h == SCP_02_14 || h == SCP_02_1A) 
			try {
				k[0] = g.appletKeys.getKey(keySetVersion, 0x01);
				k[1] = g.appletKeys.getKey(keySetVersion, 0x02);
				k[2] = g.appletKeys.getKey(keySetVersion, 0x03);

			} catch (JCException ex) {
				byte[] key;
				try {
					key = JCInfo.toByteArray(g.getCard().getInfo().findString("cminitkey"));
				} catch (Exception ignore) {
					key = SCP.k;
				}
				k[0] = new OPKey(0xFF, 0x01, 0x81, key);
				k[2] = k[1] = k[0];
			}
		else {
			k[0] = g.appletKeys.getKey(keySetVersion, 0x01);
			k[1] = g.appletKeys.getKey(keySetVersion, 0x02);
			k[2] = g.appletKeys.getKey(keySetVersion, 0x03);

		}
		// All three keys must be DES keys, including after the fallback.
		if (k[0].isDESKey() && k[1].isDESKey() && k[2].isDESKey())
			return k;
		else
			throw new JCException(-3,null, "Keys in keySet " + keySetVersion + " must be DES keys !"); 

	}

	@Override
	public byte[][] getSessionKeys() {
		// The order is j, int_, i, long_.
		return new byte[][] { j, int_, i, long_ };
	}

	@Override
	public byte[] encryptSensitiveData(byte[] data, String encryptionMode) throws Exception {
		// Only "ECB" or "CBC" are accepted, in any case, and both use i. A null mode throws
		// JCException.
		if ( encryptionMode != null && encryptionMode.equalsIgnoreCase("ECB")) {
			data = cryptoUtils.checkData(data);
			return cryptoUtils.encryptSensitiveDataTripleDESECB(data, i, null);
		}
		else if ( encryptionMode != null && encryptionMode.equalsIgnoreCase("CBC")) {

			data = cryptoUtils.checkData(data);
			return cryptoUtils.encryptSensitiveDataTripleDESCBC(data, i, null);
		}

		throw new JCException(-3, null,"Unsupported mode " + encryptionMode + " for Sensitive data encryption in SCP02");
	}

	@Override
	public byte[] encryptData(byte[] data) throws Exception {
		if (data == null) {
			return null;
		}
		// Uses j with a zero IV.
		data = CryptoUtils.desPadding(data);
		byte[] iv = new byte[8];
		return cryptoUtils.encryptSensitiveDataTripleDESCBC(data, j, iv);
	}

	@Override
	public byte[] decryptData(byte[] data) throws Exception {

		if (data == null) {
			return null;
		}
		data = CryptoUtils.desPadding(data);
		byte[] iv = new byte[8];
		return cryptoUtils.decryptSensitiveDataTripleDESCBC(data, j, iv);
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
			// with single DES under the first 8 bytes of int_.
			if (try_ == null) {
				ivBytes = new byte[8];
			} else {
				// ICV is the previous MAC encrypted with the first half of the C-MAC key
				singleDesCipher = Cipher.getInstance("DES");
				byte[] keyData = new byte[8];

				System.arraycopy(int_, 0, keyData, 0, 8);

				// Get crypto secret key
				SecretKey key = 
						SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyData));
				singleDesCipher.init(Cipher.ENCRYPT_MODE, key);
				byte[] secretBytes = singleDesCipher.doFinal(try_);

				ivBytes = new byte[8];
				System.arraycopy(secretBytes, 0, ivBytes, 0, 8);

			}

			// All blocks but the last go through single DES CBC under the first 8 bytes of int_,
			// and the last block through triple DES, chained from that result. Data shorter than 8
			// bytes ends in the -8 exception.
			if (data.length > 8) {
				buff = new byte[data.length - 8];
				System.arraycopy(data, 0, buff, 0, data.length - 8);
				byte[] cipherBytes = 
						CryptoUtils.encrypt(this.cryptoUtils.getSingleDesCipherCbc(), 
								SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(int_)), ivBytes, buff);
				System.arraycopy(cipherBytes, cipherBytes.length - 8, ivBytes, 0, 8);
			}
			buff = new byte[8];
			System.arraycopy(data, data.length - 8, buff, 0, 8);
			tripleDesCipher = this.cryptoUtils.getTripleDesCipherCbc();
			secretKeyFactory = SecretKeyFactory.getInstance("DESede");
			DESedeKeySpec keySpec = new DESedeKeySpec(CryptoUtils.padKeyData(int_));
			SecretKey key = secretKeyFactory.generateSecret(keySpec);

			// The result replaces try_, so each call chains from the previous one.
			try_ = CryptoUtils.encrypt(tripleDesCipher, key, ivBytes, buff);
		} catch (Exception e) {
			throw new JCException(-8, null, "Failure in calculating CMAC");
		}

		return try_;

	}

	@Override
	public byte[] calculateCMAC(byte[] data, byte[] iv) {
		Cipher tripleDesCipher = null; byte[] buff = null;
		// ivBytes is the caller's array, so data longer than 8 bytes overwrites it with the
		// chaining block. try_ is left untouched.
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
								SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(int_)), ivBytes, buff);
				System.arraycopy(cipherBytes, cipherBytes.length - 8, ivBytes, 0, 8);
			}
			buff = new byte[8];
			System.arraycopy(data, data.length - 8, buff, 0, 8);
			tripleDesCipher = this.cryptoUtils.getTripleDesCipherCbc();
			secretKeyFactory = SecretKeyFactory.getInstance("DESede");
			DESedeKeySpec keySpec = new DESedeKeySpec(CryptoUtils.padKeyData(int_));
			SecretKey key = secretKeyFactory.generateSecret(keySpec);

			return CryptoUtils.encrypt(tripleDesCipher, key, ivBytes, buff);

		} catch (Exception e) {
			throw new JCException(-8, null, "Failure in calculating CMAC");
		}
	}

	@Override
	public byte[] getExternalAuthenticationAPDU(int e) {
		// b is set before the n check, so it changes even when the check throws. Bit 0x01 of P1
		// selects 0xC1 instead of 0x01.
		b = 0x01;
		f = e;
		if ((e & 1) != 0)
			b |= 0xC0;
		if (n != 1){
			throw new JCException(-7, null, "No previous initialize update");
		}
		g.setHeader(0x84, 0x82, e, 0);
		System.arraycopy(do_, 0, g.apdu, 5, do_.length);
		int pos = 4; // CLA, INS, P1, P2, [...], PLEN
		int dataLength = do_.length;
		int nle = -1;
		if ((b & 0x01) != 0) { // prepare CMAC
			if (int_ == null)
				throw new JCException(-7, null,
						"No session key for C-MAC generation");
			pos = 5 + dataLength;
			g.apdu[pos++] = (byte) 0x80;
			while (pos % 8 != 0)
				g.apdu[pos++] = 0;
			// Here b is 0x01 or 0xC1, so the zero-ICV branch runs. Clearing 0x40 leaves b at 0x01
			// or 0x81 for later commands.
			if ((b & 0x80) != 0 && (b & 0x40) == 0) {
				if (h == SCP_02_14 || h == SCP_02_15 || h == SCP_02_1A || h == SCP_02_1B) {
					if (try_ == null)
						try_ = new byte[8];
					try {
						//Encrypt using Null IV
						try_ = l.encrypt(d.for__4(int_, 0, 8), try_, "ECB", null);
					} catch (Exception ex) {
						throw new JCException(-8, null, "Failed to encrypt ICV");
					}
				}
			} else {
				if (try_ == null)
					try_ = new byte[8];
				JCUtil.arrayFill(try_, 0, 8, (byte) 0);
				b &= ~0x40;
			}

			if (h == 1 || h == 2 || h == 3 || h == 4 || h == 7 || h == 8) {
				g.apdu[0] |= 4; 
				g.apdu[4] = (byte) (dataLength + 8);
			}
			byte orgCC = g.apdu[0]; 
			g.apdu[0] &= 0xFC;
			if (try_ == null)
				try_ = new byte[8];

			try {
				try_ = l.calculateCmac(d.for__4(g.apdu, 0, pos), int_,
						try_);
			} catch (Exception ex) {
				throw new JCException(-8, null,
						"Failed to calculate R-MAC.");
			}
			g.apdu[0] = orgCC; 
			if (h == 5 || h == 6 || h == 9 || h == 10) {
				g.apdu[0] |= 4; 
				g.apdu[4] = (byte) (dataLength + 8);
			}
		}

		if ((b & 0x02) != 0 && dataLength > 0) {
			if (j == null) {
				throw new JCException(-7, null,
						"No session key for command data encryption");
			}
			g.apdu[5 + dataLength++] = (byte) 0x80; // padding
			while (dataLength % 8 != 0)
				g.apdu[5 + dataLength++] = 0;
			try {
				byte[] th = new byte[8];
				byte[] enc = l.encrypt(j, d.for__4(g.apdu, 5,
						dataLength), "CBC",th);

				System.arraycopy(enc, 0, g.apdu, 0, enc.length);
			} catch (Exception ex) {
				throw new JCException(-8, null,
						"Failed to encrypt ICV");
			}
		}
		if ((b & 0x01) != 0) { // finalize CMAC
			System.arraycopy(try_, 0, g.apdu, 5 + dataLength, 8); // add to data
			dataLength += 8; // update dataLength
		}
		if (dataLength >= 0) {
			g.apdu[4] = (byte) dataLength;
		}
		pos = dataLength < 0 ? 4 : 5 + dataLength;
		if (nle >= 0) {
			g.apdu[pos++] = (byte) nle;
		}
		// The result is 21 bytes: a 5-byte header with Lc 16, do_, and the 8-byte MAC, with no Le.
		byte[] ey = new byte[21];
		System.arraycopy(g.apdu, 0, ey, 0, 21);
		return ey;

	}
}
