// Stand-in for the debug server's Java API: the processor IDs of a task.
package com.ti.debug.engine;

public interface IProcessorInfo
{
	int getTargetFamilyID();

	int getTargetSubFamilyID();

	int getTargetRev();

	int getTargetType();
}
