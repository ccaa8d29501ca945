// Stand-in for the IDE-adapter framework: what a profiling activity of a CPU is set to; toString() describes it.
package com.ti.dvt.ideadapter;

/**
 * Setters store values without checks; unset strings print as null in toString, and both booleans
 * start false.
 */
public class IDECPUProfileMetaData
{
	private final IDECPU m_cpu;
	private boolean m_enabled;
	private String m_dataSourceType;
	private String m_collectionType;
	private String m_analysisType;
	private boolean m_interruptAwareness;
	private boolean m_threadAwareness;
	private Object m_data;

	public IDECPUProfileMetaData(IDECPU cpu)
	{
		m_cpu = cpu;
	}

	public void setEnabled(boolean enabled) { m_enabled = enabled; }
	public void setDataSourceType(String dataSourceType) { m_dataSourceType = dataSourceType; }
	public void setCollectionType(String collectionType) { m_collectionType = collectionType; }
	public void setAnalysisType(String analysisType) { m_analysisType = analysisType; }
	public void setInterruptAwareness(boolean interruptAwareness) { m_interruptAwareness = interruptAwareness; }
	public void setThreadAwareness(boolean threadAwareness) { m_threadAwareness = threadAwareness; }
	public void setData(Object data) { m_data = data; }

	public Object getData()
	{
		return m_data;
	}

	public String toString()
	{
		return m_cpu + (m_enabled ? " enabled " : " disabled ") + m_dataSourceType + "/" + m_collectionType + "/"
				+ m_analysisType + " interrupts=" + m_interruptAwareness + " threads=" + m_threadAwareness;
	}
}
