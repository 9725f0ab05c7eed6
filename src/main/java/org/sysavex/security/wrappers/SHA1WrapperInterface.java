package org.sysavex.security.wrappers;

/**
 * SHA-1 hashes
 */
public interface SHA1WrapperInterface {

	/**
	 * @return the hash of the text
	 */
	public String getHash(String data) throws Exception;

	/**
	 * @return the hash of the data
	 */
	public String getHash(byte[] data) throws Exception;
}
