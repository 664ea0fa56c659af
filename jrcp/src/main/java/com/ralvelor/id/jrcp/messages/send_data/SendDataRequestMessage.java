package com.ralvelor.id.jrcp.messages.send_data;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * JRCP MTY 1. This class represents MTY 1 notification.
 */
public class SendDataRequestMessage extends JRCPRequestMessage {
    /**
     * Create new MTY 1 notification. Raw method, use the normal constructor instead.
     * @param nad NAD.
     * @param header Header as read by {@link com.ralvelor.id.jrcp.protocol.headerreader.JRCPGenericRequestHeaderReader}.
     * @param payload Message payload, according to the JRCP specification.
     * @throws IOException <code>IOException</code>
     */
    public SendDataRequestMessage(byte nad, byte[] header, byte[] payload) throws IOException {
        super((byte) 1, nad, header, payload);
        // A NAD of -1 (0xff as a byte) is refused for this message type, whether the message was
        // read or built by create.
        if(this.nad == -1) throw new IOException("Invalid node address.");
    }

    /**
     * Create a new SendDataRequestMessage check all parameters.
     * @param nad NAD. Cannot be 0xff.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericRequestHeaderWriter}.
     * @param apdu The APDU to be sent, {@link #getAPDU()}.
     * @return new SendDataRequestMessage.
     */
    public static SendDataRequestMessage create (byte nad, byte[] header, byte[] apdu) {
        // The APDU becomes the payload unchanged. Any validation failure surfaces as
        // IllegalArgumentException, since the caller supplied the values.
        try {
            return new SendDataRequestMessage(nad, JRCPHelper.copy(header), JRCPHelper.copy(apdu));
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Obtain the actual APDU buffer of the message.
     * @return APDU.
     */
    public byte[] getAPDU() {
        return JRCPHelper.copy(payload);
    }

    @Override
    protected String toStringHeader() {
        String result = super.toStringHeader();

        // Here you can add more information related to SendData message
        result += "SendData";
        return result;
    }

    @Override
    protected String toStringBody() {
        // The full APDU is printed in hex, so the text grows with the APDU length.
        String result = super.toStringBody();

        // Here you can add more information related to SendData message
        result += ", APDU:" + JRCPHelper.getHexPrint(getAPDU());
        return result;
    }
}
