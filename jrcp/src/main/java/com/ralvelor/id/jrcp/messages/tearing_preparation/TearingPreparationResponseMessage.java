package com.ralvelor.id.jrcp.messages.tearing_preparation;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

public class TearingPreparationResponseMessage extends JRCPResponseMessage {

    /**
     * Create new MTY 12 response. Raw method, use the normal constructor instead.
     * @param subMty Sub-MTY. Should be handled based on the Sub-MTY definitions
     * @param nad NAD.
     * @param header Header as read by {@link com.ralvelor.id.jrcp.protocol.headerreader.JRCPGenericRequestHeaderReader}.
     * @param payload Message payload, according to the JRCP specification.
     * @param messageContinuation Message continuation, according to the JRCP specification. Optional.
     * @throws IOException <code>IOException</code>
     */
    public TearingPreparationResponseMessage(short subMty, byte nad, byte[] header, byte[] payload, byte[] messageContinuation) throws IOException {
        super((byte) 12, subMty, nad, header, payload, messageContinuation);

        // Sub-MTYs 0 to 3 are accepted, though createStatus only builds 0. A NAD of -1 (0xff) is
        // refused for all of them.
        switch(this.subMty) {
            case 0:
            case 1:
            case 2:
            case 3:
                if(this.nad == -1) throw new IOException("Invalid node address.");
                break;
            default: throw new IOException("Invalid sub-MTY.");
        }
    }

    public static TearingPreparationResponseMessage createStatus(byte nad, byte[] header, TearingStatusCode status) {
        try {
        // The payload is the status as a 2-byte big-endian short, e.g. Error becomes 00 01.
        return new TearingPreparationResponseMessage((short) 0, nad,
                JRCPHelper.copy(header), JRCPHelper.storeBigEndianShort(status.getData()), null);
    }
    catch (IOException e) {
        throw new IllegalArgumentException(e);
    }
    }

    public TearingStatusCode getStatus() {
        // Decodes payload bytes 0 and 1. A code missing from TearingStatusCode yields null, which
        // toStringBody prints as "null".
        return TearingStatusCode.get(JRCPHelper.getBigEndianShort(payload, 0));
    }

    @Override
    protected String toStringHeader(){
        return super.toStringHeader() + "TearingPreparation";
    }

    @Override
    protected String toStringBody(){
        StringBuilder result = new StringBuilder(super.toStringBody());

        result.append(", status:" + getStatus());
        return result.toString();
    }
}
