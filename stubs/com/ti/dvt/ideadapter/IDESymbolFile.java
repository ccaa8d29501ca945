// Stand-in for the IDE-adapter framework: a symbol file loaded on a CPU.
package com.ti.dvt.ideadapter;

import java.math.BigInteger;

public class IDESymbolFile
{
	private final String m_path;
	private final BigInteger m_codeStart;
	private final BigInteger m_dataStart;

	public IDESymbolFile(String path, BigInteger codeStart, BigInteger dataStart)
	{
		m_path = path;
		m_codeStart = codeStart;
		m_dataStart = dataStart;
	}

	public String getPath()
	{
		return m_path;
	}
}
