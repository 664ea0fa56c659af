package com.ralvelor.id.jrcp.v1messages.debug;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;

/**
 * JRCP V1 Debug Request Message.
 *
 */
public class V1DebugRequestMessage extends JRCPV1RequestMessage
{
    /**
     * Debug request message. This class adds no payload check of its own, so a debug message of
     * any length goes to the superclass.
     */
    public V1DebugRequestMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        // V1DebugResponseMessage uses the same code 7.
        super((byte) 7, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Debug Request Message.
     *
     * @param sequenceNumber sequence number.
     * @param debugMessage debug message.
     * @return V1 Debug Request Message instance.
     */
    public static V1DebugRequestMessage create(byte sequenceNumber, byte[] debugMessage)
    {
        try
        {
            return new V1DebugRequestMessage(sequenceNumber, JRCPHelper.copy(debugMessage));
        }
        catch (IOException ex)
        {
            // Constructor failures become an unchecked IllegalArgumentException, with the
            // IOException kept as cause, so callers of create need no IOException handling.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Get debug message.
     *
     * @return debug message.
     */
    public byte[] getDebugMessage()
    {
        return JRCPHelper.copy(payload);
    }

    // Object
    @Override
    protected String toStringHeader()
    {
        return super.toStringHeader() + "Debug";
    }

    @Override
    protected String toStringBody()
    {
        return super.toStringBody() + ", "
               + "debugMessage:" + JRCPHelper.getHexPrint(getDebugMessage());
    }
}
