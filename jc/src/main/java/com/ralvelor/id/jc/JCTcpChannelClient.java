package com.ralvelor.id.jc;

import com.ralvelor.id.jrcp.client.JRCPChannelClientDelegate;
import com.ralvelor.id.jrcp.client.JRCPoverTCPChannelClient;

import java.io.IOException;
import java.net.Socket;

/**
 * It is JCTcpChannelClient class which contains very high level functionality
 * of channel class JRCPoverTCPChannelClient. It extends the features of the
 * JRCPoverTCPChannelClient class and provides the socket for TCP communication.
 *
 *
 */
public class JCTcpChannelClient extends JRCPoverTCPChannelClient {

	private Socket socket = null;

	/* Constructor */
	public JCTcpChannelClient(Socket connectedVSCPSocket,
			JRCPChannelClientDelegate eventHandler) throws IOException {
		super(connectedVSCPSocket, eventHandler);
		// The same socket handed to the superclass is kept here so getSocket can return it.
		socket = connectedVSCPSocket;
	}

	/* constructor with an added parameter for simultaneity */
	public JCTcpChannelClient(Socket connectedVSCPSocket,
			JRCPChannelClientDelegate eventHandler, boolean simultaneaousCP)
			throws IOException {
		super(connectedVSCPSocket, eventHandler, simultaneaousCP);
		socket = connectedVSCPSocket;
	}

	/* Getter for socket variable */
	public Socket getSocket() {
		return socket;
	}

}
