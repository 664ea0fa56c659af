/*
 * Receives event messages from the channel client and sorts each event's data by sub-type into one
 * of three queues: headers, status and data. It then answers with an event request that carries
 * the same session id and sub-type. All three are ConcurrentLinkedQueue instances, so events can
 * be added and read on different threads without outside locking. clearDataQueue empties the data
 * queue in place.
 */
package com.ralvelor.id.jc;

import com.ralvelor.id.jc.tools.EventDataNode;
import com.ralvelor.id.jrcp.client.JRCPChannelClientDelegate;
import com.ralvelor.id.jrcp.messages.event.EventRequestMessage;
import com.ralvelor.id.jrcp.messages.event.EventResponseMessage;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This is implementation of event handler for JCTerminal which implements
 * JRCPChannelClientDelegate interface
 *
 */
public class JCEventHandler implements JRCPChannelClientDelegate {

	private Queue headerQueue = new ConcurrentLinkedQueue();
	private Queue dataQueue = new ConcurrentLinkedQueue();
	private Queue statusQueue = new ConcurrentLinkedQueue();

	/**
	 * Sub-type 0 goes to the header queue, 1 to the status queue and 2 to the data queue. Any
	 * other sub-type throws JCException(-3), and a null message throws JCException(-8), so no
	 * reply is built in either case.
	 */
	public EventRequestMessage handleEvent(EventResponseMessage namespacesEventMessage) {
		EventRequestMessage eventReqMsg = null;
		if (namespacesEventMessage != null) {
			byte sessionId = namespacesEventMessage.getNad();
			switch (namespacesEventMessage.getSubMty()) {
				case 0: {
					getHeaderQueue().add(
							new EventDataNode(namespacesEventMessage.getEventData()));
				}
				break;
				case 1: {
					statusQueue
							.add(new EventDataNode(namespacesEventMessage.getEventData()));
				}
				break;
				case 2: {
					// The header must hold at least four bytes, or reading header[3] throws
					// ArrayIndexOutOfBoundsException.
					byte[] header = namespacesEventMessage.getHeader();

					// The length passed is the event data length, or 0 when the data is null or
					// empty.
					getDataQueue().add(
							new EventDataNode(header[0], header[1], header[2], header[3],
							(namespacesEventMessage.getEventData() != null && namespacesEventMessage
									.getEventData().length > 0) ? namespacesEventMessage
								.getEventData().length : 0,
							namespacesEventMessage.getEventData()));
				}
				break;
				default: {
					throw new JCException(-3,
							null, "Event with invalid sub-mty is received! ");
				}
			}
			// The reply is created only after the event has been queued successfully.
			eventReqMsg = EventRequestMessage.create(sessionId,
					namespacesEventMessage.getSubMty(), null);
		} else {
			throw new JCException(-8,
					null, " Invalid event recevied! ");
		}

		return eventReqMsg;
	}

	public Queue getHeaderQueue() {
		return headerQueue;
	}

	public Queue getDataQueue() {
		return dataQueue;
	}

	public void clearDataQueue() {
		// Empties the queue in place; references obtained earlier from getDataQueue
		// see the same queue.
		dataQueue.clear();
	}
}
