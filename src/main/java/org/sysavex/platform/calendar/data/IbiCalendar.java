package org.sysavex.platform.calendar.data;

/**
 * @brief A calendar object
 * 
 *
 */
public class IbiCalendar {
	/** Title */
	String title="";
	/** Calendar color */
	Color calendarColor = new Color(0f, 0f, 0f, 0f);
	
	/**
	 * Get the title of the calendar
	 * @return The title of the calendar
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set the title of the calendar
	 * @param title The new title of the calendar
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get the calendar color
	 * @return A color
	 */
	public Color getCalendarColor() {
		// Returns the all-zero color until one is set. createCalendar calls hashCode on this
		// value, so it must not be null there.
		return calendarColor;
	}

	/**
	 * Set the calendar color
	 * @param calendarColor A color to set as the calendar color
	 */
	public void setCalendarColor(Color calendarColor) {
		this.calendarColor = calendarColor;
	}
	
}
