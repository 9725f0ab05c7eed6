package org.sysavex.communication.netinfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 *
 *         This class is a singleton that helps manage multiple IP interface
 *         NetInfoCallback callbacks can be register and receive information
 *         about interface current state
 */
public final class NetInfoManagerImpl extends Thread implements NetInfoManager {

	/** logger */
	private static final IbiLoggerInterface LOG = Log.getLog(NetInfoManagerImpl.class.getName());

	/** failures in a row after which the thread ends */
	private static final int MAX_FAILURES = 3;
	/** default internal thread loop in secondes */
	private static final int DEFAULT_LOOP_TIMEOUT = 30;
	private static final int MILLIS_PER_SECOND = 1000;

	/** internal thread loop in secondes */
	private static int threadLoopTimeout = DEFAULT_LOOP_TIMEOUT;

	/** the singleton object instance */
	private static NetInfoManagerImpl singleton = null;

	/** table to store registered callbacks */
	private Hashtable callbacks;

	/** pointer to the abstracted OS interface for network devices information */
	private NetAddressInterface netAddresses = null;

	/** current set of IP interfaces */
	private Vector currentIpSet;

	/** keeps the monitoring thread running */
	private boolean doLoop = true;

	/**
	 * creates the singleton NetInfoManager
	 * 
	 */
	private NetInfoManagerImpl() {
		callbacks = new Hashtable();
		currentIpSet = new Vector();
		try {
			// The platform class is loaded by name, so it is picked at runtime. Any failure to
			// load it ends the whole JVM with exit code -1, and the failure is logged only in
			// debug mode.
			netAddresses = (NetAddressInterface) Class.forName("org.sysavex.communication.common.NetAddress")
					.newInstance();
			netAddresses.activateNetworkInterface();
		} catch (InstantiationException iee) {
			if (Log.DEBUG_MODE) {
				LOG.fatal("Could not instantiate NetAddress (missing?)");
			}
			System.exit(-1);
		} catch (IllegalAccessException iae) {
			if (Log.DEBUG_MODE) {
				LOG.fatal("Could not load NetAddress class (missing?)");
			}
			System.exit(-1);
		} catch (ClassNotFoundException cnfe) {
			if (Log.DEBUG_MODE) {
				LOG.fatal("Could not find class NetAddress (missing)");
			}
			System.exit(-1);
		}

		// This replaces the empty vector made above. From here on, this object is the lock for
		// both the callbacks and the interface list, so it must not be reassigned after start.
		currentIpSet = netAddresses.getIpAdresses();
	}

	/**
	 * Public access to a singleton NetInfoManager object
	 * 
	 */
	public synchronized static NetInfoManager getInstance() {
		if (singleton == null) {
			singleton = new NetInfoManagerImpl();
			// The thread starts only once, on first access. The first poll comes only after one
			// full sleep of threadLoopTimeout.
			singleton.start();
		}

		return singleton;
	}

	/**
	 * kill singleton instance
	 * 
	 */
	public synchronized static void terminateInstance() {
		if (singleton == null) {
			return;
		}
		// Clearing doLoop and interrupting wakes the sleep, so the loop exits. The next
		// getInstance builds a new instance and a new thread.
		singleton.doLoop = false;
		singleton.interrupt();
		singleton = null;
	}

	/**
	 * 
	 * Register a callback for NetInfoManager
	 * 
	 * @param callback the callback object
	 * @param id       a unique identifier
	 */
	public void registerCallback(NetInfoCallback callback, String id) {
		// Holding the poll lock means a new callback can't miss or double a change. It gets
		// interfaceUp for every known interface, run on the caller's thread and under the lock.
		synchronized (currentIpSet) {
			// Hashtable.put replaces any callback already registered under the same id, and a null
			// id or callback throws.
			callbacks.put(id, callback);

			/* init callback with current information */
			for (int y = 0; y < currentIpSet.size(); y++) {
				NetAddressInfo tmpCurrent = (NetAddressInfo) currentIpSet.elementAt(y);
				callback.interfaceUp(tmpCurrent.getName(), tmpCurrent.getIpaddr());

			}
		}
	}

	/**
	 * Unregister a callback for NetInfoManager
	 * 
	 * @param id the unique identifier of the callback
	 */
	public void unregisterCallback(String id) {
		synchronized (currentIpSet) {
			callbacks.remove(id);
		}
	}

	/**
	 * Activate current IP connectivity at a low level
	 */
	public void activateConnectivity() {
		netAddresses.activateNetworkInterface();
	}

	/**
	 * return a String Vector of all available IP addresses on the device
	 * 
	 * @return String Vector of IP addresses
	 */
	public java.util.Vector getNetworkAdresses() {

		java.util.Vector res = new java.util.Vector();
		String newStr;

		synchronized (currentIpSet) {
			for (int y = 0; y < currentIpSet.size(); y++) {
				NetAddressInfo tmpCurrent = (NetAddressInfo) currentIpSet.elementAt(y);
				// The returned vector and its strings are the caller's own, so changing them never
				// touches currentIpSet.
				newStr = new String(tmpCurrent.getIpaddr());
				res.addElement(newStr);
			}

			return res;
		}
	}

	@Override
	public String getBroadcastAddress(String ipAddr) {
		return this.netAddresses.getBroadcastAddress(ipAddr);
	}

	@Override
	public Vector getBroadcastAddresses() {
		return this.netAddresses.getBroadcastAddresses();
	}

	@Override
	public String getNetmask(String localAddr) {
		return this.netAddresses.getNetmask(localAddr);
	}

	/**
	 * The interface monitoring thread
	 * 
	 * check periodically for IP interfaces changes
	 * 
	 */
	@Override
	public void run() {

		Vector newIpVector;
		int failureNumber = 0;

		while (doLoop) {

			// An interrupt only cuts the sleep short. The loop then ends only if doLoop is false,
			// and otherwise sleeps again.
			try {
				// 30 s * 1000 = 30000 ms between polls.
				Thread.sleep(threadLoopTimeout * MILLIS_PER_SECOND);
				newIpVector = netAddresses.getIpAdresses();

				synchronized (currentIpSet) {
					// Within one poll, listeners see address changes first, then removed
					// interfaces, then new ones.
					checkChange(currentIpSet, newIpVector);
					checkDown(currentIpSet, newIpVector);
					checkUp(currentIpSet, newIpVector);
					// A good poll resets the count, so only MAX_FAILURES (3) failures in a row
					// stop the thread. A failure still sleeps before the next try.
					failureNumber = 0;
				}

			} catch (InterruptedException ex1) {
			} catch (Exception ex) {
				// This also counts exceptions thrown by a listener, and a throw midway can leave
				// currentIpSet only partly updated.
				if (++failureNumber >= MAX_FAILURES) {
					if (Log.DEBUG_MODE) {
						LOG.error("NetInfoManager thread exception, terminate");
					}
					doLoop = false;
				}
			}
		}
	}

	/**
	 * check for changed IP address on known interfaces
	 * 
	 * @param currentSet current vector IP interface vector
	 * @param newSet     new changed IP interface vector
	 */
	private void checkChange(Vector currentSet, Vector newSet) {
		NetAddressInfo tmpCurrent;
		NetAddressInfo tmpNew;

		for (int x = 0; x < currentSet.size(); x++) {
			tmpCurrent = (NetAddressInfo) currentSet.elementAt(x);
			for (int y = 0; y < newSet.size(); y++) {
				tmpNew = (NetAddressInfo) newSet.elementAt(y);
				if (tmpCurrent.getName().equals(tmpNew.getName())) {
					if (!tmpCurrent.getIpaddr().equals(tmpNew.getIpaddr())) {
						// The known entry is updated in place, so objects already in currentIpSet
						// keep their identity.
						tmpCurrent.setIpaddr(tmpNew.getIpaddr());
						callbackChange(tmpNew.getName(), tmpNew.getIpaddr());
					}
				}
			}
		}
	}

	/**
	 * check for new IP interface
	 * 
	 * @param currentSet current vector IP interface vector
	 * @param newSet     new changed IP interface vector
	 */
	private void checkUp(Vector currentSet, Vector newSet) {
		NetAddressInfo tmpCurrent;
		NetAddressInfo tmpNew;
		boolean found;

		for (int x = 0; x < newSet.size(); x++) {

			tmpNew = (NetAddressInfo) newSet.elementAt(x);
			found = false;
			for (int y = 0; y < currentSet.size(); y++) {
				tmpCurrent = (NetAddressInfo) currentSet.elementAt(y);
				if (tmpCurrent.getName().equals(tmpNew.getName())) {
					found = true;
				}
			}

			if (found == false) {
				// The object from the new poll is stored as is, not copied.
				currentSet.addElement(tmpNew);
				callbackUp(tmpNew.getName(), tmpNew.getIpaddr());
			}
		}
	}

	/**
	 * check for removed IP interface
	 * 
	 * @param currentSet current vector IP interface vector
	 * @param newSet     new changed IP interface vector
	 */
	private void checkDown(Vector currentSet, Vector newSet) {
		NetAddressInfo tmpCurrent;
		NetAddressInfo tmpNew;
		boolean found;

		for (int x = 0; x < currentSet.size(); x++) {
			tmpCurrent = (NetAddressInfo) currentSet.elementAt(x);
			found = false;
			for (int y = 0; y < newSet.size(); y++) {
				tmpNew = (NetAddressInfo) newSet.elementAt(y);
				if (tmpCurrent.getName().equals(tmpNew.getName())) {
					found = true;
				}
			}

			if (found == false) {
				// Removing shifts the next element down to index x, and x-- keeps it from being
				// skipped.
				currentSet.removeElementAt(x);
				x--;
				callbackDown(tmpCurrent.getName());
			}
		}
	}

	/**
	 * call callbacks on changhed interface
	 * 
	 * @param name   the interface name
	 * @param ipaddr the interface new IP address
	 */
	private void callbackChange(String name, String ipaddr) {

		String key;
		NetInfoCallback tmpCallback;
		// Listeners run on the monitoring thread while the currentIpSet lock is held, so a slow
		// listener delays polling and registration.
		Enumeration keysEnum = callbacks.keys();

		while (keysEnum.hasMoreElements()) {
			key = (String) keysEnum.nextElement();
			tmpCallback = (NetInfoCallback) callbacks.get(key);
			if (tmpCallback != null) {
				if (Log.DEBUG_MODE) {
					LOG.trace(new StringBuffer(" - netinfo callback change for ").append(key).toString());
				}
				tmpCallback.interfaceChange(name, ipaddr);
			}
		}

	}

	private void callbackUp(String name, String ipaddr) {

		String key;
		NetInfoCallback tmpCallback;
		Enumeration keysEnum = callbacks.keys();

		while (keysEnum.hasMoreElements()) {
			key = (String) keysEnum.nextElement();
			tmpCallback = (NetInfoCallback) callbacks.get(key);
			if (tmpCallback != null) {
				if (Log.DEBUG_MODE) {
					LOG.trace(new StringBuffer(" - netinfo up change for ").append(key).toString());
				}
				tmpCallback.interfaceUp(name, ipaddr);
			}
		}

	}

	private void callbackDown(String name) {

		String key;
		NetInfoCallback tmpCallback;
		Enumeration keysEnum = callbacks.keys();

		while (keysEnum.hasMoreElements()) {
			key = (String) keysEnum.nextElement();
			tmpCallback = (NetInfoCallback) callbacks.get(key);
			if (tmpCallback != null) {
				if (Log.DEBUG_MODE) {
					LOG.trace(new StringBuffer(" - netinfo callback down for ").append(key).toString());
				}
				tmpCallback.interfaceDown(name);
			}
		}

	}
}
