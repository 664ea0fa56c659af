package com.ralvelor.id.jrcp.messages.send_data;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * JRCP MTY 1 response. This class represents MTY 1 response.
 */
public class SendDataResponseMessage extends JRCPResponseMessage {

    /**
     * Create new MTY 1 response. Raw method, use the normal constructor instead.
     * @param nad NAD.
     * @param header Header as read by {@link com.ralvelor.id.jrcp.protocol.headerreader.JRCPGenericRequestHeaderReader}.
     * @param payload Message payload, according to the JRCP specification.
     * @param messageContinuation Message continuation, according to the JRCP specification. Optional.
     * @throws IOException <code>IOException</code>
     */
    public SendDataResponseMessage(byte nad, byte[] header, byte[] payload, byte[] messageContinuation) throws IOException {
        // Unlike the request, this class adds no NAD or sub-MTY check of its own.
        super((byte) 1, nad, header, payload, messageContinuation);
    }

    /**
     * Create a new SendDataResponseMessage check all parameters.
     * @param nad NAD.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericResponseHeaderWriter}.
     * @param apdu The APDU to be sent, {@link #getAPDU()}.
     * @return new SendDataResponseMessage.
     */
    public static SendDataResponseMessage create (byte nad, byte[] header, byte[] apdu) {
        try {
            // The APDU is sent as the whole payload with no continuation. Constructor failures are
            // rethrown as IllegalArgumentException.
            return new SendDataResponseMessage(nad, JRCPHelper.copy(header), JRCPHelper.copy(apdu), null);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Create a new SendDataResponseMessage without APDU, check all parameters.
     * @param nad NAD.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericResponseHeaderWriter}.
     * @return new SendDataResponseMessage.
     */
    public static SendDataResponseMessage createNoAPDU(byte nad, byte[] header) {
        try {
            // Both payload and continuation are null, so this response carries no APDU bytes.
            return new SendDataResponseMessage(nad, JRCPHelper.copy(header), null, null);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Obtain the actual APDU buffer of the response.
     * @return APDU response.
     */
    public byte[] getAPDU() {
        // The payload is the whole response APDU. This message has no separate status field.
        return JRCPHelper.copy(payload);
    }

    @Override
    protected String toStringHeader() {
        String result = super.toStringHeader();

        // Here you can add more information related to SendData response message
        result += "SendData";
        return result;
    }

    @Override
    protected String toStringBody() {
        String result = super.toStringBody();

        // Here you can add more information related to SendData response message
        result += ", APDU:" + JRCPHelper.getHexPrint(getAPDU());
        return result;
    }

}
