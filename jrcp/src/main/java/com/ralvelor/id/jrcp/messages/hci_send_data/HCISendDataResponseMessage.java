package com.ralvelor.id.jrcp.messages.hci_send_data;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * JRCP MTY 50 response. This class represents MTY 50 response.
 */
public class HCISendDataResponseMessage extends JRCPResponseMessage {

    /**
     * Create new MTY 50 response. Raw method, use the normal constructor instead.
     * @param subMty Sub-MTY. Should be handled based on the Sub-MTY definitions
     * @param nad NAD.
     * @param header Header as read by {@link com.ralvelor.id.jrcp.protocol.headerreader.JRCPGenericRequestHeaderReader}.
     * @param payload Message payload, according to the JRCP specification.
     * @param messageContinuation Message continuation, according to the JRCP specification. Optional.
     * @throws IOException <code>IOException</code>
     */
    public HCISendDataResponseMessage(short subMty, byte nad, byte[] header, byte[] payload, byte[] messageContinuation) throws IOException {
        super((byte) 50, subMty, nad, header, payload, messageContinuation);

        // STATUS (sub-MTY 0) is the only variant. Every other sub-MTY is rejected here, which is
        // what lets toStringBody treat any other value as impossible.
        switch(this.subMty) {
            case 0: break;
            default: throw new IOException("Invalid sub-MTY.");
        }
    }

    /**
     * Create a new HCISendDataResponseMessage of sub-MTY STATUS, check all parameters.
     * @param nad NAD.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericResponseHeaderWriter}.
     * @param status The status to be sent, {@link #getStatus()}.
     * @return new HCISendDataResponseMessage.
     */
    public static HCISendDataResponseMessage createStatus (byte nad, byte[] header, HCIStatusCode status) {
        // An IOException from validation becomes an IllegalArgumentException, because the
        // arguments came from the caller.
        try {
            // The payload is only the status as a 2-byte big-endian short, e.g. Error (1) becomes
            // 00 01.
            return new HCISendDataResponseMessage((short) 0, nad, JRCPHelper.copy(header),
                    JRCPHelper.storeBigEndianShort(status.getData()), null);
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads the status code from the payload.
     * @return status, or null if the code is unknown.
     */
    public HCIStatusCode getStatus() {
        // Decodes payload bytes 0 and 1. A code not listed in HCIStatusCode yields null, which
        // toStringBody prints as "null".
        return HCIStatusCode.get(JRCPHelper.getBigEndianShort(payload, 0));
    }

    @Override
    protected String toStringHeader() {
        String result = super.toStringHeader();

        // Here you can add more information related to HCISendData response message
        result += "HCISendDataResponseMessage";
        return result;
    }

    @Override
    protected String toStringBody() {
        String result = super.toStringBody();

        // Here you can add more information related to HCISendData response message
        switch(subMty) {
            case 0: result += "variant: STATUS, status:" + getStatus(); break;
            default: throw new RuntimeException(); // subMty values handled in the constructor
        }
        return result;
    }
}
