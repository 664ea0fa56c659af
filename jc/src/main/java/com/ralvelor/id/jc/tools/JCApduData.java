package com.ralvelor.id.jc.tools;

import com.ibm.util.getopt.GetOptException;
import com.ibm.util.getopt.StringData;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Command argument holding APDU data: HEX[|CHARS[|HEX...]], where '|' switches between hex
 * digit pairs (blanks allowed between pairs) and ASCII characters, and '#(...)', '#[...]',
 * '#{...}', '#<...>' stand for the byte count of the enclosed data followed by that data.
 */
public class JCApduData extends StringData
{
	private static final String OPEN = "([{<";
	private static final String CLOSE = ")]}>";

	public JCApduData(String mnemo, String description, String defaultValue) {
		super(mnemo, description, defaultValue);
	}

	/** The parsed word, or the parsed default; null when there is neither. */
	public byte[] getData() {
		return parseData(strValue1);
	}

	/** Checks the syntax when the word is read. */
	public int parse(Vector args, int next) throws GetOptException {
		int nxt = super.parse(args, next);
		try {
			parseData(getString());
		} catch (IllegalArgumentException e) {
			throw new GetOptException(e.getMessage());
		}
		return nxt;
	}

	/** Throws IllegalArgumentException on bad syntax; null for null. */
	public static byte[] parseData(String s) {
		if (s == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parse(s, 0, out, -1);
		return out.toByteArray();
	}

	/** The parsed data as upper-case hex digits. */
	public static String parseDataToString(String s) {
		return Util.byteArrayToHexString(parseData(s));
	}

	/** Parses from i up to the closing bracket close (-1: the end) and returns the index after it. */
	private static int parse(String s, int i, ByteArrayOutputStream out, int close) {
		boolean chars = false;
		int high = -1;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (chars) {
				if (c == '|') chars = false;
				else out.write(c);
				continue;
			}
			if (high >= 0 && Character.digit(c, 16) < 0) throw bad(s, "odd number of hex digits");
			if (c == '|') {
				chars = true;
			} else if (c == close) {
				return i;
			} else if (c == '#') {
				int k = i < s.length() ? OPEN.indexOf(s.charAt(i)) : -1;
				if (k < 0) throw bad(s, "'#' not followed by one of " + OPEN);
				ByteArrayOutputStream inner = new ByteArrayOutputStream();
				i = parse(s, i + 1, inner, CLOSE.charAt(k));
				if (inner.size() > 0xFF) throw bad(s, "more than 255 bytes inside #" + OPEN.charAt(k));
				out.write(inner.size());
				out.writeBytes(inner.toByteArray());
			} else if (!Character.isWhitespace(c)) {
				int v = Character.digit(c, 16);
				if (v < 0) throw bad(s, "unexpected '" + c + "'");
				if (high < 0) high = v;
				else {
					out.write(high << 4 | v);
					high = -1;
				}
			}
		}
		if (high >= 0) throw bad(s, "odd number of hex digits");
		if (close >= 0) throw bad(s, "missing '" + (char) close + "'");
		return i;
	}

	private static IllegalArgumentException bad(String s, String why) {
		return new IllegalArgumentException("Invalid data '" + s + "': " + why);
	}
}
