package org.sysavex.broker.security;

import org.sysavex.broker.common.IbiTopic;

/**
 * The access rules of the topics : the owner of a topic may read and write
 * it, the others only when it is open to all
 */
public class BrokerSecurityChecker {

	/**
	 * @return true if the user may subscribe to the topic and read its events
	 */
	public static boolean checkTopicSubscription(String login, IbiTopic topic) {
		return topic.isReadAccessForAll() || isOwner(login, topic);
	}

	/**
	 * @return true if the user may publish or remove events of the topic
	 */
	public static boolean checkPublishEvent(String login, IbiTopic topic) {
		return topic.isWriteAccessForAll() || isOwner(login, topic);
	}

	private static boolean isOwner(String login, IbiTopic topic) {
		return login != null && login.equals(topic.getOwner());
	}
}
