/*
 * Finds a directory for a class or for a native library file. The class's own .class resource URL
 * decides the base: if the class was loaded from a jar, the base is the jar's parent directory;
 * otherwise it is the process working directory. getInstallDirOfLibrary looks for the library file
 * in that base directory first. It then searches the java.library.path entries and finally the
 * PATH entries read from shell output, trying entries related to the base before the others.
 * Failures give an empty string or null instead of an exception.
 */
package com.ralvelor.id.javacard.wrapper.mp65;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

public class Installation {
	
	/**
	 * Lock shared by every caller of getInstallDirectoryOfClassAsString, so these lookups run one
	 * at a time.
	 */
	private static final Object SYNC = new Object();
	
	/**
	 * Returns the canonical base path, or "" for a null class or when any step throws, such as an
	 * IOException while canonicalizing.
	 */
	public static String getInstallDirectoryOfClassAsString(Class cls) {
		synchronized (SYNC) {
			if (cls == null)
				return "";
			
			try {
				String s = getInstallDirectory(cls).getCanonicalPath();
	
				return s;
			} catch (Exception exc) {
			}
			
			return "";
		}
	}
	
	/**
	 * For a URL like jar:file:/opt/app/lib/x.jar!/p/C.class, getJarFileURL gives
	 * file:/opt/app/lib/x.jar and the result is /opt/app/lib; any other case falls back to
	 * user.dir.
	 */
	private static File getInstallDirectory(Class cls) {
		if (isInstalled(cls)) {
			try {
				URLConnection conn = getClassURL(cls).openConnection();
				if (conn instanceof JarURLConnection) {
					JarURLConnection juc = (JarURLConnection) conn;
					URL jar = juc.getJarFileURL();
					// Plus signs are escaped first because URLDecoder turns '+' into a space, so a
					// file named a+b.jar stays a+b.jar rather than becoming a b.jar.
					String jarFName = URLDecoder.decode(jar.getPath().replace("+", "%2B"), "UTF-8");
					return new File(jarFName).getParentFile();
				}
			} catch (Exception exc) {
			}
		}
		
		return new File(System.getProperty("user.dir"));
	}
	
	/**
	 * A null resource URL makes getProtocol throw, which is caught and reported as not installed.
	 */
	private static boolean isInstalled(Class cls) {
		try {
			URL url = getClassURL(cls);
			String protocol = url.getProtocol();
			return "jar".equals(protocol);
		} catch (Exception exc) {
			return false;
		}
	}
	
	/**
	 * Builds an absolute resource name, so class p.q.C becomes /p/q/C.class.
	 */
	private static URL getClassURL(Class cls) {
		return cls.getResource("/" + cls.getName().replace('.', '/') + ".class");
	}
	
	/**
	 * Returns the directory holding libName, or null when libName is null or empty, when no
	 * candidate file exists, or when anything throws.
	 */
	public static String getInstallDirOfLibrary(String libName, Class cls) {
		if (libName == null || libName.length() < 1) return null;
		
		try {
			String dir = getInstallDirectoryOfClassAsString(cls);
			
			// The empty string returned on failure skips this check, and so does any path of three
			// characters or fewer.
			if (dir != null && dir.length() > 3) {
				if (dir.endsWith(System.getProperty("file.separator"))) {
					dir = dir.substring(0, dir.length() - 1);
				}
				
				String fname = dir + System.getProperty("file.separator") + libName;
				File f = new File(fname);
				
				if (f.exists()) {
					String res = f.getAbsolutePath();
					// Removes the separator and the file name from the absolute path, so
					// /opt/app/lib/x.dll becomes /opt/app/lib.
					return res.substring(0, res.length() - libName.length() - 1);
				}
			}
			
			String libpath = System.getProperty("java.library.path");
			
			if (libpath != null && libpath.length() > 0) {
				// Entries are split only on ';', so a path list using another separator is tried
				// as a single entry.
				String pathes[] = libpath.split(";");
				//Test with pathes related to the install directory
				for (int i = 0; i < pathes.length; i++) {
					// An entry is related when either string is a prefix of the other, for example
					// /opt/app and /opt/app/bin. When dir is "", every entry counts as related, so
					// this loop tries them all and the next loop tries none.
					if (dir != null && (pathes[i].startsWith(dir) || dir.startsWith(pathes[i]))) {
						String fname = pathes[i] + System.getProperty("file.separator") + libName;
						File f = new File(fname);
						if (f.exists()) {
							String res = f.getAbsolutePath();
							return res.substring(0, res.length() - libName.length() - 1);
						}
					}
				}
				
				//Test with other pathes in java lib path
				for (int i = 0; i < pathes.length; i++) {
					if (dir != null && !(pathes[i].startsWith(dir) || dir.startsWith(pathes[i]))) {
						String fname = pathes[i] + System.getProperty("file.separator") + libName;
						File f = new File(fname);
						if (f.exists()) {
							String res = f.getAbsolutePath();
							return res.substring(0, res.length() - libName.length() - 1);
						}
					}
				}
			}
			
			String epath = getEnvironmentVariable("path");
			
			if (epath == null || epath.length() <= 0)
				return null;
			
			//Test with pathes related to the install directory
			String pathes[] = epath.split(";");
			for (int i = 0; i < pathes.length; i++) {
				if (dir != null && (pathes[i].startsWith(dir) || dir.startsWith(pathes[i]))) {
					String fname = pathes[i] + System.getProperty("file.separator") + libName;
					File f = new File(fname);
					if (f.exists()) {
						String res = f.getAbsolutePath();
						return res.substring(0, res.length() - libName.length() - 1);
					}
				}
			}
			
			//Test with other pathes in the PATH environment variable
			for (int i = 0; i < pathes.length; i++) {
				if (dir != null && !(pathes[i].startsWith(dir) || dir.startsWith(pathes[i]))) {
					String fname = pathes[i] + System.getProperty("file.separator") + libName;
					File f = new File(fname);
					if (f.exists()) {
						String res = f.getAbsolutePath();
						return res.substring(0, res.length() - libName.length() - 1);
					}
				}
			}
			
			return null;
		} catch (SecurityException se) {
			return null;
		} catch (Exception exc) {
			return null;
		}
	}
	
/**
 * Runs the Windows shell's set command and scans its NAME=value lines. It uses command.com when
 * the OS name contains "windows 9" and cmd.exe otherwise. It returns the first matching value, or
 * null when nothing matches, when the name is null or when anything throws.
 */
private static String getEnvironmentVariable(String name) {
        
        if (name == null) return null;
        
        BufferedReader in = null;
        Process p = null;
        
        try {
        
			String prop = System.getProperty("os.name").toLowerCase();
			
			// Environment variable names are compared case-insensitively
			boolean caseSensitive = false;
			
			if(prop.indexOf("windows 9") > -1) {
				p = Runtime.getRuntime().exec("command.com /c set");
			}
			else {
				p = Runtime.getRuntime().exec("cmd.exe /c set");
			}
		
			String line = null;
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while((line = in.readLine()) != null) {
				String pair[] = null;
				
				if ((line.indexOf("=")) != -1) {
						// Splits at the first '=', so a value that itself contains '=' stays
						// whole.
						pair = new String[] { line.substring(0,line.indexOf("=")), line.substring(line.indexOf("=") + 1) }; 
				} 
				
				if(pair != null) {
					
					if (pair[0] != null && pair[1] != null) { 
						
						 // caseSensitive is never set to true, so only the equalsIgnoreCase branch
						 // runs.
						 if (caseSensitive) {
							if (name.equals(pair[0])) {
								return pair[1];
							}
			            }
			            else {
			            	if (name.equalsIgnoreCase(pair[0])) {
			            		return pair[1];
			            	}
			            }
			        
	            	}
	            
	        	}
	        
	    	}
	    
		}
		catch(Exception e) {
			return null;
		}
		finally {
			// The cleanup also runs after the early returns, closing the reader and the process
			// streams and destroying the process.
			if(in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
			if (p != null) {
				try {
					p.getErrorStream().close();
				}
				catch (IOException e) {
				}
				try {
					p.getOutputStream().close();
				}
				catch (IOException e) {
				}
				p.destroy();
			}
		}
	    
	        return null;
	    
	}
}
