// Stand-in for the debug server's Java API: a source file of the loaded program.
package com.ti.debug.engine;

public interface IFileInfo
{
	String getFullName();
}
