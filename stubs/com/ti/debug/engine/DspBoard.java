// Stand-in for the debug server: a board and its debug and non-debug tasks, configured by the host.
package com.ti.debug.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DspBoard implements IDspBoard
{
	final DebugServer m_server;
	final String m_name;
	private final List<DspTask> m_debugTasks = new CopyOnWriteArrayList<DspTask>();
	private final List<DspTask> m_nonDebugTasks = new CopyOnWriteArrayList<DspTask>();

	DspBoard(DebugServer server, String name)
	{
		m_server = server;
		m_name = name;
	}

	public DspTask addTask(String name, boolean debug)
	{
		DspTask task = new DspTask(this, name);
		(debug ? m_debugTasks : m_nonDebugTasks).add(task);
		return task;
	}

	public IDspTasks getDspTasks() { return tasks(m_debugTasks); }
	public IDspTasks getNonDebugTasks() { return tasks(m_nonDebugTasks); }

	private IDspTasks tasks(final List<DspTask> tasks)
	{
		m_server.check();
		return new IDspTasks()
		{
			public int getCount() { m_server.check(); return tasks.size(); }
			public IDspTask getItem(int index) { m_server.check(); return tasks.get(index); }
		};
	}
}
