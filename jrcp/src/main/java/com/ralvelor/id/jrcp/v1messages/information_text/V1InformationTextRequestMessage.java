package com.ralvelor.id.jrcp.v1messages.information_text;

import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * JRCP V1 Information Text Request Message.
 *
 */
public class V1InformationTextRequestMessage extends JRCPV1RequestMessage
{
    /**
     * ISO-8859-1 maps each byte 0x00 to 0xFF to one char, so any payload decodes and round-trips.
     * Characters above U+00FF are sent as '?'.
     */
    public static final String infoTextEncoding = "ISO-8859-1";

    private boolean memoInfoText = false;
    private String infoText;

    public V1InformationTextRequestMessage(byte sequenceNumber, byte[] data) throws IOException
    {
        // V1InformationTextResponseMessage uses the same code 6.
        super((byte) 6, sequenceNumber, data);
    }

    /**
     * Factory method for V1 Information Text Request Message.
     *
     * @param sequenceNumber sequence number.
     * @param infoText information text.
     * @return V1 Information Text Request Message instance.
     */
    public static V1InformationTextRequestMessage create(byte sequenceNumber, String infoText)
    {
        try
        {
            // A null infoText throws NullPointerException here, which the catch does not wrap.
            return new V1InformationTextRequestMessage(sequenceNumber, infoText.getBytes(infoTextEncoding));
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Get information text.
     *
     * @return information text.
     */
    public String getInfoText()
    {
        // The payload is decoded on the first call and cached, so later calls return the same
        // String.
        if (!memoInfoText)
        {
            try
            {
                infoText = new String(payload, infoTextEncoding);
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
            
            memoInfoText = true;
        }

        return infoText;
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
        return super.toStringBody() + ", "
               + "infoText:" + getInfoText();
    }
}
