/*
 * Request side of the current format: parseForType maps a received MTY to its concrete request
 * class, messageTypeHasVariants tells JRCPInputStream whether two sub-MTY bytes come before the
 * payload, and writeOut appends the closing timing-length byte. The two static methods agree:
 * exactly the types that get a subMty in parseForType are reported as having variants, so a
 * sub-MTY read from the stream reaches a constructor that takes it.
 */
package com.ralvelor.id.jrcp.messages;

import com.ralvelor.id.jrcp.messages.cold_reset.ColdResetRequestMessage;
import com.ralvelor.id.jrcp.messages.controller_configuration.ControllerConfigurationRequestMessage;
import com.ralvelor.id.jrcp.messages.device_specific.DeviceSpecificRequestMessage;
import com.ralvelor.id.jrcp.messages.event.EventRequestMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlRequestMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCISendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.set_io_pin.SetIOPinRequestMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusRequestMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationRequestMessage;
import com.ralvelor.id.jrcp.messages.terminal_information.TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardRequestMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.io.OutputStream;

public class JRCPRequestMessage extends JRCPMessage {

	/**
	 * Timing-information length that every request writes, and that JRCPInputStream requires on
	 * incoming requests; no timing bytes follow it.
	 */
	public static byte REQUEST_TIL = 0x00;

	protected JRCPRequestMessage(byte mty, byte nad, byte[] header, byte[] payload) {
		super(true, mty, nad, header, payload);
	}

	protected JRCPRequestMessage(byte mty, short subMty, byte nad, byte[] header, byte[] payload) {
		super(true, mty, subMty, nad, header, payload);
	}

	/**
	 * For types without variants the subMty argument, 0 from the reader, is not used. The
	 * constants are bytes, so the device-specific range 0xE0..0xFD compares as signed -32..-3, and
	 * 0xFE and 0xFF are taken earlier by their own cases. An unknown type throws IOException,
	 * which readMessage passes on to its caller.
	 */
	public static JRCPRequestMessage parseForType(byte mty, short subMty, byte nad, byte[] header, byte[] payload) throws IOException {
		switch (mty) {
			case MTY_WAIT_FOR_CARD:
				return new WaitForCardRequestMessage(nad, header, payload);
			case MTY_SEND_DATA:
				return new SendDataRequestMessage(nad, header, payload);
			case MTY_TERMINAL_INFORMATION:
				return new TerminalInformationRequestMessage(nad, header, payload);
			case MTY_SERVER_STATUS:
				return new ServerStatusRequestMessage(nad, header, payload);
			case MTY_TIMING_INFORMATION:
				return new TimingInformationRequestMessage(subMty, nad, header, payload);
			case MTY_TEARING_PREPARATION:
				return new TearingPreparationRequestMessage(subMty, nad, header, payload);
			case MTY_EVENT:
				return new EventRequestMessage(subMty, nad, header, payload);
			case MTY_COLD_RESET:
				return new ColdResetRequestMessage(nad, header, payload);
			case MTY_WARM_RESET:
				return new WarmResetRequestMessage(nad, header, payload);
			case MTY_HCI_SEND_DATA:
				return new HCISendDataRequestMessage(nad, header, payload);
			case MTY_CONTROLLER_CONFIG:
				return new ControllerConfigurationRequestMessage(subMty, nad, header, payload);
			case MTY_SET_IO_PIN:
				return new SetIOPinRequestMessage(nad, header, payload);
			case MTY_FEATURE_CONTROL:
				return new FeatureControlRequestMessage(subMty, nad, header, payload);
			default:
				if (mty >= MTY_DEVICE_SPECIFIC_MIN && mty <= MTY_DEVICE_SPECIFIC_MAX) {
					return new DeviceSpecificRequestMessage(mty, subMty, nad, header, payload);
				}
				throw new IOException("Invalid message type received.");
		}
	}

	/**
	 * Uses the same signed range as parseForType: 0xE5 (-27) lies in -32..-3 and returns true,
	 * while 0x0E falls to the default branch and returns false.
	 */
	public static boolean messageTypeHasVariants(byte type) {
		switch (type) {
			case MTY_WAIT_FOR_CARD:
			case MTY_SEND_DATA:
			case MTY_TERMINAL_INFORMATION:
			case MTY_SERVER_STATUS:
			case MTY_COLD_RESET:
			case MTY_WARM_RESET:
			case MTY_HCI_SEND_DATA:
				return false;
			case MTY_TIMING_INFORMATION:
			case MTY_TEARING_PREPARATION:
			case MTY_EVENT:
			case MTY_CONTROLLER_CONFIG:
			case MTY_FEATURE_CONTROL:
				return true;
			default:
				if (type >= MTY_DEVICE_SPECIFIC_MIN && type <= MTY_DEVICE_SPECIFIC_MAX) {
					return true;
				}
				return false;
		}
	}

	/**
	 * Adds the single REQUEST_TIL byte after the base frame, matching the byte readMessage checks
	 * on the request path.
	 */
	@Override
	public void writeOut(OutputStream out) throws IOException {
		super.writeOut(out);

		// Timing information length:
		out.write(REQUEST_TIL);
	}

	@Override
	protected String toStringHeader() {
		return String.format("Request_@%02X:", nad);
	}

	/**
	 * Replaces the base body, so a printed request shows only its header, not MTY, sub-MTY or
	 * payload.
	 */
	@Override
	protected String toStringBody() {
		return "header:" + JRCPHelper.getHexPrint(header);
	}

}
