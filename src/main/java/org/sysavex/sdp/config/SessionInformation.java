package org.sysavex.sdp.config;

import java.util.Hashtable;

/**
 * Holds one session's attributes and timing. Every getInfo, setInfo or delInfo refreshes
 * lastTimestamp, so any use keeps the session alive.
 */
public class SessionInformation {

	/**
	 * the session ID
	 */
	private String sessionID;
	/**
	 * the stale timeout for current session
	 */
	private int staleTimeout;
	/**
	 * the creation time of the session
	 */
	private long startTimestamp;
	/**
	 * the last time we access this session
	 */
	private long lastTimestamp;
	/**
	 * a Hashtable for information stored on the session
	 */
	private Hashtable sessionInfo;

	/**
	 * default constructor
	 */
	public SessionInformation() {
		sessionInfo = new Hashtable();
		startTimestamp = System.currentTimeMillis();
		lastTimestamp = System.currentTimeMillis();
		staleTimeout = SessionContext.DEFAULT_SESSION_DURATION;
	}

	/**
	 * return the specified attribute stored in the session
	 * 
	 * @param key
	 *            the attribute code
	 * @return the value
	 */
	public String getInfo(String key) {
		lastTimestamp = System.currentTimeMillis();
		return (String) sessionInfo.get(key);
	}

	/**
	 * store a new attribute in the session
	 * 
	 * @param key
	 *            the attribute code
	 * @param value
	 *            the attribute value
	 */
	public void setInfo(String key, String value) {
		lastTimestamp = System.currentTimeMillis();
		sessionInfo.put(key, value);
	}

	/**
	 * remove an attribute in the session
	 * 
	 * @param key
	 *            the attribute code
	 */
	public void delInfo(String key) {
		lastTimestamp = System.currentTimeMillis();
		sessionInfo.remove(key);
	}

	/**
	 * public functions
	 */
	public void setSessionID(String ID) {
		sessionID = ID;
	}

	public String getSessionID() {
		return sessionID;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public void setLastTimestamp(long lastTimestamp) {
		this.lastTimestamp = lastTimestamp;
	}

	/**
	 * In milliseconds, unlike the seconds passed to setStaleTimeout.
	 */
	public int getStaleTimeout() {
		return staleTimeout;
	}

	/**
	 * Takes seconds and stores milliseconds. For example, 90 becomes 90000. Values above 2147483
	 * overflow the int.
	 */
	public void setStaleTimeout(int staleTimeoutSeconds) {
		staleTimeout = staleTimeoutSeconds * 1000;
	}


}
