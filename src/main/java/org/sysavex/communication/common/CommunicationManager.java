package org.sysavex.communication.common;

import org.sysavex.communication.netinfo.NetInfoCallback;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;

/**
 * Interface defining methods  for Communication
 *
 */
public  interface CommunicationManager extends NetInfoCallback {


	/**
	 *
	 * Method to create a client connection
	 * @param source IBIURL. Source identifier for the communication
	 * @param destination IBIURL. Destination  identifier for the communication
	 * @param options  communication options. Generic options for the communication
	 * @param listener SenderListener. listener instance.
	 * @return IbiSender the IbiSender instance.It is used for the future communication operations.
	 * @throws ConnectionFailedException
	 */
	public  IbiSender createSender(IBIURL source, IBIURL destination, CommunicationOptions options, SenderListener listener) throws ConnectionFailedException;

	/**
	 *
	 * Method to create a client connection
	 * @param source IBIURL. Source identifier for the communication
	 * @param destinations IBIURL[] Destinations identifier for the communication
	 * @param options CommunicationOptions. Generic options for the communication
	 * @param listener SenderListener. listener instance.
	 * @return IbiSender the IbiSender instance. It is used for the future communication operations.
	 * @throws ConnectionFailedException
	 */
	public  IbiSender createSender(IBIURL source, IBIURL[] destinations, CommunicationOptions options, SenderListener listener) throws ConnectionFailedException;

	/**
	 *
	 * Method to create a server connection
	 * @param server IBIURL.  Server identifier for the communication
	 * @param options  communication options. Generic options for the communication
	 * @param proxyAddress String. proxy servlet URL.
	 * @param listener ReceiverListener. listener instance.
	 * @return IbiReceiver the IbiReceiver instance.It is used for the future communication operations
	 * @throws ConnectionFailedException
	 */
	public  IbiReceiver createReceiver(IBIURL server, CommunicationOptions options, String proxyAddress, ReceiverListener listener) throws ConnectionFailedException;



    /**
     *
     * Method to create a client connection with stream support
     * @param source IBIURL. Source identifier for the communication
     * @param options  communication options. Generic options for the communication
     * @param proxyAddress String. proxy servlet URL.
     * @param listener SenderListener. listener instance.
     * @return IbiStSender the IbiStSender instance.It is used for the future communication operations.
     * @throws ConnectionFailedException
     */
    public  IbiStSender createStSender(IBIURL source, CommunicationOptions options, String proxyAddress, SenderListener listener) throws ConnectionFailedException;

    /**
     *
     * Method to create a server connection with stream support
     * @param server IBIURL.  Server identifier for the communication
     * @param options  communication options. Generic options for the communication
     * @param proxyAddress String. proxy servlet URL.
     * @param listener ReceiverListener. listener instance.
     * @return IbiStReceiver the IbiStReceiver instance.It is used for the future communication operations
     * @throws ConnectionFailedException
     */
    public  IbiStReceiver createStReceiver(IBIURL server, CommunicationOptions options, String proxyAddress, ReceiverListener listener) throws ConnectionFailedException;

}
