package org.sysavex.broker.common;

import java.util.Enumeration;
import java.util.Hashtable;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Notifies the events of the subscribed topics : while running, it pulls in
 * its own thread the events published on each subscribed topic since the last
 * pull, and hands them to the application listener
 */
public class NotifierManager implements Runnable {

	private static final IbiLoggerInterface LOG = Log.getLog(NotifierManager.class.getName());

	/** delay between two pulls, in ms */
	private static final int PULL_DELAY = 1000;

	/** broker status : created */
	private static final int STATUS_CREATED = 0;

	/** broker status : paused */
	private static final int STATUS_PAUSED = 1;

	/** broker status : running */
	private static final int STATUS_RUNNING = 3;

	private final BrokerManagerImpl brokerManager;

	private final String login;

	private final String deviceId;

	private EventNotificationListener listener;

	/** the subscribed topics, by topic id */
	private final Hashtable topics = new Hashtable();

	private volatile Thread thread;

	private volatile boolean running = false;

	private volatile boolean paused = false;

	public NotifierManager(BrokerManagerImpl brokerManager, String login, String deviceId) throws Exception {
		if (brokerManager == null || login == null)
			throw new Exception("No broker or user for the notifications");
		this.brokerManager = brokerManager;
		this.login = login;
		this.deviceId = deviceId;
	}

	private void setStatus(int status) {
		brokerManager.setBrokerStatus(status);
		if (listener != null)
			listener.brokerStatus(brokerManager.getBrokerName(), status);
	}

	/**
	 * Starts notifying the listener
	 */
	public synchronized void start(EventNotificationListener listener) {
		if (running)
			return;
		this.listener = listener;
		running = true;
		paused = false;
		thread = new Thread(this, "Notifier " + brokerManager.getBrokerName() + " " + login + " " + deviceId);
		thread.setDaemon(true);
		thread.start();
		setStatus(STATUS_RUNNING);
	}

	public synchronized boolean pause() {
		if (!running || paused)
			return false;
		paused = true;
		setStatus(STATUS_PAUSED);
		return true;
	}

	public synchronized boolean resume() {
		if (!running || !paused)
			return false;
		paused = false;
		setStatus(STATUS_RUNNING);
		return true;
	}

	/**
	 * Stops the notifications
	 */
	public synchronized void terminate() {
		running = false;
		if (thread != null)
			thread.interrupt();
		thread = null;
		setStatus(STATUS_CREATED);
	}

	public void subscribeForNotification(IbiTopic topic) {
		topics.put(topic.getRegistredID(), topic);
	}

	public void unSubscribeFormNotification(IbiTopic topic) {
		topics.remove(topic.getRegistredID());
	}

	public boolean isSubscribe(String topicId) {
		return topics.containsKey(topicId);
	}

	public void run() {
		// a thread left by terminate ends, also when the notifier started again
		while (running && thread == Thread.currentThread()) {
			try {
				Thread.sleep(PULL_DELAY);
			} catch (InterruptedException e) {
				continue;
			}
			if (!running || paused || !listener.acceptNotificationFrom(brokerManager.getBrokerName()))
				continue;
			for (Enumeration e = topics.elements(); e.hasMoreElements() && running;) {
				IbiTopic topic = (IbiTopic) e.nextElement();
				IbiTopicEvent[] events = topic.getLatestTopicEvents();
				if (events == null)
					continue;
				for (int i = 0; i < events.length; i++) {
					if (Log.DEBUG_MODE)
						LOG.debug("notify event " + events[i].getRegistredID() + " of topic " + topic.getRegistredID());
					if (topic.getTopicCategory() == 1) {
						IbiResourceEvent resourceEvent = new IbiResourceEvent(events[i]);
						listener.receiveEvent(resourceEvent.getRelatedResourceTopic(), resourceEvent);
					} else if (events[i].getEventCategory() == 1)
						listener.receiveEvent(topic, new IbiResourceEvent(events[i]));
					else
						listener.receiveEvent(topic, events[i]);
				}
			}
		}
	}
}
