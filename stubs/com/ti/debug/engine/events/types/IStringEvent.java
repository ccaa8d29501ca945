// Stand-in for the debug server's Java API: a source of string events.
package com.ti.debug.engine.events.types;

public interface IStringEvent
{
	void addIStringEventListener(IStringEventListener listener);

	void removeIStringEventListener(IStringEventListener listener);
}
