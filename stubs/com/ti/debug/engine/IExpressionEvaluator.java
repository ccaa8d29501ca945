// Stand-in for the debug server's Java API: evaluates expressions.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IExpressionEvaluator
{
	void requestEvaluation(String expression, IObjectEventListener<IExpressionEvaluationData> listener);
}
