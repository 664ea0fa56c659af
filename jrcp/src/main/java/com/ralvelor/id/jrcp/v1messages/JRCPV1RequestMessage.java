/*
 * Base for request messages, which sets the direction flag to true, plus a factory that turns a
 * received MTY, NAD and payload into the matching request subclass. The MTY values 0x00 to 0x08
 * each map to one subclass constructor, and any other value is rejected with an IOException. An
 * IOException thrown by a subclass constructor, such as one for a wrong-size payload, passes
 * straight through to the caller.
 */
package com.ralvelor.id.jrcp.v1messages;

import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolRequestMessage;
import com.ralvelor.id.jrcp.v1messages.debug.V1DebugRequestMessage;
import com.ralvelor.id.jrcp.v1messages.error.V1ErrorRequestMessage;
import com.ralvelor.id.jrcp.v1messages.information_text.V1InformationTextRequestMessage;
import com.ralvelor.id.jrcp.v1messages.initialization_data.V1InitializationDataRequestMessage;
import com.ralvelor.id.jrcp.v1messages.send_data.V1SendDataRequestMessage;
import com.ralvelor.id.jrcp.v1messages.status.V1StatusRequestMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.v1messages.wait_for_card.V1WaitForCardRequestMessage;

import java.io.IOException;

public class JRCPV1RequestMessage extends JRCPV1Message {
	
	protected JRCPV1RequestMessage(byte mty, byte nad, byte[] payload) {
		super(true, mty, nad, payload);
	}
	
	/**
	 * Callers get either a new typed request or an exception; this method never returns null.
	 */
	public static JRCPV1RequestMessage parseForType(byte mty, byte nad, byte[] payload) throws IOException {
		switch (mty) {
		case JRCPV1Message.MTY_WAIT_FOR_CARD:
			return new V1WaitForCardRequestMessage(nad, payload);
		case JRCPV1Message.MTY_SEND_DATA:
			return new V1SendDataRequestMessage(nad, payload);
		case JRCPV1Message.MTY_STATUS:
			return new V1StatusRequestMessage(nad, payload);
		case JRCPV1Message.MTY_ERROR:
			return new V1ErrorRequestMessage(nad, payload);
		case JRCPV1Message.MTY_TERMINAL_INFORMATION:
			return new V1TerminalInformationRequestMessage(nad, payload);
		case JRCPV1Message.MTY_INITIALIZATION_DATA:
			return new V1InitializationDataRequestMessage(nad, payload);
		case JRCPV1Message.MTY_INFORMATION_TEXT:
			return new V1InformationTextRequestMessage(nad, payload);
		case JRCPV1Message.MTY_DEBUG:
			return new V1DebugRequestMessage(nad, payload);
		case JRCPV1Message.MTY_CHANGE_PROTOCOL:
			return new V1ChangeProtocolRequestMessage(nad, payload);
		default:
			throw new IOException("Invalid message type received.");
		}
	}
	
	protected String toStringHeader() {
		// NAD prints as two hex digits, so NAD 0xFF gives V1Request_@FF:, and subclasses append
		// their type name after the colon.
		return String.format("V1Request_@%02X:",this.nad);
	}

	@Override
	protected String toStringBody() {
		return "";
	}

}
