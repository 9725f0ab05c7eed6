/*
 * Stand-in for the Sysavex broker servlet (BrokerURL): keeps in memory the
 * topics, events and resources its clients register, matches them against
 * the filters BrokerUtils writes, and publishes a resource's updates as
 * events of its related topic, registered under the resource's UID. It lives in the broker's package to set the
 * ids and dates the broker gives.
 */
package org.sysavex.broker.common;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.SessionInformation;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.sdp.manager.DescriptionMatcher;
import org.sysavex.stubs.StandInServer;

public class BrokerServlet extends StandInServer.Servlet {

	/** the filter that matches anything */
	private static final String ANY = "[\\s\\S]*";

	private int counter = 0;

	private final Hashtable<String, IbiTopic> topics = new Hashtable<String, IbiTopic>();

	/** the events, in publication order */
	private final LinkedHashMap<String, IbiTopicEvent> events = new LinkedHashMap<String, IbiTopicEvent>();

	private final Hashtable<String, ResourceDescription> resources = new Hashtable<String, ResourceDescription>();

	/**
	 * Matches a value against a filter field : empty or ANY matches anything,
	 * "*" starts a pattern, anything else must be equal
	 */
	static boolean matches(String filter, String value) {
		if (filter == null || filter.length() == 0 || filter.equals(ANY))
			return true;
		if (filter.startsWith("*"))
			return Pattern.compile(filter.substring(1)).matcher(value).matches();
		return filter.equals(value);
	}

	/** Matches a date against a filter : $-ms before, $+ms after, $=ms or ms at */
	static boolean matchesDate(String filter, long date) {
		if (filter == null || filter.length() == 0)
			return true;
		if (filter.startsWith("$-"))
			return date < Long.parseLong(filter.substring(2));
		if (filter.startsWith("$+"))
			return date > Long.parseLong(filter.substring(2));
		return date == Long.parseLong(filter.startsWith("$=") ? filter.substring(2) : filter);
	}

	private synchronized String newId(String prefix) {
		return prefix + (counter++);
	}

	protected synchronized boolean serve(NetworkMessage req, NetworkMessage resp, String login,
			SessionInformation session, OutputStream os) {
		String op = req.getMsgOperation();
		long now = System.currentTimeMillis();
		try {
			if ("RegisterTopic".equals(op)) {
				IbiTopic topic = BrokerUtils.loadIbiTopicFromXMLString(req.getPayload("topic"));
				register(topic, newId("topic"), login, now);
				resp.addPayload(null, Long.toString(now));
				resp.addPayload(null, topic.getRegistredID());
			} else if ("UnregisterTopic".equals(op) || "Subscribe".equals(op) || "Unsubscribe".equals(op)) {
				IbiTopic topic = topics.get(req.getPayload("topicID"));
				if (topic == null || ("UnregisterTopic".equals(op) && !topic.getOwner().equals(login)))
					return refuse(resp);
				if ("UnregisterTopic".equals(op))
					topics.remove(topic.getRegistredID());
				resp.addPayload("time", Long.toString(now));
				resp.addPayload(null, topic.getRegistredID());
			} else if ("Publish".equals(op)) {
				IbiTopicEvent event = BrokerUtils.loadIbiEventFromXMLString(req.getPayload("event"));
				if (!topics.containsKey(event.getRelatedTopicID()))
					return refuse(resp);
				publish(event, now);
				resp.addPayload(null, Long.toString(now));
				resp.addPayload(null, event.getRegistredID());
			} else if ("RemoveEvent".equals(op)) {
				if (events.remove(req.getPayload("eventID")) == null)
					return refuse(resp);
				resp.addPayload("time", Long.toString(now));
				resp.addPayload(null, req.getPayload("eventID"));
			} else if ("GetTopics".equals(op)) {
				IbiTopicFilter filter = BrokerUtils.loadIbiTopicFilterFromXMLString(req.getPayload("topicFilter"));
				resp.addPayload("time", Long.toString(now));
				for (IbiTopic topic : topics.values())
					if (matches(filter.getName(), topic.getName()) && matches(filter.getRegistredID(), topic.getRegistredID())
							&& matches(filter.getPublisher(), topic.getOwner()) && matches(filter.getType(), topic.getType())
							&& matches(filter.getLocation(), topic.getLocation())
							&& matchesDate(filter.getRegistrationDate(), topic.getRegistrationDate().getTime()))
						resp.addPayload(null, BrokerUtils.createIbiTopicXMLString(topic));
			} else if ("GetEvents".equals(op)) {
				IbiEventFilter filter = BrokerUtils.loadIbiEventFilterFromXMLString(req.getPayload("eventFilter"));
				resp.addPayload("time", Long.toString(now));
				for (IbiTopicEvent event : events.values())
					if (matches(filter.getName(), event.getName()) && matches(filter.getRegistredID(), event.getRegistredID())
							&& matches(filter.getPublisher(), event.getPublisher()) && matches(filter.getType(), event.getType())
							&& matches(filter.getDescription(), event.getDescription())
							&& matches(filter.getTopicID(), event.getRelatedTopicID())
							&& matchesDate(filter.getPublicationDate(), event.getPublicationDate().getTime()))
						resp.addPayload(null, BrokerUtils.createIbiEventXMLString(event));
			} else if ("GetResources".equals(op)) {
				ResourceDescription request = new ResourceDescription();
				DiscoveryUtils.loadFromXML(request, req.getPayload("resource"));
				resp.addPayload("time", Long.toString(now));
				for (ResourceDescription res : resources.values())
					if (DescriptionMatcher.matches(request, res))
						resp.addPayload(null, DiscoveryUtils.toXmlString(res));
			} else if ("UpdateResource".equals(op)) {
				ResourceDescription res = new ResourceDescription();
				DiscoveryUtils.loadFromXML(res, req.getPayload("resource"));
				ResourceDescription stored = resources.get(res.getUID());
				String topicId;
				if (stored == null) {
					IbiTopic topic = new IbiTopic(res.getUID(), res.getResName());
					topic.setTopicCategory(1);
					register(topic, res.getUID(), login, now);
					topicId = topic.getRegistredID();
					res.setOwner(login);
				} else {
					if (!stored.getOwner().equals(login))
						return refuse(resp);
					topicId = stored.paramValue(IbiResource.RESOURCE_TOPIC_ID);
					res.setVersion(stored.getVersion() + 1);
				}
				res.addParam(new ResourceParam(IbiResource.RESOURCE_TOPIC_ID, topicId), true);
				resources.put(res.getUID(), res);
				String xml = DiscoveryUtils.toXmlString(res);
				IbiTopicEvent update = new IbiTopicEvent(res.getResName(), "update", xml.getBytes("UTF-8"));
				update.setEventCategory(1);
				update.setPublisher(login);
				update.setRelatedTopicID(topicId);
				publish(update, now);
				resp.addPayload("time", Long.toString(now));
				resp.addPayload("resource", xml);
			} else if ("UnregisterResource".equals(op)) {
				ResourceDescription res = new ResourceDescription();
				DiscoveryUtils.loadFromXML(res, req.getPayload("resource"));
				ResourceDescription stored = resources.get(res.getUID());
				if (stored == null || !stored.getOwner().equals(login))
					return refuse(resp);
				resources.remove(res.getUID());
				resp.addPayload("time", Long.toString(now));
				resp.addPayload(null, res.getUID());
			} else {
				return refuse(resp);
			}
		} catch (Exception e) {
			return refuse(resp);
		}
		return true;
	}

	private void register(IbiTopic topic, String id, String login, long now) {
		if (topic.getOwner().length() == 0)
			topic.setOwner(login);
		topic.setRegistredID(id);
		topic.setRegistrationDate(now);
		topics.put(topic.getRegistredID(), topic);
	}

	private void publish(IbiTopicEvent event, long now) {
		event.setRegistredID(newId("event"));
		event.setPublicationDate(new java.util.Date(now));
		events.put(event.getRegistredID(), event);
	}

	private static boolean refuse(NetworkMessage resp) {
		resp.setMsgType(NetworkMessage.MSG_TYPE_EXCEPTION);
		resp.addPayload(null, Integer.toString(NetworkMessage.MSG_EXCEPTION_FAIL));
		return true;
	}
}
