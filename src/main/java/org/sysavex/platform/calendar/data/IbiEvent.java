package org.sysavex.platform.calendar.data;

import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * @brief An event of a calendar
 */
public class IbiEvent {
	/** The unique ID of the event */
	private String uid;
	
	/** The title of the event */
	private String title;
	
	/** The start date of the event */
	private Long startDate;
	
	/** The stop date of the event */
	private Long endDate;
	
	/** Is it an all-day event or not */
	private boolean allDay;
	
	/** The location of the event */
	private String location;
	
	/** The additional notes of the event */
	private String notes;
	
	/** The alarms of the event */
	private Vector alarms;
		
	/** The local logger */
	private static final IbiLoggerInterface LOG = Log.getLog(IbiEvent.class.getName());
	
	/**
	 * Set the UID of the calendar object
	 * @param newuid The UID
	 */
	public void setUID(String newuid)
	{
		this.uid = newuid;
	}
	
	/**
	 * Get the UID of the calendar object
	 * @return The UID
	 */
	public String getUID()
	{
		return uid;
	}
	
	/**
	 * Set the title
	 * @param newTitle The title name to set
	 */
	public void setTitle(String newTitle)
	{
		this.title = newTitle;
	}
	
	/**
	 * Get the title
	 * @return The title
	 */
	public String getTitle()
	{
		return title;
	}
	
	
	/**
	 * Set the date of the event
	 * @param startdate The new start date
	 * @param enddate The new end date
	 * @param isAllDay Is this an all-day event or not ?
	 */
	public void setDate(Long startdate, Long enddate, boolean isAllDay)
	{
		//trim the seconds
		long tmp1 = (startdate.longValue()/60000)*60000;
		long tmp2 = (enddate.longValue()/60000)*60000;
		// Example: 90,125,500 ms becomes 90,120,000. Division rounds toward zero, so negative
		// times move later. Null arguments throw when unboxed.
		startDate = new Long(tmp1);
		endDate = new Long(tmp2);
		allDay = isAllDay;
	}
	
	/**
	 * Get the start date of the event
	 * @return The start date of the event as a long
	 */
	public Long getStartDate()
	{
		return startDate;
	}
	
	/**
	 * Get the end date of the event
	 * @return The end date of the event as a long
	 */
	public Long getEndDate()
	{
		return endDate;
	}
	
	/**
	 * Is it an all day event or not ?
	 * @return True if it is an all-day event
	 */
	public boolean isAllDay()
	{
		return allDay;
	}
	
	/**
	 * Set the location of the event
	 * @param newlocation the new location of the event
	 */
	public void setLocation(String newlocation)
	{
		this.location = newlocation;
	}
	
	/**
	 * Get the location of the event
	 * @return The location of the event
	 */
	public String getLocation()
	{
		return location;
	}
	
	/**
	 * Set additional notes
	 * @param notes An additional note
	 */
	public void setNotes(String notes)
	{
		this.notes = notes;
	}
	
	/**
	 * Get additional notes
	 * @return An additional note
	 */
	public String getNotes()
	{
		return notes;
	}
	
	/**
	 * Set some alarms to the event
	 * @param newalarms The vector of alarms to set to this event
	 */
	public void setAlarms(Vector newalarms)
	{
		this.alarms = newalarms;	
	}
	
	/**
	 * Get the alarms of the event
	 * @return A vector of alarms
	 */
	public Vector getAlarms()
	{
		return this.alarms;
	}
	
	/**
	 * Compares uid, title, location, allDay and alarms. Notes are never compared. The dates count
	 * only for events that are not all-day. The date tolerance is one-sided, so a.equals(b) can
	 * differ from b.equals(a).
	 */
	public boolean equals(Object event2)
	{
		//a null event is always different!
		if (event2==null)
		{
			return false;
		}

		if (this == event2)
			return true;

		if (getClass() != event2.getClass())
			return false;

		IbiEvent obj = (IbiEvent) event2;		
		
		if (uid==null && obj.uid!=null)
		{
			return false;
		}
		
		if (uid!=null && obj.uid==null)
		{
			return false;
		}
		
		if (uid!=null && obj.uid!=null)
		{
			if (uid.equals(obj.uid)==false)
			{
				return false;
			}
		}
		
		if (title==null && obj.title!=null)
		{
			return false;
		}
		
		if (title!=null && obj.title==null)
		{
			return false;
		}
		
		if (title!=null && obj.title!=null)
		{
			if (title.equals(obj.title)==false)
			{
				return false;
			}
		}
		
		
		if (location==null && obj.location!=null)
		{
			return false;
		}
		
		if (location!=null && obj.location==null)
		{
			return false;
		}
		
		if (location!=null && obj.location!=null)
		{
			if (location.equals(obj.location)==false)
			{
				return false;
			}
		}
		
		if ((allDay==obj.allDay)==false)
		{
				return false;
		}
		
		if (allDay==false)
		{
			if (startDate==null && obj.startDate!=null)
			{
				return false;
			}
			
			if (startDate!=null && obj.startDate==null)
			{
				return false;
			}
			
			if (startDate!=null && obj.startDate!=null)
			{
				// The other start may be up to 1000 ms later, but not earlier. With a start of
				// 60,000, a value of 60,800 matches and 59,999 does not.
				if (startDate>obj.startDate
						|| obj.startDate>(startDate+1000))
				{
					return false;
				}
			}
			
			if (endDate==null && obj.endDate!=null)
			{
				return false;
			}
			
			if (endDate!=null && obj.endDate==null)
			{
				return false;
			}
			
			if (endDate!=null && obj.endDate!=null)
			{
				if (obj.endDate<endDate
						|| obj.endDate>(endDate+1000))
				{
					return false;
				}
			}
			
		}
		
		if (alarms==null && obj.alarms!=null)
		{
			return false;
		}
		
		if (alarms!=null && obj.alarms==null)
		{
			return false;
		}
		
		if (alarms!=null && obj.alarms!=null)
		{
			if (alarms.size()!=obj.alarms.size() )
			{
				return false;
			}
		
			// Alarms are compared by position, in whole seconds. For example, 5,000 and 5,999
			// match but 6,000 does not. Every element must be a Long.
			for (int x = 0;x<alarms.size();x++)
			{
				long value1 = ((Long)obj.alarms.elementAt(x)).longValue();
				long value2 = ((Long)alarms.elementAt(x)).longValue();
				//don't compare the milliseconds
				value1 = value1/1000;
				value2 = value2/1000;
				if (value1!=value2)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
}
