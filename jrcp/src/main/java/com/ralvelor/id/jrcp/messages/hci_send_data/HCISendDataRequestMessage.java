package com.ralvelor.id.jrcp.messages.hci_send_data;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * JRCP MTY 50. This class represents MTY 50 notification.
 */
public class HCISendDataRequestMessage extends JRCPRequestMessage {
    /**
     * Create new MTY 50 notification. Raw method, use the normal constructor instead.
     * @param nad NAD.
     * @param header Header as read by {@link com.ralvelor.id.jrcp.protocol.headerreader.JRCPGenericRequestHeaderReader}.
     * @param payload Message payload, according to the JRCP specification.
     * @throws IOException <code>IOException</code>
     */
    public HCISendDataRequestMessage(byte nad, byte[] header, byte[] payload) throws IOException {
        // The NAD is checked after the superclass has stored it. A byte of -1 is 0xff, which this
        // message type refuses as a node address.
        super((byte) 50, nad, header, payload);
        if(this.nad == -1) throw new IOException("Invalid node address.");
    }

    /**
     * Create a new HCISendDataRequestMessage check all parameters.
     * @param nad NAD. Cannot be 0xff.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericRequestHeaderWriter}.
     * @param eventData The event data to be sent, {@link #getEventData()}.
     * @return new HCISendDataRequestMessage.
     */
    public static HCISendDataRequestMessage create (byte nad, byte[] header, byte[] eventData) {
        // Validation failures from the constructor are rethrown as IllegalArgumentException,
        // because here the caller supplied the values instead of reading them from a stream.
        try {
            return new HCISendDataRequestMessage(nad, JRCPHelper.copy(header), JRCPHelper.copy(eventData));
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Obtain the event data of the message.
     * @return Event data.
     */
    public byte[] getEventData() {
        return JRCPHelper.copy(payload);
    }

    @Override
    protected String toStringHeader() {
        String result = super.toStringHeader();

        // Here you can add more information related to HCISendData message
        result += "HCISendData";
        return result;
    }

    @Override
    protected String toStringBody() {
        // The body lists the whole event data in hex, so its length grows with the payload.
        String result = super.toStringBody();

        // Here you can add more information related to HCISendData message
        result += ", eventData:" + JRCPHelper.getHexPrint(getEventData());
        return result;
    }
}
