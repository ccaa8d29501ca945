// Stand-in for the debug server's Java API: the symbol files and source files of the loaded program.
package com.ti.debug.engine;

public interface ISymbolPackage
{
	int getNumSymbolFiles();

	String getSymbolFileName(int index);

	int getNumFiles();

	IFileInfo getFileInfo(int index);
}
