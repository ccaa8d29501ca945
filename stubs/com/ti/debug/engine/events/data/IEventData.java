// Stand-in for the debug server's Java API: event data that wraps a disposable object.
package com.ti.debug.engine.events.data;

public interface IEventData<T>
{
	T getEventData();
}
