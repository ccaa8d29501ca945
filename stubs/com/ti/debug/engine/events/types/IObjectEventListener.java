// Stand-in for the debug server's Java API: a listener on IObjectEvent.
package com.ti.debug.engine.events.types;

public interface IObjectEventListener<T>
{
	void onEvent(T data);
}
