// Stand-in for the debug server's Java API: an open refresh transaction, closed by dispose().
package com.ti.debug.engine;

public interface ITransaction
{
	void dispose();
}
