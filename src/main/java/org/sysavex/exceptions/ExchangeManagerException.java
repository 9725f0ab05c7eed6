/*
 * Checked exception with an optional message and no state of its own.
 */
package org.sysavex.exceptions;

public class ExchangeManagerException extends Exception {
	public ExchangeManagerException ()
	{
	}
	public ExchangeManagerException (String msg)
	{
		super(msg);
	}
}
