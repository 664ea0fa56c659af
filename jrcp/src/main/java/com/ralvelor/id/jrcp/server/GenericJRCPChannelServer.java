/*
 * Serves one JRCP client connection: run reads requests, hands each to the delegate overload for
 * its message type and writes the returned response. The loop first requires a V1 terminal
 * information exchange, then handles current-version messages until running is cleared. While a
 * delegate call is in progress, sendEvent may push an event to the client and read its answer on
 * the same streams; a failure there is kept in eventException and rethrown by run after the
 * delegate returns. Each IOException in the loop goes to the delegate, which decides whether the
 * channel shuts down.
 */
package com.ralvelor.id.jrcp.server;

import com.ralvelor.id.jrcp.io.JRCPInputStream;
import com.ralvelor.id.jrcp.io.JRCPOutputStream;
import com.ralvelor.id.jrcp.messages.JRCPMessage;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.messages.cold_reset.ColdResetRequestMessage;
import com.ralvelor.id.jrcp.messages.controller_configuration.ControllerConfigurationRequestMessage;
import com.ralvelor.id.jrcp.messages.device_specific.DeviceSpecificRequestMessage;
import com.ralvelor.id.jrcp.messages.event.EventRequestMessage;
import com.ralvelor.id.jrcp.messages.event.EventResponseMessage;
import com.ralvelor.id.jrcp.messages.feature_control.FeatureControlRequestMessage;
import com.ralvelor.id.jrcp.messages.hci_send_data.HCISendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.send_data.SendDataRequestMessage;
import com.ralvelor.id.jrcp.messages.server_status.ServerStatusRequestMessage;
import com.ralvelor.id.jrcp.messages.tearing_preparation.TearingPreparationRequestMessage;
import com.ralvelor.id.jrcp.messages.terminal_information.TerminalInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.timing_information.TimingInformationRequestMessage;
import com.ralvelor.id.jrcp.messages.wait_for_card.WaitForCardRequestMessage;
import com.ralvelor.id.jrcp.messages.warm_reset.WarmResetRequestMessage;
import com.ralvelor.id.jrcp.v1messages.JRCPV1Message;
import com.ralvelor.id.jrcp.v1messages.terminal_information.V1TerminalInformationRequestMessage;

import java.io.IOException;

public abstract class GenericJRCPChannelServer implements JRCPChannelServer {
	private JRCPInputStream in;
	private JRCPOutputStream out;
	private JRCPChannelDelegate delegate;

	private boolean running = false;
	/**
	 * True only between reading a request and the delegate's return; sendEvent refuses to work
	 * outside this window.
	 */
	private boolean processing = false;
	/**
	 * Set by sendEvent when writing the event or reading its answer fails; run rethrows and clears
	 * it, so the pending reply is never written.
	 */
	private IOException eventException;

	public GenericJRCPChannelServer(JRCPInputStream in, JRCPOutputStream out, JRCPChannelDelegate delegate) {
		this.in = in;
		if (!in.isRequest()) {
			throw new IllegalArgumentException("Input stream must be in request mode.");
		}
		this.out = out;
		this.delegate = delegate;

		System.out.println("Server: Opened channel server for client connection.");
	}

	@Override
	public void run() {
		running = true;
		boolean initialVersionDiscovery = true;

		while (running) {
			try {
				// Cleared only after the V1 reply is written, so if discovery fails and the
				// delegate keeps the channel open, the next pass expects the V1 request again.
				if (initialVersionDiscovery) {
					JRCPV1Message message1 = in.readV1Message();
					// 4: V1 terminal information request
					if (message1.getMty() != 4) {
						throw new IOException("Missing initial version discovery.");
					}
					// version discovery
					out.writeMessage(delegate.process((V1TerminalInformationRequestMessage) message1));

					initialVersionDiscovery = false;
				}

				JRCPMessage message = in.readMessage();
				processing = true;
				JRCPResponseMessage reply;

				switch (message.getMty()) {
				case -1:
					reply = delegate.process((FeatureControlRequestMessage) message);
					break;
				case 0:
					reply = delegate.process((WaitForCardRequestMessage) message);
					break;
				case 1:
					reply = delegate.process((SendDataRequestMessage) message);
					break;
				case 4:
					reply = delegate.process((TerminalInformationRequestMessage) message);
					break;
				case 10:
					reply = delegate.process((ServerStatusRequestMessage) message);
					break;
				case 11:
					reply = delegate.process((TimingInformationRequestMessage) message);
					break;
				case 12:
					reply = delegate.process((TearingPreparationRequestMessage) message);
					break;
				case 13:
					reply = delegate.process((EventRequestMessage) message);
					break;
				case 48:
					reply = delegate.process((WarmResetRequestMessage) message);
					break;
				case 49:
					reply = delegate.process((ColdResetRequestMessage) message);
					break;
				case 50:
					reply = delegate.process((HCISendDataRequestMessage) message);
					break;
				case -2:
					reply = delegate.process((ControllerConfigurationRequestMessage) message);
					break;
				default:
					byte mty = message.getMty();
					// device specific message types
					if ((mty >= -32) && (mty <= -3)) {
						reply = delegate.process((DeviceSpecificRequestMessage) message);
					} else {
						throw new IOException("Invalid message type received.");
					}
					break;
				}

				processing = false;
				if (eventException != null) {
					IOException ex = eventException;
					eventException = null;
					throw ex;
				}

				out.writeMessage(reply);
			} catch (IOException ex) {
				processing = false;

				// After shutdown has cleared running, the loop just exits; otherwise the delegate
				// decides, and a true answer closes the streams. Only IOException is caught, so
				// any other exception ends run.
				if (running) {
					running = !delegate.willShutdownAfterError(this, ex);
					if (!running) {
						shutdown();
					}
				}
			}
		}
	}

	@Override
	public EventRequestMessage sendEvent(EventResponseMessage event) {
		if (!processing) {
			throw new RuntimeException("Events may only be sent during handling of a request.");
		}

		try {
			out.writeMessage(event);
			JRCPMessage message = in.readMessage();

			// 13: event message type
			if (message.getMty() != 13) {
				// A message of another type has already been read and is dropped here, not
				// dispatched.
				return null;
			}

			return (EventRequestMessage) message;
		} catch (IOException ex) {
			eventException = ex;
			return null;
		}
	}

	@Override
	public void setDelegate(JRCPChannelDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Clears running, so run must be called again to serve the new streams, which also repeats V1
	 * version discovery because that flag is local to run.
	 */
	protected void recover(JRCPInputStream in, JRCPOutputStream out) {
		shutdown();
		this.in = in;
		this.out = out;
	}

	/**
	 * Failures while closing are printed and not rethrown.
	 */
	public void shutdown() {
		running = false;
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
