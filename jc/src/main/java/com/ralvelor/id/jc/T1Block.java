/*
 * Builds and reads one T=1 block held in a single byte array: NAD, PCB, then a length field, the
 * payload and a trailing XOR checksum. The length field is one byte, or in extended form 0xFF
 * followed by a big-endian two-byte length. Every constructor goes through init, which sizes the
 * frame, writes the header and payload, and either computes the checksum or stores the one given.
 * Length, payload, type, sequence and chaining are decoded from the frame on each call. setNad and
 * setSequence change the frame and then recompute the checksum, and the describe methods turn the
 * PCB into short text.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.T1Protocol.BlockType;

/*
 * T1Block TPDU represented as byte array:
 *
 * T1Block TPDU (byte array usage) +-----+-----+-----+-----------+-----+-----+
 * |NAD |PCB |LEN |INFO |LRC | +-----+-----+-----+-----------+-----+-----+
 * |<-1B->|<-1B->|<-1B->|<---0-N--->|<-1B->|
 */
public class T1Block {

	/**
	 * * Represents the Constants *
	 */
	public static final int STATUS_OK = 0, STATUS_LRC_ERROR = 1, STATUS_OTHER_ERROR = 2,
			STATUS_SOF_ERROR = 3, SBLOCK_LIMIT = 5, ERROR_CODE_4 = 4,
			SHORT_LEN_MAX = 0xfe, EXTENDED_LEN_MAX = 32768, PCB_I_BLOCK_3 = 3, PCB_S_5 = 5,
			R_ACK_ONE = 1, NO_VALUE = -1, NO_VALUE_2 = -1, NO_VALUE_3 = -1,
			FRAME_TYPE_0 = 0, BIT_7 = 128, FRAME_TYPE_5 = 5, BIT_5 = 32,
			FRAME_TYPE_6 = 6, BIT_6 = 64, TYPE_MASK_3 = 3, PCB_ZERO = 0x0,
			BIT_4 = 020, LENGTH_MASK_4 = 004, TYPE_ONE = 1, TYPE_TWO = 2 * 1,
			TYPE_THREE = 3 * 1, TYPE_MASK_HIGH = 0xc0, TYPE_MASK_MSB = 0x80,
			INFO_MASK = 0x3f, TYPE_MASK_C0 = 0xc0, NOT_ACK_MASK = 0xbf,
			MASK_LOW7 = 0x7f, SIGNAL_RESYNC_ACK = 0x20, ZERO_VALUE = 0, TWO_VALUE = 2 * 1,
			ONE_VALUE = 1, SIGNAL_IFS_ACK = 0x21, SIGNAL_ABORT_ACK = 0x22,
			MAX_VALUE_5 = 4 + 1, SIGNAL_END_ACK = 0x25, MAX_VALUE_6 = 6 * 1,
			SIGNAL_RESERVED_38 = 0x26, MASK_3BITS = 0x7, SIGNAL_ATR_ACK = 0x27,
			TYPE_FOUR = 4, SIGNAL_RESERVED_36 = 0x24, SEQ_3 = 3, TYPE_SEVEN = 7,
			STATE_ZERO = 0, FLAG_128 = 128, SIGNAL_WTX_ACK = 0x23;

	/**
	 * When true, the checksum starts at the PCB and leaves the NAD byte out; it is set from the
	 * constructors' copy argument.
	 */
	private boolean skipNad;

	private byte[] frame = null;

	/**
	 * Selects the five-byte header; init forces it on when the payload is longer than 254 bytes.
	 */
	private boolean extended = false;

	/**
	 * Constructor with input values of nad, pcb, data and copy, computing the
	 * checksum and using extended false
	 *
	 * @param nad
	 * @param pcb
	 * @param data
	 * @param copy
	 */
	public T1Block(byte nad, byte pcb, byte[] data, boolean copy) {
		// recompute is true here, so NO_VALUE is never stored and the checksum is computed.
		init(nad, pcb, data, NO_VALUE, copy, true, false);
	}

	public T1Block(byte nad, byte pcb, byte[] data, boolean copy, boolean extended) {
		init(nad, pcb, data, NO_VALUE_2, copy, true, extended);
	}

	/**
	 * Constructor with input values of nad, pcb, data, checksum, copy,
	 * recompute and extended
	 *
	 * @param nad
	 * @param pcb
	 * @param data
	 * @param checksum
	 * @param copy
	 * @param recompute
	 * @param extended
	 */
	public T1Block(byte nad, byte pcb, byte[] data, int checksum, boolean copy,
			boolean recompute, boolean extended) {
		init(nad, pcb, data, checksum, copy, recompute, extended);
	}

	public T1Block(byte nad, byte pcb, byte[] data, boolean copy, boolean recompute,
			boolean extended) {
		init(nad, pcb, data, NO_VALUE_3, copy, recompute, extended);
	}

	/**
	 * Builds the frame from nad, pcb and data and sets or computes the checksum.
	 */
	private void init(byte nad, byte pcb, byte[] data, int checksum, boolean copy,
			boolean recompute, boolean extended) {

		// The frame is 3 or 5 header bytes, plus the payload, plus one checksum byte; for example,
		// a 10-byte short payload gives 3 + 10 + 1 = 14 bytes.
		int infLen;
		// Copy skip-nad and extended flag value to member variable
		this.skipNad = copy;
		this.extended = extended;

		if (data != null) {
			// If data is long then extended flag should be True
			if (data.length > SHORT_LEN_MAX || extended == true) {
				this.extended = true;
			}
			// calculate info len based on the extended flag
			infLen = data.length + (this.extended ? 5 : 3) + 1;

		} else {
			infLen = (this.extended ? 5 : 3) + 1;
		}
		frame = new byte[infLen];
		frame[0] = nad;
		frame[1] = pcb;
		// For null or empty data only frame[2] is written as 0; in extended form frame[3] and
		// frame[4] stay 0 from array creation, so getLength returns 0 in both forms.
		if (data != null && data.length > 0) {
			if (this.extended) {
				frame[2] = (byte) 0xFF;
				// Big-endian length; for example, 300 bytes is stored as 0x01 followed by 0x2C.
				frame[3] = (byte) (data.length >> 8);
				frame[4] = (byte) (data.length & 0xFF);
			} else {
				frame[2] = (byte) data.length;
			}
			System.arraycopy(data, 0, frame, this.extended ? 5 : 3, data.length);
		} else {
			frame[2] = 0;
		}

		if (recompute) {
			computeChecksum();
		} else {
			// Only the low eight bits of the given checksum are kept.
			frame[infLen - 1] = (byte) checksum;
		}
	}

	/**
	 * XORs every byte from the NAD (or from the PCB when skipNad is set) through the last payload
	 * byte, and stores the result right after the payload. For example, with skipNad, PCB 0x40,
	 * LEN 1 and data 0x12, the result is 0x40 ^ 0x01 ^ 0x12 = 0x53.
	 */
	private void computeChecksum() {
		byte lrc = 0;

		int init = extended ? 5 : 3;
		int end = getLength() + init;
		int start = skipNad ? 1 : 0;

		for (int i = start; i < end; i++) {
			lrc ^= frame[i];
		}
		frame[getLength() + (extended ? 5 : 3)] = lrc;
	}

	/**
	 * The length is read back from the header bytes each time, so the payload and checksum
	 * positions follow whatever is in the frame.
	 */
	public int getLength() {
		int len = 0;
		if (extended) {
			int msb = (frame[3] & 0xFF) << 8;
			int lsb = frame[4] & 0xFF;
			len = msb + lsb;
		} else {
			len = frame[2] & 0xFF;
		}
		return len;
	}

	/**
	 * Returns a copy, and an empty array rather than null when the length is 0.
	 */
	public byte[] getPayload() {
		byte[] data = new byte[0];
		if (getLength() > 0) {
			data = new byte[getLength()];
			System.arraycopy(frame, extended ? 5 : 3, data, 0, getLength());
		}
		return data;
	}

	/**
	 * Get PCB.
	 *
	 * @return
	 */
	public int getPcb() {
		return (frame[1] & 0xFF);
	}

	/**
	 * Get block type.
	 *
	 * @return
	 */
	public BlockType getBlockType() {
		BlockType type;
		int pcb = getPcb();
		// A clear bit 7 means an I-block; top bits 10 mean an R-block and 11 an S-block.
		if ((pcb & TYPE_MASK_MSB) == FRAME_TYPE_0) { // 0x00T-- : I-block
			type = BlockType.I;
		} else if ((pcb & TYPE_MASK_HIGH) == TYPE_MASK_MSB) { // 1000---- :
			// R-block
			type = BlockType.R;
		} else if ((pcb & TYPE_MASK_HIGH) == TYPE_MASK_HIGH) { // 1100 0000 :
			// S-block
			type = BlockType.S;
		} else {
			type = BlockType.U;
		}
		return type;
	}

	public int isChained() {
		int result = NO_VALUE;
		if (getBlockType() == BlockType.I) {
			// Chaining is bit 5 (0x20) of an I-block PCB; the result is 0 or 1, and -1 for any
			// other block type.
			result = (frame[1] & (1 << 5)) >> 5;
			return result;
		}
		return -1;
	}

	public void setNad(int nad) {
		frame[0] = (byte) nad;
		computeChecksum();
	}

	public void setSequence(int seq) {
		switch (getBlockType()) {
			case I: {
				// Replaces bit 6 (I-block) or bit 4 (R-block) with the parity of seq; for example,
				// seq 3 on PCB 0x20 gives 0x60. Other block types keep their PCB, but the checksum
				// is still recomputed.
				frame[1] = (byte) ((frame[1] & (~(1 << 6))) ^ ((seq % 2) << 6));
				break;
			}
			case R: {
				frame[1] = (byte) ((frame[1] & (~(1 << 4))) ^ ((seq % 2) << 4));
				break;
			}
			default:
		}
		computeChecksum();
	}

	public int getSequence() {
		int seq = NO_VALUE; // stays -1 on S-Blocks
		switch (getBlockType()) {
			case I: {
				seq = (frame[1] & (1 << 6)) >> 6;
				break;
			}
			case R: {
				seq = (frame[1] & (1 << 4)) >> 4;
				break;
			}
			default:
		}
		return seq;
	}

	public int getTotalLength() {
		return getLength() + (extended ? 5 : 3) + 1;
	}

	/**
	 * Returns a clone, so changes by the caller do not reach this block's frame.
	 */
	public byte[] toBytes() {
		return frame.clone();
	}

	public byte getChecksum() {
		return (frame[(extended ? 5 : 3) + (getLength())]);
	}

	public String describeStatus() {
		String result = "unknown";
		// The low two bits of an R-block PCB give the status: 0 OK, 1 LRC, 2 other, 3 SOF.
		switch (frame[1] & 3) {
			case STATUS_OK: {
				result = "OK";
				break;
			}
			case STATUS_LRC_ERROR: {
				result = "LRC";
				break;
			}
			case STATUS_OTHER_ERROR: {
				result = "OTHER";
				break;
			}
			case STATUS_SOF_ERROR: {
				result = "SOF";
				break;
			}
		}
		return result;
	}

	/**
	 * Get a string, describing the S-Block REQUEST.
	 *
	 * @return String with description of S-Block REQUEST.
	 */
	public String describeSRequest() {
		String s = "unknown";
		int infLen;
		int v = 0;
		// The low six bits select the request; for WTX, the value shown is the first payload byte.
		switch (frame[1] & INFO_MASK) {
			case 0: {
				s = "RESYNC REQ";
				break;
			}
			case SEQ_3: {
				v = frame[extended ? 5 : 3] & 0xFF;
				s = "WTX REQ(" + v + ")";
				break;
			}
			case TYPE_SEVEN: {
				s = "GET ATR REQ";
				break;
			}
			case MAX_VALUE_5: {
				s = "END OF APDU SESSION REQ";
				break;
			}
			case TWO_VALUE: {
				s = "ABORT REQ";
				break;
			}
			case 1: {
				infLen = ONE_VALUE;
				// If the short LEN byte is above 1, the IFS is read as two bytes from frame[3] and
				// frame[4], otherwise as one byte. For example, LEN 2 with bytes 0x01 0x00 gives
				// 256.
				if (frame[2] > infLen) {
					infLen = frame[3] << 8;
					infLen = infLen + (frame[4] & 0xFF);
				} else {
					infLen = frame[3] & 0xFF;
				}
				s = "IFS_REQ(" + infLen + ")";
				break;
			}
		}

		return s;
	}

	/**
	 * Gets a string description of the S-Block RESPONSE.
	 *
	 * @return
	 */
	public String describeSResponse() {
		String s = "unknown";
		int infLen;
		int v;

		// Response codes are the request codes with bit 5 set; for example, IFS 0x01 becomes 0x21.
		switch (frame[1] & INFO_MASK) {
			case SIGNAL_RESYNC_ACK: {
				s = "RESYNC ACK";
				break;
			}
			case SIGNAL_END_ACK: {
				s = "END OF APDU SESSION ACK";
				break;
			}
			case SIGNAL_ABORT_ACK: {
				s = "ABORT ACK";
				break;
			}
			case SIGNAL_IFS_ACK: {
				infLen = ONE_VALUE;
				if (frame[2] > infLen) {
					infLen = (frame[3] << 8) + (frame[4] & 0xFF);
				} else {
					infLen = frame[3] & 0xFF;
				}
				s = "IFS_ACK(" + infLen + ")";
				break;
			}
			case SIGNAL_WTX_ACK: {
				v = frame[extended ? 5 : 3] & 0xFF;
				s = "WTX ACK(" + v + ")";
				break;
			}
			case SIGNAL_ATR_ACK: {
				s = "GET ATR ACK";
				break;
			}
		}

		return s;
	}

	/**
	 * Description of T1 block
	 *
	 * @return
	 */
	public String describe() {
		String s = "unknown";
		String type;
		BlockType t = getBlockType();

		switch (t) {
			case I: {
				s = String.format("I[%d,%d]%s", getSequence(), isChained(),
						(extended ? " ext" : ""));
				break;
			}
			case R: {
				type = describeStatus();
				s = String.format("R[%d](%s)", getSequence(), type);
				break;
			}
			case S: {
				// Bit 5 of an S-block PCB is clear for a request and set for a response.
				type = (frame[1] & BIT_5) == 0 ? describeSRequest()
						: describeSResponse();
				s = String.format("S[%s]", type);
				break;
			}
			// E, T and U blocks leave the result as "unknown".
			case E: {
				break;
			}
			case T: {
				break;
			}
		}
		return s;
	}
}
