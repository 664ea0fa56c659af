/*
 * Sends JRCP request messages on an output stream and reads the matching replies from an input
 * stream, with one typed request overload per message kind that calls one of two defaultRequest
 * helpers and casts the result. The non-V1 helper keeps reading while messages are events (MTY
 * 13), writing the delegate's answer to each, then checks the reply's MTY against the request's.
 * The V1 helper writes once and reads one V1 message. Both helpers share the same two streams, so
 * each exchange must finish before the next starts, and a reply left unread after sendOnlyRequest
 * is what the next read returns. requestAllEvent runs a longer event dialogue steered by each
 * event's sub-MTY.
 */
package com.ralvelor.id.jrcp.client;

import com.ralvelor.id.jrcp.io.JRCPInputStream;
import com.ralvelor.id.jrcp.io.JRCPOutputStream;
import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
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
import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;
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

/**
 * Subclasses supply the streams and the delegate through the constructor; every exchange is
 * carried out here, and a subclass can add its own exchanges through the protected defaultRequest
 * helpers.
 */
public abstract class GenericJRCPChannelClient implements JRCPChannelClient {
    /**
     * Source of every reply; it must be in response mode, which the constructor checks once.
     */
    private JRCPInputStream in;
    /**
     * Every request, and every answer to an event, is written here in the order the exchange
     * requires.
     */
    private JRCPOutputStream out;
    /**
     * Read afresh at each event, so a replacement set through setDelegate applies from the next
     * event; it must be non-null by the time an event arrives, since handleEvent is called on it
     * directly.
     */
    private JRCPChannelClientDelegate delegate;

    //------------------------------------------------------------------------
    // CONSTRUCTORS
    //------------------------------------------------------------------------

    public GenericJRCPChannelClient(JRCPInputStream in, JRCPOutputStream out, JRCPChannelClientDelegate delegate) {
        this.in = in;
        // The check runs after the assignment and dereferences in, so a null input stream fails
        // here with a NullPointerException rather than the IllegalArgumentException; out and
        // delegate are stored unchecked.
        if(in.isRequest()) {
            throw new IllegalArgumentException("Input stream must be in response mode.");
        }
        this.out = out;
        this.delegate = delegate;
    }
    
    //------------------------------------------------------------------------
    // PUBLIC INTERFACE
    //------------------------------------------------------------------------

    public void setDelegate(JRCPChannelClientDelegate delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    protected JRCPResponseMessage defaultRequest(JRCPRequestMessage requestMessage) throws IOException {
        // A null request sends nothing: the call then only collects the next non-event message and
        // skips the MTY comparison below, which lets a subclass fetch the reply to a message
        // written earlier by sendOnlyRequest.
        if(requestMessage != null) {
            out.writeMessage(requestMessage);
        }

        // MTY 13 is an event; events are answered via the delegate until the actual response arrives
        JRCPResponseMessage responseMessage;
        while(true) {
            responseMessage = (JRCPResponseMessage)in.readMessage();
            if(responseMessage.getMty() != 13) break;
            // The answer is written before the next read, so the peer receives a reply to each
            // event before it sends the final response; the cast relies on MTY 13 messages being
            // EventResponseMessage instances.
            out.writeMessage(delegate.handleEvent((EventResponseMessage)responseMessage));
        }
        
        // Example: a request with MTY 5 accepts only a final reply with MTY 5; a non-event reply
        // with any other MTY throws instead of being returned.
        if(null != requestMessage && responseMessage.getMty() != requestMessage.getMty()) {
            throw new IOException("Unexpected response MTY received.");
        }
        
        return responseMessage;
    }
    
    /**
     * Writes without reading, so the reply stays on the input stream; the next read by this client
     * receives it, and a different request sent first would get this reply in place of its own and
     * fail the MTY check. A null request is ignored.
     */
    public void sendOnlyRequest(SendDataRequestMessage requestMessage) throws IOException{
        if(requestMessage != null) {
            out.writeMessage(requestMessage);
        }
    }
    
    /**
     * One write and one read, with no event handling and no MTY check, so whatever V1 message
     * arrives next is returned and a mismatch only shows up as a ClassCastException in the typed
     * overload.
     */
    protected JRCPV1ResponseMessage defaultRequest(JRCPV1RequestMessage requestMessage) throws IOException {
        out.writeMessage(requestMessage);
        return (JRCPV1ResponseMessage)in.readV1Message();
    }

    /**
     * Each typed overload relies on the MTY check in defaultRequest and then casts; a reply with
     * the right MTY but another class would throw ClassCastException.
     */
    public WaitForCardResponseMessage request(WaitForCardRequestMessage message) throws IOException {
        return (WaitForCardResponseMessage)defaultRequest(message);
    }

    public SendDataResponseMessage request(SendDataRequestMessage message) throws IOException {
        return (SendDataResponseMessage)defaultRequest(message);
    }

    public TerminalInformationResponseMessage request(TerminalInformationRequestMessage message) throws IOException {
        return (TerminalInformationResponseMessage)defaultRequest(message);
    }

    /**
     * Although listed among the non-V1 methods, the argument's static type selects the V1
     * defaultRequest, so this exchange gets no event handling.
     */
    public V1TerminalInformationResponseMessage request(V1TerminalInformationRequestMessage message) throws IOException {
        return (V1TerminalInformationResponseMessage)defaultRequest(message);
    }

    public ServerStatusResponseMessage request(ServerStatusRequestMessage message) throws IOException {
        return (ServerStatusResponseMessage)defaultRequest(message);
    }

    public TimingInformationResponseMessage request(TimingInformationRequestMessage message) throws IOException {
        return (TimingInformationResponseMessage)defaultRequest(message);
    }

    public TearingPreparationResponseMessage request(TearingPreparationRequestMessage message) throws IOException {
        return (TearingPreparationResponseMessage)defaultRequest(message);
    }

    /**
     * Reads exactly one message and requires it to be an event; the event is returned to the
     * caller rather than passed to the delegate, and no answer is written back.
     */
    public EventResponseMessage request(EventRequestMessage message) throws IOException {
        out.writeMessage(message);
        JRCPResponseMessage responseMessage;        
        responseMessage = (JRCPResponseMessage)in.readMessage();
        if(responseMessage.getMty() != 13) {
            throw new IOException("Unexpected response MTY received.");
        }
        return (EventResponseMessage)responseMessage;
    }

    public WarmResetResponseMessage request(WarmResetRequestMessage message) throws IOException {
        return (WarmResetResponseMessage)defaultRequest(message);
    }

    public ColdResetResponseMessage request(ColdResetRequestMessage message) throws IOException {
        return (ColdResetResponseMessage)defaultRequest(message);
    }

    public HCISendDataResponseMessage request(HCISendDataRequestMessage message) throws IOException {
        return (HCISendDataResponseMessage)defaultRequest(message);
    }

    public DeviceSpecificResponseMessage request(DeviceSpecificRequestMessage message) throws IOException {
        return (DeviceSpecificResponseMessage)defaultRequest(message);
    }

    public ControllerConfigurationResponseMessage request(ControllerConfigurationRequestMessage message) throws IOException {
        return (ControllerConfigurationResponseMessage)defaultRequest(message);
    }

    public FeatureControlResponseMessage request(FeatureControlRequestMessage message) throws IOException {
        return (FeatureControlResponseMessage)defaultRequest(message);
    }

    //------------------------------------------------------------------------
    // V1 PUBLIC INTERFACE
    //------------------------------------------------------------------------
    
    public V1WaitForCardResponseMessage request(V1WaitForCardRequestMessage message) throws IOException {
        return (V1WaitForCardResponseMessage)defaultRequest(message);
    }

    public V1SendDataResponseMessage request(V1SendDataRequestMessage message) throws IOException {
        return (V1SendDataResponseMessage)defaultRequest(message);
    }

    public V1StatusResponseMessage request(V1StatusRequestMessage message) throws IOException {
        return (V1StatusResponseMessage)defaultRequest(message);
    }

    public V1ErrorResponseMessage request(V1ErrorRequestMessage message) throws IOException {
        return (V1ErrorResponseMessage)defaultRequest(message);
    }

    public V1InitializationDataResponseMessage request(V1InitializationDataRequestMessage message) throws IOException {
        return (V1InitializationDataResponseMessage)defaultRequest(message);
    }

    public V1InformationTextResponseMessage request(V1InformationTextRequestMessage message) throws IOException {
        return (V1InformationTextResponseMessage)defaultRequest(message);
    }

    public V1DebugResponseMessage request(V1DebugRequestMessage message) throws IOException {
        return (V1DebugResponseMessage)defaultRequest(message);
    }

    public V1ChangeProtocolResponseMessage request(V1ChangeProtocolRequestMessage message) throws IOException {
        return (V1ChangeProtocolResponseMessage)defaultRequest(message);
    }

    //------------------------------------------------------------------------
    // GENERAL INTERFACE
    //------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    public void requestAllEvent(EventRequestMessage message) throws IOException {
        // Unlike request(EventRequestMessage), events here go to the delegate and the loop may run
        // many rounds; the method returns normally only on an event with sub-MTY 0 or on a
        // non-event reply whose MTY equals the request's.
        out.writeMessage(message);
        JRCPResponseMessage responseMessage;
        responseMessage = (JRCPResponseMessage)in.readMessage();
        // sub-MTY 0 ends the exchange; 1 and 2 are answered and the next message is read
        while(responseMessage.getMty() == 13) {
            // The delegate is called before the sub-MTY is examined, so it also sees the closing
            // sub-MTY 0 event and any event with an unknown sub-MTY, though its answer to those is
            // never written.
            EventRequestMessage request = delegate.handleEvent((EventResponseMessage)responseMessage);
            // Example: an event with sub-MTY 2 writes the delegate's answer and reads the next
            // message, which goes round the loop again if it is another event.
            switch((int)responseMessage.getSubMty()) {
            case 0:
                return;
            case 1:
            case 2:
                out.writeMessage(request);
                responseMessage = (JRCPResponseMessage)in.readMessage();
                break;
            default:
                // The delegate's answer to this event is discarded unsent.
                throw new IOException("Invalid sub-MTY.");
            }
        }
        // Reached only when a non-event message arrives, either as the first reply or after the
        // event rounds.
        if(responseMessage.getMty() != message.getMty()) {
            throw new IOException("Unexpected response MTY received.");
        }        
    }
    
}
