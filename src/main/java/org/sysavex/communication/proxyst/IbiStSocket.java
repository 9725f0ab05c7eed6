/*
 * Wraps a plain TCP socket so callers can connect once, write raw bytes or size-prefixed buffers
 * through Methods.writeMessageWithSize, flush and close. The isConnected flag, set only after the
 * Socket constructor succeeds, makes a second connect a no-op; until then writes return false and
 * disconnect returns at once, while flush does not check it.
 */
package org.sysavex.communication.proxyst;

import java.io.IOException;
import java.net.Socket;

import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.Methods;

public class IbiStSocket implements IbiStSocketInter {

	private boolean isConnected;
	private Socket httpConnection;
	
	public IbiStSocket() {

	}

	public void connect(String endpointUrl, int port) throws Exception {
		if(isConnected)
			return;//nothing to do
        httpConnection = new Socket(endpointUrl,port);
        isConnected=true;
	}
	
	public boolean write(byte[] data) throws IOException{
		if(!isConnected)return false;
		httpConnection.getOutputStream().write(data);
		return true;
	}
	
	public boolean writeWithSize(DataBuffer data) throws IOException{
		if(!isConnected)return false;
		Methods.writeMessageWithSize(httpConnection.getOutputStream(), data);
		return true;
	}

	public void disconnect() throws IOException {
		if(!isConnected)return;
		httpConnection.close();
		isConnected=false;
	
	}

	@Override
	public void flush() throws IOException {
		httpConnection.getOutputStream().flush();

	}

}
