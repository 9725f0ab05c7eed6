/*
 * Holds an ordered list of transport mode codes, accepting only the socket, proxy, streaming proxy
 * and datagram values and allowing repeats; callers test it for emptiness, membership and
 * inclusion in a filter set.
 */
package org.sysavex.communication.common;

import java.util.Vector;

public class CommunicationMode {

	Vector modes;
	
	public CommunicationMode () {
		modes = new Vector();
	}
	
	public CommunicationMode (int mode) {
		modes = new Vector();
		addMode(mode);
	}

	public CommunicationMode (int []values) {
		modes = new Vector();
		for (int i=0; i< values.length; i++)
			addMode(values[i]);
	}

	/**
	 * Any other code, including MODE_UNSET, is rejected with false and the list is left unchanged.
	 */
	public boolean addMode (int code) {
		if (code != CommunicationConstants.MODE_PROXY &&
			code != CommunicationConstants.MODE_SOCKET &&
			code != CommunicationConstants.MODE_ST_PROXY	&&
			code != CommunicationConstants.MODE_DGRAM)
		return false;
		modes.addElement(new Integer(code));
		return true;
	}
	
	public void reset() {
		modes.removeAllElements();
	}
	
	public int size() {
		return modes.size();
	}
	
	public int getMode (int index) {
		return ((Integer)modes.elementAt(index)).intValue();
	}
	
	public boolean isValid () {
		if (modes.size() > 0)
			return true;
		return false;
	}
	
	/**
	 * An empty mode list passes any filter, since the loop never runs.
	 */
	public boolean isSubset(CommunicationMode cmFilter) {
		for (int i=0; i<modes.size(); i++) {
			if (!cmFilter.contains(getMode(i)))
					return false;
		}
		return true;
	}
	
	public boolean contains(int mode) {
		for (int i=0; i<modes.size(); i++) {
			if (getMode(i) == mode)
				return true;
		}
		return false;
	}
}
