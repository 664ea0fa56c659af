/*
 * Reads framed messages off the wrapped stream and passes the parsed fields to the request or
 * response factories, chosen by the isRequest flag fixed at construction. readMessage decodes the
 * current framing (SOF, MTY, NAD, header, 4-byte length, optional sub-MTY, payload, timing-length
 * byte), readV1Message decodes the older framing (a 4-byte prefix, then the payload), and
 * readVersionIndependentMessage reads one byte to choose between them. One buffer is reused for
 * every field, so each field is copied out before the next read overwrites it, and firstByteRead
 * carries an already-read first byte into the next call.
 */
package com.ralvelor.id.jrcp.io;

import com.ralvelor.id.jrcp.messages.JRCPMessage;
import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1Message;
import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JRCPInputStream extends FilterInputStream {

	/**
	 * Upper bound for any single field read into buffer; payload lengths above it are rejected
	 * before reading.
	 */
	private int bufferSize = 0x10008;
	private byte[] buffer;
	/**
	 * Set when readVersionIndependentMessage has already put the start byte in buffer[0]; the next
	 * read method then fetches only the remaining three prefix bytes into buffer[1..3] and clears
	 * the flag.
	 */
	private boolean firstByteRead = false;
	private boolean isRequest;

	public JRCPInputStream(InputStream in, boolean isRequest) {
		super(in);
		this.isRequest = isRequest;
		buffer = new byte[bufferSize]; // Generous
	}

	/**
	 * Loops because one read may return fewer bytes than asked; a negative count means end of
	 * stream and becomes an EOFException, so a partial frame never yields a message. Bytes land in
	 * target from offset to offset+length-1.
	 */
	private void readExactly(int length, byte[] target, int offset) throws IOException {
		int lengthRead = 0;
		while (lengthRead < length) {
			int count = in.read(target, lengthRead + offset, length - lengthRead);
			if (count < 0) {
				throw new EOFException();
			}
			lengthRead += count;
		}
	}

	public JRCPMessage readMessage() throws IOException {
		byte sof, mty, nad;
		byte[] header;
		short subMty = 0;
		byte[] payload;
		int payloadLength;
		byte[] timingInformation = null;
		int tilLength;

		if (firstByteRead) {
			readExactly(3, buffer, 1);
			firstByteRead = false;
		}
		else {
			readExactly(4, buffer, 0);
		}
		sof = buffer[0];
		mty = buffer[1];
		nad = buffer[2];
		// Masked so a length byte of 0xC8 reads as 200, not -56; the range is 0 to 255, well
		// inside buffer.
		int headerLength = buffer[3] & 0xff;

		// Check SOF:
		if (sof != JRCPMessage.SOF) {
			throw new IOException("Invalid SOF received.");
		}

		readExactly(headerLength, buffer, 0);
		header = new byte[headerLength];
		System.arraycopy(buffer, 0, header, 0, headerLength);

		readExactly(4, buffer, 0);
		payloadLength = JRCPHelper.getBigEndianInt(buffer, 0);
		// Rejects negative values (top bit set on the wire) and lengths beyond the 0x10008-byte
		// buffer before any payload is read.
		if (payloadLength < 0 || payloadLength > buffer.length) {
			throw new IOException("Invalid payload size received.");
		}

		// For types with variants the sub-MTY is counted inside the length field, so it is split
		// off and deducted here: a length of 6 gives a 2-byte sub-MTY and a 4-byte payload.
		if (isRequest ? JRCPRequestMessage.messageTypeHasVariants(mty) : JRCPResponseMessage
				.messageTypeHasVariants(mty)) {

			// First two bytes of payload are subMty:
			if (payloadLength < 2) {
				throw new IOException("Invalid payload size received.");
			}
			readExactly(2, buffer, 0);
			subMty = JRCPHelper.getBigEndianShort(buffer, 0);
			payloadLength -= 2;
		}
		
		readExactly(payloadLength, buffer, 0);
		payload = new byte[payloadLength];
		System.arraycopy(buffer, 0, payload, 0, payloadLength);
		
		// Timing Information Length:
		readExactly(1, buffer, 0);
		// Read as a signed byte; on the response path only 0, 4 or 8 pass the check below.
		tilLength = buffer[0];

		// Requests carry only the length byte, which must equal REQUEST_TIL, and no timing bytes
		// after it.
		if (isRequest) {
			if (tilLength != JRCPRequestMessage.REQUEST_TIL) {
				throw new IOException("Invalid TIL received.");
			}
		}
		else {
			if (!(tilLength == 0 || tilLength == 4 || tilLength == 8)) {
				throw new IOException("Invalid TIL received.");
			}
			readExactly(tilLength, buffer, 0);
			timingInformation = new byte[tilLength];
			System.arraycopy(buffer, 0, timingInformation, 0, tilLength);
		}

		if (isRequest) {
			return JRCPRequestMessage.parseForType(mty, subMty, nad, header, payload);
		}

		return JRCPResponseMessage.parseForType(mty, subMty, nad, header, payload, timingInformation);
	}
	
	public JRCPV1Message readV1Message() throws IOException {
		byte sof, mty;
		byte[] payload;
		short payloadLength;

		if (firstByteRead) {
			readExactly(3, buffer, 1);
			firstByteRead = false;
		}
		else {
			readExactly(4, buffer, 0);
		}
		sof = buffer[0];
		mty = buffer[1];

		// Payload length:
		payloadLength = JRCPHelper.getBigEndianShort(buffer, 2);
		if (payloadLength < 0 || payloadLength > buffer.length) {
			throw new IOException("Invalid payload size received.");
		}
		
		// Reading payload:
		readExactly(payloadLength, buffer, 0);
		payload = new byte[payloadLength];
		System.arraycopy(buffer, 0, payload, 0, payloadLength);
		
		// Create message object:
		JRCPV1Message result;
		
		if (isRequest) {
			result = JRCPV1RequestMessage.parseForType(sof, mty, payload);
		}
		else {
			result = JRCPV1ResponseMessage.parseForType(sof, mty, payload);
		}
		
		return result;
	}
	
	/**
	 * Leaves the first byte in buffer[0] with firstByteRead set, so the chosen reader does not
	 * read it again; a byte equal to SOF selects the current framing, any other value the V1
	 * framing, and the result goes to side A or B of the holder.
	 */
	public void readVersionIndependentMessage(JRCPHelper.EitherOut<JRCPMessage, JRCPV1Message> result) throws IOException {
		// Read first byte:
		readExactly(1, buffer, 0);
		firstByteRead = true;
		
		// Check SOF value:
		if (buffer[0] == JRCPMessage.SOF) {
			result.setA(readMessage());
		}
		else {
			result.setB(readV1Message());
		}
	}

	/**
	 * Whether this {@link JRCPInputStream} is for server-side tasks.
	 * 
	 * @return True if and only if this {@link JRCPInputStream} was made for a server reading requests.
	 */
	public boolean isRequest() {
		return isRequest;
	}
}
