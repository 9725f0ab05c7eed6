package org.sysavex.filemanager;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is an inputstream class reading a file through a FileManager.
 */
public class IbiInputStream extends InputStream {

	/**
	 * The filemanager used to access the file.
	 */
	private FileManager fm;

	/**
	 * The filename of the given data stream.
	 */
	private String filename;

	/**
	 * Offset relativ to the beginning of the file.
	 */
	private int offset;
	/**
	 * To know if is user content or not in the directory structur
	 */
	private boolean isUserContent;

	/**
	 * Constructor of the class. <br/>
	 * Opens the stream to the given user content file, which must exist.
	 * @param fm the filemanager to be used for access to the file system.
	 * @param filename the filename to be read.
	 * @throws IOException if the file does not exist
	 */
	public IbiInputStream(FileManager fm, String filename) throws IOException{
		this(fm, filename, true);
	}

	/**
	 * The file must exist when the stream is opened. The size is queried again on every read, so a
	 * file that grows or shrinks afterwards is seen.
	 */
	public IbiInputStream(FileManager fm, String filename, boolean isUserContent) throws IOException{
		
		this.filename = filename;
		this.fm = fm;
		this.isUserContent = isUserContent;
		
		if(isUserContent) {
			if(!this.fm.existsUserContent(filename)) {
				throw new IOException();
			}
		} else {
			if(!this.fm.existsAppData(filename)) {
				throw new IOException();
			}
		}

		offset = 0;
	
	}
		/**
	 * Returns the next byte from the inputstream.
	 * @return the the next byte of data.
	 * @throws IOException if end of stream reached during the reading.
	 */
	public int read() throws IOException {

		// Each byte costs one size query and one one-byte read through the FileManager, so the
		// array reads are much cheaper for bulk data.
		long size = (isUserContent) ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);
		
		if (offset >= size) {
			return -1;
		}

		byte[] data = (isUserContent) ? fm.readUserContent(filename, offset, 1) : fm.readAppData(filename, offset, 1);

		// offset is an int, so only the first 2^31-1 bytes of a file can be reached.
		offset = offset + 1;

		return data[0] & 0xFF;
	}

	/**
	 * Returns the number of bytes that can be read from the inputstream without blocking.
	 * @return the number of bytes that can be read from the inputstream without blocking.
	 * @throws IOException if the file size cannot be read.
	 */
	public int available() throws IOException {

		long size = (isUserContent) ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);

		if (offset >= size) {
			return 0;
		}

		return (int)(size - offset);
	}

	/**
	 * Closes the stream.
	 * @throws IOException if any I/O error occurs.
	 */
	public void close() throws IOException {
		offset = 0;
		filename = "";		
	}

	/**
	 * Marks the current position in this input stream. <br/>
	 * Marking is not supported.
	 * @param readlimit the maximum limit of bytes that can be read before the mark position become invalid.
	 */
	public void mark(int readlimit) {
	}

	/**
	 * Tests to see if marking is supported. <br/>
	 * Marking is not supported.
	 * @return false
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * Reads some number of bytes from the inputstream and stores them into the buffer array b.
	 * @param b destination buffer.
	 * @return number of read bytes, 0 at the end of the file.
	 * @throws IOException if any I/O error occurs.
	 */
	public int read(byte[] b) throws IOException {

		long size = (isUserContent) ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);
		// Despite the comment above, the end of file is signalled with -1, as InputStream
		// requires.
		int remaining = (int)(size - offset);

		if (remaining <= 0) {
			return -1;
		} else {
			// Reads are clamped to the bytes left, e.g. 10 bytes remaining with a 4-byte buffer
			// reads 4.
			if (remaining > b.length) {
				remaining = b.length;
			}
		}

		byte[] data = (isUserContent) ? fm.readUserContent(filename, offset, remaining) : fm.readAppData(filename, offset, remaining);

		System.arraycopy(data, 0, b, 0, remaining);

		offset = offset + remaining;

		return remaining;
	}

	/**
	 * Reads up to length bytes of data from the input stream into an array of bytes. 
	 * @param b destination buffer.
	 * @param off offset for storing data.
	 * @param length number of bytes to be read.
	 * @return number of read bytes, 0 at the end of the file.
	 * @throws IOException if any I/O error occurs.
	 */
	public int read(byte[] b, int off, int length) throws IOException {

		long size = (isUserContent) ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);
		int remaining = (int)(size - offset);

		if (remaining <= 0) {
			return -1;
		} else {
			if (remaining > length) {
				remaining = length;
			}
		}

		byte[] data = (isUserContent) ? fm.readUserContent(filename, offset, remaining) : fm.readAppData(filename, offset, remaining);

		// The FileManager must return at least the requested bytes, or arraycopy throws.
		System.arraycopy(data, 0, b, off, remaining);

		offset = offset + remaining;

		return remaining;
	}
	
	/**
	* Repositions this stream to the beginning of the file.
	*/
	public synchronized void reset()throws IOException {
		// Always rewinds to the start of the file, because mark is ignored.
		offset = 0;
	}

	/**
	 * Skips n bytes of input from the input stream, at most up to its end.
	 * @return the number of bytes skipped
	 */
	public long skip(long n) throws IOException {
		// Negative n skips nothing, and n past the end stops at the end. For a 100-byte file at
		// offset 90, skip(50) returns 10.
		long skipped = Math.max(0, Math.min(n, available()));
		offset += skipped;
		return skipped;
	}
}
