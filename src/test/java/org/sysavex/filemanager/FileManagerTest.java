package org.sysavex.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;
import org.sysavex.utils.IContext;

import android.os.Environment;
import android.webkit.MimeTypeMap;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

	private FileManager fm;

	@Before
	public void setUp() {
		IContext.put("ANDROID_CONTEXT", RuntimeEnvironment.getApplication());
		fm = FileManagerImpl.getInstance();
	}

	@After
	public void tearDown() throws Exception {
		fm.deleteAppData("docs");
		fm.deleteUserContent("docs");
		FileManagerImpl.terminateInstance();
	}

	@Test
	public void appDataFilesAndDirectories() throws Exception {
		assertTrue(fm.createDirectoryAppData("docs"));
		assertFalse(fm.createDirectoryAppData("docs"));
		assertTrue(fm.createDirectoryAppData("docs/old"));
		assertTrue(fm.createFileAppData("docs/a.txt"));
		assertFalse(fm.createFileAppData("docs/a.txt"));
		assertTrue(fm.writeAppData("docs/a.txt", "hello".getBytes()));
		assertTrue(fm.writeAppData("docs/a.txt", " world".getBytes()));
		assertEquals("hello world", new String(fm.readAppData("docs/a.txt")));
		assertEquals("world", new String(fm.readAppData("docs/a.txt", 6, 5)));
		assertEquals(0, fm.readAppData("docs/a.txt", 3, 0).length);
		assertNull(fm.readAppData("docs/a.txt", 6, 50));
		assertTrue(fm.writeAppData("docs/a.txt", "HELLO!".getBytes(), 0, 5));
		assertEquals("HELLO world", new String(fm.readAppData("docs/a.txt")));
		assertEquals(11, fm.getFileSizeAppData("docs/a.txt"));

		assertTrue(fm.copyFileAppData("docs/a.txt", "docs/old/b.txt"));
		assertFalse(fm.copyFileAppData("docs/a.txt", "docs/old/b.txt"));
		assertEquals(new HashSet<String>(Arrays.asList("docs/a.txt", "docs/old/b.txt")),
				new HashSet<Object>(fm.getSubFilesAppData("docs", true)));
		assertEquals(Arrays.asList("docs/a.txt"), fm.getSubFilesAppData("docs", false));
		assertEquals(Arrays.asList("docs/old"), fm.getSubDirsAppData("docs", true));
		assertEquals(22, fm.getDirectorySizeAppData("docs", true));
		assertEquals(11, fm.getDirectorySizeAppData("docs", false));
		assertNull(fm.getSubFilesAppData("nothing", true));

		assertTrue(fm.copyDirectoryAppData("docs", "docs2", true));
		assertTrue(fm.existsAppData("docs2/old/b.txt"));
		assertTrue(fm.deleteAppData("docs2"));
		assertFalse(fm.existsAppData("docs2"));

		assertTrue(fm.renameAppData("docs/old/b.txt", "docs/c.txt"));
		assertFalse(fm.existsAppData("docs/old/b.txt"));
		assertTrue(fm.isDirectoryAppData("docs/old"));
		assertEquals("c.txt", fm.getNameAppData("docs/c.txt"));
		assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "docs/c.txt").getAbsolutePath(),
				fm.getSystemPathAppData("docs/c.txt"));
		assertNull(fm.getSystemPathAppData("docs/none.txt"));
		Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		assertEquals("text/plain", fm.getMimeTypeAppData("docs/c.txt"));
		assertTrue(fm.deleteAppData("docs/c.txt"));
		assertEquals(-1, fm.getLastModifiedAppData("docs/c.txt"));
	}

	@Test
	public void userContentFilesAndStreams() throws Exception {
		assertTrue(fm.createDirectoryUserContent("docs"));
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		IbiOutputStream out = new IbiOutputStream(fm, "docs/data.bin");
		out.write(data, 0, 1000);
		out.write(data, 1000, 2000);
		out.close();
		assertArrayEquals(data, fm.readUserContent("docs/data.bin"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "docs/data.bin").isFile());

		IbiInputStream in = new IbiInputStream(fm, "docs/data.bin");
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		byte[] buf = new byte[700];
		int n;
		while ((n = in.read(buf)) != -1)
			back.write(buf, 0, n);
		assertArrayEquals(data, back.toByteArray());
		assertEquals(-1, in.read());
		in.reset();
		assertEquals(700, in.read(buf));
		assertEquals(100, in.skip(100));
		assertEquals(data[800] & 0xff, in.read());
		assertEquals(2199, in.skip(5000));

		assertTrue(fm.copyFileUserContent("docs/data.bin", "docs/copy.bin"));
		assertEquals(new HashSet<String>(Arrays.asList("docs/copy.bin")),
				new HashSet<Object>(fm.getSubFilesUserContent("docs", "copy.bin", true)));
		assertEquals(2, fm.getSubFilesAndDirsUserContent("docs", true).size());
		assertTrue(fm.deleteUserContent("docs/copy.bin"));
		assertFalse(fm.existsUserContent("docs/copy.bin"));

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 60, 40);
		assertEquals(100 * 4096, fm.getTotalSizeUserContent());
		assertEquals(40 * 4096, fm.getAvailableSizeUserContent());
		assertEquals(60 * 4096, fm.getUsedSizeUserContent());
	}
}
