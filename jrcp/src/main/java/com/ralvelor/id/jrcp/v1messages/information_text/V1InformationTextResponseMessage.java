package com.ralvelor.id.jrcp.v1messages.information_text;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;

/**
 * JRCP V1 Information Text Response Message.
 *
 */
public class V1InformationTextResponseMessage extends JRCPV1ResponseMessage
{
    /**
     * Information text response message with code 6. This class does not check the length of the
     * error data in the payload.
     */
    public V1InformationTextResponseMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        super((byte) 6, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Information Text Response Message.
     *
     * @param sequenceNumber sequence number.
     * @param errorData error data.
     * @return V1 Information Text Response Message instance.
     */
    public static V1InformationTextResponseMessage create(byte sequenceNumber, byte[] errorData)
    {
        try
        {
            return new V1InformationTextResponseMessage(sequenceNumber, JRCPHelper.copy(errorData));
        }
        catch (IOException ex)
        {
            // The checked IOException from the constructor becomes an IllegalArgumentException,
            // with the original as cause.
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
        return super.toStringHeader() + "InformationText";
    }

    @Override
    protected String toStringBody()
    {
        // Error data is printed as hex. The request prints its payload as decoded text.
        return super.toStringBody() + ", "
               + "errorData:" + JRCPHelper.getHexPrint(getErrorData());
    }
}
