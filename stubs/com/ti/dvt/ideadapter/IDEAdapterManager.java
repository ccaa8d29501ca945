// Stand-in for the IDE-adapter framework: the registered adapters and the current IDE, board and CPU.
package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static state shared by every caller: getIDEList joins each registered adapter's IDEs in
 * registration order, and only registerAdapter notifies listeners, with event 0.
 */
public class IDEAdapterManager
{
	/** Event 0 tells that an adapter was registered. */
	public interface IIDEAdapterManagerEventListener
	{
		void onIDEAdapterManagerEvent(int event);
	}

	private static final List<IIDEAdapterManagerEventListener> s_listeners = new CopyOnWriteArrayList<IIDEAdapterManagerEventListener>();
	private static final List<IIDEAdapter> s_adapters = new CopyOnWriteArrayList<IIDEAdapter>();
	private static volatile IDE s_currentIDE;
	private static volatile IDEBoard s_currentIDEBoard;
	private static volatile IDECPU s_currentIDECPU;

	public static void addEventListener(IIDEAdapterManagerEventListener listener)
	{
		s_listeners.add(listener);
	}

	public static void removeEventListener(IIDEAdapterManagerEventListener listener)
	{
		s_listeners.remove(listener);
	}

	public static void registerAdapter(IIDEAdapter adapter)
	{
		s_adapters.add(adapter);
		for (IIDEAdapterManagerEventListener listener : s_listeners) listener.onIDEAdapterManagerEvent(0);
	}

	public static void unregisterAdapter(IIDEAdapter adapter)
	{
		s_adapters.remove(adapter);
	}

	public static IDE[] getIDEList()
	{
		List<IDE> ides = new ArrayList<IDE>();
		for (IIDEAdapter adapter : s_adapters) ides.addAll(Arrays.asList(adapter.getIDEList()));
		return ides.toArray(new IDE[0]);
	}

	public static void setCurrentIDE(IDE ide) { s_currentIDE = ide; }
	public static IDE getCurrentIDE() { return s_currentIDE; }
	public static void setCurrentIDEBoard(IDEBoard board) { s_currentIDEBoard = board; }
	public static IDEBoard getCurrentIDEBoard() { return s_currentIDEBoard; }
	public static void setCurrentIDECPU(IDECPU cpu) { s_currentIDECPU = cpu; }
	public static IDECPU getCurrentIDECPU() { return s_currentIDECPU; }
}
