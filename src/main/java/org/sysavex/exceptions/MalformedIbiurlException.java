/*
 * Checked exception with no message; the exchange manager catches it when creating a sender.
 */
package org.sysavex.exceptions;

public class MalformedIbiurlException extends Exception {  
}
