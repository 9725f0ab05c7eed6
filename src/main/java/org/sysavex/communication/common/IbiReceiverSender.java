package org.sysavex.communication.common;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * A simple communication sender, used internally by {@link IbiReceiver} to 
 * send asynchronous responses to a sender. 
 * 
 */
public class IbiReceiverSender extends IbiSender implements SenderListener {

	/** Used to send a message */
	private Connection conn;
	/** Used to send a message */
	private PluginInterface currentInterface;
	/** Log */
	private static IbiLoggerInterface LOG = Log.getLog("org.sysavex.communication.proxyst.ProxyStManager");

	// constructor
	protected IbiReceiverSender(IBIURL localService, IBIURL remoteService, CommunicationOptions options)
			throws ConnectionFailedException {
		try {
			// This constructor implicitly uses IbiSender's empty constructor and opens its own
			// connection with role 2 and flow 2. IbiSender's public path uses flow 1.
			conn = openNewSenderConnection(localService, remoteService, null, 2, 2, options);
			// openNewSenderConnection adds at most one interface, the first mode that starts, so
			// index 0 is the only one.
			currentInterface = conn.getPluginInterface(0);
		} catch (Exception e) {
			if (Log.DEBUG_MODE)
				LOG.error("Could not create IbiReceiverSender.");
			// Any failure, including a runtime exception, is rethrown as ConnectionFailedException
			// carrying the cause's message.
			throw new ConnectionFailedException("Could not start sender. " + e.getMessage());
		}
	}

	/**
	 * Sends network message
	 * 
	 * @param msg the network message to send
	 * @return a result code
	 */
	protected int sendNetworkMessage(NetworkMessage msg) {
		// send data using currentInterface
		byte[] encodedMsg = msg.encode();
		// The plugin's return code is passed through unchanged.
		return currentInterface.sendData(new DataBuffer(encodedMsg, encodedMsg.length));
	}

	/**
	 * Always empty in {@link IbiReceiverSender} 
	 */
	public void connectionStatus(IbiSender sender, int statusCode, String message) {
	}

	/**
	 * Always empty in {@link IbiReceiverSender} 
	 */
	public void receivedMessageResponse(IbiSender sender, String senderId, int requestId, byte[] data) {
	}
	
	/**
	 * Closes this IbiReceiverSender
	 * 
	 * @return error code
	 */
	public int stop() {
		try {
			CommunicationManagerImpl commMgr = CommunicationManagerImpl.getInstance();
			int ok = commMgr.closeSenderConnection(conn);
			return ok;
		} catch (RuntimeFailureException ex) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
	}

	/**
	 * 
	 * @return The {@link Connection} sending communication role
	 */
	protected int getCommRole() {
		return 1;
	}
}
