// Stand-in for the debug server's Java API: a source of number events.
package com.ti.debug.engine.events.types;

public interface INumberEvent
{
	void addINumberEventListener(INumberEventListener listener);

	void removeINumberEventListener(INumberEventListener listener);
}
