/*
 * Wraps error text in a JRCP V1 response of message type 3, storing it as US-ASCII bytes in the
 * inherited payload and decoding it back on demand. create encodes the string before construction,
 * getMessage decodes once and caches the result, and toStringBody reuses that cached text.
 */
package com.ralvelor.id.jrcp.v1messages.error;

import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * JRCP V1 Error Response Message.
 *
 */
public class V1ErrorResponseMessage extends JRCPV1ResponseMessage
{
    /**
     * Characters outside ASCII are replaced when encoding, so "café" round-trips as "caf?".
     */
    public static final String messageEncoding = "US-ASCII";

    /**
     * Set after the first decode attempt, even a failed one, so decoding is never retried.
     */
    private boolean memoMessage = false;
    private String message;

    public V1ErrorResponseMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        super((byte) 3, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Error Response Message.
     *
     * @param sequenceNumber sequence number.
     * @param message error message.
     * @return V1 Error Response Message instance.
     */
    public static V1ErrorResponseMessage create(byte sequenceNumber, String message)
    {
        try
        {
            // A null message throws NullPointerException here rather than
            // IllegalArgumentException.
            return new V1ErrorResponseMessage(sequenceNumber, message.getBytes(messageEncoding));
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Get message.
     *
     * @return message.
     */
    public String getMessage()
    {
        if (!memoMessage)
        {
            try
            {
                message = new String(payload, messageEncoding);
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
            
            memoMessage = true;
        }

        return message;
    }

    // Object
    @Override
    protected String toStringHeader()
    {
        return super.toStringHeader() + "Error";
    }

    @Override
    protected String toStringBody()
    {
        return super.toStringBody() + "message:" + getMessage();
    }
}
