// Stand-in for the debug server's Java API: a source of simple events.
package com.ti.debug.engine.events.types;

public interface ISimpleEvent
{
	void addISimpleEventListener(ISimpleEventListener listener);

	void removeISimpleEventListener(ISimpleEventListener listener);
}
