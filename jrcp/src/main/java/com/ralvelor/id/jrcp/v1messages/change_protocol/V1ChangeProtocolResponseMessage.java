/*
 * A change-protocol response whose whole payload is treated as an APDU, with no length or content
 * checks.
 */
package com.ralvelor.id.jrcp.v1messages.change_protocol;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;

public class V1ChangeProtocolResponseMessage extends JRCPV1ResponseMessage {

	public V1ChangeProtocolResponseMessage(byte nad, byte[] payload) throws IOException {
		super((byte) 0x08, nad, payload);
	}

	public static V1ChangeProtocolResponseMessage create(byte nad, byte[] apdu) {
		try {
			// create stores a copy of the caller's array and getAPDU hands out a copy, so changes
			// to either array do not reach the stored payload.
			return new V1ChangeProtocolResponseMessage(nad, JRCPHelper.copy(apdu));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public byte[] getAPDU() {
		return JRCPHelper.copy(this.payload);
	}

	// toString
	protected String toStringHeader() {
		return super.toStringHeader() + "ChangeProtocol";
	}

	protected String toStringBody() {
		return super.toStringBody() + ", apdu:"+ JRCPHelper.getHexPrint(getAPDU());
	}
}
