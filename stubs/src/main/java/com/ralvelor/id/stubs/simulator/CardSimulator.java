// Stand-in for the card simulator device (not the project's code): see the class comment and README.
package com.ralvelor.id.stubs.simulator;

import com.ralvelor.id.jrcp.io.JRCPInputStream;
import com.ralvelor.id.jrcp.io.JRCPOutputStream;
import com.ralvelor.id.jrcp.messages.GenericStatusCode;
import com.ralvelor.id.jrcp.messages.JRCPMessage;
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
import com.ralvelor.id.jrcp.messages.set_io_pin.SetIOPinResponseMessage;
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
import com.ralvelor.id.jrcp.server.GenericJRCPChannelServer;
import com.ralvelor.id.jrcp.server.JRCPChannelDelegate;
import com.ralvelor.id.jrcp.server.JRCPChannelServer;
import com.ralvelor.id.jrcp.v1messages.JRCPV1Message;
import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolResponseMessage;
import com.ralvelor.id.jrcp.v1messages.error.V1ErrorResponseMessage;
import com.ralvelor.id.jrcp.v1messages.initialization_data.V1InitializationDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.send_data.V1SendDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.status.V1StatusResponseMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationResponseMessage;
import com.ralvelor.id.jrcp.v1messages.wait_for_card.V1WaitForCardResponseMessage;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the simulator device that the Remote terminal reaches over JRCP 2+ (written from
 * RemoteJCTerminal's requests, not from the device). It listens on localhost and serves each
 * connection with jrcp's GenericJRCPChannelServer; one node, NAD 21 "APDU ETSI Gate", holds a
 * SimulatedCard, whose SendData frames HciSecureElement takes as HCP frames after an HCI link frame
 * (the SWPDWP protocols). The Type A, B and F card RF gates are listed at NADs 22 to 24 and keep the
 * parameters that HCI send-data requests set there; connecting a reader not listed is refused
 * (Generic Error). Simulator-specific requests (MTY EE) act on that card (reset, change protocol,
 * memory dump to a .jmem file and load, clear the HCI events); tearing preparations and IO pins get
 * plain answers; timing reports the time spent in the card. HCI events sent to the loop-back gate
 * come back as events, EVT_SEND_DATA to the Type A or B card RF gate comes back with the card's
 * answer; these are kept until cleared and handed on each HCI event query. The eSE uptime query
 * (event 2E or 6E on pipe 01) is answered with the time since the start. With "v1" it speaks JRCP 0.9 only.
 * Usage: CardSimulator [port (default 8050)] [scp01|scp02|scp03 (default scp02)] [v1]
 */
public class CardSimulator implements JRCPChannelDelegate {
	static final byte NAD = 0x21;
	static final String GATE = "APDU ETSI Gate";
	/** The readers, at NAD 21 on */
	static final List<String> READERS = Arrays.asList(GATE, "Type A Card RF Gate", "Type B Card RF Gate", "Type F Card RF Gate");
	/** Value length of each parameter (id 1 on) of the card RF gates A, B and F */
	static final int[][] REGISTRIES = { { 1, 4, 1, 2, 1, 1, 1, 1, 3 }, { 1, 4, 1, 4, 1, 3 }, { 1, 1, 1 } };
	private static final byte LOOP_BACK_GATE = 0x04, TYPE_A_GATE = 0x23, TYPE_B_GATE = 0x21, EVT_SEND_DATA = 0x10;
	/** The server of the connection that the current thread serves */
	private static final ThreadLocal<JRCPChannelServer> SERVER = new ThreadLocal<>();
	private final long started = System.currentTimeMillis();
	/** The HCI events for the host, each as {header (gate, pipe, event type, frame type), data} */
	private final List<byte[][]> events = new CopyOnWriteArrayList<>();
	final SimulatedCard card;
	private final boolean v1;
	final byte[] sessionId = new byte[8];
	/** Parameter values of the RF gates, by NAD << 8 | parameter id */
	private final Map<Integer, byte[]> gateParameters = new HashMap<>();
	private File lastDump;
	private int timingOptions;
	private long cardTime;

	public CardSimulator(SimulatedCard card) {
		this(card, false);
	}

	/** @param v1 true to answer in JRCP 0.9 only */
	public CardSimulator(SimulatedCard card, boolean v1) {
		this.card = card;
		this.v1 = v1;
		new SecureRandom().nextBytes(sessionId);
		for (int g = 0; g < REGISTRIES.length; g++)
			for (int id = 1; id <= REGISTRIES[g].length; id++)
				gateParameters.put((NAD + 1 + g) << 8 | id, new byte[REGISTRIES[g][id - 1]]);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8050;
		String opts = String.join(" ", args).toLowerCase();
		CardSimulator simulator = new CardSimulator(new SimulatedCard(opts.contains("scp03") ? 3 : opts.contains("scp01") ? 1 : 2), opts.contains("v1"));
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("Card simulator stand-in listening on localhost:" + server.getLocalPort());
			simulator.serve(server);
		}
	}

	/** Serves every connection accepted on the socket, each in its own thread, until the socket closes. */
	public void serve(ServerSocket server) throws IOException {
		while (true) {
			Socket socket = server.accept();
			JRCPOutputStream out = new JRCPOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			new Thread(v1 ? () -> serveV1(socket, out) : new GenericJRCPChannelServer(withIOPinsAndHcp(socket.getInputStream(), out, new HciSecureElement(this)), out, this) {
				@Override
				public void run() {
					SERVER.set(this);
					super.run();
				}
			}).start();
		}
	}

	/**
	 * Answers SetIOPin requests (MTY 0E), which the server does not dispatch, with the value set on the pin,
	 * and SendData requests that carry HCP frames with the frames the SE sends back (none, one or more).
	 */
	private static JRCPInputStream withIOPinsAndHcp(InputStream in, JRCPOutputStream out, HciSecureElement se) {
		return new JRCPInputStream(in, true) {
			@Override
			public JRCPMessage readMessage() throws IOException {
				while (true) {
					JRCPMessage m = super.readMessage();
					List<byte[]> frames = m.getMty() == JRCPMessage.MTY_SEND_DATA ? se.answer(m.getPayload()) : null;
					if (m.getMty() == JRCPMessage.MTY_SET_IO_PIN)
						out.writeMessage(new SetIOPinResponseMessage(m.getNad(), m.getHeader(), m.getPayload(), null));
					else if (frames == null)
						return m;
					else
						for (byte[] frame : frames)
							out.writeMessage(SendDataResponseMessage.create(m.getNad(), m.getHeader(), frame));
				}
			}
		};
	}

	/** The JRCP 0.9 loop: every message is a V1 message. */
	private void serveV1(Socket socket, JRCPOutputStream out) {
		try (socket) {
			JRCPInputStream in = new JRCPInputStream(socket.getInputStream(), true);
			while (true) {
				JRCPV1Message m = in.readV1Message();
				byte nad = m.getNad();
				byte[] p = m.getPayload();
				switch (m.getMty()) {
				case 0: out.writeMessage(V1WaitForCardResponseMessage.create(nad, card.reset())); break;
				case 1: out.writeMessage(V1SendDataResponseMessage.create(nad, transmit(p))); break;
				case 2: out.writeMessage(V1StatusResponseMessage.create(nad, new byte[4])); break;
				case 4: out.writeMessage(V1TerminalInformationResponseMessage.create(nad, "JCOP Simulator stand-in, JRCP 0.9")); break;
				case 5: out.writeMessage(V1InitializationDataResponseMessage.create(nad, new byte[0])); break;
				case 8: out.writeMessage(V1ChangeProtocolResponseMessage.create(nad, changeProtocol(p[0]))); break;
				default: out.writeMessage(V1ErrorResponseMessage.create(nad, "Message type " + m.getMty() + " not supported"));
				}
			}
		} catch (IOException e) {
			willShutdownAfterError(null, e);
		}
	}

	synchronized byte[] transmit(byte[] apdu) {
		long start = System.nanoTime();
		byte[] r = card.transmit(apdu);
		cardTime += (System.nanoTime() - start) / 1000;
		return r;
	}

	/** Return code 0 and the new protocol of APDU.getProtocol(), as text. */
	private static byte[] changeProtocol(byte b) {
		return SimulatedCard.concat(new byte[1], String.format("Protocol media 0x%X, type 0x%X", (b >> 4) & 0xF, b & 0xF).getBytes(StandardCharsets.US_ASCII));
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
		int start = (int) (System.nanoTime() / 1000);
		SendDataResponseMessage r = SendDataResponseMessage.create(request.getNad(), request.getHeader(), transmit(request.getAPDU()));
		if ((timingOptions & TimingInformationRequestMessage.OPT_TR_TC_REQUEST) != 0) {
			r.setRequestTime(start);
			r.setResponseTime((int) (System.nanoTime() / 1000));
		}
		return r;
	}

	@Override
	public ServerStatusResponseMessage process(ServerStatusRequestMessage request) {
		return ServerStatusResponseMessage.createOK(request.getNad(), request.getHeader(), "OK");
	}

	@Override
	public TimingInformationResponseMessage process(TimingInformationRequestMessage request) {
		byte nad = request.getNad();
		switch (request.getSubMty()) {
		case TimingInformationRequestMessage.SUBMTY_QUERY: return TimingInformationResponseMessage.createQuery(nad, request.getHeader(), cardTime);
		case TimingInformationRequestMessage.SUBMTY_GET: return TimingInformationResponseMessage.createGet(nad, request.getHeader(), timingOptions);
		case TimingInformationRequestMessage.SUBMTY_GET_AVAILABLE:
			return TimingInformationResponseMessage.createGetAvailable(nad, request.getHeader(), 0, TimingInformationRequestMessage.OPT_TR_TC_REQUEST);
		case TimingInformationRequestMessage.SUBMTY_SET: timingOptions = request.getOptions(); break;
		default: cardTime = 0;
		}
		return TimingInformationResponseMessage.createStatus(nad, request.getHeader(), TimingStatusCode.OK, null);
	}

	@Override
	public TearingPreparationResponseMessage process(TearingPreparationRequestMessage request) {
		return TearingPreparationResponseMessage.createStatus(request.getNad(), request.getHeader(), TearingStatusCode.OK);
	}

	@Override
	public EventResponseMessage process(EventRequestMessage request) {
		// the kept HCI events go first, each acknowledged by the host, then the status
		if (request.getSubMty() != EventRequestMessage.SUBMTY_NON_HCI)
			for (byte[][] event : events)
				if (SERVER.get().sendEvent(EventResponseMessage.createHCI(request.getNad(), event[0], event[1], -1)) == null) break;
		return EventResponseMessage.createStatus(request.getNad(), (short) 0, request.getHeader(), GenericStatusCode.OK, -1);
	}

	@Override
	public HCISendDataResponseMessage process(HCISendDataRequestMessage request) {
		// an event (header gate, event type, pipe) is taken (32 00), the uptime query answered with the count of
		// 100 ms since the start, least significant byte first; at an RF gate a set (header byte 1 = 1) keeps the
		// value after the parameter id, a query (2) gives the kept or default value (32 04 value), after sub-MTY 0
		byte[] h = request.getHeader(), p = request.getEventData(), answer = { 0x32, 0x00 };
		int nad = request.getNad() & 0xFF;
		if (h.length == 3 && h[0] == 1 && (h[1] == 0x2E || h[1] == 0x6E)) {
			int count = (int) ((System.currentTimeMillis() - started) / 100);
			answer = new byte[] { 0x32, 0x00, (byte) 0x81, 0x6F, 4, (byte) count, (byte) (count >> 8), (byte) (count >> 16), (byte) (count >> 24) };
		} else if (h.length == 3) {
			byte[] data = h[0] == LOOP_BACK_GATE ? p : (h[0] == TYPE_A_GATE || h[0] == TYPE_B_GATE) && h[1] == EVT_SEND_DATA ? transmit(p) : null;
			if (data != null) events.add(new byte[][] { { h[0], h[2], h[1], 0 }, data });
		} else if (nad > NAD && nad < NAD + READERS.size() && h.length > 1 && p.length > 0) {
			int key = nad << 8 | p[0] & 0xFF;
			if (h[1] == 1) gateParameters.put(key, Arrays.copyOfRange(p, 1, p.length));
			else if (h[1] == 2 && gateParameters.containsKey(key)) answer = SimulatedCard.concat(new byte[] { 0x32, 0x04 }, gateParameters.get(key));
		}
		try {
			return new HCISendDataResponseMessage((short) 0, request.getNad(), request.getHeader(), answer, null);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public DeviceSpecificResponseMessage process(DeviceSpecificRequestMessage request) {
		// simulator requests (MTY EE) are carried out; other devices' requests are refused with xx01
		byte mty = request.getMty();
		byte[] answer = mty == (byte) 0xEE ? simulatorCommand(request.getSubMty() & 0xFFFF, request.getPayload()) : null;
		return DeviceSpecificResponseMessage.create(mty, (short) 0, request.getNad(), request.getHeader(), answer != null ? answer : new byte[] { mty, 1 });
	}

	/** The answer to a simulator request, or null if it fails or is unknown. */
	private byte[] simulatorCommand(int sub, byte[] data) {
		byte[] ok = { (byte) 0xEE, 0 };
		try {
			switch (sub >> 8) {
			case 0x01: case 0x03: card.reset(); return ok;        // restart, reset
			case 0x08: return changeProtocol(data[0]);
			case 0x04: events.clear(); return ok; // clear the HCI events
			case 0x12: return SimulatedCard.concat(ok, sessionId); // HCI session id
			case 0x80:
				if (sub == 0x80FF) return lastDump == null ? null : lastDump.getPath().getBytes(StandardCharsets.US_ASCII);
				lastDump = File.createTempFile("simulator", ".jmem");
				try (OutputStream out = new FileOutputStream(lastDump)) {
					card.dump(out);
				}
				if (sub != 0x8000 && sub != 0x8003) card.reset();
				return ok;
			case 0x90:
				String text = new String(data, StandardCharsets.US_ASCII);
				if (!text.endsWith(".jmem")) {
					System.out.println("Echo: " + text);
					return ok;
				}
				try (InputStream in = new FileInputStream(text)) {
					card.load(in);
				}
				return ok;
			default: return ok;                                    // terminate, NFCC mode, trace echo
			}
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			return null;
		}
	}

	@Override
	public ControllerConfigurationResponseMessage process(ControllerConfigurationRequestMessage request) {
		switch (request.getSubMty()) {
		case ControllerConfigurationRequestMessage.SUBMTY_LIST:
			byte[] list = new byte[0];
			for (String reader : READERS) {
				byte[] name = reader.getBytes(StandardCharsets.US_ASCII);
				list = SimulatedCard.concat(list, new byte[] { (byte) (NAD + READERS.indexOf(reader)), (byte) name.length }, name);
			}
			return ControllerConfigurationResponseMessage.createList(request.getHeader(), list);
		case ControllerConfigurationRequestMessage.SUBMTY_CONNECT:
			// the name may carry "|<gate id>"
			int i = READERS.indexOf(request.getTerminal().split("\\|")[0]);
			return i < 0 ? ControllerConfigurationResponseMessage.createStatus(request.getHeader(), GenericStatusCode.GenericError)
					: ControllerConfigurationResponseMessage.createConnect(request.getHeader(), (byte) (NAD + i));
		default:
			return ControllerConfigurationResponseMessage.createStatus(request.getHeader(), GenericStatusCode.OK);
		}
	}

	@Override
	public FeatureControlResponseMessage process(FeatureControlRequestMessage request) {
		switch (request.getSubMty()) {
		case FeatureControlRequestMessage.SUBMTY_VERSION:
			// simulator features 3.0; HCI (50), tearing (12), timing (11) and IO pins (14) 1.0
			byte fty = request.getFTY();
			return FeatureControlResponseMessage.createVersionControl(request.getHeader(), (byte) (fty == (byte) 0xEE ? 3 : fty == 50 || fty == 12 || fty == 11 || fty == 14 ? 1 : 0), (byte) 0);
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
