// Stand-in for the debug server: the event sources of the five kinds, each calling its listeners when fired.
package com.ti.debug.engine;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Events
{
	private Events()
	{
	}

	public static class SimpleEvent implements ISimpleEvent
	{
		private final List<ISimpleEventListener> m_listeners = new CopyOnWriteArrayList<ISimpleEventListener>();

		public void addISimpleEventListener(ISimpleEventListener listener) { m_listeners.add(listener); }
		public void removeISimpleEventListener(ISimpleEventListener listener) { m_listeners.remove(listener); }

		public void fire()
		{
			for (ISimpleEventListener listener : m_listeners) listener.onEvent();
		}
	}

	public static class BooleanEvent implements IBooleanEvent
	{
		private final List<IBooleanEventListener> m_listeners = new CopyOnWriteArrayList<IBooleanEventListener>();

		public void addIBooleanEventListener(IBooleanEventListener listener) { m_listeners.add(listener); }
		public void removeIBooleanEventListener(IBooleanEventListener listener) { m_listeners.remove(listener); }

		public void fire(boolean data)
		{
			for (IBooleanEventListener listener : m_listeners) listener.onEvent(data);
		}
	}

	public static class NumberEvent implements INumberEvent
	{
		private final List<INumberEventListener> m_listeners = new CopyOnWriteArrayList<INumberEventListener>();

		public void addINumberEventListener(INumberEventListener listener) { m_listeners.add(listener); }
		public void removeINumberEventListener(INumberEventListener listener) { m_listeners.remove(listener); }

		public void fire(long data)
		{
			for (INumberEventListener listener : m_listeners) listener.onEvent(data);
		}
	}

	public static class StringEvent implements IStringEvent
	{
		private final List<IStringEventListener> m_listeners = new CopyOnWriteArrayList<IStringEventListener>();

		public void addIStringEventListener(IStringEventListener listener) { m_listeners.add(listener); }
		public void removeIStringEventListener(IStringEventListener listener) { m_listeners.remove(listener); }

		public void fire(String data)
		{
			for (IStringEventListener listener : m_listeners) listener.onEvent(data);
		}
	}

	public static class ObjectEvent<T> implements IObjectEvent<T>
	{
		private final List<IObjectEventListener<T>> m_listeners = new CopyOnWriteArrayList<IObjectEventListener<T>>();

		public void addIObjectEventListener(IObjectEventListener<T> listener) { m_listeners.add(listener); }
		public void removeIObjectEventListener(IObjectEventListener<T> listener) { m_listeners.remove(listener); }

		public void fire(T data)
		{
			for (IObjectEventListener<T> listener : m_listeners) listener.onEvent(data);
		}
	}
}
