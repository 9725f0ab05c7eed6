package org.sysavex.broker.common;

import java.util.Date;

import org.sysavex.utils.StringUtils;

/**
 * filtre les notifications d'événements, passées via le broker.
 *
 * Filtre: « tout » :  l’application n’a pas d’opinion, elle accepte tout
 *  « quelque chose » : un pattern régulier est défini
 */
public class IbiEventFilter implements IbiBrokerFilterInter {

	/**
	 * Fields start as "" so that an unset filter serializes to empty elements instead of the text
	 * "null".
	 */
	private String description="";
	private String name="";
	private String publisher="";
	private String registredID="";
	private String topicID="";
	private String publicationDate="";
	private String location="";
	private String type="";

	//IbiEvent attribute ID
	public static final int ATT_IBIEVENT_NAME = 0;
	public static final int ATT_IBIEVENT_PUBLISHER = 1;
	public static final int ATT_IBIEVENT_TOPIC_ID = 2;
	public static final int ATT_IBIEVENT_DESCRIPTION = 3;
	public static final int ATT_IBIEVENT_REGISTRED_ID = 4;
	public static final int ATT_IBIEVENT_TYPE = 5;

	/**
	 * provide any function for all attribute of an IbiEvent 
	 * @param att the IbiEvent attribute to apply any function
     * <p> 
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#any(int)
	 */
	public void any(int att) {
		// "[\\s\\S]*" matches any string including line breaks, which "." alone would not.
		specific(att,"[\\s\\S]*");
	}

	/**
	 * provide exact content for all attribute of an IbiEvent
	 * @param att IbiEvent attribute to assign value
	 * @param val String with the exact value the att must have
     * <p> 
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#specific(int, String)
	 */
	public void specific(int att, String val) {
		// IDs outside 0 to 5 are ignored without error. Location and publication date cannot be
		// set through this switch.
		switch(att){
		case ATT_IBIEVENT_NAME:
			name=val;
			break;
		case ATT_IBIEVENT_PUBLISHER:
			publisher=val;
			break;
		case ATT_IBIEVENT_TOPIC_ID:
			topicID=val;
			break;
		case ATT_IBIEVENT_DESCRIPTION:
			description=val;
			break;
		case ATT_IBIEVENT_REGISTRED_ID:
			registredID=val;
			break;
		case ATT_IBIEVENT_TYPE:
			type=val;
			break;
		}
	}

	/**
	 * provide content that start with for all attribute of an IbiEvent
	 * @param att IbiEvent attribute to assign value
	 * @param value String with which the att value must start
     * <p> 
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#startsWith(int, String)
	 */
	public void startsWith(int att, String value) {
		// The value goes through StringUtils.escapeRegExpChar before being embedded in the
		// pattern.
		value=StringUtils.escapeRegExpChar(value);
		String regExp="*^"+value+"[\\s\\S]*";
		specific(att,regExp);
	}

	/**
	 * provide content that ends with for all attribute of an IbiEvent
	 * @param att IbiEvent attribute to assign value
	 * @param value String with which the att value must end
     * <p> 
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#endsWith(int, String)
	 */
	public void endsWith(int att, String value) {
		value=StringUtils.escapeRegExpChar(value);
		String regExp="*[\\s\\S]*"+value+"$";
		specific(att,regExp);
	}

	/**
	 * provide content that contains for all attribute of an IbiEvent
	 * @param att IbiEvent attribute to assign value
	 * @param value String the att value must contain
     * <p> 
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#contains(int, String)
	 */
	public void contains(int att, String value) {
		value=StringUtils.escapeRegExpChar(value);
		String regExp="*[\\s\\S]*"+value+"[\\s\\S]*";
		specific(att,regExp);	
	}

	/**
	 * filter date
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#setsBefore(java.util.Date)
	 */
	public void setsBefore(Date date) {
		// Stores "$", an operator and epoch milliseconds. For new Date(1000), setsBefore stores
		// "$-1000", setsAfter "$+1000" and setsAt "$=1000". A null date throws
		// NullPointerException.
		publicationDate= "$-"+date.getTime();
	}

	/**
	 * filter date
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#setsAfter(java.util.Date)
	 */
	public void setsAfter(Date date) {
		publicationDate= "$+"+date.getTime();
	}

	/**
	 * filter date
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#setsAt(java.util.Date)
	 */
	public void setsAt(Date date) {
		publicationDate= "$="+date.getTime();	
	}
	
	/**
	 * filter date in milliseconds since January 1, 1970, 00:00:00 GMT.
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#setsBefore(java.util.Date)
	 */
	public void setsBefore(long dateMS) {
		// Same encoding as the Date overloads, but takes the milliseconds directly.
		publicationDate= "$-"+dateMS;
	}

	/**
	 * filter date in milliseconds since January 1, 1970, 00:00:00 GMT.
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#setsAfter(java.util.Date)
	 */
	public void setsAfter(long dateMS) {
		publicationDate= "$+"+dateMS;
	}

	/**
	 * filter date in milliseconds since January 1, 1970, 00:00:00 GMT.
	 * @see org.sysavex.broker.common.IbiBrokerFilterInter#setsAt(java.util.Date)
	 */
	public void setsAt(long dateMS) {
		publicationDate= "$="+dateMS;	
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the publisher
	 */
	public String getPublisher() {
		return publisher;
	}

	/**
	 * @param publisher the publisher to set
	 */
	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * @return the registredID
	 */
	public String getRegistredID() {
		return registredID;
	}

	/**
	 * @param registredID the registredID to set
	 */
	public void setRegistredID(String registredID) {
		this.registredID = registredID;
	}

	/**
	 * @return the topicsID
	 */
	public String getTopicID() {
		return topicID;
	}

	/**
	 * @param topicsID the topicsID to set
	 */
	public void setTopicID(String topicsID) {
		this.topicID = topicsID;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the publicationDate
	 */
	public String getPublicationDate() {
		return publicationDate;
	}

	/**
	 * @param publicationDate the publicationdate to set
	 */
	public void setPublicationDate(Date publicationDate) {
		// Stores bare milliseconds with no "$" operator, e.g. "1000", unlike the setsBefore,
		// setsAfter and setsAt methods.
		this.publicationDate = ""+publicationDate.getTime();
	}
	
	/**
	 * @param publicationDateString the publication date in String format 
	 */
	protected void setPublicationDate(String publicationDateString) {
		// Lets BrokerUtils, in the same package, restore the date text exactly as it was read from
		// XML.
		this.publicationDate = publicationDateString;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @see Object#toString()
	 * @return An XML string description of the filter
	 */
	public String toString() {
		// Returns the XML that BrokerUtils.loadIbiEventFilterFromXMLString reads, so the string
		// form can be turned back into a filter.
		return BrokerUtils.createIbiEventFilterXMLString(this);
	}
}
