package com.ralvelor.id.jrcp.v1messages.error;

import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;

/**
 * JRCP V1 Error Request Message.
 *
 */
public class V1ErrorRequestMessage extends JRCPV1RequestMessage
{
    public V1ErrorRequestMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        // V1ErrorResponseMessage uses the same code 3.
        super((byte) 3, sequenceNumber, data);

        // Check payload size
        if (this.payload.length != 0)
        {
            // An error request carries no data, so any non-empty payload is rejected.
            throw new IOException("Unexpected message payload.");
        }
    }

    /**
     * Factory method for V1 Error Request Message.
     *
     * @param sequenceNumber sequence number.
     * @return V1 Error Request Message instance.
     */
    public static V1ErrorRequestMessage create(byte sequenceNumber)
    {
        try
        {
            // create has no data parameter, so the only data it can pass is null.
            return new V1ErrorRequestMessage(sequenceNumber, null);
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    // Object
    @Override
    protected String toStringHeader()
    {
        return super.toStringHeader() + "Error";
    }
}
