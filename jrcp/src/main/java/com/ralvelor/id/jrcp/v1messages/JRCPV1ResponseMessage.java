/*
 * Response counterpart of the request base: it sets the direction flag to false and maps a
 * received MTY to the matching response subclass. MTY values 0x00 to 0x08 each select one
 * subclass, and anything else raises an IOException. Because equals compares the exact class and
 * the direction flag, a response never equals a request built from the same bytes.
 */
package com.ralvelor.id.jrcp.v1messages;

import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolResponseMessage;
import com.ralvelor.id.jrcp.v1messages.debug.V1DebugResponseMessage;
import com.ralvelor.id.jrcp.v1messages.error.V1ErrorResponseMessage;
import com.ralvelor.id.jrcp.v1messages.information_text.V1InformationTextResponseMessage;
import com.ralvelor.id.jrcp.v1messages.initialization_data.V1InitializationDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.send_data.V1SendDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.status.V1StatusResponseMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationResponseMessage;
import com.ralvelor.id.jrcp.v1messages.wait_for_card.V1WaitForCardResponseMessage;

import java.io.IOException;

public class JRCPV1ResponseMessage extends JRCPV1Message {

	protected JRCPV1ResponseMessage(byte mty, byte nad, byte[] payload) {
		super(false, mty, nad, payload);
	}

	/**
	 * Returns a new typed response or throws, never null; the payload reference is passed straight
	 * to the subclass constructor.
	 */
	public static JRCPV1ResponseMessage parseForType(byte mty, byte nad, byte[] payload) throws IOException {

		switch (mty) {
		case JRCPV1Message.MTY_WAIT_FOR_CARD:
			return new V1WaitForCardResponseMessage(nad, payload);
		case JRCPV1Message.MTY_SEND_DATA:
			return new V1SendDataResponseMessage(nad, payload);
		case JRCPV1Message.MTY_STATUS:
			return new V1StatusResponseMessage(nad, payload);
		case JRCPV1Message.MTY_ERROR:
			return new V1ErrorResponseMessage(nad, payload);
		case JRCPV1Message.MTY_TERMINAL_INFORMATION:
			return new V1TerminalInformationResponseMessage(nad, payload);
		case JRCPV1Message.MTY_INITIALIZATION_DATA:
			return new V1InitializationDataResponseMessage(nad, payload);
		case JRCPV1Message.MTY_INFORMATION_TEXT:
			return new V1InformationTextResponseMessage(nad, payload);
		case JRCPV1Message.MTY_DEBUG:
			return new V1DebugResponseMessage(nad, payload);
		case JRCPV1Message.MTY_CHANGE_PROTOCOL:
			return new V1ChangeProtocolResponseMessage(nad, payload);
		default:
			throw new IOException("Invalid message type received.");
		}
	}

	protected String toStringHeader() {
		// Same format as the request header with a different prefix, e.g. NAD 0x01 gives
		// V1Response@01:.
		return String.format("V1Response@%02X:",this.nad);
	}

	@Override
	protected String toStringBody() {
		return "";
	}

}
