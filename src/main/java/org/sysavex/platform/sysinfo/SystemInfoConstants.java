package org.sysavex.platform.sysinfo;

/**
 * Platform and service providers associated to each supported platform. 
 */
public final class SystemInfoConstants {
	
	/** 
	 * Platform identification name for Apple iOS devices
	 */
	public static final String PLATFORM_IOS = "ios";

	/**
	 * Platform identification name for Android devices
	 */
	public static final String PLATFORM_ANDROID = "android";

	/**
	 * Platform identification name for Blackberry devices
	 */
	public static final String PLATFORM_BB = "bbos";

	/**
	 * Platform identification name for Windows Phone 7 devices
	 */
	public static final String PLATFORM_WP7 = "wp7";

	/**
	 * Platform identification name for J2ME devices
	 */
	public static final String PLATFORM_J2ME = "j2me";

	/**
	 * Prefix added to a device unique identifier for Apple iOS devices
	 */
	public static final String PREFIX_DEVID_IOS = "ios-";

	/**
	 * Prefix added to a device unique identifier for Android devices
	 */
	public static final String PREFIX_DEVID_ANDROID = "android-";

	/**
	 * Prefix added to a device unique identifier for Blackberry devices
	 */
	public static final String PREFIX_DEVID_BB = "bbos-";

	/**
	 * Prefix added to a device unique identifier for Windows Phone 7 devices
	 */
	public static final String PREFIX_DEVID_WP7 = "wp7-";

	/**
	 * Prefix added to a device unique identifier for J2ME devices
	 */
	public static final String PREFIX_DEVID_J2ME = "j2me-";
	
	
	/**
	 * Name of the service provider for APNS push message service on Apple iOS platform
	 */
	public static final String PUSH_SERVICE_IOS = "apns";

	/**
	 * Name of the service provider for C2DM push message service on Google Android platform
	 */
	public static final String PUSH_SERVICE_ANDROID = "c2dm";

	/**
	 * Name of the service provider for BlackBerry Push Service (BPS) on BlackBerry platform
	 */
	public static final String PUSH_SERVICE_BB = "bbps";
	
	/**
	 * Name of the service provider for Microsoft Push Notification Service (MPNS) on Windows Phone 7 platform
	 */
	public static final String PUSH_SERVICE_WP7 = "mpns";

	/**
	 * Default return value to identify that a push service is not available or supported by current platform
	 */
	public static final String PUSH_SERVICE_UNSUPPORTED = "unsupported";

	/**
	 * Hidden constructor
	 */
	private SystemInfoConstants(){
	}
	
}
