/*
 * Checked exception with an optional message and no state of its own.
 */
package org.sysavex.exceptions;

public class InvalidParameterException extends Exception {
		public InvalidParameterException(){}
		public InvalidParameterException(String msg){super(msg);}
	}
