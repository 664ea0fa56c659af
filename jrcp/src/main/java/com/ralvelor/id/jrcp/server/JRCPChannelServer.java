/*
 * A runnable JRCP channel whose request handler can be swapped and which can push events to
 * clients.
 */
package com.ralvelor.id.jrcp.server;

import com.ralvelor.id.jrcp.messages.event.EventRequestMessage;
import com.ralvelor.id.jrcp.messages.event.EventResponseMessage;

public interface JRCPChannelServer extends Runnable {
	public void setDelegate(JRCPChannelDelegate delegate);

	public EventRequestMessage sendEvent(EventResponseMessage event);
}
