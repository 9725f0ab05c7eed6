package org.sysavex.sdp.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;

public class DiscoveryStoreTest {

	private DiscoveryStore store;

	static ResourceDescription printer(String name, String colour) {
		ResourceDescription res = new ResourceDescription();
		res.setResName(name);
		res.setResType("printer");
		res.setOwner("bob");
		res.setVersion(2);
		res.setParams(new ResourceParam[] { new ResourceParam("colour", colour), new ResourceParam("floor", "1 & 2") });
		return res;
	}

	@Before
	public void setUp() {
		store = new DiscoveryStore("test", 60);
		store.init();
	}

	@After
	public void tearDown() {
		store.cancel();
	}

	@Test
	public void descriptionSurvivesXml() {
		ResourceDescription res = printer("hall <1>", "red");
		res.setUID("uid-1");
		ResourceDescription back = new ResourceDescription();
		assertTrue(DiscoveryUtils.loadFromXML(back, DiscoveryUtils.toXmlString(res)));
		assertEquals("uid-1", back.getUID());
		assertEquals("hall <1>", back.getResName());
		assertEquals("printer", back.getResType());
		assertEquals("bob", back.getOwner());
		assertEquals(2, back.getVersion());
		assertEquals(2, back.getParams().length);
		assertEquals("red", back.paramValue("colour"));
		assertEquals("1 & 2", back.paramValue("floor"));
	}

	@Test
	public void findsByWildcardAndParams() {
		assertNotNull(store.addResource("bob", printer("hall", "red"), 60, true, false));
		assertNotNull(store.addResource("bob", printer("office", "black"), 60, true, false));

		ResourceDescription any = new ResourceDescription();
		any.setResName("*");
		any.setResType("printer");
		assertEquals(2, store.getMatchingResources(any, 1, true).size());

		ResourceDescription red = new ResourceDescription();
		red.setParams(new ResourceParam[] { new ResourceParam("colour", "red") });
		Vector found = store.getMatchingResources(red, 1, true);
		assertEquals(1, found.size());
		assertEquals("hall", ((ResourceDescription) found.elementAt(0)).getResName());

		ResourceDescription none = new ResourceDescription();
		none.setResType("scanner");
		assertEquals(0, store.getMatchingResources(none, 1, true).size());
	}
}
