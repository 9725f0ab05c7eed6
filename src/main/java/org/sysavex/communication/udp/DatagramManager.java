/*
 * Implements a one-way UDP plugin in which an instance acts either as a sender or as a receiver.
 * Sender setup makes one CommonUdpSocket per destination in addUnicastReceiver. It tries the
 * destination's addresses in order until the probe in openSenderSocket succeeds, then keeps that
 * socket in socketInterfaces, and sendData sends each message through every kept socket.
 * startReceiver instead opens one receiving socket and records its port in the connection's
 * ResolvInfo, along with its addresses if none are set. Synchronous requests and responses, and
 * multicast, are refused.
 */
package org.sysavex.communication.udp;

import java.util.Vector;

import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.communication.common.PluginInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Simplex UDP communication plugin managing datagram senders and a receiver
 */
public class DatagramManager implements PluginInterface {

	private static IbiLoggerInterface LOG = Log.getLog(DatagramManager.class.getName());
	
	/**
	 * One sender socket per destination whose probe answered; null after terminate.
	 */
	private Vector socketInterfaces;

	private CommonUdpSocketInterface receiverSocket;

	/**
	 * This flag and isSenderStarted keep the two roles apart: once one role is started, every
	 * entry point into the other refuses.
	 */
	private boolean isReceiverStarted = false;

	private boolean isSenderStarted;
	
	
	public DatagramManager() {
		isSenderStarted = false;
		socketInterfaces = new Vector();
	}
	
	
	public int startSender(IBIURL sender, Connection conn,
			ResolvInfo receiver, CommunicationOptions options) {
		// The sender and conn arguments are not used.
		return addUnicastReceiver(receiver, options);
	}

	public int sendData(DataBuffer message) {
		// Refused in the receiver role, before any destination was added, and after terminate has
		// cleared the list.
		if (isReceiverStarted || !isSenderStarted || socketInterfaces == null) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		// Returns 0 if at least one socket sent the message; for example, with three destinations
		// where only the second fails, the result is still 0.
		int result = CommunicationConstants.ERR_OPERATION_FAILED;
		for (int i = 0; i < socketInterfaces.size(); i++) {
			boolean res = ((CommonUdpSocketInterface)(socketInterfaces.elementAt(i))).sendDatagram(message);
			if (res) {
				result = 0;
			}
		}
		return result;
	}
	
	public int startReceiver(MessageCallback callback,
			Connection connection, CommunicationOptions options) {
		CommonUdpSocketInterface socketInterface = null;
		try {
			// The socket is made before the arguments are checked, so a rejected call just
			// discards an unstarted instance.
			socketInterface = initCorrectInterface();
		} catch (Exception e1) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (connection == null) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		if (callback == null) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		// Allows only one receiver per manager, and none once a sender exists.
		if (isReceiverStarted || isSenderStarted) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		IBIURL sourceId = connection.getSourceId();
		if (sourceId == null || !sourceId.isValidIbiurl()) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		boolean receiverStart = socketInterface.openReceiverSocket(callback);
		if (receiverStart) {
			// Publishes the free port that the OS picked when the receiver socket was bound.
			connection.getResolvInfo().setUdpPort(socketInterface.getListeningPort());
			// Addresses already set in the ResolvInfo are kept.
			if(connection.getResolvInfo().getIpaddresses() == null){
				connection.getResolvInfo().setIpaddresses(socketInterface.getIpaddresses());
			}
			if (Log.DEBUG_MODE)LOG.debug(new StringBuffer("start receiver thread on port ").append(socketInterface.getListeningPort()).toString());
			receiverSocket = socketInterface;
			isReceiverStarted = true;
			return 0;
		}
		else {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		
	}

	public void terminate() {
		if (socketInterfaces != null) {
			for (int i = 0; i < socketInterfaces.size(); i++) {
				((CommonUdpSocketInterface) socketInterfaces.elementAt(i)).terminate();
			}
		}
		if(receiverSocket!= null){
			receiverSocket.terminate();
		}
		receiverSocket = null;
		// Nulling the list makes later sendData calls return ERR_OPERATION_FAILED.
		socketInterfaces = null;
		isReceiverStarted = false;
		isSenderStarted = false;
	}
	public boolean isDuplex() {
		return false;
	}
	public DataBuffer sendSyncRequest(DataBuffer msg)
			throws ConnectionFailedException {
		throw new ConnectionFailedException("Sync message over simplex connection!");
	}
	public int sendSyncResponse(DataBuffer msg, int tag)
			throws ConnectionFailedException {
		throw new ConnectionFailedException("Sync message over simplex connection!");
	}
	public boolean isBlocking() {
		return false;
	}
	public boolean isMulticast() {
		return false;
	}
	

	public int startSender(IBIURL sender, Connection conn,
			ResolvInfo[] receivers, CommunicationOptions options) {
		if (receivers == null || receivers.length == 0) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		// Only the first receiver must connect. Results for the rest are ignored, so 0 is returned
		// even if some of them fail.
		if (startSender(sender, conn, receivers[0], options) < 0) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		for (int i = 1; i < receivers.length; i++) {
			addUnicastReceiver(receivers[i], options);
		}
		return 0;
	}

	public int addMulticastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}
	public int addMulticastReceivers(ResolvInfo[] receiver, CommunicationOptions options) {
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}
	public int addUnicastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		CommonUdpSocketInterface socketInterface;
		try {
			// A fresh instance is needed per destination, because each CommonUdpSocket holds a
			// single destination and its own receiver thread.
			socketInterface = initCorrectInterface();
		} catch (InstantiationException e) {
			
			return CommunicationConstants.ERR_OPERATION_FAILED;
		} catch (IllegalAccessException e) {
			
			return CommunicationConstants.ERR_OPERATION_FAILED;
		} catch (ClassNotFoundException e) {
			
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (isReceiverStarted) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (receiver == null) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}

		//connect to the receiver's UDP port on the first of its addresses that answers the test
		int responseCode = CommunicationConstants.ERR_OPERATION_FAILED;
		int port = receiver.getUdpPort();
		if (Log.DEBUG_MODE)LOG.debug(new StringBuffer("  - open UDP connection to destination port ").append(port).toString());
		// A port of 0 or below means no UDP port was published for this receiver.
		if (port <= 0) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		int size = receiver.getIpaddresses().size();
		// Stops at the first address whose probe is echoed. With addresses [a, b], if a gets no
		// echo within the one-second timeout and b answers, only b's socket is kept.
		for (int i = 0; i < size&&responseCode!=0; i++) {
			String host = (String) receiver.getIpaddresses().elementAt(i);
			// Null or empty address entries are skipped.
			if (host == null || host.equals("")) {
				continue;
			}
			if (Log.DEBUG_MODE)LOG.debug(new StringBuffer("  - connecting to host ").append(host).toString());
			boolean connect = socketInterface.openSenderSocket(host, port);
			if (connect){
				responseCode = 0;
				socketInterfaces.addElement(socketInterface);
				isSenderStarted = true;
				return responseCode;
			}
		}
		// Still ERR_OPERATION_FAILED when the address list is empty or no address answered.
		return responseCode;
	}

	public int addUnicastReceivers(ResolvInfo[] receivers,
			CommunicationOptions options) {
		if (receivers == null || receivers.length == 0) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		int result = 0;
		for (int i = 0; i < receivers.length; i++) {
			ResolvInfo receiver = receivers[i];
			int localResult = addUnicastReceiver(receiver, options);
			// result starts at 0 and keeps the smallest code returned, so it stays 0 only if no
			// call returned a value below 0.
			result = (localResult < result)? localResult : result;
		}
		return result;
	}
	

	
	private CommonUdpSocketInterface initCorrectInterface() throws InstantiationException, IllegalAccessException, ClassNotFoundException{
		
		CommonUdpSocketInterface conn = null;
		Class udpConnClass;
		// Loads the class by name and needs its public no-argument constructor; callers turn any
		// reflection failure into ERR_OPERATION_FAILED.
		udpConnClass = Class.forName("org.sysavex.communication.udp.CommonUdpSocket");
		conn = (CommonUdpSocketInterface) udpConnClass.newInstance();
		return conn;
	}
}
