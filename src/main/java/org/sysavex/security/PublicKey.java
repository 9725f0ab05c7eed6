/*
 * Wraps a public key as an untyped, publicly assigned object.
 */
package org.sysavex.security;

public class PublicKey {
	
	public Object publicKeyObj;

}
