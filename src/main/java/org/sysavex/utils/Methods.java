package org.sysavex.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte helpers and the size-prefixed message frames used on streams
 */
public class Methods {

	private static final String HEX = "0123456789abcdef";

	public static byte[] clone(byte[] src) {
		if (src == null)
			return null;
		byte[] res = new byte[src.length];
		System.arraycopy(src, 0, res, 0, src.length);
		return res;
	}

	public static String byteToHex(byte[] data) {
		StringBuffer buf = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			buf.append(HEX.charAt((data[i] >> 4) & 0x0f));
			buf.append(HEX.charAt(data[i] & 0x0f));
		}
		return buf.toString();
	}

	public static byte[] hexToByte(String hex) {
		byte[] res = new byte[hex.length() / 2];
		for (int i = 0; i < res.length; i++)
			res[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return res;
	}

	/**
	 * Writes an int as 4 bytes, big-endian, at the given offset
	 */
	public static void int2ByteArray(byte[] buf, int off, int v) {
		buf[off] = (byte) (v >>> 24);
		buf[off + 1] = (byte) (v >>> 16);
		buf[off + 2] = (byte) (v >>> 8);
		buf[off + 3] = (byte) v;
	}

	/**
	 * Reads an int written by int2ByteArray
	 */
	public static int byteArray2Int(byte[] buf, int off) {
		return ((buf[off] & 0xff) << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8)
				| (buf[off + 3] & 0xff);
	}

	/**
	 * Reads one frame : a 4 bytes size then that many bytes
	 * 
	 * @param is
	 *            the stream
	 * @param reuse
	 *            the buffer to fill, grown if needed, or null
	 * @return the buffer holding the frame, or null at the end of the stream
	 */
	public static DataBuffer readMessageWithSize(InputStream is, DataBuffer reuse) throws IOException {
		byte[] sizeBuf = new byte[4];
		try {
			readFully(is, sizeBuf, 4);
		} catch (EOFException e) {
			return null;
		}
		int size = byteArray2Int(sizeBuf, 0);
		if (size < 0)
			return null;
		// the buffer grows with the bytes that come, not with the size announced
		if (reuse == null)
			reuse = new DataBuffer(Math.min(size, 65536));
		int off = 0;
		while (off < size) {
			reuse.resize(Math.min(size, Math.max(2 * off, 65536)));
			int n = is.read(reuse.internalData, off, Math.min(size, reuse.internalData.length) - off);
			if (n < 0)
				return null;
			off += n;
		}
		reuse.dataLength = size;
		return reuse;
	}

	private static void readFully(InputStream is, byte[] buf, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int n = is.read(buf, off, len - off);
			if (n < 0)
				throw new EOFException();
			off += n;
		}
	}

	/**
	 * Writes one frame read by readMessageWithSize
	 */
	public static void writeMessageWithSize(OutputStream os, DataBuffer data) throws IOException {
		byte[] sizeBuf = new byte[4];
		int2ByteArray(sizeBuf, 0, data.dataLength);
		os.write(sizeBuf);
		os.write(data.internalData, 0, data.dataLength);
		os.flush();
	}
}
