package com.ralvelor.id.jrcp.messages.controller_configuration;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * JCOP TL Controller Configuration message.
 */
public class ControllerConfigurationRequestMessage extends JRCPRequestMessage
{
    /** Sub-type code: LIST. */
    public static final short SUBMTY_LIST = 0x01;

    /** Sub-type code: FREEZE. */
    public static final short SUBMTY_FREEZE = 0x02;

    /** Sub-type code: RELEASE. */
    public static final short SUBMTY_RELEASE = 0x03;

    /** Sub-type code: CONNECT. */
    public static final short SUBMTY_CONNECT = 0x04;

    /** Sub-type code: CLOSE. */
    public static final short SUBMTY_CLOSE = 0x05;

    /** Encoding for CONNECT request payload. */
    public static final String terminalEncoding = "US-ASCII";


    /**
     * Creates a new instance.
     *
     * @param subMty Sub-type identifier.
     * @param nad Node address, must be 0xFF.
     * @param terminalHeader The terminal-specific header.
     * @param payload Sub-type-specific payload
     * @throws IOException If the sub-type or the node address is invalid.
     */
    public ControllerConfigurationRequestMessage(short subMty, byte nad, byte[] terminalHeader, byte[] payload) throws IOException
    {
        // Type code -2 (0xFE) is shared with the response. It lies just outside the -32..-3 range
        // that DeviceSpecific messages accept.
        super((byte) -2, subMty, nad, terminalHeader, payload);

        // Only the five sub-types above are accepted. Adding one means extending both this switch
        // and the one in toStringBody.
        switch(subMty)
        {
        case SUBMTY_LIST:
        case SUBMTY_FREEZE:
        case SUBMTY_RELEASE:
        case SUBMTY_CONNECT:
        case SUBMTY_CLOSE:
            break;
        default:
            throw new IOException("Invalid sub-MTY.");
        }

        // The other message types refuse 0xFF, but this one must be sent to 0xFF. Every factory
        // below passes it.
        if(nad != (byte) -1)
        {
            throw new IOException("Invalid node address.");
        }
    }

    public static ControllerConfigurationRequestMessage createList(byte[] terminalHeader)
    {
        try
        {
            // LIST, FREEZE and RELEASE carry no payload.
            return new ControllerConfigurationRequestMessage(SUBMTY_LIST, (byte) -1, JRCPHelper.copy(terminalHeader), null);
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static ControllerConfigurationRequestMessage createFreeze(byte[] terminalHeader)
    {
        try
        {
            return new ControllerConfigurationRequestMessage(SUBMTY_FREEZE, (byte) -1, JRCPHelper.copy(terminalHeader), null);
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static ControllerConfigurationRequestMessage createRelease(byte[] terminalHeader)
    {
        try
        {
            return new ControllerConfigurationRequestMessage(SUBMTY_RELEASE, (byte) -1, JRCPHelper.copy(terminalHeader), null);
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a CONNECT request.
     *
     * @param terminalHeader The terminal-specific header.
     * @param ascTerminal a string representation of the terminal
     * @return a CONNECT request.
     */
    public static ControllerConfigurationRequestMessage createConnect(byte[] terminalHeader, String ascTerminal)
    {
        try
        {
            // A null ascTerminal throws NullPointerException from getBytes.
            // UnsupportedEncodingException is an IOException, so it is wrapped like the other
            // failures. Every Java platform must provide US-ASCII.
            return new ControllerConfigurationRequestMessage(SUBMTY_CONNECT,
                    (byte) -1,
                    JRCPHelper.copy(terminalHeader),
                    ascTerminal.getBytes(terminalEncoding));
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates a CLOSE request.
     *
     * @param terminalHeader The terminal-specific header.
     * @param closeNad the node address of the terminal
     * @return a CLOSE request.
     */
    public static ControllerConfigurationRequestMessage createClose(byte[] terminalHeader, byte closeNad)
    {
        try
        {
            // The payload is the single byte that getCloseNAD reads back.
            return new ControllerConfigurationRequestMessage(SUBMTY_CLOSE, (byte) -1, JRCPHelper.copy(terminalHeader), new byte[] { closeNad });
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the string representation of the terminal
     *
     * @return the terminal string.
     */
    public String getTerminal()
    {
        try
        {
            // Meaningful only for CONNECT requests, whose payload holds the ASCII terminal string.
            return new String(this.payload, terminalEncoding);
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Returns the node address of the terminal to close.
     *
     * @return the node address.
     */
    public byte getCloseNAD()
    {
        // Meaningful only for CLOSE requests. An empty payload throws
        // ArrayIndexOutOfBoundsException.
        return this.payload[0];
    }

    protected String toStringHeader()
    {
        return super.toStringHeader() + "ControllerConfiguration";
    }

    protected String toStringBody()
    {
        switch(subMty)
        {
        case SUBMTY_LIST:
            return super.toStringBody() + ", variant: LIST";

        case SUBMTY_FREEZE:
            return super.toStringBody() + ", variant: FREEZE";

        case SUBMTY_RELEASE:
            return super.toStringBody() + ", variant: RELEASE";

        case SUBMTY_CONNECT:
            return super.toStringBody() + ", variant: CONNECT" + ", terminal:" + getTerminal();

        case SUBMTY_CLOSE:
            // %02X prints a byte as unsigned, so 0xFF prints as FF, not -1.
            return super.toStringBody() + String.format(", variant: CLOSE, NAD:%02X", getCloseNAD());

        default:
            // The constructor rejects any other subMty argument, so this branch is reached only if
            // subMty differs from the value checked there.
            throw new RuntimeException();
        }
    }

}
