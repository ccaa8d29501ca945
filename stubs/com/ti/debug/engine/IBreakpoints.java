// Stand-in for the debug server's Java API: a list of breakpoints.
package com.ti.debug.engine;

public interface IBreakpoints
{
	int getCount();

	IBreakpoint getItem(int index);
}
