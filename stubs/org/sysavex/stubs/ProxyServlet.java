/*
 * Stand-in for the Sysavex HTTP proxy servlet, message (XML) and stream
 * (binary) sides: senders open connections to receiver IBIURLs and post
 * their messages; each receiver pulls what was sent to it with a long poll
 * whose reply streams size-prefixed frames ; stopping a session's last
 * receiver ends its pending poll.
 */
package org.sysavex.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.config.SessionInformation;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.Methods;

public class ProxyServlet extends StandInServer.Servlet {

	/** how long a pull waits for a message before it asks the client to poll again */
	static final long POLL_MILLIS = 40000;

	/** queued to end a pending pull */
	private static final byte[] END = new byte[0];

	private int connectionCounter = 0;

	/** connection id : the receiver IBIURLs */
	private final Hashtable<String, Vector<String>> connections = new Hashtable<String, Vector<String>>();

	/** receiver IBIURL : the queue it pulls from (message side, one per session) */
	private final Hashtable<String, BlockingQueue<byte[]>> muxReceivers = new Hashtable<String, BlockingQueue<byte[]>>();

	/** receiver key : its queue (the key is the session id) */
	private final Hashtable<String, BlockingQueue<byte[]>> muxQueues = new Hashtable<String, BlockingQueue<byte[]>>();

	/** receiver IBIURL : its queue (stream side) */
	private final Hashtable<String, BlockingQueue<byte[]>> stReceivers = new Hashtable<String, BlockingQueue<byte[]>>();

	private synchronized String openConnection(NetworkMessage req, int firstReceiver) {
		String id = Integer.toString(connectionCounter++);
		connections.put(id, new Vector<String>());
		addReceivers(id, req, firstReceiver);
		return id;
	}

	/** Adds the receivers given as the payloads from firstReceiver on */
	private void addReceivers(String id, NetworkMessage req, int firstReceiver) {
		for (int i = firstReceiver; i < req.getParameterCount(); i++)
			connections.get(id).addElement(req.getPayload(i));
	}

	private static BlockingQueue<byte[]> queue(Hashtable<String, BlockingQueue<byte[]>> table, String key) {
		synchronized (table) {
			BlockingQueue<byte[]> q = table.get(key);
			if (q == null) {
				q = new LinkedBlockingQueue<byte[]>();
				table.put(key, q);
			}
			return q;
		}
	}

	protected boolean serve(NetworkMessage req, NetworkMessage resp, String login, SessionInformation session,
			OutputStream os) throws IOException {
		String op = req.getMsgOperation();
		String connectionId = req.getPayload("proxyConnectionId");
		Vector<String> receivers = connectionId == null ? null : connections.get(connectionId);
		String result = "0";
		if ("OpenConnection".equals(op) || "StartSenderSt".equals(op)) {
			result = openConnection(req, 2);
		} else if ("AddReceiver".equals(op)) {
			if (connections.containsKey(req.getPayload("connectionId")))
				addReceivers(req.getPayload("connectionId"), req, 2);
			else
				result = "-5";
		} else if ("AddReceiverSt".equals(op)) {
			if (receivers != null)
				receivers.addElement(req.getPayload("destinationId"));
			else
				result = "-5";
		} else if ("CloseConnection".equals(op)) {
			connections.remove(connectionId);
		} else if ("SendData".equals(op)) {
			if (receivers == null)
				result = "-5";
			else {
				NetworkMessage msg = new NetworkMessageXml();
				msg.decode(req.getPayload("contentMsgStr").getBytes("UTF-8"));
				for (String receiver : receivers) {
					msg.setDestinationId(receiver);
					BlockingQueue<byte[]> q = muxReceivers.get(receiver);
					if (q != null)
						q.add(msg.encode());
				}
			}
		} else if ("SendDataSt".equals(op)) {
			if (receivers == null)
				result = "-5";
			else
				for (String receiver : receivers)
					queue(stReceivers, receiver).add(req.getPayloadRaw("data"));
		} else if ("StartReceiverMux".equals(op)) {
			muxReceivers.put(req.getPayload("sourceId"), queue(muxQueues, session.getSessionID()));
			resp.addPayload(null, result);
			result = session.getSessionID();
		} else if ("StopReceiverMux".equals(op)) {
			BlockingQueue<byte[]> q = muxReceivers.remove(req.getPayload("sourceId"));
			// the session's last receiver : its pending pull ends, a later start gets a new queue
			if (q != null && !muxReceivers.containsValue(q)) {
				muxQueues.remove(session.getSessionID());
				q.add(END);
			}
		} else if ("StartReceiverSt".equals(op)) {
			queue(stReceivers, req.getPayload("senderId"));
		} else if ("StopReceiver".equals(op)) {
			stReceivers.remove(req.getPayload("sourceId"));
		} else if ("GetServiceMessageMux".equals(op)) {
			pull(muxQueues.get(req.getPayload("proxyRecvKey")), resp, os);
			return false;
		} else if ("GetServiceMessageSt".equals(op)) {
			pull(stReceivers.get(req.getPayload("receiverID")), resp, os);
			return false;
		} else {
			StandInServer.exception(resp, NetworkMessage.MSG_EXCEPTION_FAIL);
			return true;
		}
		resp.addPayload(null, result);
		return true;
	}

	/**
	 * Streams the queued messages as frames until none comes for
	 * POLL_MILLIS, then one exception frame (code -1) so that the client
	 * polls again
	 */
	private static void pull(BlockingQueue<byte[]> q, NetworkMessage resp, OutputStream os) throws IOException {
		if (q != null) {
			try {
				byte[] data;
				while ((data = q.poll(POLL_MILLIS, TimeUnit.MILLISECONDS)) != null && data != END) {
					Methods.writeMessageWithSize(os, new DataBuffer(data));
				}
			} catch (InterruptedException e) {
			}
		}
		resp.setMsgType(NetworkMessage.MSG_TYPE_EXCEPTION);
		resp.addPayload(null, q == null ? "Unknown receiver" : "RequestTimeout");
		resp.addPayload(null, q == null ? "-5" : "-1");
		Methods.writeMessageWithSize(os, new DataBuffer(resp.encode()));
	}
}
