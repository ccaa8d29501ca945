// Stand-in for the debug server's Java API: the breakpoints of a task.
package com.ti.debug.engine;

public interface IBreakpointManager
{
	class BreakpointException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public BreakpointException(String message)
		{
			super(message);
		}
	}

	IBreakpoint createBreakpoint(int type);

	IBreakpointLocation createLocation();

	void add(IBreakpoint breakpoint) throws BreakpointException;

	void enable(IBreakpoint breakpoint);

	void addAndEnable(IBreakpoint breakpoint) throws BreakpointException;

	IBreakpoints getBreakpointsByLocation(int type, IBreakpointLocation location);

	void remove(IBreakpoint breakpoint);
}
