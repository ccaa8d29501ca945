// Stand-in for the scripting environment: keeps the current folder of scripts.
package com.ti.ccstudio.scripting.environment;

import java.io.File;

public class ScriptingEnvironment
{
	private static final ScriptingEnvironment s_instance = new ScriptingEnvironment();
	private volatile String m_currentDirectory = new File("").getAbsolutePath();

	public static ScriptingEnvironment instance()
	{
		return s_instance;
	}

	public void setCurrentDirectory(String path) throws ScriptingException
	{
		if (path == null || !new File(path).isDirectory()) throw new ScriptingException("not a folder: " + path);
		m_currentDirectory = path;
	}

	public String getCurrentDirectory()
	{
		return m_currentDirectory;
	}
}
