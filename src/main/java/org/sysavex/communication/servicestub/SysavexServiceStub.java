package org.sysavex.communication.servicestub;

/**
 * The settings of the requests made to the Sysavex services
 */
public class SysavexServiceStub {

	/** the language of the requests, such as "en" */
	private static String requestLanguage = null;

	public static void setRequestLanguage(String language) {
		requestLanguage = language;
	}
}
