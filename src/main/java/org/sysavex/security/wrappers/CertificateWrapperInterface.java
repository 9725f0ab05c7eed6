package org.sysavex.security.wrappers;

/**
 * Reading, checking and writing of X.509 certificates and key pairs
 */
public interface CertificateWrapperInterface {

	/**
	 * Loads a certificate
	 * @param certbytes the PEM certificate
	 * @return the certificate, null if it could not be read
	 */
	public Object loadCertificate(byte[] certbytes);

	/**
	 * Loads a key pair : a certificate and its private key
	 * @param keypairbytes the PEM certificate and private key
	 * @return the key pair (RMSKeyPair), null if it could not be read
	 */
	public Object loadKeyPair(byte[] keypairbytes);

	/**
	 * Verifies a certificate against the root certificate
	 * @param cert the certificate
	 * @return 1 if the certificate is valid
	 */
	public int verifyCertificate(Object cert);

	/**
	 * @param cert the certificate
	 * @return the certificate as a string
	 */
	public String getCertificateAsString(Object cert);

	/**
	 * @param key the private key
	 * @return the key as a string
	 */
	public String getKeyAsString(Object key);
}
