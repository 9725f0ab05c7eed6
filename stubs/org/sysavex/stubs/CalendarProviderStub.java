/*
 * Stand-in for the Android calendar provider (authority com.android.calendar),
 * which Robolectric does not have: calendars, events and reminders in SQLite.
 */
package org.sysavex.stubs;

public class CalendarProviderStub extends SQLiteProviderStub {

	protected String[] schema() {
		return new String[] {
				"CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type, name, "
						+ "calendar_displayName, calendar_color INTEGER, visible INTEGER DEFAULT 1)",
				"CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title, description, "
						+ "eventLocation, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, eventTimezone, "
						+ "hasAlarm INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
				"CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)" };
	}
}
