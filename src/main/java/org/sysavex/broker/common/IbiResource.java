/*
 * Wraps a resource description with a client-side notion of named states and the calls that
 * register, update, unregister and query the resource on a broker. Parameters with reserved names
 * (the state prefix, current state, topic ID, read and write access control, event duration) are
 * written here only through the superclass methods, while the public addParam, getParam and
 * paramValue hide them from callers. Each network method first calls start, which fetches a
 * session ID and owner login once and caches them. update serializes the resource to XML, sends
 * it, then replaces this object's contents with the broker's reply and rebuilds the states list.
 */
package org.sysavex.broker.common;

import java.util.Enumeration;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * This extension of the ResourceDesription class defines all the methods related
 * to a resource description. It holds the notion of state of a resource
 *
 */
public class IbiResource extends ResourceDescription {
	//Reserved keywords
	public static final String STATES_PREFIX = "ResEventState:";
	/**
	 * A state is stored as a param named STATES_PREFIX plus the state name, whose value is a
	 * '|'-joined list of topic IDs; CURRENT_STATE holds the active state's name.
	 */
	public static final String CURRENT_STATE = "ResEventCurrentState";
	public static final String DEFAULT_STATE = "ResEventDefaultState";
	public static final String RESOURCE_TOPIC_ID = "RelatedResEventTopicID";
	public static final String RESOURCE_READ_AC = "ReadResEventAccessControl";
	public static final String RESOURCE_WRITE_AC = "WriteResEventAccessControl";
	public static final String RESOURCE_EVENT_DURATION = "ResEventDuration";
	//logger
	private static final IbiLoggerInterface LOG = Log.getLog(IbiResource.class.getName());

	/**
	 * While this is null, start returns false, so every network call fails until setBrokerManager
	 * is called.
	 */
	private BrokerManagerImpl brokerManager = null;
	/**
	 * Once true, start skips authentication and reuses the cached sessionID, which every request
	 * carries as its "sessionID" payload.
	 */
	private boolean isCommunicating=false;
	private String sessionID=null;
	/**
	 * Filled from the current user login the first time start authenticates, and only while it is
	 * still empty.
	 */
	private String owner="";
	/**
	 * State names without the prefix; null until the constructor or loadStates fills it.
	 */
	private Vector states=null;	
	/**
	 * Default constructor for the the ResourceDescription class
	 */
	protected IbiResource() {
		// Leaves states null; setCurrentState and getTopicIDs rebuild it from params on first use.
		super();
	}//Constructor
	
	/**
	 * Constructor for the the ResourceDescription class
	 * @param UID
	 * @param eventDuration
	 */
	protected IbiResource(String UID, EventDuration eventDuration) {
		super();
		setUID(UID);
		setVersion(-1);
		setEventDuration(eventDuration);
		// The default state must be in states before setCurrentState, which rejects names it does
		// not contain.
		states = new Vector();
		states.addElement(IbiResource.DEFAULT_STATE);
		setCurrentState(IbiResource.DEFAULT_STATE);
	}//Constructor
	
	/**
	 * Register the resource to sysaVex
	 * @param resDuration
	 * @return an error code
	 */
	public int register(int resDuration) {
		// A non-empty topic ID param counts as already registered and returns 0 without contacting
		// the broker; otherwise the version is reset to -1 and update runs with no topics, so the
		// default state's topic list is sent as an empty string.
		String topicID = super.paramValue(IbiResource.RESOURCE_TOPIC_ID);
		if(topicID!=null && topicID.length()>0) {
			LOG.warn("The resource is already registred");
			return 0;
		}
		setVersion(-1);
		return update(resDuration, null);
	}//regester
	
    /**
     * Update the resource on sysaVex
     * @param resDuration
     * @return an error code
     */
	public int update(int resDuration, IbiTopic[] topics) {
		// Codes: -2 for a non-positive duration, -1 when start fails, -5 when the reply has no
		// resource payload, -3 when sending fails or the reply is an exception.
		if(resDuration<=0) {
			LOG.error("Duration has to be >= 0");
			return -2;
		}
		if(!start()){
			LOG.error("Sysavex is not connected");
			return -1;
		}
		
		// Joins the registered IDs with '|', skipping topics whose ID is empty; IDs "a", "" and
		// "b" give "a|b".
		String topicsString="";
		if(topics!=null) {
			for(int i=0;i<topics.length;i++){
				if(topics[i].getRegistredID().length()>0) {
					if(topicsString.length()>0)
						topicsString+="|";
					topicsString+=topics[i].getRegistredID();
				}else
					LOG.warn("Topic with Name :"+topics[i].getName()+" is not registred");
			}
		}
		// Each update resets the current state to the default and overwrites the default state's
		// topic list, replacing whatever topics it held before.
		setCurrentState(IbiResource.DEFAULT_STATE);
		ResourceParam paramOption = new ResourceParam();
		paramOption.setName(IbiResource.STATES_PREFIX+IbiResource.DEFAULT_STATE);
		paramOption.setValue(topicsString);
		super.addParam(paramOption, true);
		
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("UpdateResource");
		request.addPayload("sessionID",sessionID);
		request.addPayload("resource",DiscoveryUtils.toXmlString(this));
		request.addPayload("resDuration",""+resDuration);
		NetworkMessage response = new NetworkMessageXml();
		boolean ok=brokerManager.sendRequest(request,response);
		// Success needs a sent request, at least two reply parameters and a reply type other than
		// the exception type.
		if(ok && response.getParameterCount()>=2 && !response.getMsgType().equals("MsgTypeException")){
			String resourceString = response.getPayload("resource");
			if(resourceString==null)
				return -5;
			ResourceDescription result = new ResourceDescription();
			DiscoveryUtils.loadFromXML(result, resourceString);
			// The broker's copy replaces local contents; loadStates must follow because the state
			// params in the reply can differ from the local ones.
			this.setWith(result);
			loadStates();
			return 0;
		}else {
			LOG.error("The resource is outdated");
			return -3;
		}
	}//resUpdate
	
	/**
	 * UnRegister the resource from sysaVex
	 * @return an error code
	 */
	public int unRegister() {
		// Any failed send or exception reply gives -5 here, unlike update, which uses -3.
		if(!start()){
			LOG.error("Sysavex is not connected");
			return -1;
		}
		NetworkMessage request = new NetworkMessageXml();
		request.setMsgType("MsgTypeRequest");
		request.setMsgOperation("UnregisterResource");
		request.addPayload("sessionID",sessionID);
		request.addPayload("resource",DiscoveryUtils.toXmlString(this));
		NetworkMessage response = new NetworkMessageXml();
		boolean ok=brokerManager.sendRequest(request,response);
		if(ok && response.getParameterCount()>=2 && !response.getMsgType().equals("MsgTypeException")){
			return 0;
		}else {
			return -5;
		}
	}//unRegister
	
	/**
	 * Subscribe to the event topic related to the resource
	 * @return an error code
	 */
	public int subscribe() {
		// Category 1 is the same value IbiResourceEvent checks to recognise resource events; a
		// missing topic ID gives -5 after the connection check.
		String topicID = super.paramValue(IbiResource.RESOURCE_TOPIC_ID);
		if(!start()) {
			LOG.error("Sysavex is not connected");
			return -1;
		}
		if(topicID==null) {
			LOG.error("The resource is not registred yet");
			return -5;
		}
		IbiTopic topic =new IbiTopic(brokerManager);
		topic.setRegistredID(topicID);
		topic.setTopicCategory(1);
		return topic.subscribe();
	}//subscribe
	
	/**
	 * Unsubscribe to the event topic related to the resource
	 * @return an error code
	 */
	public int unSubscribe() {
		// Returns -5 both when not connected and when no topic ID is stored.
		String topicID = super.paramValue(IbiResource.RESOURCE_TOPIC_ID);
		if(!start()) {
			LOG.error("Sysavex is not connected");
			return -5;
		}
		if(topicID==null) {
			LOG.error("The resource is not registred yet");
			return -5;
		}
		IbiTopic topic =new IbiTopic(brokerManager);
		topic.setRegistredID(topicID);
		return topic.unSubscribe();
	}//unSubscribe
	
	/**
	 * Return all the events related to the resource
	 * @return
	 */
	public IbiResourceEvent[] getResourceHistory() {
		// Returns null when not connected or not registered; otherwise each topic event is wrapped
		// in order.
		String topicID = super.paramValue(IbiResource.RESOURCE_TOPIC_ID);
		if(!start()||topicID==null) {
			return null;
		}
		IbiTopic topic =new IbiTopic(brokerManager);
		topic.setRegistredID(topicID);
		return translateEventsToResources(topic.getTopicEvents());
	}//getResourceHistory
	
	/**
	 * Return the latest event related to the resource
	 * @return
	 */
	public IbiResourceEvent[] getLatestResourceHistory() {
		// Same as getResourceHistory but wraps only the events returned by getLatestTopicEvents.
		String topicID = super.paramValue(IbiResource.RESOURCE_TOPIC_ID);
		if(!start()||topicID==null) {
			return null;
		}
		IbiTopic topic =new IbiTopic(brokerManager);
		topic.setRegistredID(topicID);
		return translateEventsToResources(topic.getLatestTopicEvents());
	}//getLatestResourceHistory
	
	/**
	 * Add a param to the resource
	 * @param param
	 * @param override
	 * @return
	 */
	public boolean addParam(ResourceParam param, boolean override) {
		// Reserved names are refused with false and not stored; any other name returns true
		// whatever the superclass call returns.
		if(checkReservedParamName(param.getName())) return false;
		super.addParam(param,override);
		return true;
	}//addParam
	
	/**
	 * Return the params of the resource, reserved ones excluded
	 * @return
	 */
	public ResourceParam[] getParam(){
		// First pass filters reserved params, second copies them into an array of exactly the kept
		// size.
		Vector paramsVector = new Vector();
		for (int i=0;i<params.length;i++)
		{
			if(!checkReservedParamName(params[i].getName()))
				paramsVector.addElement(params[i]);
		}
		ResourceParam[] paramsResult = new ResourceParam[paramsVector.size()];
		for (int i=0;i<paramsVector.size();i++)
		{
			paramsResult[i] = (ResourceParam)paramsVector.elementAt(i);
		}	
		return paramsResult;
	}//getParam
	
	/**
	 * Return the value of the param that has as name parameter
	 * @param paramName the name of the parater
	 * @return A string that represent the value of the param
	 */
	public String paramValue(String paramName) {
		// Reserved names read as null here, so internal code uses super.paramValue or
		// getReservedParamValue instead.
		if(checkReservedParamName(paramName)) return null;
		return super.paramValue(paramName);			
	}//paramValue
	
	protected void setEventDuration(EventDuration eventDuration) {
		// Stored as the duration's string form; getEventDuration parses it back with
		// EventDuration.valueOf.
		super.addParam(new ResourceParam(RESOURCE_EVENT_DURATION, eventDuration.toString()), true);
	}//setEventDuration
	
	public EventDuration getEventDuration() {
		return  EventDuration.valueOf(super.paramValue(RESOURCE_EVENT_DURATION));
	}//getEventDuration
	
	/**
	 * Populate the states Vector, containing the states of the resource
     */
	private void loadStates() {
		// Strips the prefix from each matching param name, so "ResEventState:Open" adds "Open";
		// order follows params.
		states = new Vector();
		for (int i=0;i<params.length;i++)
		{
			ResourceParam param=params[i];
			if(param.getName().startsWith(IbiResource.STATES_PREFIX))
				states.addElement(param.getName().substring(IbiResource.STATES_PREFIX.length(),param.getName().length())); 
		}			
	}//loadStates
	
	private boolean start(){
		try{
			// A negative broker status counts as not connected.
			if(brokerManager==null || brokerManager.getBrokerStatus()<0)
				return false;
			if(!isCommunicating) {
				String brokerAddr = brokerManager.getBrokerAddress();
				sessionID = AuthenticationManager.getInstance().getSessionID(brokerAddr, new NetworkMessageXml());
				if(sessionID == null)
					return false;
				if(owner.equals(""))
					owner = AuthenticationManager.getInstance().getCurrentUserLogin();
				isCommunicating=true;
			}
		}catch(Exception e){
			// Any exception during authentication clears isCommunicating, so the next call retries
			// from scratch.
			e.printStackTrace();
			isCommunicating=false;
		}
		return isCommunicating;			
	}//start
	
	private boolean checkReservedParamName(String paramName){
		// The state prefix matches any name that starts with it; the other reserved names must
		// match exactly, and DEFAULT_STATE alone is not in the list.
		if(paramName.startsWith(IbiResource.STATES_PREFIX)) {
			LOG.error("The suffix \""+IbiResource.STATES_PREFIX+"\" of the param name is reserved");
			return true;
		}else if(paramName.equals(IbiResource.CURRENT_STATE)) {
			LOG.error("\""+IbiResource.CURRENT_STATE+"\" of the param name is reserved");
			return true;
		}else if(paramName.equals(IbiResource.RESOURCE_TOPIC_ID)){
			LOG.error("\""+IbiResource.RESOURCE_TOPIC_ID+"\" of the param name is reserved");
			return true;
		}else if(paramName.equals(IbiResource.RESOURCE_WRITE_AC)){
			LOG.error("\""+IbiResource.RESOURCE_WRITE_AC+"\" of the param name is reserved");
			return true;
		}else if(paramName.equals(IbiResource.RESOURCE_READ_AC)){
			LOG.error("\""+IbiResource.RESOURCE_READ_AC+"\" of the param name is reserved");
			return true;
		}else if(paramName.equals(IbiResource.RESOURCE_EVENT_DURATION)){
			LOG.error("\""+IbiResource.RESOURCE_EVENT_DURATION+"\" of the param name is reserved");
			return true;
		}
		return false;
	}//checkReservedParamName
	
	private IbiResourceEvent[] translateEventsToResources(IbiTopicEvent[] events) {
		// Output has the same length and order as the topic events.
		IbiResourceEvent[] result = new IbiResourceEvent[events.length];
		for(int i=0; i<events.length; i++) {
			result[i]= new IbiResourceEvent(events[i]);
		}
		return result;
	}//translateEventsToResources
	
	//getter and setter
	protected void setBrokerManager(BrokerManagerImpl brokerManager) {
		this.brokerManager = brokerManager;
	}
	
	/**
	 * Reads the reserved current state param directly, bypassing the public filter.
	 */
	protected String getCurrentStates() {
		return super.paramValue(IbiResource.CURRENT_STATE);
	}//getCurrentState
	
	/**
	 * Set the current state of the resource
	 * @param state
	 * @return
	 */
	protected boolean setCurrentState(String state) {
		// An unknown state returns false and leaves the current state param unchanged.
		if(states == null)
			loadStates();
		if(!states.contains(state))
			return false;
		ResourceParam paramState = new ResourceParam();
		paramState.setName(IbiResource.CURRENT_STATE);
		paramState.setValue(state);
		super.addParam(paramState, true);
		
		return true;
	}//setCurrentStates
	
	protected String getReservedParamValue(String paramName) {
		return super.paramValue(paramName);
	}//getReservedParamValue
	
	/**
	 * Writes reserved params without the name check that the public addParam applies.
	 */
	protected boolean setReservedParam(ResourceParam param, boolean override) {
		return super.addParam(param,override);
	}//setReservedParam
	
	protected Vector getTopicIDsForState(String state) {
		// Splits on '|': "a||b" gives "a", "" and "b"; a trailing '|' adds no empty entry, an
		// empty value gives an empty vector, and a missing param gives null.
		String topicIDsString = super.paramValue(IbiResource.STATES_PREFIX+state);
        if(topicIDsString ==null)
        	return null;
        Vector topicIDs = new Vector();
        int index = topicIDsString.indexOf("|");
        while(index>=0) {
        	topicIDs.addElement(topicIDsString.substring(0,index));
        	topicIDsString = topicIDsString.substring(index+1,topicIDsString.length());
        	index = topicIDsString.indexOf("|");
        }
        if(topicIDsString.length()>0)
        	topicIDs.addElement(topicIDsString);
        return topicIDs;
	}//getTopicIDsForState
	
	protected Vector getTopicIDs() {
		// Collects each topic ID once across all states, keeping first-seen order.
		if(states == null) {
			loadStates();
		}
		Vector topicIDs = new Vector();
		Enumeration stateEnum = states.elements(); 
        while(stateEnum.hasMoreElements()){
        	Vector topicIDsState = getTopicIDsForState(stateEnum.nextElement().toString());
        	// a state may have no topic list param yet
        	if(topicIDsState == null)
        		continue;
        	Enumeration topicEnum = topicIDsState.elements(); 
        	while(topicEnum.hasMoreElements()){
        		String topicID = topicEnum.nextElement().toString();
        		if(!topicIDs.contains(topicID)) {
        			topicIDs.addElement(topicID);
        		}
        	}
        }
		return topicIDs;
	}//getTopicIDs
}//IbiResource
