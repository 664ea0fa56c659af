package com.ralvelor.id.jrcp.v1messages.terminal_information;

import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * JRCPV1 Terminal Information response message.
 * 
 */
public class V1TerminalInformationResponseMessage extends JRCPV1ResponseMessage {

    /** Encoding of the terminal information. **/
    public static final String informationEncoding = "US-ASCII";

    /** Memorize terminal information string mechanism. **/
    private boolean memoInformation = false;
    /**
     * @serial Memorized terminal information string.
     */
    private String information;

    /**
     * Create a terminal information response message.
     * @param seqNumber Sequence number.
     * @param payload Container view on memory of the payload.
     * @exception IOException The payload is incompatible.
     */
    public V1TerminalInformationResponseMessage(byte seqNumber, byte[] payload) throws IOException {
        // Subtype 4: terminal information.
        super((byte) 4, seqNumber, payload);
    }

    
    /**
     * Create a terminal information response message.
     * @param seqNumber Sequence number.
     * @param information Information string.
     * @exception IllegalArgumentException The information string is not encodable
     *  by this class for this message.
     */
    public static V1TerminalInformationResponseMessage create(byte seqNumber, String information) {
        try {
            // A null information string throws NullPointerException here. An unsupported charset
            // raises UnsupportedEncodingException, an IOException, which is rethrown as
            // IllegalArgumentException.
            return new V1TerminalInformationResponseMessage(seqNumber,
                information.getBytes(informationEncoding));
        } catch(IOException e) {
            // Avoid a checked exception, after all in case of a charset problem.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Retrieve terminal information string in response message.
     * @return Terminal information string.
     */
    public String getInformation() {
        // The string is decoded on the first call and cached. Later calls return the same String.
        // The cache is not synchronized, so concurrent first calls may each decode.
        if (!memoInformation) {
            try {
                // Recreate a string object with the right charset.
                information = new String(payload, informationEncoding);
            } catch(UnsupportedEncodingException e) {
                // Should not happen
                e.printStackTrace();
            }
            // This is set even when decoding failed. After a failure, information stays null for
            // all later calls and toString prints null.
            memoInformation = true;
        }

        return information;
    }

    @Override
    protected String toStringHeader() {
        return super.toStringHeader()
            + "TerminalInformation";
    }

    @Override
    protected String toStringBody() {
        // Calling getInformation here also fills the cache as a side effect.
        return super.toStringBody()
            + ", infoString:" + getInformation();
    }
}
