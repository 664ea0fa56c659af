/*
 * Represents the cold reset response, message type 49, and its constructor rejects node address
 * 0xFF. The static factories check the ATR length first, then build the message and turn the
 * constructor's IOException into IllegalArgumentException. getATR reads the stored payload back,
 * and toStringBody prints it in hex.
 */
package com.ralvelor.id.jrcp.messages.cold_reset;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * ColdReset Response.
 */
public class ColdResetResponseMessage extends JRCPResponseMessage
{

    public ColdResetResponseMessage(byte nad, byte[] payload, byte[] atr, byte[] status) throws IOException
    {
        super((byte) 49, nad, payload, atr, status);

        // (byte) -1 is 0xFF.
        if(nad == (byte) -1)
        {
            throw new IOException("Invalid node address.");
        }
    }

    public static ColdResetResponseMessage create(byte nad, byte[] payload, byte[] atr)
    {
        // A null ATR passes this check; a non-null ATR of 256 bytes or more is rejected before
        // anything is built.
        if(atr != null && atr.length > 255)
        {
            throw new IllegalArgumentException("ATR size is not within specified limits.");
        }

        try
        {
            return (new ColdResetResponseMessage(nad, JRCPHelper.copy(payload), JRCPHelper.copy(atr), null));
        }
        catch(IOException exc)
        {
            throw new IllegalArgumentException(exc);
        }
    }

    public static ColdResetResponseMessage createNoATR(byte nad, byte[] payload)
    {
        // A null ATR skips the length check in create.
        return create(nad, payload, null);
    }

    /**
     * Gets the ATR.
     *
     * @return the ATR.
     */
    public byte[] getATR()
    {
        return JRCPHelper.copy(this.payload);
    }

    protected String toStringHeader()
    {
        return super.toStringHeader() + "ColdReset";
    }

    protected String toStringBody()
    {
        return super.toStringBody() + ", ATR:" + JRCPHelper.getHexPrint(getATR());
    }
}
