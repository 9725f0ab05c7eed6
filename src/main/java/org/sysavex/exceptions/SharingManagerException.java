/*
 * Checked exception with an optional message and no state of its own.
 */
package org.sysavex.exceptions;

public class SharingManagerException extends Exception {
	
	public SharingManagerException() {}
	
	public SharingManagerException(String msg) { super(msg) ;}

}
