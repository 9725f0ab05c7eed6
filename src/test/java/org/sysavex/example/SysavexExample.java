package org.sysavex.example;

import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.communication.common.CommunicationMode;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.IbiReceiver;
import org.sysavex.communication.common.IbiSender;
import org.sysavex.communication.common.ReceiverListener;
import org.sysavex.communication.common.SenderListener;
import org.sysavex.init.Sysavex;
import org.sysavex.init.SysavexLoader;
import org.sysavex.platform.addressbook.data.IbiContactNative;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.sdp.manager.DiscoveryManager;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.stubs.CalendarProviderStub;
import org.sysavex.stubs.ContactsProviderStub;
import org.sysavex.stubs.StandInServer;
import org.sysavex.utils.DataBuffer;

/**
 * Sysavex as an app uses it, on Robolectric's Android and the stand-in
 * server : start, register a resource and discover it, send a message from
 * one IBIURL to another
 */
@RunWith(RobolectricTestRunner.class)
public class SysavexExample {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(SysavexExample.class);
		if (!result.wasSuccessful())
			System.out.println("example failed: " + result.getFailures());
		// Robolectric leaves a non-daemon thread behind
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		StandInServer server = new StandInServer(0);
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
		Sysavex sysavex = SysavexLoader.load();
		sysavex.setProxyURL(server.url(StandInServer.PROXY_PATH));
		sysavex.setRepositoryURL(server.url(StandInServer.REPOSITORY_PATH));
		sysavex.setBrokerURL(server.url(StandInServer.BROKER_PATH));
		sysavex.setDiscoveryScope(DiscoveryManager.SDP_SCOPE_NET_REMOTE);
		sysavex.setNamingScope(DiscoveryManager.SDP_SCOPE_LOCAL);
		System.out.println("started: "
				+ sysavex.start(new Object[] { RuntimeEnvironment.getApplication(), "bob@home", "secret", "phone" }));

		// discovery
		ResourceDescription printer = new ResourceDescription();
		printer.setResType("printer");
		printer.setResName("hall printer");
		printer.setParams(new ResourceParam[] { new ResourceParam("colour", "yes") });
		sysavex.getDiscoveryManager().registerResource(printer, 60, DiscoveryManager.SDP_SCOPE_NET_REMOTE);
		ResourceDescription request = new ResourceDescription();
		request.setResType("printer");
		Vector found = sysavex.getDiscoveryManager().discoverResource(request, 5);
		for (Object res : found)
			System.out.println("discovered: " + ((ResourceDescription) res).getResName() + " (colour "
					+ ((ResourceDescription) res).paramValue("colour") + ")");

		// communication
		final BlockingQueue<String> inbox = new LinkedBlockingQueue<String>();
		CommunicationOptions options = new CommunicationOptions();
		options.setCommunicationMode(new CommunicationMode(CommunicationConstants.MODE_SOCKET));
		IBIURL phone = new IBIURL("ibiurl://phone:bob@home/chat/msg/inbox");
		IBIURL tablet = new IBIURL("ibiurl://tablet:bob@home/chat/msg/inbox");
		IbiReceiver receiver = sysavex.getCommunicationManager().createReceiver(tablet, options, null,
				new ReceiverListener() {
					public boolean acceptSenderConnection(IbiReceiver receiver, String senderId) {
						return true;
					}

					public void connectionStatus(IbiReceiver receiver, int statusCode) {
					}

					public byte[] receivedMessageRequest(IbiReceiver receiver, String senderId, int msgId, int tag,
							byte[] payload) {
						return payload;
					}

					public void receivedMessageData(IbiReceiver receiver, String senderId, int msgId, DataBuffer data) {
						inbox.add(senderId + " says " + new String(data.toArray()));
					}
				});
		IbiSender sender = sysavex.getCommunicationManager().createSender(phone, tablet, options, new SenderListener() {
			public void connectionStatus(IbiSender sender, int statusCode, String message) {
			}

			public void receivedMessageResponse(IbiSender sender, String senderId, int requestId, byte[] data) {
			}
		});
		sender.send("hello from the phone".getBytes());
		System.out.println("received: " + inbox.poll(10, TimeUnit.SECONDS));
		sender.stop();
		receiver.stop();

		// address book
		IbiContactNative ann = new IbiContactNative();
		ann.setFirstName("Ann");
		ann.setLastName("Lee");
		sysavex.getPimManager().createContact(ann);
		System.out.println("contacts: " + sysavex.getPimManager().getAllContacts().size());

		sysavex.terminate();
		server.stop();
	}
}
