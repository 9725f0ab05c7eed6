package org.sysavex.security.wrappers;

/**
 * AES encryption ; the keys are given as hex strings
 */
public interface AESWrapperInterface {

	/**
	 * Generates a random key
	 * @param length the key length in bytes
	 * @return the key
	 */
	public byte[] generateKey(int length);

	/**
	 * Generates a key from a password
	 * @param length the key length in bytes
	 * @param password the password
	 * @return the key
	 */
	public byte[] generateKey(int length, String password);

	/**
	 * @return the encrypted data, null on error
	 */
	public byte[] encodeBytes(byte[] plaintext, String key);

	/**
	 * @return the decrypted data, null on error
	 */
	public byte[] decodeBytes(byte[] ciphertext, String key);

	/**
	 * Encrypts length bytes of plaintext from srcPos into out
	 * @return the number of bytes written in out, 0 or less on error
	 */
	public int encodeBytes(byte[] plaintext, int srcPos, int length, byte[] out, String key);

	/**
	 * Decrypts length bytes of ciphertext from srcPos into out
	 * @return the number of bytes written in out, 0 or less on error
	 */
	public int decodeBytes(byte[] ciphertext, int srcPos, int length, byte[] out, String key);

	/**
	 * @return the encrypted text as a hex string, null on error
	 */
	public String encodeHexString(String plaintext, String key);

	/**
	 * @return the text decrypted from a hex string, null on error
	 */
	public String decodeHexString(String ciphertext, String key);
}
