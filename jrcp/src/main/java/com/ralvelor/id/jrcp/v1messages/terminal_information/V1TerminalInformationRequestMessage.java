package com.ralvelor.id.jrcp.v1messages.terminal_information;

import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;

/**
 * JRCPV1 Terminal Information request message.
 * 
 */
public class V1TerminalInformationRequestMessage extends JRCPV1RequestMessage {

    /**
     * Create a terminal information request message.
     * @param seqNumber Sequence number.
     * @param payload Container view on memory of the payload.
     * @exception IOException The payload is incompatible.
     */
    public V1TerminalInformationRequestMessage(byte seqNumber, byte[] payload) throws IOException {
        // Subtype 4: terminal information.
        super((byte) 4, seqNumber, payload);

        // This request carries no data, so any non-empty payload is rejected as incompatible.
        if (this.payload.length != 0) {
            throw new IOException("Unexpected message payload.");
        }
    }

    /**
     * Create a terminal information request message.
     * @param seqNumber Sequence number.
     * @return Request message.
     */
    public static V1TerminalInformationRequestMessage create(byte seqNumber) {
        try {
            // A null payload is passed to mean an empty one; the checked IOException is rethrown
            // unchecked so callers need not handle it.
            return new V1TerminalInformationRequestMessage(seqNumber, null);
        } catch(IOException e) {
            // Avoid a checked exception, should not happen.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected String toStringHeader() {
        return super.toStringHeader()
            + "TerminalInformation";
    }

}
