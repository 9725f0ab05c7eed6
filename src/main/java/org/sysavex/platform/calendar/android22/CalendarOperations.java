package org.sysavex.platform.calendar.android22;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Calendar API class interacts directly with the Android Calendar
 * content provider in order to create, get and delete event. 
 *
 */
public class CalendarOperations {
	
	/**
	 * Content provider name 
	 */
	static String contentProvider  = "com.android.calendar";
	
	public static String[] getCalendarsId(Context activityCtx) {
		// Every URI in this class is built on the contentProvider authority, so changing that
		// field redirects all operations.
		Uri calendarsUri = Uri.parse(String.format("content://%s/calendars", contentProvider));
		String[] projection = new String[]{ "_id", "name", "selected" }; 
	
		Cursor managedCursor = activityCtx.getContentResolver().query(calendarsUri, projection, null, null, null);   
		// The array is sized to the row count and filled with calendar names, not ids, in provider
		// order.
		String[] res = new String[managedCursor.getCount()];
		int index = 0;
		
		String calId = null;
	    if (managedCursor.moveToFirst()) {
	        int nameColumn = managedCursor.getColumnIndex("name");
	        int idColumn = managedCursor.getColumnIndex("_id");
	        do {
	            String calName = managedCursor.getString(nameColumn);
	            calId = managedCursor.getString(idColumn);
	            res[index++] = new String(calName);
	        } while (managedCursor.moveToNext()); 
	    }
	    
	    managedCursor.close();
		return res;
	}
	
	private static IbiLoggerInterface LOG =  Log.getLog(CalendarOperations.class.getName());
	
	/**
	 * Delete all the events in the calendar
	 * @param Calendar id
	 * @param context
	 */
	public static void deleteAllEvents(String calendarId, Context activityCtx) {
		
		Uri  eventsUri = Uri.parse(String.format("content://%s/events", contentProvider));
		String[] projection = new String[]{ "_id" }; 
		// the events of the given calendar only
		String selection = "deleted = 0 AND calendar_id = ?";
		// calendarId is a calendar name here and is resolved to the provider's internal id before
		// the query runs.
		String[] selectionArgs = new String[] { getCalendarIdBasedOnName(calendarId, activityCtx) };
		String sortOrder = null;
		
		Cursor managedCursor = activityCtx.getContentResolver().query(eventsUri, projection, selection, selectionArgs, sortOrder);   
	    if (managedCursor.moveToFirst()) {
	        
	        do {
	        	String id = managedCursor.getString(managedCursor.getColumnIndex("_id"));
	        	// A failure on one event is swallowed so the remaining events are still deleted.
	        	try {
	        		//delete event
	        		 deleteEvent(id, calendarId, activityCtx);
	        	} catch (Exception e) {
	        		//ignored, go on with the next event
	            }
	        	
	        } while(managedCursor.moveToNext());
	   }
	    
	}
	
	/**
	* Retrieves the default calendar of the device
	* @param activityCtx
	* @return
	*/
	private static String getDefaultCalendarId(Context activityCtx){
	 Uri calendarsUri = Uri.parse(String.format("content://%s/calendars", contentProvider));
	 String[] projection = new String[]{ "_id", "name", "selected" }; 
	
	 Cursor managedCursor = activityCtx.getContentResolver().query(calendarsUri, projection, null, null, null);   
	
	 String calId = null;
	 if (managedCursor.moveToFirst()) {
	    int idColumn = managedCursor.getColumnIndex("_id");
	    // Only the first row is used, in whatever order the provider returns the rows. Null is
	    // returned when the provider has no calendars.
	    calId = managedCursor.getString(idColumn);
	    managedCursor.close();
	    return calId;
	 } else {
		 managedCursor.close();
	     return null;
	 }
	}
	
	/**
	 * Creates a calendar event and returns its id
	 * @param ibieventObj
	 * @return
	 */
	public static String createEvent(IbiEvent ibieventObj, String calendarId, Context activityCtx) throws Exception {
		
		Uri  remindersUri = Uri.parse(String.format("content://%s/reminders", contentProvider));
		Uri  eventsUri = Uri.parse(String.format("content://%s/events", contentProvider));
		
		//compute the calendar id
		String internalCalendarId = getCalendarIdBasedOnName(calendarId,activityCtx);
		// If the name matches no calendar, the event goes to the first calendar row the provider
		// returns. If there are no calendars at all, calendar_id is put as null.
		if( internalCalendarId == null) {
			//If none is found use the default one
			internalCalendarId = getDefaultCalendarId(activityCtx);
		}
		
		
		
		ContentValues newevent = new ContentValues();
		newevent.put("calendar_id", internalCalendarId);
		newevent.put("title", ibieventObj.getTitle());
		newevent.put("description", ibieventObj.getNotes());
		newevent.put("eventLocation", ibieventObj.getLocation());
		
		long startTime = ibieventObj.getStartDate();
		long endTime = ibieventObj.getEndDate();
		    
		// The isAllDay value is traced only when debug mode is on.
		if (Log.DEBUG_MODE) {
		  LOG.trace("Putting DB value isAllDay() "+ibieventObj.isAllDay());
		}
		
		newevent.put("dtstart", startTime);
		newevent.put("dtend", endTime);
		// The boolean is stored as 1 or 0 because getEvent and getEventsBetween test allDay == 1.
		if( ibieventObj.isAllDay()) {
			newevent.put("allDay",1);
		} else {
		    newevent.put("allDay",0);
		}
		
		newevent.put("eventStatus", 1);// This information is sufficient for most entries tentative (0), confirmed (1) or canceled (2):
		newevent.put("visibility", 0); //visibilty, 0:default, 1:confidential, 2:private, 3:public
		newevent.put("transparency", 0);// You can control whether an event time slot should be blocking or transparent. Use 0 for opaque, blocking time, 1 for transparent and 2 for opaque but allowing soft conflicts.
		//Settting up the re-minders.
		newevent.put("hasAlarm", 1); // 0 for false, 1 for true
		// The event row must exist before its reminders are inserted, because each reminder needs
		// the new row id.
		Uri newEventIri = activityCtx.getContentResolver().insert(eventsUri, newevent);
		
		long eventId = -1;
		if(newEventIri != null) {
			// The new event id is the last path segment of the URI returned by the insert. If the
			// insert returns null, the id stays -1, no reminders are added, and "-1" is returned.
			eventId = Long.parseLong(newEventIri.getLastPathSegment());
		}
	
		// Reminders are added only when the alarm list is present and the event insert succeeded.
		if(ibieventObj.getAlarms() != null && newEventIri != null) {
			eventId = Long.parseLong(newEventIri.getLastPathSegment());
			//now add the reminders
			long reminder = -1;
			long delay = -1;
			long delayMin = -1;
			for(int x = 0;x< ibieventObj.getAlarms().size(); x++) {
				// Every element of the alarms Vector must be a Long, otherwise this cast throws
				// ClassCastException.
				reminder = ((Long)ibieventObj.getAlarms().elementAt(x)).longValue();
				// Alarms are absolute times in milliseconds, but the provider stores a reminder as
				// minutes before dtstart. For example, start 10:00 and alarm 09:30 give delay
				// 1,800,000 ms, so 30 minutes. Alarms at or after the start give delay <= 0 and
				// are skipped.
				delay = startTime -reminder;
				if(delay > 0) {
					// Integer division truncates toward zero, so a 90 second lead is stored as 1
					// minute and the seconds are lost.
					delayMin = (delay / (1000*60));
					ContentValues values = new ContentValues();
					values.put("event_id", eventId);
					values.put("method", 1);
					//Store in minutes
					values.put("minutes", delayMin);
					activityCtx.getContentResolver().insert(remindersUri, values);
				}
			}
		}
		// The id is returned as a string. It is "-1" when the insert gave back no URI.
		return ""+eventId;
	}
	
	/**
	 * deletes the event matching the given id.
	 * @param eventID
	 * @param context
	 * @return
	 */
	public static boolean deleteEvent(String eventID, String calendarId,  Context activityCtx) throws Exception {
		Uri  remindersUri = Uri.parse(String.format("content://%s/reminders", contentProvider));
		Uri  eventsUri = Uri.parse(String.format("content://%s/events", contentProvider));
		
		Uri eventUri = Uri.withAppendedPath(eventsUri, eventID);
		// The event row is deleted by its id, then its reminders are deleted by event_id. The
		// method returns true whatever the delete counts are.
		int nb = activityCtx.getContentResolver().delete(eventUri, null, null);
			
		String selection = "event_id = ?";
		String[] selectionArgs = new String[] {eventID};
		nb = activityCtx.getContentResolver().delete(remindersUri, selection, selectionArgs);
		
		return true;
	}
	
	/**
	 * Retrieves a calendar event
	 * @param eventID
	 * @return
	 */
	public static IbiEvent getEvent(String eventID, String calendarId, Context activityCtx) throws Exception {
		Uri  remindersUri = Uri.parse(String.format("content://%s/reminders", contentProvider));
		Uri  eventsUri = Uri.parse(String.format("content://%s/events", contentProvider));
		
		//Compute the calendar id
		String internalCalendarId = getCalendarIdBasedOnName(calendarId,activityCtx);
		eventsUri = Uri.withAppendedPath(eventsUri, eventID);
		
		String[] projectionAll = new String[]{ };
		String selection = null;
		// The calendar filter is applied only when the name resolves to an id. Otherwise the
		// lookup uses the event id alone.
		if(internalCalendarId != null) {
			selection = "Calendars._id="+internalCalendarId;
		}
		String[] selectionArgs = null;
		
		String sortOrder = null;
		
		Cursor managedCursor = activityCtx.getContentResolver().query(eventsUri, projectionAll, selection, selectionArgs, sortOrder);   
	    if (managedCursor.moveToFirst()) {
	        
		    int idColumn = managedCursor.getColumnIndex("_id");
	        int titleColumn = managedCursor.getColumnIndex("title");
	        int startColumn = managedCursor.getColumnIndex("dtstart");
	        int endColumn = managedCursor.getColumnIndex("dtend");
	        int descriptionColumn = managedCursor.getColumnIndex("description");
	        int locationColumn = managedCursor.getColumnIndex("eventLocation");
	        int alldayColumn = managedCursor.getColumnIndex("allDay");
	        
	        long id=-1;
	        String title =null,descr=null,location=null;
	        long start =0,end =0;
	        	
	        
	        //process the columns
            id = managedCursor.getLong(idColumn);
            title = managedCursor.getString(titleColumn);
            descr = managedCursor.getString(descriptionColumn);
            start = managedCursor.getLong(startColumn);
            end = managedCursor.getLong(endColumn);
            int allday = managedCursor.getInt(alldayColumn);
            location = managedCursor.getString(locationColumn);
            long eventStartTime =start;
            
            
		   //Initialize class holding event info
	      IbiEvent res = new IbiEvent();
	       // allDay is stored as 1 or 0, matching what createEvent and updateEvent write.
	       if(allday == 1){
	    	  res.setDate(start, end, true );
	       } else{
	    	  res.setDate(start, end, false );
	       }
           res.setLocation(location);
           res.setNotes(descr);
           res.setTitle(title);
           // The UID is the provider's event row id as a string. updateEvent appends it to the
           // events URI, so it must stay in this form.
           res.setUID(""+id);
           managedCursor.close();
           
           //Process the reminders using another cursor
           selection = "event_id = ?";
           String[] selectionArgsRem = new String[] {eventID};
          
           managedCursor = activityCtx.getContentResolver().query(remindersUri, projectionAll, selection, selectionArgsRem, sortOrder);
           if (managedCursor.moveToFirst()) {
        	   do {
        		//Has been stored in minutes
        		int minutes = managedCursor.getInt(managedCursor.getColumnIndex("minutes"));
        		// This reverses the conversion in createEvent and updateEvent. With start 10:00
        		// and 30 minutes, it gives back 09:30. The cast to long comes before the
        		// multiplication so that large minute values do not overflow int arithmetic.
        		long reminderTime = eventStartTime -((long)minutes * 60 * 1000);
        		if(Log.DEBUG_MODE) {
        			LOG.trace("Retrieving a reminder with root time "+eventStartTime+" min "+minutes+" so reminder time "+reminderTime);
        		}
        		if(Log.DEBUG_MODE) {
        			LOG.trace("reminderTime "+reminderTime);
        		}
        		res.getAlarms().add(new Long(reminderTime));
        	   } while (managedCursor.moveToNext());
        	}
            // Returns null when no event row matches the id and filter.
            return res;
	      }
	    
	    
	    return null;
	   
	}
	
	/**
	 * Retrieves the events lying between the two given dates
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static Vector getEventsBetween(long startDate, long endDate, String calendarId, Context activityCtx) throws Exception {
		Uri  eventsUri = Uri.parse(String.format("content://%s/events", contentProvider));
			
		String[] projectionAll = new String[]{};
		
		// Only events lying completely inside the range, with both bounds inclusive, are returned.
		// An event that starts before startDate or ends after endDate is left out.
		String selection = "dtstart >= ? AND dtend <= ?";
		// Millisecond values are passed as string selection arguments.
		String[] selectionArgs = new String[] {startDate+"", endDate+""};
		String sortOrder = null;
		Vector res = new Vector();
		
		Cursor managedCursor = activityCtx.getContentResolver().query(eventsUri, projectionAll, selection, selectionArgs, sortOrder);   
	    
		    // Column indexes are looked up once and reused for every row.
		    int idColumn = managedCursor.getColumnIndex("_id");
	        int titleColumn = managedCursor.getColumnIndex("title");
	        int startColumn = managedCursor.getColumnIndex("dtstart");
	        int endColumn = managedCursor.getColumnIndex("dtend");
	        int descriptionColumn = managedCursor.getColumnIndex("description");
	        int locationColumn = managedCursor.getColumnIndex("eventLocation");
	        int alldayColumn = managedCursor.getColumnIndex("allDay");
	        
	        if (managedCursor.moveToFirst()) {
		        
	        	long id=-1;
		        String title =null,descr=null,location=null;
		        long start =0,end =0;		        
		        int nbColumn = managedCursor.getColumnCount(); 
		        
		        do {
		        //process the columns
	            id = managedCursor.getLong(idColumn);
	            title = managedCursor.getString(titleColumn);
	            descr = managedCursor.getString(descriptionColumn);
	            start = managedCursor.getLong(startColumn);
	            end = managedCursor.getLong(endColumn);
	            int allday = managedCursor.getInt(alldayColumn);
	            location = managedCursor.getString(locationColumn);
	            
	           IbiEvent evt = new IbiEvent();
	           if(allday == 1){
	        	  evt.setDate(start, end, true );
	           } else{
	        	   evt.setDate(start, end, false );
	           }
               evt.setLocation(location);
               evt.setNotes(descr);
               evt.setTitle(title);
               evt.setUID(""+id);
              
               res.add(evt);
               
	        } while (managedCursor.moveToNext());
	       
	          }
	      
          // An empty result still returns an empty Vector, never null.
          managedCursor.close();
          return res;
	    
	}
	
	/**
	 * Retrieves a calendar; not supported, always returns null
	 * @return
	 */
	public static IbiCalendar getCalendar(String calendarId, Context activityCtx) {
		
		return null;
	
	}
	
	/**
	 * Creates a new calendar on the system; not supported, always returns null
	 * @param calendar
	 * @return
	 */
	public static String createCalendar(IbiCalendar calendar, Context activityCtx) {
		
		return null;
		
	}
	
	/**
	 * Deletes the calendar matching the given id; not supported, always returns false
	 * @param calendarid
	 * @return
	 */
	public static boolean deleteCalendar(String calendarid, Context activityCtx) {
		
		return false;
		
	}
	
	/**
	* Some plaforms do not support the creation of the calendar
	* @param activityCtx
	* @return
	*/
	public static boolean isCalendarCreationSupported(Context activityCtx) {
	 return false;
	}
	
	
	/**
	 * Retrieves the id of the calendar having the given name
	 * @param name
	 * @param activityCtx
	 * @return
	 */
	private static String getCalendarIdBasedOnName(String name, Context activityCtx){
		Uri calendarsUri = Uri.parse(String.format("content://%s/calendars", contentProvider));
		String[] projection = new String[]{ "_id", "name", "selected" }; 
	
		Cursor managedCursor = activityCtx.getContentResolver().query(calendarsUri, projection, null, null, null);   
		
		String calId = null;
	    if (managedCursor.moveToFirst()) {
	        int nameColumn = managedCursor.getColumnIndex("name");
	        int idColumn = managedCursor.getColumnIndex("_id");
	        do {
	            String calName = managedCursor.getString(nameColumn);
	            calId = managedCursor.getString(idColumn);
	            // Names are compared with String.equals, so the match is exact and case-sensitive.
	            // The first matching row wins.
	            if(calName.equals(name)) {
	            	 managedCursor.close();
	                 return calId;
	            }
	        } while (managedCursor.moveToNext()); 
	    }
	    
	    managedCursor.close();
		return null;
	}
	
	
	/**
	 * Updates a calendar event
	 * @param ibiObj
	 * @return
	 */
	public static boolean updateEvent(IbiEvent ibieventObj, String calendarId, Context activityCtx) throws Exception {
		
		Uri  remindersUri = Uri.parse(String.format("content://%s/reminders", contentProvider));
		Uri  eventsUri = Uri.parse(String.format("content://%s/events", contentProvider));
		Uri  calendarsUri = Uri.parse(String.format("content://%s/calendars", contentProvider));
		
		// getUID() must hold the provider's event row id, as set by getEvent or getEventsBetween
		// or returned by createEvent.
		eventsUri = Uri.withAppendedPath(eventsUri, ibieventObj.getUID());
		
		
		//Content values holding the updated event fields
		ContentValues updevent = new ContentValues();
		updevent.put("title", ibieventObj.getTitle());
		updevent.put("description", ibieventObj.getNotes());
		updevent.put("eventLocation", ibieventObj.getLocation());
		
		long startTime = ibieventObj.getStartDate();
		long endTime = ibieventObj.getEndDate();
		    
		updevent.put("dtstart", startTime);
		updevent.put("dtend", endTime);
		if( ibieventObj.isAllDay()) {
			updevent.put("allDay",1);
		} else {
			updevent.put("allDay",0);
		}
		updevent.put("eventStatus", 1);// This information is sufficient for most entries tentative (0), confirmed (1) or canceled (2):
		updevent.put("visibility", 0); //visibilty, 0:default, 1:confidential, 2:private, 3:public
		updevent.put("transparency", 0);// You can control whether an event time slot should be blocking or transparent. Use 0 for opaque, blocking time, 1 for transparent and 2 for opaque but allowing soft conflicts.
		//Setting up the re-minders.
		updevent.put("hasAlarm", 1); // 0 for false, 1 for true
		
	    String selection = null;
	    String[] selectionArgs = null;
	    int upd = activityCtx.getContentResolver().update(eventsUri, updevent, selection, selectionArgs);
	    
	    // Unless exactly one row was updated, the method returns false before the reminders are
	    // touched.
	    if(upd !=1) {
	    	return false;
	    }
	    
	    //since the reminders have not been updated
	    //delete all the reminders and create the new ones.
	    selection = "event_id = ?";
		selectionArgs = new String[] {ibieventObj.getUID()};
		// Reminders are replaced as a whole: all existing ones for this event are deleted, then
		// the current alarms are inserted again. With null alarms, the event is left with no
		// reminders.
		activityCtx.getContentResolver().delete(remindersUri, selection, selectionArgs);
	
		if(ibieventObj.getAlarms() != null) {
			//now add the reminders
			long reminder = -1;
			long delay = -1;
			long delayMin = -1;
			for(int x = 0;x< ibieventObj.getAlarms().size(); x++) {
				reminder = ((Long)ibieventObj.getAlarms().elementAt(x)).longValue();
				delay = startTime -reminder;
				if(delay > 0) {
					delayMin = (delay / ( 1000 * 60));
					ContentValues values = new ContentValues();
					// Reminders are linked to the event by its UID, which is the same id used in
					// the events URI above.
					values.put("event_id", ibieventObj.getUID());
					values.put("method", 1);
					//Store in minutes
					values.put("minutes", delayMin);
					activityCtx.getContentResolver().insert(remindersUri, values);
				}
			}
			
			
			
		}
		
		
		return true;
	}
	
	
	/**
	 * Print out the events
	 * @param context
	 */
	public static void displayEvents(String calendarId, Context activityCtx) {
		Uri  remindersUri = Uri.parse(String.format("content://%s/reminders", contentProvider));
		Uri  eventsUri = Uri.parse(String.format("content://%s/events", contentProvider));
		String[] projectionAll = new String[]{ };
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		
		Cursor managedCursor = activityCtx.getContentResolver().query(eventsUri, projectionAll, selection, selectionArgs, sortOrder);   
	    if (managedCursor.moveToFirst()) {
	        int nbColumn = managedCursor.getColumnCount();
	        do {
	        	// Every column of every event row is written to standard output, one line per
	        	// column in the form index : name=value.
	        	System.out.println("=== Entry");
	        	for(int x = 0; x< nbColumn; x++) {
	        		String nameColumn = managedCursor.getColumnName(x);
		        	String valueColumn = managedCursor.getString(x);
		        	
		        	System.out.println(x+" : "+nameColumn+"="+valueColumn);
	        	}
	        	
	        } while(managedCursor.moveToNext());
	   }
	    
	   
	  
	    
	    managedCursor.close();
	}
}
