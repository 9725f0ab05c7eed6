package org.sysavex.sdp.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NamingManagerTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(0);
		AuthenticationManager.getInstance().setUserLogin("bob@home");
		DiscoveryManagerImpl.setDefaultRemoteRepository(server.url(StandInServer.REPOSITORY_PATH));
		NamingManagerImpl.setDefaultScopeMode(DiscoveryManager.SDP_SCOPE_NET_REMOTE);
	}

	@After
	public void tearDown() {
		NamingManagerImpl.terminateInstane();
		DiscoveryManagerImpl.terminateInstance();
		AuthenticationManager.terminateInstance();
		server.stop();
	}

	@Test
	public void resolvesRegisteredDestinationsThroughTheRepository() throws Exception {
		NamingManager nm = NamingManagerImpl.getInstance();
		IBIURL phone = new IBIURL("ibiurl://phone:bob@home/chat/msg/inbox");
		IBIURL tablet = new IBIURL("ibiurl://tablet:bob@home/chat/msg/inbox");
		assertTrue(nm.registerDestinationSingle(phone, new Vector(Arrays.asList("127.0.0.1", "127.0.0.2")), 4000, 4001,
				"http://127.0.0.1/proxy", 60));
		assertTrue(nm.registerMappingLoop(tablet, new Vector(Arrays.asList("127.0.0.3")), 5000, 5001, "http://127.0.0.1/proxy"));

		ResolvInfo info = nm.solveDestination(phone, 1, false);
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), info.getIpaddresses());
		assertEquals(4000, info.getPort());
		assertEquals(4001, info.getUdpPort());
		assertEquals("http://127.0.0.1/proxy", info.getProxyAddress());

		Vector both = nm.solveMultipleDestinations(new IBIURL[] { phone, tablet }, 1, false);
		assertEquals(2, both.size());

		// another device maps the phone anew in the repository only: forceUpdate reads that, not the cache
		assertTrue(nm.registerMappingLoop(phone, new Vector(Arrays.asList("127.0.0.9")), 4000, 4001, "http://127.0.0.1/proxy"));
		assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), nm.solveDestination(phone, 1, true).getIpaddresses());
		assertEquals(Arrays.asList("127.0.0.9"), nm.forceUpdate(phone.toString(), 1).getIpaddresses());

		assertTrue(nm.unregisterDestination(phone));
		assertNull(nm.solveDestination(phone, 1, false));
		assertNull(nm.solveDestination(new IBIURL("ibiurl://watch:bob@home/chat/msg/inbox"), 1, true));
	}
}
