// Stand-in for the debug server's Java API: where a breakpoint stops: an address, a source line or a symbol.
package com.ti.debug.engine;

public interface IBreakpointLocation
{
	void setAddressLocation(long address);

	void setSourceLocation(int line, String file);

	void setSymbolicLocation(String expression);

	void setSymbolicLocation(String expression, ILValue lValue);
}
