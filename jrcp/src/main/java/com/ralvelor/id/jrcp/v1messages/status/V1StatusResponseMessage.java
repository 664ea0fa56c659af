package com.ralvelor.id.jrcp.v1messages.status;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;

/**
 * JRCP V1 Status Response Message.
 *
 */
public class V1StatusResponseMessage extends JRCPV1ResponseMessage
{
    /**
     * Size of status.
     */
    public static final byte SIZE_STATUS = 4;

    /**
     * The status payload must be exactly SIZE_STATUS (4) bytes. For example, a 3- or 5-byte
     * payload fails with IOException.
     */
    public V1StatusResponseMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        super((byte) 2, sequenceNumber, data);

        // Check payload size
        if (this.payload.length != SIZE_STATUS)
        {
            throw new IOException("Invalid payload size.");
        }
    }

    /**
     * Factory method for V1 Status Response Message.
     *
     * @param sequenceNumber sequence number.
     * @param status status.
     * @return V1 Status Response Message instance.
     */
    public static V1StatusResponseMessage create(byte sequenceNumber, byte[] status)
    {
        try
        {
            return new V1StatusResponseMessage(sequenceNumber, JRCPHelper.copy(status));
        }
        catch (IOException ex)
        {
            // Through create, a status whose length is not 4 bytes is rethrown here as
            // IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Get status.
     *
     * @return status.
     */
    public byte[] getStatus()
    {
        return JRCPHelper.copy(payload);
    }

    // Object

    @Override
    protected String toStringHeader()
    {
        return super.toStringHeader() + "Status";
    }

    @Override
    protected String toStringBody()
    {
        return super.toStringBody() + "status:" + JRCPHelper.getHexPrint(getStatus());
    }
}
