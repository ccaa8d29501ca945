// Stand-in for the debug server's Java API: what onFileLoaded reports; 0 means the file loaded.
package com.ti.debug.engine.events.data;

public interface IFileLoadedEventData
{
	int getErrorCode();
}
