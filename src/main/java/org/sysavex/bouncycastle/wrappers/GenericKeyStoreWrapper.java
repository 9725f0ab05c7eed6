package org.sysavex.bouncycastle.wrappers;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Enumeration;

import javax.crypto.SecretKey;

import org.sysavex.security.wrappers.KeyStoreWrapperInterface;
import org.sysavex.security.wrappers.util.KeyStoreWrapperConstants;
import org.sysavex.security.wrappers.util.RMSKeyPair;
import org.sysavex.utils.Methods;

/**
 * 
 * A generic Java KeyStore Wrapper.
 * 
 * This class stores its keystores as files on the file system.
 * 
 *
 */
public class GenericKeyStoreWrapper implements KeyStoreWrapperInterface {

	/**
	 * Control the OS type and keystore name preferences
	 */
	public GenericKeyStoreWrapper(){
				
		// These settings are static and are rewritten by every new instance; when java.vendor is
		// unset they keep whatever values they had.
		if (System.getProperty("java.vendor")!=null){
			if (System.getProperty("java.vendor").contains("Android")){
				KeyStoreWrapperConstants.KEYSTORETYPE = "BKS";
				KeyStoreWrapperConstants.PATH_PREFIX = "/Examplevendor/keystore";
			}
			else{
				if (System.getProperty("java.vendor").contains("Apple")){
					KeyStoreWrapperConstants.KEYSTORETYPE = "JCEKS";
					KeyStoreWrapperConstants.PATH_PREFIX = "/Volumes/Data";
				}
				else{
					//work by default as computer and server
					KeyStoreWrapperConstants.KEYSTORETYPE = "JCEKS";
					KeyStoreWrapperConstants.PATH_PREFIX = "";
				}				
			}
		}
	}

	/**
	 * load the KeyStore used by the library
	 * @param storeName the name of the KeyStore
	 * @param userID the identifier (alias) for the KeyStore entry
	 * @param storeType the KeyStore type
	 * @return The KeyStore object
	 */
	protected synchronized KeyStore loadKeyStore(String storeName, String userID, String storeType){
		try {
			// synchronized locks this instance only, while the names, path and password read here
			// are static and shared by all instances.
			KeyStore ks = KeyStore.getInstance(storeType);
			if (ks!= null){
				File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH+"/"+storeName);
				FileInputStream fis = null;
				// When the file does not exist yet, load(null, ...) initialises an empty keystore,
				// so the first save creates the file. userID plays no part in loading.
				if (f.exists()){
					fis = new FileInputStream(f);

				}
				try {
					ks.load(fis, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
				} finally {
					if (fis!=null){
						fis.close();
					}
				}
			}
			
			return ks;
		} 
		catch (KeyStoreException e) {
			// Every failure collapses to null, and callers treat null as nothing done.
			return null;
		} 
		catch (NoSuchAlgorithmException e) {
			return null;
		} 
		catch (CertificateException e) {
			return null;
		} 
		catch (IOException e) {			
			return null;
		}

	}

	/**
	 * Save the KeyStore to the keystore directory
	 * @param ks The KeyStore to save
	 * @param storeName the name for the keyStore
	 * @param userID the entry identifier (alias), if applicable
	 * @return true if save succeed, false if not
	 */
	protected synchronized boolean saveKeyStore(KeyStore ks, String storeName, String userID){
		File f = new File(KeyStoreWrapperConstants.KEYSTORE_PATH+"/"+storeName);
		try {		
			//the keystore is written aside, and replaces the file once whole
			File tmp = new File(f.getPath()+".tmp");
			// The directory is created only when the store file is missing; mkdirs does nothing if
			// it already exists.
			if (!f.exists()){
				File d = new File(KeyStoreWrapperConstants.KEYSTORE_PATH);
				d.mkdirs();
			}
			// createNewFile returns false when a .tmp is left from an earlier run; the stream
			// below truncates it anyway.
			tmp.createNewFile();			
			FileOutputStream fos = new FileOutputStream(tmp);
			try {
				ks.store(fos, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());
			} finally {
				fos.close();
			}
			// The old file is deleted before the rename because File.renameTo is platform
			// dependent and may not replace an existing target. Between these two calls no store
			// file exists under the final name.
			if (f.exists()){
				f.delete();							
			}
			// On false the new content exists only in the .tmp file.
			return tmp.renameTo(f);
		} 
		catch (IOException e) {
			return false;
		} catch (KeyStoreException e) {

			return false;
		} catch (NoSuchAlgorithmException e) {

			return false;
		} catch (CertificateException e) {

			return false;
		}	

	}

	/**
	 * Retrieve the server root certificate
	 * @return the BouncyCastle X509 root certificate
	 */
	@Override
	public synchronized Object getRootCertificate() {

		X509Certificate xcert = null;
		X509CertificateStructure xcertstruct = null;

		KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE, KeyStoreWrapperConstants.KEYSTORETYPE);
		if (ks==null){
			return null;
		}
		try {
			// Trusted certificate entries carry no protection, so null is passed.
			KeyStore.TrustedCertificateEntry tscert = (KeyStore.TrustedCertificateEntry) ks.getEntry(KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE, null);
			if (tscert ==null){
				return null;
			}
			xcert = (X509Certificate) tscert.getTrustedCertificate();

			if (xcert== null)
				return xcertstruct;

			// The caller receives a BouncyCastle X509CertificateStructure built from the DER
			// encoding, not the JCA certificate.
			byte[] certbytes = xcert.getEncoded();

			ASN1Wrapper wrapper = new ASN1Wrapper();	
			ASN1Sequence asn1seq = wrapper.getFromByte(certbytes);

			if (asn1seq!=null){
				xcertstruct = new X509CertificateStructure(asn1seq);

				return xcertstruct;
			}
			else
				return null;
		}catch (NoSuchAlgorithmException e) {
			return null;

		} catch (UnrecoverableEntryException e) {

			return null;
		} catch (KeyStoreException e) {

			return null;
		} catch (CertificateEncodingException e) {

			return null;
		}

	}

	/**
	 * Delete the server root certificate
	 * @return 1 if success, 0 if not
	 */
	@Override
	public synchronized int deleteRootCertificate() {

		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return 0;
			}

			ks.deleteEntry(KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE);

			if (saveKeyStore(ks,KeyStoreWrapperConstants.KEYSTORENAME, KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE)){
				return 1;
			}
			else
				return 0;
		} catch (KeyStoreException e) {

			return 0;
		}	
	}

	/**
	 * Add a Certificate to the root KeyStore
	 * @param rootcert The Certificate to store
	 * @return 1 if success, 0 if fail
	 */
	@Override
	public synchronized int addRootCertificate(Object rootcert) {
		X509Certificate xcert = null;

		if (rootcert instanceof X509CertificateStructure){


			// The BouncyCastle structure is re-parsed from its DER bytes into a JCA certificate,
			// since the keystore holds only java.security.cert.Certificate objects.
			byte[] certbytes = ((X509CertificateStructure)rootcert).getDEREncoded();
			ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);

			try {
				xcert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
				bais.close();
			} catch (CertificateException e) {

				return 0;
			} 
			catch (IOException e) {

				return 0;
			}

		}
		else if (rootcert instanceof X509Certificate){
			xcert = (X509Certificate) rootcert;
		}

		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return 0;
			}

			KeyStore.TrustedCertificateEntry tsxcert = new KeyStore.TrustedCertificateEntry(xcert);
			ks.setEntry(KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE, tsxcert, null); 

			if (saveKeyStore(ks, KeyStoreWrapperConstants.KEYSTORENAME,KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE)){
				return 1;
			}
			else
				return 0;		

		} catch (KeyStoreException e) {

			return 0;
		}

	}

	/**
	 * Remove all the entries stored in the current KeyStore
	 * This operation removes the root certificate as well as any key entry.
	 * @return 1 if success, 0 if fail
	 */
	@Override
	public synchronized int deleteAllCertificates() {
		Enumeration<String> em = null;

		try {
			// Clears only the store currently named in KEYSTORENAME; the password store is left as
			// is unless it is the one selected.
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,null, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return 0;
			}
			em = ks.aliases();

			while (em.hasMoreElements()) {
				String alias = em.nextElement();
				ks.deleteEntry(alias);
			}
			if (!saveKeyStore(ks, KeyStoreWrapperConstants.KEYSTORENAME,null)){
				return 0;
			}

		} catch (KeyStoreException e) {

			return 0;
		}
		return 1;
	}

	/**
	 * Retrieve the saved password hash and check it against the given password
	 * @param userID The user id
	 * @param pwd The user password
	 * @return true if the hash of the password is the same as the stored one
	 */
	@Override
	public synchronized boolean checkPassword(String userID, String pwd) {

		if(userID != null && pwd!=null){
			SHA1Wrapper shaWrapper = new SHA1Wrapper();
			String pwdHash = shaWrapper.getHash(pwd);
			String dbPwdHash = getPassword(userID);
			// indexOf(':') > 0 requires a non-empty salt before the colon; a value without one is
			// compared with the plain SHA1Wrapper hash instead. The salted branch rebuilds the
			// whole salt:hash string, so equals checks salt and hash together.
			if (dbPwdHash != null && dbPwdHash.indexOf(':') > 0){
				//salted hash: salt:hash
				pwdHash = hashPassword(pwd, Methods.hexToByte(dbPwdHash.substring(0, dbPwdHash.indexOf(':'))));
			}
			return (pwdHash.equals(dbPwdHash));
		}
		else{
			return false;
		}
	}

	/**
	 * Retrieve the stored password hash for the given user from the password keystore
	 * @param userID The user id.
	 * @return the stored password hash or null if none
	 */
	@Override
	public synchronized String getPassword(String userID) {	

		if (userID==null)
			return null;

		// The store name is a shared static, and switching it sends getSymKey to the password
		// store. Both return paths below must restore it, and they restore DEFAULTKEYSTORENAME,
		// not whatever name was selected before the call.
		KeyStoreWrapperConstants.KEYSTORENAME = KeyStoreWrapperConstants.PWDSTORENAME;

		Object bytePwd = getSymKey(userID);

		if (bytePwd!=null){
			if(bytePwd instanceof byte[]){
				String result = new String((byte[])getSymKey(userID));

				KeyStoreWrapperConstants.KEYSTORENAME = KeyStoreWrapperConstants.DEFAULTKEYSTORENAME;
				return result;
			}
		}
		KeyStoreWrapperConstants.KEYSTORENAME = KeyStoreWrapperConstants.DEFAULTKEYSTORENAME;
		return null;


	}

	/**
	 * Store the hash of a password in the password keystore
	 * @param userID the user id the password belongs to
	 * @param pwd the password
	 * @return 1 if success otherelse 0.
	 */
	@Override
	public synchronized int addPassword(String userID, String pwd) {
		int result;

		if (userID != null && pwd!=null){

			// Same switch as in getPassword; the reset below runs only if storeSymKey returns
			// normally.
			KeyStoreWrapperConstants.KEYSTORENAME = KeyStoreWrapperConstants.PWDSTORENAME;

			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			String pwdHash = hashPassword(pwd, salt);

			// The hash string is kept as the raw bytes of a secret key entry; getPassword rebuilds
			// the String from those bytes.
			result = storeSymKey(pwdHash.getBytes(), userID);


			KeyStoreWrapperConstants.KEYSTORENAME = KeyStoreWrapperConstants.DEFAULTKEYSTORENAME;

			return result;
		}
		return 0;

	}

	/**
	 * Salted and iterated (PBKDF2) hash of a password
	 * @return the salt and the hash in hex, as salt:hash
	 */
	private static String hashPassword(String pwd, byte[] salt) {
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
		// PKCS5S2ParametersGenerator is PBKDF2 with HMAC-SHA1 by default. Only the salt is stored
		// next to the hash, so changing the 10000 iterations or the 160-bit length makes every
		// hash already stored fail checkPassword.
		gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(pwd.toCharArray()), salt, 10000);
		// The result is hex(salt) + ":" + hex(key); with the 16-byte salt from addPassword, that
		// is 16 salt bytes and 20 key bytes (160 bits).
		return Methods.byteToHex(salt) + ":" + Methods.byteToHex(((KeyParameter) gen.generateDerivedParameters(160)).getKey());
	}

	/**
	 * Add a certificate to the local store
	 * @param cert Certificate to store
	 * @param userID Certificate holder ID
	 * @return 1 if success, 0 if fail
	 */
	@Override
	public synchronized int addCertificate(Object cert, String userID) {

		X509Certificate xcert = null;

		if (cert instanceof X509CertificateStructure){

			byte[] certbytes = ((X509CertificateStructure)cert).getDEREncoded();
			ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);

			try {
				xcert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
				bais.close();
			} catch (CertificateException e) {

				return 0;
			} 
			catch (IOException e) {

				return 0;
			}
		} else if (cert instanceof X509Certificate){
			xcert = (X509Certificate) cert;
		}

		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,userID, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return 0;
			}

			// setCertificateEntry throws KeyStoreException if the alias already holds a key entry,
			// which ends in 0.
			ks.setCertificateEntry(userID, xcert);

			if (saveKeyStore(ks, KeyStoreWrapperConstants.KEYSTORENAME,userID)){
				return 1;
			}
			else
				return 0;		

		} catch (KeyStoreException e) {

			return 0;
		}

	}

	/**
	 * Delete the certificate from the local storage
	 * @param userID Certificate holder ID
	 * @return  1 is success, 0 if not
	 */
	@Override
	public synchronized int deleteCertificate(String userID) {

		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,userID, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return 0;
			}

			// Certificates, key pairs and symmetric keys share one alias space in the current
			// store; deleting by userID removes whatever entry sits there.
			ks.deleteEntry(userID);

			if (saveKeyStore(ks, KeyStoreWrapperConstants.KEYSTORENAME,userID)){
				return 1;
			}
			else
				return 0;
		} catch (KeyStoreException e) {

			return 0;
		}	
	}

	/**
	 * Retrieve a certificate from the local storage
	 * @param userID Certificate holder ID
	 * @return  X509CertificateStructure containing the target certificate
	 */
	@Override
	public synchronized Object getCertificate(String userID) {

		X509Certificate xcert = null;
		X509CertificateStructure bcxcert = null;
		try {

			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,userID, KeyStoreWrapperConstants.KEYSTORETYPE);

			if (ks==null){
				return null;
			}

			// KeyStore.getCertificate also returns the first certificate of a key entry's chain,
			// so this also finds the certificate of a key pair stored under the same alias.
			xcert = (X509Certificate) ks.getCertificate(userID);


			if (xcert== null)
				return bcxcert;

			byte[] certbytes = xcert.getEncoded();

			ASN1Wrapper wrapper = new ASN1Wrapper();	
			ASN1Sequence asn1seq = wrapper.getFromByte(certbytes);

			if (asn1seq!=null){
				bcxcert = new X509CertificateStructure(asn1seq);

				return bcxcert;
			}
			else
				return null;


		} catch (KeyStoreException e) {

			return null;
		}
		catch (CertificateException e) {

			return null;
		}
	}

	/**
	 * delete a keypair from local keystore
	 * @param userID the keypair holder ID
	 * @return 1 if success, 0 if fail
	 */
	@Override
	public synchronized int deleteKeyPair(String userID) {
		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,userID, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return 0;
			}
			ks.deleteEntry(userID);
			if (saveKeyStore(ks,KeyStoreWrapperConstants.KEYSTORENAME,userID)){
				return 1;
			}
			else
				return 0;
		} catch (KeyStoreException e) {

			return 0;
		}	
	}

	/**
	 * Add a keypair to the local storage
	 * @param cert the certificate relative to the key pair
	 * @param privkey the private key of the key pair
	 * @param userID the keypair holder
	 * @return 1 if success, 0 if fail
	 */
	@Override
	public synchronized int addKeyPair(Object cert, Object privkey, String userID) {


		X509Certificate xcert = null;
		RSAPrivateCrtKeySpec pKey = null;
		PrivateKey newPkey = null;

		if (cert instanceof X509CertificateStructure){

			byte[] certbytes = ((X509CertificateStructure)cert).getDEREncoded();
			ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);

			try {
				xcert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(bais);
				bais.close();
			} catch (CertificateException e) {

				return 0;
			} 
			catch (IOException e) {

				return 0;
			}
		} else if (cert instanceof X509Certificate){
			xcert = (X509Certificate) cert;
		}


		if (privkey instanceof RSAKeyParameters){
			//the key is assumed to always be an RSA private crt key spec
			pKey = new RSAPrivateCrtKeySpec(((RSAKeyParameters)privkey).getModulus(), 
					((RSAPrivateCrtKeyParameters)privkey).getPublicExponent(), 
					((RSAKeyParameters)privkey).getExponent(), 
					((RSAPrivateCrtKeyParameters)privkey).getP(), 
					((RSAPrivateCrtKeyParameters)privkey).getQ(), 
					((RSAPrivateCrtKeyParameters)privkey).getDP(), 
					((RSAPrivateCrtKeyParameters)privkey).getDQ(), 
					((RSAPrivateCrtKeyParameters)privkey).getQInv());

			try {
				newPkey = KeyFactory.getInstance("RSA").generatePrivate(pKey);				
			} catch (InvalidKeySpecException e) {

				return 0;
			} catch (NoSuchAlgorithmException e) {

				return 0;
			}
		}

		if (xcert== null || newPkey==null){
			return 0;
		}

		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,userID, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return 0;
			}


			if (xcert!= null && newPkey!=null){

				// The chain holds only the given certificate.
				Certificate[] certchain = new Certificate[1];
				certchain[0]= xcert;

				KeyStore.PrivateKeyEntry kspke = new KeyStore.PrivateKeyEntry(newPkey,certchain);

				// The private key is protected by the store password. getKeyPair opens it with the
				// same password, so both must change together.
				KeyStore.PasswordProtection prtpwd = new KeyStore.PasswordProtection(KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());

				ks.setEntry(userID, kspke,prtpwd);
			}

			if (saveKeyStore(ks,KeyStoreWrapperConstants.KEYSTORENAME,userID)){
				return 1;
			}
			else
				return 0;		

		} catch (KeyStoreException e) {

			return 0;
		}	

	}

	/**
	 * Retrieve a keypair from the local storage
	 * @param userID The key pair holder
	 * @return RMSKeyPair holding the X509CertificateStructure and the private key, or null
	 */
	@Override
	public synchronized Object getKeyPair(String userID) {

		X509Certificate xcert = null;		
		RSAKeyParameters privParameters = null;
		X509CertificateStructure xcertstruct = null;
		RMSKeyPair rmskp = null;

		try {

			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,userID, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return null;
			}


			KeyStore.PasswordProtection prtpwd = new KeyStore.PasswordProtection(KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());

			KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) ks.getEntry(userID, prtpwd); 			

			if (pke!=null){

				xcert = (X509Certificate) pke.getCertificate();

				if (xcert!=null){
					byte[] certbytes = xcert.getEncoded();

					ASN1Wrapper wrapper = new ASN1Wrapper();	
					ASN1Sequence asn1seq = wrapper.getFromByte(certbytes);

					if (asn1seq!=null){
						xcertstruct = new X509CertificateStructure(asn1seq);					
					}
					else
						return null;
				}
				PrivateKey spk = pke.getPrivateKey();
				Class spec;
				spec = Class.forName("java.security.spec.RSAPrivateCrtKeySpec");


				// Turns the JCA key back into CRT components so it can be returned as BouncyCastle
				// parameters, the inverse of the conversion in addKeyPair.
				RSAPrivateCrtKeySpec rsapks = (RSAPrivateCrtKeySpec)KeyFactory.getInstance("RSA").getKeySpec(spk, spec);

				privParameters = new RSAPrivateCrtKeyParameters(rsapks.getModulus(),rsapks.getPublicExponent(),rsapks.getPrivateExponent(),rsapks.getPrimeP(),rsapks.getPrimeQ(),rsapks.getPrimeExponentP(),rsapks.getPrimeExponentQ(),rsapks.getCrtCoefficient());			


			}
		} catch (KeyStoreException e) {

			return null;
		} catch (NoSuchAlgorithmException e) {

			return null;
		} catch (CertificateException e) {

			return null;
		} catch (UnrecoverableEntryException e) {

			return null;
		} catch (ClassNotFoundException e) {

			return null;
		} catch (InvalidKeySpecException e) {

			return null;
		}

		// Null is returned unless both the certificate structure and the private key were
		// recovered, including when the entry has no certificate.
		if (xcertstruct!=null && privParameters!=null){
			rmskp = new RMSKeyPair();
			rmskp.cert=xcertstruct;
			rmskp.privKey=privParameters;

			return rmskp;
		}
		else
			return rmskp;	

	}

	/**
	 * Add a symmetric key to the local keystore
	 * @param key Symmetric key bytes
	 * @param keyID  The symmetric key reference ID
	 * @return 1 if success, 0 if fail
	 */
	@Override
	public synchronized int storeSymKey(Object key, String keyID) {
		SymetricKey symKey = new SymetricKey((byte[])key);
		KeyStore.SecretKeyEntry ksEntry;
		KeyStore.PasswordProtection prtpwd;

		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,keyID, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return 0;
			}

			// BKS entries are written with null protection and JCEKS entries under the store
			// password, and getSymKey reads each type back the same way. Any other store type is
			// refused with 0.
			if (ks.getType().equals("BKS")){

				prtpwd = new KeyStore.PasswordProtection(null);
				ksEntry = new KeyStore.SecretKeyEntry(symKey);

				ks.setEntry(keyID, ksEntry, prtpwd);

			} else {
				if (ks.getType().equals("JCEKS")){

					ks.setKeyEntry(keyID, symKey, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray(), null);

				} else {
					return 0;
				}

			}
			if (saveKeyStore(ks, KeyStoreWrapperConstants.KEYSTORENAME,keyID)){
				return 1;
			}
			else
				return 0;		

		} catch (KeyStoreException e) {


			return 0;
		}

	}

	/**
	 * Return a symmetric key from the local keystore
	 * @param keyId Symmetric key reference ID
	 * @return the encoded bytes of the target symmetric key, or null
	 */
	@Override
	public synchronized Object getSymKey(String keyId) {

		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,keyId, KeyStoreWrapperConstants.KEYSTORETYPE);
			if (ks==null){
				return null;
			}

			// This must mirror storeSymKey: a BKS entry stored with null protection, a JCEKS key
			// stored under the store password.
			if (ks.getType().equals("BKS")){


				KeyStore.PasswordProtection prtpwd = new KeyStore.PasswordProtection(null);

				KeyStore.SecretKeyEntry secretKeyEntry2 = (KeyStore.SecretKeyEntry) ks.getEntry(keyId, prtpwd);

				if (secretKeyEntry2==null)
					return null;

				SecretKey skey = secretKeyEntry2.getSecretKey();

				return skey.getEncoded();				

			} else {
				if (ks.getType().equals("JCEKS")){

					try{
						SecretKey symKey = (SecretKey) ks.getKey(keyId, KeyStoreWrapperConstants.KEYSTOREPASSWORD.toCharArray());

						if (symKey== null)
							return null;

						return symKey.getEncoded();	

					} catch (UnrecoverableKeyException e) {					

						return null;
					}
				} else {
					return null;
				}						
			}	

		} catch (KeyStoreException e) {

			return null;
		} catch (NoSuchAlgorithmException e) {

			return null;
		} catch (UnrecoverableEntryException e) {

			return null;
		}		
	}


	/** Delete a Symmetric key from the local storage
	 * 
	 * @param keyId The symmetric key holder
	 * @return 1 if success, 0 if fail
	 */
	@Override
	public synchronized int deleteSymKey(String keyId) {
		try {
			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,keyId, KeyStoreWrapperConstants.KEYSTORETYPE);

			if (ks==null){
				return 0;
			}

			ks.deleteEntry(keyId);

			if (saveKeyStore(ks, KeyStoreWrapperConstants.KEYSTORENAME,keyId)){
				return 1;
			}
			else
				return 0;		

		} catch (KeyStoreException e) {

			return 0;
		}
	}

	/**List all aliases stored in the current keystore
	 * 
	 * @return All aliases in the keystore
	 */
	@Override
	public synchronized Enumeration<String> getAllAliases() {

		Enumeration<String> em= null;

		try {

			KeyStore ks = loadKeyStore(KeyStoreWrapperConstants.KEYSTORENAME,null, KeyStoreWrapperConstants.KEYSTORETYPE);

			if (ks==null){
				return null;
			}

			// The enumeration comes from a freshly loaded copy, so later changes to the file do
			// not show in it.
			em = ks.aliases();

			return em;

		} catch (KeyStoreException e) {

			return null;
		}
	}	

	/**
	 * This method enable to set the path and scheme name from the main application
	 * @param path the path of the directory where keystores are stored
	 * @param name the name appended to each keyStore prefix (main_, pwd_)
	 * @param pwd the password which protect the keystore
	 * @param rootCertif the alias of the root certificate
	 */
	@Override
	public synchronized void setKeystoreInfo(String path, String name, String pwd, String rootCertif) {
		// KEYSTORENAME is reset to the main store here, so a call made while the password store is
		// selected switches back to the main store.
		KeyStoreWrapperConstants.DEFAULTKEYSTORENAME = "main_"+name;
		KeyStoreWrapperConstants.PWDSTORENAME = "pwd_"+name;
		KeyStoreWrapperConstants.KEYSTORENAME = KeyStoreWrapperConstants.DEFAULTKEYSTORENAME;

		KeyStoreWrapperConstants.KEYSTORE_PATH = path;
		KeyStoreWrapperConstants.KEYSTOREPASSWORD = pwd;
		KeyStoreWrapperConstants.IBICOOPROOTCERTIFICATE = rootCertif;		  

	}
}
