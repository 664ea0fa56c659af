package com.ralvelor.id.jrcp.messages.event;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Event request. The sub-MTY selects which events are queried, and every sub-MTY except SUBMTY_ANY
 * must name a node.
 */
public class EventRequestMessage extends JRCPRequestMessage {
	/**
	 * SUB-MTY
	 */
	public final static short
		SUBMTY_ANY = 0x0000,
		SUBMTY_NON_HCI = 0x0001,
		SUBMTY_HCI = 0x0002
	;

	/**
	 * Instantiates a new request message of type {@link EventRequestMessage}. Sub-MTYs other than
	 * {@link EventRequestMessage#SUBMTY_ANY} require a valid node address.
	 *
	 * @param subMty the sub-MTY. Corresponds to an Event filter
	 * @param nad the NAD
	 * @param address the address
	 * @param data the data
	 * @throws IOException if arguments violate protocol rules
	 */
	public EventRequestMessage(short subMty, byte nad, byte[] address, byte[] data) throws IOException {
		super((byte) 0x0d, subMty, nad, address, data);
		// Checked after super so it tests the stored fields. A NAD of -1 counts as no node address
		// and is allowed only with SUBMTY_ANY.
		if( this.subMty != SUBMTY_ANY && this.nad == -1){
			throw new IOException("Invalid node address.");
		}
	}

	/**
	 * Create a request message of type {@link EventRequestMessage}. Sub-MTYs other than
	 * {@link EventRequestMessage#SUBMTY_ANY} require a valid node address.
	 *
	 * @param nad the NAD
	 * @param subMty the sub-MTY. Corresponds to an Event filter
	 * @param address the address in the request.
	 * @return the new message object
	 */
	public static EventRequestMessage create(byte nad, short subMty, byte[] address){
		// The factories turn the checked IOException into IllegalArgumentException. Passing NAD -1
		// with a sub-MTY other than ANY therefore fails unchecked.
		try {
			return new EventRequestMessage(subMty, nad, JRCPHelper.copy(address), null);
		} catch (IOException e) {
			// known cause: invalid node address.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Create a request message of type {@link EventRequestMessage} with sub-MTY {@link #SUBMTY_NON_HCI}.
	 *
	 * @param nad the NAD
	 * @param address the address in the request.
	 * @return the new message object
	 */
	public static EventRequestMessage createQueryNonHCI(byte nad, byte[] address){
		try {
			return new EventRequestMessage(SUBMTY_NON_HCI, nad, JRCPHelper.copy(address), null);
		} catch (IOException e) {
			// known cause: invalid node address.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Create a request message of type {@link EventRequestMessage} with sub-MTY {@link #SUBMTY_HCI}.
	 *
	 * @param nad the NAD
	 * @param address the address in the request.
	 * @return the new message object
	 */
	public static EventRequestMessage createQueryHCI(byte nad, byte[] address){
		try {
			return new EventRequestMessage(SUBMTY_HCI, nad, JRCPHelper.copy(address), null);
		} catch (IOException e) {
			// known cause: invalid node address.
			throw new IllegalArgumentException(e);
		}
	}


	@Override
	protected String toStringHeader() {
		return super.toStringHeader() + "Event";
	}


	@Override
	protected String toStringBody() {
		// Only the three SUBMTY constants have a label; the constructor accepts other values, and
		// those print their numeric value.
		switch(this.subMty){
			case SUBMTY_ANY: return super.toStringBody() + ", variant: ANY";
			case SUBMTY_NON_HCI: return super.toStringBody() + ", variant: NON_HCI";
			case SUBMTY_HCI: return super.toStringBody() + ", variant: HCI";
			default:
				return super.toStringBody() + ", variant: " + this.subMty;
		}
	}

}
