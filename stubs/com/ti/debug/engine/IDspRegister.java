// Stand-in for the debug server's Java API: a register that can be read through the register access.
package com.ti.debug.engine;

public interface IDspRegister
{
}
