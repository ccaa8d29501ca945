// Stand-in for the debug server's Java API: a source of boolean events.
package com.ti.debug.engine.events.types;

public interface IBooleanEvent
{
	void addIBooleanEventListener(IBooleanEventListener listener);

	void removeIBooleanEventListener(IBooleanEventListener listener);
}
