/*
 * IbiTopic holds a topic's metadata and drives its life on a broker through BrokerManagerImpl.
 * Each network method first calls start() to get a session ID and fill in a missing owner, then
 * checks permissions and local state. It then builds a NetworkMessageXml request carrying that
 * session ID, sends it with brokerManager.sendRequest, and updates local state from the response.
 * Methods return 0 on success, -3 when the owner or security check fails, and -5 for any other
 * failure. Registering or subscribing records a per-topic last-pulled time in the broker manager,
 * which getLatestTopicEvents reads so it fetches only newer events.
 */
package org.sysavex.broker.common;

import java.util.Date;

import org.sysavex.broker.security.BrokerSecurityChecker;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;

/**
 * Represents an IbiTopic entity.
 */
public class IbiTopic  {

	private String name = "";
	/**
	 * An empty string means the topic is not registered. registerTopic sets it from response
	 * payload 1 and unregisterTopic clears it, and subscribe, unSubscribe and the event queries
	 * refuse to run while it is empty.
	 */
	private String registredID = "";
	private String owner = "";
	private String description = "";
	private String location = "";
	/**
	 * Passed to new Date, so it is read as milliseconds since the epoch; the default 0 gives the
	 * epoch itself.
	 */
	private long registrationDate = 0;

	private BrokerManagerImpl brokerManager;
	/**
	 * Becomes true only after start obtains a session. From then on start returns at once, so
	 * sessionID is fetched at most once per successful start.
	 */
	private boolean isCommunicating = false;
	
	private boolean readAccessforAll = true;
	private boolean writeAccessforAll = true;
	/**
	 * Remains null until start gets a session, and is sent as the "sessionID" payload of every
	 * request.
	 */
	private String sessionID = null;
	private String type = "";
	
	private int topicCategory = 0;
	
	/**
	 * Constructor 
	 */
	protected IbiTopic(BrokerManagerImpl brokerManager){
		// The other constructor leaves brokerManager null, and start does nothing until
		// setBrokerManager supplies one.
		this.brokerManager = brokerManager;
	}
	
	/**
	 * Constructor 
	 * 
	 * @param topicName
	 * @param topicDescritpion
	 */
	protected IbiTopic(String topicName, String topicDescritpion){
		this.name = topicName;
		this.description = topicDescritpion;
	}
	
	protected void setBrokerManager(BrokerManagerImpl brokerManager){
		this.brokerManager = brokerManager;
	}
	
	/**
	 * Called at the top of every network method, so a topic connects on first use rather than at
	 * construction. It returns early without a manager or when already connected, and any
	 * exception leaves isCommunicating false.
	 */
	private void start( ){
		try{
			if (brokerManager ==null)
				return;
			if (isCommunicating)
				return;
			String brokerAddr = this.brokerManager.getBrokerAddress();
			sessionID = AuthenticationManager.getInstance().getSessionID(brokerAddr, 
					new NetworkMessageXml());
			if (sessionID == null){
				return;
			}
			// The owner defaults to the current login only when it is empty, so a topic whose
			// owner was already set keeps that owner.
			if (owner.equals(""))
				owner = AuthenticationManager.getInstance().getCurrentUserLogin();
			isCommunicating = true;
		}catch(Exception e){
			e.printStackTrace();
			isCommunicating = false;
		}
	}

	/**
	 * 
	 * @return true if the object is registered to the broker.
	 */
	public boolean isRegistred() {
		return !registredID.equals("");
	}
	
	public int registerTopic(){
		start();
		// The owner check comes before the session check, so a non-owner gets -3 even when no
		// session could be opened.
		if (!AuthenticationManager.getInstance().getCurrentUserLogin().equals(owner))
			return -3;	
		if (!isCommunicating)
			return -5;
		
		String xmlStringTopic = BrokerUtils.createIbiTopicXMLString(this);
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("RegisterTopic");
		request.addPayload("sessionID", sessionID);
		request.addPayload("topic", xmlStringTopic);
		
		NetworkMessage response = new NetworkMessageXml();
		boolean ok = brokerManager.sendRequest(request, response);
		// A reply counts as success only when the send succeeded, it has at least two payloads and
		// its type is not MsgTypeException. Payload 0 is the registration time and payload 1 is
		// the new ID.
		if (ok == true && response.getParameterCount() >= 2
					&& !response.getMsgType().equals("MsgTypeException")) {
				registrationDate = Long.parseLong(response.getPayload(0));
				registredID = response.getPayload(1);
				// The last-pulled time is seeded with the registration time only when the manager
				// does not already track this topic, so a later getLatestTopicEvents starts from
				// the registration.
				if (!brokerManager.isTopicRegistred(this))
					brokerManager.setTopicLastPulledTime(registredID, String.valueOf(registrationDate));
				return 0;
			}
		
		return -5;
	}

	public int unregisterTopic(){
		start();
		if (!AuthenticationManager.getInstance().getCurrentUserLogin().equals(owner))
			return -3;
		if (!isCommunicating || registredID.equals(""))
			return -5;
		
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("UnregisterTopic");
		request.addPayload("sessionID",sessionID);
		request.addPayload("topicID",registredID);
		
		NetworkMessage response = new NetworkMessageXml();
		boolean ok = brokerManager.sendRequest(request, response);
		if (ok == true && response.getParameterCount() >= 2
					&& !response.getMsgType().equals("MsgTypeException")) {
			// Dropping the last-pulled entry before clearing the ID keeps the manager from holding
			// a time for an unregistered topic.
			brokerManager.removeTopicLastPulledTime(registredID);
			registredID = "";
		}else{
			return -5;
		}		
		return 0;
	}
	
	public int subscribe(){
		start();
		// Only a negative broker status is rejected here, whereas unSubscribe also rejects a
		// status of zero.
		if (brokerManager.getBrokerStatus() < 0 )
			return -5;
		NotifierManager notifierManager = brokerManager.getNotifierMng();
		if (notifierManager == null)
			return -5;
		if (!BrokerSecurityChecker.checkTopicSubscription(
				AuthenticationManager.getInstance().getCurrentUserLogin(), this))
			return -3;
		if (!isCommunicating || registredID.equals("")) 
			return -5;
		
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("Subscribe");
		request.addPayload("sessionID",sessionID);
		request.addPayload("topicID",registredID);
		request.addPayload("deviceID", brokerManager.getUserDevice());
		request.addPayload("brokerName", brokerManager.getBrokerName());
		
		NetworkMessage response = new NetworkMessageXml();
		boolean ok = brokerManager.sendRequest(request, response);
		if (ok == true && response.getParameterCount() >= 2
					&& !response.getMsgType().equals("MsgTypeException")){
			// The subscription time is read by name rather than by position, and it becomes the
			// starting point for later pulls of this topic.
			String timeOfSub = response.getPayload("time");
			brokerManager.setTopicLastPulledTime(registredID,timeOfSub);
			// Local notification is switched on only after the broker confirms the subscription.
			notifierManager.subscribeForNotification(this);
		}else
			return -5;
		
		return 0;
	}
	
	public int unSubscribe(){
		start();
		if (brokerManager.getBrokerStatus() <= 0 )
			return -5;
		
		NotifierManager notifierManager = brokerManager.getNotifierMng();
		if (notifierManager == null)
			return -5;
		// Unsubscribing needs the notifier to already hold a subscription for this ID; otherwise
		// no request is sent.
		if (!isCommunicating || registredID.equals("") || !notifierManager.isSubscribe(registredID)) 
			return -5;
		
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("Unsubscribe");
		request.addPayload("sessionID",sessionID);
		request.addPayload("topicID",registredID);
		request.addPayload("deviceID", brokerManager.getUserDevice());
		request.addPayload("brokerName", brokerManager.getBrokerName());
		
		NetworkMessage response = new NetworkMessageXml();
		boolean ok = brokerManager.sendRequest(request, response);
		if (ok == true && response.getParameterCount() >= 2
					&& !response.getMsgType().equals("MsgTypeException")){
			notifierManager.unSubscribeFormNotification(this);
		}else
			return -5;
		
		return 0;
	}
	
	public int publishEvent(IbiTopicEvent event){
		start();
		// Any publisher the caller set is replaced with the current login before the permission
		// check.
		event.setPublisher(AuthenticationManager.getInstance().getCurrentUserLogin());
		if (!BrokerSecurityChecker.checkPublishEvent(event.getPublisher(), this))
			return -3;
		if (!isCommunicating)
			return -5;
		
		// The topic ID is put on the event before it is serialized, so the XML carries it. If the
		// publish fails, the ID is reset to "".
		event.setRelatedTopicID(registredID);
		String xmlStringEvent = BrokerUtils.createIbiEventXMLString(event);
		
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("Publish");
		request.addPayload("sessionID",sessionID);
		request.addPayload("event",xmlStringEvent);
	
		NetworkMessage response = new NetworkMessageXml();
		boolean ok = brokerManager.sendRequest(request, response);
		if (ok == true && response.getParameterCount() >= 2
					&& !response.getMsgType().equals("MsgTypeException")){
			// Payload 0 is parsed as the publication time in milliseconds and payload 1 is the
			// event's broker ID.
			event.setPublicationDate(new Date(Long.parseLong(response.getPayload(0))));
			event.setRegistredID(response.getPayload(1));
		}else{
			event.setRelatedTopicID("");
			return -5;
		}	
		return 0;
	}
	
	public int removeEvent(IbiTopicEvent event){
		start();
		// Removing an event uses the same permission check as publishing one.
		if (!BrokerSecurityChecker.checkPublishEvent(AuthenticationManager.getInstance().getCurrentUserLogin(), this))
			return -3;
		if (!isCommunicating)
			return -5;
		
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("RemoveEvent");
		request.addPayload("sessionID",sessionID);
		request.addPayload("eventID",event.getRegistredID());
	
		NetworkMessage response = new NetworkMessageXml();
		boolean ok = brokerManager.sendRequest(request, response);
		if (!(ok == true && response.getParameterCount() >= 2
					&& !response.getMsgType().equals("MsgTypeException"))){
			return -5;
		}
		// Clearing both IDs makes the event read as unregistered again.
		event.setRegistredID("");
		event.setRelatedTopicID("");
		return 0;
	}

	/**
	 * Returns all events related to this topic.
	 * 
	 * @return the events of this topic, or an empty array.
	 */
	public IbiTopicEvent[] getTopicEvents(){
		start();
		if ( !BrokerSecurityChecker.checkTopicSubscription(
				AuthenticationManager.getInstance().getCurrentUserLogin(), this))
			return new IbiTopicEvent[0];
		if (registredID.equals("") || !isCommunicating)
			return new IbiTopicEvent[0];
		IbiEventFilter eventFilter = new IbiEventFilter();
		// The filter is keyed on this topic's ID, and the query and parsing are left to
		// brokerManager.getEvents.
		eventFilter.specific(2, registredID);
		return this.brokerManager.getEvents(eventFilter);	
	}
	
	public IbiTopicEvent[] getLatestTopicEvents(){
		start();
		if ( !BrokerSecurityChecker.checkTopicSubscription(
				AuthenticationManager.getInstance().getCurrentUserLogin(), this))
			return new IbiTopicEvent[0];
		if (registredID.equals("") || !isCommunicating)
			return new IbiTopicEvent[0];
		
		IbiEventFilter eventFilter = new IbiEventFilter();
		eventFilter.specific(2, registredID);
		long lastDate = 0;
		try{
			// A missing or unparseable last-pulled time becomes 0, which sets no lower bound, so
			// every event of the topic is requested.
			lastDate = Long.parseLong(brokerManager.getTopicLastPulledTime(registredID));
		}catch(Exception e){
			lastDate = 0;
		}
		if (lastDate != 0 )	
			eventFilter.setsAfter(lastDate);
		String xmlStringFilter = BrokerUtils.createIbiEventFilterXMLString(eventFilter);
		
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("GetEvents");
		request.addPayload("sessionID",sessionID);
		request.addPayload("eventFilter",xmlStringFilter);
	
		NetworkMessage response = new NetworkMessageXml();
		boolean ok = brokerManager.sendRequest(request, response);
		// Payload 0 is the new pull time and payloads 1 to n-1 are event XML strings. For example,
		// 4 payloads give a result of 3 events.
		if (ok == true && response.getMsgType().equals("MsgTypeResponse") 
				&& response.getParameterCount() > 0){
			// The new pull time is stored before any event is parsed.
			brokerManager.setTopicLastPulledTime(registredID,response.getPayload(0));
			IbiTopicEvent[] result = new IbiTopicEvent[response.getParameterCount() -1];
			for (int i=1;i<response.getParameterCount();i++){
				try{
					result[i-1] = BrokerUtils.loadIbiEventFromXMLString(response.getPayload(i));
					result[i-1].setBrokerManager(this.brokerManager);
				}catch(Exception e){
					// One unparseable event makes the whole call return null instead of an empty
					// array, so callers must handle null here.
					return null;
				}
			}
			/* ordering the result by event publication date */
			for (int i=0;i<result.length;i++){
				int pivot=i;
				for(int j=i+1;j<result.length;j++){
					if (result[j].getPublicationDate().getTime() < result[pivot].getPublicationDate().getTime())
						pivot = j;
				}
				IbiTopicEvent event = result[pivot];
				result[pivot] = result[i];
				result[i] = event;
			}
			return result;
		}
		return new IbiTopicEvent[0];	
	}

	/**
	 * Gets the name of the topic.
	 * 
	 * @return Returns the name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Gets the owner of the Topic. 
	 * 
	 * @return Returns the owner.
	 */
	public String getOwner() {
		return owner;
	}
	
	protected void setOwner(String owner){
		this.owner = owner;
	}

	/**
	 * Gets the description of the topic.
	 *  
	 * @return Returns the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the topic.
	 * @param description 
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	
	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	protected void setRegistredID(String registredID) {
		this.registredID = registredID;
	}

	public String getRegistredID(){
		return this.registredID;
	}
	
	public String getRegistrationDateString(){
		// Date.toString formats the time in the default time zone.
		return new Date(registrationDate).toString();
	}
	
	public Date getRegistrationDate(){
		return new Date(registrationDate);
	}
	
	protected void setRegistrationDate(long registrationDate){
		this.registrationDate = registrationDate;
	}
	
	public String toString(){
		// The text form of a topic is its XML serialization, the same string registerTopic sends.
		return BrokerUtils.createIbiTopicXMLString(this);
	}
	
	public void setReadAccessForAll(boolean access){
		readAccessforAll = access;
	}
	
	public boolean isReadAccessForAll(){
		return readAccessforAll;
	}
	
	public void setWriteAccessForAll(boolean access){
		writeAccessforAll = access;
	}
	
	public boolean isWriteAccessForAll(){
		return writeAccessforAll; 
	}

	public  String getType() {
		return type;
	}

	public  void setType(String type) {
		this.type = type;
	}
	
	protected int getTopicCategory() {
		return topicCategory;
	}

	protected void setTopicCategory(int topicCategory) {
		this.topicCategory = topicCategory;
	}
}
