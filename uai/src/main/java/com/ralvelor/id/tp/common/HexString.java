package com.ralvelor.id.tp.common;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Immutable byte string shown as upper-case hex. Indices and lengths count bytes; every change
 * returns a new instance.
 */
public final class HexString {

	public static final HexString EMPTY = new HexString(new byte[0]);

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private final byte[] bytes;

	private HexString(byte[] bytes) {
		this.bytes = bytes;
	}

	public static HexString fromByte(byte b) {
		return new HexString(new byte[] { b });
	}

	public static HexString fromByteArray(byte[] bytes) {
		return new HexString(bytes.clone());
	}

	/**
	 * Parses hex text, white space allowed; returns null if the text is not an even number of hex
	 * digits.
	 */
	public static HexString fromString(String hex) {
		try {
			return new HexString(HEX.parseHex(hex.replaceAll("\\s", "")));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Minimal unsigned big-endian bytes, at least one.
	 */
	public static HexString fromInteger(int value) {
		byte[] b = BigInteger.valueOf(value & 0xFFFFFFFFL).toByteArray();
		return new HexString(b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
	}

	public static HexString fromFile(String path, boolean binary) throws IOException {
		return fromFile(new File(path), binary);
	}

	/**
	 * Reads the file as raw bytes, or with binary false as hex text.
	 */
	public static HexString fromFile(File file, boolean binary) throws IOException {
		byte[] data = Files.readAllBytes(file.toPath());
		if (binary) {
			return new HexString(data);
		}
		HexString res = fromString(new String(data, StandardCharsets.US_ASCII));
		if (res == null) {
			throw new IOException(file + " - File does not hold hex text");
		}
		return res;
	}

	public HexString append(HexString other) {
		byte[] res = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
		System.arraycopy(other.bytes, 0, res, bytes.length, other.bytes.length);
		return new HexString(res);
	}

	public HexString prepend(HexString other) {
		return other.append(this);
	}

	/**
	 * Overwrites the bytes from index on with the given ones.
	 */
	public HexString replaceAt(int index, HexString part) {
		byte[] res = Arrays.copyOf(bytes, Math.max(bytes.length, index + part.bytes.length));
		System.arraycopy(part.bytes, 0, res, index, part.bytes.length);
		return new HexString(res);
	}

	public HexString substring(int index) {
		return new HexString(Arrays.copyOfRange(bytes, index, bytes.length));
	}

	public int length() {
		return bytes.length;
	}

	public byte[] toByteArray() {
		return bytes.clone();
	}

	/**
	 * Big-endian unsigned value of the bytes.
	 */
	public int toInteger() {
		return new BigInteger(1, bytes).intValue();
	}

	@Override
	public HexString clone() {
		return this;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HexString && Arrays.equals(bytes, ((HexString) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return HEX.formatHex(bytes);
	}
}
