/*
 * Single-method contract that yields the selected debug sessions as a Vector of strings.
 */
package com.ti.dvt.ccstudioideadapter;

import java.util.Vector;

public interface IDebugSessionHandler 
{
	Vector<String> getSelectedDebugSessions();
}
