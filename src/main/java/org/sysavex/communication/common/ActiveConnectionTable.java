/*
 * Keeps the live connections in a Hashtable keyed by each connection's id. Every method is
 * synchronized on the table object, so adds, removals, lookups and shutdown do not interleave.
 * Receiver lookups scan all entries, and terminate stops each stored connection before emptying
 * the table.
 */
package org.sysavex.communication.common;

import java.util.Enumeration;
import java.util.Hashtable;

import org.sysavex.sdp.naming.IBIURL;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Class implementing the Connection table
 *
 */

public class ActiveConnectionTable {
	private static final IbiLoggerInterface LOG = Log.getLog(ActiveConnectionTable.class.getName());
	private Hashtable connectionsTable = new Hashtable();

	/**
	 * Constructor
	 */
	protected ActiveConnectionTable(){
	}

	protected synchronized int addConnection(Connection connection){

		if (connection==null)
			return CommunicationConstants.ERR_INVALID_PARAMETER;

		if (connection.getDestinationsId().size()==0){
			if (Log.DEBUG_MODE)
				LOG.trace(" - addConnection src "+connection.getSourceId().toString());
		}else{
			if (Log.DEBUG_MODE)
				LOG.trace(" - addConnection src "+connection.getSourceId()+" dst "+connection.getDestinationsId());
		}
		// The int id is boxed to an Integer key, matching the boxing in deleteConnection; a second
		// connection with the same id replaces the first.
		connectionsTable.put(connection.getConnectionId(), connection);
		return connection.getConnectionId();
	}

	protected synchronized boolean deleteConnection(int connectionId){
		if (!connectionsTable.containsKey(connectionId))
			return false;
		else
			connectionsTable.remove(connectionId);
		return true;
	}

	protected synchronized Connection getReceiverConnection(IBIURL sourceId){
		Connection tmpConn = null;
		Enumeration keysEnum;
		boolean found = false;

		if (sourceId == null)
			return null;

		keysEnum = connectionsTable.keys();
		// Hashtable enumeration order is unspecified, so if several receiver connections share a
		// source, which one is returned is not fixed.
		while (keysEnum.hasMoreElements() && !found){
			tmpConn = (Connection) connectionsTable.get(keysEnum.nextElement());
			if (tmpConn != null){
				if (tmpConn.getCommunicationRole() == CommunicationConstants.ROLE_RECEIVER){
					if (tmpConn.getSourceId().equals(sourceId))
						return tmpConn;
				}
			}
		}

		if (Log.DEBUG_MODE)
			LOG.trace(" - message listenner for "+sourceId.toString()+" incoming message not found");
		return null;
	}

	protected synchronized void terminate(){
		Enumeration keysEnum;
		Connection tmpConn = null;

		keysEnum = connectionsTable.keys();
		while (keysEnum.hasMoreElements()){
			tmpConn = (Connection) connectionsTable.get(keysEnum.nextElement());
			if (tmpConn != null)
				tmpConn.terminate();
		}

		// Clearing after the loop drops every entry even when a connection's terminate reports
		// failure.
		connectionsTable.clear();
	}

}
