/*
 * A checked security exception that carries only a message string.
 */
package org.sysavex.security;

public class SysavexSecurityException extends Exception {

	public SysavexSecurityException(String string) {
		super(string);
	}

}
