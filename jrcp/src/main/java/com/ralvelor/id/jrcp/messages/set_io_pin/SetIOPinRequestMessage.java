package com.ralvelor.id.jrcp.messages.set_io_pin;

import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;

import java.io.IOException;

/**
 * JRCP MTY 0x0E request: sets an IO pin of a node. The header names the pin, the payload is the value.
 */
public class SetIOPinRequestMessage extends JRCPRequestMessage {

    public SetIOPinRequestMessage(byte nad, byte[] header, byte[] payload) throws IOException {
        super(MTY_SET_IO_PIN, nad, header, payload);
        if(this.nad == -1) throw new IOException("Invalid node address.");
    }

    public static SetIOPinRequestMessage create(byte nad, byte[] header, byte[] value) {
        try {
            return new SetIOPinRequestMessage(nad, JRCPHelper.copy(header), JRCPHelper.copy(value));
        }
        catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected String toStringHeader() {
        return super.toStringHeader() + "SetIOPin";
    }
}
