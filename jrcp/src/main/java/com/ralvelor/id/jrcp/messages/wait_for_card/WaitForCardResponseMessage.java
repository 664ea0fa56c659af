package com.ralvelor.id.jrcp.messages.wait_for_card;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Implementation of the ISO/IEC 24727-6 JRCP_WAIT_FOR_CARD Response Message.
 * <p>contains the card ATR if a card was inserted and activated in the eCP/IFD</p>
 */
public class WaitForCardResponseMessage extends JRCPResponseMessage{

	/**
	 * ATR length is bounded up to this value.
	 */
	public static final int LENGTH_ATR_MAX = 0xFF;

    /**
	 * Constructs a new Response Message message.
	 * 
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @param body
	 * 		The message's body, is equal to card ATR, <= 255 (0xFF) bytes long.
	 * @param trailer
	 * 		The trailer of the message, the only allowed value is <code>null</code>
	 * @throws IOException
	 * 		Thrown if something's wrong with the provided parameters.
	 */
	public WaitForCardResponseMessage(byte nodeAddress, byte[] header, byte[] body, byte[] trailer) throws IOException{
		// The leading byte 0 is shared with WaitForCardRequestMessage.
		super((byte) 0, nodeAddress, header, body, trailer);
		
		// As with the request, NAD -1 (the controller) is rejected.
		if(nad == -1) throw new IOException("Invalid node address.");
	}
	
	/**
	 * <em>Creates</em> a new WAIT FOR CARD Response Message.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @param ATR
	 * 		Null if no card was activated for the terminal. Otherwise the card ATR, bounded by the value {@link #LENGTH_ATR_MAX}
	 * @return
	 * 		A WAIT FOR CARD Response Message from the given parameters.
	 */
	public static WaitForCardResponseMessage create(byte nodeAddress, byte[] header, byte[] ATR){
		// The 255-byte bound is checked only in this factory, before the message is built. A null
		// ATR passes this check and stands for no activated card.
		if(ATR != null && ATR.length > LENGTH_ATR_MAX) throw new IllegalArgumentException("ATR size is not within specified limits.");
		
		try {
			return new WaitForCardResponseMessage(nodeAddress, JRCPHelper.copy(header), JRCPHelper.copy(ATR), null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Alternative creator, see {@link #create(byte, byte[], byte[])}.
	 * 
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @return
	 * 		A WAIT FOR CARD Response Message from the given parameters.
	 */
	public static WaitForCardResponseMessage createNoATR(byte nodeAddress, byte[] header){
		// A null ATR means that no card was activated during the wait.
		return create(nodeAddress, header, null);
	}
	
	/**
	 * See <code>create*</code> for additional information.
	 * 
	 * @return
	 * 		the card ATR if a card was plugged in during the WAIT FOR CARD call.
	 */
	public byte[] getATR(){
		return JRCPHelper.copy(payload);
	}
	
	@Override
	protected String toStringHeader(){
		return super.toStringHeader() + "WaitForCard";
	}
	
	@Override
	protected String toStringBody(){
		return super.toStringBody() + ", ATR:" + JRCPHelper.getHexPrint(getATR());
	}
}
