/*
 * Static helpers for API callers that forward each call unchanged to JSBLUtil. The exception is
 * getPublicKeyFromFile, which reads the key through JSBLKeyFileHandler. Results and exceptions are
 * exactly those of the delegated methods.
 */
package com.ralvelor.id.jsbl.uai.api.util;

import com.ralvelor.id.jsbl.util.JSBLKeyFileHandler;
import com.ralvelor.id.jsbl.util.JSBLUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Utils {

	public static void saveToFile(String data, File outputFile) throws IOException {
		JSBLUtil.saveToFile(data, outputFile);
	}
	
	public static void saveToFile(byte[] data, File outputFile) throws IOException {
		JSBLUtil.saveToFile(data, outputFile);
	}
	
	public static String integerToHexString(int value, int length) {
		return JSBLUtil.integerToHexString(value, length);
	}
	
	public static String byteArrayToHexString(byte[] b) {
		return JSBLUtil.byteArrayToHexString(b);
	}
	
	public static String byteToHexString(byte b) {
		return JSBLUtil.byteToHexString(b);
	}
	
	public static byte[] hexStringToByteArray(String s) {
		return JSBLUtil.hexStringToByteArray(s);
	}
	
	public static String joinListOfStrings(List<String> list) {
		return JSBLUtil.joinListOfStrings(list);
	}
	
	public static String calculateSHA256HexString(byte[] message) {
		return JSBLUtil.calculateSHA256HexString(message);
	}
	
	public static byte[] calculateSHA256ByteArray(byte[] message) {
		return JSBLUtil.calculateSHA256ByteArray(message);
	}
	
	public static byte[] getPublicKeyFromFile(File file) throws IOException {
		// The second argument is fixed to false here, so API callers cannot choose it.
		return JSBLKeyFileHandler.getPublicKeyFromFile(file, false);
	}

	
}
