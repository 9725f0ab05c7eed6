package org.sysavex.platform.calendar.android20;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class CalendarOperations {
	/**
	 * Authority placed in every URI below, so changing it moves all queries, inserts, updates and
	 * deletes to another provider.
	 */
	static String contentProvider = "calendar";
	private static IbiLoggerInterface LOG = Log.getLog(CalendarOperations.class.getName()); 
	
	/**
	 * Collects the _id of each non-deleted event in the named calendar, then removes each one,
	 * with its reminders, through deleteEvent.
	 */
	public static void deleteAllEvents(String calendarId,Context activityCtx){
		Uri reminders = Uri.parse(String.format("content://%s/events",contentProvider));
		String[] projection = new String[] { "_id"};
		// the events of the given calendar only
		String selection = "deleted = 0 AND calendar_id = ?";
		// The calendar_id column holds the provider's internal id, not the name the caller passes,
		// so the name is resolved first.
		String[] selectionArgs = new String[] { getCalendarIdBasedOnName(calendarId, activityCtx) };
		String sortOrder = null;
		Cursor managedCursor = activityCtx.getContentResolver().query(reminders, projection, selection, selectionArgs, sortOrder);
		if (managedCursor.moveToFirst()) {
			 do{
				 	//We extract the id field
				 	String id = managedCursor.getString(managedCursor.getColumnIndex("_id"));
				 	try
				 	{
					 // An exception from one event is swallowed so that the loop still reaches the
					 // remaining rows.
					 deleteEvent(id, calendarId, activityCtx);
					 }
				 	catch(Exception ex){
				 		
				 	}
			 }
			 while (managedCursor.moveToNext());
		}
	}
	
	/**
	 * creation of a new event
	 * @param ibieventObj
	 * @param calendarId
	 * @param activityCtx
	 * @return the id of the new event
	 */
	public static String createEvent(IbiEvent ibieventObj, String calendarId,Context activityCtx) throws Exception{
		Uri reminders = Uri.parse(String.format("content://%s/reminders",contentProvider));
		Uri calendars = Uri.parse(String.format("content://%s/events",contentProvider));

		// If no calendar has this name, the event goes into the first calendar row the provider
		// returns.
		String internalCalendarId = getCalendarIdBasedOnName(calendarId, activityCtx);
		if (internalCalendarId==null) internalCalendarId=getDefaultCalendarId(activityCtx);

		ContentValues newevent = new ContentValues();
		newevent.put("calendar_id", internalCalendarId); // Use true calendar id here
		newevent.put("title", ibieventObj.getTitle());
		newevent.put("description", ibieventObj.getNotes());
		newevent.put("eventLocation", ibieventObj.getLocation());

		long startTime = ibieventObj.getStartDate();
		long endTime = ibieventObj.getEndDate();
		if (Log.DEBUG_MODE) LOG.trace("Putting DB value isAllDay() "+ibieventObj.isAllDay());		
		newevent.put("dtstart", startTime);
		newevent.put("dtend", endTime);
		if(ibieventObj.isAllDay())
			newevent.put("allDay", 1); 
		else 
			newevent.put("allDay", 0); 
		newevent.put("eventStatus", 1); 
		newevent.put("visibility", 0); 
		newevent.put("transparency", 0); 
		newevent.put("hasAlarm", 1); 
		Uri uri = activityCtx.getContentResolver().insert(calendars, newevent);

		// Stays -1 when the insert returns no URI, and the caller then receives the string "-1".
		long eventId = -1;
		
		if (null != uri){
			eventId =  Long.parseLong(uri.getLastPathSegment());
		}

		if (ibieventObj.getAlarms() != null){
 			// Reminder rows are linked to the event through this id, which the insert URI carries
 			// as its last path segment.
 			eventId = Long.parseLong(uri.getLastPathSegment()); // The eventId is the last item in the uri
			for (int x=0;x<ibieventObj.getAlarms().size();x++){
				long reminderTime = ((Long)ibieventObj.getAlarms().elementAt(x)).longValue();

				// The difference is in milliseconds, and only alarms strictly before the start
				// produce a reminder. For example, a start of 36,000,000 and an alarm at
				// 35,100,000 give 900,000 ms, which is 15 minutes; an alarm at or after the start
				// is skipped.
				long minutesBefore = (startTime - reminderTime);
				if (minutesBefore>0)
				{
					// Integer division truncates, so an alarm 90 seconds before the start is
					// stored as 1 minute, and one 30 seconds before is stored as 0.
					long minutes = minutesBefore/60000;

					ContentValues values = new ContentValues();
					values.put("event_id", eventId);
					values.put("method", 1);
					values.put("minutes", minutes);
					activityCtx.getContentResolver().insert(reminders, values);
				}
			}
		}

		return eventId+""; // return the Id of the inserted event
	}

	/**
	 * Deletes the event row addressed by its id, then every reminder row whose event_id matches.
	 * The row counts are not checked, so it returns true whether or not anything was removed.
	 */
	public static boolean deleteEvent(String eventID, String calendarId,Context activityCtx) throws Exception{
		Uri reminders = Uri.parse(String.format("content://%s/reminders",contentProvider));
		Uri calendars = Uri.parse(String.format("content://%s/events",contentProvider));

		Uri event_uri = Uri.withAppendedPath( calendars , eventID);
		int nb = activityCtx.getContentResolver().delete(event_uri, null, null);		

		String selection = "event_id = ?";
		String[] selectionArgs = new String[] {eventID}; 
		nb = activityCtx.getContentResolver().delete(reminders, selection, selectionArgs);
		return true;
	}


	/**
	 * Looks up one event by id, optionally restricted to the named calendar's internal id, and
	 * returns null when no row matches. The alarms are rebuilt from the event's reminder rows.
	 */
	public static IbiEvent getEvent(String eventID, String calendarId,Context activityCtx) throws Exception{
		Uri reminders = Uri.parse(String.format("content://%s/reminders",contentProvider));
		Uri calendars = Uri.parse(String.format("content://%s/events",contentProvider));
		
		String internalCalendarId = getCalendarIdBasedOnName(calendarId, activityCtx);
		calendars = Uri.withAppendedPath(calendars, eventID);
		
		String[] projection = new String[] {};
		String selection = null;
		if(internalCalendarId != null){
			// The internal id is concatenated into the selection text. It is added only when the
			// name resolved, so an unknown name leaves the event unfiltered by calendar.
			selection = "Calendars._id=" + internalCalendarId;
		}
		String[] selectionArgs = null; 
		String sortOrder = null;
		
		Cursor managedCursor = activityCtx.getContentResolver().query(calendars, projection, selection, selectionArgs, sortOrder);
		
		long eventStartTime = -1;
		if (managedCursor.moveToFirst()) {
			
			int idColumn = managedCursor.getColumnIndex("_id");
			int titleColumn = managedCursor.getColumnIndex("title");
			int startColumn = managedCursor.getColumnIndex("dtstart");
			int endColumn = managedCursor.getColumnIndex("dtend");
			int descriptionColumn = managedCursor.getColumnIndex("description");
			int locationColumn = managedCursor.getColumnIndex("eventLocation");
			int alldayColumn = managedCursor.getColumnIndex("allDay");
			
			long id = managedCursor.getLong(idColumn);
			String title = managedCursor.getString(titleColumn);
			String descr = managedCursor.getString(descriptionColumn);
			long start = managedCursor.getLong(startColumn);
			long end = managedCursor.getLong(endColumn);
			int allday = managedCursor.getInt(alldayColumn);
			String location = managedCursor.getString(locationColumn);
			
			eventStartTime = start;
			
			IbiEvent res = new IbiEvent();
			if (allday==1)
				res.setDate(start, end,true);
			else
				res.setDate(start, end,false);
			res.setLocation(location);
			res.setNotes(descr);
			res.setTitle(title);
			res.setUID(id+"");
			
			// The first cursor is closed before the variable is reused for the reminder query.
			managedCursor.close();
			
			selection = "event_id = ?";
			selectionArgs = new String[] {eventID}; 			
			managedCursor = activityCtx.getContentResolver().query(reminders, projection, selection, selectionArgs, sortOrder);
			if (managedCursor.moveToFirst()) {
				
				do{
					 int minutes = managedCursor.getInt(managedCursor.getColumnIndex("minutes"));
					 // Converts stored minutes back to an absolute time: 15 minutes before a start
					 // of 36,000,000 gives 35,100,000. The long literal keeps the product from
					 // overflowing an int, which would happen above about 35,791 minutes.
					 long reminderTime = eventStartTime - (minutes * 60000L);
					 if (Log.DEBUG_MODE) LOG.trace("Retrieving a reminder with root time "+eventStartTime+" min "+minutes+" so reminder time "+reminderTime);
					 if (Log.DEBUG_MODE) LOG.trace("reminderTime "+reminderTime);
					 res.getAlarms().add(new Long(reminderTime));
				}
				 while (managedCursor.moveToNext());
			}			
			return res;
			
		}
		else{
			return null;
		}
	}

	
	/**
	 * <p>Gets the events whose start and end lie between the given dates.</p>
	 * @return List of events
	 * 
	 * @throws Exception
	 */
	public static Vector getEventsBetween(long startDate,long endDate,String calendarId,Context activityCtx) throws Exception{
		Uri calendars = Uri.parse(String.format("content://%s/events",contentProvider));	
		
		String[] projection = new String[] {};
		String selection = "dtstart >= ? AND dtend <= ?";
		String[] selectionArgs = new String[] {startDate+"",endDate+""}; 		
		String sortOrder = null;
		Vector res = new Vector();
		Cursor managedCursor = activityCtx.getContentResolver().query(calendars, projection, selection, selectionArgs, sortOrder);
		// Column indices are looked up once, because every row of the cursor has the same columns.
		int idColumn = managedCursor.getColumnIndex("_id");
		int titleColumn = managedCursor.getColumnIndex("title");
		int startColumn = managedCursor.getColumnIndex("dtstart");
		int endColumn = managedCursor.getColumnIndex("dtend");
		int descriptionColumn = managedCursor.getColumnIndex("description");
		int locationColumn = managedCursor.getColumnIndex("eventLocation");
		int alldayColumn = managedCursor.getColumnIndex("allDay");		
		
		if (managedCursor.moveToFirst()) {
			managedCursor.getColumnCount();
			do{
			
				long id = managedCursor.getLong(idColumn);
				String title = managedCursor.getString(titleColumn);
				String descr = managedCursor.getString(descriptionColumn);
				long start = managedCursor.getLong(startColumn);
				long end = managedCursor.getLong(endColumn);
				int allday = managedCursor.getInt(alldayColumn);
				String location = managedCursor.getString(locationColumn);
				
				IbiEvent evt = new IbiEvent();
				if (allday==1)
					evt.setDate(start, end,true);
				else
					evt.setDate(start, end,false);
				evt.setLocation(location);
				evt.setNotes(descr);
				evt.setTitle(title);
				evt.setUID(id+"");
				
				res.add(evt);
			}
			while (managedCursor.moveToNext());
		}		
		managedCursor.close();

		return res;
				
	}	
	/**
	 * UPDATE A EVENT
	 * 
	 * @param ibieventObj
	 * @param calendarId
	 * @param activityCtx
	 * @return always true
	 * @throws Exception
	 */

	public static boolean updateEvent(IbiEvent ibieventObj, String calendarId,Context activityCtx) throws Exception{
		Uri reminders = Uri.parse(String.format("content://%s/reminders",contentProvider));
		Uri calendars = Uri.parse(String.format("content://%s/events",contentProvider));
		Uri.parse(String.format("content://%s/calendars",contentProvider));
		
		calendars = Uri.withAppendedPath(calendars, ibieventObj.getUID());
		
		ContentValues updevent = new ContentValues();
		updevent.put("title", ibieventObj.getTitle());
		updevent.put("description", ibieventObj.getNotes());
		updevent.put("eventLocation", ibieventObj.getLocation());

		long startTime = ibieventObj.getStartDate();
		long endTime = ibieventObj.getEndDate();
		
		updevent.put("dtstart", startTime);
		updevent.put("dtend", endTime);
		if(ibieventObj.isAllDay())
			updevent.put("allDay", 1); 
		else 
			updevent.put("allDay", 0); 
		updevent.put("eventStatus", 1); 
		updevent.put("visibility", 0); 
		updevent.put("transparency", 0); 
		updevent.put("hasAlarm", 1); 
		
		String selection = null;
		String[] selectionArgs = null; 
		int upd = activityCtx.getContentResolver().update(calendars, updevent, selection, selectionArgs);
		
		// Reminders are replaced only when exactly one event row was updated, so an unknown UID
		// leaves the reminder table untouched.
		if (upd==1){
				selection = "event_id = ?";
				selectionArgs = new String[] {ibieventObj.getUID()}; 	
				// Old reminders are removed before the new ones are inserted. Without this step,
				// each update would add duplicates alongside the earlier rows.
				activityCtx.getContentResolver().delete(reminders, selection , selectionArgs);
		
				if (ibieventObj.getAlarms() != null){
					for (int x=0;x<ibieventObj.getAlarms().size();x++){
						long reminderTime = ((Long)ibieventObj.getAlarms().elementAt(x)).longValue();

						long minutesBefore = (startTime - reminderTime);
						if (minutesBefore>0)
						{
							long minutes = minutesBefore/60000;

							ContentValues values = new ContentValues();
							values.put("event_id", ibieventObj.getUID());
							values.put("method", 1);
							values.put("minutes", minutes);
							activityCtx.getContentResolver().insert(reminders, values);
						}
					}
				}
		}
		return true;
	}

	
	/**
	 * Prints each column name and value of every event row in every calendar to standard output;
	 * calendarId is not used.
	 */
	public static void displayEvents(String calendarId,Context activityCtx){
		Uri.parse(String.format("content://%s/reminders",contentProvider));
		Uri calendars = Uri.parse(String.format("content://%s/events",contentProvider));
		
		String[] projection = new String[] {};
		String selection = null;
		String[] selectionArgs = null; 
		String sortOrder = null;
		Cursor managedCursor = activityCtx.getContentResolver().query(calendars, projection, selection, selectionArgs, sortOrder);
		if (managedCursor.moveToFirst()) {
		    String nameColumn;String valueColumn;
		    int nbColumn = managedCursor.getColumnCount();
		    do{
		    	System.out.println("=== Entry");
		    	for(int x=0;x<nbColumn;x++){
		    		nameColumn = managedCursor.getColumnName(x);
		    		valueColumn=managedCursor.getString(x);
		    		System.out.println(x+ " : "+nameColumn + "="+valueColumn);
		    	}
		    }
		    while (managedCursor.moveToNext());
		}
		managedCursor.close();
	}
	
	public static IbiCalendar getCalendar(String calendarId, Context activityCtx){
		return null;
	}
	
	public static String createCalendar(IbiCalendar calendar, Context activityCtx){
		return null;
	}
	
	public static boolean deleteCalendar(String calendarid, Context activityCtx){
		return false;
	}
	
	public static boolean isCalendarCreationSupported(Context activityCtx){
		return false;
	}
	
	/**
	 * Lists the names of the calendars in the phone.
	 */
	public static String[] getCalendarsId(Context activityCtx){
		Uri calendars = Uri.parse(String.format("content://%s/calendars",contentProvider));
		
		String[] projection = new String[] {"_id","name","selected"};
		Cursor managedCursor = activityCtx.getContentResolver().query(calendars, projection, null, null, null);
		String[] res = new String[managedCursor.getCount()];
		int index=0;
		String calId=null;
		if (managedCursor.moveToFirst()) {
			    int nameColumn = managedCursor.getColumnIndex("name");
			    int idColumn = managedCursor.getColumnIndex("_id");
			    do {
			         String calName = managedCursor.getString(nameColumn);
			         calId = managedCursor.getString(idColumn);
			         res[index++]=new String(calName);
			    } 
			    while (managedCursor.moveToNext());
		}
		managedCursor.close();
		return res;
	}
	
	/**
	 * Takes the _id of the first calendar row with no sort order, so which calendar counts as the
	 * default depends on the provider's ordering. Returns null when there are no calendars.
	 */
	static private String getDefaultCalendarId(Context activityCtx){
		Uri calendars = Uri.parse(String.format("content://%s/calendars",contentProvider));
		
		String[] projection = new String[] {"_id","name","selected"};
		Cursor managedCursor = activityCtx.getContentResolver().query(calendars, projection, null, null, null);
		String calId=null;
		if (managedCursor.moveToFirst()) {
			    
			    int idColumn = managedCursor.getColumnIndex("_id");
			    calId = managedCursor.getString(idColumn);	    	
			    managedCursor.close();
			    return calId;
		}
		managedCursor.close();
		return null;
	}

	/**
	 * Scans the calendar rows in order and returns the _id of the first row whose name is exactly
	 * equal to the given one, using a case-sensitive comparison, so the first match wins when
	 * names repeat. Returns null when no row matches.
	 */
	static private String getCalendarIdBasedOnName(String name,Context activityCtx){
		Uri calendars = Uri.parse(String.format("content://%s/calendars",contentProvider));
		
		String[] projection = new String[] {"_id","name","selected"};
		Cursor managedCursor = activityCtx.getContentResolver().query(calendars, projection, null, null, null);
		String calName=null;String calId=null;
		if (managedCursor.moveToFirst()) {
			    int nameColumn = managedCursor.getColumnIndex("name");
			    int idColumn = managedCursor.getColumnIndex("_id");
			    do {
			         calName = managedCursor.getString(nameColumn);
			         calId = managedCursor.getString(idColumn);
			         if (calName.equals(name)){
			        	 // The cursor is closed before the early return, because the close after
			        	 // the loop is skipped on this path.
			        	 managedCursor.close();
			        	 return calId;
			         }
			    } 
			    while (managedCursor.moveToNext());
		}
		managedCursor.close();
		return null;
	}	

}
