// Stand-in for the debug server's Java API: the l-value of an evaluated expression.
package com.ti.debug.engine;

public interface ILValue
{
}
