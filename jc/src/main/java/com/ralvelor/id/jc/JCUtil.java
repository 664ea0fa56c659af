package com.ralvelor.id.jc;

import java.util.Arrays;

/**
 * Static helpers for status words, byte-array compare and fill, and big-endian numbers.
 */
public final class JCUtil
{
	private JCUtil() {}

	/** SW1SW2 of the last two bytes of a response; -1 when it has fewer than two. */
	public static int getStatus(byte[] resp) {
		return resp == null || resp.length < 2 ? -1 : getMSBF(resp, resp.length - 2, 2);
	}

	/** Returns resp when it ends in 9000, else throws a JCException carrying the status word. */
	public static byte[] check9000(byte[] resp) {
		int sw = getStatus(resp);
		if (sw < 0)
			throw new JCException(JCException.SHORT_REPLY, resp, "Response without status word");
		if (sw != JCStatus.NO_ERROR)
			throw new JCException(sw, resp, "Unexpected status word " + Integer.toHexString(sw).toUpperCase());
		return resp;
	}

	/** 0 when equal, else the sign of the first unsigned difference. */
	public static int cmp(byte[] a, byte[] b) {
		return Arrays.compareUnsigned(a, b);
	}

	public static int cmp(byte[] a, int aOff, byte[] b, int bOff, int len) {
		return Arrays.compareUnsigned(a, aOff, aOff + len, b, bOff, bOff + len);
	}

	public static void arrayFill(byte[] b, int off, int len, byte v) {
		Arrays.fill(b, off, off + len, v);
	}

	/** Big-endian value of len (up to 4) bytes. */
	public static int getMSBF(byte[] b, int off, int len) {
		int v = 0;
		for (int i = 0; i < len; i++) v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	/** Writes value as 4 bytes big-endian. */
	public static void intToByteArray(byte[] dst, int off, int value) {
		for (int i = 3; i >= 0; i--, value >>>= 8) dst[off + i] = (byte) value;
	}

	/** BER long-form length bytes (81 xx, 82 xx xx, ...) for len > 0x7F. */
	public static byte[] getLength(int len) {
		int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
		byte[] b = new byte[n + 1];
		b[0] = (byte) (0x80 | n);
		for (int i = n; i > 0; i--, len >>>= 8) b[i] = (byte) len;
		return b;
	}
}
