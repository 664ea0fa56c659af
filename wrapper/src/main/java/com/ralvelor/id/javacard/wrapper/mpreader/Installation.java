/*
 * Finds the directory that holds a given native library file. It searches first the directory of
 * the jar that a reference class was loaded from, or the working directory when the class is not
 * in a jar. Next it searches the entries of java.library.path, then the PATH environment variable,
 * which it reads by running a shell "set" command. Each list is scanned in two passes: entries
 * that contain or lie inside the install directory, then all the others. Failures along the way
 * are caught and returned as "" or null instead of being thrown.
 */
package com.ralvelor.id.javacard.wrapper.mpreader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * This class is to get the installation details
 *
 */
public class Installation {
    /**
     * Lock that serializes getInstallDirectoryOfClassAsString across threads.
     */
    private static final Object SYNC = new Object();

    /**
     * Returns the canonical path of the class's install directory, or "" for a null class or when
     * resolving it throws.
     */
    public static String getInstallDirectoryOfClassAsString(Class clazz) {
        synchronized (SYNC) {
            if (clazz == null)
                return "";
            try {
                File f = getInstallDirectory(clazz);
                return f.getCanonicalPath();
            } catch (Exception x) {

            }
        }
        return "";
    }

    /**
     * For a jar-loaded class, returns the folder containing the jar; otherwise, or on any error,
     * it returns the JVM working directory.
     */
    private static File getInstallDirectory(Class clazz) {
        if (isInstalled(clazz))
            try {
                URL classURL = getClassURL(clazz);
                JarURLConnection conn = (JarURLConnection) classURL.openConnection();
                URL url = conn.getJarFileURL();

                // A literal "+" is turned into "%2B" before decoding, because URLDecoder would
                // otherwise turn it into a space. For example, ".../a+b/x.jar" gives the folder
                // ".../a+b".
                return new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8")).getParentFile();
            } catch (Exception ignored) {

            }
        return new File(System.getProperty("user.dir"));
    }

    private static boolean isInstalled(Class clazz) {
        try {
            // The protocol is "jar" for classes packed in a jar and usually "file" for a class
            // folder.
            return "jar".equals(getClassURL(clazz).getProtocol());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static URL getClassURL(Class clazz) {
        // Builds the resource path from the binary class name, for example "com.x.Y" gives
        // "/com/x/Y.class".
        return clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class");
    }

    /**
     * Static helper method.
     * <p>
     *
     * @param libName file name of the library, e.g. MP300Com.dll
     * @param dllPathCheckFolder class whose install directory is searched first and preferred in the path checks
     * @return directory containing the library, or <b>null</b> if it was not found.
     */
    public static String getInstallDirOfLibrary(String libName, Class dllPathCheckFolder) {
	try {
	    if (libName == null || libName.length() < 1)
		return null;
	    String retS = null;
	    // scan the install folder of the given class
	    String installDir = getInstallDirectoryOfClassAsString(dllPathCheckFolder);
	    File retF = null;
	    // A length over 3 skips "" (the failure value) and drive roots such as "C:\".
	    if (installDir != null && installDir.length() > 3) {
		// Strips a trailing separator so the join below does not double it.
		if (installDir.endsWith(System.getProperty("file.separator")))
		    installDir = installDir.substring(0, installDir.length() - 1);

		retS = installDir + System.getProperty("file.separator") + libName;
		retF = new File(retS);
		if (retF.exists()) {
		    retS = retF.getAbsolutePath();
		    // Cuts the separator and the file name to leave the directory. For example,
		    // "C:\app\MP300Com.dll" minus 13 characters gives "C:\app".
		    retS = retS.substring(0, retS.length() - libName.length() - 1);
		    return retS;
		}
	    }
	    // scan java.library.path, entries related to the install folder first
	    retS = System.getProperty("java.library.path");
	    if (retS != null && retS.length() > 0) {
		// Splits on ';', the separator Windows uses in path lists.
		String[] javaPathArray = retS.split(";");
		// First pass: entries inside the install directory or containing it. When installDir is
		// "", every entry starts with it, so all entries fall into this pass and the second pass
		// matches none.
		for (int i = 0; i < javaPathArray.length; i++)
		    if (installDir != null
					&& (javaPathArray[i].startsWith(installDir) || installDir
					.startsWith(javaPathArray[i]))) {
		    retS = javaPathArray[i] + System.getProperty("file.separator") + libName;
		    retF = new File(retS);
		    if (retF.exists()) {
			retS = retF.getAbsolutePath();
			retS = retS.substring(0, retS.length() - libName.length() - 1);
			return retS;
		    }
		}
		// Second pass: the entries the first pass skipped, in their listed order.
		for (int i = 0; i < javaPathArray.length; i++)
		    if (installDir != null
					&& (!javaPathArray[i].startsWith(installDir) && !installDir
					.startsWith(javaPathArray[i]))) {
		    retS = javaPathArray[i] + System.getProperty("file.separator") + libName;
		    retF = new File(retS);
		    if (retF.exists()) {
			retS = retF.getAbsolutePath();
			retS = retS.substring(0, retS.length() - libName.length() - 1);
			return retS;
		    }
		}
	    }

	    // scan the PATH environment variable the same way
	    retS = getEnvironmentVariable("path");
	    // Looks up the PATH value under the name "path"; the lookup below ignores case, so "Path"
	    // also matches.
	    if (retS != null && retS.length() > 0) {
		String[] javaPathArray = retS.split(";");
		for (int i = 0; i < javaPathArray.length; i++)
		    if (installDir != null
			&& (javaPathArray[i].startsWith(installDir) || installDir.startsWith(
				    javaPathArray[i]))) {
			retS = javaPathArray[i] + System.getProperty("file.separator") + libName;
			retF = new File(retS);
			if (retF.exists()) {
			    retS = retF.getAbsolutePath();
			    retS = retS.substring(0, retS.length() - libName.length() - 1);
			    return retS;
			}
		    }
		for (int i = 0; i < javaPathArray.length; i++)
		    if (installDir != null
			&& (!javaPathArray[i].startsWith(installDir) && !installDir.startsWith(
				    javaPathArray[i]))) {
			retS = javaPathArray[i] + System.getProperty("file.separator") + libName;
			retF = new File(retS);
			if (retF.exists()) {
			    retS = retF.getAbsolutePath();
			    retS = retS.substring(0, retS.length() - libName.length() - 1);
			    return retS;
			}
		    }
	    }
	    // Null means no searched directory held the file; the catches below also map any exception
	    // to null.
	    return null;
	} catch (SecurityException ex) {
	    return null;
	} catch (Exception e) {
	    return null;
	}
    }

    /**
     * Tries to find an environment variable value
     *
     * @param name Environment variable name
     * @return returns variable value or <b>null</b>
     */
    private static String getEnvironmentVariable(String name) {
	// Runs command.com on Windows 9x and cmd.exe otherwise, then scans each "NAME=VALUE" line of
	// the "set" output. If the command cannot start, exec throws and the result is null.
	if (name == null)
	    return null;
	BufferedReader br = null;
	Process p = null;
	try {
	    String cmd = "";
	    if (System.getProperty("os.name").toLowerCase().indexOf("windows 9") > -1) {
		cmd = "command.com /c set";
	    } else {
		cmd = "cmd.exe /c set";
	    }
	    p = Runtime.getRuntime().exec(cmd);
	    br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    String line;
	    // caseSensitive starts at 0 and is not changed, so names are matched with
	    // equalsIgnoreCase.
	    int idx, caseSensitive = 0;
	    String varName, varValue;
	    while ((line = br.readLine()) != null) {
		idx = line.indexOf("=");
		if (idx != -1) {
		    varName = line.substring(0, idx);
		    // Splits only at the first '=', so values that contain '=' are kept whole.
		    varValue = line.substring(idx + 1);
		    if (caseSensitive != 0) {
			if (name.equals(varName))
			    return varValue;
		    } else {
			if (name.equalsIgnoreCase(varName))
			    return varValue;
		    }
		}
	    }
	    return null;
	} catch (Exception ex) {
	    return null;
	} finally {
	    // Runs whether a match returned early or not, closing the reader and the process streams
	    // and ending the child process.
	    if (br != null)
		try {
		    br.close();
		} catch (IOException ex) {
		}
	    if (p != null) {
		try {
		    p.getErrorStream().close();
		    p.getOutputStream().close();
		} catch (IOException ex) {
		}
		p.destroy();
	    }
	}
    }
}
