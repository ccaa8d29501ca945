// Stand-in for the debug server's Java API: a profiling activity provider and its activities.
package com.ti.debug.engine;

public interface IActivityProvider
{
	class ActivityProviderException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public ActivityProviderException(String message)
		{
			super(message);
		}
	}

	String getName();

	int getActivityCount();

	IActivity getActivity(int index) throws ActivityProviderException;

	String getAssociatedTaskName();
}
