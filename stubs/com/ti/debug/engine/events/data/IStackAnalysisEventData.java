// Stand-in for the debug server's Java API: the answer to a stack analysis; the message is "" without an error.
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.ICallStacks;

public interface IStackAnalysisEventData
{
	String getErrorMessage();

	ICallStacks getResult();
}
