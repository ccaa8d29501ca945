// Stand-in for the debug server's Java API: a user that hands every call on to the user it wraps.
package com.ti.ccstudio.debug.engine.proxies;

import com.ti.debug.engine.IDspUser;
import com.ti.debug.engine.IDspValue;
import com.ti.debug.engine.IRegisteredView;
import com.ti.debug.engine.ITransaction;
import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.types.IBooleanEvent;
import com.ti.debug.engine.events.types.INumberEvent;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.ISimpleEvent;
import com.ti.debug.engine.events.types.IStringEvent;
import com.ti.debug.engine.framework.IDisposable;

public class PxyDspUser implements IDspUser
{
	private final IDspUser m_user;

	protected PxyDspUser(IDspUser user)
	{
		m_user = user;
	}

	public void halt() { m_user.halt(); }
	public void reset() { m_user.reset(); }
	public void restart() { m_user.restart(); }
	public void run() { m_user.run(); }
	public void run(String options) { m_user.run(options); }
	public void asmStepInto() { m_user.asmStepInto(); }
	public void asmStepOver() { m_user.asmStepOver(); }
	public void srcStepInto() { m_user.srcStepInto(); }
	public void srcStepOver() { m_user.srcStepOver(); }
	public IObjectEvent<IDisposable> onHalt() { return m_user.onHalt(); }
	public INumberEvent onReset() { return m_user.onReset(); }
	public INumberEvent onRestart() { return m_user.onRestart(); }
	public ISimpleEvent onFatal() { return m_user.onFatal(); }
	public IObjectEvent<IFileLoadedEventData> onFileLoaded() { return m_user.onFileLoaded(); }
	public ISimpleEvent onRunning() { return m_user.onRunning(); }
	public ISimpleEvent onStartFileLoad() { return m_user.onStartFileLoad(); }
	public ISimpleEvent onAllowedUserAccessesChanged() { return m_user.onAllowedUserAccessesChanged(); }
	public IBooleanEvent onNewSymbols() { return m_user.onNewSymbols(); }
	public IStringEvent onStdOut() { return m_user.onStdOut(); }
	public boolean allowUserToPerform(AccessType type) { return m_user.allowUserToPerform(type); }
	public int numberOfMemoryPages() { return m_user.numberOfMemoryPages(); }
	public String nameOfMemoryPage(short page) { return m_user.nameOfMemoryPage(page); }
	public int wordSizeInBits(short page) { return m_user.wordSizeInBits(page); }
	public int addrSizeInBits(short page) { return m_user.addrSizeInBits(page); }
	public short addressableDataSizeInBits(short page) { return m_user.addressableDataSizeInBits(page); }
	public IDspValue createDspValue(IDspValue.Type type, long value) { return m_user.createDspValue(type, value); }
	public ITransaction beginRefresh() { return m_user.beginRefresh(); }
	public IRegisteredView registerViewForRefresh(String viewName) { return m_user.registerViewForRefresh(viewName); }
}
