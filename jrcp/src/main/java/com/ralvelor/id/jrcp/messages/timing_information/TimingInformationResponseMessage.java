package com.ralvelor.id.jrcp.messages.timing_information;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Implementation of the ISO/IEC 24727-6 JRCP_TIMING_INFORMATION Response Message.
 */
public class TimingInformationResponseMessage extends JRCPResponseMessage{
	/**
	 * Offset of the first 4 bytes of the {@link #payload}.
	 * <p>This value is used for the GET_AVAILABLE sub-message type.</p>
	 */
	public static final int INDEX_REQUIRED_OPTIONS = 0;
	/**
	 * Offset of the second 4 bytes of the {@link #payload}.
	 * <p>This value is used for the GET_AVAILABLE sub-message type.</p>
	 */
	public static final int INDEX_SUPPORTED_OPTIONS = 4;
	
	private String description;
	/**
	 * Cached decoding of the bytes after the status code; see getDescription.
	 */
	private boolean memoDescription = false;
	
	/**
	 * Accepted sub-MTYs and their payloads are STATUS 0 (2-byte status plus optional ASCII text),
	 * QUERY 2 (long measured time), GET 4 (int options) and GET_AVAILABLE 5 (required then
	 * supported options). Values 1 and 3 are rejected.
	 */
	public TimingInformationResponseMessage(short subMessageType, byte nodeAddress, byte[] header, byte[] body, byte[] trailer) throws IOException{
		// The leading byte 11 is shared with TimingInformationRequestMessage.
		super((byte) 11, subMessageType, nodeAddress, header, body, trailer);
		
		switch(subMty){
		case 0:
		case 2:
		case 4:
		case 5:
			break;
		default:
			throw new IOException("Invalid sub-MTY.");
		}
		
		//this kind of message cannot be replied to a controller
		if(nad == -1) throw new IOException("Invalid node address.");
	}

    /**
    * <em>Creates</em> a new TIMING INFORMATION Response Message, STATUS variant.
    *
    * @param nodeAddress
    * 		The node address (NAD) of the recipient.
    * @param header
    * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
    * @param statusCode
    * 		Status code as defined in the specification of the operation and section SUBMTY_STATUS
    * @param description
    * 		Description of the status, text in US-ASCII encoding
    *
    * @return
    * 		A TIMING INFORMATION Response Message, STATUS variant from the given parameters.
    */	
	public static TimingInformationResponseMessage createStatus(byte nodeAddress, byte[] header, TimingStatusCode statusCode, String description){
		try {
			byte[] payload;
			// The status code comes first as a big-endian short (OK 00 00, Error 00 01). getStatus
			// and getDescription both depend on this two-byte offset.
			payload = JRCPHelper.storeBigEndianShort(statusCode.getData());
			// Without a description the payload is just the two status bytes, and getDescription
			// then returns an empty string, not null.
			if (description != null) {
				payload = JRCPHelper.concatenateArrays(payload, description.getBytes("US-ASCII"));
			}
			return new TimingInformationResponseMessage((short) 0, nodeAddress, JRCPHelper.copy(header), payload, null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}

    /**
     * <em>Creates</em> a new TIMING INFORMATION Response Message, QUERY variant.
     *
     * @param nodeAddress
     * 		The node address (NAD) of the recipient.
     * @param header
     * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
     * @param measuredTime
     * 		Measured time duration.
     *
     * @return
     * 		A TIMING INFORMATION Response Message, QUERY variant from the given parameters.
     */
	public static TimingInformationResponseMessage createQuery(byte nodeAddress, byte[] header, long measuredTime){
		try {
			// measuredTime is stored big-endian and read back from offset 0 by getMeasuredTime.
			return new TimingInformationResponseMessage((short) 2, nodeAddress, JRCPHelper.copy(header), JRCPHelper.storeBigEndianLong(measuredTime), null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
    /**
    * <em>Creates</em> a new TIMING INFORMATION Response Message, GET variant.
    *
    * @param nodeAddress
    * 		The node address (NAD) of the recipient.
    * @param header
    * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
    * @param currentOptions
    * 		settings of the options understood by TimingInformation oper used for the measurement. See {@link TimingInformationRequestMessage}. 
    *
    * @return
    * 		A TIMING INFORMATION Response Message, GET variant from the given parameters.
    */
	public static TimingInformationResponseMessage createGet(byte nodeAddress, byte[] header, int currentOptions){
		try {
			return new TimingInformationResponseMessage((short) 4, nodeAddress, JRCPHelper.copy(header), JRCPHelper.storeBigEndianInt(currentOptions), null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
    /**
     * <em>Creates</em> a new TIMING INFORMATION Response Message, GET AVAILABLE variant.
     *
     * @param nodeAddress
     * 		The node address (NAD) of the recipient.
     * @param header
     * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
     * @param requiredOptions
     * 		bitmapping field, required options that shall be supported by the eCP for the measurement.
     * 		See {@link TimingInformationRequestMessage}.
     * @param supportedOptions
     * 		bitmapping field, supported options by the node (eCP).
     *
     * @return
     * 		A TIMING INFORMATION Response Message, GET AVAILABLE variant from the given parameters.
     */
	public static TimingInformationResponseMessage createGetAvailable(byte nodeAddress, byte[] header, int requiredOptions, int supportedOptions){
		try {
			// The order must match INDEX_REQUIRED_OPTIONS and INDEX_SUPPORTED_OPTIONS: required
			// options fill bytes 0-3 and supported options fill bytes 4-7.
			return new TimingInformationResponseMessage((short) 5, nodeAddress, JRCPHelper.copy(header),
					JRCPHelper.concatenateArrays(
							JRCPHelper.storeBigEndianInt(requiredOptions),
							JRCPHelper.storeBigEndianInt(supportedOptions)
							),
					null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * See {@link #createStatus(byte, byte[], TimingStatusCode, String)} for additional information.
	 * 
	 * @return
	 * 	The status the response carries.
	 */
	public TimingStatusCode getStatus(){
		// Returns null when the leading short is neither 0x0000 nor 0x0001.
		return TimingStatusCode.get(JRCPHelper.getBigEndianShort(payload, 0));
	}

    /**
     * @return the description
     */
    public String getDescription() {
        if (!memoDescription) {
            int pos = 2;    // status code is the first two bytes of the payload, rest belongs to the description - if present
            try {
                // For example, payload 00 01 41 42 gives status Error and description "AB".
                description = new String(payload, pos, payload.length - pos, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                // The null is cached too, so later calls keep returning null.
                description = null;
            }
            memoDescription = true;
        }
        return description;
    }

	/**
	 * See {@link #createQuery(byte, byte[], long)} for additional information.
	 * 
	 * @return
	 * 	The measured time duration.
	 */
	public long getMeasuredTime(){
		// Like the other option getters below, this reads from offset 0 and is meaningful only for
		// its own sub-MTY; toStringBody picks the getter by sub-MTY.
		return JRCPHelper.getBigEndianLong(payload, 0);
	}
	
	/**
	 * See {@link #createGet(byte, byte[], int)} for additional information.
	 * 
	 * @return currentOptions
	 * 	settings of the options understood by TimingInformation oper used for the measurement. See {@link TimingInformationRequestMessage}.
	 */
	public int getCurrentOptions(){
		return JRCPHelper.getBigEndianInt(payload, 0);
	}
	
	/**
	 * See {@link #createGetAvailable(byte, byte[], int, int)} for additional information.
	 * 
	 * @return requiredOptions
	 * 	See {@link #INDEX_REQUIRED_OPTIONS} documentation.
	 * 	bitmapping field, required options that shall be supported by the eCP for the measurement.
	 */
	public int getRequiredOptions(){
		return JRCPHelper.getBigEndianInt(payload, INDEX_REQUIRED_OPTIONS);
	}
	
	/**
	 * See {@link #createGetAvailable(byte, byte[], int, int)} for additional information.
	 * 
	 * @return supportedOptions
	 * 	See {@link #INDEX_SUPPORTED_OPTIONS} documentation.
	 * 	bitmapping field, supported options by the node (eCP).
	 */
	public int getSupportedOptions(){
		return JRCPHelper.getBigEndianInt(payload, INDEX_SUPPORTED_OPTIONS);
	}
	
	
	@Override
	protected String toStringHeader(){
		return super.toStringHeader() + "TimingInformation";
	}
	
	@Override
	protected String toStringBody(){
		switch(subMty){
		case 0:
			return super.toStringBody() + ", variant: STATUS" + 
					", status:" + getStatus() +
                    ", description:\"" + getDescription() + "\"";
		case 2:
			return super.toStringBody() + ", variant: QUERY" +
					", measuredTime:" + getMeasuredTime();
		case 4:
			return super.toStringBody() + ", variant: GET" +
					", currentOptions:" + JRCPHelper.getBitmapPrint(getCurrentOptions());
		case 5:
			return super.toStringBody() + ", variant: GET_AVAILABLE" +
					", requiredOptions:"  + JRCPHelper.getBitmapPrint(getRequiredOptions()) +
					", supportedOptions:" + JRCPHelper.getBitmapPrint(getSupportedOptions());
		default:
			// Unreachable while the constructor accepts only 0, 2, 4 and 5, so keep both lists in
			// sync.
			throw new RuntimeException(); // will never happen
		}
		
	}
}
