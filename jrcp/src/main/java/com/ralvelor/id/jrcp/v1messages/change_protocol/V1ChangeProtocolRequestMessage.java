/*
 * A change-protocol request carries one payload byte, with the media type in the high nibble and
 * the protocol in the low nibble. create packs the two enum codes into that byte. The constructor
 * checks the payload size and both nibbles, and the getters decode the nibbles on each call.
 */
package com.ralvelor.id.jrcp.v1messages.change_protocol;

import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;

public class V1ChangeProtocolRequestMessage extends JRCPV1RequestMessage {
	public static final int SIZE_PROTOCOL = 1;
	
	public enum MediaType {
		CONTACT((byte) 0x00),
		CONTACTLESS_TYPE_A((byte) 0x08),
		CONTACTLESS_TYPE_B((byte) 0x09);
		
		public final byte data;
		
		private MediaType(byte data) {
			this.data = data;
		}
		
		public static MediaType get(byte value) {
			for(MediaType mt: MediaType.values()) {
				if(value == mt.data) {
					return mt;
				}
			}
			return null;
		}
	}

	public enum Protocol {
		T0((byte) 0x00),
		T1((byte) 0x01);
		
		public final byte data;
		
		private Protocol(byte data) {
			this.data = data;
		}
		
		public static Protocol get(byte value) {
			for(Protocol pr: Protocol.values()) {
				if(value == pr.data) {
					return pr;
				}
			}
			return null;
		}
	}

	/**
	 * The base constructor has already replaced a null payload with an empty array, so the size
	 * check runs first and rejects it before payload[0] is read.
	 */
	public V1ChangeProtocolRequestMessage(byte nad, byte[] payload) throws IOException {
		super((byte) 0x08, nad, payload);
		
		if (this.payload.length != SIZE_PROTOCOL) {
			throw new IOException("Invalid payload size.");
		}

		if (getMediaType() == null) {
			throw new IOException("Invalid media type.");
		}

		if (getProtocol() == null) {
			throw new IOException("Invalid protocol specifier.");
		}
	}
	
	public static V1ChangeProtocolRequestMessage create(byte nad, MediaType mediaType, Protocol protocol) {
		try {
			// Packing example: CONTACTLESS_TYPE_A (0x08) with T1 (0x01) gives 0x81. Any
			// IOException from the constructor is rethrown as an unchecked
			// IllegalArgumentException.
			return new V1ChangeProtocolRequestMessage(nad, new byte[] {(byte) ((mediaType.data << 4) | protocol.data)});
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public MediaType getMediaType() {
		// The mask removes sign extension: byte 0x81 shifts to 0xF8 and masks to 0x08.
		byte mediaTypeByte = (byte) ((payload[0] >> 4) & 0x0F);
		return MediaType.get(mediaTypeByte);
	}
	
	public Protocol getProtocol() {
		byte protocolByte = (byte) (payload[0] & 0x0F);
		return Protocol.get(protocolByte);
	}
	
	@Override
	protected String toStringHeader() {
		return super.toStringHeader() + "ChangeProtocol";
	}
	
	protected String toStringBody() {
		// Calling name() relies on both nibbles decoding to known codes, which the constructor
		// checks.
		return super.toStringBody() + ", mediaType:" + this.getMediaType().name() + ", protocol:" + this.getProtocol().name();
	}
	
}
