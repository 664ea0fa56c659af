package com.ralvelor.id.jrcp.v1messages.debug;

import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;

/**
 * JRCP V1 Debug Response Message.
 *
 */
public class V1DebugResponseMessage extends JRCPV1ResponseMessage
{
    /**
     * Debug response message. This class adds no payload check of its own, so debug information of
     * any length goes to the superclass.
     */
    public V1DebugResponseMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        // V1DebugRequestMessage uses the same code 7.
        super((byte) 7, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Debug Response Message.
     *
     * @param sequenceNumber sequence number.
     * @param debugInfo debug information.
     * @return V1 Debug Response Message instance.
     */
    public static V1DebugResponseMessage create(byte sequenceNumber, byte[] debugInfo)
    {
        try
        {
            return new V1DebugResponseMessage(sequenceNumber, JRCPHelper.copy(debugInfo));
        }
        catch (IOException ex)
        {
            // The checked IOException is wrapped, keeping it as cause, so create can be called
            // without a try block.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Get debug information.
     *
     * @return debug information.
     */
    public byte[] getDebugInfo()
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
               + "debugInformation:" + JRCPHelper.getHexPrint(getDebugInfo());
    }
}
