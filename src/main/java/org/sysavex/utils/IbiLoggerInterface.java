package org.sysavex.utils;

/**
 * Logger used by every sysavex component
 */
public interface IbiLoggerInterface {

	public void trace(String msg);

	public void debug(String msg);

	public void info(String msg);

	public void warn(String msg);

	public void error(String msg);

	public void fatal(String msg);
}
