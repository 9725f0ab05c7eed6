package org.sysavex.broker.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.filemanager.FileManagerImpl;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.stubs.StandInServer;
import org.sysavex.utils.IContext;

@RunWith(RobolectricTestRunner.class)
public class BrokerManagerTest {

	private StandInServer server;

	private BrokerManager broker;

	private final BlockingQueue<String> notified = new LinkedBlockingQueue<String>();

	private final EventNotificationListener listener = new EventNotificationListener() {
		public void receiveEvent(IbiTopic topic, IbiTopicEvent event) {
			notified.add(topic.getName() + ":" + event.getName());
		}

		public void receiveEvent(IbiTopic topic, IbiResourceEvent event) {
			notified.add("resource:" + event.getResourceName());
		}

		public void receiveEvent(IbiResource resource, IbiResourceEvent event) {
			notified.add(resource.getUID() + "/" + event.getResourceUID() + ":" + resource.getResName());
		}

		public boolean acceptNotificationFrom(String brokerID) {
			return true;
		}

		public void brokerStatus(String brokerId, int status) {
			notified.add("status " + status);
		}
	};

	@Before
	public void setUp() throws Exception {
		IContext.put("ANDROID_CONTEXT", RuntimeEnvironment.getApplication());
		server = new StandInServer(0);
		login("bob@home");
		BrokerManagerImpl.setDefaultBrokerAddress(server.url(StandInServer.BROKER_PATH));
		BrokerManagerImpl.setDefaultDeviceID("phone");
		broker = BrokerManagerImpl.getInstance(FileManagerImpl.getInstance(), "news");
	}

	@After
	public void tearDown() throws Exception {
		BrokerManagerImpl.terminateInstance();
		FileManagerImpl.getInstance().deleteAppData("Sysavex");
		FileManagerImpl.terminateInstance();
		AuthenticationManager.terminateInstance();
		server.stop();
	}

	private static void login(String user) {
		AuthenticationManager.getInstance().setUserLogin(user);
		AuthenticationManager.getInstance().setUserPassword("secret");
	}

	private IbiTopic topic(String name, String type) {
		IbiTopic topic = broker.createIbiTopic(name, "about " + name);
		topic.setType(type);
		assertEquals(0, topic.registerTopic());
		return topic;
	}

	private IbiTopicEvent event(String name) {
		return broker.createIbiEvent(name, "desc", name.getBytes());
	}

	@Test
	public void topicsAreRegisteredAndFound() throws Exception {
		topic("weather", "news");
		IbiTopic sport = topic("sport", "news");
		topic("stocks", "finance");

		IbiTopicFilter filter = broker.createIbiTopicFilter();
		filter.specific(IbiTopicFilter.ATT_IBITOPIC_TYPE, "news");
		assertEquals(2, broker.getTopics(filter).length);
		filter = broker.createIbiTopicFilter();
		filter.startsWith(IbiTopicFilter.ATT_IBITOPIC_NAME, "spo");
		IbiTopic[] found = broker.getTopics(filter);
		assertEquals(1, found.length);
		assertEquals(sport.getRegistredID(), found[0].getRegistredID());
		assertEquals("bob@home", found[0].getOwner());
		filter.setsAfter(new java.util.Date(System.currentTimeMillis() + 60000));
		assertEquals(0, broker.getTopics(filter).length);

		assertEquals(0, sport.unregisterTopic());
		assertEquals(0, broker.getTopics(broker.createIbiTopicFilter()).length - 2);
	}

	@Test
	public void eventsArePublishedAndPulledOnce() throws Exception {
		IbiTopic weather = topic("weather", "news");
		IbiTopicEvent rain = event("rain");
		assertEquals(0, weather.publishEvent(rain));
		Thread.sleep(5);
		assertEquals(0, weather.publishEvent(event("sun")));
		assertEquals(2, weather.getTopicEvents().length);

		IbiEventFilter filter = broker.createIbiEventFilter();
		filter.contains(IbiEventFilter.ATT_IBIEVENT_NAME, "ai");
		IbiTopicEvent[] found = broker.getEvents(filter);
		assertEquals(1, found.length);
		assertEquals("rain", new String(found[0].getData()));
		filter.setLocation("hall");
		assertEquals("hall", BrokerUtils.loadIbiEventFilterFromXMLString(BrokerUtils.createIbiEventFilterXMLString(filter)).getLocation());

		IbiTopicEvent[] latest = weather.getLatestTopicEvents();
		assertEquals(2, latest.length);
		assertEquals("rain", latest[0].getName());
		Thread.sleep(5);
		weather.publishEvent(event("snow"));
		latest = weather.getLatestTopicEvents();
		assertEquals(1, latest.length);
		assertEquals("snow", latest[0].getName());
		assertEquals(0, weather.getLatestTopicEvents().length);

		assertEquals(0, weather.removeEvent(rain));
		assertEquals(2, weather.getTopicEvents().length);
	}

	@Test
	public void subscribersAreNotified() throws Exception {
		IbiTopic weather = topic("weather", "news");
		assertTrue(broker.startNotification(listener));
		assertEquals("status 3", notified.poll(5, TimeUnit.SECONDS));
		assertEquals(0, weather.subscribe());
		Thread.sleep(5);
		weather.publishEvent(event("rain"));
		assertEquals("weather:rain", notified.poll(10, TimeUnit.SECONDS));

		assertTrue(broker.pauseNotification());
		assertEquals("status 1", notified.poll(5, TimeUnit.SECONDS));
		assertTrue(broker.resumeNotification());
		assertEquals("status 3", notified.poll(5, TimeUnit.SECONDS));

		assertEquals(0, weather.unSubscribe());
		assertEquals(-5, weather.unSubscribe());
		weather.publishEvent(event("sun"));
		assertNull(notified.poll(3, TimeUnit.SECONDS));
		assertTrue(broker.stopNotification());
		assertEquals("status 0", notified.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void resourcesAreRegisteredUpdatedAndFound() throws Exception {
		IbiResource lamp = broker.createIbiResource("lamp-1", EventDuration.day);
		lamp.setResType("lamp");
		lamp.addParam(new ResourceParam("room", "hall"), true);
		assertEquals(0, lamp.register(60));
		assertNotNull(lamp.getReservedParamValue(IbiResource.RESOURCE_TOPIC_ID));
		assertEquals(EventDuration.day, lamp.getEventDuration());

		assertTrue(broker.startNotification(listener));
		assertEquals("status 3", notified.poll(5, TimeUnit.SECONDS));
		assertEquals(0, lamp.subscribe());
		lamp.setResName("hall lamp");
		Thread.sleep(5);
		assertEquals(0, lamp.update(60, null));
		assertEquals("lamp-1/lamp-1:hall lamp", notified.poll(10, TimeUnit.SECONDS));

		ResourceDescription request = new ResourceDescription();
		request.setResType("lamp");
		IbiResource[] found = broker.getResources(request);
		assertEquals(1, found.length);
		assertEquals("hall lamp", found[0].getResName());
		assertEquals("hall", found[0].paramValue("room"));
		IbiResourceEvent[] history = lamp.getResourceHistory();
		assertEquals(2, history.length);
		assertEquals("hall lamp", history[1].getRelatedResourceTopic().getResName());

		assertEquals(0, lamp.unRegister());
		assertEquals(0, broker.getResources(request).length);
	}

	@Test
	public void privateTopicsRefuseOtherUsers() throws Exception {
		IbiTopic diary = broker.createIbiTopic("diary", "private");
		diary.setReadAccessForAll(false);
		diary.setWriteAccessForAll(false);
		assertEquals(0, diary.registerTopic());
		topic("board", "public");
		assertTrue(broker.startNotification(listener));

		login("eve@away");
		IbiTopicFilter filter = broker.createIbiTopicFilter();
		filter.specific(IbiTopicFilter.ATT_IBITOPIC_NAME, "diary");
		IbiTopic seen = broker.getTopics(filter)[0];
		assertEquals(-3, seen.publishEvent(event("gossip")));
		assertEquals(-3, seen.subscribe());
		assertEquals(0, seen.getTopicEvents().length);
		assertEquals(-3, seen.unregisterTopic());
		filter.specific(IbiTopicFilter.ATT_IBITOPIC_NAME, "board");
		assertEquals(0, broker.getTopics(filter)[0].publishEvent(event("hello")));
	}
}
