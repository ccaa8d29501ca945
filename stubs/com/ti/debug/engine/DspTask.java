// Stand-in for the debug server: a simulated task (CPU) and its target: connection, execution, memory, registers and events.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.data.IRefreshEventData;
import com.ti.debug.engine.events.data.IRefreshEventData.RefreshReason;
import com.ti.debug.engine.events.data.IRegisterAccessEventData;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.framework.IDisposable;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The task is its own user, connection, state, processor info, memory access and register server.
 * Requests are answered, and events fired, on the caller's thread.
 */
public class DspTask implements IDspTask, IDspUser, ITargetConnection, ITargetState, IProcessorInfo, IMemoryAccess,
		IRegisterAccess, IRegisterServer
{
	static class Page
	{
		final String m_name;
		final int m_unitBits;
		final int m_addressBits;
		final Map<Long, Long> m_units = new ConcurrentHashMap<Long, Long>();

		Page(String name, int unitBits, int addressBits)
		{
			m_name = name;
			m_unitBits = unitBits;
			m_addressBits = addressBits;
		}

		long get(long address)
		{
			Long unit = m_units.get(address);
			return (unit == null) ? 0 : unit;
		}
	}

	private class Register implements IRegister
	{
		final int m_page;
		final int m_bits;
		final long m_address;

		Register(int page, int bits, long address)
		{
			m_page = page;
			m_bits = bits;
			m_address = address;
		}

		public int getPage() { return m_page; }
		public int getBitLength() { return m_bits; }
		public BigInteger getAddress2() { return BigInteger.valueOf(m_address); }
	}

	private class View implements IRegisteredView
	{
		final Events.ObjectEvent<IRefreshEventData> m_onRefresh = new Events.ObjectEvent<IRefreshEventData>();

		public Events.ObjectEvent<IRefreshEventData> onRefreshWithReason() { return m_onRefresh; }
		public void dispose() { m_views.remove(this); }
	}

	private final DspBoard m_board;
	private final String m_name;
	private DspTask m_parent;
	private int m_family, m_subFamily, m_revision, m_type;
	private boolean m_bigEndian;
	private volatile boolean m_powered = true;
	private final List<Page> m_pages = new CopyOnWriteArrayList<Page>();
	private final Map<String, Register> m_registers = new ConcurrentHashMap<String, Register>();
	final Map<String, Long> m_coreRegisters = new ConcurrentHashMap<String, Long>();
	private volatile ConnectionStatus m_status = ConnectionStatus.DISCONNECTED;
	private volatile ExecutionState m_state = ExecutionState.UNKNOWN;
	private final AtomicInteger m_openRefreshes = new AtomicInteger();
	private final List<View> m_views = new CopyOnWriteArrayList<View>();
	final Program m_program = new Program(this);
	private final BreakpointManager m_breakpoints = new BreakpointManager(this);

	private final Events.SimpleEvent m_onConnected = new Events.SimpleEvent();
	private final Events.SimpleEvent m_onConnectFailed = new Events.SimpleEvent();
	private final Events.SimpleEvent m_onDisconnected = new Events.SimpleEvent();
	private final Events.BooleanEvent m_onDisconnecting = new Events.BooleanEvent();
	private final Events.SimpleEvent m_onRestoreDebugState = new Events.SimpleEvent();
	private final Events.ObjectEvent<IDisposable> m_onHalt = new Events.ObjectEvent<IDisposable>();
	private final Events.NumberEvent m_onReset = new Events.NumberEvent();
	private final Events.NumberEvent m_onRestart = new Events.NumberEvent();
	private final Events.SimpleEvent m_onFatal = new Events.SimpleEvent();
	final Events.ObjectEvent<IFileLoadedEventData> m_onFileLoaded = new Events.ObjectEvent<IFileLoadedEventData>();
	private final Events.SimpleEvent m_onRunning = new Events.SimpleEvent();
	final Events.SimpleEvent m_onStartFileLoad = new Events.SimpleEvent();
	private final Events.SimpleEvent m_onAllowedUserAccessesChanged = new Events.SimpleEvent();
	final Events.BooleanEvent m_onNewSymbols = new Events.BooleanEvent();
	private final Events.StringEvent m_onStdOut = new Events.StringEvent();

	DspTask(DspBoard board, String name)
	{
		m_board = board;
		m_name = name;
		m_coreRegisters.put("PC", 0L);
		m_coreRegisters.put("SP", 0L);
	}

	// Configuration by the host

	public DspTask setProcessor(int family, int subFamily, int revision, int type)
	{
		m_family = family;
		m_subFamily = subFamily;
		m_revision = revision;
		m_type = type;
		return this;
	}

	public DspTask setBigEndian(boolean bigEndian)
	{
		m_bigEndian = bigEndian;
		return this;
	}

	public DspTask setParent(DspTask parent)
	{
		m_parent = parent;
		return this;
	}

	public DspTask addPage(String name, int unitBits, int addressBits)
	{
		m_pages.add(new Page(name, unitBits, addressBits));
		return this;
	}

	public DspTask addRegister(String name, int page, int bits, long address)
	{
		m_registers.put(name, new Register(page, bits, address));
		return this;
	}

	/**
	 * Powering on a task that waits to connect completes its connection.
	 */
	public void setPowered(boolean powered)
	{
		m_powered = powered;
		if (powered && m_status == ConnectionStatus.WAITING_TO_CONNECT) connected();
	}

	/**
	 * Puts the target in a state that the stand-in does not reach by itself, such as a cable break.
	 */
	public void setExecutionState(ExecutionState state)
	{
		m_state = state;
	}

	/**
	 * The program on the target writes text to its standard output.
	 */
	public void print(String text)
	{
		m_onStdOut.fire(text);
	}

	public int getOpenRefreshCount()
	{
		return m_openRefreshes.get();
	}

	// Internals shared with the program, memory and breakpoints

	void check()
	{
		m_board.m_server.check();
	}

	Page page(short page)
	{
		return m_pages.get(page);
	}

	long pc()
	{
		return m_coreRegisters.get("PC");
	}

	private boolean isConnected()
	{
		check();
		return m_status == ConnectionStatus.CONNECTED;
	}

	void refresh(final RefreshReason reason)
	{
		for (View view : m_views) view.m_onRefresh.fire(() -> reason);
	}

	private void halted(RefreshReason reason)
	{
		final long pc = pc();
		m_state = ExecutionState.HALTED;
		m_onHalt.fire(new IDisposable()
		{
			public String toString() { return "halted at 0x" + Long.toHexString(pc); }
		});
		refresh(reason);
	}

	private void connected()
	{
		m_status = ConnectionStatus.CONNECTED;
		m_state = ExecutionState.HALTED;
		m_onConnected.fire();
		m_onAllowedUserAccessesChanged.fire();
		refresh(RefreshReason.TargetConnected);
	}

	// IDspTask

	public String getFullPathName() { check(); return m_board.m_name + "/" + m_name; }
	public String getName() { check(); return m_name; }
	public IDspTask getParent() { check(); return m_parent; }
	public IDspUser createDspUser() { check(); return this; }
	public ITargetConnection getTargetConnection() { check(); return this; }
	public ITargetState getTargetState() { check(); return this; }
	public IBreakpointManager getBreakpointManager() { check(); return m_breakpoints; }
	public boolean isBigEndian(short page) { check(); return m_bigEndian; }
	public ISymbolManager getSymbolManager() { check(); return m_program; }
	public ICallStackRequestor getCallStackRequestor() { check(); return m_program; }
	public IRegisterServer getRegisterServer() { check(); return this; }
	public IMemoryAccess getMemoryAccess() { check(); return this; }
	public IRegisterAccess getRegisterAccess() { check(); return this; }
	public IExpressionEvaluator getExpressionEvaluator() { check(); return m_program; }
	public IProcessorInfo getProcessorInfo() { check(); return this; }
	public IStackAnalysis getStackAnalysis() { check(); return m_program; }

	// IProcessorInfo

	public int getTargetFamilyID() { return m_family; }
	public int getTargetSubFamilyID() { return m_subFamily; }
	public int getTargetRev() { return m_revision; }
	public int getTargetType() { return m_type; }

	// ITargetConnection and ITargetState

	public ConnectionStatus getConnectionStatus2() { check(); return m_status; }
	public ExecutionState getExecutionState() { check(); return m_state; }

	/**
	 * A powered-off target waits to connect until the host powers it on.
	 */
	public void targetConnect(Object options)
	{
		check();
		if (m_status != ConnectionStatus.DISCONNECTED) return;
		if (m_powered)
		{
			connected();
		}
		else
		{
			m_status = ConnectionStatus.WAITING_TO_CONNECT;
			m_state = ExecutionState.NO_POWER;
			m_onConnectFailed.fire();
		}
	}

	public void targetDisconnect(Object options)
	{
		check();
		if (m_status == ConnectionStatus.DISCONNECTED) return;
		m_onDisconnecting.fire(false);
		m_status = ConnectionStatus.DISCONNECTED;
		m_state = ExecutionState.UNKNOWN;
		m_onDisconnected.fire();
	}

	public void restoreDebugState()
	{
		check();
		m_onRestoreDebugState.fire();
	}

	public Events.SimpleEvent onConnected() { return m_onConnected; }
	public Events.SimpleEvent onConnectFailed() { return m_onConnectFailed; }
	public Events.SimpleEvent onDisconnected() { return m_onDisconnected; }
	public Events.BooleanEvent onDisconnecting() { return m_onDisconnecting; }
	public Events.SimpleEvent onRestoreDebugState() { return m_onRestoreDebugState; }

	// IDspUser: execution, on a connected target only

	public void run()
	{
		run("");
	}

	/**
	 * Runs to the nearest enabled breakpoint after the PC; without one the target keeps running.
	 */
	public void run(String options)
	{
		if (!isConnected()) return;
		m_state = ExecutionState.RUNNING;
		m_onRunning.fire();
		Long stop = m_breakpoints.nextStop(pc());
		if (stop != null)
		{
			m_coreRegisters.put("PC", stop);
			halted(RefreshReason.ProbePointHit);
		}
	}

	public void halt()
	{
		if (isConnected()) halted(RefreshReason.TargetHalt);
	}

	private void step()
	{
		if (!isConnected()) return;
		m_state = ExecutionState.RUNNING;
		m_onRunning.fire();
		m_coreRegisters.put("PC", pc() + 1);
		halted(RefreshReason.TargetHalt);
	}

	/**
	 * All four step calls do the same thing in this stub: each adds one address unit to the PC and
	 * halts. A real target steps by a whole instruction or source line, and a step over runs
	 * through any call it meets.
	 */
	public void asmStepInto() { step(); }
	public void asmStepOver() { step(); }
	public void srcStepInto() { step(); }
	public void srcStepOver() { step(); }

	public void reset()
	{
		if (!isConnected()) return;
		m_coreRegisters.put("PC", 0L);
		m_state = ExecutionState.HALTED;
		m_onReset.fire(0);
		refresh(RefreshReason.TargetReset);
	}

	public void restart()
	{
		if (!isConnected()) return;
		long entry = m_program.entry();
		m_coreRegisters.put("PC", entry);
		m_state = ExecutionState.HALTED;
		m_onRestart.fire(entry);
		refresh(RefreshReason.Restart);
	}

	public Events.ObjectEvent<IDisposable> onHalt() { return m_onHalt; }
	public Events.NumberEvent onReset() { return m_onReset; }
	public Events.NumberEvent onRestart() { return m_onRestart; }
	public Events.SimpleEvent onFatal() { return m_onFatal; }
	public Events.ObjectEvent<IFileLoadedEventData> onFileLoaded() { return m_onFileLoaded; }
	public Events.SimpleEvent onRunning() { return m_onRunning; }
	public Events.SimpleEvent onStartFileLoad() { return m_onStartFileLoad; }
	public Events.SimpleEvent onAllowedUserAccessesChanged() { return m_onAllowedUserAccessesChanged; }
	public Events.BooleanEvent onNewSymbols() { return m_onNewSymbols; }
	public Events.StringEvent onStdOut() { return m_onStdOut; }

	public boolean allowUserToPerform(AccessType type)
	{
		return isConnected();
	}

	// IDspUser: memory layout and values

	public int numberOfMemoryPages() { check(); return m_pages.size(); }
	public String nameOfMemoryPage(short page) { check(); return page(page).m_name; }
	public int wordSizeInBits(short page) { check(); return page(page).m_unitBits; }
	public int addrSizeInBits(short page) { check(); return page(page).m_addressBits; }
	public short addressableDataSizeInBits(short page) { check(); return (short) page(page).m_unitBits; }

	public IDspValue createDspValue(IDspValue.Type type, long value)
	{
		check();
		return new DspValue(this, type, value);
	}

	// IDspUser: refresh

	public ITransaction beginRefresh()
	{
		check();
		m_openRefreshes.incrementAndGet();
		return new ITransaction()
		{
			private boolean m_open = true;

			public synchronized void dispose()
			{
				if (m_open) m_openRefreshes.decrementAndGet();
				m_open = false;
			}
		};
	}

	public IRegisteredView registerViewForRefresh(String viewName)
	{
		check();
		View view = new View();
		m_views.add(view);
		return view;
	}

	// IMemoryAccess and IRegisterAccess: requests to a target that is not connected are aborted

	public IDspMemory createDspMemory(IDspValue start, int lengthInAddrUnits, short page)
	{
		check();
		return new DspMemory(this, page, start.toLongLong(), lengthInAddrUnits);
	}

	public void requestMemoryRead(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> listener)
	{
		boolean aborted = !isConnected();
		if (!aborted) ((DspMemory) memory).read();
		answer(memory, aborted, listener);
	}

	public void requestMemoryWrite(IDspMemory memory, IObjectEventListener<IMemoryAccessEventData> listener)
	{
		boolean aborted = !isConnected();
		if (!aborted) ((DspMemory) memory).write();
		answer(memory, aborted, listener);
	}

	private void answer(final IDspMemory memory, final boolean aborted, IObjectEventListener<IMemoryAccessEventData> listener)
	{
		listener.onEvent(new IMemoryAccessEventData()
		{
			public IDspMemory getMemory() { return memory; }
			public boolean wasRequestAborted() { return aborted; }
		});
	}

	public void requestRegisterRead(final IDspRegister register, IObjectEventListener<IRegisterAccessEventData> listener)
	{
		final boolean aborted = !isConnected();
		listener.onEvent(new IRegisterAccessEventData()
		{
			public IDspRegister getRegister() { return register; }
			public boolean wasRequestAborted() { return aborted; }
		});
	}

	// IRegisterServer: core registers sit on the page just past the last memory page

	public IRegister findRegisterByName(String name)
	{
		check();
		if (m_coreRegisters.containsKey(name)) return new Register(m_pages.size(), 32, 0);
		return m_registers.get(name);
	}
}
