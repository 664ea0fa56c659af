// Stand-in for the card simulator device (not the project's code): see the class comment and README.
package com.ralvelor.id.stubs.simulator;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the card of the simulator device, written from the shell's callers: a plain
 * GlobalPlatform card with an ATR, SELECT by AID, SCP01, SCP02 or SCP03 (default test keys 40..4F,
 * key set version FF, C-MAC and C-ENC, R-MAC, SCP02 implicit opening on a C-MAC'd command), key sets that PUT KEY
 * (also RSA/ECC public keys) or STORE DATA (DGI) adds or replaces and DELETE removes, a card registry fed by
 * INSTALL (load, ROM package, install, registry update, extradition, personalization)/LOAD/DELETE/SET STATUS and read
 * by GET STATUS, a global CVM, and GET DATA for CPLC, card data, key information, the sequence counter and the
 * objects PUT DATA / STORE DATA wrote; logical channels (MANAGE CHANNEL), an answer to the identification SELECT, and a
 * short list of eUICC notifications.
 * SCP11 on an SCP03 card: see Scp11Support. It has no transport of its own, so any front end (JRCP, PC/SC) can drive it.
 */
public class SimulatedCard {
	public static final byte[] ATR = hex("3B8880010073C8400000900062");
	static final byte[] ISD_AID = hex("A000000003000000");
	static final byte[] KEY = hex("404142434445464748494A4B4C4D4E4F");
	static final int KVN = 0xFF, ISD = 0x80, APP = 0x40, ELF = 0x20;
	// CPLC: OS release date 2300 and level 0211, the card type CDTool recognises
	static final byte[] CPLC = Arrays.copyOf(hex("00000000000023000211"), 42), DIVERSIFICATION = new byte[10];
	// the identification SELECT, answered 6A82 with fabkey 00, patch 00, target 01, mask 01, customer 00000000, mask name, fuse 01, no ROM info
	static final byte[] IDENTIFY_AID = hex("A000000167413000FF"), IDENTIFICATION = concat(hex("0000010100000000"), "tools1".getBytes(), hex("01006A82"));

	static class Entry implements Serializable {
		byte[] aid;
		final int kind;
		byte state;
		byte[] privileges;
		Entry elf, sd;
		List<byte[]> modules = new ArrayList<>();
		final Map<Integer, byte[]> data = new LinkedHashMap<>();

		Entry(byte[] aid, int kind, int state, int privileges) {
			this.aid = aid;
			this.kind = kind;
			this.state = (byte) state;
			this.privileges = new byte[] { (byte) privileges, 0, 0 };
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

	final int scp;
	private final List<Entry> registry = new ArrayList<>();
	private final CrsAndElfSupport extra = new CrsAndElfSupport(registry);
	private final SecureRandom random = new SecureRandom();
	private Entry selected, loading, personalizing;
	/** What each logical channel (0-3) has selected, null while closed; selected is that of the command's channel. */
	private final Entry[] channels = new Entry[4];
	private int channel, sessionChannel;
	private ByteArrayOutputStream loadData;
	int sequenceCounter = 1, level, encCounter;
	byte[] sEnc, sMac, sDek, sRmac, hostChallenge, cardChallenge, lastMac, macChain, rmacChain, rmacInput;
	private final Map<Integer, byte[][]> keySets = new LinkedHashMap<>(Map.of(KVN, new byte[][] { KEY, KEY, KEY }));
	private final Map<Integer, byte[]> dataObjects = new LinkedHashMap<>();
	/** The pending eUICC notifications (BF2F templates), two to begin with. */
	private final List<byte[]> notifications = new ArrayList<>();
	/** Public key components (type, length, value ...) by key set version << 8 | key id. */
	final Map<Integer, byte[]> publicKeys = new LinkedHashMap<>();
	/** The data of the PUT KEY blocks before (P1 bit 8: more blocks follow), which the next block continues. */
	private byte[] chained = new byte[0];
	private byte[] pin;
	boolean authenticated, implicit, rmac, rmacAtEnd, cvmBlocked;
	private final Scp11Support scp11 = new Scp11Support(this);

	/**
	 * @param scp 1, 2 or 3, the secure channel protocol that INITIALIZE UPDATE opens
	 */
	public SimulatedCard(int scp) {
		this.scp = scp;
		registry.add(new Entry(ISD_AID, ISD, 0x0F, 0x9E));
		for (int seq = 1; seq <= 2; seq++)
			notifications.add(tlv(0xBF2F, concat(tlv(0x80, new byte[] { (byte) seq }), tlv(0x81, hex(seq == 1 ? "0780" : "0640")), tlv(0x0C, "localhost".getBytes()))));
		reset();
	}

	/** Power-on or reset: selects the ISD, closes the secure channel, returns the ATR. */
	public synchronized byte[] reset() {
		Arrays.fill(channels, null);
		channel = 0;
		selected = channels[0] = registry.get(0);
		closeSession();
		return ATR.clone();
	}

	/** Writes the persistent memory (registry, keys, data objects, PIN, sequence counter) as the simulator's memory dump. */
	synchronized void dump(OutputStream out) throws IOException {
		ObjectOutputStream o = new ObjectOutputStream(out);
		o.writeObject(new Object[] { new ArrayList<>(registry), new LinkedHashMap<>(keySets), new LinkedHashMap<>(dataObjects), pin, sequenceCounter, new LinkedHashMap<>(publicKeys) });
		o.flush();
	}

	/** Replaces the persistent memory with a dump written by dump(), then resets. */
	@SuppressWarnings("unchecked")
	synchronized void load(InputStream in) throws IOException, ClassNotFoundException {
		Object[] image = (Object[]) new ObjectInputStream(in).readObject();
		sequenceCounter = (Integer) image[4];
		registry.clear();
		registry.addAll((List<Entry>) image[0]);
		keySets.clear();
		keySets.putAll((Map<Integer, byte[][]>) image[1]);
		dataObjects.clear();
		dataObjects.putAll((Map<Integer, byte[]>) image[2]);
		pin = (byte[]) image[3];
		publicKeys.clear();
		if (image.length > 5) publicKeys.putAll((Map<Integer, byte[]>) image[5]);
		reset();
	}

	public synchronized byte[] transmit(byte[] apdu) {
		try {
			if (apdu.length < 4 || (apdu.length > 5 && apdu.length < 5 + (apdu[4] & 0xFF))) throw new StatusWord(0x6700);
			byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
			if (apdu[1] == (byte) 0xA4 && Arrays.equals(data, IDENTIFY_AID)) return IDENTIFICATION.clone();
			if ((selected = channels[channel = apdu[0] & 0x03]) == null) throw new StatusWord(0x6881); // channel not open
			boolean macResponse = rmac || rmacAtEnd && apdu[1] == 0x78; // BEGIN R-MAC and EXTERNAL AUTHENTICATE turn it on after their own response
			byte[] response = process(apdu, data);
			return concat(macResponse && (rmac || apdu[1] == 0x78) ? responseMac(response) : response, new byte[] { (byte) 0x90, 0x00 }); // not after a new session
		} catch (StatusWord e) {
			return new byte[] { (byte) (e.sw >> 8), (byte) e.sw };
		} catch (IndexOutOfBoundsException e) {
			return new byte[] { 0x67, 0x00 };
		}
	}

	private byte[] process(byte[] apdu, byte[] data) {
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		if (ins == 0xA4) return select(p1, data);
		if (ins == 0x70) return manageChannel(p1, p2);
		if (selected == extra.crs) return extra.process(ins, p1, p2, data);
		if (selected.kind != ISD) throw new StatusWord(0x6D00);
		if ((ins == 0x82 || ins == 0x88) && (apdu[0] & 0x04) == 0 && data.length > 0 && data[0] == (byte) 0xA6) return scp11.authenticate(ins == 0x82, p1, p2, data);
		if ((apdu[0] & 0x04) != 0 && (!authenticated || (level & 1) != 0)) {
			data = unwrap(apdu, data);
		} else if (ins == 0x82 || (ins != 0x50 && authenticated && (level & 1) != 0)) {
			throw new StatusWord(0x6982);
		}
		rmacInput = concat(new byte[] { (byte) (apdu[0] & 0xF8), apdu[1], apdu[2], apdu[3], (byte) data.length }, data);
		if (ins == 0x50) return initializeUpdate(p1, data);
		if (ins == 0x82) return externalAuthenticate(p1, data);
		if (ins == 0x2A || ins == 0xCA && (p1 << 8 | p2) == 0xBF21) return scp11.process(ins, p1, p2, data);
		if (ins == 0xCA) return getData(p1 << 8 | p2);
		if (!authenticated && (ins == 0xF2 || ins == 0xE6 || ins == 0xE8 || ins == 0xE4 || ins == 0xD8 || ins == 0xE2 || ins == 0xDA || ins == 0xF0 || ins == 0x24 || ins == 0x7A || ins == 0x78)) throw new StatusWord(0x6982);
		switch (ins) {
		case 0xD8: return putKey(p1, p2, data);
		case 0xE2: return storeData(p1, data);
		case 0xDA: dataObjects.put(p1 << 8 | p2, data); return isdAid();
		case 0xF0: return setStatus(p1, p2, data);
		case 0x24: return p1 == 0 ? changePin(p2, data) : p1 == 1 ? cvmUpdate(p2, data) : cvmBlock(p1, p2);
		case 0x7A: // BEGIN R-MAC SESSION (SCP02; SCP03 sets R-MAC in EXTERNAL AUTHENTICATE): P1 10 R-MACs every response, 00 only END's
		case 0x78: // END R-MAC SESSION: its response carries the last R-MAC
			if (scp != 2) throw new StatusWord(0x6D00);
			rmac = ins == 0x7A && (rmac || (p1 & 0x10) != 0);
			rmacAtEnd = ins == 0x7A;
			return new byte[0];
		case 0xF2: return getStatus(p1, p2, data);
		case 0xE6: return install(p1, p2, data);
		case 0xE8: return load(p1, data);
		case 0xE4: return delete(p2, data);
		case 0xEA: return extra.manageElfUpgrade(p1, data, authenticated);
		default: throw new StatusWord(0x6D00);
		}
	}

	private byte[] select(int p1, byte[] aid) {
		if (p1 != 0x04) throw new StatusWord(0x6A86);
		Entry found = aid.length == 0 ? registry.get(0) : Arrays.equals(aid, CrsAndElfSupport.CRS_AID) ? extra.crs : null;
		for (Entry e : registry) {
			if (found == null && e.kind != ELF && (e.kind == ISD || (e.state & 0x87) == 0x07) && startsWith(e.aid, aid)) found = e; // selectable, not locked
		}
		if (found == null) throw new StatusWord(0x6A82);
		selected = channels[channel] = found;
		if (channel == sessionChannel) closeSession(); // the session of this channel
		return tlv(0x6F, concat(tlv(0x84, found.aid), tlv(0xA5, tlv(0x9F65, new byte[] { (byte) 0xFF }))));
	}

	/** MANAGE CHANNEL: P1 00 opens the first free logical channel with the ISD selected, P1 80 closes channel P2. */
	private byte[] manageChannel(int p1, int p2) {
		if (p1 == 0x80) {
			if (p2 < 1 || p2 > 3 || channels[p2] == null) throw new StatusWord(0x6881);
			channels[p2] = null;
			if (p2 == sessionChannel) closeSession();
			return new byte[0];
		}
		for (int c = 1; c < channels.length; c++) {
			if (channels[c] == null) {
				channels[c] = registry.get(0);
				return new byte[] { (byte) c };
			}
		}
		throw new StatusWord(0x6A81);
	}

	/** Closes the secure channel session; a new one belongs to the current logical channel. */
	void closeSession() {
		sessionChannel = channel;
		sEnc = sMac = sDek = sRmac = hostChallenge = lastMac = null;
		personalizing = null;
		macChain = new byte[16];
		rmacChain = new byte[8];
		level = 0;
		authenticated = implicit = rmac = rmacAtEnd = false;
	}

	/** Checks the C-MAC at the end of the data field and returns the data without it. */
	private byte[] unwrap(byte[] apdu, byte[] data) {
		if (sMac == null && scp == 2 && hostChallenge == null) openImplicit();
		if (sMac == null || data.length < 8) throw new StatusWord(0x6982);
		byte[] body = Arrays.copyOf(data, data.length - 8), mac = Arrays.copyOfRange(data, data.length - 8, data.length);
		byte[] header = { apdu[0], apdu[1], apdu[2], apdu[3], (byte) data.length };
		boolean ok, enc = (level & 2) != 0 && body.length > 0;
		if (scp == 3) {
			header[0] = (byte) ((apdu[0] & 0xF0 & 0xF7) | 0x04);
			byte[] chain = cmac(sMac, concat(macChain, header, body));
			ok = Arrays.equals(Arrays.copyOf(chain, 8), mac);
			if (ok) macChain = chain;
			if (ok && enc) {
				byte[] counter = new byte[16];
				counter[14] = (byte) (encCounter >> 8);
				counter[15] = (byte) encCounter++;
				body = unpad(cipher(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", sEnc, cipher(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", sEnc, null, counter), body));
			}
		} else {
			if (enc) body = cipher(Cipher.DECRYPT_MODE, "DESede/CBC/NoPadding", sEnc, new byte[8], body);
			if (enc) body = scp == 1 ? Arrays.copyOfRange(body, 1, 1 + (body[0] & 0xFF)) : unpad(body); // SCP01: Lc first
			header[0] = (byte) (apdu[0] & (implicit ? 0xF8 : 0xFC)); // implicit (0A/0B/1A/1B): MAC over the unmodified header
			header[4] = (byte) (body.length + (implicit ? 0 : 8));
			byte[] input = pad(concat(header, body)), full = scp == 1 ? crypt("DESede", sMac, lastMac != null ? lastMac : new byte[8], input) : null;
			ok = scp == 1 ? Arrays.equals(mac, Arrays.copyOfRange(full, full.length - 8, full.length)) : Arrays.equals(mac, retailMac(sMac, new byte[8], input))
					|| (lastMac != null && Arrays.equals(mac, retailMac(sMac, crypt("DES", Arrays.copyOf(sMac, 8), lastMac), input)))
					|| (implicit && Arrays.equals(mac, retailMac(sMac, lastMac, input)));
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
		int kvn = p1 != 0 ? p1 : keySets.keySet().iterator().next();
		byte[][] keys = keySets.get(kvn);
		if (keys == null || Arrays.asList(keys).contains(null)) throw new StatusWord(0x6A88);
		closeSession();
		hostChallenge = data;
		byte[] head = concat(DIVERSIFICATION, new byte[] { (byte) kvn, (byte) scp });
		if (scp == 3) {
			cardChallenge = randomBytes(8);
			sEnc = kdf(keys[0], 0x04, 128);
			sMac = kdf(keys[1], 0x06, 128);
			sRmac = kdf(keys[1], 0x07, 128);
			sDek = keys[2];
			return concat(head, new byte[1], cardChallenge, kdf(sMac, 0x00, 64));
		}
		if (scp == 1) {
			cardChallenge = randomBytes(8);
			byte[] d = concat(Arrays.copyOfRange(cardChallenge, 4, 8), Arrays.copyOf(data, 4), Arrays.copyOf(cardChallenge, 4), Arrays.copyOfRange(data, 4, 8));
			sEnc = cipher(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", keys[0], null, d);
			sMac = cipher(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", keys[1], null, d);
			sDek = keys[2];
			return concat(head, cardChallenge, cryptogram(hostChallenge, cardChallenge));
		}
		cardChallenge = concat(new byte[] { (byte) (sequenceCounter >> 8), (byte) sequenceCounter }, randomBytes(6));
		scp02SessionKeys(keys);
		return concat(head, cardChallenge, cryptogram(hostChallenge, cardChallenge));
	}

	/** SCP02 session keys from the static keys and the sequence counter. */
	private void scp02SessionKeys(byte[][] keys) {
		byte[] counter = { (byte) (sequenceCounter >> 8), (byte) sequenceCounter };
		sEnc = crypt("DESede", keys[0], concat(new byte[] { 0x01, (byte) 0x82 }, counter, new byte[12]));
		sMac = crypt("DESede", keys[1], concat(new byte[] { 0x01, 0x01 }, counter, new byte[12]));
		sRmac = crypt("DESede", keys[1], concat(new byte[] { 0x01, 0x02 }, counter, new byte[12]));
		sDek = crypt("DESede", keys[2], concat(new byte[] { 0x01, (byte) 0x81 }, counter, new byte[12]));
	}

	/** SCP02 implicit opening: keys of the first key set, the ICVs are the MACs of the selected AID; the counter moves on. */
	private void openImplicit() {
		scp02SessionKeys(keySets.values().iterator().next());
		lastMac = retailMac(sMac, new byte[8], pad(selected.aid));
		rmacChain = retailMac(sRmac, new byte[8], pad(selected.aid));
		authenticated = implicit = true;
		sessionChannel = channel;
		level = 1;
		sequenceCounter++;
	}

	/** R-MAC (SCP02: over the plain command and the response, chained; SCP03: over the C-MAC chain and the response, R-ENC first at level 33). */
	private byte[] responseMac(byte[] response) {
		byte[] sw = { (byte) 0x90, 0x00 };
		if (scp == 2) {
			rmacChain = retailMac(sRmac, rmacChain, pad(concat(rmacInput, new byte[] { (byte) response.length }, response, sw)));
			return concat(response, rmacChain);
		}
		if (level == 0x33 && response.length > 0) {
			byte[] counter = new byte[16];
			counter[0] = (byte) 0x80;
			counter[14] = (byte) ((encCounter - 1) >> 8);
			counter[15] = (byte) (encCounter - 1);
			response = cipher(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", sEnc, cipher(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", sEnc, null, counter), pad(response, 16));
		}
		return concat(response, Arrays.copyOf(cmac(sRmac, concat(macChain, response, sw)), 8));
	}

	private byte[] externalAuthenticate(int p1, byte[] data) {
		if (hostChallenge == null || authenticated) throw new StatusWord(0x6985);
		byte[] expected = scp == 3 ? kdf(sMac, 0x01, 64) : cryptogram(cardChallenge, hostChallenge);
		boolean levelOk = Arrays.asList(0, 1, 3, 0x10, 0x11, 0x13).contains(p1) || (scp == 3 && p1 == 0x33);
		if (!levelOk || !Arrays.equals(expected, data)) {
			closeSession();
			throw new StatusWord(levelOk ? 0x6300 : 0x6A86);
		}
		rmac = (p1 & 0x10) != 0 && scp != 1;
		hostChallenge = null;
		authenticated = true;
		level = p1;
		encCounter = 1;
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
					tlv(0x63, tlv(0x06, concat(oid, hex("03")))), tlv(0x64, tlv(0x06, concat(oid, scp == 3 ? hex("040300") : scp == 1 ? hex("040105") : hex("040215")))))));
		case 0x00E0:
			ByteArrayOutputStream keys = new ByteArrayOutputStream();
			for (Map.Entry<Integer, byte[][]> set : keySets.entrySet())
				for (int id = 1; id <= 3; id++)
					if (set.getValue()[id - 1] != null) keys.writeBytes(tlv(0xC0, new byte[] { (byte) id, set.getKey().byteValue(), (byte) (scp == 3 ? 0x88 : 0x80), (byte) set.getValue()[id - 1].length }));
			publicKeys.forEach((ref, c) -> {
				ByteArrayOutputStream info = new ByteArrayOutputStream();
				info.writeBytes(new byte[] { ref.byteValue(), (byte) (ref >> 8) });
				for (int i = 0; i < c.length; i += 3 + ((c[i + 1] & 0xFF) << 8 | c[i + 2] & 0xFF)) info.writeBytes(new byte[] { c[i], c[i + 2] });
				keys.writeBytes(tlv(0xC0, info.toByteArray()));
			});
			return tlv(0xE0, keys.toByteArray());
		default:
			if (!dataObjects.containsKey(tag)) throw new StatusWord(0x6A88);
			return tlv(tag, dataObjects.get(tag));
		}
	}

	/**
	 * PUT KEY: keys under the DEK (session DEK for SCP02, static for SCP03), checked against their check values; public key
	 * components (types A0 and up) in clear; P1 0 adds, else replaces set P1 (bit 8: more blocks follow, their data
	 * is taken together with the last block's).
	 */
	private byte[] putKey(int p1, int p2, byte[] data) {
		data = concat(chained, data);
		chained = (p1 & 0x80) != 0 ? data : new byte[0];
		if (chained.length > 0) return new byte[0];
		int kvn = data[0] & 0xFF, id = p2 & 0x7F;
		if (kvn == 0 || kvn > 0x7F || (p1 == 0 ? keySets.containsKey(kvn) : !keySets.containsKey(p1))) throw new StatusWord(p1 == 0 ? 0x6A80 : 0x6A88);
		byte[][] set = p1 == 0 ? new byte[3][] : keySets.get(p1).clone();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(kvn);
		for (int i = 1; i < data.length; id++) {
			if ((data[i] & 0xFF) >= 0xA0 && data[i] != (byte) 0xFF) {
				i = putPublicKey(kvn << 8 | id, data, i);
				continue;
			}
			boolean aes = data[i] == (byte) 0x88, lengthByte = aes || scp == 3;
			int len = data[i + 1] & 0xFF, keyLength = lengthByte ? data[i + 2] & 0xFF : len;
			i += lengthByte ? 3 : 2;
			byte[] enc = Arrays.copyOfRange(data, i, i += lengthByte ? len - 1 : len);
			byte[] key = Arrays.copyOf(cipher(Cipher.DECRYPT_MODE, scp == 3 ? "AES/ECB/NoPadding" : "DESede/ECB/NoPadding", sDek, null, enc), keyLength);
			byte[] kcv = checkValue(key, aes);
			if (id < 1 || id > 3 || data[i] != 3 || !Arrays.equals(kcv, Arrays.copyOfRange(data, i + 1, i + 4))) throw new StatusWord(0x6A80);
			i += 4;
			set[id - 1] = key;
			out.writeBytes(kcv);
		}
		if (p1 != 0) keySets.remove(p1);
		keySets.put(kvn, set);
		return out.toByteArray();
	}

	/**
	 * Reads the components of one public key from data[i] on (BER length, or a plain byte up to FF; optional empty check
	 * value; the shell sends the exponent right after the modulus A1 without its type A0) and stores them.
	 */
	private int putPublicKey(int ref, byte[] data, int i) {
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		for (int type = 0; i < data.length && ((data[i] & 0xFF) >= 0xA0 && data[i] != (byte) 0xFF || type == 0xA1);) {
			type = type == 0xA1 && (data[i] & 0xFF) < 0xA0 ? 0xA0 : data[i++] & 0xFF;
			int len = data[i++] & 0xFF;
			if (len == 0x81) len = data[i++] & 0xFF;
			else if (len == 0x82) len = (data[i++] & 0xFF) << 8 | data[i++] & 0xFF;
			if (len == 0 || i + len > data.length) throw new StatusWord(0x6A80);
			key.writeBytes(concat(new byte[] { (byte) type, (byte) (len >> 8), (byte) len }, Arrays.copyOfRange(data, i, i += len)));
			if (i < data.length && data[i] == 0) i++; // no check value
		}
		publicKeys.put(ref, key.toByteArray());
		return i;
	}

	/** STORE DATA: BER-TLV data (P1 format bits 10) goes into the data objects that GET DATA reads (or those of the application under personalization, until the last block); other formats are taken as they are. */
	private byte[] storeData(int p1, byte[] data) {
		if ((p1 & 0x18) == 0x10 && data.length > 1 && data[0] == (byte) 0xBF && (data[1] == 0x28 || data[1] == 0x30)) return notifications(data);
		if (data.length > 2 && data[0] == 0x4F && (data[1] & 0xFF) + 2 == data.length) p1 |= 0x10; // a lone 4F TLV (the ISD's AID) is BER-TLV
		for (int i = 0; (p1 & 0x18) == 0x10 && i < data.length;) {
			int tag = data[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) tag = tag << 8 | data[i++] & 0xFF;
			int len = data[i] == (byte) 0x81 ? data[++i] & 0xFF : data[i] & 0xFF;
			(personalizing != null ? personalizing.data : dataObjects).put(tag, Arrays.copyOfRange(data, ++i, i += len));
		}
		if ((p1 & 0x18) != 0x10) storeDgis(data);
		if ((p1 & 0x80) != 0) personalizing = null;
		return isdAid();
	}

	/**
	 * eUICC notifications in STORE DATA: BF28 lists the pending ones (BF28 { A0 { BF2F { 80 sequence number, 81 event,
	 * 0C address } ... } }), BF30 { 80 sequence number } removes one (BF30 { 80 result: 00 removed, 01 none such }).
	 */
	private byte[] notifications(byte[] request) {
		if (request[1] == 0x28) return tlv(0xBF28, tlv(0xA0, concat(notifications.toArray(new byte[0][]))));
		byte[] seq = Scp11Support.find(Scp11Support.find(request, 0xBF30), 0x80);
		boolean removed = notifications.removeIf(n -> Arrays.equals(Scp11Support.find(Scp11Support.find(n, 0xBF2F), 0x80), seq));
		return tlv(0xBF30, tlv(0x80, new byte[] { (byte) (removed ? 0 : 1) }));
	}

	/** Data object 4F is the ISD's AID. */
	private byte[] isdAid() {
		if (dataObjects.containsKey(0x4F)) registry.get(0).aid = dataObjects.get(0x4F);
		return new byte[0];
	}

	/**
	 * DGI-coded STORE DATA: 8F01 (three DES keys under the DEK) with 7F01 (set to replace or 0, new set, type, check values)
	 * or 00B9 (key templates) with an 8113 per key store a key set, 9102 (1024-bit modulus, exponent) the DAP key 73/1;
	 * other DGIs become data objects. DGI 0000 ends.
	 */
	private void storeDgis(byte[] data) {
		byte[] keys = null, templates = null;
		List<byte[]> encrypted = new ArrayList<>();
		for (int i = 0; i + 3 <= data.length;) {
			int dgi = (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF, len = data[i + 2] & 0xFF;
			if (dgi == 0) break;
			if ((i += 3) + len > data.length) throw new StatusWord(0x6A80);
			byte[] v = Arrays.copyOfRange(data, i, i += len);
			if (dgi == 0x8F01) keys = v;
			else if (dgi == 0x00B9 && i + 1 < data.length && data[i] == (byte) 0x81 && data[i + 1] == 0x13) templates = v; // key templates when keys follow
			else if (dgi == 0x8113) encrypted.add(v);
			else if (dgi == 0x7F01 && keys != null && keys.length == 48 && len == 12) storeKeySet(keys, v);
			else if (dgi == 0x9102 && len > 128) publicKeys.put(0x73 << 8 | 1, concat(new byte[] { (byte) 0xA1, 0, (byte) 128 }, Arrays.copyOf(v, 128),
					new byte[] { (byte) 0xA0, 0, (byte) (len - 128) }, Arrays.copyOfRange(v, 128, len)));
			else if (dgi == 0x7F21) scp11.certificate = Scp11Support.find(v, 0x7F21);
			else (personalizing != null ? personalizing.data : dataObjects).put(dgi, v);
		}
		if (templates != null) storeTemplateKeySet(templates, encrypted);
	}

	/**
	 * A key set from B9 templates (80 type, 82 key id, 83 key set version, 84 check value; one per key) and the keys under
	 * the DEK in the same order: adds the set or replaces the one of that version.
	 */
	private void storeTemplateKeySet(byte[] templates, List<byte[]> encrypted) {
		byte[][] set = new byte[3][];
		int kvn = 0;
		for (int t = 0, k = 0; t + 2 <= templates.length && k < encrypted.size(); t += 2 + (templates[t + 1] & 0xFF), k++) {
			byte[] b9 = Arrays.copyOfRange(templates, t + 2, t + 2 + (templates[t + 1] & 0xFF)), type = Scp11Support.find(b9, 0x80),
					id = Scp11Support.find(b9, 0x82), version = Scp11Support.find(b9, 0x83);
			if (type == null || id == null || version == null || id[0] < 1 || id[0] > 3) throw new StatusWord(0x6A80);
			byte[] key = cipher(Cipher.DECRYPT_MODE, scp == 3 ? "AES/ECB/NoPadding" : "DESede/ECB/NoPadding", sDek, null, encrypted.get(k));
			if (!Arrays.equals(checkValue(key, type[0] == (byte) 0x88), Scp11Support.find(b9, 0x84))) throw new StatusWord(0x6A80);
			set[id[0] - 1] = key;
			kvn = version[0] & 0xFF;
		}
		if (kvn == 0 || kvn > 0x7F || Arrays.asList(set).contains(null)) throw new StatusWord(0x6A80);
		keySets.put(kvn, set);
	}

	private void storeKeySet(byte[] encrypted, byte[] info) {
		int replace = info[0] & 0xFF, kvn = info[1] & 0xFF;
		if (kvn == 0 || kvn > 0x7F || (replace == 0 ? keySets.containsKey(kvn) : !keySets.containsKey(replace))) throw new StatusWord(replace == 0 ? 0x6A80 : 0x6A88);
		byte[][] set = new byte[3][];
		for (int k = 0; k < 3; k++) {
			set[k] = cipher(Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding", sDek, null, Arrays.copyOfRange(encrypted, 16 * k, 16 * k + 16));
			if (!Arrays.equals(checkValue(set[k], false), Arrays.copyOfRange(info, 3 + 3 * k, 6 + 3 * k))) throw new StatusWord(0x6A80);
		}
		keySets.remove(replace);
		keySets.put(kvn, set);
	}

	private static byte[] checkValue(byte[] key, boolean aes) {
		return Arrays.copyOf(aes ? cipher(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, hex("01010101010101010101010101010101"))
				: cipher(Cipher.ENCRYPT_MODE, "DESede/ECB/NoPadding", key, null, new byte[8]), 3);
	}

	/** CHANGE/UNBLOCK PIN: the global PIN block (2N, digits, F-padded) under the DEK sets PIN and retry limit P2; no data (unblock) needs a PIN set. */
	private byte[] changePin(int limit, byte[] data) {
		if (data.length > 0) {
			byte[] block = cipher(Cipher.DECRYPT_MODE, "DESede/ECB/NoPadding", sDek, null, data);
			int digits = block[0] & 0x0F;
			if ((block[0] & 0xF0) != 0x20 || digits < 1 || (digits + 1) / 2 >= block.length) throw new StatusWord(0x6A80);
			pin = concat(new byte[] { (byte) limit }, Arrays.copyOfRange(block, 0, 1 + (digits + 1) / 2));
		} else if (pin == null) throw new StatusWord(0x6985);
		return new byte[0];
	}

	/** CVM update (P1 01): P2 bit 7 sets the try limit (low nibble), bit 6 a new CVM (format, length, value, FF padding; CBC under the DEK). */
	private byte[] cvmUpdate(int p2, byte[] data) {
		if ((p2 & 0x40) != 0) {
			if (data.length != 16) throw new StatusWord(0x6700);
			byte[] block = cipher(Cipher.DECRYPT_MODE, "DESede/CBC/NoPadding", sDek, new byte[8], data);
			if (block[1] < 4 || block[1] > 12) throw new StatusWord(0x6A80);
			pin = concat(new byte[] { (byte) (pin != null ? pin[0] : 3) }, Arrays.copyOf(block, 2 + block[1]));
		} else if (pin == null) throw new StatusWord(0x6985);
		if ((p2 & 0x80) != 0) pin[0] = (byte) (p2 & 0x0F);
		return new byte[0];
	}

	/** CVM block (P1 02, P2 80) or unblock (P2 00): needs a CVM in the other state. */
	private byte[] cvmBlock(int p1, int p2) {
		if (p1 != 2 || (p2 & 0x7F) != 0) throw new StatusWord(0x6A86);
		if (pin == null || cvmBlocked == (p2 == 0x80)) throw new StatusWord(0x6985);
		cvmBlocked = p2 == 0x80;
		return new byte[0];
	}

	/** SET STATUS: P1 80 sets the card life cycle state (the ISD's), 40 that of the application or SD named in the data (P2 bit 8 locks it), 60 that of an SD and its applications. */
	private byte[] setStatus(int p1, int p2, byte[] aid) {
		Entry e = p1 == 0x80 ? registry.get(0) : find(aid);
		if (e == null || e.kind == ELF || (e.kind == ISD) != (p1 == 0x80) || (p1 == 0x60 && (e.privileges[0] & 0x80) == 0)) throw new StatusWord(0x6A88);
		if (p1 == 0x80 && Arrays.binarySearch(new int[] { 0x01, 0x07, 0x0F, 0x7F, 0xFF }, p2) < 0) throw new StatusWord(0x6A80);
		for (Entry a : registry)
			if (a == e || (p1 == 0x60 && a.sd == e && a.kind == APP)) a.state = (byte) (p1 != 0x80 && (p2 & 0x80) != 0 ? a.state | 0x80 : p2);
		return new byte[0];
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
				t.writeBytes(concat(tlv(0x4F, e.aid), tlv(0x9F70, new byte[] { e.state }), tlv(0xC5, e.privileges)));
				if (e.elf != null) t.writeBytes(tlv(0xC4, e.elf.aid));
				if (p1 == 0x10) for (byte[] m : e.modules) t.writeBytes(tlv(0x84, m));
				if (e.kind != ISD) t.writeBytes(tlv(0xCC, (e.sd != null ? e.sd : registry.get(0)).aid));
				out.writeBytes(tlv(0xE3, t.toByteArray()));
			} else {
				out.writeBytes(concat(new byte[] { (byte) e.aid.length }, e.aid, new byte[] { e.state, e.privileges[0] }));
				if (p1 == 0x10) {
					out.write(e.modules.size());
					for (byte[] m : e.modules) out.writeBytes(concat(new byte[] { (byte) m.length }, m));
				}
			}
		}
		if (out.size() == 0) throw new StatusWord(0x6A88);
		return out.toByteArray();
	}

	/**
	 * P2 03 ends a combined INSTALL [for load, install and make selectable] (P1 0E): its data installs. A load with load
	 * parameter 35 (ROM package id) registers the ROM package at once. P1 10/40/50: extradition and registry update
	 * (new SD, new privileges), 20: personalization (the next STORE DATA go to the application).
	 */
	private byte[] install(int p1, int p2, byte[] data) {
		List<byte[]> f = new ArrayList<>();
		for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF)) f.add(Arrays.copyOfRange(data, i + 1, i + 1 + (data[i] & 0xFF)));
		if ((p1 & 0x02) != 0 && p2 != 0x03) {
			if (find(f.get(0)) != null) throw new StatusWord(0x6985);
			loading = new Entry(f.get(0), ELF, 0x01, 0);
			loading.sd = securityDomain(f.get(1));
			loadData = new ByteArrayOutputStream();
			if (f.get(3).length == 3 && f.get(3)[0] == 0x35) {
				registry.add(loading);
				loading = null;
			}
		} else if ((p1 & 0x70) != 0 && (p1 & 0x0E) == 0) {
			Entry app = f.get(2).length == 0 && p1 >= 0x40 ? registry.get(0) : find(f.get(2));
			if (app == null || (p1 == 0x20 && (app.kind != APP || app.sd != null || (app.state & 0x80) != 0))) throw new StatusWord(0x6A88);
			if ((p1 & 0x10) != 0) {
				if (app.kind == ISD) throw new StatusWord(0x6985);
				app.sd = securityDomain(f.get(0));
			}
			if (p1 >= 0x40 && f.get(3).length > 0) app.privileges = Arrays.copyOf(f.get(3), 3);
			if (p1 == 0x20) personalizing = app;
		} else if ((p1 & 0x04) != 0) {
			Entry elf = find(f.get(0));
			if (elf == null || elf.kind != ELF || (!elf.modules.isEmpty() && elf.modules.stream().noneMatch(m -> Arrays.equals(m, f.get(1))))) throw new StatusWord(0x6A88);
			byte[] aid = f.get(2).length > 0 ? f.get(2) : f.get(1);
			if (find(aid) != null) throw new StatusWord(0x6A80);
			Entry app = new Entry(aid, APP, (p1 & 0x08) != 0 ? 0x07 : 0x03, 0);
			app.privileges = Arrays.copyOf(f.get(3), 3);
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
		if (data.length == 3 && data[0] == (byte) 0xD2) {
			if (keySets.size() == 1 || keySets.remove(data[2] & 0xFF) == null) throw new StatusWord(0x6A88); // the last key set stays
			publicKeys.keySet().removeIf(ref -> ref >> 8 == (data[2] & 0xFF));
			return new byte[1];
		}
		if (data.length < 2 || data[0] != 0x4F) throw new StatusWord(0x6A80);
		Entry e = find(Arrays.copyOfRange(data, 2, 2 + data[1]));
		if (e == null) throw new StatusWord(0x6A88);
		List<Entry> gone = new ArrayList<>(List.of(e));
		registry.stream().filter(a -> a.elf == e).forEach(gone::add);
		if (e.kind == ISD || (gone.size() > 1 && (p2 & 0x80) == 0)) throw new StatusWord(0x6985);
		registry.removeAll(gone);
		return new byte[1];
	}

	/** The SD an AID names (null for the ISD or no AID); 6A88 if it names no SD. */
	private Entry securityDomain(byte[] aid) {
		Entry sd = aid.length == 0 ? registry.get(0) : find(aid);
		if (sd == null || (sd.privileges[0] & 0x80) == 0) throw new StatusWord(0x6A88);
		return sd.kind == ISD ? null : sd;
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
	private static byte[] retailMac(byte[] key, byte[] icv, byte[] input) {
		byte[] chain = icv;
		if (input.length > 8) {
			byte[] c = crypt("DES", Arrays.copyOf(key, 8), icv, Arrays.copyOf(input, input.length - 8));
			chain = Arrays.copyOfRange(c, c.length - 8, c.length);
		}
		return crypt("DESede", key, chain, Arrays.copyOfRange(input, input.length - 8, input.length));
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

	static byte[] cmac(byte[] key, byte[] data) {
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

	/** CBC encryption without padding. */
	private static byte[] crypt(String alg, byte[] key, byte[] iv, byte[] data) {
		return cipher(Cipher.ENCRYPT_MODE, alg + "/CBC/NoPadding", key, iv, data);
	}

	/** A 16-byte DESede key is used as K1 K2 K1; a null iv for ECB. Data it can't take (a wrong length) is answered 6A80. */
	private static byte[] cipher(int mode, String transformation, byte[] key, byte[] iv, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			String alg = transformation.substring(0, transformation.indexOf('/'));
			byte[] k = alg.equals("DESede") ? concat(key, Arrays.copyOf(key, 8)) : key;
			if (iv == null) cipher.init(mode, new SecretKeySpec(k, alg));
			else cipher.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new StatusWord(0x6A80);
		}
	}

	/** Removes the 80 00.. padding. */
	private static byte[] unpad(byte[] data) {
		int n = data.length - 1;
		while (n > 0 && data[n] == 0) n--;
		if (n < 0 || data[n] != (byte) 0x80) throw new StatusWord(0x6A80);
		return Arrays.copyOf(data, n);
	}

	private static byte[] pad(byte[] data) {
		return pad(data, 8);
	}

	private static byte[] pad(byte[] data, int block) {
		byte[] p = Arrays.copyOf(data, (data.length / block + 1) * block);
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
