/*
 * Reports the device's IPv4 interfaces and derives netmasks and broadcast addresses from their
 * prefix lengths. getInterfaceAddresses is the single source: it keeps the IPv4 addresses of
 * interfaces that are up, and falls back to loopback ones only when there is no other. Each public
 * lookup rescans the interfaces. The mask and broadcast arithmetic works on 32-bit ints packed by
 * convertToInt and printed by convertToString.
 */
package org.sysavex.communication.common;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

import org.sysavex.communication.netinfo.NetAddressInfo;
import org.sysavex.communication.netinfo.NetAddressInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * The IPv4 interfaces of the device, read from java.net.NetworkInterface :
 * the interfaces that are up, and loopback when it is the only one
 */
public class NetAddress implements NetAddressInterface {

	private static final IbiLoggerInterface LOG = Log.getLog(NetAddress.class.getName());

	public String convertToString(int address) {
		return ((address >>> 24) & 0xff) + "." + ((address >>> 16) & 0xff) + "." + ((address >>> 8) & 0xff) + "."
				+ (address & 0xff);
	}

	public int convertToInt(String addrStr) {
		try {
			String[] parts = addrStr.split("\\.");
			if (parts.length != 4)
				return -1;
			int res = 0;
			for (int i = 0; i < 4; i++) {
				int b = Integer.parseInt(parts[i]);
				if (b < 0 || b > 255)
					return -1;
				res = (res << 8) | b;
			}
			return res;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * @return the IPv4 addresses of the interfaces in use, loopback ones only
	 *         when there is no other
	 */
	private Vector getInterfaceAddresses() {
		Vector res = new Vector();
		Vector loopback = new Vector();
		try {
			for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				if (!ni.isUp())
					continue;
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					if (ia.getAddress() instanceof Inet4Address)
						(ni.isLoopback() ? loopback : res).addElement(new Object[] { ni.getName(), ia });
				}
			}
		} catch (Exception e) {
			if (Log.DEBUG_MODE)
				LOG.error("could not read the network interfaces " + e.getMessage());
		}
		return res.isEmpty() ? loopback : res;
	}

	public Vector getIpAdresses() {
		Vector res = new Vector();
		Vector addrs = getInterfaceAddresses();
		for (int i = 0; i < addrs.size(); i++) {
			Object[] entry = (Object[]) addrs.elementAt(i);
			res.addElement(new NetAddressInfo((String) entry[0], ((InterfaceAddress) entry[1]).getAddress().getHostAddress()));
		}
		return res;
	}

	public void activateNetworkInterface() {
		// the interfaces are managed by the system
	}

	private InterfaceAddress find(String localAddr) {
		Vector addrs = getInterfaceAddresses();
		for (int i = 0; i < addrs.size(); i++) {
			InterfaceAddress ia = (InterfaceAddress) ((Object[]) addrs.elementAt(i))[1];
			if (ia.getAddress().getHostAddress().equals(localAddr))
				return ia;
		}
		return null;
	}

	private int mask(InterfaceAddress ia) {
		int prefix = ia.getNetworkPrefixLength();
		// Java masks int shift distances to 5 bits, so -1 << 32 would stay -1 and a /0 prefix
		// needs an explicit 0. A /24 prefix gives -1 << 8, which is 255.255.255.0.
		return prefix == 0 ? 0 : -1 << (32 - prefix);
	}

	private String broadcast(InterfaceAddress ia) {
		return convertToString(convertToInt(ia.getAddress().getHostAddress()) | ~mask(ia));
	}

	public String getBroadcastAddress(String localAddr) {
		InterfaceAddress ia = find(localAddr);
		return ia == null ? null : broadcast(ia);
	}

	public Vector getBroadcastAddresses() {
		Vector res = new Vector();
		Vector addrs = getInterfaceAddresses();
		for (int i = 0; i < addrs.size(); i++) {
			String bcast = broadcast((InterfaceAddress) ((Object[]) addrs.elementAt(i))[1]);
			// Interfaces on the same subnet share one broadcast address, which is listed only
			// once.
			if (!res.contains(bcast))
				res.addElement(bcast);
		}
		return res;
	}

	public String getNetmask(String localAddr) {
		InterfaceAddress ia = find(localAddr);
		if (ia == null)
			return null;
		return convertToString(mask(ia));
	}
}
