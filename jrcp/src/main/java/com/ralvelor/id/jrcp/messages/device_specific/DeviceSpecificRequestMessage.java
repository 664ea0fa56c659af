package com.ralvelor.id.jrcp.messages.device_specific;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Device-Specific Request Message.
 */
public class DeviceSpecificRequestMessage extends JRCPRequestMessage
{
    /**
     * Device codes 0xEA..0xEF are -22..-17 as signed bytes, inside the -32..-3 range the
     * constructor accepts.
     */
    public static final byte MTY_SIMULATOR_SPECIFIC = (byte) 0xEE;
    public static final byte MTY_SCR_READER_SPECIFIC = (byte) 0xEF;
    public static final byte MTY_MP65_SPECIFIC = (byte) 0xED;
    public static final byte MTY_MP300_SPECIFIC = (byte) 0xEC;
    public static final byte MTY_MP500_SPECIFIC = (byte) 0xEB;
    public static final byte MTY_SCCOMM_SPECIFIC = (byte) 0xEA;

    /**
     * These codes lie outside that range, so they cannot be used as mty. They match the high byte
     * of the SUB_MTY_* codes below.
     */
    public static final byte MTY_RESTART_SIMU = (byte) 0x01;
    public static final byte MTY_C1_TERMINATE_SIMU = (byte) 0x02;
    public static final byte MTY_C1_RESET_SIMU = (byte) 0x03;
    public static final byte MTY_C1_CHANGE_PROTOCOL = (byte) 0x08;
    public static final byte MTY_C1_DEBUG_MESSAGE = (byte) 0x07;
    public static final byte MTY_C1_INIT_DATA = (byte) 0x05;

    public static final byte MTY_C1_DUMP_MEMORY_SIMU = (byte) 0x80;
    public static final byte MTY_C1_DUMP_MEMORY_RESTART_SIMU = (byte) 0x81;
    public static final byte MTY_C1_DUMP_MEMORY_TERMINATE_SIMU = (byte) 0x82;
    public static final byte MTY_C1_DUMP_MEMORY_RESET_SIMU = (byte) 0x83;

    public static final short SUB_MTY_DEBUG_MESSAGE = (short) 0x0700;
    public static final short SUB_MTY_INIT_DATA = (short) 0x0500;
    public static final short SUB_MTY_CHANGE_PROTOCOL = (short) 0x0800;

    /**
     * The high byte is the matching MTY_C1_* code and the low byte is 0x01. For example, 0x0301 is
     * MTY_C1_RESET_SIMU (0x03) followed by 0x01. The _C2_ZERO forms use low byte 0x00.
     */
    public static final short SUB_MTY_RESTART_SIMU = (short) 0x0101;
    public static final short SUB_MTY_TERMINATE_SIMU = (short) 0x0201;
    public static final short SUB_MTY_RESET_SIMU = (short) 0x0301;
    /**
     * Values from 0x8000 up do not fit a positive short and become negative, e.g. 0x8301 is
     * -31999. Compare them as shorts, not as unsigned ints.
     */
    public static final short SUB_MTY_DUMP_MEMORY_SIMU = (short) 0x8001;
    public static final short SUB_MTY_DUMP_MEMORY_RESTART_SIMU = (short) 0x8101;
    public static final short SUB_MTY_DUMP_MEMORY_TERMINATE_SIMU = (short) 0x8201;
    public static final short SUB_MTY_DUMP_MEMORY_RESET_SIMU = (short) 0x8301;

    public static final short SUB_MTY_RESTART_SIMU_C2_ZERO = (short) 0x0100;
    public static final short SUB_MTY_TERMINATE_SIMU_C2_ZERO = (short) 0x0200;
    public static final short SUB_MTY_RESET_SIMU_C2_ZERO = (short) 0x0300;
    public static final short SUB_MTY_DUMP_MEMORY_SIMU_C2_ZERO = (short) 0x8000;
    public static final short SUB_MTY_DUMP_MEMORY_RESTART_SIMU_C2_ZERO = (short) 0x8100;
    public static final short SUB_MTY_DUMP_MEMORY_TERMINATE_SIMU_C2_ZERO = (short) 0x8200;
    public static final short SUB_MTY_DUMP_MEMORY_RESET_SIMU_C2_ZERO = (short) 0x8300;

    /**
     * Builds a new device specific Request Message.
     *
     * @param mty           The message code.
     * @param subMty        The sub-type code.
     * @param nad           The node address.
     * @param header        The headers.
     * @param devSpecPayload The device specific payload.
     * @throws IOException If a problem occurs during the message building.
     */
    public DeviceSpecificRequestMessage(byte mty, short subMty, byte nad, byte[] header, byte[] devSpecPayload) throws IOException
    {
        super(mty, subMty, nad, header, devSpecPayload);
        // The signed range -32..-3 is 0xE0..0xFD. 0xFE (ControllerConfiguration), 0xFF and
        // ColdReset's 49 all fall outside it.
        if(mty < -32 || mty > -3)
        {
            throw new IOException("Invalid message type.");
        }
        // 0xFF is the address ControllerConfiguration requires, so it is refused here.
        if(nad == (byte) -1)
        {
            throw new IOException("Invalid node address.");
        }
    }

    /**
     * Builds a new device specific Request Message.
     *
     * @param mty           The message code.
     * @param subMty        The sub-type code.
     * @param nad           The node address.
     * @param header        The terminal headers.
     * @param devSpecPayload The device specific payload.
     * @return the new message.
     */
    public static DeviceSpecificRequestMessage create(byte mty, short subMty, byte nad, byte[] header, byte[] devSpecPayload)
    {
        try
        {
            return (new DeviceSpecificRequestMessage(mty, subMty, nad, JRCPHelper.copy(header), JRCPHelper.copy(devSpecPayload)));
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
