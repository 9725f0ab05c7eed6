package org.sysavex.exceptions;

/**
 * The SysaVex Replication exceptions.
 * This exception is throwed when error occurs during
 * a replication process.
 */
public class ReplicationManagerException extends Exception{
	/**
	 * With this constructor getMessage() returns null.
	 */
	public ReplicationManagerException(){
		
	}
	
	public ReplicationManagerException(String message){super(message);}

}
