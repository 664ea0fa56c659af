package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.Util;

/**
 * The DAP block class implements the Data Authentication Pattern block
 * (E2 template holding the AID and the DAP signature).
 **/

public class DAPBlock {
	/* DAP generation algorithms */
	public static final int DES_DAP_ALG_201 = 0;
	public static final int DES_DAP_ALG_211 = 1;	
	public static final int PK_DAP_ALG_201 = 2;
	public static final int PK_DAP_ALG_211 = 3;
	public static final int PK_DAP_ALG_ECDSA = 4;
	public static final int RSA_DAP_ALG_SE = 5;
	/**
	 * This has the same value as PK_DAP_ALG_201, so an inferred public-key DAP reports as that
	 * algorithm.
	 */
	public static final int PK_DAP_ALG = 2;

	/** AID of the applet for which the DAP block is generated */
	private byte[] aid;

	/** DAP signature */
	private byte[] signature;

	/** Descriptive label for the DAP */
	private String label;

	/** DAP algorithm */
	private int dapAlgorithm;

	/**
	 * The constructor of the DAPBlock object to decode the dap block. When the
	 * stream starts directly with the E2 template tag, the dapAlgorithm is
	 * inferred from the signature length; otherwise the first byte holds the
	 * algorithm.
	 * 
	 * @param dapStream
	 *            dap coding in byte, from the algorithm byte or the E2 tag onwards
	 * @param offset
	 *            starting point of the block in the buffer
	 * @param dapLen
	 *            dap length
	 **/
	public DAPBlock(byte[] dapStream, int offset, int dapLen)
			throws JCException {

		try {
			// ptr keeps the block start, so the E2 check after parsing still sees the first byte
			// once offset has moved.
			int ptr = offset;

			if ( dapStream[offset] != (byte)0xE2){// algorithm byte precedes the template tag
				// The algorithm byte is signed. Values above 0x7F read as negative and fail the 0
				// to 5 range check.
				dapAlgorithm = dapStream[offset++];
				
				if ((dapAlgorithm < 0) || (dapAlgorithm > 5))
					throw new Exception("Unknown DAP generation algorithm.");

			}
			
			offset++; // skip templete tag
			// 0x81 marks a length held in the next byte, used for lengths above 127.
			if (dapStream[offset] == (byte) 0x81) {// length incremented by 1 for templete tag represented in 2 bytes
				offset++;
			}

			/* skip the template length and the 4F tag; now pointing to the AID length */
			offset += 2;
			
			// Example: E2 11 4F 05, 5 AID bytes, C3 08, 8 signature bytes is 19 bytes and yields a
			// DES_DAP_ALG_201 block. An AID length byte above 0x7F is negative here and fails at
			// the allocation.
			aid = new byte[dapStream[offset++]];
			if ((aid.length < 5) || (aid.length > 16))
				throw new Exception("Invalid AID length.");

			System.arraycopy(dapStream, offset, aid, 0, aid.length);

			offset += aid.length;

			/***** next to AID is c3 tag *****/
			
			offset++;//skip C3 tag

			if (dapStream[offset] == (byte) 0x81) {
				offset++;
			}
			/* signature length */
			signature = new byte[(dapStream[offset++]& 0xFF)];
			if (signature.length < 8)
				throw new Exception("Invalid signature length.");

			// Only a stream starting with E2 has its algorithm inferred: 8 signature bytes give
			// DES_DAP_ALG_201, longer ones PK_DAP_ALG.
			if (dapStream[ptr] == (byte)(0xE2)) {
				dapAlgorithm = (signature.length == 8) ? DES_DAP_ALG_201
						: PK_DAP_ALG;
			}
			System.arraycopy(dapStream, offset, signature, 0, signature.length);
			offset += signature.length;
		} catch (Exception e) {
			// Every failure, including reading past the end of a short stream, is reported as
			// JCException -3.
			throw new JCException(-3, null,
					"DAP info format error (" + e.toString() + ")");
		}
	}

	/**
	 * The constructor of the DAPBlock object
	 * 
	 * @param aid
	 *            aid of the applet
	 * @param dapSign
	 *            signature of the block
	 * @param label
	 *            desciption of the DAP. It can be null.
	 * @param dapAlgorithm
	 *            particular dap algorithm to be used in calculating digest.
	 * @throws JCException
	 **/
	public DAPBlock(byte[] aid, byte[] dapSign, Object label, int dapAlgorithm)
			throws JCException {
		// A label that is not a String (appendDapBlock passes the signing key) is not kept. The
		// arrays are stored without copying.
		if ((aid == null) || (dapSign == null))
			throw new JCException(-3, null,
					"AID or signature for DAP block missing.");

		if ((aid.length < 5) || (aid.length > 16))
			throw new JCException(-3, null,
					"DAP block information invalid (illegal AID length).");

		if (dapSign.length < 8)
			throw new JCException(-3, null,
					"DAP block information invalid (illegal signature length).");

		if ((dapAlgorithm < 0) || (dapAlgorithm > 5)) {
			throw new JCException(-3, null,
					"Unknown DAP generation algorithm.");
		}

		this.aid = aid;
		this.signature = dapSign;
		this.label = label instanceof String ? (String) label : null;
		this.dapAlgorithm = dapAlgorithm;
	}

	/**
	 * The constructor DAPBlock object where the algorithm is inferred based on
	 * assumption the 8 byte signature is DES_DAP and greater than 8 byte is RSA
	 * 
	 * @param aid
	 *            aid of the applet
	 * @param signatureDAP
	 *            signature of the block
	 * @param label
	 *            desciption of the DAP. It can be null.
	 * @throws JCException
	 */
	public DAPBlock(byte[] aid, byte[] signatureDAP, Object label)
			throws JCException {
		if ((aid == null) || (signatureDAP == null))
			throw new JCException(-3, null,
					"AID or signature for DAP block missing.");

		if ((aid.length < 5) || (aid.length > 16))
			throw new JCException(-3, null,
					"DAP block information invalid (illegal AID length).");

		if (signatureDAP.length < 8)
			throw new JCException(-3, null,
					"DAP block information invalid (illegal signature length).");

		this.aid = aid;
		this.signature = signatureDAP;
		this.label = (String) label;
		this.dapAlgorithm = (signature.length == 8) ? DES_DAP_ALG_201
				: PK_DAP_ALG;
	}

	/**
	 * Returns the encoded DAP block (E2 template).
	 * 
	 * @return byte[] an encoded field.
	 * @throws JCException
	 **/
	public byte[] getEncoded() throws JCException {
		// A new array is built on every call.
		return buildEncoded(false);
	}

	/**
	 * Generates cap info for running hash.
	 * 
	 * @return the encoded block prefixed with the algorithm byte
	 **/
	public byte[] getCapInfo() {
		return buildEncoded(true);
	}

	/**
	 * Returns DAP generation algorithm which is to be used offcard
	 * 
	 * @return int id for algorithm
	 **/
	public int getDAPAlgorithm() {

		return dapAlgorithm;
	}

	/**
	 * Returns the signature of the DAP block as a byte array.
	 * 
	 * @return byte[] a signature.
	 **/
	public byte[] getSignature() {
		return signature;
	}

	/**
	 * Sets a signature of the DAP block.
	 * 
	 * @param signature
	 *            byte[] a new signature.
	 * @throws JCException
	 */
	public void setSignature(byte[] signature) throws JCException {

		// dapAlgorithm is not recalculated, even when the new length crosses 8 bytes.
		if ((signature == null) || (signature.length < 8))
			throw new JCException(-3, null,
					"Invalid signature for DAP block.");

		this.signature = signature;
	}

	/**
	 * Return the signature of the DAP block as a String with hexadecimal
	 * characters.
	 * 
	 * @return String a signature.
	 */
	public String getSignatureString() {

		return Util.byteArrayToHexString(this.signature, 0, this.signature.length);
	}

	public byte[] getAID() {
		return aid;
	}

	public void setAID(byte[] aid) throws JCException {
		if ((aid == null) || (aid.length < 5) || (aid.length > 16))
			throw new JCException(-3, null,
					"Invalid AID for DAP block.");

		this.aid = aid;
	}

	public String getAIDString() {
		return Util.byteArrayToHexString(this.aid, 0, this.aid.length);
	}

	/**
	 * Builds encoded byte array for the DAP Block. Distinguishes between
	 * building the cap info required by the running hash and the plain block.
	 * 
	 * @param capinfo
	 *            whether to prefix the algorithm byte
	 * @return the encoded block
	 */
	private byte[] buildEncoded(boolean capinfo) {
		// The 4 counts the 4F and C3 tags with their length bytes, plus one for the 0x81 of a
		// signature over 127 bytes. The buffer adds the E2 tag and length, plus 0x81 when length
		// exceeds 127. Example: a 5-byte AID and 8-byte signature give length 17 and 19 bytes, or
		// 20 with capinfo. An 8-byte AID and 128-byte signature give length 141 and 144 bytes.
		int length = 4 + aid.length + signature.length
				+ (signature.length > 127 ? 1 : 0);
		byte buffer[] = new byte[(capinfo ? 1 : 0) + // algorithm
				length + // dap block
				2 + (length > 127 ? 1 : 0) // encapsulation
		];

		int offset = 0;

		if (capinfo)
			buffer[offset++] = (byte) dapAlgorithm;

		buffer[offset++] = (byte)0xE2;
		if (length > 127)
			buffer[offset++] = (byte) 0x81;
		buffer[offset++] = (byte) length;

		/* 4F -AID */
		buffer[offset++] = (byte) 0x4F;
		buffer[offset++] = (byte) aid.length;
		System.arraycopy(aid, 0, buffer, offset, aid.length);
		offset += aid.length;

		/* C3 - signature */

		buffer[offset++] = (byte) 0xC3;
		if (signature.length > 127)
			buffer[offset++] = (byte) 0x81;
		buffer[offset++] = (byte) signature.length;
		System.arraycopy(signature, 0, buffer, offset, signature.length);

		return buffer;
	}

	/**
	 * Unknown tokens map to "RSA_VOP 2.0.1", the same text as PK_DAP_ALG_201.
	 */
	protected String getDAPAlgorithm(int token) {
		String algo = "";

		switch (token) {
		case DES_DAP_ALG_201:
			algo = "DES_VOP 2.0.1";
			break;
			
		case DES_DAP_ALG_211:
			algo = "DES_GP 2.1.1";
			break;
			
		case PK_DAP_ALG_201:
			algo = "RSA_VOP 2.0.1";
			break;
			
		case PK_DAP_ALG_211:
			algo = "RSA_GP 2.1.1";
			break;
			
		case PK_DAP_ALG_ECDSA:
			algo = "ECDSA";
			break;
		case RSA_DAP_ALG_SE:
			algo = "RSA_GP_SE";
			break;			
		default:
		    algo = "RSA_VOP 2.0.1";
		}
		return algo;
	}
}
