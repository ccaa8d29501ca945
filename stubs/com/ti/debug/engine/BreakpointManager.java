// Stand-in for the debug server: the breakpoints of a task and where they stop it.
package com.ti.debug.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class BreakpointManager implements IBreakpointManager
{
	/**
	 * Locations are equal when they describe the same place. An empty description means no
	 * location has been set.
	 */
	static class Location implements IBreakpointLocation
	{
		private String m_description = "";
		private Long m_address;
		private String m_symbol;

		private void set(String description, Long address, String symbol)
		{
			m_description = description;
			m_address = address;
			m_symbol = symbol;
		}

		public void setAddressLocation(long address) { set("0x" + Long.toHexString(address), address, null); }
		public void setSourceLocation(int line, String file) { set((file == null) ? "" : file + ", line " + line, null, null); }
		public void setSymbolicLocation(String expression) { set(expression, Program.number(expression), expression); }
		public void setSymbolicLocation(String expression, ILValue lValue) { set(expression, ((Program.LValue) lValue).m_value, null); }

		/**
		 * A source line has no address, since a program file holds no line table.
		 */
		Long address(Program program)
		{
			if (m_address != null || m_symbol == null) return m_address;
			Program.Symbol symbol = program.symbol(m_symbol);
			return (symbol == null) ? null : symbol.m_address;
		}

		public boolean equals(Object other)
		{
			return (other instanceof Location) && ((Location) other).m_description.equals(m_description);
		}

		public int hashCode() { return m_description.hashCode(); }
		public String toString() { return m_description; }
	}

	static class Breakpoint implements IBreakpoint, IBreakpointLocationProperty
	{
		private volatile Location m_location = new Location();
		private volatile boolean m_enabled;

		public void setPrecisePCBreak(IBreakpointLocation location) { m_location = (Location) location; }
		public IBreakpointLocation getValue() { return m_location; }
		public void setValue(IBreakpointLocation location) { m_location = (Location) location; }
	}

	private final DspTask m_task;
	private final List<Breakpoint> m_breakpoints = new CopyOnWriteArrayList<Breakpoint>();

	BreakpointManager(DspTask task)
	{
		m_task = task;
	}

	/**
	 * The nearest address after the PC at which an enabled breakpoint stops, or null.
	 */
	Long nextStop(long pc)
	{
		Long stop = null;
		for (Breakpoint breakpoint : m_breakpoints)
		{
			Long address = breakpoint.m_location.address(m_task.m_program);
			// Only addresses above the PC count here. The stub never stops at a breakpoint at or
			// below the PC, whereas a real target reaches such a breakpoint whenever its code
			// branches back to it.
			if (breakpoint.m_enabled && address != null && address > pc && (stop == null || address < stop)) stop = address;
		}
		return stop;
	}

	public IBreakpoint createBreakpoint(int type) { m_task.check(); return new Breakpoint(); }
	public IBreakpointLocation createLocation() { m_task.check(); return new Location(); }

	public void add(IBreakpoint breakpoint) throws BreakpointException
	{
		m_task.check();
		if (((Breakpoint) breakpoint).m_location.toString().isEmpty()) throw new BreakpointException("the breakpoint has no location");
		if (!m_breakpoints.contains(breakpoint)) m_breakpoints.add((Breakpoint) breakpoint);
	}

	public void enable(IBreakpoint breakpoint) { m_task.check(); ((Breakpoint) breakpoint).m_enabled = true; }

	public void addAndEnable(IBreakpoint breakpoint) throws BreakpointException
	{
		add(breakpoint);
		enable(breakpoint);
	}

	public IBreakpoints getBreakpointsByLocation(int type, IBreakpointLocation location)
	{
		m_task.check();
		final List<Breakpoint> found = new ArrayList<Breakpoint>();
		for (Breakpoint breakpoint : m_breakpoints)
		{
			if (breakpoint.m_location.equals(location)) found.add(breakpoint);
		}
		return new IBreakpoints()
		{
			public int getCount() { return found.size(); }
			public IBreakpoint getItem(int index) { return found.get(index); }
		};
	}

	public void remove(IBreakpoint breakpoint) { m_task.check(); m_breakpoints.remove(breakpoint); }
}
