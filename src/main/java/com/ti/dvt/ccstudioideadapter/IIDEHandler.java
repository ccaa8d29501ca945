/*
 * Host callbacks that supply the async event job, which DVTDebugServerEventHandler hands to its
 * superclass, and look up properties and project files.
 */
package com.ti.dvt.ccstudioideadapter;

import com.ti.dvt.debug.server.extensions.events.IAsyncEventJob;

public interface IIDEHandler 
{
	IAsyncEventJob getAsyncEventJob();

	int 	getIntProperty(String propId);

	long 	getLongProperty(String propId);

	String 	getProjectFile(String projectName, String partialFilename);
}
