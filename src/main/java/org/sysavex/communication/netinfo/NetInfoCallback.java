package org.sysavex.communication.netinfo;

/**
 * Callback interface for the NetInfoManager
 *         
 * callbacks are call when IP addresses are up / down / change
 */
public interface NetInfoCallback {

	/**
	 * IP interface is gone
	 * 
	 * @param name  IP interface name (eg : eth0, lo ...)
	 */
	public void interfaceDown(String name);
	
	/**
	 *  interface has an IP address available
	 * 
	 * @param name  IP interface name (eg : eth0, lo ...)
	 * @param ipaddr  ip address as a string
	 */
	public void interfaceUp(String name, String ipaddr);

	/**
	 *  IP address change on interface
	 * 
	 * @param name  IP interface name (eg : eth0, lo ...)
	 * @param ipaddr  NEW ip address as a string
	 */
	public void interfaceChange(String name, String ipaddr);
}
