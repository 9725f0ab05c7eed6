package org.sysavex.security.wrappers.util;

/**
 * A certificate and its private key
 */
public class RMSKeyPair {

	/** the certificate */
	public Object cert;

	/** the private key */
	public Object privKey;
}
