// Stand-in for the install utility: the user, temporary and debug-server folders.
package com.ti.dvt.util.install;

import java.io.File;

public class Install
{
	private static String s_userDirectory;
	private static String s_userTempDirectory;

	public static void setUserDirectory(String directory)
	{
		s_userDirectory = directory;
	}

	public static void setUserTempDirectory(String directory)
	{
		s_userTempDirectory = directory;
	}

	/**
	 * From the debugserver.dir system property, or the debug_server folder under the working
	 * directory; it ends with a separator.
	 */
	public static String getDebugServerDirectory()
	{
		String directory = System.getProperty("debugserver.dir", new File("debug_server").getAbsolutePath());
		return directory.endsWith(File.separator) ? directory : directory + File.separator;
	}
}
