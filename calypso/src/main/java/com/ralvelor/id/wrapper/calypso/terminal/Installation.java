package com.ralvelor.id.wrapper.calypso.terminal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 *
 * Installation is used to find the location of running jar or any library. When
 * application is installed, class will be in a jar file, otherwise, class will
 * be in some directory. if installed use jar location, otherwise use the
 * user.dir value.
 *
 */
public class Installation {
	// synchronization
	private static final Object SYNC = new Object();

	/**
	 * Returns the absolute path of the directory containing the jar file from
	 * which the Class was loaded. Note: this location is dependent on the class
	 * which is passed in.
	 *
	 * @param clazz class who codeBase will be used to determine the application home
	 * @return Installation base directory
	 */
	public static String getInstallDirectoryOfClassAsString(Class clazz) {
		// All lookups share one lock. A null class or any failure yields "" instead of an
		// exception.
		synchronized (SYNC) {
			if (clazz == null) {
				return "";
			}
			try {
				return getInstallDirectory(clazz).getCanonicalPath();
			} catch (Exception e) {
				return "";
			}
		}
	}

	/**
	 * Returns the directory containing the jar file from which the Class was
	 * loaded, or the user.dir directory if the class was not loaded from a jar.
	 * Note: this location is dependent on the class which is passed in.
	 *
	 * @param exampleLocator class who codeBase will be used to determine the application home
	 * @return Installation base directory
	 */
	private static File getInstallDirectory(Class exampleLocator) {
		// Only a class loaded from a jar URL uses the jar's directory. On any failure, user.dir is
		// used instead.
		if (isInstalled(exampleLocator)) {
			try {
				URL resURL = getClassURL(exampleLocator);
				JarURLConnection connection = (JarURLConnection) resURL.openConnection();
				URL jarFileURL = connection.getJarFileURL();
				// The jar URL path is percent-encoded, so %20 must be decoded to a space for File
				// to find it. A literal '+' is escaped first so URLDecoder keeps it.
				File jarFile = new File(URLDecoder.decode(jarFileURL.getPath().replace("+", "%2B"), "UTF-8"));
				return jarFile.getParentFile();
			} catch (Exception e) {
				// just fall through.
			}
		}
		return new File(System.getProperty("user.dir"));
	}

	private static boolean isInstalled(Class c) {
		try {
			URL url = getClassURL(c);
			return "jar".equals(url.getProtocol());
		} catch (Exception e) {
			// just fall through.
		}
		return false;
	}

	private static URL getClassURL(Class c) {
		// For example, class a.b.C is looked up as resource /a/b/C.class.
		return c.getResource('/' + c.getName().replace('.', '/') + ".class");
	}

	/**
	 * Searches the install directory, then java.library.path, then PATH. Each path list is
	 * searched in two passes: first entries that share a prefix with the install directory, then
	 * the rest. Returns the directory without a trailing separator, or null.
	 */
	public static String getInstallDirOfLibrary(String libName, Class cAnchor) {
		if (libName == null || libName.length() < 1) {
			return null;
		}
		try {
			String instDir = getInstallDirectoryOfClassAsString(cAnchor);
			// The "" returned on failure is skipped. A drive root such as C:\ is three characters
			// and is skipped too.
			if (instDir != null && instDir.length() > 3) {
				if (instDir.endsWith("" + System.getProperty("file.separator"))) {
					instDir = instDir.substring(0, instDir.length() - 1);
				}
				String lfp = instDir + "" + System.getProperty("file.separator") + libName;
				File lf = new File(lfp);
				if (lf.exists()) {
					lfp = lf.getAbsolutePath();
					// Removes the separator and libName. For example, /opt/app/x.dll with x.dll (5
					// chars) drops 6 chars and leaves /opt/app.
					lfp = lfp.substring(0, lfp.length() - libName.length() - 1);
					return lfp;
				}
			}
			// Try Java Library Path -- scan for matching instDir first
			String libpth = System.getProperty("java.library.path");
			if (libpth != null && libpth.length() > 0) {
				// Entries are split on ';', the Windows path-list separator.
				String[] libpaths = libpth.split(";");
				for (int i = 0; i < libpaths.length; i++) {
					if (instDir != null && (libpaths[i].startsWith(instDir) || instDir.startsWith(libpaths[i]))) {
						String lfp = libpaths[i] + "" + System.getProperty("file.separator") + libName;
						File lf = new File(lfp);
						if (lf.exists()) {
							lfp = lf.getAbsolutePath();
							lfp = lfp.substring(0, lfp.length() - libName.length() - 1);
							return lfp;
						}
					}
				}
				// try remaining paths if not matching first pass
				for (int i = 0; i < libpaths.length; i++) {
					// When instDir is "", every entry already matched the first pass, so this pass
					// adds nothing.
					if (instDir != null && !libpaths[i].startsWith(instDir) && !instDir.startsWith(libpaths[i])) {
						String lfp = libpaths[i] + "" + System.getProperty("file.separator") + libName;
						File lf = new File(lfp);
						if (lf.exists()) {
							lfp = lf.getAbsolutePath();
							lfp = lfp.substring(0, lfp.length() - libName.length() - 1);
							return lfp;
						}
					}
				}
			}
			// Try Environment Path -- first pass
			libpth = getEnvironmentVariable("path");
			if (libpth != null && libpth.length() > 0) {
				String[] libpaths = libpth.split(";");
				for (int i = 0; i < libpaths.length; i++) {
					if (instDir != null && (libpaths[i].startsWith(instDir) || instDir.startsWith(libpaths[i]))) {
						String lfp = libpaths[i] + "" + System.getProperty("file.separator") + libName;
						File lf = new File(lfp);
						if (lf.exists()) {
							lfp = lf.getAbsolutePath();
							lfp = lfp.substring(0, lfp.length() - libName.length() - 1);
							return lfp;
						}
					}
				}
				// try remaining paths if not matching first pass
				for (int i = 0; i < libpaths.length; i++) {
					if (instDir != null && !libpaths[i].startsWith(instDir) && !instDir.startsWith(libpaths[i])) {
						String lfp = libpaths[i] + "" + System.getProperty("file.separator") + libName;
						File lf = new File(lfp);
						if (lf.exists()) {
							lfp = lf.getAbsolutePath();
							lfp = lfp.substring(0, lfp.length() - libName.length() - 1);
							return lfp;
						}
					}
				}
			}
			return null;
		} catch (SecurityException se) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String getEnvironmentVariable(String variable) {
		if (variable == null) {
			return null;
		}
		BufferedReader in = null;
		boolean ignoreCase = true;
		Process p = null;
		try {
			// Platform specific commands
			if (System.getProperty("os.name").toLowerCase().indexOf("windows 9") > -1) {
				p = Runtime.getRuntime().exec("command.com /c set");
			} else {
				p = Runtime.getRuntime().exec("cmd.exe /c set");
			}
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";
			while ((line = in.readLine()) != null) {
				int i = line.indexOf("=");
				if (i == -1) {
					continue;
				}
				// Splitting at the first '=' keeps any '=' inside the value.
				String key = line.substring(0, i);
				String val = line.substring(i + 1);
				if (ignoreCase) {
					if (variable.equalsIgnoreCase(key)) {
						return val;
					}
				} else if (variable.equals(key)) {
					return val;
				}
			}
		} catch (Exception e) {
			/* didn't work continue on */
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (p != null) {
				try {
					p.getErrorStream().close();
					p.getOutputStream().close();
				} catch (IOException e) {
				}
				p.destroy();
			}
		}
		return null;
	}
}
