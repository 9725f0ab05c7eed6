/*
 * Stand-in for a web server that HTTPDownload fetches from: answers a POST
 * on /download/NAME with the bytes of the file offered under that name.
 */
package org.sysavex.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class DownloadServlet implements HttpHandler {

	private final Hashtable<String, byte[]> files = new Hashtable<String, byte[]>();

	/** Offers bytes under a name */
	public void offer(String name, byte[] data) {
		files.put(name, data);
	}

	public void handle(HttpExchange ex) throws IOException {
		StandInServer.readAll(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		byte[] data = files.get(path.substring(path.lastIndexOf('/') + 1));
		if (data == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, data.length);
			OutputStream os = ex.getResponseBody();
			os.write(data);
			os.close();
		}
		ex.close();
	}
}
