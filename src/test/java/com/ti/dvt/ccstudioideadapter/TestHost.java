/*
 * Sets up the environment each test uses. It starts a debug server with Board_A (an ICEPick, a
 * C28xx parented to it and a big-endian Cortex R4) and Board_B (a C5416), builds the adapter once
 * the boards exist, and answers its IIDEHandler calls with fixed properties, giving the Job below
 * as the async event job. As each CPU's listener, it appends "task code" to events and the event
 * data to data, keeping the two lists index-aligned, and expectEvents waits for them. close must
 * run after each test to unregister the adapter and shut the server down.
 */
package com.ti.dvt.ccstudioideadapter;

import static org.junit.Assert.assertEquals;

import com.ti.debug.engine.DebugServer;
import com.ti.debug.engine.DspBoard;
import com.ti.debug.engine.DspTask;
import com.ti.debug.engine.cce.CCEDebugEngine;
import com.ti.dvt.debug.server.extensions.events.DebugServerEventHandler;
import com.ti.dvt.debug.server.extensions.events.IAsyncEventJob;
import com.ti.dvt.debug.server.extensions.events.ServerEvent;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the host in the tests: starts the stand-in debug server with two boards, constructs the
 * adapter, answers as its IIDEHandler and records what reaches the CPU listeners.
 */
public class TestHost implements IIDEHandler, IDECPU.IIDECPUEventListener
{
	/**
	 * Session names are "board/task"; PROGRAM is relative to the working directory.
	 */
	public static final String C28 = "Board_A/C28xx_0", ARM = "Board_A/Cortex_R4_0", ICEPICK = "Board_A/ICEPick_C",
			C54 = "Board_B/C5416", PROGRAM = "example/program.txt";

	/** Queues events and, when autoRun is set, handles them as soon as they are scheduled. */
	public static class Job implements IAsyncEventJob
	{
		/**
		 * Logs the queue, schedule and preempt calls in order for tests to inspect.
		 */
		public final List<String> calls = new CopyOnWriteArrayList<String>();
		private final List<Object[]> m_queue = new CopyOnWriteArrayList<Object[]>();
		/**
		 * When false, queued events wait until runAll is called.
		 */
		public boolean autoRun = true;

		public void queueEventHandler(DebugServerEventHandler handler, ServerEvent event)
		{
			calls.add("queue");
			m_queue.add(new Object[] { handler, event });
		}

		public void schedule()
		{
			calls.add("schedule");
			if (autoRun) runAll();
		}

		public void preemptAndReset(boolean isDisposing)
		{
			calls.add("preempt " + isDisposing);
			// Pending events are dropped, not handled.
			m_queue.clear();
		}

		public void runAll()
		{
			// The iterator walks a snapshot of the list, so removing items during the loop is
			// allowed, and events queued while handling run on a later pass.
			for (Object[] item : m_queue)
			{
				// Each event is taken off the queue before its handler runs, then handled and
				// reported as handled, in that order.
				m_queue.remove(item);
				((DebugServerEventHandler) item[0]).asyncHandleEvent((ServerEvent) item[1], null);
				((DebugServerEventHandler) item[0]).eventHandled((ServerEvent) item[1]);
			}
		}
	}

	/**
	 * Started in the field initializer so the constructor can add boards before the adapter is
	 * built.
	 */
	public final DebugServer server = CCEDebugEngine.start();
	public final DspTask icePick, c28, arm, c54;
	public final List<String> events = new CopyOnWriteArrayList<String>();
	public final List<Object> data = new CopyOnWriteArrayList<Object>();
	/**
	 * Not final, so a test can set it to null and make getAsyncEventJob return no job.
	 */
	public Job job = new Job();
	public final CCStudioIDEAdapter adapter;

	public TestHost()
	{
		DspBoard boardA = server.addBoard("Board_A");
		icePick = boardA.addTask("ICEPick_C", false);
		// IFR is placed at page 1 (Data), address 0x6 with 16 bits, which is where register reads
		// take it from.
		c28 = boardA.addTask("C28xx_0", true).setProcessor(320, 40, 1, 2).setParent(icePick)
				.addPage("Program", 16, 22).addPage("Data", 16, 22).addRegister("IFR", 1, 16, 0x6);
		arm = boardA.addTask("Cortex_R4_0", true).setProcessor(470, 0, 1, 0).setBigEndian(true).addPage("Memory", 8, 32);
		// The C5416 register halves AL and AH sit at Data 0x8 and 0x9.
		c54 = server.addBoard("Board_B").addTask("C5416", true).setProcessor(320, 84, 0, 0).addPage("Program", 16, 16)
				.addPage("Data", 16, 16).addRegister("AL", 1, 16, 0x8).addRegister("AH", 1, 16, 0x9);
		// Built after all boards exist so that the first listing contains them.
		adapter = new CCStudioIDEAdapter();
		adapter.setIDEHandler(this);
	}

	public IDECPU cpu(String session)
	{
		return adapter.getIDEList()[0].getCPUByName(session);
	}

	/** The CPU adapter as the framework hands it out, with this host listening on its CPU. */
	public CCStudioIDECPUAdapter cpuAdapter(String session)
	{
		IDECPU cpu = cpu(session);
		// The host is added as a listener on every call.
		cpu.addEventListener(this);
		return (CCStudioIDECPUAdapter) adapter.getIDECPUAdapter(cpu);
	}

	public void onCPUEvent(IDECPU cpu, int event, Object eventData)
	{
		events.add(cpu.getCPU() + " " + event);
		// Null data is stored as "" so that data stays index-aligned with events.
		data.add(eventData == null ? "" : eventData);
	}

	/** Waits up to two seconds for the recorded CPU events to be the expected ones, then clears them. */
	public void expectEvents(String... expected) throws InterruptedException
	{
		// Waits at most 200 × 10 ms = 2 s, stopping early once enough events have arrived; the
		// comparison then requires exactly the expected list.
		for (int i = 0; i < 200 && events.size() < expected.length; i++) Thread.sleep(10);
		assertEquals(Arrays.asList(expected), new ArrayList<String>(events));
		events.clear();
	}

	public void close()
	{
		// The adapter is unregistered and destroyed while the server still runs, and only then is
		// the server shut down.
		IDEAdapterManager.unregisterAdapter(adapter);
		adapter.destroy(null);
		server.shutdown();
	}

	public IAsyncEventJob getAsyncEventJob() { return job; }
	/**
	 * Only "width" and "timeout" have values, 640 and 5000000000; anything else gives -1.
	 */
	public int getIntProperty(String propId) { return propId.equals("width") ? 640 : -1; }
	public long getLongProperty(String propId) { return propId.equals("timeout") ? 5000000000L : -1; }
	/**
	 * Joins the project and file under /projects; for example, demo and main.c give
	 * /projects/demo/main.c.
	 */
	public String getProjectFile(String projectName, String partialFilename) { return "/projects/" + projectName + "/" + partialFilename; }
}
