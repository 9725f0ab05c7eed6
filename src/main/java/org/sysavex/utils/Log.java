package org.sysavex.utils;

/**
 * Gives the loggers of the sysavex components; the messages go to the
 * Android log with the logger name as tag
 */
public class Log implements IbiLoggerInterface {

	/** Debug mode : when false the components skip their trace and debug messages */
	public static boolean DEBUG_MODE = false;

	private final String name;

	private Log(String name) {
		this.name = name;
	}

	/**
	 * Gets the logger of the given name
	 * 
	 * @param name
	 *            the logger name, used as the Android log tag
	 * @return the logger
	 */
	public static IbiLoggerInterface getLog(String name) {
		return new Log(name);
	}

	private void print(int priority, String msg) {
		try {
			android.util.Log.println(priority, name, String.valueOf(msg));
		} catch (Throwable e) {
			// out of an Android host
			System.out.println(name + ": " + msg);
		}
	}

	public void trace(String msg) {
		print(android.util.Log.VERBOSE, msg);
	}

	public void debug(String msg) {
		print(android.util.Log.DEBUG, msg);
	}

	public void info(String msg) {
		print(android.util.Log.INFO, msg);
	}

	public void warn(String msg) {
		print(android.util.Log.WARN, msg);
	}

	public void error(String msg) {
		print(android.util.Log.ERROR, msg);
	}

	public void fatal(String msg) {
		print(android.util.Log.ASSERT, msg);
	}
}
