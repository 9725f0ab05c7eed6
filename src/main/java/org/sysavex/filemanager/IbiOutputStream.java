package org.sysavex.filemanager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is an outputstream class writing a file through a FileManager.
 */
public class IbiOutputStream extends OutputStream {

	/**
	 * The filemanager used to access the file.
	 */
	private FileManager fm;

	/**
	 * The filename of the given data stream.
	 */
	private String filename;

	/** single byte write operation buffer **/
	private byte[] onebyte = new byte[1];

	/**
	 * To know if is user content or not in the directory structur
	 */
	private boolean isUserContent;
	
	/**
	 * Constructor of the class. <br/>
	 * Creates the given user content file, replacing an existing one.
	 * @param fm the filemanager to be used for access to the file system.
	 * @param filename the filename to be written.
	 * @throws IOException exception.
	 */
	public IbiOutputStream(FileManager fm, String filename) throws IOException {
		this(fm, filename, true);
	}

	/**
	 * Any existing file is deleted first, ignoring errors such as a missing file, then recreated.
	 * Writing therefore always starts from an empty file.
	 */
	public IbiOutputStream(FileManager fm, String filename, boolean isUserContent) throws IOException {

		this.filename = filename;
		this.fm = fm;
		this.isUserContent = isUserContent;
		
		// Remove the file if it exists
		try {
			if(isUserContent) {
				fm.deleteUserContent(filename);
			} else {
				fm.deleteAppData(filename);
			}
		} catch (Exception e) {
		}

		if(isUserContent) {
			fm.createFileUserContent(filename);
		} else {
			fm.createFileAppData(filename);
		}
	}

	/**
	 * Appends one byte to the file.
	 * @param bt one byte to be written.
	 * @throws IOException cannot write in file
	 */
	public void write(int bt) throws IOException {

		// Only the low 8 bits of bt are kept. The one-byte buffer is reused across calls.
		onebyte[0] = (byte)bt;

		// Every write appends at the current file size. The offset passed to the FileManager is a
		// file position, limited to int range by the cast.
		long size = (isUserContent) ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);

		if(isUserContent) {
			fm.writeUserContent(filename, onebyte, (int)size, 1);
		} else {
			fm.writeAppData(filename, onebyte, (int)size, 1);
		}
	}

	/**
	 * Writes b.length bytes from the specified byte array to the outputstream. <br/>
	 * @param buffer buffer to be written.
	 * @throws IOException cannot write in file
	 */
	public void write(byte[] buffer) throws IOException {

		long size = (isUserContent) ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);

		if(isUserContent) {
			fm.writeUserContent(filename, buffer, (int)size, buffer.length);
		} else {
			fm.writeAppData(filename, buffer, (int)size, buffer.length);
		}
	}

	/**
	 * Writes count bytes from the specified byte array starting at offset to the outputstream.
	 * @param buffer buffer to be written.
	 * @param offset index of first byte to be written.
	 * @param count number of bytes to be written.
	 * @throws IOException cannot write in file
	 */
	public void write(byte[] buffer, int offset, int count) throws IOException {

		long size = (isUserContent) ? fm.getFileSizeUserContent(filename) : fm.getFileSizeAppData(filename);

		// The FileManager's offset is a file position, not a buffer index. A slice not starting at
		// 0 is therefore copied out first, e.g. write(buf, 3, 5) sends buf[3..7].
		if (offset != 0) {
			byte[] newbuffer = new byte[count];
			System.arraycopy(buffer, offset, newbuffer, 0, count);
			if(isUserContent) {
				fm.writeUserContent(filename, newbuffer, (int)size, count);
			} else {
				fm.writeAppData(filename, newbuffer, (int)size, count);
			}
		} else {
			if(isUserContent) {
				fm.writeUserContent(filename, buffer, (int)size, count);
			} else {
				fm.writeAppData(filename, buffer, (int)size, count);
			}
		}
	}
}
