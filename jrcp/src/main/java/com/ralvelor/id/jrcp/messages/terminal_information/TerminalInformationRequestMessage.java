package com.ralvelor.id.jrcp.messages.terminal_information;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Implementation of the ISO/IEC 24727-6 JRCP_TERMINAL_INFORMATION Request Message.
 */
public class TerminalInformationRequestMessage extends JRCPRequestMessage{

	/**
	 * Constructs a new Request Message message.
	 * 
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @param body
	 * 		The message's body, SHALL be <code>null</code>
	 * @throws IOException
	 * 		Thrown if something's wrong with the provided parameters.
	 */
	public TerminalInformationRequestMessage(byte nodeAddress, byte[] header, byte[] body) throws IOException{
		// The leading byte 4 is shared with TerminalInformationResponseMessage, which ties the
		// request and response to the same message family.
		super((byte) 4, nodeAddress, header, body);
		
		// The request carries no data. create passes a null body, and anything that leaves bytes
		// in the payload is rejected here.
		if(payload.length != 0) throw new IOException("Unexpected message payload."); //payload should be empty
	}
	
	/**
	 * <em>Creates</em> a new TERMINAL INFORMATION Request Message.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @return
	 * 		A TERMINAL INFORMATION Request Message from the given parameters.
	 */
	public static TerminalInformationRequestMessage create(byte nodeAddress, byte[] header){
		try {
			return new TerminalInformationRequestMessage(nodeAddress,JRCPHelper.copy(header), null);
		} catch (IOException e){
			// Wraps the checked IOException in an unchecked exception so callers of the factory
			// need no try block; the cause is kept.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Lets you diff between a request message sent to the controller (true),
	 * and one sent to a terminal (false).
	 *
	 * @return
	 *         True, if this message is meant to be sent to a controller, otherwise false.
	 */
	public boolean isControllerQuery(){
		// NAD -1 is 0xFF as an unsigned byte. TerminalInformationResponseMessage.createController2
		// addresses its reply with the same value.
		return nad == -1;
	}
	
	
	@Override
	protected String toStringHeader(){
		return super.toStringHeader() + "TerminalInformation";
	}
}
