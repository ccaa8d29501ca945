// Stand-in for the debug server's Java API: why a registered view is told to refresh.
package com.ti.debug.engine.events.data;

public interface IRefreshEventData
{
	enum RefreshReason
	{
		ProbePointHit, TargetHalt, UserRequested, ProgramLoad, Restart, TargetConnected, TargetReset
	}

	RefreshReason getReasonForRefresh();
}
