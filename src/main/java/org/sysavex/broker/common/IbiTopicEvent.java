package org.sysavex.broker.common;

import java.util.Date;

import org.sysavex.communication.auth.AuthenticationManager;

/**
 * Represents an event that can be published.
 */
public class IbiTopicEvent  {
	private String type = "";
	private String description = "";
	private String location = "";
	private String name = "";
	private String publisher = "";
	private byte[] data = null;
	private String registredID = "";
	private String relatedTopicsID = "";
	/**
	 * Milliseconds since the epoch; 0 until the broker confirms publication.
	 */
	private long publicationDate = 0;
	
	private EventDuration duration = EventDuration.hour;
	private IbiTopic relatedTopic = null; 
	private BrokerManagerImpl brokManager;
	private int eventCategory = 0;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param eventName
	 * @param eventDesc
	 * @param eventData
	 */
	public IbiTopicEvent(String eventName, String eventDesc,byte[] eventData){
		name = eventName;
		description = eventDesc;
		data = eventData;
		// Defaults to the current login; publishEvent overwrites it again before sending.
		publisher = AuthenticationManager.getInstance().getCurrentUserLogin();
	}
	
	protected void setBrokerManager(BrokerManagerImpl brokManager){
		this.brokManager = brokManager;
	}
	
	public EventDuration getEventDuration() {
		return duration;
	}

	public void setEventDuration(EventDuration duration) {
		this.duration = duration;
	}
	
	/**
	 * The description of the event (optional).
	 * 
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}


	/**
	 * The data of the event.
	 * 
	 * @return Returns the data.
	 */
	public byte[] getData() {
		return data;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getLocation() {
		return location;
	}


	public void setLocation(String location) {
		this.location = location;
	}


	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}	
	
	public String getPublisher(){
		return this.publisher;
	}
	
	/**
	 *  The setter will be called by the broker.
	 * @param publisher
	 */
	protected void setPublisher(String publisher){
		this.publisher = publisher;
	}
	
	/**
	 * If the event is registered, returns the registerID, 
	 * Returns empty string ("") if the event has not been registered to the broker.
	 * 
	 * @return Returns the registredID.
	 */
	public String getRegistredID(){
		return this.registredID;
	}

	/**
	 * This setter will be called internally by the broker. It should not be called by the user.
	 * 
	 * @param registredID The registredID to set.
	 */
	protected void setRegistredID(String registredID) {
		this.registredID = registredID;
	}
	
	public String getRelatedTopicID() {
		return relatedTopicsID;
	}

	protected void setRelatedTopicID(String relatedTopicID) {
		this.relatedTopicsID = relatedTopicID;
	}
	
	/**
	 * Looks the topic up through the broker on first use and caches the first match. It returns
	 * null when no broker manager is set or no related ID is known. A failed or empty lookup is
	 * not cached, so a later call tries again.
	 */
	public IbiTopic getRelatedTopic(){
		if (brokManager == null)
			return null;
		if (relatedTopicsID == "")
			return null;
		if (relatedTopic == null){
			IbiTopicFilter topicFilter = new IbiTopicFilter();
			topicFilter.setRegistredID(relatedTopicsID);
			IbiTopic[] result = null;
			try{
				result = brokManager.getTopics(topicFilter);
			}catch(Exception e){
				result = null;
			}
			if (result != null && result.length > 0)
				relatedTopic = result[0]; 
		}
		return relatedTopic;
	}
	
	public String toString(){
		return BrokerUtils.createIbiEventXMLString(this);
	}

	public  String getType() {
		return type;
	}


	public  void setType(String type) {
		this.type = type;
	}

	public Date getPublicationDate() {
		// A new Date is built on each call, so callers cannot change the stored value through it.
		return new Date(publicationDate);
	}

	protected void setPublicationDate(Date publicationDate) {
		this.publicationDate = publicationDate.getTime();
	}

	protected int getEventCategory() {
		return eventCategory;
	}

	protected void setEventCategory(int eventCategory) {
		this.eventCategory = eventCategory;
	}

}
