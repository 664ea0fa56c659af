package com.ralvelor.id.jrcp.messages.wait_for_card;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Implementation of the ISO/IEC 24727-6 JRCP_WAIT_FOR_CARD Request Message.
 * <p>Message is carrying information about the amount of time
 * (measured in milliseconds) the eCP is supposed to wait for a card insertion event.</p>
 */
public class WaitForCardRequestMessage extends JRCPRequestMessage{
	/**
	 * The waiting time is always exactly this many bytes, and the constructor rejects any other
	 * payload size.
	 */
	public static final int SIZE_WAITING_TIME = 4;
	
	private int waitingTime;
	private boolean memoWaitingTime = false;

	
	/**
	 * Constructs a new Request Message message.
	 * 
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @param body
	 * 		The message's body, SHALL be 4 bytes long. 
	 * @throws IOException
	 * 		Thrown if something's wrong with the provided parameters.
	 */
	public WaitForCardRequestMessage(byte nodeAddress, byte[] header, byte[] body) throws IOException{
		super((byte) 0, nodeAddress, header, body);
		
		// Checked before any getter can run, so getWaitingTime can always read four bytes from
		// offset 0.
		if(payload.length != SIZE_WAITING_TIME) throw new IOException("Invalid payload size.");
		// A controller cannot be asked to wait for a card, so NAD -1 is rejected.
		if(nad == -1) throw new IOException("Invalid node address.");
	}
	
	/**
	 * <em>Creates</em> a new WAIT FOR CARD Request Message.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @param waitingTime
	 * 		The amount of time to wait in the WAIT FOR CARD call. Measured in milliseconds.
	 * 		See to it that you fit in the 4-byte (int) range. See {@link #getWaitingTime()} for more information.
	 * @return
	 * 		A WAIT FOR CARD Request Message from the given parameters.
	 */
	public static WaitForCardRequestMessage create(byte nodeAddress, byte[] header, int waitingTime){
		try {
			// For example, 1000 ms is stored as 00 00 03 E8.
			return new WaitForCardRequestMessage(nodeAddress, JRCPHelper.copy(header), JRCPHelper.storeBigEndianInt(waitingTime));
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * See {@link #create(byte, byte[], int)} for additional information.
	 * 
	 * @return
	 * 		The amount of time to wait in the WAIT FOR CARD call. Measured in milliseconds.
	 * 		<p><b>Note:</b> the value is read as a signed 4-byte big endian int, so values
	 * 		above {@link Integer#MAX_VALUE} come out negative.</p>
	 */
	public int getWaitingTime(){
		if(!memoWaitingTime){
			// Decoded once and cached, since the payload is read the same way on every call.
			waitingTime = JRCPHelper.getBigEndianInt(payload, 0);
			memoWaitingTime = true;
		}
		return waitingTime;
	}
	
	
	@Override
	protected String toStringHeader(){
		return super.toStringHeader() + "WaitForCard";
	}
	
	@Override
	protected String toStringBody(){
		return super.toStringBody() + String.format(", waitingTime:%d", getWaitingTime());
	}
}
