// Stand-in for the debug server's Java API: a user session on a task that runs it and reads its layout.
package com.ti.debug.engine;

import com.ti.debug.engine.events.data.IFileLoadedEventData;
import com.ti.debug.engine.events.types.IBooleanEvent;
import com.ti.debug.engine.events.types.INumberEvent;
import com.ti.debug.engine.events.types.IObjectEvent;
import com.ti.debug.engine.events.types.ISimpleEvent;
import com.ti.debug.engine.events.types.IStringEvent;
import com.ti.debug.engine.framework.IDisposable;

public interface IDspUser
{
	enum AccessType
	{
		ACCESS_TYPE_MEMORY_READ
	}

	void halt();

	void reset();

	void restart();

	void run();

	void run(String options);

	void asmStepInto();

	void asmStepOver();

	void srcStepInto();

	void srcStepOver();

	IObjectEvent<IDisposable> onHalt();

	INumberEvent onReset();

	INumberEvent onRestart();

	ISimpleEvent onFatal();

	IObjectEvent<IFileLoadedEventData> onFileLoaded();

	ISimpleEvent onRunning();

	ISimpleEvent onStartFileLoad();

	ISimpleEvent onAllowedUserAccessesChanged();

	IBooleanEvent onNewSymbols();

	IStringEvent onStdOut();

	boolean allowUserToPerform(AccessType type);

	int numberOfMemoryPages();

	String nameOfMemoryPage(short page);

	int wordSizeInBits(short page);

	int addrSizeInBits(short page);

	short addressableDataSizeInBits(short page);

	IDspValue createDspValue(IDspValue.Type type, long value);

	ITransaction beginRefresh();

	IRegisteredView registerViewForRefresh(String viewName);
}
