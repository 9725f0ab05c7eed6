package org.sysavex.utils;

import java.util.Hashtable;

/**
 * The values shared by the sysavex components, such as the Android context
 * under "ANDROID_CONTEXT"
 */
public class IContext {

	private static Hashtable values = new Hashtable();

	/**
	 * Empties the context
	 */
	public static void init() {
		values.clear();
	}

	public static void put(String key, Object value) {
		values.put(key, value);
	}

	public static Object get(String key) {
		return values.get(key);
	}
}
