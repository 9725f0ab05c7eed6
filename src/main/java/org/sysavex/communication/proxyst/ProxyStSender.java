package org.sysavex.communication.proxyst;

import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.ServletConnection;

/**
 * The upload side of a stream proxy connection : each data buffer is posted
 * to the proxy, which forwards it to the receivers of the connection
 */
public class ProxyStSender extends ServletConnection {

	private final String sessionId;

	private final String proxyConnectionId;

	private int reqId = 0;

	/**
	 * @param proxyUrl
	 *            the stream proxy URL
	 * @param sessionId
	 *            the session opened with the proxy
	 * @param proxyConnectionId
	 *            the connection the proxy gave to the sender
	 */
	public ProxyStSender(String proxyUrl, String sessionId, String proxyConnectionId) throws ConnectionFailedException {
		super(proxyUrl);
		if (proxyUrl == null || sessionId == null || proxyConnectionId == null)
			throw new ConnectionFailedException("Invalid stream proxy connection");
		this.sessionId = sessionId;
		this.proxyConnectionId = proxyConnectionId;
	}

	/**
	 * Posts a data buffer to the proxy
	 */
	public void sendData(DataBuffer data) throws ConnectionFailedException {
		NetworkMessage req = new NetworkMessageBin();
		req.setMsgId("REQID_" + reqId++);
		req.setMsgType(NetworkMessage.MSG_TYPE_REQUEST);
		req.setMsgOperation(CommunicationConstants.MESS_OP_SEND_DATA_ST);
		req.addPayload("sessionId", sessionId);
		req.addPayload("proxyConnectionId", proxyConnectionId);
		req.addPayloadRaw("data", data.toArray());
		NetworkMessage resp = new NetworkMessageBin();
		if (!sendRequest(req, resp) || NetworkMessage.MSG_TYPE_EXCEPTION.equals(resp.getMsgType()))
			throw new ConnectionFailedException("Could not send data to the stream proxy");
	}

	/**
	 * Ends the upload ; the proxy connection is closed by ProxyStManager
	 */
	public void terminate() {
	}

	public String getProxyConnectionId() {
		return proxyConnectionId;
	}
}
