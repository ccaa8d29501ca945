/*
 * Carries one fired engine event: its source, a payload chosen by the constructor used, and a
 * synchronized string-keyed property map. Primitive and string payloads are plain values. Object
 * payloads are held in one of three fields, and getObjectData returns the first one set. The
 * handler calls dispose when an event is finished or discarded; it drops the object references but
 * keeps a directly passed IDisposable once getObjectData has handed it out.
 */
package com.ti.dvt.debug.server.extensions.events;

import com.ti.debug.engine.events.data.IActivityEnabledEventData;
import com.ti.debug.engine.events.data.IEventData;
import com.ti.debug.engine.events.types.IBooleanEvent;
import com.ti.debug.engine.events.types.INumberEvent;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.ISimpleEvent;
import com.ti.debug.engine.events.types.IStringEvent;
import com.ti.debug.engine.framework.IDisposable;

import java.util.HashMap;
import java.util.Map;

public class ServerEvent
{
	/**
	 * A shared event with a null source and no payload.
	 */
	public static final ServerEvent DUMMY = new ServerEvent(null);
	
	private Object 					source;
	private boolean 				booleanData;
	private long 					numberData;
	private String 					stringData;
	private IDisposable 			disposableObjectData;
	private IEventData<?> 			eventObjectData;
	private IActivityEnabledEventData activityEventObjectData;
	/**
	 * Set only when getObjectData returns the direct IDisposable payload.
	 */
	private boolean					getObjectDataCalled = false;
	private Map<String, Object>		properties = new HashMap<String, Object>();

	public ServerEvent(ISimpleEvent source) { this.source = source; }
	public ServerEvent(IBooleanEvent source, boolean data) { this.source = source; booleanData = data; }
	public ServerEvent(INumberEvent source, long data) { this.source = source; numberData = data; }
	public ServerEvent(IStringEvent source, String data) { this.source = source; stringData = data; }
	public ServerEvent(IObjectEvent<?> source, IDisposable disposableObjectData) { this.source = source; this.disposableObjectData = disposableObjectData; }
	public ServerEvent(IObjectEvent<?> source, IEventData<?> eventObjectData) { this.source = source; this.eventObjectData = eventObjectData; }
	public ServerEvent(IObjectEvent<?> source, IActivityEnabledEventData activityEventObjectData) { this.source = source; this.activityEventObjectData = activityEventObjectData; }

	public Object getSource() { return source; }
	public void setSource(Object source) { this.source = source; }
	
	/**
	 * Guarded by the map's monitor because stopListening can set isStale on an event while other
	 * code reads its properties.
	 */
	public void setProperty(String key, Object value) {
		synchronized(properties) {
			properties.put(key, value);
		}
	}
	
	/**
	 * A key mapped to null counts as absent. For example, getProperty("isStale", false) yields
	 * false until stopListening stores true.
	 */
	public Object getProperty(String key, Object defaultValue) {
		Object result;
		synchronized(properties) {
			Object value = properties.get(key);
			result = (value != null) ? value : defaultValue;
		}
		return result;
	}
	
	public boolean getBooleanData() { return booleanData; }
	public long getNumberData() { return numberData; }
	public String getStringData() { return stringData; }
	
	/**
	 * Checks the IEventData payload first, unwrapping it through getEventData, then the direct
	 * IDisposable, then the activity data. With none set, it prints a message and returns null, or
	 * throws AssertionError when assertions are on. In the first branch, a non-null result that is
	 * not IDisposable fails the cast with ClassCastException after the message.
	 */
	public Object getObjectData()
	{
		if(eventObjectData != null) {
			Object disposable = eventObjectData.getEventData();
			if (!(disposable instanceof IDisposable)) {
				System.out.println("DebugServer contact validation!The object returned by IEventData.getEventData() in not an instance of IDisposable!");
			}
			assert (disposable instanceof IDisposable);
			return (IDisposable)disposable;
		}
		if(disposableObjectData != null) {
			getObjectDataCalled = true;
			return disposableObjectData;
		}
		if(activityEventObjectData != null) {
			return activityEventObjectData;
		}
		else {
			System.out.println("ServerEvent.getObjectData() - the event data is null.");
			assert false;
		}
		return null;
	}

	/**
	 * Package-private, so only code in this package finishes events. After the IEventData
	 * reference is cleared, later getObjectData calls fall through to the other fields.
	 */
	void dispose()
	{
		if(eventObjectData != null) {
			eventObjectData = null;
		}
		if(disposableObjectData != null && !getObjectDataCalled) {
			// Drop the disposable object only if no user of this event has fetched it
			disposableObjectData = null;
		}
	}
}
