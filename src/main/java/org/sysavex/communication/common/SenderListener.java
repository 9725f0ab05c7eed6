package org.sysavex.communication.common;

/**
 * Receives the connection status and the responses of an IbiSender
 */
public interface SenderListener {

	/**
	 * Called when the status of the sender connection changes
	 * 
	 * @param sender
	 *            the sender
	 * @param statusCode
	 *            0 for information, a CommunicationConstants error code otherwise
	 * @param message
	 *            a description of the status
	 */
	public void connectionStatus(IbiSender sender, int statusCode, String message);

	/**
	 * Called when the response of an asynchronous request arrives
	 * 
	 * @param sender
	 *            the sender of the request
	 * @param senderId
	 *            the IBIURL of the receiver that responds
	 * @param requestId
	 *            the request id
	 * @param data
	 *            the response
	 */
	public void receivedMessageResponse(IbiSender sender, String senderId, int requestId, byte[] data);
}
