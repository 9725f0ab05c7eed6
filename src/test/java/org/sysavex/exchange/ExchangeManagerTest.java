package org.sysavex.exchange;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.communication.common.CommunicationManagerImpl;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.filemanager.FileManager;
import org.sysavex.filemanager.FileManagerImpl;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.utils.IContext;

import android.os.Environment;

/**
 * A sender and a receiver in one JVM, through sockets on the loopback network
 * of the README's test command
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeManagerTest {

	private FileManager fm;

	private ExchangeManager em;

	private IBIURL receiverUrl;

	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private final Vector<ExchangeSession> received = new Vector<ExchangeSession>();

	private boolean accept = true;

	/** what the sender does when a block is sent */
	private Runnable onBlockSent;

	private final ExchangeReceiverListener receiverListener = new ExchangeReceiverListener() {
		public boolean exchangeDoAccept(ExchangeSession session) {
			return accept;
		}

		public void exchangeRcvCompleted(ExchangeSession session) {
			received.add(session);
			events.add("received");
		}

		public void exchangeRcvInterrupted(ExchangeSession session) {
		}

		public void exchangeRcvAborted(ExchangeSession session) {
			events.add("receiver aborted");
		}

		public void exchangeRcvPaused(ExchangeSession session) {
		}

		public void exchangeBlockReceived(ExchangeSession session) {
		}
	};

	private final ExchangeSenderListener senderListener = new ExchangeSenderListener() {
		public void exchangeSndAborted(ExchangeSession session) {
			events.add("sender aborted");
		}

		public void exchangeRefused(ExchangeSession session) {
			events.add("refused");
		}

		public void exchangeAccepted(ExchangeSession session) {
		}

		public void exchangeSndCompleted(ExchangeSession session) {
			events.add("sent");
		}

		public void exchangeSndInterrupted(ExchangeSession session) {
		}

		public void exchangeSndPaused(ExchangeSession session) {
			events.add("paused");
		}

		public void exchangeSndResumed(ExchangeSession session) {
			events.add("resumed");
		}

		public void exchangeBlockSent(ExchangeSession session) {
			Runnable action = onBlockSent;
			onBlockSent = null;
			if (action != null)
				action.run();
		}
	};

	@Before
	public void setUp() throws Exception {
		IContext.put("ANDROID_CONTEXT", RuntimeEnvironment.getApplication());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		AuthenticationManager.getInstance().setUserLogin("bob@home");
		AuthenticationManager.getInstance().setUserPassword("secret");
		NamingManagerImpl.setDefaultScopeMode(DiscoveryManager.SDP_SCOPE_LOCAL);
		fm = FileManagerImpl.getInstance();
		em = ExchangeManagerImpl.getInstance(fm);
		em.init(null, new CommunicationMode(CommunicationConstants.MODE_SOCKET), "phone", "bob@home");
		receiverUrl = new IBIURL("ibiurl://tablet:bob@home/sysavex/exchange/inbox");
		em.createExchangeReceiver(receiverUrl, "inbox/", receiverListener);
	}

	@After
	public void tearDown() throws Exception {
		fm.deleteUserContent("inbox");
		fm.deleteUserContent("outbox");
		fm.deleteAppData("exchRcvTable.xml");
		ExchangeManagerImpl.terminateInstance();
		CommunicationManagerImpl.terminateInstance();
		NamingManagerImpl.terminateInstane();
		DiscoveryManagerImpl.terminateInstance();
		AuthenticationManager.terminateInstance();
		FileManagerImpl.terminateInstance();
	}

	private byte[] song() throws Exception {
		byte[] data = new byte[250000];
		new Random(7).nextBytes(data);
		fm.createDirectoryUserContent("outbox");
		fm.writeUserContent("outbox/song.mp3", data);
		return data;
	}

	private String next() throws InterruptedException {
		return events.poll(20, TimeUnit.SECONDS);
	}

	@Test
	public void sendsAFileWithItsMetadata() throws Exception {
		byte[] data = song();
		Hashtable meta = new Hashtable();
		Vector artists = new Vector();
		artists.add("Ann & Bob");
		meta.put("artist", artists);
		em.createExchangeSender(receiverUrl, senderListener).sendFileWithMetadata("outbox/song.mp3", new MetaDataList(meta));

		assertEquals("received", next());
		assertEquals("sent", next());
		assertArrayEquals(data, fm.readUserContent("inbox/song.mp3"));
		assertEquals(3, received.get(0).getTotalNoOfBlocks());
		assertEquals(artists, received.get(0).getMetaData().getMetaData().get("artist"));

		// a name already there is received as a copy, whatever its extension
		fm.writeUserContent("outbox/notes.text", "new".getBytes());
		fm.writeUserContent("inbox/notes.text", "old".getBytes());
		em.createExchangeSender(receiverUrl, senderListener).sendFile("outbox/notes.text");
		assertEquals("received", next());
		assertEquals("sent", next());
		assertArrayEquals("new".getBytes(), fm.readUserContent("inbox/notes-copy1.text"));
	}

	@Test
	public void aRefusedTransferIsReported() throws Exception {
		// a table file that can't be read gives an empty table
		fm.writeAppData("exchRcvTable.xml", "<broken".getBytes());
		ExchangeManagerImpl.terminateInstance();
		em = ExchangeManagerImpl.getInstance(fm);
		em.init(null, new CommunicationMode(CommunicationConstants.MODE_SOCKET), "phone", "bob@home");
		song();
		accept = false;
		em.createExchangeSender(receiverUrl, senderListener).sendFile("outbox/song.mp3");
		assertEquals("receiver aborted", next());
		assertEquals("refused", next());
		assertFalse(fm.existsUserContent("inbox/song.mp3"));
	}

	@Test
	public void aPausedTransferResumesAndACancelledOneStops() throws Exception {
		byte[] data = song();
		final ExchangeSender sender = em.createExchangeSender(receiverUrl, senderListener);
		onBlockSent = new Runnable() {
			public void run() {
				try {
					sender.pauseExchange();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		sender.sendFile("outbox/song.mp3");
		assertEquals("paused", next());
		assertEquals(100000, fm.getFileSizeUserContent("inbox/song.mp3"));
		sender.resumeExchange();
		assertEquals("resumed", next());
		assertEquals("received", next());
		assertEquals("sent", next());
		assertArrayEquals(data, fm.readUserContent("inbox/song.mp3"));

		fm.deleteUserContent("inbox/song.mp3");
		final ExchangeSender second = em.createExchangeSender(receiverUrl, senderListener);
		onBlockSent = new Runnable() {
			public void run() {
				try {
					second.pauseExchange();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		second.sendFile("outbox/song.mp3");
		assertEquals("paused", next());
		second.cancelExchange();
		assertEquals("receiver aborted", next());
		assertEquals("sender aborted", next());
		assertFalse(fm.existsUserContent("inbox/song.mp3"));
		assertTrue(events.isEmpty());
	}
}
