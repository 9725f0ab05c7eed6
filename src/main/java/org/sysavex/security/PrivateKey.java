/*
 * Wraps a private key as an untyped, publicly assigned object.
 */
package org.sysavex.security;

public class PrivateKey {
	
	public Object privateKeyObj;

}
