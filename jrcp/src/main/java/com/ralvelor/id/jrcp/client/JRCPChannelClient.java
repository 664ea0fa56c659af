/*
 * Declares the request operations of a JRCP channel client: one request overload per message kind,
 * each taking a request class and returning its paired response class, plus setDelegate for the
 * object that answers event messages. The overload that runs is fixed at compile time by the
 * argument's static type, so a caller holding only a general request type cannot call request
 * without a cast. The methods fall into a current group and a V1 group; in
 * GenericJRCPChannelClient, the current group apart from the V1 terminal-information and event
 * overloads answers events through the delegate while waiting for its reply.
 */
package com.ralvelor.id.jrcp.client;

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
import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolRequestMessage;
import com.ralvelor.id.jrcp.v1messages.change_protocol.V1ChangeProtocolResponseMessage;
import com.ralvelor.id.jrcp.v1messages.debug.V1DebugRequestMessage;
import com.ralvelor.id.jrcp.v1messages.debug.V1DebugResponseMessage;
import com.ralvelor.id.jrcp.v1messages.error.V1ErrorRequestMessage;
import com.ralvelor.id.jrcp.v1messages.error.V1ErrorResponseMessage;
import com.ralvelor.id.jrcp.v1messages.information_text.V1InformationTextRequestMessage;
import com.ralvelor.id.jrcp.v1messages.information_text.V1InformationTextResponseMessage;
import com.ralvelor.id.jrcp.v1messages.initialization_data.V1InitializationDataRequestMessage;
import com.ralvelor.id.jrcp.v1messages.initialization_data.V1InitializationDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.send_data.V1SendDataRequestMessage;
import com.ralvelor.id.jrcp.v1messages.send_data.V1SendDataResponseMessage;
import com.ralvelor.id.jrcp.v1messages.status.V1StatusRequestMessage;
import com.ralvelor.id.jrcp.v1messages.status.V1StatusResponseMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationResponseMessage;
import com.ralvelor.id.jrcp.v1messages.wait_for_card.V1WaitForCardRequestMessage;
import com.ralvelor.id.jrcp.v1messages.wait_for_card.V1WaitForCardResponseMessage;

import java.io.IOException;

public interface JRCPChannelClient {
    //------------------------------------------------------------------------
    // PUBLIC INTERFACE
    //------------------------------------------------------------------------

    void setDelegate(JRCPChannelClientDelegate delegate);
    
    /**
     * In GenericJRCPChannelClient this overload and the other current ones that use the event loop
     * throw IOException when the final reply's MTY differs from the request's, after answering any
     * events that came first.
     */
    WaitForCardResponseMessage request(WaitForCardRequestMessage message) throws IOException;
    /**
     * GenericJRCPChannelClient also offers sendOnlyRequest for this message type outside this
     * interface, which writes the request without waiting for the reply.
     */
    SendDataResponseMessage request(SendDataRequestMessage message) throws IOException;
    TerminalInformationResponseMessage request(TerminalInformationRequestMessage message) throws IOException;
    /**
     * Listed with the current methods but typed on V1 messages; GenericJRCPChannelClient sends it
     * through the V1 path, with no event handling and no MTY check.
     */
    V1TerminalInformationResponseMessage request(V1TerminalInformationRequestMessage message) throws IOException;
    ServerStatusResponseMessage request(ServerStatusRequestMessage message) throws IOException;
    TimingInformationResponseMessage request(TimingInformationRequestMessage message) throws IOException;
    TearingPreparationResponseMessage request(TearingPreparationRequestMessage message) throws IOException;
    /**
     * In GenericJRCPChannelClient the reply must itself be an event (MTY 13); it is returned to
     * the caller instead of passed to the delegate, and nothing is written back.
     */
    EventResponseMessage request(EventRequestMessage message) throws IOException;
    WarmResetResponseMessage request(WarmResetRequestMessage message) throws IOException;
    ColdResetResponseMessage request(ColdResetRequestMessage message) throws IOException;
    HCISendDataResponseMessage request(HCISendDataRequestMessage message) throws IOException;
    DeviceSpecificResponseMessage request(DeviceSpecificRequestMessage message) throws IOException;
    ControllerConfigurationResponseMessage request(ControllerConfigurationRequestMessage message) throws IOException;
    FeatureControlResponseMessage request(FeatureControlRequestMessage message) throws IOException;

    //------------------------------------------------------------------------
    // V1 PUBLIC INTERFACE
    //------------------------------------------------------------------------
    
    V1WaitForCardResponseMessage request(V1WaitForCardRequestMessage message) throws IOException;
    /**
     * In GenericJRCPChannelClient each V1 overload is a single write followed by a single read, so
     * a wrong reply type shows up as a ClassCastException rather than an IOException.
     */
    V1SendDataResponseMessage request(V1SendDataRequestMessage message) throws IOException;
    V1StatusResponseMessage request(V1StatusRequestMessage message) throws IOException;
    V1ErrorResponseMessage request(V1ErrorRequestMessage message) throws IOException;
    V1InitializationDataResponseMessage request(V1InitializationDataRequestMessage message) throws IOException;
    V1InformationTextResponseMessage request(V1InformationTextRequestMessage message) throws IOException;
    V1DebugResponseMessage request(V1DebugRequestMessage message) throws IOException;
    V1ChangeProtocolResponseMessage request(V1ChangeProtocolRequestMessage message) throws IOException;

}
