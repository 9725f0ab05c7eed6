package org.sysavex.security;

import java.util.Enumeration;

import org.sysavex.exceptions.InvalidParameterException;

/**
 * Keystore and cryptography operations. Methods returning int report a status or count rather than
 * the stored object.
 */
public interface SecurityInterface {

    /**
     * Initializes the keystore
     * 
     * @param username user for the keystore
     */
    public void setKeystoreInfo(String username, String password, String folder, String keystoreName);

    /**
     * 
     * @param c the certificate to add
     * @param alias alias under which the certificate is stored
     * @throws org.sysavex.security.SysavexSecurityException
     */
    public int addCertificate(Certificate c,String alias) throws SysavexSecurityException;

    /**
     * Searches for a certificate with the given alias
     * 
     * @param alias either the unique numerical value assigned to a registry or the user name
     * @return the certificate if found otherwise null
     * @throws org.sysavex.security.SysavexSecurityException
     */
    public Certificate getCertificate(String alias) throws SysavexSecurityException;

    /**
     * Deletes the certificate of the given alias and its private key if any.
     * 
     * @param alias the unique numerical value assigned to a registry or the user name
     * @return the number of deleted certificates
     * @throws org.sysavex.security.SysavexSecurityException
     */
    public int deleteCertificate(String alias) throws SysavexSecurityException;

    /**
     * Deletes all the stored certificates
     */
    public int deleteAllCertificates() throws SysavexSecurityException;

    /**
     * Adds a CA root certificate to the certificate store
     * 
     * @param c
     */
    public int addRootCertificate(Certificate c) throws SysavexSecurityException;

    /**
     * A root certificate is kept without an alias, so these calls take none.
     */
    public Certificate getRootCertificate() throws SysavexSecurityException;

    public int deleteRootCertificate() throws SysavexSecurityException;

    /**
     * Add a keyPair into the keyStore
     * 
     * @param kp keyPair to insert
     * @param alias alias to be inserted
     * @return error code
     */
    public int addKeyPair(KeyPair kp, String alias) throws SysavexSecurityException;

    /**
     * Get a keyPair searching by alias
     * 
     * @param alias
     */
    public KeyPair getKeyPair(String alias) throws SysavexSecurityException;

    /**
     * Deletes from the keystore the pair keyPair and certificate with alias
     * passed through parameters
     * 
     * @param alias
     */
    public int deleteKeyPair(String alias) throws SysavexSecurityException;
    
    /**
     * Lists the aliases under which entries are stored.
     */
    public Enumeration getAllAliases() throws SysavexSecurityException;
    
    /**
     * Get the certificate's password from the database
     * 
     * @param alias certificate's alias (userName | uid)
     * @return password
     */
    public String getPassword(String alias) throws SysavexSecurityException;
    
    /**
     * Checks if the password identified by the pair <alias, password> is in the repository
     * @param alias certificate's alias (uid/userName)
     * @param password certificate's password
     * @return true if password is in the repository, false otherwise
     * @throws org.sysavex.security.SysavexSecurityException
     */
    public boolean checkPassword(String alias, String password) throws SysavexSecurityException;
    
     /**
     * Adds a new password in the repository
     * @param alias certificate's alias (uid/userName)
     * @param password certificate's password
     */
    public int addPassword(String alias, String password) throws SysavexSecurityException;

    /**
     * Verifies the certificate for the possession of private key and trusted
     * authority.
     * 
     * @param csr certificate to verify
     */
    public boolean verifyCertificate(Certificate csr) throws SysavexSecurityException;

    /**
     * Returns the signature as a String; verifySignature checks it against the certificate.
     */
    public String sign(String data, PrivateKey pk) throws InvalidParameterException, SysavexSecurityException;
    
    public boolean verifySignature(String data,String signature,Certificate c) throws InvalidParameterException, SysavexSecurityException;
    
    public Certificate importCertificate(String path) throws SysavexSecurityException;
    
    public KeyPair importKeyPair(String path)throws SysavexSecurityException;
    
    /**
     * Generates a key without input; the overload below derives it from a password.
     */
    public Key generateSymmetricKey() throws SysavexSecurityException;
    
    public Key generateSymmetricKey(String password) throws SysavexSecurityException;

    public String encrypt(String data,Key k) throws InvalidParameterException, SysavexSecurityException;
    
    public String decrypt(String data,Key k) throws InvalidParameterException, SysavexSecurityException;
    
    public byte[] encrypt(byte[] data,Key k) throws InvalidParameterException, SysavexSecurityException;
    /**
     * Writes into the caller's output array instead of returning a new one.
     */
    public int encrypt(byte input[], int inputOffset, int inputLength, byte[] output, Key k) throws InvalidParameterException, SysavexSecurityException;

    public byte[] decrypt(byte[] data, Key key) throws InvalidParameterException, SysavexSecurityException;
    /**
     * Counterpart of the buffer encrypt, using the same offset and length arguments.
     */
    public int decrypt(byte input[], int inputOffset, int inputLength, byte[] output, Key key) throws InvalidParameterException, SysavexSecurityException;
    
    
    /**
     * Encrypts with the certificate; the matching decrypt takes the private key of the pair.
     */
    public String encrypt(String data, Certificate c) throws InvalidParameterException, SysavexSecurityException;
    
    public String decrypt(String data, PrivateKey privKey) throws InvalidParameterException, SysavexSecurityException;
    
    public byte[] encrypt(byte[] data, Certificate c) throws InvalidParameterException, SysavexSecurityException;
    
    public byte[] decrypt(byte[] data, PrivateKey privKey) throws InvalidParameterException, SysavexSecurityException;

    public String hash(byte[] data) throws InvalidParameterException, SysavexSecurityException;
    
    public String hash(String data) throws InvalidParameterException, SysavexSecurityException;
    
    /**
     * Keeps a symmetric key under an alias for later getSymKey or deleteSymKey calls.
     */
    public int storeSymKey(Key symKey, String alias) throws SysavexSecurityException;
    
    public Key getSymKey(String alias) throws SysavexSecurityException;
    
    public int deleteSymKey(String alias) throws SysavexSecurityException;
    
}
