package org.sysavex.broker.common;

/**
 * Callback interface for broker notifications. The three receiveEvent overloads differ only in
 * parameter types, so the argument types at the call site choose one.
 */
public interface EventNotificationListener {

	/**
	 * This function is called to notify Ibiponents
	 * <p> 
	 * when an event has been publish on a topic 
	 * @param ibiTopicEvent the event received 
	 */
	public void receiveEvent(IbiTopic ibiTopic,IbiTopicEvent ibiTopicEvent);
	
	/**
	 * This function is called to notify Ibiponents
	 * <p> 
	 * when a resource event has been publish on a resource 
	 * @param ibiTopic topic of the resource
	 * @param ibiResourceEvent resource event
	 */
	public void receiveEvent(IbiTopic ibiTopic,IbiResourceEvent ibiResourceEvent);
	

	/**
	 * This function is called to notify Ibiponents
	 * <p> 
	 * when a resource event has been publish on a resource 
	 * @param ibiResource resource with this resource event
	 * @param ibiResourceEvent
	 */
	public void receiveEvent(IbiResource ibiResource,IbiResourceEvent ibiResourceEvent);

	/**
	 * to filter event coming from different IbiBroker Ibiponent
	 * <p> 
	 * @return true if the Ibicomponent accept remote event, false to reject all remote event
	 */
	public boolean acceptNotificationFrom(String brokerID);
	
	/**
	 * The status is a plain int; no constants for it are defined here.
	 */
	public void brokerStatus(String brokerId,int status);
}
