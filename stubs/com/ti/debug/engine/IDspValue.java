// Stand-in for the debug server's Java API: a typed value of a task.
package com.ti.debug.engine;

public interface IDspValue
{
	enum Type
	{
		UDATA8, UDATA16, UDATA32, UDATA64, POINTER
	}

	Type bestMatchedUDataTypeType(int bits, short page);

	int sizeOf2(short page);

	void assignLong(long value);

	long toLongLong();
}
