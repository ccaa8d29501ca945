// Stand-in for the debug server's Java API: a source of events that carry an object.
package com.ti.debug.engine.events.types;

public interface IObjectEvent<T>
{
	void addIObjectEventListener(IObjectEventListener<T> listener);

	void removeIObjectEventListener(IObjectEventListener<T> listener);
}
