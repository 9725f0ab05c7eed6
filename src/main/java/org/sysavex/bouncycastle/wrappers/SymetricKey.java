package org.sysavex.bouncycastle.wrappers;

import javax.crypto.spec.SecretKeySpec;

/**
 * An AES key as the keystore stores it : it is written as a plain
 * SecretKeySpec, the only key class that JCEKS reads back
 */
public class SymetricKey extends SecretKeySpec {

	private static final long serialVersionUID = 1L;

	/**
	 * @param key the key bytes
	 */
	public SymetricKey(byte[] key) {
		super(key, "AES");
	}

	/**
	 * @return the plain SecretKeySpec written in place of this key
	 */
	protected Object writeReplace() {
		return new SecretKeySpec(getEncoded(), getAlgorithm());
	}
}
