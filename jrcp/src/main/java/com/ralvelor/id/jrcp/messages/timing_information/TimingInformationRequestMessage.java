package com.ralvelor.id.jrcp.messages.timing_information;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Implementation of the ISO/IEC 24727-6 JRCP_TIMING_INFORMATION Request Message.
 * <p>This class <em>does not</em> check for valid information from bitmapping fields.</p>
 */
public class TimingInformationRequestMessage extends JRCPRequestMessage{
	
	/**
	 * The constructor accepts only sub-MTYs 1 to 5. Of these, only SET is built with a body (the
	 * options); the other factories pass a null body.
	 */
	public static final short SUBMTY_RESET = 1;
	
	public static final short SUBMTY_QUERY = 2;
	
	public static final short SUBMTY_SET = 3;
	
	public static final short SUBMTY_GET = 4;
	
	public static final short SUBMTY_GET_AVAILABLE = 5;
	
	/**
	 * Option that tells the eCP lower reader to include processing duration to the measurement.
	 */
	public static final int OPT_INCL_READER_PROCESSING = Integer.parseInt("00000001", 2);
	/**
	 * Option that tells the eCP lower reader to include the duration other than
	 * reader processing and eCP v2 transmission to the measurement.
	 */
	public static final int OPT_INCL_DRIVER2READER     = Integer.parseInt("00000010", 2);
	/**
	 * Option that tells the eCP lower reader to include the duration of eCP v2 transmission
	 * from the terminal to the driver, not including processing duration.
	 */
	public static final int OPT_INCL_READER2DRIVER     = Integer.parseInt("00000100", 2);
	/**
	 * Each option occupies one bit and options are OR-ed together. TERM2DRIVER is 8, DRIVER2TERM
	 * 16 and MEASURE_SYSTEM 32, so READER_PROCESSING | MEASURE_SYSTEM gives 33.
	 */
	public static final int OPT_INCL_TERM2DRIVER       = Integer.parseInt("00001000", 2);
	public static final int OPT_INCL_DRIVER2TERM       = Integer.parseInt("00010000", 2);
	public static final int OPT_MEASURE_SYSTEM         = Integer.parseInt("00100000", 2);
	/**
	 * Option that asks for the request (TR) and response (TC) times in every response.
	 */
	public static final int OPT_TR_TC_REQUEST          = Integer.parseInt("01000000", 2);

	
	/**
	 * Builds a request of the given sub-MTY. The body is not checked against the variant, and
	 * option bits are not validated.
	 */
	public TimingInformationRequestMessage(short subMessageType, byte nodeAddress, byte[] header, byte[] body) throws IOException{
		// The leading byte 11 is shared with TimingInformationResponseMessage.
		super((byte) 11, subMessageType, nodeAddress, header, body);
		
		// Rejecting every sub-MTY outside 1..5 here is what keeps the default branch of
		// toStringBody unreachable.
		switch(subMty){
		case SUBMTY_RESET:
		case SUBMTY_QUERY:
		case SUBMTY_SET:
		case SUBMTY_GET:
		case SUBMTY_GET_AVAILABLE:
			break;
		default:
			throw new IOException("Invalid sub-MTY.");
		}
		
		//this kind of message cannot be recipiented to a controller
		if(nad == -1) throw new IOException("Invalid node address.");
	}
	
	
	/**
	 * <em>Creates</em> a new TIMING INFORMATION Request Message, RESET variant.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @return
	 *      A TIMING INFORMATION Request Message, RESET variant from the given parameters.
	 */
	public static TimingInformationRequestMessage createReset(byte nodeAddress, byte[] header){
		try {
			return new TimingInformationRequestMessage(SUBMTY_RESET, nodeAddress, JRCPHelper.copy(header), null);
		} catch (IOException e){
			// Any constructor rejection, such as NAD -1, reaches the caller as
			// IllegalArgumentException with the IOException as cause.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * <em>Creates</em> a new TIMING INFORMATION Request Message, QUERY variant.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @return
	 * 		A TIMING INFORMATION Request Message, QUERY variant from the given parameters.
	 */
	public static TimingInformationRequestMessage createQuery(byte nodeAddress, byte[] header){
		try {
			return new TimingInformationRequestMessage(SUBMTY_QUERY, nodeAddress, JRCPHelper.copy(header), null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * <em>Creates</em> a new TIMING INFORMATION Request Message, SET variant.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @param options
	 * 		Measurement options to be set
	 * @return
	 * 		A TIMING INFORMATION Request Message, SET variant from the given parameters.
	 */
	public static TimingInformationRequestMessage createSet(byte nodeAddress, byte[] header, int options){
		try {
			// Options are stored as a big-endian int, e.g. 0x21 becomes 00 00 00 21. getOptions
			// reads them back from offset 0.
			return new TimingInformationRequestMessage(SUBMTY_SET, nodeAddress, JRCPHelper.copy(header), JRCPHelper.storeBigEndianInt(options));
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * <em>Creates</em> a new TIMING INFORMATION Request Message, GET variant.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @return
	 * 		A TIMING INFORMATION Request Message, GET variant from the given parameters.
	 */
	public static TimingInformationRequestMessage createGet(byte nodeAddress, byte[] header){
		try {
			return new TimingInformationRequestMessage(SUBMTY_GET, nodeAddress, JRCPHelper.copy(header), null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * <em>Creates</em> a new TIMING INFORMATION Request Message, GET AVAILABLE variant.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @return
	 * 		A TIMING INFORMATION Request Message, GET AVAILABLE variant from the given parameters.
	 */
	public static TimingInformationRequestMessage createGetAvailable(byte nodeAddress, byte[] header){
		try {
			return new TimingInformationRequestMessage(SUBMTY_GET_AVAILABLE, nodeAddress, JRCPHelper.copy(header), null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * See {@link #createSet(byte, byte[], int)} for additional information.
	 * 
	 * @return options
	 * 	Bitmapping field with required options for the measurement.
	 */
	public int getOptions(){
		// Only a SET request is built with a body, and toStringBody calls this for SET only.
		return JRCPHelper.getBigEndianInt(payload, 0);
	}
	
	
	@Override
	protected String toStringHeader(){
		return super.toStringHeader() + "TimingInformation";
	}
	
	@Override
	protected String toStringBody(){
		switch(subMty){
		case SUBMTY_RESET:
			return super.toStringBody() + ", variant: RESET";
		case SUBMTY_QUERY:
			return super.toStringBody() + ", variant: QUERY";
		case SUBMTY_SET:
			return super.toStringBody() + ", variant: SET" +
					", options:" + JRCPHelper.getBitmapPrint(getOptions());
		case SUBMTY_GET:
			return super.toStringBody() + ", variant: GET";
		case SUBMTY_GET_AVAILABLE:
			return super.toStringBody() + ", variant: GET_AVAILABLE";
		default:
			// Unreachable only while this switch and the constructor's sub-MTY check list the same
			// five values, so keep them in sync.
			throw new RuntimeException(); // will never happen
		}
		
	}
}
