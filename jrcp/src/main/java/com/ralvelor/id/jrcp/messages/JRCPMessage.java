/*
 * Models a current-format message: MTY, optional sub-MTY, NAD, header and payload, serialised in
 * the order JRCPInputStream.readMessage decodes. Subclasses append the trailing timing part in
 * writeOut and give the text prefix in toStringHeader. A null header or payload is replaced by a
 * shared empty array, so serialisation and equality never meet null.
 */
package com.ralvelor.id.jrcp.messages;

import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public abstract class JRCPMessage {
	
	/**
	 * Shared zero-length array stored in place of a null header or payload; having no elements, it
	 * cannot be altered through getHeader or getPayload.
	 */
	private static final byte[] empty = new byte[0];

	/**
	 * Byte offsets in the frame prefix: SOF at 0, MTY at 1, NAD at 2, header length at 3.
	 */
	public static final int INDEX_SOF = 0;
	public static final int INDEX_MTY = INDEX_SOF + 1;
	public static final int INDEX_NAD = INDEX_MTY + 1;
	public static final int INDEX_HDL = INDEX_NAD + 1;
	public static final int SIZE_LN = 4;
	public static final int SIZE_SUBMTY = 2;
	public static final byte SOF = (byte) 0xA5;
	public static final byte MTY_WAIT_FOR_CARD = (byte) 0x00;
	public static final byte MTY_SEND_DATA = (byte) 0x01;
	public static final byte MTY_STATUS = (byte) 0x02;
	public static final byte MTY_ERROR = (byte) 0x03;
	public static final byte MTY_TERMINAL_INFORMATION = (byte) 0x04;
	public static final byte MTY_SERVER_STATUS = (byte) 0x0A;
	public static final byte MTY_TIMING_INFORMATION = (byte) 0x0B;
	public static final byte MTY_TEARING_PREPARATION = (byte) 0x0C;
	public static final byte MTY_EVENT = (byte) 0x0D;
	public static final byte MTY_SET_IO_PIN = (byte) 0x0E;
	public static final byte MTY_WARM_RESET = (byte) 0x30;
	public static final byte MTY_COLD_RESET = (byte) 0x31;
	public static final byte MTY_HCI_SEND_DATA = (byte) 0x32;
	public static final byte MTY_DEVICE_SPECIFIC_MIN = (byte) 0xE0;
	public static final byte MTY_DEVICE_SPECIFIC_MAX = (byte) 0xFD;
	public static final byte MTY_CONTROLLER_CONFIG = (byte) 0xFE;
	public static final byte MTY_FEATURE_CONTROL = (byte) 0xFF;
	public static final byte NAD_CONTROLLER = (byte) 0xFF;
	public static final short SUBMTY_STATUS = 0x0000;

	private boolean isRequest;
	protected byte mty;
	protected short subMty;
	/**
	 * Decides whether two sub-MTY bytes follow the length field; set by the sub-MTY constructor or
	 * setSubMty and never cleared in this class.
	 */
	protected boolean hasSubMty = false;
	protected byte nad;
	protected byte[] header;
	protected byte[] payload;

	protected JRCPMessage(boolean isRequest, byte mty, byte nad, byte[] header, byte[] payload) {
		this.isRequest = isRequest;
		this.mty = mty;
		this.nad = nad;
		if (header != null) {
			this.header = header;
		}
		else {
			this.header = empty;
		}
		if (payload != null) {
			this.payload = payload;
		}
		else {
			this.payload = empty;
		}
	}

	protected JRCPMessage(boolean isRequest, byte mty, short subMty, byte nad, byte[] header, byte[] payload) {
		this(isRequest, mty, nad, header, payload);
		this.subMty = subMty;
		this.hasSubMty = true;
	}

	/**
	 * Serialises into an in-memory stream, whose writes do not fail in practice, so the catch only
	 * prints the trace.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			writeOut(buffer);
		}
		catch (IOException e) {
			// Will not happen!
			e.printStackTrace();
		}
		return buffer.toByteArray();
	}

	/**
	 * Writes SOF, MTY, NAD, one header-length byte, header, a 4-byte big-endian data length, the
	 * optional 2-byte sub-MTY, then the payload. The header length is sent as a single byte, so
	 * the header must stay within 255 bytes to be read back. The data length counts the sub-MTY: a
	 * 4-byte payload with sub-MTY is sent as 00 00 00 06.
	 */
	public void writeOut(OutputStream out) throws IOException {
		// SOF:
		out.write(SOF);

		// MTY:
		out.write(mty);

		// NAD:
		out.write(nad);

		// Header length field:
		out.write((byte) header.length);
		// Header:
		out.write(header);

		// Data length: //
		int dataLength = payload.length + (hasSubMty ? 2 : 0);
		// Data length byte 3:
		out.write((byte) (dataLength >> 24));
		// Data length byte 2:
		out.write((byte) (dataLength >> 16));
		// Data length byte 1:
		out.write((byte) (dataLength >> 8));
		// Data length byte 0:
		out.write((byte) dataLength);
		
		// SubMTY, if applicable:
		if (hasSubMty) {
			// Big-endian, matching the getBigEndianShort read on input.
			out.write(JRCPHelper.storeBigEndianShort(subMty));
		}
		
		// Payload:
		out.write(payload);
	}

	public boolean isRequest() {
		return isRequest;
	}

	public byte getMty() {
		return mty;
	}

	public void setMty(byte mty) {
		this.mty = mty;
	}

	public boolean hasSubMty() {
		return hasSubMty;
	}

	public short getSubMty() {
		return subMty;
	}

	/**
	 * Setting a sub-MTY also switches on its serialisation, which adds 2 to the written data
	 * length.
	 */
	public void setSubMty(short subMty) {
		this.subMty = subMty;
		hasSubMty = true;
	}

	public byte getNad() {
		return nad;
	}

	public void setNad(byte nad) {
		this.nad = nad;
	}

	/**
	 * Returns the stored array itself, so changing its contents changes the message.
	 */
	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		if (header != null) {
			this.header = header;
		}
		else {
			this.header = empty;
		}
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		if (payload != null) {
			this.payload = payload;
		}
		else {
			this.payload = empty;
		}
	}

	@Override
	public String toString() {
		return this.toStringHeader() + "{" + this.toStringBody() + "}";
	}

	protected abstract String toStringHeader();

	/**
	 * MTY and sub-MTY are printed as two and four hex digits; the sub-MTY text follows the MTY
	 * directly, with no separator.
	 */
	protected String toStringBody() {
		return String.format("MTY:%02X", mty) + (hasSubMty ? String.format("sub-MTY:%04X", subMty) : "") + ", header:" + JRCPHelper.getHexPrint(header)
				+ ", payload:" + JRCPHelper.getHexPrint(payload);
	}

	/**
	 * Uses the same fields as equals; 1231 and 1237 are the values Boolean.hashCode gives for true
	 * and false.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (hasSubMty ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(header);
		result = prime * result + (isRequest ? 1231 : 1237);
		result = prime * result + mty;
		result = prime * result + nad;
		result = prime * result + Arrays.hashCode(payload);
		result = prime * result + subMty;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so two subclasses with identical fields are not equal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		JRCPMessage other = (JRCPMessage) obj;
		if (hasSubMty != other.hasSubMty) {
			return false;
		}
		if (!Arrays.equals(header, other.header)) {
			return false;
		}
		if (isRequest != other.isRequest) {
			return false;
		}
		if (mty != other.mty) {
			return false;
		}
		if (nad != other.nad) {
			return false;
		}
		if (!Arrays.equals(payload, other.payload)) {
			return false;
		}
		if (subMty != other.subMty) {
			return false;
		}
		return true;
	}

}
