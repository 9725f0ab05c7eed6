package org.sysavex.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.init.ConfigInfo;
import org.sysavex.security.wrappers.AESWrapperInterface;
import org.sysavex.security.wrappers.CertificateWrapperInterface;
import org.sysavex.security.wrappers.KeyStoreWrapperInterface;
import org.sysavex.security.wrappers.RSAWrapperInterface;
import org.sysavex.security.wrappers.SHA1WrapperInterface;
import org.sysavex.security.wrappers.util.KeyStoreWrapperConstants;
import org.sysavex.security.wrappers.util.RMSKeyPair;
import org.sysavex.utils.Base64;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Management of the different components of the security packages.
 * Provide access to the functionality of the security package
 * 
 * 
 */
public class SecurityManager implements SecurityInterface{
	
	/** Certificate Wrapper class */
	private static final String CERTIFICATE_WRAPPER = "org.sysavex.bouncycastle.wrappers.CertificateWrapper";
	
	/** KeyStore Wrapper class */
	private static final String KEYSTORE_WRAPPER = "org.sysavex.bouncycastle.wrappers.KeyStoreWrapper";
	
	/** RSA Wrapper class */
	private static final String RSA_WRAPPER = "org.sysavex.bouncycastle.wrappers.RSAWrapper";
	
	/** AES Wrapper class */
	private static final String AES_WRAPPER = "org.sysavex.bouncycastle.wrappers.AESWrapper";
	
	/** SHA1 Wrapper class */
	private static final String SHA1_WRAPPER = "org.sysavex.bouncycastle.wrappers.SHA1Wrapper";
	
	/** Max RSA encode lenght */
	private static final int MAX_RSA_ENCODE_LENGTH = 256;
	
	  /** Log */
	  private final static IbiLoggerInterface LOG = Log.getLog(SecurityManager.class.getName());	
	  /** singleton instance */
	  private static SecurityManager singleton = null; 
	  
	  /**
	  * Return the singleton instance, creating it if needed
	  */
	  public synchronized static SecurityManager getInstance() {
	    // The class lock on this method ensures only one instance is created, even when several
	    // threads make the first call at once.
	    if (singleton == null) {
	      singleton = new SecurityManager();
	    }
	    return singleton;
	  }
	  
	  
	  /**
	   * Instantitate a SecurityManager with keystore path and keystore type
	   * @param keyStorePath path to the keystore 
	   * @param keyStoreType type of the keystore 
	   * @return the instance
	   */
	  public synchronized static SecurityManager getInstance(String keyStorePath, String keyStoreType) {
		    if (singleton == null) {
		      singleton = new SecurityManager();
		    }
		    
		    // The path and type go into shared static fields on every call, even when the instance
		    // already exists. The most recent caller overwrites the values set by earlier ones.
		    KeyStoreWrapperConstants.KEYSTORE_PATH = keyStorePath;
		    KeyStoreWrapperConstants.KEYSTORETYPE = keyStoreType;
		    return singleton;
	  }
	  
	  /**
	   * Remove the instance of SecurityManager
	   */
	  public synchronized static void terminateInstace() {
		  // The next getInstance call builds a fresh instance whose wrapper fields start null, so
		  // every wrapper is loaded again on first use. The static keystore path and type set
		  // through getInstance are left as they are.
		  singleton = null;
	  }
	  
	  /**
	   * If the keystore wrapper cannot be created, the exception is caught here and the call
	   * returns with no effect and no signal to the caller.
	   */
	  public void setKeystoreInfo(String path, String name ,String pwd, String rootCertif){
		  KeyStoreWrapperInterface kw;
		try {
			kw = getKeyStoreWrapper();
			kw.setKeystoreInfo(path, name, pwd, rootCertif);
		} catch (SysavexSecurityException e) {
		}
		  
	  }
	  /**
	   * The keystore location must be set before the root certificate is added, because
	   * addRootCertificate writes through the same keystore wrapper. The location is the user home
	   * directory.
	   */
	  private synchronized void loadDefaultCert() throws IOException, SysavexSecurityException{
		   //Keystore informations
		  	setKeystoreInfo(System.getProperty("user.home"), ConfigInfo.KEYSTORE_NAME, ConfigInfo.ksPassword, ConfigInfo.ksRootCertif);
		  	String cacertstring = 
		  		   "-----BEGIN CERTIFICATE-----\n" +
		  		   "MIIG3zCCBMegAwIBAgIJAMyK6pCMACnUMA0GCSqGSIb3DQEBBQUAMIGlMQswCQYD\n" +
		  		   "VQQGEwJGUjETMBEGA1UECBMKU29tZS1TdGF0ZTEOMAwGA1UEBxMFUEFSSVMxFjAU\n" +
		  		   "BgNVBAoTDUFtYmllbnRpYyBTQVMxFDASBgNVBAsTC0RldmVsb3BtZW50MR0wGwYD\n" +
		  		   "VQQDExR3d3cuYW1iaWVudGljLmNvbSBDQTEkMCIGCSqGSIb3DQEJARYVY29udGFj\n" +
		  		   "dEBhbWJpZW50aWMuY29tMB4XDTEyMDYyNTEyMDg0N1oXDTE1MDMyMjEyMDg0N1ow\n" +
		  		   "gaUxCzAJBgNVBAYTAkZSMRMwEQYDVQQIEwpTb21lLVN0YXRlMQ4wDAYDVQQHEwVQ\n" +
		  		   "QVJJUzEWMBQGA1UEChMNQW1iaWVudGljIFNBUzEUMBIGA1UECxMLRGV2ZWxvcG1l\n" +
		  		   "bnQxHTAbBgNVBAMTFHd3dy5hbWJpZW50aWMuY29tIENBMSQwIgYJKoZIhvcNAQkB\n" +
		  		   "FhVjb250YWN0QGFtYmllbnRpYy5jb20wggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAw\n" +
		  		   "ggIKAoICAQC+Wl7uf82UjVdoweHePFTAtGcOJZj2XV5ePfwgDUogsQzUBCV1eEDF\n" +
		  		   "vZta3wdhsCn3qkKhaLhxOU1GeKcdZyLTqARUsITBQ0cGiUmtQJZX7VH0wQdO0Due\n" +
		  		   "ATiTs3ynGGKAJf0uBf+zgdOw1CPQyAltLVDywz47jMQjb8U6GHof48Ub/KlUZEPO\n" +
		  		   "LKIX/T5UJSs7ZGXVRaYjlLfjECiJiy9cfN6NlV1BIKnDJUfg4ZkXeYgf0y9jtZXI\n" +
		  		   "NkRwAPCfMwC+m9/LfRByk/M+k+CHIjJIhwahmJEcrLndrx+OzGEXWQJDnpHXLXky\n" +
		  		   "lVHW6REzcKmn85Szzbe8fut5cPMqiwaZud/P3BCqYpvLc6ZV+rU/UF2gUx3NPzA7\n" +
		  		   "mMpcA+updw2zgJfgzyg3l9FnJG1E4r7wznhIAWW+Ft+4FP6bmd5cinFPjp7fNWIQ\n" +
		  		   "IdNY6nBHiYXxJErji8CFgpu8YFbAa3m/FehQiupM/ph/rJ5dWGyy0Ok7UPg7EPzj\n" +
		  		   "Se9uiUouV2aUeCa1X5E/Xp9bqA84ysR2DZG023jYMV+no33xAqeVIeCvV3n3JXVz\n" +
		  		   "bDKAMSymA/DGtJ8zJU+AGQG8KhTmLEKBPV1rqh8nNf2RMh8WLVZgVJ/ZvEPfHWZv\n" +
		  		   "7a/74HWVhu6xU7OsKykPc3ALkxaoQA8ScGzVuFb0zZ2U1uU3F+q8eQIDAQABo4IB\n" +
		  		   "DjCCAQowHQYDVR0OBBYEFIk7/3EcGVtZA2XXqFlsmER5QbZgMIHaBgNVHSMEgdIw\n" +
		  		   "gc+AFIk7/3EcGVtZA2XXqFlsmER5QbZgoYGrpIGoMIGlMQswCQYDVQQGEwJGUjET\n" +
		  		   "MBEGA1UECBMKU29tZS1TdGF0ZTEOMAwGA1UEBxMFUEFSSVMxFjAUBgNVBAoTDUFt\n" +
		  		   "YmllbnRpYyBTQVMxFDASBgNVBAsTC0RldmVsb3BtZW50MR0wGwYDVQQDExR3d3cu\n" +
		  		   "YW1iaWVudGljLmNvbSBDQTEkMCIGCSqGSIb3DQEJARYVY29udGFjdEBhbWJpZW50\n" +
		  		   "aWMuY29tggkAzIrqkIwAKdQwDAYDVR0TBAUwAwEB/zANBgkqhkiG9w0BAQUFAAOC\n" +
		  		   "AgEAAbXHwh9VuN6/AxvrEA0gemKQl/kAO8+vMUpjTbXjLaAvy80DX4g3bLQfouVg\n" +
		  		   "2wgBJUv13+ylGkUPCyN3QbnMOuhCpjaCv9aDNzd7yOEYMDojZUeTXf9lcxTrv6S7\n" +
		  		   "KvPow4fAGjLqLzhDLdY+soXriQu3oD5MrbkXnCWVbpBiBhWDrgNbkmum9SLPa14w\n" +
		  		   "nnCJQwCKWCYSsua4Y5f49s+RSmAbNVWRNx+9GwW8VX4VYRM+zbPoa01hJe9UnBMi\n" +
		  		   "mUUM0oB62tU4vC/rZ8ykle8bbqEooPwlDgzgoj6t9uoZQ/ACY187Aup2xLMmxqSo\n" +
		  		   "y4Bl36K+xAwVIWPMiFZRz926GVum0nQnaZ4XpnZ+Yx+240NZmEX8bWIdLiXvCGWv\n" +
		  		   "670Uhas5pP6Yx3OHm6itTWEHsgQDpjYOJ1VANfGidbf6+OqDB/rxFczBuy3AJbSj\n" +
		  		   "+ZxBSY3LIjW+qwANSPKaEcefF7SQIvSgl5vs3/d5cu3sIJR5nsSiFuVd/criXPDa\n" +
		  		   "r+nyjvj8uJm713XkGKtxwRX0H1JvMIYtLmHHo13358V9GsZcudy89Q8E3oX2hTU3\n" +
		  		   "pAz9tvG4HaTzuU82U14AeUxfO4Ybksi+Wnv5HcFl3wi7FqlFuve3JH/8SqE86YFr\n" +
		  		   "7a5ZZHsgWd8Kq36kgyXghZJVILdnLR3OiIqFJ+sgPdNXnw4=\n" +
		  		   "-----END CERTIFICATE-----\n"; 
		  		
		  		  // importCertificate returns null only for a null string or a missing UTF-8
		  		  // charset. Neither applies to this constant, but a null result would fail on
		  		  // dereference in addRootCertificate.
		  		  Certificate cacert = importCertificate(cacertstring);
		  		  addRootCertificate(cacert);
	  }
	  
	  /**
	  * Hidden constructor to enforce singleton pattern
	  */
	 private SecurityManager() {
		  if (Log.DEBUG_MODE)
			  LOG.debug("inside SM constrcutor");
			  if (Log.DEBUG_MODE)
				  LOG.debug("exiting from constructor");
	  }
	  
  
   ///////////////Certificate related functions////////////////////////////////////////////////////

  
	/**
	 * Add a certificate to the keystore.
	 *
	 * @param cert the certificate to be added
	 * @param userid the alias
	 * @return the keystore result code
	 * @throws SysavexSecurityException 
	 */  
   public int addCertificate(Certificate cert,String userid) throws SysavexSecurityException {
	   KeyStoreWrapperInterface kw;
	   int result;
	
			kw = getKeyStoreWrapper();
			// cert must be non-null; it is dereferenced without a check. The meaning of the
			// returned code is defined by the keystore wrapper.
			result = kw.addCertificate(cert.certificateObj, userid);
	   
		return result;
   }
   
   /**
	 * Add a password to the keystore.
	 *
	 * @param alias the alias of the password
	 * @param password the password to store
	 * @return the keystore result code
	 * @throws SysavexSecurityException 
	 */
   public int addPassword(String alias, String password) throws SysavexSecurityException
   {
	   KeyStoreWrapperInterface kw= getKeyStoreWrapper();
	   return kw.addPassword(alias, password);
   }
   
   /**
	 * Retrieves a password from the keystore.
	 *
	 * @param alias the alias of the password to retrieve
	 * @throws SysavexSecurityException 
	 */
   public String getPassword(String alias) throws SysavexSecurityException
   {
	   KeyStoreWrapperInterface kw = getKeyStoreWrapper();
	   return kw.getPassword(alias);
   }
   
   /**
	 * Compares a plain password with the one stored in the keystore (if any).<br>
	 *
	 * @param alias the alias of the password
	 * @param password the plain password
	 * @return true if the plain password is the same as the one in the keystore
	 * @throws SysavexSecurityException 
	 */										   
   public boolean checkPassword(String alias, String password) throws SysavexSecurityException
   {
	   KeyStoreWrapperInterface kw = getKeyStoreWrapper();
	   return kw.checkPassword(alias, password);
   }

   /**
	 * Add a key and a certificate (pair) to the keystore.
	 *
	 * @param certandprivkey the certificate and private key to be added
	 * @param useralias the alias of the certificate
	 *
	 * @return the keystore result code
	 * @throws SysavexSecurityException 
	 */  
   public int addKeyPair(KeyPair certandprivkey, String useralias) throws SysavexSecurityException{   

	   KeyStoreWrapperInterface kw = getKeyStoreWrapper();
	   // Both the certificate and the private key of the pair must be set; each is dereferenced
	   // without a check.
	   return kw.addKeyPair(certandprivkey.cert.certificateObj,
                            certandprivkey.privKey.privateKeyObj, useralias);
   }

   /**
	 * Add the root certificate to the default keystore
	 *
	 * @param cert the certificate to be added
	 *
	 * @return the keystore result code
	 * @throws SysavexSecurityException 
	 */  
   public int addRootCertificate(Certificate cert) throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;

		kw = getKeyStoreWrapper();
		return kw.addRootCertificate(cert.certificateObj);
		
   }

   /**
	 * Delete all certificates from the keystore.
	 *
	 * @return the keystore result code
	 * @throws SysavexSecurityException when a security error occured 
	 */  
   public int deleteAllCertificates() throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   
		kw = getKeyStoreWrapper();
		return  kw.deleteAllCertificates();
   }

   /**
	 * Delete a certificate entry from the keystore identified
	 * by a given alias.
	 *
	 * @param useralias the alias of the certificate to be removed
	 * @return the keystore result code
	 * @throws SysavexSecurityException when a security error occured 
	 */  
   public int deleteCertificate(String useralias) throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   
		kw = getKeyStoreWrapper();
		return  kw.deleteCertificate(useralias);
   }


   /**
	 * Delete from the keystore a key entry with a given alias.
	 *
	 * @param userid the alias associated with the key pair to be removed
	 * @return the keystore result code
	 * @throws SysavexSecurityException when a security error occured 
	 */  
   public  int deleteKeyPair(String userid) throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   
		kw = getKeyStoreWrapper();
		return  kw.deleteKeyPair(userid);
   }


   /**
	 * Delete the root certificate entry from the default keystore
	 *
	 * @return the keystore result code
	 * @throws SysavexSecurityException when a security error occured 
	 */  
   public int deleteRootCertificate() throws SysavexSecurityException{
	   KeyStoreWrapperInterface  kw;
	   
		kw = getKeyStoreWrapper();
		return  kw.deleteRootCertificate();
   }

   /**
	 * Return from the keystore a certificate for a given alias
	 *
	 * @param useralias the alias of the certificate
	 * @return the certificate
	 * @throws SysavexSecurityException when a security error occured 
	 */  
   public Certificate getCertificate(String useralias) throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   Object certObj;
	   Certificate cert;
	   
		kw = getKeyStoreWrapper();
	    certObj = kw.getCertificate(useralias);
	    // A Certificate is returned even when the wrapper returns null for the alias, and its
	    // certificateObj then stays null. encrypt and verifySignature turn such a certificate into
	    // an InvalidParameterException rather than a lookup failure.
	    cert=new Certificate();
	    cert.certificateObj=certObj;
	    return cert;
   }

   /**
	 * Retrieve a key pair for a given alias.
	 *
	 * @param useralias the alias associated with the user key pair
	 * @return  the key pair, or null if none is found
	 * @throws SysavexSecurityException when a security error occured 
	 */  
   public KeyPair getKeyPair(String useralias) throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   RMSKeyPair rmskp;
	   KeyPair kp=null;
	   Certificate cert;
	   PrivateKey prvkey;
	   
		kw = getKeyStoreWrapper();
		// The wrapper must return an RMSKeyPair or null. Any other type throws ClassCastException
		// here. A null result gives a null KeyPair, unlike getCertificate.
		rmskp=(RMSKeyPair)kw.getKeyPair(useralias);
		if(rmskp!=null)
		{
			kp=new KeyPair();
			cert=new Certificate();
			prvkey=new PrivateKey();
			cert.certificateObj=rmskp.cert;
			prvkey.privateKeyObj=rmskp.privKey;
			kp.cert=cert;
			kp.privKey=prvkey;
		}
	    return kp;
   }


   /**
	 * Retrieve the root certificate from the default keystore
	 *
	 * @return the root certificate
	 * @throws SysavexSecurityException when a security error occured 
	 */  
   public  Certificate getRootCertificate() throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   Object certObj;
	   Certificate cert;
	   
		kw = getKeyStoreWrapper();
	    certObj = kw.getRootCertificate();
	    // Like getCertificate, this always returns a Certificate object, possibly holding a null
	    // certificateObj.
	    cert=new Certificate();
	    cert.certificateObj=certObj;
	    return cert;
   }

   /**
	 * Verify the givenn certificate
	 *
	 * @param certificate the certificate to be verified
	 *
	 * @return the verification state of the certificate
	 * @throws SysavexSecurityException 
	 */ 
  public  boolean verifyCertificate(Certificate certificate) throws SysavexSecurityException{
	  
	  CertificateWrapperInterface cw;
	  int result;
	  boolean flag = false;
	  
	  cw = getCertificateWrapper();
	  // Any result other than 1, including error codes, is reported as false.
	  result =  cw.verifyCertificate(certificate.certificateObj);
	  
	  // the wrapper returns 1 when the certificate is valid
	  if (result == 1)
		  flag = true;
	 
	  return flag;
	  
  }
  
  
  
  
  ///////////////////////////////////////Security Module functions//////////////////////////////////////////////

  /**
   * Create a digital signature
   *
   *@param data The data to be signed
   *@param prKey the private key to be used to sign the data
   *
   * @return The Base64 encoded signature
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured
   */
  public String sign(String data, PrivateKey prKey)  throws InvalidParameterException,SysavexSecurityException{
	  
	  // These checks run before any wrapper is loaded, so bad arguments never trigger class
	  // loading.
	  if (data == null || prKey == null || prKey.privateKeyObj == null)
		  throw new InvalidParameterException();
	  
	  RSAWrapperInterface rsawrapper;
	  byte[] cryptedHash ;
	  
	
		rsawrapper = getRSAWrapper();
		try {
			// The signature covers the hash string, not the text. That string is encoded as UTF-8
			// and encrypted with the private key, then Base64-encoded. verifySignature recomputes
			// the same hash string and compares it, so both sides must use the same hash method.
			cryptedHash = rsawrapper.encryptWithPrivate(hash(data).getBytes("UTF-8"), prKey.privateKeyObj);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run. If it did, the caller would get null instead of an exception.
			return null;
		}
	
	  return Base64.encode(cryptedHash);
  }
  
  
  
  /**
   * Verify a digital signature (using a public key)
   *
   * @param text data signed
   * @param signature digital signature to be verified
   * @param cert certificate containing the public key to be used to verify the data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured
   */
  public boolean verifySignature(String text, String signature, Certificate cert)  throws InvalidParameterException,SysavexSecurityException{
	  if (signature == null || text  == null || cert == null || cert.certificateObj == null)
		  throw new InvalidParameterException();
	  
	  RSAWrapperInterface rsawrapper;
	  Object pubKey;
	  byte decodedHashData[];
	  String decodedHash;
	  byte[] encryptedHashData;
	  
	  rsawrapper = getRSAWrapper();
	  pubKey = rsawrapper.getPublicFromCertificate(cert.certificateObj);
	  
	  // A certificate without a usable public key yields false, not an exception.
	  if (pubKey == null)
		  return false;
	  
	  encryptedHashData = Base64.decode(signature);
	
	  decodedHashData = rsawrapper.decryptWithPublic(encryptedHashData,pubKey);
	  
	  // A signature that does not decrypt under this key gives false here instead of throwing.
	  if (decodedHashData == null)
		  return false;
	  
	  // new String without a charset uses the platform default, whereas sign encoded the hash with
	  // UTF-8. The comparison below relies on the hash string decoding the same way under both.
	  decodedHash = new String(decodedHashData);
	
	  //the hash of the text is signed; signatures of the text itself are still read
	  if (decodedHash.equals(hash(text)) || decodedHash.equals(text))
		  return true;
	  else
		  return false;		   
  }

  /**
   * Import a certificate from a PEM string.
   */
  public Certificate importCertificate(String fileString)throws SysavexSecurityException{
	  
	  // A null argument returns null rather than throwing InvalidParameterException as the crypto
	  // methods do. Callers must check the result.
	  if (fileString == null)
		  return null;
	  
	  CertificateWrapperInterface certwrapper = getCertificateWrapper();
	  Object obj;
	try {
		// The PEM text is passed to the wrapper as UTF-8 bytes; parsing and its failures are left
		// to the wrapper.
		obj = certwrapper.loadCertificate(fileString.getBytes("UTF-8"));
	} catch (UnsupportedEncodingException e) {
		return null;
	}
	  Certificate cert = new Certificate();
	  cert.certificateObj = obj;
	  return cert;
  }
  
  
  /**
   * Same conversion as getKeyPair: the wrapper result must be an RMSKeyPair or null, and null
   * input or a null result gives a null KeyPair.
   */
  public KeyPair importKeyPair(String fileString)throws SysavexSecurityException{
	  
	  if (fileString == null)
		  return null;
	  
	  CertificateWrapperInterface certwrapper = getCertificateWrapper();
	  KeyPair kp=null;
	  Certificate cert;
	  PrivateKey prvkey;
	  RMSKeyPair rmskp=null;  
	
	try {
		rmskp = (RMSKeyPair)certwrapper.loadKeyPair(fileString.getBytes("UTF-8"));
	} catch (UnsupportedEncodingException e) {
		return null;
	}
	if(rmskp!=null)
	{
		kp=new KeyPair();
		cert=new Certificate();
		prvkey=new PrivateKey();
		cert.certificateObj=rmskp.cert;
		prvkey.privateKeyObj=rmskp.privKey;
		kp.cert=cert;
		kp.privKey=prvkey;
	}
	return kp;
  }  
  
  /**
   * Decrypt a data encrypted with a public key using the matching private key.
   *
   *@param ciphertext The Base64 encoded data to be decrypted
   *@param prKey the private key to be used to decrypt data
   *
   * @return The decrypted data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured
   */
  public String decrypt(String ciphertext, PrivateKey prKey)  throws InvalidParameterException,SysavexSecurityException{
	 
	  // The Base64 decoding runs before the null checks of the byte[] overload, so a null
	  // ciphertext reaches Base64.decode first.
	  byte[] b64decodedString = Base64.decode(ciphertext);
	  byte[] decodedData = decrypt(b64decodedString, prKey);
	  // This uses the platform default charset, while encrypt(String, Certificate) encodes with
	  // UTF-8. Round trips give the same text when the default is UTF-8 or the text is ASCII.
	  return new String(decodedData);
  }

  /**
   * Decrypt a data encrypted with a public key using the matching private key.
   *
   *@param ciphertext The bytes array to be decrypted
   *@param prKey the private key to be used to decrypt data
   *
   * @return The decrypted data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured
   */
  public  byte[]  decrypt(byte[] ciphertext, PrivateKey prKey)  throws InvalidParameterException,SysavexSecurityException{
	  if (ciphertext == null || prKey == null || prKey.privateKeyObj == null)
		  throw new InvalidParameterException();
	  
	  RSAWrapperInterface rsawrapper;
	  rsawrapper = getRSAWrapper();
	  
	  try{
		  // Every exception from the wrapper, checked or not, becomes a SysavexSecurityException
		  // whose message starts with DecryptionException.
		  return rsawrapper.decryptWithPrivate(ciphertext, prKey.privateKeyObj);
	  }catch (Exception e){
		  throw new SysavexSecurityException("DecryptionException "+e.toString());
	  }
  }

   /**
   * Encrypt data using a public key which can then be decrypted by the matching private key.
   *
   *@param plaintext The data to be cyphered
   *@param cert the certificate containing the public key to be used to encrypt data
   *
   * @return The Base64 encoded encrypted data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured
   */
  public String encrypt(String plaintext, Certificate cert)  throws InvalidParameterException,SysavexSecurityException{
	  byte []encodedData;
	try {
		// plaintext must be non-null; getBytes runs before the null check in the byte[] overload.
		encodedData = encrypt(plaintext.getBytes("UTF-8"), cert);
	} catch (UnsupportedEncodingException e) {
		return null;
	}
	  return Base64.encode(encodedData);
  }

  /**
   * Encrypt data using a public key which can then be decrypted by the matching private key.
   *
   *@param plaintext The data to be cyphered
   *@param cert the certificate containing the public key to be used to encrypt data
   *
   * @return The encrypted data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured
   */
  public byte[] encrypt(byte[] plaintext, Certificate cert) throws InvalidParameterException,SysavexSecurityException{
	  
	  if (plaintext == null || cert == null || cert.certificateObj == null)
		  throw new InvalidParameterException();
	  // The limit is on the byte length, and 256 or more bytes is rejected, so at most 255 bytes
	  // pass. For the String overload this counts UTF-8 bytes, not characters: 128 two-byte
	  // characters make 256 bytes and are refused.
	  if(plaintext.length >= MAX_RSA_ENCODE_LENGTH)
		  throw new InvalidParameterException("Max RSA encode length is "+MAX_RSA_ENCODE_LENGTH);
	  
	  RSAWrapperInterface rsawrapper;
	  Object pubKey;
	  
	  rsawrapper = getRSAWrapper();
	  pubKey = rsawrapper.getPublicFromCertificate(cert.certificateObj);
	  
	  // Unlike verifySignature, this returns null instead of throwing when no public key is found.
	  // The String overload then passes that null to Base64.encode.
	  if (pubKey == null)
		  return null;
	  
	  try{
		  return rsawrapper.encryptWithPublic(plaintext, pubKey);
	  }catch(Exception e){
		  // As in decrypt, any wrapper failure is rethrown with an EncryptionException prefix.
		  throw new SysavexSecurityException("EncryptionException "+e.toString());
	  }
  }
  
  /**
   * Generate a symmetric key to encode with AES
   */
  public Key generateSymmetricKey(){
	  Key newKey = new Key();
	  newKey.newKey();
	  return newKey;
  }
  
  /**
   * Generate a symmetric key to encode with AES
   * @param passphrase The passphrase to use
   */
  public Key generateSymmetricKey(String passphrase) throws SysavexSecurityException{
	  Key newKey = new Key();
	  newKey.newKey(passphrase);
	  return newKey;
  }
  
  /**
   * Decrypt a data encrypted with a symmetric key.
   *
   *@param ciphertext The data to be decrypted
   *@param key the symmetric key to be used to decrypt data
   *
   * @return The decrypted data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured in security package
   */
  public String decrypt(String ciphertext, Key key)  throws InvalidParameterException,SysavexSecurityException{
	  if (ciphertext == null || key == null)
		  throw new InvalidParameterException();
	  
	  AESWrapperInterface aeswrapper = getAESWrapper();
	  // The String overloads work on hex strings; a null from the wrapper is turned into an
	  // exception, so callers never get null here.
	  String res = aeswrapper.decodeHexString(ciphertext, key.keyByteSring());
	  if (res == null)
		  throw new SysavexSecurityException("Unable to decryot");
	  return res;
  }

  /**
   * Decrypt a data encrypted with a symmetric key key.
   *
   *@param ciphertext The bytesarray to be decrypted
   *@param key the symmetric key to be used to decrypt data
   *
   * @return The decrypted data bytesarray
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured in security package
   */
  public  byte[]  decrypt(byte[] ciphertext, Key key)  throws InvalidParameterException,SysavexSecurityException{
	  if (ciphertext == null || key == null)
		  throw new InvalidParameterException();
	  
	  AESWrapperInterface aeswrapper = getAESWrapper();
	  byte[] res = aeswrapper.decodeBytes(ciphertext, key.keyByteSring());
	  if (res == null)
		  throw new SysavexSecurityException("Unable to decryot");
	  return res;
  }
  
  /**
   * Encrypt  data using a symmetric key.
   *
   *@param plaintext The data to be cyphered
   *@param key the symmetric key to be used to encrypt data
   *
   * @return The encrypted data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured in security package
   */
  public String encrypt(String plaintext, Key key)  throws InvalidParameterException,SysavexSecurityException{
	  if (plaintext == null || key == null)
		  throw new InvalidParameterException();
	  
	  AESWrapperInterface aeswrapper = getAESWrapper();
	  String res = aeswrapper.encodeHexString(plaintext, key.keyByteSring());
	  if (res == null)
		  throw new SysavexSecurityException("Unable to encrypt");
	  return res;
  }

  /**
   * Encrypt data using a symmetric key.
   *
   *@param plaintext The data to be cyphered
   *@param key the symmetric key to be used to encrypt data
   *
   * @return The encrypted data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured in security package
   */
  public byte[] encrypt(byte[] plaintext, Key key) throws InvalidParameterException,SysavexSecurityException{
	  if (plaintext == null || key == null)
		  throw new InvalidParameterException();
	  
	  AESWrapperInterface aeswrapper = getAESWrapper();
	  byte[] res = aeswrapper.encodeBytes(plaintext, key.keyByteSring());
	  if (res == null)
		  throw new SysavexSecurityException("Unable to encrypt");
	  return res;
  }

  /**
   * Encrypt data using a symmetric key.
   *
   *@param plaintext The data to be cyphered
   *@param srcPos The position in the input array to start from
   *@param length The size of the data in the input array
   *@param out the output array for the encrypted data
   *@param key the symmetric key to be used to encrypt data
   *
   * @return The number of bytes written in output
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured in security package
   */
  public int encrypt(byte[] plaintext, int srcPos, int length, byte out[], Key key) throws InvalidParameterException,SysavexSecurityException{
	  if (plaintext == null || out == null || key == null)
		  throw new InvalidParameterException();
	  
	  AESWrapperInterface aeswrapper = getAESWrapper();
	  int res = aeswrapper.encodeBytes(plaintext, srcPos, length, out, key.keyByteSring());
	  // A count of zero is treated as a failure just like a negative code. srcPos and length are
	  // passed on unchecked, so their bounds are left to the wrapper.
	  if (res <= 0)
		  throw new SysavexSecurityException("Unable to encrypt");
	  return res;
  }
  
  
  /**
   * Decrypt a data
   *
   *@param ciphertext The bytesarray to be decrypted
   *@param srcPos The position in the input array to start from
   *@param length The size of tha data in the input array
   *@param out The output array for the decrypted data
   *@param key the symmetric key to be used to decrypt data
   *
   * @return The number of bytes written in output
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured in security package*/
  public int decrypt(byte[] ciphertext, int srcPos, int length, byte out[], Key key) throws InvalidParameterException,SysavexSecurityException{
	  if (ciphertext == null  || out == null || key == null)
		  throw new InvalidParameterException();
	  
	  AESWrapperInterface aeswrapper = getAESWrapper();
	  // Same rule as the encrypting overload: only a positive byte count counts as success.
	  int res = aeswrapper.decodeBytes(ciphertext, srcPos, length, out, key.keyByteSring());
	  if (res <= 0)
		  throw new SysavexSecurityException("Unable to decryot");
	  return res;
  }
  
  
  
  /**
   * Calculate the hash of a data.
   *
   *@param data The data to hash
   *
   * @return The hash of the data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured in security package*/
  public String hash(String data) throws InvalidParameterException, SysavexSecurityException{
	  if (data == null)
		  throw new  InvalidParameterException();
	  
	  SHA1WrapperInterface sha1wrapper = getSHA1Wrapper();
	  try{
		  // Any exception thrown by the hash wrapper is rethrown with a HashException prefix, so
		  // callers only see SysavexSecurityException.
		  return sha1wrapper.getHash(data);
	  }catch (Exception e){
		  throw new SysavexSecurityException("HashException "+e.toString());
	  }
  }
  
  /**
   * Calculate the hash of a data.
   *
   *@param data The data to hash
   *
   * @return The hash of the data
   * @throws InvalidParameterException 
   * @throws SysavexSecurityException when a security error occured in security package*/
  public  String hash(byte[] data) throws InvalidParameterException, SysavexSecurityException{
	  if (data == null)
		  throw new  InvalidParameterException();
	  
	  SHA1WrapperInterface sha1wrapper = getSHA1Wrapper();
	  try{
		  return sha1wrapper.getHash(data);
	  }catch (Exception e){
		  throw new SysavexSecurityException("HashException "+e.toString());
	  }
  }
  
  /**
	 * Return an enumeration of all aliases available in the keyStore.
	 *
	 * @return an enumeration of all aliases available in the keyStore
   * @throws SysavexSecurityException when a security error occured
	 */
  public  Enumeration getAllAliases() throws SysavexSecurityException{
	  KeyStoreWrapperInterface kw;
	  Enumeration em;
	
		kw = getKeyStoreWrapper();
	    em = kw.getAllAliases();
	    return em;
  }
  
  /**
	 * Add a symmertric key to the store.
	 *
	 * @param key The key to store
	 * @param alias the alias of the symkey
	 * @return the keystore result code
   * @throws SysavexSecurityException when a security error occured
	 */
   public int storeSymKey(Key key, String alias) throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   int result;
	   
		kw = getKeyStoreWrapper();
		// The key is stored as the raw bytes from keyBytes; getSymKey rebuilds a Key by setting
		// data to exactly those bytes.
		result = kw.storeSymKey(key.keyBytes(), alias);
	    return result;
   }
  

   public Key getSymKey(String alias) throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   byte []data;
	   Key key ;
	   
		kw = getKeyStoreWrapper();
	    // The stored entry must be a byte array or null; any other type throws ClassCastException.
	    // A missing alias returns null here rather than an empty Key.
	    data = (byte[])kw.getSymKey(alias);
	    if (data == null)
	    	return null;
	    key = new Key();
	    key.data = data;
	    return key;
   }
   public int deleteSymKey(String alias) throws SysavexSecurityException{
	   KeyStoreWrapperInterface kw;
	   int result;
	   
		kw = getKeyStoreWrapper();
		result = kw.deleteSymKey(alias);
	    return result;
   }
   
   
   
   
   //////////////////////////Libraries configuration/////////////////////////////////////

   /**
    * Get the instance of the KeyStore Wrapper.
    * @return the KeyStoreWrapper
    */
   private  KeyStoreWrapperInterface getKeyStoreWrapper()throws SysavexSecurityException{
	      // The wrapper is created on first use and kept for the life of this instance. If
	      // creation fails, the field stays null and the next call tries again.
	      if (keyStoreWrapper == null) {
	          try {
	              // The class is found by its name at run time, so it must be on the classpath and
	              // have an accessible no-argument constructor. All three reflective failures are
	              // rethrown as SysavexSecurityException.
	              Class kswClass = Class.forName(KEYSTORE_WRAPPER);
	              this.keyStoreWrapper = (KeyStoreWrapperInterface)kswClass.newInstance();
	            }
	          catch (InstantiationException ie) {
	            throw new SysavexSecurityException(ie.toString());
	          }
	          catch (IllegalAccessException iae) {
	            throw new SysavexSecurityException(iae.toString());
	          } catch (ClassNotFoundException e) {
				throw new SysavexSecurityException(e.toString());
			}
	      }

	    return keyStoreWrapper;
   }
   
   /**
    * Get the instance of the RSA Wrapper.
    */
   private RSAWrapperInterface getRSAWrapper()throws SysavexSecurityException{
	      // Same lazy, retry-on-failure loading as the keystore wrapper, for the RSA class.
	      if (this.rsaWrapper == null) {
	        try {
	        	
	          Class rswClass = Class.forName(RSA_WRAPPER);
	          this.rsaWrapper = (RSAWrapperInterface)rswClass.newInstance();
	        }
	         catch (InstantiationException ie) {
	           throw new SysavexSecurityException(ie.toString());
	        }
	        catch (IllegalAccessException iae) {
	          throw new SysavexSecurityException(iae.toString());
	        } catch (ClassNotFoundException e) {
				throw new SysavexSecurityException(e.toString());
			}
	      }

	   return this.rsaWrapper;
	 
   }

   /**
    * Get the instance of the Certificate Wrapper.
    */
   public CertificateWrapperInterface getCertificateWrapper()throws SysavexSecurityException{
	      // Unlike the other wrapper getters this one is public, so callers outside the class
	      // share the same lazily built instance.
	      if (certificateWrapper == null) {
	        try {
	          Class cwClass = Class.forName(CERTIFICATE_WRAPPER);
	          this.certificateWrapper = (CertificateWrapperInterface)cwClass.newInstance();
	        }
	        catch (InstantiationException ie) {
	          throw new SysavexSecurityException(ie.toString());
	        }
	        catch (IllegalAccessException iae) {
	          throw new SysavexSecurityException(iae.toString());
	        } catch (ClassNotFoundException e) {
				throw new SysavexSecurityException(e.toString());
			}
	      }
	    return certificateWrapper;
   }
   
   
   /**
    * Get the instance of the AES Wrapper.
    */
   private  AESWrapperInterface getAESWrapper()throws SysavexSecurityException{
	      // Loaded lazily like the other wrappers; every symmetric encrypt and decrypt goes
	      // through this single instance.
	      if (aesWrapper == null) {
	        try {
	        	Class aswClass = Class.forName(AES_WRAPPER);
	        	this.aesWrapper = (AESWrapperInterface)aswClass.newInstance();
	        }
	        catch (InstantiationException ie) {
	          throw new SysavexSecurityException(ie.toString());
	        }
	        catch (IllegalAccessException iae) {
	          throw new SysavexSecurityException(iae.toString());
	        } catch (ClassNotFoundException e) {
				throw new SysavexSecurityException(e.toString());
			}
	      }
	 
	 return aesWrapper;
   }

    /**
    * Get the instance of the SHA1 Wrapper.
    */
   private SHA1WrapperInterface getSHA1Wrapper()throws SysavexSecurityException{
	      // Loaded lazily like the other wrappers; both hash overloads share this instance.
	      if (sha1Wrapper == null) {
	        try {
	        	Class swClass = Class.forName(SHA1_WRAPPER);
	        	this.sha1Wrapper = (SHA1WrapperInterface)swClass.newInstance();
	        }
	        catch (InstantiationException ie) {
	          throw new SysavexSecurityException(ie.toString());
	        }
	        catch (IllegalAccessException iae) {
	          throw new SysavexSecurityException(iae.toString());
	        } catch (ClassNotFoundException e) {
				throw new SysavexSecurityException(e.toString());
			}
	      }
	  return sha1Wrapper;
   }



   //Privates members

  /** Wrapper for the KeyStore */
  private KeyStoreWrapperInterface keyStoreWrapper = null;
  /** Wrapper for RSA Operations */
  private RSAWrapperInterface rsaWrapper = null;
  /** Wrapper for certificates */
  private CertificateWrapperInterface certificateWrapper = null;
  /** Wrapper for AES operatations */
  private AESWrapperInterface aesWrapper = null;
  /** Wrapper for SHA1 operations */
  private SHA1WrapperInterface sha1Wrapper = null;
  

}
