// Stand-in for the debug server's Java API: the debug server's list of activity providers.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IActivityEnabledEventData;
import com.ti.debug.engine.events.types.IObjectEvent;

public interface IActivityProviderServer
{
	class ActivityProviderServerException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public ActivityProviderServerException(String message)
		{
			super(message);
		}
	}

	IObjectEvent<IActivityEnabledEventData> onActivityEnabled();

	int getNumActivityProviders();

	IActivityProvider getActivityProvider(int index) throws ActivityProviderServerException;
}
