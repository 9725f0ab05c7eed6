/*
 * Encrypts and decrypts with AES in CBC mode through Bouncy Castle, using keys given as hex
 * strings. Key bytes are either random or derived from a password with PKCS#5 v2. Every encode and
 * decode path goes through process: encryption puts a fresh random 16-byte IV before the
 * ciphertext, and decryption reads that IV back from the front of the input. The buffer-filling
 * variants copy the result into the caller's array through copy, and the hex-string variants wrap
 * the byte methods with UTF-8 and hex conversion. Failures come back as null or -1, not as
 * exceptions.
 */
package org.sysavex.bouncycastle.wrappers;

import java.security.SecureRandom;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.sysavex.security.wrappers.AESWrapperInterface;
import org.sysavex.utils.Methods;

/**
 * AES in CBC mode with PKCS#7 padding ; the keys are given as hex strings.
 * The random IV of each encryption comes first in the encrypted data.
 */
public class AESWrapper implements AESWrapperInterface {

	/** salt of the keys made from a password */
	private static final byte[] SALT = { 's', 'y', 's', 'a', 'v', 'e', 'x' };

	private static final int ITERATIONS = 1000;

	public byte[] generateKey(int length) {
		byte[] key = new byte[length];
		new SecureRandom().nextBytes(key);
		return key;
	}

	public byte[] generateKey(int length, String password) {
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
		gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), SALT, ITERATIONS);
		// The length argument is in bytes, but the generator takes bits, so a length of 16 yields
		// a 128-bit key.
		return ((KeyParameter) gen.generateDerivedParameters(length * 8)).getKey();
	}

	/**
	 * Encrypts or decrypts length bytes of data from srcPos
	 * 
	 * @return the result, null on error
	 */
	private static byte[] process(boolean encrypt, byte[] data, int srcPos, int length, String key) {
		try {
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
			byte[] iv = new byte[16];
			if (encrypt) {
				new SecureRandom().nextBytes(iv);
			} else {
				// On decryption the first 16 bytes are the IV. For a 48-byte input, the cipher
				// then sees 32 bytes starting at srcPos + 16. An input shorter than 16 bytes
				// throws inside the try, and the method returns null.
				System.arraycopy(data, srcPos, iv, 0, iv.length);
				srcPos += iv.length;
				length -= iv.length;
			}
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(Methods.hexToByte(key)), iv));
			// n is the write offset into out. On encryption the first 16 bytes are reserved for
			// the IV, so 20 plaintext bytes pad to 32 and give 48 bytes in total.
			int n = encrypt ? iv.length : 0;
			byte[] out = new byte[n + cipher.getOutputSize(length)];
			System.arraycopy(iv, 0, out, 0, n);
			n += cipher.processBytes(data, srcPos, length, out, n);
			n += cipher.doFinal(out, n);
			// getOutputSize is an upper bound, so the result is trimmed to the n bytes actually
			// produced, which matters after unpadding on decryption.
			byte[] res = new byte[n];
			System.arraycopy(out, 0, res, 0, n);
			return res;
		} catch (Exception e) {
			return null;
		}
	}

	private static int copy(byte[] res, byte[] out) {
		// Returns -1 when process failed or when the result does not fit in the caller's buffer;
		// otherwise returns the number of bytes written.
		if (res == null || res.length > out.length)
			return -1;
		System.arraycopy(res, 0, out, 0, res.length);
		return res.length;
	}

	public byte[] encodeBytes(byte[] plaintext, String key) {
		return process(true, plaintext, 0, plaintext.length, key);
	}

	public byte[] decodeBytes(byte[] ciphertext, String key) {
		return process(false, ciphertext, 0, ciphertext.length, key);
	}

	public int encodeBytes(byte[] plaintext, int srcPos, int length, byte[] out, String key) {
		return copy(process(true, plaintext, srcPos, length, key), out);
	}

	public int decodeBytes(byte[] ciphertext, int srcPos, int length, byte[] out, String key) {
		return copy(process(false, ciphertext, srcPos, length, key), out);
	}

	public String encodeHexString(String plaintext, String key) {
		try {
			byte[] res = encodeBytes(plaintext.getBytes("UTF-8"), key);
			return res == null ? null : Methods.byteToHex(res);
		} catch (Exception e) {
			return null;
		}
	}

	public String decodeHexString(String ciphertext, String key) {
		try {
			byte[] res = decodeBytes(Methods.hexToByte(ciphertext), key);
			return res == null ? null : new String(res, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
