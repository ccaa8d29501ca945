// Stand-in for the debug server's Java API: the location property of a breakpoint.
package com.ti.debug.engine;

public interface IBreakpointLocationProperty
{
	IBreakpointLocation getValue();

	void setValue(IBreakpointLocation location);
}
