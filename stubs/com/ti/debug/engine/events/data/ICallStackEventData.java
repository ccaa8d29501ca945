// Stand-in for the debug server's Java API: the answer to a call-stack request; the message is "" without an error.
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.ICallStack;

public interface ICallStackEventData
{
	String getErrorMessage();

	ICallStack getCallStack();
}
