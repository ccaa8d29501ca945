package com.ti.dvt.ccstudioideadapter;

import com.ti.dvt.debug.server.extensions.events.DebugServerEventHandler;
import com.ti.dvt.debug.server.extensions.events.ServerEvent;

import java.util.ArrayList;

/**
 * Queues events in scripting mode and handles them in order on one worker thread.
 */
public abstract class DVTDebugServerEventHandler extends DebugServerEventHandler 
{		
	private EventHandler			m_asyncEventThread = null;
	private ArrayList<ServerEvent>	m_eventHandlerList = new ArrayList<ServerEvent>();

	public DVTDebugServerEventHandler(IIDEHandler host)
	{
		// A null host hands a null async event job to the base handler.
		super(host != null ? host.getAsyncEventJob() : null);
	}

	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		dispose();
	}

	@Override
	public void dispose()
	{
		// Only true when the "scripting" property equals "true", ignoring case. Otherwise nothing
		// was queued.
		if (Boolean.valueOf(System.getProperty("scripting")))
		{   
            try {
                if (m_asyncEventThread != null && m_asyncEventThread.isAlive()) {
                        // Waits until all queued events are handled before the queue is cleared.
                        m_asyncEventThread.join();
                }
            }
            catch (InterruptedException ex) {
                    ex.printStackTrace();
            }
			
			synchronized(m_eventHandlerList)
			{
				m_eventHandlerList.clear();
			}
		}
		
		super.dispose();
	}
	
	class EventHandler extends Thread
	{
		public void run()
		{
			ServerEvent	event = null;

			while (m_eventHandlerList.size() > 0)
			{
				synchronized(m_eventHandlerList)
				{
					event = m_eventHandlerList.get(0);
				}
				
				asyncHandleEvent(event, null);
				eventHandled(event);
				
				synchronized(m_eventHandlerList)
				{
					// Removal comes only after the event is handled. The list stays non-empty
					// while it is processed, so syncHandleEvent adds to it rather than starting a
					// second thread. The thread ends under the same lock once the list is empty, so
					// an event added after that starts a new one.
					m_eventHandlerList.remove(0);
					if (m_eventHandlerList.isEmpty()) break;
				}
			}
		}
	}

    @Override
    public boolean syncHandleEvent(ServerEvent event) 
    {
		if (Boolean.valueOf(System.getProperty("scripting")))
		{    	
	    	/* TBD: Determine if we need to always call asyncHandleEvent here. Usually our event handlers would never do
			 * anything blocking. However custom derived event handlers could. Also what about actions triggered via
			 * events that block. Need to guarantee all non-blocking events are processed in sequence. A lot could be 
			 * changing during the blocking operation not the least of all the launch request.
        	 */
        	isSyncOnlyMode = false;
	    	
			synchronized(m_eventHandlerList)
			{
				m_eventHandlerList.add(event);
				
				// A thread starts only when the list goes from empty to one entry. Later events
				// are picked up by the running thread.
				if (m_eventHandlerList.size() == 1)
				{
					m_asyncEventThread = new EventHandler();
					m_asyncEventThread.setName("cceideadapter");
					m_asyncEventThread.start();
				}
			}
		}            	
    	
    	// Always reports the event as handled.
    	return true;
    }
}
