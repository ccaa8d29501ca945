// Stand-in for the debug server's Java API: a board of the debug server.
package com.ti.debug.engine;

public interface IDspBoard
{
	IDspTasks getDspTasks();

	IDspTasks getNonDebugTasks();
}
