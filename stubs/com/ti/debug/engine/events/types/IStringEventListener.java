// Stand-in for the debug server's Java API: a listener on IStringEvent.
package com.ti.debug.engine.events.types;

public interface IStringEventListener
{
	void onEvent(String data);
}
