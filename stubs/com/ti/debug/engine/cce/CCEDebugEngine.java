// Stand-in for the debug server's Java API: hands out the running in-memory debug server, which the host starts here.
package com.ti.debug.engine.cce;

import com.ti.debug.engine.DebugServer;
import com.ti.debug.engine.IApplication;
import com.ti.xpcom.XPCOMException;

public class CCEDebugEngine
{
	private static volatile DebugServer s_server;

	/**
	 * Starts a new, empty debug server in place of the one before.
	 */
	public static DebugServer start()
	{
		s_server = new DebugServer();
		return s_server;
	}

	/**
	 * Throws XPCOMException while no server is started or after it is shut down.
	 */
	public static IApplication instance()
	{
		DebugServer server = s_server;
		if (server == null) throw new XPCOMException("no debug server is started");
		server.check();
		return server;
	}
}
