/*
 * Computes SHA-1 digests with Bouncy Castle and returns them as hex text. The string form encodes
 * the text as UTF-8 and delegates to the byte form.
 */
package org.sysavex.bouncycastle.wrappers;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.sysavex.security.wrappers.SHA1WrapperInterface;
import org.sysavex.utils.Methods;

/**
 * SHA-1 hashes, as hex strings
 */
public class SHA1Wrapper implements SHA1WrapperInterface {

	/**
	 * @return the hash of the UTF-8 text
	 */
	public String getHash(String data) {
		try {
			return getHash(data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public String getHash(byte[] data) {
		SHA1Digest digest = new SHA1Digest();
		// The buffer is sized from the digest, which is 20 bytes for SHA-1, before doFinal fills
		// it.
		byte[] hash = new byte[digest.getDigestSize()];
		digest.update(data, 0, data.length);
		digest.doFinal(hash, 0);
		return Methods.byteToHex(hash);
	}
}
