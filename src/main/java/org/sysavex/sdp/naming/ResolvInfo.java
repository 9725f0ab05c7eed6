package org.sysavex.sdp.naming;

import java.util.Vector;

/*
 * ResolvInfo is a wrapper class that handles information about resolv specification ino a
 * cache naming resolver. ResolvInfo is indexed by the IBIURL string.
 */
public class ResolvInfo {

	/** the scope of the reolution */
	private int scope = 0;
	/** the IBI-URL being resolved */
	private String ibiurlStr = null;
	/** the addresses destination (could be a vector of addresses in case of mobility support) */
	private Vector ipaddresses = null;
	/** the port of the proxy */
	private int port = 0;
	/** the port of the UDP repeater proxy */
	private int udpPort = 0;
	/** the address of the proxy */
	private String proxyAddress = null;
	/** the timeout associated to that resolv specification */
	private int timeout = 0;
	/** the version number of the current resolvInfo */
	private long version = 0;

	/**
	 * Creates an empty resolv information
	 */
	public ResolvInfo() {
		// Every reference field is set to a non-null value, so a new instance never returns null
		// from its getters. udpPort is left at its field initializer of 0.
		this.scope = 0;
		this.ibiurlStr = "";
		this.ipaddresses = new Vector();
		this.port = 0;
		this.proxyAddress = "";
		this.timeout = 0;
		this.version = 0;
	}

	/**
	 * Each call raises version by one, so two readings can be compared to detect a change. The
	 * given Vector is kept by reference, not copied, and scope, timeout and udpPort are left
	 * unchanged.
	 */
	public void updateInfo(Vector newAddresses, int newPort, String newRepository) {
		version++;
		ipaddresses = newAddresses;
		port = newPort;
		proxyAddress = newRepository;
	}

	/**
	 * @return Returns the IBI-URL being resolved
	 */
	public String getIbiurlStr() {
		return this.ibiurlStr;
	}

	/**
	 * @return Returns the resolver info to the destination address
	 */
	public Vector getIpaddresses() {
		// Returns the held Vector itself, so changes made by the caller alter this object.
		return this.ipaddresses;
	}

	/**
	 * @return Returns the SDP server service port
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * @return Returns the address of the SDP server service to be reached
	 */
	public String getProxyAddress() {
		return this.proxyAddress;
	}

	/**
	 * @return Returns the timeout.
	 */
	public int getTimeout() {
		return this.timeout;
	}

	/**
	 * @return Returns the version value
	 */
	public long getVersion() {
		return this.version;
	}

	/**
	 * @return Returns the SDP Repeater service port
	 */
	public int getUdpPort() {
		return udpPort;
	}

	/**
	 * @param ibiurlStr
	 *            The IBI-URL being resolved to set.
	 */
	public void setIbiurlStr(String ibiurlStr) {
		this.ibiurlStr = ibiurlStr;
	}

	/**
	 * @param ipaddresses
	 *            The destination address IP-address to set.
	 */
	public void setIpaddresses(Vector ipaddresses) {
		this.ipaddresses = ipaddresses;
	}

	/**
	 * @param port
	 *            The SDP server service port to set.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param proxyAddress
	 *            The address of the SDP server service to set.
	 */
	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	/**
	 * @param timeout
	 *            The timeout to set.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(long version) {
		// Overwrites the counter that updateInfo increments, so it can move the version backwards.
		this.version = version;
	}

	/**
	 * @param port
	 *            the UDP repeater socket number to set
	 */
	public void setUdpPort(int port) {
		udpPort = port;
	}

}
