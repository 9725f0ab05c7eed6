package org.sysavex.sdp.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.sysavex.exceptions.MalformedIbiurlException;

public class IBIURLTest {

	@Test
	public void parsesAndPrintsAnIbiurl() throws Exception {
		IBIURL url = new IBIURL("ibiurl://term:user@domain/app/service/path");
		assertEquals("ibiurl", url.getProtocol());
		assertEquals("term", url.getTermid());
		assertEquals("user@domain", url.getUserid());
		assertEquals("app", url.getAppid());
		assertEquals("service", url.getService());
		assertEquals("path", url.getPath());
		assertTrue(url.isValidIbiurl());
		assertEquals("ibiurl://term:user@domain/app/service/path", url.toString());
	}

	@Test(expected = MalformedIbiurlException.class)
	public void rejectsAnotherProtocol() throws Exception {
		new IBIURL("http://term:user/app/service/path");
	}

	@Test
	public void rejectsMissingParts() throws Exception {
		IBIURL url = new IBIURL("ibiurl://term:user@domain/app/service/path");
		assertFalse(url.fromString("ibiurl://term:user@domain/app"));
		assertFalse(url.fromString("ibiurl://termuser@domain/app/service/path"));
		assertFalse(url.fromString("ibiurl://term:user/app/service/path"));
	}
}
