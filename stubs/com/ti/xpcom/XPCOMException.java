// Stand-in for the debug server's Java API: the failure of a call into a debug server that is not running.
package com.ti.xpcom;

public class XPCOMException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public XPCOMException(String message)
	{
		super(message);
	}
}
