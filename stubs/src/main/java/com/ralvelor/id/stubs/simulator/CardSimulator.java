package com.ralvelor.id.stubs.simulator;

import com.ralvelor.id.jrcp.messages.GenericStatusCode;
import com.ralvelor.id.jrcp.messages.cold_reset.ColdResetRequestMessage;
import com.ralvelor.id.jrcp.messages.cold_reset.ColdResetResponseMessage;
import com.ralvelor.id.jrcp.messages.controller_configuration.ControllerConfigurationRequestMessage;
import com.ralvelor.id.jrcp.messages.controller_configuration.ControllerConfigurationResponseMessage;
import com.ralvelor.id.jrcp.messages.device_specific.DeviceSpecificRequestMessage;
import com.ralvelor.id.jrcp.messages.device_specific.DeviceSpecificResponseMessage;
import com.ralvelor.id.jrcp.messages.event.EventRequestMessage;
import com.ralvelor.id.jrcp.messages.event.EventResponseMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlRequestMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlResponseMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCISendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCISendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCIStatusCode;
import com.ralvelor.id.jrcp.messages.send_data.SendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusRequestMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusResponseMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationRequestMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationResponseMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingStatusCode;
import com.ralvelor.id.jrcp.messages.terminal_information.TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.terminal_information.TerminalInformationResponseMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationResponseMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingStatusCode;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardRequestMessage;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardResponseMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetRequestMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetResponseMessage;
import com.ralvelor.id.jrcp.server.JRCPChannelDelegate;
import com.ralvelor.id.jrcp.server.JRCPChannelServer;
import com.ralvelor.id.jrcp.server.JRCPoverTCPChannelServer;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationResponseMessage;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the simulator device that the Remote terminal reaches over JRCP 2+ (written from
 * RemoteJCTerminal's requests, not from the device). It listens on localhost and serves each
 * connection with 011_jrcp's JRCPoverTCPChannelServer; one node, NAD 21 "APDU ETSI Gate", holds a
 * SimulatedCard. Simulator-specific requests (MTY EE) and tearing preparations are answered as done.
 * Usage: CardSimulator [port (default 8050)] [scp02|scp03 (default scp02)]
 */
public class CardSimulator implements JRCPChannelDelegate {
	static final byte NAD = 0x21;
	static final String GATE = "APDU ETSI Gate";
	private final SimulatedCard card;

	public CardSimulator(SimulatedCard card) {
		this.card = card;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8050;
		CardSimulator simulator = new CardSimulator(new SimulatedCard(args.length > 1 && args[1].equalsIgnoreCase("scp03") ? 3 : 2));
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("Card simulator stand-in listening on localhost:" + server.getLocalPort());
			simulator.serve(server);
		}
	}

	/** Serves every connection accepted on the socket, each in its own thread, until the socket closes. */
	public void serve(ServerSocket server) throws IOException {
		while (true) {
			Socket socket = server.accept();
			new Thread(new JRCPoverTCPChannelServer(socket, this)).start();
		}
	}

	@Override
	public V1TerminalInformationResponseMessage process(V1TerminalInformationRequestMessage request) {
		return V1TerminalInformationResponseMessage.create(request.getNad(), TerminalInformationResponseMessage.controllerInformation2);
	}

	@Override
	public TerminalInformationResponseMessage process(TerminalInformationRequestMessage request) {
		return request.isControllerQuery() ? TerminalInformationResponseMessage.createController2(request.getHeader())
				: TerminalInformationResponseMessage.create(request.getNad(), request.getHeader(), GATE);
	}

	@Override
	public WaitForCardResponseMessage process(WaitForCardRequestMessage request) {
		return WaitForCardResponseMessage.create(request.getNad(), request.getHeader(), card.reset());
	}

	@Override
	public WarmResetResponseMessage process(WarmResetRequestMessage request) {
		return WarmResetResponseMessage.create(request.getNad(), request.getHeader(), card.reset());
	}

	@Override
	public ColdResetResponseMessage process(ColdResetRequestMessage request) {
		return ColdResetResponseMessage.create(request.getNad(), request.getHeader(), card.reset());
	}

	@Override
	public SendDataResponseMessage process(SendDataRequestMessage request) {
		return SendDataResponseMessage.create(request.getNad(), request.getHeader(), card.transmit(request.getAPDU()));
	}

	@Override
	public ServerStatusResponseMessage process(ServerStatusRequestMessage request) {
		return ServerStatusResponseMessage.createOK(request.getNad(), request.getHeader(), "OK");
	}

	@Override
	public TimingInformationResponseMessage process(TimingInformationRequestMessage request) {
		return TimingInformationResponseMessage.createStatus(request.getNad(), request.getHeader(), TimingStatusCode.Error, "Timing not supported");
	}

	@Override
	public TearingPreparationResponseMessage process(TearingPreparationRequestMessage request) {
		return TearingPreparationResponseMessage.createStatus(request.getNad(), request.getHeader(), TearingStatusCode.OK);
	}

	@Override
	public EventResponseMessage process(EventRequestMessage request) {
		return EventResponseMessage.createStatus(request.getNad(), (short) 0, request.getHeader(), GenericStatusCode.OK, -1);
	}

	@Override
	public HCISendDataResponseMessage process(HCISendDataRequestMessage request) {
		return HCISendDataResponseMessage.createStatus(request.getNad(), request.getHeader(), HCIStatusCode.Error);
	}

	@Override
	public DeviceSpecificResponseMessage process(DeviceSpecificRequestMessage request) {
		// simulator requests (MTY EE) succeed with EE00; other devices' requests are refused with xx01
		byte mty = request.getMty();
		return DeviceSpecificResponseMessage.create(mty, (short) 0, request.getNad(), request.getHeader(), new byte[] { mty, (byte) (mty == (byte) 0xEE ? 0 : 1) });
	}

	@Override
	public ControllerConfigurationResponseMessage process(ControllerConfigurationRequestMessage request) {
		switch (request.getSubMty()) {
		case ControllerConfigurationRequestMessage.SUBMTY_LIST:
			byte[] name = GATE.getBytes(StandardCharsets.US_ASCII);
			return ControllerConfigurationResponseMessage.createList(request.getHeader(), SimulatedCard.concat(new byte[] { NAD, (byte) name.length }, name));
		case ControllerConfigurationRequestMessage.SUBMTY_CONNECT:
			return ControllerConfigurationResponseMessage.createConnect(request.getHeader(), NAD);
		default:
			return ControllerConfigurationResponseMessage.createStatus(request.getHeader(), GenericStatusCode.OK);
		}
	}

	@Override
	public FeatureControlResponseMessage process(FeatureControlRequestMessage request) {
		switch (request.getSubMty()) {
		case FeatureControlRequestMessage.SUBMTY_VERSION:
			// simulator features 3.0 and tearing 1.0; HCI, timing and IO pins are absent (0.0)
			byte fty = request.getFTY();
			return FeatureControlResponseMessage.createVersionControl(request.getHeader(), (byte) (fty == (byte) 0xEE ? 3 : fty == 12 ? 1 : 0), (byte) 0);
		case FeatureControlRequestMessage.SUBMTY_FEATURE_OPTIONS:
			return FeatureControlResponseMessage.createFeatureOptions(request.getHeader(), new byte[0]);
		case FeatureControlRequestMessage.SUBMTY_CONTROLLER_INFO:
			return FeatureControlResponseMessage.createControllerInfo(request.getHeader(), "JCOP Simulator stand-in");
		case FeatureControlRequestMessage.SUBMTY_PROTOCOL_VERSION:
			return FeatureControlResponseMessage.createProtocolVersion(request.getHeader(), (byte) 2, (byte) 0);
		default:
			return FeatureControlResponseMessage.createWithStatus(request.getHeader(), GenericStatusCode.OK, null);
		}
	}

	@Override
	public boolean willShutdownAfterError(JRCPChannelServer server, Throwable exception) {
		if (!(exception instanceof EOFException)) {
			System.out.println("Card simulator stand-in: connection closed after " + exception);
		}
		return true;
	}
}
