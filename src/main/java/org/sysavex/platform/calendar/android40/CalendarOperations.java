/*
 * Maps IbiEvent and IbiCalendar objects to rows of the Android calendar provider through a
 * ContentResolver. Writes go through eventValues and then insertReminders, and reads go through
 * readEvent, which runs a second query for the event's reminders. Alarms are absolute millisecond
 * times on the event but minutes-before-start on the reminder rows, and these helpers convert in
 * both directions. Event and calendar ids travel as decimal strings of provider row ids, which
 * callers parse back with Long.parseLong.
 */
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
import android.provider.CalendarContract.Reminders;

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

	/**
	 * Fills the event columns from an event
	 */
	private static ContentValues eventValues(IbiEvent ibieventObj, String calendarId) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, ibieventObj.getTitle());
		values.put(Events.DESCRIPTION, ibieventObj.getNotes());
		values.put(Events.EVENT_LOCATION, ibieventObj.getLocation());
		values.put(Events.DTSTART, ibieventObj.getStartDate());
		values.put(Events.DTEND, ibieventObj.getEndDate());
		values.put(Events.ALL_DAY, ibieventObj.isAllDay() ? 1 : 0);
		// The device's current zone is written on every create and update, so an update re-stamps
		// the event's zone. The provider requires this column on insert.
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		// Set to 1 whenever the vector has any entries, whatever their times.
		values.put(Events.HAS_ALARM, ibieventObj.getAlarms() != null && ibieventObj.getAlarms().size() > 0 ? 1 : 0);
		return values;
	}

	/**
	 * Adds a reminder, in minutes before the start, for each alarm before the start of the event
	 */
	private static void insertReminders(IbiEvent ibieventObj, String eventID, ContentResolver cr) {
		// A null vector yields no reminders, and an empty vector does the same through the loop.
		if (ibieventObj.getAlarms() == null)
			return;
		for (int x = 0; x < ibieventObj.getAlarms().size(); x++) {
			// Each alarm must be a Long holding an absolute time in ms, and the start date must be
			// set, or the cast or unboxing throws. Example: start 10:00, alarm 9:45 gives a delay
			// of 900,000 ms.
			long delay = ibieventObj.getStartDate().longValue() - ((Long) ibieventObj.getAlarms().elementAt(x)).longValue();
			// Alarms at or after the start cannot be expressed as minutes before, so they are
			// dropped.
			if (delay > 0) {
				ContentValues values = new ContentValues();
				values.put(Reminders.EVENT_ID, eventID);
				values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
				// Integer division truncates: 900,000 ms gives 15 minutes, and 90,000 ms gives 1.
				values.put(Reminders.MINUTES, delay / (1000 * 60));
				cr.insert(Reminders.CONTENT_URI, values);
			}
		}
	}

	/**
	 * Reads the event at the position of the cursor, with its reminders
	 */
	private static IbiEvent readEvent(Cursor cursor, ContentResolver cr) {
		IbiEvent res = new IbiEvent();
		// The start is kept to turn reminder minutes back into absolute alarm times.
		long start = cursor.getLong(cursor.getColumnIndex(Events.DTSTART));
		// setDate truncates both times to whole minutes.
		res.setDate(start, cursor.getLong(cursor.getColumnIndex(Events.DTEND)),
				cursor.getInt(cursor.getColumnIndex(Events.ALL_DAY)) == 1);
		res.setTitle(cursor.getString(cursor.getColumnIndex(Events.TITLE)));
		res.setNotes(cursor.getString(cursor.getColumnIndex(Events.DESCRIPTION)));
		res.setLocation(cursor.getString(cursor.getColumnIndex(Events.EVENT_LOCATION)));
		// The provider row id becomes the UID, which getEvent, updateEvent and deleteEvent later
		// parse as a long.
		String eventID = cursor.getString(cursor.getColumnIndex(Events._ID));
		res.setUID(eventID);
		Cursor reminders = cr.query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES }, Reminders.EVENT_ID + " = ?",
				new String[] { eventID }, null);
		Vector alarms = new Vector();
		while (reminders.moveToNext())
			alarms.add(new Long(start - reminders.getLong(0) * 60 * 1000));
		reminders.close();
		res.setAlarms(alarms);
		return res;
	}

	public static String createEvent(IbiEvent ibieventObj, String calendarId, Context activityCtx) throws Exception {
		ContentResolver cr = activityCtx.getContentResolver();
		// get the event ID that is the last element in the Uri
		Uri uri = cr.insert(Events.CONTENT_URI, eventValues(ibieventObj, calendarId));
		String eventID = uri.getLastPathSegment();
		// Reminders are inserted only after the event, because they need its new id.
		insertReminders(ibieventObj, eventID, cr);
		return eventID;
	}
	
	public static boolean deleteEvent(String eventID, String calendarId, Context activityCtx) throws Exception {
		ContentResolver cr = activityCtx.getContentResolver();
		// Reminders are removed before, and independently of, the event delete.
		cr.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + " = ?", new String[] { eventID });
		// The result is true only when exactly one row matches both the id and the calendar. A
		// non-numeric id throws NumberFormatException.
		return cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventID)),
				Events.CALENDAR_ID + " = ?", new String[] { calendarId }) == 1;
	}
	
	public static IbiEvent getEvent(String eventID, String calendarId, Context activityCtx) throws Exception {
		ContentResolver cr = activityCtx.getContentResolver();
		// A null projection returns all columns, which readEvent needs.
		Cursor cursor = cr.query(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventID)), null,
				Events.CALENDAR_ID + " = ?", new String[] { calendarId }, null);
		IbiEvent res = null;
		// Stays null when the calendar has no row with that id.
		if (cursor.moveToFirst())
			res = readEvent(cursor, cr);
		cursor.close();
		return res;
	}

	public static Vector getEventsBetween(long startDate, long endDate, String calendarId, Context activityCtx) throws Exception {
		ContentResolver cr = activityCtx.getContentResolver();
		// Only events lying wholly inside the range match, and both bounds are inclusive. With a
		// range of 9:00 to 17:00, an event from 16:00 to 18:00 is left out. Results are sorted by
		// start.
		Cursor cursor = cr.query(Events.CONTENT_URI, null,
				Events.CALENDAR_ID + " = ? AND " + Events.DTSTART + " >= ? AND " + Events.DTEND + " <= ?",
				new String[] { calendarId, startDate + "", endDate + "" }, Events.DTSTART);
		Vector res = new Vector();
		// An empty result gives an empty vector, not null.
		while (cursor.moveToNext())
			res.add(readEvent(cursor, cr));
		cursor.close();
		return res;
	}
		
	public static boolean updateEvent(IbiEvent ibieventObj, String calendarId, Context activityCtx) throws Exception {
		ContentResolver cr = activityCtx.getContentResolver();
		// The row is selected by UID alone, and eventValues rewrites CALENDAR_ID to the given
		// calendarId.
		int upd = cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(ibieventObj.getUID())),
				eventValues(ibieventObj, calendarId), null, null);
		// When no single row is updated, the existing reminders are left unchanged.
		if (upd != 1)
			return false;
		// the reminders are replaced by the new ones
		cr.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + " = ?", new String[] { ibieventObj.getUID() });
		insertReminders(ibieventObj, ibieventObj.getUID(), cr);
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
		
		// All calendars are fetched and the matching is done in Java rather than in a selection.
		Cursor calendarCursor = activityCtx.getContentResolver().query(uri, projection, null, null, null);

		if (calendarCursor.moveToFirst()) {
		    do {
		        long id = calendarCursor.getLong(0);
		        // Ids are compared as decimal strings, so "007" does not match row 7, and a null
		        // calendarId throws.
		        if (calendarId.equals(id+""))
		        {
		        	IbiCalendar res = new IbiCalendar();
		        	int colorCal = calendarCursor.getInt(4);
		        	// The packed ARGB int is split by shifting: red comes from bits 16 to 23,
		        	// green from 8 to 15, blue from 0 to 7 and alpha from 24 to 31.
		        	Color color = new Color(colorCal >> 16, colorCal >> 8, colorCal, colorCal >> 24);
		        	res.setCalendarColor(color);
		        	// The title is taken from the display name column.
		        	res.setTitle(calendarCursor.getString(2));
		        	return res;
		        }
		    } while (calendarCursor.moveToNext());
		}
		// Also reached when the provider has no calendars at all.
		return null;
	}
	
	public static String createCalendar(IbiCalendar calendar, Context activityCtx) {
		Uri calUri = Calendars.CONTENT_URI;
		
		ContentValues v = new ContentValues();
		v.put(Calendars.NAME, "sample_uevent_calendarid_xxx");
		v.put(Calendars.CALENDAR_DISPLAY_NAME, "sample_uevent_calendarid_xxx");
		v.put(Calendars.VISIBLE, 1);
		v.put(Calendars.ACCOUNT_NAME,"calendar.owner@mail.example");
		
		// Only these values are inserted: a local account with owner access, made visible and
		// synced.
		ContentValues cv = new ContentValues();
		cv.put(Calendars.ACCOUNT_NAME,"calendar.owner@mail.example");
		cv.put(Calendars.ACCOUNT_TYPE,CalendarContract.ACCOUNT_TYPE_LOCAL);
		cv.put(Calendars.NAME, "sample_uevent_calendarid_xxx");
		cv.put(Calendars.CALENDAR_DISPLAY_NAME, calendar.getTitle());
		cv.put(Calendars.CALENDAR_COLOR, calendar.getCalendarColor().hashCode());
		cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		cv.put(Calendars.OWNER_ACCOUNT, true);
		cv.put(Calendars.VISIBLE, 1);
		cv.put(Calendars.SYNC_EVENTS, 1);

		// The provider accepts calendar inserts only from a caller marked as a sync adapter, with
		// the account name and type repeated in the URI.
		calUri = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true").appendQueryParameter(Calendars.ACCOUNT_NAME, "calendar.owner@mail.example").appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
		Uri result = activityCtx.getContentResolver().insert(calUri, cv );
		String calendarID = result.getLastPathSegment();
		return calendarID;
	}

	public static boolean deleteCalendar(String calendarid, Context activityCtx) {
		Uri calUri = Calendars.CONTENT_URI;
		try
		{
			// A bad id or a failing delete gives false. The deleted-row count is not checked, so
			// an id that matches nothing still gives true.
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
		// Unlike the older-release variant, this one can create calendars.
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

		// The array is sized from the row count, so each row fills one slot, and no calendars
		// gives a zero-length array.
		int nbCal = calendarCursor.getCount();
		String[] res = new String[nbCal];
		int cpt = 0;
		
		if (calendarCursor.moveToFirst()) {
		    do {
		        // Ids are read as strings so they can be passed straight to the other operations.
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
