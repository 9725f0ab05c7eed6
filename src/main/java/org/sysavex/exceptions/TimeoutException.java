/*
 * Message-only checked exception; it shares its simple name with
 * java.util.concurrent.TimeoutException, so imports must pick one.
 */
package org.sysavex.exceptions;

public class TimeoutException extends Exception {  
	  public TimeoutException(String msg){super(msg); }
}
