package org.sysavex.platform.pim;

import java.util.Vector;

import org.sysavex.pim.PimManager;
import org.sysavex.platform.addressbook.AddressBookNativeAndroid;
import org.sysavex.platform.addressbook.data.IbiContact;
import org.sysavex.platform.addressbook.data.IbiGroup;
import org.sysavex.platform.calendar.CalendarNativeAndroid;
import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.platform.contact.ContactNativeAndroid;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;

/**
 * PimManager built on three Android managers created in the constructor. Calendar calls go to
 * CalendarNativeAndroid; SMS, email and dialling go to ContactNativeAndroid; contacts and groups
 * go to AddressBookNativeAndroid. Every method forwards its arguments unchanged and lets
 * exceptions propagate.
 */
public class NativePimManager implements PimManager {

	ContactNativeAndroid contactMgr;
	AddressBookNativeAndroid addressMgr;
	CalendarNativeAndroid calMgr;
	
	/**
	 * Creating ContactNativeAndroid reads and parses the Android API level once, here.
	 */
	public NativePimManager() {
		contactMgr=new ContactNativeAndroid();
		addressMgr=new AddressBookNativeAndroid();
		calMgr=new CalendarNativeAndroid();
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#isCalendarCreationSupported()
	 */
	@Override
	public boolean isCalendarCreationSupported() throws Exception {
		// Calendar methods below pass ids and IbiCalendar/IbiEvent objects through as given and
		// return calMgr's results directly.
		return this.calMgr.isCalendarCreationSupported();
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#createCalendar(org.sysavex.platform.calendar.data.IbiCalendar)
	 */
	@Override
	public String createCalendar(IbiCalendar calendar) throws Exception{
		return this.calMgr.createCalendar(calendar);
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#deleteCalendar(java.lang.String)
	 */
	@Override
	public boolean deleteCalendar(String calendarid) throws Exception{
		return this.calMgr.deleteCalendar(calendarid);
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#createEvent(org.sysavex.platform.calendar.data.IbiEvent, java.lang.String)
	 */
	@Override
	public String createEvent(IbiEvent ibieventObj, String calendarId) throws Exception {
		return this.calMgr.createEvent(ibieventObj, calendarId);
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#deleteEvent(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean deleteEvent(String eventID, String calendarId) throws Exception {
		return this.calMgr.deleteEvent(eventID, calendarId);
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getEvent(java.lang.String, java.lang.String)
	 */
	@Override
	public IbiEvent getEvent(String eventID, String calendarId) throws Exception {
		return this.calMgr.getEvent(eventID, calendarId);
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getEventsBetween(long, long, java.lang.String)
	 */
	@Override
	public Vector getEventsBetween(long startDate, long endDate, String calendarId) throws Exception {
		// startDate and endDate are forwarded as given, with no ordering check or swap in this
		// class.
		return this.calMgr.getEventsBetween(startDate, endDate, calendarId);
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#updateEvent(org.sysavex.platform.calendar.data.IbiEvent, java.lang.String)
	 */
	@Override
	public boolean updateEvent(IbiEvent ibieventObj, String calendarId) throws Exception {
		return this.calMgr.updateEvent(ibieventObj, calendarId);
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getCalendarsId()
	 */
	@Override
	public String[] getCalendarsId() throws Exception {
		return this.calMgr.getCalendarsId();
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getCalendar(java.lang.String)
	 */
	@Override
	public IbiCalendar getCalendar(String calendarId) throws Exception {
		return this.calMgr.getCalendar(calendarId);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#isSilentSMSSupported()
	 */
	@Override
	public boolean isSilentSMSSupported() {
		// Always false as shown, so sendSMS always takes the interactive path.
		return this.contactMgr.isSilentSMSSupported();
	}
	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#isInteractiveSMSSupported()
	 */
	@Override
	public boolean isInteractiveSMSSupported() {
		return this.contactMgr.isInteractiveSMSSupported();
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#sendSMSInteractive(org.sysavex.platform.contact.data.SMSContent)
	 */
	@Override
	public void sendSMSInteractive(SMSContent smsContentObj) throws Exception {
		// Throws unless a context is registered under "ANDROID_CONTEXT" and the API level is 6 or
		// above. It opens a chooser and returns without waiting for the user to send.
		this.contactMgr.sendSMSInteractive(smsContentObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#sendSMSSilent(org.sysavex.platform.contact.data.SMSContent)
	 */
	@Override
	public void sendSMSSilent(SMSContent smsContentObj) throws Exception {
		// Always throws; silent SMS is not available through this manager.
		this.contactMgr.sendSMSSilent(smsContentObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#sendSMS(org.sysavex.platform.contact.data.SMSContent)
	 */
	@Override
	public void sendSMS(SMSContent smsContentObj) throws Exception {
		// Tries silent first, then interactive; as shown, this always ends in sendSMSInteractive.
		this.contactMgr.sendSMS(smsContentObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#isSilentEmailSupported()
	 */
	@Override
	public boolean isSilentEmailSupported() {
		// Always false as shown.
		return this.contactMgr.isSilentEmailSupported();
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#isInteractiveEmailSupported()
	 */
	@Override
	public boolean isInteractiveEmailSupported() {
		return this.contactMgr.isInteractiveEmailSupported();
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#sendEmailInteractive(org.sysavex.platform.contact.data.EmailContent)
	 */
	@Override
	public void sendEmailInteractive(EmailContent emailObj) throws Exception {
		// Throws for a null emailObj, a missing context or an API level of 5 or below. Otherwise
		// it opens an email chooser and returns at once.
		this.contactMgr.sendEmailInteractive(emailObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#sendEmailSilent(org.sysavex.platform.contact.data.EmailContent)
	 */
	@Override
	public void sendEmailSilent(EmailContent emailObj) throws Exception {
		// Always throws; silent email is not available through this manager.
		this.contactMgr.sendEmailSilent(emailObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#sendEmail(org.sysavex.platform.contact.data.EmailContent)
	 */
	@Override
	public void sendEmail(EmailContent emailObj) throws Exception {
		// As shown, this always ends in sendEmailInteractive, with the same preconditions.
		this.contactMgr.sendEmail(emailObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#callNumber(java.lang.String)
	 */
	@Override
	public void callNumber(String number) throws Exception {
		// Opens the dialer with the number filled in; nothing is dialled without the user. Needs a
		// context and API level 6 or above.
		this.contactMgr.callNumber(number);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#createContact(org.sysavex.platform.addressbook.data.IbiContact)
	 */
	@Override
	public String createContact(IbiContact contactObj) throws Exception {
		// Address-book methods below pass ids and objects to addressMgr unchanged. Ids returned
		// and accepted are strings from addressMgr, not checked or converted here.
		return this.addressMgr.createContact(contactObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#createGroup(org.sysavex.platform.addressbook.data.IbiGroup)
	 */
	@Override
	public String createGroup(IbiGroup groupObj) throws Exception {
		return this.addressMgr.createGroup(groupObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#addContactToGroup(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean addContactToGroup(String groupID, String contactID) throws Exception {
		return this.addressMgr.addContactToGroup(groupID, contactID);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#deleteGroup(java.lang.String)
	 */
	@Override
	public boolean deleteGroup(String groupID) throws Exception {
		return this.addressMgr.deleteGroup(groupID);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#deleteContact(java.lang.String)
	 */
	@Override
	public boolean deleteContact(String contactID) throws Exception {		
		return this.addressMgr.deleteContact(contactID);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#deleteContactFromGroup(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean deleteContactFromGroup(String groupID, String contactID) throws Exception {
		return this.addressMgr.deleteContactFromGroup(groupID, contactID);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#updateContact(org.sysavex.platform.addressbook.data.IbiContact)
	 */
	@Override
	public boolean updateContact(IbiContact contactObj) throws Exception {
		return this.addressMgr.updateContact(contactObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#updateGroup(org.sysavex.platform.addressbook.data.IbiGroup)
	 */
	@Override
	public boolean updateGroup(IbiGroup groupObj) throws Exception {
		return this.addressMgr.updateGroup(groupObj);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getAllGroups()
	 */
	@Override
	public Vector getAllGroups() throws Exception {
		return this.addressMgr.getAllGroups();
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getAllContacts()
	 */
	@Override
	public Vector getAllContacts() throws Exception {
		return this.addressMgr.getAllContacts();
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getSysavexContacts()
	 */
	@Override
	public Vector getSysavexContacts() throws Exception {
		return this.addressMgr.getSysavexContacts();
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getContactsFromGroup(java.lang.String)
	 */
	@Override
	public Vector getContactsFromGroup(String groupID) throws Exception {
		return this.addressMgr.getContactsFromGroup(groupID);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getContact(java.lang.String)
	 */
	@Override
	public IbiContact getContact(String contactID) throws Exception {
		return this.addressMgr.getContact(contactID);
	}

	/* (non-Javadoc)
	 * @see org.sysavex.pim.PimManager#getGroup(java.lang.String)
	 */
	@Override
	public IbiGroup getGroup(String groupID) throws Exception {
		return this.addressMgr.getGroup(groupID);
	}



}
