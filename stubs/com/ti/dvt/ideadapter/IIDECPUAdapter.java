// Stand-in for the IDE-adapter framework: the adapter of one CPU.
package com.ti.dvt.ideadapter;

public interface IIDECPUAdapter
{
	int connect();

	int probePointEndRefresh();

	void profilingStateChange(IDECPUProfileMetaData metaData);
}
