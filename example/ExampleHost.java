/*
 * Starts a debug server with one board holding a C28xx task and a big-endian Cortex R4 task, then
 * connects a CCStudioIDEAdapter to a small host made of a property map and one selected session.
 * It then takes the adapter through its life cycle: register, list connections, boards and CPUs,
 * start the server and session, activate, drive the C28xx CPU, terminate. Each step's result is
 * printed by report. CPU events arrive on another thread, so they are queued in s_events and
 * printed by drain after every step. The session must be started and activated before
 * getCurrentIDECPU can return the CPU, and it must be terminated before the server.
 */
import com.ti.debug.engine.DebugServer;
import com.ti.debug.engine.DspBoard;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.dvt.ccstudioideadapter.CCStudioIDEAdapter;
import com.ti.dvt.ccstudioideadapter.CCStudioIDECPUAdapter;
import com.ti.dvt.ccstudioideadapter.IDebugSessionHandler;
import com.ti.dvt.ccstudioideadapter.IIDEHandler;
import com.ti.dvt.debug.server.extensions.events.IAsyncEventJob;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDEBoard;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDEConnection;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does what a scripting host does with the adapter: starts the stand-in debug server with one
 * board of two CPUs, drives a CPU through the adapter and prints what each step returns and the
 * events that reach the CPU's listener.
 */
public class ExampleHost
{
	/**
	 * Filled by the CPU listener on the adapter's event thread and emptied by drain on the main
	 * thread; a blocking queue lets drain wait for events that arrive late.
	 */
	private static final BlockingQueue<String> s_events = new LinkedBlockingQueue<String>();
	/**
	 * Indexed by the event code passed to onCPUEvent, so position i is the label printed for code
	 * i; for example, code 2 prints "target connected".
	 */
	private static final String[] EVENT_NAMES = { "added", "removed", "target connected", "target disconnected",
			"target halted", "target disconnecting", "program loaded", "target reset", "target restarted",
			"target running", "program loading", "symbols unloaded", "symbols loaded", "user accesses changed",
			"stdout", "profiling state changed" };

	public static void main(String[] args) throws Exception
	{
		// Set before the adapter exists. The tests pair this property with a null async event job,
		// which getAsyncEventJob below also returns, and still see every CPU event reach the
		// listener in order.
		System.setProperty("scripting", "true");

		DebugServer server = CCEDebugEngine.start();
		DspBoard board = server.addBoard("Board_A");
		// Pages are indexed in the order they are added, so page 0 is Program and page 1 is Data;
		// writeMemory and readMemory below take this index.
		board.addTask("C28xx_0", true).setProcessor(320, 40, 1, 2)
				.addPage("Program", 16, 22).addPage("Data", 16, 22);
		board.addTask("Cortex_R4_0", true).setProcessor(470, 0, 1, 0).setBigEndian(true)
				.addPage("Memory", 8, 32);

		// Final so the anonymous handler below can read it.
		final Map<String, Integer> properties = new HashMap<String, Integer>();
		properties.put("refreshRate", 500);
		CCStudioIDEAdapter adapter = new CCStudioIDEAdapter();
		adapter.setIDEHandler(new IIDEHandler()
		{
			public IAsyncEventJob getAsyncEventJob() { return null; }
			// Unknown ids yield -1, the same value the adapter returns when it has no handler at
			// all.
			public int getIntProperty(String propId) { return properties.containsKey(propId) ? properties.get(propId) : -1; }
			public long getLongProperty(String propId) { return getIntProperty(propId); }
			public String getProjectFile(String projectName, String partialFilename) { return null; }
		});
		adapter.setDebugSessionHandler(new IDebugSessionHandler()
		{
			// Session names are "board/task"; getSelectedCPUList further down turns this one into
			// the C28xx CPU.
			public Vector<String> getSelectedDebugSessions() { return new Vector<String>(Arrays.asList("Board_A/C28xx_0")); }
		});
		// Registering makes the adapter's IDE current, so getCurrentIDE returns it on the next
		// line.
		IDEAdapterManager.registerAdapter(adapter);
		IDE ide = IDEAdapterManager.getCurrentIDE();
		System.out.println("current IDE: " + ide.getIDEType());
		for (IDEConnection connection : adapter.getConnectionList(ide))
			for (IDEBoard ideBoard : adapter.getBoardList(connection))
				System.out.println("  board " + ideBoard + ": CPUs " + Arrays.toString(adapter.getCPUList(ideBoard)));
		System.out.println("refreshRate property: " + adapter.getIntProperty("refreshRate"));

		adapter.debugServerStarted();
		adapter.debugSessionStarted("Board_A/C28xx_0");
		// Activation sets the current board and CPU read just below; a session name that matches
		// no CPU would leave the current CPU unchanged.
		adapter.debugSessionActivated("Board_A/C28xx_0");
		IDECPU cpu = IDEAdapterManager.getCurrentIDECPU();
		System.out.println("current board and CPU: " + IDEAdapterManager.getCurrentIDEBoard() + ", " + cpu);
		System.out.println("selected CPUs: " + Arrays.toString(adapter.getSelectedCPUList()));
		cpu.addEventListener(new IDECPU.IIDECPUEventListener()
		{
			public void onCPUEvent(IDECPU source, int event, Object data)
			{
				// Data, when present, is appended after a colon, so a stdout event shows the
				// printed text.
				s_events.add(EVENT_NAMES[event] + (data == null ? "" : ": " + data));
			}
		});
		// The adapter hands out one CPU adapter per CPU, so repeated calls return this same
		// object.
		CCStudioIDECPUAdapter cpuAdapter = (CCStudioIDECPUAdapter) adapter.getIDECPUAdapter(cpu);

		report("targetConnect", cpuAdapter.targetConnect());
		report("getTargetRunningState", cpuAdapter.getTargetRunningState());
		report("loadProgram", cpuAdapter.loadProgram("example/program.txt"));
		report("getMemoryPages", Arrays.toString(cpuAdapter.getMemoryPages()));
		int[] values = { 0x12345678, 0xCAFEF00D, 42 };
		// Page 1 is Data and read/write type 2 means 32-bit values, so three 32-bit values go to
		// Data:0x100, and the readMemory call below reads the same three back.
		report("writeMemory 32-bit at Data:0x100", cpuAdapter.writeMemory(BigInteger.valueOf(0x100), (short) 1, 2, values));
		int[] readBack = new int[3];
		int status = cpuAdapter.readMemory(BigInteger.valueOf(0x100), (short) 1, 2, readBack);
		report("readMemory 32-bit at Data:0x100", status + " " + hex(readBack));
		long[] loop = new long[1];
		// The symbol's value is written into loop[0], and the return value is the status; in the
		// tests, the same program puts loop at 0x180.
		report("evaluate loop", cpuAdapter.evaluate("loop", loop, null) + " 0x" + Long.toHexString(loop[0]));
		report("addBreakpoint at loop", cpuAdapter.addBreakpoint(BigInteger.valueOf(loop[0])));
		// The target stops at the breakpoint just set, so the PC read next equals loop's address.
		report("run", cpuAdapter.run());
		report("readRegister PC", "0x" + Long.toHexString(cpuAdapter.readRegister("PC")));
		report("getStackTrace", cpuAdapter.getStackTrace());

		// Terminating the session removes the CPU and sends it a removed event, which drain prints
		// before the server goes away.
		adapter.debugSessionTerminated("Board_A/C28xx_0");
		drain();
		adapter.debugServerTerminated();
		server.shutdown();
		System.out.println("session and server ended");
	}

	/**
	 * Draining after each print places each step's events directly under its result.
	 */
	private static void report(String step, Object result) throws InterruptedException
	{
		System.out.println(step + " -> " + result);
		drain();
	}

	/**
	 * Prints the CPU events that arrive from the adapter's event thread within a short while.
	 */
	private static void drain() throws InterruptedException
	{
		String event;
		// Returns once no event has arrived for 200 ms, so a slower event can show up under a
		// later step.
		while ((event = s_events.poll(200, TimeUnit.MILLISECONDS)) != null)
		{
			System.out.println("    CPU event: " + event);
		}
	}

	private static String hex(int[] values)
	{
		StringBuilder text = new StringBuilder();
		for (int value : values) text.append(" 0x").append(Integer.toHexString(value));
		// Each value is prefixed with a space, so trim drops only the leading one: {0x12, 42}
		// gives "0x12 0x2a".
		return text.toString().trim();
	}
}
