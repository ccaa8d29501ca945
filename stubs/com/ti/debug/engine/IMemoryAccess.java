// Stand-in for the debug server's Java API: reads and writes target memory.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IMemoryAccess
{
	IDspMemory createDspMemory(IDspValue start, int lengthInAddrUnits, short page);

	void requestMemoryRead(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> listener);

	void requestMemoryWrite(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> listener);
}
