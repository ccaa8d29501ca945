// Stand-in for the debug server: the in-memory server with its boards and activity providers, started and configured by the host.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IActivityEnabledEventData;
import com.ti.xpcom.XPCOMException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Once shut down, every call on the server, its boards and its tasks throws XPCOMException.
 */
public class DebugServer implements IApplication, IActivityProviderServer
{
	private static class ActivityProvider implements IActivityProvider
	{
		private final String m_name;
		private final String m_taskName;
		private final List<String> m_activities;

		ActivityProvider(String name, String taskName, String[] activities)
		{
			m_name = name;
			m_taskName = taskName;
			m_activities = Arrays.asList(activities);
		}

		public String getName() { return m_name; }
		public int getActivityCount() { return m_activities.size(); }
		public String getAssociatedTaskName() { return m_taskName; }

		public IActivity getActivity(int index) throws ActivityProviderException
		{
			if (index < 0 || index >= m_activities.size()) throw new ActivityProviderException("no activity " + index);
			final String name = m_activities.get(index);
			return () -> name;
		}
	}

	private final List<DspBoard> m_boards = new CopyOnWriteArrayList<DspBoard>();
	private final List<ActivityProvider> m_providers = new CopyOnWriteArrayList<ActivityProvider>();
	private final Events.ObjectEvent<IActivityEnabledEventData> m_onActivityEnabled = new Events.ObjectEvent<IActivityEnabledEventData>();
	private volatile boolean m_running = true;

	public void check()
	{
		if (!m_running) throw new XPCOMException("the debug server is shut down");
	}

	// Configuration by the host

	public DspBoard addBoard(String name)
	{
		DspBoard board = new DspBoard(this, name);
		m_boards.add(board);
		return board;
	}

	/**
	 * The task name is the full path name of the task the provider profiles.
	 */
	public void addActivityProvider(String name, String taskName, String... activities)
	{
		m_providers.add(new ActivityProvider(name, taskName, activities));
	}

	public void setActivityEnabled(final String provider, final String activity, final boolean enabled,
			final String dataSourceType, final String collectionType, final String analysisType)
	{
		m_onActivityEnabled.fire(new IActivityEnabledEventData()
		{
			public String activityProviderName() { return provider; }
			public String activityName() { return activity; }
			public boolean activityEnabled() { return enabled; }
			public String dataSourceType() { return dataSourceType; }
			public String collectionType() { return collectionType; }
			public String analysisType() { return analysisType; }
		});
	}

	public void shutdown()
	{
		m_running = false;
	}

	// IApplication

	public boolean isConfigured() { check(); return !m_boards.isEmpty(); }
	public IActivityProviderServer getActivityProviderServer() { check(); return this; }

	public IDspBoards getDspBoards()
	{
		check();
		return new IDspBoards()
		{
			public int getCount() { check(); return m_boards.size(); }
			public IDspBoard getItem(int index) { check(); return m_boards.get(index); }
		};
	}

	// IActivityProviderServer

	public Events.ObjectEvent<IActivityEnabledEventData> onActivityEnabled() { return m_onActivityEnabled; }
	public int getNumActivityProviders() { check(); return m_providers.size(); }

	public IActivityProvider getActivityProvider(int index) throws ActivityProviderServerException
	{
		check();
		if (index < 0 || index >= m_providers.size()) throw new ActivityProviderServerException("no activity provider " + index);
		return m_providers.get(index);
	}
}
