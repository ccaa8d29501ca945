// Stand-in for the IDE-adapter framework: a board of a connection.
package com.ti.dvt.ideadapter;

public class IDEBoard
{
	final IDEConnection m_connection;
	private final String m_board;

	public IDEBoard(IDEConnection connection, String board)
	{
		m_connection = connection;
		m_board = board;
	}

	public String getBoard()
	{
		return m_board;
	}

	public String toString()
	{
		return m_board;
	}
}
