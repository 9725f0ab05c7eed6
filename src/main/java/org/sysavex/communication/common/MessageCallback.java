package org.sysavex.communication.common;

import org.sysavex.utils.DataBuffer;

/**
 * defines the methods which are called by the CommunicationManager for 
 * received network messages and connection status changes.
 * 
 *
 */
public interface MessageCallback {
	
	/**
	 * receivedMessage is called if a message is received on a connection.
	 * @param connId
	 * @param tag
	 * @param data
	 */
	public void receivedMessage ( int connId, int tag, DataBuffer data ); 
	
	/**
	 * pl is the plugin that reported the status. The receivers here treat a non-zero statusCode as
	 * a failure of that plugin.
	 */
	public void connectionStatus (int connId, int statusCode, PluginInterface pl);	
}
