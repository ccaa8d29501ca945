package com.ti.dvt.debug.server.extensions;

import static org.junit.Assert.*;

import com.ti.debug.engine.ITargetConnection.ConnectionStatus;
import com.ti.dvt.ccstudioideadapter.CCStudioIDECPUAdapter;
import com.ti.dvt.ccstudioideadapter.TestHost;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * ConnStatusPolicy reads its property once when it loads; the build runs each test class in a JVM
 * of its own, so this one sets the property before the class loads.
 */
public class ConnStatusPolicyTest
{
	static
	{
		System.setProperty("cce.connStatus.cache", "true");
	}

	@AfterClass
	public static void restore()
	{
		System.clearProperty("cce.connStatus.cache");
	}

	@Test
	public void theConnectionStatusIsCachedUntilTheConnectionChanges()
	{
		TestHost host = new TestHost();
		CCStudioIDECPUAdapter c28 = host.cpuAdapter(TestHost.C28);
		ConnStatusPolicy policy = (ConnStatusPolicy) c28.getSyncDspUser();
		assertEquals(ConnectionStatus.DISCONNECTED.ordinal(), policy.connectionStatus());
		c28.targetConnect();
		assertEquals(ConnectionStatus.CONNECTED.ordinal(), policy.connectionStatus());
		host.c28.setPowered(false);
		c28.targetDisconnect();
		assertEquals(ConnectionStatus.DISCONNECTED.ordinal(), policy.connectionStatus());
		c28.targetConnect();
		assertEquals(ConnectionStatus.WAITING_TO_CONNECT.ordinal(), policy.connectionStatus());

		policy.disposeSyncInterface();
		host.c28.setPowered(true);
		assertTrue(c28.isTargetConnected());
		host.server.shutdown();
		assertEquals(ConnectionStatus.WAITING_TO_CONNECT.ordinal(), policy.connectionStatus());
		host.close();
	}
}
