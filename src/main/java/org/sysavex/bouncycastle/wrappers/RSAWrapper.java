/*
 * Wraps Bouncy Castle's RSA engine with PKCS#1 encoding. Public keys are taken from X.509
 * certificate structures and turned into RSAKeyParameters. Each call builds a fresh cipher in
 * process, which casts the key Object to CipherParameters, so a key of the wrong type fails there.
 * encryptWithPublic and decryptWithPrivate pass InvalidCipherTextException to the caller, while
 * the other two directions return null on any failure.
 */
package org.sysavex.bouncycastle.wrappers;

import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.sysavex.security.wrappers.RSAWrapperInterface;

/**
 * RSA with PKCS#1 padding ; the public keys are read from X.509 certificates,
 * the private keys are RSAPrivateCrtKeyParameters
 */
public class RSAWrapper implements RSAWrapperInterface {

	public Object getPublicFromCertificate(Object cert) {
		try {
			// The subject public key is parsed as the ASN.1 sequence of modulus and public
			// exponent. Any argument that is not a certificate structure fails a cast, and the
			// method returns null.
			RSAPublicKeyStructure key = new RSAPublicKeyStructure(
					(org.bouncycastle.asn1.ASN1Sequence) ((X509CertificateStructure) cert).getSubjectPublicKeyInfo().getPublicKey());
			return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] process(boolean encrypt, byte[] data, Object key) throws InvalidCipherTextException {
		PKCS1Encoding cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(encrypt, (CipherParameters) key);
		// The whole array is handled as one PKCS#1 block, so the data must fit within what the key
		// size allows for a single block.
		return cipher.processBlock(data, 0, data.length);
	}

	public byte[] encryptWithPublic(byte[] data, Object pubKey) throws InvalidCipherTextException {
		return process(true, data, pubKey);
	}

	public byte[] decryptWithPublic(byte[] data, Object pubKey) {
		try {
			return process(false, data, pubKey);
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] encryptWithPrivate(byte[] data, Object privKey) {
		try {
			return process(true, data, privKey);
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] decryptWithPrivate(byte[] data, Object privKey) throws InvalidCipherTextException {
		return process(false, data, privKey);
	}
}
