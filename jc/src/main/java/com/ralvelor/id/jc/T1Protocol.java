package com.ralvelor.id.jc;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * T1 protocol implementation
 */
public class T1Protocol {

	/**
	 * Represents the maximum T1 block length for short length
	 */
	public static final int MAX_SHORT_LEN = 0xFE;

	/**
	 * Represents the maximum T1 block length for extended length
	 */
	public static final int MAX_EXTENDED_LEN = 32768;

	/**
	 * Represents the maximum T1 block length.
	 */
	public int blockSize = MAX_SHORT_LEN;

	public static final byte FRAME_MASK_FE = (byte) 0xFE;

	public static enum BlockType {
		I, R, S, T, E, U
	};

	/**
	 * enum to represent the error condition of the block
	 */
	private static enum ErrorType {
		LRC, // LRC error
		NAD, // NAD not equal 0
		SN // Sequence number does not match
	};

	/**
	 * These fields are static, so every T1Protocol instance shares one NAD and one set of sequence
	 * numbers; setProtocol or resetSeq on any instance changes them for all.
	 */
	private static byte nad;

	/**
	 * Represents the Outbound Sequence Number.
	 */
	private static int sendSeq;

	/**
	 * Represents the Inbound Sequence Number.
	 */
	private static int recvSeq;

	/**
	 * Represents the Inbound Sequence Number of the Last Received T1 Block.
	 */
	private static int lastSeq;

	/**
	 * Represents the Transmit protocol.
	 */
	private static int protocol;

	/**
	 * Represents the static protocol value for RAW mode.
	 */
	public static final int PROTOCOL_RAW = 0x03; // RAW
	/**
	 * Represents the static protocol value for T=1 mode with LRC checksum.
	 */
	public static final int PROTOCOL_T1_5 = 0x05;

	/**
	 * Represents the static protocol value for T=1 mode with CRC checksum.
	 */
	public static final int PROTOCOL_T1_6 = 0x06;

	/**
	 * Represents the static nad value if nad is not available
	 */
	public static final int NO_NAD = -1;

	/**
	 * Represents the normal maximum APDU buffer size of 255 bytes
	 */
	public final int lengthLimit = 255;

	private final ByteBuffer rxBuffer;
	private final ByteBuffer txBuffer;
	private final ByteBuffer headerBuffer;

	private static final byte PCB_IBLOCK = (byte) 0x00;
	private static final byte PCB_ZERO_Y = (byte) 0x00;
	public static final byte PCB_ZERO_CASE = (byte) 0x00;
	private static final byte NAD_80 = (byte) 80;
	private static final byte PCB_10 = (byte) 10;
	public static final byte NAD_90 = (byte) 90;
	private static final byte PCB_80 = (byte) 80;
	private static final byte PCB_10_D = (byte) 10;
	public static final byte PCB_90 = (byte) 90;
	public static final byte PCB_ZERO_G = (byte) 0x00;
	public static final byte PCB_ONE = (byte) 0x01;
	public static final byte PCB_SEVEN = (byte) 0x07;
	public static final byte PCB_FOUR = (byte) 0x04;
	public static final byte PCB_ONE_Q = (byte) 0x01;
	public static final byte PCB_FIFTEEN = (byte) 0xF;
	public static final byte PCB_ONE_V = (byte) 0x01;
	public static final byte PCB_ZERO_D = (byte) 0x00;

	/**
	 * These blocks take nad as it is when the instance is constructed; setProtocol rebuilds them
	 * on its instance with the new NAD.
	 */
	public T1Block rBlockSeq0 = new T1Block(nad, (byte) 0x80, null, true);
	public T1Block rBlockLrc = new T1Block(nad, (byte) 0x81, null, true);
	public T1Block rBlockOther = new T1Block(nad, (byte) 0x82, null, true);
	public T1Block sResync = new T1Block(nad, (byte) 0xC0, null, true);
	public T1Block sAbort = new T1Block(nad, (byte) 0xC2, null, true);
	public T1Block sGetAtr = new T1Block(nad, (byte) 0xC7, null, true);
	public T1Block sEndSession = new T1Block(nad, (byte) 0xC5, null, true);

	private int lrcErrorCount = 0;
	private int otherErrorCount = 0;
	private int sofErrorCount = 0;
	private int blockMismatchCount = 0;
	private int seqMismatchCount = 0;
	private int sAckCount = 0;
	private int incorrectNadCount = 0;

	private JCTerminal terminal = null;

	/**
	 * Number of bytes of the last terminal response held in the tx buffer.
	 */
	private int rxLength = 0;

	public T1Protocol(JCTerminal terminal) {
		// Room for the largest INFO field plus NAD, PCB, three LEN bytes and LRC: 32768 + 6 bytes.
		// txBuffer also receives every terminal reply (see sendToTerminal).
		this.rxBuffer = ByteBuffer.allocate(MAX_EXTENDED_LEN + 6);
		this.txBuffer = ByteBuffer.allocate(MAX_EXTENDED_LEN + 6);
		// Holds only blocks up to SBLOCK_LIMIT (5 bytes); sendSBlock rejects anything longer
		// before writing here.
		this.headerBuffer = ByteBuffer.allocate(5);
		this.terminal = terminal;
	}

	public int getLrcErrorCount() {
		return lrcErrorCount;
	}

	public int getOtherErrorCount() {
		return otherErrorCount;
	}

	public int getSofErrorCount() {
		return sofErrorCount;
	}

	public int getSeqMismatchCount() {
		return seqMismatchCount;
	}

	public int getSAckCount() {
		return sAckCount;
	}

	public int getBlockMismatchCount() {
		return blockMismatchCount;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void resetCounters() {
		blockMismatchCount = 0;
		seqMismatchCount = 0;
		sAckCount = 0;
		incorrectNadCount = 0;
		lrcErrorCount = 0;
		otherErrorCount = 0;
		sofErrorCount = 0;
	}

	/**
	 * Sets the suitable nad based on the protocol
	 * 
	 * @param newProtocol
	 */
	public void setProtocol(int newProtocol) {

		switch (newProtocol) {
			case PROTOCOL_RAW: { // RAW
				nad = (byte) 0x00;
				break;
			}
			case PROTOCOL_T1_5: { // T=1
				nad = NAD_90;
				break;
			}
			case PROTOCOL_T1_6: { // T=1
				nad = NAD_90;
				break;
			}

			default:
				throw new IllegalArgumentException(
						"for this nad , T1 is not supported");
		}

		protocol = newProtocol;
		rBlockSeq0 = new T1Block(nad, (byte) 0x80, null, true);
		rBlockLrc = new T1Block(nad, (byte) 0x81, null, true);
		rBlockOther = new T1Block(nad, (byte) 0x82, null, true);
		sResync = new T1Block(nad, (byte) 0xC0, null, true);
		sAbort = new T1Block(nad, (byte) 0xC2, null, true);
		sGetAtr = new T1Block(nad, (byte) 0xC7, null, true);
		sEndSession = new T1Block(nad, (byte) 0xC5, null, true);
		sendSeq = 0;
		recvSeq = 0;
		lastSeq = 0;
	}

	public void resetSeq() {
		sendSeq = 0;
		recvSeq = 0;
		lastSeq = 0;
	}

	/**
	 * Sets the block size
	 * 
	 * @param size
	 */
	public void setBlockSize(int size) {
		// Only the upper bound is checked; a blockSize of 0 makes transmitApdu throw
		// ArithmeticException when it divides by it.
		if (size > 0x7ffb) {
			throw new IllegalArgumentException("block size too big");
		}
		blockSize = size;
	}

	/**
	 * Negotiate the IFS
	 * 
	 * @param newIfs
	 * @return
	 */
	public boolean negotiateIfs(int newIfs) {
		boolean result = false;
		// RAW mode has no IFS exchange, so it reports success without sending anything.
		if (protocol == PROTOCOL_RAW) {
			result = true;
		} else {
			// IFS up to 0xFE goes in one byte, larger values in two big-endian bytes, e.g. 0x0100
			// becomes {0x01, 0x00}.
			byte[] ifsd = new byte[newIfs > MAX_SHORT_LEN ? 2 : 1];
			if (newIfs > MAX_SHORT_LEN) {
				ifsd[0] = (byte) (newIfs >> 8);
				ifsd[1] = (byte) newIfs;
			} else {
				ifsd[0] = (byte) newIfs;
			}
			T1Block response = exchangeBlock(new T1Block(nad, (byte) 0xC1,
					ifsd, true));
			if (response != null) {
				// Masking with 0x3F drops the two S-block type bits and leaves the signal code.
				if (response.getBlockType() == BlockType.S
						&& (response.getPcb() & 0x3F) == T1Block.SIGNAL_IFS_ACK) {
					byte[] payload = response.getPayload();
					if (payload != null && payload.length > 0) {
						// Success only if the reply echoes exactly the IFS bytes that were sent.
						result = Arrays.equals(ifsd, payload); // compare
						// input-output
					}
				}
			}
		}
		return result;
	}

	/**
	 * Gets the ATS/ATR
	 * 
	 * @return
	 */
	public byte[] getAtr() {
		byte[] result = null;
		T1Block response = exchangeBlock(sGetAtr);
		if (response != null
				&& response.getBlockType() == BlockType.S
				&& (response.getPcb() & 0x3F) == T1Block.SIGNAL_ATR_ACK) {
			result = response.getPayload();
		}
		return result;
	}

	/**
	 * Checks if the frame is a RAW mode frame for the given protocol
	 * 
	 * @param frame
	 * @param protocol
	 * @return
	 */
	public static byte isMatchingFrame(byte[] frame, byte protocol) {

		byte result = 0;
		int headerSize = 0;

		// TWO_VALUE - ONE_VALUE is 1, so this reads the PCB. Each PCB bit set in 7..4 moves the
		// LEN index one further, e.g. PCB 0xC0 reads LEN at index 3. The frame must be that long
		// or the array access throws.
		byte pcb = frame[T1Block.TWO_VALUE - T1Block.ONE_VALUE];
		// count the bits set in bits 7..4 of the PCB
		for (int i = 7; i >= 4; --i) {
			headerSize += (pcb >> i) & 0x01;
		}

		byte len = frame[(byte) ((T1Block.TWO_VALUE - T1Block.ONE_VALUE) + headerSize)];

		// Raw Mode
		if ((protocol == PROTOCOL_RAW) && (len & 0x000F) == 0x01) {
			result = 1;
		}
		return result;
	}

	/**
	 * Sends the end session S-block
	 * 
	 * @return
	 */
	public byte[] endApduSession() {
		byte[] result = null;
		T1Block response = exchangeBlock(sEndSession);

		if (response != null
				&& response.getBlockType() == BlockType.S
				&& (response.getPcb() & 0x3F) == T1Block.SIGNAL_END_ACK)
		{
			result = response.getPayload();
		}
		return result;
	}

	/**
	 * Send an APDU on the given range.
	 * 
	 * @param protocol
	 * @param apduIn
	 * @param offset
	 * @param end
	 * @return
	 */
	public byte[] transmitRange(int protocol, byte[] apduIn, int offset,
			int end) {
		byte[] apdu = null;
		// protocol is static, so this changes the protocol for every instance.
		this.protocol = protocol;
		// end is exclusive; an end past apduIn.length pads with zero bytes, and offset > end
		// throws IllegalArgumentException.
		apdu = Arrays.copyOfRange(apduIn, offset, end);
		return transmitApdu(apdu);
	}

	/**
	 * Handle T1 protocol aspect of APDU transmit via T1 block exchanges.
	 * 
	 * @param apdu
	 * @return
	 */
	private byte[] transmitApdu(byte[] apdu) {

		byte[] result = null;
		boolean chained = false;
		int curChunk;
		int numChunks;
		int lastChunkSize;

		// set when the sequence numbers are swapped for the I-block ACKs of a
		// chained response, so that they can be restored afterwards
		boolean saveRecvSeq = false;

		T1Block response = null;

		rxBuffer.rewind();

		if (apdu != null) {
			// calculate the number of chunks and the size to last chunk.
			numChunks = apdu.length / blockSize;
			lastChunkSize = apdu.length % blockSize;

			// send all full chunks, if any.
			int saveRecvSeqCur = recvSeq;
			for (curChunk = 0; curChunk < numChunks; curChunk++) {
				do {
					// N(S) goes in bit 6 of the PCB and the chaining bit M in bit 5.
					byte pcb = (byte) (((sendSeq % 2) << 6));
					chained = curChunk < numChunks - 1 || lastChunkSize > 0;
					if (chained) {
						pcb |= (byte) (1 << 5);
						// While chaining, the R-block acknowledging this chunk must carry the next
						// send sequence.
						recvSeq = (sendSeq + 1) % 2;
					} else {
						// force to send with correct sequence
						recvSeq = (lastSeq + 1) % 2;
					}

					response = exchangeBlock(new T1Block(nad, pcb, Arrays
							.copyOfRange(apdu, curChunk * blockSize,
									(curChunk * blockSize) + blockSize), true,
							(blockSize > MAX_SHORT_LEN)));

					if (response == null) {
						throw new IllegalArgumentException(
								"the recieved response is null");
					}
				} while (handleResponse(response, chained)); // chained
				// block
			}

			// send last block, if necessary.
			if (lastChunkSize > 0) {
				if (chained) {
					recvSeq = saveRecvSeqCur; // if chained, last block has the
					// same Nr as the chain
				}
				do {
					byte pcb = (byte) ((sendSeq % 2) << 6);
					response = exchangeBlock(new T1Block(nad, pcb, Arrays
							.copyOfRange(apdu, numChunks * blockSize,
									(numChunks * blockSize) + lastChunkSize),
							true, (blockSize > MAX_SHORT_LEN)));
					if (response == null) {
						throw new IllegalArgumentException(
								"the recieved response is null");
					}
				} while (handleResponse(response, false));
			}

			// handle response and send I-block ACK, if necessary
			if (response.getBlockType() == BlockType.I) {
				// Payloads beyond rxBuffer's capacity make put throw BufferOverflowException.
				rxBuffer.put(response.getPayload());

				if (response.isChained() > 0) {
					// make sure that sequence is incremented for each
					// I-block ACK received; the sequence is restored
					// at end
					saveRecvSeq = true;
					saveRecvSeqCur = sendSeq;
					// fetchChunk uses sendSeq as the sequence of its R-block, so the swap lets the
					// normal sendSeq toggling in handleResponse step the acknowledgements.
					sendSeq = recvSeq; // swap Ns & Nr
				}

				while (response.getBlockType() == BlockType.I
						&& response.isChained() > 0) {
					response = fetchChunk(response);
					rxBuffer.put(response.getPayload());
				}

				if (saveRecvSeq) {
					sendSeq = saveRecvSeqCur; // restore the seq
				}
			} else // not an I-block? just use the response.
			{
				rxBuffer.put(response.getPayload());
			}

			// return the the received response APDU.
			int posi = rxBuffer.position();
			// A response with no payload bytes returns null, not an empty array.
			if (posi > 0) {
				result = new byte[posi];
				rxBuffer.rewind();
				rxBuffer.get(result);
			}
			return result;
		}
		else {
			throw new IllegalArgumentException(
					" The Recieved APDU is NULL");
		}
	}

	/**
	 * Transfers the T1 Block to the Terminal.
	 * 
	 * @param request
	 * @return
	 */
	private T1Block exchangeBlock(T1Block request) {

		boolean retry = false;
		boolean resyncDone = false;

		T1Block response = null;
		int tryCount = 0;

		// Two failed tries trigger one RESYNC; if it is acknowledged, tryCount restarts and the
		// request may go out twice more, and an error status after the RESYNC returns null. If the
		// RESYNC is not acknowledged, its reply (or null) is returned.
		do {
			// write to tx buffer and send to the terminal
			txBuffer.rewind();
			txBuffer.put(request.toBytes());
			txBuffer.rewind();
			sendToTerminal(txBuffer, request.getTotalLength());

			// receive response and evaluate
			response = receiveBlock(request.isChained() > 0);

			if (response != null) {
				// retry on an R-block with error status, send RESYNC only once
				retry = response.getBlockType() == BlockType.R
						&& (response.getPcb() & 0x03) != 0;

				if (retry && resyncDone) {
					return null;
				}

				if (retry) {
					// handle resync request
					countError(response);
					if (tryCount == 1) {
						retry = false;
						resyncDone = true;
						sendSBlock(sResync);
						response = receiveBlock(false);
						if (response != null
								&& response.getBlockType() == BlockType.S
								&& (response.getPcb() & 0x3F) == T1Block.SIGNAL_RESYNC_ACK) {
							retry = true;
							tryCount = 0;
						}
					}
				}
				tryCount++;
			}
		} while (retry && tryCount < 2);
		return response;
	}

	/**
	 * Sends a block to the terminal.
	 * 
	 * @param buf
	 * @param len
	 */
	private void sendToTerminal(ByteBuffer buf, int len) {
		// The reply overwrites txBuffer from position 0, so the request bytes are lost and
		// receiveBlock parses the reply from there; rxLength marks how many bytes are valid.
		byte[] response = terminal.send(protocol, buf.array(),
				buf.position(), len);
		if (response == null) {
			throw new IllegalArgumentException("the recieved response is null");
		}
		if (response.length > txBuffer.capacity()) {
			throw new IllegalArgumentException("the recieved response is too long");
		}
		txBuffer.rewind();
		txBuffer.put(response);
		rxLength = response.length;
	}

	/**
	 * Fetch another chunk of APDU, using R-block.
	 * 
	 * @param response
	 * @return
	 */
	private T1Block fetchChunk(T1Block response) {
		// send RACK, expecting back data with Nr as sequence
		rBlockSeq0.setSequence(sendSeq);

		do {
			// A null reply ends the exchange with an exception instead of repeating the R-block.
			response = exchangeBlock(rBlockSeq0);
			if (response == null) {
				throw new IllegalArgumentException(
						"the recieved response is null");
			}
		} while (handleResponse(response, false));

		return response;
	}

	/**
	 * Evaluates a response.
	 * 
	 * @param response
	 * @param chained
	 * @return
	 */
	private boolean handleResponse(T1Block response, boolean chained) {
		boolean retry = true;

		if (response != null) {
			BlockType type = response.getBlockType();
			switch (type) {
				case I: {
					// Pre-increment then modulo toggles between 0 and 1, e.g. 1 becomes 2 % 2 = 0.
					sendSeq = ++sendSeq % 2;
					recvSeq = ++recvSeq % 2;
					retry = false;
					break;
				}
				case R: {

					if ((response.getPcb() & 0x03) == 0) {
						sendSeq = ++sendSeq % 2;
						// Inside a chain only N(S) advances on an R-block acknowledgement; recvSeq
						// was already set by the caller.
						if (!chained) {
							recvSeq = ++recvSeq % 2;

						}
						retry = false;
					} else {
						retry = true;
					}
					break;
				}
				case S: {
					retry = true;
					break;
				}
				default: {
					retry = false;
					break;
				}
			}
		}
		// A null response returns true, which callers treat as a request to resend.
		return retry;
	}

	private void countError(T1Block response) {
		// The low two PCB bits of an R-block carry the error status.
		int status = response.getPcb() & 0x03;
		switch (status) {
			case T1Block.STATUS_LRC_ERROR: {
				lrcErrorCount++;
				break;
			}
			case T1Block.STATUS_OTHER_ERROR: {
				otherErrorCount++;
				break;
			}
			case T1Block.STATUS_SOF_ERROR: {
				sofErrorCount++;
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Sends a S-block to the terminal.
	 * 
	 * @param sblock
	 */
	private void sendSBlock(T1Block sblock) {

		if (sblock.getTotalLength() > T1Block.SBLOCK_LIMIT) {
			throw new IllegalArgumentException(
					"TDPU too long, only R- and S-blocks are supported");
		}

		headerBuffer.rewind();
		headerBuffer.put(sblock.toBytes());
		headerBuffer.rewind();
		sendToTerminal(headerBuffer, sblock.getTotalLength());
	}

	/**
	 * Receive T1 Block
	 * 
	 * @param chained
	 * @return
	 */
	private T1Block receiveBlock(boolean chained) {
		headerBuffer.rewind();
		txBuffer.rewind();
		T1Block block = null;

		int[] errorCount = new int[1];
		boolean[] loop = { false };
		boolean[] expectAck = { false };

		do {
			// read complete block
			txBuffer.rewind();
			// Parses the reply that sendToTerminal stored in txBuffer; a reply whose first byte
			// differs from nad yields null.
			int nadResponse = txBuffer.get() & 0xFF;
			if (nadResponse == nad) {
				int pcb = txBuffer.get() & 0xFF;
				int bytesRead = 0;
				byte[] info = null;
				boolean useExtendedLen = false;
				// Only I-blocks (PCB bit 7 clear) use the three-byte LEN, and only when blockSize
				// exceeds MAX_SHORT_LEN; R- and S-blocks always use one LEN byte.
				useExtendedLen = (blockSize > MAX_SHORT_LEN)
						&& ((byte) pcb & (1 << 7)) == 0;

				int infoLen;
				if (useExtendedLen) {
					// Make sure second LEN byte is FFh
					if ((txBuffer.get() & 0xFF) != 0xFF) {
						System.out.println("1st LEN byte is not FF");
						return null;
					}
					infoLen = (txBuffer.get() & 0xFF) << 8;
					infoLen += txBuffer.get() & 0xFF;
				} else {
					infoLen = txBuffer.get() & 0xFF;
				}

				// A LEN larger than the bytes received after the LEN field returns null rather
				// than reading past the reply.
				if (infoLen > rxLength - txBuffer.position()
						|| infoLen >= txBuffer.remaining()) {
					System.out.println("LEN exceeds received data");
					return null;
				}

				if (infoLen > 0)
				{
					byte[] buff = new byte[infoLen];
					txBuffer.get(buff);
					info = new byte[infoLen];
					System.arraycopy(buff, bytesRead, info, 0, infoLen
							- bytesRead);
				}
				int lrcReceived = txBuffer.get();
				// convert to block object for description or retry; its checksum is computed from
				// the received bytes, for the LRC check below
				block = new T1Block(nad, (byte) pcb, info, true, true,
						useExtendedLen);

				BlockType type = block.getBlockType();
				boolean responseChained = block.isChained() > 0;
				int seq = block.getSequence();

				// Updated from every parsed block, including S-blocks, where getSequence returns
				// -1.
				lastSeq = seq;
				if (nadResponse != nad) {
					incorrectNadCount++;
					System.out.println("Incorrect nad recieved");
					block = handleProtocolError(block, errorCount, loop,
							expectAck, ErrorType.NAD);
					continue;
				}
				if (block.getChecksum() != lrcReceived) {
					blockMismatchCount++;
					block = handleProtocolError(block, errorCount, loop,
							expectAck, ErrorType.LRC);
					continue;
				}

				if (expectAck[0]) {
					// expectAck is set only after handleProtocolError has sent a RESYNC.
					expectAck[0] = false;
					// Track total number of S-block acknowledgements
					sAckCount++;

					if (type != BlockType.S) {
						loop[0] = false;
					} else if ((pcb & 0x3F) == T1Block.SIGNAL_RESYNC_ACK) {
						// reset if resync was acknowledged
						loop[0] = false;
						// reset all sequence numbers
						resetSeq();
						errorCount[0] = 0;
					} else {
						loop[0] = false;
						block = null;
					}
				} else if ((!chained || !responseChained)
						&& (type == BlockType.I || type == BlockType.R) && recvSeq != seq
						|| responseChained && type == BlockType.R && recvSeq == seq
						|| chained && type == BlockType.R && recvSeq != seq
						|| (chained || responseChained) && type == BlockType.I
								&& recvSeq != seq) {
					// A sequence mismatch throws instead of returning null, so it bypasses the
					// retry handling in exchangeBlock.
					seqMismatchCount++;
					throw new IllegalArgumentException(
							"Sequence Number Mismatch");
				}

				loop[0] = false;
			} else { // no matching NAD
				loop[0] = false;
				block = null;
			}
		} while (loop[0]);

		return block;
	}

	/**
	 * Handling protocol specific error: resends an R-block twice, then a
	 * RESYNC S-block, then gives up.
	 * 
	 * @param block
	 * @param errorCount
	 * @param loop
	 * @param ack
	 * @param type
	 * @return
	 */
	private T1Block handleProtocolError(T1Block block, int[] errorCount,
			boolean[] loop, boolean[] ack, ErrorType type) {

		// The post-increment selects the case by the count before this error. Case 0 falls through
		// to case 1, so the first two errors each send an R-block, the third a RESYNC, and later
		// ones give up with null. errorCount starts at 0 for each receiveBlock call.
		switch (errorCount[0]++) {
			case 0: {
			}
			case 1: {
				loop[0] = true;
				T1Block r = rBlockOther;
				switch (type) {
					case LRC: {
						r = rBlockLrc;
						break;
					}
					default: {
						r = rBlockOther;
					}
				}
				// sendSBlock replaces txBuffer with the terminal's reply, so the loop in
				// receiveBlock parses that new reply.
				sendSBlock(r);
				break;
			}
			case 2: {
				loop[0] = true;
				ack[0] = true;
				sendSBlock(sResync);
				break;
			}
			default: {
				loop[0] = false;
				System.out.println("PROTOCOL_ERROR");
				block = null;
				break;
			}
		}
		return block;
	}
}
