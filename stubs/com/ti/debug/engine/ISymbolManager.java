// Stand-in for the debug server's Java API: loads programs into a task.
package com.ti.debug.engine;

public interface ISymbolManager
{
	void requestFileLoad(String fileName, Object options);

	ISymbolPackage getSymbolPackage();
}
