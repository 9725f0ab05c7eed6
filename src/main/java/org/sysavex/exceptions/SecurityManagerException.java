/*
 * Checked exception with an optional message and no state of its own.
 */
package org.sysavex.exceptions;

public class SecurityManagerException extends Exception{
	public SecurityManagerException(){
		
	}

	public SecurityManagerException(String message){
		super(message);
	}
}
