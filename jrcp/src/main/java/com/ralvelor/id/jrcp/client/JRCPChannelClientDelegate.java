/*
 * Turns each event the client receives into the event request the client may write back as its
 * answer.
 */
package com.ralvelor.id.jrcp.client;

import com.ralvelor.id.jrcp.messages.event.EventRequestMessage;
import com.ralvelor.id.jrcp.messages.event.EventResponseMessage;

public interface JRCPChannelClientDelegate {
    public EventRequestMessage handleEvent(EventResponseMessage message);
}
