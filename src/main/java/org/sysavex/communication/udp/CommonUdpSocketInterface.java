package org.sysavex.communication.udp;

import java.util.Vector;

import org.sysavex.communication.common.MessageCallback;
import org.sysavex.utils.DataBuffer;

/**
 * A UDP socket holding a sender and a receiver side
 */

public interface CommonUdpSocketInterface {

	/**
	 * Binds a receiver socket to an available local port and starts receiving
	 * @param callback
	 * @return <b>true</b> if everything was fine, <b>false</b> if any issue was found
	 */
	public boolean openReceiverSocket(MessageCallback callback);

	/**
	 * Opens a sender socket and makes a test to the destination
	 * @param destinationIp
	 * @param destinationPort
	 * @return <b>true</b> if everything was fine, <b>false</b> if any issue was found
	 */
	public boolean openSenderSocket(String destinationIp,int destinationPort);
	
	/**
	 * Shuts down all the sockets
	 * @return <b>true</b> if everything was fine, <b>false</b> if any issue was found
	 */
	public boolean terminate();

	/**
	 * Sends a packet on this UDP connection
	 * @return <b>true</b> if everything was fine, <b>false</b> if any issue was found
	 */
	public boolean sendDatagram(DataBuffer buf);
	
	/**
	 * An accessor for the getListening port 
	 * @return the listening port of THIS endpoint
	 */
	int getListeningPort();
	
	/**
	 * An accessor for the local IP addresses 
	 * @return the local IP addresses of THIS endpoint
	 */
	public Vector getIpaddresses();

}
