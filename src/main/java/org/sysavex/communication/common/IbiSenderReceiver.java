package org.sysavex.communication.common;

import java.util.Hashtable;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.Log;

/**
 * IbiSenderReceiver receives the response messages addressed to registered
 * IbiSender instances and forwards them to the matching IbiSender.
 * <br>Only the <code>getInstance</code> method can be used to instantiate an 
 * IbiSenderReceiver. This method also accomplishes the sender registration.
 *
 */
public class IbiSenderReceiver extends IbiReceiver implements MessageCallback {

	/**
	 * Keys are sender connection ids as decimal strings; receivedMessage looks up the
	 * "senderConnectionId" payload in this same string form.
	 */
	private Hashtable registeredIbiSenders = new Hashtable(); 
	
	/**
	 * This method ensures that only one receiver exists for each source IBIURL
	 * and allows one to register new IbiSender instances.
	 * 
	 * @param snd the IbiSender which is registered for receiving responses
	 * @param sourceId specifies the IBIURL which must be resolved at the address of this machine
	 * @param id the connection id of the sender, used as registration key
	 * @return the IbiSenderReceiver instance
	 * @throws ConnectionFailedException if the Internet connection could not be started,
	 * if the IBIURL is already used by a plain IbiReceiver, if a sender with the same
	 * id is already registered, or if the CommunicationManager could not be accessed.
	 */
	protected static IbiSenderReceiver getInstance(IbiSender snd, IBIURL sourceId, int id)
	throws ConnectionFailedException {
		try {
            CommunicationManagerImpl comMgr = CommunicationManagerImpl.getInstance();

            //check whether IbiSenderReceiver are already running for sourceID
            IbiReceiver recv = comMgr.getIbiReceiverFromSourceId(sourceId);
            if (recv != null) {
            	// Role 1 marks a plain IbiReceiver. Any other receiver found for this IBIURL is
            	// cast to IbiSenderReceiver and shared by all its senders.
            	if (recv.getCommRole() == 1)
            		throw new ConnectionFailedException("Ibiurl already in use, as IbiReceiver");
                // and yes, registration has to happen before the IbiReceiver returns
                IbiSenderReceiver senderReceiver = (IbiSenderReceiver) recv;
                senderReceiver.registerNewSender(snd, String.valueOf(id));
                return senderReceiver;
			}
            else {
            	// instantiate the communication options for the receiver
            	CommunicationOptions receiverOptions = 
            		new CommunicationOptions();
        		receiverOptions.setCommunicationMode(
					new CommunicationMode( new int[]{ 1, 3 } ));

        		IbiSenderReceiver newSenderReceiver = 
        			new IbiSenderReceiver(sourceId, receiverOptions);
        		// Registration happens only after the constructor has opened the connection, so a
        		// failed start leaves no sender registered.
        		newSenderReceiver.registerNewSender(snd, String.valueOf(id));
        		
				return newSenderReceiver;
            }
        }
        catch ( RuntimeFailureException e ) {
        	throw new ConnectionFailedException(
        		"Could not access CommunicationManager");
        }
	}
	
	/**
	 * Opens a new incoming connection for the given local IBIURL using the given options.
	 * 
	 * @param localService specifies the IBIURL which must be resolved at the address of this machine
	 * @param options specifies the connection options for the receiver
	 * @throws ConnectionFailedException if the connection could not be opened
	 */
	private IbiSenderReceiver(IBIURL localService, CommunicationOptions options)
	throws ConnectionFailedException {
		try {
			this.options = options;
			this.localService = localService;
			CommunicationManagerImpl comMgr = CommunicationManagerImpl.getInstance();
			this.conn = comMgr.openNewReceiverConnection(this, localService, options);
			isStarted = true;
			// The receiver is listed with the manager only after the connection opened. Any
			// failure is rethrown as ConnectionFailedException, and the original exception type is
			// lost.
			comMgr.receiverList.addElement(this);
		} catch (Exception e) {
			e.printStackTrace();
			if ( Log.DEBUG_MODE ) LOG.fatal(e.getMessage());
			throw new ConnectionFailedException("Could not start " + this.getClass().getName());
		}
	}
	
	/**
	 * Registers an IbiSender under the given id.
	 * @param snd
	 * @param id
	 * @throws ConnectionFailedException if a sender is already registered under this id
	 */
	private void registerNewSender(IbiSender snd, String id)
	throws ConnectionFailedException {
		// A duplicate id is rejected rather than replacing the earlier sender, which would
		// otherwise stop getting its responses.
		if (registeredIbiSenders.containsKey(id))
			throw new ConnectionFailedException("A ReceiverListener for the same IbiSender exists!");
		registeredIbiSenders.put(id, snd);
	}
	
	protected int getCommRole() {
		return 2;
	}
	
	/**
	 * Returns 0 while other senders remain, the result of stop() when the last one leaves, and
	 * ERR_OPERATION_FAILED for an unknown id. sourceId is not used.
	 */
	public int stop(IBIURL sourceId, String id) {
		// the receiver itself is stopped once the last sender is unregistered
		if (registeredIbiSenders.containsKey(id)) {
			registeredIbiSenders.remove(id);
			if (registeredIbiSenders.isEmpty())
				return stop(); 
			else return 0;
		}
		else return CommunicationConstants.ERR_OPERATION_FAILED;
	}
	
	//----------------------------------------------------------------------------------------------------------------
	
	/* 
	 * callback
	 */
	public void connectionStatus(int connId, int statusCode, PluginInterface pl) {
		//not used, but required by MessageCallback
	}
	
	public void receivedMessage(int connId, int tag, DataBuffer data ) {
		NetworkMessage msg = createMessage();
		msg.decode(data);

		String messageType = msg.getMsgType();
		// Only SendResponseData responses are routed; every other message is dropped without
		// notice.
		if (messageType.equals("MsgTypeResponse") && 
			msg.getMsgOperation().equals("SendResponseData")) {

			String key = msg.getPayload("senderConnectionId");
			// A missing or unknown sender id yields null, and the response is discarded.
			IbiSender snd = (IbiSender) registeredIbiSenders.get(key);
			if (snd != null)
				snd.receivedResponse(connId, msg);
		}
	}
	
	private NetworkMessage createMessage() {
		// Each call returns a fresh XML message, so concurrent callbacks never decode into shared
		// state.
		return new NetworkMessageXml();
	}
	
	//----------------------------------------------------------------------------------------------------------------
	
}
