/*
 * Drives DebugServerEventHandler through Recorder, which listens to one event of each kind
 * (simple, boolean, number, string and object) and logs a sync or async line for each event it
 * handles. The tests cover the continuous, gate and turnstile modes, the hand-off of events to an
 * IAsyncEventJob with its pending events list, and stopListening and dispose. They also check
 * which object data a ServerEvent keeps after dispose, the scripting worker thread, and
 * AbstractListener's wait with a timeout. TestHost.Job records the queue, schedule and preempt
 * calls it receives in its calls list.
 */
package com.ti.dvt.debug.server.extensions.events;

import static org.junit.Assert.*;

import com.ti.debug.engine.Events;
import com.ti.debug.engine.events.data.IActivityEnabledEventData;
import com.ti.debug.engine.events.data.IEventData;
import com.ti.debug.engine.framework.IDisposable;
import com.ti.dvt.ccstudioideadapter.AbstractListener;
import com.ti.dvt.ccstudioideadapter.DVTDebugServerEventHandler;
import com.ti.dvt.ccstudioideadapter.TestHost;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class DebugServerEventHandlerTest
{
	private final Events.SimpleEvent simple = new Events.SimpleEvent();
	private final Events.BooleanEvent flag = new Events.BooleanEvent();
	private final Events.NumberEvent number = new Events.NumberEvent();
	private final Events.StringEvent text = new Events.StringEvent();
	private final Events.ObjectEvent<Object> object = new Events.ObjectEvent<Object>();
	private final IDisposable payload = new IDisposable() { public String toString() { return "payload"; } };
	/**
	 * Handlers add to this list from other threads in the scripting test, so it must be a
	 * thread-safe list.
	 */
	private final List<String> handled = new CopyOnWriteArrayList<String>();
	/**
	 * Tests that need to see events still pending turn autoRun off and then call runAll
	 * themselves.
	 */
	private final TestHost.Job job = new TestHost.Job();

	/** Data that is both IEventData and IDisposable: the handler must unwrap it as IEventData. */
	private class Wrapped implements IEventData<IDisposable>, IDisposable
	{
		/**
		 * Returns the shared payload, so a test can check that the handler unwrapped the event
		 * data down to it.
		 */
		public IDisposable getEventData() { return payload; }
	}

	private class Recorder extends DebugServerEventHandler
	{
		/**
		 * The value syncHandleEvent returns. The tests expect true to pass the event on to the job
		 * for asyncHandleEvent, and false to end handling there.
		 */
		boolean m_async = true;
		/**
		 * Keeps the last synchronously handled event, so a test can inspect it after
		 * stopListening.
		 */
		ServerEvent m_last;

		Recorder(IAsyncEventJob job, int mode)
		{
			super(job, mode);
			// The triggers are added in the constructor. A continuous handler hears events at
			// once, while gate and turnstile handlers still wait for startListening.
			addTrigger(simple);
			addTrigger(flag);
			addTrigger(number);
			addTrigger(text);
			addTrigger(object);
		}

		public boolean syncHandleEvent(ServerEvent event)
		{
			m_last = event;
			handled.add("sync " + describe(event));
			return m_async;
		}

		public void asyncHandleEvent(ServerEvent event, Object monitor)
		{
			handled.add("async " + describe(event));
		}
	}

	private String describe(ServerEvent event)
	{
		Object source = event.getSource();
		// Picks the getter that matches the source's event kind, so each log line shows the fired
		// value; object events fall through to getObjectData.
		return String.valueOf(source == simple ? "simple" : source == flag ? event.getBooleanData()
				: source == number ? event.getNumberData() : source == text ? event.getStringData() : event.getObjectData());
	}

	private void fireAll()
	{
		simple.fire();
		flag.fire(true);
		number.fire(7);
		text.fire("hi");
		// Fired with Wrapped data, which the handler is expected to log as payload.
		object.fire(new Wrapped());
	}

	@Test
	public void everyTriggerKindReachesASyncOnlyHandler()
	{
		Recorder recorder = new Recorder(null, DebugServerEventHandler.MODE_CONTINUOUS);
		// A null trigger and a second add of text are expected to be ignored, so each event still
		// appears once in the log.
		recorder.addTrigger((Events.SimpleEvent) null);
		recorder.addTrigger(text);
		fireAll();
		assertEquals(Arrays.asList("sync simple", "sync true", "sync 7", "sync hi", "sync payload"), handled);
		// With no job, nothing is queued: the events list stays empty and no async line appears.
		assertTrue(recorder.events.isEmpty());
		recorder.removeTrigger(simple);
		simple.fire();
		// Once removed, the simple event no longer reaches the handler, so the count stays at
		// five.
		assertEquals(5, handled.size());
	}

	@Test
	public void gateAndTurnstileHandlersAcceptEventsOnlyWhileOpen()
	{
		Recorder gate = new Recorder(null, DebugServerEventHandler.MODE_GATE);
		// Fired before startListening, so the gate handler drops it.
		simple.fire();
		gate.startListening();
		simple.fire();
		simple.fire();
		// The gate stays open after startListening, so both later events count.
		assertEquals(2, handled.size());
		handled.clear();
		gate.dispose();

		Recorder turnstile = new Recorder(null, DebugServerEventHandler.MODE_TURNSTILE);
		// A turnstile lets one event through per startListening. Of the three fires, only the
		// first after each call is handled, two in all.
		turnstile.startListening();
		simple.fire();
		simple.fire();
		turnstile.startListening();
		simple.fire();
		assertEquals(2, handled.size());
	}

	@Test
	public void eventsHandedToTheJobStayPendingUntilItHandlesThem()
	{
		job.autoRun = false;
		Recorder recorder = new Recorder(job, DebugServerEventHandler.MODE_CONTINUOUS);
		simple.fire();
		// One event causes a queue call and then a schedule call on the job, and it stays in
		// events until the job runs.
		assertEquals(Arrays.asList("queue", "schedule"), job.calls);
		assertEquals(1, recorder.events.size());
		job.runAll();
		assertEquals(Arrays.asList("sync simple", "async simple"), handled);
		assertTrue(recorder.events.isEmpty());

		recorder.m_async = false;
		// syncHandleEvent returns false, so nothing is queued and the job gets no new calls.
		number.fire(1);
		assertEquals(2, job.calls.size());
		assertTrue(recorder.events.isEmpty());
		recorder.m_async = true;
		// A preemptive handler is expected to call preempt with false on the job before queueing
		// the next event.
		recorder.setIsPreemptive(true);
		number.fire(2);
		assertEquals(Arrays.asList("queue", "schedule", "preempt false", "queue", "schedule"), job.calls);
	}

	@Test
	public void stopListeningMarksPendingEventsStaleAndDropsLaterOnes()
	{
		job.autoRun = false;
		Recorder recorder = new Recorder(job, DebugServerEventHandler.MODE_CONTINUOUS);
		text.fire("pending");
		ServerEvent pending = recorder.m_last;
		// The event still waiting for the job gets its isStale property set, and the pending list
		// is emptied.
		recorder.stopListening();
		assertEquals(true, pending.getProperty("isStale", false));
		assertTrue(recorder.events.isEmpty());
		text.fire("late");
		// The late event is dropped, so only the first sync line is logged.
		assertEquals(1, handled.size());
	}

	@Test
	public void disposeResetsTheJobAndDetachesTheTriggersOnce()
	{
		Recorder recorder = new Recorder(job, DebugServerEventHandler.MODE_CONTINUOUS);
		recorder.dispose();
		// The second dispose does nothing more: the job gets a single preempt call, with true.
		recorder.dispose();
		assertEquals(Arrays.asList("preempt true"), job.calls);
		// startListening after dispose does not reattach the triggers, so no event is handled.
		recorder.startListening();
		fireAll();
		assertTrue(handled.isEmpty());
	}

	/**
	 * Turns the AssertionError that getObjectData throws when the data was dropped into null.
	 */
	private static Object objectData(ServerEvent event)
	{
		try
		{
			return event.getObjectData();
		}
		catch (AssertionError noData)
		{
			return null;
		}
	}

	@Test
	public void serverEventsKeepOnlyTheDataAUserFetched()
	{
		ServerEvent fetched = new ServerEvent(object, payload);
		assertSame(payload, fetched.getObjectData());
		// Data that was read before dispose is kept afterwards.
		fetched.dispose();
		assertSame(payload, fetched.getObjectData());

		ServerEvent unfetched = new ServerEvent(object, payload);
		// Never fetched, so dispose drops it.
		unfetched.dispose();
		assertNull(objectData(unfetched));

		// Wrapped event data is unwrapped to payload. Even though it was fetched, it is expected
		// to be gone after dispose.
		ServerEvent wrapped = new ServerEvent(object, (IEventData<?>) new Wrapped());
		assertSame(payload, wrapped.getObjectData());
		wrapped.dispose();
		assertNull(objectData(wrapped));

		// A proxy that answers null to every method serves as activity-enabled data. Such data is
		// expected to survive dispose without ever being fetched.
		IActivityEnabledEventData activity = (IActivityEnabledEventData) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IActivityEnabledEventData.class }, (proxy, method, args) -> null);
		ServerEvent enabled = new ServerEvent(object, activity);
		enabled.dispose();
		assertSame(activity, enabled.getObjectData());
	}

	@Test
	public void theScriptingWorkerHandlesEventsInOrderOnItsOwnThread()
	{
		// The async work sleeps 20 ms and then logs its thread's name with the number, so a wrong
		// order or a wrong thread would show in the list.
		DVTDebugServerEventHandler handler = new DVTDebugServerEventHandler(null)
		{
			public void asyncHandleEvent(ServerEvent event, Object monitor)
			{
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
				}
				handled.add(Thread.currentThread().getName() + " " + event.getNumberData());
			}
		};
		handler.addTrigger(number);
		// Fired before the scripting property is set; it is expected not to appear in the log.
		number.fire(0);
		// Set only around the three fires whose handling should run on the worker thread named
		// cceideadapter.
		System.setProperty("scripting", "true");
		try
		{
			for (int i = 1; i <= 3; i++) number.fire(i);
			// The assertions come straight after this call, so dispose must leave all three queued
			// events handled.
			handler.dispose();
		}
		finally
		{
			System.clearProperty("scripting");
		}
		assertEquals(Arrays.asList("cceideadapter 1", "cceideadapter 2", "cceideadapter 3"), handled);
		assertTrue(handler.events.isEmpty());
	}

	@Test
	public void aListenerWaitsForItsEventOrTimesOut() throws Exception
	{
		// The instance initializer starts a thread that signals the event after about 100 ms.
		final AbstractListener listener = new AbstractListener()
		{
			{
				new Thread(() -> {
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
					}
					eventReceived();
				}).start();
			}
		};
		try
		{
			// 20 ms ends before the signal, so the wait throws the timeout message.
			listener.waitUntil(20);
			fail();
		}
		catch (Exception e)
		{
			assertEquals("Timed out after 20ms", e.getMessage());
		}
		// Waits for the signal. Once the event is received, the later wait with a 1 ms limit
		// returns without throwing.
		listener.waitUntil();
		listener.waitUntil(1);

		// One listener shared by two waiting threads, to check that a single signal releases both.
		final var shared = new AbstractListener()
		{
			void fire() { eventReceived(); }
		};
		Thread[] waiters = new Thread[2];
		for (int i = 0; i < waiters.length; i++)
		{
			waiters[i] = new Thread(() -> {
				try
				{
					shared.waitUntil();
				}
				catch (Exception e)
				{
				}
			});
			// Daemon threads, so a waiter that never wakes cannot keep the JVM alive.
			waiters[i].setDaemon(true);
			waiters[i].start();
		}
		for (Thread waiter : waiters)
			while (waiter.getState() != Thread.State.WAITING) Thread.sleep(5);
		shared.fire();
		for (Thread waiter : waiters)
		{
			// Each waiter gets up to two seconds to finish after the single signal.
			waiter.join(2000);
			assertFalse(waiter.isAlive());
		}
	}
}
