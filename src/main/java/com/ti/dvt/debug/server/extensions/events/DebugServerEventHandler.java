/*
 * Connects engine event sources to subclass hooks. addTrigger wraps each source in a listener
 * callback kept in a per-kind map. Each event the callbacks turn into a ServerEvent goes through
 * handleEvent, which records it in the shared events set and calls syncHandleEvent on the firing
 * thread. When that returns true and an async job exists, the event is queued on the job for later
 * work. Otherwise eventHandled disposes the event and drops it at once. The isListening flag,
 * changed under the events monitor, decides whether new events are accepted, and stopListening and
 * dispose discard every event still pending.
 */
package com.ti.dvt.debug.server.extensions.events;

import com.ti.debug.engine.events.data.IActivityEnabledEventData;
import com.ti.debug.engine.events.data.IEventData;
import com.ti.debug.engine.events.types.IBooleanEvent;
import com.ti.debug.engine.events.types.IBooleanEventListener;
import com.ti.debug.engine.events.types.INumberEvent;
import com.ti.debug.engine.events.types.INumberEventListener;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEvent;
import com.ti.debug.engine.events.types.ISimpleEventListener;
import com.ti.debug.engine.events.types.IStringEvent;
import com.ti.debug.engine.events.types.IStringEventListener;
import com.ti.debug.engine.framework.IDisposable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class DebugServerEventHandler
{
	/**
	 * Continuous mode accepts events from construction on. Gate mode accepts nothing until
	 * startListening and then stays open. Turnstile mode also starts closed and admits one event
	 * per startListening call.
	 */
	public static final int	MODE_CONTINUOUS	= 0;
	public static final int MODE_GATE		= 1;
	public static final int MODE_TURNSTILE	= 2;
	
	/**
	 * isSyncOnlyMode is fixed at construction from whether a job was given. isListening is the
	 * gate that handleEvent checks before accepting an event.
	 */
	protected boolean		isTurnstileMode, isSyncOnlyMode, isPreemptive, isListening, isDisposed;
	protected IAsyncEventJob asyncEventJob;
	/**
	 * Holds events that were accepted but not yet finished. Its monitor also guards the
	 * accept-and-close step of handleEvent against stopListening.
	 */
	protected Set<ServerEvent> events		= new HashSet<ServerEvent>();
	
	/**
	 * Keyed by source, so a source never has more than one callback in a map, and removeTrigger
	 * can find the callback to unregister.
	 */
	private Map<ISimpleEvent, SimpleEventCallback>	simpleEventCallbacks	= new HashMap<ISimpleEvent, SimpleEventCallback>();
	private Map<IBooleanEvent, BooleanEventCallback> booleanEventCallbacks	= new HashMap<IBooleanEvent, BooleanEventCallback>();
	private Map<INumberEvent, NumberEventCallback>	numberEventCallbacks	= new HashMap<INumberEvent, NumberEventCallback>();
	private Map<IStringEvent, StringEventCallback>	stringEventCallbacks	= new HashMap<IStringEvent, StringEventCallback>();
	private Map<IObjectEvent<?>, ObjectEventCallback> objectEventCallbacks	= new HashMap<IObjectEvent<?>, ObjectEventCallback>();

	/**
	 * Continuous mode, so events are accepted right away.
	 */
	protected DebugServerEventHandler(IAsyncEventJob job)
	{
		this(job, MODE_CONTINUOUS);
	}

	/**
	 * A null job gives sync-only mode, where every accepted event is finished by eventHandled
	 * right after syncHandleEvent. A mode value other than the three constants leaves both flags
	 * false and so behaves like MODE_GATE.
	 */
	protected DebugServerEventHandler(IAsyncEventJob job, int listeningMode)
	{
		asyncEventJob			= job;

		isSyncOnlyMode			= (asyncEventJob == null);
		isTurnstileMode			= (listeningMode == MODE_TURNSTILE);
		isListening				= (listeningMode == MODE_CONTINUOUS);
	}
	
	/**
	 * Runs once; isDisposed makes later calls return at once. Pending events are discarded before
	 * the job is preempted and before each callback unregisters from its source.
	 */
	public synchronized void dispose()
	{
		if(isDisposed) return;
		isDisposed = true;
		
		stopListening();
		
		// Only a handler built with a job can have queued work to preempt.
		if(!isSyncOnlyMode && asyncEventJob != null) asyncEventJob.preemptAndReset(true);

		for(SimpleEventCallback callback : simpleEventCallbacks.values()) callback.dispose();
		for(BooleanEventCallback callback : booleanEventCallbacks.values()) callback.dispose();
		for(NumberEventCallback callback : numberEventCallbacks.values()) callback.dispose();
		for(StringEventCallback callback : stringEventCallbacks.values()) callback.dispose();
		for(ObjectEventCallback callback : objectEventCallbacks.values()) callback.dispose();
	}
	
	/**
	 * For a null source, frame 1 of a fresh stack trace (the caller of addTrigger) is printed with
	 * its file and line, and nothing is registered. A source that is already registered is left as
	 * is, so repeated calls never add a second listener.
	 */
	public void addTrigger(ISimpleEvent source)
	{
		if(source == null) {
			StackTraceElement e = new Exception().getStackTrace()[1];
			System.out.println("DebugServerEventHandler.addTrigger() - null source: " + e.getFileName() + " [" + e.getLineNumber() + "]");
			return;
		}

		if(!simpleEventCallbacks.containsKey(source)) {
			simpleEventCallbacks.put(source, new SimpleEventCallback(source));
		}
	}
	
	/**
	 * An unknown or null source finds no callback, and nothing happens.
	 */
	public void removeTrigger(ISimpleEvent source)
	{
		SimpleEventCallback callback = simpleEventCallbacks.remove(source);
		if(callback != null) callback.dispose();
	}

	/**
	 * Same null report and duplicate rule as the ISimpleEvent overload.
	 */
	public void addTrigger(IBooleanEvent source)
	{
		if(source == null) {
			StackTraceElement e = new Exception().getStackTrace()[1];
			System.out.println("DebugServerEventHandler.addTrigger() - null source: " + e.getFileName() + " [" + e.getLineNumber() + "]");
			return;
		}

		if(!booleanEventCallbacks.containsKey(source)) {
			booleanEventCallbacks.put(source, new BooleanEventCallback(source));
		}
	}
	
	public void removeTrigger(IBooleanEvent source)
	{
		BooleanEventCallback callback = booleanEventCallbacks.remove(source);
		if(callback != null) callback.dispose();
	}

	/**
	 * Same null report and duplicate rule as the ISimpleEvent overload.
	 */
	public void addTrigger(INumberEvent source)
	{
		if(source == null) {
			StackTraceElement e = new Exception().getStackTrace()[1];
			System.out.println("DebugServerEventHandler.addTrigger() - null source: " + e.getFileName() + " [" + e.getLineNumber() + "]");
			return;
		}

		if(!numberEventCallbacks.containsKey(source)) {
			numberEventCallbacks.put(source, new NumberEventCallback(source));
		}
	}
	
	public void removeTrigger(INumberEvent source)
	{
		NumberEventCallback callback = numberEventCallbacks.remove(source);
		if(callback != null) callback.dispose();
	}

	/**
	 * Same null report and duplicate rule as the ISimpleEvent overload.
	 */
	public void addTrigger(IStringEvent source)
	{
		if(source == null) {
			StackTraceElement e = new Exception().getStackTrace()[1];
			System.out.println("DebugServerEventHandler.addTrigger() - null source: " + e.getFileName() + " [" + e.getLineNumber() + "]");
			return;
		}

		if(!stringEventCallbacks.containsKey(source)) {
			stringEventCallbacks.put(source, new StringEventCallback(source));
		}
	}
	
	public void removeTrigger(IStringEvent source)
	{
		StringEventCallback callback = stringEventCallbacks.remove(source);
		if(callback != null) callback.dispose();
	}
	
	/**
	 * Takes the raw type; the source is stored under the wildcard key type of
	 * objectEventCallbacks.
	 */
	public void addTrigger(IObjectEvent source)
	{
		if(source == null) {
			StackTraceElement e = new Exception().getStackTrace()[1];
			System.out.println("DebugServerEventHandler.addTrigger() - null source: " + e.getFileName() + " [" + e.getLineNumber() + "]");
			return;
		}

		if(!objectEventCallbacks.containsKey(source)) {
			objectEventCallbacks.put(source, new ObjectEventCallback(source));
		}
	}
	
	public void removeTrigger(IObjectEvent source)
	{
		ObjectEventCallback callback = objectEventCallbacks.remove(source);
		if(callback != null) callback.dispose();
	}
	
	/**
	 * When true, queuing each new event first preempts and resets the job's current work.
	 */
	public void setIsPreemptive(boolean value) { isPreemptive = value; }
	
	/**
	 * In turnstile mode, this admits exactly one more event before handleEvent closes the gate
	 * again.
	 */
	public void startListening() { isListening = true; }
	
	/**
	 * First disposes a snapshot taken under the lock. Then, under the lock, it closes the gate,
	 * disposes and marks every event still in the set, and empties the set. The second pass also
	 * catches events added between the two locked sections.
	 */
	public void stopListening()
	{
		ServerEvent[] eventsCopy;

		synchronized(events) {
			eventsCopy = events.toArray(new ServerEvent[events.size()]);
		}

		for(ServerEvent event : eventsCopy) {
			event.dispose();
		}

		synchronized(events) {
			isListening = false;

			for(ServerEvent event : events) {
				event.dispose();

				// Set a property to get hints that it's stale
				event.setProperty("isStale", true);
			}

			events.clear();
		}
	}

	private void handleEvent(ServerEvent event)
	{
		// An unlocked early exit. The flag is read again under the lock because stopListening, or
		// a turnstile event on another thread, can clear it in between.
		if(!isListening) {
			event.dispose();
			return;
		}

		// Check again from synchronized block
		synchronized(events)
		{
			if(!isListening) {
				event.dispose();
				return;
			}
			
			// From here until eventHandled or stopListening, the event counts as pending.
			events.add(event);

			// The first event accepted in turnstile mode closes the gate, so later events are
			// disposed until startListening is called again.
			if(isTurnstileMode) isListening = false;
		}
		
		// syncHandleEvent runs without the lock. If it returns true and a job exists, the event
		// stays in events after queuing. If it returns false, or in sync-only mode, the event is
		// finished here.
		if(syncHandleEvent(event) && !isSyncOnlyMode) {
			// If the job field was cleared after construction, the event is left pending without
			// being finished.
			if(asyncEventJob == null) return;
			if(isPreemptive) asyncEventJob.preemptAndReset(false);
			asyncEventJob.queueEventHandler(this, event);
			asyncEventJob.schedule();
		}
		else {
			eventHandled(event);
		}
	}

	/**
	 * Default hooks for subclasses. syncHandleEvent returning true sends every accepted event on
	 * to the job when there is one, and asyncHandleEvent does nothing.
	 */
	public boolean syncHandleEvent(ServerEvent event) { return true; }
	public void asyncHandleEvent(ServerEvent event, Object monitor) {}
	
	/**
	 * Safe to call for an event that stopListening already removed: the set removal then changes
	 * nothing.
	 */
	public void eventHandled(ServerEvent event)
	{
		event.dispose();
		synchronized(events) { events.remove(event); }
	}

	/* Private classes */
	
	private class SimpleEventCallback implements ISimpleEventListener
	{
		private ISimpleEvent source;

		/**
		 * Registers itself with the source while being built. A RuntimeException whose class name
		 * is one of the two XPCOMException names is swallowed, so addTrigger still records the
		 * callback. Any other runtime exception propagates out of addTrigger.
		 */
		public SimpleEventCallback(ISimpleEvent source)
		{
			this.source = source;
			
			try { this.source.addISimpleEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}
		
		/**
		 * Unregisters using the same exception rule as the constructor.
		 */
		public void dispose()
		{
			try { source.removeISimpleEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		/**
		 * Each firing creates a fresh ServerEvent with no payload.
		 */
		public void onEvent() { handleEvent(new ServerEvent(source)); }
	}
	
	private class BooleanEventCallback implements IBooleanEventListener
	{
		private IBooleanEvent source;

		/**
		 * Registration and unregistration follow the same XPCOMException rule as
		 * SimpleEventCallback.
		 */
		public BooleanEventCallback(IBooleanEvent source)
		{
			this.source = source;
			
			try { this.source.addIBooleanEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		public void dispose()
		{
			try { source.removeIBooleanEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		/**
		 * The boolean is copied into the event at firing time.
		 */
		public void onEvent(boolean data) { handleEvent(new ServerEvent(source, data)); }
	}
	
	private class NumberEventCallback implements INumberEventListener
	{
		private INumberEvent source;

		/**
		 * Registration and unregistration follow the same XPCOMException rule as
		 * SimpleEventCallback.
		 */
		public NumberEventCallback(INumberEvent source)
		{
			this.source = source;
			
			try { this.source.addINumberEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		public void dispose()
		{
			try { source.removeINumberEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		/**
		 * The long value becomes the event's number data.
		 */
		public void onEvent(long data) { handleEvent(new ServerEvent(source, data)); }
	}

	private class StringEventCallback implements IStringEventListener
	{
		private IStringEvent source;

		/**
		 * Registration and unregistration follow the same XPCOMException rule as
		 * SimpleEventCallback.
		 */
		public StringEventCallback(IStringEvent source)
		{
			this.source = source;
			
			try { this.source.addIStringEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		public void dispose()
		{
			try { source.removeIStringEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		public void onEvent(String data) { handleEvent(new ServerEvent(source, data)); }
	}
	
	private class ObjectEventCallback implements IObjectEventListener<Object>
	{
		private IObjectEvent<Object> source;

		/**
		 * Registration and unregistration follow the same XPCOMException rule as
		 * SimpleEventCallback.
		 */
		public ObjectEventCallback(IObjectEvent<Object> source)
		{
			this.source = source;

			try { this.source.addIObjectEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		public void dispose()
		{
			try { source.removeIObjectEventListener(this); }
			catch (RuntimeException exc) {
				if(!exc.getClass().getName().equals("com.ti.xpcom.XPCOMException") && !exc.getClass().getName().equals("org.mozilla.xpcom.XPCOMException")) throw exc;
			}
		}

		/**
		 * Chooses the ServerEvent constructor by checking IEventData, then IDisposable, then
		 * IActivityEnabledEventData. Data implementing several of these takes the earliest branch.
		 * Data matching none, including null, is printed and dropped without reaching handleEvent.
		 */
		public void onEvent(Object data)
		{
			ServerEvent serverEvent = null;
			if(data instanceof IEventData) {
				serverEvent = new ServerEvent(this.source, (IEventData)data);
			}
			else if(data instanceof IDisposable) {
				serverEvent = new ServerEvent(this.source, (IDisposable)data);
			}
			else if(data instanceof IActivityEnabledEventData) {
				serverEvent = new ServerEvent(this.source, (IActivityEnabledEventData)data);
			}
			if (null == serverEvent)
			{
				System.out.println("DebugServer contact validation!The object in IObjectCallback.onEvent() in not an instance of IEventData or IDisposable!");
				// With assertions enabled, this throws AssertionError instead of returning.
				assert(null != serverEvent);	
				return;
			}
			handleEvent(serverEvent); 
		}
	}
}
