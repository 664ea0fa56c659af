/*
 * Represents the controller configuration response, message type 0xFE, in three variants picked by
 * sub-type: 0 for STATUS, LIST, and CONNECT. Each factory fixes the node address at 0xFF and
 * passes a null status. It lays out the payload for its variant: a two-byte big-endian status
 * code, raw terminal data, or one node-address byte. The getters read the payload without checking
 * the sub-type, so callers must use the getter that matches subMty, as toStringBody does.
 */
package com.ralvelor.id.jrcp.messages.controller_configuration;

import com.ralvelor.id.jrcp.messages.GenericStatusCode;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * JCOP TL Controller Configuration response message.
 */
public class ControllerConfigurationResponseMessage extends JRCPResponseMessage {
    /**
     * Creates a new instance.
     * @param subMty Sub-type identifier.
     * @param nad The node address.
     * @param header The terminal header (excluding the standard fields).
     * @param payload Sub-type specific payload data.
     * @param status Status code.
     * @throws IOException If the sub-type is invalid.
     */
    public ControllerConfigurationResponseMessage(short subMty, byte nad, byte[] header, byte[] payload, byte[] status) throws IOException
    {
        // The sub-type check runs only after the superclass constructor has taken the fields. The
        // node address is not checked here.
        super((byte) -2, subMty, nad, header, payload, status);
        switch(subMty)
        {
        // Only LIST, CONNECT and 0 (STATUS) pass, so FREEZE, RELEASE and CLOSE have no response
        // variant of their own.
        case ControllerConfigurationRequestMessage.SUBMTY_LIST:
        case ControllerConfigurationRequestMessage.SUBMTY_CONNECT:
        case 0:
            break;

        default:
            throw new IOException("Invalid sub-MTY.");
        }
    }

    public static ControllerConfigurationResponseMessage createStatus(byte[] header, GenericStatusCode code)
    {
        try
        {
            // The payload is the code's data as a big-endian short. For example, data 0x0102 is
            // stored as bytes 01 02 and read back by getStatus.
            return new ControllerConfigurationResponseMessage((short) 0, (byte) -1, JRCPHelper.copy(header), JRCPHelper.storeBigEndianShort(code.getData()), null);
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static ControllerConfigurationResponseMessage createList(byte[] header, byte[] terminalData)
    {
        try
        {
            return new ControllerConfigurationResponseMessage(ControllerConfigurationRequestMessage.SUBMTY_LIST,
                    (byte) -1, JRCPHelper.copy(header), JRCPHelper.copy(terminalData), null);
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static ControllerConfigurationResponseMessage createConnect(byte[] header, byte connectedNad)
    {
        try
        {
            // The CONNECT payload is exactly one byte, the connected terminal's node address,
            // which getConnectedNAD reads back.
            return new ControllerConfigurationResponseMessage(ControllerConfigurationRequestMessage.SUBMTY_CONNECT,
                    (byte) -1, JRCPHelper.copy(header), new byte[] { connectedNad }, null);
        }
        catch(IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the status.
     *
     * @return a status.
     */
    public GenericStatusCode getStatus()
    {
        // Reads bytes 0 and 1 as a big-endian short and maps it through GenericStatusCode.get.
        // Only STATUS messages (sub-type 0) lay out their payload this way.
        return GenericStatusCode.get(JRCPHelper.getBigEndianShort(this.payload, 0));
    }

    /**
     * Returns the node address of the terminal.
     *
     * @return a node address.
     */
    public byte getConnectedNAD()
    {
        // Byte 0 holds the node address only in CONNECT messages.
        return this.payload[0];
    }

    /**
     * Returns the Terminal Data.
     *
     * @return the Terminal Data.
     */
    public byte[] getTerminalData()
    {
        return JRCPHelper.copy(this.payload);
    }

    protected String toStringHeader()
    {
        return super.toStringHeader() + "ControllerConfiguration";
    }

    protected String toStringBody()
    {
        switch(subMty)
        {
        case 0:
            return super.toStringBody() + ", variant: STATUS, status:" + getStatus();

        case ControllerConfigurationRequestMessage.SUBMTY_LIST:
            return super.toStringBody() + ", variant: LIST, terminalData:" + JRCPHelper.getHexPrint(getTerminalData());

        case ControllerConfigurationRequestMessage.SUBMTY_CONNECT:
            return super.toStringBody() + String.format(", variant: CONNECT, connectedNAD:%02X", getConnectedNAD());

        // Any instance that passed the constructor's sub-type check never reaches this branch.
        default:
            throw new RuntimeException();
        }
    }

}
