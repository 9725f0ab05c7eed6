package org.sysavex.broker.common;

import org.sysavex.sdp.data.ResourceDescription;

/**
 * The broker manager : creates the topics, events and resources of a broker
 * instance, looks them up on the broker, and notifies the subscribed topics'
 * events to the application
 */
public interface BrokerManager {

	public boolean startNotification(EventNotificationListener callback);

	public boolean pauseNotification();

	public boolean resumeNotification();

	public boolean stopNotification();

	/**
	 * Create an {@link IbiTopic}.
	 *
	 * @return IbiTopic the topic created, or null
	 */
	public IbiTopic createIbiTopic(String topicName, String topicDescritpion);

	/**
	 * Create an {@link IbiResource}.
	 *
	 * @return IbiResource the resource created, or null
	 */
	public IbiResource createIbiResource(String resUID, EventDuration eventDuration);

	/**
	 * Create an {@link IbiTopicEvent}.
	 *
	 * @param eventName the name of the event created
	 * @param eventDesc the description of the event created
	 * @param eventData the content of the event created
	 * @return IbiTopicEvent the event created, or null
	 */
	public IbiTopicEvent createIbiEvent(String eventName, String eventDesc, byte[] eventData);

	/**
	 * Create an (empty) {@link IbiTopicFilter}.
	 * @return IbiTopicFilter an empty filter, or null
	 */
	public IbiTopicFilter createIbiTopicFilter();

	/**
	 * Create an (empty) {@link IbiEventFilter}
	 * @return IbiEventFilter an empty filter, or null
	 */
	public IbiEventFilter createIbiEventFilter();

	/**
	 * Get the list of Sysavex topics that match the filter
	 * @return the list of Sysavex topics that match the filter
	 */
	public IbiTopic[] getTopics(IbiTopicFilter filter);

	/**
	 * Get the list of Sysavex resources that match the filter
	 * @param filter the description the resources have to match
	 * @return the list of Sysavex resources that match the filter
	 */
	public IbiResource[] getResources(ResourceDescription filter);

	/**
	 * Get the list of Sysavex topic events that match the filter
	 * @return the list of Sysavex topic events that match the filter
	 */
	public IbiTopicEvent[] getEvents(IbiEventFilter filter);

	public String getTopicLastPulledTime(String ibiTopic);

	public String getBrokerName();

	public int getBrokerStatus();

	public String getBrokerAddress();

}
