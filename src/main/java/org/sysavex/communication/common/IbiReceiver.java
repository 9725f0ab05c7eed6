package org.sysavex.communication.common;

import java.util.Enumeration;
import java.util.Hashtable;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.DynamicThreadPool;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Main class of the SYSAVEX communication system, defining receiving points that 
 * can process messages received on various communication channels, and a central 
 * thread pool to handle the received messages.
 * 
 */
public class IbiReceiver {
	/** Log */
	protected static final IbiLoggerInterface LOG = Log.getLog(IbiReceiver.class.getName());
	
	/** Maximum number of threads */
	private static final int MAX_THREADS = 30;

	/** Options used by the receiver */
	protected CommunicationOptions options;
	/** IBI-URL of this IbiReceiver */
	protected IBIURL localService;
	/** ReceiverListener callback */
	protected ReceiverListener recListener;
	/** Connection */
	protected Connection conn;
	/** Proxy address */
	protected String proxyAddress;
	/** Callback receiving the messages and status changes of the connection */
	protected MessageCallback callback;
	/** Indicates if the receiver has started correctly */
	protected boolean isStarted;

	/** Senders used to send asynchronous responses, keyed by sender ID */
	private Hashtable responseConnections = new Hashtable();

	/** Dynamic thread pool */
	protected DynamicThreadPool threadPool;

	/** Empty constructor */
	protected IbiReceiver() {
	}

	/**
	 * Creates a new IbiReceiver with the given listener, local URL, proxy address and
	 * options. It will allocate a minimum of 2 threads, and a maximum of {@value #MAX_THREADS}
	 * threads.
	 * 
	 * @param listener callback
	 * @param localService IBI-URL of this receiver
	 * @param proxyAddress Address to use to establish the connect
	 * @param options Options
	 * @throws ConnectionFailedException if the connection cannot be established
	 */
	protected IbiReceiver(ReceiverListener listener, IBIURL localService, String proxyAddress,
			CommunicationOptions options) throws ConnectionFailedException {

		this.options = options;
		this.localService = localService;
		this.recListener = listener;
		this.proxyAddress = proxyAddress;
		// The callback is built before start() runs, because start() hands it to the communication
		// manager when it opens the receiver connection.
		this.callback = new MessageCallback() {
			public void receivedMessage(int connectionId, int requestId, DataBuffer msg) {
				NetworkMessage request = new NetworkMessageXml();
				request.decode(msg);

				// verify if the received message can be accepted
				// do not process the message if it comes from an unauthorized destination
				if (!recListener.acceptSenderConnection(IbiReceiver.this, request.getSenderId())) {
					if (Log.DEBUG_MODE)
						LOG.warn("Did receive unauthorized message");
					// A rejected message is dropped without any response to its sender, and it is
					// logged only in debug mode.
					return;
				}

				// otherwise, process it
				processRequestInThread(connectionId, request, requestId);
			}

			// This locks the callback object, not the receiver, so status reports run one at a
			// time but are not serialized with start() or processRequest; stop() takes the
			// receiver lock itself.
			public synchronized void connectionStatus(int connectionId, int statusCode, PluginInterface plugin) {

				// Status reports that arrive while the receiver is not started are ignored.
				if (!isStarted)
					return;

				// closingConnection due to an error or connection closed
				// update the list of active interfaces and stop the current connection if :
				// 1. the status code is non-zero
				// 2. There is no more active plugin interface
				if (statusCode != 0) {
					// Only a plugin that is still listed counts, so a repeated failure report for
					// an already removed plugin changes nothing and the listener is told once.
					if (conn.getPlginInterfacesArray().contains(plugin)) {
						conn.getPlginInterfacesArray().removeElement(plugin);
						if (conn.getPlginInterfacesArray().size() == 0) {
							// The receiver is stopped before the listener is notified, so
							// isStarted is already false when the listener runs.
							stop();
							recListener.connectionStatus(IbiReceiver.this, statusCode);
						}
					}
				}
			}
		};

		// A receiver that cannot open its connection is never handed to the caller.
		if (!start())
			throw new ConnectionFailedException("Could not start " + this.getClass().getName());
	}

	public IBIURL getSource() {
		return localService;
	}

	/**
	 * Starts up the IbiReceiver
	 * 
	 * return true if it's successfully start, false otherwise
	 */
	public synchronized boolean start() {
		try {
			// Calling start() on a running receiver does nothing and keeps the existing pool and
			// connection.
			if (isStarted)
				return true;

			// thread pool
			threadPool = new DynamicThreadPool(2, MAX_THREADS, 0, 2);

			CommunicationManagerImpl comMgr = CommunicationManagerImpl.getInstance();
			conn = comMgr.openNewReceiverConnection(callback, localService, proxyAddress, options);
			// A null connection means failure: isStarted stays false and the receiver is not added
			// to receiverList.
			if (conn != null) {
				isStarted = true;
				comMgr.receiverList.addElement(this);
			}
		} catch (Exception ex) {
			// Any exception while starting becomes a false return, and its message is logged only
			// in debug mode.
			if (Log.DEBUG_MODE)
				LOG.fatal(ex.getMessage());
			isStarted = false;
		}
		return isStarted;
	}

	/** 
	 * Stops the IbiReceiver.
	 * 
	 * @return Return code, 0 if successful.
	 */
	public synchronized int stop() {

		try {
			// Stopping a receiver that is not started returns 0 without calling the manager.
			if (!isStarted)
				return 0;

			// pool
			if(threadPool != null)
				threadPool.shutdown();

			// contained senders

			Enumeration enumSenders = responseConnections.elements();
			// Every response sender created by processRequest is closed before the receiver
			// connection. The table is then cleared, so a later start() creates new ones.
			while (enumSenders.hasMoreElements()) {
				IbiReceiverSender respSender = (IbiReceiverSender) enumSenders.nextElement();
				respSender.stop();
			}
			responseConnections.clear();

			CommunicationManagerImpl commMgr = CommunicationManagerImpl.getInstance();
			// stop() returns the status of closing the receiver connection. Results from the
			// individual response senders are not included.
			int returnStatus = commMgr.closeReceiverConnection(conn);
			commMgr.receiverList.removeElement(this);
			isStarted = false;
			return returnStatus;
		} catch (RuntimeFailureException ex) {
			// Only RuntimeFailureException is caught here, and isStarted stays true in that case.
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
	}

	/**
	 * Returns the communication role of the receiver.
	 * 
	 * @return The communication role
	 */
	protected int getCommRole() {
		return 1;
	}

	/**
	 * Returns the current ReceiverListener callback.
	 * 
	 * @return ReceiverListener
	 */
	public ReceiverListener getListener() {
		return recListener;
	}

	/**
	 * Each accepted message is handled on the pool, so the callback thread returns right away. tag
	 * is the request ID given by the plugin, and it is needed to send a synchronous response.
	 */
	private void processRequestInThread(final int connectionId, final NetworkMessage request, final int tag) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					// Only the two checked exceptions are caught here. Runtime exceptions, such as
					// a NumberFormatException from the message ID, propagate into the pool.
					processRequest(connectionId, request, tag);
				} catch (ConnectionFailedException e) {
					if (Log.DEBUG_MODE)
						LOG.error("Connection error in processRequestInThread.");
				} catch (MalformedIbiurlException e) {
					if (Log.DEBUG_MODE)
						LOG.error("MalformedIbiurlException on processRequestInThread");
				}
			}
		};
		threadPool.execute(task);
	}
	
	/**
	 * Handles one decoded message. SendRequestData always gets a response, and every other
	 * operation goes to receivedMessageData.
	 */
	private void processRequest(int connectionId, NetworkMessage request, int tag) throws ConnectionFailedException, MalformedIbiurlException {
		// parses the request to know if it 's a sync or async request
		// message request or message data
		int messageId = Integer.parseInt(request.getMsgId());
		// Any other operation, including SendData from IbiSender.send(), is delivered as plain
		// data and gets no response.
		if (request.getMsgOperation().equals("SendRequestData")) {
			byte[] respData = null;
			// call request callback on ReceiverListener
			respData = recListener.receivedMessageRequest(this, request.getSenderId(), messageId, tag, request
					.getPayloadRaw(0));
			// IbiSender.sendRequest and sendRequestResponse always add this payload, set to "true"
			// or "false".
			String sync = request.getPayload("sync");
			boolean isSync = sync.equals("true");
			// build the response network message
			NetworkMessage resp = new NetworkMessageXml("" + messageId, localService.toString(), request
					.getSenderId(), "MsgTypeResponse", "SendResponseData");
			// The response keeps the request's message ID, so the sender can match it to its
			// pending entry.
			resp.addPayloadRaw("payload", respData);

			// senderConnectionId is copied unchanged from the request.
			resp.addPayload("senderConnectionId", request.getPayload("senderConnectionId"));

			// if the request requires a synchronous response
			// try to send it using the same interface than the request
			int ok = CommunicationConstants.ERR_OPERATION_FAILED;
			// A synchronous response is tried on each duplex interface with the plugin's tag, and
			// the first send that returns 0 ends processing.
			if (isSync) {
				for (int i = 0; i < conn.getPluginInterfacesNumber(); i++) {
					PluginInterface pif = conn.getPluginInterface(i);
					if (pif.isDuplex()) {
						byte[] encodedMsg = resp.encode();
						ok = pif.sendSyncResponse(new DataBuffer(encodedMsg, encodedMsg.length), tag);
					}
					if (ok == 0)
						// if the response has been successfully sent
						return;
				}
			}
			// if we arrive here either the isSync is false or all the
			// interfaces fail to send the sync response
			// so try to send the response through an async connection to the
			// sender

			// find the response connection
			String senderId = request.getSenderId();
			// Reaching this point, the response goes out as a new message on a separate sender
			// connection to the request's sender ID.
			IbiReceiverSender respSender = null;
			// synchronized block
			// other consumers must wait to get the same responseSender instance
			synchronized (responseConnections) {
				// The lookup and the insert share one lock, so concurrent pool threads for the
				// same sender share one IbiReceiverSender. The connection is opened while the lock
				// is held.
				if (responseConnections.containsKey(senderId))
					respSender = (IbiReceiverSender) responseConnections.get(senderId);
				else {
					// new connection to send asynchronous data
					respSender = new IbiReceiverSender(localService, new IBIURL(senderId), options);
					// A cached sender stays in the table until stop(), whatever its send results.
					responseConnections.put(senderId, respSender);
				}
			}

			ok = respSender.sendNetworkMessage(resp);
		} else {
			// just give data to the upper layer
			recListener.receivedMessageData(this, request.getSenderId(), messageId, request.getPayloadRawDb(0));
		}
	}
}
