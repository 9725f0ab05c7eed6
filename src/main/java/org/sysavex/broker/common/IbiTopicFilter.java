package org.sysavex.broker.common;

import java.util.Date;

import org.sysavex.utils.StringUtils;

/**
 * An object used to filter topics when getting topics from the broker.
 */
public class IbiTopicFilter implements IbiBrokerFilterInter {

		/**
		 * the Attribute name.
		 */
	public static final int ATT_IBITOPIC_NAME = 0;
	
	/**
	 * the Attribute registredID.
	 */
	public static final int ATT_IBITOPIC_REGISTREDID = 1;
	
	/**
	 * the Attribute publisher.
	 */
	public static final int ATT_IBITOPIC_OWNER = 2;
	
	/**
	 * the Attribute Location.
	 */
	public static final int ATT_IBITOPIC_LOCATION = 3;
	
	/**
	 * the Attribute type.
	 */
	public static final int ATT_IBITOPIC_TYPE = 4;

	private String name = "";
	private String registredID = "";
	private String publisher = ""; 
	private String location = "";
	
	private String registrationDate = "";
	private String type = "";

	/**
	 * Sets the specified attribute to match any value.
	 */
	public void any(int attribute) {
		// [\s\S]* matches any character sequence, line breaks included.
		specific(attribute, "[\\s\\S]*");
	}

	/**
	 * Sets new value of the specified attribute.
	 */
	public void specific(int attribute, String value) {
		// An unknown attribute code is ignored without error. The owner code writes the publisher
		// field.
		switch (attribute) {
			case ATT_IBITOPIC_NAME:
				name = value;
				break;
			case ATT_IBITOPIC_REGISTREDID:
				registredID = value;
				break;
			case ATT_IBITOPIC_OWNER:
				publisher = value;
				break;
			case ATT_IBITOPIC_LOCATION:
				location = value;
				break;
			case ATT_IBITOPIC_TYPE:
				type = value;
				break;
		}
	}

	/**
	 * Sets the value of the specified attribute starting by the specified prefix.
	 */
	public void startsWith(int attribute, String value) {
		// The value is escaped before it is wrapped, so pattern characters in it are meant to
		// match literally.
		value = StringUtils.escapeRegExpChar(value);
		specific(attribute, new StringBuffer("*^" ).append( value ).append(
				"[\\s\\S]*").toString());
	}

	/**
	 * Sets the value of the specified attribute ending by the specified postfix.
	 */
	public void endsWith(int attribute, String value) {
		value = StringUtils.escapeRegExpChar(value);
		specific(attribute, new StringBuffer(
				"*[\\s\\S]*").append( value ).append("$").toString());
	}

	/**
	 * Sets the value of the specified attribute contaning the specified subsequence.
	 */
	public void contains(int attribute, String value) {
		value = StringUtils.escapeRegExpChar(value);
		specific(attribute,
				new StringBuffer("*[\\s\\S]*").append(value).append(
						"[\\s\\S]*").toString());
	}

	
	/**
	 * Sets the filter to get IbiTopics that were registered before the specified date.
	 * 
	 * @param date
	 *            The date the IbiTopics registration date should be before
	 */
	public void setsBefore(Date date) {
		// Only one date condition is kept; each of setsBefore, setsAfter and setsAt overwrites the
		// previous one. For example, a date at 1000 ms stores "$-1000".
		registrationDate = new StringBuffer("$-")
				.append(date.getTime()).toString();

	}

	/**
	 * Sets the filter to get IbiTopics that were registered after the specified date.
	 * 
	 * @param date
	 *            The date the IbiTopics registration date should be after
	 */
	public void setsAfter(Date date) {
		registrationDate = new StringBuffer("$+")
				.append(date.getTime()).toString();
	}

	/**
	 * Sets the filter to IbiTopics that were registered at the specified date.
	 * 
	 * @param date
	 *            The date the IbiTopics registration date should be equal to
	 */
	public void setsAt(Date date) {
		registrationDate = new StringBuffer("$=")
				.append(date.getTime()).toString();

	}

	public String getName() {
		return name;
	}

	public String getRegistredID() {
		return registredID;
	}

	public String getPublisher() {
		return publisher;
	}

	public String getLocation() {
		return location;
	}

	public String getRegistrationDate() {
		return registrationDate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRegistredID(String registredID) {
		this.registredID = registredID;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public void setLocation(String location) {
		this.location = location;
	}	
	
	public void setRegistrationDate(Date date) {
		
		// Stores the bare millisecond value with no comparison prefix, for example "1000" rather
		// than "$=1000".
		this.registrationDate = new StringBuffer().append(String.valueOf(date.getTime()) ).toString();
	}

	protected void setRegistrationDate(String dateString ) {
		this.registrationDate = dateString;
	}	

	public String toString(){
		return BrokerUtils.createIbiTopicFilterXMLString(this);
	}

	public  String getType() {
		return type;
	}


	public  void setType(String type) {
		this.type = type;
	}
}
