// Stand-in for the IDE-adapter framework: an IDE shown by an adapter, whose listeners hear when it connects and disconnects.
package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IDE
{
	/** Events 0 and 1 tell that the IDE connected and disconnected. */
	public interface IIDEEventListener
	{
		void onIDEEvent(int event, String data);
	}

	private final IIDEAdapter m_adapter;
	private final String m_path;
	private final List<IIDEEventListener> m_listeners = new CopyOnWriteArrayList<IIDEEventListener>();

	public IDE(IIDEAdapter adapter, String path, String version)
	{
		m_adapter = adapter;
		m_path = path;
	}

	public String getIDEType()
	{
		return m_adapter.toString();
	}

	public IDEBoard[] getBoardList()
	{
		List<IDEBoard> boards = new ArrayList<IDEBoard>();
		for (IDEConnection connection : m_adapter.getConnectionList(this))
		{
			for (IDEBoard board : m_adapter.getBoardList(connection))
			{
				if (board != null) boards.add(board);
			}
		}
		return boards.toArray(new IDEBoard[0]);
	}

	/**
	 * The CPU whose session name is the given name, or null.
	 */
	public IDECPU getCPUByName(String name)
	{
		for (IDEBoard board : getBoardList())
		{
			for (IDECPU cpu : m_adapter.getCPUList(board))
			{
				if (cpu.toString().equals(name)) return cpu;
			}
		}
		return null;
	}

	public void connect()
	{
		for (IIDEEventListener listener : m_listeners) listener.onIDEEvent(0, m_path);
	}

	public void disconnect()
	{
		for (IIDEEventListener listener : m_listeners) listener.onIDEEvent(1, m_path);
	}

	public void addEventListener(IIDEEventListener listener)
	{
		m_listeners.add(listener);
	}

	public void removeEventListener(IIDEEventListener listener)
	{
		m_listeners.remove(listener);
	}
}
