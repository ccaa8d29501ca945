// Stand-in for the debug server's Java API: asks a task for its call stack.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.ICallStackEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;

import java.util.HashMap;
import java.util.Map;

public interface ICallStackRequestor
{
	class RegisterContext
	{
		final Map<String, Long> m_registers = new HashMap<String, Long>();

		public void set(String name, long value)
		{
			m_registers.put(name, value);
		}

		public void clear()
		{
			m_registers.clear();
		}
	}

	void requestCallStack(IObjectEventListener<ICallStackEventData> listener);

	void requestCallStackWithRegisterContext(RegisterContext context, IObjectEventListener<ICallStackEventData> listener);
}
