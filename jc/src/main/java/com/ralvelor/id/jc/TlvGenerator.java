package com.ralvelor.id.jc;

import org.bouncycastle.util.Arrays;

/**
 * Builds tag, BER length and value; a null value counts as empty.
 */
public final class TlvGenerator
{
	private TlvGenerator() {}

	public static byte[] getTlvFormat(byte[] tag, byte[] value) {
		int n = value == null ? 0 : value.length;
		byte[] len = n > 0x7F ? JCUtil.getLength(n) : new byte[] {(byte) n};
		return Arrays.concatenate(tag, len, value);
	}

	public static byte[] getTlvFormat(byte tag, byte[] value) {
		return getTlvFormat(new byte[] {tag}, value);
	}

	public static byte[] getTlvFormat(byte tag, byte value) {
		return getTlvFormat(new byte[] {tag}, new byte[] {value});
	}
}
