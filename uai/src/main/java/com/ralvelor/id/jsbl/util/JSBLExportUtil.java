package com.ralvelor.id.jsbl.util;

import com.ralvelor.id.tp.common.HexString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reading of JCShell script files.
 */
public final class JSBLExportUtil {

	private JSBLExportUtil() {
	}

	/**
	 * Nothing in this code logs, so there is nothing to set up.
	 */
	public static void setupLogger() {
	}

	/**
	 * Returns the APDUs of the "/send APDU [SW]" lines of a jcsh file as upper-case hex, in file
	 * order; other lines are skipped.
	 * 
	 * @throws JSBLException if a /send line holds no APDU in hex
	 */
	public static Collection<String> readJcshFile(String path) throws IOException, JSBLException {
		List<String> apdus = new ArrayList<String>();
		int lineNo = 0;
		for (String line : Files.readAllLines(Paths.get(path))) {
			lineNo++;
			String[] words = line.trim().split("\\s+");
			if (!words[0].equalsIgnoreCase("/send")) {
				continue;
			}
			HexString apdu = words.length > 1 ? HexString.fromString(words[1]) : null;
			if (apdu == null || apdu.length() == 0) {
				throw new JSBLException(path + ":" + lineNo + " - no APDU in hex: " + line);
			}
			apdus.add(apdu.toString());
		}
		return apdus;
	}
}
