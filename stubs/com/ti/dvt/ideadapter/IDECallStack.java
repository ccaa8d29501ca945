// Stand-in for the IDE-adapter framework: the call stack of a CPU adapter.
package com.ti.dvt.ideadapter;

public class IDECallStack
{
	/** Register values handed to the engine's unwinder. */
	public interface IIDERegisterContext
	{
		void fetch(String[] names);

		long get(String name);

		void set(String name, long value);

		void clear();
	}

	private final IIDECPUAdapter m_cpuAdapter;

	public IDECallStack(IIDECPUAdapter cpuAdapter)
	{
		m_cpuAdapter = cpuAdapter;
	}
}
