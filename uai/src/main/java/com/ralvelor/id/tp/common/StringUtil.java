package com.ralvelor.id.tp.common;

public final class StringUtil {

	private StringUtil() {
	}

	public static String repeat(char c, int count) {
		return String.valueOf(c).repeat(count);
	}
}
