package com.ralvelor.id.jrcp.v1messages.initialization_data;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;

/**
 * JRCP V1 Initialization Data Response Message.
 *
 */
public class V1InitializationDataResponseMessage extends JRCPV1ResponseMessage
{
    /**
     * Initialization data response message with code 5. The payload is read back as error data,
     * and this class does not check its length.
     */
    public V1InitializationDataResponseMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        super((byte) 5, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Initialization Data Response Message.
     *
     * @param sequenceNumber sequence number.
     * @param errorData error data.
     * @return V1 Initialization Data Response Message instance.
     */
    public static V1InitializationDataResponseMessage create(byte sequenceNumber, byte[] errorData)
    {
        try
        {
            return new V1InitializationDataResponseMessage(sequenceNumber, JRCPHelper.copy(errorData));
        }
        catch (IOException ex)
        {
            // Wrapping keeps create free of checked exceptions, and the IOException stays
            // available as the cause.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Get error data.
     *
     * @return error data.
     */
    public byte[] getErrorData()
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
        return super.toStringBody() + ", "
               + "errorData:" + JRCPHelper.getHexPrint(getErrorData());
    }
}
