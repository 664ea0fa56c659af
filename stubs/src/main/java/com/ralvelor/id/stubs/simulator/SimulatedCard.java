package com.ralvelor.id.stubs.simulator;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the card of the simulator device, written from the shell's callers: a plain
 * GlobalPlatform card with an ATR, SELECT by AID, SCP02 or SCP03 (default test keys 40..4F,
 * key set version FF, C-MAC only), a card registry fed by INSTALL/LOAD/DELETE and read by
 * GET STATUS, and GET DATA for CPLC, card data, key information and the sequence counter.
 * It has no transport of its own, so any front end (JRCP, PC/SC) can drive it.
 */
public class SimulatedCard {
	public static final byte[] ATR = hex("3B8880010073C8400000900062");
	static final byte[] ISD_AID = hex("A000000003000000");
	static final byte[] KEY = hex("404142434445464748494A4B4C4D4E4F");
	static final int KVN = 0xFF, ISD = 0x80, APP = 0x40, ELF = 0x20;
	static final byte[] CPLC = new byte[42], DIVERSIFICATION = new byte[10];

	static class Entry {
		final byte[] aid;
		final int kind;
		byte state;
		final byte privileges;
		Entry elf;
		List<byte[]> modules = new ArrayList<>();

		Entry(byte[] aid, int kind, int state, int privileges) {
			this.aid = aid;
			this.kind = kind;
			this.state = (byte) state;
			this.privileges = (byte) privileges;
		}
	}

	/** Ends the command with a status word. */
	static class StatusWord extends RuntimeException {
		final int sw;

		StatusWord(int sw) {
			super(null, null, false, false);
			this.sw = sw;
		}
	}

	private final int scp;
	private final List<Entry> registry = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private Entry selected, loading;
	private ByteArrayOutputStream loadData;
	private int sequenceCounter = 1, level;
	private byte[] sEnc, sMac, hostChallenge, cardChallenge, lastMac, macChain;
	private boolean authenticated;

	/**
	 * @param scp 2 or 3, the secure channel protocol that INITIALIZE UPDATE opens
	 */
	public SimulatedCard(int scp) {
		this.scp = scp;
		registry.add(new Entry(ISD_AID, ISD, 0x0F, 0x9E));
		reset();
	}

	/** Power-on or reset: selects the ISD, closes the secure channel, returns the ATR. */
	public synchronized byte[] reset() {
		selected = registry.get(0);
		closeSession();
		return ATR.clone();
	}

	public synchronized byte[] transmit(byte[] apdu) {
		try {
			if (apdu.length < 4 || (apdu.length > 5 && apdu.length < 5 + (apdu[4] & 0xFF))) throw new StatusWord(0x6700);
			byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
			return concat(process(apdu, data), new byte[] { (byte) 0x90, 0x00 });
		} catch (StatusWord e) {
			return new byte[] { (byte) (e.sw >> 8), (byte) e.sw };
		} catch (IndexOutOfBoundsException e) {
			return new byte[] { 0x67, 0x00 };
		}
	}

	private byte[] process(byte[] apdu, byte[] data) {
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		if (ins == 0xA4) return select(p1, data);
		if (selected.kind != ISD) throw new StatusWord(0x6D00);
		if ((apdu[0] & 0x04) != 0) {
			data = unwrap(apdu, data);
		} else if (ins == 0x82 || (ins != 0x50 && authenticated && (level & 1) != 0)) {
			throw new StatusWord(0x6982);
		}
		if (ins == 0x50) return initializeUpdate(p1, data);
		if (ins == 0x82) return externalAuthenticate(p1, data);
		if (ins == 0xCA) return getData(p1 << 8 | p2);
		if (!authenticated && (ins == 0xF2 || ins == 0xE6 || ins == 0xE8 || ins == 0xE4)) throw new StatusWord(0x6982);
		switch (ins) {
		case 0xF2: return getStatus(p1, p2, data);
		case 0xE6: return install(p1, data);
		case 0xE8: return load(p1, data);
		case 0xE4: return delete(p2, data);
		default: throw new StatusWord(0x6D00);
		}
	}

	private byte[] select(int p1, byte[] aid) {
		if (p1 != 0x04) throw new StatusWord(0x6A86);
		Entry found = aid.length == 0 ? registry.get(0) : null;
		for (Entry e : registry) {
			if (found == null && e.kind != ELF && (e.kind == ISD || e.state == 0x07) && startsWith(e.aid, aid)) found = e;
		}
		if (found == null) throw new StatusWord(0x6A82);
		selected = found;
		closeSession();
		return tlv(0x6F, concat(tlv(0x84, found.aid), tlv(0xA5, tlv(0x9F65, new byte[] { (byte) 0xFF }))));
	}

	private void closeSession() {
		sEnc = sMac = hostChallenge = lastMac = null;
		macChain = new byte[16];
		authenticated = false;
	}

	/** Checks the C-MAC at the end of the data field and returns the data without it. */
	private byte[] unwrap(byte[] apdu, byte[] data) {
		if (sMac == null || data.length < 8) throw new StatusWord(0x6982);
		byte[] body = Arrays.copyOf(data, data.length - 8), mac = Arrays.copyOfRange(data, data.length - 8, data.length);
		byte[] header = { apdu[0], apdu[1], apdu[2], apdu[3], (byte) data.length };
		boolean ok;
		if (scp == 3) {
			header[0] = (byte) ((apdu[0] & 0xF0 & 0xF7) | 0x04);
			byte[] chain = cmac(sMac, concat(macChain, header, body));
			ok = Arrays.equals(Arrays.copyOf(chain, 8), mac);
			if (ok) macChain = chain;
		} else {
			header[0] = (byte) (apdu[0] & 0xFC);
			byte[] input = pad(concat(header, body));
			ok = Arrays.equals(mac, retailMac(new byte[8], input))
					|| (lastMac != null && Arrays.equals(mac, retailMac(crypt("DES", Arrays.copyOf(sMac, 8), lastMac), input)));
			if (ok) lastMac = mac;
		}
		if (!ok) {
			closeSession();
			throw new StatusWord(0x6982);
		}
		return body;
	}

	private byte[] initializeUpdate(int p1, byte[] data) {
		if (data.length != 8) throw new StatusWord(0x6700);
		if (p1 != 0 && p1 != KVN) throw new StatusWord(0x6A88);
		closeSession();
		hostChallenge = data;
		byte[] head = concat(DIVERSIFICATION, new byte[] { (byte) KVN, (byte) scp });
		if (scp == 3) {
			cardChallenge = randomBytes(8);
			sEnc = kdf(KEY, 0x04, 128);
			sMac = kdf(KEY, 0x06, 128);
			return concat(head, new byte[1], cardChallenge, kdf(sMac, 0x00, 64));
		}
		cardChallenge = concat(new byte[] { (byte) (sequenceCounter >> 8), (byte) sequenceCounter }, randomBytes(6));
		sEnc = crypt("DESede", KEY, concat(new byte[] { 0x01, (byte) 0x82 }, Arrays.copyOf(cardChallenge, 2), new byte[12]));
		sMac = crypt("DESede", KEY, concat(new byte[] { 0x01, 0x01 }, Arrays.copyOf(cardChallenge, 2), new byte[12]));
		return concat(head, cardChallenge, cryptogram(hostChallenge, cardChallenge));
	}

	private byte[] externalAuthenticate(int p1, byte[] data) {
		if (hostChallenge == null || authenticated) throw new StatusWord(0x6985);
		byte[] expected = scp == 3 ? kdf(sMac, 0x01, 64) : cryptogram(cardChallenge, hostChallenge);
		if (p1 > 1 || !Arrays.equals(expected, data)) {
			closeSession();
			throw new StatusWord(p1 > 1 ? 0x6A86 : 0x6300);
		}
		hostChallenge = null;
		authenticated = true;
		level = p1;
		if (scp == 2) sequenceCounter++;
		return new byte[0];
	}

	private byte[] getData(int tag) {
		switch (tag) {
		case 0x9F7F: return tlv(0x9F7F, CPLC);
		case 0x00C1: return tlv(0xC1, new byte[] { 0, (byte) (sequenceCounter >> 8), (byte) sequenceCounter });
		case 0x0066:
			byte[] oid = hex("2A864886FC6B");
			return tlv(0x66, tlv(0x73, concat(tlv(0x06, concat(oid, hex("01"))), tlv(0x60, tlv(0x06, concat(oid, hex("02020201")))),
					tlv(0x63, tlv(0x06, concat(oid, hex("03")))), tlv(0x64, tlv(0x06, concat(oid, scp == 3 ? hex("040300") : hex("040215")))))));
		case 0x00E0:
			ByteArrayOutputStream keys = new ByteArrayOutputStream();
			for (int id = 1; id <= 3; id++) keys.writeBytes(tlv(0xC0, new byte[] { (byte) id, (byte) KVN, (byte) (scp == 3 ? 0x88 : 0x80), 0x10 }));
			return tlv(0xE0, keys.toByteArray());
		default: throw new StatusWord(0x6A88);
		}
	}

	private byte[] getStatus(int p1, int p2, byte[] data) {
		int kind = p1 == 0x10 ? ELF : p1;
		if ((kind != ISD && kind != APP && kind != ELF) || (p2 & 0x01) != 0) throw new StatusWord(0x6A86);
		byte[] filter = data.length >= 2 && data[0] == 0x4F ? Arrays.copyOfRange(data, 2, 2 + data[1]) : new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Entry e : registry) {
			if (e.kind != kind || !startsWith(e.aid, filter)) continue;
			if ((p2 & 0x02) != 0) {
				ByteArrayOutputStream t = new ByteArrayOutputStream();
				t.writeBytes(concat(tlv(0x4F, e.aid), tlv(0x9F70, new byte[] { e.state }), tlv(0xC5, new byte[] { e.privileges, 0, 0 })));
				if (e.elf != null) t.writeBytes(tlv(0xC4, e.elf.aid));
				if (p1 == 0x10) for (byte[] m : e.modules) t.writeBytes(tlv(0x84, m));
				out.writeBytes(tlv(0xE3, t.toByteArray()));
			} else {
				out.writeBytes(concat(new byte[] { (byte) e.aid.length }, e.aid, new byte[] { e.state, e.privileges }));
				if (p1 == 0x10) {
					out.write(e.modules.size());
					for (byte[] m : e.modules) out.writeBytes(concat(new byte[] { (byte) m.length }, m));
				}
			}
		}
		if (out.size() == 0) throw new StatusWord(0x6A88);
		return out.toByteArray();
	}

	private byte[] install(int p1, byte[] data) {
		List<byte[]> f = new ArrayList<>();
		for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF)) f.add(Arrays.copyOfRange(data, i + 1, i + 1 + (data[i] & 0xFF)));
		if ((p1 & 0x02) != 0) {
			if (find(f.get(0)) != null) throw new StatusWord(0x6985);
			loading = new Entry(f.get(0), ELF, 0x01, 0);
			loadData = new ByteArrayOutputStream();
		} else if ((p1 & 0x04) != 0) {
			Entry elf = find(f.get(0));
			if (elf == null || elf.kind != ELF || (!elf.modules.isEmpty() && elf.modules.stream().noneMatch(m -> Arrays.equals(m, f.get(1))))) throw new StatusWord(0x6A88);
			byte[] aid = f.get(2).length > 0 ? f.get(2) : f.get(1);
			if (find(aid) != null) throw new StatusWord(0x6A80);
			Entry app = new Entry(aid, APP, (p1 & 0x08) != 0 ? 0x07 : 0x03, f.get(3).length > 0 ? f.get(3)[0] : 0);
			app.elf = elf;
			registry.add(app);
		} else if ((p1 & 0x08) != 0) {
			Entry app = find(f.get(2));
			if (app == null || app.kind != APP) throw new StatusWord(0x6A88);
			app.state = 0x07;
		} else {
			throw new StatusWord(0x6A86);
		}
		return new byte[1];
	}

	private byte[] load(int p1, byte[] data) {
		if (loading == null) throw new StatusWord(0x6985);
		loadData.writeBytes(data);
		if ((p1 & 0x80) != 0) {
			loading.modules = appletAids(loadData.toByteArray());
			registry.add(loading);
			loading = null;
		}
		return new byte[1];
	}

	/** The applet AIDs of a load file: C4 tag, then CAP components (tag, u2 size); tag 3 lists the applets. */
	private static List<byte[]> appletAids(byte[] lf) {
		List<byte[]> aids = new ArrayList<>();
		if (lf.length < 2 || lf[0] != (byte) 0xC4) return aids;
		int i = (lf[1] & 0x80) == 0 ? 2 : 2 + (lf[1] & 0x7F);
		try {
			while (i + 3 <= lf.length) {
				if (lf[i] == 3) {
					for (int n = lf[i + 3], p = i + 4; n > 0; n--, p += 3 + lf[p]) aids.add(Arrays.copyOfRange(lf, p + 1, p + 1 + lf[p]));
				}
				i += 3 + ((lf[i + 1] & 0xFF) << 8 | lf[i + 2] & 0xFF);
			}
		} catch (IndexOutOfBoundsException e) {
			// a truncated component ends the scan
		}
		return aids;
	}

	private byte[] delete(int p2, byte[] data) {
		if (data.length < 2 || data[0] != 0x4F) throw new StatusWord(0x6A80);
		Entry e = find(Arrays.copyOfRange(data, 2, 2 + data[1]));
		if (e == null) throw new StatusWord(0x6A88);
		List<Entry> gone = new ArrayList<>(List.of(e));
		registry.stream().filter(a -> a.elf == e).forEach(gone::add);
		if (e.kind == ISD || (gone.size() > 1 && (p2 & 0x80) == 0)) throw new StatusWord(0x6985);
		registry.removeAll(gone);
		return new byte[1];
	}

	private Entry find(byte[] aid) {
		return registry.stream().filter(e -> Arrays.equals(e.aid, aid)).findFirst().orElse(null);
	}

	// ---------------------------------------------------------------- crypto

	/** SCP02 cryptogram: full triple-DES MAC under S-ENC over both challenges. */
	private byte[] cryptogram(byte[] first, byte[] second) {
		byte[] c = crypt("DESede", sEnc, pad(concat(first, second)));
		return Arrays.copyOfRange(c, c.length - 8, c.length);
	}

	/** ISO 9797-1 MAC algorithm 3 (single DES chain, triple DES on the last block). */
	private byte[] retailMac(byte[] icv, byte[] input) {
		byte[] chain = icv;
		if (input.length > 8) {
			byte[] c = crypt("DES", Arrays.copyOf(sMac, 8), icv, Arrays.copyOf(input, input.length - 8));
			chain = Arrays.copyOfRange(c, c.length - 8, c.length);
		}
		return crypt("DESede", sMac, chain, Arrays.copyOfRange(input, input.length - 8, input.length));
	}

	/** SCP03 key derivation (NIST SP 800-108 counter mode, AES-CMAC) with both challenges as context. */
	private byte[] kdf(byte[] key, int constant, int bits) {
		byte[] block = new byte[16];
		block[11] = (byte) constant;
		block[13] = (byte) (bits >> 8);
		block[14] = (byte) bits;
		block[15] = 1;
		return Arrays.copyOf(cmac(key, concat(block, hostChallenge, cardChallenge)), bits / 8);
	}

	private static byte[] cmac(byte[] key, byte[] data) {
		CMac mac = new CMac(AESEngine.newInstance());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] out = new byte[16];
		mac.doFinal(out, 0);
		return out;
	}

	private static byte[] crypt(String alg, byte[] key, byte[] data) {
		return crypt(alg, key, new byte[8], data);
	}

	/** CBC encryption without padding; a 16-byte DESede key is used as K1 K2 K1. */
	private static byte[] crypt(String alg, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(alg + "/CBC/NoPadding");
			byte[] k = alg.equals("DESede") ? concat(key, Arrays.copyOf(key, 8)) : key;
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] pad(byte[] data) {
		byte[] p = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
		p[data.length] = (byte) 0x80;
		return p;
	}

	// ---------------------------------------------------------------- bytes

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static boolean startsWith(byte[] aid, byte[] prefix) {
		return prefix.length <= aid.length && Arrays.equals(Arrays.copyOf(aid, prefix.length), prefix);
	}

	static byte[] tlv(int tag, byte[] value) {
		byte[] t = tag > 0xFF ? new byte[] { (byte) (tag >> 8), (byte) tag } : new byte[] { (byte) tag };
		byte[] l = value.length < 0x80 ? new byte[] { (byte) value.length } : value.length < 0x100 ? new byte[] { (byte) 0x81, (byte) value.length }
				: new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length };
		return concat(t, l, value);
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.writeBytes(p);
		return out.toByteArray();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
