package org.sysavex.security.wrappers;

import java.util.Enumeration;

/**
 * Storage of certificates, key pairs, symmetric keys and passwords
 */
public interface KeyStoreWrapperInterface {

	/**
	 * Retrieve the server root certificate
	 * @return the BouncyCastle X509 root certificate
	 */
	public Object getRootCertificate();

	/**
	 * Delete the server root certificate
	 * @return 1 if success, 0 if not
	 */
	public int deleteRootCertificate();

	/**
	 * Add a Certificate to the root KeyStore
	 * @param rootcert The Certificate to store
	 * @return 1 if success, 0 if fail
	 */
	public int addRootCertificate(Object rootcert);

	/**
	 * Remove all the entries stored in the current KeyStore
	 * This operation removes the root certificate as well as any key entry.
	 * @return 1 if success, 0 if fail
	 */
	public int deleteAllCertificates();

	/**
	 * Retrieve the saved password hash and check it against the given password
	 * @param userID The user id
	 * @param pwd The user password
	 * @return true if the hash of the password is the same as the stored one
	 */
	public boolean checkPassword(String userID, String pwd);

	/**
	 * Retrieve the stored password hash for the given user from the password keystore
	 * @param userID The user id.
	 * @return the stored password hash or null if none
	 */
	public String getPassword(String userID);

	/**
	 * Store the hash of a password in the password keystore
	 * @param userID the user id the password belongs to
	 * @param pwd the password
	 * @return 1 if success otherelse 0.
	 */
	public int addPassword(String userID, String pwd);

	/**
	 * Add a certificate to the local store
	 * @param cert Certificate to store
	 * @param userID Certificate holder ID
	 * @return 1 if success, 0 if fail
	 */
	public int addCertificate(Object cert, String userID);

	/**
	 * Delete the certificate from the local storage
	 * @param userID Certificate holder ID
	 * @return  1 is success, 0 if not
	 */
	public int deleteCertificate(String userID);

	/**
	 * Retrieve a certificate from the local storage
	 * @param userID Certificate holder ID
	 * @return  X509CertificateStructure containing the target certificate
	 */
	public Object getCertificate(String userID);

	/**
	 * delete a keypair from local keystore
	 * @param userID the keypair holder ID
	 * @return 1 if success, 0 if fail
	 */
	public int deleteKeyPair(String userID);

	/**
	 * Add a keypair to the local storage
	 * @param cert the certificate relative to the key pair
	 * @param privkey the private key of the key pair
	 * @param userID the keypair holder
	 * @return 1 if success, 0 if fail
	 */
	public int addKeyPair(Object cert, Object privkey, String userID);

	/**
	 * Retrieve a keypair from the local storage
	 * @param userID The key pair holder
	 * @return RMSKeyPair holding the X509CertificateStructure and the private key, or null
	 */
	public Object getKeyPair(String userID);

	/**
	 * Add a symmetric key to the local keystore
	 * @param key Symmetric key bytes
	 * @param keyID  The symmetric key reference ID
	 * @return 1 if success, 0 if fail
	 */
	public int storeSymKey(Object key, String keyID);

	/**
	 * Return a symmetric key from the local keystore
	 * @param keyId Symmetric key reference ID
	 * @return the encoded bytes of the target symmetric key, or null
	 */
	public Object getSymKey(String keyId);

	/** Delete a Symmetric key from the local storage
	 *
	 * @param keyId The symmetric key holder
	 * @return 1 if success, 0 if fail
	 */
	public int deleteSymKey(String keyId);

	/**List all aliases stored in the current keystore
	 *
	 * @return All aliases in the keystore
	 */
	public Enumeration<String> getAllAliases();

	/**
	 * This method enable to set the path and scheme name from the main application
	 * @param path the path of the directory where keystores are stored
	 * @param name the name appended to each keyStore prefix (main_, pwd_)
	 * @param pwd the password which protect the keystore
	 * @param rootCertif the alias of the root certificate
	 */
	public void setKeystoreInfo(String path, String name, String pwd, String rootCertif);

}
