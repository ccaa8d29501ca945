// Stand-in for the debug server's Java API: a call stack; toString() describes it.
package com.ti.debug.engine;

public interface ICallStack
{
}
