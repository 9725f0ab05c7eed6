package org.sysavex.communication.common;

import org.sysavex.utils.DataBuffer;

/**
 * Receives the messages and requests that arrive at an IbiReceiver
 */
public interface ReceiverListener {

	/**
	 * @param receiver
	 *            the receiver
	 * @param senderId
	 *            the IBIURL of the sender
	 * @return true to accept the messages of this sender
	 */
	public boolean acceptSenderConnection(IbiReceiver receiver, String senderId);

	/**
	 * Called when the receiver connection fails
	 * 
	 * @param receiver
	 *            the receiver
	 * @param statusCode
	 *            a CommunicationConstants error code
	 */
	public void connectionStatus(IbiReceiver receiver, int statusCode);

	/**
	 * Called when a request arrives
	 * 
	 * @param receiver
	 *            the receiver
	 * @param senderId
	 *            the IBIURL of the sender
	 * @param msgId
	 *            the request id
	 * @param tag
	 *            the connection the request came on
	 * @param payload
	 *            the request
	 * @return the response
	 */
	public byte[] receivedMessageRequest(IbiReceiver receiver, String senderId, int msgId, int tag, byte[] payload);

	/**
	 * Called when a message arrives
	 * 
	 * @param receiver
	 *            the receiver
	 * @param senderId
	 *            the IBIURL of the sender
	 * @param msgId
	 *            the message id
	 * @param data
	 *            the message
	 */
	public void receivedMessageData(IbiReceiver receiver, String senderId, int msgId, DataBuffer data);
}
