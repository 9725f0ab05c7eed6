/*
 * Checked exception with an optional message and no state of its own.
 */
package org.sysavex.exceptions;

	public class PartnershipManagerException extends Exception {  
		  public PartnershipManagerException() {}
		  public PartnershipManagerException(String msg){super(msg); }
	  }
