/*
 * Writes either message format by letting the message serialise itself onto the wrapped stream,
 * then flushes so each message is passed on as soon as it is written.
 */
package com.ralvelor.id.jrcp.io;

import com.ralvelor.id.jrcp.messages.JRCPMessage;
import com.ralvelor.id.jrcp.v1messages.JRCPV1Message;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JRCPOutputStream extends FilterOutputStream {

	public JRCPOutputStream(OutputStream out) {
		super(out);
	}

	public void writeMessage(JRCPMessage message) throws IOException {
		message.writeOut(out);
		flush();
	}
	
	public void writeMessage(JRCPV1Message message) throws IOException {
		message.writeOut(out);
		flush();
	}
}
