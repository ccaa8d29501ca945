// Stand-in for the debug server's Java API: records where the debug server's runtime lies.
package com.ti.debug.engine.cce;

public class XPCOMRuntimeFactory
{
	private static final XPCOMRuntimeFactory s_instance = new XPCOMRuntimeFactory();
	private volatile String m_runtimeLocation;

	public static XPCOMRuntimeFactory createInstance()
	{
		return s_instance;
	}

	public void setRuntimeLocation(String runtimeLocation)
	{
		m_runtimeLocation = runtimeLocation;
	}
}
