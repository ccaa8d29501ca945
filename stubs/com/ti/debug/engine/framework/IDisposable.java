// Stand-in for the debug server's Java API: marks event data that the engine owns and disposes.
package com.ti.debug.engine.framework;

public interface IDisposable
{
}
