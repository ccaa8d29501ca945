// Stand-in for the debug server's Java API: a breakpoint of a task.
package com.ti.debug.engine;

public interface IBreakpoint
{
	void setPrecisePCBreak(IBreakpointLocation location);
}
