/*
 * Implements the calendar interface on Android by forwarding each call to a CalendarOperations
 * class chosen by the device API level. Every method first fetches the Context stored in IContext
 * under "ANDROID_CONTEXT", so that context must be registered before any call. Each method then
 * switches on the level: 1 to 5 throw, 6 and 7 use android20, 8 to 13 use android22, 14 uses
 * android23, and anything else uses android40. Arguments and results pass through unchanged; this
 * class adds only the context lookup and version routing.
 */
package org.sysavex.platform.calendar;

import android.content.Context;
import android.os.Build;

import java.util.Vector;

import org.sysavex.platform.calendar.data.IbiCalendar;
import org.sysavex.platform.calendar.data.IbiEvent;
import org.sysavex.utils.IContext;

public class CalendarNativeAndroid implements CalendarInterface {

	/**
	 * Read once when the instance is built. Build.VERSION.SDK is the API level as a string, so
	 * "10" becomes 10. A non-numeric value would make construction fail with
	 * NumberFormatException.
	 */
	int androidVersion=Integer.parseInt(Build.VERSION.SDK);
	
	
	/**
	 * Returns the uid produced by the selected package. The context check runs before the version
	 * switch, so on any level a missing context raises "No android activity set" first.
	 */
	public String createEvent(IbiEvent ibieventObj,String calendarId) throws Exception{
		
		String uid=null;
		// The lookup result is cast to Context, so an object of another type under this key raises
		// ClassCastException here before the null check runs.
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		
		// Worked routing: level 7 falls through to the android20 call, level 11 falls through
		// cases 8 to 13 to android22, and level 14 alone goes to android23.
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		// Levels 1 to 5 fall through to a single throw, so no operation is attempted on them.
		// createEvent and deleteEvent use the message "not supported yet"; the other methods say
		// "not supported".
		case 5: throw new Exception("Android version not supported yet");
		
		case 6:
		case 7: uid = org.sysavex.platform.calendar.android20.CalendarOperations.createEvent(ibieventObj, calendarId, activityCtx); break;
		case 8: 
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: uid = org.sysavex.platform.calendar.android22.CalendarOperations.createEvent(ibieventObj, calendarId, activityCtx); break;
		case 14: uid = org.sysavex.platform.calendar.android23.CalendarOperations.createEvent(ibieventObj, calendarId, activityCtx); break;
		// The default also catches any level above 14 and any unlisted value such as 0, so all of
		// those reach the android40 class.
		default: uid =org.sysavex.platform.calendar.android40.CalendarOperations.createEvent(ibieventObj, calendarId, activityCtx);
		}

		
		return uid;
	}

	/**
	 * Same context check and routing as createEvent. Every non-throwing branch assigns ok, so the
	 * result is exactly what the chosen operation returns.
	 */
	public boolean deleteEvent(String uid,String calendarid) throws Exception{
		boolean ok=false;
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported yet");
		
		case 6:
		case 7: ok = org.sysavex.platform.calendar.android20.CalendarOperations.deleteEvent(uid,calendarid,activityCtx); break;
		case 8: 
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: ok = org.sysavex.platform.calendar.android22.CalendarOperations.deleteEvent(uid,calendarid,activityCtx); break;
		case 14: ok = org.sysavex.platform.calendar.android23.CalendarOperations.deleteEvent(uid,calendarid,activityCtx); break;
		default: ok = org.sysavex.platform.calendar.android40.CalendarOperations.deleteEvent(uid,calendarid,activityCtx);
		}
		
		return ok;
	}
	
	/**
	 * Looks up one event by uid inside the given calendar and returns whatever the chosen package
	 * returns.
	 */
	public IbiEvent getEvent(String uid,String calendarid) throws Exception {
		
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		IbiEvent evt=null;
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: evt = org.sysavex.platform.calendar.android20.CalendarOperations.getEvent(uid,calendarid,activityCtx); break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: evt = org.sysavex.platform.calendar.android22.CalendarOperations.getEvent(uid,calendarid,activityCtx); break;
		case 14: evt = org.sysavex.platform.calendar.android23.CalendarOperations.getEvent(uid,calendarid,activityCtx);break;
		default: evt = org.sysavex.platform.calendar.android40.CalendarOperations.getEvent(uid,calendarid,activityCtx);
		}			
		
		return evt;
	}
	
	/**
	 * dtstart and dtend are passed on unchecked, so the chosen package sets any ordering or unit
	 * rules.
	 */
	public Vector getEventsBetween(long dtstart, long dtend,String calendarid) throws Exception{
		
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		Vector res=null;
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: res = org.sysavex.platform.calendar.android20.CalendarOperations.getEventsBetween(dtstart,dtend,calendarid,activityCtx); break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: res = org.sysavex.platform.calendar.android22.CalendarOperations.getEventsBetween(dtstart,dtend,calendarid,activityCtx); break;
		case 14: res = org.sysavex.platform.calendar.android23.CalendarOperations.getEventsBetween(dtstart,dtend,calendarid,activityCtx); break;
		default: res = org.sysavex.platform.calendar.android40.CalendarOperations.getEventsBetween(dtstart, dtend, calendarid, activityCtx);
		}		
		
		return res;
		
	}
	
	/**
	 * The event object carries the changes and only the calendar id is passed separately. Routing
	 * matches the other event methods.
	 */
	public boolean updateEvent(IbiEvent ibieventObj,String calendarid) throws Exception {
		
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");

		boolean ok=false;
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: ok = org.sysavex.platform.calendar.android20.CalendarOperations.updateEvent(ibieventObj,calendarid,activityCtx); break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: ok = org.sysavex.platform.calendar.android22.CalendarOperations.updateEvent(ibieventObj,calendarid,activityCtx); break;
		case 14: ok = org.sysavex.platform.calendar.android23.CalendarOperations.updateEvent(ibieventObj,calendarid,activityCtx); break;
		default: ok = org.sysavex.platform.calendar.android40.CalendarOperations.updateEvent(ibieventObj,calendarid,activityCtx);
		}			
		
		return ok;
	}
	
	
	/**
	 * Public but absent from CalendarInterface, so callers need a CalendarNativeAndroid reference
	 * to reach it. It returns nothing, so success can only be seen by reading the events again.
	 */
	public void deleteAllEvents(String calendarid) throws Exception {
		
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: org.sysavex.platform.calendar.android20.CalendarOperations.deleteAllEvents(calendarid,activityCtx); break;
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: org.sysavex.platform.calendar.android22.CalendarOperations.deleteAllEvents(calendarid,activityCtx); break;
		case 14: org.sysavex.platform.calendar.android23.CalendarOperations.deleteAllEvents(calendarid,activityCtx); break;
		default: org.sysavex.platform.calendar.android40.CalendarOperations.deleteAllEvents(calendarid,activityCtx);
		}			
		
	}
	
	
	/**
	 * Even this capability query needs the registered context. It throws on levels 1 to 5 instead
	 * of returning false.
	 */
	public boolean isCalendarCreationSupported() throws Exception{
		
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		// Each case returns directly, so there is no local result and nothing runs after the
		// switch.
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: return org.sysavex.platform.calendar.android20.CalendarOperations.isCalendarCreationSupported(activityCtx);
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: return org.sysavex.platform.calendar.android22.CalendarOperations.isCalendarCreationSupported(activityCtx);
		case 14: return org.sysavex.platform.calendar.android23.CalendarOperations.isCalendarCreationSupported(activityCtx);
		default: return org.sysavex.platform.calendar.android40.CalendarOperations.isCalendarCreationSupported(activityCtx);
		}			
		
	}
	
	/**
	 * Returns the new calendar's id exactly as the chosen package gives it back.
	 */
	public String createCalendar(IbiCalendar ibicalendarObj) throws Exception{
		
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: return org.sysavex.platform.calendar.android20.CalendarOperations.createCalendar(ibicalendarObj, activityCtx);
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: return org.sysavex.platform.calendar.android22.CalendarOperations.createCalendar(ibicalendarObj, activityCtx);
		case 14: return org.sysavex.platform.calendar.android23.CalendarOperations.createCalendar(ibicalendarObj, activityCtx);
		default: return org.sysavex.platform.calendar.android40.CalendarOperations.createCalendar(ibicalendarObj, activityCtx);
		}			
		
	}


	/**
	 * The parameter is named uid here, but it carries the same calendar id that the other calendar
	 * methods take as calendarid.
	 */
	public IbiCalendar getCalendar(String uid) throws Exception {
		
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: return org.sysavex.platform.calendar.android20.CalendarOperations.getCalendar(uid,activityCtx);
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: return org.sysavex.platform.calendar.android22.CalendarOperations.getCalendar(uid,activityCtx);
		case 14: return org.sysavex.platform.calendar.android23.CalendarOperations.getCalendar(uid,activityCtx);
		default: return org.sysavex.platform.calendar.android40.CalendarOperations.getCalendar(uid,activityCtx);
		}			
		
	}
	

	/**
	 * Deletes a whole calendar through the routed package. deleteAllEvents takes the same id but
	 * removes only events and returns no result.
	 */
	public boolean deleteCalendar(String calendarid) throws Exception{
		
		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: return org.sysavex.platform.calendar.android20.CalendarOperations.deleteCalendar(calendarid, activityCtx);
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: return org.sysavex.platform.calendar.android22.CalendarOperations.deleteCalendar(calendarid, activityCtx);
		case 14: return org.sysavex.platform.calendar.android23.CalendarOperations.deleteCalendar(calendarid, activityCtx);
		default: return org.sysavex.platform.calendar.android40.CalendarOperations.deleteCalendar(calendarid, activityCtx);
		}			
		
	}
	
	/**
	 * Returns the array of calendar ids straight from the routed package.
	 */
	public String[] getCalendarsId() throws Exception{

		Context activityCtx =(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null) throw new Exception("No android activity set");
		
		switch(androidVersion){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: throw new Exception("Android version not supported");
		case 6:
		case 7: return org.sysavex.platform.calendar.android20.CalendarOperations.getCalendarsId(activityCtx);
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13: return org.sysavex.platform.calendar.android22.CalendarOperations.getCalendarsId(activityCtx);
		case 14: return org.sysavex.platform.calendar.android23.CalendarOperations.getCalendarsId(activityCtx);
		default: return org.sysavex.platform.calendar.android40.CalendarOperations.getCalendarsId(activityCtx);
		}			
		
	}



}
