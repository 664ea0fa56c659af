package com.ralvelor.id.jc.utils;

import com.ralvelor.id.jc.tools.Util;

/**
 * Hex text helpers of the terminal options.
 */
public final class HexUtil
{
	private HexUtil() {}

	/** Two hex digits to a byte; throws NumberFormatException otherwise. */
	public static byte hexStringToByte(String s) {
		return Util.hexStringToByte(s);
	}
}
