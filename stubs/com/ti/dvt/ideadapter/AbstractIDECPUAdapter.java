// Stand-in for the IDE-adapter framework: the base of a CPU adapter, which passes target events on to the CPU's listeners.
package com.ti.dvt.ideadapter;

public abstract class AbstractIDECPUAdapter implements IIDECPUAdapter
{
	protected IIDEAdapter m_ideAdapter;
	protected IDECPU m_ideCPU;
	protected IDE m_ide;

	protected AbstractIDECPUAdapter(IIDEAdapter ideAdapter, IDECPU ideCPU)
	{
		m_ideAdapter = ideAdapter;
		m_ideCPU = ideCPU;
		m_ide = ideCPU.m_board.m_connection.m_ide;
	}

	protected void targetConnected() { m_ideCPU.fire(IDECPU.TARGET_CONNECTED, null); }
	protected void targetDisconnected() { m_ideCPU.fire(IDECPU.TARGET_DISCONNECTED, null); }
	protected void targetHalted() { m_ideCPU.fire(IDECPU.TARGET_HALTED, null); }
	protected void targetDisconnecting() { m_ideCPU.fire(IDECPU.TARGET_DISCONNECTING, null); }
	protected void targetProgramLoaded() { m_ideCPU.fire(IDECPU.PROGRAM_LOADED, null); }
	protected void targetReset() { m_ideCPU.fire(IDECPU.TARGET_RESET, null); }
	protected void targetRestarted() { m_ideCPU.fire(IDECPU.TARGET_RESTARTED, null); }
	protected void targetRunning() { m_ideCPU.fire(IDECPU.TARGET_RUNNING, null); }
	protected void startProgramLoading() { m_ideCPU.fire(IDECPU.PROGRAM_LOADING, null); }
	protected void symbolFileUnloadedEvent() { m_ideCPU.fire(IDECPU.SYMBOLS_UNLOADED, null); }
	protected void symbolFileLoadedEvent() { m_ideCPU.fire(IDECPU.SYMBOLS_LOADED, null); }
	protected void userAccessesChanged() { m_ideCPU.fire(IDECPU.USER_ACCESSES_CHANGED, null); }
	protected void stdout(String text) { m_ideCPU.fire(IDECPU.STDOUT, text); }

	/**
	 * Runs the tool's listener, then ends the refresh that was counted for this probe point.
	 */
	protected void probepointHit(IDECPU.IIDECPUProbeHitListener listener)
	{
		listener.probePointHit(m_ideCPU);
		probePointEndRefresh();
	}

	public void profilingStateChange(IDECPUProfileMetaData metaData)
	{
		m_ideCPU.fire(IDECPU.PROFILING_STATE_CHANGED, metaData);
	}

	public IDECallStack.IIDERegisterContext createRegisterContext()
	{
		return null;
	}
}
