// Stand-in for the IDE-adapter framework: a CPU of a board, with the listeners of the tools that watch it.
package com.ti.dvt.ideadapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IDECPU
{
	/** Event codes; ADDED and REMOVED are what the IDE adapter sends through onIDEEvent. */
	public static final int ADDED = 0, REMOVED = 1, TARGET_CONNECTED = 2, TARGET_DISCONNECTED = 3, TARGET_HALTED = 4,
			TARGET_DISCONNECTING = 5, PROGRAM_LOADED = 6, TARGET_RESET = 7, TARGET_RESTARTED = 8, TARGET_RUNNING = 9,
			PROGRAM_LOADING = 10, SYMBOLS_UNLOADED = 11, SYMBOLS_LOADED = 12, USER_ACCESSES_CHANGED = 13, STDOUT = 14,
			PROFILING_STATE_CHANGED = 15;

	public interface IIDECPUEventListener
	{
		void onCPUEvent(IDECPU cpu, int event, Object data);
	}

	public interface IIDECPUProbeHitListener
	{
		void probePointHit(IDECPU cpu);
	}

	final IDEBoard m_board;
	private final String m_cpu;
	private final List<IIDECPUEventListener> m_listeners = new CopyOnWriteArrayList<IIDECPUEventListener>();

	public IDECPU(IDEBoard board, String cpu, int family, int subFamily, int revision, int type, int id)
	{
		m_board = board;
		m_cpu = cpu;
	}

	public String getCPU()
	{
		return m_cpu;
	}

	public void addEventListener(IIDECPUEventListener listener)
	{
		m_listeners.add(listener);
	}

	public void removeEventListener(IIDECPUEventListener listener)
	{
		m_listeners.remove(listener);
	}

	public void onIDEEvent(int event, String data)
	{
		fire(event, data);
	}

	void fire(int event, Object data)
	{
		for (IIDECPUEventListener listener : m_listeners) listener.onCPUEvent(this, event, data);
	}

	/**
	 * The session name the IDE adapter keys its CPUs by.
	 */
	public String toString()
	{
		return m_board + "/" + m_cpu;
	}
}
