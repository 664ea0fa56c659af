package com.ralvelor.id.jrcp.io;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvelor.id.jrcp.messages.hci_send_data.HCISendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCIStatusCode;
import com.ralvelor.id.jrcp.messages.send_data.SendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolRequestMessage;
import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolRequestMessage.MediaType;
import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolRequestMessage.Protocol;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class JRCPFramingTest {
    private static byte[] roundTrip(Object msg, boolean request, Class<?> type, boolean apduOfRequest) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JRCPOutputStream(bytes).writeMessage((com.ralvelor.id.jrcp.messages.JRCPMessage) msg);
        Object read = new JRCPInputStream(new ByteArrayInputStream(bytes.toByteArray()), request).readMessage();
        assertInstanceOf(type, read);
        return apduOfRequest ? ((SendDataRequestMessage) read).getAPDU() : ((SendDataResponseMessage) read).getAPDU();
    }

    @Test
    void sendDataRequestAndResponseCrossTheFraming() throws Exception {
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x00};
        assertArrayEquals(apdu, roundTrip(SendDataRequestMessage.create((byte) 0, new byte[0], apdu), true, SendDataRequestMessage.class, true));
        byte[] answer = {0x6F, 0x00, (byte) 0x90, 0x00};
        assertArrayEquals(answer, roundTrip(SendDataResponseMessage.create((byte) 0, new byte[0], answer), false, SendDataResponseMessage.class, false));
    }

    @Test
    void hciSendDataResponseKeepsItsStatus() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JRCPOutputStream(bytes).writeMessage(HCISendDataResponseMessage.createStatus((byte) 0x21, new byte[0], HCIStatusCode.Error));
        Object read = new JRCPInputStream(new ByteArrayInputStream(bytes.toByteArray()), false).readMessage();
        assertEquals(HCIStatusCode.Error, ((HCISendDataResponseMessage) read).getStatus());
    }

    @Test
    void contactlessChangeProtocolRequestKeepsItsMediaType() {
        V1ChangeProtocolRequestMessage msg = V1ChangeProtocolRequestMessage.create((byte) 0, MediaType.CONTACTLESS_TYPE_A, Protocol.T1);
        assertEquals(MediaType.CONTACTLESS_TYPE_A, msg.getMediaType());
        assertEquals((byte) 0x81, msg.getPayload()[0]);
    }
}
