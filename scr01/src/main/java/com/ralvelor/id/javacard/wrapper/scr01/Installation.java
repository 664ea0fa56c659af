package com.ralvelor.id.javacard.wrapper.scr01;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class Installation {

    /** The Constant SYNC. */
    private final static Object SYNC = new Object();

    /**
     * Gets the directory of the class as string as string.
     *
     * @param clsRef
     *            program
     * @return the directory from where the jar or class files is loaded or an
     *         empty string in case of an error.
     */
    public static String getInstallDirectoryOfClassAsString(Class clsRef) {
        // All callers share SYNC. The result is "" for a null class or on any failure, never null.
        synchronized (SYNC) {
            if (clsRef == null)
                return "";

            String installDir = "";

            try {
                File temp = getInstallDirectory(clsRef);
                installDir = temp.getCanonicalPath();
            } catch (Exception e) {
                return "";
            }
            return installDir;
        }
    }

    /**
     * Gets the directory or
     * path from where the class file of the class has been loaded.
     *
     * @param clsRef
     *            class that is on the jar or in a class file.
     * @return Gets the directory of the class as file. If an error occurs the
     *         content of user.dir is used for the returned value.
     */
    private static File getInstallDirectory(Class clsRef) {
        if (isInstalled(clsRef)) {
            // The code is running from a jar-file
            try {
                URL url = getClassURL(clsRef);

                // The cast holds because isInstalled confirmed the "jar" protocol.
                JarURLConnection conn = (JarURLConnection) url
                        .openConnection();
                URL jarURL = conn.getJarFileURL();
                // URL paths are percent-encoded; without decoding, a "%20" in the path would not
                // match the space in the real directory name.
                File f = new File(URLDecoder.decode(jarURL.getPath().replace("+", "%2B"), "UTF-8"));
                // This returns the directory holding the jar, not the jar itself.
                return f.getParentFile();
            } catch (Exception ex) {
                // just return the user dir
            }
        }

        // The code is running from an IDE where it is installed as class
        // files
        String userDir = System.getProperty("user.dir");
        File dirFile = new File(userDir);
        return dirFile;
    }

    /**
     * Checks if is installed is true when the class invokes from a jar
     * file.
     *
     * @param clsRef
     *            class to be checked to be loaded from a jar or a class
     * @return true, if is installed
     */
    private static boolean isInstalled(Class clsRef) {
        try {
            // Any exception, including a null URL when the resource is not found, counts as not
            // running from a jar.
            return "jar".equals(getClassURL(clsRef).getProtocol());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gets the class url.
     *
     * @param clsRef
     *            class that is the object where the url is needed
     * @return the class url
     */
    private static URL getClassURL(Class clsRef) {
        // The leading slash makes the name absolute, so it is not resolved relative to the class's
        // package: "a.b.C" becomes "/a/b/C.class".
        return clsRef.getResource('/' + clsRef.getName().replace('.', '/')
                + ".class");
    }

    /**
     * Gets the install dir of library in the given reference class jar package
     * or class path.
     *
     * @param libraryName
     *            the library name
     * @param refClass
     *            the ref class
     * @return the install dir of library
     */
    public static String getInstallDirOfLibrary(String libraryName, Class refClass) {

        // Unlike getInstallDirectoryOfClassAsString, this returns null rather than "" for no
        // result.
        if (libraryName == null || libraryName.length() < 1)
            return null;
        try {
            String installDir = getInstallDirectoryOfClassAsString(refClass);
            String libPathName;
            File file;

            // Whether native lib is in the given class path / jar path ?
            if (installDir != null && installDir.length() > 3) {
                if (installDir.endsWith(System.getProperty("file.separator"))) {
                    installDir = installDir.substring(0, installDir.length() - 1);
                }
                libPathName = installDir + System.getProperty("file.separator") + libraryName;

                file = new File(libPathName);

                if (file.exists()) {
                    final String canonicalPath = file.getAbsolutePath();
                    // This strips the separator and library name: "C:\app\scr01_dll.dll" minus 13
                    // + 1 characters leaves "C:\app".
                    return canonicalPath.substring(0, canonicalPath.length() - libraryName.length() - 1);
                }
            }

            // Whether the library has in the system library path
            String start, end;
            end = System.getProperty("java.library.path");

            if (end != null && end.length() > 0) {
                // Entries are split on ";", the Windows path separator.
                String[] pathArr = end.split(";");

                // first search for paths having the same base path
                for (int i = 0; i < pathArr.length; i++) {
                    // The first pass tries entries sharing a prefix with installDir in either
                    // direction. When installDir is "", every entry matches here and the second
                    // pass skips all of them.
                    if (installDir != null
                            && (pathArr[i].startsWith(installDir) || installDir
                                    .startsWith(pathArr[i]))) {
                        libPathName = pathArr[i]
                                + System.getProperty("file.separator") + libraryName;
                        file = new File(libPathName);
                        if (file.exists()) {
                            final String canonicalPath = file.getAbsolutePath();
                            return canonicalPath.substring(0,
                                    canonicalPath.length()
                                            - libraryName.length() - 1);
                        }
                    }
                }

                // exclude all other paths (logic)
                for (int i = 0; i < pathArr.length; i++) {
                    if (installDir != null
                            && !(pathArr[i].startsWith(installDir) || installDir
                                    .startsWith(pathArr[i]))) {
                        libPathName = pathArr[i]
                                + System.getProperty("file.separator") + libraryName;
                        file = new File(libPathName);
                        if (file.exists()) {
                            final String canonicalPath = file.getAbsolutePath();
                            return canonicalPath.substring(0,
                                    canonicalPath.length()
                                            - libraryName.length() - 1);
                        }
                    }
                }
            }

            // Whether found in system path
            start = "path";
            // PATH is read from a spawned shell rather than System.getenv.
            end = Installation.getEnvironmentVariable(start);

            // check whether lib is in the system path
            if (end != null && end.length() > 0) {
                String[] pathArr = end.split(";");

                // first search for paths having the same base path
                for (int i = 0; i < pathArr.length; i++) {
                    if (installDir != null
                            && (pathArr[i].startsWith(installDir) || installDir
                                    .startsWith(pathArr[i]))) {
                        libPathName = pathArr[i]
                                + System.getProperty("file.separator") + libraryName;
                        file = new File(libPathName);
                        if (file.exists()) {
                            final String canonicalPath = file.getAbsolutePath();
                            return canonicalPath.substring(0,
                                    canonicalPath.length()
                                            - libraryName.length() - 1);
                        }
                    }
                }

                // exclude all other paths (logic)
                for (int i = 0; i < pathArr.length; i++) {
                    if (installDir != null
                            && !(pathArr[i].startsWith(installDir) || installDir
                                    .startsWith(pathArr[i]))) {
                        libPathName = pathArr[i]
                                + System.getProperty("file.separator") + libraryName;
                        file = new File(libPathName);
                        if (file.exists()) {
                            final String canonicalPath = file.getAbsolutePath();
                            return canonicalPath.substring(0,
                                    canonicalPath.length()
                                            - libraryName.length() - 1);
                        }
                    }
                }
            }
            // Null means not found; any exception also ends in null.
            return null;

        } catch (final SecurityException exx) {
            return null;
        } catch (final Exception ex) {
            return null;
        }

    }

    /**
     * Gets the environment variable.
     *
     * @param key
     *            environment variable key to be returned
     * @return the string parsed environment
     */
    private static String getEnvironmentVariable(String key) {

        // Runs "set" in a shell and returns the value from the first line whose name matches key;
        // otherwise it returns null.
        if (key == null) {
            return null;
        }

        BufferedReader reader = null;
        Process p = null;

        try {
            // Get the host OS
            final String osName = System.getProperty("os.name").toLowerCase();

            // Os compare options
            boolean caseSensitive = false;
            String cmd = null;

            // select the command that lists the environment
            if (osName.indexOf("windows 9") > -1) {
                cmd = "command.com /c set";
            } else {
                cmd = "cmd.exe /c set";
            }

            // execute the command to check for environment keys
            final Runtime r = Runtime.getRuntime();
            p = r.exec(cmd);

            // read out the content
            reader = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));

            String thisLine;
            while ((thisLine = reader.readLine()) != null) {
                // split off the name=value pairs
                final int dividerIndex = thisLine.indexOf("=");
                // skip lines that are no name=value pairs
                if (dividerIndex == -1) {
                    continue;
                }
                final String thisKey = thisLine.substring(0, dividerIndex);
                final String thisValue = thisLine.substring(dividerIndex + 1);
                if (caseSensitive) {
                    if (key.equals(thisKey)) {
                        return thisValue;
                    }
                } else {
                    if (key.equalsIgnoreCase(thisKey)) {
                        return thisValue;
                    }
                }
            }

        } catch (Exception e) {
            return null;
        } finally {
            try {
                // This also runs when a match returns early from the loop.
                if (reader != null) {
                    reader.close();
                }
                if (p != null) {
                    p.getErrorStream().close();
                    p.getOutputStream().close();
                }
            } catch (IOException e) {
                // ignore
            }
            if (p != null) {
                p.destroy();
            }
        }
        return null;
    }
}
