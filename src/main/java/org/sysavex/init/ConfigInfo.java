package org.sysavex.init;

/**
 * This class define a set of constant for managing config file path
 */
public class ConfigInfo {
	
	/**
	 * path to ambientic files
	 */
	public static final String AMBIENTIC_FILE_PATH = "/Ambientic"; 
	/**
	 * database file name
	 */
	public static final String PARTNERSHP_DB_NAME = "SysavexDatabase.neodatis";
	/**
	 * name of the keystore storing peer X.509 certificate and Ibicooop CA
	 * certificate
	 */
	public static final String KEYSTORE_NAME = "sysavex.ks";
	/**
	 * keystore password
	 */
	public static final String ksPassword = "kspassword";
	/**
	 * name of the root certificate
	 */
	public static final String ksRootCertif = "sysaVexRootCertificate";
	
}
