package com.ralvelor.id.jrcp.messages.tearing_preparation;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * Tearing preparation request (MTY 12) in three variants, RESET, RESTART and POWER_OFF, each
 * carrying a 4-byte options word.
 */
public class TearingPreparationRequestMessage extends JRCPRequestMessage {

    /**
     * Create new MTY 12 notification. Raw method, use the normal constructor instead.
     * @param subMty Sub-MTY. Should be handled based on the Sub-MTY definitions
     * @param nad NAD.
     * @param header Header as read by {@link com.ralvelor.id.jrcp.protocol.headerreader.JRCPGenericRequestHeaderReader}.
     * @param payload Message payload, according to the JRCP specification.
     * @throws IOException <code>IOException</code>
     */
    public TearingPreparationRequestMessage(short subMty, byte nad, byte[] header, byte[] payload) throws IOException{
        super((byte) 12, subMty, nad, header, payload);

        // Only the three sub-MTY constants are accepted, and all of them refuse a NAD of -1
        // (0xff). This keeps the default branch of toStringBody unreachable.
        switch(this.subMty) {
            case SUBMTY_RESET:
            case SUBMTY_COLD_RESET:
            case SUBMTY_RESTART:
            case SUBMTY_POWER_OFF:
                if(this.nad == -1) throw new IOException("Invalid node address.");
                break;
            default:
                // 0x8000..0x80FF are device-specific actions
                if((this.subMty & 0xFF00) != 0x8000) throw new IOException("Invalid sub-MTY.");
                if(this.nad == -1) throw new IOException("Invalid node address.");
        }
    }

    /**
     * Create a new TearingPreparationRequestMessage of type RESET check all parameters.
     * @param nad NAD. Cannot be 0xff.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericRequestHeaderWriter}.
     * @param options The options of the TearingPreparationRequestMessage, {@link #getOptions()}.
     * @return new TearingPreparationRequestMessage.
     */
    public static TearingPreparationRequestMessage createWarmReset(byte nad, byte[] header, int options) {
        try {
            // Options are stored as a 4-byte big-endian int, e.g. 5 becomes 00 00 00 05.
            // getOptions reads the same four bytes back.
            return new TearingPreparationRequestMessage(SUBMTY_RESET, nad, JRCPHelper.copy(header), JRCPHelper.storeBigEndianInt(options));
        }
        catch (IOException e) {
            // Validation failures, such as a NAD of 0xff, come back as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Create a new TearingPreparationRequestMessage of type COLD_RESET check all parameters.
     */
    public static TearingPreparationRequestMessage createColdReset(byte nad, byte[] header, int options) {
        return createDeviceSpecificAction(nad, SUBMTY_COLD_RESET, header, options);
    }

    /**
     * Create a new TearingPreparationRequestMessage for a device-specific action, sub-MTY 0x8000..0x80FF.
     */
    public static TearingPreparationRequestMessage createDeviceSpecificAction(byte nad, short subMty, byte[] header, int options) {
        try {
            return new TearingPreparationRequestMessage(subMty, nad, JRCPHelper.copy(header), JRCPHelper.storeBigEndianInt(options));
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Create a new TearingPreparationRequestMessage of type RESTART check all parameters.
     * @param nad NAD. Cannot be 0xff.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericRequestHeaderWriter}.
     * @param options The options of the TearingPreparationRequestMessage, {@link #getOptions()}.
     * @return new TearingPreparationRequestMessage.
     */
    public static TearingPreparationRequestMessage createRestart(byte nad, byte[] header, int options){
        try {
            return new TearingPreparationRequestMessage(SUBMTY_RESTART, nad, JRCPHelper.copy(header), JRCPHelper.storeBigEndianInt(options));
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Create a new TearingPreparationRequestMessage of type POWER_OFF check all parameters.
     * @param nad NAD. Cannot be 0xff.
     * @param header For a new message, use {@link com.ralvelor.id.jrcp.protocol.headerwriter.JRCPGenericRequestHeaderWriter}.
     * @param options The options of the TearingPreparationRequestMessage, {@link #getOptions()}.
     * @return new TearingPreparationRequestMessage.
     */
    public static TearingPreparationRequestMessage createPowerOff(byte nad, byte[] header, int options){
        try {
            return new TearingPreparationRequestMessage(SUBMTY_POWER_OFF, nad, JRCPHelper.copy(header), JRCPHelper.storeBigEndianInt(options));
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reads payload bytes 0 to 3 as a big-endian int, matching the encoding used by the create
     * methods. A request without the options word (a device-specific action may carry none)
     * reads as 0.
     */
    public int getOptions() {
        if(payload.length < 4) return 0;
        return JRCPHelper.getBigEndianInt(payload, 0);
    }

    @Override
    protected String toStringHeader(){
        return super.toStringHeader() + "TearingPreparation";
    }

    @Override
    protected String toStringBody(){
        StringBuilder result = new StringBuilder(super.toStringBody());

        switch(subMty){
            case SUBMTY_RESET: result.append(", variant: RESET"); break;
            case SUBMTY_RESTART: result.append(", variant: RESTART"); break;
            case SUBMTY_POWER_OFF: result.append(", variant: POWER_OFF"); break;
            case SUBMTY_COLD_RESET: result.append(", variant: COLD_RESET"); break;
            default: result.append(String.format(", variant: DEVICE_SPECIFIC %04X", subMty));
        }

        result.append(", options:" + JRCPHelper.getBitmapPrint(getOptions()));
        return result.toString();
    }

    /**
     * These values are the sub-MTY codes on the wire. They must stay compile-time constants
     * because the constructor uses them as switch labels.
     */
    public static final short SUBMTY_RESET = 1;
    public static final short SUBMTY_COLD_RESET = 2;
    public static final short SUBMTY_RESTART = 3;
    public static final short SUBMTY_POWER_OFF = 4;
}
