package org.sysavex.bouncycastle.wrappers;

/**
 * 
 * KeyStore Wrapper implementation using The BouncyCastle library.
 * 
 *
 */
public class KeyStoreWrapper extends GenericKeyStoreWrapper
{

	
}
