// Stand-in for the debug server's Java API: what onActivityEnabled reports.
package com.ti.debug.engine.events.data;

public interface IActivityEnabledEventData
{
	String activityProviderName();

	String activityName();

	boolean activityEnabled();

	String dataSourceType();

	String collectionType();

	String analysisType();
}
