package org.sysavex.utils;

/**
 * A byte buffer and the length of the data it holds
 */
public class DataBuffer {

	/** the buffer */
	public byte[] internalData;

	/** the number of bytes of data in the buffer */
	public int dataLength;

	/**
	 * Creates a buffer of n bytes, all counted as data
	 */
	public DataBuffer(int n) {
		this(new byte[n], n);
	}

	/**
	 * Wraps the given bytes
	 */
	public DataBuffer(byte[] d) {
		this(d, d.length);
	}

	/**
	 * Wraps the given bytes, of which len are data
	 */
	public DataBuffer(byte[] d, int len) {
		internalData = d;
		dataLength = len;
	}

	/**
	 * @return a copy of the data
	 */
	public byte[] toArray() {
		byte[] res = new byte[dataLength];
		System.arraycopy(internalData, 0, res, 0, dataLength);
		return res;
	}

	/**
	 * Copies the data of the given buffer into this one, growing it if needed
	 */
	public void fill(DataBuffer src) {
		if (src.dataLength > internalData.length)
			internalData = new byte[src.dataLength];
		System.arraycopy(src.internalData, 0, internalData, 0, src.dataLength);
		dataLength = src.dataLength;
	}

	/**
	 * Grows the buffer to the given size, keeping its content
	 */
	public void resize(int size) {
		if (size <= internalData.length)
			return;
		byte[] tmp = new byte[size];
		System.arraycopy(internalData, 0, tmp, 0, internalData.length);
		internalData = tmp;
	}
}
