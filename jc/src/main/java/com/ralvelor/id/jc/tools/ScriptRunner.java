/*
 * Runs Groovy script files on APDU bytes. Both methods share one static binding and shell, so a
 * CAPDU or RAPDU variable set by one call stays visible to later scripts. Each call re-parses the
 * file and only prints a message if it cannot be read.
 */
package com.ralvelor.id.jc.tools;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class ScriptRunner {

	private static Binding binding = new Binding();
	private static GroovyShell shell = new GroovyShell(binding);

	public static void runCapduScript(byte[] commandApdu, int off, int len, String scriptFile) {
		binding.setVariable("CAPDU", Arrays.copyOfRange(commandApdu, off, off + len));
		try {
			Script script = shell.parse(new File(scriptFile));
			script.run();
		} catch (IOException e) {
			JCShell.println("Cannot execute script: " + scriptFile);
		}
	}

	public static void runRapduScript(byte[] responseApdu, String scriptFile) {
		binding.setVariable("RAPDU", responseApdu);
		try {
			Script script = shell.parse(new File(scriptFile));
			script.run();
		} catch (IOException e) {
			JCShell.println("Cannot execute script: " + scriptFile);
		}
	}
}
