// Stand-in for the debug server's Java API: a list of tasks.
package com.ti.debug.engine;

public interface IDspTasks
{
	int getCount();

	IDspTask getItem(int index);
}
