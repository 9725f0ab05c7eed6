package org.sysavex.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;

/**
 * A connection to a servlet : each request is one HTTP POST of an encoded
 * message, answered by one encoded message
 */
public class ServletConnection {

	private static final IbiLoggerInterface LOG = Log.getLog(ServletConnection.class.getName());

	/** HTTP connection class */
	private static final String COMMON_HTTP = "org.sysavex.communication.proxy.CommonHttp";

	private static final int CONNECT_TIMEOUT_MILLIS = 40000;

	private static final int READ_TIMEOUT_MILLIS = 5000;

	/** the servlet URL */
	protected String servletURL;

	/**
	 * @param url
	 *            the servlet URL, may be set later
	 */
	public ServletConnection(String url) {
		servletURL = url;
	}

	/**
	 * @return a new HTTP connection, null if none could be made
	 */
	protected CommonHttpInterface getConnection() {
		try {
			return (CommonHttpInterface) Class.forName(COMMON_HTTP).newInstance();
		} catch (Exception e) {
			if (Log.DEBUG_MODE)
				LOG.error("could not create http connection " + e.toString());
			return null;
		}
	}

	/**
	 * Sends a request to the servlet and reads its response
	 * 
	 * @param req
	 *            the request
	 * @param resp
	 *            the message the response is decoded into
	 * @return false on any failure
	 */
	public boolean sendRequest(NetworkMessage req, NetworkMessage resp) {
		CommonHttpInterface conn = getConnection();
		if (conn == null || servletURL == null)
			return false;
		try {
			conn.open(servletURL, CONNECT_TIMEOUT_MILLIS, READ_TIMEOUT_MILLIS);
			OutputStream os = conn.getOs();
			os.write(req.encode());
			os.close();
			InputStream is = conn.getIs();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) >= 0)
				baos.write(buf, 0, n);
			is.close();
			return resp.decode(baos.toByteArray());
		} catch (Exception e) {
			if (Log.DEBUG_MODE)
				LOG.warn("request to " + servletURL + " failed " + e.toString());
			return false;
		} finally {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @return the session opened with the servlet
	 */
	public String getSessionId() throws Exception {
		return AuthenticationManager.getInstance().getSessionID(servletURL, new NetworkMessageXml());
	}
}
