package com.ti.dvt.ccstudioideadapter;

import com.ti.debug.engine.IBreakpoint;
import com.ti.debug.engine.IBreakpointLocation;
import com.ti.debug.engine.IBreakpointLocationProperty;
import com.ti.debug.engine.IBreakpointManager;
import com.ti.debug.engine.IBreakpoints;
import com.ti.debug.engine.ICallStack;
import com.ti.debug.engine.ICallStackRequestor;
import com.ti.debug.engine.ICallStacks;
import com.ti.debug.engine.IDspMemory;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.IRegister;
import com.ti.debug.engine.IRegisterServer;
import com.ti.debug.engine.IRegisteredView;
import com.ti.debug.engine.ISymbolManager;
import com.ti.debug.engine.ISymbolPackage;
import com.ti.debug.engine.ITargetConnection;
import com.ti.debug.engine.ITargetState;
import com.ti.debug.engine.ITransaction;
import com.ti.debug.engine.events.data.ICallStackEventData;
import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.data.IStackAnalysisEventData;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.dvt.debug.server.extensions.ConnStatusPolicy;
import com.ti.dvt.debug.server.extensions.ExtDspUser;
import com.ti.dvt.debug.server.extensions.events.ServerEvent;
import com.ti.dvt.ideadapter.AbstractIDECPUAdapter;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDECallStack;
import com.ti.dvt.ideadapter.IDESymbolFile;
import com.ti.dvt.ideadapter.IIDEAdapter;

import java.io.File;
import java.math.BigInteger;
import java.util.HashMap;

public class CCStudioIDECPUAdapter extends AbstractIDECPUAdapter
{
	/**
	 * A non-null session is what makes connect and disconnect create and dispose the user handle
	 * and listener.
	 */
	private String m_debugSession = null;
	/**
	 * Created in connect and disposed in disconnect; enableStdoutEvent adds and removes triggers
	 * on it, so it needs connect to have run first.
	 */
	private MyDspUserListener m_fCoDspUserListener;
	/**
	 * Set by the constructor and set to null by disconnect; several methods test it for null and
	 * return early once the adapter is disconnected.
	 */
	private IDspTask m_dspTask = null;
	/**
	 * Synchronous user handle from ConnStatusPolicy.createSyncDspUser; null before connect and
	 * after disconnect.
	 */
	private ExtDspUser m_dspUser = null;

	/**
	 * Nesting depth of probePointBeginRefresh calls, changed only under lock; the refresh
	 * transaction in m_refresh is opened when the count goes from 0 to 1 and disposed when it
	 * returns to 0.
	 */
	private int  refreshCount = 0;
	private Object lock = new Object();
	private ITransaction m_refresh = null;
	
	/**
	 * Created lazily by getCallStack and then reused for the life of the adapter.
	 */
	private IDECallStack m_ideCallStack = null;

	/**
	 * Largest transfer, in address units, that readData and writeMemory send to the engine in one
	 * memory request; larger requests are split into chunks.
	 */
	private static final int MAX_BUFFER_SIZE = 32752;

	/**
	 * Keeps each register value in two places: the engine RegisterContext, which
	 * getStackTrace(registerContext) hands to the call-stack requestor, and a local map that get
	 * reads back. set and clear always update both so they stay in step.
	 */
	public class CCStudioRegisterContext implements IDECallStack.IIDERegisterContext
	{
		ICallStackRequestor.RegisterContext m_context;
		HashMap<String,Long> registerMap = new HashMap<String,Long>();

		private CCStudioRegisterContext()
		{
			m_context = new ICallStackRequestor.RegisterContext();
		}

		/**
		 * Reads every named register from the target through readRegister and stores it with set,
		 * so the context reflects the target at the time of the call.
		 */
		public void fetch(String[] names)
		{
			for (String name : names)
			{
				set(name, readRegister(name));
			}
		}

		/**
		 * Names that were never set or fetched have no map entry, and unboxing the missing Long
		 * throws NullPointerException.
		 */
		public long get(String name)
		{
			return registerMap.get(name);
		}

		public void set(String name, long value)
		{
			m_context.set(name, value);
			registerMap.put(name, value);
		}

		public void clear()
		{
			m_context.clear();
			registerMap.clear();
		}
	}

	/**
	 * Only stores the session and task; no engine call is made until connect.
	 */
	protected CCStudioIDECPUAdapter(IIDEAdapter ideAdapter, IDECPU ideCPU, String debugSession, IDspTask dspTask)
	{
		super(ideAdapter, ideCPU);

		m_debugSession = debugSession;
		m_dspTask = dspTask;
	}

	public IDspTask getDspTask()
	{
		return m_dspTask;
	}

	public ExtDspUser getSyncDspUser()
	{
		return m_dspUser;
	}

	public String getDebugSession()
	{
		return m_debugSession;
	}

	/**
	 * Asks the task for its parent task and looks up the IDE CPU whose name equals that parent's
	 * full path name. Returns null when there is no task, no parent, no CPU by that name, or when
	 * getParent throws NullPointerException or NoSuchMethodError.
	 */
	public IDECPU getParent()
	{
		IDECPU cpu = null;
		IDspTask dspTask = getDspTask();
		if (dspTask != null)
		{
			try
			{
				dspTask = dspTask.getParent();
			}
			catch (java.lang.NullPointerException e)
			{
				return cpu;
			}
			catch (java.lang.NoSuchMethodError e)
			{
				return cpu;
			}
			if (dspTask != null)
			{
				cpu = m_ide.getCPUByName(dspTask.getFullPathName());
			}
		}
		return cpu;
	}

	/**
	 * Wraps a new engine user of the task in a synchronous user and attaches the event listener,
	 * but only when a debug session was given. After an XPCOM failure the CPU is removed and 0 is
	 * still returned; 0 is returned on every path that does not throw.
	 */
	public int connect()
	{
		if (m_debugSession!=null)
		{
			try
			{
				m_dspUser = ConnStatusPolicy.createSyncDspUser(m_dspTask, m_dspTask.createDspUser());
				m_fCoDspUserListener = new MyDspUserListener(m_dspTask, m_dspUser);
			}
			catch (RuntimeException e)
			{
				if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
				{
					((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
				}
				else
				{
					throw e;
				}
			}
		}

		return 0;
	}

	/**
	 * With a session, disposes the listener so its event triggers are removed, then clears the
	 * user handle; the task reference is dropped in every case, so methods that test m_dspTask
	 * afterwards return their early values.
	 */
	public int disconnect()
	{
		if (m_debugSession !=null)
		{
			m_fCoDspUserListener.dispose();
		m_fCoDspUserListener = null;
		m_dspUser = null;
		}
		if (m_dspTask != null)
		{
			m_dspTask = null;
		}
		return 0;
	}

	/**
	 * True only when the engine reports CONNECTED; an XPCOM failure removes the CPU and yields
	 * false.
	 */
	public boolean isTargetConnected()
	{
		try
		{
			return m_dspTask.getTargetConnection().getConnectionStatus2() == ITargetConnection.ConnectionStatus.CONNECTED;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return false;
	}

	/**
	 * True only while the connection status is WAITING_TO_CONNECT; an XPCOM failure yields false.
	 */
	public boolean isTargetConnecting()
	{
		try
		{
			return m_dspTask.getTargetConnection().getConnectionStatus2() == ITargetConnection.ConnectionStatus.WAITING_TO_CONNECT;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return false;
	}

	/**
	 * Returns 0 once the engine accepts the connect request and -1 after an XPCOM failure.
	 */
	public int targetConnect()
	{
		try
		{
			m_dspTask.getTargetConnection().targetConnect(null);
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	/**
	 * Mirrors targetConnect for disconnecting: 0 once the request is accepted, -1 after an XPCOM
	 * failure.
	 */
	public int targetDisconnect()
	{
		try
		{
			m_dspTask.getTargetConnection().targetDisconnect(null);
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	/**
	 * Maps engine execution states to integers: UNKNOWN -1, HALTED 0, RUNNING 1, FREE_RUNNING 2,
	 * NO_POWER 3, CABLE_BREAK 4, NO_CLOCK 5, HELD_IN_RESET 7. Any other state and any XPCOM
	 * failure fall through to -1.
	 */
	public int getTargetRunningState()
	{
		try
		{
			ITargetState.ExecutionState eTargetRunningState = getDspTask().getTargetState().getExecutionState();
			if (eTargetRunningState == ITargetState.ExecutionState.UNKNOWN)
			{
				return -1;
			}
			else
			if (eTargetRunningState == ITargetState.ExecutionState.HALTED)
			{
				return 0;
			}
			else
			if (eTargetRunningState == ITargetState.ExecutionState.RUNNING)
			{
				return 1;
			}
			else
			if (eTargetRunningState == ITargetState.ExecutionState.FREE_RUNNING)
			{
				return 2;
			}
			else
			if (eTargetRunningState == ITargetState.ExecutionState.NO_POWER)
			{
				return 3;
			}
			else
			if (eTargetRunningState == ITargetState.ExecutionState.CABLE_BREAK)
			{
				return 4;
			}
			else
			if (eTargetRunningState == ITargetState.ExecutionState.NO_CLOCK)
			{
				return 5;
			}
			else
			if (eTargetRunningState == ITargetState.ExecutionState.HELD_IN_RESET)
			{
				return 7;
			}
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	/**
	 * Reports the target as accessible when the user is allowed to read memory; false after an
	 * XPCOM failure.
	 */
	public boolean getTargetAccessibility()
	{
		try
		{
			return getSyncDspUser().allowUserToPerform(IDspUser.AccessType.ACCESS_TYPE_MEMORY_READ);
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return false;
	}

	/**
	 * Returns 0 once the synchronous user's run call returns and -1 after an XPCOM failure.
	 */
	public int run()
	{
		try
		{
			getSyncDspUser().run();
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	/**
	 * Returns 0 once the synchronous user's halt call returns and -1 after an XPCOM failure.
	 */
	public int halt()
	{
		try
		{
			getSyncDspUser().halt();
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	@Deprecated
	public int addBreakpoint(BigInteger xAddress)
	{
		// longValue keeps only the low 64 bits of the address.
		long nAddress = xAddress.longValue();
		try
		{
			// Builds a precise-PC breakpoint at the address, adds it and then enables it. A
			// BreakpointException from any of these steps is swallowed, so 0 is returned even when
			// no breakpoint was set; -1 comes only after an XPCOM failure.
			IBreakpointManager breakpointManager = getDspTask().getBreakpointManager();
			try
			{
				IBreakpoint breakpoint = breakpointManager.createBreakpoint(0);
				IBreakpointLocation location = breakpointManager.createLocation();
				location.setAddressLocation(nAddress);
				breakpoint.setPrecisePCBreak(location);
				location = null;
				breakpointManager.add(breakpoint);
				breakpointManager.enable(breakpoint);
				breakpoint = null;
			}
			catch (IBreakpointManager.BreakpointException e)
			{
			}
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	public int addBreakpoint(String sFilename, int nLineNumber)
	{
		try
		{
			// Same steps as the address form but with a source file and line, and with add and
			// enable done by one addAndEnable call; a BreakpointException still yields 0.
			IBreakpointManager breakpointManager = getDspTask().getBreakpointManager();
			try
			{
				IBreakpoint breakpoint = breakpointManager.createBreakpoint(0);
				IBreakpointLocation location = breakpointManager.createLocation();
				location.setSourceLocation(nLineNumber, sFilename);
				breakpoint.setPrecisePCBreak(location);
				location = null;
				breakpointManager.addAndEnable(breakpoint);
				breakpoint = null;
			}
			catch (IBreakpointManager.BreakpointException e)
			{
			}
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	@Deprecated
	public int removeBreakpoint(BigInteger xAddress)
	{
		long nAddress = xAddress.longValue();
		try
		{
			// Builds a location for the address and removes every breakpoint the manager reports
			// there; no match still returns 0.
			IBreakpointManager breakpointManager = getDspTask().getBreakpointManager();
			IBreakpointLocation location = breakpointManager.createLocation();
			location.setAddressLocation(nAddress);
			IBreakpoints breakpoints = breakpointManager.getBreakpointsByLocation(0, location);
			for (int i = 0; i < breakpoints.getCount(); i++)
			{
				IBreakpoint breakpoint = breakpoints.getItem(i);
				breakpointManager.remove(breakpoint);
			}
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	public int removeBreakpoint(String sFilename, int nLineNumber)
	{
		try
		{
			// Removes every breakpoint at the given file and line; returns 0 whether or not any
			// matched.
			IBreakpointManager breakpointManager = getDspTask().getBreakpointManager();
			IBreakpointLocation location = breakpointManager.createLocation();
			location.setSourceLocation(nLineNumber, sFilename);
			IBreakpoints breakpoints = breakpointManager.getBreakpointsByLocation(0, location);
			for (int i = 0; i < breakpoints.getCount(); i++)
			{
				IBreakpoint breakpoint = breakpoints.getItem(i);
				breakpointManager.remove(breakpoint);
			}
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	public boolean isBigEndian()
	{
		try
		{
			// Asks about page 0 only.
			return m_dspTask.isBigEndian((short) 0);
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return false;
	}

	public String[] getMemoryPages()
	{
		try
		{
			// Returns one name per memory page, indexed from 0; after an XPCOM failure an empty
			// array is returned.
			int size = getSyncDspUser().numberOfMemoryPages();
			String[] name = new String[size];
			for (short i=0; i<name.length; i++)
			{
				name[i] = new String(getSyncDspUser().nameOfMemoryPage(i));
			}
			return name;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return new String[0];
	}

	public short getWordSizeInBits(short nPage)
	{
		try
		{
			// Goes through m_dspUser directly, the same object getSyncDspUser returns; returns 0
			// after an XPCOM failure.
			return (short) m_dspUser.wordSizeInBits(nPage);
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return 0;
	}

	public short getAddressSizeInBits(short nPage)
	{
		try
		{
			// Returns the page's address width as a short, or 0 after an XPCOM failure.
			return (short) getSyncDspUser().addrSizeInBits(nPage);
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return 0;
	}

	public short getAddressableDataSizeInBits(short nPage)
	{
		try
		{
			return getSyncDspUser().addressableDataSizeInBits(nPage);
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return 0;
	}

	public int readMemory(BigInteger xAddress, short nPage, int rwType, int[] nBuffer)
	{
		// rwType 1 means 16-bit values and 2 means 32-bit values; any other value means 8 bits.
		// For example rwType 2 gives size 4 and readData is asked for 32-bit values.
		int size = 1;
		if (rwType == 1)
		{
			size = 2;
		}
		else if (rwType == 2)
		{
			size = 4;
		}
		return readData(xAddress, nPage, size*8, nBuffer);
	}

	/**
	 * Reads values of the given bit width into nBuffer.
	 * Requests larger than the max buffer size are split into several reads.
	 */
	protected int readData(BigInteger xAddress, short nPage, int bits, int[] nBuffer)
	{
		try
		{
			// Returns 0 on success, 1 when the engine reports value errors, and -1 after an XPCOM
			// failure or a read that was aborted or got no reply.
			int retflag = 0;

			// The address value is built as a 64-bit unsigned type; the engine then picks the
			// unsigned type that best fits the bit width on this page, and sizeOf2 gives the
			// address units one such value takes.
			IDspValue startAddress = getSyncDspUser().createDspValue(IDspValue.Type.UDATA64,  xAddress.longValue());
			IDspValue.Type dsptype = startAddress.bestMatchedUDataTypeType(bits, nPage);
			IDspValue value = getSyncDspUser().createDspValue(dsptype,  0L);
			int addrUnits = value.sizeOf2(nPage);

			// For example, with 2 address units per value this gives 16376 values per request; a
			// 40000-value buffer then needs 3 chunks, the last starting at index 32752 with 7248
			// values and at address offset 65504.
			int maxValuesPerBuffer = MAX_BUFFER_SIZE / addrUnits;

			/* If requested size exceeds the max buffer size, break read into smaller pieces */
			if (nBuffer.length > maxValuesPerBuffer)
			{
				int count = nBuffer.length / maxValuesPerBuffer;
				if (nBuffer.length % maxValuesPerBuffer != 0)
				{
					count++;
				}

				int startPosition, length;
				// Full-size chunks reuse this array; only a shorter final chunk gets a new array
				// of its own length, so the recursive read asks for exactly the values that
				// remain.
				int[] subsetArray = new int[maxValuesPerBuffer];

				for (int i = 0; i < count; i++)
				{
					startPosition = i * maxValuesPerBuffer;
					length = maxValuesPerBuffer;

					if ((startPosition + length) > nBuffer.length)
					{
						length = nBuffer.length - startPosition;
						subsetArray = new int[length];
					}

					// Each chunk starts MAX_BUFFER_SIZE address units after the previous one. The
					// recursive call never gets more than maxValuesPerBuffer values, so it always
					// takes the single-read branch. A chunk's value errors mark the whole read, and
					// a failed chunk ends it.
					BigInteger newAddress = xAddress.add(BigInteger.valueOf(i * MAX_BUFFER_SIZE));
					int chunkflag = readData(newAddress, nPage, bits, subsetArray);
					if (chunkflag < 0) return chunkflag;
					if (chunkflag > 0) retflag = chunkflag;
					System.arraycopy(subsetArray, 0, nBuffer, startPosition, length);
				}
			}
			else
			{

				// The block spans nBuffer.length values times addrUnits address units, starting at
				// the requested address on the given page.
				IDspMemory refDspMemory = getDspTask().getMemoryAccess().createDspMemory(startAddress,  (nBuffer.length*addrUnits), nPage);
				if (null == getSyncDspUser().syncMemoryRead(refDspMemory,  false)) return -1;
				int index = 0;

				// getValues fills row 0 with values decoded as the chosen type, starting at index
				// 0 of the block, and returns one entry per value error.
				long valuesLong[][] = new long[1][];
				valuesLong[0] = new long[nBuffer.length];

				int error[] = refDspMemory.getValues(value, index, valuesLong);

				/* Copy contents of long values into an array of int values */
				for(int i=0; i < nBuffer.length; i++)
				{
					// The cast keeps the low 32 bits of each value.
					nBuffer[i] = (int)valuesLong[0][i];
				}
				if(error.length!=0)
				{
					retflag = 1;
				}
			}
			return retflag;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	/**
	 * Splits large writes exactly as readData splits reads, then places each value at offset
	 * i*addrUnits. Returns 0 when the block is longer than the buffer and nothing was written, and
	 * -1 when the write or one of its chunks failed or was aborted.
	 */
	public int writeMemory(BigInteger xAddress, short nPage, int rwType, int[] nBuffer)
	{
		try
		{
			// Same rwType mapping as readMemory: 1 gives 16 bits, 2 gives 32 bits, anything else 8
			// bits.
			int size = 1;
			if (rwType == 1)
			{
				size = 2;
			}
			else if (rwType == 2)
			{
				size = 4;
			}

			IDspValue startAddress = getSyncDspUser().createDspValue(IDspValue.Type.UDATA64,  xAddress.longValue());
			IDspValue.Type dsptype = startAddress.bestMatchedUDataTypeType(size*8, nPage);
			IDspValue value = getSyncDspUser().createDspValue(dsptype, 0L);
			int addrUnits = value.sizeOf2(nPage);

			int maxValuesPerBuffer = MAX_BUFFER_SIZE / addrUnits;

			/* If requested size exceeds the max buffer size, break write into smaller pieces */
			if (nBuffer.length > maxValuesPerBuffer)
			{
				int count = nBuffer.length / maxValuesPerBuffer;
				if (nBuffer.length % maxValuesPerBuffer != 0)
				{
					count++;
				}

				int startPosition, length;
				int[] subsetArray = new int[maxValuesPerBuffer];

				for (int i = 0; i < count; i++)
				{
					startPosition = i * maxValuesPerBuffer;
					length = maxValuesPerBuffer;

					if ((startPosition + length) > nBuffer.length)
					{
						length = nBuffer.length - startPosition;
						subsetArray = new int[length];
					}

					// Copies this chunk's slice out before the recursive call, which then always
					// takes the single-write branch.
					System.arraycopy(nBuffer, startPosition, subsetArray, 0, length);

					BigInteger newAddress = xAddress.add(BigInteger.valueOf(i * MAX_BUFFER_SIZE));
					// Any nonzero result from a chunk stops the loop, so chunks after a failed one
					// are not written.
					if (writeMemory(newAddress, nPage, rwType, subsetArray) != 0) return -1;
				}
			}
			else
			{
				IDspMemory refDspMemory = getDspTask().getMemoryAccess().createDspMemory(startAddress, (nBuffer.length*addrUnits), nPage);

				// The block length is in address units, so it holds getLength()/addrUnits values.
				// Writes only when that is no more than the buffer, so nBuffer[i] stays in range.
				int length = refDspMemory.getLength() / addrUnits;
				if (length <= nBuffer.length)
				{
					for (int i=0; i<length; i++)
					{
						int offset = i*addrUnits;
						// assignLong widens the int; each value is placed at i times addrUnits
						// address units into the block before the whole block is written in one
						// request.
						value.assignLong(nBuffer[i]);
						refDspMemory.setDspValue(value, offset);
					}
					// Passes true to syncMemoryWrite; a null result means the write got no reply
					// and -1 is returned.
					if (null == getSyncDspUser().syncMemoryWrite(refDspMemory, true)) return -1;
				}
			}
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}



	/////////////////////////////////////////////////////////////////
	// symbol related methods
	/////////////////////////////////////////////////////////////////
	public int loadProgram(String sFilename)
	{
		// Returns 0 once the symbol manager accepts the load request for the file, with null
		// options, and -1 after an XPCOM failure.
		try
		{
			m_dspTask.getSymbolManager().requestFileLoad(sFilename, null /*options*/);
			return 0;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	public IDESymbolFile[] getSymbolFileList()
	{
		try
		{
			// Builds one slot per symbol file; names that are null or empty leave their slot null.
			// Paths are made absolute with File.getAbsolutePath, and both start addresses are
			// always zero.
			if (m_dspTask != null)
			{
				ISymbolManager sm = getDspTask().getSymbolManager();
				ISymbolPackage sp = sm.getSymbolPackage();
				int num = sp.getNumSymbolFiles();
				IDESymbolFile[] ret = new IDESymbolFile[num];
				for (int i=0; i<num; i++)
				{
					String data = sp.getSymbolFileName(i);
					if ((data != null) && (data.length() != 0))
					{
						File file = new File(data);
						ret[i] = new IDESymbolFile(file.getAbsolutePath(), BigInteger.ZERO, BigInteger.ZERO);
					}
				}
				return ret;
			}
			else
			{
				return new IDESymbolFile[0];
			}
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return new IDESymbolFile[0];
	}

	public int loadSymbols(String sFilename, BigInteger xCodeStart, BigInteger xDataStart)
	{
		// nothing to do
		return 1;
	}

	/**
	 * With a null name and at least one file, appends the first symbol file name and returns 0.
	 * Otherwise scans the file infos for a full name equal to the argument and appends that same
	 * name, returning 1 when none matches; a null name with no files also returns 1.
	 */
	public int getSourcePathName(String sSourceFileName, StringBuffer sSourcePathName)
	{
		try
		{
			ISymbolManager sm = getDspTask().getSymbolManager();
			ISymbolPackage sp = sm.getSymbolPackage();
			int num = sp.getNumFiles();
			if ((sSourceFileName == null) && (num > 0))
			{
				sSourcePathName.append(sp.getSymbolFileName(0));
				return 0;
			}
			else
			{
				for (int i=0; i<num; i++)
				{
					String name = sp.getFileInfo(i).getFullName();
					if (sSourceFileName.equals(name))
					{
						sSourcePathName.append(name);
						return 0;
					}
				}
			}
			return 1;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return -1;
	}

	public int openSourceFile(String sSourceFileName, long nLineNumber)
	{
		// nothing to do
		return 1;
	}

	public int lookupSymbolValue(String sSymbol, final Long nValue)
	{
		// nothing to do
		return 1;
	}

	public int lookupSymbol(BigInteger xAddress, short nPage, StringBuffer sSymbol)
	{
		// nothing to do
		return 1;
	}

	/**
	 * Stores the evaluation result and calls eventReceived so a caller blocked in waitUntil
	 * resumes; getData is only meaningful after that wait returns.
	 */
	class ExprEvalListener extends AbstractListener implements IObjectEventListener<IExpressionEvaluationData>
	{
		private IExpressionEvaluationData data;
		@Override
		public void onEvent(IExpressionEvaluationData result)
		{
			data = result;
			eventReceived();
		}
		public IExpressionEvaluationData getData()
		{
			return data;
		}
	}

	///////////////////////////////////////////////////////////////////////
	// expression evaluation
	///////////////////////////////////////////////////////////////////////
	public int evaluate(String sExpression, long[] nResult, StringBuffer sSymbolResult)
	{
		// Uses the ExtDspUser default timeout for calls answered through events.
		return evaluate(sExpression, nResult, sSymbolResult, ExtDspUser.PREF__ASYNC_CALL_TIMEOUT);
	}

	public int evaluate2(String sExpression, BigInteger xResult[], StringBuffer sSymbolResult)
	{
		return evaluate2(sExpression, xResult, sSymbolResult, ExtDspUser.PREF__ASYNC_CALL_TIMEOUT);
	}

	public int evaluate(String sExpression, long[] nResult, StringBuffer sSymbolResult, int timeOut)
	{
		// Evaluates into a BigInteger array of the same length and copies back only non-null slots
		// with longValue; evaluate2 sets only slot 0, so other slots keep what the caller put
		// there.
		int len = nResult.length;
		BigInteger[] xResult = new BigInteger[len];
		int ret = evaluate2(sExpression, xResult, sSymbolResult, timeOut);
		for (int i = 0; i < len; i ++)
		{
			if(xResult[i] != null)
			{
				nResult[i] = xResult[i].longValue();
			}
		}
		return ret;
	}

	public int evaluate2(String sExpression, BigInteger xResult[], StringBuffer sSymbolResult, int timeOut)
	{
		// Returns -1 for a null expression, when the wait throws, or when the result carries a
		// nonempty error message; otherwise stores the value in slot 0 as a long-long and returns
		// 0.
		IExpressionEvaluationData result;
		int retVal = -1;
		try
		{
			if (sExpression != null)
			{
				ExprEvalListener exprEvalListener = new ExprEvalListener();
				m_dspTask.getExpressionEvaluator().requestEvaluation(sExpression, exprEvalListener);
				try
				{
					// Blocks this thread until the listener records the event or the wait ends
					// with an exception.
					exprEvalListener.waitUntil(timeOut);
				}
				catch (Exception e)
				{
					return retVal;
				}
				String errorMsg = exprEvalListener.getData().getErrorMessage();
				if (0 != errorMsg.length())
				{
					return retVal;
				}
				retVal = 0;
				result = exprEvalListener.getData();
				IDspValue dspValue = result.getTargetData();
				xResult[0] = BigInteger.valueOf(dspValue.toLongLong());
			}
			return retVal;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return retVal;
	}

	//////////////////////////////////////////////
	// Call stack related methods
	//////////////////////////////////////////////
	public IDECallStack getCallStack()
	{
		// Returns null without a task; otherwise creates at most one IDECallStack per adapter,
		// guarded by the adapter's own monitor.
		if (m_dspTask == null)
		{
			return null;
		}

		synchronized (this)
		{
			if (m_ideCallStack == null)
			{
				m_ideCallStack = new IDECallStack(this);
			}
		}

		return m_ideCallStack;
	}

	@Override
	public CCStudioRegisterContext createRegisterContext()
	{
		// Each call returns a fresh, empty context; null when the adapter has no task.
		CCStudioRegisterContext retVal = null;
		if (m_dspTask == null)
		{
			return null;
		}

		try
		{
			retVal = new CCStudioRegisterContext();
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return retVal;
	}

	/**
	 * getCallStack waits for the event without a timeout argument and returns null when the wait
	 * throws or the event carries a nonempty error message.
	 */
	class CallStackListener extends AbstractListener implements IObjectEventListener<ICallStackEventData>
	{
		private ICallStack callstack = null;
		private String errorMessage = null;
		@Override
		public void onEvent(ICallStackEventData data)
		{
			errorMessage = data.getErrorMessage();
			callstack = data.getCallStack();
			eventReceived();
		}
		public ICallStack getCallStack()
		{
			try
			{
				waitUntil();
			}
			catch (Exception e)
			{
				return null;
			}
			if (errorMessage != null && 0 != errorMessage.length())
			{
				return null;
			}
			return callstack;
		}
	}

	public String getStackTrace()
	{
		// Requests the current call stack and returns its text, or null when there is no task, the
		// request fails or an XPCOM failure occurs.
		String retVal = null;
		if (m_dspTask == null)
		{
			return null;
		}

		try
		{
			CallStackListener callStackChangedListener = new CallStackListener();
			getDspTask().getCallStackRequestor().requestCallStack(callStackChangedListener);
			ICallStack callStack = callStackChangedListener.getCallStack();
			if (callStack != null)
			{
				retVal = callStack.toString();
			}
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return retVal;
	}

	public String getStackTrace(IDECallStack.IIDERegisterContext registerContext)
	{
		String retVal = null;
		if (m_dspTask == null)
		{
			return null;
		}

		try
		{
			CallStackListener callStackChangedListener = new CallStackListener();
			// The context must be a CCStudioRegisterContext; its engine RegisterContext carries
			// the values set or fetched on it, and the stack is unwound from those values.
			getDspTask().getCallStackRequestor().requestCallStackWithRegisterContext(((CCStudioRegisterContext) registerContext).m_context, callStackChangedListener);
			ICallStack callStack = callStackChangedListener.getCallStack();
			if (callStack != null)
			{
				retVal = callStack.toString();
			}
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return retVal;
	}

	/**
	 * Holds the stack-analysis result and signals the waiting caller in the same way as
	 * ExprEvalListener.
	 */
	private class AnalysisListener extends AbstractListener implements IObjectEventListener<IStackAnalysisEventData>
	{
		IStackAnalysisEventData data = null;
		private IStackAnalysisEventData getData()
		{
			return data;
		}

		@Override
		public void onEvent(IStackAnalysisEventData data)
		{
			this.data = data;
			eventReceived();
		}
	}

	public String analyzeStackMemory(BigInteger xAddress, int page, int length, boolean printDiagnosticInfo)
	{
		// The address keeps only its low 64 bits and is passed to the engine as a POINTER value.
		long address = xAddress.longValue();
		String retVal = null;
		if (m_dspTask == null)
		{
			return null;
		}

		try
		{
			// Pages outside 0 to the page count minus one skip the analysis and leave the result
			// null.
			if (0 <= page && getSyncDspUser().numberOfMemoryPages() > page)
			{
				AnalysisListener listener = new AnalysisListener();

				getDspTask().getStackAnalysis().analyze(getSyncDspUser().createDspValue(IDspValue.Type.POINTER, address), length, (short) page, printDiagnosticInfo, listener);
				try
				{
					listener.waitUntil();
				}
				catch (Exception e)
				{
					return null;
				}
				IStackAnalysisEventData data = listener.getData();
				if (0 != data.getErrorMessage().length())
				{
					return null;
				}
				ICallStacks result = data.getResult();
				int count = result.getCount();
				// Each call stack's text is followed by a blank line, so two stacks give
				// "s1\n\ns2\n\n"; zero stacks give an empty string rather than null.
				retVal = "";
				for (int i = 0; i < count; i++)
				{
					retVal += result.getItem(i).toString();
					retVal += "\n\n";
				}
			}
			return retVal;
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return retVal;
	}

	public long readRegister(String sRegister)
	{
		long nResult = 0;

		try
		{
			// Special handling of 't84 Acc A & B regs.  Need to split into
			// high and low regs.
			if((m_dspTask.getProcessorInfo().getTargetSubFamilyID() == 84) &&
					((sRegister.equals("A") || sRegister.equals("B"))))
			{
				long nLowVal, nHighVal;

				if(sRegister.equals("A"))
				{
					nLowVal = readRegister("AL");
					nHighVal = readRegister("AH");
				}
				else
				{
					nLowVal = readRegister("BL");
					nHighVal = readRegister("BH");
				}

				// The high half is shifted 16 bits and combined with the low half, so AH 0x12 and
				// AL 0x3456 give 0x123456.
				return ((nHighVal << 16) | nLowVal);
			}

			// First grab the register info. object
			IRegisterServer registerServer = m_dspTask.getRegisterServer();
			IRegister register = registerServer.findRegisterByName(sRegister);
			if (register == null)
			{
				// A name the register server does not know returns -1.
				return -1;
			}
			int page = register.getPage();
			int bits = register.getBitLength();
			int pageCountTgt = m_dspUser.numberOfMemoryPages();

			// Check Register page
			if (page > (pageCountTgt - 1))
			{
				// If page is larger then use register evaluate code
				long[] nResultBuffer = new long[1];
				if (evaluate(sRegister, nResultBuffer, null) < 0)
				{
					return -1;
				}
				nResult = nResultBuffer[0];
			}
			else
			{
				// Otherwise use register read code
				BigInteger rawAddress_Big = register.getAddress2();
				int[]nBuffer = new int[1];
				// Reads one value of the register's bit length at its address on its page; the
				// result is whatever readData left in the buffer.
				readData(rawAddress_Big, (short) page, bits, nBuffer);
				nResult = nBuffer[0];
			}
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
		return nResult;
	}

	/**
	 * Does no work and returns 0; MyDspUserListener calls it before each server event and
	 * endRefresh after it.
	 */
	public int beginRefresh()
	{
       	return 0;
	}

	public int endRefresh()
	{
		return 0; 
	}

	public int probePointBeginRefresh()
	{
    	// Returns -1 without a task. Every other call raises the count under lock, and only the
    	// call that raises it from 0 opens the refresh transaction on m_dspUser; the open itself
    	// is done outside the lock.
    	if (m_dspTask == null)
	    {
		    return -1;
	    }
	    boolean bBeginRefresh = false;
		synchronized (lock)
		{
		    if (refreshCount == 0)
		    {
		    	bBeginRefresh = true;
		    }
		    refreshCount++;
	    }
	    if (bBeginRefresh) 
	    {
		    if (m_refresh != null)
		    {
		         // A transaction still stored here means an earlier one was not cleared by
		         // probePointEndRefresh; the message is printed and the stored one is replaced.
		         System.out.println("ERROR! Refresh object not properly disposed!");
	        }       
	        try
	        {
	        	m_refresh = m_dspUser.beginRefresh();
	        }
	        catch (RuntimeException e)
	        {
	            if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
	                ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
	            {
	                ((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
	            }
	            else
	            {
	                throw e;
	            }
	        }
	    }
		
	    return 0;
    }

	public int probePointEndRefresh()
	{
    	// Returns -1 without a task and 0 in every other case.
    	if (m_dspTask == null)
	    {
		    return -1;
	    }
	    ITransaction disposeRefresh = null;

	    // An end call with no matching begin returns here without lowering the count below zero.
	    if (refreshCount == 0) 
	    {
		    return 0;
	    }
		
	    synchronized (lock)
        {
            refreshCount--;
            if (refreshCount == 0)
            {
            	// The transaction is taken and the field cleared under the lock, so only the call
            	// that brings the count to 0 disposes it, and disposal runs outside the lock.
            	disposeRefresh = m_refresh;
            	m_refresh = null;
            }
        }
        
        if (disposeRefresh != null)
        {
        	try
	        {
        		disposeRefresh.dispose();
	        }
	        catch (RuntimeException e)
	        {
	            if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
	                ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
	            {
	                ((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
	            }
	            else
	            {
	                throw e;
	            }
	        }
        }
        
        disposeRefresh = null;
		
	    return 0; 
	}

	/**
	 * These three maps are keyed by view name and filled together by registerView, so
	 * deRegisterView can undo each step; registering the same name again replaces its entries.
	 */
	HashMap<String,IRegisteredView> graph_to_registerview_map = new HashMap<String,IRegisteredView>();
	HashMap<String,IObjectEvent<IRefreshEventData>> graph_to_objectevent_map = new HashMap<String,IObjectEvent<IRefreshEventData>>();
	HashMap<String,CCEObjectEventCallBack> graph_to_OECallback_map = new HashMap<String,CCEObjectEventCallBack>();       
	/**
	 * Holds the event source of the most recently registered view.
	 */
	IObjectEvent<IRefreshEventData> object_event;
	/**
	 * Shared by every view's callback: true means only probe-point hits are passed on.
	 * registerView sets it false and setHaltOnRefresh sets it for all views at once.
	 */
	boolean probepoint_only;

	public void registerView(String viewName, IDECPU.IIDECPUProbeHitListener listener)
	{
        try
        {
		// Registers the view with the engine for refresh, then subscribes a new callback to its
		// refresh-with-reason event and records all three objects under the view name.
		IRegisteredView rv = getSyncDspUser().registerViewForRefresh(viewName);
		graph_to_registerview_map.put(viewName, rv);
		probepoint_only = false;

		object_event = rv.onRefreshWithReason();
		graph_to_objectevent_map.put(viewName, object_event);

		CCEObjectEventCallBack oeCB = new CCEObjectEventCallBack(listener);
		object_event.addIObjectEventListener(oeCB);
		graph_to_OECallback_map.put(viewName, oeCB);
        }
        catch (RuntimeException e)
        {
            if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
                ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
            {
                ((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
            }
            else
            {
                throw e;
            }
        }
	}

	public void setHaltOnRefresh(String viewName, boolean state)
	{
        try
        {
        	// viewName is not consulted; the setting applies to every registered view through the
        	// shared flag.
        	if (state)
        	{
        		// halt on non-probepoint refresh as well
        		probepoint_only = false;               
        	}
        	else
        	{
        		// no halt on refresh.  Therefore only halt on probepoint.
        		probepoint_only = true;
        	}
        	
        }
        catch (RuntimeException e)
        {
            if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
                ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
            {
                ((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
            }
            else
            {
                throw e;
            }
        }
	}

	/**
	 * Filters refresh events by reason and, for each accepted one, raises the refresh count and
	 * hands the listener to a new thread so probepointHit runs outside the engine's event
	 * callback.
	 */
	class CCEObjectEventCallBack implements IObjectEventListener<IRefreshEventData>
	{
		IDECPU.IIDECPUProbeHitListener listener;
		
        public CCEObjectEventCallBack(IDECPU.IIDECPUProbeHitListener listener)
        {
        	this.listener = listener;
        }
        
		@Override
        public void onEvent(IRefreshEventData refreshEvent)
		{

            // In probe-point-only mode just ProbePointHit passes; otherwise six reasons pass:
            // ProbePointHit, TargetHalt, UserRequested, ProgramLoad, Restart and TargetConnected.
            if (probepoint_only)
            {
            	if (refreshEvent.getReasonForRefresh() != IRefreshEventData.RefreshReason.ProbePointHit)
            	{
            		// not a probepoint hit
            		return;
            	}
            }
            else
            {
            	if ((refreshEvent.getReasonForRefresh() != IRefreshEventData.RefreshReason.ProbePointHit) &&
            	    (refreshEvent.getReasonForRefresh() != IRefreshEventData.RefreshReason.TargetHalt) &&
            	    (refreshEvent.getReasonForRefresh() != IRefreshEventData.RefreshReason.UserRequested) &&
            	    (refreshEvent.getReasonForRefresh() != IRefreshEventData.RefreshReason.ProgramLoad) &&
            	    (refreshEvent.getReasonForRefresh() != IRefreshEventData.RefreshReason.Restart) &&
            	    (refreshEvent.getReasonForRefresh() != IRefreshEventData.RefreshReason.TargetConnected))
            	{
            		// not a valid event
            		return;
            	}
            }
            // probePointBeginRefresh returns -1 once the task has been cleared, so no thread is
            // started after disconnect.
            int stat = probePointBeginRefresh();
		    if (stat==0)
		    {
		       FireEventThread fireEventThread = new FireEventThread(listener);
               fireEventThread.start();   
		    }
        }
	}

	public void deRegisterView(String viewName)
	{
        try
        {
		// An unregistered name leaves these lookups null, and the NullPointerException from
		// rv.dispose is rethrown because it is not an XPCOM exception.
		IRegisteredView rv = graph_to_registerview_map.get(viewName);
		IObjectEvent<IRefreshEventData> oe = graph_to_objectevent_map.get(viewName);
		CCEObjectEventCallBack oeCB = graph_to_OECallback_map.get(viewName);
        
		// The view is disposed and the callback detached before the map entries are dropped, so
		// the entries still exist if either call throws.
		rv.dispose();
		oe.removeIObjectEventListener(oeCB);

	    graph_to_registerview_map.remove(viewName);
	    graph_to_objectevent_map.remove(viewName);
	    graph_to_OECallback_map.remove(viewName);
        }
        catch (RuntimeException e)
        {
            if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
                ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
            {
                ((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
            }
            else
            {
                throw e;
            }
        }
	}

	/**
	 * Named thread whose only job is to call probepointHit with the listener it was built with.
	 */
	class FireEventThread extends Thread
	{
		IDECPU.IIDECPUProbeHitListener listener;
		
		  public FireEventThread( IDECPU.IIDECPUProbeHitListener listener ) 
		  {  
		    super("FireEventThread");  
		    this.listener = listener;
		  }  
		  @Override
		  public void run() 
		  { 
			  probepointHit(listener);
		  }
	}

	public void enableStdoutEvent(boolean enable)
	{
		// Adds or removes the stdout event trigger on the listener; while it is added,
		// handleSyncEvent passes the text to stdout.
		if (enable)
		{
			m_fCoDspUserListener.addTrigger(m_dspUser.onStdOut());
		}
		else
		{
			m_fCoDspUserListener.removeTrigger(m_dspUser.onStdOut());
		}
	}

	/**
	 * A value starting with lowercase "0x" is parsed as hex from the remaining text, anything else
	 * as decimal with an optional sign. For example "0x1F", "42" and "-7" are numeric, while
	 * "0X1F" is not.
	 */
	public static boolean isNumeric(String expression)
	{
		if (expression == null)
		{
			return false;
		}

		try
		{
		  if (0 == expression.indexOf("0x"))
		  {
			  new BigInteger(expression.substring(2),16);
		  }
		  else
		  {
			  new BigInteger(expression);
		  }
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}

	/**
	 * Parses with the same rules as isNumeric and returns null when it fails; "0x1F" gives 31 and
	 * "42" gives 42.
	 */
	public static BigInteger convertToInteger(String expression)
	{
		if (isNumeric(expression))
		{
			if (0 == expression.indexOf("0x"))
			{
				return new BigInteger(expression.substring(2), 16);
			}
			return new BigInteger(expression);
		}
		return null;
	}

	public static Pair<String, Integer> isSourceLocation(String expression)
	{
		int TokenIndex = expression.indexOf(", line ");
		boolean HasToken = (TokenIndex > 0);

		if (HasToken)
		{
			String filename = expression.substring(0, TokenIndex);
			String strLineNo = expression.substring(TokenIndex + 7);
			strLineNo = strLineNo.trim();
			int lineNo = 0;
			try
			{
				lineNo = Integer.parseInt(strLineNo, 10);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
			return new Pair<String, Integer>(filename, lineNo);
		}
		return null;
	}

	public void setBpLocationProperty(IBreakpointLocationProperty property, String value)
	{
		// instanceof holds for any non-null property, so a null property skips everything here.
		if (property instanceof IBreakpointLocationProperty)
		{
			IBreakpointLocation location = property.getValue();

			String symbol = null;
			Pair<String, Integer> sourceLocation = null;
			// The value may start with a symbol followed by ":::"; a source location is applied
			// only when there is no such prefix.
			int index = value.indexOf(":::");
			if (index > 0)
			{
				symbol = value.substring(0, index);
				sourceLocation = isSourceLocation(value.substring(index + 3));
			}
			else
			{
				sourceLocation = isSourceLocation(value);
			}

			if ((symbol == null) && (sourceLocation != null))
			{
				location.setSourceLocation(sourceLocation.fSecond, sourceLocation.fFirst);
			}
			else
			{
				if (symbol == null)
				{
					symbol = value;
				}
				// Numeric text such as "0x1000" is set as a symbolic location directly; other
				// symbols are evaluated first so that their lvalue, when the result has one, is
				// attached to the location.
				if (isNumeric(symbol))
				{
					location.setSymbolicLocation(symbol);
				}
				else
				{
					ExprEvalListener exprEvalListener = new ExprEvalListener();
					m_dspTask.getExpressionEvaluator().requestEvaluation(symbol, exprEvalListener);
					try
					{
						exprEvalListener.waitUntil(ExtDspUser.PREF__ASYNC_CALL_TIMEOUT);
					}
					catch (Exception e)
					{
						// When the evaluation wait throws, the method returns and the property is
						// left unchanged.
						return;
					}
					ILValue lValue = exprEvalListener.getData().getLValue();
					if (lValue != null)
					{
						location.setSymbolicLocation(symbol, lValue);
					}
					else
					{
						location.setSymbolicLocation(symbol);
					}
				}
			}
			property.setValue(location);
		}
	}

	/**
	 * Subscribes to twelve event sources from the target connection and the user when built;
	 * syncHandleEvent calls beginRefresh before the base handling, and asyncHandleEvent dispatches
	 * through handleSyncEvent and then calls endRefresh.
	 */
	private class MyDspUserListener extends DVTDebugServerEventHandler
	{
		IDspTask dspTask;
		ExtDspUser dspUser;
		public MyDspUserListener(IDspTask dspTask, ExtDspUser dspUser)
		{
			super(((CCStudioIDEAdapter)m_ideAdapter).getIDEHandler());
			try
			{
				ITargetConnection targetConnection = dspTask.getTargetConnection();
				addTrigger(targetConnection.onConnected());
				addTrigger(targetConnection.onDisconnected());
				addTrigger(dspUser.onHalt());
				addTrigger(targetConnection.onDisconnecting());
				addTrigger(dspUser.onFatal());
				addTrigger(dspUser.onFileLoaded());
				addTrigger(dspUser.onReset());
				addTrigger(dspUser.onRunning());
				addTrigger(dspUser.onStartFileLoad());
				addTrigger(dspUser.onNewSymbols());
				addTrigger(dspUser.onRestart());
				addTrigger(dspUser.onAllowedUserAccessesChanged());
			}
			catch (RuntimeException e)
			{
				if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
					    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
				{
					((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
					// Returning here leaves dspTask and dspUser null, so dispose later skips
					// removing triggers.
					return;
				}
				else
				{
					throw e;
				}
			}
			this.dspTask = dspTask;
			this.dspUser = dspUser;
		}

		@Override
		protected void finalize() throws Throwable
		{
			// dispose also runs at finalization; after the first dispose dspUser is null, so the
			// triggers are not removed twice.
			super.finalize();
			dispose();
		}
		@Override
		public void dispose()
		{
			// Removes the same twelve triggers the constructor added; an XPCOM exception here is
			// ignored because the client is already disconnecting.
			if (dspUser != null)
			{
				try
				{
					ITargetConnection targetConnection = dspTask.getTargetConnection();
					removeTrigger(targetConnection.onConnected());
					removeTrigger(targetConnection.onDisconnected());
					removeTrigger(dspUser.onHalt());
					removeTrigger(targetConnection.onDisconnecting());
					removeTrigger(dspUser.onFatal());
					removeTrigger(dspUser.onFileLoaded());
					removeTrigger(dspUser.onReset());
					removeTrigger(dspUser.onRunning());
					removeTrigger(dspUser.onStartFileLoad());
					removeTrigger(dspUser.onNewSymbols());
					removeTrigger(dspUser.onRestart());
					removeTrigger(dspUser.onAllowedUserAccessesChanged());
				}
				catch (RuntimeException e)
				{
					if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
						    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
					{
						// client disconnecting, no more events
					}
					else
					{
						throw e;
					}
				}
			}
			dspUser = null;
			dspTask = null;
			super.dispose();
		}

		@Override
		public boolean syncHandleEvent(ServerEvent event)
		{
			CCStudioIDECPUAdapter.this.beginRefresh();
			return super.syncHandleEvent(event);
		}

		@Override
		public void asyncHandleEvent(ServerEvent event, Object monitor)
		{
			// Passes the adapter's current task and user, not the copies held by this listener.
			CCStudioIDECPUAdapter.this.handleSyncEvent(event, m_dspTask, m_dspUser);
			CCStudioIDECPUAdapter.this.endRefresh();
		}
	}

	public void handleSyncEvent(ServerEvent event, IDspTask dspTask, ExtDspUser dspUser)
	{
		try
		{
			// Compares the event source by identity against each engine event object and acts on
			// the first match; onFatal is subscribed but has no branch here, so fatal events call
			// nothing.
			if (event.getSource() == dspTask.getTargetConnection().onConnected())
			{
				targetConnected();
			}
			else
			if (event.getSource() == dspTask.getTargetConnection().onDisconnected())
			{
				targetDisconnected();
			}
			else
			if (event.getSource() == dspUser.onHalt())
			{
				targetHalted();
			}
			else
			if (event.getSource() == dspTask.getTargetConnection().onDisconnecting())
			{
				targetDisconnecting();
			}
			else
			if (event.getSource() == dspUser.onFileLoaded())
			{
				targetProgramLoaded();
			}
			else
			if (event.getSource() == dspUser.onReset())
			{
				targetReset();
			}
			else 
			if (event.getSource() == dspUser.onRestart())
			{
			    targetRestarted();
			}
			else
			if (event.getSource() == dspUser.onRunning())
			{
				targetRunning();
			}
			else
			if (event.getSource() == dspUser.onStartFileLoad())
			{
				startProgramLoading();
			}
			else
			if (event.getSource() == dspUser.onNewSymbols())
			{
				// The event's boolean data selects the notification: true reports a symbol file
				// unloaded, false one loaded.
				if (event.getBooleanData())
				{
					symbolFileUnloadedEvent();
				}
				else
				{
					symbolFileLoadedEvent();
				}
			}
			else
			if (event.getSource() == dspUser.onAllowedUserAccessesChanged())
			{
				userAccessesChanged();
			}
			else
			if (event.getSource() == dspUser.onStdOut())
			{
				stdout(event.getStringData());
			}
		}
		catch (RuntimeException e)
		{
			if ((e.getClass().getName().equals("com.ti.xpcom.XPCOMException"))
				    ||(e.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")))
			{
				((CCStudioIDEAdapter)m_ideAdapter).removeCPU(m_ideCPU.toString());
			}
			else
			{
				throw e;
			}
		}
	}

}
