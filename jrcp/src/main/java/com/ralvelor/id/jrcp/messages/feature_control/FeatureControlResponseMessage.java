package com.ralvelor.id.jrcp.messages.feature_control;

import com.ralvelor.id.jrcp.messages.GenericStatusCode;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Feature-control response. Sub-MTY 0 carries a status and an optional description; the other
 * sub-MTYs answer the request with the same sub-MTY.
 */
public class FeatureControlResponseMessage extends JRCPResponseMessage {
	public final static byte INDEX_MAJOR = 0,
								INDEX_MINOR = 1;
	/**
	 * US-ASCII is a charset every Java platform must support, so the UnsupportedEncodingException
	 * handlers below are not expected to run.
	 */
	public final static String identifierEncoding = "US-ASCII";
	/**
	 * VERSION and PROTOCOL_VERSION payloads are exactly SIZE_VERSION bytes, with major at
	 * INDEX_MAJOR and minor at INDEX_MINOR.
	 */
	public final static int	SIZE_VERSION = 2;

	/**
	 * Instantiates a new response message of type {@link FeatureControlResponseMessage}. This constructor allows creation
	 * of all five possible response messages and thus acts as the general factory.
	 *
	 * @param subMty the sub-MTY, must be 0 (status) or one of {@link FeatureControlRequestMessage#SUBMTY_VERSION},
	 * {@link FeatureControlRequestMessage#SUBMTY_FEATURE_OPTIONS}, {@link FeatureControlRequestMessage#SUBMTY_CONTROLLER_INFO} and
	 * {@link FeatureControlRequestMessage#SUBMTY_PROTOCOL_VERSION}
	 * @param nad the NAD
	 * @param address the address
	 * @param payload the payload
	 * @param rfu the rfu
	 * @throws IOException if arguments violate protocol rules
	 */
	public FeatureControlResponseMessage(short subMty, byte nad, byte[] address, byte[] payload, byte[] rfu) throws IOException {
		super((byte) 0xff, subMty, nad, address, payload, rfu);
		// A status needs at least its two code bytes, and any further bytes are the description.
		// Version variants need exactly major and minor. CONTROLLER_INFO needs a non-empty
		// identifier, and FEATURE_OPTIONS accepts any length.
		switch(this.subMty){
			case 0: // status
				if( this.payload.length < 2) throw new IOException("Invalid payload size");
				break;
			case FeatureControlRequestMessage.SUBMTY_VERSION:
			case FeatureControlRequestMessage.SUBMTY_PROTOCOL_VERSION:
				if( this.payload.length != 2) throw new IOException("Invalid payload size");
				break;
			case FeatureControlRequestMessage.SUBMTY_FEATURE_OPTIONS:
			case FeatureControlRequestMessage.SUBMTY_TRANSMIT_SEED:
				break;
			case FeatureControlRequestMessage.SUBMTY_CONTROLLER_INFO:
				if( this.payload.length == 0) throw new IOException("Invalid payload size");
				break;
			default:
				throw new IOException("Invalid sub-MTY.");
		}
	}

	/**
	 * Static factory: create VERSION response message to issue the version of the controller or device.
	 *
	 * @param address the address
	 * @param major the major version number
	 * @param minor the minor version number
	 * @return the new response
	 */
	public static FeatureControlResponseMessage createVersionControl(byte[] address, byte major, byte minor){
		try {
			return new FeatureControlResponseMessage(FeatureControlRequestMessage.SUBMTY_VERSION, (byte) -1, JRCPHelper.copy(address), new byte[]{major, minor}, null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: Creates a FEATURE_OPTIONS response message to issue FeatureOptions.
	 *
	 * @param address the address
	 * @param optionData the option data
	 * @return the new response
	 */
	public static FeatureControlResponseMessage createFeatureOptions(byte[] address, byte[] optionData){
		try {
			return new FeatureControlResponseMessage(FeatureControlRequestMessage.SUBMTY_FEATURE_OPTIONS, (byte) -1, JRCPHelper.copy(address), JRCPHelper.copy(optionData), null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: Creates a CONTROLLER_INFO response message to issue a controller identifier.
	 *
	 * @param address the address
	 * @param identifier the identifier
	 * @return the new response
	 * @throws IllegalArgumentException if identifier is empty
	 */
	public static FeatureControlResponseMessage createControllerInfo(byte[] address, String identifier){
		try {
			// The constructor would also reject the empty payload, but only with a generic size
			// message. A null identifier throws NullPointerException here. getBytes encodes
			// characters outside US-ASCII as '?'.
			if (identifier.length() == 0) throw new IllegalArgumentException("Identifier must not be empty.");
			return new FeatureControlResponseMessage(FeatureControlRequestMessage.SUBMTY_CONTROLLER_INFO, (byte) -1, JRCPHelper.copy(address), identifier.getBytes(identifierEncoding), null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: Creates a PROTOCOL_VERSION response message to issue the protocol version.
	 *
	 * @param address the address
	 * @param major the major version number
	 * @param minor the minor version number
	 * @return the new response
	 */
	public static FeatureControlResponseMessage createProtocolVersion(byte[] address, byte major, byte minor){
		try {
			return new FeatureControlResponseMessage(FeatureControlRequestMessage.SUBMTY_PROTOCOL_VERSION, (byte) -1, JRCPHelper.copy(address), new byte[]{major, minor}, null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: create status response message.
	 *
	 * @param address the address
	 * @param status the status for the response
	 * @param description the description for the response
	 * @return the new response
	 */
	public static FeatureControlResponseMessage createWithStatus(byte[] address, GenericStatusCode status, String description){
		try {
			// Two big-endian status bytes, then the description in US-ASCII; e.g. code 0x1234 with
			// "OK" gives {0x12, 0x34, 'O', 'K'}. A null description leaves only the two status
			// bytes.
			byte[] data = JRCPHelper.storeBigEndianShort(status.getData());
			if( description != null) data = JRCPHelper.concatenateArrays(data,  description.getBytes(identifierEncoding));
			return new FeatureControlResponseMessage((short) 0, (byte) -1, JRCPHelper.copy(address), data, null);
		} catch (IOException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	/**
	 * Gets the major version number {@link #INDEX_MAJOR}.
	 *
	 * @return the major version number
	 */
	public byte getMajorVersion(){
		// Only VERSION and PROTOCOL_VERSION hold version bytes here. In a status response, indexes
		// 0 and 1 are the status code.
		return payload[INDEX_MAJOR];
	}

	/**
	 * Gets the minor version number {@link #INDEX_MINOR}.
	 *
	 * @return the minor version number
	 */
	public byte getMinorVersion(){
		return payload[INDEX_MINOR];
	}

	/**
	 * Gets the option data.
	 *
	 * @return the option data: a copy of the data.
	 */
	public byte[] getOptionData(){
		return JRCPHelper.copy(this.payload);
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public GenericStatusCode getStatus(){
		// Intended for sub-MTY 0, where the constructor guarantees the two status bytes.
		return GenericStatusCode.get(JRCPHelper.getBigEndianShort(payload, 0));
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription(){
		// Decoded once and cached. The flag, not a null test, marks the cache, so the result is
		// not decoded again. E.g. payload {0x12, 0x34, 'O', 'K'} gives size 2 and "OK"; with only
		// the two status bytes, size 0 gives "".
		if( !memoDescription){
			int size = this.payload.length - 2;
			try {
				description = new String(this.payload, 2, size, identifierEncoding);
			} catch (UnsupportedEncodingException ex) {
				// should never happen
			}
			memoDescription = true;
		}
		return description;
	}

	/**
	 * Gets the identifier.
	 *
	 * @return the identifier
	 */
	public String getIdentifier(){
		if( !memoIdentifier){
			try {
				// Decodes the whole payload; for CONTROLLER_INFO that is the identifier bytes
				// written by createControllerInfo.
				identifier = new String(this.payload, identifierEncoding);
			} catch (UnsupportedEncodingException ex) {
				// should never happen
			}
			memoIdentifier = true;
		}
		return identifier;
	}

	/**
	 * Cache for getIdentifier; the payload is decoded only on the first call.
	 */
	private boolean memoIdentifier = false;
	private String identifier;

	private boolean memoDescription = false;
	private String description;

	@Override
	protected String toStringHeader() {
		return super.toStringHeader() + "FeatureControl";
	}

	@Override
	protected String toStringBody() {
		switch(this.subMty){
			case 0: return super.toStringBody() + ", variant: STATUS, status:" + getStatus() + ", description:\"" + getDescription() + "\"";
			case FeatureControlRequestMessage.SUBMTY_VERSION: return super.toStringBody() + ", variant: VERSION, major:" + getMajorVersion() + ", minor:" + getMinorVersion();
			case FeatureControlRequestMessage.SUBMTY_FEATURE_OPTIONS: return super.toStringBody() + ", variant: FEATURE_OPTIONS, optionData:" + JRCPHelper.getHexPrint(getOptionData());
			case FeatureControlRequestMessage.SUBMTY_CONTROLLER_INFO: return super.toStringBody() + ", variant: CONTROLLER_INFO, identifier:" + getIdentifier();
			case FeatureControlRequestMessage.SUBMTY_PROTOCOL_VERSION: return super.toStringBody() + ", variant: PROTOCOL_VERSION, major:" + getMajorVersion() + ", minor:" + getMinorVersion();
			case FeatureControlRequestMessage.SUBMTY_TRANSMIT_SEED: return super.toStringBody() + ", variant: TRANSMIT_SEED";
			default:
				throw new RuntimeException();
		}
	}

}
