package com.ralvelor.id.jrcp.v1messages.send_data;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;

/**
 * JRCP V1 Send Data Request Message.
 *
 */
public class V1SendDataRequestMessage extends JRCPV1RequestMessage
{
    /**
     * Carries one APDU under code 1, which V1SendDataResponseMessage also uses. This class does
     * not check the APDU length.
     */
    public V1SendDataRequestMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        super((byte) 1, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Send Data Request Message.
     *
     * @param sequenceNumber sequence number.
     * @param apdu APDU.
     * @return V1 Send Data Request Message instance.
     */
    public static V1SendDataRequestMessage create(byte sequenceNumber, byte[] apdu)
    {
        try
        {
            return new V1SendDataRequestMessage(sequenceNumber, JRCPHelper.copy(apdu));
        }
        catch (IOException ex)
        {
            // Any IOException from the constructor is rethrown unchecked, with the cause kept.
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
