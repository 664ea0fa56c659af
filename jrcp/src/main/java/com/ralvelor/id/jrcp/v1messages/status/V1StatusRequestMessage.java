package com.ralvelor.id.jrcp.v1messages.status;

import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;

/**
 * JRCP V1 Status Request Message.
 *
 */
public class V1StatusRequestMessage extends JRCPV1RequestMessage
{
    public V1StatusRequestMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        // V1StatusResponseMessage uses the same code 2.
        super((byte) 2, sequenceNumber, data);

        // Check payload size
        if (this.payload.length != 0)
        {
            // A status request has no data, so a non-empty payload is rejected here.
            throw new IOException("Unexpected message payload.");
        }
    }

    /**
     * Factory method for V1 Status Request Message.
     *
     * @param sequenceNumber sequence number.
     * @return V1 Status Request Message instance.
     */
    public static V1StatusRequestMessage create(byte sequenceNumber)
    {
        try
        {
            // create has no data parameter and passes null, so it depends on the empty-payload
            // check above passing.
            return new V1StatusRequestMessage(sequenceNumber, null);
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
        return super.toStringHeader() + "Status";
    }
}
