// Stand-in for the debug server's Java API: finds the registers of a task.
package com.ti.debug.engine;

public interface IRegisterServer
{
	IRegister findRegisterByName(String name);
}
