// Stand-in for the debug server's Java API: reads registers.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IRegisterAccessEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IRegisterAccess
{
	void requestRegisterRead(IDspRegister register, IObjectEventListener<IRegisterAccessEventData> listener);
}
