/*
 * Declares the socket contract that IbiStSocket fulfils: connect to a host and port, write raw or
 * size-prefixed data, flush, and disconnect.
 */
package org.sysavex.communication.proxyst;

import java.io.IOException;

import org.sysavex.utils.DataBuffer;

public interface IbiStSocketInter {
	public void connect(String endpointUrl, int port) throws Exception;
	public boolean write(byte[] data) throws IOException;
	public boolean writeWithSize(DataBuffer data) throws IOException;
	public void flush()throws IOException;
	public void disconnect() throws IOException;
}
