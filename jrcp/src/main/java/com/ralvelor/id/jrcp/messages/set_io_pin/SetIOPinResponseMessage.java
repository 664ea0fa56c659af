package com.ralvelor.id.jrcp.messages.set_io_pin;

import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * JRCP MTY 0x0E response: the payload is the value read back from the pin.
 */
public class SetIOPinResponseMessage extends JRCPResponseMessage {

    public SetIOPinResponseMessage(byte nad, byte[] header, byte[] payload, byte[] timingInformation) throws IOException {
        super(MTY_SET_IO_PIN, nad, header, payload, timingInformation);
    }

    public byte[] getValueFromPin() {
        return JRCPHelper.copy(payload);
    }

    @Override
    protected String toStringHeader() {
        return super.toStringHeader() + "SetIOPin";
    }
}
