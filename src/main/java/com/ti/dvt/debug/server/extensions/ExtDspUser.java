/*
 * Turns the asynchronous requests of a debugger user proxy into blocking calls: memory and
 * register access, expression evaluation, and target control such as halt, run, step, reset,
 * restart and restore of debug state. Each blocking call arms a listener, starts the request or
 * action, then waits on that listener's monitor until a matching event arrives or
 * PREF__ASYNC_CALL_TIMEOUT milliseconds pass. Memory, register and expression calls each reuse one
 * lazily created listener under the lock on this object. Event waits keep one listener per event
 * object in three maps, reused across calls and disposed by disposeSyncInterface. Processor family
 * IDs are also mapped to ISA family names to check a program's CPU family against the target.
 */
package com.ti.dvt.debug.server.extensions;

import com.ti.ccstudio.debug.engine.proxies.PxyDspUser;
import com.ti.debug.engine.IDspMemory;
import com.ti.debug.engine.IDspRegister;
import com.ti.debug.engine.IDspTask;
import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.ILValue;
import com.ti.debug.engine.ITargetConnection;
import com.ti.debug.engine.events.data.IExpressionEvaluationData;
import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.data.IMemoryAccessEventData;
import com.ti.debug.engine.events.data.IRegisterAccessEventData;
import com.ti.debug.engine.events.types.INumberEvent;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.IObjectEventListener;
import com.ti.debug.engine.events.types.ISimpleEvent;
import com.ti.dvt.debug.server.extensions.events.DebugServerEventHandler;
import com.ti.dvt.debug.server.extensions.events.ServerEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExtDspUser
    extends PxyDspUser
{
    /**
     * Timeout in milliseconds (20000, so 20 seconds) passed by every blocking call here; it is
     * static and not final, so a change applies to all instances for calls started afterwards.
     */
    public static int PREF__ASYNC_CALL_TIMEOUT = 20000;

    /**
     * One listener per watched event, created on first wait for that event under the lock on this
     * object; nothing here removes entries, so a listener is reused by every later wait on an
     * equal event key.
     */
    private Map<ISimpleEvent,Listener_OnSimpleEvent> simpleEventsToListeners =
        new HashMap<ISimpleEvent,Listener_OnSimpleEvent>();

    private Map<INumberEvent,Listener_OnNumberEvent> numberEventsToListeners =
        new HashMap<INumberEvent,Listener_OnNumberEvent>();

    private Map<IObjectEvent,Listener_OnObjectEvent> objectEventsToListeners =
        new HashMap<IObjectEvent,Listener_OnObjectEvent>();

    /**
     * The memory, register and expression listeners are created on first use and reused; the
     * methods that drive them are synchronized on this object, so only one request at a time owns
     * each of them.
     */
    private Listener_OnMemoryUpdate      listener_onMemoryUpdate;
    private Listener_OnRegisterUpdate    listener_onRegisterUpdate;
    private Listener_OnTargetConnected   listener_onTargetConnected;
    private Listener_OnTargetDisconnected listener_onTargetDisconnected;
    private Listener_OnCExprEvaluatedLV  listener_onCExprEvaluatedLV;
    private Listener_OnFileLoaded        listener_onFileLoaded;

    /**
     * Actions are built on first use and cached; the wait methods run each one only after the
     * listener has started listening.
     */
    private IWaitAction haltAction;
    private IWaitAction resetAction;
    private IWaitAction restoreDebugStateAction;
    private IWaitAction restartAction;
    private IWaitAction runAction;
    private IWaitAction asmStepIntoAction;
    private IWaitAction asmStepOverAction;
    private IWaitAction srcStepIntoAction;
    private IWaitAction srcStepOverAction;

    /**
     * Source of the memory, register, expression, target connection and processor info services
     * that the blocking calls use.
     */
    protected IDspTask m_task;

    public ExtDspUser(IDspTask task, IDspUser refDspUser)
    {
        // The reference user goes to the proxy base, whose halt, run, step, reset and restart
        // calls the cached actions invoke.
        super(refDspUser);
        m_task   = task;
    }

    /**
     * Holding the lock on this object keeps disposal from running while a synchronized memory,
     * register or expression call is in progress.
     */
    public synchronized void dispose()
    {
        disposeSyncInterface();
    }

    /**
     * Disposes every cached event listener and, if created, the connect and disconnect listeners;
     * the memory, register and expression listeners are not disposed here.
     */
    public void disposeSyncInterface()
    {
        Iterator<Listener_OnSimpleEvent> i = simpleEventsToListeners.values().iterator();
        while(i.hasNext()) i.next().dispose();

        Iterator<Listener_OnNumberEvent> j = numberEventsToListeners.values().iterator();
        while(j.hasNext()) j.next().dispose();

        Iterator<Listener_OnObjectEvent> k = objectEventsToListeners.values().iterator();
        while(k.hasNext()) k.next().dispose();

        if(listener_onTargetConnected != null) listener_onTargetConnected.dispose();
        if(listener_onTargetDisconnected != null) listener_onTargetDisconnected.dispose();
    }

    /**
     * Returns the passed memory object once a matching, non-aborted access event arrives, or null
     * if the request was aborted or the timeout ran out.
     */
    public synchronized IDspMemory syncMemoryRead(IDspMemory refDspMemory, boolean broadcast)
    {
        if(listener_onMemoryUpdate == null) listener_onMemoryUpdate = new Listener_OnMemoryUpdate(this);
        // The reset must come before the request, because a reply can arrive before
        // waitForResponse starts, and the listener keeps it so waitForResponse returns at once.
        listener_onMemoryUpdate.reset(refDspMemory);
        m_task.getMemoryAccess().requestMemoryRead(refDspMemory, listener_onMemoryUpdate);
        return listener_onMemoryUpdate.waitForResponse(PREF__ASYNC_CALL_TIMEOUT);
    }

    /**
     * Uses the same listener as syncMemoryRead and follows the same reset, request and wait order,
     * with the same null result on abort or timeout.
     */
    public synchronized IDspMemory syncMemoryWrite(IDspMemory refDspMemory, boolean broadcast)
    {
        if(listener_onMemoryUpdate == null) listener_onMemoryUpdate = new Listener_OnMemoryUpdate(this);
        listener_onMemoryUpdate.reset(refDspMemory);
        m_task.getMemoryAccess().requestMemoryWrite(refDspMemory, listener_onMemoryUpdate);
        return listener_onMemoryUpdate.waitForResponse(PREF__ASYNC_CALL_TIMEOUT);
    }

    /**
     * Same pattern as the memory calls: returns the passed register when a matching read completes
     * without abort, otherwise null.
     */
    public synchronized IDspRegister syncRegisterRead(IDspRegister refDspRegister, boolean broadcast)
    {
        if(listener_onRegisterUpdate == null) listener_onRegisterUpdate = new Listener_OnRegisterUpdate(this);
        listener_onRegisterUpdate.reset(refDspRegister);
        m_task.getRegisterAccess().requestRegisterRead(refDspRegister, listener_onRegisterUpdate);
        return listener_onRegisterUpdate.waitForResponse(PREF__ASYNC_CALL_TIMEOUT);
    }

    /**
     * Returns the evaluated LValue, throws an Exception carrying the evaluator's error message, or
     * returns null if neither arrives in time.
     */
    public synchronized ILValue syncCExprEval(String expression)
        throws Exception
    {
        if(listener_onCExprEvaluatedLV == null) listener_onCExprEvaluatedLV = new Listener_OnCExprEvaluatedLV(this);
        listener_onCExprEvaluatedLV.reset(expression);
        m_task.getExpressionEvaluator().requestEvaluation(expression, listener_onCExprEvaluatedLV);
        return listener_onCExprEvaluatedLV.waitForResponse(PREF__ASYNC_CALL_TIMEOUT);
    }

    /**
     * Returns true only if the halt event arrives within the timeout; the lock on this object is
     * held just long enough to find or create the listener.
     */
    public boolean syncHalt()
    {
        if(haltAction == null)
        {
            haltAction = new IWaitAction()
            {
                public void execute()
                {
                    halt();
                }
            };
        }

        // The listener starts listening before halt() runs inside waitForObjectEvent, so a halt
        // event raised during the call itself is not lost.
        return waitForObjectEvent(onHalt(), haltAction, PREF__ASYNC_CALL_TIMEOUT);
    }

    public boolean syncReset()
    {
        if(resetAction == null)
        {
            resetAction = new IWaitAction()
            {
                public void execute()
                {
                    reset();
                }
            };
        }

        // Reset completion is signalled by a number event rather than the halt event.
        return waitForNumberEvent(onReset(), resetAction, PREF__ASYNC_CALL_TIMEOUT);
    }

    public boolean syncRestoreDebugState()
    {
        if(restoreDebugStateAction == null)
        {
            restoreDebugStateAction = new IWaitAction()
            {
                public void execute()
                {
                    m_task.getTargetConnection().restoreDebugState();
                }
            };
        }

        // Waits on the target connection's own restore event instead of a user-level event.
        return waitForSimpleEvent(m_task.getTargetConnection().onRestoreDebugState(), restoreDebugStateAction,
                                  PREF__ASYNC_CALL_TIMEOUT);
    }

    public boolean syncRestart()
    {
        if(restartAction == null)
        {
            restartAction = new IWaitAction()
            {
                public void execute()
                {
                    restart();
                }
            };
        }

        return waitForNumberEvent(onRestart(), restartAction, PREF__ASYNC_CALL_TIMEOUT);
    }

    public boolean syncRun()
    {
        if(runAction == null)
        {
            runAction = new IWaitAction()
            {
                public void execute()
                {
                    run("");
                }
            };
        }

        // Run also waits for the halt event, so true means the target ran and halted again within
        // the timeout, and false means no halt was seen in that time.
        return waitForObjectEvent(onHalt(), runAction, PREF__ASYNC_CALL_TIMEOUT);
    }

    public boolean syncAsmStepInto()
    {
        if(asmStepIntoAction == null)
        {
            asmStepIntoAction = new IWaitAction()
            {
                public void execute()
                {
                    asmStepInto();
                }
            };
        }

        // A step counts as done when the following halt event arrives.
        return waitForObjectEvent(onHalt(), asmStepIntoAction, PREF__ASYNC_CALL_TIMEOUT);
    }

    public boolean syncAsmStepOver()
    {
        if(asmStepOverAction == null)
        {
            asmStepOverAction = new IWaitAction()
            {
                public void execute()
                {
                    asmStepOver();
                }
            };
        }

        // Same as the other steps: true only once the halt event arrives within the timeout.
        return waitForObjectEvent(onHalt(), asmStepOverAction, PREF__ASYNC_CALL_TIMEOUT);
    }

    public boolean syncSrcStepInto()
    {
        if(srcStepIntoAction == null)
        {
            srcStepIntoAction = new IWaitAction()
            {
                public void execute()
                {
                    srcStepInto();
                }
            };
        }

        // Same halt-based completion as the assembly steps.
        return waitForObjectEvent(onHalt(), srcStepIntoAction, PREF__ASYNC_CALL_TIMEOUT);
    }

    public boolean syncSrcStepOver()
    {
        if(srcStepOverAction == null)
        {
            srcStepOverAction = new IWaitAction()
            {
                public void execute()
                {
                    srcStepOver();
                }
            };
        }

        // Same halt-based completion as the other steps.
        return waitForObjectEvent(onHalt(), srcStepOverAction, PREF__ASYNC_CALL_TIMEOUT);
    }

    /**
     * Returns true if the event arrived within the timeout, false on timeout or interruption;
     * calls that wait on equal event keys share one listener and, by locking it, run one after
     * another.
     */
    private boolean waitForSimpleEvent(ISimpleEvent event, IWaitAction job, int timeout)
    {
        boolean bSuccess = false;

        Listener_OnSimpleEvent listener;
        synchronized(this)
        {
            listener = simpleEventsToListeners.get(event);
            if(listener == null)
            {
                listener = new Listener_OnSimpleEvent(event);
                simpleEventsToListeners.put(event, listener);
            }
        }

        // The listener's monitor is held from before the action until the wait, so an event
        // handled on another thread blocks in syncHandleEvent until wait releases the monitor, and
        // its notify cannot fall between the action and the wait.
        synchronized(listener)
        {
            try
            {
                listener.startListening();

                if(job != null) job.execute();

                long time = System.currentTimeMillis();
                // The loop guards against spurious and unrelated wakeups; Math.max(1, ...) keeps
                // the argument positive, since wait(0) would block with no limit, for example when
                // the remaining time computes to 0.
                while(!listener.wasEventReceived() && System.currentTimeMillis() < (time + timeout))
                    listener.wait(Math.max(1, timeout - (System.currentTimeMillis() - time)));

                bSuccess = listener.wasEventReceived();
            }
            catch(InterruptedException exception)
            {
                // Restores the interrupt flag so the caller can see it; bSuccess stays false in
                // this case.
                Thread.currentThread().interrupt();
            }
            finally
            {
                // Runs even if the action throws, so the listener stops listening after every
                // wait.
                listener.stopListening();
            }
        }

        return bSuccess;
    }

    /**
     * Same lookup, arm, act and wait steps as waitForSimpleEvent, for number events.
     */
    private boolean waitForNumberEvent(INumberEvent event, IWaitAction job, int timeout)
    {
        boolean bSuccess = false;

        Listener_OnNumberEvent listener;
        synchronized(this)
        {
            listener = numberEventsToListeners.get(event);
            if(listener == null)
            {
                listener = new Listener_OnNumberEvent(event);
                numberEventsToListeners.put(event, listener);
            }
        }

        synchronized(listener)
        {
            try
            {
                listener.startListening();

                if(job != null) job.execute();

                long time = System.currentTimeMillis();
                while(!listener.wasEventReceived() && System.currentTimeMillis() < (time + timeout))
                    listener.wait(Math.max(1, timeout - (System.currentTimeMillis() - time)));

                bSuccess = listener.wasEventReceived();
            }
            catch(InterruptedException exception)
            {
                Thread.currentThread().interrupt();
            }
            finally
            {
                listener.stopListening();
            }
        }

        return bSuccess;
    }

    /**
     * Same lookup, arm, act and wait steps as waitForSimpleEvent, for object events such as halt.
     */
    private boolean waitForObjectEvent(IObjectEvent event, IWaitAction job, int timeout)
    {
        boolean bSuccess = false;

        Listener_OnObjectEvent listener;

        synchronized(this)
        {
            listener = objectEventsToListeners.get(event);
            if(listener == null)
            {
                listener = new Listener_OnObjectEvent(event);
                objectEventsToListeners.put(event, listener);
            }
        }

        synchronized(listener)
        {
            try
            {
                listener.startListening();

                if(job != null) job.execute();

                long time = System.currentTimeMillis();
                while(!listener.wasEventReceived() && System.currentTimeMillis() < (time + timeout))
                    listener.wait(Math.max(1, timeout - (System.currentTimeMillis() - time)));

                bSuccess = listener.wasEventReceived();
            }
            catch(InterruptedException exception)
            {
                Thread.currentThread().interrupt();
            }
            finally
            {
                listener.stopListening();
            }
        }

        return bSuccess;
    }

    /**
     * Completes a blocking memory call: it matches events by equality with the requested memory
     * object and wakes the waiter through this listener's monitor.
     */
    private class Listener_OnMemoryUpdate
        implements IObjectEventListener<IMemoryAccessEventData>
    {
        private IDspMemory in_refDspMemory;

        private IDspMemory out_coDspMemory;

        private boolean eventReceived;

        public Listener_OnMemoryUpdate(IDspUser refDspUser)
        {
        }

        /**
         * Called under the lock on this object by the sync methods, before the request is issued.
         */
        public void reset(IDspMemory refDspMemory)
        {
            in_refDspMemory   = refDspMemory;
            out_coDspMemory   = null;
            eventReceived     = false;
        }

        public IDspMemory waitForResponse(int timeout)
        {
            synchronized(this)
            {
                // A reply that arrived between the request and this call is returned without
                // waiting.
                if(eventReceived) return out_coDspMemory;

                try
                {
                    long time = System.currentTimeMillis();
                    while(!eventReceived && System.currentTimeMillis() < (time + timeout))
                        wait(Math.max(1, timeout - (System.currentTimeMillis() - time)));
                }
                catch(java.lang.InterruptedException exception)
                {
                    Thread.currentThread().interrupt();
                }

                return out_coDspMemory;
            }
        }

        public void onEvent(IMemoryAccessEventData data)
        {
            IDspMemory coDspMemory = data.getMemory();
            boolean isRequestAborted = data.wasRequestAborted();

            // Events for other memory objects are ignored, so an unrelated completion does not
            // wake the waiter.
            if(coDspMemory.equals(in_refDspMemory))
            {
                synchronized(this)
                {
                    eventReceived = true;
                    // The result is the requested object itself, not the event's one; an aborted
                    // request leaves it null, so the caller cannot tell abort from timeout.
                    if(!isRequestAborted) out_coDspMemory = in_refDspMemory;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Register counterpart of the memory listener: equality match, abort yields null, waiter woken
     * through this monitor.
     */
    private class Listener_OnRegisterUpdate
        implements IObjectEventListener<IRegisterAccessEventData>
    {
        private IDspRegister in_refDspRegister;

        private IDspRegister out_coDspRegister;

        private boolean eventReceived;

        public Listener_OnRegisterUpdate(IDspUser refDspUser)
        {
        }

        public void reset(IDspRegister refDspRegister)
        {
            in_refDspRegister  = refDspRegister;
            out_coDspRegister  = null;
            eventReceived      = false;
        }

        /**
         * Returns at once if the reply already arrived, otherwise waits up to the timeout and
         * returns null if none came.
         */
        public IDspRegister waitForResponse(int timeout)
        {
            synchronized(this)
            {
                if(eventReceived) return out_coDspRegister;

                try
                {
                    long time = System.currentTimeMillis();
                    while(!eventReceived && System.currentTimeMillis() < (time + timeout))
                        wait(Math.max(1, timeout - (System.currentTimeMillis() - time)));
                }
                catch(java.lang.InterruptedException exception)
                {
                    Thread.currentThread().interrupt();
                }

                return out_coDspRegister;
            }
        }

        public void onEvent(IRegisterAccessEventData data)
        {
            IDspRegister coDspRegister = data.getRegister();
            boolean isRequestAborted = data.wasRequestAborted();

            if(coDspRegister.equals(in_refDspRegister))
            {
                synchronized(this)
                {
                    eventReceived = true;
                    if(!isRequestAborted) out_coDspRegister = in_refDspRegister;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Completes syncCExprEval with either an LValue or an error message; the error code field is
     * only set to -1 by reset.
     */
    private class Listener_OnCExprEvaluatedLV
        implements IObjectEventListener<IExpressionEvaluationData>
    {
        private String in_expression;

        private ILValue out_coLValue;
        private String  out_errorString;
        private int     out_errorCode;

        public Listener_OnCExprEvaluatedLV(IDspUser refDspUser)
        {
        }

        public synchronized void reset(String expression)
        {
            in_expression  = expression;
            out_coLValue   = null;
            out_errorString = null;
            out_errorCode  = -1;
        }

        public ILValue waitForResponse(int timeout)
            throws Exception
        {
            synchronized(this)
            {
                // A result or error that arrived before the wait is handled at once, the result
                // taking precedence.
                if(out_coLValue != null) return out_coLValue;
                if(out_errorString != null) throw new Exception(out_errorString);

                try
                {
                    long time = System.currentTimeMillis();
                    // Either a value or an error ends the wait; if neither arrives, the method
                    // returns null after the timeout.
                    while(out_coLValue == null && out_errorString == null && System.currentTimeMillis() < (time + timeout))
                        wait(Math.max(1, timeout - (System.currentTimeMillis() - time)));
                }
                catch(java.lang.InterruptedException exception)
                {
                    Thread.currentThread().interrupt();
                }

                // The error is checked first, so an error reply throws even if the loop was left
                // by timeout.
                if(out_errorString != null) throw new Exception(out_errorString);
                return out_coLValue;
            }
        }

        public void onEvent(IExpressionEvaluationData data)
        {
            String eventExpression = data.getExpression();

            // Matches on the expression text, so two identical expressions cannot be told apart;
            // syncCExprEval being synchronized keeps one in flight at a time.
            if(eventExpression.equals(in_expression))
            {
                // An empty message means no error.
                out_errorString = "".equals(data.getErrorMessage()) ? null : data.getErrorMessage();
                synchronized(this)
                {
                    // The LValue is taken only without an error; for a message of "" or null the
                    // error stays null and the value is stored.
                    if(out_errorString == null) out_coLValue = data.getLValue();
                    notifyAll();
                }
            }
        }
    }

    /**
     * Stores the error code of a file load event; reset restores the initial -1.
     */
    private class Listener_OnFileLoaded
        implements IObjectEventListener<IFileLoadedEventData>
    {
        private int out_errorCode;

        public Listener_OnFileLoaded(IDspUser refDspUser)
        {
        }

        public void reset()
        {
            out_errorCode   = -1;
        }

        public void onEvent(IFileLoadedEventData dataEvent)
        {
            out_errorCode = dataEvent.getErrorCode();
            notifyAll();
        }
    }

    /**
     * Listens for both the connected and connect-failed events of the task's target connection.
     */
    private class Listener_OnTargetConnected
        extends DebugServerEventHandler
    {
        private IDspUser refDspUser;
        private int          out_errorCode;
        private ITargetConnection targetConnection;

        public Listener_OnTargetConnected(IDspUser refDspUser)
        {
            super(null, MODE_TURNSTILE);
            out_errorCode = -1;
            this.refDspUser = refDspUser;
            targetConnection = m_task.getTargetConnection();
            addTrigger(targetConnection.onConnected());
            addTrigger(targetConnection.onConnectFailed());
        }

        /**
         * Clears the code to -1 before listening again, so a code of 0 or 1 can only come from an
         * event after this call.
         */
        public void reset()
        {
            out_errorCode = -1;
            startListening();
        }

        /**
         * Identity comparison with the trigger events: connected sets 0, connect-failed sets 1,
         * and any other source leaves the code unchanged.
         */
        public boolean syncHandleEvent(ServerEvent event)
        {
            synchronized(this)
            {
                if(event.getSource() == targetConnection.onConnected())
                    out_errorCode = 0;
                else
                if(event.getSource() == targetConnection.onConnectFailed())
                    out_errorCode = 1;

                notifyAll();
            }

            return false;
        }
    }

    /**
     * Its only trigger is the disconnect event, so any event handled here counts as the
     * disconnect.
     */
    private class Listener_OnTargetDisconnected
        extends DebugServerEventHandler
    {
        private ITargetConnection targetConnection;
        private boolean out_eventReceived;

        public Listener_OnTargetDisconnected(IDspUser dspUser)
        {
            super(null, MODE_TURNSTILE);
            targetConnection = m_task.getTargetConnection();
            addTrigger(targetConnection.onDisconnected());
        }

        /**
         * Clears the flag before listening again, so only a later event can set it.
         */
        public void reset()
        {
            out_eventReceived = false;
            startListening();
        }

        public boolean syncHandleEvent(ServerEvent event)
        {
            synchronized(this)
            {
                out_eventReceived = true;
                notifyAll();
            }

            return false;
        }
    }

    /**
     * Flags arrival of one simple event; waitForSimpleEvent reads the flag while holding this
     * listener's monitor.
     */
    private class Listener_OnSimpleEvent
        extends DebugServerEventHandler
    {
        private ISimpleEvent expectedEvent;
        private boolean eventReceived;

        public Listener_OnSimpleEvent(ISimpleEvent event)
        {
            super(null, MODE_GATE);
            expectedEvent = event;
            addTrigger(event);
        }

        public boolean syncHandleEvent(ServerEvent event)
        {
            // Events from any other source are ignored.
            if(event.getSource() == expectedEvent)
            {
                synchronized(this)
                {
                    eventReceived = true;
                    notifyAll();
                }
            }

            return false;
        }

        /**
         * The flag is cleared after listening starts; the waiter holds this monitor, so an event
         * handled in between blocks until wait and is not wiped out by the clear.
         */
        public void startListening()
        {
            super.startListening();
            eventReceived = false;
        }

        /**
         * Read without its own lock; the wait methods call it while holding this listener's
         * monitor.
         */
        public boolean wasEventReceived()
        {
            return eventReceived;
        }
    }

    /**
     * Same flag-and-notify scheme as Listener_OnSimpleEvent, for number events.
     */
    private class Listener_OnNumberEvent
        extends DebugServerEventHandler
    {
        private INumberEvent expectedEvent;
        private boolean eventReceived;

        public Listener_OnNumberEvent(INumberEvent event)
        {
            super(null, MODE_GATE);
            expectedEvent = event;
            addTrigger(event);
        }

        public boolean syncHandleEvent(ServerEvent event)
        {
            if(event.getSource() == expectedEvent)
            {
                synchronized(this)
                {
                    eventReceived = true;
                    notifyAll();
                }
            }

            return false;
        }

        public void startListening()
        {
            super.startListening();
            eventReceived = false;
        }

        public boolean wasEventReceived()
        {
            return eventReceived;
        }
    }

    /**
     * Same flag-and-notify scheme as Listener_OnSimpleEvent, for object events.
     */
    private class Listener_OnObjectEvent
        extends DebugServerEventHandler
    {
        private IObjectEvent expectedEvent;
        private boolean eventReceived;

        public Listener_OnObjectEvent(IObjectEvent event)
        {
            super(null, MODE_GATE);
            expectedEvent = event;
            addTrigger(event);
        }

        public boolean syncHandleEvent(ServerEvent event)
        {
            if(event.getSource() == expectedEvent)
            {
                synchronized(this)
                {
                    eventReceived = true;
                    notifyAll();
                }
            }

            return false;
        }

        public void startListening()
        {
            super.startListening();
            eventReceived = false;
        }

        public boolean wasEventReceived()
        {
            return eventReceived;
        }
    }

    /**
     * The operation a wait method runs once its listener is listening.
     */
    private interface IWaitAction
    {
        public void execute();
    }

    /**
     * Checks a program's CPU family against the target's ISA family: for example a program of
     * "C5600" against a target reporting "C5500" gives true, and "ARM" needs "TMS470". An unknown
     * family or a null ISA gives false, and a null argument throws NullPointerException.
     */
    public boolean isCompatibleCPUFamily(String programCPUFamily)
    {
        String targetISAFamily = getISAFamily();
        if(targetISAFamily == null) return false;
        if      (programCPUFamily.equals("ARM")     ) return (targetISAFamily.equals("TMS470"));
        else if (programCPUFamily.equals("C2000")   ) return (targetISAFamily.equals("C2000" ));
        else if (programCPUFamily.equals("C5400")   ) return (targetISAFamily.equals("C5400" ));
        else if (programCPUFamily.equals("C5500")   ) return (targetISAFamily.equals("C5500" ));
        else if (programCPUFamily.equals("C5600")   ) return (targetISAFamily.equals("C5500" ));
        else if (programCPUFamily.equals("C6000")   ) return (targetISAFamily.equals("C6000" ));
        else if (programCPUFamily.equals("MSP430")  ) return (targetISAFamily.equals("MSP430"));
        else                                          return false;
    }

    /**
     * Maps the processor info IDs to a family name: 470 gives TMS470 and 430 gives MSP430. For 320
     * the subfamily decides, with 32–47 giving C2000, 84 giving C5400, 85–95 giving C5500 and
     * 96–111 giving C6000 (so 100 gives C6000). Any other combination returns null.
     */
    public String getISAFamily()
    {
        int family    = m_task.getProcessorInfo().getTargetFamilyID();
        int subFamily = m_task.getProcessorInfo().getTargetSubFamilyID();

        if      (family == 470)                                   return "TMS470";
        else if (family == 430)                                   return "MSP430";
        else if (family == 320)
        {
            if      (subFamily >= 32 && subFamily < 48          ) return "C2000";
            else if (subFamily ==  84                           ) return "C5400";
            else if (subFamily >= 85 && subFamily < 96          ) return "C5500";
            else if (subFamily >= 96 && subFamily < 112         ) return "C6000";
            else                                                  return null;
        }
        else                                                      return null;
    }
}
