package org.sysavex.sdp.net;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;

/**
 * LAN discovery against a second peer in another JVM, on the loopback network
 * of the README's test command
 */
@RunWith(RobolectricTestRunner.class)
public class NetDiscoveryLocalTest {

	private Process peer;

	@Before
	public void setUp() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		peer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), LanPeer.class.getName(),
				"printer/hall", "printer/office", "scanner/lab").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.equals("READY"))
			;
		AuthenticationManager.getInstance().setUserLogin("bob@home");
	}

	@After
	public void tearDown() throws Exception {
		peer.getOutputStream().close();
		peer.waitFor();
		DiscoveryManagerImpl.terminateInstance();
		AuthenticationManager.terminateInstance();
	}

	@Test
	public void findsEveryMatchOfAnotherPeer() throws Exception {
		// a LAN registration while the discovery waits leaves its answers alone
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					ResourceDescription camera = new ResourceDescription();
					camera.setResType("camera");
					DiscoveryManagerImpl.getInstance().registerResource(camera, 60, DiscoveryManager.SDP_SCOPE_NET_LOCAL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		ResourceDescription request = new ResourceDescription();
		request.setResType("printer");
		Vector found = DiscoveryManagerImpl.getInstance().discoverResource(request, 3,
				DiscoveryManager.SDP_SCOPE_NET_LOCAL);
		Set<String> names = new HashSet<String>();
		for (Object res : found)
			names.add(((ResourceDescription) res).getResName());
		assertEquals(2, found.size());
		assertEquals(new HashSet<String>(java.util.Arrays.asList("hall", "office")), names);
	}
}
