/*
 * A client for a remote resource repository that turns discovery calls into request messages. Each
 * operation first gets a session id from AuthenticationManager for servletURL. It then builds a
 * NetworkMessageXml with a fresh id, an operation name and payloads, and sends it with the
 * inherited sendRequest. A failed send or a reply typed MsgTypeException becomes an IOException.
 * setRemoteRepository picks the address used for later session lookups.
 */
package org.sysavex.sdp.net;

import java.io.IOException;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoverNetworkInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

public class NetDiscoveryServlet extends ServletConnection implements DiscoverNetworkInterface {

	private static final IbiLoggerInterface LOG = Log.getLog(NetDiscoveryServlet.class.getName());

	/**
	 * Static, so ids keep counting across all instances: the first call gives "REQID_0", the next
	 * "REQID_1".
	 */
	private static int reqId = 0;

	@SuppressWarnings("deprecation")
	public NetDiscoveryServlet() throws IOException {
		super(null);
	}

	public void init() {

	}

	private String newMsgId() {
		return new StringBuffer("REQID_").append(reqId++).toString();
	}

	public Vector discoverResource(String storeID, ResourceDescription request,
			int timeout) throws IOException {

		
		// A null single request gives an empty Vector and nothing is sent.
		if(request==null) return new Vector();
		
		// Wraps the one description in an array so the array overload does the work.
		ResourceDescription[] requests = new ResourceDescription[1];
		requests[0] = request;
		return discoverResource(storeID, requests, timeout);
	}

	public Vector discoverResource(String storeID, ResourceDescription[] requests,
			int timeout) throws IOException {

		String sessionId;
		try {
			// A failed session lookup is reported only as an IOException with a generic message.
			sessionId = getCurrentSessionId();
		} catch (ConnectionFailedException e1) {
			throw new IOException(
					"unable to connect to repository (address, network, credential)");
		}

		boolean ok;
		NetworkMessage mess = new NetworkMessageXml();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("Discover");
		mess.setMsgType("MsgTypeRequest");
		// Payload order is sessionId, storeID, then one unnamed payload per request description.
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("storeID", storeID);

		for (int i = 0; i < requests.length; i++) {

			StringBuffer xmlAsString = new StringBuffer();

			// Each description is serialized to XML text before it is added.
			DiscoveryUtils.toXmlString(requests[i], xmlAsString);
			String descrStr = xmlAsString.toString();

			mess.addPayload(null, descrStr);

		}

		NetworkMessage resp = new NetworkMessageXml();
		ok = sendRequest(mess, resp);
		// The request counts as failed if sendRequest returns false or the reply type is
		// MsgTypeException.
		if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException"))
			throw new IOException("error when accessing repository");

		Vector resVec = new Vector();
		// Every reply payload is parsed into its own ResourceDescription. One unparsable entry
		// aborts the whole call, and a reply with no payloads gives an empty Vector.
		for (int x = 0; x < resp.getParameterCount(); x++) {
			ResourceDescription resultEntry = new ResourceDescription();
			ok = DiscoveryUtils.loadFromXML(resultEntry, resp.getPayload(x));
			if (!ok)
				throw new IOException("Invalid data for XML parsing");
			resVec.addElement(resultEntry);
		}
		return resVec;
	}

	private String getCurrentSessionId() throws ConnectionFailedException {
		return AuthenticationManager.getInstance().getSessionID(servletURL,
				new NetworkMessageXml());
	}

	/**
	 * Delegates to the overload without minResults.
	 */
	public Vector discoverResource(String storeID, ResourceDescription request,
			int minResults, int timeout) throws IOException {

		return discoverResource(storeID, request, timeout);
	}

	public Vector discoverResource(String storeID, ResourceDescription[] requests,
			int minResults, int timeout) throws IOException {

		return discoverResource(storeID, requests, timeout);
	}

	/**
	 * Sends a Register request: the XML description, the timeout as a decimal string and
	 * checkVersion as "true" or "false". It returns the single reply payload unchanged.
	 */
	public String registerResource(String storeID, ResourceDescription res, int timeout,
			boolean checkVersion) throws IOException {

		String sessionId;
		try {
			sessionId = getCurrentSessionId();
		} catch (ConnectionFailedException e1) {
			throw new IOException(
					"unable to connect to repository (address, network, credential)");
		}

		boolean ok;

		StringBuffer xmlAsString = new StringBuffer();

		DiscoveryUtils.toXmlString(res, xmlAsString);
		String descrStr = xmlAsString.toString();

		NetworkMessage mess = new NetworkMessageXml();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("Register");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("descrStr", descrStr);
		mess.addPayload("timeout", new StringBuffer().append(timeout).toString());
		mess.addPayload("checkVersion", checkVersion ? "true" : "false");
		mess.addPayload("storeID", storeID);

		NetworkMessage resp = new NetworkMessageXml();
		ok = sendRequest(mess, resp);
		if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException"))
			throw new IOException("error when accessing repository");

		// The reply must hold exactly one payload; zero or several are rejected.
		if (resp.getParameterCount() != 1)
			throw new IOException("Invalid response");

		String str = resp.getPayload(0);
		return str;
	}

	public void terminate() {

	}

	/**
	 * Sends UnregisterOwner for the store. Apart from the error checks, nothing in the reply is
	 * read.
	 */
	public void unregisterAll(String storeID) throws IOException {

		String sessionId;
		try {
			sessionId = getCurrentSessionId();
		} catch (ConnectionFailedException e1) {
			throw new IOException(
					"unable to connect to repository (address, network, credential)");
		}

		boolean ok;
		NetworkMessage mess = new NetworkMessageXml();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("UnregisterOwner");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("storeID", storeID);

		NetworkMessage resp = new NetworkMessageXml();
		ok = sendRequest(mess, resp);
		if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException"))
			throw new IOException("error when accessing repository");
	}

	public boolean unregisterResource(String storeID, String uid) throws IOException {

		String sessionId;
		try {
			sessionId = getCurrentSessionId();
		} catch (ConnectionFailedException e1) {
			throw new IOException(
					"unable to connect to repository (address, network, credential)");
		}

		boolean ok;
		NetworkMessage mess = new NetworkMessageXml();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("UnregisterSingle");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("uid", uid);
		mess.addPayload("storeID", storeID);

		NetworkMessage resp = new NetworkMessageXml();
		ok = sendRequest(mess, resp);
		if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException"))
			throw new IOException("error when accessing repository");

		if (resp.getParameterCount() != 1)
			throw new IOException("Invalid response");

		String str = resp.getPayload(0);
		// The match is exact and case-sensitive: only "true" gives true, and "TRUE" or "false"
		// give false.
		if (str.equals(Boolean.TRUE.toString()))
			return true;

		return false;
	}

	/**
	 * Later calls fetch session ids for this new address.
	 */
	public void setRemoteRepository(String repositoryAddress) throws IOException {
		servletURL = repositoryAddress;
	}

}
