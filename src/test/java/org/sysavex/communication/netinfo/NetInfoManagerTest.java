package org.sysavex.communication.netinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in the loopback-only network of the README's test command */
@RunWith(RobolectricTestRunner.class)
public class NetInfoManagerTest {

	@After
	public void tearDown() {
		NetInfoManagerImpl.terminateInstance();
	}

	@Test
	public void describesTheLoopbackNetwork() {
		NetInfoManager nm = NetInfoManagerImpl.getInstance();
		assertEquals("[127.0.0.1]", nm.getNetworkAdresses().toString());
		assertEquals("127.255.255.255", nm.getBroadcastAddress("127.0.0.1"));
		assertEquals("[127.255.255.255]", nm.getBroadcastAddresses().toString());
		assertEquals("255.0.0.0", nm.getNetmask("127.0.0.1"));
		assertNull(nm.getNetmask("10.1.2.3"));

		final Vector<String> ups = new Vector<String>();
		nm.registerCallback(new NetInfoCallback() {
			public void interfaceUp(String name, String ipaddress) {
				ups.add(name + "=" + ipaddress);
			}

			public void interfaceDown(String name) {
			}

			public void interfaceChange(String name, String ipaddress) {
			}
		}, "test");
		assertEquals("[lo=127.0.0.1]", ups.toString());
	}
}
