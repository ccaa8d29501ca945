// Stand-in for the debug server: a typed value of a task; UDATA values keep only the bits of their type.
package com.ti.debug.engine;

class DspValue implements IDspValue
{
	private final DspTask m_task;
	private final Type m_type;
	private long m_value;

	DspValue(DspTask task, Type type, long value)
	{
		m_task = task;
		m_type = type;
		assignLong(value);
	}

	Type type()
	{
		return m_type;
	}

	public Type bestMatchedUDataTypeType(int bits, short page)
	{
		if (bits <= 8) return Type.UDATA8;
		if (bits <= 16) return Type.UDATA16;
		if (bits <= 32) return Type.UDATA32;
		return Type.UDATA64;
	}

	private int bits(short page)
	{
		switch (m_type)
		{
			case UDATA8: return 8;
			case UDATA16: return 16;
			case UDATA32: return 32;
			case POINTER: return m_task.page(page).m_addressBits;
			default: return 64;
		}
	}

	/**
	 * The size in address units of the page, rounded up: a 32-bit value takes 4 units of an 8-bit
	 * page and 2 of a 16-bit page.
	 */
	public int sizeOf2(short page)
	{
		int unitBits = m_task.page(page).m_unitBits;
		return (bits(page) + unitBits - 1) / unitBits;
	}

	public void assignLong(long value)
	{
		int bits = (m_type == Type.POINTER) ? 64 : bits((short) 0);
		m_value = (bits < 64) ? value & ((1L << bits) - 1) : value;
	}

	public long toLongLong()
	{
		return m_value;
	}
}
