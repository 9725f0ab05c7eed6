package org.sysavex.broker.common;

/**
 * Provide a duration information for application register as publisher for a topic
 * <p>
 * this class has a set of static instances similar to enum
 */
public class EventDuration {
	
	public final static EventDuration hour=new hour();
	public final static EventDuration day=new day();
	public final static EventDuration week=new week();
	public final static EventDuration month=new month();
	
	protected String value;
	
	public String toString() {
		return value;
	}
	
	/**
	 * Case-sensitive lookup returning the shared instances. Any other name gives null, and a null
	 * name throws NullPointerException.
	 */
	public static EventDuration valueOf(String name) {
		if(name.equals("hour"))
			return hour;
		if(name.equals("day"))
			return day;
		if(name.equals("week"))
			return week;
		if(name.equals("month"))
			return month;
		return null;
	}

}
