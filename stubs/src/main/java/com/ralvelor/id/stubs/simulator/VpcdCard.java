// Stand-in for the card simulator device (not the project's code): see the class comment and README.
package com.ralvelor.id.stubs.simulator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * Stand-in: the PC/SC front end of the card simulator stand-in. It connects as the virtual card to
 * the vpcd reader driver of pcscd (vsmartcard-vpcd) and answers with a SimulatedCard. Frames both
 * ways: 2-byte big-endian length, then one control byte (0 power off, 1 power on, 2 reset, 4 get
 * ATR) or an APDU; the ATR and APDU answers go back framed the same way. Reconnects when vpcd drops.
 * Usage: VpcdCard [host[:port] (default localhost:35963)] [scp02|scp03 (default scp02)]
 */
public class VpcdCard {
	private final SimulatedCard card;

	public VpcdCard(SimulatedCard card) {
		this.card = card;
	}

	public static void main(String[] args) throws InterruptedException {
		String[] address = (args.length > 0 ? args[0] : "localhost").split(":");
		int port = address.length > 1 ? Integer.parseInt(address[1]) : 35963;
		VpcdCard vpcd = new VpcdCard(new SimulatedCard(args.length > 1 && args[1].equalsIgnoreCase("scp03") ? 3 : 2));
		while (true) {
			try (Socket socket = new Socket(address[0], port)) {
				System.out.println("Card simulator stand-in connected to vpcd at " + address[0] + ":" + port);
				vpcd.serve(socket);
			} catch (IOException e) {
				if (!(e instanceof EOFException)) System.out.println("Card simulator stand-in: vpcd at " + address[0] + ":" + port + ": " + e);
			}
			Thread.sleep(1000);
		}
	}

	/** Answers vpcd's frames until the connection ends. */
	public void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		while (true) {
			byte[] frame = new byte[in.readUnsignedShort()];
			in.readFully(frame);
			if (frame.length == 1 && frame[0] != 4) {
				card.reset();
				continue;
			}
			byte[] answer = frame.length == 1 ? SimulatedCard.ATR : card.transmit(frame);
			out.writeShort(answer.length);
			out.write(answer);
			out.flush();
		}
	}
}
