package com.ralvelor.id.jrcp.client;

import com.ralvelor.id.jrcp.JRCPException;
import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlRequestMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlResponseMessage;
import com.ralvelor.id.jrcp.messages.GenericStatusCode;
import com.ralvelor.id.jrcp.messages.send_data.SendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationRequestMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationResponseMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingStatusCode;
import com.ralvelor.id.jrcp.server.JRCPChannelDelegate;
import com.ralvelor.id.jrcp.server.JRCPoverTCPChannelServer;
import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationResponseMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/** The client against the project's own JRCP server on a free localhost port. */
class JRCPoverTCPChannelClientTest {
	private final List<Object> received = new CopyOnWriteArrayList<>();
	private ServerSocket listener;
	private JRCPoverTCPChannelClient client;
	private JRCPoverTCPChannelServer server;
	private Thread serving;

	@BeforeEach
	void connect() throws Exception {
		// answers SendData with the APDU plus 9000, feature control and tearing with status OK
		JRCPChannelDelegate delegate = (JRCPChannelDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { JRCPChannelDelegate.class }, (proxy, method, args) -> {
					Object request = args[0];
					received.add(request);
					if (request instanceof V1TerminalInformationRequestMessage) {
						return V1TerminalInformationResponseMessage.create((byte) 0, "JRCP Protocol 2+");
					} else if (request instanceof SendDataRequestMessage) {
						SendDataRequestMessage send = (SendDataRequestMessage) request;
						return SendDataResponseMessage.create(send.getNad(), null, JRCPHelper.concatenateArrays(send.getAPDU(), new byte[] { (byte) 0x90, 0 }));
					} else if (request instanceof FeatureControlRequestMessage) {
						return FeatureControlResponseMessage.createWithStatus(null, GenericStatusCode.OK, null);
					} else if (request instanceof TearingPreparationRequestMessage) {
						return TearingPreparationResponseMessage.createStatus((byte) 0x21, null, TearingStatusCode.OK);
					}
					return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});
		listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		serving = new Thread(() -> {
			try {
				server = new JRCPoverTCPChannelServer(listener.accept(), delegate);
				server.run();
			} catch (Exception e) {
				// the test fails on the client side
			}
		});
		serving.start();
		client = new JRCPoverTCPChannelClient(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), null);
		client.setTimeout(5000);
		assertEquals("JRCP Protocol 2+", client.request(V1TerminalInformationRequestMessage.create((byte) -1)).getInformation());
	}

	@AfterEach
	void close() throws Exception {
		client.close();
		listener.close();
	}

	@Test
	void sendsApduAndSeedThroughGenericRequest() {
		byte[] seed = new byte[16];
		seed[15] = 7;
		JRCPResponseMessage seedResponse = client.request((JRCPRequestMessage) FeatureControlRequestMessage.createTransmitSeed(null, (byte) 0x21, seed));
		assertEquals(GenericStatusCode.OK, ((FeatureControlResponseMessage) seedResponse).getStatus());
		assertArrayEquals(seed, ((FeatureControlRequestMessage) received.get(1)).getPayload());

		byte[] select = JRCPHelper.concatenateArrays(new byte[] { 0, (byte) 0xA4, 4, 0, 8 }, new byte[8]);
		JRCPResponseMessage response = client.request((JRCPRequestMessage) SendDataRequestMessage.create((byte) 0x21, null, select));
		assertArrayEquals(JRCPHelper.concatenateArrays(select, new byte[] { (byte) 0x90, 0 }), ((SendDataResponseMessage) response).getAPDU());
	}

	@Test
	void rawTearingFrameGetsWholeResponseFrame() throws Exception {
		byte[] frame = client.sendRawRequest(new byte[] { (byte) 0xA5, 0x0C, 0x21, 0, 0, 0, 0, 2, (byte) 0x80, (byte) 0xFE, 0 });
		assertTrue(JRCPHelper.validateJrcpFrameWithMtyAndNad(frame, (byte) 0x0C, (byte) 0x21, false));
		assertEquals((short) 0x80FE, ((TearingPreparationRequestMessage) received.get(1)).getSubMty());
		// the stream stays in step: a typed request still gets its own answer
		assertEquals(TearingStatusCode.OK, client.request(TearingPreparationRequestMessage.createColdReset((byte) 0x21, null, 100)).getStatus());
		assertEquals(TearingPreparationRequestMessage.SUBMTY_COLD_RESET, ((TearingPreparationRequestMessage) received.get(2)).getSubMty());
	}

	/** Once its client is gone, the server recovers with the next connection and answers it. */
	@Test
	void recoveredServerAnswersTheNextClient() throws Exception {
		client.close();
		serving.join(5000);
		Thread next = new Thread(() -> {
			try {
				server.recover(listener.accept());
				server.run();
			} catch (Exception e) {
				// the test fails on the client side
			}
		});
		next.start();
		client = new JRCPoverTCPChannelClient(new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()), null);
		client.setTimeout(5000);
		assertEquals("JRCP Protocol 2+", client.request(V1TerminalInformationRequestMessage.create((byte) -1)).getInformation());
	}

	@Test
	void validatorsRejectBrokenFrames() throws Exception {
		byte[] good = { (byte) 0xA5, 0x01, 0x21, 0, 0, 0, 0, 2, (byte) 0x90, 0, 0 };
		assertTrue(JRCPHelper.validateJrcpFrame(good, false));
		assertFalse(JRCPHelper.validateJrcpFrameWithNad(good, (byte) 0x22, false));
		byte[] longLn = good.clone();
		longLn[7] = 3;
		assertThrows(JRCPException.class, () -> JRCPHelper.validateJrcpFrame(longLn, false));
		assertTrue(JRCPHelper.validateJrcpV1FrameWithMty(new byte[] { 1, 0x21, 0, 2, (byte) 0x90, 0 }, (byte) 1));
		assertThrows(JRCPException.class, () -> JRCPHelper.validateJrcpV1Frame(new byte[] { 1, 0x21, 0, 3, (byte) 0x90, 0 }));
	}
}
