package org.sysavex.communication.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.Methods;
import org.sysavex.utils.ServletConnection;

public class ProxyConnection extends ServletConnection implements Runnable {

	private String proxyUrl;
	/** Key for receiving messages */
	private String proxyRecvKey = null;
	private CommonHttpInterface pullConnection;
	private CommonHttpInterface pushConnection;
	Thread pullThread;
	private Hashtable receiverCallbacks;
	private boolean doReceiverLoop;
	private int reqId;
	private int connectionStatus = CommunicationConstants.ERR_CONNECTION_INTERRUPTED;

	private static Hashtable proxyConnectionPool;

	/**
	 * Returns an instance of this class, based on the URL of the proxy. The
	 * method ensures that there will be only one connection for each proxy
	 * server.
	 * 
	 * @param proxyUrl
	 *            - URL of the proxy
	 * @return an instance of this class.
	 * @throws InvalidParameterException
	 *             - if proxyURL is null
	 */
	public static synchronized ProxyConnection getInstance(String proxyUrl)
			throws InvalidParameterException {
		if (proxyConnectionPool == null) {
			proxyConnectionPool = new Hashtable();
		}

		// One instance per URL string. Different spellings of the same URL get separate
		// connections.
		if (proxyConnectionPool.containsKey(proxyUrl)) {
			return (ProxyConnection) proxyConnectionPool.get(proxyUrl);
		} else {
			ProxyConnection pc = new ProxyConnection(proxyUrl);
			proxyConnectionPool.put(proxyUrl, pc);
			return pc;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param proxyUrl
	 * @throws InvalidParameterException
	 */
	private ProxyConnection(String proxyUrl) throws InvalidParameterException {
		super(proxyUrl);
		if (proxyUrl == null)
			throw new InvalidParameterException("The proxy URL is null.");

		this.proxyUrl = proxyUrl;
		this.reqId = 0;
		// Separate connections keep the blocking pull loop apart from outgoing requests.
		pullConnection = getConnection();
		pushConnection = getConnection();

		if (pullConnection == null || pushConnection == null) {
			throw new InvalidParameterException(
					"Could not instantiate org.sysavex.communication.proxy.CommonHttp");
		}

		receiverCallbacks = new Hashtable();
		doReceiverLoop = false;
	}

	/**
	 * Add a callback for a receiver. All receiving callbacks are served by
	 * the single pull thread of this object.
	 * 
	 * @param receiverId
	 *            - ID of the receiver
	 * @param callback
	 *            - callback associated with the receiver
	 * @param newProxyRecvKey
	 *            - proxyRecvKey returned by the proxy
	 * @throws InvalidParameterException
	 *             - if params null, or proxyRecvKey is different than the one
	 *             from the previous call
	 */
	public synchronized void addReceiverCallback(IBIURL receiverId,
			MessageCallback callback, String newProxyRecvKey)
			throws InvalidParameterException {
		try {
			// The first non-null key is kept. Later calls must pass an equal key, or the call
			// fails.
			if (proxyRecvKey == null && newProxyRecvKey != null) {
				proxyRecvKey = newProxyRecvKey;
			} else if (!proxyRecvKey.equals(newProxyRecvKey)) {
				throw new InvalidParameterException(
						"The proxy returned a wrong <proxyRecvKey>: " + proxyRecvKey
								+ "!=" + newProxyRecvKey);
			}

			receiverCallbacks.put(receiverId.toString(), callback);
			// Only one pull thread serves all receivers. A new one is started only when the loop
			// is not already running.
			if (doReceiverLoop == false) {
				doReceiverLoop = true;
				connectionStatus = 0;
				if (pullThread != null) {
					pullThread.interrupt();
					pullThread = null;
				}
				pullThread = new Thread(this);
				pullThread.start();
			}
		} catch (Exception e) {
			// Any failure in the block, including a null receiverId, is reported as this
			// exception.
			throw new InvalidParameterException("The given receiver Id is not a valid Ibiurl.");
		}
	}

	/**
	 * @param receiverId
	 */
	public synchronized void removeReceiver(String receiverId) {
		receiverCallbacks.remove(receiverId);
		if (receiverCallbacks.isEmpty()) {
			this.terminate();
		}
	}

	public String getProxyURL() {
		return proxyUrl;
	}

	/** Thread with receiver servlet loop */
	public void run() {
		String sessionID = "";
		try {
			sessionID = this.getSessionId();
		} catch (Exception e1) {
			// Without a session ID no request is sent, and the receivers are told the connection
			// stopped.
			this.terminate();
			return;
		}

		/*
		 * Creates the GetServiceMessageMux Request
		 */
		NetworkMessage reqMess = new NetworkMessageXml();
		reqMess.setMsgId(this.newMsgId());
		reqMess.setMsgOperation("GetServiceMessageMux");
		reqMess.setMsgType("MsgTypeRequest");
		reqMess.addPayload("sessionID", sessionID);
		reqMess.addPayload("proxyRecvKey", proxyRecvKey);
		// The request is encoded once per run, so every reopen resends the same message ID and
		// key.
		byte[] reqEnc = reqMess.encode();

		/*
		 * Create the Response variables to detect and handle messages in the
		 * input stream
		 */
		NetworkMessage respMess = new NetworkMessageXml();

		OutputStream os = null;
		InputStream is = null;
		DataBuffer respBuffer = null;

		while (doReceiverLoop) {
			// Held for a whole open/read cycle, so the pull connection is not used elsewhere
			// meanwhile.
			synchronized (pullConnection) {
				try {
					// Open and send the GetServiceMessageMux Request

					pullConnection.open(proxyUrl, 5000, 60000);
					os = pullConnection.getOs();
					os.write(reqEnc);
					os.close();

					is = pullConnection.getIs();
					respBuffer = new DataBuffer(new byte[200]);
					// Read the response to the GetServiceMessageMux
					// Request
					while (doReceiverLoop) {
						respMess.clear();
						// The returned buffer replaces the old one and is reused for the next
						// read. A null result means the stream ended.
						respBuffer = Methods.readMessageWithSize(is,
								respBuffer);
						if (respBuffer == null
								|| !respMess.decode(respBuffer)) {
							// Parse error or connection closed, terminate
							if (Log.DEBUG_MODE)
								LOG.debug("ERROR response parse error");
							doReceiverLoop = false;
							break;
						}

						if (respMess.getMsgType().equals(
								"MsgTypeException")) {
							/**
							 * Exceptions codes: -1 timeout, restart the wait;
							 * -2 connection cleaned by the proxy; others are
							 * connection failures
							 * */
							int errorCode = Integer.parseInt(respMess
									.getPayload(1));
							switch (errorCode) {
							case NetworkMessage.MSG_EXCEPTION_TIMEOUT:
								/** proxy get request message was timeout, the loop goes on unless terminated */
								if (Log.DEBUG_MODE) {
									LOG.warn("proxy get request message was timeout, restart the wait : "
											+ respMess.getPayload(0));
									Exception e = new IOException("msg");
									e.printStackTrace();
								}
								break;
							case NetworkMessage.MSG_EXCEPTION_EXPIRED:
								connectionStatus = CommunicationConstants.ERR_CONNECTION_EXPIRED;
								/** proxy connection expired */
								if (Log.DEBUG_MODE)
									LOG
											.warn("proxy connection expired: the proxy cleaned the connection : "
													+ respMess
															.getPayload(0));

								doReceiverLoop = false;
								break;
							default:
								/** proxy connection failed */
								connectionStatus = CommunicationConstants.ERR_CONNECTION_FAILED;
								if (Log.DEBUG_MODE)
									LOG.warn("proxy connection failed"
											+ respMess.getPayload(0));
								doReceiverLoop = false;

							}
							// Any exception message, including a timeout, leaves the inner read
							// loop. If doReceiverLoop is still true, the outer loop reopens the
							// connection and resends the same request.
							break;
						}

						// Extract the destination Receiver
						String dest = respMess.getDestinationId();
						// Lookup uses the destination ID string, matching the
						// receiverId.toString() key used when adding.
						Object callback = receiverCallbacks.get(dest);
						if (callback == null) {
							if (Log.DEBUG_MODE)
								LOG
										.warn("Received message for unknown receiver: "
												+ dest);
						} else {
							((MessageCallback) callback).receivedMessage(
									0, 0, respBuffer);
						}
					}

				} catch (InterruptedIOException e2) {
					// the get request message was timeout, the loop goes on unless terminated

				} catch (Exception e) {
					connectionStatus = CommunicationConstants.ERR_CONNECTION_INTERRUPTED;
					if (Log.DEBUG_MODE) {
						LOG.debug("proxy connection interupted");
					}
					doReceiverLoop = false;
				}
			}
		}
		this.terminate();
	}

	private String newMsgId() {
		// Each call yields a new ID, e.g. REQID_0, then REQID_1.
		return "REQID_" + reqId++;
	}

	public synchronized void terminate() {
		// Hashtable.contains checks values, so this returns at once for an instance no longer in
		// the pool. That makes repeat calls, such as from removeReceiver and then from the end of
		// run, notify callbacks only once.
		if (proxyConnectionPool == null
				|| !proxyConnectionPool.contains(this))
			return;

		doReceiverLoop = false;
		// A status of 0 means the loop was running normally. It is turned into "interrupted",
		// while the expired or failed codes set by run are passed on unchanged.
		if (connectionStatus == 0)
			connectionStatus = CommunicationConstants.ERR_CONNECTION_INTERRUPTED;
		proxyConnectionPool.remove(proxyUrl);
		Enumeration e = receiverCallbacks.elements();
		while (e.hasMoreElements()) {
			((MessageCallback) e.nextElement()).connectionStatus(0,connectionStatus, null);
		}
		if (pullThread != null && pullThread.isAlive()) {
			pullThread.interrupt();
		}
		receiverCallbacks.clear();

	}

	public static void terminateAll() {
		if (proxyConnectionPool == null)
			return;

		ProxyConnection conn;
		Enumeration e = proxyConnectionPool.elements();
		while (e.hasMoreElements()) {
			conn = (ProxyConnection) e.nextElement();
			conn.terminate();
		}
		proxyConnectionPool.clear();
		// After this, getInstance builds a new pool and new connections.
		proxyConnectionPool = null;
	}

	/**
	 * Creates an exception message in the case of a malformed request from the
	 * client.
	 * @param msg  the requestion received.
	 */
	public NetworkMessage createMsgExpForRequestMsg(NetworkMessage msg) {
		NetworkMessage exMsg;
		// The exception reply uses the same encoding as the request.
		if(msg instanceof NetworkMessageBin)
			exMsg = new NetworkMessageBin();
		else
			exMsg = new NetworkMessageXml();
		
		exMsg.setMsgType("MsgTypeException");
		exMsg.setMsgOperation(msg.getMsgOperation());
		exMsg.setMsgId(msg.getMsgId());
		exMsg.addPayload(null, "Proxy connection closed");
		return exMsg;
	}

	// Logging
	private static IbiLoggerInterface LOG;
	static Class connectionClass;
	static {
		Class cl = connectionClass;
		if (cl == null) {
			Class loadedClass;
			try {
				loadedClass = Class.forName("org.sysavex.communication.proxy.ProxyConnection");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			connectionClass = loadedClass;
			cl = loadedClass;
		}
		LOG = Log.getLog(cl.getName());
	}

}
