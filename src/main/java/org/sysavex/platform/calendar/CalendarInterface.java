package org.sysavex.platform.calendar;

import java.util.Vector;

import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;

/**
 * Every method declares Exception. The Android implementation throws when no context is
 * registered, or when the API level is 5 or lower.
 */
public interface CalendarInterface {

	/**
	 * Publish events to the native calendar application
	 * Create, update, delete event
	 */
	String createEvent(IbiEvent ibieventObj,String calendarId) throws Exception;
	boolean deleteEvent(String uid, String calendarid) throws Exception;
	IbiEvent getEvent(String uid, String calendarid) throws Exception;//to retrieve an event by its id
	Vector getEventsBetween(long dtstart, long dtend, String calendarid) throws Exception;
	boolean updateEvent(IbiEvent ibieventObj, String calendarid) throws Exception;

	/**
	 * Check this before createCalendar, since support depends on the platform version.
	 */
	boolean isCalendarCreationSupported() throws Exception;
	String createCalendar(IbiCalendar ibicalendarObj) throws Exception;
	boolean deleteCalendar(String calendarid) throws Exception;
	String[] getCalendarsId() throws Exception;
	IbiCalendar getCalendar(String calendarid) throws Exception;//to retrieve a calendar by its id
	

}
