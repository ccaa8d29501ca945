// Stand-in for the IDE-adapter framework: a connection of an IDE to a board.
package com.ti.dvt.ideadapter;

public class IDEConnection
{
	final IDE m_ide;
	private final String m_name;

	public IDEConnection(IDE ide, String name, int port, String type, long id)
	{
		m_ide = ide;
		m_name = name;
	}

	public String toString()
	{
		return m_name;
	}
}
