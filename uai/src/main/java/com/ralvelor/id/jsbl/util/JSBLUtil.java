package com.ralvelor.id.jsbl.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/**
 * Helpers of the jsbl code; the hex conversions are those of
 * {@link com.ralvelor.id.crypto.util.JSBLUtil}.
 */
public final class JSBLUtil {

	private JSBLUtil() {
	}

	public static void checkParamNotNull(Object param) {
		Objects.requireNonNull(param, "Parameter must not be null");
	}

	/**
	 * Upper-case hex; an empty array gives an empty string.
	 */
	public static String byteArrayToHexString(byte[] input) {
		return input != null && input.length == 0 ? "" : com.ralvelor.id.crypto.util.JSBLUtil.byteArrayToHexString(input);
	}

	public static String byteToHexString(byte input) {
		return com.ralvelor.id.crypto.util.JSBLUtil.byteToHexString(input);
	}

	public static byte[] hexStringToByteArray(String input) {
		return com.ralvelor.id.crypto.util.JSBLUtil.hexStringToByteArray(input);
	}

	public static byte[] getSubByteArray(byte[] source, int beginIndex) {
		return com.ralvelor.id.crypto.util.JSBLUtil.getSubByteArray(source, beginIndex);
	}

	public static Integer hexStringToInteger(String hex) {
		return Integer.valueOf(hex, 16);
	}

	public static String integerToHexString(int value) {
		return Integer.toHexString(value).toUpperCase();
	}

	/**
	 * Upper-case hex, left-padded with zeros to length digits.
	 */
	public static String integerToHexString(int value, int length) {
		return String.format("%0" + length + "X", value);
	}

	public static byte[] calculateSHA256ByteArray(byte[] message) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(message);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String calculateSHA256HexString(byte[] message) {
		return HexFormat.of().withUpperCase().formatHex(calculateSHA256ByteArray(message));
	}

	/**
	 * Centres text in a field of width characters, filled with pad; text that does not fit comes
	 * back as it is.
	 */
	public static String centerString(String text, int width, String pad) {
		int space = Math.max(0, width - text.length());
		return pad.repeat(space / 2) + text + pad.repeat(space - space / 2);
	}

	/**
	 * Left-aligns text in a field of width characters.
	 */
	public static String toFormattedString(String text, int width) {
		return text + " ".repeat(Math.max(0, width - text.length()));
	}

	public static String joinListOfStrings(List<String> list) {
		return String.join("\n", list);
	}

	public static byte[] readFileToByteArray(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	public static void saveToFile(String data, File file) throws IOException {
		saveToFile(data.getBytes(StandardCharsets.UTF_8), file);
	}

	public static void saveToFile(byte[] data, File file) throws IOException {
		Files.write(file.toPath(), data);
	}
}
