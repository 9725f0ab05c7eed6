/*
 * Checked exception, despite its name, because it extends Exception; its message is optional.
 */
package org.sysavex.exceptions;

public class RuntimeFailureException extends Exception {  
	  public RuntimeFailureException() {}
	  public RuntimeFailureException(String msg){super(msg); }
}
