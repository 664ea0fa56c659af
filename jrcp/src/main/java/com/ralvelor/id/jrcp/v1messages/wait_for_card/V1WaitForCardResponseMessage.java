package com.ralvelor.id.jrcp.v1messages.wait_for_card;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;

/**
 * JRCPV1 Wait for card response message.
 * 
 */
public class V1WaitForCardResponseMessage extends JRCPV1ResponseMessage {

    /** Maximum size of an ATR received by the JRCP client. */
    public static final int LENGTH_ATR_MAX = 255;

    /**
     * Create a wait for card response message.
     * @param seqNumber Sequence number.
     * @param payload Container view on memory of the payload.
     * @exception IOException The payload is incompatible.
     */
    public V1WaitForCardResponseMessage(byte seqNumber, byte[] payload) throws IOException {
        // Subtype 0: wait for card.
        super((byte) 0, seqNumber, payload);
    }

    /**
     * Create a wait for card response message.
     * @param seqNumber Sequence number.
     * @param atr Contained ATR, <code>null</code> stands for absent ATR.
     * @return Wait for card response message.
     */
    public static V1WaitForCardResponseMessage create(byte seqNumber, byte[] atr) {
        // A null ATR skips the check and stands for an absent ATR. Only this factory enforces the
        // 255-byte limit; the byte-array constructor here has no such check.
        if ((atr != null) && (atr.length > LENGTH_ATR_MAX)) {
            throw new IllegalArgumentException("ATR size exceeds specified limit.");
        }

        // An oversized ATR fails above with a direct IllegalArgumentException rather than a
        // wrapped IOException.
        try {
            return new V1WaitForCardResponseMessage(seqNumber,
                JRCPHelper.copy(atr));
        } catch(IOException e) {
            // Avoid a checked exception, should not happen.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Retrieve the ATR of the wait for card session response.
     * 
     * @return The captured ATR, <code>null</code> stands for
     * no ATR was got during the wait for card session.
     */
    public byte[] getATR() {
        // Per the contract above, a null result means no ATR was captured during the wait for card
        // session.
        return JRCPHelper.copy(payload);
    }

    @Override
    protected String toStringHeader() {
        return super.toStringHeader()
            + "WaitForCard";
    }

    @Override
    protected String toStringBody() {
        // getATR may return null for an absent ATR, and that value is passed to getHexPrint as is.
        return super.toStringBody()
            + ", ATR:" + JRCPHelper.getHexPrint(getATR());
    }
}
