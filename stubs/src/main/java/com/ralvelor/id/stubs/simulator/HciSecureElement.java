// Stand-in for the secure element's side of HCI on the card simulator (not the project's code): see the class comment and README.
package com.ralvelor.id.stubs.simulator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The secure element's side of HCI over SWP/DWP for one connection of CardSimulator (written from jc's
 * HCIHostController and RemoteJCTerminal's SWPDWP branch, not from a device). The host's SendData frames are
 * HCP frames from its link frame on (76 over SWP, link management 00000100 over the MB variant, acknowledged
 * by echoing it, until 00010000 closes it). The SE then sets its HCI session up, one admin command per answer
 * of the host: it reads the session identity, opening the admin pipe, clears all pipes, sets its own identity,
 * creates and opens a pipe to each of its gates (pipe ids taken from the host's answers), reads the admin
 * gate's host list and the card RF gates' registries, reads its identity back and ends with
 * EVT_HCI_END_OF_OPERATION. After that a GET PARAMETER gives the card's ATR (a reset), other commands
 * ANY_OK, and each EVT_C_APDU, its fragments put together, an EVT_R_APDU with the card's answer, cut into
 * frames of 29 bytes (280 over MB) whose last one has the chaining bit.
 */
final class HciSecureElement {
	private static final byte[] LINK = { 0x76 }, MB_OPEN = { 0, 0, 1, 0 }, MB_CLOSE = { 0, 1, 0, 0 }, END_OF_OPERATION = { (byte) 0x80, 0x41 };
	private static final byte SET = 1, GET = 2, OPEN = 3, CREATE = 0x10, CLEAR_ALL = 0x14, ANY_OK = (byte) 0x80, EVT_APDU = 0x50, APDU_GATE = 0x30;
	/** Card RF gates A, B, F, the APDU and connectivity gates, reader RF gates A, B; and the host each pipe goes to. */
	private static final byte[] GATES = { 0x23, 0x21, 0x24, APDU_GATE, 0x41, 0x13, 0x11 }, HOSTS = { 0, 0, 0, 1, 1, 0, 0 };
	private final CardSimulator simulator;
	private final Map<Byte, Byte> pipes = new HashMap<>();
	private final ByteArrayOutputStream message = new ByteArrayOutputStream();
	private Deque<byte[]> setUp;
	/** The set-up command the host answers next: {gate (0 for the admin pipe), instruction, data...} */
	private byte[] sent;
	/** Frame size, 0 outside a session */
	private int frameSize;

	HciSecureElement(CardSimulator simulator) {
		this.simulator = simulator;
	}

	/** The frames the SE sends for the host's frame (none for a fragment), or null when it is no HCP frame. */
	List<byte[]> answer(byte[] frame) {
		List<byte[]> out = new ArrayList<>();
		if (Arrays.equals(frame, LINK) || Arrays.equals(frame, MB_OPEN)) {
			frameSize = frame.length == 1 ? 29 : 280;
			if (frameSize > 29) out.add(frame);
			setUp = setUp();
			out.add(command(sent = setUp.poll()));
			return out;
		}
		if (frameSize == 0) return null;
		if (Arrays.equals(frame, MB_CLOSE)) {
			frameSize = 0;
			out.add(frame);
			return out;
		}
		message.write(frame, 1, frame.length - 1);
		if (frame[0] >= 0) return out; // more fragments follow
		byte[] m = message.toByteArray();
		message.reset();
		byte pipe = (byte) (frame[0] & 0x7F);
		if (sent != null) {
			if (sent[1] == CREATE) pipes.put(sent[2], m[5]);
			if (sent[1] == CLEAR_ALL) pipes.clear();
			sent = setUp.poll();
			out.add(sent == null ? END_OF_OPERATION : command(sent));
		} else if (m[0] == EVT_APDU) {
			fragment(out, pipe, EVT_APDU, simulator.transmit(Arrays.copyOfRange(m, 1, m.length)));
		} else {
			fragment(out, pipe, ANY_OK, m[0] == GET && Byte.valueOf(pipe).equals(pipes.get(APDU_GATE)) ? simulator.card.reset() : new byte[0]);
		}
		return out;
	}

	/** The commands of the session set-up, in the order that HCIHostController.hciInitFirstReset answers them. */
	private Deque<byte[]> setUp() {
		Deque<byte[]> s = new ArrayDeque<>();
		s.add(new byte[] { 0, GET, 1 });
		s.add(new byte[] { 0, OPEN });
		s.add(new byte[] { 0, GET, 1 });
		s.add(new byte[] { 0, CLEAR_ALL });
		s.add(new byte[] { 0, OPEN });
		s.add(SimulatedCard.concat(new byte[] { 0, SET, 1 }, simulator.sessionId));
		for (int i = 0; i < GATES.length; i++) {
			s.add(new byte[] { 0, CREATE, GATES[i], HOSTS[i], GATES[i] });
			s.add(new byte[] { GATES[i], OPEN });
			if (i == CardSimulator.REGISTRIES.length - 1) {
				s.add(new byte[] { 0, GET, 4 });
				for (int g = 0; g < CardSimulator.REGISTRIES.length; g++)
					for (byte p = 1; p <= CardSimulator.REGISTRIES[g].length; p++)
						s.add(new byte[] { GATES[g], GET, p });
			}
		}
		s.add(new byte[] { 0, GET, 1 });
		return s;
	}

	/** The frame of a set-up command, on the admin pipe or on the pipe to its gate. */
	private byte[] command(byte[] c) {
		byte[] frame = c.clone();
		frame[0] = (byte) (0x80 | (c[0] == 0 ? 1 : pipes.get(c[0])));
		return frame;
	}

	/** Adds the message's frames: type byte and data cut at the frame size, the chaining bit on the last. */
	private void fragment(List<byte[]> out, byte pipe, byte type, byte[] data) {
		byte[] m = SimulatedCard.concat(new byte[] { type }, data);
		for (int i = 0; i < m.length; i += frameSize - 1) {
			int end = Math.min(m.length, i + frameSize - 1);
			out.add(SimulatedCard.concat(new byte[] { (byte) (end == m.length ? 0x80 | pipe : pipe) }, Arrays.copyOfRange(m, i, end)));
		}
	}
}
