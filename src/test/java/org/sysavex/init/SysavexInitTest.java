package org.sysavex.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sysavex.broker.common.BrokerManager;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.IbiReceiver;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.stubs.CalendarProviderStub;
import org.sysavex.stubs.StandInServer;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class SysavexInitTest {

	private StandInServer server;

	private Context context;

	private Sysavex sysavex;

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(0);
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		sysavex = SysavexLoader.load();
	}

	@After
	public void tearDown() {
		sysavex.terminate();
		server.stop();
	}

	/** points the settings at the stand-in server and starts */
	private boolean fullStart() {
		assertTrue(sysavex.setProxyURL(server.url(StandInServer.PROXY_PATH)));
		assertTrue(sysavex.setRepositoryURL(server.url(StandInServer.REPOSITORY_PATH)));
		assertTrue(sysavex.setBrokerURL(server.url(StandInServer.BROKER_PATH)));
		assertTrue(sysavex.setDiscoveryScope(DiscoveryManager.SDP_SCOPE_LOCAL));
		assertTrue(sysavex.setNamingScope(DiscoveryManager.SDP_SCOPE_LOCAL));
		return sysavex.start(new Object[] { context, "bob@home", "secret", "phone" });
	}

	@Test
	public void minimalStartGivesTheFileAndPimManagers() throws Exception {
		assertTrue(sysavex.start(new Object[] { context }));
		assertFalse(sysavex.isStarted());
		assertNotNull(sysavex.getFileManager());
		assertTrue(sysavex.getFileManager().writeAppData("hello.txt", "hi".getBytes()));
		assertNotNull(sysavex.getPimManager().getCalendarsId());
		assertNull(sysavex.getDiscoveryManager());
		assertNull(sysavex.getCommunicationManager());
		assertNull(sysavex.getSecurityManager());
		sysavex.getFileManager().deleteAppData("hello.txt");
	}

	@Test
	public void fullStartGivesWorkingManagers() throws Exception {
		assertTrue(fullStart());
		assertTrue(sysavex.isStarted());
		assertEquals(DiscoveryManager.SDP_SCOPE_LOCAL, sysavex.getDiscoveryScope());
		assertEquals(DiscoveryManager.SDP_SCOPE_LOCAL, sysavex.getNamingScope());
		assertEquals("bob@home", AuthenticationManager.getInstance().getCurrentUserLogin());
		assertNotNull(sysavex.getAuthenticationManager());
		assertNotNull(sysavex.getAdaptationManager());

		ResourceDescription printer = new ResourceDescription();
		printer.setResType("printer");
		DiscoveryManager dm = sysavex.getDiscoveryManager();
		assertNotNull(dm.registerResource(printer, 60, DiscoveryManager.SDP_SCOPE_NET_REMOTE));
		assertEquals(1, dm.discoverResource(printer, 1, DiscoveryManager.SDP_SCOPE_NET_REMOTE).size());

		CommunicationOptions options = new CommunicationOptions();
		options.setCommunicationMode(new CommunicationMode(CommunicationConstants.MODE_SOCKET));
		IBIURL tablet = new IBIURL("ibiurl://tablet:bob@home/chat/msg/inbox");
		IbiReceiver receiver = sysavex.getCommunicationManager().createReceiver(tablet, options, null, null);
		assertEquals(1, sysavex.getNamingManager().solveMultipleDestinations(new IBIURL[] { tablet }, 1, true).size());
		receiver.stop();

		assertTrue(sysavex.getSecurityManager().verifyCertificate(sysavex.getSecurityManager().getRootCertificate()));
		assertTrue(sysavex.getPartnershipManager().getActivePersonalProfile().getOid().startsWith("DefaultUser_"));
		assertTrue(((Vector) sysavex.getNetInfoManager().getNetworkAdresses()).contains("127.0.0.1"));
		BrokerManager broker = sysavex.getBrokerManager("news");
		assertEquals(0, broker.createIbiTopic("weather", "").registerTopic());
		assertNotNull(sysavex.getExchangeManager());
		assertNotNull(sysavex.getPimManager());
	}

	@Test
	public void settingsAndStartsAreRefusedOnceStarted() throws Exception {
		assertFalse(sysavex.start(new Object[] { null }));
		assertFalse(sysavex.start(new Object[] { context, "bob@home" }));
		assertTrue(fullStart());
		assertFalse(sysavex.start(new Object[] { context, "bob@home", "secret", "phone" }));
		assertFalse(sysavex.setProxyURL("http://127.0.0.1:1/proxy"));
		assertFalse(sysavex.setRepositoryURL("http://127.0.0.1:1/repository"));
		assertFalse(sysavex.setBrokerURL("http://127.0.0.1:1/broker"));
		assertFalse(sysavex.setDiscoveryScope(DiscoveryManager.SDP_SCOPE_ALL));
		assertFalse(sysavex.setNamingScope(DiscoveryManager.SDP_SCOPE_ALL));
		assertFalse(((SysavexInit) sysavex).setPartnershipDBName("other"));
		assertEquals(server.url(StandInServer.PROXY_PATH), sysavex.getProxyURL());
	}

	@Test
	public void terminateStopsAndAllowsANewStart() throws Exception {
		assertTrue(fullStart());
		sysavex.terminate();
		assertFalse(sysavex.isStarted());
		assertNull(sysavex.getDiscoveryManager());
		sysavex = SysavexLoader.load();
		assertTrue(fullStart());
		assertNotNull(sysavex.getDiscoveryManager());
	}
}
