package org.sysavex.communication.netinfo;

/**
 * A network interface of the device and its IP address
 */
public class NetAddressInfo {

	/** interface name, such as "wlan0" */
	private String name;

	/** IP address */
	private String ipaddr;

	public NetAddressInfo(String name, String ipaddr) {
		this.name = name;
		this.ipaddr = ipaddr;
	}

	public String getName() {
		return name;
	}

	public String getIpaddr() {
		return ipaddr;
	}

	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}
}
