package org.sysavex.platform.sysinfo;

/** 
 * Interface used to set and retrieve information and functionalities
 * from the operating system of a mobile device. Please notice that not 
 * all functions are currently implemented on all platforms.
 */
public interface SystemInfoInterface {

	/**
	 * Retrieve a unique identifier associated with the device. Please notice
	 * that this function "should" return a different identifier on each different platform
	 * @return A string containing the unique identifier associated with the device.
	 */
	public String getDeviceUniqueId();

	/**
	 * Retrieve the identification string of the platform on which the method currently runs
	 * @return A string containing the name of the platform as defined in the constants
	 */
	public String getPlatform();

	/**
	 * Retrieve the version of this platform
	 * @return A string containing the version of this platform installed on the device 
	 */
	public String getPlatformVersion();

	/**
	 * Retrieve the maker of this device
	 * @return A string containing the manufacturer name
	 */
	public String getMaker();

	/**
	 * Retrieve the model string associated with this device
	 * @return A string containing the model of this specific device
	 */
	public String getModel();

	/**
	 * Retrieve the device name associated with this device
	 * @return A string containing the device name as defined by the owner of the device
	 */
	public String getDeviceName();

	/**
	 * Retrieve the current language set for this device
	 * @return A string containing the language code of the system as defined in the constants
	 */
	public String getSystemLanguage();

	/**
	 * Modify the language set for this device
	 * @param langCode A string containing the language code of the new language
	 * @return Return true if the request has been accepted, false otherwise
	 */
	public boolean setSystemLanguage(String langCode);

}
