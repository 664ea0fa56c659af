/*
 * Represents a message sent back from the other side and rebuilds one from parsed fields.
 * parseForType picks a concrete subclass by MTY and hands it the raw timing bytes, which the
 * timing constructors decode into responseTime and requestTime through the two extract methods.
 * writeOut emits the base layout, then a TIL byte and the times, so a message parsed with 0, 4 or
 * 8 timing bytes writes back the same timing block. The times can be changed or removed
 * afterwards, and toStringHeader shows them.
 */
package com.ralvelor.id.jrcp.messages;

import com.ralvelor.id.jrcp.messages.cold_reset.ColdResetResponseMessage;
import com.ralvelor.id.jrcp.messages.controller_configuration.ControllerConfigurationResponseMessage;
import com.ralvelor.id.jrcp.messages.device_specific.DeviceSpecificResponseMessage;
import com.ralvelor.id.jrcp.messages.event.EventResponseMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlResponseMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCISendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.set_io_pin.SetIOPinResponseMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusResponseMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationResponseMessage;
import com.ralvelor.id.jrcp.messages.terminal_information.TerminalInformationResponseMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationResponseMessage;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardResponseMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Responses end with a TIL of 0, 4 or 8, followed by that many bytes. These are a big-endian
 * response time and then, optionally, a big-endian request time.
 */
public class JRCPResponseMessage extends JRCPMessage {

	/**
	 * -1 marks a time as absent, so a real time of -1 cannot be sent. writeOut drops it.
	 */
	public static final int TIME_NOT_SET = -1;
	/**
	 * Both sizes are byte counts, added into the one-byte TIL that writeOut emits.
	 */
	public static final byte SIZE_RESPONSE_TIME = 4;
	public static final byte SIZE_REQUEST_TIME = 4;

	/**
	 * equals and hashCode come from the base class and ignore both times, so two responses that
	 * differ only in their times compare equal.
	 */
	private int responseTime;
	private int requestTime;

	/**
	 * The times are stored without checks, so any int other than TIME_NOT_SET, including other
	 * negative values, is later written out.
	 */
	protected JRCPResponseMessage(byte mty, byte nad, byte[] header, byte[] payload, int responseTime, int requestTime) {
		super(false, mty, nad, header, payload);
		this.responseTime = responseTime;
		this.requestTime = requestTime;
	}

	protected JRCPResponseMessage(byte mty, short subMty, byte nad, byte[] header, byte[] payload, int responseTime, int requestTime) {
		super(false, mty, subMty, nad, header, payload);
		this.responseTime = responseTime;
		this.requestTime = requestTime;
	}

	/**
	 * Both times are decoded from the raw timing bytes. Null or empty input leaves both set to
	 * TIME_NOT_SET.
	 */
	protected JRCPResponseMessage(byte mty, byte nad, byte[] header, byte[] payload, byte[] timingInformation) throws IOException {
		// Java evaluates the arguments left to right, so a 2-byte array fails in
		// extractResponseTime, while a 6-byte array passes that check and then fails in
		// extractRequestTime.
		this(mty, nad, header, payload, extractResponseTime(timingInformation), extractRequestTime(timingInformation));
	}

	protected JRCPResponseMessage(byte mty, short subMty, byte nad, byte[] header, byte[] payload, byte[] timingInformation) throws IOException {
		this(mty, subMty, nad, header, payload, extractResponseTime(timingInformation), extractRequestTime(timingInformation));
	}

	/**
	 * The timing bytes are passed on raw and each subclass decodes them. For MTYs without variants
	 * the subMty argument is dropped. An MTY outside every case and outside the device-specific
	 * range ends in an IOException for the caller.
	 */
	public static JRCPResponseMessage parseForType(byte mty, short subMty, byte nad, byte[] header, byte[] payload, byte[] timingInformation)
			throws IOException {
		switch (mty) {
			case MTY_WAIT_FOR_CARD:
				return new WaitForCardResponseMessage(nad, header, payload, timingInformation);
			case MTY_SEND_DATA:
				return new SendDataResponseMessage(nad, header, payload, timingInformation);
			case MTY_TERMINAL_INFORMATION:
				return new TerminalInformationResponseMessage(nad, header, payload, timingInformation);
			case MTY_SERVER_STATUS:
				return new ServerStatusResponseMessage(subMty, nad, header, payload, timingInformation);
			case MTY_TIMING_INFORMATION:
				return new TimingInformationResponseMessage(subMty, nad, header, payload, timingInformation);
			case MTY_TEARING_PREPARATION:
				return new TearingPreparationResponseMessage(subMty, nad, header, payload, timingInformation);
			case MTY_EVENT:
				return new EventResponseMessage(subMty, nad, header, payload, timingInformation);
			case MTY_COLD_RESET:
				return new ColdResetResponseMessage(nad, header, payload, timingInformation);
			case MTY_WARM_RESET:
				return new WarmResetResponseMessage(nad, header, payload, timingInformation);
			case MTY_HCI_SEND_DATA:
				return new HCISendDataResponseMessage(subMty, nad, header, payload, timingInformation);
			case MTY_CONTROLLER_CONFIG:
				return new ControllerConfigurationResponseMessage(subMty, nad, header, payload, timingInformation);
			case MTY_SET_IO_PIN:
				return new SetIOPinResponseMessage(nad, header, payload, timingInformation);
			case MTY_FEATURE_CONTROL:
				return new FeatureControlResponseMessage(subMty, nad, header, payload, timingInformation);
			default:
				if (mty >= MTY_DEVICE_SPECIFIC_MIN && mty <= MTY_DEVICE_SPECIFIC_MAX) {
					// The device-specific class takes the MTY itself, since a single class covers
					// the whole range.
					return new DeviceSpecificResponseMessage(mty, subMty, nad, header, payload, timingInformation);
				}
				throw new IOException("Invalid message type received.");
		}
	}

	/**
	 * Unlike requests, SERVER_STATUS and HCI_SEND_DATA responses carry a subMty, as parseForType
	 * passes it on for them.
	 */
	public static boolean messageTypeHasVariants(byte type) {
		switch (type) {
			case MTY_WAIT_FOR_CARD:
			case MTY_SEND_DATA:
			case MTY_TERMINAL_INFORMATION:
			case MTY_COLD_RESET:
			case MTY_WARM_RESET:
				return false;
			case MTY_HCI_SEND_DATA:
			case MTY_SERVER_STATUS:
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
	 * With 4 or 8 bytes, bytes 0..3 are the response time. Lengths 1..3 throw.
	 */
	private static int extractResponseTime(byte[] timingInformation) throws IOException {
		// Null and empty input are handled alike, so a message with no timing block reports no
		// response time.
		if (timingInformation == null) {
			return TIME_NOT_SET;
		}
		if (timingInformation.length == 0) {
			return TIME_NOT_SET;
		}
		// For example, length 2 throws here, while length 4 or 8 reads the int at offset 0.
		if (timingInformation.length < 4) {
			throw new IOException("Invalid timing information length received.");
		}
		return JRCPHelper.getBigEndianInt(timingInformation, 0);
	}

	/**
	 * The request time exists only with exactly 8 bytes, in bytes 4..7. A length up to 4 means it
	 * is not set; lengths 5..7 or over 8 throw.
	 */
	private static int extractRequestTime(byte[] timingInformation) throws IOException {
		if (timingInformation == null) {
			return TIME_NOT_SET;
		}
		// For example, length 4 gives TIME_NOT_SET, length 8 reads the int at offset 4, and length
		// 6 throws below.
		if (timingInformation.length <= 4) {
			return TIME_NOT_SET;
		}
		if (timingInformation.length != 8) {
			throw new IOException("Invalid timing information length received.");
		}
		return JRCPHelper.getBigEndianInt(timingInformation, 4);
	}

	@Override
	public void writeOut(OutputStream out) throws IOException {
		// The base part ends with the payload, and the TIL byte must follow it directly.
		super.writeOut(out);

		// Response Time and Request Time, if applicable:
		byte timingInformationLength = 0;
		// The request time counts only when a response time is set. With responseTime 120 and
		// requestTime 250 the TIL is 8, but with responseTime unset and requestTime 250 it is 0
		// and the request time is not written.
		if (responseTime != TIME_NOT_SET) {
			timingInformationLength += SIZE_RESPONSE_TIME;
			if (requestTime != TIME_NOT_SET) {
				timingInformationLength += SIZE_REQUEST_TIME;
			}
		}
		// OutputStream.write(int) writes the low eight bits, and the value here is only ever 0, 4
		// or 8.
		out.write(timingInformationLength);
		// The response time goes first and the request time second, matching the offsets 0 and 4
		// that the extract methods read.
		if (responseTime != TIME_NOT_SET) {
			out.write(JRCPHelper.storeBigEndianInt(responseTime));
			if (requestTime != TIME_NOT_SET) {
				out.write(JRCPHelper.storeBigEndianInt(requestTime));
			}
		}
	}

	public int getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(int responseTime) {
		this.responseTime = responseTime;
	}

	/**
	 * Removing the response time also keeps the request time out of writeOut and toStringHeader,
	 * although requestTime itself is kept.
	 */
	public void removeResponseTime() {
		responseTime = TIME_NOT_SET;
	}

	public boolean hasResponseTime() {
		return responseTime != TIME_NOT_SET;
	}

	public int getRequestTime() {
		return requestTime;
	}

	/**
	 * Passing TIME_NOT_SET here has the same effect as removeRequestTime.
	 */
	public void setRequestTime(int requestTime) {
		this.requestTime = requestTime;
	}

	public void removeRequestTime() {
		requestTime = TIME_NOT_SET;
	}

	public boolean hasRequestTime() {
		return requestTime != TIME_NOT_SET;
	}

	@Override
	protected String toStringHeader() {
		// Example output: "Response@01[120 > 250]:", with the request time shown before the
		// response time, both in decimal.
		StringBuilder ret = new StringBuilder(String.format("Response@%02X", nad));
		// The same rule as in writeOut applies, so a request time is shown only when a response
		// time is present.
		if (this.hasResponseTime()) {
			ret.append("[");
			if (this.hasRequestTime()) {
				ret.append(this.getRequestTime());
				ret.append(" > ");
			}
			ret.append(this.getResponseTime());
			ret.append("]");
		}
		ret.append(":");
		return ret.toString();
	}

	/**
	 * As in requests, MTY, subMty and payload are left out of toString; only the header bytes
	 * appear.
	 */
	@Override
	protected String toStringBody() {
		return "header:" + JRCPHelper.getHexPrint(header);
	}

}
