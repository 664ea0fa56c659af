/*
 * Maps a reader name, compared ignoring case, to a new MP300Terminal or MP500Terminal. Any other
 * name gives null, and a null name throws NullPointerException.
 */
package com.ralvelor.id.javacard.wrapper.mpreader;

import com.ralvelor.id.javacard.wrapper.mp300.MP300Terminal;
import com.ralvelor.id.javacard.wrapper.mp500.MP500Terminal;

public class MPReaderFactory {

	public static MPReaderTerminal getInstance(String readerName)
			throws MPReaderTerminalException {
		MPReaderTerminal mpTerminal = null;

		if (readerName.equalsIgnoreCase("MP300")) {
			mpTerminal = new MP300Terminal();

		} else if (readerName.equalsIgnoreCase("MP500")) {
			mpTerminal = new MP500Terminal();
		}

		return mpTerminal;
	}
}
