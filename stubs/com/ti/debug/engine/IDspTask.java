// Stand-in for the debug server's Java API: a task (CPU) of a board.
package com.ti.debug.engine;

public interface IDspTask
{
	String getFullPathName();

	String getName();

	IDspTask getParent();

	IDspUser createDspUser();

	ITargetConnection getTargetConnection();

	ITargetState getTargetState();

	IBreakpointManager getBreakpointManager();

	boolean isBigEndian(short page);

	ISymbolManager getSymbolManager();

	ICallStackRequestor getCallStackRequestor();

	IRegisterServer getRegisterServer();

	IMemoryAccess getMemoryAccess();

	IRegisterAccess getRegisterAccess();

	IExpressionEvaluator getExpressionEvaluator();

	IProcessorInfo getProcessorInfo();

	IStackAnalysis getStackAnalysis();
}
