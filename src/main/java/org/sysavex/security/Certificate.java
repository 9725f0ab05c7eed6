/*
 * Holds a certificate as an untyped object in a public field.
 */
package org.sysavex.security;

public class Certificate {
	
	public Object certificateObj;
	
}
