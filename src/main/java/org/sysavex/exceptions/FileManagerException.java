/*
 * Checked exception with an optional message and no state of its own.
 */
package org.sysavex.exceptions;

public class FileManagerException extends Exception {
	public FileManagerException() {}
	public FileManagerException(String msg) { super(msg); }
}
