package org.sysavex.communication.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sysavex.filemanager.FileManager;
import org.sysavex.filemanager.FileManagerImpl;
import org.sysavex.stubs.StandInServer;
import org.sysavex.utils.IContext;

@RunWith(RobolectricTestRunner.class)
public class HTTPDownloadTest {

	private StandInServer server;

	private FileManager fm;

	private final Vector<String> events = new Vector<String>();

	private final HttpDownloadListenner listener = new HttpDownloadListenner() {
		public void downloadBlockReceived(HTTPDownload download) {
		}

		public void downloadCompleted(HTTPDownload download) {
			events.add("completed");
		}

		public void downloadFailed(HTTPDownload download) {
			events.add("failed");
		}
	};

	@Before
	public void setUp() throws Exception {
		IContext.put("ANDROID_CONTEXT", RuntimeEnvironment.getApplication());
		server = new StandInServer(0);
		fm = FileManagerImpl.getInstance();
	}

	@After
	public void tearDown() throws Exception {
		fm.deleteAppData("map.bin");
		server.stop();
		FileManagerImpl.terminateInstance();
	}

	@Test
	public void downloadsIntoAppData() throws Exception {
		byte[] data = new byte[300000];
		new Random(3).nextBytes(data);
		String url = server.offerDownload("map.bin", data);
		HTTPDownload download = new HTTPDownload(listener, fm, url, data.length, "map.bin", false, false);
		assertTrue(download.waitCompleted());
		assertArrayEquals(data, fm.readAppData("map.bin"));
		assertFalse(fm.existsUserContent("map.bin"));
		assertEquals("[completed]", events.toString());
	}

	@Test
	public void aMissingFileFailsAndLeavesNothing() throws Exception {
		HTTPDownload download = new HTTPDownload(listener, fm, server.url(StandInServer.DOWNLOAD_PATH + "none"), 10,
				"map.bin", false, false);
		assertFalse(download.waitCompleted());
		assertFalse(fm.existsAppData("map.bin"));
		assertEquals("[failed]", events.toString());
	}
}
