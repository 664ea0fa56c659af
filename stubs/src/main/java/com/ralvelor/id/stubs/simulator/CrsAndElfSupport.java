// Stand-in for the card simulator device (not the project's code): the CRS application and the ELF upgrade session of SimulatedCard.
package com.ralvelor.id.stubs.simulator;

import static com.ralvelor.id.stubs.simulator.SimulatedCard.tlv;

import com.ralvelor.id.stubs.simulator.SimulatedCard.Entry;
import com.ralvelor.id.stubs.simulator.SimulatedCard.StatusWord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in, written from the shell's callers. A plain contactless registry service (CRS) application, selected by its
 * AID: GET STATUS (P1 40) lists the card's applications as 61 templates (4F AID, 9F70 life cycle and availability, 80
 * update counter, 81 selection priority; a 5C tag list narrows them, other TLVs after the 4F must match), SET STATUS
 * sets the availability (P1 01: 01 activated, 00 deactivated, 80 non-activatable, which no later change leaves: 6985),
 * the priority (P1 02) or, checked only, a communication interface (P1 04). And a plain MANAGE ELF UPGRADE session (P1 01 start with
 * the old ELF's AID, 02 resume, 04 abort, 08 status; each answers 90 01 and the session state: 00 none, 01 started,
 * 02 completed (resumed, or at once when the start's mode 80 asks to trigger the restore), 03 aborted).
 */
class CrsAndElfSupport {
	static final byte[] CRS_AID = SimulatedCard.hex("A00000015143525300");
	final Entry crs = new Entry(CRS_AID, SimulatedCard.APP, 0x07, 0);
	private final List<Entry> registry;
	/** Per application AID: availability, update counter (2 bytes), priority, priority before a volatile one. */
	private final Map<String, byte[]> states = new HashMap<>();
	private int session;

	CrsAndElfSupport(List<Entry> registry) {
		this.registry = registry;
	}

	private byte[] state(Entry e) {
		return states.computeIfAbsent(Arrays.toString(e.aid), k -> new byte[] { 0x01, 0, 0, 0x01, 0x01 });
	}

	private Entry app(byte[] aid) {
		for (Entry e : registry)
			if (e.kind == SimulatedCard.APP && Arrays.equals(e.aid, aid)) return e;
		throw new StatusWord(0x6A88);
	}

	/** [tag, value] pairs of a BER-TLV list. */
	private static List<byte[][]> tlvs(byte[] data) {
		List<byte[][]> list = new ArrayList<>();
		for (int i = 0; i < data.length;) {
			int t = (data[i] & 0x1F) == 0x1F ? 2 : 1, l = data[i + t] & 0xFF, h = l == 0x81 ? 1 : 0;
			if (h == 1) l = data[i + t + 1] & 0xFF;
			list.add(new byte[][] { Arrays.copyOfRange(data, i, i + t), Arrays.copyOfRange(data, i + t + 1 + h, i + t + 1 + h + l) });
			i += t + 1 + h + l;
		}
		return list;
	}

	/** Commands to the selected CRS application. */
	byte[] process(int ins, int p1, int p2, byte[] data) {
		if (ins == 0xF2) return getStatus(p1, p2, data);
		if (ins != 0xF0) throw new StatusWord(0x6D00);
		if (p1 == 0x04) {
			List<byte[][]> f = tlvs(data);
			if (f.size() != 1 || f.get(0)[0][0] != (byte) 0x80 || f.get(0)[1].length != 1 || (p2 & 0x7F) != 0) throw new StatusWord(0x6A80);
			return new byte[0]; // the stand-in has no interfaces to switch
		}
		if ((p1 != 0x01 || Arrays.binarySearch(new int[] { 0x00, 0x01, 0x80, 0x85, 0x87, 0x89, 0x8B }, p2) < 0)
				&& (p1 != 0x02 || Arrays.binarySearch(new int[] { 0x01, 0x02, 0x81, 0x82 }, p2) < 0)) throw new StatusWord(0x6A86);
		List<byte[]> states = new ArrayList<>();
		for (byte[][] f : tlvs(data)) {
			if (f[0][0] != 0x4F) throw new StatusWord(0x6A80);
			states.add(state(app(f[1])));
		}
		if (states.isEmpty()) throw new StatusWord(0x6A80);
		for (byte[] s : states)
			if (p1 == 0x01 && s[0] == (byte) 0x80) throw new StatusWord(0x6985);
		for (byte[] s : states) {
			if (p1 == 0x01) s[0] = (byte) (p2 == 0x80 ? 0x80 : p2 & 0x01);
			else {
				s[3] = p2 == 0x82 ? s[4] : p2 == 0x81 ? (byte) 0xFF : 0x01; // 02, 82: volatile priority, then back
				if ((p2 & 0x7F) == 0x01) s[4] = s[3];
			}
			if (++s[2] == 0) s[1]++;
		}
		return new byte[0];
	}

	private byte[] getStatus(int p1, int p2, byte[] data) {
		if (p1 != 0x40 || (p2 & 0xFE) != 0) throw new StatusWord(0x6A86);
		List<byte[][]> criteria = tlvs(data);
		if (criteria.isEmpty() || criteria.get(0)[0][0] != 0x4F) throw new StatusWord(0x6A80);
		byte[] tags = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Entry e : registry) {
			if (e.kind != SimulatedCard.APP) continue;
			byte[] s = state(e);
			List<byte[][]> fields = List.of(new byte[][] { { 0x4F }, e.aid }, new byte[][] { { (byte) 0x9F, 0x70 }, { e.state, s[0] } },
					new byte[][] { { (byte) 0x80 }, { s[1], s[2] } }, new byte[][] { { (byte) 0x81 }, { s[3] } });
			boolean match = e.aid.length >= criteria.get(0)[1].length && Arrays.equals(Arrays.copyOf(e.aid, criteria.get(0)[1].length), criteria.get(0)[1]);
			for (byte[][] c : criteria.subList(1, criteria.size())) {
				if (c[0][0] == 0x5C) tags = c[1];
				else match &= fields.stream().anyMatch(f -> Arrays.equals(f[0], c[0]) && Arrays.equals(f[1], c[1]));
			}
			if (!match) continue;
			ByteArrayOutputStream t = new ByteArrayOutputStream();
			for (byte[][] f : fields)
				if (tags == null || listed(tags, f[0])) t.writeBytes(tlv(f[0].length == 2 ? (f[0][0] & 0xFF) << 8 | f[0][1] & 0xFF : f[0][0] & 0xFF, f[1]));
			out.writeBytes(tlv(0x61, t.toByteArray()));
		}
		if (out.size() == 0) throw new StatusWord(0x6A88);
		return out.toByteArray();
	}

	private static boolean listed(byte[] tags, byte[] tag) {
		for (int i = 0; i < tags.length; i += (tags[i] & 0x1F) == 0x1F ? 2 : 1)
			if (Arrays.equals(Arrays.copyOfRange(tags, i, Math.min(tags.length, i + tag.length)), tag)) return true;
		return false;
	}

	/** MANAGE ELF UPGRADE, within a secure channel: the start names an ELF of the registry in its A1 session template. */
	byte[] manageElfUpgrade(int p1, byte[] data, boolean authenticated) {
		if (!authenticated) throw new StatusWord(0x6982);
		switch (p1) {
		case 0x01:
			if (session == 1) throw new StatusWord(0x6985);
			List<byte[][]> f = tlvs(data);
			if (f.isEmpty() || f.get(0)[0][0] != (byte) 0xA1) throw new StatusWord(0x6A80);
			List<byte[][]> s = tlvs(f.get(0)[1]);
			if (s.isEmpty() || s.get(0)[0][0] != 0x4F) throw new StatusWord(0x6A80);
			byte[] old = s.get(0)[1];
			if (registry.stream().noneMatch(e -> e.kind == SimulatedCard.ELF && Arrays.equals(e.aid, old))) throw new StatusWord(0x6A88);
			session = s.stream().anyMatch(t -> t[0][0] == (byte) 0x80 && (t[1][0] & 0x04) != 0) ? 2 : 1; // 80 01 04: restore at once
			break;
		case 0x02:
		case 0x04:
			if (session != 1) throw new StatusWord(0x6985);
			session = p1 == 0x02 ? 2 : 3;
			break;
		case 0x08:
			break;
		default:
			throw new StatusWord(0x6A86);
		}
		return new byte[] { (byte) 0x90, 0x01, (byte) session };
	}
}
