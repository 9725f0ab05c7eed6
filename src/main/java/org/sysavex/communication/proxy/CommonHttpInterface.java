package org.sysavex.communication.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In CommonHttp, request properties and the encoding mode apply only at the next open. As with
 * HttpURLConnection, write the body through getOs before calling getIs, then close.
 */
public interface CommonHttpInterface {
	
	/**
	 * Open an HTTP connection.
	 *
	 * Open the HTTP connection to the specified address / protocol. Can be called several times. If a connection
	 * wants to be renewed for a given address, close() should previously be called, then open() will actually 
	 * try to set a new connection.
	 * 
	 * @param url HTTP URL to open connection to (using POST protocol)
	 * @throws IOException if the connection could not be opened.
	 */
	public void open(String url) throws IOException;

	/**
	 * Open an HTTP connection.
	 *
	 * Open the HTTP connection to the specified address / protocol. Can be called several times. If a connection
	 * wants to be renewed for a given address, close() should previously be called, then open() will actually
	 * try to set a new connection.
	 *
	 * @param url HTTP URL to open connection to (using POST protocol)
	 * @param connectTimeoutMillis network connection timeout for connecting to URL.
	 * @param readTimeoutMillis HTTP read connection timeout.
	 * @throws IOException if the connection could not be opened.
	 */
	public void open(String url, int connectTimeoutMillis, int readTimeoutMillis) throws IOException;

	/**
	 * Get the output stream for this HTTP connection.
	 * @return An output stream for the current HTTP connection.
	 * @throws IOException
	 */
	public OutputStream getOs() throws IOException;

	/**
	 * Get the input stream from this HTTP connection.
	 * @return An input stream for the current HTTP connection.
	 * @throws IOException
	 */
	public InputStream getIs() throws IOException;

	/**
	 * Attempt to close the current HTTP connection.
	 * @throws IOException
	 */
	public void close() throws IOException;
	
	/**
	 * Set the HTTP request properties to use by this object.
	 * @throws IOException
	 */
	public void setRequestProperty(String key,String value)throws IOException;

	/**
	 * Set the HTTP encoding to {@code Transfer-Encoding: chunked}, so that data can be uploaded one chunk at a time.
	 */
	public void setChunkEncoding();

	/**
	 * Set the HTTP encoding to {@code Content-Length: N}, so that data can be uploaded as a full POST.
	 */
	public void setContentEncoding();
}
