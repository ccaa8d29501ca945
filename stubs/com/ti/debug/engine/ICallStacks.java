// Stand-in for the debug server's Java API: a list of call stacks.
package com.ti.debug.engine;

public interface ICallStacks
{
	int getCount();

	ICallStack getItem(int index);
}
