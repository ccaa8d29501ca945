// Stand-in for the debug server's Java API: the answer to a register read.
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.IDspRegister;

public interface IRegisterAccessEventData
{
	IDspRegister getRegister();

	boolean wasRequestAborted();
}
