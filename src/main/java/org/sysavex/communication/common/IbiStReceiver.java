package org.sysavex.communication.common;

import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.exceptions.RuntimeFailureException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * IbiStReceiver as IbiReceiver, receives Ibiplexes data messages incoming from
 * IbiStSender instances.<br>
 * @see org.sysavex.communication.common.IbiReceiver
 * Whenever a request message has been received, the <code>receivedMessageData</code>
 * method of the listener is called.
 * <br>The <code>start</code> and <code>stop</code> methods control the underlying
 * Internet connections.
 *
 */
public class IbiStReceiver extends IbiReceiver {

	protected static final IbiLoggerInterface LOG = Log.getLog( IbiStReceiver.class.getName() );
	
	private Connection conn;
	
	/**
	 * Creates a new incoming connection according the pre-determined CommunicationMode,
	 * to receive data messages from a IbiStSender instance at the address
	 * mapped to the predefined IBIURL.<br>
	 * <code>proxyAddress</code> is passed on as the address of 
	 * the proxy server for this connection.
	 * 
	 * @param listener the ReceiverListener which must be notified
	 * @param localService specifies the IBIURL which must be resolved at the address of this machine
	 * @param proxyAddress specifies the address of the proxy server which must be contact in order to establish the receiver
	 * @param options specifies the connection options for the receiver
	 * @throws ConnectionFailedException if the Internet connection could not be started.
	 */
	protected IbiStReceiver(
		ReceiverListener listener, IBIURL localService, String proxyAddress, 
		CommunicationOptions options)
	throws ConnectionFailedException {
		
		this.options = options;
		this.localService = localService;
		this.recListener = listener;
		this.proxyAddress = proxyAddress;
		
		// The callback must exist before start(), which hands it to openNewReceiverConnection.
		this.callback = 
			new MessageCallback() {
				public void receivedMessage(int connId, int tag, DataBuffer data) {
					NetworkMessage msg = new NetworkMessageBin();
					msg.decode(data);
					// Only requests reach the listener. The message id must be a decimal int, or
					// parseInt throws NumberFormatException out of the callback.
					if (msg.getMsgType().equals("MsgTypeRequest"))
						recListener.receivedMessageData(IbiStReceiver.this, msg.getSenderId(),
							Integer.parseInt(msg.getMsgId()), msg.getPayloadRawDb(0));
				}
				
				public synchronized void connectionStatus(int connId, int statusCode, PluginInterface pl) {
					// Reports arriving after stop are ignored, so the listener is told of a
					// failure at most once per start.
					if (!isStarted) return;

					// drop the reporting plugin; stop once no plugin is left
					if (statusCode != 0 &&
						conn.getPlginInterfacesArray().contains(pl)) {
						// Only a plugin still in the list is removed, so repeated non-zero reports
						// from one plugin count once.
						conn.getPlginInterfacesArray().removeElement(pl);
						if ( conn.getPlginInterfacesArray().size() == 0 ) {
							// The receiver is stopped before the listener is notified, so the
							// listener already sees isStarted false.
							stop(); 
							recListener.connectionStatus(IbiStReceiver.this, statusCode);
						}
					} 
				}				
			}; // end callback
		
		if (!start())
			throw new ConnectionFailedException(
				"Could not start " + this.getClass().getName());
	}
	
	/* (non-Javadoc)
	 * @see org.sysavex.communication.common.IbiReceiver#start()
	 */
	public synchronized boolean start() {
		// if already started return true
		if (isStarted)
			return true;

		try {
			CommunicationManagerImpl comMgr = 
				CommunicationManagerImpl.getInstance();

			conn = comMgr.openNewReceiverConnection(
				callback, localService, proxyAddress, options);
			
			// A null connection leaves isStarted false, so the constructor throws
			// ConnectionFailedException.
			if (conn != null)
				isStarted = true;
						
			return isStarted;
		}
		catch ( Exception e ) { 
			// The exception is swallowed; callers only see false.
			if ( Log.DEBUG_MODE ) LOG.fatal(e.getMessage());
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.sysavex.communication.common.IbiReceiver#stop()
	 */
	public synchronized int stop() {
		int returnStatus;
		try {
			if (! isStarted) 
				return 0;
			CommunicationManagerImpl commMgr = 
				CommunicationManagerImpl.getInstance();
			returnStatus = commMgr.closeReceiverConnection(conn);
			// If closing throws RuntimeFailureException, isStarted stays true and a later stop
			// tries again.
			isStarted = false;
			return returnStatus;
		}
		catch (RuntimeFailureException e) {
			return CommunicationConstants.ERR_OPERATION_FAILED; 
		}
	}
}
