package org.sysavex.security.wrappers;

/**
 * RSA encryption ; the private keys are RSAPrivateCrtKeyParameters
 */
public interface RSAWrapperInterface {

	/**
	 * @param cert the certificate
	 * @return its public key, null if it could not be read
	 */
	public Object getPublicFromCertificate(Object cert);

	public byte[] encryptWithPublic(byte[] data, Object pubKey) throws Exception;

	public byte[] decryptWithPublic(byte[] data, Object pubKey);

	public byte[] encryptWithPrivate(byte[] data, Object privKey);

	public byte[] decryptWithPrivate(byte[] data, Object privKey) throws Exception;
}
