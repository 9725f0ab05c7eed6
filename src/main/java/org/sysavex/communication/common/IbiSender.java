package org.sysavex.communication.common;

import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Main class of the SYSAVEX communication system, defining sending points that 
 * can send messages using various communication channels. Includes mechanisms of 
 * pending requests and pending responses.
 *  
 * 
 */
public class IbiSender {
	
	/** Request ID counter */
	private int requestIdCounter = 0;

	/** Used to store callbacks for pending requests */
	private Hashtable requestCallbacks = new Hashtable();
	/** Used for synchronous requests */
	private PendingRequestTable pendingRequests;

	/** {@link SenderListener} callback */
	protected SenderListener sndListener;
	/** Current connection */
	private Connection conn;
	/** Number of destinations */
	private int nbReceiver = 0;

	/** Local source URL */
	private IBIURL localService;
	/** {@link IbiSenderReceiver}, used to receive asynchronous responses */
	private IbiSenderReceiver respReceiver;

	/** Log */
	protected static final IbiLoggerInterface LOG = Log.getLog(IbiSender.class.getName());
	
	/** Empty constructor */
	protected IbiSender() {

	}

	/**
	 * Constructs a new IbiSender
	 * 
	 * @param listener
	 *            the callback for both asynchronous responses and connection
	 *            status
	 * @param remoteService
	 *            ibi urls of the services to connect
	 * @param localService
	 *            ibi url of the local service
	 * @param options
	 *            the connection options
	 * @throws ConnectionFailedException
	 */
	protected IbiSender(SenderListener listener, IBIURL[] remoteService, IBIURL localService,
			CommunicationOptions options) throws ConnectionFailedException {
		this.sndListener = listener;
		// retrieve communication manager instance
		try {
			CommunicationManagerImpl.getInstance();

			// initialize pendingRequests
			pendingRequests = new PendingRequestTable();

			this.localService = localService;

			// open connection
			conn = openNewSenderConnection(localService, remoteService, null, 2, 1, options);

			// nbReceiver counts every URL passed in, including null or invalid ones that
			// openNewSenderConnection skipped.
			nbReceiver += remoteService.length;
		} catch (Exception ex) {
			if (Log.DEBUG_MODE)
				LOG.fatal(ex.getMessage());
			// Every failure, including an invalid destination or mode, is reported with the class
			// name only. The cause's message is logged in debug mode.
			throw new ConnectionFailedException("Could not start " + this.getClass().getName());
		}
	}

	public IBIURL getSource() {
		return localService;
	}

	/**
	 * Adds a new communication receiver to the current sender connection.
	 * 
	 * @param remoteService
	 *            the IBI-URL of the receiver connection to add
	 * @param options
	 * @return the return code
	 */
	public int addReceiver(IBIURL remoteService, CommunicationOptions options) {
		return addReceivers(new IBIURL[]{remoteService}, options);
	}

	/**
	 * Adds new communication receivers to the current sender connection.
	 * 
	 * @param remoteServices
	 *            the IBI-URLs of the receiver connections to add
	 * @param options
	 * @return the return code
	 */
	public int addReceivers(IBIURL[] remoteServices, CommunicationOptions options) {

		if (remoteServices == null || remoteServices.length == 0)
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		if (conn == null || conn.getConnectionId() < 0)
			// connection error: the sender connection has not been started
			// correctly.
			return CommunicationConstants.ERR_OPERATION_FAILED;

		// add this receiver to the current connection
		try {
			CommunicationManagerImpl comMgr = CommunicationManagerImpl.getInstance();

			int result = comMgr.addReceivers(conn, remoteServices, options);
			// The new receivers are counted only on a non-negative result, and sendRequestResponse
			// refuses to run once the count exceeds 1.
			if (result >= 0)
				nbReceiver += remoteServices.length;
			return result;
		} catch (Exception e) {
			// Exceptions from the manager are returned as a connection failure code rather than
			// thrown.
			return CommunicationConstants.ERR_CONNECTION_FAILED;
		}
	}

	/**
	 * Sends data over the current connection to one or more remote destinations
	 * specified while initialization.
	 * 
	 * @param message
	 *            the raw data
	 * @return the return code
	 */
	public int send(byte[] message) {
		// send() registers no pending request, because receivers deliver SendData as plain data
		// with no response.
		String sourceId = conn.getSourceId().toString();
		NetworkMessage netMsg = createMessage();
		int requestId;
		// Only the counter increment is locked here. The request methods synchronize on the same
		// object, so request IDs stay unique across all three paths.
		synchronized (this) {
			requestId = requestIdCounter++;
		}
		netMsg.setMsgId("" + requestId);
		netMsg.setSenderId(sourceId);
		netMsg.setMsgType("MsgTypeRequest");
		netMsg.setMsgOperation("SendData");
		netMsg.addPayloadRaw("payload", message);

		return sendNetworkMessage(netMsg);
	}

	/**
	 * Sends a synchronous request to the connected service. This method can be
	 * used only when there is only one receiver, otherwise a
	 * {@link ConnectionFailedException} will be thrown.
	 * 
	 * @param message
	 *            the raw data to send
	 * @return the received response
	 * @throws ConnectionFailedException
	 *             if there is more than one destination
	 */
	public synchronized byte[] sendRequestResponse(byte[] message) throws ConnectionFailedException {
		if (nbReceiver > 1)
			throw new ConnectionFailedException("This method does not support more than one receiver");

		String sourceId = conn.getSourceId().toString();
		NetworkMessage netMsg = createMessage();
		int requestId = requestIdCounter++;
		netMsg.setMsgId("" + requestId);
		netMsg.setSenderId(sourceId);
		netMsg.setMsgType("MsgTypeRequest");
		netMsg.setMsgOperation("SendRequestData");
		netMsg.addPayloadRaw("payload", message);

		// The receiver copies senderConnectionId into its response.
		netMsg.addPayload("senderConnectionId", "" + conn.getConnectionId());
		netMsg.addPayload("sync", "true");

		PluginInterface currentInterface = null;
		byte[] encodedMsg = netMsg.encode();

		// Duplex interfaces are tried first. A reply that fails to decode moves on to the next
		// interface.
		for (int i = 0; i < conn.getPluginInterfacesNumber(); i++) {
			currentInterface = conn.getPluginInterface(i);
			if (currentInterface != null && currentInterface.isDuplex()) {
				DataBuffer resp = currentInterface.sendSyncRequest(new DataBuffer(encodedMsg, encodedMsg.length));
				NetworkMessage netMsgResp = createMessage();
				if (netMsgResp.decode(resp))
					return netMsgResp.getPayloadRaw(0);
			}
		}

		// The response receiver exists before the request goes out on a non-duplex interface, so
		// an asynchronous response has somewhere to arrive.
		if (respReceiver == null) {
			respReceiver = IbiSenderReceiver.getInstance(this, localService, conn.getConnectionId());
		}
		// mettre en liste d'attente de reponse
		// se metre en liste (!!!!!! a faire en premier eviter de perdre la
		// reponse si la requete va plus vite que le thread de traitement de la
		// requete)
		pendingRequests.setPendingRequest("" + requestId);

		// Non-duplex interfaces send the request as plain data and then wait for the answer. The
		// first interface that accepts the send decides the result.
		for (int i = 0; i < conn.getPluginInterfacesNumber(); i++) {
			currentInterface = conn.getPluginInterface(i);
			if (currentInterface != null) {
				if (!currentInterface.isDuplex()) {
					// envoyer le sync request au receveur
					int ok = currentInterface.sendData(new DataBuffer(encodedMsg, encodedMsg.length));
					// attendre notification reception message de reponse
					// si la response arrive on vient la chercher ici
					if (ok == 0) {
						// This blocks up to the connection's maximum timeout while this sender's
						// lock is held, so send() and the other synchronized methods wait too.
						return getResponseData(conn, requestId);
					}
				}
			}
		}
		// Reached only when no non-duplex interface accepted the request.
		return null;
	}

	/**
	 * Sends a request to a service using the registered callback. The response
	 * will be asynchronously delivered to this callback.
	 * 
	 * @param message
	 *            the raw data to send.
	 * @return 0 if the request has been sent, -5 otherwise.
	 * @throws ConnectionFailedException
	 */
	public synchronized int sendRequest(byte[] message) throws ConnectionFailedException {
		return sendRequest(message, sndListener);
	}

	/**
	 * Sends a request to a service using the parameter callback. The response
	 * will be asynchronously delivered to this callback.
	 * 
	 * @param message
	 *            the raw data to send.
	 * @param callback
	 *            the implementation of the callback interface.
	 * @return 0 if the request has been sent, -5 otherwise.
	 * @throws ConnectionFailedException
	 */
	public synchronized int sendRequest(byte[] message, SenderListener callback) throws ConnectionFailedException {
		if (respReceiver == null) {
			respReceiver = IbiSenderReceiver.getInstance(this, localService, conn.getConnectionId());
		}

		String sourceId = conn.getSourceId().toString();
		NetworkMessage netMsg = createMessage();

		int requestId = requestIdCounter++;
		netMsg.setMsgId("" + requestId);
		netMsg.setSenderId(sourceId);
		netMsg.setMsgType("MsgTypeRequest");
		netMsg.setMsgOperation("SendRequestData");
		netMsg.addPayloadRaw("payload", message);

		netMsg.addPayload("senderConnectionId", "" + conn.getConnectionId());
		// With sync set to "false", the receiver skips its duplex reply and answers through a
		// separate connection to this sender.
		netMsg.addPayload("sync", "false");

		byte[] encodedMsg = netMsg.encode();

		PluginInterface currentInterface = null;

		// The request is registered before it is sent, so a fast response is not treated as an
		// orphan in receivedResponse.
		pendingRequests.setPendingRequest(netMsg.getMsgId());
		// Without a callback, the response is queued as a pending response instead of being
		// delivered.
		if (callback != null)
			requestCallbacks.put(netMsg.getMsgId(), callback);

		for (int i = 0; i < conn.getPluginInterfacesNumber(); i++) {
			currentInterface = conn.getPluginInterface(i);
			if (currentInterface != null) {
				// Unlike the other paths, every interface is tried, duplex or not, and the first 0
				// return ends the loop.
				int ok = currentInterface.sendData(new DataBuffer(encodedMsg));

				if (ok == 0)
					return ok;
			}
		}
		// On failure, the pending entry and the callback stay registered.
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}

	/**
	 * Closes this IbiSender
	 * 
	 * @return 0 if successful.
	 */
	public synchronized int stop() {
		int ok1 = 0;
		int ok2 = 0;
		try {
			// stop receiver dedicated to receive response on sync mode
			if (respReceiver != null) {
				// stop receiver only if there is a message that need a response
				ok1 = respReceiver.stop(localService, "" + conn.getConnectionId());
			}

			// stop sender for data and or request on sync mode

			CommunicationManagerImpl commMgr = CommunicationManagerImpl.getInstance();

			ok2 = commMgr.closeSenderConnection(conn);

			// Returns 0 only when both closes returned 0. ok1 stays 0 when no response receiver
			// was ever created.
			if (ok1 != ok2 || ok1 != 0)
				return CommunicationConstants.ERR_OPERATION_FAILED;

			return 0;
		} catch (RuntimeFailureException ex) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
	}

	/**
	 * Communication callback that gets called during the reception of a message
	 * response. This method calls to the user callback or place the response in
	 * pendingRequest queue depending on the mechanism (sync or async)
	 * 
	 * @param connectionId
	 * @param msg
	 */
	protected void receivedResponse(int connectionId, NetworkMessage msg) {
		// search message id in requestManager to find request default callback
		// message response on request:
		// if there is a callback for the received response call it
		// else we use a condition variable to notify that the response has been
		// received.
		SenderListener listner = (SenderListener) requestCallbacks.remove(msg.getMsgId());
		// The callback is removed as it is used, so a callback is called at most once per request
		// ID.
		if (listner != null) {
			// message response on async request with specific callback
			listner.receivedMessageResponse(this, msg.getSenderId(), Integer.parseInt(msg.getMsgId()), msg
					.getPayloadRaw(0));
		} else {
			if (pendingRequests.isPendingRequest(msg.getMsgId()))
				// message response on sync request
				pendingRequests.addPendingResponse(msg);
			else {
				// orphan message responses: they are responses for unregistered
				// requests.
				return;
			}
		}
	}

	private NetworkMessage createMessage() {
		return new NetworkMessageXml();
	}

	private int sendNetworkMessage(NetworkMessage msg) {

		byte[] encodedMsg = msg.encode();
		int result = 0;
		// result starts at 0 and keeps the lowest code. For example, codes 0, -5 and 3 give -5,
		// and positive codes are never reported.
		for (int i = 0; i < conn.getPluginInterfacesNumber(); i++) {
			// result is the lowest return code
			int localResult = conn.getPluginInterface(i).sendData(new DataBuffer(encodedMsg, encodedMsg.length));

			if (localResult < result)
				result = localResult;
		}
		return result;
	}

	private byte[] getResponseData(Connection conn, int requestId) throws ConnectionFailedException {

		if (conn == null)
			throw new ConnectionFailedException("The connection does not exist");

		// This class opens its sender connections with role 2, and a role 1 connection is refused.
		if (conn.getCommunicationRole() == 1) {
			throw new ConnectionFailedException("Wrong communication role.");
		}

		NetworkMessage responseMsg = pendingRequests.waitPendingResponse("" + requestId, conn.getOptions()
				.getMaxCommTimeoutSeconds());

		// A null wait result is turned into an exception, so callers never get null from here.
		if (responseMsg != null)
			return responseMsg.getPayloadRaw(0);

		throw new ConnectionFailedException("Got empty response message.");
	}

	private void notifyConnectionStatus(int code, String message) {
		if (sndListener != null) {
			sndListener.connectionStatus(this, code, message);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// Sender connection opening functions                                        //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a sending connection to the specified destination with given
	 * options.
	 * 
	 * @param sourceId
	 *            the identifier of the sender that opens the connection
	 * @param destinationId
	 *            the identifier of the receiver that the connection
	 * @return the conn object
	 */
	protected Connection openNewSenderConnection(IBIURL sourceId, IBIURL destinationId, String forcedProxyAddress,
			int role, int commFlow, CommunicationOptions options) throws ConnectionFailedException {
		IBIURL[] destinations = { destinationId };
		return openNewSenderConnection(sourceId, destinations, forcedProxyAddress, role, commFlow, options);
	}

	/*
	 * Creates a new sending connection. Resolves the destinations, then tries
	 * the preferred communication modes in order and stops at the first
	 * plugin that starts the sender successfully.
	 */
	protected Connection openNewSenderConnection(IBIURL sourceId, IBIURL[] destinationsId, String forcedProxyAddress,
			int role, int commFlow, CommunicationOptions options) throws ConnectionFailedException {

		NamingManager namingResolver = NamingManagerImpl.getInstance();
		CommunicationMode connectionPref = options.getCommunicationMode();
		Vector destinationList = new Vector();

		for (int i = 0; i < destinationsId.length; i++) {
			IBIURL destinationId = destinationsId[i];
			// Null and invalid URLs are skipped without notice. Opening fails only when none
			// remain.
			if (destinationId != null && destinationId.isValidIbiurl())
				destinationList.addElement(destinationId);
		}
		if (destinationList.size() == 0)
			throw new ConnectionFailedException("Invalid destination ID.");

		// The array is rebuilt, so resolution and the error messages below see only the valid
		// destinations.
		destinationsId = new IBIURL[destinationList.size()];
		for (int i = 0; i < destinationList.size(); i++) {
			destinationsId[i] = (IBIURL) destinationList.elementAt(i);
		}

		if (!connectionPref.isValid())
			throw new ConnectionFailedException("Invalid communication mode.");

		Vector resolvInfos = null;
		try {
			// A MalformedIbiurlException is treated the same as an empty result.
			resolvInfos = namingResolver.solveMultipleDestinations(destinationsId, 10, true);
		} catch (MalformedIbiurlException ex) {
		}
		if (resolvInfos == null || resolvInfos.size() == 0) {
			String ibiurls = "";
			// The URL list is filled in only for an empty list. After a null result, the message
			// ends with the prefix alone.
			if (resolvInfos != null) {
				for (int i = 0; i < destinationsId.length; i++) {
					ibiurls += destinationsId[i];
					ibiurls += ", ";
				}
			}
			throw new ConnectionFailedException("Could not resolve ibiurls: " + ibiurls);
		}

		Connection conn = new Connection();
		ResolvInfo resolvInfo = null;
		ResolvInfo[] resolvInfosArray = new ResolvInfo[resolvInfos.size()];

		for (int i = 0; i < resolvInfos.size(); i++) {
			resolvInfo = (ResolvInfo) resolvInfos.elementAt(i);
			// A forced proxy address replaces the resolved one for every destination, changing the
			// ResolvInfo objects in place.
			if (forcedProxyAddress != null) {
				resolvInfo.setProxyAddress(forcedProxyAddress);
			}
			resolvInfosArray[i] = resolvInfo;
		}

		conn.setSourceId(sourceId);
		conn.setPreferredCommunicationMode(connectionPref);
		conn.setCommunicationRole(role);
		conn.setCommunicationFlow(commFlow);
		// The connection and each plugin attempt each get their own clone() of the options.
		conn.setOptions((CommunicationOptions) options.clone());

		int returnCode = CommunicationConstants.ERR_INVALID_PARAMETER;
		PluginInterface plug = null;
		CommunicationMode realMode = new CommunicationMode();
		int numSuccess = 0;

		// Modes are tried in preference order, and the loop stops at the first plugin that starts.
		// A connection therefore holds at most one plugin interface, and realMode holds one mode.
		for (int i = 0; i < connectionPref.size(); i++) {
			int mode = connectionPref.getMode(i);

			plug = CommunicationManagerImpl.createInterfaceForMode(mode);

			// Each attempt is reported with status 0. In the constructor, sndListener is already
			// set before this runs.
			notifyConnectionStatus(0, "Opening connection using "
					+ plug.getClass().getName());
			returnCode = plug.startSender(sourceId, conn, resolvInfosArray, (CommunicationOptions) options.clone());

			if (returnCode == 0) {
				conn.addPluginInterface(plug);
				numSuccess++;
				realMode.addMode(mode);
				break;
			}
		}

		if (numSuccess > 0) {
			conn.setCommunicationMode(realMode);
			return conn;
		}

		// All plugins failed to send, throw an unfortunate ConnectionFailedException
		String destErrStr = "";
		if (destinationsId != null)
			for (int i = 0; i < destinationsId.length; i++) {
				IBIURL uri = destinationsId[i];
				// Each URL is preceded by ", ", so two destinations a and b read "to , a, b".
				destErrStr += ", ";
				destErrStr += uri;
			}
		throw new ConnectionFailedException("Could not establish a sender connection to " + destErrStr);
	}
}
