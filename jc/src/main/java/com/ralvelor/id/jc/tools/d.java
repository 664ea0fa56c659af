package com.ralvelor.id.jc.tools;

/**
 * Short-named byte helpers of the secure-channel classes: the generic ones are Util's, the bit
 * helpers serve the CMAC subkey derivation.
 */
public final class d
{
	private d() {}

	public static String a(byte[] b) {
		return Util.byteArrayToHexString(b);
	}

	public static byte[] a(byte[] x, byte[] y) {
		return Util.concatByteArray(x, y);
	}

	public static byte[] a(short v) {
		return Util.shortToByte(v);
	}

	public static byte[] for__4(byte[] b, int off, int len) {
		return Util.arraySlice(b, off, len);
	}

	public static byte[] if__3(String hex) {
		return Util.hexStringToByteArray(hex);
	}

	/** The whole array shifted left by one bit. */
	public static byte[] for__2(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) ((b[i] << 1) | (i + 1 < b.length ? (b[i + 1] & 0xFF) >>> 7 : 0));
		return r;
	}

	/** The most significant bit of the array: 0 or 0x80. */
	public static int if__6(byte[] b) {
		return b[0] & 0x80;
	}

	/** XOR of two arrays of equal length. */
	public static byte[] for__3(byte[] x, byte[] y) {
		byte[] r = new byte[x.length];
		for (int i = 0; i < x.length; i++) r[i] = (byte) (x[i] ^ y[i]);
		return r;
	}
}
