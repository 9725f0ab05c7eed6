/*
 * Calendar access for older Android releases, limited to what an intent can do: createEvent hands
 * a prepared event to the system calendar editor, and the user decides there whether it is saved.
 * Every other operation returns a fixed value or does nothing, without reading or writing calendar
 * data. Callers get true from deleteEvent and updateEvent, null from the lookups and false from
 * deleteCalendar and isCalendarCreationSupported.
 */
package org.sysavex.platform.calendar.android23;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Vector;

import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class CalendarOperations {
	static String contentProvider="com.android.calendar";
	private static IbiLoggerInterface LOG = Log.getLog(CalendarOperations.class.getName());

	public static String createEvent(IbiEvent ibieventObj, String calendarId, Context activityCtx) throws Exception {
		// opens the calendar editor with a fixed sample event starting in one hour
		Calendar cal = Calendar.getInstance();                  
	    // ACTION_EDIT with the event MIME type selects the calendar app's event editor; the fields
	    // of ibieventObj are not read.
	    Intent intent = new Intent(Intent.ACTION_EDIT);
	    intent.setType("vnd.android.cursor.item/event");
	    // Begin and end are both now plus 3,600,000 ms (one hour). With allDay true and a yearly
	    // rule, the editor shows a repeating all-day entry.
	    intent.putExtra("beginTime", cal.getTimeInMillis() + 60*60*1000);
	    intent.putExtra("allDay", true);
	    intent.putExtra("rrule", "FREQ=YEARLY");
	    intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
	    intent.putExtra("title", "A Test Event from android app");
	    // NEW_TASK lets the activity start from a Context that is not itself an Activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    activityCtx.startActivity(intent);

	    // startActivity gives back no event id, so an empty string is returned.
	    return "";
	}
	
	public static boolean deleteEvent(String eventID, String calendarId, Context activityCtx) throws Exception {
		return true;
	}

	
	public static IbiEvent getEvent(String eventID, String calendarId, Context activityCtx) throws Exception {
		return null;
	}

	public static Vector getEventsBetween(long startDate, long endDate, String calendarId, Context activityCtx) throws Exception {
		return null;
	}
	
	public static boolean updateEvent(IbiEvent ibieventObj, String calendarId, Context activityCtx) throws Exception {
		return true;
	}
	
	public static void deleteAllEvents(String calendarId, Context activityCtx) {
	}

	public static void displayEvents(String calendarId, Context activityCtx) {
	}

	public static IbiCalendar getCalendar(String calendarId, Context activityCtx) {
		return null;
	}

	public static String createCalendar(IbiCalendar calendar, Context activityCtx) {
		return null;
	}

	public static boolean deleteCalendar(String calendarid, Context activityCtx) {
		return false;
	
	}

	public static boolean isCalendarCreationSupported(Context activityCtx) {
		return false;
	}
	
	public static String[] getCalendarsId(Context activityCtx) {
		return null;
	}
	
	private static String getDefaultCalendarId(Context activityCtx) {
		return null;
	}
	
	private static String getCalendarIdBasedOnName(String name, Context activityCtx) {
		
		return null;
	}
}
