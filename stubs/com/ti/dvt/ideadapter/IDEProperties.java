// Stand-in for the IDE-adapter framework: the properties of an adapter's IDE.
package com.ti.dvt.ideadapter;

public class IDEProperties
{
	private final IIDEAdapter m_adapter;

	public IDEProperties(IIDEAdapter adapter)
	{
		m_adapter = adapter;
	}
}
