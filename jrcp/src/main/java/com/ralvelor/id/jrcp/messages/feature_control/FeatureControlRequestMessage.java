package com.ralvelor.id.jrcp.messages.feature_control;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.util.Arrays;

/**
 * Feature-control request. For the VERSION and FEATURE_OPTIONS variants the payload starts with a
 * one-byte FTY.
 */
public class FeatureControlRequestMessage extends JRCPRequestMessage {
	/**
	 * SUB-MTY
	 */
	public final static short SUBMTY_VERSION = 0x0001,
								SUBMTY_FEATURE_OPTIONS = 0x0002,
								SUBMTY_CONTROLLER_INFO = 0x0003,
								SUBMTY_PROTOCOL_VERSION = 0x0004,
								SUBMTY_TRANSMIT_SEED = 0x0005;
	/**
	 * Payload layout: byte 0 is the FTY, and option data starts at INDEX_OPTION_DATA, which is 1.
	 */
	public final static int
		/**
		 * Size of FTY
		 */
		SIZE_FTY = 1,

		/**
		 * Index of option data
		 */
		INDEX_OPTION_DATA = SIZE_FTY;

	/**
	 * Instantiates a new request message of type {@link FeatureControlRequestMessage}. This constructor allows creation
	 * of all four possible request messages and thus acts as the general factory.
	 *
	 * @param subMty the sub-MTY, must be one of {@link FeatureControlRequestMessage#SUBMTY_VERSION},
	 * {@link FeatureControlRequestMessage#SUBMTY_FEATURE_OPTIONS}, {@link FeatureControlRequestMessage#SUBMTY_CONTROLLER_INFO} and
	 * {@link FeatureControlRequestMessage#SUBMTY_PROTOCOL_VERSION}
	 * @param nad the NAD
	 * @param address the address
	 * @param payload the payload
	 * @throws IOException if arguments violate protocol rules
	 */
	public FeatureControlRequestMessage(short subMty, byte nad, byte[] address, byte[] payload) throws IOException {
		super((byte) 0xff, subMty, nad, address, payload);
		// VERSION carries exactly the FTY byte, and FEATURE_OPTIONS carries the FTY plus zero or
		// more option bytes. CONTROLLER_INFO and PROTOCOL_VERSION get no payload check.
		switch(this.subMty){
			case SUBMTY_VERSION:
				if (!(this.payload.length == 1))
					throw new IOException("Invalid payload size.");
				break;
			case SUBMTY_FEATURE_OPTIONS:
				if (!(this.payload.length >= 1))
					throw new IOException("Invalid payload size.");
				break;
			case SUBMTY_CONTROLLER_INFO:
			case SUBMTY_PROTOCOL_VERSION:
			case SUBMTY_TRANSMIT_SEED:
				break;
			default:
				throw new IOException("Invalid sub-MTY.");
		}
	}

	/**
	 * Static factory: create a VERSION request message to learn the version of the controller or device.
	 *
	 * @param address the address
	 * @param nad the NAD
	 * @param fty the FTY
	 * @return the new request
	 */
	public static FeatureControlRequestMessage createVersionControl(byte[] address, byte nad, byte fty){
		try {
			return new FeatureControlRequestMessage(SUBMTY_VERSION, nad, JRCPHelper.copy(address), new byte[] {fty});
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: create a FEATURE_OPTIONS request message to control or toggle options.
	 *
	 * @param address the address
	 * @param nad the NAD
	 * @param fty the FTY
	 * @param optionData the option data
	 * @return the new request
	 */
	public static FeatureControlRequestMessage createFeatureOptions(byte[] address, byte nad, byte fty, byte[] optionData){
		try {
			// One byte for the FTY plus the option data; e.g. fty 0x05 with options {0xAA, 0xBB}
			// gives {0x05, 0xAA, 0xBB}. Null options give the one-byte payload {fty}, which still
			// passes the at-least-one-byte check.
			byte[] payload = new byte[1 + ((optionData == null) ? 0 : optionData.length)];
			payload[0] = fty;
			if (optionData != null) System.arraycopy(optionData, 0, payload, 1, optionData.length);

			return new FeatureControlRequestMessage(SUBMTY_FEATURE_OPTIONS, nad, JRCPHelper.copy(address), payload);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: create a CONTROLLER_INFO request message to learn more about the Controller Manufacturer.
	 *
	 * @param address the address
	 * @return the new request
	 */
	public static FeatureControlRequestMessage createControllerInfo(byte[] address){
		try {
			// These variants name no node, so NAD -1 is passed; this constructor does not check
			// the NAD.
			return new FeatureControlRequestMessage(SUBMTY_CONTROLLER_INFO, (byte) -1, JRCPHelper.copy(address), null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: create a PROTOCOL_VERSION request message to obtain the protocol version supported by the Controller Manufacturer.
	 *
	 * @param address the address
	 * @return the new request
	 */
	public static FeatureControlRequestMessage createProtocolVersion(byte[] address){
		try {
			return new FeatureControlRequestMessage(SUBMTY_PROTOCOL_VERSION, (byte) -1, JRCPHelper.copy(address), null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: create a TRANSMIT_SEED request message that hands the session seed to a node.
	 *
	 * @param address the address
	 * @param nad the NAD
	 * @param seed the seed
	 * @return the new request
	 */
	public static FeatureControlRequestMessage createTransmitSeed(byte[] address, byte nad, byte[] seed){
		try {
			return new FeatureControlRequestMessage(SUBMTY_TRANSMIT_SEED, nad, JRCPHelper.copy(address), JRCPHelper.copy(seed));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Gets the FTY.
	 *
	 * @return the FTY
	 */
	public byte getFTY(){
		// Byte 0 is guaranteed only for VERSION and FEATURE_OPTIONS, where the constructor
		// requires at least one payload byte.
		return payload[0];
	}

	/**
	 * Gets the option data.
	 *
	 * @return a copy of the option data
	 */
	public byte[] getOptionData(){
		// Skips the FTY byte, so the start index 1 equals INDEX_OPTION_DATA. With a one-byte
		// payload the result is empty.
		return Arrays.copyOfRange(payload, 1, payload.length);
	}

	@Override
	protected String toStringHeader() {
		return super.toStringHeader() + "FeatureControl";
	}

	@Override
	protected String toStringBody() {
		switch(subMty){
			case SUBMTY_VERSION: return super.toStringBody() + String.format(", variant: VERSION, FTY:%02X", getFTY());
			case SUBMTY_FEATURE_OPTIONS: return super.toStringBody() + String.format(", variant: VERSION_CONTROL, FTY:%02X", getFTY()) + ", optionData:" + JRCPHelper.getHexPrint(getOptionData());
			case SUBMTY_CONTROLLER_INFO: return super.toStringBody() + ", variant: CONTROLLER_INFO";
			case SUBMTY_PROTOCOL_VERSION: return super.toStringBody() + ", variant: PROTOCOL_VERSION";
			case SUBMTY_TRANSMIT_SEED: return super.toStringBody() + ", variant: TRANSMIT_SEED";
			default:
				throw new RuntimeException();
		}
	}
}
