// Stand-in for the IDE-adapter framework: an adapter that shows one IDE's connections, boards and CPUs.
package com.ti.dvt.ideadapter;

public interface IIDEAdapter
{
	IDE[] getIDEList();

	IDEConnection[] getConnectionList(IDE ide);

	IDEBoard[] getBoardList(IDEConnection ideConnection);

	IDECPU[] getCPUList(IDEBoard ideBoard);
}
