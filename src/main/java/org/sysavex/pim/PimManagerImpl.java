/*
 * Gives the rest of the program one shared entry point to calendar, contact, address book,
 * telephony, SMS and email functions of the platform. On first use, getInstance builds the single
 * instance, whose constructor loads the platform implementation by class name through reflection.
 * Every other public method passes its arguments straight to that object and returns its result
 * unchanged. Nothing is cached or checked here, so return values, exceptions and the thread
 * behaviour of each operation come from the loaded class.
 */
package org.sysavex.pim;

import java.util.Vector;

import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiGroup;
import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class PimManagerImpl implements PimManager {
	// LOG
	private static final IbiLoggerInterface LOG = Log.getLog(PimManagerImpl.class.getName());

	// Singleton stuff
	private static PimManagerImpl singleton = null;

	/**
	 * Synchronized so two threads calling at once cannot each build an instance. If construction
	 * throws, singleton stays null and the next call repeats the class lookup.
	 */
	public static synchronized PimManagerImpl getInstance() {
		if (singleton == null) {
			singleton = new PimManagerImpl();
		}
		return singleton;
	}

	//
	// Native PimManager
	//

	private PimManager nativePimManager;

	private PimManagerImpl() {
		try {
			// Class.newInstance needs a public no-argument constructor on the named class; a class
			// that exists but does not implement PimManager fails the cast with a
			// ClassCastException, which none of the catch blocks below handles, so it passes to
			// the caller.
			this.nativePimManager = (PimManager)Class.forName("org.sysavex.platform.pim.NativePimManager").newInstance();
		} catch (final InstantiationException e) {
			// Each of the three reflection failures is reported as the same NullPointerException
			// with the same message, and the original exception is not attached.
			throw new NullPointerException("No native class for PimManager");
		} catch (final IllegalAccessException e) {
			throw new NullPointerException("No native class for PimManager");
		} catch (final ClassNotFoundException e) {
			throw new NullPointerException("No native class for PimManager");
		}
	}

	//
	// Telephony Manager
	//

	public void callNumber(String number) throws Exception {
		// Exceptions from the native layer reach the caller as thrown; the same holds for every
		// forwarding method below.
		this.nativePimManager.callNumber(number);
	}

	//
	// SMS Manager
	//

	public boolean isSilentSMSSupported() {
		// The answer comes from the native implementation; this class does not consult it before
		// the matching silent or interactive send method is called.
		return this.nativePimManager.isSilentSMSSupported();
	}

	public boolean isInteractiveSMSSupported() {
		return this.nativePimManager.isInteractiveSMSSupported();
	}

	//
	// Email Manager
	//

	public boolean isSilentEmailSupported() {
		return this.nativePimManager.isSilentEmailSupported();
	}

	public boolean isInteractiveEmailSupported() {
		return this.nativePimManager.isInteractiveEmailSupported();
	}

	//
	// Calendar Manager
	//
	public boolean isCalendarCreationSupported() throws Exception {
		// Unlike the SMS and email support checks, this one is declared to throw Exception, so
		// callers must handle it.
		return this.nativePimManager.isCalendarCreationSupported();
	}

	public String createCalendar(IbiCalendar calendar) throws Exception {
		return this.nativePimManager.createCalendar(calendar);
	}

	public IbiCalendar getCalendar(String calendarId) throws Exception {
		return this.nativePimManager.getCalendar(calendarId);
	}

	public boolean deleteCalendar(String calendarid) throws Exception {
		return this.nativePimManager.deleteCalendar(calendarid);
	}

	public String createEvent(IbiEvent ibieventObj, String calendarId) throws Exception {
		return this.nativePimManager.createEvent(ibieventObj, calendarId);
	}

	public boolean deleteEvent(String eventID, String calendarId) throws Exception {
		return this.nativePimManager.deleteEvent(eventID, calendarId);
	}

	public IbiEvent getEvent(String eventID, String calendarId) throws Exception {
		return this.nativePimManager.getEvent(eventID, calendarId);
	}

	public Vector getEventsBetween(long startDate, long endDate, String calendarId) throws Exception {
		// The start and end values are passed through as given; no range check such as start
		// before end happens here.
		return this.nativePimManager.getEventsBetween(startDate, endDate, calendarId);
	}

	public boolean updateEvent(IbiEvent ibieventObj, String calendarId) throws Exception {
		return this.nativePimManager.updateEvent(ibieventObj, calendarId);
	}

	public String[] getCalendarsId() throws Exception {
		return this.nativePimManager.getCalendarsId();
	}

	//
	// SMS Manager
	//

	public void sendSMSInteractive(SMSContent smsContentObj) throws Exception {
		this.nativePimManager.sendSMSInteractive(smsContentObj);
	}

	public void sendSMSSilent(SMSContent smsContentObj) throws Exception {
		this.nativePimManager.sendSMSSilent(smsContentObj);
	}

	public void sendSMS(SMSContent smsContentObj) throws Exception {
		// Which mode the plain send uses, silent or interactive, is left to the native
		// implementation.
		this.nativePimManager.sendSMS(smsContentObj);
	}

	//
	// Email Manager
	//

	public void sendEmailInteractive(EmailContent emailObj) throws Exception {
		this.nativePimManager.sendEmailInteractive(emailObj);
	}

	public void sendEmailSilent(EmailContent emailObj) throws Exception {
		this.nativePimManager.sendEmailSilent(emailObj);
	}

	public void sendEmail(EmailContent emailObj) throws Exception {
		this.nativePimManager.sendEmail(emailObj);
	}

	public String createContact(IbiContact contactObj) throws Exception {
		return this.nativePimManager.createContact(contactObj);
	}

	public String createGroup(IbiGroup groupObj) throws Exception {
		return this.nativePimManager.createGroup(groupObj);
	}

	public boolean addContactToGroup(String groupID, String contactID) throws Exception {
		return this.nativePimManager.addContactToGroup(groupID, contactID);
	}

	public boolean deleteGroup(String groupID) throws Exception {
		return this.nativePimManager.deleteGroup(groupID);
	}

	public boolean deleteContact(String contactID) throws Exception {
		return this.nativePimManager.deleteContact(contactID);
	}

	public boolean deleteContactFromGroup(String groupID, String contactID) throws Exception {
		return this.nativePimManager.deleteContactFromGroup(groupID, contactID);
	}

	public boolean updateContact(IbiContact contactObj) throws Exception {
		return this.nativePimManager.updateContact(contactObj);
	}

	public boolean updateGroup(IbiGroup groupObj) throws Exception {
		return this.nativePimManager.updateGroup(groupObj);
	}

	public Vector getAllGroups() throws Exception {
		return this.nativePimManager.getAllGroups();
	}

	public Vector getAllContacts() throws Exception {
		return this.nativePimManager.getAllContacts();
	}

	public Vector getSysavexContacts() throws Exception {
		return this.nativePimManager.getSysavexContacts();
	}

	public Vector getContactsFromGroup(String groupID) throws Exception {
		return this.nativePimManager.getContactsFromGroup(groupID);
	}

	public IbiContact getContact(String contactID) throws Exception {
		return this.nativePimManager.getContact(contactID);
	}

	public IbiGroup getGroup(String groupID) throws Exception {
		return this.nativePimManager.getGroup(groupID);
	}

}
