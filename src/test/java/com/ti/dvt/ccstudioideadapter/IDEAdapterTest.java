/*
 * Tests the IDE-level adapter, CCStudioIDEAdapter. It checks how the adapter lists the debug
 * server's boards and tasks as connections, boards and CPUs, and how session start, activation and
 * termination add, select and remove CPUs. It also checks how server start and stop, profiling
 * activities, host properties and adapter registration reach the IDE and CPU listeners. Each test
 * uses a fresh TestHost, whose adapter already sees both boards. A second adapter built inside a
 * test is destroyed there, or disposes itself when it finds no server.
 */
package com.ti.dvt.ccstudioideadapter;

import static com.ti.dvt.ccstudioideadapter.TestHost.*;
import static org.junit.Assert.*;

import com.ti.ccstudio.scripting.environment.ScriptingEnvironment;
import com.ti.debug.engine.DebugServer;
import com.ti.debug.engine.IActivity;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDEBoard;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDECPUProfileMetaData;
import com.ti.dvt.ideadapter.IDEConnection;
import com.ti.xpcom.XPCOMException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class IDEAdapterTest
{
	private TestHost host = new TestHost();
	private CCStudioIDEAdapter adapter = host.adapter;

	@After
	public void close()
	{
		host.close();
	}

	private List<String> cpuNames()
	{
		// A TreeSet sorts the names, so the result is Board_A/C28xx_0, Board_A/Cortex_R4_0,
		// Board_A/ICEPick_C, Board_B/C5416 whatever the listing order.
		TreeSet<String> names = new TreeSet<String>();
		IDE ide = adapter.getIDEList()[0];
		for (IDEConnection connection : adapter.getConnectionList(ide))
			for (IDEBoard board : adapter.getBoardList(connection))
				for (IDECPU cpu : adapter.getCPUList(board)) names.add(cpu.toString());
		return new ArrayList<String>(names);
	}

	@Test
	public void discoveryListsEveryTaskOfEveryBoardAsACPU()
	{
		assertSame(adapter.getIDEList()[0], adapter.getRunningIDEList()[0]);
		// Every task is listed, including the ICEPick task added with false as its second
		// argument.
		assertEquals(Arrays.asList(C28, ARM, ICEPICK, C54), cpuNames());
	}

	@Test
	public void aBoardWhoseOnlyCPUFailsToRegisterListsNoCPUs()
	{
		adapter = new CCStudioIDEAdapter()
		{
			protected IDspTask getDspTask(String sessionName)
			{
				final IDspTask task = super.getDspTask(sessionName);
				// Only the C5416 task is wrapped; every call on it except getProcessorInfo is
				// passed to the real task.
				if (!C54.equals(sessionName)) return task;
				return (IDspTask) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDspTask.class },
						(proxy, method, args) -> {
							// Failing getProcessorInfo makes the C5416 fail to register as a CPU.
							if (method.getName().equals("getProcessorInfo")) throw new XPCOMException("no processor info");
							return method.invoke(task, args);
						});
			}
		};
		// Board_B's connection remains, but its board lists no CPUs.
		assertEquals(2, adapter.getConnectionList(null).length);
		assertEquals(Arrays.asList(C28, ARM, ICEPICK), cpuNames());
		// Destroyed here because this adapter is not the one TestHost.close destroys.
		adapter.destroy(null);
	}

	@Test
	public void withoutAServerTheAdapterClearsTheCurrentIDEAndDisposesItself()
	{
		IDEAdapterManager.setCurrentIDE(adapter.getIDEList()[0]);
		host.server.shutdown();
		// Constructing an adapter with no server clears the current IDE and leaves no static
		// adapter.
		new CCStudioIDEAdapter();
		assertNull(IDEAdapterManager.getCurrentIDE());
		assertNull(CCStudioIDEAdapter.getAdapter());
	}

	@Test
	public void boardsAddedAfterConstructionLoadAtTheFirstSession()
	{
		// The adapter built after this start lists no connections, and the board added afterwards
		// appears only once a session on it starts.
		DebugServer server = CCEDebugEngine.start();
		adapter = new CCStudioIDEAdapter();
		assertEquals(0, adapter.getConnectionList(null).length);
		server.addBoard("Late").addTask("CPU_1", true);
		adapter.debugSessionStarted("Late/CPU_1");
		assertEquals(Arrays.asList("Late/CPU_1"), cpuNames());
		adapter.destroy(null);
	}

	@Test
	public void sessionsAreActivatedAndTerminated()
	{
		IDECPU c28 = host.cpu(C28);
		c28.addEventListener(host);
		adapter.debugSessionActivated(C28);
		assertSame(c28, IDEAdapterManager.getCurrentIDECPU());
		assertEquals("Board_A", IDEAdapterManager.getCurrentIDEBoard().getBoard());
		// A name that matches no CPU leaves the current CPU as it was, while null clears both the
		// current CPU and board.
		adapter.debugSessionActivated("Board_A/NoSuchCPU");
		assertSame(c28, IDEAdapterManager.getCurrentIDECPU());
		adapter.debugSessionActivated(null);
		assertNull(IDEAdapterManager.getCurrentIDECPU());
		assertNull(IDEAdapterManager.getCurrentIDEBoard());

		adapter.debugSessionTerminated(C28);
		// Termination sends the removed event (1) and drops the CPU from the lists; starting the
		// session again creates a new IDECPU.
		assertEquals(Arrays.asList("C28xx_0 1"), host.events);
		assertEquals(Arrays.asList(ARM, ICEPICK, C54), cpuNames());
		adapter.debugSessionStarted(C28);
		assertNotSame(c28, host.cpu(C28));
		assertEquals(4, cpuNames().size());
	}

	@Test
	public void removingTheLastCPUOfABoardDropsTheBoardUntilItsSessionIsActivatedAgain()
	{
		adapter.debugSessionActivated(C54);
		IDEBoard boardB = IDEAdapterManager.getCurrentIDEBoard();
		adapter.debugSessionTerminated(C54);
		// Terminating Board_B's only CPU drops the board and its connection. Activating the
		// session again recreates the board as a new object with the CPU in it.
		assertEquals(1, adapter.getConnectionList(null).length);
		assertEquals(1, adapter.getIDEList()[0].getBoardList().length);
		adapter.debugSessionActivated(C54);
		assertEquals(C54, IDEAdapterManager.getCurrentIDECPU().toString());
		assertEquals(2, adapter.getIDEList()[0].getBoardList().length);
		assertNotSame(boardB, IDEAdapterManager.getCurrentIDEBoard());
	}

	@Test
	public void debugServerStartAndStopConnectTheIDEAndTheProfilingListener()
	{
		final List<String> ideEvents = new ArrayList<String>();
		// Records each IDE event code with the file name of its data.
		adapter.getIDEList()[0].addEventListener((event, data) -> ideEvents.add(event + " " + new File(data).getName()));
		host.server.addActivityProvider("Profiler", C28, "CycleCount");
		host.cpuAdapter(C28);
		adapter.debugServerTerminated();
		// Enabled while the server is terminated, this produces no CPU event.
		host.server.setActivityEnabled("Profiler", "CycleCount", true, "HW", "Trace", "Sum");
		adapter.debugServerStarted();
		host.server.setActivityEnabled("Profiler", "CycleCount", false, "HW", "Trace", "Sum");
		// Stopping the server gives IDE event 1 and starting it gives 0, each with data naming
		// debug_server. Only the disable after the restart reaches the C28xx CPU, as event 15 with
		// data containing " disabled ".
		assertEquals(Arrays.asList("1 debug_server", "0 debug_server"), ideEvents);
		assertEquals(Arrays.asList("C28xx_0 15"), host.events);
		assertTrue(host.data.get(0).toString(), host.data.get(0).toString().contains(" disabled "));
	}

	@Test
	public void selectedCPUsComeFromTheHostsSessionHandler()
	{
		// TestHost sets no session handler, so no CPU is selected.
		assertEquals(0, adapter.getSelectedCPUList().length);
		adapter.debugSessionTerminated(ARM);
		adapter.setDebugSessionHandler(() -> new Vector<String>(Arrays.asList(C28, ARM)));
		// ARM's session was terminated, yet selecting it gives a CPU again, the same one
		// host.cpu(ARM) now finds.
		IDECPU[] selected = adapter.getSelectedCPUList();
		assertSame(host.cpu(C28), selected[0]);
		assertEquals(ARM, selected[1].toString());
		assertSame(host.cpu(ARM), selected[1]);
	}

	@Test
	public void theFrameworkHandsOutOneCPUAdapterPerCPU()
	{
		CCStudioIDECPUAdapter c28 = host.cpuAdapter(C28);
		assertSame(c28, adapter.getIDECPUAdapter(host.cpu(C28)));
		assertEquals(C28, c28.getDebugSession());
		// The parent comes from the task's setParent; ARM has none.
		assertSame(host.cpu(ICEPICK), c28.getParent());
		assertNull(host.cpuAdapter(ARM).getParent());
		assertNull(adapter.createIDECPUAdapter(null));
		IDECPU c54 = host.cpu(C54);
		host.server.shutdown();
		// With the server shut down, no CPU adapter is made.
		assertNull(adapter.getIDECPUAdapter(c54));
	}

	@Test
	public void anEnabledActivityReachesTheCPUOfItsProvidersTask()
	{
		host.server.addActivityProvider("Other", ARM, "CacheMiss");
		host.server.addActivityProvider("Profiler", C28, "CycleCount", "CacheMiss");
		host.cpuAdapter(C28);
		host.cpuAdapter(ARM);
		adapter.debugServerStarted();
		// Enabling through Profiler reaches only C28xx_0, its provider's task, even though the
		// ARM's provider also lists CacheMiss. An activity that Profiler doesn't list reaches no
		// CPU.
		host.server.setActivityEnabled("Profiler", "CacheMiss", true, "HW", "Sample", "Histogram");
		host.server.setActivityEnabled("Profiler", "NoSuchActivity", true, "HW", "Sample", "Histogram");
		assertEquals(Arrays.asList("C28xx_0 15"), host.events);
		IDECPUProfileMetaData metaData = (IDECPUProfileMetaData) host.data.get(0);
		assertEquals("CacheMiss", ((IActivity) metaData.getData()).getName());
		// The metadata's toString holds the session, the enabled state, the three mode strings
		// joined by slashes, and two flags.
		assertEquals(C28 + " enabled HW/Sample/Histogram interrupts=false threads=false", metaData.toString());
	}

	@Test
	public void idePropertiesComeFromTheHostsHandler()
	{
		assertEquals(640, adapter.getIntProperty("width"));
		assertEquals(5000000000L, adapter.getLongProperty("timeout"));
		assertEquals("/projects/demo/main.c", adapter.getProjectFile("demo", "main.c"));
		// With no handler, numeric properties fall back to -1 and project files to null.
		adapter.setIDEHandler(null);
		assertEquals(-1, adapter.getIntProperty("width"));
		assertEquals(-1, adapter.getLongProperty("timeout"));
		assertNull(adapter.getProjectFile("demo", "main.c"));

		String folder = System.getProperty("java.io.tmpdir");
		adapter.setCurrentDirectory(folder);
		// A folder that doesn't exist leaves the current directory unchanged.
		adapter.setCurrentDirectory(folder + "/no/such/folder");
		assertEquals(folder, ScriptingEnvironment.instance().getCurrentDirectory());
	}

	@Test
	public void registeringTheAdapterMakesItsIDECurrent()
	{
		IDE ide = adapter.getIDEList()[0];
		IDEAdapterManager.registerAdapter(adapter);
		assertSame(ide, IDEAdapterManager.getCurrentIDE());
		// create returns 0 for this adapter's IDE and 1 for an IDE it didn't list.
		assertEquals(0, adapter.create(ide));
		assertEquals(1, adapter.create(new IDE(adapter, "", "")));

		host.cpu(C54).addEventListener(host);
		CCStudioIDEAdapter later = new CCStudioIDEAdapter();
		adapter.destroy(null);
		// Destroying the first adapter hands the static IDE to the later one, and destroying that
		// one clears the static adapter.
		assertSame(later.getIDEList()[0], CCStudioIDEAdapter.getIDE());
		later.destroy(null);
		assertNull(CCStudioIDEAdapter.getAdapter());
		// The host listened only on the first adapter's C5416 CPU, so that adapter's destruction
		// gives the one removed event recorded.
		assertEquals(Arrays.asList("C5416 1"), host.events);
	}
}
