package org.sysavex.sdp.config;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * 
 * define a hashtable that store all session created on server - there is a stale check every X seconds - a session can work like a session Object, so you simply write session.setInfo("XX","YY") to store information - you can get an existing session with a
 * sessionId or create a new one
 * 
 */
public class SessionContext {

	/**
	 * user login attribute
	 */
	public static final String CTX_USER_LOGIN = "UserLogin";
	/**
	 * user password attribute
	 */
	public static final String CTX_USER_PWD = "UserPwd";
	/**
	 * delay between two stale check
	 */
	public static final int STALE_CHECK_DELAY = 5000;
	/**
	 * default stale timeout for sessions
	 */
	public static final int DEFAULT_SESSION_DURATION = 30 * 60000;
	/**
	 * a random number generator
	 */
	private static Random rd;
	/**
	 * the last time we perform a stale check
	 */
	private long lastCheckStale = 0L;
	/**
	 * the singleton instance
	 */
	private static SessionContext singleton = null;
	/**
	 * the list of sessions
	 */
	private static Hashtable onGoingSessions = new Hashtable();

	/**
	 * The instance is created lazily under the class lock. The session table is static, so all
	 * callers share it anyway.
	 */
	public static synchronized SessionContext getInstance() {
		if (singleton == null)
			singleton = new SessionContext();
		return singleton;
	}

	public String createNewSession() {
		SessionInformation sObj = new SessionInformation();
		sObj.setSessionID(generateSessionId());
		synchronized (onGoingSessions) {
			onGoingSessions.put(sObj.getSessionID(), sObj);
		}
		return sObj.getSessionID();
	}

	/**
	 * get a session, if sessionId was provided
	 * 
	 * @param sessionID
	 *            the sessionID to set
	 */
	public SessionInformation getSession(String sessionID) {
		// A lookup refreshes the session's last-access time. It also triggers the stale sweep,
		// which runs at most once per STALE_CHECK_DELAY (5000 ms).
		if (sessionID == null || sessionID.equals(""))
			return null;
		removeStaledSession();
		SessionInformation res = (SessionInformation) onGoingSessions.get(sessionID);
		if (res != null)
			res.setLastTimestamp(System.currentTimeMillis());
		return res;
	}

	/**
	 * remove a session
	 * 
	 * @param sessionID
	 *            the session id
	 */
	public void removeSession(String sessionID) {
		if (sessionID == null || sessionID.equals(""))
			return;
		synchronized (onGoingSessions) {
			onGoingSessions.remove(sessionID);
		}

	}

	/**
	 * generate a random sessionId
	 * 
	 * @return the generated session Id
	 */
	private String generateSessionId() {
		// The generator is created on first use.
		if (rd == null)
			rd = new SecureRandom();
		long res;
		// Negative values are redrawn, so the id is the decimal form of a long from 0 up to
		// Long.MAX_VALUE, with no sign and at most 19 digits.
		do {
			res = rd.nextLong();
		} while (res < 0);
		return new StringBuffer().append(res).toString();
	}

	/**
	 * remove sessions that time out
	 */
	private void removeStaledSession() {
		long currentTime = System.currentTimeMillis();
		long delta = currentTime - lastCheckStale;
		if (delta > STALE_CHECK_DELAY) {
			// do stale check
			lastCheckStale = currentTime;
			Vector sessionsToDelete = new Vector();
			Enumeration e = onGoingSessions.elements();

			while (e.hasMoreElements()) {
				SessionInformation info = (SessionInformation) e.nextElement();
				long lastAccess = info.getLastTimestamp();
				delta = currentTime - lastAccess;
				// getStaleTimeout is in milliseconds. The default 30 * 60000 is 1,800,000 ms of
				// inactivity.
				if (delta > info.getStaleTimeout())
					sessionsToDelete.addElement(info.getSessionID());
			}

			synchronized (onGoingSessions) {
				// remove staled sessions
				for (int x = 0; x < sessionsToDelete.size(); x++) {
					String str = (String) sessionsToDelete.elementAt(x);
					// a session used since the sweep listed it stays
					SessionInformation info = (SessionInformation) onGoingSessions.get(str);
					if (info != null && currentTime - info.getLastTimestamp() > info.getStaleTimeout())
						onGoingSessions.remove(str);
				}
			}
		}
	}
}
