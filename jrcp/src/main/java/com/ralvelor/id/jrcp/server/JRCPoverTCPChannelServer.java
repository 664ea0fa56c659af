package com.ralvelor.id.jrcp.server;

import com.ralvelor.id.jrcp.io.JRCPInputStream;
import com.ralvelor.id.jrcp.io.JRCPOutputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class JRCPoverTCPChannelServer extends GenericJRCPChannelServer {
	private Socket socket;

	public JRCPoverTCPChannelServer(Socket socket, JRCPChannelDelegate delegate) throws IOException {
		// The superclass requires an input stream in request mode, hence true.
		super(new JRCPInputStream(socket.getInputStream(), true),
				new JRCPOutputStream(new BufferedOutputStream(socket.getOutputStream())), delegate);
		this.socket = socket;
	}

	public void recover(Socket socket) throws IOException {
		shutdown();
		// super.recover shuts down once more, so the new socket is stored only after it.
		super.recover(new JRCPInputStream(socket.getInputStream(), true),
				new JRCPOutputStream(new BufferedOutputStream(socket.getOutputStream())));
		this.socket = socket;
	}

	@Override
	public void shutdown() {
		super.shutdown();
		try {
			socket.close();
		} catch (IOException ex) {
			// ignored, the socket is being discarded
		}
	}
}
