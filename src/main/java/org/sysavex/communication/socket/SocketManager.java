/*
 * Implements the plugin interface over TCP, with each message sent as a 4-byte size followed by
 * the data. A receiver opens a server socket on a system-chosen port and writes that port into the
 * connection's ResolvInfo. It then runs one accept thread, plus one reader thread per accepted
 * socket, each socket tagged so a reply can later go back through sendSyncResponse. A sender
 * connects sockets into senderSockets: sendData writes to all of them, while sendSyncRequest uses
 * only the first and waits for the reply on it. terminate sets the shared terminated flag and
 * closes every socket, which ends the blocked threads.
 */
package org.sysavex.communication.socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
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
import org.sysavex.utils.Methods;

/**
 * Duplex TCP communication plugin : the messages are frames of a 4 bytes size
 * then the data ; a receiver answers a request on the socket it came on
 */
public class SocketManager implements PluginInterface {

	private static IbiLoggerInterface LOG = Log.getLog(SocketManager.class.getName());

	/** tag of the next accepted socket */
	private static int tagCounter = 1;

	/** receiver : the listening socket */
	private ServerSocket serverSocket;

	/** receiver : the accepted sockets, by tag */
	private Hashtable acceptedSockets = new Hashtable();

	/** sender : the sockets to the destinations */
	private Vector senderSockets = new Vector();

	private boolean terminated = false;

	public SocketManager() {
	}

	/**
	 * The counter is static and synchronized, so tags start at 1 and are unique across all
	 * instances.
	 */
	private static synchronized int newTag() {
		return tagCounter++;
	}

	public int startSender(IBIURL sourceId, Connection conn, ResolvInfo destination, CommunicationOptions options) {
		return addUnicastReceiver(destination, options);
	}

	public int startSender(IBIURL sourceId, Connection conn, ResolvInfo[] destinations,
			CommunicationOptions options) {
		if (destinations == null || destinations.length == 0)
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		// The first destination must connect or the whole start fails. Later destinations are best
		// effort, and their failures are ignored.
		if (startSender(sourceId, conn, destinations[0], options) < 0)
			return CommunicationConstants.ERR_OPERATION_FAILED;
		for (int i = 1; i < destinations.length; i++)
			addUnicastReceiver(destinations[i], options);
		return CommunicationConstants.OK;
	}

	public int startReceiver(final MessageCallback cb, final Connection conn, CommunicationOptions options) {
		if (cb == null || conn == null)
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		try {
			// Port 0 lets the system pick a free port, which is then published in the connection
			// so peers can reach it.
			serverSocket = new ServerSocket(0);
		} catch (IOException e) {
			if (Log.DEBUG_MODE)
				LOG.error("could not open server socket " + e.getMessage());
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		conn.getResolvInfo().setPort(serverSocket.getLocalPort());
		Thread acceptThread = new Thread(new Runnable() {
			public void run() {
				// After terminate closes the server socket, accept throws. Because terminated is
				// already true, that failure is not reported to the callback.
				while (!terminated) {
					try {
						Socket socket = serverSocket.accept();
						int tag = newTag();
						// The socket is registered before its reader starts, so a response to its
						// first message already finds it by tag.
						acceptedSockets.put(new Integer(tag), socket);
						startReader(cb, conn, socket, tag);
					} catch (IOException e) {
						if (!terminated) {
							if (Log.DEBUG_MODE)
								LOG.error("server socket failed " + e.getMessage());
							cb.connectionStatus(conn.getConnectionId(), CommunicationConstants.ERR_CONNECTION_FAILED,
									SocketManager.this);
						}
						return;
					}
				}
			}
		}, "SocketManager accept " + serverSocket.getLocalPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
		return CommunicationConstants.OK;
	}

	/**
	 * Reads the frames of an accepted socket and hands them to the callback
	 */
	private void startReader(final MessageCallback cb, final Connection conn, final Socket socket, final int tag) {
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					InputStream is = socket.getInputStream();
					DataBuffer buf;
					// A null read ends the loop. Both end of stream and an IOException fall
					// through to removing the tag and closing the socket.
					while ((buf = Methods.readMessageWithSize(is, null)) != null)
						cb.receivedMessage(conn.getConnectionId(), tag, buf);
				} catch (IOException e) {
					if (Log.DEBUG_MODE)
						LOG.debug("socket " + tag + " closed " + e.getMessage());
				}
				acceptedSockets.remove(new Integer(tag));
				close(socket);
			}
		}, "SocketManager reader " + tag);
		reader.setDaemon(true);
		reader.start();
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private static boolean write(Socket socket, DataBuffer data) {
		try {
			// Locking the socket keeps frames from sendData, sendSyncResponse and sendSyncRequest
			// from interleaving on the same stream.
			synchronized (socket) {
				Methods.writeMessageWithSize(socket.getOutputStream(), data);
			}
			return true;
		} catch (IOException e) {
			// A failed write closes the socket and reports false; sendData then drops the socket
			// from its list.
			close(socket);
			return false;
		}
	}

	public int sendData(DataBuffer data) {
		int result = CommunicationConstants.ERR_OPERATION_FAILED;
		for (int i = 0; i < senderSockets.size(); i++) {
			Socket socket = (Socket) senderSockets.elementAt(i);
			if (write(socket, data)) {
				result = CommunicationConstants.OK;
			} else {
				senderSockets.removeElement(socket);
				// Removing the socket shifts later elements left, so the index steps back to avoid
				// skipping one. The result is OK if at least one write succeeded, and a failure
				// code when there are no sockets or all fail.
				i--;
			}
		}
		return result;
	}

	public DataBuffer sendSyncRequest(DataBuffer data) throws ConnectionFailedException {
		if (senderSockets.size() == 0)
			throw new ConnectionFailedException("No socket connection");
		Socket socket = (Socket) senderSockets.elementAt(0);
		// Holding the lock across both the write and the read keeps another request from consuming
		// this response.
		synchronized (socket) {
			try {
				Methods.writeMessageWithSize(socket.getOutputStream(), data);
				// The timeout covers the read below, and a SocketTimeoutException is an
				// IOException, so the catch handles it.
				socket.setSoTimeout((int) CommunicationConstants.REQUEST_TIMEOUT_LIMIT);
				DataBuffer resp = Methods.readMessageWithSize(socket.getInputStream(), null);
				if (resp == null)
					throw new ConnectionFailedException("Connection closed before the response");
				return resp;
			} catch (IOException e) {
				// a late response or a dead socket must not answer the next request
				senderSockets.removeElement(socket);
				try {
					socket.close();
				} catch (IOException e1) {
				}
				throw new ConnectionFailedException("Request failed " + e.getMessage());
			}
		}
	}

	public int sendSyncResponse(DataBuffer data, int tag) throws ConnectionFailedException {
		// The tag is the one passed to receivedMessage. It is unknown once that socket's reader
		// has ended and removed it.
		Socket socket = (Socket) acceptedSockets.get(new Integer(tag));
		if (socket == null)
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		return write(socket, data) ? CommunicationConstants.OK : CommunicationConstants.ERR_CONNECTION_FAILED;
	}

	public void terminate() {
		// The flag is set before the sockets close, so the accept thread sees it when accept
		// throws.
		terminated = true;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
		for (Enumeration e = acceptedSockets.elements(); e.hasMoreElements();)
			close((Socket) e.nextElement());
		acceptedSockets.clear();
		for (int i = 0; i < senderSockets.size(); i++)
			close((Socket) senderSockets.elementAt(i));
		senderSockets.removeAllElements();
	}

	/**
	 * Responses return on the socket the request used, which is what sendSyncRequest and
	 * sendSyncResponse rely on.
	 */
	public boolean isDuplex() {
		return true;
	}

	public boolean isBlocking() {
		return true;
	}

	public boolean isMulticast() {
		return false;
	}

	public int addMulticastReceiver(ResolvInfo destination, CommunicationOptions options) {
		// TCP reaches one peer per socket, so both multicast calls always fail and isMulticast is
		// false.
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}

	public int addMulticastReceivers(ResolvInfo[] destinations, CommunicationOptions options) {
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}

	/**
	 * Connects to the destination's port on the first of its addresses that
	 * answers
	 */
	public int addUnicastReceiver(ResolvInfo destination, CommunicationOptions options) {
		if (destination == null)
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		int port = destination.getPort();
		if (port <= 0 || destination.getIpaddresses() == null)
			return CommunicationConstants.ERR_OPERATION_FAILED;
		// Addresses are tried in order, each with the connect timeout. The first that connects is
		// kept and the rest are not tried.
		for (int i = 0; i < destination.getIpaddresses().size(); i++) {
			String host = (String) destination.getIpaddresses().elementAt(i);
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(host, port), CommunicationConstants.SOCKET_CONNECT_TIMEOUT);
				// Disabling Nagle's algorithm sends small frames at once instead of holding them
				// back to batch.
				socket.setTcpNoDelay(true);
				senderSockets.addElement(socket);
				return CommunicationConstants.OK;
			} catch (IOException e) {
				close(socket);
				if (Log.DEBUG_MODE)
					LOG.debug("could not connect to " + host + ":" + port);
			}
		}
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}

	public int addUnicastReceivers(ResolvInfo[] destinations, CommunicationOptions options) {
		if (destinations == null || destinations.length == 0)
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		int result = CommunicationConstants.OK;
		for (int i = 0; i < destinations.length; i++) {
			int localResult = addUnicastReceiver(destinations[i], options);
			// Error codes are negative and OK is 0, so the result stays OK only when every
			// destination connects, and otherwise keeps the lowest code returned.
			result = (localResult < result) ? localResult : result;
		}
		return result;
	}
}
