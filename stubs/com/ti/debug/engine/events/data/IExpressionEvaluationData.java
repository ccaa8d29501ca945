// Stand-in for the debug server's Java API: the answer to an evaluation; the message is "" without an error.
package com.ti.debug.engine.events.data;

import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.ILValue;

public interface IExpressionEvaluationData
{
	String getExpression();

	String getErrorMessage();

	ILValue getLValue();

	IDspValue getTargetData();
}
