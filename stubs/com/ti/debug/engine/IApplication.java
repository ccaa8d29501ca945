// Stand-in for the debug server's Java API: the debug server as a whole.
package com.ti.debug.engine;

public interface IApplication
{
	boolean isConfigured();

	IDspBoards getDspBoards();

	IActivityProviderServer getActivityProviderServer();
}
