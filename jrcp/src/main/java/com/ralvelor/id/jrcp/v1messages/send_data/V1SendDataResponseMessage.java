package com.ralvelor.id.jrcp.v1messages.send_data;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;

/**
 * JRCP V1 Send Data Response Message.
 *
 */
public class V1SendDataResponseMessage extends JRCPV1ResponseMessage
{
    /**
     * Carries the response APDU under code 1, which V1SendDataRequestMessage also uses. This class
     * does not check its length.
     */
    public V1SendDataResponseMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        super((byte) 1, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Send Data Response Message.
     *
     * @param sequenceNumber sequence number.
     * @param apdu APDU.
     * @return V1 Send Data Response Message instance.
     */
    public static V1SendDataResponseMessage create(byte sequenceNumber, byte[] apdu)
    {
        try
        {
            return new V1SendDataResponseMessage(sequenceNumber, JRCPHelper.copy(apdu));
        }
        catch (IOException ex)
        {
            // The IOException is rethrown as an IllegalArgumentException, so create needs no
            // checked exception handling.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Get APDU.
     *
     * @return APDU
     */
    public byte[] getAPDU()
    {
        return JRCPHelper.copy(payload);
    }

    // Object

    @Override
    protected String toStringHeader()
    {
        return super.toStringHeader() + "SendData";
    }

    @Override
    protected String toStringBody()
    {
        return super.toStringBody() + ", "
               + "APDU:" + JRCPHelper.getHexPrint(getAPDU());
    }
}
