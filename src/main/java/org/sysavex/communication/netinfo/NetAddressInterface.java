package org.sysavex.communication.netinfo;

import java.util.Vector;

/**
 *
 *         This interface is used to exchange IP information from a IP address
 * 
 */
public interface NetAddressInterface {
	
	public String convertToString(int address);
	
	public int convertToInt(String addrStr);
	
	/**
	 * The manager casts each element to NetAddressInfo and tells interfaces apart by name only.
	 */
	public Vector getIpAdresses();
	
	public void activateNetworkInterface();
	
	public String getBroadcastAddress(String localAddr);
		
	public Vector getBroadcastAddresses();

	public String getNetmask(String localAddr);
}
