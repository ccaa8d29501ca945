// Stand-in for the debug server's Java API: a listener on ISimpleEvent.
package com.ti.debug.engine.events.types;

public interface ISimpleEventListener
{
	void onEvent();
}
