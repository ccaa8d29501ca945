// Stand-in for the debug server's Java API: a list of boards.
package com.ti.debug.engine;

public interface IDspBoards
{
	int getCount();

	IDspBoard getItem(int index);
}
