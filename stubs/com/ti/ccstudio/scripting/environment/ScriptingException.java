// Stand-in for the scripting environment: a request the environment refuses.
package com.ti.ccstudio.scripting.environment;

public class ScriptingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ScriptingException(String message)
	{
		super(message);
	}
}
