// Stand-in for the debug server's Java API: the connection of a task to its target.
package com.ti.debug.engine;

import com.ti.debug.engine.events.types.IBooleanEvent;
import com.ti.debug.engine.events.types.ISimpleEvent;

public interface ITargetConnection
{
	enum ConnectionStatus
	{
		DISCONNECTED, CONNECTED, WAITING_TO_CONNECT
	}

	ConnectionStatus getConnectionStatus2();

	void targetConnect(Object options);

	void targetDisconnect(Object options);

	ISimpleEvent onConnected();

	ISimpleEvent onConnectFailed();

	ISimpleEvent onDisconnected();

	IBooleanEvent onDisconnecting();

	ISimpleEvent onRestoreDebugState();

	void restoreDebugState();
}
