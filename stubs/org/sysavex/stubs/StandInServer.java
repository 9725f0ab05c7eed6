/*
 * Stand-in for the Sysavex servers (repository, security service, proxy,
 * broker, and downloads): one small HTTP server on 127.0.0.1 hosting one
 * path per servlet. Each request is one POST whose body is one NetworkMessage; the
 * reply is one message of the same class. It is not the real server.
 */
package org.sysavex.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.sysavex.broker.common.BrokerServlet;
import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageBin;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.config.SessionContext;
import org.sysavex.sdp.config.SessionInformation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	public static final String REPOSITORY_PATH = "/repository";

	public static final String SECURITY_PATH = "/security";

	public static final String PROXY_PATH = "/proxy";

	public static final String DOWNLOAD_PATH = "/download/";

	public static final String BROKER_PATH = "/broker";

	private final DownloadServlet downloads = new DownloadServlet();

	private final HttpServer server;

	/**
	 * Starts the server on 127.0.0.1
	 * 
	 * @param port
	 *            the port, 0 for a free one
	 */
	public StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in server");
				t.setDaemon(true);
				return t;
			}
		}));
		server.createContext(REPOSITORY_PATH, new RepositoryServlet());
		server.createContext(SECURITY_PATH, new SecurityServlet());
		server.createContext(PROXY_PATH, new ProxyServlet());
		server.createContext(DOWNLOAD_PATH, downloads);
		server.createContext(BROKER_PATH, new BrokerServlet());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** @return the URL of a servlet path */
	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	/**
	 * Offers bytes for download
	 * 
	 * @return their URL
	 */
	public String offerDownload(String name, byte[] data) {
		downloads.offer(name, data);
		return url(DOWNLOAD_PATH + name);
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Runs the server on its own
	 * 
	 * @param args
	 *            the port, then the files offered for download
	 */
	public static void main(String[] args) throws IOException {
		StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Sysavex stand-in server on " + s.url(""));
		for (int i = 1; i < args.length; i++) {
			java.io.File f = new java.io.File(args[i]);
			System.out.println(s.offerDownload(f.getName(), java.nio.file.Files.readAllBytes(f.toPath())));
		}
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) >= 0)
			baos.write(buf, 0, n);
		return baos.toByteArray();
	}

	/**
	 * A servlet path : decodes the request, answers the login and checks the
	 * session of every other request
	 */
	public abstract static class Servlet implements HttpHandler {

		public void handle(HttpExchange ex) throws IOException {
			byte[] body = readAll(ex.getRequestBody());
			NetworkMessage req = body.length > 0 && body[0] == '<' ? new NetworkMessageXml() : new NetworkMessageBin();
			NetworkMessage resp = req instanceof NetworkMessageXml ? new NetworkMessageXml() : new NetworkMessageBin();
			if (!req.decode(body)) {
				ex.sendResponseHeaders(400, -1);
				ex.close();
				return;
			}
			resp.setMsgId(req.getMsgId());
			resp.setMsgOperation(req.getMsgOperation());
			resp.setMsgType(NetworkMessage.MSG_TYPE_RESPONSE);
			ex.sendResponseHeaders(200, 0);
			OutputStream os = ex.getResponseBody();
			try {
				if (CommunicationConstants.MESS_OP_SET_CREDENTIALS_LOGIN.equals(req.getMsgOperation())) {
					String login = req.getPayload(SessionContext.CTX_USER_LOGIN);
					if (login == null || login.length() == 0) {
						exception(resp, NetworkMessage.MSG_EXCEPTION_FAIL);
					} else {
						String id = SessionContext.getInstance().createNewSession();
						SessionContext.getInstance().getSession(id).setInfo(SessionContext.CTX_USER_LOGIN, login);
						resp.addPayload(null, id);
					}
				} else {
					String id = req.getPayload("sessionId");
					SessionInformation session = SessionContext.getInstance().getSession(id != null ? id : req.getPayload("sessionID"));
					if (session == null && needsSession())
						exception(resp, NetworkMessage.MSG_EXCEPTION_FAIL);
					else if (!serve(req, resp, session == null ? null : session.getInfo(SessionContext.CTX_USER_LOGIN), session, os))
						return;
				}
				os.write(resp.encode());
			} finally {
				os.close();
			}
		}

		/** @return false for a servlet whose clients send no session */
		protected boolean needsSession() {
			return true;
		}

		/**
		 * Answers a request of a known session
		 * 
		 * @return false when the servlet wrote the reply body itself
		 */
		protected abstract boolean serve(NetworkMessage req, NetworkMessage resp, String login,
				SessionInformation session, OutputStream os) throws IOException;
	}

	/** Makes resp an exception reply ; resp holds no payload yet */
	static void exception(NetworkMessage resp, int code) {
		resp.setMsgType(NetworkMessage.MSG_TYPE_EXCEPTION);
		resp.addPayload(null, Integer.toString(code));
	}
}
