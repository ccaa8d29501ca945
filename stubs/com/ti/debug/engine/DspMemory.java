// Stand-in for the debug server: a block of address units of one page, copied to or from the target.
package com.ti.debug.engine;

import java.util.ArrayList;
import java.util.List;

class DspMemory implements IDspMemory
{
	private final DspTask m_task;
	private final short m_page;
	private final long m_start;
	private final long[] m_units;

	DspMemory(DspTask task, short page, long start, int length)
	{
		m_task = task;
		m_page = page;
		m_start = start;
		m_units = new long[length];
	}

	public int getLength()
	{
		return m_units.length;
	}

	/**
	 * Splits the value into address units at the offset, most significant unit first on a
	 * big-endian task.
	 */
	public void setDspValue(IDspValue value, int offset)
	{
		int size = value.sizeOf2(m_page);
		int unitBits = m_task.page(m_page).m_unitBits;
		for (int i = 0; i < size; i++)
		{
			m_units[offset + i] = (value.toLongLong() >>> (unitBits * unitIndex(i, size))) & ((1L << unitBits) - 1);
		}
	}

	/**
	 * Fills values[0] with consecutive values of the given type from the unit offset index on.
	 * Returns the indexes of the values that lie past the end of the block or of the page's
	 * address space.
	 */
	public int[] getValues(IDspValue type, int index, long[][] values)
	{
		int size = type.sizeOf2(m_page);
		int unitBits = m_task.page(m_page).m_unitBits;
		List<Integer> errors = new ArrayList<Integer>();
		for (int k = 0; k < values[0].length; k++)
		{
			int offset = index + k * size;
			if (offset + size > m_units.length || m_start + offset + size > (1L << m_task.page(m_page).m_addressBits))
			{
				errors.add(k);
				continue;
			}
			long value = 0;
			for (int i = 0; i < size; i++)
			{
				value |= m_units[offset + i] << (unitBits * unitIndex(i, size));
			}
			DspValue typed = new DspValue(m_task, ((DspValue) type).type(), value);
			values[0][k] = typed.toLongLong();
		}
		int[] result = new int[errors.size()];
		for (int i = 0; i < result.length; i++) result[i] = errors.get(i);
		return result;
	}

	private int unitIndex(int i, int size)
	{
		return m_task.isBigEndian(m_page) ? size - 1 - i : i;
	}

	void read()
	{
		for (int i = 0; i < m_units.length; i++) m_units[i] = m_task.page(m_page).get(m_start + i);
	}

	void write()
	{
		for (int i = 0; i < m_units.length; i++) m_task.page(m_page).m_units.put(m_start + i, m_units[i]);
	}
}
