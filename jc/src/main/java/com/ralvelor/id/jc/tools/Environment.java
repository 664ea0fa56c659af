/*
 * Reads the process environment by running a shell command chosen from the os.name system
 * property, and parses its name=value output lines into a Properties object. That object is kept
 * in a static field and returned on later calls. getProperty looks in Java system properties
 * first. It falls back to the parsed environment when the system property is absent or equals the
 * default, ignoring case; any failure while loading gives null.
 */
package com.ralvelor.id.jc.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public final class Environment {
	private static Properties cachedProperties = null;
	private static String osNameKey = "os.name"; //$NON-NLS-1$
	private static String windows9Value = "windows 9"; //$NON-NLS-1$
	private static String windowsValue = "windows"; //$NON-NLS-1$
	private static String ntValue = "nt"; //$NON-NLS-1$
	private static String envCommand = "env"; //$NON-NLS-1$
	private static String commandComName = "command.com"; //$NON-NLS-1$
	private static String cmdExeName = "cmd.exe"; //$NON-NLS-1$

	public static Properties getEnvironment() throws Throwable {
		if (cachedProperties != null) {
			return cachedProperties;
		}
		return loadEnvironment();
	}

	private static Properties loadEnvironment() throws IOException {
		Process env = null;
		// The static field is assigned before the command runs, so the next getEnvironment call
		// returns this object even if loading stops partway.
		cachedProperties = new Properties();
		Runtime runtime = Runtime.getRuntime();
		String os = System.getProperty(osNameKey).toLowerCase();
		// windows
		if (os.contains(windows9Value)) {
			env = runtime.exec(commandComName + " /c set"); //$NON-NLS-1$
		} else if (os.contains(ntValue) || os.contains(windowsValue)) {
			// windows nt
			env = runtime.exec(cmdExeName + " /c set"); //$NON-NLS-1$
		} else {
			// other systems
			env = runtime.exec(envCommand);
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(env.getInputStream()));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				// Splits at the first '=', so values may contain '='; lines without '=' are skipped.
				int eq = line.indexOf('=');
				if (eq >= 0) {
					cachedProperties.setProperty(line.substring(0, eq), line.substring(eq + 1));
				}
			}
		} finally {
			// Runs even when reading throws: it closes the reader and the process's other streams,
			// then ends the process.
			br.close();
			env.getOutputStream().close();
			env.getErrorStream().close();
			env.destroy();
		}
		return cachedProperties;
	}

	public static String getProperty(String key) {
		return getProperty(key, null);
	}

	public static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key, defaultValue);
		// With key "HOME" and default null, an unset system property gives null here, so the
		// environment is consulted; with default "x", a system property of "X" also triggers the
		// lookup.
		if (value == null || value.equalsIgnoreCase(defaultValue)) {
			try {
				value = getEnvironment().getProperty(key, defaultValue);
			} catch (Throwable t) {
				// Any Throwable from loading yields null, not the default.
				return null;
			}
		}
		return value;
	}
}
