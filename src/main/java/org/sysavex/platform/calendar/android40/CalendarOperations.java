package org.sysavex.platform.calendar.android40;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.sysavex.platform.calendar.data.Color;
import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Operations for Android SDK 4.0
 */
public class CalendarOperations {
	static String contentProvider="com.android.calendar";
	private static IbiLoggerInterface LOG = Log.getLog(CalendarOperations.class.getName());

	public static String createEvent(IbiEvent ibieventObj, String calendarId, Context activityCtx) throws Exception {
		long startMillis = 0;
	    long endMillis = 0;
	    Calendar beginTime = Calendar.getInstance();
	    beginTime.set(2012, 9, 14, 7, 30);
	    startMillis = beginTime.getTimeInMillis();

	    Calendar endTime = Calendar.getInstance();
	    endTime.set(2012, 9, 14, 8, 45);
	    endMillis = endTime.getTimeInMillis();

	    ContentResolver cr = activityCtx.getContentResolver();
	    ContentValues values = new ContentValues();
	    values.put(Events.DTSTART, startMillis);
	    values.put(Events.DTEND, endMillis);
	    values.put(Events.TITLE, "Walk The Dog");
	    values.put(Events.DESCRIPTION, "My dog is bored, so we're going on a really long walk!");
	    values.put(Events.CALENDAR_ID, calendarId);
	    TimeZone timeZone = TimeZone.getDefault();
	    values.put(Events.EVENT_TIMEZONE, timeZone.getID());
	 
	    // get the event ID that is the last element in the Uri
	    Uri uri = cr.insert(Events.CONTENT_URI, values);
	    String eventID = uri.getLastPathSegment();

	    return eventID;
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
		Uri uri = Calendars.CONTENT_URI;
		String[] projection =
		{
			Calendars._ID,
			Calendars.ACCOUNT_NAME,
			Calendars.CALENDAR_DISPLAY_NAME,
			Calendars.NAME,
			Calendars.CALENDAR_COLOR
		};
		
		Cursor calendarCursor = activityCtx.getContentResolver().query(uri, projection, null, null, null);

		if (calendarCursor.moveToFirst()) {
		    do {
		        long id = calendarCursor.getLong(0);
		        if (calendarId.equals(id+""))
		        {
		        	IbiCalendar res = new IbiCalendar();
		        	int colorCal = calendarCursor.getInt(4);
		        	Color color = new Color(colorCal, colorCal, colorCal, colorCal);
		        	res.setCalendarColor(color);
		        	res.setTitle(calendarCursor.getString(2));
		        	return res;
		        }
		    } while (calendarCursor.moveToNext());
		}
		return null;
	}
	
	public static String createCalendar(IbiCalendar calendar, Context activityCtx) {
		Uri calUri = Calendars.CONTENT_URI;
		
		ContentValues v = new ContentValues();
		v.put(Calendars.NAME, "sample_uevent_calendarid_xxx");
		v.put(Calendars.CALENDAR_DISPLAY_NAME, "sample_uevent_calendarid_xxx");
		v.put(Calendars.VISIBLE, 1);
		v.put(Calendars.ACCOUNT_NAME,"calendar.owner@mail.example");
		
		ContentValues cv = new ContentValues();
		cv.put(Calendars.ACCOUNT_NAME,"calendar.owner@mail.example");
		cv.put(Calendars.ACCOUNT_TYPE,CalendarContract.ACCOUNT_TYPE_LOCAL);
		cv.put(Calendars.NAME, "sample_uevent_calendarid_xxx");
		cv.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.getTitle());
		cv.put(Calendars.CALENDAR_COLOR, calendar.getCalendarColor().hashCode());
		cv.put(Calendars.CALENDAR_ACCESS_LEVEL, 700);
		cv.put(Calendars.OWNER_ACCOUNT, true);
		cv.put(Calendars.VISIBLE, 1);
		cv.put(Calendars.SYNC_EVENTS, 1);

		calUri = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true").appendQueryParameter(Calendars.ACCOUNT_NAME, "calendar.owner@mail.example").appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
		Uri result = activityCtx.getContentResolver().insert(calUri, v );
		String calendarID = result.getLastPathSegment();
		return calendarID;
	}

	public static boolean deleteCalendar(String calendarid, Context activityCtx) {
		Uri calUri = Calendars.CONTENT_URI;
		try
		{
			Uri uri1 = ContentUris.withAppendedId(calUri,
			    Long.parseLong(calendarid));
			activityCtx.getContentResolver().delete(uri1, null, null);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isCalendarCreationSupported(Context activityCtx) {
		return true;
	}
	
	public static String[] getCalendarsId(Context activityCtx) {
		Uri uri = Calendars.CONTENT_URI;

		String[] projection =
		{
			Calendars._ID,
			Calendars.ACCOUNT_NAME,
			Calendars.CALENDAR_DISPLAY_NAME,
			Calendars.NAME,
			Calendars.CALENDAR_COLOR
		};
		
		Cursor calendarCursor = activityCtx.getContentResolver().query(uri, projection, null, null, null);

		int nbCal = calendarCursor.getCount();
		String[] res = new String[nbCal];
		int cpt = 0;
		
		if (calendarCursor.moveToFirst()) {
		    do {
		        String id = calendarCursor.getString(0);
		        res[cpt++]=id;
		    } while (calendarCursor.moveToNext());
		}
		return res;		
	}
	
	private static String getDefaultCalendarId(Context activityCtx) {
		return null;
	}
	
	private static String getCalendarIdBasedOnName(String name, Context activityCtx) {
		
		return null;
	}
}
