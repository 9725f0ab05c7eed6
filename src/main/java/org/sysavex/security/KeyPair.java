/*
 * Pairs a private key with its certificate through public fields.
 */
package org.sysavex.security;

public class KeyPair {
    
    public PrivateKey privKey;
    public Certificate cert;

}
