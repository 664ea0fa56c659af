package com.ralvelor.id.jrcp.client;

import com.ralvelor.id.jrcp.io.JRCPInputStream;
import com.ralvelor.id.jrcp.io.JRCPOutputStream;
import com.ralvelor.id.jrcp.messages.JRCPMessage;
import com.ralvelor.id.jrcp.messages.JRCPRequestMessage;
import com.ralvelor.id.jrcp.messages.JRCPResponseMessage;
import com.ralvelor.id.jrcp.tools.JRCPHelper;
import com.ralvelor.id.jrcp.v1messages.JRCPV1RequestMessage;
import com.ralvelor.id.jrcp.v1messages.JRCPV1ResponseMessage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * JRCP client over a TCP socket, the counterpart of JRCPoverTCPChannelServer. The generic request
 * methods wrap I/O errors in RuntimeException; with trace set, every frame is printed in hex.
 */
public class JRCPoverTCPChannelClient extends GenericJRCPChannelClient {
	private final Socket socket;
	private final JRCPOutputStream out;
	private final boolean trace;
	private long timeout = -1;

	public JRCPoverTCPChannelClient(Socket socket, JRCPChannelClientDelegate delegate) throws IOException {
		this(socket, delegate, false);
	}

	public JRCPoverTCPChannelClient(Socket socket, JRCPChannelClientDelegate delegate, boolean trace) throws IOException {
		this(socket, delegate, new JRCPOutputStream(new BufferedOutputStream(socket.getOutputStream())), trace);
	}

	private JRCPoverTCPChannelClient(Socket socket, JRCPChannelClientDelegate delegate, JRCPOutputStream out, boolean trace) throws IOException {
		// The superclass requires an input stream in response mode, hence false.
		super(new JRCPInputStream(socket.getInputStream(), false), out, delegate);
		this.socket = socket;
		this.out = out;
		this.trace = trace;
	}

	/**
	 * Sends any JRCP 2+ request and returns its response; a null request only reads the next response.
	 */
	public JRCPResponseMessage request(JRCPRequestMessage message) {
		try {
			trace(" => ", message == null ? null : message.getBytes());
			JRCPResponseMessage response = defaultRequest(message);
			trace(" <= ", response.getBytes());
			return response;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public JRCPV1ResponseMessage request(JRCPV1RequestMessage message) {
		try {
			return defaultRequest(message);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Writes a complete raw JRCP 2+ frame and returns the raw bytes of the frame that answers it.
	 */
	public byte[] sendRawRequest(byte[] rawFrame) throws IOException {
		trace(" => ", rawFrame);
		out.write(rawFrame);
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] prefix = readInto(in, frame, 4);
		if (prefix[JRCPMessage.INDEX_SOF] != JRCPMessage.SOF) {
			throw new IOException("Invalid SOF received.");
		}
		readInto(in, frame, prefix[JRCPMessage.INDEX_HDL] & 0xFF);
		int length = JRCPHelper.getBigEndianInt(readInto(in, frame, 4), 0);
		if (length < 0 || length > 0x10008) {
			throw new IOException("Invalid payload size received.");
		}
		readInto(in, frame, length);
		readInto(in, frame, readInto(in, frame, 1)[0] & 0xFF);
		trace(" <= ", frame.toByteArray());
		return frame.toByteArray();
	}

	private static byte[] readInto(DataInputStream in, ByteArrayOutputStream frame, int length) throws IOException {
		byte[] data = new byte[length];
		in.readFully(data);
		frame.write(data);
		return data;
	}

	private void trace(String direction, byte[] frame) {
		if (trace && frame != null) {
			System.out.println("JRCP" + direction + JRCPHelper.getHexPrint(frame));
		}
	}

	public long getTimeout() {
		return timeout;
	}

	/**
	 * Read timeout in milliseconds; a negative value waits without limit.
	 */
	public void setTimeout(long timeout) {
		try {
			socket.setSoTimeout(timeout < 0 ? 0 : (int) Math.min(timeout, Integer.MAX_VALUE));
			this.timeout = timeout;
		} catch (SocketException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// ignored, the socket is being discarded
		}
	}
}
