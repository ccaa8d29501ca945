// Stand-in for the directory utility: the configuration and temporary folders of this machine.
package com.ti.utility.filesystem;

import java.io.File;

public class DirectoryService
{
	private static final DirectoryService s_instance = new DirectoryService();

	public static DirectoryService instance()
	{
		return s_instance;
	}

	public String getConfigurationFileDir()
	{
		return new File(System.getProperty("user.home"), ".config").getPath();
	}

	public String getSharedTemporaryFileDir()
	{
		return System.getProperty("java.io.tmpdir");
	}
}
