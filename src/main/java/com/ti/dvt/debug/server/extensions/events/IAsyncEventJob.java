/*
 * Deferred-work contract: handlers queue events, schedule the job, and preempt pending work.
 */
package com.ti.dvt.debug.server.extensions.events;

public interface IAsyncEventJob
{
	public void schedule();
	public void queueEventHandler(DebugServerEventHandler handler, ServerEvent event);
	public void preemptAndReset(boolean isDisposing);
}
