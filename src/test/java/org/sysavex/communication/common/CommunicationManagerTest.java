package org.sysavex.communication.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.stubs.StandInServer;
import org.sysavex.utils.DataBuffer;

/**
 * Senders and receivers in one JVM, on the loopback network of the README's
 * test command ; the proxy modes go through the stand-in server
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {

	private StandInServer server;

	private String proxy;

	private CommunicationManager cm;

	/** a receiver listener that keeps what arrives and answers requests reversed */
	static class Inbox implements ReceiverListener {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

		boolean accept = true;

		public boolean acceptSenderConnection(IbiReceiver receiver, String senderId) {
			return accept;
		}

		public void connectionStatus(IbiReceiver receiver, int statusCode) {
		}

		public byte[] receivedMessageRequest(IbiReceiver receiver, String senderId, int msgId, int tag, byte[] payload) {
			return new StringBuilder(new String(payload)).reverse().toString().getBytes();
		}

		public void receivedMessageData(IbiReceiver receiver, String senderId, int msgId, DataBuffer data) {
			messages.add(senderId + ":" + new String(data.toArray()));
		}

		String next() throws InterruptedException {
			return messages.poll(20, TimeUnit.SECONDS);
		}
	}

	/** a sender listener that keeps the responses and status messages */
	static class Outbox implements SenderListener {
		final BlockingQueue<String> responses = new LinkedBlockingQueue<String>();

		final BlockingQueue<String> status = new LinkedBlockingQueue<String>();

		public void connectionStatus(IbiSender sender, int statusCode, String message) {
			status.add(statusCode + " " + message);
		}

		public void receivedMessageResponse(IbiSender sender, String senderId, int requestId, byte[] data) {
			responses.add(senderId + ":" + new String(data));
		}
	}

	static IBIURL url(String term) throws Exception {
		return new IBIURL("ibiurl://" + term + ":bob@home/chat/msg/inbox");
	}

	static CommunicationOptions options(int... modes) {
		CommunicationOptions options = new CommunicationOptions();
		options.setCommunicationMode(new CommunicationMode(modes));
		options.setMaxCommTimeoutSeconds(20);
		return options;
	}

	@Before
	public void setUp() throws Exception {
		server = new StandInServer(0);
		proxy = server.url(StandInServer.PROXY_PATH);
		AuthenticationManager.getInstance().setUserLogin("bob@home");
		DiscoveryManagerImpl.setDefaultRemoteRepository(server.url(StandInServer.REPOSITORY_PATH));
		NamingManagerImpl.setDefaultScopeMode(DiscoveryManager.SDP_SCOPE_LOCAL);
		CommunicationManagerImpl.setDefaultProxyAddress(proxy);
		cm = CommunicationManagerImpl.getInstance();
	}

	@After
	public void tearDown() {
		CommunicationManagerImpl.terminateInstance();
		NamingManagerImpl.terminateInstane();
		DiscoveryManagerImpl.terminateInstance();
		AuthenticationManager.terminateInstance();
		CommunicationManagerImpl.setDefaultProxyAddress(null);
		server.stop();
	}

	private void sendsOneWay(CommunicationOptions options, String proxyAddress) throws Exception {
		Inbox inbox = new Inbox();
		IbiReceiver receiver = cm.createReceiver(url("tablet"), options, proxyAddress, inbox);
		IbiSender sender = cm.createSender(url("phone"), url("tablet"), options, new Outbox());
		assertEquals(0, sender.send("hello".getBytes()));
		assertEquals(url("phone") + ":hello", inbox.next());
		sender.stop();
		receiver.stop();
	}

	@Test
	public void sendsThroughASocket() throws Exception {
		sendsOneWay(options(CommunicationConstants.MODE_SOCKET), null);
	}

	@Test
	public void sendsThroughDatagrams() throws Exception {
		sendsOneWay(options(CommunicationConstants.MODE_DGRAM), null);
	}

	@Test
	public void sendsThroughTheProxy() throws Exception {
		CommunicationOptions options = options(CommunicationConstants.MODE_PROXY);
		sendsOneWay(options, proxy);
		// a receiver created after the others stopped gets every message
		Inbox inbox = new Inbox();
		cm.createReceiver(url("tablet"), options, proxy, inbox);
		IbiSender sender = cm.createSender(url("phone"), url("tablet"), options, new Outbox());
		for (int i = 0; i < 3; i++)
			assertEquals(0, sender.send(("m" + i).getBytes()));
		for (int i = 0; i < 3; i++)
			assertEquals(url("phone") + ":m" + i, inbox.next());
		// a receiver behind a proxy that opens no connection leaves the sender's stop alone
		assertTrue(NamingManagerImpl.getInstance().registerMappingLoop(url("watch"),
				new java.util.Vector(java.util.Arrays.asList("127.0.0.1")), 1, 1, server.url(StandInServer.REPOSITORY_PATH)));
		sender.addReceivers(new IBIURL[] { url("watch") }, options);
		sender.stop();
	}

	@Test
	public void sendsToSeveralReceivers() throws Exception {
		CommunicationOptions options = options(CommunicationConstants.MODE_SOCKET);
		Inbox tablet = new Inbox();
		Inbox watch = new Inbox();
		cm.createReceiver(url("tablet"), options, null, tablet);
		cm.createReceiver(url("watch"), options, null, watch);
		IbiSender sender = cm.createSender(url("phone"), url("tablet"), options, new Outbox());
		assertEquals(0, sender.addReceivers(new IBIURL[] { url("watch") }, options));
		assertEquals(0, sender.send("both".getBytes()));
		assertEquals(url("phone") + ":both", tablet.next());
		assertEquals(url("phone") + ":both", watch.next());
	}

	@Test
	public void requestsAndResponsesThroughASocket() throws Exception {
		CommunicationOptions options = options(CommunicationConstants.MODE_SOCKET);
		cm.createReceiver(url("tablet"), options, null, new Inbox());
		Outbox outbox = new Outbox();
		IbiSender sender = cm.createSender(url("phone"), url("tablet"), options, outbox);
		assertEquals("olleh", new String(sender.sendRequestResponse("hello".getBytes())));
		assertEquals(0, sender.sendRequest("abc".getBytes()));
		assertEquals(url("tablet") + ":cba", outbox.responses.poll(20, TimeUnit.SECONDS));
		// a second sender from the same IBIURL gets its answers too
		Outbox second = new Outbox();
		assertEquals(0, cm.createSender(url("phone"), url("tablet"), options, second).sendRequest("xyz".getBytes()));
		assertEquals(url("tablet") + ":zyx", second.responses.poll(20, TimeUnit.SECONDS));
		// a sender without listener sends its requests too
		assertEquals(0, cm.createSender(url("phone"), url("tablet"), options, null).sendRequest("x".getBytes()));
		assertEquals(0, sender.stop());
	}

	@Test
	public void requestsAndResponsesThroughTheProxy() throws Exception {
		CommunicationOptions options = options(CommunicationConstants.MODE_PROXY);
		cm.createReceiver(url("tablet"), options, proxy, new Inbox());
		IbiSender sender = cm.createSender(url("phone"), url("tablet"), options, new Outbox());
		assertEquals("olleh", new String(sender.sendRequestResponse("hello".getBytes())));
		assertEquals(0, sender.stop());
		// the response receiver of the sender was stopped with it
		sender = cm.createSender(url("phone"), url("tablet"), options, new Outbox());
		assertEquals("dlrow", new String(sender.sendRequestResponse("world".getBytes())));
		// terminate returns with the proxy receiver live, after the authentication as Sysavex ends them
		AuthenticationManager.terminateInstance();
		CommunicationManagerImpl.terminateInstance();
	}

	private void streams(CommunicationOptions options, String proxyAddress) throws Exception {
		Inbox inbox = new Inbox();
		cm.createStReceiver(url("tv"), options, proxyAddress, inbox);
		IbiStSender sender = cm.createStSender(url("camera"), options, null, new Outbox());
		sender.addReceiver(url("tv"));
		for (int i = 0; i < 3; i++)
			assertEquals(0, sender.send(("frame" + i).getBytes()));
		for (int i = 0; i < 3; i++)
			assertEquals(url("camera") + ":frame" + i, inbox.next());
		sender.stop();
	}

	@Test
	public void streamsThroughASocket() throws Exception {
		streams(options(CommunicationConstants.MODE_SOCKET), null);
	}

	@Test
	public void streamsThroughTheStreamProxy() throws Exception {
		streams(options(CommunicationConstants.MODE_ST_PROXY), proxy);
	}

	@Test
	public void refusesWhatTheCodeChecks() throws Exception {
		try {
			cm.createSender(url("phone"), url("tablet"), options(CommunicationConstants.MODE_ST_PROXY), new Outbox());
			fail("stream mode for a message sender");
		} catch (ConnectionFailedException e) {
		}
		try {
			cm.createSender(url("phone"), url("nobody"), options(CommunicationConstants.MODE_SOCKET), new Outbox());
			fail("unresolved destination");
		} catch (ConnectionFailedException e) {
		}

		Inbox inbox = new Inbox();
		inbox.accept = false;
		cm.createReceiver(url("tablet"), options(CommunicationConstants.MODE_SOCKET), null, inbox);
		Outbox outbox = new Outbox();
		IbiSender sender = cm.createSender(url("phone"), url("tablet"), options(CommunicationConstants.MODE_SOCKET), outbox);
		assertTrue(outbox.status.poll().startsWith("0 Opening connection using"));
		assertEquals(0, sender.send("spam".getBytes()));
		assertNull(inbox.messages.poll(1, TimeUnit.SECONDS));

		// a frame announcing more than it holds ends the stream, whatever its size
		assertNull(org.sysavex.utils.Methods.readMessageWithSize(
				new java.io.ByteArrayInputStream(new byte[] { 127, -1, -1, -1, 1, 2 }), null));
	}
}
