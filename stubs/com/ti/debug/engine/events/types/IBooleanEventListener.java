// Stand-in for the debug server's Java API: a listener on IBooleanEvent.
package com.ti.debug.engine.events.types;

public interface IBooleanEventListener
{
	void onEvent(boolean data);
}
