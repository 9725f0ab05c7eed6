package org.sysavex.communication.netinfo;

import java.util.Vector;

/**
 *
 *         Provides some information on the current IP interface(s)
 */
public interface NetInfoManager {

	/**
	 * Register a callback for NetInfoManager
	 *
	 * @param callback the callback object
	 * @param id       a unique identifier
	 */
	public void registerCallback(NetInfoCallback callback, String id);

	/**
	 * Unregister a callback for NetInfoManager
	 * 
	 * @param id the unique identifier of the callback
	 */
	public void unregisterCallback(String id);

	/**
	 * return a String Vector of all available IP addresses on the device
	 * 
	 * @return String Vector of IP addresses
	 */
	public java.util.Vector getNetworkAdresses();

	/**
	 * Activate current IP connectivity at a low level
	 */
	void activateConnectivity();

	/**
	 * NetInfoManagerImpl passes these three lookups straight to its NetAddressInterface, so
	 * nothing is cached and each call asks the platform again.
	 */
	public String getBroadcastAddress(String localAddr);
	
	public Vector getBroadcastAddresses();

	public String getNetmask(String localAddr);


}
