package com.ralvelor.id.jrcp.messages.cold_reset;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * ColdReset Request.
 */
public class ColdResetRequestMessage extends JRCPRequestMessage
{
    /**
     * Waiting Time Size.
     */
    public static final int SIZE_WAITING_TIME = 4;

    /**
     * Waiting Time memo flag.
     */
    private boolean memoWaitingTime = false;

    /**
     * Waiting Time.
     */
    private int waitingTime;

    /**
     * Builds a ColdReset Request.
     *
     * @param nad     Node Address.
     * @param payload Terminal header.
     * @param atr     Encoded waiting time.
     * @throws IOException If the payload size or the node address is invalid.
     */
    public ColdResetRequestMessage(byte nad, byte[] payload, byte[] atr) throws IOException
    {
        // Type code 49 is shared with ColdResetResponseMessage. The checks below read this.payload
        // as the superclass has set it.
        super((byte) 49, nad, payload, atr);

        // The waiting time is a 4-byte big-endian int, so any other length is rejected. create
        // relies on storeBigEndianInt producing exactly four bytes.
        if(this.payload.length != SIZE_WAITING_TIME)
        {
            throw new IOException("Invalid payload size.");
        }

        // ControllerConfiguration requests require node address 0xFF, so a cold reset refuses it.
        if(nad == (byte) -1)
        {
            throw new IOException("Invalid node address.");
        }
    }

    /**
     * Copies a new ColdReset Request.
     *
     * @param nad     Node Address.
     * @param payload Terminal header.
     * @param atr     Waiting time.
     * @return a ColdReset.
     */
    public static ColdResetRequestMessage create(byte nad, byte[] payload, int atr)
    {
        try
        {
            return (new ColdResetRequestMessage(nad, JRCPHelper.copy(payload), JRCPHelper.storeBigEndianInt(atr)));
        }
        catch(IOException exc)
        {
            throw new IllegalArgumentException(exc);
        }
    }

    /**
     * Gets the Waiting Time.
     *
     * @return Cold Reset Waiting Time.
     */
    public int getWaitingTime()
    {
        // Decoded once and then cached, which assumes the payload does not change after
        // construction. Example: bytes 00 00 03 E8 give 1000.
        if(! memoWaitingTime)
        {
            waitingTime = JRCPHelper.getBigEndianInt(this.payload, 0);
            memoWaitingTime = true;
        }
        return waitingTime;
    }

    /**
     * ${@inheritDoc}.
     */
    protected String toStringHeader()
    {
        return super.toStringHeader() + "ColdReset";
    }

    /**
     * ${@inheritDoc}.
     */
    protected String toStringBody()
    {
        return super.toStringBody() + String.format(", waitingTime:%d", getWaitingTime());
    }
}
