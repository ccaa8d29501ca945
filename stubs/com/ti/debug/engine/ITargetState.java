// Stand-in for the debug server's Java API: the execution state of a task.
package com.ti.debug.engine;

public interface ITargetState
{
	enum ExecutionState
	{
		UNKNOWN, HALTED, RUNNING, FREE_RUNNING, NO_POWER, CABLE_BREAK, NO_CLOCK, HELD_IN_RESET
	}

	ExecutionState getExecutionState();
}
