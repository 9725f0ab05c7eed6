/*
 * Checked exception that can only be built with a message; the exchange manager turns it into
 * RuntimeFailureException, keeping that message.
 */
package org.sysavex.exceptions;

public class ConnectionFailedException extends Exception {

	
	public ConnectionFailedException(String msg)
	{
		super(msg);
	}
	
}
