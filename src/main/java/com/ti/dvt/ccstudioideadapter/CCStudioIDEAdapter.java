/*
 * Maps a debug engine's boards and tasks onto the IDE model of connections, boards and CPUs, and
 * passes profiling activity changes on to per-CPU adapters. Each task's full path name serves as a
 * session name. addCPU resolves it to a task through getDspTask, splits it into a board name and a
 * CPU name, and records the connection, board and CPU in maps keyed by board name and session
 * name; removeCPU undoes this when a session ends. The constructor and the debug-server and
 * debug-session callbacks feed these two methods. setProfileServer owns the one
 * ProfilingActivityListener, which turns activity-enabled events into profile metadata for the
 * matching CPU.
 */
package com.ti.dvt.ccstudioideadapter;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.ccstudio.scripting.environment.ScriptingException;
import com.ti.debug.engine.IActivity;
import com.ti.debug.engine.IActivityProvider;
import com.ti.debug.engine.IActivityProviderServer;
import com.ti.debug.engine.IApplication;
import com.ti.debug.engine.IDspBoard;
import com.ti.debug.engine.IDspBoards;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspTasks;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.debug.engine.cce.XPCOMRuntimeFactory;
import com.ti.debug.engine.events.data.IActivityEnabledEventData;
import com.ti.dvt.debug.server.extensions.events.ServerEvent;
import com.ti.dvt.ideadapter.AbstractIDEAdapter;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDEBoard;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDECPUProfileMetaData;
import com.ti.dvt.ideadapter.IDEConnection;
import com.ti.dvt.ideadapter.IDEProperties;
import com.ti.dvt.ideadapter.IIDECPUAdapter;
import com.ti.dvt.util.install.Install;
import com.ti.utility.filesystem.DirectoryService;

import java.util.ArrayList;
import java.util.HashMap;

public class CCStudioIDEAdapter extends AbstractIDEAdapter implements IDEAdapterManager.IIDEAdapterManagerEventListener
{

	/**
	 * Returned by toString, and compared with each IDE's type in onIDEAdapterManagerEvent to find
	 * the IDE this adapter serves.
	 */
	private static final String IDE_ADAPTER_NAME = "CCStudio 6.x IDE Adapter";
	private static final String IDE_VERSION = "6.0";
	/**
	 * The one IDE this adapter serves; m_aIDE wraps it, so both list getters return a one-element
	 * array.
	 */
	private IDE m_CCStudioIDE = null;
	private IDE[] m_aIDE = null;
	/**
	 * Set by the constructor and read by getIDE, which therefore needs a constructed adapter that
	 * has not been cleared.
	 */
	private static CCStudioIDEAdapter m_adapter = null;

	/**
	 * Keyed by board name. addCPU creates one connection per board on demand, and every later CPU
	 * on that board reuses it.
	 */
	private HashMap<String, IDEConnection> m_mapCCEIDEConnectionList = new HashMap<String, IDEConnection>();
	private HashMap<String, IDEBoard> m_mapCCEIDEBoardList = new HashMap<String, IDEBoard>();
	/**
	 * Maps a board name to its CPUs. When removeCPU empties a list, it drops the board's
	 * connection and board entries, but the empty list stays under that key.
	 */
	private HashMap<String, ArrayList<IDECPU>> m_mapBoardCPUList = new HashMap<String, ArrayList<IDECPU>>();
	/**
	 * Maps a session name to its CPU. m_mapIDECPUsession is the inverse map, and addCPU and
	 * removeCPU always update the two together.
	 */
	private HashMap<String, IDECPU> m_mapCCEIDECPU = new HashMap<String, IDECPU>();
	private HashMap<IDECPU, String> m_mapIDECPUsession = new HashMap<IDECPU, String>();

	/**
	 * While this is null, getCPUName returns null, so addCPU registers nothing until an engine
	 * application supplies the boards.
	 */
	private IDspBoards m_dspBoards = null;
	private IIDEHandler m_ideHandler = null;

	/**
	 * Shared with the listener, which reads it on every event; only setProfileServer assigns it.
	 */
	private IActivityProviderServer m_activityProviderServer;
	private ProfilingActivityListener m_profilingActivityListener;
	
	private IDEProperties m_ideProperties = new IDEProperties(this);

	private IDebugSessionHandler m_debugSessionHandler = null;

	public CCStudioIDEAdapter()
	{
		m_adapter = this;
		Install.setUserDirectory(DirectoryService.instance().getConfigurationFileDir());
		Install.setUserTempDirectory(DirectoryService.instance().getSharedTemporaryFileDir());
		m_CCStudioIDE = new IDE(this, getDebugServerPath(), IDE_VERSION);
		m_aIDE = new IDE[1];
		m_aIDE[0] = m_CCStudioIDE;

		IApplication application = null;

		try
		{
			application = getCCStudioApplication();
			if (null != application)
			{
				if (application.isConfigured())
				{
					m_dspBoards = application.getDspBoards();
					// Registers every debug task of every board, then its non-debug tasks, as CPUs
					// by full path name, before the profile server is attached.
					for (int i = 0; i < m_dspBoards.getCount(); i++)
					{
						IDspBoard dspBoard = m_dspBoards.getItem(i);
						IDspTasks dspTasks = dspBoard.getDspTasks();
						for (int j = 0; j < dspTasks.getCount(); j++)
						{
							IDspTask dspTask = dspTasks.getItem(j);
							addCPU(dspTask.getFullPathName());
						}
						dspTasks = dspBoard.getNonDebugTasks();
						for (int j = 0; j < dspTasks.getCount(); j++)
						{
							IDspTask dspTask = dspTasks.getItem(j);
							addCPU(dspTask.getFullPathName());
						}
						dspTasks = null;
						dspBoard = null;
					}
					setProfileServer(application);
				}
				application = null;
			}
		}
		catch (RuntimeException e)
		{
			// XPCOM exceptions are recognised by class name, so the exception type of either
			// runtime package is caught.
			if (e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
					|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) //$NON-NLS-1$
			{
				// If the engine could not be obtained at all, the adapter clears the current IDE
				// and disposes itself. In both XPCOM cases it returns before registering as a
				// manager listener.
				if (null == application)
				{
					IDEAdapterManager.setCurrentIDE(null);
					destroy(null);
				}
				return;
			}
			else
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Runs only after the initial CPU scan, so manager events reach an adapter whose maps are
		// already filled.
		IDEAdapterManager.addEventListener(this);
	}

	/**
	 * Detaches the profiling listener and the manager listener, sends event code 1 to each
	 * registered CPU, and empties and nulls every map. destroy(null) calls it directly, and the
	 * null checks let a second pass skip maps that are already gone.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		setProfileServer(null);
		IDEAdapterManager.removeEventListener(this);
		m_ideProperties = null;
		if (m_mapIDECPUsession != null)
		{
			m_mapIDECPUsession.clear();
			m_mapIDECPUsession = null;
		}
		if (m_mapCCEIDEConnectionList != null)
		{
			m_mapCCEIDEConnectionList.clear();
			m_mapCCEIDEConnectionList = null;
		}
		if (m_mapCCEIDEBoardList != null)
		{
			m_mapCCEIDEBoardList.clear();
			m_mapCCEIDEBoardList = null;
		}
		if (m_mapBoardCPUList != null)
		{
			for (ArrayList<IDECPU> aCPU : m_mapBoardCPUList.values())
			{
				if (aCPU != null)
				{
					for (IDECPU cpu : aCPU)
						cpu.onIDEEvent(1, cpu.toString());
					aCPU.clear();
				}
			}
			m_mapBoardCPUList.clear();
			m_mapBoardCPUList = null;
		}
		if (m_mapCCEIDECPU != null)
		{
			m_mapCCEIDECPU.clear();
			m_mapCCEIDECPU = null;
		}
		// A later adapter may have replaced the static instance; only this one is cleared.
		if (m_adapter == this) m_adapter = null;
		m_CCStudioIDE = null;
	}

	public String toString()
	{
		return CCStudioIDEAdapter.IDE_ADAPTER_NAME;
	}

	public static CCStudioIDEAdapter getAdapter()
	{
		return m_adapter;
	}

	public static IDE getIDE()
	{
		return m_adapter.m_CCStudioIDE;
	}

	public static void setAdapter(CCStudioIDEAdapter adapter)
	{
		m_adapter = adapter;
	}

	protected static String getDebugServerPath()
	{
		return Install.getDebugServerDirectory();
	}

	/**
	 * Chooses the runtime directory from osgi.os, or else from os.name. For example, with osgi.os
	 * unset and os.name "Windows 10", it becomes the debug server directory plus "win32". The
	 * factory gets that location before the engine singleton is fetched.
	 */
	public static IApplication getCCStudioApplication() throws Exception
	{
		String os = System.getProperty("osgi.os");
		if (os == null)
		{
			if (System.getProperty("os.name").startsWith("Windows"))
				os = "win32";
			else if (System.getProperty("os.name").toLowerCase().contains("linux"))
				os = "linux";
			else if (System.getProperty("os.name").toLowerCase().contains("mac"))
				os = "mac";
		}

		String xpcomRuntimeDir = Install.getDebugServerDirectory() + os;

		XPCOMRuntimeFactory.createInstance().setRuntimeLocation(xpcomRuntimeDir);
		return CCEDebugEngine.instance();
	}

	public IDE[] getRunningIDEList()
	{
		return m_aIDE;
	}

	public IDE[] getIDEList()
	{
		return m_aIDE;
	}

	public IDEConnection[] getConnectionList(IDE ide)
	{
		// The ide argument is not used; every known connection is returned.
		return m_mapCCEIDEConnectionList.values().toArray(new IDEConnection[0]);
	}

	public IDEBoard[] getBoardList(IDEConnection ideConnection)
	{
		// Looks up the board by the connection's string form in the map keyed by board name. If
		// the lookup misses, the result is a one-element array that holds null.
		return new IDEBoard[] { m_mapCCEIDEBoardList.get(ideConnection.toString()) };
	}

	public IDECPU[] getCPUList(IDEBoard ideBoard)
	{
		// A board whose CPUs all failed to register has no CPU list yet.
		ArrayList<IDECPU> aCPU = m_mapBoardCPUList.get(ideBoard.toString());
		if (aCPU == null) return new IDECPU[0];
		return aCPU.toArray(new IDECPU[0]);
	}

	/**
	 * Registers on demand any selected session that is not yet known, so a selection can bring in
	 * CPUs that the session callbacks never reported.
	 */
	public synchronized IDECPU[] getSelectedCPUList()
	{
		if (null != m_debugSessionHandler)
		{
			ArrayList<IDECPU> selectedCPUs = new ArrayList<IDECPU>();

			for (String debugSession : m_debugSessionHandler.getSelectedDebugSessions())
			{
				IDECPU cpu = m_mapCCEIDECPU.get(debugSession);
				if (null == cpu)
				{
					addCPU(debugSession);
					cpu = m_mapCCEIDECPU.get(debugSession);
				}
				// A session that could not be registered is left out.
				if (null != cpu) selectedCPUs.add(cpu);
			}
			return selectedCPUs.toArray(new IDECPU[0]);
		}
		return new IDECPU[0];
	}

	public int create(IDE ide)
	{
		// only the IDE owned by this adapter is accepted
		if (m_CCStudioIDE == ide) return 0;
		return 1;
	}

	public void destroy(IDE ide)
	{
		// a null IDE disposes the whole adapter
		if (ide == null)
		{
			try
			{
				finalize();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		
		// For a non-null IDE, only the board list is dropped. After that, getCPUName returns null
		// until debugSessionStarted fetches the boards again.
		if (null != m_dspBoards)
		{
			m_dspBoards = null;
		}
	}

	/**
	 * Visibility is never changed. The result is always 1, the same code create returns for an IDE
	 * it does not own.
	 */
	public int setVisible(IDE ide, boolean bVisible)
	{
		return 1;
	}

	/**
	 * Searches each board's debug tasks, then its non-debug tasks, before moving to the next
	 * board; the first full-path match wins. An XPCOM failure ends the search with no match, and
	 * other runtime exceptions propagate.
	 */
	protected IDspTask getDspTask(String sessionName)
	{
		IDspTask dspTask = null;
		try
		{
			// Expects m_dspBoards to be set; getCPUName checks this before calling.
			for (int i = 0; i < m_dspBoards.getCount(); i++)
			{
				IDspBoard dspBoard = m_dspBoards.getItem(i);
				IDspTasks dspTasks = dspBoard.getDspTasks();
				for (int j = 0; j < dspTasks.getCount(); j++)
				{
					dspTask = dspTasks.getItem(j);
					if (sessionName.equals(dspTask.getFullPathName()))
					{
						break;
					}
					// Resetting to null after each miss is what lets the null checks below tell a
					// match apart from the last task examined.
					dspTask = null;
				}
				if (null == dspTask) // Look under non-debug tasks
				{
					dspTasks = dspBoard.getNonDebugTasks();
					for (int j = 0; j < dspTasks.getCount(); j++)
					{
						dspTask = dspTasks.getItem(j);
						if (sessionName.equals(dspTask.getFullPathName()))
						{
							break;
						}
						dspTask = null;
					}
				}
				dspTasks = null;
				dspBoard = null;
				if (null != dspTask) break;
			}
		}
		catch (RuntimeException e)
		{
			if (e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
					|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) //$NON-NLS-1$
			{
				// The task fetched last was never matched.
				dspTask = null;
			}
			else
			{
				throw e;
			}
		}
		return dspTask;
	}

	/**
	 * Finds the session name through the inverse map and resolves its task again. The result is
	 * null when that task is no longer found.
	 */
	protected IIDECPUAdapter createIDECPUAdapter(IDECPU ideCPU)
	{
		if (ideCPU == null) return null;

		String sessionName = m_mapIDECPUsession.get(ideCPU);

		IDspTask dspTask = getDspTask(sessionName);

		if (null != dspTask)
		{
			return new CCStudioIDECPUAdapter(this, ideCPU, sessionName, dspTask);
		}
		return null;
	}

	public void onIDEAdapterManagerEvent(int event)
	{
		// Event code 0: adopts the IDE whose type equals the adapter name and makes it current.
		// The loop never breaks, so if several match, the last one wins.
		if (event == 0)
		{
			IDE[] aIDE = IDEAdapterManager.getIDEList();
			for (int i = 0; aIDE != null && i < aIDE.length; i++)
			{
				if ((aIDE[i].getIDEType()).equals(IDE_ADAPTER_NAME))
				{
					m_CCStudioIDE = aIDE[i];
					IDEAdapterManager.setCurrentIDE(m_CCStudioIDE);
				}
			}
		}
	}

	/**
	 * The board name is the session name cut just before the last occurrence of the CPU name,
	 * which also drops one separator. For example, "Board/CPU_0" with task name "CPU_0" gives
	 * lastIndexOf 6, so substring(0, 5) is "Board".
	 */
	protected String getBoardName(String sessionName)
	{
		String cpuName = getCPUName(sessionName);
		if (null == cpuName) return null;
		return sessionName.substring(0, sessionName.lastIndexOf(cpuName) - 1);
	}

	/**
	 * Returns null when no boards are loaded or no task matches. addCPU and debugSessionActivated
	 * both treat null as a reason to stop.
	 */
	protected String getCPUName(String sessionName)
	{
		String cpuName = null;
		IDspTask dspTask = null;

		if (m_dspBoards == null) return null;
		dspTask = getDspTask(sessionName);
		if (null != dspTask)
		{
			cpuName = dspTask.getName();
			dspTask = null;
		}
		return cpuName;
	}

	/**
	 * Connects the IDE, then builds a new profiling listener from a freshly fetched engine. An
	 * XPCOM failure returns without any listener change.
	 */
	public synchronized void debugServerStarted()
	{

		if (m_CCStudioIDE != null) m_CCStudioIDE.connect();

		IApplication application = null;
		try
		{
			application = getCCStudioApplication();
			if (null != application)
			{
				setProfileServer(application);
				application = null;
			}
		}
		catch (RuntimeException e)
		{
			if (e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
					|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) //$NON-NLS-1$
			{
				return;
			}
			else
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public synchronized void debugServerTerminated()
	{

		// The listener is disposed before the IDE is disconnected.
		setProfileServer(null);

		if (m_CCStudioIDE != null)
		{
			m_CCStudioIDE.disconnect();
		}
	}

	public synchronized void debugSessionStarted(String sessionName)
	{
		// Fetches the boards lazily when they are absent, for instance after destroy with a
		// non-null IDE. An XPCOM failure returns before the CPU is added.
		if (m_dspBoards == null)
		{
			try
			{
				IApplication application = getCCStudioApplication();
				if (null != application)
				{
					m_dspBoards = application.getDspBoards();
					setProfileServer(application);
					application = null;
				}
			}
			catch (RuntimeException e)
			{
				if (e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
						|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) //$NON-NLS-1$
				{
					return;
				}
				else
				{
					e.printStackTrace();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		addCPU(sessionName);
	}

	public synchronized void debugSessionActivated(String sessionName)
	{
		// A null session clears both the current board and the current CPU.
		if (sessionName == null)
		{
			IDEAdapterManager.setCurrentIDEBoard(null);
			IDEAdapterManager.setCurrentIDECPU(null);
			return;
		}
		String cpuName = getCPUName(sessionName);
		if (null == cpuName) return;

		String boardName = getBoardName(sessionName);
		if (null == boardName) return;

		boolean bFound = false;
		IDEBoard[] boardList = m_CCStudioIDE.getBoardList();
		for (IDEBoard board : boardList)
		{
			if (board.getBoard().equals(boardName))
			{
				bFound = true;
				IDEAdapterManager.setCurrentIDEBoard(board);
				break;
			}
		}
		// The CPU is looked up by the full session name, while the board was matched by the board
		// name alone.
		IDECPU cpu = m_CCStudioIDE.getCPUByName(sessionName);
		if (cpu != null)
		{
			bFound = true;
			IDEAdapterManager.setCurrentIDECPU(cpu);
		}
		// If neither the board nor the CPU was found, registers the session and repeats the
		// lookup.
		if (!bFound)
		{
			debugSessionStarted(sessionName);
			debugSessionActivated(sessionName);
		}

	}

	public synchronized void debugSessionTerminated(String sessionName)
	{
		removeCPU(sessionName);
	}

	/**
	 * Stops when either name is missing or the IDE already knows the session. Connection and board
	 * entries are created before processor info is read, so if that read fails they stay even
	 * though no CPU is added.
	 */
	protected void addCPU(String sessionName)
	{
		IDECPU cpu = null;

		String cpuName = getCPUName(sessionName);
		String boardName = getBoardName(sessionName);
		if ((boardName == null) || (cpuName == null)) return;

		cpu = m_CCStudioIDE.getCPUByName(sessionName);
		if (cpu != null) return;

		IDEConnection cpuConnection = m_mapCCEIDEConnectionList.get(boardName);
		if (cpuConnection == null)
		{
			// The connection is named after the board; the other constructor values are fixed.
			cpuConnection = new IDEConnection(m_CCStudioIDE, boardName, 0, "unknown", 0L);
			m_mapCCEIDEConnectionList.put(boardName, cpuConnection);
		}

		IDEBoard cpuBoard = m_mapCCEIDEBoardList.get(boardName);
		if (cpuBoard == null)
		{
			cpuBoard = new IDEBoard(cpuConnection, boardName);
			m_mapCCEIDEBoardList.put(boardName, cpuBoard);
		}

		if (m_mapCCEIDECPU.get(sessionName) == null)
		{
			// These stay 0 only if processor info is never read; a failure while reading it
			// returns before any CPU is built.
			int nTargetFamily = 0;
			int nTargetSubFamily = 0;
			int nTargetRevision = 0;
			int nTargetType = 0;

			IDspTask dspTask = getDspTask(sessionName);

			if (null != dspTask)
			{
				try
				{
					nTargetFamily = dspTask.getProcessorInfo().getTargetFamilyID();
					nTargetSubFamily = dspTask.getProcessorInfo().getTargetSubFamilyID();
					nTargetRevision = dspTask.getProcessorInfo().getTargetRev();
					nTargetType = dspTask.getProcessorInfo().getTargetType();
					dspTask = null;
				}
				catch (RuntimeException e)
				{
					if (e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
							|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) //$NON-NLS-1$
					{
						return;
					}
					else
					{
						throw e;
					}
				}
			}
			else
			{
				return;
			}
			cpu = new IDECPU(cpuBoard, cpuName, nTargetFamily, nTargetSubFamily, nTargetRevision, nTargetType, -1);
			m_mapCCEIDECPU.put(sessionName, cpu);
			m_mapIDECPUsession.put(cpu, sessionName);

			ArrayList<IDECPU> aCPU = m_mapBoardCPUList.get(boardName);
			if (aCPU == null)
			{
				aCPU = new ArrayList<IDECPU>();
				m_mapBoardCPUList.put(boardName, aCPU);
			}
			aCPU.add(cpu);

			// Listeners are notified only once all three maps hold the new CPU.
			cpu.onIDEEvent(0, cpu.toString());
		}
	}

	/**
	 * Derives the board name as getBoardName does, but from the stored CPU name rather than from a
	 * task lookup. For example, session "Board/CPU_0" with CPU "CPU_0" gives "Board". An unknown
	 * session is ignored.
	 */
	protected void removeCPU(String sessionName)
	{
		IDECPU cpu = m_mapCCEIDECPU.remove(sessionName);
		if (cpu == null) return;
		String cpuName = cpu.getCPU();

		String boardName = sessionName.substring(0, sessionName.lastIndexOf(cpuName) - 1);
		m_mapIDECPUsession.remove(cpu);

		ArrayList<IDECPU> aCPU = m_mapBoardCPUList.get(boardName);
		if (aCPU != null)
		{
			aCPU.remove(cpu);
		}
		if (aCPU.isEmpty())
		{
			m_mapCCEIDEConnectionList.remove(boardName);
			m_mapCCEIDEBoardList.remove(boardName);
		}
		cpu.onIDEEvent(1, cpu.toString());
	}

	/**
	 * A non-null application disposes the current listener, then fetches the activity provider
	 * server and builds a new listener. Null disposes the current listener, if there is one, and
	 * forgets the server.
	 */
	protected void setProfileServer(IApplication application)
	{

		if (application != null)
		{
			// Disposing first removes the old trigger while m_activityProviderServer still refers
			// to the old server.
			setProfileServer(null);
			try
			{
				m_activityProviderServer = application.getActivityProviderServer();
			}
			catch (RuntimeException e)
			{
				if (e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
						|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) //$NON-NLS-1$
				{
					// On XPCOM failure, no listener is created and profiling stays detached.
					m_activityProviderServer = null;
					return;
				}
				else
				{
					throw e;
				}
			}

			m_profilingActivityListener = new ProfilingActivityListener();
		}
		else
		{
			// The server field is cleared only together with a listener; when there is no
			// listener, it is left as it is.
			if (m_profilingActivityListener != null)
			{
				m_profilingActivityListener.dispose();
				m_profilingActivityListener = null;
				m_activityProviderServer = null;
			}
		}
	}

	/**
	 * Listens to IDE events to track whether the debug server has terminated, and registers a
	 * trigger on the server's activity-enabled source. It is constructed after setProfileServer
	 * has assigned the server it reads.
	 */
	private class ProfilingActivityListener extends DVTDebugServerEventHandler implements IDE.IIDEEventListener
	{
		boolean m_bDebugServerTerminated = false;

		public ProfilingActivityListener()
		{
			super(null);
			m_CCStudioIDE.addEventListener(ProfilingActivityListener.this);

			if (m_activityProviderServer != null)
			{
				try
				{
					addTrigger(m_activityProviderServer.onActivityEnabled());
				}
				catch (RuntimeException e)
				{
					if (e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
							|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) //$NON-NLS-1$
					{
						setProfileServer(null);
					}
					else
					{
						throw e;
					}
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
			dispose();
		}

		/**
		 * XPCOM errors while removing the trigger are ignored, so the IDE listener is still
		 * removed and the base class is still disposed.
		 */
		public void dispose()
		{
			if (m_activityProviderServer != null)
			{
				try
				{
					removeTrigger(m_activityProviderServer.onActivityEnabled());
				}
				catch (RuntimeException e)
				{
					if (!(e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
							|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException"))) //$NON-NLS-1$
					{
						throw e;
					}
				}
			}
			if (m_CCStudioIDE != null) m_CCStudioIDE.removeEventListener(ProfilingActivityListener.this);
			super.dispose();
		}

		public void onIDEEvent(int event, String data)
		{
			// Event code 1 sets the flag and code 0 clears it; other codes leave it unchanged. The
			// flag only decides whether provider-server errors are silenced.
			if (event == 1)
			{
				m_bDebugServerTerminated = true;
			}
			else if (event == 0)
			{
				m_bDebugServerTerminated = false;
			}
		}

		/**
		 * Handles the event synchronously and always reports it as handled.
		 */
		public boolean syncHandleEvent(ServerEvent event)
		{
			handleSyncEvent(event);
			return true;
		}

		public void asyncHandleEvent(ServerEvent event, Object monitor)
		{
			// Handled inline on the calling thread; the monitor is not used.
			handleSyncEvent(event);
		}

		public void handleSyncEvent(ServerEvent event)
		{
			try
			{
				// Only activity-enabled events from the current server are handled; events from
				// any other source are ignored.
				if (event.getSource() == m_activityProviderServer.onActivityEnabled())
				{
					IActivityEnabledEventData activityEnabledEventData = (IActivityEnabledEventData) event.getObjectData();

					// Neither awareness flag is ever set to true, so the metadata always reports
					// both as false.
					boolean bInterruptAwareness = false;
					boolean bThreadAwareness = false;

					IActivity activity = null;
					String activityProviderName = activityEnabledEventData.activityProviderName();
					String activityName = activityEnabledEventData.activityName();
					int numProviders = m_activityProviderServer.getNumActivityProviders();
					String activityProviderTaskname = null;

					for (int i = 0; i < numProviders; ++i)
					{
						try
						{
							IActivityProvider activityProvider = m_activityProviderServer.getActivityProvider(i);
							if (activityProvider.getName().equals(activityProviderName))
							{
								int numActivities = activityProvider.getActivityCount();
								for (int j = 0; j < numActivities; ++j)
								{
									try
									{
										activity = activityProvider.getActivity(j);
										if (activity.getName().equals(activityName))
										{
											activityProviderTaskname = activityProvider.getAssociatedTaskName();
											// Breaking here leaves activity holding the matched
											// activity, which later becomes the metadata's data.
											// Without a match, the task name stays null and
											// nothing is sent.
											break;
										}
									}
									catch (IActivityProvider.ActivityProviderException e1)
									{
										e1.printStackTrace();
									}
								}
								if (activityProviderTaskname != null) break;
							}
						}
						catch (IActivityProviderServer.ActivityProviderServerException e)
						{
							// Once the debug server has terminated, provider-server errors end
							// handling silently instead of being printed.
							if (m_bDebugServerTerminated) return;
							e.printStackTrace();
						}
					}

					if (activityProviderTaskname != null)
					{
						// The provider's associated task name is used as the session key, the same
						// full path addCPU stored.
						IDECPU cpu = m_mapCCEIDECPU.get(activityProviderTaskname);
						if (cpu != null)
						{
							// Metadata is sent only when the CPU already has an adapter in the
							// inherited CPU adapter map.
							IIDECPUAdapter ideCPUAdapter = m_ideCPUList.get(cpu);
							if (ideCPUAdapter != null)
							{
								IDECPUProfileMetaData metaData = new IDECPUProfileMetaData(cpu);
								metaData.setEnabled(activityEnabledEventData.activityEnabled());
								metaData.setDataSourceType(activityEnabledEventData.dataSourceType());
								metaData.setCollectionType(activityEnabledEventData.collectionType());
								metaData.setAnalysisType(activityEnabledEventData.analysisType());
								metaData.setInterruptAwareness(bInterruptAwareness);
								metaData.setThreadAwareness(bThreadAwareness);
								metaData.setData(activity);
								ideCPUAdapter.profilingStateChange(metaData);
							}
						}
					}
				}
			}
			catch (RuntimeException e)
			{
				if (e.getClass().getName().equals("com.ti.xpcom.XPCOMException") //$NON-NLS-1$
						|| e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) //$NON-NLS-1$
				{
					// An XPCOM failure during handling detaches profiling through
					// setProfileServer(null).
					setProfileServer(null);
				}
				else
				{
					throw e;
				}
			}
		}
	}
	
	public void setIDEHandler(IIDEHandler ideHandler){
		m_ideHandler = ideHandler;
	}
	
	protected IIDEHandler getIDEHandler()
	{
		return m_ideHandler;
	}

	public void setDebugSessionHandler(IDebugSessionHandler debugSessionHandler)
	{
		m_debugSessionHandler = debugSessionHandler;
	}

	public IDEProperties getProperties()
	{
		return m_ideProperties;
	}
	
	public int getIntProperty(String property)
	{
		// Returns -1 when no IDE handler is set; getLongProperty does the same, and getProjectFile
		// returns null.
		if (null != m_ideHandler)
		{
			return m_ideHandler.getIntProperty(property);
		}
		return -1;
	}

	public long getLongProperty(String property)
	{
		if (null != m_ideHandler)
		{
			return m_ideHandler.getLongProperty(property);
		}
		return -1;
	}

	public String getProjectFile(String project, String filename)
	{
		if (null != m_ideHandler)
		{
			return m_ideHandler.getProjectFile(project, filename);
		}
		return null;
	}
	
	public void setCurrentDirectory(String absolutePath) {
		// Scripting errors are ignored, and the current directory is left unchanged.
		try {
			ScriptingEnvironment.instance().setCurrentDirectory(absolutePath);
		} catch (ScriptingException e) {
			return;
		}
	}
}
