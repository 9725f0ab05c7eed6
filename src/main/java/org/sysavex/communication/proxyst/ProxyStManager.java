/*
 * Runs one simplex streaming link through an HTTP proxy, acting as a sender or as a receiver, and
 * startSender and startReceiver each refuse to start while either side is running. startSender
 * asks the proxy for a sender connection, keeps the returned proxy connection id and routes later
 * sendData calls to a ProxyStSender. startReceiver registers with the proxy and starts this
 * thread, whose run loop keeps a long-lived request open on the shared httpConnection and passes
 * each size-prefixed message to the MessageCallback. Every control request is a binary
 * NetworkMessage carrying a session id that is fetched on first use and cached. terminate stops
 * whichever side is running, and stopReceiver uses a fresh HTTP object because the receive loop
 * may be holding the shared one.
 */
package org.sysavex.communication.proxyst;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.communication.common.PluginInterface;
import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.Methods;

public class ProxyStManager extends Thread implements PluginInterface {
	private static final String LOG_MSG_TIMEOUT  = "Streaming proxy-receiver timed-out. Continue receiving...";
	private static final String LOG_MSG_RECFAIL  = "Exception received from proxy, ending receiver loop";
	private static final String LOG_MSG_EXPIRED  = "Proxy connection expired: the proxy cleaned the connection. Closing receiver.";
	private static final String LOG_MSG_COMFAIL  = "Communication failure. Closing receiver.";
	private static final String LOG_MSG_PARSEFAIL= "Malformed message received. Continue receiving...";
	
	private static IbiLoggerInterface LOG = Log.getLog(ProxyStManager.class.getName());
	
	/**
	 * Volatile because terminate can clear it on a caller thread while run polls it in both of its
	 * loops.
	 */
	private volatile boolean isReceiverStarted;
	private boolean isSenderStarted;
	private Connection conn;
	private String proxyUrl;
	private IBIURL sourceId;
	/**
	 * Counter behind newMsgId; each request takes the next value.
	 */
	private int reqId;
	/**
	 * The id the proxy returned for StartSenderSt; it is given to ProxyStSender and sent again
	 * with CloseConnection.
	 */
	private int proxyConnectionId;
	/**
	 * Shared by the control requests and the receive loop; both lock on it, so a control request
	 * on it waits while run holds it.
	 */
	private CommonHttpInterface httpConnection;
	/**
	 * Stays empty until getSessionId first fills it from AuthenticationManager.
	 */
	private String sessionId = "";
	private MessageCallback listener;
	private ProxyStSender sender;
	
	public ProxyStManager() {
		isReceiverStarted = false;
		isSenderStarted = false;
		try {
			// Loaded by name through reflection; if loading fails, the exception is only printed
			// and httpConnection stays null.
			httpConnection = (CommonHttpInterface) Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the message instance used to encode requests.
	 */
	protected static NetworkMessage getNetworkMessageInstance(){
		return new NetworkMessageBin();
	}
	
	/**
	 * Receive loop started by startReceiver. It encodes one GetServiceMessageSt request up front
	 * and resends it whenever the inner loop breaks, so a timeout or a malformed message only
	 * costs a new HTTP request. The loop ends once isReceiverStarted is false: on stopReceiver, a
	 * proxy-reported expiry or failure, a missing connection or proxy URL, or an exception. Every
	 * one of these except stopReceiver reports a status to the listener.
	 */
	public void run(){
		String sessionID = "";
		try {
			sessionID = getSessionId();
		} catch (Exception e1) {
			// Without a session, nothing is sent; the listener gets ERR_CONNECTION_FAILED and the
			// thread ends.
			if(Log.DEBUG_MODE)LOG.error("Null sessionId");
			listener.connectionStatus(conn.getConnectionId(), CommunicationConstants.ERR_CONNECTION_FAILED, this);
			return;
		}

		//receive request
		NetworkMessage reqMess = getNetworkMessageInstance();
		reqMess.setMsgId(newMsgId());
		reqMess.setMsgOperation("GetServiceMessageSt");
		reqMess.setMsgType("MsgTypeRequest");
		reqMess.addPayload("sessionID", sessionID);
		reqMess.addPayload("receiverID", sourceId == null ? "" : sourceId.toString());	
		// Encoded once; each reopen writes these same bytes, with the same message id.
		byte[] reqEnc = reqMess.encode();
		
		// A single response object is reused for every decode in the loop.
		NetworkMessage respMess = getNetworkMessageInstance();
		try {
			receiving:
			while(isReceiverStarted){
				// The lock is held for the whole request, including the blocking reads, so other
				// users of httpConnection wait until the inner loop breaks back out here.
				synchronized(httpConnection) {
					try {
						// readMessageWithSize returns the buffer to keep, which replaces
						// respBuffer; a null return is handled like a decode failure below.
						DataBuffer respBuffer = new DataBuffer(new byte[200]);
						if (httpConnection != null && proxyUrl!=null) {
							// Each pass of the outer loop opens a fresh request on the shared
							// connection.
							httpConnection.open(proxyUrl,5000,45000);
							//send
							OutputStream os = httpConnection.getOs();
							os.write(reqEnc);
							// The output stream is closed before the input stream is fetched, so
							// the request is complete before reading starts.
							os.close();
							
							InputStream is = httpConnection.getIs();
							//keep tunnel open (request still used)
							while(isReceiverStarted){
								try {
									respBuffer = Methods.readMessageWithSize(is, respBuffer);
								}catch (InterruptedIOException e) {
									//exception will come from timeout value
									if(Log.DEBUG_MODE)LOG.warn(LOG_MSG_TIMEOUT);
									try {
										is.close();
									} catch (Exception e2) {}
									break;//from keepalive
								}
								if(respBuffer == null || !respMess.decode(respBuffer)){
									if(Log.DEBUG_MODE)LOG.error(LOG_MSG_PARSEFAIL);
									try {
										is.close();
									} catch (Exception e2) {}
									break;//from inner while (new request)
								}
								// A proxy exception carries a reason in payload 0 and an optional
								// numeric code in payload 1. If payload 0 is "RequestTimeout", the
								// code is skipped and the request is reissued. A missing payload 1
								// leaves the code at MSG_EXCEPTION_TIMEOUT, and a non-numeric one
								// turns it into MSG_EXCEPTION_FAIL.
								if(respMess.getMsgType().equals("MsgTypeException")){
									int errorCode = NetworkMessage.MSG_EXCEPTION_TIMEOUT;
									if(respMess.getPayload(0)!=null && respMess.getPayload(0).equals("RequestTimeout")){
										if(Log.DEBUG_MODE)LOG.warn(LOG_MSG_TIMEOUT);
										isReceiverStarted = true;//new request needed
										break;//from inner while (new request)
									}
									if(respMess.getPayload(1)!=null){
										try{
											errorCode = Integer.parseInt(respMess.getPayload(1));
										}catch(NumberFormatException x){
											errorCode = NetworkMessage.MSG_EXCEPTION_FAIL;
										}
									}
									// Each labeled continue jumps to the outer while test, leaving
									// both the inner loop and the synchronized block. With
									// isReceiverStarted cleared this ends run; otherwise the
									// request is sent again.
									switch (errorCode) {
									case NetworkMessage.MSG_EXCEPTION_EXPIRED:
										//session no longer valid on the proxy, warn engine and exit receiver
										if(Log.DEBUG_MODE)LOG.warn(LOG_MSG_EXPIRED);
										listener.connectionStatus(conn.getConnectionId(), CommunicationConstants.ERR_CONNECTION_EXPIRED, this);
										isReceiverStarted = false;
										continue receiving;
									case NetworkMessage.MSG_EXCEPTION_TIMEOUT:
										if(Log.DEBUG_MODE)LOG.warn(LOG_MSG_TIMEOUT);
										//send the request again
										continue receiving;
									default:
										if(Log.DEBUG_MODE)LOG.warn(LOG_MSG_RECFAIL);
										listener.connectionStatus(conn.getConnectionId(), CommunicationConstants.ERR_CONNECTION_INTERRUPTED, this);
										isReceiverStarted = false;
										continue receiving;
									}
								}
								// The listener receives the raw respBuffer rather than the decoded
								// respMess, with 0 in both leading arguments.
								listener.receivedMessage(0, 0, respBuffer);
							}
						}else{
							// With no connection object or no proxy URL, the thread reports
							// failure and leaves the outer loop at once.
							isReceiverStarted=false;
							listener.connectionStatus(conn.getConnectionId(), CommunicationConstants.ERR_CONNECTION_FAILED, this);
							break;
						} //end if
					} catch (IOException e) {
						// An I/O failure reports ERR_CONNECTION_INTERRUPTED and clears the flag,
						// so the outer loop ends on its next test.
						if(Log.DEBUG_MODE)LOG.error(LOG_MSG_COMFAIL);
						listener.connectionStatus(conn.getConnectionId(), CommunicationConstants.ERR_CONNECTION_INTERRUPTED, this);
						isReceiverStarted=false;
					}
				}//end synchronized
			} //end while
		} catch (Exception e) {
			// Any other exception also ends the thread, with ERR_CONNECTION_INTERRUPTED.
			if(Log.DEBUG_MODE)LOG.error(LOG_MSG_COMFAIL);
			listener.connectionStatus(conn.getConnectionId(), CommunicationConstants.ERR_CONNECTION_INTERRUPTED, this);
			isReceiverStarted=false;
		}
	}

	public int startSender(IBIURL sourceId, Connection conn, ResolvInfo[] receiverInfo, CommunicationOptions comOptions){
		// Only receiverInfo[0] is used; other entries are ignored.
		return startSender(sourceId, conn, receiverInfo[0], comOptions);
	}
	
	/**
	 * Returns 0 once the proxy accepts StartSenderSt with a non-negative connection id and a
	 * ProxyStSender is built; otherwise it returns an error constant. The order is: parameter
	 * checks, proxy address from receiverInfo, session, request, then parsing payload 0.
	 */
	public int startSender(IBIURL sourceId, Connection conn, ResolvInfo receiverInfo, CommunicationOptions comOptions) {
		this.sourceId = sourceId;
		if(isSenderStarted || isReceiverStarted) return CommunicationConstants.ERR_ALREADY_CONNECTED;
		if(sourceId==null)return CommunicationConstants.ERR_INVALID_PARAMETER;
		if(receiverInfo==null) return CommunicationConstants.ERR_DISCOVERY_FAILED;
		
		this.conn = conn;
		this.conn.setOptions((CommunicationOptions) comOptions.clone());
		proxyUrl = receiverInfo.getProxyAddress();
		
		// An empty or missing proxy address fails before any session lookup or request.
		if(proxyUrl==null || proxyUrl.equalsIgnoreCase("")){
			if(Log.DEBUG_MODE)LOG.warn(new StringBuffer("invalid proxy url: ").append(proxyUrl).toString());
			return CommunicationConstants.ERR_OPERATION_FAILED;				
		}
		String sessionId="";
		try {
			sessionId = getSessionId();
		} catch (Exception e1) {
			if(Log.DEBUG_MODE)LOG.warn("Null sessionId");
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}

		//send start request
		NetworkMessage mess;
		mess = getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StartSenderSt");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("sourceId", sourceId.toString());
		NetworkMessage resp = sendRequest(mess);
		if (resp == null || resp.getMsgType().equals("MsgTypeException")) {
			if(Log.DEBUG_MODE)LOG.warn(new StringBuffer("Client start response fail: ").append(resp).toString());
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		
		// Payload 0 holds the proxy connection id, and a non-number counts as failure. Example:
		// "7" sets proxyConnectionId to 7, which is passed to ProxyStSender as "7".
		int statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		try {
			statusCode = Integer.parseInt(resp.getPayload(0));
		} catch (NumberFormatException e) {
			if(Log.DEBUG_MODE)LOG.warn(new StringBuffer("Client start exception: ").append(e.getMessage()).toString());
			statusCode = CommunicationConstants.ERR_OPERATION_FAILED;		
		}
		// response code
		if (statusCode >= 0) {
			// The flag is set before the sender is built and reset if construction throws, so it
			// stays true only when a sender exists.
			isSenderStarted = true;
			proxyConnectionId = statusCode;
			try {
				sender = new ProxyStSender(proxyUrl, sessionId, Integer.toString(proxyConnectionId));
			} catch (ConnectionFailedException e) {
				if(Log.DEBUG_MODE)LOG.warn(new StringBuffer("Client start exception: ").append(e.getMessage()).toString());
				isSenderStarted = false;
				return CommunicationConstants.ERR_OPERATION_FAILED;
			}
			return 0;
		}
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}

	/**
	 * Registers this instance with the proxy as a receiver. On a non-negative code it starts the
	 * thread that runs run and returns that code unchanged, not 0. The start flags, the connection
	 * and the listener must be set, or an error constant is returned.
	 */
	public int startReceiver(MessageCallback conListen, Connection conn, CommunicationOptions options) {
		if(isReceiverStarted || isSenderStarted) return CommunicationConstants.ERR_OPERATION_FAILED;
		if( conn==null || conListen==null ) return CommunicationConstants.ERR_INVALID_PARAMETER;
		
		this.listener = conListen;
		this.conn = conn;
		this.proxyUrl = conn.getResolvInfo().getProxyAddress();
		this.sourceId = conn.getSourceId();

		String sessionId="";
		try {
			sessionId = getSessionId();
		} catch (Exception e) {
			if(Log.DEBUG_MODE)LOG.warn("Null sessionId");
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}

		NetworkMessage mess = getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StartReceiverSt");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("senderId", sourceId == null ? "" : sourceId.toString());
		mess.addPayload("isAuthenticated",Boolean.toString(options.isAuthenticated()));
		// Receivers always ask the proxy not to keep messages; authentication and forced new
		// tunnel come from the options.
		mess.addPayload("isKeepMessages","false");
		mess.addPayload("isForceNewTunnel",Boolean.toString(options.isForceNewTunnel()));
		
		NetworkMessage resp = sendRequest(mess);
		if (resp == null || resp.getMsgType().equals("MsgTypeException")) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		int returnCode = Integer.parseInt(resp.getPayload(0));
		if (returnCode >= 0) {
			// Set before start() so that run's while test passes on its first check.
			isReceiverStarted = true;
			start();
			return returnCode;
		}
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}
	

	private String newMsgId() {
		// Ids count up per instance: REQID_0, then REQID_1, and so on.
		return new StringBuffer("REQID_").append(reqId++).toString();
	}

	public int sendData(DataBuffer message) {
		// Works only after startSender has built a sender; a missing sender or a
		// ConnectionFailedException from it gives ERR_OPERATION_FAILED.
		if(sender==null)return CommunicationConstants.ERR_OPERATION_FAILED;
		try {
			sender.sendData(message);
		} catch (ConnectionFailedException e) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		return 0;
	}


	public void terminate() {
		// Only one side can be running at a time, so at most one of these stop calls does any
		// work.
		if(isReceiverStarted) stopReceiver();
		if(isSenderStarted) stopSender();
	}

	/**
	 * Capability flags: a one-way link, blocking and multicast-capable; the two sync calls below
	 * always throw, because replies cannot come back over it.
	 */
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
		return true;
	}

	public boolean isMulticast() {
		return true;
	}
	
	/* Private */

	/**
	 * It sends a request to the proxy URL
	 * and returns the response, or null on failure.
	 * 
	 * For performance, if request fails, it does not insist.
	 */
	private byte[] sendRequest(byte[] request, CommonHttpInterface conn) {
		// Locks the connection object passed in, so calls on the shared httpConnection queue
		// behind the receive loop, while stopReceiver's private object does not.
		synchronized(conn) {
		try {
			conn.open(proxyUrl);
			OutputStream os = conn.getOs();
			os.write(request);
			os.close();

			InputStream is = conn.getIs();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n = -1;
			// Reads until end of stream, so the whole response body is buffered before it returns.
			while ((n = is.read(buf)) >= 0) {
				baos.write(buf, 0, n);
			}
			is.close();
			return baos.toByteArray();
		} catch (Exception e) {
			// Any failure, including one during a partial read, discards the data and closes the
			// connection; callers get null.
			if(conn!=null) try {conn.close();} catch (IOException e1) {}
			return null;
		} 
		}
	}

	private static String getCurrentSessionId(String sessionKey) throws ConnectionFailedException {
		// Sessions are keyed by proxy URL; a null result from AuthenticationManager is only logged
		// here and returned.
		String newSession = AuthenticationManager.getInstance().getSessionID(sessionKey, new NetworkMessageBin());
		if(newSession==null && Log.DEBUG_MODE)LOG.warn(new StringBuffer("cannot create new session for ").append(sessionKey).toString());
		return newSession;
	}


	 /**
	  * Synchronized so that concurrent first calls fetch the session only once. If
	  * getCurrentSessionId returns null, that null is stored and later calls throw from length();
	  * callers catch it as a generic Exception and log "Null sessionId".
	  */
	 public synchronized String getSessionId() throws Exception{
		if (sessionId.length()== 0) {
			sessionId = getCurrentSessionId(proxyUrl);			
		}
		return sessionId;
	}
	/**
	 * Sends given mess to the proxy-url
	 * and returns response.
	 * 
	 * If it fails, it creates a new exception message.
	 */
	public NetworkMessage sendRequest(NetworkMessage mess){
		return sendRequest(mess, httpConnection);
	}
	
	public NetworkMessage sendRequest(NetworkMessage mess, CommonHttpInterface conn){
		// Never returns null: a transport failure and an undecodable reply both become a
		// MsgTypeException message from createMsgExpForRequestMsg, so callers detect failure by
		// message type.
		byte[] respData = sendRequest(mess.encode(), conn);
		if (respData == null) {
			return createMsgExpForRequestMsg(mess); 
		}
		NetworkMessage resp = getNetworkMessageInstance();
		if (resp.decode(respData)) {
			return (resp);
		} else {
			return createMsgExpForRequestMsg(mess); 
		}
	}

	/**
	 *  Can only be invoked on sender connections. It asks another
	 *  receiver to connect the sender of the original connection.
	 */
	public int addMulticastReceiver( ResolvInfo receiverInfo, CommunicationOptions comOptions) {

		NetworkMessage mess;
		// Works on the sender side only. The new receiver is named by its IBI URL string and tied
		// to the sender's proxy connection id; the result is payload 0 parsed as an int, or
		// ERR_OPERATION_FAILED.
		if (!isSenderStarted) return CommunicationConstants.ERR_OPERATION_FAILED;
		if (conn == null ) return CommunicationConstants.ERR_OPERATION_FAILED;
		String sessionId="";
		try {
			sessionId = getSessionId();
		} catch (Exception e1) {
			if(Log.DEBUG_MODE)LOG.warn("Null sessionId");
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		mess = getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("AddReceiverSt");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("proxyConnectionId", sender.getProxyConnectionId());
		mess.addPayload("sourceId", conn.getSourceId().toString());
		mess.addPayload("destinationId", receiverInfo.getIbiurlStr());
		NetworkMessage resp = sendRequest(mess);
		if (resp == null || resp.getMsgType().equals("MsgTypeException")) {
			if(Log.DEBUG_MODE)LOG.warn(new StringBuffer("Client start response fail: ").append(resp).toString());
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
			
		int statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		try {
			statusCode = Integer.parseInt(resp.getPayload(0));
		} catch (NumberFormatException e) {
			if(Log.DEBUG_MODE)LOG.warn(new StringBuffer("Client start exception: ").append(e.getMessage()).toString());
			statusCode = CommunicationConstants.ERR_OPERATION_FAILED;		
		}
		return statusCode;
	}
	
	

	/*
	 * Sender stop.
	 */
	private int stopSender() {
		// Local state is cleared and the sender stopped first, so this side counts as stopped even
		// if the session lookup or the CloseConnection request fails.
		isSenderStarted = false;
		sender.terminate();
		String sessionId;
		try {
			sessionId = getSessionId();
		} catch (Exception e) {
			if(Log.DEBUG_MODE)LOG.warn("Null sessionId");
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		//send close request
		NetworkMessage mess = getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("CloseConnection");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("proxyConnectionId", Integer
				.toString(proxyConnectionId));

		NetworkMessage resp = sendRequest(mess);
		if (resp == null || resp.getMsgType().equals("MsgTypeException")) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		int statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		try {
			statusCode = Integer.parseInt(resp.getPayload(0));
		} catch (Exception e) {// no status code,
			statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		}
		return statusCode;
	}

	/*
	 * Close receiver.
	 */
	private int stopReceiver() {
		// The flag is cleared and the thread interrupted first so that run stops looping; run may
		// still hold httpConnection, which is why the stop request below goes over a separate HTTP
		// object.
		isReceiverStarted = false;
		try{interrupt();}catch(Exception e){}
		String sessionId;
		try {
			sessionId = getSessionId();
		} catch (Exception e) {
			if(Log.DEBUG_MODE)LOG.warn("Null sessionId");
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		

		// try to open a new connection because the current one might be currently busy
		CommonHttpInterface auxhttpConnection = null;
		try {
			// Created the same way as in the constructor; if loading fails, the method returns
			// ERR_OPERATION_FAILED without telling the proxy.
			auxhttpConnection = (CommonHttpInterface) Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();
		} catch (Exception e) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		
		String receiverId = conn.getSourceId() == null ? "" : conn.getSourceId().toString();
		
		//send stop request
		NetworkMessage mess = getNetworkMessageInstance();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StopReceiver");
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("sourceId", receiverId);
		mess.addPayload("keepMsg", "false");
		
		NetworkMessage resp = sendRequest(mess,auxhttpConnection);
		try {
			// Closed right after the request whatever the outcome, since this object serves only
			// this one request.
			auxhttpConnection.close();
		} catch (IOException e) {
		}

		if (resp == null || resp.getMsgType().equals("MsgTypeException")) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		int statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		try {
			statusCode = Integer.parseInt(resp.getPayload(0));
		} catch (NumberFormatException e) {
			statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		}
		return statusCode;

	}


	/**
	 * This and the two unicast add methods do nothing and report 0.
	 */
	public int addMulticastReceivers(ResolvInfo[] recv,CommunicationOptions comOptions) {
		return 0;
	}

	public int addUnicastReceiver(ResolvInfo receiverInfo, CommunicationOptions comOptions) {
		return 0;
	}

	public int addUnicastReceivers(ResolvInfo[] receiverInfo, CommunicationOptions comOptions) {
		return 0;
	}
	
	/**
	 * Builds a MsgTypeException reply locally that matches the request's encoding, operation and
	 * id, with the reason in a single unnamed payload; callers handle it like any exception from
	 * the proxy.
	 */
	public NetworkMessage createMsgExpForRequestMsg(NetworkMessage msg) {
		NetworkMessage exMsg;
		if (msg instanceof NetworkMessageBin) {
			exMsg = new NetworkMessageBin();
		} else {
			exMsg = new NetworkMessageXml();
		}
		exMsg.setMsgType("MsgTypeException");
		exMsg.setMsgOperation(msg.getMsgOperation());
		exMsg.setMsgId(msg.getMsgId());
		exMsg.addPayload(null, "Proxy connection closed");
		return exMsg;
	}

	
}
