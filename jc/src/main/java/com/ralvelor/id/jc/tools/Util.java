package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.TlvGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Static helpers for hex text, byte arrays and numbers; hex text is upper case without separators.
 */
public final class Util
{
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	public static final String LFCR = System.lineSeparator();

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private Util() {}

	/** Null for a null array. */
	public static String byteArrayToHexString(byte[] b) {
		return b == null ? null : HEX.formatHex(b);
	}

	public static String byteArrayToHexString(byte[] b, int off, int len) {
		return b == null ? null : HEX.formatHex(b, off, off + len);
	}

	public static String byteToHexString(byte b) {
		return HEX.toHexDigits(b);
	}

	public static String toHexString(byte[] b, int off, int len, boolean lowerCase, String sep) {
		String s = HexFormat.ofDelimiter(sep).formatHex(b, off, off + len);
		return lowerCase ? s : s.toUpperCase();
	}

	/** Hex dump, bytes separated by a blank when spaced. */
	public static String ppHexString(byte[] b, int off, int len, boolean spaced) {
		return toHexString(b, off, len, false, spaced ? " " : "");
	}

	/** Null for null, odd-length or non-hex text. */
	public static byte[] hexStringToByteArray(String s) {
		if (s == null) return null;
		try {
			return HexFormat.of().parseHex(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static byte[] hexStringToByteArray(String s, int start, int nDigits) {
		return s == null ? null : hexStringToByteArray(s.substring(start, start + nDigits));
	}

	/** Throws IllegalArgumentException for text that is not hex. */
	public static byte[] toByteArray(String s) {
		return HexFormat.of().parseHex(s);
	}

	public static byte hexStringToByte(String s) {
		int v = Integer.parseInt(s, 16);
		if (v < 0 || v > 0xFF) throw new NumberFormatException("not a byte: " + s);
		return (byte) v;
	}

	public static String byteArrayToAsciiString(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.US_ASCII);
	}

	public static boolean compareBytes(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}

	public static boolean compareBytes(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return arraycompare(a, aOff, b, bOff, len) == 0;
	}

	/** 0 when the ranges are equal, else the sign of the first unsigned difference; b may end early. */
	public static int arraycompare(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return Arrays.compareUnsigned(a, aOff, aOff + len, b, bOff, bOff + Math.min(len, b.length - bOff));
	}

	public static byte[] arraySlice(byte[] b, int off, int len) {
		return Arrays.copyOfRange(b, off, off + len);
	}

	public static byte[] concatByteArray(byte[] a, byte[] b) {
		return org.bouncycastle.util.Arrays.concatenate(a, b);
	}

	/** Tag, BER length, value. */
	public static byte[] createTLV(byte tag, byte[] value) {
		return TlvGenerator.getTlvFormat(tag, value);
	}

	/** Big-endian. */
	public static short byteToShort(byte[] b, int off) {
		return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	public static short[] byteToShort(byte[] b, int off, int count) {
		short[] s = new short[count];
		for (int i = 0; i < count; i++) s[i] = byteToShort(b, off + 2 * i);
		return s;
	}

	public static byte[] shortToByte(short v) {
		return new byte[] {(byte) (v >> 8), (byte) v};
	}

	/** Big-endian value of the first len bytes. */
	public static int convertByteArrayToInt(byte[] b, int len) {
		return (int) byteArrayToLong(Arrays.copyOf(b, len));
	}

	public static long byteArrayToLong(byte[] b) {
		long v = 0;
		for (byte x : b) v = (v << 8) | (x & 0xFF);
		return v;
	}

	/** Leading decimal number of a wait time such as "10", "5ms" or "100us"; 0 when there is none. */
	public static int extractTime(String s) {
		int i = 0;
		while (s != null && i < s.length() && Character.isDigit(s.charAt(i))) i++;
		return i == 0 ? 0 : Integer.parseInt(s.substring(0, i));
	}

	/** Microseconds in s, rounded up to whole milliseconds. */
	public static int convertMicroToMilli(String s) {
		return (extractTime(s) + 999) / 1000;
	}

	/** The whole array shifted left by one bit. */
	public static byte[] shiftLeftOneBit(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) ((b[i] << 1) | (i + 1 < b.length ? (b[i + 1] & 0xFF) >>> 7 : 0));
		return r;
	}

	/** The most significant bit of the array: 0 or 0x80. */
	public static int mostSignificantBit(byte[] b) {
		return b[0] & 0x80;
	}

	/** XOR of two arrays of equal length. */
	public static byte[] xor(byte[] x, byte[] y) {
		byte[] r = new byte[x.length];
		for (int i = 0; i < x.length; i++) r[i] = (byte) (x[i] ^ y[i]);
		return r;
	}
}
