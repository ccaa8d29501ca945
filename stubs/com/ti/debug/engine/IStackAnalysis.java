// Stand-in for the debug server's Java API: looks for code addresses in stack memory.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IStackAnalysisEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;

public interface IStackAnalysis
{
	void analyze(IDspValue address, int length, short page, boolean printDiagnosticInfo, IObjectEventListener<IStackAnalysisEventData> listener);
}
