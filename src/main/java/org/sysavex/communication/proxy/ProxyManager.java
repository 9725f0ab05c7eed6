/*
 * Routes messages through proxy servlets using XML request and response messages, in one of two
 * roles per instance. As a multicast sender it groups receivers by their proxy address and opens
 * one connection on each proxy with an "OpenConnection" request. It keeps the id each proxy
 * returns, and uses that id later for "AddReceiver", "SendData" and "CloseConnection". As a
 * unicast receiver it registers with "StartReceiverMux" and keeps the returned key. It then
 * installs itself as callback on a ProxyConnection, forwarding received messages and status
 * changes to the caller's callback. Sender state lives in the proxy-keyed maps and list, receiver
 * state in single fields, and sendData needs one role to be started first.
 */
package org.sysavex.communication.proxy;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.communication.common.CommunicationOptions;
import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.communication.common.Connection;
import org.sysavex.communication.common.MessageCallback;
import org.sysavex.communication.common.PluginInterface;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

/**
 * Proxy manager plugin.
 * 
 * It connects and sends the requests to a proxy servlet.
 * 
 * It can be used as: - Multicast sender: 1 to N dest - Unicast receiver:
 * <receiver>@<proxy-server>
 */

public class ProxyManager implements PluginInterface, MessageCallback {
	// logs
	private static IbiLoggerInterface LOG = Log.getLog(ProxyManager.class.getName());
	// sender ID
	private IBIURL sourceId;
	// map of proxy_url -> proxy_connectionId
	private Hashtable proxyConnectionsId = new Hashtable();
	// map of proxy_url -> ProxyConnection 
	private Hashtable proxyConns = new Hashtable();
	// list of proxy URLs
	private Vector proxyURLs = new Vector();
	// is the multicast sender started
	private boolean isSenderStarted;
	
	// the receiver connection
	private Connection connection;
	// proxy address
	private String proxyUrl;
	// the connection with the proxy
	private ProxyConnection proxyConn; 
	//key to the proxy connection
	private String proxyRecvKey;
	// an ID of the request, used to follow the exchange
	private int reqId = 0;
	// is the multicast receiver started
	private boolean isReceiverStarted;
	// the callback where to receive the messages
	private MessageCallback receiverCallback; 

	/**
	 * Creates a new proxy manager.
	 */
	public ProxyManager() {
		// Both flags start false; startSender and startReceiver each refuse to run when either
		// flag is set, so one instance only ever holds one role.
		isReceiverStarted = false;
		isSenderStarted = false;
	}
	
	// ****************************  MULTICAST SENDER  ****************************************************************
	// open a connection on each receiver's proxy and register the receivers there
	public int startSender(IBIURL src, Connection conn, ResolvInfo[] receivers, CommunicationOptions options) {
		// Stored before the checks below, so a refused start still overwrites it;
		// addMulticastReceivers later uses it as the sourceId of new "OpenConnection" requests.
		sourceId = src;
		// already started??
		if (isSenderStarted || isReceiverStarted) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (receivers == null || receivers.length == 0 || (sourceId == null)) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}

		// collect the proxy URLs of the receivers
		for(int i = 0; i < receivers.length; i++) {
			ResolvInfo receiver = receivers[i];
			// Vector.contains compares with equals, so receivers sharing a proxy add it once:
			// receivers A@p1, B@p1, C@p2 give proxyURLs [p1, p2] and two requests.
			if (!proxyURLs.contains(receiver.getProxyAddress())) {
				proxyURLs.addElement(receiver.getProxyAddress());
			}
		}
		if (proxyURLs.size() == 0) {
			return CommunicationConstants.ERR_DISCOVERY_FAILED;
		}
		// send the info
		int statusCode = CommunicationConstants.ERR_OPERATION_FAILED;		
		// statusCode starts at ERR_OPERATION_FAILED and climbs to the largest per-proxy result, so
		// a single proxy that answers with a non-negative value is enough for the whole start to
		// succeed.
		Enumeration proxyUrls = proxyURLs.elements();
		while(proxyUrls.hasMoreElements()){
			Object proxyUrl1 = proxyUrls.nextElement();
			String proxyUrl = (String) proxyUrl1;
			int localStatusCode = 0;
			// A null or empty address only marks this proxy as failed; no request is sent and the
			// loop moves on to the next proxy.
			if (proxyUrl==null || proxyUrl.equalsIgnoreCase("")) {
				if (Log.DEBUG_MODE) {
					LOG.warn("invalid proxy url: "+ proxyUrl);
				}
				localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
			} 
			// send the message to the servlet
			if (localStatusCode == 0) {
				NetworkMessage resp = null;
				boolean ok = false;
				//send request for receiver
				try {
					// The connection is cached under its URL so addMulticastReceivers, sendData
					// and stopSender reuse the same ProxyConnection later.
					ProxyConnection proxyConn = ProxyConnection.getInstance(proxyUrl);
					proxyConns.put(proxyUrl, proxyConn);
					String sessionId;
					try {
						// Any failure getting the session returns at once, skipping the remaining
						// proxies and leaving isSenderStarted false even when earlier proxies
						// already opened connections.
						sessionId = proxyConn.getSessionId();
					} catch (Exception e) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Invalid sessionId");
						}
						return CommunicationConstants.ERR_OPERATION_FAILED;
					}
					if (sessionId == null) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Invalid sessionId: " + sessionId);
						}
						return CommunicationConstants.ERR_OPERATION_FAILED;
					}
					// The request carries sessionId and sourceId, then one unnamed payload per
					// receiver whose proxy address equals this proxy, using the same string
					// equality as the grouping above.
					NetworkMessage mess = new NetworkMessageXml();
					mess.setMsgId(newMsgId());
					mess.setMsgOperation("OpenConnection");
					mess.setMsgType("MsgTypeRequest");
					mess.addPayload("sessionId", sessionId);
					mess.addPayload("sourceId", src.toString());
					// add the receiver that have the same proxy url
					for(int j = 0; j < receivers.length; j++) {
						ResolvInfo receiver = receivers[j];
						if (receiver.getProxyAddress().equals(proxyUrl)) {
							mess.addPayload(null, receiver.getIbiurlStr());
						}
					}
					resp = new NetworkMessageXml();
					// sendRequest fills resp and reports transport success in its return value.
					ok = proxyConn.sendRequest(mess, resp);
				} catch (InvalidParameterException e) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Could not create a ProxyConnection to: " + proxyUrl);
					}
					localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
				}
				// This also catches the getInstance failure path, because ok is still false there.
				if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException")) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Client start response fail: " + resp);
					}
					localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
				}
				if (localStatusCode == 0) {
					try { 
						// The first payload is the proxy's answer: a non-negative value is the
						// connection id on that proxy, anything else is an error code.
						localStatusCode = Integer.parseInt(resp.getPayload(0)); 
					} catch (Exception e) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Client start exception: " + e.getMessage());
						}
						localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED; 
					} 
					if (localStatusCode >= 0) { 
						// Only non-negative answers are kept; stopSender later skips proxies with
						// no id stored here.
						proxyConnectionsId.put(proxyUrl, new Integer(localStatusCode)); 
					} 
					// Keeps the maximum: if p1 answers 5 and p2 fails, statusCode ends at 5, which
					// the block below turns into 0.
					if (statusCode < localStatusCode) {
						statusCode = localStatusCode;
					}
				}
			}					
		}
		// The caller gets 0 rather than any connection id; the ids stay per proxy in
		// proxyConnectionsId.
		if (statusCode >= 0) {
			isSenderStarted = true;
			statusCode = 0;
		}
		return statusCode;
	}

	// add 1 dest receiver
	public int startSender(IBIURL src, Connection conn, ResolvInfo receiver, CommunicationOptions options) {
		// A single receiver is wrapped into a one-element array, so every check and state change
		// is the array version's.
		ResolvInfo[] receivers = new ResolvInfo[1];
		receivers[0] = receiver;
		return startSender(src, conn, receivers, options);
	}
	
	// external command to add one or more receivers to a sender
	public int addMulticastReceivers(ResolvInfo[] receivers, CommunicationOptions options) {
		//send the info to the proxy
		if (!isSenderStarted) {
			// Needs a successful startSender, because new receivers join its connections and reuse
			// its sourceId.
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (receivers == null || receivers.length == 0) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		// collect the proxy URLs of the new receivers
		for(int i = 0; i < receivers.length; i++) {
			// New proxies are appended to the same list, so the loop below contacts every known
			// proxy; one with none of the new receivers gets a request that carries only its ids.
			ResolvInfo receiver = receivers[i];			
			if (!proxyURLs.contains(receiver.getProxyAddress())) {
				proxyURLs.addElement(receiver.getProxyAddress());
			}
		}
		if (proxyURLs.size() == 0) {
			return CommunicationConstants.ERR_DISCOVERY_FAILED;
		}
		// send the info
		int statusCode = CommunicationConstants.ERR_OPERATION_FAILED;	
		Enumeration proxyUrls = proxyURLs.elements();
		while(proxyUrls.hasMoreElements()){
			Object proxyUrl1 = proxyUrls.nextElement();
			String proxyUrl = (String) proxyUrl1;
			int localStatusCode = 0;
			if (proxyUrl == null || proxyUrl.equalsIgnoreCase("")) {
				if (Log.DEBUG_MODE) {
					LOG.warn("invalid proxy url: "+ proxyUrl);
				}
				localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
			} 
			// the id of the open connection
			Integer connectionId = (Integer) proxyConnectionsId.get(proxyUrl);
			// send the message to the servlet
			if (localStatusCode == 0) {
				NetworkMessage resp = null;
				boolean ok = false;
				//send request for new receiver
				try {
					ProxyConnection proxyConn = (ProxyConnection) proxyConns.get(proxyUrl);
					// no connection to this proxy yet, create one
					if (proxyConn == null) {
						// A proxy seen here for the first time gets its own cached
						// ProxyConnection, just as in startSender.
						proxyConn = ProxyConnection.getInstance(proxyUrl);
						proxyConns.put(proxyUrl, proxyConn);
					}					
					String sessionId;
					try {
						sessionId = proxyConn.getSessionId();
					} catch (Exception e) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Invalid sessionId");
						}
						return CommunicationConstants.ERR_OPERATION_FAILED;
					}
					if (sessionId == null) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Invalid sessionId: " + sessionId);
						}
						return CommunicationConstants.ERR_OPERATION_FAILED;
					}
					NetworkMessage mess = new NetworkMessageXml();
					mess.setMsgId(newMsgId());
					// An existing connection gets "AddReceiver" with its connectionId; a new proxy
					// gets "OpenConnection" with the sourceId saved at start.
					if (connectionId != null) {
						mess.setMsgOperation("AddReceiver");
					} else {
						mess.setMsgOperation("OpenConnection");
					}
					mess.setMsgType("MsgTypeRequest");
					mess.addPayload("sessionId", sessionId);
					if (connectionId != null) {
						mess.addPayload("connectionId", String.valueOf(connectionId));
					} else {
						mess.addPayload("sourceId", sourceId.toString());
					}
					//add the receiver that have the same proxy url
					for(int j = 0; j < receivers.length; j++) {
						ResolvInfo receiver = receivers[j];
						if (receiver.getProxyAddress().equals(proxyUrl)) {
							mess.addPayload(null, receiver.getIbiurlStr());
						}
					}
					resp = new NetworkMessageXml();
					ok = proxyConn.sendRequest(mess, resp);
				} catch (InvalidParameterException e) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Could not create a ProxyConnection to: " + proxyUrl);
					}
					localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
				}
				if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException")) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Client start response fail: " + resp);
					}
					localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
				}
				if (localStatusCode == 0) {
					try { 
						localStatusCode = Integer.parseInt(resp.getPayload(0)); 
					} catch (Exception e) {
						if (Log.DEBUG_MODE) {
							LOG.warn("Client start exception: " + e.getMessage());
						}
						localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED; 
					} 
					if (localStatusCode >= 0) { 
						// a newly opened connection returns its id
						if (connectionId == null) {
							// Only a newly opened connection returns an id worth storing; for
							// "AddReceiver" the answer is just a status and the stored id stays.
							proxyConnectionsId.put(proxyUrl, new Integer(localStatusCode)); 
						}
					} 
					// Any answer above the running status resets it to 0, so the call returns 0
					// once one proxy answers above ERR_OPERATION_FAILED, and that value if none
					// does.
					if (statusCode < localStatusCode) {
						statusCode = 0;
					}
				}
			}					
		}
		if (statusCode == 0) {
			isSenderStarted = true;
			statusCode = 0;
		}
		return statusCode;
	}
	
	public int addMulticastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		// Rejected here because the array version calls getProxyAddress on each element.
		if (receiver == null) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		ResolvInfo[] receivers = {receiver};
		return addMulticastReceivers(receivers, options);
	}

	public boolean isMulticast() {
		return true;
	}

	public boolean isBlocking() {
		return true;
	}

	/**
	 * Closes the connection on each proxy in proxyURLs, using the cached ProxyConnection and the
	 * id that proxy returned when it was opened.
	 */
	private int stopSender() {
		if (!isSenderStarted) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		// send request close connection for each open connection
		int statusCode = 0;
		Enumeration proxyUrls = proxyURLs.elements();
		while(proxyUrls.hasMoreElements()){
			Object proxyUrl1 = proxyUrls.nextElement();
			String proxyUrl = (String) proxyUrl1;
			int localStatusCode = 0;
			ProxyConnection proxyConn = (ProxyConnection) proxyConns.get(proxyUrl);
			String sessionId;
			try {
				sessionId = proxyConn.getSessionId();
			} catch (Exception e) {
				if (Log.DEBUG_MODE) {
					LOG.warn("Invalid sessionId");
				}
				return CommunicationConstants.ERR_OPERATION_FAILED;
			}
			// no connection was opened on a proxy that failed at start
			if (sessionId == null || proxyConnectionsId.get(proxyUrl) == null) {
				localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
			}
			if (localStatusCode == 0) {
				NetworkMessage mess = new NetworkMessageXml();
				mess.setMsgId(newMsgId());
				mess.setMsgOperation("CloseConnection");
				mess.setMsgType("MsgTypeRequest");
				int proxyConnectionId = ((Integer) proxyConnectionsId.get(proxyUrl)).intValue();
				mess.addPayload("sessionId", sessionId);
				mess.addPayload("proxyConnectionId", proxyConnectionId + "");
				NetworkMessage resp = new NetworkMessageXml();
				boolean ok  = proxyConn.sendRequest(mess, resp);
				if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException")) {
					// A transport failure or an exception reply returns at once, so proxies later
					// in the list get no "CloseConnection".
					return CommunicationConstants.ERR_OPERATION_FAILED;
				}
				localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
				try { 
					localStatusCode = Integer.parseInt(resp.getPayload(0));
				} catch (Exception e) {
					localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED; 
				} 
			}
			// Success leaves statusCode at 0; otherwise the last negative result seen is the one
			// returned.
			if (localStatusCode < 0) {
				statusCode = localStatusCode;
			}
		}
		return statusCode;
	}
	
	// ****************************  UNICAST RECEIVER  ****************************************************************
	// receiver connect to the proxy and get the messages
	public int startReceiver(MessageCallback cb, Connection conn, CommunicationOptions options) {
		// Receiver and sender roles exclude each other, so either flag blocks a new start.
		if (isReceiverStarted || isSenderStarted) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (conn == null) {
			return CommunicationConstants.ERR_INVALID_PARAMETER;
		}
		connection = conn;
		// The proxy address comes from the connection's own ResolvInfo.
		proxyUrl = connection.getResolvInfo().getProxyAddress();
		// Registration goes through a ServletConnection; later traffic uses a ProxyConnection,
		// possibly on another URL that the reply names.
		ServletConnection servletConnection = new ServletConnection(proxyUrl);
		String sessionId;
		try {
			sessionId = servletConnection.getSessionId();
		} catch (Exception e) {
			if (Log.DEBUG_MODE) {
				LOG.warn("Invalid sessionId: ");
			}
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (sessionId == null) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		
		// ** START proxy connection		
		receiverCallback = cb;
		//register to the proxy server			
		NetworkMessage mess = new NetworkMessageXml();
		// Each request gets a fresh "REQID_n" id from newMsgId.
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StartReceiverMux");	
		mess.setMsgType("MsgTypeRequest");
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("sourceId", conn.getSourceId().toString());
		// options must be non-null here; its flags travel as "true" or "false" strings.
		mess.addPayload("isAuthenticated", options.isAuthenticated()+"");
		mess.addPayload("isKeepMessages", options.isKeepMessages()+"");
		mess.addPayload("isForceNewTunnel", options.isForceNewTunnel()+"");
		NetworkMessage resp = new NetworkMessageXml();
		boolean ok  = servletConnection.sendRequest(mess, resp);
		// start the tunnel to the specified receiver
		if (ok && resp != null && !resp.getMsgType().equals("MsgTypeException")) {
			// This parse has no try around it, so a non-numeric first payload ends the method with
			// a NumberFormatException.
			int returnCode = Integer.parseInt(resp.getPayload(0));
			if (returnCode >= 0) {
				// The flag is set as soon as the proxy accepts, before the key and callback steps
				// below.
				isReceiverStarted = true;
				
				try { 
					// read the connection key
					proxyRecvKey = resp.getPayload(1);
					// check if a load balanzer server exist
					String lbServletURL = resp.getPayload("ServletURL");
					// A "ServletURL" payload moves all later traffic to that URL, and the
					// connection's ResolvInfo is rewritten so it reports the new address.
					if (lbServletURL != null) {
						proxyUrl = lbServletURL;
						conn.getResolvInfo().setProxyAddress(proxyUrl);
					}
					// get the connection towards this proxy
					try {
						// getInstance is keyed by URL, so this may be a connection other code
						// already shares.
						proxyConn = ProxyConnection.getInstance(proxyUrl);
					} catch (InvalidParameterException e) {
						return CommunicationConstants.ERR_OPERATION_FAILED;
					}
					// register the receiver callback on the proxy connection
					proxyConn.addReceiverCallback(conn.getSourceId(), this, proxyRecvKey);
				} catch (InvalidParameterException e) {
					return CommunicationConstants.ERR_OPERATION_FAILED;
				}
				
				// The proxy's non-negative code goes back to the caller unchanged.
				return returnCode;
			} 
		} 
		// Reached on a transport failure, an exception reply or a negative code.
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}

	private int stopReceiver() {		
		// Only valid in receiver role, and only after startReceiver stored the key.
		if (!isReceiverStarted || isSenderStarted) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (proxyRecvKey == null) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		String sessionId;
		try {
			sessionId = proxyConn.getSessionId();
		} catch (Exception e) {
			if (Log.DEBUG_MODE) {
				LOG.warn("Invalid sessionId");
			}
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		if (sessionId == null) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		String receiverId = connection.getSourceId().toString();
		// remove the receiver from the Proxy Connection
		proxyConn.removeReceiver(receiverId);
		// send request for stop the receiver
		NetworkMessage mess = new NetworkMessageXml();
		mess.setMsgId(newMsgId());
		mess.setMsgOperation("StopReceiverMux");
		mess.setMsgType("MsgTypeRequest");	
		mess.addPayload("sessionId", sessionId);
		mess.addPayload("sourceId", receiverId);
		// The key returned at start identifies this receiver's tunnel on the proxy.
		mess.addPayload("proxyConnKey", proxyRecvKey);	
		NetworkMessage resp = new NetworkMessageXml();
		boolean ok  = proxyConn.sendRequest(mess, resp);
		if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException")) {
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}
		int statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		try {
			// Only NumberFormatException is caught; the reply's first payload is the status
			// returned.
			statusCode = Integer.parseInt(resp.getPayload(0));
		} catch (NumberFormatException e) {
			statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		} 
		return statusCode;
	}

	// send the data through each proxy connection
	public int sendData(DataBuffer msg) {		
		// Either role may send; with neither started nothing is contacted.
		if (!isReceiverStarted && !isSenderStarted) {
			if (Log.DEBUG_MODE) {
				LOG.warn("sending data but sender/receiver not started");
			}
			return CommunicationConstants.ERR_OPERATION_FAILED;
		}	
		// for each receiver send the data
		int statusCode = CommunicationConstants.ERR_OPERATION_FAILED;
		// Visits the proxies cached in proxyConns, which startSender and addMulticastReceivers
		// fill.
		Enumeration proxyUrls = proxyConns.keys();
		while(proxyUrls.hasMoreElements()){
			Object proxyUrl1 = proxyUrls.nextElement();
			String proxyUrl = (String) proxyUrl1;
			int localStatusCode = 0;
			try {
				ProxyConnection proxyConn = (ProxyConnection) proxyConns.get(proxyUrl);
				String sessionId;
				try {
					// A session failure on one proxy returns at once, skipping the rest.
					sessionId = proxyConn.getSessionId();
				} catch (Exception e) {
					if (Log.DEBUG_MODE) {
						LOG.warn("Invalid sessionId");
					}
					return CommunicationConstants.ERR_OPERATION_FAILED;
				}
				if (sessionId == null) {
					if (Log.DEBUG_MODE) {
						LOG.warn("sending data to invalid session");
					}
					localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
				}
				if (localStatusCode == 0) {
					NetworkMessage mess = new NetworkMessageXml();
					mess.setMsgId(newMsgId());
					mess.setMsgOperation("SendData");
					mess.setMsgType("MsgTypeResponse");
					mess.addPayload("sessionID", sessionId);
					// Carries the connection id this proxy returned at "OpenConnection".
					mess.addPayload("proxyConnectionId", proxyConnectionsId.get(proxyUrl)+"");
					// Java guarantees UTF-8 support, so the encoding catch below does not trigger
					// in practice.
					mess.addPayload("contentMsgStr", new String(msg.toArray(), "UTF-8"));
					NetworkMessage resp = new NetworkMessageXml();
					boolean ok = proxyConn.sendRequest(mess, resp);
					localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
					if (!ok || resp == null || resp.getMsgType().equals("MsgTypeException")) {
						if (Log.DEBUG_MODE) {
							LOG.warn("send data completed but failed, resp is null ? " + resp);
						}
					} else {	
						// This parse sits outside any NumberFormatException handler, so a
						// non-numeric reply throws out of sendData.
						localStatusCode = Integer.parseInt(resp.getPayload(0));
						if (localStatusCode < 0) {
							if (Log.DEBUG_MODE) {
								LOG.warn("send data completed but failed, resp is null ? " + resp);
							}
						}						
					}					
				}
			} catch (UnsupportedEncodingException e) {
				if (Log.DEBUG_MODE) {
					LOG.warn("send data encoding failed");
				}
				localStatusCode = CommunicationConstants.ERR_OPERATION_FAILED;
			}	
			// Success on any proxy makes the overall result 0: if three proxies answer -1, 0 and
			// -1, the call returns 0.
			if (localStatusCode >= 0) {
				statusCode = 0;
			}
		}
		return statusCode;
	}
	
	//********************************** MANAGEMENT METHODS ****************************************
	
	// disposing method: close all connections or sessions
	public synchronized void terminate() {
		// Both stops run; the one not matching the current role returns failure, and terminate
		// ignores both results.
		stopReceiver();
		stopSender();
	}
	
	private String newMsgId() {
		// Ids are per instance and count up from 0: "REQID_0", "REQID_1", and so on.
		String idStr = new StringBuffer("REQID_").append(reqId++).toString();
		return idStr;
	}
	
	//********************************** MESSAGE CALLBACK ****************************************

	public void connectionStatus(int connectionId, int statusCode, PluginInterface plugin){
		// Events from the ProxyConnection go to the callback given to startReceiver, with this
		// plugin passed in place of the plugin argument.
		receiverCallback.connectionStatus(connectionId, statusCode, this);
	}

	public void receivedMessage(int connectionId, int statusCode, DataBuffer msg) {
		receiverCallback.receivedMessage(connectionId, statusCode, msg);
	}
	
	/**
	 * The simplex plugin has no reply path, so both synchronous send methods below always throw.
	 */
	public boolean isDuplex() {
		return false;
	}

	public int addUnicastReceiver(ResolvInfo receiver, CommunicationOptions options) {
		// Returns 0 without contacting any proxy, while the array version always reports failure.
		return 0;
	}

	public int addUnicastReceivers(ResolvInfo[] receivers, CommunicationOptions options) {
		return CommunicationConstants.ERR_OPERATION_FAILED;
	}

	public DataBuffer sendSyncRequest(DataBuffer msg) throws ConnectionFailedException {
		throw new ConnectionFailedException("Sync message over simplex connection!");
	}

	public int sendSyncResponse(DataBuffer msg, int reqId) throws ConnectionFailedException {
		throw new ConnectionFailedException("Sync message over simplex connection!");
	}
}
