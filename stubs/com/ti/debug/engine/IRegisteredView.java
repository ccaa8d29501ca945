// Stand-in for the debug server's Java API: a view that is told when to refresh.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.types.IObjectEvent;

public interface IRegisteredView
{
	IObjectEvent<IRefreshEventData> onRefreshWithReason();

	void dispose();
}
