package com.ralvelor.id.jrcp.v1messages.wait_for_card;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;

/**
 * JRCPV1 Wait for card request message.
 * 
 */
public class V1WaitForCardRequestMessage extends JRCPV1RequestMessage {

    /** Size of the waiting time field in the payload, in bytes. */
    public static final int SIZE_WAITING_TIME = 4;

    /** Memorize waiting time mechanism. **/
    private boolean memoWaitingTime = false;
    /**
     * @serial Memorized waiting time.
     */
    private int waitingTime;

    /**
     * Create a new wait for card request message.
     * @param seqNumber Sequence number.
     * @param payload Container view on memory of the payload.
     * @exception IOException The payload is incompatible.
     */
    public V1WaitForCardRequestMessage(byte seqNumber, byte[] payload) throws IOException {
        // Subtype 0: wait for card.
        super((byte) 0, seqNumber, payload);

        // The payload must be exactly the 4-byte waiting time, so shorter or longer payloads are
        // rejected. This guarantees getWaitingTime can read bytes 0 to 3.
        if (this.payload.length != SIZE_WAITING_TIME) {
            throw new IOException("Invalid payload size.");
        }
    }

    /**
     * Create a new wait for card request message.
     * @param seqNumber Sequence number.
     * @param waitingTime Maximum time to wait for a card session, in miliseconds.
     * @return Wait for card request message.
     */
    public static V1WaitForCardRequestMessage create(byte seqNumber, int waitingTime) {
        try {
            // Any int is accepted, including zero and negative values. In big-endian order, 1000
            // ms is the bytes 00 00 03 E8.
            return new V1WaitForCardRequestMessage(seqNumber,
                JRCPHelper.storeBigEndianInt(waitingTime));
        } catch(IOException e) {
            // Avoid a checked exception, should not happen.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Retrieve waiting time in wait for card request message, in miliseconds.
     * @return Waiting time.
     */
    public int getWaitingTime() {
        if (!memoWaitingTime) {
            // The value is read once from offset 0 and cached. Later changes to the payload are
            // not reflected.
            waitingTime = JRCPHelper.getBigEndianInt(payload, 0);
            memoWaitingTime = true;
        }

        return waitingTime;
    }

    @Override
    protected String toStringHeader() {
        return super.toStringHeader()
            + "WaitForCard";
    }

    @Override
    protected String toStringBody() {
        return super.toStringBody()
            + String.format(", waitingTime:%d", getWaitingTime());
    }
}
