package org.sysavex.communication.common;

import java.util.Vector;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.sdp.naming.NamingManager;
import org.sysavex.sdp.naming.NamingManagerImpl;
import org.sysavex.sdp.naming.ResolvInfo;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * <code>IbiStSender</code> sends Ibiplexes data messages to IbiStReceiver instances.<br>
 * Receivers are added with <code>addReceiver</code>; each <code>send</code> call
 * is transmitted over all plugin interfaces opened so far.
 */
public class IbiStSender extends IbiSender {
	
	// one only instance (reusable) of DataBuffer.
    private DataBuffer reusableBuffer;
    /**
     * Every message is encoded into one buffer of this fixed size, so an encoded message must fit
     * in 5000 bytes.
     */
    private static final int MAX_PACKET = 5000;
    
    // we keep an instance of the message
    private NetworkMessageBin reusableMessage;

    // vector with connections that have been established & set up and which can take over the communication on request
    private Vector connections;
    /**
     * Holds one plugin per entry in connections, at the same index; stop pairs element i of both
     * vectors.
     */
    private Vector connInterfaces;
    
	/**
	 * Counts the number of requests made to a IbiStReceiver.
	 * This number is sent as message id for each request. 
	 */
	private int requestIdCounter = 0;
	
	/** 
	 * the IBIURL of the sender 
	 */
	private IBIURL source;
	private CommunicationOptions options;
	private String proxy;
	
	
	protected static final IbiLoggerInterface LOG = Log.getLog(IbiStSender.class.getName());

	/**
	 * Constructor. 
	 * @param listener gives a reference to the object that IbiStSender should
	 * use to notify the sending status.
	 * @param source the IBIURL of this sender
	 * @param options gives the communication options used when adding receivers
	 * @param proxy the proxy address forced for the connections, or null
	 * @throws ConnectionFailedException 
	 */
	public IbiStSender(
		SenderListener listener, IBIURL source,
		CommunicationOptions options, String proxy) 
	throws ConnectionFailedException {

		connections = new Vector();
		connInterfaces = new Vector();
		
		this.source = source;
		this.sndListener = listener;
		this.options = options;
		// instantiate one consistent data buffer for all data transmission
		// USING MAX PKG SIZE
		this.reusableBuffer = new DataBuffer(
			new byte[MAX_PACKET], MAX_PACKET);
		this.reusableMessage = new NetworkMessageBin();
		// These fields are set once. Each send overwrites only the id, payload 0 and sender id, so
		// concurrent sends share one message and one buffer.
		reusableMessage.setMsgType("MsgTypeRequest");
		reusableMessage.setMsgOperation("SendRequestData");
		reusableMessage.addPayload("p", "none");
		this.proxy = proxy;
	}
	
	protected NetworkMessage createMessage() {
		return reusableMessage;
	}
	
	/**
	 * Sends a NetworkMessage to all connections the IbiStSender is connected to.
	 * @param msg
	 * @return 0 on success, otherwise the last non-zero code returned by a plugin
	 */
	protected int sendNetworkMessage(NetworkMessage msg) {
		int ok = 0;
		synchronized (connInterfaces) {
			int ifNum = connInterfaces.size();
			for (int i=0; i< ifNum; i++) {
				PluginInterface pl = (PluginInterface) connInterfaces.elementAt(i);
				// The message is re-encoded for every plugin because each sendData call is handed
				// the same shared buffer.
				msg.encode(reusableBuffer);
				int sendOk = pl.sendData(reusableBuffer);
				// A failing plugin does not stop delivery to the rest. With no plugins open, the
				// result is 0.
				if (sendOk != 0) 
					ok = sendOk;
			}
			return ok;
		}
	}
	
	public void addReceiver(IBIURL destination) throws ConnectionFailedException {
		// The boolean result is discarded; a failure arrives only as ConnectionFailedException.
		openNewSender(
			this.source, destination, this.proxy, 2, 
			2, this.options );
	}
	
	/**
	 * Sends the given data as a request message with a new message id
	 * to all open connections.
	 * 
	 * @param data is the message the content of which should be sent to the
	 * remote host.
	 * @return an integer defining the sending status.
	 */
	public int send(DataBuffer data) {
		NetworkMessageBin msg = (NetworkMessageBin) createMessage();
		// Ids start at 0 and rise by one per send. After Integer.MAX_VALUE they wrap to negative
		// values, which the receiver's parseInt still accepts.
		msg.setMsgId(String.valueOf(requestIdCounter++));
		msg.resetPayload(0, data);
		msg.setSenderId(source.toString());
		return sendNetworkMessage(msg);
	}
	
	/**
	 * Sends the passed message bytes.
	 * @param message
	 * @return an integer defining the sending status.
	 */
	public int send(byte[] message) {
		// The whole array is sent; its length is taken as the data length.
		return send(new DataBuffer(message, message.length));
	}

	
	/**
	 * Terminates all plugin interfaces and closes the associated connections.
	 * @return an integer defining the success of the stopping.
	 */
	public synchronized int stop() {
		try {
	        CommunicationManagerImpl commMgr = 
		        CommunicationManagerImpl.getInstance();
	        // Assumes connections has at least as many entries as connInterfaces, in the same
	        // order.
	        int ifNum = connInterfaces.size();
	        for (int i=0; i< ifNum; i++) {
		        PluginInterface pl = (PluginInterface) connInterfaces.elementAt(i);
		        pl.terminate();
		        Connection conn = (Connection) connections.elementAt(i);
		        commMgr.closeSenderConnection(conn);
	        }
	        return 0;
        }
        catch (RuntimeFailureException e) {
	        return CommunicationConstants.ERR_OPERATION_FAILED; 
        }
	}
	
    /**
     * Opens a new Connection for the supporting IbiStSender using the indicated IBIURLs,
     * or adds the destination to an already open multicast plugin.
     * 
     * @param sourceId the source IBIURL
     * @param destinationId the destination IBIURL
     * @param forcedProxyAddress proxy address to use instead of the resolved one, or null
     * @param role the communication role of the connection
     * @param commFlow the communication flow of the connection
     * @param options2Use communication options specified while creating the IbiStSender
     * @return true if the connection has been established successfully
     */
    private boolean openNewSender(
        IBIURL sourceId, IBIURL destinationId, String forcedProxyAddress,
        int role, int commFlow, CommunicationOptions options2Use)
    throws ConnectionFailedException {

        NamingManager namingResolver =
            NamingManagerImpl.getInstance();

        CommunicationMode connectionPref = options2Use.getCommunicationMode();
        if (destinationId == null || ! destinationId.isValidIbiurl())
        	throw new ConnectionFailedException("Invalid destination ID.");
        else if (! connectionPref.isValid() )
        		throw new ConnectionFailedException("Invalid communication mode.");

        ResolvInfo resolvInfo = null;

        try {
            resolvInfo = namingResolver.solveDestination(
                    destinationId, 10, true);

            // A forced proxy replaces the resolved address only after resolution has succeeded.
            if (resolvInfo == null)
                throw new ConnectionFailedException("  = could not resolve ibiurl "
                                + destinationId);
            else if (forcedProxyAddress != null)
                resolvInfo.setProxyAddress(forcedProxyAddress);
        }
        catch (MalformedIbiurlException e) {
        }
        
        //first, check if we already have a sender for a multicast to the dest
        for (int i=0; i<connInterfaces.size(); i++) {
        	// The first multicast plugin that accepts the destination ends the call. A plugin that
        	// refuses it falls through to the next one, and then to opening a new connection.
        	// Nothing is added to either vector on this path.
        	Object plugObj = connInterfaces.elementAt(i);
        	if (plugObj != null) {
        		PluginInterface plug = (PluginInterface) plugObj; 
        		if (plug.isMulticast()) { 
        			//add the destination
        			int returnCode = plug.addMulticastReceiver(resolvInfo, options2Use);
        			if (returnCode == 0)
        				return true; //done!
        		}
        	}
        }
        
        Connection conn = new Connection();
        conn.setSourceId(sourceId);
        conn.setPreferredCommunicationMode(connectionPref);
        conn.setCommunicationRole(role);
        
        conn.setCommunicationFlow(commFlow);
        
        // The options are cloned so later changes to the caller's options do not reach this
        // connection. Each plugin below gets its own clone as well.
        conn.setOptions(
        	(CommunicationOptions) options2Use.clone());

        // try the preferred modes in order until one plugin starts successfully
        int returnCode = CommunicationConstants.ERR_INVALID_PARAMETER;
        
        //communication modes is filled with modes which were achieved successfully
        CommunicationMode realMode = new CommunicationMode();
        // At most 1, because the loop breaks on the first successful mode.
        int numSuccess = 0;
        
		for (int i = 0; i < connectionPref.size(); i++) {
			// Modes are tried in preference order. For example, with modes {1, 3}, if mode 1
			// starts, mode 3 is never tried.
			int mode = connectionPref.getMode(i);
			// select a plugin for the selected mode
			PluginInterface plug = CommunicationManagerImpl.createInterfaceForMode(mode);
			// start sender!
			returnCode = plug.startSender(sourceId, conn, resolvInfo, (CommunicationOptions) options2Use.clone());

			if (returnCode == 0) {
				//success
				conn.addPluginInterface(plug);
				
				//add the destination to a multicast plugin
				if (plug.isMulticast())
					plug.addMulticastReceiver(resolvInfo, options2Use);

				numSuccess++;
				//now we just add the new real mode to an channel actually used
				realMode.addMode(mode);
                // The plugin is added here and conn is added to connections below, keeping both
                // vectors index-aligned.
                connInterfaces.addElement(plug);
                break;
			}
		}
		
		// If every mode failed, neither vector changes and the last plugin return code is not
		// reported.
		if (numSuccess > 0) {
			conn.setCommunicationMode(realMode);
			connections.addElement(conn);
			return true;
		}
		else 
            throw new ConnectionFailedException("Could not establish a sender connection to " + destinationId);			
	}

}
