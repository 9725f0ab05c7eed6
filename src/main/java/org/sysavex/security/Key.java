/*
 * Holds symmetric key bytes. They come from a byte array, from a hex string read with
 * Methods.hexToByte, or from an AES wrapper that is loaded by class name and asked for a 32-byte
 * key. The accessors throw SecurityException while no key is set.
 */
package org.sysavex.security;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.security.wrappers.AESWrapperInterface;
import org.sysavex.utils.Methods;

public class Key {

	private static final int	DEFAULT_KEY_LENGTH	= 32;	// 256
																// bits

	public byte[]				data				= null;

	/**
	 * Leaves data null, so keyBytes and keyByteSring throw until newKey runs or a key is assigned.
	 */
	public Key() {
	}

	/**
	 * A null array is rejected with InvalidParameterException instead of leaving an undefined key.
	 */
	public Key(byte[] keyBytes) throws InvalidParameterException {

		if (keyBytes != null) {
			data = Methods.clone(keyBytes);
		}
		else {
			throw new InvalidParameterException();
		}

	}

	public Key(String keyByteString) throws InvalidParameterException {

		if (keyByteString != null) {
			data = Methods.hexToByte(keyByteString);
		}
		else {
			throw new InvalidParameterException();
		}
	}

	/**
	 * data is cleared to an empty array first. If loading the wrapper fails, the old key is gone
	 * and the accessors return empty output instead of throwing.
	 */
	public void newKey(String password) throws SecurityException {
		AESWrapperInterface aeswrapper = null;
		data = new byte[0];

		try {
			// The wrapper is found by name at run time, so a missing class shows up as a
			// SecurityException naming ClassNotFoundException.
			aeswrapper = (AESWrapperInterface) (Class.forName("org.sysavex.bouncycastle.wrappers.AESWrapper")
					.newInstance());
		}
		catch (InstantiationException e) {
			throw new SecurityException("InstantiationException " + e.getMessage());
		}
		catch (IllegalAccessException e) {
			throw new SecurityException("IllegalAccessException " + e.getMessage());
		}
		catch (ClassNotFoundException e) {
			throw new SecurityException("ClassNotFoundException " + e.getMessage());
		}

		// The key is generated from the password at DEFAULT_KEY_LENGTH bytes.
		data = aeswrapper.generateKey(DEFAULT_KEY_LENGTH, password);
	}

	public void newKey() throws SecurityException {
		AESWrapperInterface aeswrapper = null;
		data = new byte[0];

		try {
			aeswrapper = (AESWrapperInterface) (Class.forName("org.sysavex.bouncycastle.wrappers.AESWrapper")
					.newInstance());
		}
		catch (InstantiationException e) {
			throw new SecurityException("InstantiationException " + e.getMessage());
		}
		catch (IllegalAccessException e) {
			throw new SecurityException("IllegalAccessException " + e.getMessage());
		}
		catch (ClassNotFoundException e) {
			throw new SecurityException("ClassNotFoundException " + e.getMessage());
		}

		// Same steps as the password version, but generation takes only the length.
		data = aeswrapper.generateKey(DEFAULT_KEY_LENGTH);
	}

	public byte[] keyBytes() throws SecurityException {
		if (data == null)
			throw new SecurityException("key not defined");

		return Methods.clone(data);
	}

	/**
	 * Returns the key as hex text from Methods.byteToHex.
	 */
	public String keyByteSring() throws SecurityException {

		if (data == null)
			throw new SecurityException("key not defined");

		return Methods.byteToHex(data);
	}

}
