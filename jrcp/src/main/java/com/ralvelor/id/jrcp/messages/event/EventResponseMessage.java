package com.ralvelor.id.jrcp.messages.event;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.messages.JRCPStatusCode;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Event response carrying either a status (sub-MTY 0) or event data from a node (1: non-HCI, 2:
 * HCI).
 */
public class EventResponseMessage extends JRCPResponseMessage {

	/**
	 * Constructor: Instantiates a new response message of type {@link EventResponseMessage}.
	 *
	 * @param subMty the sub-MTY (0: status, 1: non-HCI event, 2: HCI event)
	 * @param nad the NAD
	 * @param address the address
	 * @param payload the payload
	 * @param rfu the rfu
	 * @throws IOException if arguments violate protocol rules
	 */
	public EventResponseMessage(short subMty, byte nad, byte[] address, byte[] payload, byte[] rfu) throws IOException {
		super((byte) 0x0d, subMty, nad, address, payload, rfu);
		// Status responses may omit the node address (NAD -1), but event variants must name the
		// node. Any other sub-MTY is rejected, so the default branch of toStringBody is not
		// reached for objects built here.
		switch(this.subMty){
			case 0: break;
			case 1:
			case 2:
				if( this.nad == -1) throw new IOException("Invalid node address.");
				break;
			default:
				throw new IOException("Invalid sub-MTY.");
		}
	}

	/**
	 * Static factory: status response
	 *
	 * @param nad the NAD
	 * @param subMty subMty from request
	 * @param address the address
	 * @param statusCode the status (included in the response)
	 * @param responseTime the relative response time
	 * @return the new message object
	 */
	public static EventResponseMessage createStatus(byte nad, short subMty, byte[] address, JRCPStatusCode statusCode, int responseTime){
		try {
			// The status code becomes two big-endian bytes at payload offset 0, which getStatus
			// reads back; e.g. 0x1234 becomes {0x12, 0x34}. The subMty argument is not used: the
			// response is always sub-MTY 0.
			EventResponseMessage msg = new EventResponseMessage((short) 0, nad, JRCPHelper.copy(address), JRCPHelper.storeBigEndianShort(statusCode.getData()), null);
			// Set after construction because the constructor has no response-time parameter.
			msg.setResponseTime(responseTime);
			return msg;
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: create a response message of type {@link EventResponseMessage} with the non-HCI sub-MTY.
	 *
	 * @param nad the NAD
	 * @param address the address
	 * @param eventData the event data
	 * @param responseTime the relative response time
	 * @return the new message object
	 */
	public static EventResponseMessage create(byte nad, byte[] address, byte[] eventData, int responseTime){
		try {
			EventResponseMessage msg = new EventResponseMessage((short) 1, nad, JRCPHelper.copy(address), JRCPHelper.copy(eventData), null);
			msg.setResponseTime(responseTime);
			return msg;
		} catch (IOException e) {
			// known cause: invalid node address.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Static factory: create a response message of type {@link EventResponseMessage} with the HCI sub-MTY.
	 *
	 * @param nad the NAD
	 * @param address the address
	 * @param eventData the event data
	 * @param responseTime the relative response time
	 * @return the new message object
	 */
	public static EventResponseMessage createHCI(byte nad, byte[] address, byte[] eventData, int responseTime){
		try {
			EventResponseMessage msg = new EventResponseMessage((short) 2, nad, JRCPHelper.copy(address), JRCPHelper.copy(eventData), null);
			msg.setResponseTime(responseTime);
			return msg;
		} catch (IOException e) {
			// known cause: invalid node address.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Gets the status.
	 *
	 * @return the status contained in the response
	 */
	public JRCPStatusCode getStatus(){
		// Meaningful only for sub-MTY 0; for event variants the first two event bytes would be
		// read as a code.
		return JRCPStatusCode.All.get(JRCPHelper.getBigEndianShort(payload, 0));
	}

	/**
	 * Gets the event data.
	 *
	 * @return a copy of the event data
	 */
	public byte[] getEventData(){
		return JRCPHelper.copy(payload);
	}

	@Override
	protected String toStringHeader() {
		return super.toStringHeader() + "Event";
	}

	@Override
	protected String toStringBody() {
		switch(this.subMty){
			case 0: return super.toStringBody() + ", variant: STATUS, status:" + getStatus();
			case 1: return super.toStringBody() + ", variant: NON_HCI, eventData:" + JRCPHelper.getHexPrint(getEventData());
			case 2: return super.toStringBody() + ", variant: HCI, eventData:" + JRCPHelper.getHexPrint(getEventData());
			default:
				throw new RuntimeException();
		}
	}

}
