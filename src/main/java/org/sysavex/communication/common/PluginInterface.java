package org.sysavex.communication.common;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;

/**
 * A communication technology (socket, datagram, proxy, stream proxy) :
 * the methods return 0 when they succeed, a negative CommunicationConstants
 * error code otherwise
 */
public interface PluginInterface {

	/**
	 * Starts a sender connection to a destination
	 */
	public int startSender(IBIURL sourceId, Connection conn, ResolvInfo destination, CommunicationOptions options);

	/**
	 * Starts a sender connection to several destinations
	 */
	public int startSender(IBIURL sourceId, Connection conn, ResolvInfo[] destinations, CommunicationOptions options);

	/**
	 * Starts a receiver connection ; the received messages are handed to cb
	 */
	public int startReceiver(MessageCallback cb, Connection conn, CommunicationOptions options);

	/**
	 * Sends data to every destination
	 */
	public int sendData(DataBuffer data);

	/**
	 * Sends a request and waits for its response
	 * 
	 * @return the response
	 */
	public DataBuffer sendSyncRequest(DataBuffer data) throws ConnectionFailedException;

	/**
	 * Sends the response of a request on the connection it came on
	 * 
	 * @param tag
	 *            the connection the request came on
	 */
	public int sendSyncResponse(DataBuffer data, int tag) throws ConnectionFailedException;

	/**
	 * Closes the connection
	 */
	public void terminate();

	/**
	 * @return true if the responses come back on the connection of the requests
	 */
	public boolean isDuplex();

	public boolean isBlocking();

	/**
	 * @return true if one sending reaches every destination
	 */
	public boolean isMulticast();

	public int addMulticastReceiver(ResolvInfo destination, CommunicationOptions options);

	public int addMulticastReceivers(ResolvInfo[] destinations, CommunicationOptions options);

	public int addUnicastReceiver(ResolvInfo destination, CommunicationOptions options);

	public int addUnicastReceivers(ResolvInfo[] destinations, CommunicationOptions options);
}
