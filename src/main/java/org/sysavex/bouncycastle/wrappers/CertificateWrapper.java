/*
 * Turns PEM-style text into BouncyCastle certificate and RSA key objects, checks a certificate
 * against a root certificate, and turns those objects back into Base64 text. The two loaders scan
 * the input line by line. Two flags track whether the current line lies inside a certificate block
 * or an RSA key block. The Base64 body of each block is collected, then decoded and parsed through
 * ASN1Wrapper. Verification gets the root from a key store wrapper loaded by class name, converts
 * both certificates to JCA X509Certificate objects, and picks a validator-based or a builder-based
 * check by platform.
 */
package org.sysavex.bouncycastle.wrappers;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.sysavex.security.wrappers.CertificateWrapperInterface;
import org.sysavex.security.wrappers.KeyStoreWrapperInterface;
import org.sysavex.security.wrappers.util.RMSKeyPair;
import org.welvavan.PlatformUtils;

/**
 * Handles certificate functions.
 */
public class CertificateWrapper implements CertificateWrapperInterface {
	/**
	 * Each marker is compared over exactly its own length (15, 14, 12 and 13 characters) against
	 * the start of a line. So a full header such as "-----BEGIN CERTIFICATE-----" matches on its
	 * first 15 characters.
	 */
	private final static String BEGIN_CERT = "-----BEGIN CERT";
	private final static String BEGIN_RSA = "-----BEGIN RSA";
	private final static String END_RSA = "-----END RSA";
	private final static String END_CERT = "-----END CERT";

	/* (non-Javadoc)
	 * @see org.sysavex.security.wrappers.CertificateWrapperInterface#loadCertificate(byte[])
	 */
	public Object loadCertificate(byte[] certbytes) {
		// Decoded with the platform default charset, which is adequate because PEM text is ASCII.
		String certStr = new String(certbytes);
		StringBuffer finalStrCert = new StringBuffer();
		StringBuffer finalStrKey = new StringBuffer();
		// Splits on newline only, so any other trailing characters stay part of each line.
		StringTokenizer strtk = new StringTokenizer(certStr, "\n");
		boolean cert=false;
		boolean key=false;
		while (strtk.hasMoreElements()) {
			String temp = strtk.nextToken();
			// A begin marker switches the active block and an end marker clears only its own flag.
			// The test is case-sensitive, and a line shorter than the marker never matches because
			// regionMatches then returns false.
			if (temp.regionMatches(false, 0, BEGIN_CERT, 0, 15)){
				cert=true;
				key=false;
			}
			else if (temp.regionMatches(false, 0, BEGIN_RSA, 0, 14)){
				cert=false;
				key=true;
			}else if (temp.regionMatches(false, 0, END_CERT, 0, 13)){
				cert=false;
			}else if (temp.regionMatches(false, 0, END_RSA, 0, 12)){
				key=false;
			}
		    // Marker lines never reach the buffers. Begin lines are excluded by the explicit test,
		    // and end lines are excluded because their flag was already cleared above. For the
		    // lines BEGIN CERTIFICATE, MIIB..., END CERTIFICATE, only "MIIB...\n" is appended.
		    if (cert) {
				if (temp.regionMatches(false, 0, BEGIN_CERT, 0, 15)==false && temp.regionMatches(false, 0, END_CERT, 0, 13)==false)
					finalStrCert.append(temp+"\n");
		    }
		    else if(key){
				if (temp.regionMatches(false, 0, BEGIN_RSA, 0, 14)==false && temp.regionMatches(false, 0, END_RSA, 0, 12)==false)
					finalStrKey.append(temp+"\n");		
		    }

		}
        // Only the certificate text is decoded here. If several certificate blocks appear, their
        // bodies are joined before decoding.
        byte[] newcertbytes = Base64.decode(finalStrCert.toString());
        ASN1Wrapper wrapper = new ASN1Wrapper();
        ASN1Sequence asn1seq=wrapper.getFromByte(newcertbytes);
        // A null from ASN1Wrapper means the bytes did not parse as a sequence, and callers receive
        // null instead of an exception.
        if (asn1seq== null)
        	return null;
        X509CertificateStructure xcertificate = new X509CertificateStructure(asn1seq);
        return xcertificate;
	}

	/* (non-Javadoc)
	 * @see org.sysavex.security.wrappers.CertificateWrapperInterface#verifyCertificate(java.lang.Object)
	 */
	public int verifyCertificate(Object cert) {
		// Returns 1 only when the chain check passes. Every lookup, parse or validation failure
		// returns 0 instead of throwing.
		CertificateFactory x509certificateFactory = null;
		CertPathValidator pathValidator = null;
		X509Certificate x509rootCertificate, x509certificateToValidate;
		try {
			pathValidator = CertPathValidator.getInstance("PKIX");
			x509certificateFactory = CertificateFactory.getInstance("X.509");
			x509rootCertificate = null;
		} catch (CertificateException e) {
			return 0;
		} catch (NoSuchAlgorithmException e) {
			return 0;
		}
		
		try {
			String keystoreclass = "org.sysavex.bouncycastle.wrappers.KeyStoreWrapper";
			// The key store wrapper is created by its fully qualified class name. Failing to find
			// or instantiate it returns 0, and so does a null root certificate.
			KeyStoreWrapperInterface kw = (KeyStoreWrapperInterface)Class.forName(keystoreclass).newInstance();
			X509CertificateStructure truststruct = (X509CertificateStructure)kw.getRootCertificate();
			if(truststruct==null)
				return 0;
			// Round-trips the BouncyCastle structure through its DER bytes so the JCA factory
			// yields an X509Certificate that the PKIX classes accept.
			ByteArrayInputStream bais = new ByteArrayInputStream(truststruct.getDEREncoded());
			x509rootCertificate = (X509Certificate) x509certificateFactory
					.generateCertificate(bais);
			bais.close();
		} catch (InstantiationException e) {
			return 0;
		} catch (IllegalAccessException e) {
			return 0;
		} catch (ClassNotFoundException e) {
			return 0;
		} catch (CertificateException e) {
			return 0;
		} catch (IOException e) {
			return 0;
		}
		x509certificateToValidate = null;
		// Accepts either the structure returned by loadCertificate or a JCA certificate. Any other
		// type leaves the target null, and it is passed on as null.
		if (cert instanceof X509CertificateStructure){
			try {
				byte[] certbytes = ((X509CertificateStructure)cert).getDEREncoded();
				ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);
				x509certificateToValidate = (X509Certificate) x509certificateFactory
						.generateCertificate(bais);
				bais.close();
			} catch (CertificateException e) {
				return 0;
			} catch (IOException e) {
				return 0;
			}
		}
		else if (cert instanceof X509Certificate)
			x509certificateToValidate = (X509Certificate) cert;

		// The platform decides between validating a fixed path and building one from a BC
		// collection store.
		if (PlatformUtils.isJavaAndroid())
			return verifyCertificateAndroid(pathValidator, x509certificateFactory, x509rootCertificate, x509certificateToValidate);
		else
			return verifyCertificateSE(pathValidator, x509certificateFactory, x509rootCertificate, x509certificateToValidate);				
	}
	
	private int verifyCertificateSE(CertPathValidator pathValidator,
			CertificateFactory x509certificateFactory,
			X509Certificate x509rootCertificate,
			X509Certificate x509certificateToValidate) {
		try {
			List<Certificate> mylist = new ArrayList<Certificate>();
			// The path runs from the target to the root, since a CertPath lists its target
			// certificate first.
			mylist.add(x509certificateToValidate);
			mylist.add(x509rootCertificate);
			CertPath certifPathToValidate = x509certificateFactory.generateCertPath(mylist);		
			TrustAnchor anchor = new TrustAnchor(x509rootCertificate, null);
			PKIXParameters params = new PKIXParameters(
					Collections.singleton(anchor));
			// Revocation checking is off, so no CRLs are needed; with it on, PKIX validation would
			// fail for lack of revocation data.
			params.setRevocationEnabled(false);
			PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) pathValidator
					.validate(certifPathToValidate, params);
			// validate throws when the path does not check out, so reaching this point normally
			// means success.
			if (result != null)
				return 1;
			else
				return 0;
		} catch (CertificateException e) {
			return 0;
		} catch (InvalidAlgorithmParameterException e) {
			return 0;
		} catch (CertPathValidatorException e) {
			return 0;
		}		
	}	
		
	private int verifyCertificateAndroid(CertPathValidator pathValidator,
			CertificateFactory x509certificateFactory,
			X509Certificate x509rootCertificate,
			X509Certificate x509certificateToValidate) {
		try {
			List<Certificate> mylist = new ArrayList<Certificate>();
			mylist.add(x509rootCertificate);
			mylist.add(x509certificateToValidate);
			// The generated path is discarded. A CertificateException from this call still ends
			// the check with 0.
			x509certificateFactory.generateCertPath(mylist);

			TrustAnchor anchor = new TrustAnchor(x509rootCertificate, null);
			PKIXParameters params = new PKIXParameters(
					Collections.singleton(anchor));
			params.setRevocationEnabled(false);

			HashSet<TrustAnchor> anchors = null;
			try {
				anchors = new HashSet<TrustAnchor>();
				anchors.add(anchor);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The selector pins the exact certificate that the built path must end at.
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(x509certificateToValidate);
			PKIXBuilderParameters params2 = new PKIXBuilderParameters(anchors,
					target);
			params2.setRevocationEnabled(false);

			CertStoreParameters certparams = new CollectionCertStoreParameters(
					mylist);
			// Both certificates are offered to the builder through a Collection store from the BC
			// provider. If that provider is not registered, NoSuchProviderException yields 0.
			CertStore store = CertStore.getInstance("Collection", certparams,
					"BC");
			List<X509CRL> crlList = new ArrayList<X509CRL>();
			CollectionCertStoreParameters revoked = new CollectionCertStoreParameters(
					crlList);
			CertStore.getInstance("Collection", revoked, "BC");
			params2.addCertStore(store);
			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
			// build throws CertPathBuilderException when no path from the target to the root
			// anchor can be found in the store.
			CertPathBuilderResult result = builder.build(params2);
			if (result != null)
				return 1;
			else
				return 0;
		} catch (CertificateException e) {
			return 0;
		} catch (InvalidAlgorithmParameterException e) {
			return 0;
		} catch (CertPathBuilderException e) {
			e.printStackTrace();
			return 0;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return 0;
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			return 0;
		}
	}


	/* (non-Javadoc)
	 * @see org.sysavex.security.wrappers.CertificateWrapperInterface#loadKeyPair(byte[])
	 */
	public Object loadKeyPair(byte[] keypairbytes) {
		// Uses the same line scan as loadCertificate but decodes both blocks. Returns null if
		// either the certificate or the key fails to parse as a sequence.
		String certStr = new String(keypairbytes);
		StringBuffer finalStrCert = new StringBuffer();
		StringBuffer finalStrKey = new StringBuffer();
		StringTokenizer strtk = new StringTokenizer(certStr, "\n");
		boolean cert=false;
		boolean key=false;
		while (strtk.hasMoreElements()) {
			String temp = strtk.nextToken();
			if (temp.regionMatches(false, 0, BEGIN_CERT, 0, 15)){
				cert=true;
				key=false;
			}
			else if (temp.regionMatches(false, 0, BEGIN_RSA, 0, 14)){
				cert=false;
				key=true;
			}else if (temp.regionMatches(false, 0, END_CERT, 0, 13)){
				cert=false;
			}else if (temp.regionMatches(false, 0, END_RSA, 0, 12)){
				key=false;
			}
		    if (cert) {
				if (temp.regionMatches(false, 0, BEGIN_CERT, 0, 15)==false && temp.regionMatches(false, 0, END_CERT, 0, 13)==false)
					finalStrCert.append(temp+"\n");
		    }
		    else if(key){
				if (temp.regionMatches(false, 0, BEGIN_RSA, 0, 14)==false && temp.regionMatches(false, 0, END_RSA, 0, 12)==false)
					finalStrKey.append(temp+"\n");		
		    }

		}
        byte[] newcertbytes = Base64.decode(finalStrCert.toString());
        ASN1Wrapper wrapper = new ASN1Wrapper();
        ASN1Sequence asn1seq=wrapper.getFromByte(newcertbytes);
        if (asn1seq== null)
        	return null;
        		
        X509CertificateStructure xcertificate = new X509CertificateStructure(asn1seq);
        
        byte[] newkeybytes = Base64.decode(finalStrKey.toString());
        asn1seq=wrapper.getFromByte(newkeybytes);
        if (asn1seq== null)
        	return null;
        
        // The key block is read as a PKCS#1 RSA private key carrying the Chinese Remainder Theorem
        // values.
        RSAPrivateKeyStructure rsa = new RSAPrivateKeyStructure(asn1seq);
        
        BigInteger privExp =rsa.getPrivateExponent();
        BigInteger coef =rsa.getCoefficient();
        BigInteger pubExp =rsa.getPublicExponent();
        BigInteger prime1 =rsa.getPrime1();
        BigInteger prime2 =rsa.getPrime2();
        BigInteger exp1 =rsa.getExponent1();
        BigInteger exp2 =rsa.getExponent2();
        BigInteger mod =rsa.getModulus();
        

        // The argument order is modulus, public exponent, private exponent, p, q, dP, dQ, qInv.
        // Swapping any two gives a wrong key without raising an error here.
        RSAKeyParameters privParameters =
            new RSAPrivateCrtKeyParameters(
            		mod, pubExp, privExp, 
                prime1, prime2, 
                exp1, exp2, coef); 
        // The pair holds the BouncyCastle certificate structure and the lightweight-API private
        // key, the same types getCertificateAsString and getKeyAsString cast to.
        RMSKeyPair rmskp = new RMSKeyPair();
        rmskp.cert= xcertificate;
        rmskp.privKey = privParameters;
        return rmskp;
        
	}

	public String getCertificateAsString(Object cert){
		if (cert==null)
			return null;
		// Any type other than X509CertificateStructure throws ClassCastException. The output is
		// bare Base64 of the DER bytes with no BEGIN/END lines, so loadCertificate would collect
		// nothing from it as given.
		byte[] databytes = ((X509CertificateStructure)cert).getDEREncoded();
		return new String(Base64.encode(databytes));		
	}

	public String getKeyAsString(Object key){
		if (key==null)
			return null;
        String str = null;
        RSAPrivateCrtKeyParameters rsapriv = (RSAPrivateCrtKeyParameters)key;
		// Rebuilds the PKCS#1 structure from the CRT values, reversing the mapping in loadKeyPair.
		// A key that is not RSAPrivateCrtKeyParameters throws ClassCastException.
		RSAPrivateKeyStructure rsaObj = new RSAPrivateKeyStructure(rsapriv.getModulus(),
				rsapriv.getPublicExponent(),	
				rsapriv.getExponent(),
				rsapriv.getP(),
				rsapriv.getQ(),
				rsapriv.getDP(),
				rsapriv.getDQ(),
				rsapriv.getQInv());
		if (rsaObj!=null){
			byte[] databytes = rsaObj.getDEREncoded();
			str = new String(Base64.encode(databytes));
		}
		return str;
	}
}
