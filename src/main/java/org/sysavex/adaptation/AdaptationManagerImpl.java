/*
 * Keeps one shared adaptation manager. getInstance creates it the first time it is called, and
 * terminateInstance drops it so the next call builds a fresh one.
 */
package org.sysavex.adaptation;

/**
 * The adaptation manager, a singleton
 */
public class AdaptationManagerImpl implements AdaptationManager {

	private static AdaptationManagerImpl singleton = null;

	private AdaptationManagerImpl() {
	}

	/**
	 * Both static methods lock the class, so concurrent first calls still create only one
	 * instance.
	 */
	public static synchronized AdaptationManagerImpl getInstance() {
		if (singleton == null)
			singleton = new AdaptationManagerImpl();
		return singleton;
	}

	public static synchronized void terminateInstance() {
		singleton = null;
	}
}
