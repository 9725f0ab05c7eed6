package org.sysavex.pim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.sysavex.platform.addressbook.AndroidIbiGroup;
import org.sysavex.platform.addressbook.data.AddressType;
import org.sysavex.platform.addressbook.data.EmailType;
import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiContactAddress;
import org.sysavex.platform.addressbook.data.IbiContactNative;
import org.sysavex.platform.addressbook.data.IbiGroup;
import org.sysavex.platform.addressbook.data.PhoneType;
import org.sysavex.platform.calendar.data.Color;
import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;
import org.sysavex.stubs.CalendarProviderStub;
import org.sysavex.stubs.ContactsProviderStub;
import org.sysavex.utils.IContext;

import android.app.Application;
import android.content.Intent;

/** Runs on the contacts and calendar provider stand-ins */
@RunWith(RobolectricTestRunner.class)
public class PimManagerTest {

	/** a time on a whole minute, as events keep them */
	private static final long T0 = 999999960000L;

	private PimManager pim;

	@Before
	public void setUp() {
		IContext.put("ANDROID_CONTEXT", RuntimeEnvironment.getApplication());
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		pim = PimManagerImpl.getInstance();
	}

	private static IbiContactNative contact(String first, String last, String mobile, String email, String city) {
		IbiContactNative c = new IbiContactNative();
		c.setFirstName(first);
		c.setLastName(last);
		c.getPhoneNumbers().put(PhoneType.MOBILE, mobile);
		c.getPhoneNumbers().put(PhoneType.WORK, "+33 1 00 00 00 00");
		c.getPhoneNumbers().put(PhoneType.FAX, "+33 1 00 00 00 01");
		c.getPhoneNumbers().put(PhoneType.OTHER, "+33 9 00");
		c.getEmailIds().put(EmailType.HOME, email);
		IbiContactAddress home = new IbiContactAddress();
		home.setStreet("1 rue de la Paix");
		home.setCity(city);
		home.setZipcode("75002");
		home.setCountry("France");
		c.getAddresses().put(AddressType.HOME, home);
		c.setURL("http://example.org/" + first);
		return c;
	}

	private static Set<String> names(Vector contacts) {
		Set<String> res = new HashSet<String>();
		for (Object c : contacts)
			res.add(((IbiContact) c).getFirstName());
		return res;
	}

	@Test
	public void addressBookContactsAndGroups() throws Exception {
		String ann = pim.createContact(contact("Ann", "Lee", "+33 6 11", "ann@home.example", "Paris"));
		String bob = pim.createContact(contact("Bob", "Ray", "+33 6 22", "bob@home.example", "Lyon"));

		IbiContact read = pim.getContact(ann);
		assertEquals(ann, read.getUID());
		assertEquals("Ann", read.getFirstName());
		assertEquals("Lee", read.getLastName());
		assertEquals("+33 6 11", read.getPhoneNumbers().get(PhoneType.MOBILE));
		assertEquals("+33 1 00 00 00 00", read.getPhoneNumbers().get(PhoneType.WORK));
		assertEquals("+33 1 00 00 00 01", read.getPhoneNumbers().get(PhoneType.FAX));
		assertEquals("+33 9 00", read.getPhoneNumbers().get(PhoneType.OTHER));
		assertEquals("ann@home.example", read.getEmailIds().get(EmailType.HOME));
		IbiContactAddress address = (IbiContactAddress) read.getAddresses().get(AddressType.HOME);
		assertEquals("Paris", address.getCity());
		assertEquals("1 rue de la Paix", address.getStreet());
		assertEquals("75002", address.getZipcode());
		assertEquals("http://example.org/Ann", read.getURL());
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Ann", "Bob")), names(pim.getAllContacts()));

		read.setFirstName("Anna");
		read.getPhoneNumbers().put(PhoneType.MOBILE, "+33 6 99");
		assertTrue(pim.updateContact(read));
		read = pim.getContact(ann);
		assertEquals("Anna", read.getFirstName());
		assertEquals("+33 6 99", read.getPhoneNumbers().get(PhoneType.MOBILE));

		IbiGroup friends = new AndroidIbiGroup();
		friends.setGroupName("friends");
		friends.setGroupContacts(new Vector());
		friends.getGroupContacts().add(pim.getContact(ann));
		String groupId = pim.createGroup(friends);
		assertTrue(pim.addContactToGroup(groupId, bob));
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Anna", "Bob")), names(pim.getContactsFromGroup(groupId)));
		assertEquals("friends", pim.getGroup(groupId).getGroupName());

		// a phone number equal to the group id is no membership
		String cy = pim.createContact(contact("Cy", "Po", groupId, "cy@home.example", "Nice"));
		IbiGroup renamed = pim.getGroup(groupId);
		renamed.setGroupName("close friends");
		assertTrue(pim.updateGroup(renamed));
		assertEquals(groupId, pim.getContact(cy).getPhoneNumbers().get(PhoneType.MOBILE));
		assertTrue(pim.deleteContact(cy));
		assertEquals(1, pim.getAllGroups().size());
		assertEquals("close friends", ((IbiGroup) pim.getAllGroups().get(0)).getGroupName());

		assertTrue(pim.deleteContactFromGroup(groupId, bob));
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Anna")), names(pim.getContactsFromGroup(groupId)));
		assertTrue(pim.deleteGroup(groupId));
		assertEquals(0, pim.getAllGroups().size());

		assertTrue(pim.deleteContact(bob));
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Anna")), names(pim.getAllContacts()));

		// a contact whose raw contact has another id is read from its raw contact
		android.content.ContentValues aggregate = new android.content.ContentValues();
		aggregate.put(android.provider.ContactsContract.RawContacts.CONTACT_ID, 70);
		RuntimeEnvironment.getApplication().getContentResolver().update(android.provider.ContactsContract.RawContacts.CONTENT_URI,
				aggregate, null, null);
		assertEquals(new HashSet<String>(java.util.Arrays.asList("Anna")), names(pim.getAllContacts()));
	}

	@Test
	public void calendarAndEvents() throws Exception {
		IbiCalendar work = new IbiCalendar();
		work.setTitle("Work");
		work.setCalendarColor(new Color(10, 20, 30, 255));
		String calendarId = pim.createCalendar(work);
		assertArrayEquals(new String[] { calendarId }, pim.getCalendarsId());
		assertEquals("Work", pim.getCalendar(calendarId).getTitle());
		assertEquals(0xff0a141e, pim.getCalendar(calendarId).getCalendarColor().hashCode());

		IbiEvent meeting = new IbiEvent();
		meeting.setTitle("Meeting");
		meeting.setLocation("Room 1");
		meeting.setNotes("budget");
		meeting.setDate(T0, T0 + 3600000, false);
		Vector alarms = new Vector();
		alarms.add(Long.valueOf(T0 - 15 * 60000));
		meeting.setAlarms(alarms);
		String meetingId = pim.createEvent(meeting, calendarId);
		IbiEvent lunch = new IbiEvent();
		lunch.setTitle("Lunch");
		lunch.setDate(T0 + 10000000000L, T0 + 10003600000L, false);
		pim.createEvent(lunch, calendarId);

		IbiEvent read = pim.getEvent(meetingId, calendarId);
		assertEquals("Meeting", read.getTitle());
		assertEquals("Room 1", read.getLocation());
		assertEquals("budget", read.getNotes());
		assertEquals(Long.valueOf(T0), read.getStartDate());
		assertEquals(Long.valueOf(T0 + 3600000), read.getEndDate());
		assertEquals(meeting.getAlarms(), read.getAlarms());

		read.setTitle("Budget meeting");
		read.setDate(T0 + 20000000000L, T0 + 20003600000L, false);
		assertTrue(pim.updateEvent(read, calendarId));
		assertEquals("Budget meeting", pim.getEvent(meetingId, calendarId).getTitle());

		Vector between = pim.getEventsBetween(T0, T0 + 15000000000L, calendarId);
		assertEquals(1, between.size());
		assertEquals("Lunch", ((IbiEvent) between.get(0)).getTitle());
		assertEquals(2, pim.getEventsBetween(0, 2000000000000L, calendarId).size());

		assertTrue(pim.deleteEvent(meetingId, calendarId));
		assertNull(pim.getEvent(meetingId, calendarId));
		assertTrue(pim.deleteCalendar(calendarId));
		assertEquals(0, pim.getCalendarsId().length);
	}

	@Test
	public void messagesAndCallsStartTheirActivities() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SMSContent sms = new SMSContent();
		sms.setDestination("+33611");
		sms.setBody("see you");
		pim.sendSMS(sms);
		Intent chooser = Shadows.shadowOf(app).getNextStartedActivity();
		Intent smsIntent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, smsIntent.getAction());
		assertEquals("smsto:+33611", smsIntent.getDataString());
		assertEquals("see you", smsIntent.getStringExtra("sms_body"));

		EmailContent mail = new EmailContent();
		mail.setDestinations(new String[] { "bob@home.example" });
		mail.setSubject("hello");
		mail.setBody("body");
		mail.setBCC(new String[] { "eve@home.example" });
		mail.setAttachments(new String[] { "/sdcard/a.jpg", "/sdcard/b.pdf" });
		pim.sendEmailInteractive(mail);
		Intent mailIntent = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mailIntent.getAction());
		assertArrayEquals(new String[] { "bob@home.example" }, mailIntent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "eve@home.example" }, mailIntent.getStringArrayExtra(Intent.EXTRA_BCC));
		assertEquals(2, mailIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertEquals("hello", mailIntent.getStringExtra(Intent.EXTRA_SUBJECT));
		mail.setAttachments(null);
		pim.sendEmailInteractive(mail);
		mailIntent = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mailIntent.getAction());

		pim.callNumber("+33622");
		Intent dial = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+33622", dial.getDataString());
		assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		try {
			pim.sendSMSSilent(sms);
			fail();
		} catch (Exception e) {
			assertEquals("Not supported yet", e.getMessage());
		}
	}

	@Test
	public void errorsTheCodeChecks() throws Exception {
		try {
			pim.getContact("12");
			fail("malformed id");
		} catch (Exception e) {
		}
		try {
			pim.getGroup("99");
			fail("unknown group");
		} catch (Exception e) {
		}
		try {
			pim.sendEmail(null);
			fail("null e-mail");
		} catch (Exception e) {
		}
		IContext.init();
		try {
			pim.getAllContacts();
			fail("no context");
		} catch (Exception e) {
			assertEquals("No android activity set", e.getMessage());
		}
	}
}
