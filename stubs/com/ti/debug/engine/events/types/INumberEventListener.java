// Stand-in for the debug server's Java API: a listener on INumberEvent.
package com.ti.debug.engine.events.types;

public interface INumberEventListener
{
	void onEvent(long data);
}
