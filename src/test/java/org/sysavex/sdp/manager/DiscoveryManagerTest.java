package org.sysavex.sdp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.net.NetDiscoveryServlet;
import org.sysavex.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(0);
		AuthenticationManager.getInstance().setUserLogin("bob@home");
		AuthenticationManager.getInstance().setUserPassword("secret");
		DiscoveryManagerImpl.setDefaultRemoteRepository(server.url(StandInServer.REPOSITORY_PATH));
	}

	@After
	public void tearDown() {
		DiscoveryManagerImpl.terminateInstance();
		AuthenticationManager.terminateInstance();
		server.stop();
	}

	private static ResourceDescription sample(String type) {
		ResourceDescription res = new ResourceDescription();
		res.setResType(type);
		return res;
	}

	private void registerFindUnregister(int scope) throws IOException {
		DiscoveryManager dm = DiscoveryManagerImpl.getInstance();
		ResourceDescription res = DiscoveryStoreTest.printer("hall", "red");
		String uid = dm.registerResource(res, 60, scope);
		assertNotNull(uid);

		Vector found = dm.discoverResource(sample("printer"), 1, scope);
		assertEquals(1, found.size());
		assertEquals(uid, ((ResourceDescription) found.elementAt(0)).getUID());
		assertEquals("red", ((ResourceDescription) found.elementAt(0)).paramValue("colour"));

		res.setUID(uid);
		res.setVersion(3);
		res.setResName("hall 2");
		assertEquals(uid, dm.updateResource(res, 60, scope));
		found = dm.discoverResourceWithMinResult(sample("printer"), 1, 1, scope);
		assertEquals(1, found.size());
		assertEquals("hall 2", ((ResourceDescription) found.elementAt(0)).getResName());

		assertTrue(dm.unregisterResource(uid, scope));
		assertEquals(0, dm.discoverResource(sample("printer"), 1, scope).size());
	}

	@Test
	public void registersAndDiscoversInTheLocalStore() throws IOException {
		registerFindUnregister(DiscoveryManager.SDP_SCOPE_LOCAL);
	}

	@Test
	public void registersAndDiscoversThroughTheRepository() throws IOException {
		registerFindUnregister(DiscoveryManager.SDP_SCOPE_NET_REMOTE);
	}

	@Test
	public void repositoryRefusesUnknownSessionsAndEmptyLogins() throws Exception {
		NetDiscoveryServlet client = new NetDiscoveryServlet();
		client.setRemoteRepository(server.url(StandInServer.REPOSITORY_PATH));
		NetworkMessageXml req = new NetworkMessageXml();
		req.setMsgId("1");
		req.setMsgType("MsgTypeRequest");
		req.setMsgOperation("Discover");
		req.addPayload("sessionId", "12345");
		req.addPayload("storeID", "UserStore");
		NetworkMessageXml resp = new NetworkMessageXml();
		assertTrue(client.sendRequest(req, resp));
		assertEquals("MsgTypeException", resp.getMsgType());

		AuthenticationManager.getInstance().setUserLogin("");
		try {
			AuthenticationManager.getInstance().getSessionID(server.url(StandInServer.REPOSITORY_PATH), new NetworkMessageXml());
			fail();
		} catch (ConnectionFailedException e) {
		}
		try {
			client.discoverResource("UserStore", sample("printer"), 1);
			fail();
		} catch (IOException e) {
		}
		assertNull(DiscoveryManagerImpl.getInstance().registerResource(DiscoveryStoreTest.printer("hall", "red"), 60,
				DiscoveryManager.SDP_SCOPE_NET_REMOTE));
	}
}
