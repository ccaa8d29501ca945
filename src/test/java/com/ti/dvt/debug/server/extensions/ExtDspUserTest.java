/*
 * Checks ExtDspUser's blocking calls against the simulated debug server that TestHost builds:
 * control calls that wait for the target's event, memory, register and expression requests, and
 * the mapping from processor IDs to an ISA family with its compatibility check. The field
 * initializers give each test a fresh host and C28 adapter. close restores the shared timeout and
 * closes the host.
 */
package com.ti.dvt.debug.server.extensions;

import static com.ti.dvt.ccstudioideadapter.TestHost.*;
import static org.junit.Assert.*;

import com.ti.debug.engine.DspBoard;
import com.ti.debug.engine.DspTask;
import com.ti.debug.engine.IDspMemory;
import com.ti.debug.engine.IDspRegister;
import com.ti.debug.engine.IDspValue;
import com.ti.dvt.ccstudioideadapter.CCStudioIDECPUAdapter;
import com.ti.dvt.ccstudioideadapter.TestHost;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Test;

public class ExtDspUserTest
{
	/**
	 * The timeout is static, so every ExtDspUser in the JVM shares it; it is saved here before any
	 * test changes it.
	 */
	private final int m_timeout = ExtDspUser.PREF__ASYNC_CALL_TIMEOUT;
	private final TestHost host = new TestHost();
	private final CCStudioIDECPUAdapter c28 = host.cpuAdapter(C28);
	private final ExtDspUser user = c28.getSyncDspUser();

	@After
	public void close()
	{
		// Restoring the timeout keeps a shortened value from carrying into the next test.
		ExtDspUser.PREF__ASYNC_CALL_TIMEOUT = m_timeout;
		host.close();
	}

	@Test
	public void blockingControlCallsAreTrueOnlyWhenTheirEventArrivesInTime()
	{
		// Shortened so that the syncRun that never halts returns false without a long wait.
		ExtDspUser.PREF__ASYNC_CALL_TIMEOUT = 200;
		// Not connected yet: the stub task halts only while CONNECTED, so no halt event arrives
		// and the call is false.
		assertFalse(user.syncHalt());
		c28.targetConnect();
		c28.loadProgram(PROGRAM);
		assertTrue(user.syncHalt());
		assertTrue(user.syncReset());
		assertTrue(user.syncRestart());
		assertTrue(user.syncRestoreDebugState());
		assertTrue(user.syncAsmStepInto());
		assertTrue(user.syncAsmStepOver());
		assertTrue(user.syncSrcStepInto());
		assertTrue(user.syncSrcStepOver());
		// restart puts the PC at the program entry and each of the four steps adds one, so 0x104
		// means the entry is 0x100.
		assertEquals(0x104, c28.readRegister("PC"));
		// With no breakpoint, the stub's run leaves the target running and fires no halt, so the
		// wait times out.
		assertFalse(user.syncRun());
		c28.addBreakpoint(BigInteger.valueOf(0x180));
		// Reset moves the PC back to 0, so the breakpoint at 0x180 lies after it; run stops at the
		// nearest enabled breakpoint past the PC.
		user.syncReset();
		assertTrue(user.syncRun());
		assertEquals(0x180, c28.readRegister("PC"));
	}

	@Test
	public void blockingAccessAnswersWithTheRequestOrFails() throws Exception
	{
		// Four address units starting at 0x40 on page 1.
		IDspMemory memory = host.c28.getMemoryAccess().createDspMemory(user.createDspValue(IDspValue.Type.UDATA64, 0x40), 4, (short) 1);
		// Before connecting, the stub aborts the read, and the blocking call gives null.
		assertNull(user.syncMemoryRead(memory, false));
		c28.targetConnect();
		c28.loadProgram(PROGRAM);
		// A request that completes without abort hands back the same memory object it was given.
		assertSame(memory, user.syncMemoryWrite(memory, false));
		assertSame(memory, user.syncMemoryRead(memory, false));
		IDspRegister register = host.c28.getRegisterServer().findRegisterByName("IFR");
		assertSame(register, user.syncRegisterRead(register, false));
		assertNotNull(user.syncCExprEval("main"));
		try
		{
			user.syncCExprEval("no_such_symbol");
			fail();
		}
		catch (Exception e)
		{
			assertEquals("identifier not found: no_such_symbol", e.getMessage());
		}
	}

	@Test
	public void programsOfACompatibleFamilyRunOnTheTarget()
	{
		// The C28 task reports the C2000 family and accepts only programs of a compatible family.
		assertEquals("C2000", user.getISAFamily());
		assertTrue(user.isCompatibleCPUFamily("C2000"));
		assertFalse(user.isCompatibleCPUFamily("ARM"));
		ExtDspUser arm = host.cpuAdapter(ARM).getSyncDspUser();
		assertEquals("TMS470", arm.getISAFamily());
		assertTrue(arm.isCompatibleCPUFamily("ARM"));
	}

	@Test
	public void isaFamiliesFollowTheSubFamilyRanges()
	{
		DspBoard board = host.server.addBoard("Ranges");
		// Family and sub-family pairs at the edges of each range. On family 320, sub-families 32
		// to 47 give C2000, 84 gives C5400, 85 to 95 give C5500 and 96 to 111 give C6000, while
		// 31, 48 and 112 give null. Family 430 gives MSP430, and family 55 gives null.
		int[][] ids = { { 320, 31 }, { 320, 32 }, { 320, 47 }, { 320, 48 }, { 320, 84 }, { 320, 85 }, { 320, 95 },
				{ 320, 96 }, { 320, 111 }, { 320, 112 }, { 430, 0 }, { 55, 0 } };
		String[] families = { null, "C2000", "C2000", null, "C5400", "C5500", "C5500", "C6000", "C6000", null, "MSP430", null };
		// One program family per task. A C5600 program on a C5500 task is expected to be
		// compatible, and any program on a task with no family is expected to be refused.
		String[] programs = { "C2000", "C2000", "C2000", "C2000", "C5400", "C5600", "C5500", "C6000", "C6000", "C6000", "MSP430", "ARM" };
		for (int i = 0; i < ids.length; i++)
		{
			DspTask task = board.addTask("T" + i, true).setProcessor(ids[i][0], ids[i][1], 0, 0);
			ExtDspUser taskUser = new ExtDspUser(task, task.createDspUser());
			assertEquals(families[i], taskUser.getISAFamily());
			// Compatibility is expected exactly when the task has a family; on failure, the
			// message names the program and the task family.
			assertEquals(programs[i] + " on " + families[i], families[i] != null, taskUser.isCompatibleCPUFamily(programs[i]));
		}
	}
}
