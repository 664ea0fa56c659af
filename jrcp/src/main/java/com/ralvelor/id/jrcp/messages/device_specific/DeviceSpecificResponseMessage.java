package com.ralvelor.id.jrcp.messages.device_specific;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;
import java.util.Arrays;

/**
 * Device-Specific Response Message.
 */
public class DeviceSpecificResponseMessage extends JRCPResponseMessage
{
    /** Index of the status bytes in the payload. */
    private final static int STATUS_BYTES_INDEX = 0;

    /** Index of the optional message in the payload. */
    private final static int OPTIONAL_STRING_MESSAGE_INDEX = 2;

    /**
     * Builds a new device specific Response message.
     *
     * @param mty           The message code.
     * @param subMty        The sub-type code.
     * @param nad           The node address.
     * @param header        The headers.
     * @param devSpecPayload The device specific payload.
     * @param status        The Status.
     * @throws IOException If a problem occurs during the message building.
     */
    public DeviceSpecificResponseMessage(byte mty, short subMty, byte nad, byte[] header, byte[] devSpecPayload, byte[] status) throws IOException
    {
        super(mty, subMty, nad, header, devSpecPayload, status);
        // Uses the same 0xE0..0xFD range as the request.
        if(mty < -32 || mty > -3)
        {
            throw new IOException("Invalid message type.");
        }
        // A response needs at least the two status bytes at the start of the payload, so anything
        // shorter is rejected.
        if(this.payload.length < 2)
        {
            throw new IOException("Invalid response payload");
        }
        if(nad == (byte) -1)
        {
            throw new IOException("Invalid node address.");
        }
    }

    /**
     * Builds a new device specific Response message.
     *
     * @param mty           The message code.
     * @param subMty        The sub-type code.
     * @param nad           The node address.
     * @param header        The headers.
     * @param devSpecPayload The device specific payload.
     * @return the new message.
     */
    public static DeviceSpecificResponseMessage create(byte mty, short subMty, byte nad, byte[] header, byte[] devSpecPayload)
    {
        try
        {
            // No separate status is passed. getStatus reads the status from the first two payload
            // bytes.
            return (new DeviceSpecificResponseMessage(mty, subMty, nad, JRCPHelper.copy(header), JRCPHelper.copy(devSpecPayload), null));
        }
        catch(IOException exc)
        {
            throw new IllegalArgumentException(exc);
        }
    }

    /**
     * Gets the device specific payload.
     *
     * @return the device specific payload.
     */
    public byte[] getDeviceSpecificPayload()
    {
        return (JRCPHelper.copy(this.payload));
    }

    public byte[] getStatus()
    {
        byte[] statusBytes = null;
        if(this.payload != null && this.payload.length >= 2)
        {
            // Bytes 0..1 are the status and the rest is the optional part. Example: payload 6A 82
            // 01 02 gives status 6A 82 and optional part 01 02.
            statusBytes = Arrays.copyOfRange(this.payload, STATUS_BYTES_INDEX, STATUS_BYTES_INDEX + 2);
        }
        return statusBytes;
    }

    public byte[] getOptionalPayload()
    {
        byte[] optionalString = null;
        if(this.payload != null && this.payload.length > 2)
        {
            optionalString = Arrays.copyOfRange(this.payload, OPTIONAL_STRING_MESSAGE_INDEX, this.payload.length);
        }
        else
        {
            optionalString = new byte[0];
        }
        return optionalString;
    }

    /**
     * ${@inheritDoc}.
     */
    protected String toStringHeader()
    {
        return super.toStringHeader() + String.format("DeviceSpecific[MTY=%02X]", mty);
    }

    /**
     * ${@inheritDoc}.
     */
    protected String toStringBody()
    {
        return super.toStringBody() + ", deviceSpecificPayload:" + JRCPHelper.getHexPrint(getDeviceSpecificPayload());
    }
}
