// Stand-in for the debug server's Java API: one activity of an activity provider.
package com.ti.debug.engine;

public interface IActivity
{
	String getName();
}
