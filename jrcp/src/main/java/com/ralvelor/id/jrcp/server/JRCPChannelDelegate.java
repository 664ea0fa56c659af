/*
 * Defines the handler a channel server calls for each incoming request: one process overload per
 * request class, each returning the response the server writes back, plus an error hook that
 * decides whether the channel survives a failed exchange. Handlers run inside the server's run
 * loop between reading a request and writing its reply, so a handler may call sendEvent on the
 * server in that window.
 */
package com.ralvelor.id.jrcp.server;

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
import com.ralvelor.id.jrcp.messages.send_data.SendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataResponseMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusRequestMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusResponseMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationRequestMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationResponseMessage;
import com.ralvelor.id.jrcp.messages.terminal_information.TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.terminal_information.TerminalInformationResponseMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationResponseMessage;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardRequestMessage;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardResponseMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetRequestMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetResponseMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationResponseMessage;

public interface JRCPChannelDelegate {
	/**
	 * Handles message type 0.
	 */
	public WaitForCardResponseMessage process(WaitForCardRequestMessage request);

	/**
	 * Handles message type 1.
	 */
	public SendDataResponseMessage process(SendDataRequestMessage request);

	/**
	 * Handles message type 4 once version discovery is done.
	 */
	public TerminalInformationResponseMessage process(TerminalInformationRequestMessage request);

	/**
	 * Called only for the initial version discovery, before any other request is dispatched.
	 */
	public V1TerminalInformationResponseMessage process(V1TerminalInformationRequestMessage request);

	/**
	 * Handles message type 10.
	 */
	public ServerStatusResponseMessage process(ServerStatusRequestMessage request);

	/**
	 * Handles message type 11.
	 */
	public TimingInformationResponseMessage process(TimingInformationRequestMessage request);

	/**
	 * Handles message type 12.
	 */
	public TearingPreparationResponseMessage process(TearingPreparationRequestMessage request);

	/**
	 * Handles a type 13 request read by the main loop; answers to events sent with sendEvent are
	 * returned by sendEvent and never come here.
	 */
	public EventResponseMessage process(EventRequestMessage request);

	/**
	 * Handles message type 48.
	 */
	public WarmResetResponseMessage process(WarmResetRequestMessage request);

	/**
	 * Handles message type 49.
	 */
	public ColdResetResponseMessage process(ColdResetRequestMessage request);

	/**
	 * Handles message type 50.
	 */
	public HCISendDataResponseMessage process(HCISendDataRequestMessage request);

	/**
	 * Handles each type from -32 to -3.
	 */
	public DeviceSpecificResponseMessage process(DeviceSpecificRequestMessage request);

	/**
	 * Handles message type -2.
	 */
	public ControllerConfigurationResponseMessage process(ControllerConfigurationRequestMessage request);

	/**
	 * Handles message type -1.
	 */
	public FeatureControlResponseMessage process(FeatureControlRequestMessage request);

	/**
	 * Called with each IOException caught in the server loop while it is running; true stops the
	 * loop and closes both streams, false keeps reading requests.
	 */
	public boolean willShutdownAfterError(JRCPChannelServer server, Throwable exception);
}
