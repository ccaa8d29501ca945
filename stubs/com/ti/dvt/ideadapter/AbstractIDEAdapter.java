// Stand-in for the IDE-adapter framework: the base of an IDE adapter, which hands out one connected adapter per CPU.
package com.ti.dvt.ideadapter;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractIDEAdapter implements IIDEAdapter
{
	protected Map<IDECPU, IIDECPUAdapter> m_ideCPUList = new HashMap<IDECPU, IIDECPUAdapter>();

	protected abstract IIDECPUAdapter createIDECPUAdapter(IDECPU ideCPU);

	/**
	 * The CPU's adapter is created once, connected and kept; null when the adapter cannot make one.
	 */
	public synchronized IIDECPUAdapter getIDECPUAdapter(IDECPU ideCPU)
	{
		IIDECPUAdapter adapter = m_ideCPUList.get(ideCPU);
		if (adapter == null)
		{
			adapter = createIDECPUAdapter(ideCPU);
			if (adapter == null) return null;
			adapter.connect();
			m_ideCPUList.put(ideCPU, adapter);
		}
		return adapter;
	}
}
