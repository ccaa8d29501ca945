// Stand-in for the debug server's Java API: the answer to a memory read or write.
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.IDspMemory;

public interface IMemoryAccessEventData
{
	IDspMemory getMemory();

	boolean wasRequestAborted();
}
