/*
 * Loads SysavexInitInstanceLoader reflectively by name and returns its instance; any failure
 * prints a stack trace and returns null.
 */
package org.sysavex.init;

public class SysavexLoader {

	public static Sysavex load() {
		try {
			SysavexInstanceLoader instanceloader  = (SysavexInstanceLoader)Class.forName("org.sysavex.init.SysavexInitInstanceLoader").newInstance();
			return instanceloader.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
