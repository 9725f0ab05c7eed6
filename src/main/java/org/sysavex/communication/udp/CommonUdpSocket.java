/*
 * Wraps one UDP sender socket aimed at a single destination and one receiver socket that this
 * object's own thread reads. openSenderSocket sets the destination and checks it by sending 0x0D
 * probes and waiting up to one second for an echo. The receiver thread echoes those one-byte
 * probes back to their source and passes every other datagram to the MessageCallback. sendDatagram
 * needs openSenderSocket to have run first, and terminate ends the receive loop through the
 * volatile finished flag and closes both sockets.
 */
package org.sysavex.communication.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import org.sysavex.communication.common.MessageCallback;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * An implementation of the UDP Socket interface, holding a sender socket
 * and a receiver socket served by this thread
 */

public class CommonUdpSocket extends Thread implements CommonUdpSocketInterface{

	private static IbiLoggerInterface LOG = Log.getLog(CommonUdpSocket.class.getName());
	
	
	/**
	 * The datagram socket receiving incoming packets
	 */
	private DatagramSocket receiverSocket;
	
	private DatagramSocket senderSocket;

	/**
	 * The destination host for the packet that will be send
	 */
	private InetAddress destinationHost;


	/**
	 * The destination port for the packet that will be send 
	 */
	private int destinationPort;
	/**
	 * Built on the first sendDatagram call and reset to null by openSenderSocket, so a new
	 * destination takes effect on the next send.
	 */
	private DatagramPacket sendPacket;
	private DatagramPacket receivePacket;
	private MessageCallback receiverCallback;
	/**
	 * Volatile because terminate writes it from another thread while the run loop reads it.
	 */
	private volatile boolean finished;
	
	/**
	 * Maximum allowed UDP datagram length 
	 */
	private static final int MAX_ALLOWED_DATAGRAM_PAYLOAD = 65507;

	
	/*
	 * (non-Javadoc)
	 * @see org.sysavex.communication.udp.CommonUdpSocketInterface#openSenderSocket(java.lang.String, int)
	 */
	
	public boolean openSenderSocket(String host, int port) {
	try {
		senderSocket = new DatagramSocket();
		destinationHost = InetAddress.getByName(host);
		destinationPort = port;
		sendPacket = null;
		return testSender(senderSocket);
	} catch (SocketException e) {
		if (Log.DEBUG_MODE)LOG.warn(e.getMessage());
		return false;
	} catch (UnknownHostException e) {
		if (Log.DEBUG_MODE)LOG.warn(e.getMessage());
		return false;
	}
		
	}
/*
 * (non-Javadoc)
 * @see org.sysavex.communication.udp.CommonUdpSocketInterface#openReceiverSocket(org.sysavex.communication.common.MessageCallback)
 */
	public boolean openReceiverSocket(MessageCallback callback) {
		try {
			// The callback and socket must be set before start(), because run reads both straight
			// away.
			this.receiverCallback = callback;
			// No port is given, so the socket binds to a free local port that getListeningPort
			// reports.
			this.receiverSocket = new DatagramSocket();
			finished = false;
			this.start();
		} catch (SocketException e) {
			if (Log.DEBUG_MODE)LOG.warn(e.getMessage());
			return false;
		}
		return true;
	
	}
	
	/**
	 *  The main processing thread of the receiver...
	 */
	public void run(){
		// Works because receiverSocket is assigned before start(), so the name carries the real
		// local port.
		Thread.currentThread().setName(String.format("CommonUdpSocket_onPort_%d", getListeningPort()));
		// One buffer is reused for every datagram; 65507 is 65535 minus the 8-byte UDP header and
		// the 20-byte IPv4 header.
		DataBuffer receivedByteArray = new DataBuffer(new byte[MAX_ALLOWED_DATAGRAM_PAYLOAD], MAX_ALLOWED_DATAGRAM_PAYLOAD);
		
		while((!finished) &&(receiverSocket != null) && receiverSocket.isBound()){
			synchronized (receiverSocket) {
				// A fresh packet each pass restores the full buffer length, since receive shrinks
				// a packet's length to the size of the last datagram.
				receivePacket = new DatagramPacket(receivedByteArray.internalData,0,receivedByteArray.internalData.length);
				try {
					if (receiverSocket != null && receiverCallback != null){
						if(receiveDatagram(receivedByteArray,receiverSocket,receivePacket)) {
							// a single 0x0D byte is a sender probe: echo it back as ack
							if(receivedByteArray.dataLength==1 && receivedByteArray.internalData[0] == 0x0D){
								try {
									// receive filled the packet's address and port with the
									// source, so this sends the byte back to the probing sender
									// socket that testSender is waiting on.
									receiverSocket.send(receivePacket);
								} catch (IOException e) {
									if (Log.DEBUG_MODE)LOG.warn("Could not send UDP receiver ack!");
								}
							}
							else{
							
							// Runs on this thread with the shared buffer, which the next datagram
							// overwrites, so a callback that keeps the data must copy it before
							// returning.
							receiverCallback.receivedMessage(0,0, receivedByteArray);
							}
						}
					}
					else{
						if (Log.DEBUG_MODE)LOG.warn("Udp Receiver closed!");
						terminate();
						return;
					}
				} catch (Exception e) {
					// Any exception, including one thrown by the callback, ends the thread and
					// closes both sockets.
					if (Log.DEBUG_MODE)LOG.warn("Udp Receiver closed!");
					terminate();
					return;
				}
			}
		}
	}

	
	 /**
	   * Sends three 0x0D probe datagrams to the destination and waits up to
	   * one second for the receiver to echo one back
	   * @param sock
	   */
	  private boolean testSender(DatagramSocket sock){
		  DataBuffer b = new DataBuffer(1);
		  b.internalData[0] = 0x0D;
		  sendDatagram(b);
		  sendDatagram(b);
		  sendDatagram(b);
		  // The reply is read into the same one-byte array, so a longer datagram is cut to one
		  // byte.
		  DatagramPacket ack = new DatagramPacket(b.internalData,0,b.dataLength);
		  try{
			  // With no echo within 1000 ms, receive throws SocketTimeoutException, an
			  // IOException, so the method returns false.
			  sock.setSoTimeout(1000);
			  sock.receive(ack);
			  if(b.dataLength==1 && b.internalData[0] == 0x0D) return true;
		  }catch (IOException e) {
			  return false;
		  }
		  return false;
	  }

	/**
	 * Blocks until a datagram arrives and sets buf.dataLength to its size. It returns false on any
	 * IOException, including the one caused when terminate closes the socket, so the run loop goes
	 * back and sees finished.
	 */
	private static boolean receiveDatagram(DataBuffer  buf, DatagramSocket receiverSocket, DatagramPacket receivePacket){
		try {
			if(receiverSocket == null){
				if (Log.DEBUG_MODE)LOG.warn("The UDP receiver is not initialized");
				return false;
			}
			receiverSocket.receive(receivePacket);
			buf.dataLength = receivePacket.getLength();
		} catch (IOException e) {
			if (Log.DEBUG_MODE)LOG.warn(e.getMessage());
			return false;
		}
		return true;
	}
/**
 * Sends buf.dataLength bytes from offset 0. The destination is fixed when the packet is first
 * built; later calls only swap in the new data.
 */
public boolean sendDatagram(DataBuffer buf){
	try {
    	if(senderSocket == null){
    		if (Log.DEBUG_MODE)LOG.warn("The UDP sender is not initialized");
    		return false;
    	}
    	if(sendPacket==null){
    		sendPacket = new DatagramPacket(buf.internalData,0,buf.dataLength,destinationHost,destinationPort);
    	}
    	else{
    		sendPacket.setData(buf.internalData,0,buf.dataLength);
    		
    	}
		senderSocket.send(sendPacket);
		
	} catch (IOException e) {
		if (Log.DEBUG_MODE)LOG.warn(e.getMessage());
		return false;
	}
	return true;
}
	/*
	 * (non-Javadoc)
	 * @see org.sysavex.communication.udp.CommonUdpSocketInterface#terminate()
	 */
	public boolean terminate(){
		// The flag is set before the sockets are closed, so the receive that fails on close lets
		// the loop stop at its next check.
		finished = true;
		this.interrupt();
		if(receiverSocket != null){
			receiverSocket.close();
		}
		if (senderSocket!=null){
			senderSocket.close();
		}
		
		destinationPort = -1;
		
		return true;
	}

	public int getListeningPort(){
		// Returns -1 until openReceiverSocket has created the socket.
		if(receiverSocket == null)return -1;
		return receiverSocket.getLocalPort();
	}
	public Vector getIpaddresses() {
		Vector addrs = new Vector();
		// Returns an empty vector rather than null when there is no receiver.
		if(receiverSocket==null || receiverSocket.getLocalAddress()==null) return addrs;
		addrs.add(receiverSocket.getLocalAddress().getHostAddress());
		return addrs;
	}
}
