package com.ralvelor.id.jsbl.util;

import com.ralvelor.id.tp.common.HexString;

import java.io.File;
import java.io.IOException;

/**
 * Reading of key files.
 */
public final class JSBLKeyFileHandler {

	private JSBLKeyFileHandler() {
	}

	/**
	 * Reads an encoded public key, raw bytes or, with binary false, hex text.
	 */
	public static byte[] getPublicKeyFromFile(File file, boolean binary) throws IOException {
		return HexString.fromFile(file, binary).toByteArray();
	}
}
