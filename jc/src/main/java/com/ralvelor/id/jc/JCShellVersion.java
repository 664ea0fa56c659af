package com.ralvelor.id.jc;

/**
 * A class holding the version information in the jc shell.
 */
public final class JCShellVersion {

	public static final int JC_BASE_PLUGIN_TYPE = 1;

	public static final String JC_VERSION = "current version is 5.23.0.1";

	/**
	 * The same version number as JC_VERSION, without the surrounding text.
	 */
	public static final String JC_VERSION_DISPLAY = "5.23.0.1";

	public static final String JC_BUILD = "build timestamp is 30-01-2019 11:41:17";

}
