package org.sysavex.security.wrappers.util;

import org.sysavex.init.ConfigInfo;

/**
 * The settings of the keystore wrappers
 */
public class KeyStoreWrapperConstants {

	/** keystore type : JCEKS, BKS on Android */
	public static String KEYSTORETYPE = "JCEKS";

	/** prefix of the keystore path */
	public static String PATH_PREFIX = "";

	/** folder of the keystores */
	public static String KEYSTORE_PATH = ".";

	/** name of the keystore of certificates and keys */
	public static String DEFAULTKEYSTORENAME = "main_" + ConfigInfo.KEYSTORE_NAME;

	/** name of the keystore of passwords */
	public static String PWDSTORENAME = "pwd_" + ConfigInfo.KEYSTORE_NAME;

	/** name of the keystore in use */
	public static String KEYSTORENAME = DEFAULTKEYSTORENAME;

	/** keystore password */
	public static String KEYSTOREPASSWORD = ConfigInfo.ksPassword;

	/** alias of the root certificate */
	public static String IBICOOPROOTCERTIFICATE = ConfigInfo.ksRootCertif;
}
