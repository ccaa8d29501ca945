/*
 * Tests the per-CPU adapter, CCStudioIDECPUAdapter, against tasks of the debug engine started by
 * TestHost. It covers connection and power, running states, breakpoints, memory layout and
 * transfers, symbols, expressions, registers, call stacks, view refreshes and string parsing. Each
 * test gets a fresh TestHost, and c28 comes from host.cpuAdapter, so the host is already listening
 * on that CPU and records each event as "task code". Tests act through the adapter and check the
 * results either on the adapter or directly on the engine's DspTask objects (host.c28, host.arm).
 * expectEvents waits for asynchronous delivery before comparing the recorded events.
 */
package com.ti.dvt.ccstudioideadapter;

import static com.ti.dvt.ccstudioideadapter.TestHost.*;
import static org.junit.Assert.*;

import com.ti.debug.engine.DspTask;
import com.ti.debug.engine.IBreakpoint;
import com.ti.debug.engine.IBreakpointLocation;
import com.ti.debug.engine.IBreakpointLocationProperty;
import com.ti.debug.engine.IBreakpointManager;
import com.ti.debug.engine.ITargetState.ExecutionState;
import com.ti.dvt.debug.server.extensions.ConnStatusPolicy;
import com.ti.dvt.ideadapter.IDECallStack;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class CPUAdapterTest
{
	/**
	 * JUnit builds a new instance for each test, so each test starts its own server and adapter.
	 */
	private final TestHost host = new TestHost();
	private final CCStudioIDECPUAdapter c28 = host.cpuAdapter(C28);

	/**
	 * Runs after every test, so the adapter is unregistered and the server shut down before the
	 * next test's host starts.
	 */
	@After
	public void close()
	{
		host.close();
	}

	private static BigInteger at(long address)
	{
		return BigInteger.valueOf(address);
	}

	@Test
	public void connectGivesASyncUserAndDisconnectDetachesTheListener()
	{
		assertNotNull(c28.getSyncDspUser());
		assertFalse(c28.getSyncDspUser() instanceof ConnStatusPolicy);
		// Disconnect returns 0 and drops both the sync user and the task. Connecting the engine
		// task directly afterwards must then produce no event, which shows the listener was
		// detached along with them.
		assertEquals(0, c28.disconnect());
		assertNull(c28.getSyncDspUser());
		assertNull(c28.getDspTask());
		host.c28.targetConnect(null);
		assertTrue(host.events.isEmpty());
	}

	@Test
	public void aPoweredOffTargetWaitsToConnectUntilPoweredOn() throws Exception
	{
		assertFalse(c28.isTargetConnected());
		assertEquals(0, c28.targetConnect());
		assertTrue(c28.isTargetConnected());
		assertEquals(0, c28.targetDisconnect());
		assertFalse(c28.isTargetConnected());
		// With power off, targetConnect leaves the CPU connecting, and switching power back on
		// completes the connection without another call.
		host.c28.setPowered(false);
		c28.targetConnect();
		assertTrue(c28.isTargetConnecting());
		host.c28.setPowered(true);
		assertTrue(c28.isTargetConnected());
		assertFalse(c28.isTargetConnecting());
		// Codes 2 and 13 follow each connect, and 5 then 3 follow the disconnect; ExampleHost's
		// EVENT_NAMES labels these target connected, user accesses changed, target disconnecting
		// and target disconnected.
		host.expectEvents("C28xx_0 2", "C28xx_0 13", "C28xx_0 5", "C28xx_0 3", "C28xx_0 2", "C28xx_0 13");
	}

	@Test
	public void runAndHaltChangeTheRunningState()
	{
		// Accessibility is false until the target is connected.
		assertFalse(c28.getTargetAccessibility());
		c28.targetConnect();
		assertTrue(c28.getTargetAccessibility());
		assertEquals(0, c28.run());
		assertEquals(1, c28.getTargetRunningState());
		assertEquals(0, c28.halt());
		assertEquals(0, c28.getTargetRunningState());
	}

	@Test
	public void runningStatesMapToTheIDEsCodes()
	{
		ExecutionState[] states = ExecutionState.values();
		// The i-th declared ExecutionState must map to codes[i]; the list holds no 6, so the first
		// state maps to -1 and the last to 7.
		int[] codes = { -1, 0, 1, 2, 3, 4, 5, 7 };
		for (int i = 0; i < states.length; i++)
		{
			host.c28.setExecutionState(states[i]);
			assertEquals(states[i].toString(), codes[i], c28.getTargetRunningState());
		}
	}

	/**
	 * Drives one CPU through a fixed sequence whose events are listed in DRIVEN_EVENTS. The second
	 * loadProgram adds a symbols unloaded event (11) between loading and loaded. The second print
	 * ("lost") gives no stdout event because stdout events were turned off just before it.
	 */
	private void driveTarget(CCStudioIDECPUAdapter cpu, DspTask task)
	{
		cpu.enableStdoutEvent(true);
		cpu.targetConnect();
		cpu.loadProgram(PROGRAM);
		cpu.loadProgram(PROGRAM);
		cpu.run();
		cpu.halt();
		assertTrue(cpu.getSyncDspUser().syncReset());
		assertTrue(cpu.getSyncDspUser().syncRestart());
		task.print("hello");
		cpu.enableStdoutEvent(false);
		task.print("lost");
		cpu.targetDisconnect();
	}

	/**
	 * In step order: connect (2, 13), first load (10, 6, 12), second load (10, 11, 6, 12), run
	 * (9), halt (4), reset (7), restart (8), stdout "hello" (14), disconnect (5, 3).
	 */
	private static final String[] DRIVEN_EVENTS = { "2", "13", "10", "6", "12", "10", "11", "6", "12", "9", "4", "7", "8",
			"14", "5", "3" };

	@Test
	public void targetEventsReachTheIDEThroughTheHostsJob() throws Exception
	{
		driveTarget(c28, host.c28);
		String[] expected = new String[DRIVEN_EVENTS.length];
		for (int i = 0; i < expected.length; i++) expected[i] = "C28xx_0 " + DRIVEN_EVENTS[i];
		// The stdout event carries the printed text as its data.
		assertTrue(host.data.contains("hello"));
		host.expectEvents(expected);
	}

	@Test
	public void targetEventsReachTheIDEInOrderInScriptingMode() throws Exception
	{
		System.setProperty("scripting", "true");
		try
		{
			// With no job from the host and scripting set, events are still delivered in the same
			// order. The finally block clears the property because system properties last for the
			// whole JVM.
			host.job = null;
			driveTarget(host.cpuAdapter(ARM), host.arm);
			String[] expected = new String[DRIVEN_EVENTS.length];
			for (int i = 0; i < expected.length; i++) expected[i] = "Cortex_R4_0 " + DRIVEN_EVENTS[i];
			host.expectEvents(expected);
		}
		finally
		{
			System.clearProperty("scripting");
		}
	}

	@Test
	public void breakpointsAtAnAddressAndAtASourceLineAreAddedAndRemoved()
	{
		IBreakpointManager manager = host.c28.getBreakpointManager();
		IBreakpointLocation sourceLine = manager.createLocation();
		sourceLine.setSourceLocation(12, "main.c");
		c28.targetConnect();
		assertEquals(0, c28.addBreakpoint(at(0x180)));
		assertEquals(0, c28.addBreakpoint("main.c", 12));
		// A null file name still returns 0.
		assertEquals(0, c28.addBreakpoint(null, 3));
		assertEquals(0, manager.getBreakpointsByLocation(0, manager.createLocation()).getCount());
		assertEquals(1, manager.getBreakpointsByLocation(0, sourceLine).getCount());
		c28.run();
		// Run stops at the address breakpoint, leaving PC at 0x180.
		assertEquals(0x180, c28.readRegister("PC"));

		assertEquals(0, c28.removeBreakpoint(at(0x180)));
		assertEquals(0, c28.removeBreakpoint("main.c", 12));
		assertEquals(0, manager.getBreakpointsByLocation(0, sourceLine).getCount());
		c28.run();
		// With both breakpoints removed, run leaves the target running (state 1).
		assertEquals(1, c28.getTargetRunningState());
	}

	@Test
	public void aBreakpointLocationTakesASourceLineANumberOrASymbol() throws Exception
	{
		c28.loadProgram(PROGRAM);
		c28.targetConnect();
		IBreakpointManager manager = host.c28.getBreakpointManager();
		IBreakpoint breakpoint = manager.createBreakpoint(0);
		IBreakpointLocationProperty property = (IBreakpointLocationProperty) breakpoint;
		// A "file, line N" text is stored as given, and so are a number and a name that resolves
		// to no symbol.
		c28.setBpLocationProperty(property, "main.c, line 7");
		assertEquals("main.c, line 7", property.getValue().toString());
		c28.setBpLocationProperty(property, "0x1c0");
		assertEquals("0x1c0", property.getValue().toString());
		c28.setBpLocationProperty(property, "no_such_symbol");
		assertEquals("no_such_symbol", property.getValue().toString());
		// Only the part before ":::" is kept; the breakpoint then stops at 0x180, the address loop
		// resolves to.
		c28.setBpLocationProperty(property, "loop:::main.c, line 5");
		assertEquals("loop", property.getValue().toString());
		manager.addAndEnable(breakpoint);
		c28.run();
		assertEquals(0x180, c28.readRegister("PC"));
	}

	@Test
	public void memoryLayoutComesFromTheTasksPages()
	{
		CCStudioIDECPUAdapter arm = host.cpuAdapter(ARM);
		assertFalse(c28.isBigEndian());
		assertTrue(arm.isBigEndian());
		// Page index 1 is Data, whose 16-bit words and 22-bit addresses come from addPage; the
		// byte-wide ARM page has an addressable size of 8 bits.
		assertArrayEquals(new String[] { "Program", "Data" }, c28.getMemoryPages());
		assertEquals(16, c28.getWordSizeInBits((short) 1));
		assertEquals(22, c28.getAddressSizeInBits((short) 1));
		assertEquals(16, c28.getAddressableDataSizeInBits((short) 1));
		assertEquals(8, arm.getAddressableDataSizeInBits((short) 0));
		assertEquals(32, arm.getAddressSizeInBits((short) 0));
	}

	@Test
	public void memoryOf8And16And32BitValuesIsWrittenAndReadBack()
	{
		CCStudioIDECPUAdapter arm = host.cpuAdapter(ARM);
		// Before connecting, both writes and reads return -1.
		assertEquals(-1, c28.writeMemory(at(0x40), (short) 0, 1, new int[] { 0xBEEF }));
		assertEquals(-1, c28.readMemory(at(0x40), (short) 0, 1, new int[1]));
		c28.targetConnect();
		arm.targetConnect();
		// The rows hold the values for read/write types 0, 1 and 2, that is, 8-, 16- and 32-bit
		// values.
		int[][] values = { { 0xAB, 0xCD }, { 0xBEEF, 0x1234 }, { 0xDEADBEEF, 0x01020304 } };
		for (CCStudioIDECPUAdapter cpu : Arrays.asList(c28, arm))
		{
			for (int rwType = 0; rwType < 3; rwType++)
			{
				int[] readBack = new int[2];
				assertEquals(0, cpu.writeMemory(at(0x40), (short) 0, rwType, values[rwType]));
				assertEquals(0, cpu.readMemory(at(0x40), (short) 0, rwType, readBack));
				assertArrayEquals(values[rwType], readBack);
			}
		}
		int[] firstByte = new int[1];
		arm.readMemory(at(0x44), (short) 0, 0, firstByte);
		// The second 32-bit value was written at 0x44, and its first byte is 0x01, the most
		// significant byte of 0x01020304, which shows the ARM's big-endian order.
		assertEquals(0x01, firstByte[0]);
	}

	@Test
	public void transfersLargerThanMaxBufferSizeAreSplitIntoChunks()
	{
		CCStudioIDECPUAdapter arm = host.cpuAdapter(ARM);
		arm.targetConnect();
		for (int rwType = 0; rwType < 2; rwType++)
		{
			// This gives 32752 / 1 + 1 = 32753 bytes, or 32752 / 2 + 1 = 16377 values of 16 bits
			// (32754 bytes). Each transfer is therefore just over 32752 bytes and must be split.
			int[] values = new int[32752 / (rwType + 1) + 1];
			// Masking keeps each value within the transfer width.
			for (int i = 0; i < values.length; i++) values[i] = (i * 7) & (rwType == 0 ? 0xFF : 0xFFFF);
			int[] readBack = new int[values.length];
			arm.writeMemory(at(0x10000 * (rwType + 1)), (short) 0, rwType, values);
			assertEquals(0, arm.readMemory(at(0x10000 * (rwType + 1)), (short) 0, rwType, readBack));
			assertArrayEquals(values, readBack);
		}
		CCStudioIDECPUAdapter c54 = host.cpuAdapter(C54);
		c54.targetConnect();
		// 0x10000 - 32752 = 0x8010, and 32760 words from there end at 0x10008, past the C5416's
		// 16-bit address space, so the read returns 1.
		assertEquals(1, c54.readMemory(at(0x10000 - 32752), (short) 1, 1, new int[32752 + 8]));
	}

	@Test
	public void programsLoadWithTheirSymbolAndSourceFiles()
	{
		assertEquals(0, c28.getSymbolFileList().length);
		assertEquals(0, c28.loadProgram(PROGRAM));
		// A failing second load leaves the first program as the symbol file, listed by its
		// absolute path.
		c28.loadProgram("no/such/program.txt");
		assertEquals(new File(PROGRAM).getAbsolutePath(), c28.getSymbolFileList()[0].getPath());
		StringBuffer path = new StringBuffer();
		assertEquals(0, c28.getSourcePathName("filter.c", path));
		assertEquals("filter.c", path.toString());
		assertEquals(1, c28.getSourcePathName("nosuch.c", new StringBuffer()));
		path = new StringBuffer();
		// A null source name returns the program's path as given to loadProgram.
		assertEquals(0, c28.getSourcePathName(null, path));
		assertEquals(PROGRAM, path.toString());
		// These four calls return 1 in this setup.
		assertEquals(1, c28.loadSymbols(PROGRAM, BigInteger.ZERO, BigInteger.ZERO));
		assertEquals(1, c28.openSourceFile("main.c", 3));
		assertEquals(1, c28.lookupSymbolValue("main", 0L));
		assertEquals(1, c28.lookupSymbol(at(0x140), (short) 0, new StringBuffer()));
	}

	@Test
	public void expressionsEvaluateToNumbersOrFail()
	{
		c28.loadProgram(PROGRAM);
		long[] value = new long[1];
		// Evaluation needs only the loaded program, not a connection; filter resolves to 0x1c0.
		assertEquals(0, c28.evaluate("filter", value, null));
		assertEquals(0x1c0, value[0]);
		BigInteger[] big = new BigInteger[1];
		assertEquals(0, c28.evaluate2("0x10", big, null));
		assertEquals(16, big[0].intValue());
		assertEquals(-1, c28.evaluate2("no_such_symbol", big, null));
		// An unknown symbol and a null expression both give -1.
		assertEquals(-1, c28.evaluate2(null, big, null));
	}

	@Test
	public void registersAreReadFromMemoryOrByEvaluation()
	{
		c28.loadProgram(PROGRAM);
		c28.targetConnect();
		// IFR was registered at page 1, address 0x6 with 16 bits, so writing there sets the
		// register.
		c28.writeMemory(at(0x6), (short) 1, 1, new int[] { 0x8001 });
		assertEquals(0x8001, c28.readRegister("IFR"));
		c28.getSyncDspUser().syncRestart();
		// After a restart the PC is 0x100.
		assertEquals(0x100, c28.readRegister("PC"));
		assertEquals(-1, c28.readRegister("NO_SUCH_REGISTER"));

		CCStudioIDECPUAdapter c54 = host.cpuAdapter(C54);
		c54.targetConnect();
		c54.writeMemory(at(0x8), (short) 1, 1, new int[] { 0x5678, 0x1234 });
		// AL sits at 0x8 and AH at 0x9, so writing 0x5678 then 0x1234 reads back as A =
		// 0x12345678, with AH as the high half.
		assertEquals(0x12345678L, c54.readRegister("A"));
	}

	@Test
	public void callStacksComeFromThePCOrARegisterContext()
	{
		c28.loadProgram(PROGRAM);
		c28.targetConnect();
		// The call stack object is kept, so each call returns the same one.
		assertSame(c28.getCallStack(), c28.getCallStack());
		// Without a restart the target gives no trace.
		assertNull(c28.getStackTrace());
		IDECallStack.IIDERegisterContext context = c28.createRegisterContext();
		context.set("PC", 0x1c4);
		assertEquals(0x1c4, context.get("PC"));
		// A context holding only a PC resolves it to its function and file.
		assertEquals("filter() at 0x1c4, filter.c", c28.getStackTrace(context));
		c28.getSyncDspUser().syncRestart();
		assertEquals("_c_int00() at 0x100, boot.asm", c28.getStackTrace());
		context.clear();
		context.fetch(new String[] { "SP" });
		// After clear, fetching only SP gives the same trace as the target's own, at PC 0x100.
		assertEquals("_c_int00() at 0x100, boot.asm", c28.getStackTrace(context));
	}

	@Test
	public void stackMemoryAnalysisFindsCodeAddresses()
	{
		CCStudioIDECPUAdapter arm = host.cpuAdapter(ARM);
		arm.loadProgram(PROGRAM);
		arm.targetConnect();
		// Three 32-bit words: 0x184 and 0x1c8 fall in loop and filter, while 0x10 matches no
		// function and produces no frame.
		arm.writeMemory(at(0x2000), (short) 0, 2, new int[] { 0x184, 0x10, 0x1c8 });
		assertEquals("loop() at 0x184, main.c\n\nfilter() at 0x1c8, filter.c\n\n",
				arm.analyzeStackMemory(at(0x2000), 0, 12, false));
		assertNull(arm.analyzeStackMemory(at(0x2000), 1, 12, false));
	}

	@Test
	public void aViewsListenerRunsOnItsOwnThreadInsideACountedRefresh() throws Exception
	{
		final BlockingQueue<String> hits = new LinkedBlockingQueue<String>();
		c28.targetConnect();
		// The listener records its thread name and the task's open refresh count at the moment it
		// runs.
		c28.registerView("graph", cpu -> hits.add(Thread.currentThread().getName() + " " + host.c28.getOpenRefreshCount()));
		c28.halt();
		// The halt fires the view on FireEventThread while exactly one refresh is open.
		assertEquals("FireEventThread 1", hits.poll(2, TimeUnit.SECONDS));
		// The refresh closes after the listener returns, so the count is polled for up to two
		// seconds until it drops to 0.
		for (int i = 0; i < 200 && host.c28.getOpenRefreshCount() > 0; i++) Thread.sleep(10);
		assertEquals(0, host.c28.getOpenRefreshCount());
		c28.deRegisterView("graph");
		c28.halt();
		// A deregistered view receives nothing on the next halt.
		assertNull(hits.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void theRefreshFilterPassesSixReasonsOrOnlyProbePointHits() throws Exception
	{
		final BlockingQueue<String> hits = new LinkedBlockingQueue<String>();
		c28.registerView("graph", cpu -> hits.add(cpu.getCPU()));
		c28.targetConnect();
		c28.loadProgram(PROGRAM);
		c28.halt();
		c28.getSyncDspUser().syncRestart();
		c28.getSyncDspUser().syncReset();
		c28.addBreakpoint(at(0x140));
		c28.run();
		// Up to here the steps are connect, load, halt, restart, reset and a stop at the 0x140
		// breakpoint. After this call come a halt, a restart and a stop at 0x180, and exactly six
		// callbacks arrive across both parts.
		c28.setHaltOnRefresh("graph", false);
		c28.halt();
		c28.getSyncDspUser().syncRestart();
		c28.addBreakpoint(at(0x180));
		c28.run();
		for (int i = 0; i < 6; i++) assertNotNull(hits.poll(2, TimeUnit.SECONDS));
		assertNull(hits.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void numbersAndSourceLocationsAreParsed()
	{
		for (String number : new String[] { "0x1F", "-12", "42" }) assertTrue(number, CCStudioIDECPUAdapter.isNumeric(number));
		// Only a lowercase 0x prefix followed by digits counts as hex; fractions, bare names and
		// null are not numbers.
		for (String text : new String[] { "0x", "0X1F", "1.5", "main", null }) assertFalse(text, CCStudioIDECPUAdapter.isNumeric(text));
		assertEquals(31, CCStudioIDECPUAdapter.convertToInteger("0x1F").intValue());
		assertEquals(-12, CCStudioIDECPUAdapter.convertToInteger("-12").intValue());
		assertNull(CCStudioIDECPUAdapter.convertToInteger("main"));
		// Trailing spaces are trimmed. A location needs a non-empty file name before ", line" and
		// a numeric line.
		Pair<String, Integer> location = CCStudioIDECPUAdapter.isSourceLocation("main.c, line 12 ");
		assertEquals("main.c", location.fFirst);
		assertEquals(12, location.fSecond.intValue());
		assertNull(CCStudioIDECPUAdapter.isSourceLocation("main.c, line twelve"));
		assertNull(CCStudioIDECPUAdapter.isSourceLocation(", line 12"));
		assertNull(CCStudioIDECPUAdapter.isSourceLocation("main.c"));
	}

	@Test
	public void aCallThatFindsTheServerGoneRemovesTheCPU()
	{
		c28.targetConnect();
		// Shutting the server down leaves the adapter holding a task that no longer exists.
		host.server.shutdown();
		assertFalse(c28.isTargetConnected());
		// The first call to find the server gone returns -1 and removes only this CPU from the
		// IDE; the ARM CPU on the same board stays.
		assertEquals(-1, c28.run());
		assertNull(host.cpu(C28));
		assertNotNull(host.cpu(ARM));
		// The removal shows up as event 1 after the two connect events.
		assertEquals(Arrays.asList("C28xx_0 2", "C28xx_0 13", "C28xx_0 1"), host.events);
	}
}
