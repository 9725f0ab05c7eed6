package org.sysavex.communication.auth;

import java.util.Hashtable;

import org.sysavex.communication.common.CommunicationConstants;
import org.sysavex.exceptions.ConnectionFailedException;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.SessionContext;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

/**
 * Holds the user credentials and logs the user in to each server once,
 * keeping the session it gives
 */
public class AuthenticationManager implements AuthenticationInterface {

	private static final IbiLoggerInterface LOG = Log.getLog(AuthenticationManager.class.getName());

	/** singleton instance */
	private static AuthenticationManager singleton = null;

	/** user login */
	private String userLogin = "";

	/** user password */
	private String userPassword = "";

	/** true when the user certificate is used */
	private boolean useCertificate = false;

	/** the sessions, by server URL */
	private Hashtable sessions = new Hashtable();

	private static int reqId = 0;

	/**
	 * Return the singleton instance, creating it if needed
	 */
	public static synchronized AuthenticationManager getInstance() {
		if (singleton == null)
			singleton = new AuthenticationManager();
		return singleton;
	}

	/**
	 * Remove the singleton instance, and its sessions
	 */
	public static synchronized void terminateInstance() {
		singleton = null;
	}

	public synchronized void setUserLogin(String login) {
		if (login != null && !login.equals(userLogin))
			sessions.clear();
		userLogin = login;
	}

	public synchronized void setUserPassword(String password) {
		userPassword = password;
	}

	public void setUseCertificate(boolean useCertificate) {
		this.useCertificate = useCertificate;
	}

	public String getCurrentUserLogin() {
		return userLogin;
	}

	public String getCurrentUserPassword() {
		return userPassword;
	}

	/**
	 * Gets the session opened with a server, logging in the first time
	 * 
	 * @param serverUrl
	 *            the server URL
	 * @param template
	 *            a message of the class the server speaks (XML or binary)
	 * @return the session id
	 * @throws ConnectionFailedException
	 *             when the server could not be reached or refused the login
	 */
	public synchronized String getSessionID(String serverUrl, NetworkMessage template)
			throws ConnectionFailedException {
		String session = (String) sessions.get(serverUrl);
		if (session != null)
			return session;
		NetworkMessage req;
		NetworkMessage resp;
		try {
			req = (NetworkMessage) template.getClass().newInstance();
			resp = (NetworkMessage) template.getClass().newInstance();
		} catch (Exception e) {
			throw new ConnectionFailedException(e.getMessage());
		}
		req.setMsgId("LOGIN_" + reqId++);
		req.setMsgType(NetworkMessage.MSG_TYPE_REQUEST);
		req.setMsgOperation(CommunicationConstants.MESS_OP_SET_CREDENTIALS_LOGIN);
		req.addPayload(SessionContext.CTX_USER_LOGIN, userLogin);
		req.addPayload(SessionContext.CTX_USER_PWD, userPassword);
		if (!new ServletConnection(serverUrl).sendRequest(req, resp)
				|| NetworkMessage.MSG_TYPE_EXCEPTION.equals(resp.getMsgType()) || resp.getParameterCount() < 1) {
			if (Log.DEBUG_MODE)
				LOG.warn("login refused by " + serverUrl);
			throw new ConnectionFailedException("login refused by " + serverUrl);
		}
		session = resp.getPayload(0);
		sessions.put(serverUrl, session);
		return session;
	}
}
