// Stand-in for the debug server's Java API: a block of target memory, in address units, copied to or from the target.
package com.ti.debug.engine;

public interface IDspMemory
{
	int[] getValues(IDspValue type, int index, long[][] values);

	int getLength();

	void setDspValue(IDspValue value, int offset);
}
