package com.ralvelor.id.jrcp.messages.server_status;

import com.ralvelor.id.jrcp.messages.GenericStatusCode;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * JRCP MTY 10 response. This class represents MTY 10 response.
 */
public class ServerStatusResponseMessage extends JRCPResponseMessage {
    /**
     * Descriptions are encoded at one byte per character. String.getBytes replaces characters
     * outside US-ASCII with '?'.
     */
    public static final String descriptionEncoding = "US-ASCII";

    /** Payload index of the affected NAD when card removed. */
    public static final int INDEX_REMOVED_NAD = 2;

    /** Payload index of the description when card removed. */
    public static final int INDEX_DESCR_CARD_REMOVED = 3;

    /** Payload index of the description. */
    public static final int INDEX_DESCR = 2;

    /**
     * Create new MTY 10 response. Raw method, use the normal constructor instead.
     * @param subMty Sub-MTY. Should be handled based on the Sub-MTY definitions
     * @param nad NAD.
     * @param header Header as read by {@link com.ralvelor.id.jrcp.protocol.headerreader.JRCPGenericRequestHeaderReader}.
     * @param payload Message payload, according to the JRCP specification.
     * @param messageContinuation Message continuation, according to the JRCP specification. Optional.
     * @throws IOException <code>IOException</code>
     */
    public ServerStatusResponseMessage(short subMty, byte nad, byte[] header, byte[] payload, byte[] messageContinuation) throws IOException {
        super((byte) 10, subMty, nad, header, payload, messageContinuation);

        // Only sub-MTY 0 is valid. Anything else is rejected before the payload is parsed.
        switch(this.subMty) {
            case 0: break;
            default: throw new IOException("Invalid sub-MTY.");
        }

        // The status is decoded once here from payload bytes 0 and 1. An unknown code rejects the
        // message, which is why getStatus never returns null.
        this.statusCode = GenericStatusCode.get(JRCPHelper.getBigEndianShort(this.payload, 0));
        if(statusCode == null) throw new IOException("Unexpected status code received");
    }

    /**
     * Generic method to create a new ServerStatusResponseMessage of type ServerStatus.
     * @param nad The NAD of the received request.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericResponseHeaderWriter}.
     * @param statusCode The status code.
     * @param description Description. Optional.
     * @return new ServerStatusResponseMessage.
     */
    public static ServerStatusResponseMessage createStatus(byte nad, byte[] header, GenericStatusCode statusCode, String description) {
        try {
            // Payload layout is a 2-byte big-endian status followed by the optional description,
            // so a null description leaves a 2-byte payload. For CardRemoved use
            // createCardRemoved, which puts the NAD byte at index 2.
            byte[] data = JRCPHelper.storeBigEndianShort(statusCode.getData());
            if(description != null) data = JRCPHelper.concatenateArrays(data, description.getBytes(descriptionEncoding));
            return new ServerStatusResponseMessage((short) 0, nad, JRCPHelper.copy(header), data, null);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Create a new ServerStatusResponseMessage of type GenericStatusCode.OK.
     * @param nad The NAD of the received request.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericResponseHeaderWriter}.
     * @param description Description. Optional.
     * @return new ServerStatusResponseMessage.
     */
    public static ServerStatusResponseMessage createOK (byte nad, byte[] header, String description) {
        return createStatus(nad, header, GenericStatusCode.OK, description);
    }

    /**
     * Create a new ServerStatusResponseMessage of type GenericStatusCode.GenericError.
     * @param nad The NAD of the received request.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericResponseHeaderWriter}.
     * @param description Description. Optional.
     * @return new ServerStatusResponseMessage.
     */
    public static ServerStatusResponseMessage createError (byte nad, byte[] header, String description) {
        return createStatus(nad, header, GenericStatusCode.GenericError, description);
    }

    /**
     * Create a new ServerStatusResponseMessage of type GenericStatusCode.CardRemoved.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericResponseHeaderWriter}.
     * @param removedNAD NAD of the card removed.
     * @param description Description. Optional.
     * @return new ServerStatusResponseMessage.
     */
    public static ServerStatusResponseMessage createCardRemoved (byte[] header, byte removedNAD, String description) {
        try {
            byte[] statusData = JRCPHelper.storeBigEndianShort(GenericStatusCode.CardRemoved.getData());
            // The status bytes are followed by the removed NAD at INDEX_REMOVED_NAD. For example,
            // NAD 0x05 with description "x" gives 4 bytes (s0 s1 05 'x'), with the text starting
            // at INDEX_DESCR_CARD_REMOVED.
            byte[] data = new byte[]{statusData[0], statusData[1], removedNAD};
            if(description != null) data = JRCPHelper.concatenateArrays(data, description.getBytes(descriptionEncoding));
            // This message is sent with NAD 0xff instead of a request's NAD. The removed card is
            // named in the payload.
            return new ServerStatusResponseMessage((short) 0, (byte) 0xff, JRCPHelper.copy(header), data, null);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Create a new ServerStatusResponseMessage of type GenericStatusCode.UnsupportedCommandReceived.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericResponseHeaderWriter}.
     * @param description Description. Optional.
     * @return new ServerStatusResponseMessage.
     */
    public static ServerStatusResponseMessage createUnsupportedCommand (byte[] header, String description) {
        // This is also sent with NAD 0xff, since no request NAD is passed in.
        return createStatus((byte)0xff, header, GenericStatusCode.UnsupportedCommandReceived, description);
    }

    /**
     * Obtain the status code of the server.
     * This value has already been pre-computed.
     * @return status. Value is never null.
     */
    public GenericStatusCode getStatus() {
        return statusCode;
    }

    /**
     * Obtain a text description of the status.
     * This value is pre-computed when called for the first time and then remembered.
     * @return The description. May return null.
     *         In case of {@link #getStatus()} {@link GenericStatusCode#CardRemoved} the description part is at {@link #INDEX_DESCR_CARD_REMOVED}.
     */
    public String getDescription() {
        if(!memoDescription) {
            // The description starts after the NAD byte for CardRemoved and straight after the
            // status otherwise. With no description the slice is empty, so the result is "" and
            // not null.
            int index = statusCode == GenericStatusCode.CardRemoved ? INDEX_DESCR_CARD_REMOVED : INDEX_DESCR;
            try { description = new String(payload, index, payload.length - index, descriptionEncoding); } catch (UnsupportedEncodingException ignore) {}
            // This is set even when the encoding is unsupported and description stays null, so the
            // decode is attempted only once.
            memoDescription = true;
        }

        return description;
    }

    /**
     * gets the NAD of the node that caused the error returned, if the status is CardRemoved.
     * @return NAD.
     */
    public byte getRemovedNAD() {
        // This is only meaningful for CardRemoved. For other statuses this byte is the first
        // description byte, if there is one.
        return payload[INDEX_REMOVED_NAD];
    }

    @Override
    protected String toStringHeader() {
        String result = super.toStringHeader();

        // Here you can add more information related to ServerStatus response message
        result += "ServerStatus";
        return result;
    }

    @Override
    protected String toStringBody() {
        String result = super.toStringBody();

        // Here you can add more information related to ServerStatus response message
        result += ", status:" + getStatus() + ", description:\"" + getDescription() + "\"";
        return result;
    }

    private GenericStatusCode statusCode;
    private boolean memoDescription = false;
    private String description;
}
