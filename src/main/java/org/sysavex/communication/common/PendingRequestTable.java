package org.sysavex.communication.common;

import java.util.Hashtable;

import org.sysavex.sdp.config.NetworkMessage;

/**
 * The requests waiting for their response, by message id
 */
public class PendingRequestTable {

	/** a request whose response has not arrived yet */
	private static final Object WAITING = new Object();

	private final Hashtable table = new Hashtable();

	/**
	 * Marks a request as waiting for its response
	 */
	public synchronized void setPendingRequest(String id) {
		table.put(id, WAITING);
	}

	public synchronized boolean isPendingRequest(String id) {
		return table.containsKey(id);
	}

	/**
	 * Hands a response to the request of the same message id
	 */
	public synchronized void addPendingResponse(NetworkMessage msg) {
		if (table.containsKey(msg.getMsgId())) {
			table.put(msg.getMsgId(), msg);
			notifyAll();
		}
	}

	/**
	 * Waits for the response of a request
	 * 
	 * @return the response, null on timeout
	 */
	public synchronized NetworkMessage waitPendingResponse(String id, int timeoutSec) {
		long end = System.currentTimeMillis() + timeoutSec * 1000L;
		try {
			while (table.get(id) == WAITING) {
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					break;
				wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Object res = table.remove(id);
		return res instanceof NetworkMessage ? (NetworkMessage) res : null;
	}
}
