package com.ralvelor.id.jrcp.v1messages.initialization_data;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;

/**
 * JRCP V1 Initialization Data Request Message.
 *
 */
public class V1InitializationDataRequestMessage extends JRCPV1RequestMessage
{
    /**
     * Initialization data request message. Code 5 is also used by the response. This class sets no
     * limit on payload length.
     */
    public V1InitializationDataRequestMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        super((byte) 5, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Initialization Data Request Message.
     *
     * @param sequenceNumber sequence number.
     * @param initData initialization data.
     * @return V1 Initialization Data Request Message instance.
     */
    public static V1InitializationDataRequestMessage create(byte sequenceNumber, byte[] initData)
    {
        try
        {
            return new V1InitializationDataRequestMessage(sequenceNumber, JRCPHelper.copy(initData));
        }
        catch (IOException ex)
        {
            // A constructor rejection becomes an unchecked IllegalArgumentException, with the
            // IOException as cause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Get initialization data.
     *
     * @return initialization data.
     */
    public byte[] getInitData()
    {
        return JRCPHelper.copy(payload);
    }

    // Object
    @Override
    protected String toStringHeader()
    {
        return super.toStringHeader() + "InitializationData";
    }

    @Override
    protected String toStringBody()
    {
        // Initialization data is printed as hex.
        return super.toStringBody() + ", "
               + "initData:" + JRCPHelper.getHexPrint(getInitData());
    }
}
