package org.sysavex.partnership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.partnership.data.Address;
import org.sysavex.partnership.data.Company;
import org.sysavex.partnership.data.Device;
import org.sysavex.partnership.data.Filter;
import org.sysavex.partnership.data.GroupContainer;
import org.sysavex.partnership.data.GroupItem;
import org.sysavex.partnership.data.GroupMembership;
import org.sysavex.partnership.data.Param;
import org.sysavex.partnership.data.PartnershipManagerImpl;
import org.sysavex.partnership.data.Phone;
import org.sysavex.partnership.data.UserProfile;
import org.sysavex.partnership.data.Web;

@RunWith(RobolectricTestRunner.class)
public class PartnershipManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PartnershipManagerImpl pm;

	@Before
	public void setUp() {
		PersistencyStorage.setDatabaseName(tmp.getRoot() + "/pm.neodatis");
		pm = PartnershipManagerImpl.getInstance();
	}

	@After
	public void tearDown() {
		PartnershipManagerImpl.terminateInstance();
	}

	private void restart() {
		PartnershipManagerImpl.terminateInstance();
		pm = PartnershipManagerImpl.getInstance();
	}

	private UserProfile profile(String id, String firstName) throws InvalidParameterException {
		UserProfile up = pm.createUserProfile(id);
		up.setFirstName(firstName);
		up.setLastName("Smith & <Co>");
		Company company = pm.createCompany(id);
		company.setName("Acme");
		Phone officePhone = pm.createPhone(id);
		officePhone.setNumber("+33 1 00");
		company.getPhones().addElement(officePhone);
		up.getUserCompanies().addElement(company);
		Address address = pm.createAddress(id);
		address.setCity("Paris");
		address.setStreet("1 rue de la Paix");
		up.getAddresses().addElement(address);
		Phone phone = pm.createPhone(id);
		phone.setNumber("+33 6 00");
		phone.setCategory(2);
		up.getPhones().addElement(phone);
		Web web = pm.createWeb(id);
		web.setAddress("http://example.org/" + id);
		up.getWebAddresses().addElement(web);
		Device device = pm.createDevice(id);
		device.setModel("phone");
		up.getUserDevices().addElement(device);
		Param param = pm.createParam(id);
		param.setParamName("nick");
		param.setStringValue(firstName.toLowerCase());
		param.setByteArrayValue(new byte[] { 1, 2, 3 });
		up.getParams().addElement(param);
		pm.updateUserProfile(up);
		return up;
	}

	private GroupContainer group(String id, String title, String... childNames) throws InvalidParameterException {
		GroupContainer group = pm.createGroupContainer(id);
		group.setTitle(title);
		GroupItem root = pm.createGroupItem(id);
		root.setItemName("root");
		for (String name : childNames) {
			GroupItem child = pm.createGroupItem(id);
			child.setItemName(name);
			root.getChildItems().addElement(child);
		}
		pm.updateGroup(group, root);
		return pm.getGroup(id);
	}

	private static Set<String> oids(Vector objects) {
		Set<String> res = new HashSet<String>();
		for (Object o : objects)
			res.add(o instanceof GroupContainer ? ((GroupContainer) o).getOid()
					: o instanceof UserProfile ? ((UserProfile) o).getOid() : ((GroupMembership) o).getOid());
		return res;
	}

	@Test
	public void profilesSurviveARestart() throws Exception {
		UserProfile ann = profile("ann", "Ann");
		UserProfile bob = profile("bob", "Bob");
		bob.setFirstName("Robert");
		pm.updateUserProfile(bob);
		pm.setActivePersonalProfile("ann");
		restart();

		assertEquals(ann, pm.getUserProfile("ann"));
		assertEquals(bob, pm.getUserProfile("bob"));
		assertEquals("Robert", pm.getUserProfile("bob").getFirstName());
		assertEquals("Paris", ((Address) pm.getUserProfile("ann").getAddresses().elementAt(0)).getCity());
		assertEquals("ann", pm.getActivePersonalProfile().getOid());

		pm.deleteUserProfile("bob");
		restart();
		try {
			pm.getUserProfile("bob");
			fail();
		} catch (InvalidParameterException e) {
		}
		assertEquals(ann, pm.getUserProfile("ann"));
	}

	@Test
	public void groupsAndTheirItemTrees() throws Exception {
		group("Friends", "My friends", "close", "far");
		group("Work", "Colleagues");
		restart();

		assertEquals(new HashSet<String>(java.util.Arrays.asList("Contact", "Friends", "Work")), oids(pm.getGroups()));
		assertEquals("My friends", pm.getGroup("Friends").getTitle());
		GroupItem root = pm.getGroupRootItem("Friends");
		assertEquals(2, root.getChildItems().size());
		assertEquals("far", ((GroupItem) root.getChildItems().elementAt(1)).getItemName());

		GroupContainer work = pm.getGroup("Work");
		work.setTitle("Office");
		pm.updateGroup(work);
		pm.deleteGroup("Friends");
		restart();
		assertEquals("Office", pm.getGroup("Work").getTitle());
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Contact", "Work")), oids(pm.getGroups()));
	}

	@Test
	public void membershipsMembersAndPartners() throws Exception {
		profile("ann", "Ann");
		profile("bob", "Bob");
		pm.setActivePersonalProfile("ann");
		group("Friends", "My friends");
		pm.updateMembership(pm.createGroupMembership("ann", "Friends"));
		GroupMembership bobIn = pm.createGroupMembership("bob", "Friends");
		pm.updateMembership(bobIn);
		bobIn.setCreationDate(42);
		pm.updateMembership(bobIn);
		restart();

		assertEquals(42, pm.getMembership("bob", "Friends").getCreationDate());
		assertEquals(2, pm.getGroupMemberships("Friends").size());
		assertEquals(2, pm.getUserMemberships("bob").size()); // Contact and Friends
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Contact", "Friends")), oids(pm.getUserGroups("bob")));
		assertEquals(new HashSet<String>(java.util.Arrays.asList("ann", "bob")), oids(pm.getMembers("Friends")));
		assertEquals(new HashSet<String>(java.util.Arrays.asList("bob")), oids(pm.getPartners("Friends")));
	}

	@Test
	public void filtersLeaveOutWhatTheyExclude() throws Exception {
		UserProfile ann = profile("ann", "Ann");
		profile("bob", "Bob");
		Filter filter = pm.createFilter("colleagues", ann);
		String homeAddress = ((Address) ann.getAddresses().elementAt(0)).getOid();
		String nick = ((Param) ann.getParams().elementAt(0)).getOid();
		filter.getOids().remove(homeAddress);
		filter.getOids().remove(nick);
		pm.updateFilter(filter);
		pm.setFilterForPartner("bob", "colleagues");
		restart();

		Filter stored = pm.getFilterForPartner("bob");
		assertFalse(stored.getOids().contains(homeAddress));
		Filter copy = pm.createFilter("all", ann);
		copy.clone(stored);
		assertEquals(stored.getOids(), copy.getOids());
		UserProfile shared = pm.importUserProfile(pm.exportFilteredUserProfile(stored));
		assertEquals(0, shared.getAddresses().size());
		assertEquals(0, shared.getParams().size());
		assertEquals(1, shared.getPhones().size());
		assertEquals(1, pm.getUserProfile("ann").getAddresses().size());

		pm.setFilterForPartner("ann", "colleagues");
		pm.unsetFilterForPartner("bob");
		restart();
		try {
			pm.getFilterForPartner("bob");
			fail();
		} catch (InvalidParameterException e) {
		}

		pm.deleteFilter(stored);
		assertEquals(0, pm.getFilters().size());
		try {
			pm.getFilterForPartner("ann");
			fail();
		} catch (InvalidParameterException e) {
		}
	}

	@Test
	public void xmlExportImportsBackEqual() throws Exception {
		UserProfile ann = profile("ann", "Ann");
		GroupContainer friends = group("Friends", "My friends", "close");
		GroupMembership member = pm.createGroupMembership("ann", "Friends");
		pm.updateMembership(member);
		GroupItem root = pm.getGroupRootItem("Friends");

		assertEquals(ann, pm.importUserProfile(pm.exportUserProfile(ann)));
		assertEquals(friends, pm.importGroup(pm.exportGroup(friends)));
		assertEquals(member, pm.importMembership(pm.exportMembership(member)));
		assertEquals(root, pm.importGroupItem(pm.exportGroupItem(root)));
	}

	@Test
	public void deleteAllRestoresTheDefaults() throws Exception {
		profile("ann", "Ann");
		pm.setActivePersonalProfile("ann");
		group("Friends", "My friends");
		pm.deleteAll();
		restart();

		assertEquals(new HashSet<String>(java.util.Arrays.asList("Contact")), oids(pm.getGroups()));
		assertTrue(pm.getActivePersonalProfile().getOid().startsWith("DefaultUser_"));
		assertNotEquals("ann", pm.getActivePersonalProfile().getOid());
	}

	@Test
	public void invalidIdsAreRejected() throws Exception {
		for (String id : new String[] { "a b", "x/y", null }) {
			try {
				pm.createUserProfile(id);
				fail(id);
			} catch (InvalidParameterException e) {
			}
		}
		try {
			pm.getGroup("nothing");
			fail();
		} catch (InvalidParameterException e) {
		}
		profile("ann", "Ann");
		group("Friends", "My friends");
		try {
			pm.createUserProfile("ann");
			fail("existing user");
		} catch (InvalidParameterException e) {
		}
		try {
			pm.createGroupContainer("Friends");
			fail("existing group");
		} catch (InvalidParameterException e) {
		}
	}
}
