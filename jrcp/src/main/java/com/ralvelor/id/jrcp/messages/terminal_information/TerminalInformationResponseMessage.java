package com.ralvelor.id.jrcp.messages.terminal_information;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Implementation of the ISO/IEC 24727-6 JRCP_TERMINAL_INFORMATION Response Message.
 */
public class TerminalInformationResponseMessage extends JRCPResponseMessage{
	
	/**
	 * The encoding that <em>by standard</em> the JRCP message uses for all its information.
	 * <p>The value is US-ASCII.</p>
	 */
	public static final String informationEncoding = "US-ASCII";
	/**
	 * Controller information for the purpose of sending this information
	 * as a payload for the JRCP Terminal Information Response message.
	 * <p>It is set to fit JRCP mode 2p, and it is a special controller-only query.</p>
	 */
	public static final String controllerInformation2 = "JRCP Protocol 2+";
	
	/**
	 * The string that is used by a terminal to inform an application about interface it is
	 * using to communicate with the terminal.
	 */
	private String information;
	/**
	 * Set once getInformation has decoded the payload, so decoding runs at most once per message.
	 */
	private boolean memoInformation = false;
	
	/**
	 * Constructs a new Response Message message.
	 * 
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @param body
	 * 		The message's body, is to be interpreted on the upper level according to the standard.
	 * @param trailer
	 * 		The trailer of the message, the only allowed value is <code>null</code>
	 * @throws IOException
	 * 		Thrown if something's wrong with the provided parameters.
	 */
	public TerminalInformationResponseMessage(byte nodeAddress, byte[] header, byte[] body, byte[] trailer) throws IOException{
		// Unlike the timing and wait-for-card messages, there is no NAD check here, because
		// createController2 builds this response with NAD -1.
		super((byte) 4, nodeAddress, header, body, trailer);
	}
	
	/**
	 * <em>Creates</em> a new TERMINAL INFORMATION Response Message.
	 *
	 * @param nodeAddress
	 * 		The node address (NAD) of the recipient.
	 * @param header
	 * 		JRCP message header, exactly 2 bytes long, without the MsgFld field. Use {@link com.ralvelor.id.jrcp.tools.JRCPHelper}
	 * @param information
	 * 		The information to be used in the reply according to the standard.<br />
	 *      See {@link #informationEncoding} for information about how it is interpreted.
	 * @return
	 * 		A TERMINAL INFORMATION Response Message from the given parameters.
	 */
	public static TerminalInformationResponseMessage create(byte nodeAddress, byte[] header, String information){
		try {
			// A null information throws NullPointerException at this call, not the
			// IllegalArgumentException used for other bad input.
			return new TerminalInformationResponseMessage(nodeAddress, JRCPHelper.copy(header), information.getBytes(informationEncoding), null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Same as {@link #create(byte, byte[], String)}, except for the data field, that is
	 * set to the predefined {@link #controllerInformation2}.
	 *
	 * @return
	 *         the TERMINALINFORMATION response according to the 2+ version.
	 */
	public static TerminalInformationResponseMessage createController2(byte[] header){
		try {
			// Always addressed to NAD -1, which matches
			// TerminalInformationRequestMessage.isControllerQuery. The payload is the 16 ASCII
			// bytes of "JRCP Protocol 2+".
			return new TerminalInformationResponseMessage((byte) -1, JRCPHelper.copy(header), controllerInformation2.getBytes(informationEncoding), null);
		} catch (IOException e){
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * See {@link #create(byte, byte[], String)} for additional information.
	 * 
	 * @return information, - a string sent by a terminal to inform an application about interface it is
	 * 					using to communicate with the terminal.
	 * 		The value is interpreted according to {@link #informationEncoding}. 
	 */
	public String getInformation(){
		if(!memoInformation){
			try {
				information = new String(payload, informationEncoding);
			} catch (UnsupportedEncodingException e){
				// If decoding fails, information stays null and the flag below is still set, so
				// every later call returns null.
				e.printStackTrace(); // US-ASCII is always supported, this should never happen.
			}
			memoInformation = true;
		}
		
		return information;
	}
	
	/**
	 * Checks if the payload equals {@link #controllerInformation2} according to the ISO standard.
	 * 
	 * @return
	 * 		True, if the payload shows a 2p response from the controller, otherwise false.
	 */
	public boolean isController2(){
		// Exact, case-sensitive match of the whole payload, so any extra or padding byte makes
		// this false.
		return this.getInformation().equals(controllerInformation2);
	}
	
	
	@Override
	protected String toStringHeader(){
		return super.toStringHeader() + "TerminalInformation";
	}
	
	@Override
	protected String toStringBody(){
		return super.toStringBody() + ", infoString:\"" + getInformation() + "\"";
	}
}
