package com.ralvelor.id.jrcp.messages.server_status;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * JRCP MTY 10. This class represents MTY 10 notification.
 */
public class ServerStatusRequestMessage extends JRCPRequestMessage {
    /**
     * Create new MTY 10 notification. Raw method, use the normal constructor instead.
     * @param nad NAD.
     * @param header Header as read by {@link com.ralvelor.id.jrcp.protocol.headerreader.JRCPGenericRequestHeaderReader}.
     * @param payload Message payload, according to the JRCP specification.
     * @throws IOException <code>IOException</code>
     */
    public ServerStatusRequestMessage(byte nad, byte[] header, byte[] payload) throws IOException {
        super((byte) 10, nad, header, payload);
        // A server status request carries no data, so any payload byte makes the message invalid.
        if(this.payload.length != 0) throw new IOException("Unexpected message payload.");
    }

    /**
     * Create a new ServerStatusRequestMessage check all parameters.
     * @param nad NAD.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericRequestHeaderWriter}.
     * @return new ServerStatusRequestMessage.
     */
    public static ServerStatusRequestMessage create (byte nad, byte[] header) {
        try {
            // No payload is passed, so the empty-payload check in the constructor has to hold. A
            // failure would appear as IllegalArgumentException.
            return new ServerStatusRequestMessage(nad, JRCPHelper.copy(header), null);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * There is no toStringBody override, since the message has no payload to show.
     */
    @Override
    protected String toStringHeader() {
        String result = super.toStringHeader();

        // Here you can add more information related to ServerStatus message
        result += "ServerStatus";
        return result;
    }
}
